/** Stand-in for Forge's PermissionDynamicContextKey: a named, typed context a permission query can carry. */
package net.minecraftforge.server.permission.nodes;

import java.util.function.Function;

public record PermissionDynamicContextKey<T>(String name, Function<T, String> serializer) {
}
