package com.github.prinevo.moreskills.gametest;

import static org.junit.jupiter.api.Assertions.*;

import com.github.prinevo.moreskills.TestGame;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestRegistry;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.TestFactory;

/**
 * Runs every registered game test (002 gametest/*) the way the game-test server does: a fresh arena at its own
 * far-off origin, the test method called with a GameTestHelper, then level ticks until it is done or times out (GameTest.timeoutTicks).
 * The phainon_arena template is absent: the arena is an air region over a stone floor at relative y 0.
 */
class GameTestsTest {
    /** Game tests left out of this run, with the reason (and where they run instead). */
    private static final Map<String, String> LEFT_OUT = Map.of(
            "shatter_then_fall_to_my_name", "runs in MixinJobsTest: Shatter's debris casts Display.BlockDisplay to the mod's"
                    + " Mixin accessors (PhainonBlockDisplayAccessor/PhainonDisplayAccessor), which only NeoForge's launch stand-in applies");

    private static final int FLOOR = 64;

    @TestFactory
    Stream<DynamicTest> everyGameTestPasses() {
        ServerLevel level = TestGame.LEVEL;
        List<DynamicTest> tests = new ArrayList<>();
        int x = 9_000_000;
        for (Map.Entry<String, Method> test : GameTestRegistry.getAllTestFunctions().entrySet()) {
            if (LEFT_OUT.containsKey(test.getKey())) continue;
            BlockPos origin = new BlockPos(x, FLOOR, 0);
            x += 1000;
            tests.add(DynamicTest.dynamicTest(test.getKey(), () -> run(level, test.getKey(), test.getValue(), origin)));
        }
        assertFalse(tests.isEmpty(), "no game tests registered");
        return tests.stream();
    }

    private static void run(ServerLevel level, String name, Method method, BlockPos origin) throws Exception {
        for (int dx = -8; dx < 72; dx++)
            for (int dz = -8; dz < 40; dz++) level.setBlock(origin.offset(dx, 0, dz), Blocks.STONE.defaultBlockState(), 2);
        GameTestHelper helper = new GameTestHelper(level, origin);
        try {
            method.invoke(null, helper);
        } catch (InvocationTargetException e) {
            helper.fail(e.getCause());
        }
        int timeout = method.getAnnotation(GameTest.class).timeoutTicks();
        while (!helper.isDone() && helper.getTick() < timeout) helper.tick();
        for (Entity e : level.getEntities((Entity) null, new AABB(origin).inflate(200), e -> !(e instanceof Player))) e.discard();
        if (helper.getError() != null) throw new AssertionError("game test " + name + " failed: " + helper.getError(), helper.getError());
        assertTrue(helper.hasSucceeded(), "game test " + name + " timed out after " + timeout + " ticks");
    }
}
