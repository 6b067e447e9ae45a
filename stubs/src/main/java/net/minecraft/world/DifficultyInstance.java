// Stand-in for Minecraft's DifficultyInstance (net.minecraft.world): a local difficulty of 0.
package net.minecraft.world;

public class DifficultyInstance {
    public float getEffectiveDifficulty() { return 0F; }
    public float getSpecialMultiplier() { return 0F; }
}
