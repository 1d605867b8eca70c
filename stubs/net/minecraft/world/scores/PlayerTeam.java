// Stand-in for Minecraft's PlayerTeam (1.20.1): only the members the mod sets and the packets read.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

public class PlayerTeam extends Team {
    private final String name;
    private final Set<String> players = new LinkedHashSet<>();
    private Component displayName;
    private Component playerPrefix = Component.m_237119_();
    private Component playerSuffix = Component.m_237119_();
    private ChatFormatting color = ChatFormatting.RESET;
    private Visibility nameTagVisibility = Visibility.ALWAYS;
    private CollisionRule collisionRule = CollisionRule.ALWAYS;
    private boolean allowFriendlyFire = true;
    private boolean seeFriendlyInvisibles = true;

    /**
     * The scoreboard argument is not kept, and the setters below only store their value;
     * Minecraft's team keeps its scoreboard and each setter tells it the team changed.
     */
    public PlayerTeam(Scoreboard scoreboard, String name) {
        this.name = name;
        this.displayName = Component.m_237113_(name);
    }

    /** setPlayerPrefix; null gives an empty prefix. */
    public void m_83360_(Component prefix) {
        this.playerPrefix = prefix == null ? Component.m_237119_() : prefix;
    }

    /** setPlayerSuffix; null gives an empty suffix. */
    public void m_83365_(Component suffix) {
        this.playerSuffix = suffix == null ? Component.m_237119_() : suffix;
    }

    /** setColor. */
    public void m_83351_(ChatFormatting color) {
        this.color = color;
    }

    /** setNameTagVisibility. */
    public void m_83346_(Visibility visibility) {
        this.nameTagVisibility = visibility;
    }

    /** setCollisionRule. */
    public void m_83344_(CollisionRule rule) {
        this.collisionRule = rule;
    }

    /** setDisplayName. */
    public void m_83353_(Component displayName) {
        this.displayName = displayName;
    }

    /** setAllowFriendlyFire. */
    public void m_83355_(boolean allow) {
        this.allowFriendlyFire = allow;
    }

    /** setSeeFriendlyInvisibles. */
    public void m_83362_(boolean see) {
        this.seeFriendlyInvisibles = see;
    }

    /** getPlayers: the member names. */
    public Collection<String> m_6809_() {
        // Nothing in this stub adds names, so the set stays empty; in Minecraft the scoreboard
        // adds members to it.
        return players;
    }

    public String getName() {
        return name;
    }

    public Component getPlayerPrefix() {
        return playerPrefix;
    }

    public Component getPlayerSuffix() {
        return playerSuffix;
    }

    public ChatFormatting getColor() {
        return color;
    }

    public Visibility getNameTagVisibility() {
        return nameTagVisibility;
    }

    public CollisionRule getCollisionRule() {
        return collisionRule;
    }
}
