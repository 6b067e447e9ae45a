/*
 * Moves living entities from their own worlds into per-owner rooms in a separate realm dimension,
 * applies repeating effects to them there, and brings them back. use() builds a list of Journey
 * moves and passes it to start(), which registers a Transit, takes chunk tickets and signals
 * players. The server tick() then drives each Transit: it waits for clients to report through
 * ready(), then commit() performs the moves and updates the maps, then finish() releases
 * everything. All state is static and keyed by UUID: ROOMS by owner, MEMBERS by occupant, TRANSITS
 * by token and TRAVELLERS by moving entity, and a Room is busy while its single Transit runs.
 * Before entering, each entity's way home is stored in its persistent data under "AquilarReturn",
 * and that tag is removed once the entity is back.
 */
package com.github.prinevo.moreskills.handler.aquilar;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.net.msg.AquilarVfxPayload;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class AquilarRealms
{
    /**
     * Key of the realm dimension; variant(), supported(), floor() and returnJourney() all compare
     * against it.
     */
    public static final ResourceKey<Level> WORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "aquilar_realm"));
    /**
     * One room per owner UUID, kept even while the owner is outside it; the insertion order fixes
     * the order in which tick() visits rooms.
     */
    private static final Map<UUID, Room> ROOMS = new LinkedHashMap<>();
    /**
     * Every occupant, the owner included, mapped to its room; use() relies on it to reject
     * entities that are already inside and to find the owner's current room.
     */
    private static final Map<UUID, Room> MEMBERS = new HashMap<>();
    private static final Map<Integer, Transit> TRANSITS = new LinkedHashMap<>();
    /**
     * Entity UUID to the token of the Transit carrying it; finish() removes an entry only if it
     * still holds that token, so a newer transit's entry survives.
     */
    private static final Map<UUID, Integer> TRAVELLERS = new HashMap<>();
    /**
     * Room chunk ticket keyed by owner UUID, with no lifespan, so it holds until tickets() or
     * closeTickets() removes it.
     */
    private static final TicketType<UUID> TICKET = TicketType.create("aquilar_room", Comparator.naturalOrder());
    /**
     * Transit ticket keyed by token with a 200-tick lifespan, so it lapses even if finish() never
     * removes it.
     */
    private static final TicketType<Integer> TRANSIT_TICKET = TicketType.create("aquilar_transit", Comparator.naturalOrder(), 200);
    private static int sequence;
    private AquilarRealms() {}

    /**
     * Reports the room variant only for the owner while it stands in the realm dimension; guests,
     * outsiders and an owner elsewhere all get -1.
     */
    public static int variant(LivingEntity entity)
    {
        Room room = MEMBERS.get(entity.getUUID());
        return room == null || room.owner != entity || !entity.level().dimension().equals(WORLD) ? -1 : room.variant;
    }
    /**
     * Checks only room membership, variant 4 and alliance with the owner, not the entity's current
     * dimension.
     */
    public static boolean inGlassEnemy(LivingEntity entity) { Room r = MEMBERS.get(entity.getUUID()); return r != null && r.variant == 4 && !AquilarLine.allied(r.owner, entity); }
    public static boolean inGravityEnemy(LivingEntity entity) { Room r = MEMBERS.get(entity.getUUID()); return r != null && r.variant == 2 && !AquilarLine.allied(r.owner, entity); }
    public static boolean shifting(Entity entity) { return TRAVELLERS.containsKey(entity.getUUID()); }
    /**
     * The accepted band is the room floor height of 80 with a small tolerance on each side.
     */
    public static boolean supported(Entity entity) { return entity.level() != null && entity.level().dimension().equals(WORLD) && entity.getY() >= 79.99 && entity.getY() <= 80.06; }
    /**
     * Clamps only the vertical motion. At Y 80.5 with motion -1, y becomes -0.5 and the entity
     * lands exactly on 80. An entity already below 79.99 cannot move further down at all.
     */
    public static Vec3 floor(Entity entity, Vec3 motion)
    {
        if (entity.level() == null || !entity.level().dimension().equals(WORLD)) return motion;
        double y = motion.y;
        if (entity.getY() >= 79.99 && entity.getY() + y < 80D) y = 80D - entity.getY();
        if (entity.getY() < 79.99 && y < 0D) y = 0D;
        return new Vec3(motion.x, y, motion.z);
    }

    /**
     * Acts as a toggle. An owner already in its room either starts the return (same variant) or
     * pays to switch variant in place. Otherwise the owner pays to pull a group into a new room or
     * an existing one.
     */
    public static void use(LivingEntity owner, ManasSkillInstance instance)
    {
        if (!(owner.level() instanceof ServerLevel source) || !AquilarLine.config().realmsEnabled.get() || AquilarLine.isAggressor(owner) || shifting(owner)) return;
        // floorMod keeps negative tags in range: with Realm 7 at tier 1 the variant is 2, and with
        // -1 it is 4 (or 1 at tier 0).
        int variant = Math.floorMod(instance.getOrCreateTag().getInt("Realm"), AquilarLine.tier(instance) == 0 ? 2 : 5);
        Room current = MEMBERS.get(owner.getUUID());
        if (current != null)
        {
            // Only the owner may switch or close the room, and never while a transit is running.
            if (current.owner != owner || current.busy) return;
            if (variant == current.variant) { beginReturn(current); return; }
            if (!AquilarLine.pay(owner, AquilarLine.values(instance).realmCost.get())) return;
            List<Journey> journeys = new ArrayList<>();
            // Each occupant's target is its own position in the same level, so commit() moves
            // nobody across dimensions; it only sets the new variant and restarts the timer.
            for (LivingEntity guest : current.entities.values()) journeys.add(new Journey(guest, current.level, guest.position(), variant, false));
            start(current, journeys, variant, false);
            return;
        }
        ServerLevel destination = source.getServer().getLevel(WORLD);
        if (destination == null) return;
        double range = AquilarLine.values(instance).realmRange.get();
        List<LivingEntity> group = AquilarLine.territoryGroup(owner);
        Entity direct = AquilarLine.target(owner, range);
        // A multi-member territory group wins. Otherwise a living target goes alone, without the
        // owner, and failing that the owner goes alone.
        List<LivingEntity> guests = group.size() > 1 ? group : direct instanceof LivingEntity living ? List.of(living) : List.of(owner);
        // All-or-nothing: a single ineligible guest cancels the whole cast before anything is
        // paid.
        if (guests.stream().anyMatch(guest -> !guest.isAlive() || guest.isPassenger() || guest.isVehicle() || MEMBERS.containsKey(guest.getUUID()) || AquilarLine.locked(guest))) return;
        Room existing = ROOMS.get(owner.getUUID());
        // A still-existing room only accepts more guests of the same variant within capacity: 3
        // occupants plus 2 guests against a capacity of 4 is refused. A new room is held to the
        // same capacity.
        if (existing != null && (existing.busy || existing.variant != variant) || (existing == null ? 0 : existing.entities.size()) + guests.size() > AquilarLine.values(instance).realmCapacity.get()) return;
        // Payment comes after every check, so a refused cast costs nothing.
        if (!AquilarLine.pay(owner, AquilarLine.values(instance).realmCost.get())) return;
        Room room = existing;
        if (room == null)
        {
            // The counter lives in the realm dimension's saved data and is marked dirty, so ids
            // keep increasing across restarts and no room position is handed out twice.
            Allocator allocator = destination.getDataStorage().computeIfAbsent(new SavedData.Factory<>(Allocator::new, Allocator::load), "aquilar_rooms");
            long id = allocator.next++;
            allocator.setDirty();
            // Rooms are laid out on a 512-block grid inside the realm dimension.
            Vec3 center = new Vec3((double) (id % 50_000L) * 512D + 256D, 80D, (double) (id / 50_000L % 50_000L) * 512D + 256D);
            room = new Room(owner, instance, destination, center, variant);
            ROOMS.put(owner.getUUID(), room);
        }
        List<Journey> journeys = new ArrayList<>();
        Vec3 ownerPoint = owner.position();
        for (LivingEntity guest : guests)
        {
            // Saved before moving. A cancelled entering transit removes the tag again if the
            // entity never left its source level.
            saveReturn(guest);
            Vec3 point = room.center.add(guest.position().subtract(ownerPoint));
            // Guests keep their offset from the owner, clamped to ±80 blocks around the center and
            // to Y 80–235. A guest 100 east and 5 below the owner lands at center x+80 and Y 80.
            point = new Vec3(Math.clamp(point.x, room.center.x - 80D, room.center.x + 80D), Math.clamp(point.y, 80D, 235D), Math.clamp(point.z, room.center.z - 80D, room.center.z + 80D));
            journeys.add(new Journey(guest, destination, point, variant, true));
        }
        start(room, journeys, variant, false);
        AquilarLine.mastery(owner, instance);
        instance.setCoolDown(1, 3);
        instance.markDirty();
    }

    /**
     * Records the dimension, position and rotation that returnJourney() later reads back under the
     * same keys.
     */
    private static void saveReturn(LivingEntity entity)
    {
        CompoundTag tag = new CompoundTag();
        tag.putString("Dimension", entity.level().dimension().location().toString());
        tag.putDouble("X", entity.getX());
        tag.putDouble("Y", entity.getY());
        tag.putDouble("Z", entity.getZ());
        tag.putFloat("Yaw", entity.getYRot());
        tag.putFloat("Pitch", entity.getXRot());
        entity.getPersistentData().put("AquilarReturn", tag);
    }

    /**
     * Within one level the entity is only moved and the same instance is returned. Across levels
     * changeDimension may hand back a new instance, which replaces the old one and has its fall
     * distance reset. Null means the move failed, and callers must then keep using the old
     * instance.
     */
    private static LivingEntity transfer(LivingEntity entity, ServerLevel destination, Vec3 point, float yaw, float pitch)
    {
        if (entity.level() == destination) { AquilarLine.move(entity, point, yaw, pitch); return entity; }
        // A one-slot array lets the lambda hand the result out.
        Entity[] moved = new Entity[1];
        AquilarLine.moved(() -> moved[0] = entity.changeDimension(new DimensionTransition(destination, point, Vec3.ZERO, yaw, pitch, DimensionTransition.DO_NOTHING)));
        if (moved[0] instanceof LivingEntity living) { living.fallDistance = 0F; AquilarLine.replaceMoved(entity, living); return living; }
        return null;
    }
    /**
     * One entity's planned move. entity is replaced by the arriving instance after commit. source
     * is captured at construction so Transit.tick() can cancel if the entity changed level
     * meanwhile. yaw and pitch default to the current values, and returnJourney() overwrites them
     * with the saved ones.
     */
    private static final class Journey
    {
        LivingEntity entity;
        final ServerLevel destination;
        final Level source;
        final Vec3 point;
        final int variant;
        final boolean entering;
        float yaw, pitch;
        Journey(LivingEntity entity, ServerLevel destination, Vec3 point, int variant, boolean entering) { this.entity = entity; this.destination = destination; this.source = entity.level(); this.point = point; this.variant = variant; this.entering = entering; this.yaw = entity.getYRot(); this.pitch = entity.getXRot(); }
    }

    /**
     * Runs in two waits. Before commit it waits at least 12 ticks and until every player has
     * reported phase 0, giving up after 100 ticks. After commit it waits until every player has
     * reported phase 1, or 100 ticks. Non-player entities never hold it up.
     */
    private static final class Transit
    {
        final int token, started;
        final Room room;
        final List<Journey> journeys;
        final int variant;
        final boolean returning;
        final Set<UUID> covered = new HashSet<>();
        final Set<UUID> loaded = new HashSet<>();
        /**
         * Failed entities also go into loaded so they do not hold up the post-commit wait.
         */
        final Set<UUID> failed = new HashSet<>();
        boolean committed;
        int movedAt;
        Transit(int token, Room room, List<Journey> journeys, int variant, boolean returning) { this.token = token; this.room = room; this.journeys = journeys; this.variant = variant; this.returning = returning; this.started = room.level.getServer().getTickCount(); }
        /**
         * For room journeys (variant >= 0) the second point is the room center; return journeys
         * (-1) repeat their own target point.
         */
        void signal(ServerPlayer player, Journey journey, int phase)
        { AquilarVfxPayload.direct(player, new AquilarVfxPayload.Effect(phase, player.getId(), journey.variant, journey.point.x, journey.point.y, journey.point.z, journey.variant >= 0 ? room.center.x : journey.point.x, journey.variant >= 0 ? room.center.y : journey.point.y, journey.variant >= 0 ? room.center.z : journey.point.z, 1F, 200, AquilarLine.tier(room.instance), token)); }
        void tick(MinecraftServer server)
        {
            if (!committed)
            {
                // Before anyone moves, the owner's death or removal, or any traveller dying, being
                // removed or changing level, aborts the whole transit.
                if (!room.owner.isAlive() || room.owner.isRemoved() || AquilarLine.best(room.owner) == null || journeys.stream().anyMatch(j -> !j.entity.isAlive() || j.entity.isRemoved() || j.entity.level() != j.source)) { finish(true); return; }
                if (server.getTickCount() - started >= 100) { finish(true); return; }
                boolean preloaded = journeys.stream().allMatch(j -> !(j.entity instanceof ServerPlayer player) || covered.contains(player.getUUID()));
                if (server.getTickCount() - started < 12 || !preloaded) return;
                commit();
                movedAt = server.getTickCount();
            }
            boolean playersReady = journeys.stream().allMatch(j -> !(j.entity instanceof ServerPlayer player) || loaded.contains(player.getUUID()));
            if (playersReady || server.getTickCount() - movedAt >= 100) finish(false);
        }
        void commit()
        {
            committed = true;
            // A return keeps the room variant; entering or switching installs the new one.
            room.variant = returning ? room.variant : variant;
            // The expiry is realmSeconds * 20 game ticks: 30 seconds gives 600 ticks.
            room.until = room.level.getGameTime() + AquilarLine.values(room.instance).realmSeconds.get() * 20L;
            for (Journey journey : journeys)
            {
                LivingEntity old = journey.entity;
                LivingEntity now = transfer(old, journey.destination, journey.point, journey.yaw, journey.pitch);
                if (now == null)
                {
                    // Marks the entity failed and drops its return tag if it never left, so
                    // recover() will not pull it anywhere later.
                    failed.add(old.getUUID()); loaded.add(old.getUUID());
                    if (journey.entering && old.level() == journey.source) old.getPersistentData().remove("AquilarReturn");
                    if (old instanceof ServerPlayer player) signal(player, journey, 17);
                    continue;
                }
                journey.entity = now;
                // Rooms compare their owner by identity, so the reference must follow the new
                // instance.
                if (old == room.owner) room.owner = now;
                if (returning)
                {
                    // Returned entities leave both maps, lose their return tag and have the speed
                    // modifier cleared, since they no longer get effect().
                    MEMBERS.remove(now.getUUID()); room.entities.remove(now.getUUID()); now.getPersistentData().remove("AquilarReturn"); AquilarRealms.clearAttribute(now);
                }
                else { room.entities.put(now.getUUID(), now); MEMBERS.put(now.getUUID(), room); }
                if (now instanceof ServerPlayer player) signal(player, journey, 16);
            }
            // If anyone is left after a return, for example entities without a return tag or with
            // a failed move, the 40-tick expiry makes tick() start another return soon.
            if (returning && room.entities.isEmpty()) { ROOMS.remove(room.owner.getUUID()); room.closeTickets(); }
            else if (returning) { room.until = room.level.getGameTime() + 40L; room.tickets(); room.visual(); }
            else { room.tickets(); room.visual(); }
            // Territory follows the owner only if the owner moved: to its new position on return,
            // otherwise to the room center.
            if (journeys.stream().anyMatch(j -> j.entity == room.owner) && room.owner.level() instanceof ServerLevel level) AquilarLine.shiftTerritory(room.owner, level, returning ? room.owner.position() : room.center);
        }
        void finish(boolean cancelled)
        {
            // The token-and-instance removal makes finish() run at most once per transit, however
            // many paths call it.
            if (!TRANSITS.remove(token, this)) return;
            TRAVELLERS.remove(room.owner.getUUID(), token);
            for (Journey journey : journeys)
            {
                TRAVELLERS.remove(journey.entity.getUUID(), token);
                ChunkPos chunk = new ChunkPos(BlockPos.containing(journey.point));
                journey.destination.getChunkSource().removeRegionTicket(TRANSIT_TICKET, chunk, 2, token);
                if (cancelled)
                {
                    // Entering entities that never left lose the return tag so they are not
                    // treated as stranded later.
                    if (journey.entering && journey.entity.level() == journey.source) journey.entity.getPersistentData().remove("AquilarReturn");
                    if (journey.entity instanceof ServerPlayer player) { signal(player, journey, 17); }
                }
                else if (committed && journey.entity instanceof ServerPlayer player && !failed.contains(player.getUUID())) signal(player, journey, loaded.contains(player.getUUID()) ? 18 : 17);
            }
            room.busy = false;
            // A cancelled first entry leaves an empty room, which is discarded. A cancelled return
            // falls back to release(), which sends everyone home at once.
            if (cancelled && room.entities.isEmpty()) { ROOMS.remove(room.owner.getUUID(), room); room.closeTickets(); }
            else if (cancelled && returning) AquilarRealms.release(room.owner);
        }
    }

    /**
     * until is the game time at which tick() starts the return; chunks holds the chunks that
     * currently carry this room's ticket.
     */
    private static final class Room
    {
        LivingEntity owner;
        final ManasSkillInstance instance;
        final ServerLevel level;
        final Vec3 center;
        final Map<UUID, LivingEntity> entities = new LinkedHashMap<>();
        final Set<ChunkPos> chunks = new HashSet<>();
        int variant;
        long until;
        boolean busy;
        Room(LivingEntity owner, ManasSkillInstance instance, ServerLevel level, Vec3 center, int variant) { this.owner = owner; this.instance = instance; this.level = level; this.center = center; this.variant = variant; this.until = level.getGameTime() + AquilarLine.values(instance).realmSeconds.get() * 20L; }
        void visual()
        {
            AquilarVfxPayload.Effect effect = new AquilarVfxPayload.Effect(4, owner.getId(), variant, center.x, center.y, center.z, center.x, center.y, center.z, 96F, 60, AquilarLine.tier(instance), 0D);
            AquilarVfxPayload.send(level, center, effect);
        }
        /**
         * Compares the chunks the occupants stand in now with those already ticketed, adds the
         * missing tickets and drops stale ones. Each occupied chunk therefore holds exactly one
         * ticket.
         */
        void tickets()
        {
            Set<ChunkPos> needed = new HashSet<>();
            for (LivingEntity entity : entities.values()) needed.add(entity.chunkPosition());
            for (ChunkPos chunk : needed) if (!chunks.contains(chunk)) level.getChunkSource().addRegionTicket(TICKET, chunk, 2, owner.getUUID());
            for (ChunkPos chunk : chunks) if (!needed.contains(chunk)) level.getChunkSource().removeRegionTicket(TICKET, chunk, 2, owner.getUUID());
            chunks.clear(); chunks.addAll(needed);
        }
        void closeTickets() { for (ChunkPos chunk : chunks) level.getChunkSource().removeRegionTicket(TICKET, chunk, 2, owner.getUUID()); chunks.clear(); }
        /**
         * Called once per second for each occupant. The speed modifier is rewritten on every call:
         * ADD_MULTIPLIED_TOTAL with -0.4 leaves a non-ally at 60% speed in variant 0, -0.6 leaves
         * 40% in variant 2, and every other case gets 0.
         */
        void effect(LivingEntity entity, long now)
        {
            boolean ally = AquilarLine.allied(owner, entity);
            AquilarLine.setAttribute(entity, Attributes.MOVEMENT_SPEED, "aquilar_realm_slow", ally ? 0D : variant == 0 ? -0.4D : variant == 2 ? -0.6D : 0D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
            MoreSkillsConfigs.AquilarConfig config = AquilarLine.config();
            IExistence existence = TensuraStorages.getExistenceFrom(entity);
            if (variant == 0 && ally)
            {
                // Heals a fixed fraction of max health per second: a fraction of 0.05 at 40 max
                // health heals 2.
                entity.heal((float) (entity.getMaxHealth() * config.realmHealFraction.get()));
                existence.setSpiritualHealth(Math.min(entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH), existence.getSpiritualHealth() + entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH) * config.realmHealFraction.get()));
                existence.markDirty();
            }
            else if (variant == 1 && !ally) entity.hurt(TensuraDamageTypes.getEntityDamageSource(level, TensuraDamageTypes.FIRE_ELEMENTAL, owner), (float) (config.realmFireDamage.get() * AquilarLine.damageMultiplier(owner)));
            else if (variant == 2 && !ally)
            {
                Vec3 pull = center.subtract(entity.position());
                // Pulls at speed 0.6 toward the center plus 0.5 downward, or straight down within
                // one block of it; hurtMarked sends the new velocity to the client.
                entity.setDeltaMovement(pull.lengthSqr() < 1D ? new Vec3(0D, -0.5D, 0D) : pull.normalize().scale(0.6D).add(0D, -0.5D, 0D));
                entity.hurtMarked = true;
                // now is always a multiple of 20 here, so the multiple-of-80 check hits every
                // fourth call, once every 4 seconds.
                if (now % 80L == 0L) entity.hurt(TensuraDamageTypes.getEntityDamageSource(level, TensuraDamageTypes.GRAVITY_PRESS, owner), (float) (config.realmGravityDamage.get() * AquilarLine.damageMultiplier(owner)));
            }
            else if (variant == 3)
            {
                if (ally) { existence.setMagicule(Math.min(EnergyHelper.getMaxMagicule(entity), existence.getMagicule() + EnergyHelper.getMaxMagicule(entity) * config.realmMpFraction.get())); existence.markDirty(); }
                else if (now % 40L == 0L)
                {
                    entity.hurt(TensuraDamageTypes.getEntityDamageSource(level, TensuraDamageTypes.LIGHTNING, owner), (float) (config.realmLightningDamage.get() * AquilarLine.damageMultiplier(owner)));
                    AquilarLine.visual(owner, 11, entity.getId(), entity.position(), entity.position().add(0D, 40D, 0D), 0.3F, 10, AquilarLine.tier(instance), now);
                }
            }
        }
    }

    private static final class Allocator extends SavedData
    {
        long next;
        /**
         * A negative stored counter is raised to 0 on load.
         */
        static Allocator load(CompoundTag tag, HolderLookup.Provider registries) { Allocator allocator = new Allocator(); allocator.next = Math.max(0L, tag.getLong("Next")); return allocator; }
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) { tag.putLong("Next", next); return tag; }
    }

    /**
     * Sends one entity home at once without a Transit. With no tag, or on a failed transfer, the
     * original comes back unchanged and keeps its tag.
     */
    private static LivingEntity returnEntity(LivingEntity entity)
    {
        Journey journey = returnJourney(entity);
        if (journey == null) return entity;
        LivingEntity moved = transfer(entity, journey.destination, journey.point, journey.yaw, journey.pitch);
        if (moved == null) return entity;
        moved.getPersistentData().remove("AquilarReturn");
        clearAttribute(moved);
        return moved;
    }

    /**
     * Falls back to the overworld spawn when the saved dimension is unreadable, missing or is the
     * realm itself, or when a coordinate is not finite.
     */
    private static Journey returnJourney(LivingEntity entity)
    {
        if (!(entity.level() instanceof ServerLevel level) || !entity.getPersistentData().contains("AquilarReturn")) return null;
        CompoundTag tag = entity.getPersistentData().getCompound("AquilarReturn");
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("Dimension"));
        ServerLevel destination = id == null ? null : level.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, id));
        boolean corruptedDestination = destination == null || destination.dimension().equals(WORLD);
        if (corruptedDestination) destination = level.getServer().overworld();
        Vec3 fallback = Vec3.atBottomCenterOf(destination.getSharedSpawnPos());
        Vec3 point = corruptedDestination ? fallback : new Vec3(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z"));
        if (!Double.isFinite(point.x) || !Double.isFinite(point.y) || !Double.isFinite(point.z)) point = fallback;
        Journey journey = new Journey(entity, destination, safeReturn(entity, destination, point), -1, false);
        journey.yaw = tag.getFloat("Yaw"); journey.pitch = tag.getFloat("Pitch");
        return journey;
    }

    private static void beginReturn(Room room)
    {
        if (room.busy) return;
        // First drops occupants that are dead, removed or no longer in the room's level, so they
        // neither travel nor stay in MEMBERS.
        for (Map.Entry<UUID, LivingEntity> entry : List.copyOf(room.entities.entrySet()))
            if (!entry.getValue().isAlive() || entry.getValue().isRemoved() || entry.getValue().level() != room.level) { MEMBERS.remove(entry.getKey()); room.entities.remove(entry.getKey()); clearAttribute(entry.getValue()); }
        List<Journey> journeys = new ArrayList<>();
        for (LivingEntity guest : room.entities.values()) { Journey journey = returnJourney(guest); if (journey != null) journeys.add(journey); }
        // With nobody left who has a return tag, the room is released immediately.
        if (journeys.isEmpty()) { release(room.owner); return; }
        start(room, journeys, -1, true);
    }

    private static void start(Room room, List<Journey> journeys, int variant, boolean returning)
    {
        if (room.busy || journeys.isEmpty()) return;
        // Tokens run from 1 to 100_000_000 and then wrap to 1; 0 is never issued.
        int token = sequence = sequence >= 100000000 ? 1 : sequence + 1;
        Transit transit = new Transit(token, room, journeys, variant, returning);
        room.busy = true; TRANSITS.put(token, transit); TRAVELLERS.put(room.owner.getUUID(), token);
        for (Journey journey : journeys)
        {
            TRAVELLERS.put(journey.entity.getUUID(), token);
            ChunkPos chunk = new ChunkPos(BlockPos.containing(journey.point));
            journey.destination.getChunkSource().addRegionTicket(TRANSIT_TICKET, chunk, 2, token);
            // Loads the 3x3 chunks around each target right now, so the later move does not land
            // in unloaded terrain.
            for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) journey.destination.getChunk(chunk.x + x, chunk.z + z);
            journey.entity.setDeltaMovement(Vec3.ZERO);
            if (journey.entity instanceof ServerPlayer player) transit.signal(player, journey, 14);
            else AquilarLine.visual(journey.entity, 6, 3, journey.entity.position().add(0D, 0.8D, 0D), journey.entity.position(), 0.8F, 20, AquilarLine.tier(room.instance), 0D);
        }
        room.owner.level().playSound(null, room.owner.blockPosition(), SoundEvents.END_PORTAL_FRAME_FILL, SoundSource.PLAYERS, 0.7F, 0.5F);
    }

    public static void ready(ServerPlayer player, int token, int phase)
    {
        // Stale or foreign reports are dropped: the token must be the player's current transit and
        // the player must be one of its travellers.
        Transit transit = TRANSITS.get(token); if (transit == null || !Integer.valueOf(token).equals(TRAVELLERS.get(player.getUUID()))) return;
        if (transit.journeys.stream().noneMatch(journey -> journey.entity == player)) return;
        // Phase 0 counts only before commit and phase 1 only after, so a late report cannot
        // satisfy the wrong wait.
        if (phase == 0 && !transit.committed) transit.covered.add(player.getUUID());
        if (phase == 1 && transit.committed) transit.loaded.add(player.getUUID());
    }

    /**
     * Handles entities that carry a return tag but are not tracked by any room or transit, for
     * example after stop() cleared the maps. The return is deferred onto the server queue and
     * skipped if the entity is removed by then.
     */
    public static void recover(LivingEntity entity)
    {
        if (AquilarLine.isInternalMove() || MEMBERS.containsKey(entity.getUUID()) || shifting(entity)) return;
        if (entity.getPersistentData().contains("AquilarReturn") && entity.level() instanceof ServerLevel level)
            level.getServer().execute(() -> { if (!entity.isRemoved()) returnEntity(entity); });
    }
    /**
     * Ends the entity's own transit first. An owner then takes the whole room down with it, while
     * a plain member is removed and sent home alone.
     */
    public static void leave(LivingEntity entity)
    {
        Integer token = TRAVELLERS.get(entity.getUUID()); Transit transit = token == null ? null : TRANSITS.get(token);
        if (transit != null) transit.finish(!transit.committed);
        Room ownerRoom = ROOMS.get(entity.getUUID());
        if (ownerRoom != null) { release(entity); return; }
        Room room = MEMBERS.remove(entity.getUUID()); if (room == null) return;
        room.entities.remove(entity.getUUID()); returnEntity(entity);
    }
    /**
     * Ends this room's transits, sends every occupant home immediately, closes the tickets, and
     * finally moves the territory to the owner's return point.
     */
    public static void release(LivingEntity owner)
    {
        Room room = ROOMS.get(owner.getUUID()); if (room == null) return;
        for (Transit transit : List.copyOf(TRANSITS.values())) if (transit.room == room) transit.finish(!transit.committed);
        ROOMS.remove(owner.getUUID());
        // Read before the loop because returnEntity() deletes the tag.
        Vec3 placedReturn = owner.getPersistentData().contains("AquilarReturn") ? new Vec3(owner.getPersistentData().getCompound("AquilarReturn").getDouble("X"), owner.getPersistentData().getCompound("AquilarReturn").getDouble("Y"), owner.getPersistentData().getCompound("AquilarReturn").getDouble("Z")) : owner.position();
        for (LivingEntity guest : List.copyOf(room.entities.values())) { MEMBERS.remove(guest.getUUID()); LivingEntity moved = returnEntity(guest); if (guest == room.owner) room.owner = moved; }
        room.closeTickets();
        if (room.owner.level() instanceof ServerLevel level && !level.dimension().equals(WORLD)) AquilarLine.shiftTerritory(room.owner, level, placedReturn);
    }
    private static Vec3 safeReturn(LivingEntity entity, ServerLevel level, Vec3 requested)
    {
        // Keeps the point inside ±29,999,900 horizontally and between one block above the minimum
        // build height and one block plus the entity's height below the maximum.
        Vec3 point = new Vec3(Math.clamp(requested.x, -29_999_900D, 29_999_900D), Math.clamp(requested.y, level.getMinBuildHeight() + 1D, level.getMaxBuildHeight() - entity.getBbHeight() - 1F), Math.clamp(requested.z, -29_999_900D, 29_999_900D));
        level.getChunkAt(BlockPos.containing(point));
        // Tries 17 heights, each with 9 spots: the point itself, then a ring of radius 2 at angles
        // of (i-1)*45°. For example, i=1 puts the spot 2 blocks along +x and i=3 puts it 2 blocks
        // along +z. The first collision-free box inside the world border wins; if none is found,
        // the entity goes 2 blocks above the shared spawn.
        for (int lift = 0; lift <= 16; lift++) for (int i = 0; i < 9; i++)
        {
            double angle = (i - 1) * Math.PI / 4D;
            Vec3 candidate = point.add(i == 0 ? 0D : Math.cos(angle) * 2D, lift, i == 0 ? 0D : Math.sin(angle) * 2D);
            if (candidate.y + entity.getBbHeight() >= level.getMaxBuildHeight()) continue;
            AABB box = entity.getBoundingBox().move(candidate.subtract(entity.position()));
            if (level.getWorldBorder().isWithinBounds(box) && level.noCollision(entity, box)) return candidate;
        }
        return Vec3.atBottomCenterOf(level.getSharedSpawnPos()).add(0D, 2D, 0D);
    }
    private static void clearAttribute(LivingEntity entity) { AquilarLine.setAttribute(entity, Attributes.MOVEMENT_SPEED, "aquilar_realm_slow", 0D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL); }
    /**
     * Transits advance before rooms, so a room freed by finish() this tick can already expire or
     * receive effects.
     */
    public static void tick(MinecraftServer server)
    {
        for (Transit transit : List.copyOf(TRANSITS.values())) transit.tick(server);
        for (Room room : List.copyOf(ROOMS.values()))
        {
            // A dead or removed owner, an owner for whom best() returns null, or realms being
            // disabled in the config ends the room outright.
            if (!room.owner.isAlive() || room.owner.isRemoved() || AquilarLine.best(room.owner) == null || !AquilarLine.config().realmsEnabled.get()) { release(room.owner); continue; }
            for (Map.Entry<UUID, LivingEntity> entry : List.copyOf(room.entities.entrySet()))
            {
                LivingEntity entity = entry.getValue();
                if (entity.isRemoved() || !entity.isAlive() || entity.level() != room.level) { MEMBERS.remove(entry.getKey()); room.entities.remove(entry.getKey()); clearAttribute(entity); continue; }
                Vec3 offset = entity.position().subtract(room.center);
                // Occupants that drift past ±90 blocks, below Y 79.5 or above 240 are put back
                // inside the bounds, unless they are in transit. An x offset of 120 is pulled back
                // to 90.
                if (!shifting(entity) && (Math.abs(offset.x) > 90D || Math.abs(offset.z) > 90D || entity.getY() < 79.5D || entity.getY() > 240D))
                    AquilarLine.move(entity, room.center.add(Math.clamp(offset.x, -90D, 90D), Math.clamp(offset.y, 0D, 160D), Math.clamp(offset.z, -90D, 90D)), entity.getYRot(), entity.getXRot());
            }
            // On expiry the return starts and the room skips this tick's effects.
            if (!room.busy && room.level.getGameTime() >= room.until) { beginReturn(room); continue; }
            long now = room.level.getGameTime();
            // Everything below runs once every 20 ticks.
            if (now % 20L != 0L) continue;
            room.tickets(); room.visual();
            if (!room.busy) for (LivingEntity entity : room.entities.values()) room.effect(entity, now);
            // A room that has lost all its occupants is released.
            if (room.entities.isEmpty() && !room.busy) release(room.owner);
        }
    }
    /**
     * Transits are ended before rooms are released so that no transit outlives its room; the maps
     * are cleared last.
     */
    public static void stop()
    { for (Transit transit : List.copyOf(TRANSITS.values())) transit.finish(!transit.committed); for (Room room : List.copyOf(ROOMS.values())) release(room.owner); ROOMS.clear(); MEMBERS.clear(); TRANSITS.clear(); TRAVELLERS.clear(); }
}
