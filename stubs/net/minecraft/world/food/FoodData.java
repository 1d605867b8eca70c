// Stand-in for Minecraft's FoodData (1.20.1): a full food bar.
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;

    /** getFoodLevel. */
    public int m_38702_() {
        return foodLevel;
    }
}
