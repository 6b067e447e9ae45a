// Stand-in for GeckoLib's GeckoLibUtil (software.bernie.geckolib.util): makes instance caches.
package software.bernie.geckolib.util;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;

public final class GeckoLibUtil {
    private GeckoLibUtil() {}

    /**
     * Unlike GeckoLib, makes one cache kind for singletons too.
     */
    public static AnimatableInstanceCache createInstanceCache(GeoAnimatable animatable) { return new AnimatableInstanceCache(animatable); }
}
