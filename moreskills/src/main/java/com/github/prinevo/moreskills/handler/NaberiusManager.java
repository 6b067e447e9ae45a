/*
 * Server-side Naberius mechanics run through three game-bus listeners. They read and write flags
 * in each entity's persistent data and hand off to the first Naberius skill the holder has toggled
 * on. On death, a bestowed-life flag can cancel the death; otherwise a Naberius summon's death
 * goes to its online owner for revival, and any other death is credited to a player for kill
 * capture, either directly, by kill credit, or through a life-bypass mark. On pre-damage, a Fruit
 * of Life window zeroes damage, a player holding Naberius may have lethal damage negated, and
 * active summons are sent at the other side of the fight. Eating the Fruit of Life item starts
 * that window.
 */
package com.github.prinevo.moreskills.handler;

import com.github.prinevo.moreskills.ability.skill.shades.NaberiusSkill;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;

/**
 * Cross-cutting Naberius behavior: summon revival, kill capture, Fruit of Life damage immunity,
 * bestowed-life death negation, and summon commands.
 */
public final class NaberiusManager
{
    /**
     * Persistent-data keys for the life-bypass pair: an owner UUID and a game-time expiry, both
     * written by markLifeBypass and read on damage and on death.
     */
    public static final String TAG_LIFE_BYPASS_OWNER = "tms_naberius_life_bypass_owner";
    public static final String TAG_LIFE_BYPASS_UNTIL = "tms_naberius_life_bypass_until";
    /**
     * Bestowed-life pair: tryConsumeBestowedLife checks only the boolean flag, and both keys are
     * removed together when the charge is spent.
     */
    public static final String TAG_BESTOWED_LIFE = "tms_naberius_bestowed_life";
    public static final String TAG_BESTOWED_LIFE_OWNER = "tms_naberius_bestowed_life_owner";
    /**
     * TAG_FRUIT_OF_LIFE is read from an item's custom data. TAG_FRUIT_INVULN_UNTIL is a game time
     * stored on the player, and damage is blocked while the current time is strictly below it.
     */
    public static final String TAG_FRUIT_OF_LIFE = "tms_fruit_of_life";
    public static final String TAG_FRUIT_INVULN_UNTIL = "tms_fruit_invuln_until";

    private NaberiusManager()
    { }

    /** Register server-side Naberius mechanics on the game bus. */
    public static void init()
    {
        // Death and pre-damage run at HIGHEST priority, so the cancel and damage changes made here
        // happen before default-priority listeners see the events; item finishing uses default
        // priority.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, NaberiusManager::onDeath);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, NaberiusManager::onDamagePre);
        NeoForge.EVENT_BUS.addListener(NaberiusManager::onItemFinished);
    }

    // Cancel death for bestowed targets, revive killed summons, and capture kills for the Naberius holder.
    private static void onDeath(LivingDeathEvent event)
    {
        LivingEntity living = event.getEntity();
        // A spent bestowed life cancels the death, so neither revival nor kill capture runs for
        // it.
        if (tryConsumeBestowedLife(event, living))
            return;
        if (NaberiusSkill.isNaberiusSummon(living))
        {
            UUID ownerId = NaberiusSkill.getNaberiusOwnerUUID(living);
            if (ownerId != null && living.level().getServer() != null)
            {
                ServerPlayer owner = living.level().getServer().getPlayerList().getPlayer(ownerId);
                if (owner != null)
                {
                    // The revival target is the killing living entity if it isn't the owner, else
                    // the last mob that hurt the summon if that isn't the owner; it stays null
                    // when the owner did the killing.
                    LivingEntity targetForUndead = null;
                    Entity sourceEntity = event.getSource().getEntity();
                    if (sourceEntity instanceof LivingEntity sourceLiving && sourceLiving != owner)
                        targetForUndead = sourceLiving;
                    else if (living.getLastHurtByMob() != null && living.getLastHurtByMob() != owner)
                        targetForUndead = living.getLastHurtByMob();
                    Skills ownerSkills = SkillAPI.getSkillsFrom(owner);
                    if (ownerSkills != null)
                    {
                        // Only the first Naberius skill that is toggled on is used; if none is
                        // toggled, the summon is not revived.
                        for (var learned : ownerSkills.getLearnedSkills())
                        {
                            if (learned.getSkill() instanceof NaberiusSkill skill && learned.isToggled())
                            {
                                skill.reviveKilledSummon(owner, living.getUUID(), targetForUndead);
                                break;
                            }
                        }
                    }
                }
            }
            // Every summon death returns here, so a summon is never captured as a kill, even when
            // its owner is offline.
            return;
        }

        // Credit falls back in order: the living source of the damage, then the entity's kill
        // credit when the source isn't a player, then the life-bypass owner if the mark is still
        // inside its window and that owner is online.
        LivingEntity directKiller = null;
        Entity sourceEntity = event.getSource().getEntity();
        if (sourceEntity instanceof LivingEntity sourceLiving)
            directKiller = sourceLiving;
        if (!(directKiller instanceof ServerPlayer) && living.getKillCredit() instanceof ServerPlayer credit)
            directKiller = credit;
        if (!(directKiller instanceof ServerPlayer)
                && isLifeBypass(living))
        {
            UUID lifeBypassOwner = living.getPersistentData().getUUID(TAG_LIFE_BYPASS_OWNER);
            if (living.level().getServer() != null)
            {
                ServerPlayer owner = living.level().getServer().getPlayerList()
                        .getPlayer(lifeBypassOwner);
                if (owner != null)
                    directKiller = owner;
            }
        }
        // The mark is cleared on every non-summon death that reaches this point, whether or not it
        // supplied the killer.
        clearLifeBypass(living);
        if (directKiller instanceof ServerPlayer killer)
        {
            Skills skills = SkillAPI.getSkillsFrom(killer);
            if (skills == null)
                return;
            for (var learned : skills.getLearnedSkills())
            {
                if (learned.getSkill() instanceof NaberiusSkill skill && learned.isToggled())
                {
                    skill.captureKill(killer, living);
                    break;
                }
            }
        }
    }

    // Fruit of Life: zero damage while active. Naberius may negate lethal damage to its holder.
    // Also direct active summons at whoever attacks the caster or is attacked by the caster.
    private static void onDamagePre(LivingDamageEvent.Pre event)
    {
        LivingEntity target = event.getEntity();
        Entity attacker = event.getSource().getEntity();
        // Fruit invulnerability returns early, so neither lethal negation nor the summon commands
        // run for that hit.
        if (isFruitInvulnerable(target, event))
        {
            event.setNewDamage(0.0F);
            return;
        }
        // Life-bypass targets and GENERIC_KILL damage skip tryNegateLethal, so this hit can still
        // kill them.
        boolean executionBypass = isLifeBypass(target) || event.getSource().is(DamageTypes.GENERIC_KILL);
        if (target instanceof ServerPlayer player)
        {
            Skills skills = SkillAPI.getSkillsFrom(player);
            if (skills != null)
            {
                for (var learned : skills.getLearnedSkills())
                {
                    // Unlike the other loops, this one matches the first Naberius skill whether or
                    // not it is toggled. Lethal negation is offered regardless, while summon
                    // commands need the toggle, and the loop stops at that first match either way.
                    if (learned.getSkill() instanceof NaberiusSkill naberius)
                    {
                        // tryNegateLethal receives the damage amount as already adjusted by
                        // earlier listeners.
                        if (!executionBypass && naberius.tryNegateLethal(learned, player, event.getNewDamage()))
                            event.setNewDamage(0.0F);
                        if (learned.isToggled() && attacker instanceof LivingEntity living && living != player)
                            naberius.commandActiveSummons(player, living);
                        break;
                    }
                }
            }
        }
        // When a Naberius holder is the attacker, summons are sent at the victim; self-inflicted
        // damage and targets that are already dead don't redirect them.
        if (attacker instanceof ServerPlayer player && target != player && target.isAlive())
        {
            Skills skills = SkillAPI.getSkillsFrom(player);
            if (skills == null)
                return;
            for (var learned : skills.getLearnedSkills())
            {
                if (learned.getSkill() instanceof NaberiusSkill skill && learned.isToggled())
                {
                    skill.commandActiveSummons(player, target);
                    break;
                }
            }
        }
    }

    // Consuming Fruit of Life starts its temporary invulnerability window for the player.
    private static void onItemFinished(LivingEntityUseItemEvent.Finish event)
    {
        if (!(event.getEntity() instanceof ServerPlayer player))
            return;
        ItemStack used = event.getItem();
        if (!isFruitOfLife(used))
            return;
        // 20L * 30L is 600 ticks, which is 30 seconds at 20 ticks per second, so eating at game
        // time 1000 stores 1600. Eating again restarts the window from the new time instead of
        // adding to it.
        player.getPersistentData().putLong(TAG_FRUIT_INVULN_UNTIL,
                player.level().getGameTime() + 20L * 30L);
        player.displayClientMessage(Component.literal("Fruit of Life rejects all harm for 30 seconds.")
                .withStyle(ChatFormatting.RED), true);
    }

    // Spend one bestowed life charge and restore the target at 35% max health with endurance effects.
    private static boolean tryConsumeBestowedLife(LivingDeathEvent event, LivingEntity living)
    {
        if (!living.getPersistentData().getBoolean(TAG_BESTOWED_LIFE))
            return false;
        // True-kill damage is not negated.
        if (event.getSource().is(DamageTypes.GENERIC_KILL))
            return false;
        // Damage tagged to bypass invulnerability also goes through and leaves the charge in
        // place.
        if (event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY))
            return false;
        // Both keys are removed before healing, so one charge saves the entity only once.
        living.getPersistentData().remove(TAG_BESTOWED_LIFE);
        living.getPersistentData().remove(TAG_BESTOWED_LIFE_OWNER);
        // Health is restored to 35% of max with a floor of 1: a max of 20 gives 7, and a max of 2
        // gives 1 rather than 0.7.
        living.setHealth(Math.max(1.0F, living.getMaxHealth() * 0.35F));
        // Grants at least 100 ticks of hurt immunity and keeps any longer window that is already
        // running.
        living.invulnerableTime = Math.max(living.invulnerableTime, 100);
        // All effects are cleared first. Then two Tensura effects are added for 160 ticks at
        // amplifier 2, with no particles and the icon shown.
        living.removeAllEffects();
        living.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.INSTANT_REGENERATION), 20 * 8, 2, false, false, true));
        living.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.HAKI_COAT), 20 * 8, 2, false, false, true));
        // Cancelling the death event keeps the entity alive at the restored health.
        event.setCanceled(true);
        if (living instanceof ServerPlayer player)
            player.displayClientMessage(Component.literal("Naberius spends your bestowed life.")
                    .withStyle(ChatFormatting.RED), true);
        return true;
    }

    /** Mark a target so that, for the given ticks, its death is credited to the owner and lethal negation is bypassed. */
    public static void markLifeBypass(LivingEntity summon, ServerPlayer owner, int durationTicks)
    {
        // Overwrites any earlier mark, so the latest owner and expiry win.
        summon.getPersistentData().putUUID(TAG_LIFE_BYPASS_OWNER, owner.getUUID());
        summon.getPersistentData().putLong(TAG_LIFE_BYPASS_UNTIL,
                summon.level().getGameTime() + durationTicks);
        summon.setLastHurtByMob(owner);
    }

    /** Returns true if the entity is currently marked for life bypass. */
    public static boolean isLifeBypass(LivingEntity entity)
    {
        CompoundTag tag = entity.getPersistentData();
        // The expiry is inclusive: a mark made at game time 500 for 40 ticks still holds at 540
        // and lapses at 541. An owner UUID without an expiry reads as 0 and counts as lapsed.
        return tag.hasUUID(TAG_LIFE_BYPASS_OWNER)
                && tag.getLong(TAG_LIFE_BYPASS_UNTIL) >= entity.level().getGameTime();
    }

    /** Clear the life bypass mark. */
    public static void clearLifeBypass(LivingEntity summon)
    {
        summon.getPersistentData().remove(TAG_LIFE_BYPASS_OWNER);
        summon.getPersistentData().remove(TAG_LIFE_BYPASS_UNTIL);
    }

    /** Return whether the given item stack is flagged as the Fruit of Life custom item. */
    public static boolean isFruitOfLife(ItemStack stack)
    {
        // A stack with no custom-data component is never the Fruit of Life.
        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        if (customData == null) return false;
        // getBoolean reads a missing key as false, so only stacks that explicitly carry the flag
        // match.
        return customData.copyTag().getBoolean(TAG_FRUIT_OF_LIFE);
    }

    // Whether damage to this entity should be negated during a Fruit-induced invulnerability window.
    private static boolean isFruitInvulnerable(LivingEntity entity, LivingDamageEvent.Pre event)
    {
        // Only the server applies the window; on the client this always reports normal damage.
        if (entity.level().isClientSide) return false;
        if (event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        long until = entity.getPersistentData().getLong(TAG_FRUIT_INVULN_UNTIL);
        // This check is exclusive: with 1600 stored, a hit at 1599 is blocked and a hit at 1600
        // goes through. The expired key is removed on the first hit at or after the deadline; an
        // absent key reads as 0 and also lands here.
        if (until <= entity.level().getGameTime())
        {
            entity.getPersistentData().remove(TAG_FRUIT_INVULN_UNTIL);
            return false;
        }
        return true;
    }
}
