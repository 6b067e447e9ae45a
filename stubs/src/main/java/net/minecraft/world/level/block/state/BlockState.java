// Stand-in for Minecraft's BlockState (net.minecraft.world.level.block.state): a block plus property values;
// its answers (air, hardness, collision, fluid) come from the block's properties.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) { this.block = block; this.values = Map.copyOf(values); }

    public Block getBlock() { return block; }
    /** The block's entityInside for an entity standing in this state (called by the level tick). */
    public void entityInside(net.minecraft.world.level.Level level, BlockPos pos, net.minecraft.world.entity.Entity entity) { ((BlockBehaviour) block).entityInside(this, level, pos, entity); }
    public net.minecraft.world.InteractionResult useWithoutItem(net.minecraft.world.level.Level level, net.minecraft.world.entity.player.Player player, net.minecraft.world.phys.BlockHitResult hit) {
        return ((BlockBehaviour) block).useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }
    public boolean is(Block other) { return block == other; }
    public boolean is(TagKey<Block> tag) { return TagKey.contains(tag, block); }
    public boolean isAir() { return block.properties().isAir(); }
    /** NeoForge's IBlockStateExtension: the block's explosion resistance. */
    public float getExplosionResistance(BlockGetter level, BlockPos pos, net.minecraft.world.level.Explosion explosion) { return block.properties().explosionResistance(); }
    public boolean liquid() { return block.properties().isLiquid(); }
    public FluidState getFluidState() { return block.properties().fluid().defaultFluidState(); }
    public boolean hasBlockEntity() { return block.properties().hasBlockEntity(); }
    public boolean canBeReplaced() { return block.properties().isReplaceable(); }
    public float getDestroySpeed(BlockGetter level, BlockPos pos) { return block.properties().destroyTime(); }
    public boolean hasCollision() { return block.properties().hasCollision(); }
    public boolean isSolid() { return hasCollision() && !liquid(); }
    public boolean blocksMotion() { return isSolid(); }
    /**
     * Any solid state reports every face sturdy here; Minecraft checks the block's shape against
     * the face, so slabs or stairs differ.
     */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) { return isSolid(); }
    public boolean isSolidRender(BlockGetter level, BlockPos pos) { return isSolid() && block.properties().canOcclude(); }
    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) { return isSolid(); }
    /**
     * Only a full cube or nothing here; Minecraft gives each block its own collision shape.
     */
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return hasCollision() ? Shapes.block() : Shapes.empty(); }
    /**
     * Always true here, ignoring level and position; in Minecraft the block decides, so a torch
     * over air cannot survive.
     */
    public boolean canSurvive(LevelReader level, BlockPos pos) { return true; }

    public Map<Property<?>, Comparable<?>> getValues() { return values; }
    public boolean hasProperty(Property<?> property) { return values.containsKey(property); }
    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        return (T) v;
    }
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        Map<Property<?>, Comparable<?>> copy = new HashMap<>(values);
        copy.put(property, value);
        return new BlockState(block, copy);
    }

    @Override public boolean equals(Object o) { return o instanceof BlockState s && s.block == block && s.values.equals(values); }
    @Override public int hashCode() { return Objects.hash(block, values); }
    @Override public String toString() { return "Block{" + block + "}" + (values.isEmpty() ? "" : values); }
    public boolean canOcclude() { return block.properties().canOcclude(); }
}
