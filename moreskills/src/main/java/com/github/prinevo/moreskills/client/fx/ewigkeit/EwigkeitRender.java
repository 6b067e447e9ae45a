/*
 * Bridges the client to EwigkeitVisuals: each incoming payload goes to EwigkeitText, then, once a
 * level exists, to the visuals as an Fx record. The first such packet installs HOST, registers the
 * camera listener and initialises EwigkeitCutscene, so none of these run before a packet arrives.
 * The static level field is the shared state. Every query first checks that it still matches the
 * client's level, and a level change resets the visuals. HOST answers the visuals' questions about
 * entities, terrain, resources and configuration from that same field.
 */
package com.github.prinevo.moreskills.client.fx.ewigkeit;

import com.github.prinevo.cosmicentropy.api.render.Compatibility;
import com.github.prinevo.cosmicentropy.api.render.RenderStage;
import com.github.prinevo.moreskills.client.fx.ClientVfxGate;
import com.github.prinevo.moreskills.handler.ewigkeit.Ewigkeit;
import com.github.prinevo.moreskills.handler.ewigkeit.EwigkeitRules;
import com.github.prinevo.moreskills.net.msg.EwigkeitVfxPayload;

import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client bridge for the Ewigkeit effects: feeds incoming effect packets to {@code EwigkeitVisuals},
 * gives it access to the current level, and applies its camera shake.
 */
public final class EwigkeitRender
{
    /** The level the visuals were synced against; a different level resets them. */
    private static ClientLevel level;
    /**
     * Set by the first sync so host installation, listener registration and cutscene init happen
     * once; it is never cleared.
     */
    private static boolean hooked;

    private static final EwigkeitVisuals.Host HOST = new EwigkeitVisuals.Host()
    {
        public long gameTime() { return level == null ? 0L : level.getGameTime(); }

        // Fills out with interpolated x, y, z, a facing angle in radians, a 0..1 motion factor,
        // height, pitch in degrees and width, so out needs at least eight slots.
        public boolean entity(int id, float partial, double[] out)
        {
            // Ids of 0 or below count as absent without a lookup.
            if (level == null || id <= 0) return false;
            final Entity k_E = level.getEntity(id);
            if (k_E == null) return false;
            out[0] = Mth.lerp(partial, k_E.xo, k_E.getX());
            out[1] = Mth.lerp(partial, k_E.yo, k_E.getY());
            out[2] = Mth.lerp(partial, k_E.zo, k_E.getZ());
            // non-player living entities use their current yaw, everything else is interpolated
            final float k_Yaw = k_E instanceof LivingEntity k_L && !(k_E instanceof Player)
                ? k_L.getYRot() : Mth.rotLerp(partial, k_E.yRotO, k_E.getYRot());
            // Stored as 180 - yaw in radians: yaw 0 gives π and yaw 90 gives π/2.
            out[3] = Math.toRadians(180.0f - k_Yaw);
            // Horizontal distance moved since the last tick, times 12 and capped at 1; moving 0.05
            // gives 0.6.
            out[4] = Math.min(1.0d, Math.hypot(k_E.getX() - k_E.xo, k_E.getZ() - k_E.zo) * 12.0d);
            out[5] = k_E.getBbHeight();
            out[6] = Mth.lerp(partial, k_E.xRotO, k_E.getXRot()); // pitch
            out[7] = k_E.getBbWidth(); // width
            return true;
        }

        /** First block collider between {@code fromY} and {@code toY} at {@code (x,z)}, else {@link Double#NaN}.
         * Fluids are ignored. */
        public double ground(double x, double z, double fromY, double toY)
        {
            if (level == null) return Double.NaN;
            // Casts a vertical ray at (x, z); with fromY above toY it scans downward and returns
            // the first hit.
            final BlockHitResult k_Hit = level.clip(new ClipContext(new Vec3(x, fromY, z), new Vec3(x, toY, z),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
            return k_Hit.getType() == HitResult.Type.MISS ? Double.NaN : k_Hit.getLocation().y;
        }

        public boolean resource(String location)
        {
            return Minecraft.getInstance().getResourceManager().getResource(ResourceLocation.parse(location)).isPresent();
        }

        public boolean allowed(String effectId) { return ClientVfxGate.allowed(effectId); }

        public int maxVisibleEffects() { return Ewigkeit.config().maxVisibleEffects.get(); }

        public double vfxDistance() { return Ewigkeit.config().vfxDistance.get(); }

        public int localPlayer()
        {
            final LocalPlayer k_Player = Minecraft.getInstance().player;
            return k_Player == null ? -1 : k_Player.getId();
        }

        public boolean stageAllowed()
        {
            // With a shader pack active the compatibility check is skipped and the stage counts as
            // allowed.
            return lateDomain() || Compatibility.snapshot().allows(
                RenderStage.BEFORE_ENTITIES, Compatibility.Policy.COOPERATIVE);
        }

        public boolean lateDomain() { return Compatibility.snapshot().shaderPackActive(); }
    };

    /** Handles an incoming effect packet. */
    public static void receive(EwigkeitVfxPayload k_Fx)
    {
        // Text receives every packet, even with no level loaded; the visuals only get it after
        // sync.
        EwigkeitText.receive(k_Fx);
        final ClientLevel k_Current = Minecraft.getInstance().level;
        if (k_Current == null) return;
        sync(k_Current);
        EwigkeitVisuals.receive(new EwigkeitVisuals.Fx(k_Fx.kind(), k_Fx.owner(), k_Fx.entity(), k_Fx.x(), k_Fx.y(), k_Fx.z(),
            k_Fx.ex(), k_Fx.ey(), k_Fx.ez(), k_Fx.radius(), k_Fx.life(), k_Fx.age()));
    }

    private static void sync(ClientLevel current)
    {
        // The host is installed before the first packet is forwarded, so the visuals can resolve
        // entities from the first effect on.
        if (!hooked) { hooked = true; EwigkeitVisuals.host(HOST); NeoForge.EVENT_BUS.addListener(EwigkeitRender::camera); EwigkeitCutscene.init(); }
        if (current != level) { EwigkeitVisuals.reset(); level = current; /* effects are level-scoped: a new world starts empty */ }
    }

    /**
     * After leaving a world this stays false, and queries return their defaults until a packet
     * syncs the new level.
     */
    private static boolean current() { return level != null && level == Minecraft.getInstance().level; }

    /** Whether the visuals report a domain world for the current level. */
    public static boolean inDomainWorld() { return current() && EwigkeitVisuals.inDomainWorld(); }

    /** Outside a domain world everything is visible; inside, only what the visuals report as visible at the entity's position. */
    public static boolean domainVisible(Entity entity)
    {
        return !inDomainWorld() || EwigkeitVisuals.domainVisible(entity.getX(), entity.getY(), entity.getZ());
    }

    /** Whether the visuals hide this entity. */
    public static boolean hides(Entity entity)
    {
        return current() && EwigkeitVisuals.hides(entity.getId());
    }

    /** Id of the owner this entity mirrors, or -1. */
    public static int mirrorOwner(Entity entity)
    {
        return current() ? EwigkeitVisuals.mirrorOwner(entity.getId()) : -1;
    }

    /** Perception fraction 0..1 — 1 means unconcealed. */
    public static float concealment(Entity entity)
    {
        return current() ? EwigkeitVisuals.concealment(entity.getId()) : 1.0f;
    }

    /** Concealment as seen by the local player: self and allies are always fully perceived. */
    public static float perceivedFraction(Entity target)
    {
        final LocalPlayer k_Me = Minecraft.getInstance().player;
        if (k_Me == null || k_Me == target) return 1.0f;
        // Allies of the local player are exempt from concealment regardless of the visuals' state.
        if (target instanceof LivingEntity k_Living && Ewigkeit.allied(k_Living, k_Me)) return 1.0f;
        return concealment(target);
    }

    /// Whether appraisal of a concealed, perfectly hidden target is blocked: it is, unless a living target is
    /// looked at by an observer whose max-EP rank is higher than the target's.
    public static boolean blocksAppraisal(Entity target)
    {
        // Only a target that is partly concealed from the local player and perfectly hidden can be
        // blocked; everything else returns false.
        if (!current() || !(perceivedFraction(target) < 1.0f) || !EwigkeitVisuals.perfectlyHidden(target.getId())) return false;
        final LocalPlayer k_Me = Minecraft.getInstance().player;
        // Blocks when there is no local player, the target is not living, or the observer's rank
        // is not strictly higher; equal ranks block.
        return k_Me == null || !(target instanceof LivingEntity k_Living) || EwigkeitRules.rank(EnergyHelper.getMaxEP(k_Me)) <= EwigkeitRules.rank(EnergyHelper.getMaxEP(k_Living));
    }

    /** Adds the visuals' camera shake, unless a cutscene is running. */
    private static void camera(ViewportEvent.ComputeCameraAngles event)
    {
        // Shake is skipped while a cutscene runs, so it never adds to cutscene camera angles.
        if (current() && !EwigkeitCutscene.running())
        {
            final Vec3 eye = event.getCamera().getPosition();
            // The returned array holds pitch, yaw and roll offsets in that order, added onto the
            // event's angles.
            final float[] k_Shake = EwigkeitVisuals.shake(eye.x, eye.y, eye.z, (float) event.getPartialTick());
            event.setPitch(event.getPitch() + k_Shake[0]);
            event.setYaw(event.getYaw() + k_Shake[1]);
            event.setRoll(event.getRoll() + k_Shake[2]);
        }
    }

    private EwigkeitRender() {}
}
