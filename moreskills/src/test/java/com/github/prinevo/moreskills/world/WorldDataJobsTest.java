/*
 * Exercises server-side jobs that live in the world and its data, on the shared TestGame level. It
 * covers infected blocks feeding chunk domain values, a broken bloom core clearing its area, the
 * holy aura's bonus hit, Elder Bloodfiend progress weighted from config, and the registered config
 * files and their sections. It also covers the unique-owner JSON file and a save-and-reload round
 * trip for each SavedData. Tests that change config values or the world save the old state and
 * restore it in finally. Each test works far out on the x axis, near 9.5 million, so their blocks
 * and entities stay apart.
 */
package com.github.prinevo.moreskills.world;

import static org.junit.jupiter.api.Assertions.*;

import com.github.prinevo.moreskills.TestGame;
import com.github.prinevo.moreskills.client.fx.ClientVfxIds;
import com.github.prinevo.moreskills.configs.MoreskillsRaceConfig;
import com.github.prinevo.moreskills.handler.*;
import com.github.prinevo.moreskills.registry.block.ModBlocks;
import com.github.prinevo.moreskills.registry.effect.ModMobEffects;
import com.github.prinevo.moreskills.registry.race.MoreskillsRaces;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.race.template.DefaultRace;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.nio.file.*;
import java.util.*;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.*;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.*;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.*;
import net.neoforged.neoforge.event.level.BlockEvent;
import org.junit.jupiter.api.Test;

/** Black Blood blocks, races' evolution requirements, configs, and the files and SavedData the mod keeps. */
class WorldDataJobsTest {
    /**
     * The Black Communion race config is shared by the tests below, which set its values at
     * runtime and restore them afterwards.
     */
    private static final MoreskillsRaceConfig.BlackCommunion CFG = MoreskillsRaceConfig.get().BlackCommunion;

    /** The host's random tick: the block's own randomTick (the stand-in level doesn't pick blocks at random). */
    private static void randomTick(BlockPos pos) throws Exception {
        BlockState state = TestGame.LEVEL.getBlockState(pos);
        // Looked up on BlockBehaviour, where randomTick is declared; invoke still dispatches to
        // the block's own override.
        Method m = BlockBehaviour.class.getDeclaredMethod("randomTick", BlockState.class, ServerLevel.class, BlockPos.class, RandomSource.class);
        // randomTick is protected, so reflection needs access turned on before the call.
        m.setAccessible(true);
        m.invoke(state.getBlock(), state, TestGame.LEVEL, pos, TestGame.LEVEL.random);
    }

    private static Zombie zombie(double x) {
        Zombie z = EntityType.ZOMBIE.create(TestGame.LEVEL);
        // Each zombie stands at y 64 and z 0.5, and callers pick an x near the block or player
        // under test.
        z.setPos(x, 64, 0.5);
        // Added to the level so it takes part like a spawned mob; callers discard it when done.
        TestGame.LEVEL.addFreshEntity(z);
        return z;
    }

    // ---- Black Blood blocks

    @Test
    void infectedBlocksRaiseTheirChunksDomainValueAndMireHurtsOnlyOutsiders() throws Exception {
        // The old switch value is restored in finally so other tests see the configured state.
        boolean was = CFG.blockInfectionEnabled.get();
        BlackBloodDomainData domain = BlackBloodDomainData.get(TestGame.LEVEL);
        List<Block> infected = List.of(ModBlocks.INFECTED_GRASS.get(), ModBlocks.INFECTED_LEAVES.get(), ModBlocks.INFECTED_DIRT.get(),
                ModBlocks.INFECTED_WOOD.get(), ModBlocks.BLACK_BLOOD_MIRE.get());
        try {
            CFG.blockInfectionEnabled.set(true);
            for (int i = 0; i < infected.size(); i++) {
                // Blocks sit 32 apart on x, which is two chunks, and 9,510,000 is a multiple of
                // 16, so each block starts its own chunk and each chunk value reflects only that
                // block's tick.
                BlockPos pos = new BlockPos(9_510_000 + 32 * i, 64, 0);
                TestGame.LEVEL.setBlock(pos, infected.get(i).defaultBlockState(), 3);
                int before = domain.getChunkValue(pos);
                randomTick(pos);
                // One random tick must add exactly one domainChunkValuePerBlock step to that
                // block's chunk.
                assertEquals(before + CFG.domainChunkValuePerBlock.get(), domain.getChunkValue(pos), infected.get(i) + " spreads the domain");
            }
            // Index 4 is the mire placed in the loop, at x 9,510,128.
            BlockPos mire = new BlockPos(9_510_000 + 32 * 4, 64, 0);
            Zombie walker = zombie(mire.getX() + 0.5);
            float health = walker.getHealth();
            // stepOn is called directly, so the result does not depend on the zombie actually
            // walking onto the block.
            ModBlocks.BLACK_BLOOD_MIRE.get().stepOn(TestGame.LEVEL, mire, TestGame.LEVEL.getBlockState(mire), walker);
            assertTrue(walker.getHealth() < health, "the mire hurts a stranger stepping on it");
            ServerPlayer fiend = TestGame.player("MireFiend");
            // The Bloodfiend race is what sets this player apart from the zombie for the mire.
            RaceAPI.getRaceFrom(fiend).setRace(MoreskillsRaces.BLOODFIEND.get(), false);
            ModBlocks.BLACK_BLOOD_MIRE.get().stepOn(TestGame.LEVEL, mire, TestGame.LEVEL.getBlockState(mire), fiend);
            // A new player starts at full health, so any damage would show as health below max.
            assertEquals(fiend.getMaxHealth(), fiend.getHealth(), "but not a Bloodfiend");
            walker.discard();

            // The grass from index 0 is reused, and its chunk value after the first tick becomes
            // the new baseline.
            CFG.blockInfectionEnabled.set(false);
            BlockPos grass = new BlockPos(9_510_000, 64, 0);
            int before = domain.getChunkValue(grass);
            randomTick(grass);
            assertEquals(before, domain.getChunkValue(grass), "nothing spreads while infection is off");
        } finally {
            CFG.blockInfectionEnabled.set(was);
            // Clears all five positions, the mire included, whether or not an assertion failed.
            for (int i = 0; i < infected.size(); i++) TestGame.LEVEL.setBlock(new BlockPos(9_510_000 + 32 * i, 64, 0), Blocks.AIR.defaultBlockState(), 3);
        }
    }

    @Test
    void breakingABloodFlowerCoreCollapsesItsBloom() {
        BlackBloodDomainData domain = BlackBloodDomainData.get(TestGame.LEVEL);
        BlackBloodConquestData conquest = BlackBloodConquestData.get(TestGame.LEVEL);
        // The altar sits 40 blocks along z from the core, outside the dirt cube, which spans z -18
        // to 18.
        BlockPos altar = new BlockPos(9_520_000, 64, 40);
        TestGame.LEVEL.setBlock(altar, ModBlocks.BLOOD_ALTAR.get().defaultBlockState(), 3);
        UUID owner = UUID.randomUUID();
        domain.addAltar(altar, owner);
        // setAltar replaces the record addAltar made with one holding the same owner and the given
        // values.
        domain.setAltar(altar, new BlackBloodDomainData.AltarData(owner, 1_000, 50_000, 5));
        BlockPos core = new BlockPos(9_520_000, 64, 0);
        // Fills a 37 by 13 by 37 cube, 17,797 blocks, with infected dirt around the core so the
        // collapse has blocks to clear.
        for (int x = -18; x <= 18; x++) for (int y = -4; y <= 8; y++) for (int z = -18; z <= 18; z++)
            TestGame.LEVEL.setBlock(core.offset(x, y, z), ModBlocks.INFECTED_DIRT.get().defaultBlockState(), 3);
        // The core overwrites the dirt at the centre after the fill.
        TestGame.LEVEL.setBlock(core, ModBlocks.BLOOD_FLOWER_CORE.get().defaultBlockState(), 3);
        // Registers the bloom at the core and ties it to the altar, so the break can be matched to
        // it.
        conquest.addBloom(core, altar, false, 800);
        boolean was = CFG.blockInfectionEnabled.get();
        CFG.blockInfectionEnabled.set(true);
        try {
            // Posting the event only notifies listeners, as a player's break would; any change to
            // the bloom or the blocks comes from the mod's handler.
            NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(TestGame.LEVEL, core, TestGame.LEVEL.getBlockState(core), TestGame.player("BloomBreaker")));
            assertNull(conquest.getBloom(core), "the bloom is gone");
            int cleared = 0;
            // Counts air anywhere in the cube, the core's own position included.
            for (int x = -18; x <= 18; x++) for (int y = -4; y <= 8; y++) for (int z = -18; z <= 18; z++)
                if (TestGame.LEVEL.getBlockState(core.offset(x, y, z)).isAir()) cleared++;
            // Out of 17,797 dirt blocks, the check passes only when 50 to 110 are air.
            assertTrue(cleared >= 50 && cleared <= 110, "its surroundings collapse, at most 110 blocks: " + cleared);
        } finally {
            CFG.blockInfectionEnabled.set(was);
            // Returns the whole cube to air, and then the altar block.
            for (int x = -18; x <= 18; x++) for (int y = -4; y <= 8; y++) for (int z = -18; z <= 18; z++)
                TestGame.LEVEL.setBlock(core.offset(x, y, z), Blocks.AIR.defaultBlockState(), 3);
            TestGame.LEVEL.setBlock(altar, Blocks.AIR.defaultBlockState(), 3);
            // Called after the altar block is set to air, so the record added above no longer has
            // its block in the level.
            domain.removeMissingAltars(TestGame.LEVEL, ModBlocks.BLOOD_ALTAR.get());
        }
    }

    // ---- Pendragon auras: Tensura hands each attack to the attacker's DamageAction effects

    @Test
    void pendragonAuraAddsAHolyHitToThePlayersAttack() {
        ServerPlayer knight = TestGame.player("AuraKnight");
        // The foe is placed two blocks along x from the knight.
        knight.setPos(9_550_000, 64, 0);
        Zombie foe = zombie(9_550_002);
        // Cast to DamageAction so onPlayerAttack can be called directly, without a real swing.
        var aura = (io.github.manasmods.tensura.effect.template.DamageAction) ModMobEffects.PENDRAGON_HOLY_AURA.get();
        // true means the normal attack goes ahead, and the bonus hit comes on top of it.
        assertTrue(aura.onPlayerAttack(knight, foe), "the attack itself goes on");
        assertTrue(foe.getHealth() < foe.getMaxHealth(), "with a bonus holy hit");
        float health = knight.getHealth();
        // Attacking oneself still returns true, but the knight's health must not change.
        assertTrue(aura.onPlayerAttack(knight, knight));
        assertEquals(health, knight.getHealth(), "never on oneself");
        foe.discard();
    }

    // ---- Races: weighted evolution requirements from config; the kindred rite on a mob

    @Test
    void elderBloodfiendProgressWeighsBloodAndThrallsFromConfigAndTheRiteTurnsAWeakMob() {
        // The Elder Bloodfiend stats are changed for this test, and all four are restored in
        // finally.
        MoreskillsRaceConfig.BloodfiendStats stats = MoreskillsRaceConfig.get().ElderBloodfiend;
        double ep = stats.epRequirement.get();
        int boss = stats.bossRequirement.get(), blood = stats.bloodRequirement.get(), thralls = stats.mobTurnRequirement.get();
        try {
            // With EP and boss requirements at zero, blood and thralls are the weighted parts, 20
            // and 15 of 35 in the expected values below.
            stats.epRequirement.set(0.0D);
            stats.bossRequirement.set(0);
            stats.bloodRequirement.set(100);
            stats.mobTurnRequirement.set(2);
            ServerPlayer fiend = TestGame.player("ElderHopeful");
            RaceAPI.getRaceFrom(fiend).setRace(MoreskillsRaces.BLOODFIEND.get(), false);
            DefaultRace elder = (DefaultRace) MoreskillsRaces.ELDER_BLOODFIEND.get();
            var from = RaceAPI.getRaceFrom(fiend).getRace().orElseThrow();
            // With no blood drained and no thralls yet, progress is 0.
            assertEquals(0.0F, elder.getEvolutionProgress(from, fiend), 1e-4);
            BloodfiendData.addBloodDrainProgress(fiend, 100);
            // 100 blood of the 100 required fills the blood share: 20 × 100 / 35 ≈ 57.143.
            assertEquals(20F * 100F / 35F, elder.getEvolutionProgress(from, fiend), 1e-3, "blood weighs 20 of 35");

            Zombie healthy = zombie(9_530_000);
            Zombie weak = zombie(9_530_004);
            weak.setHealth(1F);
            // The healthy zombie keeps full health, while the weak one was set to 1 health, which
            // the rite accepts.
            assertFalse(BloodfiendHandler.turnMob(fiend, healthy), "a healthy mob resists the rite");
            assertTrue(BloodfiendHandler.turnMob(fiend, weak));
            // The turned mob records the fiend as its master, and the fiend's thrall count rises
            // to one.
            assertEquals(fiend.getUUID(), BloodfiendData.getMaster(weak).orElseThrow());
            assertEquals(1, BloodfiendData.getTotalThrallsTurned(fiend));
            // One thrall of two fills half the thrall share: 57.143 + 15 × 50 / 35 ≈ 78.571, which
            // equals 100 − 21.429.
            assertEquals(100F - 15F * 100F / 35F / 2F, elder.getEvolutionProgress(from, fiend), 1e-3, "one thrall of two");
            healthy.discard();
            weak.discard();
        } finally {
            stats.epRequirement.set(ep);
            stats.bossRequirement.set(boss);
            stats.bloodRequirement.set(blood);
            stats.mobTurnRequirement.set(thralls);
        }
    }

    // ---- Configs: registered files and their sections

    private static ModConfigSpec spec(String file, ModConfig.Type type) {
        // Forces TestGame initialization so the mod container and its configs exist before the
        // lookup.
        TestGame.LEVEL.getClass();
        // Finds the config by file name alone; the type is asserted afterwards, so a wrong type
        // fails with the file name in the message.
        ModConfig config = ModList.get().getModContainerById("tensuramoreskills").orElseThrow().getConfigs().stream()
                .filter(c -> c.getFileName().equals(file)).findFirst().orElseThrow(() -> new AssertionError(file + " not registered"));
        assertEquals(type, config.getType(), file);
        return (ModConfigSpec) config.getSpec();
    }

    private static Set<String> sections(ModConfigSpec spec) {
        Set<String> top = new HashSet<>();
        // Each value key is a path list, and only its first element is kept, so a key [a, b, c]
        // adds a.
        spec.getValues().keySet().forEach(path -> top.add(path.getFirst()));
        return top;
    }

    @Test
    void configFilesAreRegisteredWithTheirSections() {
        Set<String> races = sections(spec("tensuramoreskills-races.toml", ModConfig.Type.COMMON));
        assertTrue(races.containsAll(List.of("bloodfiend", "elder_bloodfiend", "blood_noble", "blood_monarch", "crimson_progenitor",
                "blood", "blood_arts", "parasite")), races.toString());
        // Black Communion sits inside blood_monarch, with its domain, altar and conquest tables (ecology inside conquest).
        Set<String> communion = new HashSet<>();
        // The full keys are read here because sections keeps only top-level names.
        spec("tensuramoreskills-races.toml", ModConfig.Type.COMMON).getValues().keySet().stream()
                .filter(k -> k.size() > 3 && k.get(0).equals("blood_monarch") && k.get(1).equals("black_communion"))
                .forEach(k -> communion.add(String.join(".", k.subList(2, k.size() - 1))));
        assertTrue(communion.containsAll(List.of("black_blood_domain", "blood_altar", "black_blood_conquest",
                "black_blood_conquest.black_blood_ecology")), communion.toString());
        Set<String> entities = sections(spec("tensuramoreskills-entities.toml", ModConfig.Type.COMMON));
        assertTrue(entities.containsAll(List.of("michael", "feldway", "awakened_feldway", "beretta")), entities.toString());
        // The client VFX file must be registered as a CLIENT config, unlike the two common ones.
        ModConfigSpec vfx = spec("tensuramoreskills-client-vfx.toml", ModConfig.Type.CLIENT);
        Set<List<String>> keys = vfx.getValues().keySet();
        assertTrue(keys.contains(List.of("vfx", "allEffects")));
        // Each id in ClientVfxIds.ALL needs a key that starts at the vfx section and ends in that
        // id, at any depth between.
        for (String id : ClientVfxIds.ALL)
            assertTrue(keys.stream().anyMatch(k -> k.getFirst().equals("vfx") && k.getLast().equals(id)), "no switch for " + id);
    }

    // ---- Files the mod writes: unique owners (JSON in the world's data dir) and SavedData

    @Test
    void uniqueOwnerIsSavedToTheWorldFileAndReadBack() throws Exception {
        ServerPlayer owner = TestGame.player("FileOwner");
        ResourceLocation naberius = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "naberius");
        UniqueOwnerSkillData data = UniqueOwnerSkillData.get(TestGame.SERVER);
        // The JSON is kept under the world's data directory, in the file UniqueOwnerSkillData
        // names.
        Path file = TestGame.SERVER.getWorldPath(LevelResource.ROOT).resolve("data").resolve(UniqueOwnerSkillData.fileName());
        try {
            // Learning the skill writes the claim to the file straight away, which the next line
            // reads.
            assertTrue(TestGame.skills(owner).learnSkill(TestGame.skill("naberius")));
            String json = Files.readString(file);
            assertTrue(json.contains("\"Skill\": \"tensuramoreskills:naberius\"") && json.contains(owner.getUUID().toString()), json);
            // loadNow rereads the file, so the owner checked below comes from what was written.
            data.loadNow();
            assertEquals(owner.getUUID(), data.getOwner(naberius), "read back from the file");

            // A broken file is read as an empty registry, not half-read.
            String kept = Files.readString(file);
            // The JSON is cut off partway through the object, so it cannot parse.
            Files.writeString(file, "{\"Owners\": [ {\"Skill\": \"tensuramoreskills:naberius\", \"Owner\": 42 ");
            data.loadNow();
            assertNull(data.getOwner(naberius));
            // Restoring the kept text and reloading brings the claim back.
            Files.writeString(file, kept);
            data.loadNow();
            assertEquals(owner.getUUID(), data.getOwner(naberius));
        } finally {
            // Forgetting runs even if an assertion failed, so the claim does not outlive the test.
            TestGame.skills(owner).forgetSkill(TestGame.skill("naberius"));
        }
        // Rereading after forgetting shows the claim was removed from the file as well.
        data.loadNow();
        assertNull(data.getOwner(naberius), "forgetting frees the claim in the file too");
    }

    @Test
    void aStoppedServersUniqueOwnersCanBeCollected() throws Exception {
        // No strong local reference to the server is kept; only the weak reference and the call
        // below touch it.
        WeakReference<MinecraftServer> server = new WeakReference<>(new MinecraftServer());
        UniqueOwnerSkillData.get(server.get());
        // Up to 50 GC rounds with 20 ms pauses, about one second in all, stopping as soon as the
        // server is collected.
        for (int i = 0; i < 50 && server.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        // Null means nothing reachable, including the unique-owner data made above, still holds
        // the server.
        assertNull(server.get());
    }

    /** The tag's text with each list's entries sorted: hash-map data may list its entries in another order after a load. */
    private static String canon(net.minecraft.nbt.Tag tag) {
        // Compound keys are sorted, and each value is canonicalized in turn, so lists nested at
        // any depth are handled too.
        if (tag instanceof CompoundTag c)
            return "{" + new TreeSet<>(c.getAllKeys()).stream().map(k -> k + ":" + canon(c.get(k))).reduce("", (a, b) -> a + b + ",") + "}";
        // List entries are canonicalized and then sorted, so [b, a] and [a, b] give the same text
        // and entry order is never compared.
        if (tag instanceof net.minecraft.nbt.ListTag l)
            return "[" + l.stream().map(WorldDataJobsTest::canon).sorted().reduce("", (a, b) -> a + b + ",") + "]";
        return tag.toString();
    }

    private static Object call(String cls, String method) throws Exception {
        // Finds a static method that takes only a ServerLevel, even a private one, and calls it
        // with the test level; the test below uses this to create two handlers' data in level
        // storage.
        Method m = Class.forName(cls).getDeclaredMethod(method, ServerLevel.class);
        m.setAccessible(true);
        return m.invoke(null, TestGame.LEVEL);
    }

    @Test
    void everySavedDataReloadsFromWhatItSaves() throws Exception {
        HolderLookup.Provider registries = TestGame.LEVEL.registryAccess();
        BlackBloodDomainData domain = BlackBloodDomainData.get(TestGame.LEVEL);
        BlockPos altar = new BlockPos(9_540_000, 64, 0);
        // Each data set gets some content so the round trip compares more than empty tags.
        domain.addAltar(altar, UUID.randomUUID());
        // Chunk value 7 at the altar's chunk is checked again after the loop.
        domain.addChunkValue(altar, 7, 1_000);
        BlackBloodConquestData conquest = BlackBloodConquestData.get(TestGame.LEVEL);
        conquest.addBloom(altar.offset(3, 0, 0), altar, false, 120);
        conquest.addInfectionPressure(altar, 9, 100);
        FeldwayRewardData reward = TestGame.LEVEL.getDataStorage().computeIfAbsent(FeldwayRewardData.factory(), FeldwayRewardData.name());
        reward.markRewarded(UUID.randomUUID());
        // Called for their side effect, so storage holds each data set when the loop looks it up
        // by name.
        ParasiteServerData.get(TestGame.SERVER);
        call("com.github.prinevo.moreskills.handler.BlackBloodEcologyHandler$EcologyData", "get");
        call("com.github.prinevo.moreskills.handler.ronova.RonovaSoulHandler", "data");
        PathsBossSavedData paths = PathsBossSavedData.get(TestGame.LEVEL);
        // The boss id and spawned flag are kept so finally can put them back.
        UUID pathsBoss = paths.getEntityId();
        boolean pathsSpawned = paths.hasSpawnedEver();
        paths.setEntityId(UUID.randomUUID());
        paths.setSpawnedEver(true); // as the spawner records a spawn: a stored id reads back as spawned
        try {
            List<String> names = List.of("tensuramoreskills_black_blood_domain", "tensuramoreskills_black_blood_conquest",
                    "tensuramoreskills_black_blood_ecology", "tensuramoreskills_parasite", "tensuramoreskills_ronova_souls",
                    "tensuramoreskills_paths_single_entity", FeldwayRewardData.name());
            for (String name : names) {
                // Looks each one up by name; assertNotNull fails for any the calls above did not
                // create.
                SavedData data = TestGame.LEVEL.getDataStorage().get(null, name);
                assertNotNull(data, name);
                CompoundTag saved = data.save(new CompoundTag(), registries);
                // Each class must declare load(CompoundTag, Provider), and invoke passes null as
                // its target because the method is static.
                Method load = data.getClass().getDeclaredMethod("load", CompoundTag.class, HolderLookup.Provider.class);
                load.setAccessible(true);
                // A copy is passed so load cannot change the tag compared below.
                SavedData loaded = (SavedData) load.invoke(null, saved.copy(), registries);
                // Both sides are canonicalized, so lists saved from hash maps can come back in
                // another order and still match.
                assertEquals(canon(saved), canon(loaded.save(new CompoundTag(), registries)), name + " comes back as it was saved");
            }
            // Checks a value as well as text: the factory's deserializer reads chunk value 7 back
            // at the altar.
            assertEquals(7, BlackBloodDomainData.factory().deserializer()
                    .apply(domain.save(new CompoundTag(), registries), registries).getChunkValue(altar));
        } finally {
            paths.setEntityId(pathsBoss);
            paths.setSpawnedEver(pathsSpawned);
            conquest.removeBloom(altar.offset(3, 0, 0));
            // No altar block was ever placed at this position, so the record added above has no
            // block behind it in the level.
            domain.removeMissingAltars(TestGame.LEVEL, ModBlocks.BLOOD_ALTAR.get());
        }
    }
}
