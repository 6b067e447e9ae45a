/*
 * Exercises pendragon and chosen_king modes and the ewigkeit mirror switch on casters placed far
 * out along x. Each test builds its caster through at and presses modes through the kit's press,
 * which presses on slot 0 and releases at once. It then checks effects, items, magicule or chat
 * messages. The tests share nothing but the game world.
 */
package com.github.prinevo.moreskills.ability.skill;

import static com.github.prinevo.moreskills.ability.skill.SkillTestKit.*;
import static org.junit.jupiter.api.Assertions.*;

import com.github.prinevo.moreskills.TestGame;
import com.github.prinevo.moreskills.registry.TenaddexItems;
import com.github.prinevo.moreskills.registry.effect.ModMobEffects;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** Modes of pendragon and chosen_king (unique), and ewigkeit's form switch and convergence report. */
class RoyalUniqueAndEwigkeitModesTest {
    /**
     * Moves the kit's caster 5,000,000 blocks further along +x, so these players and their auras
     * sit well away from the spots the kit hands out at multiples of 2000.
     */
    private static ServerPlayer at(String name, String skill) {
        ServerPlayer p = caster(name, skill);
        p.setPos(5_000_000 + p.getX(), 64, 0);
        return p;
    }

    @Test
    void pendragonLearningBlessesAndGrantsHeavenlyEye() {
        ServerPlayer p = at("PendragonLearn", "pendragon");
        assertTrue(TensuraStorages.getExistenceFrom(p).isBlessed());
        assertTrue(TestGame.skills(p).getSkill(ExtraSkills.HEAVENLY_EYE.get()).isPresent());
    }

    @Test
    void pendragonExcaliburIsGivenOnceOnly() {
        ServerPlayer p = at("PendragonSword", "pendragon");
        // The first mode 0 press is expected to put Excalibur somewhere in the main inventory.
        press(p, "pendragon", 0);
        assertTrue(p.getInventory().items.stream().anyMatch(s -> s.is(TenaddexItems.EXCALIBUR.get())));
        // The arguments are the cooldown value first and the mode second. Clearing mode 0's
        // cooldown lets the second press reach the skill's own check. One sword and unchanged
        // magicule then show that the refusal comes from the sword already given, not from a
        // cooldown.
        instance(p, "pendragon").setCoolDown(0, 0);
        double mp = magicule(p);
        press(p, "pendragon", 0);
        assertEquals(1, p.getInventory().items.stream().filter(s -> s.is(TenaddexItems.EXCALIBUR.get())).count());
        assertEquals(mp, magicule(p), "refused: no cost");
    }

    @Test
    void pendragonHolyAuraCyclesHolyLightOff() {
        ServerPlayer p = at("PendragonAura", "pendragon");
        var holy = ModMobEffects.getReference(ModMobEffects.PENDRAGON_HOLY_AURA);
        var light = ModMobEffects.getReference(ModMobEffects.PENDRAGON_LIGHT_AURA);
        // Mode 3 steps through three states: the first press gives holy aura, the second swaps it
        // for light aura, and the third clears both.
        press(p, "pendragon", 3);
        assertTrue(p.hasEffect(holy));
        press(p, "pendragon", 3);
        assertTrue(p.hasEffect(light) && !p.hasEffect(holy));
        press(p, "pendragon", 3);
        assertFalse(p.hasEffect(light) || p.hasEffect(holy));
    }

    @Test
    void chosenKingHeldShieldGivesResistance() {
        ServerPlayer p = at("ChosenKingShield", "chosen_king");
        // The shield goes in the off hand, and the assertion waits 81 game ticks before expecting
        // Resistance, so the effect need not appear at once.
        p.setItemInHand(net.minecraft.world.InteractionHand.OFF_HAND, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.SHIELD));
        TestGame.tick(81);
        assertTrue(p.hasEffect(net.minecraft.world.effect.MobEffects.DAMAGE_RESISTANCE));
    }

    @Test
    void ewigkeitModeZeroSwitchesToTheMirrorFormOnlyFromASlot() {
        // Passing null makes the kit skip learning, so ewigkeit is learned on the next line
        // without being put in any slot.
        ServerPlayer p = at("EwigkeitForm", null);
        TestGame.skills(p).learnSkill(TestGame.skill("ewigkeit"));
        press(p, "ewigkeit", 0);
        assertFalse(instance(p, "ewigkeit").getOrCreateTag().getBoolean("Mirror"), "not in a slot: nothing");
        slot(p, "ewigkeit");
        press(p, "ewigkeit", 0);
        assertTrue(instance(p, "ewigkeit").getOrCreateTag().getBoolean("Mirror"));
        // Once in mirror form, mode 8 is expected to report in chat that convergence is ready; the
        // whole message list is the failure message.
        press(p, "ewigkeit", 8);
        assertTrue(p.messages.stream().anyMatch(m -> m.getString().equals("Convergence is ready.")), p.messages.toString());
    }
}
