/*
 * Scores candidate targets, picks flanking points that lead a moving target, nudges clone velocity
 * toward or around the target and times strikes. Scores are squared distances minus bonuses, so
 * the caller prefers the lowest value. Several clones stay apart because the flank side, the orbit
 * direction and the strike tick all depend on each clone's entity id. approachPoint and
 * interceptBlock both go through tacticalPoint and give the same spot, as a vector or as a block.
 */
package com.github.prinevo.moreskills.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Local combat ranking and positioning for summoned Ars Weiss clones.
 *
 * Target scores combine distance, player targets, query relevance, mobs attacking the owner,
 * low health and Tensura-specific matches; a lower score is a better target.
 */
public final class ArsWeissCloneCombatTactics {
    private ArsWeissCloneCombatTactics() {
    }

    public static double targetScore(ArsWeissCloneEntity clone, ServerPlayer owner, LivingEntity target, String query) {
        // Because the base is squared distance, bonuses are in squared blocks: a player 80 blocks
        // away scores 6400 − 8000 = −1600 and wins over a mob 10 blocks away at 100.
        double score = target.distanceToSqr(clone);
        ResourceLocation typeId = BuiltInRegistries.ENTITY_TYPE.getKey(target.getType());
        String typeName = typeId == null ? "" : typeId.toString().toLowerCase();
        String displayName = target.getName().getString().toLowerCase();
        String wanted = query == null ? "" : query.toLowerCase();

        if (target instanceof Player) {
            score -= 8000.0;
        }
        // A blank query gives no bonus; otherwise the query matches as a lowercase substring of
        // the display name or the registry id.
        if (!wanted.isBlank() && (displayName.contains(wanted) || typeName.contains(wanted))) {
            score -= 6000.0;
        }
        if (target instanceof Mob mob && mob.getTarget() == owner) {
            score -= 2500.0;
        }
        // For example, 6 of 20 health is under the 35% cutoff of 7 and earns the bonus.
        if (target.getHealth() < target.getMaxHealth() * 0.35F) {
            score -= 900.0;
        }
        // Whatever the Tensura support returns for the lowercased query is subtracted, so a
        // positive value makes the target more attractive.
        score -= ArsWeissCloneTensuraSupport.tensuraEntityQueryScore(target, wanted);
        return score;
    }

    /**
     * Choose a flanking point instead of walking the clone directly inside the target's hitbox.
     * The offset side is stable per-clone, so multiple clones spread around the target.
     */
    public static Vec3 approachPoint(ArsWeissCloneEntity clone, ServerPlayer owner, LivingEntity target) {
        boolean playerTarget = target instanceof Player;
        return tacticalPoint(clone, owner, target, playerTarget);
    }

    public static Vec3 tacticalPoint(ArsWeissCloneEntity clone, ServerPlayer owner, LivingEntity target, boolean playerTarget) {
        Vec3 targetPos = target.position();
        Vec3 targetMotion = target.getDeltaMovement();
        // Leads the target by 7 ticks of its current velocity if it is a player, or by 4
        // otherwise.
        Vec3 predicted = targetPos.add(targetMotion.scale(playerTarget ? 7.0 : 4.0));

        Vec3 toTarget = clone.position().subtract(targetPos);
        // If the clone stands on the target, the owner's side is used instead, and then the +X
        // axis, so the perpendicular below never normalizes a zero vector.
        if (toTarget.lengthSqr() < 0.01) {
            toTarget = owner.position().subtract(targetPos);
        }
        if (toTarget.lengthSqr() < 0.01) {
            toTarget = new Vec3(1.0, 0.0, 0.0);
        }

        // Rotates the horizontal offset 90° in the XZ plane to get the flank direction.
        Vec3 side = new Vec3(-toTarget.z, 0.0, toTarget.x).normalize();
        // Even entity ids flank on one side and odd ids on the other.
        double side2 = (clone.getId() & 1) == 0 ? 1.0 : -1.0;
        double standoff = playerTarget ? 3.6 : 2.4;
        // A mob already targeting this clone is kept 1.25 blocks farther off.
        if (target instanceof Mob mob && mob.getTarget() == clone) {
            standoff += 1.25;
        }
        Vec3 point = predicted.add(side.scale(side2 * standoff));
        // Height is the target's current Y, not the predicted one, because only horizontal motion
        // is led.
        return new Vec3(point.x, target.getY(), point.z);
    }

    /**
     * Movement bias toward the target that backs off when too close and adds a small sideways
     * orbit vector whose direction alternates every second.
     */
    public static void applyCombatMotion(ArsWeissCloneEntity clone, ServerPlayer owner, LivingEntity target) {
        Vec3 toTarget = target.position().subtract(clone.position());
        Vec3 flat = new Vec3(toTarget.x, 0.0, toTarget.z);
        if (flat.lengthSqr() < 0.001) {
            return;
        }

        Vec3 dir = flat.normalize();
        // Since + binds tighter than &, the sign comes from the parity of (seconds alive + id): id
        // 3 at tick 40 gives (2 + 3) & 1 = 1, so the orbit is −0.05.
        Vec3 side = new Vec3(-dir.z, 0.0, dir.x).scale(((clone.tickCount / 20) + clone.getId() & 1) == 0 ? 0.05 : -0.05);
        // 2.25 is 1.5 blocks squared: closer than that pushes the clone back by 0.08; otherwise it
        // pulls in by 0.035.
        double closePush = clone.distanceToSqr(target) < 2.25 ? -0.08 : 0.035;
        clone.setDeltaMovement(clone.getDeltaMovement().add(dir.scale(closePush)).add(side));
        // Flags the entity so the changed velocity is sent to clients.
        clone.hurtMarked = true;
    }

    public static boolean shouldStrike(ArsWeissCloneEntity clone, LivingEntity target, boolean playerTarget) {
        double dist = clone.distanceToSqr(target);
        int rhythm = playerTarget ? 6 : 8;
        // Reach is 3.5 blocks (12.25 squared) for players and 3 blocks otherwise; the strike lands
        // only when tickCount mod rhythm equals id mod rhythm, e.g. id 13 with rhythm 8 strikes on
        // ticks 5, 13, 21 and so on.
        return dist <= (playerTarget ? 12.25 : 9.0) && clone.tickCount % rhythm == Math.floorMod(clone.getId(), rhythm);
    }

    public static BlockPos interceptBlock(ArsWeissCloneEntity clone, ServerPlayer owner, LivingEntity target, boolean playerTarget) {
        Vec3 point = tacticalPoint(clone, owner, target, playerTarget);
        return BlockPos.containing(point.x, target.getY(), point.z);
    }
}
