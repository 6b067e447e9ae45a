/*
 * Lets a server player record, choose and spread status effects, keeping per-player state in a
 * compound tag under TAG_ROOT in the player's persistent data. Mode 1 samples one active effect of
 * a target, or of the player, and counts it in the effects map. Mode 3 copies up to three or five
 * stored keys into workshop slots, and mode 4 applies random workshop effects to nearby entities,
 * scaled by per-key "dur" and "amp" upgrades. Mode 2 defers to FungusInfectionProvider.open. While
 * toggled, onTick paralyses everything within 10 blocks every 70 ticks. The public static
 * accessors read and write the same tag layout and serialize it into a buffer snapshot.
 */
package com.github.prinevo.moreskills.ability.skill.unique;

import com.github.manasmods.manascore.api.skills.ManasSkill;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.api.skills.SkillAPI;
import com.github.manasmods.manascore.api.skills.capability.SkillStorage;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.prinevo.moreskills.fungus.FungusInfectionProvider;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

public class FungusInfectionSkill extends Skill {

    /**
     * Used by hasMastered to find this skill in the skill registry.
     */
    public static final ResourceLocation ID = new ResourceLocation("tensuramoreskills", "fungus_infection");

    /**
     * Sub-tags under TAG_ROOT: "effects" maps effect keys to analysis counts, "workshop" holds
     * slots e0..e4 plus "size", "upgrades" maps keys to compounds with "dur" and "amp", and
     * "spent" maps keys to ints.
     */
    private static final String TAG_ROOT = "tms_fungus_infection";
    private static final String TAG_EFFECTS = "effects";
    private static final String TAG_WORKSHOP = "workshop";
    private static final String TAG_UPGRADES = "upgrades";
    private static final String TAG_SPENT = "spent";

    /**
     * Kept in the skill instance's own tag rather than in the player's persistent data.
     */
    private static final String TAG_LAST_AURA = "fungus_last_aura";
    private static final int AURA_APPLY_EVERY_TICKS = 70; // 3.5s

    /**
     * Built on the first resolveEffectByDescId call from the effect registry and never rebuilt
     * afterward.
     */
    private static volatile Map<String, MobEffect> EFFECT_BY_DESC = null;

    public FungusInfectionSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("tensuramoreskills", "textures/skill/unique/fungus.png");
    }

    @Override
    public double getObtainingEpCost() {
        return 100000;
    }

    @Override
    public int modes() {
        return 4;
    }

    @Override
    public int nextMode(LivingEntity entity, TensuraSkillInstance instance, boolean reverse) {
        // A stored mode outside 1..max counts as 1, so from mode 0 the forward step gives 2.
        // Otherwise it wraps: forward from 4 gives 1, and reverse from 1 gives 4.
        int m = instance.getMode();
        int max = modes();
        if (m < 1 || m > max) m = 1;
        if (reverse) return m <= 1 ? max : (m - 1);
        return m >= max ? 1 : (m + 1);
    }

    @Override
    public Component getModeName(int mode) {
        return Component.m_237115_("tensuramoreskills.skill.mode.fungus_infection." + mode);
    }

    @Override
    public List<MobEffect> getImmuneEffects(ManasSkillInstance instance, LivingEntity entity) {
        List<MobEffect> list = new ArrayList<>();
        list.add(MobEffects.f_19614_);
        list.add(TensuraMobEffects.MAGICULE_POISON.get());
        list.add(TensuraMobEffects.INFECTION.get());
        return list;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Only server-side players with the skill toggled on get the aura and particles.
        if (!instance.isToggled()) return;
        if (!(entity.f_19853_ instanceof ServerLevel level)) return;
        if (!(entity instanceof ServerPlayer sp)) return;

        // aura: 10 block radius
        CompoundTag tag = instance.getOrCreateTag();
        long now = level.m_46467_();
        // A missing timestamp reads as 0, so the first pulse fires as soon as now is at least 70.
        // After a pulse at 1000, the next fires at 1070 or later.
        long lastAura = tag.m_128454_(TAG_LAST_AURA);

        if (now - lastAura >= AURA_APPLY_EVERY_TICKS) {
            // Stamping the time before applying effects keeps the next pulse at least
            // AURA_APPLY_EVERY_TICKS away, whatever happens below.
            tag.m_128356_(TAG_LAST_AURA, now);
            instance.markDirty();

            AABB box = sp.m_20191_().m_82400_(10.0D);
            // The box grows the player's bounding box by 10 on every side. The filter drops the
            // caster and keeps only entities for which m_6084_ holds.
            List<LivingEntity> victims = level.m_6443_(LivingEntity.class, box, e -> e != sp && e.m_6084_());
            for (LivingEntity victim : victims) {
                // Paralysis for 80 ticks at amplifier 5, refreshed every 70 ticks, so it stays on
                // any entity that remains in range.
                victim.m_7292_(new MobEffectInstance(
                        TensuraMobEffects.PARALYSIS.get(),
                        80,
                        5,
                        false,
                        false,
                        true
                ));
            }

            // Gives one mastery point per pulse, whether or not any victim was found.
            addMasteryPoint(instance, entity);
        }

        // feedback particles
        if ((now % 12) == 0) {
            // readRoot only reads and adds no sub-tags on every twelfth tick. With 3 stored
            // effects the count is min(25, 3 + 6) = 9; from 11 stored effects on it caps at 25.
            int stored = readRoot(sp).m_128469_(TAG_EFFECTS).m_128431_().size();
            if (stored > 0) {
                Vec3 at = sp.m_20182_().m_82520_(0, 1.0, 0);
                level.m_8767_(ParticleTypes.f_123757_, at.f_82479_, at.f_82480_, at.f_82481_,
                        Math.min(25, 3 + stored * 2), 0.5, 0.5, 0.5, 0.01);
            }
        }
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer sp)) return;
        if (!(sp.f_19853_ instanceof ServerLevel level)) return;

        int mode = instance.getMode();
        // Matches the normalization in nextMode, so an invalid stored mode behaves as mode 1.
        if (mode < 1 || mode > modes()) mode = 1;

        // The cooldown check runs before any mode, so no mode does anything while cooling down.
        if (instance.onCoolDown()) {
            sp.m_5661_(Component.m_237115_("tensuramoreskills.skill.fungus_infection.cooldown"), true);
            return;
        }

        boolean ok;
        if (mode == 1) {
            // Each mode sets its cooldown even when the action failed: 2 for modes 1 and 2, 10 for
            // mode 3 and 5 for mode 4. Mastery is only given on success.
            ok = analyzeEffect(sp);
            if (ok) addMasteryPoint(instance, entity);
            instance.setCoolDown(2);
            return;
        } else if (mode == 2) {
            FungusInfectionProvider.open(sp);
            instance.setCoolDown(2);
            return;
        } else if (mode == 3) {
            // With m_6144_ true, mode 3 wipes the workshop. Otherwise it fills the workshop only
            // if it is empty.
            if (sp.m_6144_()) ok = clearWorkshop(sp);
            else ok = ensureWorkshopConfigured(sp, instance.isMastered(sp));
            if (ok) addMasteryPoint(instance, entity);
            instance.setCoolDown(10);
            return;
        } else {
            ok = spreadCurse(sp, instance.isMastered(sp));
            if (ok) addMasteryPoint(instance, entity);
            instance.setCoolDown(5);
            return;
        }
    }

    /**
     * Returns true only when an effect was sampled and its count was stored. A failed target
     * lookup or an entity with no effects returns false with a message.
     */
    private static boolean analyzeEffect(ServerPlayer sp) {
        LivingEntity living;

        if (sp.m_6144_()) {
            living = sp; // self-analyze
        } else {
            Entity target = getTarget(sp);
            if (!(target instanceof LivingEntity le)) {
                sp.m_213846_(Component.m_237115_("tensuramoreskills.skill.fungus_infection.analyze_fail"));
                return false;
            }
            living = le;
        }

        if (living.m_21220_().isEmpty()) {
            sp.m_213846_(Component.m_237115_("tensuramoreskills.skill.fungus_infection.analyze_empty"));
            return false;
        }

        // pick a random active effect, prefer unknown ones (never analyzed)
        CompoundTag root = getOrCreateRoot(sp);
        CompoundTag map = root.m_128469_(TAG_EFFECTS);

        // Splits active effects by whether their key is already in the effects map, so unseen
        // effects are always chosen over seen ones when any exist.
        List<MobEffectInstance> newOnes = new ArrayList<>();
        List<MobEffectInstance> oldOnes = new ArrayList<>();
        for (MobEffectInstance e : living.m_21220_()) {
            String key = e.m_19544_().m_19481_();
            if (map.m_128441_(key)) {
                oldOnes.add(e);
            } else {
                newOnes.add(e);
            }
        }

        MobEffectInstance sampled;
        boolean wasNew;
        if (!newOnes.isEmpty()) {
            // Picks a uniform random index within the chosen list. That list is non-empty because
            // at least one effect is active.
            sampled = newOnes.get(sp.m_217043_().m_188503_(newOnes.size()));
            wasNew = true;
        } else {
            sampled = oldOnes.get(sp.m_217043_().m_188503_(oldOnes.size()));
            wasNew = false;
        }

        String key = sampled.m_19544_().m_19481_();
        // A missing key reads as 0, so the first analysis stores 1 and the fifth stores 5.
        int next = map.m_128451_(key) + 1;
        map.m_128405_(key, next);
        // If TAG_ROOT was absent, getOrCreateRoot returned a tag not yet attached to the player's
        // data. Putting it back is what makes the change persist.
        root.m_128365_(TAG_EFFECTS, map);
        sp.getPersistentData().m_128365_(TAG_ROOT, root);

        if (wasNew) {
            sp.m_213846_(Component.m_237110_("tensuramoreskills.skill.fungus_infection.analyze_ok", Component.m_237115_(key)));
        } else {
            sp.m_213846_(Component.m_237110_("tensuramoreskills.skill.fungus_infection.analyze_repeat", Component.m_237115_(key), next));
        }
        return true;
    }

    /**
     * Leaves an already filled workshop untouched and reports its size. Otherwise it takes the
     * first stored keys in case-insensitive order. For keys {b, A, c, d} and limit 3, the result
     * is e0=A, e1=b, e2=c with size 3.
     */
    private static boolean ensureWorkshopConfigured(ServerPlayer sp, boolean mastered) {
        CompoundTag root = getOrCreateRoot(sp);
        CompoundTag ws = root.m_128469_(TAG_WORKSHOP);
        int size = ws.m_128451_("size");

        if (size > 0) {
            sp.m_213846_(Component.m_237110_("tensuramoreskills.skill.fungus_infection.workshop_ready", size));
            return true;
        }

        CompoundTag map = root.m_128469_(TAG_EFFECTS);
        if (map.m_128456_()) {
            sp.m_213846_(Component.m_237115_("tensuramoreskills.skill.fungus_infection.no_stored"));
            return false;
        }

        Set<String> keys = map.m_128431_();
        List<String> list = new ArrayList<>(keys);
        list.sort(String::compareToIgnoreCase);

        int limit = mastered ? 5 : 3;
        // A fresh compound replaces the whole workshop, so slots left over from an earlier setup
        // are dropped.
        CompoundTag out = new CompoundTag();
        int i = 0;
        for (String k : list) {
            if (i >= limit) break;
            out.m_128359_("e" + i, k);
            i++;
        }
        out.m_128405_("size", i);
        root.m_128365_(TAG_WORKSHOP, out);
        sp.getPersistentData().m_128365_(TAG_ROOT, root);

        sp.m_213846_(Component.m_237110_("tensuramoreskills.skill.fungus_infection.workshop_set", i));
        return true;
    }

    /**
     * Replaces the workshop with only size 0, removing every slot. It always returns true, so
     * clearing still earns mastery.
     */
    private static boolean clearWorkshop(ServerPlayer sp) {
        CompoundTag root = getOrCreateRoot(sp);
        CompoundTag ws = new CompoundTag();
        ws.m_128405_("size", 0);
        root.m_128365_(TAG_WORKSHOP, ws);
        sp.getPersistentData().m_128365_(TAG_ROOT, root);
        sp.m_213846_(Component.m_237115_("tensuramoreskills.skill.fungus_infection.workshop_cleared"));
        return true;
    }

    private static boolean spreadCurse(ServerPlayer sp, boolean mastered) {
        CompoundTag root = getOrCreateRoot(sp);
        CompoundTag ws = root.m_128469_(TAG_WORKSHOP);

        int limit = mastered ? 5 : 3;
        List<String> chosenKeys = new ArrayList<>();
        // Only slots below the current limit are read. A player who is no longer mastered ignores
        // e3 and e4 even if they are set. Missing slots read as empty strings and are skipped.
        for (int i = 0; i < limit; i++) {
            String k = ws.m_128461_("e" + i);
            if (k != null && !k.isEmpty()) chosenKeys.add(k);
        }
        if (chosenKeys.isEmpty()) {
            sp.m_213846_(Component.m_237115_("tensuramoreskills.skill.fungus_infection.no_workshop"));
            return false;
        }

        // The search radius is 10 when m_6144_ is true and 5 otherwise, added around the bounding
        // box.
        int range = sp.m_6144_() ? 10 : 5;
        int mushroomCount = mastered ? 5 : 3;

        AABB box = sp.m_20191_().m_82400_(range);
        List<LivingEntity> targets = sp.f_19853_.m_6443_(LivingEntity.class, box, e -> e != sp && e.m_6084_());
        if (targets.isEmpty()) {
            sp.m_213846_(Component.m_237115_("tensuramoreskills.skill.fungus_infection.spread_no_targets"));
            return false;
        }

        int applied = 0;
        // Key and target are drawn independently and with replacement on each pass, so one entity
        // can receive several effects and one effect can repeat. As a result, applied always ends
        // up equal to mushroomCount.
        for (int i = 0; i < mushroomCount; i++) {
            String key = chosenKeys.get(sp.m_217043_().m_188503_(chosenKeys.size()));
            // Keys with no registered match fall back to a fixed effect instead of failing.
            MobEffect effect = resolveEffectByDescId(key);

            int durLvl = getUpgradeDur(sp, key);
            int ampLvl = getUpgradeAmp(sp, key);

            // The base is 80 to 179 ticks. Each duration level adds 25 percent: a base of 100 at
            // level 2 gives 150. The floor of 20 only matters for negative levels.
            int baseDuration = 80 + sp.m_217043_().m_188503_(100);
            int duration = Math.max(20, (int) (baseDuration * (1.0 + 0.25 * durLvl)));
            int amp = Math.max(0, ampLvl);

            LivingEntity target = targets.get(sp.m_217043_().m_188503_(targets.size()));
            target.m_7292_(new MobEffectInstance(effect, duration, amp));
            applied++;

            if (sp.f_19853_ instanceof ServerLevel sl) {
                Vec3 p = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0);
                sl.m_8767_(ParticleTypes.f_123784_, p.f_82479_, p.f_82480_, p.f_82481_, 14, 0.35, 0.35, 0.35, 0.01);
            }
        }

        sp.m_213846_(Component.m_237110_("tensuramoreskills.skill.fungus_infection.spread_applied", applied));
        return true;
    }

    /**
     * Tries an entity hit along the look direction up to 12 blocks first. Failing that, it sweeps
     * the bounding box along the view vector by 12, grows it by 1, and takes the living entity
     * that sorts first by m_20280_ to the player. Returns null if neither finds one.
     */
    private static Entity getTarget(ServerPlayer sp) {
        HitResult hit = sp.m_19907_(12.0D, 0.0F, false);
        if (hit.m_6662_() == HitResult.Type.ENTITY) {
            return ((EntityHitResult) hit).m_82443_();
        }

        List<Entity> list = sp.f_19853_.m_6249_(sp, sp.m_20191_()
                .m_82369_(sp.m_20154_().m_82490_(12.0D))
                .m_82400_(1.0D),
                e -> e instanceof LivingEntity && e.m_6084_());
        list.sort(Comparator.comparingDouble(e -> e.m_20280_(sp)));
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Adds any of the four sub-tags that are missing. The returned tag may still be detached from
     * the player's data, so every writer must store it back under TAG_ROOT; the getters never do,
     * so reading persists nothing.
     */
    private static CompoundTag getOrCreateRoot(ServerPlayer sp) {
        CompoundTag root = sp.getPersistentData().m_128469_(TAG_ROOT);
        if (!root.m_128441_(TAG_EFFECTS)) root.m_128365_(TAG_EFFECTS, new CompoundTag());
        if (!root.m_128441_(TAG_WORKSHOP)) root.m_128365_(TAG_WORKSHOP, new CompoundTag());
        if (!root.m_128441_(TAG_UPGRADES)) root.m_128365_(TAG_UPGRADES, new CompoundTag());
        if (!root.m_128441_(TAG_SPENT)) root.m_128365_(TAG_SPENT, new CompoundTag());
        return root;
    }

    /**
     * Unlike getOrCreateRoot, this guarantees no sub-tags, so callers must cope with missing
     * entries.
     */
    public static CompoundTag readRoot(Player p) {
        return p.getPersistentData().m_128469_(TAG_ROOT);
    }

    /**
     * Returns false when the player has no skill storage, the skill is not registered, or the
     * player lacks the skill.
     */
    public static boolean hasMastered(ServerPlayer sp) {
        SkillStorage storage = SkillAPI.getSkillsFrom(sp);
        if (storage == null) return false;
        ManasSkill me = SkillAPI.getSkillRegistry().getValue(ID);
        if (me == null) return false;
        return storage.getSkill(me)
                .map(inst -> inst.isMastered(sp))
                .orElse(false);
    }

    /**
     * Writes the stored-effect count, then for each key its string followed by count, dur, amp and
     * spent. After that come the slot limit and exactly five slot indices, whatever the limit is.
     * A reader must consume the values in this order.
     */
    public static void writeStorageSnapshot(ServerPlayer sp, FriendlyByteBuf buf) {
        List<String> keys = new ArrayList<>();
        List<Integer> counts = new ArrayList<>();
        List<Integer> durs = new ArrayList<>();
        List<Integer> amps = new ArrayList<>();
        List<Integer> spents = new ArrayList<>();

        fillStorageLists(sp, keys, counts, durs, amps, spents);

        buf.m_130130_(keys.size());
        for (int i = 0; i < keys.size(); i++) {
            buf.m_130070_(keys.get(i));
            buf.m_130130_(counts.get(i));
            buf.m_130130_(durs.get(i));
            buf.m_130130_(amps.get(i));
            buf.m_130130_(spents.get(i));
        }

        // workshop slots
        int limit = hasMastered(sp) ? 5 : 3;
        buf.m_130130_(limit);
        buf.m_130130_(indexOfKey(keys, getWorkshopKey(sp, 0)));
        buf.m_130130_(indexOfKey(keys, getWorkshopKey(sp, 1)));
        buf.m_130130_(indexOfKey(keys, getWorkshopKey(sp, 2)));
        buf.m_130130_(indexOfKey(keys, getWorkshopKey(sp, 3)));
        buf.m_130130_(indexOfKey(keys, getWorkshopKey(sp, 4)));
    }

    /**
     * Gives -1 for an empty slot and also for a slot key that is no longer among the stored
     * effects.
     */
    private static int indexOfKey(List<String> keys, String key) {
        if (key == null || key.isEmpty()) return -1;
        return keys.indexOf(key);
    }

    /**
     * Fills five parallel lists in case-insensitive key order, so index i refers to the same
     * effect in each list and in the snapshot's slot indices.
     */
    public static void fillStorageLists(ServerPlayer sp,
                                        List<String> outKeys,
                                        List<Integer> outCounts,
                                        List<Integer> outDur,
                                        List<Integer> outAmp,
                                        List<Integer> outSpent) {
        CompoundTag root = getOrCreateRoot(sp);
        CompoundTag map = root.m_128469_(TAG_EFFECTS);

        List<String> list = new ArrayList<>(map.m_128431_());
        list.sort(String::compareToIgnoreCase);

        for (String kk : list) {
            outKeys.add(kk);
            outCounts.add(map.m_128451_(kk));
            outDur.add(getUpgradeDur(sp, kk));
            outAmp.add(getUpgradeAmp(sp, kk));
            outSpent.add(getSpent(sp, kk));
        }
    }

    public static int getAnalyzeCount(ServerPlayer sp, String key) {
        CompoundTag root = getOrCreateRoot(sp);
        return root.m_128469_(TAG_EFFECTS).m_128451_(key);
    }

    /**
     * Keys without upgrades read as level 0, and so does a missing "dur".
     */
    public static int getUpgradeDur(ServerPlayer sp, String key) {
        CompoundTag root = getOrCreateRoot(sp);
        CompoundTag up = root.m_128469_(TAG_UPGRADES).m_128469_(key);
        return up.m_128451_("dur");
    }

    public static int getUpgradeAmp(ServerPlayer sp, String key) {
        CompoundTag root = getOrCreateRoot(sp);
        CompoundTag up = root.m_128469_(TAG_UPGRADES).m_128469_(key);
        return up.m_128451_("amp");
    }

    /**
     * Each nested compound is put back level by level because a missing key yields a detached tag.
     * The level is stored without range checks.
     */
    public static void setUpgradeDur(ServerPlayer sp, String key, int lvl) {
        CompoundTag root = getOrCreateRoot(sp);
        CompoundTag upgrades = root.m_128469_(TAG_UPGRADES);
        CompoundTag up = upgrades.m_128469_(key);
        up.m_128405_("dur", lvl);
        upgrades.m_128365_(key, up);
        root.m_128365_(TAG_UPGRADES, upgrades);
        sp.getPersistentData().m_128365_(TAG_ROOT, root);
    }

    public static void setUpgradeAmp(ServerPlayer sp, String key, int lvl) {
        CompoundTag root = getOrCreateRoot(sp);
        CompoundTag upgrades = root.m_128469_(TAG_UPGRADES);
        CompoundTag up = upgrades.m_128469_(key);
        up.m_128405_("amp", lvl);
        upgrades.m_128365_(key, up);
        root.m_128365_(TAG_UPGRADES, upgrades);
        sp.getPersistentData().m_128365_(TAG_ROOT, root);
    }

    public static int getSpent(ServerPlayer sp, String key) {
        CompoundTag root = getOrCreateRoot(sp);
        return root.m_128469_(TAG_SPENT).m_128451_(key);
    }

    /**
     * Overwrites the value for the key. Other keys are left alone.
     */
    public static void setSpent(ServerPlayer sp, String key, int value) {
        CompoundTag root = getOrCreateRoot(sp);
        CompoundTag ss = root.m_128469_(TAG_SPENT);
        ss.m_128405_(key, value);
        root.m_128365_(TAG_SPENT, ss);
        sp.getPersistentData().m_128365_(TAG_ROOT, root);
    }

    /**
     * Returns an empty string for an unset slot and does not check the slot against the mastery
     * limit.
     */
    public static String getWorkshopKey(ServerPlayer sp, int slot) {
        CompoundTag root = getOrCreateRoot(sp);
        CompoundTag ws = root.m_128469_(TAG_WORKSHOP);
        return ws.m_128461_("e" + slot);
    }

    /**
     * Writes to slots at or beyond the current limit are silently ignored. Storing an empty key
     * clears that slot.
     */
    public static void setWorkshopKey(ServerPlayer sp, int slot, String key) {
        CompoundTag root = getOrCreateRoot(sp);
        CompoundTag ws = root.m_128469_(TAG_WORKSHOP);

        int limit = hasMastered(sp) ? 5 : 3;
        if (slot >= limit) return;

        ws.m_128359_("e" + slot, key);

        // update size (non-empty slots)
        int size = 0;
        for (int i = 0; i < limit; i++) {
            if (!ws.m_128461_("e" + i).isEmpty()) size++;
        }
        ws.m_128405_("size", size);

        root.m_128365_(TAG_WORKSHOP, ws);
        sp.getPersistentData().m_128365_(TAG_ROOT, root);
    }

    /**
     * Looks up effects by the same m_19481_ key that analyzeEffect stores, and returns the fixed
     * fallback effect for unknown keys.
     */
    private static MobEffect resolveEffectByDescId(String descId) {
        Map<String, MobEffect> map = EFFECT_BY_DESC;
        if (map == null) {
            Map<String, MobEffect> built = new HashMap<>();
            for (MobEffect e : ForgeRegistries.MOB_EFFECTS.getValues()) {
                built.put(e.m_19481_(), e);
            }
            EFFECT_BY_DESC = built;
            map = built;
        }

        MobEffect found = map.get(descId);
        return found != null ? found : MobEffects.f_19597_;
    }
}
