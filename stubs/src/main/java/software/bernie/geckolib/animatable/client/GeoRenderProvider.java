// Stand-in for GeckoLib's GeoRenderProvider (software.bernie.geckolib.animatable.client): hands out an item's renderer.
package software.bernie.geckolib.animatable.client;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import org.jetbrains.annotations.Nullable;

public interface GeoRenderProvider {
    @Nullable default BlockEntityWithoutLevelRenderer getGeoItemRenderer() { return null; }
}
