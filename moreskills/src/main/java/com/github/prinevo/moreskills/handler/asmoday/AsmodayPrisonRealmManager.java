/*
 * Seals one player (the target) inside a bedrock box in a separate prison dimension on behalf of
 * another player (the owner), and keeps them there until a release. All state lives in static
 * concurrent maps keyed by UUID, so it is shared by every level and outlives logouts but not a
 * server restart. seal records where the target came from, builds the box, hands the owner a bound
 * cube and moves the target in. The per-level tick then keeps the box intact, pulls the target
 * back, heals them and charges the owner upkeep, which drains stability when it fails. Each
 * release path (owner, cube use, cube destruction, collapse) clears the maps and returns the
 * target, or defers the return until the target's next login.
 */
package com.github.prinevo.moreskills.handler.asmoday;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.item.AsmodayPrisonCubeItem;
import com.github.prinevo.moreskills.net.msg.AsmodayPrisonRealmPayload;
import com.github.prinevo.moreskills.registry.TenaddexItems;

import dev.architectury.networking.NetworkManager;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Static-only holder; the private constructor blocks instances, and every method works on the
 * shared maps below.
 */
public final class AsmodayPrisonRealmManager {

    public static final ResourceKey<Level> PRISON_DIMENSION = ResourceKey.create(
            Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "asmoday_prison_realm")
    );

    /**
     * One entry per sealed target; the key is the target UUID, so a player can be in at most one
     * prison.
     */
    private static final Map<UUID, PrisonState> PRISONS_BY_TARGET = new ConcurrentHashMap<>();
    /**
     * Reverse link from owner to target, which limits each owner to one prison at a time; release
     * paths remove it together with the matching PRISONS_BY_TARGET entry.
     */
    private static final Map<UUID, UUID> TARGET_BY_OWNER = new ConcurrentHashMap<>();
    /**
     * Maps a dropped cube's item-entity UUID to the target it holds, so tickDroppedCubes can
     * release that target when the cube is destroyed.
     */
    private static final Map<UUID, UUID> DROPPED_CUBE_TO_TARGET = new ConcurrentHashMap<>();
    /**
     * Deferred returns for targets that were offline when their prison opened; each is run once
     * and removed by onPlayerLogin.
     */
    private static final Map<UUID, Consumer<MinecraftServer>> RETURN_ON_LOGIN = new ConcurrentHashMap<>();

    private AsmodayPrisonRealmManager() {
    }

    /**
     * Returns false without changing anything when the prison dimension is missing, the owner
     * already holds a prison or the target is already sealed; on success it returns true and the
     * target is inside the box.
     */
    public static boolean seal(ServerPlayer owner, ServerPlayer target, boolean mastered) {
        MinecraftServer server = owner.server;
        ServerLevel prisonLevel = server.getLevel(PRISON_DIMENSION);

        if (prisonLevel == null) {
            owner.sendSystemMessage(Component.literal(
                    "Missing prison dimension: " + PRISON_DIMENSION.location()
            ).withStyle(ChatFormatting.RED));
            return false;
        }

        if (hasActivePrison(owner)) {
            owner.sendSystemMessage(Component.literal("You are already holding a closed space.")
                    .withStyle(ChatFormatting.RED));
            return false;
        }

        if (PRISONS_BY_TARGET.containsKey(target.getUUID())) {
            owner.sendSystemMessage(Component.literal("That player is already sealed.")
                    .withStyle(ChatFormatting.RED));
            return false;
        }

        // Captured before the teleport below, because afterwards the target's position and level
        // are the prison's.
        Vec3 returnPos = target.position();
        ResourceKey<Level> returnDimension = target.level().dimension();
        // Derived from the target UUID alone, so the same player is always sent to the same spot.
        Vec3 prisonPos = prisonPosFor(target.getUUID());

        // The box is built before the teleport so the target lands in a cleared, walled space.
        buildPrisonBox(prisonLevel, prisonPos);

        // Stability starts at the configured maximum; the start tick comes from the owner's tick
        // counter.
        PrisonState state = new PrisonState(
                owner.getUUID(),
                target.getUUID(),
                target.getGameProfile().getName(),
                returnDimension,
                returnPos,
                PRISON_DIMENSION,
                prisonPos,
                cfg().prisonMaxStability.get(),
                owner.tickCount,
                mastered
        );

        // Both maps are filled before the target is moved, so any tick that follows already sees a
        // consistent pair.
        PRISONS_BY_TARGET.put(target.getUUID(), state);
        TARGET_BY_OWNER.put(owner.getUUID(), target.getUUID());

        ItemStack cube = AsmodayPrisonCubeItem.createBoundCube(
                target.getUUID(),
                target.getGameProfile().getName(),
                owner.getUUID(),
                returnDimension,
                returnPos
        );

        // A full inventory does not lose the cube; it is dropped at the owner instead.
        if (!owner.getInventory().add(cube)) {
            owner.drop(cube, false);
        }

        target.teleportTo(prisonLevel, prisonPos.x, prisonPos.y, prisonPos.z, target.getYRot(), target.getXRot());
        target.setDeltaMovement(Vec3.ZERO);
        // Marking the player hurt makes the server send the zeroed motion to the client.
        target.hurtMarked = true;

        // force=true applies the effects right away, without waiting for the refresh interval.
        applyPrisonEffects(target, true);
        protectPrisoner(target);

        // Phase 1 is the seal effect, shown for 160 ticks at size 18.
        sendPrisonFx(owner, target, 1, 160, 18.0D, mastered);
        // Sent only to non-spectator players near the owner; by now the target is in the prison
        // level, so it gets its own message below.
        broadcast(owner, target, Component.literal(
                target.getGameProfile().getName() + " has been sealed beyond coordinates."
        ).withStyle(ChatFormatting.DARK_RED));

        owner.sendSystemMessage(Component.literal("Your body becomes the lock. The Prison Cube is the key.")
                .withStyle(ChatFormatting.DARK_RED));
        target.sendSystemMessage(Component.literal("You have been sealed in Asmoday's Five-Hundred-Year Closed Space.")
                .withStyle(ChatFormatting.RED));

        owner.level().playSound(null, owner.blockPosition(), SoundEvents.END_PORTAL_SPAWN, SoundSource.PLAYERS, 1.6F, 0.12F);
        prisonLevel.playSound(null, BlockPos.containing(prisonPos), SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), SoundSource.PLAYERS, 1.2F, 0.18F);
        return true;
    }

    /**
     * Called once per level per tick; prisons are handled before dropped cubes.
     */
    public static void tick(ServerLevel level) {
        tickPrisons(level);
        tickDroppedCubes(level);
    }

    /**
     * The prison survives a logout because it lives in PRISONS_BY_TARGET, keyed by UUID. On login
     * the box is rebuilt and the player is pulled straight back in. A player whose prison opened
     * while offline is returned instead.
     */
    public static void onPlayerLogin(ServerPlayer player) {
        // The deferred return runs first; a target whose prison opened while offline no longer has
        // a PRISONS_BY_TARGET entry, so the lookup below then finds nothing.
        Consumer<MinecraftServer> pendingReturn = RETURN_ON_LOGIN.remove(player.getUUID());
        if (pendingReturn != null) pendingReturn.accept(player.server);

        PrisonState state = PRISONS_BY_TARGET.get(player.getUUID());
        if (state == null) return;

        MinecraftServer server = player.server;
        ServerLevel prisonLevel = server.getLevel(state.prisonDimension);
        // If the prison dimension has vanished, the player is left where they logged in, but the
        // prison entry remains.
        if (prisonLevel == null) return;

        buildPrisonBox(prisonLevel, state.prisonPos);
        player.teleportTo(prisonLevel, state.prisonPos.x, state.prisonPos.y, state.prisonPos.z, player.getYRot(), player.getXRot());
        player.setDeltaMovement(Vec3.ZERO);
        player.hurtMarked = true;
        applyPrisonEffects(player, true);
        protectPrisoner(player);
        player.sendSystemMessage(Component.literal("The Closed Space remembers you. Escape is denied.")
                .withStyle(ChatFormatting.RED));
    }

    /**
     * Checked by owner UUID only, so it gives the same answer whatever level the owner is in.
     */
    public static boolean hasActivePrison(Entity owner) {
        return TARGET_BY_OWNER.containsKey(owner.getUUID());
    }

    public static boolean isPrisoned(UUID target) {
        return PRISONS_BY_TARGET.containsKey(target);
    }

    /**
     * Runs every server tick for an online prisoner, so health is refilled to full each tick;
     * absorption and invulnerability only ever rise to their configured floors here, never fall.
     */
    public static void protectPrisoner(ServerPlayer target) {
        PrisonState state = PRISONS_BY_TARGET.get(target.getUUID());
        // Does nothing for players who are not sealed, so callers need not check first.
        if (state == null) return;

        target.setHealth(target.getMaxHealth());
        target.setAbsorptionAmount(Math.max(target.getAbsorptionAmount(), cfg().prisonProtectionAbsorption.get().floatValue()));
        target.invulnerableTime = Math.max(target.invulnerableTime, cfg().prisonProtectionInvulnerabilityTicks.get());
        target.fallDistance = 0.0F;
        target.setRemainingFireTicks(0);
        target.clearFire();
        target.setAirSupply(target.getMaxAirSupply());
        // Scaling motion each tick damps movement; with a factor of 0.5 a speed of 0.4 becomes
        // 0.2, then 0.1 on the next tick.
        target.setDeltaMovement(target.getDeltaMovement().scale(cfg().prisonProtectionMotionScale.get()));
        target.hurtMarked = true;

        IExistence existence = TensuraStorages.getExistenceFrom(target);
        // Spiritual health is raised to the max-spiritual-health attribute but never lowered, and
        // markDirty flags the change for saving and syncing.
        existence.setSpiritualHealth(Math.max(
                existence.getSpiritualHealth(),
                target.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH)
        ));
        existence.markDirty();

        // force=false, so the four effects are re-applied only on ticks that are multiples of the
        // refresh interval.
        applyPrisonEffects(target, false);
    }

    /**
     * Does nothing if the owner holds no prison.
     */
    public static void releaseOwnedBy(Entity owner, boolean violent, String reason) {
        UUID target = TARGET_BY_OWNER.get(owner.getUUID());
        if (target != null) release(target, violent, reason);
    }

    /**
     * Validates the cube against the live prison before opening it, and consumes one item from the
     * stack both on success and when the cube turns out to be stale.
     */
    public static void releaseByCube(ServerPlayer releaser, ItemStack stack, boolean violent) {
        UUID targetId = AsmodayPrisonCubeItem.getTarget(stack);
        // A cube with no target keeps its stack; only stale or used cubes are shrunk.
        if (targetId == null) {
            releaser.sendSystemMessage(Component.literal("This cube holds no space.")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }

        // A cube from an earlier prison of the same target opens nothing: its owner must match.
        PrisonState state = PRISONS_BY_TARGET.get(targetId);
        if (state == null || !state.owner.equals(AsmodayPrisonCubeItem.getTag(stack).getUUID("PrisonOwner"))) {
            releaser.sendSystemMessage(Component.literal("The cube is empty.")
                    .withStyle(ChatFormatting.GRAY));
            stack.shrink(1);
            return;
        }

        release(targetId, violent, releaser.getGameProfile().getName() + " opened the Prison Cube.");
        stack.shrink(1);
    }

    /**
     * Only cubes that match a live prison, target and owner alike, are tracked; other items and
     * stale cubes are ignored.
     */
    public static void trackDroppedCube(ItemEntity entity) {
        ItemStack stack = entity.getItem();
        if (!stack.is(TenaddexItems.ASMODAY_PRISON_CUBE.get())) return;

        UUID target = AsmodayPrisonCubeItem.getTarget(stack);
        PrisonState state = target == null ? null : PRISONS_BY_TARGET.get(target);
        if (state != null && state.owner.equals(AsmodayPrisonCubeItem.getTag(stack).getUUID("PrisonOwner"))) {
            DROPPED_CUBE_TO_TARGET.put(entity.getUUID(), target);
        }
    }

    /**
     * Sends the charging visual to players near the target; size grows with charge progress, for
     * example base 2 plus bonus 4 at 3 of 6 seconds gives 2 + 0.5 × 4 = 4.
     */
    public static void sendChargeFx(
            ServerPlayer owner,
            ServerPlayer target,
            int seconds,
            int maxSeconds,
            boolean mastered
    ) {
        // The payload is sent in the owner's level, but it is centred on the target's position.
        if (!(owner.level() instanceof ServerLevel level)) return;

        // Progress is clamped to 0..1, so charging past maxSeconds does not grow the effect
        // further.
        double progress = Mth.clamp((double) seconds / (double) maxSeconds, 0.0D, 1.0D);
        double size = cfg().prisonChargeBaseSize.get()
                + progress * cfg().prisonChargeBonusSize.get();
        int duration = cfg().prisonChargeFxDurationTicks.get();

        Vec3 center = target.position().add(0.0D, target.getBbHeight() * 0.52D, 0.0D);

        // The first value combines owner id, target id and seconds; owner 2, target 10 and 3
        // seconds give 131072 + 310 + 3 = 131385. Phase 0 marks the charge stage.
        AsmodayPrisonRealmPayload payload = new AsmodayPrisonRealmPayload(
                owner.getId() * 65536 + target.getId() * 31 + seconds,
                owner.getId(),
                target.getId(),
                center.x,
                center.y,
                center.z,
                size,
                duration,
                owner.getRandom().nextInt(),
                0,
                mastered
        );

        sendToWatchers(level, center, payload);
    }

    /**
     * Visits every prison on each level's tick but acts only on those whose prison level is the
     * level being ticked; prisons whose target is offline are skipped entirely, so they pay no
     * upkeep and lose no stability.
     */
    private static void tickPrisons(ServerLevel tickLevel) {
        MinecraftServer server = tickLevel.getServer();
        // ConcurrentHashMap iterators tolerate removals made by other code during the loop, and
        // iterator.remove here deletes the current entry.
        Iterator<Map.Entry<UUID, PrisonState>> iterator = PRISONS_BY_TARGET.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<UUID, PrisonState> entry = iterator.next();
            PrisonState state = entry.getValue();

            ServerPlayer target = server.getPlayerList().getPlayer(state.target);
            ServerPlayer owner = server.getPlayerList().getPlayer(state.owner);

            if (target == null) continue;

            // Each prison is kept up only in its own level's tick, so once per server tick.
            ServerLevel prisonLevel = server.getLevel(state.prisonDimension);
            if (prisonLevel != tickLevel) continue;

            buildPrisonBox(prisonLevel, state.prisonPos);

            // A target in another dimension is sent back across dimensions; inside the prison
            // dimension, a target out of bounds is moved within the same level.
            if (!target.level().dimension().equals(state.prisonDimension)) {
                target.teleportTo(prisonLevel, state.prisonPos.x, state.prisonPos.y, state.prisonPos.z, target.getYRot(), target.getXRot());
            } else {
                double maxDistance = cfg().prisonMaxDistanceFromCenter.get();
                // Squared distances avoid a square root. With the centre at y 100, floor offset -2
                // and ceiling offset 6, any y below 99 or above 105 snaps the target back to the
                // centre.
                if (target.position().distanceToSqr(state.prisonPos) > maxDistance * maxDistance
                        || target.getY() < state.prisonPos.y + cfg().prisonBoxFloorYOffset.get() + 1.0D
                        || target.getY() > state.prisonPos.y + cfg().prisonBoxCeilingYOffset.get() - 1.0D) {
                    target.teleportTo(state.prisonPos.x, state.prisonPos.y, state.prisonPos.z);
                }
            }

            protectPrisoner(target);

            // Ambient particles follow the target's own tick counter; the owner visual (phase 2)
            // is sent only while the owner is online.
            if (target.tickCount % cfg().prisonAmbientFxIntervalTicks.get() == 0
                    && target.level() instanceof ServerLevel prisonServerLevel) {
                Vec3 p = target.position().add(0.0D, target.getBbHeight() * 0.55D, 0.0D);
                prisonServerLevel.sendParticles(ParticleTypes.REVERSE_PORTAL, p.x, p.y, p.z, 34, 2.6D, 1.8D, 2.6D, 0.08D);
                prisonServerLevel.sendParticles(ParticleTypes.DRAGON_BREATH, p.x, p.y, p.z, 18, 1.4D, 1.0D, 1.4D, 0.025D);

                if (owner != null) {
                    sendPrisonFx(owner, target, 2, cfg().prisonAmbientFxDurationTicks.get(), cfg().prisonAmbientFxSize.get(), state.mastered);
                }
            }

            // Upkeep is timed by the owner's tick counter, so an offline owner neither pays nor
            // loses stability.
            if (owner == null || owner.tickCount % cfg().prisonPayIntervalTicks.get() != 0) continue;

            boolean paid = payUpkeep(owner, state.mastered);
            if (!paid) {
                // Stability can drop below zero; the messages clamp the value they display at 0.
                state.stability -= cfg().prisonDestabilizeOnFail.get();
                owner.sendSystemMessage(Component.literal(
                        "The Closed Space destabilizes. Stability: " + Math.max(0, state.stability) + "%"
                ).withStyle(ChatFormatting.RED));
                if (target.isAlive()) {
                    target.sendSystemMessage(Component.literal(
                            "The prison weakens. Stability: " + Math.max(0, state.stability) + "%"
                    ).withStyle(ChatFormatting.RED));
                }

                if (state.stability <= 0) {
                    // releaseInternal is used here, not release(). The iterator removes the map
                    // entry itself, then the owner link and tracked cubes are dropped by hand.
                    releaseInternal(server, state, true, "The prison collapsed from unpaid spatial debt.");
                    iterator.remove();
                    TARGET_BY_OWNER.remove(state.owner);
                    DROPPED_CUBE_TO_TARGET.values().removeIf(state.target::equals);
                }
            } else if (state.stability < cfg().prisonMaxStability.get() && owner.tickCount % (cfg().prisonPayIntervalTicks.get() * cfg().prisonStabilityRecoverPayIntervals.get()) == 0) {
                state.stability++;
            }
        }
    }

    /**
     * Checks each tracked cube in the level being ticked and opens its prison when the cube is in
     * lava, burning, or more than 32 blocks below the level's minimum build height.
     */
    private static void tickDroppedCubes(ServerLevel level) {
        Iterator<Map.Entry<UUID, UUID>> iterator = DROPPED_CUBE_TO_TARGET.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<UUID, UUID> entry = iterator.next();
            var entity = level.getEntity(entry.getKey());

            // A cube not found in this level may lie in another one, so its entry is kept for that
            // level's tick, or until its prison ends. Entries for dead entities are dropped.
            if (entity == null) continue;
            if (!(entity instanceof ItemEntity itemEntity) || !itemEntity.isAlive()) {
                iterator.remove();
                continue;
            }

            // An entity whose item is no longer a prison cube stops being tracked, but its prison
            // stays sealed.
            if (!itemEntity.getItem().is(TenaddexItems.ASMODAY_PRISON_CUBE.get())) {
                iterator.remove();
                continue;
            }

            // With a minimum build height of -64, the cube counts as destroyed below y -96.
            boolean destroyedCondition = itemEntity.isInLava()
                    || itemEntity.isOnFire()
                    || itemEntity.getY() < level.getMinBuildHeight() - 32.0D;

            if (destroyedCondition) {
                UUID target = entry.getValue();
                // The cube entity is discarded before the release, so it cannot be picked up after
                // its prison has opened.
                itemEntity.discard();
                release(target, true, "The Prison Cube was destroyed.");
                // release has already dropped every entry for this target through removeIf; this
                // remove is harmless if the entry is gone.
                iterator.remove();
            }
        }
    }

    /**
     * Pays the whole cost from magicules if they cover it, otherwise the whole aura cost, and
     * never charges part of a cost; a multiplier of 0.5 on a drain of 100 charges 50.
     */
    private static boolean payUpkeep(ServerPlayer owner, boolean mastered) {
        double multiplier = mastered ? cfg().prisonMasteredDrainMultiplier.get() : 1.0D;
        double magiculeCost = cfg().prisonMagiculeDrain.get() * multiplier;
        double auraCost = cfg().prisonAuraDrain.get() * multiplier;

        IExistence existence = TensuraStorages.getExistenceFrom(owner);

        if (existence.getMagicule() >= magiculeCost) {
            existence.setMagicule(existence.getMagicule() - magiculeCost);
            existence.markDirty();
            return true;
        }

        if (existence.getAura() >= auraCost) {
            existence.setAura(existence.getAura() - auraCost);
            existence.markDirty();
            return true;
        }

        return false;
    }

    /**
     * Removing the state first makes a second release of the same target a no-op, so several
     * triggers in one tick open the prison only once.
     */
    private static void release(UUID target, boolean violent, String reason) {
        PrisonState state = PRISONS_BY_TARGET.remove(target);
        if (state == null) return;

        TARGET_BY_OWNER.remove(state.owner);
        DROPPED_CUBE_TO_TARGET.entrySet().removeIf(entry -> entry.getValue().equals(target));

        // The server is looked up globally because callers may have no player at hand; without a
        // running server the maps are still cleared but the target is not moved.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            releaseInternal(server, state, violent, reason);
        }
    }

    /**
     * Returns the target to where it was sealed and restores it. The owner is told even when the
     * target is offline, in which case the target is returned when it next logs in, or when the
     * return dimension is gone, in which case the target is not moved.
     */
    private static void releaseInternal(MinecraftServer server, PrisonState state, boolean violent, String reason) {
        ServerPlayer target = server.getPlayerList().getPlayer(state.target);
        ServerLevel returnLevel = server.getLevel(state.returnDimension);

        if (target != null && returnLevel != null) {
            Vec3 pos = state.returnPos;
            clearPrisonEffects(target);

            target.teleportTo(returnLevel, pos.x, pos.y, pos.z, target.getYRot(), target.getXRot());
            target.setDeltaMovement(Vec3.ZERO);
            target.hurtMarked = true;

            // Health is kept at least 1, and the absorption granted by protectPrisoner is removed.
            target.setHealth(Math.max(1.0F, target.getHealth()));
            target.setAbsorptionAmount(0.0F);
            // Invulnerability is set outright here, not raised, and the violent and safe cases use
            // separate configured lengths.
            target.invulnerableTime = violent
                    ? cfg().prisonViolentReleaseInvulnerabilityTicks.get()
                    : cfg().prisonSafeReleaseInvulnerabilityTicks.get();
            target.fallDistance = 0.0F;
            target.setRemainingFireTicks(0);
            target.clearFire();
            target.setAirSupply(target.getMaxAirSupply());

            // The clear runs again after the move, and the violent-release slowdown is added only
            // after it, so that slowdown stays on the player.
            clearPrisonEffects(target);

            if (violent) {
                target.addEffect(new MobEffectInstance(
                        TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE),
                        cfg().prisonViolentReleaseMovementTicks.get(),
                        cfg().prisonViolentReleaseMovementAmplifier.get(),
                        false,
                        false,
                        true
                ));

                returnLevel.sendParticles(ParticleTypes.EXPLOSION, pos.x, pos.y + 1.0D, pos.z, 4, 0.5D, 0.5D, 0.5D, 0.0D);
                returnLevel.sendParticles(ParticleTypes.REVERSE_PORTAL, pos.x, pos.y + 1.0D, pos.z, 130, 3.2D, 2.2D, 3.2D, 0.24D);
                returnLevel.playSound(null, BlockPos.containing(pos), SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), SoundSource.PLAYERS, 1.4F, 0.12F);
                returnLevel.playSound(null, BlockPos.containing(pos), SoundEvents.END_PORTAL_SPAWN, SoundSource.PLAYERS, 0.9F, 0.18F);
            } else {
                returnLevel.sendParticles(ParticleTypes.REVERSE_PORTAL, pos.x, pos.y + 1.0D, pos.z, 70, 2.2D, 1.4D, 2.2D, 0.12D);
                returnLevel.playSound(null, BlockPos.containing(pos), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1.0F, 0.45F);
            }

            target.sendSystemMessage(Component.literal(reason)
                    .withStyle(violent ? ChatFormatting.RED : ChatFormatting.GRAY));
        } else if (target == null) {
            // The deferred task captures the same state and reason, so the later login gets the
            // same violent or safe return.
            RETURN_ON_LOGIN.put(state.target, loginServer -> releaseInternal(loginServer, state, violent, reason));
        }

        ServerPlayer owner = server.getPlayerList().getPlayer(state.owner);
        if (owner != null) {
            owner.sendSystemMessage(Component.literal("The Five-Hundred-Year Closed Space has opened.")
                    .withStyle(ChatFormatting.DARK_RED));
        }
    }

    private static void clearPrisonEffects(ServerPlayer target) {
        target.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.SPATIAL_BLOCKADE));
        target.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE));
        target.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE));
        target.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.ENERGY_BLOCKADE));
    }

    /**
     * Rebuilds a hollow box around the centre. Radius 4 with floor offset -2 and ceiling offset 6
     * gives a 9 × 9 footprint and walls from 2 below to 6 above the centre block.
     */
    private static void buildPrisonBox(ServerLevel level, Vec3 center) {
        BlockPos middle = BlockPos.containing(center);

        int minX = middle.getX() - cfg().prisonBoxRadius.get();
        int maxX = middle.getX() + cfg().prisonBoxRadius.get();
        int minY = middle.getY() + cfg().prisonBoxFloorYOffset.get();
        int maxY = middle.getY() + cfg().prisonBoxCeilingYOffset.get();
        int minZ = middle.getZ() - cfg().prisonBoxRadius.get();
        int maxZ = middle.getZ() + cfg().prisonBoxRadius.get();

        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    // A block is wall if it lies on any face of the box; everything strictly
                    // inside is cleared to air.
                    boolean wall = x == minX || x == maxX || y == minY || y == maxY || z == minZ || z == maxZ;
                    BlockPos pos = new BlockPos(x, y, z);

                    if (wall) {
                        // Blocks are written only when they differ, so the per-tick rebuild
                        // changes nothing once the box is intact; flag 2 sends changes to clients
                        // without neighbour updates.
                        if (!level.getBlockState(pos).is(Blocks.BEDROCK)) {
                            level.setBlock(pos, Blocks.BEDROCK.defaultBlockState(), 2);
                        }
                    } else if (!level.getBlockState(pos).isAir()) {
                        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
                    }
                }
            }
        }

        // The light block is placed after the sweep, and only where the block is air.
        BlockPos light = middle.above(5);
        if (level.getBlockState(light).isAir()) {
            level.setBlock(light, Blocks.REDSTONE_BLOCK.defaultBlockState(), 2);
        }
    }

    /**
     * Applies the four prison effects with the same duration; they are neither ambient nor show
     * particles, but each shows its icon.
     */
    private static void applyPrisonEffects(ServerPlayer target, boolean force) {
        if (!force && target.tickCount % cfg().prisonEffectRefreshTicks.get() != 0) return;

        target.addEffect(new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.SPATIAL_BLOCKADE),
                cfg().prisonEffectDurationTicks.get(),
                cfg().prisonSpatialBlockadeAmplifier.get(),
                false,
                false,
                true
        ));

        target.addEffect(new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE),
                cfg().prisonEffectDurationTicks.get(),
                cfg().prisonMagicInterferenceAmplifier.get(),
                false,
                false,
                true
        ));

        target.addEffect(new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE),
                cfg().prisonEffectDurationTicks.get(),
                cfg().prisonMovementInterferenceAmplifier.get(),
                false,
                false,
                true
        ));

        target.addEffect(new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.ENERGY_BLOCKADE),
                cfg().prisonEffectDurationTicks.get(),
                cfg().prisonEnergyBlockadeAmplifier.get(),
                false,
                false,
                true
        ));
    }

    /**
     * Takes the low bits of each UUID half, shifts them to centre on zero and scales them by the
     * spacing; nothing else in the UUID affects the spot.
     */
    private static Vec3 prisonPosFor(UUID uuid) {
        long most = uuid.getMostSignificantBits();
        long least = uuid.getLeastSignificantBits();

        // bits must be at least 1 for the shift below to make sense. With 4 bits, mask is 15 and
        // half is 8; low bits of 3 give 3 − 8 = −5, and with spacing 1000 x is −5000, centred at
        // −4999.5.
        int bits = cfg().prisonCoordinateSpreadBits.get();
        long mask = (1L << bits) - 1L;
        long half = 1L << (bits - 1);

        int x = (int) ((most & mask) - half) * cfg().prisonCoordinateSpacing.get();
        int z = (int) ((least & mask) - half) * cfg().prisonCoordinateSpacing.get();

        // The 0.5 offsets put the position in the middle of a block; Y comes straight from config.
        return new Vec3(x + 0.5D, cfg().prisonSpawnY.get(), z + 0.5D);
    }

    /**
     * Sends a visual centred on the target, in the target's level; phase 1 is used at seal and
     * phase 2 for the ambient pulse.
     */
    private static void sendPrisonFx(
            ServerPlayer owner,
            ServerPlayer target,
            int phase,
            int duration,
            double size,
            boolean mastered
    ) {
        if (!(target.level() instanceof ServerLevel level)) return;

        Vec3 center = target.position().add(0.0D, target.getBbHeight() * 0.52D, 0.0D);

        AsmodayPrisonRealmPayload payload = new AsmodayPrisonRealmPayload(
                owner.getId() * 65536 + target.getId() * 37 + phase * 999,
                owner.getId(),
                target.getId(),
                center.x,
                center.y,
                center.z,
                size,
                duration,
                owner.getRandom().nextInt(),
                phase,
                mastered
        );

        sendToWatchers(level, center, payload);
    }

    /**
     * Reaches non-spectator players within the watch range of the owner's bounding box, the owner
     * included.
     */
    private static void broadcast(ServerPlayer owner, ServerPlayer target, Component message) {
        if (!(owner.level() instanceof ServerLevel level)) return;

        AABB box = owner.getBoundingBox().inflate(cfg().prisonWatchRange.get());
        for (ServerPlayer player : level.getEntitiesOfClass(
                ServerPlayer.class,
                box,
                p -> p != null && !p.isSpectator()
        )) {
            player.sendSystemMessage(message);
        }
    }

    private static void sendToWatchers(ServerLevel level, Vec3 center, AsmodayPrisonRealmPayload payload) {
        // A zero-size box at the centre, grown by the watch range in every direction, so the reach
        // is a cube, not a sphere.
        AABB box = new AABB(center, center).inflate(cfg().prisonWatchRange.get());
        for (ServerPlayer player : level.getEntitiesOfClass(
                ServerPlayer.class,
                box,
                p -> p != null && !p.isSpectator()
        )) {
            NetworkManager.sendToPlayer(player, payload);
        }
    }

    /**
     * Config is read on every call rather than cached, so changed values apply from the next use.
     */
    private static MoreSkillsConfigs.AsmodayConfig cfg() {
        return MoreSkillsConfigs.GRAND.asmoday;
    }

    /**
     * Per-prison record. Only stability changes after construction; it is lowered by failed upkeep
     * and raised by recovery in tickPrisons.
     */
    private static final class PrisonState {

        private final UUID owner;
        private final UUID target;

        private final String targetName;

        private final ResourceKey<Level> returnDimension;
        private final Vec3 returnPos;

        private final ResourceKey<Level> prisonDimension;
        private final Vec3 prisonPos;

        private int stability;
        private final int startTick;
        private final boolean mastered;

        private PrisonState(
                UUID owner,
                UUID target,
                String targetName,
                ResourceKey<Level> returnDimension,
                Vec3 returnPos,
                ResourceKey<Level> prisonDimension,
                Vec3 prisonPos,
                int stability,
                int startTick,
                boolean mastered
        ) {
            this.owner = owner;
            this.target = target;
            this.targetName = targetName;
            this.returnDimension = returnDimension;
            this.returnPos = returnPos;
            this.prisonDimension = prisonDimension;
            this.prisonPos = prisonPos;
            this.stability = stability;
            this.startTick = startTick;
            this.mastered = mastered;
        }
    }
}
