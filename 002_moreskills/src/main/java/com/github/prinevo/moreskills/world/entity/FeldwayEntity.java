/*
 * Runs a three-phase flying boss mob. Each server tick it resets a one-second damage window,
 * strips every effect except its own regeneration, tops up EP and spiritual health, retargets,
 * advances phases, steers flight and steps the current attack. FeldwayCombatGoal picks an attack
 * by writing atk and zeroing animT; animHandler then fires that attack at fixed animT values, and
 * endAtk hands control back after a phase-scaled global cooldown (gcd). Incoming damage passes
 * ally checks, Michael invulnerability, per-hit and per-second caps and short immunity windows,
 * and a health override turns a lethal value into 1 HP. Summoned angels and Michael are tracked by
 * UUID and treated as allies by the targeting filters and area attacks, and phase, cooldowns,
 * angel IDs and cap state are saved to NBT.
 */
package com.github.prinevo.moreskills.world.entity;

import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.api.entity.controller.FlightMoveController;
import com.github.manasmods.tensura.api.entity.navigator.StraightFlightNavigator;
import com.github.manasmods.tensura.capability.effects.TensuraEffectsCapability;
import com.github.manasmods.tensura.capability.ep.ITensuraEPCapability;
import com.github.manasmods.tensura.capability.ep.TensuraEPCapability;
import com.github.manasmods.tensura.entity.magic.barrier.BlizzardEntity;
import com.github.manasmods.tensura.entity.magic.barrier.DisintegrationEntity;
import com.github.manasmods.tensura.entity.magic.barrier.HolyFieldEntity;
import com.github.manasmods.tensura.entity.magic.field.Hellfire;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.registry.enchantment.TensuraEnchantments;
import com.github.manasmods.tensura.registry.items.TensuraToolItems;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;
import com.github.manasmods.tensura.util.damage.TensuraDamageSource;
import com.github.manasmods.tensura.util.damage.TensuraDamageSources;
import com.github.manasmods.tensura.world.TensuraGameRules;
import com.github.prinevo.moreskills.ability.skill.ultimate.ainz.AinzEntities;
import com.github.prinevo.moreskills.ability.skill.ultimate.ainz.AinzSpellEffects;
import com.github.prinevo.moreskills.ability.skill.ultimate.ainz.MeteorImpactEntity;
import com.github.prinevo.moreskills.registry.entity.ModEntityTypes;
import com.github.prinevo.moreskills.registry.particle.ModParticles;

import io.github.Memoires.trmysticism.util.damage.MysticismDamageSources;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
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
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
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
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.animal.FlyingAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.registries.RegistryObject;

/**
 * FlyingAnimal's flying query is answered by m_29443_ from the synced FLYING flag, so clients see
 * the same flight state the server sets in handleFlyingAggro.
 */
public class FeldwayEntity extends PathfinderMob implements FlyingAnimal {
    /**
     * Synced boolean registered for this class; m_8097_ gives it a default of false, setFlying
     * writes it and m_29443_ reads it.
     */
    private static final EntityDataAccessor<Boolean> FLYING =
            SynchedEntityData.m_135353_(FeldwayEntity.class, EntityDataSerializers.f_135035_);

    /**
     * Created once in the constructor. Players are added and removed as they start and stop
     * tracking the mob, and m_8024_ refreshes its progress, notch style and colour.
     */
    private final ServerBossEvent bossEvent;

    /**
     * 0 until a living target is first seen, then 1, 2 and 3. phaseHandler and animHandler only
     * ever move it upward, and checks written as ">= 3" treat any higher loaded value as phase 3.
     */
    private int phase = 0;

    private int atk = 0;      // 0 none, 10 regalia-dominion, etc.
    /**
     * Ticks since the current attack began; animHandler increments it only while atk is not
     * A_NONE, and endAtk resets it.
     */
    private int animT = 0;
    /**
     * Global cooldown in ticks; the combat goal picks nothing new while it is above zero. endAtk
     * sets 16, 12 or 8 by phase.
     */
    private int gcd = 0;

    /**
     * While above zero, m_6469_ multiplies incoming damage by 0.35. It is set to 60 after a big
     * hit and raised to at least 40 by the death guard and by onMichaelKilled.
     */
    private int antiOneShotTicks = 0;
    /**
     * While above zero, m_6469_ zeroes the damage amount; the damage call still goes through with
     * that zero.
     */
    private int hardIFrameTicks = 0;
    /**
     * These counters all count down by one per server tick in m_8119_.
     */
    private int angelCooldown = 0;
    private int dashCooldown = 0;
    private int meteorCooldown = 0;
    private int enumaCooldown = 0;
    private int spatialCooldown = 0;
    /**
     * Throttles trueSightRetarget: it sets 8 before the tick's decrement, so a full retarget runs
     * once every 8 ticks.
     */
    private int trueSightCd = 0;

    /**
     * UUID of the last disintegration barrier; castDisintegration refuses to spawn another while
     * that entity is still alive.
     */
    private UUID disintegrationUUID = null;

    // angel ids (persisted)
    private final List<UUID> angelIds = new ArrayList<>();

    // Enuma Elish state
    private int enumaTicks = 0;
    /**
     * Both counters are reset when Enuma starts and in endAtk.
     */
    private int enumaCircleCount = 0;
    /**
     * cleanupEnumaCircles discards every entity listed here and then empties the list.
     */
    private final List<UUID> enumaCircles = new ArrayList<>();

    // ===== attacks =====
    private static final int A_NONE = 0;
    /**
     * These values are stored in atk and saved as the FeldAtk integer, so changing any number
     * changes what an existing save resumes.
     */
    private static final int A_DASH = 1;
    private static final int A_HOLYFIELD = 2;
    private static final int A_HELLFIRE = 3;
    private static final int A_BLIZZARD = 4;
    private static final int A_DISINTEGRATE = 5;
    private static final int A_COMMAND = 6;
    private static final int A_METEOR = 7;
    private static final int A_ENUMA = 8;
    private static final int A_SPATIAL = 9;
    private static final int A_REGALIA = 10;

    // hit scale
    private static final float BASE_HIT = 1200.0F;
    /**
     * dashStrike multiplies this by 1.2 before phase 3 (2160) and by 2.3 in phase 3 (4140).
     */
    private static final float DASH_HIT = 1800.0F;

    /**
     * Set before Regalia Dominion starts, so the art fires at most once per boss. The combat goal
     * and phaseHandler both check it.
     */
    private boolean regaliaDone = false;
    /**
     * Captured when Regalia starts and used by the windup and impact. It is not saved, so m_7378_
     * recomputes it from the current position when a save resumes mid-Regalia.
     */
    private Vec3 regaliaCenter = Vec3.f_82478_;

    /**
     * Set once when Michael is spawned and never cleared, so Michael is released at most once.
     */
    private boolean michaelReleased = false;
    private UUID michaelId = null;
    /**
     * Non-zero while Michael is out. m_6469_ then scales damage by 0.55, but only when
     * isMichaelAlive also holds.
     */
    private int michaelDR = 0;

    // per-second cap system
    private int capWindowTicks = 20;
    /**
     * Damage actually applied in the current 20-tick window. m_8119_ zeroes it each time
     * capWindowTicks runs out.
     */
    private float capDamageTaken = 0.0F;
    /**
     * Lockout ticks during which m_6469_ rejects all damage. It is set to 20 when the per-second
     * total reaches its cap.
     */
    private int capImmuneTicks = 0;

    private int flyWanderCd = 0;
    /**
     * Accumulates per tick in handleFlyingAggro and is saved, so the orbit continues from the same
     * angle after reload.
     */
    private float flyOrbitAngle = 0.0F;
    private float flyOrbitRadius = 9.0F;
    /**
     * Reset to a random side each time flyWanderCd expires.
     */
    private int flyOrbitDir = 1; // 1 or -1

    public FeldwayEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // The chained setters return the base boss-event type, so the result is cast back to
        // ServerBossEvent to keep the field's type.
        this.bossEvent = (ServerBossEvent) (Object) new ServerBossEvent(
                this.m_5446_(),
                BossEvent.BossBarColor.PURPLE,
                BossEvent.BossBarOverlay.NOTCHED_20
        ).m_7005_(true).m_7003_(true);

        this.m_21530_();
        // Sets the step height and a very large experience reward.
        this.f_19793_ = 2.5F;
        this.f_21364_ = 250000;
        // Replaced with a plain LookControl; the combat goal and animHandler steer it toward the
        // target with 85-degree limits.
        this.f_21365_ = new LookControl(this);

        // Starts with ground movement; handleFlyingAggro swaps to the flight controller when a
        // target is far, above it, or phase is 2 or more.
        switchNavigator(true);
    }

    // ===== spawn gear =====
    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason, SpawnGroupData spawnData, CompoundTag tag) {
        // The loadout is applied after the parent finalize, so the sword and cleared armour slots
        // are in place once spawning finishes. A mob restored from NBT does not pass through here.
        SpawnGroupData data = super.m_6518_(level, difficulty, reason, spawnData, tag);
        this.equipFeldwayLoadout();
        return data;
    }

    /**
     * Adds a fixed list of Tensura enchantment levels to one stack; a null or empty stack is left
     * alone.
     */
    private static void applyTensuraEngravings2(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return;
        stack.m_41663_(TensuraEnchantments.BARRIER_PIERCING.get(), 5);
        stack.m_41663_(TensuraEnchantments.BREATHING_SUPPORT.get(), 1);
        stack.m_41663_(TensuraEnchantments.CRUSHING.get(), 3);
        stack.m_41663_(TensuraEnchantments.ELEMENTAL_BOOST.get(), 3);
        stack.m_41663_(TensuraEnchantments.ELEMENTAL_RESISTANCE.get(), 3);
        stack.m_41663_(TensuraEnchantments.ENERGY_STEAL.get(), 3);
        stack.m_41663_(TensuraEnchantments.HOLY_WEAPON.get(), 3);
        stack.m_41663_(TensuraEnchantments.MAGIC_WEAPON.get(), 3);
        stack.m_41663_(TensuraEnchantments.SEVERANCE.get(), 3);
        stack.m_41663_(TensuraEnchantments.SLOTTING.get(), 3);
        stack.m_41663_(TensuraEnchantments.SOUL_EATER.get(), 3);
        stack.m_41663_(TensuraEnchantments.STURDY.get(), 3);
        stack.m_41663_(TensuraEnchantments.SWIFT.get(), 1);
        stack.m_41663_(TensuraEnchantments.DEAD_END_RAINBOW.get(), 3);
        stack.m_41663_(TensuraEnchantments.HOLY_COAT.get(), 3);
        stack.m_41663_(TensuraEnchantments.MAGIC_INTERFERENCE.get(), 5);
    }

    private void equipFeldwayLoadout() {
        ItemStack sword = new ItemStack(TensuraToolItems.DEAD_END_RAINBOW.get());
        applyTensuraEngravings2(sword);

        this.m_8061_(EquipmentSlot.MAINHAND, sword);
        // Drop chance 0 keeps the enchanted sword from dropping when the mob dies.
        this.m_21409_(EquipmentSlot.MAINHAND, 0.0F);

        // All four armour slots are forced empty, and their drop chances are zeroed as well.
        this.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
        this.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
        this.m_8061_(EquipmentSlot.LEGS, ItemStack.f_41583_);
        this.m_8061_(EquipmentSlot.FEET, ItemStack.f_41583_);

        this.m_21409_(EquipmentSlot.HEAD, 0.0F);
        this.m_21409_(EquipmentSlot.CHEST, 0.0F);
        this.m_21409_(EquipmentSlot.LEGS, 0.0F);
        this.m_21409_(EquipmentSlot.FEET, 0.0F);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 30000.0D) // max health
                .m_22268_(Attributes.f_22284_, 1200.0D)  // armor
                .m_22268_(Attributes.f_22285_, 500.0D)   // armor toughness
                .m_22268_(Attributes.f_22278_, 1.0D)
                .m_22268_(Attributes.f_22279_, 0.42D)
                .m_22268_(Attributes.f_22281_, 12000.0D)
                .m_22268_(Attributes.f_22277_, 96.0D)
                .m_22268_(ForgeMod.ATTACK_RANGE.get(), 8.0D);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(FLYING, false);
    }

    public boolean m_29443_() { return (Boolean) this.f_19804_.m_135370_(FLYING); }
    public void setFlying(boolean flying) { this.f_19804_.m_135381_(FLYING, flying); }

    /**
     * Replaces both the move control and the navigator on every call. Flight uses
     * FeldwayFlightMoveControl at speed 1.2 with hovering allowed, plus a straight-line navigator;
     * land uses vanilla ground pathing.
     */
    private void switchNavigator(boolean onLand) {
        if (!onLand) {
            this.f_21342_ = new FeldwayFlightMoveControl(this, 1.2F, true);
            this.f_21344_ = new StraightFlightNavigator(this, this.f_19853_);
        } else {
            this.f_21342_ = new MoveControl(this);
            this.f_21344_ = new GroundPathNavigation(this, this.f_19853_);
        }
    }

    @Override
    protected void m_8099_() {
        // The combat goal at priority 2 holds MOVE and LOOK, so the idle look goals at 7 and 8
        // only run when it has no living target.
        this.f_21345_.m_25352_(1, new FloatGoal(this));
        this.f_21345_.m_25352_(2, new FeldwayCombatGoal(this));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        this.f_21345_.m_25352_(8, new LookAtPlayerGoal(this, Player.class, 12.0F));

        // Target priorities: retaliation first, then survival-mode players, then any other living
        // entity that passes the filter below.
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));

        // target players (not creative/spectator)
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(
                this,
                Player.class,
                true,
                e -> {
                    if (!(e instanceof Player p)) return false;
                    if (p.m_7500_() || p.m_5833_()) return false;
                    return true;
                }
        ));

        // target any other living entity that is not an ally
        this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, LivingEntity.class, 10, true, false, e -> {
            if (e == null || !e.m_6084_()) return false;
            if (e == this) return false;

            // skip creative/spectator players
            if (e instanceof Player p && (p.m_7500_() || p.m_5833_())) return false;

            if (isAngelAlly(e)) return false;
            if (e.m_6095_() == ModEntityTypes.MICHAEL_MANAS.get()) return false;
            return !this.m_7307_(e) && !e.m_7307_(this);
        }));
    }

    /**
     * An entity counts as an angel ally either by the angel entity type, which matches any such
     * angel, or by being tracked in angelIds.
     */
    private boolean isAngelAlly(Entity e) {
        if (e == null) return false;
        if (e.m_6095_() == ModEntityTypes.FELDWAY_ANGEL.get()) return true;
        return this.angelIds.contains(e.m_20148_());
    }

    /**
     * Prunes dead or missing angels before counting, so the damage cap, boss bar and Enuma check
     * all see only living angels. The result is capped at 10.
     */
    private int angelCountClamped() {
        cleanupAngels();
        return Math.min(10, this.angelIds.size());
    }

    /**
     * With 30000 max HP the base cap is 210 per hit. Three living angels give 210 x 0.7 = 147; ten
     * give a multiplier of 0, and m_6469_ then rejects every hit.
     */
    private float damageCapPerHit() {
        // cap per hit is 0.7% of max HP, lowered by 10% per living angel (no damage at 10 angels)
        int angels = angelCountClamped();
        float baseCap = this.m_21233_() * 0.007F;
        float mult = 1.0F - (0.10F * angels);
        if (mult < 0.0F) mult = 0.0F;
        return baseCap * mult;
    }

    /**
     * 210 damage per 20-tick window at 30000 max HP, whatever the angel count.
     */
    private float perSecondCap() {
        // per-second cap uses raw 0.7% (not lowered by angels)
        return this.m_21233_() * 0.007F;
    }

    // ===================== damage source: Tensura-safe, bypasses everything =====================
    private static TensuraDamageSource feldPierce(LivingEntity attacker) {
        // A new source is built on every call, so the flags set below stay on this attack's source
        // only.
        DamageSource base = TensuraDamageSources.elementalAttack(
                "tensuramoreskills.feldway",
                attacker,
                true
        );

        // The Tensura wrapper ignores barrier and resistance fully, applies no knockback,
        // suppresses the dying animation and carries no skill.
        TensuraDamageSource src = new TensuraDamageSource(base)
                .setIgnoreBarrier(1.0F)
                .setIgnoreResistance(1.0F)
                .setNoKnock()
                .setNoDyingAnimation()
                .setSkill(null);

        // Sets three further vanilla bypass flags on the wrapper before it is returned.
        src.m_19380_();
        src.m_19382_();
        src.m_19381_();

        return src;
    }

    // force base regenerations ALWAYS
    private void applyInfiniteRegenSelf() {
        // Re-applied every tick with a 240-tick duration, so the regeneration never runs out while
        // the mob ticks. Each effect has its own try, so a failure on one still lets the other be
        // tried.
        try {
            this.m_7292_(new MobEffectInstance(TensuraMobEffects.SELF_REGENERATION.get(),
                    240, 30, false, false, false));
        } catch (Throwable ignored) {}

        try {
            if (TensuraMobEffects.INSTANT_REGENERATION != null) {
                this.m_7292_(new MobEffectInstance(TensuraMobEffects.INSTANT_REGENERATION.get(),
                        240, 1, false, false, false));
            }
        } catch (Throwable ignored) {}
    }

    // keep EP + MP + spirit structurally alive (spam-stable)
    private void enforceMegaEPMP() {
        // Raises values only when they fall below the targets, never lowers them. The sync runs on
        // every successful capability lookup, and any exception is swallowed so the tick
        // continues.
        try {
            TensuraEPCapability.getFrom(this).ifPresent(value -> {
                ITensuraEPCapability cap = (ITensuraEPCapability) value;

                // EP huge but not int-overflow
                double wantEP = 9_999_999_999D;
                if (cap.getEP() < wantEP) cap.setEP(this, wantEP, false);
                if (cap.getCurrentEP() < wantEP) cap.setCurrentEP(this, wantEP);

                // spiritual health very high
                double wantSH = Math.max(5_000_000_000D, this.m_21233_() * 2500.0D);
                if (cap.getSpiritualHealth() < wantSH) cap.setSpiritualHealth(wantSH);

                // resync
                TensuraEPCapability.sync(this);
            });
        } catch (Throwable ignored) {}
    }

    private void protectAngelsFromBoss() {
        // Runs every tick, so each tracked angel keeps its 10 invulnerability ticks, a cleared
        // hurt timer and fresh 240-tick effects while the boss is loaded.
        if (!(this.f_19853_ instanceof ServerLevel sl)) return;

        // Iterates a copy of the list so the list itself can change without disturbing the loop.
        for (UUID id : List.copyOf(this.angelIds)) {
            Entity e = sl.m_8791_(id);
            if (e instanceof LivingEntity le && le.m_6084_()) {
                // brief invulnerability, no hurt animation
                le.f_19802_ = 10;
                le.f_20916_ = 0;

                // always keep them "regen'd" while leader alive
                try {
                    le.m_7292_(new MobEffectInstance(TensuraMobEffects.SELF_REGENERATION.get(),
                            240, 20, false, false, false));
                } catch (Throwable ignored) {}

                // resistance V
                try {
                    le.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 240, 4, false, false, false));
                } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Deals dmg with the pierce source to every living non-ally inside a sphere around center. The
     * cube query is narrowed by measuring from each entity's position, its feet. Example: radius
     * 5, an entity at offset (4,4,4) is inside the cube but about 6.9 away, so it is skipped.
     */
    private void burstNoAllies(Vec3 center, double radius, float dmg) {
        AABB box = new AABB(
                center.f_82479_ - radius, center.f_82480_ - radius, center.f_82481_ - radius,
                center.f_82479_ + radius, center.f_82480_ + radius, center.f_82481_ + radius
        );

        for (LivingEntity e : this.f_19853_.m_6443_(LivingEntity.class, box, ent -> ent.m_6084_())) {
            if (e == this) continue;
            if (isAngelAlly(e)) continue;
            // Alliance is checked in both directions, so an entity that claims the boss as an ally
            // is spared even if the boss does not claim it.
            if (e.m_7307_(this) || this.m_7307_(e)) continue;
            if (e instanceof Player p && (p.m_7500_() || p.m_5833_())) continue;
            if (e.m_20182_().m_82554_(center) > radius) continue;

            e.m_6469_(feldPierce(this), dmg);
        }
    }

    // angels and Michael count as allies
    @Override
    public boolean m_7307_(Entity e) {
        if (super.m_7307_(e)) return true;
        if (e == null) return false;

        if (isAngelAlly(e)) return true;

        // Michael is an ally
        if (e.m_6095_() == ModEntityTypes.MICHAEL_MANAS.get()) return true;

        return false;
    }

    // never despawns
    @Override
    public boolean m_6785_(double dist) {
        return false;
    }

    @Override
    public void m_6457_(ServerPlayer p) {
        // Adds the player to the boss bar when they begin tracking the mob; the matching removal
        // is below.
        super.m_6457_(p);
        bossEvent.m_6543_(p);
    }

    @Override
    public void m_6452_(ServerPlayer p) {
        super.m_6452_(p);
        bossEvent.m_6539_(p);
    }

    @Override
    protected void m_8024_() {
        // Progress is current over max health, so 15000 of 30000 shows half the bar.
        super.m_8024_();
        this.bossEvent.m_142711_(this.m_21223_() / this.m_21233_());

        int angels = angelCountClamped();
        // The bar uses 12 notches while any angel lives and 20 otherwise.
        this.bossEvent.m_5648_(angels > 0 ? BossEvent.BossBarOverlay.NOTCHED_12 : BossEvent.BossBarOverlay.NOTCHED_20);

        // Colour follows phase: red for 3 and above, blue for 2, purple for 0 and 1.
        if (this.phase >= 3) this.bossEvent.m_6451_(BossEvent.BossBarColor.RED);
        else if (this.phase == 2) this.bossEvent.m_6451_(BossEvent.BossBarColor.BLUE);
        else this.bossEvent.m_6451_(BossEvent.BossBarColor.PURPLE);
    }

    // ===================== NO STATUS EFFECTS ON FELDWAY EXCEPT ITS REGEN =====================
    @Override
    public boolean m_7301_(MobEffectInstance inst) {
        return isRegenEffect(inst.m_19544_());
    }

    /**
     * Compares against both registered regeneration effects. A null effect, a missing registry
     * object or any exception counts as not a regen effect.
     */
    private boolean isRegenEffect(MobEffect e) {
        try {
            if (e == null) return false;
            if (TensuraMobEffects.SELF_REGENERATION != null && e == TensuraMobEffects.SELF_REGENERATION.get()) return true;
            return TensuraMobEffects.INSTANT_REGENERATION != null && e == TensuraMobEffects.INSTANT_REGENERATION.get();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Snapshots the amplifiers of both regen effects, strips all other effects, resets Tensura
     * effect state, puts out fire and removes anti-skill and curse, then re-adds the regens with
     * the saved amplifiers. The defaults 30 and 1 match applyInfiniteRegenSelf. Re-adding at the
     * end keeps regen alive whatever the reset step clears. Each step has its own try, so one
     * failure does not skip the rest.
     */
    private void cleanseHard() {
        // keep regen effects if present (we will restore them in-place)
        boolean keepSelf = false;
        boolean keepInstant = false;

        int selfAmp = 30;
        int instAmp = 1;

        try {
            if (TensuraMobEffects.SELF_REGENERATION != null && this.m_21023_(TensuraMobEffects.SELF_REGENERATION.get())) {
                keepSelf = true;
                MobEffectInstance mi = this.m_21124_(TensuraMobEffects.SELF_REGENERATION.get());
                if (mi != null) selfAmp = mi.m_19564_();
            }
            if (TensuraMobEffects.INSTANT_REGENERATION != null && this.m_21023_(TensuraMobEffects.INSTANT_REGENERATION.get())) {
                keepInstant = true;
                MobEffectInstance mi = this.m_21124_(TensuraMobEffects.INSTANT_REGENERATION.get());
                if (mi != null) instAmp = mi.m_19564_();
            }
        } catch (Throwable ignored) {}

        // 1) remove ALL status effects except regen
        try {
            // The active effects are copied first, because removing effects while iterating the
            // live collection would change it mid-loop.
            List<MobEffectInstance> list = new ArrayList<>(this.m_21220_());
            for (MobEffectInstance inst : list) {
                if (inst == null) continue;
                MobEffect eff = inst.m_19544_();
                if (isRegenEffect(eff)) continue;
                try { this.m_21195_(eff); } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}

        // 2) reset Tensura effect state
        try {
            TensuraEffectsCapability.resetEverything(this, false, false);
        } catch (Throwable ignored) {}

        // 3) extinguish + remove specific debuffs that can pin him
        try { if (this.m_6060_()) this.m_20095_(); } catch (Throwable ignored) {}

        try {
            // Anti-skill and curse are removed again by name after the general pass and the
            // Tensura reset.
            if (this.m_21023_(TensuraMobEffects.ANTI_SKILL.get())) this.m_21195_(TensuraMobEffects.ANTI_SKILL.get());
        } catch (Throwable ignored) {}

        try {
            if (this.m_21023_(TensuraMobEffects.CURSE.get())) this.m_21195_(TensuraMobEffects.CURSE.get());
        } catch (Throwable ignored) {}

        // 4) restore regens
        try {
            // Duration 240 matches the other regen applications.
            if (keepSelf && TensuraMobEffects.SELF_REGENERATION != null) {
                this.m_7292_(new MobEffectInstance(TensuraMobEffects.SELF_REGENERATION.get(), 240, selfAmp, false, false, false));
            }
            if (keepInstant && TensuraMobEffects.INSTANT_REGENERATION != null) {
                this.m_7292_(new MobEffectInstance(TensuraMobEffects.INSTANT_REGENERATION.get(), 240, instAmp, false, false, false));
            }
        } catch (Throwable ignored) {}
    }

    // ===================== spirit-only damage immunity (if spiritual > max hp) =====================
    private void enforceSpiritualImmune() {
        // main trick: keep spiritual health far above max health
        try {
            double want = Math.max(5_000_000_000D, this.m_21233_() * 2500.0D);
            double sh = TensuraEPCapability.getSpiritualHealth(this);
            if (sh < want) {
                TensuraEPCapability.setSpiritualHealth(this, want);
                TensuraEPCapability.updateEP(this);
            }
        } catch (Throwable ignored) {}
    }

    // ===================== True Sight / reveal invis (Minecraft invisibility only) =====================
    private boolean isInvisCheeseTarget(Entity e) {
        // Accepts only living, non-creative and non-spectator entities that are invisible or hold
        // the vanilla invisibility effect.
        if (!(e instanceof LivingEntity le)) return false;
        if (!le.m_6084_()) return false;
        if (le instanceof Player p && (p.m_7500_() || p.m_5833_())) return false;

        // only handle vanilla invisibility
        return le.m_20145_() || le.m_21023_(MobEffects.f_19609_);
    }

    /**
     * Same exclusions as the targeting filter apart from the Michael type check: dead entities,
     * itself, allies in either direction, angels, creative and spectator players.
     */
    private boolean isValidTrueSightTarget(Entity e) {
        if (!(e instanceof LivingEntity le)) return false;
        if (!le.m_6084_()) return false;
        if (le == this) return false;
        if (le.m_7307_(this) || this.m_7307_(le)) return false;
        if (isAngelAlly(le)) return false;
        if (le instanceof Player p && (p.m_7500_() || p.m_5833_())) return false;
        return true;
    }

    /**
     * Glowing is applied for 100 ticks with its icon shown, then invisibility is removed; each has
     * its own try.
     */
    private void applyReveal(LivingEntity le) {
        // glowing is enough to reveal invisibility
        try { le.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 100, 0, false, false, true)); } catch (Throwable ignored) {}
        // if invisibility somehow still on, remove it
        try { le.m_21195_(MobEffects.f_19609_); } catch (Throwable ignored) {}
    }

    /**
     * Drops a current target that is Michael or allied. It keeps any other living target and only
     * reveals it if invisible. With no target it picks the nearest valid entity in range and
     * reveals it when needed.
     */
    private void trueSightRetarget() {
        if (!(this.f_19853_ instanceof ServerLevel sl)) return;
        if (this.trueSightCd > 0) return;
        this.trueSightCd = 8;

        LivingEntity cur = this.m_5448_();

        if (cur != null && cur.m_6084_() && (cur.m_6095_() == ModEntityTypes.MICHAEL_MANAS.get() || this.m_7307_(cur) || cur.m_7307_(this))) {
            this.m_6710_(null);
            cur = null;
        }

        if (cur != null && cur.m_6084_()) {
            if (isInvisCheeseTarget(cur)) applyReveal(cur);
            return;
        }

        // Search radius is the follow-range attribute clamped to 24..128. The default 96 stays 96;
        // a 10 would become 24 and a 200 would become 128. The box reaches only 32 blocks up and
        // down.
        double r = this.m_21133_(Attributes.f_22277_);
        if (r < 24.0) r = 24.0;
        if (r > 128.0) r = 128.0;

        AABB box = this.m_20191_().m_82377_(r, 32.0, r);
        List<LivingEntity> list = sl.m_6443_(LivingEntity.class, box, this::isValidTrueSightTarget);
        if (list.isEmpty()) return;

        LivingEntity best = null;
        double bestD = Double.MAX_VALUE;
        for (LivingEntity e : list) {
            // Squared distance is enough to find the nearest candidate and avoids a square root.
            double d = this.m_20280_(e);
            if (d < bestD) {
                bestD = d;
                best = e;
            }
        }

        if (best != null) {
            this.m_6710_(best);
            if (isInvisCheeseTarget(best)) applyReveal(best);
        }
    }

    // ===================== ally damage / michael checks =====================
    private boolean isOwnOrAllyDamage(DamageSource src) {
        // ignore damage caused by itself or by its allies

        try {
            Entity attacker = src.m_7639_();      // owner/shooter
            Entity directEntity = src.m_7640_();  // direct attacker (projectile/spell entity)

            // direct self-hit
            if (attacker == this || directEntity == this) return true;

            // ignore owner/direct allies
            if (attacker != null && (attacker.m_7307_(this) || this.m_7307_(attacker) || isAngelAlly(attacker))) return true;
            if (directEntity != null && (directEntity.m_7307_(this) || this.m_7307_(directEntity) || isAngelAlly(directEntity))) return true;

        } catch (Throwable ignored) {}

        return false;
    }

    /**
     * Looks Michael up by UUID on every call; no stored id, no server level or an entity that is
     * missing or dead all count as not alive.
     */
    private boolean isMichaelAlive() {
        if (!(this.f_19853_ instanceof ServerLevel sl)) return false;
        if (this.michaelId == null) return false;
        Entity e = sl.m_8791_(this.michaelId);
        return e != null && e.m_6084_();
    }

    /**
     * Plays a cue and tells players within 128 blocks, clears Michael's id and damage reduction,
     * and gives a 30-tick global cooldown. It also clears hard i-frames, adds 40 anti-oneshot
     * ticks and 20 ticks of cap immunity and invulnerability. Math.max keeps longer running
     * windows.
     */
    public void onMichaelKilled() {
        if (this.f_19853_ instanceof ServerLevel sl) {
            sl.m_5594_(null, this.m_20183_(), SoundEvents.f_215769_, SoundSource.HOSTILE, 4.0F, 0.75F);
            sl.m_8767_(ParticleTypes.f_123747_, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.55, this.m_20189_(), 12, 1.0, 1.0, 1.0, 0.0);
            sl.m_8767_(ParticleTypes.f_123810_, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.55, this.m_20189_(), 120, 1.6, 1.1, 1.6, 0.02);

            for (ServerPlayer sp : sl.m_6907_()) {
                if (sp.m_20270_(this) <= 128.0F) {
                    sp.m_5661_(Component.m_237113_("MICHAEL HAS FALLEN").m_130944_(ChatFormatting.RED, ChatFormatting.BOLD), true);
                }
            }
        }

        this.michaelId = null;
        this.michaelDR = 0;

        this.gcd = Math.max(this.gcd, 30);
        this.hardIFrameTicks = 0;
        this.antiOneShotTicks = Math.max(this.antiOneShotTicks, 40);

        // brief immunity after Michael falls
        this.capImmuneTicks = Math.max(this.capImmuneTicks, 20);
        this.f_19802_ = Math.max(this.f_19802_, 20);
    }

    /**
     * Sets michaelReleased before creating the entity, so a failed creation is never retried.
     * Michael spawns 7 blocks above with this boss as master, its UUID in persistent data, and the
     * boss's current target if one lives.
     */
    private void releaseMichaelManas() {
        if (!(this.f_19853_ instanceof ServerLevel sl)) return;
        if (this.michaelReleased) return;

        this.michaelReleased = true;
        // Turns on the 0.55 damage multiplier in m_6469_ while Michael lives.
        this.michaelDR = 1;

        roar();
        sl.m_5594_(null, this.m_20183_(), SoundEvents.f_11860_, SoundSource.HOSTILE, 4.2F, 0.55F);

        sl.m_8767_(ParticleTypes.f_123747_, this.m_20185_(), this.m_20186_() + 1.2, this.m_20189_(), 18, 1.2, 1.2, 1.2, 0.0);
        sl.m_8767_(ParticleTypes.f_123789_, this.m_20185_(), this.m_20186_() + 1.2, this.m_20189_(), 520, 2.2, 1.6, 2.2, 0.03);

        MichaelManasEntity michael = ModEntityTypes.MICHAEL_MANAS.get().m_20615_(sl);
        if (michael == null) return;

        Vec3 spawn = this.m_20182_().m_82520_(0.0, 7.0, 0.0);
        michael.m_7678_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_, this.m_146908_(), 0.0F);

        michael.setMaster(this);
        michael.getPersistentData().m_128362_("MichaelMaster", this.m_20148_());

        if (this.m_5448_() != null && this.m_5448_().m_6084_()) {
            michael.m_6710_(this.m_5448_());
        }

        sl.m_7967_(michael);
        this.michaelId = michael.m_20148_();

        for (ServerPlayer sp : sl.m_6907_()) {
            if (sp.m_20270_(this) <= 128.0F) {
                sp.m_5661_(Component.m_237113_("MICHAEL: MANAS AWAKENED").m_130944_(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD), true);
            }
        }
    }

    // ===================== death guard =====================
    @Override
    public void m_21153_(float value) {
        if (this.f_19853_.f_46443_ || !this.m_6084_()) {
            super.m_21153_(value);
            return;
        }

        if (value <= 0.0F && this.m_21223_() > 1.0F) {
            super.m_21153_(1.0F);
            this.capImmuneTicks = Math.max(this.capImmuneTicks, 20);
            this.hardIFrameTicks = Math.max(this.hardIFrameTicks, 20);
            this.antiOneShotTicks = Math.max(this.antiOneShotTicks, 40);
            this.f_19802_ = Math.max(this.f_19802_, 20);
            roar();
            return;
        }

        super.m_21153_(value);
    }

    @Override
    public boolean m_6469_(DamageSource src, float amt) {
        if (this.f_19853_.f_46443_) return false;

        // invulnerable as long as michael is alive
        if (isMichaelAlive()) return false;

        // ignore self-aura / self-origin damage completely
        if (isOwnOrAllyDamage(src)) return false;

        // per-second window immunity (after cap break)
        if (capImmuneTicks > 0) return false;

        // absolute-safe: any "spirit/spiritual/soul/genesis" wipe removed (even infinite)
        String id = "";
        try { id = src.m_19385_(); } catch (Throwable ignored) {}
        if (id != null) {
            String s = id.toLowerCase();
            if (s.contains("spirit") || s.contains("spiritual") || s.contains("soul") || s.contains("genesis")) {
                amt = 0.0F;
            }
        }

        // michael exists => reduce damage
        if (this.michaelDR > 0 && isMichaelAlive()) {
            amt *= 0.55F;
        }

        // zero damage during the hard i-frame window
        if (this.hardIFrameTicks > 0) amt = 0.0F;

        
        // remove "instant-wipe" types without marking as self-damage
        boolean isDelete = (src == DamageSource.f_19317_) || src.m_19378_() || src.m_19376_() || src.m_19379_();
        if (isDelete) amt = Math.min(amt, Math.max(80.0F, this.m_21233_() * 0.02F));

        // anti-oneshot shield (still protects from "insta" hits)
        if (this.antiOneShotTicks > 0) amt *= 0.35F;

        // per-hit cap
        float capHit = damageCapPerHit();
        if (capHit <= 0.0F) return false;
        if (amt > capHit) amt = capHit;

        // per-second rolling cap (damage resets every 1 second after breaking)
        float capSec = perSecondCap();
        float remaining = capSec - this.capDamageTaken;
        // The window is already spent, so the hit is refused and a fresh 20-tick lockout starts.
        if (remaining <= 0.0F) {
            // already broke this second -> ignore for 1 second
            this.capImmuneTicks = 20;
            this.f_19802_ = Math.max(this.f_19802_, 20);
            return false;
        }

        if (amt > remaining) amt = remaining;

        // The window total grows only when the parent accepts the hit, and it grows by the capped
        // amount, not the incoming one.
        boolean ok = super.m_6469_(src, amt);
        if (ok) {
            this.capDamageTaken += amt;

            // once the per-second threshold is reached -> ignore 1 second
            if (this.capDamageTaken >= capSec) {
                this.capImmuneTicks = 20;
                this.f_19802_ = Math.max(this.f_19802_, 20);
            }

            // big hits trigger anti-oneshot and hard i-frames
            if (amt >= this.m_21233_() * 0.04F) {
                this.antiOneShotTicks = 60;
                this.hardIFrameTicks = 10;
            }
        }

        return ok;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Everything below runs on the server only; the client gets only the parent tick.
        if (this.f_19853_.f_46443_) return;

        // per-second cap window reset every 1 second
        if (this.capWindowTicks > 0) this.capWindowTicks--;
        if (this.capWindowTicks <= 0) {
            this.capWindowTicks = 20;
            this.capDamageTaken = 0.0F;
        }

        // cap immunity lockout tick down
        if (this.capImmuneTicks > 0) this.capImmuneTicks--;

        // hard loop protections
        cleanseHard();
        enforceSpiritualImmune();
        enforceMegaEPMP();
        applyInfiniteRegenSelf();

        // always true-sight / reveal invis
        trueSightRetarget();

        // phases
        phaseHandler();

        // release Michael at 15% health in phase 3
        if (this.phase >= 3 && !this.michaelReleased && this.m_21223_() <= this.m_21233_() * 0.15F) {
            releaseMichaelManas();
        }

        // keep michael state sane
        if (this.michaelReleased && !isMichaelAlive()) {
            this.michaelId = null;
            this.michaelDR = 0;
        }

        // cooldowns
        if (this.gcd > 0) this.gcd--;
        if (this.antiOneShotTicks > 0) this.antiOneShotTicks--;
        if (this.hardIFrameTicks > 0) this.hardIFrameTicks--;

        if (this.angelCooldown > 0) this.angelCooldown--;
        if (this.dashCooldown > 0) this.dashCooldown--;
        if (this.meteorCooldown > 0) this.meteorCooldown--;
        if (this.enumaCooldown > 0) this.enumaCooldown--;
        if (this.spatialCooldown > 0) this.spatialCooldown--;
        if (this.trueSightCd > 0) this.trueSightCd--;

        // angels upkeep
        cleanupAngels();
        protectAngelsFromBoss();

        // always reveal invis targets (including current + nearby)
        LivingEntity cur = this.m_5448_();
        if (cur != null && cur.m_6084_() && isInvisCheeseTarget(cur)) applyReveal(cur);

        // also scan nearby for invisibility instead of relying on targeting (every 5 ticks for perf)
        if ((this.f_19797_ % 5) == 0) {
            AABB revealBox = this.m_20191_().m_82400_(64.0);
            List<LivingEntity> invs = this.f_19853_.m_6443_(LivingEntity.class, revealBox, candidate ->
                    isValidTrueSightTarget(candidate) && isInvisCheeseTarget(candidate)
            );

            for (LivingEntity e : invs) applyReveal(e);
        }

        // air flight + aggro at distance
        handleFlyingAggro();

        // attack animations
        animHandler();

        // aura vfx
        if (this.f_19853_ instanceof ServerLevel sl) {
            double y = this.m_20186_() + this.m_20206_() * 0.82;

            // subtle rainbow-gold aura
            sl.m_8767_(ParticleTypes.f_123810_, this.m_20185_(), y, this.m_20189_(), 3, 0.45, 0.20, 0.45, 0.01);

            if ((this.f_19797_ % 4) == 0) {
                sl.m_8767_(ParticleTypes.f_123789_, this.m_20185_(), y, this.m_20189_(), 10, 0.7, 0.25, 0.7, 0.02);
            }

            if ((this.f_19797_ % 14) == 0) {
                sl.m_8767_(ParticleTypes.f_123747_, this.m_20185_(), y, this.m_20189_(), 2, 0.4, 0.4, 0.4, 0.0);
            }
        }

        // === SELF AURA ===
        // Every 10 ticks (0.5s).
        if ((this.f_19797_ % 10) == 0) {
            AABB box = this.m_20191_().m_82400_(11.5);
            for (LivingEntity e : this.f_19853_.m_6443_(LivingEntity.class, box, ent -> ent.m_6084_() && !ent.m_7307_(this))) {
                if (e == this) continue;
                if (e instanceof Player p && (p.m_7500_() || p.m_5833_())) continue;
                if (isAngelAlly(e) || this.m_7307_(e) || e.m_7307_(this)) continue;

                // base debuffs
                e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 35, 3, false, false, true));   // slowness
                e.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 35, 2, false, false, true));   // weakness
                e.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 20, 0, false, false, true));   // blindness
                e.m_7292_(new MobEffectInstance(TensuraMobEffects.ANTI_SKILL.get(), 35, 2, false, false, true));

                // silence + movement interference + oppression
                if (TensuraMobEffects.SILENCE != null) {
                    try { e.m_7292_(new MobEffectInstance(TensuraMobEffects.SILENCE.get(), 35, 1, false, false, true)); } catch (Throwable ignored) {}
                }
                if (TensuraMobEffects.MOVEMENT_INTERFERENCE != null) {
                    try { e.m_7292_(new MobEffectInstance(TensuraMobEffects.MOVEMENT_INTERFERENCE.get(), 25, 2, false, false, true)); } catch (Throwable ignored) {}
                }
                if (TensuraMobEffects.OPPRESSION != null) {
                    try { e.m_7292_(new MobEffectInstance(TensuraMobEffects.OPPRESSION.get(), 25, 0, false, false, true)); } catch (Throwable ignored) {}
                }
            }
        }
    }

    /**
     * With no living target it lands only once on the ground and stays flying until then. With a
     * target it flies when the target is more than 4 blocks away or 2 blocks higher, and always
     * from phase 2; otherwise it walks.
     */
    private void handleFlyingAggro() {
        LivingEntity t = this.m_5448_();

        if (t == null || !t.m_6084_()) {
            if (this.m_29443_() && this.f_19861_) {
                this.setFlying(false);
            }
            if (!this.m_29443_()) this.switchNavigator(true);
            this.m_20242_(false);
            return;
        }

        double dist = this.m_20270_(t);
        boolean shouldFly = dist > 4.0 || t.m_20186_() > this.m_20186_() + 2.0 || this.phase >= 2;

        if (shouldFly) {
            if (!this.m_29443_()) {
                this.setFlying(true);
                this.switchNavigator(false);
            }
            this.m_20242_(true);

            // "free fly" around target so it doesn't sit still (no teleport/snap flight)
            if (this.flyWanderCd > 0) this.flyWanderCd--;

            if (this.flyWanderCd <= 0) {
                // new pattern every few seconds
                this.flyWanderCd = this.phase >= 3 ? 24 : (this.phase == 2 ? 32 : 40);

                // pick a random orbit direction
                if (this.f_19796_.m_188499_()) this.flyOrbitDir = 1;
                else this.flyOrbitDir = -1;

                // pick a random radius band
                float minR = this.phase >= 3 ? 6.5F : 7.5F;
                float maxR = this.phase >= 3 ? 13.5F : 12.0F;
                // The band is 7.5..12 before phase 3 and 6.5..13.5 in phase 3, then clamped to
                // 5.5..16. A random roll of 0.5 gives 9.75 in phase 1 and 10 in phase 3.
                this.flyOrbitRadius = Mth.m_14036_(
                        minR + (this.f_19796_.m_188501_() * (maxR - minR)),
                        5.5F,
                        16.0F
                );
            }

            // walk angle continuously so he "moves" naturally
            float orbitSpeed = this.phase >= 3 ? 0.16F : (this.phase == 2 ? 0.13F : 0.10F);
            // Advances 0.10, 0.13 or 0.16 radians per tick by phase, in the chosen direction; ang
            // then adds a slow 0.02 rad per tick drift.
            this.flyOrbitAngle += orbitSpeed * this.flyOrbitDir;

            // slow extra rotation over time
            float ang = this.flyOrbitAngle + (float)(this.f_19797_ * 0.02);
            double ox = Math.cos(ang) * this.flyOrbitRadius;
            double oz = Math.sin(ang) * this.flyOrbitRadius;

            // float height (keep him above target, wobble a bit)
            double hoverY = t.m_20186_() + 6.0 + (Math.sin(this.f_19797_ * 0.10) * (this.phase >= 3 ? 2.2 : 1.6));

            // keep within world bounds
            double maxY = this.f_19853_.m_151558_() - 8;
            // Clamped between 4 blocks below its own height and 8 below the world's max height, so
            // the goal never sits more than 4 blocks under its current position.
            hoverY = Mth.m_14008_(hoverY, this.m_20186_() - 4.0, maxY);

            Vec3 wanted = new Vec3(t.m_20185_() + ox, hoverY, t.m_20189_() + oz);

            // periodic random sideways jitter in phase 2+
            if (this.phase >= 2 && (this.f_19797_ % (this.phase >= 3 ? 26 : 36)) == 0) {
                double jx = (this.f_19796_.m_188500_() - 0.5) * 4.0;
                double jz = (this.f_19796_.m_188500_() - 0.5) * 4.0;
                wanted = wanted.m_82520_(jx, 0.0, jz);
            }

            this.m_21566_().m_6849_(wanted.f_82479_, wanted.f_82480_, wanted.f_82481_, this.phase >= 3 ? 1.75 : 1.55);

        } else {
            // Landing happens only on the ground; until then it keeps the flight controller and
            // does not use ground pathing.
            if (this.m_29443_() && this.f_19861_) {
                this.setFlying(false);
                this.switchNavigator(true);
            }
            this.m_20242_(false);

            if (!this.m_29443_()) {
                this.m_21573_().m_5624_(t, 1.55);
            }
        }
    }

    // ===================== Regalia Dominion =====================
    static void tryAdd(List<MobEffect> out, RegistryObject<MobEffect> ro) {
        try {
            if (ro != null) out.add(ro.get());
        } catch (Throwable ignored) {}
    }

    /**
     * The list is rebuilt on every call, and missing Tensura effects are silently left out.
     */
    private static List<MobEffect> regaliaBadEffects() {
        List<MobEffect> out = new ArrayList<>();

        // Tensura debuffs
        tryAdd(out, TensuraMobEffects.BLACK_BURN);
        tryAdd(out, TensuraMobEffects.DROWSINESS);
        tryAdd(out, TensuraMobEffects.INFINITE_IMPRISONMENT);
        tryAdd(out, TensuraMobEffects.LUST_EMBRACEMENT);
        tryAdd(out, TensuraMobEffects.MAGIC_INTERFERENCE);
        tryAdd(out, TensuraMobEffects.MIND_CONTROL);
        tryAdd(out, TensuraMobEffects.MOVEMENT_INTERFERENCE);
        tryAdd(out, TensuraMobEffects.OPPRESSION);
        tryAdd(out, TensuraMobEffects.SLEEP_MODE);
        tryAdd(out, TensuraMobEffects.SOUL_DRAIN);
        tryAdd(out, TensuraMobEffects.SPATIAL_BLOCKADE);
        tryAdd(out, TensuraMobEffects.BURDEN);
        tryAdd(out, TensuraMobEffects.CHILL);
        tryAdd(out, TensuraMobEffects.CORROSION);
        tryAdd(out, TensuraMobEffects.CURSE);
        tryAdd(out, TensuraMobEffects.FATAL_POISON);
        tryAdd(out, TensuraMobEffects.FEAR);
        tryAdd(out, TensuraMobEffects.FRAGILITY);
        tryAdd(out, TensuraMobEffects.FROST);
        tryAdd(out, TensuraMobEffects.HOLY_DAMAGE);
        tryAdd(out, TensuraMobEffects.INFECTION);
        tryAdd(out, TensuraMobEffects.INSANITY);
        tryAdd(out, TensuraMobEffects.MAGICULE_POISON);
        tryAdd(out, TensuraMobEffects.PARALYSIS);
        tryAdd(out, TensuraMobEffects.PETRIFICATION);
        tryAdd(out, TensuraMobEffects.WEBBED);
        tryAdd(out, TensuraMobEffects.DISINTEGRATING);
        tryAdd(out, TensuraMobEffects.SHADOW_BIND);

        // Vanilla “bad”
        out.add(MobEffects.f_19613_); // weakness
        out.add(MobEffects.f_19597_); // slowness
        out.add(MobEffects.f_216964_); // darkness

        return out;
    }

    /**
     * Resets Tensura effect state first, then applies every listed debuff at dur and amp, plus
     * blindness (at most 80 ticks), 20 ticks of levitation and anti-skill at amplifier 4.
     */
    private void applyRegaliaAll(LivingEntity e, int dur, int amp) {
        // hard remove currently known bad / mobility / soft-escape effects
        try { TensuraEffectsCapability.resetEverything(e, false, false); } catch (Throwable ignored) {}

        // apply everything
        for (MobEffect eff : regaliaBadEffects()) {
            if (eff == null) continue;
            try { e.m_7292_(new MobEffectInstance(eff, dur, amp, false, false, true)); } catch (Throwable ignored) {}
        }

        // blindness + brief levitation + skill lock
        e.m_7292_(new MobEffectInstance(MobEffects.f_19610_, Math.min(80, dur), 0, false, false, true)); // blindness
        e.m_7292_(new MobEffectInstance(MobEffects.f_19620_, 20, 0, false, false, true));                // levitation
        e.m_7292_(new MobEffectInstance(TensuraMobEffects.ANTI_SKILL.get(), dur, 4, false, false, true));
        if (TensuraMobEffects.SILENCE != null) {
            try { e.m_7292_(new MobEffectInstance(TensuraMobEffects.SILENCE.get(), dur, 3, false, false, true)); } catch (Throwable ignored) {}
        }
        if (TensuraMobEffects.OPPRESSION != null) {
            try { e.m_7292_(new MobEffectInstance(TensuraMobEffects.OPPRESSION.get(), dur, 2, false, false, true)); } catch (Throwable ignored) {}
        }
    }

/**
 * Starts the windup only: atk becomes A_REGALIA, 10 ticks of zero-damage i-frames begin, and the
 * centre is fixed at mid-body. The impact comes later from animHandler at animT 50.
 */
private void startRegaliaDominion() {
    if (!(this.f_19853_ instanceof ServerLevel sl)) return;
    this.atk = A_REGALIA;
    this.animT = 0;
    this.gcd = 0;
    this.hardIFrameTicks = Math.max(this.hardIFrameTicks, 10);
    this.regaliaCenter = this.m_20182_().m_82520_(0.0, this.m_20206_() * 0.5, 0.0);

    sl.m_5594_(null, this.m_20183_(), SoundEvents.f_11739_, SoundSource.HOSTILE, 3.2F, 0.55F);
    sl.m_8767_(ParticleTypes.f_123747_, this.m_20185_(), this.m_20186_() + 1.2, this.m_20189_(), 10, 1.0, 1.0, 1.0, 0.0);

    for (ServerPlayer sp : sl.m_6907_()) {
        if (sp.m_20270_(this) <= 128.0F) {
            sp.m_5661_(Component.m_237113_("REGALIA DOMINION").m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD), true);
        }
    }
}

    private void regaliaWindupParticles(ServerLevel sl) {
    double cx = this.regaliaCenter.f_82479_;
    double cy = this.regaliaCenter.f_82480_;
    double cz = this.regaliaCenter.f_82481_;

    // Three rings whose radius grows 0.12 blocks per tick of windup. At animT 50 the base is 9, so
    // the rings sit at 9, 10.6 and 12.2, each drawn from 20 points 18 degrees apart.
    int rings = 3;
    double baseR = 3.0 + (this.animT * 0.12);

    for (int r = 0; r < rings; r++) {
        double rr = baseR + (r * 1.6);
        for (int deg = 0; deg < 360; deg += 18) {
            // Adds the game time in degrees, so the rings turn one degree per tick.
            double angle = Math.toRadians(deg + (sl.m_46467_() % 360L));
            double px = cx + Math.cos(angle) * rr;
            double pz = cz + Math.sin(angle) * rr;
            double py = cy + (Mth.m_14031_((sl.m_46467_() * 0.10F) + r) * 0.6F);
            sl.m_8767_(ParticleTypes.f_123809_, px, py, pz, 1, 0, 0.02, 0, 0.0);
        }
    }

    if ((this.animT % 6) == 0) {
        sl.m_8767_(ParticleTypes.f_123747_, cx, cy + 0.4, cz, 1, 0.2, 0.2, 0.2, 0.0);
    }
}

/**
 * Every living non-ally within a 60-block sphere of the stored centre gets all Regalia debuffs for
 * 160 ticks at amplifier 3 and has its velocity zeroed. Then a 900,000-damage burst with the same
 * radius and filters follows.
 */
private void regaliaImpact(ServerLevel sl) {
    float radius = 60.0F;

    sl.m_5594_(null, this.m_20183_(), SoundEvents.f_215771_, SoundSource.HOSTILE, 3.6F, 0.55F);
    sl.m_5594_(null, this.m_20183_(), SoundEvents.f_11860_, SoundSource.HOSTILE, 3.2F, 0.65F);

    sl.m_8767_(ParticleTypes.f_123747_, this.regaliaCenter.f_82479_, this.regaliaCenter.f_82480_, this.regaliaCenter.f_82481_, 18, 1.2, 1.2, 1.2, 0.0);
    sl.m_8767_(ParticleTypes.f_123810_, this.regaliaCenter.f_82479_, this.regaliaCenter.f_82480_, this.regaliaCenter.f_82481_, 420, 3.2, 1.8, 3.2, 0.08);
    sl.m_8767_(ParticleTypes.f_123789_, this.regaliaCenter.f_82479_, this.regaliaCenter.f_82480_, this.regaliaCenter.f_82481_, 260, 2.2, 1.4, 2.2, 0.02);

    AABB box = new AABB(
            this.regaliaCenter.f_82479_ - radius, this.regaliaCenter.f_82480_ - radius, this.regaliaCenter.f_82481_ - radius,
            this.regaliaCenter.f_82479_ + radius, this.regaliaCenter.f_82480_ + radius, this.regaliaCenter.f_82481_ + radius
    );

    for (LivingEntity e : sl.m_6443_(LivingEntity.class, box, x -> x != null && x.m_6084_())) {
        if (e == this) continue;
        if (isAngelAlly(e)) continue;
        if (this.m_7307_(e) || e.m_7307_(this)) continue;
        if (e instanceof Player p && (p.m_7500_() || p.m_5833_())) continue;
        if (e.m_20182_().m_82554_(this.regaliaCenter) > radius) continue;

        applyRegaliaAll(e, 160, 3);

        // “stuck” feel
        e.m_20256_(Vec3.f_82478_);
        // Marks the entity so its zeroed velocity is sent to clients.
        e.f_19864_ = true;
    }

    // also burst real damage (no allies)
    burstNoAllies(this.regaliaCenter, radius, 900_000.0F);
}

/**
 * Phase 0 moves to 1 as soon as a living target exists, with roar, holy field and four angels.
 * Later checks fall through, so a tick that enters phase 2 can also enter phase 3 when health is
 * already at 33% or below.
 */
private void phaseHandler() {
    if (this.phase == 0) {
        if (this.m_5448_() != null && this.m_5448_().m_6084_()) {
            this.phase = 1;
            roar();
            castHolyField();
            summonAngels(4);
        }
        return;
    }

    // Phase2 begins via a mid-phase ART that “shatters” defenses
    if (this.phase == 1 && this.m_21223_() <= this.m_21233_() * 0.66F) {
        if (!this.regaliaDone) {
            this.regaliaDone = true;
            startRegaliaDominion();
            return;
        } else if (this.atk != A_REGALIA) {
            this.phase = 2;
            roar();
            castHolyField();
            summonAngels(6);
        }
    }

    // At 30000 max HP this fires at or below 9900 HP. The summon may do nothing if an earlier
    // summon this phase already set the angel cooldown.
    if (this.phase == 2 && this.m_21223_() <= this.m_21233_() * 0.33F) {
        this.phase = 3;
        roar();
        summonAngels(10);
    }
}

    /**
     * Plays the roar sound to everyone nearby and adds three particle bursts at mid-body on the
     * server.
     */
    private void roar() {
        this.f_19853_.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(), SoundEvents.f_215769_, SoundSource.HOSTILE, 5.5F, 0.8F);

        if (this.f_19853_ instanceof ServerLevel sl) {
            sl.m_8767_(ParticleTypes.f_123789_, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.55, this.m_20189_(), 260, 2.0, 1.5, 2.0, 0.02);
            sl.m_8767_(ParticleTypes.f_123747_, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.55, this.m_20189_(), 16, 1.0, 1.0, 1.0, 0.0);
            sl.m_8767_(ParticleTypes.f_123810_, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.55, this.m_20189_(), 90, 1.6, 1.1, 1.6, 0.02);
        }
    }

    /**
     * Steps the current attack. Each branch fires its effect on fixed animT values and ends the
     * attack at a fixed length; none carries animT over to another branch.
     */
    private void animHandler() {
        if (this.atk == A_NONE) return;
        this.animT++;

        LivingEntity t = this.m_5448_();
        if (t != null && t.m_6084_()) {
            this.m_21563_().m_24960_(t, 85.0F, 85.0F);
        }

        // Regalia impacts at tick 50 and ends at 70. It sets phase 2 directly and uses a fixed
        // 30-tick cooldown instead of endAtk.
        if (this.atk == A_REGALIA) {
        if (this.f_19853_ instanceof ServerLevel sl) {
            regaliaWindupParticles(sl);
            if (this.animT == 50) regaliaImpact(sl);
        }
        if (this.animT >= 70) {
            this.atk = A_NONE;
            this.animT = 0;
            this.gcd = 30;
            // safety: ensure phase begins if regalia just fired
            this.phase = 2;
            roar();
            castHolyField();
            summonAngels(6);
        }
        return;
    }

if (this.atk == A_DASH) {
            // The first strike lands at tick 6; the attack ends at tick 16.
            if (this.animT == 6) dashStrike();
            // dashCooldown, which the first strike has just set, is cleared so the second strike
            // lands; that strike sets the cooldown again.
            if (this.animT == 10 && this.phase >= 2) { this.dashCooldown = 0; dashStrike(); } // 2nd dash only on phase 2+
            if (this.animT >= 16) endAtk();
            return;
        }

        if (this.atk == A_HOLYFIELD) {
            // Casts at tick 8 and ends at 18.
            if (this.animT == 8) castHolyField();
            if (this.animT >= 18) endAtk();
            return;
        }

        if (this.atk == A_HELLFIRE) {
            if (this.animT == 10) castHellfire();
            // Phase 3 casts a second Hellfire 8 ticks after the first.
            if (this.animT == 18 && this.phase >= 3) castHellfire();
            if (this.animT >= 26) endAtk();
            return;
        }

        if (this.atk == A_BLIZZARD) {
            // Casts at tick 10 and ends at 22.
            if (this.animT == 10) castBlizzard();
            if (this.animT >= 22) endAtk();
            return;
        }

        if (this.atk == A_DISINTEGRATE) {
            // Casts at tick 12 and ends at 30; the cast is skipped if the last barrier still
            // exists.
            if (this.animT == 12) castDisintegration();
            if (this.animT >= 30) endAtk();
            return;
        }

        if (this.atk == A_COMMAND) {
            // Pulses at tick 8 and ends at 18.
            if (this.animT == 8) commandPulse();
            if (this.animT >= 18) endAtk();
            return;
        }

        if (this.atk == A_METEOR) {
            // Meteor drops at tick 12; the phase-3 second drop follows at 18, and the attack ends
            // at 30.
            if (this.animT == 12) castMeteorImpact();
            if (this.animT == 18 && this.phase >= 3) { this.meteorCooldown = 0; castMeteorImpact(); }
            if (this.animT >= 30) endAtk();
            return;
        }

        if (this.atk == A_ENUMA) {
            if (this.animT == 10) {
                // The circles are cleared right after the damage is applied.
                fireEnuma();
                cleanupEnumaCircles();
            }
            if (this.animT >= 18) endAtk();
            return;
        }

        if (this.atk == A_SPATIAL) {
            // The slash is skipped inside castSpatialSlasher while its 600-tick cooldown runs, but
            // the animation still plays to 18.
            if (this.animT == 8) castSpatialSlasher();
            if (this.animT >= 18) endAtk();
            return;
        }
    }

    /**
     * Returns to idle, clears the Enuma counters and sets the global cooldown to 16, 12 or 8 ticks
     * for phases 1, 2 and 3.
     */
    private void endAtk() {
        this.atk = A_NONE;
        this.animT = 0;
        this.enumaTicks = 0;
        this.enumaCircleCount = 0;

        this.gcd = this.phase >= 3 ? 8 : (this.phase == 2 ? 12 : 16);
    }

    // ===================== attacks (NO ALLIES, NO ENV DAMAGE unless rules allow) =====================

    private float hit() {
        // Phase multiplier for the melee base: x1.0, x1.55 or x2.25.
        float mult = this.phase >= 3 ? 2.25F : (this.phase == 2 ? 1.55F : 1.0F);
        return BASE_HIT * mult;
    }

    private void dashStrike() {
        LivingEntity t = this.m_5448_();
        if (t == null || !t.m_6084_()) return;
        // The cooldown is 45 ticks, or 28 in phase 3, and is set before any movement, so a strike
        // that hits nothing still uses it.
        if (this.dashCooldown > 0) return;

        this.dashCooldown = this.phase >= 3 ? 28 : 45;

        Vec3 from = this.m_20182_();
        Vec3 to = t.m_20182_();
        Vec3 dir = to.m_82546_(from);
        // Distance is floored at 1, so a target standing on the boss does not cause a division by
        // zero.
        double len = Math.max(1.0, dir.m_82553_());
        Vec3 n = dir.m_82490_(1.0 / len);

        // Lands 2 blocks short of the target along the line between them. Example: boss at x=0,
        // target at x=10 on the same level gives n=(1,0,0) and a landing x of 8.
        Vec3 dashTo = to.m_82546_(n.m_82490_(2.0));
        double y = this.f_19853_.m_6924_(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                Mth.m_14107_(dashTo.f_82479_),
                Mth.m_14107_(dashTo.f_82481_)
        );
        // Keeps the planned height unless the terrain surface plus 1 is higher.
        dashTo = new Vec3(dashTo.f_82479_, Math.max(y + 1.0, dashTo.f_82480_), dashTo.f_82481_);

        // keep it stylish but “readable”: short windup is handled by animT=6
        this.f_19853_.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(), SoundEvents.f_11852_, SoundSource.HOSTILE, 2.8F, 0.85F);

        this.m_6021_(dashTo.f_82479_, dashTo.f_82480_, dashTo.f_82481_);

        if (this.f_19853_ instanceof ServerLevel sl) {
            // rainbow-gold dash afterimage
            sl.m_8767_(ParticleTypes.f_123747_, dashTo.f_82479_, dashTo.f_82480_ + 1.0, dashTo.f_82481_, 3, 0.4, 0.4, 0.4, 0.0);
            sl.m_8767_(ParticleTypes.f_123810_, dashTo.f_82479_, dashTo.f_82480_ + 1.0, dashTo.f_82481_, 55, 1.0, 0.7, 1.0, 0.02);
            sl.m_8767_(ParticleTypes.f_123766_, dashTo.f_82479_, dashTo.f_82480_ + 1.0, dashTo.f_82481_, 5, 0.35, 0.25, 0.35, 0.0);
        }

        // The hit box is taken after the teleport call, inflated 4.3 blocks horizontally and 2.7
        // vertically.
        AABB hitBox = this.m_20191_().m_82377_(4.3, 2.7, 4.3);
        for (LivingEntity e : this.f_19853_.m_6443_(LivingEntity.class, hitBox, ent -> ent.m_6084_() && !ent.m_7307_(this))) {
            if (e == this) continue;
            if (e instanceof Player p && (p.m_7500_() || p.m_5833_())) continue;
            if (isAngelAlly(e) || this.m_7307_(e) || e.m_7307_(this)) continue;

            // Each hit also knocks back with strength 3.45 and blinds for 30 ticks.
            e.m_6469_(feldPierce(this), DASH_HIT * (this.phase >= 3 ? 2.3F : 1.2F));
            SkillHelper.knockBack(this, e, 3.45F);
            e.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 30, 0, false, false, true));
        }
    }

    /**
     * Spawns a 46-radius holy field lasting 300 ticks, placed 18 blocks below the boss.
     */
    private void castHolyField() {
        if (!(this.f_19853_ instanceof ServerLevel)) return;

        HolyFieldEntity holy = new HolyFieldEntity(this.f_19853_, this);
        holy.setRadius(46.0F);
        holy.setLife(300);
        // The field is positioned well below the boss's feet.
        holy.m_146884_(this.m_20182_().m_82520_(0.0, -18.0, 0.0));
        this.f_19853_.m_7967_(holy);

        this.f_19853_.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(), SoundEvents.f_11736_, SoundSource.HOSTILE, 3.0F, 0.75F);
        ((ServerLevel) this.f_19853_).m_8767_(ParticleTypes.f_123809_, this.m_20185_(), this.m_20186_() + 1.0, this.m_20189_(), 220, 2.8, 1.2, 2.8, 0.05);
        ((ServerLevel) this.f_19853_).m_8767_(ParticleTypes.f_123747_, this.m_20185_(), this.m_20186_() + 1.0, this.m_20189_(), 10, 0.9, 0.9, 0.9, 0.0);
    }

    /**
     * Spawns a Hellfire at the target's mid-height, lowered by its radius, then adds a direct
     * burst. With 12000 attack damage, the field deals 96000 (x8) or 144000 in phase 3 (x12), and
     * the 5-block burst 120000 or 168000.
     */
    private void castHellfire() {
        LivingEntity t = this.m_5448_();
        if (t == null || !t.m_6084_()) return;

        Vec3 pos = t.m_20182_().m_82520_(0, t.m_20206_() * 0.5, 0);

        Hellfire hf = new Hellfire(this.f_19853_, this);
        hf.setLife(80);
        hf.setRadius(3.2F);
        hf.setDamage((float) this.m_21133_(Attributes.f_22281_) * (this.phase >= 3 ? 12.0F : 8.0F));
        // The field costs no magic and is not tied to a skill.
        hf.setMpCost(0.0);
        hf.setSkill(null);

        hf.m_6034_(pos.f_82479_, pos.f_82480_ - hf.getRadius(), pos.f_82481_);
        this.f_19853_.m_7967_(hf);

        // guaranteed “no env damage” version
        burstNoAllies(pos, 5.0, (float) this.m_21133_(Attributes.f_22281_) * (this.phase >= 3 ? 14.0F : 10.0F));

        this.f_19853_.m_6263_(null, pos.f_82479_, pos.f_82480_, pos.f_82481_, SoundEvents.f_11913_, SoundSource.HOSTILE, 2.2F, 0.8F);

        if (this.f_19853_ instanceof ServerLevel sl) {
            sl.m_8767_(ParticleTypes.f_123744_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 160, 1.4, 0.9, 1.4, 0.02);
            sl.m_8767_(ParticleTypes.f_123756_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 55, 0.9, 0.5, 0.9, 0.02);
            sl.m_8767_(ParticleTypes.f_123747_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 8, 0.7, 0.7, 0.7, 0.0);
        }
    }

    /**
     * Centred on the boss: a 220-tick, 18-radius blizzard and a 20-radius burst. With 12000 attack
     * damage the blizzard deals 36000 or 60000 and the burst 48000 or 84000, the higher values in
     * phase 3.
     */
    private void castBlizzard() {
        BlizzardEntity bz = new BlizzardEntity(this.f_19853_, this);
        bz.setLife(220);
        bz.setRadius(18.0F);
        bz.setDamage((float) this.m_21133_(Attributes.f_22281_) * (this.phase >= 3 ? 5.0F : 3.0F));
        bz.setMpCost(0.0);
        bz.setSkill(null);

        bz.m_6034_(this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.5, this.m_20189_());
        this.f_19853_.m_7967_(bz);

        burstNoAllies(this.m_20182_().m_82520_(0, this.m_20206_() * 0.5, 0), 20.0,
                (float) this.m_21133_(Attributes.f_22281_) * (this.phase >= 3 ? 7.0F : 4.0F));

        this.f_19853_.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(), SoundEvents.f_12090_, SoundSource.HOSTILE, 2.0F, 0.9F);

        if (this.f_19853_ instanceof ServerLevel sl) {
            sl.m_8767_(ParticleTypes.f_175821_, this.m_20185_(), this.m_20186_() + 1.0, this.m_20189_(), 260, 3.4, 1.3, 3.4, 0.02);
            sl.m_8767_(ParticleTypes.f_123796_, this.m_20185_(), this.m_20186_() + 1.0, this.m_20189_(), 150, 3.0, 0.9, 3.0, 0.01);
        }
    }

    /**
     * Only one barrier exists at a time: a living previous barrier stops the cast, and a dead or
     * missing one is forgotten.
     */
    private void castDisintegration() {
        LivingEntity t = this.m_5448_();
        if (t == null || !t.m_6084_()) return;
        if (!(this.f_19853_ instanceof ServerLevel sl)) return;

        if (this.disintegrationUUID != null) {
            Entity ex = sl.m_8791_(this.disintegrationUUID);
            if (ex != null && ex.m_6084_()) return;
            this.disintegrationUUID = null;
        }

        DisintegrationEntity dis = new DisintegrationEntity(this.f_19853_, this);
        dis.setRadius(3.8F);
        dis.setHeight(60.0F);
        dis.setLife(220);

        // ground lock
        double y = this.f_19853_.m_6924_(Heightmap.Types.WORLD_SURFACE, (int) t.m_20185_(), (int) t.m_20189_());
        Vec3 pos = new Vec3(t.m_20185_(), y, t.m_20189_());
        dis.m_146884_(pos);

        this.f_19853_.m_7967_(dis);
        this.disintegrationUUID = dis.m_20148_();

        // guaranteed damage (no env)
        burstNoAllies(pos.m_82520_(0, 6.0, 0), 7.0, this.phase >= 3 ? 900_000.0F : 650_000.0F);

        // Movement interference at amplifier 9 for 70 ticks plus zeroed velocity pins the target;
        // the hurt flag pushes the stop to clients.
        t.m_7292_(new MobEffectInstance(TensuraMobEffects.MOVEMENT_INTERFERENCE.get(), 70, 9, false, false, true));
        t.m_20256_(Vec3.f_82478_);
        t.f_19864_ = true;

        this.f_19853_.m_6263_(null, pos.f_82479_, pos.f_82480_, pos.f_82481_, SoundEvents.f_11860_, SoundSource.HOSTILE, 2.6F, 0.7F);
        sl.m_8767_(ParticleTypes.f_123789_, pos.f_82479_, pos.f_82480_ + 1.0, pos.f_82481_, 340, 2.5, 1.1, 2.5, 0.02);
        sl.m_8767_(ParticleTypes.f_123810_, pos.f_82479_, pos.f_82480_ + 1.0, pos.f_82481_, 160, 1.8, 0.9, 1.8, 0.02);
        sl.m_8767_(ParticleTypes.f_123747_, pos.f_82479_, pos.f_82480_ + 1.0, pos.f_82481_, 12, 0.9, 0.9, 0.9, 0.0);
    }

    /**
     * Hits non-allies within 24 blocks. It resets their Tensura effect state, then applies
     * anti-skill (amplifier 3) and silence (amplifier 2) for 140 ticks and blindness for 55.
     */
    private void commandPulse() {
        if (!(this.f_19853_ instanceof ServerLevel sl)) return;
        AABB box = this.m_20191_().m_82400_(24.0);

        sl.m_8767_(ParticleTypes.f_123809_, this.m_20185_(), this.m_20186_() + 1.0, this.m_20189_(), 320, 3.4, 1.3, 3.4, 0.05);
        sl.m_8767_(ParticleTypes.f_123747_, this.m_20185_(), this.m_20186_() + 1.0, this.m_20189_(), 14, 1.0, 1.0, 1.0, 0.0);

        for (LivingEntity e : this.f_19853_.m_6443_(LivingEntity.class, box, ent -> ent.m_6084_() && !ent.m_7307_(this))) {
            if (e == this) continue;
            if (e instanceof Player p && (p.m_7500_() || p.m_5833_())) continue;
            if (isAngelAlly(e) || this.m_7307_(e) || e.m_7307_(this)) continue;

            try { TensuraEffectsCapability.resetEverything(e, false, false); } catch (Throwable ignored) {}
            e.m_7292_(new MobEffectInstance(TensuraMobEffects.ANTI_SKILL.get(), 140, 3, false, false, true));
            if (TensuraMobEffects.SILENCE != null) {
                try { e.m_7292_(new MobEffectInstance(TensuraMobEffects.SILENCE.get(), 140, 2, false, false, true)); } catch (Throwable ignored) {}
            }
            e.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 55, 0, false, false, true));
        }

        this.f_19853_.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(), SoundEvents.f_11862_, SoundSource.HOSTILE, 2.8F, 0.75F);
    }

    // ===================== angels =====================
    private void cleanupAngels() {
        if (!(this.f_19853_ instanceof ServerLevel sl)) return;
        for (UUID id : List.copyOf(this.angelIds)) {
            Entity e = sl.m_8791_(id);
            if (e == null || !e.m_6084_()) this.angelIds.remove(id);
        }
    }

    /**
     * Spawns up to requested angels without going past 10 living. With 7 alive and 6 requested, 3
     * spawn. The cooldown is 240 ticks, or 180 in phase 3.
     */
    private void summonAngels(int requested) {
        if (!(this.f_19853_ instanceof ServerLevel sl)) return;
        if (this.angelCooldown > 0) return;

        cleanupAngels();
        int alive = this.angelIds.size();
        if (alive >= 10) return;

        int count = Math.min(requested, 10 - alive);
        if (count <= 0) return;

        this.angelCooldown = this.phase >= 3 ? 180 : 240;

        LivingEntity target = this.m_5448_();
        if (target == null || !target.m_6084_()) return;

        for (int i = 0; i < count; i++) {
            FeldwayAngelEntity angel = ModEntityTypes.FELDWAY_ANGEL.get().m_20615_(sl);
            if (angel == null) continue;

            // Each angel takes slot alive+i around a ring split into tenths. Example: slot 2 sits
            // at 72 degrees, radius 7.5 + 2 = 9.5, height +6; slot 3 is at 108 degrees, radius
            // 7.5, height +7.
            double ang = (Math.PI * 2.0) * ((alive + i) / 10.0);
            double r = 7.5 + ((alive + i) % 3);
            double px = this.m_20185_() + Math.cos(ang) * r;
            double pz = this.m_20189_() + Math.sin(ang) * r;
            double py = this.m_20186_() + 6.0 + ((alive + i) % 2);

            angel.m_7678_(px, py, pz, this.m_146908_(), 0.0F);

            angel.setMaster(this);
            angel.m_6710_(target);
            // Master, target and loadout are set before the angel is added to the level.
            angel.applySummonedLoadout();

            sl.m_7967_(angel);
            // The angel is tracked right after it enters the level, so the next cleanup and ally
            // checks see it.
            this.angelIds.add(angel.m_20148_());

            // clear pop-in cue
            sl.m_8767_(ParticleTypes.f_123747_, px, py, pz, 1, 0.0, 0.0, 0.0, 0.0);
            sl.m_8767_(ParticleTypes.f_123810_, px, py, pz, 25, 0.7, 0.4, 0.7, 0.02);
            sl.m_8767_(ParticleTypes.f_123789_, px, py, pz, 45, 0.9, 0.45, 0.9, 0.02);
        }

        this.f_19853_.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(), SoundEvents.f_12052_, SoundSource.HOSTILE, 2.6F, 1.0F);
        this.f_19853_.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(), SoundEvents.f_11739_, SoundSource.HOSTILE, 2.0F, 0.6F);
    }

    /**
     * Builds the ritual effects at the impact point, then drops a meteor from 220 blocks above it.
     * The impact point is 5 blocks above the target's feet at the target's X and Z.
     */
    private void castMeteorImpact() {
        if (!(this.f_19853_ instanceof ServerLevel level)) return;

        LivingEntity t = this.m_5448_();
        if (t == null || !t.m_6084_()) return;

        if (this.meteorCooldown > 0) return;
        // 1200 ticks, or 60 seconds. The second phase-3 cast at animT 18 clears it first, so it
        // is not blocked by this cooldown.
        this.meteorCooldown = 20 * 60;

        Vec3 xzTarget = t.m_20182_();
        double impactY = t.m_20186_() + 5.0;
        Vec3 impactPos = new Vec3(xzTarget.f_82479_, impactY, xzTarget.f_82481_);
        Vec3 spawn = impactPos.m_82520_(0.0, 220.0, 0.0);

        AinzSpellEffects.starPolygon(level, impactPos.m_82520_(0.0, 0.25, 0.0), 16.0, 11, 420, AinzSpellEffects.RITUAL);
        AinzSpellEffects.multiRings(level, impactPos.m_82520_(0.0, 0.15, 0.0), 22.0, 5, 320, AinzSpellEffects.GLYPH);
        AinzSpellEffects.shockRing(level, impactPos.m_82520_(0.0, 0.2, 0.0), 3.0, 26.0, 120, AinzSpellEffects.IMPACT);

        MeteorImpactEntity meteor = new MeteorImpactEntity(AinzEntities.METEOR_IMPACT.get(), level);

        if (this.m_5448_() instanceof ServerPlayer ownerPlayer) {
            meteor.setOwner(ownerPlayer);
        }

        meteor.setImpactPoint(impactPos);
        meteor.m_6034_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_);

        // Unit vector from spawn to impact, scaled to 0.45 blocks per tick, so it starts falling
        // straight down.
        Vec3 fallDir = impactPos.m_82546_(spawn).m_82541_();
        meteor.m_20256_(fallDir.m_82490_(0.45));

        level.m_7967_(meteor);

        level.m_5594_(null, this.m_20183_(), SoundEvents.f_12558_, SoundSource.HOSTILE, 4.0F, 0.65F);

        if (this.m_5448_() instanceof ServerPlayer targetPlayer) {
            targetPlayer.m_5661_(Component.m_237113_("☄ Meteor Impact").m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD), true);
        }
    }

    /**
     * Discards each listed entity that still exists and removes every id, found or not.
     */
    private void cleanupEnumaCircles() {
        if (!(this.f_19853_ instanceof ServerLevel sl)) return;

        for (UUID id : List.copyOf(this.enumaCircles)) {
            Entity e = sl.m_8791_(id);
            if (e != null) e.m_146870_();
            this.enumaCircles.remove(id);
        }
    }

    /**
     * Announces to players within 96 blocks, then hits every living non-ally within 35 blocks of
     * the hitbox. Each takes genesis damage of Float.MAX_VALUE and direct spiritual damage of the
     * same size. Creative and spectator players are skipped.
     */
    private void fireEnuma() {
        if (!(this.f_19853_ instanceof ServerLevel sl)) return;

        sl.m_5594_(null, this.m_20183_(), SoundEvents.f_215771_, SoundSource.HOSTILE, 3.2F, 0.4F);
        sl.m_5594_(null, this.m_20183_(), SoundEvents.f_12090_, SoundSource.HOSTILE, 2.8F, 0.55F);

        sl.m_8767_(ParticleTypes.f_123747_, this.m_20185_(), this.m_20186_() + 1.0, this.m_20189_(), 6, 0.2, 0.2, 0.2, 0.0);
        sl.m_8767_(ParticleTypes.f_123810_, this.m_20185_(), this.m_20186_() + 10.0, this.m_20189_(), 1200, 4.4, 4.4, 4.4, 0.28);

        for (ServerPlayer sp : sl.m_6907_()) {
            if (sp.m_20270_(this) <= 96.0F) {
                sp.m_5661_(
                        Component.m_237113_("ENUMA ELISH")
                                .m_6270_(Style.f_131099_
                                        .m_131140_(ChatFormatting.GOLD)
                                        .m_131136_(true)
                                        .m_131162_(true)),
                        true
                );
            }
        }

        AABB area = this.m_20191_().m_82400_(35.0);
        List<LivingEntity> victims = this.f_19853_.m_45976_(LivingEntity.class, area);

        for (LivingEntity v : victims) {
            if (v == this || !v.m_6084_()) continue;
            if (v instanceof Player p && (p.m_7500_() || p.m_5833_())) continue;
            if (isAngelAlly(v) || this.m_7307_(v) || v.m_7307_(this)) continue;

            v.m_6469_(MysticismDamageSources.genesis(this), Float.MAX_VALUE);
            DamageSourceHelper.directSpiritualHurt(v, this, Float.MAX_VALUE);
        }
    }


    // ===================================================================
    // Feldway Spatial Slasher (domain slash) — owner-safe
    // ===================================================================
    private void castSpatialSlasher() {
        if (!(this.f_19853_ instanceof ServerLevel sl)) return;
        if (this.spatialCooldown > 0) return;

        // Set on entry, so the slash runs at most once every 600 ticks however often the animation
        // is chosen.
        this.spatialCooldown = 600; // 30s

        // Phase 3 widens the domain from 40 to 50 blocks, raises damage from 65000 to 95000 and
        // strengthens the block-cutting pass.
        boolean mastered = this.phase >= 3;
        float radius = mastered ? 50.0F : 40.0F;

        Vec3 center = this.m_20182_().m_82520_(0.0, this.m_20206_() * 0.5, 0.0);
        AABB box = new AABB(
                center.f_82479_ - radius, center.f_82480_ - radius, center.f_82481_ - radius,
                center.f_82479_ + radius, center.f_82480_ + radius, center.f_82481_ + radius
        );

        // domain boundary
        spawnBoundary(sl, center, radius, sl.f_46441_);

        // The query already excludes the boss; the sphere test below measures from each target's
        // mid-height.
        List<Entity> ents = this.f_19853_.m_6249_(
                this,
                box,
                candidate -> candidate instanceof LivingEntity le && le.m_6084_() && le != this
        );

        for (Entity entity : ents) {
            LivingEntity target = (LivingEntity) entity;

            // owner-safe: no allies, no self
            if (target.m_7307_(this) || this.m_7307_(target) || isAngelAlly(target)) continue;

            Vec3 tCenter = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.5, 0.0);
            if (tCenter.m_82554_(center) > radius) continue;

            // lock
            target.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 60, 0, true, false, true));
            target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 60, 2, true, false, true));

            TensuraDamageSource src = buildSpatialSource(this);
            target.m_6469_(src, mastered ? 95_000.0F : 65_000.0F);

            spawnCleaveOnTarget(sl, target, sl.f_46441_);
        }

        // Environment slash shearing (guarded)
        if (TensuraGameRules.canSkillGrief(this.f_19853_)) {
            cleaveEnvironment(sl, this, center, radius, sl.f_46441_, mastered);
        }

        sl.m_5594_(null, this.m_20183_(), SoundEvents.f_11860_, SoundSource.HOSTILE, 2.6F, 0.75F);
        sl.m_8767_(ParticleTypes.f_123747_, this.m_20185_(), this.m_20186_() + 1.0, this.m_20189_(), 6, 0.4, 0.4, 0.4, 0.0);
        sl.m_8767_(ParticleTypes.f_123789_, this.m_20185_(), this.m_20186_() + 1.0, this.m_20189_(), 80, 1.2, 0.6, 1.2, 0.02);
    }

    /**
     * Same bypass setup as feldPierce, with the spatial flag added and its own message id.
     */
    private static TensuraDamageSource buildSpatialSource(LivingEntity attacker) {
        DamageSource base = TensuraDamageSources.elementalAttack(
                "tensuramoreskills.spatial_slasher",
                attacker,
                true
        );

        TensuraDamageSource src = new TensuraDamageSource(base)
                .setSpatial()
                .setIgnoreBarrier(1.0F)
                .setIgnoreResistance(1.0F)
                .setNoKnock()
                .setNoDyingAnimation()
                .setSkill(null);

        src.m_19380_();
        src.m_19382_();
        src.m_19381_();
        return src;
    }

    /**
     * Draws 12 cleave particles spread over the target's width plus 1.2 and 90% of its height,
     * each with a small random drift, then one sparkle burst.
     */
    private static void spawnCleaveOnTarget(ServerLevel sl, LivingEntity target, RandomSource r) {
        double x = target.m_20185_();
        double y = target.m_20186_() + target.m_20206_() * 0.6;
        double z = target.m_20189_();

        for (int i = 0; i < 12; i++) {
            double ox = (r.m_188500_() - 0.5) * (target.m_20205_() + 1.2);
            double oy = (r.m_188500_() - 0.5) * (target.m_20206_() * 0.9);
            double oz = (r.m_188500_() - 0.5) * (target.m_20205_() + 1.2);

            double mx = (r.m_188500_() - 0.5) * 0.12;
            double my = (r.m_188500_() - 0.5) * 0.12;
            double mz = (r.m_188500_() - 0.5) * 0.12;

            sl.m_8767_(ModParticles.CLEAVE.get(), x + ox, y + oy, z + oz, 1, mx, my, mz, 0.0);
        }

        // rainbow-gold touch (safe builtin)
        sl.m_8767_(ParticleTypes.f_123789_, x, y, z, 10, 0.3, 0.4, 0.3, 0.01);
    }

    /**
     * Draws 30 ring points, 12 degrees apart, that rotate with game time. One time in three it
     * also adds a sparkle within three quarters of the radius of the centre.
     */
    private static void spawnBoundary(ServerLevel sl, Vec3 center, float radius, RandomSource r) {
        for (int deg = 0; deg < 360; deg += 12) {
            double ang = Math.toRadians(deg + (sl.m_46467_() % 360));
            double px = center.f_82479_ + Math.cos(ang) * radius;
            double pz = center.f_82481_ + Math.sin(ang) * radius;
            double py = center.f_82480_ + (Mth.m_14031_((sl.m_46467_() * 0.12F)) * 0.6F);

            sl.m_8767_(ParticleTypes.f_123810_, px, py, pz, 1, 0.0, 0.01, 0.0, 0.0);
        }

        if (r.m_188503_(3) == 0) {
            double rx = (r.m_188500_() - 0.5) * radius * 1.5;
            double rz = (r.m_188500_() - 0.5) * radius * 1.5;
            double ry = (r.m_188500_() - 0.5) * 6.0;
            sl.m_8767_(ParticleTypes.f_123789_, center.f_82479_ + rx, center.f_82480_ + ry, center.f_82481_ + rz, 4, 0.02, 0.02, 0.02, 0.0);
        }
    }

    // ===== Environment slice-system (caller checks TensuraGameRules) =====
    private static void cleaveEnvironment(ServerLevel level, LivingEntity user, Vec3 center, float radius, RandomSource r, boolean mastered) {
        // slash intensity scales
        int lines = mastered ? 16 : 10;
        int lineLen = mastered ? 32 : 22;
        int thickness = 1;

        // forward bias makes it look like "user slash", not random noise
        Vec3 forward = user.m_20154_().m_82541_();
        // Falls back to the +X direction when the look vector is near zero, so normalizing never
        // divides by zero.
        if (forward.m_82556_() < 0.0001) forward = new Vec3(1, 0, 0);

        for (int i = 0; i < lines; i++) {
            // random direction but biased by forward
            double ang = r.m_188500_() * Math.PI * 2.0;
            // Each line starts at a random angle, between 2 blocks and the radius from the centre,
            // and 0.2 to 8.2 blocks above the user's feet.
            double dist = 2.0 + (r.m_188500_() * Math.max(1.0, radius - 2.0));
            Vec3 start = new Vec3(
                    center.f_82479_ + Math.cos(ang) * dist,
                    user.m_20186_() + 0.2 + (r.m_188500_() * 8.0),
                    center.f_82481_ + Math.sin(ang) * dist
            );

            Vec3 rand = new Vec3(r.m_188500_() - 0.5, (r.m_188500_() - 0.5) * 0.3, r.m_188500_() - 0.5);
            if (rand.m_82556_() < 0.0001) rand = new Vec3(1, 0, 0);

            // Direction is 55% random and 45% the user's facing, renormalized, so each step moves
            // one block.
            Vec3 dir = rand.m_82541_().m_82490_(0.55).m_82549_(forward.m_82490_(0.45)).m_82541_();

            // walk along the line and slice blocks
            for (int s = 0; s < lineLen; s++) {
                Vec3 p = start.m_82549_(dir.m_82490_(s));

                // cheap particle streak
                if ((s & 1) == 0) {
                    level.m_8767_(ModParticles.CLEAVE.get(), p.f_82479_, p.f_82480_, p.f_82481_, 1, (r.m_188500_() - 0.5) * 0.05, (r.m_188500_() - 0.5) * 0.05, (r.m_188500_() - 0.5) * 0.05, 0.0);
                }

                int bx = Mth.m_14107_(p.f_82479_);
                int by = Mth.m_14107_(p.f_82480_);
                int bz = Mth.m_14107_(p.f_82481_);

                // slice a tiny sphere/square volume
                for (int ox = -thickness; ox <= thickness; ox++) {
                    for (int oy = -thickness; oy <= thickness; oy++) {
                        for (int oz = -thickness; oz <= thickness; oz++) {
                            // With thickness 1 the limit is 2, which keeps the centre, its 6 face
                            // neighbours and 12 edge neighbours and drops the 8 corners. That is
                            // 19 cells per step, or up to 16 x 32 x 19 = 9728 break attempts when
                            // mastered.
                            if (ox * ox + oy * oy + oz * oz > thickness * thickness + 1) continue;
                            BlockPos bp = new BlockPos(bx + ox, by + oy, bz + oz);
                            breakOne(level, user, bp);
                        }
                    }
                }
            }
        }
    }

    /**
     * Skips air and blocks with negative hardness, which are unbreakable; anything else is
     * destroyed without drops and credited to the user.
     */
    private static void breakOne(ServerLevel level, LivingEntity user, BlockPos bp) {
        BlockState st = level.m_8055_(bp);
        if (st.m_60795_()) return;

        // skip unbreakable blocks
        if (st.m_60800_(level, bp) < 0.0F) return;

        level.m_46953_(bp, false, user);
    }

    @Override
    public boolean m_7327_(Entity target) {
        // Non-living targets use the parent's melee; living ones must pass the same ally and
        // game-mode filters as the area attacks.
        if (!(target instanceof LivingEntity le)) return super.m_7327_(target);
        if (le == this) return false;
        if (le instanceof Player p && (p.m_7500_() || p.m_5833_())) return false;
        if (isAngelAlly(le)) return false;
        if (this.m_7307_(le) || le.m_7307_(this)) return false;

        float dmg = hit();

        // Tensura-safe bypass damage
        boolean ok = le.m_6469_(feldPierce(this), dmg);

        this.f_19853_.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(), SoundEvents.f_12316_, SoundSource.HOSTILE, 2.4F, 0.9F);
        return ok;
    }

    // ===================== save/load =====================
    @Override
    public void m_7380_(CompoundTag tag) {
        // Saves phase, attack progress, timers, tracked UUIDs and cap and flight state.
        // regaliaCenter and trueSightCd are not written.
        super.m_7380_(tag);

        tag.m_128405_("FeldPhase", this.phase);
        tag.m_128405_("FeldAtk", this.atk);
        tag.m_128405_("FeldAnimT", this.animT);
        tag.m_128405_("FeldGcd", this.gcd);

        tag.m_128405_("FeldAOS", this.antiOneShotTicks);
        tag.m_128405_("FeldIFr", this.hardIFrameTicks);

        tag.m_128405_("FeldAngelCd", this.angelCooldown);
        tag.m_128405_("FeldDashCd", this.dashCooldown);
        tag.m_128405_("FeldMeteorCd", this.meteorCooldown);
        tag.m_128405_("FeldEnumaCd", this.enumaCooldown);
        tag.m_128405_("FeldSpatialCd", this.spatialCooldown);

        if (this.disintegrationUUID != null) tag.m_128362_("FeldDis", this.disintegrationUUID);

        // Only the first 64 angel ids are written, followed by the count the load loop reads back.
        int n = Math.min(64, this.angelIds.size());
        tag.m_128405_("FeldAngelN", n);
        for (int i = 0; i < n; i++) tag.m_128362_("FeldAngel_" + i, this.angelIds.get(i));

        tag.m_128405_("FeldEnumaT", this.enumaTicks);
        tag.m_128405_("FeldEnumaC", this.enumaCircleCount);

        // Only the first 16 circle ids are written.
        int cn = Math.min(16, this.enumaCircles.size());
        tag.m_128405_("FeldEnumaN", cn);
        for (int i = 0; i < cn; i++) tag.m_128362_("FeldEnuma_" + i, this.enumaCircles.get(i));

        // Regalia
        tag.m_128379_("FeldRegaliaDone", this.regaliaDone);

        // Michael
        tag.m_128379_("FeldMichaelRel", this.michaelReleased);
        tag.m_128405_("FeldMichaelDR", this.michaelDR);
        if (this.michaelId != null) tag.m_128362_("FeldMichaelId", this.michaelId);

        // cap system
        tag.m_128405_("FeldCapW", this.capWindowTicks);
        tag.m_128350_("FeldCapD", this.capDamageTaken);
        tag.m_128405_("FeldCapI", this.capImmuneTicks);

        // flight movement
        tag.m_128405_("FeldFlyCd", this.flyWanderCd);
        tag.m_128350_("FeldFlyAng", this.flyOrbitAngle);
        tag.m_128350_("FeldFlyRad", this.flyOrbitRadius);
        tag.m_128405_("FeldFlyDir", this.flyOrbitDir);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);

        // Missing integer keys read as 0, so an old save without them resumes in phase 0 with no
        // attack and all cooldowns ready.
        this.phase = tag.m_128451_("FeldPhase");
        this.atk = tag.m_128451_("FeldAtk");
        // Rebuilt from the position at load time, since the centre is not saved.
        if (this.atk == A_REGALIA) this.regaliaCenter = this.m_20182_().m_82520_(0.0, this.m_20206_() * 0.5, 0.0);
        this.animT = tag.m_128451_("FeldAnimT");
        this.gcd = tag.m_128451_("FeldGcd");

        this.antiOneShotTicks = tag.m_128451_("FeldAOS");
        this.hardIFrameTicks = tag.m_128451_("FeldIFr");

        this.angelCooldown = tag.m_128451_("FeldAngelCd");
        this.dashCooldown = tag.m_128451_("FeldDashCd");
        this.meteorCooldown = tag.m_128451_("FeldMeteorCd");
        this.enumaCooldown = tag.m_128451_("FeldEnumaCd");
        this.spatialCooldown = tag.m_128451_("FeldSpatialCd");

        if (tag.m_128403_("FeldDis")) this.disintegrationUUID = tag.m_128342_("FeldDis");

        // Clears first so a reload does not merge with ids already in memory; a missing indexed
        // key is skipped.
        this.angelIds.clear();
        int n = tag.m_128451_("FeldAngelN");
        for (int i = 0; i < n; i++) {
            String k = "FeldAngel_" + i;
            if (tag.m_128403_(k)) this.angelIds.add(tag.m_128342_(k));
        }

        this.enumaTicks = tag.m_128451_("FeldEnumaT");
        this.enumaCircleCount = tag.m_128451_("FeldEnumaC");

        this.enumaCircles.clear();
        int cn = tag.m_128451_("FeldEnumaN");
        for (int i = 0; i < cn; i++) {
            String k = "FeldEnuma_" + i;
            if (tag.m_128403_(k)) this.enumaCircles.add(tag.m_128342_(k));
        }

        // Regalia
        this.regaliaDone = tag.m_128471_("FeldRegaliaDone");

        // Michael
        this.michaelReleased = tag.m_128471_("FeldMichaelRel");
        this.michaelDR = tag.m_128451_("FeldMichaelDR");
        // A missing id leaves the field as it was.
        if (tag.m_128403_("FeldMichaelId")) this.michaelId = tag.m_128342_("FeldMichaelId");

        // cap system (back-compat)
        if (tag.m_128441_("FeldCapW")) this.capWindowTicks = tag.m_128451_("FeldCapW");
        if (tag.m_128441_("FeldCapD")) this.capDamageTaken = tag.m_128457_("FeldCapD");
        if (tag.m_128441_("FeldCapI")) this.capImmuneTicks = tag.m_128451_("FeldCapI");

        // flight movement (back-compat)
        if (tag.m_128441_("FeldFlyCd")) this.flyWanderCd = tag.m_128451_("FeldFlyCd");
        if (tag.m_128441_("FeldFlyAng")) this.flyOrbitAngle = tag.m_128457_("FeldFlyAng");
        if (tag.m_128441_("FeldFlyRad")) this.flyOrbitRadius = tag.m_128457_("FeldFlyRad");
        if (tag.m_128441_("FeldFlyDir")) this.flyOrbitDir = tag.m_128451_("FeldFlyDir");

        // Copies a custom name onto the boss bar.
        if (this.m_8077_()) this.bossEvent.m_6456_(this.m_5446_());
    }

    public Packet<?> m_5654_() {
        // Forge's spawn packet is used so clients can create this entity type.
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    // ===================== goal =====================
    private static class FeldwayCombatGoal extends Goal {
        private final FeldwayEntity entity;

        /**
         * Holds MOVE and LOOK, which blocks lower-priority goals that need either one while this
         * goal runs.
         */
        FeldwayCombatGoal(FeldwayEntity entity) {
            this.entity = entity;
            this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        /**
         * Runs only while there is a living target.
         */
        public boolean m_8036_() {
            return this.entity.m_5448_() != null && this.entity.m_5448_().m_6084_();
        }

        /**
         * Checks options in a fixed order and takes the first one whose condition and random roll
         * pass, so earlier branches get the first chance each tick. Nothing is chosen while an
         * attack runs or the global cooldown is above zero.
         */
        public void m_8037_() {
            LivingEntity t = this.entity.m_5448_();
            if (t == null || !t.m_6084_()) return;

            this.entity.m_21563_().m_24960_(t, 85.0F, 85.0F);

            double dist = this.entity.m_20270_(t);

            if (this.entity.atk != A_NONE) return;
            if (this.entity.gcd > 0) return;

            // phase 1: mid-way Regalia Dominion art (burst + aura + massive status load)
            if (this.entity.phase == 1 && !this.entity.regaliaDone && this.entity.m_21223_() <= this.entity.m_21233_() * 0.70F) {
                if (this.entity.f_19796_.m_188501_() < 0.06F) {
                    this.entity.regaliaDone = true;
                    this.entity.startRegaliaDominion();
                    return;
                }
            }


            // angels
            if (this.entity.angelCooldown <= 0 && this.entity.f_19796_.m_188501_() < (this.entity.phase >= 3 ? 0.22f : 0.16f)) {
                int req = this.entity.phase >= 3 ? 10 : (this.entity.phase == 2 ? 6 : 4);
                this.entity.summonAngels(req);
                this.entity.gcd = 6;
                return;
            }

            // meteor (phase2+)
            if (this.entity.phase >= 2 && this.entity.meteorCooldown <= 0 && this.entity.f_19796_.m_188501_() < (this.entity.phase >= 3 ? 0.20f : 0.14f)) {
                this.entity.atk = A_METEOR;
                this.entity.animT = 0;
                return;
            }

            // spatial slasher (phase2+)
            if (this.entity.phase >= 2 && this.entity.spatialCooldown <= 0 && this.entity.f_19796_.m_188501_() < (this.entity.phase >= 3 ? 0.22f : 0.14f)) {
                this.entity.atk = A_SPATIAL;
                this.entity.animT = 0;
                return;
            }

            // ENUMA: phase 3, no angels alive (20t = 1s)
            if (this.entity.phase >= 3 && this.entity.enumaCooldown <= 0 && this.entity.angelCountClamped() == 0 && this.entity.f_19796_.m_188501_() < 0.10f) {
                this.entity.enumaCooldown = 20 * 80; // 80s
                this.entity.atk = A_ENUMA;
                this.entity.animT = 0;
                this.entity.enumaTicks = 0;
                this.entity.enumaCircleCount = 0;
                this.entity.cleanupEnumaCircles();
                return;
            }

            // One roll r is shared by dash and the move pool. Phase 2+: r < 0.22 commands, < 0.42
            // blizzard, < 0.58 disintegration, < 0.78 holy field, otherwise approach. Phase 1: <
            // 0.22 hellfire, < 0.78 holy field, otherwise approach.
            float r = this.entity.f_19796_.m_188501_();

            // Within 12 blocks with the dash ready, any r < 0.38 dashes, so the pool branches
            // below 0.22 are not reached on that tick.
            if (dist < 12.0 && this.entity.dashCooldown <= 0 && r < 0.38f) {
                this.entity.atk = A_DASH;
                this.entity.animT = 0;
                return;
            }

            // moves pool
            if (this.entity.phase >= 2 && r < 0.22f) { this.entity.atk = A_COMMAND; this.entity.animT = 0; return; }
            if (r < 0.22f) { this.entity.atk = A_HELLFIRE; this.entity.animT = 0; return; }
            if (this.entity.phase >= 2 && r < 0.42f) { this.entity.atk = A_BLIZZARD; this.entity.animT = 0; return; }
            if (this.entity.phase >= 2 && r < 0.58f) { this.entity.atk = A_DISINTEGRATE; this.entity.animT = 0; return; }
            if (r < 0.78f) { this.entity.atk = A_HOLYFIELD; this.entity.animT = 0; return; }

            // approach
            this.entity.m_21573_().m_5624_(t, 1.55);

            // Within 8.8 blocks the melee override is called directly, on every tick that reaches
            // this point.
            if (dist <= 8.8) {
                this.entity.m_7327_(t);
            }
        }
    }

    // small custom flight controller wrapper
    private static class FeldwayFlightMoveControl extends FlightMoveController {
        public FeldwayFlightMoveControl(Mob mob, float speed, boolean canHover) {
            super(mob, speed, canHover);
        }
    }
}
