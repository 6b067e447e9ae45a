package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.prinevo.moreskills.ability.skill.ultimate.CaedrosGodOfConquestSkill;
import com.github.prinevo.moreskills.client.fx.ClientVfxIds;
import com.github.prinevo.moreskills.limbo.IWantLimboData;
import com.github.prinevo.moreskills.limbo.IWantLimboRoom;
import com.github.prinevo.moreskills.registry.skill.AllSkills;
import com.github.prinevo.moreskills.world.entity.BerettaEntity;
import com.github.prinevo.moreskills.world.entity.FeldwayEntity;
import com.github.prinevo.moreskills.world.entity.TheCoordinateEntity;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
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
        Path game = Files.createTempDirectory("tms-start");
        System.setProperty("fml.gameDir", game.toString());
        // config values a user set before the start; the loader reads them and writes the rest of each file
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/tensuramoreskills-entities.toml"), "[feldway.attributes]\nmaxHealth = 500\n");
        Files.writeString(game.resolve("config/tensuramoreskills-races.toml"),
                "[blood_monarch.black_communion.black_blood_domain]\nblockInfectionEnabled = true\n");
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

    private static void forget(ServerPlayer player, String skill) {
        SkillAPI.getSkillsFrom(player).forgetSkill(ResourceLocation.parse("tensuramoreskills:" + skill));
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
    void hostNamesReadAsEnglishInAJob() {
        run("energy 1000000000");
        run("learn tensuramoreskills:gene_editor");
        run("spawn minecraft:zombie 12");
        assertEquals(List.of("pressed: true", "[to Dev] Extracted the genes of Zombie."), run("press tensuramoreskills:gene_editor 0"));
    }

    @Test
    void configFilesAreWrittenAndTheirValuesRead() throws Exception {
        Path config = Path.of(System.getProperty("fml.gameDir"), "config");
        for (String file : List.of("tensuramoreskills-client-vfx.toml", "tensuramoreskills-entities.toml", "tensuramoreskills-grand.toml"))
            assertTrue(Files.exists(config.resolve(file)), file);
        assertTrue(Files.readString(config.resolve("tensuramoreskills-races.toml")).contains("#If true, Black Communion can infect blocks"));
        assertTrue(run("spawn tensuramoreskills:feldway 5").getFirst().endsWith("health 500.0/500.0"));
        assertTrue(run("look").stream().anyMatch(l -> l.startsWith("  tensuramoreskills:feldway") && l.endsWith("health 500.0/500.0")));
        assertTrue(run("/blackblood ecology").get(1).startsWith("Enabled: true |"));
        dev.serverLevel().getEntities(dev, dev.getBoundingBox().inflate(16), e -> e instanceof FeldwayEntity).forEach(e -> e.discard());
    }

    @Test
    void devKilledByAZombieDropsWhatHeHeldAndRespawnsAtSpawn() {
        run("give tensuramoreskills:genetic_syringe");
        run("spawn minecraft:zombie -2"); // behind Dev, out of the other tests' sight
        List<String> hurt = run("hurt 1000");
        assertTrue(hurt.getFirst().startsWith("minecraft:zombie hits Dev: hurt true"), hurt.toString());
        assertTrue(hurt.get(1).startsWith("Dev died; respawned at (0.5, 64.0, 0.5)"), hurt.toString());
        assertEquals(dev.getMaxHealth(), dev.getHealth());
        List<String> look = run("look");
        assertTrue(look.getFirst().contains("holding nothing"), look.getFirst());
        assertTrue(look.stream().anyMatch(l -> l.startsWith("  minecraft:item at ")), look.toString());
    }

    @Test
    void killedByAFoeWithSkillsDevEntersTheLimboRoomAndWalkingUnderACardOpensItsScreen() {
        run("energy 1000000000");
        run("learn tensuramoreskills:i_want_to_be_just_like_you");
        run("learn tensuramoreskills:boogie_woogie");
        run("give tensuramoreskills:caedros_ashen_halberd");
        run("attack"); // a zombie another test left where Dev stands would be the one Dev looks at
        run("tick 20");
        run("spawn tensuramoreskills:beretta 1");
        run("tick 1"); // Beretta learns its skills on its first tick
        try {
            List<String> hurt = run("hurt 1000");
            assertTrue(hurt.getFirst().startsWith("tensuramoreskills:beretta hits Dev: hurt true"), hurt.toString());
            assertTrue(IWantLimboData.isActive(dev) && IWantLimboRoom.isInsideRoom(dev.serverLevel(), dev.blockPosition()), hurt.toString());
            assertEquals(3, IWantLimboData.cards(dev).size());
            run("spawn minecraft:zombie 5"); // Dev takes its place, under the middle card
            assertEquals(List.of("pressed: true"), run("press tensuramoreskills:boogie_woogie 0"));
            assertTrue(run("tick 1").contains("[screen] IWantLimboScreen \"Limbo\""));
        } finally {
            // the boss refuses to be discarded; its chunk unloading takes it away
            dev.serverLevel().getEntitiesOfClass(BerettaEntity.class, dev.getBoundingBox().inflate(200)).forEach(b -> b.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK));
            dev.server.getPlayerList().respawn(dev, false, Entity.RemovalReason.KILLED); // a respawn ends a limbo session
            dev.closeContainer();
        }
    }

    @Test
    void nirvanaReincarnatesDevInsteadOfDying() {
        run("learn tensuramoreskills:nirvana");
        run("spawn minecraft:zombie -2");
        try {
            List<String> hurt = run("hurt 1000");
            assertTrue(hurt.contains("[to Dev] You were reincarnated."), hurt.toString());
            assertFalse(hurt.stream().anyMatch(l -> l.startsWith("died")), hurt.toString());
            assertEquals(dev.getMaxHealth(), dev.getHealth());
        } finally {
            SkillAPI.getSkillsFrom(dev).forgetSkill(AllSkills.NIRVANA.get());
            run("tick 100"); // the reincarnated body's grace from damage runs out
        }
    }

    @Test
    void mahoragasAdaptationMenuListsTheDamageDevTook() {
        run("energy 1000000000");
        run("learn tensuramoreskills:divine_general_mahoraga");
        assertEquals("toggled: true", run("toggle tensuramoreskills:divine_general_mahoraga").getFirst());
        run("spawn minecraft:zombie -2");
        assertTrue(run("hurt 3").getFirst().contains("hurt true"));
        assertEquals(List.of("pressed: true", "[screen] MahoragaAdaptationScreen \"Divine General Mahoraga\""), run("press tensuramoreskills:divine_general_mahoraga 1"));
        assertEquals(List.of("1. Damage (inactive)", "2. Effects", "3. ▲", "4. ▼", "5. OFF"), run("buttons"));
        assertEquals(List.of("[to Dev] Adaptation to mob_attack: on"), run("button 5"));
        run("close");
        run("toggle tensuramoreskills:divine_general_mahoraga");
    }

    @Test
    void theAshenHalberdKillsAZombieInOneHit() {
        run("give tensuramoreskills:genetic_syringe");
        run("tick 1"); // an item change, so the halberd's modifiers go on whatever the hand held before
        run("give tensuramoreskills:caedros_ashen_halberd");
        run("spawn minecraft:zombie 1");
        List<String> attack = run("attack"); // the zombie Dev looks at (another test's may stand nearer)
        assertTrue(attack.getFirst().startsWith("attacked minecraft:zombie at ") && attack.getFirst().endsWith(", health 0.0/20.0"), attack.toString());
        assertTrue(run("look").contains("  " + attack.getFirst().substring("attacked ".length())));
        run("tick 20"); // the body is gone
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
        dev.serverLevel().getEntities(dev, dev.getBoundingBox().inflate(16), e -> e instanceof TheCoordinateEntity).forEach(Entity::discard);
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
        forget(dev, "asmoday"); // one owner at a time (uniqueOwnerData)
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
        assertTrue(run("as Warden look").getFirst().contains(", holding 1 tensuramoreskills:asmoday_prison_cube "));
        assertEquals(List.of("used: SUCCESS", "[to Warden] The Five-Hundred-Year Closed Space has opened."), run("as Warden use"));
        assertTrue(run("as Alex look").getFirst().startsWith("Alex in minecraft:overworld "));
        forget(dev.server.getPlayerList().getPlayerByName("Warden"), "asmoday"); // one owner at a time (uniqueOwnerData)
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

    @Test
    void theNirvanaArchiveShowsTheLastLifeFindsRenamesItAndMigratesItsSkill() {
        // a life that learns only these two (the reincarnation takes every skill anyway), so they are the archive's two rows
        List.copyOf(SkillAPI.getSkillsFrom(dev).getLearnedSkills()).forEach(SkillAPI.getSkillsFrom(dev)::forgetSkill);
        List<Entity> zombies = dev.serverLevel().getEntities(dev, dev.getBoundingBox().inflate(16), e -> e.getType() == EntityType.ZOMBIE);
        run("learn tensuramoreskills:nirvana");
        run("learn tensuramoreskills:green_thumb");
        run("tick 24000"); // a day lived: a shorter life earns no karma
        run("spawn minecraft:zombie 2");
        try {
            assertTrue(run("hurt 1000").contains("[to Dev] You were reincarnated."));
            assertEquals(List.of("pressed: true", "[screen] NirvanaArchiveScreen \"Nirvana Archive\""), run("press tensuramoreskills:nirvana 0"));
            run("tick 1");
            List<String> look = run("look");
            assertTrue(look.containsAll(List.of("  text \"NIRVANA ARCHIVE\" at (169, 5)", "  text \"Reincarnatio…\" at (-9, 55)")), look.toString());
            assertEquals(List.of("mouse: true"), run("mouse 150 25")); // the search box
            run("type zzz");
            run("tick 1");
            assertTrue(run("look").contains("  text \"No archived lives\" at (163, 118)"));
            for (int i = 0; i < 3; i++) run("key backspace");
            run("type green"); // a skill of that life
            run("tick 1");
            assertTrue(run("look").contains("  text \"Reincarnatio…\" at (-9, 55)"));
            run("mouse 40 100"); // the life's card opens its detail
            run("tick 1"); // the frame that shows the rename box
            run("mouse 200 25");
            for (int i = 0; i < "Reincarnation 1".length(); i++) run("key backspace");
            run("type First life");
            assertEquals(List.of("key: true", "[screen] NirvanaArchiveScreen \"Nirvana Archive\""), run("key enter"));
            run("tick 1");
            assertTrue(run("look").contains("  text \"First life\" at (-9, 55)"));
            run("energy 1000000"); // binding a mode to Nirvana costs magicule
            for (int mode = 0; mode < 3; mode++) { // each of Green Thumb's modes: card, skill row, mode, Migrate
                run("mouse 40 100");
                run("tick 1");
                run("mouse 200 93");
                run("mouse 410 " + (100 + 20 * mode));
                assertEquals(List.of("mouse: true", "[screen] NirvanaArchiveScreen \"Nirvana Archive\""), run("mouse 410 215"));
            }
            run("tick 1");
            assertTrue(run("look").contains("  text \"✦ Archive Completed ✦\" at (151, 45)"));
            assertEquals(List.of("learned: false"), run("learn tensuramoreskills:green_thumb")); // a full skill again
            assertEquals(List.of("mouse: true", "[screen] closed"), run("mouse 440 8"));
        } finally {
            if (dev.containerMenu != dev.inventoryMenu) run("close");
            List.copyOf(SkillAPI.getSkillsFrom(dev).getLearnedSkills()).forEach(SkillAPI.getSkillsFrom(dev)::forgetSkill); // Nirvana's archive goes with it
            dev.serverLevel().getEntities(dev, dev.getBoundingBox().inflate(16), e -> e.getType() == EntityType.ZOMBIE && !zombies.contains(e)).forEach(Entity::discard);
            run("tick 100"); // the reincarnated body's grace from damage runs out
        }
    }
}
