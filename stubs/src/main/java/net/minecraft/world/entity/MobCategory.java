// Stand-in for Minecraft's MobCategory (net.minecraft.world.entity).
package net.minecraft.world.entity;

public enum MobCategory {
    /**
     * Only the friendly flag is kept, with no spawn caps.
     */
    MONSTER(false), CREATURE(true), AMBIENT(true), AXOLOTLS(true), UNDERGROUND_WATER_CREATURE(true), WATER_CREATURE(true), WATER_AMBIENT(true), MISC(true);
    private final boolean friendly;
    MobCategory(boolean friendly) { this.friendly = friendly; }
    public boolean isFriendly() { return friendly; }
}
