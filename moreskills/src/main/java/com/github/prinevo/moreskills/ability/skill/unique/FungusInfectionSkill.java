/*
 * Lets a player record the status effects they observe, choose some of them into workshop slots,
 * and cast those effects on themselves or on nearby creatures, while a toggled aura paralyses
 * everything around them. Most state lives in one compound under TAG_ROOT in the player's
 * persistent data: analyze counts, workshop slots, per-effect upgrades and spent amounts. The only
 * state in the skill instance's own tag is the aura's last pulse time. A key press picks a branch
 * by mode: analyze, open the workshop UI through FungusInfectionProvider, configure or clear the
 * slots, or spread. The public static accessors let the UI and the network snapshot read and edit
 * the same compound.
 */
package com.github.prinevo.moreskills.ability.skill.unique;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.fungus.FungusInfectionProvider;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.particle.TensuraParticleUtils;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Effects are stored by description id rather than registry key, so every cast converts the id
 * back into a holder through resolveEffectByDescId.
 */
public class FungusInfectionSkill extends Skill {
    /**
     * hasMastered uses this id to find this skill's instance in the player's skill storage.
     */
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "fungus_infection");

    /**
     * Root key inside the player's persistent data, under which the compound with the effects,
     * workshop, upgrades and spent subtags is kept.
     */
    public static final String TAG_ROOT = "tms_fungus_infection";
    private static final String TAG_EFFECTS = "effects";
    private static final String TAG_WORKSHOP = "workshop";
    private static final String TAG_UPGRADES = "upgrades"; // per effect: map of descId -> {dur:int, amp:int}
    private static final String TAG_SPENT = "spent";       // per effect: map of descId -> int

    // aura tracking
    private static final String TAG_LAST_AURA = "fungus_last_aura";

    public FungusInfectionSkill() {
        super(SkillType.UNIQUE);
    }

    /**
     * Every tunable is read through this on each use, so config changes take effect on the next
     * call without caching.
     */
    private static MoreSkillsConfigs.FungusInfectionConfig cfg() {
        return MoreSkillsConfigs.GRAND.fungusInfection;
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "textures/skill/unique/fungus.png");
    }

    public double getDefaultAcquiringMagiculeCost() {
        return cfg().obtainCost.get();
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        // Must stay in step with nextMode, which wraps within 0..3, and with the four ids in
        // getModeId.
        return 4;
    }

    /**
     * Cycles through the four modes with wraparound; for example, forward from 3 gives 0 and
     * reverse from 0 gives 3.
     */
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int current, boolean reverse) {
        if (reverse) return current <= 0 ? 3 : current - 1;
        return current >= 3 ? 0 : current + 1;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 0 -> "fungus_infection.analyze";
            case 1 -> "fungus_infection.workshop";
            case 2 -> "fungus_infection.configure";
            case 3 -> "fungus_infection.spread";
            default -> super.getModeId(instance, mode);
        };
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    /**
     * Does work only while toggled and only on a server player, and does two independent things: a
     * rate-limited aura pulse and a periodic particle display whose size grows with the number of
     * stored effects.
     */
    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (!instance.isToggled()) return;
        if (!(entity instanceof ServerPlayer player)) return;
        if (!(player.level() instanceof ServerLevel serverLevel)) return;

        CompoundTag data = instance.getOrCreateTag();
        long now = serverLevel.getGameTime();
        // An absent key reads as 0, so the first pulse fires as soon as the game time reaches the
        // interval.
        long last = data.getLong(TAG_LAST_AURA);
        // With an interval of 40 and a last pulse at 100, tick 139 skips and tick 140 fires; the
        // new time is saved before any effects are applied, so one pulse happens per interval.
        if (now - last >= cfg().auraApplyEveryTicks.get()) {
            data.putLong(TAG_LAST_AURA, now);
            instance.markDirty();

            double radius = cfg().auraRadius.get();
            AABB box = player.getBoundingBox().inflate(radius);
            // Excludes the owner and dead entities, so the owner never paralyses themselves.
            List<LivingEntity> nearby = serverLevel.getEntitiesOfClass(LivingEntity.class, box,
                    e -> e != player && e.isAlive());

            for (LivingEntity victim : nearby) {
                // paralysis
                victim.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS),
                        cfg().auraParalysisTicks.get(), cfg().auraParalysisAmplifier.get(), false, false, true));

                // poison particles
                TensuraParticleHelper.addServerParticlesAroundPos(
                        player.getRandom(),
                        serverLevel,
                        victim.position().add(0, victim.getBbHeight() * 0.5, 0),
                        TensuraParticleUtils.getPoisonEffect(cfg().auraPoisonParticlesVictim.get()),
                        0.8
                );

                // mushrooms on ground at feet
                BlockPos feet = BlockPos.containing(victim.getX(), victim.getY(), victim.getZ());
                tryPlaceMushroomPatch(serverLevel, feet, cfg().auraMushroomPatchAttemptsVictim.get());
            }

            // aura emits poison particles around player
            TensuraParticleHelper.addServerParticlesAroundPos(
                    player.getRandom(),
                    serverLevel,
                    player.position().add(0, 1.0, 0),
                    TensuraParticleUtils.getPoisonEffect(cfg().auraPoisonParticlesOwner.get()),
                    1.2
            );

            // passive mushrooms near player even without victims
            tryPlaceMushroomPatch(serverLevel, player.blockPosition(), cfg().auraMushroomPatchAttemptsOwner.get());

            // mastery growth on each aura pulse
            addMasteryPoint(instance, entity);
        }

        // storage grows visual impact
        if (now % cfg().storedAuraVisualIntervalTicks.get() == 0) {
            // readRoot adds no default subtags, so a player who never analyzed gets an empty
            // effects compound and a count of 0.
            CompoundTag root = readRoot(player);
            int unique = root.getCompound(TAG_EFFECTS).getAllKeys().size();
            if (unique > 0) {
                // With a base of 6, 3 per effect, a cap of 30 and 5 stored effects, the particle
                // count is min(30, 6 + 15) = 21.
                int targets = Math.min(cfg().storedAuraVisualMaxParticles.get(), cfg().storedAuraVisualBaseParticles.get() + unique * cfg().storedAuraVisualParticlesPerEffect.get());
                TensuraParticleHelper.addServerParticlesAroundPos(
                        player.getRandom(),
                        serverLevel,
                        player.position().add(0, 1.0, 0),
                        TensuraParticleUtils.getPoisonEffect(targets),
                        0.9
                );
            }
        }
    }

    /**
     * Each mode has its own cooldown, and every branch sets it whether or not the action
     * succeeded; any mode other than 0, 1 or 2 is handled as spread.
     */
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (!(entity instanceof ServerPlayer player)) return;
        if (!(player.level() instanceof ServerLevel serverLevel)) return;

        if (instance.onCoolDown(mode)) {
            player.displayClientMessage(Component.translatable("tensuramoreskills.skill.fungus_infection.cooldown"), true);
            return;
        }

        // A successful analysis grants a mastery point and shows particles around the owner, in
        // addition to those analyzeEffect shows around the target.
        if (mode == 0) {
            boolean ok = analyzeEffect(player);
            if (ok) {
                addMasteryPoint(instance, entity);
                TensuraParticleHelper.addServerParticlesAroundPos(
                        player.getRandom(),
                        serverLevel,
                        player.position().add(0, 1.0, 0),
                        TensuraParticleUtils.getPoisonEffect(cfg().analyzePoisonParticles.get()),
                        0.8
                );
            }
            instance.setCoolDown(cfg().analyzeCooldownTicks.get(), mode);
            return;
        }

        if (mode == 1) {
            // open workshop UI
            FungusInfectionProvider.open(player);
            TensuraParticleHelper.addServerParticlesAroundPos(
                    player.getRandom(),
                    serverLevel,
                    player.position().add(0, 1.0, 0),
                    TensuraParticleUtils.getPoisonEffect(14),
                    0.6
            );
            instance.setCoolDown(cfg().workshopCooldownTicks.get(), mode);
            return;
        }

        // Configure also reports success when slots are already filled, so pressing it again still
        // grants mastery and places mushrooms.
        if (mode == 2) {
            // Shift+mode2 shortcut: clear workshop
            boolean ok = player.isShiftKeyDown() ? clearWorkshop(player) : ensureWorkshopConfigured(player, instance.isMastered(player));
            if (ok) {
                addMasteryPoint(instance, entity);
                TensuraParticleHelper.addServerParticlesAroundPos(
                        player.getRandom(),
                        serverLevel,
                        player.position().add(0, 1.0, 0),
                        TensuraParticleUtils.getPoisonEffect(20),
                        0.9
                );
                tryPlaceMushroomPatch(serverLevel, player.blockPosition(), 1);
            }
            instance.setCoolDown(cfg().configureCooldownTicks.get(), mode);
            return;
        }

        // mode 3: spread curse
        boolean ok = spreadCurse(player, instance.isMastered(player));
        if (ok) {
            addMasteryPoint(instance, entity);
        }
        instance.setCoolDown(cfg().spreadCooldownTicks.get(), mode);
    }

    /**
     * Picks the owner when sneaking, otherwise the looked-at living entity, then records one of
     * its active effects. Suppose a target has Speed, already counted twice, and Poison, never
     * stored. Poison is chosen, stored with count 1 and reported as new. With only Speed active,
     * the count becomes 3 and the repeat message shows 3.
     */
    private static boolean analyzeEffect(ServerPlayer owner) {
        LivingEntity target;
        if (owner.isShiftKeyDown()) {
            target = owner;
        } else {
            Entity direct = getTarget(owner);
            if (!(direct instanceof LivingEntity le)) {
                owner.sendSystemMessage(Component.translatable("tensuramoreskills.skill.fungus_infection.analyze_fail"));
                return false;
            }
            target = le;
        }

        // active effects only
        if (target.getActiveEffects().isEmpty()) {
            owner.sendSystemMessage(Component.translatable("tensuramoreskills.skill.fungus_infection.analyze_empty"));
            return false;
        }

        // Writing the root back into persistent data at the end keeps the change even when no root
        // existed yet and this tag was a fresh one.
        CompoundTag tag = getOrCreateRoot(owner);
        CompoundTag effects = tag.getCompound(TAG_EFFECTS);

        // candidates: effects not yet stored are preferred, already stored ones are the fallback
        List<MobEffectInstance> unknownCandidates = new ArrayList<>();
        List<MobEffectInstance> strongerOrEqualCandidates = new ArrayList<>();
        for (MobEffectInstance inst : target.getActiveEffects()) {
            String key = inst.getEffect().value().getDescriptionId();
            if (!effects.contains(key)) {
                unknownCandidates.add(inst);
            } else {
                strongerOrEqualCandidates.add(inst);
            }
        }

        MobEffectInstance chosen;
        boolean chosenIsUnknown;
        if (!unknownCandidates.isEmpty()) {
            // Among several unknown effects, the choice is uniform at random, so a single analysis
            // records exactly one effect.
            chosen = unknownCandidates.get(owner.getRandom().nextInt(unknownCandidates.size()));
            chosenIsUnknown = true;
        } else {
            // every active effect is already stored: pick one at random to count again
            chosen = strongerOrEqualCandidates.get(owner.getRandom().nextInt(strongerOrEqualCandidates.size()));
            chosenIsUnknown = false;
        }

        String key = chosen.getEffect().value().getDescriptionId();
        int newCount = effects.getInt(key) + 1;
        effects.putInt(key, newCount);
        tag.put(TAG_EFFECTS, effects);
        owner.getPersistentData().put(TAG_ROOT, tag);

        if (owner.level() instanceof ServerLevel) {
            TensuraParticleHelper.addServerParticlesAroundPos(
                    owner.getRandom(),
                    (ServerLevel) owner.level(),
                    target.position().add(0, target.getBbHeight() * 0.5, 0),
                    TensuraParticleUtils.getPoisonEffect(cfg().analyzePoisonParticles.get()),
                    0.75
            );
            tryPlaceMushroomPatch((ServerLevel) owner.level(), target.blockPosition(), cfg().analyzeMushroomPatchAttempts.get());
        }

        if (chosenIsUnknown) {
            owner.sendSystemMessage(Component.translatable("tensuramoreskills.skill.fungus_infection.analyze_ok",
                    Component.translatable(key)));
        } else {
            owner.sendSystemMessage(Component.translatable("tensuramoreskills.skill.fungus_infection.analyze_repeat",
                    Component.translatable(key), newCount));
        }
        return true;
    }

    /**
     * Returns at once if any slot is already filled, so existing choices are never overwritten
     * here. Otherwise it fills slots e0, e1, and so on with stored ids in case-insensitive order,
     * up to a cap that depends on mastery. With 5 stored ids and a cap of 3, the first three
     * alphabetically fill e0..e2 and size becomes 3.
     */
    private static boolean ensureWorkshopConfigured(ServerPlayer owner, boolean mastered) {
        CompoundTag tag = getOrCreateRoot(owner);
        CompoundTag workshop = tag.getCompound(TAG_WORKSHOP);
        int currentSize = workshop.getInt("size");
        if (currentSize > 0) {
            owner.sendSystemMessage(Component.translatable("tensuramoreskills.skill.fungus_infection.workshop_ready", currentSize));
            return true;
        }

        CompoundTag effects = tag.getCompound(TAG_EFFECTS);
        if (effects.isEmpty()) {
            owner.sendSystemMessage(Component.translatable("tensuramoreskills.skill.fungus_infection.no_stored"));
            // No stored effects is the only failure case; the cooldown is still applied by the
            // caller.
            return false;
        }

        Set<String> keys = effects.getAllKeys();
        List<String> keyList = new ArrayList<>(keys);
        keyList.sort(String::compareToIgnoreCase);

        int cap = mastered ? cfg().workshopLimitMastered.get() : cfg().workshopLimitNormal.get();

        CompoundTag newWorkshop = new CompoundTag();
        int slot = 0;
        for (String k : keyList) {
            if (slot >= cap) break;
            newWorkshop.putString("e" + slot, k);
            slot++;
        }
        newWorkshop.putInt("size", slot);
        tag.put(TAG_WORKSHOP, newWorkshop);
        owner.getPersistentData().put(TAG_ROOT, tag);
        owner.sendSystemMessage(Component.translatable("tensuramoreskills.skill.fungus_infection.workshop_set", slot));
        return true;
    }

    private static boolean clearWorkshop(ServerPlayer owner) {
        CompoundTag tag = getOrCreateRoot(owner);
        // Replacing the whole compound drops every eN key along with the size, so spreadCurse will
        // find no slots afterwards.
        CompoundTag newWorkshop = new CompoundTag();
        newWorkshop.putInt("size", 0);
        tag.put(TAG_WORKSHOP, newWorkshop);
        owner.getPersistentData().put(TAG_ROOT, tag);
        owner.sendSystemMessage(Component.translatable("tensuramoreskills.skill.fungus_infection.workshop_cleared"));
        return true;
    }

    /**
     * Builds the list of cast candidates from slots e0 up to the cap, skipping empty ones; the
     * stored size is not consulted. The same id can sit in several slots and then appears several
     * times in the list, which raises its chance per roll. Each of the count rolls picks one id
     * uniformly from that list.
     */
    private static boolean spreadCurse(ServerPlayer owner, boolean mastered) {
        CompoundTag tag = getOrCreateRoot(owner);
        CompoundTag workshop = tag.getCompound(TAG_WORKSHOP);

        // With the Abhoth skill, the slot count comes from getWorkshopLimit, which gives 10;
        // otherwise it comes from the same mastery-based config as configuring.
        int cap = hasAbhoth(owner) ? getWorkshopLimit(owner) : (mastered ? cfg().workshopLimitMastered.get() : cfg().workshopLimitNormal.get());

        List<String> weightedKeys = new ArrayList<>();
        for (int i = 0; i < cap; i++) {
            String k = workshop.getString("e" + i);
            if (!k.isEmpty()) weightedKeys.add(k);
        }

        if (weightedKeys.isEmpty()) {
            owner.sendSystemMessage(Component.translatable("tensuramoreskills.skill.fungus_infection.no_workshop"));
            return false;
        }

        int count = mastered ? cfg().spreadCountMastered.get() : cfg().spreadCountNormal.get();

        int applied = 0;
        if (owner.isShiftKeyDown()) {
            // applies to owner (no range required)
            for (int i = 0; i < count; i++) {
                String k = weightedKeys.get(owner.getRandom().nextInt(weightedKeys.size()));
                Holder<MobEffect> holder = resolveEffectByDescId(k);

                int durUpg = getUpgradeDur(owner, k);
                int ampUpg = getUpgradeAmp(owner, k);

                // nextInt needs a positive bound, so the random-range setting must be at least 1.
                // A minimum of 200 with a range of 100 gives 200..299 ticks.
                int baseDur = cfg().spreadSelfBaseDurationMin.get() + owner.getRandom().nextInt(cfg().spreadSelfBaseDurationRandom.get());
                // With 0.25 per upgrade and 2 duration upgrades, the factor is 1.5, so a base of
                // 240 becomes 360; the configured minimum is then enforced.
                int dur = Math.max(cfg().spreadSelfMinimumDuration.get(), (int) (baseDur * (1.0 + cfg().spreadDurationPerUpgrade.get() * durUpg)));
                // The amplifier comes only from upgrades and is floored at 0, so a negative stored
                // value casts at level I.
                int amp = Math.max(0, ampUpg);

                owner.addEffect(new MobEffectInstance(holder, dur, amp, false, false, true));
                applied++;
            }
            if (owner.level() instanceof ServerLevel serverLevel) {
                TensuraParticleHelper.addServerParticlesAroundPos(
                        owner.getRandom(),
                        serverLevel,
                        owner.position().add(0, 1.0, 0),
                        TensuraParticleUtils.getPoisonEffect(cfg().spreadSelfPoisonParticles.get()),
                        1.25
                );
                tryPlaceMushroomPatch(serverLevel, owner.blockPosition(), cfg().spreadMushroomPatchAttempts.get());
            }

            owner.sendSystemMessage(Component.translatable("tensuramoreskills.skill.fungus_infection.spread_applied", applied));
            return true;
        } else {
            // Candidates are gathered once, and every roll picks a random one, so a single
            // creature can receive several effects in one cast.
            double range = cfg().spreadRange.get();
            List<LivingEntity> candidates = owner.level().getEntitiesOfClass(
                    LivingEntity.class,
                    owner.getBoundingBox().inflate(range),
                    e -> e != owner && e.isAlive()
            );
            if (candidates.isEmpty()) {
                owner.sendSystemMessage(Component.translatable("tensuramoreskills.skill.fungus_infection.spread_no_targets"));
                // The range cast fails only when no living creature other than the owner is in
                // range.
                return false;
            }

            for (int i = 0; i < count; i++) {
                String k = weightedKeys.get(owner.getRandom().nextInt(weightedKeys.size()));
                Holder<MobEffect> holder = resolveEffectByDescId(k);

                int durUpg = getUpgradeDur(owner, k);
                int ampUpg = getUpgradeAmp(owner, k);

                int baseDur = cfg().spreadTargetBaseDurationMin.get() + owner.getRandom().nextInt(cfg().spreadTargetBaseDurationRandom.get());
                int dur = Math.max(cfg().spreadTargetMinimumDuration.get(), (int) (baseDur * (1.0 + cfg().spreadDurationPerUpgrade.get() * durUpg)));
                int amp = Math.max(0, ampUpg);

                LivingEntity t = candidates.get(owner.getRandom().nextInt(candidates.size()));
                t.addEffect(new MobEffectInstance(holder, dur, amp, false, false, true));
                applied++;

                if (owner.level() instanceof ServerLevel serverLevel) {
                    TensuraParticleHelper.addServerParticlesAroundPos(
                            owner.getRandom(),
                            serverLevel,
                            t.position().add(0, t.getBbHeight() * 0.5, 0),
                            TensuraParticleUtils.getPoisonEffect(cfg().spreadTargetPoisonParticles.get()),
                            0.85
                    );
                    tryPlaceMushroomPatch(serverLevel, t.blockPosition(), cfg().spreadMushroomPatchAttempts.get());
                }
            }
            if (owner.level() instanceof ServerLevel serverLevel) {
                TensuraParticleHelper.addServerParticlesAroundPos(
                        owner.getRandom(),
                        serverLevel,
                        owner.position().add(0, 1.0, 0),
                        TensuraParticleUtils.getPoisonEffect(cfg().spreadOwnerPoisonParticles.get()),
                        1.15
                );
                tryPlaceMushroomPatch(serverLevel, owner.blockPosition(), cfg().spreadMushroomPatchAttempts.get());
            }

            owner.sendSystemMessage(Component.translatable("tensuramoreskills.skill.fungus_infection.spread_applied", applied));
            return true;
        }
    }

    /**
     * Tries the library's look targeting first. If that finds nothing, it searches a box made from
     * the owner's bounding box stretched along the look direction over the analyze range and
     * widened by the fallback inflate, then returns the nearest living entity by squared distance.
     * The owner is excluded by getEntities, and null means nothing was found.
     */
    private static Entity getTarget(ServerPlayer owner) {
        double range = cfg().analyzeRange.get();
        Entity picked = ObjectSelectionHelper.getTargetingEntity(owner, range, false, true);
        if (picked != null) return picked;

        // fallback: find alive living entities within expanded look ray AABB
        List<Entity> nearby = owner.level().getEntities(owner, owner.getBoundingBox()
                        .expandTowards(owner.getLookAngle().scale(range))
                        .inflate(cfg().analyzeFallbackInflate.get()),
                e -> e instanceof LivingEntity && e.isAlive());
        nearby.sort(Comparator.comparingDouble(e -> e.distanceToSqr(owner)));
        return nearby.isEmpty() ? null : nearby.getFirst();
    }

    /**
     * Guarantees the four subtags on the returned tag but does not store it. When the player has
     * no root yet, the result is detached, so callers that change it must put it back under
     * TAG_ROOT, as each setter here does.
     */
    private static CompoundTag getOrCreateRoot(ServerPlayer owner) {
        CompoundTag tag = owner.getPersistentData().getCompound(TAG_ROOT);
        if (!tag.contains(TAG_EFFECTS)) tag.put(TAG_EFFECTS, new CompoundTag());
        if (!tag.contains(TAG_WORKSHOP)) tag.put(TAG_WORKSHOP, new CompoundTag());
        if (!tag.contains(TAG_UPGRADES)) tag.put(TAG_UPGRADES, new CompoundTag());
        if (!tag.contains(TAG_SPENT)) tag.put(TAG_SPENT, new CompoundTag());
        return tag;
    }

    /**
     * Returns the raw compound without default subtags; reads of absent keys yield empty tags and
     * zeros.
     */
    public static CompoundTag readRoot(Player player) {
        return player.getPersistentData().getCompound(TAG_ROOT);
    }

    // UI helpers
    public static boolean hasMastered(ServerPlayer player) {
        Skills storage = SkillAPI.getSkillsFrom(player);
        if (storage == null) return false;
        ManasSkill skill = SkillAPI.getSkillRegistry().get(ID);
        if (skill == null) return false;
        Optional<ManasSkillInstance> inst = storage.getSkill(skill);
        return inst.map(i -> i.isMastered(player)).orElse(false);
    }


    /**
     * Checks only that the player holds the other skill, not its mastery or toggle state.
     */
    public static boolean hasAbhoth(ServerPlayer player) {
        Skills storage = SkillAPI.getSkillsFrom(player);
        if (storage == null) return false;
        ManasSkill abhoth = SkillAPI.getSkillRegistry().get(ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "abhoth_lord_of_pestilence"));
        if (abhoth == null) return false;
        return storage.getSkill(abhoth).isPresent();
    }

    public static int getWorkshopLimit(ServerPlayer player) {
        // The 10 here matches the fixed ten slot entries that writeStorageSnapshot writes.
        if (hasAbhoth(player)) return 10;
        return hasMastered(player) ? cfg().workshopLimitMastered.get() : cfg().workshopLimitNormal.get();
    }

    /**
     * The wire layout is a count n, then n records of id, analyze count, duration upgrade,
     * amplifier upgrade and spent amount, then the slot limit, then exactly ten slot indices. A
     * reader must consume fields in this same order. Each index points into the record list, or is
     * -1 when the slot is empty or holds an id that is not stored.
     */
    public static void writeStorageSnapshot(ServerPlayer player, RegistryFriendlyByteBuf buf) {
        List<String> keys = new ArrayList<>();
        List<Integer> counts = new ArrayList<>();
        List<Integer> durUp = new ArrayList<>();
        List<Integer> ampUp = new ArrayList<>();
        List<Integer> spent = new ArrayList<>();
        fillStorageLists(player, keys, counts, durUp, ampUp, spent);

        buf.writeVarInt(keys.size());
        for (int i = 0; i < keys.size(); i++) {
            buf.writeUtf(keys.get(i));
            buf.writeVarInt(counts.get(i));
            buf.writeVarInt(durUp.get(i));
            buf.writeVarInt(ampUp.get(i));
            buf.writeVarInt(spent.get(i));
        }

        int limit = getWorkshopLimit(player);
        buf.writeVarInt(limit);
        for (int i = 0; i < 10; i++) {
            String wk = getWorkshopKey(player, i);
            buf.writeVarInt(indexOfKey(keys, wk));
        }
    }

    /**
     * Yields -1 both for an empty slot and for a slot whose id is not among the stored effects.
     */
    private static int indexOfKey(List<String> keys, String key) {
        if (key == null || key.isEmpty()) return -1;
        return keys.indexOf(key);
    }

    /**
     * Appends to the given lists rather than clearing them, so callers should pass empty lists.
     * The entries come in the same case-insensitive order that ensureWorkshopConfigured uses, and
     * index i lines up across all five lists.
     */
    public static void fillStorageLists(ServerPlayer player, List<String> outKeys, List<Integer> outCounts, List<Integer> outDur, List<Integer> outAmp, List<Integer> outSpent) {
        CompoundTag root = getOrCreateRoot(player);
        CompoundTag effects = root.getCompound(TAG_EFFECTS);
        List<String> keys = new ArrayList<>(effects.getAllKeys());
        keys.sort(String::compareToIgnoreCase);
        for (String k : keys) {
            outKeys.add(k);
            outCounts.add(effects.getInt(k));
            outDur.add(getUpgradeDur(player, k));
            outAmp.add(getUpgradeAmp(player, k));
            outSpent.add(getSpent(player, k));
        }
    }

    /**
     * Returns 0 for an effect that was never analyzed, because absent int keys read as 0.
     */
    public static int getAnalyzeCount(ServerPlayer player, String descId) {
        CompoundTag root = getOrCreateRoot(player);
        return root.getCompound(TAG_EFFECTS).getInt(descId);
    }

    // Upgrade accessors
    public static int getUpgradeDur(ServerPlayer player, String descId) {
        CompoundTag root = getOrCreateRoot(player);
        CompoundTag upgrades = root.getCompound(TAG_UPGRADES);
        CompoundTag e = upgrades.getCompound(descId);
        return e.getInt("dur");
    }

    public static int getUpgradeAmp(ServerPlayer player, String descId) {
        CompoundTag root = getOrCreateRoot(player);
        CompoundTag upgrades = root.getCompound(TAG_UPGRADES);
        CompoundTag e = upgrades.getCompound(descId);
        return e.getInt("amp");
    }

    /**
     * Writes back through each level, upgrades into root and root into persistent data, so a
     * first-time entry for the id is actually stored.
     */
    public static void setUpgradeDur(ServerPlayer player, String descId, int value) {
        CompoundTag root = getOrCreateRoot(player);
        CompoundTag upgrades = root.getCompound(TAG_UPGRADES);
        CompoundTag e = upgrades.getCompound(descId);
        e.putInt("dur", value);
        upgrades.put(descId, e);
        root.put(TAG_UPGRADES, upgrades);
        player.getPersistentData().put(TAG_ROOT, root);
    }

    /**
     * Mirrors setUpgradeDur for the amplifier, keeping the other field of the same entry intact.
     */
    public static void setUpgradeAmp(ServerPlayer player, String descId, int value) {
        CompoundTag root = getOrCreateRoot(player);
        CompoundTag upgrades = root.getCompound(TAG_UPGRADES);
        CompoundTag e = upgrades.getCompound(descId);
        e.putInt("amp", value);
        upgrades.put(descId, e);
        root.put(TAG_UPGRADES, upgrades);
        player.getPersistentData().put(TAG_ROOT, root);
    }

    /**
     * Returns 0 for ids that have no spent entry.
     */
    public static int getSpent(ServerPlayer player, String descId) {
        CompoundTag root = getOrCreateRoot(player);
        return root.getCompound(TAG_SPENT).getInt(descId);
    }

    /**
     * Overwrites the spent value rather than adding to it, so callers pass the new total.
     */
    public static void setSpent(ServerPlayer player, String descId, int value) {
        CompoundTag root = getOrCreateRoot(player);
        CompoundTag spent = root.getCompound(TAG_SPENT);
        spent.putInt(descId, value);
        root.put(TAG_SPENT, spent);
        player.getPersistentData().put(TAG_ROOT, root);
    }

    /**
     * Returns an empty string for an unset slot, which indexOfKey and spreadCurse both treat as
     * empty.
     */
    public static String getWorkshopKey(ServerPlayer player, int slot) {
        CompoundTag root = getOrCreateRoot(player);
        CompoundTag workshop = root.getCompound(TAG_WORKSHOP);
        return workshop.getString("e" + slot);
    }

    /**
     * Ignores slots at or beyond the player's current limit, and passing an empty id clears a
     * slot. The size is recounted over every slot below the limit. With a limit of 3, e0 set to a,
     * e2 set to b, and e1 set to empty, the size becomes 2.
     */
    public static void setWorkshopKey(ServerPlayer player, int slot, String key) {
        CompoundTag root = getOrCreateRoot(player);
        CompoundTag workshop = root.getCompound(TAG_WORKSHOP);
        int limit = getWorkshopLimit(player);
        if (slot >= limit) return;
        workshop.putString("e" + slot, key);
        // recompute size
        int size = 0;
        for (int i = 0; i < limit; i++) {
            String k = workshop.getString("e" + i);
            if (!k.isEmpty()) size++;
        }
        workshop.putInt("size", size);
        root.put(TAG_WORKSHOP, workshop);
        player.getPersistentData().put(TAG_ROOT, root);
    }

    /**
     * Maps description id to effect holder; it is built on the first lookup and reused afterwards,
     * and volatile makes the finished map visible to other threads.
     */
    private static volatile Map<String, Holder<MobEffect>> EFFECT_BY_DESC = null;

    /**
     * Builds the cache from every registered effect on first use, then looks the id up; an id with
     * no registered effect is cast as the infection effect instead.
     */
    private static Holder<MobEffect> resolveEffectByDescId(String descId) {
        Map<String, Holder<MobEffect>> cache = EFFECT_BY_DESC;
        if (cache == null) {
            Map<String, Holder<MobEffect>> built = new HashMap<>();
            for (MobEffect e : BuiltInRegistries.MOB_EFFECT) {
                built.put(e.getDescriptionId(), BuiltInRegistries.MOB_EFFECT.wrapAsHolder(e));
            }
            EFFECT_BY_DESC = built;
            cache = built;
        }
        Holder<MobEffect> h = cache.get(descId);
        if (h != null) return h;
        // fallback: infection when the description id is unknown
        return TensuraMobEffects.getReference(TensuraMobEffects.INFECTION);
    }

    /**
     * Each attempt picks x and z offsets in [-r, r]; with r = 2, nextInt(5) - 2 gives -2..2. The
     * position is one block below the centre, so its above() lands back at the centre's height. A
     * red or brown mushroom, chosen at even odds, is placed only if that block is air and the
     * mushroom can survive there. A negative radius would give nextInt a non-positive bound.
     */
    private static void tryPlaceMushroomPatch(ServerLevel level, BlockPos center, int attempts) {
        int searchRad = cfg().mushroomPatchSearchRadius.get();
        for (int i = 0; i < attempts; i++) {
            BlockPos p = center.offset(level.random.nextInt(searchRad * 2 + 1) - searchRad, -1, level.random.nextInt(searchRad * 2 + 1) - searchRad);
            // we want air above the ground
            BlockPos ground = p.above();
            if (!level.isEmptyBlock(ground)) continue;
            BlockState red = Blocks.RED_MUSHROOM.defaultBlockState();
            BlockState brown = Blocks.BROWN_MUSHROOM.defaultBlockState();
            BlockState state = level.random.nextBoolean() ? red : brown;
            if (state.canSurvive(level, ground)) {
                // The block update flags are taken from config and passed unchanged to setBlock.
                level.setBlock(ground, state, cfg().mushroomPatchBlockFlags.get());
            }
        }
    }
}
