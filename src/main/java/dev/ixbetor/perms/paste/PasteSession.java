/*
 * Holds the chunks of one pasted payload in a fixed array indexed by chunk number, together with
 * the owning player, the expected CRC and a running size total. put() fills or replaces slots and
 * keeps received and bytes in step with the array. assemble() joins the slots in index order once
 * every one is filled.
 */
package dev.ixbetor.perms.paste;

import java.util.UUID;

/**
 * Состояние одной сессии приёма payload по чанкам. Сессия привязана
 * к конкретному игроку (owner).
 */
public final class PasteSession {

    private final String id;
    private final UUID owner;
    private final int totalChunks;
    private final long expectedCrc;
    private final String[] chunks;
    /**
     * Expiry counts from creation, not from the last chunk received.
     */
    private final long createdAt = System.currentTimeMillis();
    private final int maxBytes;
    /**
     * Number of non-null slots in chunks.
     */
    private int received;
    /**
     * Sum of the lengths of the stored chunk strings, counted in chars.
     */
    private int bytes;

    public PasteSession(String id, UUID owner, int totalChunks, long expectedCrc, int maxBytes) {
        this.id = id;
        this.owner = owner;
        this.totalChunks = totalChunks;
        this.expectedCrc = expectedCrc;
        this.chunks = new String[totalChunks];
        this.maxBytes = maxBytes;
    }

    public String id() {
        return id;
    }

    public UUID owner() {
        return owner;
    }

    public int totalChunks() {
        return totalChunks;
    }

    public long expectedCrc() {
        return expectedCrc;
    }

    public int received() {
        return received;
    }

    public boolean isComplete() {
        return received == totalChunks;
    }

    public boolean isExpired(long ttlMillis) {
        return System.currentTimeMillis() - createdAt > ttlMillis;
    }

    public void put(int index, String data) {
        if (index < 0 || index >= totalChunks) {
            throw new IllegalArgumentException(
                    "Индекс чанка вне диапазона: " + index + " (всего " + totalChunks + ")");
        }
        // Resending a chunk counts only the size difference. With a limit of 1000 and 900 stored,
        // replacing a 180-char chunk with a 200-char one gives a delta of 20 and a total of 920.
        int delta = data.length() - (chunks[index] == null ? 0 : chunks[index].length());
        // Checked before any field changes, so a rejected chunk leaves the session as it was.
        if (bytes + delta > maxBytes) {
            throw new IllegalArgumentException("Превышен лимит размера пейлоада");
        }
        // A duplicate index replaces the data without counting as a new chunk.
        if (chunks[index] == null) {
            received++;
        }
        bytes += delta;
        chunks[index] = data;
    }

    public String assemble() {
        // bytes is the exact total length, so the builder never has to grow.
        StringBuilder sb = new StringBuilder(bytes);
        for (int i = 0; i < totalChunks; i++) {
            if (chunks[i] == null) {
                throw new IllegalStateException("Не хватает чанка " + i);
            }
            sb.append(chunks[i]);
        }
        return sb.toString();
    }

    /** Короткая полоса прогресса для чата. */
    public String progressBar() {
        int width = 20;
        // For example, 7 of 20 received fills 7 cells, and 1 of 3 gives 6.67, which rounds to 7.
        int filled = totalChunks == 0 ? width : (int) Math.round((double) received / totalChunks * width);
        return "[" + "■".repeat(Math.max(0, filled)) + "□".repeat(Math.max(0, width - filled))
                + "] " + received + "/" + totalChunks;
    }

    /** Список отсутствующих чанков. */
    public String missing() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < totalChunks; i++) {
            if (chunks[i] == null) {
                if (sb.length() > 0) sb.append(", ");
                // The length check comes after the separator, so a cut-off list ends in ", …"
                // rather than a number.
                if (sb.length() > 100) { sb.append("…"); break; }
                sb.append(i);
            }
        }
        return sb.toString();
    }
}
