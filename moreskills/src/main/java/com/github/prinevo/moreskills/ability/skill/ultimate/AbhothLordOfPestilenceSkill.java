/*
 * Defines an ultimate skill with four key-triggered modes and a passive tick, keeping most of its
 * state in a compound inside the player's persistent data. Pressing the key checks the mode's
 * cooldown and energy, then dispatches. Mode 0 records the active effects of nearby entities, or
 * of the user when sneaking, as points keyed by effect description id. Mode 2 reapplies up to ten
 * chosen stored effects to everything nearby and infects it; mode 3 trades health for temporary
 * slimes; mode 1 hands off to the fungus infection provider. Stored keys are turned back into
 * registry effects through a lazily built lookup table, and upgrade levels in the same compound
 * scale their duration and amplifier.
 */
package com.github.prinevo.moreskills.ability.skill.ultimate;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.fungus.FungusInfectionProvider;
import com.github.prinevo.moreskills.handler.AbhothPlagueHandler;
import com.github.prinevo.moreskills.util.SkillObtainmentHelper;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.entity.monster.MetalSlimeEntity;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.particle.TensuraParticleUtils;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.entity.MonsterEntityTypes;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

/**
 * Costs, cooldowns, radii, counts, sounds and particle settings all come from the shared config
 * object held in CONFIG, so tuning values live there rather than in this class.
 */
public class AbhothLordOfPestilenceSkill extends Skill {
    private static final MoreSkillsConfigs.AbhothLordOfPestilenceConfig CONFIG = MoreSkillsConfigs.GRAND.abhothLordOfPestilence;

    public AbhothLordOfPestilenceSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "textures/skill/ultimate/wip.png");
    }

    /**
     * Key of the compound in the player's persistent data; getOrCreateRoot fills it with effects,
     * workshop, upgrades and spent sub-compounds before any caller reads it.
     */
    public static final String TAG_ROOT = "tms_fungus_infection";
    /**
     * Sub-compound mapping an effect key to its accumulated point total, filled by the sweep in
     * storeEffectsFromTargets.
     */
    private static final String TAG_EFFECTS = "effects";
    /**
     * Sub-compound holding slot strings e0 to e9 that name the effects the catalyst uses, plus a
     * size entry written by auto-fill.
     */
    private static final String TAG_WORKSHOP = "workshop";

    /**
     * Game times of the last film placement and the last passive particle burst, kept in the skill
     * instance tag so the intervals carry over between ticks.
     */
    private static final String TAG_LAST_AURA = "abhoth_last_ooze_aura";
    private static final String TAG_LAST_VISUAL = "abhoth_last_visual";

    /**
     * Upper bound on workshop slots, used both when reading slots and when auto-filling them.
     */
    private static final int SLOT_COUNT = 10;

    /**
     * Cache from description id and registry id to effect holder, null until the first lookup;
     * volatile so a table published by one thread is seen fully built by others.
     */
    private static volatile Map<String, Holder<MobEffect>> EFFECT_BY_DESC = null;

    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath(
            "tensuramoreskills",
            "abhoth_lord_of_pestilence"
    );

    public double getDefaultAcquiringMagiculeCost() {
        return CONFIG.acquirementMagiculeCost.get();
    }

    public int getAcquirementMastery(LivingEntity entity) {
        return CONFIG.acquirementMastery.get();
    }

    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        return SkillObtainmentHelper.canAcquire(
                entity,
                CONFIG.acquirementMagiculeCost.get(),
                CONFIG.requiredSkillId.get(),
                CONFIG.requiredSkillMustBeMastered.get()
        );
    }

    /**
     * Mode 2 charges the ascended price while sneaking, reading the sneak state at the moment the
     * cost is asked for; any mode outside 0 to 3 costs nothing.
     */
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 0 -> CONFIG.epidemicSequencingSweepCost.get();
            case 1 -> CONFIG.mutationVaultCost.get();
            case 2 -> entity.isShiftKeyDown() ? CONFIG.fungalCatalystAscendedCost.get() : CONFIG.fungalCatalystCost.get();
            case 3 -> CONFIG.fleshyMiscreationsCost.get();
            default -> 0;
        };
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 4;
    }

    /**
     * Cycles through modes 0 to 3 with wrap-around: forward from 3 returns 0, reverse from 0
     * returns 3, matching the 4 reported by getModes.
     */
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        if (reverse) {
            return mode <= 0 ? 3 : mode - 1;
        } else {
            return mode >= 3 ? 0 : mode + 1;
        }
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 0 -> "abhoth_lord_of_pestilence.epidemic_sequencing_sweep";
            case 1 -> "abhoth_lord_of_pestilence.mutation_vault";
            case 2 -> "abhoth_lord_of_pestilence.fungal_catalyst";
            case 3 -> "abhoth_lord_of_pestilence.fleshy_miscreations";
            default -> super.getModeId(instance, mode);
        };
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Only the server-side player does any work; client copies return at once.
        if (!(entity instanceof ServerPlayer player) || !(player.level() instanceof ServerLevel level)) {
            return;
        }

        CompoundTag tag = instance.getOrCreateTag();
        long now = level.getGameTime();
        // A missing entry reads as 0, so the first tick after gaining the skill shows particles as
        // soon as game time exceeds the interval.
        long lastVisual = tag.getLong(TAG_LAST_VISUAL);
        if (now - lastVisual >= CONFIG.passiveVisualIntervalTicks.get()) {
            tag.putLong(TAG_LAST_VISUAL, now);
            // Flags the instance as changed so the new timestamp is kept with it.
            instance.markDirty();

            level.sendParticles(
                    ParticleTypes.ASH,
                    player.getX(),
                    player.getY() + 1.0D,
                    player.getZ(),
                    CONFIG.passiveAshParticles.get(),
                    CONFIG.passiveParticleXZ.get(),
                    CONFIG.passiveParticleY.get(),
                    CONFIG.passiveParticleXZ.get(),
                    CONFIG.passiveParticleSpeed.get()
            );
            level.sendParticles(
                    ParticleTypes.MYCELIUM,
                    player.getX(),
                    player.getY() + 0.35D,
                    player.getZ(),
                    CONFIG.passiveMyceliumParticles.get(),
                    CONFIG.passiveMyceliumXZ.get(),
                    CONFIG.passiveMyceliumY.get(),
                    CONFIG.passiveMyceliumXZ.get(),
                    CONFIG.passiveParticleSpeed.get()
            );
        }

        // The passive particles above run whether or not the skill is toggled; only the film below
        // needs the toggle and a combat check.
        if (!instance.isToggled()) {
            return;
        }

        if (!isInCombat(player)) {
            return;
        }

        long lastAura = tag.getLong(TAG_LAST_AURA);
        // The film is placed at most once per configured interval while combat lasts, for example
        // every 20 ticks if the interval is 20.
        if (now - lastAura >= CONFIG.oozeFilmIntervalTicks.get()) {
            tag.putLong(TAG_LAST_AURA, now);
            instance.markDirty();

            // Covers the 3 by 3 layer of blocks one below the player's block position, so the
            // blocks under the feet and their neighbours, each expiring at an absolute game time
            // of now plus the film duration.
            for (int x = -1; x <= 1; x++) {
                for (int z = -1; z <= 1; z++) {
                    AbhothPlagueHandler.placeFilm(
                            player,
                            player.blockPosition().offset(x, -1, z),
                            now + CONFIG.oozeFilmDurationTicks.get()
                    );
                }
            }

            level.sendParticles(
                    ParticleTypes.ASH,
                    player.getX(),
                    player.getY() + 0.05D,
                    player.getZ(),
                    CONFIG.oozeFilmAshParticles.get(),
                    CONFIG.oozeFilmParticleXZ.get(),
                    CONFIG.oozeFilmParticleY.get(),
                    CONFIG.oozeFilmParticleXZ.get(),
                    CONFIG.oozeFilmParticleSpeed.get()
            );
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.SLIME_SQUISH_SMALL, SoundSource.PLAYERS,
                    CONFIG.oozeFilmSoundVolume.get().floatValue(), CONFIG.oozeFilmSoundPitch.get().floatValue());
        }
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (!(entity instanceof ServerPlayer player) || !(player.level() instanceof ServerLevel level)) {
            return;
        }

        // A mode on cooldown is reported to the player and stops before the energy check; running
        // out of energy returns without any message.
        if (instance.onCoolDown(mode)) {
            player.displayClientMessage(Component.translatable("tensuramoreskills.skill.abhoth_lord_of_pestilence.cooldown"), true);
            return;
        }

        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
            return;
        }

        // For modes 0, 2 and 3 the cooldown is set whether or not the action succeeded, while a
        // mastery point is added only on success.
        switch (mode) {
            case 0 -> {
                boolean ok = epidemicSequencingSweep(player);
                if (ok) {
                    addMasteryPoint(instance, entity);
                }
                instance.setCoolDown(CONFIG.epidemicSequencingSweepCooldownTicks.get(), mode);
            }
            case 1 -> {
                FungusInfectionProvider.open(player);
                // Mode 1 uses fixed numbers rather than config values: 28 mycelium particles
                // spread 0.8 on each axis at speed 0.02.
                level.sendParticles(
                        ParticleTypes.MYCELIUM,
                        player.getX(),
                        player.getY() + 1.0D,
                        player.getZ(),
                        28,
                        0.8D,
                        0.8D,
                        0.8D,
                        0.02D
                );
                instance.setCoolDown(CONFIG.mutationVaultCooldownTicks.get(), mode);
            }
            case 2 -> {
                // Sneak state is read once so the same choice drives both the catalyst variant and
                // the cooldown length chosen for it.
                boolean crouch = player.isShiftKeyDown();
                boolean ok = fungalCatalyst(player, crouch);
                if (ok) {
                    addMasteryPoint(instance, entity);
                }
                instance.setCoolDown(crouch ? CONFIG.fungalCatalystAscendedCooldownTicks.get() : CONFIG.fungalCatalystCooldownTicks.get(), mode);
            }
            case 3 -> {
                boolean ok = fleshyMiscreations(player);
                if (ok) {
                    addMasteryPoint(instance, entity);
                }
                instance.setCoolDown(CONFIG.fleshyMiscreationsCooldownTicks.get(), mode);
            }
        }
    }

    private static boolean epidemicSequencingSweep(ServerPlayer player) {
        List<LivingEntity> targets;
        // Sneaking samples only the user's own effects; otherwise every other living entity in the
        // inflated bounding box is sampled, and the user is excluded.
        if (player.isShiftKeyDown()) {
            targets = List.of(player);
        } else {
            AABB box = player.getBoundingBox().inflate(CONFIG.epidemicSequencingSweepRadius.get());
            targets = player.level().getEntitiesOfClass(
                    LivingEntity.class,
                    box,
                    e -> e != player && e.isAlive()
            );
        }

        if (targets.isEmpty()) {
            player.sendSystemMessage(Component.translatable("tensuramoreskills.skill.abhoth_lord_of_pestilence.no_targets"));
            return false;
        }

        // Success needs at least one active effect among the targets, not just a target; targets
        // with no effects leave the total at 0 and produce the no-effects message.
        int gained = storeEffectsFromTargets(player, targets);
        if (gained <= 0) {
            player.sendSystemMessage(Component.translatable("tensuramoreskills.skill.abhoth_lord_of_pestilence.no_effects"));
            return false;
        }

        if (player.level() instanceof ServerLevel level) {
            TensuraParticleHelper.addServerParticlesAroundPos(
                    player.getRandom(),
                    level,
                    player.position().add(0.0D, 1.0D, 0.0D),
                    TensuraParticleUtils.getPoisonEffect(CONFIG.epidemicSequencingPoisonParticles.get()),
                    CONFIG.epidemicSequencingParticleRadius.get()
            );
            level.sendParticles(
                    ParticleTypes.ASH,
                    player.getX(),
                    player.getY() + 1.0D,
                    player.getZ(),
                    CONFIG.epidemicSequencingAshParticles.get(),
                    CONFIG.epidemicSequencingAshRadius.get(),
                    CONFIG.epidemicSequencingAshY.get(),
                    CONFIG.epidemicSequencingAshRadius.get(),
                    CONFIG.epidemicSequencingAshSpeed.get()
            );
        }

        player.sendSystemMessage(Component.translatable(
                "tensuramoreskills.skill.abhoth_lord_of_pestilence.sweep_success",
                gained
        ));
        return true;
    }

    /**
     * Adds the configured points per active effect to that effect's description-id entry and sums
     * them for the return value. With 1 point per effect and two poisoned targets, the poison
     * entry rises by 2 and 2 is returned; the same effect on several targets stacks on one key.
     */
    private static int storeEffectsFromTargets(ServerPlayer player, List<LivingEntity> targets) {
        int gained = 0;
        CompoundTag root = getOrCreateRoot(player);
        // getOrCreateRoot guarantees this sub-compound exists, so the returned tag is the live
        // child of root being edited.
        CompoundTag map = root.getCompound(TAG_EFFECTS);

        for (LivingEntity target : targets) {
            for (MobEffectInstance inst : target.getActiveEffects()) {
                String key = inst.getEffect().value().getDescriptionId();
                map.putInt(key, map.getInt(key) + CONFIG.epidemicSequencingPointsPerEffect.get());
                gained += CONFIG.epidemicSequencingPointsPerEffect.get();
            }
        }

        root.put(TAG_EFFECTS, map);
        // Writing root back to the player is what keeps it when no compound existed before,
        // because a missing compound reads as a fresh tag not attached to the player.
        player.getPersistentData().put(TAG_ROOT, root);
        return gained;
    }

    private static boolean fungalCatalyst(ServerPlayer player, boolean crouch) {
        // An empty workshop falls back to filling slots from stored effects; if both are empty the
        // catalyst stops before touching any entity or playing effects.
        List<String> chosen = getWorkshopEffects(player);
        if (chosen.isEmpty()) {
            chosen = autoFillWorkshopFromStored(player);
        }

        if (chosen.isEmpty()) {
            player.sendSystemMessage(Component.translatable("tensuramoreskills.skill.fungus_infection.no_workshop"));
            return false;
        }

        double radius = crouch ? CONFIG.fungalCatalystAscendedRadius.get() : CONFIG.fungalCatalystRadius.get();
        AABB box = player.getBoundingBox().inflate(radius);
        List<LivingEntity> targets = player.level().getEntitiesOfClass(
                LivingEntity.class,
                box,
                e -> e != player && e.isAlive()
        );

        int applied = 0;

        // The ascended form first applies every chosen effect to the user with the ascended
        // duration and bonus, then boosts the user's own beneficial effects and grants
        // regeneration and magicules.
        if (crouch) {
            for (String key : chosen) {
                if (applyStoredEffect(player, player, key,
                        CONFIG.fungalCatalystAscendedEffectDurationTicks.get(), CONFIG.fungalCatalystAscendedBonusAmplifier.get())) {
                    applied++;
                }
            }
            boostSelfEffects(player);
        }

        // Each target gets every chosen effect, each counted in applied only when its key
        // resolves; infection is applied to every target even if none of its effects resolved.
        for (LivingEntity target : targets) {
            for (String key : chosen) {
                if (applyStoredEffect(
                        player,
                        target,
                        key,
                        crouch ? CONFIG.fungalCatalystAscendedEffectDurationTicks.get()
                                : CONFIG.fungalCatalystEffectDurationTicks.get(),
                        crouch ? CONFIG.fungalCatalystAscendedBonusAmplifier.get()
                                : CONFIG.fungalCatalystBonusAmplifier.get()
                )) {
                    applied++;
                }
            }

            AbhothPlagueHandler.infect(
                    player,
                    target,
                    crouch ? CONFIG.fungalCatalystAscendedInfectionDurationTicks.get()
                            : CONFIG.fungalCatalystInfectionDurationTicks.get(),
                    true
            );
        }

        if (player.level() instanceof ServerLevel level) {
            // Particle spread scales with the radius used, so the ascended form's larger radius
            // widens the cloud by the same multiplier.
            level.sendParticles(
                    ParticleTypes.ASH,
                    player.getX(),
                    player.getY() + 0.7D,
                    player.getZ(),
                    crouch ? CONFIG.fungalCatalystAscendedAshParticles.get() : CONFIG.fungalCatalystAshParticles.get(),
                    radius * CONFIG.fungalCatalystAshRadiusMultiplier.get(),
                    CONFIG.fungalCatalystAshY.get(),
                    radius * CONFIG.fungalCatalystAshRadiusMultiplier.get(),
                    CONFIG.fungalCatalystAshSpeed.get()
            );
            level.sendParticles(
                    ParticleTypes.MYCELIUM,
                    player.getX(),
                    player.getY() + 0.25D,
                    player.getZ(),
                    crouch ? CONFIG.fungalCatalystAscendedMyceliumParticles.get() : CONFIG.fungalCatalystMyceliumParticles.get(),
                    radius * CONFIG.fungalCatalystMyceliumRadiusMultiplier.get(),
                    CONFIG.fungalCatalystMyceliumY.get(),
                    radius * CONFIG.fungalCatalystMyceliumRadiusMultiplier.get(),
                    CONFIG.fungalCatalystMyceliumSpeed.get()
            );
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS,
                    crouch ? CONFIG.fungalCatalystAscendedSoundVolume.get().floatValue()
                            : CONFIG.fungalCatalystSoundVolume.get().floatValue(),
                    CONFIG.fungalCatalystSoundPitch.get().floatValue());
        }

        player.sendSystemMessage(Component.translatable(
                "tensuramoreskills.skill.abhoth_lord_of_pestilence.catalyst_success",
                applied
        ));
        // The ascended form always counts as a success because its self-boost runs
        // unconditionally; the normal form needs at least one effect applied.
        return applied > 0 || crouch;
    }

    private static boolean fleshyMiscreations(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) {
            return false;
        }

        // Health at or below the configured minimum refuses the cast before any health is taken or
        // slime spawned.
        if (player.getHealth() <= CONFIG.fleshyMiscreationsMinimumHealth.get().floatValue()) {
            player.sendSystemMessage(Component.translatable("tensuramoreskills.skill.abhoth_lord_of_pestilence.too_weak"));
            return false;
        }

        // The sacrifice is a share of current health but never below the configured minimum: with
        // 20 health, a ratio of 0.25 and a minimum of 4, max(4, 5) takes 5 and leaves 15.
        float sacrifice = Math.max(
                CONFIG.fleshyMiscreationsMinimumSacrifice.get().floatValue(),
                player.getHealth() * CONFIG.fleshyMiscreationsHealthSacrificeRatio.get().floatValue()
        );
        // Health never drops below 1 from this cost: with 3 health and a sacrifice of 4, the
        // result is max(1, -1), so 1.
        player.setHealth(Math.max(1.0F, player.getHealth() - sacrifice));

        for (int i = 0; i < CONFIG.fleshyMiscreationsSpawnCount.get(); i++) {
            MetalSlimeEntity slime = new MetalSlimeEntity(MonsterEntityTypes.METAL_SLIME.get(), level);
            // Even indices spawn at plus the spread on X and odd ones at minus the spread, so with
            // more than two slimes several share the same spot.
            slime.moveTo(
                    player.getX() + (i % 2 == 0 ? CONFIG.fleshyMiscreationsSpawnSpread.get() : -CONFIG.fleshyMiscreationsSpawnSpread.get()),
                    player.getY(),
                    player.getZ(),
                    player.getYRot(),
                    0.0F
            );

            slime.setSize(CONFIG.fleshyMiscreationsSlimeSize.get(), true);
            // Marks the slime so it does not despawn naturally, letting the stored expiry time
            // govern its lifetime instead.
            slime.setPersistenceRequired();
            slime.setCustomName(Component.translatable("tensuramoreskills.entity.abhoth_miscreation"));
            // Each slime carries its owner's UUID, an absolute expiry game time of now plus the
            // configured lifetime, and a marker flag in its persistent data.
            slime.getPersistentData().putUUID("tms_abhoth_owner", player.getUUID());
            slime.getPersistentData().putLong("tms_abhoth_expire", level.getGameTime() + CONFIG.fleshyMiscreationsLifetimeTicks.get());
            slime.getPersistentData().putBoolean("tms_abhoth_miscreation", true);
            level.addFreshEntity(slime);
        }

        level.sendParticles(
                ParticleTypes.ITEM_SLIME,
                player.getX(),
                player.getY() + 0.7D,
                player.getZ(),
                CONFIG.fleshyMiscreationsParticles.get(),
                CONFIG.fleshyMiscreationsParticleXZ.get(),
                CONFIG.fleshyMiscreationsParticleY.get(),
                CONFIG.fleshyMiscreationsParticleXZ.get(),
                CONFIG.fleshyMiscreationsParticleSpeed.get()
        );
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.SLIME_BLOCK_BREAK, SoundSource.PLAYERS,
                CONFIG.fleshyMiscreationsSoundVolume.get().floatValue(), CONFIG.fleshyMiscreationsSoundPitch.get().floatValue());
        return true;
    }

    public static boolean applyStoredEffect(ServerPlayer owner, LivingEntity target, String key, int baseDuration, int bonusAmplifier) {
        // Keys that match no registered effect are skipped and reported as not applied, which
        // keeps the catalyst's applied count accurate.
        Holder<MobEffect> holder = resolveEffectByDescId(key);
        if (holder == null) {
            return false;
        }

        int durationLevel = getUpgradeDur(owner, key);
        int amplifierLevel = getUpgradeAmp(owner, key);

        // Duration grows linearly with the upgrade level and is floored: base 200, 0.25 per level
        // and level 2 give 200 * 1.5 = 300, unless the configured minimum is higher.
        int duration = Math.max(
                CONFIG.storedEffectMinimumDurationTicks.get(),
                (int) (baseDuration * (1.0D + CONFIG.storedEffectDurationMultiplierPerUpgrade.get() * durationLevel))
        );
        // Negative sums clamp to 0, so a bonus of -1 with no amplifier upgrades still gives level
        // 0.
        int amplifier = Math.max(0, amplifierLevel + bonusAmplifier);

        // The new instance is non-ambient with particles hidden but its icon shown.
        target.addEffect(new MobEffectInstance(holder, duration, amplifier, false, false, true));
        return true;
    }

    /**
     * Reads slots e0 to e9 in order and skips empty strings, so gaps between slots are allowed;
     * keys are returned without checking that they resolve.
     */
    public static List<String> getWorkshopEffects(ServerPlayer player) {
        CompoundTag root = getOrCreateRoot(player);
        CompoundTag workshop = root.getCompound(TAG_WORKSHOP);
        List<String> out = new ArrayList<>();

        for (int i = 0; i < SLOT_COUNT; i++) {
            String key = workshop.getString("e" + i);
            if (!key.isEmpty()) {
                out.add(key);
            }
        }
        return out;
    }

    /**
     * Fills the workshop from stored effect keys and returns them; an empty effects compound
     * returns an empty list and writes nothing.
     */
    private static List<String> autoFillWorkshopFromStored(ServerPlayer player) {
        CompoundTag root = getOrCreateRoot(player);
        CompoundTag effects = root.getCompound(TAG_EFFECTS);
        if (effects.isEmpty()) {
            return List.of();
        }

        List<String> keys = new ArrayList<>(effects.getAllKeys());
        // Case-insensitive sorting makes the choice deterministic: when more than ten effects are
        // stored, the first ten resolvable keys in this order are used.
        keys.sort(String::compareToIgnoreCase);

        CompoundTag workshop = root.getCompound(TAG_WORKSHOP);
        List<String> out = new ArrayList<>();

        for (String key : keys) {
            if (out.size() >= SLOT_COUNT) {
                break;
            }
            // Keys that match no registered effect are skipped so they never take a slot.
            if (resolveEffectByDescId(key) == null) {
                continue;
            }

            // Slot indices come from the count placed so far, so filled slots are always
            // contiguous from e0 even when keys are skipped.
            workshop.putString("e" + out.size(), key);
            out.add(key);
        }

        // Records how many slots were filled; getWorkshopEffects does not read this entry.
        workshop.putInt("size", out.size());
        root.put(TAG_WORKSHOP, workshop);
        player.getPersistentData().put(TAG_ROOT, root);
        return out;
    }

    private static void boostSelfEffects(ServerPlayer player) {
        // Iterates over a copy because addEffect changes the player's active effect collection
        // while the loop runs.
        List<MobEffectInstance> copy = new ArrayList<>(player.getActiveEffects());
        for (MobEffectInstance inst : copy) {
            if (inst.getEffect().value().getCategory() == MobEffectCategory.BENEFICIAL) {
                // Beneficial effects are extended and floored: 100 ticks left plus a 200-tick
                // extension gives 300, unless the minimum duration is larger.
                int duration = Math.max(
                        inst.getDuration() + CONFIG.ascendedSelfEffectExtensionTicks.get(),
                        CONFIG.ascendedSelfEffectMinimumDurationTicks.get()
                );
                // The amplifier is raised by the configured bonus but capped at 255; the other
                // flags of the existing instance are copied over.
                int amplifier = Math.min(255, inst.getAmplifier() + CONFIG.ascendedSelfEffectAmplifierBonus.get());
                player.addEffect(new MobEffectInstance(inst.getEffect(), duration, amplifier, inst.isAmbient(), inst.isVisible(), inst.showIcon()));
            }
        }

        // Self-regeneration and magicule regeneration are granted every time, independent of which
        // effects the user already had.
        player.addEffect(new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.SELF_REGENERATION),
                CONFIG.ascendedSelfRegenerationDurationTicks.get(),
                CONFIG.ascendedSelfRegenerationAmplifier.get(),
                false,
                false,
                true
        ));
        player.addEffect(new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_REGENERATION),
                CONFIG.ascendedMagiculeRegenerationDurationTicks.get(),
                CONFIG.ascendedMagiculeRegenerationAmplifier.get(),
                false,
                false,
                true
        ));
        EnergyHelper.gainMagicule(player, CONFIG.ascendedMagiculeGain.get(), EnergyHelper.GainType.NORMAL);
    }

    private static boolean isInCombat(ServerPlayer player) {
        // Combat is detected if the last attacker or last mob hit is alive and closer than the
        // configured squared distance, so a config value of 256 means 16 blocks.
        if (player.getLastHurtByMob() != null
                && player.getLastHurtByMob().isAlive()
                && player.distanceToSqr(player.getLastHurtByMob()) < CONFIG.combatRecentTargetMaxDistanceSqr.get()) {
            return true;
        }
        if (player.getLastHurtMob() != null
                && player.getLastHurtMob().isAlive()
                && player.distanceToSqr(player.getLastHurtMob()) < CONFIG.combatRecentTargetMaxDistanceSqr.get()) {
            return true;
        }

        // Failing both checks, any living non-allied entity near the player also counts as combat,
        // even one that has not fought.
        AABB box = player.getBoundingBox().inflate(CONFIG.combatNearbyRadius.get());
        List<LivingEntity> nearby = player.level().getEntitiesOfClass(
                LivingEntity.class,
                box,
                e -> e != player && e.isAlive() && !e.isAlliedTo(player)
        );
        return !nearby.isEmpty();
    }

    /**
     * Returns the player's compound with all four sub-compounds present; it stays detached from
     * the player unless a caller puts it back, as the sweep and auto-fill do.
     */
    private static CompoundTag getOrCreateRoot(ServerPlayer player) {
        CompoundTag root = player.getPersistentData().getCompound(TAG_ROOT);
        if (!root.contains(TAG_EFFECTS)) {
            root.put(TAG_EFFECTS, new CompoundTag());
        }
        if (!root.contains(TAG_WORKSHOP)) {
            root.put(TAG_WORKSHOP, new CompoundTag());
        }
        if (!root.contains("upgrades")) {
            root.put("upgrades", new CompoundTag());
        }
        if (!root.contains("spent")) {
            root.put("spent", new CompoundTag());
        }
        return root;
    }

    private static int getUpgradeDur(ServerPlayer player, String key) {
        CompoundTag root = getOrCreateRoot(player);
        CompoundTag upgrades = root.getCompound("upgrades");
        CompoundTag entry = upgrades.getCompound(key);
        // A missing upgrade entry reads as 0, so an effect with no duration upgrades keeps its
        // base duration.
        return entry.getInt("dur");
    }

    private static int getUpgradeAmp(ServerPlayer player, String key) {
        CompoundTag root = getOrCreateRoot(player);
        CompoundTag upgrades = root.getCompound("upgrades");
        CompoundTag entry = upgrades.getCompound(key);
        // A missing entry reads as 0, so only the catalyst's bonus amplifier applies to an effect
        // with no amplifier upgrades.
        return entry.getInt("amp");
    }

    // Lookup by description id or registry id; the table is built lazily on first use.
    private static Holder<MobEffect> resolveEffectByDescId(String descId) {
        if (descId == null || descId.isEmpty()) {
            return null;
        }

        // Reads the volatile field once so the null check and the lookup use the same table.
        Map<String, Holder<MobEffect>> map = EFFECT_BY_DESC;
        // If two callers race on first use, each builds its own table from the registry and the
        // last assignment is kept.
        if (map == null) {
            HashMap<String, Holder<MobEffect>> built = new HashMap<>();
            for (MobEffect effect : BuiltInRegistries.MOB_EFFECT) {
                Holder<MobEffect> holder = BuiltInRegistries.MOB_EFFECT.wrapAsHolder(effect);
                // Both the description id and the registry id string map to the same holder, so a
                // workshop slot may name an effect either way.
                built.put(effect.getDescriptionId(), holder);

                ResourceLocation id = BuiltInRegistries.MOB_EFFECT.getKey(effect);
                if (id != null) {
                    built.put(id.toString(), holder);
                }
            }
            EFFECT_BY_DESC = built;
            map = built;
        }

        // An unknown key returns null, which every caller here treats as an effect to skip.
        return map.get(descId);
    }
}
