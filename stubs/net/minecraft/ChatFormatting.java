// Stand-in for Minecraft's ChatFormatting (1.20.1): the real constants and legacy codes.
package net.minecraft;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public enum ChatFormatting {
    BLACK('0', 0x000000),
    DARK_BLUE('1', 0x0000AA),
    DARK_GREEN('2', 0x00AA00),
    DARK_AQUA('3', 0x00AAAA),
    DARK_RED('4', 0xAA0000),
    DARK_PURPLE('5', 0xAA00AA),
    GOLD('6', 0xFFAA00),
    GRAY('7', 0xAAAAAA),
    DARK_GRAY('8', 0x555555),
    BLUE('9', 0x5555FF),
    GREEN('a', 0x55FF55),
    AQUA('b', 0x55FFFF),
    RED('c', 0xFF5555),
    LIGHT_PURPLE('d', 0xFF55FF),
    YELLOW('e', 0xFFFF55),
    WHITE('f', 0xFFFFFF),
    OBFUSCATED('k', null),
    BOLD('l', null),
    STRIKETHROUGH('m', null),
    UNDERLINE('n', null),
    ITALIC('o', null),
    RESET('r', null);

    private static final Map<String, ChatFormatting> BY_NAME = new HashMap<>();

    static {
        for (ChatFormatting f : values()) BY_NAME.put(cleanName(f.name()), f);
    }

    private final char code;
    private final Integer color;

    ChatFormatting(char code, Integer color) {
        this.code = code;
        this.color = color;
    }

    private static String cleanName(String name) {
        return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z]", "");
    }

    /** byCode: the format for a legacy code character (either case), or null. */
    public static ChatFormatting m_126645_(char code) {
        char c = Character.toLowerCase(code);
        for (ChatFormatting f : values()) {
            if (f.code == c) return f;
        }
        return null;
    }

    /** byName: "red", "RED", "dark_red" ..., or null. */
    public static ChatFormatting m_126657_(String name) {
        return name == null ? null : BY_NAME.get(cleanName(name));
    }

    /** isColor: one of the sixteen colours (not a format, not RESET). */
    public boolean m_126664_() {
        return color != null;
    }

    /** The lower-case name, e.g. "dark_red". */
    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** The RGB value of a colour, null for a format or RESET. */
    public Integer getColor() {
        return color;
    }

    /** The legacy code, e.g. "§c". */
    @Override
    public String toString() {
        return "§" + code;
    }
}
