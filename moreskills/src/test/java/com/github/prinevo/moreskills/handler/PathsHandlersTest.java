/*
 * Tests PathsRitualHandler by posting block and interaction events on the NeoForge bus. Portal
 * blocks must lose their drops and other blocks keep theirs. A Feldway shrine (a 3×3 pure
 * magisteel base under a mithril block) summons one Feldway when right-clicked in the paths
 * dimension. breakAndDrop posts a break event followed by a drops event and returns the list the
 * listeners left. clickShrine builds the shrine and reports whether the click event was cancelled.
 */
package com.github.prinevo.moreskills.handler;

import static org.junit.jupiter.api.Assertions.*;

import com.github.prinevo.moreskills.TestGame;
import com.github.prinevo.moreskills.registry.block.ModBlocks;
import io.github.manasmods.tensura.registry.block.TensuraBlocks;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import org.junit.jupiter.api.Test;

/** PathsRitualHandler: portal blocks drop nothing; the Feldway shrine in `paths`. */
class PathsHandlersTest {
    private static List<ItemEntity> breakAndDrop(ServerLevel level, BlockPos pos, BlockState state, ServerPlayer p) {
        // Places the block first so listeners see the real state at pos when the break event is
        // posted.
        level.setBlock(pos, state, 3);
        NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, p));
        // An ArrayList, not the immutable List.of, so a listener can clear the single diamond drop
        // without an exception.
        List<ItemEntity> drops = new ArrayList<>(List.of(new ItemEntity(level, pos.getX(), pos.getY(), pos.getZ(), new ItemStack(Items.DIAMOND))));
        NeoForge.EVENT_BUS.post(new BlockDropsEvent(level, pos, state, null, drops, p, ItemStack.EMPTY));
        return drops;
    }

    @Test
    void portalBlockDropsNothingOtherBlocksDo() {
        ServerPlayer p = TestGame.player("PortalBreaker");
        // A portal's drop list comes back empty, while stone at the next position keeps its one
        // diamond.
        assertTrue(breakAndDrop(TestGame.LEVEL, new BlockPos(4000, 70, 0), ModBlocks.PATHS_PORTAL.get().defaultBlockState(), p).isEmpty());
        assertEquals(1, breakAndDrop(TestGame.LEVEL, new BlockPos(4001, 70, 0), Blocks.STONE.defaultBlockState(), p).size());
    }

    @Test
    void portalBrokenWithoutDropsLeavesLaterBlocksTheirDrops() {
        ServerPlayer p = TestGame.player("CreativePortalBreaker");
        BlockPos pos = new BlockPos(4002, 70, 0);
        BlockState portal = ModBlocks.PATHS_PORTAL.get().defaultBlockState();
        // No drops event follows this break, so any suppression set up by the portal break must
        // not clear the next block's drops at the same position.
        TestGame.LEVEL.setBlock(pos, portal, 3);
        // Broken in creative: no drops event follows.
        NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(TestGame.LEVEL, pos, portal, p));
        assertEquals(1, breakAndDrop(TestGame.LEVEL, pos, Blocks.STONE.defaultBlockState(), p).size());
    }

    private static boolean clickShrine(ServerLevel level, ServerPlayer p, BlockPos mithril, boolean fullBase) {
        // Lays the 3×3 base one block below the mithril. When fullBase is false, the three x = 1
        // blocks are stone, so the base is incomplete.
        for (int x = -1; x <= 1; x++)
            for (int z = -1; z <= 1; z++)
                level.setBlock(mithril.offset(x, -1, z), (fullBase || x != 1 ? TensuraBlocks.PURE_MAGISTEEL_BLOCK.get() : Blocks.STONE).defaultBlockState(), 3);
        level.setBlock(mithril, TensuraBlocks.MITHRIL_BLOCK.get().defaultBlockState(), 3);
        // A cancelled click event is the signal that the shrine fired.
        return NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(p, InteractionHand.MAIN_HAND, mithril, Direction.UP)).isCanceled();
    }

    private static List<Entity> feldways(ServerLevel level, BlockPos at) {
        // Matches any entity whose registry path is "feldway", in any namespace, within 4 blocks
        // of the box around at.
        return level.getEntities((Entity) null, new AABB(at).inflate(4), e -> e.getType() != null
                && net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getPath().equals("feldway"));
    }

    @Test
    void shrineInPathsSummonsFeldwayOnce() {
        ServerLevel paths = WorldHandlersTest.level("paths");
        ServerPlayer p = TestGame.player("ShrineBuilder");
        p.teleportTo(paths, 5000, 70, 0, 0, 0);
        BlockPos mithril = new BlockPos(5000, 70, 0);
        // A complete shrine in paths cancels the click, summons exactly one Feldway and consumes
        // the mithril.
        assertTrue(clickShrine(paths, p, mithril, true));
        assertEquals(1, feldways(paths, mithril).size());
        assertTrue(paths.getBlockState(mithril).isAir(), "mithril consumed");
        // A second shrine next to the living Feldway is refused.
        assertFalse(clickShrine(paths, p, mithril.offset(3, 0, 0), true));
        assertEquals(1, feldways(paths, mithril).size());
        // Discards the summoned Feldway once the checks are done.
        feldways(paths, mithril).forEach(Entity::discard);
    }

    @Test
    void brokenShrineOrOtherDimensionSummonsNothing() {
        ServerLevel paths = WorldHandlersTest.level("paths");
        ServerPlayer p = TestGame.player("ShrineFumbler");
        p.teleportTo(paths, 6000, 70, 0, 0, 0);
        // An incomplete base in paths does not cancel the click.
        assertFalse(clickShrine(paths, p, new BlockPos(6000, 70, 0), false));
        ServerPlayer o = TestGame.player("OverworldShrine");
        // A complete base in the overworld does not cancel the click or summon a Feldway there.
        assertFalse(clickShrine(TestGame.LEVEL, o, new BlockPos(6000, 70, 0), true));
        assertTrue(feldways(TestGame.LEVEL, new BlockPos(6000, 70, 0)).isEmpty());
    }
}
