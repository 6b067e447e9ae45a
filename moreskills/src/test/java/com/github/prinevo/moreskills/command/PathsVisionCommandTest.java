/*
 * Runs pathsvision and follows every online player through a trip to the tensuramoreskills:paths
 * dimension and back. Along the way it checks the client overlay state by reflection and the
 * server-side positions at set tick counts.
 */
package com.github.prinevo.moreskills.command;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.github.prinevo.moreskills.TestGame;
import com.github.prinevo.moreskills.client.fx.DimensionVisionOverlay;
import java.lang.reflect.Field;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class PathsVisionCommandTest {
    @Test
    void everyPlayerSeesWhiteIsMovedIntoThePathsAndReturned() throws Exception {
        ServerPlayer op = TestGame.player("VisionOp");
        ServerPlayer other = TestGame.player("VisionOther");
        // Distinct starting spots let the return be checked against each player's own saved
        // position.
        op.setPos(12.5, 70, -3.5);
        other.setPos(-40.5, 64, 9.5);
        TestGame.command(op, "pathsvision");
        // The command itself starts a WHITE overlay lasting 140 ticks.
        assertEquals("WHITE 140", overlay());
        TestGame.tick(80);
        for (ServerPlayer p : List.of(op, other)) {
            assertEquals("tensuramoreskills:paths", p.level().dimension().location().toString());
            // After 80 ticks, both players stand at the same fixed arrival point in the paths
            // dimension.
            assertEquals(new Vec3(0.5, 120, 0.5), p.position());
        }
        // The return queue sends the black screen 30 ticks before it moves them back.
        TestGame.tick(175);
        // 255 ticks after the command, the BLACK overlay shows with 50 ticks left while op is
        // still in the paths.
        assertEquals("BLACK 50", overlay());
        assertEquals("tensuramoreskills:paths", op.level().dimension().location().toString());
        // Five more ticks complete the move back to the overworld.
        TestGame.tick(5);
        assertEquals(Level.OVERWORLD, op.level().dimension());
        assertEquals(new Vec3(12.5, 70, -3.5), op.position());
        assertEquals(new Vec3(-40.5, 64, 9.5), other.position());
    }

    /**
     * Joins the overlay's private static mode and ticksLeft into one string, for example WHITE
     * 140.
     */
    private static String overlay() throws Exception {
        return field("mode") + " " + field("ticksLeft");
    }

    private static Object field(String name) throws Exception {
        Field field = DimensionVisionOverlay.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
