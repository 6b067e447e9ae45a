/*
 * Runs the Sanctuary mode, a fixed zone that heals allies and damages others over time. activate
 * stores an "active" flag, an expiry game time and the caster's position in the skill instance's
 * tag, then sends the opening visual, sets the cooldown and grants mastery. tick reads those same
 * keys back, so it does nothing until activate has run. While the zone lasts, tick pulses healing,
 * energy restoration, effect cleansing and holy area damage, and it clears the flag once game time
 * passes the expiry.
 */
package com.github.prinevo.moreskills.handler.avalon;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.net.msg.AvalonSovereignSanctuaryVfxPayload;
import com.github.prinevo.moreskills.support.RoyalSkillSupport;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class AvalonSovereignSanctuaryHandler implements AvalonSovereignModeHandler {
    /**
     * Tag keys written by activate and read by tick; both methods must use the same names for the
     * zone to work.
     */
    private static final String ACTIVE = "AvalonSovereignSanctuaryActive";
    private static final String UNTIL = "AvalonSovereignSanctuaryUntil";
    private static final String X = "AvalonSovereignSanctuaryX";
    private static final String Y = "AvalonSovereignSanctuaryY";
    private static final String Z = "AvalonSovereignSanctuaryZ";

    @Override
    public String name() {
        return "Sanctuary";
    }

    @Override
    public double magiculeCost(LivingEntity entity, ManasSkillInstance instance) {
        return MoreSkillsConfigs.GRAND.avalon.sanctuaryCost.get();
    }

    @Override
    public void activate(ManasSkillInstance instance, LivingEntity entity, int topMode) {
        // On the client, or when the energy check fails, the method returns before writing any
        // tag, cooldown or mastery.
        if (!(entity.level() instanceof ServerLevel level) || EnergyHelper.isOutOfEnergy(entity, instance, topMode)) return;
        var pos = entity.position();
        CompoundTag tag = instance.getOrCreateTag();
        tag.putBoolean(ACTIVE, true);
        // Worked example: at game time 1000 with a configured duration of 200, UNTIL is 1200.
        tag.putLong(UNTIL, level.getGameTime() + MoreSkillsConfigs.GRAND.avalon.sanctuaryDurationTicks.get());
        // The center is fixed where the caster stood at activation, so the zone stays put if the
        // caster walks away.
        tag.putDouble(X, pos.x);
        tag.putDouble(Y, pos.y);
        tag.putDouble(Z, pos.z);
        instance.markDirty();
        AvalonSovereignSanctuaryVfxPayload.send(level, entity, null, pos, pos, MoreSkillsConfigs.GRAND.avalon.sanctuaryRadius.get().floatValue(),
                MoreSkillsConfigs.GRAND.avalon.sanctuaryDurationTicks.get(), 0);
        level.playSound(null, entity.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 4.0F, 1.55F);
        // The cooldown is a fixed 500, not a config value, and is set only after activation
        // succeeds.
        instance.setCoolDown(500, topMode);
        instance.addMasteryPoint(entity);
    }

    @Override
    public void tick(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.getBoolean(ACTIVE)) return;
        // The check is strict, so with UNTIL at 1200 a pulse can still fire at tick 1200, and the
        // zone ends at 1201.
        if (level.getGameTime() > tag.getLong(UNTIL)) {
            // Only the flag is removed; the stale expiry and coordinates stay until the next
            // activate overwrites them.
            tag.remove(ACTIVE);
            instance.markDirty();
            return;
        }
        // Pulse twice per second.
        if (entity.tickCount % 10 != 0) return;
        var center = new Vec3(tag.getDouble(X), tag.getDouble(Y), tag.getDouble(Z));
        double radius = MoreSkillsConfigs.GRAND.avalon.sanctuaryRadius.get();
        // The box query is a cube around the center, so the distance check below trims it to a
        // sphere; with radius 8, an ally at offset (6, 0, 6) has a squared distance of 72, which
        // is above 64, so it is skipped.
        for (var ally : level.getEntitiesOfClass(LivingEntity.class, new AABB(center, center).inflate(radius),
                living -> RoyalSkillSupport.isAlly(entity, living))) {
            if (ally.position().distanceToSqr(center) > radius * radius) continue;
            // This heals 5% of maximum health per pulse, or about 10% per second at two pulses.
            ally.heal(ally.getMaxHealth() * 0.05F);
            RoyalSkillSupport.restoreEnergyPercent(ally, 0.025, 0.025);
            RoyalSkillSupport.removeHarmfulEffects(ally);
        }
        float damage = MoreSkillsConfigs.GRAND.avalon.sanctuaryDamage.get().floatValue();
        RoyalSkillSupport.damageArea(entity, instance, 3, center, radius, damage, TensuraDamageTypes.HOLY_DAMAGE);
        // Refreshes the visual at the stored center on each pulse.
        AvalonSovereignSanctuaryVfxPayload.send(level, entity, null, center, center, (float) radius, 24, 1);
    }
}
