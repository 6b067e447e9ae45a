/*
 * Keeps a per-level list of slain non-player mobs as souls that their killer can later bring back
 * for an EP price. create snapshots the dead mob's NBT, position, expiry tick and max EP into a
 * SavedData list, and tick drops expired souls and draws particles over the rest. tryRescue picks
 * the owner's best nearby or looked-at soul, respawns it from the snapshot and permanently lowers
 * the owner's base max EP by the soul's cost. All three work on the one Data instance held in the
 * level's data storage, and each change marks it dirty so it is saved.
 */
package com.github.prinevo.moreskills.handler.ronova;

import com.github.prinevo.moreskills.ability.skill.shades.ronova.RonovaConfigAccess;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

public final class RonovaSoulHandler {
   public static final String SALVATION_ACTIVE = "RonovaSalvationLordActive";

   private RonovaSoulHandler() {
   }

   /**
    * Ignores the skill instance and makes a single rescue attempt with failure messages on; the
    * boolean result of tryRescue is dropped.
    */
   public static void toggleSalvationLord(ManasSkillInstance instance, LivingEntity entity) {
      tryRescue(entity, true);
   }

   /**
    * Does nothing when salvation is disabled in the config or when the dead entity is a player, so
    * players never leave souls.
    */
   public static void create(ServerLevel level, LivingEntity owner, LivingEntity dead) {
      if (RonovaConfigAccess.cfg().salvationEnabled.get()) {
         if (dead instanceof Player) {
            return;
         }

         CompoundTag tag = new CompoundTag();
         // saveWithoutId leaves out the entity type, so the next line adds "id", which
         // EntityType.loadEntityRecursive needs to build the entity; tryRescue discards souls
         // whose tag lacks it.
         dead.saveWithoutId(tag);
         tag.putString("id", BuiltInRegistries.ENTITY_TYPE.getKey(dead.getType()).toString());
         // Removing the UUID lets the revived copy get a fresh one, and the death, hurt and
         // sleeping keys are removed so the copy carries none of them over.
         tag.remove("UUID");
         tag.remove("DeathTime");
         tag.remove("HurtTime");
         tag.remove("HurtByTimestamp");
         tag.remove("SleepingX");
         tag.remove("SleepingY");
         tag.remove("SleepingZ");
         // For example, max health 20 at ratio 0.5 stores 10, while ratio 0.01 gives 0.2, which is
         // raised to 1; tryRescue applies the same formula again after loading.
         tag.putFloat("Health", Math.max(1.0F, dead.getMaxHealth() * RonovaConfigAccess.cfg().salvationReviveHealthRatio.get().floatValue()));
         Data data = data(level);
         // expireTick is an absolute game tick (now plus the configured lifetime); epCost is the
         // dead mob's max EP with a floor of 1, so a mob with 0 EP still costs 1.
         data.souls.add(new Soul(owner.getUUID(), tag, dead.position(), level.getGameTime() + RonovaConfigAccess.cfg().salvationSoulTicks.get().intValue(), Math.max(1.0D, EnergyHelper.getMaxEP(dead))));
         data.setDirty();
         if (owner instanceof Player) {
            Player player = (Player)owner;
            player.displayClientMessage(Component.translatable("skill.tensuramoreskills.ronova.soul_lingers").withStyle(ChatFormatting.DARK_AQUA), true);
         }

      }
   }

   /**
    * Meant to run every tick per level: expired souls are removed before drawing so none are shown
    * on their last tick, and the data is marked dirty only when removeIf removed something.
    */
   public static void tick(ServerLevel level) {
      Data data = data(level);
      long now = level.getGameTime();
      if (data.souls.removeIf((candidate) -> {
         return candidate.expireTick <= now;
      })) {
         data.setDirty();
      }

      RonovaSoulHandler.Soul soul;
      // The loop's update clause fires after each body, so every live soul gets two particle
      // bursts per call: SOUL above it and SOUL_FIRE_FLAME near its feet.
      for(Iterator<Soul> iterator = data.souls.iterator(); iterator.hasNext(); level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, soul.pos.x, soul.pos.y + 0.2D, soul.pos.z, 3, 0.2D, 0.2D, 0.2D, 0.005D)) {
         soul = iterator.next();
         level.sendParticles(ParticleTypes.SOUL, soul.pos.x, soul.pos.y + 1.0D, soul.pos.z, 10, 0.35D, 0.65D, 0.35D, 0.01D);
      }

   }

   /**
    * Returns true only when an entity was actually spawned, and always false off the server. Only
    * souls whose owner UUID matches are considered, with reach measured from the eyes to a point
    * one block above the soul.
    */
   public static boolean tryRescue(LivingEntity owner, boolean messageFail) {
      if (!(owner.level() instanceof ServerLevel)) {
         return false;
      } else {
         ServerLevel level = (ServerLevel)owner.level();
         Data data = data(level);
         Vec3 eye = owner.getEyePosition();
         Vec3 look = owner.getLookAngle().normalize();
         Soul best = null;
         double bestScore = -1.0D;
         Iterator<Soul> iterator = data.souls.iterator();

         // The inner do-while skips other owners' souls and the outer one skips souls beyond
         // reach; once the iterator runs out, the block at the top settles the chosen soul and
         // returns.
         while(true) {
            Soul soul;
            Vec3 soulPos;
            Vec3 to;
            double distance;
            do {
               do {
                  if (!iterator.hasNext()) {
                     if (best == null) {
                        if (messageFail && owner instanceof Player) {
                           Player player = (Player)owner;
                           player.displayClientMessage(Component.translatable("skill.tensuramoreskills.ronova.no_soul").withStyle(ChatFormatting.GRAY), true);
                        }

                        return false;
                     } else if (!best.entityTag.contains("id")) {
                        data.souls.remove(best);
                        data.setDirty();
                        if (messageFail && owner instanceof Player) {
                           Player player = (Player)owner;
                           player.displayClientMessage(Component.literal("This soul is from the old broken save format. Let a new soul spawn.").withStyle(ChatFormatting.RED), true);
                        }

                        return false;
                     } else {
                        // Affordability is checked against total max EP, but the charge later
                        // comes off base max EP.
                        double ownerMaxEp = EnergyHelper.getMaxEP(owner);
                        if (ownerMaxEp < best.epCost) {
                           if (messageFail && owner instanceof Player) {
                              Player player = (Player)owner;
                              player.displayClientMessage(Component.translatable("skill.tensuramoreskills.ronova.not_enough_ep").withStyle(ChatFormatting.RED), true);
                           }

                           return false;
                        } else {
                           // Loading works on a copy, so the stored tag stays as it was if
                           // spawning fails and the soul is kept for another try.
                           CompoundTag entityTag = best.entityTag.copy();
                           Entity entity = EntityType.loadEntityRecursive(entityTag, level, (loadedEntity) -> {
                              return loadedEntity;
                           });
                           if (entity instanceof LivingEntity) {
                              LivingEntity living = (LivingEntity)entity;
                              living.setPos(best.pos.x, best.pos.y, best.pos.z);
                              living.setHealth(Math.max(1.0F, living.getMaxHealth() * RonovaConfigAccess.cfg().salvationReviveHealthRatio.get().floatValue()));
                              // A spawn failure keeps the soul and charges nothing, while a tag
                              // that loads into a non-living entity (below) removes the soul.
                              if (!level.addFreshEntity(living)) {
                                 if (messageFail && owner instanceof Player) {
                                    Player player = (Player)owner;
                                    player.displayClientMessage(Component.literal("Soul restoration failed because the entity could not spawn.").withStyle(ChatFormatting.RED), true);
                                 }

                                 return false;
                              } else {
                                 // For example, base 1000 minus a cost of 300 leaves 700, while
                                 // base 200 minus 300 is raised to 1.
                                 EnergyHelper.setBaseMaxEP(owner, Math.max(1.0D, EnergyHelper.getBaseMaxEP(owner) - best.epCost));
                                 data.souls.remove(best);
                                 data.setDirty();
                                 level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, living.getX(), living.getY() + (double)(living.getBbHeight() * 0.5F), living.getZ(), 40, 0.5D, 0.8D, 0.5D, 0.02D);
                                 if (owner instanceof Player) {
                                    Player player = (Player)owner;
                                    player.displayClientMessage(Component.translatable("skill.tensuramoreskills.ronova.soul_restored").withStyle(ChatFormatting.AQUA), true);
                                 }

                                 return true;
                              }
                           } else {
                              data.souls.remove(best);
                              data.setDirty();
                              if (messageFail && owner instanceof Player) {
                                 Player player = (Player)owner;
                                 player.displayClientMessage(Component.literal("Soul restoration failed because the entity could not be loaded.").withStyle(ChatFormatting.RED), true);
                              }

                              return false;
                           }
                        }
                     }
                  }

                  soul = iterator.next();
               } while(!soul.owner.equals(owner.getUUID()));

               soulPos = soul.pos.add(0.0D, 1.0D, 0.0D);
               to = soulPos.subtract(eye);
               distance = to.length();
            } while(distance > RonovaConfigAccess.cfg().salvationRescueReach.get());

            // dot is the cosine between the look vector and the direction to the soul; a soul
            // almost exactly at the eyes counts as dead ahead, and 0.5 means within 60 degrees.
            double dot = distance <= 0.001D ? 1.0D : look.dot(to.normalize());
            // Nearness is measured feet to ground position with a fixed 6-block limit, separate
            // from the configured reach.
            boolean closeEnough = owner.position().distanceTo(soul.pos) <= 6.0D;
            boolean lookingEnough = dot >= 0.5D;
            if (closeEnough || lookingEnough) {
               // Nearby souls win first, then the one best aligned with the look direction.
               double score = (closeEnough ? 3.0D : 0.0D) + dot - distance * 0.01D;
               // For example, a soul 5 blocks off at dot 0.9 within 6 blocks scores 3 + 0.9 - 0.05
               // = 3.85, beating one 20 blocks off at dot 1.0 (0.8); because of the strict
               // comparison, ties keep the earlier soul in the list.
               if (score > bestScore) {
                  bestScore = score;
                  best = soul;
               }
            }
         }
      }
   }

   /**
    * Returns the level's single Data under this storage name, creating it empty or loading it from
    * disk on first use.
    */
   private static Data data(ServerLevel level) {
      return level.getDataStorage().computeIfAbsent(new SavedData.Factory<>(Data::new, Data::load, null), "tensuramoreskills_ronova_souls");
   }

   /**
    * owner is the killer's UUID, pos is where the mob died, expireTick is an absolute game time
    * and epCost is what a rescue takes.
    */
   public static record Soul(UUID owner, CompoundTag entityTag, Vec3 pos, long expireTick, double epCost) {
   }

   public static final class Data extends SavedData {
      /**
       * Kept in creation order, which is also save and load order, so it decides which soul wins a
       * tied score.
       */
      private final List<Soul> souls = new ArrayList();

      public static RonovaSoulHandler.Data load(CompoundTag tag, HolderLookup.Provider provider) {
         RonovaSoulHandler.Data data = new RonovaSoulHandler.Data();
         // Type 10 is the NBT compound type. Missing keys read as defaults, so an entry without
         // "Entity" gets an empty tag and tryRescue removes it.
         ListTag list = tag.getList("Souls", 10);

         for(int i = 0; i < list.size(); ++i) {
            CompoundTag s = list.getCompound(i);
            data.souls.add(new RonovaSoulHandler.Soul(s.getUUID("Owner"), s.getCompound("Entity"), new Vec3(s.getDouble("X"), s.getDouble("Y"), s.getDouble("Z")), s.getLong("Expire"), s.getDouble("EpCost")));
         }

         return data;
      }

      /**
       * Writes one compound per soul using the same keys load reads; the stored entity tag is
       * placed in as is.
       */
      public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
         ListTag list = new ListTag();
         Iterator<Soul> iterator = this.souls.iterator();

         while(iterator.hasNext()) {
            RonovaSoulHandler.Soul soul = iterator.next();
            CompoundTag s = new CompoundTag();
            s.putUUID("Owner", soul.owner);
            s.put("Entity", soul.entityTag);
            s.putDouble("X", soul.pos.x);
            s.putDouble("Y", soul.pos.y);
            s.putDouble("Z", soul.pos.z);
            s.putLong("Expire", soul.expireTick);
            s.putDouble("EpCost", soul.epCost);
            list.add(s);
         }

         tag.put("Souls", list);
         return tag;
      }
   }
}
