/*
 * Checks that true_authority_of_greed cancels hits only while the LionheartActive flag is set in
 * the skill instance's tag. With the flag set, a zombie's hit returns false and health is
 * unchanged, while a hit sourced from the player itself still lands. Without the flag, the
 * zombie's hit lands normally.
 */
package com.github.prinevo.moreskills.handler;

import static org.junit.jupiter.api.Assertions.*;

import com.github.prinevo.moreskills.TestGame;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

class CombatHandlersTest {
    /**
     * A zombie added to the level, used only as the source of mobAttack damage.
     */
    static Zombie zombie() {
        Zombie z = new Zombie(EntityType.ZOMBIE, TestGame.LEVEL);
        TestGame.LEVEL.addFreshEntity(z);
        return z;
    }

    @Test
    void trueAuthorityOfGreedCancelsHitsFromOthersWhileLocked() {
        ServerPlayer p = TestGame.player("Greedy");
        TestGame.skills(p).learnSkill(TestGame.skill("true_authority_of_greed"));
        // The flag is written straight into the skill instance's tag; nothing is pressed or
        // toggled.
        TestGame.skills(p).getSkill(TestGame.skill("true_authority_of_greed")).orElseThrow().getOrCreateTag().putBoolean("LionheartActive", true);
        float before = p.getHealth();
        // hurt returns false when the hit is canceled.
        assertFalse(p.hurt(TestGame.LEVEL.damageSources().mobAttack(zombie()), 5F));
        assertEquals(before, p.getHealth());
        // Self-inflicted damage is not cancelled.
        assertTrue(p.hurt(TestGame.LEVEL.damageSources().playerAttack(p), 5F));
        // Health drops by exactly 5, within 0.01.
        assertEquals(before - 5F, p.getHealth(), 0.01F);
    }

    @Test
    void trueAuthorityOfGreedUnlockedTakesHits() {
        ServerPlayer p = TestGame.player("GreedyIdle");
        TestGame.skills(p).learnSkill(TestGame.skill("true_authority_of_greed"));
        float before = p.getHealth();
        // The skill is learned but the flag is never set, so the hit applies.
        assertTrue(p.hurt(TestGame.LEVEL.damageSources().mobAttack(zombie()), 5F));
        assertTrue(p.getHealth() < before);
    }
}
