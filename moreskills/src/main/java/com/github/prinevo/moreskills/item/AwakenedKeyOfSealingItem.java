/*
 * Declares a GeckoLib item whose appearance comes from AwakenedKeyOfSealingItemRenderer. The
 * renderer is handed over through a provider that builds it lazily, and the item keeps one
 * animation cache while registering no controllers, so it renders without animation.
 */
package com.github.prinevo.moreskills.item;

import com.github.prinevo.moreskills.client.renderer.item.AwakenedKeyOfSealingItemRenderer;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.item.Item;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public class AwakenedKeyOfSealingItem extends Item implements GeoItem {

    /**
     * Built once with the item and returned by getAnimatableInstanceCache when GeckoLib asks for
     * it.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public AwakenedKeyOfSealingItem(Properties properties) {
        super(properties);
    }

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        consumer.accept(new GeoRenderProvider() {
            private AwakenedKeyOfSealingItemRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getGeoItemRenderer() {
                // Created on the first request and reused afterwards, so the renderer is only
                // built once something renders the item.
                if (this.renderer == null) {
                    this.renderer = new AwakenedKeyOfSealingItemRenderer();
                }
                return this.renderer;
            }
        });
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
