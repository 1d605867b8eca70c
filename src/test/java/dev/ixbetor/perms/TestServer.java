package dev.ixbetor.perms;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import standin.StandInServer;

/** The stand-in server with the mod loaded on a test's game dir, its output captured. */
public final class TestServer implements AutoCloseable {

    public final Path dir;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private final StandInServer host;
    private int mark;

    private TestServer(Path dir, Object... otherMods) {
        this.dir = dir;
        this.host = StandInServer.start(dir, new PrintStream(buffer, true, StandardCharsets.UTF_8), otherMods);
    }

    /** Starts the server; {@code otherMods} are listeners of other mods loaded beside this one. */
    public static TestServer start(Path dir, Object... otherMods) {
        return new TestServer(dir, otherMods);
    }

    /** Runs console lines and returns what they printed. */
    public synchronized String run(String... lines) {
        for (String line : lines) host.run(line);
        String all = buffer.toString(StandardCharsets.UTF_8);
        String added = all.substring(mark);
        mark = all.length();
        return added;
    }

    /** A file under the mod's data folder, world/data/yurussperms/. */
    public Path data(String name) {
        return dir.resolve("world/data/yurussperms").resolve(name);
    }

    public StandInServer host() {
        return host;
    }

    @Override
    public void close() {
        host.stop();
    }
}
