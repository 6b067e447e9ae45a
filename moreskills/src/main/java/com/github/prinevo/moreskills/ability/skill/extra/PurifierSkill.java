/*
 * Extra skill that undoes Black Blood infection at the block the user is looking at. On a
 * server-side press it ray-casts up to RANGE blocks; mode 0 cleans one position, and mode 1 cleans
 * every loaded position in a 15x15x15 cube. Infected blocks are turned back into vanilla blocks,
 * and hidden nodes, roots and blooms are removed from the BlackBloodDomainData and
 * BlackBloodConquestData saved data. Area mode also cancels roots and pending launches aimed at
 * the chunks it touched, drains their domain value and zeroes their infection pressure through
 * reflection. Success grants mastery and plays sound and particles; failure only sends a red
 * message and a sound.
 */
package com.github.prinevo.moreskills.ability.skill.extra;

import com.github.prinevo.moreskills.TensuraMoreSkills;
import com.github.prinevo.moreskills.configs.MoreskillsRaceConfig;
import com.github.prinevo.moreskills.handler.BlackBloodConquestData;
import com.github.prinevo.moreskills.handler.BlackBloodDomainData;
import com.github.prinevo.moreskills.registry.block.ModBlocks;
import com.github.prinevo.moreskills.util.SkillObtainmentHelper;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PurifierSkill extends Skill {
    /**
     * Used both as the default acquiring cost and as the threshold passed to
     * SkillObtainmentHelper.canAcquire.
     */
    private static final double ACQUIREMENT_COST = 1_000_000.0D;
    private static final double RANGE = 32.0D;
    /**
     * The loops run from -7 to 7 inclusive, so area mode visits 15 * 15 * 15 = 3375 positions.
     */
    private static final int AREA_RADIUS = 7;
    /**
     * Applied only after a successful area-mode use; single mode sets no cooldown.
     */
    private static final int AREA_COOLDOWN = 20;
    /**
     * Resolved once when the class loads; if the field can't be found it stays null and pressure
     * clearing is skipped.
     */
    private static final Field CONQUEST_MEMORY = findConquestMemoryField();

    public PurifierSkill() {
        super(SkillType.EXTRA);
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return ACQUIREMENT_COST;
    }

    @Override
    public int getAcquirementMastery(LivingEntity entity) {
        return 0;
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // The config switch is checked here and again on every press, so turning it off later also
        // blocks use.
        return MoreskillsRaceConfig.get().BlackCommunion.blockInfectionEnabled.get()
                && SkillObtainmentHelper.canAcquire(entity, ACQUIREMENT_COST, "", false);
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Both modes are free to use.
        return 0.0D;
    }

    @Override
    public int getMaxMastery() {
        return 1000;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // With exactly two modes, both directions just toggle, so reverse is ignored.
        return mode == 0 ? 1 : 0;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return mode == 0 ? "purifier.single" : "purifier.area";
    }

    @Override
    public @NotNull ResourceLocation getSkillIcon() {
        // Reuses the parasite texture under this mod's namespace.
        return ResourceLocation.fromNamespaceAndPath(TensuraMoreSkills.MODID, "textures/skill/unique/parasite.png");
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Work happens only on the server; the pattern also binds the ServerLevel needed by the
        // saved-data lookups.
        if (entity.level().isClientSide() || !(entity.level() instanceof ServerLevel level)) {
            return;
        }
        if (!MoreskillsRaceConfig.get().BlackCommunion.blockInfectionEnabled.get()) {
            fail(entity, "Block infection is disabled.");
            return;
        }

        // Fluids are ignored, so the ray passes through water or lava and hits the block behind
        // it.
        BlockHitResult hit = ObjectSelectionHelper.getPlayerPOVHitResult(level, entity, ClipContext.Fluid.NONE, RANGE);
        if (hit.getType() == HitResult.Type.MISS) {
            fail(entity, "No block in purification range.");
            return;
        }

        BlockPos target = hit.getBlockPos();
        PurificationResult result = mode == 0 ? purifySingle(level, target) : purifyArea(level, target);
        // A press succeeds if it either changed a block or removed a hidden data entry; on failure
        // no mastery or cooldown is applied.
        if (result.blocks() <= 0 && result.hidden() <= 0) {
            fail(entity, "No Black Blood infection was found.");
            return;
        }

        instance.addMasteryPoint(entity);
        if (mode != 0) {
            instance.setCoolDown(AREA_COOLDOWN, mode);
        }

        entity.swing(InteractionHand.MAIN_HAND, true);
        // Single mode sounds quieter and higher (0.7 volume, 1.35 pitch) than area mode (1.15,
        // 0.9).
        level.playSound(null, target, SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS,
                mode == 0 ? 0.7F : 1.15F, mode == 0 ? 1.35F : 0.9F);
        // 10 particles spread 0.25 around the block in single mode, 90 spread 4.5 in area mode,
        // roughly matching the 7-block radius.
        level.sendParticles(ParticleTypes.END_ROD, target.getX() + 0.5D, target.getY() + 0.5D, target.getZ() + 0.5D,
                mode == 0 ? 10 : 90,
                mode == 0 ? 0.25D : 4.5D, mode == 0 ? 0.25D : 4.5D, mode == 0 ? 0.25D : 4.5D, 0.025D);

        if (entity instanceof Player player) {
            // The true flag shows the summary in the action bar rather than in chat.
            player.displayClientMessage(Component.literal(
                    "Purified " + result.blocks() + " infection block(s) and cleared "
                            + result.hidden() + " nodes.").withStyle(ChatFormatting.AQUA), true);
        }
    }

    private static PurificationResult purifySingle(ServerLevel level, BlockPos pos) {
        // An unloaded target is left untouched, so none of its saved data is removed.
        if (!level.isLoaded(pos)) {
            return PurificationResult.EMPTY;
        }
        BlackBloodDomainData domain = BlackBloodDomainData.get(level);
        BlackBloodConquestData conquest = BlackBloodConquestData.get(level);
        // Up to three hidden entries can be counted per position: a domain node, a conquest root
        // and a bloom.
        int hidden = 0;
        if (domain.removeNode(pos)) {
            hidden++;
        }
        if (conquest.removeRoot(pos)) {
            hidden++;
        }
        if (conquest.removeBloom(pos)) {
            hidden++;
        }

        boolean changed = purifyBlock(level, pos);
        if (changed) {
            // The domain value drops only when a block actually changed; Math.max forces at least
            // 1, so a configured 0 still subtracts 1.
            domain.subtractChunkValue(pos,
                    Math.max(1, MoreskillsRaceConfig.get().BlackCommunion.domainChunkValuePerBlock.get()));
        }
        return new PurificationResult(changed ? 1 : 0, hidden);
    }

    /**
     * Unlike purifySingle, the centre itself is not checked for loading; each cube position is
     * checked on its own.
     */
    private static PurificationResult purifyArea(ServerLevel level, BlockPos center) {
        BlackBloodDomainData domain = BlackBloodDomainData.get(level);
        BlackBloodConquestData conquest = BlackBloodConquestData.get(level);
        // Packed chunk coordinates of every loaded position visited; the root, launch, domain and
        // pressure clean-up below works per chunk.
        Set<Long> chunks = new HashSet<>();
        int blocks = 0;
        int hidden = 0;

        for (int x = -AREA_RADIUS; x <= AREA_RADIUS; x++) {
            for (int y = -AREA_RADIUS; y <= AREA_RADIUS; y++) {
                for (int z = -AREA_RADIUS; z <= AREA_RADIUS; z++) {
                    BlockPos pos = center.offset(x, y, z);
                    if (!level.isLoaded(pos)) {
                        continue;
                    }
                    chunks.add(ChunkPos.asLong(pos));
                    if (domain.removeNode(pos)) {
                        hidden++;
                    }
                    if (conquest.removeRoot(pos)) {
                        hidden++;
                    }
                    if (conquest.removeBloom(pos)) {
                        hidden++;
                    }
                    if (purifyBlock(level, pos)) {
                        blocks++;
                    }
                }
            }
        }

        // Roots are collected first and removed in a second pass rather than while iterating
        // conquest.roots().
        List<BlockPos> rootsToRemove = new ArrayList<>();
        for (Map.Entry<BlockPos, BlackBloodConquestData.RootData> entry : conquest.roots()) {
            // Matches on the root's target chunk, so a root outside the cube is still removed if
            // it aims at a purified chunk.
            if (chunks.contains(entry.getValue().targetChunk())) {
                rootsToRemove.add(entry.getKey());
            }
        }
        for (BlockPos root : rootsToRemove) {
            if (conquest.removeRoot(root)) {
                hidden++;
            }
        }

        List<Long> pendingToRemove = new ArrayList<>();
        // Pending launches are keyed by target chunk, so the key itself is checked against the
        // touched chunks.
        for (Map.Entry<Long, BlackBloodConquestData.PendingRootLaunch> entry : conquest.pendingRootLaunches()) {
            if (chunks.contains(entry.getKey())) {
                pendingToRemove.add(entry.getKey());
            }
        }
        for (long targetChunk : pendingToRemove) {
            if (conquest.removePendingRootLaunch(targetChunk)) {
                hidden++;
            }
        }

        // Subtracts the largest possible int from each touched chunk to drain its value; the
        // position is the chunk's corner block, e.g. chunk x 3 gives block x 48, at the centre's
        // height.
        for (long chunk : chunks) {
            domain.subtractChunkValue(new BlockPos(ChunkPos.getX(chunk) << 4,
                    center.getY(), ChunkPos.getZ(chunk) << 4), Integer.MAX_VALUE);
        }
        // Each chunk whose pressure was reset adds one to the hidden count.
        hidden += clearConquestPressure(conquest, chunks);
        return new PurificationResult(blocks, hidden);
    }

    private static boolean purifyBlock(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        BlockState replacement = getPurifiedState(level, pos, state);
        // null means the block is not an infection block; an equal state would make the write
        // pointless.
        if (replacement == null || replacement.equals(state)) {
            return false;
        }
        // Flag 3 updates neighbours and sends the change to clients; the return value reports
        // whether the world accepted the write.
        return level.setBlock(pos, replacement, 3);
    }

    @Nullable
    private static BlockState getPurifiedState(ServerLevel level, BlockPos pos, BlockState state) {
        // Grass, dirt, wood and leaves map to fixed vanilla blocks; wood and leaves always become
        // oak, whatever they were before.
        if (state.is(ModBlocks.INFECTED_GRASS.get())) {
            return Blocks.GRASS_BLOCK.defaultBlockState();
        }
        if (state.is(ModBlocks.INFECTED_DIRT.get())) {
            return Blocks.DIRT.defaultBlockState();
        }
        if (state.is(ModBlocks.INFECTED_WOOD.get())) {
            return Blocks.OAK_LOG.defaultBlockState();
        }
        if (state.is(ModBlocks.INFECTED_LEAVES.get())) {
            return Blocks.OAK_LEAVES.defaultBlockState();
        }
        // Mire has no fixed original, so it is guessed from its surroundings.
        if (state.is(ModBlocks.BLACK_BLOOD_MIRE.get())) {
            return inferMireOriginal(level, pos);
        }
        // Blood flower parts are removed outright rather than converted.
        if (state.is(ModBlocks.BLOOD_FLOWER_ROOT.get())
                || state.is(ModBlocks.BLOOD_FLOWER_PETAL.get())
                || state.is(ModBlocks.BLOOD_FLOWER_CORE.get())) {
            return Blocks.AIR.defaultBlockState();
        }
        return null;
    }

    /**
     * Each of the six neighbours votes for the natural block it represents; the most votes wins.
     * For example, 3 stone, 2 dirt and 1 air give stone.
     */
    private static BlockState inferMireOriginal(ServerLevel level, BlockPos pos) {
        Map<Block, Integer> candidates = new HashMap<>();
        for (Direction direction : Direction.values()) {
            BlockState nearby = level.getBlockState(pos.relative(direction));
            Block block = naturalCandidate(nearby);
            if (block != null) {
                candidates.put(block, candidates.getOrDefault(block, 0) + 1);
            }
        }

        Block best = null;
        int score = 0;
        for (Map.Entry<Block, Integer> entry : candidates.entrySet()) {
            // The strict comparison keeps the first maximum in HashMap iteration order, so ties
            // have no fixed winner.
            if (entry.getValue() > score) {
                score = entry.getValue();
                best = entry.getKey();
            }
        }
        if (best != null) {
            return best.defaultBlockState();
        }
        // With no natural neighbour it falls back by dimension and depth: netherrack in ultra-warm
        // dimensions, otherwise deepslate below y 0 and stone at y 0 or above.
        if (level.dimensionType().ultraWarm()) {
            return Blocks.NETHERRACK.defaultBlockState();
        }
        return pos.getY() < 0 ? Blocks.DEEPSLATE.defaultBlockState() : Blocks.STONE.defaultBlockState();
    }

    @Nullable
    private static Block naturalCandidate(BlockState state) {
        // Natural ground blocks vote as themselves.
        if (state.is(BlockTags.BASE_STONE_OVERWORLD)
                || state.is(BlockTags.BASE_STONE_NETHER)
                || state.is(BlockTags.DIRT)
                || state.is(BlockTags.SAND)
                || state.is(Blocks.GRAVEL)
                || state.is(Blocks.CLAY)
                || state.is(Blocks.MUD)
                || state.is(Blocks.MOSS_BLOCK)
                || state.is(Blocks.NETHERRACK)
                || state.is(Blocks.SOUL_SAND)
                || state.is(Blocks.SOUL_SOIL)) {
            return state.getBlock();
        }
        // Infected grass and dirt vote for their clean forms, so mire surrounded by infection
        // still restores to grass or dirt.
        if (state.is(ModBlocks.INFECTED_GRASS.get())) {
            return Blocks.GRASS_BLOCK;
        }
        if (state.is(ModBlocks.INFECTED_DIRT.get())) {
            return Blocks.DIRT;
        }
        // Air and any other block cast no vote.
        return null;
    }

    // The conquest data keeps its chunk memory private; it is reached reflectively to reset infection pressure.
    @Nullable
    private static Field findConquestMemoryField() {
        try {
            // Returns null rather than throwing if the field is absent or can't be opened.
            Field field = BlackBloodConquestData.class.getDeclaredField("chunkMemory");
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static int clearConquestPressure(BlackBloodConquestData conquest, Set<Long> chunks) {
        // Does nothing without the reflected field or without any touched chunk.
        if (CONQUEST_MEMORY == null || chunks.isEmpty()) {
            return 0;
        }
        try {
            // The live map inside the saved data is changed directly, not a copy.
            Map<Long, BlackBloodConquestData.ChunkMemory> memory =
                    (Map<Long, BlackBloodConquestData.ChunkMemory>) CONQUEST_MEMORY.get(conquest);
            int cleared = 0;
            for (long chunk : chunks) {
                BlackBloodConquestData.ChunkMemory old = memory.get(chunk);
                // Chunks with no memory entry or no positive pressure are skipped and not counted.
                if (old == null || old.infectionPressure() <= 0) {
                    continue;
                }
                // Rebuilds the record with infection pressure, the third argument, set to 0,
                // keeping heat, last-seen and breaches unchanged.
                memory.put(chunk, new BlackBloodConquestData.ChunkMemory(
                        old.playerHeat(), old.baseHeat(), 0, old.lastSeen(), old.breaches()));
                cleared++;
            }
            if (cleared > 0) {
                // Marks the saved data dirty so the reflective change is written to disk.
                conquest.setDirty();
            }
            return cleared;
        } catch (IllegalAccessException ignored) {
            return 0;
        }
    }

    private static void fail(LivingEntity entity, String message) {
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.literal(message).withStyle(ChatFormatting.RED), true);
        }
        // A null player in playSound lets every nearby player hear it, including the user, and it
        // plays for non-player entities too.
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.8F, 0.8F);
    }

    /**
     * blocks counts world blocks changed; hidden counts removed nodes, roots, blooms and pending
     * launches plus chunks whose pressure was reset.
     */
    private record PurificationResult(int blocks, int hidden) {
        /**
         * Shared zero result returned for unloaded targets, which onPressed treats as a failure.
         */
        private static final PurificationResult EMPTY = new PurificationResult(0, 0);
    }
}
