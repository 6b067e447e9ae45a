/*
 * Drives the tick handlers of the Devouring Shadows ring and the Mitama edict through real skill
 * presses and game ticks, then reads zombie health and effects to see who was hit and when. Each
 * test casts at its own x position, 300 blocks up, so rings and blasts from other tests cannot
 * reach its zombies. Both ring skills share one helper that checks the ring's growth over time.
 * Both edict tests rely on the blast landing only after a long chant, which the caster's death
 * cancels.
 */
package com.github.prinevo.moreskills.handler;

import static org.junit.jupiter.api.Assertions.*;

import com.github.prinevo.moreskills.TestGame;
import com.github.prinevo.moreskills.ability.skill.unique.MitamaFaithSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

class TickHandlersTest {
    /** A sturdy zombie (max health, capped at 1024) at the given spot, so a few blasts hurt it without killing it. */
    static Zombie zombieAt(double x, double y, double z) {
        Zombie zombie = new Zombie(EntityType.ZOMBIE, TestGame.LEVEL);
        zombie.getAttribute(Attributes.MAX_HEALTH).setBaseValue(10000);
        zombie.setHealth(10000);
        zombie.setPos(x, y, z);
        TestGame.LEVEL.addFreshEntity(zombie);
        return zombie;
    }

    /**
     * The health every fresh zombieAt zombie reports; any lower value means it took damage.
     */
    private static final float FULL = 1024F;

    /**
     * The optional why string becomes the assertion message; without one an empty message is used.
     */
    private static void assertFull(Zombie zombie, String... why) {
        assertEquals(FULL, zombie.getHealth(), why.length > 0 ? why[0] : "");
    }

    /**
     * Gives the player ten million magicules at height 300, teaches it the skill, then presses and
     * releases it in the given mode to start the ability; if learning fails the test stops at
     * once.
     */
    private static ServerPlayer caster(String name, String skill, int mode, double x) {
        ServerPlayer p = TestGame.player(name);
        p.setPos(x, 300, 0);
        TensuraStorages.getExistenceFrom(p).setMagicule(10_000_000);
        assertTrue(TestGame.skills(p).learnSkill(TestGame.skill(skill)));
        TestGame.skills(p).handleSkillPress(TestGame.skill(skill), 0, mode);
        TestGame.skills(p).handleSkillRelease(0);
        return p;
    }

    /** The ring starts 2.5 blocks wide and reaches 25 over its 200 ticks: near targets are hit at once, far ones later. */
    private static void ringGrows(ServerPlayer p, double x) {
        Zombie near = zombieAt(x + 2, 300, 0);
        Zombie far = zombieAt(x + 20, 300, 0);
        // One tick is enough for the zombie 2 blocks away, already inside the starting ring.
        TestGame.tick(1);
        assertTrue(near.getHealth() < FULL, "near " + near.getHealth());
        assertTrue(near.hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
        assertTrue(near.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE)));
        assertFull(far, "far target is outside the first ring");
        // After 181 ticks in all, the ring has reached the zombie 20 blocks out.
        TestGame.tick(180);
        assertTrue(far.getHealth() < FULL, "far " + far.getHealth());
        assertTrue(far.hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
        assertEquals(p.getMaxHealth(), p.getHealth(), "the caster is spared");
    }

    @Test
    void satellaDevouringShadowsRingDamagesAndSlows() {
        double x = 1000;
        ServerPlayer p = caster("SatellaRing", "satella", 1, x);
        ManasSkillInstance inst = TestGame.skills(p).getSkill(TestGame.skill("satella")).orElseThrow();
        assertTrue(inst.getOrCreateTag().getBoolean("SatellaDevouringActive"));
        ringGrows(p, x);
        // 1 + 180 + 25 = 206 ticks is past the ring's 200, so the active flag in the skill tag has
        // been cleared.
        TestGame.tick(25);
        assertFalse(inst.getOrCreateTag().getBoolean("SatellaDevouringActive"), "the ring ends after its duration");
        // A zombie placed where the ring first struck stays unhurt two ticks later, showing the
        // ended ring no longer deals damage.
        Zombie late = zombieAt(x + 2, 300, 0);
        TestGame.tick(2);
        assertFull(late);
    }

    @Test
    void witchOfEnvyDevouringShadowsRingDamagesAndSlows() {
        double x = 2000;
        // Mode 4 of this skill starts the same ring, checked by the shared helper.
        ServerPlayer p = caster("EnvyRing", "witch_of_envy_satella", 4, x);
        ringGrows(p, x);
    }

    @Test
    void devouringShadowsEndWhenCasterDies() {
        double x = 3000;
        ServerPlayer p = caster("SatellaFallen", "satella", 1, x);
        // Killing the caster right after casting must stop the ring, so a zombie added afterwards
        // 2 blocks away stays at full health.
        p.hurt(TestGame.LEVEL.damageSources().generic(), 10000F);
        assertFalse(p.isAlive());
        Zombie near = zombieAt(x + 2, 300, 0);
        TestGame.tick(2);
        assertFull(near);
    }

    @Test
    void mitamaEdictBlastsFoesAndHealsFollowers() {
        double x = 4000;
        ServerPlayer p = TestGame.player("EdictCaster");
        p.setPos(x, 300, 0);
        TensuraStorages.getExistenceFrom(p).setMagicule(10_000_000);
        assertTrue(TestGame.skills(p).learnSkill(TestGame.skill("mitama_faith")));
        // The foe 5 blocks east is in range; the servant 5 blocks west is owned by the caster,
        // with its health lowered to 100 so that healing shows; the zombie 60 blocks out must stay
        // out of reach.
        Zombie foe = zombieAt(x + 5, 300, 0);
        Zombie servant = zombieAt(x - 5, 300, 0);
        servant.setHealth(100);
        TensuraStorages.getExistenceFrom(servant).setPermanentOwner(p.getUUID());
        Zombie distant = zombieAt(x + 60, 300, 0);
        TestGame.skills(p).handleSkillPress(TestGame.skill("mitama_faith"), 0, MitamaFaithSkill.MODE_EDICT);
        TestGame.skills(p).handleSkillRelease(0);
        // Pressing the edict sends the first line of the chant at once.
        assertTrue(p.messages.getLast().getString().equals("I..."), p.messages.getLast().getString());
        // Nothing lands for 420 ticks; within the next 12 (by tick 432) the blast hurts and
        // oppresses the foe, heals the servant and sends the closing line.
        TestGame.tick(420);
        assertFull(foe, "nothing before the release tick");
        TestGame.tick(12);
        assertTrue(foe.getHealth() < FULL, "foe " + foe.getHealth());
        assertTrue(foe.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.OPPRESSION)));
        assertTrue(servant.getHealth() > 100, "servant " + servant.getHealth());
        assertFull(distant);
        assertEquals("Atomic.", p.messages.getLast().getString());
    }

    @Test
    void mitamaEdictFizzlesIfCasterDies() {
        double x = 5000;
        ServerPlayer p = TestGame.player("EdictFallen");
        p.setPos(x, 300, 0);
        TensuraStorages.getExistenceFrom(p).setMagicule(10_000_000);
        assertTrue(TestGame.skills(p).learnSkill(TestGame.skill("mitama_faith")));
        Zombie foe = zombieAt(x + 5, 300, 0);
        TestGame.skills(p).handleSkillPress(TestGame.skill("mitama_faith"), 0, MitamaFaithSkill.MODE_EDICT);
        TestGame.skills(p).handleSkillRelease(0);
        TestGame.tick(5);
        // The caster dies 5 ticks into the chant; waiting 440 more ticks, past the 432 by which a
        // live edict has struck, shows that the blast never fires.
        p.hurt(TestGame.LEVEL.damageSources().generic(), 10000F);
        TestGame.tick(440);
        assertFull(foe);
    }
}
