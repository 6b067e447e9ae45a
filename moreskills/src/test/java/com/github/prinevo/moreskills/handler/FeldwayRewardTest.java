/*
 * Drives the Feldway reward flow from kill to claim. `slay` spawns an awakened Feldway and hits it
 * as a player until it dies. The client reward screen is then expected to open, and a
 * `ClaimFeldwayRewardPayload` sent to the server either grants the chosen skill or refuses it.
 * Results are read from the player's skills and last chat message. Every test undoes what it
 * grants in a finally block, forgetting the skill and calling `FeldwayRewardHandler.resetPlayer`,
 * so a reused player name starts with no claimed or pending reward.
 */
package com.github.prinevo.moreskills.handler;

import static org.junit.jupiter.api.Assertions.*;

import com.github.prinevo.moreskills.TestGame;
import com.github.prinevo.moreskills.client.screen.FeldwayRewardScreen;
import com.github.prinevo.moreskills.net.msg.ClaimFeldwayRewardPayload;
import com.github.prinevo.moreskills.registry.entity.ModEntityTypes;
import com.github.prinevo.moreskills.world.entity.FeldwayAwakenedEntity;
import dev.architectury.networking.NetworkManager;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class FeldwayRewardTest {
    /**
     * The skill id claimed in the granting cases; the cleanup forgets this same skill.
     */
    private static final ResourceLocation RONOVA = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "ronova");

    /** Hits the awakened Feldway as the player, one tick apart, until its guarded death goes through. */
    private static void slay(ServerPlayer killer) {
        FeldwayAwakenedEntity boss = ModEntityTypes.FELDWAY_AWAKENED.get().create(TestGame.LEVEL);
        TestGame.LEVEL.addFreshEntity(boss);
        // Its damage is capped per second and its death is allowed a tick after the gate arms.
        for (int i = 0; i < 400 && !boss.isDeadOrDying(); i++) {
            // Clearing the hit cooldown before each blow stops the usual invulnerability window
            // after a hit from absorbing it, so every pass of the loop lands a real hit.
            boss.invulnerableTime = 0;
            boss.hurt(TestGame.LEVEL.damageSources().playerAttack(killer), 1_000_000F);
            // Twenty ticks between blows, over at most 400 passes, gives the boss up to 8,000
            // ticks (400 × 20) for its capped damage and armed death gate to play out.
            TestGame.tick(20);
        }
        assertTrue(boss.isDeadOrDying(), "boss health " + boss.getHealth());
    }

    @Test
    void deathOpensChoiceAndClaimGrantsSkillOnce() {
        ServerPlayer p = TestGame.player("FeldwaySlayer");
        // Cleared first so that the screen check below can pass only if the kill itself opened the
        // screen.
        Minecraft.getInstance().screen = null;
        try {
            slay(p);
            assertInstanceOf(FeldwayRewardScreen.class, Minecraft.getInstance().screen);
            NetworkManager.sendToServer(new ClaimFeldwayRewardPayload(RONOVA));
            assertTrue(TestGame.skills(p).hasSkill(TestGame.skill("ronova")));
            assertTrue(p.messages.getLast().getString().startsWith("Feldway's authority has accepted you"), p.messages.getLast().getString());
            // One time: a second kill gives nothing more.
            slay(p);
            assertEquals("You have already claimed Feldway's reward.", p.messages.getLast().getString());
        } finally {
            TestGame.skills(p).forgetSkill(TestGame.skill("ronova"));
            FeldwayRewardHandler.resetPlayer(p);
        }
    }

    @Test
    void claimWithoutPendingRewardOrWithNonExclusiveSkillIsRefused() {
        ServerPlayer p = TestGame.player("FeldwayCheat");
        // Sent before any kill, so this player has no pending reward to claim.
        NetworkManager.sendToServer(new ClaimFeldwayRewardPayload(RONOVA));
        assertFalse(TestGame.skills(p).hasSkill(TestGame.skill("ronova")));
        assertEquals("You do not have a pending Feldway reward.", p.messages.getLast().getString());
        try {
            slay(p);
            // After a real kill a reward is pending, yet a skill outside the offered set is still
            // refused and is not learned.
            NetworkManager.sendToServer(new ClaimFeldwayRewardPayload(ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "nirvana")));
            assertFalse(TestGame.skills(p).hasSkill(TestGame.skill("nirvana")));
            assertEquals("That authority is no longer a valid Feldway reward.", p.messages.getLast().getString());
        } finally {
            FeldwayRewardHandler.resetPlayer(p);
        }
    }

    @Test
    void ruleOffAllowsRewardEveryKill() {
        ServerPlayer p = TestGame.player("FeldwayFarmer");
        // This is a server game rule, so the finally block sets it back to true and later tests
        // see the one-time default.
        TestGame.LEVEL.getGameRules().getRule(com.github.prinevo.moreskills.registry.MoreSkillsGameRules.FELDWAY_REWARD_ONE_TIME).set(false, TestGame.SERVER);
        try {
            slay(p);
            NetworkManager.sendToServer(new ClaimFeldwayRewardPayload(RONOVA));
            // Forgetting the skill and clearing the screen let the second kill be judged on its
            // own: a new screen proves that a second reward is offered.
            TestGame.skills(p).forgetSkill(TestGame.skill("ronova"));
            Minecraft.getInstance().screen = null;
            slay(p);
            assertInstanceOf(FeldwayRewardScreen.class, Minecraft.getInstance().screen);
        } finally {
            TestGame.LEVEL.getGameRules().getRule(com.github.prinevo.moreskills.registry.MoreSkillsGameRules.FELDWAY_REWARD_ONE_TIME).set(true, TestGame.SERVER);
            TestGame.skills(p).forgetSkill(TestGame.skill("ronova"));
            FeldwayRewardHandler.resetPlayer(p);
        }
    }
}
