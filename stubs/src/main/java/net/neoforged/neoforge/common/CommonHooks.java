// Stand-in for NeoForge's CommonHooks (net.neoforged.neoforge.common): posts the living damage, death, totem and effect events on
// NeoForge.EVENT_BUS from LivingEntity's hurt/die, as NeoForge's patches do. NeoForge installs it when it loads.
// onPlayerTossEvent: a stack a player throws becomes an item entity at the eyes (pickup delay 40, thrown along the look)
// and ItemTossEvent is posted; unless cancelled the entity joins the level (cancelled, the stack is gone, as in NeoForge).
package net.neoforged.neoforge.common;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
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

    public static ItemEntity onPlayerTossEvent(Player player, ItemStack item, boolean includeName) {
        if (item.isEmpty()) return null;
        ItemEntity entity = new ItemEntity(player.level(), player.getX(), player.getEyeY() - 0.3, player.getZ(), item);
        entity.setPickUpDelay(40);
        entity.setDeltaMovement(player.getLookAngle().scale(0.3));
        if (NeoForge.EVENT_BUS.post(new ItemTossEvent(entity, player)).isCanceled()) return null;
        player.level().addFreshEntity(entity);
        return entity;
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
