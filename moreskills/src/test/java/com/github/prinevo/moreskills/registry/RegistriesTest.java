/*
 * Confirms that the mod's registrations reach the built-in registries under the tensuramoreskills
 * namespace. It covers blocks with matching block items, items with their expected classes, entity
 * types with default attributes, mob effects, particle types and menus. Each test checks ids
 * through assertHolds, which names the registry and the absent path on failure. A few tests also
 * pin the class or behaviour behind an id. A shared @BeforeAll touches TestGame so the game is
 * initialized before any registry is read.
 */
package com.github.prinevo.moreskills.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.prinevo.moreskills.TestGame;
import com.github.prinevo.moreskills.item.AsmodayPrisonCubeItem;
import com.github.prinevo.moreskills.item.GeneticSyringeItem;
import com.github.prinevo.moreskills.world.block.PathsPortalBlock;
import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.SwordItem;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RegistriesTest {
    @BeforeAll
    static void start() {
        // Reading the static field runs TestGame's class initialization once, before the first
        // test queries a registry.
        TestGame.LEVEL.getClass();
    }

    /**
     * Every id checked here is in the mod's namespace, so tests pass only the path.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("tensuramoreskills", path);
    }

    /**
     * Stops at the first absent id, and the message names the registry's own key, such as
     * minecraft:block, so a failure shows which registry lacks it.
     */
    private static void assertHolds(Registry<?> registry, List<String> ids) {
        for (String path : ids) assertTrue(registry.containsKey(id(path)), registry.key().location() + " lacks " + path);
    }

    @Test
    void blocksAndTheirItems() {
        List<String> withItems = List.of("paths_block", "black_blood_mire", "infected_grass", "infected_dirt", "infected_wood",
                "infected_leaves", "blood_altar", "blood_flower_root", "blood_flower_petal", "blood_flower_core", "blood_world_heart_core");
        assertHolds(BuiltInRegistries.BLOCK, withItems);
        assertInstanceOf(PathsPortalBlock.class, BuiltInRegistries.BLOCK.get(id("paths_portal")));
        for (String path : withItems) {
            // assertInstanceOf returns the cast item, so the same value is then checked to wrap
            // the block of the same id and not some other block.
            BlockItem item = assertInstanceOf(BlockItem.class, BuiltInRegistries.ITEM.get(id(path)), path);
            assertEquals(BuiltInRegistries.BLOCK.get(id(path)), item.getBlock(), path);
        }
        // The portal block is registered without an item, unlike the eleven blocks in the list
        // above.
        assertFalse(BuiltInRegistries.ITEM.containsKey(id("paths_portal")));
    }

    @Test
    void items() {
        assertHolds(BuiltInRegistries.ITEM, List.of("extermination_blade", "feldway_angel_summoner", "asmoday_prison_cube", "genetic_syringe",
                "caedros_ashen_halberd", "key_of_sealing", "awakened_key_of_sealing", "excalibur", "true_excalibur", "divine_excalibur"));
        // Beyond existing, these three ids must resolve to the mod's own item classes or to a
        // SwordItem.
        assertInstanceOf(AsmodayPrisonCubeItem.class, BuiltInRegistries.ITEM.get(id("asmoday_prison_cube")));
        assertInstanceOf(GeneticSyringeItem.class, BuiltInRegistries.ITEM.get(id("genetic_syringe")));
        assertInstanceOf(SwordItem.class, BuiltInRegistries.ITEM.get(id("caedros_ashen_halberd")));
    }

    @Test
    void entityTypesWithAttributes() {
        List<String> living = List.of("feldway", "feldway_angel", "michael_manas", "feldway_awakening", "feldway_awakened", "the_coordinate",
                "ars_weiss_clone", "avalon_novari", "avalon_novari_transition", "beretta", "avalon_knight");
        assertHolds(BuiltInRegistries.ENTITY_TYPE, living);
        // The meteor is checked on its own because it is not in the living list, so it is not
        // required to have attributes.
        assertHolds(BuiltInRegistries.ENTITY_TYPE, List.of("michael_meteor"));
        // hasSupplier is true only for types that were given a default attribute set.
        for (String path : living)
            assertTrue(DefaultAttributes.hasSupplier(BuiltInRegistries.ENTITY_TYPE.get(id(path))), path + " has no attributes");
        // A spawned boss gets its attribute set (max health from the set, not the 20 default of a bare map).
        LivingEntity feldway = (LivingEntity) BuiltInRegistries.ENTITY_TYPE.get(id("feldway")).create(TestGame.LEVEL);
        assertTrue(feldway.getMaxHealth() > 20.0F, "Feldway max health " + feldway.getMaxHealth());
    }

    @Test
    void mobEffects() {
        assertHolds(BuiltInRegistries.MOB_EFFECT, List.of("naberius_will", "naberius_vision", "albis_diamond_dust", "organ_decay", "life_seizure",
                "pendragon_holy_aura", "pendragon_light_aura", "temporal_stutter", "borrowed_seconds", "eternal_moment", "stillness_of_the_king",
                "object_permanence", "delayed_verdict", "causality_loop", "condemned_repeat", "temporal_screen", "future_exile", "past_burial",
                "world_of_still_seconds", "event_silence", "future_rejection", "timeline_verdict"));
    }

    @Test
    void particles() {
        assertHolds(BuiltInRegistries.PARTICLE_TYPE, List.of("deathshine", "death_energy_lightning", "judgement_smoke", "holy_smoke_beam", "sun", "cleave"));
    }

    @Test
    void menus() {
        assertHolds(BuiltInRegistries.MENU, List.of("fungus_infection_menu", "caedros_aspect_menu", "mitama_offering", "caedros_reconstruct_menu",
                "void_archive_library_menu", "i_want_limbo", "void_archive_forge_menu", "nirvana_archive", "gene_editor_menu",
                "void_archive_loadout_menu", "mahoraga_adaptation_menu", "greed_casino", "naberius_menu", "godly_work"));
    }
}
