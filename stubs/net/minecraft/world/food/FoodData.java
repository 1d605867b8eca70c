// Stand-in for Minecraft's FoodData (1.20.1): a full food bar.
package net.minecraft.world.food;

public class FoodData {

    /** getFoodLevel. */
    public int m_38702_() {
        return 20;
    }
}
