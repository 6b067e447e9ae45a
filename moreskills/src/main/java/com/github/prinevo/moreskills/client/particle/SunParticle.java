/*
 * A bright cyan glow particle that drifts slowly while it grows, spins and fades. The spawn
 * velocity does two jobs. Its near-zero size marks a large, long-lived "major" sun, and the
 * velocity itself is kept at 1% as a slow drift. Each tick moves the particle by that drift
 * without damping, spins it, advances the sprite, and recomputes size, alpha and tint from the
 * share of lifetime used.
 */
package com.github.prinevo.moreskills.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;

public class SunParticle extends TextureSheetParticle {
	private final SpriteSet sprites;
	private final float startSize;
	private final float endSize;
	private final float spinSpeed;
	private final boolean majorSun;

	protected SunParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
			SpriteSet sprites) {
		super(level, x, y, z, xd, yd, zd);
		this.sprites = sprites;
		this.gravity = 0.0F;
		this.friction = 0.992F;
		this.hasPhysics = false;
		// The variant is chosen by the sum of absolute velocity components. A spawn velocity of
		// (0, 0, 0) gives a major sun, and (0.1, 0, 0) gives a minor one.
		this.majorSun = (Math.abs(xd) + Math.abs(yd) + Math.abs(zd)) < 0.001;

		// Spawn velocity is cut to 1%, so xd 0.5 becomes a drift of 0.005 blocks per tick.
		this.xd = xd * 0.01;
		this.yd = yd * 0.01;
		this.zd = zd * 0.01;

		// A major sun starts at size 18–24, ends 4–10% larger, lives 34–43 ticks and spins within
		// ±0.009 per tick.
		if (this.majorSun) {
			this.startSize = 18.0F + this.random.nextFloat() * 6.0F;
			this.endSize = this.startSize * (1.04F + this.random.nextFloat() * 0.06F);
			this.lifetime = 34 + this.random.nextInt(10);
			this.alpha = 0.96F;
			this.spinSpeed = (this.random.nextFloat() - 0.5F) * 0.018F;
		} else {
			// A minor sun starts at 7–9.5, ends 3–7% larger, lives 20–27 ticks and spins within
			// ±0.016.
			this.startSize = 7.0F + this.random.nextFloat() * 2.5F;
			this.endSize = this.startSize * (1.03F + this.random.nextFloat() * 0.04F);
			this.lifetime = 20 + this.random.nextInt(8);
			this.alpha = 0.88F;
			this.spinSpeed = (this.random.nextFloat() - 0.5F) * 0.032F;
		}

		this.quadSize = this.startSize;
		this.roll = this.random.nextFloat() * ((float) Math.PI * 2.0F);
		this.oRoll = this.roll;
		this.rCol = 0.40F;
		this.gCol = 0.90F;
		this.bCol = 1.0F;
		this.setSpriteFromAge(this.sprites);
	}

	@Override
	public void tick() {
		this.xo = this.x;
		this.yo = this.y;
		this.zo = this.z;

		// Age is compared before it is incremented, so life reaches exactly 1.0 on the last tick
		// that moves the particle.
		if (this.age++ >= this.lifetime) {
			this.remove();
			return;
		}

		float life = (float) this.age / (float) this.lifetime;

		this.move(this.xd, this.yd, this.zd);
		this.oRoll = this.roll;
		this.roll += this.spinSpeed;
		this.setSpriteFromAge(this.sprites);

		this.quadSize = this.startSize + (this.endSize - this.startSize) * life;
		// Alpha rises over the first 8% of life, from 0.18 to 0.96 for a major sun or 0.12 to 0.82
		// for a minor one. It then falls linearly to 0.68 or 0.40 at death. A minor sun at life
		// 0.54 has 0.82 - (0.46/0.92)*0.42 = 0.61.
		if (life < 0.08F) {
			this.alpha = (this.majorSun ? 0.18F : 0.12F) + (life / 0.08F) * (this.majorSun ? 0.78F : 0.70F);
		} else {
			float fade = this.majorSun ? 0.28F : 0.42F;
			this.alpha = Math.max(0.0F, (this.majorSun ? 0.96F : 0.82F) - ((life - 0.08F) / 0.92F) * fade);
		}

		// Sets the tint per variant from the first tick, replacing the constructor's shared tint.
		// A minor sun is slightly less red and green than a major one.
		if (this.majorSun) {
			this.rCol = 0.42F;
			this.gCol = 0.92F;
			this.bCol = 1.0F;
		} else {
			this.rCol = 0.36F;
			this.gCol = 0.86F;
			this.bCol = 1.0F;
		}

		if (this.alpha <= 0.02F) {
			this.remove();
		}
	}

	@Override
	public int getLightColor(float partialTick) {
		// Packs the full block and sky light values, so the glow ignores the light around it.
		return 0x00F000F0;
	}

	@Override
	public float getQuadSize(float partialTick) {
		return this.quadSize;
	}

	@Override
	public ParticleRenderType getRenderType() {
		return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
	}

	@Override
	public boolean shouldCull() {
		return false;
	}

	public static class Provider implements ParticleProvider<SimpleParticleType> {
		private final SpriteSet sprites;

		public Provider(SpriteSet sprites) {
			this.sprites = sprites;
		}

		@Override
		public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
				double xd, double yd, double zd) {
			return new SunParticle(level, x, y, z, xd, yd, zd, this.sprites);
		}
	}
}
