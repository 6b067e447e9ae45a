// Stand-in for Tensura's EnergyHelper (io.github.manasmods.tensura.util): magicule/aura/EP of an entity. Maxima are the
// MAX_MAGICULE/MAX_AURA attributes (base = attribute base value), current values are the entity's IExistence.
// isOutOfEnergy / isOutOfMagiculeConsuming check and really spend magicule.
package io.github.manasmods.tensura.util;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class EnergyHelper {
    public enum GainType { NONE, NORMAL, MAX }
    public enum DrainType { MAGICULE, AURA, EP }

    public static double getMaxMagicule(LivingEntity entity) { return entity.getAttributeValue(TensuraAttributes.MAX_MAGICULE); }
    public static double getMaxAura(LivingEntity entity) { return entity.getAttributeValue(TensuraAttributes.MAX_AURA); }
    public static double getMaxEP(LivingEntity entity) { return getMaxMagicule(entity) + getMaxAura(entity); }
    public static double getBaseMaxMagicule(LivingEntity entity) { return entity.getAttributeBaseValue(TensuraAttributes.MAX_MAGICULE); }
    public static double getBaseMaxAura(LivingEntity entity) { return entity.getAttributeBaseValue(TensuraAttributes.MAX_AURA); }
    public static double getBaseMaxEP(LivingEntity entity) { return getBaseMaxMagicule(entity) + getBaseMaxAura(entity); }

    public static void setMaxMagicule(LivingEntity entity, double value) { entity.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(Math.max(0.0D, value)); }
    public static void setMaxAura(LivingEntity entity, double value) { entity.getAttribute(TensuraAttributes.MAX_AURA).setBaseValue(Math.max(0.0D, value)); }
    /** Sets base max EP, split evenly between magicule and aura. */
    public static void setBaseMaxEP(LivingEntity entity, double value) {
        setMaxMagicule(entity, value / 2.0D);
        setMaxAura(entity, value / 2.0D);
    }
    public static void increaseMaxEP(LivingEntity entity, double amount) {
        setMaxMagicule(entity, getBaseMaxMagicule(entity) + amount / 2.0D);
        setMaxAura(entity, getBaseMaxAura(entity) + amount / 2.0D);
    }
    /** Lifts the limit a spiritual body puts on max EP (the plain version keeps no such limit). */
    public static void removeSpiritualEPLimit(LivingEntity entity) {}

    public static void gainMagicule(LivingEntity entity, double amount, GainType type) {
        IExistence ex = TensuraStorages.getExistenceFrom(entity);
        ex.setMagicule(gain(ex.getMagicule(), amount, getMaxMagicule(entity), type));
        if (type == GainType.MAX && ex.getMagicule() > getMaxMagicule(entity)) setMaxMagicule(entity, getBaseMaxMagicule(entity) + ex.getMagicule() - getMaxMagicule(entity));
        ex.markDirty();
    }
    public static void gainAura(LivingEntity entity, double amount, GainType type) {
        IExistence ex = TensuraStorages.getExistenceFrom(entity);
        ex.setAura(gain(ex.getAura(), amount, getMaxAura(entity), type));
        if (type == GainType.MAX && ex.getAura() > getMaxAura(entity)) setMaxAura(entity, getBaseMaxAura(entity) + ex.getAura() - getMaxAura(entity));
        ex.markDirty();
    }
    /** NORMAL caps at the maximum, MAX may go past it (raising the maximum), NONE adds nothing. */
    private static double gain(double current, double amount, double max, GainType type) {
        return switch (type) {
            case NONE -> current;
            case NORMAL -> Math.min(Math.max(current, max), current + amount);
            case MAX -> current + amount;
        };
    }

    /** Takes up to amount of the chosen energy from target and (unless gain is NONE) gives it to drainer. True if any was taken. */
    public static boolean drainEnergy(LivingEntity target, LivingEntity drainer, double amount, boolean percentage, DrainType drain, GainType gain) {
        IExistence ex = TensuraStorages.getExistenceFrom(target);
        double taken = 0.0D;
        if (drain == DrainType.MAGICULE || drain == DrainType.EP) {
            double want = percentage ? ex.getMagicule() * amount / 100.0D : (drain == DrainType.EP ? amount / 2.0D : amount);
            double t = Math.min(ex.getMagicule(), want);
            ex.setMagicule(ex.getMagicule() - t);
            if (drainer != null) gainMagicule(drainer, t, gain);
            taken += t;
        }
        if (drain == DrainType.AURA || drain == DrainType.EP) {
            double want = percentage ? ex.getAura() * amount / 100.0D : (drain == DrainType.EP ? amount / 2.0D : amount);
            double t = Math.min(ex.getAura(), want);
            ex.setAura(ex.getAura() - t);
            if (drainer != null) gainAura(drainer, t, gain);
            taken += t;
        }
        ex.markDirty();
        return taken > 0.0D;
    }

    /** Spends cost magicule if the entity has it and returns 0; otherwise spends nothing and returns what is lacking. */
    public static double isOutOfMagiculeConsuming(LivingEntity entity, double cost) {
        if (entity instanceof Player player && player.getAbilities().instabuild) return 0.0D;
        IExistence ex = TensuraStorages.getExistenceFrom(entity);
        if (ex.getMagicule() < cost) return cost - ex.getMagicule();
        ex.setMagicule(ex.getMagicule() - cost);
        ex.markDirty();
        return 0.0D;
    }

    /** True when the entity lacks aura or magicule (AP first, MP second, as Magic.isOutOfEnergy); otherwise pays both and returns false. */
    public static boolean isOutOfEnergy(LivingEntity entity, double aura, double magicule) {
        if (entity instanceof Player player && player.getAbilities().instabuild) return false;
        IExistence ex = TensuraStorages.getExistenceFrom(entity);
        if (ex.getMagicule() < magicule || ex.getAura() < aura) return true;
        ex.setMagicule(ex.getMagicule() - magicule);
        ex.setAura(ex.getAura() - aura);
        ex.markDirty();
        return false;
    }

    /** True when the entity can't pay the skill's magicule cost for this mode; otherwise pays it and returns false. */
    public static boolean isOutOfEnergy(LivingEntity entity, ManasSkillInstance instance, int mode) {
        double cost = instance.getSkill() instanceof TensuraSkill skill ? skill.getMagiculeCost(entity, instance, mode) : 0.0D;
        return isOutOfMagiculeConsuming(entity, cost) > 0.0D;
    }
}
