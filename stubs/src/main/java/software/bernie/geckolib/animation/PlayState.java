// Stand-in for GeckoLib's PlayState (software.bernie.geckolib.animation): whether a controller keeps playing.
package software.bernie.geckolib.animation;

public enum PlayState {
    CONTINUE, STOP
}
