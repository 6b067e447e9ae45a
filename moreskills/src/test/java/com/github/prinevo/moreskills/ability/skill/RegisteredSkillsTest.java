/*
 * Checks that each of ten skill ids resolves to a registered skill and that a fresh player can
 * learn it. After learning, the skill must show up in that player's skill storage.
 */
package com.github.prinevo.moreskills.ability.skill;

import static org.junit.jupiter.api.Assertions.*;

import com.github.prinevo.moreskills.TestGame;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class RegisteredSkillsTest {
    @Test
    void skillsFrom002AreFoundByIdAndLearnable() {
        // Each id gets its own player named after it, so one learned skill never blocks the next.
        // The id also serves as the failure message of every assertion.
        for (String id : List.of("aquilar", "aquilar_lord_of_spacetime", "arthur_once_and_future_king",
                "avalon_god_of_eternal_kingdom", "ewigkeit", "hellfire", "vanir_lord_of_hellfire",
                "vanitas_king_of_injustice", "pendragon", "chosen_king")) {
            ManasSkill skill = TestGame.skill(id);
            assertNotNull(skill, id);
            ServerPlayer player = TestGame.player("Learner_" + id);
            assertTrue(TestGame.skills(player).learnSkill(skill), id);
            assertTrue(TestGame.skills(player).getSkill(skill).isPresent(), id);
        }
    }
}
