/*
 * Implements an ultimate skill with five modes, keeping its state as keys in a compound named
 * tensuramoreskills_kronairos inside each entity's persistent data. Ticking doubles the owner's EP
 * gains against a stored baseline and advances a pending Taker's Will curse. While the skill is
 * toggled, ticking also applies threshold and area effects. onTakenDamage and onDamageEntity add
 * passive effects. Key presses dispatch by mode to takersWill, powerHunger, room and
 * divineLifesteal, while mode 4 runs through onHeld, which counts seconds of aiming before locking
 * the target's skills. Lock and Room marks are written into the victim's compound, and the static
 * player-tick handler re-applies them for players until their end tick passes.
 */
package com.github.prinevo.moreskills.ability.skill.ultimate;

import com.github.manasmods.manascore.api.skills.ManasSkill;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.api.skills.SkillAPI;
import com.github.manasmods.manascore.api.skills.capability.SkillStorage;
import com.github.manasmods.manascore.api.skills.event.UnlockSkillEvent;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.SkillUtils;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.capability.ep.TensuraEPCapability;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.registry.skill.ResistanceSkills;
import com.github.manasmods.tensura.registry.skill.UniqueSkills;
import com.github.manasmods.tensura.util.damage.TensuraDamageSources;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.NotNull;

@Mod.EventBusSubscriber(modid = "tensuramoreskills", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class KronairosLordOfTheEndlessSkill extends Skill {
    /**
     * Key of the compound holding all per-entity state; the methods spell this string and the keys
     * below out as literals, so renaming one means changing every literal too.
     */
    private static final String TAG_ROOT = "tensuramoreskills_kronairos";

    /**
     * EP recorded on the previous tick, used by onTick to detect gains; 0 or missing means no
     * baseline yet.
     */
    private static final String TAG_LAST_EP = "last_ep";

    /**
     * UUID of the current Taker's Will target; only one curse per caster is tracked, so a new cast
     * replaces it.
     */
    private static final String TAG_TW_UUID = "tw_uuid";

    /**
     * Game time after which the curse is dropped.
     */
    private static final String TAG_TW_END = "tw_end";

    /**
     * Game time of the next health reduction; advanced by 200 after each one.
     */
    private static final String TAG_TW_NEXT = "tw_next";

    /**
     * UUID of the entity being aimed at during a mode-4 hold.
     */
    private static final String TAG_ISO_UUID = "iso_uuid";

    /**
     * Whole seconds counted toward the 10 needed to finish Isolation.
     */
    private static final String TAG_ISO_SECONDS = "iso_seconds";

    /**
     * Set on the victim, not the caster: who applied the skill lock.
     */
    private static final String TAG_LOCK_BY = "lock_by";

    /**
     * Victim-side game time until which onPlayerTick keeps disabling skills; 0 means no lock.
     */
    private static final String TAG_LOCK_UNTIL = "lock_until";

    /**
     * Victim-side marker of who placed it in Room.
     */
    private static final String TAG_ROOM_BY = "room_by";

    /**
     * Victim-side game time until which the Room imprisonment is re-applied; 0 means none.
     */
    private static final String TAG_ROOM_UNTIL = "room_until";

    /**
     * Cooldown for mode 1; takersWill passes the same value as the literal 120.
     */
    private static final int CD_TAKERS_WILL = 120;

    /**
     * Cooldown for mode 2; powerHunger passes the literal 10 after a successful copy.
     */
    private static final int CD_POWER_HUNGER = 10;

    /**
     * Cooldown for mode 3, matching the literal in room.
     */
    private static final int CD_ROOM = 120;

    /**
     * Cooldown for mode 4, matching the literal in onHeld.
     */
    private static final int CD_ISOLATION = 30;

    /**
     * Cooldown for mode 5, matching the literal in divineLifesteal.
     */
    private static final int CD_DIVINE_LIFESTEAL = 120;

    public KronairosLordOfTheEndlessSkill() {
        super(SkillType.ULTIMATE);
    }

    @NotNull
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("tensuramoreskills", "textures/skill/ultimate/kronairos_lord_of_the_endless.png");
    }

    public double getObtainingEpCost() {
        return 8000000.0D;
    }

    /**
     * All three conditions must hold: Infinity Prison learned and mastered (an unlearned skill
     * maps to false), True Hero or True Demon Lord status, and base magicule of at least
     * 2,000,000, the same amount onLearnSkill later deducts.
     */
    public boolean meetEPRequirement(Player entity, double newEP) {
        SkillStorage storage = SkillAPI.getSkillsFrom((LivingEntity)entity);
        ManasSkill infinityPrison = (ManasSkill)SkillAPI.getSkillRegistry().getValue(UniqueSkills.INFINITY_PRISON.getId());
        boolean masteredIP = ((Boolean)storage.getSkill(infinityPrison).map((inst) -> Boolean.valueOf(inst.isMastered((LivingEntity)entity))).orElse(Boolean.valueOf(false))).booleanValue();
        boolean evolved = (TensuraPlayerCapability.isTrueHero((LivingEntity)entity) || TensuraPlayerCapability.isTrueDemonLord((LivingEntity)entity));
        boolean enoughMP = (TensuraPlayerCapability.getBaseMagicule((LivingEntity)entity) >= 2000000.0D);
        return (masteredIP && evolved && enoughMP);
    }

    public int getMasteryOnEPAcquirement(Player entity) {
        return 0;
    }

    public double learningCost() {
        return 50000.0D;
    }

    /**
     * Mode 4 is the cheapest at 15,000, and any mode outside 1 to 5 costs nothing; onPressed and
     * onHeld gate each use on outOfMagicule with this instance.
     */
    public double magiculeCost(LivingEntity entity, ManasSkillInstance instance) {
        double cost;
        switch (instance.getMode()) {
            case 1:
                cost = 25000.0D;
                return cost;
            case 2:
                cost = 35000.0D;
                return cost;
            case 3:
                cost = 45000.0D;
                return cost;
            case 4:
                cost = 15000.0D;
                return cost;
            case 5:
                cost = 60000.0D;
                return cost;
        }
        cost = 0.0D;
        return cost;
    }

    public int modes() {
        return 5;
    }

    /**
     * Wraps in both directions: forward from 5 goes to 1, backward from 1 goes to 5. A stray mode
     * such as 0 goes to 1 forward and to 5 backward.
     */
    public int nextMode(LivingEntity entity, TensuraSkillInstance instance, boolean reverse) {
        int m = instance.getMode();
        int max = modes();
        if (reverse)
            return (m <= 1) ? max : (m - 1);
        return (m >= max) ? 1 : (m + 1);
    }

    public Component getModeName(int mode) {
        // Builds a translation key per mode, so mode 3 reads the key ending in .mode.3.
        return Component.m_237115_("tensuramoreskills.skill.kronairos_lord_of_the_endless.mode." + mode);
    }

    public boolean canBeToggled(@NotNull ManasSkillInstance instance, @NotNull LivingEntity living) {
        return true;
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag root = entity.getPersistentData().m_128469_("tensuramoreskills_kronairos");
        // Keep ticking while a Taker's Will curse is still running, even when untoggled
        boolean hasTW = (root.m_128403_("tw_uuid") && root.m_128454_("tw_end") > 0L);
        // Not ticking clears the EP baseline, so EP gained meanwhile is not doubled at once later.
        if (!instance.isToggled() && !hasTW)
            root.m_128473_("last_ep");
        return (instance.isToggled() || hasTW);
    }

    /**
     * Deducts 2,000,000 from both base and current magicule once learned, clamping each at 0. For
     * example, base 2,500,000 and current 1,200,000 become 500,000 and 0. Non-server players,
     * temporary copies and anyone whose base is below the threshold pay nothing.
     */
    public void onLearnSkill(@NotNull ManasSkillInstance instance, @NotNull LivingEntity entity, @NotNull UnlockSkillEvent event) {
        if (!(entity instanceof ServerPlayer))
            return;
        ServerPlayer player = (ServerPlayer)entity;
        if (instance.isTemporarySkill())
            return;
        if (TensuraPlayerCapability.getBaseMagicule((LivingEntity)player) < 2000000.0D)
            return;
        double base = TensuraPlayerCapability.getBaseMagicule((LivingEntity)player);
        double cur = TensuraPlayerCapability.getMagicule((LivingEntity)player);
        TensuraPlayerCapability.getFrom((LivingEntity)player).ifPresent(given -> given.setBaseMagicule(Math.max(0.0D, base - 2000000.0D), (LivingEntity)player, true));
        TensuraPlayerCapability.setMagicule((LivingEntity)player, Math.max(0.0D, cur - 2000000.0D));
        TensuraPlayerCapability.sync((LivingEntity)player);
    }

    public void onTick(@NotNull ManasSkillInstance instance, @NotNull LivingEntity entity) {
        // All work is server-side; on other sides nothing is read or written.
        if (!(entity.f_19853_ instanceof ServerLevel))
            return;
        ServerLevel level = (ServerLevel)entity.f_19853_;
        CompoundTag root = entity.getPersistentData().m_128469_("tensuramoreskills_kronairos");
        if (entity instanceof ServerPlayer) {
            ServerPlayer p = (ServerPlayer)entity;
            double curEP = TensuraEPCapability.getEP((Player)p);
            double lastEP = root.m_128459_("last_ep");
            // Any EP gained since the last tick is granted a second time
            if (lastEP > 0.0D && curEP > lastEP) {
                // With a baseline of 1,000 and current EP of 1,200, delta is 200, so EP becomes
                // 1,400 and current EP also rises by 200. The lastEP > 0 test means the first tick
                // after the baseline is cleared only records and doubles nothing.
                double delta = curEP - lastEP;
                TensuraEPCapability.setLivingEP((Player)p, curEP + delta);
                TensuraEPCapability.setCurrentLivingEP((Player)p, TensuraEPCapability.getCurrentEP((LivingEntity)p) + delta);
                TensuraEPCapability.sync((LivingEntity)p);
            }
            // Stored from a fresh read instead of curEP so that the amount just added by the
            // doubling is part of the baseline and is not detected as a new gain on the next tick.
            root.m_128347_("last_ep", TensuraEPCapability.getEP((Player)p));
        }
        // Buffs and aura need the toggle, while the curse below also advances when canTick keeps
        // ticking only because a curse is pending.
        if (instance.isToggled()) {
            applyHpBuffs(entity);
            applyAuraDebuffs(level, entity);
        }
        tickTakersWill(level, root);
        // Stores the edited compound back under the root key; tickTakersWill only edits root and
        // relies on this write.
        entity.getPersistentData().m_128365_("tensuramoreskills_kronairos", root);
    }

    /**
     * Picks an amplifier from the fraction pct = m_21223_() / max, in bands of 0.2. For example,
     * pct 0.35 falls in the second band and gets amplifier 8. At 0.8 or above nothing is applied.
     * A max of 0 or less returns early so the division never runs.
     */
    private static void applyHpBuffs(LivingEntity entity) {
        float max = entity.m_21233_();
        if (max <= 0.0F)
            return;
        float pct = entity.m_21223_() / max;
        int amp;
        if (pct < 0.2F) {
            amp = 12;
        } else if (pct < 0.4F) {
            amp = 8;
        } else if (pct < 0.6F) {
            amp = 5;
        } else if (pct < 0.8F) {
            amp = 2;
        } else {
            return;
        }
        // Duration 120 is re-applied every tick while the band holds, so the effect stays in place
        // as long as the fraction is low enough.
        entity.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 120, amp, false, false, false));
    }

    private static void applyAuraDebuffs(ServerLevel level, LivingEntity self) {
        // The box is grown by 2.5 on every side around the owner's box.
        AABB box = self.m_20191_().m_82400_(2.5D);
        // Excludes the owner and any entity for which m_7307_ returns true against the owner.
        List<LivingEntity> list = level.m_6443_(LivingEntity.class, box, e -> (e.m_6084_() && e != self && !e.m_7307_((Entity)self)));
        for (LivingEntity target : list) {
            // Each target receives three effects for 120 ticks with amplifiers 1, 1 and 0, with
            // the owner as source.
            target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 120, 1, false, false, false), (Entity)self);
            target.m_147207_(new MobEffectInstance(MobEffects.f_19613_, 120, 1, false, false, false), (Entity)self);
            target.m_147207_(new MobEffectInstance(MobEffects.f_19610_, 120, 0, false, false, false), (Entity)self);
        }
    }

    /**
     * Called from onTick with the caster's compound; it never writes the compound itself.
     */
    private static void tickTakersWill(ServerLevel level, CompoundTag root) {
        if (!root.m_128403_("tw_uuid"))
            return;
        long end = root.m_128454_("tw_end");
        long next = root.m_128454_("tw_next");
        long now = level.m_46467_();
        // An end of 0 or a passed end clears all three keys. Cast at tick 1,000 (end 2,200, next
        // 1,200), hits land at 1,200, 1,400 and on to 2,200 inclusive, since only now > end stops
        // it: six hits in all.
        if (end <= 0L || now > end) {
            root.m_128473_("tw_uuid");
            root.m_128356_("tw_end", 0L);
            root.m_128356_("tw_next", 0L);
            return;
        }
        if (now < next)
            return;
        // If the stored UUID does not resolve to a LivingEntity in this level, the curse is
        // dropped rather than kept waiting.
        Entity e = level.m_8791_(root.m_128342_("tw_uuid"));
        if (!(e instanceof LivingEntity)) {
            root.m_128473_("tw_uuid");
            root.m_128356_("tw_end", 0L);
            root.m_128356_("tw_next", 0L);
            return;
        }
        LivingEntity target = (LivingEntity)e;
        if (!target.m_6084_()) {
            root.m_128473_("tw_uuid");
            root.m_128356_("tw_end", 0L);
            root.m_128356_("tw_next", 0L);
            return;
        }
        // Shave a share of max health, reduced by the target's magic resistances; never kills
        double pct = 0.1D;
        if (SkillUtils.isSkillToggled((LivingEntity)target, (ManasSkill)ResistanceSkills.MAGIC_NULLIFICATION.get())) {
            pct = 0.01D;
        } else if (SkillUtils.isSkillToggled((LivingEntity)target, (ManasSkill)ResistanceSkills.MAGIC_RESISTANCE.get())) {
            pct = 0.05D;
        }
        float max = target.m_21233_();
        float reduce = (float)(max * pct);
        // Floored at 1. For example, with max 40 the 10% share is 4, and a value of 3 becomes
        // max(1, -1) = 1.
        float newHp = Math.max(1.0F, target.m_21223_() - reduce);
        target.m_21153_(newHp);
        root.m_128356_("tw_next", now + 200L);
    }

    /**
     * Applies only while toggled. When the fraction of m_21223_() over max is below 0.2, incoming
     * damage is cut to 70%: 10 becomes 7. Cancelled events and a max of 0 or less are left alone.
     */
    public void onTakenDamage(ManasSkillInstance instance, LivingDamageEvent event) {
        if (event.isCanceled())
            return;
        if (!instance.isToggled())
            return;
        LivingEntity entity = (LivingEntity)event.getEntity();
        float max = entity.m_21233_();
        if (max <= 0.0F)
            return;
        float pct = entity.m_21223_() / max;
        if (pct < 0.2F)
            event.setAmount(event.getAmount() * 0.7F);
    }

    public void onDamageEntity(ManasSkillInstance instance, LivingEntity attacker, LivingHurtEvent e) {
        if (e.isCanceled())
            return;
        LivingEntity target = (LivingEntity)e.getEntity();
        // Magicule theft works only between two players and only while toggled, on a draw of
        // m_188503_(10) equal to 0.
        if (instance.isToggled() && attacker instanceof Player && target instanceof Player) {
            Player p = (Player)attacker;
            Player tp = (Player)target;
            if (p.m_217043_().m_188503_(10) == 0) {
                // Steals 1% of the victim's current magicule: 500,000 yields 5,000, subtracted
                // from the victim and added to the attacker, then both are synced. A victim with
                // none loses nothing.
                double stolen = TensuraPlayerCapability.getMagicule((LivingEntity)tp) * 0.01D;
                if (stolen > 0.0D) {
                    TensuraPlayerCapability.decreaseMagicule((LivingEntity)tp, stolen);
                    TensuraPlayerCapability.setMagicule((LivingEntity)p, TensuraPlayerCapability.getMagicule((LivingEntity)p) + stolen);
                    TensuraPlayerCapability.sync((LivingEntity)tp);
                    TensuraPlayerCapability.sync((LivingEntity)p);
                }
            }
        }
        // The resistances are switched off before Infinite Imprisonment is applied, so they are
        // already off when the effect lands. The two application attempts sit in separate try
        // blocks, so a failure in the first still lets the second run.
        if (isInSlot(attacker)) {
            disableInfinityPrisonBlockers(target);
            try {
                SkillHelper.checkThenAddEffectSource(target, attacker, (MobEffect)TensuraMobEffects.INFINITE_IMPRISONMENT.get(), 100, 0, false, false, false, true);
            } catch (Throwable throwable) {}
            try {
                target.m_147207_(new MobEffectInstance((MobEffect)TensuraMobEffects.INFINITE_IMPRISONMENT.get(), 100, 0, false, false, true), (Entity)attacker);
            } catch (Throwable throwable) {}
        }
    }

    // Turns off the resistances that would otherwise block Infinite Imprisonment
    private static void disableInfinityPrisonBlockers(LivingEntity target) {
        try {
            // The outer catch ends the whole pass silently on any failure, including one raised by
            // List.copyOf.
            SkillStorage storage = SkillAPI.getSkillsFrom((LivingEntity)target);
            if (storage == null)
                return;
            // Iterates a snapshot so that toggling skills cannot change the collection being
            // looped over.
            for (ManasSkillInstance inst : List.copyOf(storage.getLearnedSkills())) {
                if (inst == null)
                    continue;
                ManasSkill sk = inst.getSkill();
                if (sk == null)
                    continue;
                // Only these four resistances are turned off; every other learned skill is
                // skipped.
                if (!sk.equals(ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get()) && !sk.equals(ResistanceSkills.ABNORMAL_CONDITION_RESISTANCE
                        .get()) && !sk
                        .equals(ResistanceSkills.MAGIC_NULLIFICATION.get()) && !sk
                        .equals(ResistanceSkills.MAGIC_RESISTANCE.get()))
                    continue;
                // Each step has its own try block, so a failing setToggled still lets onToggleOff
                // and markDirty run for that skill.
                try {
                    inst.setToggled(false);
                } catch (Throwable throwable) {}
                try {
                    inst.onToggleOff((LivingEntity)target);
                } catch (Throwable throwable) {}
                try {
                    inst.markDirty();
                } catch (Throwable throwable) {}
            }
        } catch (Throwable throwable) {}
    }

    /**
     * Returning true keeps the hold going. Returning false ends it, which happens on a wrong mode,
     * a client side, a lost target or a completed count.
     */
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        if (instance.getMode() != 4)
            return false;
        if (!(entity.f_19853_ instanceof ServerLevel))
            return false;
        ServerLevel level = (ServerLevel)entity.f_19853_;
        CompoundTag root = entity.getPersistentData().m_128469_("tensuramoreskills_kronairos");
        LivingEntity target = (LivingEntity)SkillHelper.getTargetingEntity(LivingEntity.class, (LivingEntity)entity, 20.0D, 0.5D, true, true);
        // Losing or invalidating the target clears the progress, so the ten seconds must be held
        // on one target without a break.
        if (target == null || !target.m_6084_() || target == entity || target.m_7307_((Entity)entity)) {
            root.m_128473_("iso_uuid");
            root.m_128405_("iso_seconds", 0);
            entity.getPersistentData().m_128365_("tensuramoreskills_kronairos", root);
            return false;
        }
        UUID tid = target.m_20148_();
        // Switching targets restarts the count
        if (root.m_128403_("iso_uuid") && !Objects.equals(root.m_128342_("iso_uuid"), tid)) {
            root.m_128362_("iso_uuid", tid);
            root.m_128405_("iso_seconds", 0);
        } else if (!root.m_128403_("iso_uuid")) {
            root.m_128362_("iso_uuid", tid);
            root.m_128405_("iso_seconds", 0);
        }
        int sec = root.m_128451_("iso_seconds");
        // The counter rises only on multiples of 20 held ticks, so ten such ticks must pass before
        // the count completes.
        if (heldTicks % 20 == 0)
            root.m_128405_("iso_seconds", sec + 1);
        if (entity instanceof ServerPlayer) {
            ServerPlayer sp = (ServerPlayer)entity;
            sp.m_5661_(
                    Component.m_237113_("Isolation: " + root.m_128451_("iso_seconds") + "/10").m_130940_(ChatFormatting.GOLD), true);
        }
        // Progress is reset before the magicule check, so running out of magicule also restarts
        // the count, with no lock and no cooldown.
        if (root.m_128451_("iso_seconds") >= 10) {
            root.m_128405_("iso_seconds", 0);
            root.m_128473_("iso_uuid");
            entity.getPersistentData().m_128365_("tensuramoreskills_kronairos", root);
            if (SkillHelper.outOfMagicule((LivingEntity)entity, instance))
                return false;
            // Locks the target for 100 ticks, then sets a cooldown of 30 and awards mastery only
            // on success.
            applyFullSkillLock(level, entity, target, 100L);
            instance.setCoolDown(30);
            entity.m_21011_(InteractionHand.MAIN_HAND, true);
            level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_215771_, SoundSource.PLAYERS, 2.0F, 1.0F);
            addMasteryPoint(instance, entity);
            return false;
        }
        entity.getPersistentData().m_128365_("tensuramoreskills_kronairos", root);
        return true;
    }

    /**
     * Records the lock on the victim: cast at tick 5,000, lock_until is 5,100. It then disables
     * every skill at once with cooldown 20. For player victims, onPlayerTick repeats the disable
     * with cooldown 8 on each tick until the lock expires.
     */
    private static void applyFullSkillLock(ServerLevel level, LivingEntity caster, LivingEntity victim, long durationTicks) {
        CompoundTag vRoot = victim.getPersistentData().m_128469_("tensuramoreskills_kronairos");
        long now = level.m_46467_();
        vRoot.m_128362_("lock_by", caster.m_20148_());
        vRoot.m_128356_("lock_until", now + durationTicks);
        victim.getPersistentData().m_128365_("tensuramoreskills_kronairos", vRoot);
        hardDisableAllSkills(victim, 20);
    }

    /**
     * Hits every learned skill, this one included if the victim has it. Failures are swallowed per
     * step and for the whole pass, as in disableInfinityPrisonBlockers.
     */
    private static void hardDisableAllSkills(LivingEntity victim, int cdTicks) {
        try {
            SkillStorage storage = SkillAPI.getSkillsFrom((LivingEntity)victim);
            if (storage == null)
                return;
            for (ManasSkillInstance s : List.copyOf(storage.getLearnedSkills())) {
                if (s == null)
                    continue;
                try {
                    s.setToggled(false);
                } catch (Throwable throwable) {}
                try {
                    s.onToggleOff(victim);
                } catch (Throwable throwable) {}
                try {
                    s.setCoolDown(cdTicks);
                } catch (Throwable throwable) {}
                try {
                    s.markDirty();
                } catch (Throwable throwable) {}
            }
        } catch (Throwable throwable) {}
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity.f_19853_ instanceof ServerLevel))
            return;
        ServerLevel level = (ServerLevel)entity.f_19853_;
        // Mode 4 does nothing on press and is charged when its hold completes, so it returns first.
        if (instance.getMode() == 4 || SkillHelper.outOfMagicule((LivingEntity)entity, instance))
            return;
        // Modes outside 1 to 5 fall through without effect.
        switch (instance.getMode()) {
            case 1:
                takersWill(instance, entity, level);
                break;
            case 2:
                powerHunger(instance, entity);
                break;
            case 3:
                room(instance, entity, level);
                break;
            case 5:
                divineLifesteal(instance, entity, level);
                break;
        }
    }

    private void takersWill(ManasSkillInstance instance, LivingEntity entity, ServerLevel level) {
        // Range 30; an invalid target, self or an entity accepted by m_7307_ gets the message and
        // a short cooldown of 20, with no mastery awarded.
        LivingEntity target = (LivingEntity)SkillHelper.getTargetingEntity(LivingEntity.class, (LivingEntity)entity, 30.0D, 0.2D, false, true);
        if (target == null || !target.m_6084_() || target == entity || target.m_7307_((Entity)entity)) {
            if (entity instanceof Player) {
                Player p = (Player)entity;
                p.m_5661_(Component.m_237115_("tensura.targeting.not_targeted").m_130940_(ChatFormatting.RED), false);
            }
            instance.setCoolDown(20);
            return;
        }
        CompoundTag root = entity.getPersistentData().m_128469_("tensuramoreskills_kronairos");
        long now = level.m_46467_();
        root.m_128362_("tw_uuid", target.m_20148_());
        // The curse lasts 1,200 ticks, and its first hit comes 200 ticks after the cast.
        root.m_128356_("tw_end", now + 1200L);
        root.m_128356_("tw_next", now + 200L);
        entity.getPersistentData().m_128365_("tensuramoreskills_kronairos", root);
        entity.m_21011_(InteractionHand.MAIN_HAND, true);
        level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11887_, SoundSource.PLAYERS, 1.0F, 1.0F);
        instance.setCoolDown(120);
        addMasteryPoint(instance, entity);
    }

    private void powerHunger(ManasSkillInstance instance, LivingEntity entity) {
        LivingEntity target = SkillHelper.getTargetingEntity(entity, 20.0D, false);
        if (target == null || !target.m_6084_() || target == entity) {
            if (entity instanceof Player) {
                Player p = (Player)entity;
                p.m_5661_(Component.m_237115_("tensura.targeting.not_targeted").m_130940_(ChatFormatting.RED), false);
            }
            instance.setCoolDown(20);
            return;
        }
        double userEP = TensuraEPCapability.getEP(entity);
        double targetEP = TensuraEPCapability.getEP(target);
        // Refuses targets above five times the user's EP. With user EP 100,000, a target at
        // 600,000 is refused, while exactly 500,000 is allowed.
        if (targetEP > userEP * 5.0D) {
            if (entity instanceof Player) {
                Player p = (Player)entity;
                p.m_5661_(Component.m_237113_("Target EP too high.").m_130940_(ChatFormatting.RED), false);
            }
            instance.setCoolDown(40);
            return;
        }
        SkillStorage userStorage = SkillAPI.getSkillsFrom(entity);
        SkillStorage targetStorage = SkillAPI.getSkillsFrom(target);
        // Only lower-tier skills the user does not have yet can be copied
        List<ManasSkill> pool = new ArrayList<>();
        for (ManasSkillInstance inst : targetStorage.getLearnedSkills()) {
            if (inst == null || !(inst.getSkill() instanceof Skill))
                continue;
            Skill s = (Skill)inst.getSkill();
            Skill.SkillType t = s.getType();
            // Only intrinsic, resistance, common and extra skills qualify, and anything the user
            // already has is left out, so repeated casts do not pick the same skill twice.
            if (t == Skill.SkillType.INTRINSIC || t == Skill.SkillType.RESISTANCE || t == Skill.SkillType.COMMON || t == Skill.SkillType.EXTRA) {
                ManasSkill ms = inst.getSkill();
                boolean already = userStorage.getSkill(ms).isPresent();
                if (!already)
                    pool.add(ms);
            }
        }
        if (pool.isEmpty()) {
            if (entity instanceof Player) {
                Player p = (Player)entity;
                p.m_5661_(Component.m_237113_("No eligible skills to copy.").m_130940_(ChatFormatting.GRAY), false);
            }
            instance.setCoolDown(40);
            return;
        }
        int copies = 1;
        // Two independent draws: below 5 on the first gives 3 copies (5%). Otherwise, below 10 on
        // a second draw gives 2 (about 9.5%). The remaining 85.5% gives 1.
        if (entity.m_217043_().m_188503_(100) < 5) {
            copies = 3;
        } else if (entity.m_217043_().m_188503_(100) < 10) {
            copies = 2;
        }
        List<String> got = new ArrayList<>();
        // Picks without replacement, so a pool of two caps a 3-copy roll at two skills.
        for (int i = 0; i < copies && !pool.isEmpty(); i++) {
            int idx = entity.m_217043_().m_188503_(pool.size());
            ManasSkill pick = pool.remove(idx);
            SkillUtils.learnSkill((LivingEntity)entity, pick);
            ResourceLocation id = SkillUtils.getSkillId(pick);
            // Falls back to the skill's string form when no id is found, so the chat list never
            // has a null entry.
            got.add((id != null) ? id.toString() : String.valueOf(pick));
        }
        if (entity instanceof ServerPlayer) {
            ServerPlayer sp = (ServerPlayer)entity;
            sp.m_5661_(Component.m_237113_("Power Hunger copied: " + String.join(", ", got)).m_130940_(ChatFormatting.GOLD), false);
        }
        entity.m_21011_(InteractionHand.MAIN_HAND, true);
        entity.f_19853_.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11871_, SoundSource.PLAYERS, 1.0F, 0.8F);
        instance.setCoolDown(10);
        addMasteryPoint(instance, entity);
    }

    private void room(ManasSkillInstance instance, LivingEntity entity, ServerLevel level) {
        // A tight box grown by 1.5. Unlike the aura, it does not skip entities accepted by
        // m_7307_, so allies inside are marked too.
        AABB box = entity.m_20191_().m_82400_(1.5D);
        List<LivingEntity> list = level.m_6443_(LivingEntity.class, box, e -> (e.m_6084_() && e != entity));
        // The Room mark lasts 600 ticks, far longer than the 100-tick effect applied here, and
        // onPlayerTick keeps re-applying it for player targets until the mark expires.
        long until = level.m_46467_() + 600L;
        UUID by = entity.m_20148_();
        for (LivingEntity target : list) {
            CompoundTag t = target.getPersistentData().m_128469_("tensuramoreskills_kronairos");
            t.m_128362_("room_by", by);
            t.m_128356_("room_until", until);
            target.getPersistentData().m_128365_("tensuramoreskills_kronairos", t);
            disableInfinityPrisonBlockers(target);
            try {
                target.m_147207_(new MobEffectInstance((MobEffect)TensuraMobEffects.INFINITE_IMPRISONMENT.get(), 100, 1, false, false, true), (Entity)entity);
            } catch (Throwable throwable) {}
        }
        level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11736_, SoundSource.PLAYERS, 1.0F, 1.0F);
        entity.m_21011_(InteractionHand.MAIN_HAND, true);
        instance.setCoolDown(120);
        addMasteryPoint(instance, entity);
    }

    private void divineLifesteal(ManasSkillInstance instance, LivingEntity entity, ServerLevel level) {
        AABB box = entity.m_20191_().m_82400_(2.5D);
        List<LivingEntity> list = level.m_6443_(LivingEntity.class, box, e -> (e.m_6084_() && e != entity));
        for (LivingEntity target : list) {
            boolean spatialNull = SkillUtils.isSkillToggled((LivingEntity)target, (ManasSkill)ResistanceSkills.SPATIAL_ATTACK_NULLIFICATION.get());
            boolean spatialRes = SkillUtils.isSkillToggled((LivingEntity)target, (ManasSkill)ResistanceSkills.SPATIAL_ATTACK_RESISTANCE.get());
            boolean holyNull = SkillUtils.isSkillToggled((LivingEntity)target, (ManasSkill)ResistanceSkills.HOLY_ATTACK_NULLIFICATION.get());
            boolean holyRes = SkillUtils.isSkillToggled((LivingEntity)target, (ManasSkill)ResistanceSkills.HOLY_ATTACK_RESISTANCE.get());
            // For each element, nullification gives 0, resistance gives 2,000 and otherwise 5,000,
            // with nullification taking precedence. Spatial resistance alone gives 2,000 + 5,000.
            float spatial = spatialNull ? 0.0F : (spatialRes ? 2000.0F : 5000.0F);
            float holy = holyNull ? 0.0F : (holyRes ? 2000.0F : 5000.0F);
            if (spatial > 0.0F)
                target.m_6469_(TensuraDamageSources.elementalAttack("tensura.space_attack", (Entity)entity, 0.0D, instance, true), spatial);
            if (holy > 0.0F)
                target.m_6469_(TensuraDamageSources.holyDamage((Entity)entity), holy);
            if (spatial > 0.0F || holy > 0.0F) {
                // Heals 15% of the amounts chosen above, so the 2,000 + 5,000 case heals 1,050.
                // The amounts chosen are used whatever damage actually lands, and a target
                // nullifying both adds nothing.
                float heal = (spatial + holy) * 0.15F;
                entity.m_5634_(heal);
            }
        }
        level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11860_, SoundSource.PLAYERS, 1.0F, 1.0F);
        entity.m_21011_(InteractionHand.MAIN_HAND, true);
        instance.setCoolDown(120);
        addMasteryPoint(instance, entity);
    }

    // Enforces skill locks and Room imprisonment on affected players until they expire
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick, at END only.
        if (event.phase != TickEvent.Phase.END)
            return;
        if (!(event.player instanceof ServerPlayer))
            return;
        ServerPlayer p = (ServerPlayer)event.player;
        if (p.f_19853_.f_46443_)
            return;
        if (!(p.f_19853_ instanceof ServerLevel))
            return;
        ServerLevel level = (ServerLevel)p.f_19853_;
        CompoundTag root = p.getPersistentData().m_128469_("tensuramoreskills_kronairos");
        long now = level.m_46467_();
        long lockUntil = root.m_128454_("lock_until");
        long roomUntil = root.m_128454_("room_until");
        // Most players carry neither mark, so they leave here before any work is done.
        if (lockUntil <= 0L && roomUntil <= 0L)
            return;
        boolean dirty = false;
        if (lockUntil > 0L) {
            // The strict comparison keeps the lock active on the end tick itself; it clears from
            // the following tick.
            if (now > lockUntil) {
                root.m_128356_("lock_until", 0L);
                root.m_128473_("lock_by");
                dirty = true;
            } else {
                // Re-disabling on each tick with cooldown 8 stops the victim from toggling skills
                // back on while locked.
                hardDisableAllSkills((LivingEntity)p, 8);
            }
        }
        if (roomUntil > 0L) {
            if (now > roomUntil) {
                root.m_128356_("room_until", 0L);
                root.m_128473_("room_by");
                dirty = true;
            } else {
                // Turns the blocking resistances off again before re-applying the effect on each
                // tick, so re-enabling a resistance does not free the player.
                disableInfinityPrisonBlockers((LivingEntity)p);
                try {
                    p.m_7292_(new MobEffectInstance((MobEffect)TensuraMobEffects.INFINITE_IMPRISONMENT.get(), 100, 1, false, false, true));
                } catch (Throwable throwable) {}
            }
        }
        // The compound is written back only when a mark expired; active marks leave the stored
        // values unchanged.
        if (dirty)
            p.getPersistentData().m_128365_("tensuramoreskills_kronairos", root);
    }
}
