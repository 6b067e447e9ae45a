/*
 * Smoke-tests one or two modes of each of the five shade skills, plus their single-owner rule.
 * Casters come from shade and are recorded in holders. After each test, releaseClaims makes each
 * of them forget all five skills, freeing every skill for the next test's caster. Assertions look
 * at effects, open menus, chat messages and distance after key presses.
 */
package com.github.prinevo.moreskills.ability.skill;

import static com.github.prinevo.moreskills.ability.skill.SkillTestKit.*;
import static org.junit.jupiter.api.Assertions.*;

import com.github.prinevo.moreskills.TestGame;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import com.github.prinevo.moreskills.menu.NaberiusMenu;
import com.github.prinevo.moreskills.registry.effect.ModMobEffects;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ServerChatEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Shade skills are exclusive (tmsUniqueOwnerData): each test lets its holders forget them again. */
class ShadeSkillsTest {
    /**
     * Holds the players that may own a shade skill in the current test. It is rebuilt per test
     * because JUnit makes a new instance for each test method.
     */
    private final List<ServerPlayer> holders = new ArrayList<>();

    private ServerPlayer shade(String name, String skill) {
        ServerPlayer player = caster(name, skill);
        holders.add(player);
        return player;
    }

    @AfterEach
    void releaseClaims() {
        for (ServerPlayer p : holders) {
            // Forgets all five skills on every holder, so any mix of learned skills is released.
            // Without this, a later caster could not learn the same skill, and the kit's caster
            // would throw.
            for (String s : List.of("ronova", "naberius", "istaroth", "asmoday", "phainon")) {
                TestGame.skills(p).forgetSkill(TestGame.skill(s));
            }
        }
    }

    @Test
    void ronovaDeathIncarnateTogglesConcealmentAndLocksOtherModes() {
        ServerPlayer ronova = shade("RonovaUser", "ronova");
        press(ronova, "ronova", 0);
        assertTrue(ronova.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_CONCEALMENT)));
        press(ronova, "ronova", 1); // locked while incarnate
        // No cooldown on mode 1 shows the press was refused rather than cast.
        assertFalse(instance(ronova, "ronova").onCoolDown(1));
        press(ronova, "ronova", 0);
        assertFalse(ronova.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_CONCEALMENT)));
    }

    @Test
    void naberiusArchiveAndChimeraOpenMenuPages() {
        ServerPlayer naberius = shade("NaberiusUser", "naberius");
        press(naberius, "naberius", 1);
        assertInstanceOf(NaberiusMenu.class, naberius.containerMenu);
        // Closes the first menu so the next check sees a menu opened by mode 3, not the one left
        // open by mode 1.
        naberius.closeContainer();
        press(naberius, "naberius", 3);
        assertInstanceOf(NaberiusMenu.class, naberius.containerMenu);
    }

    @Test
    void istarothStasisAndDurationApplyTimeEffects() {
        ServerPlayer istaroth = shade("IstarothUser", "istaroth");
        press(istaroth, "istaroth", 3);
        assertTrue(istaroth.hasEffect(ModMobEffects.getReference(ModMobEffects.STILLNESS_OF_THE_KING)));
        istaroth.setShiftKeyDown(true);
        // Mode 2 is pressed while sneaking, and that press is expected to grant Eternal Moment.
        press(istaroth, "istaroth", 2);
        assertTrue(istaroth.hasEffect(ModMobEffects.getReference(ModMobEffects.ETERNAL_MOMENT)));
    }

    @Test
    void istarothLastSecondNeedsMasteryAndModesNeedMagicule() {
        ServerPlayer istaroth = shade("IstarothRules", "istaroth");
        press(istaroth, "istaroth", 9);
        // Mode 9 without mastery is expected to answer with a requires mastery message as the last
        // chat line.
        assertTrue(istaroth.messages.getLast().getString().contains("requires mastery"));
        // Sets magicule, aura and both maxima to zero, so the mode 3 press that worked in the
        // previous test must now fail.
        energy(istaroth, 0);
        press(istaroth, "istaroth", 3);
        assertFalse(istaroth.hasEffect(ModMobEffects.getReference(ModMobEffects.STILLNESS_OF_THE_KING)));
    }

    @Test
    void asmodaySpaceEmbodimentTeleportsToPlayerTypedInChat() {
        ServerPlayer asmoday = shade("AsmodayUser", "asmoday");
        // The friend learns nothing (null) but still gets its own spot 2000 blocks away, so ending
        // up near it proves a teleport.
        ServerPlayer friend = caster("AsmodayFriend", null);
        press(asmoday, "asmoday", 0);
        // Posts a chat event as if the caster typed the friend's name; the mode 0 press before it
        // is expected to take that name as the destination.
        NeoForge.EVENT_BUS.post(new ServerChatEvent(asmoday, "AsmodayFriend", Component.literal("AsmodayFriend")));
        // Two ticks pass before the distance check, giving the teleport time to happen.
        TestGame.tick(2);
        assertTrue(asmoday.distanceTo(friend) < 8.0F, "at " + asmoday.position());
    }

    @Test
    void phainonCoreFlamesShowsProgressAndDawnmakerNeedsSixFlames() {
        ServerPlayer phainon = shade("PhainonUser", "phainon");
        press(phainon, "phainon", 0);
        assertTrue(phainon.messages.stream().anyMatch(m -> m.getString().startsWith("Core Flames: ")));
        press(phainon, "phainon", 1);
        assertTrue(phainon.messages.getLast().getString().startsWith("Dawnmaker requires"));
    }

    @Test
    void shadeHasOneOwnerAtATime() {
        ServerPlayer first = shade("ShadeFirst", "ronova");
        ServerPlayer second = TestGame.player("ShadeSecond");
        // Recorded by hand because it comes from TestGame.player rather than shade, so it too
        // forgets the skills after the test.
        holders.add(second);
        // learnSkill returns false while the first player still owns ronova, and true once the
        // first has forgotten it.
        assertFalse(TestGame.skills(second).learnSkill(TestGame.skill("ronova")));
        TestGame.skills(first).forgetSkill(TestGame.skill("ronova"));
        assertTrue(TestGame.skills(second).learnSkill(TestGame.skill("ronova")));
    }
}
