/*
 * Pins DurationParser to a fixed grammar: number-unit pairs are summed into seconds, and anything
 * malformed gives -1. For display, it gives a short Russian form of at most two units.
 */
package dev.ixbetor.perms.command;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DurationParserTest {

    @Test
    void parsesUnitSequences() {
        assertEquals(129_600, DurationParser.parseSeconds("1d12h"));
        assertEquals(2 * 30 * 86_400, DurationParser.parseSeconds(" 2MO "));
        assertEquals(120 + 7 * 86_400 + 365 * 86_400, DurationParser.parseSeconds("2m1w1y"));
        // A trailing number without a unit counts as seconds, so 1h30 is 3600 + 30. MO in any case
        // means a 30-day month, while m alone means minutes.
        assertEquals(3630, DurationParser.parseSeconds("1h30"));
        assertEquals(90, DurationParser.parseSeconds("90"));
        assertEquals(0, DurationParser.parseSeconds("0s"));
    }

    @Test
    void rejectsMalformed() {
        assertEquals(-1, DurationParser.parseSeconds(null));
        assertEquals(-1, DurationParser.parseSeconds(" "));
        assertEquals(-1, DurationParser.parseSeconds("h"));
        assertEquals(-1, DurationParser.parseSeconds("1 h"));
        assertEquals(-1, DurationParser.parseSeconds("1hm"));
    }

    @Test
    void formatsCompactly() {
        assertEquals("истекло", DurationParser.format(0));
        assertEquals("истекло", DurationParser.format(-5));
        assertEquals("59с", DurationParser.format(59));
        assertEquals("1м 30с", DurationParser.format(90));
        assertEquals("1ч 1м", DurationParser.format(3661));
        assertEquals("1д 12ч", DurationParser.format(129_600));
        // No week unit is printed, so one week shows as seven days.
        assertEquals("7д", DurationParser.format(DurationParser.parseSeconds("1w")));
    }
}
