/*
 * A short-lived spark that keeps its spawn velocity with no gravity or collision and picks a
 * random size, roll and life. Each tick, after the base update, it sets its alpha and sprite frame
 * from its age. The nested Provider builds one spark per spawn request with the sprite set it was
 * given.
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
 * Short dark-violet spark that stays in place and flickers through its frames before vanishing.
 */
public class DeathEnergyLightningParticle extends TextureSheetParticle {
	private final SpriteSet sprites;

	protected DeathEnergyLightningParticle(ClientLevel level, double x, double y, double z, double xd, double yd,
			double zd, SpriteSet sprites) {
		super(level, x, y, z, xd, yd, zd);
		this.sprites = sprites;
		this.gravity = 0.0F;
		this.hasPhysics = false;
		this.xd = xd;
		this.yd = yd;
		this.zd = zd;
		this.quadSize = 0.35F + this.random.nextFloat() * 0.3F;
		// Lives 6 to 10 ticks, since nextInt(5) gives 0 to 4.
		this.lifetime = 6 + this.random.nextInt(5);
		this.roll = this.random.nextFloat() * ((float) Math.PI * 2.0F);
		this.oRoll = this.roll;
		this.rCol = 0.62F;
		this.gCol = 0.30F;
		this.bCol = 0.95F;
		this.alpha = 1.0F;
		this.setSpriteFromAge(this.sprites);
	}

	@Override
	public void tick() {
		super.tick();
		// The base tick can remove the particle once its age reaches its lifetime, and the update
		// is skipped then.
		if (!this.removed) {
			// Alternating bright and dim ticks give the flicker; the whole spark fades over its life.
			float fade = 1.0F - (float) this.age / (float) this.lifetime;
			// With lifetime 8, age 2 gives alpha 0.75 and age 3 gives 0.625 times 0.45, about
			// 0.28.
			this.alpha = fade * (this.age % 2 == 0 ? 1.0F : 0.45F);
			this.setSpriteFromAge(this.sprites);
		}
	}

	@Override
	public int getLightColor(float partialTick) {
		// Full block and sky light, so the spark draws at full brightness whatever its
		// surroundings.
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
			return new DeathEnergyLightningParticle(level, x, y, z, xd, yd, zd, this.sprites);
		}
	}
}
