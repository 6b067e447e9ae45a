/*
 * Spinning particles that drift with their starting velocity, slow down and fade out. Provider
 * builds one per spawn and gives it a random sprite from its set. tick then moves the particle
 * itself each tick, updating roll, position, drag and alpha, until its age passes its lifetime.
 */
package com.github.prinevo.moreskills.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;

/**
 * 回転する薄い刃みたいなパーティクル。
 */
public class CleaveParticle extends TextureSheetParticle {
    /**
     * Radians added to roll each tick, with a random sign and a magnitude from 0.55 up to 1.10.
     */
    private final float rollSpeed;

    protected CleaveParticle(
            ClientLevel level,
            double x, double y, double z,
            double xd, double yd, double zd
    ) {
        super(level, x, y, z, xd, yd, zd);

        // Stores the requested velocity after the super call, so the particle starts with exactly
        // these values.
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;

        this.gravity = 0.0f;     // 重力なし。
        this.hasPhysics = false;

        // Lifetime of 8 to 13 ticks.
        this.lifetime = 8 + this.random.nextInt(6);

        // Size ranges from 0.35 up to 1.0.
        this.quadSize = 0.35f + this.random.nextFloat() * 0.65f;

        this.roll = this.random.nextFloat() * ((float) Math.PI * 2f);
        // oRoll starts equal to roll so the first frame shows no interpolated jump in rotation.
        this.oRoll = this.roll;

        this.rollSpeed = (this.random.nextBoolean() ? 1f : -1f)
                * (0.55f + this.random.nextFloat() * 0.55f);

        this.alpha = 0.95f;
    }

    @Override
    public void tick() {
        // Saving the previous roll and position before updating lets rendering interpolate between
        // the old and new values.
        this.oRoll = this.roll;
        this.roll += this.rollSpeed;

        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;

        this.x += this.xd;
        this.y += this.yd;
        this.z += this.zd;

        // 空気抵抗で速度を減らす。
        this.xd *= 0.80;
        // After 5 ticks the speed has fallen to 0.8^5 ≈ 0.33 of its starting value.
        this.yd *= 0.80;
        this.zd *= 0.80;

        // 寿命に応じて透明度を下げる。
        float lifeFrac = 1.0f - ((float) this.age / (float) this.lifetime);
        // Example: lifetime 10 at age 5 gives alpha 0.5; the tick where age equals lifetime gives
        // 0.
        this.alpha = Mth.clamp(lifeFrac, 0f, 1f);

        // age is compared before it is incremented, so with lifetime 10 the particle is removed on
        // its eleventh tick.
        if (this.age++ >= this.lifetime) {
            this.remove();
        }
    }

    @Override
    public ParticleRenderType getRenderType() {
        // A translucent sheet, so the falling alpha shows as fading.
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(
                SimpleParticleType type,
                ClientLevel level,
                double x, double y, double z,
                double xd, double yd, double zd
        ) {
            // pickSprite chooses one sprite from the set at random, so particles of the same type
            // can look different.
            CleaveParticle p = new CleaveParticle(level, x, y, z, xd, yd, zd);
            p.pickSprite(sprites);
            return p;
        }
    }
}
