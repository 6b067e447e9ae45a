// Stand-in for GeckoLib's AnimatableManager (software.bernie.geckolib.animation): the controllers of one animatable instance.
package software.bernie.geckolib.animation;

import org.jetbrains.annotations.Nullable;
import software.bernie.geckolib.animatable.GeoAnimatable;

import java.util.LinkedHashMap;
import java.util.Map;

public class AnimatableManager<T extends GeoAnimatable> {
    private final Map<String, AnimationController<T>> controllers = new LinkedHashMap<>();

    public AnimatableManager(GeoAnimatable animatable) {
        animatable.registerControllers(new ControllerRegistrar(this));
    }

    public Map<String, AnimationController<T>> getAnimationControllers() { return controllers; }
    @Nullable public AnimationController<T> getController(String name) { return controllers.get(name); }

    /**
     * A null controllerName triggers nothing here; GeckoLib instead tries each controller in turn.
     */
    public void tryTriggerAnimation(String controllerName, String animName) {
        AnimationController<T> c = controllers.get(controllerName);
        if (c != null) c.tryTriggerAnimation(animName);
    }

    /**
     * A null controllerName stops nothing here; GeckoLib instead checks each controller.
     */
    public void stopTriggeredAnimation(String controllerName, @Nullable String animName) {
        AnimationController<T> c = controllers.get(controllerName);
        if (c != null) c.stopTriggered(animName);
    }

    /** Runs every controller's handler once. */
    public void process(boolean moving) { controllers.values().forEach(c -> c.process(moving)); }

    public static final class ControllerRegistrar {
        private final AnimatableManager<?> manager;

        ControllerRegistrar(AnimatableManager<?> manager) { this.manager = manager; }

        @SuppressWarnings({"unchecked", "rawtypes"})
        public ControllerRegistrar add(AnimationController<?>... controllers) {
            for (AnimationController<?> c : controllers) ((Map) manager.controllers).put(c.getName(), c);
            return this;
        }
    }
}
