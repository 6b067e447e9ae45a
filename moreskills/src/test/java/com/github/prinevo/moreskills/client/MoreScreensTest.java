/*
 * Opens mod screens over menus that server commands opened, presses their widgets and checks the
 * server-side state they change. openScreen asks the mod bus for the screen constructor registered
 * for the player's current menu type, builds the screen over that menu, and shows it with a
 * temporary local player that shares the server player's name. close runs after each test to clear
 * the screen and restore the previous client player. click finds a button by its visible text and
 * calls onPress directly, with no mouse position involved. Each test places its players at an X of
 * their own.
 */
package com.github.prinevo.moreskills.client;

import static org.junit.jupiter.api.Assertions.*;

import com.github.prinevo.moreskills.TestGame;
import com.github.prinevo.moreskills.ability.skill.ultimate.CaedrosGodOfConquestSkill;
import com.github.prinevo.moreskills.client.screen.CaedrosAspectScreen;
import com.github.prinevo.moreskills.client.screen.MitamaOfferingScreen;
import com.github.prinevo.moreskills.handler.MitamaFaithHandler;
import com.github.prinevo.moreskills.registry.MoreSkillsGameRules;
import com.github.prinevo.moreskills.registry.skill.AllSkills;
import com.mojang.authlib.GameProfile;
import io.github.manasmods.tensura.util.EnergyHelper;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** More of the mod's screens over their menus; their widgets' clicks reach the server handlers. */
class MoreScreensTest {
    /**
     * Set by openScreen and read by close, which restores it as the client player.
     */
    private LocalPlayer previous;

    /**
     * The raw ScreenConstructor lets one unchecked call build whatever screen the menu's type is
     * registered with. If no constructor is registered for that type, get returns null and create
     * throws.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private Screen openScreen(ServerPlayer player) {
        RegisterMenuScreensEvent event = ClientSetupTest.modBus().post(new RegisterMenuScreensEvent());
        MenuScreens.ScreenConstructor ctor = event.getScreens().get(player.containerMenu.getType());
        Screen screen = ctor.create(player.containerMenu, player.getInventory(), Component.literal("t"));
        previous = Minecraft.getInstance().player;
        // Only the name is carried over, with a random UUID, inside a new client level.
        Minecraft.getInstance().player = new LocalPlayer(new ClientLevel(), new GameProfile(UUID.randomUUID(), player.getGameProfile().getName()));
        Minecraft.getInstance().setScreen(screen);
        return screen;
    }

    @AfterEach
    void close() {
        Minecraft.getInstance().setScreen(null);
        Minecraft.getInstance().player = previous;
    }

    /**
     * Takes the first button whose text equals label exactly. If there is none, an AssertionError
     * naming the label fails the test.
     */
    private static void click(Screen screen, String label) {
        screen.children().stream().filter(w -> w instanceof Button b && b.getMessage().getString().equals(label))
                .map(w -> (Button) w).findFirst().orElseThrow(() -> new AssertionError("no button " + label)).onPress();
    }

    @Test
    void caedrosAspectScreenSetsAndClearsTheAspect() {
        ServerPlayer p = TestGame.player("CaedrosScreen");
        p.setPos(520000.0, 64.0, 0.0);
        // The rule is off only around learnSkill and is restored right after, even if learning
        // throws.
        var rule = TestGame.LEVEL.getGameRules().getRule(MoreSkillsGameRules.UNIQUE_OWNER_DATA);
        boolean was = TestGame.LEVEL.getGameRules().getBoolean(MoreSkillsGameRules.UNIQUE_OWNER_DATA);
        rule.set(false, TestGame.SERVER);
        try {
            assertTrue(TestGame.skills(p).learnSkill(TestGame.skill("caedros_god_of_conquest")));
        } finally {
            rule.set(was, TestGame.SERVER);
        }
        // The command opens the aspect menu on the server; openScreen then builds the client
        // screen over it.
        TestGame.command(p, "caedros menu");
        Screen screen = assertInstanceOf(CaedrosAspectScreen.class, openScreen(p));
        // War sets WAR as the active aspect, and Clear Aspect sets it back to null.
        click(screen, "War");
        assertEquals(CaedrosGodOfConquestSkill.CaedrosAspect.WAR, CaedrosGodOfConquestSkill.getActiveAspect(p));
        click(screen, "Clear Aspect");
        assertNull(CaedrosGodOfConquestSkill.getActiveAspect(p));
        // A lock is set directly, so Clear Lock has something to remove.
        CaedrosGodOfConquestSkill.setControlLockedSkill(p, "tensuramoreskills:green_thumb");
        click(screen, "Clear Lock");
        assertNull(CaedrosGodOfConquestSkill.getControlLockedSkill(p));
        TestGame.skills(p).forgetSkill(TestGame.skill("caedros_god_of_conquest"));
    }

    @Test
    void mitamaOfferingScreenDonatesMagiculeToTheGod() {
        ServerPlayer god = TestGame.player("MitamaScreenGod");
        ServerPlayer follower = TestGame.player("MitamaScreenFan");
        god.setPos(522000.0, 64.0, 0.0);
        follower.setPos(522002.0, 64.0, 0.0);
        TestGame.skills(god).learnSkill(AllSkills.MITAMA_FAITH.get());
        // The god invites and the follower accepts by command, which lets the follower make
        // offerings.
        MitamaFaithHandler.sendInvite(god, follower);
        TestGame.command(follower, "mitama accept MitamaScreenGod");
        // The follower's base max magicule is set to 1000, and the god's is recorded before the
        // offering.
        EnergyHelper.setMaxMagicule(follower, 1000.0);
        double godBefore = EnergyHelper.getBaseMaxMagicule(god);

        TestGame.command(follower, "mitama offering MitamaScreenGod");
        Screen screen = assertInstanceOf(MitamaOfferingScreen.class, openScreen(follower));
        // skip(1): the amount field is the second EditBox among the screen's children.
        EditBox amount = (EditBox) screen.children().stream().filter(w -> w instanceof EditBox).skip(1).findFirst().orElseThrow();
        amount.setValue("300");
        // Taking 300 moves it from follower to god: 1000 - 300 leaves the follower 700, and the
        // god gains exactly 300.
        click(screen, "Take");
        assertEquals(700.0, EnergyHelper.getBaseMaxMagicule(follower), 1e-6);
        assertEquals(godBefore + 300.0, EnergyHelper.getBaseMaxMagicule(god), 1e-6);
    }
}
