/*
 * Draws the sealing key item through GeckoLib with its matching geo model.
 */
package com.github.prinevo.moreskills.client.renderer.item;

import com.github.prinevo.moreskills.client.model.item.KeyOfSealingItemModel;
import com.github.prinevo.moreskills.item.KeyOfSealingItem;

import software.bernie.geckolib.renderer.GeoItemRenderer;

/**
 * GeckoLib renderer for the KeyOfSealingItem; draws it with KeyOfSealingItemModel.
 */
public class KeyOfSealingItemRenderer extends GeoItemRenderer<KeyOfSealingItem> {
    public KeyOfSealingItemRenderer() {
        // A fresh model is made for each renderer and passed to the GeckoLib base class.
        super(new KeyOfSealingItemModel());
    }
}
