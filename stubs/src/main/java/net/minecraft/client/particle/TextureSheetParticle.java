// Stand-in for Minecraft's TextureSheetParticle (net.minecraft.client.particle): a quad particle that keeps its sprite.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public abstract class TextureSheetParticle extends SingleQuadParticle {
    protected TextureAtlasSprite sprite;

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z) { super(level, x, y, z); }

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);
    }

    protected void setSprite(TextureAtlasSprite sprite) { this.sprite = sprite; }
    public void pickSprite(SpriteSet sprites) { setSprite(sprites.get(random)); }
    public void setSpriteFromAge(SpriteSet sprites) { if (!removed) setSprite(sprites.get(age, lifetime)); }

    /**
     * Without a sprite these give 0 or 1, unlike Minecraft, which reads the sprite and throws on
     * null.
     */
    @Override protected float getU0() { return sprite == null ? 0F : sprite.getU0(); }
    @Override protected float getU1() { return sprite == null ? 1F : sprite.getU1(); }
    @Override protected float getV0() { return sprite == null ? 0F : sprite.getV0(); }
    @Override protected float getV1() { return sprite == null ? 1F : sprite.getV1(); }
}
