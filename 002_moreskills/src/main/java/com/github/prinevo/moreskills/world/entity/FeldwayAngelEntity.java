/*
 * Defines a flying, heavily armed summoned mob that fights on behalf of a master mob, whose UUID
 * it stores and resolves again on each use. Its server tick keeps it flying, sets spiritual health
 * once, strips blocked effects, counts down four ability cooldowns and, while the master has a
 * live target, steers above that target. AngelAssistGoal takes on the master's target and, by
 * distance, chooses among blinkTo, fireBeam, dashHit and m_7327_. Each damaging path ends in
 * hitNoMatterWhat, which falls back to lowering health and spiritual health directly when the
 * normal hurt call has no effect. Incoming damage is refused from the master, Michael and allies,
 * and is otherwise capped per hit.
 */
package com.github.prinevo.moreskills.world.entity;

import com.github.manasmods.tensura.api.entity.controller.FlightMoveController;
import com.github.manasmods.tensura.api.entity.navigator.StraightFlightNavigator;
import com.github.manasmods.tensura.capability.ep.TensuraEPCapability;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.registry.enchantment.TensuraEnchantments;
import com.github.manasmods.tensura.registry.items.TensuraArmorItems;
import com.github.manasmods.tensura.registry.items.TensuraToolItems;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;
import com.github.manasmods.tensura.util.damage.TensuraDamageSource;
import com.github.manasmods.tensura.util.damage.TensuraDamageSources;
import com.github.prinevo.moreskills.registry.entity.ModEntityTypes;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

/**
 * Cooldown fields count server ticks and only go down inside m_8119_ after its early return, so
 * nothing counts down while the level's f_46443_ flag is set.
 */
public class FeldwayAngelEntity extends PathfinderMob {

    /**
     * Holds the same key that initSpiritualOnce, m_7380_ and m_7378_ write out as literals.
     */
    private static final String TAG_SH_INIT = "FeldAngelSHInit";

    /**
     * Built once when the class loads and shared by every angel; isImmune, m_7301_, m_147207_ and
     * cleanseImmuneEffects all read this one list.
     */
    private static final List<MobEffect> IMMUNE = feldImmuneEffects();

    /**
     * Only the UUID is kept, so getMaster looks the mob up on each call and gives null when it
     * can't be found or isn't a Mob.
     */
    private UUID masterUUID = null;

    private int beamCd = 0;
    private int dashCd = 0;
    private int blinkCd = 0;
    private int m1Cd = 0;

    public FeldwayAngelEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.m_21530_();

        this.f_19811_ = true;
        this.f_19793_ = 1.5F;

        // The move control is replaced before the navigator is built, and m_20242_(true) is
        // applied again on every server tick in m_8119_.
        this.f_21342_ = new AngelFlightMoveControl(this, 1.85F, true);
        this.f_21344_ = new StraightFlightNavigator(this, this.f_19853_);

        this.m_20242_(true);
    }

    /**
     * Starts from Mob.m_21552_ and overrides seven attributes; the 650.0 set for f_22281_ is what
     * m_7327_ multiplies by 12, giving 7800 per melee hit.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 20000000.0)
                .m_22268_(Attributes.f_22284_, 25000.0)
                .m_22268_(Attributes.f_22278_, 0.95)
                .m_22268_(Attributes.f_22279_, 0.55)
                .m_22268_(Attributes.f_22280_, 2.25)
                .m_22268_(Attributes.f_22281_, 650.0)
                .m_22268_(Attributes.f_22277_, 96.0);
    }

    /**
     * A null argument clears the link, which turns off every master-based check in m_7307_,
     * m_6469_, fireBeam, dashHit and AngelAssistGoal.
     */
    public void setMaster(Mob master) {
        this.masterUUID = master == null ? null : master.m_20148_();
    }

    /**
     * Gives callers outside m_6518_ the same equipment step that spawn finalisation runs.
     */
    public void applySummonedLoadout() {
        this.equipAngelLoadout();
    }

    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty,
                                 MobSpawnType reason, SpawnGroupData spawnData,
                                 CompoundTag tag) {
        // The parent runs first so the loadout below replaces anything it placed in those slots.
        SpawnGroupData data = super.m_6518_(level, difficulty, reason, spawnData, tag);
        this.equipAngelLoadout();
        return data;
    }

    /**
     * Adds thirteen engravings, BARRIER_PIERCING at level 5, ENERGY_STEAL at level 10 and the rest
     * at level 1; a null stack, or one for which m_41619_ is true, is left alone.
     */
    private static void applyTensuraEngravingsNoTsukumogami(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return;

        stack.m_41663_((Enchantment) TensuraEnchantments.BARRIER_PIERCING.get(), 5);
        stack.m_41663_((Enchantment) TensuraEnchantments.BREATHING_SUPPORT.get(), 1);
        stack.m_41663_((Enchantment) TensuraEnchantments.CRUSHING.get(), 1);
        stack.m_41663_((Enchantment) TensuraEnchantments.ELEMENTAL_BOOST.get(), 1);
        stack.m_41663_((Enchantment) TensuraEnchantments.ELEMENTAL_RESISTANCE.get(), 1);
        stack.m_41663_((Enchantment) TensuraEnchantments.ENERGY_STEAL.get(), 10);
        stack.m_41663_((Enchantment) TensuraEnchantments.SEVERANCE.get(), 1);
        stack.m_41663_((Enchantment) TensuraEnchantments.SLOTTING.get(), 1);
        stack.m_41663_((Enchantment) TensuraEnchantments.SOUL_EATER.get(), 1);
        stack.m_41663_((Enchantment) TensuraEnchantments.STURDY.get(), 1);
        stack.m_41663_((Enchantment) TensuraEnchantments.SWIFT.get(), 1);
        stack.m_41663_((Enchantment) TensuraEnchantments.DEAD_END_RAINBOW.get(), 1);
        stack.m_41663_((Enchantment) TensuraEnchantments.MAGIC_INTERFERENCE.get(), 1);
    }

    /**
     * Each call builds new stacks, so calling it again replaces the sword and armour instead of
     * adding to them; each stack is engraved before it is put in its slot.
     */
    private void equipAngelLoadout() {
        ItemStack sword = new ItemStack((ItemLike) TensuraToolItems.HIHIIROKANE_SWORD.get());
        applyTensuraEngravingsNoTsukumogami(sword);
        this.m_8061_(EquipmentSlot.MAINHAND, sword);
        this.m_21409_(EquipmentSlot.MAINHAND, 0.0F);

        ItemStack chest = new ItemStack((ItemLike) TensuraArmorItems.HOLY_ARMAMENTS_CHESTPLATE.get());
        ItemStack legs = new ItemStack((ItemLike) TensuraArmorItems.HOLY_ARMAMENTS_LEGGINGS.get());
        ItemStack boots = new ItemStack((ItemLike) TensuraArmorItems.HOLY_ARMAMENTS_BOOTS.get());

        applyTensuraEngravingsNoTsukumogami(chest);
        applyTensuraEngravingsNoTsukumogami(legs);
        applyTensuraEngravingsNoTsukumogami(boots);

        this.m_8061_(EquipmentSlot.CHEST, chest);
        this.m_8061_(EquipmentSlot.LEGS, legs);
        this.m_8061_(EquipmentSlot.FEET, boots);

        this.m_21409_(EquipmentSlot.CHEST, 0.0F);
        this.m_21409_(EquipmentSlot.LEGS, 0.0F);
        this.m_21409_(EquipmentSlot.FEET, 0.0F);

        // The head slot is set to ItemStack.f_41583_, so no helmet is kept even if an earlier step
        // put one there.
        this.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
        this.m_21409_(EquipmentSlot.HEAD, 0.0F);
    }

    public Mob getMaster() {
        Level lvl = this.f_19853_;
        // Outside a ServerLevel, or before setMaster has run, there is no master, so ally and
        // master checks fall back to the type checks alone.
        if (!(lvl instanceof ServerLevel sl)) return null;
        if (this.masterUUID == null) return null;
        Entity e = sl.m_8791_(this.masterUUID);
        return (e instanceof Mob m) ? m : null;
    }

    /**
     * Entries are added by FeldwayEntity.tryAdd, so what reaches the list depends on that helper;
     * cleanseImmuneEffects still skips null entries.
     */
    private static List<MobEffect> feldImmuneEffects() {
        List<MobEffect> list = new ArrayList<>();
        FeldwayEntity.tryAdd(list, TensuraMobEffects.CHILL);
        FeldwayEntity.tryAdd(list, TensuraMobEffects.BLACK_BURN);
        FeldwayEntity.tryAdd(list, TensuraMobEffects.MAGIC_INTERFERENCE);
        FeldwayEntity.tryAdd(list, TensuraMobEffects.SPATIAL_BLOCKADE);
        FeldwayEntity.tryAdd(list, TensuraMobEffects.TRUE_BLINDNESS);
        FeldwayEntity.tryAdd(list, TensuraMobEffects.ANTI_SKILL);
        FeldwayEntity.tryAdd(list, TensuraMobEffects.MAGICULE_POISON);
        FeldwayEntity.tryAdd(list, TensuraMobEffects.DISINTEGRATING);
        FeldwayEntity.tryAdd(list, TensuraMobEffects.SOUL_DRAIN);
        FeldwayEntity.tryAdd(list, TensuraMobEffects.FEAR);
        FeldwayEntity.tryAdd(list, TensuraMobEffects.INFINITE_IMPRISONMENT);
        FeldwayEntity.tryAdd(list, TensuraMobEffects.INFECTION);
        FeldwayEntity.tryAdd(list, TensuraMobEffects.ENERGY_BLOCKADE);
        FeldwayEntity.tryAdd(list, TensuraMobEffects.SILENCE);
        FeldwayEntity.tryAdd(list, TensuraMobEffects.REST);
        FeldwayEntity.tryAdd(list, TensuraMobEffects.SLEEP_MODE);
        FeldwayEntity.tryAdd(list, TensuraMobEffects.DROWSINESS);
        FeldwayEntity.tryAdd(list, TensuraMobEffects.CURSE);
        FeldwayEntity.tryAdd(list, TensuraMobEffects.SEVERANCE_BLADE);
        FeldwayEntity.tryAdd(list, TensuraMobEffects.MIND_CONTROL);
        return list;
    }

    /**
     * Any exception while reading the type or registry entry counts as not Michael, so a failed
     * lookup never stops targeting.
     */
    private boolean isMichael(Entity e) {
        if (e == null) return false;
        try {
            return e.m_6095_() == ModEntityTypes.MICHAEL_MANAS.get();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * If elementalAttack gives back a plain DamageSource it is wrapped, so the spatial, barrier,
     * resistance, no-knockback and skill settings always have a TensuraDamageSource to go on.
     */
    private static TensuraDamageSource angelPierce(LivingEntity attacker) {
        DamageSource base = TensuraDamageSources.elementalAttack("tensuramoreskills.feldway_angel", attacker, true);
        TensuraDamageSource src = (base instanceof TensuraDamageSource t) ? t : new TensuraDamageSource(base);
        src.setSpatial();
        src.setIgnoreBarrier(1.0F);
        src.setIgnoreResistance(1.0F);
        src.setNoKnock();
        src.setNoDyingAnimation();
        src.setSkill(null);
        src.m_19380_();
        src.m_19382_();
        src.m_19381_();
        return src;
    }

    /**
     * Only players for whom both m_7500_ and m_5833_ are false are picked by the player goal; the
     * general LivingEntity goal leaves out allies and Michael, so neither is ever chosen as a
     * target.
     */
    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(1, new FloatGoal(this));
        this.f_21345_.m_25352_(2, new AngelAssistGoal(this));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        this.f_21345_.m_25352_(8, new LookAtPlayerGoal(this, Player.class, 10.0F));

        this.f_21346_.m_25352_(1, (new HurtByTargetGoal(this, new Class[0])));
        this.f_21346_.m_25352_(2, (new NearestAttackableTargetGoal(this, Player.class, true,
                e -> (e instanceof Player p) && !p.m_7500_() && !p.m_5833_())));
        this.f_21346_.m_25352_(3, (new NearestAttackableTargetGoal<>(this, LivingEntity.class, 10, true, false,
                e -> e != null && e.m_6084_()
                        && !this.m_7307_(e)
                        && !isMichael(e)
        )));
    }

    /**
     * The parent's answer is checked first; after that every angel, every FeldwayEntity and
     * Michael count as allies, and so does anything that is the master by UUID or is allied with
     * the master in either direction.
     */
    @Override
    public boolean m_7307_(Entity e) {
        if (super.m_7307_(e)) return true;
        if (e == null) return false;

        if (e instanceof FeldwayAngelEntity) return true;
        if (e instanceof FeldwayEntity) return true;
        if (isMichael(e)) return true;

        Mob master = this.getMaster();
        if (master != null) {
            if (e.m_20148_().equals(master.m_20148_())) return true;
            if (e.m_7307_(master)) return true;
            if (master.m_7307_(e)) return true;
        }
        return false;
    }

    /**
     * Matches by reference against IMMUNE, which is a linear scan over at most twenty entries.
     */
    private boolean isImmune(MobEffect effect) {
        if (effect == null) return false;
        for (MobEffect e : IMMUNE) {
            if (e == effect) return true;
        }
        return false;
    }

    /**
     * Returns false for listed effects and true for everything else, including effects the parent
     * might reject.
     */
    @Override
    public boolean m_7301_(MobEffectInstance inst) {
        if (inst == null) return false;
        return !isImmune(inst.m_19544_());
    }

    @Override
    public boolean m_147207_(MobEffectInstance inst, Entity source) {
        if (inst == null) return false;
        if (isImmune(inst.m_19544_())) return false;
        return super.m_147207_(inst, source);
    }

    /**
     * A second guard for effects that reach the entity without going through m_147207_; each
     * removal failure is swallowed so one bad effect can't stop the rest.
     */
    private void cleanseImmuneEffects() {
        Level lvl = this.f_19853_;
        if (lvl.f_46443_) return;
        for (MobEffect e : IMMUNE) {
            if (e == null) continue;
            if (this.m_21023_(e)) {
                try {
                    this.m_21195_(e);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Spiritual health is raised to 20,000,000 whenever it is below that, zero or negative
     * included, and a higher value is kept. The flag is written even when the try block throws, so
     * a failed setup is not tried again.
     */
    private void initSpiritualOnce() {
        CompoundTag pd = this.getPersistentData();
        if (pd.m_128471_("FeldAngelSHInit")) return;
        try {
            double want = 20000000.0;
            double sh = TensuraEPCapability.getSpiritualHealth(this);
            if (sh <= 0.0) {
                TensuraEPCapability.setSpiritualHealth(this, want);
            } else if (sh < want) {
                TensuraEPCapability.setSpiritualHealth(this, want);
            }
            TensuraEPCapability.updateEP(this);
        } catch (Throwable ignored) {
        }
        pd.m_128379_("FeldAngelSHInit", true);
    }

    /**
     * Caps a hit at 45% of the lower of m_21233_ and spiritual health. With m_21233_ at 1000 and
     * spiritual health at 0, capSh is MAX_VALUE and the cap is 450; the cap never goes below 1.
     */
    private float perHitCap() {
        double hp = this.m_21233_();
        double sh = 0.0;
        try {
            sh = TensuraEPCapability.getSpiritualHealth(this);
        } catch (Throwable ignored) {
        }

        double capHp = hp * 0.45;
        double capSh = (sh > 0.0) ? sh * 0.45 : Double.MAX_VALUE;
        double cap = Math.min(capHp, capSh);
        if (cap < 1.0) cap = 1.0;
        return (float) cap;
    }

    @Override
    public boolean m_6469_(DamageSource src, float amt) {
        try {
            Mob master = this.getMaster();
            Entity a = src.m_7639_();
            Entity d = src.m_7640_();

            if (master != null) {
                if (a == master || d == master) return false;
                if (a != null && a.m_20148_().equals(master.m_20148_())) return false;
                if (d != null && d.m_20148_().equals(master.m_20148_())) return false;
            }

            if ((a != null && isMichael(a)) || (d != null && isMichael(d))) return false;
            if ((a != null && (m_7307_(a) || a.m_7307_(this)))) return false;
            if ((d != null && (m_7307_(d) || d.m_7307_(this)))) return false;
        } catch (Throwable ignored) {
        }

        float cap = perHitCap();
        // DamageSource.f_19317_ is let through uncapped; applyTrueDamage passes that same source
        // to m_6667_.
        if (amt > cap && src != DamageSource.f_19317_) amt = cap;
        return super.m_6469_(src, amt);
    }

    /**
     * Players with m_7500_ or m_5833_ set are the same ones the player target goal leaves out, so
     * direct hits skip them as well.
     */
    private static boolean isBypassTarget(LivingEntity t) {
        if (t instanceof Player p) {
            return p.m_7500_() || p.m_5833_();
        }
        return false;
    }

    /**
     * Does nothing when the target's level has f_46443_ set. Health and spiritual health are each
     * clamped at zero; spiritual health is only changed when it is already above zero.
     */
    private static void applyTrueDamage(LivingEntity target, float hpDmg, double shDmg) {
        if (target.f_19853_.f_46443_) return;

        try {
            float hp = target.m_21223_();
            float newHp = hp - hpDmg;
            if (newHp < 0.0F) newHp = 0.0F;
            target.m_21153_(newHp);
        } catch (Throwable ignored) {
        }

        try {
            double sh = TensuraEPCapability.getSpiritualHealth(target);
            if (sh > 0.0) {
                double newSh = sh - shDmg;
                if (newSh < 0.0) newSh = 0.0;
                TensuraEPCapability.setSpiritualHealth(target, newSh);
                TensuraEPCapability.updateEP(target);
            }
        } catch (Throwable ignored) {
        }

        try {
            // Both counters on the target are set to zero, so a later hit in the same tick sees no
            // leftover value from this one.
            target.f_19802_ = 0;
            target.f_20916_ = 0;
        } catch (Throwable ignored) {
        }

        try {
            // When the target has reached zero health or is no longer alive, it is set to zero and
            // m_6667_ is called with f_19317_.
            if (!target.m_6084_() || target.m_21223_() <= 0.0F) {
                target.m_21153_(0.0F);
                target.m_6667_(DamageSource.f_19317_);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Targets that are dead or pass isBypassTarget return false before any damage is tried.
     */
    private boolean hitNoMatterWhat(LivingEntity target, float dmg) {
        if (target == null || !target.m_6084_()) return false;

        if (isBypassTarget(target)) return false;

        float hpBefore = target.m_21223_();
        double shBefore = 0.0;
        try {
            shBefore = TensuraEPCapability.getSpiritualHealth(target);
        } catch (Throwable ignored) {
        }

        // Uses the same source for the normal hurt and the spiritual hurt, so both see the same
        // ignore settings.
        TensuraDamageSource src = angelPierce(this);

        boolean hurtOk = false;
        try {
            hurtOk = target.m_6469_(src, dmg);
        } catch (Throwable ignored) {
        }

        try {
            DamageSourceHelper.directSpiritualHurt(target, this, src, dmg);
        } catch (Throwable ignored) {
        }

        float hpAfter = target.m_21223_();
        double shAfter = shBefore;
        try {
            shAfter = TensuraEPCapability.getSpiritualHealth(target);
        } catch (Throwable ignored) {
        }

        // The small margin stops float rounding being counted as real damage. For example, a 22000
        // hit on a target whose hurt call is refused leaves health unchanged, so the direct
        // reduction runs next.
        boolean changed = (hpAfter < hpBefore - 0.0001f) || (shAfter < shBefore - 0.0001);

        // Neither health nor spiritual health dropped: reduce them directly
        if (!changed) {
            applyTrueDamage(target, dmg, dmg);
            changed = (target.m_21223_() < hpBefore - 0.0001f) || !target.m_6084_();
        }

        // True when either the normal hurt call accepted the hit or a real loss was seen, including
        // a loss from the direct reduction, so callers treat a hit as missed only when neither path took effect.
        return hurtOk || changed;
    }

    @Override
    public boolean m_7327_(Entity target) {
        if (!(target instanceof LivingEntity le)) return false;
        if (!le.m_6084_()) return false;

        if (this.m_7307_(le) || le.m_7307_(this)) return false;
        if (isMichael(le)) return false;

        if (this.m1Cd > 0) return false;
        this.m1Cd = 8;

        this.m_21011_(this.m_7655_(), true);

        // Scales the attribute by 12, so the default 650 gives 7800, which is less than the fixed
        // 22000 of fireBeam and 14000 of dashHit.
        float dmg = (float) this.m_21133_(Attributes.f_22281_) * 12.0F;
        boolean ok = hitNoMatterWhat(le, dmg);

        // The follow-up calls and the sound only run when hitNoMatterWhat reports a hit, and each
        // call swallows its own exception.
        if (ok) {
            try {
                this.m_19970_(this, le);
            } catch (Throwable ignored) {
            }
            try {
                EnchantmentHelper.m_44823_(le, this);
            } catch (Throwable ignored) {
            }
            try {
                EnchantmentHelper.m_44896_(this, le);
            } catch (Throwable ignored) {
            }

            this.f_19853_.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    SoundEvents.f_12316_, SoundSource.HOSTILE, 1.2F, 0.9F);
        }
        return ok;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();

        Level lvl = this.f_19853_;
        if (lvl.f_46443_) return;

        this.m_20242_(true);

        initSpiritualOnce();
        cleanseImmuneEffects();

        // Counting down happens after the cooldowns are read in the previous tick's goal, so a
        // cooldown of 24 blocks the next 24 ticks of goal updates.
        if (this.beamCd > 0) this.beamCd--;
        if (this.dashCd > 0) this.dashCd--;
        if (this.blinkCd > 0) this.blinkCd--;
        if (this.m1Cd > 0) this.m1Cd--;

        Mob master = this.getMaster();
        // The steering target is only taken from the master's m_5448_ when the master is alive and
        // that target is neither an ally nor allied to the angel.
        if (master != null && master.m_6084_()) {
            LivingEntity mt = master.m_5448_();
            if (mt != null && mt.m_6084_() && !this.m_7307_(mt) && !mt.m_7307_(this)) {
                double hoverY = mt.m_20186_() + 4.6;
                double maxY = (double) this.f_19853_.m_151558_() - 8;
                // Hover height is the target's Y plus 4.6, held between 2 below the angel and 8
                // below m_151558_. With the target at Y 64 and the angel at Y 80, 68.6 is raised
                // to 78, so each tick the angel sinks by at most 2.
                hoverY = Mth.m_14008_(hoverY, this.m_20186_() - 2.0, maxY);

                this.m_21566_().m_6849_(mt.m_20185_(), hoverY, mt.m_20189_(), 2.15);
                this.m_6710_(mt);
            }
        }

        // The outer particles run every second tick; since 6 is a multiple of 2, the inner burst
        // is reached every sixth tick.
        if (this.f_19853_ instanceof ServerLevel sl && (this.f_19797_ % 2 == 0)) {
            sl.m_8767_(ParticleTypes.f_123810_, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.6, this.m_20189_(),
                    2, 0.25, 0.25, 0.25, 0.01);
            if (this.f_19797_ % 6 == 0) {
                sl.m_8767_(ParticleTypes.f_123809_, this.m_20185_(), this.m_20186_() + 1.0, this.m_20189_(),
                        4, 0.45, 0.2, 0.45, 0.05);
            }
        }
    }

    /**
     * The cooldown is set before the move, so a blink is used up even if the new spot is blocked.
     */
    private void blinkTo(LivingEntity target) {
        Level lvl = this.f_19853_;
        if (!(lvl instanceof ServerLevel sl)) return;
        if (target == null || !target.m_6084_()) return;
        if (this.blinkCd > 0) return;
        this.blinkCd = 12;

        double r = 3.5;
        // Each horizontal offset is (draw - 0.5) * 7; a draw of 0.9 gives 2.8 blocks. The height
        // is the target's height times 0.25 plus the draw times 0.35.
        double ox = (sl.f_46441_.m_188500_() - 0.5) * (r * 2.0);
        double oz = (sl.f_46441_.m_188500_() - 0.5) * (r * 2.0);
        double oy = target.m_20206_() * (0.25 + sl.f_46441_.m_188500_() * 0.35);

        Vec3 tp = target.m_20182_().m_82520_(ox, oy, oz);
        this.m_6021_(tp.f_82479_, tp.f_82480_, tp.f_82481_);

        sl.m_8767_(ParticleTypes.f_123747_, tp.f_82479_, tp.f_82480_, tp.f_82481_,
                1, 0.0, 0.0, 0.0, 0.0);
        sl.m_8767_(ParticleTypes.f_123810_, tp.f_82479_, tp.f_82480_, tp.f_82481_,
                12, 0.35, 0.35, 0.35, 0.02);

        sl.m_5594_(null, this.m_20183_(), SoundEvents.f_11852_, SoundSource.HOSTILE, 0.8F, 1.6F);
    }

    /**
     * Allies, Michael, and targets allied with the master in either direction return before the
     * cooldown is set, so they don't start the 24-tick wait.
     */
    private void fireBeam(LivingEntity target) {
        Level lvl = this.f_19853_;
        if (!(lvl instanceof ServerLevel sl)) return;
        if (target == null || !target.m_6084_()) return;
        if (this.m_7307_(target) || target.m_7307_(this)) return;
        if (isMichael(target)) return;

        Mob master = this.getMaster();
        if (master != null && (target.m_7307_(master) || master.m_7307_(target))) return;

        if (this.beamCd > 0) return;
        this.beamCd = 24;

        Vec3 from = this.m_20182_().m_82520_(0.0, this.m_20206_() * 0.78, 0.0);
        Vec3 to = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.55, 0.0);
        Vec3 dir = to.m_82546_(from);
        // Length is at least 1, which stops a division by zero when the two points meet.
        double len = Math.max(1.0, dir.m_82553_());
        Vec3 n = dir.m_82490_(1.0 / len);

        // One particle for each whole block along the beam, plus a second on even steps; a
        // 10.4-block beam gives steps 0 to 10, six of them even.
        for (int i = 0; i <= (int) len; i++) {
            Vec3 p = from.m_82549_(n.m_82490_(i));
            sl.m_8767_(ParticleTypes.f_123810_, p.f_82479_, p.f_82480_, p.f_82481_,
                    1, 0.06, 0.06, 0.06, 0.0);
            if ((i & 1) == 0) {
                sl.m_8767_(ParticleTypes.f_123809_, p.f_82479_, p.f_82480_, p.f_82481_,
                        1, 0.10, 0.10, 0.10, 0.0);
            }
        }

        sl.m_8767_(ParticleTypes.f_123747_, to.f_82479_, to.f_82480_, to.f_82481_,
                1, 0.0, 0.0, 0.0, 0.0);

        this.f_19853_.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                SoundEvents.f_215771_, SoundSource.HOSTILE, 1.05F, 1.55F);

        // Fixed damage that doesn't depend on attributes, still passed through hitNoMatterWhat so
        // a refused hurt falls back to the direct reduction.
        float dmg = 22000.0F;
        hitNoMatterWhat(target, dmg);
    }

    /**
     * The same ally, Michael and master guards as fireBeam come before the 16-tick cooldown is
     * set.
     */
    private void dashHit(LivingEntity target) {
        Level lvl = this.f_19853_;
        if (!(lvl instanceof ServerLevel sl)) return;
        if (target == null || !target.m_6084_()) return;
        if (this.m_7307_(target) || target.m_7307_(this)) return;
        if (isMichael(target)) return;
        Mob master = this.getMaster();
        if (master != null && (target.m_7307_(master) || master.m_7307_(target))) return;

        if (this.dashCd > 0) return;
        this.dashCd = 16;

        Vec3 to = target.m_20182_();
        Vec3 from = this.m_20182_();
        Vec3 dir = to.m_82546_(from);
        double len = Math.max(1.0, dir.m_82553_());
        Vec3 n = dir.m_82490_(1.0 / len);

        // Lands 1.35 blocks short of the target along the line from the angel, raised by a quarter
        // of the target's height; when the two start at the same spot, the length floor of 1 keeps
        // the direction finite.
        Vec3 dashTo = to.m_82546_(n.m_82490_(1.35)).m_82520_(0.0, target.m_20206_() * 0.25, 0.0);
        this.m_6021_(dashTo.f_82479_, dashTo.f_82480_, dashTo.f_82481_);

        sl.m_8767_(ParticleTypes.f_123766_, dashTo.f_82479_, dashTo.f_82480_ + 1.0, dashTo.f_82481_,
                1, 0.22, 0.18, 0.22, 0.0);
        sl.m_8767_(ParticleTypes.f_123810_, dashTo.f_82479_, dashTo.f_82480_ + 1.0, dashTo.f_82481_,
                18, 0.65, 0.45, 0.65, 0.02);

        sl.m_5594_(null, this.m_20183_(), SoundEvents.f_11852_, SoundSource.HOSTILE, 0.9F, 1.35F);

        float dmg = 14000.0F;
        hitNoMatterWhat(target, dmg);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (this.masterUUID != null) tag.m_128362_("Master", this.masterUUID);
        tag.m_128405_("BeamCd", this.beamCd);
        tag.m_128405_("DashCd", this.dashCd);
        tag.m_128405_("BlinkCd", this.blinkCd);
        tag.m_128405_("M1Cd", this.m1Cd);
        tag.m_128379_("FeldAngelSHInit", this.getPersistentData().m_128471_("FeldAngelSHInit"));
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // The master is kept from before when the tag has no Master entry.
        if (tag.m_128403_("Master")) this.masterUUID = tag.m_128342_("Master");
        this.beamCd = tag.m_128451_("BeamCd");
        this.dashCd = tag.m_128451_("DashCd");
        this.blinkCd = tag.m_128451_("BlinkCd");
        this.m1Cd = tag.m_128451_("M1Cd");
        // The flag is only copied when present, so an older tag without it leaves the persistent
        // data as it is and setup runs again.
        if (tag.m_128441_("FeldAngelSHInit")) {
            this.getPersistentData().m_128379_("FeldAngelSHInit", tag.m_128471_("FeldAngelSHInit"));
        }
    }

    /**
     * Uses the Forge entity spawning packet for this custom entity type.
     */
    public Packet<?> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    /**
     * Drives ability use while the master is alive, holding the MOVE and LOOK flags so
     * lower-priority goals that need them wait.
     */
    private static class AngelAssistGoal extends Goal {
        private final FeldwayAngelEntity angel;

        AngelAssistGoal(FeldwayAngelEntity angel) {
            this.angel = angel;
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        /**
         * The goal only starts while getMaster finds a living master, which requires a ServerLevel
         * and a stored UUID.
         */
        public boolean m_8036_() {
            Mob m = this.angel.getMaster();
            return (m != null && m.m_6084_());
        }

        public void m_8037_() {
            Mob master = this.angel.getMaster();
            if (master == null) return;

            LivingEntity mt = master.m_5448_();
            // The master's target is taken over every update, replacing whatever the target goals
            // picked, unless it is an ally or allied to the angel.
            if (mt != null && mt.m_6084_() && !this.angel.m_7307_(mt) && !mt.m_7307_(this.angel)) {
                this.angel.m_6710_(mt);
            }

            LivingEntity t = this.angel.m_5448_();
            if (t == null || !t.m_6084_()) return;
            if (this.angel.m_7307_(t) || t.m_7307_(this.angel)) return;
            if (this.angel.isMichael(t)) return;

            this.angel.m_21563_().m_24960_(t, 90.0F, 90.0F);

            // Distance is measured once, before any move, so a blink or dash this update doesn't
            // change which later steps run.
            double dist = this.angel.m_20270_(t);

            // The cooldown is checked before the random roll, so no roll is made while a blink is
            // on cooldown; in range, 55% of updates try to blink.
            if (dist >= 8.0 && dist <= 36.0 && this.angel.blinkCd <= 0 && this.angel.f_19853_.f_46441_.m_188501_() < 0.55F) {
                this.angel.blinkTo(t);
            }

            // The ranges overlap: at distance 2, the beam, the dash and the melee hit may all run
            // in one update if their cooldowns allow.
            if (dist <= 30.0) {
                this.angel.fireBeam(t);
            }

            if (dist <= 7.0) {
                this.angel.dashHit(t);
            }

            // Navigation is still requested after a blink or dash has moved the angel, toward the
            // same target.
            this.angel.m_21573_().m_5624_(t, 2.25);

            if (dist <= 2.8) {
                this.angel.m_7327_(t);
            }
        }
    }

    /**
     * Passes its arguments straight to FlightMoveController; the constructor builds it with speed
     * 1.85 and hovering turned on.
     */
    private static class AngelFlightMoveControl extends FlightMoveController {
        public AngelFlightMoveControl(Mob mob, float speed, boolean canHover) {
            super(mob, speed, canHover);
        }
    }
}
