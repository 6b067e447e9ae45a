package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.prinevo.moreskills.ability.skill.ultimate.CaedrosGodOfConquestSkill;
import com.github.prinevo.moreskills.client.fx.ClientVfxIds;
import com.github.prinevo.moreskills.client.fx.hellfire.HellfireIdleClient;
import com.github.prinevo.moreskills.client.screen.FeldwayRewardScreen;
import com.github.prinevo.moreskills.handler.FeldwayRewardHandler;
import com.github.prinevo.moreskills.client.screen.IWantLimboScreen;
import com.github.prinevo.moreskills.limbo.IWantLimboData;
import com.github.prinevo.moreskills.limbo.IWantLimboRoom;
import com.github.prinevo.moreskills.registry.skill.AllSkills;
import com.github.prinevo.moreskills.registry.skill.ShadeSkills;
import com.github.prinevo.moreskills.world.entity.BerettaEntity;
import com.github.prinevo.moreskills.world.entity.FeldwayAwakenedEntity;
import com.github.prinevo.moreskills.world.entity.FeldwayEntity;
import com.github.prinevo.moreskills.world.entity.TheCoordinateEntity;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.TransformingLauncher;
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
        Files.writeString(game.resolve("config/tensuramoreskills-entities.toml"), "[feldway.attributes]\nmaxHealth = 500\n"
                + "[awakened_feldway]\nawakenedMaxHealth = 60.0\nmaxDamagePerSecondPercent = 1.0\nmaxDamagePerHitPercent = 1.0\nemergencyDamagePercent = 1.0\n");
        Files.writeString(game.resolve("config/tensuramoreskills-races.toml"),
                "[blood_monarch.black_communion.black_blood_domain]\nblockInfectionEnabled = true\n");
        dev = Main.start(new ChatCompletionsServer());
    }

    /**
     * Runs the named static method of this class in the program's copy that NeoForge's launch stand-in starts with the mod's
     * mixin config applied, as exec:exec starts the example; the copy starts its own game, with its own Dev, on its first job.
     */
    private static void launched(String job) throws Throwable {
        String gameDir = System.getProperty("fml.gameDir"), chat = System.getProperty("tensuramoreskills.raphael.chatUrl");
        try {
            TransformingLauncher.main(new String[] {Launched.class.getName(), job});
        } finally {
            System.setProperty("fml.gameDir", gameDir);
            System.setProperty("tensuramoreskills.raphael.chatUrl", chat);
        }
    }

    /** The launch target, in the copy. */
    public static final class Launched {
        public static void main(String[] args) throws Throwable {
            if (dev == null) start();
            try {
                StartTest.class.getDeclaredMethod(args[0]).invoke(null);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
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

    /** The player logs out: he leaves the player list and the level, so no later test meets him (nor he its hazards). */
    private static void leave(String name) {
        ServerPlayer player = dev.server.getPlayerList().getPlayerByName(name);
        dev.server.getPlayerList().getPlayers().remove(player);
        player.discard();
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
        return look.stream().filter(line -> line.startsWith("  minecraft:item at (") && blockAt(line).equals(pos))
                .map(line -> line.substring(line.indexOf("), ") + 3)).toList();
    }

    /** The block that a described entity's place is in. */
    private static BlockPos blockAt(String line) {
        String[] c = at(line).replaceAll("[()]", "").split(", ");
        return BlockPos.containing(Double.parseDouble(c[0]), Double.parseDouble(c[1]), Double.parseDouble(c[2]));
    }

    @Test
    void boogieWoogieSwapsDevWithTheZombieAhead() {
        run("energy 1000000000");
        run("learn tensuramoreskills:boogie_woogie");
        String zombie = at(run("spawn minecraft:zombie 5").getFirst());
        String before = at(run("look").getFirst());
        Vec3 from = dev.position();
        assertEquals(List.of("pressed: true"), run("press tensuramoreskills:boogie_woogie 0"));
        List<String> look = run("look");
        assertEquals(zombie, at(look.getFirst()));
        assertTrue(look.contains("  minecraft:zombie at " + before + ", health 20.0/20.0"), look.toString());
        dev.serverLevel().getEntities(dev, dev.getBoundingBox().inflate(16), e -> e.position().distanceToSqr(from) < 0.01).forEach(Entity::discard); // the zombie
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
        forget(dev, "caedros_god_of_conquest"); // its aspect would weigh on Dev's later blows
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
    void devKilledDuringATickRespawnsAtFullHealth() {
        run("spawn tensuramoreskills:feldway_awakened 2");
        List<String> ticks = run("tick 200");
        assertTrue(ticks.stream().anyMatch(l -> l.startsWith("Dev died; respawned at ") && l.endsWith("health 20.0/20.0")), ticks.toString());
        // the boss refuses to be discarded, and it roams far: its chunk unloading takes it away
        dev.serverLevel().getEntities(dev, dev.getBoundingBox().inflate(200), e -> e instanceof FeldwayAwakenedEntity || e instanceof ItemEntity)
                .forEach(e -> e.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK));
        assertTrue(run("look").getFirst().contains(", health 20.0/20.0, "));
    }

    @Test
    void nirvanaReincarnatesDevInsteadOfDying() {
        Vec3 at = dev.position();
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
            dev.teleportTo(dev.serverLevel(), at.x, at.y, at.z, dev.getYRot(), dev.getXRot()); // the new life begins a little above the spawn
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
    void pathsFlashIsDrawnOncePerFrame() {
        run("/pathsflash Dev white 20 0.5");
        run("tick 2");
        assertEquals(1, count(frame(), "(\\d+) fills"));
        run("tick 40");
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
            List<String> grown = run("look");
            assertTrue(grown.contains("  looking at minecraft:wheat {age=7} at (" + crop.getX() + ", " + crop.getY() + ", " + crop.getZ() + ")"), grown.toString());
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
    void samsaraBloomRootsASaplingBesideAZombieStandingOnStone() {
        run("energy 100000000");
        run("learn tensuramoreskills:naberius");
        run("toggle tensuramoreskills:naberius");
        BlockPos zombie = blockAt(run("spawn minecraft:zombie 2").getFirst());
        List<BlockPos> floor = IntStream.range(0, 25).mapToObj(i -> zombie.offset(i % 5 - 2, -1, i / 5 - 2)).toList();
        floor.forEach(pos -> run("place minecraft:stone " + xyz(pos)));
        try {
            run("tick 2");
            run("sneak");
            assertEquals(List.of("pressed: true", "[to Dev] Naberius stance: Crimson Eden Warform"), run("press tensuramoreskills:naberius 0"));
            run("sneak");
            run("tick 2");
            List<String> bloom = run("press tensuramoreskills:naberius 3");
            assertTrue(bloom.stream().anyMatch(line -> line.startsWith("[to Dev] Samsara Bloom roots 1 vessels")), bloom.toString());
        } finally {
            floor.forEach(pos -> { run("place minecraft:air " + xyz(pos)); run("place minecraft:air " + xyz(pos.above())); }); // the stone and the sapling
            run("sneak");
            run("press tensuramoreskills:naberius 0"); // back to the Grave Archive, which takes the Warform's max health away
            run("sneak");
            forget(dev, "naberius");
            dev.removeAllEffects();
            dev.setHealth(dev.getMaxHealth());
            run("tick 20"); // the slain zombie is gone
        }
    }

    @Test
    void hellfiresIdleFlameReachesDevsClientWhileHeStandsStillOnABlockAndEndsOffIt() throws Throwable {
        launched("hellfiresIdleFlameJob");
    }

    /** HellfireLivingMixin's tick sends the flame to Dev's client; HellfireClientTickMixin's client tick keeps and ends it there. */
    static void hellfiresIdleFlameJob() {
        run("energy 1000000");
        run("learn tensuramoreskills:hellfire");
        run("place minecraft:stone " + xyz(dev.blockPosition().below()));
        run("tick 130"); // 100 ticks still on the ground, from the once-a-second look-up
        assertTrue(HellfireIdleClient.active());
        run("move " + dev.getX() + " " + (dev.getY() + 2) + " " + dev.getZ());
        run("tick 20");
        assertFalse(HellfireIdleClient.active());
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
        leave("Warden");
        leave("Alex");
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
        leave("Vlad");
    }

    @Test
    void godlyWorksSearchBoxLeavesOnlyTheMatchingEntries() {
        run("energy 1000000000");
        run("learn tensuramoreskills:godly_scientist");
        assertEquals(List.of("pressed: true", "[screen] GodlyWorkScreen \"\""), run("press tensuramoreskills:godly_scientist 0"));
        List<String> all = run("buttons");
        assertEquals(7, all.size(), all.toString()); // the list's first 7 rows
        Matcher size = Pattern.compile("screen GodlyWorkScreen (\\d+)x(\\d+)").matcher(run("look").getFirst());
        assertTrue(size.find());
        // the search box: 188x14 at the 208x140 panel's (10, 8), the panel centred on the screen
        int left = (Integer.parseInt(size.group(1)) - 208) / 2, top = (Integer.parseInt(size.group(2)) - 140) / 2;
        assertEquals(List.of("mouse: true"), run("mouse " + (left + 20) + " " + (top + 15)));
        run("type excal");
        List<String> found = run("buttons");
        assertFalse(found.isEmpty() || found.equals(all), found.toString());
        assertTrue(found.stream().allMatch(b -> b.toLowerCase(Locale.ROOT).contains("excal")), found.toString());
        assertEquals(List.of("[screen] closed"), run("close"));
        assertSame(dev.inventoryMenu, dev.containerMenu);
        forget(dev, "godly_scientist");
    }

    @Test
    void mitamasOfferingScreenOffersTheAmountTypedIntoItsField() {
        // Dev, on the start's one client, worships Miko, Mitama's god, who joins a step ahead of him, facing him
        String max = run("look").getFirst().replaceAll(".*, magicule [0-9]+/([0-9]+),.*", "$1"); // Dev's energy, given back at the end
        run("energy 5000");
        assertTrue(run("join Miko 1").getFirst().startsWith("joined Miko at "));
        ServerPlayer miko = dev.server.getPlayerList().getPlayerByName("Miko");
        try {
            assertEquals(List.of("learned: true"), run("as Miko learn tensuramoreskills:mitama_faith"));
            run("as Miko energy 10000");
            List<String> invite = run("as Miko press tensuramoreskills:mitama_faith 0"); // mode 0: recruit the one he looks at
            assertTrue(invite.containsAll(List.of("[to Miko] Worship request sent to Dev.", "[to Dev] Miko demands worship. [ACCEPT] [REJECT]")), invite.toString());
            Vec3 far = dev.position().add(dev.getLookAngle().scale(80)); // out of the other tests' sight
            run(String.format(Locale.ROOT, "as Miko move %.1f %.1f %.1f", far.x, far.y, far.z));
            List<String> accepted = run("/mitama accept Miko");
            assertTrue(accepted.getFirst().startsWith("[to Dev] You now worship Miko. Worship value: +"), accepted.toString());
            assertTrue(accepted.contains("[to Dev] Miko calls for an offering. [OPEN OFFERING MENU]"), accepted.toString());
            assertEquals(List.of("[screen] MitamaOfferingScreen \"Mitama Offering\""), run("/mitama offering Miko"));
            assertTrue(run("as Miko look").getFirst().contains(", magicule 9000/10000,")); // the recruit cost 1000
            assertEquals(List.of("mouse: true"), run("mouse 230 212")); // the amount field, which holds Dev's Max MP
            for (int i = 0; i < 10; i++) run("key backspace");
            run("type 1200");
            assertEquals(List.of("6. Take"), run("buttons").subList(5, 6));
            assertEquals(List.of("[to Dev] You donated 1.20K Max MP for +1.20K Worship.", "[screen] closed"), run("button 6"));
            assertTrue(run("as Miko look").getFirst().contains(", magicule 10200/11200,"));
            assertTrue(run("as Miko /mitama status").getFirst().startsWith("[to Miko] Mitama Faith: "));
        } finally {
            dev.closeContainer();
            forget(miko, "mitama_faith"); // one owner at a time (uniqueOwnerData)
            leave("Miko");
            run("energy " + max);
        }
    }

    @Test
    void theGeneEditorStoresASampleWritesItsGenesIntoASyringeThatInjectsAZombie() {
        Inventory inventory = dev.getInventory(); // an empty hotbar, whatever the other tests left; given back at the end
        List<ItemStack> kept = IntStream.range(0, inventory.getContainerSize()).mapToObj(inventory::removeItemNoUpdate).toList();
        List<Entity> there = dev.serverLevel().getEntities(dev, dev.getBoundingBox().inflate(16), e -> true);
        run("energy 1000000000");
        run("learn tensuramoreskills:gene_editor");
        run("tick 20"); // the cooldown of an earlier extraction
        run("spawn minecraft:zombie 12");
        assertEquals(List.of("pressed: true", "[to Dev] Extracted the genes of Zombie."), run("press tensuramoreskills:gene_editor 0"));
        assertEquals(List.of("pressed: true", "[screen] GeneEditorScreen \"Gene Editor\""), run("press tensuramoreskills:gene_editor 1"));
        run("slot 1"); // the sample syringe, from the hotbar's first slot
        assertEquals(List.of("[to Dev] Sample recorded."), run("slot 0")); // its genes go to Dev's archive, the syringe is empty
        assertEquals(List.of("[screen] closed"), run("close")); // the syringe goes back to the hotbar
        run("press tensuramoreskills:gene_editor 1"); // the menu brings the archive to the screen when it opens
        assertEquals(List.of("3. HP", "4. SHP"), run("buttons").subList(2, 4));
        run("slot 1");
        run("slot 0");
        run("button 3"); // HP
        assertEquals(List.of("mouse: true"), run("mouse 220 120")); // the amount box
        run("type 5");
        run("button 8"); // ADD
        assertEquals(List.of("[to Dev] The genes were written into the syringe."), run("button 10")); // WRITE
        run("tick 1");
        List<String> look = run("look");
        assertTrue(look.contains("  slot 0: 1 tensuramoreskills:genetic_syringe") && look.contains("  text \"State: full\" at (340, 90)"), look.toString());
        run("slot 0");
        run("slot 1"); // in Dev's hand
        run("close");
        run("spawn minecraft:zombie 2");
        assertEquals(List.of("used: SUCCESS", "[to Dev] Injected Zombie."), run("use"));
        dev.serverLevel().getEntities(dev, dev.getBoundingBox().inflate(16), e -> !there.contains(e)).forEach(Entity::discard);
        dev.getPersistentData().remove("tensuramoreskills:gene_editor"); // the archive
        forget(dev, "gene_editor");
        IntStream.range(0, kept.size()).forEach(i -> inventory.setItem(i, kept.get(i)));
    }

    @Test
    void slayingTheAwakenedFeldwayLetsDevClaimOneAuthorityOnce() {
        run("give tensuramoreskills:caedros_ashen_halberd");
        run("attack"); // a zombie another test left where Dev stands would be the one Dev looks at
        run("tick 20");
        try {
            run("spawn tensuramoreskills:feldway_awakened 2"); // 60 health, no damage cap (the start's config)
            run("attack");
            run("tick 5");
            List<String> kill = run("attack");
            assertTrue(kill.getFirst().endsWith("health 0.0/60.0") && kill.contains("[screen] FeldwayRewardScreen \"Feldway's Reward\""), kill.toString());
            run("tick 25"); // the cards fly in
            assertEquals(List.of("mouse: true"), run("mouse " + on(run("look"), "Ronova")));
            List<String> claim = run("tick 20"); // the claim goes out after the card's animation
            assertTrue(claim.containsAll(List.of("[to Dev] Feldway's authority has accepted you: Ronova", "[screen] closed")), claim.toString());
            assertTrue(SkillAPI.getSkillsFrom(dev).getSkill(ShadeSkills.RONOVA.get()).isPresent());
            run("spawn tensuramoreskills:feldway_awakened 2");
            run("attack");
            run("tick 5");
            List<String> again = run("attack");
            assertTrue(again.contains("[to Dev] You have already claimed Feldway's reward."), again.toString());
            run("tick 20"); // the body is gone
        } finally {
            if (Minecraft.getInstance().screen instanceof FeldwayRewardScreen) Minecraft.getInstance().setScreen(null);
            dev.serverLevel().getEntitiesOfClass(FeldwayAwakenedEntity.class, dev.getBoundingBox().inflate(200)).forEach(e -> e.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK));
            forget(dev, "ronova"); // one owner at a time (uniqueOwnerData)
            FeldwayRewardHandler.getData(dev.serverLevel()).resetPlayer(dev.getUUID()); // the reward is one time per player
        }
    }

    /** "x y" a few pixels inside the top left of a text the open screen drew, as look lists it. */
    private static String on(List<String> look, String text) {
        String line = look.stream().filter(l -> l.startsWith("  text \"" + text + "\" at (")).findFirst().orElseThrow(() -> new AssertionError(text + " in " + look));
        String[] c = at(line).replaceAll("[()]", "").split(", ");
        return (Integer.parseInt(c[0]) + 4) + " " + (Integer.parseInt(c[1]) + 3);
    }

    /** The boss refuses to be discarded; its chunk unloading takes it away. */
    private static void removeBeretta() {
        dev.serverLevel().getEntitiesOfClass(BerettaEntity.class, dev.getBoundingBox().inflate(200)).forEach(b -> b.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK));
    }

    @Test
    void inTheLimboRoomDevWalksToACardRerollsPicksItAndComesBackWithItsSkill() {
        Vec3 at = dev.position();
        float yaw = dev.getYRot(), pitch = dev.getXRot();
        ItemStack held = dev.getMainHandItem().copy();
        String usedKillers = "TensuraMoreSkillsIWantUsedKillerKeys"; // IWantLimboData's: a killer opens the room once per player
        dev.getPersistentData().remove(usedKillers); // another test's Beretta may have opened it
        run("energy 1000000000");
        run("learn tensuramoreskills:i_want_to_be_just_like_you");
        run("give tensuramoreskills:caedros_ashen_halberd");
        run("attack"); // a zombie another test left where Dev stands would be the one Dev looks at
        run("tick 20");
        run("spawn tensuramoreskills:beretta 1");
        run("tick 1"); // Beretta learns its skills on its first tick
        ResourceLocation picked = null;
        try {
            assertTrue(run("hurt 1000").getFirst().startsWith("tensuramoreskills:beretta hits Dev: hurt true"));
            assertTrue(IWantLimboData.isActive(dev));
            removeBeretta(); // its cards are drawn; left alone, it fights at the spawn Dev comes back to
            BlockPos card = IWantLimboRoom.cardPos(dev, 1), floor = IWantLimboData.limboCenter(dev);
            String under = (card.getX() + 0.5) + ", " + (double) floor.getY() + ", " + (card.getZ() + 0.5);
            assertTrue(run("move " + under.replace(",", "")).getFirst().startsWith("moved at (" + under + ")"));
            assertEquals(List.of("[screen] IWantLimboScreen \"Limbo\""), run("tick 1"));
            List<String> look = run("look");
            assertTrue(look.containsAll(List.of("  text \"LIMBO\" at (199, 3)", "  text \"Choose only by colour. The truth is hidden.\" at (85, 19)")), look.toString());
            assertEquals(List.of("mouse: true", "[screen] IWantLimboScreen \"Limbo\""), run("mouse " + on(look, "Reroll: 3"))); // the redrawn cards' menu
            run("tick 1");
            List<IWantLimboData.StoredCard> cards = IWantLimboData.cards(dev);
            assertEquals(cards, ((IWantLimboScreen) Minecraft.getInstance().screen).getMenu().getCards());
            assertTrue(run("look").contains("  text \"The unseen fates are rearranging.\" at (115, 19)"));
            run("tick 45"); // the shuffle
            look = run("look");
            assertTrue(look.contains("  text \"Reroll: 2\" at (187, 207)"), look.toString());
            picked = cards.getFirst().skill();
            String name = SkillAPI.getSkillRegistry().get(picked).getName().getString();
            assertEquals(List.of("mouse: true", "[to Dev] You learned " + name + "."), run("mouse " + on(look, "?"))); // the first card
            run("tick 40"); // the card turns face up
            look = run("look");
            assertTrue(look.contains("  text \"The chosen fate unveils itself.\" at (121, 19)") && look.stream().anyMatch(l -> l.startsWith("  text \"" + name + "\" at (")), look.toString());
            List<String> back = run("tick 30"); // the reveal's 60 ticks (cardRevealTicks) run out
            assertTrue(back.containsAll(List.of("[to Dev] You come back from Limbo.", "[screen] closed")), back.toString());
            assertTrue(run("look").getFirst().startsWith("Dev in minecraft:overworld at (0.5, 64.0, 0.5), health 5.0/20.0,"));
            assertTrue(dev.isAlive() && !IWantLimboData.isActive(dev) && !IWantLimboRoom.isInsideRoom(dev.serverLevel(), dev.blockPosition()));
            assertTrue(SkillAPI.getSkillsFrom(dev).getSkill(picked).isPresent());
        } finally {
            removeBeretta();
            if (IWantLimboData.isActive(dev)) dev.server.getPlayerList().respawn(dev, false, Entity.RemovalReason.KILLED);
            dev.closeContainer();
            if (picked != null) SkillAPI.getSkillsFrom(dev).forgetSkill(picked);
            forget(dev, "i_want_to_be_just_like_you");
            dev.getPersistentData().remove(usedKillers);
            dev.setItemInHand(InteractionHand.MAIN_HAND, held);
            dev.setHealth(dev.getMaxHealth());
            dev.invulnerableTime = 0; // the revived body's grace
            dev.teleportTo(dev.serverLevel(), at.x, at.y, at.z, yaw, pitch); // back where the other tests expect Dev
        }
    }

    @Test
    void theNirvanaArchiveShowsTheLastLifeFindsRenamesItAndMigratesItsSkill() {
        // a life that learns only these two (the reincarnation takes every skill anyway), so they are the archive's two rows
        List.copyOf(SkillAPI.getSkillsFrom(dev).getLearnedSkills()).forEach(SkillAPI.getSkillsFrom(dev)::forgetSkill);
        List<Entity> zombies = dev.serverLevel().getEntities(dev, dev.getBoundingBox().inflate(16), e -> e.getType() == EntityType.ZOMBIE);
        Vec3 at = dev.position();
        run("learn tensuramoreskills:nirvana");
        run("learn tensuramoreskills:green_thumb");
        run("tick 24000"); // a day lived: a shorter life earns no karma
        run("spawn minecraft:zombie 2");
        try {
            assertTrue(run("hurt 1000").contains("[to Dev] You were reincarnated."));
            assertTrue(SkillAPI.getSkillsFrom(dev).getSkill(AllSkills.GREEN_THUMB.get()).isEmpty()); // a new life begins without it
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
            assertTrue(SkillAPI.getSkillsFrom(dev).getSkill(AllSkills.GREEN_THUMB.get()).isPresent()); // a full skill again
            assertEquals(List.of("mouse: true", "[screen] closed"), run("mouse 440 8"));
        } finally {
            if (dev.containerMenu != dev.inventoryMenu) run("close");
            List.copyOf(SkillAPI.getSkillsFrom(dev).getLearnedSkills()).forEach(SkillAPI.getSkillsFrom(dev)::forgetSkill); // Nirvana's archive goes with it
            dev.serverLevel().getEntities(dev, dev.getBoundingBox().inflate(16), e -> e.getType() == EntityType.ZOMBIE && !zombies.contains(e)).forEach(Entity::discard);
            run("tick 100"); // the reincarnated body's grace from damage runs out
            dev.teleportTo(dev.serverLevel(), at.x, at.y, at.z, dev.getYRot(), dev.getXRot()); // the new life begins a little above the spawn
        }
    }
}
