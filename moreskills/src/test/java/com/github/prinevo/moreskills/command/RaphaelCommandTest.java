/*
 * Tests the raphael question command. A question naming one of the mod's skills is answered
 * locally with its registry id, and a successful answer starts a cooldown of about 20 seconds.
 * Malformed questions are refused without starting that cooldown.
 */
package com.github.prinevo.moreskills.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.prinevo.moreskills.TestGame;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class RaphaelCommandTest {
    @Test
    void aSkillOfTheModIsAnsweredLocallyThenTheCooldownHolds() {
        ServerPlayer player = TestGame.player("RaphaelAsker");
        // Permission 0 shows the command is open to ordinary players.
        player.setPermissionLevel(0);
        List<String> answer = TestGame.command(player, "raphael tell me about boogie woogie");
        assertEquals(1, answer.size(), answer.toString());
        assertTrue(answer.getFirst().startsWith("Raphael: Answer. Boogie woogie is a skill of this world (tensuramoreskills:boogie_woogie), with "),
                answer.getFirst());
        List<String> again = TestGame.command(player, "raphael tell me about green thumb");
        assertEquals(1, again.size());
        // Both 19 and 20 seconds are accepted, since the remaining time may round down between the
        // two commands.
        assertTrue(again.getFirst().matches("Raphael: Thought circuit cooling down\\. Wait (19|20)s\\."), again.getFirst());
    }

    @Test
    void emptyAndOverlongQuestionsAreRefusedWithoutCooldown() {
        ServerPlayer player = TestGame.player("RaphaelEmpty");
        // With no argument the bare command prints its usage, while whitespace alone is refused as
        // an empty question.
        assertEquals(List.of("Usage: /raphael <question>"), TestGame.command(player, "raphael"));
        assertEquals(List.of("Raphael: Ask a question first."), TestGame.command(player, "raphael    "));
        // The question runs past 300 characters and is rejected as too long.
        assertEquals(List.of("Raphael: Your question is too long."), TestGame.command(player, "raphael boogie woogie " + "x".repeat(290)));
        // None of the refusals started the cooldown.
        assertTrue(TestGame.command(player, "raphael what is green thumb").getFirst().startsWith("Raphael: Answer. Green thumb"));
    }
}
