/*
 * A swirling yellow smoke particle with two variants chosen from the spawn y-velocity. If yd is
 * above 0.35 it is a large "crown" that at first sinks slowly; otherwise it is a smaller body that
 * starts sinking faster. The spawn x and z velocities are kept and jittered. Each tick spirals the
 * particle sideways with a push that weakens over life, eases vertical speed toward a fixed value,
 * and slows its spin. It also grows the particle and fades it from pale yellow toward deeper
 * orange-yellow.
 */
package com.github.prinevo.moreskills.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;

public class JudgementSmokeParticle extends TextureSheetParticle {
	private final SpriteSet sprites;
	private final boolean crown;
	private final float startSize;
	private final float endSize;
	private final float spin;
	private final double drift;
	private final double baseYSpeed;

	protected JudgementSmokeParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
			SpriteSet sprites) {
		super(level, x, y, z, xd, yd, zd);
		this.sprites = sprites;
		this.crown = yd > 0.35;
		this.gravity = 0.0F;
		this.friction = 0.965F;
		this.hasPhysics = false;
		// Base spin per tick is within ±0.11 radians for a crown and ±0.06 for a body.
		this.spin = (this.random.nextFloat() - 0.5F) * (this.crown ? 0.22F : 0.12F);
		this.drift = this.crown ? 0.028 : 0.012;
		// Starting vertical speed is -0.010 for a crown and -0.050 for a body. tick then eases it
		// toward each variant's fixed value.
		this.baseYSpeed = this.crown ? -0.010 : -0.050;

		// Random jitter is added to the spawn x and z velocity: up to ±0.015 for a crown and
		// ±0.006 for a body.
		this.xd = xd + (this.random.nextDouble() - 0.5) * (this.crown ? 0.03 : 0.012);
		this.yd = this.baseYSpeed;
		this.zd = zd + (this.random.nextDouble() - 0.5) * (this.crown ? 0.03 : 0.012);

		// A crown starts at size 5.8–7.6 and ends 1.95–2.15 times larger. A body starts at 2.6–3.5
		// and ends 1.40–1.50 times larger.
		this.startSize = this.crown ? 5.8F + this.random.nextFloat() * 1.8F : 2.6F + this.random.nextFloat() * 0.9F;
		this.endSize = this.crown ? this.startSize * (1.95F + this.random.nextFloat() * 0.20F)
				: this.startSize * (1.40F + this.random.nextFloat() * 0.10F);
		this.quadSize = this.startSize;
		// A crown lives 52–61 ticks and a body 34–41.
		this.lifetime = this.crown ? 52 + this.random.nextInt(10) : 34 + this.random.nextInt(8);
		this.roll = this.random.nextFloat() * ((float) Math.PI * 2.0F);
		this.oRoll = this.roll;

		if (this.crown) {
			this.rCol = 1.0F;
			this.gCol = 0.98F;
			this.bCol = 0.56F;
			this.alpha = 0.98F;
		} else {
			this.rCol = 1.0F;
			this.gCol = 0.90F;
			this.bCol = 0.26F;
			this.alpha = 0.90F;
		}

		this.setSpriteFromAge(this.sprites);
	}

	@Override
	public void tick() {
		this.xo = this.x;
		this.yo = this.y;
		this.zo = this.z;

		if (this.age++ >= this.lifetime) {
			this.remove();
			return;
		}

		float life = (float) this.age / (float) this.lifetime;
		float invLife = 1.0F - life;

		// The swirl angle moves 0.32 (crown) or 0.22 (body) radians per tick. It is offset by the
		// current roll, so particles spiral out of phase. The push, drift * (1 - life), fades to
		// zero. For a crown at life 0.5 it is 0.014 per tick.
		double ang = this.age * (this.crown ? 0.32 : 0.22) + this.roll;
		double swirl = this.drift * invLife;
		this.xd = (this.xd * this.friction) + Math.cos(ang) * swirl;
		this.zd = (this.zd * this.friction) + Math.sin(ang) * swirl;
		// Vertical speed decays by 0.992 and gets a small constant each tick, so it tends toward
		// 0.04375 for a crown and -0.01875 for a body. A crown starting at -0.010 turns upward
		// after about 26 ticks. A body's sinking slows from -0.050 toward -0.019.
		this.yd = (this.yd * 0.992) + (this.crown ? 0.00035 : -0.00015);

		this.move(this.xd, this.yd, this.zd);

		this.oRoll = this.roll;
		// Spin falls from full speed at birth to 35% of it at death.
		this.roll += this.spin * (0.35F + invLife * 0.65F);

		this.setSpriteFromAge(this.sprites);

		this.quadSize = this.startSize + (this.endSize - this.startSize) * life;

		// A crown's alpha rises from 0.20 to 0.98 over the first 12% of life, then falls linearly
		// to 0.16. A body rises from 0.15 to 0.90 over 10%, then falls to 0.12.
		if (this.crown) {
			if (life < 0.12F) {
				this.alpha = 0.20F + (life / 0.12F) * 0.78F;
			} else {
				this.alpha = Math.max(0.0F, 0.98F - ((life - 0.12F) / 0.88F) * 0.82F);
			}

			this.rCol = 1.0F;
			// As life runs out, a crown's green goes from 0.98 to 0.94 and its blue from 0.62 to
			// 0.38. A body's green goes from 0.92 to 0.84 and its blue from 0.30 to 0.14.
			this.gCol = 0.94F + invLife * 0.04F;
			this.bCol = 0.38F + invLife * 0.24F;
		} else {
			if (life < 0.10F) {
				this.alpha = 0.15F + (life / 0.10F) * 0.75F;
			} else {
				this.alpha = Math.max(0.0F, 0.90F - ((life - 0.10F) / 0.90F) * 0.78F);
			}

			this.rCol = 1.0F;
			this.gCol = 0.84F + invLife * 0.08F;
			this.bCol = 0.14F + invLife * 0.16F;
		}

		if (this.alpha <= 0.01F) {
			this.remove();
		}
	}

	@Override
	public int getLightColor(float partialTick) {
		// Packs the full block and sky light values, so the smoke always draws at full brightness.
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
			return new JudgementSmokeParticle(level, x, y, z, xd, yd, zd, this.sprites);
		}
	}
}
