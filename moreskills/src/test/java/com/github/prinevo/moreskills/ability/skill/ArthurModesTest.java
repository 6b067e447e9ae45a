/*
 * Exercises modes 0 to 6 of the arthur_once_and_future_king skill on a live caster in the shared
 * test level. SkillTestKit helpers press or hold a mode by index, and each test then checks
 * damage, effects, the held item, cooldowns or chat messages. A mode that refuses must leave its
 * cooldown untouched, while a successful cast must start it. One test plants a saved attribute
 * modifier directly, to check that a coating without its in-memory toggle is removed on the next
 * tick.
 */
package com.github.prinevo.moreskills.ability.skill;

import static com.github.prinevo.moreskills.ability.skill.SkillTestKit.*;
import static org.junit.jupiter.api.Assertions.*;

import com.github.prinevo.moreskills.TestGame;
import com.github.prinevo.moreskills.registry.TenaddexItems;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** Modes of arthur_once_and_future_king (ArthurActions). */
class ArthurModesTest {
    private static final String ARTHUR = "arthur_once_and_future_king";

    private static ServerPlayer arthur(String name) {
        ServerPlayer p = caster(name, ARTHUR);
        // Moves the caster millions of blocks along x, keeping its area effects and spawned mobs
        // away from those of other test classes in the same level.
        p.setPos(3_000_000 + p.getX(), 64, 0);
        return p;
    }

    @Test
    void trueExcaliburAwakensTheHeldExcaliburAndRefusesWithoutIt() {
        ServerPlayer p = arthur("ArthurTrue");
        press(p, ARTHUR, 0);
        // The player's collected messages are the failure text, so a wrong refusal shows what was
        // actually said.
        assertTrue(told(p, "You must hold Excalibur."), p.messages.toString());
        // A refused cast must not consume the cooldown.
        assertFalse(instance(p, ARTHUR).onCoolDown(0));
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(TenaddexItems.EXCALIBUR.get()));
        press(p, ARTHUR, 0);
        // The held Excalibur stack is replaced in the main hand by True Excalibur.
        assertTrue(p.getMainHandItem().is(TenaddexItems.TRUE_EXCALIBUR.get()));
        assertTrue(instance(p, ARTHUR).onCoolDown(0));
    }

    @Test
    void holyOrderPulseHurtsAndFrightensEnemiesAround() {
        ServerPlayer p = arthur("ArthurOrder");
        Zombie z = tough(p, 3, 0);
        press(p, ARTHUR, 1);
        assertTrue(z.getHealth() < z.getMaxHealth());
        assertTrue(z.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.FEAR)));
    }

    @Test
    void lightDominationHeldBeamHitsTheTargetAhead() {
        ServerPlayer p = arthur("ArthurLight");
        Zombie z = tough(p, 0, 10);
        hold(p, ARTHUR, 2, 8);
        assertTrue(z.getHealth() < z.getMaxHealth());
    }

    @Test
    void holyDisintegrationStrikesOnlyAfterTheFullCast() {
        ServerPlayer p = arthur("ArthurDisint");
        Zombie z = tough(p, 0, 10);
        // The assertion message treats 50 held ticks as an early release, which does no damage and
        // starts no cooldown; holding for 101 ticks completes the cast.
        hold(p, ARTHUR, 3, 50);
        assertEquals(z.getMaxHealth(), z.getHealth(), "released early: nothing");
        assertFalse(instance(p, ARTHUR).onCoolDown(3));
        hold(p, ARTHUR, 3, 101);
        assertTrue(z.getHealth() < z.getMaxHealth());
        assertTrue(instance(p, ARTHUR).onCoolDown(3));
    }

    @Test
    void holyAuraTogglesTheCoating() {
        ServerPlayer p = arthur("ArthurAura");
        press(p, ARTHUR, 4);
        assertTrue(p.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_AURA)));
        // A second press of the same mode switches the aura off again.
        press(p, ARTHUR, 4);
        assertFalse(p.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_AURA)));
    }

    @Test
    void aSavedHolyAuraCoatingWithoutItsToggleIsDropped() {
        ServerPlayer p = arthur("ArthurAuraSaved");
        // The toggle lives only in memory, so after a restart the saved coating is all that is left.
        ResourceLocation coating = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "arthur_holy_aura_light_coating");
        // Permanent modifiers are stored with the entity, so this reproduces the state a reload
        // leaves behind: the coating is present but its toggle is not.
        p.getAttribute(TensuraAttributes.LIGHT_BOOST).addPermanentModifier(new AttributeModifier(coating, 1.0D, AttributeModifier.Operation.ADD_VALUE));
        TestGame.tick(1);
        assertFalse(p.getAttribute(TensuraAttributes.LIGHT_BOOST).hasModifier(coating));
    }

    @Test
    void kingsBattleSilencesEveryoneAround() {
        ServerPlayer p = arthur("ArthurBattle");
        Zombie z = zombie(p, 3, 0);
        double mp = magicule(p);
        hold(p, ARTHUR, 5, 12);
        assertTrue(z.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.SILENCE)));
        assertTrue(z.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL)));
        // The silence is paid from magicules, so the pool must shrink.
        assertTrue(magicule(p) < mp);
    }

    @Test
    void promisedVictoryNeedsExcaliburAndThenCoolsDown() {
        ServerPlayer p = arthur("ArthurVictory");
        press(p, ARTHUR, 6);
        assertTrue(told(p, "You must hold Excalibur."));
        assertFalse(instance(p, ARTHUR).onCoolDown(6));
        // Divine Excalibur satisfies the "hold Excalibur" check for this mode.
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(TenaddexItems.DIVINE_EXCALIBUR.get()));
        press(p, ARTHUR, 6);
        assertTrue(instance(p, ARTHUR).onCoolDown(6));
    }
}
