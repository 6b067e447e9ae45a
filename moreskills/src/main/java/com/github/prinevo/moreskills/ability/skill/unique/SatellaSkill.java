/*
 * Implements a unique skill with two pressed modes, passive magicule bonuses, granted passive
 * skills and a chance to copy skills from whoever damages the owner. On the server, onTick
 * re-applies two attribute modifiers under fixed IDs on every tick. Every 80 ticks it re-grants
 * four passive skills at full mastery, and while the skill is toggled it drives a fear aura every
 * 20 ticks. Pressing casts either a single-target tendril strike handled here or a devouring
 * effect run by SatellaDevouringShadowsHandler, which is also initialised on learning and stopped
 * on forgetting. onBeingDamaged rolls a copy of one eligible skill from the attacker, gated by a
 * game-time cooldown kept in the skill instance's tag.
 */
package com.github.prinevo.moreskills.ability.skill.unique;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.handler.SatellaDevouringShadowsHandler;
import com.github.prinevo.moreskills.net.msg.SatellaVfxPayload;
import com.github.prinevo.moreskills.registry.skill.AllSkills;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.data.TensuraSkillTags;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.magic.SpiritualMagics;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

public class SatellaSkill extends Skill {
   public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "satella");
   /**
    * Fixed modifier IDs let addOrReplacePermanentModifier swap the old modifier in place, so
    * re-applying each tick never stacks, and removePassiveAttributes finds the same modifiers by
    * ID.
    */
   private static final ResourceLocation MAGICULE_GAIN_ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "satella_magicule_gain");
   private static final ResourceLocation MAGICULE_REGEN_ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "satella_magicule_regen");
   /**
    * Mode indexes used by onPressed and getMagiculeCost; getModeId and nextMode compare against
    * the literals 0 and 1, so the two must agree.
    */
   public static final int MODE_SHADOW_TENDRILS = 0;
   public static final int MODE_DEVOURING_SHADOWS = 1;
   /**
    * Tag key holding the game time until which copying is blocked; the cooldown methods write and
    * read the same text as a literal, so a rename must change all three.
    */
   private static final String SHADOW_COPY_COOLDOWN_UNTIL = "SatellaShadowCopyCooldownUntil";

   public SatellaSkill() {
      super(SkillType.UNIQUE);
   }

    /**
     * Shorthand for the Satella config section; methods that read MoreSkillsConfigs.GRAND.satella
     * directly get the same object.
     */
    private static MoreSkillsConfigs.SatellaConfig cfg() {
         return MoreSkillsConfigs.GRAND.satella;
    }

    @NotNull
   public ResourceLocation getSkillIcon() {
      return ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "textures/skill/unique/satella.png");
   }

    public double getDefaultAcquiringMagiculeCost() {
         return (double) MoreSkillsConfigs.GRAND.satella.acquirementMagiculeCost.get();
    }

    public int getAcquirementMastery(LivingEntity entity) {
         return MoreSkillsConfigs.GRAND.satella.acquirementMastery.get();
    }

    public int getMaxMastery() {
         return MoreSkillsConfigs.GRAND.satella.maxMastery.get();
    }

   public int getModes(ManasSkillInstance instance) {
      return 2;
   }

   public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
      // Flips between the two modes whatever the reverse flag is; any value other than 0 maps to
      // 0.
      return mode == 0 ? 1 : 0;
   }

   public String getModeId(ManasSkillInstance instance, int mode) {
      String modeId;
      switch (mode) {
         case 0 -> modeId = "satella.shadow_tendrils";
         case 1 -> modeId = "satella.devouring_shadows";
         // Unknown mode numbers fall back to the superclass ID.
         default -> modeId = super.getModeId(instance, mode);
      }

      return modeId;
   }

    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
         // Mode 1 costs the devouring-shadows amount, and every other mode is charged the tendrils
         // amount.
         return mode == MODE_DEVOURING_SHADOWS ? MoreSkillsConfigs.GRAND.satella.devouringShadowsCost.get() : MoreSkillsConfigs.GRAND.satella.shadowTendrilsCost.get();
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
      // Toggling and ticking are both allowed only while mastery is non-negative.
      return instance.getMastery() >= 0.0;
   }

   public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
      return instance.getMastery() >= 0.0;
   }

   public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
      // A temporary instance gets no passive modifiers or granted skills here, and the devouring
      // handler is not initialised for it.
      if (instance.getMastery() >= 0.0 && !instance.isTemporarySkill()) {
         this.applyPassiveAttributes(instance, entity);
         this.grantPassiveSkills(entity);
         SatellaDevouringShadowsHandler.init();
      }
   }

   public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
      // Modifiers are removed by their fixed IDs, and the handler is stopped for this entity's
      // UUID only.
      super.onForgetSkill(instance, entity);
      this.removePassiveAttributes(entity);
      SatellaDevouringShadowsHandler.stop(entity.getUUID());
   }

   public void onSkillMastered(ManasSkillInstance instance, LivingEntity entity) {
      this.applyPassiveAttributes(instance, entity);
   }

   public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
      this.applyPassiveAttributes(instance, entity);
   }

   public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
      // Toggling off removes the modifiers and then re-adds them when mastery is non-negative, so
      // the passives outlast the toggle; toggling mainly gates the fear aura in onTick.
      this.removePassiveAttributes(entity);
      if (instance.getMastery() >= 0.0) {
         this.applyPassiveAttributes(instance, entity);
      }
   }

   public void onTick(ManasSkillInstance instance, LivingEntity entity) {
      if (!entity.level().isClientSide()) {
         if (!instance.isTemporarySkill()) {
            // Re-applied every server tick, so a change in mastered state or config values reaches
            // the modifiers without relearning.
            this.applyPassiveAttributes(instance, entity);
            // At 20 ticks per second, 80 ticks re-grants the four passives about every four
            // seconds, raising any that lost mastery.
            if (entity.tickCount % 80 == 0) {
               this.grantPassiveSkills(entity);
            }
         }

         // While toggled the aura runs once every 20 ticks, not every tick.
         if (instance.isToggled() && entity.tickCount % 20 == 0) {
             SatellaDevouringShadowsHandler.applyFearAura(entity, instance);
         }

      }
   }

   /**
    * Every branch returns true; the hook is used only to attempt a skill copy, only when the skill
    * is in a slot.
    */
   public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity entity, DamageSource source, float amount) {
      if (!this.isInSlot(entity, instance)) {
         return true;
      } else if (source != null && source.getEntity() != entity && source.getEntity() != null) {
         // The cooldown is checked first, so attackers tagged NO_SKILL_PLUNDER or invulnerable
         // players are only examined once copying is allowed again.
         if (this.shadowCopyOnCooldown(instance, entity)) {
            return true;
         } else if (source.getEntity().getType().is(TensuraEntityTags.NO_SKILL_PLUNDER)) {
            return true;
         } else if (source.getEntity() instanceof Player player && player.getAbilities().invulnerable) {
             return true;
         }

          // Mastery and cooldown are set only after a successful copy; a failed roll leaves no
          // cooldown, so the next hit tries again.
          if (this.copyRandomValidSkill(instance, entity, source.getEntity())) {
            instance.addMasteryPoint(entity);
            this.setShadowCopyCooldown(instance, entity);
         }

         return true;
      } else {
         return true;
      }
   }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
      // Nothing is cast when energy is short, and modes other than 0 and 1 match no case and do
      // nothing.
      if (!EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
         switch (mode) {
            case MODE_SHADOW_TENDRILS -> this.castShadowTendrils(instance, entity, mode);
            case MODE_DEVOURING_SHADOWS -> this.castDevouringShadows(instance, entity, mode);
         }

      }
   }

   public DamageSource damageSource(LivingEntity entity, ManasSkillInstance instance, int mode) {
      return this.createSource(instance, entity, TensuraDamageTypes.DARKNESS_ELEMENTAL, mode);
   }

   private void applyPassiveAttributes(ManasSkillInstance instance, LivingEntity entity) {
      // Mastered and unmastered values come from separate config entries.
      double gain = instance.isMastered(entity) ? cfg().magiculeGainMastered.get() : cfg().magiculeGain.get();
      double regen = instance.isMastered(entity) ? cfg().magiculeRegenMastered.get() : cfg().magiculeRegen.get();
      AttributeInstance magiculeGain = entity.getAttribute(TensuraAttributes.MAGICULE_GAIN);
      if (magiculeGain != null) {
         magiculeGain.addOrReplacePermanentModifier(new AttributeModifier(MAGICULE_GAIN_ID, gain, AttributeModifier.Operation.ADD_VALUE));
      }

      AttributeInstance magiculeRegen = entity.getAttribute(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER);
      if (magiculeRegen != null) {
         // The config regen is a total multiplier, so 1 is subtracted for ADD_MULTIPLIED_TOTAL,
         // which scales by one plus the amount; for example regen 1.5 becomes 0.5 and multiplies
         // regeneration by 1.5, while 1.0 adds 0 and changes nothing.
         magiculeRegen.addOrReplacePermanentModifier(new AttributeModifier(MAGICULE_REGEN_ID, regen - 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
      }

   }

   private void removePassiveAttributes(LivingEntity entity) {
      AttributeInstance magiculeGain = entity.getAttribute(TensuraAttributes.MAGICULE_GAIN);
      if (magiculeGain != null) {
         magiculeGain.removeModifier(MAGICULE_GAIN_ID);
      }

      AttributeInstance magiculeRegen = entity.getAttribute(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER);
      if (magiculeRegen != null) {
         magiculeRegen.removeModifier(MAGICULE_REGEN_ID);
      }

   }

   private void grantPassiveSkills(LivingEntity entity) {
      this.grantPassiveSkill(entity, (ManasSkill)ExtraSkills.SHADOW_MOTION.get());
      this.grantPassiveSkill(entity, (ManasSkill)ResistanceSkills.PHYSICAL_ATTACK_NULLIFICATION.get());
      this.grantPassiveSkill(entity, (ManasSkill)ExtraSkills.MAGIC_DARKNESS_TRANSFORM.get());
      this.grantPassiveSkill(entity, (ManasSkill)ResistanceSkills.DARKNESS_ATTACK_NULLIFICATION.get());
   }

   private void grantPassiveSkill(LivingEntity entity, ManasSkill skill) {
      SkillAPI.getSkillsFrom(entity).getSkill(skill).ifPresentOrElse((existing) -> {
         // An owned skill is raised to at least its max mastery and a higher mastery is kept; it
         // is marked dirty on every call, even when the value is unchanged.
         existing.setMastery(Math.max(existing.getMastery(), existing.getMaxMastery()));
         existing.markDirty();
      }, () -> {
         // A missing skill is learned as a new instance already set to max mastery.
         TensuraSkillInstance granted = new TensuraSkillInstance(skill);
         granted.setMastery(granted.getMaxMastery());
         SkillHelper.learnSkill(entity, granted);
      });
   }

   // Values above 1 are read as percentages.
   private static double chance01(double value) {
      // For example 25 becomes 0.25 while 0.25 stays 0.25; exactly 1.0 is kept as a full chance,
      // not read as one percent.
      return value > 1.0 ? value / 100.0 : value;
   }

   private void applyFearAura(ManasSkillInstance instance, LivingEntity entity) {
       SatellaDevouringShadowsHandler.applyFearAura(entity, instance);
   }

   private boolean copyRandomValidSkill(ManasSkillInstance satella, LivingEntity owner, Entity source) {
      if (source instanceof LivingEntity target) {
          // Eligible skills are non-null, non-temporary, non-negative mastery, not Satella itself,
          // passing canCopy, and not already owned by the copier.
          List<ManasSkillInstance> valid = SkillAPI.getSkillsFrom(target)
                  .getLearnedSkills()
                  .stream()
                  .filter((targetInstance) -> targetInstance != null && !targetInstance.isTemporarySkill() && targetInstance.getMastery() >= 0.0)
                  .filter((targetInstance) -> targetInstance.getSkill() != this)
                  .filter((targetInstance) -> canCopy(targetInstance.getSkill()))
                  .filter((targetInstance) -> SkillAPI.getSkillsFrom(owner).getSkill(targetInstance.getSkill()).isEmpty())
                  .toList();
         if (valid.isEmpty()) {
            return false;
         } else {
            // One candidate is picked uniformly before rolling; if its roll fails, no other
            // candidate is tried on this hit.
            ManasSkill skill = valid.get(owner.getRandom().nextInt(valid.size())).getSkill();
            double chance = this.copyChance(satella, owner, skill);
            // nextDouble is in [0, 1), so chance 1.0 always passes; with chance 0.3 a roll of 0.42
            // exceeds it and the copy is skipped.
            return owner.getRandom().nextDouble() > chance ? false : this.copyWholeSkill(satella, owner, source, skill);
         }
      } else {
         return false;
      }
   }

   private double copyChance(ManasSkillInstance instance, LivingEntity owner, ManasSkill skill) {
      // Greed authorities and the Satella witch skill use the authority chance pair; everything
      // else uses the basic pair.
      if (this.isAuthorityOrWitchCopy(skill)) {
          return instance.isMastered(owner)
                  ? chance01(cfg().copyAuthorityChanceMastered.get())
                  : chance01(cfg().copyAuthorityChance.get());
      } else {
          return instance.isMastered(owner)
                  ? chance01(cfg().copyBasicChanceMastered.get())
                  : chance01(cfg().copyBasicChance.get());
      }
   }

   private boolean shadowCopyOnCooldown(ManasSkillInstance instance, LivingEntity entity) {
      // A missing key reads as 0 from the tag, so an instance that never copied is not on
      // cooldown.
      return entity.level().getGameTime() < instance.getOrCreateTag().getLong("SatellaShadowCopyCooldownUntil");
   }

   private void setShadowCopyCooldown(ManasSkillInstance instance, LivingEntity entity) {
      // Negative config values clamp to 0; for example at game time 1000 with 200 ticks, copying
      // resumes once game time reaches 1200.
      instance.getOrCreateTag().putLong("SatellaShadowCopyCooldownUntil", entity.level().getGameTime() + (long)Math.max(0, MoreSkillsConfigs.GRAND.satella.copyCooldownTicks.get()));
      instance.markDirty();
   }

   private boolean isAuthorityOrWitchCopy(ManasSkill skill) {
      return skill == AllSkills.AUTHORITY_OF_GREED.get() || skill == AllSkills.TRUE_AUTHORITY_OF_GREED.get() || skill == AllSkills.WITCH_OF_ENVY_SATELLA.get();
   }

   /**
    * Re-checks copyability and ownership, so the method stays correct if called without the
    * filtering in copyRandomValidSkill.
    */
   private boolean copyWholeSkill(ManasSkillInstance satella, LivingEntity owner, Entity source, ManasSkill skill) {
      if (source instanceof LivingEntity target) {
          if (!this.canCopy(skill)) {
              return false;
          } else {
              Skills storage = SkillAPI.getSkillsFrom(owner);
              if (storage.getSkill(skill).isPresent()) {
                  return false;
              } else {
                  Changeable<ManasSkill> changeable = Changeable.of(skill);
                  // The plunder event can veto the copy or swap the skill through the Changeable,
                  // so the skill learned may differ from the one picked.
                  if (((TensuraSkillEvents.SkillPlunderEvent) TensuraSkillEvents.SKILL_PLUNDER.invoker()).plunder(target, owner, false, changeable).isFalse()) {
                      return false;
                  } else {
                      ManasSkill copied = changeable.get();
                      TensuraSkillInstance copy = new TensuraSkillInstance(copied);
                      // Mastery starts at a fraction of the copied skill's maximum, for example
                      // 100 times a ratio of 0.25 gives 25; a negative ratio clamps to 0.
                      copy.setMastery(Math.max(0.0, copy.getMaxMastery() * cfg().copyMasteryRatio.get()));
                      // The Satella instance's remove time is passed on to the copied skill, and
                      // the sound and message follow only if learning succeeded.
                      boolean learned = SkillHelper.learnSkill(owner, copy, satella.getRemoveTime());
                      if (learned) {
                          owner.level().playSound((Player)null, owner.getX(), owner.getY(), owner.getZ(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.8F, 0.65F);
                          if (owner instanceof Player player) {
                              player.displayClientMessage(Component.translatable("tensuramoreskills.skill.satella.copied", copied.getChatDisplayName(true)).withStyle(ChatFormatting.DARK_PURPLE), true);
                          }
                      }

                      return learned;
                  }
              }
          }
      } else {
         return false;
      }
   }

   /**
    * Checks run in a fixed order: a null registry name blocks, the authority and witch skills
    * bypass the NO_PLUNDERING tag, that tag then blocks, copiable and spiritual magic tags allow,
    * five named darkness spells allow, and otherwise only common, extra or intrinsic Skill types
    * pass.
    */
   private boolean canCopy(ManasSkill skill) {
      ResourceLocation id = skill.getRegistryName();
      if (id == null) {
         return false;
      } else if (this.isAuthorityOrWitchCopy(skill)) {
         return true;
      } else if (SkillAPI.getSkillRegistry().delegate(id).is(TensuraSkillTags.NO_PLUNDERING)) {
         return false;
      } else if (SkillAPI.getSkillRegistry().delegate(id).is(TensuraSkillTags.COPIABLE_MAGIC)) {
         return true;
      } else if (SkillAPI.getSkillRegistry().delegate(id).is(TensuraSkillTags.SPIRITUAL_MAGIC)) {
         return true;
      } else if (skill == SpiritualMagics.DARKNESS.get() || skill == SpiritualMagics.SHADOW_BIND.get() || skill == SpiritualMagics.DARK_CUBE.get() || skill == SpiritualMagics.DARKNESS_CANNON.get() || skill == SpiritualMagics.TRUE_DARKNESS.get()) {
         return true;
      } else {
         if (skill instanceof Skill tensuraSkill) {
            return tensuraSkill.getType().equals(SkillType.COMMON) || tensuraSkill.getType().equals(SkillType.EXTRA) || tensuraSkill.getType().equals(SkillType.INTRINSIC);
         } else {
            return false;
         }
      }
   }

    private void castShadowTendrils(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // With no live, non-allied target in range, nothing happens: no damage, mastery or
        // cooldown.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, cfg().shadowTendrilsRange.get(), false);
        if (target != null && target.isAlive() && !target.isAlliedTo(entity)) {
            int count = instance.isMastered(entity) ? cfg().shadowTendrilsCountMastered.get() : cfg().shadowTendrilsCount.get();
            // The effect starts 0.65 blocks ahead of the caster's eyes along the look direction
            // and ends 15% of the target's height above its eyes.
            Vec3 start = entity.getEyePosition().add(entity.getLookAngle().normalize().scale(0.65));
            Vec3 end = target.getEyePosition().add(0.0, (double)target.getBbHeight() * 0.15, 0.0);
            if (entity.level() instanceof ServerLevel level) {
                // Effects are sent only from a server level, and they are sent before the damage
                // loop.
                SatellaVfxPayload.sendTendrilsTracking(level, entity, target, start, end, count, cfg().shadowTendrilsVfxLifeTicks.get(), instance.isMastered(entity));
            }

            DamageSource physical = this.createSource(instance, entity, TensuraDamageTypes.DARKNESS_ELEMENTAL, mode);
            for(int i = 0; i < count; ++i) {
                // Hurt immunity is cleared before each hit so every iteration lands; with a count
                // of 3 the target takes three physical and three spiritual hits in one cast.
                target.invulnerableTime = 0;
                target.hurt(physical, cfg().shadowTendrilsPhysicalDamage.get().floatValue());
                target.invulnerableTime = 0;
                TensuraDamageHelper.directSpiritualHurt(target, entity, cfg().shadowTendrilsSpiritualDamage.get().floatValue());
            }

            // Mastery, cooldown, swing and sound follow only a cast that reached a valid target.
            instance.addMasteryPoint(entity);
            instance.setCoolDown(cfg().shadowTendrilsCooldownTicks.get(), mode);
            entity.swing(InteractionHand.MAIN_HAND, true);
            entity.level().playSound((Player)null, entity.getX(), entity.getY(), entity.getZ(), (SoundEvent)TensuraSoundEvents.CAST_DARK.get(), SoundSource.PLAYERS, 1.0F, 0.7F);
        }
    }

   private void castDevouringShadows(ManasSkillInstance instance, LivingEntity entity, int mode) {
      // Nothing happens on a client level; mastery and cooldown are set before the handler starts
      // the effect.
      if (entity.level() instanceof ServerLevel level) {
         instance.addMasteryPoint(entity);
         instance.setCoolDown(MoreSkillsConfigs.GRAND.satella.devouringShadowsCooldownTicks.get(), mode);
         entity.swing(InteractionHand.MAIN_HAND, true);
         entity.level().playSound((Player)null, entity.getX(), entity.getY(), entity.getZ(), (SoundEvent)TensuraSoundEvents.CAST_DARK.get(), SoundSource.PLAYERS, 1.0F, 0.45F);
         SatellaDevouringShadowsHandler.start(level, entity, instance);
      }

   }

}
