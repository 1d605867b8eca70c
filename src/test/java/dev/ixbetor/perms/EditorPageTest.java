/*
 * Runs the editor page's own script under Node against an edited snapshot, then checks that the
 * commands it prints apply the edit on the server and can be undone. The snapshot written by
 * /perms editor gets vip's weight raised to 777 and is saved as a separate file. The page turns
 * that file into a paste command sequence, which is replayed through the server. Node must be on
 * the PATH for this test.
 */
package dev.ixbetor.perms;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dev.ixbetor.perms.paste.PayloadCodec;

class EditorPageTest {

    /**
     * Node reads the page named in argv[1] and runs the text between the first <script> and the
     * last </script> as a function body with a module object m; the +8 skips the tag itself. It
     * then awaits m.exports.makeCommands on the JSON file in argv[2] and prints one command per
     * line.
     */
    static final String NODE = "const fs=require('fs');const h=fs.readFileSync(process.argv[1],'utf8');"
            + "const m={};new Function('module',h.slice(h.indexOf('<script>')+8,h.lastIndexOf('</script>')))(m);"
            + "m.exports.makeCommands(fs.readFileSync(process.argv[2],'utf8')).then(c=>console.log(c.join('\\n')));";

    @Test
    void pageCommandsApplyOnServer(@TempDir Path dir) throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            s.run("/perms editor");
            Path cfg = dir.resolve("config/yurussperms");
            JsonObject snap = JsonParser.parseString(Files.readString(cfg.resolve("export/snapshot.json"))).getAsJsonObject();
            for (JsonElement g : snap.getAsJsonArray("groups")) {
                if (g.getAsJsonObject().get("name").getAsString().equals("vip")) g.getAsJsonObject().addProperty("weight", 777);
            }
            Path edited = dir.resolve("edited.json");
            Files.writeString(edited, snap.toString());

            Process node = new ProcessBuilder("node", "-e", NODE,
                    cfg.resolve("editor/yurussperms-editor.html").toString(), edited.toString())
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            // Stderr is inherited, so Node errors appear in the test output while stdout is
            // collected as the command list.
            List<String> cmds = new String(node.getInputStream().readAllBytes(), StandardCharsets.UTF_8).lines().toList();
            assertEquals(0, node.waitFor());
            assertTrue(cmds.size() > 3 && cmds.get(0).startsWith("/perms paste start "), cmds.toString());
            // The second command is the first chunk upload, split as "/perms paste add <id>
            // <index> <chunk>", so token 5 is a full chunk whose length must be CHUNK_SIZE.
            assertEquals(PayloadCodec.CHUNK_SIZE, cmds.get(1).split(" ")[5].length());

            assertTrue(s.run(cmds.toArray(String[]::new)).contains("Применено: 6 групп"));
            assertTrue(s.run("/perms group vip info").contains("Вес: 777"));
            s.run("/perms undo");
            assertTrue(s.run("/perms group vip info").contains("Вес: 300"));
        }
    }
}
