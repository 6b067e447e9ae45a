/*
 * Turns the area around each living Beretta boss into a zone where players can't fly, heal or
 * place blocks. The boss calls tick, which finds non-spectator players within the configured
 * radius and strips their flight, saving in a shared map whether each could fly before. A periodic
 * cleanup, also run on release with that boss excluded, gives flight back to players who are no
 * longer near any boss. A logout listener restores flight before the entry is dropped. init must
 * run once to register the heal, block-placement and logout listeners.
 */
package com.github.prinevo.moreskills.world.entity.beretta;

import com.github.prinevo.moreskills.configs.EntityConfigs;
import com.github.prinevo.moreskills.world.entity.BerettaEntity;

import io.github.manasmods.tensura.ability.SkillUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

public final class BerettaArenaHandler {
      /**
       * Keyed by player UUID; holds each suppressed player's mayfly flag as it was when first
       * suppressed.
       */
      private static final Map<UUID, FlightState> FLIGHT_STATES = new HashMap<>();
      /**
       * Guards init so the listeners are registered only once even if init is called again.
       */
      private static boolean initialized;

      private BerettaArenaHandler() {}

      private static EntityConfigs.BerettaConfig cfg() {
            return EntityConfigs.ENTITY.beretta;
      }

      public static void init() {
            if (initialized) return;
            initialized = true;
            NeoForge.EVENT_BUS.addListener(BerettaArenaHandler::onBlockPlaced);
            NeoForge.EVENT_BUS.addListener(BerettaArenaHandler::onHeal);
            NeoForge.EVENT_BUS.addListener(BerettaArenaHandler::onLogout);
      }

      private static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
            if (!(event.getEntity() instanceof ServerPlayer player)) return;
            // Removed before the mode check, so creative and spectator players also lose their
            // entry without their abilities being touched.
            FlightState state = FLIGHT_STATES.remove(player.getUUID());
            if (state == null || player.isCreative() || player.isSpectator()) return;
            // Restored before the player's data is saved, so mayfly is not stored as false.
            player.getAbilities().mayfly = state.hadMayfly || player.getAbilities().mayfly;
            player.getAbilities().flying = false;
      }

      public static void tick(BerettaEntity boss) {
            if (!(boss.level() instanceof ServerLevel level)) return;
            // Clamped to at least 1 so a config value of zero or less can't make the modulo divide
            // by zero; with 20, checks run on ticks 0, 20, 40 and so on.
            int interval = Math.max(1, cfg().arenaCheckInterval.get());
            if (boss.tickCount % interval != 0) return;
            double radius = cfg().arenaRadius.get();
            double radiusSqr = radius * radius;
            // The box is only a broad query; the squared-distance test below trims it to a sphere,
            // e.g. radius 16 gives radiusSqr 256.
            AABB area = boss.getBoundingBox().inflate(radius, radius, radius);
            for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, area, candidate -> !candidate.isSpectator())) {
                  if (player.distanceToSqr(boss) > radiusSqr) continue;
                  suppressFlight(player);
            }
            // Runs every 10 ticks whatever the check interval is; a null ignored boss means this
            // boss still counts as an arena.
            if (boss.tickCount % 10 == 0) cleanup(level.getServer(), null);
      }

      /**
       * Excluding this boss lets players who were near only it get flight back at once, even while
       * it is still in the level.
       */
      public static void release(BerettaEntity boss) {
            if (boss.level() instanceof ServerLevel level) cleanup(level.getServer(), boss);
      }

      public static boolean isInsideArena(Player player) {
            return isInsideArena(player, null);
      }

      /**
       * Searches around the player rather than a boss, so any live boss within the radius counts;
       * ignoredBoss is skipped, and null skips none. Always false off the server level.
       */
      private static boolean isInsideArena(Player player, BerettaEntity ignoredBoss) {
            if (!(player.level() instanceof ServerLevel level)) return false;
            double radius = cfg().arenaRadius.get();
            double radiusSqr = radius * radius;
            AABB area = player.getBoundingBox().inflate(radius, radius, radius);
            return !level.getEntitiesOfClass(BerettaEntity.class, area, boss -> boss != ignoredBoss && boss.isAlive() && boss.distanceToSqr(player) <= radiusSqr).isEmpty();
      }

      private static void onHeal(LivingHealEvent event) {
            if (event.getEntity() instanceof Player player && isInsideArena(player)) event.setCanceled(true);
      }

      private static void onBlockPlaced(BlockEvent.EntityPlaceEvent event) {
            if (event.getEntity() instanceof Player player && isInsideArena(player)) event.setCanceled(true);
      }

      private static void suppressFlight(ServerPlayer player) {
            if (player.isCreative() || player.isSpectator()) return;
            // Only the first call for a player records state, since later calls would see mayfly
            // already set to false.
            FLIGHT_STATES.computeIfAbsent(player.getUUID(), id -> new FlightState(player.getAbilities().mayfly));
            boolean changed = false;
            if (player.getAbilities().flying) {
                  player.getAbilities().flying = false;
                  changed = true;
            }
            if (player.getAbilities().mayfly) {
                  player.getAbilities().mayfly = false;
                  changed = true;
            }
            if (player.isFallFlying()) {
                  player.stopFallFlying();
                  changed = true;
            }
            if (player.isNoGravity()) {
                  player.setNoGravity(false);
                  changed = true;
            }
            // Ability changes are pushed to the client only when something was actually changed.
            if (changed) player.onUpdateAbilities();
      }

      private static void cleanup(MinecraftServer server, BerettaEntity ignoredBoss) {
            Iterator<Map.Entry<UUID, FlightState>> iterator = FLIGHT_STATES.entrySet().iterator();
            while (iterator.hasNext()) {
                  Map.Entry<UUID, FlightState> entry = iterator.next();
                  ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
                  // A player who logged out had mayfly restored on logout, so the entry is just
                  // dropped.
                  if (player == null) {
                        iterator.remove();
                        continue;
                  }
                  // Creative and spectator players are dropped without their abilities being
                  // changed.
                  if (player.isCreative() || player.isSpectator() || !isInsideArena(player, ignoredBoss)) {
                        if (!player.isCreative() && !player.isSpectator()) {
                              boolean canFly = entry.getValue().hadMayfly;
                              try {
                                    // A player who could not fly before still gets mayfly if
                                    // SkillUtils.canFlyLegit returns true for them.
                                    canFly = canFly || SkillUtils.canFlyLegit(player);
                              } catch (Throwable ignored) {
                                    // skill check failed; fall back to the saved flight state
                              }
                              player.getAbilities().mayfly = canFly;
                              player.getAbilities().flying = false;
                              player.setNoGravity(false);
                              player.onUpdateAbilities();
                        }
                        iterator.remove();
                  }
            }
      }

      /**
       * Holds only the mayfly flag recorded before suppression.
       */
      private static final class FlightState {
            private final boolean hadMayfly;

            private FlightState(boolean hadMayfly) {
                  this.hadMayfly = hadMayfly;
            }
      }
}
