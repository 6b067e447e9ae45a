/*
 * Event handlers treat the Frost Shatter effect as a stack count from 1 to 10, stored as amplifier
 * plus one. addFrostShatterStacks raises the count. On each tick the count drops by one per second
 * and the entity is held still. Item and block right-clicks are cancelled while the effect is
 * present. Incoming damage on an affected target is multiplied and followed by an extra hit from
 * the same source. The handlers are instance methods, so an instance must be registered on the
 * event bus for them to fire.
 */
package com.github.prinevo.moreskills.effect;

import com.github.prinevo.moreskills.registry.effect.ModEffects;

import net.minecraft.util.Mth;
import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

public class FrostShatterEvents {

    /**
     * Persistent-data flag that is true only while onHurt deals its own severing hit, so the
     * nested damage event for that hit is not boosted again.
     */
    private static final String NBT_SEVERING = "FrostShatterSevering";

    /**
     * Existing stacks are read as amplifier plus one, negative additions count as 0, and the sum
     * is clamped to 1..10. Adding 0 to an unaffected target still gives one stack. Example: 3
     * stacks plus 9 for 5 seconds requests amplifier 9 for 100 ticks. Seconds below 1 count as 1.
     */
    public static void addFrostShatterStacks(LivingEntity target, int stacksToAdd, int seconds) {
        if (target == null) return;

        Holder<MobEffect> fx = ModEffects.FROST_SHATTER;
        if (fx == null) return;

        int dur = Math.max(1, seconds) * 20;

        MobEffectInstance cur = target.getEffect(fx);
        int curStacks = (cur == null) ? 0 : (cur.getAmplifier() + 1);

        int add = Math.max(0, stacksToAdd);
        int newStacks = Mth.clamp(curStacks + add, 1, 10);
        target.addEffect(new MobEffectInstance(fx, dur, newStacks - 1, true, true, true));
    }

    @SubscribeEvent
    public void onLivingTick(EntityTickEvent.Pre event) {
        if (!(event.getEntity() instanceof LivingEntity target)) return;
        if (target.level().isClientSide()) return;

        Holder<MobEffect> fx = ModEffects.FROST_SHATTER;
        if (fx == null) return;

        MobEffectInstance inst = target.getEffect(fx);
        if (inst == null) return;

        // Stack count lowers by 1 each second (minimum 1)
        if (target.level().getGameTime() % 20L == 0L) {
            int dur = inst.getDuration();
            // The count is floored at 1, so decay alone never removes the effect; only its
            // duration ends it. Example: amplifier 4 (5 stacks) becomes amplifier 3.
            int curStacks = Mth.clamp(inst.getAmplifier() + 1, 1, 10);
            int newStacks = Mth.clamp(curStacks - 1, 1, 10);
            int newAmp = newStacks - 1;

            // At one stack the new amplifier equals the current one and nothing is re-applied.
            // Otherwise the instance is replaced, keeping its remaining duration and display
            // flags.
            if (inst.getAmplifier() != newAmp) {
                target.forceAddEffect(new MobEffectInstance(fx, dur, newAmp, inst.isAmbient(), inst.isVisible(), inst.showIcon()), null);
            }
        }

        // Freezing: stop movement
        Vec3 v = target.getDeltaMovement();
        // Velocity is zeroed on every tick. hurtMarked is set only when something changed, so the
        // new velocity is sent to clients.
        if (v.x != 0 || v.y != 0 || v.z != 0) {
            target.setDeltaMovement(0, 0, 0);
            target.hurtMarked = true;
        }
        // The entity is reported as grounded on every tick, even while it is held in mid-air.
        target.setOnGround(true);
    }

    // Block right-click item use
    @SubscribeEvent
    public void onInteract(PlayerInteractEvent.RightClickItem event) {
        Holder<MobEffect> fx = ModEffects.FROST_SHATTER;
        if (fx == null) return;
        // There is no side check here, so the cancel applies on whichever side fires the event.
        if (event.getEntity().hasEffect(fx)) event.setCanceled(true);
    }

    // Block right-click block interaction
    @SubscribeEvent
    public void onInteractBlock(PlayerInteractEvent.RightClickBlock event) {
        Holder<MobEffect> fx = ModEffects.FROST_SHATTER;
        if (fx == null) return;
        if (event.getEntity().hasEffect(fx)) event.setCanceled(true);
    }

    // Increase incoming damage, applying an extra severing hit
    @SubscribeEvent
    public void onHurt(LivingIncomingDamageEvent event) {
        LivingEntity target = event.getEntity();
        if (target.level().isClientSide()) return;

        // Don't process severing damage we introduce
        if (target.getPersistentData().getBoolean(NBT_SEVERING)) return;

        Holder<MobEffect> fx = ModEffects.FROST_SHATTER;
        if (fx == null) return;

        MobEffectInstance inst = target.getEffect(fx);
        if (inst == null) return;

        // Sheer Cold can set a window during which no boost is applied.
        long noBoostUntil = target.getPersistentData().getLong("SheerColdNoBoostUntil");
        // The key holds a game time. Up to and including that tick, damage passes through
        // unchanged. A stored 0, which is also the value read when the key is absent, means no
        // window.
        if (noBoostUntil > 0 && target.level().getGameTime() <= noBoostUntil) {
            return;
        }

        int stacks = Mth.clamp(inst.getAmplifier() + 1, 1, 10);
        // Example: at 6 stacks, 10 damage becomes 40, a bonus of 30, and the severing hit is 15.
        // At 5 stacks, 10 becomes 20, a bonus of 10, and the severing hit is 5.
        float mult = (stacks >= 6) ? 4.0F : 2.0F;

        float base = event.getAmount();
        float boosted = base * mult;
        event.setAmount(boosted);

        float bonus = boosted - base;
        float sever = bonus * 0.50F;

        // Zero or negative incoming damage gives no severing hit. The flag brackets the hurt call,
        // so the nested event returns at the flag check and the flag is cleared afterwards.
        if (sever > 0.001F) {
            target.getPersistentData().putBoolean(NBT_SEVERING, true);

            // Apply severing damage with the same source
            target.hurt(event.getSource(), sever);

            target.getPersistentData().putBoolean(NBT_SEVERING, false);
        }
    }
}
