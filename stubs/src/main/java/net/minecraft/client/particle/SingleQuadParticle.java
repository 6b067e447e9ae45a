// Stand-in for Minecraft's SingleQuadParticle (net.minecraft.client.particle): a camera-facing quad of quadSize; draws nothing.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;

public abstract class SingleQuadParticle extends Particle {
    protected float quadSize;

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
        this.quadSize = 0.1F * (random.nextFloat() * 0.5F + 0.5F) * 2.0F;
    }

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);
        this.quadSize = 0.1F * (random.nextFloat() * 0.5F + 0.5F) * 2.0F;
    }

    /**
     * Empty in this stub, so no quad is built, unlike Minecraft, which writes four camera-facing
     * vertices to the buffer.
     */
    @Override public void render(VertexConsumer buffer, Camera camera, float partialTick) {}
    public float getQuadSize(float partialTick) { return quadSize; }
    @Override public Particle scale(float scale) { quadSize *= scale; return super.scale(scale); }
    protected abstract float getU0();
    protected abstract float getU1();
    protected abstract float getV0();
    protected abstract float getV1();
}
