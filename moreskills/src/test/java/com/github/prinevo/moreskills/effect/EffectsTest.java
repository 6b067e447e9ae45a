/*
 * Applies the mod's mob effects to zombies in TestGame.LEVEL and ticks the level to check periodic
 * damage, energy drain and grants, attribute changes, and stack decay. Every zombie comes from one
 * helper that gives it its own spot and fills its Tensura existence storage with 100000 of each
 * energy. Gains and losses are therefore measured against that starting value.
 */
package com.github.prinevo.moreskills.effect;

import static org.junit.jupiter.api.Assertions.*;

import com.github.prinevo.moreskills.TestGame;
import com.github.prinevo.moreskills.registry.effect.ModEffects;
import com.github.prinevo.moreskills.registry.effect.ModMobEffects;
import dev.architectury.registry.registries.RegistrySupplier;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

/** The mod's mob effects applied to a mob that then ticks in the level. */
class EffectsTest {
    /**
     * Spreads helper zombies 100 blocks apart along x. The counter only grows, so each zombie in
     * the run gets a fresh spot.
     */
    private static int slot = 0;

    private static Zombie zombie() {
        Zombie z = EntityType.ZOMBIE.create(TestGame.LEVEL);
        // The first zombie stands at x 50000, the next at 50100, and so on.
        z.setPos(50000.0 + 100.0 * slot++, 64.0, 0.0);
        TestGame.LEVEL.addFreshEntity(z);
        IExistence ex = TensuraStorages.getExistenceFrom(z);
        // Large, equal pools make a drain or a grant show as a change from 100000.
        ex.setMagicule(100000.0);
        ex.setAura(100000.0);
        ex.setSpiritualHealth(100000.0);
        return z;
    }

    /** The effect with a duration that makes it fire on the first tick (its periods divide `period`). */
    private static void apply(Zombie z, RegistrySupplier<MobEffect> effect, int period) {
        // Amplifier 0 is used, and the assertion fails the test if addEffect rejects the instance.
        assertTrue(z.addEffect(new MobEffectInstance(ModMobEffects.getReference(effect), period, 0)));
    }

    @Test
    void organDecayAndLifeSeizureHurtAndDrainEnergy() {
        // Both effects go through the same checks, each on a fresh zombie.
        for (RegistrySupplier<MobEffect> effect : java.util.List.of(ModMobEffects.ORGAN_DECAY, ModMobEffects.LIFE_SEIZURE)) {
            Zombie z = zombie();
            float full = z.getHealth();
            apply(z, effect, 40);
            TestGame.tick(1);
            assertTrue(z.getHealth() < full, effect.getId() + " hurts");
            assertTrue(TensuraStorages.getExistenceFrom(z).getMagicule() < 100000.0, effect.getId() + " drains magicule");
            // Between periods nothing more happens.
            float health = z.getHealth();
            TestGame.tick(5);
            // Health is compared exactly, so any extra hit inside the 40-tick period fails the
            // check.
            assertEquals(health, z.getHealth(), effect.getId() + " between periods");
            z.discard();
        }
    }

    @Test
    void naberiusWillHealsAndGuardsALowHealthHolder() {
        Zombie z = zombie();
        // Health at 10% of the maximum puts the holder in the low-health case that also adds Haki
        // Coat.
        z.setHealth(z.getMaxHealth() * 0.1F);
        float before = z.getHealth();
        apply(z, ModMobEffects.NABERIUS_WILL, 80);
        TestGame.tick(1);
        assertTrue(z.getHealth() > before);
        assertTrue(z.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.HAKI_COAT)), "low health adds Haki Coat");
        // Only a lower bound is checked, at least 2500 over the starting 100000, since the
        // low-health case may add more.
        assertTrue(TensuraStorages.getExistenceFrom(z).getMagicule() >= 102500.0);
        // A healthy holder gets only the base heal and grant.
        Zombie healthy = zombie();
        apply(healthy, ModMobEffects.NABERIUS_WILL, 80);
        TestGame.tick(1);
        assertFalse(healthy.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.HAKI_COAT)));
        // Exactly 2500 is gained: 100000 plus the base grant gives 102500.
        assertEquals(102500.0, TensuraStorages.getExistenceFrom(healthy).getMagicule(), 1e-6);
        z.discard();
        healthy.discard();
    }

    @Test
    void naberiusVisionGivesFutureVisionAndFeedsOnSensedEnemies() {
        Zombie alone = zombie();
        // Far from every other test's mobs, so only the zombie placed below is sensed.
        alone.setPos(-90000.0, 64.0, 0.0);
        apply(alone, ModMobEffects.NABERIUS_VISION, 100);
        TestGame.tick(1);
        assertTrue(alone.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.FUTURE_VISION)));
        assertEquals(100000.0, TensuraStorages.getExistenceFrom(alone).getMagicule(), 1e-6, "nothing sensed, nothing gained");
        Zombie other = EntityType.ZOMBIE.create(TestGame.LEVEL);
        other.setPos(alone.getX() + 5, alone.getY(), alone.getZ());
        TestGame.LEVEL.addFreshEntity(other);
        // Removing the effect first lets the new instance start over and fire on the next tick.
        alone.removeEffect(ModMobEffects.getReference(ModMobEffects.NABERIUS_VISION));
        apply(alone, ModMobEffects.NABERIUS_VISION, 100);
        TestGame.tick(1);
        // One sensed zombie adds 350 magicule, so 100000 becomes 100350.
        assertEquals(100350.0, TensuraStorages.getExistenceFrom(alone).getMagicule(), 1e-6);
        alone.discard();
        other.discard();
    }

    @Test
    void timeEffectsSlowOrFreezeMovementUntilTheyEnd() {
        Zombie z = zombie();
        double speed = z.getAttributeValue(Attributes.MOVEMENT_SPEED);
        // Every effect here lasts 3 ticks, so all of them are gone after the four ticks below.
        apply(z, ModMobEffects.TEMPORAL_STUTTER, 3);
        // Temporal Stutter leaves 30% of base speed, and it applies at once without a tick.
        assertEquals(speed * 0.3, z.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-6);
        apply(z, ModMobEffects.WORLD_OF_STILL_SECONDS, 3);
        // World of Still Seconds multiplies again by 0.02: 0.3 × 0.02 leaves 0.006 of base speed.
        assertEquals(speed * 0.3 * 0.02, z.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-6, "stacked slows multiply");
        apply(z, ModMobEffects.FUTURE_EXILE, 3);
        // Future Exile brings speed to zero on top of the other slows.
        assertEquals(0.0, z.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9, "frozen");
        apply(z, ModMobEffects.ALBIS_DIAMOND_DUST, 3);
        apply(z, ModMobEffects.STILLNESS_OF_THE_KING, 3);
        // With Stillness of the King applied, knockback resistance reads 1, the full value of that
        // attribute.
        assertEquals(1.0, z.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 1e-6, "the king is not moved");
        TestGame.tick(4);
        // After four ticks all five 3-tick effects have ended and their modifiers are gone, so
        // base speed and zero knockback resistance return.
        assertEquals(speed, z.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9, "all worn off");
        assertEquals(0.0, z.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 1e-9);
        z.discard();
    }

    @Test
    void frostShatterStacksDecayByOneEachSecond() {
        Zombie z = zombie();
        // 5 stacks are stored as amplifier 4, since amplifier 0 stands for one stack.
        FrostShatterEvents.addFrostShatterStacks(z, 5, 10);
        assertEquals(4, z.getEffect(ModEffects.FROST_SHATTER).getAmplifier());
        // 20 ticks make one second, so one stack is lost: from 5 stacks to 4, which is amplifier
        // 3.
        TestGame.tick(20);
        assertEquals(3, z.getEffect(ModEffects.FROST_SHATTER).getAmplifier(), "one stack lost in a second");
        z.discard();
    }
}
