/*
 * Holds the tab-completion providers used by the command tree. Most of them read live data from
 * PermissionEngine.get() and return empty or fixed lists when the engine is null, so completion
 * works before the engine exists. Each provider hands its candidates to
 * SharedSuggestionProvider.m_82970_ with the builder. The node provider also adds wildcard entries
 * straight to the builder. The user and node collectors use insertion-ordered sets, so duplicates
 * collapse while first-seen order is kept.
 */
package dev.ixbetor.perms.command;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import dev.ixbetor.perms.core.PermissionEngine;
import dev.ixbetor.perms.forge.NodeCatalog;
import dev.ixbetor.perms.text.Presets;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.server.level.ServerLevel;

/** Tab-completion providers for the command tree (groups, users, tracks, contexts, presets, nodes, durations). */
public final class Suggestions {

    private Suggestions() {}

    /**
     * Group names come out in the order of groupsByWeight.
     */
    public static final SuggestionProvider<CommandSourceStack> GROUPS =
            (ctx, b) -> SharedSuggestionProvider.m_82970_(groupNames(), b);

    /**
     * The context is needed because part of the user list comes from the command source.
     */
    public static final SuggestionProvider<CommandSourceStack> USERS =
            (ctx, b) -> SharedSuggestionProvider.m_82970_(userNames(ctx), b);

    public static final SuggestionProvider<CommandSourceStack> TRACKS =
            (ctx, b) -> SharedSuggestionProvider.m_82970_(trackNames(), b);

    /**
     * A method reference, because this provider adds builder entries of its own besides the
     * filtered list.
     */
    public static final SuggestionProvider<CommandSourceStack> NODES = Suggestions::suggestNodes;

    public static final SuggestionProvider<CommandSourceStack> PRESETS =
            (ctx, b) -> SharedSuggestionProvider.m_82970_(Presets.all().keySet(), b);

    public static final SuggestionProvider<CommandSourceStack> CONTEXTS =
            (ctx, b) -> SharedSuggestionProvider.m_82970_(contextSuggestions(), b);

    /**
     * A fixed sample list in the compact unit form, so it needs no engine.
     */
    public static final SuggestionProvider<CommandSourceStack> DURATIONS =
            (ctx, b) -> SharedSuggestionProvider.m_82970_(List.of("60s", "10m", "1h", "1d", "7d", "30d", "1d12h"), b);

    /**
     * A fixed list of meta keys, independent of any stored data.
     */
    public static final SuggestionProvider<CommandSourceStack> META_KEYS =
            (ctx, b) -> SharedSuggestionProvider.m_82970_(List.of("chat-color", "nick-color", "tab-sort", "chat-format"), b);

    /**
     * Returns an empty list while no engine is available.
     */
    private static List<String> groupNames() {
        PermissionEngine engine = PermissionEngine.get();
        if (engine == null) return List.of();
        List<String> names = new ArrayList<>();
        for (var g : engine.data().groupsByWeight()) names.add(g.name());
        return names;
    }

    private static List<String> trackNames() {
        PermissionEngine engine = PermissionEngine.get();
        return engine == null ? List.of() : new ArrayList<>(engine.data().tracks().keySet());
    }

    /**
     * Names from the source's m_81377_().m_7641_() go first. Stored usernames follow, with repeats
     * dropped by the set. The size check runs after each add, so at most one stored name is added
     * once the set holds 200 or more. If the set already holds 200, adding a new name makes it 201
     * and the loop stops.
     */
    private static List<String> userNames(CommandContext<CommandSourceStack> ctx) {
        Set<String> names = new LinkedHashSet<>();
        if (ctx.getSource().m_81377_() != null) names.addAll(List.of(ctx.getSource().m_81377_().m_7641_()));
        PermissionEngine engine = PermissionEngine.get();
        if (engine != null) {
            for (var u : engine.data().users().values()) {
                names.add(u.username());
                if (names.size() > 200) break;
            }
        }
        return new ArrayList<>(names);
    }

    /**
     * Catalog nodes come first, then the node keys of every group. The 3000 limit is checked only
     * after a whole group has been added, so the set can end up larger than 3000.
     */
    private static CompletableFuture<com.mojang.brigadier.suggestion.Suggestions> suggestNodes(CommandContext<CommandSourceStack> ctx, SuggestionsBuilder b) {
        Set<String> options = new LinkedHashSet<>(NodeCatalog.all());
        PermissionEngine engine = PermissionEngine.get();
        if (engine != null) {
            for (var g : engine.data().groups().values()) {
                for (var n : g.nodes()) options.add(n.key());
                if (options.size() > 3000) break;
            }
        }
        String current = b.getRemaining().toLowerCase(Locale.ROOT);
        int dot = current.lastIndexOf('.');
        // A wildcard for the current prefix is offered. For example, typing "ixbetor.admin.pa"
        // suggests "ixbetor.admin.*". A leading dot (dot == 0) adds nothing. The wildcards go to
        // the builder directly, since the filter below keeps only what starts with the typed text.
        if (dot > 0) b.suggest(current.substring(0, dot + 1) + "*");
        // The global wildcard is offered on every call, whatever has been typed.
        b.suggest("*");
        return SharedSuggestionProvider.m_82970_(options, b);
    }

    /**
     * Six fixed world and gamemode contexts are always present. With an engine, a server= entry
     * from the config is added, plus one world= entry for each level of a running server. Because
     * the result is a list, identical entries are kept.
     */
    private static List<String> contextSuggestions() {
        List<String> out = new ArrayList<>(List.of(
                "world=overworld", "world=the_nether", "world=the_end",
                "gamemode=survival", "gamemode=creative", "gamemode=adventure"));
        PermissionEngine engine = PermissionEngine.get();
        if (engine != null) {
            out.add("server=" + engine.config().serverName);
            if (engine.server() != null) {
                for (ServerLevel level : engine.server().m_129785_()) {
                    out.add("world=" + level.m_46472_().m_135782_().m_135815_());
                }
            }
        }
        return out;
    }
}
