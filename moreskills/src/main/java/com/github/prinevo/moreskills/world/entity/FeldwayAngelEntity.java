/*
 * Defines a flying, persistent summoned mob that fights for a master and supports it. The master
 * is stored only as a UUID and looked up again on each use. When the master is a mob, the angel
 * copies that mob's target and heals nearby Michael or Feldway allies. When the master is a
 * player, it copies the player's recent attackers or victims, feeds the player regeneration and
 * magicule on a timer, and hovers near the player when idle. Each server tick, tick() counts down
 * the cooldown fields and resolves the target, then AngelSupportGoal moves the angel and picks at
 * most one spell per tick. Allegiance, effect immunity, per-hit damage capping and save/load all
 * share the same master and forced-target state.
 */
package com.github.prinevo.moreskills.world.entity;

import com.github.prinevo.moreskills.registry.entity.ModEntityTypes;
import com.mojang.datafixers.util.Pair;

import dev.architectury.registry.registries.RegistrySupplier;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.enchantment.TensuraEnchantmentHelper;
import io.github.manasmods.tensura.enchantment.TensuraEnchantments;
import io.github.manasmods.tensura.entity.magic.MagicCircle;
import io.github.manasmods.tensura.entity.magic.barrier.HolyFieldEntity;
import io.github.manasmods.tensura.entity.magic.beam.SolarBeamProjectile;
import io.github.manasmods.tensura.entity.magic.beam.SpatialRayProjectile;
import io.github.manasmods.tensura.entity.projectile.LightArrowProjectile;
import io.github.manasmods.tensura.entity.projectile.magic.DimensionCutProjectile;
import io.github.manasmods.tensura.entity.projectile.magic.SolarGrenadeProjectile;
import io.github.manasmods.tensura.entity.projectile.magic.WindBladeProjectile;
import io.github.manasmods.tensura.entity.projectile.magic.WindSphereProjectile;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.item.TensuraArmorItems;
import io.github.manasmods.tensura.registry.item.TensuraToolItems;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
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
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A PathfinderMob that never despawns and flies with gravity disabled. Its movement comes from
 * AngelMoveControl and its combat choices from AngelSupportGoal, with four target goals and the
 * server tick keeping the target in line with the master.
 */
public class FeldwayAngelEntity extends PathfinderMob {

    /**
     * Both keys live in the entity's persistent data tag rather than in fields.
     * addAdditionalSaveData and readAdditionalSaveData also copy them into and out of the main
     * save tag.
     */
    private static final String TAG_INIT = "FeldAngelInit";
    private static final String TAG_FORCED_TARGET = "ForcedTarget";
    /**
     * Built once when the class loads. Any effect whose registry lookup throws is left out, so the
     * list can hold fewer than the twenty effects that buildImmuneList names.
     */
    private static final List<Holder<MobEffect>> IMMUNE = buildImmuneList();

    /**
     * Only the UUID is kept. getMasterEntity resolves it through the server level each time, so it
     * yields null on the client and whenever the master is not loaded, even though the UUID is
     * still set.
     */
    private UUID masterUUID;

    /**
     * Spell cooldowns in ticks. tick() lowers each one by one per server tick, never below zero,
     * and a cast only proceeds at zero and then resets its own field. For example, solarRainCd set
     * to 52 allows the next solar rain 52 ticks later.
     */
    private int solarRainCd = 0;
    private int solarWaveCd = 0;
    private int healCd = 0;
    private int blinkCd = 0;
    private int meleeCd = 0;

    private int holyFieldCd = 0;
    private int solarBeamCd = 0;
    private int flashBurstCd = 0;
    private int windBladeCd = 0;
    private int windSphereCd = 0;
    private int spatialRayCd = 0;
    private int dimensionCutCd = 0;

    /**
     * Countdowns for the player-master support pulses and the forced-target window. They are saved
     * with the cooldowns, so a reload does not restart them.
     */
    private int ownerRegenTick = 0;
    private int ownerMagiculeTick = 0;
    private int forcedTargetTicks = 0;

    /**
     * Persistence, disabled culling and no gravity are set up front, and the vanilla move control
     * is replaced with one that steers by velocity. tick() sets no-gravity again every server tick
     * in case something cleared it.
     */
    public FeldwayAngelEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.setPersistenceRequired();
        this.noCulling = true;
        this.setNoGravity(true);
        this.moveControl = new AngelMoveControl(this);
    }

    /**
     * Base stats. ATTACK_DAMAGE of 120 is also the base that every spell multiplies. Spells read
     * getAttributeValue, so any equipment modifiers on that attribute raise spell damage as well.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 800.0D)
                .add(Attributes.ARMOR, 80.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.95D)
                .add(Attributes.MOVEMENT_SPEED, 0.30D)
                .add(Attributes.FLYING_SPEED, 0.62D)
                .add(Attributes.ATTACK_DAMAGE, 120.0D)
                .add(Attributes.FOLLOW_RANGE, 96.0D);
    }

    /**
     * Passing null clears the master. This leaves the angel with no master-following behaviour,
     * and tick() then drops any target that was not forced.
     */
    public void setMaster(Mob master) {
        this.masterUUID = master == null ? null : master.getUUID();
    }

    /**
     * Same as setMaster, but it accepts any entity, including a player. A player master switches
     * the angel to the player-support branch of tick() and AngelSupportGoal.
     */
    public void setMasterEntity(Entity master) {
        this.masterUUID = master == null ? null : master.getUUID();
    }

    /**
     * Resolves the stored UUID on the server only. It returns null on the client, when no master
     * is set, or when no loaded entity has that UUID.
     */
    public Entity getMasterEntity() {
        if (this.level() instanceof ServerLevel serverLevel) {
            if (this.masterUUID == null) return null;
            return serverLevel.getEntity(this.masterUUID);
        }
        return null;
    }

    /**
     * Narrows the resolved master to a Mob. A player master therefore gives null here, although
     * getMasterEntity still returns it.
     */
    public Mob getMaster() {
        Entity e = getMasterEntity();
        return e instanceof Mob m ? m : null;
    }

    /**
     * Compares only UUIDs, so it works even when the master entity is unloaded and cannot be
     * resolved.
     */
    public boolean isMaster(Entity entity) {
        return entity != null && this.masterUUID != null && entity.getUUID().equals(this.masterUUID);
    }

    public void applySummonedLoadout() {
        equipAngelLoadout();
    }

    /**
     * Gives a 600-tick (30 second at 20 ticks per second) window in which tick() keeps re-applying
     * this target and skips the master-following logic. Dead, allied, Michael, Feldway, creative
     * or spectator targets are refused without any change to state.
     */
    public void commandAttackTarget(LivingEntity target) {
        if (target == null || !target.isAlive()) return;
        if (!shouldAttack(target)) return;

        this.getPersistentData().putUUID(TAG_FORCED_TARGET, target.getUUID());
        this.forcedTargetTicks = 600;
        this.setTarget(target);
    }

    /**
     * Reads the UUID that commandAttackTarget wrote into persistent data. It returns null on the
     * client, when no UUID is stored, or when the entity is missing, not living or dead, but it
     * does not clear the stored UUID itself.
     */
    private LivingEntity getForcedTarget() {
        if (!(this.level() instanceof ServerLevel serverLevel)) return null;
        CompoundTag tag = this.getPersistentData();
        if (!tag.hasUUID(TAG_FORCED_TARGET)) return null;

        Entity entity = serverLevel.getEntity(tag.getUUID(TAG_FORCED_TARGET));
        return entity instanceof LivingEntity living && living.isAlive() ? living : null;
    }

    /**
     * Removes the stored UUID and zeroes the window. From then on getForcedTarget returns null and
     * tick() goes back to following the master.
     */
    private void clearForcedTarget() {
        this.getPersistentData().remove(TAG_FORCED_TARGET);
        this.forcedTargetTicks = 0;
    }

    /**
     * Natural or command spawns get the full loadout right away. initOnce covers angels created
     * without finalizeSpawn, but only if its flag is not yet set.
     */
    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        MobSpawnType reason, SpawnGroupData spawnData) {
        SpawnGroupData data = super.finalizeSpawn(level, difficulty, reason, spawnData);
        equipAngelLoadout();
        return data;
    }

    /**
     * Supplies the null skill-instance argument that MagicCircle.castMagicCircle takes, so circles
     * cast by the angel are tied to no skill.
     */
    @SuppressWarnings("unchecked")
    private static ManasSkillInstance noSkill() {
        return null;
    }

    /**
     * Purely visual circle anchored to the angel. It passes a fresh empty tag and fixed zero
     * values for the trailing arguments. Radius, lifetime in ticks, eye ratio, offset and
     * direction vary per spell.
     */
    private void showCircle(MagicCircleVariant variant, float radius, int life, float eyeRatio, Vec3 offset, boolean reverse) {
        MagicCircle.castMagicCircle(
                radius,
                life,
                variant,
                reverse,
                this,
                new CompoundTag(),
                eyeRatio,
                offset,
                noSkill(),
                0,
                Pair.of(0.0D, 0.0D)
        );
    }

    /**
     * Convenience overload that never reverses the circle. Every spell in this class calls this
     * form.
     */
    private void showCircle(MagicCircleVariant variant, float radius, int life, float eyeRatio, Vec3 offset) {
        showCircle(variant, radius, life, eyeRatio, offset, false);
    }

    /**
     * Enchants the stack with a fixed set of twelve Tensura engravings. Barrier piercing is at
     * level 5, energy steal at level 2, and the rest at level 1. Null or empty stacks are skipped,
     * so the head slot's empty stack would never be touched.
     */
    private void applyTensuraEngravingsNoTsukumogami(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return;

        stack.enchant(TensuraEnchantmentHelper.getEnchantment(this.level(), TensuraEnchantments.BARRIER_PIERCING), 5);
        stack.enchant(TensuraEnchantmentHelper.getEnchantment(this.level(), TensuraEnchantments.BREATHING_SUPPORT), 1);
        stack.enchant(TensuraEnchantmentHelper.getEnchantment(this.level(), TensuraEnchantments.CRUSHING), 1);
        stack.enchant(TensuraEnchantmentHelper.getEnchantment(this.level(), TensuraEnchantments.ELEMENTAL_BOOST), 1);
        stack.enchant(TensuraEnchantmentHelper.getEnchantment(this.level(), TensuraEnchantments.ELEMENTAL_RESISTANCE), 1);
        stack.enchant(TensuraEnchantmentHelper.getEnchantment(this.level(), TensuraEnchantments.ENERGY_STEAL), 2);
        stack.enchant(TensuraEnchantmentHelper.getEnchantment(this.level(), TensuraEnchantments.SEVERANCE), 1);
        stack.enchant(TensuraEnchantmentHelper.getEnchantment(this.level(), TensuraEnchantments.SLOTTING), 1);
        stack.enchant(TensuraEnchantmentHelper.getEnchantment(this.level(), TensuraEnchantments.SOUL_EATER), 1);
        stack.enchant(TensuraEnchantmentHelper.getEnchantment(this.level(), TensuraEnchantments.STURDY), 1);
        stack.enchant(TensuraEnchantmentHelper.getEnchantment(this.level(), TensuraEnchantments.SWIFT), 1);
        stack.enchant(TensuraEnchantmentHelper.getEnchantment(this.level(), TensuraEnchantments.MAGIC_INTERFERENCE), 1);
    }

    /**
     * Replaces the main hand, chest, legs and feet with freshly engraved gear and forces the head
     * slot empty. All five drop chances are set to zero, so the gear never drops on death. Calling
     * it again simply swaps in new stacks.
     */
    private void equipAngelLoadout() {
        ItemStack sword = new ItemStack(TensuraToolItems.HIHIIROKANE_SWORD.get());
        applyTensuraEngravingsNoTsukumogami(sword);
        this.setItemSlot(EquipmentSlot.MAINHAND, sword);
        this.setDropChance(EquipmentSlot.MAINHAND, 0.0F);

        ItemStack chest = new ItemStack(TensuraArmorItems.HOLY_ARMAMENTS_CHESTPLATE.get());
        ItemStack legs = new ItemStack(TensuraArmorItems.HOLY_ARMAMENTS_LEGGINGS.get());
        ItemStack boots = new ItemStack(TensuraArmorItems.HOLY_ARMAMENTS_BOOTS.get());

        applyTensuraEngravingsNoTsukumogami(chest);
        applyTensuraEngravingsNoTsukumogami(legs);
        applyTensuraEngravingsNoTsukumogami(boots);

        this.setItemSlot(EquipmentSlot.CHEST, chest);
        this.setItemSlot(EquipmentSlot.LEGS, legs);
        this.setItemSlot(EquipmentSlot.FEET, boots);

        this.setDropChance(EquipmentSlot.CHEST, 0.0F);
        this.setDropChance(EquipmentSlot.LEGS, 0.0F);
        this.setDropChance(EquipmentSlot.FEET, 0.0F);

        this.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        this.setDropChance(EquipmentSlot.HEAD, 0.0F);
    }

    /**
     * Collects the effects the angel refuses. canBeAffected and addEffect block them, and
     * cleanseImmuneEffects strips them each tick.
     */
    private static List<Holder<MobEffect>> buildImmuneList() {
        List<Holder<MobEffect>> list = new ArrayList<>();
        addImmune(list, TensuraMobEffects.CHILL);
        addImmune(list, TensuraMobEffects.BLACK_BURN);
        addImmune(list, TensuraMobEffects.MAGIC_INTERFERENCE);
        addImmune(list, TensuraMobEffects.SPATIAL_BLOCKADE);
        addImmune(list, TensuraMobEffects.TRUE_BLINDNESS);
        addImmune(list, TensuraMobEffects.ANTI_SKILL);
        addImmune(list, TensuraMobEffects.MAGICULE_POISON);
        addImmune(list, TensuraMobEffects.DISINTEGRATING);
        addImmune(list, TensuraMobEffects.SOUL_DRAIN);
        addImmune(list, TensuraMobEffects.FEAR);
        addImmune(list, TensuraMobEffects.INFINITE_IMPRISONMENT);
        addImmune(list, TensuraMobEffects.INFECTION);
        addImmune(list, TensuraMobEffects.ENERGY_BLOCKADE);
        addImmune(list, TensuraMobEffects.SILENCE);
        addImmune(list, TensuraMobEffects.REST);
        addImmune(list, TensuraMobEffects.SLEEP);
        addImmune(list, TensuraMobEffects.DROWSINESS);
        addImmune(list, TensuraMobEffects.CURSE);
        addImmune(list, TensuraMobEffects.SEVERANCE_BLADE);
        addImmune(list, TensuraMobEffects.MIND_CONTROL);
        return list;
    }

    /**
     * Any throwable from the reference lookup is swallowed. A failing effect is skipped instead of
     * stopping the class from loading.
     */
    private static void addImmune(List<Holder<MobEffect>> out, RegistrySupplier<MobEffect> effect) {
        try {
            out.add(TensuraMobEffects.getReference(effect));
        } catch (Throwable ignored) { }
    }

    /**
     * Linear scan comparing holders with equals. A null effect counts as not immune.
     */
    private boolean isImmune(Holder<MobEffect> effect) {
        if (effect == null) return false;
        for (Holder<MobEffect> e : IMMUNE) {
            if (e.equals(effect)) return true;
        }
        return false;
    }

    /**
     * Rejects a null instance and any listed effect, and accepts everything else. It does not
     * defer to the superclass, so every unlisted effect passes this check.
     */
    @Override
    public boolean canBeAffected(MobEffectInstance instance) {
        return instance != null && !isImmune(instance.getEffect());
    }

    /**
     * Blocks null and immune effects before the normal add. Other effects go through the
     * superclass with their source entity kept.
     */
    @Override
    public boolean addEffect(MobEffectInstance instance, Entity source) {
        if (instance == null) return false;
        if (isImmune(instance.getEffect())) return false;
        return super.addEffect(instance, source);
    }

    /**
     * Server-only sweep that removes any listed effect that is present despite the two checks
     * above. Failures on single effects are ignored, so one bad holder does not stop the rest.
     */
    private void cleanseImmuneEffects() {
        if (this.level().isClientSide()) return;
        for (Holder<MobEffect> effect : IMMUNE) {
            try {
                if (this.hasEffect(effect)) this.removeEffect(effect);
            } catch (Throwable ignored) { }
        }
    }

    /**
     * Matches either the Java class or the registered entity type. An entity counts if either
     * check passes.
     */
    private boolean isMichael(Entity e) {
        return (e instanceof MichaelManasEntity)
                || (e != null && e.getType() == ModEntityTypes.MICHAEL_MANAS.get());
    }

    private boolean isFeldway(Entity e) {
        return (e instanceof FeldwayEntity)
                || (e != null && e.getType() == ModEntityTypes.FELDWAY.get());
    }

    /**
     * Restricts healing to Michael and Feldway. findBestHealTarget also requires the entity to be
     * allied.
     */
    private boolean isHealTarget(Entity e) {
        return isMichael(e) || isFeldway(e);
    }

    /**
     * True only while the master resolves to a loaded Mob. That same check is all
     * canUseAutonomousAggro tests.
     */
    private boolean hasMobMaster() {
        return getMasterEntity() instanceof Mob;
    }

    /**
     * True while the master resolves to a player. AngelSelfDefendGoal then also requires that the
     * attacker is not that player.
     */
    private boolean isPlayerControlledPassive() {
        return getMasterEntity() instanceof Player;
    }

    private boolean canUseAutonomousAggro() {
        return hasMobMaster();
    }

    /**
     * Central target filter shared by commands, goals, tick() and the nearest-target search. It
     * refuses null, dead, self, allies in either direction, Michael, Feldway, and players in
     * creative or spectator mode. Any other living entity passes.
     */
    private boolean shouldAttack(LivingEntity target) {
        if (target == null || !target.isAlive()) return false;
        if (target == this) return false;
        if (this.isAlliedTo(target) || target.isAlliedTo(this)) return false;
        if (isMichael(target) || isFeldway(target)) return false;

        return !(target instanceof Player player
                && (player.getAbilities().instabuild || player.isSpectator()));
    }

    /**
     * The player's most recent victim comes first and the player's most recent attacker second.
     * Null is returned when neither passes shouldAttack, for example when both are null or allied.
     */
    private LivingEntity getPlayerMasterPriorityTarget(Player player) {
        LivingEntity target = player.getLastHurtMob();
        if (shouldAttack(target)) return target;

        target = player.getLastHurtByMob();
        if (shouldAttack(target)) return target;

        return null;
    }

    /**
     * The FloatGoal and AngelSupportGoal at priorities 1 and 2 take MOVE and LOOK ahead of the
     * idle look goals. The four target goals run in order: defend the player, join the player's
     * attack, self-defence, then mob-master or nearest-target aggro.
     */
    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(1, new FloatGoal(this));
        this.goalSelector.addGoal(2, new AngelSupportGoal(this));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        this.goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 10.0F));

        this.targetSelector.addGoal(1, new AngelOwnerHurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new AngelOwnerHurtTargetGoal(this));
        this.targetSelector.addGoal(3, new AngelSelfDefendGoal(this));
        this.targetSelector.addGoal(4, new AngelMobMasterTargetGoal(this));
    }

    /**
     * Extends the vanilla team check to other angels, Feldway, Michael, the master by UUID, and
     * anything allied with the resolved master in either direction. If the master is not loaded,
     * only the UUID match and the fixed types remain.
     */
    @Override
    public boolean isAlliedTo(Entity e) {
        if (super.isAlliedTo(e)) return true;
        if (e == null) return false;

        if (e instanceof FeldwayAngelEntity) return true;
        if (isFeldway(e)) return true;
        if (isMichael(e)) return true;
        if (isMaster(e)) return true;

        Entity masterEntity = getMasterEntity();
        if (masterEntity != null) {
            if (e.getUUID().equals(masterEntity.getUUID())) return true;
            if (e.isAlliedTo(masterEntity)) return true;
            if (masterEntity.isAlliedTo(e)) return true;
        }

        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    /**
     * Damage from the master or from any ally, whether as causing or direct entity, is refused
     * with false before the cap applies. Errors during these checks are swallowed, and the damage
     * then falls through to the capped path.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        try {
            Entity attacker = source.getEntity();
            Entity direct = source.getDirectEntity();

            Entity master = getMasterEntity();
            if (master != null) {
                if (attacker == master || direct == master) return false;
                if (attacker != null && attacker.getUUID().equals(master.getUUID())) return false;
                if (direct != null && direct.getUUID().equals(master.getUUID())) return false;
            }

            if (attacker != null && (this.isAlliedTo(attacker) || attacker.isAlliedTo(this))) return false;
            if (direct != null && (this.isAlliedTo(direct) || direct.isAlliedTo(this))) return false;
        } catch (Throwable ignored) { }

        // Each hit is capped at 20% of max health, never below 1. With 800 max health the cap is
        // 160, so killing the angel takes at least five hits that land. A kill order is not capped.
        float cap = Math.max(1.0F, this.getMaxHealth() * 0.20F);
        return super.hurt(source, source.is(DamageTypes.GENERIC_KILL) ? amount : Math.min(amount, cap));
    }

    /**
     * Melee refuses non-living, dead, allied, Michael and Feldway targets. It is limited to once
     * per 12 ticks, and the cooldown is spent even when the vanilla hit then fails.
     */
    @Override
    public boolean doHurtTarget(Entity target) {
        if (!(target instanceof LivingEntity living)) return false;
        if (!living.isAlive()) return false;
        if (this.isAlliedTo(living) || living.isAlliedTo(this)) return false;
        if (isMichael(living) || isFeldway(living)) return false;

        if (this.meleeCd > 0) return false;
        this.meleeCd = 12;

        boolean ok = super.doHurtTarget(target);
        // Only a landed hit adds Soul Drain for 50 ticks at amplifier 0, with particles hidden but
        // the icon shown, and plays the strong-attack sound.
        if (ok) {
            living.addEffect(new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.SOUL_DRAIN),
                    50,
                    0,
                    false,
                    false,
                    true
            ), this);

            this.level().playSound(null, this.getX(), this.getY(), this.getZ(),
                    SoundEvents.PLAYER_ATTACK_STRONG,
                    SoundSource.HOSTILE,
                    1.0F,
                    1.0F);
        }

        return ok;
    }

    /**
     * Equips the loadout once per entity. The flag is kept in persistent data and in the save tag,
     * so reloading an angel does not re-roll its gear.
     */
    private void initOnce() {
        CompoundTag tag = this.getPersistentData();
        if (tag.getBoolean(TAG_INIT)) return;

        equipAngelLoadout();
        tag.putBoolean(TAG_INIT, true);
    }

    /**
     * Pulses Instant Regeneration at amplifier 1 for 40 ticks onto a living player master, with no
     * particles or icon. A mob master gets nothing here.
     */
    private void supportSummonerRegen() {
        if (this.level().isClientSide()) return;

        if (!(getMasterEntity() instanceof Player owner) || !owner.isAlive()) return;

        if (this.ownerRegenTick > 0) {
            this.ownerRegenTick--;
            return;
        }

        // The counter is set to 20 and then counts 20 down to 0 before the next pulse, so pulses
        // come every 21 ticks. For example, pulses land on ticks 0, 21, 42, and so on.
        this.ownerRegenTick = 20;

        try {
            owner.addEffect(new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.INSTANT_REGENERATION),
                    40,
                    1,
                    false,
                    false,
                    false
            ), this);
        } catch (Throwable ignored) { }
    }

    /**
     * Every 21 ticks, by the same countdown as regen, adds 35,000,000 magicule to a living player
     * master's existence storage and marks it dirty. Any failure reading or writing the storage is
     * swallowed.
     */
    private void supportSummonerMagicule() {
        if (this.level().isClientSide()) return;

        if (!(getMasterEntity() instanceof Player owner) || !owner.isAlive()) return;

        if (this.ownerMagiculeTick > 0) {
            this.ownerMagiculeTick--;
            return;
        }

        this.ownerMagiculeTick = 20;

        try {
            IExistence existence = TensuraStorages.getExistenceFrom(owner);
            existence.setMagicule(existence.getMagicule() + 35_000_000.0D);
            existence.markDirty();
        } catch (Throwable ignored) { }
    }

    /**
     * Server order each tick: one-time loadout, effect cleanse, gravity off, owner support,
     * cooldown countdown, forced target, then master-driven targeting and ambient particles. The
     * client only runs the vanilla tick.
     */
    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide()) return;

        initOnce();
        cleanseImmuneEffects();
        this.setNoGravity(true);
        supportSummonerRegen();
        supportSummonerMagicule();

        if (solarRainCd > 0) solarRainCd--;
        if (solarWaveCd > 0) solarWaveCd--;
        if (healCd > 0) healCd--;
        if (blinkCd > 0) blinkCd--;
        if (meleeCd > 0) meleeCd--;

        if (holyFieldCd > 0) holyFieldCd--;
        if (solarBeamCd > 0) solarBeamCd--;
        if (flashBurstCd > 0) flashBurstCd--;
        if (windBladeCd > 0) windBladeCd--;
        if (windSphereCd > 0) windSphereCd--;
        if (spatialRayCd > 0) spatialRayCd--;
        if (dimensionCutCd > 0) dimensionCutCd--;

        // The window counts down to zero, and once at zero the stored UUID is cleared every tick.
        // A command therefore lasts 600 ticks plus one.
        if (forcedTargetTicks > 0) {
            forcedTargetTicks--;
        } else if (forcedTargetTicks == 0) {
            clearForcedTarget();
        }

        // A forced target that becomes unattackable is cleared at once. Its local copy stays
        // non-null, though, so the master-following block below is still skipped for this tick.
        LivingEntity forcedTarget = getForcedTarget();
        if (forcedTarget != null && shouldAttack(forcedTarget)) {
            this.setTarget(forcedTarget);
        } else if (forcedTarget != null) {
            clearForcedTarget();
        }

        LivingEntity current;
        Entity masterEntity = getMasterEntity();
        // Without a forced target, a mob master's attackable target is copied each tick. A player
        // master's priority target comes from getPlayerMasterPriorityTarget. Otherwise the current
        // target is kept only while it still qualifies.
        if (forcedTarget == null) {
            if (masterEntity instanceof Mob master && master.isAlive()) {
                LivingEntity mt = master.getTarget();
                if (shouldAttack(mt)) {
                    this.setTarget(mt);
                } else {
                    current = this.getTarget();
                    if (current != null && (!current.isAlive() || this.isAlliedTo(current) || isMichael(current) || isFeldway(current))) {
                        this.setTarget(null);
                    }
                }
            } else if (masterEntity instanceof Player player && player.isAlive()) {
                LivingEntity preferred = getPlayerMasterPriorityTarget(player);
                if (preferred != null) {
                    this.setTarget(preferred);
                } else {
                    current = this.getTarget();
                    if (current != null) {
                        boolean keep = current.isAlive() && shouldAttack(current);
                        if (!keep) this.setTarget(null);
                    }
                }
            } else {
                // With no live, loaded master and no forced target, the target is cleared every
                // server tick. A target set by a goal in between does not survive to the next
                // tick.
                this.setTarget(null);
            }
        }

        // On even ticks, two end-rod particles appear at 60% of the angel's height. Every eighth
        // tick, which is always even, also adds four enchant particles near the body.
        if (this.level() instanceof ServerLevel serverLevel) {
            if ((this.tickCount & 1) == 0) {
                serverLevel.sendParticles(
                        ParticleTypes.END_ROD,
                        this.getX(),
                        this.getY() + this.getBbHeight() * 0.60D,
                        this.getZ(),
                        2,
                        0.22D,
                        0.22D,
                        0.22D,
                        0.01D
                );
                if (this.tickCount % 8 == 0) {
                    serverLevel.sendParticles(
                            ParticleTypes.ENCHANT,
                            this.getX(),
                            this.getY() + 0.9D,
                            this.getZ(),
                            4,
                            0.35D,
                            0.18D,
                            0.35D,
                            0.04D
                    );
                }
            }
        }
    }

    /**
     * Searches a box 26 blocks wider on every side for live allied Michael or Feldway entities
     * below 95% health. It picks the one missing the most health, and ties keep the first found.
     */
    private LivingEntity findBestHealTarget() {
        AABB box = this.getBoundingBox().inflate(26.0D);
        List<LivingEntity> list = this.level().getEntitiesOfClass(
                LivingEntity.class,
                box,
                e -> e.isAlive()
                        && this.isAlliedTo(e)
                        && isHealTarget(e)
        );

        LivingEntity best = null;
        double bestMissing = 0.0D;

        for (LivingEntity ally : list) {
            double missing = ally.getMaxHealth() - ally.getHealth();
            // For example, an ally at 700 of 800 health is below the 760 threshold and is missing
            // 100. One at 780 is excluded entirely, even though it is missing 20.
            if (ally.getHealth() < ally.getMaxHealth() * 0.95F && missing > bestMissing) {
                bestMissing = missing;
                best = ally;
            }
        }

        return best;
    }

    /**
     * Server-only teleport to a random spot around a living target, on a 28-tick cooldown. The
     * spot is within 3 blocks on X and Z and between a quarter and a half of the target's height
     * up. There is no check that the spot is free.
     */
    private void blinkNear(LivingEntity target) {
        if (!(this.level() instanceof ServerLevel serverLevel)) return;
        if (target == null || !target.isAlive()) return;
        if (blinkCd > 0) return;
        blinkCd = 28;

        // Each offset is (random minus 0.5) times 6. For example, a random value of 0.9 gives +2.4
        // blocks.
        double r = 3;
        double ox = (serverLevel.random.nextDouble() - 0.5D) * r * 2.0D;
        double oz = (serverLevel.random.nextDouble() - 0.5D) * r * 2.0D;
        double oy = target.getBbHeight() * (0.25D + serverLevel.random.nextDouble() * 0.25D);

        Vec3 pos = target.position().add(ox, oy, oz);

        this.teleportTo(pos.x, pos.y, pos.z);

        serverLevel.sendParticles(
                ParticleTypes.FLASH,
                pos.x, pos.y, pos.z,
                1, 0.0D, 0.0D, 0.0D, 0.0D
        );
        serverLevel.sendParticles(
                ParticleTypes.END_ROD,
                pos.x, pos.y, pos.z,
                10, 0.25D, 0.25D, 0.25D, 0.02D
        );

        this.level().playSound(
                null,
                this.blockPosition(),
                SoundEvents.ENDERMAN_TELEPORT,
                SoundSource.HOSTILE,
                0.7F,
                1.45F
        );
    }

    /**
     * Server-only heal limited to Michael or Feldway, on a 120-tick cooldown. It restores 50
     * health and adds Reinforcement for 80 ticks with its icon shown, then plays particles on the
     * ally and a heal sound at the angel.
     */
    private void castLowHeal(LivingEntity ally) {
        if (!(this.level() instanceof ServerLevel serverLevel)) return;
        if (ally == null || !ally.isAlive()) return;
        if (!isMichael(ally) && !isFeldway(ally)) return;
        if (healCd > 0) return;
        healCd = 120;

        showCircle(
                MagicCircleVariant.RECOVERY,
                0.5F,
                25,
                0.75F,
                Vec3.ZERO
        );

        ally.heal(50.0F);
        ally.addEffect(new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.REINFORCEMENT),
                80,
                0,
                false,
                false,
                true
        ), this);

        serverLevel.sendParticles(
                ParticleTypes.END_ROD,
                ally.getX(),
                ally.getY() + ally.getBbHeight() * 0.6D,
                ally.getZ(),
                12,
                ally.getBbWidth() * 0.3D,
                ally.getBbHeight() * 0.25D,
                ally.getBbWidth() * 0.3D,
                0.02D
        );
        serverLevel.sendParticles(
                ParticleTypes.ENCHANT,
                ally.getX(),
                ally.getY() + ally.getBbHeight() * 0.7D,
                ally.getZ(),
                18,
                ally.getBbWidth() * 0.35D,
                ally.getBbHeight() * 0.3D,
                ally.getBbWidth() * 0.35D,
                0.05D
        );

        this.level().playSound(
                null,
                this.getX(),
                this.getY(),
                this.getZ(),
                TensuraSoundEvents.GENERIC_HEAL.get(),
                SoundSource.HOSTILE,
                1.0F,
                1.0F
        );
    }

    /**
     * Spawns a ring of light arrows above the angel, all aimed at the target's eyes, on a 52-tick
     * cooldown. The ally and type checks repeat those of the goal, so direct callers get the same
     * refusals.
     */
    private void castSolarRain(LivingEntity target) {
        if (target == null || !target.isAlive()) return;
        if (this.isAlliedTo(target) || target.isAlliedTo(this)) return;
        if (isMichael(target) || isFeldway(target)) return;
        if (solarRainCd > 0) return;
        solarRainCd = 52;

        showCircle(
                MagicCircleVariant.LIGHT,
                0.95F,
                25,
                0.75F,
                Vec3.ZERO
        );

        // Six arrows 60 degrees apart sit 2.1 blocks out and 1.9 blocks above the angel's eyes.
        // For example, arrow 1 spawns at angle 60, offset by cos 60 times 2.1 = 1.05 on X and sin
        // 60 times 2.1 ≈ 1.82 on Z.
        int count = 6;
        int step = 360 / count;

        Vec3 center = target.getEyePosition();
        for (int i = 0; i < count; i++) {
            double angle = Math.toRadians(i * step);

            Vec3 spawn = this.getEyePosition().add(Math.cos(angle) * 2.1D, 1.9D, Math.sin(angle) * 2.1D);
            LightArrowProjectile arrow = new LightArrowProjectile(this.level(), this);
            arrow.setSpeed(1.6F);
            arrow.setPos(spawn.x, spawn.y, spawn.z);
            arrow.setLife(45);
            // 1.35 times attack damage, which is 162 from the base 120. The arrow pierces blocks,
            // ignores hit invulnerability and lives 45 ticks.
            arrow.setDamage((float) this.getAttributeValue(Attributes.ATTACK_DAMAGE) * 1.35F);
            arrow.setPiercingBlock(true);
            arrow.setIgnoreInvulnerabilityOnHit(true);
            arrow.shootFromRot(center.subtract(spawn).normalize());
            this.level().addFreshEntity(arrow);
        }

        this.level().playSound(
                null,
                this.getX(),
                this.getY(),
                this.getZ(),
                TensuraSoundEvents.CAST_LIGHT.get(),
                SoundSource.HOSTILE,
                1.0F,
                1.0F
        );
    }

    /**
     * Fires one solar grenade with a 4-block effect range from one block ahead of the angel's
     * eyes, on an 85-tick cooldown. Its damage is 2.0 times attack damage, which is 240 from the
     * base 120.
     */
    private void castSolarWave(LivingEntity target) {
        if (target == null || !target.isAlive()) return;
        if (this.isAlliedTo(target) || target.isAlliedTo(this)) return;
        if (isMichael(target) || isFeldway(target)) return;
        if (solarWaveCd > 0) return;
        solarWaveCd = 85;

        showCircle(
                MagicCircleVariant.LIGHT,
                1.0F,
                25,
                0.75F,
                Vec3.ZERO
        );

        SolarGrenadeProjectile grenade = new SolarGrenadeProjectile(this.level(), this);
        grenade.setSpeed(0.9F);
        grenade.setDamage((float) this.getAttributeValue(Attributes.ATTACK_DAMAGE) * 2.0F);
        grenade.setEffectRange(4.0F);

        Vec3 spawn = this.getEyePosition().add(this.getLookAngle().normalize());
        grenade.setPos(spawn.x, spawn.y, spawn.z);
        // The aim runs eye to eye and ignores the look direction used for the spawn point, so the
        // grenade heads at the target even while the angel is still turning.
        grenade.shootFromRot(target.getEyePosition().subtract(this.getEyePosition()).normalize());

        this.level().addFreshEntity(grenade);

        this.level().playSound(
                null,
                this.getX(),
                this.getY(),
                this.getZ(),
                TensuraSoundEvents.CAST_LIGHT.get(),
                SoundSource.HOSTILE,
                1.0F,
                0.95F
        );
    }

    /**
     * Spawns a beam at the angel's eyes that follows the owner, with a 28-block range, 18-tick
     * life and size 0.85. Damage is 2.3 times attack damage, 276 from the base 120, on a 120-tick
     * cooldown.
     */
    private void castSolarBeam(LivingEntity target) {
        if (target == null || !target.isAlive()) return;
        if (this.isAlliedTo(target) || target.isAlliedTo(this)) return;
        if (isMichael(target) || isFeldway(target)) return;
        if (solarBeamCd > 0) return;
        solarBeamCd = 120;

        // The circle's vertical offset is 15% of the body height minus the eye height.
        showCircle(
                MagicCircleVariant.LIGHT,
                1.15F,
                30,
                0.60F,
                new Vec3(0.0D, this.getBbHeight() * 0.15D - this.getEyeHeight(), 0.0D)
        );

        SolarBeamProjectile beam = new SolarBeamProjectile(this.level(), this);
        beam.setPos(this.getEyePosition());
        beam.setLife(18);
        beam.setSize(0.85F);
        beam.setDamage((float) this.getAttributeValue(Attributes.ATTACK_DAMAGE) * 2.3F);
        beam.setRange(28.0F);
        beam.setFollowingOwner(true);
        this.level().addFreshEntity(beam);

        this.level().playSound(
                null,
                this.getX(),
                this.getY(),
                this.getZ(),
                TensuraSoundEvents.CAST_LIGHT.get(),
                SoundSource.HOSTILE,
                1.0F,
                0.90F
        );
    }

    /**
     * Places a 4-block holy field 0.1 blocks above the target's feet for 80 ticks, on a 140-tick
     * cooldown. Its damage is 1.25 times attack damage, 150 from the base 120.
     */
    private void castHolyField(LivingEntity target) {
        if (target == null || !target.isAlive()) return;
        if (this.isAlliedTo(target) || target.isAlliedTo(this)) return;
        if (isMichael(target) || isFeldway(target)) return;
        if (holyFieldCd > 0) return;
        holyFieldCd = 140;

        showCircle(
                MagicCircleVariant.LIGHT,
                1.0F,
                30,
                0.75F,
                Vec3.ZERO
        );

        HolyFieldEntity field = new HolyFieldEntity(this.level(), this);
        field.setLife(80);
        field.setSize(4.0F);
        field.setDamage((float) this.getAttributeValue(Attributes.ATTACK_DAMAGE) * 1.25F);
        field.setPos(target.getX(), target.getY() + 0.1D, target.getZ());
        this.level().addFreshEntity(field);

        this.level().playSound(
                null,
                this.getX(),
                this.getY(),
                this.getZ(),
                TensuraSoundEvents.CAST_LIGHT.get(),
                SoundSource.HOSTILE,
                1.0F,
                1.05F
        );
    }

    /**
     * Server-only burst that hits every live, non-allied, non-Michael, non-Feldway living entity
     * in a box 3.5 blocks wider than the target, on a 95-tick cooldown. Each takes 0.8 times
     * attack damage as mob-attack damage and is knocked back with strength 1.4.
     */
    private void castFlashBurst(LivingEntity target) {
        if (!(this.level() instanceof ServerLevel serverLevel)) return;
        if (target == null || !target.isAlive()) return;
        if (this.isAlliedTo(target) || target.isAlliedTo(this)) return;
        if (isMichael(target) || isFeldway(target)) return;
        if (flashBurstCd > 0) return;
        flashBurstCd = 95;

        showCircle(
                MagicCircleVariant.LIGHT,
                0.8F,
                20,
                0.45F,
                Vec3.ZERO
        );

        // The box grows around the target, not the angel. Other enemies close to the target are
        // also hit, while allies standing there are excluded by the filter.
        AABB box = target.getBoundingBox().inflate(3.5D);
        List<LivingEntity> list = this.level().getEntitiesOfClass(
                LivingEntity.class,
                box,
                e -> e.isAlive()
                        && !this.isAlliedTo(e)
                        && !e.isAlliedTo(this)
                        && !isMichael(e)
                        && !isFeldway(e)
        );

        for (LivingEntity hit : list) {
            hit.hurt(this.damageSources().mobAttack(this),
                    (float) this.getAttributeValue(Attributes.ATTACK_DAMAGE) * 0.80F);
            SkillHelper.knockBack(this, hit, 1.4F);
        }

        serverLevel.sendParticles(
                ParticleTypes.FLASH,
                target.getX(),
                target.getY() + target.getBbHeight() * 0.55D,
                target.getZ(),
                1,
                0.0D,
                0.0D,
                0.0D,
                0.0D
        );
        serverLevel.sendParticles(
                ParticleTypes.END_ROD,
                target.getX(),
                target.getY() + target.getBbHeight() * 0.55D,
                target.getZ(),
                18,
                0.9D,
                0.55D,
                0.9D,
                0.05D
        );

        this.level().playSound(
                null,
                this.getX(),
                this.getY(),
                this.getZ(),
                TensuraSoundEvents.CAST_LIGHT.get(),
                SoundSource.HOSTILE,
                1.0F,
                1.10F
        );
    }

    /**
     * Shoots a wind blade from one block in front of the body at eye height minus 0.2, on a
     * 70-tick cooldown. Damage is 1.45 times attack damage, 174 from the base 120, with speed 1.8
     * and no gravity.
     */
    private void castWindBlade(LivingEntity target) {
        if (target == null || !target.isAlive()) return;
        if (this.isAlliedTo(target) || target.isAlliedTo(this)) return;
        if (isMichael(target) || isFeldway(target)) return;
        if (windBladeCd > 0) return;
        windBladeCd = 70;

        showCircle(
                MagicCircleVariant.WIND,
                0.8F,
                22,
                0.7F,
                Vec3.ZERO
        );

        WindBladeProjectile blade = new WindBladeProjectile(this.level(), this);
        // The constant converts body yaw from degrees to radians. sin(PI + a) equals -sin(a), so
        // the X and Z offsets form the unit vector the body faces. For example, yaw 90 gives an X
        // offset of -1 and a Z offset of about 0.
        float angle = 0.017453292F * this.yBodyRot;
        double xOffset = Mth.sin((float) (Math.PI + angle));
        double zOffset = Mth.cos(angle);
        blade.moveTo(
                this.getX() + xOffset,
                this.getEyeY() - 0.2D,
                this.getZ() + zOffset,
                this.getYRot(),
                this.getXRot()
        );

        blade.setDamage((float) this.getAttributeValue(Attributes.ATTACK_DAMAGE) * 1.45F);
        blade.setSpeed(1.8F);
        blade.setNoGravity(true);
        blade.shootToward(target, 1.35F, 0.0F);
        this.level().addFreshEntity(blade);

        this.level().playSound(
                null,
                this.getX(),
                this.getY(),
                this.getZ(),
                TensuraSoundEvents.CAST_WIND.get(),
                SoundSource.HOSTILE,
                1.0F,
                1.0F
        );
    }

    /**
     * Same spawn geometry as the wind blade, but fires a size 0.75 sphere on a 92-tick cooldown.
     * Damage is 1.2 times attack damage, 144 from the base 120, with speed 1.25.
     */
    private void castWindSphere(LivingEntity target) {
        if (target == null || !target.isAlive()) return;
        if (this.isAlliedTo(target) || target.isAlliedTo(this)) return;
        if (isMichael(target) || isFeldway(target)) return;
        if (windSphereCd > 0) return;
        windSphereCd = 92;

        showCircle(
                MagicCircleVariant.WIND,
                0.9F,
                24,
                0.7F,
                Vec3.ZERO
        );

        WindSphereProjectile sphere = new WindSphereProjectile(this.level(), this);
        sphere.setSize(0.75F);

        float angle = 0.017453292F * this.yBodyRot;
        double xOffset = Mth.sin((float) (Math.PI + angle));
        double zOffset = Mth.cos(angle);
        sphere.moveTo(
                this.getX() + xOffset,
                this.getEyeY() - 0.2D,
                this.getZ() + zOffset,
                this.getYRot(),
                this.getXRot()
        );

        sphere.setDamage((float) this.getAttributeValue(Attributes.ATTACK_DAMAGE) * 1.20F);
        sphere.setSpeed(1.25F);
        sphere.setNoGravity(true);
        sphere.shootToward(target, 1.0F, 0.0F);

        this.level().addFreshEntity(sphere);

        this.level().playSound(
                null,
                this.getX(),
                this.getY(),
                this.getZ(),
                TensuraSoundEvents.CAST_WIND.get(),
                SoundSource.HOSTILE,
                1.0F,
                0.95F
        );
    }

    /**
     * Turns the look control toward the target's middle, then spawns an owner-following spatial
     * ray at the eyes with a 28-block range and 22-tick life, on a 125-tick cooldown. Damage is
     * 2.1 times attack damage, 252 from the base 120.
     */
    private void castSpatialRay(LivingEntity target) {
        if (target == null || !target.isAlive()) return;
        if (this.isAlliedTo(target) || target.isAlliedTo(this)) return;
        if (isMichael(target) || isFeldway(target)) return;
        if (spatialRayCd > 0) return;
        spatialRayCd = 125;

        showCircle(
                MagicCircleVariant.SPACE,
                0.85F,
                28,
                0.50F,
                new Vec3(0.0D, this.getBbHeight() * 0.15D - this.getEyeHeight(), 0.0D)
        );

        this.getLookControl().setLookAt(
                target.getX(),
                target.getY() + target.getBbHeight() * 0.5D,
                target.getZ()
        );

        SpatialRayProjectile ray = new SpatialRayProjectile(this.level(), this);
        ray.setFollowingOwner(true);
        ray.setSize(1.0F);
        ray.setLife(22);
        ray.setDamage((float) this.getAttributeValue(Attributes.ATTACK_DAMAGE) * 2.10F);
        ray.setRange(28.0F);
        ray.setPos(this.getEyePosition());
        this.level().addFreshEntity(ray);

        this.level().playSound(
                null,
                this.getX(),
                this.getY(),
                this.getZ(),
                TensuraSoundEvents.CAST_SPACE.get(),
                SoundSource.HOSTILE,
                1.0F,
                0.90F
        );
    }

    /**
     * Same spawn geometry as the wind blade, launching a dimension cut on a 100-tick cooldown.
     * Damage is 1.8 times attack damage, 216 from the base 120, with speed 1.8 and no gravity.
     */
    private void castDimensionCut(LivingEntity target) {
        if (target == null || !target.isAlive()) return;
        if (this.isAlliedTo(target) || target.isAlliedTo(this)) return;
        if (isMichael(target) || isFeldway(target)) return;
        if (dimensionCutCd > 0) return;
        dimensionCutCd = 100;

        showCircle(
                MagicCircleVariant.SPACE,
                0.7F,
                22,
                0.7F,
                Vec3.ZERO
        );

        DimensionCutProjectile cut = new DimensionCutProjectile(this.level(), this);

        float angle = 0.017453292F * this.yBodyRot;
        double xOffset = Mth.sin((float) (Math.PI + angle));
        double zOffset = Mth.cos(angle);
        cut.moveTo(
                this.getX() + xOffset,
                this.getEyeY() - 0.2D,
                this.getZ() + zOffset,
                this.getYRot(),
                this.getXRot()
        );

        cut.setDamage((float) this.getAttributeValue(Attributes.ATTACK_DAMAGE) * 1.80F);
        cut.setSpeed(1.8F);
        cut.setNoGravity(true);
        cut.shootToward(target, 1.0F, 0.0F);

        this.level().addFreshEntity(cut);

        this.level().playSound(
                null,
                this.getX(),
                this.getY(),
                this.getZ(),
                TensuraSoundEvents.CAST_SPACE.get(),
                SoundSource.HOSTILE,
                1.0F,
                1.0F
        );
    }

    /**
     * Stores the master UUID if any, every cooldown and countdown, the forced-target UUID if
     * present and the init flag. The matching reader restores the same keys.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (this.masterUUID != null) tag.putUUID("Master", this.masterUUID);

        tag.putInt("SolarRainCd", this.solarRainCd);
        tag.putInt("SolarWaveCd", this.solarWaveCd);
        tag.putInt("HealCd", this.healCd);
        tag.putInt("BlinkCd", this.blinkCd);
        tag.putInt("MeleeCd", this.meleeCd);

        tag.putInt("HolyFieldCd", this.holyFieldCd);
        tag.putInt("SolarBeamCd", this.solarBeamCd);
        tag.putInt("FlashBurstCd", this.flashBurstCd);
        tag.putInt("WindBladeCd", this.windBladeCd);
        tag.putInt("WindSphereCd", this.windSphereCd);
        tag.putInt("SpatialRayCd", this.spatialRayCd);
        tag.putInt("DimensionCutCd", this.dimensionCutCd);

        tag.putInt("OwnerRegenTick", this.ownerRegenTick);
        tag.putInt("OwnerMagiculeTick", this.ownerMagiculeTick);
        tag.putInt("ForcedTargetTicks", this.forcedTargetTicks);

        // Copied out of persistent data so that the forced target is restored with the entity even
        // when only the main save tag is read.
        if (this.getPersistentData().hasUUID(TAG_FORCED_TARGET)) {
            tag.putUUID(TAG_FORCED_TARGET, this.getPersistentData().getUUID(TAG_FORCED_TARGET));
        }

        tag.putBoolean(TAG_INIT, this.getPersistentData().getBoolean(TAG_INIT));
    }

    /**
     * A missing integer key reads as zero, so an old save without cooldowns loads with every
     * ability ready and the forced window expired.
     */
    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // With no Master key the current field is left unchanged instead of being cleared.
        if (tag.hasUUID("Master")) this.masterUUID = tag.getUUID("Master");

        this.solarRainCd = tag.getInt("SolarRainCd");
        this.solarWaveCd = tag.getInt("SolarWaveCd");
        this.healCd = tag.getInt("HealCd");
        this.blinkCd = tag.getInt("BlinkCd");
        this.meleeCd = tag.getInt("MeleeCd");

        this.holyFieldCd = tag.getInt("HolyFieldCd");
        this.solarBeamCd = tag.getInt("SolarBeamCd");
        this.flashBurstCd = tag.getInt("FlashBurstCd");
        this.windBladeCd = tag.getInt("WindBladeCd");
        this.windSphereCd = tag.getInt("WindSphereCd");
        this.spatialRayCd = tag.getInt("SpatialRayCd");
        this.dimensionCutCd = tag.getInt("DimensionCutCd");

        this.ownerRegenTick = tag.getInt("OwnerRegenTick");
        this.ownerMagiculeTick = tag.getInt("OwnerMagiculeTick");
        this.forcedTargetTicks = tag.getInt("ForcedTargetTicks");

        if (tag.hasUUID(TAG_FORCED_TARGET)) {
            this.getPersistentData().putUUID(TAG_FORCED_TARGET, tag.getUUID(TAG_FORCED_TARGET));
        }

        // The init flag is restored only when present. An older save without it lets initOnce
        // equip a fresh loadout on the next tick.
        if (tag.contains(TAG_INIT)) this.getPersistentData().putBoolean(TAG_INIT, tag.getBoolean(TAG_INIT));
    }

    /**
     * Holds MOVE and LOOK while a live master is loaded. Each tick it first applies
     * master-specific targeting and movement, then, if a valid enemy target exists, hovers above
     * it and tries one ability.
     */
    private static class AngelSupportGoal extends Goal {
        private final FeldwayAngelEntity angel;

        private AngelSupportGoal(FeldwayAngelEntity angel) {
            this.angel = angel;
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        /**
         * Runs only with a loaded, living master. A masterless angel therefore gets no steering
         * from this goal.
         */
        @Override
        public boolean canUse() {
            Entity master = angel.getMasterEntity();
            return master instanceof LivingEntity living && living.isAlive();
        }

        @Override
        public void tick() {
            Entity masterEntity = angel.getMasterEntity();
            if (!(masterEntity instanceof LivingEntity master) || !master.isAlive()) return;

            LivingEntity forced = angel.getForcedTarget();
            if (forced != null && angel.shouldAttack(forced)) {
                angel.setTarget(forced);
            }

            // The mob-master branch steers toward the ally most in need and heals within 18
            // blocks. It then copies the master's target using checks that do not exclude creative
            // or spectator players. A hover set later in this tick toward an enemy overrides the
            // heal movement.
            if (master instanceof Mob mobMaster && forced == null) {
                LivingEntity healTarget = angel.findBestHealTarget();
                if (healTarget != null) {
                    angel.getLookControl().setLookAt(healTarget, 22.0F, 18.0F);

                    // The hover goal is 5 blocks above the ally, but never more than 2 blocks
                    // below the angel and never higher than 8 below the build limit. For example,
                    // an angel at Y 100 with an ally at Y 60 aims for Y 98 instead of 65.
                    double y = Mth.clamp(healTarget.getY() + 5.0D,
                            angel.getY() - 2.0D,
                            angel.level().getMaxBuildHeight() - 8.0D);
                    angel.getMoveControl().setWantedPosition(healTarget.getX(), y, healTarget.getZ(), 0.75D);

                    if (angel.distanceTo(healTarget) < 18.0D) {
                        angel.castLowHeal(healTarget);
                    }
                }

                LivingEntity mt = mobMaster.getTarget();
                if (mt != null && mt.isAlive() && !angel.isAlliedTo(mt) && !angel.isMichael(mt) && !angel.isFeldway(mt)) {
                    angel.setTarget(mt);
                }
            } else if (master instanceof Player playerMaster && forced == null) {
                LivingEntity preferred = angel.getPlayerMasterPriorityTarget(playerMaster);
                LivingEntity current = angel.getTarget();

                if (preferred != null) {
                    angel.setTarget(preferred);
                    current = preferred;
                } else if (current != null) {
                    boolean keep = current.isAlive() && angel.shouldAttack(current);
                    if (!keep) {
                        angel.setTarget(null);
                        current = null;
                    }
                }

                // With nothing to fight, the angel is sent each tick to a freshly randomised point
                // within 1.5 blocks of the player on X and Z and 3 blocks above, clamped as
                // elsewhere. It then returns before any casting.
                if (current == null) {
                    double px = playerMaster.getX() + (playerMaster.getRandom().nextDouble() - 0.5D) * 3.0D;
                    double pz = playerMaster.getZ() + (playerMaster.getRandom().nextDouble() - 0.5D) * 3.0D;
                    double py = Mth.clamp(playerMaster.getY() + 3.0D,
                            angel.getY() - 3.0D,
                            angel.level().getMaxBuildHeight() - 8.0D);

                    angel.getLookControl().setLookAt(playerMaster, 20.0F, 20.0F);
                    angel.getMoveControl().setWantedPosition(px, py, pz, 0.82D);
                    return;
                }
            }

            // Reached by both master kinds and by a forced target. It repeats the enemy checks
            // because the target may have been set by other goals or by tick().
            LivingEntity target = angel.getTarget();
            if (target == null || !target.isAlive()) return;
            if (angel.isAlliedTo(target) || target.isAlliedTo(angel)) return;
            if (angel.isMichael(target) || angel.isFeldway(target)) return;

            angel.getLookControl().setLookAt(target, 22.0F, 18.0F);

            double dist = angel.distanceTo(target);

            // Hovers 4.5 blocks above the target, with the same clamp that limits how far one call
            // can aim below the angel's current height.
            double hoverY = Mth.clamp(target.getY() + 4.5D,
                    angel.getY() - 2.0D,
                    angel.level().getMaxBuildHeight() - 8.0D);
            angel.getMoveControl().setWantedPosition(target.getX(), hoverY, target.getZ(), 0.92D);

            // Between 10 and 26 blocks, each ready tick has a 10% chance to blink. This does not
            // end the tick, so a spell can follow at once.
            if (dist >= 10.0D && dist <= 26.0D && angel.blinkCd <= 0 && angel.getRandom().nextFloat() < 0.10F) {
                angel.blinkNear(target);
            }

            // Solar rain has no random roll. Whenever it is ready within 34 blocks it fires first,
            // so the other spells only get a chance on ticks while its 52-tick cooldown runs.
            if (dist <= 34.0D && angel.solarRainCd <= 0) {
                angel.castSolarRain(target);
                return;
            }

            // Each remaining spell needs its range, a ready cooldown and a random roll. The first
            // one that passes casts and ends the tick, so at most one spell goes off per tick and
            // later entries fire less often.
            if (dist <= 18.0D && angel.solarWaveCd <= 0 && angel.getRandom().nextFloat() < 0.20F) {
                angel.castSolarWave(target);
                return;
            }

            if (dist <= 24.0D && angel.solarBeamCd <= 0 && angel.getRandom().nextFloat() < 0.14F) {
                angel.castSolarBeam(target);
                return;
            }

            if (dist <= 14.0D && angel.holyFieldCd <= 0 && angel.getRandom().nextFloat() < 0.14F) {
                angel.castHolyField(target);
                return;
            }

            if (dist <= 8.0D && angel.flashBurstCd <= 0 && angel.getRandom().nextFloat() < 0.16F) {
                angel.castFlashBurst(target);
                return;
            }

            if (dist <= 24.0D && angel.windBladeCd <= 0 && angel.getRandom().nextFloat() < 0.18F) {
                angel.castWindBlade(target);
                return;
            }

            if (dist <= 30.0D && angel.windSphereCd <= 0 && angel.getRandom().nextFloat() < 0.16F) {
                angel.castWindSphere(target);
                return;
            }

            if (dist <= 28.0D && angel.spatialRayCd <= 0 && angel.getRandom().nextFloat() < 0.12F) {
                angel.castSpatialRay(target);
                return;
            }

            if (dist <= 30.0D && angel.dimensionCutCd <= 0 && angel.getRandom().nextFloat() < 0.14F) {
                angel.castDimensionCut(target);
                return;
            }

            // Melee is the fallback, used only within 3 blocks on ticks when no spell was chosen.
            // It is still gated by doHurtTarget's own 12-tick cooldown.
            if (dist <= 3.0D) {
                angel.doHurtTarget(target);
            }
        }
    }

    /**
     * Top target goal. When a living player master was last hurt by something attackable, it makes
     * that attacker the angel's target.
     */
    private static class AngelOwnerHurtByTargetGoal extends Goal {
        private final FeldwayAngelEntity angel;

        private AngelOwnerHurtByTargetGoal(FeldwayAngelEntity angel) {
            this.angel = angel;
            this.setFlags(EnumSet.of(Flag.TARGET));
        }

        /**
         * There is no continue override, so the goal stays active only while this same condition
         * holds.
         */
        @Override
        public boolean canUse() {
            if (!(angel.getMasterEntity() instanceof Player player) || !player.isAlive()) return false;
            LivingEntity attacker = player.getLastHurtByMob();
            return angel.shouldAttack(attacker);
        }

        @Override
        public void start() {
            if (angel.getMasterEntity() instanceof Player player) {
                LivingEntity attacker = player.getLastHurtByMob();
                if (angel.shouldAttack(attacker)) angel.setTarget(attacker);
            }
        }
    }

    /**
     * Targets whatever a living player master last hurt, if shouldAttack accepts it. It ranks just
     * below defending the player.
     */
    private static class AngelOwnerHurtTargetGoal extends Goal {
        private final FeldwayAngelEntity angel;

        private AngelOwnerHurtTargetGoal(FeldwayAngelEntity angel) {
            this.angel = angel;
            this.setFlags(EnumSet.of(Flag.TARGET));
        }

        @Override
        public boolean canUse() {
            if (!(angel.getMasterEntity() instanceof Player player) || !player.isAlive()) return false;
            LivingEntity victim = player.getLastHurtMob();
            return angel.shouldAttack(victim);
        }

        @Override
        public void start() {
            if (angel.getMasterEntity() instanceof Player player) {
                LivingEntity victim = player.getLastHurtMob();
                if (angel.shouldAttack(victim)) angel.setTarget(victim);
            }
        }
    }

    /**
     * Reacts to the angel's own attacker. With a player master it also requires the master to be
     * loaded and not be the attacker. With any other master, or none, only shouldAttack applies.
     */
    private static class AngelSelfDefendGoal extends HurtByTargetGoal {
        private final FeldwayAngelEntity angel;

        private AngelSelfDefendGoal(FeldwayAngelEntity angel) {
            super(angel);
            this.angel = angel;
        }

        @Override
        public boolean canUse() {
            LivingEntity attacker = angel.getLastHurtByMob();
            if (!angel.shouldAttack(attacker)) return false;

            if (angel.isPlayerControlledPassive()) {
                Entity master = angel.getMasterEntity();
                return master != null && attacker != master;
            }
            return true;
        }

        /**
         * Sets the target before delegating to the standard start, which re-reads the last
         * attacker itself.
         */
        @Override
        public void start() {
            LivingEntity attacker = angel.getLastHurtByMob();
            if (angel.shouldAttack(attacker)) {
                angel.setTarget(attacker);
            }
            super.start();
        }
    }

    /**
     * Lowest target goal, active only with a loaded mob master. It adopts the master's target, or
     * else the nearest attackable entity.
     */
    private static class AngelMobMasterTargetGoal extends Goal {
        private final FeldwayAngelEntity angel;

        private AngelMobMasterTargetGoal(FeldwayAngelEntity angel) {
            this.angel = angel;
            this.setFlags(EnumSet.of(Flag.TARGET));
        }

        /**
         * Beyond the master's valid target, it also fires whenever the angel has no live target,
         * which lets start search for the nearest enemy.
         */
        @Override
        public boolean canUse() {
            if (!angel.canUseAutonomousAggro()) return false;

            Entity master = angel.getMasterEntity();
            if (master instanceof Mob mobMaster && mobMaster.isAlive()) {
                LivingEntity target = mobMaster.getTarget();
                if (angel.shouldAttack(target)) return true;
            }

            return angel.getTarget() == null || !angel.getTarget().isAlive();
        }

        @Override
        public void start() {
            if (!angel.canUseAutonomousAggro()) return;

            Entity master = angel.getMasterEntity();
            if (master instanceof Mob mobMaster && mobMaster.isAlive()) {
                LivingEntity masterTarget = mobMaster.getTarget();
                if (angel.shouldAttack(masterTarget)) {
                    angel.setTarget(masterTarget);
                    return;
                }
            }

            // Scans a box 32 blocks wider on every side with shouldAttack as the filter. It keeps
            // the smallest squared distance, ties going to the first found, and leaves the target
            // unchanged if nothing qualifies.
            AABB box = angel.getBoundingBox().inflate(32.0D);
            List<LivingEntity> nearby = angel.level().getEntitiesOfClass(
                    LivingEntity.class,
                    box,
                    angel::shouldAttack
            );

            LivingEntity best = null;
            double bestDist = Double.MAX_VALUE;

            for (LivingEntity living : nearby) {
                double dist = angel.distanceToSqr(living);
                if (dist < bestDist) {
                    bestDist = dist;
                    best = living;
                }
            }

            if (best != null) {
                angel.setTarget(best);
            }
        }
    }

    /**
     * Steers by adding velocity toward the wanted point instead of setting position. This suits
     * the angel's disabled gravity and lets it drift and slow down smoothly.
     */
    private static class AngelMoveControl extends MoveControl {
        private final FeldwayAngelEntity angel;

        private AngelMoveControl(FeldwayAngelEntity angel) {
            super(angel);
            this.angel = angel;
        }

        @Override
        public void tick() {
            // With no active move order, velocity is damped to 92% each tick, so the angel coasts
            // to a stop.
            if (this.operation != MoveControl.Operation.MOVE_TO) {
                angel.setDeltaMovement(angel.getDeltaMovement().scale(0.92D));
                return;
            }

            Vec3 want = new Vec3(
                    this.wantedX - angel.getX(),
                    this.wantedY - angel.getY(),
                    this.wantedZ - angel.getZ()
            );

            double dist = want.length();
            // Within 0.35 blocks the order ends and velocity drops to 75%, so it does not
            // overshoot and oscillate around the point.
            if (dist < 0.35D) {
                this.operation = MoveControl.Operation.WAIT;
                angel.setDeltaMovement(angel.getDeltaMovement().scale(0.75D));
                return;
            }

            // Acceleration per tick is the speed modifier times 0.045. For example, the 0.92
            // combat hover adds about 0.041 blocks per tick toward the goal.
            Vec3 add = want.normalize().scale(this.speedModifier * 0.045D);
            angel.setDeltaMovement(angel.getDeltaMovement().add(add));

            Vec3 delta = angel.getDeltaMovement();
            // Facing only updates above a speed of about 0.028 blocks per tick, which keeps
            // near-still jitter from spinning the angel.
            if (delta.lengthSqr() > 0.0008D) {
                // atan2 gives the heading in degrees from the X axis, and the 90-degree shift
                // matches Minecraft yaw. The body and head then follow the body yaw, turning at
                // most 3.5 degrees per tick.
                float yRot = (float) (Mth.atan2(delta.z, delta.x) * (180D / Math.PI)) - 90.0F;
                angel.setYRot(this.rotlerp(angel.getYRot(), yRot, 3.5F));
                angel.yBodyRot = angel.getYRot();
                angel.yHeadRot = angel.getYRot();
            }
        }
    }
}
