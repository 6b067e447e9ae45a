/*
 * Draws the awakened sealing key item through GeckoLib, binding the item type to its own geo
 * model.
 */
package com.github.prinevo.moreskills.client.renderer.item;

import com.github.prinevo.moreskills.client.model.item.AwakenedKeyOfSealingItemModel;
import com.github.prinevo.moreskills.item.AwakenedKeyOfSealingItem;

import software.bernie.geckolib.renderer.GeoItemRenderer;

/**
 * GeckoLib renderer for the AwakenedKeyOfSealingItem; draws it with AwakenedKeyOfSealingItemModel.
 */
public class AwakenedKeyOfSealingItemRenderer extends GeoItemRenderer<AwakenedKeyOfSealingItem> {
    public AwakenedKeyOfSealingItemRenderer() {
        // Each renderer instance builds its own model and hands it to the GeckoLib base class.
        super(new AwakenedKeyOfSealingItemModel());
    }
}
