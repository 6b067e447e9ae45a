// Stand-in for Minecraft's DeltaTracker (net.minecraft.client): the frame's partial tick (kept, default 1).
package net.minecraft.client;

public class DeltaTracker {
    private float partialTick = 1F;

    public float getGameTimeDeltaPartialTick(boolean runsNormally) { return partialTick; }
    public float getGameTimeDeltaTicks() { return 1F; }
    public float getRealtimeDeltaTicks() { return 1F; }
    public void setPartialTick(float partialTick) { this.partialTick = partialTick; }
}
