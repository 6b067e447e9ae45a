package com.github.prinevo.moreskills.effect;

import com.github.prinevo.moreskills.registry.effect.ModEffects;

import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class FrostShatterEvents {

    private static final String NBT_SEVERING = "FrostShatterSevering";

    /**
     * Adds stacks and refreshes duration; stacks are clamped to 1..10 and stored as amplifier =
     * stacks - 1.
     */
    public static void addFrostShatterStacks(LivingEntity target, int stacksToAdd, int seconds) {
        if (target == null) return;

        MobEffect fx = ModEffects.FROST_SHATTER.get();
        if (fx == null) return;

        // Seconds below 1 still give one second; 20 ticks per second, so 3 seconds gives 60 ticks.
        int dur = Math.max(1, seconds) * 20;

        MobEffectInstance cur = target.m_21124_(fx);
        // No current effect counts as 0 stacks, so adding 3 to nothing yields 3 stacks (amplifier
        // 2).
        int curStacks = (cur == null) ? 0 : (cur.m_19564_() + 1);

        // Negative additions are ignored rather than removing stacks.
        int add = Math.max(0, stacksToAdd);
        int newStacks = Mth.m_14045_(curStacks + add, 1, 10);
        // The new instance replaces the old one, so duration is reset to dur rather than extended.
        target.m_7292_(new MobEffectInstance(fx, dur, newStacks - 1, true, true, true));
    }

    @SubscribeEvent
    public void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity target = event.getEntity();
        // Server side only; client entities are skipped.
        if (target.f_19853_.f_46443_) return;

        MobEffect fx = ModEffects.FROST_SHATTER.get();
        if (fx == null) return;

        MobEffectInstance inst = target.m_21124_(fx);
        if (inst == null) return;

        // Stack count lowers by 1 each second (minimum 1)
        if (target.f_19853_.m_46467_() % 20L == 0L) {
            // Keeps the remaining duration so the decay does not refresh the timer.
            int dur = inst.m_19557_();
            int curStacks = Mth.m_14045_(inst.m_19564_() + 1, 1, 10);
            int newStacks = Mth.m_14045_(curStacks - 1, 1, 10);
            int newAmp = newStacks - 1;

            // Re-applying only on change avoids resetting the instance once stacks sit at 1.
            if (inst.m_19564_() != newAmp) {
                target.m_7292_(new MobEffectInstance(fx, dur, newAmp, inst.m_19571_(), inst.m_19572_(), inst.m_19575_()));
            }
        }

        // Freezing: stop movement
        Vec3 v = target.m_20184_();
        // Zeroes velocity while the effect is active; hurtMarked makes the new motion get sent
        // out.
        if (v.f_82479_ != 0 || v.f_82480_ != 0 || v.f_82481_ != 0) {
            target.m_20334_(0, 0, 0);
            target.f_19864_ = true;
        }
        // Sets the frozen flag every tick while the effect holds.
        target.m_6853_(true);
    }

    // Block right-click item use
    @SubscribeEvent
    public void onInteract(PlayerInteractEvent.RightClickItem event) {
        MobEffect fx = ModEffects.FROST_SHATTER.get();
        if (fx == null) return;
        // Cancelling stops the item use for any player carrying the effect.
        if (event.getEntity().m_21023_(fx)) event.setCanceled(true);
    }

    // Block right-click block interaction
    @SubscribeEvent
    public void onInteractBlock(PlayerInteractEvent.RightClickBlock event) {
        MobEffect fx = ModEffects.FROST_SHATTER.get();
        if (fx == null) return;
        if (event.getEntity().m_21023_(fx)) event.setCanceled(true);
    }

    // Increase incoming damage, applying an extra severing hit
    @SubscribeEvent
    public void onHurt(LivingHurtEvent event) {
        LivingEntity target = event.getEntity();
        // Server side only, so boosting and the extra hit happen once.
        if (target.f_19853_.f_46443_) return;

        // Don't process severing damage we introduce
        if (target.getPersistentData().m_128471_(NBT_SEVERING)) return;

        MobEffect fx = ModEffects.FROST_SHATTER.get();
        if (fx == null) return;

        MobEffectInstance inst = target.m_21124_(fx);
        if (inst == null) return;

        // Sheer Cold can set a window during which no boost is applied.
        long noBoostUntil = target.getPersistentData().m_128454_("SheerColdNoBoostUntil");
        // A stored 0 or missing key means no window; the boost is skipped up to and including the
        // stored game time.
        if (noBoostUntil > 0 && target.f_19853_.m_46467_() <= noBoostUntil) {
            return;
        }

        int stacks = Mth.m_14045_(inst.m_19564_() + 1, 1, 10);
        // 6 or more stacks quadruple damage, fewer double it.
        float mult = (stacks >= 6) ? 4.0F : 2.0F;

        float base = event.getAmount();
        float boosted = base * mult;
        event.setAmount(boosted);

        float bonus = boosted - base;
        // Extra hit is half the added damage: base 10 at 2x gives 20, bonus 10, severing hit 5.
        float sever = bonus * 0.50F;

        if (sever > 0.001F) {
            // Flag must be cleared after the call; left set, this target would never be boosted
            // again.
            target.getPersistentData().m_128379_(NBT_SEVERING, true);

            // Apply severing damage with the same source
            target.m_6469_(event.getSource(), sever);

            target.getPersistentData().m_128379_(NBT_SEVERING, false);
        }
    }
}
