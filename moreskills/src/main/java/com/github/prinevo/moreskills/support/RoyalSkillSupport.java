package com.github.prinevo.moreskills.support;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Shared helpers of the royal skills (Arthur, Avalon, Pendragon, Chosen King): ids, friend/foe
 * checks, area queries, damage sources, energy, effects, combat state and skill suppression.
 */
public final class RoyalSkillSupport {
    /** Last game time the entity dealt or took a hit, kept in its persistent data. */
    private static final String LAST_COMBAT = "tms_royal_last_combat";
    /** Set while the regeneration below was given by a royal skill, so only that one is removed. */
    private static final String ROYAL_REGENERATION = "tms_royal_regeneration";
    /** An entity counts as in combat for 10 seconds after its last hit. */
    private static final long COMBAT_WINDOW_TICKS = 200L;

    private RoyalSkillSupport() {
    }

    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("tensuramoreskills", path);
    }

    // ── Friend or foe ───────────────────────────────────────────────────────

    /**
     * Allies are the owner itself, its subordinates and tamed animals, entities it permanently
     * owns, the entity that owns it, and members of the same team.
     */
    public static boolean isAlly(LivingEntity owner, LivingEntity other) {
        if (owner == null || other == null) return false;
        if (owner == other) return true;
        LivingEntity otherOwner = SubordinateHelper.getSubordinateOwner(other);
        if (otherOwner != null && Objects.equals(otherOwner.getUUID(), owner.getUUID())) return true;
        LivingEntity ownersOwner = SubordinateHelper.getSubordinateOwner(owner);
        if (ownersOwner != null && Objects.equals(ownersOwner.getUUID(), other.getUUID())) return true;
        if (other instanceof TamableAnimal tamable && tamable.isOwnedBy(owner)) return true;
        if (Objects.equals(existence(other).getPermanentOwner(), owner.getUUID())) return true;
        return owner.isAlliedTo(other);
    }

    /**
     * A living, targetable entity that is neither the caster nor one of its allies; creative and
     * spectator players are never enemies.
     */
    public static boolean validEnemy(LivingEntity caster, LivingEntity target) {
        if (target == null || caster == null || target == caster || !target.isAlive()) return false;
        if (target instanceof Player player && (player.isCreative() || player.isSpectator())) return false;
        return !isAlly(caster, target);
    }

    public static List<LivingEntity> enemiesInRange(LivingEntity entity, double radius) {
        return inRange(entity, radius, true);
    }

    /**
     * Allies within the sphere, the entity itself included.
     */
    public static List<LivingEntity> alliesInRange(LivingEntity entity, double radius) {
        return inRange(entity, radius, false);
    }

    private static List<LivingEntity> inRange(LivingEntity entity, double radius, boolean enemies) {
        AABB box = entity.getBoundingBox().inflate(radius);
        double radiusSqr = radius * radius;
        return new ArrayList<>(entity.level().getEntitiesOfClass(LivingEntity.class, box, living ->
                living.isAlive()
                        && living.distanceToSqr(entity) <= radiusSqr
                        && (enemies ? validEnemy(entity, living) : isAlly(entity, living))));
    }

    /**
     * The enemy the entity looks at within range, or null.
     */
    public static LivingEntity lookTarget(LivingEntity entity, double range) {
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, range, false);
        return validEnemy(entity, target) ? target : null;
    }

    // ── Geometry ────────────────────────────────────────────────────────────

    public static Vec3 eye(LivingEntity entity) {
        return entity.getEyePosition();
    }

    /**
     * The point the entity aims at, distance blocks along its look direction from its eyes.
     */
    public static Vec3 aimEnd(LivingEntity entity, double distance) {
        return eye(entity).add(entity.getLookAngle().normalize().scale(distance));
    }

    /**
     * Shortest distance from point to the segment start..end; a zero-length segment is a point.
     */
    public static double distanceToSegment(Vec3 point, Vec3 start, Vec3 end) {
        Vec3 segment = end.subtract(start);
        double lengthSqr = segment.lengthSqr();
        if (lengthSqr < 1.0E-9) return point.distanceTo(start);
        double t = Math.max(0.0, Math.min(1.0, point.subtract(start).dot(segment) / lengthSqr));
        return point.distanceTo(start.add(segment.scale(t)));
    }

    // ── Damage ──────────────────────────────────────────────────────────────

    public static DamageSource source(LivingEntity attacker, ManasSkillInstance instance, int mode, ResourceKey<DamageType> type) {
        return TensuraDamageTypes.getEntityDamageSource(attacker.level(), type, attacker);
    }

    /**
     * Damage dealt by a royal authority; it is a damage source of the given type from the
     * attacker and is meant to be dealt through {@link #unavoidableDamage}.
     */
    public static DamageSource authoritySource(LivingEntity attacker, ManasSkillInstance instance, int mode, ResourceKey<DamageType> type) {
        return source(attacker, instance, mode, type);
    }

    /**
     * A plain melee hit from the entity: a player attack for players, a mob attack otherwise.
     */
    public static DamageSource physicalSource(LivingEntity attacker, ManasSkillInstance instance, int mode) {
        if (attacker instanceof Player player) return attacker.damageSources().playerAttack(player);
        return attacker.damageSources().mobAttack(attacker);
    }

    /**
     * Hurts the target after clearing its invulnerability frames, so hits landing in quick
     * succession all count.
     */
    public static boolean unavoidableDamage(LivingEntity target, DamageSource source, float amount) {
        if (amount <= 0.0F || !target.isAlive()) return false;
        target.invulnerableTime = 0;
        return target.hurt(source, amount);
    }

    /**
     * Damages every enemy of the entity inside the sphere around center and marks combat; returns
     * how many were hit.
     */
    public static int damageArea(LivingEntity entity, ManasSkillInstance instance, int mode, Vec3 center, double radius,
                                 float damage, ResourceKey<DamageType> type) {
        AABB box = new AABB(center, center).inflate(radius);
        double radiusSqr = radius * radius;
        DamageSource source = source(entity, instance, mode, type);
        int hit = 0;
        for (LivingEntity target : entity.level().getEntitiesOfClass(LivingEntity.class, box, living ->
                validEnemy(entity, living) && living.position().distanceToSqr(center) <= radiusSqr)) {
            if (unavoidableDamage(target, source, damage)) hit++;
            markCombat(entity, target);
        }
        return hit;
    }

    // ── Combat state ────────────────────────────────────────────────────────

    public static void markCombat(LivingEntity attacker, LivingEntity target) {
        long now = attacker.level().getGameTime();
        attacker.getPersistentData().putLong(LAST_COMBAT, now);
        if (target != null) target.getPersistentData().putLong(LAST_COMBAT, now);
    }

    public static boolean inCombat(LivingEntity entity) {
        CompoundTag data = entity.getPersistentData();
        if (!data.contains(LAST_COMBAT)) return false;
        long since = entity.level().getGameTime() - data.getLong(LAST_COMBAT);
        return since >= 0L && since <= COMBAT_WINDOW_TICKS;
    }

    // ── Items ───────────────────────────────────────────────────────────────

    public static boolean isSword(ItemStack stack) {
        return !stack.isEmpty() && (stack.getItem() instanceof SwordItem || stack.is(ItemTags.SWORDS));
    }

    public static boolean isShield(ItemStack stack) {
        return !stack.isEmpty() && stack.getItem() instanceof ShieldItem;
    }

    public static boolean isPickaxe(ItemStack stack) {
        return !stack.isEmpty() && (stack.getItem() instanceof PickaxeItem || stack.is(ItemTags.PICKAXES));
    }

    // ── Energy ──────────────────────────────────────────────────────────────

    public static IExistence existence(LivingEntity entity) {
        return TensuraStorages.getExistenceFrom(entity);
    }

    public static double currentMagicule(LivingEntity entity) {
        return existence(entity).getMagicule();
    }

    /**
     * Takes the magicules if the entity has them all and returns true; otherwise takes nothing
     * and returns false. Creative players always pay.
     */
    public static boolean spendMagicule(LivingEntity entity, double amount) {
        if (entity instanceof Player player && player.isCreative()) return true;
        if (amount <= 0.0) return true;
        IExistence existence = existence(entity);
        if (existence.getMagicule() < amount) return false;
        existence.setMagicule(existence.getMagicule() - amount);
        existence.markDirty();
        return true;
    }

    /**
     * Restores the given fractions of the entity's maximum magicules and aura, capped at the
     * maximum. Example: 0.05 restores 5% of each.
     */
    public static void restoreEnergyPercent(LivingEntity entity, double magiculePercent, double auraPercent) {
        IExistence existence = existence(entity);
        double maxMagicule = EnergyHelper.getMaxMagicule(entity);
        double maxAura = EnergyHelper.getMaxAura(entity);
        existence.setMagicule(Math.min(maxMagicule, existence.getMagicule() + maxMagicule * magiculePercent));
        existence.setAura(Math.min(maxAura, existence.getAura() + maxAura * auraPercent));
        existence.markDirty();
    }

    // ── Effects ─────────────────────────────────────────────────────────────

    /**
     * Gives the effect without particles but with its icon, credited to source.
     */
    public static boolean applyEffect(LivingEntity target, Entity source, Holder<MobEffect> effect, int duration, int amplifier) {
        return target.addEffect(new MobEffectInstance(effect, duration, amplifier, false, false, true), source);
    }

    public static void removeHarmfulEffects(LivingEntity entity) {
        List<Holder<MobEffect>> harmful = new ArrayList<>();
        for (MobEffectInstance active : entity.getActiveEffects()) {
            if (active.getEffect().value().getCategory() == MobEffectCategory.HARMFUL) harmful.add(active.getEffect());
        }
        for (Holder<MobEffect> effect : harmful) entity.removeEffect(effect);
    }

    /**
     * Endless regeneration while a royal endurance is on: vanilla Regeneration with no end, its
     * amplifier growing with strength (0.20 gives level II, 0.50 gives level V).
     */
    public static void infiniteRegeneration(LivingEntity entity, ManasSkillInstance instance, int mode, double strength) {
        int amplifier = Math.max(0, (int) Math.round(strength * 10.0) - 1);
        MobEffectInstance current = entity.getEffect(MobEffects.REGENERATION);
        entity.getPersistentData().putBoolean(ROYAL_REGENERATION, true);
        if (current != null && current.isInfiniteDuration() && current.getAmplifier() == amplifier) return;
        entity.addEffect(new MobEffectInstance(MobEffects.REGENERATION, MobEffectInstance.INFINITE_DURATION, amplifier, false, false, true));
    }

    public static void removeInfiniteRegeneration(LivingEntity entity) {
        if (!entity.getPersistentData().getBoolean(ROYAL_REGENERATION)) return;
        entity.getPersistentData().remove(ROYAL_REGENERATION);
        MobEffectInstance current = entity.getEffect(MobEffects.REGENERATION);
        if (current != null && current.isInfiniteDuration()) entity.removeEffect(MobEffects.REGENERATION);
    }

    // ── Skills ──────────────────────────────────────────────────────────────

    public static boolean isToggled(LivingEntity entity, ManasSkill skill) {
        return SkillAPI.getSkillsFrom(entity).getSkill(skill).map(ManasSkillInstance::isToggled).orElse(false);
    }

    /**
     * Sends the entity's changed skill storage to the clients.
     */
    public static void sync(LivingEntity entity) {
        SkillAPI.getSkillsFrom(entity).markDirty();
    }

    /**
     * Turns every toggled skill off and keeps it from being used again for at least ticks.
     */
    public static void forceUntoggleAndDelay(LivingEntity entity, int ticks) {
        Skills skills = SkillAPI.getSkillsFrom(entity);
        // A copy, since toggling off can change the learned collection during the loop.
        for (ManasSkillInstance instance : List.copyOf(skills.getLearnedSkills())) {
            if (instance == null || !instance.isToggled()) continue;
            instance.setToggled(false);
            instance.onToggleOff(entity);
            for (int mode = 0; mode < Math.max(1, instance.getModes()); mode++) {
                if (instance.getCoolDown(mode) < ticks) instance.setCoolDown(ticks, mode);
            }
            instance.markDirty();
        }
    }

    /**
     * Turns every toggled skill off and pushes every skill's cooldowns back by ticks.
     */
    public static void forceUntoggleAndExtendCooldowns(LivingEntity entity, int ticks) {
        Skills skills = SkillAPI.getSkillsFrom(entity);
        for (ManasSkillInstance instance : List.copyOf(skills.getLearnedSkills())) {
            if (instance == null) continue;
            if (instance.isToggled()) {
                instance.setToggled(false);
                instance.onToggleOff(entity);
            }
            for (int mode = 0; mode < Math.max(1, instance.getModes()); mode++) {
                instance.setCoolDown(instance.getCoolDown(mode) + ticks, mode);
            }
            instance.markDirty();
        }
    }
}
