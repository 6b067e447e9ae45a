/*
 * Shows an idle flame aura on players who hold a usable Hellfire skill and stand still with an
 * empty hand. tick is called per player and keeps a State for each player in a weakly keyed map.
 * Once the player has stayed eligible and unchanged for 100 ticks, tick sends a flame visual and
 * repeats it every 20 ticks. Moving, switching hands, changing tier, becoming ineligible or losing
 * the skill sends a zero-life flame that clears the aura. The skill lookup is cached in the State
 * and redone only on 20-tick boundaries.
 */
package com.github.prinevo.moreskills.handler.hellfire;

import com.github.prinevo.moreskills.net.msg.HellfireVfxPayload;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.Vec3;

public final class HellfireIdle {
    private static final Map<ServerPlayer, State> STATES = new WeakHashMap<>();

    public static void tick(ServerPlayer player) {
        long now = player.level().getGameTime();
        State state = STATES.get(player);
        // Players without state are checked only every 20 ticks, which limits skill lookups for
        // players who never use the aura.
        if (state == null && player.tickCount % 20 != 0) return;
        var instance = state == null || player.tickCount % 20 == 0
                ? HellfireLine.best(player)
                : state.instance;
        // A tier of -1 means there is no usable Hellfire skill, and it drives the removal branch
        // below.
        int tier = instance != null && instance.getSkill() instanceof HellfireLineSkill line
                && instance.canInteractSkill(player) ? line.tier() : -1;
        // The speed test lets through horizontal motion below 0.001 blocks per tick, the square
        // root of 1e-6. The hand test requires at least one empty hand.
        boolean eligible = tier >= 0
                && player.isAlive()
                && !player.isSpectator()
                && player.onGround()
                && player.getPose() == Pose.STANDING
                && !player.isPassenger()
                && !player.isSleeping()
                && !player.isFallFlying()
                && !player.isSwimming()
                && !player.swinging
                && !player.isUsingItem()
                && player.hurtTime == 0
                && !player.getPersistentData().contains("HellfireHeldAt")
                && player.getPersistentData().getLong("HellfireSealUntil") <= now
                && (player.getMainHandItem().isEmpty() || player.getOffhandItem().isEmpty())
                && !player.getMainHandItem().getItem().getClass().getSimpleName().equals("KeyOfSealingItem")
                && player.getDeltaMovement().horizontalDistanceSqr() < 0.000001D;
        // The aura goes on the empty hand: the main arm if the main hand is empty, otherwise the
        // other arm, whose hand eligibility already requires to be empty.
        var arm = player.getMainHandItem().isEmpty()
                ? player.getMainArm()
                : player.getMainArm().getOpposite();
        // Clears any visible aura before dropping the state, so no flame lingers on the client.
        if (tier < 0) {
            if (state != null && state.active) send(player, state, 0, 0);
            STATES.remove(player);
            return;
        }
        if (state == null) {
            state = new State(player.position(), now, tier, arm, instance);
            state.ready = eligible;
            STATES.put(player, state);
        }
        // Clearing ready forces the block below to reset the timer, so the 100-tick wait restarts
        // when the player becomes eligible again.
        if (!eligible) {
            if (state.active) send(player, state, 0, 0);
            state.active = false;
            state.ready = false;
            state.instance = instance;
            return;
        }
        // Any change in position, tier or arm restarts the wait. The now < since test also resets
        // the timer if game time ever goes backwards.
        if (!state.ready
                || state.position.distanceToSqr(player.position()) > 0.000001D
                || state.tier != tier
                || state.arm != arm
                || now < state.since) {
            if (state.active) send(player, state, 0, 0);
            state.position = player.position();
            state.since = now;
            state.tier = tier;
            state.arm = arm;
            state.active = false;
            state.ready = true;
        }
        state.instance = instance;
        // After standing still for 100 ticks, refresh the idle aura every 20 ticks.
        if (now - state.since < 100L
                || state.active && now < state.next) return;
        state.active = true;
        state.next = now + 20L;
        // The life of 40 ticks outlasts the 20-tick refresh, so each send overlaps the next;
        // elapsed is capped at 72000.
        send(player, state, 40,
                (int) Math.min(72000L, now - state.since - 100L));
    }

    /**
     * A call with life 0 is used throughout to clear a shown aura.
     */
    private static void send(
            ServerPlayer player,
            State state,
            int life,
            int elapsed) {
        HellfireVfxPayload.send(player.serverLevel(), player.position(), List.of(
                new HellfireVfxPayload.Flame(
                        9,
                        player.getId(),
                        0,
                        player.getX(),
                        player.getY(),
                        player.getZ(),
                        elapsed,
                        state.arm == HumanoidArm.RIGHT ? 1.0D : -1.0D,
                        0.0D,
                        0.16F + 0.065F * state.tier,
                        life,
                        state.tier)));
    }

    private static final class State {
        private Vec3 position;
        private long since;
        private int tier;
        private HumanoidArm arm;
        private ManasSkillInstance instance;
        private long next;
        /**
         * active means an aura is currently being refreshed; ready means position, since, tier and
         * arm form a valid baseline for the idle timer.
         */
        private boolean active;
        private boolean ready;

        private State(
                Vec3 position,
                long since,
                int tier,
                HumanoidArm arm,
                ManasSkillInstance instance) {
            this.position = position;
            this.since = since;
            this.tier = tier;
            this.arm = arm;
            this.instance = instance;
        }
    }

    private HellfireIdle() {}
}
