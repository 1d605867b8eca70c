/*
 * Converts a LuckPerms-style JSON export into a Snapshot without touching stored data. parse reads
 * the whole file, then walks the groups, users and tracks objects, which are keyed by name or UUID
 * string. readNodes turns each node array into NodeDtos, and readContexts flattens context objects
 * into one string. Missing sections and non-object entries give empty results rather than errors,
 * while a root that is not an object is rejected.
 */
package dev.ixbetor.perms.storage;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

/**
 * Читает JSON-файл LuckPerms, приводит к общему формату {@link Snapshot}.
 *
 * Ожидаемая структура:
 * <pre>
 * groups:
 *   admin:
 *     nodes:
 *       - { key: "permission", value: true }
 *       - { key: "weight.100", value: false }
 * users:
 *   &lt;uuid&gt;:
 *     username: X
 *     primaryGroup: default
 *     nodes: [ { key: "group.vip", value: true } ]
 * tracks:
 *   tpath: { groups: [default, vip] }
 * </pre>
 */
public final class LuckPermsImporter {

    private LuckPermsImporter() {}

    /** Распарсить JSON-файл LuckPerms в снепшот. */
    public static Snapshot parse(Path file) throws Exception {
        // Any syntax error in the file propagates out of the parser.
        JsonElement rootEl = JsonParser.parseString(AtomicIO.readString(file));
        if (!rootEl.isJsonObject()) {
            throw new IllegalArgumentException("Ожидался JSON-объект в корне файла");
        }
        JsonObject root = rootEl.getAsJsonObject();
        Snapshot snap = new Snapshot();
        // Tags the snapshot so that its origin differs from the default source value.
        snap.source = "luckperms-import";

        // groups
        JsonObject groups = optObject(root, "groups");
        if (groups != null) {
            for (var e : groups.entrySet()) {
                Snapshot.GroupDto dto = new Snapshot.GroupDto();
                dto.name = e.getKey();
                // A group whose value is not an object still becomes an empty group.
                JsonObject body = e.getValue().isJsonObject() ? e.getValue().getAsJsonObject() : new JsonObject();
                readNodes(body, dto.nodes);
                // вынимаем weight.* и displayname.* из узлов
                for (Snapshot.NodeDto n : dto.nodes) {
                    // The prefix match ignores case but the suffix is cut from the original key,
                    // so Weight.100 gives 100 and displayname.Admins gives Admins. A later
                    // matching node overwrites an earlier one, and these nodes also stay in the
                    // node list.
                    String lower = n.key.toLowerCase(Locale.ROOT);
                    if (lower.startsWith("weight.")) {
                        try {
                            dto.weight = Integer.parseInt(n.key.substring("weight.".length()));
                        } catch (NumberFormatException ignored) {
                        }
                    } else if (lower.startsWith("displayname.")) {
                        dto.displayName = n.key.substring("displayname.".length());
                    }
                }
                snap.groups.add(dto);
            }
        }

        // users
        JsonObject users = optObject(root, "users");
        if (users != null) {
            for (var e : users.entrySet()) {
                Snapshot.UserDto dto = new Snapshot.UserDto();
                // The key is kept exactly as written; nothing here checks that it is a valid UUID.
                dto.uuid = e.getKey();
                JsonObject body = e.getValue().isJsonObject() ? e.getValue().getAsJsonObject() : new JsonObject();
                dto.username = optString(body, "username", null);
                // Users without a primaryGroup get default.
                dto.primaryGroup = optString(body, "primaryGroup", "default");
                readNodes(body, dto.nodes);
                snap.users.add(dto);
            }
        }

        // tracks
        JsonObject tracks = optObject(root, "tracks");
        if (tracks != null) {
            for (var e : tracks.entrySet()) {
                Snapshot.TrackDto dto = new Snapshot.TrackDto();
                dto.name = e.getKey();
                JsonObject body = e.getValue().isJsonObject() ? e.getValue().getAsJsonObject() : new JsonObject();
                JsonArray arr = body.getAsJsonArray("groups");
                if (arr != null) arr.forEach(g -> dto.groups.add(g.getAsString()));
                snap.tracks.add(dto);
            }
        }
        return snap;
    }

    private static void readNodes(JsonObject holder, List<Snapshot.NodeDto> out) {
        JsonElement nodesEl = holder.get("nodes");
        if (nodesEl == null || !nodesEl.isJsonArray()) return;
        for (JsonElement el : nodesEl.getAsJsonArray()) {
            if (!el.isJsonObject()) continue;
            JsonObject n = el.getAsJsonObject();
            // key takes precedence over permission; a node with neither, or with a blank one, is
            // dropped.
            String key = optString(n, "key", optString(n, "permission", null));
            if (key == null || key.isBlank()) continue;
            Snapshot.NodeDto dto = new Snapshot.NodeDto();
            dto.key = key;
            // A missing value means granted. expiry is read only when it is a primitive and
            // otherwise becomes 0, which the Snapshot format treats as permanent.
            dto.value = n.has("value") ? n.get("value").getAsBoolean() : true;
            dto.expiry = n.has("expiry") && n.get("expiry").isJsonPrimitive() ? n.get("expiry").getAsLong() : 0L;
            dto.contexts = readContexts(n.get("context"));
            out.add(dto);
        }
    }

    /** Контексты — объект { key: [values] } или { key: value }; сводим в строку "k=v;k=v". */
    private static String readContexts(JsonElement ctxEl) {
        // Example: {"server":["a","b"],"world":"w"} becomes server=a;server=b;world=w. Nested
        // objects and null values are skipped.
        if (ctxEl == null || !ctxEl.isJsonObject()) return "";
        StringBuilder sb = new StringBuilder();
        for (var e : ctxEl.getAsJsonObject().entrySet()) {
            JsonElement v = e.getValue();
            if (v.isJsonArray()) {
                for (JsonElement item : v.getAsJsonArray()) {
                    append(sb, e.getKey(), item.getAsString());
                }
            } else if (v.isJsonPrimitive()) {
                append(sb, e.getKey(), v.getAsString());
            }
        }
        return sb.toString();
    }

    private static void append(StringBuilder sb, String k, String v) {
        // The separator goes only between pairs, so the result never starts or ends with a
        // semicolon.
        if (sb.length() > 0) sb.append(';');
        sb.append(k).append('=').append(v);
    }

    private static JsonObject optObject(JsonObject o, String key) {
        JsonElement el = o.get(key);
        return el != null && el.isJsonObject() ? el.getAsJsonObject() : null;
    }

    private static String optString(JsonObject o, String key, String fallback) {
        JsonElement el = o.get(key);
        // Numbers and booleans come back in their string form; nulls, objects and arrays give the
        // fallback.
        return el != null && el.isJsonPrimitive() ? el.getAsString() : fallback;
    }
}
