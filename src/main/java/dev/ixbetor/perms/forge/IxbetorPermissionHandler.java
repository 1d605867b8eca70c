/*
 * Answers Forge permission queries from the IxbetorPerms engine's per-player cache and falls back
 * to each node's default resolver. The constructor keeps a fixed copy of the registered nodes and
 * passes them to NodeCatalog, which stores them under the same dotted names that key() builds
 * here. Online lookups try three sources in turn: a defined tristate for boolean nodes, then a
 * meta value converted to the node's type, then the default resolver. Offline lookups use only
 * tristates, and only for boolean nodes.
 */
package dev.ixbetor.perms.forge;

import dev.ixbetor.perms.core.ContextSet;
import dev.ixbetor.perms.core.PermissionEngine;
import dev.ixbetor.perms.core.Tristate;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.permission.handler.IPermissionHandler;
import net.minecraftforge.server.permission.nodes.PermissionDynamicContext;
import net.minecraftforge.server.permission.nodes.PermissionNode;
import net.minecraftforge.server.permission.nodes.PermissionTypes;

/**
 * Обработчик прав Forge: булевы привилегии решает движок IxbetorPerms, остальное — default resolver узла.
 *
 * <p>Имена узлов приводятся к виду с точкой: {@code modid:path} → {@code modid.path}.
 */
public final class IxbetorPermissionHandler implements IPermissionHandler {

    public static final ResourceLocation IDENTIFIER = new ResourceLocation("yurussperms", "handler");

    private final Set<PermissionNode<?>> nodes;

    public IxbetorPermissionHandler(Collection<PermissionNode<?>> registeredNodes) {
        // Copying into a LinkedHashSet keeps registration order and drops duplicates, and the
        // unmodifiable wrapper stops callers of getRegisteredNodes from changing the set.
        this.nodes = Collections.unmodifiableSet(new LinkedHashSet<>(registeredNodes));
        // Привилегии модов попадают в каталог.
        NodeCatalog.registerForgeNodes(registeredNodes);
    }

    @Override
    public ResourceLocation getIdentifier() {
        return IDENTIFIER;
    }

    @Override
    public Set<PermissionNode<?>> getRegisteredNodes() {
        return nodes;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getPermission(ServerPlayer player, PermissionNode<T> node, PermissionDynamicContext<?>... context) {
        PermissionEngine engine = PermissionEngine.get();
        // With no running engine the node's own default resolver answers.
        if (engine == null) {
            return node.getDefaultResolver().resolve(player, player.m_20148_(), context);
        }
        String key = key(node);
        // One cache object supplies both the tristate and the meta value, so both answers come
        // from the same player data.
        var cache = engine.cache(player);
        Tristate state = cache.get(key);
        // The tristate only counts for boolean nodes. For example, "modid:fly" set to TRUE returns
        // Boolean.TRUE. An undefined state, or a node of any other type, goes on to the meta step.
        if (node.getType() == PermissionTypes.BOOLEAN && state.isDefined()) {
            return (T) Boolean.valueOf(state == Tristate.TRUE);
        }
        // мета-значение, если оно приводится к типу узла
        String metaValue = cache.meta(key);
        // convert gives null when there is no meta value, when an integer cannot be parsed, or
        // when the type is neither INTEGER nor STRING. An undefined boolean node with meta "true"
        // therefore still ends at the default resolver.
        T converted = convert(node, metaValue);
        if (converted != null) {
            return converted;
        }
        return node.getDefaultResolver().resolve(player, player.m_20148_(), context);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getOfflinePermission(UUID player, PermissionNode<T> node, PermissionDynamicContext<?>... context) {
        PermissionEngine engine = PermissionEngine.get();
        // Offline lookups skip the engine for non-boolean nodes, so meta values never apply to
        // offline players. The resolver always receives a null player here.
        if (engine == null || node.getType() != PermissionTypes.BOOLEAN) {
            return node.getDefaultResolver().resolve(null, player, context);
        }
        Tristate state = engine.cacheOffline(player).get(key(node));
        if (state.isDefined()) {
            return (T) Boolean.valueOf(state == Tristate.TRUE);
        }
        return node.getDefaultResolver().resolve(null, player, context);
    }

    /** Имя узла в нашем каноничном виде: {@code modid:path.x} → {@code modid.path.x}. */
    private static String key(PermissionNode<?> node) {
        // Every colon is replaced and the result is lower-cased, so "MyMod:Fly.Speed" becomes
        // "mymod.fly.speed".
        return node.getNodeName().replace(':', '.').toLowerCase(Locale.ROOT);
    }

    @SuppressWarnings("unchecked")
    private static <T> T convert(PermissionNode<T> node, String raw) {
        if (raw == null) {
            return null;
        }
        try {
            if (node.getType() == PermissionTypes.INTEGER) {
                // Trimming lets " 5 " parse as 5. "5.0" or "abc" throws, which is caught below and
                // ends as null.
                return (T) Integer.valueOf(Integer.parseInt(raw.trim()));
            }
            if (node.getType() == PermissionTypes.STRING) {
                // String nodes get the raw meta value untrimmed, even when it is empty.
                return (T) raw;
            }
        } catch (NumberFormatException ignored) {
            // мета-значение не приводится к типу узла — решает default resolver
        }
        return null;
    }

    /** Контексты проверки мода → наш {@link ContextSet}. */
    public static ContextSet toContextSet(PermissionDynamicContext<?>... context) {
        ContextSet.Builder builder = ContextSet.builder();
        for (PermissionDynamicContext<?> ctx : context) {
            if (ctx != null) {
                // Null contexts are skipped. Each other context becomes the key "custom.<dynamic
                // name>", and String.valueOf turns a null serialized value into "null".
                builder.add("custom." + ctx.getDynamic().name(), String.valueOf(ctx.getSerializedValue()));
            }
        }
        return builder.build();
    }
}
