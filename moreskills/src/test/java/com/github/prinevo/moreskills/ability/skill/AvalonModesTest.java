/*
 * Drives modes 0 to 7 of avalon_god_of_eternal_kingdom by index on a caster placed in its own
 * stretch of the shared level. The tests check refusals, the item upgrade, delayed strikes,
 * toggles and summons. Shift-pressing mode 2 or 3 only changes the selected law or sanctuary, and
 * an unshifted press then casts it or is refused. One test writes a saved charge straight into the
 * skill instance's tag and ticks the world, to check that the stored entity id is not reused to
 * find a target.
 */
package com.github.prinevo.moreskills.ability.skill;

import static com.github.prinevo.moreskills.ability.skill.SkillTestKit.*;
import static org.junit.jupiter.api.Assertions.*;

import com.github.prinevo.moreskills.TestGame;
import com.github.prinevo.moreskills.registry.TenaddexItems;
import com.github.prinevo.moreskills.world.entity.AvalonKnightEntity;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** Modes of avalon_god_of_eternal_kingdom (AvalonActions). */
class AvalonModesTest {
    private static final String AVALON = "avalon_god_of_eternal_kingdom";

    private static ServerPlayer king(String name) {
        ServerPlayer p = caster(name, AVALON);
        // Keeps this class's casts and summons away from entities created by other test classes.
        p.setPos(4_000_000 + p.getX(), 64, 0);
        return p;
    }

    @Test
    void divineExcaliburAscendsTheHeldTrueExcalibur() {
        ServerPlayer p = king("AvalonDivine");
        press(p, AVALON, 0);
        // Without True Excalibur in the main hand, the cast is refused with this message.
        assertTrue(told(p, "You must hold True Excalibur."));
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(TenaddexItems.TRUE_EXCALIBUR.get()));
        press(p, AVALON, 0);
        assertTrue(p.getMainHandItem().is(TenaddexItems.DIVINE_EXCALIBUR.get()));
        assertTrue(instance(p, AVALON).onCoolDown(0));
    }

    @Test
    void kingdomNeedsAnEnemyInSight() {
        ServerPlayer p = king("AvalonKingdom");
        double mp = magicule(p);
        press(p, AVALON, 1);
        assertTrue(told(p, "Kingdom of Avalon requires a living enemy in sight."), p.messages.toString());
        // A refused Kingdom cast must spend no magicules.
        assertEquals(mp, magicule(p));
    }

    @Test
    void royalLawsCycleWithShiftAndAreRefusedOutsideTheKingdom() {
        ServerPlayer p = king("AvalonLaws");
        p.setShiftKeyDown(true);
        press(p, AVALON, 2);
        // Shift is released before the next press, so that press declares the law instead of
        // cycling again.
        p.setShiftKeyDown(false);
        // Only the message prefix is checked, since which law is selected is not asserted.
        assertTrue(told(p, "Royal Law selected: "));
        press(p, AVALON, 2);
        assertTrue(told(p, "Royal Laws can only be declared inside your Kingdom of Avalon."));
    }

    @Test
    void sovereignLightSanctuaryIsSelectedWithShiftAndRaised() {
        ServerPlayer p = king("AvalonSanctuary");
        p.setShiftKeyDown(true);
        press(p, AVALON, 3);
        // Two shifted presses cycle the selection twice, and neither starts the cooldown.
        press(p, AVALON, 3);
        p.setShiftKeyDown(false);
        assertTrue(told(p, "Sovereign Light selected: "));
        assertFalse(instance(p, AVALON).onCoolDown(3), "selecting casts nothing");
        press(p, AVALON, 3);
        assertTrue(instance(p, AVALON).onCoolDown(3));
    }

    @Test
    void divineDisintegrationStrikesTheNearestEnemyAfterTheCharge() {
        ServerPlayer p = king("AvalonDisint");
        Zombie z = tough(p, 0, 10);
        press(p, AVALON, 4);
        // The strike lands only once the charge has run, and 40 ticks is enough for it here.
        TestGame.tick(40);
        assertTrue(z.getHealth() < z.getMaxHealth());
    }

    @Test
    void aDivineDisintegrationChargeLoadedFromASaveHoldsNoEntityByItsOldId() {
        ServerPlayer p = king("AvalonDisintSaved");
        // A charge saved in an earlier run: its stored id now belongs to the king himself.
        var tag = instance(p, AVALON).getOrCreateTag();
        // These keys mirror what an active charge stores: a flag, a tick count, a target point 30
        // blocks along x and a target entity id.
        tag.putBoolean("AvalonDivineDisintegrationActive", true);
        tag.putInt("AvalonDivineDisintegrationTicks", 40);
        tag.putDouble("AvalonDivineDisintegrationX", p.getX() + 30);
        tag.putDouble("AvalonDivineDisintegrationY", p.getY() + 1);
        tag.putDouble("AvalonDivineDisintegrationZ", p.getZ());
        // Entity ids are handed out anew each run, so here the old id points at the king himself.
        // If the id were honoured, he would be pulled toward the pillar and his x would change by
        // more than 1e-6 over the two ticks.
        tag.putInt("AvalonDivineDisintegrationTarget", p.getId());
        double x = p.getX();
        TestGame.tick(2);
        assertEquals(x, p.getX(), 1e-6, "the king is not pinned to the pillar");
    }

    @Test
    void eternalVictoryNeedsDivineExcalibur() {
        ServerPlayer p = king("AvalonVictory");
        press(p, AVALON, 5);
        assertTrue(told(p, "You must hold Divine Excalibur."));
        assertFalse(instance(p, AVALON).onCoolDown(5));
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(TenaddexItems.DIVINE_EXCALIBUR.get()));
        press(p, AVALON, 5);
        assertTrue(instance(p, AVALON).onCoolDown(5));
    }

    @Test
    void holyAuraTogglesHolyDamageOnTheKing() {
        ServerPlayer p = king("AvalonAura");
        press(p, AVALON, 6);
        assertTrue(p.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.HOLY_DAMAGE)));
        press(p, AVALON, 6);
        assertFalse(p.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.HOLY_DAMAGE)));
    }

    @Test
    void roundTableSummonsOneKnightPerVirtue() {
        ServerPlayer p = king("AvalonRoundTable");
        press(p, AVALON, 7);
        // The search box is the king's block inflated by 12 in each direction, wide enough to
        // catch the summoned knights.
        var knights = TestGame.LEVEL.getEntitiesOfClass(AvalonKnightEntity.class, new AABB(p.blockPosition()).inflate(12), k -> true);
        // Exactly one knight per Virtue constant, so adding a virtue changes the expected count.
        assertEquals(AvalonKnightEntity.Virtue.values().length, knights.size());
        assertTrue(instance(p, AVALON).onCoolDown(7));
    }
}
