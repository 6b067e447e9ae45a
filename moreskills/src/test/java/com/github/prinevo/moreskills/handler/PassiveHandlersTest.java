/*
 * Tests three passive effects by measuring health lost to a 10-point zombie attack or by watching
 * hunger over one tick. The Asmoday test sets distance-tax config values and restores them in
 * finally. The Bloodfiend tests set race, blood and food directly, then tick the game once.
 */
package com.github.prinevo.moreskills.handler;

import static org.junit.jupiter.api.Assertions.*;

import com.github.prinevo.moreskills.TestGame;
import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.handler.BloodfiendData;
import com.github.prinevo.moreskills.registry.race.MoreskillsRaces;
import io.github.manasmods.manascore.race.api.RaceAPI;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

/** AsmodayPassives (distance damage cut), AdaptabilityHooks (stacking reduction), BloodfiendHandler (blood feeds hunger). */
class PassiveHandlersTest {
    /**
     * Fully heals and clears invulnerability frames before each hit, so consecutive calls each
     * measure a whole 10-point mob attack from a zombie distance blocks away along x.
     */
    private static float hitFrom(ServerPlayer p, double distance) {
        Zombie z = CombatHandlersTest.zombie();
        z.setPos(p.getX() + distance, p.getY(), p.getZ());
        p.setHealth(p.getMaxHealth());
        float before = p.getHealth();
        p.invulnerableTime = 0;
        p.hurt(TestGame.LEVEL.damageSources().mobAttack(z), 10F);
        return before - p.getHealth();
    }

    @Test
    void asmodayCutsDamageFromFarAttackers() {
        ServerPlayer p = TestGame.player("AsmodayFar");
        MoreSkillsConfigs.AsmodayConfig cfg = MoreSkillsConfigs.GRAND.asmoday;
        double start = cfg.passiveDistanceTaxStart.get(), full = cfg.passiveDistanceTaxFull.get(), max = cfg.passiveMaxDistanceReduction.get();
        // With start 8, full 24 and max 0.6, a hit from 16 blocks is halfway: (16 − 8) / (24 − 8)
        // = 0.5, so the reduction is 0.5 × 0.6 = 0.3 and the damage 10 × 0.7 = 7.
        cfg.passiveDistanceTaxStart.set(8.0);
        cfg.passiveDistanceTaxFull.set(24.0);
        cfg.passiveMaxDistanceReduction.set(0.6);
        try {
            assertTrue(TestGame.skills(p).learnSkill(TestGame.skill("asmoday")));
            TestGame.skills(p).getSkill(TestGame.skill("asmoday")).orElseThrow().setToggled(true);
            assertEquals(7F, hitFrom(p, 16), 0.01F);
            // At 4 blocks, inside the start distance, there is no cut.
            assertEquals(10F, hitFrom(p, 4), 0.01F);
            TestGame.skills(p).getSkill(TestGame.skill("asmoday")).orElseThrow().setToggled(false);
            // With the skill toggled off, distance gives no reduction.
            assertEquals(10F, hitFrom(p, 16), 0.01F);
        } finally {
            cfg.passiveDistanceTaxStart.set(start);
            cfg.passiveDistanceTaxFull.set(full);
            cfg.passiveMaxDistanceReduction.set(max);
            TestGame.skills(p).forgetSkill(TestGame.skill("asmoday"));
        }
    }

    @Test
    void adaptabilityStacksCutEachHit() {
        ServerPlayer p = TestGame.player("Adapter");
        TestGame.skills(p).learnSkill(TestGame.skill("adaptability"));
        TestGame.skills(p).getSkill(TestGame.skill("adaptability")).orElseThrow().setToggled(true);
        // The first hit loses 0.5% (9.95) and the second 1% (9.9), so each hit taken adds a stack
        // that applies to the next.
        assertEquals(9.95F, hitFrom(p, 1), 0.001F);
        assertEquals(9.9F, hitFrom(p, 1), 0.001F);
        TestGame.skills(p).getSkill(TestGame.skill("adaptability")).orElseThrow().setToggled(false);
        assertEquals(10F, hitFrom(p, 1), 0.01F);
    }

    @Test
    void bloodfiendBloodFeedsHunger() {
        ServerPlayer p = TestGame.player("Bloodfiend");
        RaceAPI.getRaceFrom(p).setRace(MoreskillsRaces.BLOODFIEND.get(), false);
        BloodfiendData.setBlood(p, 10);
        p.getFoodData().setFoodLevel(0);
        // tickCount is set just short of the feeding tick, so the single game tick that follows is
        // when feeding is expected.
        p.tickCount = 299;
        TestGame.tick(1);
        // One feeding fills hunger from 0 to 20 and spends one unit of blood, 10 to 9.
        assertEquals(20, p.getFoodData().getFoodLevel());
        assertEquals(9, BloodfiendData.getBlood(p));
    }

    @Test
    void noBloodOrNoRaceNoFeeding() {
        ServerPlayer human = TestGame.player("NotBloodfiend");
        human.getFoodData().setFoodLevel(0);
        human.tickCount = 299;
        ServerPlayer dry = TestGame.player("DryBloodfiend");
        RaceAPI.getRaceFrom(dry).setRace(MoreskillsRaces.BLOODFIEND.get(), false);
        BloodfiendData.setBlood(dry, 0);
        dry.getFoodData().setFoodLevel(0);
        dry.tickCount = 299;
        // Both players share the same tick: the one without the race and the Bloodfiend with zero
        // blood must both stay at food level 0.
        TestGame.tick(1);
        assertEquals(0, human.getFoodData().getFoodLevel());
        assertEquals(0, dry.getFoodData().getFoodLevel());
    }
}
