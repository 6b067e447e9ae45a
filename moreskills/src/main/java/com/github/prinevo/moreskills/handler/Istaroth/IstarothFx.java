/*
 * Spawns server-side particle shapes, magic circles, sounds, camera shake and a screen effect for
 * a time-themed skill set, all placed around an entity or at given points. Public fx and screen
 * methods combine simpler public effects, which in turn call private geometry helpers; nearly
 * every shape bottoms out in line(), which sends one particle per step along a segment. Most
 * methods do nothing unless the entity's level is a ServerLevel. No state is kept between calls:
 * rotation and periodic bursts come from the entity's tickCount, so effects animate only when they
 * are called again on later ticks.
 */
package com.github.prinevo.moreskills.handler.Istaroth;

import com.github.prinevo.moreskills.registry.effect.ModMobEffects;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.tensura.entity.magic.MagicCircle;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.particle.TensuraParticleUtils;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;
import io.github.manasmods.tensura.storage.effect.EffectStorage;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class IstarothFx {
   /**
    * Holds only static helpers, so the private constructor keeps it from being instantiated.
    */
   private IstarothFx() {
   }

   /**
    * Meant to be called repeatedly: each call emits an ash and end-rod cloud plus two orbits, and
    * tickCount moduli add extra layers every 6, 18, 45 and 90 ticks. At tickCount 90 all four
    * conditions hold at once, so that tick carries the heaviest load.
    */
   public static void passiveClockAura(LivingEntity entity) {
      if (entity.level() instanceof ServerLevel level) {
         Vec3 c = center(entity);
         // Same phase rate (0.13 rad per tick) that orbit uses, so the lone particle drawn at the
         // bottom turns in step with the orbit rings.
         double t = entity.tickCount * 0.13;
         // Spread boxes scale with the bounding box, so bigger entities get a wider cloud without
         // changing the particle counts.
         level.sendParticles(ParticleTypes.WHITE_ASH, c.x, c.y, c.z, 18, entity.getBbWidth(), entity.getBbHeight() * 0.45,
            entity.getBbWidth(), 0.018);
         level.sendParticles(ParticleTypes.END_ROD, c.x, c.y + 0.18, c.z, 8, entity.getBbWidth() * 0.7,
            entity.getBbHeight() * 0.3, entity.getBbWidth() * 0.7, 0.006);
         orbit(entity, 1.55F, 9, 0.62F, ParticleTypes.END_ROD);
         orbit(entity, 2.15F, 13, 0.42F, ParticleTypes.WHITE_ASH);
         if (entity.tickCount % 18 == 0) {
            // The ring sits just above the feet while the hour marks stand around the body center,
            // giving two clock faces at different heights.
            ringParticles(level, entity.position().add(0.0, 0.12, 0.0), 1.8F, 42, ParticleTypes.END_ROD);
            verticalHourMarks(level, c, 1.65F, 1.15F, 12);
         }

         if (entity.tickCount % 45 == 0) {
            risingTimeDust(entity, 1.35F, 34);
            // Velocity scaled by 2.5 and subtracted places the echo behind the direction of
            // motion; an entity standing still gets it at its own feet position.
            ghostEcho(entity, entity.position().subtract(entity.getDeltaMovement().scale(2.5)), 0.85F);
         }

         if (entity.tickCount % 90 == 0) {
            // clockCircle draws here because entity is a LivingEntity; on a non-living entity it
            // would draw nothing at all.
            clockCircle(entity, 2.0F, 30, MagicCircleVariant.SPACE);
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.AMETHYST_BLOCK_CHIME,
               SoundSource.PLAYERS, 0.22F, 1.55F);
         }

         if (entity.tickCount % 6 == 0) {
            // The point circles at radius 1.9 around the center while bobbing ±0.25 at 1.6 times
            // the phase; at tickCount 0 it sits 1.9 out along +x.
            Vec3 p = c.add(Math.cos(t) * 1.9, Math.sin(t * 1.6) * 0.25, Math.sin(t) * 1.9);
            level.sendParticles(ParticleTypes.END_ROD, p.x, p.y, p.z, 1, 0.01, 0.01, 0.01, 0.0);
         }
      }
   }

   /**
    * One-shot burst whose particle counts grow with size but never fall below fixed floors: size 3
    * gives max(30, 72) = 72 ash and max(8, 9) = 9 poofs, size 1 gives 30 and 8. The flash count
    * switches from 0 to 1 once size reaches 4.
    */
   public static void grayPulse(Entity entity, float size) {
      if (entity.level() instanceof ServerLevel level) {
         Vec3 c = center(entity);
         level.sendParticles(ParticleTypes.WHITE_ASH, c.x, c.y, c.z, Math.max(30, (int)(size * 24.0F)), size * 0.3,
            size * 0.16, size * 0.3, 0.06);
         level.sendParticles(ParticleTypes.POOF, c.x, c.y, c.z, Math.max(8, (int)(size * 3.0F)), size * 0.12,
            size * 0.06, size * 0.12, 0.018);
         level.sendParticles(ParticleTypes.FLASH, c.x, c.y, c.z, size >= 4.0F ? 1 : 0, 0.0, 0.0, 0.0, 0.0);
         ringParticles(level, c, size * 0.62F, 54, ParticleTypes.WHITE_ASH);
         ringParticles(level, c.add(0.0, 0.18, 0.0), size * 0.92F, 68, ParticleTypes.END_ROD);
         radialBurst(level, c, size * 0.88F, 18, ParticleTypes.WHITE_ASH);
         // The cage needs size 3 or more; loopSnapScreen passes exactly 3, fxChronicle 3.5 and
         // fxObjectPermanence 3.2, so all three get it.
         if (size >= 3.0F) {
            timeFractureCage(level, c, size * 0.55F, size * 0.35F, 18);
         }
      }
   }

   /**
    * count is lifted to at least 8 and then reused by every layer: count 10 yields 10 ash, max(4,
    * 1) = 4 end rods, a spiral of 18 and a reverse spiral of 14 points; count 90 from verdictClock
    * yields 90, 15, 90 and 45.
    */
   public static void clockDust(Entity entity, float size, int count) {
      if (entity.level() instanceof ServerLevel level) {
         Vec3 c = center(entity);
         int dust = Math.max(8, count);
         // Spawned from just above the feet rather than the center, with vertical spread 0.6 of
         // the height, so the dust covers the whole body.
         level.sendParticles(ParticleTypes.WHITE_ASH, entity.getX(), entity.getY() + 0.25, entity.getZ(), dust, size,
            entity.getBbHeight() * 0.6, size, 0.08);
         level.sendParticles(ParticleTypes.END_ROD, c.x, c.y, c.z, Math.max(4, dust / 6), size * 0.42,
            entity.getBbHeight() * 0.34, size * 0.42, 0.018);
         spiral(entity, size * 0.72F, entity.getBbHeight() + 0.55F, Math.max(18, dust), ParticleTypes.WHITE_ASH);
         reverseSpiral(entity, size * 0.54F, entity.getBbHeight() + 0.45F, Math.max(14, dust / 2), ParticleTypes.END_ROD);
         // The ring is only added on ticks divisible by 10, so one-shot callers see it only when
         // they happen to land on such a tick.
         if (entity.tickCount % 10 == 0) {
            ringParticles(level, c, size * 0.9F, 32, ParticleTypes.WHITE_ASH);
         }
      }
   }

   /**
    * Fixed-size cluster sized for a small entity; the tiny clock hands turn with tickCount, so
    * calling this each tick makes them rotate.
    */
   public static void frozenProjectileAura(Entity entity) {
      if (entity.level() instanceof ServerLevel level) {
         Vec3 c = center(entity);
         level.sendParticles(ParticleTypes.END_ROD, c.x, c.y, c.z, 10, 0.18, 0.18, 0.18, 0.0);
         level.sendParticles(ParticleTypes.WHITE_ASH, c.x, c.y, c.z, 18, 0.32, 0.32, 0.32, 0.012);
         level.sendParticles(ParticleTypes.CRIT, c.x, c.y, c.z, 4, 0.14, 0.14, 0.14, 0.02);
         ringParticles(level, c, 0.46F, 24, ParticleTypes.END_ROD);
         ringParticles(level, c.add(0.0, 0.05, 0.0), 0.72F, 32, ParticleTypes.WHITE_ASH);
         tinyClockHands(level, c, 0.68F, entity.tickCount);
      }
   }

   /**
    * Draws at a world position rather than on an entity; owner supplies only the level and the
    * tick used to throttle the sounds.
    */
   public static void glassWall(LivingEntity owner, Vec3 pos) {
      if (owner.level() instanceof ServerLevel level) {
         level.sendParticles(ParticleTypes.END_ROD, pos.x, pos.y, pos.z, 22, 0.32, 0.32, 0.32, 0.0);
         level.sendParticles(ParticleTypes.WHITE_ASH, pos.x, pos.y, pos.z, 34, 0.48, 0.48, 0.48, 0.018);
         level.sendParticles(ParticleTypes.CRIT, pos.x, pos.y, pos.z, 12, 0.3, 0.3, 0.3, 0.04);
         ringParticles(level, pos, 0.9F, 40, ParticleTypes.END_ROD);
         ringParticles(level, pos.add(0.0, 0.08, 0.0), 1.2F, 48, ParticleTypes.WHITE_ASH);
         crossSlash(level, pos, 1.15F, ParticleTypes.WHITE_ASH);
         timeFractureCage(level, pos, 0.85F, 0.65F, 12);
         // Sounds play on one owner tick in eight, so per-tick calls do not stack two sounds every
         // tick.
         if (owner.tickCount % 8 == 0) {
            level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.45F, 1.85F);
            level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.GLASS_HIT, SoundSource.PLAYERS, 0.35F, 0.65F);
         }
      }
   }

   /**
    * Counts have floors: size 1.8 gives max(120, 54) = 120 ash, size 6.5 gives 195; the explosion,
    * flash and both glass and amethyst sounds come with every call.
    */
   public static void clockShatter(Entity entity, float size) {
      if (entity.level() instanceof ServerLevel level) {
         Vec3 c = center(entity);
         level.sendParticles(ParticleTypes.EXPLOSION, c.x, c.y, c.z, 2, 0.0, 0.0, 0.0, 0.0);
         level.sendParticles(ParticleTypes.FLASH, c.x, c.y, c.z, 1, 0.0, 0.0, 0.0, 0.0);
         level.sendParticles(ParticleTypes.WHITE_ASH, c.x, c.y, c.z, Math.max(120, (int)(size * 30.0F)), size * 0.46,
            size * 0.17, size * 0.46, 0.15);
         level.sendParticles(ParticleTypes.END_ROD, c.x, c.y, c.z, Math.max(50, (int)(size * 12.0F)), size * 0.32,
            size * 0.14, size * 0.32, 0.06);
         level.sendParticles(TensuraParticleTypes.DARK_PURPLE_LIGHTNING_SPARK.get(), c.x, c.y, c.z, Math.max(30, (int)(size * 8.0F)),
            size * 0.3, size * 0.15, size * 0.3, 0.18);
         ringParticles(level, c, size * 0.7F, 88, ParticleTypes.WHITE_ASH);
         ringParticles(level, c.add(0.0, 0.25, 0.0), size * 1.05F, 104, ParticleTypes.END_ROD);
         radialBurst(level, c, size * 1.35F, 42, ParticleTypes.WHITE_ASH);
         timeFractureCage(level, c, size * 0.62F, size * 0.45F, 24);
         // Passes entity.level() as a plain Level; the check above has already confirmed it is a
         // ServerLevel.
         TensuraParticleHelper.spawnServerParticles(
            entity.level(), TensuraParticleUtils.getColorlessWave(1.0F, size * 2.05F, -0.5F, true), c.x, c.y, c.z
         );
         level.playSound(null, c.x, c.y, c.z, SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 1.65F, 0.2F);
         level.playSound(null, c.x, c.y, c.z, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.1F, 0.32F);
      }
   }

   /**
    * Draws density streaks (at least 8) falling from high above toward the target, each bent
    * through a point near its center, then adds sparks, a flash, a ground ring and spokes.
    */
   public static void judgementStreak(LivingEntity target, float height, int density) {
      if (target.level() instanceof ServerLevel level) {
         Vec3 c = center(target);
         int amount = Math.max(8, density);

         for (int i = 0; i < amount; i++) {
            double angle = Math.PI * 2 * i / amount;
            // A random spread between 1.4 and 4.7 times the width, plus ±0.45 jitter on each axis,
            // scatters where each streak starts around its evenly spaced angle.
            double spread = target.getBbWidth() * (1.4 + target.getRandom().nextDouble() * 3.3);
            double ox = Math.cos(angle) * spread + (target.getRandom().nextDouble() - 0.5) * 0.9;
            double oz = Math.sin(angle) * spread + (target.getRandom().nextDouble() - 0.5) * 0.9;
            // The top sits height blocks above the feet plus up to 4 more at random, so streak
            // lengths vary.
            Vec3 top = new Vec3(
               target.getX() + ox, target.getY() + height + target.getRandom().nextDouble() * 4.0, target.getZ() + oz
            );
            // mid keeps 22% of the outward offset and bottom only 8%, so each streak narrows
            // toward the body as it falls.
            Vec3 mid = c.add(ox * 0.22, target.getRandom().nextDouble() * 0.8, oz * 0.22);
            Vec3 bottom = new Vec3(
               target.getX() + ox * 0.08, target.getY() + target.getBbHeight() * 0.25, target.getZ() + oz * 0.08
            );
            line(level, top, mid, ParticleTypes.END_ROD);
            line(level, mid, bottom, ParticleTypes.WHITE_ASH);
            // Every third index also gets a straight spark line: density 16 gives indices 0, 3, 6,
            // 9, 12 and 15, six lines.
            if (i % 3 == 0) {
               line(level, top, bottom, TensuraParticleTypes.YELLOW_LIGHTNING_SPARK.get());
            }
         }

         // Spark count is four per streak with a floor of 24: 16 streaks give 64, 4 streaks would
         // still give 24.
         level.sendParticles(
            TensuraParticleTypes.YELLOW_LIGHTNING_SPARK.get(),
            c.x,
            c.y,
            c.z,
            Math.max(24, amount * 4),
            target.getBbWidth(),
            target.getBbHeight() * 0.75,
            target.getBbWidth(),
            0.26
         );
         level.sendParticles(ParticleTypes.FLASH, c.x, c.y, c.z, 2, 0.0, 0.0, 0.0, 0.0);
         ringParticles(level, target.position().add(0.0, 0.15, 0.0), target.getBbWidth() * 3.2F, 72, ParticleTypes.END_ROD);
         radialBurst(level, c, target.getBbWidth() * 3.0F, 26, ParticleTypes.END_ROD);
      }
   }

   /**
    * Builds a cone of lines: count points (at least 10) on a ring of the given radius around the
    * feet, each joined to the body center from 11 blocks above the top of the bounding box.
    */
   public static void causalityPillar(LivingEntity target, float radius, int count) {
      if (target.level() instanceof ServerLevel level) {
         Vec3 c = center(target);
         int amount = Math.max(10, count);

         for (int i = 0; i < amount; i++) {
            double angle = Math.PI * 2 * i / amount;
            double px = target.getX() + Math.cos(angle) * radius;
            double pz = target.getZ() + Math.sin(angle) * radius;
            // Even indices use end rods and odd ones ash, so the lines alternate around the ring.
            line(level, new Vec3(px, target.getY() + target.getBbHeight() + 11.0, pz), c, i % 2 == 0 ? ParticleTypes.END_ROD : ParticleTypes.WHITE_ASH);
         }

         level.sendParticles(ParticleTypes.FLASH, c.x, c.y, c.z, 2, 0.0, 0.0, 0.0, 0.0);
         level.sendParticles(
            TensuraParticleTypes.YELLOW_LIGHTNING_SPARK.get(), c.x, c.y, c.z, 35, radius * 0.18, target.getBbHeight() * 0.55, radius * 0.18, 0.18
         );
         // The magic circle and verdict clock are both sized from radius; radius 2 gives a circle
         // of 3.5 and a verdict clock of 2.7.
         clockCircle(target, radius * 1.75F, 55, MagicCircleVariant.SPACE);
         verdictClock(target, radius * 1.35F, 45);
         // The shake range scales with radius: radius 2 gives 4.6.
         EffectStorage.setCameraShake(target, radius * 2.3, 0.08F, 16);
      }
   }

   /**
    * Large one-shot explosion effect; size is clamped up to 2, so tiny sizes still get a
    * full-sized blast.
    */
   public static void finalRuptureExplosion(Entity entity, float size) {
      if (entity.level() instanceof ServerLevel level) {
         Vec3 c = center(entity);
         float s = Math.max(2.0F, size);
         level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, c.x, c.y, c.z, 1, 0.0, 0.0, 0.0, 0.0);
         level.sendParticles(ParticleTypes.EXPLOSION, c.x, c.y, c.z, 18, s * 0.18, s * 0.14, s * 0.18, 0.0);
         level.sendParticles(ParticleTypes.FLASH, c.x, c.y, c.z, 8, 0.0, 0.0, 0.0, 0.0);
         // Floors dominate for moderate sizes: s = 7 gives max(360, 336) = 360 ash, max(220, 175)
         // = 220 end rods and max(130, 77) = 130 black sparks; s = 10 gives 480, 250 and 130.
         level.sendParticles(ParticleTypes.WHITE_ASH, c.x, c.y, c.z, Math.max(360, (int)(s * 48.0F)), s * 0.68, s * 0.28, s * 0.68, 0.25);
         level.sendParticles(ParticleTypes.END_ROD, c.x, c.y, c.z, Math.max(220, (int)(s * 25.0F)), s * 0.46, s * 0.22, s * 0.46, 0.12);
         level.sendParticles(
            TensuraParticleTypes.BLACK_LIGHTNING_SPARK.get(), c.x, c.y, c.z, Math.max(130, (int)(s * 11.0F)), s * 0.32, s * 0.2, s * 0.32, 0.4
         );
         level.sendParticles(TensuraParticleTypes.SOLAR_FLASH.get(), c.x, c.y, c.z, 8, s * 0.1, s * 0.1, s * 0.1, 0.05);
         ringParticles(level, c, s * 1.08F, 190, ParticleTypes.WHITE_ASH);
         radialBurst(level, c, s * 2.35F, 84, TensuraParticleTypes.YELLOW_LIGHTNING_SPARK.get());
         timeFractureCage(level, c, s * 1.45F, s * 0.55F, 44);
         brokenRealitySlices(level, c, s * 2.1F, 46);
         implosionLinesAt(level, c, s * 2.4F, 52);
         // Two waves, the second larger and 0.1 higher.
         TensuraParticleHelper.spawnServerParticles(entity.level(), TensuraParticleUtils.getColorlessWave(1.0F, s * 3.0F, -0.5F, true), c.x, c.y, c.z);
         TensuraParticleHelper.spawnServerParticles(
            entity.level(), TensuraParticleUtils.getColorlessWave(1.0F, s * 3.8F, -0.5F, true), c.x, c.y + 0.1, c.z
         );
         // GENERIC_EXPLODE is a holder, so value() unwraps the SoundEvent that playSound takes.
         level.playSound(null, c.x, c.y, c.z, (SoundEvent)SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 2.8F, 0.14F);
         level.playSound(null, c.x, c.y, c.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 2.0F, 0.32F);
         EffectStorage.setCameraShake(entity, s * 3.0, 0.22F, 42);
      }
   }

   /**
    * Convenience overload with amplifier 1.
    */
   public static void timeStopScreen(LivingEntity center, double radius, int ticks) {
      timeStopScreen(center, radius, ticks, 1);
   }

   /**
    * Gives every player in this level within radius of center, measured with distanceTo, the
    * temporal screen effect; the flags make it non-ambient with hidden particles but a shown icon.
    * A player who is the center is at distance 0 and is included; non-player entities never get
    * it.
    */
   public static void timeStopScreen(LivingEntity center, double radius, int ticks, int amplifier) {
      if (center.level() instanceof ServerLevel level) {
         for (ServerPlayer player : level.players()) {
            // The comparison is inclusive, so a player exactly radius away still counts.
            if (player.distanceTo(center) <= radius) {
               player.addEffect(new MobEffectInstance(ModMobEffects.getReference(ModMobEffects.TEMPORAL_SCREEN), ticks, amplifier, false, false, true));
            }
         }
      }
   }

   /**
    * The screen effect and private sounds go only to a ServerPlayer target, for 20 ticks at
    * amplifier 2; the particle layers after the if run for any living target.
    */
   public static void loopSnapScreen(LivingEntity target) {
      if (target instanceof ServerPlayer player) {
         player.addEffect(new MobEffectInstance(ModMobEffects.getReference(ModMobEffects.TEMPORAL_SCREEN), 20, 2, false, false, true));
         // playNotifySound sends the sound only to this player, unlike the level-wide sounds used
         // elsewhere.
         player.playNotifySound(SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.0F, 0.22F);
         player.playNotifySound(SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 0.55F, 0.28F);
      }

      // Three layers stacked at the target: an outline at its feet position, a size-3 pulse that
      // includes the fracture cage, and a size-1.8 shatter.
      ghostEcho(target, target.position(), 1.0F);
      grayPulse(target, 3.0F);
      clockShatter(target, 1.8F);
   }

   /**
    * Charge phase: the screen effect for 160 ticks at amplifier 6 on players in radius, plus a
    * dome and a final clock both given 110.
    */
   public static void finalChargeScreen(LivingEntity center, double radius) {
      timeStopScreen(center, radius, 160, 6);
      timeDome(center, (float)radius, 110);
      finalClock(center, (float)radius, 110);
   }

   /**
    * Collapse phase: a stronger (amplifier 7) but shorter 70-tick screen effect, then inward lines
    * and an explosion sized at 38% of radius; radius 10 gives 3.8, which passes the explosion's
    * floor of 2.
    */
   public static void finalCollapseScreen(LivingEntity center, double radius) {
      timeStopScreen(center, radius, 70, 7);
      implosionLines(center, (float)radius, 58);
      finalRuptureExplosion(center, (float)radius * 0.38F);
   }

   /**
    * Core primitive for every shape: splits the segment into steps and sends one particle at each
    * of steps + 1 points, both endpoints included.
    */
   public static void line(Level level, Vec3 start, Vec3 end, ParticleOptions particle) {
      if (level instanceof ServerLevel serverLevel) {
         Vec3 diff = end.subtract(start);
         // About 3.8 points per block with a minimum of 5 steps: length 2 gives floor(7.6) = 7
         // steps and 8 particles, length 1 gives 5 steps and 6. A zero-length segment still has 5
         // steps, so there is no division by zero, and it stacks 6 particles on one spot.
         int steps = Math.max(5, Mth.floor(diff.length() * 3.8));

         for (int i = 0; i <= steps; i++) {
            Vec3 pos = start.add(diff.scale(i / (double)steps));
            serverLevel.sendParticles(particle, pos.x, pos.y, pos.z, 1, 0.018, 0.018, 0.018, 0.0);
         }
      }
   }

   /**
    * Three parallel lines from start to end stacked 0.18 apart vertically, then a flash at end,
    * rings at both ends and slices at the midpoint; the line calls check the level themselves, so
    * they come before the ServerLevel test.
    */
   public static void timeSkipTrail(Level level, Vec3 start, Vec3 end) {
      line(level, start, end, ParticleTypes.END_ROD);
      line(level, start.add(0.0, 0.18, 0.0), end.add(0.0, 0.18, 0.0), ParticleTypes.WHITE_ASH);
      line(level, start.add(0.0, 0.36, 0.0), end.add(0.0, 0.36, 0.0), ParticleTypes.POOF);
      if (level instanceof ServerLevel serverLevel) {
         // Midpoint of the jump: (start + end) / 2.
         Vec3 mid = start.add(end).scale(0.5);
         serverLevel.sendParticles(ParticleTypes.FLASH, end.x, end.y, end.z, 1, 0.0, 0.0, 0.0, 0.0);
         ringParticles(serverLevel, start, 1.2F, 40, ParticleTypes.WHITE_ASH);
         ringParticles(serverLevel, end, 1.5F, 48, ParticleTypes.END_ROD);
         brokenRealitySlices(serverLevel, mid, 1.7F, 10);
      }
   }

   /**
    * An outline at pos plus a cloud centered half the entity's height above it, so pos is treated
    * as a foot position.
    */
   public static void afterimage(LivingEntity entity, Vec3 pos) {
      if (entity.level() instanceof ServerLevel level) {
         ghostEcho(entity, pos, 1.0F);
         Vec3 c = pos.add(0.0, entity.getBbHeight() * 0.5, 0.0);
         level.sendParticles(
            ParticleTypes.WHITE_ASH,
            c.x,
            c.y,
            c.z,
            38,
            entity.getBbWidth() * 0.55,
            entity.getBbHeight() * 0.42,
            entity.getBbWidth() * 0.55,
            0.026
         );
         level.sendParticles(
            ParticleTypes.END_ROD, c.x, c.y, c.z, 12, entity.getBbWidth() * 0.42, entity.getBbHeight() * 0.32, entity.getBbWidth() * 0.42, 0.0
         );
         // Ring radius is 1.5 times the width but at least 0.8: width 0.6 gives 0.9, a very thin
         // entity gets 0.8.
         ringParticles(level, pos.add(0.0, 0.12, 0.0), Math.max(0.8F, entity.getBbWidth() * 1.5F), 30, ParticleTypes.WHITE_ASH);
      }
   }

   /**
    * Unlike afterimage it draws no body outline; soul fire, ash, a cross and a ring sit at half
    * height above the given foot position, with cross and ring sizes floored at 0.9 and 0.85.
    */
   public static void rejectedFutureAfterimage(LivingEntity entity, Vec3 pos) {
      if (entity.level() instanceof ServerLevel level) {
         Vec3 c = pos.add(0.0, entity.getBbHeight() * 0.5, 0.0);
         level.sendParticles(
            ParticleTypes.SOUL_FIRE_FLAME,
            c.x,
            c.y,
            c.z,
            16,
            entity.getBbWidth() * 0.48,
            entity.getBbHeight() * 0.35,
            entity.getBbWidth() * 0.48,
            0.0
         );
         level.sendParticles(
            ParticleTypes.WHITE_ASH,
            c.x,
            c.y,
            c.z,
            34,
            entity.getBbWidth() * 0.6,
            entity.getBbHeight() * 0.42,
            entity.getBbWidth() * 0.6,
            0.018
         );
         crossSlash(level, c, Math.max(0.9F, entity.getBbWidth() * 1.35F), ParticleTypes.WHITE_ASH);
         ringParticles(level, c, Math.max(0.85F, entity.getBbWidth() * 1.4F), 30, ParticleTypes.END_ROD);
      }
   }

   /**
    * Does nothing for a non-living entity, particles included, because everything sits inside the
    * LivingEntity check. The library circle is cast slightly above the feet, then a ring and
    * twelve hour marks are drawn at the same radius.
    */
   public static void clockCircle(Entity entity, float radius, int life, MagicCircleVariant variant) {
      if (entity instanceof LivingEntity living) {
         MagicCircle.castMagicCircle(radius, life, entity.position().add(0.0, 0.05, 0.0), variant, living, null, 0, Pair.of(0.0, 0.0));
         if (entity.level() instanceof ServerLevel level) {
            // About 14 ring points per block of radius with a floor of 42: radius 3 gives 42,
            // radius 5.25 gives 73.
            ringParticles(level, entity.position().add(0.0, 0.08, 0.0), radius, Math.max(42, (int)(radius * 14.0F)), ParticleTypes.END_ROD);
            verticalHourMarks(level, entity.position().add(0.0, 0.1, 0.0), radius, 0.35F, 12);
         }
      }
   }

   /**
    * Uses the castMagicCircle overload that takes the entity instead of a position, then draws an
    * ash ring and small hands at the body center.
    */
   public static void followClockCircle(LivingEntity entity, float radius, int life, MagicCircleVariant variant) {
      // Called before and outside the ServerLevel check, unlike the particles below.
      MagicCircle.castMagicCircle(radius, life, variant, entity, 0.0F, Vec3.ZERO, null, 0, Pair.of(0.0, 0.0));
      if (entity.level() instanceof ServerLevel level) {
         Vec3 c = center(entity);
         ringParticles(level, c, radius, Math.max(36, (int)(radius * 14.0F)), ParticleTypes.WHITE_ASH);
         tinyClockHands(level, c, radius, entity.tickCount);
      }
   }

   /**
    * The library circle is on the ground while the particle clock hangs 5 blocks above the top of
    * the entity.
    */
   public static void overheadClock(LivingEntity entity, float radius, int life) {
      clockCircle(entity, radius, life, MagicCircleVariant.SPACE);
      if (entity.level() instanceof ServerLevel level) {
         Vec3 c = entity.position().add(0.0, entity.getBbHeight() + 5.0, 0.0);
         level.sendParticles(ParticleTypes.WHITE_ASH, c.x, c.y, c.z, 260, radius * 0.42, 0.18, radius * 0.42, 0.035);
         level.sendParticles(TensuraParticleTypes.YELLOW_LIGHTNING_SPARK.get(), c.x, c.y, c.z, 40, radius * 0.22, 0.08, radius * 0.22, 0.08);
         // Ring floor of 110 points: radius 5 gives max(110, 60) = 110.
         ringParticles(level, c, radius, Math.max(110, (int)(radius * 12.0F)), ParticleTypes.END_ROD);
         clockHands(level, c, radius, entity.tickCount);
      }
   }

   /**
    * A ground circle, a dust column sized a quarter of radius (at least 0.9) with 90 particles,
    * and two concentric rings with hands at the body center.
    */
   public static void verdictClock(LivingEntity target, float radius, int life) {
      clockCircle(target, radius, life, MagicCircleVariant.SPACE);
      Vec3 c = center(target);
      // clockDust and clockCircle carry their own ServerLevel checks, so they sit outside the one
      // below.
      clockDust(target, Math.max(0.9F, radius * 0.25F), 90);
      if (target.level() instanceof ServerLevel level) {
         ringParticles(level, c, radius, Math.max(50, (int)(radius * 14.0F)), ParticleTypes.END_ROD);
         ringParticles(level, c, radius * 0.65F, Math.max(40, (int)(radius * 10.0F)), ParticleTypes.WHITE_ASH);
         clockHands(level, c, radius, target.tickCount);
      }
   }

   /**
    * The overhead clock is 55% of radius and only for living entities; clockCircle also needs a
    * living entity, so a non-living one gets only the particles inside the ServerLevel block.
    */
   public static void finalClock(Entity entity, float radius, int life) {
      if (entity instanceof LivingEntity living) {
         overheadClock(living, radius * 0.55F, life);
      }

      clockCircle(entity, radius, life, MagicCircleVariant.SPACE);
      if (entity.level() instanceof ServerLevel level) {
         // Fixed 4 blocks above the feet whatever the entity's height.
         Vec3 top = entity.position().add(0.0, 4.0, 0.0);
         Vec3 ground = entity.position().add(0.0, 0.18, 0.0);
         level.sendParticles(ParticleTypes.WHITE_ASH, top.x, top.y, top.z, 320, radius * 0.4, 0.25, radius * 0.4, 0.04);
         level.sendParticles(
            TensuraParticleTypes.YELLOW_LIGHTNING_SPARK.get(), top.x, top.y, top.z, 90, radius * 0.22, 0.1, radius * 0.22, 0.1
         );
         ringParticles(level, ground, radius, 220, ParticleTypes.WHITE_ASH);
         radialBurst(level, top, radius * 0.62F, 54, ParticleTypes.END_ROD);
      }
   }

   /**
    * Plays at the entity's position in the PLAYERS category with no excluded player; the helpers
    * below stack two or three such sounds at different pitches.
    */
   public static void sound(Entity entity, SoundEvent sound, float volume, float pitch) {
      entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), sound, SoundSource.PLAYERS, volume, pitch);
   }

   public static void glassSound(Entity entity) {
      sound(entity, SoundEvents.GLASS_BREAK, 1.0F, 0.25F);
      sound(entity, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.5F, 1.7F);
   }

   public static void teleportSound(Entity entity) {
      sound(entity, SoundEvents.ENDERMAN_TELEPORT, 0.95F, 1.9F);
      sound(entity, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.65F, 1.65F);
      sound(entity, SoundEvents.CHORUS_FRUIT_TELEPORT, 0.55F, 0.75F);
   }

   public static void clockCrackSound(Entity entity) {
      sound(entity, SoundEvents.AMETHYST_BLOCK_RESONATE, 1.0F, 0.24F);
      sound(entity, SoundEvents.GLASS_BREAK, 0.42F, 0.52F);
      sound(entity, SoundEvents.CHAIN_BREAK, 0.45F, 0.7F);
   }

   /**
    * The wave, ring and shake range all scale with size: size 5 gives a ring of radius 5, spokes
    * of 4 and a shake range of 8.
    */
   public static void heavyImpact(Entity entity, float size) {
      if (entity.level() instanceof ServerLevel level) {
         Vec3 c = center(entity);
         TensuraParticleHelper.spawnServerParticles(
            entity.level(), TensuraParticleUtils.getColorlessWave(1.0F, size, -0.5F, true), c.x, c.y, c.z
         );
         level.sendParticles(ParticleTypes.EXPLOSION, c.x, c.y, c.z, 2, 0.0, 0.0, 0.0, 0.0);
         radialBurst(level, c, size * 0.8F, 40, ParticleTypes.WHITE_ASH);
         ringParticles(level, c, size, 70, ParticleTypes.END_ROD);
         EffectStorage.setCameraShake(entity, size * 1.6, 0.11F, 16);
      }
   }

   /**
    * Pass-through so fx methods reach the library's camera shake through one entry point.
    */
   public static void cameraShake(Entity entity, double range, float strength, int ticks) {
      EffectStorage.setCameraShake(entity, range, strength, ticks);
   }

   /**
    * Five stacked horizontal rings plus a cage, slices, inward lines and a wave, all scaled from
    * radius.
    */
   public static void timeDome(Entity entity, float radius, int life) {
      if (entity.level() instanceof ServerLevel level) {
         Vec3 c = center(entity);

         for (int r = 0; r < 5; r++) {
            // Ring radii run 0.25, 0.41, 0.57, 0.73 and 0.89 of radius at heights -2.3, -1.15, 0,
            // 1.15 and 2.3 around the center; even layers use end rods.
            float ring = radius * (0.25F + r * 0.16F);
            double y = (r - 2) * 1.15;
            ringParticles(level, c.add(0.0, y, 0.0), ring, 120, r % 2 == 0 ? ParticleTypes.END_ROD : ParticleTypes.WHITE_ASH);
         }

         timeFractureCage(level, c, radius * 0.78F, radius * 0.36F, 48);
         brokenRealitySlices(level, c, radius * 0.72F, 32);
         implosionLinesAt(level, c, radius * 0.9F, 36);
         TensuraParticleHelper.spawnServerParticles(
            entity.level(), TensuraParticleUtils.getColorlessWave(1.0F, radius * 1.85F, -0.5F, true), c.x, c.y, c.z
         );
      }
   }

   /**
    * Public wrapper that centers implosionLinesAt on the entity's body and adds a double flash.
    */
   public static void implosionLines(Entity entity, float radius, int count) {
      if (entity.level() instanceof ServerLevel level) {
         Vec3 c = center(entity);
         implosionLinesAt(level, c, radius, count);
         level.sendParticles(ParticleTypes.FLASH, c.x, c.y, c.z, 2, 0.0, 0.0, 0.0, 0.0);
      }
   }

   /**
    * Skill cue combining a 3-block circle given 45, a size-3.5 pulse, light camera shake, a wave
    * and sparks; clockCircle and grayPulse run before the check below and guard themselves.
    */
   public static void fxChronicle(LivingEntity entity) {
      clockCircle(entity, 3.0F, 45, MagicCircleVariant.SPACE);
      grayPulse(entity, 3.5F);
      cameraShake(entity, 10.0, 0.025F, 8);
      if (entity.level() instanceof ServerLevel level) {
         wave(entity, 6.0F);
         TensuraParticleHelper.addServerParticlesAroundSelf(entity, TensuraParticleTypes.YELLOW_LIGHTNING_SPARK.get(), 1.8);
         level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.8F, 0.55F);
      }
   }

   /**
    * Marks a jump from start to end: a wave at the midpoint raised half the body height, and black
    * sparks around end at the same height.
    */
   public static void fxTimeSkip(LivingEntity entity, Vec3 start, Vec3 end) {
      if (entity.level() instanceof ServerLevel level) {
         Vec3 mid = start.add(end).scale(0.5);
         TensuraParticleHelper.spawnServerParticles(
            entity.level(), TensuraParticleUtils.getColorlessWave(1.0F, 4.5F, -0.5F, false), mid.x, mid.y + entity.getBbHeight() * 0.5, mid.z
         );
         TensuraParticleHelper.addServerParticlesAroundPos(
            entity.getRandom(), level, end.add(0.0, entity.getBbHeight() * 0.5, 0.0), TensuraParticleTypes.BLACK_LIGHTNING_SPARK.get(), 2.4
         );
      }
   }

   /**
    * The afterimage goes 1.8 blocks back from the target along the owner's look direction, which
    * puts it on the owner's side.
    */
   public static void fxTimeSkipHit(LivingEntity owner, LivingEntity target) {
      rejectedFutureAfterimage(target, target.position().subtract(owner.getLookAngle().scale(1.8)));
      clockDust(target, 1.6F, 18);
      if (target.level() instanceof ServerLevel level) {
         TensuraParticleHelper.addServerParticlesAroundSelf(target, TensuraParticleTypes.DARK_PURPLE_LIGHTNING_SPARK.get(), 1.2);
      }
   }

   /**
    * end is the point range blocks out along the look direction from the eyes; normalize() keeps
    * range in blocks.
    */
   public static void fxMomentumTheft(LivingEntity entity, double range) {
      if (entity.level() instanceof ServerLevel level) {
         Vec3 end = entity.getEyePosition().add(entity.getLookAngle().normalize().scale(range));
         TensuraParticleHelper.addServerParticlesAroundPos(entity.getRandom(), level, end, ParticleTypes.END_ROD, 2.2);
         TensuraParticleHelper.addServerParticlesAroundSelf(entity, TensuraParticleTypes.PURPLE_LIGHTNING_SPARK.get(), 1.8);
         wave(entity, 3.5F);
      }
   }

   /**
    * Mixes owner and target: the glass wall is drawn at the target's mid-height but uses the
    * owner's level and tick, and the sparks use the owner's random source.
    */
   public static void fxMomentumTheftTarget(LivingEntity owner, Entity target) {
      clockDust(target, 1.1F, 10);
      glassWall(owner, target.position().add(0.0, target.getBbHeight() * 0.5, 0.0));
      if (target.level() instanceof ServerLevel level) {
         TensuraParticleHelper.addServerParticlesAroundPos(owner.getRandom(), level, center(target), TensuraParticleTypes.BLACK_LIGHTNING_SPARK.get(), 1.3);
      }
   }

   /**
    * Self cue at the caster, with a wave of size 7 and a low-pitched enchanting sound.
    */
   public static void fxBorrowedSeconds(LivingEntity entity) {
      if (entity.level() instanceof ServerLevel level) {
         wave(entity, 7.0F);
         TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.WAX_ON, 2.0);
         TensuraParticleHelper.addServerParticlesAroundSelf(entity, TensuraParticleTypes.SOUL.get(), 1.6);
         level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1.1F, 0.45F);
      }
   }

   /**
    * The ash line runs from the target's eyes to the owner's eyes and is drawn in the owner's
    * level.
    */
   public static void fxBorrowedSecondsTarget(LivingEntity owner, LivingEntity target) {
      clockDust(target, 1.4F, 16);
      line(owner.level(), target.getEyePosition(), owner.getEyePosition(), ParticleTypes.WHITE_ASH);
      if (target.level() instanceof ServerLevel level) {
         TensuraParticleHelper.addServerParticlesAroundSelf(target, TensuraParticleTypes.SOUL.get(), 1.1);
      }
   }

   /**
    * Wave size follows width: width 0.6 gives 2.7.
    */
   public static void fxEternalMoment(LivingEntity entity) {
      if (entity.level() instanceof ServerLevel level) {
         TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.END_ROD, 1.4);
         TensuraParticleHelper.addServerParticlesAroundSelf(entity, TensuraParticleTypes.SOLAR_FLASH.get(), 1.0);
         wave(entity, entity.getBbWidth() * 4.5F);
         level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.55F, 1.75F);
      }
   }

   /**
    * The afterimage goes 2 blocks ahead of where the target is looking.
    */
   public static void fxEternalMomentTarget(LivingEntity owner, LivingEntity target) {
      rejectedFutureAfterimage(target, target.position().add(target.getLookAngle().scale(2.0)));
      if (target.level() instanceof ServerLevel level) {
         TensuraParticleHelper.addServerParticlesAroundSelf(target, TensuraParticleTypes.YELLOW_LIGHTNING_SPARK.get(), 1.1);
      }
   }

   /**
    * Circle radius is 3.8 times the width with a floor of 2.2; width 0.6 gives 2.28. Effects
    * center on the target but their random numbers come from the owner.
    */
   public static void fxObjectPermanence(LivingEntity owner, Entity target) {
      grayPulse(target, 3.2F);
      clockCircle(target, Math.max(2.2F, target.getBbWidth() * 3.8F), 36, MagicCircleVariant.SPACE);
      if (target.level() instanceof ServerLevel level) {
         Vec3 c = center(target);
         TensuraParticleHelper.addServerParticlesAroundPos(owner.getRandom(), level, c, ParticleTypes.CRIT, 1.6);
         TensuraParticleHelper.addServerParticlesAroundPos(owner.getRandom(), level, c, TensuraParticleTypes.YELLOW_LIGHTNING_SPARK.get(), 1.2);
         TensuraParticleHelper.addServerParticlesAroundPos(owner.getRandom(), level, c, TensuraParticleTypes.BLACK_LIGHTNING_EFFECT.get(), 0.9);
         TensuraParticleHelper.spawnServerParticles(
            target.level(), TensuraParticleUtils.getColorlessWave(0.8F, target.getBbWidth() * 5.0F, -0.5F, true), c.x, c.y, c.z
         );
      }
   }

   /**
    * Explosion size is 4 times the width but at least 4, so targets up to width 1 all get 4.
    */
   public static void fxStasisRelease(LivingEntity owner, LivingEntity target) {
      finalRuptureExplosion(target, Math.max(4.0F, target.getBbWidth() * 4.0F));
      line(owner.level(), owner.getEyePosition(), target.getEyePosition(), ParticleTypes.END_ROD);
      if (target.level() instanceof ServerLevel level) {
         TensuraParticleHelper.addServerParticlesAroundSelf(target, TensuraParticleTypes.BLACK_LIGHTNING_SPARK.get(), 2.4);
      }
   }

   /**
    * old is the target's earlier foot position; ash bursts there at half body height while portal
    * particles and sparks appear around the target where it is now.
    */
   public static void fxRewind(LivingEntity owner, LivingEntity target, Vec3 old) {
      if (owner.level() instanceof ServerLevel level) {
         TensuraParticleHelper.addServerParticlesAroundPos(
            owner.getRandom(), level, old.add(0.0, target.getBbHeight() * 0.5, 0.0), ParticleTypes.WHITE_ASH, 2.0
         );
         TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.REVERSE_PORTAL, 1.8);
         TensuraParticleHelper.addServerParticlesAroundSelf(target, TensuraParticleTypes.PURPLE_LIGHTNING_SPARK.get(), 1.2);
      }
   }

   /**
    * Sparks around the target and a wave four times its width.
    */
   public static void fxDelayedVerdict(LivingEntity owner, LivingEntity target) {
      if (target.level() instanceof ServerLevel level) {
         TensuraParticleHelper.addServerParticlesAroundSelf(target, TensuraParticleTypes.YELLOW_LIGHTNING_SPARK.get(), 1.5);
         wave(target, target.getBbWidth() * 4.0F);
      }
   }

   /**
    * Streak height 12 with 16 streaks, then an afterimage 4 blocks ahead along the target's look.
    */
   public static void fxEffectBeforeCause(LivingEntity owner, LivingEntity target) {
      judgementStreak(target, 12.0F, 16);
      rejectedFutureAfterimage(target, target.position().add(target.getLookAngle().scale(4.0)));
      if (target.level() instanceof ServerLevel level) {
         TensuraParticleHelper.addServerParticlesAroundSelf(target, TensuraParticleTypes.BLACK_LIGHTNING_EFFECT.get(), 2.2);
      }
   }

   /**
    * Smaller counterpart: dust size 1.5 with 14 particles and an afterimage 2.6 ahead.
    */
   public static void fxEffectBeforeCauseTarget(LivingEntity owner, LivingEntity target) {
      clockDust(target, 1.5F, 14);
      rejectedFutureAfterimage(target, target.position().add(target.getLookAngle().scale(2.6)));
   }

   /**
    * Large self cue with a wave of size 14; RESPAWN_ANCHOR_DEPLETE is also a holder unwrapped with
    * value().
    */
   public static void fxLoop(LivingEntity entity) {
      if (entity.level() instanceof ServerLevel level) {
         wave(entity, 14.0F);
         TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.REVERSE_PORTAL, 3.0);
         TensuraParticleHelper.addServerParticlesAroundSelf(entity, TensuraParticleTypes.DARK_PURPLE_LIGHTNING_SPARK.get(), 2.5);
         level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), SoundSource.PLAYERS, 1.2F, 0.3F);
      }
   }

   /**
    * A verdict clock 3.2 times the width, at least 2.5, given 55, plus a dust column.
    */
   public static void fxLoopTarget(LivingEntity owner, LivingEntity target) {
      verdictClock(target, Math.max(2.5F, target.getBbWidth() * 3.2F), 55);
      clockDust(target, 1.8F, 20);
      if (target.level() instanceof ServerLevel level) {
         TensuraParticleHelper.addServerParticlesAroundSelf(target, TensuraParticleTypes.DARK_PURPLE_LIGHTNING_SPARK.get(), 1.3);
      }
   }

   /**
    * A larger verdict clock (3.8 times the width, at least 2.8, given 70) after an afterimage 3
    * blocks ahead.
    */
   public static void fxCondemnedRepeat(LivingEntity owner, LivingEntity target) {
      rejectedFutureAfterimage(target, target.position().add(target.getLookAngle().scale(3.0)));
      verdictClock(target, Math.max(2.8F, target.getBbWidth() * 3.8F), 70);
      if (target.level() instanceof ServerLevel level) {
         TensuraParticleHelper.addServerParticlesAroundSelf(target, TensuraParticleTypes.BLACK_LIGHTNING_SPARK.get(), 1.8);
      }
   }

   /**
    * All bursts and the wave are at the body center; the wave is 8 times the width and the sound
    * is a low teleport.
    */
   public static void fxFutureExile(LivingEntity owner, LivingEntity target) {
      if (target.level() instanceof ServerLevel level) {
         Vec3 c = center(target);
         TensuraParticleHelper.addServerParticlesAroundPos(owner.getRandom(), level, c, ParticleTypes.REVERSE_PORTAL, 3.5);
         TensuraParticleHelper.addServerParticlesAroundPos(owner.getRandom(), level, c, ParticleTypes.WHITE_ASH, 2.2);
         TensuraParticleHelper.addServerParticlesAroundPos(owner.getRandom(), level, c, TensuraParticleTypes.BLACK_FIRE.get(), 2.5);
         TensuraParticleHelper.addServerParticlesAroundPos(owner.getRandom(), level, c, TensuraParticleTypes.DARK_PURPLE_LIGHTNING_SPARK.get(), 2.6);
         waveAt(target, c, target.getBbWidth() * 8.0F);
         level.playSound(null, c.x, c.y, c.z, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1.2F, 0.35F);
      }
   }

   /**
    * A size-2.5 shatter plus an afterimage 3 blocks ahead.
    */
   public static void fxFutureExileResisted(LivingEntity owner, LivingEntity target) {
      clockShatter(target, 2.5F);
      rejectedFutureAfterimage(target, target.position().add(target.getLookAngle().scale(3.0)));
   }

   /**
    * Like fxFutureExile but with sculk souls instead of ash, more portal particles, a wider wave
    * (9 times the width) and no sound.
    */
   public static void fxPastBurial(LivingEntity owner, LivingEntity target) {
      if (target.level() instanceof ServerLevel level) {
         Vec3 c = center(target);
         TensuraParticleHelper.addServerParticlesAroundPos(owner.getRandom(), level, c, ParticleTypes.SCULK_SOUL, 2.6);
         TensuraParticleHelper.addServerParticlesAroundPos(owner.getRandom(), level, c, ParticleTypes.REVERSE_PORTAL, 4.0);
         TensuraParticleHelper.addServerParticlesAroundPos(owner.getRandom(), level, c, TensuraParticleTypes.BLACK_FIRE.get(), 3.2);
         TensuraParticleHelper.addServerParticlesAroundPos(owner.getRandom(), level, c, TensuraParticleTypes.BLACK_LIGHTNING_SPARK.get(), 2.2);
         waveAt(target, c, target.getBbWidth() * 9.0F);
      }
   }

   /**
    * absolute picks heavier particle types and about double the counts: 22 sculk souls and 10
    * black sparks versus 12 portal particles and 5 purple sparks. There is no tick throttling, so
    * per-tick callers get this every tick.
    */
   public static void fxBanishmentHold(LivingEntity owner, LivingEntity target, boolean absolute) {
      if (target.level() instanceof ServerLevel level) {
         Vec3 c = center(target);
         level.sendParticles(
            absolute ? ParticleTypes.SCULK_SOUL : ParticleTypes.REVERSE_PORTAL,
            c.x,
            c.y,
            c.z,
            absolute ? 22 : 12,
            target.getBbWidth(),
            target.getBbHeight() * 0.4,
            target.getBbWidth(),
            0.04
         );
         level.sendParticles(
            absolute ? TensuraParticleTypes.BLACK_LIGHTNING_SPARK.get() : TensuraParticleTypes.DARK_PURPLE_LIGHTNING_SPARK.get(),
            c.x,
            c.y,
            c.z,
            absolute ? 10 : 5,
            target.getBbWidth() * 0.45,
            target.getBbHeight() * 0.25,
            target.getBbWidth() * 0.45,
            0.1
         );
      }
   }

   /**
    * absolute raises the shatter from 4.0 to 6.5 and the explosion from 4.5 to 7.0, and switches
    * the connecting line to black sparks.
    */
   public static void fxBanishmentReturn(LivingEntity owner, LivingEntity target, boolean absolute) {
      clockShatter(target, absolute ? 6.5F : 4.0F);
      finalRuptureExplosion(target, absolute ? 7.0F : 4.5F);
      line(owner.level(), owner.getEyePosition(), target.getEyePosition(), absolute ? TensuraParticleTypes.BLACK_LIGHTNING_SPARK.get() : ParticleTypes.END_ROD);
   }

   /**
    * Explosion size is 5 times the width, at least 5.
    */
   public static void fxVerdictDetonate(LivingEntity owner, LivingEntity target) {
      finalRuptureExplosion(target, Math.max(5.0F, target.getBbWidth() * 5.0F));
      line(owner.level(), owner.getEyePosition(), target.getEyePosition(), TensuraParticleTypes.YELLOW_LIGHTNING_SPARK.get());
   }

   /**
    * Shorthand for a wave at the body center.
    */
   private static void wave(Entity entity, float size) {
      waveAt(entity, center(entity), size);
   }

   /**
    * Uses the entity only for its level, so the wave can be placed at any point c.
    */
   private static void waveAt(Entity entity, Vec3 c, float size) {
      TensuraParticleHelper.spawnServerParticles(entity.level(), TensuraParticleUtils.getColorlessWave(1.0F, size, -0.5F, true), c.x, c.y, c.z);
   }

   /**
    * Half the bounding-box height above the feet; most shapes use this as their anchor.
    */
   private static Vec3 center(Entity entity) {
      return entity.position().add(0.0, entity.getBbHeight() * 0.5, 0.0);
   }

   /**
    * Ash rises from just above the feet across 68% of the height, and end rods at 60% height
    * number a seventh of count with a floor of 4: count 34 gives 4.
    */
   private static void risingTimeDust(Entity entity, float size, int count) {
      if (entity.level() instanceof ServerLevel level) {
         level.sendParticles(ParticleTypes.WHITE_ASH, entity.getX(), entity.getY() + 0.15, entity.getZ(), count, size, entity.getBbHeight() * 0.68, size, 0.1);
         level.sendParticles(ParticleTypes.END_ROD, entity.getX(), entity.getY() + entity.getBbHeight() * 0.6, entity.getZ(), Math.max(4, count / 7), size * 0.45, entity.getBbHeight() * 0.35, size * 0.45, 0.014);
      }
   }

   /**
    * Places count particles evenly around a horizontal circle at a fraction of body height,
    * rotating 0.13 rad per tick and bobbing ±0.25 twice per turn.
    */
   private static void orbit(LivingEntity entity, float radius, int count, float height, ParticleOptions particle) {
      if (entity.level() instanceof ServerLevel level) {
         double time = entity.tickCount * 0.13;
         double y = entity.getY() + entity.getBbHeight() * height;

         for (int i = 0; i < Math.max(1, count); i++) {
            double angle = time + Math.PI * 2 * i / count;
            level.sendParticles(particle, entity.getX() + Math.cos(angle) * radius, y + Math.sin(angle * 2.0) * 0.25, entity.getZ() + Math.sin(angle) * radius, 1, 0.015, 0.015, 0.015, 0.0);
         }
      }
   }

   /**
    * count has a floor of 8; points are spaced evenly on a flat circle at center.y, 2π/count
    * apart, so 42 points sit about 8.6 degrees apart.
    */
   private static void ringParticles(ServerLevel level, Vec3 center, float radius, int count, ParticleOptions particle) {
      int safeCount = Math.max(8, count);

      for (int i = 0; i < safeCount; i++) {
         double angle = Math.PI * 2 * i / safeCount;
         level.sendParticles(particle, center.x + Math.cos(angle) * radius, center.y, center.z + Math.sin(angle) * radius, 1, 0.01, 0.01, 0.01, 0.0);
      }
   }

   /**
    * At least 6 spokes, each a flat line from center out to radius, so the cost is spokes times
    * line steps: radius 4 gives 16 particles per spoke, 288 for 18 spokes.
    */
   private static void radialBurst(ServerLevel level, Vec3 center, float radius, int count, ParticleOptions particle) {
      int safeCount = Math.max(6, count);

      for (int i = 0; i < safeCount; i++) {
         double angle = Math.PI * 2 * i / safeCount;
         line(level, center, center.add(Math.cos(angle) * radius, 0.0, Math.sin(angle) * radius), particle);
      }
   }

   /**
    * Three lines all crossing at center: two diagonals that drop by 0.9 times size from end to
    * end, and one flat diagonal.
    */
   private static void crossSlash(ServerLevel level, Vec3 center, float size, ParticleOptions particle) {
      line(level, center.add(-size, size * 0.45, -size), center.add(size, -size * 0.45, size), particle);
      line(level, center.add(size, size * 0.45, -size), center.add(-size, -size * 0.45, size), particle);
      line(level, center.add(-size, 0.0, size), center.add(size, 0.0, -size), particle);
   }

   /**
    * At least 10 points climb from the feet to height while sweeping 4.3π, just over two turns,
    * and widening from 35% to the full radius; the whole spiral turns 0.08 rad per tick.
    */
   private static void spiral(Entity entity, float radius, float height, int count, ParticleOptions particle) {
      if (entity.level() instanceof ServerLevel level) {
         int safeCount = Math.max(10, count);

         for (int i = 0; i < safeCount; i++) {
            double progress = i / (double)safeCount;
            double angle = progress * Math.PI * 4.3 + entity.tickCount * 0.08;
            double r = radius * (0.35 + progress * 0.65);
            level.sendParticles(particle, entity.getX() + Math.cos(angle) * r, entity.getY() + progress * height, entity.getZ() + Math.sin(angle) * r, 1, 0.01, 0.01, 0.01, 0.0);
         }
      }
   }

   /**
    * Mirror of spiral: negative angles turn it the other way, and its tick rotation is 0.06 rad.
    */
   private static void reverseSpiral(Entity entity, float radius, float height, int count, ParticleOptions particle) {
      if (entity.level() instanceof ServerLevel level) {
         int safeCount = Math.max(10, count);

         for (int i = 0; i < safeCount; i++) {
            double progress = i / (double)safeCount;
            double angle = -progress * Math.PI * 4.3 - entity.tickCount * 0.06;
            double r = radius * (0.35 + progress * 0.65);
            level.sendParticles(particle, entity.getX() + Math.cos(angle) * r, entity.getY() + progress * height, entity.getZ() + Math.sin(angle) * r, 1, 0.01, 0.01, 0.01, 0.0);
         }
      }
   }

   /**
    * Three flat hands from center, 78%, 48% and 92% of radius long, turning 0.045, -0.11 and 0.18
    * rad per tick; the middle hand runs backwards.
    */
   private static void clockHands(ServerLevel level, Vec3 center, float radius, int tick) {
      double a1 = tick * 0.045;
      double a2 = -tick * 0.11;
      double a3 = tick * 0.18;
      line(level, center, center.add(Math.cos(a1) * radius * 0.78, 0.0, Math.sin(a1) * radius * 0.78), ParticleTypes.END_ROD);
      line(level, center, center.add(Math.cos(a2) * radius * 0.48, 0.0, Math.sin(a2) * radius * 0.48), ParticleTypes.WHITE_ASH);
      line(
         level, center, center.add(Math.cos(a3) * radius * 0.92, 0.0, Math.sin(a3) * radius * 0.92), TensuraParticleTypes.YELLOW_LIGHTNING_SPARK.get()
      );
   }

   /**
    * Two-hand version: 80% and 50% long, turning 0.08 and -0.18 rad per tick.
    */
   private static void tinyClockHands(ServerLevel level, Vec3 center, float radius, int tick) {
      double a1 = tick * 0.08;
      double a2 = -tick * 0.18;
      line(level, center, center.add(Math.cos(a1) * radius * 0.8, 0.0, Math.sin(a1) * radius * 0.8), ParticleTypes.END_ROD);
      line(level, center, center.add(Math.cos(a2) * radius * 0.5, 0.0, Math.sin(a2) * radius * 0.5), ParticleTypes.WHITE_ASH);
   }

   /**
    * At least 8 vertical bars spaced evenly on a circle, each from height above to height below
    * center, capped by top and bottom rings with the same point count.
    */
   private static void timeFractureCage(ServerLevel level, Vec3 center, float radius, float height, int count) {
      int safeCount = Math.max(8, count);

      for (int i = 0; i < safeCount; i++) {
         double angle = Math.PI * 2 * i / safeCount;
         double x = center.x + Math.cos(angle) * radius;
         double z = center.z + Math.sin(angle) * radius;
         line(level, new Vec3(x, center.y + height, z), new Vec3(x, center.y - height, z), i % 2 == 0 ? ParticleTypes.WHITE_ASH : ParticleTypes.END_ROD);
      }

      ringParticles(level, center.add(0.0, height, 0.0), radius, safeCount, ParticleTypes.END_ROD);
      ringParticles(level, center.add(0.0, -height, 0.0), radius, safeCount, ParticleTypes.WHITE_ASH);
   }

   /**
    * At least 4 bars of total length height centered on center.y; count 12 puts one every 30
    * degrees.
    */
   private static void verticalHourMarks(ServerLevel level, Vec3 center, float radius, float height, int count) {
      int safeCount = Math.max(4, count);

      for (int i = 0; i < safeCount; i++) {
         double angle = Math.PI * 2 * i / safeCount;
         double x = center.x + Math.cos(angle) * radius;
         double z = center.z + Math.sin(angle) * radius;
         line(level, new Vec3(x, center.y + height * 0.5, z), new Vec3(x, center.y - height * 0.5, z), i % 2 == 0 ? ParticleTypes.END_ROD : ParticleTypes.WHITE_ASH);
      }
   }

   /**
    * Each slice runs from 35% of radius out to the full radius, its far end turned 0.35 rad and
    * raised 0.35; start heights cycle -0.36, -0.18, 0, 0.18, 0.36 with i % 5, and every third
    * slice uses yellow sparks.
    */
   private static void brokenRealitySlices(ServerLevel level, Vec3 center, float radius, int count) {
      int safeCount = Math.max(6, count);

      for (int i = 0; i < safeCount; i++) {
         double angle = Math.PI * 2 * i / safeCount;
         double offset = (i % 5 - 2) * 0.18;
         Vec3 a = center.add(Math.cos(angle) * radius * 0.35, offset, Math.sin(angle) * radius * 0.35);
         Vec3 b = center.add(Math.cos(angle + 0.35) * radius, offset + 0.35, Math.sin(angle + 0.35) * radius);
         line(level, a, b, i % 3 == 0 ? TensuraParticleTypes.YELLOW_LIGHTNING_SPARK.get() : ParticleTypes.WHITE_ASH);
      }
   }

   /**
    * Lines run from an outer ring into center; start heights cycle -1.2, -0.78, -0.36, 0.06, 0.48,
    * 0.9 and 1.32 with i % 7, so the lines come in at varied tilts.
    */
   private static void implosionLinesAt(ServerLevel level, Vec3 center, float radius, int count) {
      int safeCount = Math.max(8, count);

      for (int i = 0; i < safeCount; i++) {
         double angle = Math.PI * 2 * i / safeCount;
         double height = i % 7 * 0.42 - 1.2;
         Vec3 outer = center.add(Math.cos(angle) * radius, height, Math.sin(angle) * radius);
         line(level, outer, center, i % 2 == 0 ? ParticleTypes.END_ROD : ParticleTypes.WHITE_ASH);
      }
   }

   /**
    * A box outline at pos raised half the height, with half-width at least 0.35 and height at
    * least 0.75, plus a smaller inner box nudged 0.05 sideways to double the edges.
    */
   private static void ghostEcho(LivingEntity entity, Vec3 pos, float scale) {
      if (entity.level() instanceof ServerLevel level) {
         Vec3 c = pos.add(0.0, entity.getBbHeight() * 0.5, 0.0);
         float width = Math.max(0.35F, entity.getBbWidth() * scale);
         float height = Math.max(0.75F, entity.getBbHeight() * scale);
         bodyOutline(level, c, width, height, ParticleTypes.WHITE_ASH);
         bodyOutline(level, c.add(0.05, 0.0, 0.05), width * 0.72F, height * 0.88F, ParticleTypes.END_ROD);
      }
   }

   /**
    * width is a half-width, so the box spans 2 * width across. It draws the four vertical edges
    * and the top square, eight lines, with no bottom square.
    */
   private static void bodyOutline(ServerLevel level, Vec3 center, float width, float height, ParticleOptions particle) {
      Vec3 p1 = center.add(-width, -height * 0.5F, -width);
      Vec3 p2 = center.add(width, -height * 0.5F, -width);
      Vec3 p3 = center.add(width, -height * 0.5F, width);
      Vec3 p4 = center.add(-width, -height * 0.5F, width);
      Vec3 q1 = p1.add(0.0, height, 0.0);
      Vec3 q2 = p2.add(0.0, height, 0.0);
      Vec3 q3 = p3.add(0.0, height, 0.0);
      Vec3 q4 = p4.add(0.0, height, 0.0);
      line(level, p1, q1, particle);
      line(level, p2, q2, particle);
      line(level, p3, q3, particle);
      line(level, p4, q4, particle);
      line(level, q1, q2, particle);
      line(level, q2, q3, particle);
      line(level, q3, q4, particle);
      line(level, q4, q1, particle);
   }
}
