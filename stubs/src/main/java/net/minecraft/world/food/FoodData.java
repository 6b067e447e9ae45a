// Stand-in for Minecraft's FoodData (net.minecraft.world.food): food level and saturation.
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;

    public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(int v) { foodLevel = v; }
    public float getSaturationLevel() { return saturationLevel; }
    public void setSaturation(float v) { saturationLevel = v; }
    public boolean needsFood() { return foodLevel < 20; }
    /**
     * Unlike Minecraft, neither value is clamped at zero.
     */
    public void eat(int food, float saturation) { foodLevel = Math.min(food + foodLevel, 20); saturationLevel = Math.min(saturationLevel + food * saturation * 2.0F, foodLevel); }
}
