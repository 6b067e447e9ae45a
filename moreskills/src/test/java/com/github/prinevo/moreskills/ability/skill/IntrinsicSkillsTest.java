/*
 * Tests the race-bound intrinsic skills and morph. blood_arts and black_communion check the race
 * set through RaceAPI and the blood stored by BloodfiendData. Morph depends on what the caster is
 * aiming at. Each test builds its casters and targets and presses or holds modes in order. It then
 * reads the results back through BloodfiendData, BlackCommunionHandler, the player's messages or
 * the morph id in the skill instance.
 */
package com.github.prinevo.moreskills.ability.skill;

import static com.github.prinevo.moreskills.ability.skill.SkillTestKit.*;
import static org.junit.jupiter.api.Assertions.*;

import com.github.prinevo.moreskills.TestGame;
import com.github.prinevo.moreskills.ability.skill.extra.MorphSkill;
import com.github.prinevo.moreskills.handler.BlackCommunionHandler;
import com.github.prinevo.moreskills.handler.BloodfiendData;
import com.github.prinevo.moreskills.handler.BloodfiendHandler;
import com.github.prinevo.moreskills.registry.race.MoreskillsRaces;
import io.github.manasmods.manascore.race.api.RaceAPI;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

class IntrinsicSkillsTest {
    /**
     * Sets the race, then gives 500 blood as a starting stock. Tests lower it to 0 or raise it to
     * 100000 when a case needs it.
     */
    private static ServerPlayer ofRace(String name, String skill, io.github.manasmods.manascore.race.api.ManasRace race) {
        ServerPlayer player = caster(name, skill);
        RaceAPI.getRaceFrom(player).setRace(race, false);
        BloodfiendData.setBlood(player, 500);
        return player;
    }

    @Test
    void bloodArtsDrainHeldHurtsTargetAndGainsBlood() {
        ServerPlayer fiend = ofRace("BloodDrain", "blood_arts", MoreskillsRaces.BLOODFIEND.get());
        // Blood starts at 0, so any positive reading afterwards can only come from the drain.
        BloodfiendData.setBlood(fiend, 0);
        Zombie zombie = zombie(fiend, 0, 3);
        hold(fiend, "blood_arts", 0, 40);
        assertTrue(zombie.getHealth() < zombie.getMaxHealth());
        assertTrue(BloodfiendData.getBlood(fiend) > 0);
    }

    @Test
    void bloodArtsGuardBrandAndKindredRite() {
        ServerPlayer fiend = ofRace("BloodRite", "blood_arts", MoreskillsRaces.BLOODFIEND.get());
        // Modes 1 to 3 are pressed in order. Mode 1 guards the caster, mode 2 brands the zombie 3
        // blocks ahead, and mode 3, the rite, binds that zombie as kin.
        press(fiend, "blood_arts", 1);
        assertTrue(BloodfiendData.hasCrimsonGuard(fiend));
        Zombie zombie = zombie(fiend, 0, 3);
        press(fiend, "blood_arts", 2);
        assertTrue(BloodfiendData.hasBloodBrand(zombie));
        // The zombie's health drops to 1 just before the rite, which then records the caster's
        // UUID as its master.
        zombie.setHealth(1.0F);
        press(fiend, "blood_arts", 3);
        assertEquals(fiend.getUUID(), BloodfiendData.getMaster(zombie).orElse(null));
    }

    @Test
    void bloodArtsRefusedWithoutBodyOrBlood() {
        // This caster's race is never set, so guard is refused for lack of the body. The second
        // caster below has the race but no blood.
        ServerPlayer human = caster("BloodHuman", "blood_arts");
        press(human, "blood_arts", 1);
        assertFalse(BloodfiendData.hasCrimsonGuard(human));
        ServerPlayer dry = ofRace("BloodDry", "blood_arts", MoreskillsRaces.BLOODFIEND.get());
        BloodfiendData.setBlood(dry, 0);
        press(dry, "blood_arts", 1);
        assertFalse(BloodfiendData.hasCrimsonGuard(dry));
        // A refused press must not start mode 1's cooldown.
        assertFalse(instance(dry, "blood_arts").onCoolDown(1));
    }

    @Test
    void blackCommunionTogglesForCrimsonProgenitorOnly() {
        ServerPlayer lord = ofRace("CommunionLord", "black_communion", MoreskillsRaces.CRIMSON_PROGENITOR.get());
        // This is a large blood stock, so the lord's toggle is not stopped by cost.
        BloodfiendData.setBlood(lord, 100000);
        press(lord, "black_communion", 0);
        assertTrue(BlackCommunionHandler.isCommunionActive(lord));
        press(lord, "black_communion", 0);
        assertFalse(BlackCommunionHandler.isCommunionActive(lord));
        ServerPlayer noble = ofRace("CommunionNoble", "black_communion", MoreskillsRaces.BLOODFIEND.get());
        press(noble, "black_communion", 0);
        assertFalse(BlackCommunionHandler.isCommunionActive(noble));
        // The plain bloodfiend is refused, and the last message it got must begin with "Command
        // refused".
        assertTrue(noble.messages.getLast().getString().startsWith("Command refused"));
    }

    @Test
    void morphTakesAimedCreatureFormAndPressAgainReturns() {
        ServerPlayer morpher = caster("Morpher", "morph");
        zombie(morpher, 0, 4);
        press(morpher, "morph", 0);
        assertEquals("minecraft:zombie", MorphSkill.getMorphIdString(instance(morpher, "morph")));
        press(morpher, "morph", 0);
        // A second press returns the caster to its own form, which leaves the stored morph id as
        // the empty string.
        assertEquals("", MorphSkill.getMorphIdString(instance(morpher, "morph")));
    }

    @Test
    void morphRefusesPlayersAndEmptyAim() {
        ServerPlayer morpher = caster("MorphNone", "morph");
        // The first press has nothing to aim at. The second aims at a player 4 blocks ahead.
        // Neither press may set a morph id.
        press(morpher, "morph", 0);
        ServerPlayer other = TestGame.player("MorphOther");
        other.setPos(morpher.getX(), morpher.getY(), morpher.getZ() + 4);
        press(morpher, "morph", 0);
        assertEquals("", MorphSkill.getMorphIdString(instance(morpher, "morph")));
    }
}
