/*
 * Keeps a per-player Guilt number and a log of skill ids the Serpent has eaten, both stored under
 * a "PlayerPersisted" compound in the player's persistent NBT. tickSecond is driven once per
 * second with the Caedros instance. While toggled, form 1 adds Guilt and every other form drains
 * it. When the drain cannot be paid, Guilt drops to zero and, on an interval held in CaedrosState,
 * a random allowed skill is forgotten and logged, or the user dies. The Guilt tier sets the toggle
 * buffs. Reconstruct reads the log, prices each entry in Guilt or EP, relearns the skill and
 * removes its id, refunding the cost if learning fails.
 */
package com.github.prinevo.moreskills.handler.caedros;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.menu.CaedrosReconstructMenu;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;
import io.github.manasmods.tensura.util.AttributeHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

/**
 * 罪悪感(Guilt)機制 + Serpentの技能吞噬 + 再構成(Reconstruct)
 *
 * 【罪悪感(Guilt)】
 *  ─ Fang:トグルON中、毎秒増加
 *       増加量 = 基本値 + 範囲内の臣下1人ごと + 臣下の所持Unique/Ultimateスキル数×(1個ごと)
 *  ─ Serpent:トグルON中、毎秒減少
 *       減少量 = 基本値 + 範囲内の臣下1人ごと + 臣下の所持Unique/Ultimateスキル数×(1個ごと)
 *       Guiltが足りなければ0になり、一定間隔で蛇が自分のスキルを捕食する。
 *       食べるスキルが無ければ、設定次第でCaedrosを失い死亡する。
 *
 * 【再構成(Reconstruct)】
 *  ─ Serpentに食われたスキルをGuiltまたはEPで復元(再構成)できる。
 *  ─ Guiltコスト = EP requirement(AcquiringMagiculeCost) / divisor
 *       習熟後は divisorMastered を使う。
 *
 * 【トグルバフ】
 *  トグルON中、Guiltの階層に応じて付与し、トグルOFFで属性を外す。
 *   攻撃力+, 攻撃速度+, ノックバック耐性+, 魔素回復+, 回避+,
 *   Guarded、Haki Coat、Strengthen、Inspiration、Magic Aura、Self Regeneration を階層に応じて付与。
 */
public final class CaedrosGuilt {
    /**
     * Both keys live inside the persisted compound; data() also moves any copies found at the root
     * of the persistent data into it.
     */
    private static final String TAG_GUILT = "TenaddexCaedrosGuilt";
    private static final String TAG_EATEN = "TenaddexEatenSkills";
    /**
     * clearBuffs removes modifiers by these same ids, so applyBuffs and clearBuffs must keep using
     * identical ResourceLocations.
     */
    private static final ResourceLocation BUFF_ATTACK = Caedros.rl("caedros_toggle_attack_damage");
    private static final ResourceLocation BUFF_SPEED = Caedros.rl("caedros_toggle_attack_speed");
    private static final ResourceLocation BUFF_KNOCKBACK = Caedros.rl("caedros_toggle_knockback_resist");
    private static final ResourceLocation BUFF_MAGICULE = Caedros.rl("caedros_toggle_magicule");
    private static final ResourceLocation BUFF_AURA = Caedros.rl("caedros_toggle_aura");
    private static final ResourceLocation BUFF_PROJECTILE_DODGE = Caedros.rl("caedros_toggle_projectile_dodge");
    private static final ResourceLocation BUFF_MELEE_DODGE = Caedros.rl("caedros_toggle_melee_dodge");

    /**
     * Every accessor goes through here, so the move from root-level keys happens lazily on the
     * first read or write after login, not in a separate step.
     */
    public static CompoundTag data(Player player) {
        CompoundTag root = player.getPersistentData();
        if (!root.contains("PlayerPersisted", Tag.TAG_COMPOUND)) {
            root.put("PlayerPersisted", new CompoundTag());
        }
        CompoundTag persisted = root.getCompound("PlayerPersisted");
        // Keep older root-level keys readable, but store + read authoritative values from "PlayerPersisted".
        for (String key : new String[]{TAG_GUILT, TAG_EATEN}) {
            if (root.contains(key)) {
                // If both a root copy and a persisted copy exist, the persisted value wins and the
                // root copy is dropped without merging.
                if (!persisted.contains(key)) persisted.put(key, root.get(key));
                root.remove(key);
            }
        }
        return persisted;
    }

    /**
     * An unset key reads as 0.0 through CompoundTag.getDouble, so a new player starts with no
     * Guilt.
     */
    public static double get(Player player) { return data(player).getDouble(TAG_GUILT); }
    /**
     * Negative results are clamped to 0, so Guilt is never stored below zero.
     */
    public static void set(Player player, double amount) { data(player).putDouble(TAG_GUILT, Math.max(0.0D, amount)); }
    /**
     * Non-positive amounts are ignored, so add can never lower Guilt; lowering goes through
     * consume or set.
     */
    public static void add(Player player, double amount) { if (amount > 0.0D) set(player, get(player) + amount); }
    /**
     * Consumes all or nothing: with 5 Guilt, consume(8) returns false and leaves 5. A non-positive
     * amount succeeds without writing anything.
     */
    public static boolean consume(Player player, double amount) {
        if (amount <= 0.0D) return true;
        double current = get(player);
        if (current < amount) return false;
        set(player, current - amount);
        return true;
    }
    /**
     * Computes the floor of Guilt divided by guiltTierDivisor, capped at maxGuiltTier. Example:
     * Guilt 250, divisor 100 and cap 10 give min(10, 2.5) = 2.5, which the int cast truncates to
     * 2.
     */
    public static int tier(Player player) {
        return (int) Math.min(Caedros.cfg().maxGuiltTier.get(), get(player) / Caedros.cfg().guiltTierDivisor.get());
    }

    /** Guiltのみ消去する。食べたスキルのログは残す。 */
    public static void clearAll(Player player) { data(player).remove(TAG_GUILT); }

    // ── Tick ─────────────────────────────────────────────────────────────
    public static void tickSecond(ServerPlayer player, ManasSkillInstance instance, ServerLevel level, long tick) {
        // The tick argument is only compared with state.nextSkillEat, so it must be on the same
        // clock that filled that field.
        MoreSkillsConfigs.CaedrosGodOfConquest cfg = Caedros.cfg();
        // Only form 1 accumulates; any other form value takes the drain branch.
        int form = Caedros.form(instance);
        if (instance.isToggled()){
            if (form == 1) {
                // Fangモード:罪悪感が蓄積
                add(player, cfg.fangGuiltPerSecond.get() + subordinateTerm(player, cfg.guiltSubordinateBonus.get(), cfg.guiltSkillBonus.get()));
            } else {
                // Example: base drain 1, with two nearby subordinates at perSub 0.5 who each hold
                // 3 Unique/Ultimate skills at perSkill 0.2, gives 1 + 2 × (0.5 + 0.6) = 3.2 per
                // second.
                double drain = cfg.serpentGuiltDrainPerSecond.get() + subordinateTerm(player, cfg.guiltSubordinateDrain.get(), cfg.guiltSkillDrain.get());
                // A failed drain does not take what is left; Guilt is forced to 0, so a remainder
                // smaller than the drain is lost.
                if (!consume(player, drain)) {
                    set(player, 0.0D);
                    CaedrosState state = Caedros.state(player);
                    // The interval is converted at 20 ticks per second. At tick 1000 with a
                    // 30-second interval, the next eat is allowed at tick 1600; a nextSkillEat
                    // already at or below the current tick lets the first failed drain eat at
                    // once.
                    if (tick >= state.nextSkillEat) {
                        state.nextSkillEat = tick + cfg.serpentSkillEatIntervalSeconds.get() * 20L;
                        serpentHunger(player, level);
                    }
                }
            }
        }
        // Runs on every call whatever the form, so buffs are refreshed each second while toggled
        // and attribute modifiers are stripped each second while not.
        if (instance.isToggled()) applyBuffs(player); else clearBuffs(player);
    }

    /** 範囲内の臣下1人ごとに perSub、その臣下が持つUnique/Ultimateスキル1個ごとに perSkill を加算する。 */
    private static double subordinateTerm(ServerPlayer player, double perSub, double perSkill) {
        // With no server the term is 0, so only the base rate applies.
        MinecraftServer server = player.getServer();
        if (server == null) return 0.0D;
        double term = 0.0D;
        double radius = Caedros.cfg().guiltSubordinateRadius.get();
        // Scans every online player and keeps those other than the user who are in the same level
        // within guiltSubordinateRadius.
        for (ServerPlayer other : server.getPlayerList().getPlayers()) {
            if (other == player) continue;
            if (other.level() != player.level() || other.distanceTo(player) > radius) continue;
            try {
                // Any exception from the subordinate check counts that player as not a subordinate
                // rather than aborting the tick.
                if (!SubordinateHelper.isSubordinate(player, other)) continue;
            } catch (Throwable ignored) { continue; }
            int tierCount = countHighSkills(other);
            term += perSub + tierCount * perSkill;
        }
        return term;
    }

    private static int countHighSkills(ServerPlayer player) {
        int count = 0;
        // Only instances whose skill is a Tensura Skill are counted; other ManasSkill types never
        // add to the bonus.
        for (ManasSkillInstance inst : List.copyOf(SkillAPI.getSkillsFrom(player).getLearnedSkills())) {
            if (inst == null || !(inst.getSkill() instanceof Skill skill)) continue;
            if (skill.getType() == Skill.SkillType.UNIQUE || skill.getType() == Skill.SkillType.ULTIMATE) count++;
        }
        return count;
    }

    // ── Serpent Skill Eating ─────────────────────────────────────────────
    private static void serpentHunger(ServerPlayer player, ServerLevel level) {
        // With eating disabled the whole event is skipped: no sound, no particles, no skill loss
        // and no death.
        if (!Caedros.cfg().enableSkillEating.get()) return;
        Caedros.sound(level, player.position(), SoundEvents.WARDEN_ROAR, 1.2F, 0.55F);
        Caedros.sound(level, player.position(), SoundEvents.ENDER_DRAGON_GROWL, 1.0F, 0.50F);
        Caedros.soundLater(level, player.position(), SoundEvents.GENERIC_EAT, 1.4F, 0.40F, 6);
        level.sendParticles(TensuraParticleTypes.BLACK_FIRE.get(), player.getX(), player.getY()+1.0D, player.getZ(), 30, 0.6D, 0.8D, 0.6D, 0.0D);
        level.sendParticles(TensuraParticleTypes.SOUL.get(), player.getX(), player.getY()+1.0D, player.getZ(), 8, 0.35D, 0.4D, 0.35D, 0.0D);
        // A null result means no learned skill passed the eat filters.
        String eaten = eatRandomSkill(player);
        if (eaten != null) {
            player.displayClientMessage(Component.literal("The Serpent devours " + eaten).withStyle(ChatFormatting.DARK_RED), true);
            return;
        }
        // When nothing is left to eat and killing is not allowed, the hunger ends with only the
        // sounds and particles.
        if (!Caedros.cfg().allowSkillEatingToKillUser.get()) return;
        player.sendSystemMessage(Component.literal("There is nothing left to eat. The Serpent devours you.").withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
        // Caedros is removed before the kill. invulnerableTime is then reset so hurt is not
        // absorbed by damage immunity frames, and if the player still survives, health is forced
        // to 0 and die is called directly.
        loseCaedros(player);
        player.invulnerableTime=0;
        player.hurt(player.damageSources().genericKill(), Float.MAX_VALUE);
        if (player.isAlive()) {
            player.setHealth(0.0F);
            player.die(player.damageSources().genericKill());
        }
    }

    /**
     * Builds a pool that skips null entries, Caedros itself, non-Skill types and types that canEat
     * rejects. It picks one uniformly at random, forgets it, marks the skills dirty, logs its id
     * and returns the display name.
     */
    private static String eatRandomSkill(ServerPlayer player) {
        Skills skills = SkillAPI.getSkillsFrom(player);
        List<ManasSkillInstance> pool = new ArrayList<>();
        for (ManasSkillInstance inst : List.copyOf(skills.getLearnedSkills())) {
            if (inst == null || inst.getSkill() == null || inst.getSkillId() == null) continue;
            if (Caedros.ID.equals(inst.getSkillId())) continue;
            if (!(inst.getSkill() instanceof Skill skill) || !canEat(skill.getType())) continue;
            pool.add(inst);
        }
        if (pool.isEmpty()) return null;
        ManasSkillInstance pick = pool.get(player.getRandom().nextInt(pool.size()));
        skills.forgetSkill(pick.getSkill());
        skills.markDirty();
        addEaten(player, pick.getSkillId().toString());
        return pick.getSkill().getName().getString();
    }
    /**
     * Skill types without a config switch here fall through to default and are always edible.
     */
    private static boolean canEat(Skill.SkillType type) {
        MoreSkillsConfigs.CaedrosGodOfConquest cfg = Caedros.cfg();
        return switch (type) {
            case UNIQUE -> cfg.allowEatingUniqueSkills.get();
            case ULTIMATE -> cfg.allowEatingUltimateSkills.get();
            case INTRINSIC -> cfg.allowEatingIntrinsicSkills.get();
            case RESISTANCE -> cfg.allowEatingResistanceSkills.get();
            case COMMON -> cfg.allowEatingCommonSkills.get();
            case EXTRA -> cfg.allowEatingExtraSkills.get();
            default -> true;
        };
    }
    /**
     * Toggles the instance off and runs onToggleOff before forgetting the skill, so its toggle-off
     * handling happens first. Any exception is swallowed, so callers cannot tell whether removal
     * worked.
     */
    public static void loseCaedros(ServerPlayer player) {
        try {
            ManasSkill skill = Caedros.skill();
            ManasSkillInstance instance = Caedros.instance(player);
            if (instance != null && instance.isToggled()) { instance.setToggled(false); instance.onToggleOff(player); }
            if (skill != null) { Skills skills = SkillAPI.getSkillsFrom(player); skills.forgetSkill(skill); skills.markDirty(); }
        } catch (Throwable ignored) { }
    }

    // ── トグルバフ ───────────────────────────────────────────────────────
    /**
     * Guiltの階層に応じて属性と効果を付与する。階層が0以下なら属性を外す。
     */
    public static void applyBuffs(ServerPlayer player) {
        MoreSkillsConfigs.CaedrosGodOfConquest cfg = Caedros.cfg();
        // Tier 0 removes only the attribute modifiers; effects already applied run out on their
        // own.
        int tier = tier(player);
        if (tier <= 0) { clearBuffs(player); return; }
        // 攻撃倍率 = 基本+tier×増分(乗算加算)
        AttributeHelper.addPermanentAttribute(player, Attributes.ATTACK_DAMAGE, BUFF_ATTACK,
                cfg.toggleAttackBase.get() + tier*cfg.toggleAttackPerTier.get(), AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        AttributeHelper.addPermanentAttribute(player, Attributes.ATTACK_SPEED, BUFF_SPEED,
                cfg.toggleAttackSpeedBase.get() + tier*cfg.toggleAttackSpeedPerTier.get(), AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        // Knockback resistance is capped at toggleKnockbackCap no matter how high the tier goes.
        AttributeHelper.addPermanentAttribute(player, Attributes.KNOCKBACK_RESISTANCE, BUFF_KNOCKBACK,
                Math.min(cfg.toggleKnockbackCap.get(), cfg.toggleKnockbackBase.get() + tier*cfg.toggleKnockbackPerTier.get()), AttributeModifier.Operation.ADD_VALUE);
        // 回避(ProjectileDodge + 近接回避)
        double dodge = Math.min(cfg.toggleDodgeCap.get(), cfg.toggleDodgeBase.get() + tier*cfg.toggleDodgePerTier.get());
        // One capped value is used for both the projectile and the melee dodge chance.
        AttributeHelper.addPermanentAttribute(player, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, BUFF_PROJECTILE_DODGE, dodge, AttributeModifier.Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(player, TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, BUFF_MELEE_DODGE, dodge, AttributeModifier.Operation.ADD_VALUE);
        // 魔素回復(Magicule Gain + Aura Gain)
        double energy = cfg.toggleEnergyGainBase.get() + tier*cfg.toggleEnergyGainPerTier.get();
        // The same energy value feeds both magicule gain and aura gain.
        AttributeHelper.addPermanentAttribute(player, TensuraAttributes.MAGICULE_GAIN, BUFF_MAGICULE, energy, AttributeModifier.Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(player, TensuraAttributes.AURA_GAIN, BUFF_AURA, energy, AttributeModifier.Operation.ADD_VALUE);
        // 常時バフ(呼ばれるたびにリフレッシュ)
        int dur = cfg.toggleBuffDurationTicks.get();
        // Amplifiers use integer division by tier. At tier 5: Guarded, Strengthen and Inspiration
        // get 1 + 2 = 3, Haki Coat gets 2, and Magic Aura and Self Regeneration get 1, each
        // clamped by its max setting.
        Caedros.effect(player, TensuraMobEffects.GUARDED, dur,
                Math.min(cfg.toggleGuardedMaxAmplifier.get(), 1 + tier/2));
        Caedros.effect(player, TensuraMobEffects.HAKI_COAT, dur,
                Math.min(cfg.toggleHakiMaxAmplifier.get(), tier/2));
        Caedros.effect(player, TensuraMobEffects.STRENGTHEN, dur,
                Math.min(cfg.toggleStrengthenMaxAmplifier.get(), 1 + tier/2));
        Caedros.effect(player, TensuraMobEffects.INSPIRATION, dur,
                Math.min(cfg.toggleInspirationMaxAmplifier.get(), 1 + tier/2));
        Caedros.effect(player, TensuraMobEffects.MAGIC_AURA, dur,
                Math.min(cfg.toggleMagicAuraMaxAmplifier.get(), tier/3));
        // Self Regeneration is withheld while CaedrosCurses.helpless reports true for the player.
        if (!CaedrosCurses.helpless(player))
            Caedros.effect(player, TensuraMobEffects.SELF_REGENERATION, dur,
                    Math.min(cfg.toggleSelfRegenMaxAmplifier.get(), tier/3));
    }

    /**
     * Removes only the seven attribute modifiers; it is safe to call each second even when none
     * are present.
     */
    public static void clearBuffs(ServerPlayer player) {
        AttributeHelper.removeAttribute(player, Attributes.ATTACK_DAMAGE, BUFF_ATTACK);
        AttributeHelper.removeAttribute(player, Attributes.ATTACK_SPEED, BUFF_SPEED);
        AttributeHelper.removeAttribute(player, Attributes.KNOCKBACK_RESISTANCE, BUFF_KNOCKBACK);
        AttributeHelper.removeAttribute(player, TensuraAttributes.MAGICULE_GAIN, BUFF_MAGICULE);
        AttributeHelper.removeAttribute(player, TensuraAttributes.AURA_GAIN, BUFF_AURA);
        AttributeHelper.removeAttribute(player, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, BUFF_PROJECTILE_DODGE);
        AttributeHelper.removeAttribute(player, TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, BUFF_MELEE_DODGE);
        // 常時バフの効果はここでは外さず、持続切れに任せる。
    }

    // ── 食べたスキルログ ────────────────────────────────────────────────
    public static List<String> eaten(ServerPlayer player) {
        // Returns a new mutable list in stored order, empty when the tag is absent. Callers edit
        // this copy and write it back with saveEaten.
        List<String> out = new ArrayList<>();
        ListTag list = data(player).getList(TAG_EATEN, Tag.TAG_STRING);
        for (int i=0;i<list.size();i++) out.add(list.getString(i));
        return out;
    }
    /**
     * Replaces the stored list completely and drops null or blank ids.
     */
    private static void saveEaten(ServerPlayer player, List<String> ids) {
        ListTag list = new ListTag();
        for (String id : ids) if (id != null && !id.isBlank()) list.add(StringTag.valueOf(id));
        data(player).put(TAG_EATEN, list);
    }
    /**
     * A skill eaten again after it is already logged is not added twice, so each id appears at
     * most once.
     */
    private static void addEaten(ServerPlayer player, String id) {
        List<String> ids = eaten(player);
        if (!ids.contains(id)) { ids.add(id); saveEaten(player, ids); }
    }

    // ── Reconstruct(再構成) ─────────────────────────────────────────────
    /** スキルの既定の習得魔素コスト。取得できないか0以下なら設定のフォールバック値。 */
    public static double epRequirement(ManasSkill skill) {
        // Uses the skill's default acquiring magicule cost. Non-Tensura skills, exceptions, and
        // results of 0 or less fall back to reconstructFallbackEpRequirement.
        double raw = 0.0D;
        if (skill instanceof TensuraSkill tensuraSkill) {
            try { raw = tensuraSkill.getDefaultAcquiringMagiculeCost(); } catch (Throwable ignored) { }
        }
        return raw > 0.0D ? raw : Caedros.cfg().reconstructFallbackEpRequirement.get();
    }

    /**
     * Guiltで買い直すコスト = EP requirement / divisor (最低1)
     * 習熟後は divisorMastered を使う。
     */
    public static double guiltCost(ServerPlayer player, ManasSkill skill) {
        // Example: an EP requirement of 50000 with divisor 100 costs 500 Guilt, or 250 with a
        // mastered divisor of 200. A requirement of 50 gives 0.5, which is raised to the minimum
        // of 1.
        MoreSkillsConfigs.CaedrosGodOfConquest cfg = Caedros.cfg();
        double divisor = Caedros.mastered(player) ? cfg.reconstructGuiltDivisorMastered.get() : cfg.reconstructGuiltDivisor.get();
        return Math.max(1.0D, epRequirement(skill) / divisor);
    }

    /**
     * Ids not in the eaten log, or not in the registry, return silently. Guilt is paid before
     * relearning and given back through add if learning fails. The message casts the cost to long,
     * so fractions are cut off in the text.
     */
    public static void rebuyWithGuilt(ServerPlayer player, String skillId) {
        ManasSkill skill = eatenSkill(player, skillId);
        if (skill == null) return;
        double cost = guiltCost(player, skill);
        if (!consume(player, cost)) { player.displayClientMessage(Component.literal("Not enough Guilt (" + (long)cost + ")").withStyle(ChatFormatting.RED), true); return; }
        if (relearn(player, skill, skillId)) player.displayClientMessage(Component.literal("Reconstructed " + skill.getName().getString() + " for " + (long)cost + " Guilt").withStyle(ChatFormatting.DARK_RED), true);
        else add(player, cost);
    }

    /**
     * Charges the full EP requirement, not a divided amount, and leaves Guilt untouched. EP is
     * deducted first and restored if relearn fails.
     */
    public static void rebuyWithEP(ServerPlayer player, String skillId) {
        ManasSkill skill = eatenSkill(player, skillId);
        if (skill == null) return;
        double cost = epRequirement(skill);
        if (Caedros.ep(player) < cost) { player.displayClientMessage(Component.literal("Not enough EP (" + (long)cost + ")").withStyle(ChatFormatting.RED), true); return; }
        Caedros.setEP(player, Caedros.ep(player) - cost);
        if (relearn(player, skill, skillId)) player.displayClientMessage(Component.literal("Reconstructed " + skill.getName().getString() + " for " + (long)cost + " EP").withStyle(ChatFormatting.AQUA), true);
        else Caedros.setEP(player, Caedros.ep(player) + cost);
    }

    /**
     * Returns null unless the id is in the eaten log, so only skills the Serpent actually ate can
     * be bought back. Parse or lookup exceptions also give null.
     */
    private static ManasSkill eatenSkill(ServerPlayer player, String skillId) {
        if (skillId == null || skillId.isBlank() || !eaten(player).contains(skillId)) return null;
        try {
            return (ManasSkill) SkillAPI.getSkillRegistry().get(ResourceLocation.parse(skillId));
        } catch (Throwable ignored) { return null; }
    }
    /**
     * The id is taken out of the log only after learnSkill succeeds, so a failed attempt leaves
     * the skill on offer.
     */
    private static boolean relearn(ServerPlayer player, ManasSkill skill, String skillId) {
        if (!SkillHelper.learnSkill(player, skill.createDefaultInstance())) return false;
        List<String> ids = eaten(player); ids.remove(skillId); saveEaten(player, ids); return true;
    }

    /** Reconstructメニューを開き、Guilt・EP・食べたスキルとそのコストをクライアントへ送る */
    public static void openReconstructMenu(ServerPlayer player) {
        // Ids that no longer resolve to a registered skill are left out, and the two lists stay
        // index-aligned. Costs are priced when the menu opens, while each purchase prices the
        // skill again.
        List<String> ids = new ArrayList<>();
        // costs: parallel to ids, each {guiltCost, epCost}
        List<double[]> costs = new ArrayList<>();
        for (String id : eaten(player)) {
            ManasSkill skill = eatenSkill(player, id);
            if (skill == null) continue;
            ids.add(id);
            costs.add(new double[]{guiltCost(player, skill), epRequirement(skill)});
        }
        player.openMenu(new SimpleMenuProvider(
                (containerId, inventory, p) -> new CaedrosReconstructMenu(containerId, inventory, null),
                Component.literal("Reconstruct")),
                buf -> {
                    // Buffer layout: Guilt, EP, entry count, then for each entry the id, Guilt
                    // cost and EP cost. The client must read the fields in exactly this order.
                    buf.writeDouble(get(player));
                    buf.writeDouble(Caedros.ep(player));
                    buf.writeVarInt(ids.size());
                    for (int i = 0; i < ids.size(); i++) {
                        buf.writeUtf(ids.get(i));
                        buf.writeDouble(costs.get(i)[0]);
                        buf.writeDouble(costs.get(i)[1]);
                    }
                });
    }

    /**
     * All members are static, and the private constructor keeps the class from being instantiated.
     */
    private CaedrosGuilt() {}
}
