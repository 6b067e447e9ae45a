// Stand-in for GeckoLib's GeoReplacedEntity (software.bernie.geckolib.animatable): an animatable drawn in place of another
// entity type; animation state is kept per related entity id.
package software.bernie.geckolib.animatable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import org.jetbrains.annotations.Nullable;

public interface GeoReplacedEntity extends SingletonGeoAnimatable {
    EntityType<?> getReplacingEntityType();

    default void triggerAnim(Entity relatedEntity, String controllerName, String animName) {
        getAnimatableInstanceCache().getManagerForId(relatedEntity.getId()).tryTriggerAnimation(controllerName, animName);
    }
    default void stopTriggeredAnim(Entity relatedEntity, String controllerName, @Nullable String animName) {
        getAnimatableInstanceCache().getManagerForId(relatedEntity.getId()).stopTriggeredAnimation(controllerName, animName);
    }
}
