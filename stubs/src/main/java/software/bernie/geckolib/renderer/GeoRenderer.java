// Stand-in for GeckoLib's GeoRenderer (software.bernie.geckolib.renderer): what GeckoLib renderers share.
package software.bernie.geckolib.renderer;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;

public interface GeoRenderer<T extends GeoAnimatable> {
    GeoModel<T> getGeoModel();
    T getAnimatable();
}
