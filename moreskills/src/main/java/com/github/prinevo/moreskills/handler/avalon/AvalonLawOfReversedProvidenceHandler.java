/*
 * Turns enemy power back on them through two routes. A global damage listener reflects hits on the
 * owner, and every fifth tick the tick method redirects enemy magic projectiles and weakens
 * enemies in range. Static sets keyed by the owner's UUID track which enemies have had their
 * positive effects halved (SEEN) and which carry the attack-damage modifier (AFFECTED). Enemies
 * that leave range lose the modifier and drop out of both sets, so their effects are halved again
 * if they come back. init must be called to register the listener, onActivate resets the sets, and
 * onDeactivate clears the modifier and drops them.
 */
package com.github.prinevo.moreskills.handler.avalon;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.net.msg.AvalonLawReversedProvidenceVfxPayload;
import com.github.prinevo.moreskills.registry.skill.AllSkills;
import com.github.prinevo.moreskills.support.RoyalSkillSupport;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.data.TensuraSkillTags;
import io.github.manasmods.tensura.entity.TensuraProjectile;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.AttributeHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class AvalonLawOfReversedProvidenceHandler implements AvalonLawHandler {
    private static final ResourceLocation REVERSED_STRENGTH = RoyalSkillSupport.id("avalon_reversed_strength");
    /**
     * Persistent-data key holding the game time up to which the curse damage below keeps firing.
     */
    private static final String WITHER_UNTIL = "AvalonReversedWitherUntil";
    /**
     * Enemies whose positive effects were already halved during their current stay in range.
     */
    private static final Map<UUID, Set<UUID>> SEEN = new HashMap<>();
    /**
     * Enemies given the attack-damage modifier that have not yet had it removed.
     */
    private static final Map<UUID, Set<UUID>> AFFECTED = new HashMap<>();
    /**
     * Set only around the reflected hurt call. Damage events raised by that call see it and
     * return, so a reflection never triggers another reflection, even between two owners who both
     * have the law.
     */
    private static final ThreadLocal<Boolean> REFLECTING = ThreadLocal.withInitial(() -> false);
    /**
     * Makes repeated init calls register the listener only once.
     */
    private static boolean initialized;

    public static void init() {
        if (initialized) return;
        initialized = true;
        // Reflects damage taken by the law's owner back to the attacker; REFLECTING prevents recursion.
        TensuraEntityEvents.LIVING_POST_DAMAGE.register((owner, source, amount) -> {
            if (REFLECTING.get()) return;
            if (!AvalonRoyalLawsHandler.isLawActive(owner, 6)) return;
            Entity raw = source.getEntity();
            if (!(raw instanceof LivingEntity enemy) || !RoyalSkillSupport.validEnemy(owner, enemy)) return;
            // The reflected hit's damage source is built from the owner's Avalon skill instance,
            // so nothing is reflected if the owner lacks that skill.
            var skill = SkillAPI.getSkillsFrom(owner).getSkill(AllSkills.AVALON_GOD_OF_ETERNAL_KINGDOM.get());
            if (skill.isEmpty()) return;
            try {
                REFLECTING.set(true);
                // Resetting the hurt cooldown keeps the enemy's recent-hit immunity from
                // swallowing the reflected damage.
                enemy.invulnerableTime = 0;
                // Reflects 2.5 times the damage taken, so a 10-point hit returns 25.
                enemy.hurt(RoyalSkillSupport.source(owner, skill.get(), 2, TensuraDamageTypes.REFLECTED), amount * 2.5F);
            } finally { REFLECTING.set(false); }
        });
    }

    @Override public String name() { return "Law of Reversed Providence"; }
    @Override public void sendVfx(ServerLevel server, LivingEntity owner, float radius, int duration, int lawId) {
        AvalonLawReversedProvidenceVfxPayload.send(server, owner, null, owner.position(), owner.position(), radius, duration, lawId);
    }

    @Override public void onActivate(ManasSkillInstance instance, LivingEntity owner) { SEEN.put(owner.getUUID(), new HashSet<>()); AFFECTED.put(owner.getUUID(), new HashSet<>()); }

    @Override
    public void tick(ManasSkillInstance instance, LivingEntity owner) {
        // Runs on every fifth tick, four times a second at 20 ticks per second.
        if (owner.tickCount % 5 != 0) return;
        double radius = MoreSkillsConfigs.GRAND.avalon.royalLawRadius.get();
        // This may be null, and then each projectile is sent back at its own caster.
        LivingEntity preferred = RoyalSkillSupport.lookTarget(owner, radius);
        AABB box = owner.getBoundingBox().inflate(radius);
        // Hostile magic projectiles are taken over and sent at the looked-at target, or back at their caster.
        for (Projectile projectile : owner.level().getEntitiesOfClass(Projectile.class, box)) {
            if (!(projectile instanceof TensuraProjectile tensuraProjectile)) continue;
            // Only Tensura projectiles whose skill has the MAGIC tag are redirected. Projectiles
            // with no skill are left alone.
            if (tensuraProjectile.getSkill() == null || !tensuraProjectile.getSkill().is(TensuraSkillTags.MAGIC)) continue;
            Entity projectileOwner = projectile.getOwner();
            if (!(projectileOwner instanceof LivingEntity enemy) || !RoyalSkillSupport.validEnemy(owner, enemy)) continue;
            LivingEntity target = preferred != null ? preferred : enemy;
            // Unit vector from the projectile to the middle of the target's height.
            Vec3 aim = target.position().add(0, target.getBbHeight() * 0.5D, 0).subtract(projectile.position()).normalize();
            // Faster projectiles keep their speed and slower ones are raised to 1.5. For example,
            // 0.8 becomes 1.5 and 2.2 stays 2.2.
            double speed = Math.max(1.5D, projectile.getDeltaMovement().length());
            projectile.setOwner(owner);
            projectile.setDeltaMovement(aim.scale(speed));
            // Marks the velocity change so the new motion is sent to clients.
            projectile.hurtMarked = true;
        }

        Set<UUID> seen = SEEN.computeIfAbsent(owner.getUUID(), ignored -> new HashSet<>());
        Set<UUID> affected = AFFECTED.computeIfAbsent(owner.getUUID(), ignored -> new HashSet<>());
        Set<UUID> current = new HashSet<>();
        for (LivingEntity enemy : RoyalSkillSupport.enemiesInRange(owner, radius)) {
            current.add(enemy.getUUID());
            affected.add(enemy.getUUID());
            // add returns true only the first time during a stay in range, so effects are halved
            // once per entry, not on every pass.
            if (seen.add(enemy.getUUID())) halvePositiveEffects(enemy);
            // The return value is ignored, and the strip is simply repeated on every pass.
            stripStrengthBoost(enemy);
            boolean removedRegen = stripRegeneration(enemy);
            // ADD_MULTIPLIED_TOTAL with -0.5 halves the final attack damage, for example 8 to 4.
            AttributeHelper.addPermanentAttribute(enemy, Attributes.ATTACK_DAMAGE, REVERSED_STRENGTH, -0.50D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
            if (removedRegen) {
                // Opens or extends a 120-tick curse window each time a regeneration-type effect is
                // stripped.
                enemy.getPersistentData().putLong(WITHER_UNTIL, enemy.level().getGameTime() + 120L);
                RoyalSkillSupport.applyEffect(enemy, owner, TensuraMobEffects.getReference(TensuraMobEffects.BLACK_BURN), 120, 1);
            }
            // Damage lands while the window is open, but only on owner ticks divisible by 20,
            // which is every fourth pass. It deals 4% of max health with a floor of 4, so 50
            // health takes 4 and 300 health takes 12.
            if (enemy.getPersistentData().getLong(WITHER_UNTIL) >= enemy.level().getGameTime() && owner.tickCount % 20 == 0) {
                enemy.invulnerableTime = 0;
                enemy.hurt(RoyalSkillSupport.source(owner, instance, 2, TensuraDamageTypes.CURSE), Math.max(4.0F, enemy.getMaxHealth() * 0.04F));
            }
        }
        if (owner.level() instanceof ServerLevel level) {
            // The loop iterates a copy because both sets are edited inside it. Enemies that are
            // not loaded stay tracked.
            for (UUID uuid : Set.copyOf(affected)) {
                if (current.contains(uuid)) continue;
                Entity found = null;
                for (ServerLevel any : level.getServer().getAllLevels()) if ((found = any.getEntity(uuid)) != null) break;
                // Entities not loaded right now stay tracked so the modifier can be removed once they are back.
                if (!(found instanceof LivingEntity entity)) continue;
                AttributeHelper.removeAttribute(entity, Attributes.ATTACK_DAMAGE, REVERSED_STRENGTH);
                // Dropping the enemy from seen lets its effects be halved again if it returns.
                affected.remove(uuid); seen.remove(uuid);
            }
        }
    }

    /**
     * Removes STRENGTHEN plus any effect whose registry path contains "strength", in any
     * namespace.
     */
    private static boolean stripStrengthBoost(LivingEntity enemy) {
        boolean removed = false;
        for (MobEffectInstance effect : List.copyOf(enemy.getActiveEffects())) {
            // Effects without a registry key give null and can then only match by equality with
            // STRENGTHEN.
            ResourceLocation key = effect.getEffect().unwrapKey().map(k -> k.location()).orElse(null);
            if (effect.getEffect().equals(TensuraMobEffects.getReference(TensuraMobEffects.STRENGTHEN)) || key != null && key.getPath().contains("strength")) {
                enemy.removeEffect(effect.getEffect()); removed = true;
            }
        }
        return removed;
    }

    /**
     * Removes effects whose registry path contains regeneration, healthcare or restoration, and
     * reports whether any were removed.
     */
    private static boolean stripRegeneration(LivingEntity enemy) {
        boolean removed = false;
        for (MobEffectInstance effect : List.copyOf(enemy.getActiveEffects())) {
            ResourceLocation key = effect.getEffect().unwrapKey().map(k -> k.location()).orElse(null);
            if (key == null) continue;
            String path = key.getPath();
            if (path.contains("regeneration") || path.contains("healthcare") || path.contains("restoration")) { enemy.removeEffect(effect.getEffect()); removed = true; }
        }
        return removed;
    }

    /**
     * Only beneficial, finite effects are affected. Each is re-added with half its remaining
     * duration and the same amplifier and display flags, for example 300 ticks to 150, and 1 stays
     * 1 because of the floor.
     */
    private static void halvePositiveEffects(LivingEntity enemy) {
        for (MobEffectInstance effect : List.copyOf(enemy.getActiveEffects())) {
            if (effect.getEffect().value().getCategory() != MobEffectCategory.BENEFICIAL) continue;
            if (effect.isInfiniteDuration()) continue;
            int duration = Math.max(1, effect.getDuration() / 2);
            enemy.removeEffect(effect.getEffect());
            enemy.addEffect(new MobEffectInstance(effect.getEffect(), duration, effect.getAmplifier(), effect.isAmbient(), effect.isVisible(), effect.showIcon()));
        }
    }

    @Override public void onDeactivate(ManasSkillInstance instance, LivingEntity owner) {
        if (owner.level() instanceof ServerLevel level) {
            // Searches every loaded level for each tracked enemy and removes its modifier before
            // the sets are dropped.
            for (UUID uuid : AFFECTED.getOrDefault(owner.getUUID(), Set.of())) for (ServerLevel any : level.getServer().getAllLevels()) if (any.getEntity(uuid) instanceof LivingEntity entity) AttributeHelper.removeAttribute(entity, Attributes.ATTACK_DAMAGE, REVERSED_STRENGTH);
        }
        SEEN.remove(owner.getUUID()); AFFECTED.remove(owner.getUUID());
    }
}
