/*
 * Bends the local player's model, render transform and first-person camera to match the strongest
 * live effect they own. Each hook calls evaluate, which picks one effect by priority and fills the
 * single shared FRAME with target angles, additive offsets and a weight. pose saves the model's
 * part poses into BASE before writing them, and reset restores them afterwards. pre and post pair
 * through the PUSHED stack so that a PoseStack push is always popped by the matching render. The
 * curve values come from CaedrosPoseCurves; this class only applies them.
 */
package com.github.prinevo.moreskills.client.fx.caedros;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Body language for the player's own model while an effect is anchored to them.
 * Three layers:
 * <ol>
 *   <li>{@link #pose} — blends the model's parts toward/around the rest pose using the {@link CaedrosPoseCurves}
 *       curves.</li>
 *   <li>{@link #pre}/{@link #post} — a PoseStack transform around the body: lean, roll, vertical lift, push
 *       and spin.</li>
 *   <li>{@link #camera} — the view angles warp with the pose in first person.</li>
 * </ol>
 * Client-only. The most recently started move wins; the {@code idle} additive layer rides on top.
 */
public final class CaedrosPose {
    /**
     * Curve slot order puts the head first, while parts() lists the body first; pose swaps these
     * two indices when it applies the curves.
     */
    static final int HEAD = 0, BODY = 1, R_ARM = 2;

    /**
     * One Frame reused by every evaluate call, so a returned frame is overwritten by the next
     * evaluate and must be consumed first.
     */
    static final CaedrosPoseCurves.Frame FRAME = new CaedrosPoseCurves.Frame();
    /**
     * Part poses captured just before pose edits a model, keyed weakly so discarded models drop
     * out; reset removes the entry as it restores it.
     */
    static final Map<PlayerModel<?>, PartPose[]> BASE = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * One entry per pre call telling post whether a pushPose happened. The newest is taken first,
     * so nested player renders pop in the right order.
     */
    static final ArrayDeque<Boolean> PUSHED = new ArrayDeque<>();
    static boolean hooked;

    /**
     * Registers the listeners once; the flag makes later calls no-ops. Post also receives
     * cancelled events, and the stack is cleared every client tick so an unmatched pre cannot
     * leave stale entries behind.
     */
    static void hook() {
        if (hooked) {
            return;
        }
        hooked = true;
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, RenderPlayerEvent.Pre.class, CaedrosPose::pre);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, RenderPlayerEvent.Post.class, CaedrosPose::post);
        NeoForge.EVENT_BUS.addListener(ViewportEvent.ComputeCameraAngles.class, CaedrosPose::camera);
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Pre.class, event -> PUSHED.clear());
    }

    /** Restore the part transforms touched by {@link #pose}. */
    public static void reset(PlayerModel<?> model) {
        // Does nothing when pose did not save this model, so an unposed model is never
        // overwritten. The saved array is in parts() order.
        PartPose[] saved = BASE.remove(model);
        if (saved == null) {
            return;
        }
        var parts = parts(model);
        for (int p = 0; p < parts.length; p++) {
            parts[p].loadPose(saved[p]);
        }
        sleeves(model);
    }

    /** Blend the body toward the effect's intended shape. */
    public static void pose(PlayerModel<?> model, LivingEntity entity, float partial) {
        if (!(entity instanceof Player player) || CaedrosRender.HOST == null || CaedrosRender.EFFECTS.isEmpty()) {
            return;
        }
        // Skips partial ticks outside 0 to 1, with a small tolerance for float error.
        if (partial < -0.01F || partial > 1.01F) {
            return;
        }
        try {
            var f = evaluate(player, partial);
            if (f == null) {
                return;
            }
            // The whole pose is saved before any part changes, so reset can undo a pose that
            // failed partway through.
            var parts = parts(model);
            var saved = new PartPose[parts.length];
            for (int p = 0; p < parts.length; p++) {
                saved[p] = parts[p].storePose();
            }
            BASE.put(model, saved);

            float w = f.w;
            // Six parts, three axes each: slot p uses set and add entries p*3 to p*3+2. Slot 0
            // writes model.head and slot 1 writes model.body. The additive term uses the larger of
            // w and idle, so with w 0.2 and idle 1 the idle offsets still apply in full.
            for (int p = 0; p < 6; p++) {
                var part = parts[p == HEAD ? BODY : p == BODY ? HEAD : p];
                part.xRot = CaedrosPoseCurves.blend(part.xRot, f.set[p * 3], w) + f.add[p * 3] * Math.max(w, f.idle);
                part.yRot = CaedrosPoseCurves.blend(part.yRot, f.set[p * 3 + 1], w)
                        + f.add[p * 3 + 1] * Math.max(w, f.idle);
                part.zRot = CaedrosPoseCurves.blend(part.zRot, f.set[p * 3 + 2], w)
                        + f.add[p * 3 + 2] * Math.max(w, f.idle);
            }
            // Lean and twist as part rotations, scaled by the frame weight; the arms follow the twisted body.
            if (Math.abs(f.lean) < 1.2F) {
                // The head turns back against three quarters of the lean, e.g. lean 0.4 at w 1
                // lowers head xRot by 0.3. Leans of 1.2 or more are left alone.
                model.head.xRot -= f.lean * w * 0.75F;
            }
            float twist = f.twist * w;
            if (Math.abs(twist) > 0.0001F) {
                model.body.yRot += twist;
                // Places the shoulders on a radius of 5 around the twisted body angle: at yRot 0
                // the right arm sits at x -5 and the left at x 5, matching their unrotated spots.
                float s = Mth.sin(model.body.yRot), c = Mth.cos(model.body.yRot);
                model.rightArm.z = 5.0F * s;
                model.rightArm.x = -5.0F * c;
                model.leftArm.z = -5.0F * s;
                model.leftArm.x = 5.0F * c;
                model.rightArm.yRot += twist;
                model.leftArm.yRot += twist;
            }
            sleeves(model);
        } catch (RuntimeException ignored) {
            // Pose tricks must never break rendering.
        }
    }

    /** PoseStack part of the act: lift/push/spin/lean/roll around the body. */
    static void pre(RenderPlayerEvent.Pre event) {
        // Stays false unless pushPose runs, and is recorded even after an exception, so post
        // always finds exactly one entry for this render.
        boolean pushed = false;
        try {
            Player player = event.getEntity();
            if (CaedrosRender.HOST != null && !CaedrosRender.EFFECTS.isEmpty()) {
                float partial = event.getPartialTick();
                var f = evaluate(player, partial);
                if (f != null && f.body()) {
                    PoseStack ps = event.getPoseStack();
                    float w = f.w;
                    float yaw = Mth.rotLerp(partial, player.yBodyRotO, player.yBodyRot);

                    ps.pushPose();
                    pushed = true;
                    // Turning by -yaw first makes lift, push, lean and roll act in the body's
                    // facing direction; the final +yaw turn undoes it, so the renderer's own body
                    // rotation still applies.
                    ps.mulPose(Axis.YP.rotationDegrees(-yaw));
                    ps.translate(0.0F, f.lift * w, f.push * w);
                    if (f.spin != 0.0F) {
                        ps.mulPose(Axis.YP.rotation(f.spinW()));
                    }
                    if (f.lean != 0.0F) {
                        ps.mulPose(Axis.XP.rotation(f.lean * w));
                    }
                    if (f.roll != 0.0F) {
                        // Roll pivots 0.9 blocks above the feet rather than at the feet.
                        ps.translate(0.0, 0.9, 0.0);
                        ps.mulPose(Axis.ZP.rotation(f.rollW()));
                        ps.translate(0.0, -0.9, 0.0);
                    }
                    ps.mulPose(Axis.YP.rotationDegrees(yaw));
                }
            }
        } catch (RuntimeException ignored) {
        }
        PUSHED.push(pushed);
    }

    static void post(RenderPlayerEvent.Post event) {
        // Null when the stack is empty, e.g. after a tick cleared it between pre and post; nothing
        // is popped then.
        Boolean pushed = PUSHED.poll();
        if (pushed != null && pushed) {
            event.getPoseStack().popPose();
        }
    }

    /** Warp the view itself: a leaning gaze, a canted horizon — in first person. */
    static void camera(ViewportEvent.ComputeCameraAngles event) {
        try {
            Minecraft mc = Minecraft.getInstance();
            // Only changes the view when the local player is both the camera entity and in first
            // person.
            if (mc.player == null || !mc.options.getCameraType().isFirstPerson()
                    || mc.getCameraEntity() != mc.player) {
                return;
            }
            if (CaedrosRender.HOST == null || CaedrosRender.EFFECTS.isEmpty()) {
                return;
            }
            var f = evaluate(mc.player, (float) event.getPartialTick());
            if (f == null || f.w <= 0.0F) {
                return;
            }
            // Lean is clamped to ±0.6 before scaling, so the pitch offset is at most 0.6 × 9 = 5.4
            // degrees at full weight. In the roll line, a twist of 0.5 at w 1 adds 2.5 degrees
            // from the twist term.
            event.setPitch(event.getPitch() + Mth.clamp(f.lean, -0.6F, 0.6F) * f.w * 9.0F);
            event.setRoll(event.getRoll()
                    + (Mth.clamp(f.twist, -1.0F, 1.0F) * 5.0F + CaedrosPoseCurves.wrap(f.roll) * 4.0F) * f.w);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * The strongest live contortion for this player, as a filled Frame; null when there is nothing to do.
     * The witness outranks a move, a move outranks a form change, and the passive idle comes last.
     */
    static CaedrosPoseCurves.Frame evaluate(Player player, float partial) {
        // No contortion while sleeping, riding, swimming or gliding.
        if (player.isSleeping() || player.isPassenger() || player.getPose() == Pose.SWIMMING
                || player.isFallFlying()) {
            return null;
        }
        int id = player.getId();
        long now = CaedrosRender.HOST.gameTime();

        CaedrosRender.Effect witness = null;
        CaedrosRender.Effect move = null;
        CaedrosRender.Effect change = null;
        CaedrosRender.Effect aura = null;
        for (var e : CaedrosRender.EFFECTS.values()) {
            // Only effects owned by this entity id that have not reached their end tick count.
            if (e.fx.owner() != id || now >= e.until) {
                continue;
            }
            switch (e.fx.kind()) {
                case 24 -> {
                    // Among several kind-24 effects, the latest start wins, and on equal starts
                    // the one met later in iteration wins. For the other kinds, the last one
                    // iterated simply replaces the earlier one.
                    if (move == null || e.start >= move.start) {
                        move = e;
                    }
                }
                case 19 -> witness = e;
                case 1 -> change = e;
                case 0 -> aura = e;
                default -> {
                }
            }
        }

        CaedrosPoseCurves.Frame f = FRAME;
        f.clear();
        if (witness != null) {
            float a = age(witness, now, partial);
            float life = life(witness);
            // The witness tier is capped at 2 before it reaches the curve.
            CaedrosPoseCurves.witness(f, Math.min(2, witness.fx.tier()), a, life);
            f.w = CaedrosPoseCurves.fade(a, life, 4.0F, 4.0F);
            return f;
        }
        if (move != null) {
            float a = age(move, now, partial);
            float life = life(move);
            // When moves returns false for this key, the move is skipped and the form change or
            // aura below gets its turn.
            if (CaedrosPoseCurves.moves(f, move.fx.key(), move.fx.tier(), a, life, move.fx.seed())) {
                f.w = CaedrosPoseCurves.fade(a, life, f.in, 3.0F);
                f.moving = true;
                return f;
            }
        }
        if (change != null) {
            float a = age(change, now, partial);
            float life = life(change);
            CaedrosPoseCurves.formSwitch(f, change.fx.tier(), a);
            f.w = CaedrosPoseCurves.fade(a, life, 2.0F, 4.0F);
            return f;
        }
        if (aura != null) {
            // Game time wraps every 72000 ticks so the float time passed to idle keeps sub-tick
            // precision.
            CaedrosPoseCurves.idle(f, aura.fx.tier(), now % 72000L + partial, id);
            f.idle = 1.0F;
            return f;
        }
        return null;
    }

    static float age(CaedrosRender.Effect e, long now, float partial) {
        // Clamped at zero so an effect whose start lies ahead of now reads as just begun.
        return Math.max(0.0F, (float) (now - e.start) + partial);
    }

    static float life(CaedrosRender.Effect e) {
        // At least one tick, so a zero-length or inverted span never gives a zero or negative
        // lifetime.
        return Math.max(1L, e.until - e.start);
    }

    /**
     * A fresh array each call. Its order must stay fixed, because BASE arrays are stored and
     * restored by index.
     */
    static ModelPart[] parts(PlayerModel<?> model) {
        return new ModelPart[] {model.body, model.head, model.rightArm, model.leftArm,
            model.rightLeg, model.leftLeg};
    }

    /** Keep the outer layers glued to their parent boxes after we rotate them. */
    static void sleeves(PlayerModel<?> model) {
        model.hat.copyFrom(model.head);
        model.jacket.copyFrom(model.body);
        model.rightSleeve.copyFrom(model.rightArm);
        model.leftSleeve.copyFrom(model.leftArm);
        model.rightPants.copyFrom(model.rightLeg);
        model.leftPants.copyFrom(model.leftLeg);
    }

    private CaedrosPose() {
    }
}
