/*
 * Tells GeckoLib which geometry, texture and animation files draw a BerettaEntity. Each getter
 * ignores the entity passed in and returns one of three locations built once, so every Beretta
 * instance shares the same assets.
 */
package com.github.prinevo.moreskills.client.model;

import com.github.prinevo.moreskills.world.entity.BerettaEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class BerettaModel extends GeoModel<BerettaEntity> {
	/**
	 * All three paths sit in the tensuramoreskills namespace. Renaming an asset file means
	 * updating the matching constant here.
	 */
	private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath("tensuramoreskills",
			"geo/entity/beretta.geo.json");
	private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("tensuramoreskills",
			"textures/entity/beretta.png");
	private static final ResourceLocation ANIMATION = ResourceLocation.fromNamespaceAndPath("tensuramoreskills",
			"animations/entity/beretta.animation.json");

	@Override
	public ResourceLocation getModelResource(BerettaEntity animatable) {
		return MODEL;
	}

	@Override
	public ResourceLocation getTextureResource(BerettaEntity animatable) {
		return TEXTURE;
	}

	@Override
	public ResourceLocation getAnimationResource(BerettaEntity animatable) {
		return ANIMATION;
	}
}
