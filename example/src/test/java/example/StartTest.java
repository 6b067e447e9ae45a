package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.prinevo.moreskills.ability.skill.ultimate.CaedrosGodOfConquestSkill;
import com.github.prinevo.moreskills.client.fx.ClientVfxIds;
import java.nio.file.Files;
import java.util.List;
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
    void asmodaysPrisonRealmSealsAPlayerAndThePrisonCubeReleasesHim() {
        // Warden and Alex play far ahead of Dev, out of the other tests' sight; Alex stands ahead of Warden, facing him
        assertTrue(run("join Warden 60").getFirst().startsWith("joined Warden at "));
        assertTrue(run("as Warden join Alex").getFirst().startsWith("joined Alex at "));
        run("as Warden learn tensuramoreskills:asmoday");
        run("as Warden energy 1000000000");
        assertTrue(run("as Warden press tensuramoreskills:asmoday 3").contains("[to Warden] Hold this mode while staring at a player for 10 seconds."));
        List<String> held = run("as Warden tick 200");
        assertTrue(held.contains("[to Warden] Your body becomes the lock. The Prison Cube is the key."), held.toString());
        run("as Warden release tensuramoreskills:asmoday 3");
        assertTrue(run("as Alex look").getFirst().startsWith("Alex in tensuramoreskills:asmoday_prison_realm "));
        assertTrue(run("as Warden look").getFirst().contains(", holding 1 tensuramoreskills:asmoday_prison_cube, "));
        assertEquals(List.of("used: SUCCESS", "[to Warden] The Five-Hundred-Year Closed Space has opened."), run("as Warden use"));
        assertTrue(run("as Alex look").getFirst().startsWith("Alex in minecraft:overworld "));
    }

    @Test
    void aBloodfiendDrainsZombiesTurnsThemAndEvolvesOnceTheRequirementsAreMet() {
        run("join Vlad 100"); // far ahead of Dev, out of the other tests' sight
        assertEquals(List.of("[to Vlad] Your race is now Bloodfiend."), run("as Vlad race tensuramoreskills:bloodfiend"));
        assertEquals(List.of("learned: false"), run("as Vlad learn tensuramoreskills:blood_arts")); // intrinsic: learned with the race
        List<String> early = run("as Vlad evolve");
        assertTrue(early.contains("evolved: false") && early.contains("[to Vlad] - Drain 400 blood (0% done)"), early.toString());
        run("as Vlad energy 1000000000");
        String zombie = at(run("as Vlad spawn minecraft:zombie 2").getFirst());
        assertEquals(List.of("pressed: true"), run("as Vlad press tensuramoreskills:blood_arts 0")); // Drain Blood, held
        run("tick 20");
        assertTrue(run("as Vlad look").contains("  minecraft:zombie at " + zombie + ", health 19.0/20.0"));
        run("tick 280"); // drained dry: Vlad's blood is full
        for (int i = 0; i < 5; i++) {
            run("as Vlad spawn minecraft:zombie 2");
            assertEquals(List.of("pressed: true"), run("as Vlad press tensuramoreskills:blood_arts 3")); // Kindred Rite turns it
            run("as Vlad press tensuramoreskills:blood_arts 0");
            run("tick 920"); // drained dry; the rite cools down
        }
        List<String> evolve = run("as Vlad evolve");
        assertTrue(evolve.contains("total 100.00 % toward tensuramoreskills:elder_bloodfiend"), evolve.toString());
        assertTrue(evolve.containsAll(List.of("evolved: true", "[to Vlad] You have evolved into Elder Bloodfiend!")), evolve.toString());
    }
}
