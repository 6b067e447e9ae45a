/*
 * Checks the one-owner rule for exclusive skills such as Naberius and Ronova. While the
 * UNIQUE_OWNER_DATA game rule is on, a second player's learn attempt fails with a message.
 * Forgetting the skill frees the claim, and a player who takes a second exclusive skill loses the
 * first. With the rule off, two players can hold the same skill. Skills are forgotten and the rule
 * is set back on in finally, since claims or a switched-off rule on the shared level would change
 * later tests.
 */
package com.github.prinevo.moreskills.handler;

import static org.junit.jupiter.api.Assertions.*;

import com.github.prinevo.moreskills.TestGame;
import com.github.prinevo.moreskills.registry.MoreSkillsGameRules;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class SkillOwnershipTest {
    @Test
    void exclusiveSkillHasOneOwner() {
        ServerPlayer a = TestGame.player("OwnerA");
        ServerPlayer b = TestGame.player("OwnerB");
        try {
            assertTrue(TestGame.skills(a).learnSkill(TestGame.skill("naberius")));
            // The second learn is refused outright: b does not get the skill and is told another
            // player owns it.
            assertFalse(TestGame.skills(b).learnSkill(TestGame.skill("naberius")));
            assertFalse(TestGame.skills(b).hasSkill(TestGame.skill("naberius")));
            assertTrue(b.messages.stream().anyMatch(m -> m.getString().contains("Another player already owns")), b.messages.toString());
            // Once the owner forgets it, the claim is free.
            TestGame.skills(a).forgetSkill(TestGame.skill("naberius"));
            // After the owner forgets the skill, the same learn by b succeeds.
            assertTrue(TestGame.skills(b).learnSkill(TestGame.skill("naberius")));
        } finally {
            // Both players forget the skill, whichever one ended up holding it.
            TestGame.skills(a).forgetSkill(TestGame.skill("naberius"));
            TestGame.skills(b).forgetSkill(TestGame.skill("naberius"));
        }
    }

    @Test
    void ruleOffLetsBothOwn() {
        ServerPlayer a = TestGame.player("FreeA");
        ServerPlayer b = TestGame.player("FreeB");
        // With the rule off, both learn attempts must succeed.
        TestGame.LEVEL.getGameRules().getRule(MoreSkillsGameRules.UNIQUE_OWNER_DATA).set(false, TestGame.SERVER);
        try {
            assertTrue(TestGame.skills(a).learnSkill(TestGame.skill("naberius")));
            assertTrue(TestGame.skills(b).learnSkill(TestGame.skill("naberius")));
        } finally {
            TestGame.LEVEL.getGameRules().getRule(MoreSkillsGameRules.UNIQUE_OWNER_DATA).set(true, TestGame.SERVER);
            TestGame.skills(a).forgetSkill(TestGame.skill("naberius"));
            TestGame.skills(b).forgetSkill(TestGame.skill("naberius"));
        }
    }

    @Test
    void claimingAnExclusiveDropsTheOtherOne() {
        ServerPlayer a = TestGame.player("Collector");
        try {
            assertTrue(TestGame.skills(a).learnSkill(TestGame.skill("naberius")));
            // Learning Ronova succeeds and drops Naberius from the same player.
            assertTrue(TestGame.skills(a).learnSkill(TestGame.skill("ronova")));
            assertFalse(TestGame.skills(a).hasSkill(TestGame.skill("naberius")));
        } finally {
            TestGame.skills(a).forgetSkill(TestGame.skill("naberius"));
            TestGame.skills(a).forgetSkill(TestGame.skill("ronova"));
        }
    }
}
