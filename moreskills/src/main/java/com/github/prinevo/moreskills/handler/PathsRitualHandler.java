/*
 * Runs the server-side rules for the Paths dimension: a shrine summon on right-click, timed portal
 * travel in both directions, and item-drop suppression for broken portal blocks. A main-hand
 * right-click on a Mithril Block inside Paths checks the shrine shape and, if valid, spawns
 * Feldway and uses up the block. tickPlayerInPathsPortal is public and is not an event handler; on
 * each call it counts down the cooldown, checks EP on entry, builds charge and finally teleports
 * the player. The portal flow keeps its state in the player's persistent data under the tag keys
 * below. Suppressing drops needs the break event to record a position before the drops event for
 * that position consumes it.
 */
package com.github.prinevo.moreskills.handler;

import com.github.prinevo.moreskills.registry.block.ModBlocks;
import com.github.prinevo.moreskills.world.block.PathsPortalBlock;

import io.github.manasmods.tensura.registry.block.TensuraBlocks;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * All members are static, and the private constructor stops anyone from creating an instance.
 */
public final class PathsRitualHandler {
    /**
     * Compared with the current level's dimension to decide whether a portal sends the player in
     * or back out, and to allow the shrine only inside Paths.
     */
    private static final ResourceKey<Level> PATHS = ResourceKey.create(
            Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "paths")
    );

    /**
     * Used two ways: to find living Feldway entities near the shrine by registry key, and to look
     * up the type that is created.
     */
    private static final ResourceLocation FELDWAY_ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "feldway");
    /**
     * Checked against the player's maximum EP, and only when entering from outside Paths. Leaving
     * Paths has no EP requirement.
     */
    private static final double PATHS_ENTRY_REQUIREMENT_EP = 5_000_000.0D;
    /**
     * Counts calls rather than wall time, because only tickPlayerInPathsPortal decrements it, by
     * one per call.
     */
    private static final int PORTAL_COOLDOWN_TICKS = 120;
    /**
     * The charge counter is capped at this value, so reaching it is the same as being fully
     * charged.
     */
    private static final int PORTAL_STAND_TICKS_REQUIRED = 100; // 5 seconds
    /**
     * Lowest Y at which a Paths-side portal is placed, whatever the terrain height.
     */
    private static final int PATHS_MIN_PORTAL_Y = 110;

    /**
     * The four charge tags are always written together, both by tickPortalCharge and by
     * resetPortalCharge.
     */
    private static final String PORTAL_COOLDOWN_TAG = "TensuraMoreSkillsPathsPortalCooldown";
    private static final String PORTAL_CHARGE_TICKS_TAG = "TensuraMoreSkillsPathsPortalChargeTicks";
    private static final String PORTAL_CHARGE_POS_TAG = "TensuraMoreSkillsPathsPortalChargePos";
    private static final String PORTAL_CHARGE_DIM_TAG = "TensuraMoreSkillsPathsPortalChargeDim";
    private static final String PORTAL_CHARGE_LAST_TICK_TAG = "TensuraMoreSkillsPathsPortalChargeLastTick";
    /**
     * The return tags are written only on entry to Paths and are read when the player leaves.
     */
    private static final String RETURN_POS_TAG = "TensuraMoreSkillsPathsReturnPos";
    private static final String RETURN_DIM_TAG = "TensuraMoreSkillsPathsReturnDim";

    /**
     * Shared across all levels. An entry is added when a portal block is broken and removed when a
     * drops event fires for the same dimension and position.
     */
    private static final Set<NoDropKey> NO_DROP_BLOCKS = new HashSet<>();

    private PathsRitualHandler() {
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // The event fires once per hand, so ignoring the off hand keeps one click from being
        // handled twice.
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }

        Player player = event.getEntity();
        Level level = player.level();
        // Spawning entities, sending particles and showing messages all need the server-side level
        // and player types.
        if (level.isClientSide() || !(level instanceof ServerLevel serverLevel) || !(player instanceof ServerPlayer serverPlayer)) {
            return;
        }

        BlockPos clicked = event.getPos();
        BlockState clickedState = level.getBlockState(clicked);

        // Only Mithril Block center can summon Feldway.
        if (clickedState.is(TensuraBlocks.MITHRIL_BLOCK.get()) && serverLevel.dimension().equals(PATHS)) {
            // The event is cancelled only on a successful summon, so a failed shrine click falls
            // through to normal block interaction.
            if (trySummonFeldway(serverLevel, serverPlayer, clicked)) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
            }
        }
    }

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        BlockPos broken = event.getPos();
        BlockState state = level.getBlockState(broken);
        // The state is read during the break event while the block is still in place, so only
        // positions that really held a portal are recorded.
        if (isPathsPortal(state)) {
            NO_DROP_BLOCKS.add(new NoDropKey(level.dimension().location(), broken));
        }
    }

    @SubscribeEvent
    public static void onBlockDrops(BlockDropsEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        NoDropKey key = new NoDropKey(level.dimension().location(), event.getPos());
        // remove() runs first and always consumes the key. The state check then guards against a
        // different block dropping at a recorded position.
        if (!NO_DROP_BLOCKS.remove(key) || !isPathsPortal(event.getState())) {
            return;
        }

        // Each drop is emptied and discarded, and the list is then cleared so nothing from the
        // portal reaches the world.
        for (ItemEntity item : event.getDrops()) {
            item.setItem(ItemStack.EMPTY);
            item.discard();
        }
        event.getDrops().clear();
    }

    /**
     * Handles one tick of a player standing at portalPos. A missing portal, an active cooldown or
     * too little EP resets the charge and returns early. Otherwise the charge grows by one, and
     * once it reaches 100 the player moves to Paths, or from Paths back to the stored return
     * point.
     */
    public static void tickPlayerInPathsPortal(ServerLevel level, ServerPlayer player, BlockPos portalPos) {
        if (!isPathsPortal(level.getBlockState(portalPos))) {
            resetPortalCharge(player);
            return;
        }

        // getInt gives 0 when the tag is absent, so a player who has never travelled starts with
        // no cooldown. After a teleport, the next 120 calls only count down and reset the charge.
        int cooldown = player.getPersistentData().getInt(PORTAL_COOLDOWN_TAG);
        if (cooldown > 0) {
            player.getPersistentData().putInt(PORTAL_COOLDOWN_TAG, cooldown - 1);
            resetPortalCharge(player);
            return;
        }

        boolean inPaths = level.dimension().equals(PATHS);

        if (!inPaths) {
            double ep = EnergyHelper.getMaxEP(player);
            if (ep < PATHS_ENTRY_REQUIREMENT_EP) {
                resetPortalCharge(player);

                // Feedback is throttled to every 40th player tick, but the charge reset above
                // still runs on every call.
                if (player.tickCount % 40 == 0) {
                    player.displayClientMessage(Component.literal(
                            "You need at least 5,000,000 EP to enter the Paths. Current EP: "
                                    + formatEP(ep)
                    ).withStyle(ChatFormatting.RED), true);

                    level.playSound(
                            null,
                            player.getX(),
                            player.getY(),
                            player.getZ(),
                            SoundEvents.FIRE_EXTINGUISH,
                            SoundSource.PLAYERS,
                            0.8F,
                            0.6F
                    );

                    spawnDeniedParticles(level, portalPos);
                }

                return;
            }
        }

        // Worked example of the countdown: charge 1 leaves 99 ticks, and (99+19)/20 gives 5
        // seconds. Charge 81 leaves 19 ticks and shows 1 second. The +19 rounds partial seconds
        // up.
        int chargeTicks = tickPortalCharge(level, player, portalPos);
        int remainingTicks = Math.max(0, PORTAL_STAND_TICKS_REQUIRED - chargeTicks);
        int remainingSeconds = (remainingTicks + 19) / 20;

        if (chargeTicks < PORTAL_STAND_TICKS_REQUIRED) {
            // Feedback shows on the first charge tick, so it appears at once, and then on every
            // 20th player tick.
            if (player.tickCount % 20 == 0 || chargeTicks == 1) {
                player.displayClientMessage(Component.literal(
                        "Remain in the portal for " + remainingSeconds + "s..."
                ).withStyle(ChatFormatting.LIGHT_PURPLE), true);

                level.playSound(
                        null,
                        player.getX(),
                        player.getY(),
                        player.getZ(),
                        SoundEvents.PORTAL_AMBIENT,
                        SoundSource.PLAYERS,
                        0.25F,
                        1.4F
                );

                // Progress is chargeTicks divided by 100. It stays below 1 here because this
                // branch only runs while the charge is under the requirement.
                spawnChargingParticles(level, portalPos, chargeTicks / (float) PORTAL_STAND_TICKS_REQUIRED);
            }
            return;
        }

        // The charge is cleared before teleporting, so the next portal starts from zero rather
        // than from the full count.
        resetPortalCharge(player);

        // A return goes to the stored dimension, or to the overworld if that can't be resolved. An
        // entry asks the server for the Paths level, which can be null if that dimension isn't
        // loaded.
        ServerLevel targetLevel = inPaths
                ? getReturnLevel(level, player)
                : level.getServer().getLevel(PATHS);

        if (targetLevel == null) {
            player.displayClientMessage(
                    Component.literal("The Paths dimension is missing.").withStyle(ChatFormatting.RED),
                    true
            );
            return;
        }

        BlockPos targetPos;

        // On return, the stored entry position is used only while it is still air or a portal,
        // with air above and a sturdy floor. Otherwise the player goes to a cleared surface spot
        // in the return dimension above their current x/z.
        if (inPaths) {
            targetPos = getStoredReturnPos(player);
            if (targetPos == null || !isSafeOrPortal(targetLevel, targetPos)) {
                targetPos = findSafeArrival(targetLevel, player.blockPosition());
            }
        } else {
            // The return point is the source portal's own position, so a later exit aims back at
            // that portal if the spot still passes isSafeOrPortal.
            player.getPersistentData().putLong(RETURN_POS_TAG, portalPos.asLong());
            player.getPersistentData().putString(RETURN_DIM_TAG, level.dimension().location().toString());
            // The Paths-side portal keeps the source x/z and the source portal's axis. Only its
            // height is chosen again.
            targetPos = ensurePathsReturnPortal(targetLevel, portalPos, level.getBlockState(portalPos));
        }

        teleportPlayer(level, targetLevel, player, portalPos, targetPos);
    }

    /**
     * Returns the new charge count. The stored count carries on only when both the packed position
     * and the dimension string match this portal, and the last charged tick was at most 2 player
     * ticks ago, or was reset to 0. For example, a last tick of 500 and a current tick of 502
     * carry on, while 503 restarts at 1. The count is then raised by one, capped at 100, and every
     * tag is rewritten.
     */
    private static int tickPortalCharge(ServerLevel level, ServerPlayer player, BlockPos portalPos) {
        String currentDim = level.dimension().location().toString();
        String storedDim = player.getPersistentData().getString(PORTAL_CHARGE_DIM_TAG);
        long storedPos = player.getPersistentData().getLong(PORTAL_CHARGE_POS_TAG);
        int lastTick = player.getPersistentData().getInt(PORTAL_CHARGE_LAST_TICK_TAG);

        boolean samePortal = storedPos == portalPos.asLong() && currentDim.equals(storedDim);
        boolean continuous = lastTick <= 0 || player.tickCount - lastTick <= 2;

        int charge = samePortal && continuous
                ? player.getPersistentData().getInt(PORTAL_CHARGE_TICKS_TAG)
                : 0;

        charge = Math.min(PORTAL_STAND_TICKS_REQUIRED, charge + 1);

        player.getPersistentData().putInt(PORTAL_CHARGE_TICKS_TAG, charge);
        player.getPersistentData().putLong(PORTAL_CHARGE_POS_TAG, portalPos.asLong());
        player.getPersistentData().putString(PORTAL_CHARGE_DIM_TAG, currentDim);
        player.getPersistentData().putInt(PORTAL_CHARGE_LAST_TICK_TAG, player.tickCount);

        return charge;
    }

    /**
     * After a reset, the stored dimension string can't match any real dimension, so the next
     * tickPortalCharge call starts again at 1.
     */
    private static void resetPortalCharge(ServerPlayer player) {
        player.getPersistentData().putInt(PORTAL_CHARGE_TICKS_TAG, 0);
        player.getPersistentData().putLong(PORTAL_CHARGE_POS_TAG, 0L);
        player.getPersistentData().putString(PORTAL_CHARGE_DIM_TAG, "");
        player.getPersistentData().putInt(PORTAL_CHARGE_LAST_TICK_TAG, 0);
    }

    /**
     * Puts the player at the centre of targetPos in x and z, at its Y, keeping their yaw and
     * pitch. The cooldown is written on both sides of the teleport call, and sound and particles
     * play at the old spot and the new one.
     */
    private static void teleportPlayer(
            ServerLevel sourceLevel,
            ServerLevel targetLevel,
            ServerPlayer player,
            BlockPos sourcePos,
            BlockPos targetPos
    ) {
        double x = targetPos.getX() + 0.5D;
        double y = targetPos.getY();
        double z = targetPos.getZ() + 0.5D;

        player.getPersistentData().putInt(PORTAL_COOLDOWN_TAG, PORTAL_COOLDOWN_TICKS);

        sourceLevel.playSound(
                null,
                player.getX(),
                player.getY(),
                player.getZ(),
                SoundEvents.PORTAL_TRAVEL,
                SoundSource.PLAYERS,
                0.8F,
                0.7F
        );

        spawnPortalParticles(sourceLevel, sourcePos);

        player.teleportTo(targetLevel, x, y, z, player.getYRot(), player.getXRot());

        player.getPersistentData().putInt(PORTAL_COOLDOWN_TAG, PORTAL_COOLDOWN_TICKS);
        targetLevel.playSound(null, x, y, z, SoundEvents.PORTAL_TRAVEL, SoundSource.PLAYERS, 0.8F, 1.1F);
        spawnPortalParticles(targetLevel, targetPos);
        spawnArrivalParticles(targetLevel, targetPos);
    }

    /**
     * Falls back to the overworld when the stored dimension id can't be parsed or names no loaded
     * level.
     */
    private static ServerLevel getReturnLevel(ServerLevel level, ServerPlayer player) {
        ResourceLocation id = ResourceLocation.tryParse(player.getPersistentData().getString(RETURN_DIM_TAG));
        ServerLevel target = id == null ? null : level.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, id));
        return target != null ? target : level.getServer().overworld();
    }

    /**
     * Returns null when no entry was ever recorded, which sends the caller to findSafeArrival.
     */
    private static BlockPos getStoredReturnPos(ServerPlayer player) {
        if (!player.getPersistentData().contains(RETURN_POS_TAG)) {
            return null;
        }

        return BlockPos.of(player.getPersistentData().getLong(RETURN_POS_TAG));
    }

    /**
     * When the target level isn't Paths, pos is returned unchanged. Otherwise the code picks a
     * height, clears two blocks, and places a portal there with the source axis, defaulting to X
     * when the source state has no axis. It adds a Pure Magisteel floor if the block below isn't
     * sturdy, and the player then arrives inside the new portal.
     */
    private static BlockPos ensurePathsReturnPortal(ServerLevel level, BlockPos pos, BlockState sourcePortalState) {
        if (!level.dimension().equals(PATHS)) {
            return pos;
        }

        BlockPos portalPos = forcePathsPortalAboveGround(level, pos);
        clearArrivalSpace(level, portalPos);

        Direction.Axis axis = Direction.Axis.X;
        if (sourcePortalState.hasProperty(PathsPortalBlock.AXIS)) {
            axis = sourcePortalState.getValue(PathsPortalBlock.AXIS);
        }

        BlockState portal = ModBlocks.PATHS_PORTAL.get()
                .defaultBlockState()
                .setValue(PathsPortalBlock.AXIS, axis);

        level.setBlock(portalPos, portal, Block.UPDATE_ALL);

        BlockPos below = portalPos.below();
        if (!level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)) {
            level.setBlock(below, TensuraBlocks.PURE_MAGISTEEL_BLOCK.get().defaultBlockState(), Block.UPDATE_ALL);
        }

        return portalPos;
    }

    /**
     * The heightmap lookup ignores the Y given. Worked example: a surface reading of 64 gives 65,
     * which is lifted to 110. A reading of 150 gives 151. The result is then clamped to between 8
     * above the minimum build height and 3 below the maximum, which keeps the block above inside
     * the world.
     */
    private static BlockPos forcePathsPortalAboveGround(ServerLevel level, BlockPos pos) {
        int x = pos.getX();
        int z = pos.getZ();

        BlockPos surface = level.getHeightmapPos(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                new BlockPos(x, 0, z)
        );

        int y = Math.max(PATHS_MIN_PORTAL_Y, surface.getY() + 1);
        y = Math.max(y, level.getMinBuildHeight() + 8);
        y = Math.min(y, level.getMaxBuildHeight() - 3);

        return new BlockPos(x, y, z);
    }

    /**
     * The same height rule as forcePathsPortalAboveGround, without the 110 floor. The heightmap
     * reports the first free block above the terrain, so arriving one block higher usually leaves
     * air below, and that air is filled with Pure Magisteel so the player lands on a floor.
     */
    private static BlockPos findSafeArrival(ServerLevel level, BlockPos around) {
        int x = around.getX();
        int z = around.getZ();

        BlockPos surface = level.getHeightmapPos(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                new BlockPos(x, 0, z)
        );

        int y = Math.max(surface.getY() + 1, level.getMinBuildHeight() + 8);
        y = Math.min(y, level.getMaxBuildHeight() - 3);

        BlockPos arrival = new BlockPos(x, y, z);
        clearArrivalSpace(level, arrival);

        BlockPos below = arrival.below();
        if (!level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)) {
            level.setBlock(below, TensuraBlocks.PURE_MAGISTEEL_BLOCK.get().defaultBlockState(), Block.UPDATE_ALL);
        }

        return arrival;
    }

    /**
     * All three checks must pass: the block itself is air or a portal, the block above is air, and
     * the block below has a sturdy top face.
     */
    private static boolean isSafeOrPortal(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return (state.isAir() || isPathsPortal(state))
                && level.getBlockState(pos.above()).isAir()
                && level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP);
    }

    /**
     * Both blocks are overwritten with air whatever they held, giving the two-block space a player
     * needs.
     */
    private static void clearArrivalSpace(ServerLevel level, BlockPos pos) {
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(pos.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    /**
     * Returns true only when a Feldway was actually spawned. On a bad shrine, a live Feldway
     * nearby or a failed create, it returns false, with a chat message for the last two cases.
     */
    private static boolean trySummonFeldway(ServerLevel level, ServerPlayer player, BlockPos mithrilPos) {
        if (!isValidFeldwayShrine(level, mithrilPos)) {
            return false;
        }

        // The one-block box around the Mithril Block grows by 96 in every direction, so it spans
        // 193 blocks on each axis.
        AABB checkArea = new AABB(mithrilPos).inflate(96.0D);
        boolean alreadyNearby = !level.getEntities((Entity) null, checkArea, candidate -> {
            if (!candidate.isAlive()) {
                return false;
            }

            return BuiltInRegistries.ENTITY_TYPE.getKey(candidate.getType()).equals(FELDWAY_ID);
        }).isEmpty();

        if (alreadyNearby) {
            player.displayClientMessage(
                    Component.literal("Feldway is already nearby.").withStyle(ChatFormatting.RED),
                    true
            );
            return false;
        }

        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(FELDWAY_ID);
        Entity entity = type.create(level);
        // The pattern match rejects both a null result from create and any entity that isn't a
        // Mob.
        if (!(entity instanceof Mob feldway)) {
            player.displayClientMessage(
                    Component.literal("Failed to create Feldway entity.").withStyle(ChatFormatting.RED),
                    true
            );
            return false;
        }

        // The spawn spot is the air block above the Mithril Block, which the shrine check
        // requires. Adding 180 to the player's yaw turns Feldway to face the clicker.
        BlockPos spawnPos = mithrilPos.above();
        feldway.moveTo(
                spawnPos.getX() + 0.5D,
                spawnPos.getY(),
                spawnPos.getZ() + 0.5D,
                player.getYRot() + 180.0F,
                0.0F
        );

        // finalizeSpawn and setPersistenceRequired run before the entity is added, so it enters
        // the world already initialised and exempt from despawning.
        feldway.finalizeSpawn(level, level.getCurrentDifficultyAt(spawnPos), MobSpawnType.TRIGGERED, null);
        feldway.setPersistenceRequired();

        // The Mithril Block is used up, so the shrine has to be rebuilt before another summon.
        level.setBlock(mithrilPos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        level.addFreshEntity(feldway);

        level.playSound(null, mithrilPos, SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 1.5F, 0.55F);
        level.playSound(null, mithrilPos, SoundEvents.END_PORTAL_SPAWN, SoundSource.BLOCKS, 1.2F, 0.7F);

        // Sends 160 particles spread over a 5 by 5 box, rising up to 3 blocks from just above the
        // shrine's centre.
        for (int i = 0; i < 160; i++) {
            double ox = (level.random.nextDouble() - 0.5D) * 5.0D;
            double oy = level.random.nextDouble() * 3.0D;
            double oz = (level.random.nextDouble() - 0.5D) * 5.0D;
            level.sendParticles(
                    ParticleTypes.REVERSE_PORTAL,
                    mithrilPos.getX() + 0.5D + ox,
                    mithrilPos.getY() + 0.8D + oy,
                    mithrilPos.getZ() + 0.5D + oz,
                    1,
                    0.0D,
                    0.0D,
                    0.0D,
                    0.05D
            );
        }

        player.displayClientMessage(
                Component.literal("Feldway has answered the shrine.").withStyle(ChatFormatting.DARK_PURPLE),
                true
        );
        return true;
    }

    /**
     * A valid shrine has the clicked Mithril Block sitting on a full 3x3 of Pure Magisteel, with
     * two air blocks above it for Feldway to spawn into.
     */
    private static boolean isValidFeldwayShrine(ServerLevel level, BlockPos mithrilPos) {
        Block pure = TensuraBlocks.PURE_MAGISTEEL_BLOCK.get();

        // 3x3 pure magisteel base.
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                BlockPos base = mithrilPos.offset(x, -1, z);
                if (!level.getBlockState(base).is(pure)) {
                    return false;
                }
            }
        }

        // Center Mithril Block is the block being clicked.
        return level.getBlockState(mithrilPos).is(TensuraBlocks.MITHRIL_BLOCK.get())
                && level.getBlockState(mithrilPos.above()).isAir()
                && level.getBlockState(mithrilPos.above(2)).isAir();
    }

    /**
     * Sends 48 particles within a 2.5-block spread around the block centre, starting 0.8 above its
     * base.
     */
    private static void spawnPortalParticles(ServerLevel level, BlockPos pos) {
        for (int i = 0; i < 48; i++) {
            double ox = (level.random.nextDouble() - 0.5D) * 2.5D;
            double oy = level.random.nextDouble() * 2.5D;
            double oz = (level.random.nextDouble() - 0.5D) * 2.5D;
            level.sendParticles(
                    ParticleTypes.REVERSE_PORTAL,
                    pos.getX() + 0.5D + ox,
                    pos.getY() + 0.8D + oy,
                    pos.getZ() + 0.5D + oz,
                    1,
                    0.0D,
                    0.0D,
                    0.0D,
                    0.08D
            );
        }
    }

    /**
     * Sends 48 particles of a different type from spawnPortalParticles, starting a block higher
     * with a 2-block vertical spread.
     */
    private static void spawnArrivalParticles(ServerLevel level, BlockPos pos) {
        for (int i = 0; i < 48; i++) {
            double ox = (level.random.nextDouble() - 0.5D) * 2.5D;
            double oy = level.random.nextDouble() * 2.0D;
            double oz = (level.random.nextDouble() - 0.5D) * 2.5D;
            level.sendParticles(
                    ParticleTypes.PORTAL,
                    pos.getX() + 0.5D + ox,
                    pos.getY() + 1.0D + oy,
                    pos.getZ() + 0.5D + oz,
                    1,
                    0.0D,
                    0.0D,
                    0.0D,
                    0.05D
            );
        }
    }

    /**
     * Sends 16 smoke particles in a smaller 1.4-block spread, shown only when entry is refused for
     * low EP.
     */
    private static void spawnDeniedParticles(ServerLevel level, BlockPos pos) {
        for (int i = 0; i < 16; i++) {
            double ox = (level.random.nextDouble() - 0.5D) * 1.4D;
            double oy = level.random.nextDouble() * 1.5D;
            double oz = (level.random.nextDouble() - 0.5D) * 1.4D;

            level.sendParticles(
                    ParticleTypes.SMOKE,
                    pos.getX() + 0.5D + ox,
                    pos.getY() + 0.5D + oy,
                    pos.getZ() + 0.5D + oz,
                    1,
                    0.0D,
                    0.0D,
                    0.0D,
                    0.02D
            );
        }
    }

    /**
     * The count grows with progress: 0 gives 6, 0.5 gives 15, and 0.99 gives 23. Each particle
     * starts on a ring 0.35 to 1.1 blocks from the centre. Its velocity points back toward the
     * centre, with an upward push that grows with progress.
     */
    private static void spawnChargingParticles(ServerLevel level, BlockPos pos, float progress) {
        int count = 6 + (int) (progress * 18.0F);

        for (int i = 0; i < count; i++) {
            double angle = level.random.nextDouble() * Math.PI * 2.0D;
            double radius = 0.35D + level.random.nextDouble() * 0.75D;

            double x = pos.getX() + 0.5D + Math.cos(angle) * radius;
            double y = pos.getY() + 0.25D + level.random.nextDouble() * 1.65D;
            double z = pos.getZ() + 0.5D + Math.sin(angle) * radius;

            double dx = (pos.getX() + 0.5D - x) * 0.045D;
            double dy = 0.035D + progress * 0.045D;
            double dz = (pos.getZ() + 0.5D - z) * 0.045D;

            level.sendParticles(
                    ParticleTypes.REVERSE_PORTAL,
                    x, y, z,
                    1,
                    dx, dy, dz,
                    0.055D + progress * 0.035D
            );
        }
    }

    /**
     * Worked examples: 5,000,000 gives "5.00M", 1,234 gives "1.23K", and values under 1,000 are
     * cut down to a whole number. String.format uses the default locale, so the decimal separator
     * can differ between systems.
     */
    private static String formatEP(double ep) {
        if (ep >= 1_000_000_000.0D) {
            return String.format("%.2fB", ep / 1_000_000_000.0D);
        }
        if (ep >= 1_000_000.0D) {
            return String.format("%.2fM", ep / 1_000_000.0D);
        }
        if (ep >= 1_000.0D) {
            return String.format("%.2fK", ep / 1_000.0D);
        }
        return String.valueOf((long) ep);
    }

    private static boolean isPathsPortal(BlockState state) {
        return state.is(ModBlocks.PATHS_PORTAL.get());
    }

    /**
     * Record equality compares dimension and position, so a key built fresh in the drops event
     * matches the one stored at break time.
     */
    private record NoDropKey(ResourceLocation dimension, BlockPos pos) {
    }
}
