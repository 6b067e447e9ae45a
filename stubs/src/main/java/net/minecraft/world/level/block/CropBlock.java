// Stand-in for Minecraft's CropBlock (net.minecraft.world.level.block): a crop with an age 0..7. In place of its loot
// table a plain rule: grown, it drops the item of its own id (wheat for minecraft:wheat) and one to four seeds; young, a seed.
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class CropBlock extends Block {
    public static final IntegerProperty AGE = BlockStateProperties.AGE_7;

    public CropBlock(Properties properties) { super(properties); }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(AGE); }
    protected IntegerProperty getAgeProperty() { return AGE; }
    public int getMaxAge() { return 7; }
    public int getAge(BlockState state) { return state.getValue(getAgeProperty()); }
    public BlockState getStateForAge(int age) { return defaultBlockState().setValue(getAgeProperty(), age); }
    public final boolean isMaxAge(BlockState state) { return getAge(state) >= getMaxAge(); }
    protected ItemLike getBaseSeedId() { return Items.WHEAT_SEEDS; }

    @Override protected List<ItemStack> lootDrops(BlockState state, RandomSource random) {
        if (!isMaxAge(state)) return List.of(new ItemStack(getBaseSeedId()));
        return List.of(new ItemStack(asItem()), new ItemStack(getBaseSeedId(), 1 + random.nextInt(4)));
    }
}
