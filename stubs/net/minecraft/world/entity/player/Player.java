// Stand-in for Minecraft's Player (1.20.1): profile, food, experience level, tab-list name.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final FoodData foodData = new FoodData();
    /** experienceLevel. */
    public int f_36078_;

    protected Player(Level level, GameProfile gameProfile) {
        super(level, gameProfile.getId());
        this.gameProfile = gameProfile;
    }

    /** getGameProfile. */
    public GameProfile m_36316_() {
        return gameProfile;
    }

    /** getFoodData. */
    public FoodData m_36324_() {
        return foodData;
    }

    /** Vanilla has no tab-list name of its own (the mod's mixin would hand one in here). */
    public Component getTabListDisplayName() {
        return null;
    }
}
