// Stand-in for Minecraft's FlyingMoveControl (net.minecraft.world.entity.ai.control).
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

/**
 * No flight steering here: tick stays the empty inherited one, unlike Minecraft.
 */
public class FlyingMoveControl extends MoveControl {
    private final int maxTurn;
    private final boolean hoversInPlace;

    public FlyingMoveControl(Mob mob, int maxTurn, boolean hoversInPlace) { super(mob); this.maxTurn = maxTurn; this.hoversInPlace = hoversInPlace; }
}
