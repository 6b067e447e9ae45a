/*
 * Grants holy and light powers tied to the Excalibur items. Learning the skill blesses the holder
 * and gives a free Heavenly Eye. Holy or light damage the holder deals is raised. A tick loop, run
 * every 80 ticks, grants Inspiration while an Excalibur is held and keeps up a paid aura. The four
 * modes are summoning the sword, a held sacred haki, a held charged solar beam, and cycling the
 * aura. The "Coating", "HakiID" and "BeamID" values in the instance tag are shared between
 * onPressed, onHeld and onTick.
 */
package com.github.prinevo.moreskills.ability.skill.unique;

import com.github.prinevo.moreskills.registry.TenaddexItems;
import com.github.prinevo.moreskills.registry.effect.ModMobEffects;
import com.github.prinevo.moreskills.support.RoyalSkillSupport;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.extra.HakiSkill;
import io.github.manasmods.tensura.ability.skill.extra.HeavenlyEyeSkill;
import io.github.manasmods.tensura.ability.skill.extra.SacredHakiSkill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.entity.magic.MagicCircle;
import io.github.manasmods.tensura.entity.magic.beam.BeamProjectile;
import io.github.manasmods.tensura.entity.magic.field.haki.HakiField;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.entity.MiscEntityTypes;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public class PendragonSkill extends Skill {
    public PendragonSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return RoyalSkillSupport.id("textures/skill/unique/pendragon.png");
    }

    @Override
    public int getMaxMastery() {
        return 2500;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 100_000D;
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Skips the rewards on the client, for negative mastery, and for temporary copies of the
        // skill, so none of these grant the blessing or the eye.
        if (entity.level().isClientSide() || instance.getMastery() < 0 || instance.isTemporarySkill()) return;
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        existence.setBlessed(true);
        existence.markDirty();
        // The granted Heavenly Eye carries a NoMagiculeCost tag, and markDirty beforehand makes
        // sure the blessed flag is saved.
        TensuraSkillInstance eye = ((HeavenlyEyeSkill) ExtraSkills.HEAVENLY_EYE.get()).createDefaultInstance();
        eye.getOrCreateTag().putBoolean("NoMagiculeCost", true);
        SkillHelper.learnSkill(entity, eye);
    }

    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // Holy or light damage is multiplied by 1.5, or by 2 once mastered, so a 10-point hit
        // becomes 15 or 20; each such hit also adds a mastery point. Returning true never cancels
        // the damage.
        if (instance.getMastery() >= 0 && (TensuraDamageHelper.isHoly(source) || TensuraDamageHelper.isLightDamage(source))) {
            amount.set(amount.get() * (instance.isMastered(owner) ? 2.0F : 1.5F));
            instance.addMasteryPoint(owner);
        }
        return true;
    }

    /**
     * True if either hand holds any of the three Excalibur variants.
     */
    public static boolean holdsExcalibur(LivingEntity entity) {
        return isExcalibur(entity.getMainHandItem()) || isExcalibur(entity.getOffhandItem());
    }

    private static boolean isExcalibur(ItemStack stack) {
        return stack.is(TenaddexItems.EXCALIBUR.get()) || stack.is(TenaddexItems.TRUE_EXCALIBUR.get()) || stack.is(TenaddexItems.DIVINE_EXCALIBUR.get());
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getMastery() >= 0;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Work runs only on the server, once every 80 ticks. The effects last 100 ticks, so their
        // 20-tick overlap keeps them unbroken between runs.
        if (entity.level().isClientSide() || entity.tickCount % 80 != 0) return;
        if (holdsExcalibur(entity)) {
            entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.INSPIRATION), 100, 0, false, false, true));
        }
        // A Coating of 0 means no aura, 1 means the holy aura and 2 means the light aura.
        int coating = instance.getOrCreateTag().getInt("Coating");
        if (coating == 0) return;
        // Each 80-tick run charges 4000 magicules; if that cannot be paid, the aura is switched
        // off and both effects are removed.
        if (!RoyalSkillSupport.spendMagicule(entity, 4000)) {
            instance.getOrCreateTag().putInt("Coating", 0);
            removeCoating(entity);
            instance.markDirty();
            return;
        }
        applyCoating(entity, coating);
        instance.addMasteryPoint(entity);
    }

    private static void applyCoating(LivingEntity entity, int coating) {
        // Any coating other than 1 gives the light aura, so callers must not pass 0.
        Holder<MobEffect> effect = ModMobEffects.getReference(coating == 1 ? ModMobEffects.PENDRAGON_HOLY_AURA : ModMobEffects.PENDRAGON_LIGHT_AURA);
        entity.addEffect(new MobEffectInstance(effect, 100, 0, false, false, true));
    }

    private static void removeCoating(LivingEntity entity) {
        entity.removeEffect(ModMobEffects.getReference(ModMobEffects.PENDRAGON_HOLY_AURA));
        entity.removeEffect(ModMobEffects.getReference(ModMobEffects.PENDRAGON_LIGHT_AURA));
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 4;
    }

    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean isShiftKeyDown) {
        // floorMod keeps the result in range 0–3, so shift on mode 0 gives (0 − 1) mod 4 = 3.
        return Math.floorMod(mode + (isShiftKeyDown ? -1 : 1), 4);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 0 -> "pendragon.excalibur";
            case 1 -> "pendragon.holy_order";
            case 2 -> "pendragon.light_ray";
            case 3 -> "pendragon.holy_aura";
            default -> super.getModeId(instance, mode);
        };
    }

    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 0 -> 500_000D;
            case 1 -> 5000D;
            case 2 -> 15_000D;
            case 3 -> 4000D;
            default -> 0D;
        };
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;
        if (mode == 0 && entity instanceof Player player) {
            // Summoning is refused if any Excalibur variant is already in the main inventory list
            // or offhand. Because the check short-circuits, energy is only tested when no sword is
            // found.
            if (player.getInventory().items.stream().anyMatch(PendragonSkill::isExcalibur)
                    || isExcalibur(player.getOffhandItem()) || EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;
            var sword = new ItemStack(TenaddexItems.EXCALIBUR.get());
            // When the inventory is full, the sword is dropped at the player instead of being
            // lost.
            if (!player.addItem(sword)) player.drop(sword, false);
            instance.addMasteryPoint(entity);
            instance.setCoolDown(5, mode);
        } else if (mode == 1) {
            // Resetting the stored ids before a hold begins means onHeld does not pick up a haki
            // field or beam left over from an earlier use.
            instance.getOrCreateTag().putInt("HakiID", 0);
            instance.markDirty();
        } else if (mode == 2) {
            instance.getOrCreateTag().putInt("BeamID", 0);
            instance.markDirty();
        } else if (mode == 3) {
            // Cycles off → holy → light → off. Energy is checked only when turning the aura on, so
            // switching it off always works.
            int coating = (instance.getOrCreateTag().getInt("Coating") + 1) % 3;
            if (coating != 0 && EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;
            // Both auras are removed before the new one is applied, so only one is ever active.
            removeCoating(entity);
            instance.getOrCreateTag().putInt("Coating", coating);
            if (coating != 0) applyCoating(entity, coating);
            instance.markDirty();
            instance.addMasteryPoint(entity);
        }
    }

    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (entity.level().isClientSide()) return false;
        if (mode == 1) {
            // The haki checks energy every 20 held ticks and ends the hold if that fails; from the
            // second interval on, each 20 ticks also adds mastery.
            if (heldTicks % 20 == 0 && EnergyHelper.isOutOfEnergy(entity, instance, mode)) return false;
            if (heldTicks > 0 && heldTicks % 20 == 0) instance.addMasteryPoint(entity);
            // The haki uses the Sacred Haki EP-difference multiplier raised by half, and its own
            // return value decides whether the hold continues.
            double multiplier = SacredHakiSkill.CONFIG.epDifferenceMultiplier * 1.5D;
            return HakiSkill.summonHaki(instance, entity, mode, heldTicks, this, HakiField.HakiVariant.SACRED, multiplier);
        }
        if (mode != 2) return false;
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(entity, mode)) return false;
        // The cost pair carries 0 and this mode's 15000 magicule cost, and it is passed to both
        // the circle and the beam.
        Pair<Double, Double> cost = Pair.of(0D, this.getMagiculeCost(entity, instance, mode));
        // Moves the circle from eye level to three quarters of body height; for a 1.8-tall body
        // with eyes at 1.62, the offset is 1.35 − 1.62 = −0.27.
        Vec3 offset = new Vec3(0.0, entity.getBbHeight() * 0.75 - entity.getEyeHeight(), 0.0);
        MagicCircle.castMagicCircle(1.5F, 25, MagicCircleVariant.LIGHT, entity, instance.getOrCreateTag(), 0.5F, offset, instance, mode, cost);
        // For the first 20 held ticks the circle only charges. After that the beam is kept up, and
        // the hold ends once no entity with the stored BeamID is in the level.
        if (heldTicks >= 20) {
            BeamProjectile.spawnLastingBeam(MiscEntityTypes.SOLAR_BEAM.get(), 40.0F, 1.0F, 64.0F, entity, instance, mode, cost, cost, heldTicks);
            if (entity.level().getEntity(instance.getOrCreateTag().getInt("BeamID")) == null) return false;
            if (heldTicks % 20 == 0) instance.addMasteryPoint(entity);
        }
        return true;
    }

    @Override
    public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity entity) {
        return 72000;
    }

    /**
     * Lets an interrupted haki or beam hold still reach onRelease, so its cooldown is still
     * applied.
     */
    public boolean shouldTriggerReleaseOnHeldInterrupt(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        return mode == 1 || mode == 2;
    }

    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (!entity.level().isClientSide() && heldTicks > 0) {
            // After a real hold, haki gets a cooldown of 5 and every other mode gets 1.
            instance.setCoolDown(mode == 1 ? 5 : 1, mode);
        }
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Removes both aura effects on forgetting, since onTick no longer runs and would not clear
        // them otherwise.
        removeCoating(entity);
        super.onForgetSkill(instance, entity);
    }
}
