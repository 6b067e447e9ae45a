/*
 * Starts the Lady Death hero event for one player and follows it by tick count: its messages, the
 * loss of magicule, and the player's death.
 */
package com.github.prinevo.moreskills.event;

import static org.junit.jupiter.api.Assertions.*;

import com.github.prinevo.moreskills.TestGame;
import io.github.manasmods.tensura.storage.TensuraStorages;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class LadyDeathHeroEventTest {
    /** The hero hears a line every 80 ticks, loses his magicule at the ninth (tick 640) and dies at tick 1201. */
    @Test
    void heroSpeaksLosesMagiculeAndDies() {
        ServerPlayer hero = TestGame.player("LadyDeathHero");
        TensuraStorages.getExistenceFrom(hero).setMagicule(500);
        // Only messages sent after this point are counted, since the player may already hold some.
        int heard = hero.messages.size();
        LadyDeathHeroEvent.start(TestGame.LEVEL, hero);
        TestGame.tick(641);
        assertEquals(9, hero.messages.size() - heard);
        assertEquals(0.0, TensuraStorages.getExistenceFrom(hero).getMagicule());
        assertTrue(hero.isAlive());
        // 641 + 561 = 1202 ticks in total, one past the death at tick 1201.
        TestGame.tick(561);
        // The ceased line is second to last, so one more message follows it.
        assertEquals("[Has Ceased.]", hero.messages.get(hero.messages.size() - 2).getString());
        assertFalse(hero.isAlive());
    }
}
