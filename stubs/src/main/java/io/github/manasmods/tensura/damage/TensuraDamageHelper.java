// Stand-in for Tensura's TensuraDamageHelper (io.github.manasmods.tensura.damage): kinds of damage (by Tensura damage
// type key), spiritual damage (fires SPIRITUAL_HURT_EVENT, lowers the target's spiritual health in its IExistence)
// and combined hurts.
package io.github.manasmods.tensura.damage;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.battlewill.melee.AuraSlashArt;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import org.jetbrains.annotations.Nullable;

public class TensuraDamageHelper {
    private static boolean any(DamageSource source, ResourceKey<DamageType>... keys) {
        if (source == null) return false;
        for (ResourceKey<DamageType> key : keys) if (source.is(key)) return true;
        return false;
    }

    public static boolean isFireDamage(DamageSource s) { return any(s, TensuraDamageTypes.FIRE_ELEMENTAL, TensuraDamageTypes.BLACK_FLAME, TensuraDamageTypes.BURN, TensuraDamageTypes.FLAME_BREATH, TensuraDamageTypes.HEAT_WAVE); }
    public static boolean isWaterDamage(DamageSource s) { return any(s, TensuraDamageTypes.ICE_ELEMENTAL, TensuraDamageTypes.WATER_BLADE); }
    public static boolean isWindDamage(DamageSource s) { return any(s, TensuraDamageTypes.WIND_BREATH); }
    public static boolean isEarthDamage(DamageSource s) { return any(s, TensuraDamageTypes.EARTH_ELEMENTAL); }
    public static boolean isSpatialDamage(DamageSource s) { return any(s, TensuraDamageTypes.SPACE_ELEMENTAL, TensuraDamageTypes.DIMENSION_RAY); }
    public static boolean isLightDamage(DamageSource s) { return any(s, TensuraDamageTypes.LIGHT_ELEMENTAL, TensuraDamageTypes.WICKED_LIGHT_RAY); }
    public static boolean isDarkDamage(DamageSource s) { return any(s, TensuraDamageTypes.DARKNESS_ELEMENTAL); }
    public static boolean isLightningDamage(DamageSource s) { return any(s, TensuraDamageTypes.LIGHTNING_ELEMENTAL, TensuraDamageTypes.LIGHTNING); }
    public static boolean isHeat(DamageSource s) { return any(s, TensuraDamageTypes.HEAT_WAVE, TensuraDamageTypes.BURN, DamageTypes.IN_FIRE, DamageTypes.ON_FIRE); }
    public static boolean isHoly(DamageSource s) { return any(s, TensuraDamageTypes.HOLY_DAMAGE); }
    public static boolean isEnergyDrain(DamageSource s) { return any(s, TensuraDamageTypes.ENERGY_DRAIN); }
    public static boolean isTensuraMagic(DamageSource s) { return s != null && s.typeHolder().unwrapKey().map(k -> k.location().getNamespace().equals("tensura")).orElse(false) && !isPhysicalAttack(s); }
    /** A melee/projectile hit with no magic type (vanilla player/mob attacks, arrows, aura slash). */
    public static boolean isPhysicalAttack(DamageSource s) { return any(s, DamageTypes.PLAYER_ATTACK, DamageTypes.MOB_ATTACK, DamageTypes.ARROW, TensuraDamageTypes.AURA_SLASH); }
    public static boolean isBattlewill(DamageSource s, @Nullable LivingEntity attacker) {
        return s instanceof TensuraDamageSource t && t.tensura$getAbilityInstance() != null && t.tensura$getAbilityInstance().getSkill() instanceof AuraSlashArt
                || any(s, TensuraDamageTypes.AURA_SLASH);
    }
    public static boolean isPhysicalOrBattlewill(DamageSource s, @Nullable LivingEntity attacker) { return isPhysicalAttack(s) || isBattlewill(s, attacker); }
    public static boolean isSeveranceDamage(DamageSource s, @Nullable LivingEntity target, boolean checkEnchant) { return any(s, TensuraDamageTypes.SEVERANCE); }

    /** A damage source of the type caused by entity and carrying the ability instance. */
    public static DamageSource getAbilityDamageSource(ResourceKey<DamageType> type, LivingEntity entity, @Nullable ManasSkillInstance instance) {
        DamageSource source = TensuraDamageTypes.getEntityDamageSource(entity.level(), type, entity);
        if (source instanceof TensuraDamageSource t) t.tensura$setAbilityInstance(instance);
        return source;
    }

    /** Fires SPIRITUAL_HURT_EVENT (a false answer cancels), then lowers the target's spiritual health in its IExistence by
     *  amount less the resistance share (0..1); at zero the target dies. */
    public static boolean directSpiritualHurt(LivingEntity target, @Nullable Entity attacker, DamageSource source, float amount, float resistance) {
        Changeable<Float> resist = Changeable.of(resistance), dealt = Changeable.of(amount);
        Changeable<DamageSource> src = Changeable.of(source);
        if (TensuraEntityEvents.SPIRITUAL_HURT_EVENT.invoker().hurt(target, attacker, amount, resist, dealt, src).isFalse()) return false;
        float value = dealt.get() * (1.0F - Math.max(0.0F, Math.min(1.0F, resist.get())));
        if (value <= 0.0F) return false;
        IExistence ex = TensuraStorages.getExistenceFrom(target);
        ex.setSpiritualHealth(ex.getSpiritualHealth() - value);
        ex.markDirty();
        if (attacker instanceof LivingEntity living) markHurt(target, living);
        if (ex.getSpiritualHealth() <= 0.0D && target.isAlive()) target.die(src.get());
        return true;
    }
    public static boolean directSpiritualHurt(LivingEntity target, @Nullable Entity attacker, DamageSource source, float amount) { return directSpiritualHurt(target, attacker, source, amount, 0.0F); }
    public static boolean directSpiritualHurt(LivingEntity target, LivingEntity attacker, float amount) {
        return directSpiritualHurt(target, attacker, TensuraDamageTypes.getEntityDamageSource(target.level(), TensuraDamageTypes.SOUL_SCATTER, attacker), amount, 0.0F);
    }

    /** Records attacker as the one who last hurt target. */
    public static void markHurt(LivingEntity target, @Nullable LivingEntity attacker) {
        if (attacker == null) return;
        target.setLastHurtByMob(attacker);
        attacker.setLastHurtMob(target);
    }

    /** Hurts with the first source, then (ignoring invulnerability frames) with the second. */
    public static boolean hurtDouble(LivingEntity target, DamageSource first, float firstAmount, DamageSource second, float secondAmount) {
        boolean a = target.hurt(first, firstAmount);
        target.invulnerableTime = 0;
        boolean b = target.hurt(second, secondAmount);
        return a || b;
    }

    /** Splits amount: ratio goes through the first source, the rest through the second. */
    public static boolean hurtSplit(LivingEntity target, DamageSource first, float ratio, DamageSource second, float amount) {
        return hurtDouble(target, first, amount * ratio, second, amount * (1.0F - ratio));
    }
}
