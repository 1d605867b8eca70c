package dev.ixbetor.perms.paste;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Кодирование/декодирование пейлоада для обмена с внешним редактором.
 *
 *   снимок → JSON → gzip → base64url-чанки
 *
 * Контрольная сумма (CRC32) считается над сжатыми байтами.
 */
public final class PayloadCodec {

    /** Размер одного чанка. */
    public static final int CHUNK_SIZE = 180;

    /** Лимит распакованных данных — защита от zip-бомб. */
    private static final int MAX_INFLATED_BYTES = 16 * 1024 * 1024;

    private PayloadCodec() {}

    // ---------- base64url ----------

    /** Декодирует base64url: обрезает пробелы по краям и убирает символы '='. */
    public static byte[] decodeBase64Url(String data) {
        // Trim removes whitespace at the edges that chat may add. Removing '=' lets padded and
        // unpadded input both decode. Whitespace inside the text still makes the decoder throw
        // IllegalArgumentException.
        String cleaned = data.trim().replace("=", "");
        return Base64.getUrlDecoder().decode(cleaned);
    }

    public static String encodeBase64Url(byte[] raw) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
    }

    // ---------- CRC32 ----------

    public static long crc32(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return crc.getValue();
    }

    // ---------- gzip ----------

    /** Распаковывает gzip. Бросает, если это не gzip или данные слишком большие. */
    public static String gunzipToString(byte[] gzipped) throws IOException {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(gzipped))) {
            // The start size guesses a 4x expansion, capped at 1 MiB.
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(gzipped.length * 4, 1 << 20));
            byte[] buffer = new byte[8192];
            int total = 0;
            int read;
            // read returns -1 at the end of the stream.
            while ((read = in.read(buffer)) > 0) {
                total += read;
                // The limit is checked before writing, so no more than 16 MiB is ever buffered.
                if (total > MAX_INFLATED_BYTES) {
                    throw new IOException("Распакованные данные больше 16 МБ — отказ");
                }
                out.write(buffer, 0, read);
            }
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    /** Сжимает строку gzip-ом (для apply по HTTP, когда весь JSON уже целиком). */
    public static byte[] gzip(String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the stream writes the gzip trailer; toByteArray must come after it.
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    /**
     * Полный путь распаковки собранного из чанков payload-а:
     * проверяет CRC, при необходимости распаковывает gzip, возвращает JSON.
     * Если данные не в gzip, принимает как есть.
     */
    public static String decodePayload(String base64Url, long expectedCrc) throws IOException {
        byte[] compressed = decodeBase64Url(base64Url);
        long actual = crc32(compressed);
        // A CRC32 value is between 0 and 2^32-1 and never negative, so any negative value means
        // "do not check".
        if (expectedCrc >= 0 && actual != expectedCrc) {
            throw new IOException("Контрольная сумма не сошлась: ожидалось "
                    + Long.toHexString(expectedCrc) + ", получено " + Long.toHexString(actual)
                    + ". Скорее всего, часть команд не вставилась.");
        }
        return inflateOrPlain(compressed);
    }

    /** Распаковывает gzip или отдаёт как есть, если это уже обычный JSON. */
    public static String inflateOrPlain(byte[] data) throws IOException {
        // 0x1F 0x8B is the gzip header; anything else is read as plain UTF-8.
        boolean gzip = data.length >= 2
                && (data[0] & 0xFF) == 0x1F && (data[1] & 0xFF) == 0x8B;
        if (gzip) return gunzipToString(data);
        // Plain data has the same size limit as unpacked gzip data.
        if (data.length > MAX_INFLATED_BYTES) {
            throw new IOException("Слишком большой пейлоад");
        }
        return new String(data, StandardCharsets.UTF_8);
    }
}
