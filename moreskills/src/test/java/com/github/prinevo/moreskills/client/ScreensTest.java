/*
 * Tests that the casino screen, built from the screen constructor the client registers for the
 * open menu's type, sends bet and play clicks to the server and shows the server's reply. Each
 * test makes a gambler whose skill press and release opens the casino menu, opens the matching
 * client screen over it, presses buttons by their label, and then reads the reply that
 * GreedCasinoClientState keeps. openScreen and close share the static previous field: openScreen
 * saves the client's player and puts in a fresh LocalPlayer, and close restores the saved one, so
 * every openScreen must be followed by close before the next.
 */
package com.github.prinevo.moreskills.client;

import static org.junit.jupiter.api.Assertions.*;

import com.github.prinevo.moreskills.TestGame;
import com.github.prinevo.moreskills.ability.skill.ultimate.MammonCasinoUltimateSkill;
import com.github.prinevo.moreskills.casino.GreedCasinoMenu;
import com.github.prinevo.moreskills.client.screen.GreedCasinoClientState;
import com.github.prinevo.moreskills.client.screen.GreedCasinoScreen;
import com.mojang.authlib.GameProfile;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import org.junit.jupiter.api.Test;

/** The mod's screens opened over their menus on the client; clicks reach the server through their payloads. */
class ScreensTest {
    /**
     * Client player that was set before openScreen replaced it; close puts it back. A second
     * openScreen before close would overwrite the saved player.
     */
    private static LocalPlayer previous;

    /** Builds the screen the client registered for the player's open menu and shows it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Screen openScreen(ServerPlayer player) {
        AbstractContainerMenu menu = player.containerMenu;
        // The registration event is posted fresh on each call, so the screen constructors come
        // from the client setup listeners and are looked up by the open menu's type.
        RegisterMenuScreensEvent event = ClientSetupTest.modBus().post(new RegisterMenuScreensEvent());
        MenuScreens.ScreenConstructor ctor = event.getScreens().get(menu.getType());
        // The title is only a label; the tests find buttons by their message text, never by the
        // title.
        Screen screen = ctor.create(menu, player.getInventory(), Component.literal("t"));
        Minecraft.getInstance().setScreen(screen);
        // The client's own player, which the result handler needs.
        previous = Minecraft.getInstance().player;
        // The new LocalPlayer keeps the server player's name but gets a random UUID.
        Minecraft.getInstance().player = new LocalPlayer(new ClientLevel(), new GameProfile(UUID.randomUUID(), player.getGameProfile().getName()));
        return screen;
    }

    /**
     * Presses the first child widget that is a Button whose label contains key as a substring, in
     * children order; with no match the test fails with an AssertionError naming the key.
     */
    private static void click(Screen screen, String key) {
        screen.children().stream().filter(w -> w instanceof Button b && b.getMessage().getString().contains(key))
                .map(w -> (Button) w).findFirst().orElseThrow(() -> new AssertionError("no button " + key)).onPress();
    }

    /**
     * Learns the casino skill, sets the chip count, then presses and releases it in slot 0; the
     * asserts stop the test early if learning fails or no GreedCasinoMenu is open afterwards,
     * which openScreen needs.
     */
    private static ServerPlayer gambler(String name, int chips) {
        ServerPlayer p = TestGame.player(name);
        assertTrue(TestGame.skills(p).learnSkill(TestGame.skill("mammon_casino")));
        MammonCasinoUltimateSkill.setChips(p, chips);
        TestGame.skills(p).handleSkillPress(TestGame.skill("mammon_casino"), 0, 0);
        TestGame.skills(p).handleSkillRelease(0);
        assertInstanceOf(GreedCasinoMenu.class, p.containerMenu);
        return p;
    }

    /**
     * Clears the screen and restores the client player saved by openScreen.
     */
    private static void close() {
        Minecraft.getInstance().setScreen(null);
        Minecraft.getInstance().player = previous;
    }

    @Test
    void casinoScreenBetAndPlaySpendsChipsOnTheServer() {
        ServerPlayer p = gambler("ScreenGambler", 1000);
        Screen screen = assertInstanceOf(GreedCasinoScreen.class, openScreen(p));
        // The bet is chosen before the game button is pressed; 250 of 1000 chips is affordable, so
        // the reply should not be the refusal.
        click(screen, "Bet 250");
        click(screen, "Slots");
        assertNotNull(GreedCasinoClientState.getLast(), "the server answered");
        assertNotEquals("Not enough chips.", GreedCasinoClientState.getLast().title());
        assertEquals(MammonCasinoUltimateSkill.getChips(p), GreedCasinoClientState.getLast().chipsNow(), "the reply carries the server's chip count");
        // Only a LOSS fixes the exact count: 1000 minus the 250 bet gives 750. Other outcomes are
        // covered by the equality with the server's count above.
        if (GreedCasinoClientState.getLast().title().equals("LOSS")) assertEquals(750, MammonCasinoUltimateSkill.getChips(p), "the 250 bet was taken");
        close();
    }

    @Test
    void casinoWithTooFewChipsIsRefused() {
        ServerPlayer p = gambler("ScreenBroke", 100);
        Screen screen = openScreen(p);
        // A 1000 bet against 100 chips must be refused, and the chips stay at 100.
        click(screen, "Bet 1000");
        click(screen, "Double");
        assertEquals("Not enough chips.", GreedCasinoClientState.getLast().title());
        assertEquals(100, MammonCasinoUltimateSkill.getChips(p));
        close();
    }
}
