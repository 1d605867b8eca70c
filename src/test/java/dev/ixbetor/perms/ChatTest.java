package dev.ixbetor.perms;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChatTest {

    @Test
    void chatFormatAndColourGate(@TempDir Path dir) throws Exception {
        Path chat = dir.resolve("world/data/yurussperms/chat.json");
        Files.createDirectories(chat.getParent());
        Files.writeString(chat, "{\"contextFormats\":{\"world=the_nether\":\"[N] %player%: %message%\"},"
                + "\"groupFormats\":{\"vip\":\"[V] %player%: %message%\",\"admin\":\"&e[A] %player%: %message%\"}}");
        try (TestServer s = TestServer.start(dir)) {
            s.run("join Alice", "join Bob", "/perms user Alice parent add vip", "/perms user Alice parent add admin",
                    "styles on");
            String out = s.run("chat Bob &cHi <bold>%player%</bold>", "chat Alice &cHi", "dim Alice the_nether",
                    "chat Alice yo");
            assertTrue(out.contains("[Alice] §fBob§r §7» §r§f&cHi <bold>%player%</bold>§r"), out);
            assertTrue(out.contains("[Bob] §e[A] Alice: §r§cHi§r"), out);
            assertTrue(out.contains("[Bob] [N] Alice: yo"), out);
            assertFalse(out.contains("<Bob>") || out.contains("<Alice>"), out);
        }
    }

    @Test
    void verboseShowsChecksToThePlayer(@TempDir Path dir) {
        try (TestServer s = TestServer.start(dir)) {
            s.run("join Alice", "join Bob", "/perms user Alice parent add admin");
            assertTrue(s.run("/perms verbose on").contains("только игроку"));
            assertTrue(s.run("as Alice /perms verbose on GameMode").contains("Verbose включён с фильтром: GameMode"));
            String out = s.run("as Bob /gamemode creative", "as Alice /gamemode creative", "as Bob /perms help");
            assertTrue(out.contains("[Alice] [V] Bob → minecraft.command.gamemode = UNDEFINED"), out);
            assertTrue(out.contains("[Alice] [V] Alice → minecraft.command.gamemode = TRUE"), out);
            assertFalse(out.contains("minecraft.command.perms") || out.contains("[Bob] [V]"), out);
            s.run("as Alice /perms verbose off");
            assertFalse(s.run("as Bob /gamemode creative").contains("[V]"));
        }
    }

    @Test
    void auditLogOneLinePerChange(@TempDir Path dir) throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            s.run("join Alice", "/perms user Alice parent add admin", "as Alice /perms group vip setweight 350",
                    "/perms group nope setweight 1", "/perms group vip info", "/perms editor");
            byte[] snapshot = Files.readAllBytes(dir.resolve("config/yurussperms/export/snapshot.json"));
            String b64 = dev.ixbetor.perms.paste.PayloadCodec.encodeBase64Url(snapshot);
            assertTrue(s.run("/perms paste one " + b64).contains("Применено"));
            s.run("/perms undo");
            List<String> log = Files.readAllLines(dir.resolve("logs/yurussperms.log"));
            assertTrue(log.size() == 4, String.join("\n", log));
            assertTrue(log.get(0).matches("\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d] Server: .*Alice.*admin.*"), log.get(0));
            assertTrue(log.get(1).matches(".*] Alice: .*vip.*350.*"), log.get(1));
            assertTrue(log.get(2).matches(".*] Server: применил конфигурацию.*групп=6.*"), log.get(2));
            assertTrue(log.get(3).contains("] Server: "), log.get(3));
        }
    }
}
