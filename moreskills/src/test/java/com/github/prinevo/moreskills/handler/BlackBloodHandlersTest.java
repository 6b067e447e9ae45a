/*
 * Exercises the Black Blood domain, conquest, ecology and Black Communion handlers in the shared
 * test level. Each test builds altars, ground and mobs at its own far coordinates, ticks the
 * level, and reads back the saved domain and conquest data. Block infection is forced on for each
 * test, and the after-each step restores it, clears every altar the test placed, and prunes the
 * domain data. Several tests change other config values for a while and put them back in finally
 * blocks, because the config and the level data outlast a single test.
 */
package com.github.prinevo.moreskills.handler;

import static org.junit.jupiter.api.Assertions.*;

import com.github.prinevo.moreskills.TestGame;
import com.github.prinevo.moreskills.configs.MoreskillsRaceConfig;
import com.github.prinevo.moreskills.registry.block.ModBlocks;
import com.github.prinevo.moreskills.registry.race.MoreskillsRaces;
import io.github.manasmods.manascore.race.api.RaceAPI;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The Black Blood domain, conquest, ecology and communion handlers, far from other tests (x, z >= 20000). */
class BlackBloodHandlersTest {
    /**
     * This config section is shared by the whole run, so every change made here must be undone.
     */
    private static final MoreskillsRaceConfig.BlackCommunion CFG = MoreskillsRaceConfig.get().BlackCommunion;
    /**
     * Holds the flag value from before each test so that restore() can put it back.
     */
    private boolean wasEnabled;
    /**
     * JUnit makes a new instance for each test by default, so this list holds only the current
     * test's altars.
     */
    private final List<BlockPos> altars = new java.util.ArrayList<>();

    @BeforeEach
    void enable() {
        wasEnabled = CFG.blockInfectionEnabled.get();
        // The handlers checked here act only with block infection on, as the tests that switch it
        // off show.
        CFG.blockInfectionEnabled.set(true);
    }

    @AfterEach
    void restore() {
        CFG.blockInfectionEnabled.set(wasEnabled);
        BlackBloodDomainData domain = BlackBloodDomainData.get(TestGame.LEVEL);
        // The altar blocks are set to air first so that the pruning calls below find them missing.
        altars.forEach(p -> TestGame.LEVEL.setBlock(p, Blocks.AIR.defaultBlockState(), 3));
        domain.removeMissingAltars(TestGame.LEVEL, ModBlocks.BLOOD_ALTAR.get());
        domain.removeNodesForMissingAltars();
    }

    private BlockPos altar(int x, int y, int z, int fuel, int total, int level) {
        BlockPos pos = new BlockPos(x, y, z);
        // Flag 3 updates neighbours and sends the change to clients.
        TestGame.LEVEL.setBlock(pos, ModBlocks.BLOOD_ALTAR.get().defaultBlockState(), 3);
        BlackBloodDomainData domain = BlackBloodDomainData.get(TestGame.LEVEL);
        UUID owner = UUID.randomUUID();
        // The altar is registered first, then overwritten with the chosen fuel, total blood and
        // level under the same random owner.
        domain.addAltar(pos, owner);
        domain.setAltar(pos, new BlackBloodDomainData.AltarData(owner, fuel, total, level));
        altars.add(pos);
        return pos;
    }

    /**
     * Fills an inclusive x/z rectangle at one height with the given state.
     */
    private static void fill(int x0, int y, int z0, int x1, int z1, BlockState state) {
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) TestGame.LEVEL.setBlock(new BlockPos(x, y, z), state, 3);
    }

    /**
     * Returns on the first block of the given type, and returns false only after every position in
     * the inclusive box has been checked.
     */
    private static boolean any(int x0, int y0, int z0, int x1, int y1, int z1, net.minecraft.world.level.block.Block block) {
        for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++)
            if (TestGame.LEVEL.getBlockState(new BlockPos(x, y, z)).is(block)) return true;
        return false;
    }

    private static ServerPlayer fiend(String name, double x, double y, double z, io.github.manasmods.manascore.race.api.ManasRace race) {
        ServerPlayer p = TestGame.player(name);
        p.setPos(x, y, z);
        RaceAPI.getRaceFrom(p).setRace(race, false);
        // The race and 500 blood are set on the player directly, with no skill press or event
        // involved.
        BloodfiendData.setBlood(p, 500);
        return p;
    }

    private static Zombie zombie(double x, double y, double z, float health) {
        Zombie zombie = EntityType.ZOMBIE.create(TestGame.LEVEL);
        // The base max health is raised first, because setHealth clamps to the current maximum.
        zombie.getAttribute(Attributes.MAX_HEALTH).setBaseValue(health);
        zombie.setHealth(health);
        zombie.setPos(x, y, z);
        TestGame.LEVEL.addFreshEntity(zombie);
        return zombie;
    }

    // ---- BlackBloodDomainHandler ----

    @Test
    void domainChunkHurtsEnemiesPaysTheirDeathToTheAltarAndHealsBloodfiends() {
        BlackBloodDomainData domain = BlackBloodDomainData.get(TestGame.LEVEL);
        BlockPos altar = altar(20008, 64, 20008, 0, 100, 0);
        BlockPos here = new BlockPos(20004, 64, 20004);
        // Marks the chunk containing here as domain ground, and the value read back becomes the
        // baseline for the sacrifice bonus.
        domain.addChunkValue(here, 100, 1_000);
        int value = domain.getChunkValue(here);
        // A 1000-health zombie survives one domain hit, a 50-health one does not, and a Bloodfiend
        // at 1 health shows the heal.
        Zombie tough = zombie(20004, 64, 20004, 1000F);
        Zombie weak = zombie(20005, 64, 20005, 50F);
        ServerPlayer fiend = fiend("DomainFiend", 20006, 64, 20006, MoreskillsRaces.BLOODFIEND.get());
        fiend.setHealth(1F);

        // 80 ticks make one domain period, so the tough zombie should read 1000 − 80 = 920.
        TestGame.tick(80);
        assertEquals(920F, tough.getHealth(), 1e-3, "80 domain damage once per 80 ticks");
        // The weak zombie dies from the same hit, and that kill is what the altar (100 to 102) and
        // the chunk (+18) are paid for.
        assertFalse(weak.isAlive());
        assertEquals(102, domain.getAltar(altar).totalBlood(), "the domain kill pays 2 blood to the altar");
        assertEquals(value + 18, domain.getChunkValue(here), "and adds the sacrifice bonus to the chunk");
        assertTrue(fiend.getHealth() > 1F, "a Bloodfiend in the domain is healed");

        // This zombie stands 400 blocks away in both x and z, far from the marked chunk.
        Zombie outside = zombie(20404, 64, 20404, 1000F);
        // Infection stays off for the whole 80-tick period, then comes back on for a single tick
        // before health is checked.
        CFG.blockInfectionEnabled.set(false);
        Zombie off = zombie(20004, 64, 20005, 1000F);
        TestGame.tick(80);
        CFG.blockInfectionEnabled.set(true);
        TestGame.tick(1);
        assertEquals(1000F, outside.getHealth(), "no harm outside domain chunks");
        assertEquals(1000F, off.getHealth(), "nor while block infection is off");
    }

    @Test
    void fuelledAltarInfectsTheGroundAroundIt() {
        // A 21 by 21 grass layer at y 63, centred under the altar.
        fill(20990, 63, 20990, 21010, 21010, Blocks.GRASS_BLOCK.defaultBlockState());
        // The altar gets fuel 400, total 1000 and level 1.
        BlockPos altar = altar(21000, 64, 21000, 400, 1_000, 1);
        // Domain XP also counts the level's conquest totals, so earlier tests may lift this altar to
        // conquest level; conquest (roots) is switched off here to watch the domain spread alone.
        boolean conquest = CFG.conquestEnabled.get();
        CFG.conquestEnabled.set(false);
        // The finally block restores conquest even if ticking throws.
        try {
            TestGame.tick(100);
        } finally {
            CFG.conquestEnabled.set(conquest);
        }
        assertTrue(any(20990, 63, 20990, 21010, 63, 21010, ModBlocks.INFECTED_GRASS.get()), "grass near the altar turned infected");
        assertTrue(BlackBloodDomainData.get(TestGame.LEVEL).getAltar(altar).fuelBlood() < 400, "spreading spends altar fuel");
    }

    // ---- BlackBloodConquestHandler ----

    @Test
    void queuedWorldRootCrawlsFromTheAltarToItsTargetAndInfectsIt() {
        BlackBloodConquestData conquest = BlackBloodConquestData.get(TestGame.LEVEL);
        // A level-5 altar with fuel 5000 and total 50000.
        BlockPos altar = altar(22008, 64, 22008, 5_000, 50_000, 5);
        // A dirt layer at y 50 runs from x 22000 to 22120, under the altar and past the target,
        // for the root to cross.
        fill(22000, 50, 22000, 22120, 22015, Blocks.DIRT.defaultBlockState());
        // Chunk coordinates are block coordinates shifted right by 4: 22104 >> 4 = 1381 and 22008
        // >> 4 = 1375, packed into one long key.
        long target = new ChunkPos(22104 >> 4, 22008 >> 4).toLong();
        // completedRoots is a running total across the run, so the later check compares against
        // this value rather than zero.
        int completed = conquest.completedRoots();
        assertTrue(conquest.addPendingRootLaunch(altar, target, false, false));

        // 400 ticks are given for the launch to open and the root to crawl about 100 blocks east
        // and finish.
        TestGame.tick(400);
        assertNull(conquest.getPendingRootLaunch(target), "the launch was opened");
        assertFalse(conquest.hasRootTargeting(target), "the root arrived and ended");
        assertEquals(completed + 1, conquest.completedRoots());
        // The search boxes follow the line from the altar toward the target chunk near z 22008.
        assertTrue(any(22050, 51, 22004, 22075, 54, 22012, ModBlocks.BLOOD_FLOWER_ROOT.get()), "root blocks lie along the way");
        assertTrue(any(22070, 50, 21995, 22120, 50, 22015, ModBlocks.INFECTED_DIRT.get()), "the arrival area is infected");
    }

    @Test
    void breakingAConquestBlockAddsInfectionPressureAndPlayersNearTheDomainAreRemembered() {
        BlackBloodConquestData conquest = BlackBloodConquestData.get(TestGame.LEVEL);
        altar(23008, 64, 23008, 1_000, 50_000, 5);
        ServerPlayer breaker = TestGame.player("RootBreaker");
        BlockPos pos = new BlockPos(23100, 64, 23100);
        int before = conquest.getChunkInfectionPressure(pos);
        // Posts a break event on the NeoForge bus as if breaker mined infected dirt, which adds 25
        // pressure to that chunk.
        NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(TestGame.LEVEL, pos, ModBlocks.INFECTED_DIRT.get().defaultBlockState(), breaker));
        assertEquals(before + 25, conquest.getChunkInfectionPressure(pos));
        // The same position broken as plain dirt leaves the pressure unchanged.
        NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(TestGame.LEVEL, pos, Blocks.DIRT.defaultBlockState(), breaker));
        assertEquals(before + 25, conquest.getChunkInfectionPressure(pos), "plain blocks add nothing");

        // PlayerTick: a player standing in a domain chunk by a crafting table leaves base heat there.
        BlockPos home = new BlockPos(23204, 64, 23204);
        // Marks the chunk of home as domain ground so the resident stands inside the domain.
        BlackBloodDomainData.get(TestGame.LEVEL).addChunkValue(home, 100, 1_000);
        TestGame.LEVEL.setBlock(home, Blocks.CRAFTING_TABLE.defaultBlockState(), 3);
        ServerPlayer resident = TestGame.player("DomainResident");
        // A large health pool keeps the resident alive through the 200 ticks below.
        resident.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
        resident.setHealth(1000F); // the domain hurts non-Bloodfiends
        resident.setPos(23204.5, 64, 23204.5);
        int heat = conquest.getChunkBaseHeat(home);
        // 200 player ticks next to the crafting table raise the base heat by at least 35.
        TestGame.tick(200);
        assertTrue(conquest.getChunkBaseHeat(home) >= heat + 35, "heat " + conquest.getChunkBaseHeat(home));
    }

    @Test
    void conquestWaitsForAnAltarOfTheRequiredDomainLevel() {
        BlackBloodConquestData conquest = BlackBloodConquestData.get(TestGame.LEVEL);
        altar(24008, 64, 24008, 1_000, 50_000, 5);
        var required = CFG.conquestRequiredDomainLevel;
        int was = required.get();
        BlockPos pos = new BlockPos(24100, 64, 24100);
        int before = conquest.getChunkInfectionPressure(pos);
        // Requiring domain level 100 puts the level-5 altar below the bar.
        required.set(100);
        try {
            // The break event is posted while the higher requirement holds, and the finally block
            // restores it either way.
            NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(TestGame.LEVEL, pos, ModBlocks.INFECTED_DIRT.get().defaultBlockState(), TestGame.player("WeakBreaker")));
        } finally {
            required.set(was);
        }
        assertEquals(before, conquest.getChunkInfectionPressure(pos), "no altar reaches the required level");
    }

    // ---- black_communion conquest modes ----

    private static ServerPlayer progenitor(String name, double x, double y, double z) {
        ServerPlayer p = fiend(name, x, y, z, MoreskillsRaces.CRIMSON_PROGENITOR.get());
        TestGame.skills(p).learnSkill(TestGame.skill("black_communion"));
        return p;
    }

    /**
     * Presses and releases black_communion in the given mode, then returns the newest chat message
     * if the press sent one, or an empty string if not.
     */
    private static String press(ServerPlayer p, int mode) {
        // The message count before the press tells a new reply apart from the old ones.
        int seen = p.messages.size();
        TestGame.skills(p).handleSkillPress(TestGame.skill("black_communion"), 0, mode);
        TestGame.skills(p).handleSkillRelease(0);
        return p.messages.size() > seen ? p.messages.get(p.messages.size() - 1).getString() : "";
    }

    @Test
    void blackCommunionConquestModesIssueTheirCommands() {
        BlackBloodConquestData conquest = BlackBloodConquestData.get(TestGame.LEVEL);
        BlockPos altar = altar(25008, 64, 25008, 5_000, 90_000, 5);
        fill(24990, 63, 24990, 25030, 25030, Blocks.DIRT.defaultBlockState());
        ServerPlayer lord = progenitor("ConquestLord", 25010.5, 64, 25010.5);
        var inst = TestGame.skills(lord).getSkill(TestGame.skill("black_communion")).orElseThrow();

        // conquest_mark: the looked-at chunk gets base heat.
        lord.setXRot(90F);
        BlockPos below = new BlockPos(25010, 63, 25010);
        int heat = conquest.getChunkBaseHeat(below);
        String mark = press(lord, 1);
        assertTrue(mark.startsWith("Command accepted: conquest target marked at chunk "), mark);
        // The mark raises base heat by at least 400.
        assertTrue(conquest.getChunkBaseHeat(below) >= heat + 400);
        // Mode 1 is now on cooldown.
        assertTrue(inst.onCoolDown(1));

        // world_root: a root opens under the altar and hunts the looked-at chunk.
        lord.setXRot(0F);
        TestGame.LEVEL.setBlock(new BlockPos(25010, 65, 25060), Blocks.STONE.defaultBlockState(), 3);
        long target = new ChunkPos(new BlockPos(25010, 65, 25060)).toLong();
        assertEquals("Command accepted: World Root opened for free. It will spend altar or bloom blood only while crawling.", press(lord, 2));
        assertTrue(conquest.hasRootTargeting(target));
        // Mode 4 is refused for a chunk that already has a root aimed at it.
        assertTrue(press(lord, 4).startsWith("Command refused"), "siege_bloom: that chunk is already hunted");

        // blood_tide: a relay node opens on the ground nearby.
        assertFalse(any(24990, 63, 24990, 25030, 63, 25030, ModBlocks.INFECTED_DIRT.get()));
        assertTrue(press(lord, 3).startsWith("Command accepted: Blood Tide opened a relay node"));
        assertTrue(any(24990, 63, 24990, 25030, 63, 25030, ModBlocks.INFECTED_DIRT.get()), "the tide infects the ground around");

        // world_heart: pulses an existing heart.
        BlockPos oldHeart = conquest.worldHeartPos();
        BlockPos heart = new BlockPos(25020, 64, 25020);
        TestGame.LEVEL.setBlock(heart, ModBlocks.BLOOD_WORLD_HEART_CORE.get().defaultBlockState(), 3);
        conquest.setWorldHeartPos(heart);
        try {
            assertTrue(press(lord, 5).startsWith("Command accepted: World Heart pulse commanded"));
        } finally {
            conquest.setWorldHeartPos(oldHeart);
            TestGame.LEVEL.setBlock(heart, Blocks.AIR.defaultBlockState(), 3);
        }

        // harvest_network: takes an eighth of a nearby bloom's blood into growth.
        BlockPos bloom = new BlockPos(25012, 64, 25012);
        // A bloom holding 800 blood: an eighth is 100, which leaves 700.
        conquest.addBloom(bloom, altar, false, 800);
        assertEquals("Command accepted: harvested 100 blood from 1 blooms.", press(lord, 6));
        assertEquals(700, conquest.getBloom(bloom).storedBlood());
        // The bloom and any root aimed at the target chunk are removed so that later tests start
        // without them.
        conquest.removeBloom(bloom);
        // roots() is copied into a list before removeRoot runs, so the loop does not walk a
        // collection it is changing.
        for (var e : List.copyOf(java.util.stream.StreamSupport.stream(conquest.roots().spliterator(), false).toList())) {
            if (e.getValue().targetChunk() == target) conquest.removeRoot(e.getKey());
        }
    }

    @Test
    void conquestModesRefusedForOthersWhenOffOrWithoutAnAltar() {
        ServerPlayer noble = fiend("ConquestNoble", 26000, 64, 26000, MoreskillsRaces.BLOODFIEND.get());
        TestGame.skills(noble).learnSkill(TestGame.skill("black_communion"));
        // A plain Bloodfiend who learned the skill is still refused; only the progenitor race may
        // use it.
        assertEquals("Command refused: only a Crimson Progenitor can use Black Communion.", press(noble, 1));

        ServerPlayer lord = progenitor("ConquestIdle", 26000, 64, 26000);
        // Infection is switched off just for the mode 3 press and switched back on straight after.
        CFG.blockInfectionEnabled.set(false);
        assertEquals("Command refused: block infection is disabled in config.", press(lord, 3));
        CFG.blockInfectionEnabled.set(true);
        var inst = TestGame.skills(lord).getSkill(TestGame.skill("black_communion")).orElseThrow();
        // No blooms exist near x 26000, so mode 6 has nothing to harvest.
        assertEquals("Command refused: no nearby blooms have harvestable blood.", press(lord, 6));
        // Unlike the accepted mark earlier, a refusal leaves mode 6 off cooldown.
        assertFalse(inst.onCoolDown(6), "a refused command sets no cooldown");
    }

    // ---- BlackBloodEcologyHandler ----

    @Test
    void ecologyForceFormsAStructureNearTheWorldHeartAndEvolveRaisesIt() {
        BlackBloodConquestData conquest = BlackBloodConquestData.get(TestGame.LEVEL);
        BlockPos oldHeart = conquest.worldHeartPos();
        BlockPos heart = new BlockPos(27008, 60, 27008);
        // A stone layer at y 64 over the heart's area, with the heart core four blocks below it at
        // y 60.
        fill(27000, 64, 27000, 27015, 27015, Blocks.STONE.defaultBlockState());
        TestGame.LEVEL.setBlock(heart, ModBlocks.BLOOD_WORLD_HEART_CORE.get().defaultBlockState(), 3);
        altar(27040, 64, 27008, 5_000, 50_000, 5);
        ServerPlayer op = TestGame.player("EcologyForcer");
        op.setPos(27008, 65, 27008);
        conquest.setWorldHeartPos(heart);
        try {
            // The structure count is taken before the force pass so the check can be relative.
            int count = structures(op);
            List<String> out = TestGame.command(op, "blackblood ecology force");
            assertTrue(out.getFirst().startsWith("Ecology force pass queued 1 build(s). FORMED"), out.toString());
            assertEquals(count + 1, structures(op));
            List<String> status = TestGame.command(op, "blackblood ecology");
            // The fifth status line holds the last build state.
            assertTrue(status.get(4).startsWith("Last build state: FORMED"), status.get(4));

            // evolve raises a structure to E1, which then shows up in list.
            List<String> evolved = TestGame.command(op, "blackblood ecology evolve");
            assertTrue(evolved.getFirst().startsWith("Evolved ") && evolved.getFirst().contains(" to E1 at "), evolved.toString());
            assertTrue(TestGame.command(op, "blackblood ecology list").stream().anyMatch(l -> l.contains(" E1 at ")));
        } finally {
            conquest.setWorldHeartPos(oldHeart);
            TestGame.LEVEL.setBlock(heart, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    /**
     * The count is parsed from the first list line, where the number follows the Ecology
     * structures: prefix.
     */
    private static int structures(ServerPlayer p) {
        String first = TestGame.command(p, "blackblood ecology list").getFirst();
        // Throws NumberFormatException if anything other than digits follows the prefix.
        return Integer.parseInt(first.substring("Ecology structures: ".length()));
    }

    // ---- BlackCommunionHandler ----

    @Test
    void communionPulseInfectsEnemiesAndShieldsLinkedBloodfiends() {
        ServerPlayer lord = progenitor("CommunionPulse", 28000, 64, 28000);
        // Mode 0 toggles the communion: this press awakens it, and the last press in the test ends
        // it.
        assertEquals("Command accepted: Black Communion awakened.", press(lord, 0));
        Zombie enemy = zombie(28003, 64, 28000, 1000F);
        ServerPlayer kin = fiend("CommunionKin", 28002, 64, 28002, MoreskillsRaces.BLOODFIEND.get());
        // 41 ticks let a pulse reach the enemy three blocks away.
        TestGame.tick(41);
        assertTrue(BloodfiendData.hasBloodBrand(enemy), "the pulse infects (brands) enemies in the radius");

        // Damage: a linked bloodfiend takes 10% less; its hits on an infected enemy are boosted.
        kin.invulnerableTime = 0;
        float h = kin.getHealth();
        kin.hurt(TestGame.LEVEL.damageSources().generic(), 10F);
        // A 10-point hit must cost more than 0 and at most 9 health.
        assertTrue(h - kin.getHealth() > 0F && h - kin.getHealth() <= 9F, "took " + (h - kin.getHealth()));
        enemy.invulnerableTime = 0;
        // kin's attack on the branded enemy must deal more than the 10 points given.
        enemy.hurt(TestGame.LEVEL.damageSources().playerAttack(kin), 10F);
        assertTrue(1000F - enemy.getHealth() > 10F, "boosted hit took " + (1000F - enemy.getHealth()));

        // This player stands 500 blocks away, outside any communion.
        ServerPlayer lone = fiend("CommunionLone", 28500, 64, 28500, MoreskillsRaces.BLOODFIEND.get());
        float l = lone.getHealth();
        lone.hurt(TestGame.LEVEL.damageSources().generic(), 10F);
        assertEquals(l - 10F, lone.getHealth(), 1e-3, "no reduction outside the communion");
        press(lord, 0);
        assertFalse(BlackCommunionHandler.isCommunionActive(lord));
    }

    @Test
    void communionRunningOutCollapsesAndClearsItsState() {
        ServerPlayer lord = progenitor("CommunionExpiry", 29000, 64, 29000);
        int duration = CFG.duration.get();
        // The duration is lowered to 20 only for the press and restored right after; the expiry
        // below shows the running communion keeps the lowered value.
        CFG.duration.set(20);
        try {
            assertEquals("Command accepted: Black Communion awakened.", press(lord, 0));
        } finally {
            CFG.duration.set(duration);
        }
        // 25 ticks run past the 20-tick duration.
        TestGame.tick(25);
        assertFalse(BlackCommunionHandler.isCommunionActive(lord));
        // The state lives in the player's persistent data under MoreskillsBlackCommunion, and the
        // collapse must remove that key.
        assertFalse(lord.getPersistentData().contains("MoreskillsBlackCommunion"), "the expiry collapse clears the state");
    }
}
