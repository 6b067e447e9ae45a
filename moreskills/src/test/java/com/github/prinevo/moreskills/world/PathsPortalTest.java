/*
 * Drives the portal through real ticks. A portal block is placed in the overworld test level, a
 * player with a chosen max magicule base value stands in it, and TestGame.tick advances time
 * before the test checks which level the player is in. The paths dimension is taken from the
 * server or built for the test. tearDown removes the portal block and any level the test added.
 */
package com.github.prinevo.moreskills.world;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.prinevo.moreskills.TestGame;
import com.github.prinevo.moreskills.registry.block.ModBlocks;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import java.util.Iterator;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Standing in a paths_portal block (entityInside on each level tick) for 5 s moves a player with 5,000,000 max EP. */
class PathsPortalTest {
    private static final ResourceKey<Level> PATHS = ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "paths"));
    private ServerLevel paths;
    private boolean added;
    private BlockPos portal;

    @BeforeEach
    void setUp() {
        paths = TestGame.SERVER.getLevel(PATHS);
        // added records whether this test created the level, so tearDown removes only a level it
        // made and leaves one the server already had.
        added = paths == null;
        if (added) paths = new ServerLevel(TestGame.SERVER, PATHS);
    }

    @AfterEach
    void tearDown() {
        TestGame.LEVEL.setBlock(portal, Blocks.AIR.defaultBlockState(), 3);
        if (added)
            for (Iterator<ServerLevel> it = TestGame.SERVER.getAllLevels().iterator(); it.hasNext(); )
                if (it.next() == paths) it.remove();
    }

    private ServerPlayer playerInPortal(String name, int x, double maxMagicule) {
        // portal is kept in a field for tearDown; each test passes its own x, so the two portals
        // never share a block.
        portal = new BlockPos(x, 64, 900);
        TestGame.LEVEL.setBlock(portal, ModBlocks.PATHS_PORTAL.get().defaultBlockState(), 3);
        ServerPlayer player = TestGame.player(name);
        player.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(maxMagicule);
        player.moveTo(x + 0.5D, 64.0D, 900.5D);
        return player;
    }

    @Test
    void fiveSecondsInThePortalMovesToThePaths() {
        ServerPlayer player = playerInPortal("PortalWalker", 900, 5_000_000.0D);
        // 90 ticks is 4.5 s at 20 ticks a second, just short of the threshold; 15 more make 105,
        // past the 100 ticks of 5 s.
        TestGame.tick(90);
        assertSame(TestGame.LEVEL, player.level(), "not before 5 s");
        TestGame.tick(15);
        assertSame(paths, player.level());
        assertTrue(paths.getBlockState(player.blockPosition()).is(ModBlocks.PATHS_PORTAL.get()), "a portal is built at the destination");
    }

    @Test
    void belowFiveMillionEpIsRefused() {
        // One below the 5,000,000 threshold.
        ServerPlayer player = playerInPortal("PortalWeakling", 920, 4_999_999.0D);
        // 130 ticks is 6.5 s, well past the time that moves a player who qualifies.
        TestGame.tick(130);
        assertSame(TestGame.LEVEL, player.level());
        assertTrue(player.messages.stream().anyMatch(m -> m.getString().startsWith("You need at least 5,000,000 EP to enter the Paths.")));
    }
}
