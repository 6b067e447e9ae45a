// Stand-in for GeckoLib's GeoAnimatable (software.bernie.geckolib.animatable): something with animation controllers.
package software.bernie.geckolib.animatable;

import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;

public interface GeoAnimatable {
    void registerControllers(AnimatableManager.ControllerRegistrar controllers);
    AnimatableInstanceCache getAnimatableInstanceCache();
    /**
     * Always 0 here; GeckoLib's entities count ticks instead.
     */
    default double getTick(Object object) { return 0; }
}
