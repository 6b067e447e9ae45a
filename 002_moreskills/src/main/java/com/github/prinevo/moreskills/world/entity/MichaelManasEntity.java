/*
 * A flying boss mob tied by UUID to a FeldwayEntity master. Its server tick refreshes the boss bar
 * and counts down six ability cooldowns. It then resolves the master, either from the field or
 * from persistent data, and removes itself once a grace counter runs out with no master. With a
 * master, it hovers above the master, leans toward the current target and casts abilities, each
 * gated by its cooldown, the distance to the target and sometimes a random roll. The m_7307_
 * override decides who counts as an ally, and the damage filter and every ability's victim filter
 * use it. Incoming damage is capped, immune effects are rejected and stripped every tick, and the
 * cooldowns and master id are saved to the entity tag.
 */
package com.github.prinevo.moreskills.world.entity;

import com.github.manasmods.tensura.api.entity.controller.FlightMoveController;
import com.github.manasmods.tensura.api.entity.navigator.StraightFlightNavigator;
import com.github.manasmods.tensura.capability.effects.TensuraEffectsCapability;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.util.damage.TensuraDamageSources;
import com.github.prinevo.moreskills.registry.effect.ModEffects;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.animal.FlyingAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.network.NetworkHooks;

public class MichaelManasEntity extends PathfinderMob implements FlyingAnimal {

    /**
     * Synced flag read by m_29443_ and written by setFlying; m_8097_ registers it with the default
     * true.
     */
    private static final EntityDataAccessor<Boolean> FLYING =
            SynchedEntityData.m_135353_(MichaelManasEntity.class, EntityDataSerializers.f_135035_);

    /**
     * Built once when the class loads; isImmune and cleanseImmuneEffects both match against it by
     * reference identity.
     */
    private static final List<MobEffect> IMMUNE = michaelImmuneEffects();

    /**
     * Null until setMaster runs or until a "MichaelMaster" UUID is read from the saved tag or
     * persistent data; getMaster resolves it again every tick instead of holding an entity
     * reference.
     */
    private UUID masterId = null;

    // internal abilities cooldowns
    private int pulseCd = 0;
    /**
     * Like pulseCd, counted in ticks and reduced by one per server tick down to 0; an ability
     * fires only at 0 or below and then resets its own counter (beam 110, dash 140).
     */
    private int beamCd = 0;
    private int dashCd = 0;

    /**
     * Ticks the tick method waits while getMaster returns null; reset to 40 whenever a master is
     * found, and not saved to the tag, so a reload starts the wait from 40 again.
     */
    private int masterGrace = 40;

    private int sealCd = 0;     // Authority Seal (single target debuff)
    private int lanceCd = 0;    // Holy Lance (line beam)
    private int purgeCd = 0;    // Absolute Command Purge (AoE strip + disable + cleanse AI)

    /**
     * Progress is set each server tick from the health ratio, players are added and removed in
     * m_6457_ and m_6452_, and m_7706_ clears them all on death.
     */
    private final ServerBossEvent bossBar = new ServerBossEvent(
            Component.m_237113_("MICHAEL").m_130944_(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD),
            BossEvent.BossBarColor.PURPLE,
            BossEvent.BossBarOverlay.PROGRESS
    );

    /**
     * The flight move control and navigator are installed before the flying flag is set, and the
     * boss bar's three flags are set once here rather than per tick.
     */
    public MichaelManasEntity(EntityType<? extends PathfinderMob> type, Level level){
        super(type, level);
        m_21530_();
        f_19793_ = 2.0F;

        f_21364_ = 150000;

        f_21365_ = new LookControl(this);
        switchNavigator(false);

        setFlying(true);
        m_20242_(true);

        bossBar.m_7003_(false);
        bossBar.m_7005_(true);
        bossBar.m_7006_(false);
    }

    /**
     * Fixed base attribute values for this mob, including an 8.0 value for Forge's ATTACK_RANGE
     * attribute.
     */
    public static AttributeSupplier.Builder createAttributes(){
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 30000.0D)
                .m_22268_(Attributes.f_22284_, 900.0D)
                .m_22268_(Attributes.f_22285_, 350.0D)
                .m_22268_(Attributes.f_22278_, 1.0D)
                .m_22268_(Attributes.f_22279_, 0.55D)
                .m_22268_(Attributes.f_22281_, 1800.0D)
                .m_22268_(Attributes.f_22277_, 96.0D)
                .m_22268_(ForgeMod.ATTACK_RANGE.get(), 8.0D);
    }

    /**
     * Passes 20 Tensura effect holders through FeldwayEntity.tryAdd; what ends up in the list
     * depends on that helper, so cleanseImmuneEffects still skips null elements.
     */
    private static List<MobEffect> michaelImmuneEffects(){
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
     * Registers FLYING with the default true; it has to exist before setFlying in the constructor
     * writes to it.
     */
    @Override protected void m_8097_(){ super.m_8097_(); this.f_19804_.m_135372_(FLYING, true); }

    @Override public boolean m_29443_(){ return (Boolean)this.f_19804_.m_135370_(FLYING); }
    public void setFlying(boolean flying){ this.f_19804_.m_135381_(FLYING, flying); }

    /**
     * Only the flight branch is used in the shown code: a flight controller at speed 1.4 with
     * hovering enabled plus a straight-line flight navigator. The other branch restores the
     * vanilla MoveControl and ground navigation.
     */
    private void switchNavigator(boolean onLand){
        if (!onLand) {
            this.f_21342_ = new MichaelFlightMoveControl(this, 1.4F, true);
            this.f_21344_ = new StraightFlightNavigator(this, this.f_19853_);
        } else {
            this.f_21342_ = new MoveControl(this);
            this.f_21344_ = new GroundPathNavigation(this, this.f_19853_);
        }
    }

    /**
     * Stores only the UUID, and null clears it; m_7380_ later writes this id into the saved tag.
     */
    public void setMaster(FeldwayEntity master){
        this.masterId = master == null ? null : master.m_20148_();
    }

    /**
     * Returns null when there is no id, no entity with that UUID, an entity that is not a
     * FeldwayEntity, or one whose m_6084_ is false.
     */
    private FeldwayEntity getMaster(ServerLevel serverLevel){
        if (this.masterId == null) return null;
        Entity e = serverLevel.m_8791_(this.masterId);
        if (e instanceof FeldwayEntity f && f.m_6084_()) return f;
        return null;
    }

    /**
     * MichaelCombatGoal at priority 2 always reports it can run and claims MOVE and LOOK; the only
     * target selector picks players.
     */
    @Override
    protected void m_8099_(){
        this.f_21345_.m_25352_(1, new FloatGoal(this));
        this.f_21345_.m_25352_(2, new MichaelCombatGoal(this));

        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        this.f_21345_.m_25352_(8, new LookAtPlayerGoal(this, Player.class, 16.0F));

        // Targets players that are neither in creative nor spectating.
        this.f_21346_.m_25352_(1, new NearestAttackableTargetGoal<>(this, Player.class, true,
                (e) -> (e instanceof Player p) && (!p.m_7500_() && !p.m_5833_())
        ));
    }

    /**
     * Allies are whatever super accepts, plus the stored master by UUID and any
     * FeldwayAngelEntity, FeldwayEntity or MichaelManasEntity. The damage filter and the ability
     * filters check this in both directions, so two of these mobs never hit each other.
     */
    @Override
    public boolean m_7307_(net.minecraft.world.entity.Entity e){
        if (super.m_7307_(e)) return true;
        if (e == null) return false;

        if (this.masterId != null && this.masterId.equals(e.m_20148_())) return true;

        if (e instanceof FeldwayAngelEntity) return true;
        if (e instanceof FeldwayEntity) return true;
        if (e instanceof MichaelManasEntity) return true;

        return false;
    }

    /**
     * Matches by reference against IMMUNE; a null effect is never immune.
     */
    private boolean isImmune(MobEffect effect){
        if (effect == null) return false;
        for (MobEffect e : IMMUNE) if (e == effect) return true;
        return false;
    }

    /**
     * Returns true for every non-immune effect without consulting super, and false for null.
     */
    @Override public boolean m_7301_(MobEffectInstance inst){
        if (inst == null) return false;
        return !isImmune(inst.m_19544_());
    }

    /**
     * Rejects null and immune effects before super can apply them; everything else goes through
     * the normal path.
     */
    @Override public boolean m_147207_(MobEffectInstance inst, net.minecraft.world.entity.Entity source){
        if (inst == null) return false;
        if (isImmune(inst.m_19544_())) return false;
        return super.m_147207_(inst, source);
    }

    /**
     * Runs every server tick and removes any immune effect that got past the two filters; a
     * failure while removing one effect is swallowed so the loop still reaches the rest.
     */
    private void cleanseImmuneEffects(){
        for (MobEffect e : IMMUNE) {
            if (e == null) continue;
            if (m_21023_(e)) {
                try { this.m_21195_(e); } catch (Throwable ignored) {}
            }
        }
    }

    @Override public boolean m_6785_(double dist){ return false; } // never despawns by distance

    /**
     * Adds a player to the boss bar in one override and removes them in the other, after the super
     * call.
     */
    @Override
    public void m_6457_(ServerPlayer player) { super.m_6457_(player); bossBar.m_6543_(player); }
    @Override
    public void m_6452_(ServerPlayer player) { super.m_6452_(player); bossBar.m_6539_(player); }

    /**
     * On the side where f_46443_ is false, hits whose attacker or direct source is allied in
     * either direction are dropped. Any other hit is capped at 5% of m_21233_, with at least 1.
     * For example, 30000 gives a cap of 1500, so an 8000 hit lands as 1500, and 10 gives 0.5,
     * which is raised to 1. On the other side the amount passes through unchanged.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        net.minecraft.world.entity.Entity attacker = source.m_7639_();
        net.minecraft.world.entity.Entity direct = source.m_7640_();
        if (!this.f_19853_.f_46443_) {
            if (attacker != null && (this.m_7307_(attacker) || attacker.m_7307_(this))) return false;
            if (direct != null && (this.m_7307_(direct) || direct.m_7307_(this))) return false;
            float cap = (float) (this.m_21233_() * 0.05);
            if (cap < 1.0F) cap = 1.0F;
            if (amount > cap) amount = cap;
        }
        return super.m_6469_(source, amount);
    }

    /**
     * Everything after the super call runs only on the server. The steps run in order: cleansing,
     * boss bar, cooldowns, master lookup, targeting, hovering, aura, then abilities. A missing
     * master or a missing target returns before the abilities.
     */
    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.f_19853_.f_46443_) return;
        cleanseImmuneEffects();

        // boss bar
        bossBar.m_142711_(Mth.m_14036_(this.m_21223_() / this.m_21233_(), 0.0F, 1.0F));
        // A custom name replaces the bar title; without one the default title is rebuilt each
        // tick.
        if (this.m_8077_()) {
            bossBar.m_6456_(this.m_5446_());
        } else {
            bossBar.m_6456_(Component.m_237113_("MICHAEL").m_130944_(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD));
        }

        // cooldowns
        if (pulseCd > 0) pulseCd--;
        if (beamCd > 0) beamCd--;
        if (dashCd > 0) dashCd--;
        if (sealCd > 0) sealCd--;
        if (lanceCd > 0) lanceCd--;
        if (purgeCd > 0) purgeCd--;

        // Also binds serverLevel, which the master lookup, particles and abilities need.
        if (!(this.f_19853_ instanceof ServerLevel serverLevel)) return;

        // Falls back to the "MichaelMaster" UUID in persistent data; setMaster does not write
        // there, so something else must set it.
        if (this.masterId == null) {
            CompoundTag pd = this.getPersistentData();
            if (pd.m_128403_("MichaelMaster")) this.masterId = pd.m_128342_("MichaelMaster");
        }

        // With no master, the decrement returns on each tick while the counter is still above 0,
        // which is 40 ticks from a reset. The next tick calls m_146870_. No movement or abilities
        // run during the wait.
        FeldwayEntity master = getMaster(serverLevel);
        if (master == null) {
            if (masterGrace-- > 0) return;
            this.m_146870_(); // despawn
            return;
        }
        masterGrace = 40;

        // Assist logic: follow the master's active combat target (if any).
        if ((this.m_5448_() == null || !this.m_5448_().m_6084_())) {
            if (master.m_5448_() != null && master.m_5448_().m_6084_()) {
                this.m_6710_(master.m_5448_());
            }
        }

        LivingEntity target = this.m_5448_();
        if (target != null && target.m_6084_()) {
            this.m_21563_().m_24960_(target, 85.0F, 85.0F);
        }

        // Follow the master: stay mid-air above it.
        Vec3 follow = master.m_20182_().m_82520_(0.0, 7.0, 0.0);

        // Bias the hover point a bit toward the target when engaging.
        if (target != null && target.m_6084_()) {
            // Blended with weight 0.65 toward a point 8 blocks above the target, so the mob drifts
            // toward the fight while staying tied to the master.
            Vec3 hover = target.m_20182_().m_82520_(0.0, 8.0, 0.0);
            follow = follow.m_165921_(hover, 0.65);
        }

        // Keep within sane bounds.
        double maxY = this.f_19853_.m_151558_() - 8;
        follow = new Vec3(follow.f_82479_,
                Mth.m_14008_(follow.f_82480_, master.m_20186_() + 2.0, maxY),
                follow.f_82481_);

        // Move toward hover point.
        this.m_21566_().m_6849_(follow.f_82479_, follow.f_82480_, follow.f_82481_, 1.65D);

        // aura
        if ((this.f_19797_ & 1) == 0) {
            serverLevel.m_8767_(ParticleTypes.f_123809_, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.65, this.m_20189_(),
                    6, 0.35, 0.25, 0.35, 0.06);
            serverLevel.m_8767_(ParticleTypes.f_123789_, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.65, this.m_20189_(),
                    2, 0.25, 0.18, 0.25, 0.01);
        }

        // The abilities below need a target that passes m_6084_.
        if (target == null || !target.m_6084_()) return;
        // An allied target is cleared here so no ability can hit it.
        if (this.m_7307_(target) || target.m_7307_(this)) { this.m_6710_(null); return; }

        double dist = this.m_20270_(target);

        // movement utility: dash if far
        if (dist > 40.0 && dashCd <= 0) {
            dashCd = 140;
            Vec3 to = target.m_20182_().m_82520_(0.0, 1.0, 0.0);
            Vec3 dir = to.m_82546_(this.m_20182_());
            double len = Math.max(1.0, dir.m_82553_());
            Vec3 n = dir.m_82490_(1.0 / len);
            Vec3 dashTo = to.m_82546_(n.m_82490_(2.0));

            this.f_19853_.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    SoundEvents.f_11852_, SoundSource.HOSTILE, 2.2F, 0.95F);
            this.m_6021_(dashTo.f_82479_, dashTo.f_82480_ + 2.0, dashTo.f_82481_);

            serverLevel.m_8767_(ParticleTypes.f_123747_, dashTo.f_82479_, dashTo.f_82480_ + 1.2, dashTo.f_82481_,
                    3, 0.4, 0.4, 0.4, 0.0);
        }

        // Absolute Command Purge (AoE strip + disable)
        if (purgeCd <= 0 && dist < 34.0 && serverLevel.f_46441_.m_188501_() < 0.18f) {
            purgeCd = 220;
            absoluteCommandPurge(serverLevel);
        }

        // Authority Seal (reliable single-target punish / shutdown)
        if (sealCd <= 0 && dist < 40.0 && serverLevel.f_46441_.m_188501_() < 0.22f) {
            sealCd = 160;
            authoritySeal(serverLevel, target);
        }

        // Holy Lance (line beam)
        if (lanceCd <= 0 && dist < 55.0 && serverLevel.f_46441_.m_188501_() < 0.26f) {
            lanceCd = 140;
            holyLance(serverLevel, target);
        }

        // Regalia pulse (wide AoE)
        if (pulseCd <= 0) {
            pulseCd = 90;
            dominionPulse(serverLevel);
        }

        // Judgement beam (true/holy-ish)
        if (beamCd <= 0 && dist < 42.0) {
            beamCd = 110;
            judgementBeam(serverLevel, target);
        }
    }

    /**
     * Hits every living entity whose m_6084_ holds inside the bounding box grown by 30 blocks. It
     * skips itself, allies in either direction, and players for whom m_7500_ or m_5833_ is true.
     * Each victim's Tensura state is reset and timed effects are applied; durations are in ticks,
     * so 140 is 7 seconds at 20 ticks per second.
     */
    private void absoluteCommandPurge(ServerLevel serverLevel){
        this.f_19853_.m_5594_(null, this.m_20183_(), SoundEvents.f_11862_, SoundSource.HOSTILE, 2.8F, 0.55F);
        serverLevel.m_8767_(ParticleTypes.f_123747_, this.m_20185_(), this.m_20186_() + 1.0, this.m_20189_(), 14, 1.0, 1.0, 1.0, 0.0);
        serverLevel.m_8767_(ParticleTypes.f_123809_, this.m_20185_(), this.m_20186_() + 1.0, this.m_20189_(), 420, 3.6, 1.4, 3.6, 0.06);

        AABB box = this.m_20191_().m_82400_(30.0);
        List<LivingEntity> victims = serverLevel.m_6443_(LivingEntity.class, box, LivingEntity::m_6084_);
        for (LivingEntity e : victims) {
            if (e == this) continue;
            if (this.m_7307_(e) || e.m_7307_(this)) continue;
            if (e instanceof Player p && (p.m_7500_() || p.m_5833_())) continue;

            // Strip
            try { TensuraEffectsCapability.resetEverything(e, false, false); } catch (Throwable ignored) {}

            // Disable
            e.m_7292_(new MobEffectInstance(TensuraMobEffects.ANTI_SKILL.get(), 140, 4, false, false, true));
            // The optional Tensura holders are null-checked, and a failure while applying them is
            // swallowed so the other effects on this victim still apply.
            if (TensuraMobEffects.SILENCE != null) {
                try { e.m_7292_(new MobEffectInstance(TensuraMobEffects.SILENCE.get(), 140, 3, false, false, true)); } catch (Throwable ignored) {}
            }
            if (TensuraMobEffects.OPPRESSION != null) {
                try { e.m_7292_(new MobEffectInstance(TensuraMobEffects.OPPRESSION.get(), 140, 2, false, false, true)); } catch (Throwable ignored) {}
            }
            if (TensuraMobEffects.MOVEMENT_INTERFERENCE != null) {
                try { e.m_7292_(new MobEffectInstance(TensuraMobEffects.MOVEMENT_INTERFERENCE.get(), 100, 3, false, false, true)); } catch (Throwable ignored) {}
            }

            // Confusion/slow
            e.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 120, 4, false, false, true));
            e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 120, 4, false, false, true));

            // Cleanse AI
            e.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 70, 0, true, false, true));
            e.m_7292_(new MobEffectInstance(ModEffects.BRAIN_DAMAGE.get(), 70, 0, true, false, true));
            e.m_7292_(new MobEffectInstance(ModEffects.MORI_RECOIL.get(), 70, 0, true, false, true));
        }

        // The announcement goes to every player in the level whose m_20270_ to this mob is at most
        // 120.
        for (ServerPlayer sp : serverLevel.m_6907_()) {
            if (sp.m_20270_(this) <= 120.0f) sp.m_5661_(Component.m_237113_("MICHAEL: ABSOLUTE COMMAND").m_130944_(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD), true);
        }
    }

    /**
     * The guards repeat the tick's checks so the method stands on its own. The effects land on the
     * one target only, with a 120-tick base duration and higher amplifiers than the pulse.
     */
    private void authoritySeal(ServerLevel serverLevel, LivingEntity target){
        if (target == null || !target.m_6084_()) return;
        if (this.m_7307_(target) || target.m_7307_(this)) return;

        // Effects and sound are centred at 60% of the target's height.
        Vec3 pos = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.6, 0.0);
        serverLevel.m_5594_(null, target.m_20183_(), SoundEvents.f_11860_, SoundSource.HOSTILE, 1.8F, 0.80F);

        serverLevel.m_8767_(ParticleTypes.f_123747_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 6, 0.35, 0.35, 0.35, 0.0);
        serverLevel.m_8767_(ParticleTypes.f_123809_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 140, 1.4, 0.9, 1.4, 0.08);

        // Hard counters: disable + strip
        try { TensuraEffectsCapability.resetEverything(target, false, false); } catch (Throwable ignored) {}
        target.m_7292_(new MobEffectInstance(TensuraMobEffects.ANTI_SKILL.get(), 120, 4, false, false, true));
        if (TensuraMobEffects.SILENCE != null) {
            try { target.m_7292_(new MobEffectInstance(TensuraMobEffects.SILENCE.get(), 120, 3, false, false, true)); } catch (Throwable ignored) {}
        }
        if (TensuraMobEffects.OPPRESSION != null) {
            try { target.m_7292_(new MobEffectInstance(TensuraMobEffects.OPPRESSION.get(), 120, 2, false, false, true)); } catch (Throwable ignored) {}
        }
        if (TensuraMobEffects.MOVEMENT_INTERFERENCE != null) {
            try { target.m_7292_(new MobEffectInstance(TensuraMobEffects.MOVEMENT_INTERFERENCE.get(), 90, 4, false, false, true)); } catch (Throwable ignored) {}
        }

        target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 120, 4, false, false, true));
        target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 120, 4, false, false, true));
        target.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 80, 0, true, false, true));
    }

    /**
     * Draws a particle line from 78% of the mob's height to 55% of the target's height, one point
     * per block. For example, a length of 10.4 gives points at i = 0 to 10, eleven in total. It
     * then applies one effect and 780000 holy damage, which then passes through the target's own
     * damage handling.
     */
    private void holyLance(ServerLevel serverLevel, LivingEntity target){
        if (target == null || !target.m_6084_()) return;
        if (this.m_7307_(target) || target.m_7307_(this)) return;

        Vec3 from = this.m_20182_().m_82520_(0.0, this.m_20206_() * 0.78, 0.0);
        Vec3 to = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.55, 0.0);
        Vec3 dir = to.m_82546_(from);
        double len = Math.max(1.0, dir.m_82553_());
        Vec3 n = dir.m_82490_(1.0 / len);

        this.f_19853_.m_5594_(null, this.m_20183_(), SoundEvents.f_215771_, SoundSource.HOSTILE, 2.4F, 0.70F);

        // The loop bound is inclusive, so the line always has at least one point, and the
        // secondary particle appears only on even steps.
        for (int i = 0; i <= (int)len; i++) {
            Vec3 p = from.m_82549_(n.m_82490_(i));
            serverLevel.m_8767_(ParticleTypes.f_123810_, p.f_82479_, p.f_82480_, p.f_82481_, 2, 0.10, 0.10, 0.10, 0.0);
            if ((i & 1) == 0) serverLevel.m_8767_(ParticleTypes.f_123809_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.12, 0.12, 0.12, 0.0);
        }
        serverLevel.m_8767_(ParticleTypes.f_123747_, to.f_82479_, to.f_82480_, to.f_82481_, 2, 0.2, 0.2, 0.2, 0.0);

        // hard clamp + miniature judgement (still lethal-ish)
        target.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 80, 0, false, false, true));
        target.m_6469_(TensuraDamageSources.holyDamage(this), 780000.0F);
    }

    /**
     * Like the purge but with a 26-block radius, shorter durations and lower amplifiers, and
     * without the movement effect or the two mod effects. Players within 110 get the announcement.
     */
    private void dominionPulse(ServerLevel serverLevel){
        this.f_19853_.m_5594_(null, this.m_20183_(), SoundEvents.f_11862_, SoundSource.HOSTILE, 2.4F, 0.65F);
        serverLevel.m_8767_(ParticleTypes.f_123747_, this.m_20185_(), this.m_20186_() + 1.1, this.m_20189_(), 10, 0.9, 0.9, 0.9, 0.0);
        serverLevel.m_8767_(ParticleTypes.f_123809_, this.m_20185_(), this.m_20186_() + 1.1, this.m_20189_(), 240, 3.2, 1.2, 3.2, 0.05);

        AABB box = this.m_20191_().m_82400_(26.0);
        List<LivingEntity> victims = serverLevel.m_6443_(LivingEntity.class, box, LivingEntity::m_6084_);
        for(LivingEntity e : victims){
            if(e == this) continue;
            if(this.m_7307_(e) || e.m_7307_(this)) continue;
            if(e instanceof Player p && (p.m_7500_() || p.m_5833_())) continue;

            try { TensuraEffectsCapability.resetEverything(e, false, false); } catch (Throwable ignored) {}

            e.m_7292_(new MobEffectInstance(TensuraMobEffects.ANTI_SKILL.get(), 100, 3, false, false, true));
            if (TensuraMobEffects.SILENCE != null) {
                try { e.m_7292_(new MobEffectInstance(TensuraMobEffects.SILENCE.get(), 100, 2, false, false, true)); } catch (Throwable ignored) {}
            }
            if (TensuraMobEffects.OPPRESSION != null) {
                try { e.m_7292_(new MobEffectInstance(TensuraMobEffects.OPPRESSION.get(), 100, 1, false, false, true)); } catch (Throwable ignored) {}
            }

            e.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 80, 3, false, false, true));
            e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 80, 3, false, false, true));
            e.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 60, 0, true, false, true));
        }

        for(ServerPlayer sp : serverLevel.m_6907_()) {
            if(sp.m_20270_(this) <= 110.0f) sp.m_5661_(Component.m_237113_("MICHAEL: REGALIA DOMINION").m_130944_(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD), true);
        }
    }

    /**
     * A targeted hit: 60-tick effects, then 42000 holy damage through the target's own damage
     * handling.
     */
    private void judgementBeam(ServerLevel serverLevel, LivingEntity target){
        if (target == null || !target.m_6084_()) return;
        if (this.m_7307_(target) || target.m_7307_(this)) return;

        Vec3 pos = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.55, 0.0);
        serverLevel.m_5594_(null, target.m_20183_(), SoundEvents.f_215771_, SoundSource.HOSTILE, 2.2F, 0.75F);
        serverLevel.m_8767_(ParticleTypes.f_123747_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 6, 0.25, 0.25, 0.25, 0.0);
        serverLevel.m_8767_(ParticleTypes.f_123810_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 90, 0.9, 0.9, 0.9, 0.08);

        target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 4, false, false, true));
        target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 60, 4, false, false, true));
        if (TensuraMobEffects.MOVEMENT_INTERFERENCE != null) {
            try { target.m_7292_(new MobEffectInstance(TensuraMobEffects.MOVEMENT_INTERFERENCE.get(), 60, 4, false, false, true)); } catch (Throwable ignored) {}
        }

        target.m_6469_(TensuraDamageSources.holyDamage(this), 42000.0F);
    }

    /**
     * The super call runs first, then the boss bar drops all players and a live master is told
     * through onMichaelKilled. If the master is gone, only the sound and particles remain.
     */
    @Override
    public void m_6667_(DamageSource source) {
        super.m_6667_(source);
        if(this.f_19853_ instanceof ServerLevel serverLevel) {
            bossBar.m_7706_();

            FeldwayEntity master = getMaster(serverLevel);
            if(master != null) master.onMichaelKilled();

            serverLevel.m_5594_(null, this.m_20183_(), SoundEvents.f_11860_, SoundSource.HOSTILE, 3.0F, 0.55F);
            serverLevel.m_8767_(ParticleTypes.f_123747_, this.m_20185_(), this.m_20186_() + 1.2, this.m_20189_(), 18, 1.2, 1.2, 1.2, 0.0);
            serverLevel.m_8767_(ParticleTypes.f_123789_, this.m_20185_(), this.m_20186_() + 1.2, this.m_20189_(), 220, 1.6, 1.2, 1.6, 0.02);
        }
    }

    /**
     * The master id is written only when set; all six cooldowns are written as ints, so a reload
     * resumes them where they stopped.
     */
    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (this.masterId != null) tag.m_128362_("MichaelMaster", this.masterId);
        tag.m_128405_("MichaelPulseCd", pulseCd);
        tag.m_128405_("MichaelBeamCd", beamCd);
        tag.m_128405_("MichaelDashCd", dashCd);
        tag.m_128405_("MichaelSealCd", sealCd);
        tag.m_128405_("MichaelLanceCd", lanceCd);
        tag.m_128405_("MichaelPurgeCd", purgeCd);
    }

    /**
     * The master id is read only when the key is present, so an id already in the field stays when
     * the tag has none.
     */
    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128403_("MichaelMaster")) this.masterId = tag.m_128342_("MichaelMaster");
        pulseCd = tag.m_128451_("MichaelPulseCd");
        beamCd = tag.m_128451_("MichaelBeamCd");
        dashCd = tag.m_128451_("MichaelDashCd");
        sealCd = tag.m_128451_("MichaelSealCd");
        lanceCd = tag.m_128451_("MichaelLanceCd");
        purgeCd = tag.m_128451_("MichaelPurgeCd");
    }

    /**
     * Uses Forge's spawning packet.
     */
    @Override public Packet<?> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }

    /**
     * Always willing to run and claims MOVE and LOOK. Each tick it aims at a live target with the
     * same 85/85 turn limits that m_8119_ also applies.
     */
    private static class MichaelCombatGoal extends Goal {
        private final MichaelManasEntity owner;
        MichaelCombatGoal(MichaelManasEntity owner){
            this.owner = owner;
            this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            return true;
        }

        @Override
        public void m_8037_(){
            if (owner.m_5448_() != null && owner.m_5448_().m_6084_()) {
                owner.m_21563_().m_24960_(owner.m_5448_(), 85.0F, 85.0F);
            }
        }
    }

    /**
     * Passes the speed and hover arguments straight to Tensura's FlightMoveController with nothing
     * overridden.
     */
    private static class MichaelFlightMoveControl extends FlightMoveController {
        public MichaelFlightMoveControl(Mob mob, float speed, boolean canHover) {
            super(mob, speed, canHover);
        }
    }
}
