/*
 * Follows the reward flow from server to client and back. A boss kill credited to a player opens
 * the reward screen through tryOpenReward. The test ticks the client while the cards fly in,
 * clicks one, and checks that the skill is granted only once the reveal has run. The first offered
 * skill is the one expected, so the leftmost card is taken to be offered.getFirst(). The finally
 * block forgets that skill, resets the player's reward state and closes any screen.
 */
package com.github.prinevo.moreskills.client;

import static org.junit.jupiter.api.Assertions.*;

import com.github.prinevo.moreskills.TestGame;
import com.github.prinevo.moreskills.client.screen.FeldwayRewardScreen;
import com.github.prinevo.moreskills.handler.FeldwayRewardHandler;
import com.github.prinevo.moreskills.handler.UniqueOwnerSkillHandler;
import com.github.prinevo.moreskills.registry.entity.ModEntityTypes;
import com.github.prinevo.moreskills.world.entity.FeldwayAwakenedEntity;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The Feldway reward screen on the client: clicking a card claims that authority on the server. */
class FeldwayRewardScreenTest {
    /** Clicks the leftmost card along a row near the cards' bottom edge; false if none was hit. */
    private static boolean clickFirstCard(FeldwayRewardScreen screen) {
        // 14 plus 10 pixels above the bottom; with a height of 240, y is 216. x runs from 0
        // rightward, so the first accepted click is the leftmost card.
        int y = screen.height - 14 - 10;
        for (int x = 0; x < screen.width; x++) {
            // Button 0 is the left button; mouseClicked returns true only when some element took
            // the click.
            if (screen.mouseClicked(x, y, 0)) return true;
        }
        return false;
    }

    @Test
    void choosingACardClaimsThatAuthority() {
        ServerPlayer p = TestGame.player("FeldwayChooser");
        // A distant X, apart from the other tests' players.
        p.setPos(610000.0, 64.0, 0.0);
        // Must not be empty, or there is no card to pick.
        List<ResourceLocation> offered = UniqueOwnerSkillHandler.getClaimableExclusiveSkills(p);
        assertFalse(offered.isEmpty());
        Minecraft mc = Minecraft.getInstance();
        // Clearing any open screen means mc.screen can afterwards only be the reward screen.
        mc.setScreen(null);
        try {
            // Created but never added to the level; it is passed only as the killed boss.
            FeldwayAwakenedEntity boss = ModEntityTypes.FELDWAY_AWAKENED.get().create(TestGame.LEVEL);
            FeldwayRewardHandler.tryOpenReward(boss, TestGame.LEVEL.damageSources().playerAttack(p));
            FeldwayRewardScreen screen = assertInstanceOf(FeldwayRewardScreen.class, mc.screen, "the reward payload opened it");
            // Escape can't dismiss it, and nothing is claimed until a card is picked.
            screen.onClose();
            assertSame(screen, mc.screen);
            for (int i = 0; i < 40; i++) mc.tick(); // the cards fly in
            assertTrue(clickFirstCard(screen), "a card was under the cursor");
            // 13 ticks after the click, so the single tick below is the 14th, the one that
            // completes the reveal and claims the skill.
            for (int i = 0; i < 13; i++) mc.tick();
            assertFalse(TestGame.skills(p).hasSkill(TestGame.skill(offered.getFirst().getPath())), "claimed after the 14-tick reveal");
            mc.tick();
            // If the claim was refused, the player's messages become the failure text.
            assertTrue(TestGame.skills(p).hasSkill(TestGame.skill(offered.getFirst().getPath())), p.messages.toString());
            assertNull(mc.screen, "the screen closes on claiming");
        } finally {
            TestGame.skills(p).forgetSkill(TestGame.skill(offered.getFirst().getPath()));
            FeldwayRewardHandler.resetPlayer(p);
            mc.setScreen(null);
        }
    }
}
