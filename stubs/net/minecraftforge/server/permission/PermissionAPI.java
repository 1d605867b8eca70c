/** Stand-in for Forge's PermissionAPI: picks the permission handler at server start and forwards queries to it. */
package net.minecraftforge.server.permission;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.server.permission.events.PermissionGatherEvent;
import net.minecraftforge.server.permission.handler.DefaultPermissionHandler;
import net.minecraftforge.server.permission.handler.IPermissionHandler;
import net.minecraftforge.server.permission.handler.IPermissionHandlerFactory;
import net.minecraftforge.server.permission.nodes.PermissionDynamicContext;
import net.minecraftforge.server.permission.nodes.PermissionNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PermissionAPI {

    private static final Logger LOGGER = LoggerFactory.getLogger("PermissionAPI");

    private static IPermissionHandler activeHandler;

    private PermissionAPI() {
    }

    /** The identifier of the chosen handler, or null before the API is initialised. */
    public static ResourceLocation getActivePermissionHandler() {
        return activeHandler == null ? null : activeHandler.getIdentifier();
    }

    public static <T> T getPermission(ServerPlayer player, PermissionNode<T> node, PermissionDynamicContext<?>... context) {
        // This stub does not check that the node was registered and goes straight to the handler;
        // Forge throws UnregisteredPermissionException for a node that was not gathered.
        return handler().getPermission(player, node, context);
    }

    public static <T> T getOfflinePermission(UUID player, PermissionNode<T> node, PermissionDynamicContext<?>... context) {
        return handler().getOfflinePermission(player, node, context);
    }

    /** Called by the host at server start: gathers handlers, then nodes, then builds the configured handler. */
    public static void initializePermissionAPI() {
        PermissionGatherEvent.Handler handlers = new PermissionGatherEvent.Handler();
        MinecraftForge.EVENT_BUS.post(handlers);
        PermissionGatherEvent.Nodes nodes = new PermissionGatherEvent.Nodes();
        MinecraftForge.EVENT_BUS.post(nodes);

        Map<ResourceLocation, IPermissionHandlerFactory> factories = handlers.getAvailablePermissionHandlerFactories();
        ResourceLocation chosen = configuredHandler();
        IPermissionHandlerFactory factory = factories.get(chosen);
        if (factory == null) {
            LOGGER.error("Unknown permission handler {}, falling back to {}", chosen, DefaultPermissionHandler.IDENTIFIER);
            factory = factories.get(DefaultPermissionHandler.IDENTIFIER);
        }
        activeHandler = factory.create(nodes.getNodes());
        LOGGER.info("Permission handler {} initialized with {} nodes",
                activeHandler.getIdentifier(), nodes.getNodes().size());
    }

    private static IPermissionHandler handler() {
        if (activeHandler == null) {
            throw new IllegalStateException("The permission API is not initialized yet");
        }
        return activeHandler;
    }

    /** Reads {@code permissionHandler = "ns:path"} from config/forge-server.toml; the default handler otherwise. */
    private static ResourceLocation configuredHandler() {
        // This stub finds the setting by a plain line scan of the config folder's file; Forge
        // loads it as a server config from the world's serverconfig folder.
        Path file = FMLPaths.CONFIGDIR.get().resolve("forge-server.toml");
        if (!Files.isRegularFile(file)) {
            return DefaultPermissionHandler.IDENTIFIER;
        }
        try {
            for (String line : Files.readAllLines(file)) {
                String text = line.trim();
                int eq = text.indexOf('=');
                if (eq > 0 && text.substring(0, eq).trim().equals("permissionHandler")) {
                    String value = text.substring(eq + 1).trim();
                    int close = value.indexOf('"', 1);
                    if (value.startsWith("\"") && close > 0) {
                        value = value.substring(1, close);
                    }
                    return new ResourceLocation(value);
                }
            }
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Could not read the permission handler from {}", file, e);
        }
        return DefaultPermissionHandler.IDENTIFIER;
    }
}
