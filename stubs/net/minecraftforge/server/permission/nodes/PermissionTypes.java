/** Stand-in for Forge's PermissionTypes: the value types a permission node can have. */
package net.minecraftforge.server.permission.nodes;

public final class PermissionTypes {

    public static final PermissionType<Boolean> BOOLEAN = new PermissionType<>("Boolean");
    public static final PermissionType<Integer> INTEGER = new PermissionType<>("Integer");
    public static final PermissionType<String> STRING = new PermissionType<>("String");

    private PermissionTypes() {
    }
}
