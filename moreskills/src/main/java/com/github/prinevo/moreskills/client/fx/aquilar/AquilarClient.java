/*
 * Keeps the client-side state of Aquilar effects carried by AquilarVfxPayload. receive()
 * dispatches effects by kind: motion (13), loading curtain (12), shift stages (14, 16, 17, 18),
 * charge HUD (19), territory (0) and revive poses (3). It then forwards the payload to
 * AquilarRender. tick() expires states and pins the player during a shift, while rendered() runs
 * per frame to detect full coverage and arrival and sends Ready packets to the server. pose and
 * reset must be paired: pose saves part poses in BASE before rotating them, and reset restores
 * them. A level change drops per-level states.
 */
package com.github.prinevo.moreskills.client.fx.aquilar;

import com.github.prinevo.moreskills.net.msg.AquilarVfxPayload;

import dev.architectury.networking.NetworkManager;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Client presentation for Aquilar. */
public final class AquilarClient {
    /**
     * Keyed by entity id and capped at 128 entries.
     */
    private static final Map<Integer, State> REVIVE = new HashMap<>();
    /**
     * Weak keys, so a saved pose does not keep a model alive.
     */
    private static final Map<PlayerModel<?>, PartPose[]> BASE = new WeakHashMap<>();
    private static ClientLevel level;
    /**
     * Deadline in System.nanoTime units; 0 means no curtain.
     */
    private static long loadingUntil;
    private static Shift shift;
    private static State charge;
    private static State territory;
    private static boolean hudRegistered;

    public static void receive(AquilarVfxPayload payload) {
        var mc = Minecraft.getInstance();
        // Apply the server-sent motion to the local player.
        for (var fx : payload.effects())
            if (fx.kind() == 13 && mc.player != null && fx.owner() == mc.player.getId()) {
                mc.player.setDeltaMovement(fx.x(), fx.y(), fx.z());
                mc.player.fallDistance = 0;
            }
        // The loading curtain is armed before the level check.
        for (var fx : payload.effects()) if (fx.kind() == 12) loadingUntil = System.nanoTime()
                + (fx.key() == 0 ? 10_000_000_000L : 1_000_000_000L);
        // Kind 14 for the local player starts a new shift anchored at the current level and
        // position. Later effects match it by value: 16 marks the swap and replaces fx with the
        // destination, 17 aborts and freezes current opacity as the fade start, and 18 marks ready
        // only once post and loaded.
        for (var fx : payload.effects()) {
            if (fx.kind() == 14 && mc.player != null && fx.owner() == mc.player.getId())
                shift = new Shift(fx, mc.level, mc.player.position());
            if (shift != null && fx.value() == shift.fx.value()) {
                if (fx.kind() == 16) { shift.post = true; shift.fx = fx; }
                if (fx.kind() == 17) { shift.abortWeight = shift.opacity(); shift.aborted = System.nanoTime(); }
                if (fx.kind() == 18 && shift.post && shift.loaded) shift.ready = System.nanoTime();
            }
        }
        if (mc.level == null) return;
        // The HUD listener is added once, on the first payload that arrives with a level.
        if (!hudRegistered) { NeoForge.EVENT_BUS.addListener(AquilarClient::hud); hudRegistered = true; }
        if (level != mc.level) { REVIVE.clear(); charge = null; territory = null; level = mc.level; }
        for (var fx : payload.effects()) {
            if (mc.player != null && fx.owner() == mc.player.getId()) {
                if (fx.kind() == 19)
                    charge = fx.life() == 0 ? null : new State(fx, mc.level.getGameTime(), mc.level.getGameTime() + fx.life());
                if (fx.kind() == 0)
                    territory = fx.life() == 0 ? null : new State(fx, mc.level.getGameTime(), mc.level.getGameTime() + fx.life());
            }
            // Only kind 3 is tracked per entity in REVIVE.
            var map = fx.kind() == 3 ? REVIVE : null;
            if (map == null) continue;
            if (fx.life() == 0) map.remove(fx.owner());
            else {
                map.put(fx.owner(), new State(fx, mc.level.getGameTime(), mc.level.getGameTime() + fx.life()));
                while (map.size() > 128) map.remove(map.keySet().iterator().next());
            }
        }
        // Forwarded after the client state is updated.
        AquilarRender.receive(payload);
    }

    /** Whether the loading screen should be hidden. */
    public static boolean hideLoading() {
        var mc = Minecraft.getInstance();
        // Never hides loading without a connection.
        return mc.getConnection() != null && (System.nanoTime() < loadingUntil
                // A covered, unaborted shift hides loading for up to ten seconds.
                || (shift != null && shift.covered && shift.aborted == 0
                        && System.nanoTime() - shift.started < 10_000_000_000L));
    }

    public static void tick() {
        var mc = Minecraft.getInstance();
        // Without a level or connection all state is dropped, including the shift and curtain.
        if (mc.level == null || mc.getConnection() == null) { clear(); return; }
        if (level != mc.level) { REVIVE.clear(); charge = null; territory = null; level = mc.level; }
        // The charge HUD ends on death, on a missing player, or when game time reaches its end
        // tick.
        if (charge != null && (mc.player == null || !mc.player.isAlive() || level.getGameTime() >= charge.until)) charge = null;
        if (territory != null && level.getGameTime() >= territory.until) territory = null;
        if (shift != null) {
            long now = System.nanoTime();
            // A shift ends 1 s after ready, 750 ms after abort, or 10 s after start at most;
            // rendered() applies the same limits.
            if ((shift.ready != 0 && now - shift.ready > 1_000_000_000L)
                    || (shift.aborted != 0 && now - shift.aborted > 750_000_000L)
                    || now - shift.started > 10_000_000_000L) shift = null;
        }
        // The player is pinned and motion zeroed only while the shift is neither ready nor
        // aborted.
        if (shift != null && mc.player != null && shift.ready == 0 && shift.aborted == 0) {
            // Hold the player at the anchor, then at the destination once swapped.
            if (!shift.post && mc.level == shift.source) mc.player.setPos(shift.anchor.x, shift.anchor.y, shift.anchor.z);
            // The sign of key selects whether the destination is the aquilar_realm dimension; the
            // player is pinned there only once the client's dimension matches.
            if (shift.post && (shift.fx.key() >= 0) == mc.level.dimension().location().toString().equals("tensuramoreskills:aquilar_realm"))
                mc.player.setPos(shift.fx.x(), shift.fx.y(), shift.fx.z());
            mc.player.setDeltaMovement(Vec3.ZERO);
            mc.player.fallDistance = 0;
        }
    }

    /** Current shift state, or null. */
    static Shift shift() { return shift; }
    static void rendered() {
        var mc = Minecraft.getInstance();
        if (shift == null || mc.level == null || mc.player == null || mc.getConnection() == null) return;
        long now = System.nanoTime();
        // Counts consecutive frames at full opacity; any frame below .999 resets the count.
        shift.frames = shift.opacity() >= .999f ? shift.frames + 1 : 0;
        // Require a minimum real presentation sample before trusting coverage.
        if (!shift.covered && shift.opacity() >= .999f && shift.frames >= 3 && shift.aborted == 0) {
            shift.covered = true;
            NetworkManager.sendToServer(new AquilarVfxPayload.Ready((int) shift.fx.value(), 0));
        }
        // Arrival checks begin 650 ms after the shift started, once the swap effect has arrived.
        if (shift.post && !shift.loaded && now - shift.started >= 650_000_000L
                && shift.aborted == 0) {
            var point = new Vec3(shift.fx.x(), shift.fx.y(), shift.fx.z());
            boolean realm = mc.level.dimension().location().toString().equals("tensuramoreskills:aquilar_realm");
            // Needs the right dimension, a position within 4 blocks (squared distance 16) and a
            // loaded chunk. After three consecutive passing frames, Ready with 1 is sent once; a
            // failing frame resets the count.
            if (realm == (shift.fx.key() >= 0) && mc.player.position().distanceToSqr(point) <= 16
                    // This predicate is the arrival-chunk check.
                    && mc.level.hasChunk(mc.player.chunkPosition().x, mc.player.chunkPosition().z)) {
                if (++shift.destinationFrames >= 3) {
                    shift.loaded = true;
                    NetworkManager.sendToServer(new AquilarVfxPayload.Ready((int) shift.fx.value(), 1));
                }
            } else shift.destinationFrames = 0;
        }
        if ((shift.ready != 0 && now - shift.ready > 1_000_000_000L)
                || (shift.aborted != 0 && now - shift.aborted > 750_000_000L)
                || now - shift.started > 10_000_000_000L) shift = null;
    }

    public static void clear() {
        REVIVE.clear(); charge = null; territory = null; level = null; shift = null; loadingUntil = 0;
        AquilarRender.clear();
    }

    /**
     * True only for the local player during an unexpired territory whose key is 1.
     */
    public static boolean repeating(LivingEntity entity) {
        var mc = Minecraft.getInstance();
        return entity == mc.player && level == mc.level && level != null && territory != null
                && territory.fx.key() == 1 && level.getGameTime() < territory.until;
    }

    private static void hud(RenderGuiEvent.Post event) {
        var mc = Minecraft.getInstance();
        if (charge == null || mc.player == null || level != mc.level || !mc.player.isAlive()
                || mc.options.hideGui || mc.screen != null || level.getGameTime() >= charge.until) return;
        var graphics = event.getGuiGraphics();
        // Key 5 allows values up to 64, so a value of 2.5 reads 250%; other keys clamp to 1, so
        // 0.456 reads 46%. Key 5 falls to the default label.
        int percent = (int) Math.round(Math.clamp(charge.fx.value(), 0,
                charge.fx.key() == 5 ? 64.0 : 1.0) * 100);
        String label = switch (charge.fx.key()) {
            case 2 -> "Ol Shamak";
            case 4 -> "Fling";
            default -> "Al Shario";
        };
        var text = label + " " + percent + "%";
        // Centered horizontally, 68 pixels above the bottom of the GUI.
        graphics.drawString(mc.font, text, (graphics.guiWidth() - mc.font.width(text)) / 2,
                graphics.guiHeight() - 68, 0xFFFFFFFF, true);
    }

    /** Restores the pose saved by {@link #pose}. */
    public static void reset(PlayerModel<?> model) {
        // With no saved pose this is a no-op, so calling reset without a prior pose is harmless.
        var pose = BASE.remove(model); if (pose == null) return;
        var parts = parts(model); for (int i = 0; i < parts.length; i++) parts[i].loadPose(pose[i]);
        sleeves(model);
    }
    public static void pose(PlayerModel<?> model, LivingEntity entity, float partial) {
        if (level == null || level != entity.level()) return;
        var revive = REVIVE.get(entity.getId());
        // Only entities with an unexpired revive state are posed.
        if (revive == null || level.getGameTime() >= revive.until) return;
        var parts = parts(model); var saved = new PartPose[parts.length];
        // The untouched pose is saved first; reset depends on this entry to undo the rotation.
        for (int i = 0; i < parts.length; i++) saved[i] = parts[i].storePose(); BASE.put(model, saved);
        // Phase runs 0 to 1 over life minus 4 ticks, at least 1; with life 24, tick 10 plus
        // partial 0 gives 0.5.
        float phase = Mth.clamp((level.getGameTime() - revive.at + partial) / Math.max(1f, revive.fx.life() - 4), 0, 1);
        // Eases up over the first 18%, holds until 84%, then eases back down; phase .09 gives
        // ease(.5) = .5.
        float tilt = phase < .18f ? ease(phase / .18f) : phase < .84f ? 1 : 1 - ease((phase - .84f) / .16f);
        // Full tilt rotates the model a quarter turn about X.
        var rotation = new Quaternionf().rotationX(-(float) Math.PI / 2 * tilt);
        for (var part : parts) {
            // Positions rotate about y = 24 in model space. Each part's own rotation is
            // premultiplied by the tilt and written back as ZYX Euler angles.
            var point = new Vector3f(part.x, part.y - 24, part.z); rotation.transform(point);
            part.x = point.x; part.y = point.y + 24; part.z = point.z;
            var q = new Quaternionf(rotation).mul(new Quaternionf().rotationZYX(part.zRot, part.yRot, part.xRot));
            q.getEulerAnglesZYX(point); part.xRot = point.x; part.yRot = point.y; part.zRot = point.z;
        }
        // Overlay layers copy the changed parts so they follow the pose.
        sleeves(model);
    }
    /**
     * Smoothstep 3t² − 2t³ with t clamped to [0, 1].
     */
    private static float ease(float t) { t = Mth.clamp(t, 0, 1); return t * t * (3 - 2 * t); }
    /**
     * The order must stay fixed, because saved poses are restored by index.
     */
    private static ModelPart[] parts(PlayerModel<?> model) { return new ModelPart[] { model.body, model.head,
        model.rightArm, model.leftArm, model.rightLeg, model.leftLeg }; }
    private static void sleeves(PlayerModel<?> model) {
        model.hat.copyFrom(model.head); model.jacket.copyFrom(model.body);
        model.rightSleeve.copyFrom(model.rightArm); model.leftSleeve.copyFrom(model.leftArm);
        model.rightPants.copyFrom(model.rightLeg); model.leftPants.copyFrom(model.leftLeg);
    }

    /**
     * at and until are game ticks.
     */
    private record State(AquilarVfxPayload.Effect fx, long at, long until) {}
    static final class Shift {
        AquilarVfxPayload.Effect fx; final ClientLevel source; final Vec3 anchor; final long started = System.nanoTime();
        /**
         * Time fields use System.nanoTime, with 0 meaning the event has not happened.
         */
        long ready; long aborted; boolean post; boolean covered; boolean loaded; int frames; int destinationFrames; float abortWeight;
        Shift(AquilarVfxPayload.Effect fx, ClientLevel source, Vec3 anchor) {
            this.fx = fx; this.source = source; this.anchor = anchor;
        }
        /**
         * Abort takes precedence, fading from abortWeight over 650 ms. Otherwise, after ready the
         * fade is out over 900 ms, and before that it is in over 800 ms from the start.
         */
        float opacity() { long now = System.nanoTime();
            if (aborted != 0) return abortWeight * (1 - ease((now - aborted) / 650_000_000f));
            if (ready != 0) return 1 - ease((now - ready) / 900_000_000f);
            return ease((now - started) / 800_000_000f);
        }
    }
    private AquilarClient() {}
}
