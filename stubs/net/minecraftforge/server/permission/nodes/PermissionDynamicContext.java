/** Stand-in for Forge's PermissionDynamicContext: one context value passed with a permission query. */
package net.minecraftforge.server.permission.nodes;

public class PermissionDynamicContext<T> {

    private final PermissionDynamicContextKey<T> dynamic;
    private final T value;

    public PermissionDynamicContext(PermissionDynamicContextKey<T> dynamic, T value) {
        this.dynamic = dynamic;
        this.value = value;
    }

    public PermissionDynamicContextKey<T> getDynamic() {
        return dynamic;
    }

    public String getSerializedValue() {
        return dynamic.serializer().apply(value);
    }
}
