/*
 * Defines an ultimate skill that registers its global event listeners once and hands modes, key
 * input, ticking and toggling to AvalonActions and ArthurRuntimeHandler. The listeners check
 * whether the attacker or the affected entity holds this skill. If it does, they multiply
 * physical, battlewill, holy and light damage in combat, add a second hit after damage lands,
 * block harmful effects in combat, and count direct physical hits as weapon stacks in the instance
 * tag. Acquisition is a chain of checks on EP, hero status, True Excalibur, raid wins, light
 * spirit level and mastery of registered tensura light magic and battlewill skills. Forgetting the
 * skill clears handler state and removes every attribute modifier id declared here.
 */
package com.github.prinevo.moreskills.ability.skill.ultimate;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.handler.arthur.ArthurRuntimeHandler;
import com.github.prinevo.moreskills.handler.avalon.AvalonActions;
import com.github.prinevo.moreskills.handler.avalon.AvalonKingdomHandler;
import com.github.prinevo.moreskills.handler.avalon.AvalonRoundTableHandler;
import com.github.prinevo.moreskills.registry.TenaddexItems;
import com.github.prinevo.moreskills.registry.skill.AllSkills;
import com.github.prinevo.moreskills.support.RoyalSkillSupport;
import com.github.prinevo.moreskills.util.SkillObtainmentHelper;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.EntityEvents;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.data.TensuraSkillTags;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.AttributeHelper;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Most behaviour reaches this class through static listeners, so effects apply by looking up the
 * skill on an entity rather than through an instance field.
 */
public class AvalonGodOfEternalKingdomSkill extends Skill {

    /**
     * Tag key on the skill instance holding the hit counter. Writers and readers both clamp it to
     * 0..100.
     */
    private static final String WEAPON_STACKS = "AvalonDivineWeaponStacks";
    /**
     * Threshold compared against the larger of the new EP and the current max EP. For example, a
     * new EP of 80,000,000 with a max EP of 120,000,000 passes.
     */
    private static final double REQUIRED_EP = 100_000_000D;
    /**
     * Modifier ids. Each is both added and removed by the same id, so cleanupAttributes can take
     * off exactly what the apply methods put on.
     */
    private static final ResourceLocation AUTHORITY_DODGE = RoyalSkillSupport.id("avalon_authority_dodge");
    private static final ResourceLocation AUTHORITY_RESIST = RoyalSkillSupport.id("avalon_authority_resistance");
    private static final ResourceLocation AUTHORITY_PHYSICAL = RoyalSkillSupport.id("avalon_authority_physical");
    private static final ResourceLocation AUTHORITY_LIGHT = RoyalSkillSupport.id("avalon_authority_light");
    private static final ResourceLocation AUTHORITY_LAW = RoyalSkillSupport.id("avalon_authority_law");
    private static final ResourceLocation SWORD_DAMAGE = RoyalSkillSupport.id("avalon_sword_damage");
    private static final ResourceLocation SWORD_SPEED = RoyalSkillSupport.id("avalon_sword_speed");
    private static final ResourceLocation SWORD_MOVE = RoyalSkillSupport.id("avalon_sword_move");
    private static final ResourceLocation SHIELD_ARMOR = RoyalSkillSupport.id("avalon_shield_armor");
    private static final ResourceLocation PICKAXE_HASTE = RoyalSkillSupport.id("avalon_pickaxe_haste");
    private static final ResourceLocation HIT_DAMAGE = RoyalSkillSupport.id("avalon_hit_damage");
    private static final ResourceLocation HIT_SPEED = RoyalSkillSupport.id("avalon_hit_speed");
    private static final ResourceLocation ENDURANCE_MELEE = RoyalSkillSupport.id("avalon_endurance_melee");
    private static final ResourceLocation ENDURANCE_PROJECTILE = RoyalSkillSupport.id("avalon_endurance_projectile");
    // Set while the extra hit is dealt, so it does not trigger further bonus damage
    private static final ThreadLocal<Boolean> ADDITIONAL_DAMAGE = ThreadLocal.withInitial(() -> false);
    /**
     * Static flag so the listeners are registered at most once, even though every construction
     * calls init.
     */
    private static boolean initialized;

    public AvalonGodOfEternalKingdomSkill() {
        super(SkillType.ULTIMATE);
        // Registration happens from the constructor, so the listeners exist as soon as the skill
        // object is created.
        init();
    }

    /**
     * Sets the flag before registering anything, so a second call returns immediately and no
     * listener is added twice. AvalonActions.init is chained here so its setup shares the same
     * one-time guard.
     */
    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        AvalonActions.init();

        // Refuses any plunder whose learned skill is this skill. Every other plunder passes
        // through untouched.
        TensuraSkillEvents.SKILL_PLUNDER.register((event, ownerSkills, consumerSkills, learnedSkill) -> {
            if (learnedSkill.get() instanceof AvalonGodOfEternalKingdomSkill) {
                return EventResult.interruptFalse();
            }
            return EventResult.pass();
        });

        // Blocks a harmful effect only when two things hold: the entity is marked in combat and
        // the entity holds this skill. Toggle state is not checked here. Beneficial and neutral
        // effects always pass.
        EntityEvents.LIVING_EFFECT_ADDED.register((entity, effectSource, effect) -> {
            MobEffectInstance effectInstance = effect.get();
            if (effectInstance != null && effectInstance.getEffect().value().getCategory() == MobEffectCategory.HARMFUL) {
                if (!RoyalSkillSupport.inCombat(entity)) {
                    return EventResult.pass();
                }
                if (SkillAPI.getSkillsFrom(entity).getSkill(AllSkills.AVALON_GOD_OF_ETERNAL_KINGDOM.get()).isPresent()) {
                    return EventResult.interruptFalse();
                }
            }
            return EventResult.pass();
        });

        // Combat is marked before the guard check, so even the extra hit below refreshes combat
        // state between the attacker and the target. Only the multiplier is skipped for that hit.
        SkillEvents.SKILL_DAMAGE_PRE_CALCULATION.register((storage, entity, source, baseDamage) -> {
            if (!(source.getEntity() instanceof LivingEntity livingEntity)) {
                return EventResult.pass();
            }
            RoyalSkillSupport.markCombat(livingEntity, entity);
            if (ADDITIONAL_DAMAGE.get()) {
                return EventResult.pass();
            }

            // The attacker must own the skill and be in combat. Because markCombat ran just above,
            // the in-combat result depends on what RoyalSkillSupport records.
            Optional<ManasSkillInstance> optionalInstance = SkillAPI.getSkillsFrom(livingEntity).getSkill(AllSkills.AVALON_GOD_OF_ETERNAL_KINGDOM.get());
            if (optionalInstance.isEmpty() || !RoyalSkillSupport.inCombat(livingEntity)) {
                return EventResult.pass();
            }

            boolean mastered = optionalInstance.get().isMastered(livingEntity);
            // Battlewill or physical damage is multiplied by 5, for example 10 becomes 50.
            // Otherwise holy or light damage is multiplied by 4 when mastered and 3 when not, for
            // example 10 becomes 40 or 30. Because of the else-if, a source matching both groups
            // is only multiplied by 5.
            if (isBattlewill(source, livingEntity) || TensuraDamageHelper.isPhysicalAttack(source)) {
                baseDamage.set(baseDamage.get() * 5.0F);
            } else if (source.is(TensuraDamageTypes.HOLY_DAMAGE) || TensuraDamageHelper.isLightDamage(source)) {
                baseDamage.set(baseDamage.get() * (mastered ? 4.0F : 3.0F));
            }
            return EventResult.pass();
        });

        // Runs after damage is dealt. It updates the weapon stack counter, then may deal one
        // follow-up hit of the same amount with a different damage type.
        TensuraEntityEvents.LIVING_POST_DAMAGE.register((entity, source, amount) -> {
            if (!(source.getEntity() instanceof LivingEntity livingEntity)) {
                return;
            }

            Optional<ManasSkillInstance> optionalInstance = SkillAPI.getSkillsFrom(livingEntity).getSkill(AllSkills.AVALON_GOD_OF_ETERNAL_KINGDOM.get());
            if (optionalInstance.isEmpty()) {
                return;
            }
            ManasSkillInstance instance = optionalInstance.get();

            // Only hits whose direct entity is the attacker count, so projectiles and other
            // indirect sources do not add stacks. The counter stops at 100: from 99 it goes to 100
            // and stays there. markDirty is needed so the changed tag is saved and synced.
            if (source.getDirectEntity() == livingEntity && TensuraDamageHelper.isPhysicalAttack(source)) {
                int stacks = Math.min(100, instance.getOrCreateTag().getInt(WEAPON_STACKS) + 1);
                instance.getOrCreateTag().putInt(WEAPON_STACKS, stacks);
                instance.markDirty();
            }

            // The stack update above runs even during a follow-up hit, but this guard stops a
            // follow-up from spawning another follow-up.
            if (ADDITIONAL_DAMAGE.get()) {
                return;
            }
            // The damage source helpers always receive mode 0 here, whatever mode the skill is set
            // to.
            int mode = 0;
            try {
                // The flag is set before hurt and cleared in finally. This way the nested
                // pre-calculation and post-damage events see it, and an exception cannot leave it
                // stuck on for this thread.
                ADDITIONAL_DAMAGE.set(true);
                // Battlewill becomes an extra holy hit, and holy becomes an extra physical hit. A
                // direct physical sword hit also becomes an extra holy hit. Battlewill is checked
                // first, so a battlewill sword strike gets a single extra hit.
                if (isBattlewill(source, livingEntity)) {
                    // Invulnerability frames from the first hit are reset, otherwise the immediate
                    // second hurt would be ignored.
                    entity.invulnerableTime = 0;
                    entity.hurt(RoyalSkillSupport.source(livingEntity, instance, mode, TensuraDamageTypes.HOLY_DAMAGE), amount);
                } else if (source.is(TensuraDamageTypes.HOLY_DAMAGE)) {
                    entity.invulnerableTime = 0;
                    entity.hurt(RoyalSkillSupport.physicalSource(livingEntity, instance, mode), amount);
                } else if (source.getDirectEntity() == livingEntity
                        && TensuraDamageHelper.isPhysicalAttack(source)
                        && RoyalSkillSupport.isSword(livingEntity.getMainHandItem())) {
                    entity.invulnerableTime = 0;
                    entity.hurt(RoyalSkillSupport.source(livingEntity, instance, mode, TensuraDamageTypes.HOLY_DAMAGE), amount);
                }
            } finally {
                ADDITIONAL_DAMAGE.set(false);
            }
        });

        // While the skill is toggled on for the hurt entity, the spiritual hurt event is
        // interrupted with false.
        TensuraEntityEvents.SPIRITUAL_HURT_EVENT.register((event, source, originalAmount, resistPercentage, amount, damageSource) -> {
            if (RoyalSkillSupport.isToggled(event, AllSkills.AVALON_GOD_OF_ETERNAL_KINGDOM.get())) {
                return EventResult.interruptFalse();
            }
            return EventResult.pass();
        });
    }

    /**
     * Thin wrapper so the damage listeners share one battlewill test.
     */
    private static boolean isBattlewill(DamageSource source, LivingEntity entity) {
        return TensuraDamageHelper.isBattlewill(source, entity);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "textures/skill/ultimate/avalon_god_of_eternal_kingdom.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return MoreSkillsConfigs.GRAND.avalon.acquirementMagiculeCost.get();
    }

    @Override
    public int getAcquirementMastery(LivingEntity entity) {
        // Acquiring the skill starts it at zero mastery.
        return 0;
    }

    @Override
    public int getMaxMastery() {
        return MoreSkillsConfigs.GRAND.avalon.maxMastery.get();
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        if (!(entity instanceof ServerPlayer serverPlayer)) {
            return false;
        }
        // Goes through the shared obtainment helper with the configured magicule cost, naming the
        // Arthur skill by its registry id string.
        if (!SkillObtainmentHelper.canAcquire(entity, MoreSkillsConfigs.GRAND.avalon.acquirementMagiculeCost.get(), AllSkills.ARTHUR_ONCE_AND_FUTURE_KING.get().getRegistryName().toString(), true)) {
            return false;
        }
        if (Math.max(newEP, EnergyHelper.getMaxEP(entity)) < REQUIRED_EP) {
            return false;
        }
        if (!TensuraStorages.getExistenceFrom(entity).isTrueHero()) {
            return false;
        }
        // The sword counts if it is anywhere in the inventory or in either hand. The inventory
        // match uses a fresh single-item stack.
        if (!entity.getInventory().contains(new ItemStack(TenaddexItems.TRUE_EXCALIBUR.get()))
                && !entity.getMainHandItem().is(TenaddexItems.TRUE_EXCALIBUR.get())
                && !entity.getOffhandItem().is(TenaddexItems.TRUE_EXCALIBUR.get())) {
            return false;
        }
        // Reads the vanilla raid-win statistic, which is why a ServerPlayer is required.
        if (serverPlayer.getStats().getValue(Stats.CUSTOM.get(Stats.RAID_WIN)) < MoreSkillsConfigs.GRAND.avalon.requiredRaidWins.get()) {
            return false;
        }
        // Compares the numeric id of the light spirit level against the GREATER level, so any
        // higher level id also passes.
        if (TensuraStorages.getSpiritFrom(entity).getSpiritLevelId(Element.LIGHT) < SpiritualMagic.SpiritLevel.GREATER.getId()) {
            return false;
        }
        if (!hasMasteredRequiredLightMagic(entity)) {
            return false;
        }
        return hasMasteredEveryBaseBattlewill(entity);
    }

    /**
     * Scans the whole skill registry for tensura-namespace spiritual magic of the light element.
     * It fails on the first one the player lacks or has not mastered. found stays false if the
     * registry holds no such magic, so an empty match counts as failure rather than success.
     */
    private static boolean hasMasteredRequiredLightMagic(Player entity) {
        Skills skills = SkillAPI.getSkillsFrom(entity);
        boolean found = false;
        for (var entry : SkillAPI.getSkillRegistry().entrySet()) {
            ManasSkill skill = entry.getValue();
            ResourceLocation id = skill.getRegistryName();
            if (!id.getNamespace().equals("tensura") || !(skill instanceof SpiritualMagic magic) || magic.getElemental() != Element.LIGHT) {
                continue;
            }
            found = true;
            var instance = skills.getSkill(skill);
            if (instance.isEmpty() || !instance.get().isMastered(entity)) {
                return false;
            }
        }
        return found;
    }

    /**
     * Same pattern as the light magic check, but it selects tensura skills by the BATTLEWILL tag
     * through the registry delegate. It requires every tagged skill to be mastered, and returns
     * false when none is registered.
     */
    private static boolean hasMasteredEveryBaseBattlewill(Player entity) {
        Skills skills = SkillAPI.getSkillsFrom(entity);
        boolean found = false;
        for (var entry : SkillAPI.getSkillRegistry().entrySet()) {
            ManasSkill skill = entry.getValue();
            ResourceLocation id = skill.getRegistryName();
            if (!id.getNamespace().equals("tensura")) {
                continue;
            }
            var key = SkillAPI.getSkillRegistry().delegate(id);
            if (!key.is(TensuraSkillTags.BATTLEWILL)) {
                continue;
            }
            found = true;
            var instance = skills.getSkill(skill);
            if (instance.isEmpty() || !instance.get().isMastered(entity)) {
                return false;
            }
        }
        return found;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return AvalonActions.getModes(instance);
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        return AvalonActions.nextMode(entity, instance, mode, reverse);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // The default id from the superclass is passed in as a fallback for AvalonActions to use.
        return AvalonActions.getModeId(instance, mode, super.getModeId(instance, mode));
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return AvalonActions.getMagiculeCost(entity, instance, mode);
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // Always toggleable and always ticking, so onTick runs for every holder regardless of
        // state.
        return true;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int key, int mode) {
        AvalonActions.onPressed(instance, entity, key, mode);
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        return AvalonActions.onHeld(instance, entity, heldTicks, mode);
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int key, int mode) {
        AvalonActions.onRelease(instance, entity, heldTicks, key, mode);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // The runtime tick is handed to ArthurRuntimeHandler only for entities that are not server
        // players.
        super.onTick(instance, entity);
        if (!(entity instanceof ServerPlayer)) {
            ArthurRuntimeHandler.tickAvalon(instance, entity);
        }
    }

    /**
     * Staggered intervals on the entity tick counter: harmful effects are cleared every 20 ticks
     * and INSPIRATION is applied to allies within 48 blocks every 80 ticks. Every 200 ticks, 5% of
     * both energies is restored through restoreEnergyPercent.
     */
    private static void tickEternalKingdom(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.tickCount % 20 == 0) {
            RoyalSkillSupport.removeHarmfulEffects(entity);
        }
        if (entity.tickCount % 80 == 0) {
            for (LivingEntity ally : RoyalSkillSupport.alliesInRange(entity, 48)) {
                RoyalSkillSupport.applyEffect(ally, entity, TensuraMobEffects.getReference(TensuraMobEffects.INSPIRATION), 100, 2);
            }
        }
        if (entity.tickCount % 200 == 0) {
            RoyalSkillSupport.restoreEnergyPercent(entity, 0.05D, 0.05D);
        }
    }

    /**
     * Adds flat modifiers under the AUTHORITY ids: 100 to dodge negate chance and 1 to each of the
     * four degradation attributes.
     */
    private static void applyAuthority(LivingEntity entity) {
        AttributeHelper.addPermanentAttribute(entity, TensuraAttributes.DODGE_NEGATE_CHANCE, AUTHORITY_DODGE, 100, AttributeModifier.Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(entity, TensuraAttributes.RESISTANCE_DEGRADATION, AUTHORITY_RESIST, 1, AttributeModifier.Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(entity, TensuraAttributes.PHYSICAL_RESIST_DEGRADATION, AUTHORITY_PHYSICAL, 1, AttributeModifier.Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(entity, TensuraAttributes.LIGHT_RESIST_DEGRADATION, AUTHORITY_LIGHT, 1, AttributeModifier.Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(entity, TensuraAttributes.LAW_DEGRADATION, AUTHORITY_LAW, 1, AttributeModifier.Operation.ADD_VALUE);
    }

    /**
     * Re-evaluates held items on each call. A modifier is added when its item matches and removed
     * by id when it does not, so switching items drops the bonus.
     */
    private static void applyWeaponMaster(ManasSkillInstance instance, LivingEntity entity) {
        boolean mastered = instance.isMastered(entity);
        boolean sword = RoyalSkillSupport.isSword(entity.getMainHandItem());
        boolean pickaxe = RoyalSkillSupport.isPickaxe(entity.getMainHandItem());
        boolean shieldMain = RoyalSkillSupport.isShield(entity.getMainHandItem());
        boolean shieldOff = RoyalSkillSupport.isShield(entity.getOffhandItem());

        if (sword) {
            AttributeHelper.addPermanentAttribute(entity, Attributes.ATTACK_DAMAGE, SWORD_DAMAGE, mastered ? 30.0D : 24.0D, AttributeModifier.Operation.ADD_VALUE);
            AttributeHelper.addPermanentAttribute(entity, Attributes.ATTACK_SPEED, SWORD_SPEED, 0.5D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
            AttributeHelper.addPermanentAttribute(entity, Attributes.MOVEMENT_SPEED, SWORD_MOVE, 0.8D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        } else {
            AttributeHelper.removeAttribute(entity, Attributes.ATTACK_DAMAGE, SWORD_DAMAGE);
            AttributeHelper.removeAttribute(entity, Attributes.ATTACK_SPEED, SWORD_SPEED);
            AttributeHelper.removeAttribute(entity, Attributes.MOVEMENT_SPEED, SWORD_MOVE);
        }

        if (shieldMain || shieldOff) {
            // A shield in the main hand gives 24 armor and one only in the offhand gives 16. With
            // shields in both hands the main-hand value of 24 applies, not a sum.
            AttributeHelper.addPermanentAttribute(entity, Attributes.ARMOR, SHIELD_ARMOR, shieldMain ? 24.0D : 16.0D, AttributeModifier.Operation.ADD_VALUE);
        } else {
            AttributeHelper.removeAttribute(entity, Attributes.ARMOR, SHIELD_ARMOR);
        }

        if (pickaxe) {
            AttributeHelper.addPermanentAttribute(entity, Attributes.BLOCK_BREAK_SPEED, PICKAXE_HASTE, mastered ? 1.6D : 1.2D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        } else {
            AttributeHelper.removeAttribute(entity, Attributes.BLOCK_BREAK_SPEED, PICKAXE_HASTE);
        }

        // The stored count is clamped again before use. Each stack adds 1% as a total multiplier
        // to attack damage and speed: 37 stacks give 0.37, and the cap of 100 gives 1.0. At zero
        // the modifiers are removed instead of being set to 0.
        int stacks = Math.max(0, Math.min(100, instance.getOrCreateTag().getInt(WEAPON_STACKS)));
        if (stacks > 0) {
            AttributeHelper.addPermanentAttribute(entity, Attributes.ATTACK_DAMAGE, HIT_DAMAGE, stacks * 0.01D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
            AttributeHelper.addPermanentAttribute(entity, Attributes.ATTACK_SPEED, HIT_SPEED, stacks * 0.01D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        } else {
            AttributeHelper.removeAttribute(entity, Attributes.ATTACK_DAMAGE, HIT_DAMAGE);
            AttributeHelper.removeAttribute(entity, Attributes.ATTACK_SPEED, HIT_SPEED);
        }
    }

    /**
     * Applies regeneration with the arguments 0 and 0.20, dodge chances of 50 melee and 100
     * projectile, and a short AURA_SWORD effect with 40 and 1. removeEndurance undoes the two
     * dodge modifiers and the regeneration.
     */
    private static void applyEndurance(ManasSkillInstance instance, LivingEntity entity) {
        RoyalSkillSupport.infiniteRegeneration(entity, instance, 0, 0.20D);
        AttributeHelper.addPermanentAttribute(entity, TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, ENDURANCE_MELEE, 50.0D, AttributeModifier.Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(entity, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, ENDURANCE_PROJECTILE, 100.0D, AttributeModifier.Operation.ADD_VALUE);
        RoyalSkillSupport.applyEffect(entity, entity, TensuraMobEffects.getReference(TensuraMobEffects.AURA_SWORD), 40, 1);
    }

    private static void removeEndurance(LivingEntity entity) {
        AttributeHelper.removeAttribute(entity, TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, ENDURANCE_MELEE);
        AttributeHelper.removeAttribute(entity, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, ENDURANCE_PROJECTILE);
        RoyalSkillSupport.removeInfiniteRegeneration(entity);
    }

    @Override
    public boolean onEffectAdded(ManasSkillInstance instance, LivingEntity entity, @Nullable Entity source, Changeable<MobEffectInstance> effect) {
        MobEffectInstance effectInstance = effect.get();
        if (effectInstance == null || !instance.isToggled()) {
            return true;
        }
        Holder<MobEffect> mobEffect = effectInstance.getEffect();
        if (mobEffect.equals(TensuraMobEffects.getReference(TensuraMobEffects.FEAR))) {
            return false;
        }
        if (mobEffect.equals(TensuraMobEffects.getReference(TensuraMobEffects.HYPNOSIS))) {
            return false;
        }
        if (mobEffect.equals(TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL))) {
            return false;
        }
        return !mobEffect.equals(TensuraMobEffects.getReference(TensuraMobEffects.LUST_EMBRACEMENT));
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        super.onToggleOn(instance, entity);
        // Superclass toggle handling runs first, then the runtime handler applies its own state.
        // Toggling off mirrors this order.
        ArthurRuntimeHandler.onAvalonToggleOn(instance, entity);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        super.onToggleOff(instance, entity);
        ArthurRuntimeHandler.onAvalonToggleOff(entity);
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Applies the runtime effects as soon as the skill is learned, without waiting for a
        // toggle or a tick.
        ArthurRuntimeHandler.applyAvalonImmediately(instance, entity);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        // Clears action state, releases owned kingdoms and removes owned round tables before
        // stripping attributes and the runtime state, so nothing owned by the entity is left
        // behind once the skill is gone.
        AvalonActions.cleanup(entity);
        AvalonKingdomHandler.releaseOwnedBy(entity);
        AvalonRoundTableHandler.removeOwned(entity);
        cleanupAttributes(entity);
        ArthurRuntimeHandler.cleanupAvalon(entity);
    }

    /**
     * Removes every modifier id the apply methods can add, including endurance and regeneration,
     * whether or not it is currently present.
     */
    private static void cleanupAttributes(LivingEntity entity) {
        AttributeHelper.removeAttribute(entity, TensuraAttributes.DODGE_NEGATE_CHANCE, AUTHORITY_DODGE);
        AttributeHelper.removeAttribute(entity, TensuraAttributes.RESISTANCE_DEGRADATION, AUTHORITY_RESIST);
        AttributeHelper.removeAttribute(entity, TensuraAttributes.PHYSICAL_RESIST_DEGRADATION, AUTHORITY_PHYSICAL);
        AttributeHelper.removeAttribute(entity, TensuraAttributes.LIGHT_RESIST_DEGRADATION, AUTHORITY_LIGHT);
        AttributeHelper.removeAttribute(entity, TensuraAttributes.LAW_DEGRADATION, AUTHORITY_LAW);
        AttributeHelper.removeAttribute(entity, Attributes.ATTACK_DAMAGE, SWORD_DAMAGE);
        AttributeHelper.removeAttribute(entity, Attributes.ATTACK_SPEED, SWORD_SPEED);
        AttributeHelper.removeAttribute(entity, Attributes.MOVEMENT_SPEED, SWORD_MOVE);
        AttributeHelper.removeAttribute(entity, Attributes.ARMOR, SHIELD_ARMOR);
        AttributeHelper.removeAttribute(entity, Attributes.BLOCK_BREAK_SPEED, PICKAXE_HASTE);
        AttributeHelper.removeAttribute(entity, Attributes.ATTACK_DAMAGE, HIT_DAMAGE);
        AttributeHelper.removeAttribute(entity, Attributes.ATTACK_SPEED, HIT_SPEED);
        removeEndurance(entity);
    }
}
