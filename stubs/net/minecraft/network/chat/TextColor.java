// Stand-in for Minecraft's TextColor (1.20.1): a legacy named colour or any RGB value.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class TextColor {
    private final int value;
    private final String name;

    private TextColor(int value, String name) {
        this.value = value & 0xFFFFFF;
        this.name = name;
    }

    /** fromRgb. */
    public static TextColor m_131266_(int rgb) {
        return new TextColor(rgb, null);
    }

    /** The named colour of a legacy colour format, null for a format or RESET. */
    public static TextColor fromLegacyFormat(ChatFormatting format) {
        return format.m_126664_() ? new TextColor(format.getColor(), format.getName()) : null;
    }

    /** The legacy name ("red") or "#RRGGBB". */
    public String serialize() {
        return name != null ? name : String.format("#%06X", value);
    }

    @Override
    public String toString() {
        return serialize();
    }
}
