/*
 * Checks the rarer modes of several ultimate skills. Each test builds a caster holding one skill,
 * usually adds zombies or a second player at offsets from it, and triggers a mode by a press or a
 * timed hold. It then asserts on health, effects, cooldowns, stored tags, chat replies or open
 * menus, sometimes after advancing the game with TestGame.tick. The level and the handlers are
 * static and shared across tests, so a test that starts long-lived handler state ends it in a
 * finally block.
 */
package com.github.prinevo.moreskills.ability.skill;

import static com.github.prinevo.moreskills.ability.skill.SkillTestKit.*;
import static org.junit.jupiter.api.Assertions.*;

import com.github.prinevo.moreskills.TestGame;
import com.github.prinevo.moreskills.ability.skill.unique.MitamaFaithSkill;
import com.github.prinevo.moreskills.handler.PainPlanetaryDevastationHandler;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** Modes of the ultimate skills not covered by UltimateSkillsTest. */
class UltimateSkillModesTest {
    private static final String PAIN = "pain_lord_of_six_paths";
    private static final String ELFARIA = "elfaria_the_hallowed_icemaiden";
    private static final String SCHWI = "schwi_ex_machina";
    private static final String KRONAIROS = "kronairos_lord_of_the_endless";
    private static final String AXIOM = "axiom_lord_of_reflected_judgment";
    private static final String MITAMA = "mitama_faith";

    @Test
    void painHeavenlyRuptureHurtsAndBurdensTarget() {
        ServerPlayer p = caster("PainRupture", PAIN);
        // tough(...) is used where the test must see a health drop on a target that survives,
        // rather than a kill.
        Zombie z = tough(p, 0, 8);
        press(p, PAIN, 3);
        assertTrue(z.getHealth() < z.getMaxHealth());
        assertTrue(z.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.BURDEN)));
    }

    @Test
    void painHeavenlyRuptureWithoutTargetFailsCheaply() {
        ServerPlayer p = caster("PainRuptureMiss", PAIN);
        double before = magicule(p);
        press(p, PAIN, 3);
        // A failed aim must cost no magicule at all, so the amounts before and after are compared
        // exactly.
        assertEquals(before, magicule(p));
        assertTrue(instance(p, PAIN).onCoolDown(3), "a miss gets the short failed-target cooldown");
    }

    @Test
    void painPlanetaryDevastationStartsRefusesSecondAndSneakDrops() {
        ServerPlayer p = caster("PainPlanet", PAIN);
        try {
            press(p, PAIN, 4);
            assertTrue(PainPlanetaryDevastationHandler.hasActive(p));
            // Clearing the mode 4 cooldown (value 0 for mode 4) lets the second press get past the
            // cooldown and reach the one-planet check, so the refusal message comes from that
            // check.
            instance(p, PAIN).setCoolDown(0, 4);
            press(p, PAIN, 4);
            assertTrue(p.messages.getLast().getString().equals("A planet is already falling."), p.messages.toString());
            instance(p, PAIN).setCoolDown(0, 4);
            // Sneaking turns the next mode 4 press into a drop of the planet already falling
            // instead of a new cast.
            p.setShiftKeyDown(true);
            press(p, PAIN, 4);
            assertTrue(p.messages.getLast().getString().equals("The planet falls!"), p.messages.toString());
            // 200 ticks is ten seconds, long enough for the dropped planet to land and end its
            // active entry.
            TestGame.tick(200);
            assertFalse(PainPlanetaryDevastationHandler.hasActive(p), "the dropped moon detonated");
        } finally {
            // cancel runs even when an assertion fails, so a falling planet never carries over
            // into later tests that share the level.
            PainPlanetaryDevastationHandler.cancel(p, instance(p, PAIN));
        }
    }

    @Test
    void elfariaMyrdasHeldBarrierFreezesEnemiesAround() {
        ServerPlayer p = caster("ElfMyrdas", ELFARIA);
        Zombie z = zombie(p, 2, 0);
        // The fourth argument is the hold length in ticks; ten ticks is enough for the barrier to
        // freeze a zombie two blocks to the side.
        hold(p, ELFARIA, 1, 10);
        assertTrue(z.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.FROST)));
        assertTrue(instance(p, ELFARIA).onCoolDown(1));
    }

    @Test
    void elfariaStellasNateaSpearsHitAimedTarget() {
        ServerPlayer p = caster("ElfStellas", ELFARIA);
        Zombie z = tough(p, 0, 8);
        // After the 100-tick hold, 20 more ticks let the spears travel to a target eight blocks
        // out.
        hold(p, ELFARIA, 2, 100);
        TestGame.tick(20);
        assertTrue(z.getHealth() < z.getMaxHealth());
        assertTrue(instance(p, ELFARIA).onCoolDown(2));
    }

    @Test
    void schwiAutoShootingFiresAtNearbyTarget() {
        ServerPlayer p = caster("SchwiAuto", SCHWI);
        // slot(...) is required: UltimateSkillsTest shows Schwi does nothing unless the skill sits
        // in a slot.
        slot(p, SCHWI);
        zombie(p, 0, 8);
        press(p, SCHWI, 1); // auto-shooting fires at the locked target
        // Mode 1 locks the zombie first, because auto-shooting in mode 0 fires at the locked
        // target.
        press(p, SCHWI, 0);
        TestGame.tick(20);
        // Any projectile within 40 blocks of the caster counts, since only the firing is checked,
        // not a hit.
        assertFalse(TestGame.LEVEL.getEntitiesOfClass(Projectile.class, new AABB(p.blockPosition()).inflate(40), e -> true).isEmpty());
    }

    @Test
    void schwiStructuralAnalysisScansAimedTarget() {
        ServerPlayer p = caster("SchwiScan", SCHWI);
        slot(p, SCHWI);
        Zombie z = zombie(p, 0, 8);
        press(p, SCHWI, 3);
        // The scan result is checked where Schwi keeps it, the "ScanUUID" in the player's
        // "tensuramoreskills_schwi" persistent compound.
        assertEquals(z.getUUID(), p.getPersistentData().getCompound("tensuramoreskills_schwi").getUUID("ScanUUID"));
        assertTrue(instance(p, SCHWI).onCoolDown(3));
    }

    @Test
    void kronairosTakersWillDrainsTenPercentEveryTenSeconds() {
        ServerPlayer p = caster("KronTaker", KRONAIROS);
        Zombie z = zombie(p, 0, 6);
        press(p, KRONAIROS, 0);
        // 205 ticks covers one ten-second (200-tick) drain but not a second, so exactly 10% is
        // gone; for a max health of 20 the zombie should be at 18.
        TestGame.tick(205);
        assertEquals(z.getMaxHealth() * 0.9F, z.getHealth(), 1e-3);
    }

    @Test
    void kronairosPowerHungerCopiesATargetSkill() {
        ServerPlayer p = caster("KronHunger", KRONAIROS);
        ServerPlayer victim = caster("KronVictim", "symbiote");
        victim.setPos(p.getX(), p.getY(), p.getZ() + 4);
        // The victim's energy is kept low, unlike the 1.0E12 target that Power Hunger refuses in
        // UltimateSkillsTest.
        energy(victim, 10);
        press(p, KRONAIROS, 1);
        assertTrue(TestGame.skills(p).getSkill(TestGame.skill("symbiote")).isPresent(), p.messages.toString());
    }

    @Test
    void axiomMirrorfieldHurtsAroundAndTruthReleasesTheMemories() {
        ServerPlayer p = caster("AxiomMirror", AXIOM);
        Zombie near = tough(p, 2, 0);
        hold(p, AXIOM, 1, 45);
        float afterField = near.getHealth();
        assertTrue(afterField < near.getMaxHealth());
        assertTrue(near.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE)));
        // Resetting the hurt-immunity window lets the Truth hit register right after the field's
        // damage.
        near.invulnerableTime = 0;
        press(p, AXIOM, 2);
        assertTrue(near.getHealth() < afterField);
        assertTrue(instance(p, AXIOM).onCoolDown(2));
    }

    @Test
    void axiomTruthWithoutMemoriesDoesNothing() {
        ServerPlayer p = caster("AxiomEmpty", AXIOM);
        Zombie z = zombie(p, 2, 0);
        press(p, AXIOM, 2);
        assertTrue(p.messages.stream().anyMatch(m -> m.getString().equals("No memories to reflect.")), p.messages.toString());
        // Exact equality shows that Truth did no damage at all without stored memories.
        assertEquals(z.getMaxHealth(), z.getHealth());
    }

    @Test
    void mitamaTransferOpensOfferingMenuForFollower() {
        ServerPlayer p = caster("MitamaTransfer", MITAMA);
        Zombie z = zombie(p, 0, 4);
        // The zombie is brought down to 1 health so that mode 0 recruits it as a follower.
        z.setHealth(1.0F);
        press(p, MITAMA, 0);
        assertTrue(MitamaFaithSkill.isFollower(instance(p, MITAMA), z.getUUID()));
        press(p, MITAMA, 1);
        // Any open container other than the player's own inventory menu shows that a new menu
        // opened.
        assertNotSame(p.inventoryMenu, p.containerMenu, "the donate offering menu for the follower opened");
    }

    @Test
    void mitamaBeamsHitTargetAhead() {
        ServerPlayer p = caster("MitamaBeams", MITAMA);
        Zombie z = tough(p, 0, 8);
        press(p, MITAMA, 2);
        TestGame.tick(100);
        assertTrue(z.getHealth() < z.getMaxHealth(), p.messages.toString());
    }

    @Test
    void mitamaEdictHitsTargetAhead() {
        ServerPlayer p = caster("MitamaEdict", MITAMA);
        Zombie z = tough(p, 0, 8);
        press(p, MITAMA, 4);
        TestGame.tick(440); // the edict is released on its 430th tick
        assertTrue(z.getHealth() < z.getMaxHealth(), p.messages.toString());
    }
}
