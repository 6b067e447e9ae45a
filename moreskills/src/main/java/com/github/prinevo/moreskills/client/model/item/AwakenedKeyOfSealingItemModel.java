/*
 * Tells GeckoLib which geometry and texture draw the awakened sealing key item. A new location is
 * built on every call, and no animation file is named.
 */
package com.github.prinevo.moreskills.client.model.item;

import com.github.prinevo.moreskills.item.AwakenedKeyOfSealingItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class AwakenedKeyOfSealingItemModel extends GeoModel<AwakenedKeyOfSealingItem> {
    @Override
    public ResourceLocation getModelResource(AwakenedKeyOfSealingItem animatable) {
        return ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "geo/item/awakened_key_of_sealing.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(AwakenedKeyOfSealingItem animatable) {
        return ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "textures/item/awakened_key_of_sealing.png");
    }

    @Override
    public ResourceLocation getAnimationResource(AwakenedKeyOfSealingItem animatable) {
        // Returns null instead of a location, so this item model names no animation file. Code
        // that reads it has to cope with a null result.
        return null;
    }
}
