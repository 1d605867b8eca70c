package dev.ixbetor.perms.text;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;

/**
 * Turns the project's colour markup into a {@link Component}: legacy codes with {@code &} or
 * {@code §} (0-9 a-f colours, k-o formats, r reset), the tags read by {@link MiniTags}, and the
 * escapes {@code \&} and {@code \<} for a literal {@code &} or {@code <}. Anything else, an
 * unknown {@code <...>} or a closing tag with no opening included, stays text.
 */
public final class ColorParser {

    private ColorParser() {}

    /** A gradient span: its end colours and how many visible characters it has covered. */
    private static final class Gradient {
        final int from;
        final int to;
        int count;

        Gradient(int from, int to) {
            this.from = from;
            this.to = to;
        }

        /** RGB of the {@code index}-th of {@code count} characters, channels interpolated linearly. */
        int colorAt(int index) {
            double t = count <= 1 ? 0 : (double) index / (count - 1);
            int rgb = 0;
            for (int shift = 16; shift >= 0; shift -= 8) {
                int a = from >> shift & 0xFF;
                int b = to >> shift & 0xFF;
                rgb |= (int) Math.round(a + (b - a) * t) << shift;
            }
            return rgb;
        }
    }

    /** One visible character; {@code color} is a ChatFormatting, a Gradient or null. */
    private record Glyph(char c, Object color, int index, EnumSet<ChatFormatting> formats) {}

    /** An open tag and the value it replaced (the colour, or whether the format was on). */
    private record Open(MiniTags.Tag tag, Object saved) {}

    public static MutableComponent parse(String text) {
        MutableComponent root = Component.m_237119_();
        StringBuilder run = new StringBuilder();
        Object runColor = null;
        EnumSet<ChatFormatting> runFormats = null;
        for (Glyph g : read(text)) {
            Object color = g.color() instanceof Gradient gradient ? gradient.colorAt(g.index()) : g.color();
            if (run.length() > 0 && !(Objects.equals(color, runColor) && g.formats().equals(runFormats))) {
                root.m_7220_(styled(run.toString(), runColor, runFormats));
                run.setLength(0);
            }
            run.append(g.c());
            runColor = color;
            runFormats = g.formats();
        }
        if (run.length() > 0) root.m_7220_(styled(run.toString(), runColor, runFormats));
        return root;
    }

    /** The visible text alone, without codes, tags and escape backslashes. */
    public static String strip(String text) {
        StringBuilder sb = new StringBuilder();
        for (Glyph g : read(text)) sb.append(g.c());
        return sb.toString();
    }

    private static MutableComponent styled(String text, Object color, EnumSet<ChatFormatting> formats) {
        MutableComponent part = Component.m_237113_(text);
        if (color instanceof ChatFormatting format) {
            part = part.m_130940_(format);
        } else if (color instanceof Integer rgb) {
            part = part.m_130938_(s -> s.m_131148_(TextColor.m_131266_(rgb)));
        }
        for (ChatFormatting format : formats) part = part.m_130940_(format);
        return part;
    }

    /** Every visible character of {@code text} with the colour and formats in force there. */
    private static List<Glyph> read(String text) {
        List<Glyph> glyphs = new ArrayList<>();
        if (text == null) return glyphs;
        Object color = null;
        // Replaced, never changed in place, because glyphs keep a reference to it.
        EnumSet<ChatFormatting> formats = EnumSet.noneOf(ChatFormatting.class);
        List<Open> open = new ArrayList<>();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            char next = i + 1 < text.length() ? text.charAt(i + 1) : 0;
            if (c == '\\' && (next == '&' || next == '<')) {
                c = next;
                i++;
            } else if ((c == '&' || c == '§') && ChatFormatting.m_126645_(Character.toLowerCase(next)) != null) {
                ChatFormatting code = ChatFormatting.m_126645_(Character.toLowerCase(next));
                if (code == ChatFormatting.RESET) {
                    color = null;
                    formats = EnumSet.noneOf(ChatFormatting.class);
                } else if (code.m_126664_()) {
                    color = code;
                } else {
                    formats = with(formats, code, true);
                }
                i++;
                continue;
            } else if (c == '<') {
                MiniTags.Tag tag = MiniTags.read(text, i);
                if (tag != null && tag.valid() && !tag.closing()) {
                    if (tag.format() == null) {
                        open.add(new Open(tag, color));
                        color = new Gradient(tag.colors()[0], tag.colors()[1]);
                    } else {
                        open.add(new Open(tag, formats.contains(tag.format())));
                        formats = with(formats, tag.format(), true);
                    }
                    i = tag.end() - 1;
                    continue;
                }
                if (tag != null && tag.closing()) {
                    // The innermost open tag of that name is closed, undoing only its own change.
                    int j = open.size() - 1;
                    while (j >= 0 && !open.get(j).tag().name().equals(tag.name())) j--;
                    if (j >= 0) {
                        Open closed = open.remove(j);
                        if (tag.format() == null) color = closed.saved();
                        else formats = with(formats, tag.format(), (Boolean) closed.saved());
                        i = tag.end() - 1;
                        continue;
                    }
                }
            }
            glyphs.add(new Glyph(c, color, color instanceof Gradient g ? g.count++ : 0, formats));
        }
        return glyphs;
    }

    private static EnumSet<ChatFormatting> with(EnumSet<ChatFormatting> formats, ChatFormatting format, boolean on) {
        EnumSet<ChatFormatting> copy = formats.clone();
        if (on) copy.add(format);
        else copy.remove(format);
        return copy;
    }
}
