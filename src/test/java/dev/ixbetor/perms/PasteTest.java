/*
 * Tests the chunked paste transfer, where a gzip payload in base64url is split into chunks, sent
 * with paste start/add/apply, checked against a CRC32 of the gzip bytes, then assembled and
 * applied. It also covers PayloadCodec's decoding and size limits. PasteManager and PasteSession
 * are held to their rules on ids, owners, chunk indexes, sizes and expiry.
 */
package dev.ixbetor.perms;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dev.ixbetor.perms.paste.PasteManager;
import dev.ixbetor.perms.paste.PasteSession;
import dev.ixbetor.perms.paste.PayloadCodec;
import dev.ixbetor.perms.settings.IxbetorConfig;

class PasteTest {

    /**
     * Applying this replaces the group set with just default and vip at weight 42.
     */
    static final String JSON = "{\"groups\":[{\"name\":\"default\"},{\"name\":\"vip\",\"weight\":42}]}";

    @Test
    void chunkedAndSinglePaste(@TempDir Path dir) throws Exception {
        byte[] gz = PayloadCodec.gzip(JSON);
        String b = PayloadCodec.encodeBase64Url(gz);
        // The payload is cut in the middle into two chunks, and chunk 1 is sent before chunk 0 to
        // show that arrival order does not matter.
        int half = b.length() / 2;
        try (TestServer s = TestServer.start(dir)) {
            // The last argument is the CRC32 in hex; "zz" is not hex and is refused.
            assertTrue(s.run("/perms paste start p1 2 zz").contains("Некорректная контрольная сумма"));
            assertTrue(s.run("/perms paste start p1 2 " + Long.toHexString(PayloadCodec.crc32(gz))).contains("Приём начат: 2"));
            s.run("/perms paste add p1 1 " + b.substring(half));
            assertTrue(s.run("/perms paste status").contains("Активных сессий приёма: 1"));
            // Applying with chunk 0 missing reports its index and keeps the session open.
            assertTrue(s.run("/perms paste apply p1").contains("Не хватает чанков: 0"));
            // The chunk that completes the session gets a reply offering an apply button.
            assertTrue(s.run("/perms paste add p1 0 " + b.substring(0, half)).contains("[Применить]"));
            assertTrue(s.run("/perms paste apply p1").contains("Применено: 2 групп, 0 игроков"));
            assertTrue(s.run("/perms group vip info").contains("Вес: 42"));
            assertTrue(Files.readString(s.data("groups.json")).contains("\"weight\": 42"));
            // A successful apply ends the session.
            assertTrue(s.run("/perms paste status").contains("сессий приёма: 0"));

            s.run("/perms paste one " + PayloadCodec.encodeBase64Url(PayloadCodec.gzip(JSON.replace("42", "43"))));
            assertTrue(s.run("/perms group vip info").contains("Вес: 43"));
            // Cancel removes a session even if none of its chunks arrived.
            s.run("/perms paste start p2 3 1", "/perms paste cancel p2");
            assertTrue(s.run("/perms paste status").contains("сессий приёма: 0"));
        }
    }

    @Test
    void codecChecksCrcBase64AndSize() throws Exception {
        byte[] gz = PayloadCodec.gzip(JSON);
        String b = PayloadCodec.encodeBase64Url(gz);
        long crc = PayloadCodec.crc32(gz);
        assertEquals(JSON, PayloadCodec.decodePayload(b, crc));
        // A CRC of -1 skips the check, and surrounding whitespace plus "=" padding are tolerated.
        assertEquals(JSON, PayloadCodec.decodePayload(" " + b + "==\n", -1));
        IOException bad = assertThrows(IOException.class, () -> PayloadCodec.decodePayload(b, crc ^ 1));
        assertTrue(bad.getMessage().contains("Контрольная сумма"));
        // Input that is not gzip is taken as plain text.
        assertEquals("{}", PayloadCodec.decodePayload(PayloadCodec.encodeBase64Url("{}".getBytes()), -1));

        // A space inside the data, or the standard alphabet's + and /, is rejected with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> PayloadCodec.decodePayload("ab c", -1));
        assertThrows(IllegalArgumentException.class, () -> PayloadCodec.decodeBase64Url("ab+/"));

        // The limit is 16 MiB of decompressed text: exactly max characters decode, one more throws
        // IOException, and inflateOrPlain also refuses plain input of max+1 bytes.
        int max = 16 * 1024 * 1024;
        assertEquals(max, PayloadCodec.gunzipToString(PayloadCodec.gzip("0".repeat(max))).length());
        assertThrows(IOException.class, () -> PayloadCodec.gunzipToString(PayloadCodec.gzip("0".repeat(max + 1))));
        byte[] plain = new byte[max + 1];
        assertThrows(IOException.class, () -> PayloadCodec.inflateOrPlain(plain));
    }

    @Test
    void sessionRules() throws Exception {
        IxbetorConfig cfg = new IxbetorConfig();
        PasteManager pm = new PasteManager();
        UUID a = UUID.randomUUID();
        UUID other = UUID.randomUUID();
        // An unknown id, a chunk count of zero or a count above maxChunks each throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> pm.session("nope", a));
        assertThrows(IllegalArgumentException.class, () -> pm.start("x", a, 0, 1, cfg));
        assertThrows(IllegalArgumentException.class, () -> pm.start("x", a, cfg.paste.maxChunks + 1, 1, cfg));

        // The id " s-1!" is found as "s-1", so spaces and "!" are removed, and only its owner can
        // look it up.
        PasteSession s = pm.start(" s-1!", a, 2, 1, cfg);
        assertSame(s, pm.session("s-1", a));
        assertThrows(IllegalArgumentException.class, () -> pm.session("s-1", other));
        // With 2 chunks, valid indexes are 0 and 1, so 2 and -1 fail.
        assertThrows(IllegalArgumentException.class, () -> s.put(2, "x"));
        assertThrows(IllegalArgumentException.class, () -> s.put(-1, "x"));

        s.put(1, "bb");
        // Applying fails while chunk 0 is missing and names the missing index; assemble throws
        // IllegalStateException until the session is complete.
        PasteManager.ApplyResult r = pm.applySession(s, "t");
        assertFalse(r.ok());
        assertTrue(r.message().contains("Не хватает чанков: 0 "));
        assertThrows(IllegalStateException.class, s::assemble);
        // Putting index 1 again replaces "bb", which is why the result is "aacc".
        s.put(1, "cc");
        s.put(0, "aa");
        assertTrue(s.isComplete());
        assertEquals("aacc", s.assemble());

        // With a limit of 5 on total chunk length, "abc" plus "abc" (6) is refused, while
        // shrinking chunk 0 to "a" leaves room for "abcd" (5).
        PasteSession small = new PasteSession("t", a, 2, 1, 5);
        small.put(0, "abc");
        assertThrows(IllegalArgumentException.class, () -> small.put(1, "abc"));
        small.put(0, "a");
        small.put(1, "abcd");

        // A TTL of 0 plus a short sleep makes s-1 expired; after the next start it can no longer
        // be found and only n is counted.
        cfg.paste.sessionTtlSeconds = 0;
        Thread.sleep(5);
        pm.start("n", a, 1, 1, cfg);
        assertThrows(IllegalArgumentException.class, () -> pm.session("s-1", a));
        assertEquals(1, pm.activeSessions());
    }
}
