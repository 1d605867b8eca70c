// Stand-in server (not Minecraft's): plays the host's part for the mod, driven by console lines.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestion;

import dev.ixbetor.perms.IxbetorPerms;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.server.permission.PermissionAPI;

/**
 * Starts like a dedicated server (mod construction, commands, about-to-start, permission API,
 * started), ticks 20 times a second on its own thread and runs console lines between ticks.
 * In-process use: {@code start(gameDir, out)}, {@code run(line)} (returns once the line has run),
 * {@code stop()}.
 */
public final class StandInServer implements MinecraftServer.Output {

    private static final long TICK_NANOS = 50_000_000L;
    private static final String HELP = "Console lines: /<command> | as <player> /<command> | join <name> | quit <name>"
            + " | chat <name> <text> | dim <name> <overworld|the_nether|the_end>"
            + " | complete [as <player>] /<partial> | wait <ticks> | styles on|off | stop";

    private final PrintStream out;
    private final MinecraftServer server;
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private Thread thread;
    private volatile boolean running = true;
    private volatile boolean styles;
    private boolean echo = true;
    private long ticks;

    private StandInServer(Path gameDir, PrintStream out) {
        this.out = out;
        this.server = new MinecraftServer(gameDir, this);
    }

    /**
     * Loads the mod on a fresh bus with the game dir, starts the server and returns once it has started.
     * {@code otherMods} are registered on the bus after the mod, as other mods loaded beside it.
     */
    public static StandInServer start(Path gameDir, PrintStream out, Object... otherMods) {
        Path dir = gameDir.toAbsolutePath().normalize();
        MinecraftForge.EVENT_BUS.reset();
        FMLPaths.loadAbsolutePaths(dir);
        StandInServer host = new StandInServer(dir, out);
        new IxbetorPerms();
        for (Object mod : otherMods) MinecraftForge.EVENT_BUS.register(mod);
        CompletableFuture<Void> started = new CompletableFuture<>();
        host.thread = new Thread(() -> host.runServer(started), "Server thread");
        host.thread.start();
        started.join();
        return host;
    }

    public static void main(String[] args) throws IOException {
        StandInServer host = start(Path.of(args.length > 0 ? args[0] : "run"), System.out);
        host.echo = System.console() == null;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (host.isRunning() && (line = in.readLine()) != null) host.run(line);
        host.stop();
    }

    public MinecraftServer server() {
        return server;
    }

    public boolean isRunning() {
        return running && thread.isAlive();
    }

    /** Runs one console line on the server thread and returns once it has run. */
    public void run(String line) {
        String text = line.stripLeading();
        if (!text.startsWith("complete ")) text = text.strip();
        if (text.isEmpty()) return;
        if (echo) out.println("> " + text);
        if (text.equals("stop")) {
            stop();
            return;
        }
        if (!isRunning()) {
            out.println("The server is not running");
            return;
        }
        if (text.startsWith("wait ")) {
            waitTicks(text.substring(5).strip());
            return;
        }
        String command = text;
        CountDownLatch done = new CountDownLatch(1);
        tasks.add(() -> {
            try {
                handle(command);
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                done.countDown();
            }
        });
        try {
            while (thread.isAlive() && !done.await(100, TimeUnit.MILLISECONDS)) {
                // still queued or running
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Stops ticking, lets the server thread post ServerStoppingEvent, and waits for it. */
    public void stop() {
        running = false;
        if (thread != null && Thread.currentThread() != thread) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    // ------------------------------------------------------------------ the server thread

    private void runServer(CompletableFuture<Void> started) {
        try {
            registerVanillaCommands();
            MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
            MinecraftForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
            PermissionAPI.initializePermissionAPI();
            // Forge also posts ServerStartingEvent once the permission API is set up; none is
            // posted here, so listeners for it never run.
            MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
        } catch (Throwable t) {
            running = false;
            started.completeExceptionally(t);
            return;
        }
        out.println("Done! " + HELP);
        started.complete(null);
        try {
            tickLoop();
        } catch (Throwable t) {
            out.println("The server crashed: " + t);
            t.printStackTrace();
        } finally {
            running = false;
            out.println("Stopping the server");
            // Only ServerStoppingEvent is posted here, whereas the game also saves its levels and
            // Forge follows with ServerStoppedEvent; neither happens here.
            MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        }
    }

    private void tickLoop() throws InterruptedException {
        long next = System.nanoTime();
        while (running) {
            long start = System.nanoTime();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
            // Only the online players tick here; unlike the game, no levels, entities or chunks
            // are ticked.
            for (ServerPlayer player : server.m_6846_().m_11314_()) player.tick();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
            server.recordTickTime(System.nanoTime() - start);
            synchronized (this) {
                ticks++;
                notifyAll();
            }
            next += TICK_NANOS;
            // When more than 40 ticks (2 seconds) behind, the schedule jumps to the present
            // without the overload warning the game logs.
            if (System.nanoTime() - next > 40 * TICK_NANOS) next = System.nanoTime(); // can't keep up: skip ahead
            for (Runnable task; (task = tasks.poll()) != null; ) task.run();
            for (long left; running && (left = next - System.nanoTime()) > 0; ) {
                Runnable task = tasks.poll(left, TimeUnit.NANOSECONDS);
                if (task != null) task.run();
            }
        }
    }

    private void waitTicks(String count) {
        long n;
        try {
            n = Long.parseLong(count);
        } catch (NumberFormatException e) {
            out.println("wait <ticks>: not a number: " + count);
            return;
        }
        synchronized (this) {
            long until = ticks + n;
            try {
                while (ticks < until && thread.isAlive()) wait(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** One console line, on the server thread. */
    private void handle(String line) {
        String[] w = line.split(" +", 3);
        if (line.startsWith("/")) {
            execute(server.createCommandSourceStack(), line.substring(1));
        } else if (w[0].equals("as") && w.length == 3 && w[2].startsWith("/")) {
            ServerPlayer player = online(w[1]);
            if (player != null) execute(player.createCommandSourceStack(), w[2].substring(1));
        } else if (w[0].equals("join") && w.length == 2) {
            join(w[1]);
        } else if (w[0].equals("quit") && w.length == 2) {
            ServerPlayer player = online(w[1]);
            if (player != null) quit(player);
        } else if (w[0].equals("chat") && w.length == 3) {
            ServerPlayer player = online(w[1]);
            if (player != null && !MinecraftForge.EVENT_BUS.post(new ServerChatEvent(player, w[2]))) {
                String name = player.m_36316_().getName();
                server.m_6846_().m_240416_(Component.m_237113_("<" + name + "> " + w[2]), false);
            }
        } else if (w[0].equals("dim") && w.length == 3) {
            ServerPlayer player = online(w[1]);
            if (player != null) changeDimension(player, w[2]);
        } else if (w[0].equals("complete") && w.length >= 2) {
            complete(line.substring("complete ".length()));
        } else if (line.equals("styles on") || line.equals("styles off")) {
            styles = line.endsWith("on");
            out.println("Styles " + (styles ? "on" : "off"));
        } else {
            out.println("Unknown line '" + line + "'. " + HELP);
        }
    }

    private void execute(CommandSourceStack source, String command) {
        try {
            dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.m_81352_(Component.m_237113_(e.getMessage()));
        } catch (RuntimeException e) {
            source.m_81352_(Component.m_237113_("An unexpected error occurred trying to execute that command"));
            e.printStackTrace();
        }
    }

    private ServerPlayer online(String name) {
        ServerPlayer player = server.m_6846_().m_11255_(name);
        if (player == null) out.println("No player named " + name + " is online");
        return player;
    }

    /** Offline mode: the UUID comes from the name. */
    private static GameProfile offlineProfile(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        return new GameProfile(id, name);
    }

    private void join(String name) {
        if (!name.matches("\\w{1,16}")) {
            out.println("Not a player name: " + name);
            return;
        }
        if (server.m_6846_().m_11255_(name) != null) {
            out.println(name + " is already online");
            return;
        }
        ServerPlayer player = new ServerPlayer(server, server.overworld(), offlineProfile(name));
        server.m_6846_().m_240416_(Component.m_237113_(name + " joined the game").m_130940_(ChatFormatting.YELLOW), false);
        server.m_6846_().placeNewPlayer(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** As the game does: the connection closes, the others are told, then the player is removed. */
    private void quit(ServerPlayer player) {
        player.f_8906_.onDisconnect();
        String name = player.m_36316_().getName();
        server.m_6846_().m_240416_(Component.m_237113_(name + " left the game").m_130940_(ChatFormatting.YELLOW), false);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        server.m_6846_().remove(player);
    }

    private void changeDimension(ServerPlayer player, String dimension) {
        for (ServerLevel level : server.m_129785_()) {
            String id = level.m_46472_().m_135782_().toString();
            if (id.equals(dimension) || id.equals("minecraft:" + dimension)) {
                if (player.m_9236_() == level) {
                    out.println(player.m_36316_().getName() + " is already in " + id);
                    return;
                }
                // Only setLevel is called here, whereas the game's move between dimensions also
                // places the player at a position in the new level.
                player.setLevel(level);
                out.println(player.m_36316_().getName() + " is now in " + id);
                MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(player));
                return;
            }
        }
        out.println("No dimension " + dimension + " (overworld, the_nether, the_end)");
    }

    /** {@code [as <player>] /<partial>}: prints the completions of the last word. */
    private void complete(String rest) {
        CommandSourceStack source = server.createCommandSourceStack();
        if (rest.startsWith("as ")) {
            String[] w = rest.split(" +", 3);
            ServerPlayer player = w.length == 3 ? online(w[1]) : null;
            if (player == null) return;
            source = player.createCommandSourceStack();
            rest = w[2];
        }
        if (!rest.startsWith("/")) {
            out.println("complete [as <player>] /<partial command>");
            return;
        }
        List<Suggestion> list = dispatcher.getCompletionSuggestions(rest.substring(1), source).join().getList();
        out.println("Suggestions: " + (list.isEmpty() ? "(none)"
                : list.stream().map(Suggestion::getText).collect(Collectors.joining(", "))));
    }

    // ------------------------------------------------------------------ vanilla commands

    private void registerVanillaCommands() {
        // The game's /gamemode also takes optional target players; this one only changes the
        // executor's own mode, so a console source gets an error.
        LiteralArgumentBuilder<CommandSourceStack> gamemode = Commands.m_82127_("gamemode").requires(s -> s.m_6761_(2));
        for (GameType type : GameType.values()) {
            gamemode.then(Commands.m_82127_(type.m_46405_()).executes(c -> setGameMode(c.getSource(), type)));
        }
        dispatcher.register(gamemode);
        // The game's /op takes game profiles and accepts several at once; this one takes a single
        // word, and a name that is not online gets the offline-mode profile.
        dispatcher.register(Commands.m_82127_("op").requires(s -> s.m_6761_(3))
                .then(Commands.m_82129_("targets", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.m_82970_(List.of(server.m_7641_()), b))
                        .executes(c -> op(c.getSource(), StringArgumentType.getString(c, "targets")))));
    }

    private static int setGameMode(CommandSourceStack source, GameType type) throws CommandSyntaxException {
        if (!(source.m_81373_() instanceof ServerPlayer player)) {
            throw new SimpleCommandExceptionType(Component.m_237113_("A player is required to run this command here")).create();
        }
        if (player.f_8941_.m_9290_() == type) return 0;
        if (MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangeGameModeEvent(player))) return 0;
        player.f_8941_.changeGameModeForPlayer(type);
        source.m_288197_(() -> Component.m_237113_("Set own game mode to " + type.getLongDisplayName()), true);
        return 1;
    }

    private int op(CommandSourceStack source, String name) throws CommandSyntaxException {
        ServerPlayer online = server.m_6846_().m_11255_(name);
        GameProfile profile = online != null ? online.m_36316_() : offlineProfile(name);
        if (server.m_6846_().isOp(profile)) {
            throw new SimpleCommandExceptionType(Component.m_237113_("Nothing changed. The player already is an operator")).create();
        }
        server.m_6846_().op(profile);
        source.m_288197_(() -> Component.m_237113_("Made " + profile.getName() + " a server operator"), true);
        return 1;
    }

    // ------------------------------------------------------------------ output

    @Override
    public void console(Component message) {
        out.println(render(message));
    }

    @Override
    public void packet(ServerPlayer to, Packet<?> packet) {
        String who = "[" + to.m_36316_().getName() + "] ";
        if (packet instanceof ClientboundSystemChatPacket chat) {
            for (String line : render(chat.content()).split("\n", -1)) out.println(who + line);
        } else {
            out.println(who + packet.describe(this::render).replace("\n", "\\n"));
        }
    }

    /** Plain text, or with {@code styles on} each run of text led by its codes (§c, <#RRGGBB>, §l ...). */
    public String render(Component component) {
        if (component == null) return "null";
        if (!styles) return component.getString();
        StringBuilder sb = new StringBuilder();
        String last = render(component, Style.f_131099_, sb, "");
        if (!last.isEmpty()) sb.append("§r");
        return sb.toString();
    }

    /** Appends the tree under its parent's style; returns the codes in force at the end. */
    private static String render(Component c, Style parent, StringBuilder sb, String current) {
        Style style = c.getStyle().applyTo(parent);
        if (!c.getText().isEmpty()) {
            String codes = codes(style);
            if (!codes.equals(current)) {
                if (!current.isEmpty()) sb.append("§r");
                sb.append(codes);
                current = codes;
            }
            sb.append(c.getText());
        }
        for (Component sibling : c.getSiblings()) current = render(sibling, style, sb, current);
        return current;
    }

    private static String codes(Style style) {
        StringBuilder sb = new StringBuilder();
        TextColor color = style.getColor();
        if (color != null) {
            String name = color.serialize();
            sb.append(name.startsWith("#") ? "<" + name + ">" : ChatFormatting.m_126657_(name).toString());
        }
        if (style.isObfuscated()) sb.append(ChatFormatting.OBFUSCATED);
        if (style.isBold()) sb.append(ChatFormatting.BOLD);
        if (style.isStrikethrough()) sb.append(ChatFormatting.STRIKETHROUGH);
        if (style.isUnderlined()) sb.append(ChatFormatting.UNDERLINE);
        if (style.isItalic()) sb.append(ChatFormatting.ITALIC);
        return sb.toString();
    }
}
