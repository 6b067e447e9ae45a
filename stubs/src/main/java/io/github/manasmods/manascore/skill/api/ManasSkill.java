// Stand-in for ManasCore's ManasSkill (io.github.manasmods.manascore.skill.api): a skill type with the hooks the skill
// storage calls (key press/hold/release, tick, toggle, learn/forget, damage and death). Defaults do nothing / allow.
package io.github.manasmods.manascore.skill.api;

import io.github.manasmods.manascore.network.api.util.Changeable;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileDeflection;
import net.minecraft.world.phys.EntityHitResult;
import org.jetbrains.annotations.Nullable;

public class ManasSkill {
    public ManasSkill() {}

    public ManasSkillInstance createDefaultInstance() { return new ManasSkillInstance(this); }

    @Nullable
    public ResourceLocation getRegistryName() { return SkillAPI.getSkillRegistry().getId(this); }

    public MutableComponent getName() {
        ResourceLocation id = getRegistryName();
        return id == null ? Component.literal(getClass().getSimpleName()) : Component.translatable(id.getNamespace() + ".skill." + id.getPath());
    }

    public MutableComponent getChatDisplayName(boolean withDescription) { return getName().copy(); }

    @Nullable
    public ResourceLocation getSkillIcon() {
        ResourceLocation id = getRegistryName();
        return id == null ? null : ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "icons/skills/" + id.getPath() + ".png");
    }

    public MutableComponent getSkillDescription() {
        ResourceLocation id = getRegistryName();
        return Component.translatable(id == null ? "" : id.getNamespace() + ".skill." + id.getPath() + ".description");
    }

    public int getMaxMastery() { return 100; }
    public int getModes(ManasSkillInstance instance) { return 1; }

    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        int modes = Math.max(1, instance.getModes());
        return reverse ? (mode - 1 + modes) % modes : (mode + 1) % modes;
    }

    public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity entity) { return 72000; }

    public boolean canBeLearned(LivingEntity entity) { return true; }
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) { return false; }
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) { return false; }
    public boolean canInteractSkill(ManasSkillInstance instance, LivingEntity entity) { return true; }
    public boolean canIgnoreCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) { return false; }
    public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int mode) { return false; }

    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {}
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {}
    public void onSkillMastered(ManasSkillInstance instance, LivingEntity entity) {}
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {}
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {}
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {}
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {}
    /** Called each tick while the key is held; return false to end the hold. */
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) { return false; }
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {}
    public void onScroll(ManasSkillInstance instance, LivingEntity entity, double delta, int mode) {}
    /** Attribute modifiers a skill adds while its key is held (none by default). */
    public void addHeldAttributeModifiers(ManasSkillInstance instance, LivingEntity entity, int mode) {}
    public void removeAttributeModifiers(ManasSkillInstance instance, LivingEntity entity, int mode) {}

    /** Return false to cancel the damage. */
    public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity entity, DamageSource source, float amount) { return true; }
    /** The same hook with the amount a skill may change; called right after the plain one. */
    public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) { return true; }
    public void onPostBeingDamaged(ManasSkillInstance instance, LivingEntity entity, DamageSource source, float amount) {}
    /** Return false to cancel the damage; may change the amount. */
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) { return true; }
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> amount) { return true; }
    public boolean onTouchEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> amount) { return true; }
    /** Return false to prevent the death. */
    public boolean onDeath(ManasSkillInstance instance, LivingEntity entity, DamageSource source) { return true; }
    public void onRespawn(ManasSkillInstance instance, ServerPlayer entity, boolean conqueredEnd) {}
    public boolean onEffectAdded(ManasSkillInstance instance, LivingEntity entity, @Nullable Entity source, Changeable<MobEffectInstance> effect) { return true; }
    public void onProjectileHit(ManasSkillInstance instance, LivingEntity entity, EntityHitResult hitResult, Projectile projectile,
                                Changeable<ProjectileDeflection> deflection, Changeable<EntityEvents.ProjectileHitResult> result) {}
}
