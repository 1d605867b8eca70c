/** Stand-in for Forge's PermissionGatherEvent: collects handler factories and permission nodes at server start. */
package net.minecraftforge.server.permission.events;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.server.permission.handler.DefaultPermissionHandler;
import net.minecraftforge.server.permission.handler.IPermissionHandlerFactory;
import net.minecraftforge.server.permission.nodes.PermissionNode;

public class PermissionGatherEvent extends Event {

    public static class Handler extends PermissionGatherEvent {

        private final Map<ResourceLocation, IPermissionHandlerFactory> availableHandlers = new LinkedHashMap<>();

        public Handler() {
            availableHandlers.put(DefaultPermissionHandler.IDENTIFIER, DefaultPermissionHandler::new);
        }

        public Map<ResourceLocation, IPermissionHandlerFactory> getAvailablePermissionHandlerFactories() {
            return Collections.unmodifiableMap(availableHandlers);
        }

        /**
         * Forge throws an IllegalArgumentException for an identifier that is already registered,
         * but this stub silently replaces the earlier factory.
         */
        public void addPermissionHandler(ResourceLocation identifier, IPermissionHandlerFactory handlerFactory) {
            availableHandlers.put(identifier, handlerFactory);
        }
    }

    public static class Nodes extends PermissionGatherEvent {

        private final Set<PermissionNode<?>> nodes = new LinkedHashSet<>();

        /** A read-only view of the nodes added so far (listeners that run later may still add more). */
        public Collection<PermissionNode<?>> getNodes() {
            return Collections.unmodifiableCollection(nodes);
        }

        /**
         * Forge throws on a duplicate node, but here the LinkedHashSet silently skips it.
         */
        public void addNodes(PermissionNode<?>... nodes) {
            Collections.addAll(this.nodes, nodes);
        }
    }
}
