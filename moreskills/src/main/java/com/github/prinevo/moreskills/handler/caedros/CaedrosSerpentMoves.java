/*
 * Runs the server side of a set of skill moves picked by mode number: mode 5 holds Plague Whirl
 * and World Cut, mode 6 holds Conquest and Bang, and mode 7 holds a timed form. press is the entry
 * point. Each cast step checks whether it may run, stores a pending state in the player's
 * CaedrosState, plays sounds and effects and sets a cooldown. The matching tick step then advances
 * that state every game tick, and tick drives all of those steps in a fixed order before it fires
 * any banked chain cast. Conquest and Bang refuse to start while the other is running. The block
 * damage from World Cut and Bang is spread over several ticks under per-tick budgets. reset drops
 * pending windups and ends the form.
 */
package com.github.prinevo.moreskills.handler.caedros;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Caedros's SERPENT moves. {@code chained} marks chained casts (Perfected Instinct), which never roll for another chain. */
public final class CaedrosSerpentMoves {

    /**
     * Fixed identifiers for the two form attribute modifiers. tickForm applies them under these
     * ids and endForm removes them by the same ids, so the two places must use the same values.
     */
    private static final ResourceLocation FORM_SPEED = Caedros.rl("caedros_form_speed");
    private static final ResourceLocation FORM_STEP = Caedros.rl("caedros_form_step");

    /**
     * Handles one press of a move. In modes 5 and 6 the shift key picks the second move, mode 7
     * always casts the form, and any other mode does nothing. Mastery is only added when the cast
     * step returns true. A cast is refused, for example, when the move is already running or when
     * there is not enough Guilt.
     */
    public static void press(ServerPlayer player, ManasSkillInstance instance, ServerLevel level, int mode, boolean chained) {
        // A chained cast ignores the shift key, so a banked chain always replays the first move of
        // its mode: Plague in mode 5, Conquest in mode 6, the form in mode 7.
        boolean shift = !chained && player.isShiftKeyDown();
        boolean cast = switch (mode) {
            case 5 -> shift ? worldCut(player, instance, level) : plague(player, instance, level);
            case 6 -> shift ? bang(player, instance, level) : conquest(player, instance, level);
            case 7 -> form(player, instance, level);
            default -> false;
        };
        if (!cast) return;
        instance.addMasteryPoint(player);
        // Any cast made with shift held skips auto-advance and the chain roll. This includes mode
        // 7, because shift here is only the key state.
        if (!shift) afterCast(player, mode, chained);
    }

    /** Serpent auto-cycle follows the normal rules; chain odds + delay honour {@code chainChance}/{@code chainDelayTicks}. */
    private static void afterCast(ServerPlayer player, int mode, boolean chained) {
        // When auto-advance is off, neither the slot nor the chain changes. Otherwise the slot
        // moves on to the next serpent move, and a cast that was not itself chained may bank that
        // move for later. nextDouble is in [0,1), so with chainChance 0.25 a roll below 0.25
        // chains. A chance of 0 never chains, and a chance of 1 or more always chains.
        MoreSkillsConfigs.CaedrosGodOfConquest cfg = Caedros.cfg();
        if (!cfg.autoAdvanceMode.get()) return;
        int next = Caedros.nextSerpentMove(mode);
        Caedros.setSlotMode(player, next);
        // A chained cast returns here before any roll, so one chain can never start another.
        if (chained || player.getRandom().nextDouble() >= cfg.chainChance.get()) return;
        var s = Caedros.state(player);
        s.chainMode = next;
        // Example: at game time 1000 with chainDelayTicks 10, chainAt is 1010. tick fires the
        // banked move on the first tick at or after 1010 when no serpent move is busy.
        s.chainAt = player.level().getGameTime() + cfg.chainDelayTicks.get();
    }

    /* ------------------------------------------------------------- */
    /* SERPENT - PLAGUE WHIRL                                         */
    /* ------------------------------------------------------------- */

    private static boolean plague(ServerPlayer player, ManasSkillInstance instance, ServerLevel level) {
        // The cast is refused while a whirl is still running. The cast itself only stores the end
        // time; all pull, damage and particles happen in tickPlague.
        MoreSkillsConfigs.CaedrosGodOfConquest cfg = Caedros.cfg();
        CaedrosState state = Caedros.state(player);
        long now = level.getGameTime();
        if (state.plagueEnd > now) return false;

        int ticks = cfg.plagueWhirlTicks.get();
        // plagueEnd is the whole state of the whirl. tickPlague counts its pulses back from this
        // value, and reset sets it to zero.
        state.plagueEnd = now + ticks;
        Vec3 at = player.position();
        CaedrosFx.send(level, at, CaedrosFx.fx(10, player, 0, at, at, cfg.plagueRadius.get().floatValue(), ticks, 0, Caedros.seed(level)));
        CaedrosFx.pose(player, 12, ticks, 0);

        Caedros.sound(level, at, SoundEvents.WITHER_SHOOT, 1.4F, 0.5F);
        Caedros.sound(level, at, SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), 1.6F, 0.4F);
        Caedros.sound(level, at, SoundEvents.ELDER_GUARDIAN_CURSE, 1.0F, 0.7F);
        Caedros.sound(level, at, SoundEvents.PLAYER_ATTACK_SWEEP, 1.6F, 0.5F);
        instance.setCoolDown(cfg.plagueCooldownSeconds.get(), 5);
        return true;
    }

    /**
     * Ticking inside the field is the whole identity of this move: targets are drawn toward Caedros and swept along
     * its orbit, then the pulse lands (damage + random debuff picks), on the config cadence.
     */
    private static void tickPlague(ServerPlayer player, ServerLevel level, CaedrosState state, long now) {
        // The field is active only while plagueEnd is after now. On the tick where now equals
        // plagueEnd the whirl is already over.
        if (state.plagueEnd <= now) return;
        MoreSkillsConfigs.CaedrosGodOfConquest cfg = Caedros.cfg();
        double radius = cfg.plagueRadius.get();
        double pull = cfg.plaguePullStrength.get();
        // Pulses are counted back from the end: a pulse lands when the remaining ticks are a
        // multiple of the interval. With 60 ticks and a 20-tick interval, pulses land when 40 and
        // 20 ticks remain, and also at 60 if the cast tick itself is ticked. A pulse never lands
        // at 0, because the guard above returns first. max(1, …) turns an interval of zero or less
        // into a pulse on every tick.
        boolean pulse = (state.plagueEnd - now) % Math.max(1, cfg.plaguePulseTicks.get()) == 0L;

        for (LivingEntity e : Caedros.around(player, player.position().add(0, 1.0, 0), radius)) {
            // Orbital pull: toward the player plus a perpendicular drift.
            Vec3 in = player.position().subtract(e.position());
            // Only the horizontal part of the offset is used, so the pull never raises or lowers a
            // target by itself. The fixed +0.06 on y added below does the lifting.
            Vec3 flat = new Vec3(in.x, 0, in.z);
            // A target almost straight above or below the player (horizontal distance under about
            // 0.03) has no usable direction. It keeps its own motion, which also avoids
            // normalising a zero vector.
            if (flat.lengthSqr() > 0.001) {
                Vec3 dir = flat.normalize();
                // Rotates the inward direction by 90 degrees in the horizontal plane. For example,
                // dir (1,0,0) gives tangent (0,0,1), so every target circles the same way.
                Vec3 tangent = new Vec3(-dir.z, 0, dir.x);
                double strength = flat.length() < 2.0 ? 0.2 : 1.0; // calm very close
                // The velocity is replaced, not added to. With pull 0.5, a target 5 blocks out
                // gets 0.5 inward and 0.45 sideways. Inside 2 blocks the inward part drops to 0.1
                // while the sideways 0.45 stays, so close targets keep circling rather than piling
                // onto the player.
                e.setDeltaMovement(dir.scale(pull * strength).add(tangent.scale(pull * 0.9)).add(0, 0.06, 0));
                // hurtMarked makes the server send the new velocity to clients; without it the
                // pulled target would not be seen to move.
                e.hurtMarked = true;
            }

            if (pulse) {
                CaedrosDamage.hit(player, e, cfg.plaguePulseDamage.get(), TensuraDamageTypes.INFECTION, cfg.blightPerHit.get());
                // Debuffs go only to targets that are still alive after the pulse damage.
                if (e.isAlive()) plagueDebuffs(e, cfg.plagueDebuffPicks.get());
            }
        }

        // Acid drops and sweeps orbiting the player, periodic sweep and wind sounds, and a growl on some pulses.
        if (now % 3 == 0) {
            // a = now × 0.6 radians turns the three drops a bit further every third tick, and i ×
            // 2π/3 keeps them 120 degrees apart.
            double a = now * 0.6;
            for (int i = 0; i < 3; i++) {
                double ang = a + i * Math.PI * 2 / 3;
                // ((now / 3 + i) % 4) cycles from 0 to 3, so the radius fraction steps through
                // 0.35, 0.5, 0.65 and 0.8. With radius 8 the acid lands at 2.8, 4.0, 5.2 or 6.4
                // blocks.
                double r = radius * (0.35 + 0.6 * ((now / 3 + i) % 4) / 4.0);
                level.sendParticles(TensuraParticleTypes.FALLING_ACID.get(), player.getX() + Math.cos(ang) * r, player.getY() + 1.2,
                        player.getZ() + Math.sin(ang) * r, 1, 0.1, 0.4, 0.1, 0.0);
                // The sweep particles sit on a fixed ring of 2 blocks, whatever the field radius.
                level.sendParticles(ParticleTypes.SWEEP_ATTACK, player.getX() + Math.cos(ang) * 2.0, player.getY() + 2.3,
                        player.getZ() + Math.sin(ang) * 2.0, 1, 0, 0, 0, 0);
            }
        }
        if (now % 5 == 0)
            Caedros.sound(level, player.position().add(0, 2.2, 0), SoundEvents.PLAYER_ATTACK_SWEEP, 0.9F, 0.45F + level.random.nextFloat() * 0.15F);
        if (now % 10 == 0)
            Caedros.sound(level, player.position(), SoundEvents.BREEZE_IDLE_AIR, 1.6F, 0.4F);
        // Both conditions must hold, so the growl plays only on pulse ticks whose game time is a
        // multiple of 20. How often that happens depends on the interval and on when the whirl
        // ends.
        if (pulse && now % 20 == 0)
            Caedros.sound(level, player.position(), SoundEvents.WITHER_AMBIENT, 0.8F, 0.5F); // the growl itself
    }

    /** Adds N distinct random offensive effects. */
    private static void plagueDebuffs(LivingEntity e, int picks) {
        // Effects are drawn without replacement from a new pool of 14 for each target, so no
        // effect repeats within one pulse. A picks value above 14 stops once the pool is empty,
        // and zero or a negative value applies nothing.
        MoreSkillsConfigs.CaedrosGodOfConquest cfg = Caedros.cfg();
        int ticks = cfg.plagueDebuffDurationTicks.get();
        int amp = cfg.plagueDebuffAmplifier.get();
        // Some effects have their own caps whatever the config says. Webbed is at most amplifier
        // 2. Black Burn, Drowsiness and Movement Interference are at most 1. Paralysis and
        // Confusion are always 0. Paralysis also lasts a third of the duration by integer
        // division, so 200 becomes 66 ticks.
        List<Runnable> pool = new ArrayList<>(List.of(
                () -> Caedros.effect(e, TensuraMobEffects.INFECTION, ticks, amp),
                () -> Caedros.effect(e, TensuraMobEffects.CURSE, ticks, amp),
                () -> Caedros.effect(e, TensuraMobEffects.FRAGILITY, ticks, amp),
                () -> Caedros.effect(e, TensuraMobEffects.MAGIC_INTERFERENCE, ticks, amp),
                () -> Caedros.effect(e, TensuraMobEffects.CORROSION, ticks, amp),
                () -> Caedros.effect(e, TensuraMobEffects.CHILL, ticks, amp),
                () -> Caedros.effect(e, TensuraMobEffects.WEBBED, ticks, Math.min(2, amp)),
                () -> Caedros.effect(e, TensuraMobEffects.PARALYSIS, ticks / 3, 0),
                () -> Caedros.effect(e, TensuraMobEffects.BLACK_BURN, ticks, Math.min(1, amp)),
                () -> Caedros.effect(e, TensuraMobEffects.DROWSINESS, ticks, Math.min(1, amp)),
                () -> Caedros.effect(e, TensuraMobEffects.MOVEMENT_INTERFERENCE, ticks, Math.min(1, amp)),
                () -> Caedros.effect(e, MobEffects.POISON, ticks, amp),
                () -> Caedros.effect(e, MobEffects.HUNGER, ticks, amp),
                () -> Caedros.effect(e, MobEffects.CONFUSION, ticks, 0)
        ));
        for (int i = 0; i < picks && !pool.isEmpty(); i++)
            pool.remove(e.getRandom().nextInt(pool.size())).run();
    }

    /* ------------------------------------------------------------- */
    /* SERPENT - WORLD CUT (a line in front of Caedros)               */
    /* ------------------------------------------------------------- */

    private static boolean worldCut(ServerPlayer player, ManasSkillInstance instance, ServerLevel level) {
        // Only one cut can exist per player: a cut that is still winding up or still carving
        // blocks a new cast. The cast only fixes the geometry; damage and block removal happen in
        // tickWorldCut once the windup is over.
        MoreSkillsConfigs.CaedrosGodOfConquest cfg = Caedros.cfg();
        CaedrosState state = Caedros.state(player);
        if (state.worldCut != null) return false;

        CaedrosState.WorldCut cut = new CaedrosState.WorldCut();
        // The origin sits at 65% of the player's bounding-box height. Every hit test and every
        // carved row is measured from this point.
        cut.origin = player.position().add(0, player.getBbHeight() * 0.65, 0);
        cut.forward = Caedros.flatLook(player);
        // forward × up gives a horizontal perpendicular. For forward (fx,fy,fz) the result is
        // (-fz,0,fx), so forward (0,0,1) gives side (-1,0,0). If forward has no horizontal part,
        // the product is near zero, and the (1,0,0) fallback avoids normalising a zero vector.
        Vec3 side = cut.forward.cross(new Vec3(0, 1, 0));
        cut.side = side.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : side.normalize();
        // roll stays 0 here. It is only passed, rounded, into the effect packet when the cut
        // fires.
        cut.roll = 0;
        // The origin and direction are fixed at the cast, so turning during the windup does not
        // change where the cut lands.
        cut.fireAt = level.getGameTime() + cfg.worldCutWindupTicks.get();

        // The pose lasts the windup plus 16 ticks. max(1, …) keeps the last argument positive when
        // the windup is configured as 0.
        CaedrosFx.pose(player, 13, cfg.worldCutWindupTicks.get() + 16, Math.max(1, cfg.worldCutWindupTicks.get()));
        state.worldCut = cut;
        Caedros.sound(level, player.position(), SoundEvents.WARDEN_SONIC_CHARGE, 2.0F, 0.6F);
        Caedros.sound(level, player.position(), SoundEvents.BEACON_POWER_SELECT, 1.2F, 0.5F);
        Caedros.sound(level, player.position(), SoundEvents.RESPAWN_ANCHOR_CHARGE, 1.4F, 0.5F);
        instance.setCoolDown(cfg.worldCutCooldownSeconds.get(), 5);
        return true;
    }

    /**
     * Works in two stages on the same state object. Before firing, it holds the player until
     * fireAt. On the firing tick it deals damage once, and if block destruction is enabled it then
     * removes rows of blocks over later ticks. Setting state.worldCut to null marks the cut as
     * finished.
     */
    private static void tickWorldCut(ServerPlayer player, ManasSkillInstance instance, ServerLevel level, CaedrosState state, long now) {
        CaedrosState.WorldCut cut = state.worldCut;
        if (cut == null) return;
        MoreSkillsConfigs.CaedrosGodOfConquest cfg = Caedros.cfg();
        double length = cfg.worldCutLength.get();
        double half = cfg.worldCutHalfWidth.get();

        if (!cut.fired) {
            // Each windup tick zeroes horizontal motion and caps vertical motion at 0, so the
            // player can fall but cannot walk or rise while the cut charges.
            player.setDeltaMovement(0, Math.min(0, player.getDeltaMovement().y), 0);
            player.hurtMarked = true;
            if (now % 2 == 0)
                level.sendParticles(TensuraParticleTypes.DARK_RED_LIGHTNING_SPARK.get(), player.getX(), player.getY() + 1.6, player.getZ(), 6, 0.6, 0.4, 0.6, 0.0);
            if (now % 5 == 0 && now < cut.fireAt)
                Caedros.sound(level, player.position(), SoundEvents.LIGHTNING_BOLT_IMPACT, 0.5F, 1.5F); // hissing charge-up
            // The charge sound stops at fireAt, but the sparks above still show on the firing
            // tick.
            if (now < cut.fireAt) return;

            cut.fired = true;
            Vec3 end = cut.origin.add(cut.forward.scale(length));
            CaedrosFx.send(level, cut.origin, CaedrosFx.fx(11, player, 0, cut.origin, end, (float) half, 40, Math.round(cut.roll), Caedros.seed(level)));
            // normal = forward × side completes the cut's local frame. For forward (0,0,1) and
            // side (-1,0,0) it is (0,-1,0). Its sign does not matter, because only absolute
            // distances along it are used.
            Vec3 normal = cut.forward.cross(cut.side).normalize();
            // A broad-phase box around the segment, widened by the half width plus 3. The tests
            // below then trim it to the exact slab.
            AABB box = new AABB(cut.origin, end).inflate(half + 3);
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box, e -> Caedros.canAffect(player, e))) {
                // Each target is tested in the cut's frame from its centre. It is hit if its
                // distance along forward is within [0, length], its sideways offset is within the
                // half width plus its own width, and its offset along the normal is within 2.5
                // plus half its height. With half width 2 and target width 0.6, a sideways offset
                // of up to 2.6 still hits.
                Vec3 rel = Caedros.center(e).subtract(cut.origin);
                double along = rel.dot(cut.forward);
                if (along < 0 || along > length) continue;
                if (Math.abs(rel.dot(cut.side)) > half + e.getBbWidth()) continue;
                if (Math.abs(rel.dot(normal)) > 2.5 + e.getBbHeight() * 0.5) continue;
                CaedrosDamage.hit(player, e, cfg.worldCutDamage.get(), CaedrosDamage.VOID, cfg.blightPerHit.get());
            }
            // The cut lands: booms at the origin, delayed thunder halfway along and an explosion at the far end.
            Caedros.sound(level, cut.origin, SoundEvents.WARDEN_SONIC_BOOM, 3.0F, 0.5F);
            Caedros.sound(level, cut.origin, SoundEvents.PLAYER_ATTACK_SWEEP, 3.0F, 0.4F);
            Caedros.sound(level, cut.origin, SoundEvents.GENERIC_EXPLODE.value(), 2.5F, 0.4F);
            Caedros.sound(level, cut.origin, SoundEvents.TRIDENT_THUNDER.value(), 3.0F, 0.5F);
            Caedros.soundLater(level, cut.origin.add(cut.forward.scale(length * 0.5)), SoundEvents.LIGHTNING_BOLT_THUNDER, 3.5F, 0.5F, 6);
            Caedros.soundLater(level, end, SoundEvents.GENERIC_EXPLODE.value(), 3.5F, 0.45F, 12);
            // With destruction disabled the cut ends on its firing tick. Otherwise control falls
            // through, and the first rows are carved in this same tick.
            if (!cfg.worldCutDestroysBlocks.get()) {
                state.worldCut = null;
                return;
            }
        }

        // Each tick, carving moves progress forward by up to rows. Each row is one horizontal line
        // of 2w+1 positions at the origin height. Example: length 32, half width 2.5 and 4 rows
        // per tick give w = 3 and 7 positions per row, so 28 positions per tick and the cut
        // finishes after 8 ticks.
        int rows = cfg.worldCutRowsPerTick.get();
        int w = Mth.ceil(half);
        // (int) truncates the length, so a length of 32.7 carves rows 0 to 31. The min stops the
        // last slice exactly at the end.
        int to = Math.min((int) length, cut.progress + rows);
        for (int d = cut.progress; d < to; d++) {
            for (int s = -w; s <= w; s++) {
                Vec3 p = cut.origin.add(cut.forward.scale(d)).add(cut.side.scale(s));
                // The bedrock flag is false, so a cut never removes unbreakable blocks.
                removeBlock(player, instance, level, BlockPos.containing(p), false);
            }
        }
        // The sound plays at the new front only on ticks where rows were carved, and only every
        // fourth game tick.
        if (now % 4 == 0 && to > cut.progress)
            Caedros.sound(level, cut.origin.add(cut.forward.scale(to)), SoundEvents.WITHER_BREAK_BLOCK, 1.4F, 0.5F);
        cut.progress = to;
        // Clearing the state ends the cut and frees the move for the next cast.
        if (cut.progress >= (int) length) state.worldCut = null;
    }

    /** Removes one block through the shared grief-awareness guard. */
    private static void removeBlock(ServerPlayer player, ManasSkillInstance instance, ServerLevel level, BlockPos pos, boolean bedrock) {
        // Positions in unloaded chunks are skipped, so carving never reads or edits a chunk that
        // is not loaded. Air and barriers are skipped as well.
        if (!level.isLoaded(pos)) return;
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || state.is(Blocks.BARRIER)) return;
        // A negative destroy speed means the block cannot be broken, and such blocks are kept. The
        // only exception is bedrock itself when the bedrock flag is set; every other unbreakable
        // block survives even then.
        if (state.getDestroySpeed(level, pos) < 0.0F && !(bedrock && state.is(Blocks.BEDROCK))) return;
        // The grief check runs before removal, and griefPost runs only after a block was actually
        // removed.
        if (!Caedros.griefAllowed(instance, level, player, pos)) return;
        level.removeBlock(pos, false);
        Caedros.griefPost(instance, level, player, pos);
    }

    /* ------------------------------------------------------------- */
    /* SERPENT - CONQUEST (jump · slam · mark · dash chain)           */
    /* ------------------------------------------------------------- */

    private static boolean conquest(ServerPlayer player, ManasSkillInstance instance, ServerLevel level) {
        // Conquest and Bang both take over the player's movement, so each refuses while the other
        // runs. The launch keeps 20% of horizontal momentum and sets vertical speed to 1.6.
        // Everything after that runs through the phases in tickConquest.
        CaedrosState state = Caedros.state(player);
        if (state.conquest != null || state.bang != null) return false;

        CaedrosState.Conquest c = new CaedrosState.Conquest();
        c.phase = 0;
        // phaseTick marks when the current phase began. Phase 0 measures the jump length from it,
        // and phase 1 measures the 30-tick fall cap from it.
        c.phaseTick = level.getGameTime();
        state.conquest = c;
        player.setDeltaMovement(player.getDeltaMovement().x * 0.2, 1.6, player.getDeltaMovement().z * 0.2);
        CaedrosFx.pose(player, 14, Caedros.cfg().conquestJumpTicks.get() + 40, Caedros.cfg().conquestJumpTicks.get());
        player.hurtMarked = true;
        Caedros.sound(level, player.position(), SoundEvents.ENDER_DRAGON_FLAP, 2.0F, 0.5F); // the leap off the ground
        Caedros.sound(level, player.position(), SoundEvents.BREEZE_JUMP, 2.0F, 0.5F);
        Caedros.sound(level, player.position(), SoundEvents.BEACON_ACTIVATE, 1.5F, 0.5F);
        instance.setCoolDown(Caedros.cfg().conquestCooldownSeconds.get(), 6);
        return true;
    }

    /**
     * A phase machine. Phase 0 is the ascent, lasting conquestJumpTicks. Phase 1 is a forced fall
     * until landing or 30 ticks, after which conquestSlam switches to phase 2. In phase 2 the
     * player hovers and dashes once per interval until no targets are left.
     */
    private static void tickConquest(ServerPlayer player, ServerLevel level, CaedrosState state, long now) {
        CaedrosState.Conquest c = state.conquest;
        if (c == null) return;
        MoreSkillsConfigs.CaedrosGodOfConquest cfg = Caedros.cfg();
        // Reset every tick while the move is active, so the forced fall and the teleports never
        // build up fall damage.
        player.fallDistance = 0;

        switch (c.phase) {
            case 0 -> { // ascent
                if (now % 3 == 0)
                    level.sendParticles(TensuraParticleTypes.BLACK_LIGHTNING_SPARK.get(), player.getX(), player.getY() + 2.6, player.getZ(), 6, 0.3, 0.3, 0.3, 0.0);
                // Example: with a jump of 12 ticks cast at time 500, phase 1 starts on the first
                // tick at or after 512.
                if (now - c.phaseTick < cfg.conquestJumpTicks.get()) return;
                c.phase = 1;
                c.phaseTick = now;
                player.setDeltaMovement(0, -3.2, 0);
                player.hurtMarked = true;
                // The drop: trident, mace and lightning sounds as the free-fall begins.
                Caedros.sound(level, player.position(), SoundEvents.TRIDENT_RIPTIDE_3.value(), 2.0F, 0.6F);
                Caedros.sound(level, player.position(), SoundEvents.MACE_SMASH_AIR, 2.0F, 0.5F);
                Caedros.sound(level, player.position(), SoundEvents.LIGHTNING_BOLT_IMPACT, 1.5F, 0.6F);
            }
            case 1 -> { // free-fall - until landing or 30 ticks
                // min(-2, y) keeps the player falling at least 2 blocks per tick while still
                // allowing a faster fall. Horizontal motion is zeroed, so the slam lands straight
                // below the peak of the jump.
                player.setDeltaMovement(0, Math.min(-2.0, player.getDeltaMovement().y), 0);
                player.hurtMarked = true;
                // Because of the 30-tick cap, the slam happens in mid-air if no ground is reached
                // in time.
                if (player.onGround() || now - c.phaseTick >= 30) conquestSlam(player, level, c, now);
            }
            default -> { // dash chain - hold for the next target
                // Velocity is zeroed every tick in the dash phase, so between dashes the player
                // hangs wherever the last teleport left them.
                player.setDeltaMovement(Vec3.ZERO);
                player.hurtMarked = true;
                if (now < c.nextDash) return;
                conquestDash(player, level, state, c, now);
            }
        }
    }

    /**
     * The query box reaches only radius × 0.5 up and down, and the distance check trims it to a
     * sphere, so the hit region is a sphere cut down to a flat slab. With radius 10, a target 8
     * blocks away horizontally is hit, but one 6 blocks straight up is not, since it lies outside
     * ±5.
     */
    private static void conquestSlam(ServerPlayer player, ServerLevel level, CaedrosState.Conquest c, long now) {
        MoreSkillsConfigs.CaedrosGodOfConquest cfg = Caedros.cfg();
        double radius = cfg.conquestRadius.get();
        Vec3 center = player.position();
        List<LivingEntity> hit = new ArrayList<>();
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(center, center).inflate(radius, radius * 0.5, radius),
                e -> Caedros.canAffect(player, e) && e.distanceToSqr(center) <= radius * radius)) {
            CaedrosDamage.hit(player, e, cfg.conquestSlamDamage.get(), CaedrosDamage.GENERIC, cfg.blightPerHit.get());
            // Targets killed by the slam are neither lifted nor marked for the chain.
            if (!e.isAlive()) continue;
            e.setDeltaMovement(0, cfg.conquestLiftVelocity.get(), 0); // lifted skyward for the dash chain
            e.hurtMarked = true;
            hit.add(e);
        }
        // Marks the nearest few for the dash chain.
        hit.sort((x, y) -> Double.compare(x.distanceToSqr(center), y.distanceToSqr(center)));
        // Entity ids are stored instead of references, so conquestDash looks each target up again
        // and skips any that were removed in the meantime. With 7 survivors and a maximum of 5,
        // the five nearest are kept.
        for (int i = 0; i < hit.size() && i < cfg.conquestMaxTargets.get(); i++) c.targets.add(hit.get(i).getId());

        CaedrosFx.send(level, center, CaedrosFx.fx(12, player, 0, center, center, (float) radius, 40, 0, Caedros.seed(level)));
        CaedrosFx.pose(player, 15, 16, 0);
        CaedrosFangMoves.ring(level, center.add(0, 0.2, 0), radius * 0.25, 30);
        CaedrosFangMoves.ring(level, center.add(0, 0.2, 0), radius * 0.6, 48);
        // Slam sounds: the mace crack, the sonic boom rolling out, and a delayed aftershock boom.
        Caedros.sound(level, center, SoundEvents.MACE_SMASH_GROUND_HEAVY, 3.5F, 0.5F);
        Caedros.sound(level, center, SoundEvents.GENERIC_EXPLODE.value(), 3.5F, 0.4F);
        Caedros.sound(level, center, SoundEvents.WARDEN_SONIC_BOOM, 2.5F, 0.45F);
        Caedros.sound(level, center, SoundEvents.LIGHTNING_BOLT_THUNDER, 3.0F, 0.6F);
        Caedros.soundLater(level, center, SoundEvents.GENERIC_EXPLODE.value(), 2.0F, 0.35F, 8);

        c.phase = 2;
        c.phaseTick = now;
        // The first dash comes 6 ticks after the slam. Later dashes use conquestDashIntervalTicks.
        c.nextDash = now + 6; // a breath, then the chain starts
        // c.last is where the first dash trail starts, 1 block above the feet. Each dash moves it
        // to that dash's end point.
        c.last = player.position().add(0, 1.0, 0);
        // If no target was marked, the conquest ends right at the slam and the finale in
        // conquestFinal does not run.
        if (c.targets.isEmpty()) Caedros.state(player).conquest = null;
    }

    /**
     * Scans forward from c.index for the first target that still exists, is living and alive, and
     * is within twice the conquest radius of the player. Each entry skipped this way is used up
     * for good. If nothing is left, the finale runs and the conquest ends.
     */
    private static void conquestDash(ServerPlayer player, ServerLevel level, CaedrosState state, CaedrosState.Conquest c, long now) {
        MoreSkillsConfigs.CaedrosGodOfConquest cfg = Caedros.cfg();
        LivingEntity target = null;
        while (c.index < c.targets.size() && target == null) {
            if (level.getEntity(c.targets.get(c.index)) instanceof LivingEntity e && e.isAlive()
                    && e.distanceTo(player) < cfg.conquestRadius.get() * 2.0) target = e;
            else c.index++;
        }
        if (target == null) {
            conquestFinal(player, level, c);
            state.conquest = null;
            return;
        }

        Vec3 toward = target.position().subtract(player.position());
        Vec3 dir = toward.lengthSqr() < 1.0E-4 ? Caedros.flatLook(player) : toward.normalize();
        // The destination stops short on the line of approach by half the target's width plus 0.8.
        // Approaching along +x a target at x = 10 with width 0.6 gives a destination at x = 8.9.
        Vec3 dest = target.position().subtract(dir.scale(target.getBbWidth() * 0.5 + 0.8));
        // If that spot would collide, the dash tries standing 0.1 above the target's head. If that
        // also collides, it uses CaedrosFangMoves.dashEnd with the same direction and distance.
        if (!level.noCollision(player, player.getBoundingBox().move(dest.subtract(player.position())))) {
            Vec3 top = target.position().add(0, target.getBbHeight() + 0.1, 0);
            dest = level.noCollision(player, player.getBoundingBox().move(top.subtract(player.position())))
                    ? top : CaedrosFangMoves.dashEnd(player, dir, player.position().distanceTo(dest));
        }
        player.teleportTo(dest.x, dest.y, dest.z);
        player.lookAt(EntityAnchorArgument.Anchor.EYES, Caedros.center(target));

        Vec3 now3 = player.position().add(0, 1.0, 0);
        // The trail runs from the previous dash point to this one, both measured 1 block above the
        // feet.
        CaedrosFx.send(level, now3, CaedrosFx.fx(13, player, c.index, c.last, now3, 1.5F, 10, 0, Caedros.seed(level)));
        CaedrosFx.pose(player, 16, cfg.conquestDashIntervalTicks.get() + 3, c.index);
        c.last = now3;
        CaedrosDamage.hit(player, target, cfg.conquestDashDamage.get(), CaedrosDamage.GENERIC, cfg.blightPerHit.get());
        // The chain's rhythm: each strike climbs a little in pitch.
        float rise = Math.min(0.4F, c.index * 0.03F);
        Caedros.sound(level, now3, SoundEvents.PLAYER_ATTACK_SWEEP, 1.6F, 0.7F + rise);
        Caedros.sound(level, now3, SoundEvents.TRIDENT_HIT, 1.2F, 0.6F + rise);
        Caedros.sound(level, now3, SoundEvents.LIGHTNING_BOLT_IMPACT, 1.0F, 1.1F + rise);

        c.index++;
        c.nextDash = now + cfg.conquestDashIntervalTicks.get();
        // After the last marked target the finale runs in the same tick, with no further interval.
        if (c.index >= c.targets.size()) {
            conquestFinal(player, level, c);
            state.conquest = null;
        }
    }

    /**
     * Hits everything within the conquest radius around the point where the last dash ended.
     * Blight is passed as 0.0 here, where every other hit passes blightPerHit. Survivors are
     * knocked away from that point. The effect radius is capped at 24, while the damage uses the
     * full radius.
     */
    private static void conquestFinal(ServerPlayer player, ServerLevel level, CaedrosState.Conquest c) {
        MoreSkillsConfigs.CaedrosGodOfConquest cfg = Caedros.cfg();
        Vec3 center = player.position();
        double radius = cfg.conquestRadius.get();
        for (LivingEntity e : Caedros.around(player, center, radius)) {
            CaedrosDamage.hit(player, e, cfg.conquestFinalDamage.get(), CaedrosDamage.GENERIC, 0.0);
            if (e.isAlive()) CaedrosDamage.knock(e, center, cfg.conquestFinalKnockback.get(), 0.7);
        }
        // The conquest closes with an explosion burst and a final boom.
        CaedrosFx.send(level, center, CaedrosFx.fx(12, player, 1, center, center, (float) Math.min(radius, 24.0), 30, 1, Caedros.seed(level)));
        CaedrosFx.pose(player, 17, 14, 0);
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, center.x, center.y + 1.0, center.z, 1, 0, 0, 0, 0);
        Caedros.sound(level, center, SoundEvents.WARDEN_SONIC_BOOM, 3.0F, 0.6F);
        Caedros.sound(level, center, SoundEvents.GENERIC_EXPLODE.value(), 3.0F, 0.55F);
        Caedros.sound(level, center, SoundEvents.TRIDENT_THUNDER.value(), 3.0F, 0.5F);
        Caedros.sound(level, center, SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), 3.0F, 0.4F);
        Caedros.soundLater(level, center, SoundEvents.LIGHTNING_BOLT_THUNDER, 3.0F, 0.5F, 8);
    }

    /* ------------------------------------------------------------- */
    /* SERPENT - BANG                                                 */
    /* ------------------------------------------------------------- */

    private static boolean bang(ServerPlayer player, ManasSkillInstance instance, ServerLevel level) {
        MoreSkillsConfigs.CaedrosGodOfConquest cfg = Caedros.cfg();
        CaedrosState state = Caedros.state(player);
        // Bang and Conquest exclude each other, and only one Bang can run at a time.
        if (state.bang != null || state.conquest != null) return false;
        // Guilt is consumed before any state is set. If this fails, the action-bar message shows
        // the cost and the cast returns false, so no cooldown or windup starts.
        if (!CaedrosGuilt.consume(player, cfg.bangGuiltCost.get())) {
            player.displayClientMessage(Component.literal("Not enough Guilt (" + cfg.bangGuiltCost.get().longValue() + ")")
                    .withStyle(ChatFormatting.RED), true);
            return false;
        }

        CaedrosState.Bang bang = new CaedrosState.Bang();
        // Total war is read once, at the cast, and the firing tick uses this stored value.
        bang.totalWar = CaedrosAspects.totalWar(player);
        // Unlike World Cut, the aim is not captured here. fireBang reads the eye position and look
        // direction on the firing tick, so the player can still aim during the windup.
        bang.fireAt = level.getGameTime() + cfg.bangWindupTicks.get();
        CaedrosFx.pose(player, 18, cfg.bangWindupTicks.get() + 24, Math.max(1, cfg.bangWindupTicks.get()));
        state.bang = bang;
        // Windup: thunder, a sonic charge and the anchor thrum; total war adds a dragon growl.
        Caedros.sound(level, player.position(), SoundEvents.LIGHTNING_BOLT_THUNDER, 3.5F, 0.75F);
        Caedros.sound(level, player.position(), SoundEvents.WARDEN_SONIC_CHARGE, 2.0F, 0.5F);
        Caedros.sound(level, player.position(), SoundEvents.RESPAWN_ANCHOR_CHARGE, 1.5F, 0.5F);
        if (bang.totalWar) Caedros.sound(level, player.position(), SoundEvents.ENDER_DRAGON_GROWL, 3.0F, 0.4F);
        instance.setCoolDown(cfg.bangCooldownSeconds.get(), 6);
        return true;
    }

    /**
     * Uses the same two stages as World Cut: a telegraph until fireAt, a single fire, and then, if
     * destruction is allowed, spheres carved along the axis over later ticks. Clearing state.bang
     * ends the move.
     */
    private static void tickBang(ServerPlayer player, ManasSkillInstance instance, ServerLevel level, CaedrosState state, long now) {
        CaedrosState.Bang bang = state.bang;
        if (bang == null) return;
        MoreSkillsConfigs.CaedrosGodOfConquest cfg = Caedros.cfg();

        if (!bang.fired) {
            if (now % 4 == 0) {
                // A line of dark-red sparks toward aim telegraphs the shot.
                Vec3 eye = player.getEyePosition();
                Vec3 look = player.getLookAngle();
                for (int i = 1; i <= 8; i++) {
                    Vec3 p = eye.add(look.scale(i * 1.5));
                    level.sendParticles(TensuraParticleTypes.DARK_RED_LIGHTNING_SPARK.get(), p.x, p.y, p.z, 2, 0.15, 0.15, 0.15, 0.0);
                }
                // The charge audibly climbs in pitch towards release.
                float charge = (float) (now - bang.fireAt + cfg.bangWindupTicks.get()) / cfg.bangWindupTicks.get();
                Caedros.sound(level, player.position(), SoundEvents.BEACON_POWER_SELECT, 0.8F, 0.5F + charge);
                if (now % 8 == 0)
                    Caedros.sound(level, player.getEyePosition(), SoundEvents.LIGHTNING_BOLT_IMPACT, 0.6F + charge, 0.8F + charge * 0.6F);
            }
            // The firing tick also starts carving straight away when destruction is enabled.
            if (now < bang.fireAt) return;
            fireBang(player, level, bang);
            if (!cfg.bangCanDestroyBlocks.get()) {
                state.bang = null;
                return;
            }
        }

        // Spherical destruction along the axis, streamed at the per-tick block budget.
        int budget = Math.max(1, cfg.bangBlocksPerTick.get());
        // Sphere centres are spaced half a radius apart, with a minimum of 1. With range 40 and
        // radius 6, spacing is 3 and spheres is 14, so carveStep runs from 0 to 14, which is 15
        // spheres. The last centre is clamped to the range.
        double spacing = Math.max(1.0, bang.radius * 0.5);
        int spheres = (int) Math.ceil(bang.range / spacing);
        int used = 0;
        while (bang.carveStep <= spheres && used < budget) {
            Vec3 p = bang.start.add(bang.dir.scale(Math.min(bang.range, bang.carveStep * spacing)));
            // prev is the centre of the previous sphere. carveSphere uses it to skip the overlap
            // already visited.
            Vec3 prev = bang.carveStep == 0 ? null : bang.start.add(bang.dir.scale(Math.min(bang.range, (bang.carveStep - 1) * spacing)));
            int stepBefore = bang.carveStep;
            used += carveSphere(player, instance, level, bang, p, prev, budget - used);
            // carveSphere advances carveStep only when it finishes a whole sphere. If the budget
            // or its step cap stops it part-way, the cursor is saved and this loop waits for the
            // next tick.
            if (bang.carveStep == stepBefore) break; // budget ran out mid-sphere; resume next tick
        }
        // A break sound at the destruction front as it carves its way away from the player.
        if (bang.carveStep % 2 == 0 && bang.carveStep <= spheres && now % 4 == 0) {
            Vec3 front = bang.start.add(bang.dir.scale(Math.min(bang.range, bang.carveStep * spacing)));
            Caedros.sound(level, front, SoundEvents.WITHER_BREAK_BLOCK, 2.0F, 0.5F);
        }
        // The Bang clears once every sphere up to and including index spheres has been carved.
        if (bang.carveStep > spheres) state.bang = null;
    }

    private static void fireBang(ServerPlayer player, ServerLevel level, CaedrosState.Bang bang) {
        MoreSkillsConfigs.CaedrosGodOfConquest cfg = Caedros.cfg();
        // Range, radius, start point and direction are fixed here. The later carving ticks reuse
        // exactly these fields.
        bang.fired = true;
        bang.range = bang.totalWar ? cfg.totalWarBangRange.get() : cfg.bangRange.get();
        bang.radius = bang.totalWar ? cfg.totalWarBangRadius.get() : cfg.bangRadius.get();
        bang.start = player.getEyePosition();
        bang.dir = player.getLookAngle().normalize();
        Vec3 end = bang.start.add(bang.dir.scale(bang.range));
        CaedrosFx.send(level, bang.start, CaedrosFx.fx(14, player, 0, bang.start, end, Math.min(512, bang.radius), 30, bang.totalWar ? 1 : 0, Caedros.seed(level)));

        // Cylinder damage around the axis.
        AABB area = new AABB(bang.start, end).inflate(bang.radius + 4.0);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, area, e -> Caedros.canAffect(player, e))) {
            Vec3 rel = e.position().subtract(bang.start);
            double along = rel.dot(bang.dir);
            if (along < 0 || along > bang.range) continue;
            double reach = bang.radius + Math.max(4.0, e.getBbWidth());
            if (e.position().distanceTo(bang.start.add(bang.dir.scale(along))) > reach) continue;
            // Total war deals flat lightning damage through hitFlat and knocks back with 8.0 and
            // 1.2. A normal Bang uses disintegration damage and knocks back with 4.5 and 0.9.
            if (bang.totalWar) {
                CaedrosDamage.hitFlat(player, e, cfg.totalWarBangDamage.get().floatValue(), TensuraDamageTypes.LIGHTNING_ELEMENTAL, cfg.blightPerHit.get());
                if (e.isAlive()) CaedrosDamage.knock(e, player.position(), 8.0, 1.2);
            } else {
                CaedrosDamage.hit(player, e, cfg.bangDamage.get(), TensuraDamageTypes.DISINTEGRATION, cfg.blightPerHit.get());
                if (e.isAlive()) CaedrosDamage.knock(e, player.position(), 4.5, 0.9);
            }
        }

        // One visual-only lightning bolt at the far end.
        LightningBolt bolt = new LightningBolt(EntityType.LIGHTNING_BOLT, level);
        bolt.moveTo(end.x, end.y, end.z);
        // A visual-only bolt shows the strike but does not set fires or deal damage.
        bolt.setVisualOnly(true);
        level.addFreshEntity(bolt);
        // Flash beads every 4 blocks give the cut a readable corridor while the spheres do the work.
        for (int i = 0; i <= bang.range; i += 4) {
            Vec3 p = bang.start.add(bang.dir.scale(i));
            level.sendParticles(ParticleTypes.FLASH, p.x, p.y, p.z, 1, 0, 0, 0, 0);
            level.sendParticles(TensuraParticleTypes.DARK_RED_LIGHTNING_SPARK.get(), p.x, p.y, p.z, bang.totalWar ? 12 : 6, 0.6, 0.6, 0.6, 0.0);
        }
        // The release: a detonation, thunder and a sonic boom, then staggered booms down the axis.
        float low = bang.totalWar ? 0.12F : 0.0F;
        Caedros.sound(level, player.position(), SoundEvents.GENERIC_EXPLODE.value(), bang.totalWar ? 4.0F : 3.0F, 0.7F - low);
        Caedros.sound(level, player.position(), SoundEvents.LIGHTNING_BOLT_THUNDER, 4.0F, 0.7F - low);
        Caedros.sound(level, player.position(), SoundEvents.WARDEN_SONIC_BOOM, 3.0F, 0.5F - low);
        Caedros.sound(level, player.position(), SoundEvents.TRIDENT_THUNDER.value(), 3.0F, 0.55F - low);
        Caedros.soundLater(level, bang.start.add(bang.dir.scale(bang.range * 0.33)), SoundEvents.GENERIC_EXPLODE.value(), 3.5F, 0.45F - low, 4);
        Caedros.soundLater(level, bang.start.add(bang.dir.scale(bang.range * 0.66)), SoundEvents.GENERIC_EXPLODE.value(), 3.5F, 0.4F - low, 8);
        Caedros.soundLater(level, end, SoundEvents.LIGHTNING_BOLT_IMPACT, 4.0F, 0.5F - low, 12);
        Caedros.soundLater(level, player.position(), SoundEvents.LIGHTNING_BOLT_THUNDER, 3.0F, 0.5F - low, 18);
    }

    /**
     * Carves one sphere, resumable from {@code bang.carveCursor}: every position within {@code r} of centre that is
     * not also within {@code r} of the previous sphere's centre. Returns the positions visited this slice.
     */
    private static int carveSphere(ServerPlayer player, ManasSkillInstance instance, ServerLevel level, CaedrosState.Bang bang, Vec3 center, Vec3 prev, int capacity) {
        // r is the radius, clamped to at least 0; r = 0 visits a single position. The cube of side
        // 2r+1 is walked by a flat index i, where dx = i / plane − r, dy = (i % plane) / side − r
        // and dz = i % side − r. Example with r = 2: side is 5, plane 25 and total 125. i = 0 is
        // the corner (-2,-2,-2), and i = 62 gives rem 12 and the offsets (0,0,0), the centre.
        int r = Math.max(0, bang.radius);
        // Normal Bang and total war each have their own config switch for bedrock.
        boolean bedrock = bang.totalWar ? Caedros.cfg().totalWarBangCanDestroyBedrock.get() : Caedros.cfg().bangCanDestroyBedrock.get();
        final int cx = Mth.floor(center.x), cy = Mth.floor(center.y), cz = Mth.floor(center.z);
        final int px = prev == null ? 0 : Mth.floor(prev.x), py = prev == null ? 0 : Mth.floor(prev.y), pz = prev == null ? 0 : Mth.floor(prev.z);
        // The squares and the cube volume are kept in long, so large radii cannot overflow the
        // index arithmetic.
        long r2 = (long) r * r, side = 2L * r + 1, plane = side * side, total = plane * side;
        // Limits the iterations per call whatever the work done: at least 4096, or 8 × capacity. A
        // capacity of 500 gives 4096, and 1000 gives 8000. Positions outside the sphere, or inside
        // the previous one, cost steps but not work, so a slice may end with little work done and
        // resume from the cursor.
        long stepCap = Math.max(4096, capacity * 8L); // bound the enumeration even over thousands of empty/outside blocks
        int work = 0;
        long steps = 0, i = Math.max(0, bang.carveCursor);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (; i < total && work < capacity && steps < stepCap; i++, steps++) {
            int dx = (int) (i / plane) - r;
            long rem = i % plane;
            int dy = (int) (rem / side) - r, dz = (int) (rem % side) - r;
            if ((long) dx * dx + (long) dy * dy + (long) dz * dz > r2) continue;
            if (prev != null) {
                long qx = cx + dx - px, qy = cy + dy - py, qz = cz + dz - pz;
                // Positions within r of the previous block-floored centre were already visited
                // with that sphere, so they are skipped here.
                if (qx * qx + qy * qy + qz * qz <= r2) continue;
            }
            pos.set(cx + dx, cy + dy, cz + dz);
            // Work is counted before the build-height check, so positions outside the world still
            // use up the budget.
            work++;
            if (level.isOutsideBuildHeight(pos)) continue;
            // pos is reused on every iteration, so an immutable copy is handed to removeBlock.
            removeBlock(player, instance, level, pos.immutable(), bedrock);
        }
        // Once the whole cube has been walked, the cursor resets for the next sphere and carveStep
        // advances. Otherwise the cursor holds the next index to examine on the next call.
        if (i >= total) { bang.carveCursor = 0; bang.carveStep++; }
        else bang.carveCursor = i;
        return work;
    }

    /* ------------------------------------------------------------- */
    /* SERPENT - WAR OF GHOSTS AND DEMONS (timed form)                */
    /* ------------------------------------------------------------- */

    private static boolean form(ServerPlayer player, ManasSkillInstance instance, ServerLevel level) {
        MoreSkillsConfigs.CaedrosGodOfConquest cfg = Caedros.cfg();
        CaedrosState state = Caedros.state(player);
        long now = level.getGameTime();
        // The form cannot be recast while it is active. The cast stores the start and end times,
        // and tickForm does all the running, speed and slashing.
        if (state.formEnd > now) return false;

        int ticks = cfg.formDurationTicks.get();
        state.formStart = now;
        state.formEnd = now + ticks;
        Vec3 at = player.position();
        CaedrosFx.send(level, at, CaedrosFx.fx(15, player, 0, at, at, cfg.formRadius.get().floatValue(), ticks, 0, Caedros.seed(level)));
        CaedrosFx.pose(player, 19, ticks, 0);

        Caedros.sound(level, at, SoundEvents.WITHER_SPAWN, 0.8F, 0.8F); // the form's opening groan
        Caedros.sound(level, at, SoundEvents.PLAYER_ATTACK_SWEEP, 2.0F, 0.5F);
        Caedros.sound(level, at, SoundEvents.ENDER_DRAGON_GROWL, 1.5F, 0.6F);
        Caedros.sound(level, at, SoundEvents.LIGHTNING_BOLT_IMPACT, 1.4F, 0.6F);
        instance.setCoolDown(cfg.formCooldownSeconds.get(), 7);
        return true;
    }

    /** True while the form is active. */
    public static boolean formActive(ServerPlayer player, long now) {
        // Uses stateIfPresent, so this query never creates state; with no state it returns false.
        // The form counts as active strictly before formEnd, which matches the moment tickForm
        // ends it.
        CaedrosState state = Caedros.stateIfPresent(player);
        return state != null && state.formEnd > now;
    }

    private static void tickForm(ServerPlayer player, ServerLevel level, CaedrosState state, long now) {
        // A formEnd of 0 means no form; both endForm and reset leave it at 0.
        if (state.formEnd == 0) return;
        if (now >= state.formEnd) {
            // Natural expiry goes through endForm with interrupted set to false.
            endForm(player, state, false);
            return;
        }
        MoreSkillsConfigs.CaedrosGodOfConquest cfg = Caedros.cfg();
        // Example: with start 1000, end 1200 and now 1050, t is 0.25. max(1, …) avoids dividing by
        // zero when the duration is 0.
        double t = (double) (now - state.formStart) / Math.max(1L, state.formEnd - state.formStart); // 0 → 1

        // Acceleration: the speed bonus grows over the form's duration.
        Caedros.transientModifier(player, Attributes.MOVEMENT_SPEED, FORM_SPEED,
                0.20 + cfg.formMaxSpeedBonus.get() * t, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        // The speed modifier above is a multiplier on the total of 0.20 + formMaxSpeedBonus × t. A
        // bonus of 0.6 at t = 0.25 gives 0.35, which is +35% speed, rising to +80% at the end.
        // Step height is a constant added value. Both modifiers are applied again every tick under
        // the fixed ids.
        Caedros.transientModifier(player, Attributes.STEP_HEIGHT, FORM_STEP, cfg.formStepHeight.get(), AttributeModifier.Operation.ADD_VALUE);

        // Auto-run along the look direction unless helpless.
        double run = cfg.formRunSpeed.get() * (0.35 + 0.65 * Math.min(1.0, t * 1.6));
        // When the player is helpless, or run is not positive, there is no push, and the player
        // moves normally with only the speed modifier.
        if (run > 0 && !CaedrosCurses.helpless(player)) {
            Vec3 ahead = Caedros.flatLook(player).scale(run);
            // Horizontal velocity is replaced while vertical velocity is kept, so gravity and
            // jumps still act during the auto-run.
            player.setDeltaMovement(ahead.x, player.getDeltaMovement().y, ahead.z);
            player.hurtMarked = true;
            player.setSprinting(true);
        }

        // Slashes are counted from formStart. With an interval of 10 they land 0, 10, 20 … ticks
        // after the start, and an interval of 0 or less becomes every tick.
        if ((now - state.formStart) % Math.max(1, cfg.formSlashIntervalTicks.get()) != 0) return;
        // Slash pulse: hits everything in the radius, with sweeps shown at random spots around the player.
        double radius = cfg.formRadius.get();
        for (LivingEntity e : Caedros.around(player, player.position().add(0, 1.0, 0), radius))
            CaedrosDamage.hit(player, e, cfg.formSlashDamage.get(), CaedrosDamage.GENERIC, cfg.blightPerHit.get());
        for (int i = 0; i < 3; i++) {
            double a = level.random.nextDouble() * Math.PI * 2;
            // The random sweep spots lie between 1.5 blocks and the form radius from the player.
            double r = 1.5 + level.random.nextDouble() * (radius - 1.5);
            level.sendParticles(ParticleTypes.SWEEP_ATTACK, player.getX() + Math.cos(a) * r, player.getY() + 0.6 + level.random.nextDouble() * 1.6,
                    player.getZ() + Math.sin(a) * r, 1, 0, 0, 0, 0);
        }
        // Swing pitch rises slightly as speed climbs.
        float speed = (float) (0.15 * t);
        Caedros.sound(level, player.position(), SoundEvents.PLAYER_ATTACK_SWEEP, 1.0F, 0.7F + speed + level.random.nextFloat() * 0.4F);
        // slash is the index of the pulse, so every third one (0, 3, 6 …) adds the mace sound.
        long slash = (now - state.formStart) / Math.max(1, cfg.formSlashIntervalTicks.get());
        if (slash % 3 == 0)
            Caedros.sound(level, player.position(), SoundEvents.MACE_SMASH_AIR, 0.8F, 0.8F + speed);
    }

    private static void endForm(ServerPlayer player, CaedrosState state, boolean interrupted) {
        // formEnd is zeroed first, so formActive reports false at once. The two modifiers are then
        // removed by their fixed ids.
        state.formEnd = 0;
        Caedros.removeModifier(player, Attributes.MOVEMENT_SPEED, FORM_SPEED);
        Caedros.removeModifier(player, Attributes.STEP_HEIGHT, FORM_STEP);
        // Only an interrupted end sends a pose and an effect packet with zero values; natural
        // expiry skips both. CaedrosWeapons.onFormEnded runs in both cases.
        if (interrupted) {
            CaedrosFx.pose(player, 0, 0, 0);
            CaedrosFx.send(player.serverLevel(), player.position(), CaedrosFx.fx(15, player, 0, player.position(), player.position(), 0, 0, 0, 0));
        }
        CaedrosWeapons.onFormEnded(player);
    }

    /* ------------------------------------------------------------- */

    /** Per-tick driver for the serpent move states and the pending chain move. */
    public static void tick(ServerPlayer player, ManasSkillInstance instance, ServerLevel level, long now) {
        // When no state is stored, nothing runs and no state is created. The tickers run in a
        // fixed order, and each returns at once when its move is idle.
        CaedrosState state = Caedros.stateIfPresent(player);
        if (state == null) return;
        tickPlague(player, level, state, now);
        tickWorldCut(player, instance, level, state, now);
        tickConquest(player, level, state, now);
        tickBang(player, instance, level, state, now);
        tickForm(player, level, state, now);

        // Perfected Instinct: fire the banked chain move when its delay elapses.
        if (state.chainMode >= 0 && now >= state.chainAt && !state.busySerpent(now)) {
            int mode = state.chainMode;
            // chainMode is cleared before the form, toggle and helpless checks, so a chain whose
            // conditions fail is dropped rather than retried.
            state.chainMode = -1;
            if (Caedros.form(instance) == 2 && instance.isToggled() && !CaedrosCurses.helpless(player)) {
                player.displayClientMessage(Component.literal("Perfected Instinct")
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC), true);
                // Passing chained as true ignores shift and skips the chain roll. afterCast still
                // moves the slot on when auto-advance is enabled.
                press(player, instance, level, mode, true);
                instance.markDirty();
            }
        }
    }

    /** Clears pending serpent states and ends the form; a fired cut or bang finishes on its own. */
    public static void reset(ServerPlayer player, CaedrosState state) {
        // Windups that have not fired are dropped, but a World Cut or Bang that has already fired
        // keeps carving. An active plague gets a zero-valued effect packet before plagueEnd is
        // cleared.
        ServerLevel level = player.serverLevel();
        long now = level.getGameTime();
        if (state.plagueEnd > now)
            CaedrosFx.send(level, player.position(), CaedrosFx.fx(10, player, 0, player.position(), player.position(), 0, 0, 0, 0));
        state.plagueEnd = 0;
        if (state.worldCut != null && !state.worldCut.fired) state.worldCut = null; // abandoned windup
        // Abandon any conquest in progress.
        state.conquest = null;
        if (state.bang != null && !state.bang.fired) state.bang = null;
        state.chainMode = -1;
        // Any nonzero formEnd triggers the interrupted end, including a form whose time has passed
        // but which tickForm has not yet ended. This still removes the modifiers and calls the
        // weapons hook.
        if (state.formEnd != 0L) endForm(player, state, true);
    }

    private CaedrosSerpentMoves() { }
}
