package dev.ixbetor.perms.command;

import java.util.Locale;

/** Parses human durations like {@code 1d12h} / {@code 30m} / {@code 90s} into seconds. */
public final class DurationParser {

    private DurationParser() {}

    /**
     * @return the duration in seconds, or {@code -1} when {@code raw} isn't a valid duration.
     *         Supported units: {@code s m h d w mo y}.
     */
    public static long parseSeconds(String raw) {
        if (raw == null || raw.isBlank()) return -1;
        String s = raw.trim().toLowerCase(Locale.ROOT);
        long total = 0;
        long number = 0;
        boolean hasDigit = false;
        boolean any = false;

        int i = 0;
        // The input is a sequence of number+unit pairs. For example, "1d12h" = 86400 + 12·3600 =
        // 129600. Any character that is not a digit or a known unit, including an inner space,
        // makes the whole input invalid.
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isDigit(c)) {
                number = number * 10 + (c - '0');
                hasDigit = true;
                i++;
                continue;
            }
            // A unit letter with no number in front of it, as in "h" or "1hm", makes the input
            // invalid.
            if (!hasDigit) return -1;

            // Two-letter unit first (mo), then the single-letter units.
            long multiplier;
            // "mo" has to be tested before the single letter 'm'; otherwise "2mo" would read as 2
            // minutes followed by a stray 'o'. A month is 30 days, so "2mo" = 5184000.
            if (s.startsWith("mo", i)) {
                multiplier = 30L * 86400;
                i += 2;
            } else {
                multiplier = switch (c) {
                    case 's' -> 1;
                    case 'm' -> 60;
                    case 'h' -> 3600;
                    case 'd' -> 86400;
                    case 'w' -> 7L * 86400;
                    case 'y' -> 365L * 86400;
                    default -> -1;
                };
                if (multiplier < 0) return -1;
                i++;
            }
            total += number * multiplier;
            number = 0;
            hasDigit = false;
            any = true;
        }
        // A trailing number with no unit counts as seconds. For example, "1h30" = 3630, "90" = 90
        // and "0" = 0.
        if (hasDigit) {           // bare trailing number == seconds
            total += number;
            any = true;
        }
        return any ? total : -1;
    }

    /** Formats seconds as a compact human string, e.g. {@code 1д 12ч 30м}. */
    public static String format(long seconds) {
        // Zero or negative input gives the fixed "expired" label.
        if (seconds <= 0) return "истекло";
        long d = seconds / 86400;
        long h = (seconds % 86400) / 3600;
        long m = (seconds % 3600) / 60;
        long s = seconds % 60;
        StringBuilder sb = new StringBuilder();
        if (d > 0) sb.append(d).append("д ");
        if (h > 0) sb.append(h).append("ч ");
        if (m > 0) sb.append(m).append("м ");
        // Seconds are shown only when there are no days and no hours. For example, 90 gives "1м
        // 30с" and 60 gives "1м 0с", while 3661 gives "1ч 1м" and drops the second.
        if (sb.length() == 0 || (d == 0 && h == 0)) sb.append(s).append("с");
        return sb.toString().trim();
    }
}
