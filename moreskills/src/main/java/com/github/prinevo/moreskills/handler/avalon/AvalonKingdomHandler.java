/*
 * Runs a one-on-one duel in the Avalon dimension: activation picks the living entity the owner is
 * looking at, builds a quartz arena at a center derived from the owner's UUID, records where both
 * stood and teleports them in. Each active duel is a KingdomState kept in a static map keyed by
 * owner UUID. The server tick listener retries entry until a short deadline, then each tick keeps
 * both inside the arena and periodically suppresses other non-allied entities nearby. Cancelling
 * by sneaking, expiry, death, logout, leaving Avalon or either entity vanishing all end the duel
 * through finish, which plays a closing effect and sends both back to their recorded spots. init
 * must run once to register the four listeners, and later calls do nothing.
 */
package com.github.prinevo.moreskills.handler.avalon;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.net.msg.AvalonKingdomVfxPayload;
import com.github.prinevo.moreskills.registry.skill.AllSkills;
import com.github.prinevo.moreskills.support.RoyalSkillSupport;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class AvalonKingdomHandler implements AvalonModeHandler {
    public static final ResourceKey<Level> AVALON = ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "avalon"));
    /**
     * Holds at most one state per owner; a target is found only by scanning the values, as
     * findStateByParticipant does.
     */
    private static final Map<UUID, KingdomState> STATES = new HashMap<>();
    /**
     * Remembers arena centers already built so each is placed only once per server run; the set is
     * cleared when the server stops.
     */
    private static final Set<Long> BUILT_ARENAS = new HashSet<>();
    /**
     * Length of the entry window: activating at server tick 1000 gives entryDeadline 1012, so
     * serverTick retries entry through tick 1012 and abandons the duel at tick 1013 if both are
     * still not in Avalon.
     */
    private static final int ENTRY_RETRY_TICKS = 12;
    private static boolean initialized;

    public static void init() {
        // Guards against registering the listeners twice, which would make every tick and death
        // run the logic twice.
        if (initialized) return;
        initialized = true;
        NeoForge.EVENT_BUS.addListener(AvalonKingdomHandler::serverTick);
        NeoForge.EVENT_BUS.addListener(AvalonKingdomHandler::livingDeath);
        NeoForge.EVENT_BUS.addListener(AvalonKingdomHandler::playerLoggedOut);
        NeoForge.EVENT_BUS.addListener(AvalonKingdomHandler::serverStopped);
    }

    @Override
    public String modeId() {
        return "avalon_god_of_eternal_kingdom.kingdom_of_avalon";
    }

    @Override
    public double magiculeCost(LivingEntity owner, ManasSkillInstance skill) {
        // Read from config on each call and independent of the owner and the skill instance.
        return MoreSkillsConfigs.GRAND.avalon.kingdomCost.get();
    }

    @Override
    public void activate(ManasSkillInstance skill, LivingEntity owner, int slot, int forcedMode) {
        // Only the server side runs the duel, so a client-side call does nothing.
        if (!(owner.level() instanceof ServerLevel originLevel)) return;
        MinecraftServer server = originLevel.getServer();
        UUID ownerId = owner.getUUID();
        KingdomState existing = STATES.get(ownerId);
        if (existing != null) {
            // Sneaking while a duel exists cancels it, returns both participants and zeroes the
            // cooldown for this mode.
            if (owner.isShiftKeyDown()) {
                STATES.remove(ownerId);
                finish(existing, server, true);
                skill.setCoolDown(0, forcedMode);
                skill.markDirty();
                return;
            }
            // This looks up the owner's own entity; a duel that has entered and still has its
            // owner in Avalon is left running, and the activation does nothing more.
            LivingEntity target = findLiving(server, existing.owner);
            if (existing.entered && target != null && target.level().dimension().equals(AVALON)) return;
            // Any other existing state counts as stale: it is ended, both are returned, and a
            // fresh duel starts below.
            STATES.remove(ownerId);
            finish(existing, server, true);
        } else if (owner.isShiftKeyDown()) {
            skill.setCoolDown(0, forcedMode);
            skill.markDirty();
            return;
        }

        LivingEntity target = RoyalSkillSupport.lookTarget(owner, MoreSkillsConfigs.GRAND.avalon.kingdomTargetRange.get());
        // The owner cannot target itself; this check runs before the energy check, so a bad target
        // returns before energy is considered.
        if (target == null || target == owner) { owner.sendSystemMessage(Component.literal("Kingdom of Avalon requires a living enemy in sight.").withStyle(ChatFormatting.RED)); return; }
        if (EnergyHelper.isOutOfEnergy(owner, skill, forcedMode)) return;
        ServerLevel avalon = server.getLevel(AVALON);
        if (avalon == null) { owner.sendSystemMessage(Component.literal("The Avalon dimension is unavailable. Check the included datapack JSON files.").withStyle(ChatFormatting.RED)); return; }
        // The same owner always gets the same center, and buildArena places the blocks only the
        // first time that center is seen in a server run.
        Vec3 center = arenaCenter(ownerId);
        buildArena(avalon, center);
        // Both deadlines are absolute server ticks counted from activation, so ticks spent waiting
        // for entry count against the duration.
        KingdomState state = new KingdomState(ownerId, target.getUUID(), ReturnPoint.of(owner), ReturnPoint.of(target), center, server.getTickCount() + MoreSkillsConfigs.GRAND.avalon.kingdomDurationTicks.get(), server.getTickCount() + ENTRY_RETRY_TICKS, forcedMode);
        STATES.put(ownerId, state);
        // The result is ignored on purpose: if entry fails now, serverTick keeps retrying until
        // entryDeadline.
        attemptEntry(state, server);
        skill.setCoolDown(MoreSkillsConfigs.GRAND.avalon.kingdomCooldown.get(), forcedMode);
        skill.addMasteryPoint(owner);
        skill.markDirty();
    }

    private static void serverTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        int tick = server.getTickCount();
        // An explicit iterator lets finished states be removed with iterator.remove() while
        // looping; finish itself never touches STATES.
        Iterator<Map.Entry<UUID, KingdomState>> iterator = STATES.entrySet().iterator();
        while (iterator.hasNext()) {
            KingdomState state = iterator.next().getValue();
            if (!state.entered) {
                // Before entry, each tick is either another entry attempt or, past the deadline,
                // the end of the duel.
                if (tick > state.entryDeadline) { finish(state, server, true); iterator.remove(); }
                else attemptEntry(state, server);
                continue;
            }
            LivingEntity owner = findLiving(server, state.owner);
            LivingEntity target = findLiving(server, state.target);
            // Liveness is checked before expiry, so a duel whose participant is gone ends here.
            if (owner == null || !owner.isAlive() || owner.isRemoved() || target == null || !target.isAlive() || target.isRemoved()) { finish(state, server, true); iterator.remove(); continue; }
            // Keeps the skill's cooldown at zero for the slot it was cast from for as long as the
            // owner sneaks.
            if (owner.isShiftKeyDown()) clearKingdomCooldown(owner, state.mode);
            if (tick >= state.expiresAt) { finish(state, server, true); iterator.remove(); continue; }
            ServerLevel avalon = server.getLevel(AVALON);
            // Leaving Avalon by any means, or the dimension being unavailable, ends the duel and
            // returns both.
            if (avalon == null || !owner.level().dimension().equals(AVALON) || !target.level().dimension().equals(AVALON)) { finish(state, server, true); iterator.remove(); continue; }
            enforceArena(state, owner, target, avalon, tick);
        }
    }

    /**
     * Death of either participant ends the duel; returnEntity skips any entity that is no longer
     * alive, so only a surviving participant is moved back.
     */
    private static void livingDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        if (!(entity.level() instanceof ServerLevel level)) return;
        KingdomState state = findStateByParticipant(entity.getUUID());
        if (state == null) return;
        STATES.remove(state.owner);
        finish(state, level.getServer(), true);
    }

    /**
     * A logging-out player, owner or target, ends the duel with both sent back.
     */
    private static void playerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        KingdomState state = findStateByParticipant(player.getUUID());
        if (state == null) return;
        STATES.remove(state.owner);
        finish(state, player.getServer(), true);
    }

    private static void serverStopped(ServerStoppedEvent event) {
        // Only the record of built arenas is reset, so the next server run places each arena
        // again.
        BUILT_ARENAS.clear();
    }

    private static KingdomState findStateByParticipant(UUID uuid) {
        // Owner lookup is a direct map hit; a UUID that owns one duel and is the target in another
        // resolves to the duel it owns.
        KingdomState direct = STATES.get(uuid);
        if (direct != null) return direct;
        for (KingdomState state : STATES.values()) if (state.target.equals(uuid)) return state;
        return null;
    }

    private static boolean attemptEntry(KingdomState state, MinecraftServer server) {
        ServerLevel avalon = server.getLevel(AVALON);
        if (avalon == null) return false;
        LivingEntity owner = findLiving(server, state.owner);
        LivingEntity target = findLiving(server, state.target);
        if (owner == null || target == null || !owner.isAlive() || !target.isAlive()) return false;
        // Owner spawns 11 blocks west and target 11 blocks east of center, one block above the
        // center height where the floor's top surface lies (center y 96, floor block at 95, spawn
        // at 97).
        if (!owner.level().dimension().equals(AVALON)) teleport(owner, avalon, state.center.add(-11.0, 1.0, 0.0));
        if (!target.level().dimension().equals(AVALON)) teleport(target, avalon, state.center.add(11.0, 1.0, 0.0));
        // Both are looked up again by UUID because the cross-dimension teleport may leave the
        // earlier references stale.
        owner = findLiving(server, state.owner);
        target = findLiving(server, state.target);
        if (owner == null || target == null) return false;
        if (!owner.level().dimension().equals(AVALON) || !target.level().dimension().equals(AVALON)) return false;
        // Each successful attempt also puts both back on their spawn marks, even if they were
        // already in Avalon.
        teleportWithin(owner, state.center.add(-11.0, 1.0, 0.0));
        teleportWithin(target, state.center.add(11.0, 1.0, 0.0));
        // Setting entered stops serverTick's retries; the opening effect and sound play only the
        // first time.
        if (!state.entered) {
            state.entered = true;
            RoyalSkillSupport.markCombat(owner, target);
            AvalonKingdomVfxPayload.send(avalon, owner, target, state.center.add(0.0, 1.0, 0.0), state.center, 68.0F, 120, 1);
            avalon.playSound(null, state.center.x, state.center.y, state.center.z, SoundEvents.END_PORTAL_SPAWN, SoundSource.PLAYERS, 8.0F, 1.35F);
        }
        return true;
    }

    private static void enforceArena(KingdomState state, LivingEntity owner, LivingEntity target, ServerLevel level, int tick) {
        // Containment runs every tick, while the suppression pulse below runs every 10 ticks, and
        // the untoggle every 20.
        clamp(owner, state.center); clamp(target, state.center);
        if (tick % 10 != 0) return;
        // The 70-block inflation gives a 140-block-wide box, wider than the 62-block containment
        // radius.
        AABB box = new AABB(state.center, state.center).inflate(70.0);
        for (LivingEntity other : level.getEntitiesOfClass(LivingEntity.class, box)) {
            // Every other non-allied living entity, the target included, is silenced for 30 ticks;
            // the pulse every 10 ticks keeps the effect from lapsing while they stay in the box.
            if (other == owner || RoyalSkillSupport.isAlly(owner, other)) continue;
            RoyalSkillSupport.applyEffect(other, owner, TensuraMobEffects.getReference(TensuraMobEffects.SILENCE), 30, 1);
            // Anti-skill goes only to non-players.
            if (!(other instanceof ServerPlayer)) RoyalSkillSupport.applyEffect(other, owner, TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL), 30, 1);
            if (tick % 20 == 0) RoyalSkillSupport.forceUntoggleAndDelay(other, 40);
        }
    }

    // Pulls an entity that strayed outside the arena bounds back onto the ring inside it.
    private static void clamp(LivingEntity entity, Vec3 center) {
        Vec3 offset = entity.position().subtract(center);
        double horizontal = Math.sqrt(offset.x * offset.x + offset.z * offset.z);
        // Allowed volume is a 62-block radius cylinder from 4 below to 48 above center; straying
        // entities land 32 blocks out along their bearing.
        if (horizontal <= 62.0D && entity.getY() >= center.y - 4.0D && entity.getY() <= center.y + 48.0D) return;
        // Entities directly above or below the center have no bearing, so they are sent along +x.
        // Example: an offset of (80, 0, 60) has horizontal 100 > 62, bearing (0.8, 0, 0.6), and
        // lands at center + (25.6, 1, 19.2); an offset of (10, -6, 0) is too low and lands at
        // center + (32, 1, 0).
        Vec3 dir = horizontal <= 0.001D ? new Vec3(1.0D, 0.0D, 0.0D) : new Vec3(offset.x / horizontal, 0.0D, offset.z / horizontal);
        teleportWithin(entity, center.add(dir.scale(32.0D)).add(0.0D, 1.0D, 0.0D));
    }

    public static boolean isInsideOwnedKingdom(LivingEntity owner) {
        KingdomState state = STATES.get(owner.getUUID());
        // 6400 is 80 squared, so this is true within 80 blocks in three dimensions, a wider range
        // than clamp keeps; only the owner of an entered duel qualifies, not its target.
        return state != null && state.entered && owner.level().dimension().equals(AVALON) && owner.position().distanceToSqr(state.center) <= 6400.0D;
    }

    public static void releaseOwnedBy(LivingEntity owner) {
        // Does nothing on the client side, or when the owner has no duel.
        if (!(owner.level() instanceof ServerLevel level)) return;
        endKingdom(owner.getUUID(), level.getServer(), true);
    }

    private static void endKingdom(UUID ownerId, MinecraftServer server, boolean returnEntities) {
        // The state is removed before finish runs, unlike the iterator path in serverTick, which
        // removes it afterwards.
        KingdomState state = STATES.remove(ownerId);
        if (state != null) finish(state, server, returnEntities);
    }

    /**
     * Does not touch STATES; every caller removes the state itself, before or after calling this.
     */
    private static void finish(KingdomState state, MinecraftServer server, boolean returnEntities) {
        LivingEntity owner = findLiving(server, state.owner);
        LivingEntity target = findLiving(server, state.target);
        ServerLevel avalon = server.getLevel(AVALON);
        // The closing effect plays only if the duel was entered and the owner is still in Avalon;
        // target may be null here.
        if (state.entered && avalon != null && owner != null && owner.level().dimension().equals(AVALON)) {
            AvalonKingdomVfxPayload.send(avalon, owner, target, state.center, state.center.add(0.0D, 24.0D, 0.0D), 68.0F, 80, 0);
        }
        if (returnEntities) {
            returnEntity(owner, state.ownerReturn, server);
            returnEntity(target, state.targetReturn, server);
        }
    }

    private static void clearKingdomCooldown(LivingEntity owner, int slot) {
        ManasSkillInstance skill = SkillAPI.getSkillsFrom(owner).getSkill(AllSkills.AVALON_GOD_OF_ETERNAL_KINGDOM.get()).orElse(null);
        // Returns early when the cooldown is already zero, so sneaking does not mark the skill
        // dirty on every tick.
        if (skill == null || skill.getCoolDown(slot) <= 0) return;
        skill.setCoolDown(0, slot);
        skill.markDirty();
    }

    private static LivingEntity findLiving(MinecraftServer server, UUID uuid) {
        // Searches every loaded level and returns the first living match, or null when the entity
        // is not loaded or not living.
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(uuid);
            if (entity instanceof LivingEntity living) return living;
        }
        return null;
    }

    private static void teleport(LivingEntity entity, ServerLevel level, Vec3 target) {
        if (entity == null || !entity.isAlive() || entity.isRemoved()) return;
        // Dismounting and ejecting passengers first lets the entity move alone; zeroing velocity
        // and fall distance avoids carrying momentum or fall damage across.
        entity.stopRiding(); entity.ejectPassengers(); entity.setDeltaMovement(Vec3.ZERO); entity.resetFallDistance();
        // An empty relative-flag set means absolute coordinates, and the current rotation is kept.
        if (entity instanceof ServerPlayer player) player.teleportTo(level, target.x, target.y, target.z, Set.of(), player.getYRot(), player.getXRot());
        else entity.teleportTo(level, target.x, target.y, target.z, Set.of(), entity.getYRot(), entity.getXRot());
    }

    private static void teleportWithin(LivingEntity entity, Vec3 target) {
        if (entity == null || !entity.isAlive() || entity.isRemoved()) return;
        // Same-level move used once both are already in Avalon.
        entity.teleportTo(target.x, target.y, target.z); entity.setDeltaMovement(Vec3.ZERO); entity.resetFallDistance();
    }

    private static void returnEntity(LivingEntity entity, ReturnPoint point, MinecraftServer server) {
        if (entity == null || point == null || !entity.isAlive() || entity.isRemoved()) return;
        ServerLevel level = server.getLevel(point.dimension);
        // If the recorded dimension is not loaded, the entity goes to the same coordinates in the
        // overworld.
        if (level == null) level = server.overworld();
        entity.stopRiding(); entity.ejectPassengers(); entity.setDeltaMovement(Vec3.ZERO); entity.resetFallDistance();
        if (entity instanceof ServerPlayer player) player.teleportTo(level, point.position.x, point.position.y, point.position.z, Set.of(), point.yaw, point.pitch);
        else entity.teleportTo(level, point.position.x, point.position.y, point.position.z, Set.of(), point.yaw, point.pitch);
    }

    // Maps the owner's UUID to one of 128x64 arena slots spaced 256 blocks apart.
    private static Vec3 arenaCenter(UUID ownerId) {
        long mixed = ownerId.getMostSignificantBits() ^ ownerId.getLeastSignificantBits();
        // The 128-bit UUID is folded to 32 bits and reduced to a slot 0..8191; the low 7 bits give
        // gx 0..127 and the high 6 bits give gz 0..63. Example: slot 130 gives gx 2, gz 1, so the
        // center is (-15872, 96, -7936). Owners whose UUIDs fold to the same slot share one
        // center.
        int slot = Math.floorMod((int) (mixed ^ (mixed >>> 32)), 8192);
        int gx = slot & 127;
        int gz = slot >>> 7;
        return new Vec3((gx - 64) * 256.0D, 96.0D, (gz - 32) * 256.0D);
    }

    private static void buildArena(ServerLevel level, Vec3 vecCenter) {
        long key = BlockPos.asLong((int) vecCenter.x, (int) vecCenter.y, (int) vecCenter.z);
        // Set.add returns false for a key seen before, so an existing arena is not placed again.
        if (!BUILT_ARENAS.add(key)) return;
        BlockPos center = BlockPos.containing(vecCenter);
        int r = 34;
        for (int x = -r; x <= r; x++) for (int z = -r; z <= r; z++) {
            // The floor is a disc of radius 34 one block below center, with an outer band of
            // chiseled quartz where the distance exceeds 32; clamp's 32-block landing ring lies on
            // this disc.
            double d = Math.sqrt(x * x + z * z); if (d > r) continue;
            BlockPos floor = center.offset(x, -1, z);
            level.setBlock(floor, d > r - 2 ? Blocks.CHISELED_QUARTZ_BLOCK.defaultBlockState() : Blocks.SMOOTH_QUARTZ.defaultBlockState(), 2);
            // Four 5-block-wide brick strips sit 18 blocks out along each axis, overwriting the
            // floor just placed.
            if ((Math.abs(x) == 18 && Math.abs(z) <= 2) || (Math.abs(z) == 18 && Math.abs(x) <= 2)) level.setBlock(floor, Blocks.QUARTZ_BRICKS.defaultBlockState(), 2);
        }
        // Twelve columns 30 degrees apart at radius 28, each eight pillar blocks topped by a sea
        // lantern; flag 2 sends the changes to clients without neighbour updates.
        for (int i = 0; i < 12; i++) {
            double a = i * Math.PI * 2.0D / 12.0D;
            int x = (int) Math.round(Math.cos(a) * 28.0D), z = (int) Math.round(Math.sin(a) * 28.0D);
            for (int y = 0; y < 9; y++) level.setBlock(center.offset(x, y, z), y == 8 ? Blocks.SEA_LANTERN.defaultBlockState() : Blocks.QUARTZ_PILLAR.defaultBlockState(), 2);
        }
    }

    /**
     * Ends this owner's duel and returns both participants.
     */
    @Override public void cleanup(LivingEntity owner) { releaseOwnedBy(owner); }

    private static final class KingdomState {
        /**
         * Only entered changes after construction; expiresAt and entryDeadline are absolute server
         * ticks, and mode is the slot whose cooldown is set and cleared.
         */
        private final UUID owner, target; private final ReturnPoint ownerReturn, targetReturn; private final Vec3 center; private final long expiresAt, entryDeadline; private final int mode; private boolean entered;
        private KingdomState(UUID owner, UUID target, ReturnPoint ownerReturn, ReturnPoint targetReturn, Vec3 center, long expiresAt, long entryDeadline, int mode) { this.owner = owner; this.target = target; this.ownerReturn = ownerReturn; this.targetReturn = targetReturn; this.center = center; this.expiresAt = expiresAt; this.entryDeadline = entryDeadline; this.mode = mode; }
    }

    /**
     * Snapshot taken at activation, used by returnEntity to restore dimension, position and
     * facing.
     */
    private record ReturnPoint(ResourceKey<Level> dimension, Vec3 position, float yaw, float pitch) {
        private static ReturnPoint of(Entity entity) { return new ReturnPoint(entity.level().dimension(), entity.position(), entity.getYRot(), entity.getXRot()); }
    }
}
