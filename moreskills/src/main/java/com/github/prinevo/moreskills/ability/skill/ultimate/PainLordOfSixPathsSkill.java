/*
 * Defines a toggleable ultimate skill with five pressable modes: a charged line or area push, a
 * pull, a set of six selectable sub-abilities, a launch-then-slam strike, and a planetary attack
 * run by PainPlanetaryDevastationHandler. Toggling it on also adds a fixed set of attribute
 * modifiers and a no-fly aura. State for each instance lives in its CompoundTag under keys such as
 * AlmightyPushCharge, PathIndex, PretaShieldTicks and RuptureTarget, and canTick keeps onTick
 * running while any of them is live, so delayed effects can finish after the key is let go. The
 * push needs three calls in order: onPressed starts the charge and hover, onHeld stores the
 * charge, and onRelease fires it. Forced movement goes through forceMove and enemy selection
 * through validEnemy.
 */
package com.github.prinevo.moreskills.ability.skill.ultimate;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.handler.PainFlightSuppressionHandler;
import com.github.prinevo.moreskills.handler.PainPlanetaryDevastationHandler;
import com.github.prinevo.moreskills.net.msg.PainSixPathsVfxPayload;
import com.github.prinevo.moreskills.util.SkillObtainmentHelper;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.particle.TensuraParticleUtils;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.entity.MonsterEntityTypes;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.AttributeHelper;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

public class PainLordOfSixPathsSkill extends Skill {

    /**
     * Config section read on every use, so the costs, ranges and cooldowns below follow the
     * current config values rather than values captured at construction.
     */
    private static final MoreSkillsConfigs.PainLordOfSixPaths CONFIG = MoreSkillsConfigs.GRAND.painLordOfSixPaths;

    /**
     * Attribute modifier ids; onToggleOn adds a modifier under each id and removeToggleAttributes
     * removes by the same id, so the two lists must stay in step when one is added or renamed.
     */
    private static final ResourceLocation PAIN_KNOCKBACK = ResourceLocation.fromNamespaceAndPath("tensuramoreskills",
            "pain_six_paths_knockback");
    private static final ResourceLocation PAIN_SPEED = ResourceLocation.fromNamespaceAndPath("tensuramoreskills",
            "pain_six_paths_speed");
    private static final ResourceLocation PAIN_ATTACK = ResourceLocation.fromNamespaceAndPath("tensuramoreskills",
            "pain_six_paths_attack");
    private static final ResourceLocation PAIN_CHANT = ResourceLocation.fromNamespaceAndPath("tensuramoreskills",
            "pain_six_paths_chant");
    private static final ResourceLocation PAIN_PRESENCE = ResourceLocation.fromNamespaceAndPath("tensuramoreskills",
            "pain_six_paths_presence");
    private static final ResourceLocation PAIN_PRESENCE_RADIUS = ResourceLocation.fromNamespaceAndPath(
            "tensuramoreskills", "pain_six_paths_presence_radius");

    /**
     * Ids for the dodge modifiers added while toggled; removal matches on these exact ids.
     */
    private static final ResourceLocation PAIN_PROJECTILE_DODGE = ResourceLocation.fromNamespaceAndPath(
            "tensuramoreskills", "pain_six_paths_projectile_dodge");
    private static final ResourceLocation PAIN_MELEE_DODGE = ResourceLocation.fromNamespaceAndPath(
            "tensuramoreskills", "pain_six_paths_melee_dodge");
    private static final ResourceLocation PAIN_DODGE_STRENGTH = ResourceLocation.fromNamespaceAndPath(
            "tensuramoreskills", "pain_six_paths_dodge_strength");
    private static final ResourceLocation PAIN_DODGE_INVULN = ResourceLocation.fromNamespaceAndPath(
            "tensuramoreskills", "pain_six_paths_dodge_invulnerability");
    private static final ResourceLocation PAIN_DODGE_NEGATE = ResourceLocation.fromNamespaceAndPath(
            "tensuramoreskills", "pain_six_paths_dodge_negate");

    /**
     * Ids for the degradation and gravity modifiers; the first two take mastery-dependent amounts
     * in onToggleOn.
     */
    private static final ResourceLocation PAIN_RESIST_DEGRADE = ResourceLocation.fromNamespaceAndPath(
            "tensuramoreskills", "pain_six_paths_resistance_degradation");
    private static final ResourceLocation PAIN_LAW_DEGRADE = ResourceLocation.fromNamespaceAndPath(
            "tensuramoreskills", "pain_six_paths_law_degradation");
    private static final ResourceLocation PAIN_GRAVITY_BOOST = ResourceLocation.fromNamespaceAndPath(
            "tensuramoreskills", "pain_six_paths_gravity_boost");

    public PainLordOfSixPathsSkill() {
        super(SkillType.ULTIMATE);
        // Runs on every construction of the skill, before any instance exists.
        PainFlightSuppressionHandler.init();
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return CONFIG.acquirementMagiculeCost.get();
    }

    @Override
    public int getAcquirementMastery(LivingEntity entity) {
        return CONFIG.acquirementMastery.get();
    }

    @Override
    public int getMaxMastery() {
        return CONFIG.maxMastery.get();
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // All three checks must pass: the shared obtainment helper (magicule cost plus the
        // configured prerequisite skill, mastered if the config asks), possession of Gravity
        // Manipulation, and the new EP reaching requiredEp.
        boolean main = SkillObtainmentHelper.canAcquire(entity, CONFIG.acquirementMagiculeCost.get(),
                CONFIG.requiredSkillId.get(), CONFIG.requiredSkillMustBeMastered.get());
        boolean gravity = SkillAPI.getSkillsFrom(entity).getSkill(ExtraSkills.GRAVITY_MANIPULATION.get()).isPresent();
        return main && gravity && newEP >= CONFIG.requiredEp.get();
    }

    @Override
    public @NotNull ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("tensuramoreskills",
                "textures/skill/ultimate/pain.png");
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 5;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Wraps within 0..4: forward from 4 gives 0, reverse from 0 gives 4, otherwise the mode
        // moves by one.
        return reverse ? mode == 0 ? 4 : mode - 1 : mode == 4 ? 0 : mode + 1;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Mode indexes here must match the branches in getMagiculeCost and onPressed; out-of-range
        // modes fall back to the parent id.
        return switch (mode) {
            case 0 -> "pain_lord_of_six_paths.almighty_push";
            case 1 -> "pain_lord_of_six_paths.universal_pull";
            case 2 -> "pain_lord_of_six_paths.six_paths";
            case 3 -> "pain_lord_of_six_paths.heavenly_rupture";
            case 4 -> "pain_lord_of_six_paths.planetary_devastation";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 0 -> CONFIG.almightyPushCost.get();
            case 1 -> CONFIG.universalPullCost.get();
            // The six-paths cost follows the currently selected path, so cycling the path with
            // shift changes what the next use charges.
            case 2 -> pathCost(getPath(instance));
            case 3 -> CONFIG.heavenlyRuptureCost.get();
            case 4 -> CONFIG.planetaryDevastationCost.get();
            default -> 0.0;
        };
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        // Any one of these keeps ticking alive, so a shield, a pending rupture slam, a hover or
        // leftover push debris still advances after the skill is toggled off.
        return tag.getBoolean("PlanetaryDevastationActive")
                || tag.getBoolean("AlmightyPushFlight")
                || tag.getInt("PretaShieldTicks") > 0
                || tag.hasUUID("RuptureTarget")
                || instance.isToggled()
                || PainPlanetaryDevastationHandler.hasPushDebris(entity);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();

        // Timed effects run first, before the early return for an untoggled skill, so they keep
        // progressing whether or not the passive is on.
        if (tag.getBoolean("PlanetaryDevastationActive")) {
            PainPlanetaryDevastationHandler.tick(entity, instance, this);
        }

        // Advances any lingering debris left by Almighty Push.
        if (PainPlanetaryDevastationHandler.hasPushDebris(entity)) {
            PainPlanetaryDevastationHandler.tickPushDebris(entity);
        }

        // Both helpers return at once when their tag keys are absent, so calling them every tick
        // is cheap.
        tickHeavenlyRupture(instance, entity);
        tickPretaShield(instance, entity);
        if (tag.getBoolean("AlmightyPushFlight")) {
            tickAlmightyPushHover(instance, entity);
        }
        if (!instance.isToggled()) {
            return;
        }

        // The no-fly aura is re-asserted every tick while toggled; only the steps below are
        // throttled.
        PainFlightSuppressionHandler.startNoFlyAura(entity);
        // passiveRefreshTicks is used as a modulus and must be positive; with 20, for example, the
        // fall reset and projectile deflection run on every twentieth entity tick.
        if (entity.tickCount % CONFIG.passiveRefreshTicks.get() != 0) {
            return;
        }

        if (entity instanceof Player player) {
            player.resetFallDistance();
        }

        // Mastered holders deflect nearby foreign projectiles at the Preta speed without absorbing
        // them.
        if (instance.isMastered(entity)) {
            rejectProjectiles(entity, CONFIG.pathPretaRadius.get(), CONFIG.pathPretaProjectileSpeed.get(), false);
        }
    }

    @Override
    public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity entity, DamageSource source,
            float amount) {
        CompoundTag tag = instance.getOrCreateTag();
        // Shield check runs before the toggle check so an active shield works even when the
        // passive is off.
        if (tag.getInt("PretaShieldTicks") > 0) {
            long endTick = tag.getLong("PretaShieldEndTick");
            // The end tick guards against a stale counter: if game time has passed it, the shield
            // keys are cleared and the hit falls through to the toggle rules below.
            if (endTick > 0L && entity.level().getGameTime() > endTick) {
                tag.remove("PretaShieldTicks");
                tag.remove("PretaShieldEndTick");
                instance.markDirty();
            } else if (source.getDirectEntity() instanceof Projectile || source.getDirectEntity() instanceof AbstractArrow) {
                double gain = Math.max(CONFIG.pathPretaMinAbsorbGain.get(),
                        amount * CONFIG.pathPretaDamageToMagiculeRatio.get());
                EnergyHelper.gainMagicule(entity, gain, EnergyHelper.GainType.NORMAL);
                entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                        TensuraSoundEvents.ENERGY_DRAIN.get(), SoundSource.PLAYERS, 0.8F, 0.55F);
                TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.REVERSE_PORTAL, 1.0);
                return false;
            }
        }
        // With the passive off, everything not absorbed above goes through unchanged.
        if (!instance.isToggled()) {
            return true;
        }
        // While toggled, fall damage is negated, then projectile and arrow hits; every other
        // source returns true.
        if (source.is(DamageTypeTags.IS_FALL)) {
            return false;
        }
        Entity direct = source.getDirectEntity();
        return !(direct instanceof AbstractArrow) && !(direct instanceof Projectile);
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // Fourteen modifiers, each under its own id so removeToggleAttributes can strip them one
        // by one.
        AttributeHelper.addPermanentAttribute(entity, Attributes.KNOCKBACK_RESISTANCE, PAIN_KNOCKBACK, 1.0, AttributeModifier.Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(entity, Attributes.MOVEMENT_SPEED, PAIN_SPEED, 0.18, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        AttributeHelper.addPermanentAttribute(entity, Attributes.ATTACK_DAMAGE, PAIN_ATTACK, 0.25, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        AttributeHelper.addPermanentAttribute(entity, TensuraAttributes.CHANT_SPEED, PAIN_CHANT, 1.0, AttributeModifier.Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(entity, TensuraAttributes.PRESENCE_SENSE, PAIN_PRESENCE, 3.0, AttributeModifier.Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(entity, TensuraAttributes.PRESENCE_SENSE_RADIUS, PAIN_PRESENCE_RADIUS, 48.0, AttributeModifier.Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(entity, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, PAIN_PROJECTILE_DODGE, 100.0, AttributeModifier.Operation.ADD_VALUE);
        // Mastery is read only here, so a holder who masters the skill while it is on keeps the
        // lower melee dodge, resistance and law values until toggled off and on.
        AttributeHelper.addPermanentAttribute(entity, TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, PAIN_MELEE_DODGE, instance.isMastered(entity) ? 45.0 : 25.0, AttributeModifier.Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(entity, TensuraAttributes.DODGE_STRENGTH, PAIN_DODGE_STRENGTH, 1.0, AttributeModifier.Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(entity, TensuraAttributes.DODGE_INVULNERABILITY, PAIN_DODGE_INVULN, 12.0, AttributeModifier.Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(entity, TensuraAttributes.DODGE_NEGATE_CHANCE, PAIN_DODGE_NEGATE, 100.0, AttributeModifier.Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(entity, TensuraAttributes.RESISTANCE_DEGRADATION, PAIN_RESIST_DEGRADE, instance.isMastered(entity) ? 2.0 : 1.0, AttributeModifier.Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(entity, TensuraAttributes.LAW_DEGRADATION, PAIN_LAW_DEGRADE, instance.isMastered(entity) ? 1.0 : 0.0, AttributeModifier.Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(entity, TensuraAttributes.GRAVITY_BOOST, PAIN_GRAVITY_BOOST, 0.75, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        // Started immediately so the aura is up before the first throttled tick.
        PainFlightSuppressionHandler.startNoFlyAura(entity);
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable(
                            "tensuramoreskills.skill.pain_lord_of_six_paths.toggle_on")
                    .withStyle(ChatFormatting.DARK_PURPLE), true);
        }
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        // Attributes are removed before the aura is stopped; the shield, rupture and hover keep
        // their own tag state and are not touched here.
        removeToggleAttributes(entity);
        PainFlightSuppressionHandler.stopNoFlyAura(entity);
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable(
                            "tensuramoreskills.skill.pain_lord_of_six_paths.toggle_off")
                    .withStyle(ChatFormatting.GRAY), true);
        }
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Pressing mode 0 only starts the charge and hover; the push itself fires from onRelease,
        // and energy is checked only then.
        if (mode == 0) {
            beginAlmightyPush(instance, entity);
            return;
        }

        switch (mode) {
            case 1 -> universalPull(instance, entity, mode);
            case 2 -> {
                // Sneaking switches the six-paths press from using the current path to selecting
                // the next one, which costs nothing and sets no cooldown.
                if (entity.isShiftKeyDown()) {
                    cyclePath(instance, entity);
                } else {
                    usePath(instance, entity, mode);
                }
            }
            case 3 -> heavenlyRupture(instance, entity, mode);
            case 4 -> {
                // Sneaking in mode 4 hands off to the handler's drop instead of starting a new
                // devastation.
                if (entity.isShiftKeyDown()) {
                    PainPlanetaryDevastationHandler.drop(entity, instance, this);
                } else {
                    planetaryDevastation(instance, entity, mode);
                }
            }
            default -> {
            }
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Only the push mode charges; returning false for other modes leaves hold handling unused.
        if (mode != 0) {
            return false;
        }
        // While on cooldown, holding does nothing unless the instance may ignore it.
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(entity, mode)) {
            return false;
        }

        int maxTicks = CONFIG.almightyPushMaxChargeTicks.get();
        // The stored charge is clamped to [0, almightyPushMaxChargeTicks]; onRelease reads it back
        // as a fallback for heldTicks.
        int clamped = Mth.clamp(heldTicks, 0, maxTicks);
        CompoundTag tag = instance.getOrCreateTag();
        tag.putInt("AlmightyPushCharge", clamped);
        tag.putBoolean("AlmightyPushFlight", true);
        instance.markDirty();
        // Hover is re-enabled on every held tick, so it stays on even if something cleared it
        // mid-charge.
        enableFlight(entity, tag);

        // Progress message every 20 ticks, about once a second, showing chargeRatio as a percent,
        // e.g. 100 of 200 max ticks shows 50.0.
        if (entity instanceof Player player && heldTicks % 20 == 0) {
            player.displayClientMessage(Component.translatable(
                            "tensuramoreskills.skill.pain_lord_of_six_paths.charge", String.format("%.1f", chargeRatio(clamped) * 100.0))
                    .setStyle(Style.EMPTY.withColor(ChatFormatting.DARK_PURPLE)), true);
        }
        // almightyPushChargeParticleIntervalTicks must be positive since it is a modulus.
        if (heldTicks % CONFIG.almightyPushChargeParticleIntervalTicks.get() == 0) {
            spawnAlmightyChargeParticles(entity, chargeRatio(clamped));
        }
        // One mastery point per masteryHoldTick held ticks; heldTicks 0 is skipped so the first
        // tick never awards one.
        if (heldTicks > 0 && heldTicks % BASE_CONFIG.Mastery.masteryHoldTick == 0) {
            instance.addMasteryPoint(entity);
        }
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (mode != 0) {
            return;
        }

        // Takes the larger of the live hold length and the stored charge.
        int rawCharge = Math.max(heldTicks, instance.getOrCreateTag().getInt("AlmightyPushCharge"));
        // Releases under 40 ticks cancel the push with no energy cost, cooldown or mastery point,
        // clearing the charge and ending the hover.
        if (rawCharge < 40) {
            CompoundTag tag = instance.getOrCreateTag();
            tag.putInt("AlmightyPushCharge", 0);
            tag.putBoolean("AlmightyPushFlight", false);
            instance.markDirty();
            restoreFlight(instance, entity);
            return;
        }
        // Clamped into the configured min..max window before conversion to a ratio, so a very long
        // hold never exceeds a full charge.
        int chargeTicks = Mth.clamp(rawCharge, CONFIG.almightyPushMinChargeTicks.get(),
                CONFIG.almightyPushMaxChargeTicks.get());
        releaseAlmightyPush(instance, entity, mode, chargeTicks);
        // Flight is restored even when releaseAlmightyPush returned early for lack of energy.
        restoreFlight(instance, entity);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Clean-up order: stop the devastation and debris, end the hover, stop the aura, strip the
        // toggle modifiers, then let the parent forget the skill.
        PainPlanetaryDevastationHandler.cancel(entity, instance);
        PainPlanetaryDevastationHandler.clearPushDebris(entity);
        restoreFlight(instance, entity);
        PainFlightSuppressionHandler.stopNoFlyAura(entity);
        removeToggleAttributes(entity);
        super.onForgetSkill(instance, entity);
    }

    private void beginAlmightyPush(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        // Resets any earlier charge so a fresh press starts from zero.
        tag.putInt("AlmightyPushCharge", 0);
        tag.putBoolean("AlmightyPushFlight", true);
        enableFlight(entity, tag);
        instance.markDirty();
    }

    private void releaseAlmightyPush(ManasSkillInstance instance, LivingEntity entity, int mode, int chargeTicks) {
        // When energy is short nothing fires and no cooldown is set; the charge tag is left for
        // the next press to reset.
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
            return;
        }

        // The ratio selects the variant: at 0.985 or more the push becomes an area blast centred
        // on the caster, below it a lane along the look direction. With 200 max ticks, 197 ticks
        // gives 0.985 and the area form.
        double charge = chargeRatio(chargeTicks);
        boolean finalAoE = charge >= 0.985;

        // Mth.lerp gives a + charge * (b - a); at full charge the area radius is 135, while at
        // charge 0.5 the lane is 116 long and 13.5 wide.
        double radius = finalAoE
                ? Mth.lerp(charge, 95.0, 135.0)
                : Mth.lerp(charge, 7.0, 22.0);
        double lineRange = Mth.lerp(charge, 42.0, 190.0);
        double lineWidth = Mth.lerp(charge, 5.0, 22.0);
        // Minimum damage is scaled by 1.8 and the maximum by 1.45 mastered or 1.35 otherwise, so
        // mastery raises only the top end of the curve.
        double damage = Mth.lerp(charge, CONFIG.almightyPushMinDamage.get() * 1.8,
                instance.isMastered(entity) ? CONFIG.almightyPushMaxDamageMastered.get() * 1.45 : CONFIG.almightyPushMaxDamage.get() * 1.35);
        // Base push speed, from 24 at the lowest ratio to 98 at full charge, later scaled by
        // falloff.
        double force = Mth.lerp(charge, 24.0, 98.0);
        DamageSource source = createSource(instance, entity, TensuraDamageTypes.GRAVITY_PRESS, mode);

        Vec3 origin = entity.position().add(0.0, entity.getBbHeight() * 0.5, 0.0);
        Vec3 look = entity.getLookAngle().normalize();
        // The lane box spans from the chest to the lane's end and is padded by lineWidth + 4, a
        // loose pre-filter; the exact lane test comes in the loop.
        AABB box = finalAoE
                ? entity.getBoundingBox().inflate(radius)
                : new AABB(origin, origin.add(look.scale(lineRange))).inflate(lineWidth + 4.0);

        for (LivingEntity target : entity.level().getEntitiesOfClass(LivingEntity.class, box,
                candidate -> validEnemy(entity, candidate))) {
            Vec3 targetCenter = target.position().add(0.0, target.getBbHeight() * 0.5, 0.0);
            Vec3 dir = targetCenter.subtract(origin);
            // along is the target's distance projected on the look direction; the perpendicular
            // remainder is its sideways offset.
            double along = dir.dot(look);
            // Lane hits need along between -2 and lineRange and a sideways offset of at most
            // lineWidth; e.g. a target 30 ahead and 15 to the side is skipped when lineWidth is
            // 13.5.
            if (!finalAoE && (along < -2.0 || along > lineRange || dir.subtract(look.scale(along)).length() > lineWidth)) {
                continue;
            }
            // Area pushes go straight outward; lane pushes go mostly forward with a small bend
            // toward the target's own offset.
            Vec3 pushDir = finalAoE ? dir : look.scale(1.0).add(dir.normalize().scale(0.18));
            // A target sitting on the origin has no usable direction, so the look vector is used
            // instead.
            if (pushDir.lengthSqr() < 0.01) {
                pushDir = look;
            }
            // Falloff uses real distance for the area form and along-lane distance (at least 1)
            // for the lane, floored by almightyPushMinFalloff; a target 58 down a 116 lane gets 1
            // - 58/116 = 0.5.
            double dist = finalAoE ? target.distanceTo(entity) : Math.max(1.0, along);
            double falloff = Math.max(CONFIG.almightyPushMinFalloff.get(),
                    1.0 - dist / (finalAoE ? radius : lineRange));
            // Lift grows with charge, e.g. charge 0.5 adds 2 blocks-per-tick units on top of the
            // configured lift before falloff.
            forceMove(target, entity, instance, pushDir.normalize().scale(force * falloff)
                    .add(0.0, (CONFIG.almightyPushVerticalLift.get() + charge * 4.0) * falloff, 0.0));
            target.hurt(source, (float) (damage * falloff));
            // Both debuffs gain two extra amplifier levels for the area form.
            target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.BURDEN),
                    CONFIG.almightyPushBurdenTicks.get(), CONFIG.almightyPushBurdenAmplifier.get() + (finalAoE ? 2 : 0), true, false, true));
            target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE),
                    CONFIG.almightyPushStaggerTicks.get(), CONFIG.almightyPushStaggerAmplifier.get() + (finalAoE ? 2 : 0), true, false, true));
        }

        // Lane deflection uses a radius of lineWidth + 8, at least 18, and projectiles fly faster
        // with charge, 24 extra at full charge.
        rejectProjectiles(entity, finalAoE ? radius : Math.max(lineWidth + 8.0, 18.0),
                CONFIG.almightyPushProjectileSpeed.get() + charge * 24.0, false, finalAoE, lineRange, lineWidth);

        // Blocks are always flung; the crater is only carved on a full-charge release where griefing is allowed.
        if (entity.level() instanceof ServerLevel level) {
            PainPlanetaryDevastationHandler.flingAlmightyPushBlocks(level, entity, instance, this, finalAoE,
                    finalAoE ? radius : lineRange, lineWidth, force, charge);
            // Crater carving is gated by canSkillGrief at the caster's position, while block
            // flinging above is not.
            if (finalAoE && PainPlanetaryDevastationHandler.canSkillGrief(level, instance, entity, entity.position())) {
                PainPlanetaryDevastationHandler.carveAlmightyCrater(level, entity, instance, this, radius, charge);
            }
        }
        // Lane particles are capped at 90 blocks even when lineRange reaches 190.
        spawnAlmightyReleaseParticles(entity, finalAoE, finalAoE ? radius : Math.min(lineRange, 90.0), lineWidth, charge);

        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.GENERIC_EXPLODE,
                SoundSource.PLAYERS, (float) Mth.lerp(charge, 2.4, 7.5), (float) Mth.lerp(charge, .85, .18));
        entity.swing(InteractionHand.MAIN_HAND, true);

        // The longer cooldown applies only to the area form; clearing the charge and flight flag
        // afterwards leaves onRelease to finish flight restoration.
        instance.addMasteryPoint(entity);
        instance.setCoolDown(finalAoE ? CONFIG.almightyPushMaxCooldownTicks.get() : CONFIG.almightyPushCooldownTicks.get(), mode);
        CompoundTag tag = instance.getOrCreateTag();
        tag.putInt("AlmightyPushCharge", 0);
        tag.putBoolean("AlmightyPushFlight", false);
        instance.markDirty();
    }

    private void universalPull(ManasSkillInstance instance, LivingEntity entity, int mode) {
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
            return;
        }

        // Sneaking turns the lane pull into a sphere around the caster.
        boolean sphere = entity.isShiftKeyDown();
        // Range is scaled by 1.65 mastered or 1.5 otherwise on top of the config value; the lane
        // is 5 wide, 7.5 when mastered.
        double range = instance.isMastered(entity)
                ? CONFIG.universalPullRangeMastered.get() * 1.65
                : CONFIG.universalPullRange.get() * 1.5;
        double lineWidth = 5.0 + (instance.isMastered(entity) ? 2.5 : 0.0);

        Vec3 anchor = entity.position().add(0.0, entity.getBbHeight() * 0.55, 0.0);
        Vec3 look = entity.getLookAngle().normalize();
        AABB box = sphere
                ? entity.getBoundingBox().inflate(range)
                : new AABB(anchor, anchor.add(look.scale(range))).inflate(lineWidth + 3.0);

        int pulled = 0;
        for (LivingEntity target : entity.level().getEntitiesOfClass(LivingEntity.class, box,
                candidate -> validEnemy(entity, candidate))) {
            Vec3 to = target.position().add(0.0, target.getBbHeight() * 0.5, 0.0)
                    .subtract(anchor);
            // The sphere test uses squared distance from the chest anchor, so box corners beyond
            // range are excluded.
            if (to.lengthSqr() > range * range) {
                continue;
            }
            if (!sphere) {
                double along = to.dot(look);
                double side = to.subtract(look.scale(along)).length();
                // Lane pulls keep targets no more than 1.5 behind the caster and within lineWidth
                // to the side.
                if (along < -1.5 || along > range || side > lineWidth) {
                    continue;
                }
            }
            pullTarget(instance, entity, target, mode);
            // The count only feeds the smoke particle amount.
            pulled++;
        }

        if (entity.level() instanceof ServerLevel level) {
            // Block pulling uses its own force multipliers, 4.2 mastered or 4.0, distinct from
            // those in pullTarget.
            PainPlanetaryDevastationHandler.pullUniversalBlocks(level, entity, instance, this, range,
                    instance.isMastered(entity) ? CONFIG.universalPullForceMastered.get() * 4.2 : CONFIG.universalPullForce.get() * 4.0, sphere);
            spawnUniversalPullParticles(level, entity, range, lineWidth, sphere, pulled);
        }
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.CAST_SPACE.get(),
                SoundSource.PLAYERS, 1.8F, 0.42F);
        entity.swing(InteractionHand.MAIN_HAND, true);

        instance.addMasteryPoint(entity);
        // Fixed cooldown of 100 ticks, five seconds at the normal tick rate.
        instance.setCoolDown(100, mode);
    }

    private void pullTarget(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, int mode) {
        // Direction runs from the target's centre to the caster's centre, so the target is drawn
        // toward the caster.
        Vec3 dir = entity.position().add(0.0, entity.getBbHeight() * 0.5, 0.0)
                .subtract(target.position().add(0.0, target.getBbHeight() * 0.5, 0.0));
        // A target already at the caster's centre is left alone to avoid normalising a near-zero
        // vector.
        if (dir.lengthSqr() < 0.01) {
            return;
        }
        double force = instance.isMastered(entity)
                ? CONFIG.universalPullForceMastered.get() * 4.8
                : CONFIG.universalPullForce.get() * 4.4;
        double dist = Math.max(1.0, dir.length());
        // Inside 3 blocks the pull drops to 18 percent of its force so close targets are not flung
        // past the caster.
        double brake = dist < 3.0 ? 0.18 : 1.0;
        forceMove(target, entity, instance, dir.normalize().scale(force * brake).add(0.0, 0.18, 0.0));
        // markHurt is used so the pull registers on the target without dealing damage.
        TensuraDamageHelper.markHurt(target, entity);
        target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE),
                80, 2, true, false, true));
        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.PORTAL, 1.0);
    }

    private void cyclePath(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        // PathIndex cycles 0..5 and wraps back to 0 after 5; the message resolves the path name by
        // the same index.
        int next = (tag.getInt("PathIndex") + 1) % 6;
        tag.putInt("PathIndex", next);
        instance.markDirty();
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable(
                            "tensuramoreskills.skill.pain_lord_of_six_paths.path",
                            Component.translatable("tensuramoreskills.skill.pain_lord_of_six_paths.path."
                                    + pathName(next)))
                    .setStyle(Style.EMPTY.withColor(ChatFormatting.DARK_PURPLE)), true);
        }
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.GENERIC_CAST.get(), SoundSource.PLAYERS, 0.8F, 1.2F);
    }

    private void usePath(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // getPath normalises the stored index, so only 0..5 reach this switch.
        switch (getPath(instance)) {
            case 0 -> pathDeva(instance, entity, mode);
            case 1 -> pathAsura(instance, entity, mode);
            case 2 -> pathHuman(instance, entity, mode);
            case 3 -> pathAnimal(instance, entity, mode);
            case 4 -> pathPreta(instance, entity, mode);
            case 5 -> pathNaraka(instance, entity, mode);
            default -> {
            }
        }
    }

    private void pathDeva(ManasSkillInstance instance, LivingEntity entity, int mode) {
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
            return;
        }
        // Every valid enemy in the box is pushed radially outward with a slight upward lift, then
        // hurt with the configured damage.
        double radius = CONFIG.pathDevaRadius.get();
        DamageSource source = createSource(instance, entity, TensuraDamageTypes.GRAVITY_PRESS, mode);
        for (LivingEntity target : entity.level().getEntitiesOfClass(LivingEntity.class,
                entity.getBoundingBox().inflate(radius), candidate -> validEnemy(entity, candidate))) {
            Vec3 dir = target.position().subtract(entity.position());
            // A target standing on the caster gets pushed along the look direction instead.
            if (dir.lengthSqr() < 0.01) {
                dir = entity.getLookAngle();
            }
            forceMove(target, entity, instance, dir.normalize().scale(CONFIG.pathDevaForce.get()).add(0.0, 0.2, 0.0));
            target.hurt(source, CONFIG.pathDevaDamage.get().floatValue());
        }
        TensuraParticleHelper.spawnServerParticles(entity.level(),
                TensuraParticleUtils.getRedWave(1.3F, (float) (radius * 1.7), -0.35F, true),
                entity.getX(), entity.getY() + entity.getBbHeight() * 0.5, entity.getZ());
        if (entity.level() instanceof ServerLevel level) {
            PainSixPathsVfxPayload.send(level, entity.position(), (float) (radius * 2.0), 20, 0.8F);
        }
        instance.setCoolDown(CONFIG.pathDevaCooldownTicks.get(), mode);
        entity.swing(InteractionHand.MAIN_HAND, true);
        instance.addMasteryPoint(entity);
    }

    private void pathAsura(ManasSkillInstance instance, LivingEntity entity, int mode) {
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
            return;
        }
        DamageSource source = createSource(instance, entity, TensuraDamageTypes.GRAVITY_EXPLODE, mode);
        Vec3 eye = entity.getEyePosition();
        Vec3 look = entity.getLookAngle().normalize();
        // Shots are spaced along the look ray from the eye; with 4 shots and spacing 3 they land
        // at 3, 6, 9 and 12 blocks. A target inside overlapping shot boxes is hit once per box.
        for (int i = 1; i <= CONFIG.pathAsuraShots.get(); i++) {
            Vec3 pos = eye.add(look.scale(i * CONFIG.pathAsuraShotSpacing.get()));
            TensuraParticleHelper.addServerParticlesAroundPos(entity.getRandom(), entity.level(), pos,
                    ParticleTypes.FLASH, 1.0);
            TensuraParticleHelper.addServerParticlesAroundPos(entity.getRandom(), entity.level(), pos,
                    ParticleTypes.FIREWORK, 1.0);
            AABB box = new AABB(pos, pos).inflate(CONFIG.pathAsuraShotRadius.get());
            for (LivingEntity target : entity.level().getEntitiesOfClass(LivingEntity.class, box,
                    candidate -> validEnemy(entity, candidate))) {
                target.hurt(source, CONFIG.pathAsuraDamage.get().floatValue());
                forceMove(target, entity, instance, look.scale(CONFIG.pathAsuraForce.get()).add(0.0, 0.15, 0.0));
            }
        }
        if (entity.level() instanceof ServerLevel level) {
            // The visual is always sent 12 blocks ahead regardless of the configured shot count or
            // spacing.
            PainSixPathsVfxPayload.send(level, entity.getEyePosition().add(entity.getLookAngle().scale(12.0)), 24.0F, 21, 0.9F);
        }
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.FIREWORK_ROCKET_BLAST, SoundSource.PLAYERS, 2.0F, 0.45F);
        instance.setCoolDown(CONFIG.pathAsuraCooldownTicks.get(), mode);
        entity.swing(InteractionHand.MAIN_HAND, true);
        instance.addMasteryPoint(entity);
    }

    private void pathHuman(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // The target is chosen before energy is checked, so a miss costs only the short
        // failedTargetCooldownTicks and no energy.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(LivingEntity.class, entity,
                CONFIG.pathHumanRange.get(), 0.15, false);
        if (target == null || !validEnemy(entity, target)) {
            fail(entity);
            instance.setCoolDown(CONFIG.failedTargetCooldownTicks.get(), mode);
            return;
        }
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
            return;
        }
        DamageSource source = createSource(instance, entity, TensuraDamageTypes.SOUL_SCATTER, mode);
        // Damage is maxHealth times the ratio, capped at pathHumanMaxDamage and then raised to at
        // least pathHumanMinDamage; e.g. maxHealth 200, ratio 0.2, cap 60, floor 10 gives 40.
        double hpDamage = Math.min(CONFIG.pathHumanMaxDamage.get(),
                target.getMaxHealth() * CONFIG.pathHumanHealthRatio.get());
        float soulDamage = (float) Math.max(CONFIG.pathHumanMinDamage.get(), hpDamage);
        target.hurt(source, soulDamage);
        // A further spiritual hit of half the soul damage follows the health hit.
        TensuraDamageHelper.directSpiritualHurt(target, entity, source, soulDamage * 0.5F);
        EnergyHelper.drainEnergy(target, entity, CONFIG.pathHumanEnergyDrain.get(), false,
                EnergyHelper.DrainType.EP, EnergyHelper.GainType.NORMAL);
        target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.SOUL_DRAIN),
                CONFIG.pathHumanSoulDrainTicks.get(), CONFIG.pathHumanSoulDrainAmplifier.get(), true, false, true));
        target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.INSANITY),
                CONFIG.pathHumanSoulDrainTicks.get(), 2, true, false, true));
        if (entity.level() instanceof ServerLevel level) {
            PainSixPathsVfxPayload.send(level, target.position().add(0.0, target.getBbHeight() * 0.5, 0.0), 8.0F, 22, 1.0F);
        }
        entity.level().playSound(null, target.getX(), target.getY(), target.getZ(),
                TensuraSoundEvents.DEBUFF_ACTIVATE.get(), SoundSource.PLAYERS, 1.4F, 0.35F);
        instance.setCoolDown(CONFIG.pathHumanCooldownTicks.get(), mode);
        entity.swing(InteractionHand.MAIN_HAND, true);
        instance.addMasteryPoint(entity);
    }

    private void pathAnimal(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Summoning needs a server level; on the client this returns before any energy is used.
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
            return;
        }
        // Summon types cycle through this six-entry list by index, so 8 summons give types 0..5
        // then 0 and 1.
        EntityType<?>[] types = {
                MonsterEntityTypes.DIREWOLF.get(),
                MonsterEntityTypes.BARGHEST.get(),
                MonsterEntityTypes.BLADE_TIGER.get(),
                MonsterEntityTypes.PEGASUS.get(),
                MonsterEntityTypes.GIANT_BEAR.get(),
                MonsterEntityTypes.FEATHERED_SERPENT.get()
        };
        int count = instance.isMastered(entity) ? CONFIG.pathAnimalSummonsMastered.get() : CONFIG.pathAnimalSummons.get();
        // A target is optional here; if none is found the summons spawn without one.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(LivingEntity.class, entity,
                CONFIG.pathAnimalTargetRange.get(), 0.4, false);
        for (int i = 0; i < count; i++) {
            spawnAnimal(level, entity, target, types[i % types.length], i, count);
        }
        TensuraParticleHelper.spawnServerParticles(level,
                TensuraParticleUtils.getBlackAura(1.4F, 11.0F, -0.45F),
                entity.getX(), entity.getY() + entity.getBbHeight() * 0.5, entity.getZ());
        PainSixPathsVfxPayload.send(level, entity.position(), 18.0F, 23, 1.0F);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.GENERIC_CAST.get(), SoundSource.PLAYERS, 1.6F, 0.55F);
        instance.setCoolDown(CONFIG.pathAnimalCooldownTicks.get(), mode);
        entity.swing(InteractionHand.MAIN_HAND, true);
        instance.addMasteryPoint(entity);
    }

    private void spawnAnimal(ServerLevel level, LivingEntity owner, LivingEntity target, EntityType<?> type,
            int index, int count) {
        // Types whose created entity is not a Mob are skipped silently, so fewer summons than
        // count may appear.
        Entity raw = type.create(level);
        if (!(raw instanceof Mob mob)) {
            return;
        }
        // Summons are spaced evenly on a circle; index 2 of 8 sits at 90 degrees. Math.max guards
        // a count of zero.
        double angle = Math.PI * 2.0 * index / Math.max(1, count);
        Vec3 pos = owner.position().add(Math.cos(angle) * CONFIG.pathAnimalSpawnRadius.get(), 0.2,
                Math.sin(angle) * CONFIG.pathAnimalSpawnRadius.get());
        // Position snaps to the nearest ground within 8 blocks of the circle point, then is raised
        // one block.
        Vec3 ground = ObjectSelectionHelper.getNearestGround(pos, level, 8.0, owner);
        mob.moveTo(ground.x, ground.y + 1.0, ground.z, owner.getYRot(), 0.0F);
        if (target != null && validEnemy(owner, target)) {
            mob.setTarget(target);
        }
        // Summon ownership, lifetime and source ability are stored on the mob's existence data;
        // the seconds value uses integer division, so 610 ticks gives 30.
        IExistence existence = TensuraStorages.getExistenceFrom(mob);
        existence.setSummoner(owner.getUUID());
        existence.setSummonedSecond(CONFIG.pathAnimalDurationTicks.get() / 20);
        // 2 is this skill's six-paths mode index.
        existence.setSummonedAbility(this, 2);
        existence.markDirty();
        mob.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_AURA),
                CONFIG.pathAnimalDurationTicks.get(), CONFIG.pathAnimalAuraAmplifier.get(), true, false, true));
        level.addFreshEntity(mob);
        TensuraParticleHelper.addServerParticlesAroundSelf(mob, ParticleTypes.REVERSE_PORTAL, 1.0);
    }

    private void pathPreta(ManasSkillInstance instance, LivingEntity entity, int mode) {
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        // The shield is held as a countdown plus an absolute end tick; the end tick lets
        // onBeingDamaged and tickPretaShield expire it even if the countdown was not decremented.
        tag.putInt("PretaShieldTicks", CONFIG.pathPretaDurationTicks.get());
        tag.putLong("PretaShieldEndTick", entity.level().getGameTime() + CONFIG.pathPretaDurationTicks.get());
        instance.markDirty();
        // An immediate absorb sweep runs on activation, then tickPretaShield repeats it on its
        // interval.
        rejectProjectiles(entity, CONFIG.pathPretaRadius.get(), CONFIG.pathPretaProjectileSpeed.get(), true);
        entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_BARRIER),
                CONFIG.pathPretaDurationTicks.get(), CONFIG.pathPretaBarrierAmplifier.get(), true, false, true));
        entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE),
                CONFIG.pathPretaDurationTicks.get(), CONFIG.pathPretaMagicInterferenceAmplifier.get(), true, false, true));
        TensuraParticleHelper.spawnServerParticles(entity.level(),
                TensuraParticleUtils.getColorlessWave(1.1F,
                        (float) (CONFIG.pathPretaRadius.get() * 1.8), 0.2F, true),
                entity.getX(), entity.getY() + entity.getBbHeight() * 0.5, entity.getZ());
        if (entity.level() instanceof ServerLevel level) {
            PainSixPathsVfxPayload.send(level, entity.position(), (float) (CONFIG.pathPretaRadius.get() * 2.0), 24, 1.0F);
        }
        instance.setCoolDown(CONFIG.pathPretaCooldownTicks.get(), mode);
        entity.swing(InteractionHand.MAIN_HAND, true);
        instance.addMasteryPoint(entity);
    }

    /**
     * Counts the shield down by one per call and clears both keys when it reaches zero or game
     * time passes the end tick.
     */
    private void tickPretaShield(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        int ticks = tag.getInt("PretaShieldTicks");
        if (ticks <= 0) {
            return;
        }
        long endTick = tag.getLong("PretaShieldEndTick");
        if (endTick > 0L && entity.level().getGameTime() > endTick) {
            tag.remove("PretaShieldTicks");
            tag.remove("PretaShieldEndTick");
            instance.markDirty();
            return;
        }
        ticks--;
        tag.putInt("PretaShieldTicks", ticks);
        // pathPretaProjectileAbsorbIntervalTicks must be positive since it is a modulus; each
        // sweep discards foreign projectiles and grants the per-projectile magicule gain.
        if (ticks % CONFIG.pathPretaProjectileAbsorbIntervalTicks.get() == 0) {
            rejectProjectiles(entity, CONFIG.pathPretaRadius.get(), CONFIG.pathPretaProjectileSpeed.get(), true);
        }
        if (ticks <= 0) {
            tag.remove("PretaShieldTicks");
            tag.remove("PretaShieldEndTick");
        }
        instance.markDirty();
    }

    private void pathNaraka(ManasSkillInstance instance, LivingEntity entity, int mode) {
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
            return;
        }
        // Heal is the larger of the flat minimum and maxHealth times the ratio, e.g. maxHealth
        // 100, ratio 0.3, minimum 20 heals 30.
        double heal = Math.max(CONFIG.pathNarakaMinHeal.get(),
                entity.getMaxHealth() * CONFIG.pathNarakaHealRatio.get());
        entity.heal((float) heal);
        EnergyHelper.gainMagicule(entity, CONFIG.pathNarakaMagiculeHeal.get(), EnergyHelper.GainType.NORMAL);
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        // Spiritual health is raised by a flat amount with no cap applied here.
        existence.setSpiritualHealth(existence.getSpiritualHealth() + CONFIG.pathNarakaSpiritualHeal.get());
        existence.markDirty();
        // Clears the listed debuffs from the caster; effects not named here stay.
        entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.BURDEN));
        entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.CURSE));
        entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.FEAR));
        entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.INSANITY));
        entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_POISON));
        entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.SOUL_DRAIN));
        entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.SILENCE));
        entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE));
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.GENERIC_HEAL.get(), SoundSource.PLAYERS, 1.0F, 0.7F);
        if (entity.level() instanceof ServerLevel level) {
            PainSixPathsVfxPayload.send(level, entity.position(), 14.0F, 25, 1.0F);
        }
        TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.SOUL_FIRE_FLAME, 1.8);
        instance.setCoolDown(CONFIG.pathNarakaCooldownTicks.get(), mode);
        entity.swing(InteractionHand.MAIN_HAND, true);
        instance.addMasteryPoint(entity);
    }

    private void heavenlyRupture(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Target selection happens before the energy check, as in pathHuman, so a miss costs no
        // energy.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(LivingEntity.class, entity,
                CONFIG.heavenlyRuptureRange.get(), 0.2, false);
        if (target == null || !validEnemy(entity, target)) {
            fail(entity);
            instance.setCoolDown(CONFIG.failedTargetCooldownTicks.get(), mode);
            return;
        }
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
            return;
        }
        DamageSource source = createSource(instance, entity, TensuraDamageTypes.GRAVITY_EXPLODE, mode);
        target.hurt(source, instance.isMastered(entity) ? CONFIG.heavenlyRuptureDamageMastered.get().floatValue()
                : CONFIG.heavenlyRuptureDamage.get().floatValue());
        // The launch speed and impact damage use the mastered config values when mastered.
        forceMove(target, entity, instance, new Vec3(0.0,
                instance.isMastered(entity) ? CONFIG.heavenlyRuptureLaunchMastered.get()
                        : CONFIG.heavenlyRuptureLaunch.get(), 0.0));
        target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.BURDEN),
                CONFIG.heavenlyRuptureBurdenTicks.get(), CONFIG.heavenlyRuptureBurdenAmplifier.get(), true, false, true));
        CompoundTag tag = instance.getOrCreateTag();
        // Storing the target UUID and a countdown hands the slam to tickHeavenlyRupture; a new
        // rupture overwrites any pending one.
        tag.putUUID("RuptureTarget", target.getUUID());
        tag.putInt("RuptureDropTicks", CONFIG.heavenlyRuptureDropDelayTicks.get());
        instance.markDirty();
        entity.level().playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.GENERIC_EXPLODE,
                SoundSource.PLAYERS, 1.0F, 0.9F);
        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.EXPLOSION_EMITTER, 1.0);
        instance.setCoolDown(CONFIG.heavenlyRuptureCooldownTicks.get(), mode);
        entity.swing(InteractionHand.MAIN_HAND, true);
        instance.addMasteryPoint(entity);
    }

    private void planetaryDevastation(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Only one devastation may run per caster; a second press just shows a message and costs
        // nothing.
        if (PainPlanetaryDevastationHandler.hasActive(entity)) {
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable(
                                "tensuramoreskills.skill.pain_lord_of_six_paths.planet_active")
                        .withStyle(ChatFormatting.RED), true);
            }
            return;
        }
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
            return;
        }

        // The handler owns the devastation from here; onTick forwards to its tick while
        // PlanetaryDevastationActive is set.
        PainPlanetaryDevastationHandler.start(entity, instance, this);
        instance.setCoolDown(CONFIG.planetaryDevastationCooldownTicks.get(), mode);
        entity.swing(InteractionHand.MAIN_HAND, true);
        instance.addMasteryPoint(entity);
    }

    private void tickHeavenlyRupture(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.hasUUID("RuptureTarget")) {
            return;
        }
        // The countdown is decremented before the test, so a delay of 20 slams on the twentieth
        // tick after the launch.
        int ticks = tag.getInt("RuptureDropTicks") - 1;
        tag.putInt("RuptureDropTicks", ticks);
        if (ticks > 0) {
            instance.markDirty();
            return;
        }
        // The target is looked up by UUID in the server level; if it is gone or dead the slam is
        // skipped but the keys are still cleared.
        if (entity.level() instanceof ServerLevel level) {
            UUID id = tag.getUUID("RuptureTarget");
            Entity raw = level.getEntity(id);
            if (raw instanceof LivingEntity target && target.isAlive()) {
                // Mode 3 is passed so the source matches the rupture mode.
                DamageSource source = createSource(instance, entity, TensuraDamageTypes.GRAVITY_EXPLODE, 3);
                // The slam drives the target down at 1.65 times the unmastered launch value and
                // deals 0.55 of unmastered rupture damage.
                forceMove(target, entity, instance, new Vec3(0.0, -CONFIG.heavenlyRuptureLaunch.get() * 1.65, 0.0));
                target.hurt(source, (float) (CONFIG.heavenlyRuptureDamage.get() * 0.55));
                // The launched target also falls inside this box and takes the splash damage; its
                // zero offset skips the knockback.
                for (LivingEntity nearby : level.getEntitiesOfClass(LivingEntity.class,
                        target.getBoundingBox().inflate(5.5), other -> validEnemy(entity, other))) {
                    nearby.hurt(source, (float) (CONFIG.heavenlyRuptureDamage.get() * 0.35));
                    Vec3 dir = nearby.position().subtract(target.position());
                    if (dir.lengthSqr() > 0.01) {
                        forceMove(nearby, entity, instance, dir.normalize().scale(1.6).add(0.0, 0.55, 0.0));
                    }
                }
                level.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.GENERIC_EXPLODE,
                        SoundSource.PLAYERS, 1.2F, 0.5F);
                TensuraParticleHelper.spawnServerParticles(level,
                        TensuraParticleUtils.getRedWave(1.0F, 7.5F, -0.3F, true),
                        target.getX(), target.getY() + target.getBbHeight() * 0.5, target.getZ());
            }
        }
        // Runs on every path past the countdown, so a rupture fires at most once.
        tag.remove("RuptureTarget");
        tag.remove("RuptureDropTicks");
        instance.markDirty();
    }

    /**
     * Removes exactly the fourteen modifiers added in onToggleOn, by id.
     */
    private void removeToggleAttributes(LivingEntity entity) {
        AttributeHelper.removeAttribute(entity, Attributes.KNOCKBACK_RESISTANCE, PAIN_KNOCKBACK);
        AttributeHelper.removeAttribute(entity, Attributes.MOVEMENT_SPEED, PAIN_SPEED);
        AttributeHelper.removeAttribute(entity, Attributes.ATTACK_DAMAGE, PAIN_ATTACK);
        AttributeHelper.removeAttribute(entity, TensuraAttributes.CHANT_SPEED, PAIN_CHANT);
        AttributeHelper.removeAttribute(entity, TensuraAttributes.PRESENCE_SENSE, PAIN_PRESENCE);
        AttributeHelper.removeAttribute(entity, TensuraAttributes.PRESENCE_SENSE_RADIUS, PAIN_PRESENCE_RADIUS);
        AttributeHelper.removeAttribute(entity, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, PAIN_PROJECTILE_DODGE);
        AttributeHelper.removeAttribute(entity, TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, PAIN_MELEE_DODGE);
        AttributeHelper.removeAttribute(entity, TensuraAttributes.DODGE_STRENGTH, PAIN_DODGE_STRENGTH);
        AttributeHelper.removeAttribute(entity, TensuraAttributes.DODGE_INVULNERABILITY, PAIN_DODGE_INVULN);
        AttributeHelper.removeAttribute(entity, TensuraAttributes.DODGE_NEGATE_CHANCE, PAIN_DODGE_NEGATE);
        AttributeHelper.removeAttribute(entity, TensuraAttributes.RESISTANCE_DEGRADATION, PAIN_RESIST_DEGRADE);
        AttributeHelper.removeAttribute(entity, TensuraAttributes.LAW_DEGRADATION, PAIN_LAW_DEGRADE);
        AttributeHelper.removeAttribute(entity, TensuraAttributes.GRAVITY_BOOST, PAIN_GRAVITY_BOOST);
    }

    /**
     * Sets the flag that canTick and onTick read and asks the flight handler to begin the hover.
     */
    private void enableFlight(LivingEntity entity, CompoundTag tag) {
        tag.putBoolean("AlmightyPushFlight", true);
        PainFlightSuppressionHandler.startAlmightyPushFlight(entity);
    }

    /**
     * Re-asserted each tick while the flag is set, and fall distance is reset so ending the hover
     * in mid-air does not accumulate fall damage from the hovering time.
     */
    private void tickAlmightyPushHover(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.getBoolean("AlmightyPushFlight")) {
            return;
        }
        PainFlightSuppressionHandler.startAlmightyPushFlight(entity);
        entity.resetFallDistance();
    }

    /**
     * Also removes the AlmightyPushFlightStored and AlmightyPushHad keys so no saved flight state
     * outlives the push.
     */
    private void restoreFlight(ManasSkillInstance instance, LivingEntity entity) {
        PainFlightSuppressionHandler.stopAlmightyPushFlight(entity);
        CompoundTag tag = instance.getOrCreateTag();
        tag.remove("AlmightyPushFlight");
        tag.remove("AlmightyPushFlightStored");
        tag.remove("AlmightyPushHadNoGravity");
        tag.remove("AlmightyPushHadMayfly");
        tag.remove("AlmightyPushHadFlying");
        instance.markDirty();
    }

    /**
     * Held ticks over max, clamped to [almightyPushMinChargeRatio, 1]; with max 200 and minimum
     * 0.2, 20 ticks gives 0.2, 100 gives 0.5 and 300 gives 1.0.
     */
    private double chargeRatio(int ticks) {
        return Mth.clamp((double) ticks / CONFIG.almightyPushMaxChargeTicks.get(),
                CONFIG.almightyPushMinChargeRatio.get(), 1.0);
    }

    private double pathCost(int path) {
        return switch (path) {
            case 0 -> CONFIG.pathDevaCost.get();
            case 1 -> CONFIG.pathAsuraCost.get();
            case 2 -> CONFIG.pathHumanCost.get();
            case 3 -> CONFIG.pathAnimalCost.get();
            case 4 -> CONFIG.pathPretaCost.get();
            case 5 -> CONFIG.pathNarakaCost.get();
            default -> 0.0;
        };
    }

    private int getPath(ManasSkillInstance instance) {
        // floorMod keeps the index in 0..5 even for a negative stored value, e.g. -1 maps to 5; a
        // missing key reads as 0, the Deva path.
        return Math.floorMod(instance.getOrCreateTag().getInt("PathIndex"), 6);
    }

    private String pathName(int path) {
        return switch (path) {
            case 0 -> "deva";
            case 1 -> "asura";
            case 2 -> "human";
            case 3 -> "animal";
            case 4 -> "preta";
            case 5 -> "naraka";
            // Out-of-range values fall back to the Deva name.
            default -> "deva";
        };
    }

    private boolean validEnemy(LivingEntity owner, LivingEntity target) {
        // Excludes the caster, dead entities, allies of the caster and players flagged
        // invulnerable; everything else counts as an enemy.
        if (target == owner) {
            return false;
        }
        if (!target.isAlive()) {
            return false;
        }
        if (target.isAlliedTo(owner)) {
            return false;
        }
        return !(target instanceof Player p) || !p.getAbilities().invulnerable;
    }

    private double safeViewDot(LivingEntity entity, LivingEntity target) {
        Vec3 to = target.position().subtract(entity.position());
        if (to.lengthSqr() < 0.01) {
            return 1.0;
        }
        return entity.getLookAngle().normalize().dot(to.normalize());
    }

    /**
     * Area form: lineRange and lineWidth are set to the radius but unused because aoe is true.
     */
    private void rejectProjectiles(LivingEntity entity, double radius, double speed, boolean absorb) {
        rejectProjectiles(entity, radius, speed, absorb, true, radius, radius);
    }

    // With aoe every projectile within radius of the caster is affected; otherwise only those inside
    // the lane of lineRange along the look direction and lineWidth (plus a small pad) to its side.
    private void rejectProjectiles(LivingEntity entity, double radius, double speed, boolean absorb, boolean aoe,
            double lineRange, double lineWidth) {
        Vec3 origin = entity.position().add(0.0, entity.getBbHeight() * 0.55, 0.0);
        Vec3 look = entity.getLookAngle().normalize();
        AABB box = aoe
                ? entity.getBoundingBox().inflate(radius)
                : new AABB(origin, origin.add(look.scale(lineRange))).inflate(lineWidth + 4.0);
        // Projectiles owned by the caster are skipped, so the caster's own shots are never
        // absorbed or turned.
        for (Projectile projectile : entity.level().getEntitiesOfClass(Projectile.class, box, candidate ->
                candidate.isAlive() && candidate.getOwner() != entity)) {
            Vec3 rel = projectile.position().subtract(origin);
            if (!aoe) {
                double along = rel.dot(look);
                double side = rel.subtract(look.scale(along)).length();
                // Lane projectiles get a sideways allowance of lineWidth + 3, one block tighter
                // than the box pad.
                if (along < -2.0 || along > lineRange || side > lineWidth + 3.0) {
                    continue;
                }
            }
            if (absorb) {
                projectile.discard();
                // Each absorbed projectile grants the fixed Preta gain, even when the sweep came
                // from the mastered passive with absorb set to true.
                EnergyHelper.gainMagicule(entity, CONFIG.pathPretaProjectileMagiculeGain.get(), EnergyHelper.GainType.NORMAL);
            } else {
                // Area pushes scatter projectiles outward from the caster; lane pushes send them
                // mostly along the look direction.
                Vec3 dir = aoe ? rel : look.scale(1.0).add(rel.normalize().scale(0.08));
                // A projectile at the origin has no direction, so it is sent along the look
                // vector.
                if (dir.lengthSqr() < 0.01) {
                    dir = look;
                }
                projectile.setDeltaMovement(dir.normalize().scale(speed));
                // hurtMarked makes the server send the new velocity to clients on the next update.
                projectile.hurtMarked = true;
            }
        }
    }

    private void forceMove(LivingEntity target, LivingEntity owner, ManasSkillInstance instance, Vec3 motion) {
        // Entities tagged NO_FORCED_MOVE are never moved by any of this skill's pushes or pulls.
        if (target.getType().is(TensuraEntityTags.NO_FORCED_MOVE)) {
            return;
        }
        Changeable<Vec3> changeable = Changeable.of(motion);
        // A listener may change the motion vector. If the event result is false, the movement is
        // cancelled and the target is not moved.
        if (!TensuraEntityEvents.FORCE_MOVEMENT_EVENT.invoker().move(target, owner, instance,
                changeable).isFalse()) {
            target.setDeltaMovement(changeable.get());
        } else {
            return;
        }
        // Fall distance is cleared only when the move goes through, so a launched target starts
        // with no carried fall distance.
        target.fallDistance = 0.0F;
        target.hurtMarked = true;
    }

    private void spawnAlmightyChargeParticles(LivingEntity entity, double charge) {
        // Cloud spread grows from 0.8 to 6 blocks with charge, and particle counts scale from
        // their low to high bounds, e.g. 8 to 80 clouds.
        double spread = Mth.lerp(charge, 0.8, 6.0);
        if (entity.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.CLOUD,
                    entity.getX(), entity.getY() + entity.getBbHeight() * 0.5, entity.getZ(),
                    (int) Mth.lerp(charge, 8.0, 80.0),
                    spread, spread * 0.3, spread,
                    0.04);
            level.sendParticles(ParticleTypes.GUST,
                    entity.getX(), entity.getY() + entity.getBbHeight() * 0.5, entity.getZ(),
                    (int) Mth.lerp(charge, 2.0, 24.0),
                    spread * 0.5, spread * 0.2, spread * 0.5,
                    0.05);
            level.sendParticles(ParticleTypes.REVERSE_PORTAL,
                    entity.getX(), entity.getY() + entity.getBbHeight() * 0.5, entity.getZ(),
                    (int) Mth.lerp(charge, 4.0, 50.0),
                    spread * 0.6, spread * 0.4, spread * 0.6,
                    0.03);
        }
        TensuraParticleHelper.addServerAuraParticles(entity,
                TensuraParticleUtils.getBlackAura(0.6F, (float) (2.0 + charge * 12.0), -0.4F), 6, 0.01, 2.0F);
    }

    private void spawnAlmightyReleaseParticles(LivingEntity entity, boolean finalAoE, double rangeOrRadius, double lineWidth, double charge) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        Vec3 origin = entity.position().add(0.0, entity.getBbHeight() * 0.55, 0.0);
        Vec3 look = entity.getLookAngle().normalize();
        // The area form draws one wave sized to the radius plus bursts whose spread is a fraction
        // of it, then returns.
        if (finalAoE) {
            TensuraParticleHelper.spawnServerParticles(entity.level(),
                    TensuraParticleUtils.getColorlessWave(1.0F, (float) rangeOrRadius, -0.6F, true),
                    entity.getX(), entity.getY() + entity.getBbHeight() * 0.5, entity.getZ());
            level.sendParticles(ParticleTypes.GUST_EMITTER_LARGE, origin.x, origin.y, origin.z, 4,
                    rangeOrRadius * 0.08, rangeOrRadius * 0.04, rangeOrRadius * 0.08, 0.1);
            level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, origin.x, origin.y, origin.z, 2,
                    rangeOrRadius * 0.08, rangeOrRadius * 0.04, rangeOrRadius * 0.08, 0.0);
            level.sendParticles(ParticleTypes.CLOUD, origin.x, origin.y, origin.z, 180,
                    rangeOrRadius * 0.34, rangeOrRadius * 0.12, rangeOrRadius * 0.34, 0.28);
            level.sendParticles(ParticleTypes.POOF, origin.x, origin.y, origin.z, 120,
                    rangeOrRadius * 0.30, rangeOrRadius * 0.10, rangeOrRadius * 0.30, 0.22);
            return;
        }

        // Line push: light gusts and puffs along the thrust lane.
        int steps = 18;
        // Eighteen evenly spaced points along the lane; spread grows from a quarter of lineWidth
        // to its full value, e.g. step 9 sits halfway with spread lineWidth times 0.625.
        for (int i = 1; i <= steps; i++) {
            double d = rangeOrRadius * i / steps;
            Vec3 pos = origin.add(look.scale(d));
            double spread = lineWidth * (0.25 + (double) i / steps * 0.75);
            level.sendParticles(ParticleTypes.CLOUD, pos.x, pos.y, pos.z, 10,
                    spread, spread * 0.22, spread, 0.18 + charge * 0.10);
            level.sendParticles(ParticleTypes.POOF, pos.x, pos.y, pos.z, 6,
                    spread * 0.7, spread * 0.15, spread * 0.7, 0.12);
            level.sendParticles(ParticleTypes.GUST, pos.x, pos.y, pos.z, 4,
                    spread * 0.35, spread * 0.12, spread * 0.35, 0.08);
        }
        level.sendParticles(ParticleTypes.GUST_EMITTER_LARGE,
                origin.x + look.x * 4.0, origin.y, origin.z + look.z * 4.0, 2, 1.0, 0.4, 1.0, 0.0);
    }

    private void spawnUniversalPullParticles(ServerLevel level, LivingEntity entity, double range, double lineWidth,
            boolean sphere, int pulled) {
        Vec3 anchor = entity.position().add(0.0, entity.getBbHeight() * 0.55, 0.0);
        Vec3 look = entity.getLookAngle().normalize();
        if (sphere) {
            // Ten shells whose sizes run from 0.15 to 0.825 of the range; the negative speed on
            // the portal particles draws them inward.
            for (int i = 0; i < 10; i++) {
                double r = range * (0.15 + i * 0.075);
                level.sendParticles(ParticleTypes.PORTAL, anchor.x, anchor.y, anchor.z, 35, r, r * 0.35, r, -0.08);
                level.sendParticles(ParticleTypes.REVERSE_PORTAL, anchor.x, anchor.y, anchor.z, 20,
                        r * 0.8, r * 0.25, r * 0.8, 0.02);
            }
        } else {
            int steps = 16;
            for (int i = 1; i <= steps; i++) {
                // Sixteen evenly spaced points along the pull lane; spread widens from half to
                // full lineWidth.
                Vec3 pos = anchor.add(look.scale(range * i / steps));
                double spread = lineWidth * (0.5 + (double) i / steps * 0.5);
                level.sendParticles(ParticleTypes.PORTAL, pos.x, pos.y, pos.z, 18, spread, spread * 0.18, spread, -0.08);
                level.sendParticles(ParticleTypes.REVERSE_PORTAL, pos.x, pos.y, pos.z, 8,
                        spread * 0.65, spread * 0.12, spread * 0.65, 0.02);
            }
        }
        // Smoke count is three per pulled target with a floor of 18.
        level.sendParticles(ParticleTypes.SMOKE, anchor.x, anchor.y, anchor.z, Math.max(18, pulled * 3), 1.4, 0.7, 1.4, 0.08);
    }

    @Override
    public DamageSource createSource(ManasSkillInstance instance, LivingEntity entity, ResourceKey<DamageType> type,
            int mode) {
        // Instance and mode are ignored; every source is a plain entity source of the given type
        // with the caster as attacker.
        return TensuraDamageTypes.getEntityDamageSource(entity.level(), type, entity);
    }

    /**
     * Shared failure feedback for targeted paths: an action-bar message for players and a fail
     * sound for any caster.
     */
    private void fail(LivingEntity entity) {
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable("tensura.targeting.not_targeted")
                    .setStyle(Style.EMPTY.withColor(ChatFormatting.RED)), true);
        }
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.GENERIC_CAST_FAIL.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
    }
}
