/*
 * Runs temporary pocket domains in a separate dimension. open reserves a grid cell there,
 * force-loads its chunks and registers a pending Room. The server tick later moves the owner and
 * nearby living entities into the pocket, keeps them inside its radius every tick, and shuts the
 * room down on timeout, owner loss or a scheduled close. A Return record for every moved entity is
 * persisted in an overworld SavedData, so entities can still be sent back after a restart. ROOMS
 * lives only in memory and is cleared whenever a different server instance appears. init must run
 * once to register the tick and death listeners.
 */
package com.github.prinevo.moreskills.handler.ewigkeit;

import com.github.prinevo.moreskills.net.msg.EwigkeitVfxPayload;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class EwigkeitDomain {

    public static final ResourceKey<Level> WORLD = ResourceKey.create(
            Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "thousand_flowers")
    );
    public static final int RETURN_KIND = 66;
    /**
     * Tickets carry the owner UUID as their value, so each owner's region tickets can be removed
     * with the same arguments that added them.
     */
    private static final TicketType<UUID> TICKET = TicketType.create("ewigkeit_domain", Comparator.naturalOrder());
    /**
     * Holds rooms keyed by owner UUID in memory only; after a restart the persisted returns have
     * no room, so the periodic sweep in tick restores them.
     */
    private static final Map<UUID, Room> ROOMS = new HashMap<>();
    /**
     * Compared by identity, so a new server instance never inherits rooms that point at levels of
     * an old one.
     */
    private static MinecraftServer current;

    private EwigkeitDomain() {
    }

    public static void init() {
        NeoForge.EVENT_BUS.addListener(EwigkeitDomain::tick);
        // Drops the return record of a dead non-player entity so the sweep stops retrying it;
        // players are skipped and keep their record.
        NeoForge.EVENT_BUS.addListener((LivingDeathEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer
                    || !(event.getEntity().level() instanceof ServerLevel level)) {
                return;
            }
            Ledger data = ledger(level.getServer());
            if (data.returns.remove(event.getEntity().getUUID()) != null) {
                data.setDirty();
            }
        });
    }

    private static Ledger ledger(MinecraftServer server) {
        // Stored on the overworld under a fixed name so one ledger serves every dimension; it is
        // created empty on first access.
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(Ledger::new, Ledger::load), "ewigkeit_returns");
    }

    /**
     * Refuses the domain while the owner is in the pocket dimension, that dimension is absent, the
     * owner still has a return record, or the owner already has a room.
     */
    public static boolean available(ServerPlayer owner) {
        return !owner.level().dimension().equals(WORLD)
                && owner.server.getLevel(WORLD) != null
                && !ledger(owner.server).returns.containsKey(owner.getUUID())
                && !ROOMS.containsKey(owner.getUUID());
    }

    public static boolean open(ServerPlayer owner, double radius, int sealTicks, int durationTicks) {
        if (!available(owner)) {
            return false;
        }
        if (current != owner.server) {
            ROOMS.clear();
            current = owner.server;
        }
        ServerLevel destination = owner.server.getLevel(WORLD);
        Ledger register = ledger(owner.server);
        // The serial is marked dirty at once, so a cell is not handed out again after a save and
        // restart.
        long serial = register.next++;
        register.setDirty();
        // each domain gets its own cell on a 2048-wide grid spaced 512 blocks apart
        int x = (int) (serial % 2048L) * 512;
        // For example, serial 2049 gives x = 1 * 512 = 512 and z = 1 * 512 = 512.
        int z = (int) (serial / 2048L) * 512;
        // The Y of 80 is only provisional; enter replaces it with the heightmap once the chunks
        // are loaded.
        Room room = new Room(owner.getUUID(), owner.getId(), destination, new Vec3(x + 0.5, 80.0, z + 0.5),
                radius, owner.serverLevel(), owner.position());
        room.enterAt = sealTicks;
        room.duration = durationTicks;
        // All of these timings are measured against room.age. With sealTicks 40 the deadline is
        // 640, which leaves 600 ticks after the seal for the chunks to load before tick drops the
        // pending room.
        room.deadline = sealTicks + 20L * 30L;
        // Radius 20 gives ceil(1.25) + 1 = 3, so a 7 by 7 block of chunks around the cell centre
        // gets tickets.
        int chunks = (int) Math.ceil(radius / 16.0) + 1;
        ChunkPos chunk = new ChunkPos(BlockPos.containing(room.center));
        for (int dx = -chunks; dx <= chunks; dx++) {
            for (int dz = -chunks; dz <= chunks; dz++) {
                ChunkPos point = new ChunkPos(chunk.x + dx, chunk.z + dz);
                destination.getChunkSource().addRegionTicket(TICKET, point, 2, owner.getUUID());
                room.tickets.add(point);
            }
        }
        ROOMS.put(owner.getUUID(), room);
        return true;
    }

    /**
     * Runs once, from tick, after the seal delay has passed and every ticketed chunk is loaded; it
     * turns the pending room into an active one or closes it.
     */
    private static void enter(ServerPlayer owner, Room room) {
        ServerLevel source = room.source;
        ServerLevel destination = room.level;
        Ledger register = ledger(owner.server);
        Vec3 origin = room.origin;
        double span = room.radius;
        room.center = new Vec3(room.center.x,
                destination.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        (int) Math.floor(room.center.x), (int) Math.floor(room.center.z)),
                room.center.z);
        Vec3 pocket = room.center;
        clearPlants(destination, pocket, span + 4.0D);
        // Takes living entities inside the sphere around the origin, leaving out spectator players
        // and anything that already has a return record, such as a member of another domain.
        List<LivingEntity> entities = new ArrayList<>(source.getEntitiesOfClass(LivingEntity.class,
                new AABB(origin, origin).inflate(span),
                entity -> entity.isAlive()
                        && entity.distanceToSqr(origin) <= span * span
                        && (!(entity instanceof ServerPlayer listed) || !listed.isSpectator())
                        && !register.returns.containsKey(entity.getUUID())));
        // Removing and then re-adding the owner makes sure the owner appears exactly once and is
        // moved last.
        entities.remove(owner);
        entities.add(owner);
        // All return records are written and flushed to disk before anyone is moved, so an
        // interrupted transfer still leaves a way back.
        for (LivingEntity entity : entities) {
            register.returns.put(entity.getUUID(),
                    new Return(owner.getUUID(), source.dimension().location(), entity.position(), entity.getYRot(),
                            entity.getXRot(), pocket, span, entity instanceof ServerPlayer));
        }
        register.setDirty();
        source.getServer().overworld().getDataStorage().save();
        for (LivingEntity entity : entities) {
            Vec3 offset = entity.position().subtract(origin);
            double range = Math.hypot(offset.x, offset.z);
            // Pulls entities into a radius of span minus 2. With span 20, an entity 19 blocks out
            // gets scale 18/19 and lands 18 blocks from the pocket centre, inside the push
            // boundary used by confine.
            double scale = range > span - 2.0D ? (span - 2.0D) / range : 1.0D;
            double targetX = pocket.x + offset.x * scale;
            double targetZ = pocket.z + offset.z * scale;
            // Lands on the destination surface, raised by the entity's height above the origin;
            // entities below the origin land on the surface.
            Vec3 target = new Vec3(targetX,
                    destination.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(targetX),
                            (int) Math.floor(targetZ)) + Math.max(0.0D, offset.y),
                    targetZ);
            LivingEntity travelled = transfer(entity, destination, target, entity.getYRot(), entity.getXRot());
            if (travelled != null) {
                room.members.put(travelled.getUUID(), travelled);
                travelled.setDeltaMovement(Vec3.ZERO);
            } else {
                // A failed transfer leaves the entity where it was, so its record is removed to
                // keep the sweep from trying to restore it.
                register.returns.remove(entity.getUUID());
            }
        }
        register.setDirty();
        // If the owner did not arrive, the domain closes, which sends back everyone already moved.
        if (!room.members.containsKey(owner.getUUID())) {
            close(owner.server, owner.getUUID());
            Ewigkeit.abortDomain(owner);
            return;
        }
        room.pending = false;
        // until is measured on room.age, like the other timings, and drives the remaining time
        // sent in the periodic effect packet.
        room.until = room.age + room.duration;
        Ewigkeit.enteredDomain(owner, pocket, room.age);
    }

    /**
     * Clears replaceable, non-fluid blocks in a disc around the surface, checking from two blocks
     * above down to one block below the heightmap top. Flag 2 sends the change to clients.
     */
    private static void clearPlants(ServerLevel level, Vec3 center, double span) {
        int radius = (int) Math.ceil(span);
        int cx = (int) Math.floor(center.x);
        int cz = (int) Math.floor(center.z);
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                if (dx * dx + dz * dz > radius * radius) {
                    continue;
                }
                int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, cx + dx, cz + dz);
                for (int y = top + 2; y >= top - 1; y--) {
                    at.set(cx + dx, y, cz + dz);
                    BlockState state = level.getBlockState(at);
                    if (!state.isAir() && state.getFluidState().isEmpty() && state.canBeReplaced()) {
                        level.setBlock(at, Blocks.AIR.defaultBlockState(), 2);
                    }
                }
            }
        }
    }

    public static boolean pending(LivingEntity owner) {
        Room room = ROOMS.get(owner.getUUID());
        return room != null && room.pending;
    }

    /**
     * Returns the entity only when it is a Mob registered as a member of this owner's room,
     * otherwise null.
     */
    public static Mob member(ServerPlayer owner, Mob entity) {
        Room room = ROOMS.get(owner.getUUID());
        if (room == null || entity == null) {
            return null;
        }
        return room.members.get(entity.getUUID()) instanceof Mob mob ? mob : null;
    }

    /**
     * Breaks riding links first, then returns the entity instance that now lives in the
     * destination, or null when the move produced no living entity.
     */
    private static LivingEntity transfer(LivingEntity entity, ServerLevel destination, Vec3 at, float yaw, float pitch) {
        entity.stopRiding();
        entity.ejectPassengers();
        Entity moved = entity.changeDimension(
                new DimensionTransition(destination, at, Vec3.ZERO, yaw, pitch, DimensionTransition.DO_NOTHING));
        if (moved instanceof LivingEntity living) {
            living.fallDistance = 0.0F;
            return living;
        }
        return null;
    }

    /**
     * For an active room, schedules the close delay ticks ahead; the first request wins. A pending
     * or missing room closes at once.
     */
    public static void closeLater(LivingEntity owner, int delay) {
        Room room = ROOMS.get(owner.getUUID());
        if (room != null && !room.pending) {
            if (room.closeAt < 0L) {
                room.closeAt = room.age + delay;
            }
        } else {
            close(owner);
        }
    }

    /**
     * Acts only on rooms still pending; an active domain ignores this call.
     */
    public static void cancel(ServerPlayer owner) {
        Room room = ROOMS.get(owner.getUUID());
        if (room != null && room.pending) {
            close(owner.server, owner.getUUID());
            Ewigkeit.abortDomain(owner);
        }
    }

    public static void close(LivingEntity owner) {
        if (owner.level() instanceof ServerLevel level) {
            close(level.getServer(), owner.getUUID());
        }
    }

    /**
     * Restores every return owned by this owner, even without a room, as happens after a restart.
     * It iterates a copy because restore removes entries. Records that fail to restore stay in
     * place for the sweep in tick to retry.
     */
    private static void close(MinecraftServer server, UUID owner) {
        Room room = ROOMS.remove(owner);
        Ledger register = ledger(server);
        for (Map.Entry<UUID, Return> entry : List.copyOf(register.returns.entrySet())) {
            if (entry.getValue().owner.equals(owner)) {
                restore(server, entry.getKey(), entry.getValue());
            }
        }
        if (room != null) {
            for (ChunkPos chunk : room.tickets) {
                room.level.getChunkSource().removeRegionTicket(TICKET, chunk, 2, room.owner);
            }
            Vec3 y = room.origin;
            EwigkeitVfxPayload.send(room.source,
                    new EwigkeitVfxPayload(10, room.ownerId, 1, y.x, y.y, y.z,
                            y.x, y.y, y.z, (float) room.radius, 0));
            EwigkeitVfxPayload.send(room.source,
                    new EwigkeitVfxPayload(RETURN_KIND, room.ownerId, 0, y.x, y.y, y.z, y.x, y.y, y.z,
                            (float) room.radius, 40));
        }
        ServerPlayer player = server.getPlayerList().getPlayer(owner);
        if (player != null) {
            Ewigkeit.leftDomain(player);
        }
        register.setDirty();
    }

    /**
     * Looks for the entity in a fixed order: online player, loaded entity in any level, then an
     * entity in the pocket after loading the chunks around the recorded pocket. An offline player
     * returns false and keeps the record.
     */
    private static boolean restore(MinecraftServer server, UUID id, Return back) {
        Entity entity = server.getPlayerList().getPlayer(id);
        if (entity == null && back.player) {
            return false;
        }
        if (entity == null) {
            for (ServerLevel level : server.getAllLevels()) {
                entity = level.getEntity(id);
                if (entity != null) {
                    break;
                }
            }
        }
        if (entity == null) {
            ServerLevel pocket = server.getLevel(WORLD);
            if (pocket != null) {
                ChunkPos center = new ChunkPos(BlockPos.containing(back.pocket));
                int radius = (int) Math.ceil(back.radius / 16.0) + 1;
                for (int dx = -radius; dx <= radius; dx++) {
                    for (int dz = -radius; dz <= radius; dz++) {
                        pocket.getChunk(center.x + dx, center.z + dz);
                    }
                }
                entity = pocket.getEntity(id);
            }
        }
        if (!(entity instanceof LivingEntity living) || !living.isAlive()) {
            return false;
        }
        // If the recorded dimension no longer exists, the entity is sent to the overworld instead.
        ServerLevel destination = server.getLevel(ResourceKey.create(Registries.DIMENSION, back.dimension));
        if (destination == null) {
            destination = server.overworld();
        }
        // An entity that has already left the pocket is not moved; its record is simply cleared.
        if (living.level().dimension().equals(WORLD)) {
            Vec3 position = back.point;
            destination.getChunk(BlockPos.containing(position));
            // Tries up to 8 blocks above the saved point for a collision-free spot; if none is
            // found at rise 8, it falls back to the heightmap surface at that column.
            for (int rise = 0; rise <= 8; rise++) {
                Vec3 candidate = back.point.add(0.0D, rise, 0.0D);
                if (destination.noCollision(living,
                        living.getBoundingBox().move(candidate.subtract(living.position())))) {
                    position = candidate;
                    break;
                }
                if (rise == 8) {
                    position = new Vec3(back.point.x,
                            destination.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                                    (int) Math.floor(back.point.x), (int) Math.floor(back.point.z)),
                            back.point.z);
                }
            }
            if (transfer(living, destination, position, back.yaw, back.pitch) == null) {
                return false;
            }
        }
        Ledger register = ledger(server);
        register.returns.remove(id);
        register.setDirty();
        return true;
    }

    /**
     * Ages every room by one tick, then updates it by state: pending rooms either abort or enter,
     * and active rooms either close or are confined.
     */
    private static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        if (server != current) {
            ROOMS.clear();
            current = server;
        }
        for (Room room : List.copyOf(ROOMS.values())) {
            room.age++;
            ServerPlayer owner = server.getPlayerList().getPlayer(room.owner);
            if (room.pending) {
                // A pending room aborts if the owner leaves the source level or the radius, is not
                // in the right slot, dies or logs out, or the deadline passes. No return records
                // exist yet, so only tickets and effects are cleaned up.
                if (owner == null || !owner.isAlive() || owner.level() != room.source
                        || owner.distanceToSqr(room.origin) > room.radius * room.radius
                        || !Ewigkeit.inSlot(owner)
                        || room.age > room.deadline) {
                    ROOMS.remove(room.owner);
                    for (ChunkPos chunk : room.tickets) {
                        room.level.getChunkSource().removeRegionTicket(TICKET, chunk, 2, room.owner);
                    }
                    Vec3 y = room.origin;
                    EwigkeitVfxPayload.send(room.source,
                            new EwigkeitVfxPayload(10, room.ownerId, 1, y.x, y.y, y.z,
                                    y.x, y.y, y.z, (float) room.radius, 0));
                    EwigkeitVfxPayload.send(room.source,
                            new EwigkeitVfxPayload(RETURN_KIND, room.ownerId, 0, y.x, y.y, y.z, y.x, y.y, y.z,
                                    (float) room.radius, 40));
                    if (owner != null) {
                        Ewigkeit.abortDomain(owner);
                    }
                } else if (room.age >= room.enterAt && room.tickets.stream()
                        .allMatch(point -> room.level.getChunkSource().getChunkNow(point.x, point.z) != null)) {
                    enter(owner, room);
                }
            } else if (room.closeAt >= 0L && room.age >= room.closeAt) {
                close(server, room.owner);
            } else if (owner == null || !owner.isAlive() || owner.level() != room.level || !Ewigkeit.inSlot(owner)) {
                close(server, room.owner);
            } else {
                confine(room);
                // Refreshes the effect once a second while no close is scheduled. The remaining
                // time is until minus age plus 40, clamped to 1 through 72000; for example, until
                // 1240 at age 1200 gives 80.
                if (room.age % 20L == 0L && room.closeAt < 0L) {
                    Vec3 y = room.origin;
                    EwigkeitVfxPayload.send(room.source,
                            new EwigkeitVfxPayload(10, room.ownerId, 1, y.x, y.y, y.z,
                                    y.x, y.y, y.z, (float) room.radius, (int) Math.max(1L, Math.min(72000L, room.until - room.age + 40L)),
                                    (int) Math.min(72000L, room.age)));
                }
            }
        }
        // The ledger sweep runs only once every 20 overworld game ticks.
        if (server.overworld().getGameTime() % 20L != 0L) {
            return;
        }
        Ledger register = ledger(server);
        for (Map.Entry<UUID, Return> entry : List.copyOf(register.returns.entrySet())) {
            // Restores any return whose owner has no live room, such as records left by a restart
            // or an earlier failed restore.
            if (!ROOMS.containsKey(entry.getValue().owner)) {
                restore(server, entry.getKey(), entry.getValue());
            }
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // A player in the pocket dimension with no return record has no way back, so they are
            // sent to the overworld spawn.
            if (player.level().dimension().equals(WORLD) && !register.returns.containsKey(player.getUUID())) {
                BlockPos spawn = server.overworld().getSharedSpawnPos();
                transfer(player, server.overworld(), Vec3.atBottomCenterOf(spawn),
                        player.getYRot(), player.getXRot());
            }
        }
    }

    /**
     * Keeps members inside the room. Members beyond radius plus 1.5, or out of vertical bounds,
     * are teleported back; members between radius minus 1.5 and radius plus 1.5 are pushed inward.
     */
    private static void confine(Room room) {
        for (LivingEntity entity : room.members.values()) {
            if (!entity.isAlive() || entity.level() != room.level) {
                continue;
            }
            Vec3 offset = entity.position().subtract(room.center);
            double range = Math.hypot(offset.x, offset.z);
            double boundary = room.radius - 1.5D;
            boolean laps = entity.getY() < room.level.getMinBuildHeight() + 5
                    || entity.getY() > room.center.y + room.radius;
            if (range > room.radius + 1.5D || laps) {
                // Math.max guards against dividing by zero. With radius 20 and range 25, the scale
                // is 17/25, so the entity is placed 17 blocks from the centre.
                double scale = Math.min(1.0D, (room.radius - 3.0D) / Math.max(1.0D, range));
                double tx = room.center.x + offset.x * scale;
                double tz = room.center.z + offset.z * scale;
                double ty = room.level.getHeight(
                        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        (int) Math.floor(tx), (int) Math.floor(tz));
                entity.teleportTo(tx, ty, tz);
                entity.fallDistance = 0.0F;
                entity.setDeltaMovement(Vec3.ZERO);
                // Marking the entity this way makes the server send the new motion to the client.
                entity.hurtMarked = true;
                continue;
            }
            if (range > boundary) {
                // With boundary 18.5 and range 19, push is 0.5 * 0.25 + 0.08 = 0.205; it never
                // exceeds 0.6.
                double push = Math.min(0.6D, (range - boundary) * 0.25D + 0.08D);
                Vec3 inward = new Vec3(-offset.x / range, 0.0D, -offset.z / range);
                Vec3 motion = entity.getDeltaMovement();
                // Cancels any outward velocity component before adding the push, so an entity
                // running outward cannot outpace it.
                double outward = -(motion.x * inward.x + motion.z * inward.z);
                if (outward > 0.0D) {
                    motion = motion.add(inward.scale(outward));
                }
                entity.setDeltaMovement(motion.add(inward.scale(push)));
                entity.hurtMarked = true;
            }
        }
    }

    /**
     * Holds where an entity came from and which pocket it went to; the pocket centre and radius
     * let restore load the right chunks when the entity is not loaded.
     */
    private record Return(UUID owner, ResourceLocation dimension, Vec3 point, float yaw, float pitch,
                          Vec3 pocket, double radius, boolean player) {
    }

    /**
     * Tracks one domain. age counts ticks since open, and enterAt, deadline, until and closeAt are
     * all compared against it; a closeAt of -1 means no close is scheduled.
     */
    private static final class Room {
        final UUID owner;
        final int ownerId;
        final ServerLevel level;
        final ServerLevel source;
        final Vec3 origin;
        final double radius;
        final Map<UUID, LivingEntity> members = new HashMap<>();
        final List<ChunkPos> tickets = new ArrayList<>();
        boolean pending = true;
        Vec3 center;
        long age;
        long enterAt;
        long deadline;
        long duration;
        long until;
        long closeAt = -1L;

        Room(UUID owner, int ownerId, ServerLevel level, Vec3 center, double radius, ServerLevel source, Vec3 origin) {
            this.owner = owner;
            this.ownerId = ownerId;
            this.level = level;
            this.center = center;
            this.radius = radius;
            this.source = source;
            this.origin = origin;
        }
    }

    /**
     * Persists the cell serial and the return records, keyed by entity UUID, so both survive
     * restarts.
     */
    private static final class Ledger extends SavedData {
        long next;
        final Map<UUID, Return> returns = new HashMap<>();

        static Ledger load(CompoundTag tag, HolderLookup.Provider registries) {
            Ledger register = new Ledger();
            register.next = tag.getLong("Next");
            // Type 10 is the NBT compound tag id, so only compound entries are read.
            for (Tag element : tag.getList("Returns", 10)) {
                CompoundTag item = (CompoundTag) element;
                register.returns.put(item.getUUID("Entity"), new Return(
                        item.getUUID("Owner"),
                        ResourceLocation.parse(item.getString("Dimension")),
                        new Vec3(item.getDouble("X"), item.getDouble("Y"), item.getDouble("Z")),
                        item.getFloat("Yaw"), item.getFloat("Pitch"),
                        new Vec3(item.getDouble("PocketX"), item.getDouble("PocketY"), item.getDouble("PocketZ")),
                        item.getDouble("Radius"), item.getBoolean("Player")));
            }
            return register;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            tag.putLong("Next", this.next);
            ListTag list = new ListTag();
            this.returns.forEach((entity, value) -> {
                CompoundTag item = new CompoundTag();
                item.putUUID("Entity", entity);
                item.putUUID("Owner", value.owner);
                item.putString("Dimension", value.dimension.toString());
                item.putDouble("X", value.point.x);
                item.putDouble("Y", value.point.y);
                item.putDouble("Z", value.point.z);
                item.putFloat("Yaw", value.yaw);
                item.putFloat("Pitch", value.pitch);
                item.putDouble("PocketX", value.pocket.x);
                item.putDouble("PocketY", value.pocket.y);
                item.putDouble("PocketZ", value.pocket.z);
                item.putDouble("Radius", value.radius);
                item.putBoolean("Player", value.player);
                list.add(item);
            });
            tag.put("Returns", list);
            return tag;
        }
    }
}
