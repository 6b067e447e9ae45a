/*
 * Pure damage rules for Ronova. isExecution decides when a positive hit counts as an execution.
 * incoming scales damage taken; for example, 10 damage with Ronova and multiplier 1.5 gives 10 ×
 * 0.8 × 1.5 = 12, and a negative multiplier gives 0.
 */
package com.github.prinevo.moreskills.handler.ronova;

/** Pure Ronova combat policy shared by event handlers. */
public final class RonovaCombatPolicy {
    private RonovaCombatPolicy() {
    }

    public static boolean isExecution(double newDamage, double maximumHealth, boolean deathWish,
            boolean drowsyDeath) {
        // A hit counts if it is non-finite, at or above the large fixed threshold, a drowsy death,
        // or a death wish of at least max health (floored at 1).
        return newDamage > 0.0D && (!Double.isFinite(newDamage)
                || newDamage >= 1.7014117331926443E38 || drowsyDeath
                || deathWish && newDamage >= Math.max(maximumHealth, 1.0D));
    }

    public static float incoming(float amount, boolean ronova, double multiplier) {
        return (float) (amount * (ronova ? 0.80D : 1.0D) * Math.max(0.0D, multiplier));
    }
}
