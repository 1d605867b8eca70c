/** Stand-in for Forge's PermissionNode: a mod's typed permission "modid.name" with its default resolver. */
package net.minecraftforge.server.permission.nodes;

import net.minecraft.network.chat.Component;

public final class PermissionNode<T> {

    private final String nodeName;
    private final PermissionType<T> type;
    private final PermissionResolver<T> defaultResolver;
    private Component description;

    public PermissionNode(String modID, String nodeName, PermissionType<T> type, PermissionResolver<T> defaultResolver) {
        this.nodeName = modID + "." + nodeName;
        this.type = type;
        this.defaultResolver = defaultResolver;
    }

    /** The only way a mod gives its node a description (read back by getDescription); the name is not kept. */
    public PermissionNode<T> setInformation(Component readableName, Component description) {
        this.description = description;
        return this;
    }

    public String getNodeName() {
        return nodeName;
    }

    public PermissionType<T> getType() {
        return type;
    }

    public PermissionResolver<T> getDefaultResolver() {
        return defaultResolver;
    }

    public Component getDescription() {
        return description;
    }
}
