/*
 * Tests world-level handlers: sending a player's morph id to clients, spawning the single boss of
 * the Paths dimension, the Asmoday prison realm with its owner, cube and upkeep, and the Caedros
 * halberd and kill marker. Events are posted straight onto the NeoForge bus or produced by ticking
 * the test server. Results are read from client morph state, saved data, entity lists and magicule
 * storage. Prison tests make sure the prison level exists before sealing, and each one releases
 * everything the owner sealed in a finally block.
 */
package com.github.prinevo.moreskills.handler;

import static org.junit.jupiter.api.Assertions.*;

import com.github.prinevo.moreskills.TestGame;
import com.github.prinevo.moreskills.client.renderer.MorphClientState;
import com.github.prinevo.moreskills.handler.asmoday.AsmodayPrisonRealmManager;
import com.github.prinevo.moreskills.registry.TenaddexItems;
import com.github.prinevo.moreskills.world.PathsBossSavedData;
import com.github.prinevo.moreskills.world.entity.TheCoordinateEntity;
import io.github.manasmods.tensura.storage.TensuraStorages;
import java.util.List;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.Test;

/** MorphSyncHandler, PathsSingleEntitySpawner, AsmodayTimeHandler (prison), ModCaedrosHandler. */
class WorldHandlersTest {
    /**
     * Returns the server's mod dimension with the given path, or builds a level for that key when
     * the server has none yet.
     */
    static ServerLevel level(String path) {
        ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("tensuramoreskills", path));
        ServerLevel l = TestGame.SERVER.getLevel(key);
        return l != null ? l : new ServerLevel(TestGame.SERVER, key);
    }

    @Test
    void morphIdReachesClientOnTrackingAndLogin() {
        ServerPlayer morphed = TestGame.player("Morphed");
        ServerPlayer viewer = TestGame.player("MorphViewer");
        TestGame.skills(morphed).learnSkill(TestGame.skill("morph"));
        // Stores the morph id in the skill's tag, where the handler reads it when a viewer starts
        // tracking or the player logs in.
        TestGame.skills(morphed).getSkill(TestGame.skill("morph")).orElseThrow().getOrCreateTag().putString("MorphId", "minecraft:zombie");
        NeoForge.EVENT_BUS.post(new PlayerEvent.StartTracking(viewer, morphed));
        // The client state is filled from the id sent on tracking; clearing it before the login
        // event shows that login sends it again.
        assertEquals(EntityType.ZOMBIE, MorphClientState.getMorphType(morphed.getUUID()));
        MorphClientState.clear(morphed.getUUID());
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(morphed));
        assertEquals(EntityType.ZOMBIE, MorphClientState.getMorphType(morphed.getUUID()));
        MorphClientState.clear(morphed.getUUID());
    }

    @Test
    void noMorphSendsNothing() {
        ServerPlayer plain = TestGame.player("Unmorphed");
        TestGame.skills(plain).learnSkill(TestGame.skill("morph"));
        // The client state is preset to a husk; with no id stored in the skill, neither event may
        // overwrite it.
        MorphClientState.set(plain.getUUID(), "minecraft:husk");
        NeoForge.EVENT_BUS.post(new PlayerEvent.StartTracking(TestGame.player("MorphViewer2"), plain));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(plain));
        assertEquals(EntityType.HUSK, MorphClientState.getMorphType(plain.getUUID()), "stale state left untouched");
        MorphClientState.clear(plain.getUUID());
    }

    @Test
    void theCoordinateSpawnsOnceInPaths() {
        ServerLevel paths = level("paths");
        // 80 ticks let the spawner run, and it records in saved data that the boss has spawned.
        TestGame.tick(80);
        assertTrue(PathsBossSavedData.get(paths).hasSpawnedEver());
        List<TheCoordinateEntity> bosses = paths.getEntitiesOfClass(TheCoordinateEntity.class, new AABB(-1000, -1000, -1000, 1000, 1000, 1000), e -> true);
        assertEquals(1, bosses.size());
        assertEquals(PathsBossSavedData.get(paths).getEntityId(), bosses.get(0).getUUID());
        // The boss stands 100.5 blocks east of the Paths spawn point, so a spawn x of 0 gives
        // 100.5.
        assertEquals(paths.getSharedSpawnPos().getX() + 100.5, bosses.get(0).getX(), 1e-9);
        bosses.get(0).discard();
        // With the boss discarded, 80 more ticks must not bring it back, because saved data
        // already records a spawn.
        TestGame.tick(80);
        assertTrue(paths.getEntitiesOfClass(TheCoordinateEntity.class, new AABB(-1000, -1000, -1000, 1000, 1000, 1000), e -> true).isEmpty(), "never respawned");
        assertTrue(TestGame.LEVEL.getEntitiesOfClass(TheCoordinateEntity.class, new AABB(-1000, -1000, -1000, 1000, 1000, 1000), e -> true).isEmpty(), "not in the overworld");
    }

    @Test
    void prisonerSurvivesDeathAndOwnersDeathFreesThem() {
        level("asmoday_prison_realm");
        ServerPlayer owner = TestGame.player("PrisonOwner");
        ServerPlayer prisoner = TestGame.player("Prisoner");
        prisoner.setPos(5, 70, 5);
        // Sealing moves the prisoner into the prison dimension; the prisoner starts at x 5 so the
        // return position can be checked.
        assertTrue(AsmodayPrisonRealmManager.seal(owner, prisoner, false));
        try {
            assertEquals(AsmodayPrisonRealmManager.PRISON_DIMENSION, prisoner.level().dimension());
            // Lethal damage inside the prison leaves the prisoner alive and at full health.
            prisoner.hurt(TestGame.LEVEL.damageSources().generic(), 10000F);
            assertTrue(prisoner.isAlive());
            assertEquals(prisoner.getMaxHealth(), prisoner.getHealth());
            // The owner's death frees the prisoner back to the overworld at the x they had before
            // sealing.
            owner.hurt(TestGame.LEVEL.damageSources().generic(), 10000F);
            assertFalse(AsmodayPrisonRealmManager.isPrisoned(prisoner.getUUID()));
            assertEquals(Level.OVERWORLD, prisoner.level().dimension());
            assertEquals(5, prisoner.getX(), 1e-9);
        } finally {
            AsmodayPrisonRealmManager.releaseOwnedBy(owner, false, "test");
        }
    }

    @Test
    void tossedPrisonCubeDestroyedFreesPrisoner() {
        level("asmoday_prison_realm");
        ServerPlayer owner = TestGame.player("CubeOwner");
        ServerPlayer prisoner = TestGame.player("CubePrisoner");
        assertTrue(AsmodayPrisonRealmManager.seal(owner, prisoner, false));
        try {
            // Sealing puts a prison cube in the owner's inventory; a copy of it is dropped as an
            // item entity.
            ItemStack cube = owner.getInventory().items.stream().filter(s -> s.is(TenaddexItems.ASMODAY_PRISON_CUBE.get())).findFirst().orElseThrow();
            // The drop sits 40 blocks below the lowest build height, so after one tick the item is
            // gone and the prisoner is free.
            ItemEntity dropped = new ItemEntity(TestGame.LEVEL, 0, TestGame.LEVEL.getMinBuildHeight() - 40, 0, cube.copy());
            TestGame.LEVEL.addFreshEntity(dropped);
            // Posting the toss event lets the handler start watching this dropped cube.
            NeoForge.EVENT_BUS.post(new ItemTossEvent(dropped, owner));
            TestGame.tick(1);
            assertFalse(AsmodayPrisonRealmManager.isPrisoned(prisoner.getUUID()));
            assertFalse(dropped.isAlive());
        } finally {
            AsmodayPrisonRealmManager.releaseOwnedBy(owner, false, "test");
        }
    }

    @Test
    void tossedPrisonCubeStaysWatchedWhileOtherLevelsTick() {
        level("asmoday_prison_realm");
        ServerPlayer owner = TestGame.player("CubeKeeper");
        ServerPlayer prisoner = TestGame.player("CubeKept");
        assertTrue(AsmodayPrisonRealmManager.seal(owner, prisoner, false));
        try {
            ItemStack cube = owner.getInventory().items.stream().filter(s -> s.is(TenaddexItems.ASMODAY_PRISON_CUBE.get())).findFirst().orElseThrow();
            ItemEntity dropped = new ItemEntity(TestGame.LEVEL, 700, 64, 700, cube.copy());
            TestGame.LEVEL.addFreshEntity(dropped);
            NeoForge.EVENT_BUS.post(new ItemTossEvent(dropped, owner));
            TestGame.tick(1);
            // The cube is moved below the world only after a first tick, so the release must come
            // from watching it on a later tick while the other levels also tick.
            dropped.setPos(700, TestGame.LEVEL.getMinBuildHeight() - 40, 700);
            TestGame.tick(1);
            assertFalse(AsmodayPrisonRealmManager.isPrisoned(prisoner.getUUID()));
        } finally {
            AsmodayPrisonRealmManager.releaseOwnedBy(owner, false, "test");
        }
    }

    @Test
    void prisonUpkeepIsPaidOncePerInterval() {
        level("asmoday_prison_realm");
        ServerPlayer owner = TestGame.player("UpkeepOwner");
        ServerPlayer prisoner = TestGame.player("UpkeepPrisoner");
        TensuraStorages.getExistenceFrom(owner).setMagicule(10000);
        assertTrue(AsmodayPrisonRealmManager.seal(owner, prisoner, false));
        try {
            // Over 20 ticks the owner pays upkeep once, so 10000 magicules fall to exactly 9000.
            TestGame.tick(20);
            assertEquals(9000, TensuraStorages.getExistenceFrom(owner).getMagicule(), 1e-9, "one 1000 drain per 20 ticks");
        } finally {
            AsmodayPrisonRealmManager.releaseOwnedBy(owner, false, "test");
        }
    }

    @Test
    void caedrosHalberdTossIsCancelled() {
        ServerPlayer p = TestGame.player("HalberdTosser");
        ItemEntity halberd = new ItemEntity(TestGame.LEVEL, 0, 64, 0, new ItemStack(TenaddexItems.CAEDROS_ASHEN_HALBERD.get()));
        // Tossing the halberd is canceled, while tossing any other item, here the prison cube, is
        // not.
        assertTrue(NeoForge.EVENT_BUS.post(new ItemTossEvent(halberd, p)).isCanceled());
        ItemEntity other = new ItemEntity(TestGame.LEVEL, 0, 64, 0, new ItemStack(TenaddexItems.ASMODAY_PRISON_CUBE.get()));
        assertFalse(NeoForge.EVENT_BUS.post(new ItemTossEvent(other, p)).isCanceled());
    }

    @Test
    void caedrosKillMarksVictimForConstruct() {
        ServerPlayer p = TestGame.player("CaedrosKiller");
        try {
            assertTrue(TestGame.skills(p).learnSkill(TestGame.skill("caedros_god_of_conquest")));
            Zombie z = CombatHandlersTest.zombie();
            // A 1000-damage hit from a player with the skill stores that player's UUID in the
            // zombie's persistent data; a hit from a player without it stores nothing.
            z.hurt(TestGame.LEVEL.damageSources().playerAttack(p), 1000F);
            assertEquals(p.getUUID(), z.getPersistentData().getUUID("TenaddexCaedrosLastKiller"));
            Zombie other = CombatHandlersTest.zombie();
            other.hurt(TestGame.LEVEL.damageSources().playerAttack(TestGame.player("NotCaedros")), 1000F);
            assertFalse(other.getPersistentData().hasUUID("TenaddexCaedrosLastKiller"));
        } finally {
            // The skill is forgotten so it does not stay with this player in later tests.
            TestGame.skills(p).forgetSkill(TestGame.skill("caedros_god_of_conquest"));
        }
    }
}
