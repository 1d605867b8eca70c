/*
 * Settings for the player list and name tags: the name format, header and footer lines, nametag
 * prefix and suffix, sort keys and named animations. All fields are public and mutable. defaults()
 * returns an instance with a sample header, footer and "logo" animation, while the plain
 * constructor leaves the header, footer and animations empty.
 */
package dev.ixbetor.perms.settings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TabSettings {

    public boolean enabled = true;
    /**
     * No separator is inserted, so any spacing has to come from the prefix and suffix values
     * themselves.
     */
    public String nameFormat = "%prefix%%player%%suffix%";

    public boolean headerFooterEnabled = true;
    public List<String> header = new ArrayList<>();
    public List<String> footer = new ArrayList<>();
    public int updateIntervalMillis = 500;
    /** Центрировать строки шапки/подвала. */
    public boolean centerHeaderFooter = true;

    public Nametags nametags = new Nametags();
    /** Порядок сортировки tablist. */
    public List<String> sorting = new ArrayList<>(List.of("GROUP_WEIGHT", "NICK_ALPHABET"));
    /** Именованные анимации, доступны как %anim:<имя>%. */
    public Map<String, Animation> animations = new LinkedHashMap<>();

    public static final class Nametags {
        public boolean enabled = true;
        public String prefix = "%prefix%";
        public String suffix = "%suffix%";
        public String visibility = "always";
        public String collision = "always";
        public boolean hideInSneak = false;
        public boolean hideAll = false;
    }

    public static final class Animation {
        public int intervalMillis = 200;
        public List<String> frames = new ArrayList<>();

        public Animation() {}

        public Animation(int intervalMillis, List<String> frames) {
            this.intervalMillis = intervalMillis;
            // Stores the given list itself, so later changes to that list appear in the animation.
            this.frames = frames;
        }
    }

    public static TabSettings defaults() {
        TabSettings t = new TabSettings();
        t.header = new ArrayList<>(List.of(
                "<gradient:#00E5FF:#7C4DFF><bold>%anim:logo%</bold></gradient>",
                "&7Онлайн: &f%online%&7/&f%max%   &7TPS: &a%tps%"));
        t.footer = new ArrayList<>(List.of(
                "&7Твоя группа: %group_display%",
                "<gradient:#7C4DFF:#00E5FF>play.example.net</gradient>"));
        // The "logo" key is the name that %anim:logo% in the default header refers to. It has four
        // frames and a 250 ms interval.
        t.animations.put("logo", new Animation(250, new ArrayList<>(
                List.of("N E X U S", "N E X U S .", "N E X U S ..", "N E X U S ..."))));
        t.sorting = new ArrayList<>(List.of("GROUP_WEIGHT", "NICK_ALPHABET"));
        return t;
    }
}
