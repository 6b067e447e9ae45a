/*
 * Checks the tms gamerule command against the shared test level. Reading a rule prints its value,
 * setting one changes the level's game rules, and a player below permission level two cannot reach
 * the command at all.
 */
package com.github.prinevo.moreskills.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.github.prinevo.moreskills.TestGame;
import com.github.prinevo.moreskills.registry.MoreSkillsGameRules;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class MoreSkillsGameRulesCommandTest {
    @Test
    void readsAndSetsBothRules() {
        ServerPlayer op = TestGame.player("RuleOp");
        // Reading prints the rule under its tms-prefixed name, followed by its current value.
        assertEquals(List.of("tmsUniqueOwnerData = true"), TestGame.command(op, "tms gamerule uniqueOwnerData"));
        TestGame.command(op, "tms gamerule feldwayRewardOneTime false");
        assertFalse(TestGame.LEVEL.getGameRules().getBoolean(MoreSkillsGameRules.FELDWAY_REWARD_ONE_TIME));
        assertEquals(List.of("tmsFeldwayRewardOneTime = false"), TestGame.command(op, "tms gamerule feldwayRewardOneTime"));
        // Sets the rule back to true, because the level and its game rules are shared with the
        // other tests.
        TestGame.command(op, "tms gamerule feldwayRewardOneTime true");
    }

    @Test
    void refusedBelowPermissionTwo() {
        ServerPlayer player = TestGame.player("RulePlain");
        // At level 0 the node is hidden from the player, so the dispatcher answers with an
        // unknown-command error rather than a permission message.
        player.setPermissionLevel(0);
        List<String> out = TestGame.command(player, "tms gamerule uniqueOwnerData");
        assertEquals(1, out.size());
        assertEquals(true, out.getFirst().startsWith("Unknown command"));
    }
}
