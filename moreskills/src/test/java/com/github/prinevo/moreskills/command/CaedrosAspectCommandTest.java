/*
 * Tests the caedros command, which is hidden from players without the Caedros God of Conquest
 * skill, and its aspect, menu and reconstruct subcommands. The owner test turns the unique-owner
 * game rule off only while learning the skill, so another test's ownership can't block it, and
 * restores the rule's earlier value in finally. The aspect subcommand reads back the aspect set
 * directly on the skill, and the other two replace the open container menu.
 */
package com.github.prinevo.moreskills.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.prinevo.moreskills.TestGame;
import com.github.prinevo.moreskills.ability.skill.ultimate.CaedrosGodOfConquestSkill;
import com.github.prinevo.moreskills.ability.skill.ultimate.CaedrosGodOfConquestSkill.CaedrosAspect;
import com.github.prinevo.moreskills.menu.CaedrosAspectMenu;
import com.github.prinevo.moreskills.menu.CaedrosReconstructMenu;
import com.github.prinevo.moreskills.registry.MoreSkillsGameRules;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class CaedrosAspectCommandTest {
    @Test
    void refusedWithoutTheSkill() {
        ServerPlayer player = TestGame.player("CaedrosNone");
        // Without the skill the command isn't visible, so the dispatcher calls it unknown.
        assertTrue(TestGame.command(player, "caedros aspect").getFirst().startsWith("Unknown command"));
    }

    @Test
    void aspectMenuAndReconstructWithTheSkill() {
        ServerPlayer player = TestGame.player("CaedrosOwner");
        boolean unique = TestGame.LEVEL.getGameRules().getBoolean(MoreSkillsGameRules.UNIQUE_OWNER_DATA);
        // Another test may already own Caedros, which is an exclusive skill while the rule is on.
        TestGame.LEVEL.getGameRules().getRule(MoreSkillsGameRules.UNIQUE_OWNER_DATA).set(false, TestGame.SERVER);
        try {
            assertTrue(TestGame.skills(player).learnSkill(TestGame.skill("caedros_god_of_conquest")));
        } finally {
            TestGame.LEVEL.getGameRules().getRule(MoreSkillsGameRules.UNIQUE_OWNER_DATA).set(unique, TestGame.SERVER);
        }
        // A fresh owner has no aspect; setActiveAspect writes it directly and the command reports
        // it.
        assertEquals(List.of("Active Aspect: OFF"), TestGame.command(player, "caedros aspect"));
        CaedrosGodOfConquestSkill.setActiveAspect(player, CaedrosAspect.FAMINE);
        assertEquals(List.of("Active Aspect: FAMINE"), TestGame.command(player, "caedros aspect"));

        // Each subcommand opens its own menu, checked by the type of the container menu that
        // replaces the previous one.
        TestGame.command(player, "caedros menu");
        assertInstanceOf(CaedrosAspectMenu.class, player.containerMenu);
        TestGame.command(player, "caedros reconstruct");
        assertInstanceOf(CaedrosReconstructMenu.class, player.containerMenu);
    }
}
