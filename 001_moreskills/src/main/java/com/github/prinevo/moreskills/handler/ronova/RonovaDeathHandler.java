/*
 * Implements the Ronova skill's ally sacrifice, its held death field and its reactions to deaths
 * and drops. allySacrifice and the deathFieldHeld/deathFieldRelease pair take a ManasSkillInstance
 * whose tag stores sacrifice progress, field flags and extra lives. The field marks each target's
 * persistent data with its owner and an expiry tick so that onDeath can later credit skill steals
 * to that owner. onDeath runs kill credit, field steal, subordinate soul creation and the owner's
 * own death passive in that order, and only the last can cancel the death.
 */
package com.github.prinevo.moreskills.handler.ronova;

import com.github.prinevo.moreskills.ability.skill.shades.ronova.RonovaConfigAccess;
import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.registry.skill.ShadeSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

public final class RonovaDeathHandler {
    /**
     * Skill-instance tag keys: ACTIVE marks a field whose setup has run, DONE marks that the
     * full-duration message has been shown.
     */
    public static final String DEATH_FIELD_DONE = "RonovaDeathFieldCompleted";
    public static final String DEATH_FIELD_ACTIVE = "RonovaDeathFieldActive";
    /**
     * Keys in a target's persistent data naming the field owner and the game tick up to which a
     * death is credited to that owner.
     */
    public static final String DEATH_FIELD_OWNER = "RonovaDeathFieldOwner";
    public static final String DEATH_FIELD_UNTIL = "RonovaDeathFieldUntil";
    /**
     * Sacrificed allies counted so far toward the required total, kept in the skill-instance tag
     * between uses.
     */
    public static final String SACRIFICE_PENDING = "RonovaSacrificePending";

    /**
     * UUIDs whose true-death passive is currently running, so a death raised during it does not
     * start it again for the same entity.
     */
    private static final Set<UUID> PASSIVE_FINALITY_RUNNING = new HashSet<>();

    private RonovaDeathHandler() {}

    public static void allySacrifice(ManasSkillInstance instance, LivingEntity entity) {
        MoreSkillsConfigs.RonovaConfig cfg = RonovaConfigAccess.cfg();
        // Picks eligible allies inside the inflated box, nearest first, at most the required
        // count.
        List<LivingEntity> targets = entity.level().getEntitiesOfClass(
                        LivingEntity.class,
                        entity.getBoundingBox().inflate(cfg.allySacrificeRadius.get()),
                        e -> canSacrifice(entity, e))
                .stream()
                .sorted(Comparator.comparingDouble(entity::distanceToSqr))
                .limit(cfg.allySacrificeRequired.get())
                .toList();

        // Progress carries over between uses: with 3 required, a use finding 2 stores 2 and
        // reports 2/3; the next use finding 1 reaches 3 and completes. Found targets are discarded
        // either way, removed rather than killed.
        int pending = instance.getOrCreateTag().getInt(SACRIFICE_PENDING) + targets.size();
        for (LivingEntity target : targets) target.discard();

        if (pending < cfg.allySacrificeRequired.get()) {
            instance.getOrCreateTag().putInt(SACRIFICE_PENDING, pending);
            entity.sendSystemMessage(Component.translatable(
                    "skill.tensuramoreskills.ronova.sacrifice_pending",
                    pending,
                    cfg.allySacrificeRequired.get()));
            return;
        }

        // On completion the counter resets to 0, so a surplus such as 2 stored plus 3 found is not
        // carried forward.
        instance.getOrCreateTag().putInt(SACRIFICE_PENDING, 0);
        // Costs a share of current health, at least 1: 20 health with ratio 0.5 deals 10.
        entity.hurt(
                entity.damageSources().magic(),
                Math.max(1.0F, entity.getHealth() * cfg.allySacrificeHealthDrainRatio.get().floatValue()));

        // All five buffs share one duration and amplifier; they are not ambient, hide their
        // particles and show their icon.
        int duration = cfg.allySacrificeBuffTicks.get();
        int amplifier = cfg.allySacrificeAmplifier.get();
        entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, duration, amplifier, false, false, true));
        entity.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, duration, amplifier, false, false, true));
        entity.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, duration, amplifier, false, false, true));
        entity.addEffect(new MobEffectInstance(MobEffects.HEALTH_BOOST, duration, amplifier, false, false, true));
        entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.HAKI_COAT), duration, amplifier, false, false, true));

        // The extra-life count is overwritten rather than added to, and is capped by the
        // configured maximum.
        instance.getOrCreateTag().putInt(
                "RonovaExtraLives",
                Math.min(
                        cfg.allySacrificeExtraLives.get(),
                        cfg.allySacrificeMaxExtraLives.get()));
        instance.setCoolDown(cfg.allySacrificeCooldown.get(), 2);
        instance.addMasteryPoint(entity);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.WITHER_SPAWN, SoundSource.PLAYERS, 1.0F, 0.6F);
    }

    public static boolean deathFieldHeld(ManasSkillInstance instance, LivingEntity entity, int ticks) {
        // On the client it returns at once, so all state and world changes happen server-side;
        // every path returns true.
        if (entity.level().isClientSide()) return true;
        MoreSkillsConfigs.RonovaConfig cfg = RonovaConfigAccess.cfg();

        // Setup runs on the first tick or whenever the active flag is clear, as after
        // deathFieldRelease, and clears DONE so the completion message can show again.
        if (ticks <= 1 || !instance.getOrCreateTag().getBoolean(DEATH_FIELD_ACTIVE)) {
            instance.getOrCreateTag().putBoolean(DEATH_FIELD_ACTIVE, true);
            instance.getOrCreateTag().putBoolean(DEATH_FIELD_DONE, false);
            instance.setCoolDown(cfg.deathFieldCooldown.get(), 3);
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.WITHER_AMBIENT, SoundSource.PLAYERS, 1.0F, 0.7F);
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable("skill.tensuramoreskills.ronova.death_field_start").withStyle(ChatFormatting.DARK_PURPLE), true);
            }
        }

        // Strength rises one level per step interval, capped: base 0, step 40, max 4 gives 2 at
        // tick 100 and 4 from tick 160. Math.max(1, ...) here and below prevents division or
        // modulo by zero.
        int amp = Math.min(
                cfg.deathFieldMaxAmplifier.get(),
                cfg.deathFieldBaseAmplifier.get() + ticks / Math.max(1, cfg.deathFieldAmplifierStepTicks.get()));

        // Each self-damage interval the holder loses a share of max health that grows with amp, at
        // least 1: ratios 0.02 + 2 × 0.01 on 20 max health give 0.8, raised to 1.
        if (ticks > 0 && ticks % Math.max(1, cfg.deathFieldSelfDamageTicks.get()) == 0) {
            float ratio = (float) (cfg.deathFieldSelfDamageBaseRatio.get() + amp * cfg.deathFieldSelfDamageAmpRatio.get());
            entity.hurt(entity.damageSources().magic(), Math.max(1.0F, entity.getMaxHealth() * ratio));
        }

        // Every 5 ticks nearby land withers, with no fewer than 96 attempts whatever the config
        // says.
        if (entity.level() instanceof ServerLevel level && ticks % 5 == 0) {
            RonovaDeadLand.convert(
                    level,
                    entity.blockPosition(),
                    cfg.deathFieldDeadLandRadius.get(),
                    Math.max(96, cfg.deathFieldDeadLandBlocksPerTick.get()));
        }

        if (ticks % Math.max(1, cfg.deathFieldPulseTicks.get()) == 0) {
            AABB box = entity.getBoundingBox().inflate(cfg.deathFieldRadius.get());
            List<LivingEntity> targets = entity.level().getEntitiesOfClass(
                    LivingEntity.class,
                    box,
                    e -> e != entity && e.isAlive() && !e.isAlliedTo(entity));

            for (LivingEntity target : targets) {
                // The owner mark is written before the damage, so a death from this pulse or
                // within the next 300 ticks is credited by handleDeathFieldSteal.
                target.getPersistentData().putUUID(DEATH_FIELD_OWNER, entity.getUUID());
                target.getPersistentData().putLong(DEATH_FIELD_UNTIL, entity.level().getGameTime() + 300L);
                target.hurt(entity.damageSources().magic(), cfg.deathFieldPulseDamage.get().floatValue());
                applyTorment(target, cfg.deathFieldEffectTicks.get(), amp);

                // A target killed by this pulse has its skills stolen at once.
                if (!target.isAlive() || target.isDeadOrDying()) {
                    RonovaSkillStealHandler.steal(entity, target);
                }
            }
            instance.addMasteryPoint(entity);
        }

        // Reaching the duration only shows the message once; nothing here ends the field.
        if (ticks >= cfg.deathFieldDurationTicks.get()
                && !instance.getOrCreateTag().getBoolean(DEATH_FIELD_DONE)) {
            instance.getOrCreateTag().putBoolean(DEATH_FIELD_DONE, true);
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable("skill.tensuramoreskills.ronova.death_field_done").withStyle(ChatFormatting.DARK_PURPLE), true);
            }
        }
        return true;
    }

    public static void deathFieldRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        // Mastery is granted only if a field actually started; both flags reset so the next hold
        // runs setup again.
        if (instance.getOrCreateTag().getBoolean(DEATH_FIELD_ACTIVE)) instance.addMasteryPoint(entity);
        instance.getOrCreateTag().putBoolean(DEATH_FIELD_ACTIVE, false);
        instance.getOrCreateTag().putBoolean(DEATH_FIELD_DONE, false);
    }

    public static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (!(dead.level() instanceof ServerLevel level)) return;

        // The first three steps run before the owner passive can cancel the event, so they still
        // run when an extra life saves the entity.
        handleRonovaKillCredit(event, dead);
        handleDeathFieldSteal(level, dead);
        handleAutomaticSubordinateSoul(level, dead);
        handleRonovaOwnerDeathPassive(event, dead);
    }

    public static void onDrops(LivingDropsEvent event) {
        // Clears every drop of an entity that RonovaPlayerHandler.hasRonova accepts, and only
        // while the config option is on.
        if (!RonovaConfigAccess.cfg().finalityBalanceDeleteDrops.get()) return;
        if (!RonovaPlayerHandler.hasRonova(event.getEntity())) return;
        event.getDrops().clear();
    }

    private static void handleRonovaKillCredit(LivingDeathEvent event, LivingEntity dead) {
        // getEntity gives the responsible entity, so a projectile kill credits its shooter; the
        // killer's skill must be toggled on.
        if (!(event.getSource().getEntity() instanceof LivingEntity killer)) return;
        SkillAPI.getSkillsFrom(killer).getSkill(ShadeSkills.RONOVA.get()).ifPresent(instance -> {
            if (!SkillUtils.isSkillToggled(instance)) return;
            RonovaPlayerHandler.addKill(instance, killer);
            if (RonovaConfigAccess.cfg().deathFieldStealOnAnyRonovaKill.get()) {
                RonovaSkillStealHandler.steal(killer, dead);
            }
        });
    }

    private static void handleDeathFieldSteal(ServerLevel level, LivingEntity dead) {
        if (!dead.getPersistentData().hasUUID(DEATH_FIELD_OWNER)) return;
        // Credit lasts through the expiry tick itself, and the owner must be loaded in this same
        // level.
        long until = dead.getPersistentData().getLong(DEATH_FIELD_UNTIL);
        if (until < level.getGameTime()) return;

        UUID ownerId = dead.getPersistentData().getUUID(DEATH_FIELD_OWNER);
        Entity entity = level.getEntity(ownerId);
        if (!(entity instanceof LivingEntity owner)) return;

        SkillAPI.getSkillsFrom(owner).getSkill(ShadeSkills.RONOVA.get()).ifPresent(instance -> {
            if (SkillUtils.isSkillToggled(instance)) RonovaSkillStealHandler.steal(owner, dead);
        });
    }

    private static void handleAutomaticSubordinateSoul(ServerLevel level, LivingEntity dead) {
        LivingEntity owner = findSubordinateOwner(dead);
        if (owner == null) return;
        // The owner must be within salvationRadius blocks and have Ronova toggled on for a soul to
        // be created.
        if (owner.distanceTo(dead) > RonovaConfigAccess.cfg().salvationRadius.get()) return;

        SkillAPI.getSkillsFrom(owner).getSkill(ShadeSkills.RONOVA.get()).ifPresent(instance -> {
            if (!SkillUtils.isSkillToggled(instance)) return;
            RonovaSoulHandler.create(level, owner, dead);
        });
    }

    private static void handleRonovaOwnerDeathPassive(LivingDeathEvent event, LivingEntity dead) {
        SkillAPI.getSkillsFrom(dead).getSkill(ShadeSkills.RONOVA.get()).ifPresent(instance -> {
            if (!SkillUtils.isSkillToggled(instance)) return;
            int extraLives = instance.getOrCreateTag().getInt("RonovaExtraLives");
            // With lives left and the option on, the death is cancelled and the entity returns at
            // a share of max health, at least 1, with configured invulnerability ticks. With the
            // option off, a positive count still leads to the true-death passive.
            if (extraLives > 0 && RonovaConfigAccess.cfg().allySacrificeExtraLivesEnabled.get()) {
                event.setCanceled(true);
                instance.getOrCreateTag().putInt("RonovaExtraLives", extraLives - 1);
                dead.setHealth(Math.max(
                        1.0F,
                        dead.getMaxHealth() * RonovaConfigAccess.cfg().extraLifeHealthRatio.get().floatValue()));
                dead.invulnerableTime = RonovaConfigAccess.cfg().extraLifeInvulnerabilityTicks.get();
                return;
            }
            triggerTrueDeathPassive(dead);
        });
    }

    private static void triggerTrueDeathPassive(LivingEntity dead) {
        MoreSkillsConfigs.RonovaConfig cfg = RonovaConfigAccess.cfg();
        if (!cfg.finalityBalanceTrueDeathEnabled.get()) return;
        // add returns false while this entity's passive is already running, stopping re-entry;
        // finally removes the UUID even if the call throws.
        if (!PASSIVE_FINALITY_RUNNING.add(dead.getUUID())) return;
        try {
            RonovaWorldEraseHandler.trueDeathPassive(
                    dead,
                    cfg.finalityBalanceRadius.get(),
                    cfg.finalityBalanceEraseBlocks.get(),
                    cfg.finalityBalanceInstantKill.get(),
                    cfg.finalityBalanceDamage.get());
        } finally {
            PASSIVE_FINALITY_RUNNING.remove(dead.getUUID());
        }
    }

    /**
     * All six effects share the field's duration and its current amp.
     */
    private static void applyTorment(LivingEntity target, int duration, int amp) {
        target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.INSANITY), duration, amp, false, false, true));
        target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.BURDEN), duration, amp, false, false, true));
        target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY), duration, amp, false, false, true));
        target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FEAR), duration, amp, false, false, true));
        target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.SPATIAL_BLOCKADE), duration, amp, false, false, true));
        target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.CORROSION), duration, amp, false, false, true));
    }

    private static boolean canSacrifice(LivingEntity owner, LivingEntity target) {
        // Self, players and dead entities are never eligible. Tamables must belong to this owner,
        // tamed horses qualify with no owner check, and any other entity qualifies only if it has
        // a custom name.
        if (target == owner || target instanceof Player || !target.isAlive()) return false;
        if (target instanceof TamableAnimal tamable) return tamable.isTame() && owner.getUUID().equals(tamable.getOwnerUUID());
        if (target instanceof AbstractHorse horse) return horse.isTamed();
        return target.hasCustomName();
    }

    private static LivingEntity findSubordinateOwner(LivingEntity dead) {
        // Tensura's subordinate owner is preferred, a vanilla tame owner is the fallback, and null
        // means no owner.
        LivingEntity tensuraOwner = SubordinateHelper.getSubordinateOwner(dead);
        if (tensuraOwner != null) return tensuraOwner;
        if (dead instanceof TamableAnimal tamable && tamable.getOwner() instanceof LivingEntity owner) return owner;
        return null;
    }
}
