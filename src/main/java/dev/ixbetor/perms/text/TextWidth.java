package dev.ixbetor.perms.text;

/**
 * Estimates how many pixels a character takes in the default Minecraft font, so chat text can be
 * centred.
 *
 * <p>Most glyphs advance 6 px. The narrow and wide ones are listed in the metrics table below.
 * Bold glyphs gain one pixel.
 */
public final class TextWidth {

    /** (char → pixels) overrides. Anything not listed is {@value #DEFAULT_WIDTH} px. */
    private static final int DEFAULT_WIDTH = 6;
    private static final String W2 = "!,.:;i|'";
    private static final String W3 = "lI`";
    private static final String W4 = "t()[]{}\"*<>";
    private static final String W5 = "fk";
    private static final String W7 = "@~";

    private TextWidth() {}

    /** Pixel width of {@code c} in the default font, one pixel more when {@code bold}. */
    public static int charWidth(char c, boolean bold) {
        int base;
        if (c == ' ') base = 4;
        else if (W2.indexOf(c) >= 0) base = 2;
        else if (W3.indexOf(c) >= 0) base = 3;
        else if (W4.indexOf(c) >= 0) base = 4;
        else if (W5.indexOf(c) >= 0) base = 5;
        else if (W7.indexOf(c) >= 0) base = 7;
        // CJK unified ideographs are counted as 9 px wide.
        else if (c >= 0x4E00 && c <= 0x9FFF) base = 9;
        else base = DEFAULT_WIDTH;
        return bold ? base + 1 : base;
    }

    /** Pixel width of an already-stripped string. */
    public static int width(String plain) {
        int total = 0;
        // Each UTF-16 unit is counted separately, so a surrogate pair counts as two 6 px glyphs.
        for (int i = 0; i < plain.length(); i++) {
            // Bold is never applied here, so bold text is measured as plain.
            total += charWidth(plain.charAt(i), false);
        }
        return total;
    }

    /** Pixel width of a formatted colour string (colour codes are zero-width). */
    public static int widthOfFormatted(String formatted) {
        return width(ColorParser.strip(formatted));
    }

    /**
     * Left-pad {@code formatted} with plain spaces so it sits centred on a virtual pixel column of
     * {@code targetPixels}. The pad itself is measured with the same metrics. Returns an empty
     * string for null or empty input, and the text untouched if it already fills the column.
     */
    public static String center(String formatted, int targetPixels) {
        if (formatted == null || formatted.isEmpty()) return "";
        if (ColorParser.strip(formatted).isBlank()) return formatted; // only colour codes → don't pad

        int textWidth = widthOfFormatted(formatted);
        if (textWidth >= targetPixels) return formatted;

        int spaceWidth = charWidth(' ', false);
        // Only the left side is padded, so half the leftover pixels is enough. For a target of 154
        // and text of 100 px, (154 - 100) / 2 = 27 px, which gives 6 spaces (24 px).
        int padPixels = (targetPixels - textWidth) / 2;
        // Integer division rounds down, so the text can sit up to 3 px left of the true centre.
        int spaces = padPixels / spaceWidth;
        // If the pad is narrower than one space (under 4 px), the text is returned unchanged.
        if (spaces <= 0) return formatted;

        return " ".repeat(spaces) + formatted;
    }

}
