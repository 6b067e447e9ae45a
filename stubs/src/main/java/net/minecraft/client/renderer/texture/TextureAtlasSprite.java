// Stand-in for Minecraft's TextureAtlasSprite (net.minecraft.client.renderer.texture): a sprite's name and UV bounds (whole texture).
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlasSprite {
    private final ResourceLocation name;

    public TextureAtlasSprite(ResourceLocation name) { this.name = name; }

    public ResourceLocation getName() { return name; }
    public float getU0() { return 0F; }
    public float getU1() { return 1F; }
    public float getV0() { return 0F; }
    public float getV1() { return 1F; }
    public float getU(float u) { return u; }
    public float getV(float v) { return v; }
}
