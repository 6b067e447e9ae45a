/*
 * Drives a ten-second charged strike for a held skill. onHeld is called with the hold tick count,
 * and on each 20-tick boundary it raises a seconds counter in the skill instance's tag and spawns
 * the next of ten magic-circle entities above the user, storing each circle's UUID in the same
 * tag. When seconds reaches 10, it fires a downward beam from the top circle through the caller's
 * Context and hits living entities in a box around the user. It then removes the circles, zeroes
 * the counters and sets a cooldown. That tag is the only state the helpers share, and reset and
 * cleanupCircles are what clear it.
 */
package com.github.prinevo.moreskills.ability.skill.ultimate.enuma;

import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;
import com.github.prinevo.moreskills.vfx.FirstKingVfxEntities;
import com.github.prinevo.moreskills.vfx.entity.EnumaMagicCircleEntity;

import io.github.Memoires.trmysticism.util.damage.MysticismDamageSources;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class EnumaElishLogic {
    private EnumaElishLogic() {}

    /**
     * Keys in the skill instance's tag: held seconds, circles spawned so far, and a prefix joined
     * with the circle index to hold each circle's UUID, such as enumaCircle_3.
     */
    private static final String TAG_HELD_SECONDS = "enumaHeldSeconds";
    private static final String TAG_CIRCLE_COUNT = "enumaCircleCount";
    private static final String TAG_CIRCLE_PREFIX = "enumaCircle_";

    private static final int WINDUP_SECONDS = 10;
    /**
     * Must stay at 2 or more, because spawnNextCircle divides by CIRCLES_TOTAL - 1 to get its 0..1
     * colour fraction.
     */
    private static final int CIRCLES_TOTAL  = 10; // circles 0..9

    /**
     * Circle height above the user is FIRST_CIRCLE_Y + idx × Y_PER_CIRCLE, and radius is
     * FIRST_RADIUS + idx × RADIUS_PER_CIRCLE; for example, idx 5 sits 37 up with radius 38.
     */
    private static final double FIRST_CIRCLE_Y = 2.0;
    private static final double Y_PER_CIRCLE = 7.0;

    private static final float FIRST_RADIUS = 3.0F;

    private static final float RADIUS_PER_CIRCLE = 7.0F;

    /**
     * Indices 8 and 9 get extra height and a radius multiplier on top of the linear rule: idx 8
     * lands at 2 + 56 + 10 = 68 with radius 59 × 1.6 = 94.4, and idx 9 at 2 + 63 + 18 = 83 with
     * radius 66 × 2.2 = 145.2. fireStrike repeats these height bonuses, so both places must change
     * together.
     */
    private static final int ILLEGAL_START_IDX = 8; // circle 9 and 10 are illegal
    private static final float ILLEGAL_RADIUS_MUL_8 = 1.6f;  // makes this bit bigger and also up
    private static final float ILLEGAL_RADIUS_MUL_9 = 2.2f;
    private static final double ILLEGAL_Y_BONUS_8 = 10.0f;
    private static final double ILLEGAL_Y_BONUS_9 = 18.0f;
    
    /**
     * STRIKE_DPS, STRIKE_RADIUS and STRIKE_LIFE go straight to Context.spawnStandBeam as damage
     * per second, radius and duration in ticks, while NUKE_RADIUS separately sizes the box for the
     * damage pass.
     */
    private static final float STRIKE_DPS = 2_000_000_000.0f;

    private static final float STRIKE_RADIUS = 35.0F;
    private static final int STRIKE_LIFE = 100;
    private static final double NUKE_RADIUS  = 35.0;

    /**
     * Callbacks the caller supplies: spawnStandBeam creates the beam itself, and
     * hasMoreThanOneUltimate decides which entities the damage pass skips.
     */
    public interface Context {
        void spawnStandBeam(LivingEntity user,
                            ManasSkillInstance skill,
                            Vec3 fromPos,
                            Vec3 direction,
                            float damagePerSecond,
                            float radius,
                            int durationTicks,
                            int beamId);

        boolean hasMoreThanOneUltimate(LivingEntity target);
    }

    /**
     * Returns false in its two ending cases, out of magicules and after the strike, and true
     * otherwise, including every client-side call.
     */
    public static boolean onHeld(ManasSkillInstance instance,
                                 LivingEntity user,
                                 int heldTicks,
                                 Context ctx) {
        // The client returns at once, so all counting, spawning and damage happen only on the
        // server.
        if (user.f_19853_.f_46443_) return true;

        // Running short zeroes both counters, so a later hold counts again from second 0 and
        // circle index 0.
        if (SkillHelper.outOfMagicule(user, 100000.0)) {
            reset(instance);
            return false;
        }

        CompoundTag tag = instance.getOrCreateTag();
        // seconds is read every tick but only written on 20-tick boundaries; tick 0 counts as a
        // boundary, so if heldTicks starts at 0, second 1 arrives at tick 0 and second 10 at tick
        // 180.
        int seconds = tag.m_128451_(TAG_HELD_SECONDS);

        if (heldTicks % 20 == 0) {
            seconds++;
            tag.m_128405_(TAG_HELD_SECONDS, seconds);
            instance.markDirty();

            // spawn circles TOTAL of 10 circles: 0..9 (once per second)
            if (user.f_19853_ instanceof ServerLevel sl) {
                // The count check caps spawning at indices 0 to 9, whatever seconds reads.
                if (tag.m_128451_(TAG_CIRCLE_COUNT) < CIRCLES_TOTAL) {
                    spawnNextCircle(sl, user, instance, tag);
                }
            }
        }

        //   Telegraph/status line
        if (user instanceof ServerPlayer sp) {
            // enumaChargeLine gives null off the 20-tick boundaries, so the action bar changes
            // once per second, in step with seconds.
            Component line = enumaChargeLine(seconds, heldTicks);
            if (line != null) sp.m_5661_(line, true); // true = action bar
        }
        // Charge VFX
        if (user.f_19853_ instanceof ServerLevel sl) {
            // Unlike the circles, these particles are sent on every server tick of the hold.
            spawnChargeVfx(sl, user);
        }

        // At 10s, strike
        if (seconds >= WINDUP_SECONDS) {
            if (user.f_19853_ instanceof ServerLevel sl) {
                // fireStrike reads the circle count to find the top circle, so it must run before
                // cleanupCircles, which sets that count to 0.
                fireStrike(sl, user, instance, ctx, tag);
                cleanupCircles(sl, tag); // remove circles at end
            }
            // reset also zeroes seconds, which cleanupCircles leaves alone.
            reset(instance);
            instance.setCoolDown(1200); // 60s cooldown
            instance.markDirty();
            return false;
        }

        return true;
    }

    // ------------- Helpers -------------

    private static void reset(ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        tag.m_128405_(TAG_HELD_SECONDS, 0);
        tag.m_128405_(TAG_CIRCLE_COUNT, 0);
        instance.markDirty();
    }

    private static void spawnNextCircle(ServerLevel sl, LivingEntity user, ManasSkillInstance instance, CompoundTag tag) {
        // idx is the number of circles already spawned, so indices fill in order and each call
        // adds exactly one.
        int idx = tag.m_128451_(TAG_CIRCLE_COUNT); // 0..9
        // For example, idx 5 gives 5 / 9 ≈ 0.556.
        float t = idx / (float)(CIRCLES_TOTAL - 1); // 0..1

        //   y stuff for circle height
        double yOff = FIRST_CIRCLE_Y + idx * Y_PER_CIRCLE;
        float radius = FIRST_RADIUS + idx * RADIUS_PER_CIRCLE;

        // Last 2 are little taller and WAY BIGGER
        if (idx == ILLEGAL_START_IDX) { yOff += ILLEGAL_Y_BONUS_8; radius *= ILLEGAL_RADIUS_MUL_8; }
        if (idx == ILLEGAL_START_IDX + 1) { yOff += ILLEGAL_Y_BONUS_9; radius *= ILLEGAL_RADIUS_MUL_9; }

        // Color goes more angry if 9,10
        int rr = 255;
        // Green and blue fade with t while red stays at 255: idx 0 gives (255, 240, 90) and idx 5
        // gives (255, 112, 42) after truncation, and indices 8 and 9 are then forced to (255, 6,
        // 3).
        int gg = (int)lerp(240, 10, t);
        int bb = (int)lerp(90,  5,  t);
        if (idx >= ILLEGAL_START_IDX) { gg = 6; bb = 3; }
        // Packs the channels as 0xRRGGBB for setColorRGB.
        int color = (rr << 16) | (gg << 8) | bb;

        // random starting rotation
        float baseRot = user.m_217043_().m_188501_() * 360f;

        // speed is 5 plus 8 times the m_188501_ value, then scaled by 1 + 0.15 × idx, and by 3
        // more for idx 8 and 9, so idx 9 multiplies the base by 2.35 × 3 = 7.05.
        float speed = 5.0f + user.m_217043_().m_188501_() * 8.0f;
        //speed increases acc circle idx and BIG 3X speed for big circles
        speed *= (1.0f + idx * 0.15f);
        if (idx >= ILLEGAL_START_IDX) speed *= 3.0f;
        //set direction randomly
        float rotSpeed = (user.m_217043_().m_188499_() ? 1f : -1f) * speed;

        EnumaMagicCircleEntity circle = new EnumaMagicCircleEntity(FirstKingVfxEntities.ENUMA_MAGIC_CIRCLE.get(), sl);
        circle.setOwnerUUID(user.m_20148_());
        circle.setRadius(radius);
        circle.setRotationBase(baseRot);
        circle.setRotationSpeed(rotSpeed);
        circle.setColorRGB(color);

        circle.m_6034_(user.m_20185_(), user.m_20186_() + yOff, user.m_20189_());
        sl.m_7967_(circle);

        // Writing the UUID under the current idx before raising the count keeps every stored key
        // below the count, which is the range cleanupCircles walks.
        tag.m_128362_(TAG_CIRCLE_PREFIX + idx, circle.m_20148_());
        tag.m_128405_(TAG_CIRCLE_COUNT, idx + 1);
        instance.markDirty();

        // SFX
        float pitch = 0.55f + idx * 0.09f + (idx >= ILLEGAL_START_IDX ? 0.35f : 0.0f);
        sl.m_5594_(null, user.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS, 0.55f, pitch);

        if (idx >= ILLEGAL_START_IDX) {
            sl.m_8767_(ParticleTypes.f_123747_, user.m_20185_(), user.m_20186_() + yOff, user.m_20189_(), 2, 0, 0, 0, 0.0);
            sl.m_8767_(ParticleTypes.f_123810_,  user.m_20185_(), user.m_20186_() + yOff, user.m_20189_(), 60, 2.2, 0.2, 2.2, 0.14);
        }
    }

    /**
     * Discards each recorded circle that its stored UUID still resolves to, removes every key it
     * visits, then sets the count to 0; a null lookup just drops the key.
     */
    private static void cleanupCircles(ServerLevel sl, CompoundTag tag) {
        int count = tag.m_128451_(TAG_CIRCLE_COUNT);
        for (int i = 0; i < count; i++) {
            String k = TAG_CIRCLE_PREFIX + i;
            // A missing key is skipped, so a gap in the indices doesn't stop the rest of the loop.
            if (!tag.m_128403_(k)) continue;
            UUID id = tag.m_128342_(k);
            Entity e = sl.m_8791_(id);
            if (e != null) e.m_146870_();
            tag.m_128473_(k);
        }
        tag.m_128405_(TAG_CIRCLE_COUNT, 0);
    }

    private static void fireStrike(ServerLevel sl,
                                   LivingEntity user,
                                   ManasSkillInstance instance,
                                   Context ctx,
                                   CompoundTag tag) {
        sl.m_5594_(null, user.m_20183_(), SoundEvents.f_215771_, SoundSource.PLAYERS, 2.8f, 0.4f);
        sl.m_5594_(null, user.m_20183_(), SoundEvents.f_12090_, SoundSource.PLAYERS, 2.2f, 0.55f);

        sl.m_8767_(ParticleTypes.f_123747_, user.m_20185_(), user.m_20186_() + 1.0, user.m_20189_(), 5, 0.2, 0.2, 0.2, 0.0);
        sl.m_8767_(ParticleTypes.f_123810_,  user.m_20185_(), user.m_20186_() + 10.0, user.m_20189_(), 900, 4.0, 4.0, 4.0, 0.28);

        if (user instanceof ServerPlayer sp) {
            sp.m_5661_(
            Component.m_237113_("ENUMA ELISH")
                     .m_6270_(Style.f_131099_
                           .m_131140_(ChatFormatting.GOLD)
                             .m_131136_(true)
                             .m_131162_(true)),
             true // true = action bar
            );
        }

        // Get top circle position (highest-most one)
        int circles = Math.max(1, tag.m_128451_(TAG_CIRCLE_COUNT));
        // Math.max keeps topIdx at 0 when no circle was counted, so the beam then starts 2 above
        // the user.
        int topIdx = circles - 1;

        // Repeats spawnNextCircle's height rule; after a full charge topIdx is 9, so the beam
        // starts 83 above the user, level with the top circle.
        double topY = user.m_20186_() + (FIRST_CIRCLE_Y + topIdx * Y_PER_CIRCLE);
        if (topIdx == ILLEGAL_START_IDX) topY += ILLEGAL_Y_BONUS_8;
        if (topIdx == ILLEGAL_START_IDX + 1) topY += ILLEGAL_Y_BONUS_9;

        // Fire a beam straight down the center
        Vec3 from = new Vec3(user.m_20185_(), topY, user.m_20189_());
        // The beam starts at the user's x and z, so it runs down the shared axis of all the
        // circles.
        Vec3 dir = new Vec3(0, -1, 0);

        // Beams are per second since its damage/s
        ctx.spawnStandBeam(user, instance, from, dir, STRIKE_DPS, STRIKE_RADIUS, STRIKE_LIFE, (int)(sl.m_46467_() & Integer.MAX_VALUE));

        // Kill pass over everything in range, skipping holders of more than one ultimate
        AABB area = user.m_20191_().m_82400_(NUKE_RADIUS);
        List<LivingEntity> victims = user.f_19853_.m_45976_(LivingEntity.class, area);

        // Skips the user, any entity for which m_6084_ is false, and any entity ctx reports as
        // holding more than one ultimate; each remaining entity takes Float.MAX_VALUE through the
        // genesis source and again through the spiritual hurt helper.
        for (LivingEntity v : victims) {
            if (v == user) continue;
            if (!v.m_6084_()) continue;
            if (ctx.hasMoreThanOneUltimate(v)) continue;

            v.m_6469_(MysticismDamageSources.genesis(user), Float.MAX_VALUE);

            // Also apply spiritual damage
            DamageSourceHelper.directSpiritualHurt(v, user, Float.MAX_VALUE);
        }
    }

    /**
     * Returns null off 20-tick boundaries; seconds 1, 3, 5, 7, 9 and 10 get fixed lines, and any
     * other value gets a counter such as "Charging... 4 / 10".
     */
    private static Component enumaChargeLine(int seconds, int heldTicks) {
        if (heldTicks % 20 != 0) return null; // once per second
        return switch (seconds) {
            case 1 -> Component.m_237113_("I will tell you of the beginning").m_130940_(ChatFormatting.GOLD);
            case 3 -> Component.m_237113_("Heaven and Earth split,").m_130940_(ChatFormatting.GOLD);
            case 5 -> Component.m_237113_("nothingness congratulated creation,").m_130940_(ChatFormatting.YELLOW);
            case 7 -> Component.m_237113_("And my sword cleaved the world!").m_130940_(ChatFormatting.YELLOW);
            case 9 -> Component.m_237113_("Heavens Hell is the eve of creation's celebration!").m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD);
            case 10 -> Component.m_237113_("ENUMA ELISH").m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD, ChatFormatting.UNDERLINE);
            default -> Component.m_237113_("Charging... " + seconds + " / " + WINDUP_SECONDS).m_130940_(ChatFormatting.DARK_RED);
        };
    }

    private static void spawnChargeVfx(ServerLevel sl, LivingEntity e) {
        sl.m_8767_(ParticleTypes.f_123745_, e.m_20185_(), e.m_20186_() + 1.2, e.m_20189_(), 10, 0.5, 0.25, 0.5, 0.01);
        sl.m_8767_(ParticleTypes.f_123809_,  e.m_20185_(), e.m_20186_() + 1.0, e.m_20189_(), 5, 0.6, 0.2, 0.6, 0.0);

        // extra burst every 10 ticks while charging
        if (e.f_19797_ % 10 == 0) {
            sl.m_8767_(ParticleTypes.f_123747_, e.m_20185_(), e.m_20186_() + 1.2, e.m_20189_(), 1, 0, 0, 0, 0.0);
        }
    }

    /**
     * Plain linear blend with no clamping: t 0 gives a and t 1 gives b.
     */
    private static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }
}
