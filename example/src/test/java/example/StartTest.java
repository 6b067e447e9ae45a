package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.prinevo.moreskills.ability.skill.ultimate.CaedrosGodOfConquestSkill;
import com.github.prinevo.moreskills.client.fx.ClientVfxIds;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.chat.ChatCompletionsServer;

/** The start's lines as a user types them, in one game (the mod loads once per run). */
class StartTest {
    private static ServerPlayer dev;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("fml.gameDir", Files.createTempDirectory("tms-start").toString());
        dev = Main.start(new ChatCompletionsServer());
    }

    private static List<String> run(String line) {
        return Main.run(dev, line);
    }

    /** The last frame's line that ends what look prints. */
    private static String frame() {
        return run("look").getLast();
    }

    /** The number that the pattern's group finds in the frame line, 0 if it finds none. */
    private static int count(String frame, String pattern) {
        Matcher m = Pattern.compile(pattern).matcher(frame);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    /** The "(x, y, z)" of a described entity. */
    private static String at(String line) {
        return line.substring(line.indexOf(" at (") + 4, line.indexOf(')') + 1);
    }

    @Test
    void boogieWoogieSwapsDevWithTheZombieAhead() {
        run("energy 1000000000");
        run("learn tensuramoreskills:boogie_woogie");
        String zombie = at(run("spawn minecraft:zombie 5").getFirst());
        String before = at(run("look").getFirst());
        assertEquals(List.of("pressed: true"), run("press tensuramoreskills:boogie_woogie 0"));
        List<String> look = run("look");
        assertEquals(zombie, at(look.getFirst()));
        assertTrue(look.contains("  minecraft:zombie at " + before + ", health 20.0/20.0"), look.toString());
    }

    @Test
    void vfxCommandsRunOnTheClientDispatcher() {
        String id = ClientVfxIds.ALL.getFirst();
        assertEquals(List.of("[to Dev] " + String.join(", ", ClientVfxIds.ALL)), run("/msvfx list"));
        assertEquals(List.of("[to Dev] Local VFX " + id + " set to OFF"), run("/msvfx effect " + id + " false"));
        assertTrue(run("/msvfx status").contains("[to Dev] " + id + ": OFF"));
    }

    @Test
    void raphaelsAsyncAnswerShowsOnALaterTick() throws Exception {
        assertEquals(List.of("[to Dev] Raphael: Searching Tensura records..."), run("/raphael what does the green thumb skill cost"));
        List<String> answer = List.of();
        for (int i = 0; i < 600 && answer.isEmpty(); i++) {
            Thread.sleep(100);
            answer = run("tick 1").stream().filter(line -> line.startsWith("[to Dev] Raphael")).toList();
        }
        assertEquals(1, answer.size(), answer.toString());
        assertTrue(answer.getFirst().startsWith("[to Dev] Raphael: Answer. Green thumb"), answer.getFirst());
    }

    @Test
    void caedrosMenuOpensItsScreenWhoseButtonsActOnTheServer() {
        run("learn tensuramoreskills:caedros_god_of_conquest");
        assertEquals(List.of("[screen] CaedrosAspectScreen \"Caedros Aspects\""), run("/caedros menu"));
        assertEquals(List.of("1. Control", "2. Famine", "3. War", "4. Death"), run("buttons").subList(0, 4));
        assertEquals(List.of("[to Dev] Aspect: FAMINE"), run("button 2"));
        assertEquals(CaedrosGodOfConquestSkill.CaedrosAspect.FAMINE, CaedrosGodOfConquestSkill.getActiveAspect(dev));
        assertEquals(List.of("[screen] closed"), run("close"));
        assertSame(dev.inventoryMenu, dev.containerMenu);
    }

    @Test
    void pathsFlashFillsTheScreenThenFades() {
        run("/pathsflash Dev white 20 0.5");
        run("tick 2");
        assertTrue(count(frame(), "(\\d+) fills") > 0, "the flash's fill");
        run("tick 40");
        assertEquals(0, count(frame(), "(\\d+) fills"));
    }

    @Test
    void pathsShakeShakesTheCameraThenRests() {
        String rest = String.format(Locale.ROOT, "camera yaw %.1f pitch %.1f roll 0.0,", dev.getYRot(), dev.getXRot());
        run("/pathsshake Dev 20 1.0");
        run("tick 1");
        assertFalse(frame().contains(rest));
        run("tick 80");
        assertTrue(frame().contains(rest));
    }

    @Test
    void michaelsMeteorIsDrawnUnlessLocalVfxAreOff() {
        run("energy 1000000000");
        run("learn tensuramoreskills:michael_angel_of_locks");
        assertEquals("pressed: true", run("press tensuramoreskills:michael_angel_of_locks 5").getFirst());
        run("tick 25");
        assertTrue(count(frame(), "level stages (\\d+)") > 0, "the meteor effect's vertices");
        run("/msvfx all false");
        run("tick 1");
        assertEquals(0, count(frame(), "level stages (\\d+)"));
        run("/msvfx all default");
        run("release tensuramoreskills:michael_angel_of_locks 5");
    }

    @Test
    void pathsVisionShowsThePathsSkyAndFog() {
        run("/pathsvision");
        run("tick 80");
        List<String> look = run("look");
        assertTrue(look.getFirst().startsWith("Dev in tensuramoreskills:paths "), look.getFirst());
        assertTrue(look.getLast().contains("fog (0.07, 0.11, 0.18)"), look.getLast());
        assertEquals(24, count(look.getLast(), "sky tensuramoreskills:paths (\\d+)"));
        run("tick 260");
        assertTrue(run("look").getFirst().startsWith("Dev in minecraft:overworld "));
    }

    @Test
    void aModEntityInViewIsDrawnByItsRenderer() {
        run("spawn tensuramoreskills:the_coordinate 6");
        run("tick 1");
        assertTrue(count(frame(), "tensuramoreskills:the_coordinate (\\d+)") > 0);
    }
}
