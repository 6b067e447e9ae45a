/*
 * Runs server-side gravity wells that pull, damage and finally crush nearby living players and
 * mobs. spawn stores a BlackHoleState in a shared map under a random id, gives the owner two
 * degradation attribute modifiers, sends a render payload to nearby players and plays sounds. Each
 * post server tick ages every state by one. A live state pulls and periodically hurts eligible
 * entities, and once its age passes its duration it does a final crush, strips the owner's
 * modifiers and is removed. Login, logout and server-stop events keep the owner's modifiers in
 * step with whether a hole is still running.
 */
package com.github.prinevo.moreskills.handler;

import com.github.prinevo.moreskills.net.msg.AsmodayBlackHolePayload;
import com.github.prinevo.moreskills.world.entity.FeldwayAwakenedEntity;

import dev.architectury.networking.NetworkManager;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.util.AttributeHelper;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "tensuramoreskills")
public final class AsmodayBlackHoleHandler {
    /**
     * Shared by every handler method. Entries are added only by spawn, removed by the tick loop
     * when expired or when their dimension cannot be found, and cleared on server stop.
     */
    private static final Map<UUID, BlackHoleState> BLACK_HOLES = new ConcurrentHashMap<>();

    /**
     * One modifier id is used both to add and to remove the owner's two degradation bonuses, so
     * the removals only take off modifiers added under this id.
     */
    public static final ResourceLocation CHRONO_DIVINITY = ResourceLocation.fromNamespaceAndPath(
            "tensuramoreskills",
            "chrono_divinity"
    );

    /**
     * Only players in this level within this many blocks of the center at spawn time receive the
     * render payload; players who come near later are not sent one here.
     */
    private static final double VISUAL_DISTANCE = 1000.0D;

    /**
     * Entities are affected out to radius times this value; for example, a radius of 20 reaches 37
     * blocks.
     */
    private static final double EFFECT_RADIUS_MULTIPLIER = 1.85D;

    /**
     * Pull per tick is BASE_PULL plus n² times CLOSE_PULL plus c² times CORE_PULL. Here n falls
     * from 1 at the center to 0 at the effect edge, and c falls to 0 at the core distance (see
     * tickBlackHole).
     */
    private static final double BASE_PULL = 0.20D;

    private static final double CLOSE_PULL = 1.80D;

    private static final double CORE_PULL = 4.50D;

    /**
     * Upper bound on the length of the velocity set on each pulled entity per tick.
     */
    private static final double MAX_MOTION = 6.75D;

    /**
     * Each periodic hit is BASE_DAMAGE, plus up to 30000 for closeness, plus up to CORE_DAMAGE
     * inside the core.
     */
    private static final float BASE_DAMAGE = 45_000.0F;

    private static final float CORE_DAMAGE = 120_000.0F;

    /**
     * Final crush damage runs from this value at the crush edge up to 2.5 times it at the center.
     */
    private static final float FINAL_DAMAGE = 260_000.0F;

    /**
     * Floor for the direct health loss applied when a normal hit changed nothing.
     */
    private static final float FORCE_MIN_DAMAGE = 5_000.0F;

    private AsmodayBlackHoleHandler() {
    }

    /**
     * Delegates to the full overload with mastered set to true.
     */
    public static void spawn(
            ServerLevel level,
            LivingEntity owner,
            Vec3 center,
            float radius,
            int duration
    ) {
        spawn(level, owner, center, radius, duration, true);
    }

    public static void spawn(
            ServerLevel level,
            LivingEntity owner,
            Vec3 center,
            float radius,
            int duration,
            boolean mastered
    ) {
        UUID id = UUID.randomUUID();
        UUID ownerId = owner == null ? null : owner.getUUID();

        // Radius is floored at 8 and duration at 20 ticks, so a call with radius 3 and duration 5
        // still makes an 8-block hole that lasts 20 ticks. The dimension is kept as its id string
        // and resolved again on each tick.
        BlackHoleState state = new BlackHoleState(
                id,
                level.dimension().location().toString(),
                ownerId,
                center,
                Math.max(8.0F, radius),
                Math.max(20, duration),
                mastered
        );

        BLACK_HOLES.put(id, state);
        if (owner != null) {
            // The owner gets 2.25 on each degradation attribute for a mastered hole and 1.25
            // otherwise. onPlayerLoggedIn reapplies the same values, and removeOwnerDegradation
            // takes them off.
            AttributeHelper.addPermanentAttributeIfHigher(
                    owner,
                    TensuraAttributes.RESISTANCE_DEGRADATION,
                    CHRONO_DIVINITY,
                    mastered ? 2.25D : 1.25D,
                    AttributeModifier.Operation.ADD_VALUE
            );
            AttributeHelper.addPermanentAttributeIfHigher(
                    owner,
                    TensuraAttributes.SPACE_RESIST_DEGRADATION,
                    CHRONO_DIVINITY,
                    mastered ? 2.25D : 1.25D,
                    AttributeModifier.Operation.ADD_VALUE
            );
        }

        // The payload uses the clamped radius and duration from the state, not the raw arguments,
        // so clients get the same size and lifetime the server ticks with.
        AsmodayBlackHolePayload payload = new AsmodayBlackHolePayload(
                id,
                center.x,
                center.y,
                center.z,
                state.radius,
                state.duration
        );

        for (ServerPlayer player : level.players()) {
            if (player.position().distanceTo(center) <= VISUAL_DISTANCE) {
                NetworkManager.sendToPlayer(player, payload);
            }
        }

        // The null player argument sends these three spawn sounds to everyone nearby, including
        // the caster.
        level.playSound(
                null,
                center.x,
                center.y,
                center.z,
                SoundEvents.WARDEN_SONIC_BOOM,
                SoundSource.PLAYERS,
                9.0F,
                0.28F
        );

        level.playSound(
                null,
                center.x,
                center.y,
                center.z,
                SoundEvents.END_PORTAL_SPAWN,
                SoundSource.PLAYERS,
                7.0F,
                0.45F
        );

        level.playSound(
                null,
                center.x,
                center.y,
                center.z,
                SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(),
                SoundSource.PLAYERS,
                7.0F,
                0.36F
        );
    }

    /**
     * Advances every hole by one tick. A hole whose dimension can no longer be found is dropped
     * without a final crush. Otherwise age is incremented first, so with duration 20, ticks 1 to
     * 20 pull and damage, and tick 21 runs finalCrush and removes the entry.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (BLACK_HOLES.isEmpty()) {
            return;
        }

        // An explicit iterator lets entries be removed in the middle of the loop.
        Iterator<BlackHoleState> iterator = BLACK_HOLES.values().iterator();

        while (iterator.hasNext()) {
            BlackHoleState state = iterator.next();
            ServerLevel level = getLevel(event.getServer(), state.dimension);

            if (level == null) {
                removeOwnerDegradation(event.getServer(), state);
                iterator.remove();
                continue;
            }

            state.age++;
            if (state.age > state.duration) {
                finalCrush(level, state);
                removeOwnerDegradation(event.getServer(), state);
                iterator.remove();
                continue;
            }

            tickBlackHole(level, state);
        }
    }

    /**
     * Stops at the first hole this player owns; both removals target the shared CHRONO_DIVINITY
     * modifier id.
     */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        Player player = event.getEntity();

        for (BlackHoleState state : BLACK_HOLES.values()) {
            if (player.getUUID().equals(state.owner)) {
                AttributeHelper.removeAttribute(player, TensuraAttributes.RESISTANCE_DEGRADATION, CHRONO_DIVINITY);
                AttributeHelper.removeAttribute(player, TensuraAttributes.SPACE_RESIST_DEGRADATION, CHRONO_DIVINITY);
                return;
            }
        }
    }

    /**
     * Puts the modifiers back for each unexpired hole the player owns, restoring what the logout
     * handler removed while the hole was still ticking.
     */
    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        Player player = event.getEntity();

        for (BlackHoleState state : BLACK_HOLES.values()) {
            if (player.getUUID().equals(state.owner) && state.age <= state.duration) {
                AttributeHelper.addPermanentAttributeIfHigher(
                        player,
                        TensuraAttributes.RESISTANCE_DEGRADATION,
                        CHRONO_DIVINITY,
                        state.mastered ? 2.25D : 1.25D,
                        AttributeModifier.Operation.ADD_VALUE
                );
                AttributeHelper.addPermanentAttributeIfHigher(
                        player,
                        TensuraAttributes.SPACE_RESIST_DEGRADATION,
                        CHRONO_DIVINITY,
                        state.mastered ? 2.25D : 1.25D,
                        AttributeModifier.Operation.ADD_VALUE
                );
            }
        }
    }

    /**
     * Strips modifiers from every owner who can be found, then empties the map; hole states live
     * only in memory and do not carry over a restart.
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        for (BlackHoleState state : BLACK_HOLES.values()) {
            removeOwnerDegradation(event.getServer(), state);
        }

        BLACK_HOLES.clear();
    }

    private static void tickBlackHole(ServerLevel level, BlackHoleState state) {
        double radius = state.radius;
        double effectRadius = radius * EFFECT_RADIUS_MULTIPLIER;
        Vec3 center = state.center;

        // Cube of half-width effectRadius around the center. The canAffect filter keeps only
        // living, non-owner players and mobs, which is why the cast to LivingEntity below holds.
        AABB area = new AABB(center, center).inflate(effectRadius);
        DamageSource damageSource = createSpaceDamage(level, state);

        List<Entity> entities = level.getEntities(
                (Entity) null,
                area,
                entity -> canAffect(level, state, entity)
        );

        for (Entity rawEntity : entities) {
            LivingEntity living = (LivingEntity) rawEntity;

            // Distance is measured to the entity's mid-height and kept at no less than 0.001.
            Vec3 entityCenter = living.position().add(0.0D, living.getBbHeight() * 0.5D, 0.0D);
            Vec3 toCenter = center.subtract(entityCenter);
            double distance = Math.max(0.001D, toCenter.length());

            // The corners of the query cube lie outside the sphere of effectRadius; this check
            // drops them.
            if (distance > effectRadius) {
                continue;
            }

            // Example with radius 20, effect radius 37 and core distance max(4, 4) = 4. At
            // distance 10, normalized ≈ 0.73 and core = 0, so pull ≈ 0.20 + 0.96 = 1.16. At
            // distance 2, normalized ≈ 0.946 and core = 0.5, so pull ≈ 0.20 + 1.61 + 1.13 ≈ 2.94.
            double normalized = Math.max(0.0D, 1.0D - distance / effectRadius);
            double core = Math.max(0.0D, 1.0D - distance / Math.max(4.0D, radius * 0.20D));

            double pull = BASE_PULL
                    + normalized * normalized * CLOSE_PULL
                    + core * core * CORE_PULL;

            // Mobs are pulled 25% harder than players.
            if (living instanceof Mob) {
                pull *= 1.25D;
            }

            // Keeps 42% of the current velocity and adds pull along the unit vector toward the
            // center, then caps the length at MAX_MOTION.
            Vec3 motion = living.getDeltaMovement()
                    .scale(0.42D)
                    .add(toCenter.normalize().scale(pull));

            if (motion.length() > MAX_MOTION) {
                motion = motion.normalize().scale(MAX_MOTION);
            }

            living.setDeltaMovement(motion);
            // hurtMarked gets the new velocity synced to the client. Resetting fallDistance stops
            // the flight from counting toward fall damage.
            living.hurtMarked = true;
            living.fallDistance = 0.0F;

            // Within 18% of the radius (3.6 blocks for radius 20), the velocity just set is cut to
            // 20% and a fixed inward push of 2.10 is added.
            if (distance < radius * 0.18D) {
                living.setDeltaMovement(
                        living.getDeltaMovement().scale(0.20D).add(toCenter.normalize().scale(2.10D))
                );
            }

            // Damage lands every fifth tick. Example with radius 20 at distance 2: 45000 +
            // 0.946×30000 + 0.5×120000 ≈ 133380. Since 2 is under 2.4 (12% of the radius), this is
            // multiplied by 2.25 to give about 300100.
            if (state.age % 5 == 0) {
                float damage = BASE_DAMAGE;
                damage += (float) (normalized * 30_000.0D);
                damage += (float) (core * CORE_DAMAGE);

                if (distance < radius * 0.12D) {
                    damage *= 2.25F;
                }

                hurtLiving(level, state, living, damageSource, damage);
            }
        }

        // Ambient sounds play every 30 and every 100 ticks while the hole lives.
        if (state.age % 30 == 0) {
            level.playSound(
                    null,
                    center.x,
                    center.y,
                    center.z,
                    SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(),
                    SoundSource.PLAYERS,
                    6.5F,
                    0.36F
            );
        }

        if (state.age % 100 == 0) {
            level.playSound(
                    null,
                    center.x,
                    center.y,
                    center.z,
                    SoundEvents.WARDEN_SONIC_BOOM,
                    SoundSource.PLAYERS,
                    5.5F,
                    0.22F
            );
        }
    }

    /**
     * The crush reaches only 75% of the radius and has no spherical check, so entities in the box
     * corners get normalized 0. Each eligible entity has its motion replaced by a push of 4 to 7
     * toward the center and takes one hit. Example with radius 20 (reach 15) at distance 5:
     * normalized ≈ 0.667, speed 6, and damage 260000 + 0.667×390000 ≈ 520000.
     */
    private static void finalCrush(ServerLevel level, BlackHoleState state) {
        Vec3 center = state.center;
        double radius = state.radius * 0.75D;

        AABB area = new AABB(center, center).inflate(radius);
        DamageSource damageSource = createSpaceDamage(level, state);

        List<Entity> entities = level.getEntities(
                (Entity) null,
                area,
                entity -> canAffect(level, state, entity)
        );

        for (Entity rawEntity : entities) {
            LivingEntity living = (LivingEntity) rawEntity;

            Vec3 entityCenter = living.position().add(0.0D, living.getBbHeight() * 0.5D, 0.0D);
            Vec3 toCenter = center.subtract(entityCenter);
            double distance = Math.max(0.001D, toCenter.length());
            double normalized = Math.max(0.0D, 1.0D - distance / radius);

            living.setDeltaMovement(toCenter.normalize().scale(4.0D + normalized * 3.0D));
            living.hurtMarked = true;
            living.fallDistance = 0.0F;

            float damage = FINAL_DAMAGE + (float) (normalized * FINAL_DAMAGE * 1.50D);
            hurtLiving(level, state, living, damageSource, damage);
        }

        level.playSound(
                null,
                center.x,
                center.y,
                center.z,
                SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS,
                10.0F,
                0.22F
        );

        level.playSound(
                null,
                center.x,
                center.y,
                center.z,
                SoundEvents.WARDEN_SONIC_BOOM,
                SoundSource.PLAYERS,
                10.0F,
                0.18F
        );

        level.playSound(
                null,
                center.x,
                center.y,
                center.z,
                SoundEvents.END_PORTAL_SPAWN,
                SoundSource.PLAYERS,
                8.0F,
                0.35F
        );
    }

    /**
     * Checks canAffect again and skips creative or spectator players before applying a normal
     * hurt. If the entity is still alive and its health fell by no more than 0.01, it falls back
     * to a direct health loss of 35% of the damage, at least 5000. For example, a fully absorbed
     * 73380 hit becomes a direct loss of about 25683.
     */
    private static void hurtLiving(
            ServerLevel level,
            BlackHoleState state,
            LivingEntity living,
            DamageSource damageSource,
            float damage
    ) {
        if (!canAffect(level, state, living)) {
            return;
        }

        if (living instanceof Player player && (player.isCreative() || player.isSpectator())) {
            return;
        }

        float before = living.getHealth();

        // Clearing invulnerability before the hit keeps it from being ignored by hurt cooldown.
        // Clearing it again afterwards does the same for the next hit from this or another hole.
        living.invulnerableTime = 0;
        living.hurt(damageSource, damage);
        living.invulnerableTime = 0;

        if (!living.isAlive() || living.getHealth() < before - 0.01F) {
            return;
        }

        // The regular hit had no effect, so take the health away directly.
        forceHealthDamage(
                level,
                state,
                living,
                damageSource,
                Math.max(FORCE_MIN_DAMAGE, damage * 0.35F)
        );
    }

    /**
     * Skips hurt entirely and sets health directly. When the owner is loaded in this level it is
     * recorded as the last attacker. At zero health or below, absorption is cleared and die is
     * called with the space damage source; otherwise the reduced health is set and hurtMarked is
     * raised.
     */
    private static void forceHealthDamage(
            ServerLevel level,
            BlackHoleState state,
            LivingEntity living,
            DamageSource damageSource,
            float damage
    ) {
        if (!canAffect(level, state, living)) {
            return;
        }

        if (living instanceof Player player && (player.isCreative() || player.isSpectator())) {
            return;
        }

        float newHealth = living.getHealth() - damage;

        living.invulnerableTime = 0;

        Entity owner = state.owner == null ? null : level.getEntity(state.owner);

        if (owner instanceof LivingEntity livingOwner) {
            living.setLastHurtByMob(livingOwner);
        }

        if (newHealth <= 0.0F) {
            living.setAbsorptionAmount(0.0F);
            living.setHealth(0.0F);
            living.die(damageSource);
        } else {
            living.setHealth(newHealth);
            living.hurtMarked = true;
        }
    }

    /**
     * Uses the owner as the attacking entity only when it is loaded in this level; otherwise null
     * is passed.
     */
    private static DamageSource createSpaceDamage(ServerLevel level, BlackHoleState state) {
        Entity owner = state.owner == null ? null : level.getEntity(state.owner);
        return TensuraDamageTypes.getEntityDamageSource(level, TensuraDamageTypes.SPACE_ELEMENTAL, owner);
    }

    /**
     * Only living players and mobs qualify. Excluded are dead or spectating entities, types whose
     * id contains a protected term, FeldwayAwakenedEntity, the owner itself, and creative or
     * spectator players. When the owner is loaded in this level, anything allied with it in either
     * direction, or an OwnableEntity owned by it, is also excluded.
     */
    private static boolean canAffect(ServerLevel level, BlackHoleState state, Entity entity) {
        if (entity == null || !entity.isAlive() || entity.isSpectator()) {
            return false;
        }

        if (!(entity instanceof Player) && !(entity instanceof Mob)) {
            return false;
        }

        if (!(entity instanceof LivingEntity)) {
            return false;
        }

        if (isProtectedEntity(entity)) {
            return false;
        }
        if (entity instanceof FeldwayAwakenedEntity) {
            return false;
        }
        if (entity instanceof ItemFrame) {
            return false;
        }

        if (entity instanceof ArmorStand) {
            return false;
        }

        if (state.owner != null && entity.getUUID().equals(state.owner)) {
            return false;
        }

        if (entity instanceof Player player && (player.isCreative() || player.isSpectator())) {
            return false;
        }

        // The owner is looked up only in this level. An owner who is in another dimension or
        // offline skips the ally and pet checks below.
        Entity owner = state.owner == null ? null : level.getEntity(state.owner);

        if (owner != null) {
            if (entity.isAlliedTo(owner) || owner.isAlliedTo(entity)) {
                return false;
            }

            if (entity instanceof OwnableEntity ownable
                    && ownable.getOwnerUUID() != null
                    && ownable.getOwnerUUID().equals(owner.getUUID())) {
                return false;
            }
        }

        return true;
    }
    /**
     * Tests the lowercased namespace, path and full id of the entity type for any protected term.
     */
    private static boolean isProtectedEntity(Entity entity) {
        ResourceLocation typeId = EntityType.getKey(entity.getType());
        String namespace = typeId.getNamespace().toLowerCase(Locale.ROOT);
        String path = typeId.getPath().toLowerCase(Locale.ROOT);
        String full = typeId.toString().toLowerCase(Locale.ROOT);

        return containsProtectedTerm(namespace)
                || containsProtectedTerm(path)
                || containsProtectedTerm(full);
    }

    /**
     * Plain substring matching, so a term such as "body" matches anywhere in an id, not only as a
     * whole word.
     */
    private static boolean containsProtectedTerm(String value) {
        return value.contains("corpse")
                || value.contains("playercorpse")
                || value.contains("player_corpse")
                || value.contains("grave")
                || value.contains("gravestone")
                || value.contains("tomb")
                || value.contains("tombstone")
                || value.contains("deathchest")
                || value.contains("death_chest")
                || value.contains("deathstorage")
                || value.contains("death_storage")
                || value.contains("body")
                || value.contains("dead_body")
                || value.contains("soulbound")
                || value.contains("yigd")
                || value.contains("corail");
    }

    /**
     * A hole at age equal to duration still counts as active, matching the tick loop, which
     * crushes only once age exceeds duration.
     */
    public static boolean hasActiveBlackHole(LivingEntity owner) {
        if (owner == null) {
            return false;
        }

        UUID ownerId = owner.getUUID();

        for (BlackHoleState state : BLACK_HOLES.values()) {
            if (state.owner != null && state.owner.equals(ownerId) && state.age <= state.duration) {
                return true;
            }
        }

        return false;
    }

    /**
     * Linear scan comparing each level's id string. Returns null when no loaded level matches,
     * which makes the tick loop drop the hole.
     */
    private static ServerLevel getLevel(MinecraftServer server, String dimension) {
        for (ServerLevel serverLevel : server.getAllLevels()) {
            if (serverLevel.dimension().location().toString().equals(dimension)) {
                return serverLevel;
            }
        }

        return null;
    }

    /**
     * Strips both modifiers from the first level where the owner entity is found. Nothing happens
     * if the owner is not loaded in any level.
     */
    private static void removeOwnerDegradation(MinecraftServer server, BlackHoleState state) {
        if (state.owner == null) {
            return;
        }

        for (ServerLevel serverLevel : server.getAllLevels()) {
            Entity entity = serverLevel.getEntity(state.owner);

            if (entity instanceof LivingEntity living) {
                AttributeHelper.removeAttribute(living, TensuraAttributes.RESISTANCE_DEGRADATION, CHRONO_DIVINITY);
                AttributeHelper.removeAttribute(living, TensuraAttributes.SPACE_RESIST_DEGRADATION, CHRONO_DIVINITY);
                return;
            }
        }
    }

    /**
     * All fields are fixed at spawn except age, which counts server ticks since spawn and is
     * advanced only by the tick loop.
     */
    private static final class BlackHoleState {
        private final UUID id;
        /**
         * Dimension id string, matched against each level by getLevel.
         */
        private final String dimension;
        private final UUID owner;
        private final Vec3 center;
        private final float radius;
        private final int duration;
        private final boolean mastered;
        private int age;

        private BlackHoleState(
                UUID id,
                String dimension,
                UUID owner,
                Vec3 center,
                float radius,
                int duration,
                boolean mastered
        ) {
            this.id = id;
            this.dimension = dimension;
            this.owner = owner;
            this.center = center;
            this.radius = radius;
            this.duration = duration;
            this.mastered = mastered;
        }
    }
}
