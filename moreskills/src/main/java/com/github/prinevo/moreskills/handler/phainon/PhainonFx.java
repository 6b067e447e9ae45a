/*
 * Sends visual-effect payloads from the server and supplies geometry and text helpers for them.
 * The Entity overload turns the entity into its id (0 for null) with age 0 and forwards to the int
 * overload. That overload clamps the values and calls PhainonVfxPayload.send. stop sends the same
 * kind with a life of 0 at the owner's position. flatForward and loadedReach give a horizontal
 * facing and an endpoint limited to loaded chunks.
 */
package com.github.prinevo.moreskills.handler.phainon;

import com.github.prinevo.moreskills.net.msg.PhainonVfxPayload;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class PhainonFx {
    public static void send(
        LivingEntity owner,
        int kind,
        Entity entity,
        Vec3 from,
        Vec3 to,
        float radius,
        int life,
        int seed
    ) {
        send(owner, kind, entity == null ? 0 : entity.getId(), from, to, radius, life, 0, seed);
    }

    public static void send(
        LivingEntity owner,
        int kind,
        int entity,
        Vec3 from,
        Vec3 to,
        float radius,
        int life,
        int age,
        int seed
    ) {
        // On a client level nothing is sent, so callers can use this from either side.
        if (!(owner.level() instanceof ServerLevel level)) return;
        PhainonVfxPayload.send(
            level,
            new PhainonVfxPayload(
                kind,
                owner.getId(),
                Math.max(0, entity),
                from.x,
                from.y,
                from.z,
                to.x,
                to.y,
                to.z,
                Math.max(0, radius),
                Math.max(0, Math.min(72_000, life)),
                Math.max(0, Math.min(72_000, age)),
                seed
            )
        );
    }

    public static void stop(LivingEntity owner, int kind, Entity entity) {
        Vec3 p = owner.position();
        // A life of 0 with radius 1 is the stop signal for that effect kind and entity.
        send(owner, kind, entity == null ? 0 : entity.getId(), p, p, 1f, 0, 0, 0);
    }

    public static Vec3 flatForward(LivingEntity owner) {
        Vec3 look = owner.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0, look.z);
        // Looking straight up or down leaves almost no horizontal component, so the result falls
        // back to +Z instead of normalizing a near-zero vector.
        return flat.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : flat.normalize();
    }

    public static boolean loaded(Level level, Vec3 point) {
        return level.hasChunkAt(BlockPos.containing(point));
    }

    // Walks toward the target in 8-block steps and stops at the last point whose chunk is loaded.
    public static Vec3 loadedReach(Level level, Vec3 from, Vec3 to) {
        Vec3 d = to.subtract(from);
        double length = d.length();
        // A zero-length span, or a target whose chunk is loaded, returns the target at once
        // without walking.
        if (length < 1.0E-6 || loaded(level, to)) return to;
        Vec3 step = d.scale(1 / length), last = from;
        // For example, with length 20 the samples are at 0, 8 and 16. If 16 is unloaded, the point
        // at 8 is returned. If from itself is unloaded, from is returned.
        for (double s = 0; s <= length; s += 8) {
            Vec3 p = from.add(step.scale(s));
            if (!loaded(level, p)) return last;
            last = p;
        }
        return last;
    }

    public static MutableComponent text(String text) {
        return Component.literal(text).withStyle(
            style -> style.withInsertion("phainon:0:name")
        );
    }

    private PhainonFx() {}
}
