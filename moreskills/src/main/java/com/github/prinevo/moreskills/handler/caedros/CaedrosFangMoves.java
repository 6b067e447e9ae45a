/*
 * Runs the server side of the Caedros Fang combat moves: a one-shot Instinct shockwave that
 * switches to a random ready mode, and four multi-stage moves (Serpentine dashes, Downfall lift
 * and slam, Overture glare and kick, Crazed Blitz pull and stomp chain). Each public move method
 * is called on a cast and reads or advances per-player fields in CaedrosState, such as stage
 * numbers, recast-window ends, delayed-action ticks and entity-id collections. tick() must be
 * called every server tick to fire delayed kicks, hold suspended or stunned targets, run the stomp
 * chain and start cooldowns when windows lapse. reset() puts any move in progress on its full
 * cooldown and clears that state. Visuals go out through CaedrosFx packets and sounds through
 * Caedros helpers.
 */
package com.github.prinevo.moreskills.handler.caedros;

import com.github.prinevo.moreskills.net.msg.CaedrosVfxPayload;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.particle.TensuraParticleUtils;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Static-only holder; every per-player value lives in the CaedrosState from Caedros.state, so the
 * methods share no state of their own.
 */
public final class CaedrosFangMoves {

    // =======================================================================
    // Instinct: frontal shockwave, then switch to a random ready Fang mode
    // (modes 0 and 8 excluded).
    // =======================================================================

    public static void instinct(ServerPlayer player, ManasSkillInstance instance) {
        ServerLevel level = player.serverLevel();
        CaedrosState state = Caedros.state(player);
        long now = level.getGameTime();
        // Instinct has its own game-time gate instead of a skill-instance cooldown slot, so it is
        // checked against instinctReadyAt before any work is done.
        if (now < state.instinctReadyAt) return;

        // Ready modes, excluding 0 and 8, not on cooldown…
        List<Integer> ready = new ArrayList<>();
        // Builds the candidate list for the later random switch; a mode qualifies only if it is
        // neither 0 nor 8 and its own cooldown slot is free.
        for (int mode : Caedros.FANG_MODES) {
            if (mode == 0 || mode == 8) continue;
            if (instance.onCoolDown(mode)) continue;
            ready.add(mode);
        }
        // With no candidate the method returns before stamping the cooldown, so a failed Instinct
        // costs nothing and fires no shockwave.
        if (ready.isEmpty()) return;

        var cfg = Caedros.cfg();
        // The cooldown is stamped only once the cast is known to go ahead.
        state.instinctReadyAt = now + cfg.instinctCooldownTicks.get();

        // …fire a wide frontal shockwave along the look direction…
        Vec3 look = player.getLookAngle().normalize();
        // The origin sits at 55% of the hitbox height rather than at the true eye position, so the
        // lane runs roughly through the chest.
        Vec3 eye = player.position().add(0, player.getBbHeight() * 0.55, 0);
        double range = cfg.instinctRange.get();
        double width = cfg.instinctWidth.get();
        Vec3 end = eye.add(look.scale(range));
        // Candidates come from a sphere of radius range around the lane midpoint; each is then
        // tested against the widening lane geometry below.
        for (LivingEntity e : Caedros.around(player, eye.add(look.scale(range * 0.5)), range)) {
            Vec3 rel = Caedros.center(e).subtract(eye);
            double along = rel.dot(look);
            // along is the projection of the target centre onto the look direction, so targets
            // behind the player or past the lane end are dropped.
            if (along < 0 || along > range) continue;
            // cone widens with distance
            double frac = along / range;
            // Allowed sideways distance grows from 35% of width at the origin to the full width at
            // the far end, plus half the target's hitbox; e.g. width 4, range 10, along 5 gives 4
            // × 0.675 = 2.7, plus 0.3 for a 0.6-wide target, so 3.0.
            double allowed = width * (0.35 + 0.65 * frac) + e.getBbWidth() * 0.5;
            if (rel.subtract(look.scale(along)).length() > allowed) continue;
            CaedrosDamage.hit(player, e, cfg.instinctDamage.get(), CaedrosDamage.GENERIC, cfg.blightPerHit.get());
            // Knockback is added to the target's current velocity with a fixed 0.3 upward kick;
            // hurtMarked makes the server push the new velocity to clients.
            e.setDeltaMovement(e.getDeltaMovement().add(look.scale(cfg.instinctKnockback.get())).add(0, 0.3, 0));
            e.hurtMarked = true;
        }

        CaedrosFx.send(level, eye, CaedrosFx.fx(2, player, 0, eye, end,
                (float) width, 14, 0, Caedros.seed(level)));
        CaedrosFx.pose(player, 1, 12, 0);

        Caedros.sound(level, player.position(), SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), 1.6F, 0.55F);
        Caedros.sound(level, player.position(), SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.4F, 0.5F);
        Caedros.sound(level, eye, SoundEvents.WARDEN_SONIC_BOOM, 0.9F, 1.35F);
        Caedros.sound(level, eye.add(look.scale(range * 0.5)), SoundEvents.LIGHTNING_BOLT_IMPACT, 0.9F, 1.3F);
        level.sendParticles(ParticleTypes.SONIC_BOOM, eye.x + look.x * 2.0, eye.y + look.y * 2.0,
                eye.z + look.z * 2.0, 1, 0, 0, 0, 0);

        // …then switch to a random ready mode.
        int pick = ready.get(player.getRandom().nextInt(ready.size()));
        Caedros.setSlotMode(player, pick);
        // The boolean true shows the message on the action bar instead of in chat; the mode name
        // comes from the translation key built by modeKey.
        player.displayClientMessage(Component.literal("Instinct: ").withStyle(ChatFormatting.DARK_RED)
                .append(Component.translatable("tensuramoreskills.skill.mode.caedros." + modeKey(pick))
                        .withStyle(ChatFormatting.RED)), true);
    }

    /**
     * Maps a mode number to the suffix of its translation key; 0 and any unknown number fall
     * through to the default suffix.
     */
    public static String modeKey(int mode) {
        return switch (mode) {
            case 1 -> "serpentine";
            case 2 -> "downfall";
            case 3 -> "overture";
            case 4 -> "crazed_blitz";
            case 5 -> "plague";
            case 6 -> "conquest";
            case 7 -> "form";
            case 8 -> "aspect";
            default -> "fang_serpent";
        };
    }

    // =======================================================================
    // Mode 1 — Miracle Serpent (three-stage dash combo). The cooldown starts
    // after the third dash or when the recast window lapses.
    //   1 pull + chain · 2 heavy debuffs · 3 void damage
    // =======================================================================

    public static void serpentine(ServerPlayer player, ManasSkillInstance instance, ServerLevel level) {
        CaedrosState state = Caedros.state(player);
        long now = level.getGameTime();
        // A recast inside the window advances the combo, otherwise it restarts at 1; e.g. stage 1
        // stored and now within serpentineWindowEnd gives stage 2, but the same recast after the
        // window gives stage 1 again.
        int stage = (state.serpentineStage > 0 && now <= state.serpentineWindowEnd) ? state.serpentineStage + 1 : 1;

        // The dash runs first so the stage number it receives decides its on-hit effect, trail and
        // sounds.
        serpentineDash(player, level, stage);
        instance.addMasteryPoint(player);

        // The third dash closes the combo and starts the slot-1 cooldown at once; earlier stages
        // instead open a recast window that tick() turns into the same cooldown if it lapses.
        if (stage >= 3) {
            state.serpentineStage = 0;
            instance.setCoolDown(Caedros.cfg().serpentineCooldownSeconds.get(), 1);
        } else {
            state.serpentineStage = stage;
            state.serpentineWindowEnd = now + Caedros.cfg().serpentineRecastWindowTicks.get();
        }
    }

    private static void serpentineDash(ServerPlayer player, ServerLevel level, int stage) {
        var cfg = Caedros.cfg();
        // On the ground the dash stays horizontal; in the air it follows the full look vector, so
        // it can climb or dive.
        Vec3 dir = player.onGround() ? Caedros.flatLook(player) : player.getLookAngle().normalize();
        Vec3 start = player.position();
        // dashEnd walks the path in half-block steps, so the blink stops short of the first wall
        // instead of passing through it.
        Vec3 end = dashEnd(player, dir, cfg.serpentineDistance.get());
        double h = player.getBbHeight() * 0.5;
        // Both ends are lifted to mid-hitbox height; the hit test, midpoint, effects and trail all
        // use this raised segment while the teleport uses the feet-level end.
        Vec3 aS = start.add(0, h, 0), bS = end.add(0, h, 0);
        Vec3 mid = aS.lerp(bS, 0.5);

        // Teleport and a small 0.25-scaled carry-over velocity, flagged so the client receives it;
        // fall distance is cleared so a dash out of a fall does not bring fall damage.
        player.teleportTo(end.x, end.y, end.z);
        player.setDeltaMovement(dir.scale(0.25));
        player.hurtMarked = true;
        player.fallDistance = 0;

        double radius = cfg.serpentineRadius.get();
        List<Chain> chains = new ArrayList<>();

        // The box around the segment, inflated by radius plus one, is only a coarse search; the
        // predicate keeps targets whose centre lies within radius plus half their width of the
        // segment itself.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(aS, bS).inflate(radius + 1.0),
                t -> Caedros.canAffect(player, t)
                        && Caedros.segmentDistance(Caedros.center(t), aS, bS) <= radius + t.getBbWidth() * 0.5)) {
            CaedrosDamage.hit(player, e, cfg.serpentineDamage.get(), CaedrosDamage.GENERIC, cfg.blightPerHit.get());
            // Targets killed by the base hit get no stage effect and no chain.
            if (!e.isAlive()) continue;
            switch (stage) {
                case 1 -> {
                    // pull toward the dash midpoint and tether (at most 12 chains)
                    Vec3 pull = mid.subtract(Caedros.center(e));
                    double dist = pull.length();
                    if (dist > 0.5) {
                        // Pull speed scales with distance and is capped; e.g. 4 blocks away gives
                        // 1.4, while 8 blocks would give 2.8 and is clamped to 2.2; targets within
                        // 0.5 are not moved.
                        double power = Math.min(2.2, dist * 0.35);
                        e.setDeltaMovement(pull.normalize().scale(power).add(0, 0.15, 0));
                        e.hurtMarked = true;
                    }
                    // Only the first 12 targets get a chain, which bounds the effect entries added
                    // to the packet.
                    if (chains.size() < 12) chains.add(new Chain(e));
                }
                case 2 -> heavyDebuffs(e);
                // Stage 3 and anything above falls here and adds flat void damage on top of the
                // regular hit.
                default -> {
                    // flat void damage
                    CaedrosDamage.hitFlat(player, e, cfg.serpentineVoidDamage.get().floatValue(), CaedrosDamage.VOID, 0);
                }
            }
        }

        // Dash trail and chain tethers go out in one packet
        double length = aS.distanceTo(bS);
        // The trail entry and every chain entry are collected so one CaedrosFx.send call covers
        // them all.
        List<CaedrosVfxPayload.Fx> batch = new ArrayList<>();
        batch.add(CaedrosFx.fx(3, player, stage, aS, bS,
                (float) radius, 24, stage, Caedros.seed(level)));
        CaedrosFx.pose(player, 3, 10, stage);
        // chain tethers from the midpoint
        for (Chain ch : chains) {
            // Each chain runs from the dash midpoint to the target's current centre, after the
            // pull velocity has been set.
            batch.add(CaedrosFx.fx(22, player, ch.e.getId(), mid,
                    Caedros.center(ch.e), 0.3f, 14, 0, Caedros.seed(level)));
        }
        CaedrosFx.send(level, mid, batch.toArray(new CaedrosVfxPayload.Fx[0]));
        // particle trail along the dash line
        for (double d = 0; d <= length; d += 2.0) {
            Vec3 p = aS.add(bS.subtract(aS).normalize().scale(d));
            level.sendParticles(TensuraParticleTypes.DARK_RED_LIGHTNING_SPARK.get(),
                    p.x, p.y, p.z, 2, 0.2, 0.3, 0.2, 0.0);
            if (stage == 2) {
                level.sendParticles(TensuraParticleTypes.FALLING_ACID.get(), p.x, p.y, p.z, 1, 0.3, 0.2, 0.3, 0.0);
            }
        }

        // Every stage shares the teleport, impact and sweep sounds at start and end; the sweep
        // pitch rises 0.08 per stage, and each stage adds its own extra layer.
        switch (stage) {
            case 1 -> {
                Caedros.sound(level, start, SoundEvents.ENDERMAN_TELEPORT, 1.2f, 0.5f);
                Caedros.sound(level, start, SoundEvents.LIGHTNING_BOLT_IMPACT, 1.2f, 0.7f);
                Caedros.sound(level, end, SoundEvents.PLAYER_ATTACK_SWEEP, 1.6f, 0.5f + stage * 0.08f);
                Caedros.sound(level, mid, SoundEvents.CHAIN_BREAK, 2.0f, 0.6f);
                Caedros.sound(level, mid, SoundEvents.ZOMBIE_ATTACK_IRON_DOOR, 1.2f, 0.5f);
                Caedros.soundLater(level, mid, SoundEvents.CHAIN_PLACE, 1.6f, 0.5f, 3);
            }
            case 2 -> {
                Caedros.sound(level, start, SoundEvents.ENDERMAN_TELEPORT, 1.2f, 0.5f);
                Caedros.sound(level, start, SoundEvents.LIGHTNING_BOLT_IMPACT, 1.2f, 0.7f);
                Caedros.sound(level, end, SoundEvents.PLAYER_ATTACK_SWEEP, 1.6f, 0.5f + stage * 0.08f);
                Caedros.sound(level, mid, SoundEvents.WITHER_SHOOT, 1.4f, 0.5f);
                Caedros.sound(level, mid, SoundEvents.ELDER_GUARDIAN_CURSE, 0.9f, 0.8f);
            }
            default -> {
                Caedros.sound(level, start, SoundEvents.ENDERMAN_TELEPORT, 1.2f, 0.5f);
                Caedros.sound(level, start, SoundEvents.LIGHTNING_BOLT_IMPACT, 1.2f, 0.7f);
                Caedros.sound(level, end, SoundEvents.PLAYER_ATTACK_SWEEP, 1.6f, 0.5f + stage * 0.08f);
                Caedros.sound(level, end, SoundEvents.WARDEN_SONIC_BOOM, 2.4f, 0.55f);
                Caedros.sound(level, end, SoundEvents.GENERIC_EXPLODE.value(), 2.2f, 0.55f);
                Caedros.sound(level, mid, SoundEvents.TRIDENT_THUNDER.value(), 2.4f, 0.5f);
                Caedros.soundLater(level, mid, SoundEvents.RESPAWN_ANCHOR_DEPLETE, 1.8f, 0.45f, 4);
                Caedros.soundLater(level, mid, SoundEvents.LIGHTNING_BOLT_THUNDER, 2.4f, 0.55f, 10);
            }
        }
    }

    /** Target tethered by a stage-one dash. */
    private record Chain(LivingEntity e) {
    }

    /**
     * Applies a random set of distinct debuffs to one target, all with the configured duration and
     * amplifier.
     */
    private static void heavyDebuffs(LivingEntity e) {
        var cfg = Caedros.cfg();
        int ticks = cfg.serpentineDebuffTicks.get();
        int amp = cfg.serpentineDebuffAmplifier.get();
        // Copied into an ArrayList because List.of is immutable and entries are removed as they
        // are picked.
        List<Runnable> pool = new ArrayList<>(List.of(
                () -> Caedros.effect(e, TensuraMobEffects.INFECTION, ticks, amp),
                () -> Caedros.effect(e, TensuraMobEffects.CURSE, ticks, amp),
                () -> Caedros.effect(e, TensuraMobEffects.FRAGILITY, ticks, amp),
                () -> Caedros.effect(e, TensuraMobEffects.CORROSION, ticks, amp),
                () -> Caedros.effect(e, TensuraMobEffects.MAGIC_INTERFERENCE, ticks, amp),
                () -> Caedros.effect(e, TensuraMobEffects.BURDEN, ticks, amp),
                () -> Caedros.effect(e, TensuraMobEffects.BLACK_BURN, ticks, Math.min(2, amp)),
                () -> Caedros.effect(e, TensuraMobEffects.SOUL_DRAIN, ticks, Math.min(2, amp)),
                () -> Caedros.effect(e, TensuraMobEffects.OPPRESSION, ticks, Math.min(2, amp)),
                () -> Caedros.effect(e, TensuraMobEffects.INSANITY, ticks, amp),
                () -> Caedros.effect(e, MobEffects.WITHER, ticks, amp),
                () -> Caedros.effect(e, MobEffects.WEAKNESS, ticks, amp)));
        // Picks without replacement: each pick removes and runs one random entry, so nothing
        // repeats, and a pick count above 12 stops once the pool is empty; a count of 0 applies
        // nothing.
        for (int i = 0; i < cfg.serpentineDebuffPicks.get() && !pool.isEmpty(); i++) {
            pool.remove(e.getRandom().nextInt(pool.size())).run();
        }
    }

    /** Furthest unobstructed point along the dash path (blink stops at walls). */
    public static Vec3 dashEnd(ServerPlayer player, Vec3 dir, double distance) {
        // Probes the player's current bounding box, shifted along dir, and returns feet-level
        // positions.
        ServerLevel level = player.serverLevel();
        Vec3 start = player.position();
        AABB box = player.getBoundingBox();
        Vec3 end = start;
        // Tests every 0.5 blocks up to distance; a distance of 8 means up to 16 probes, and a
        // distance under 0.5 leaves end at start.
        for (double d = 0.5; d <= distance; d += 0.5) {
            Vec3 offset = dir.scale(d);
            // Stops at the first blocked probe, so end keeps the last free offset and the player
            // is never placed inside a block; if the very first probe is blocked, no movement
            // happens.
            if (!level.noCollision(player, box.move(offset))) break;
            end = start.add(offset);
        }
        return end;
    }

    // =======================================================================
    // Mode 2 — Downfall. Cast: roar that fears everything nearby. After the
    // scream delay the ground kicks up: targets are damaged, lifted and held
    // in the air (optionally tearing up terrain as falling blocks). Recast
    // while suspended: slam them down for damage and crippling effects.
    // =======================================================================

    public static void downfall(ServerPlayer player, ManasSkillInstance instance, ServerLevel level) {
        // Downfall stages: 0 idle, 1 roar cast and waiting for the kick, 2 targets suspended and
        // waiting for the slam recast.
        CaedrosState state = Caedros.state(player);
        long now = level.getGameTime();

        // A recast during suspension slams at once; the time check covers the ticks before tick()
        // has noticed that the suspension ended.
        if (state.downfallStage == 2 && now <= state.downfallSuspendEnd) {
            downfallSlam(player, instance, level, state);
            return;
        }
        // A recast during the roar delay, or in stage 2 after the window but before tick() resets
        // it, does nothing.
        if (state.downfallStage != 0) return;

        // Cast: warning roar — fear everything near; the kick follows after the scream delay.
        state.downfallStage = 1;
        // tick() watches downfallKickAt and runs downfallKick when game time reaches it.
        state.downfallKickAt = now + Caedros.cfg().downfallScreamTicks.get();
        CaedrosFx.pose(player, 4, Caedros.cfg().downfallScreamTicks.get() + 4, 0);
        Caedros.sound(level, player.position(), SoundEvents.WARDEN_ROAR, 3.0f, 0.6f);
        Caedros.sound(level, player.position(), SoundEvents.RAVAGER_ROAR, 2.0f, 0.5f);
        Caedros.sound(level, player.position(), SoundEvents.ENDER_DRAGON_GROWL, 1.6f, 0.5f);
        Caedros.sound(level, player.position(), SoundEvents.SCULK_SHRIEKER_SHRIEK, 1.2f, 0.6f);
        // The inhale is scheduled 8 ticks before the kick, but never earlier than one tick out.
        Caedros.soundLater(level, player.position(), SoundEvents.BREEZE_INHALE, 2.0f, 0.5f,
                Math.max(1, Caedros.cfg().downfallScreamTicks.get() - 8));
        // Fear lasts a fixed 60 ticks in a fixed 16-block radius, independent of the configured
        // downfall radius.
        for (LivingEntity e : Caedros.around(player, player.position(), 16.0)) {
            Caedros.effect(e, TensuraMobEffects.FEAR, 60, 1);
        }
        level.sendParticles(ParticleTypes.SONIC_BOOM, player.getX(), player.getEyeY(), player.getZ(), 1, 0, 0, 0, 0);
        instance.addMasteryPoint(player);
    }

    // Ground kick: damage and lift everything in the radius, then hold it aloft.
    private static void downfallKick(ServerPlayer player, ManasSkillInstance instance,
            ServerLevel level, CaedrosState state, long now) {
        var cfg = Caedros.cfg();
        double radius = cfg.downfallRadius.get();
        BlockPos feet = player.blockPosition();
        // The epicentre uses the player's exact X and Z but the whole-block Y of the feet, and is
        // stored so the later slam centres on the same spot.
        Vec3 center = new Vec3(player.getX(), feet.getY(), player.getZ());
        state.downfallCenter = center;
        // Cleared so targets from an earlier cast are not held or slammed again.
        state.suspended.clear();

        int time = cfg.downfallSuspendTicks.get();
        // The box reaches only half the radius vertically; the predicate then keeps a flat disc by
        // horizontal distance, so targets far above or below are ignored.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(center, center).inflate(radius, radius * 0.5, radius),
                t -> Caedros.canAffect(player, t) && horizontal(t.position(), center) <= radius)) {
            CaedrosDamage.hit(player, e, cfg.downfallRiseDamage.get(), CaedrosDamage.GENERIC, cfg.blightPerHit.get());
            if (!e.isAlive()) continue;
            // Each survivor's hold height is its current Y plus the configured lift plus a random
            // 0 to 1.5, which spreads the suspended targets vertically.
            state.suspended.put(e.getId(), e.getY() + cfg.downfallLiftHeight.get() + e.getRandom().nextDouble() * 1.5);
            e.setDeltaMovement(0, 0.9, 0);
            e.hurtMarked = true;
        }

        // Ground displacement: lift terrain columns as falling blocks.
        if (cfg.downfallDisplaceBlocks.get()) {
            displaceGround(player, instance, level, center, radius);
        }

        CaedrosFx.send(level, center, CaedrosFx.fx(4, player, 0, center, center,
                (float) radius, time, 0, Caedros.seed(level)));
        CaedrosFx.pose(player, 5, 16, 0);
        // double shockwave rolling outward
        ring(level, center.add(0, 0.2, 0), radius * 0.3, 24);
        ring(level, center.add(0, 0.2, 0), radius * 0.7, 36);
        Caedros.sound(level, center, SoundEvents.MACE_SMASH_GROUND_HEAVY, 3.0f, 0.5f);
        Caedros.sound(level, center, SoundEvents.GENERIC_EXPLODE.value(), 3.0f, 0.45f);
        Caedros.sound(level, center, SoundEvents.WARDEN_SONIC_BOOM, 1.8f, 0.4f);
        Caedros.sound(level, center, SoundEvents.LIGHTNING_BOLT_IMPACT, 2.2f, 0.5f);
        Caedros.soundLater(level, center, SoundEvents.ANVIL_LAND, 1.6f, 0.4f, 4);
        Caedros.soundLater(level, center, SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), 2.0f, 0.4f, 6);

        // Stage 2 lasts downfallSuspendTicks; tick() holds targets until downfallSuspendEnd, and a
        // recast before then slams them.
        state.downfallStage = 2; // suspension — the recast slams
        state.downfallSuspendEnd = now + time;
    }

    // Launch random surface blocks within the radius as falling blocks, subject
    // to the griefing checks.
    private static void displaceGround(ServerPlayer player, ManasSkillInstance instance,
                                       ServerLevel level, Vec3 center, double radius) {
        // Each attempt samples one surface column; skipped attempts are not retried, so fewer
        // blocks than the count may move.
        int count = Caedros.cfg().downfallDisplacedBlockCount.get();
        for (int i = 0; i < count; i++) {
            // sqrt for even disc distribution
            double r = radius * Math.sqrt(level.random.nextDouble());
            double a = level.random.nextDouble() * Math.PI * 2.0;
            int x = Mth.floor(center.x + Math.cos(a) * r);
            int z = Mth.floor(center.z + Math.sin(a) * r);
            // Columns in unloaded chunks are skipped so the heightmap lookup does not reach them.
            if (!level.isLoaded(new BlockPos(x, (int) center.y, z))) continue;
            // The heightmap gives the first free Y above the topmost motion-blocking non-leaf
            // block, so subtracting 1 lands on that block.
            int topY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
            // skip columns whose surface is more than 12 blocks off the epicentre height
            if (Math.abs(topY - center.y) > 12) continue;
            BlockPos pos = new BlockPos(x, topY, z);
            BlockState bs = level.getBlockState(pos);
            // Air, bedrock, barriers, block entities, unbreakable blocks (negative destroy speed)
            // and blocks holding fluid are left alone, and the grief check must also pass.
            if (bs.isAir() || bs.is(Blocks.BEDROCK) || bs.is(Blocks.BARRIER)) continue;
            if (bs.hasBlockEntity()) continue; // chests/furnaces stay home
            if (bs.getDestroySpeed(level, pos) < 0) continue;
            if (!bs.getFluidState().isEmpty()) continue;
            if (!Caedros.griefAllowed(instance, level, player, pos)) continue;
            // convert to a falling block launched upward
            FallingBlockEntity falling = FallingBlockEntity.fall(level, pos, bs);
            falling.setDeltaMovement(0, 0.55 + level.random.nextDouble() * 0.6, 0);
            falling.hurtMarked = true;
            // griefPost runs only after a block has actually been converted.
            Caedros.griefPost(instance, level, player, pos);
        }
    }

    // Recast: slam everything suspended downward — damage, cripple.
    private static void downfallSlam(ServerPlayer player, ManasSkillInstance instance,
            ServerLevel level, CaedrosState state) {
        var cfg = Caedros.cfg();
        Vec3 center = state.downfallCenter;
        for (var en : state.suspended.entrySet()) {
            // Ids that no longer resolve to a living entity are skipped, for example targets that
            // left the level or died during the suspension.
            if (!(level.getEntity(en.getKey()) instanceof LivingEntity e) || !e.isAlive()) continue;
            // The downward velocity is set before the damage, so the target is driven down even if
            // the hit kills it.
            e.setDeltaMovement(0, -3.5, 0);
            e.hurtMarked = true;
            CaedrosDamage.hit(player, e, cfg.downfallSlamDamage.get(), CaedrosDamage.GENERIC, cfg.blightPerHit.get());
            if (!e.isAlive()) continue;
            int t = cfg.downfallCrippleTicks.get();
            Caedros.effect(e, MobEffects.MOVEMENT_SLOWDOWN, t, 6);
            Caedros.effect(e, MobEffects.WEAKNESS, t, 2);
            Caedros.effect(e, TensuraMobEffects.MOVEMENT_INTERFERENCE, t, 2);
        }
        // Clearing here and returning to stage 0 also stops tick()'s suspension branch, which
        // would otherwise end the move a second time.
        state.suspended.clear();
        state.downfallStage = 0;

        CaedrosFx.send(level, center, CaedrosFx.fx(5, player, 0, center, center,
                cfg.downfallRadius.get().floatValue(), 30, 0, Caedros.seed(level)));
        CaedrosFx.pose(player, 6, 12, 0);
        ring(level, center.add(0, 0.2, 0), cfg.downfallRadius.get() * 0.5, 40);
        // heavy impact, then delayed thunder and explosion aftershocks
        Caedros.sound(level, center, SoundEvents.GENERIC_EXPLODE.value(), 3.5f, 0.4f);
        Caedros.sound(level, center, SoundEvents.WARDEN_SONIC_BOOM, 2.4f, 0.45f);
        Caedros.sound(level, center, SoundEvents.MACE_SMASH_GROUND_HEAVY, 3.5f, 0.45f);
        Caedros.sound(level, center, SoundEvents.ANVIL_LAND, 2.0f, 0.35f);
        Caedros.soundLater(level, center, SoundEvents.LIGHTNING_BOLT_THUNDER, 3.0f, 0.5f, 8);
        Caedros.soundLater(level, center, SoundEvents.GENERIC_EXPLODE.value(), 2.0f, 0.35f, 14);

        // A slam puts slot 2 on cooldown right away; without a slam, tick() applies the same
        // cooldown when the suspension expires.
        instance.setCoolDown(cfg.downfallCooldownSeconds.get(), 2);
        instance.addMasteryPoint(player);
    }

    /**
     * Distance in the XZ plane only, so height differences do not count against the downfall
     * radius.
     */
    private static double horizontal(Vec3 a, Vec3 b) {
        double dx = a.x - b.x, dz = a.z - b.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    // =======================================================================
    // Mode 3 — Overture of Ruin & Crown. Cast: glare at the aimed target and at
    // anything looking straight at you — they are stunned and held. Recast:
    // a short-delayed kick; if it connects, a shockwave lane damages, blights
    // and knocks back everything in front. No glare target → miss cooldown.
    // =======================================================================

    public static void overture(ServerPlayer player, ManasSkillInstance instance, ServerLevel level) {
        // Overture stages: 0 idle, 1 glare held with a kick recast open; overtureKickAt marks a
        // kick armed for a later tick.
        var cfg = Caedros.cfg();
        CaedrosState state = Caedros.state(player);
        long now = level.getGameTime();

        // A recast within the window arms the kick; it never re-glares while stage 1 holds.
        if (state.overtureStage == 1 && now <= state.overtureWindowEnd) {
            // Recast: arm the kick on a short delay.
            if (state.overtureKickAt == 0) {
                state.overtureKickAt = now + 5;
                CaedrosFx.pose(player, 8, 15, 0);
                Caedros.sound(level, player.position(), SoundEvents.PLAYER_ATTACK_SWEEP, 1.4f, 0.5f);
                Caedros.sound(level, player.position(), SoundEvents.MACE_SMASH_AIR, 1.5f, 0.55f);
                Caedros.sound(level, player.position(), SoundEvents.BREEZE_SHOOT, 1.0f, 0.5f);
            }
            return;
        }

        Vec3 eye = player.getEyePosition(), look = player.getLookAngle().normalize();
        Set<LivingEntity> glared = new LinkedHashSet<>();
        // The aimed target is the first entry of the insertion-ordered set, so it stays first in
        // the stun list.
        LivingEntity aimed = rayEntity(player, cfg.overtureRange.get());
        if (aimed != null) glared.add(aimed);
        // Plus anything staring at you face to face (mutual gaze)
        for (LivingEntity e : Caedros.around(player, player.position(), cfg.overtureLookRange.get())) {
            Vec3 toYou = eye.subtract(e.getEyePosition()).normalize();
            // A target glares back only if its view vector points almost straight at the player's
            // eyes (dot above 0.97, about 14 degrees off) and it has line of sight.
            if (e.getViewVector(1f).dot(toYou) > 0.97 && e.hasLineOfSight(player)) glared.add(e);
        }

        Caedros.sound(level, eye, SoundEvents.ELDER_GUARDIAN_CURSE, 1.4f, 0.55f);
        Caedros.sound(level, eye, SoundEvents.SCULK_SHRIEKER_SHRIEK, 0.9f, 0.5f);
        CaedrosFx.pose(player, 7, 24, 0);
        // With nobody glared, the beam effect is drawn to the first block hit and the short miss
        // cooldown starts on slot 3; the stage stays 0.
        if (glared.isEmpty()) {
            Vec3 end = blockEnd(player, eye, eye.add(look.scale(cfg.overtureRange.get())));
            CaedrosFx.send(level, eye, CaedrosFx.fx(6, player, -1, eye, end,
                    0.5f, 24, 0, Caedros.seed(level)));
            instance.setCoolDown(cfg.overtureMissCooldownSeconds.get(), 3);
            return;
        }
        int stun = cfg.overtureStunTicks.get();
        List<CaedrosVfxPayload.Fx> batch = new ArrayList<>();
        // The previous glare list is replaced, so tick() pins only this cast's targets.
        state.glared.clear();
        for (LivingEntity e : glared) {
            // Once 24 entries are added, remaining targets are skipped entirely: no stun, no pin
            // and no beam.
            if (batch.size() >= 24) break; // budget cap
            stun(e, stun);
            state.glared.add(e.getId());
            batch.add(CaedrosFx.fx(6, player, e.getId(), eye, e.getEyePosition(),
                    0.5f, 24, 1, Caedros.seed(level)));
            level.sendParticles(TensuraParticleTypes.DARK_RED_LIGHTNING_SPARK.get(),
                    e.getX(), e.getEyeY(), e.getZ(), 6, 0.2, 0.2, 0.2, 0.0);
        }
        CaedrosFx.send(level, eye, batch.toArray(new CaedrosVfxPayload.Fx[0]));
        Caedros.sound(level, eye, SoundEvents.WARDEN_ANGRY, 1.5f, 0.5f);
        Caedros.sound(level, eye, SoundEvents.CHAIN_PLACE, 1.4f, 0.5f);
        Caedros.sound(level, eye, SoundEvents.LIGHTNING_BOLT_IMPACT, 0.9f, 1.2f);
        state.overtureStage = 1;
        // The recast window ends when the stun ends; tick() pins the glared targets until then and
        // starts the full cooldown if no kick was armed.
        state.overtureWindowEnd = now + stun;
        instance.addMasteryPoint(player);
    }

    private static void overtureKick(ServerPlayer player, ManasSkillInstance instance,
            ServerLevel level, CaedrosState state) {
        // Run by tick() once the armed delay passes while stage 1 still holds; it closes the glare
        // state and starts the full cooldown whether or not the kick lands.
        var cfg = Caedros.cfg();
        Vec3 look = player.getLookAngle().normalize(), flat = Caedros.flatLook(player);
        Vec3 chest = player.position().add(0, player.getBbHeight() * 0.55, 0);
        // The kick connects when any affectable target stands within reach plus half its width
        // horizontally, and is either almost on top of the player (under 0.5 blocks) or inside a
        // forward arc where the flat direction's dot with the facing exceeds 0.4.
        double reach = cfg.overtureKickReach.get();

        // connected if anything is within kick reach in front
        boolean connected = !level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(reach), t -> {
                    if (!Caedros.canAffect(player, t)) return false;
                    Vec3 rel = t.position().subtract(player.position());
                    Vec3 fl = new Vec3(rel.x, 0, rel.z);
                    return fl.length() <= reach + t.getBbWidth() * 0.5
                            && (fl.lengthSqr() < 0.25 || fl.normalize().dot(flat) > 0.4);
                }).isEmpty();

        // State is cleared and the cooldown set before the outcome is known, so a missed kick ends
        // the move the same way as a hit.
        state.overtureStage = 0;
        state.glared.clear();
        instance.setCoolDown(cfg.overtureCooldownSeconds.get(), 3);

        Caedros.sound(level, chest, SoundEvents.PLAYER_ATTACK_SWEEP, 1.6f, 0.5f);
        if (!connected) {
            Caedros.sound(level, chest, SoundEvents.MACE_SMASH_AIR, 1.0f, 0.8f);
            return;
        }

        double range = cfg.overtureShockwaveRange.get();
        Vec3 end = chest.add(look.scale(range));
        // The shockwave is a separate, longer lane tested only after a connection, centred halfway
        // along its range.
        for (LivingEntity e : Caedros.around(player, chest.add(look.scale(range * 0.5)), range)) {
            Vec3 rel = Caedros.center(e).subtract(chest);
            double along = rel.dot(look);
            // Targets up to one block behind the chest still count, so something standing level
            // with the player is not missed.
            if (along < -1.0 || along > range) continue;
            // Lane half-width starts at 2.5 and widens 0.35 per block; at along = 10 a target is
            // hit if its centre lies within 6 plus half its width of the lane axis.
            if (rel.subtract(look.scale(along)).length() > 2.5 + along * 0.35 + e.getBbWidth() * 0.5) continue;
            CaedrosDamage.hit(player, e, cfg.overtureKickDamage.get(), CaedrosDamage.GENERIC, 0);
            // Blight is added only to targets that survive the kick damage, which is dealt with
            // zero blight of its own.
            if (e.isAlive()) CaedrosBlight.add(player, e, cfg.overtureKickBlight.get(), true);
            if (!e.isAlive()) continue;
            // The knockback replaces the target's velocity rather than adding to it.
            e.setDeltaMovement(look.scale(cfg.overtureKnockback.get()).add(0, 0.6, 0));
            e.hurtMarked = true;
        }

        // shockwave lane + burst particles ahead of the kick
        CaedrosFx.send(level, chest, CaedrosFx.fx(7, player, 0, chest, end,
                12f, 24, 0, Caedros.seed(level)));
        level.sendParticles(ParticleTypes.SONIC_BOOM, chest.x + look.x * 2, chest.y + look.y * 2,
                chest.z + look.z * 2, 1, 0, 0, 0, 0);
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, chest.x + look.x * 4,
                chest.y + look.y * 4, chest.z + look.z * 4, 1, 0, 0, 0, 0);
        Caedros.sound(level, chest, SoundEvents.WARDEN_SONIC_BOOM, 3.0f, 0.6f);
        Caedros.sound(level, chest, SoundEvents.GENERIC_EXPLODE.value(), 3.0f, 0.5f);
        Caedros.sound(level, chest, SoundEvents.TRIDENT_THUNDER.value(), 2.2f, 0.55f);
        Caedros.sound(level, chest, SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), 3.0f, 0.4f);
        Caedros.soundLater(level, chest.add(look.scale(range * 0.5)),
                SoundEvents.LIGHTNING_BOLT_THUNDER, 2.4f, 0.6f, 6);
        Caedros.soundLater(level, end, SoundEvents.GENERIC_EXPLODE.value(), 2.0f, 0.45f, 10);
        instance.addMasteryPoint(player);
    }

    // =======================================================================
    // Mode 4 — Crazed Blitz. Cast: pull everything nearby in and stun it.
    // Recast: step forward (stopped by walls) onto the nearest stunned target
    // in front and pin it under a stomp chain. If its EP is below the execute
    // ratio it is executed after a windup; otherwise it is kicked away.
    // No target → miss cooldown.
    // =======================================================================

    public static void blitz(ServerPlayer player, ManasSkillInstance instance, ServerLevel level) {
        // Blitz stages: 0 idle, 1 stunned targets waiting for the step recast, 2 stomp chain
        // running from tick().
        var cfg = Caedros.cfg();
        CaedrosState state = Caedros.state(player);
        long now = level.getGameTime();

        // Stomp chain running: recasts do nothing.
        if (state.blitzStage == 2) return;

        // A recast within the window performs the step; once the window has passed, the next cast
        // starts a fresh vortex.
        if (state.blitzStage == 1 && now <= state.blitzWindowEnd) {
            blitzStep(player, instance, level, state, now);
            return;
        }

        // Cast: crimson vortex — yank everything toward you and stun.
        double radius = cfg.blitzRadius.get();
        int stun = cfg.blitzStunTicks.get();
        state.blitzStunned.clear();
        Vec3 chest = player.position().add(0, 1.0, 0);
        for (LivingEntity e : Caedros.around(player, chest, radius)) {
            // The pull aims at the player's feet, while the search was centred one block higher.
            Vec3 pull = player.position().subtract(e.position());
            double dist = pull.length();
            if (dist > 1.5) {
                // Pull speed is 0.6 plus 0.22 per block, capped at 3.2; 10 blocks gives 2.8, 15
                // blocks would give 3.9 and is capped; targets within 1.5 are only stunned.
                double power = Math.min(3.2, 0.6 + dist * 0.22);
                e.setDeltaMovement(pull.normalize().scale(power).add(0, 0.35, 0));
                e.hurtMarked = true;
            }
            // The stun and its stored expiry both run 10 ticks past the configured value;
            // blitzStep and tick() skip entries whose expiry is before the current tick.
            stun(e, stun + 10);
            state.blitzStunned.put(e.getId(), now + stun + 10L);
        }
        CaedrosFx.send(level, chest, CaedrosFx.fx(8, player, 0, chest, chest,
                (float) radius, 16, 0, Caedros.seed(level)));
        CaedrosFx.pose(player, 9, 16, 0);
        Caedros.sound(level, chest, SoundEvents.WARDEN_ATTACK_IMPACT, 2.0f, 0.5f);
        Caedros.sound(level, chest, SoundEvents.ENDER_DRAGON_FLAP, 2.0f, 0.6f);
        Caedros.sound(level, chest, SoundEvents.BREEZE_INHALE, 2.0f, 0.5f);
        Caedros.sound(level, chest, SoundEvents.LIGHTNING_BOLT_IMPACT, 0.8f, 1.3f);
        instance.addMasteryPoint(player);

        // Vortex caught nobody → miss cooldown.
        if (state.blitzStunned.isEmpty()) {
            // Mastery is still granted, but with nothing caught the stage stays 0 and only the
            // miss cooldown is applied.
            instance.setCoolDown(cfg.blitzMissCooldownSeconds.get(), 4);
            return;
        }
        // The recast window is opened only when at least one target was stunned.
        state.blitzStage = 1;
        state.blitzWindowEnd = now + cfg.blitzRecastWindowTicks.get();
    }

    private static void blitzStep(ServerPlayer player, ManasSkillInstance instance,
            ServerLevel level, CaedrosState state, long now) {
        var cfg = Caedros.cfg();
        // The step always stays horizontal, unlike an airborne serpentine dash.
        Vec3 flat = Caedros.flatLook(player);

        // Step forward; the step stops at the first collision.
        Vec3 end = dashEnd(player, flat, cfg.blitzStepDistance.get());
        // The teleport happens before target selection, so distances are measured from the landing
        // spot.
        player.teleportTo(end.x, end.y, end.z);
        Caedros.sound(level, end, SoundEvents.PLAYER_ATTACK_STRONG, 1.4f, 0.6f);
        Caedros.sound(level, end, SoundEvents.MACE_SMASH_AIR, 1.2f, 0.7f);

        LivingEntity target = null;
        double best = Double.MAX_VALUE;
        // Picks the nearest target whose stored stun has not expired, that is still alive, within
        // 3.5 plus half its width, and in front.
        for (var en : state.blitzStunned.entrySet()) {
            if (en.getValue() < now) continue; // stun expired
            if (!(level.getEntity(en.getKey()) instanceof LivingEntity e) || !e.isAlive()) continue;
            double d = e.distanceTo(player);
            if (d > 3.5 + e.getBbWidth() * 0.5) continue;
            // Only a target you're facing
            Vec3 rel = e.position().subtract(player.position());
            Vec3 fl = new Vec3(rel.x, 0, rel.z);
            // Targets closer than 0.5 blocks horizontally pass regardless of facing; others need a
            // dot of at least 0.2 with the flat facing.
            if (fl.lengthSqr() > 0.25 && fl.normalize().dot(flat) < 0.2) continue;
            if (d < best) { best = d; target = e; }
        }

        // A step that finds nobody ends the move with the miss cooldown instead of the full one.
        if (target == null) {
            // no target — miss cooldown
            state.blitzStage = 0;
            state.blitzStunned.clear();
            instance.setCoolDown(cfg.blitzMissCooldownSeconds.get(), 4);
            return;
        }

        // Connected — start the stomp chain
        state.blitzStage = 2;
        state.stompTarget = target.getId();
        state.stompTick = 0;
        state.stompsDone = 0;
        state.stompDuration = cfg.blitzStompTicks.get();
        // Compares EP values: with a ratio of 0.5, a target below half the player's EP is
        // executed, otherwise it is kicked when the chain ends.
        state.stompExecute = Caedros.ep(target) < Caedros.ep(player) * cfg.blitzExecuteEpRatio.get();
        target.setDeltaMovement(0, -2.0, 0); // driven down, then pinned each tick
        target.hurtMarked = true;
        // The stun covers the chain, the windup and 20 extra ticks; the knockout covers the chain,
        // the windup and the knockout time, and tickStomp keeps refreshing it.
        stun(target, state.stompDuration + cfg.blitzExecuteWindupTicks.get() + 20);
        knockOut(target, state.stompDuration + cfg.blitzExecuteWindupTicks.get() + cfg.blitzKnockoutTicks.get());
        CaedrosFx.pose(player, 10, state.stompDuration, 0);
        CaedrosFx.send(level, target.position(),
                CaedrosFx.fx(9, player, target.getId(), target.position(),
                        target.position(), target.getBbWidth(), state.stompDuration, 0,
                        Caedros.seed(level)));
        Caedros.sound(level, target.position(), SoundEvents.MACE_SMASH_GROUND, 2.0f, 0.7f);
        Caedros.sound(level, target.position(), SoundEvents.ANVIL_LAND, 1.2f, 0.6f);
        Caedros.sound(level, target.position(), SoundEvents.IRON_GOLEM_DAMAGE, 1.2f, 0.5f);
    }

    /** Pin the target and spread about `blitzStompCount` stomps over the chain, then execute or kick. */
    private static void tickStomp(ServerPlayer player, ManasSkillInstance instance,
            ServerLevel level, CaedrosState state) {
        var cfg = Caedros.cfg();
        // If the target is gone or dead, the blitz ends normally, cooldown included.
        if (!(level.getEntity(state.stompTarget) instanceof LivingEntity target) || !target.isAlive()) {
            finishBlitz(player, instance, state);
            return;
        }
        // stompTick counts from 1 on the first call, so the stomp phase covers ticks 1 to
        // stompDuration.
        state.stompTick++;
        // hold Caedros in place while the chain runs
        player.setDeltaMovement(Vec3.ZERO);
        player.hurtMarked = true;
        // hold the target down for the whole chain
        target.setDeltaMovement(0, Math.min(-0.4, target.getDeltaMovement().y), 0);
        target.hurtMarked = true;
        if (target instanceof Mob mob) {
            mob.getNavigation().stop();
        }

        if (state.stompTick <= state.stompDuration) {
            // spread `blitzStompCount` hits evenly over the chain
            int perTick = Math.max(1, Math.round(
                    (float) cfg.blitzStompCount.get() / Math.max(1, state.stompDuration)));
            // Stomps per tick are count divided by duration, rounded, at least 1; 40 stomps over
            // 20 ticks gives 2 a tick, and damage is multiplied to match.
            int before = state.stompsDone;
            state.stompsDone += perTick;
            CaedrosDamage.hit(player, target, cfg.blitzStompDamage.get() * perTick,
                    CaedrosDamage.GENERIC, 0);
            int per = Math.max(1, cfg.blitzStompsPerBlight.get());
            // Blight is added each time stompsDone crosses a multiple of per; with per 3 and 2
            // stomps a tick, the count goes 2, 4, 6, so blight lands on the second and third
            // ticks.
            if (target.isAlive() && state.stompsDone / per > before / per) {
                CaedrosBlight.add(player, target, cfg.blightPerHit.get(), true);
            }
            // keep the target knocked out through the rest of the chain, the
            // execute windup and the knockout time
            if (target.isAlive()) {
                // Refreshed every tick so the sleep lasts through the remaining chain, the windup
                // and the knockout time.
                knockOut(target, state.stompDuration - state.stompTick
                        + cfg.blitzExecuteWindupTicks.get() + cfg.blitzKnockoutTicks.get());
            }
            // impact sounds and particles every second tick
            if (state.stompTick % 2 == 0) {
                // On even ticks, multiples of 4 play the strike sound and the rest the ground
                // smash; multiples of 6 add a third sound layer.
                if (state.stompTick % 4 == 0) {
                    Caedros.sound(level, target.position(), SoundEvents.PLAYER_ATTACK_STRONG, 1.0f,
                            0.6f + level.random.nextFloat() * 0.6f);
                } else {
                    Caedros.sound(level, target.position(), SoundEvents.MACE_SMASH_GROUND, 0.9f,
                            0.8f + level.random.nextFloat() * 0.4f);
                }
                if (state.stompTick % 6 == 0) {
                    Caedros.sound(level, target.position(), SoundEvents.ZOMBIE_ATTACK_IRON_DOOR, 0.6f,
                            0.5f + level.random.nextFloat() * 0.2f);
                }
                level.sendParticles(ParticleTypes.CRIT,
                        target.getX(), target.getY() + 0.2, target.getZ(), 4, 0.3, 0.1, 0.3, 0.2);
            }
            // Only the execute path has a windup; its effect and pose are sent on the last stomp
            // tick.
            if (state.stompTick == state.stompDuration && state.stompExecute) {
                // last stomp: start the execute windup
                int windup = cfg.blitzExecuteWindupTicks.get();
                CaedrosFx.send(level, target.position(),
                        CaedrosFx.fx(9, player, target.getId(), target.position(),
                                target.position(), target.getBbWidth(), windup + 12, 1,
                                Caedros.seed(level)));
                CaedrosFx.pose(player, 11, windup + 12, Math.max(1, windup));
                Caedros.sound(level, player.position(), SoundEvents.WARDEN_ROAR, 1.6f, 0.8f);
                Caedros.sound(level, player.position(), SoundEvents.WARDEN_SONIC_CHARGE, 2.0f, 0.6f);
                Caedros.sound(level, player.position(), SoundEvents.ENDER_DRAGON_GROWL, 1.2f, 0.7f);
            }
            return;
        }

        // Past the chain: the execute path waits, while the kick path fires on the first tick
        // after the chain.
        if (state.stompExecute) {
            // wait out the windup, then execute
            if (state.stompTick < state.stompDuration + cfg.blitzExecuteWindupTicks.get()) return;
            CaedrosBlight.kill(player, target);
            level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, target.getX(), target.getY(), target.getZ(), 1, 0, 0, 0, 0);
            Caedros.sound(level, target.position(), SoundEvents.MACE_SMASH_GROUND_HEAVY, 3.0f, 0.5f);
            Caedros.sound(level, target.position(), SoundEvents.GENERIC_EXPLODE.value(), 2.5f, 0.5f);
            Caedros.sound(level, target.position(), SoundEvents.WARDEN_SONIC_BOOM, 2.5f, 0.45f);
            Caedros.sound(level, target.position(), SoundEvents.LIGHTNING_BOLT_IMPACT, 2.5f, 0.5f);
            Caedros.soundLater(level, target.position(), SoundEvents.LIGHTNING_BOLT_THUNDER, 2.4f, 0.55f, 6);
        } else {
            // no execute: kick the target away
            Vec3 away = Caedros.flatLook(player);
            // The kick knocks the target along the player's flat facing at 3.0 with 0.8 upward; if
            // it survives, it is slept for the knockout time.
            CaedrosDamage.hit(player, target, cfg.blitzKickDamage.get(), CaedrosDamage.GENERIC, 0);
            target.setDeltaMovement(away.scale(3.0).add(0, 0.8, 0));
            target.hurtMarked = true;
            if (target.isAlive()) knockOut(target, cfg.blitzKnockoutTicks.get());
            Caedros.sound(level, target.position(), SoundEvents.PLAYER_ATTACK_KNOCKBACK, 2.0f, 0.5f);
            Caedros.sound(level, target.position(), SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), 1.6f, 0.6f);
            Caedros.sound(level, target.position(), SoundEvents.ANVIL_LAND, 1.0f, 0.6f);
            CaedrosFx.send(level, target.position(), CaedrosFx.fx(9, player,
                    target.getId(), target.position(), target.position(), 0f, 0, 0, 0));
        }
        // Reached after the execute or the kick, never while the windup is still waiting.
        finishBlitz(player, instance, state);
    }

    /**
     * Ends the blitz on every completed path: clears stage and targets, applies the full slot-4
     * cooldown, marks the instance dirty and grants mastery.
     */
    private static void finishBlitz(ServerPlayer player, ManasSkillInstance instance, CaedrosState state) {
        state.blitzStage = 0;
        state.stompTarget = -1;
        state.blitzStunned.clear();
        instance.setCoolDown(Caedros.cfg().blitzCooldownSeconds.get(), 4);
        instance.markDirty();
        instance.addMasteryPoint(player);
    }

    // =======================================================================
    // Per-tick state machines
    // =======================================================================

    public static void tick(ServerPlayer player, ManasSkillInstance instance, ServerLevel level, long now) {
        // Players without stored state are skipped, so tick() never creates state on its own.
        CaedrosState state = Caedros.stateIfPresent(player);
        if (state == null) return;
        var cfg = Caedros.cfg();

        // Serpentine recast window expired → full serpent cooldown
        if (state.serpentineStage > 0 && now > state.serpentineWindowEnd) {
            // The full cooldown is applied only when the window runs out after stage 1 or 2;
            // finishing stage 3 already reset the stage.
            state.serpentineStage = 0;
            instance.setCoolDown(cfg.serpentineCooldownSeconds.get(), 1);
            instance.markDirty();
        }

        // Overture kick delay
        if (state.overtureKickAt > 0 && now >= state.overtureKickAt) {
            // Cleared before the kick, so the kick fires only once; if the glare already ended,
            // the armed kick is dropped.
            state.overtureKickAt = 0;
            if (state.overtureStage == 1) overtureKick(player, instance, level, state);
        }

        // Downfall kick arrives after the scream delay
        if (state.downfallStage == 1 && now >= state.downfallKickAt) {
            // Runs before the stage 2 block, so suspension starts holding targets on the same tick
            // as the kick.
            downfallKick(player, instance, level, state, now);
        }

        // Downfall: hold suspended targets at their lift height; when time runs
        // out, release them and start the cooldown.
        if (state.downfallStage == 2) {
            if (now > state.downfallSuspendEnd) {
                state.suspended.clear();
                state.downfallStage = 0;
                instance.setCoolDown(cfg.downfallCooldownSeconds.get(), 2);
                instance.markDirty();
            } else {
                for (var en : state.suspended.entrySet()) {
                    if (level.getEntity(en.getKey()) instanceof LivingEntity e && e.isAlive()) {
                        double dy = en.getValue() - e.getY();
                        // Velocity chases the hold height, clamped to the range -0.4 to 0.7; a
                        // target 3 blocks under gets 0.7, one 0.5 under gets 0.175, and one above
                        // drifts down.
                        e.setDeltaMovement(0, Mth.clamp(dy * 0.35, -0.4, 0.7), 0);
                        e.hurtMarked = true;
                        e.fallDistance = 0;
                    }
                }
            }
        }

        // Overture glare pin + window expiry (full cooldown on a missed kick)
        if (state.overtureStage == 1) {
            // An armed kick keeps the glare alive past the window end so the kick can still fire;
            // only an unarmed lapse applies the cooldown.
            if (now > state.overtureWindowEnd && state.overtureKickAt == 0) {
                state.overtureStage = 0;
                state.glared.clear();
                instance.setCoolDown(cfg.overtureCooldownSeconds.get(), 3);
                instance.markDirty();
            } else {
                // Every tick the glared targets are frozen, keeping them from moving sideways or
                // upward.
                for (int id : state.glared) {
                    if (level.getEntity(id) instanceof LivingEntity e && e.isAlive()) freeze(e);
                }
            }
        }

        // Crazed Blitz: stage 1 is the recast window over stunned targets;
        // stage 2 is the stomp chain.
        if (state.blitzStage == 1 && now > state.blitzWindowEnd) {
            // recast window lapsed → full cooldown
            state.blitzStage = 0;
            // A lapsed window gives the full cooldown, not the miss cooldown used when nothing was
            // hit.
            state.blitzStunned.clear();
            instance.setCoolDown(cfg.blitzCooldownSeconds.get(), 4);
            instance.markDirty();
        } else if (state.blitzStage == 1) {
            for (var en : state.blitzStunned.entrySet()) {
                if (en.getValue() < now) continue; // stun over
                // Pinning runs only on even game ticks and only for grounded targets, so airborne
                // pulled targets can still land.
                if (now % 2 != 0) continue;
                if (level.getEntity(en.getKey()) instanceof LivingEntity e && e.isAlive() && e.onGround()) {
                    // only grounded stunned targets are pinned
                    freeze(e);
                }
            }
        } else if (state.blitzStage == 2) {
            // The stomp chain advances once per tick through tickStomp.
            tickStomp(player, instance, level, state);
        }
    }

    /** Clear transient move state, putting any move in progress on its full cooldown. */
    public static void reset(ServerPlayer player, CaedrosState state) {
        // Cooldowns are applied only when the player still has a skill instance; the state fields
        // are cleared either way.
        ManasSkillInstance instance = Caedros.instance(player);
        if (instance != null) {
            var cfg = Caedros.cfg();
            boolean dirty = false;
            if (state.serpentineStage > 0) {
                instance.setCoolDown(cfg.serpentineCooldownSeconds.get(), 1);
                dirty = true;
            }
            if (state.downfallStage != 0) {
                instance.setCoolDown(cfg.downfallCooldownSeconds.get(), 2);
                dirty = true;
            }
            if (state.overtureStage != 0 || state.overtureKickAt != 0) {
                instance.setCoolDown(cfg.overtureCooldownSeconds.get(), 3);
                dirty = true;
            }
            if (state.blitzStage != 0) {
                instance.setCoolDown(cfg.blitzCooldownSeconds.get(), 4);
                dirty = true;
            }
            if (dirty) instance.markDirty();
        }
        state.serpentineStage = 0;
        state.downfallStage = 0;
        state.suspended.clear();
        state.overtureStage = 0;
        state.overtureKickAt = 0;
        state.glared.clear();
        CaedrosFx.pose(player, 0, 0, 0); // cancel the cast pose
        // A running stomp chain gets a closing effect for its target, with the same fx call used
        // after the kick path.
        if (state.blitzStage == 2 && state.stompTarget >= 0) {
            CaedrosFx.send(player.serverLevel(), player.position(),
                    CaedrosFx.fx(9, player, state.stompTarget, player.position(),
                            player.position(), 0f, 0, 0, 0));
        }
        state.blitzStage = 0;
        state.blitzStunned.clear();
        state.stompTarget = -1;
    }

    // =======================================================================
    // Helpers
    // =======================================================================

    /** Knock the target out with the Sleep effect. */
    public static void knockOut(LivingEntity e, int ticks) {
        // Non-positive durations and dead targets are ignored, so callers may pass computed
        // remainders without checking them.
        if (ticks <= 0 || !e.isAlive()) return;
        Caedros.effect(e, TensuraMobEffects.SLEEP, ticks, 0);
    }

    /**
     * Stacks heavy slowness (amplifier 9) and paralysis for the given ticks, then freezes motion
     * at once instead of waiting for the effects to act.
     */
    public static void stun(LivingEntity e, int ticks) {
        Caedros.effect(e, MobEffects.MOVEMENT_SLOWDOWN, ticks, 9);
        Caedros.effect(e, TensuraMobEffects.PARALYSIS, ticks, 0);
        freeze(e);
    }

    /** Stop horizontal and upward motion and halt pathing. */
    private static void freeze(LivingEntity e) {
        // Keeps any downward velocity so a frozen target can still fall, zeroes the rest and stops
        // mob pathing.
        e.setDeltaMovement(0, Math.min(0, e.getDeltaMovement().y), 0);
        e.hurtMarked = true;
        if (e instanceof Mob mob) mob.getNavigation().stop();
    }

    /** Closest living entity along the player's look ray (raytraced). */
    public static LivingEntity rayEntity(ServerPlayer player, double range) {
        // The ray is first cut at the first solid block, so targets behind walls cannot be
        // selected.
        Vec3 eye = player.getEyePosition();
        Vec3 end = blockEnd(player, eye, eye.add(player.getLookAngle().normalize().scale(range)));
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (LivingEntity e : player.serverLevel().getEntitiesOfClass(LivingEntity.class,
                new AABB(eye, end).inflate(1.5), t -> Caedros.canAffect(player, t))) {
            // Each hitbox is enlarged by 0.4 on all sides before the clip, making thin or distant
            // targets easier to hit.
            Optional<Vec3> hit = e.getBoundingBox().inflate(0.4).clip(eye, end);
            if (hit.isEmpty()) continue;
            // Squared distance of the entry point decides the winner, so the nearest target along
            // the ray is returned; null means nothing was hit.
            double d = hit.get().distanceToSqr(eye);
            if (d < bestDist) {
                bestDist = d;
                best = e;
            }
        }
        return best;
    }

    /** Where a ray from → to truly ends (nearest solid block wins). */
    public static Vec3 blockEnd(ServerPlayer player, Vec3 from, Vec3 to) {
        // Uses collision shapes and ignores fluids, so the ray passes through water and lava.
        BlockHitResult hit = player.level().clip(new ClipContext(
                from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        return hit.getType() == HitResult.Type.MISS ? to : hit.getLocation();
    }

    /** Ring of red wave particles around a center point. */
    public static void ring(ServerLevel level, Vec3 center, double radius, int points) {
        // Points are spaced evenly around the circle; 24 points are 15 degrees apart, and 0 points
        // emits nothing.
        for (int i = 0; i < points; i++) {
            double a = Math.PI * 2.0 * i / points;
            level.sendParticles(TensuraParticleUtils.getRedWave(0.9f, 2.4f, -0.15f, false),
                    center.x + Math.cos(a) * radius, center.y, center.z + Math.sin(a) * radius, 1, 0, 0, 0, 0);
        }
    }

    /**
     * Private constructor; the class holds only static methods.
     */
    private CaedrosFangMoves() {
    }
}
