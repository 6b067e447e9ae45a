// Stand-in for Minecraft's Input (net.minecraft.client.player): the movement keys held this tick.
package net.minecraft.client.player;

public class Input {
    public float leftImpulse;
    public float forwardImpulse;
    public boolean up;
    public boolean down;
    public boolean left;
    public boolean right;
    public boolean jumping;
    public boolean shiftKeyDown;

    public void tick(boolean slowDown, float slowDownFactor) {}
}
