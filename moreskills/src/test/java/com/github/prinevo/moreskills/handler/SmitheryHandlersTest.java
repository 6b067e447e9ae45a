/*
 * Checks that the smithery handler records an Ender Dragon kill per player, counts the dragon and
 * elemental essences a player finishes eating, and grants a soul buff only once the player knows
 * godly smithery. It also checks how these values pass across the clone made on death or on
 * leaving the End: a death clone keeps the counts and resets the soul buff, while an End clone
 * keeps both.
 */
package com.github.prinevo.moreskills.handler;

import static org.junit.jupiter.api.Assertions.*;

import com.github.prinevo.moreskills.TestGame;
import io.github.manasmods.tensura.registry.item.TensuraMobDropItems;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.Test;

/** GodlyScienceSmitheryHandler: Ender Dragon kill, essences eaten, clone. */
class SmitheryHandlersTest {
    /**
     * Simulates finishing a meal by posting the use-item finish event with no remaining duration
     * and an empty result stack, so the handler sees the eaten stack itself.
     */
    private static void eat(ServerPlayer p, ItemStack stack) {
        NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Finish(p, stack, 0, ItemStack.EMPTY));
    }

    @Test
    void enderDragonKillIsRecorded() {
        ServerPlayer p = TestGame.player("DragonSlayer");
        EnderDragon dragon = new EnderDragon(null, TestGame.LEVEL);
        TestGame.LEVEL.addFreshEntity(dragon);
        // The player attack source ties the kill to this player, and the huge amount kills the
        // dragon in one hit.
        dragon.hurt(TestGame.LEVEL.damageSources().playerAttack(p), 100000F);
        assertFalse(dragon.isAlive());
        assertTrue(GodlyScienceSmitheryHandler.hasKilledEnderDragon(p));
        // A player who killed nothing must not share the flag.
        assertFalse(GodlyScienceSmitheryHandler.hasKilledEnderDragon(TestGame.player("DragonWatcher")));
    }

    @Test
    void essenceCountsAndSoulBuffNeedsSmithery() {
        ServerPlayer p = TestGame.player("EssenceEater");
        eat(p, new ItemStack(TensuraMobDropItems.DRAGON_ESSENCE.get()));
        assertEquals(1, GodlyScienceSmitheryHandler.getDragonEssenceCount(p));
        // The essence is counted but no soul buff is granted, because godly smithery is learned
        // only afterwards.
        assertEquals(0, GodlyScienceSmitheryHandler.getSoulBuffCount(p));
        TestGame.skills(p).learnSkill(TestGame.skill("godly_smithery"));
        eat(p, new ItemStack(TensuraMobDropItems.ELEMENTAL_ESSENCE.get()));
        assertEquals(1, GodlyScienceSmitheryHandler.getElementalEssenceCount(p));
        assertEquals(1, GodlyScienceSmitheryHandler.getSoulBuffCount(p));

        // Death keeps the essences and the dragon kill but resets the soul buff; returning from the End keeps it.
        ServerPlayer respawned = TestGame.player("EssenceEater");
        // The third argument marks the clone as a death; the false clone below models returning
        // from the End.
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(respawned, p, true));
        assertEquals(1, GodlyScienceSmitheryHandler.getDragonEssenceCount(respawned));
        assertEquals(0, GodlyScienceSmitheryHandler.getSoulBuffCount(respawned));
        ServerPlayer returned = TestGame.player("EssenceEater");
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(returned, p, false));
        assertEquals(1, GodlyScienceSmitheryHandler.getSoulBuffCount(returned));
    }
}
