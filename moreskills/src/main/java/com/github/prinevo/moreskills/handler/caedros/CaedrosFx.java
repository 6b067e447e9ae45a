/*
 * Holds the integer ids that tell clients which Caedros visual effect or pose to play, and wraps
 * building and sending CaedrosVfxPayload.Fx entries. fx builds one entry from an entity, two
 * points and numeric parameters. send delivers a batch to players around a point, and sendTo
 * delivers it to one player. pose is a shortcut that builds a POSE entry at the player's position
 * and sends it to the surrounding area.
 */
package com.github.prinevo.moreskills.handler.caedros;

import com.github.prinevo.moreskills.net.msg.CaedrosVfxPayload;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * The effect kinds and pose ids of Caedros's visual effects, and the server-side
 * senders that put them on the wire as {@link CaedrosVfxPayload.Fx} entries.
 */
public final class CaedrosFx {

    // ------------------------------------------------------------------
    // kinds
    // ------------------------------------------------------------------

    /** The aura around Caedros. */
    public static final int AURA = 0;
    /** A form switch. {@link CaedrosForms#switchForm} */
    public static final int FORM_SWITCH = 1;
    /** The Instinct streak, also used by the SERPENT dash. */
    public static final int INSTINCT = 2;
    /**
     * Kind ids run contiguously from 0. MAX_KIND is tied to POSE, so a kind numbered above POSE
     * needs MAX_KIND moved with it.
     */
    public static final int SERPENTINE = 3;
    public static final int DOWNFALL_RISE = 4;
    public static final int DOWNFALL_SLAM = 5;
    public static final int OVERTURE_GLARE = 6;
    public static final int OVERTURE_KICK = 7;
    public static final int BLITZ_PULL = 8;
    public static final int BLITZ_STOMP = 9;
    public static final int PLAGUE_WHIRL = 10;
    public static final int WORLD_CUT = 11;
    public static final int CONQUEST_SLAM = 12;
    public static final int CONQUEST_DASH = 13;
    public static final int BANG = 14;
    public static final int FORM_STORM = 15;
    public static final int WEAPON = 16;
    public static final int BLOOD = 17;
    public static final int BLIGHT = 18;
    public static final int WITNESS = 19;
    public static final int CENSOR = 20;
    public static final int UNTOUCHABLE = 21;
    public static final int CHAINS = 22;
    /** The SERPENT cacophony overlay, sent only to Caedros himself. */
    public static final int CACOPHONY = 23;
    /** A posed moment ({@link #pose}); the key field carries the pose id. */
    public static final int POSE = 24;

    /** The highest valid kind id. */
    public static final int MAX_KIND = POSE;

    // ------------------------------------------------------------------
    // poses
    // ------------------------------------------------------------------

    public static final int POSE_INSTINCT = 1;
    /**
     * Pose ids are their own numbering, starting at 1. They travel in the skill field of a POSE
     * entry and are not kinds.
     */
    public static final int POSE_Q_DASH = 2;
    public static final int POSE_SERPENTINE = 3;
    public static final int POSE_SCREAM = 4;
    public static final int POSE_AXE_KICK = 5;
    public static final int POSE_DOWNFALL_STOMP = 6;
    public static final int POSE_GLARE = 7;
    public static final int POSE_HEEL_KICK = 8;
    public static final int POSE_GRASP = 9;
    public static final int POSE_STOMP_FLURRY = 10;
    public static final int POSE_EXECUTE = 11;
    public static final int POSE_HALBERD_SPIN = 12;
    public static final int POSE_WORLD_CUT = 13;
    public static final int POSE_LEAP = 14;
    public static final int POSE_CONQUEST_SLAM = 15;
    public static final int POSE_CONQUEST_DASH = 16;
    public static final int POSE_CONQUEST_FINAL = 17;
    public static final int POSE_BANG = 18;
    public static final int POSE_FORM_RUN = 19;

    /**
     * Send a posed moment centred on {@code player}. The duration is clamped to
     * 0..72000 ticks and the tier to at least 0.
     */
    public static void pose(ServerPlayer player, int poseId, int durationTicks, int param) {
        Vec3 p = player.position();
        // Origin and target are both the player's position and the radius is 0. The skill field
        // carries poseId, life carries the clamped duration, param carries the tier, and seed is
        // 0. For example, a duration of 100000 becomes 72000 and a param of -3 becomes 0.
        send(player.serverLevel(), p, new CaedrosVfxPayload.Fx(CaedrosFx.POSE,
            player.getId(), poseId,
            p.x, p.y, p.z, p.x, p.y, p.z, 0f,
            Math.max(0, Math.min(72_000, durationTicks)), Math.max(0, param),
            0));
    }

    /** An effect entry from {@code origin} to {@code target}; a null {@code who} is sent as id -1. */
    public static CaedrosVfxPayload.Fx fx(int kind, Entity who, int skill,
                                          Vec3 origin, Vec3 target,
                                          float radius, int life, int param, int seed) {
        // Arguments map in constructor order: kind, entity id, skill, origin x/y/z, target x/y/z,
        // radius, life, param, seed.
        return new CaedrosVfxPayload.Fx(kind, who == null ? -1 : who.getId(), skill,
            origin.x, origin.y, origin.z, target.x, target.y, target.z, radius, life, param, seed);
    }

    /** Send effects to the players around {@code centre}. */
    public static void send(ServerLevel level, Vec3 centre, CaedrosVfxPayload.Fx... fxs) {
        // List.of copies the varargs into an unmodifiable list and throws on a null entry.
        CaedrosVfxPayload.send(level, centre, List.of(fxs));
    }

    /** Send effects to one player only. */
    public static void sendTo(ServerPlayer player, CaedrosVfxPayload.Fx... fxs) {
        // Only this player receives the entries, which keeps overlays such as the cacophony out of
        // other players' view.
        CaedrosVfxPayload.sendTo(player, List.of(fxs));
    }

    private CaedrosFx() {}
}
