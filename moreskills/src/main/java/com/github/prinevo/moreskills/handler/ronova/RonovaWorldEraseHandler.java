/*
 * Runs Ronova's area wipes around an entity: the cast finality and the called trueDeathPassive and
 * worldErase. Each one sends the finality VFX payload and then runs burst, which kills or damages
 * living entities in a sphere, may discard other entities and dropped items, and may clear blocks.
 * Only finality hits the caster itself, reports the count, sets a cooldown and adds mastery; the
 * other two spare the center entity. All three do nothing off the server.
 */
package com.github.prinevo.moreskills.handler.ronova;

import com.github.prinevo.moreskills.ability.skill.shades.ronova.RonovaConfigAccess;
import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.net.msg.RonovaFinalityVfxPayload;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.Iterator;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class RonovaWorldEraseHandler {
   private RonovaWorldEraseHandler() {
   }

   public static void finality(ManasSkillInstance instance, LivingEntity caster) {
      MoreSkillsConfigs.RonovaConfig cfg = RonovaConfigAccess.cfg();
      if (caster.level() instanceof ServerLevel) {
         ServerLevel level = (ServerLevel)caster.level();
         RonovaFinalityVfxPayload.send(level, caster.position(), cfg.finalityRadius.get().floatValue(), false);
         // includeSource is true, so the caster is killed or damaged by its own finality and
         // counts in the reported total.
         int affected = burst(level, caster, caster.position(), cfg.finalityRadius.get(), cfg.finalityInstantKill.get(), cfg.finalityDamage.get(), true, cfg.finalityEraseBlocks.get());
         level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, caster.getX(), caster.getY() + (double)(caster.getBbHeight() * 0.5F), caster.getZ(), 80, cfg.finalityRadius.get() * 0.12D, 1.2D, cfg.finalityRadius.get() * 0.12D, 0.04D);
         level.playSound(null, caster.getX(), caster.getY(), caster.getZ(), SoundEvents.WITHER_DEATH, SoundSource.PLAYERS, 2.5F, 0.45F);
         level.playSound(null, caster.getX(), caster.getY(), caster.getZ(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 2.0F, 0.55F);
         level.playSound(null, caster.getX(), caster.getY(), caster.getZ(), SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), SoundSource.PLAYERS, 2.0F, 0.45F);
         if (caster instanceof Player) {
            Player player = (Player)caster;
            player.displayClientMessage(Component.translatable("skill.tensuramoreskills.ronova.finality_cast", new Object[]{affected}).withStyle(ChatFormatting.DARK_RED), true);
         }

         // Cooldown and mastery are applied only on the server path, after the burst.
         instance.setCoolDown(cfg.finalityCooldown.get(), 4);
         instance.addMasteryPoint(caster);
      }
   }

   public static void trueDeathPassive(LivingEntity center, double radius, boolean blocks, boolean instantKill, double damage) {
      if (center.level() instanceof ServerLevel) {
         ServerLevel level = (ServerLevel)center.level();
         RonovaFinalityVfxPayload.send(level, center.position(), (float)radius, true);
         burst(level, center, center.position(), radius, instantKill, damage, false, blocks);
         level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, center.getX(), center.getY() + (double)(center.getBbHeight() * 0.5F), center.getZ(), 60, radius * 0.12D, 1.2D, radius * 0.12D, 0.04D);
         level.playSound(null, center.getX(), center.getY(), center.getZ(), SoundEvents.WITHER_DEATH, SoundSource.PLAYERS, 2.0F, 0.35F);
         level.playSound(null, center.getX(), center.getY(), center.getZ(), SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), SoundSource.PLAYERS, 1.8F, 0.35F);
      }
   }

   public static void worldErase(LivingEntity center, double radius, boolean blocks) {
      if (center.level() instanceof ServerLevel) {
         ServerLevel level = (ServerLevel)center.level();
         RonovaFinalityVfxPayload.send(level, center.position(), (float)radius, true);
         // instantKill is true, so the damage argument is never used.
         burst(level, center, center.position(), radius, true, Float.MAX_VALUE, false, blocks);
      }
   }

   /**
    * Returns how many entities were acted on. The query box is a cube, and the filter cuts it to a
    * sphere on entity feet positions: with radius 5, an entity at offset (4,0,4) has distance
    * squared 32 > 25 and is skipped.
    */
   private static int burst(ServerLevel level, LivingEntity source, Vec3 center, double radius, boolean instantKill, double damage, boolean includeSource, boolean blocks) {
      AABB box = new AABB(center.x - radius, center.y - radius, center.z - radius, center.x + radius, center.y + radius, center.z + radius);
      int affected = 0;
      Iterator<Entity> iterator = level.getEntities(source, box, (candidate) -> {
         return candidate.isAlive() && candidate.position().distanceToSqr(center) <= radius * radius;
      }).iterator();

      while(iterator.hasNext()) {
         Entity entity = iterator.next();
         if (includeSource || entity != source) {
            if (entity instanceof LivingEntity) {
               LivingEntity living = (LivingEntity)entity;
               if (instantKill) {
                  eraseLiving(living);
               } else {
                  damageLiving(living, source, damage);
               }

               ++affected;
            } else if (instantKill && RonovaConfigAccess.cfg().finalityDiscardEntities.get()) {
               entity.discard();
               ++affected;
            } else if (entity instanceof ItemEntity) {
               ItemEntity item = (ItemEntity)entity;
               if (RonovaConfigAccess.cfg().finalityBalanceDeleteDrops.get()) {
                  item.discard();
                  ++affected;
               }
            }
         }
      }

      // The source is excluded from the entity query, so it is handled separately.
      if (includeSource) {
         if (instantKill) {
            eraseLiving(source);
         } else {
            damageLiving(source, source, damage);
         }

         ++affected;
      }

      if (blocks) {
         eraseBlocks(level, center, radius);
      }

      return affected;
   }

   /**
    * Escalates until the entity is dead: void damage of Float.MAX_VALUE, then zero health, then
    * kill, each step only if it is still alive. Clearing invulnerableTime first stops a recent hit
    * from cancelling the damage.
    */
   private static void eraseLiving(LivingEntity living) {
      living.invulnerableTime = 0;
      living.hurt(living.damageSources().fellOutOfWorld(), Float.MAX_VALUE);
      if (living.isAlive()) {
         living.setHealth(0.0F);
      }

      if (living.isAlive()) {
         living.kill();
      }

      // When discarding is configured, the non-player body is removed as well; players are never
      // discarded.
      if (!(living instanceof Player) && RonovaConfigAccess.cfg().finalityDiscardEntities.get()) {
         living.discard();
      }

   }

   /**
    * Deals magic damage credited to source, at least 1 point: a configured 0.3 still deals 1.
    */
   private static void damageLiving(LivingEntity living, LivingEntity source, double damage) {
      living.invulnerableTime = 0;
      living.hurt(source.damageSources().magic(), Math.max(1.0F, (float)damage));
   }

   private static void eraseBlocks(ServerLevel level, Vec3 center, double radius) {
      // The radius is rounded up for the scanned cube: radius 2.5 gives r = 3, a 7×7×7 cube of 343
      // positions, which the sphere test then trims.
      int r = (int)Math.ceil(radius);
      BlockPos origin = BlockPos.containing(center);
      int changed = 0;
      int max = RonovaConfigAccess.cfg().finalityBalanceMaxBlocksPerDeath.get();
      Iterator<BlockPos> iterator = BlockPos.betweenClosed(origin.offset(-r, -r, -r), origin.offset(r, r, r)).iterator();

      while(iterator.hasNext()) {
         BlockPos pos = iterator.next();
         // Stops the whole scan once the per-call cap is reached; a cap of 0 clears nothing.
         if (changed >= max) {
            return;
         }

         // Blocks with block entities are left untouched.
         if (pos.distSqr(origin) <= radius * radius && level.isLoaded(pos) && !level.getBlockState(pos).isAir() && !level.getBlockState(pos).hasBlockEntity()) {
            // Flag 3 both notifies neighbours and sends the change to clients.
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            ++changed;
         }
      }

   }
}
