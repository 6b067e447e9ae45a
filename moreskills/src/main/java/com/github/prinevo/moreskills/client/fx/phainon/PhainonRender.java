/*
 * Routes Phainon effect packets on the client to the visuals, poses and sounds, and applies camera
 * shake and field-of-view punch. Every packet first goes through sync, which on first use installs
 * HOST in PhainonVisuals, registers the camera and fov listeners, and initialises the cutscene and
 * weapon renderers. When the level changes, sync also clears PhainonVisuals. HOST answers
 * PhainonVisuals' questions about time, entity placement, ground height and view from the level
 * stored here. Both listeners use current(), so they stop acting once the shown level differs from
 * the stored one.
 */
package com.github.prinevo.moreskills.client.fx.phainon;

import com.github.prinevo.moreskills.client.fx.ClientVfxGate;
import com.github.prinevo.moreskills.handler.phainon.PhainonRules;
import com.github.prinevo.moreskills.net.msg.PhainonVfxPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client side of Phainon's effects: receives effect packets and feeds the visuals, poses and sounds,
 * and applies the camera shake and field-of-view punch.
 */
public final class PhainonRender {
    /**
     * The level seen by the latest packet; HOST reads this field rather than Minecraft's current
     * level.
     */
    private static ClientLevel level;
    /**
     * Makes the listener registration and init calls in sync happen only once per game session.
     */
    private static boolean hooked;

    private static final PhainonVisuals.Host HOST = new PhainonVisuals.Host() {
        @Override
        public long gameTime() {
            return level == null ? 0L : level.getGameTime();
        }

        @Override
        public boolean entity(int entity, float partialTick, double[] out) {
            // Ids of zero or below are treated as no entity.
            if (level == null || entity <= 0) return false;
            Entity found = level.getEntity(entity);
            if (found == null) return false;
            // out holds, in order, interpolated x, y, z, yaw, pitch, bounding-box height and
            // width, so callers must pass at least seven slots.
            out[0] = Mth.lerp(partialTick, found.xo, found.getX());
            out[1] = Mth.lerp(partialTick, found.yo, found.getY());
            out[2] = Mth.lerp(partialTick, found.zo, found.getZ());
            // Body yaw for living entities, view yaw for the local player and other entities.
            out[3] = found instanceof LivingEntity living
                    ? Mth.rotLerp(partialTick, living.yBodyRotO, living.yBodyRot)
                    : Mth.rotLerp(partialTick, found.yRotO, found.getYRot());
            // For the local player, view yaw replaces body yaw, so effects follow where the camera
            // looks.
            if (found == Minecraft.getInstance().player) {
                out[3] = Mth.rotLerp(partialTick, found.yRotO, found.getYRot());
            }
            out[4] = Mth.lerp(partialTick, found.xRotO, found.getXRot());
            out[5] = found.getBbHeight();
            out[6] = found.getBbWidth();
            return true;
        }

        @Override
        public double ground(double x, double z, double fromY, double toY) {
            if (level == null) return Double.NaN;
            BlockHitResult hit = level.clip(new ClipContext(
                    new Vec3(x, fromY, z), new Vec3(x, toY, z),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, CollisionContext.empty()));
            // Casts straight down from fromY to toY, counting any fluid as a hit. NaN means
            // nothing was hit or there is no level.
            return hit.getType() == HitResult.Type.MISS ? Double.NaN : hit.getLocation().y;
        }

        @Override
        public boolean allowed(String effectId) {
            return ClientVfxGate.allowed(effectId);
        }

        @Override
        public int localPlayer() {
            LocalPlayer player = Minecraft.getInstance().player;
            // -1 stands for no local player, matching the no-entity case of entity ids at or below
            // zero.
            return player == null ? -1 : player.getId();
        }

        @Override
        public boolean firstPerson() {
            Minecraft mc = Minecraft.getInstance();
            // First person only counts while the camera is the player's own and no cutscene runs.
            return mc.options.getCameraType().isFirstPerson() && mc.getCameraEntity() == mc.player
                    && !PhainonCutscene.running();
        }

        @Override
        public boolean holding(int entity) {
            return level != null && level.getEntity(entity) instanceof LivingEntity living
                    && !living.getMainHandItem().isEmpty();
        }

        @Override
        public double vfxDistance() {
            return 640.0;
        }
    };

    /** Receive one Phainon effect from the server. */
    public static void receive(PhainonVfxPayload fx) {
        ClientLevel current = Minecraft.getInstance().level;
        if (current == null) return;
        sync(current);
        PhainonVisuals.receive(new PhainonVisuals.Fx(fx.kind(), fx.owner(), fx.entity(),
                fx.x(), fx.y(), fx.z(), fx.ex(), fx.ey(), fx.ez(),
                fx.radius(), fx.life(), fx.age(), fx.seed()));
        // A life of 0 ends the effect.
        if (fx.life() == 0) {
            if (fx.kind() == 6 || fx.kind() == 12 || fx.kind() == 3) {
                PhainonPose.stop(fx.owner());
            }
            PhainonSounds.stop(fx.owner(), fx.kind());
        } else {
            PhainonPose.start(fx.owner(), fx.kind(), fx.age());
            // Sounds start for kinds that PhainonRules does not mark continuous, and always for
            // kind 6 whatever that rule says.
            if (!PhainonRules.continuous(fx.kind()) || fx.kind() == 6) {
                PhainonSounds.start(new PhainonVisuals.Fx(fx.kind(), fx.owner(), fx.entity(), fx.x(), fx.y(), fx.z(),
                        fx.ex(), fx.ey(), fx.ez(), fx.radius(), fx.life(), fx.age(), fx.seed()));
            }
        }
    }

    private static void sync(ClientLevel current) {
        if (!hooked) {
            hooked = true;
            PhainonVisuals.host(HOST);
            NeoForge.EVENT_BUS.addListener(PhainonRender::camera);
            NeoForge.EVENT_BUS.addListener(PhainonRender::fov);
            PhainonCutscene.init();
            PhainonWeaponRender.init();
        }
        // Effects from a previous level are cleared before the new level is stored, so none carry
        // across a world change.
        if (current != level) {
            PhainonVisuals.reset();
            level = current;
        }
    }

    /**
     * Whether a Phainon effect should run right now: there is a level and it is the one being shown.
     */
    static boolean current() {
        // Becomes false as soon as the client switches levels, and stays so until the next packet
        // makes sync store the new one.
        return level != null && level == Minecraft.getInstance().level;
    }

    /** Scale the field of view by the active effects' punch, except during a cutscene. */
    private static void fov(ViewportEvent.ComputeFov event) {
        if (!current() || PhainonCutscene.running()) return;
        Vec3 cam = event.getCamera().getPosition();
        // The punch factor multiplies the FOV that other handlers have already computed, so it
        // scales their value instead of replacing it.
        event.setFOV(event.getFOV()
                * PhainonVisuals.punch(cam.x, cam.y, cam.z, (float) event.getPartialTick()));
    }

    /** Add the active effects' shake to the camera angles, except during a cutscene. */
    private static void camera(ViewportEvent.ComputeCameraAngles event) {
        if (!current() || PhainonCutscene.running()) return;
        Vec3 cam = event.getCamera().getPosition();
        float[] shake = PhainonVisuals.shake(cam.x, cam.y, cam.z, (float) event.getPartialTick());
        // shake holds pitch, yaw and roll offsets in that order, added on top of the computed
        // angles.
        event.setPitch(event.getPitch() + shake[0]);
        event.setYaw(event.getYaw() + shake[1]);
        event.setRoll(event.getRoll() + shake[2]);
    }

    private PhainonRender() {
    }
}
