// Stand-in for NeoForge's CommonHooks (net.neoforged.neoforge.common): posts the living damage, death, totem and effect events on
// NeoForge.EVENT_BUS from LivingEntity's hurt/die, as NeoForge's patches do. NeoForge installs it when it loads.
package net.neoforged.neoforge.common;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingUseTotemEvent;

public final class CommonHooks implements LivingEntity.Hooks {
    private CommonHooks() {}

    static void install() {
        LivingEntity.HOOKS = new CommonHooks();
    }

    @Override
    public float incomingDamage(LivingEntity entity, DamageSource source, float amount) {
        LivingIncomingDamageEvent event = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(entity, source, amount));
        return event.isCanceled() ? -1F : event.getAmount();
    }

    @Override
    public float damage(LivingEntity entity, DamageSource source, float amount) {
        LivingDamageEvent.Pre pre = NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(entity, source, amount));
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(entity, source, amount, pre.getNewDamage()));
        return pre.getNewDamage();
    }

    @Override
    public boolean effectApplicable(LivingEntity entity, MobEffectInstance effect) {
        return NeoForge.EVENT_BUS.post(new MobEffectEvent.Applicable(entity, effect)).getApplicationResult();
    }

    @Override
    public void effectAdded(LivingEntity entity, MobEffectInstance old, MobEffectInstance effect, Entity source) {
        NeoForge.EVENT_BUS.post(new MobEffectEvent.Added(entity, old, effect, source));
    }

    @Override
    public boolean totem(LivingEntity entity, DamageSource source) {
        return !NeoForge.EVENT_BUS.post(new LivingUseTotemEvent(entity, source)).isCanceled();
    }

    @Override
    public boolean death(LivingEntity entity, DamageSource source) {
        return NeoForge.EVENT_BUS.post(new LivingDeathEvent(entity, source)).isCanceled();
    }
}
