/** Stand-in for Forge's PermissionTypes: the value types a permission node can have. */
package net.minecraftforge.server.permission.nodes;

public final class PermissionTypes {

    public static final PermissionType<Boolean> BOOLEAN = new PermissionType<>();
    public static final PermissionType<Integer> INTEGER = new PermissionType<>();
    public static final PermissionType<String> STRING = new PermissionType<>();

    private PermissionTypes() {
    }
}
