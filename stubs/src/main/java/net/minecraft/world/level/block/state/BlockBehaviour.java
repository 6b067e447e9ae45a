// Stand-in for Minecraft's BlockBehaviour (net.minecraft.world.level.block.state): the base of blocks and its
// Properties builder (hardness, collision, air/liquid/replaceable flags, fluid, whether it has loot); no rendering. useWithoutItem (a
// right-click on the block) passes unless a block overrides it.
package net.minecraft.world.level.block.state;

import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) { this.properties = properties; }
    public Properties properties() { return properties; }

    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {}
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {}
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {}
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, net.minecraft.world.phys.BlockHitResult hit) { return InteractionResult.PASS; }

    public static class Properties {
        private MapColor mapColor = MapColor.NONE;
        private SoundType soundType = SoundType.STONE;
        private float destroyTime, explosionResistance;
        private boolean hasCollision = true, canOcclude = true, isRandomlyTicking, requiresCorrectTool, noLootTable;
        private boolean air, liquid, replaceable, blockEntity;
        private Fluid fluid = Fluids.EMPTY;
        private ToIntFunction<BlockState> lightEmission = s -> 0;

        public static Properties of() { return new Properties(); }
        public static Properties ofFullCopy(BlockBehaviour block) {
            Properties o = block.properties, p = new Properties();
            p.mapColor = o.mapColor; p.soundType = o.soundType; p.destroyTime = o.destroyTime; p.explosionResistance = o.explosionResistance;
            p.hasCollision = o.hasCollision; p.canOcclude = o.canOcclude; p.isRandomlyTicking = o.isRandomlyTicking;
            p.requiresCorrectTool = o.requiresCorrectTool; p.noLootTable = o.noLootTable; p.air = o.air; p.liquid = o.liquid;
            p.replaceable = o.replaceable; p.blockEntity = o.blockEntity; p.fluid = o.fluid; p.lightEmission = o.lightEmission;
            return p;
        }
        public static Properties ofLegacyCopy(BlockBehaviour block) { return ofFullCopy(block); }

        public Properties mapColor(MapColor color) { this.mapColor = color; return this; }
        public Properties sound(SoundType sound) { this.soundType = sound; return this; }
        public Properties strength(float destroyTime, float resistance) { this.destroyTime = destroyTime; this.explosionResistance = Math.max(0, resistance); return this; }
        public Properties strength(float strength) { return strength(strength, strength); }
        public Properties instabreak() { return strength(0.0F); }
        public Properties noCollission() { this.hasCollision = false; this.canOcclude = false; return this; }
        public Properties noOcclusion() { this.canOcclude = false; return this; }
        public Properties randomTicks() { this.isRandomlyTicking = true; return this; }
        public Properties requiresCorrectToolForDrops() { this.requiresCorrectTool = true; return this; }
        public Properties noLootTable() { this.noLootTable = true; return this; }
        public Properties lightLevel(ToIntFunction<BlockState> light) { this.lightEmission = light; return this; }
        /**
         * Also sets replaceable and clears collision and occlusion; Minecraft's air() sets only
         * the air flag, leaving those to other builder calls.
         */
        public Properties air() { this.air = true; this.replaceable = true; this.hasCollision = false; this.canOcclude = false; return this; }
        public Properties replaceable() { this.replaceable = true; return this; }
        public Properties liquid() { this.liquid = true; return this; }
        /**
         * Not in Minecraft's Properties, where a block's fluid and block entity come from its
         * class, such as LiquidBlock or an EntityBlock.
         */
        public Properties fluid(Fluid fluid) { this.fluid = fluid; return this; }
        public Properties blockEntity() { this.blockEntity = true; return this; }

        public MapColor mapColor() { return mapColor; }
        public SoundType soundType() { return soundType; }
        public float destroyTime() { return destroyTime; }
        public float explosionResistance() { return explosionResistance; }
        public boolean hasCollision() { return hasCollision; }
        public boolean canOcclude() { return canOcclude; }
        public boolean isRandomlyTicking() { return isRandomlyTicking; }
        public boolean hasLootTable() { return !noLootTable; }
        public boolean isAir() { return air; }
        public boolean isLiquid() { return liquid; }
        public boolean isReplaceable() { return replaceable; }
        public boolean hasBlockEntity() { return blockEntity; }
        public Fluid fluid() { return fluid; }
        public int lightEmission(BlockState state) { return lightEmission.applyAsInt(state); }
    }
}
