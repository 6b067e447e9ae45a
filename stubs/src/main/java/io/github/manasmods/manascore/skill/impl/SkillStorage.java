// Stand-in for ManasCore's SkillStorage (io.github.manasmods.manascore.skill.impl): one living entity's learned skills.
// Learns, holds, forgets, saves/loads them; hands skill-key press/hold/release and toggles to the skills; tick() runs
// cooldowns and the skills' onTick; the static hooks run the skills' damage and death hooks (for the host's damage code).
package io.github.manasmods.manascore.skill.impl;

import dev.architectury.event.EventResult;
import dev.architectury.networking.NetworkManager;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.EntityEvents;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.manascore.skill.api.Skills;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import org.jetbrains.annotations.Nullable;

import java.util.*;

public class SkillStorage implements Skills {
    private static final Map<LivingEntity, SkillStorage> STORAGES = Collections.synchronizedMap(new WeakHashMap<>());

    private final LivingEntity owner;
    private final Map<ResourceLocation, ManasSkillInstance> skills = new LinkedHashMap<>();
    private final Map<Integer, HeldKey> heldKeys = new LinkedHashMap<>();
    private boolean dirty;
    private int tickCount;

    private record HeldKey(ManasSkillInstance instance, int keyNumber, int mode, int[] ticks, boolean[] holding) {}
    boolean isHolding(ManasSkill skill) { return heldKeys.values().stream().anyMatch(k -> k.holding()[0] && k.instance().getSkill() == skill); }
    boolean isHolding(ManasSkill skill, int mode) { return heldKeys.values().stream().anyMatch(k -> k.holding()[0] && k.instance().getSkill() == skill && k.mode() == mode); }

    public SkillStorage(LivingEntity owner) { this.owner = owner; }

    public static SkillStorage of(LivingEntity entity) { return STORAGES.computeIfAbsent(entity, SkillStorage::new); }

    /** Ticks every storage made so far (what ManasCore does on each entity's tick). */
    public static void tickAll() { for (SkillStorage s : List.copyOf(STORAGES.values())) s.tick(); }

    public LivingEntity getOwner() { return owner; }

    // ---- holding skills
    @Override public Collection<ManasSkillInstance> getLearnedSkills() { return skills.values(); }
    @Override public Optional<ManasSkillInstance> getSkill(ManasSkill skill) {
        if (skill == null) return Optional.empty();
        for (ManasSkillInstance i : skills.values()) if (i.getSkill() == skill) return Optional.of(i);
        return Optional.empty();
    }
    @Override public Optional<ManasSkillInstance> getSkill(ResourceLocation skillId) { return Optional.ofNullable(skillId == null ? null : skills.get(skillId)); }
    public boolean hasSkill(ManasSkill skill) { return getSkill(skill).isPresent(); }

    @Override public boolean learnSkill(ManasSkill skill) { return learnSkill(skill.createDefaultInstance()); }

    @Override public boolean learnSkill(ManasSkillInstance instance) {
        ResourceLocation id = instance.getSkillId();
        if (id == null || skills.containsKey(id)) return false;
        Changeable<MutableComponent> message = Changeable.of(null);
        if (SkillEvents.UNLOCK_SKILL.invoker().unlockSkill(instance, owner, message).isFalse()) return false;
        skills.put(id, instance);
        instance.markDirty();
        instance.onLearnSkill(owner);
        if (message.get() != null) owner.sendSystemMessage(message.get());
        markDirty();
        return true;
    }

    /** Puts the instance in place of the one held for its skill (no events). */
    public void updateSkill(ManasSkillInstance instance) {
        ResourceLocation id = instance.getSkillId();
        if (id != null) { skills.put(id, instance); markDirty(); }
    }

    @Override public void forgetSkill(ManasSkill skill) { getSkill(skill).ifPresent(this::forgetSkill); }
    @Override public void forgetSkill(ResourceLocation skillId) { getSkill(skillId).ifPresent(this::forgetSkill); }
    @Override public void forgetSkill(ManasSkillInstance instance) {
        ResourceLocation id = instance.getSkillId();
        ManasSkillInstance held = id == null ? null : skills.get(id);
        if (held == null) return;
        Changeable<MutableComponent> message = Changeable.of(null);
        if (SkillEvents.REMOVE_SKILL.invoker().removeSkill(held, owner, message).isFalse()) return;
        skills.remove(id);
        heldKeys.values().removeIf(k -> k.instance() == held);
        held.onForgetSkill(owner);
        if (message.get() != null) owner.sendSystemMessage(message.get());
        markDirty();
    }

    @Override public void markDirty() { dirty = true; }
    public boolean isDirty() { return dirty || skills.values().stream().anyMatch(ManasSkillInstance::isDirty); }
    public void resetDirty() { dirty = false; skills.values().forEach(ManasSkillInstance::resetDirty); }

    // ---- skill keys
    /** A skill key went down: runs ACTIVATE_SKILL and the skill's onPressed; the key then counts as held. */
    public boolean handleSkillPress(ManasSkill skill, int keyNumber, int mode) {
        ManasSkillInstance instance = getSkill(skill).orElse(null);
        if (instance == null || !instance.canInteractSkill(owner)) return false;
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(owner, mode)) return false;
        Changeable<ManasSkillInstance> value = Changeable.of(instance);
        if (SkillEvents.ACTIVATE_SKILL.invoker().activateSkill(value, owner, keyNumber, mode).isFalse()) return false;
        ManasSkillInstance used = value.get() == null ? instance : value.get();
        used.onPressed(owner, keyNumber, mode);
        used.addHeldAttributeModifiers(owner, mode);
        heldKeys.put(keyNumber, new HeldKey(used, keyNumber, mode, new int[]{0}, new boolean[]{true}));
        markDirty();
        return true;
    }
    public boolean handleSkillPress(ResourceLocation skillId, int keyNumber, int mode) {
        ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
        return skill != null && handleSkillPress(skill, keyNumber, mode);
    }

    /** One tick of a held key: the skill's onHeld with the ticks held so far; false from the skill stops the hold calls. */
    public void handleSkillHold(int keyNumber) {
        HeldKey key = heldKeys.get(keyNumber);
        if (key == null || !key.holding()[0]) return;
        int ticks = ++key.ticks()[0];
        if (!key.instance().onHeld(owner, ticks, key.mode())) key.holding()[0] = false;
        else if (ticks >= key.instance().getSkill().getMaxHeldTime(key.instance(), owner)) handleSkillRelease(keyNumber);
        markDirty();
    }

    /** The skill key went up: runs RELEASE_SKILL and the skill's onRelease with the ticks it was held. */
    public void handleSkillRelease(int keyNumber) {
        HeldKey key = heldKeys.remove(keyNumber);
        if (key == null) return;
        key.instance().removeAttributeModifiers(owner, key.mode());
        Changeable<ManasSkillInstance> value = Changeable.of(key.instance());
        if (SkillEvents.RELEASE_SKILL.invoker().releaseSkill(value, owner, keyNumber, key.mode(), key.ticks()[0]).isFalse()) return;
        key.instance().onRelease(owner, key.ticks()[0], keyNumber, key.mode());
        markDirty();
    }
    public void handleSkillRelease(ManasSkill skill, int keyNumber, int mode) {
        HeldKey key = heldKeys.get(keyNumber);
        if (key != null && key.instance().getSkill() == skill) { handleSkillRelease(keyNumber); return; }
        ManasSkillInstance instance = getSkill(skill).orElse(null);
        if (instance != null && instance.canInteractSkill(owner)) { instance.onRelease(owner, 0, keyNumber, mode); markDirty(); }
    }

    public static void releaseForClient(ResourceLocation skillId, int keyNumber, int mode) {
        ServerPlayer player = NetworkManager.getClientPlayer();
        ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
        if (player != null && skill != null) of(player).handleSkillRelease(skill, keyNumber, mode);
    }

    /** Toggle key: flips the toggled state of a skill that can be toggled (TOGGLE_SKILL may stop it). */
    public boolean handleSkillToggle(ManasSkill skill) {
        ManasSkillInstance instance = getSkill(skill).orElse(null);
        if (instance == null || !instance.canInteractSkill(owner) || !instance.canBeToggled(owner)) return false;
        Changeable<ManasSkillInstance> value = Changeable.of(instance);
        if (SkillEvents.TOGGLE_SKILL.invoker().toggleSkill(value, owner).isFalse()) return false;
        instance.setToggled(!instance.isToggled());
        if (instance.isToggled()) instance.onToggleOn(owner); else instance.onToggleOff(owner);
        markDirty();
        return true;
    }

    // ---- ticking
    /** One game tick of the owner: held keys, cooldowns (lowered once a second), and onTick of skills that can tick. */
    public void tick() {
        tickCount++;
        for (Integer key : List.copyOf(heldKeys.keySet())) handleSkillHold(key);
        for (ManasSkillInstance instance : List.copyOf(skills.values())) {
            if (!skills.containsValue(instance)) continue;
            if (tickCount % 20 == 0) instance.decreaseCoolDown(1);
            if (!instance.canTick(owner)) continue;
            if (SkillEvents.SKILL_PRE_TICK.invoker().tick(instance, owner).isFalse()) continue;
            instance.onTick(owner);
            SkillEvents.SKILL_POST_TICK.invoker().tick(instance, owner);
        }
    }

    // ---- damage, death, effects, respawn (hook entries for the host's code)
    /** Before damage is taken: LIVING_PRE_DAMAGED, then each skill's onBeingDamaged. False: the damage is cancelled. */
    public boolean onBeingDamaged(DamageSource source, float amount) {
        if (EntityEvents.LIVING_PRE_DAMAGED.invoker().damage(owner, source, amount).isFalse()) return false;
        if (EntityEvents.LIVING_ON_BEING_DAMAGED.invoker().damage(owner, source, amount).isFalse()) return false;
        for (ManasSkillInstance i : List.copyOf(skills.values())) if (!i.onBeingDamaged(owner, source, amount)) return false;
        return true;
    }

    /** The amount the owner takes after LIVING_DAMAGE and the skills' onTakenDamage; 0 when a skill cancels it. */
    public float onTakenDamage(DamageSource source, float amount) {
        Changeable<Float> value = Changeable.of(amount);
        if (EntityEvents.LIVING_DAMAGE.invoker().damage(owner, source, value).isFalse()) return 0f;
        if (SkillEvents.SKILL_DAMAGE_PRE_CALCULATION.invoker().calculate(this, owner, source, value).isFalse()) return 0f;
        for (ManasSkillInstance i : List.copyOf(skills.values())) if (!i.onTakenDamage(owner, source, value)) return 0f;
        if (SkillEvents.SKILL_DAMAGE_CALCULATION.invoker().calculate(this, owner, source, value).isFalse()) return 0f;
        return value.get() == null ? 0f : value.get();
    }

    public void onPostBeingDamaged(DamageSource source, float amount) {
        for (ManasSkillInstance i : List.copyOf(skills.values())) i.onPostBeingDamaged(owner, source, amount);
    }

    /** The owner hits target: each skill's onDamageEntity may change the amount; 0 when a skill cancels it. */
    public float onDamageEntity(LivingEntity target, DamageSource source, float amount) {
        Changeable<Float> value = Changeable.of(amount);
        for (ManasSkillInstance i : List.copyOf(skills.values())) if (!i.onDamageEntity(owner, target, source, value)) return 0f;
        return value.get() == null ? 0f : value.get();
    }

    /** The owner is about to die: DEATH_EVENT_FIRST, the skills' onDeath, DEATH_EVENT_LAST. False: the death is prevented. */
    public boolean onDeath(DamageSource source) {
        if (EntityEvents.DEATH_EVENT_FIRST.invoker().die(owner, source).isFalse()) return false;
        for (ManasSkillInstance i : List.copyOf(skills.values())) if (!i.onDeath(owner, source)) return false;
        return !EntityEvents.DEATH_EVENT_LAST.invoker().die(owner, source).isFalse();
    }

    /** An effect is being added: LIVING_EFFECT_ADDED and the skills' onEffectAdded. Null: the effect is refused. */
    @Nullable
    public MobEffectInstance onEffectAdded(@Nullable Entity source, MobEffectInstance effect) {
        Changeable<MobEffectInstance> value = Changeable.of(effect);
        if (EntityEvents.LIVING_EFFECT_ADDED.invoker().addEffect(owner, source, value).isFalse()) return null;
        for (ManasSkillInstance i : List.copyOf(skills.values())) if (!i.onEffectAdded(owner, source, value)) return null;
        return value.get();
    }

    public void onRespawn(boolean conqueredEnd) {
        if (owner instanceof ServerPlayer player) for (ManasSkillInstance i : List.copyOf(skills.values())) i.onRespawn(player, conqueredEnd);
    }

    /** Whole damage chain for the host's hurt code: attacker's skills, then the target's. Answers the amount to apply (0: none). */
    public static float handleDamage(LivingEntity target, DamageSource source, float amount) {
        if (source.getEntity() instanceof LivingEntity attacker && attacker != target) {
            amount = of(attacker).onDamageEntity(target, source, amount);
            if (amount <= 0) return 0f;
        }
        SkillStorage storage = of(target);
        if (!storage.onBeingDamaged(source, amount)) return 0f;
        return storage.onTakenDamage(source, amount);
    }

    /** For the host's die code: false when a listener or skill keeps the entity alive. */
    public static boolean handleDeath(LivingEntity entity, DamageSource source) { return of(entity).onDeath(source); }

    // ---- saving
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (ManasSkillInstance i : skills.values()) list.add(i.toNBT());
        tag.put("skills", list);
        return tag;
    }

    public void load(CompoundTag tag) {
        skills.clear();
        heldKeys.clear();
        ListTag list = tag.getList("skills", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            ManasSkillInstance instance = ManasSkillInstance.fromNBT(list.getCompound(i));
            if (instance != null && instance.getSkillId() != null) skills.put(instance.getSkillId(), instance);
        }
        markDirty();
    }
}
