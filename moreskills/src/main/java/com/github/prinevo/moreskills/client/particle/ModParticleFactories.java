/*
 * Registers a provider backed by a sprite set for each of six custom particle types, when the
 * client fires RegisterParticleProvidersEvent. Each entry pairs a type from ModParticles with the
 * Provider constructor of its particle class. That constructor receives the sprite set loaded for
 * the type.
 */
package com.github.prinevo.moreskills.client.particle;

import com.github.prinevo.moreskills.registry.particle.ModParticles;

import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;

public final class ModParticleFactories {
	private ModParticleFactories() {
	}

	/**
	 * Each type is resolved with get() during the event. Each Provider then shares the one sprite
	 * set it was built with across all particles it creates.
	 */
	public static void register(RegisterParticleProvidersEvent event) {
		event.registerSpriteSet(ModParticles.DEATHSHINE.get(), DeathshineParticle.Provider::new);
		event.registerSpriteSet(ModParticles.DEATH_ENERGY_LIGHTNING.get(), DeathEnergyLightningParticle.Provider::new);
		event.registerSpriteSet(ModParticles.JUDGEMENT_SMOKE.get(), JudgementSmokeParticle.Provider::new);
		event.registerSpriteSet(ModParticles.HOLY_SMOKE_BEAM.get(), HolySmokeBeamParticle.Provider::new);
		event.registerSpriteSet(ModParticles.SUN.get(), SunParticle.Provider::new);
		event.registerSpriteSet(ModParticles.CLEAVE.get(), CleaveParticle.Provider::new);
	}
}
