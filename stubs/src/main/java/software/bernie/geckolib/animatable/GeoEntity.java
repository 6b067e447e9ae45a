// Stand-in for GeckoLib's GeoEntity (software.bernie.geckolib.animatable): an animated entity (animation state per entity).
package software.bernie.geckolib.animatable;

import net.minecraft.world.entity.Entity;

public interface GeoEntity extends GeoAnimatable {
    /**
     * Triggers locally only; GeckoLib also syncs server-side triggers to clients.
     */
    default void triggerAnim(String controllerName, String animName) {
        if (this instanceof Entity e) getAnimatableInstanceCache().getManagerForId(e.getId()).tryTriggerAnimation(controllerName, animName);
    }
    default void stopTriggeredAnimation(String controllerName, String animName) {
        if (this instanceof Entity e) getAnimatableInstanceCache().getManagerForId(e.getId()).stopTriggeredAnimation(controllerName, animName);
    }
}
