/*
 * A glowing mote whose constructor adds random drift to the sent velocity and picks a size and a
 * life. Each tick, after the base movement update, it shrinks and fades by age, and friction slows
 * the drift. The nested Provider creates one mote per spawn request with the shared sprite set.
 */
package com.github.prinevo.moreskills.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;

/**
 * Pale glowing mote that drifts upward, shrinks and fades; fullbright so it shows in the dark.
 */
public class DeathshineParticle extends TextureSheetParticle {
	private final SpriteSet sprites;
	private final float startSize;

	protected DeathshineParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
			SpriteSet sprites) {
		super(level, x, y, z, xd, yd, zd);
		this.sprites = sprites;
		this.gravity = 0.0F;
		// The base tick multiplies velocity by this friction every tick, so the initial upward
		// push dies away.
		this.friction = 0.92F;
		this.hasPhysics = false;
		// Servers send these with zero speed, so the drift comes from here.
		this.xd = xd + (this.random.nextDouble() - 0.5) * 0.02;
		// Upward speed is always 0.01 to 0.03 above the sent value.
		this.yd = yd + 0.01 + this.random.nextDouble() * 0.02;
		this.zd = zd + (this.random.nextDouble() - 0.5) * 0.02;
		this.startSize = 0.18F + this.random.nextFloat() * 0.14F;
		this.quadSize = this.startSize;
		// Lives 18 to 27 ticks.
		this.lifetime = 18 + this.random.nextInt(10);
		this.rCol = 0.95F;
		this.gCol = 0.92F;
		this.bCol = 1.0F;
		this.alpha = 0.95F;
		this.setSpriteFromAge(this.sprites);
	}

	@Override
	public void tick() {
		super.tick();
		if (!this.removed) {
			float life = (float) this.age / (float) this.lifetime;
			// By the end of life the size drops to 40% of the start and alpha nears zero. With
			// lifetime 20 at age 10, size is 0.7 of the start and alpha is 0.475.
			this.quadSize = this.startSize * (1.0F - life * 0.6F);
			this.alpha = 0.95F * (1.0F - life);
			this.setSpriteFromAge(this.sprites);
		}
	}

	@Override
	public int getLightColor(float partialTick) {
		return 0x00F000F0;
	}

	@Override
	public ParticleRenderType getRenderType() {
		return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
	}

	public static class Provider implements ParticleProvider<SimpleParticleType> {
		private final SpriteSet sprites;

		public Provider(SpriteSet sprites) {
			this.sprites = sprites;
		}

		@Override
		public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
				double xd, double yd, double zd) {
			return new DeathshineParticle(level, x, y, z, xd, yd, zd, this.sprites);
		}
	}
}
