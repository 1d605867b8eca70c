/** Stand-in for Forge's PermissionType: the value type of a permission node, compared by identity. */
package net.minecraftforge.server.permission.nodes;

public final class PermissionType<T> {

    PermissionType() {
    }
}
