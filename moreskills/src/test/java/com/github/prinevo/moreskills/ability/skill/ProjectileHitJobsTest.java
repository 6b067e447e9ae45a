/*
 * JUnit tests for the skills' projectile hooks, run by invoking ManasCore's PROJECTILE_HIT event
 * directly on a hand-made projectile instead of letting one fly. `hit` starts the result at
 * DEFAULT, so a DEFAULT answer means no listener acted, while PASS or HIT_NO_DAMAGE, a changed
 * owner or velocity, or a changed deflection shows which skill handled the hit. Each player comes
 * from `at`, which uses the shared `SPOT` counter to space players 2000 blocks apart along x,
 * gives them 1.0E9 energy and learns the skill. Several hooks only work when their mode is on an
 * ability slot, so the tests call `slot` or `slotAt` between hits and compare the results before
 * and after.
 */
package com.github.prinevo.moreskills.ability.skill;

import static com.github.prinevo.moreskills.ability.skill.SkillTestKit.*;
import static org.junit.jupiter.api.Assertions.*;

import com.github.prinevo.moreskills.TestGame;
import com.github.prinevo.moreskills.ability.skill.unique.NirvanaSkill;
import com.github.prinevo.moreskills.ability.skill.unique.VoidArchiveSkill;
import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.EntityEvents;
import io.github.manasmods.manascore.skill.api.EntityEvents.ProjectileHitResult;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.subclass.ISubAbilityModeHolder;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.IAbility;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileDeflection;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The skills' projectile hooks, reached as ManasCore hands the host's PROJECTILE_HIT to the hit entity's skills. */
class ProjectileHitJobsTest {
    /**
     * Each `at` call takes the next index, for example index 2 stands at x 9,604,000.
     */
    private static final AtomicInteger SPOT = new AtomicInteger();

    /** A fresh player at its own spot (x >= 9,600,000) with plenty of energy and the skill learned. */
    private static ServerPlayer at(String name, String skill) {
        ServerPlayer p = TestGame.player(name);
        p.setPos(9_600_000.0 + SPOT.getAndIncrement() * 2000.0, 64.0, 0.0);
        energy(p, 1.0E9);
        // Fails at once with the skill id if learning is refused, before any hit is tried.
        assertTrue(TestGame.skills(p).learnSkill(TestGame.skill(skill)), "could not learn " + skill);
        return p;
    }

    /** A projectile from `owner` flying at `target` with the velocity. */
    private static Projectile shot(Entity owner, Entity target, Vec3 velocity) {
        // The raw cast lets an anonymous Projectile be built on an existing entity type; the event
        // needs only a Projectile with an owner and a velocity.
        Projectile arrow = new Projectile((EntityType) EntityType.ITEM_DISPLAY, TestGame.LEVEL) {};
        // One block along +x from the target, so a velocity of (-1, 0, 0) points straight at the
        // target.
        arrow.setPos(target.getX() + 1, target.getY() + 1, target.getZ());
        arrow.setOwner(owner);
        arrow.setDeltaMovement(velocity);
        TestGame.LEVEL.addFreshEntity(arrow);
        return arrow;
    }

    /** The host's projectile hit on `target`: PROJECTILE_HIT fired; answers the hit result the listeners left. */
    private static ProjectileHitResult hit(Entity target, Projectile projectile, Changeable<ProjectileDeflection> deflection) {
        // Starting at DEFAULT means any other returned value was set by a skill's listener.
        Changeable<ProjectileHitResult> result = Changeable.of(ProjectileHitResult.DEFAULT);
        EntityEvents.PROJECTILE_HIT.invoker().hit(new EntityHitResult(target), projectile, deflection, result);
        return result.get();
    }

    private static ProjectileHitResult hit(Entity target, Projectile projectile) {
        // A null deflection stands for a hit where the caller passes no deflection to change.
        return hit(target, projectile, Changeable.of(null));
    }

    private static void slotAt(ServerPlayer p, int slot, String skill, int mode) {
        IAbility ability = TensuraStorages.getAbilityFrom(p);
        // Writes the skill and mode into the given slot of the active preset, the slots the hooks
        // look at.
        ability.setAbilitySlot(ability.getActivePreset(), slot, TestGame.skill(skill), mode);
    }

    private static final String AXIOM = "axiom_lord_of_reflected_judgment";

    @Test
    void axiomToggledReflectsAProjectileOncePerCounterCooldown() {
        ServerPlayer p = at("AxiomMirror", AXIOM);
        Zombie archer = zombie(p, 6, 0);
        Projectile first = shot(archer, p, new Vec3(-1, 0, 0));
        // Before the toggle the hook leaves the hit alone and the archer keeps ownership.
        assertEquals(ProjectileHitResult.DEFAULT, hit(p, first), "untoggled: the shot hits");
        assertSame(archer, first.getOwner());

        TestGame.skills(p).handleSkillToggle(TestGame.skill(AXIOM));
        // The same projectile is hit again once toggled, so the first reflection is tested on a
        // shot the caster has already taken.
        assertEquals(ProjectileHitResult.PASS, hit(p, first));
        double speed = MoreSkillsConfigs.GRAND.axiomLordOfReflectedJudgment.projectileReflectSpeed.get();
        // The shot was moving at -1 along x and now moves at +reflect speed, back toward the
        // archer six blocks along x.
        assertEquals(speed, first.getDeltaMovement().x, 1e-6, "sent straight back at the reflect speed");
        assertSame(p, first.getOwner());

        Projectile second = shot(archer, p, new Vec3(-1, 0, 0));
        // A shot right after a reflection is not reflected, because the counter cooldown is
        // running.
        assertEquals(ProjectileHitResult.DEFAULT, hit(p, second), "the counter cooldown lets the next shot hit");
        assertSame(archer, second.getOwner());
        first.discard();
        second.discard();
    }

    private static final String SCHWI = "schwi_ex_machina";

    @Test
    void schwiInSlotDodgesProjectilesOrOpensACombatWindow() {
        ServerPlayer p = at("SchwiDodge", SCHWI);
        Zombie archer = zombie(p, 6, 0);
        var dodge = MoreSkillsConfigs.GRAND.schwiExMachina.predictDodgeChance;
        double was = dodge.get();
        try {
            // A chance of 1.0 makes the dodge certain, so the result does not depend on random
            // rolls.
            dodge.set(1.0);
            Projectile shot = shot(archer, p, new Vec3(-1, 0, 0));
            assertEquals(ProjectileHitResult.DEFAULT, hit(p, shot), "not on a slot: no prediction");
            slot(p, SCHWI);
            Changeable<ProjectileDeflection> deflection = Changeable.of(ProjectileDeflection.REVERSE);
            // The dodge makes the hit do no damage and sets the deflection passed in as REVERSE to
            // NONE.
            assertEquals(ProjectileHitResult.HIT_NO_DAMAGE, hit(p, shot, deflection));
            assertSame(ProjectileDeflection.NONE, deflection.get());
            assertFalse(p.getPersistentData().getCompound("tensuramoreskills_schwi").contains("CombatTicks"), "a dodge opens no window");

            // With a chance of 0.0 the hit lands and opens a combat window the length of the
            // configured tick count.
            dodge.set(0.0);
            assertEquals(ProjectileHitResult.DEFAULT, hit(p, shot));
            assertEquals(MoreSkillsConfigs.GRAND.schwiExMachina.combatWindowTicks.get(),
                    p.getPersistentData().getCompound("tensuramoreskills_schwi").getInt("CombatTicks"));
            shot.discard();
        } finally {
            dodge.set(was);
        }
    }

    private static final String VAINGLORY = "witch_of_vainglory";

    @Test
    void vaingloryDeletedTimelineSendsOneForeignProjectileBack() {
        ServerPlayer p = at("VainArrow", VAINGLORY);
        Zombie archer = zombie(p, 6, 0);
        // The caster's own shot, used to show that the counter skips projectiles it fired itself.
        Projectile own = shot(p, p, new Vec3(-0.4, 0, 0));
        Projectile foreign = shot(archer, p, new Vec3(-0.4, 0, 0));
        assertEquals(ProjectileHitResult.DEFAULT, hit(p, foreign), "no counter running");

        press(p, VAINGLORY, 1); // deleted_timeline arms the counter
        // Mode 1 has armed the counter, yet the caster's own shot returns DEFAULT and leaves the
        // counter for the foreign one.
        assertEquals(ProjectileHitResult.DEFAULT, hit(p, own), "its own shot does not use the counter up");
        assertEquals(ProjectileHitResult.PASS, hit(p, foreign));
        assertSame(p, foreign.getOwner());
        double min = MoreSkillsConfigs.GRAND.witchOfVainglory.projectileReverseMinimumSpeed.get();
        // The foreign shot arrived at -0.4 along x; it is reversed and raised to the configured
        // minimum speed in the +x direction.
        assertEquals(min, foreign.getDeltaMovement().x, 1e-6, "reversed, raised to the minimum speed");

        Projectile next = shot(archer, p, new Vec3(-0.4, 0, 0));
        // A third shot is not reversed, so the counter is used up after one reversal.
        assertEquals(ProjectileHitResult.DEFAULT, hit(p, next), "one use");
        for (Projectile e : new Projectile[]{own, foreign, next}) e.discard();
    }

    private static final String VOID = "void_archive";

    @Test
    void voidArchiveToggledInSlotRecordsTheProjectileDamageAndTheHolderEffect() {
        ServerPlayer p = at("VoidArrow", VOID);
        ManasSkillInstance inst = instance(p, VOID);
        VoidArchiveSkill archive = (VoidArchiveSkill) inst.getSkill();
        Zombie archer = zombie(p, 6, 0);
        // The holder is poisoned by the archer before the hit, so the archive has an effect to
        // record.
        p.addEffect(new MobEffectInstance(MobEffects.POISON, 200, 1), archer);
        Projectile shot = shot(archer, p, new Vec3(-1, 0, 0));
        // Toggled directly on the instance rather than through the skill toggle handler.
        inst.setToggled(true);
        hit(p, shot);
        assertTrue(archive.getDamageRecords(inst).isEmpty(), "not on a slot: nothing recorded");

        // The library mode on slot 0 is what lets the toggled archive record hits.
        slotAt(p, 0, VOID, VoidArchiveSkill.MODE_LIBRARY);
        hit(p, shot);
        assertEquals(1, archive.getDamageRecords(inst).size());
        // The hit is recorded under the vanilla mob projectile damage type, since the shot's owner
        // is a zombie.
        assertEquals("minecraft:mob_projectile", archive.getDamageRecords(inst).getFirst().id());
        assertEquals(ResourceLocation.withDefaultNamespace("poison"), archive.getEffectRecords(inst).getFirst().effectId(), "its first effect");
        shot.discard();
    }

    /** Vainglory held as a sub-skill, its deleted_timeline counter running. */
    private static void armedVaingloryEcho(ServerPlayer p, ManasSkillInstance holder, ISubAbilityModeHolder kind) {
        // Vainglory is learned as a sub-skill at mode 1, the deleted_timeline mode.
        assertTrue(kind.learnSubSkill(holder, p, TestGame.skill(VAINGLORY), 1, 0.0));
        CompoundTag root = new CompoundTag();
        // Writing 100 counter ticks into the sub-instance's tag arms the counter without pressing
        // the mode.
        root.putInt("CounterTicks", 100);
        holder.getSubInstances().get(TestGame.skill(VAINGLORY)).getOrCreateTag().put("WitchOfVainglory", root);
    }

    @Test
    void voidArchiveHandsTheHitToAnEchoOnItsSlottedMode() {
        ServerPlayer p = at("VoidEchoArrow", VOID);
        ManasSkillInstance inst = instance(p, VOID);
        armedVaingloryEcho(p, inst, (VoidArchiveSkill) inst.getSkill());
        Projectile shot = shot(zombie(p, 6, 0), p, new Vec3(-1, 0, 0));
        assertEquals(ProjectileHitResult.DEFAULT, hit(p, shot), "echo mode not on a slot");
        // Mode 3 is the first echo mode, so slotting it lets the archive pass the hit to the
        // archived Vainglory.
        slotAt(p, 0, VOID, 3); // the first echo mode
        assertEquals(ProjectileHitResult.PASS, hit(p, shot));
        shot.discard();
    }

    @Test
    void nirvanaHandsTheHitToTheArchivedSkillOnItsSlottedMode() {
        ServerPlayer p = at("NirvanaArrow", "nirvana");
        ManasSkillInstance inst = instance(p, "nirvana");
        armedVaingloryEcho(p, inst, (NirvanaSkill) inst.getSkill());
        Zombie archer = zombie(p, 6, 0);
        Projectile shot = shot(archer, p, new Vec3(-1, 0, 0));

        assertEquals(ProjectileHitResult.DEFAULT, hit(p, shot), "archived mode not on a slot");
        // Nirvana's mode 1 is its archived mode; once slotted, Vainglory's counter reverses the
        // shot and the caster becomes its owner.
        slotAt(p, 0, "nirvana", 1);
        assertEquals(ProjectileHitResult.PASS, hit(p, shot));
        assertSame(p, shot.getOwner());
        shot.discard();
    }
}
