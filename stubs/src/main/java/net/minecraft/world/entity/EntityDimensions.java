// Stand-in for Minecraft's EntityDimensions (net.minecraft.world.entity): a width and height.
package net.minecraft.world.entity;

/**
 * Lacks the game's eye height and attachment points.
 */
public record EntityDimensions(float width, float height, boolean fixed) {
    public static EntityDimensions scalable(float w, float h) { return new EntityDimensions(w, h, false); }
    public static EntityDimensions fixed(float w, float h) { return new EntityDimensions(w, h, true); }
    public EntityDimensions scale(float f) { return fixed ? this : new EntityDimensions(width * f, height * f, false); }
}
