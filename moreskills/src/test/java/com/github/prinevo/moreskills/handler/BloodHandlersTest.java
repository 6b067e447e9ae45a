/*
 * Drives the bloodfiend race handler through the shared test game. Each test creates players with
 * the race set, seeds their blood pool, magicule and health, then either advances the server one
 * tick or posts an event, and checks the blood, health and flags that result. The tick-based tests
 * set tickCount one below the handler's interval so that the single tick lands on the check.
 * Players sit at separate x coordinates at height 300 so their surroundings never overlap.
 */
package com.github.prinevo.moreskills.handler;

import static org.junit.jupiter.api.Assertions.*;

import com.github.prinevo.moreskills.TestGame;
import com.github.prinevo.moreskills.registry.race.MoreskillsRaces;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.Test;

/** BloodfiendHandler: water weakness, passive regeneration, blood shield (Crimson Guard), clone. */
class BloodHandlersTest {
    /**
     * Centres the player on a block at height 300 and sets the race with false as setRace's second
     * argument; callers pick x to keep each test's players apart.
     */
    private static ServerPlayer bloodfiend(String name, double x) {
        ServerPlayer p = TestGame.player(name);
        p.setPos(x + 0.5, 300, 0.5);
        RaceAPI.getRaceFrom(p).setRace(MoreskillsRaces.BLOODFIEND.get(), false);
        return p;
    }

    @Test
    void waterDrainsBloodMagiculeAndHealth() {
        double x = -47000;
        ServerPlayer wet = bloodfiend("BloodfiendWet", x);
        ServerPlayer dry = bloodfiend("BloodfiendDry", x + 10);
        // Water goes into the block the wet player stands in; the dry player, ten blocks away, is
        // the control and gets identical starting values.
        BlockPos pos = BlockPos.containing(wet.position());
        TestGame.LEVEL.setBlock(pos, Blocks.WATER.defaultBlockState(), 3);
        try {
            for (ServerPlayer p : new ServerPlayer[]{wet, dry}) {
                BloodfiendData.setBlood(p, 10);
                TensuraStorages.getExistenceFrom(p).setMagicule(1000);
                p.tickCount = 159; // waterCheckInterval 160
            }
            // After one tick the wet player loses exactly one blood, 10 down to 9, plus some
            // health and magicule, while the dry control keeps all three at their start.
            TestGame.tick(1);
            assertEquals(9, BloodfiendData.getBlood(wet));
            assertTrue(wet.getHealth() < wet.getMaxHealth());
            assertTrue(TensuraStorages.getExistenceFrom(wet).getMagicule() < 1000);
            assertEquals(10, BloodfiendData.getBlood(dry));
            assertEquals(dry.getMaxHealth(), dry.getHealth());
        } finally {
            // Puts air back so the water does not stay in the shared level for later tests.
            TestGame.LEVEL.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    @Test
    void passiveRegenSpendsBloodOnlyWhenHurt() {
        ServerPlayer hurt = bloodfiend("BloodfiendHurt", -47100);
        ServerPlayer whole = bloodfiend("BloodfiendWhole", -47120);
        // Both players start at full blood, full magicule and full spiritual health, so only the
        // hurt player's lowered health differs between them.
        int max = BloodfiendHandler.getMaxBlood(hurt);
        for (ServerPlayer p : new ServerPlayer[]{hurt, whole}) {
            BloodfiendData.setBlood(p, max);
            TensuraStorages.getExistenceFrom(p).setMagicule(io.github.manasmods.tensura.util.EnergyHelper.getMaxMagicule(p));
            p.tickCount = 239; // passiveInterval 240
        }
        TensuraStorages.getExistenceFrom(whole).setSpiritualHealth(whole.getAttributeValue(io.github.manasmods.tensura.registry.attribute.TensuraAttributes.MAX_SPIRITUAL_HEALTH));
        TensuraStorages.getExistenceFrom(hurt).setSpiritualHealth(hurt.getAttributeValue(io.github.manasmods.tensura.registry.attribute.TensuraAttributes.MAX_SPIRITUAL_HEALTH));
        hurt.setHealth(10F);
        // From 10 health, one regen tick lifts the hurt player to 12, a gain of 2, and spends
        // exactly one blood; the unhurt player spends none.
        TestGame.tick(1);
        assertEquals(12F, hurt.getHealth(), 0.01F);
        assertEquals(max - 1, BloodfiendData.getBlood(hurt));
        assertEquals(max, BloodfiendData.getBlood(whole), "a whole body spends nothing");
    }

    @Test
    void crimsonGuardSpendsBloodToCutDamageAndBreaksWhenDry() {
        ServerPlayer p = bloodfiend("BloodfiendGuard", -47200);
        BloodfiendData.setBlood(p, BloodfiendHandler.getMaxBlood(p));
        BloodfiendData.setCrimsonGuard(p, 200);
        // A 10-damage zombie hit against 20 health: with the guard active and blood full, the loss
        // must fall strictly between 0 and 10 and blood must drop below max.
        p.hurt(TestGame.LEVEL.damageSources().mobAttack(CombatHandlersTest.zombie()), 10F);
        float taken = 20F - p.getHealth();
        assertTrue(taken < 10F && taken > 0F, "taken " + taken);
        assertTrue(BloodfiendData.getBlood(p) < BloodfiendHandler.getMaxBlood(p));

        ServerPlayer dry = bloodfiend("BloodfiendGuardDry", -47220);
        BloodfiendData.setBlood(dry, 0);
        BloodfiendData.setCrimsonGuard(dry, 200);
        // With an empty pool the whole 10 damage lands, leaving 10 health, and the guard flag is
        // cleared instead of absorbing anything.
        dry.hurt(TestGame.LEVEL.damageSources().mobAttack(CombatHandlersTest.zombie()), 10F);
        assertEquals(10F, dry.getHealth(), 0.01F);
        assertFalse(BloodfiendData.hasCrimsonGuard(dry), "an empty pool drops the guard");
    }

    @Test
    void cloneCarriesBloodToTheNewBody() {
        ServerPlayer old = bloodfiend("BloodfiendClone", -47300);
        BloodfiendData.setBlood(old, 7);
        BloodfiendData.setGeneration(old, 3);
        // A new player with the same name and race plays the respawned body; the Clone event with
        // wasDeath true must copy blood 7, generation 3 and the wasBloodfiend flag.
        ServerPlayer respawned = TestGame.player("BloodfiendClone");
        RaceAPI.getRaceFrom(respawned).setRace(MoreskillsRaces.BLOODFIEND.get(), false);
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(respawned, old, true));
        assertEquals(7, BloodfiendData.getBlood(respawned));
        assertEquals(3, BloodfiendData.getGeneration(respawned));
        assertTrue(BloodfiendData.wasBloodfiend(respawned));
    }
}
