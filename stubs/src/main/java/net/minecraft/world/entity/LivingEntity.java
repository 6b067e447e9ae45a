// Stand-in for Minecraft's LivingEntity (net.minecraft.world.entity): keeps health, absorption, attributes, effects,
// equipment, sleeping spot and combat memory. hurt(source, amount) honours invulnerability and i-frames, takes absorption first,
// lowers health and calls die(source) at zero unless a totem of undying in a hand saves the entity; die marks the entity dead
// and tick() removes it 20 ticks later. Each tick, as the game's, an item that left an equipment slot takes its attribute
// modifiers off and the one now there puts its own on (detectEquipmentUpdates).
// startUsingItem (NeoForge's LivingEntityUseItemEvent.Start may cancel it or change
// its duration) keeps the stack in hand in use for its use duration; each tick posts LivingEntityUseItemEvent.Tick
// (cancelled: the use stops) and counts down; at 0 the item's finishUsingItem runs and LivingEntityUseItemEvent.Finish
// (with a copy of the stack as it was) decides what stays in hand. The use stops if the stack leaves the hand.
// LivingEntity.HOOKS lets the NeoForge stand-in post its damage, death, totem and effect events (default: no events).
package net.minecraft.world.entity;

import java.util.*;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.CombatTracker;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.*;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    /** Event hooks the NeoForge stand-in may install. */
    public interface Hooks {
        /** Before damage is applied; return the amount to apply, or a negative number to cancel the hit. */
        default float incomingDamage(LivingEntity entity, DamageSource source, float amount) { return amount; }
        /** Just before health is lowered (after absorption); return the amount to take from health. */
        default float damage(LivingEntity entity, DamageSource source, float amount) { return amount; }
        /** When a held totem is about to save the entity; return false to refuse it. */
        default boolean totem(LivingEntity entity, DamageSource source) { return true; }
        /** When the entity dies; return true to cancel the death. */
        default boolean death(LivingEntity entity, DamageSource source) { return false; }
        /** Before an effect is added; return false to refuse it. */
        default boolean effectApplicable(LivingEntity entity, MobEffectInstance effect) { return true; }
        /** After an effect was added or updated. */
        default void effectAdded(LivingEntity entity, MobEffectInstance old, MobEffectInstance effect, Entity source) {}
    }
    public static Hooks HOOKS = new Hooks() {};

    private final AttributeMap attributes;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final EnumMap<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    protected final EnumMap<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    private final CombatTracker combatTracker = new CombatTracker(this);
    private float health, absorption, speed, lastHurt;
    protected boolean dead;
    private LivingEntity lastHurtByMob, lastHurtMob;
    private Player lastHurtByPlayer;
    private DamageSource lastDamageSource;
    private BlockPos sleepingPos;
    private boolean usingItem;
    private ItemStack useItem = ItemStack.EMPTY;
    private int useItemRemaining;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    public float yBodyRot, yBodyRotO, yHeadRot, yHeadRotO, attackAnim, oAttackAnim;
    public int hurtTime, hurtDuration, deathTime, swingTime;
    public boolean swinging;
    public InteractionHand swingingArm;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    private net.minecraft.world.entity.ai.Brain<?> brain;
    /** The brain is made on first use from brainProvider() (added for the SmartBrainLib stand-in). */
    protected net.minecraft.world.entity.ai.Brain.Provider<?> brainProvider() { return new net.minecraft.world.entity.ai.Brain.Provider<>(); }
    public net.minecraft.world.entity.ai.Brain<?> getBrain() { if (brain == null) brain = brainProvider().makeBrain(); return brain; }

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        attributes = new AttributeMap(DefaultAttributes.getSupplier(type));
        health = getMaxHealth();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE).add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR).add(Attributes.ARMOR_TOUGHNESS).add(Attributes.SCALE).add(Attributes.STEP_HEIGHT).add(Attributes.GRAVITY);
    }

    // attributes
    public AttributeMap getAttributes() { return attributes; }
    public AttributeInstance getAttribute(Holder<Attribute> a) { return attributes.getInstance(a); }
    public double getAttributeValue(Holder<Attribute> a) { return attributes.getValue(a); }
    public double getAttributeBaseValue(Holder<Attribute> a) { return attributes.getBaseValue(a); }
    public float getScale() { return (float) getAttributeValue(Attributes.SCALE); }
    public int getArmorValue() { return (int) getAttributeValue(Attributes.ARMOR); }
    public float getSpeed() { return speed; }
    public void setSpeed(float s) { speed = s; }
    @Override public EntityDimensions getDimensions(Pose pose) { return super.getDimensions(pose).scale(getScale()); }

    // health
    public float getHealth() { return health; }
    public void setHealth(float h) { health = Math.max(0F, Math.min(h, getMaxHealth())); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public void heal(float amount) { if (getHealth() > 0) setHealth(getHealth() + amount); }
    public float getAbsorptionAmount() { return absorption; }
    public void setAbsorptionAmount(float a) { absorption = Math.max(0F, a); }
    public boolean isDeadOrDying() { return getHealth() <= 0F; }
    @Override public boolean isAlive() { return !isRemoved() && getHealth() > 0F; }
    @Override public boolean isPickable() { return !isRemoved(); }

    @Override public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || isDeadOrDying()) return false;
        if (level() != null && level().isClientSide()) return false;
        amount = HOOKS.incomingDamage(this, source, amount);
        if (amount < 0) return false;
        // Here every source obeys the i-frames; the game lets damage types tagged
        // bypasses_cooldown through.
        if (invulnerableTime > 10) {
            if (amount <= lastHurt) return false;
            actuallyHurt(source, amount - lastHurt);
            lastHurt = amount;
        } else {
            lastHurt = amount;
            invulnerableTime = 20;
            actuallyHurt(source, amount);
            hurtDuration = 10;
            hurtTime = hurtDuration;
        }
        Entity attacker = source.getEntity();
        if (attacker instanceof LivingEntity l && attacker != this) {
            setLastHurtByMob(l);
            if (l instanceof Player p) lastHurtByPlayer = p;
            l.setLastHurtMob(this);
        }
        lastDamageSource = source;
        io.github.manasmods.tensura.event.TensuraEntityEvents.LIVING_POST_DAMAGE.invoker().postDamage(this, source, amount); // Tensura's post-damage hook
        if (isDeadOrDying() && !checkTotemDeathProtection(source)) die(source);
        return true;
    }
    private boolean checkTotemDeathProtection(DamageSource source) {
        if (source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack held = getItemInHand(hand);
            if (!held.is(net.minecraft.world.item.Items.TOTEM_OF_UNDYING) || !HOOKS.totem(this, source)) continue;
            // The game also clears effects and then grants Regeneration, Absorption and Fire
            // Resistance; this stub only restores 1 health and clears effects.
            held.shrink(1);
            setHealth(1F);
            removeAllEffects();
            return true;
        }
        return false;
    }
    protected void actuallyHurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return;
        // Unlike the game, no armor, enchantment or Resistance reduction is applied before
        // absorption.
        float afterAbsorb = Math.max(amount - getAbsorptionAmount(), 0F);
        setAbsorptionAmount(getAbsorptionAmount() - (amount - afterAbsorb));
        afterAbsorb = HOOKS.damage(this, source, afterAbsorb);
        if (afterAbsorb > 0F) {
            combatTracker.recordDamage(source, afterAbsorb);
            setHealth(getHealth() - afterAbsorb);
        }
    }
    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        if (HOOKS.death(this, source)) return;
        // Dying here drops no loot or experience and gives the killer a score of 0, where the game
        // uses the victim's death score.
        dead = true;
        LivingEntity killer = getKillCredit();
        if (killer != null) killer.awardKillScore(this, 0, source);
    }
    public void awardKillScore(Entity killed, int score, DamageSource source) {}
    @Override public void kill() { hurt(damageSources().genericKill(), Float.MAX_VALUE); if (isAlive()) super.kill(); }
    /**
     * Kill credit never expires here; the game forgets the last attacking player after 100 ticks.
     */
    public LivingEntity getKillCredit() { return lastHurtByPlayer != null ? lastHurtByPlayer : lastHurtByMob; }
    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    public void setLastHurtByMob(LivingEntity e) { lastHurtByMob = e; }
    public void setLastHurtByPlayer(Player p) { lastHurtByPlayer = p; }
    public LivingEntity getLastHurtMob() { return lastHurtMob; }
    public void setLastHurtMob(Entity e) { lastHurtMob = e instanceof LivingEntity l ? l : null; }
    public DamageSource getLastDamageSource() { return lastDamageSource; }
    public CombatTracker getCombatTracker() { return combatTracker; }
    public boolean canAttack(LivingEntity target) { return canAttackType(target.getType()); }
    public boolean canAttackType(EntityType<?> type) { return true; }
    public boolean canBeSeenAsEnemy() { return !isInvulnerable() && isAlive(); }
    protected void doPush(Entity e) { e.push(this); }
    /**
     * Only compares levels: blocks and distance never break sight here, unlike the game's raycast.
     */
    public boolean hasLineOfSight(Entity e) { return e.level() == level(); }
    public void knockback(double strength, double x, double z) {
        strength *= 1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        double l = Math.sqrt(x * x + z * z);
        if (strength <= 0 || l < 1.0E-5) return;
        var v = getDeltaMovement();
        setDeltaMovement(v.x / 2 - x / l * strength, onGround() ? Math.min(0.4, v.y / 2 + strength) : v.y, v.z / 2 - z / l * strength);
        hasImpulse = true;
    }

    // effects
    public Collection<MobEffectInstance> getActiveEffects() { return activeEffects.values(); }
    public boolean hasEffect(Holder<MobEffect> e) { return activeEffects.containsKey(e.value()); }
    public MobEffectInstance getEffect(Holder<MobEffect> e) { return activeEffects.get(e.value()); }
    /**
     * Accepts every effect here; the game refuses some by entity type, such as poison for undead.
     */
    public boolean canBeAffected(MobEffectInstance inst) { return true; }
    public final boolean addEffect(MobEffectInstance inst) { return addEffect(inst, null); }
    public boolean addEffect(MobEffectInstance inst, Entity source) {
        if (!canBeAffected(inst) || !HOOKS.effectApplicable(this, inst)) return false;
        // ManasCore's addEffect mixin: LIVING_EFFECT_ADDED and the skills may change or refuse the effect (server side).
        if (level() != null && !level().isClientSide() && (inst = io.github.manasmods.manascore.skill.impl.SkillStorage.of(this).onEffectAdded(source, inst)) == null) return false;
        MobEffectInstance old = activeEffects.get(inst.getEffect().value());
        if (old == null) { activeEffects.put(inst.getEffect().value(), inst); onEffectAdded(inst, source); HOOKS.effectAdded(this, null, inst, source); return true; }
        MobEffectInstance before = new MobEffectInstance(old);
        if (old.update(inst)) { onEffectUpdated(old, before); HOOKS.effectAdded(this, before, old, source); return true; }
        return false;
    }
    public void forceAddEffect(MobEffectInstance inst, Entity source) {
        // NeoForge's forceAddEffect asks the same as addEffect (CommonHooks.canMobEffectBeApplied), then replaces.
        if (!canBeAffected(inst) || !HOOKS.effectApplicable(this, inst)) return;
        MobEffectInstance old = activeEffects.put(inst.getEffect().value(), inst);
        if (old == null) onEffectAdded(inst, source); else onEffectUpdated(inst, old);
    }
    protected void onEffectAdded(MobEffectInstance inst, Entity source) {
        inst.getEffect().value().addAttributeModifiers(attributes, inst.getAmplifier());
        inst.onEffectStarted(this);
    }
    protected void onEffectUpdated(MobEffectInstance inst, MobEffectInstance old) {
        MobEffect e = inst.getEffect().value();
        e.removeAttributeModifiers(attributes);
        e.addAttributeModifiers(attributes, inst.getAmplifier());
    }
    protected void onEffectRemoved(MobEffectInstance inst) { inst.getEffect().value().removeAttributeModifiers(attributes); }
    public boolean removeEffect(Holder<MobEffect> e) {
        MobEffectInstance inst = activeEffects.remove(e.value());
        if (inst == null) return false;
        onEffectRemoved(inst);
        return true;
    }
    public boolean removeAllEffects() {
        if (activeEffects.isEmpty()) return false;
        for (MobEffectInstance inst : new ArrayList<>(activeEffects.values())) { activeEffects.remove(inst.getEffect().value()); onEffectRemoved(inst); }
        return true;
    }
    protected void tickEffects() {
        for (MobEffectInstance inst : new ArrayList<>(activeEffects.values())) {
            if (!inst.tick(this, () -> {})) { activeEffects.remove(inst.getEffect().value()); onEffectRemoved(inst); }
        }
    }

    @Override public void tick() {
        super.tick();
        if (hurtTime > 0) hurtTime--;
        // A swing always lasts 6 ticks here; in the game Haste and Mining Fatigue change its
        // length.
        if (swinging && ++swingTime >= 6) { swinging = false; swingTime = 0; }
        oAttackAnim = attackAnim; attackAnim = swinging ? swingTime / 6F : 0F;
        yBodyRotO = yBodyRot; yHeadRotO = yHeadRot;
        if (isDeadOrDying() || dead) { if (++deathTime >= 20 && !isRemoved()) remove(RemovalReason.KILLED); }
        else { tickEffects(); tickUsingItem(); }
        detectEquipmentUpdates();
    }

    /** Moves the attribute modifiers of the items that changed slot since the last check. */
    protected void detectEquipmentUpdates() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack before = lastEquipment.getOrDefault(slot, ItemStack.EMPTY), now = getItemBySlot(slot);
            if (ItemStack.matches(before, now)) continue;
            before.forEachModifier(slot, (a, m) -> getAttribute(a).removeModifier(m.id()));
            now.forEachModifier(slot, (a, m) -> getAttribute(a).addOrUpdateTransientModifier(m));
            lastEquipment.put(slot, now.copy());
        }
    }

    // equipment
    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    public ItemStack getItemInHand(InteractionHand hand) { return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND); }
    public void setItemInHand(InteractionHand hand, ItemStack stack) { setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack); }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }
    /**
     * Always RIGHT here; in the game a mob can be left-handed.
     */
    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }
    public void swing(InteractionHand hand) { swing(hand, false); }
    /**
     * send is ignored here, so no swing animation goes to clients as it does in the game.
     */
    public void swing(InteractionHand hand, boolean send) { swinging = true; swingTime = 0; swingingArm = hand; }
    public boolean isUsingItem() { return usingItem; }
    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || usingItem) return;
        var start = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent.Start(this, stack, stack.getUseDuration(this)));
        if (start.isCanceled() || start.getDuration() < 0) return;
        usingItem = true; useItem = stack; usedHand = hand; useItemRemaining = start.getDuration();
    }
    public void stopUsingItem() { usingItem = false; useItem = ItemStack.EMPTY; useItemRemaining = 0; }
    private void tickUsingItem() {
        if (!usingItem) return;
        // Compares by identity, so an equal copy put in the hand stops the use here, where the
        // game only checks for the same item; the item's per-tick use callback is not called
        // either.
        if (getItemInHand(usedHand) != useItem) { stopUsingItem(); return; }
        var tick = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent.Tick(this, useItem, useItemRemaining));
        if (tick.isCanceled()) { stopUsingItem(); return; }
        useItemRemaining = tick.getDuration();
        if (useItemRemaining > 0 && --useItemRemaining == 0 && level() != null && !level().isClientSide()) completeUsingItem();
    }
    protected void completeUsingItem() {
        ItemStack before = useItem.copy();
        ItemStack result = useItem.getItem().finishUsingItem(useItem, level(), this);
        result = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent.Finish(this, before, 0, result)).getResultStack();
        if (result != getItemInHand(usedHand)) setItemInHand(usedHand, result);
        stopUsingItem();
    }

    // states
    public boolean hasInfiniteMaterials() { return false; }
    public boolean isSleeping() { return sleepingPos != null; }
    public void setSleepingPos(BlockPos pos) { sleepingPos = pos; }
    /**
     * Fixed false here; the game reads elytra gliding from the entity's flags.
     */
    public boolean isFallFlying() { return false; }
    /**
     * Always false here; the game lets entity types tagged for it breathe under water.
     */
    public boolean canBreatheUnderwater() { return false; }
    @Override public float getYHeadRot() { return yHeadRot; }
    @Override public void setYHeadRot(float v) { yHeadRot = v; }
    @Override public void setYBodyRot(float v) { yBodyRot = v; }

    /**
     * Only health and absorption are saved; the game also stores effects, attributes, hurt and
     * death timers, and more.
     */
    @Override public void addAdditionalSaveData(CompoundTag tag) { tag.putFloat("Health", health); tag.putFloat("AbsorptionAmount", absorption); }
    @Override public void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("AbsorptionAmount")) absorption = tag.getFloat("AbsorptionAmount");
        // Health is read raw, not clamped to the maximum as the game's setHealth does.
        if (tag.contains("Health")) health = tag.getFloat("Health");
    }

}
