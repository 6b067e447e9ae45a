/*
 * Covers the chat step of Asmoday's Space Embodiment. Pressing and releasing the skill opens a
 * pending request. While it is open, a ServerChatEvent is canceled and read as a command: a player
 * name teleports, "list" names other players, "cancel" closes, and an unknown name or a refused
 * target gets a reply. After 30 seconds the request collapses. Posting the event and checking
 * isCanceled shows whether chat was consumed.
 */
package com.github.prinevo.moreskills.handler;

import static org.junit.jupiter.api.Assertions.*;

import com.github.prinevo.moreskills.TestGame;
import io.github.manasmods.tensura.storage.TensuraStorages;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ServerChatEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ChatTriggersTest {
    /**
     * Set by openSpaceEmbodiment and read by forget; stays null in tests that never open a
     * request.
     */
    private ServerPlayer caster;

    private ServerPlayer openSpaceEmbodiment(String name) {
        caster = TestGame.player(name);
        // Magicule is set to 100,000 before the skill is learned and pressed.
        TensuraStorages.getExistenceFrom(caster).setMagicule(100_000);
        assertTrue(TestGame.skills(caster).learnSkill(TestGame.skill("asmoday")));
        TestGame.skills(caster).handleSkillPress(TestGame.skill("asmoday"), 0, 0);
        TestGame.skills(caster).handleSkillRelease(0);
        // The last chat line shows whether the request opened; the failure message prints that
        // line.
        assertTrue(last(caster).startsWith("Space Embodiment opened."), last(caster));
        return caster;
    }

    @AfterEach
    void forget() {
        if (caster != null) TestGame.skills(caster).forgetSkill(TestGame.skill("asmoday"));
    }

    private static String last(ServerPlayer p) {
        // Returns "" when no message has arrived, so startsWith checks fail cleanly.
        return p.messages.isEmpty() ? "" : p.messages.getLast().getString();
    }

    private static boolean chat(ServerPlayer p, String text) {
        // Returns true when the handler canceled the chat, meaning it was taken as a command.
        return NeoForge.EVENT_BUS.post(new ServerChatEvent(p, text, Component.literal(text))).isCanceled();
    }

    @Test
    void typedNameTeleportsToThatPlayer() {
        ServerPlayer target = TestGame.player("ChatTarget");
        target.setPos(120, 70, -40);
        ServerPlayer p = openSpaceEmbodiment("ChatCaster");
        assertTrue(chat(p, "ChatTarget"));
        // A squared distance under 16 means within 4 blocks of the target at (120, 70, -40).
        assertTrue(p.distanceToSqr(target) < 16, p.position().toString());
    }

    @Test
    void refusedTargetCostsNothingAndLeavesTheRequestOpen() {
        ServerPlayer target = TestGame.player("ChatFallen");
        // The target is dead before the request opens, so its location is refused.
        target.kill();
        ServerPlayer p = openSpaceEmbodiment("ChatRefused");
        double magicule = TensuraStorages.getExistenceFrom(p).getMagicule();
        assertTrue(chat(p, "ChatFallen"));
        assertEquals("Space refused the target location.", last(p));
        // Magicule is compared within 1e-6 to show no cost was charged.
        assertEquals(magicule, TensuraStorages.getExistenceFrom(p).getMagicule(), 1e-6);
        // "cancel" is still consumed, which proves the request stayed open.
        assertTrue(chat(p, "cancel"), "still open for another target");
    }

    @Test
    void listCancelUnknownNameAndExpiry() {
        TestGame.player("ChatListed");
        ServerPlayer p = openSpaceEmbodiment("ChatLister");
        assertTrue(chat(p, "list"));
        // The list must include another online player and leave out the caster.
        assertTrue(last(p).startsWith("Targets: ") && last(p).contains("ChatListed") && !last(p).contains("ChatLister"), last(p));
        assertTrue(chat(p, "NobodyHere"));
        assertTrue(last(p).startsWith("No online player named 'NobodyHere'"), last(p));
        assertTrue(chat(p, "cancel"));
        assertEquals("Space Embodiment closed.", last(p));
        assertFalse(chat(p, "hello"), "chat after cancel is ordinary chat");

        // The cooldown is reset so a second press opens a new request.
        TestGame.skills(p).getSkill(TestGame.skill("asmoday")).orElseThrow().setCoolDown(0, 0);
        TestGame.skills(p).handleSkillPress(TestGame.skill("asmoday"), 0, 0);
        TestGame.skills(p).handleSkillRelease(0);
        // tickCount moves ahead by 601 ticks, one past 20 × 30 = 600, so the request has expired
        // when the name arrives.
        p.tickCount += 20 * 30 + 1;
        assertTrue(chat(p, "ChatListed"));
        assertEquals("Space Embodiment collapsed before you chose a target.", last(p));
    }

    @Test
    void chatWithoutRequestIsUntouched() {
        // A player with no open request: even "list" passes through as ordinary chat.
        assertFalse(chat(TestGame.player("ChatPlain"), "list"));
    }
}
