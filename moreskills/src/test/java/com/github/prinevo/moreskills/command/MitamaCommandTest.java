/*
 * Tests the mitama status, accept and reject commands together with invites sent by
 * MitamaFaithHandler. Status needs Mitama Faith; accepting a pending invite from the named god
 * makes the player a follower, which is recorded on the god's faith skill instance. Accept is
 * refused without an invite, for a name other than the inviter's, and after a reject, always with
 * the same message. Each test uses its own player names so invites from one test can't be accepted
 * in another.
 */
package com.github.prinevo.moreskills.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.prinevo.moreskills.TestGame;
import com.github.prinevo.moreskills.ability.skill.unique.MitamaFaithSkill;
import com.github.prinevo.moreskills.handler.MitamaFaithHandler;
import com.github.prinevo.moreskills.registry.skill.AllSkills;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class MitamaCommandTest {
    @Test
    void statusNeedsMitamaFaith() {
        ServerPlayer player = TestGame.player("MitamaStatus");
        assertEquals(List.of("You do not have Mitama Faith."), TestGame.command(player, "mitama status"));
        TestGame.skills(player).learnSkill(AllSkills.MITAMA_FAITH.get());
        // Only the prefix is checked; the rest of the status line is left free.
        assertTrue(TestGame.command(player, "mitama status").getFirst().startsWith("Mitama Faith: "));
    }

    @Test
    void acceptingAnInviteMakesAFollower() {
        ServerPlayer god = TestGame.player("MitamaGodA");
        ServerPlayer follower = TestGame.player("MitamaFollowerA");
        TestGame.skills(god).learnSkill(AllSkills.MITAMA_FAITH.get());
        // The invite is sent directly through the handler, not through a command.
        MitamaFaithHandler.sendInvite(god, follower);
        assertTrue(TestGame.command(follower, "mitama accept MitamaGodA").getFirst().startsWith("You now worship MitamaGodA."));
        // Follower membership is stored on the god's skill instance, so it is read from there.
        ManasSkillInstance faith = TestGame.skills(god).getSkill(AllSkills.MITAMA_FAITH.get()).orElseThrow();
        assertTrue(MitamaFaithSkill.isFollower(faith, follower.getUUID()));
    }

    @Test
    void acceptRefusedWithoutInviteOrAfterReject() {
        ServerPlayer god = TestGame.player("MitamaGodB");
        ServerPlayer follower = TestGame.player("MitamaFollowerB");
        TestGame.skills(god).learnSkill(AllSkills.MITAMA_FAITH.get());
        List<String> refused = List.of("No valid Mitama worship invite from that player.");
        assertEquals(refused, TestGame.command(follower, "mitama accept MitamaGodB"));
        MitamaFaithHandler.sendInvite(god, follower);
        // The pending invite is from MitamaGodB, so naming anyone else is refused.
        assertEquals(refused, TestGame.command(follower, "mitama accept SomeoneElse"));
        // Rejecting removes the invite, so the next accept gets the same refusal as with no invite
        // at all.
        assertEquals(List.of("Worship rejected."), TestGame.command(follower, "mitama reject MitamaGodB"));
        assertEquals(refused, TestGame.command(follower, "mitama accept MitamaGodB"));
        ManasSkillInstance faith = TestGame.skills(god).getSkill(AllSkills.MITAMA_FAITH.get()).orElseThrow();
        assertFalse(MitamaFaithSkill.isFollower(faith, follower.getUUID()));
    }
}
