/*
 * Runs a toggleable skill with three modes, each tuned by config values that have separate
 * mastered variants. Pressing in mode 0 summons clones. Holding in mode 1 or 2 shows cast
 * progress, and releasing after the cast time fires ice beams or queues spear strikes. Clones are
 * kept by AlbisVinaHandler under the owner's UUID, so summoning must happen before a later release
 * can make those clones take part. Toggling on adds a chant-speed attribute modifier, and
 * onDamageEntity scales water or ice damage while the skill is toggled or while the target carries
 * the diamond dust effect.
 */
package com.github.prinevo.moreskills.ability.skill.unique;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.handler.AlbisVinaHandler;
import com.github.prinevo.moreskills.net.msg.AlbisVinaVfxPayload;
import com.github.prinevo.moreskills.registry.effect.ModMobEffects;
import com.github.prinevo.moreskills.registry.entity.ModEntityTypes;
import com.github.prinevo.moreskills.world.entity.ArsWeissCloneEntity;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.AttributeHelper;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

public class AlbisVinaSkill extends Skill {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "albis_vina");

    /**
     * Single identifier for the chant-speed modifier, so removeChant removes exactly the modifier
     * that addChant added.
     */
    private static final ResourceLocation CHANT_ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "albis_vina_chant_speed");
    /**
     * The mode numbers must stay 0, 1 and 2 in this order, because nextMode cycles through them
     * and getModes reports 3.
     */
    public static final int MODE_ARS_WEISS = 0;
    public static final int MODE_RIVILLE_CALANTIBIUM = 1;
    public static final int MODE_STELLAS_NATEA = 2;

    public AlbisVinaSkill() { super(SkillType.UNIQUE); }

    /**
     * Every tuning value in this class is read through this group on each use; the class keeps no
     * copies.
     */
    private static MoreSkillsConfigs.AlbisVinaConfig cfg() { return MoreSkillsConfigs.GRAND.albisVina; }

    @Override
    public @NotNull ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "textures/skill/unique/albis.png");
    }

    @Override
    public int getModes(ManasSkillInstance instance) { return 3; }

    /**
     * Wraps at both ends. Forward from 2 gives 0, and reverse from 0 gives 2. Out-of-range input
     * also lands back in range: forward from 5 gives 0, and reverse from -3 gives 2.
     */
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        return reverse ? (mode <= MODE_ARS_WEISS ? MODE_STELLAS_NATEA : mode - 1)
                : (mode >= MODE_STELLAS_NATEA ? MODE_ARS_WEISS : mode + 1);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_ARS_WEISS -> "albis_vina.ars_weiss";
            case MODE_RIVILLE_CALANTIBIUM -> "albis_vina.riville_calantibium";
            case MODE_STELLAS_NATEA -> "albis_vina.stellas_natea";
            // Modes outside the three known ones fall back to the parent's id.
            default -> super.getModeId(instance, mode);
        };
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) { return true; }

    /**
     * Ticking is tied to the toggle, so the skill does no per-tick work while it is off.
     */
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) { return instance.isToggled(); }

    /**
     * Each mode has its own cost, with a mastered variant. Unknown modes cost nothing.
     */
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_ARS_WEISS -> instance.isMastered(entity) ? cfg().arsWeissCostMastered.get() : cfg().arsWeissCost.get();
            case MODE_RIVILLE_CALANTIBIUM -> instance.isMastered(entity) ? cfg().rivilleCostMastered.get() : cfg().rivilleCost.get();
            case MODE_STELLAS_NATEA -> instance.isMastered(entity) ? cfg().stellasCostMastered.get() : cfg().stellasCost.get();
            default -> 0.0D;
        };
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // addChant first clears any existing modifier, so toggling on repeatedly never stacks the
        // bonus.
        addChant(entity, instance);
        AlbisVinaHandler.grantAlbisPackage(entity);
        // Sound and the action-bar message are only produced on the server and only for players,
        // but the chant and package work above runs for any entity.
        if (entity.level() instanceof ServerLevel level && entity instanceof Player player) {
            level.playSound(null, player.blockPosition(), TensuraSoundEvents.BUFF_ACTIVATE.get(),
                    SoundSource.PLAYERS, 0.8F, 1.15F);
            player.displayClientMessage(Component.translatable("tensuramoreskills.skill.albis_vina.formula_on"), true);
        }
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        // Only the chant modifier is undone here. Existing clones stay until they are replaced or
        // the skill is forgotten.
        removeChant(entity);
        if (entity.level() instanceof ServerLevel level && entity instanceof Player player) {
            level.playSound(null, player.blockPosition(), TensuraSoundEvents.BUFF_DEACTIVATE.get(),
                    SoundSource.PLAYERS, 0.8F, 0.95F);
            player.displayClientMessage(Component.translatable("tensuramoreskills.skill.albis_vina.formula_off"), true);
        }
    }

    public boolean onAbilityEquipped(Player player, Changeable<ManasSkillInstance> instance,
                                     Changeable<Integer> mode, Changeable<Integer> slot,
                                     Changeable<Integer> preset) {
        AlbisVinaHandler.grantAlbisPackage(player);
        // Equipping re-adds the chant bonus only when the instance is already toggled, keeping the
        // attribute in line with the toggle state.
        if (instance.get().isToggled()) addChant(player, instance.get());
        return true;
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Cleanup runs after the parent's handling. The toggle is cleared last, so onToggleOff is
        // not relied on to remove the modifier.
        super.onForgetSkill(instance, entity);
        removeChant(entity);
        if (entity instanceof Player player) {
            // Clones are removed from the world first, then the handler's state for this UUID is
            // dropped, so no registered clone is left without an owner entry.
            AlbisVinaHandler.removeAllClones(player);
            AlbisVinaHandler.clearPlayer(player.getUUID());
        }
        instance.setToggled(false);
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Only players in the Ars Weiss mode react to a press. The other two modes work through
        // hold and release.
        if (!(entity instanceof Player player) || mode != MODE_ARS_WEISS) return;
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;

        summonClones(instance, player);
        // The mastery point is added before the cooldown lookup, so the press that reaches mastery
        // already gets the mastered cooldown.
        instance.addMasteryPoint(entity);
        instance.setCoolDown(instance.isMastered(entity) ? cfg().arsWeissCooldownTicksMastered.get()
                : cfg().arsWeissCooldownTicks.get(), mode);
        entity.swing(InteractionHand.MAIN_HAND, true);
    }

    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Returning false for other modes leaves holding unhandled there.
        if (mode != MODE_RIVILLE_CALANTIBIUM && mode != MODE_STELLAS_NATEA) return false;
        int castTime = getCastTime(instance, entity, mode);
        // Particles appear every fifth held tick. The progress shown is clamped to the cast time:
        // with a cast time of 40 and 55 held ticks, it reads 40 of 40.
        if (heldTicks % 5 == 0) {
            TensuraParticleHelper.spawnServerParticles(entity.level(), TensuraParticleTypes.SNOWFLAKE.get(),
                    entity.getX(), entity.getY() + entity.getBbHeight() * 0.6D, entity.getZ(),
                    4, 0.25D, 0.35D, 0.25D, 0.02D, true);
        }
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable("tensuramoreskills.skill.albis_vina.cast",
                    Math.min(heldTicks, castTime), castTime), true);
        }
        return true;
    }

    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (mode != MODE_RIVILLE_CALANTIBIUM && mode != MODE_STELLAS_NATEA) return;
        int castTime = getCastTime(instance, entity, mode);
        // Releasing early does nothing at all: no energy check, no cooldown and no mastery point.
        if (heldTicks < castTime) return;
        // Energy is checked only once the cast time is reached, so a full hold can still fizzle
        // without starting a cooldown.
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;

        if (mode == MODE_RIVILLE_CALANTIBIUM) {
            releaseRiville(instance, entity);
            instance.setCoolDown(instance.isMastered(entity) ? cfg().rivilleCooldownTicksMastered.get()
                    : cfg().rivilleCooldownTicks.get(), mode);
        } else {
            releaseStellas(instance, entity);
            instance.setCoolDown(instance.isMastered(entity) ? cfg().stellasCooldownTicksMastered.get()
                    : cfg().stellasCooldownTicks.get(), mode);
        }
        instance.addMasteryPoint(entity);
        entity.swing(InteractionHand.MAIN_HAND, true);
    }

    /**
     * Both multipliers can apply to one hit and compound. For example, 10 damage with a dust
     * multiplier of 1.5 and a toggled multiplier of 1.2 becomes 18.
     */
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target,
                                  DamageSource source, Changeable<Float> amount) {
        var dust = target.getEffect(ModMobEffects.getReference(ModMobEffects.ALBIS_DIAMOND_DUST));
        if (dust != null) {
            Entity attacker = source.getEntity();
            // A hit from a clone is credited to the clone's owner, so clone attacks also get the
            // diamond dust bonus.
            if (attacker instanceof ArsWeissCloneEntity clone) attacker = clone.getOwnerPlayer();
            // This is a reference check against the skill holder, so only the holder's own water
            // or ice damage is boosted by dust.
            if (attacker == entity && AlbisVinaHandler.isWaterOrIce(source)) {
                float multiplier = instance.isMastered(entity)
                        ? cfg().diamondDustWaterIceDamageMultiplierMastered.get().floatValue()
                        : cfg().diamondDustWaterIceDamageMultiplier.get().floatValue();
                amount.set(amount.get() * multiplier);
            }
        }
        // Unlike the dust bonus, this applies regardless of the target's effects, but only while
        // the skill is toggled on.
        if (instance.isToggled() && AlbisVinaHandler.isOwnerOrClone(entity, source.getEntity())
                && AlbisVinaHandler.isWaterOrIce(source)) {
            float multiplier = instance.isMastered(entity)
                    ? cfg().toggledWaterIceDamageMultiplierMastered.get().floatValue()
                    : cfg().toggledWaterIceDamageMultiplier.get().floatValue();
            amount.set(amount.get() * multiplier);
        }
        return true;
    }

    /**
     * Amplifier is 1 when mastered and 0 otherwise. The instance is ambient, hides its particles
     * and shows its icon, and it is credited to the owner as the source.
     */
    public static void applyDiamondDust(LivingEntity owner, LivingEntity target, boolean mastered) {
        target.addEffect(new MobEffectInstance(ModMobEffects.getReference(ModMobEffects.ALBIS_DIAMOND_DUST),
                cfg().diamondDustDurationTicks.get(), mastered ? 1 : 0,
                true, false, true), owner);
    }

    private int getCastTime(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Any mode other than Riville Calantibium takes the Stellas Natea timings.
        return mode == MODE_RIVILLE_CALANTIBIUM
                ? (instance.isMastered(entity) ? cfg().rivilleCastTicksMastered.get() : cfg().rivilleCastTicks.get())
                : (instance.isMastered(entity) ? cfg().stellasCastTicksMastered.get() : cfg().stellasCastTicks.get());
    }

    private void summonClones(ManasSkillInstance instance, Player player) {
        if (!(player.level() instanceof ServerLevel level)) return;
        // Earlier clones are removed first, so summoning again replaces the set instead of adding
        // to it.
        AlbisVinaHandler.removeAllClones(player);
        int count = instance.isMastered(player) ? cfg().arsWeissCloneCountMastered.get()
                : cfg().arsWeissCloneCount.get();
        int duration = instance.isMastered(player) ? cfg().arsWeissDurationTicksMastered.get()
                : cfg().arsWeissDurationTicks.get();
        for (int i = 0; i < count; i++) {
            // Each clone gets its own spot around the player. It is then given owner data, the
            // player's rotation and name, added to the world and registered with the handler.
            Vec3 pos = findClonePosition(player, i, count);
            ArsWeissCloneEntity clone = new ArsWeissCloneEntity(ModEntityTypes.ARS_WEISS_CLONE.get(), level);
            clone.setOwnerData(player, duration);
            clone.setAlbisFormulaClone();
            clone.moveTo(pos.x, pos.y, pos.z, player.getYRot(), player.getXRot());
            clone.setYHeadRot(player.getYHeadRot());
            clone.setCustomName(player.getDisplayName());
            level.addFreshEntity(clone);
            AlbisVinaHandler.addClone(player.getUUID(), clone);
            TensuraParticleHelper.spawnServerParticles(level, TensuraParticleTypes.SNOWFLAKE_EFFECT.get(),
                    clone.getX(), clone.getY() + 1.0D, clone.getZ(), 10, 0.2D, 0.35D, 0.2D, 0.04D, true);
        }
        level.playSound(null, player.blockPosition(), SoundEvents.GLASS_BREAK,
                SoundSource.PLAYERS, 0.65F, 1.6F);
    }

    private Vec3 findClonePosition(Player player, int index, int count) {
        Level level = player.level();
        // Spreads the clones evenly around a circle, turned by the player's yaw converted from
        // degrees to radians. With 4 clones, index 1 and yaw 0, the base angle is pi/2.
        double base = (Math.PI * 2.0D) / count * index + player.getYRot() * 0.017453292D;
        // Tries eight candidates in steps of pi/4 radians: the first four at radius 1.8 and the
        // last four at 2.4.
        for (int i = 0; i < 8; i++) {
            double angle = base + i * 0.785398163D;
            double radius = i < 4 ? 1.8D : 2.4D;
            Vec3 pos = player.position().add(Math.cos(angle) * radius, 0.0D, Math.sin(angle) * radius);
            BlockPos blockPos = BlockPos.containing(pos);
            // A spot qualifies only if both the block and the one above it are air, leaving room
            // for a two-block-tall body.
            if (level.getBlockState(blockPos).isAir() && level.getBlockState(blockPos.above()).isAir()) {
                return Vec3.atBottomCenterOf(blockPos);
            }
        }
        // Fallback: the cross product of look and up gives a horizontal direction to the player's
        // side. When looking almost straight up or down that vector vanishes, so the x axis is
        // used instead, and the clone is placed 1.4 blocks away.
        Vec3 side = player.getLookAngle().cross(new Vec3(0.0D, 1.0D, 0.0D));
        if (side.lengthSqr() < 0.001D) side = new Vec3(1.0D, 0.0D, 0.0D);
        return player.position().add(side.normalize().scale(1.4D));
    }

    private void releaseRiville(ManasSkillInstance instance, LivingEntity entity) {
        // The owner's beam always fires at full scale. Without mastery at most one clone joins in;
        // with mastery every registered clone does, in list order.
        fireBeam(instance, entity, entity, 1.0F);
        List<ArsWeissCloneEntity> clones = AlbisVinaHandler.getClones(entity.getUUID());
        int max = instance.isMastered(entity) ? clones.size() : Math.min(1, clones.size());
        for (int i = 0; i < max; i++) {
            ArsWeissCloneEntity clone = clones.get(i);
            // The clone takes the owner's view direction, so its beam follows the same line of aim
            // from its own position.
            clone.copyLookFrom(entity);
            float cloneScale = instance.isMastered(entity)
                    ? cfg().cloneBeamDamageMultiplierMastered.get().floatValue()
                    : cfg().cloneBeamDamageMultiplier.get().floatValue();
            fireBeam(instance, entity, clone, cloneScale);
        }
        entity.level().playSound(null, entity.blockPosition(), TensuraSoundEvents.CAST_WATER.get(),
                SoundSource.PLAYERS, 1.0F, 1.25F);
    }

    private void fireBeam(ManasSkillInstance instance, LivingEntity owner, LivingEntity caster, float scale) {
        Vec3 start = caster.getEyePosition();
        Vec3 look = caster.getLookAngle().normalize();
        // The beam's visible end is where the ray first hits a solid block, or the full range when
        // nothing blocks it. Candidates come from the caster's box swept along the beam and grown
        // by one block.
        double range = instance.isMastered(owner) ? cfg().rivilleRangeMastered.get()
                : cfg().rivilleRange.get();
        Vec3 end = start.add(look.scale(range));
        BlockHitResult blockHit = caster.level().clip(new ClipContext(start, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        Vec3 visualEnd = blockHit.getLocation();
        AABB box = caster.getBoundingBox().expandTowards(look.scale(range)).inflate(1.0D);
        // Allies of the owner, the owner and the caster are skipped. Sorting nearest first makes
        // the pierce limit use up its hits on the closest targets.
        List<LivingEntity> targets = caster.level().getEntitiesOfClass(LivingEntity.class, box,
                        target -> target.isAlive() && target != owner && target != caster && !target.isAlliedTo(owner)).stream()
                .sorted(Comparator.comparingDouble(target -> target.distanceToSqr(caster))).toList();

        // Counts the targets struck. The pre-increment check stops the loop after maxPierce hits,
        // and also after the first hit whenever maxPierce is 1 or less.
        int pierce = 0;
        int maxPierce = cfg().rivillePierceTargets.get();
        for (LivingEntity target : targets) {
            // Projects the target's feet position onto the beam line, clamped so points behind the
            // eye map to the start. A target counts as hit only if this closest point falls inside
            // its box grown by 0.65 blocks and lies no farther along the beam than where it stops.
            Vec3 close = start.add(look.scale(Math.max(0.0D, target.position().subtract(start).dot(look))));
            if (!target.getBoundingBox().inflate(0.65D).contains(close)) continue;
            // Targets past the block the beam stopped on are not damaged.
            if (close.distanceToSqr(start) > visualEnd.distanceToSqr(start)) continue;
            double baseDamage = instance.isMastered(owner) ? cfg().rivilleDamageMastered.get()
                    : cfg().rivilleDamage.get();
            // Example: a base damage of 20 at a clone scale of 0.5 deals 10.
            float damage = (float) (baseDamage * scale);
            target.hurt(createSource(instance, owner, TensuraDamageTypes.ICE_ELEMENTAL, 1), damage);
            applyDiamondDust(owner, target, instance.isMastered(owner));
            SkillHelper.knockBack(target, look, 0.4D, 0.25D, 0.05D);
            if (caster.level() instanceof ServerLevel level) {
                // The flag is true whenever scale is at least 1, which includes the owner's own
                // beam.
                AlbisVinaVfxPayload.sendSpikeImpact(level, close,
                        instance.isMastered(owner) ? 3.0F : 2.3F, scale >= 1.0F);
            }
            if (++pierce >= maxPierce) break;
        }
        if (caster.level() instanceof ServerLevel level) {
            AlbisVinaVfxPayload.sendBeam(level, start, visualEnd,
                    scale >= 1.0F ? 1.0F : 0.75F, scale >= 1.0F);
            AlbisVinaVfxPayload.sendSpikeImpact(level, visualEnd,
                    instance.isMastered(owner) ? 3.2F : 2.5F, scale >= 1.0F);
            // Places 28 trail particles spaced range/28 apart along the configured range; a range
            // of 28 gives one per block.
            for (int i = 0; i < 28; i++) {
                Vec3 pos = start.add(look.scale(i * range / 28.0D));
                TensuraParticleHelper.spawnServerParticles(level, TensuraParticleTypes.SNOWFLAKE.get(),
                        pos.x, pos.y, pos.z, 1, 0.025D, 0.025D, 0.025D, 0.0D, true);
            }
        }
    }

    private void releaseStellas(ManasSkillInstance instance, LivingEntity entity) {
        // The aim point is taken once, and all spears, including the clones', are laid out around
        // it.
        Vec3 target = getLookTarget(entity, instance.isMastered(entity)
                ? cfg().stellasRangeMastered.get() : cfg().stellasRange.get());
        int base = instance.isMastered(entity) ? cfg().stellasSpearCountMastered.get()
                : cfg().stellasSpearCount.get();
        for (int i = 0; i < base; i++) {
            // Each step turns by about 137.5 degrees while the radius grows by 0.35. Spear 0 lands
            // 0.5 from the aim point, and spear 2 lands 1.2 away.
            double angle = i * 2.399963D;
            double radius = 0.5D + i * 0.35D;
            Vec3 impact = target.add(Math.cos(angle) * radius, 0.0D, Math.sin(angle) * radius);
            float damage = instance.isMastered(entity)
                    ? cfg().stellasSpearDamageMastered.get().floatValue()
                    : cfg().stellasSpearDamage.get().floatValue();
            // The integer argument grows by 4 per spear: 14, 18, 22 and so on. The final true
            // marks these as the owner's spears.
            AlbisVinaHandler.queueSpear(entity.getUUID(), impact, 14 + i * 4, damage, true);
        }

        List<ArsWeissCloneEntity> clones = AlbisVinaHandler.getClones(entity.getUUID());
        // Each registered clone adds one spear regardless of mastery. The spears form a row 0.8
        // apart, shifted 0.8 along z; with two clones the x offsets are -0.8 and 0. The integer
        // argument starts at 20 and grows by 3.
        for (int i = 0; i < clones.size(); i++) {
            Vec3 offset = target.add((i - clones.size() * 0.5D) * 0.8D, 0.0D, 0.8D);
            float damage = instance.isMastered(entity)
                    ? cfg().cloneSpearDamageMastered.get().floatValue()
                    : cfg().cloneSpearDamage.get().floatValue();
            AlbisVinaHandler.queueSpear(entity.getUUID(), offset, 20 + i * 3, damage, false);
        }
        entity.level().playSound(null, entity.blockPosition(), TensuraSoundEvents.CAST_WATER.get(),
                SoundSource.PLAYERS, 1.0F, 0.85F);
    }

    private Vec3 getLookTarget(LivingEntity entity, double range) {
        // Aims at the mid-height of a targeted entity if there is one. Otherwise it uses the first
        // solid block along the look ray, or the ray's end point when nothing is hit.
        Entity target = ObjectSelectionHelper.getTargetingEntity(entity, range, false, true);
        if (target != null) return target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D);
        Vec3 start = entity.getEyePosition();
        Vec3 end = start.add(entity.getLookAngle().scale(range));
        BlockHitResult result = entity.level().clip(new ClipContext(start, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
        return result.getLocation();
    }

    private void addChant(LivingEntity entity, ManasSkillInstance instance) {
        // Clearing first lets the amount be refreshed, for example after mastery, without two
        // modifiers sharing one identifier.
        removeChant(entity);
        double amount = instance.isMastered(entity) ? cfg().toggleChantSpeedMastered.get()
                : cfg().toggleChantSpeed.get();
        AttributeHelper.addPermanentAttribute(entity, TensuraAttributes.CHANT_SPEED, CHANT_ID,
                amount, AttributeModifier.Operation.ADD_VALUE);
    }

    private void removeChant(LivingEntity entity) {
        // Removes only this skill's modifier by its identifier, leaving other chant-speed sources
        // alone.
        AttributeHelper.removeAttribute(entity, TensuraAttributes.CHANT_SPEED, CHANT_ID);
    }
}
