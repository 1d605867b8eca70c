package dev.ixbetor.perms.display;

import dev.ixbetor.perms.core.PermissionEngine;
import dev.ixbetor.perms.placeholder.PlaceholderRegistry;
import dev.ixbetor.perms.settings.TabSettings;

import net.minecraft.server.level.ServerPlayer;

/** Owns and drives TAB, Team, and Header/Footer synchronization. */
public final class DisplayManager {

    private final TeamManager teams = new TeamManager();
    private final TabListManager tabList = new TabListManager();
    private final HeaderFooter headerFooter = new HeaderFooter();
    private final AnimationEngine animations;

    /**
     * Starts at 0, so the first tick always runs.
     */
    private long lastUpdate;
    /** Force the next tick to refresh everyone regardless of the interval. */
    private volatile boolean forceNext;

    public DisplayManager(TabSettings settings) {
        this.animations = new AnimationEngine(settings.animations);
    }

    public AnimationEngine animations() {
        return animations;
    }

    public TeamManager teams() {
        return teams;
    }

    /** Apply new tab settings and rebuild all teams. */
    public void onSettingsChanged(TabSettings settings) {
        // Tab names and header/footer pick up the new settings on the next tick through forceNext.
        // Teams are rebuilt right away.
        animations.setAnimations(settings.animations);
        forceNext = true;
        teams.resyncAll(settings);
    }

    /** Force a full refresh, with placeholder caches invalidated, on the next tick. */
    public void markDirty() {
        forceNext = true;
    }

    public void onJoin(ServerPlayer player, TabSettings settings) {
        teams.onJoin(player, settings);
        tabList.refresh(player, settings);
        headerFooter.refresh(player, settings);
    }

    public void onQuit(ServerPlayer player) {
        teams.onQuit(player);
        tabList.onQuit(player);
        headerFooter.onQuit(player);
        // Drops this player's placeholder cache so a rejoin resolves placeholders again.
        PlaceholderRegistry.invalidate(player);
    }

    /** Periodic pass: refreshes tab names, teams and header/footer for every online player. */
    public void tick() {
        PermissionEngine engine = PermissionEngine.get();
        if (engine == null || engine.server() == null) return;
        TabSettings settings = engine.tab();
        // A paste, import or undo replaces the tab settings, animations included.
        animations.setAnimations(settings.animations);
        // While disabled, the tick returns before any refresh.
        if (!settings.enabled) return;

        long now = System.currentTimeMillis();
        // Animations can speed up the refresh, but it never runs more often than every 50 ms. For
        // example, update 1000 and animation 250 give 250; an animation of 20 gives 50.
        int interval = Math.max(50, Math.min(settings.updateIntervalMillis, animations.shortestInterval(settings.updateIntervalMillis)));
        // A pending force bypasses the interval check.
        if (!forceNext && now - lastUpdate < interval) return;
        lastUpdate = now;
        // The flag is read and cleared before the loop, so a markDirty arriving mid-pass schedules
        // another full pass.
        boolean force = forceNext;
        forceNext = false;

        for (ServerPlayer player : engine.server().m_6846_().m_11314_()) {
            if (force) {
                // Placeholder caches are only invalidated on forced passes.
                PlaceholderRegistry.invalidate(player);
            }
            tabList.refresh(player, settings);
            teams.refresh(player, settings);
            headerFooter.refresh(player, settings);
        }
    }

    public void shutdown() {
        teams.clear();
        tabList.clear();
        headerFooter.clear();
        PlaceholderRegistry.clear();
    }
}
