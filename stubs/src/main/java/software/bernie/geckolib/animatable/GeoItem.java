// Stand-in for GeckoLib's GeoItem (software.bernie.geckolib.animatable): an animated item; its renderer is made on request.
package software.bernie.geckolib.animatable;

import software.bernie.geckolib.animatable.client.GeoRenderProvider;

import java.util.function.Consumer;

public interface GeoItem extends SingletonGeoAnimatable {
    default void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {}
}
