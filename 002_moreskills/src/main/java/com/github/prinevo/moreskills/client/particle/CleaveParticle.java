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
    private final float rollSpeed;

    protected CleaveParticle(
            ClientLevel level,
            double x, double y, double z,
            double xd, double yd, double zd
    ) {
        super(level, x, y, z, xd, yd, zd);

        this.f_107215_ = xd;
        this.f_107216_ = yd;
        this.f_107217_ = zd;

        // The gravity field is set to 0 and the collision flag is cleared, so the particle flies
        // straight through blocks.
        this.f_107226_ = 0.0f;     // 重力なし。
        this.f_107219_ = false;

        // Lifetime is 8 to 13 ticks.
        this.f_107225_ = 8 + this.f_107223_.m_188503_(6);

        this.f_107663_ = 0.35f + this.f_107223_.m_188501_() * 0.65f;

        this.f_107231_ = this.f_107223_.m_188501_() * ((float) Math.PI * 2f);
        // Old roll equals the current roll on spawn, so the first frame does not interpolate from
        // 0.
        this.f_107204_ = this.f_107231_;

        // Random direction with a speed of 0.55 to 1.10 radians per tick.
        this.rollSpeed = (this.f_107223_.m_188499_() ? 1f : -1f)
                * (0.55f + this.f_107223_.m_188501_() * 0.55f);

        this.f_107230_ = 0.95f;
    }

    @Override
    public void m_5989_() {
        // Saves the previous roll and position before changing them so render interpolation
        // between ticks stays correct.
        this.f_107204_ = this.f_107231_;
        this.f_107231_ += this.rollSpeed;

        this.f_107209_ = this.f_107212_;
        this.f_107210_ = this.f_107213_;
        this.f_107211_ = this.f_107214_;

        this.f_107212_ += this.f_107215_;
        this.f_107213_ += this.f_107216_;
        this.f_107214_ += this.f_107217_;

        // 空気抵抗で速度を減らす。
        this.f_107215_ *= 0.80;
        // The 0.80 factor leaves about 0.80^8 ≈ 17% of the speed by the shortest lifetime.
        this.f_107216_ *= 0.80;
        this.f_107217_ *= 0.80;

        // 寿命に応じて透明度を下げる。
        float lifeFrac = 1.0f - ((float) this.f_107224_ / (float) this.f_107225_);
        // Alpha falls linearly from 1 toward 0 over the lifetime and is clamped in case age passes
        // the lifetime.
        this.f_107230_ = Mth.m_14036_(lifeFrac, 0f, 1f);

        // Post-increment compares the old age, so removal happens one tick after age reaches the
        // lifetime.
        if (this.f_107224_++ >= this.f_107225_) {
            this.m_107274_();
        }
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle m_6966_(
                SimpleParticleType type,
                ClientLevel level,
                double x, double y, double z,
                double xd, double yd, double zd
        ) {
            CleaveParticle p = new CleaveParticle(level, x, y, z, xd, yd, zd);
            // Picks a random sprite from the set once; the particle does not animate through the
            // sprites.
            p.m_108335_(sprites);
            return p;
        }
    }
}
