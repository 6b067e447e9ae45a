/*
 * Stores and runs player-built skill moves and melee infusions for a skill. The NBT helpers read
 * and write recorded kills, melee infusions and created moves inside a skill's CompoundTag, along
 * with active and equipped indices; values are clamped on write and equipped indices are repaired
 * whenever the move list shrinks. executeMove turns a CreatedMove into one of three things: a trap
 * kept in the static ACTIVE_TRAPS map, spawned entities, or a shape resolved into hits, motion,
 * effects, blocks, circles and particles. Traps only age, move and fire when tickDeployedTraps is
 * called for their level. Block placement reads the skill instance and owner from thread-locals
 * that executeMove and triggerTrap set and then restore.
 */
package com.github.prinevo.moreskills.ability.skill.unique;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.magic.MagicCircle;
import io.github.manasmods.tensura.entity.template.subclass.ISubordinate;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class VoidArchiveForgeData {
    private VoidArchiveForgeData() {
    }

    /**
     * The TAG_ keys name entries in the skill's CompoundTag that every reader and writer below
     * shares. Renaming one leaves saved data under the old key, and CompoundTag then reads the new
     * key back as an empty list or as 0.
     */
    public static final String TAG_CREATED_MOVES = "CreatedMoves";
    /**
     * Index into the created-move list. addCreatedMove points it at the newest move and
     * removeCreatedMove shifts or clamps it. Nothing keeps it meaningful when the list is empty,
     * and an absent key reads as 0.
     */
    public static final String TAG_ACTIVE_MOVE = "ActiveCreatedMoveIndex";
    /**
     * Stored as a list of compounds, each holding one "Index" int, in equip order with the oldest
     * first. getEquippedMoveIndices drops out-of-range and duplicate entries on every read.
     */
    public static final String TAG_EQUIPPED_MOVES = "EquippedCreatedMoves";
    /**
     * Holds at most 48 compounds of "EntityId" string and "Kills" int; addRecordedKill evicts from
     * the front once that count is exceeded.
     */
    public static final String TAG_RECORDED_ENTITIES = "RecordedEntities";
    /**
     * Each compound mirrors one MeleeInfusion. The number kept is set by the max passed to
     * addMeleeInfusion, not by this class.
     */
    public static final String TAG_MELEE_INFUSIONS = "MeleeInfusions";
    /**
     * Set by addMeleeInfusion to the last slot. Nothing in this class reads it back or checks it
     * against the list size.
     */
    public static final String TAG_ACTIVE_MELEE = "ActiveMeleeInfusionIndex";

    /**
     * Constant names are saved with name() and read back with valueOf. Renaming or removing a
     * constant therefore makes stored moves decode to parseShape's fallback, AOE. The switch in
     * executeEntityAction has no default branch, so a new shape also needs a case there before the
     * code compiles.
     */
    public enum MoveShape { TOUCH, AOE, BEAM, ORB, AURA, SUMMON, NOVA, WALL, LINE, RING, DOME, RAIN, SIGIL, PILLAR }
    /**
     * Saved by name and decoded with PORTAL as the fallback. resolveParticle switches over every
     * constant with no default branch, so a new style needs its own particle case. Many bonuses
     * elsewhere test for specific styles.
     */
    public enum MoveParticleStyle { PORTAL, FLAME, SOUL, LIGHTNING, WATER, WIND, DARK, LIGHT, ENCHANT, SMOKE, BLOCK, SHOCKWAVE, BLOSSOM, BLACK_FIRE, SNOW, ARCANE }
    /**
     * Any value other than NONE sends executeMove into the entity branch. In this class the two
     * recorded actions spawn the same way, and REVIVE_RECORDED only adds a custom name when the
     * caster is a player. Unknown stored names decode to NONE.
     */
    public enum MoveEntityAction { NONE, SUMMON_RECORDED, REVIVE_RECORDED }
    /**
     * NONE makes applyBlockAction return at once. The other values also feed bonuses in effect
     * duration, bypass, pull, launch and trap sizing, and they make shouldSpawnVisualCircle return
     * true.
     */
    public enum MoveBlockAction { NONE, OBSIDIAN_WALL, ICE_FIELD, CRYSTAL_RING, GLASS_DOME, SPIKE_FIELD, VOID_CRATER }
    /**
     * castMode overlaps with the projectileCast, selfCast and aoeCast flags. getCastCenter and
     * resolveTrapAnchor decide by castMode first and consult only selfCast under DEFAULT, while
     * resolveExecutionShape checks mode and flag together in the order projectile, self, area.
     */
    public enum MoveCastMode { DEFAULT, SELF, PROJECTILE, TARGET_AREA }

    /**
     * Kill tally for one entity type, as decoded by getRecordedEntities; addRecordedKill caps the
     * stored count at 999.
     */
    public record RecordedEntity(ResourceLocation entityId, int kills) {
    }

    /**
     * Named on-hit bonus. The record enforces nothing itself. Through buildMeleeInfusion or
     * addMeleeInfusion, powerMultiplier is held between 0.2 and 8.0, durationTicks between 40 and
     * 2400, and the effect fields at zero or above.
     */
    public record MeleeInfusion(
            String name,
            String damageId,
            @Nullable ResourceLocation effectId,
            int effectAmplifier,
            int effectDuration,
            float powerMultiplier,
            int durationTicks,
            boolean applyDamage,
            boolean applyEffect,
            boolean lifeSteal
    ) {
    }

    /**
     * Components are positional. getCreatedMoves, buildMove and triggerVersion each call this
     * constructor with every component in this exact order, and addCreatedMove writes each
     * component under its own key. Adding or reordering a component means updating all four, or
     * values silently land in the wrong slot.
     */
    public record CreatedMove(
            String name,
            String primaryDamageId,
            String secondaryDamageId,
            @Nullable ResourceLocation effectId,
            int effectAmplifier,
            int effectDuration,
            MoveShape shape,
            MoveParticleStyle particleStyle,
            @Nullable ResourceLocation customParticleId,
            int range,
            float radius,
            float powerMultiplier,
            float speed,
            int burstCount,
            float barrierBypass,
            float resistanceBypass,
            float magiculeSteal,
            int selfBuffDuration,
            boolean multiHit,
            boolean healCaster,
            boolean pullTarget,
            boolean launchTarget,
            boolean followAim,
            boolean guardBreak,
            boolean ignite,
            boolean shockSlow,
            boolean makeInvulnerable,
            boolean giveGuarded,
            boolean trapTargets,
            MoveEntityAction entityAction,
            @Nullable ResourceLocation entityId,
            int summonCount,
            MoveBlockAction blockAction,
            MoveCastMode castMode,
            boolean projectileCast,
            boolean selfCast,
            boolean aoeCast
    ) {
    }

    /**
     * Returns entries in stored order, oldest first, and skips compounds that lack an EntityId.
     * getList yields an empty list when the key is missing or holds another tag type, so a fresh
     * tag gives an empty result.
     */
    public static List<RecordedEntity> getRecordedEntities(CompoundTag tag) {
        List<RecordedEntity> out = new ArrayList<>();
        ListTag list = tag.getList(TAG_RECORDED_ENTITIES, Tag.TAG_COMPOUND);
        for (Tag raw : list) {
            CompoundTag c = (CompoundTag) raw;
            if (!c.contains("EntityId")) continue;
            out.add(new RecordedEntity(ResourceLocation.parse(c.getString("EntityId")), c.getInt("Kills")));
        }
        return out;
    }

    /**
     * Matches by the type's registry id string. A known type has its count incremented, capped at
     * 999. An unknown type is appended with a count of 1, and the oldest entries are dropped from
     * the front until 48 remain. For example, with 48 types tracked, a kill of a 49th type appends
     * it and evicts index 0.
     */
    public static void addRecordedKill(CompoundTag tag, EntityType<?> type) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        if (id == null) return;
        ListTag list = tag.getList(TAG_RECORDED_ENTITIES, Tag.TAG_COMPOUND);
        for (Tag raw : list) {
            CompoundTag c = (CompoundTag) raw;
            // Compared as strings because the id is stored as a string rather than parsed back, so
            // no ResourceLocation is built per entry.
            if (id.toString().equals(c.getString("EntityId"))) {
                c.putInt("Kills", Math.min(999, c.getInt("Kills") + 1));
                tag.put(TAG_RECORDED_ENTITIES, list);
                return;
            }
        }
        CompoundTag add = new CompoundTag();
        add.putString("EntityId", id.toString());
        add.putInt("Kills", 1);
        list.add(add);
        while (list.size() > 48) list.remove(0);
        // Put back explicitly because getList returns a new list that is not attached to the tag
        // when the key is absent; without this a first kill would never be saved.
        tag.put(TAG_RECORDED_ENTITIES, list);
    }

    /**
     * Missing keys decode as "" strings, 0 numbers and false flags. An empty EffectId becomes null
     * through parseNullableRL. Nothing is clamped on read, so values are returned as
     * addMeleeInfusion wrote them.
     */
    public static List<MeleeInfusion> getMeleeInfusions(CompoundTag tag) {
        List<MeleeInfusion> out = new ArrayList<>();
        ListTag list = tag.getList(TAG_MELEE_INFUSIONS, Tag.TAG_COMPOUND);
        for (Tag raw : list) {
            CompoundTag c = (CompoundTag) raw;
            out.add(new MeleeInfusion(
                    c.getString("Name"),
                    c.getString("DamageId"),
                    parseNullableRL(c.getString("EffectId")),
                    c.getInt("EffectAmplifier"),
                    c.getInt("EffectDuration"),
                    c.getFloat("PowerMultiplier"),
                    c.getInt("DurationTicks"),
                    c.getBoolean("ApplyDamage"),
                    c.getBoolean("ApplyEffect"),
                    c.getBoolean("LifeSteal")
            ));
        }
        return out;
    }

    /**
     * Returns false for a null infusion or a blank name and writes nothing. Otherwise it clamps
     * the values, appends the entry, trims the oldest ones beyond max, and points the active index
     * at the last slot. For example, with max 3 and three stored, the new entry becomes fourth,
     * index 0 is removed and the active index becomes 2. With max 0 the list ends empty and the
     * active index 0, yet it still returns true.
     */
    public static boolean addMeleeInfusion(CompoundTag tag, MeleeInfusion infusion, int max) {
        if (infusion == null || infusion.name() == null || infusion.name().isBlank()) {
            return false;
        }
        ListTag list = tag.getList(TAG_MELEE_INFUSIONS, Tag.TAG_COMPOUND);
        CompoundTag c = new CompoundTag();
        c.putString("Name", infusion.name());
        // Unlike buildMeleeInfusion, a null damage id is stored as "" rather than "tensura:magic";
        // makeDamageSource treats a blank id as generic magic either way.
        c.putString("DamageId", safe(infusion.damageId()));
        c.putString("EffectId", infusion.effectId() == null ? "" : infusion.effectId().toString());
        c.putInt("EffectAmplifier", Math.max(0, infusion.effectAmplifier()));
        c.putInt("EffectDuration", Math.max(0, infusion.effectDuration()));
        // These clamps match buildMeleeInfusion, so an infusion stored here from a raw record ends
        // up in the same ranges as one built there.
        c.putFloat("PowerMultiplier", clamp(infusion.powerMultiplier(), 0.2f, 8.0f));
        c.putInt("DurationTicks", Math.max(40, Math.min(2400, infusion.durationTicks())));
        c.putBoolean("ApplyDamage", infusion.applyDamage());
        c.putBoolean("ApplyEffect", infusion.applyEffect());
        c.putBoolean("LifeSteal", infusion.lifeSteal());
        list.add(c);
        while (list.size() > max) list.remove(0);
        tag.put(TAG_MELEE_INFUSIONS, list);
        // Because trimming removes from the front, the last slot is always the entry just added
        // whenever max is at least 1.
        tag.putInt(TAG_ACTIVE_MELEE, Math.max(0, list.size() - 1));
        return true;
    }

    /**
     * Decodes every stored move on each call. getEquippedMoveIndices, setActiveMove and equipMove
     * all call it, so each of them parses the whole list. BurstCount and SummonCount are
     * re-floored to 1 here because missing keys read as 0. Other numbers come back as stored, and
     * unknown enum strings take the parse* fallbacks.
     */
    public static List<CreatedMove> getCreatedMoves(CompoundTag tag) {
        List<CreatedMove> out = new ArrayList<>();
        ListTag list = tag.getList(TAG_CREATED_MOVES, Tag.TAG_COMPOUND);
        for (Tag raw : list) {
            CompoundTag c = (CompoundTag) raw;
            out.add(new CreatedMove(
                    c.getString("Name"),
                    c.getString("PrimaryDamage"),
                    c.getString("SecondaryDamage"),
                    parseNullableRL(c.getString("EffectId")),
                    c.getInt("EffectAmplifier"),
                    c.getInt("EffectDuration"),
                    parseShape(c.getString("Shape")),
                    parseParticle(c.getString("ParticleStyle")),
                    parseNullableRL(c.getString("CustomParticleId")),
                    c.getInt("Range"),
                    c.getFloat("Radius"),
                    c.getFloat("PowerMultiplier"),
                    c.getFloat("Speed"),
                    Math.max(1, c.getInt("BurstCount")),
                    c.getFloat("BarrierBypass"),
                    c.getFloat("ResistanceBypass"),
                    c.getFloat("MagiculeSteal"),
                    c.getInt("SelfBuffDuration"),
                    c.getBoolean("MultiHit"),
                    c.getBoolean("HealCaster"),
                    c.getBoolean("PullTarget"),
                    c.getBoolean("LaunchTarget"),
                    c.getBoolean("FollowAim"),
                    c.getBoolean("GuardBreak"),
                    c.getBoolean("Ignite"),
                    c.getBoolean("ShockSlow"),
                    c.getBoolean("MakeInvulnerable"),
                    c.getBoolean("GiveGuarded"),
                    c.getBoolean("TrapTargets"),
                    parseAction(c.getString("EntityAction")),
                    parseNullableRL(c.getString("EntityId")),
                    Math.max(1, c.getInt("SummonCount")),
                    parseBlockAction(c.getString("BlockAction")),
                    parseCastMode(c.getString("CastMode")),
                    c.getBoolean("ProjectileCast"),
                    c.getBoolean("SelfCast"),
                    c.getBoolean("AoeCast")
            ));
        }
        return out;
    }

    /**
     * Returns false for a null move or a blank name. Otherwise it stores the move with the same
     * clamps as buildMove, trims the oldest moves beyond max, rewrites the equipped indices to
     * follow the trim, and makes the new move active.
     */
    public static boolean addCreatedMove(CompoundTag tag, CreatedMove move, int max) {
        if (move == null || move.name() == null || move.name().isBlank()) {
            return false;
        }
        // Read before the list changes, because the equipped indices refer to the old positions
        // that the trim count below is measured against.
        List<Integer> previouslyEquipped = getEquippedMoveIndices(tag);
        ListTag list = tag.getList(TAG_CREATED_MOVES, Tag.TAG_COMPOUND);
        CompoundTag c = new CompoundTag();
        c.putString("Name", move.name());
        // Damage ids are stored as given, or "" when null; unknown ids still fall back to generic
        // magic in makeDamageSource.
        c.putString("PrimaryDamage", safe(move.primaryDamageId()));
        c.putString("SecondaryDamage", safe(move.secondaryDamageId()));
        c.putString("EffectId", move.effectId() == null ? "" : move.effectId().toString());
        c.putInt("EffectAmplifier", Math.max(0, move.effectAmplifier()));
        c.putInt("EffectDuration", Math.max(0, move.effectDuration()));
        c.putString("Shape", move.shape().name());
        c.putString("ParticleStyle", move.particleStyle().name());
        c.putString("CustomParticleId", move.customParticleId() == null ? "" : move.customParticleId().toString());
        // Range has only a floor of 1 and no upper bound anywhere in this class, so it scales step
        // counts and particle counts without limit.
        c.putInt("Range", Math.max(1, move.range()));
        // The float and int clamps here match buildMove, so a move stored directly ends in the
        // same ranges as one built first.
        c.putFloat("Radius", clamp(move.radius(), 0.5f, 24.0f));
        c.putFloat("PowerMultiplier", clamp(move.powerMultiplier(), 0.2f, 8.0f));
        c.putFloat("Speed", clamp(move.speed(), 0.2f, 5.0f));
        c.putInt("BurstCount", Math.max(1, Math.min(12, move.burstCount())));
        c.putFloat("BarrierBypass", clamp(move.barrierBypass(), 0.0f, 1.0f));
        c.putFloat("ResistanceBypass", clamp(move.resistanceBypass(), 0.0f, 1.0f));
        c.putFloat("MagiculeSteal", clamp(move.magiculeSteal(), 0.0f, 1.0f));
        c.putInt("SelfBuffDuration", Math.max(0, Math.min(1200, move.selfBuffDuration())));
        c.putBoolean("MultiHit", move.multiHit());
        c.putBoolean("HealCaster", move.healCaster());
        c.putBoolean("PullTarget", move.pullTarget());
        c.putBoolean("LaunchTarget", move.launchTarget());
        c.putBoolean("FollowAim", move.followAim());
        c.putBoolean("GuardBreak", move.guardBreak());
        c.putBoolean("Ignite", move.ignite());
        c.putBoolean("ShockSlow", move.shockSlow());
        c.putBoolean("MakeInvulnerable", move.makeInvulnerable());
        c.putBoolean("GiveGuarded", move.giveGuarded());
        c.putBoolean("TrapTargets", move.trapTargets());
        c.putString("EntityAction", move.entityAction().name());
        c.putString("EntityId", move.entityId() == null ? "" : move.entityId().toString());
        c.putInt("SummonCount", Math.max(1, Math.min(16, move.summonCount())));
        c.putString("BlockAction", move.blockAction().name());
        c.putString("CastMode", move.castMode().name());
        c.putBoolean("ProjectileCast", move.projectileCast());
        c.putBoolean("SelfCast", move.selfCast());
        c.putBoolean("AoeCast", move.aoeCast());
        list.add(c);
        // Each removal from the front shifts every remaining index down by one, so the count alone
        // is enough to re-map the equipped indices.
        int trimmed = 0;
        while (list.size() > max) {
            list.remove(0);
            trimmed++;
        }
        tag.put(TAG_CREATED_MOVES, list);
        // Equipped moves shift down by the number of trimmed moves; trimmed ones are dropped.
        List<Integer> shiftedEquipped = new ArrayList<>();
        // Example: with max 5 and five stored, equipped [0, 2, 4] and one move added, one move is
        // trimmed, so 0 is dropped, 2 becomes 1 and 4 becomes 3.
        for (int equippedIndex : previouslyEquipped) {
            if (equippedIndex >= trimmed) shiftedEquipped.add(equippedIndex - trimmed);
        }
        saveEquipped(tag, shiftedEquipped);
        // The new move sits at the last index after any trim. With max 0 the list is empty and the
        // index falls back to 0.
        tag.putInt(TAG_ACTIVE_MOVE, Math.max(0, list.size() - 1));
        // Re-reads against the new move count, so any shifted index that is now out of range or
        // duplicated is dropped before the call returns.
        normalizeEquipped(tag);
        return true;
    }

    /**
     * Ignores an out-of-range index. The removed move's equipped entry is dropped and higher
     * equipped indices move down by one. The active index moves down when it was after the removed
     * move. When it was the removed move itself, it keeps its number and so selects the next move,
     * clamped to the last one. For example, with five moves, equipped [1, 3, 4] and active 3,
     * removing index 1 leaves equipped [2, 3] and active 2.
     */
    public static void removeCreatedMove(CompoundTag tag, int index) {
        ListTag list = tag.getList(TAG_CREATED_MOVES, Tag.TAG_COMPOUND);
        if (index < 0 || index >= list.size()) return;
        // read before removal, while every equipped index is still in range
        List<Integer> previouslyEquipped = getEquippedMoveIndices(tag);
        list.remove(index);
        tag.put(TAG_CREATED_MOVES, list);
        // Written directly in the same "Index" format that saveEquipped uses, since the shifted
        // values are computed here.
        ListTag equipped = new ListTag();
        for (int equippedIndex : previouslyEquipped) {
            if (equippedIndex == index) continue;
            CompoundTag c = new CompoundTag();
            c.putInt("Index", equippedIndex > index ? equippedIndex - 1 : equippedIndex);
            equipped.add(c);
        }
        tag.put(TAG_EQUIPPED_MOVES, equipped);
        int size = list.size();
        int active = tag.getInt(TAG_ACTIVE_MOVE);
        if (index < active) active--;
        // An empty list resets the index to 0. Otherwise it is clamped, so removing the last move
        // while it is active selects the new last one.
        tag.putInt(TAG_ACTIVE_MOVE, size <= 0 ? 0 : Math.min(active, size - 1));
    }

    /**
     * getInt returns 0 when the key is absent, so this can report 0 even when no moves exist;
     * callers have to check it against getCreatedMoves before using it as a list index.
     */
    public static int getActiveMoveIndex(CompoundTag tag) {
        return tag.getInt(TAG_ACTIVE_MOVE);
    }

    /**
     * An out-of-range index is ignored without any signal to the caller, and the previous active
     * index stays.
     */
    public static void setActiveMove(CompoundTag tag, int index) {
        if (index >= 0 && index < getCreatedMoves(tag).size()) {
            tag.putInt(TAG_ACTIVE_MOVE, index);
        }
    }

    /**
     * Keeps stored order and the first occurrence of each value, and drops negative indices and
     * any at or beyond the current move count. For example, stored [2, 7, 2, 0] with three moves
     * gives [2, 0].
     */
    public static List<Integer> getEquippedMoveIndices(CompoundTag tag) {
        List<Integer> out = new ArrayList<>();
        int moveCount = getCreatedMoves(tag).size();
        ListTag list = tag.getList(TAG_EQUIPPED_MOVES, Tag.TAG_COMPOUND);
        for (Tag raw : list) {
            CompoundTag c = (CompoundTag) raw;
            int idx = c.getInt("Index");
            if (idx >= 0 && idx < moveCount && !out.contains(idx)) out.add(idx);
        }
        return out;
    }

    /**
     * Maps equipped indices to moves in equip order. The move list is decoded twice, once here and
     * once inside getEquippedMoveIndices.
     */
    public static List<CreatedMove> getEquippedMoves(CompoundTag tag) {
        List<CreatedMove> all = getCreatedMoves(tag);
        List<CreatedMove> out = new ArrayList<>();
        for (int idx : getEquippedMoveIndices(tag)) {
            if (idx >= 0 && idx < all.size()) out.add(all.get(idx));
        }
        return out;
    }

    /**
     * Returns false for an out-of-range or already-equipped index. Otherwise it appends the index
     * and evicts from the front, so the oldest equip goes first. For example, with max 3,
     * equipping 4 onto [0, 1, 2] gives [1, 2, 4]. A maxEquipped of 0 or less leaves the list empty
     * but still returns true.
     */
    public static boolean equipMove(CompoundTag tag, int index, int maxEquipped) {
        List<CreatedMove> moves = getCreatedMoves(tag);
        if (index < 0 || index >= moves.size()) return false;
        List<Integer> equipped = getEquippedMoveIndices(tag);
        if (equipped.contains(index)) return false;
        equipped.add(index);
        while (equipped.size() > maxEquipped) equipped.remove(0);
        saveEquipped(tag, equipped);
        return true;
    }

    public static void unequipMove(CompoundTag tag, int index) {
        List<Integer> equipped = getEquippedMoveIndices(tag);
        // The lambda unboxes each Integer before comparing, so this matches by value. Saving the
        // filtered list also drops any stale stored entries, even when the index was not equipped.
        equipped.removeIf(i -> i == index);
        saveEquipped(tag, equipped);
    }

    public static boolean isMoveEquipped(CompoundTag tag, int index) {
        // Uses the filtered view, so a stale stored index beyond the current list reports false.
        return getEquippedMoveIndices(tag).contains(index);
    }

    /**
     * Blank or null names and damage ids get the defaults shown. The effect id is not checked
     * against the registry here; an unknown id is simply skipped when applyMeleeInfusionHit looks
     * it up.
     */
    public static MeleeInfusion buildMeleeInfusion(
            String name,
            String damageId,
            @Nullable ResourceLocation effectId,
            int effectAmplifier,
            int effectDuration,
            float powerMultiplier,
            int durationTicks,
            boolean applyDamage,
            boolean applyEffect,
            boolean lifeSteal
    ) {
        return new MeleeInfusion(
                name == null || name.isBlank() ? "Void Coat" : name,
                damageId == null || damageId.isBlank() ? "tensura:magic" : damageId,
                effectId,
                Math.max(0, effectAmplifier),
                Math.max(0, effectDuration),
                clamp(powerMultiplier, 0.2f, 8.0f),
                Math.max(40, Math.min(2400, durationTicks)),
                applyDamage,
                applyEffect,
                lifeSteal
        );
    }

    /**
     * Nulls and blanks get defaults: the name "Void Move", primary damage "tensura:magic",
     * secondary damage "" meaning none, AOE, PORTAL, NONE, NONE and DEFAULT. Entity and particle
     * ids are not validated; an unknown entity id makes executeEntityAction do nothing, and an
     * unknown particle id falls back to the style's particle.
     */
    public static CreatedMove buildMove(
            String name,
            String primaryDamageId,
            String secondaryDamageId,
            @Nullable ResourceLocation effectId,
            int effectAmplifier,
            int effectDuration,
            MoveShape shape,
            MoveParticleStyle particleStyle,
            @Nullable ResourceLocation customParticleId,
            int range,
            float radius,
            float powerMultiplier,
            float speed,
            int burstCount,
            float barrierBypass,
            float resistanceBypass,
            float magiculeSteal,
            int selfBuffDuration,
            boolean multiHit,
            boolean healCaster,
            boolean pullTarget,
            boolean launchTarget,
            boolean followAim,
            boolean guardBreak,
            boolean ignite,
            boolean shockSlow,
            boolean makeInvulnerable,
            boolean giveGuarded,
            boolean trapTargets,
            MoveEntityAction entityAction,
            @Nullable ResourceLocation entityId,
            int summonCount,
            MoveBlockAction blockAction,
            MoveCastMode castMode,
            boolean projectileCast,
            boolean selfCast,
            boolean aoeCast
    ) {
        return new CreatedMove(
                name == null || name.isBlank() ? "Void Move" : name,
                primaryDamageId == null || primaryDamageId.isBlank() ? "tensura:magic" : primaryDamageId,
                secondaryDamageId == null ? "" : secondaryDamageId,
                effectId,
                Math.max(0, effectAmplifier),
                Math.max(0, effectDuration),
                shape == null ? MoveShape.AOE : shape,
                particleStyle == null ? MoveParticleStyle.PORTAL : particleStyle,
                customParticleId,
                Math.max(1, range),
                clamp(radius, 0.5f, 24.0f),
                clamp(powerMultiplier, 0.2f, 8.0f),
                clamp(speed, 0.2f, 5.0f),
                Math.max(1, Math.min(12, burstCount)),
                clamp(barrierBypass, 0.0f, 1.0f),
                clamp(resistanceBypass, 0.0f, 1.0f),
                clamp(magiculeSteal, 0.0f, 1.0f),
                Math.max(0, Math.min(1200, selfBuffDuration)),
                multiHit,
                healCaster,
                pullTarget,
                launchTarget,
                followAim,
                guardBreak,
                ignite,
                shockSlow,
                makeInvulnerable,
                giveGuarded,
                trapTargets,
                entityAction == null ? MoveEntityAction.NONE : entityAction,
                entityId,
                Math.max(1, Math.min(16, summonCount)),
                blockAction == null ? MoveBlockAction.NONE : blockAction,
                castMode == null ? MoveCastMode.DEFAULT : castMode,
                projectileCast,
                selfCast,
                aoeCast
        );
    }

    /**
     * Returns false only for a null move. Every other path returns true or the result of
     * resolveSpell. The skill instance and caster are placed in the grief thread-locals for the
     * whole cast, so block placement can raise grief events against them.
     */
    public static boolean executeMove(ServerLevel level, LivingEntity caster, @Nullable ManasSkillInstance instance, CreatedMove move, float baseDamage) {
        if (move == null) {
            return false;
        }
        ManasSkillInstance previousInstance = ACTIVE_GRIEF_INSTANCE.get();
        Entity previousOwner = ACTIVE_GRIEF_OWNER.get();
        ACTIVE_GRIEF_INSTANCE.set(instance);
        ACTIVE_GRIEF_OWNER.set(caster);
        try {
            // Example: base damage 10 with power 1.5 gives 15. This value is passed only to the
            // trap. The entity and spell branches take their damage from getBaseDamage(move)
            // instead.
            float scaled = Math.max(1.0f, baseDamage * Math.max(0.2f, move.powerMultiplier()));
            // Runs before the branch choice, so self-buffs apply on every path, including when a
            // trap is only being laid.
            applySelfBuffs(caster, move);
            // Trap moves take precedence over SUMMON and entity actions. When such a trap fires,
            // triggerTrap calls resolveSpell, so its entity action is never run by this class.
            if (move.trapTargets()) {
                Vec3 trapPos = snapTrapToGround(resolveTrapAnchor(caster, move));
                deployStoredTrap(level, caster, instance, move, trapPos, scaled);
                playCast(level, caster);
                return true;
            }
            // This branch deals no damage. It spawns entities and applies the block action, and
            // returns true even when the entity id is missing or unknown.
            if (move.shape() == MoveShape.SUMMON || move.entityAction() != MoveEntityAction.NONE) {
                Vec3 center = getCastCenter(caster, move);
                executeEntityAction(level, caster, move, center);
                applyBlockAction(level, caster, move, center, false, null);

                // entityCast is true here, so shouldSpawnVisualCircle always returns true for this
                // branch.
                if (shouldSpawnVisualCircle(move, false, true)) {
                    castVisualCircle(level, caster, move, center);
                }

                playCast(level, caster);
                spawnParticles(level, center, move, 20);
                return true;
            }
            return resolveSpell(level, caster, move, getCastCenter(caster, move), null, false);
        } finally {
            // The previous values are restored rather than cleared, so a nested cast hands the
            // outer one's context back. When there was none, remove() leaves no reference held by
            // the thread.
            if (previousInstance == null) {
                ACTIVE_GRIEF_INSTANCE.remove();
            } else {
                ACTIVE_GRIEF_INSTANCE.set(previousInstance);
            }
            if (previousOwner == null) {
                ACTIVE_GRIEF_OWNER.remove();
            } else {
                ACTIVE_GRIEF_OWNER.set(previousOwner);
            }
        }
    }

    /**
     * Handles the traps of this level's dimension once per call. Each trap loses one tick of life
     * and, while arming, one arm tick. A trap is discarded when its owner is not a living entity
     * found in this level or its life runs out. A follow-aim trap tracks the owner's aim while
     * arming, and its circle is kept on its position. Once armed, a trap fires on the first valid
     * target touching its radius and is then removed.
     */
    public static void tickDeployedTraps(ServerLevel level) {
        // The map holds no entry for a dimension without live traps, because the end of this
        // method removes emptied lists.
        List<DeployedTrap> traps = ACTIVE_TRAPS.get(level.dimension());
        if (traps == null || traps.isEmpty()) {
            return;
        }

        Iterator<DeployedTrap> iterator = traps.iterator();
        while (iterator.hasNext()) {
            DeployedTrap trap = iterator.next();
            // Decremented before the checks below, so a trap built with 156 life ticks is
            // discarded on the 156th call.
            trap.lifeTicks--;
            if (trap.armTicks > 0) {
                trap.armTicks--;
            }

            // ServerLevel.getEntity only searches this level, so an owner who changed dimension is
            // not found and the trap is discarded.
            Entity ownerEntity = level.getEntity(trap.ownerId);
            if (!(ownerEntity instanceof LivingEntity caster) || !caster.isAlive() || trap.lifeTicks <= 0) {
                discardTrap(level, trap);
                iterator.remove();
                continue;
            }

            // With followAim the trap starts with 10 arm ticks and re-anchors on each of the first
            // 9 calls. After that it stays where it was last placed.
            if (trap.move.followAim() && trap.armTicks > 0) {
                updateTrapAnchor(level, trap, snapTrapToGround(resolveTrapAnchor(caster, trap.move)));
            }

            // If the circle entity is gone, for example because its own life ran out, the UUID is
            // cleared so later calls stop looking it up.
            if (trap.circleUuid != null) {
                Entity circleEntity = level.getEntity(trap.circleUuid);
                if (circleEntity instanceof MagicCircle circle) {
                    circle.setPos(trap.position);
                } else {
                    trap.circleUuid = null;
                }
            }

            spawnTrapIdleParticles(level, trap);

            // A trap with 5 arm ticks reaches zero on its 5th call, so that call is the first on
            // which it can fire.
            if (trap.armTicks > 0) {
                continue;
            }

            // The 0.9 floor lets very small traps still catch entities. The box reaches 0.75 below
            // and 2.2 above the anchor and serves only as a cheap prefilter.
            double radius = Math.max(0.9D, trap.triggerRadius);
            AABB triggerBox = new AABB(
                    trap.position.x - radius, trap.position.y - 0.75D, trap.position.z - radius,
                    trap.position.x + radius, trap.position.y + 2.2D, trap.position.z + radius
            );

            List<LivingEntity> targets = level.getEntitiesOfClass(
                    LivingEntity.class,
                    triggerBox,
                    entity -> isValidTrapTarget(entity, trap.ownerId)
            );

            // Exact test of the trigger sphere against each bounding box. Because the prefilter
            // box stops 2.2 above the anchor, a radius of 4 still cannot reach an entity whose box
            // starts 3 blocks up.
            targets = targets.stream()
                    .filter(entity -> intersectsTrap(entity, trap.position, radius))
                    .toList();

            if (targets.isEmpty()) {
                continue;
            }

            // The trap fires once and is then removed. iterator.remove is the only way the list is
            // changed during this loop, since triggerTrap never adds traps.
            triggerTrap(level, caster, trap, targets);
            iterator.remove();
        }

        // Drops the emptied list so the map does not keep entries for dimensions with no traps.
        if (traps.isEmpty()) {
            ACTIVE_TRAPS.remove(level.dimension());
        }
    }

    /**
     * Returns at once when either entity is null or dead, or when the same attacker, target and
     * infusion pair is already being processed on this thread. Otherwise it applies the optional
     * damage, effect, synergy and life steal, then particles at the target's middle.
     */
    public static void applyMeleeInfusionHit(ServerLevel level, LivingEntity attacker, LivingEntity target, MeleeInfusion infusion, float baseDamage) {
        if (infusion == null || attacker == null || target == null || !attacker.isAlive() || !target.isAlive()) {
            return;
        }
        // A nested call made while the outer call for the same attacker, target and infusion is
        // still running gets false here and returns, so a hit cannot re-enter itself.
        if (!beginInfusionProc(attacker, target, infusion)) {
            return;
        }
        try {
            // Example: base 6 with power 1.5 gives 9 damage, and life steal then heals max(1, 9 *
            // 0.15) = 1.35.
            float damage = Math.max(1.0f, baseDamage * infusion.powerMultiplier());
            if (infusion.applyDamage()) {
                DamageSource source = makeDamageSource(level, attacker, infusion.damageId());
                target.hurt(source, damage);
            }
            // Needs both the flag and an id. An id that the registry does not know is skipped. The
            // lookup goes from id to effect to key to holder because MobEffectInstance takes a
            // Holder. The duration is at least 40 ticks.
            if (infusion.applyEffect() && infusion.effectId() != null) {
                MobEffect effect = BuiltInRegistries.MOB_EFFECT.get(infusion.effectId());
                if (effect != null) {
                    BuiltInRegistries.MOB_EFFECT.getResourceKey(effect).ifPresent(key ->
                            BuiltInRegistries.MOB_EFFECT.getHolder(key).ifPresent(holder -> target.addEffect(new MobEffectInstance(
                                    holder,
                                    Math.max(40, infusion.effectDuration()),
                                    Math.max(0, infusion.effectAmplifier()),
                                    true,
                                    true,
                                    true
                            )))
                    );
                }
            }
            // Uses the computed damage even when applyDamage is false, so a light infusion still
            // heals from it without hurting the target.
            applyInfusionSynergy(level, attacker, target, infusion, damage);
            if (infusion.lifeSteal()) {
                attacker.heal(Math.max(1.0f, damage * 0.15f));
            }
            spawnInfusionParticles(level, target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D), infusion);
        } finally {
            // Runs in finally so the key is released even if a step throws; a key left behind
            // would make every later hit for that pair on this thread return early.
            endInfusionProc(attacker, target, infusion);
        }
    }

    /**
     * Runs the resolved shape's executor, then the block action, an optional circle, particles and
     * the cast sound. triggered marks a trap detonation: it changes where beams and lines start,
     * the block sizes, the circle rule and the particle count.
     */
    private static boolean resolveSpell(ServerLevel level, LivingEntity caster, CreatedMove move, Vec3 center, @Nullable LivingEntity focus, boolean triggered) {
        int burst = Math.max(1, move.burstCount());
        // The executors still read move.shape() for their own details, so the resolved shape only
        // decides which executor runs.
        boolean didSomething = switch (resolveExecutionShape(move)) {
            case TOUCH -> executeTouch(level, caster, move, center, focus, burst);
            case BEAM -> executeBeam(level, caster, move, center, focus, burst, triggered);
            case ORB -> executeOrb(level, caster, move, center, focus, burst, triggered);
            case AURA -> executeAura(level, caster, move, center, focus, burst);
            case LINE -> executeLine(level, caster, move, center, focus, burst, triggered);
            case AOE, NOVA, WALL, RING, DOME, RAIN, SIGIL, PILLAR -> executeAreaPattern(level, caster, move, center, focus, burst, triggered);
            // Reached for SUMMON, which happens when a trap with SUMMON shape fires, since traps
            // never pass through executeMove's entity branch.
            default -> executeAreaPattern(level, caster, move, center, focus, burst, triggered);
        };
        // Runs after the hits, so targets are damaged before any blocks appear. focus orients the
        // walls of a triggered trap.
        applyBlockAction(level, caster, move, center, triggered, focus);

        if (shouldSpawnVisualCircle(move, triggered, false)) {
            castVisualCircle(level, caster, move, center);
        }

        spawnParticles(level, center, move, triggered ? 18 : 24);
        playCast(level, caster);

        // A self-cast, area-cast or block-action move reports success even with no hit. For
        // example, a selfCast AURA with no one nearby still returns true.
        return didSomething || move.selfCast() || move.aoeCast() || move.blockAction() != MoveBlockAction.NONE;
    }

    /**
     * Checks in the order projectile, then self, then target area. A projectile turns the area
     * shapes AOE, NOVA, RAIN, PILLAR, RING, DOME and SIGIL into ORB and leaves the rest. Self
     * turns BEAM, LINE and ORB into AURA. Target area turns only TOUCH into AOE. So a move with
     * both projectileCast and selfCast and the BEAM shape stays BEAM.
     */
    private static MoveShape resolveExecutionShape(CreatedMove move) {
        if (move.projectileCast() || move.castMode() == MoveCastMode.PROJECTILE) {
            return switch (move.shape()) {
                case AOE, NOVA, RAIN, PILLAR -> MoveShape.ORB;
                case RING, DOME, SIGIL -> MoveShape.ORB;
                default -> move.shape();
            };
        }
        if ((move.selfCast() || move.castMode() == MoveCastMode.SELF)
                && (move.shape() == MoveShape.BEAM || move.shape() == MoveShape.LINE || move.shape() == MoveShape.ORB)) {
            return MoveShape.AURA;
        }
        if (move.aoeCast() || move.castMode() == MoveCastMode.TARGET_AREA) {
            return switch (move.shape()) {
                case TOUCH -> MoveShape.AOE;
                default -> move.shape();
            };
        }
        return move.shape();
    }

    /**
     * Positions are taken straight along the look vector, with no block collision check. Example
     * with range 10: PROJECTILE 7 blocks out, TARGET_AREA 10, DEFAULT 8. SELF, or DEFAULT with
     * selfCast, gives the caster's mid-body.
     */
    private static Vec3 getCastCenter(LivingEntity caster, CreatedMove move) {
        Vec3 eye = caster.getEyePosition();
        Vec3 look = caster.getLookAngle().normalize();
        return switch (move.castMode()) {
            case SELF -> caster.position().add(0.0D, caster.getBbHeight() * 0.5D, 0.0D);
            case PROJECTILE -> eye.add(look.scale(Math.max(1.0D, move.range() * 0.7D)));
            case TARGET_AREA -> eye.add(look.scale(Math.max(2.0D, move.range())));
            default -> {
                if (move.selfCast()) {
                    yield caster.position().add(0.0D, caster.getBbHeight() * 0.5D, 0.0D);
                }
                yield eye.add(look.scale(Math.max(1.5D, move.range() * 0.8D)));
            }
        };
    }

    /**
     * Similar to getCastCenter but uses 0.8 of the range for PROJECTILE. Under DEFAULT, a TOUCH or
     * selfCast move returns distance 0, which puts the trap at the caster's feet.
     */
    private static Vec3 resolveTrapAnchor(LivingEntity caster, CreatedMove move) {
        Vec3 eye = caster.getEyePosition();
        Vec3 look = caster.getLookAngle().normalize();
        double distance = switch (move.castMode()) {
            case SELF -> 0.0D;
            case PROJECTILE -> Math.max(1.0D, move.range() * 0.8D);
            case TARGET_AREA -> Math.max(2.0D, move.range());
            default -> move.shape() == MoveShape.TOUCH || move.selfCast()
                    ? 0.0D
                    : Math.max(1.5D, move.range() * 0.8D);
        };
        if (distance <= 0.0D) {
            // Lifted 0.05 so that snapTrapToGround floors it into the block the caster stands in,
            // not the one below.
            return caster.position().add(0.0D, 0.05D, 0.0D);
        }
        return eye.add(look.scale(distance));
    }

    /**
     * Copy used when a trap fires. It clears followAim, trapTargets, projectileCast and selfCast,
     * sets aoeCast and TARGET_AREA, and keeps everything else. Under resolveExecutionShape this
     * sends a TOUCH trap to AOE, and resolveSpell then reports success through aoeCast.
     */
    private static CreatedMove triggerVersion(CreatedMove move) {
        return new CreatedMove(
                move.name(),
                move.primaryDamageId(),
                move.secondaryDamageId(),
                move.effectId(),
                move.effectAmplifier(),
                move.effectDuration(),
                move.shape(),
                move.particleStyle(),
                move.customParticleId(),
                move.range(),
                move.radius(),
                move.powerMultiplier(),
                move.speed(),
                move.burstCount(),
                move.barrierBypass(),
                move.resistanceBypass(),
                move.magiculeSteal(),
                move.selfBuffDuration(),
                move.multiHit(),
                move.healCaster(),
                move.pullTarget(),
                move.launchTarget(),
                false,
                move.guardBreak(),
                move.ignite(),
                move.shockSlow(),
                move.makeInvulnerable(),
                move.giveGuarded(),
                false,
                move.entityAction(),
                move.entityId(),
                move.summonCount(),
                move.blockAction(),
                MoveCastMode.TARGET_AREA,
                false,
                false,
                true
        );
    }

    /**
     * Example: a selfBuffDuration of 100 with power 2.5 gives 100 + round(1.5 * 40) = 160 ticks.
     * The conditions are independent, so one move can receive several effects, including the same
     * effect twice, as with PROTECTION from LIGHT and again from PILLAR.
     */
    private static void applySelfBuffs(LivingEntity caster, CreatedMove move) {
        int duration = Math.max(40, move.selfBuffDuration() + Math.round(Math.max(0.0f, move.powerMultiplier() - 1.0f) * 40.0f));
        if (move.makeInvulnerable()) {
            // Only raised, never lowered. Power 2.5 gives 60 + round(1.5 * 20) = 90 ticks.
            caster.invulnerableTime = Math.max(caster.invulnerableTime, 60 + Math.round(Math.max(0.0f, move.powerMultiplier() - 1.0f) * 20.0f));
        }
        if (move.giveGuarded()) {
            // Amplifiers count from 0, so 3 is level IV. LIGHT and BLOSSOM get the stronger guard.
            int amp = move.particleStyle() == MoveParticleStyle.LIGHT || move.particleStyle() == MoveParticleStyle.BLOSSOM ? 3 : 2;
            caster.addEffect(new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.GUARDED),
                    duration,
                    amp,
                    false,
                    false,
                    true
            ));
        }
        if (move.healCaster()) {
            caster.addEffect(new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.SELF_REGENERATION),
                    duration,
                    move.particleStyle() == MoveParticleStyle.BLOSSOM ? 2 : 1,
                    false,
                    false,
                    true
            ));
        }
        // executeAura calls this method a second time for the ENCHANT, BLOSSOM and LIGHT styles,
        // so those casts request these effects twice.
        if (move.particleStyle() == MoveParticleStyle.ENCHANT) {
            caster.addEffect(new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.REINFORCEMENT),
                    duration,
                    move.multiHit() ? 2 : 1,
                    false,
                    false,
                    true
            ));
        }
        if (move.particleStyle() == MoveParticleStyle.LIGHT && move.makeInvulnerable()) {
            caster.addEffect(new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.PROTECTION),
                    duration,
                    1,
                    false,
                    false,
                    true
            ));
        }
        if ((move.particleStyle() == MoveParticleStyle.DARK || move.particleStyle() == MoveParticleStyle.PORTAL) && move.magiculeSteal() > 0.0f) {
            caster.addEffect(new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_AURA),
                    duration,
                    move.magiculeSteal() >= 0.5f ? 2 : 1,
                    false,
                    false,
                    true
            ));
        }
        // Half the buff duration, but at least 40 ticks, as with the shape-based buffs below.
        if (move.particleStyle() == MoveParticleStyle.WIND && move.launchTarget()) {
            caster.addEffect(new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.SHADOW_STEP),
                    Math.max(40, duration / 2),
                    0,
                    false,
                    false,
                    true
            ));
        }

        // The floor here is 50 instead of 40, and guardBreak raises the amplifier.
        if (move.particleStyle() == MoveParticleStyle.BLOCK && move.blockAction() != MoveBlockAction.NONE) {
            caster.addEffect(new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.PROTECTION),
                    Math.max(50, duration / 2),
                    move.guardBreak() ? 1 : 0,
                    false,
                    false,
                    true
            ));
        }
        // The shape-based buffs use move.shape() as stored, not the resolved shape, so a selfCast
        // BEAM that runs as AURA still gets REINFORCEMENT rather than MAGIC_AURA.
        if (move.shape() == MoveShape.AURA) {
            caster.addEffect(new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_AURA),
                    Math.max(40, duration / 2),
                    move.magiculeSteal() > 0.0f ? 1 : 0,
                    false,
                    false,
                    true
            ));
        }
        if (move.shape() == MoveShape.BEAM) {
            caster.addEffect(new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.REINFORCEMENT),
                    Math.max(40, duration / 2),
                    0,
                    false,
                    false,
                    true
            ));
        }
        if (move.shape() == MoveShape.PILLAR) {
            caster.addEffect(new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.PROTECTION),
                    Math.max(40, duration / 2),
                    0,
                    false,
                    false,
                    true
            ));
        }
    }

    /**
     * Hits one target: the focus if it is alive, otherwise the closest living entity within
     * max(1.75, radius + 1.75) of the center. Returns false only when there is none. Every wave
     * lands on that same target within the same call.
     */
    private static boolean executeTouch(ServerLevel level, LivingEntity caster, CreatedMove move, Vec3 center, @Nullable LivingEntity focus, int burst) {
        LivingEntity target = focus != null && focus.isAlive()
                ? focus
                : findClosestTarget(level, caster, center, Math.max(1.75D, move.radius() + 1.75D));
        if (target == null) {
            return false;
        }
        boolean hit = false;
        for (int wave = 0; wave < burst; wave++) {
            // Example at power 1: base 12, the first wave 12 * 1.1 = 13.2, and later waves 12 *
            // (0.52 + 0.08) = 7.2 for a plain move.
            float waveDamage = getBaseDamage(move) * (wave == 0 ? 1.1f : (getRepeatDamageScale(move) + 0.08f));
            applyMoveDamage(level, caster, target, move, waveDamage);
            applyMoveEffect(target, move);
            applyMotion(caster, target, move, target.position());
            applyExtraFlags(target, move);
            // Applies only when the stored shape is TOUCH, and takes 4 ticks off on top of what
            // applyExtraFlags already removed.
            if (move.shape() == MoveShape.TOUCH && move.guardBreak()) {
                target.invulnerableTime = Math.max(0, target.invulnerableTime - 4);
            }
            // Integer division, so range 5 adds 2 particles, for 12 in all.
            spawnParticles(level, target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D), move, 10 + move.range() / 2);
            if (move.healCaster()) {
                // Heals 16% of each wave's damage, at least 1, once per wave.
                caster.heal(Math.max(1.0f, waveDamage * 0.16f));
            }
            hit = true;
        }
        return hit;
    }

    /**
     * Samples points along one or more fanned rays and damages every living entity in a box around
     * each point. With a block action or an area cast, it adds a final burst at the end of the
     * unrotated ray.
     */
    private static boolean executeBeam(ServerLevel level, LivingEntity caster, CreatedMove move, Vec3 center, @Nullable LivingEntity focus, int burst, boolean triggered) {
        // A triggered beam starts at the trap and aims at the focus's mid-body. An untriggered one
        // starts 0.65 ahead of the eyes along the look direction.
        Vec3 start = triggered ? center : caster.getEyePosition().add(caster.getLookAngle().normalize().scale(0.65D));
        Vec3 direction = triggered && focus != null ? focus.position().add(0.0D, focus.getBbHeight() * 0.5D, 0.0D).subtract(start) : caster.getLookAngle();
        // Falls back to the look direction when the focus sits on the start point, since
        // normalising a near-zero vector gives no usable direction.
        if (direction.lengthSqr() < 1.0E-4D) direction = caster.getLookAngle();
        direction = direction.normalize();
        double range = Math.max(1.0D, move.range());
        boolean hit = false;
        for (int wave = 0; wave < burst; wave++) {
            // Fan angles are centered. With burst 3 the rays turn by -3.5, 0 and +3.5 degrees in
            // the horizontal plane.
            Vec3 waveDir = rotateFlat(direction, (wave - ((burst - 1) * 0.5D)) * 3.5D);
            // Later waves are wider. With radius 3 the half-width is 1.35, then 1.59, then 1.83.
            double beamRadius = Math.max(0.55D, move.radius() * (0.45D + wave * 0.08D));
            // Range 10 gives 30 samples one third of a block apart, reaching exactly the full
            // range.
            for (int step = 1; step <= Math.max(4, move.range() * 3); step++) {
                double progress = range * step / Math.max(4D, move.range() * 3D);
                Vec3 point = start.add(waveDir.scale(progress));
                spawnParticles(level, point, move, 3 + move.burstCount());
                AABB box = new AABB(point, point).inflate(beamRadius, Math.max(0.55D, beamRadius * 0.6D), beamRadius);
                // The boxes of neighbouring samples overlap, so a target inside several of them
                // takes damage once per box in the same wave.
                for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box, entity -> entity != caster && entity.isAlive())) {
                    float waveDamage = getBaseDamage(move) * (wave == 0 ? 1.0f : getRepeatDamageScale(move));
                    applyMoveDamage(level, caster, target, move, waveDamage);
                    applyMoveEffect(target, move);
                    applyMotion(caster, target, move, point);
                    applyExtraFlags(target, move);
                    hit = true;
                }
            }
        }
        // The end point ignores the fan rotation, and the burst uses 0.9 of base damage with a
        // radius of at least 1.1.
        if (move.blockAction() != MoveBlockAction.NONE || move.aoeCast() || move.castMode() == MoveCastMode.TARGET_AREA) {
            Vec3 end = start.add(direction.scale(range));
            hit |= applyAreaBurst(level, caster, move, end, getBaseDamage(move) * 0.90f, Math.max(1.1D, move.radius()));
        }
        return hit;
    }

    /**
     * When cast directly, draws a particle trail along the look direction with no hit checks. Then
     * each wave bursts at or around the center. The trail runs the full range, while a projectile
     * center from getCastCenter lies at 0.7 of it.
     */
    private static boolean executeOrb(ServerLevel level, LivingEntity caster, CreatedMove move, Vec3 center, @Nullable LivingEntity focus, int burst, boolean triggered) {
        boolean hit = false;
        double radius = Math.max(1.0D, move.radius());
        if (!triggered) {
            Vec3 eye = caster.getEyePosition();
            Vec3 look = caster.getLookAngle().normalize();
            double range = Math.max(1.0D, move.range());
            int travelSteps = Math.max(3, move.range() * 2);
            for (int step = 1; step <= travelSteps; step++) {
                Vec3 point = eye.add(look.scale(range * step / Math.max(3D, move.range() * 2D)));
                spawnParticles(level, point, move, 4);
            }
        }

        for (int wave = 0; wave < burst; wave++) {
            Vec3 waveCenter = center;
            // With more than one wave the bursts are spread on a circle of 0.45 times the radius.
            // Radius 4 with burst 4 puts them 1.8 blocks out at 0, 90, 180 and 270 degrees.
            if (burst > 1) {
                double angle = (Math.PI * 2D) * wave / burst;
                waveCenter = center.add(Math.cos(angle) * radius * 0.45D, 0.0D, Math.sin(angle) * radius * 0.45D);
            }
            hit |= applyAreaBurst(level, caster, move, waveCenter, getBaseDamage(move) * (wave == 0 ? 1.0f : getRepeatDamageScale(move)), radius);
        }
        return hit;
    }

    /**
     * Walks parallel lines one block per step from the origin and damages everything in a small
     * box at each point. SPIKE_FIELD and ICE_FIELD also place blocks along the way.
     */
    private static boolean executeLine(ServerLevel level, LivingEntity caster, CreatedMove move, Vec3 center, @Nullable LivingEntity focus, int burst, boolean triggered) {
        Vec3 direction = triggered && focus != null ? focus.position().subtract(center) : caster.getLookAngle();
        if (direction.lengthSqr() < 1.0E-4D) direction = caster.getLookAngle();
        direction = direction.normalize();
        // A triggered line starts at the trap; a cast line starts 0.8 ahead of the eyes.
        Vec3 origin = triggered ? center : caster.getEyePosition().add(direction.scale(0.8D));
        // Perpendicular in the horizontal plane, used to spread the parallel lines sideways.
        Vec3 side = new Vec3(-direction.z, 0.0D, direction.x).normalize();
        boolean hit = false;
        for (int wave = 0; wave < burst; wave++) {
            // Example with burst 3 and radius 3: the spacing is 1.05, so the lines sit at -1.05, 0
            // and +1.05.
            Vec3 offset = side.scale((wave - ((burst - 1) * 0.5D)) * Math.max(0.5D, move.radius() * 0.35D));
            // Always at least 5 steps, so a range below 5 still draws a 5-block line.
            for (int step = 1; step <= Math.max(5, move.range()); step++) {
                Vec3 point = origin.add(direction.scale(step)).add(offset);
                AABB box = new AABB(point, point).inflate(Math.max(0.7D, move.radius() * 0.35D), 0.7D, Math.max(0.7D, move.radius() * 0.35D));
                spawnParticles(level, point, move, 4);
                for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box, entity -> entity != caster && entity.isAlive())) {
                    float waveDamage = getBaseDamage(move) * (wave == 0 ? 1.0f : getRepeatDamageScale(move));
                    applyMoveDamage(level, caster, target, move, waveDamage);
                    applyMoveEffect(target, move);
                    applyMotion(caster, target, move, point);
                    applyExtraFlags(target, move);
                    hit = true;
                }
                if (move.blockAction() == MoveBlockAction.SPIKE_FIELD) {
                    placeSpikeBlock(level, BlockPos.containing(point));
                }
                // Ice goes into the block below every second point, while spikes go into the
                // point's own block at every step.
                if (move.blockAction() == MoveBlockAction.ICE_FIELD && step % 2 == 0) {
                    placeArcaneBlock(level, BlockPos.containing(point).below(), Blocks.BLUE_ICE.defaultBlockState());
                }
            }
        }
        return hit;
    }

    /**
     * Damages everything in one box around the center on each wave. The first wave uses 0.9 of
     * base damage and later waves the repeat scale.
     */
    private static boolean executeAura(ServerLevel level, LivingEntity caster, CreatedMove move, Vec3 center, @Nullable LivingEntity focus, int burst) {
        boolean hit = false;
        // Example: radius 3, burst 2 and range 10 give a radius of 3.3 and a horizontal half-size
        // of 3.3 + 1.5 = 4.8.
        double radius = Math.max(1.35D, move.radius() + move.burstCount() * 0.15D);
        AABB box = new AABB(center, center).inflate(radius + move.range() * 0.15D, radius, radius + move.range() * 0.15D);
        for (int wave = 0; wave < burst; wave++) {
            for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box, entity -> entity != caster && entity.isAlive())) {
                float waveDamage = getBaseDamage(move) * (wave == 0 ? 0.90f : getRepeatDamageScale(move));
                applyMoveDamage(level, caster, target, move, waveDamage);
                applyMoveEffect(target, move);
                applyMotion(caster, target, move, center);
                applyExtraFlags(target, move);
                hit = true;
            }
        }
        // These styles get the self-buffs again, after executeMove has already applied them once.
        if (move.particleStyle() == MoveParticleStyle.ENCHANT || move.particleStyle() == MoveParticleStyle.BLOSSOM || move.particleStyle() == MoveParticleStyle.LIGHT) {
            applySelfBuffs(caster, move);
        }
        spawnRingParticles(level, center, move, radius, 16 + move.range());
        return hit;
    }

    /**
     * Draws the pattern's particles and runs its waves. With the BLOCK style and no block action,
     * it also places crying obsidian under the center.
     */
    private static boolean executeAreaPattern(ServerLevel level, LivingEntity caster, CreatedMove move, Vec3 center, @Nullable LivingEntity focus, int burst, boolean triggered) {
        double radius = Math.max(1.0D, move.radius());
        // Switches on move.shape(), not on the resolved shape. A TOUCH move resolved to AOE
        // therefore lands in the default branch, with a single burst and no wave loop.
        boolean hit = switch (move.shape()) {
            case RING -> {
                spawnRingParticles(level, center, move, radius, 20 + move.range());
                boolean local = false;
                for (int wave = 0; wave < burst; wave++) {
                    // Each wave's band grows by 0.45 blocks. applyRingDamage runs its inner loop
                    // once for every call made here.
                    local |= applyRingDamage(level, caster, move, center, getBaseDamage(move) * (wave == 0 ? 1.0f : getRepeatDamageScale(move)), radius + wave * 0.45D, 1);
                }
                yield local;
            }
            case DOME -> {
                spawnDomeParticles(level, center, move, radius, 18 + move.range());
                boolean local = false;
                for (int wave = 0; wave < burst; wave++) {
                    // Each wave is raised 0.2 and enlarged by 8%.
                    local |= applyAreaBurst(level, caster, move, center.add(0.0D, wave * 0.2D, 0.0D), getBaseDamage(move) * (wave == 0 ? 1.0f : getRepeatDamageScale(move)), radius * (1.0D + wave * 0.08D));
                }
                // Lifts every living entity inside, the caster included, since applyDomeLift has
                // no caster exclusion.
                applyDomeLift(level, center, radius);
                yield local;
            }
            case RAIN -> {
                spawnRainParticles(level, center, move, radius, 18 + move.range());
                // Waves are handled inside applyRainStrikes, once per strike.
                boolean local = applyRainStrikes(level, caster, move, center, getBaseDamage(move), radius, burst);
                yield local;
            }
            case SIGIL -> {
                spawnSigilParticles(level, center, move, radius, 20 + move.range());
                boolean local = false;
                for (int wave = 0; wave < burst; wave++) {
                    local |= applyAreaBurst(level, caster, move, center, getBaseDamage(move) * (wave == 0 ? 0.95f : getRepeatDamageScale(move)), radius);
                }
                yield local;
            }
            case PILLAR -> {
                spawnPillarParticles(level, center, move, radius, 18 + move.range());
                boolean local = false;
                for (int wave = 0; wave < burst; wave++) {
                    double angle = burst <= 1 ? 0.0D : (Math.PI * 2D) * wave / burst;
                    // A single wave sits on the center. More waves spread on a circle of 0.55
                    // times the radius.
                    Vec3 point = burst <= 1 ? center : center.add(Math.cos(angle) * radius * 0.55D, 0.0D, Math.sin(angle) * radius * 0.55D);
                    local |= applyPillarBurst(level, caster, move, point, getBaseDamage(move) * (wave == 0 ? 1.0f : getRepeatDamageScale(move)), Math.max(0.9D, radius * 0.7D), 1);
                }
                yield local;
            }
            case WALL -> {
                // A triggered wall faces from the trap toward the focus; otherwise it faces the
                // caster's look direction. Later waves step 0.75 forward along it.
                Vec3 look = triggered && focus != null ? focus.position().subtract(center).normalize() : caster.getLookAngle().normalize();
                spawnWallParticles(level, center, look, move, radius, 18 + move.range());
                boolean local = false;
                for (int wave = 0; wave < burst; wave++) {
                    Vec3 waveCenter = center.add(look.scale(wave * 0.75D));
                    local |= applyWallHit(level, caster, move, waveCenter, getBaseDamage(move) * (wave == 0 ? 1.0f : getRepeatDamageScale(move)), radius + wave * 0.35D, 1, look);
                }
                yield local;
            }
            case AOE -> {
                spawnNovaParticles(level, center, move, radius, 20 + move.range());
                boolean local = false;
                for (int wave = 0; wave < burst; wave++) {
                    // Waves shrink by 10% each but never below 75%. Radius 4 with burst 4 gives 4,
                    // 3.6, 3.2 and 3.2... then 3.0 for a fifth wave.
                    double shrink = Math.max(0.75D, 1.0D - wave * 0.1D);
                    local |= applyAreaBurst(level, caster, move, center, getBaseDamage(move) * (wave == 0 ? 1.0f : getRepeatDamageScale(move)), radius * shrink);
                }
                yield local;
            }
            case NOVA -> {
                spawnNovaParticles(level, center, move, radius, 20 + move.range());
                boolean local = false;
                for (int wave = 0; wave < burst; wave++) {
                    // NOVA grows by 0.35 per wave, the opposite of AOE's shrink.
                    local |= applyAreaBurst(level, caster, move, center, getBaseDamage(move) * (wave == 0 ? 1.0f : getRepeatDamageScale(move)), radius + wave * 0.35D);
                }
                yield local;
            }
            default -> {
                spawnNovaParticles(level, center, move, radius, 18 + move.range());
                yield applyAreaBurst(level, caster, move, center, getBaseDamage(move), radius);
            }
        };
        // Placed only when no block action ran, so the BLOCK style still leaves a mark.
        if (move.particleStyle() == MoveParticleStyle.BLOCK && move.blockAction() == MoveBlockAction.NONE) {
            placeArcaneBlock(level, BlockPos.containing(center).below(), Blocks.CRYING_OBSIDIAN.defaultBlockState());
        }
        return hit;
    }

    /**
     * Box prefilter, then a distance check from the target's mid-body to the center. Each target
     * that passes gets the damage, effect, motion and flags, plus shape-specific extras. Returns
     * whether anything was hit.
     */
    private static boolean applyAreaBurst(ServerLevel level, LivingEntity caster, CreatedMove move, Vec3 center, float damage, double radius) {
        boolean hit = false;
        // Vertical half-size radius * 0.85 + 0.75, so radius 4 reaches 4.15 up and down.
        AABB box = new AABB(center, center).inflate(radius, radius * 0.85D + 0.75D, radius);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box, entity -> entity != caster && entity.isAlive())) {
            Vec3 targetCenter = target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D);
            // Allows for target size: a 0.6-wide body counts as hit up to radius + 0.36 away.
            if (targetCenter.distanceTo(center) > radius + target.getBbWidth() * 0.6D) continue;
            applyMoveDamage(level, caster, target, move, damage);
            applyMoveEffect(target, move);
            applyMotion(caster, target, move, center);
            applyExtraFlags(target, move);
            spawnParticles(level, targetCenter, move, 8 + move.range() / 2);
            // Adds lift on top of applyMotion's launch. Radius 4 with power 2 gives 0.35 + 0.2 +
            // 0.08 = 0.63.
            if (move.shape() == MoveShape.NOVA && move.launchTarget()) {
                target.setDeltaMovement(target.getDeltaMovement().add(0.0D, 0.35D + radius * 0.05D + Math.max(0.0D, move.powerMultiplier() - 1.0D) * 0.08D, 0.0D));
                target.hurtMarked = true;
            }
            // Only the stored AOE shape with the PORTAL style adds this inward nudge, on top of
            // applyMotion's pull.
            if (move.shape() == MoveShape.AOE && move.particleStyle() == MoveParticleStyle.PORTAL && move.pullTarget()) {
                Vec3 inward = center.subtract(targetCenter);
                if (inward.lengthSqr() > 1.0E-4D) {
                    target.setDeltaMovement(target.getDeltaMovement().add(inward.normalize().scale(0.25D)));
                    target.hurtMarked = true;
                }
            }
            // SIGIL requests MAGIC_INTERFERENCE here for 60 ticks and again from applyExtraFlags
            // for 50 ticks.
            if (move.shape() == MoveShape.SIGIL) {
                target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE), 60, move.guardBreak() ? 1 : 0, false, false, true));
            }
            // Heals 12% of the damage per target hit, so many targets heal many times.
            if (move.healCaster()) {
                caster.heal(Math.max(1.0f, damage * 0.12f));
            }
            hit = true;
        }
        return hit;
    }

    /**
     * Hits only targets whose mid-body lies in a band from 0.55 to 1.35 times the radius. With
     * radius 4 that is 2.2 to 5.4, so targets near the center are spared.
     */
    private static boolean applyRingDamage(ServerLevel level, LivingEntity caster, CreatedMove move, Vec3 center, float damage, double radius, int burst) {
        boolean hit = false;
        AABB box = new AABB(center, center).inflate(radius + 1.5D, 2.0D, radius + 1.5D);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box, entity -> entity != caster && entity.isAlive())) {
            double dist = target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D).distanceTo(center);
            if (dist < radius * 0.55D || dist > radius * 1.35D) continue;
            // Every call in this class passes 1, so this inner loop runs once.
            for (int wave = 0; wave < burst; wave++) {
                applyMoveDamage(level, caster, target, move, wave == 0 ? damage : damage * getRepeatDamageScale(move));
                applyMoveEffect(target, move);
                applyMotion(caster, target, move, center);
                applyExtraFlags(target, move);
            }
            hit = true;
        }
        return hit;
    }

    /**
     * Spreads strikes around the center and runs a small area burst at each, once per wave. WATER
     * and SNOW also leave ice under each strike.
     */
    private static boolean applyRainStrikes(ServerLevel level, LivingEntity caster, CreatedMove move, Vec3 center, float damage, double radius, int burst) {
        boolean hit = false;
        // Example: burst 2 and radius 4 give max(5, 6 + 4) = 10 strikes.
        int strikes = Math.max(5, move.burstCount() * 3 + Mth.floor(radius));
        for (int i = 0; i < strikes; i++) {
            double angle = (Math.PI * 2D) * i / Math.max(1, strikes);
            // Distances cycle through 0.25, 0.5, 0.75 and 1.0 of the radius as i goes through its
            // remainders by 4.
            double dist = radius * (0.25D + 0.75D * ((i % 4) / 3.0D));
            Vec3 strike = center.add(Math.cos(angle) * dist, 0.0D, Math.sin(angle) * dist);
            spawnPillarParticles(level, strike, move, Math.max(0.8D, radius * 0.35D), 8 + move.range());
            for (int wave = 0; wave < burst; wave++) {
                // The first wave uses 0.7 of damage. Each strike covers max(1, radius * 0.45), so
                // neighbouring strikes can hit the same target.
                hit |= applyAreaBurst(level, caster, move, strike.add(0.0D, wave * 0.10D, 0.0D), wave == 0 ? damage * 0.70f : damage * getRepeatDamageScale(move), Math.max(1.0D, move.radius() * 0.45D));
            }
            if (move.particleStyle() == MoveParticleStyle.WATER || move.particleStyle() == MoveParticleStyle.SNOW) {
                placeArcaneBlock(level, BlockPos.containing(strike).below(), move.particleStyle() == MoveParticleStyle.SNOW ? Blocks.PACKED_ICE.defaultBlockState() : Blocks.BLUE_ICE.defaultBlockState());
            }
        }
        return hit;
    }

    /**
     * Tall box with no extra distance check. Radius 2 reaches 2.25 sideways and 6 up and down.
     * With launchTarget each hit adds upward motion.
     */
    private static boolean applyPillarBurst(ServerLevel level, LivingEntity caster, CreatedMove move, Vec3 center, float damage, double radius, int burst) {
        boolean hit = false;
        AABB box = new AABB(center, center).inflate(radius * 0.75D + 0.75D, radius * 2.0D + 2.0D, radius * 0.75D + 0.75D);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box, entity -> entity != caster && entity.isAlive())) {
            for (int wave = 0; wave < burst; wave++) {
                applyMoveDamage(level, caster, target, move, wave == 0 ? damage : damage * getRepeatDamageScale(move));
                applyMoveEffect(target, move);
                applyMotion(caster, target, move, center);
                applyExtraFlags(target, move);
                if (move.launchTarget()) {
                    double extra = Math.max(0.0D, move.powerMultiplier() - 1.0D) * 0.10D;
                    // Example: radius 2 with power 2 adds 0.5 + 0.16 + 0.1 = 0.76 upward.
                    target.setDeltaMovement(target.getDeltaMovement().add(0.0D, 0.50D + radius * 0.08D + extra, 0.0D));
                    target.hurtMarked = true;
                }
            }
            hit = true;
        }
        return hit;
    }

    /**
     * Samples points one block apart along the wall's side axis and hits everything in a thin box
     * at each. The boxes are 1.4 wide at 1-block spacing, so a target can be hit at two
     * neighbouring points.
     */
    private static boolean applyWallHit(ServerLevel level, LivingEntity caster, CreatedMove move, Vec3 center, float damage, double radius, int burst, Vec3 look) {
        boolean hit = false;
        Vec3 side = new Vec3(-look.z, 0.0D, look.x).normalize();
        // Radius 3 gives ceil(4.2) = 5, so 11 points from -5 to +5.
        for (int i = -Mth.ceil((float) (radius * 1.4D)); i <= Mth.ceil((float) (radius * 1.4D)); i++) {
            Vec3 point = center.add(side.scale(i));
            AABB box = new AABB(point, point).inflate(0.7D, radius * 0.8D + 0.7D, 0.7D);
            for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box, entity -> entity != caster && entity.isAlive())) {
                for (int wave = 0; wave < burst; wave++) {
                    applyMoveDamage(level, caster, target, move, wave == 0 ? damage : damage * getRepeatDamageScale(move));
                    applyMoveEffect(target, move);
                    applyMotion(caster, target, move, center);
                    applyExtraFlags(target, move);
                }
                hit = true;
            }
        }
        return hit;
    }

    /**
     * Cube search around the center. The nearest is chosen by squared distance from feet to
     * center, and null is returned when nothing but the caster is alive there.
     */
    @Nullable
    private static LivingEntity findClosestTarget(ServerLevel level, LivingEntity caster, Vec3 center, double radius) {
        LivingEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        AABB box = new AABB(center, center).inflate(radius, radius, radius);
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, box, input -> input != caster && input.isAlive())) {
            double distance = entity.position().distanceToSqr(center);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = entity;
            }
        }
        return best;
    }

    /**
     * Depends only on the move: 12 times the power multiplier, so power 1 gives 12 and power 0.2
     * gives 2.4. The base damage passed to executeMove never enters this.
     */
    private static float getBaseDamage(CreatedMove move) {
        return Math.max(1.0f, 12.0f * Math.max(0.2f, move.powerMultiplier()));
    }

    /**
     * Applies one of three primary hit forms, an optional secondary hit, and a heal for the caster
     * from magicule steal. Each call builds new damage sources with the move's scaled bypass
     * levels.
     */
    private static void applyMoveDamage(ServerLevel level, LivingEntity caster, LivingEntity target, CreatedMove move, float damage) {
        float barrierBypass = getScaledBarrierBypass(move);
        float resistanceBypass = getScaledResistanceBypass(move);
        DamageSource primary = setBypass(makeDamageSource(level, caster, move.primaryDamageId()), barrierBypass, resistanceBypass);
        if (move.multiHit() && move.guardBreak()) {
            // multiHit with guardBreak: a primary hit plus a combo hit of 45% damage, with bypass
            // raised by 0.12 for barriers and 0.10 for resistance. A blank secondary id reuses the
            // primary id.
            DamageSource secondaryCombo = setBypass(makeDamageSource(level, caster, move.secondaryDamageId() == null || move.secondaryDamageId().isBlank() ? move.primaryDamageId() : move.secondaryDamageId()), clamp(barrierBypass + 0.12f, 0.0f, 1.0f), clamp(resistanceBypass + 0.10f, 0.0f, 1.0f));
            TensuraDamageHelper.hurtDouble(target, primary, damage, secondaryCombo, Math.max(1.0f, damage * 0.45f));
        } else if (move.multiHit()) {
            // Bypass values are already clamped to 0 through 1, so max(b, b * 0.8) equals b and
            // the split source keeps the primary's bypass.
            DamageSource split = setBypass(makeDamageSource(level, caster, move.secondaryDamageId() == null || move.secondaryDamageId().isBlank() ? move.primaryDamageId() : move.secondaryDamageId()), Math.max(barrierBypass, barrierBypass * 0.8f), Math.max(resistanceBypass, resistanceBypass * 0.8f));
            TensuraDamageHelper.hurtSplit(target, primary, 0.62f, split, damage * 1.35f);
        } else {
            target.hurt(primary, damage);
        }
        // Only moves without multiHit get this extra hit, at 45% of damage, or 55% with
        // guardBreak, and at least 1.
        if (move.secondaryDamageId() != null && !move.secondaryDamageId().isBlank() && !move.multiHit()) {
            DamageSource secondary = setBypass(makeDamageSource(level, caster, move.secondaryDamageId()), Math.max(barrierBypass, barrierBypass * 0.8f), Math.max(resistanceBypass, resistanceBypass * 0.8f));
            target.hurt(secondary, Math.max(1.0f, damage * (move.guardBreak() ? 0.55f : 0.45f)));
        }
        // Example: damage 12, steal 0.4, the DARK style and the TOUCH shape give 0.4 + 0.07 + 0.05
        // = 0.52, so the heal is 12 * 0.52 * 0.25 = 1.56.
        if (move.magiculeSteal() > 0.0f) {
            float siphonBonus = move.particleStyle() == MoveParticleStyle.BLOSSOM || move.particleStyle() == MoveParticleStyle.LIGHT ? 0.08f : 0.0f;
            if (move.particleStyle() == MoveParticleStyle.SOUL || move.particleStyle() == MoveParticleStyle.DARK || move.particleStyle() == MoveParticleStyle.PORTAL) {
                siphonBonus += 0.07f;
            }
            if (move.shape() == MoveShape.TOUCH || move.shape() == MoveShape.AURA || move.shape() == MoveShape.SIGIL) {
                siphonBonus += 0.05f;
            }
            caster.heal(Math.max(1.0f, damage * clamp(move.magiculeSteal() + siphonBonus, 0.0f, 1.0f) * 0.25f));
        }
    }

    /**
     * Chains the two setters that the damage-source interface adds and returns the source the
     * second setter gives back.
     */
    private static DamageSource setBypass(DamageSource source, float barrier, float resistance) {
        DamageSource withBarrier = ((TensuraDamageSource) source).tensura$setBarrierBypassLevel(barrier);
        return ((TensuraDamageSource) withBarrier).tensura$setResistanceBypassLevel(resistance);
    }

    /**
     * Maps a fixed set of id strings to damage types. Any other id, "tensura:magic" included, and
     * blank ids give MAGIC_GENERIC.
     */
    private static DamageSource makeDamageSource(ServerLevel level, LivingEntity caster, String id) {
        if (id == null || id.isBlank()) {
            return TensuraDamageTypes.getEntityDamageSource(level, TensuraDamageTypes.MAGIC_GENERIC, caster);
        }
        return switch (id) {
            case "tensura:water" -> TensuraDamageTypes.getEntityDamageSource(level, TensuraDamageTypes.WATER_BLADE, caster);
            case "tensura:wind" -> TensuraDamageTypes.getEntityDamageSource(level, TensuraDamageTypes.WIND_BREATH, caster);
            case "tensura:earth" -> TensuraDamageTypes.getEntityDamageSource(level, TensuraDamageTypes.GRAVITY_PRESS, caster);
            case "tensura:lightning" -> TensuraDamageTypes.getEntityDamageSource(level, TensuraDamageTypes.LIGHTNING, caster);
            case "tensura:space" -> TensuraDamageTypes.getEntityDamageSource(level, TensuraDamageTypes.DIMENSION_RAY, caster);
            case "tensura:dark" -> TensuraDamageTypes.getEntityDamageSource(level, TensuraDamageTypes.MIND_CRUSH, caster);
            case "tensura:light" -> TensuraDamageTypes.getEntityDamageSource(level, TensuraDamageTypes.WICKED_LIGHT_RAY, caster);
            case "tensura:drain" -> TensuraDamageTypes.getEntityDamageSource(level, TensuraDamageTypes.ENERGY_DRAIN, caster);
            case "tensura:sever" -> TensuraDamageTypes.getEntityDamageSource(level, TensuraDamageTypes.SEVERANCE, caster);
            case "minecraft:fire" -> TensuraDamageTypes.getEntityDamageSource(level, TensuraDamageTypes.FLAME_BREATH, caster);
            case "minecraft:physical" -> TensuraDamageTypes.getEntityDamageSource(level, TensuraDamageTypes.AURA_SLASH, caster);
            default -> TensuraDamageTypes.getEntityDamageSource(level, TensuraDamageTypes.MAGIC_GENERIC, caster);
        };
    }

    /**
     * Applies the configured effect, boosted by style and flags, and then the style's synergy
     * effect. The synergy runs even when no effect id is set.
     */
    private static void applyMoveEffect(LivingEntity target, CreatedMove move) {
        if (move.effectId() != null) {
            MobEffect effect = BuiltInRegistries.MOB_EFFECT.get(move.effectId());
            if (effect != null) {
                BuiltInRegistries.MOB_EFFECT.getResourceKey(effect).ifPresent(key ->
                        BuiltInRegistries.MOB_EFFECT.getHolder(key).ifPresent(holder -> {
                            // Example: LIGHTNING always adds 1, so amplifier 0 becomes 1. ENCHANT
                            // adds 1 only with multiHit.
                            int ampBonus = switch (move.particleStyle()) {
                                case ENCHANT -> move.multiHit() ? 1 : 0;
                                case BLOSSOM, LIGHT -> move.giveGuarded() ? 1 : 0;
                                case DARK, PORTAL -> move.pullTarget() ? 1 : 0;
                                case FLAME -> move.ignite() ? 1 : 0;
                                case BLACK_FIRE -> move.ignite() ? 1 : 0;
                                case LIGHTNING -> 1;
                                case ARCANE -> 1;
                                case WATER -> (move.blockAction() == MoveBlockAction.ICE_FIELD || move.blockAction() == MoveBlockAction.GLASS_DOME) ? 1 : 0;
                                case SNOW -> (move.blockAction() == MoveBlockAction.ICE_FIELD || move.blockAction() == MoveBlockAction.GLASS_DOME) ? 1 : 0;
                                case WIND -> move.launchTarget() ? 1 : 0;
                                case SHOCKWAVE -> (move.launchTarget() || move.pullTarget()) ? 1 : 0;
                                case BLOCK -> (move.blockAction() != MoveBlockAction.NONE) ? 1 : 0;
                                case SOUL -> move.magiculeSteal() >= 0.4f ? 1 : 0;
                                default -> 0;
                            };
                            int durationBonus = 0;
                            // Example: effectDuration 100 with ICE_FIELD and guardBreak gives 100
                            // + 40 + 15 = 155 ticks; results below 40 are raised to 40.
                            durationBonus += switch (move.blockAction()) {
                                case ICE_FIELD -> 40;
                                case GLASS_DOME -> 40;
                                case SPIKE_FIELD -> 20;
                                case VOID_CRATER -> move.pullTarget() ? 20 : 0;
                                default -> 0;
                            };
                            if (move.multiHit()) durationBonus += 10;
                            if (move.guardBreak()) durationBonus += 15;
                            if (move.shape() == MoveShape.SIGIL) durationBonus += 20;
                            target.addEffect(new MobEffectInstance(holder, Math.max(40, move.effectDuration() + durationBonus), Math.max(0, move.effectAmplifier() + ampBonus), true, true, true));
                        })
                );
            }
        }
        applyParticleSynergy(target, move);
    }

    /**
     * Builds motion from the direction of origin to target. Pull moves toward the origin, launch
     * adds lift and style thrust, WALL pushes out, SHOCKWAVE pushes further, and WATER or SNOW
     * damp it. hurtMarked is set so the change is sent to the client.
     */
    private static void applyMotion(LivingEntity caster, LivingEntity target, CreatedMove move, Vec3 origin) {
        Vec3 delta = target.position().subtract(origin);
        // A target on the origin uses the caster's look direction instead of a zero vector.
        if (delta.lengthSqr() < 1.0E-4D) delta = caster.getLookAngle();
        delta = delta.normalize();
        double power = Math.max(0.2D, move.powerMultiplier());
        // Example: power 1 and radius 3 give a pull of 0.45 + 0.35 + 0.12 = 0.92, and 1.10 with
        // PORTAL. Launch at burst 1 is 0.68.
        double pull = getScaledPull(move);
        double launch = getScaledLaunch(move);
        if (move.pullTarget()) {
            double vertical = 0.08D + power * 0.05D + (move.particleStyle() == MoveParticleStyle.PORTAL || move.particleStyle() == MoveParticleStyle.DARK ? 0.05D : 0.0D);
            if (move.particleStyle() == MoveParticleStyle.WATER) vertical += 0.05D;
            // The negative scale turns the outward direction into a pull toward the origin.
            target.setDeltaMovement(target.getDeltaMovement().add(delta.scale(-pull)).add(0.0D, vertical, 0.0D));
            target.hurtMarked = true;
        }
        if (move.launchTarget()) {
            double horizontalBurst = switch (move.particleStyle()) {
                case WIND -> 0.18D;
                case SHOCKWAVE -> 0.16D;
                case ARCANE, LIGHTNING -> 0.10D;
                case FLAME -> 0.06D;
                default -> 0.0D;
            };
            target.setDeltaMovement(target.getDeltaMovement().add(delta.scale(horizontalBurst)).add(0.0D, launch, 0.0D));
            target.hurtMarked = true;
        }
        if (move.shape() == MoveShape.WALL) {
            target.setDeltaMovement(target.getDeltaMovement().add(delta.scale(0.05D)));
            target.hurtMarked = true;
        }
        // Runs after pull and launch, so it also damps the motion just added: 18% off horizontally
        // and 5% off vertically.
        if (move.particleStyle() == MoveParticleStyle.WATER || move.particleStyle() == MoveParticleStyle.SNOW) {
            target.setDeltaMovement(target.getDeltaMovement().multiply(0.82D, 0.95D, 0.82D));
            target.hurtMarked = true;
        }
        if (move.particleStyle() == MoveParticleStyle.SHOCKWAVE) {
            target.setDeltaMovement(target.getDeltaMovement().add(delta.scale(0.12D + Math.max(0.0D, move.powerMultiplier() - 1.0D) * 0.03D)));
            target.hurtMarked = true;
        }
    }

    /**
     * Adds guard-break, fire, shock and block-action effects, plus style effects, to a target that
     * was hit. Each condition is independent and runs on every hit, so multi-wave moves apply them
     * many times.
     */
    private static void applyExtraFlags(LivingEntity target, CreatedMove move) {
        if (move.guardBreak()) {
            // Example: power 2 removes 12 + 4 = 16 ticks of invulnerability, never going below 0.
            target.invulnerableTime = Math.max(0, target.invulnerableTime - 12 - Math.round(Math.max(0.0f, move.powerMultiplier() - 1.0f) * 4.0f));
            target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.OPPRESSION), 40 + Math.round(Math.max(0.0f, move.powerMultiplier() - 1.0f) * 15.0f), (move.particleStyle() == MoveParticleStyle.DARK || move.particleStyle() == MoveParticleStyle.PORTAL) ? 1 : 0, false, false, true));
        }
        if (move.ignite()) {
            // Example: power 2 with the FLAME style gives 140 + 30 + 60 = 230 fire ticks. Existing
            // longer fire is kept.
            int fire = 140 + Math.round(Math.max(0.0f, move.powerMultiplier() - 1.0f) * 30.0f);
            if (move.particleStyle() == MoveParticleStyle.BLACK_FIRE || move.particleStyle() == MoveParticleStyle.FLAME) fire += 60;
            target.setRemainingFireTicks(Math.max(target.getRemainingFireTicks(), fire));
        }
        if (move.shockSlow()) {
            // LIGHTNING and ARCANE keep 40% of horizontal speed; other styles keep 55%.
            double slowXz = move.particleStyle() == MoveParticleStyle.LIGHTNING || move.particleStyle() == MoveParticleStyle.ARCANE ? 0.40D : 0.55D;
            target.setDeltaMovement(target.getDeltaMovement().multiply(slowXz, 1.0D, slowXz));
            target.hurtMarked = true;
            target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE), 80 + Math.round(Math.max(0.0f, move.powerMultiplier() - 1.0f) * 20.0f), move.particleStyle() == MoveParticleStyle.LIGHTNING ? 2 : 1, false, false, true));
        }
        if (move.blockAction() == MoveBlockAction.GLASS_DOME) {
            target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.WEBBED), 100, 0, false, false, true));
        }
        if (move.blockAction() == MoveBlockAction.ICE_FIELD) {
            target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE), 70, move.particleStyle() == MoveParticleStyle.SNOW ? 2 : 1, false, false, true));
        }
        if (move.blockAction() == MoveBlockAction.SPIKE_FIELD && move.launchTarget()) {
            target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY), 60, 0, false, false, true));
        }
        if ((move.particleStyle() == MoveParticleStyle.BLACK_FIRE || move.particleStyle() == MoveParticleStyle.FLAME) && move.blockAction() == MoveBlockAction.VOID_CRATER) {
            target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.BLACK_BURN), 80, 1, false, false, true));
        }
        if ((move.particleStyle() == MoveParticleStyle.LIGHT || move.particleStyle() == MoveParticleStyle.BLOSSOM) && move.guardBreak()) {
            target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FLASHED_BLINDNESS), 50, 0, false, false, true));
        }
        if ((move.particleStyle() == MoveParticleStyle.DARK || move.particleStyle() == MoveParticleStyle.PORTAL) && move.pullTarget()) {
            target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.SPATIAL_BLOCKADE), 60, 0, false, false, true));
        }
        if (move.particleStyle() == MoveParticleStyle.SMOKE) {
            target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.CONFUSION), 60, move.multiHit() ? 1 : 0, false, false, true));
        }
        if (move.particleStyle() == MoveParticleStyle.SOUL && move.magiculeSteal() > 0.0f) {
            target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.SOUL_DRAIN), 60, move.magiculeSteal() >= 0.5f ? 1 : 0, false, false, true));
        }

        if (move.particleStyle() == MoveParticleStyle.ENCHANT) {
            target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE), 60, move.guardBreak() ? 1 : 0, false, false, true));
        }
        if (move.particleStyle() == MoveParticleStyle.BLOCK && move.blockAction() != MoveBlockAction.NONE) {
            target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.BURDEN), 60, move.guardBreak() ? 1 : 0, false, false, true));
        }
        if (move.shape() == MoveShape.SIGIL) {
            target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE), 50, 0, false, false, true));
        }
    }

    /**
     * Applied by triggerTrap to each trap target still alive after the spell resolves. WEBBED is
     * always added and the rest depends on flags and style.
     */
    private static void applyTrapDebuffs(LivingEntity target, CreatedMove move) {
        target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.WEBBED), 80, 0, false, false, true));
        if (move.shockSlow()) {
            target.addEffect(new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE),
                    100 + Math.round(Math.max(0.0f, move.powerMultiplier() - 1.0f) * 20.0f),
                    1 + ((move.particleStyle() == MoveParticleStyle.LIGHTNING || move.particleStyle() == MoveParticleStyle.ARCANE) ? 1 : 0),
                    false,
                    false,
                    true
            ));
        }
        if (move.guardBreak()) {
            target.addEffect(new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS),
                    50 + Math.round(Math.max(0.0f, move.powerMultiplier() - 1.0f) * 10.0f),
                    move.particleStyle() == MoveParticleStyle.LIGHTNING ? 1 : 0,
                    false,
                    false,
                    true
            ));
        }
        if (move.particleStyle() == MoveParticleStyle.BLACK_FIRE || move.particleStyle() == MoveParticleStyle.FLAME) {
            target.setRemainingFireTicks(Math.max(target.getRemainingFireTicks(), 120 + Math.round(Math.max(0.0f, move.powerMultiplier() - 1.0f) * 30.0f)));
        }
        if (move.particleStyle() == MoveParticleStyle.DARK || move.particleStyle() == MoveParticleStyle.PORTAL) {
            target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.OPPRESSION), 60, 0, false, false, true));
            target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.SPATIAL_BLOCKADE), 60, 0, false, false, true));
        }
        if (move.particleStyle() == MoveParticleStyle.SMOKE) {
            target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.CONFUSION), 70, 0, false, false, true));
        }
        if (move.particleStyle() == MoveParticleStyle.SOUL) {
            target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.SOUL_DRAIN), 70, 0, false, false, true));
        }
        if (move.particleStyle() == MoveParticleStyle.BLOCK) {
            target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.BURDEN), 70, 0, false, false, true));
        }
        if (move.shape() == MoveShape.SIGIL) {
            target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE), 70, 0, false, false, true));
        }
    }

    /**
     * Spawns up to summonCount entities of the move's entity type around the center, arranged by
     * shape. Each living entity gets the caster as summoner and, for player casters, as temporary
     * owner. Nothing happens without a known entity id.
     */
    private static void executeEntityAction(ServerLevel level, LivingEntity caster, CreatedMove move, Vec3 center) {
        ResourceLocation id = move.entityId();
        if (id == null) return;
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
        if (type == null) return;

        // Re-clamped to 1 through 16 because the record may not have come through buildMove.
        int count = Math.max(1, Math.min(16, move.summonCount()));
        Vec3 look = caster.getLookAngle().normalize();
        Vec3 side = new Vec3(-look.z, 0.0D, look.x).normalize();
        for (int i = 0; i < count; i++) {
            Entity entity = type.create(level);
            // Types that cannot be created in this level are skipped without ending the loop.
            if (entity == null) continue;
            // This switch covers every MoveShape with no default branch, so a new shape must be
            // added here.
            Vec3 pos = switch (move.shape()) {
                case TOUCH -> center.add(look.scale(1.2D + i * 0.35D));
                case BEAM, LINE -> center.add(look.scale(1.0D + i * 1.25D));
                case AOE, ORB, SIGIL, NOVA -> {
                    double angle = (Math.PI * 2D) * i / Math.max(1, count);
                    double dist = Math.max(0.8D, move.radius() * 0.55D);
                    yield center.add(Math.cos(angle) * dist, 0.0D, Math.sin(angle) * dist);
                }
                case RING -> {
                    double angle = (Math.PI * 2D) * i / Math.max(1, count);
                    yield center.add(Math.cos(angle) * Math.max(1.25D, move.radius()), 0.0D, Math.sin(angle) * Math.max(1.25D, move.radius()));
                }
                case DOME -> {
                    double angle = (Math.PI * 2D) * i / Math.max(1, count);
                    double ring = Math.max(1.15D, move.radius() * 0.80D);
                    yield center.add(Math.cos(angle) * ring, i % 2 == 0 ? 1.1D : 0.35D, Math.sin(angle) * ring);
                }
                // Spread sideways, stepped forward and raised 3.5 to 5.5 blocks, so the entities
                // drop in.
                case RAIN -> center.add(side.scale((i - (count - 1) * 0.5D) * 0.85D)).add(look.scale(i * 0.5D)).add(0.0D, 3.5D + (i % 3), 0.0D);
                case PILLAR -> center.add(0.0D, i * 1.2D, 0.0D);
                case WALL -> center.add(side.scale((i - (count - 1) * 0.5D) * 1.6D));
                case SUMMON -> center.add(look.scale(1.5D + i * 0.4D)).add(side.scale((i - (count - 1) * 0.5D) * 1.25D));
                // Uses the caster's position, not the cast center, so AURA summons flank the
                // caster.
                case AURA -> caster.position().add(side.scale((i - (count - 1) * 0.5D) * 1.4D));
            };
            entity.moveTo(pos.x, pos.y, pos.z, caster.getYRot(), caster.getXRot());
            if (entity instanceof LivingEntity livingEntity) {
                // Marks the spawn as a summon of the caster and flags the existence data dirty so
                // it is saved.
                IExistence existence = TensuraStorages.getExistenceFrom(livingEntity);
                existence.setSummoner(caster.getUUID());
                existence.setSpawnType(MobSpawnType.MOB_SUMMONED);
                if (caster instanceof Player) {
                    existence.setTemporaryOwner(caster.getUUID());
                }
                existence.markDirty();
                if (livingEntity instanceof Mob mob) {
                    SubordinateHelper.removeTarget(mob);
                    mob.setPersistenceRequired();
                    mob.setTarget(null);
                }
                // Taming needs a player, so mob casters only get the summoner and spawn-type
                // markings.
                if (livingEntity instanceof ISubordinate subordinate && caster instanceof Player player) {
                    subordinate.tame(player);
                }
            }
            if (entity instanceof Mob mob) {
                mob.setPersistenceRequired();
                if (move.entityAction() == MoveEntityAction.REVIVE_RECORDED && caster instanceof Player player) {
                    mob.setCustomName(player.getDisplayName().copy().append("'s Void Shade"));
                }
            }
            // Particles are spawned after adding the entity, at its mid-body.
            level.addFreshEntity(entity);
            spawnParticles(level, entity.position().add(0.0D, entity.getBbHeight() * 0.5D, 0.0D), move, 12);
        }
    }

    /**
     * Places blocks around the cast point for the move's block action, sized by radius, power and
     * whether a trap fired. Every block goes through placeArcaneBlock or placeSpikeBlock, so
     * occupied or grief-blocked positions are skipped.
     */
    private static void applyBlockAction(ServerLevel level, LivingEntity caster, CreatedMove move, Vec3 base, boolean triggered, @Nullable LivingEntity focus) {
        if (move.blockAction() == MoveBlockAction.NONE) return;
        BlockPos center = BlockPos.containing(base);
        int shapeScale = Math.max(2, Mth.ceil(move.radius()));
        int powerBonus = Math.max(0, Math.round(Math.max(0.0f, move.powerMultiplier() - 1.0f) * 2.0f));
        // Example: radius 3.2 with power 2 gives 4 + 2 = 6, and 7 when triggered.
        int size = Math.max(2, shapeScale + powerBonus + (triggered ? 1 : 0));
        // Walls face the focus when there is one. A focus standing on the base point falls back to
        // the look direction.
        Vec3 look = focus != null ? focus.position().subtract(base) : caster.getLookAngle();
        if (look.lengthSqr() < 1.0E-4D) look = caster.getLookAngle();
        look = look.normalize();
        Vec3 side = new Vec3(-look.z, 0.0D, look.x).normalize();

        switch (move.blockAction()) {
            case OBSIDIAN_WALL -> {
                // Half-length and height grow with pullTarget and guardBreak. A triggered wall is
                // centered on the focus's block and uses plain obsidian.
                int wallHalf = Math.max(2, size + (move.pullTarget() ? 1 : 0));
                int wallHeight = Math.max(3, 2 + Mth.ceil(move.radius() * 0.6f) + powerBonus + (move.guardBreak() ? 1 : 0));
                BlockPos wallCenter = focus != null ? focus.blockPosition() : center;
                for (int i = -wallHalf; i <= wallHalf; i++) {
                    for (int dy = 0; dy <= wallHeight; dy++) {
                        // Offsets are floored, so a diagonal wall steps in a staircase and
                        // neighbouring i can land on the same column.
                        BlockPos pos = wallCenter.offset(Mth.floor(side.x * i), dy, Mth.floor(side.z * i));
                        placeArcaneBlock(level, pos, triggered ? Blocks.OBSIDIAN.defaultBlockState() : Blocks.CRYING_OBSIDIAN.defaultBlockState());
                    }
                }
            }
            case ICE_FIELD -> {
                for (int dx = -size; dx <= size; dx++) {
                    for (int dz = -size; dz <= size; dz++) {
                        if ((dx * dx + dz * dz) <= (size * size)) {
                            placeArcaneBlock(level, center.offset(dx, -1, dz), Blocks.BLUE_ICE.defaultBlockState());
                            // Packed ice studs sit where |dx| + |dz| is a multiple of 3, one block
                            // above the blue ice floor.
                            if ((Math.abs(dx) + Math.abs(dz)) % 3 == 0) {
                                placeArcaneBlock(level, center.offset(dx, 0, dz), Blocks.PACKED_ICE.defaultBlockState());
                            }
                        }
                    }
                }
            }
            case CRYSTAL_RING -> {
                int ring = Math.max(3, size + 1);
                for (int dx = -ring; dx <= ring; dx++) {
                    for (int dz = -ring; dz <= ring; dz++) {
                        int dist2 = dx * dx + dz * dz;
                        // Example: ring 7 keeps squared distances from 36 to 50, a band about one
                        // block thick.
                        if (dist2 >= (ring - 1) * (ring - 1) && dist2 <= ring * ring + 1) {
                            placeArcaneBlock(level, center.offset(dx, 0, dz), Blocks.AMETHYST_BLOCK.defaultBlockState());
                            if (dist2 % 3 == 0) {
                                placeArcaneBlock(level, center.offset(dx, 1, dz), Blocks.BUDDING_AMETHYST.defaultBlockState());
                            }
                        }
                    }
                }
            }
            case GLASS_DOME -> {
                int dome = Math.max(3, size);
                for (int dx = -dome; dx <= dome; dx++) {
                    for (int dz = -dome; dz <= dome; dz++) {
                        for (int dy = 0; dy <= dome; dy++) {
                            int value = dx * dx + dz * dz + dy * dy;
                            // Hollow hemisphere shell. With dome 3, squared distances from 6 to 12
                            // get tinted glass.
                            if (value >= dome * dome - dome && value <= dome * dome + dome) {
                                placeArcaneBlock(level, center.offset(dx, dy, dz), Blocks.TINTED_GLASS.defaultBlockState());
                            }
                        }
                    }
                }
            }
            case SPIKE_FIELD -> {
                for (int dx = -size; dx <= size; dx++) {
                    for (int dz = -size; dz <= size; dz++) {
                        // A checkerboard of spikes over the disc, with a second layer inside a
                        // smaller disc when launchTarget is set.
                        if ((Math.abs(dx) + Math.abs(dz)) % 2 == 0 && (dx * dx + dz * dz) <= (size * size + 2)) {
                            placeSpikeBlock(level, center.offset(dx, 0, dz));
                            if (move.launchTarget() && (dx * dx + dz * dz) <= Math.max(1, size - 1) * Math.max(1, size - 1)) {
                                placeSpikeBlock(level, center.offset(dx, 1, dz));
                            }
                        }
                    }
                }
            }
            case VOID_CRATER -> {
                int crater = Math.max(4, size + 1);
                for (int dx = -crater; dx <= crater; dx++) {
                    for (int dz = -crater; dz <= crater; dz++) {
                        int dist2 = dx * dx + dz * dz;
                        if (dist2 <= crater * crater) {
                            placeArcaneBlock(level, center.offset(dx, -1, dz), Blocks.OBSIDIAN.defaultBlockState());
                            // An obsidian floor below, with a rim of crying obsidian on the outer
                            // band at ground level.
                            if (dist2 >= (crater - 1) * (crater - 1)) {
                                placeArcaneBlock(level, center.offset(dx, 0, dz), Blocks.CRYING_OBSIDIAN.defaultBlockState());
                            }
                        }
                    }
                }
            }
            default -> {
            }
        }
    }

    /**
     * Places the block only when canPlaceArcaneBlock allows it, then raises the post-grief event
     * and sends block particles.
     */
    private static void placeArcaneBlock(ServerLevel level, BlockPos pos, BlockState state) {
        if (!canPlaceArcaneBlock(level, pos)) {
            return;
        }
        // Flag 3 updates neighbours and sends the change to clients.
        level.setBlock(pos, state, 3);
        postArcaneBlockPlace(level, pos);
        level.sendParticles(
                new BlockParticleOption(ParticleTypes.BLOCK, state),
                pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D,
                10, 0.25D, 0.25D, 0.25D, 0.03D
        );
    }

    private static void placeSpikeBlock(ServerLevel level, BlockPos pos) {
        if (!canPlaceArcaneBlock(level, pos)) {
            return;
        }
        BlockState state = Blocks.POINTED_DRIPSTONE.defaultBlockState();
        level.setBlock(pos, state, 3);
        postArcaneBlockPlace(level, pos);
        level.sendParticles(
                new BlockParticleOption(ParticleTypes.BLOCK, state),
                pos.getX() + 0.5D, pos.getY() + 0.35D, pos.getZ() + 0.5D,
                10, 0.15D, 0.15D, 0.15D, 0.03D
        );
    }

    /**
     * Requires a loaded chunk and an air or replaceable block. The pre-grief event can then veto
     * the change. The owner and instance come from the thread-locals, which every block-placing
     * path in this class sets first.
     */
    private static boolean canPlaceArcaneBlock(ServerLevel level, BlockPos pos) {
        if (!level.isLoaded(pos)) {
            return false;
        }
        BlockState old = level.getBlockState(pos);
        if (!(old.isAir() || old.canBeReplaced())) {
            return false;
        }
        Entity owner = ACTIVE_GRIEF_OWNER.get();
        ManasSkillInstance instance = ACTIVE_GRIEF_INSTANCE.get();
        // Placement is refused only when the event returns false; any other result lets the block
        // be placed.
        return !TensuraSkillEvents.SKILL_GRIEF_PRE.invoker().grief(instance, level, owner, pos.getX(), pos.getY(), pos.getZ()).isFalse();
    }

    private static void postArcaneBlockPlace(ServerLevel level, BlockPos pos) {
        Entity owner = ACTIVE_GRIEF_OWNER.get();
        ManasSkillInstance instance = ACTIVE_GRIEF_INSTANCE.get();
        TensuraSkillEvents.SKILL_GRIEF_POS.invoker().grief(instance, level, owner, pos.getX(), pos.getY(), pos.getZ());
    }

    /**
     * Short-lived, spinning only for area-style shapes. Example: burst 3 gives 16 + 9 = 25 life
     * ticks, and radius 2 gives size 1.6, limited to the range 0.9 to 3.0.
     */
    private static void castVisualCircle(ServerLevel level, LivingEntity caster, CreatedMove move, Vec3 pos) {
        MagicCircle circle = new MagicCircle(level, caster);
        circle.setLife(16 + Math.max(0, move.burstCount() * 3));
        circle.setSize(Math.max(0.9f, Math.min(3.0f, move.radius() * 0.8f)));
        circle.setVariant(chooseVariant(move.primaryDamageId(), move.particleStyle()));
        circle.setFollowPosition(false);
        circle.setLookDistance(0f);
        circle.setFollowViewDistance(-1f);
        circle.setSpinning(move.shape() == MoveShape.RING || move.shape() == MoveShape.SIGIL || move.shape() == MoveShape.DOME || move.shape() == MoveShape.PILLAR);
        circle.setPos(pos);
        level.addFreshEntity(circle);
    }

    /**
     * The particle style decides first. Only BLOCK and styles without a match fall through to a
     * substring search of the damage id, in the order shown. So "tensura:lightning" matches
     * "light" and gives HOLY, while "tensura:drain" and "tensura:sever" give MISC.
     */
    private static MagicCircleVariant chooseVariant(String damageId, MoveParticleStyle particleStyle) {
        if (particleStyle == MoveParticleStyle.FLAME || particleStyle == MoveParticleStyle.BLACK_FIRE) {
            return MagicCircleVariant.FLAME;
        }
        if (particleStyle == MoveParticleStyle.WATER || particleStyle == MoveParticleStyle.SNOW) {
            return MagicCircleVariant.WATER;
        }
        if (particleStyle == MoveParticleStyle.WIND) {
            return MagicCircleVariant.WIND;
        }
        if (particleStyle == MoveParticleStyle.LIGHTNING || particleStyle == MoveParticleStyle.ARCANE) {
            return MagicCircleVariant.SPACE;
        }
        if (particleStyle == MoveParticleStyle.LIGHT || particleStyle == MoveParticleStyle.BLOSSOM) {
            return MagicCircleVariant.HOLY;
        }
        if (particleStyle == MoveParticleStyle.DARK || particleStyle == MoveParticleStyle.PORTAL) {
            return MagicCircleVariant.DARK;
        }
        if (particleStyle == MoveParticleStyle.BLOCK) {
            return MagicCircleVariant.EARTH;
        }
        if (damageId == null) {
            return MagicCircleVariant.MISC;
        }
        if (damageId.contains("fire")) return MagicCircleVariant.FLAME;
        if (damageId.contains("water")) return MagicCircleVariant.WATER;
        if (damageId.contains("wind")) return MagicCircleVariant.WIND;
        if (damageId.contains("earth")) return MagicCircleVariant.EARTH;
        if (damageId.contains("space")) return MagicCircleVariant.SPACE;
        if (damageId.contains("light")) return MagicCircleVariant.HOLY;
        if (damageId.contains("dark")) return MagicCircleVariant.DARK;
        return MagicCircleVariant.MISC;
    }

    /**
     * Spread and speed scale with shape, radius and speed. At least 6 particles are sent, whatever
     * intensity is given.
     */
    private static void spawnParticles(ServerLevel level, Vec3 pos, CreatedMove move, int intensity) {
        ParticleOptions particle = resolveParticle(move);
        double xSpread = switch (move.shape()) {
            case TOUCH -> 0.22D;
            case BEAM, LINE -> 0.18D + move.radius() * 0.03D;
            case WALL -> 0.30D + move.radius() * 0.05D;
            case PILLAR -> 0.22D + move.radius() * 0.04D;
            default -> 0.45D + move.radius() * 0.06D;
        };
        double ySpread = switch (move.shape()) {
            case BEAM, LINE -> 0.18D;
            case WALL -> 0.55D;
            case PILLAR -> 0.65D + move.radius() * 0.06D;
            default -> 0.35D + move.radius() * 0.04D;
        };
        TensuraParticleHelper.spawnServerParticles(
                level,
                particle,
                pos.x,
                pos.y,
                pos.z,
                Math.max(6, intensity),
                xSpread,
                ySpread,
                xSpread,
                0.025D + move.speed() * 0.01D,
                true
        );
    }

    /**
     * Evenly spaced points on a horizontal circle 0.15 above the center, with 2 particles each.
     */
    private static void spawnRingParticles(ServerLevel level, Vec3 center, CreatedMove move, double radius, int count) {
        ParticleOptions particle = resolveParticle(move);
        for (int i = 0; i < count; i++) {
            double angle = (Math.PI * 2D) * i / Math.max(1, count);
            Vec3 pos = center.add(Math.cos(angle) * radius, 0.15D, Math.sin(angle) * radius);
            TensuraParticleHelper.spawnServerParticles(level, particle, pos.x, pos.y, pos.z, 2, 0.05D, 0.05D, 0.05D, 0.004D, true);
        }
    }

    /**
     * Five stacked rings, each 16% narrower and 0.45 higher than the last.
     */
    private static void spawnDomeParticles(ServerLevel level, Vec3 center, CreatedMove move, double radius, int count) {
        ParticleOptions particle = resolveParticle(move);
        for (int y = 0; y <= 4; y++) {
            double layerRadius = radius * (1.0D - y * 0.16D);
            for (int i = 0; i < count; i++) {
                double angle = (Math.PI * 2D) * i / Math.max(1, count);
                Vec3 pos = center.add(Math.cos(angle) * layerRadius, y * 0.45D, Math.sin(angle) * layerRadius);
                TensuraParticleHelper.spawnServerParticles(level, particle, pos.x, pos.y, pos.z, 1, 0.03D, 0.03D, 0.03D, 0.002D, true);
            }
        }
    }

    /**
     * Points drawn on five radius bands, 3 blocks plus 35% of the radius above the center.
     */
    private static void spawnRainParticles(ServerLevel level, Vec3 center, CreatedMove move, double radius, int count) {
        ParticleOptions particle = resolveParticle(move);
        for (int i = 0; i < count; i++) {
            double angle = (Math.PI * 2D) * i / Math.max(1, count);
            double dist = radius * (0.4D + 0.6D * ((i % 5) / 4.0D));
            double x = center.x + Math.cos(angle) * dist;
            double z = center.z + Math.sin(angle) * dist;
            TensuraParticleHelper.spawnServerParticles(level, particle, x, center.y + 3.0D + radius * 0.35D, z, 2, 0.03D, 0.15D, 0.03D, 0.008D, true);
        }
    }

    /**
     * A vertical column with layers 0.35 apart, at least 4 layers, or 2 per block of radius.
     */
    private static void spawnPillarParticles(ServerLevel level, Vec3 center, CreatedMove move, double radius, int count) {
        ParticleOptions particle = resolveParticle(move);
        for (int y = 0; y < Math.max(4, Mth.ceil((float) (radius * 2.0D))); y++) {
            TensuraParticleHelper.spawnServerParticles(level, particle, center.x, center.y + y * 0.35D, center.z, Math.max(2, count / 8), radius * 0.16D, 0.05D, radius * 0.16D, 0.006D, true);
        }
    }

    /**
     * One particle column per block along the wall's side axis.
     */
    private static void spawnWallParticles(ServerLevel level, Vec3 center, Vec3 look, CreatedMove move, double radius, int count) {
        ParticleOptions particle = resolveParticle(move);
        Vec3 side = new Vec3(-look.z, 0.0D, look.x).normalize();
        for (int i = -Mth.ceil((float) (radius * 1.5D)); i <= Mth.ceil((float) (radius * 1.5D)); i++) {
            Vec3 pos = center.add(side.scale(i));
            TensuraParticleHelper.spawnServerParticles(level, particle, pos.x, pos.y + 0.8D, pos.z, Math.max(2, count / 10), 0.05D, 0.55D, 0.05D, 0.006D, true);
        }
    }

    private static void spawnSigilParticles(ServerLevel level, Vec3 center, CreatedMove move, double radius, int count) {
        spawnRingParticles(level, center, move, radius, count);
        spawnRingParticles(level, center, move, Math.max(0.6D, radius * 0.55D), Math.max(8, count / 2));
    }

    /**
     * A single spread burst.
     */
    private static void spawnNovaParticles(ServerLevel level, Vec3 center, CreatedMove move, double radius, int count) {
        ParticleOptions particle = resolveParticle(move);
        TensuraParticleHelper.spawnServerParticles(level, particle, center.x, center.y, center.z, Math.max(8, count), radius * 0.5D, radius * 0.25D, radius * 0.5D, 0.03D + move.speed() * 0.008D, true);
    }

    /**
     * "lightning" is tested before "fire" and "light", so lightning infusions get the black
     * lightning particle rather than the END_ROD that any "light" id would match.
     */
    private static void spawnInfusionParticles(ServerLevel level, Vec3 pos, MeleeInfusion infusion) {
        ParticleOptions particle = infusion.damageId().contains("lightning")
                ? (ParticleOptions) TensuraParticleTypes.BLACK_LIGHTNING_EFFECT.get()
                : infusion.damageId().contains("fire")
                ? (ParticleOptions) TensuraParticleTypes.BLACK_FIRE.get()
                : infusion.damageId().contains("light")
                ? ParticleTypes.END_ROD
                : infusion.damageId().contains("water")
                ? ParticleTypes.SPLASH
                : infusion.damageId().contains("wind")
                ? ParticleTypes.CLOUD
                : infusion.damageId().contains("sever")
                ? (ParticleOptions) TensuraParticleTypes.SOUL.get()
                : ParticleTypes.PORTAL;
        TensuraParticleHelper.spawnServerParticles(level, particle, pos.x, pos.y, pos.z, 14, 0.30D, 0.22D, 0.30D, 0.02D, true);
    }

    /**
     * Affects every living entity in the box, the caster included, adding 0.1 upward motion.
     */
    private static void applyDomeLift(ServerLevel level, Vec3 center, double radius) {
        AABB box = new AABB(center, center).inflate(radius * 0.90D, radius * 0.90D, radius * 0.90D);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box, living -> living.isAlive())) {
            target.setDeltaMovement(target.getDeltaMovement().add(0.0D, 0.10D, 0.0D));
            target.hurtMarked = true;
        }
    }

    /**
     * A custom particle id wins when it resolves. The FLAME style uses black fire only for the
     * BEAM shape.
     */
    private static ParticleOptions resolveParticle(CreatedMove move) {
        if (move.customParticleId() != null) {
            ParticleOptions custom = tryCustomParticle(move.customParticleId());
            if (custom != null) return custom;
        }
        return switch (move.particleStyle()) {
            case PORTAL -> ParticleTypes.PORTAL;
            case FLAME -> move.shape() == MoveShape.BEAM ? (ParticleOptions) TensuraParticleTypes.BLACK_FIRE.get() : ParticleTypes.FLAME;
            case BLACK_FIRE -> (ParticleOptions) TensuraParticleTypes.BLACK_FIRE.get();
            case SNOW -> (ParticleOptions) TensuraParticleTypes.SNOWFLAKE.get();
            case ARCANE -> (ParticleOptions) TensuraParticleTypes.BLACK_LIGHTNING_EFFECT.get();
            case SOUL -> (ParticleOptions) TensuraParticleTypes.SOUL.get();
            case LIGHTNING -> (ParticleOptions) TensuraParticleTypes.BLACK_LIGHTNING_EFFECT.get();
            case WATER -> ParticleTypes.SPLASH;
            case WIND -> ParticleTypes.CLOUD;
            case DARK -> ParticleTypes.PORTAL;
            case LIGHT -> ParticleTypes.END_ROD;
            case ENCHANT -> ParticleTypes.ENCHANT;
            case SMOKE -> ParticleTypes.SMOKE;
            case BLOCK -> new BlockParticleOption(ParticleTypes.BLOCK, Blocks.CRYING_OBSIDIAN.defaultBlockState());
            case SHOCKWAVE -> ParticleTypes.EXPLOSION;
            case BLOSSOM -> (ParticleOptions) TensuraParticleTypes.BLOSSOM.get();
        };
    }

    /**
     * Registry entries that are themselves particle options, as simple particle types are, are
     * returned directly. Otherwise only the listed Tensura ids are matched. null means the caller
     * falls back to the style's particle.
     */
    @Nullable
    private static ParticleOptions tryCustomParticle(ResourceLocation id) {
        Object raw = BuiltInRegistries.PARTICLE_TYPE.get(id);
        if (raw instanceof ParticleOptions options) {
            return options;
        }
        if (id.equals(TensuraParticleTypes.BLACK_LIGHTNING_EFFECT.getId())) {
            return (ParticleOptions) TensuraParticleTypes.BLACK_LIGHTNING_EFFECT.get();
        }
        if (id.equals(TensuraParticleTypes.BLOSSOM.getId())) {
            return (ParticleOptions) TensuraParticleTypes.BLOSSOM.get();
        }
        if (id.equals(TensuraParticleTypes.SOUL.getId())) {
            return (ParticleOptions) TensuraParticleTypes.SOUL.get();
        }
        if (id.equals(TensuraParticleTypes.BLACK_FIRE.getId())) {
            return (ParticleOptions) TensuraParticleTypes.BLACK_FIRE.get();
        }
        if (id.equals(TensuraParticleTypes.SNOWFLAKE.getId())) {
            return (ParticleOptions) TensuraParticleTypes.SNOWFLAKE.get();
        }
        return null;
    }

    /**
     * The null player means every nearby client hears it, the caster included.
     */
    private static void playCast(ServerLevel level, LivingEntity caster) {
        level.playSound(
                null,
                caster.getX(),
                caster.getY(),
                caster.getZ(),
                TensuraSoundEvents.BUFF_ACTIVATE.get(),
                SoundSource.PLAYERS,
                1.1f,
                0.94f
        );
    }

    /**
     * Sizes the trap, spawns its circle and registers it in ACTIVE_TRAPS under this level's
     * dimension. It arms for 10 calls with followAim and 5 without. Example: radius 3 with RING
     * and PORTAL gives 2.4 + 0.9 + 0.6 + 0.35 = 4.25 for the trigger radius.
     */
    private static void deployStoredTrap(ServerLevel level, LivingEntity caster, @Nullable ManasSkillInstance instance, CreatedMove move, Vec3 pos, float storedDamage) {
        float triggerRadius = getScaledTriggerRadius(move);
        int lifeTicks = getScaledTrapLifetime(move);
        MagicCircle circle = spawnTrapCircle(level, caster, move, pos, triggerRadius, lifeTicks);
        DeployedTrap trap = new DeployedTrap(
                caster.getUUID(),
                instance,
                move,
                pos,
                storedDamage,
                lifeTicks,
                triggerRadius,
                circle == null ? null : circle.getUUID(),
                move.followAim() ? 10 : 5
        );
        // Only the map is concurrent; each dimension's list is a plain ArrayList, which
        // tickDeployedTraps iterates and edits.
        ACTIVE_TRAPS.computeIfAbsent(level.dimension(), key -> new ArrayList<>()).add(trap);
    }

    /**
     * The circle lives exactly as long as the trap and spins. Its size is 80% of the trigger
     * radius, kept between 0.85 and 2.6.
     */
    @Nullable
    private static MagicCircle spawnTrapCircle(ServerLevel level, LivingEntity caster, CreatedMove move, Vec3 pos, float radius, int lifeTicks) {
        MagicCircle circle = new MagicCircle(level, caster);
        circle.setLife(lifeTicks);
        circle.setSize(Math.max(0.85f, Math.min(2.6f, radius * 0.8f)));
        circle.setVariant(chooseVariant(move.primaryDamageId(), move.particleStyle()));
        circle.setSpinning(true);
        circle.setFollowPosition(false);
        circle.setFollowViewDistance(-1f);
        circle.setLookDistance(0f);
        circle.setPos(pos);
        level.addFreshEntity(circle);
        return circle;
    }

    /**
     * Fewer particles while arming, so an armed trap looks busier.
     */
    private static void spawnTrapIdleParticles(ServerLevel level, DeployedTrap trap) {
        ParticleOptions particle = resolveParticle(trap.move);
        int count = trap.armTicks > 0 ? 2 : 4;
        TensuraParticleHelper.spawnServerParticles(
                level,
                particle,
                trap.position.x,
                trap.position.y + 0.10D,
                trap.position.z,
                count,
                trap.triggerRadius * 0.18D,
                0.08D,
                trap.triggerRadius * 0.18D,
                0.003D,
                true
        );
    }

    /**
     * Fires a trap once. It discards its circle and resolves the trigger copy of the move at the
     * trap's position, aimed at the first target. Then it adds trap debuffs and block-action
     * extras to every target still alive.
     */
    private static void triggerTrap(ServerLevel level, LivingEntity caster, DeployedTrap trap, List<LivingEntity> targets) {
        // Guards against the same trap object firing twice.
        if (trap.triggered) {
            return;
        }
        trap.triggered = true;
        if (trap.circleUuid != null) {
            Entity circleEntity = level.getEntity(trap.circleUuid);
            if (circleEntity instanceof MagicCircle circle) {
                circle.discard();
            }
        }
        CreatedMove move = triggerVersion(trap.move);
        // The first entity returned by the world query becomes the focus that triggered beams,
        // lines, walls and blocks aim at.
        LivingEntity focus = targets.get(0);
        spawnSigilParticles(level, trap.position, move, Math.max(1.0D, trap.triggerRadius), 18 + move.range());
        // tickDeployedTraps runs outside executeMove, so the grief context is set here again.
        // Otherwise canPlaceArcaneBlock would see no owner or instance.
        ManasSkillInstance previousInstance = ACTIVE_GRIEF_INSTANCE.get();
        Entity previousOwner = ACTIVE_GRIEF_OWNER.get();
        ACTIVE_GRIEF_INSTANCE.set(trap.skillInstance);
        ACTIVE_GRIEF_OWNER.set(caster);
        try {
            resolveSpell(level, caster, move, trap.position, focus, true);
        } finally {
            if (previousInstance == null) {
                ACTIVE_GRIEF_INSTANCE.remove();
            } else {
                ACTIVE_GRIEF_INSTANCE.set(previousInstance);
            }
            if (previousOwner == null) {
                ACTIVE_GRIEF_OWNER.remove();
            } else {
                ACTIVE_GRIEF_OWNER.set(previousOwner);
            }
        }
        // Targets killed by the spell are skipped. The others get debuffs even when the spell's
        // area missed them.
        for (LivingEntity target : targets) {
            if (!target.isAlive()) continue;
            applyTrapDebuffs(target, move);
            if (move.blockAction() == MoveBlockAction.OBSIDIAN_WALL && move.pullTarget()) {
                Vec3 inward = trap.position.subtract(target.position());
                if (inward.lengthSqr() > 1.0E-4D) {
                    // Pulls hard toward the trap, 0.9 inward plus a little lift, so targets land
                    // against the obsidian wall around it.
                    target.setDeltaMovement(target.getDeltaMovement().add(inward.normalize().scale(0.90D)).add(0.0D, 0.10D, 0.0D));
                    target.hurtMarked = true;
                }
            }
            if (move.blockAction() == MoveBlockAction.VOID_CRATER && move.launchTarget()) {
                target.setDeltaMovement(target.getDeltaMovement().add(0.0D, getScaledLaunch(move) * 0.90D, 0.0D));
                target.hurtMarked = true;
            }
            if (move.particleStyle() == MoveParticleStyle.BLACK_FIRE || move.particleStyle() == MoveParticleStyle.FLAME) {
                target.addEffect(new MobEffectInstance(
                        TensuraMobEffects.getReference(TensuraMobEffects.BLACK_BURN),
                        80,
                        move.ignite() ? 1 : 0,
                        false,
                        false,
                        true
                ));
            }
        }
    }

    /**
     * Only the circle entity is removed here; taking the trap out of the map is left to the
     * caller.
     */
    private static void discardTrap(ServerLevel level, DeployedTrap trap) {
        if (trap.circleUuid != null) {
            Entity circleEntity = level.getEntity(trap.circleUuid);
            if (circleEntity instanceof MagicCircle circle) {
                circle.discard();
            }
        }
    }

    /**
     * Builds a one-line summary. Example: an AOE move with "tensura:magic", default cast, power
     * 1.5 and PORTAL reads "aoe | magic | default | x1.5 | portal".
     */
    public static ComponentData describeMove(CreatedMove move) {
        return new ComponentData(
                move == null ? "No move" : move.name(),
                move == null ? "" :
                        move.shape().name().toLowerCase(Locale.ROOT) +
                                " | " + shortDamage(move.primaryDamageId()) +
                                " | " + shortCast(move) +
                                " | x" + trimFloat(move.powerMultiplier()) +
                                " | " + shortParticle(move)
        );
    }

    /**
     * Title and subtitle text for displaying a move.
     */
    public record ComponentData(String title, String subtitle) {
    }

    /**
     * Drops the namespace and turns underscores into spaces, so "minecraft:fire" becomes "fire". A
     * blank or null id reads "magic".
     */
    public static String shortDamage(String id) {
        if (id == null || id.isBlank()) return "magic";
        int colon = id.indexOf(':');
        String value = colon >= 0 ? id.substring(colon + 1) : id;
        return value.replace('_', ' ');
    }

    /**
     * Traps win, then castMode, then the flags. A SELF-mode move with projectileCast set reads
     * "self".
     */
    public static String shortCast(CreatedMove move) {
        if (move.trapTargets()) return "trap";
        if (move.castMode() == MoveCastMode.SELF) return "self";
        if (move.castMode() == MoveCastMode.PROJECTILE) return "projectile";
        if (move.castMode() == MoveCastMode.TARGET_AREA) return "aoe";
        if (move.selfCast()) return "self";
        if (move.projectileCast()) return "projectile";
        if (move.aoeCast()) return "aoe";
        return "default";
    }

    /**
     * A custom particle shows only its path. The namespace is dropped.
     */
    public static String shortParticle(CreatedMove move) {
        if (move.customParticleId() != null) {
            return move.customParticleId().getPath().replace('_', ' ');
        }
        return move.particleStyle().name().toLowerCase(Locale.ROOT).replace('_', ' ');
    }

    /**
     * Example: multiHit with guardBreak, the LIGHTNING style and the BEAM shape give 0.62 + 0.08 +
     * 0.05 + 0.02 = 0.77, kept between 0.35 and 0.85.
     */
    private static float getRepeatDamageScale(CreatedMove move) {
        float scale = move.multiHit() ? 0.62f : 0.52f;
        if (move.guardBreak()) scale += 0.08f;
        if (move.particleStyle() == MoveParticleStyle.LIGHTNING || move.particleStyle() == MoveParticleStyle.ARCANE) scale += 0.05f;
        if (move.particleStyle() == MoveParticleStyle.BLACK_FIRE) scale += 0.03f;
        if (move.particleStyle() == MoveParticleStyle.SOUL) scale += 0.03f;
        if (move.shape() == MoveShape.BEAM || move.shape() == MoveShape.LINE) scale += 0.02f;
        return clamp(scale, 0.35f, 0.85f);
    }

    /**
     * Example: a stored 0.3 with power 2 and guardBreak gives 0.3 + 0.08 + 0.18 = 0.56, clamped to
     * 0 through 1.
     */
    private static float getScaledBarrierBypass(CreatedMove move) {
        float bonus = Math.max(0.0f, move.powerMultiplier() - 1.0f) * 0.08f;
        if (move.guardBreak()) bonus += 0.18f;
        if (move.blockAction() == MoveBlockAction.VOID_CRATER) bonus += 0.10f;
        if (move.particleStyle() == MoveParticleStyle.ARCANE) bonus += 0.05f;
        if (move.particleStyle() == MoveParticleStyle.BLOCK || move.particleStyle() == MoveParticleStyle.SHOCKWAVE) bonus += 0.04f;
        if (move.shape() == MoveShape.PILLAR) bonus += 0.04f;
        return clamp(move.barrierBypass() + bonus, 0.0f, 1.0f);
    }

    /**
     * Example: a stored 0.2 with power 2 and the DARK style gives 0.2 + 0.06 + 0.06 = 0.32.
     */
    private static float getScaledResistanceBypass(CreatedMove move) {
        float bonus = Math.max(0.0f, move.powerMultiplier() - 1.0f) * 0.06f;
        if (move.guardBreak()) bonus += 0.10f;
        if (move.particleStyle() == MoveParticleStyle.PORTAL || move.particleStyle() == MoveParticleStyle.DARK || move.particleStyle() == MoveParticleStyle.ARCANE) bonus += 0.06f;
        if (move.particleStyle() == MoveParticleStyle.LIGHTNING && move.shockSlow()) bonus += 0.04f;
        if (move.particleStyle() == MoveParticleStyle.SOUL) bonus += 0.03f;
        if (move.shape() == MoveShape.SIGIL) bonus += 0.03f;
        return clamp(move.resistanceBypass() + bonus, 0.0f, 1.0f);
    }

    /**
     * Capped at 2.25. Power 3 with radius 10 gives 0.45 + 1.05 + 0.4 = 1.9 before the style and
     * action bonuses.
     */
    private static double getScaledPull(CreatedMove move) {
        double power = Math.max(0.2D, move.powerMultiplier());
        double base = 0.45D + power * 0.35D + move.radius() * 0.04D;
        if (move.particleStyle() == MoveParticleStyle.PORTAL || move.particleStyle() == MoveParticleStyle.DARK) base += 0.18D;
        if (move.blockAction() == MoveBlockAction.VOID_CRATER) base += 0.20D;
        if (move.particleStyle() == MoveParticleStyle.WATER || move.particleStyle() == MoveParticleStyle.SNOW) base += 0.10D;
        if (move.particleStyle() == MoveParticleStyle.SHOCKWAVE) base += 0.08D;
        if (move.shape() == MoveShape.AURA) base += 0.08D;
        return Math.min(2.25D, base);
    }

    /**
     * Capped at 2.0. Power 1 with burst 1 gives 0.35 + 0.28 + 0.05 = 0.68.
     */
    private static double getScaledLaunch(CreatedMove move) {
        double power = Math.max(0.2D, move.powerMultiplier());
        double base = 0.35D + power * 0.28D + move.burstCount() * 0.05D;
        if (move.blockAction() == MoveBlockAction.SPIKE_FIELD || move.blockAction() == MoveBlockAction.VOID_CRATER) base += 0.18D;
        if (move.particleStyle() == MoveParticleStyle.LIGHTNING || move.particleStyle() == MoveParticleStyle.ARCANE) base += 0.08D;
        if (move.particleStyle() == MoveParticleStyle.WIND) base += 0.06D;
        if (move.particleStyle() == MoveParticleStyle.SHOCKWAVE) base += 0.08D;
        if (move.shape() == MoveShape.PILLAR || move.shape() == MoveShape.NOVA) base += 0.05D;
        return Math.min(2.0D, base);
    }

    /**
     * Clamped between 0.8 and 14. The 1.0 floor in the base already keeps the result above the
     * lower clamp.
     */
    private static float getScaledTriggerRadius(CreatedMove move) {
        float base = Math.max(1.0f, move.radius() * 0.8f + 0.9f);
        if (move.shape() == MoveShape.RING || move.shape() == MoveShape.DOME || move.shape() == MoveShape.SIGIL) base += 0.6f;
        if (move.particleStyle() == MoveParticleStyle.PORTAL || move.particleStyle() == MoveParticleStyle.DARK) base += 0.35f;
        if (move.blockAction() == MoveBlockAction.GLASS_DOME || move.blockAction() == MoveBlockAction.VOID_CRATER) base += 0.30f;
        if (move.particleStyle() == MoveParticleStyle.BLOCK || move.particleStyle() == MoveParticleStyle.SHOCKWAVE) base += 0.25f;
        return clamp(base, 0.8f, 14.0f);
    }

    /**
     * Example: range 10 and radius 3 give 80 + 40 + 36 = 156 ticks, and 181 with followAim. The
     * result is capped at 400.
     */
    private static int getScaledTrapLifetime(CreatedMove move) {
        int base = 80 + move.range() * 4 + Math.round(move.radius() * 12.0f);
        if (move.followAim()) base += 25;
        if (move.particleStyle() == MoveParticleStyle.PORTAL || move.particleStyle() == MoveParticleStyle.DARK) base += 40;
        if (move.blockAction() != MoveBlockAction.NONE) base += 20;
        if (move.particleStyle() == MoveParticleStyle.BLOCK || move.particleStyle() == MoveParticleStyle.ENCHANT) base += 15;
        return Math.min(400, base);
    }

    /**
     * Returns false when this thread is already processing the same key.
     */
    private static boolean beginInfusionProc(LivingEntity attacker, LivingEntity target, MeleeInfusion infusion) {
        Set<UUID> keys = ACTIVE_INFUSION_KEYS.get();
        UUID key = buildInfusionKey(attacker, target, infusion);
        return keys.add(key);
    }

    /**
     * Clears the thread-local once the set is empty, so idle threads hold no set.
     */
    private static void endInfusionProc(LivingEntity attacker, LivingEntity target, MeleeInfusion infusion) {
        Set<UUID> keys = ACTIVE_INFUSION_KEYS.get();
        keys.remove(buildInfusionKey(attacker, target, infusion));
        if (keys.isEmpty()) {
            ACTIVE_INFUSION_KEYS.remove();
        }
    }

    private static UUID buildInfusionKey(LivingEntity attacker, LivingEntity target, MeleeInfusion infusion) {
        // XOR makes the key the same when attacker and target are swapped. The int hash codes are
        // sign-extended to long before mixing.
        long msb = attacker.getUUID().getMostSignificantBits()
                ^ target.getUUID().getMostSignificantBits()
                ^ safe(infusion.damageId()).hashCode();
        long lsb = attacker.getUUID().getLeastSignificantBits()
                ^ target.getUUID().getLeastSignificantBits()
                ^ infusion.name().hashCode();
        return new UUID(msb, lsb);
    }

    /**
     * Adds extra effects chosen by substrings of the damage id, so one id can match several
     * branches. "tensura:lightning" also contains "light" and so gets the heal and the blinding as
     * well.
     */
    private static void applyInfusionSynergy(ServerLevel level, LivingEntity attacker, LivingEntity target, MeleeInfusion infusion, float damage) {
        String id = safe(infusion.damageId());
        if (id.contains("lightning")) {
            target.addEffect(new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS),
                    Math.max(40, infusion.effectDuration() / 2 + 30),
                    infusion.effectAmplifier() > 0 ? 1 : 0,
                    false,
                    false,
                    true
            ));
            target.addEffect(new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE),
                    Math.max(60, infusion.effectDuration() / 2 + 40),
                    1,
                    false,
                    false,
                    true
            ));
        }
        if (id.contains("fire")) {
            target.setRemainingFireTicks(Math.max(target.getRemainingFireTicks(), 100 + Math.round(Math.max(0.0f, infusion.powerMultiplier() - 1.0f) * 25.0f)));
            target.addEffect(new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.BLACK_BURN),
                    70,
                    infusion.powerMultiplier() >= 2.0f ? 1 : 0,
                    false,
                    false,
                    true
            ));
        }
        if (id.contains("water")) {
            target.addEffect(new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE),
                    70,
                    1,
                    false,
                    false,
                    true
            ));
            // Matches the effect id's full string form, so any id containing "frost" counts.
            if (infusion.effectId() != null && infusion.effectId().toString().contains("frost")) {
                target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FROST), 60, 0, false, false, true));
            }
        }
        if (id.contains("wind")) {
            Vec3 look = attacker.getLookAngle().normalize();
            target.setDeltaMovement(target.getDeltaMovement().add(look.scale(0.25D)).add(0.0D, 0.12D, 0.0D));
            target.hurtMarked = true;
            if (infusion.effectId() != null && infusion.effectId().toString().contains("fragility")) {
                target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY), 60, 0, false, false, true));
            }
        }
        if (id.contains("dark") || id.contains("space") || id.contains("drain")) {
            target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.OPPRESSION), 60, 0, false, false, true));
        }
        if (id.contains("space")) {
            target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.SPATIAL_BLOCKADE), 60, 0, false, false, true));
        }
        if (id.contains("sever")) {
            target.invulnerableTime = Math.max(0, target.invulnerableTime - 8);
            target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY), 40, 0, false, false, true));
        }
        if (id.contains("light")) {
            attacker.heal(Math.max(0.5f, damage * 0.08f));
            target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FLASHED_BLINDNESS), 40, 0, false, false, true));
        }
        // Needs both life steal and a dark, drain or sever id.
        if (infusion.lifeSteal() && (id.contains("dark") || id.contains("drain") || id.contains("sever"))) {
            attacker.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_AURA), 60, 1, false, false, true));
        }
        if (infusion.effectId() != null && id.contains("fire") && infusion.effectId().toString().contains("movement_interference")) {
            target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.BLACK_BURN), 80, 1, false, false, true));
        }
        if (infusion.effectId() != null && id.contains("lightning") && infusion.effectId().toString().contains("paralysis")) {
            target.setDeltaMovement(target.getDeltaMovement().multiply(0.45D, 0.95D, 0.45D));
            target.hurtMarked = true;
        }

        spawnInfusionBonusParticles(level, target.position().add(0.0D, target.getBbHeight() * 0.55D, 0.0D), infusion);
    }

    /**
     * Runs on every hit through applyMoveEffect, whether or not an effect id is set. WATER and
     * SNOW only add FROST with ICE_FIELD, and styles not listed add nothing.
     */
    private static void applyParticleSynergy(LivingEntity target, CreatedMove move) {
        switch (move.particleStyle()) {
            case DARK, PORTAL -> target.addEffect(new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.SPATIAL_BLOCKADE),
                    50, 0, false, false, true
            ));
            case LIGHTNING -> target.addEffect(new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS),
                    40 + (move.burstCount() * 5), move.shockSlow() ? 1 : 0, false, false, true
            ));
            case WATER, SNOW -> {
                if (move.blockAction() == MoveBlockAction.ICE_FIELD) {
                    target.addEffect(new MobEffectInstance(
                            TensuraMobEffects.getReference(TensuraMobEffects.FROST),
                            60, move.particleStyle() == MoveParticleStyle.SNOW ? 1 : 0, false, false, true
                    ));
                }
            }
            case LIGHT -> target.addEffect(new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.FLASHED_BLINDNESS),
                    50, 0, false, false, true
            ));
            case SMOKE -> target.addEffect(new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.CONFUSION),
                    60, 0, false, false, true
            ));
            case SOUL -> target.addEffect(new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.SOUL_DRAIN),
                    60, move.magiculeSteal() >= 0.5f ? 1 : 0, false, false, true
            ));
            case BLOCK -> target.addEffect(new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.BURDEN),
                    50, 0, false, false, true
            ));
            case SHOCKWAVE -> target.addEffect(new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE),
                    45, 0, false, false, true
            ));
            case BLACK_FIRE -> target.addEffect(new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.BLACK_BURN),
                    80, move.ignite() ? 1 : 0, false, false, true
            ));
            case ARCANE -> target.addEffect(new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE),
                    50 + (move.burstCount() * 5), move.guardBreak() ? 1 : 0, false, false, true
            ));
            default -> {
            }
        }
    }

    /**
     * Fire ids get no bonus particle here. Lightning ids match "light" and get END_ROD.
     */
    private static void spawnInfusionBonusParticles(ServerLevel level, Vec3 pos, MeleeInfusion infusion) {
        ParticleOptions particle = null;
        if (infusion.damageId().contains("space") || infusion.damageId().contains("dark")) particle = ParticleTypes.PORTAL;
        else if (infusion.damageId().contains("water")) particle = ParticleTypes.SPLASH;
        else if (infusion.damageId().contains("wind")) particle = ParticleTypes.CLOUD;
        else if (infusion.damageId().contains("sever")) particle = (ParticleOptions) TensuraParticleTypes.SOUL.get();
        else if (infusion.damageId().contains("light")) particle = ParticleTypes.END_ROD;
        if (particle != null) {
            TensuraParticleHelper.spawnServerParticles(level, particle, pos.x, pos.y, pos.z, 8, 0.20D, 0.15D, 0.20D, 0.01D, true);
        }
    }

    /**
     * A triggered trap shows a circle only for SIGIL, RING, DOME and PILLAR, or with a block
     * action. Other casts show one for entity casts, those shapes plus SUMMON, block actions, or a
     * SELF-mode guard or invulnerability move.
     */
    private static boolean shouldSpawnVisualCircle(CreatedMove move, boolean triggered, boolean entityCast) {
        if (triggered) {
            return move.shape() == MoveShape.SIGIL
                    || move.shape() == MoveShape.RING
                    || move.shape() == MoveShape.DOME
                    || move.shape() == MoveShape.PILLAR
                    || move.blockAction() != MoveBlockAction.NONE;
        }
        if (entityCast || move.trapTargets()) {
            return true;
        }
        if (move.shape() == MoveShape.SIGIL
                || move.shape() == MoveShape.RING
                || move.shape() == MoveShape.DOME
                || move.shape() == MoveShape.SUMMON
                || move.shape() == MoveShape.PILLAR) {
            return true;
        }
        if (move.blockAction() != MoveBlockAction.NONE) {
            return true;
        }
        return move.castMode() == MoveCastMode.SELF && (move.giveGuarded() || move.makeInvulnerable());
    }

    private static boolean isValidTrapTarget(LivingEntity entity, UUID ownerId) {
        // Players whose abilities mark them invulnerable, as in creative and spectator modes,
        // never count as trap targets.
        return entity.isAlive()
                && entity.getUUID() != ownerId
                && !(entity instanceof Player player && player.getAbilities().invulnerable);
    }

    /**
     * Clamps the trap center onto the box to find its nearest point, then compares the squared
     * distance with the squared radius. An entity whose box contains the center always passes.
     */
    private static boolean intersectsTrap(LivingEntity entity, Vec3 pos, double radius) {
        AABB bb = entity.getBoundingBox();
        double nearestX = Mth.clamp(pos.x, bb.minX, bb.maxX);
        double nearestY = Mth.clamp(pos.y, bb.minY, bb.maxY);
        double nearestZ = Mth.clamp(pos.z, bb.minZ, bb.maxZ);
        double dx = nearestX - pos.x;
        double dy = nearestY - pos.y;
        double dz = nearestZ - pos.z;
        return (dx * dx + dy * dy + dz * dz) <= radius * radius;
    }

    /**
     * Moves the circle along with the trap when the circle still exists.
     */
    private static void updateTrapAnchor(ServerLevel level, DeployedTrap trap, Vec3 newPos) {
        trap.position = newPos;
        if (trap.circleUuid != null) {
            Entity circleEntity = level.getEntity(trap.circleUuid);
            if (circleEntity instanceof MagicCircle circle) {
                circle.setPos(newPos);
            }
        }
    }

    /**
     * Floors Y to the block it lies in and adds 0.05. It does not search downward, so an anchor in
     * mid-air stays at that height.
     */
    private static Vec3 snapTrapToGround(Vec3 pos) {
        return new Vec3(pos.x, Math.floor(pos.y) + 0.05D, pos.z);
    }

    /**
     * Rotates in the horizontal plane and keeps Y, then re-normalises.
     */
    private static Vec3 rotateFlat(Vec3 vec, double degrees) {
        double rad = Math.toRadians(degrees);
        double cos = Math.cos(rad);
        double sin = Math.sin(rad);
        return new Vec3(vec.x * cos - vec.z * sin, vec.y, vec.x * sin + vec.z * cos).normalize();
    }

    /**
     * Formats to two decimals and strips trailing zeros and then the dot. "1.50" becomes "1.5" and
     * "10.00" becomes "10". The dot check stops the loop before it eats the zero of "10".
     */
    private static String trimFloat(float value) {
        String raw = String.format(Locale.ROOT, "%.2f", value);
        while (raw.contains(".") && (raw.endsWith("0") || raw.endsWith("."))) {
            raw = raw.substring(0, raw.length() - 1);
        }
        return raw;
    }

    /**
     * Maps null to "" so callers can use string methods without a null check.
     */
    public static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Replaces the whole stored list with the given indices as they are, without filtering.
     */
    private static void saveEquipped(CompoundTag tag, List<Integer> equipped) {
        ListTag list = new ListTag();
        for (int idx : equipped) {
            CompoundTag c = new CompoundTag();
            c.putInt("Index", idx);
            list.add(c);
        }
        tag.put(TAG_EQUIPPED_MOVES, list);
    }

    /**
     * Drops only equipped entries that are out of range or duplicated. Indices are not shifted
     * here; addCreatedMove shifts them when old moves are trimmed.
     */
    private static void normalizeEquipped(CompoundTag tag) {
        saveEquipped(tag, getEquippedMoveIndices(tag));
    }

    @Nullable
    private static ResourceLocation parseNullableRL(String value) {
        return value == null || value.isBlank() ? null : ResourceLocation.parse(value);
    }

    private static MoveShape parseShape(String value) {
        // valueOf throws for unknown names, and the "" read for missing keys is one, so old or
        // damaged data decodes to the fallback.
        try { return MoveShape.valueOf(value); } catch (Exception ignored) { return MoveShape.AOE; }
    }

    private static MoveParticleStyle parseParticle(String value) {
        try { return MoveParticleStyle.valueOf(value); } catch (Exception ignored) { return MoveParticleStyle.PORTAL; }
    }

    private static MoveEntityAction parseAction(String value) {
        try { return MoveEntityAction.valueOf(value); } catch (Exception ignored) { return MoveEntityAction.NONE; }
    }

    private static MoveBlockAction parseBlockAction(String value) {
        try { return MoveBlockAction.valueOf(value); } catch (Exception ignored) { return MoveBlockAction.NONE; }
    }

    private static MoveCastMode parseCastMode(String value) {
        try { return MoveCastMode.valueOf(value); } catch (Exception ignored) { return MoveCastMode.DEFAULT; }
    }

    /**
     * A NaN input comes back as NaN, because Math.min and Math.max both pass it through.
     */
    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Held only in memory and keyed by dimension; nothing in this class writes traps to NBT.
     */
    private static final ConcurrentMap<ResourceKey<Level>, List<DeployedTrap>> ACTIVE_TRAPS = new ConcurrentHashMap<>();
    /**
     * Keys of the infusion hits in progress on this thread; see beginInfusionProc.
     */
    private static final ThreadLocal<Set<UUID>> ACTIVE_INFUSION_KEYS = ThreadLocal.withInitial(HashSet::new);
    // skill instance and owner handed to the grief events while blocks are placed
    private static final ThreadLocal<ManasSkillInstance> ACTIVE_GRIEF_INSTANCE = new ThreadLocal<>();
    private static final ThreadLocal<Entity> ACTIVE_GRIEF_OWNER = new ThreadLocal<>();

    /**
     * Mutable state of one laid trap. tickDeployedTraps changes the position, life and arm
     * counters, and triggerTrap sets the triggered flag.
     */
    private static final class DeployedTrap {
        private final UUID ownerId;
        @Nullable
        private final ManasSkillInstance skillInstance;
        private final CreatedMove move;
        /**
         * Changed by updateTrapAnchor while a follow-aim trap is arming.
         */
        private Vec3 position;
        /**
         * The scaled damage computed in executeMove when the trap was laid.
         */
        private final float storedDamage;
        /**
         * Counts down once per tickDeployedTraps call; the trap is discarded at zero.
         */
        private int lifeTicks;
        private final float triggerRadius;
        @Nullable
        private UUID circleUuid;
        /**
         * While above zero the trap cannot fire and spawns fewer idle particles.
         */
        private int armTicks;
        /**
         * Set once by triggerTrap; it is never reset.
         */
        private boolean triggered;

        private DeployedTrap(UUID ownerId, @Nullable ManasSkillInstance skillInstance, CreatedMove move, Vec3 position, float storedDamage, int lifeTicks, float triggerRadius, @Nullable UUID circleUuid, int armTicks) {
            this.ownerId = ownerId;
            this.skillInstance = skillInstance;
            this.move = move;
            this.position = position;
            this.storedDamage = storedDamage;
            this.lifeTicks = lifeTicks;
            this.triggerRadius = triggerRadius;
            this.circleUuid = circleUuid;
            this.armTicks = armTicks;
            this.triggered = false;
        }
    }
}
