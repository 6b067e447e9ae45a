/*
 * Covers further modes of the exclusive shade skills naberius, istaroth and asmoday. Every caster
 * comes from shade, which records it in holders. After each test, releaseClaims makes each
 * recorded player forget all three skills, so the next test's caster can learn a skill that only
 * one owner may hold at a time. Tests drive modes through the kit's press and hold, advance the
 * world with TestGame.tick, and check zombie damage, effects, cooldowns, positions and chat.
 */
package com.github.prinevo.moreskills.ability.skill;

import static com.github.prinevo.moreskills.ability.skill.SkillTestKit.*;
import static org.junit.jupiter.api.Assertions.*;

import com.github.prinevo.moreskills.TestGame;
import com.github.prinevo.moreskills.ability.skill.shades.NaberiusCombatStanceHandler;
import com.github.prinevo.moreskills.ability.skill.shades.NaberiusSkill;
import com.github.prinevo.moreskills.handler.AsmodayBlackHoleHandler;
import com.github.prinevo.moreskills.handler.asmoday.AsmodayPrisonRealmManager;
import com.github.prinevo.moreskills.registry.TenaddexItems;
import com.github.prinevo.moreskills.registry.effect.ModMobEffects;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Modes of naberius, istaroth and asmoday not covered by ShadeSkillsTest. Holders forget the exclusive skills again. */
class ShadeSkillModesTest {
    private static final String NAB = "naberius";
    private static final String IST = "istaroth";
    private static final String ASM = "asmoday";
    /**
     * Holds the players given a shade skill in the current test; shade fills it and releaseClaims
     * reads it. JUnit makes a new instance per test method, so the list starts empty for each
     * test.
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
            // Forgets all three skills on every holder, whatever it learned. Otherwise the single
            // ownership would stay claimed, and a later learnSkill inside the kit's caster would
            // fail and throw IllegalStateException.
            for (String s : List.of(NAB, IST, ASM)) TestGame.skills(p).forgetSkill(TestGame.skill(s));
        }
    }

    /**
     * Short wrapper over hasEffect that keeps the effect assertions on one line.
     */
    private static boolean has(LivingEntity e, net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> effect) {
        return e.hasEffect(effect);
    }

    // ---- naberius

    /** Toggled naberius archives a kill; manifest raises the selected entry; hinata fusion consumes the archive. */
    @Test
    void naberiusManifestRaisesArchivedKillAndHinataFusionConsumesArchive() {
        ServerPlayer p = shade("NabManifest", NAB);
        // Toggles naberius on before the kill. The first manifest press, made while the archive is
        // still empty, is expected to answer with a barren message.
        TestGame.skills(p).handleSkillToggle(TestGame.skill(NAB));
        press(p, NAB, NaberiusSkill.MODE_MANIFEST);
        assertTrue(p.messages.getLast().getString().contains("barren"), p.messages.toString());
        Zombie victim = zombie(p, 0, 4);
        // 1000 damage kills the plain zombie outright, so its death is expected to become the
        // single archive entry.
        victim.hurt(p.damageSources().playerAttack(p), 1000F);
        assertFalse(victim.isAlive());
        assertEquals(1, NaberiusSkill.getArchiveEntries(p).size(), p.messages.toString());
        // Selects entry 0, the kill just recorded, so the next manifest press has something to
        // raise.
        NaberiusSkill.toggleSelected(p, 0);
        press(p, NAB, NaberiusSkill.MODE_MANIFEST);
        AABB around = new AABB(p.blockPosition()).inflate(40); // summons rise summonSpawnDistance (32) ahead
        // Counts living entities within 40 blocks that naberius ties to this caster; exactly one
        // means the archived kill was raised once.
        assertEquals(1, TestGame.LEVEL.getEntitiesOfClass(LivingEntity.class, around,
                e -> e.isAlive() && p.getUUID().equals(NaberiusSkill.getNaberiusOwnerUUID(e))).size(), p.messages.toString());
        assertTrue(instance(p, NAB).onCoolDown(NaberiusSkill.MODE_MANIFEST));

        // The fusion runs right after the manifest and is expected both to empty the archive and
        // to leave a living entity tagged as the fusion result.
        press(p, NAB, NaberiusSkill.MODE_HINATA_FUSION);
        assertTrue(NaberiusSkill.getArchiveEntries(p).isEmpty(), "the fusion consumed the archive");
        assertFalse(TestGame.LEVEL.getEntitiesOfClass(LivingEntity.class, around,
                e -> e.isAlive() && e.getPersistentData().getBoolean(NaberiusSkill.TAG_HINATA_FUSION_ENTITY)).isEmpty(), p.messages.toString());
    }

    @Test
    void naberiusLifeDrainHurtsAndSeizesTheAimedTarget() {
        ServerPlayer p = shade("NabDrain", NAB);
        // A 100,000-health zombie 6 blocks ahead survives the drain, so lost health and the
        // seizure effect can both be checked.
        Zombie z = tough(p, 0, 6);
        press(p, NAB, NaberiusSkill.MODE_LIFE_DRAIN);
        assertTrue(z.getHealth() < z.getMaxHealth());
        assertTrue(has(z, ModMobEffects.getReference(ModMobEffects.LIFE_SEIZURE)));
        assertTrue(instance(p, NAB).onCoolDown(NaberiusSkill.MODE_LIFE_DRAIN));
    }

    @Test
    void naberiusOrganFailureDecaysBurdensAndWeakens() {
        ServerPlayer p = shade("NabOrgan", NAB);
        Zombie z = zombie(p, 0, 6);
        press(p, NAB, NaberiusSkill.MODE_ORGAN_FAILURE);
        assertTrue(has(z, ModMobEffects.getReference(ModMobEffects.ORGAN_DECAY)));
        assertTrue(has(z, TensuraMobEffects.getReference(TensuraMobEffects.BURDEN)));
        assertTrue(has(z, TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY)));
    }

    /** In combat stance mode 0 casts Genesis Pulse under mode 1's cooldown too; sneaking on mode 0 still leaves the stance. */
    @Test
    void naberiusGenesisPulseFromModeZeroWaitsForTheCooldown() {
        ServerPlayer p = shade("NabPulse", NAB);
        // Sneaking while pressing mode 0 enters the combat stance; after that, plain mode 0
        // presses cast Genesis Pulse.
        p.setShiftKeyDown(true);
        press(p, NAB, 0);
        assertTrue(NaberiusCombatStanceHandler.isCombatStance(p));
        p.setShiftKeyDown(false);
        press(p, NAB, 0);
        // The second plain press comes while the first pulse's cooldown is running, so exactly one
        // restore message is expected.
        press(p, NAB, 0);
        assertEquals(1, p.messages.stream().filter(m -> m.getString().startsWith("Genesis Pulse restores")).count(), p.messages.toString());
        p.setShiftKeyDown(true);
        press(p, NAB, 0);
        assertFalse(NaberiusCombatStanceHandler.isCombatStance(p));
    }

    // ---- istaroth

    @Test
    void istarothTimeSkipMovesAheadAndStuttersEnemiesOnThePath() {
        ServerPlayer p = shade("IstSkip", IST);
        Zombie z = tough(p, 0, 5);
        // Keeps the speed before the skip to check the stutter's 30%. For example, a base of 0.23
        // must read 0.069 within 1e-6.
        double speed = z.getAttributeValue(Attributes.MOVEMENT_SPEED);
        double startZ = p.getZ();
        // The kit's caster looks along +z, so mode 1 moving ahead means z grows by more than 8,
        // past the zombie 5 blocks in front.
        press(p, IST, 1);
        assertTrue(p.getZ() > startZ + 8, "at " + p.position());
        assertTrue(z.getHealth() < z.getMaxHealth());
        assertTrue(has(z, ModMobEffects.getReference(ModMobEffects.TEMPORAL_STUTTER)));
        assertEquals(speed * 0.3, z.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-6, "temporal stutter keeps 30% of the speed");
    }

    @Test
    void istarothRewindReturnsToTheManualAnchor() {
        ServerPlayer p = shade("IstRewind", IST);
        double x = p.getX();
        p.setShiftKeyDown(true);
        press(p, IST, 0); // chronicle while sneaking stores the manual anchor
        p.setShiftKeyDown(false);
        // Moves 20 blocks along x after the anchor is stored, giving the rewind a distance to
        // undo; only x is compared afterwards.
        p.teleportTo(x + 20, p.getY(), p.getZ());
        press(p, IST, 4);
        assertEquals(x, p.getX(), 1e-6);
        assertTrue(instance(p, IST).onCoolDown(4));
    }

    @Test
    void istarothCausalityVerdictFallsLater() {
        ServerPlayer p = shade("IstVerdict", IST);
        Zombie z = tough(p, 0, 6);
        press(p, IST, 5);
        assertTrue(has(z, ModMobEffects.getReference(ModMobEffects.DELAYED_VERDICT)));
        // Right after the cast the target must still be unhurt; damage is only expected after the
        // 105 ticks below.
        assertEquals(z.getMaxHealth(), z.getHealth());
        TestGame.tick(105);
        assertTrue(z.getHealth() < z.getMaxHealth());
    }

    @Test
    void istarothLoopSnapsTargetBackToWhereItBegan() {
        ServerPlayer p = shade("IstLoop", IST);
        Zombie z = tough(p, 0, 6);
        double startZ = z.getZ();
        press(p, IST, 6);
        assertTrue(has(z, ModMobEffects.getReference(ModMobEffects.CAUSALITY_LOOP)));
        // Displaces the looped target by 3 blocks on x and z; after 105 ticks only z is compared
        // with where it started.
        z.teleportTo(z.getX() + 3, z.getY(), z.getZ() + 3);
        TestGame.tick(105);
        assertEquals(startZ, z.getZ(), 1e-6);
    }

    @Test
    void istarothBanishmentExilesThenHurtsAndSneakBuriesInThePast() {
        ServerPlayer p = shade("IstExile", IST);
        Zombie z = tough(p, 0, 6);
        press(p, IST, 7);
        assertTrue(has(z, ModMobEffects.getReference(ModMobEffects.FUTURE_EXILE)));
        // While exiled, the target's movement speed is expected to be exactly 0.
        assertEquals(0.0, z.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
        TestGame.tick(105);
        // After 105 ticks the exile is expected to have ended and to have left damage behind.
        assertFalse(has(z, ModMobEffects.getReference(ModMobEffects.FUTURE_EXILE)));
        assertTrue(z.getHealth() < z.getMaxHealth());
        // Clears mode 7's cooldown so the sneaking press below is not refused; that press then
        // targets the same zombie.
        instance(p, IST).setCoolDown(0, 7);
        p.setShiftKeyDown(true);
        press(p, IST, 7);
        assertTrue(has(z, ModMobEffects.getReference(ModMobEffects.PAST_BURIAL)));
        assertTrue(has(z, ModMobEffects.getReference(ModMobEffects.EVENT_SILENCE)));
    }

    @Test
    void istarothWorldOfStillSecondsFreezesWhileHeldAndPressReleasesClockbreak() {
        ServerPlayer p = shade("IstWorld", IST);
        // The target stands 3 blocks along x, beside the caster rather than in front, and is still
        // expected to be frozen.
        Zombie z = tough(p, 3, 0);
        double speed = z.getAttributeValue(Attributes.MOVEMENT_SPEED);
        hold(p, IST, 8, 15); // the hold stops itself at worldStopMaxHeldTicks (20)
        assertTrue(has(z, ModMobEffects.getReference(ModMobEffects.WORLD_OF_STILL_SECONDS)));
        // Frozen here means under 5% of the original speed, with no damage before the release.
        assertTrue(z.getAttributeValue(Attributes.MOVEMENT_SPEED) < speed * 0.05);
        assertEquals(z.getMaxHealth(), z.getHealth());
        // press returns handleSkillPress's result, which is expected to be true even though mode 8
        // was just used.
        assertTrue(press(p, IST, 8), "the release ignores the cooldown while the world is stopped");
        assertTrue(z.getHealth() < z.getMaxHealth());
        // The last chat line is expected to report that the release shattered exactly one target,
        // this zombie.
        assertTrue(p.messages.getLast().getString().startsWith("Clockbreak Release shattered 1"), p.messages.toString());
    }

    // ---- asmoday

    @Test
    void asmodayPrisonRealmHeldOnAPlayerSealsThemAndGivesTheCube() {
        ServerLevel prison = TestGame.SERVER.getLevel(AsmodayPrisonRealmManager.PRISON_DIMENSION);
        // The prison dimension may have no level on the test server. If so, one is created here
        // and removed again in finally, so the server's levels end as they started.
        boolean added = prison == null;
        if (added) prison = new ServerLevel(TestGame.SERVER, AsmodayPrisonRealmManager.PRISON_DIMENSION);
        ServerPlayer p = shade("AsmPrison", ASM);
        ServerPlayer target = TestGame.player("AsmPrisoner");
        // The target stands 5 blocks ahead along +z, where the caster is looking.
        target.setPos(p.getX(), p.getY(), p.getZ() + 5);
        try {
            hold(p, ASM, 3, 110); // released at half time: nothing sealed, progress cleared
            assertSame(TestGame.LEVEL, target.level());
            // The second hold starts from cleared progress, so it must reach sealing within its
            // own 205 ticks.
            hold(p, ASM, 3, 205);
            assertSame(prison, target.level());
            assertTrue(AsmodayPrisonRealmManager.isPrisoned(target.getUUID()));
            assertTrue(p.getInventory().items.stream().anyMatch(s -> s.is(TenaddexItems.ASMODAY_PRISON_CUBE.get())));
            assertTrue(instance(p, ASM).onCoolDown(3));
        } finally {
            // Frees anyone this caster sealed even when an assertion failed, so the prisoner
            // record does not carry into later tests.
            AsmodayPrisonRealmManager.releaseOwnedBy(p, false, "test");
            if (added) {
                // Removes the created level from the server's collection by identity, only when
                // this test added it.
                for (Iterator<ServerLevel> it = TestGame.SERVER.getAllLevels().iterator(); it.hasNext(); )
                    if (it.next() == prison) it.remove();
            }
        }
    }

    @Test
    void asmodayBlackHoleOpensAtTheAimedTargetAndCrushesIt() {
        ServerPlayer p = shade("AsmHole", ASM);
        Zombie z = zombie(p, 0, 8);
        press(p, ASM, 4);
        assertTrue(AsmodayBlackHoleHandler.hasActiveBlackHole(p));
        // Ten ticks are allowed for the hole to crush a plain zombie 8 blocks ahead, and the
        // caster must still be alive afterwards.
        TestGame.tick(10);
        assertFalse(z.isAlive());
        assertTrue(p.isAlive());
    }

    @Test
    void asmodayAvatarBeamFiresOnlyAfterArming() {
        ServerPlayer p = shade("AsmBeam", ASM);
        Zombie z = tough(p, 0, 8);
        hold(p, ASM, 5, 10); // released before arming: nothing
        assertEquals(z.getMaxHealth(), z.getHealth());
        // An early release must leave mode 5 usable, with no cooldown spent.
        assertFalse(instance(p, ASM).onCoolDown(5));
        // Thirty ticks of holding is expected to pass the arming point, firing the beam and
        // starting the cooldown.
        hold(p, ASM, 5, 30);
        assertTrue(z.getHealth() < z.getMaxHealth());
        assertTrue(instance(p, ASM).onCoolDown(5));
    }

    @Test
    void asmodaySpatialCubeBarrageHitsTheAimedTarget() {
        ServerPlayer p = shade("AsmCubes", ASM);
        Zombie z = tough(p, 0, 8);
        press(p, ASM, 1);
        // The cooldown is checked at once, but the barrage's damage only after 80 ticks.
        assertTrue(instance(p, ASM).onCoolDown(1));
        TestGame.tick(80);
        assertTrue(z.getHealth() < z.getMaxHealth());
    }

    @Test
    void asmodayCubeJudgementFallsOnTheAimedTarget() {
        ServerPlayer p = shade("AsmJudge", ASM);
        press(p, ASM, 2); // nothing aimed: refused, no cooldown
        assertFalse(instance(p, ASM).onCoolDown(2));
        Zombie z = tough(p, 0, 8);
        press(p, ASM, 2);
        assertTrue(instance(p, ASM).onCoolDown(2));
        // Damage is checked only after 120 ticks, giving the judgement time to land on the zombie.
        TestGame.tick(120);
        assertTrue(z.getHealth() < z.getMaxHealth());
    }
}
