/*
 * Three-valued permission result with conversions to and from boolean; a null Boolean maps to
 * UNDEFINED.
 */
package dev.ixbetor.perms.core;

/** Три логических состояния: явное разрешение / запрет / "не задано". */
public enum Tristate {
    TRUE,
    FALSE,
    UNDEFINED;

    public boolean asBoolean() {
        // UNDEFINED counts as false.
        return this == TRUE;
    }

    public boolean isDefined() {
        return this != UNDEFINED;
    }

    public static Tristate of(boolean value) {
        return value ? TRUE : FALSE;
    }

    public static Tristate of(Boolean value) {
        return value == null ? UNDEFINED : of(value.booleanValue());
    }
}
