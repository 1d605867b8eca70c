package dev.ixbetor.perms.text;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

import net.minecraft.ChatFormatting;

/**
 * Reads the colour tags of the project's markup, for {@link ColorParser} and for the balance
 * check of typed text: {@code <gradient:#RRGGBB:#RRGGBB>…</gradient>} and the format tags named
 * like the non-colour formats ({@code <bold>}, {@code <italic>}, {@code <underline>},
 * {@code <strikethrough>}, {@code <obfuscated>}). A {@code <} right after a backslash is text.
 */
public final class MiniTags {

    private static final String GRADIENT = "gradient";

    private MiniTags() {}

    /**
     * One tag. {@code format} is set for format tags, {@code colors} (two RGB values) for a
     * gradient opening with valid colours; {@code end} is the index just past the {@code >}.
     */
    public record Tag(String name, boolean closing, ChatFormatting format, int[] colors, int end) {
        /** False only for a gradient opening whose colours are not two {@code #RRGGBB}. */
        public boolean valid() {
            return closing || format != null || colors != null;
        }
    }

    /** The tag starting at {@code s[from]}, or null when there is no tag the parser knows there. */
    public static Tag read(String s, int from) {
        if (s.charAt(from) != '<' || (from > 0 && s.charAt(from - 1) == '\\')) return null;
        int end = s.indexOf('>', from);
        if (end < 0) return null;
        String body = s.substring(from + 1, end);
        boolean closing = body.startsWith("/");
        String[] parts = (closing ? body.substring(1) : body).split(":", -1);
        String name = parts[0].toLowerCase(Locale.ROOT);
        if (closing && parts.length > 1) return null;
        if (name.equals(GRADIENT)) {
            int[] colors = null;
            if (parts.length == 3 && isHex(parts[1]) && isHex(parts[2])) {
                colors = new int[] {Integer.parseInt(parts[1].substring(1), 16),
                        Integer.parseInt(parts[2].substring(1), 16)};
            }
            return new Tag(name, closing, null, colors, end + 1);
        }
        if (parts.length > 1 || name.isEmpty()) return null;
        ChatFormatting format = ChatFormatting.m_126657_(name);
        if (format == null || format.m_126664_() || format == ChatFormatting.RESET) return null;
        return new Tag(name, closing, format, null, end + 1);
    }

    /**
     * True when every known opening tag has its closing tag, in order (innermost first), no
     * closing tag comes without its opening, and every gradient has two valid colours.
     */
    public static boolean isBalanced(String text) {
        Deque<String> open = new ArrayDeque<>();
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) != '<') continue;
            Tag tag = read(text, i);
            if (tag == null) continue;
            if (!tag.valid()) return false;
            if (!tag.closing()) open.push(tag.name());
            else if (!tag.name().equals(open.poll())) return false;
            i = tag.end() - 1;
        }
        return open.isEmpty();
    }

    private static boolean isHex(String s) {
        return s.matches("#[0-9a-fA-F]{6}");
    }
}
