/** Stand-in for Forge's PermissionType: the value type of a permission node, compared by identity. */
package net.minecraftforge.server.permission.nodes;

public final class PermissionType<T> {

    private final String typeName;

    PermissionType(String typeName) {
        this.typeName = typeName;
    }

    public String typeName() {
        return typeName;
    }

    @Override
    public String toString() {
        return typeName;
    }
}
