/*
 * Each server level tick visits every player, finds their Arthur and Avalon skill instances, runs
 * each one's action tick, and then refreshes passive attribute modifiers, potion effects,
 * endurance and crown stacks for one skill only. Avalon takes precedence: when both are present
 * only Avalon's passive runs, and it strips Arthur's modifiers first. A player with neither skill
 * has all endurance removed. Crown stacks and Avalon weapon stacks are stored in the skill
 * instance's tag. The public tick, immediate-apply, toggle and cleanup methods let skill code
 * apply or strip the same effects at once instead of waiting for the next 20-tick refresh.
 */
package com.github.prinevo.moreskills.handler.arthur;

import com.github.prinevo.moreskills.ability.skill.ultimate.ArthurOnceAndFutureKingSkill;
import com.github.prinevo.moreskills.ability.skill.ultimate.AvalonGodOfEternalKingdomSkill;
import com.github.prinevo.moreskills.handler.avalon.AvalonActions;
import com.github.prinevo.moreskills.registry.skill.AllSkills;
import com.github.prinevo.moreskills.support.RoyalSkillSupport;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.AttributeHelper;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * 王权、神域和圣剑的被动属性、耐性效果与皇冠层数在这里集中刷新。
 * 开启/关闭变化也由它负责立即补层或清理。
 */
@EventBusSubscriber(modid = "tensuramoreskills")
public final class ArthurRuntimeHandler {
    /**
     * Tag key in the Arthur instance for the crown stack count; crownStacks reads it back clamped
     * to 0..20.
     */
    private static final String CROWN_STACKS = "ArthurCrownStacks";
    /**
     * Tag key for combat ticks counted toward the next crown stack. Each refresh adds 20, and
     * every 600 becomes one stack.
     */
    private static final String CROWN_TICKS = "ArthurCrownTicks";
    /**
     * Tag key for the Avalon weapon stack count. It is only read here, clamped to 0..100 in
     * applyAvalonWeaponMaster.
     */
    private static final String AVALON_WEAPON_STACKS = "AvalonDivineWeaponStacks";
    /**
     * Arthur's modifier ids are kept separate from the Avalon set below, so either skill's
     * modifiers can be removed without touching the other's.
     */
    private static final ResourceLocation ARTHUR_AUTHORITY_DODGE = RoyalSkillSupport.id("arthur_authority_dodge");
    private static final ResourceLocation ARTHUR_AUTHORITY_RESIST = RoyalSkillSupport.id("arthur_authority_resistance");
    private static final ResourceLocation ARTHUR_AUTHORITY_PHYSICAL = RoyalSkillSupport.id("arthur_authority_physical");
    private static final ResourceLocation ARTHUR_AUTHORITY_LIGHT = RoyalSkillSupport.id("arthur_authority_light");
    private static final ResourceLocation ARTHUR_SWORD_DAMAGE = RoyalSkillSupport.id("arthur_sword_damage");
    private static final ResourceLocation ARTHUR_SWORD_SPEED = RoyalSkillSupport.id("arthur_sword_speed");
    private static final ResourceLocation ARTHUR_SWORD_MOVE = RoyalSkillSupport.id("arthur_sword_move");
    private static final ResourceLocation ARTHUR_SHIELD_ARMOR = RoyalSkillSupport.id("arthur_shield_armor");
    private static final ResourceLocation ARTHUR_PICKAXE_HASTE = RoyalSkillSupport.id("arthur_pickaxe_haste");
    private static final ResourceLocation AVALON_AUTHORITY_DODGE = RoyalSkillSupport.id("avalon_authority_dodge");
    private static final ResourceLocation AVALON_AUTHORITY_RESIST = RoyalSkillSupport.id("avalon_authority_resistance");
    private static final ResourceLocation AVALON_AUTHORITY_PHYSICAL = RoyalSkillSupport.id("avalon_authority_physical");
    private static final ResourceLocation AVALON_AUTHORITY_LIGHT = RoyalSkillSupport.id("avalon_authority_light");
    private static final ResourceLocation AVALON_AUTHORITY_LAW = RoyalSkillSupport.id("avalon_authority_law");
    private static final ResourceLocation AVALON_SWORD_DAMAGE = RoyalSkillSupport.id("avalon_sword_damage");
    private static final ResourceLocation AVALON_SWORD_SPEED = RoyalSkillSupport.id("avalon_sword_speed");
    private static final ResourceLocation AVALON_SWORD_MOVE = RoyalSkillSupport.id("avalon_sword_move");
    private static final ResourceLocation AVALON_SHIELD_ARMOR = RoyalSkillSupport.id("avalon_shield_armor");
    private static final ResourceLocation AVALON_PICKAXE_HASTE = RoyalSkillSupport.id("avalon_pickaxe_haste");
    /**
     * Ids for the per-stack hit bonuses derived from AVALON_WEAPON_STACKS.
     */
    private static final ResourceLocation AVALON_HIT_DAMAGE = RoyalSkillSupport.id("avalon_hit_damage");
    private static final ResourceLocation AVALON_HIT_SPEED = RoyalSkillSupport.id("avalon_hit_speed");
    /**
     * Endurance dodge ids. Both removeAvalonEndurance and cleanupAvalonPassiveAttributes remove
     * them.
     */
    private static final ResourceLocation AVALON_ENDURANCE_MELEE = RoyalSkillSupport.id("avalon_endurance_melee");
    private static final ResourceLocation AVALON_ENDURANCE_PROJECTILE = RoyalSkillSupport.id("avalon_endurance_projectile");
    /**
     * Period for the authority, weapon and crown refresh. PASSIVE_EFFECT_TICKS is 30, 10 more than
     * this, so an effect granted at one refresh is still running when the next refresh lands 20
     * ticks later.
     */
    private static final int PASSIVE_REFRESH_TICKS = 20;
    private static final int PASSIVE_EFFECT_TICKS = 30;
    /**
     * Endurance refreshes twice as often as the passives, every 10 ticks, while the skill is
     * toggled on.
     */
    private static final int ENDURANCE_REFRESH_TICKS = 10;

    /**
     * Static-only holder; never instantiated.
     */
    private ArthurRuntimeHandler() {
    }

    /**
     * Calling this forces the class to load and run its static initializers; it does nothing else.
     */
    public static void init() {
    }

    /**
     * The Post tick event also fires for client levels, which the pattern check filters out, so
     * every effect here is applied server-side only. Each server level ticks only its own players,
     * so a player is handled once per tick.
     */
    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        for (ServerPlayer player : level.players()) {
            tickPlayer(player);
        }
    }

    /**
     * Both action ticks run when both skills are present, but only one passive set runs. The final
     * branch runs every tick, not on the refresh period, so a player who loses both skills has
     * regeneration and dodge modifiers stripped on the next tick.
     */
    private static void tickPlayer(ServerPlayer player) {
        ManasSkillInstance arthur = findArthur(player);
        ManasSkillInstance avalon = findAvalon(player);
        if (arthur != null) {
            ArthurActions.tick(arthur, player);
        }
        if (avalon != null) {
            AvalonActions.tick(avalon, player);
        }
        if (avalon != null) {
            tickAvalonPassive(avalon, player);
        } else if (arthur != null) {
            tickArthurPassive(arthur, player);
        } else {
            removeAllEndurance(player);
        }
    }

    /**
     * Tries the registered Arthur skill directly first. It then falls back to scanning learned
     * skills for any instance whose skill is an ArthurOnceAndFutureKingSkill. Returns null when
     * neither finds one, and callers treat null as not having the skill.
     */
    private static ManasSkillInstance findArthur(LivingEntity entity) {
        ManasSkillInstance direct = SkillAPI.getSkillsFrom(entity).getSkill(AllSkills.ARTHUR_ONCE_AND_FUTURE_KING.get()).orElse(null);
        if (direct != null) {
            return direct;
        }
        for (ManasSkillInstance learned : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
            if (learned != null && learned.getSkill() instanceof ArthurOnceAndFutureKingSkill) {
                return learned;
            }
        }
        return null;
    }

    /**
     * Same two-step lookup as findArthur, for the Avalon skill class.
     */
    private static ManasSkillInstance findAvalon(LivingEntity entity) {
        ManasSkillInstance direct = SkillAPI.getSkillsFrom(entity).getSkill(AllSkills.AVALON_GOD_OF_ETERNAL_KINGDOM.get()).orElse(null);
        if (direct != null) {
            return direct;
        }
        for (ManasSkillInstance learned : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
            if (learned != null && learned.getSkill() instanceof AvalonGodOfEternalKingdomSkill) {
                return learned;
            }
        }
        return null;
    }

    /**
     * Entry point for driving Arthur from outside the level tick. The actions always run, but the
     * passive is skipped when Avalon is also present, which matches the precedence in tickPlayer.
     */
    public static void tickArthur(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) {
            return;
        }
        ArthurActions.tick(instance, entity);
        if (findAvalon(entity) != null) {
            return;
        }
        tickArthurPassive(instance, entity);
    }

    /**
     * No Arthur check is needed here, because the Avalon passive removes Arthur's modifiers on
     * each refresh.
     */
    public static void tickAvalon(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) {
            return;
        }
        AvalonActions.tick(instance, entity);
        tickAvalonPassive(instance, entity);
    }

    /**
     * On each 20-tick refresh, Avalon's modifiers are removed before Arthur's are added. This
     * keeps leftovers from a lost Avalon skill from stacking with Arthur's bonuses.
     */
    private static void tickArthurPassive(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.tickCount % PASSIVE_REFRESH_TICKS == 0) {
            cleanupAvalonPassiveAttributes(entity);
            applyArthurAuthority(entity);
            applyArthurWeaponMaster(instance, entity);
        }
        // While toggled, every tick clears the four control effects: every 10th tick through
        // applyArthurEndurance, and the others directly. This means fear or hypnosis never lasts a
        // full tick. When untoggled, regeneration is removed only on refresh ticks.
        if (instance.isToggled()) {
            if (entity.tickCount % ENDURANCE_REFRESH_TICKS == 0) {
                applyArthurEndurance(instance, entity);
            } else {
                removeArthurControlEffects(entity);
            }
        } else if (entity.tickCount % PASSIVE_REFRESH_TICKS == 0) {
            removeArthurEndurance(entity);
        }
        // Crown progress advances only on refresh ticks. This is why tickCrown adds a fixed 20 per
        // call.
        if (entity.tickCount % PASSIVE_REFRESH_TICKS == 0) {
            tickCrown(instance, entity);
        }
    }

    /**
     * Eternal Kingdom runs only on refresh ticks while in combat. Its inner periods of 80 and 200
     * are multiples of 20, so they fire on every 4th and every 10th refresh respectively.
     */
    private static void tickAvalonPassive(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.tickCount % PASSIVE_REFRESH_TICKS == 0) {
            cleanupArthurPassiveAttributes(entity);
            applyAvalonAuthority(entity);
            applyAvalonWeaponMaster(instance, entity);
            if (RoyalSkillSupport.inCombat(entity)) {
                tickEternalKingdom(entity);
            }
        }
        // Unlike Arthur, there is no per-tick control-effect clearing between endurance refreshes.
        if (instance.isToggled()) {
            if (entity.tickCount % ENDURANCE_REFRESH_TICKS == 0) {
                applyAvalonEndurance(instance, entity);
            }
        } else if (entity.tickCount % PASSIVE_REFRESH_TICKS == 0) {
            removeAvalonEndurance(entity);
        }
    }

    /**
     * Applies Arthur's passives right away, skipping the tick period, for example after learning
     * or loading the skill. It does nothing if Avalon is present, because Avalon's passive owns
     * the player then. Crown stacks are not touched.
     */
    public static void applyArthurImmediately(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide() || findAvalon(entity) != null) {
            return;
        }
        applyArthurAuthority(entity);
        applyArthurWeaponMaster(instance, entity);
        if (instance.isToggled()) {
            applyArthurEndurance(instance, entity);
        }
    }

    /**
     * Removes Arthur's modifiers first so the two skills' bonuses never sit on the entity together
     * after this call.
     */
    public static void applyAvalonImmediately(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) {
            return;
        }
        cleanupArthurPassiveAttributes(entity);
        applyAvalonAuthority(entity);
        applyAvalonWeaponMaster(instance, entity);
        if (instance.isToggled()) {
            applyAvalonEndurance(instance, entity);
        }
    }

    /**
     * Skipped when Avalon is present, so Arthur's regeneration does not replace Avalon's.
     */
    public static void onArthurToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        if (!entity.level().isClientSide() && findAvalon(entity) == null) {
            applyArthurEndurance(instance, entity);
        }
    }

    /**
     * Both skills remove regeneration through the same
     * RoyalSkillSupport.removeInfiniteRegeneration call. Turning Arthur off while Avalon is
     * present would otherwise strip Avalon's regeneration too.
     */
    public static void onArthurToggleOff(LivingEntity entity) {
        if (entity.level().isClientSide()) {
            return;
        }
        if (findAvalon(entity) == null) {
            removeArthurEndurance(entity);
        }
    }

    /**
     * Arthur's regeneration (rate argument 0.50) is removed before Avalon's is installed (0.20),
     * so only Avalon's remains through the shared helper.
     */
    public static void onAvalonToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) {
            return;
        }
        removeArthurEndurance(entity);
        applyAvalonEndurance(instance, entity);
    }

    /**
     * Also removes the shared regeneration, so it holds whether or not Arthur is toggled.
     */
    public static void onAvalonToggleOff(LivingEntity entity) {
        if (entity.level().isClientSide()) {
            return;
        }
        removeAvalonEndurance(entity);
    }

    /**
     * Clamps the stored value. For example, a stored 25 reads as 20 and -3 reads as 0. A missing
     * key reads as 0 through CompoundTag.getInt.
     */
    public static int crownStacks(ManasSkillInstance instance) {
        return Math.max(0, Math.min(20, instance.getOrCreateTag().getInt(CROWN_STACKS)));
    }

    /**
     * Out of combat, both counters reset to 0. The write and markDirty happen only when either
     * value is non-zero, so idle players do not dirty the instance every refresh.
     */
    private static void tickCrown(ManasSkillInstance instance, LivingEntity entity) {
        if (!RoyalSkillSupport.inCombat(entity)) {
            int ticks = instance.getOrCreateTag().getInt(CROWN_TICKS);
            int stacks = instance.getOrCreateTag().getInt(CROWN_STACKS);
            if (ticks != 0 || stacks != 0) {
                instance.getOrCreateTag().putInt(CROWN_TICKS, 0);
                instance.getOrCreateTag().putInt(CROWN_STACKS, 0);
                instance.markDirty();
            }
            return;
        }
        // Adds 20 because this runs once per 20-tick refresh. For example, 580 stored becomes 600,
        // yielding one stack with 0 left, so one stack takes 30 refreshes (600 ticks) of combat.
        int ticks = instance.getOrCreateTag().getInt(CROWN_TICKS) + 20;
        boolean changed = false;
        // The loop also converts an oversized stored count. For example, 1250 + 20 = 1270 gives
        // two stacks with 70 left.
        while (ticks >= 600) {
            ticks -= 600;
            int current = instance.getOrCreateTag().getInt(CROWN_STACKS);
            int stacks = Math.min(20, current + 1);
            // A mastery point is granted only when a stack is actually gained, never while already
            // capped at 20.
            if (stacks != current) {
                instance.getOrCreateTag().putInt(CROWN_STACKS, stacks);
                instance.addMasteryPoint(entity);
                changed = true;
            }
            // At the cap, leftover ticks are discarded so no progress builds up past 20 stacks.
            if (stacks >= 20) {
                ticks = 0;
                break;
            }
        }
        instance.getOrCreateTag().putInt(CROWN_TICKS, ticks);
        // tickCount is a multiple of 20 here, so the % 100 check hits every 5th call. This syncs
        // tick progress periodically even when no stack changed.
        if (changed || entity.tickCount % 100 == 0) {
            instance.markDirty();
        }
    }

    /**
     * Fixed values with no mastery scaling, applied on every refresh.
     */
    private static void applyArthurAuthority(LivingEntity entity) {
        AttributeHelper.addPermanentAttribute(entity, TensuraAttributes.DODGE_NEGATE_CHANCE, ARTHUR_AUTHORITY_DODGE, 100, AttributeModifier.Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(entity, TensuraAttributes.RESISTANCE_DEGRADATION, ARTHUR_AUTHORITY_RESIST, 1, AttributeModifier.Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(entity, TensuraAttributes.PHYSICAL_RESIST_DEGRADATION, ARTHUR_AUTHORITY_PHYSICAL, 1, AttributeModifier.Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(entity, TensuraAttributes.LIGHT_RESIST_DEGRADATION, ARTHUR_AUTHORITY_LIGHT, 1, AttributeModifier.Operation.ADD_VALUE);
    }

    /**
     * A sword or pickaxe counts in either hand. The shield bonus depends on the hand: a main-hand
     * shield gives 12 armor and resistance amplifier 2, an off-hand one gives 8 and 1. Any bonus
     * whose item is no longer held is removed, so swapping items takes effect at the next refresh,
     * up to 20 ticks later.
     */
    private static void applyArthurWeaponMaster(ManasSkillInstance instance, LivingEntity entity) {
        boolean mastered = instance.isMastered(entity);
        boolean sword = RoyalSkillSupport.isSword(entity.getMainHandItem()) || RoyalSkillSupport.isSword(entity.getOffhandItem());
        boolean pickaxe = RoyalSkillSupport.isPickaxe(entity.getMainHandItem()) || RoyalSkillSupport.isPickaxe(entity.getOffhandItem());
        boolean shieldMain = RoyalSkillSupport.isShield(entity.getMainHandItem());
        boolean shieldOff = RoyalSkillSupport.isShield(entity.getOffhandItem());
        if (sword) {
            AttributeHelper.addPermanentAttribute(entity, Attributes.ATTACK_DAMAGE, ARTHUR_SWORD_DAMAGE, mastered ? 18.0 : 15.0, AttributeModifier.Operation.ADD_VALUE);
            AttributeHelper.addPermanentAttribute(entity, Attributes.ATTACK_SPEED, ARTHUR_SWORD_SPEED, mastered ? 0.42 : 0.32, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
            AttributeHelper.addPermanentAttribute(entity, Attributes.MOVEMENT_SPEED, ARTHUR_SWORD_MOVE, 0.20, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
            RoyalSkillSupport.applyEffect(entity, entity, MobEffects.DAMAGE_BOOST, PASSIVE_EFFECT_TICKS, mastered ? 5 : 4);
            RoyalSkillSupport.applyEffect(entity, entity, MobEffects.DIG_SPEED, PASSIVE_EFFECT_TICKS, 2);
            RoyalSkillSupport.applyEffect(entity, entity, MobEffects.MOVEMENT_SPEED, PASSIVE_EFFECT_TICKS, 1);
        } else {
            AttributeHelper.removeAttribute(entity, Attributes.ATTACK_DAMAGE, ARTHUR_SWORD_DAMAGE);
            AttributeHelper.removeAttribute(entity, Attributes.ATTACK_SPEED, ARTHUR_SWORD_SPEED);
            AttributeHelper.removeAttribute(entity, Attributes.MOVEMENT_SPEED, ARTHUR_SWORD_MOVE);
        }
        if (shieldMain || shieldOff) {
            AttributeHelper.addPermanentAttribute(entity, Attributes.ARMOR, ARTHUR_SHIELD_ARMOR, shieldMain ? 12.0 : 8.0, AttributeModifier.Operation.ADD_VALUE);
            RoyalSkillSupport.applyEffect(entity, entity, MobEffects.DAMAGE_RESISTANCE, PASSIVE_EFFECT_TICKS, shieldMain ? 2 : 1);
        } else {
            AttributeHelper.removeAttribute(entity, Attributes.ARMOR, ARTHUR_SHIELD_ARMOR);
        }
        if (pickaxe) {
            AttributeHelper.addPermanentAttribute(entity, Attributes.BLOCK_BREAK_SPEED, ARTHUR_PICKAXE_HASTE, mastered ? 0.80 : 0.60, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
            RoyalSkillSupport.applyEffect(entity, entity, MobEffects.DIG_SPEED, PASSIVE_EFFECT_TICKS, mastered ? 3 : 2);
        } else {
            AttributeHelper.removeAttribute(entity, Attributes.BLOCK_BREAK_SPEED, ARTHUR_PICKAXE_HASTE);
        }
    }

    /**
     * Control effects are cleared before regeneration is installed, so the toggle-on path clears
     * them at once as well.
     */
    private static void applyArthurEndurance(ManasSkillInstance instance, LivingEntity entity) {
        removeArthurControlEffects(entity);
        RoyalSkillSupport.infiniteRegeneration(entity, instance, 0, 0.50);
    }

    private static void removeArthurControlEffects(LivingEntity entity) {
        entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.FEAR));
        entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.HYPNOSIS));
        entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL));
        entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.LUST_EMBRACEMENT));
    }

    private static void removeArthurEndurance(LivingEntity entity) {
        RoyalSkillSupport.removeInfiniteRegeneration(entity);
    }

    /**
     * Same set as Arthur's authority plus LAW_DEGRADATION, under Avalon's own ids.
     */
    private static void applyAvalonAuthority(LivingEntity entity) {
        AttributeHelper.addPermanentAttribute(entity, TensuraAttributes.DODGE_NEGATE_CHANCE, AVALON_AUTHORITY_DODGE, 100, AttributeModifier.Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(entity, TensuraAttributes.RESISTANCE_DEGRADATION, AVALON_AUTHORITY_RESIST, 1, AttributeModifier.Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(entity, TensuraAttributes.PHYSICAL_RESIST_DEGRADATION, AVALON_AUTHORITY_PHYSICAL, 1, AttributeModifier.Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(entity, TensuraAttributes.LIGHT_RESIST_DEGRADATION, AVALON_AUTHORITY_LIGHT, 1, AttributeModifier.Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(entity, TensuraAttributes.LAW_DEGRADATION, AVALON_AUTHORITY_LAW, 1, AttributeModifier.Operation.ADD_VALUE);
    }

    /**
     * Same hand rules as applyArthurWeaponMaster, with larger values. For example, a main-hand
     * shield gives 24 armor and resistance amplifier 5, an off-hand one gives 16 and 3.
     */
    private static void applyAvalonWeaponMaster(ManasSkillInstance instance, LivingEntity entity) {
        boolean mastered = instance.isMastered(entity);
        boolean sword = RoyalSkillSupport.isSword(entity.getMainHandItem()) || RoyalSkillSupport.isSword(entity.getOffhandItem());
        boolean pickaxe = RoyalSkillSupport.isPickaxe(entity.getMainHandItem()) || RoyalSkillSupport.isPickaxe(entity.getOffhandItem());
        boolean shieldMain = RoyalSkillSupport.isShield(entity.getMainHandItem());
        boolean shieldOff = RoyalSkillSupport.isShield(entity.getOffhandItem());
        if (sword) {
            AttributeHelper.addPermanentAttribute(entity, Attributes.ATTACK_DAMAGE, AVALON_SWORD_DAMAGE, mastered ? 30.0 : 24.0, AttributeModifier.Operation.ADD_VALUE);
            AttributeHelper.addPermanentAttribute(entity, Attributes.ATTACK_SPEED, AVALON_SWORD_SPEED, 0.60, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
            AttributeHelper.addPermanentAttribute(entity, Attributes.MOVEMENT_SPEED, AVALON_SWORD_MOVE, 0.32, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
            RoyalSkillSupport.applyEffect(entity, entity, MobEffects.DAMAGE_BOOST, PASSIVE_EFFECT_TICKS, mastered ? 9 : 7);
            RoyalSkillSupport.applyEffect(entity, entity, MobEffects.DIG_SPEED, PASSIVE_EFFECT_TICKS, 4);
            RoyalSkillSupport.applyEffect(entity, entity, MobEffects.MOVEMENT_SPEED, PASSIVE_EFFECT_TICKS, 3);
        } else {
            AttributeHelper.removeAttribute(entity, Attributes.ATTACK_DAMAGE, AVALON_SWORD_DAMAGE);
            AttributeHelper.removeAttribute(entity, Attributes.ATTACK_SPEED, AVALON_SWORD_SPEED);
            AttributeHelper.removeAttribute(entity, Attributes.MOVEMENT_SPEED, AVALON_SWORD_MOVE);
        }
        if (shieldMain || shieldOff) {
            AttributeHelper.addPermanentAttribute(entity, Attributes.ARMOR, AVALON_SHIELD_ARMOR, shieldMain ? 24.0 : 16.0, AttributeModifier.Operation.ADD_VALUE);
            RoyalSkillSupport.applyEffect(entity, entity, MobEffects.DAMAGE_RESISTANCE, PASSIVE_EFFECT_TICKS, shieldMain ? 5 : 3);
        } else {
            AttributeHelper.removeAttribute(entity, Attributes.ARMOR, AVALON_SHIELD_ARMOR);
        }
        if (pickaxe) {
            AttributeHelper.addPermanentAttribute(entity, Attributes.BLOCK_BREAK_SPEED, AVALON_PICKAXE_HASTE, mastered ? 1.60 : 1.20, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
            RoyalSkillSupport.applyEffect(entity, entity, MobEffects.DIG_SPEED, PASSIVE_EFFECT_TICKS, mastered ? 7 : 5);
        } else {
            AttributeHelper.removeAttribute(entity, Attributes.BLOCK_BREAK_SPEED, AVALON_PICKAXE_HASTE);
        }
        // Each stack adds 1% as a total multiplier to both damage and attack speed. For example,
        // 35 stacks gives +0.35 to each, and the 100 cap limits the bonus to +1.00. At 0 the
        // modifiers are removed instead of being set to zero.
        int stacks = Math.max(0, Math.min(100, instance.getOrCreateTag().getInt(AVALON_WEAPON_STACKS)));
        if (stacks > 0) {
            AttributeHelper.addPermanentAttribute(entity, Attributes.ATTACK_DAMAGE, AVALON_HIT_DAMAGE, stacks * 0.01, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
            AttributeHelper.addPermanentAttribute(entity, Attributes.ATTACK_SPEED, AVALON_HIT_SPEED, stacks * 0.01, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        } else {
            AttributeHelper.removeAttribute(entity, Attributes.ATTACK_DAMAGE, AVALON_HIT_DAMAGE);
            AttributeHelper.removeAttribute(entity, Attributes.ATTACK_SPEED, AVALON_HIT_SPEED);
        }
    }

    /**
     * Covers the held-item modifiers only. cleanupAvalonPassiveAttributes removes the hit-stack
     * modifiers separately.
     */
    private static void removeAvalonWeaponAttributes(LivingEntity entity) {
        AttributeHelper.removeAttribute(entity, Attributes.ATTACK_DAMAGE, AVALON_SWORD_DAMAGE);
        AttributeHelper.removeAttribute(entity, Attributes.ATTACK_SPEED, AVALON_SWORD_SPEED);
        AttributeHelper.removeAttribute(entity, Attributes.MOVEMENT_SPEED, AVALON_SWORD_MOVE);
        AttributeHelper.removeAttribute(entity, Attributes.ARMOR, AVALON_SHIELD_ARMOR);
        AttributeHelper.removeAttribute(entity, Attributes.BLOCK_BREAK_SPEED, AVALON_PICKAXE_HASTE);
    }

    /**
     * Harmful effects are cleared on every refresh in combat. Allies within 48 blocks get
     * Inspiration lasting 100 ticks every 80 ticks, so it overlaps by 20 and stays up while combat
     * continues.
     */
    private static void tickEternalKingdom(LivingEntity entity) {
        RoyalSkillSupport.removeHarmfulEffects(entity);
        if (entity.tickCount % 80 == 0) {
            for (LivingEntity ally : RoyalSkillSupport.alliesInRange(entity, 48.0)) {
                RoyalSkillSupport.applyEffect(ally, entity, TensuraMobEffects.getReference(TensuraMobEffects.INSPIRATION), 100, 2);
            }
        }
        if (entity.tickCount % 200 == 0) {
            RoyalSkillSupport.restoreEnergyPercent(entity, 0.05, 0.05);
        }
    }

    /**
     * AURA_SWORD lasts 30 ticks and is refreshed every 10 while toggled, so it runs without gaps.
     */
    private static void applyAvalonEndurance(ManasSkillInstance instance, LivingEntity entity) {
        RoyalSkillSupport.infiniteRegeneration(entity, instance, 0, 0.20);
        AttributeHelper.addPermanentAttribute(entity, TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, AVALON_ENDURANCE_MELEE, 50.0, AttributeModifier.Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(entity, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, AVALON_ENDURANCE_PROJECTILE, 100.0, AttributeModifier.Operation.ADD_VALUE);
        RoyalSkillSupport.applyEffect(entity, entity, TensuraMobEffects.getReference(TensuraMobEffects.AURA_SWORD), PASSIVE_EFFECT_TICKS, 1);
    }

    /**
     * Uses the same regeneration removal as removeArthurEndurance, so this also ends Arthur's
     * regeneration.
     */
    private static void removeAvalonEndurance(LivingEntity entity) {
        AttributeHelper.removeAttribute(entity, TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, AVALON_ENDURANCE_MELEE);
        AttributeHelper.removeAttribute(entity, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, AVALON_ENDURANCE_PROJECTILE);
        RoyalSkillSupport.removeInfiniteRegeneration(entity);
    }

    /**
     * Called every tick for players with neither skill.
     */
    private static void removeAllEndurance(LivingEntity entity) {
        removeAvalonEndurance(entity);
        removeArthurEndurance(entity);
    }

    /**
     * Passive modifiers are always removed. Regeneration is left alone when Avalon is present,
     * since removing it would also end Avalon's.
     */
    public static void cleanupArthur(LivingEntity entity) {
        cleanupArthurPassiveAttributes(entity);
        if (findAvalon(entity) == null) {
            removeArthurEndurance(entity);
        }
    }

    /**
     * Removes every Arthur modifier id, including held-item bonuses, whatever is currently held.
     */
    private static void cleanupArthurPassiveAttributes(LivingEntity entity) {
        AttributeHelper.removeAttribute(entity, TensuraAttributes.DODGE_NEGATE_CHANCE, ARTHUR_AUTHORITY_DODGE);
        AttributeHelper.removeAttribute(entity, TensuraAttributes.RESISTANCE_DEGRADATION, ARTHUR_AUTHORITY_RESIST);
        AttributeHelper.removeAttribute(entity, TensuraAttributes.PHYSICAL_RESIST_DEGRADATION, ARTHUR_AUTHORITY_PHYSICAL);
        AttributeHelper.removeAttribute(entity, TensuraAttributes.LIGHT_RESIST_DEGRADATION, ARTHUR_AUTHORITY_LIGHT);
        AttributeHelper.removeAttribute(entity, Attributes.ATTACK_DAMAGE, ARTHUR_SWORD_DAMAGE);
        AttributeHelper.removeAttribute(entity, Attributes.ATTACK_SPEED, ARTHUR_SWORD_SPEED);
        AttributeHelper.removeAttribute(entity, Attributes.MOVEMENT_SPEED, ARTHUR_SWORD_MOVE);
        AttributeHelper.removeAttribute(entity, Attributes.ARMOR, ARTHUR_SHIELD_ARMOR);
        AttributeHelper.removeAttribute(entity, Attributes.BLOCK_BREAK_SPEED, ARTHUR_PICKAXE_HASTE);
    }

    /**
     * Also removes the endurance dodge ids. As a result, the Arthur passive refresh strips
     * Avalon's dodge bonuses even though it never calls removeAvalonEndurance.
     */
    private static void cleanupAvalonPassiveAttributes(LivingEntity entity) {
        AttributeHelper.removeAttribute(entity, TensuraAttributes.DODGE_NEGATE_CHANCE, AVALON_AUTHORITY_DODGE);
        AttributeHelper.removeAttribute(entity, TensuraAttributes.RESISTANCE_DEGRADATION, AVALON_AUTHORITY_RESIST);
        AttributeHelper.removeAttribute(entity, TensuraAttributes.PHYSICAL_RESIST_DEGRADATION, AVALON_AUTHORITY_PHYSICAL);
        AttributeHelper.removeAttribute(entity, TensuraAttributes.LIGHT_RESIST_DEGRADATION, AVALON_AUTHORITY_LIGHT);
        AttributeHelper.removeAttribute(entity, TensuraAttributes.LAW_DEGRADATION, AVALON_AUTHORITY_LAW);
        removeAvalonWeaponAttributes(entity);
        AttributeHelper.removeAttribute(entity, Attributes.ATTACK_DAMAGE, AVALON_HIT_DAMAGE);
        AttributeHelper.removeAttribute(entity, Attributes.ATTACK_SPEED, AVALON_HIT_SPEED);
        AttributeHelper.removeAttribute(entity, TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, AVALON_ENDURANCE_MELEE);
        AttributeHelper.removeAttribute(entity, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, AVALON_ENDURANCE_PROJECTILE);
    }

    /**
     * After stripping Avalon, Arthur's passives are reapplied at once when the player still has
     * Arthur, so they do not go without bonuses until the next refresh.
     */
    public static void cleanupAvalon(LivingEntity entity) {
        cleanupAvalonPassiveAttributes(entity);
        removeAvalonEndurance(entity);
        ManasSkillInstance arthur = findArthur(entity);
        if (arthur != null) {
            applyArthurImmediately(arthur, entity);
        }
    }
}
