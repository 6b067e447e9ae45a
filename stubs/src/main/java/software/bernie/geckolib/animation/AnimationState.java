// Stand-in for GeckoLib's AnimationState (software.bernie.geckolib.animation): what a controller's handler sees.
package software.bernie.geckolib.animation;

import software.bernie.geckolib.animatable.GeoAnimatable;

public class AnimationState<T extends GeoAnimatable> {
    private final T animatable;
    private final boolean moving;
    private final AnimationController<T> controller;

    /**
     * Holds only the moving flag; GeckoLib's state also carries limb swing and partial tick.
     */
    public AnimationState(T animatable, boolean moving, AnimationController<T> controller) {
        this.animatable = animatable;
        this.moving = moving;
        this.controller = controller;
    }

    public T getAnimatable() { return animatable; }
    public boolean isMoving() { return moving; }
    public AnimationController<T> getController() { return controller; }

    public void setAnimation(RawAnimation animation) { controller.setAnimation(animation); }
    public PlayState setAndContinue(RawAnimation animation) { controller.setAnimation(animation); return PlayState.CONTINUE; }
}
