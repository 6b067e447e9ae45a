/*
 * Gives mobs that carry injected gene data extra skills and stat boosts, and makes them cast those
 * skills at nearby enemies. addInjectedData stores skill ids and running EP/MP/HP/SHP totals under
 * ROOT in the mob's persistent data and teaches the skills. init hooks the player tick so that,
 * every HARD_SCAN_INTERVAL ticks, mobs with gene data near each server player go through tickMob.
 * tickMob reapplies stats, finds a target, re-teaches and toggles skills, builds a sorted list of
 * (skill, mode) actions by reflection on the skill API, and casts in round-robin order before
 * trying one chained cast. Cast pacing (global cooldown tick, gate tick, rotation index) lives in
 * persistent data, while the static caches hold the skill instances from the latest action build;
 * reflective failures are swallowed and count as "not usable".
 */
package com.github.prinevo.moreskills.handler;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.item.GeneticSyringeItem;

import dev.architectury.event.events.common.TickEvent;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

/**
 * Static-only holder with a private constructor; all state is either in the three static maps
 * below or in each mob's persistent data.
 */
public final class GeneEditorMobHandler {
    /**
     * Compound key under the mob's persistent data that holds the SKILLS list, the four stat
     * totals, the rotation index and the last cast tick.
     */
    private static final String ROOT = "tensuramoreskills:gene_editor_mob";
    private static final String SKILLS = "InjectedSkills";
    private static final String EP = "InjectedEP";
    private static final String MP = "InjectedMP";
    private static final String HP = "InjectedHP";
    private static final String SHP = "InjectedSHP";
    /**
     * Position in the sorted action list where the next cast attempt starts; readers reduce it
     * with floorMod, so an index left over from a longer list still lands in range.
     */
    private static final String NEXT_ACTION_INDEX = "NextActionIndex";
    private static final String LAST_CAST = "LastCast";

    /**
     * Persistent compound holding gate expiry ticks keyed by gate id string; this class only uses
     * the GATE_ID entry.
     */
    private static final String ACTION_GATES = "tensuramoreskills:gene_action_gates";
    /**
     * Persistent key that suppressOldMoveset and blockOtherAutocasters set to 200 ticks past the
     * current tick; this class writes it but never reads it.
     */
    private static final String NIGHTMARE_LAST_CAST = "nightmareutils_last_entity_skill_cast";
    /**
     * Flag set to true in persistent data each time the handler takes control of a mob.
     */
    private static final String GENE_CONTROL_TAG = "tensuramoreskills_gene_controlled";
    /**
     * Stored in a skill instance's own tag to record that ensurePressedToggle already pressed it,
     * so the press happens once per instance.
     */
    private static final String PRESSED_TOGGLE_TAG = "tensuramoreskills_gene_pressed_toggle";
    private static final ResourceLocation GATE_ID =
            ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "gene_editor_autocast");
    /**
     * Sub-abilities found under this holder skill are added even when their id was never injected.
     */
    private static final ResourceLocation CREATOR_ID =
            ResourceLocation.fromNamespaceAndPath("tensura", "creator");

    /**
     * The scan runs only on player ticks where tickCount % 2 == 0.
     */
    private static final int HARD_SCAN_INTERVAL = 2;
    /**
     * Minimum ticks between primary casts, checked by globalCooldownReady.
     */
    private static final int HARD_GLOBAL_COOLDOWN = 2;
    /**
     * Upper clamp for the configured cast cooldown, and the threshold past which gateReady ignores
     * a far-future gate.
     */
    private static final int HARD_GATE_COOLDOWN = 3;
    /**
     * Caps how many actions one tickMob call tries before giving up.
     */
    private static final int MAX_FAILED_ACTION_CHECKS = 64;
    /**
     * Number of onHeld calls in fastForwardHold and the held time reported to onRelease.
     */
    private static final int HOLD_TICKS = 70;
    /**
     * nextInt(100) returns 0 to 99, so with 100 here the early return in chainAdditionalCasts
     * never fires and a chained cast is always attempted.
     */
    private static final int EXTRA_CAST_CHANCE_PERCENT = 100;

    /**
     * Substrings that drop a skill from the action list when found in its lower-cased id or class
     * name, unless isForcedCombatText matches first.
     */
    private static final String[] PASSIVE_SKILL_TOKENS = {
            "breathing", "aura", "passive", "ambient", "regeneration", "body_armor",
            "barrier", "presence", "coercion", "domain", "field", "enchant", "enchantment", "resistance", "nullification"
    };

    /**
     * Checked before the passive tokens, with the same forced-combat override.
     */
    private static final String[] BAD_SKILL_TOKENS = {
            "farsight", "storage", "portal", "gate", "craft", "analyze", "analysis", "appraisal",
            "reincarnation", "body_double", "escape"
    };

    /**
     * Matched against a mode's id and name; a hit excludes that mode unless the mode text or skill
     * id contains a forced combat word.
     */
    private static final String[] BAD_MODE_TOKENS = {
            "menu", "gui", "screen", "storage", "open", "selection", "select", "copy", "craft",
            "refine", "synthesis", "separation", "appraisal"
    };

    /**
     * Mob UUID to skill id to the instance used for casting; for sub-abilities the value is the
     * holder skill's instance, so a cast presses the holder with the sub-ability's mode.
     */
    private static final Map<UUID, Map<ResourceLocation, Object>> INSTANCE_CACHE = new HashMap<>();
    /**
     * Action list from the latest build, read back by chainAdditionalCasts in the same tick.
     */
    private static final Map<UUID, List<CastAction>> ACTION_CACHE = new HashMap<>();
    /**
     * Sub-ability ids found by addSubAbilityActions in the latest build.
     */
    private static final Map<UUID, Set<ResourceLocation>> DERIVED_SKILL_CACHE = new HashMap<>();

    private GeneEditorMobHandler() {
    }

    private static MoreSkillsConfigs.GeneEditorConfig cfg() {
        return MoreSkillsConfigs.GRAND.geneEditor;
    }

    /**
     * Call once during setup. A mob inside the scan box of two players is processed twice on the
     * same tick, but after the first cast the global cooldown (tickCount - last == 0) blocks a
     * second primary cast.
     */
    public static void init() {
        TickEvent.PLAYER_POST.register(player -> {
            if (!(player instanceof ServerPlayer serverPlayer)) return;
            if ((serverPlayer.tickCount % HARD_SCAN_INTERVAL) != 0) return;

            // The box grows by the larger of scan radius and cast range, so mobs that could reach
            // the player are found even when the scan radius is smaller.
            var box = serverPlayer.getBoundingBox().inflate(Math.max(cfg().mobScanRadius.get(), cfg().mobCastRange.get()));
            List<Mob> mobs = serverPlayer.level().getEntitiesOfClass(Mob.class, box,
                    mob -> mob.isAlive() && hasGeneData(mob));

            for (Mob mob : mobs) {
                tickMob(mob);
            }
        });
    }

    /**
     * Merges rather than replaces: new ids join the stored set and stats add to the stored totals,
     * with negatives clamped to zero (stored EP 50 plus ep -10 stays 50; plus ep 20 becomes 70).
     * Client-side calls do nothing.
     */
    public static void addInjectedData(Mob mob, List<ResourceLocation> skills, double ep, double mp, double hp, double shp) {
        if (mob == null || mob.level().isClientSide()) return;

        // getCompound hands back a fresh empty compound when ROOT is missing, which is why the
        // result is written back with put further down.
        CompoundTag root = mob.getPersistentData().getCompound(ROOT);
        // LinkedHashSet removes duplicate ids while merging old and new skills.
        Set<ResourceLocation> known = new LinkedHashSet<>(readSkills(root));

        for (ResourceLocation id : skills) {
            if (id == null) continue;
            known.add(id);
            learnSkillByIdSilent(mob, id);
        }

        ListTag list = new ListTag();
        // Ids are stored sorted by their string form, so the saved list does not depend on
        // insertion order.
        for (ResourceLocation id : known.stream().sorted(Comparator.comparing(ResourceLocation::toString)).toList()) {
            list.add(StringTag.valueOf(id.toString()));
        }
        root.put(SKILLS, list);

        root.putDouble(EP, root.getDouble(EP) + Math.max(0.0D, ep));
        root.putDouble(MP, root.getDouble(MP) + Math.max(0.0D, mp));
        root.putDouble(HP, root.getDouble(HP) + Math.max(0.0D, hp));
        root.putDouble(SHP, root.getDouble(SHP) + Math.max(0.0D, shp));
        // Rotation index and last cast tick are reset on every injection so casting restarts from
        // the first action of the new list.
        root.putInt(NEXT_ACTION_INDEX, 0);
        root.putLong(LAST_CAST, 0L);

        mob.getPersistentData().put(ROOT, root);
        mob.getPersistentData().putBoolean(GENE_CONTROL_TAG, true);
        // Stats are applied from the stored totals, not from this call's deltas.
        applyStoredAttributes(mob, root);

        // Every known id, old and new, is taught again; for skills the mob still has this only
        // runs ensureUsable on the existing instance.
        for (ResourceLocation id : known) {
            learnSkillByIdSilent(mob, id);
        }
    }

    /**
     * Skill-only injection: zero deltas leave the stored stat totals unchanged.
     */
    public static void addInjectedSkills(Mob mob, List<ResourceLocation> skills) {
        addInjectedData(mob, skills, 0.0D, 0.0D, 0.0D, 0.0D);
    }

    public static boolean hasInjectedSkills(Mob mob) {
        return hasGeneData(mob);
    }

    /**
     * True when a skill list exists or any stat total is positive; a mob with only stats passes
     * the scan filter but tickMob returns right after reapplying its attributes.
     */
    public static boolean hasGeneData(Mob mob) {
        if (mob == null) return false;
        CompoundTag root = mob.getPersistentData().getCompound(ROOT);
        return root.contains(SKILLS) || root.getDouble(EP) > 0.0D || root.getDouble(MP) > 0.0D
                || root.getDouble(HP) > 0.0D || root.getDouble(SHP) > 0.0D;
    }

    /**
     * Passes the full stored totals each time, which is how tickMob keeps the boosts in place on
     * every scan.
     */
    private static void applyStoredAttributes(Mob mob, CompoundTag root) {
        GeneticSyringeItem.applyBaseInjectedAttributes(mob,
                root.getDouble(EP),
                root.getDouble(MP),
                root.getDouble(HP),
                root.getDouble(SHP));
    }

    /**
     * Order matters: stats first, then target check, then learning and toggling, then the action
     * build that refreshes the caches, and only then the cooldown checks, so caches stay current
     * even on ticks that cannot cast.
     */
    public static void tickMob(Mob mob) {
        if (mob == null || mob.level().isClientSide() || !mob.isAlive()) return;

        CompoundTag root = mob.getPersistentData().getCompound(ROOT);
        applyStoredAttributes(mob, root);

        List<ResourceLocation> injected = readSkills(root);
        if (injected.isEmpty()) return;

        mob.getPersistentData().putBoolean(GENE_CONTROL_TAG, true);

        LivingEntity target = getTarget(mob);
        // getTarget already filters, but a mob's existing target is returned without a second look
        // only if validTarget accepts it; null also ends here.
        if (!validTarget(mob, target)) return;

        // Re-teaching before buildActionList ensures the learned-skill list it walks contains
        // every injected id that can still be learned.
        forceInjectedRuntime(mob, injected);
        ensureToggleSkills(mob, injected);
        suppressOldMoveset(mob, target);

        List<CastAction> actions = buildActionList(mob, target, injected);
        if (actions.isEmpty()) return;

        if (!globalCooldownReady(mob)) return;
        if (!gateReady(mob)) return;

        // Example: stored index 7 with 5 actions gives start 2.
        int start = Math.floorMod(root.getInt(NEXT_ACTION_INDEX), actions.size());
        // With 100 actions only the first 64 from the start position are tried this tick.
        int checks = Math.min(MAX_FAILED_ACTION_CHECKS, actions.size());

        for (int i = 0; i < checks; i++) {
            int index = (start + i) % actions.size();
            CastAction action = actions.get(index);
            Object instance = getCachedInstance(mob, action.skillId());

            if (instance == null) continue;
            // Actions whose cached instance is missing or whose mode reports a cooldown are
            // skipped without ending the loop.
            if (isOnCooldown(instance, action.mode())) continue;

            orient(mob, target);
            suppressOldMoveset(mob, target);

            // On success the index moves past the cast action: casting index 3 of 5 stores 4,
            // casting index 4 stores 0.
            if (castDirect(mob, target, action.skillId(), instance, action.mode())) {
                root.putInt(NEXT_ACTION_INDEX, (index + 1) % actions.size());
                root.putLong(LAST_CAST, mob.tickCount);
                mob.getPersistentData().put(ROOT, root);
                markGlobalCooldown(mob);
                blockOtherAutocasters(mob);
                // Config is clamped into 1..3: a configured 20 becomes 3 and 0 becomes 1.
                setGateCooldown(mob, Math.min(Math.max(1, cfg().mobCastCooldownTicks.get()), HARD_GATE_COOLDOWN));
                // Runs after the index was saved, so the chained cast starts scanning from the
                // action after the one just cast.
                chainAdditionalCasts(mob, target, action);
                return;
            }
        }

        // No action fired: the start moves one step so the next scan begins at a different action
        // instead of retrying the same order.
        root.putInt(NEXT_ACTION_INDEX, (start + 1) % actions.size());
        mob.getPersistentData().put(ROOT, root);
    }

    /**
     * Only replaces the mob's own target when it is missing, dead or allied, so an existing valid
     * target is kept even if it differs from the one passed in.
     */
    private static void suppressOldMoveset(LivingEntity entity, LivingEntity target) {
        if (entity == null || target == null) return;

        entity.getPersistentData().putBoolean(GENE_CONTROL_TAG, true);
        // Written again on every cast attempt, so the stored tick keeps moving 200 ticks ahead
        // while the mob is fighting.
        entity.getPersistentData().putLong(NIGHTMARE_LAST_CAST, entity.tickCount + 200L);

        if (entity instanceof Mob mob) {
            if (mob.getTarget() == null || !mob.getTarget().isAlive() || mob.getTarget().isAlliedTo(mob)) {
                mob.setTarget(target);
            }

            mob.setAggressive(true);
        }
    }

    private static void forceInjectedRuntime(Mob mob, List<ResourceLocation> injected) {
        for (ResourceLocation id : injected) {
            learnSkillByIdSilent(mob, id);
        }
    }

    /**
     * Keeps the current target if validTarget accepts it; otherwise searches within max(cast
     * range, 32) blocks and picks the lowest score, which is squared distance plus 128 for gene
     * mobs plus 512 without line of sight. Example: a visible mob 10 blocks away scores 100, an
     * unseen player 5 blocks away scores 25 + 512 = 537, so the mob is chosen.
     */
    private static LivingEntity getTarget(Mob mob) {
        LivingEntity target = mob.getTarget();
        if (validTarget(mob, target)) return target;

        double range = Math.max(cfg().mobCastRange.get(), 32.0D);
        var box = mob.getBoundingBox().inflate(range);

        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;

        for (LivingEntity candidate : mob.level().getEntitiesOfClass(LivingEntity.class, box,
                entity -> entity.isAlive() && entity != mob && !mob.isAlliedTo(entity))) {
            // Creative and spectator players are never picked.
            if (candidate instanceof Player player && (player.isCreative() || player.isSpectator())) continue;

            double dist = mob.distanceToSqr(candidate);
            // The entity query uses a cube; this trims its corners to a sphere of the same range.
            if (dist > range * range) continue;

            double score = dist;
            if (candidate instanceof Mob candidateMob && hasGeneData(candidateMob)) score += 128.0D;
            if (!mob.hasLineOfSight(candidate)) score += 512.0D;

            if (score < bestScore) {
                bestScore = score;
                best = candidate;
            }
        }

        // A found target is written to the mob; when none is found the old target is left alone
        // and null is returned.
        if (best != null) mob.setTarget(best);
        return best;
    }

    /**
     * Range here matches getTarget, so any target getTarget picks passes this check on the same
     * tick.
     */
    private static boolean validTarget(LivingEntity mob, LivingEntity target) {
        if (mob == null || target == null || !mob.isAlive() || !target.isAlive()) return false;
        if (mob.isAlliedTo(target)) return false;
        if (target instanceof Player player && (player.isCreative() || player.isSpectator())) return false;

        double range = Math.max(cfg().mobCastRange.get(), 32.0D);
        return mob.distanceToSqr(target) <= range * range;
    }

    /**
     * Walks the mob's learned skills by reflection, keeps only injected ids that have non-negative
     * mastery and pass the skip filters, and turns each usable mode into an action. An exception
     * anywhere stops the walk, but actions gathered before it are still deduplicated, sorted and
     * cached.
     */
    private static List<CastAction> buildActionList(Mob mob, LivingEntity target, List<ResourceLocation> injected) {
        Map<ResourceLocation, Object> instances = new HashMap<>();
        Set<ResourceLocation> derived = new LinkedHashSet<>();
        Set<ResourceLocation> allowed = new LinkedHashSet<>(injected);
        List<CastAction> actions = new ArrayList<>();

        try {
            Object skills = getSkillsFrom(mob);
            Collection<?> learned = (Collection<?>) call(skills, "getLearnedSkills");

            for (Object instance : learned) {
                Object skill = call(instance, "getSkill");
                ResourceLocation id = (ResourceLocation) call(skill, "getRegistryName");

                if (id == null) continue;
                // Learned skills that were not injected, such as the mob's natural ones, never
                // become actions here.
                if (!allowed.contains(id)) continue;
                if (!isLearnedForUse(instance)) continue;
                if (shouldSkipSkill(id, skill)) continue;

                List<Integer> modes = collectValidModes(mob, id, skill, instance);
                if (modes.isEmpty()) continue;

                // The instance is cached only for skills that produced at least one mode.
                instances.put(id, instance);
                for (Integer mode : modes) {
                    if (mode == null) continue;
                    actions.add(new CastAction(id, mode));
                }

                // Called only for skills that passed every check above, so a sub-ability holder
                // with no usable mode of its own contributes no sub-abilities.
                addSubAbilityActions(mob, id, skill, instance, allowed, instances, actions, derived);
            }
        } catch (Exception ignored) {
        }

        // Deduplication comes first, then sorting by id string and mode gives the same order each
        // scan when skills have not changed, which keeps NEXT_ACTION_INDEX pointing at the same
        // action.
        actions = dedupeActions(actions);
        actions.sort(Comparator.comparing((CastAction action) -> action.skillId().toString())
                .thenComparingInt(CastAction::mode));

        // The caches are cleared and refilled on every call, keyed by the mob's UUID, and are what
        // getCachedInstance and chainAdditionalCasts read.
        INSTANCE_CACHE.clear();
        ACTION_CACHE.clear();
        DERIVED_SKILL_CACHE.clear();
        INSTANCE_CACHE.put(mob.getUUID(), instances);
        ACTION_CACHE.put(mob.getUUID(), actions);
        DERIVED_SKILL_CACHE.put(mob.getUUID(), derived);

        return actions;
    }

    /**
     * Slot i maps to holder mode offset + i, with offset 1 when getSubModeOffset is missing or not
     * numeric. Example: offset 3 and three slots give modes 3, 4 and 5, each cast through the
     * holder's instance under the sub-skill's id.
     */
    private static void addSubAbilityActions(Mob mob, ResourceLocation holderId, Object holderSkill, Object holderInstance,
                                             Set<ResourceLocation> allowed,
                                             Map<ResourceLocation, Object> instances,
                                             List<CastAction> actions,
                                             Set<ResourceLocation> derived) {
        try {
            List<?> slots = getSubSlots(holderInstance);
            if (slots.isEmpty()) return;

            int offset = 1;
            try {
                Object raw = call(holderSkill, "getSubModeOffset", holderInstance.getClass(), holderInstance);
                if (raw instanceof Number number) offset = number.intValue();
            } catch (Exception ignored) {
            }

            for (int i = 0; i < slots.size(); i++) {
                Object slot = slots.get(i);
                Object subSkill = call(slot, "getSkill");
                if (subSkill == null) continue;

                ResourceLocation subId = (ResourceLocation) call(subSkill, "getRegistryName");
                if (subId == null) continue;
                // Outside the creator holder, a sub-ability is only added if its own id was
                // injected.
                if (!allowed.contains(subId) && !CREATOR_ID.equals(holderId)) continue;
                if (shouldSkipSkill(subId, subSkill)) continue;

                int mode = offset + i;
                // Mode filtering uses the holder's mode id and name at that index, with the
                // sub-skill id supplying the forced-combat override.
                if (isBadMode(holderSkill, holderInstance, mode) && !isForcedCombatMode(subId, holderSkill, holderInstance, mode)) continue;
                if (!canBeSlotted(mob, holderSkill, holderInstance, mode)) continue;

                instances.put(subId, holderInstance);
                actions.add(new CastAction(subId, mode));
                derived.add(subId);
            }
        } catch (Exception ignored) {
        }
    }

    @SuppressWarnings("unchecked")
    private static List<?> getSubSlots(Object instance) {
        try {
            Object skill = call(instance, "getSkill");

            for (Class<?> iface : skill.getClass().getInterfaces()) {
                if (!iface.getName().endsWith("ISubAbilityModeHolder")) continue;

                for (Method method : iface.getMethods()) {
                    if (!method.getName().equals("getSubSlots")) continue;
                    if (method.getParameterCount() != 1) continue;

                    // Invoked with a null receiver, so only a static interface method works here;
                    // an exception jumps to the outer catch and returns the empty list.
                    Object value = method.invoke(null, instance);
                    if (value instanceof List<?> list) return list;
                }
            }

            for (Method method : skill.getClass().getMethods()) {
                if (!method.getName().equals("getSubSlots")) continue;
                if (method.getParameterCount() != 1) continue;

                Object value = method.invoke(skill, instance);
                if (value instanceof List<?> list) return list;
            }
        } catch (Exception ignored) {
        }

        return List.of();
    }

    /**
     * Mode count comes from getModes, at least 1, and 1 when missing. Example: 3 modes where mode
     * 1 is named like a menu and is not forced returns [0, 2].
     */
    private static List<Integer> collectValidModes(LivingEntity mob, ResourceLocation id, Object skill, Object instance) {
        int modes = 1;

        try {
            Object raw = call(instance, "getModes");
            if (raw instanceof Number number) modes = Math.max(1, number.intValue());
        } catch (Exception ignored) {
        }

        List<Integer> out = new ArrayList<>();
        for (int mode = 0; mode < modes; mode++) {
            if (isBadMode(skill, instance, mode) && !isForcedCombatMode(id, skill, instance, mode)) continue;
            // Any mode that survives the name filter still has to pass canBeSlotted, which counts
            // as true unless the skill returns false.
            if (!canBeSlotted(mob, skill, instance, mode)) continue;
            out.add(mode);
        }

        return out;
    }

    /**
     * Joins skill id, mode id and mode name into one lower-case string so a combat word in any of
     * them overrides a bad-mode match.
     */
    private static boolean isForcedCombatMode(ResourceLocation id, Object skill, Object instance, int mode) {
        String joined = (id + " " + safeModeId(skill, instance, mode) + " " + safeModeName(skill, instance, mode)).toLowerCase();
        return isForcedCombatText(joined);
    }

    /**
     * Press and hold are both attempted for the same mode; success means at least one reflective
     * call found its method and returned without throwing, not that the skill had any visible
     * effect.
     */
    private static boolean castDirect(LivingEntity mob, LivingEntity target, ResourceLocation id, Object instance, int mode) {
        try {
            Object skill = call(instance, "getSkill");

            // The hold runs even after a successful press.
            boolean directPressed = invokeSkillOnPressedDirect(skill, instance, mob, mode);
            boolean held = fastForwardHold(skill, instance, mob, mode);
            return directPressed || held;
        } catch (Exception ignored) {
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    private static boolean invokeSkillOnPressedDirect(Object skill, Object instance, LivingEntity mob, int mode) {
        try {
            for (Method method : skill.getClass().getMethods()) {
                if (!method.getName().equals("onPressed")) continue;

                Class<?>[] p = method.getParameterTypes();
                if (p.length == 4
                        && p[0].isAssignableFrom(instance.getClass())
                        && p[1].isAssignableFrom(mob.getClass())
                        && p[2] == int.class
                        && p[3] == int.class) {
                    method.invoke(skill, instance, mob, 0, mode);
                    return true;
                }

                // Inside one pass, a method matching either shape is invoked immediately; an
                // exception thrown by it leaves the loop and goes on to the instance fallback.
                if (p.length == 4
                        && p[0].isAssignableFrom(instance.getClass())
                        && p[1].isAssignableFrom(LivingEntity.class)
                        && p[2] == int.class
                        && p[3] == int.class) {
                    method.invoke(skill, instance, mob, 0, mode);
                    return true;
                }
            }
        } catch (Exception ignored) {
        }

        try {
            Method method = instance.getClass().getMethod("onPressed", LivingEntity.class, int.class, int.class);
            method.invoke(instance, mob, 0, mode);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    // Simulates holding the skill key for HOLD_TICKS ticks in one go, then releases it.
    private static boolean fastForwardHold(Object skill, Object instance, LivingEntity mob, int mode) {
        // True if onHeld or onRelease was invoked at least once.
        boolean used = false;

        try {
            Method onHeld = null;
            for (Method method : skill.getClass().getMethods()) {
                if (!method.getName().equals("onHeld")) continue;
                Class<?>[] p = method.getParameterTypes();
                if (p.length == 4
                        && p[0].isAssignableFrom(instance.getClass())
                        && p[1].isAssignableFrom(LivingEntity.class)
                        && p[2] == int.class
                        && p[3] == int.class) {
                    onHeld = method;
                    break;
                }
            }

            if (onHeld == null) return used;

            // Held time counts 1 to 70; a false return stops early, so if onHeld returns false on
            // its third call, three calls were made.
            for (int held = 1; held <= HOLD_TICKS; held++) {
                Object result = onHeld.invoke(skill, instance, mob, held, mode);
                used = true;

                if (result instanceof Boolean keep && !keep) break;
            }

            for (Method method : skill.getClass().getMethods()) {
                if (!method.getName().equals("onRelease")) continue;

                Class<?>[] p = method.getParameterTypes();
                if (p.length == 5
                        && p[0].isAssignableFrom(instance.getClass())
                        && p[1].isAssignableFrom(LivingEntity.class)
                        && p[2] == int.class
                        && p[3] == int.class
                        && p[4] == int.class) {
                    // Release always reports HOLD_TICKS as held time, even when the hold loop
                    // stopped early, and is only reached when an onHeld method was found.
                    method.invoke(skill, instance, mob, HOLD_TICKS, 0, mode);
                    used = true;
                    break;
                }
            }
        } catch (Exception ignored) {
        }

        return used;
    }

    /**
     * Casts at most one extra action from the cached list, starting at the index tickMob just
     * saved and skipping the action already cast (record equality compares id and mode). It does
     * not touch the global cooldown or the gate.
     */
    private static void chainAdditionalCasts(LivingEntity mob, LivingEntity target, CastAction firstAction) {
        List<CastAction> actions = ACTION_CACHE.get(mob.getUUID());
        // With one action there is nothing else to chain.
        if (actions == null || actions.size() < 2) return;
        if (ThreadLocalRandom.current().nextInt(100) >= EXTRA_CAST_CHANCE_PERCENT) return;

        CompoundTag root = mob.getPersistentData().getCompound(ROOT);
        int start = Math.floorMod(root.getInt(NEXT_ACTION_INDEX), actions.size());

        for (int i = 0; i < actions.size(); i++) {
            CastAction action = actions.get((start + i) % actions.size());
            if (action.equals(firstAction)) continue;

            Object instance = getCachedInstance(mob, action.skillId());
            if (instance == null) continue;
            if (isOnCooldown(instance, action.mode())) continue;

            orient(mob, target);
            suppressOldMoveset(mob, target);

            if (castDirect(mob, target, action.skillId(), instance, action.mode())) {
                // Example: start 4, success at i = 2 with 5 actions stores (4 + 2 + 1) % 5 = 2.
                root.putInt(NEXT_ACTION_INDEX, (start + i + 1) % actions.size());
                mob.getPersistentData().put(ROOT, root);
                return;
            }
        }
    }

    /**
     * For each injected, learned skill with usable mastery, turns on toggleable skills that are
     * off and then gives sense, aura, domain and barrier skills their one-time press; any
     * exception ends the pass for the remaining skills.
     */
    private static void ensureToggleSkills(LivingEntity mob, List<ResourceLocation> injected) {
        try {
            Object skills = getSkillsFrom(mob);
            Collection<?> learned = (Collection<?>) call(skills, "getLearnedSkills");
            Set<ResourceLocation> allowed = new LinkedHashSet<>(injected);

            for (Object instance : learned) {
                Object skill = call(instance, "getSkill");
                ResourceLocation id = (ResourceLocation) call(skill, "getRegistryName");

                if (id == null) continue;
                if (!allowed.contains(id)) continue;
                if (!isLearnedForUse(instance)) continue;

                if (canToggle(skill, instance, mob) && !isToggled(instance)) {
                    // The flag is set before the onToggleOn hook runs.
                    call(instance, "setToggled", boolean.class, true);
                    invokeToggleOn(skill, instance, mob);
                }

                // Runs for every allowed skill, whether or not it could be toggled.
                ensurePressedToggle(skill, instance, mob, id);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Only ids containing sense, aura, domain or barrier qualify; the flag is stored even when no
     * onPressed method was found, because the press result is ignored, so the press is never
     * retried for that instance.
     */
    private static void ensurePressedToggle(Object skill, Object instance, LivingEntity mob, ResourceLocation id) {
        try {
            String joined = id.toString().toLowerCase();
            if (!joined.contains("sense") && !joined.contains("aura") && !joined.contains("domain") && !joined.contains("barrier")) return;
            if (!canInteract(instance, mob)) return;

            CompoundTag tag = (CompoundTag) call(instance, "getOrCreateTag");
            if (tag.getBoolean(PRESSED_TOGGLE_TAG)) return;

            invokeSkillOnPressedDirect(skill, instance, mob, 0);
            tag.putBoolean(PRESSED_TOGGLE_TAG, true);
        } catch (Exception ignored) {
        }
    }

    /**
     * Prefers the skill's onToggleOn(instance, entity); if none matches or it throws, tries
     * onToggleOn(LivingEntity) on the instance.
     */
    private static void invokeToggleOn(Object skill, Object instance, LivingEntity mob) {
        try {
            for (Method method : skill.getClass().getMethods()) {
                if (!method.getName().equals("onToggleOn")) continue;
                Class<?>[] p = method.getParameterTypes();
                if (p.length == 2
                        && p[0].isAssignableFrom(instance.getClass())
                        && p[1].isAssignableFrom(LivingEntity.class)) {
                    method.invoke(skill, instance, mob);
                    return;
                }
            }
        } catch (Exception ignored) {
        }

        try {
            Method method = instance.getClass().getMethod("onToggleOn", LivingEntity.class);
            method.invoke(instance, mob);
        } catch (Exception ignored) {
        }
    }

    /**
     * Combat words win over both blocklists. Example: an id like x:fire_aura contains "fire", so
     * it is kept even though "aura" is a passive token.
     */
    private static boolean shouldSkipSkill(ResourceLocation id, Object skill) {
        if (id == null) return true;

        // The skill's class name is matched too, so a token in the implementing class excludes a
        // skill whose id looks harmless.
        String joined = (id + " " + (skill == null ? "" : skill.getClass().getName())).toLowerCase();

        if (isForcedCombatText(joined)) return false;

        for (String token : BAD_SKILL_TOKENS) {
            if (joined.contains(token)) return true;
        }

        for (String token : PASSIVE_SKILL_TOKENS) {
            if (joined.contains(token)) return true;
        }

        return false;
    }

    /**
     * Plain substring tests on lower-cased text, so a word matches anywhere inside a longer word.
     */
    private static boolean isForcedCombatText(String joined) {
        return joined.contains("summon")
                || joined.contains("summoning")
                || joined.contains("magic")
                || joined.contains("spell")
                || joined.contains("fire")
                || joined.contains("ice")
                || joined.contains("acid")
                || joined.contains("water")
                || joined.contains("wind")
                || joined.contains("lightning")
                || joined.contains("thunder")
                || joined.contains("attack")
                || joined.contains("damage")
                || joined.contains("shot")
                || joined.contains("ball")
                || joined.contains("shell")
                || joined.contains("blade")
                || joined.contains("ray")
                || joined.contains("beam");
    }

    /**
     * Builds its text from mode id and name only; the skill id override is added by
     * isForcedCombatMode.
     */
    private static boolean isBadMode(Object skill, Object instance, int mode) {
        String joined = (safeModeId(skill, instance, mode) + " " + safeModeName(skill, instance, mode)).toLowerCase();

        if (isForcedCombatText(joined)) return false;

        for (String token : BAD_MODE_TOKENS) {
            if (joined.contains(token)) return true;
        }

        return false;
    }

    /**
     * A null mode id becomes the text "null" through String.valueOf; a failed call gives an empty
     * string.
     */
    private static String safeModeId(Object skill, Object instance, int mode) {
        try {
            Object value = call(skill, "getModeId", instance.getClass(), instance, int.class, mode);
            return String.valueOf(value);
        } catch (Exception ignored) {
            return "";
        }
    }

    private static String safeModeName(Object skill, Object instance, int mode) {
        try {
            Object value = call(skill, "getModeName", instance.getClass(), instance, int.class, mode);
            return String.valueOf(value);
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Reads the instance cached by the last buildActionList; null when the mob has no entry or the
     * id was never cached.
     */
    private static Object getCachedInstance(LivingEntity mob, ResourceLocation id) {
        Map<ResourceLocation, Object> map = INSTANCE_CACHE.get(mob.getUUID());
        return map == null ? null : map.get(id);
    }

    /**
     * Sets the look control for mobs and also turns the body directly, so the cast faces the
     * target on this tick.
     */
    private static void orient(LivingEntity caster, LivingEntity target) {
        if (caster instanceof Mob mob) {
            mob.getLookControl().setLookAt(target, 75.0F, 75.0F);
        }

        caster.lookAt(EntityAnchorArgument.Anchor.EYES, target.getEyePosition());
    }

    /**
     * Example: last cast at tick 100 blocks ticks 100 and 101 and allows 102. A missing key reads
     * 0, and a stored tick above the current tickCount counts as ready.
     */
    private static boolean globalCooldownReady(LivingEntity entity) {
        long last = entity.getPersistentData().getLong("tensuramoreskills_gene_last_entity_skill_cast");
        return entity.tickCount - last >= HARD_GLOBAL_COOLDOWN || last > entity.tickCount;
    }

    private static void markGlobalCooldown(LivingEntity entity) {
        entity.getPersistentData().putLong("tensuramoreskills_gene_last_entity_skill_cast", entity.tickCount);
    }

    private static void blockOtherAutocasters(LivingEntity entity) {
        entity.getPersistentData().putLong(NIGHTMARE_LAST_CAST, entity.tickCount + 200L);
    }

    /**
     * Example: a gate set to expire at tick 53 blocks ticks 50 to 52. A gate more than
     * HARD_GATE_COOLDOWN ticks ahead (until 60 at tick 50) is treated as ready.
     */
    private static boolean gateReady(LivingEntity entity) {
        CompoundTag root = entity.getPersistentData().getCompound(ACTION_GATES);
        int until = root.getInt(GATE_ID.toString());
        return entity.tickCount >= until || until - entity.tickCount > HARD_GATE_COOLDOWN;
    }

    /**
     * Negative durations are clamped to 0, which makes the gate ready on the same tick.
     */
    private static void setGateCooldown(LivingEntity entity, int ticks) {
        CompoundTag data = entity.getPersistentData();
        CompoundTag root = data.getCompound(ACTION_GATES);
        root.putInt(GATE_ID.toString(), entity.tickCount + Math.max(0, ticks));
        data.put(ACTION_GATES, root);
    }

    /**
     * A mastery value that is not a number, or a failing call, counts as not learned.
     */
    private static boolean isLearnedForUse(Object instance) {
        try {
            Object raw = call(instance, "getMastery");
            return raw instanceof Number number && number.doubleValue() >= 0.0D;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * A failing or non-boolean result counts as not on cooldown, so such actions stay castable.
     */
    private static boolean isOnCooldown(Object instance, int mode) {
        try {
            Object raw = call(instance, "onCoolDown", int.class, mode);
            return raw instanceof Boolean bool && bool;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Defaults to true unless the call returns false.
     */
    private static boolean canInteract(Object instance, LivingEntity mob) {
        try {
            Object raw = call(instance, "canInteractSkill", LivingEntity.class, mob);
            return !(raw instanceof Boolean bool) || bool;
        } catch (Exception ignored) {
            return true;
        }
    }

    /**
     * getMethod matches parameter types exactly, so instance.getClass() only finds methods
     * declared with that class; a miss throws and the mode counts as slottable.
     */
    private static boolean canBeSlotted(LivingEntity mob, Object skill, Object instance, int mode) {
        try {
            Object raw = call(skill, "canBeSlotted", instance.getClass(), instance, LivingEntity.class, mob, int.class, mode);
            return !(raw instanceof Boolean bool) || bool;
        } catch (Exception ignored) {
            return true;
        }
    }

    /**
     * Defaults to false, so skills without a matching canBeToggled are never toggled on.
     */
    private static boolean canToggle(Object skill, Object instance, LivingEntity mob) {
        try {
            Object raw = call(skill, "canBeToggled", instance.getClass(), instance, LivingEntity.class, mob);
            return raw instanceof Boolean bool && bool;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static boolean isToggled(Object instance) {
        try {
            Object raw = call(instance, "isToggled");
            return raw instanceof Boolean bool && bool;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Players are excluded. An already learned skill only gets ensureUsable; otherwise the
     * registry skill is taught through SkillHelper, and if no instance appears, a new instance is
     * built and pushed in through updateSkill or learnSkill. Returns true if any route reported
     * success or an instance exists afterwards.
     */
    private static boolean learnSkillByIdSilent(LivingEntity target, ResourceLocation skillId) {
        try {
            if (target instanceof Player) return false;

            if (hasSkill(target, skillId)) {
                Object existing = getSkillInstance(target, skillId);
                ensureUsable(existing);
                return true;
            }

            ManasSkill skill = (ManasSkill) SkillAPI.getSkillRegistry().get(skillId);
            if (skill == null) return false;

            // The helper's result is kept so a true return survives even when no instance can be
            // read back afterwards.
            boolean helper = SkillHelper.learnSkill(target, skill);

            Object existing = getSkillInstance(target, skillId);
            if (existing != null) {
                ensureUsable(existing);
                return true;
            }

            Object instance = createSkillInstance(skill);
            // Without a way to build an instance, the helper's result is all that can be reported.
            if (instance == null) return helper;

            ensureUsable(instance);

            Object skills = getSkillsFrom(target);
            // learnSkill is only tried when updateSkill is missing or reports false.
            boolean learned = invokeUpdateSkill(skills, instance) || invokeLearnSkill(skills, instance);

            Object after = getSkillInstance(target, skillId);
            ensureUsable(after);

            return helper || learned || after != null;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Linear scan over the learned skills by registry name; any exception gives null.
     */
    private static Object getSkillInstance(LivingEntity entity, ResourceLocation skillId) {
        try {
            Object skills = getSkillsFrom(entity);
            Iterable<?> learned = (Iterable<?>) call(skills, "getLearnedSkills");

            for (Object instance : learned) {
                Object skill = call(instance, "getSkill");
                Object id = call(skill, "getRegistryName");
                if (skillId.equals(id)) return instance;
            }
        } catch (Exception ignored) {
            return null;
        }

        return null;
    }

    private static boolean hasSkill(LivingEntity entity, ResourceLocation skillId) {
        return getSkillInstance(entity, skillId) != null;
    }

    /**
     * Four independent steps, each in its own try: raise negative mastery to 0 (double setter
     * first, then int), pass -1 to setRemoveTime, set tag flags, then markDirty.
     */
    private static void ensureUsable(Object instance) {
        if (instance == null) return;

        try {
            Object raw = call(instance, "getMastery");
            if (raw instanceof Number number && number.doubleValue() < 0.0D) {
                try {
                    Method method = instance.getClass().getMethod("setMastery", double.class);
                    method.invoke(instance, 0.0D);
                } catch (Exception ignored) {
                    try {
                        Method method = instance.getClass().getMethod("setMastery", int.class);
                        method.invoke(instance, 0);
                    } catch (Exception ignoredAgain) {
                    }
                }
            }
        } catch (Exception ignored) {
        }

        try {
            Method method = instance.getClass().getMethod("setRemoveTime", int.class);
            method.invoke(instance, -1);
        } catch (Exception ignored) {
        }

        try {
            CompoundTag tag = (CompoundTag) call(instance, "getOrCreateTag");
            // These instance tag flags are written here and read nowhere in this class.
            tag.putBoolean("tensuramoreskills_gene_projected", true);
            tag.putBoolean("nightmareutils_weapon_ego", true);
            tag.putBoolean("nightmareutils_item_projected", false);
        } catch (Exception ignored) {
        }

        try {
            Method method = instance.getClass().getMethod("markDirty");
            method.invoke(instance);
        } catch (Exception ignored) {
        }
    }

    /**
     * Tries createDefaultInstance first; only a missing method leads to the constructor fallback,
     * while an exception thrown by the call itself propagates. The fallback uses the first public
     * one-argument constructor accepting the skill, trying the two class names in order.
     */
    private static Object createSkillInstance(Object skill) throws Exception {
        try {
            Method method = skill.getClass().getMethod("createDefaultInstance");
            return method.invoke(skill);
        } catch (NoSuchMethodException ignored) {
        }

        List<String> candidates = new ArrayList<>();
        candidates.add("io.github.manasmods.tensura.ability.TensuraSkillInstance");
        candidates.add("io.github.manasmods.manascore.skill.api.ManasSkillInstance");

        for (String name : candidates) {
            try {
                Class<?> cls = Class.forName(name);
                for (Constructor<?> constructor : cls.getConstructors()) {
                    Class<?>[] p = constructor.getParameterTypes();
                    if (p.length == 1 && p[0].isAssignableFrom(skill.getClass())) {
                        return constructor.newInstance(skill);
                    }
                }
            } catch (Exception ignored) {
            }
        }

        return null;
    }

    /**
     * Uses the first learnSkill taking one argument, or two with null as the second, that accepts
     * the instance; getMethods order is unspecified, so when both exist either may be picked. A
     * non-boolean return counts as success.
     */
    private static boolean invokeLearnSkill(Object skills, Object instance) throws Exception {
        for (Method method : skills.getClass().getMethods()) {
            if (!method.getName().equals("learnSkill")) continue;

            Class<?>[] p = method.getParameterTypes();
            if (p.length == 1 && p[0].isAssignableFrom(instance.getClass())) {
                Object out = method.invoke(skills, instance);
                return !(out instanceof Boolean bool) || bool;
            }

            if (p.length == 2 && p[0].isAssignableFrom(instance.getClass())) {
                Object out = method.invoke(skills, instance, null);
                return !(out instanceof Boolean bool) || bool;
            }
        }

        return false;
    }

    /**
     * Only updateSkill(instance, boolean) is accepted and is called with true; a non-boolean
     * return counts as success.
     */
    private static boolean invokeUpdateSkill(Object skills, Object instance) throws Exception {
        for (Method method : skills.getClass().getMethods()) {
            if (!method.getName().equals("updateSkill")) continue;

            Class<?>[] p = method.getParameterTypes();
            if (p.length == 2 && p[0].isAssignableFrom(instance.getClass()) && p[1] == boolean.class) {
                Object out = method.invoke(skills, instance, true);
                return !(out instanceof Boolean bool) || bool;
            }
        }

        return false;
    }

    /**
     * Looks up SkillAPI.getSkillsFrom by reflection on every call rather than calling it directly.
     */
    private static Object getSkillsFrom(LivingEntity entity) throws Exception {
        Class<?> api = Class.forName("io.github.manasmods.manascore.skill.api.SkillAPI");
        Method method = api.getMethod("getSkillsFrom", LivingEntity.class);
        return method.invoke(null, entity);
    }

    /**
     * Finds a public no-argument method on the runtime class of the target.
     */
    private static Object call(Object target, String method) throws Exception {
        Method m = target.getClass().getMethod(method);
        return m.invoke(target);
    }

    // args alternate between a parameter type and its value
    private static Object call(Object target, String method, Object... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length / 2];
        Object[] values = new Object[args.length / 2];

        int i = 0;
        int j = 0;
        while (i < args.length) {
            types[j] = (Class<?>) args[i];
            values[j] = args[i + 1];
            i += 2;
            j++;
        }

        // Types must equal the declared parameter types exactly; a mismatch throws
        // NoSuchMethodException, which each caller turns into its own default.
        Method m = target.getClass().getMethod(method, types);
        return m.invoke(target, values);
    }

    /**
     * Entries that fail to parse as a ResourceLocation are dropped, so a corrupted entry removes
     * only that skill.
     */
    private static List<ResourceLocation> readSkills(CompoundTag root) {
        List<ResourceLocation> out = new ArrayList<>();
        ListTag list = root.getList(SKILLS, 8);

        for (int i = 0; i < list.size(); i++) {
            try {
                out.add(ResourceLocation.parse(list.getString(i)));
            } catch (Exception ignored) {
            }
        }

        return out;
    }

    /**
     * Keeps the first occurrence of each (skill, mode) pair in its original order; the caller
     * sorts afterwards.
     */
    private static List<CastAction> dedupeActions(List<CastAction> actions) {
        return new ArrayList<>(new LinkedHashSet<>(actions));
    }

    /**
     * One castable entry: the id used for cache lookup plus the mode passed to the press, hold and
     * release calls.
     */
    private record CastAction(ResourceLocation skillId, int mode) {
    }
}
