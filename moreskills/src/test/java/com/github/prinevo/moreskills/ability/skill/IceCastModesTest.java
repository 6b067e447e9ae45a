package com.github.prinevo.moreskills.ability.skill;

import static com.github.prinevo.moreskills.ability.skill.SkillTestKit.*;
import static org.junit.jupiter.api.Assertions.*;

import com.github.prinevo.moreskills.TestGame;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

/** The two ice casts whose result comes after the cast: elfaria fruzel_cardeneia and albis_vina stellas_natea. */
class IceCastModesTest {
    private static final String ELFARIA = "elfaria_the_hallowed_icemaiden";
    private static final String ALBIS = "albis_vina";

    /** The cathedral rises behind the caster and freezes there; it only advances while the skill is toggled on. */
    @Test
    void elfariaFruzelCardeneiaFreezesEnemiesBehindWhileToggled() {
        ServerPlayer p = caster("ElfFruzel", ELFARIA);
        TestGame.skills(p).handleSkillToggle(TestGame.skill(ELFARIA));
        Zombie behind = zombie(p, 0, -8);
        Zombie ahead = zombie(p, 0, 8);
        hold(p, ELFARIA, 3, 25);
        assertTrue(instance(p, ELFARIA).onCoolDown(3));
        TestGame.tick(25);
        assertTrue(behind.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.FROST)));
        assertFalse(ahead.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.FROST)));
    }

    @Test
    void albisVinaStellasNateaSpearsFallAfterTheRelease() {
        ServerPlayer p = caster("AlbisStellas", ALBIS);
        Zombie z = zombie(p, 0, 8);
        z.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
        z.setHealth(1000);
        hold(p, ALBIS, 2, 25);
        assertTrue(instance(p, ALBIS).onCoolDown(2));
        assertEquals(1000F, z.getHealth(), "the spears are still falling");
        TestGame.tick(30); // they land 14, 18 and 22 owner ticks after the release
        assertTrue(z.getHealth() < 1000F);
    }
}
