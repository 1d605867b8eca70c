/*
 * Checks the chat text helpers against literal markup. ColorParser turns & and § codes, backslash
 * escapes and tags into styled runs. MiniTags decides whether those tags are properly nested, and
 * TextWidth measures and centres text by its visible glyphs only. Every expected string is built
 * by the runs helper, so a change in how styles are split into siblings shows up in each
 * assertion.
 */
package dev.ixbetor.perms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import dev.ixbetor.perms.text.ColorParser;
import dev.ixbetor.perms.text.MiniTags;
import dev.ixbetor.perms.text.TextWidth;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

class TextTest {

    /** Each run of the parsed text as [colour+flags]text. */
    private static String runs(String markup) {
        StringBuilder sb = new StringBuilder();
        // Only the siblings are read, so the root component's own text and style go unchecked. An
        // unstyled run prints its colour as null.
        for (Component part : ColorParser.parse(markup).getSiblings()) {
            Style st = part.getStyle();
            sb.append('[').append(st.getColor()).append(st.isBold() ? "+b" : "").append(st.isItalic() ? "+i" : "")
                    .append(']').append(part.getText());
        }
        return sb.toString();
    }

    @Test
    void legacyCodes() {
        assertEquals("[red]A[red+b]B[null]C[green]D", runs("&cA&lB&rC§AD"));
        assertEquals("[null]x &z 5&", runs("x &z 5&"));
    }

    @Test
    void gradientEndsAndRestores() {
        // Three letters sit at 0, 1/2 and 1 along the gradient, so the middle one mixes FF0000 and
        // 0000FF halfway and gets 80 for red and blue. After the closing tag the earlier &a green
        // comes back for d.
        assertEquals("[#FF0000]a[#800080]b[#0000FF]c[green]d", runs("&a<gradient:#FF0000:#0000FF>abc</gradient>d"));
        assertEquals("[#00FF00]x", runs("<gradient:#00FF00:#000000>x</gradient>"));
        assertEquals("[#FFFFFF+b]a[#808080+b]b[#000000]c", runs("<gradient:#FFFFFF:#000000><bold>ab</bold>c</gradient>"));
    }

    @Test
    void escapesAndUnknownTagsStayText() {
        assertEquals("[null]&c<bold>x", runs("\\&c\\<bold>x"));
        assertEquals("[null]<foo>x</foo></bold><gradient:#FF0000>y", runs("<foo>x</foo></bold><gradient:#FF0000>y"));
        // Crossed tags are still parsed: closing bold drops only bold, so c keeps italic, even
        // though MiniTags rejects the same shape below.
        assertEquals("[null+b]a[null+b+i]b[null+i]c", runs("<bold>a<italic>b</bold>c</italic>"));
        assertEquals("&c<bold>x", ColorParser.strip("\\&c\\<bold>x"));
    }

    @Test
    void tagBalance() {
        assertTrue(MiniTags.isBalanced("<bold>a<gradient:#000000:#FFFFFF>b</gradient></bold>"));
        assertTrue(MiniTags.isBalanced("\\<bold> <foo> 1 < 2 > 0"));
        assertFalse(MiniTags.isBalanced("<bold>x"));
        assertFalse(MiniTags.isBalanced("x</bold>"));
        assertFalse(MiniTags.isBalanced("<bold><italic>x</bold></italic>"));
        // A gradient with a single colour is not a valid tag, so it counts as unbalanced here and
        // stays literal text in the parser.
        assertFalse(MiniTags.isBalanced("<gradient:#FF0000>x</gradient>"));
    }

    @Test
    void centreByVisibleWidth() {
        // "ab" is 12 px: (28 - 12) / 2 = 8 px = two 4 px spaces
        assertEquals("  ab", TextWidth.center("ab", 28));
        assertEquals("  &c<bold>ab</bold>", TextWidth.center("&c<bold>ab</bold>", 28));
        assertEquals(" il", TextWidth.center("il", 14));
        // Text already wider than the target gets no padding. Text with no visible glyph, such as
        // a lone colour code, comes back unchanged rather than padded.
        assertEquals("abcdef", TextWidth.center("abcdef", 30));
        assertEquals("&c", TextWidth.center("&c", 100));
        assertEquals(13, TextWidth.widthOfFormatted("<gradient:#000000:#FFFFFF>I\\&i:</gradient>&r"));
    }
}
