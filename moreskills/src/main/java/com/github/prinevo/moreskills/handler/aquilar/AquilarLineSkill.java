/*
 * Shared behaviour for a skill line whose tier 0 is a unique skill and whose higher tiers are
 * ultimates. The tier picks the skill type, the icon, the mode count and the config block.
 * Server-side presses, holds and releases are filtered here and then passed to AquilarLine for
 * territory, realm and charged actions. A "Selecting" tag set by a Shift adjustment makes the
 * following hold and release do nothing. A shared dodge modifier is resynced every 20 ticks, and
 * tier 0 tries every 80 ticks to learn the ultimate, which then forgets tier 0.
 */
package com.github.prinevo.moreskills.handler.aquilar;

import com.github.prinevo.moreskills.ability.skill.ultimate.AquilarLordOfSpacetimeSkill;
import com.github.prinevo.moreskills.client.fx.aquilar.AquilarClient;
import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.registry.skill.AllSkills;
import com.github.prinevo.moreskills.util.SkillObtainmentHelper;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;

public abstract class AquilarLineSkill extends Skill{
  private final int tier;

  protected AquilarLineSkill(int tier){
    // Tier 0 registers as a unique skill and every other tier as an ultimate.
    super(tier==0?SkillType.UNIQUE:SkillType.ULTIMATE);
    this.tier=tier;
  }

  public int tier(){
    return tier;
  }

  public MoreSkillsConfigs.AquilarTierConfig values(){
    return AquilarLine.config().tier(tier);
  }

  @Override
  public MutableComponent getName(){
    // The insertion string embeds the tier, for example "aquilar:1:name" at tier 1, so styled
    // names from different tiers stay distinguishable.
    return super.getName().withStyle(s->s.withColor(0x10224F).withInsertion("aquilar:"+tier+":name"));
  }

  @Override
  public MutableComponent getColoredName(){
    return getName();
  }

  @Override
  public MutableComponent getSkillDescription(){
    return super.getSkillDescription()
        .withStyle(s->s.withInsertion("aquilar:"+tier));
  }

  @Override
  public Component getModeName(ManasSkillInstance instance,int mode){
    return super.getModeName(instance,mode).copy()
        .withStyle(s->s.withColor(0x10224F).withInsertion("aquilar:"+tier+":name"));
  }

  @Override
  public ResourceLocation getSkillIcon(){
    return ResourceLocation.fromNamespaceAndPath("tensuramoreskills",
        "textures/skill/"+(tier==0?"unique/aquilar":"ultimate/aquilar_lord_of_spacetime")+".png");
  }

  @Override
  public double getDefaultAcquiringMagiculeCost(){
    return 0;
  }

  @Override
  public boolean checkAcquiringRequirement(Player player,double newEP){
    // The unique tier can never be acquired through this check. Higher tiers need the helper to
    // pass at 1e6, and the unique skill must be owned permanently and mastered.
    if(tier==0)return false;

    var unique=SkillUtils.getSkillOrNull(player,AllSkills.AQUILAR.get());
    return SkillObtainmentHelper.canAcquireAll(player,1e6,true,"tensuramoreskills:aquilar")
        &&unique!=null
        &&!unique.isTemporarySkill()
        &&unique.isMastered(player);
  }

  @Override
  public int getMaxMastery(){
    return values().maxMastery.get();
  }

  @Override
  public int getAcquirementMastery(LivingEntity entity){
    // Higher tiers start at zero mastery instead of the inherited starting value.
    return tier==0?super.getAcquirementMastery(entity):0;
  }

  @Override
  public void onLearnSkill(ManasSkillInstance instance,LivingEntity entity){
    super.onLearnSkill(instance,entity);

    if(!entity.level().isClientSide&&tier>0){
      // 상위 단계를 배우면 소유 상태를 정리하고 고유 스킬을 잊습니다.
      AquilarLine.clearOwned(entity);
      SkillAPI.getSkillsFrom(entity).forgetSkill(AllSkills.AQUILAR.get());
    }
  }

  @Override
  public void onForgetSkill(ManasSkillInstance instance,LivingEntity entity){
    // A chance of 0 strips both dodge modifiers, so forgetting leaves no leftover dodge bonus.
    attributes(entity,0);
    entity.getPersistentData().remove("AquilarBoostUntil");

    if(!entity.level().isClientSide)AquilarLine.clearOwned(entity);

    super.onForgetSkill(instance,entity);
  }

  @Override
  public int getModes(ManasSkillInstance instance){
    // Tier 0 offers modes 0 to 4, and higher tiers add mode 5.
    return tier==0?5:6;
  }

  public int nextMode(LivingEntity entity,ManasSkillInstance instance,int mode,boolean reverse){
    if(!entity.level().isClientSide){
      // Changing mode drops any pending charge and ends a Shift selection, so neither carries over
      // to the new mode.
      AquilarLine.cancelCharge(entity);
      instance.getOrCreateTag().remove("Selecting");
    }

    // floorMod wraps in both directions: with 6 modes, reverse from 0 gives 5 and forward from 5
    // gives 0.
    return Math.floorMod(mode+(reverse?-1:1),getModes(instance));
  }

  @Override
  public String getModeId(ManasSkillInstance instance,int mode){
    return switch(mode){
      case 0->"aquilar.victim";
      case 1->"aquilar.aggressor";
      case 2->"aquilar.ol_shamak";
      // The stored realm wraps to 2 choices at tier 0 and 5 above, so a stored 3 reads as realm 1
      // at tier 0.
      case 3->"aquilar.realm_walk."+Math.floorMod(instance.getOrCreateTag().getInt("Realm"),tier==0?2:5);
      case 4->"aquilar.fling."+Math.floorMod(instance.getOrCreateTag().getInt("FlingDirection"),4);
      case 5->"aquilar.plan_l29";
      default->super.getModeId(instance,mode);
    };
  }

  public boolean canBeToggled(ManasSkillInstance instance,LivingEntity entity){
    // A negative mastery blocks toggling, and so does the line being disabled in config.
    return instance.getMastery()>=0&&AquilarLine.config().enabled.get();
  }

  public boolean canTick(ManasSkillInstance instance,LivingEntity entity){
    return instance.getMastery()>=0;
  }

  @Override
  public boolean canIgnoreCoolDown(ManasSkillInstance instance,LivingEntity entity,int mode){
    // 쿨타임 중에도 Shift 조정 입력과 반복 중인 공격자 모드 입력은 받습니다.
    return entity.isShiftKeyDown()&&(mode==2||mode==3||mode==4)
        ||mode==1&&(AquilarLine.repeatingOwner(entity)
            ||(entity.level().isClientSide&&AquilarClient.repeating(entity)))
        ||super.canIgnoreCoolDown(instance,entity,mode);
  }

  @Override
  public void onToggleOn(ManasSkillInstance instance,LivingEntity entity){
    updateAttributes(instance,entity);
  }

  @Override
  public void onToggleOff(ManasSkillInstance instance,LivingEntity entity){
    attributes(entity,0);
  }

  @Override
  public void onTick(ManasSkillInstance instance,LivingEntity entity){
    // Once a second the server re-evaluates the toggle, the lock and which instance is best, so
    // the dodge value follows those changes.
    if(!entity.level().isClientSide&&entity.tickCount%20==0)
      updateAttributes(instance,entity);

    if(!entity.level().isClientSide
        &&AquilarLine.config().enabled.get()
        &&tier==0&&entity.tickCount%80==0
        &&entity instanceof ServerPlayer player
        &&!instance.isTemporarySkill()
        &&instance.isMastered(entity)
        &&!AquilarLine.locked(entity)){
      AquilarLordOfSpacetimeSkill next=(AquilarLordOfSpacetimeSkill)AllSkills.AQUILAR_LORD_OF_SPACETIME.get();
      // Zero is passed as EP, and the requirement check shown above never reads it.
      if(next.checkAcquiringRequirement(player,0))
        SkillHelper.learnSkill(player,next);
    }
  }

  private void updateAttributes(ManasSkillInstance instance,LivingEntity entity){
    if(entity.level().isClientSide)return;

    // Only the instance that AquilarLine.best returns grants dodge, and only while it is toggled
    // on and not locked. Any other case writes 0.
    boolean active=AquilarLine.best(entity)==instance
        &&instance.isToggled()
        &&!AquilarLine.locked(entity);
    attributes(entity,active?values().dodgeChance.get():0);
  }

  private void attributes(LivingEntity entity,double chance){
    attribute(entity,TensuraAttributes.AUTO_MELEE_DODGE_CHANCE,chance);
    attribute(entity,TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE,chance);
  }

  private void attribute(LivingEntity entity,
                         Holder<Attribute> holder,
                         double value){
    AttributeInstance attribute=entity.getAttribute(holder);
    if(attribute==null)return;

    // Both tiers share this one modifier id, so each attribute carries at most one dodge modifier
    // from the line.
    ResourceLocation id=ResourceLocation.fromNamespaceAndPath("tensuramoreskills","aquilar_dodge");
    AttributeModifier previous=attribute.getModifier(id);
    // Returns early when nothing would change: there is no modifier and the value is 0, or the
    // existing amount already equals the value.
    if(previous==null?value==0:previous.amount()==value)return;

    attribute.removeModifier(id);
    // Values of zero or less leave the modifier removed. A transient modifier is not saved with
    // the entity.
    if(value>0)attribute.addTransientModifier(new AttributeModifier(id,value,AttributeModifier.Operation.ADD_VALUE));
  }

  public void onPressed(ManasSkillInstance instance,LivingEntity entity,int key,int mode){
    if(entity.level().isClientSide||instance.getMastery()<0||!AquilarLine.config().enabled.get())return;

    // Pressing aggressor mode while repeating stops the territory, and this runs before the lock
    // and best-instance checks.
    if(AquilarLine.repeatingOwner(entity)&&mode==1){
      AquilarLine.stopTerritory(entity);
      return;
    }

    // Pressing victim mode inside a shared territory stops it, unless this entity is the
    // aggressor.
    if(mode==0&&AquilarLine.territoryGroup(entity).size()>1&&!AquilarLine.isAggressor(entity)){
      AquilarLine.stopTerritory(entity);
      return;
    }

    if(AquilarLine.locked(entity)||AquilarLine.best(entity)!=instance)return;

    instance.getOrCreateTag().remove("Selecting");
    // Shift on realm or fling mode cycles the stored choice instead of acting. For example, tier 0
    // realm 1 becomes 0, and fling 3 becomes 0.
    if(entity.isShiftKeyDown()&&(mode==3||mode==4)){
      AquilarLine.cancelCharge(entity);
      var tag=instance.getOrCreateTag();
      String name=mode==3?"Realm":"FlingDirection";
      tag.putInt(name,Math.floorMod(tag.getInt(name)+1,mode==3?tier==0?2:5:4));
      // Marks the press as a selection, so onHeld and onRelease skip it.
      tag.putBoolean("Selecting",true);
      instance.markDirty();
      if(entity instanceof Player player)player.displayClientMessage(getModeName(instance,mode),true);
      AquilarLine.snap(entity,tier);
      return;
    }

    // Shift on mode 2 releases seals instead of starting a charge.
    if(mode==2&&entity.isShiftKeyDown()){
      AquilarLine.releaseSeals(entity);
      return;
    }

    // The cooldown check comes after the Shift inputs, matching what canIgnoreCoolDown lets
    // through.
    if(instance.onCoolDown(mode))return;

    // Modes 0 and 1 share territory, with the boolean marking the aggressor. Modes 2, 4 and 5
    // charge through onHeld and onRelease.
    if(mode==0||mode==1)AquilarLine.territory(entity,instance,mode==1);
    else if(mode==3)AquilarLine.realm(entity,instance);
    else if(mode==4||mode==2||mode==5)AquilarLine.beginCharge(entity,instance,mode);
  }

  public boolean onHeld(ManasSkillInstance instance,LivingEntity entity,int ticks,int mode){
    // The client answers only by mode, keeping the hold going for the charged modes, while the
    // charge itself runs on the server.
    if(entity.level().isClientSide)return mode==2||mode==4||mode==5;
    if(instance.getOrCreateTag().getBoolean("Selecting"))return false;
    // Losing eligibility mid-hold cancels the charge, so a later release has nothing to fire.
    if(AquilarLine.locked(entity)||!entity.isAlive()||instance.onCoolDown(mode)){
      AquilarLine.cancelCharge(entity);
      return false;
    }

    return AquilarLine.charge(entity,instance,ticks,mode);
  }

  public void onRelease(ManasSkillInstance instance,LivingEntity entity,int ticks,int key,int mode){
    if(entity.level().isClientSide)return;
    // A release that ends a Shift selection only clears the flag.
    if(instance.getOrCreateTag().getBoolean("Selecting")){
      instance.getOrCreateTag().remove("Selecting");
      return;
    }

    AquilarLine.releaseCharge(entity,instance,ticks,mode);
  }

  @Override
  public void onRespawn(ManasSkillInstance instance,ServerPlayer entity,boolean conquered){
    // Respawning without a conquest clears the revive markers and the boost timer.
    if(!conquered){
      instance.getOrCreateTag().remove("Revived");
      entity.getPersistentData().remove("AquilarRevived");
      entity.getPersistentData().remove("AquilarBoostUntil");
      instance.markDirty();
    }

    super.onRespawn(instance,entity,conquered);
  }
}
