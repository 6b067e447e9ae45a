// Stand-in for ManasCore's ManasSkillInstance (io.github.manasmods.manascore.skill.api): one entity's copy of a skill:
// mastery, cooldown per mode, toggled state, remove time, NBT tag, sub instances; hooks forward to the skill.
package io.github.manasmods.manascore.skill.api;

import io.github.manasmods.manascore.network.api.util.Changeable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileDeflection;
import net.minecraft.world.phys.EntityHitResult;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ManasSkillInstance {
    private final ManasSkill skill;
    private double mastery;
    private List<Integer> cooldowns = new ArrayList<>();
    private boolean toggled;
    private int removeTime = -1;
    @Nullable private CompoundTag tag;
    @Nullable private ManasSkill parentSkill;
    private final Map<ManasSkill, ManasSkillInstance> subInstances = new LinkedHashMap<>();
    private boolean dirty;

    public ManasSkillInstance(ManasSkill skill) { this.skill = skill; }

    public ManasSkill getSkill() { return skill; }
    public ResourceLocation getSkillId() { return skill.getRegistryName(); }
    public int getModes() { return skill.getModes(this); }
    public int getMaxMastery() { return skill.getMaxMastery(); }
    public MutableComponent getChatDisplayName(boolean withDescription) { return skill.getChatDisplayName(withDescription); }
    public boolean is(TagKey<ManasSkill> tag) { return TagKey.contains(tag, skill); }

    // NBT data of the instance
    @Nullable public CompoundTag getTag() { return tag; }
    public void setTag(@Nullable CompoundTag tag) { this.tag = tag; markDirty(); }
    public CompoundTag getOrCreateTag() { if (tag == null) tag = new CompoundTag(); return tag; }

    public void markDirty() { dirty = true; }
    public boolean isDirty() { return dirty; }
    public void resetDirty() { dirty = false; }

    // mastery
    public double getMastery() { return mastery; }
    public void setMastery(double mastery) { this.mastery = mastery; markDirty(); }
    public boolean isMastered(LivingEntity entity) { return mastery >= getMaxMastery(); }
    public void addMasteryPoint(LivingEntity entity) { addMasteryPoint(entity, 1.0); }
    public void addMasteryPoint(LivingEntity entity, double points) {
        if (isMastered(entity)) return;
        Changeable<Double> newMastery = Changeable.of(Math.min(getMaxMastery(), mastery + points));
        if (SkillEvents.SKILL_MASTERY.invoker().gainMastery(this, entity, newMastery).isFalse() || newMastery.get() == null) return;
        setMastery(Math.min(getMaxMastery(), newMastery.get()));
        if (isMastered(entity)) onSkillMastered(entity);
    }

    // cooldowns, one per mode (in seconds; the storage lowers them once a second)
    public int getCoolDown(int mode) { return mode >= 0 && mode < cooldowns.size() ? cooldowns.get(mode) : 0; }
    public boolean onCoolDown(int mode) { return getCoolDown(mode) > 0; }
    public void setCoolDown(int coolDown, int mode) {
        if (mode < 0) return;
        while (cooldowns.size() <= mode) cooldowns.add(0);
        cooldowns.set(mode, Math.max(0, coolDown));
        markDirty();
    }
    public List<Integer> getCooldownList() { return cooldowns; }
    public void setCoolDownList(List<Integer> list) { cooldowns = new ArrayList<>(list); markDirty(); }
    public void decreaseCoolDown(int amount) {
        for (int i = 0; i < cooldowns.size(); i++) if (cooldowns.get(i) > 0) { cooldowns.set(i, Math.max(0, cooldowns.get(i) - amount)); markDirty(); }
    }

    // toggle and temporary state
    public boolean isToggled() { return toggled; }
    public void setToggled(boolean toggled) { this.toggled = toggled; markDirty(); }
    public int getRemoveTime() { return removeTime; }
    public void setRemoveTime(int removeTime) { this.removeTime = removeTime; markDirty(); }
    public boolean isTemporarySkill() { return removeTime >= 0; }

    // sub instances (skills held inside this skill)
    public Map<ManasSkill, ManasSkillInstance> getSubInstances() { return subInstances; }
    @Nullable public ManasSkill getParentSkill() { return parentSkill; }
    public void setParentSkill(@Nullable ManasSkill parent) { this.parentSkill = parent; }
    public boolean isSubInstance() { return parentSkill != null; }

    // saving
    public CompoundTag toNBT() {
        CompoundTag nbt = new CompoundTag();
        ResourceLocation id = getSkillId();
        nbt.putString("skill", id == null ? "" : id.toString());
        serialize(nbt);
        return nbt;
    }

    public CompoundTag serialize(CompoundTag nbt) {
        nbt.putDouble("Mastery", mastery);
        nbt.putBoolean("Toggled", toggled);
        nbt.putInt("RemoveTime", removeTime);
        nbt.putIntArray("CoolDowns", cooldowns.stream().mapToInt(Integer::intValue).toArray());
        if (tag != null) nbt.put("tag", tag.copy());
        if (parentSkill != null && parentSkill.getRegistryName() != null) nbt.putString("Parent", parentSkill.getRegistryName().toString());
        ListTag subs = new ListTag();
        for (ManasSkillInstance sub : subInstances.values()) subs.add(sub.toNBT());
        if (!subs.isEmpty()) nbt.put("SubInstances", subs);
        return nbt;
    }

    public void deserialize(CompoundTag nbt) {
        mastery = nbt.getDouble("Mastery");
        toggled = nbt.getBoolean("Toggled");
        removeTime = nbt.contains("RemoveTime") ? nbt.getInt("RemoveTime") : -1;
        cooldowns = new ArrayList<>();
        for (int cd : nbt.getIntArray("CoolDowns")) cooldowns.add(cd);
        tag = nbt.contains("tag") ? nbt.getCompound("tag").copy() : null;
        if (nbt.contains("Parent")) parentSkill = SkillAPI.getSkillRegistry().get(ResourceLocation.parse(nbt.getString("Parent")));
        subInstances.clear();
        ListTag subs = nbt.getList("SubInstances", Tag.TAG_COMPOUND);
        for (int i = 0; i < subs.size(); i++) {
            ManasSkillInstance sub = fromNBT(subs.getCompound(i));
            if (sub != null) subInstances.put(sub.getSkill(), sub);
        }
    }

    @Nullable
    public static ManasSkillInstance fromNBT(CompoundTag nbt) {
        ResourceLocation id = ResourceLocation.tryParse(nbt.getString("skill"));
        ManasSkill skill = id == null ? null : SkillAPI.getSkillRegistry().get(id);
        if (skill == null) return null;
        ManasSkillInstance instance = skill.createDefaultInstance();
        instance.deserialize(nbt);
        return instance;
    }

    // hooks, forwarded to the skill
    public boolean canInteractSkill(LivingEntity entity) { return skill.canInteractSkill(this, entity); }
    public boolean canBeToggled(LivingEntity entity) { return skill.canBeToggled(this, entity); }
    public boolean canTick(LivingEntity entity) { return skill.canTick(this, entity); }
    public boolean canIgnoreCoolDown(LivingEntity entity, int mode) { return skill.canIgnoreCoolDown(this, entity, mode); }
    public void onLearnSkill(LivingEntity entity) { skill.onLearnSkill(this, entity); }
    public void onForgetSkill(LivingEntity entity) { skill.onForgetSkill(this, entity); }
    public void onSkillMastered(LivingEntity entity) { skill.onSkillMastered(this, entity); }
    public void onToggleOn(LivingEntity entity) { skill.onToggleOn(this, entity); }
    public void onToggleOff(LivingEntity entity) { skill.onToggleOff(this, entity); }
    public void onTick(LivingEntity entity) { skill.onTick(this, entity); }
    public void onPressed(LivingEntity entity, int keyNumber, int mode) { skill.onPressed(this, entity, keyNumber, mode); }
    public boolean onHeld(LivingEntity entity, int heldTicks, int mode) { return skill.onHeld(this, entity, heldTicks, mode); }
    public void onRelease(LivingEntity entity, int heldTicks, int keyNumber, int mode) { skill.onRelease(this, entity, heldTicks, keyNumber, mode); }
    public boolean canScroll(LivingEntity entity, int mode) { return skill.canScroll(this, entity, mode); }
    public void onScroll(LivingEntity entity, double delta, int mode) { skill.onScroll(this, entity, delta, mode); }
    public void addHeldAttributeModifiers(LivingEntity entity, int mode) { skill.addHeldAttributeModifiers(this, entity, mode); }
    public void removeAttributeModifiers(LivingEntity entity, int mode) { skill.removeAttributeModifiers(this, entity, mode); }
    public boolean onBeingDamaged(LivingEntity entity, DamageSource source, float amount) {
        return skill.onBeingDamaged(this, entity, source, amount) && skill.onBeingDamaged(this, entity, source, Changeable.of(amount));
    }
    public void onPostBeingDamaged(LivingEntity entity, DamageSource source, float amount) { skill.onPostBeingDamaged(this, entity, source, amount); }
    public boolean onTakenDamage(LivingEntity entity, DamageSource source, Changeable<Float> amount) { return skill.onTakenDamage(this, entity, source, amount); }
    public boolean onDamageEntity(LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> amount) { return skill.onDamageEntity(this, entity, target, source, amount); }
    public boolean onTouchEntity(LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> amount) { return skill.onTouchEntity(this, entity, target, source, amount); }
    public boolean onDeath(LivingEntity entity, DamageSource source) { return skill.onDeath(this, entity, source); }
    public void onRespawn(ServerPlayer entity, boolean conqueredEnd) { skill.onRespawn(this, entity, conqueredEnd); }
    public boolean onEffectAdded(LivingEntity entity, @Nullable Entity source, Changeable<MobEffectInstance> effect) { return skill.onEffectAdded(this, entity, source, effect); }
    public void onProjectileHit(LivingEntity entity, EntityHitResult hitResult, Projectile projectile,
                                Changeable<ProjectileDeflection> deflection, Changeable<EntityEvents.ProjectileHitResult> result) {
        skill.onProjectileHit(this, entity, hitResult, projectile, deflection, result);
    }
}
