/*
 * Checks the mod's races in the test game through RaceAPI and BloodfiendHandler. The five
 * Bloodfiend races must evolve one into the next, learning the parasite skill must set a race that
 * has no evolutions, and turning another player into a Bloodfiend must be refused for a healthy
 * target and granted to a weakened target only once it holds shift.
 */
package com.github.prinevo.moreskills.race;

import static org.junit.jupiter.api.Assertions.*;

import com.github.prinevo.moreskills.TestGame;
import com.github.prinevo.moreskills.handler.BloodfiendHandler;
import com.github.prinevo.moreskills.registry.race.MoreskillsRaces;
import com.github.prinevo.moreskills.registry.skill.AllSkills;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.race.template.DefaultRace;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class RacesTest {
    /**
     * Returns null when the player has no race, so assertSame reports that case as a plain
     * mismatch.
     */
    private static ManasRace race(ServerPlayer player) {
        return RaceAPI.getRaceFrom(player).getRace().map(ManasRaceInstance::getRace).orElse(null);
    }

    @Test
    void bloodfiendChainEvolvesInOrderAndProgenitorAddsBlackCommunion() {
        ServerPlayer player = TestGame.player("ChainWalker");
        List<DefaultRace> chain = List.of(MoreskillsRaces.BLOODFIEND, MoreskillsRaces.ELDER_BLOODFIEND,
                MoreskillsRaces.BLOOD_NOBLE, MoreskillsRaces.BLOOD_MONARCH, MoreskillsRaces.CRIMSON_PROGENITOR)
                .stream().map(r -> (DefaultRace) r.get()).toList();
        for (int i = 0; i < chain.size(); i++) {
            ManasRaceInstance instance = chain.get(i).createDefaultInstance();
            List<ManasRace> next = chain.get(i).getNextEvolutions(instance, player);
            // Each stage's only next evolution is the following stage; for i = 4, the Crimson
            // Progenitor, the expected list is empty.
            assertEquals(i + 1 < chain.size() ? List.<ManasRace>of(chain.get(i + 1)) : List.<ManasRace>of(), next);
            assertTrue(chain.get(i).getIntrinsicSkills(instance, player).contains(AllSkills.BLOOD_ARTS.get()));
        }
        DefaultRace last = chain.get(4);
        assertTrue(last.getIntrinsicSkills(last.createDefaultInstance(), player).contains(AllSkills.BLACK_COMMUNION.get()));
        // Black Communion is required at the last stage and must be absent at the first; the
        // stages in between are not checked for it.
        assertFalse(chain.get(0).getIntrinsicSkills(chain.get(0).createDefaultInstance(), player).contains(AllSkills.BLACK_COMMUNION.get()));
    }

    @Test
    void learningParasiteSetsParasiteRace() {
        ServerPlayer player = TestGame.player("ParasiteHost");
        // No setRace call is made for this player, so only learning the skill can have set the
        // race.
        TestGame.skills(player).learnSkill(TestGame.skill("parasite"));
        assertSame(MoreskillsRaces.PARASITE.get(), race(player));
        assertTrue(((DefaultRace) MoreskillsRaces.PARASITE.get()).getNextEvolutions(RaceAPI.getRaceFrom(player).getRace().orElseThrow(), player).isEmpty());
    }

    @Test
    void turnPlayerNeedsConsentThenMakesBloodfiend() {
        ServerPlayer master = TestGame.player("FiendMaster");
        // The master is made a Bloodfiend first, so only the target's state decides the outcome.
        RaceAPI.getRaceFrom(master).setRace(MoreskillsRaces.BLOODFIEND.get(), false);
        ServerPlayer target = TestGame.player("FiendTarget");
        // At health 1 the target is weak enough; in the next test the target keeps its starting
        // health and is refused.
        target.setHealth(1.0F);
        assertFalse(BloodfiendHandler.turnPlayer(master, target)); // asks for consent
        assertFalse(BloodfiendHandler.isBloodfiend(target));
        // Holding shift counts as consent, so the same call now succeeds.
        target.setShiftKeyDown(true);
        assertTrue(BloodfiendHandler.turnPlayer(master, target));
        assertTrue(BloodfiendHandler.isBloodfiend(target));
    }

    @Test
    void turnPlayerRefusesHealthyTarget() {
        ServerPlayer master = TestGame.player("FiendMaster2");
        RaceAPI.getRaceFrom(master).setRace(MoreskillsRaces.BLOODFIEND.get(), false);
        ServerPlayer target = TestGame.player("FiendHealthy");
        target.setShiftKeyDown(true);
        assertFalse(BloodfiendHandler.turnPlayer(master, target));
        // Refused a second time as well, so a healthy target holding shift is never turned, unlike
        // the weakened target above.
        assertFalse(BloodfiendHandler.turnPlayer(master, target));
        assertFalse(BloodfiendHandler.isBloodfiend(target));
    }
}
