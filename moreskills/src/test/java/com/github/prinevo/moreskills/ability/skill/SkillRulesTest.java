/*
 * Checks refusals, cooldowns and sneak variants of several skills, using player, press, energy and
 * zombieAhead from UniqueSkillsTest. Each test builds its own players and reads the outcome from
 * inventories, zombie health, cooldowns or skill tags. In the casts without magicule, nothing may
 * change.
 */
package com.github.prinevo.moreskills.ability.skill;

import static com.github.prinevo.moreskills.ability.skill.UniqueSkillsTest.energy;
import static com.github.prinevo.moreskills.ability.skill.UniqueSkillsTest.player;
import static com.github.prinevo.moreskills.ability.skill.UniqueSkillsTest.press;
import static com.github.prinevo.moreskills.ability.skill.UniqueSkillsTest.zombieAhead;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.prinevo.moreskills.TestGame;
import com.github.prinevo.moreskills.ability.skill.unique.AdaptabilitySkill;
import com.github.prinevo.moreskills.registry.TenaddexItems;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

/** Refusals, cooldowns and sneak variants of the first-half AllSkills skills. */
class SkillRulesTest {
    @Test
    void withoutMagiculeTheCastIsRefused() {
        ServerPlayer thumb = player("NoMpThumb", "green_thumb");
        press(thumb, "green_thumb", 0);
        // Every inventory slot still empty shows green_thumb handed out nothing.
        assertTrue(thumb.getInventory().items.stream().allMatch(s -> s.isEmpty()), "no seed without magicule");

        ServerPlayer envy = player("NoMpEnvy", "witch_of_envy_satella");
        Zombie z = zombieAhead(envy, 3);
        float before = z.getHealth();
        press(envy, "witch_of_envy_satella", 0);
        assertEquals(before, z.getHealth());
        // A refused cast must not start mode 0's cooldown either.
        assertFalse(TestGame.skills(envy).getSkill(TestGame.skill("witch_of_envy_satella")).orElseThrow().onCoolDown(0));

        ServerPlayer gene = player("NoMpGene", "gene_editor");
        zombieAhead(gene, 3);
        press(gene, "gene_editor", 0);
        assertTrue(gene.getInventory().items.stream().allMatch(s -> s.isEmpty()));
    }

    @Test
    void cooldownBlocksTheNextPress() {
        ServerPlayer p = player("CdAdapt", "adaptability");
        assertTrue(press(p, "adaptability", 0));
        // The first press is accepted and the second refused while mode 0 cools down.
        assertFalse(press(p, "adaptability", 0));
        // Counts blades in the main inventory plus the off hand, since either place is checked for
        // the summoned blade.
        long blades = p.getInventory().items.stream().filter(AdaptabilitySkill.BladeUtil::isBlade).count()
                + (AdaptabilitySkill.BladeUtil.isBlade(p.getOffhandItem()) ? 1 : 0);
        assertEquals(1, blades, "only the first press summons a blade");
    }

    @Test
    void sneakVariants() {
        ServerPlayer gene = player("SneakGene", "gene_editor"); // crouching hands out an empty syringe, needing no energy
        gene.setPose(Pose.CROUCHING);
        press(gene, "gene_editor", 0);
        assertTrue(gene.getInventory().items.stream().anyMatch(s -> s.is(TenaddexItems.GENETIC_SYRINGE.get())));

        ServerPlayer boogie = player("SneakBoogie", "boogie_woogie"); // sneaking target_mark clears the marks
        zombieAhead(boogie, 3);
        var instance = TestGame.skills(boogie).getSkill(TestGame.skill("boogie_woogie")).orElseThrow();
        press(boogie, "boogie_woogie", 1);
        // List type 11 is the NBT int-array tag. One entry after the first press means the zombie
        // ahead was marked, and zero after the sneaking press means the marks were cleared.
        assertEquals(1, instance.getOrCreateTag().getList("selected_targets", 11).size());
        boogie.setShiftKeyDown(true);
        press(boogie, "boogie_woogie", 1);
        assertEquals(0, instance.getOrCreateTag().getList("selected_targets", 11).size());
    }

    @Test
    void michaelHalberdShotNeedsTheAwakenedKey() {
        ServerPlayer p = player("MichaelShot", "michael_angel_of_locks");
        // A billion magicule and aura rule out lack of energy as the reason the first shot does
        // nothing.
        energy(p, 1_000_000_000);
        Zombie z = zombieAhead(p, 4);
        float before = z.getHealth();
        press(p, "michael_angel_of_locks", 4);
        assertEquals(before, z.getHealth());
        // With the awakened key in the main hand, the same mode 4 press is expected to hurt the
        // zombie.
        p.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, new net.minecraft.world.item.ItemStack(TenaddexItems.AWAKENED_KEY_OF_SEALING.get()));
        press(p, "michael_angel_of_locks", 4);
        assertTrue(z.getHealth() < before);
    }
}
