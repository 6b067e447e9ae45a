/*
 * A client-side smoke particle that sinks at a fixed speed while it slowly grows, rolls and fades.
 * The constructor uses the spawn velocity only to choose a variant. If yd is above 0.35 it builds
 * a larger, longer-lived "crown"; otherwise a smaller one. It swaps the passed x and z velocities
 * for tiny random ones. Each tick moves the particle, advances its roll and sprite frame, and
 * recomputes size and alpha from the share of lifetime used. Provider gives the registered sprite
 * set to each new particle.
 */
package com.github.prinevo.moreskills.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;

public class HolySmokeBeamParticle extends TextureSheetParticle {
	private final SpriteSet sprites;
	private final boolean crown;
	private final float startSize;
	private final float endSize;
	private final float rollSpeed;
	private final double descentSpeed;

	protected HolySmokeBeamParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
			SpriteSet sprites) {
		super(level, x, y, z, xd, yd, zd);
		this.sprites = sprites;
		// The spawner picks the variant through yd alone. For example, yd 0.4 gives a crown and yd
		// 0.3 gives the smaller variant.
		this.crown = yd > 0.35;
		this.gravity = 0.0F;
		this.friction = 0.998f;
		this.hasPhysics = false;
		this.rollSpeed = (this.random.nextFloat() - 0.5F) * 0.0025F;
		// Descent in blocks per tick: a crown sinks at -0.125 to -0.143, the smaller variant at
		// -0.085 to -0.095. It is stored so tick can reapply it.
		this.descentSpeed = this.crown ? -0.125 - (this.random.nextDouble() * 0.018)
				: -0.085 - (this.random.nextDouble() * 0.010);
		// Horizontal jitter is at most ±0.0001 for a crown and ±0.00004 otherwise, so the column
		// barely drifts sideways.
		this.xd = (this.random.nextDouble() - 0.5) * (this.crown ? 0.0002 : 0.00008);
		this.yd = this.descentSpeed;
		this.zd = (this.random.nextDouble() - 0.5) * (this.crown ? 0.0002 : 0.00008);
		// A crown starts at size 11.2–12.5 and ends 8–12% larger. The smaller variant starts at
		// 6.8–7.7 and ends 3–6% larger.
		this.startSize = this.crown ? 11.2F + this.random.nextFloat() * 1.3F : 6.8F + this.random.nextFloat() * 0.9F;
		this.endSize = this.crown ? this.startSize * (1.08F + this.random.nextFloat() * 0.04F)
				: this.startSize * (1.03F + this.random.nextFloat() * 0.03F);
		this.quadSize = this.startSize;
		// A crown lives 54–63 ticks and the smaller variant 42–49, since nextInt(n) returns 0 to
		// n-1.
		this.lifetime = this.crown ? 54 + this.random.nextInt(10) : 42 + this.random.nextInt(8);
		this.roll = this.random.nextFloat() * ((float) Math.PI * 2.0F);
		this.oRoll = this.roll;
		this.rCol = 1.0F;
		this.gCol = 1.0F;
		this.bCol = 1.0F;
		this.alpha = this.crown ? 0.985F : 0.975F;
		this.setSpriteFromAge(this.sprites);
	}

	@Override
	public void tick() {
		this.xo = this.x;
		this.yo = this.y;
		this.zo = this.z;

		// Age is compared before it is incremented. With lifetime 54 the particle moves on 54
		// ticks and is removed on the 55th call, so life runs from 1/54 up to exactly 1.0.
		if (this.age++ >= this.lifetime) {
			this.remove();
			return;
		}

		float life = (float) this.age / (float) this.lifetime;

		this.xd *= this.friction;
		this.zd *= this.friction;
		// Vertical speed is reset instead of damped, so the descent stays constant. Only the
		// sideways drift decays, by friction 0.998 per tick.
		this.yd = this.descentSpeed;
		this.move(this.xd, this.yd, this.zd);

		this.oRoll = this.roll;
		this.roll += this.rollSpeed;

		this.setSpriteFromAge(this.sprites);

		// Size grows linearly with life. For example, start 12 and end 13 give 12.5 at life 0.5.
		this.quadSize = this.startSize + (this.endSize - this.startSize) * life;

		// A crown's alpha rises from 0.15 to 0.99 over the first 6% of life, then falls linearly
		// to 0.83 at death. At life 0.53 it is 0.99 - (0.47/0.94)*0.16 = 0.91. The smaller variant
		// rises from 0.18 to 0.98 over 4%, then falls to 0.86.
		if (this.crown) {
			if (life < 0.06F) {
				this.alpha = 0.15F + (life / 0.06F) * 0.84F;
			} else {
				this.alpha = Math.max(0.0F, 0.99F - ((life - 0.06F) / 0.94F) * 0.16F);
			}
		} else {
			if (life < 0.04F) {
				this.alpha = 0.18F + (life / 0.04F) * 0.80F;
			} else {
				this.alpha = Math.max(0.0F, 0.98F - ((life - 0.04F) / 0.96F) * 0.12F);
			}
		}

		// Overwrites the pure white set in the constructor with a faintly cooler white from the
		// first tick on.
		this.rCol = 0.995F;
		this.gCol = 0.997F;
		this.bCol = 1.0F;

		if (this.alpha <= 0.02F) {
			this.remove();
		}
	}

	@Override
	public int getLightColor(float partialTick) {
		// Packs the full block and sky light values, so the smoke draws fully bright whatever the
		// light around it.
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
		// Turning off culling keeps the particle drawn even when its position falls outside the
		// view frustum.
		return false;
	}

	/**
	 * The factory registered for this particle type. Every particle it builds shares the one
	 * sprite set it was given.
	 */
	public static class Provider implements ParticleProvider<SimpleParticleType> {
		private final SpriteSet sprites;

		public Provider(SpriteSet sprites) {
			this.sprites = sprites;
		}

		@Override
		public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
				double xd, double yd, double zd) {
			return new HolySmokeBeamParticle(level, x, y, z, xd, yd, zd, this.sprites);
		}
	}
}
