/*
 * Checks the main modes of the ultimate skills: Pain, Witch of Vainglory, Kronairos, Elfaria,
 * Schwi, Mitama, Mahoraga, Mammon's casino, Axiom, Albis Vina and the Void Archive. Each test
 * makes a caster with one skill through the SkillTestKit helpers, sometimes places zombies or
 * other players at offsets, then presses, holds, toggles or sneak-presses a mode. It asserts on
 * health, effects, attributes, cooldowns, stored NBT, chat replies or the open menu. Several tests
 * also check the refusal paths, such as too little magicule, an early release, no target, a
 * missing slot, an item already owned or a cooldown. The level and the clone registry are static
 * and shared, so a test that spawns clones removes them again.
 */
package com.github.prinevo.moreskills.ability.skill;

import static com.github.prinevo.moreskills.ability.skill.SkillTestKit.*;
import static org.junit.jupiter.api.Assertions.*;

import com.github.prinevo.moreskills.TestGame;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import io.github.manasmods.tensura.storage.TensuraStorages;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import com.github.prinevo.moreskills.casino.GreedCasinoMenu;
import com.github.prinevo.moreskills.handler.AlbisVinaHandler;
import com.github.prinevo.moreskills.menu.MahoragaAdaptationMenu;
import com.github.prinevo.moreskills.menu.VoidArchiveForgeMenu;
import com.github.prinevo.moreskills.menu.VoidArchiveLibraryMenu;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class UltimateSkillsTest {
    private static final String PAIN = "pain_lord_of_six_paths";

    @Test
    void painAlmightyPushChargedReleaseHurtsTargetAhead() {
        ServerPlayer pain = caster("PainPush", PAIN);
        Zombie zombie = zombie(pain, 0, 6);
        // A 60-tick hold passes the charge time; painRules shows that a release under 40 ticks
        // cancels the push.
        hold(pain, PAIN, 0, 60);
        assertTrue(zombie.getHealth() < zombie.getMaxHealth());
        assertTrue(instance(pain, PAIN).onCoolDown(0));
    }

    @Test
    void painUniversalPullSlowsTargetAhead() {
        ServerPlayer pain = caster("PainPull", PAIN);
        Zombie zombie = zombie(pain, 0, 8);
        press(pain, PAIN, 1);
        assertTrue(zombie.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE)));
    }

    @Test
    void painToggleGivesAuraAttributesAndRemovesThem() {
        ServerPlayer pain = caster("PainToggle", PAIN);
        // The attribute is read before toggling, so the +1.0 added by the aura and its full
        // removal can both be measured against the player's own base.
        double base = pain.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        TestGame.skills(pain).handleSkillToggle(TestGame.skill(PAIN));
        assertEquals(base + 1.0, pain.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 1e-6);
        // A second toggle must take away exactly what the first added; a leftover modifier would
        // leave the value above base.
        TestGame.skills(pain).handleSkillToggle(TestGame.skill(PAIN));
        assertEquals(base, pain.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 1e-6);
    }

    @Test
    void painRules() {
        ServerPlayer pain = caster("PainRules", PAIN);
        ManasSkillInstance instance = instance(pain, PAIN);
        // The magicule read here is the baseline for both free cases below, the cancelled hold and
        // the path cycle.
        double before = magicule(pain);
        hold(pain, PAIN, 0, 20); // released under 40 ticks: cancelled, free
        assertFalse(instance.onCoolDown(0));
        assertEquals(before, magicule(pain));
        pain.setShiftKeyDown(true); // sneak in six_paths cycles the path for free
        press(pain, PAIN, 2);
        // One sneak press moves PathIndex from its starting 0 to 1.
        assertEquals(1, instance.getOrCreateTag().getInt("PathIndex"));
        assertEquals(before, magicule(pain));
        pain.setShiftKeyDown(false);
        energy(pain, 0); // no magicule: the pull does nothing
        Zombie zombie = zombie(pain, 0, 8);
        press(pain, PAIN, 1);
        // With zero magicule the pull must also leave no cooldown, so a failed cast can be tried
        // again at once.
        assertFalse(instance.onCoolDown(1));
        assertFalse(zombie.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE)));
    }

    private static final String VAINGLORY = "witch_of_vainglory";

    @Test
    void vaingloryRealityChangeCoatsSelfAndConfusesNearby() {
        ServerPlayer witch = caster("VainReality", VAINGLORY);
        // The zombie sits two blocks to the side, inside the area that gets confused.
        Zombie zombie = zombie(witch, 2, 0);
        press(witch, VAINGLORY, 0);
        assertTrue(witch.hasEffect(MobEffects.DAMAGE_RESISTANCE));
        assertTrue(zombie.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.CONFUSION)));
    }

    @Test
    void vaingloryDeletedTimelineCancelsOneHitAndReflectsIt() {
        ServerPlayer witch = caster("VainCounter", VAINGLORY);
        Zombie zombie = zombie(witch, 2, 0);
        press(witch, VAINGLORY, 1);
        float health = witch.getHealth();
        // A 6-point mob hit is fully cancelled, so the witch's health is unchanged, and the hit
        // goes back onto the zombie.
        witch.hurt(witch.damageSources().mobAttack(zombie), 6.0F);
        assertEquals(health, witch.getHealth());
        assertTrue(zombie.getHealth() < zombie.getMaxHealth());
        // The immunity window is cleared so that the second hit really lands, showing the counter
        // is used up rather than masked by immunity.
        witch.invulnerableTime = 0;
        witch.hurt(witch.damageSources().mobAttack(zombie), 6.0F); // single use
        assertTrue(witch.getHealth() < health);
    }

    @Test
    void vaingloryTwoArmedCountersReflectOnceEach() {
        ServerPlayer witch = caster("VainTwinA", VAINGLORY);
        ServerPlayer other = caster("VainTwinB", VAINGLORY);
        // Both players hold an armed counter two blocks apart, so a reflected hit lands on a
        // player who can reflect it back.
        other.teleportTo(witch.getX() + 2, witch.getY(), witch.getZ());
        press(witch, VAINGLORY, 1);
        press(other, VAINGLORY, 1);
        // One hit from the other player starts the exchange; CounterTicks at 0 on both sides
        // afterwards shows each counter fired once and the bounce stopped.
        witch.hurt(witch.damageSources().playerAttack(other), 6.0F);
        assertEquals(0, instance(witch, VAINGLORY).getOrCreateTag().getCompound("WitchOfVainglory").getInt("CounterTicks"));
        assertEquals(0, instance(other, VAINGLORY).getOrCreateTag().getCompound("WitchOfVainglory").getInt("CounterTicks"));
    }

    @Test
    void vaingloryFalsePerceptionBlindsAndNeverHereSendsToSpawn() {
        ServerPlayer witch = caster("VainPerception", VAINGLORY);
        Zombie zombie = zombie(witch, 2, 0);
        press(witch, VAINGLORY, 2);
        assertTrue(zombie.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.FLASHED_BLINDNESS)));
        // The zombie is moved back next to the witch, in case False Perception shifted it, so
        // Never Here has it in range.
        zombie.teleportTo(witch.getX() + 2, witch.getY(), witch.getZ());
        press(witch, VAINGLORY, 3);
        // A sent entity lands on the block centre of the shared spawn, hence the +0.5 on the x
        // coordinate.
        assertEquals(TestGame.LEVEL.getSharedSpawnPos().getX() + 0.5, zombie.getX(), 1e-6);
    }

    @Test
    void vaingloryNeedsMagicule() {
        ServerPlayer witch = caster("VainPoor", VAINGLORY);
        // With energy at 0, mode 0 must neither apply resistance nor start a cooldown.
        energy(witch, 0);
        press(witch, VAINGLORY, 0);
        assertFalse(witch.hasEffect(MobEffects.DAMAGE_RESISTANCE));
        assertFalse(instance(witch, VAINGLORY).onCoolDown(0));
    }

    private static final String KRONAIROS = "kronairos_lord_of_the_endless";

    @Test
    void kronairosRoomImprisonsAdjacentTarget() {
        ServerPlayer kron = caster("KronRoom", KRONAIROS);
        Zombie zombie = zombie(kron, 1, 0);
        press(kron, KRONAIROS, 2);
        assertTrue(zombie.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.INFINITE_IMPRISONMENT)));
    }

    @Test
    void kronairosIsolationLocksTargetAfterTenSecondsHeld() {
        ServerPlayer kron = caster("KronIso", KRONAIROS);
        Zombie zombie = zombie(kron, 0, 5);
        // The press handler is called directly and released by hand later, so the key counts as
        // held for 150 + 60 = 210 ticks.
        TestGame.skills(kron).handleSkillPress(TestGame.skill(KRONAIROS), 0, 3);
        TestGame.tick(150);
        // 150 ticks is 7.5 seconds, short of the ten-second hold, so no lock yet.
        assertFalse(zombie.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL)));
        TestGame.tick(60);
        // 210 ticks is past 200 (ten seconds), so releasing now applies the lock.
        TestGame.skills(kron).handleSkillRelease(0);
        assertTrue(zombie.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL)));
    }

    @Test
    void kronairosDivineLifestealHurtsAndHeals() {
        ServerPlayer kron = caster("KronSteal", KRONAIROS);
        // Starting the caster at 5 health shows the heal, which must bring health back up to the
        // maximum.
        kron.setHealth(5.0F);
        Zombie zombie = zombie(kron, 1.5, 0);
        press(kron, KRONAIROS, 4);
        assertFalse(zombie.isAlive());
        assertEquals(kron.getMaxHealth(), kron.getHealth());
    }

    @Test
    void kronairosRefusalsAndMisses() {
        ServerPlayer kron = caster("KronRules", KRONAIROS);
        ManasSkillInstance instance = instance(kron, KRONAIROS);
        press(kron, KRONAIROS, 0); // taker's will with nothing aimed: short cooldown
        // 20 ticks is the short miss cooldown, set even though nothing was hit.
        assertEquals(20, instance.getCoolDown(0));
        Zombie strong = zombie(kron, 0, 4);
        // 1.0E12 energy puts the zombie far above five times the caster's EP, so Power Hunger
        // refuses it.
        energy(strong, 1.0E12);
        press(kron, KRONAIROS, 1); // power hunger on a target above 5x EP
        // The refusal still leaves a 40-tick cooldown on mode 1.
        assertEquals(40, instance.getCoolDown(1));
    }

    private static final String ELFARIA = "elfaria_the_hallowed_icemaiden";

    @Test
    void elfariaGlaciaLastAlbisHitsAimedTargetAfterFullCast() {
        ServerPlayer elfaria = caster("ElfGlacia", ELFARIA);
        Zombie zombie = zombie(elfaria, 0, 8);
        // 45 ticks lets the full cast finish; elfariaEarlyReleaseCancelsCast shows that 10 ticks
        // is too short.
        hold(elfaria, ELFARIA, 4, 45);
        assertTrue(zombie.getHealth() < zombie.getMaxHealth());
        assertTrue(instance(elfaria, ELFARIA).onCoolDown(4));
    }

    @Test
    void elfariaEarlyReleaseCancelsCast() {
        ServerPlayer elfaria = caster("ElfEarly", ELFARIA);
        Zombie zombie = zombie(elfaria, 0, 8);
        double before = magicule(elfaria);
        // Both holds are released early, a 10-tick Glacia Last Albis and a 5-tick mode 2, so
        // neither should spend magicule, deal damage or start a cooldown.
        hold(elfaria, ELFARIA, 4, 10);
        hold(elfaria, ELFARIA, 2, 5);
        assertEquals(zombie.getMaxHealth(), zombie.getHealth());
        assertEquals(before, magicule(elfaria));
        assertFalse(instance(elfaria, ELFARIA).onCoolDown(4));
    }

    private static final String SCHWI = "schwi_ex_machina";

    @Test
    void schwiLockMarksAimedTargetAndContinuousFireShoots() {
        ServerPlayer schwi = caster("SchwiLock", SCHWI);
        slot(schwi, SCHWI);
        Zombie zombie = zombie(schwi, 0, 8);
        press(schwi, SCHWI, 1);
        // The lock from mode 1 marks its target with Glowing.
        assertTrue(zombie.hasEffect(MobEffects.GLOWING));
        // Holding mode 2 for 20 ticks fires continuously; any projectile within 40 blocks counts
        // as proof that it shot.
        hold(schwi, SCHWI, 2, 20);
        assertFalse(TestGame.LEVEL.getEntitiesOfClass(Projectile.class, new AABB(schwi.blockPosition()).inflate(40), e -> true).isEmpty());
    }

    @Test
    void schwiFinalBuffsHolder() {
        ServerPlayer schwi = caster("SchwiFinal", SCHWI);
        slot(schwi, SCHWI);
        press(schwi, SCHWI, 4);
        // A positive FinalTicks in the "tensuramoreskills_schwi" compound shows the final mode is
        // running.
        assertTrue(schwi.getPersistentData().getCompound("tensuramoreskills_schwi").getInt("FinalTicks") > 0);
        assertFalse(schwi.getActiveEffects().isEmpty());
    }

    @Test
    void schwiOnlyWorksFromASlot() {
        ServerPlayer schwi = caster("SchwiNoSlot", SCHWI);
        // No slot(...) call here, so the same lock press as in the lock test must do nothing.
        Zombie zombie = zombie(schwi, 0, 8);
        press(schwi, SCHWI, 1);
        assertFalse(zombie.hasEffect(MobEffects.GLOWING));
    }

    private static final String MITAMA = "mitama_faith";

    @Test
    void mitamaRecruitsWeakenedMob() {
        ServerPlayer god = caster("MitamaRecruit", MITAMA);
        Zombie zombie = zombie(god, 0, 4);
        // The zombie is brought down to 1 health so that the recruit press accepts it.
        zombie.setHealth(1.0F);
        press(god, MITAMA, 0);
        assertTrue(com.github.prinevo.moreskills.ability.skill.unique.MitamaFaithSkill.isFollower(instance(god, MITAMA), zombie.getUUID()));
    }

    @Test
    void mitamaRecruitInvitesPlayerWhoAcceptsByCommand() {
        ServerPlayer god = caster("MitamaGod", MITAMA);
        ServerPlayer follower = TestGame.player("MitamaFan");
        // The second player has no skill and stands four blocks away, in range of the invitation.
        follower.setPos(god.getX(), god.getY(), god.getZ() + 4);
        press(god, MITAMA, 0);
        // The invitation reaches the follower as a chat message; the follower only joins after
        // answering with the command.
        assertTrue(follower.messages.getLast().getString().contains("demands worship"));
        // The command names the god by player name, which ties the acceptance to that caster's
        // follower list.
        TestGame.command(follower, "mitama accept MitamaGod");
        assertTrue(com.github.prinevo.moreskills.ability.skill.unique.MitamaFaithSkill.isFollower(instance(god, MITAMA), follower.getUUID()));
    }

    @Test
    void mitamaCreationOpensMenu() {
        ServerPlayer god = caster("MitamaCreate", MITAMA);
        press(god, MITAMA, 3);
        // Any open container other than the player's own inventory menu shows that Creation opened
        // a menu.
        assertNotSame(god.inventoryMenu, god.containerMenu);
    }

    private static final String MAHORAGA = "divine_general_mahoraga";

    @Test
    void mahoragaSummonsOneBladeAndOtherModesOpenAdaptationMenu() {
        ServerPlayer maho = caster("MahoBlade", MAHORAGA);
        press(maho, MAHORAGA, 0);
        ItemStack blade = maho.getMainHandItem();
        assertFalse(blade.isEmpty());
        // Clearing the mode 0 cooldown means the second press is refused because a blade is
        // already owned, not because of the cooldown.
        instance(maho, MAHORAGA).setCoolDown(0, 0);
        press(maho, MAHORAGA, 0); // already owns one: no copy
        // With the offhand still empty, no second blade was handed out.
        assertTrue(maho.getOffhandItem().isEmpty());
        assertTrue(instance(maho, MAHORAGA).onCoolDown(0));
        press(maho, MAHORAGA, 1);
        assertInstanceOf(MahoragaAdaptationMenu.class, maho.containerMenu);
    }

    @Test
    void mammonCasinoPressOpensCasino() {
        ServerPlayer mammon = caster("Mammon", "mammon_casino");
        press(mammon, "mammon_casino", 0);
        assertInstanceOf(GreedCasinoMenu.class, mammon.containerMenu);
    }

    private static final String AXIOM = "axiom_lord_of_reflected_judgment";

    @Test
    void axiomToggledCountersFirstHitOnly() {
        ServerPlayer axiom = caster("AxiomCounter", AXIOM);
        TestGame.skills(axiom).handleSkillToggle(TestGame.skill(AXIOM));
        // The zombie is placed after the toggle, two blocks to the side, and serves only as the
        // source of the damage.
        Zombie zombie = zombie(axiom, 2, 0);
        // The first 8-point hit is both reduced for the caster and countered onto the zombie.
        axiom.hurt(axiom.damageSources().mobAttack(zombie), 8.0F);
        float afterFirst = zombie.getHealth();
        assertTrue(afterFirst < zombie.getMaxHealth());
        assertTrue(axiom.getHealth() > axiom.getMaxHealth() - 8.0F); // reduced
        // The immunity window is cleared so that the second hit reaches the counter logic instead
        // of being ignored.
        axiom.invulnerableTime = 0;
        axiom.hurt(axiom.damageSources().mobAttack(zombie), 2.0F); // counter on cooldown
        assertEquals(afterFirst, zombie.getHealth());
    }

    @Test
    void axiomRippleScriptMarksAimedTargetAndPlanetfallBuffs() {
        ServerPlayer axiom = caster("AxiomScript", AXIOM);
        Zombie zombie = zombie(axiom, 0, 6);
        press(axiom, AXIOM, 0);
        // The tag is checked through its string form because only the presence of the
        // "scriptTarget" key matters here.
        assertTrue(instance(axiom, AXIOM).getOrCreateTag().toString().contains("scriptTarget"));
        assertTrue(instance(axiom, AXIOM).onCoolDown(0));
        press(axiom, AXIOM, 3);
        // Mode 3 puts a magic barrier on the caster.
        assertTrue(axiom.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_BARRIER)));
    }

    @Test
    void axiomRippleScriptWithoutTargetSetsNoCooldown() {
        ServerPlayer axiom = caster("AxiomMiss", AXIOM);
        press(axiom, AXIOM, 0);
        assertFalse(instance(axiom, AXIOM).onCoolDown(0));
    }

    private static final String ALBIS = "albis_vina";

    @Test
    void albisVinaArsWeissSummonsClones() {
        ServerPlayer albis = caster("AlbisClones", ALBIS);
        press(albis, ALBIS, 0);
        assertFalse(AlbisVinaHandler.getClones(albis.getUUID()).isEmpty());
        // Clones sit in a registry keyed by player UUID that outlives the test, so they are
        // removed here.
        AlbisVinaHandler.removeAllClones(albis);
    }

    @Test
    void albisVinaRivilleHitsAfterCastAndEarlyReleaseCancels() {
        ServerPlayer albis = caster("AlbisRiville", ALBIS);
        Zombie zombie = zombie(albis, 0, 6);
        // A 2-tick hold ends Riville before its cast finishes, so no cooldown or damage follows.
        hold(albis, ALBIS, 1, 2);
        assertFalse(instance(albis, ALBIS).onCoolDown(1));
        assertEquals(zombie.getMaxHealth(), zombie.getHealth());
        // 200 ticks is enough for the full cast; the same zombie is reused, so the health check
        // depends on the first hold having done nothing.
        hold(albis, ALBIS, 1, 200);
        assertTrue(zombie.getHealth() < zombie.getMaxHealth());
        assertTrue(instance(albis, ALBIS).onCoolDown(1));
    }

    @Test
    void elfariaArsWeissSummonsThenDismissesClones() {
        ServerPlayer elfaria = caster("ElfClones", ELFARIA);
        press(elfaria, ELFARIA, 0);
        assertFalse(AlbisVinaHandler.getClones(elfaria.getUUID()).isEmpty());
        // The cooldown is cleared so the second mode 0 press reaches the dismissal branch, which
        // removes the clones summoned by the first.
        instance(elfaria, ELFARIA).setCoolDown(0, 0);
        press(elfaria, ELFARIA, 0);
        assertTrue(AlbisVinaHandler.getClones(elfaria.getUUID()).isEmpty());
    }

    private static final String VOID = "void_archive";

    @Test
    void voidArchiveOpensLibraryAndForgeMenus() {
        ServerPlayer archivist = caster("VoidMenus", VOID);
        press(archivist, VOID, 0);
        assertInstanceOf(VoidArchiveLibraryMenu.class, archivist.containerMenu);
        press(archivist, VOID, 1);
        assertInstanceOf(VoidArchiveForgeMenu.class, archivist.containerMenu);
    }

    @Test
    void voidArchiveForgeCooldownAndEmptyLoadoutRefuse() {
        ServerPlayer archivist = caster("VoidRules", VOID);
        press(archivist, VOID, 1);
        // Closing the forge brings back the inventory menu, so the next check can tell whether a
        // new menu opened.
        archivist.closeContainer();
        // The forge is now on cooldown, so this press must leave the inventory menu in place.
        press(archivist, VOID, 1);
        assertSame(archivist.inventoryMenu, archivist.containerMenu);
        archivist.setShiftKeyDown(true);
        // Sneaking with mode 2 and nothing forged yet gives the "No active forged move" reply.
        press(archivist, VOID, 2);
        assertTrue(archivist.messages.getLast().getString().contains("No active forged move"));
    }
}
