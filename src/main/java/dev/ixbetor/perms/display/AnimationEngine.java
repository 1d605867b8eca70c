package dev.ixbetor.perms.display;

import dev.ixbetor.perms.settings.TabSettings;

import java.util.Locale;
import java.util.Map;

/** Evaluates text animations into the current frame string. */
public final class AnimationEngine {

    /**
     * Replaced wholesale by setAnimations; readers copy it to a local once so a concurrent swap
     * can't change the map partway through a call.
     */
    private volatile Map<String, TabSettings.Animation> animations;

    public AnimationEngine(Map<String, TabSettings.Animation> animations) {
        this.animations = animations;
    }

    public void setAnimations(Map<String, TabSettings.Animation> animations) {
        this.animations = animations;
    }

    /** The current frame string for an animation name, or an empty string if there is none. */
    public String frame(String name) {
        // A null name, a null map or an unknown name all give "", never null.
        if (name == null) return "";
        Map<String, TabSettings.Animation> current = animations;
        if (current == null) return "";
        TabSettings.Animation anim = current.get(name);
        // Exact-case lookup first, then a lowercased key as a fallback.
        if (anim == null) anim = current.get(name.toLowerCase(Locale.ROOT));
        if (anim == null || anim.frames == null || anim.frames.isEmpty()) return "";
        // Floored at 20 ms so a zero or negative interval can't divide by zero.
        int interval = Math.max(20, anim.intervalMillis);
        // The frame comes from wall-clock time, so every caller sees the same frame with no
        // per-animation state. For example, interval 500, 3 frames, time 1234 gives 1234/500 = 2,
        // and 2 % 3 = 2.
        int index = (int) ((System.currentTimeMillis() / interval) % anim.frames.size());
        return anim.frames.get(index);
    }

    /** The shortest interval among animations with more than one frame, capped at {@code fallback}. */
    public int shortestInterval(int fallback) {
        Map<String, TabSettings.Animation> current = animations;
        if (current == null || current.isEmpty()) return fallback;
        int min = fallback;
        for (TabSettings.Animation animation : current.values()) {
            // A single-frame animation never changes, so it doesn't shorten the refresh interval.
            if (animation.frames != null && animation.frames.size() > 1) {
                // This uses the same 20 ms floor as frame(), so the result matches the real frame
                // rate.
                min = Math.min(min, Math.max(20, animation.intervalMillis));
            }
        }
        return min;
    }
}
