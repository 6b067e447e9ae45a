// Stand-in for Minecraft's DimensionSpecialEffects (net.minecraft.client.renderer): a dimension's sky settings; the mod overrides the hooks.
// EFFECTS holds the registered ones by effects id (vanilla's own are not stood in); forType finds a dimension type's.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;

import java.util.HashMap;
import java.util.Map;

public abstract class DimensionSpecialEffects {
    public static final Map<ResourceLocation, DimensionSpecialEffects> EFFECTS = new HashMap<>();

    private final float cloudLevel;
    private final boolean hasGround;
    private final SkyType skyType;
    private final boolean forceBrightLightmap;
    private final boolean constantAmbientLight;

    public DimensionSpecialEffects(float cloudLevel, boolean hasGround, SkyType skyType, boolean forceBrightLightmap, boolean constantAmbientLight) {
        this.cloudLevel = cloudLevel;
        this.hasGround = hasGround;
        this.skyType = skyType;
        this.forceBrightLightmap = forceBrightLightmap;
        this.constantAmbientLight = constantAmbientLight;
    }

    /** The effects registered for the dimension type's effects id, or null. */
    public static DimensionSpecialEffects forType(DimensionType type) { return EFFECTS.get(type.effectsLocation()); }

    public abstract Vec3 getBrightnessDependentFogColor(Vec3 fogColor, float brightness);
    public abstract boolean isFoggyAt(int x, int z);

    public boolean renderSky(ClientLevel level, int ticks, float partialTick, Matrix4f modelViewMatrix, Camera camera,
                             Matrix4f projectionMatrix, boolean isFoggy, Runnable setupFog) { return false; }

    public float getCloudHeight() { return cloudLevel; }
    public boolean hasGround() { return hasGround; }
    public SkyType skyType() { return skyType; }
    public boolean forceBrightLightmap() { return forceBrightLightmap; }
    public boolean constantAmbientLight() { return constantAmbientLight; }

    public enum SkyType {
        NONE, NORMAL, END
    }
}
