// Stand-in for GeckoLib's AnimationController (software.bernie.geckolib.animation): keeps the animation that was set or
// triggered; process() runs the handler (nothing is played or drawn).
package software.bernie.geckolib.animation;

import org.jetbrains.annotations.Nullable;
import software.bernie.geckolib.animatable.GeoAnimatable;

import java.util.LinkedHashMap;
import java.util.Map;

public class AnimationController<T extends GeoAnimatable> {
    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }

    private final T animatable;
    private final String name;
    private final int transitionLength;
    private final AnimationStateHandler<T> handler;
    private final Map<String, RawAnimation> triggerableAnimations = new LinkedHashMap<>();
    @Nullable private RawAnimation currentAnimation;
    @Nullable private RawAnimation triggeredAnimation;
    private PlayState lastState = PlayState.STOP;

    public AnimationController(T animatable, String name, int transitionTickTime, AnimationStateHandler<T> handler) {
        this.animatable = animatable;
        this.name = name;
        this.transitionLength = transitionTickTime;
        this.handler = handler;
    }

    public String getName() { return name; }
    public int getTransitionLength() { return transitionLength; }

    public AnimationController<T> triggerableAnim(String name, RawAnimation animation) { triggerableAnimations.put(name, animation); return this; }

    public void setAnimation(@Nullable RawAnimation animation) { this.currentAnimation = animation; }

    /** The animation now in effect: a triggered one first, else the one the handler set. */
    @Nullable public RawAnimation getCurrentRawAnimation() { return triggeredAnimation != null ? triggeredAnimation : currentAnimation; }
    @Nullable public RawAnimation getTriggeredAnimation() { return triggeredAnimation; }
    public PlayState getLastPlayState() { return lastState; }

    public boolean tryTriggerAnimation(String animName) {
        RawAnimation anim = triggerableAnimations.get(animName);
        if (anim == null) return false;
        triggeredAnimation = anim;
        return true;
    }

    public void stop() { triggeredAnimation = null; currentAnimation = null; }

    /** Runs the handler once (what a render frame does); a STOP answer clears the handler's animation. */
    public PlayState process(boolean moving) {
        lastState = handler.handle(new AnimationState<>(animatable, moving, this));
        if (lastState == PlayState.STOP && triggeredAnimation == null) currentAnimation = null;
        return lastState;
    }

    void stopTriggered(@Nullable String animName) {
        if (animName == null || triggeredAnimation == triggerableAnimations.get(animName)) triggeredAnimation = null;
    }
}
