// Stand-in for GeckoLib's RawAnimation (software.bernie.geckolib.animation): a list of animation stages (name, loop type).
package software.bernie.geckolib.animation;

import java.util.ArrayList;
import java.util.List;

public final class RawAnimation {
    /**
     * Lacks GeckoLib's DEFAULT loop type, which defers to the animation file's own setting.
     */
    public enum LoopType { PLAY_ONCE, HOLD_ON_LAST_FRAME, LOOP }
    public record Stage(String animationName, LoopType loopType) {}

    private final List<Stage> stages = new ArrayList<>();

    private RawAnimation() {}

    public static RawAnimation begin() { return new RawAnimation(); }

    public RawAnimation thenPlay(String name) { stages.add(new Stage(name, LoopType.PLAY_ONCE)); return this; }
    public RawAnimation thenLoop(String name) { stages.add(new Stage(name, LoopType.LOOP)); return this; }
    public RawAnimation thenPlayAndHold(String name) { stages.add(new Stage(name, LoopType.HOLD_ON_LAST_FRAME)); return this; }

    public List<Stage> getAnimationStages() { return stages; }
    @Override public String toString() { return "RawAnimation" + stages; }
}
