/*
 * Checks that messages sent by translation key reach the player as resolved English text: pressing
 * the learned adaptability skill yields its activation line, and holding elfaria yields a casting
 * line with its tick numbers filled in.
 */
package com.github.prinevo.moreskills;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** What the mod tells a player through a translation key reaches them as the English text of its lang file. */
class LanguageTest {
    @Test
    void skillMessagesReachThePlayerAsTheirEnglishTextWithTheirNumbers() {
        ServerPlayer p = TestGame.player("LangDev");
        ManasSkill adaptability = TestGame.skill("adaptability"), elfaria = TestGame.skill("elfaria_the_hallowed_icemaiden");
        TestGame.skills(p).learnSkill(adaptability);
        // Key 0, mode 0 activates the skill at once, and its last chat line is checked.
        TestGame.skills(p).handleSkillPress(adaptability, 0, 0);
        assertEquals("The Extermination Blade answers your call.", p.messages.getLast().getString());
        TestGame.skills(p).learnSkill(elfaria);
        TestGame.skills(p).handleSkillPress(elfaria, 2, 2);
        // Three ticks after the press, the progress line reads 3 of 20; the release afterwards
        // ends the cast.
        TestGame.tick(3);
        assertEquals("Casting... 3/20 ticks", p.messages.getLast().getString());
        TestGame.skills(p).handleSkillRelease(elfaria, 2, 2);
    }
}
