package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.prinevo.moreskills.ability.skill.ultimate.CaedrosGodOfConquestSkill;
import com.github.prinevo.moreskills.client.fx.ClientVfxIds;
import java.nio.file.Files;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.Vec3;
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

    /** "x y z" of a block, as the lines take it. */
    private static String xyz(BlockPos pos) {
        return pos.getX() + " " + pos.getY() + " " + pos.getZ();
    }

    /** The stacks of the item entities that look lists inside that block. */
    private static List<String> itemsIn(List<String> look, BlockPos pos) {
        return look.stream().filter(line -> line.startsWith("  minecraft:item at (")).filter(line -> {
            String[] c = at(line).replaceAll("[()]", "").split(", ");
            return BlockPos.containing(Double.parseDouble(c[0]), Double.parseDouble(c[1]), Double.parseDouble(c[2])).equals(pos);
        }).map(line -> line.substring(line.indexOf("), ") + 3)).toList();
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
    void spaceEmbodimentTakesItsTargetFromDevsChat() {
        ServerLevel level = dev.serverLevel();
        Vec3 at = dev.position();
        run("energy 1000000000");
        run("learn tensuramoreskills:asmoday");
        run("tick 200"); // the cooldown of an earlier press
        assertEquals(List.of("sneaking: true"), run("sneak")); // sneaking opens the dimension prompt
        run("press tensuramoreskills:asmoday 0");
        run("say tensuramoreskills:paths");
        run("tick 5");
        assertTrue(run("look").getFirst().startsWith("Dev in tensuramoreskills:paths "));
        assertEquals(List.of("sneaking: false"), run("sneak"));
        run("tick 200");
        run("press tensuramoreskills:asmoday 0");
        List<String> list = run("say list");
        assertTrue(list.size() == 1 && list.getFirst().matches("\\[to Dev] (No valid online player targets\\.|Targets: .+)"), list.toString());
        assertEquals(List.of("[to Dev] Space Embodiment closed."), run("say cancel"));
        assertEquals(List.of("[to Dev] <Dev> hello"), run("say hello")); // no prompt open: the chat goes to every player
        dev.teleportTo(level, at.x, at.y, at.z, dev.getYRot(), dev.getXRot()); // back where the other tests expect Dev
    }

    @Test
    void aBrokenBlockDropsItsItemButAPathsPortalNothing() {
        BlockPos dirt = dev.blockPosition().offset(8, 0, 0), portal = dev.blockPosition().offset(8, 0, 3);
        run("place minecraft:dirt " + xyz(dirt));
        run("place tensuramoreskills:paths_portal " + xyz(portal));
        assertEquals(List.of("broken: true"), run("break " + xyz(dirt)));
        assertEquals(List.of("broken: true"), run("break " + xyz(portal)));
        List<String> look = run("look");
        assertEquals(List.of("1 minecraft:dirt"), itemsIn(look, dirt));
        assertEquals(List.of(), itemsIn(look, portal));
    }

    @Test
    void greenThumbGrowthAgesTheWheatDevLooksAt() {
        BlockPos crop = BlockPos.containing(dev.getEyePosition().add(dev.getLookAngle()));
        String seen = "  looking at minecraft:wheat {age=%d} at (" + crop.getX() + ", " + crop.getY() + ", " + crop.getZ() + ")";
        run("energy 1000000000");
        run("learn tensuramoreskills:green_thumb");
        run("tick 200"); // the cooldown of an earlier press
        assertEquals(List.of("placed: true"), run("place minecraft:wheat " + xyz(crop)));
        assertTrue(run("look").contains(String.format(seen, 0)));
        assertEquals(List.of("pressed: true", "[to Dev] The plant grows."), run("press tensuramoreskills:green_thumb 1"));
        assertTrue(run("look").contains(String.format(seen, 1)));
        run("place minecraft:air " + xyz(crop));
    }

    @Test
    void greenThumbHarvestIsBlessedAndSoIsTheBreadBakedFromIt() {
        dev.getInventory().clearContent(); // an empty hand and no stack at hand, whatever the other tests left
        dev.level().getEntitiesOfClass(ItemEntity.class, dev.getBoundingBox().inflate(2)).forEach(ItemEntity::discard);
        BlockPos crop = BlockPos.containing(dev.getEyePosition().add(dev.getLookAngle()));
        run("energy 1000000000");
        run("learn tensuramoreskills:green_thumb");
        for (int harvest = 0; harvest < 3; harvest++) {
            run("place minecraft:wheat " + xyz(crop));
            for (int age = 0; age < 7; age++) {
                run("tick 200"); // the growth cooldown
                run("press tensuramoreskills:green_thumb 1");
            }
            assertTrue(run("look").contains("  looking at minecraft:wheat {age=7} at (" + crop.getX() + ", " + crop.getY() + ", " + crop.getZ() + ")"));
            run("break " + xyz(crop));
            run("tick 20"); // Dev picks the drops up
        }
        List<String> look = run("look");
        assertTrue(look.getFirst().contains("holding 3 minecraft:wheat \"Blessed "), look.getFirst());
        assertTrue(run("craft minecraft:bread minecraft:wheat minecraft:wheat minecraft:wheat").getFirst().startsWith("crafted: 1 minecraft:bread \"Blessed "));
        assertEquals(List.of("used: CONSUME"), run("use"));
        assertTrue(run("tick 40").contains("[to Dev] Gained 3 EP."));
    }

    @Test
    void droppingTheHeldStackLeavesItInTheLevel() {
        run("give minecraft:bone");
        assertEquals(List.of("dropped: true"), run("drop"));
        List<String> look = run("look");
        assertTrue(look.getFirst().contains("holding nothing"));
        assertTrue(look.contains(String.format("  minecraft:item at (%.1f, %.1f, %.1f), 1 minecraft:bone", dev.getX(), dev.getEyeY() - 0.3, dev.getZ())), look.toString());
    }
}
