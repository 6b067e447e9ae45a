/*
 * Covers handlers that act on kills and lethal hits. Mammon Casino counts kills and pays chips;
 * Nirvana reincarnates while keeping held-gear modifiers; i_want_to_be_just_like_you sends a
 * player to limbo only when the killer has skills; Istaroth denies death once, only when toggled
 * and fully mastered; void_archive records killed entities. Kills use a 1000-point player attack
 * on a default zombie, and lethal hits on players use 10000 damage.
 */
package com.github.prinevo.moreskills.handler;

import static org.junit.jupiter.api.Assertions.*;

import com.github.prinevo.moreskills.TestGame;
import com.github.prinevo.moreskills.ability.skill.ultimate.MammonCasinoUltimateSkill;
import com.github.prinevo.moreskills.registry.TenaddexItems;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import com.github.prinevo.moreskills.ability.skill.unique.VoidArchiveForgeData;
import com.github.prinevo.moreskills.limbo.IWantLimboData;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import org.junit.jupiter.api.Test;

class DeathHandlersTest {
    static Zombie zombie() {
        Zombie z = new Zombie(EntityType.ZOMBIE, TestGame.LEVEL);
        TestGame.LEVEL.addFreshEntity(z);
        return z;
    }

    @Test
    void mammonCasinoKillGivesChips() {
        ServerPlayer p = TestGame.player("Mammon");
        TestGame.skills(p).learnSkill(TestGame.skill("mammon_casino"));
        Zombie z = zombie();
        // 1000 damage kills a default zombie outright, so the handler sees one kill by p.
        z.hurt(TestGame.LEVEL.damageSources().playerAttack(p), 1000F);
        assertFalse(z.isAlive());
        assertEquals(1, MammonCasinoUltimateSkill.getTotalKills(p));
        assertTrue(MammonCasinoUltimateSkill.getChips(p) > 0);
    }

    @Test
    void mammonCasinoNeedsSkill() {
        ServerPlayer p = TestGame.player("NoMammon");
        zombie().hurt(TestGame.LEVEL.damageSources().playerAttack(p), 1000F);
        // Without the skill, the same kill is not counted.
        assertEquals(0, MammonCasinoUltimateSkill.getTotalKills(p));
    }

    @Test
    void nirvanaReincarnatesInsteadOfDying() {
        ServerPlayer p = TestGame.player("Nirvana");
        TestGame.skills(p).learnSkill(TestGame.skill("nirvana"));
        p.hurt(TestGame.LEVEL.damageSources().generic(), 10000F);
        assertTrue(p.isAlive());
        assertTrue(p.getHealth() >= 1F);
        // The message list is printed if the assertion fails.
        assertTrue(p.messages.stream().anyMatch(m -> m.getString().equals("You were reincarnated.")), p.messages.toString());
    }

    @Test
    void nirvanaKeepsTheModifiersOfHeldGear() {
        ServerPlayer p = TestGame.player("NirvanaArmed");
        TestGame.skills(p).learnSkill(TestGame.skill("nirvana"));
        p.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(TenaddexItems.CAEDROS_ASHEN_HALBERD.get()));
        // One tick lets the held halberd's attribute modifiers take effect before the check above
        // 1000.
        TestGame.tick(1);
        assertTrue(p.getAttributeValue(Attributes.ATTACK_DAMAGE) > 1000D);
        p.hurt(TestGame.LEVEL.damageSources().generic(), 10000F);
        assertTrue(p.isAlive());
        // Another tick after the revival, so the held gear is counted again.
        TestGame.tick(1);
        assertTrue(p.getAttributeValue(Attributes.ATTACK_DAMAGE) > 1000D, "the held halberd still counts after rebirth");
    }

    @Test
    void iWantToBeJustLikeYouSendsToLimboInsteadOfDying() {
        ServerPlayer p = TestGame.player("Limbo");
        TestGame.skills(p).learnSkill(TestGame.skill("i_want_to_be_just_like_you"));
        Zombie killer = zombie();
        // The killer learns green_thumb through SkillAPI, so it has a skill to draw from.
        io.github.manasmods.manascore.skill.api.SkillAPI.getSkillsFrom(killer).learnSkill(TestGame.skill("green_thumb"));
        p.hurt(TestGame.LEVEL.damageSources().mobAttack(killer), 10000F);
        assertTrue(p.isAlive());
        assertTrue(IWantLimboData.isActive(p));
    }

    @Test
    void limboNeedsAKillerWithSkills() {
        ServerPlayer p = TestGame.player("LimboNoPool");
        TestGame.skills(p).learnSkill(TestGame.skill("i_want_to_be_just_like_you"));
        // A plain zombie has no skills, so the player dies and no limbo starts.
        p.hurt(TestGame.LEVEL.damageSources().mobAttack(zombie()), 10000F);
        assertFalse(p.isAlive());
        assertFalse(IWantLimboData.isActive(p));
    }

    @Test
    void istarothDeniesDeathWhenToggledAndMastered() {
        ServerPlayer p = TestGame.player("Istaroth");
        TestGame.skills(p).learnSkill(TestGame.skill("istaroth"));
        ManasSkillInstance inst = TestGame.skills(p).getSkill(TestGame.skill("istaroth")).orElseThrow();
        try {
            // Both conditions for denial are met: maximum mastery and toggled on.
            inst.setMastery(inst.getMaxMastery());
            inst.setToggled(true);
            // Denial has a 200-tick cooldown counted from game time 0.
            TestGame.tick((int) Math.max(6, 210 - TestGame.LEVEL.getGameTime()));
            p.hurt(TestGame.LEVEL.damageSources().generic(), 10000F);
            assertTrue(p.isAlive());
            assertTrue(p.messages.stream().anyMatch(m -> m.getString().contains("Chronology Denial")));
            // Cooldown: a second lethal hit right after goes through.
            p.invulnerableTime = 0;
            p.hurt(TestGame.LEVEL.damageSources().generic(), 10000F);
            assertFalse(p.isAlive());
        } finally {
            // The skill is forgotten even when an assertion fails.
            TestGame.skills(p).forgetSkill(TestGame.skill("istaroth"));
        }
    }

    @Test
    void istarothUnmasteredDoesNotDenyDeath() {
        ServerPlayer p = TestGame.player("IstarothRaw");
        TestGame.skills(p).learnSkill(TestGame.skill("istaroth"));
        try {
            TestGame.skills(p).getSkill(TestGame.skill("istaroth")).orElseThrow().setToggled(true);
            // Toggled but with default mastery: six ticks pass and the lethal hit still kills.
            TestGame.tick(6);
            p.hurt(TestGame.LEVEL.damageSources().generic(), 10000F);
            assertFalse(p.isAlive());
        } finally {
            TestGame.skills(p).forgetSkill(TestGame.skill("istaroth"));
        }
    }

    @Test
    void voidArchiveRecordsKills() {
        ServerPlayer p = TestGame.player("Archivist");
        TestGame.skills(p).learnSkill(TestGame.skill("void_archive"));
        ManasSkillInstance inst = TestGame.skills(p).getSkill(TestGame.skill("void_archive")).orElseThrow();
        // Mastery is set to 5000 before any kill.
        inst.setMastery(5000);
        // Kills continue until the first recorded entity or 150 kills, whichever comes first. The
        // assertion after the loop fails only if all 150 recorded nothing.
        for (int i = 0; i < 150 && VoidArchiveForgeData.getRecordedEntities(inst.getOrCreateTag()).isEmpty(); i++) {
            zombie().hurt(TestGame.LEVEL.damageSources().playerAttack(p), 1000F);
        }
        assertFalse(VoidArchiveForgeData.getRecordedEntities(inst.getOrCreateTag()).isEmpty());
    }
}
