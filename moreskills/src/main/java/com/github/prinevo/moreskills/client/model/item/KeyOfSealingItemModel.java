/*
 * Tells GeckoLib which geometry and texture draw the sealing key item. A new location is built on
 * each call, and no animation file is given.
 */
package com.github.prinevo.moreskills.client.model.item;

import com.github.prinevo.moreskills.item.KeyOfSealingItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class KeyOfSealingItemModel extends GeoModel<KeyOfSealingItem> {
    @Override
    public ResourceLocation getModelResource(KeyOfSealingItem animatable) {
        return ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "geo/item/key_of_sealing.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(KeyOfSealingItem animatable) {
        return ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "textures/item/key_of_sealing.png");
    }

    @Override
    public ResourceLocation getAnimationResource(KeyOfSealingItem animatable) {
        // Returns null, so this model points to no animation file at all.
        return null;
    }
}
