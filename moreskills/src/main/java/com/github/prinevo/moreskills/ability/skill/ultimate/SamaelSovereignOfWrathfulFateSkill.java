/*
 * Implements a four-mode ultimate skill with a toggled aura and per-mode pressed and held actions,
 * built on the ManasCore skill hooks. The state is kept in the skill instance tag under the
 * "Samael…" keys (counter stance, armed fate, cook flag, tick count), and in the targets'
 * persistent data (omega stacks, cook mark). While toggled, onTick drives the magicule reactor,
 * the fate cook damage, the sense effects and mastery gain, and the attack, hurt and death hooks
 * apply the per-hit effects. applySovereignCrit and ThoughtAccelerationSkill.onToggle run in both
 * onToggleOn and onToggleOff, so their modifiers are added and removed under the same UUIDs.
 */
package com.github.prinevo.moreskills.ability.skill.ultimate;

import com.github.manasmods.manascore.api.skills.ManasSkill;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.api.skills.SkillAPI;
import com.github.manasmods.manascore.api.skills.capability.SkillStorage;
import com.github.manasmods.manascore.api.skills.event.UnlockSkillEvent;
import com.github.manasmods.manascore.attribute.ManasCoreAttributes;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.SkillUtils;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.ability.skill.extra.ThoughtAccelerationSkill;
import com.github.manasmods.tensura.ability.skill.unique.WrathSkill;
import com.github.manasmods.tensura.capability.ep.TensuraEPCapability;
import com.github.manasmods.tensura.capability.race.ITensuraPlayerCapability;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.client.particle.TensuraParticleHelper;
import com.github.manasmods.tensura.network.TensuraNetwork;
import com.github.manasmods.tensura.network.play2client.RequestFxSpawningPacket;
import com.github.manasmods.tensura.registry.attribute.TensuraAttributeRegistry;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.registry.skill.UniqueSkills;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;
import com.google.common.collect.ImmutableList;

import io.github.Memoires.trmysticism.registry.effects.MysticismMobEffects;
import io.github.Memoires.trmysticism.registry.skill.UltimateSkills;
import io.github.Memoires.trmysticism.util.TimerUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.ToolActions;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.NotNull;

public class SamaelSovereignOfWrathfulFateSkill extends Skill {
    /**
     * Modifier UUID shared by the crit chance and crit multiplier bonuses, so one UUID removes
     * both on toggle-off.
     */
    public static final UUID SAMAEL = UUID.fromString("0f0c2c6a-1c06-4c6d-9b68-1b7a3c8b8c10");
    /**
     * Passed to ThoughtAccelerationSkill.onToggle on both toggle-on and toggle-off, so the same
     * key must be used for both.
     */
    protected static final UUID ACCELERATION = UUID.fromString("b4f2f6a9-27b8-4b2f-9d2b-5a3f4c1df5a1");
    /**
     * Modifier UUID for the stolen Attributes.f_22276_ amount that onTouchEntity rebuilds on each
     * armed touch.
     */
    protected static final UUID FATE_MARK = UUID.fromString("d7d2b9c4-6c33-4b62-8b58-6b9e8a9f2a2e");

    /**
     * Effects returned by getImmuneEffects, only while the skill is toggled on.
     */
    public static final ImmutableList<MobEffect> KING_IMMUNITIES = ImmutableList.of(
            TensuraMobEffects.MAGICULE_POISON.get(),
            TensuraMobEffects.INFINITE_IMPRISONMENT.get(),
            TensuraMobEffects.BURDEN.get(),
            MobEffects.f_19597_,
            MobEffects.f_19613_,
            TensuraMobEffects.OPPRESSION.get(),
            MysticismMobEffects.TIMESTOP.get()
    );

    /**
     * Keys in the skill instance tag. The methods below write the same strings as literals, so
     * renaming a key means changing both places.
     */
    private static final String TAG_COUNTER_ACTIVE = "SamaelCounterActive";
    private static final String TAG_ARMED_FATE = "SamaelArmedFate";
    private static final String TAG_ACTIVATED_TICKS = "SamaelActivatedTicks";
    private static final String TAG_FATE_LEARNED = "SamaelFateLearned";
    private static final String TAG_COUNTER_START = "SamaelCounterStart";
    private static final String TAG_COOK_ACTIVE = "SamaelCookActive";
    /**
     * Kept in the target's persistent data, not in the skill tag, so the count follows the victim
     * across attackers and is cleared by onDeath.
     */
    private static final String OMEGA_STACK_TAG = "SamaelOmegaStacks";
    /**
     * Modifier UUID that applyRealityReduction grows by one more negative step on every hit.
     */
    private static final UUID REALITY_REDUCTION = UUID.fromString("e0f9d102-c2a3-4783-a741-cd7089cf4e19");

    /**
     * Used both as the EP needed to obtain the skill and as the item EP at or above which
     * onDamageEntity leaves equipment undamaged.
     */
    private static final double EP_COST = 1_500_000.0D;
    private static final double COST_COUNTER = 15_000.0D;
    private static final double COST_STAMPEDE = 6_500.0D;
    private static final double COST_FATE = 25_000.0D;
    /**
     * Both values below match the literal 0.1 and 0.5 used in sovereignReactorTick, so a change
     * here needs the same change there.
     */
    private static final double REACTOR_MP_GAIN_PCT = 0.10D;
    private static final double REACTOR_RAMPAGE_CHANCE = 0.5D;

    public SamaelSovereignOfWrathfulFateSkill() {
        super(SkillType.ULTIMATE);
    }

    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("tensuramoreskills", "textures/skill/ultimate/samael.png");
    }

    public int getMaxMastery() {
        return 4010;
    }

    public double getObtainingEpCost() {
        return EP_COST;
    }

    public int getMasteryOnEPAcquirement(Player entity) {
        return 0;
    }

    public boolean canBeSlotted(ManasSkillInstance instance) {
        return true;
    }

    public boolean canInteractSkill(ManasSkillInstance instance, LivingEntity entity) {
        // With INFINITE_IMPRISONMENT active the skill can still be used, skipping the parent's
        // check.
        if (entity.m_21023_(TensuraMobEffects.INFINITE_IMPRISONMENT.get())) {
            return true;
        } else {
            return super.canInteractSkill(instance, entity);
        }
    }

    /**
     * Returns false on the side where f_46443_ is set, and for a player who already holds this
     * skill. Otherwise both SATANAEL and SUSANOO must be present and mastered, and a missing skill
     * counts as false through orElse.
     */
    public boolean meetEPRequirement(Player entity, double newEP) {
        if (entity.f_19853_.f_46443_) {
            return false;
        } else if (SkillUtils.hasSkill(entity, this)) {
            return false;
        } else {
            SkillStorage storage = SkillAPI.getSkillsFrom(entity);
            if (storage == null) {
                return false;
            } else {
                return (Boolean) storage.getSkill((ManasSkill) UltimateSkills.SATANAEL.get())
                        .map((inst) -> inst.isMastered(entity)).orElse(false) &&
                        (Boolean) storage.getSkill((ManasSkill) UltimateSkills.SUSANOO.get())
                                .map((inst) -> inst.isMastered(entity)).orElse(false);
            }
        }
    }

    /**
     * The obtainment message names SATANAEL as the earlier skill and this skill as the new one,
     * and is sent only on the side where f_46443_ is false.
     */
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity, UnlockSkillEvent event) {
        if (!entity.f_19853_.f_46443_) {
            if (entity instanceof Player player) {
                SkillStorage storage = SkillAPI.getSkillsFrom(player);
                if (storage == null) {
                    return;
                } else {
                    Skill prev1 = (Skill) UltimateSkills.SATANAEL.get();
                    Skill prev2 = (Skill) UltimateSkills.SUSANOO.get();
                    Skill cur = (Skill) instance.getSkill();
                    player.m_5661_(Component.m_237110_("tensuramoreskills.skill.samael_sovereign_of_wrathful_fate.obtainment", new Object[]{prev1.getName(), cur.getName()}).m_6270_(Style.f_131099_.m_131140_(ChatFormatting.DARK_PURPLE)), false);
                }
            }
        }
    }

    public int modes() {
        return 4;
    }

    /**
     * Cycles modes 1 to 4 with wraparound. Forward from 4 gives 1, and reverse from 1 gives 4.
     */
    public int nextMode(LivingEntity entity, TensuraSkillInstance instance, boolean reverse) {
        int mode = instance.getMode();
        if (reverse) {
            return mode == 1 ? 4 : mode - 1;
        } else {
            return mode == 4 ? 1 : mode + 1;
        }
    }

    public Component getModeName(int mode) {
        return Component.m_237115_("tensuramoreskills.skill.samael_sovereign_of_wrathful_fate.mode." + mode);
    }

    /**
     * Mode 1 costs nothing. The others use their constant, for example mode 4 at 25,000 magicule.
     */
    public double magiculeCost(LivingEntity entity, ManasSkillInstance instance) {
        double cost;
        switch (instance.getMode()) {
            case 2:
                cost = COST_STAMPEDE;
                break;
            case 3:
                cost = COST_COUNTER;
                break;
            case 4:
                cost = COST_FATE;
                break;
            default:
                cost = 0.0D;
        }

        return cost;
    }

    @Override
    public boolean canBeToggled(@NotNull ManasSkillInstance instance, @NotNull LivingEntity living) {
        return true;
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.isToggled();
    }

    /**
     * Adds the crit bonus and the thought acceleration on toggle-on. onToggleOff undoes both with
     * the same UUIDs.
     */
    public void onToggleOn(@NotNull ManasSkillInstance skillInstance, @NotNull LivingEntity entity) {
        entity.f_19853_.m_6263_((Player) null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11739_, SoundSource.PLAYERS, 1.0F, 1.0F);
        this.applySovereignCrit(skillInstance, entity, true);
        ThoughtAccelerationSkill.onToggle(skillInstance, entity, ACCELERATION, true);
    }

    /**
     * PRESENCE_SENSE is removed only at amplifier 1, the level onTick applies, so a different
     * level from another source is left alone.
     */
    public void onToggleOff(@NotNull ManasSkillInstance skillInstance, LivingEntity entity) {
        if (entity.m_21023_(TensuraMobEffects.PRESENCE_SENSE.get())) {
            MobEffectInstance inst = entity.m_21124_(TensuraMobEffects.PRESENCE_SENSE.get());
            int level = inst == null ? 0 : inst.m_19564_();
            if (level == 1) {
                entity.m_21195_(TensuraMobEffects.PRESENCE_SENSE.get());
            }
        }

        entity.m_21195_(TensuraMobEffects.HEAT_SENSE.get());
        entity.m_21195_(TensuraMobEffects.AUDITORY_SENSE.get());
        ThoughtAccelerationSkill.onToggle(skillInstance, entity, ACCELERATION, false);
        this.applySovereignCrit(skillInstance, entity, false);
        // Clears the counter stance and the armed fate, so neither carries over into the next
        // toggle.
        CompoundTag tag = skillInstance.getOrCreateTag();
        tag.m_128379_("SamaelCounterActive", false);
        tag.m_128379_("SamaelArmedFate", false);
        entity.f_19853_.m_6263_((Player) null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11738_, SoundSource.PLAYERS, 0.5F, 0.5F);
    }

    /**
     * Runs every tick while toggled (see canTick). Running out of magicule turns the skill off,
     * and none of the effects below run on that tick.
     */
    public void onTick(@NotNull ManasSkillInstance instance, @NotNull LivingEntity entity) {
        if (SkillHelper.outOfMagicule(entity, instance)) {
            if (entity instanceof Player) {
                Player player = (Player) entity;
                player.m_5661_(Component.m_237110_("tensura.skill.lack_magicule.toggled_off", new Object[]{instance.getSkill().getName()}).m_6270_(Style.f_131099_.m_131140_(ChatFormatting.RED)), false);
            }

            instance.setToggled(false);
        } else {
            if (entity instanceof Player) {
                Player player = (Player) entity;
                this.sovereignReactorTick(instance, player);
            }

            this.handleFateCook(instance, entity);
            // The 200-tick sense effects are reapplied every tick, so they last while toggled and
            // end at most 200 ticks after toggle-off if onToggleOff does not remove them.
            entity.m_7292_(new MobEffectInstance(TensuraMobEffects.PRESENCE_SENSE.get(), 200, 1, false, false, false));
            entity.m_7292_(new MobEffectInstance(TensuraMobEffects.HEAT_SENSE.get(), 200, 0, false, false, false));
            entity.m_7292_(new MobEffectInstance(TensuraMobEffects.AUDITORY_SENSE.get(), 200, 0, false, false, false));
            CompoundTag tag = instance.getOrCreateTag();
            // The stored tick count starts at 0, so mastery is added on the first tick and then
            // every 6th tick: 0, 6, 12 and so on.
            int t = tag.m_128451_("SamaelActivatedTicks");
            if (t % 6 == 0) {
                this.addMasteryPoint(instance, entity);
            }

            tag.m_128405_("SamaelActivatedTicks", t + 1);
            TensuraNetwork.INSTANCE.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> {
                return entity;
            }), new RequestFxSpawningPacket(new ResourceLocation("tensura:wrath_boost"), entity.m_19879_(), 0.0D, 1.0D, 0.0D, true));
        }
    }

    /**
     * Turns the skill off on respawn and drops the counter and armed flags, so a respawned player
     * starts with neither stance active.
     */
    public void onRespawn(ManasSkillInstance instance, PlayerEvent.PlayerRespawnEvent event) {
        if (instance.isToggled()) {
            instance.setToggled(false);
        }

        CompoundTag tag = instance.getOrCreateTag();
        tag.m_128379_("SamaelCounterActive", false);
        tag.m_128379_("SamaelArmedFate", false);
    }

    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        switch (instance.getMode()) {
            case 1:
                // Holding in mode 1 does nothing once the skill is both toggled and mastered.
                if (instance.isToggled() && instance.isMastered(entity)) {
                    return false;
                } else if (entity instanceof Player) {
                    Player player = (Player) entity;
                    // While held, the reactor is driven every tick (it fires on its own 100-tick
                    // schedule) unless the toggled tick already drives it; mastery runs every 100
                    // held ticks, and the tick-0 press is excluded.
                    if (!instance.isToggled()) {
                        this.sovereignReactorTick(instance, player);
                    }

                    if (heldTicks % 100 == 0 && heldTicks > 0) {
                        this.addMasteryPoint(instance, entity);
                    }

                    if (heldTicks % 10 == 0) {
                        TensuraNetwork.INSTANCE.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> {
                            return entity;
                        }), new RequestFxSpawningPacket(new ResourceLocation("tensura:wrath_boost"), entity.m_19879_(), 0.0D, 1.0D, 0.0D, true));
                    }

                    player.m_5496_(SoundEvents.f_215762_, 2.0F, 1.0F);
                    return true;
                } else {
                    return false;
                }
            case 2:
            case 3:
            default:
                return false;
            case 4:
                // Holding in mode 4 keeps the cook flag set. The magicule check runs only every 20
                // held ticks, and when it fails the flag is cleared and the hold ends.
                CompoundTag tag = instance.getOrCreateTag();
                if (heldTicks % 20 == 0 && SkillHelper.outOfMagicule(entity, instance)) {
                    tag.m_128379_("SamaelCookActive", false);
                    return false;
                } else {
                    tag.m_128379_("SamaelCookActive", true);
                    // Mastery is added at held ticks 0, 40, 80 and so on, including the first tick
                    // of the hold.
                    if (heldTicks % 40 == 0) {
                        this.addMasteryPoint(instance, entity);
                    }

                    return true;
                }
        }
    }

    /**
     * Each mode has its own pressed action. The cooldowns set here (2, 4, 20, 20, 6 or 10) are
     * what limit repeated presses.
     */
    public void onPressed(ManasSkillInstance instance, @NotNull LivingEntity entity) {
        if (instance.getMode() == 4) {
            CompoundTag tag = instance.getOrCreateTag();
            // With m_6144_ true, the press stops the caster's cook and clears the cook mark,
            // either from the targeted non-allied entity within 8 blocks or from every living
            // entity within 48 blocks.
            if (entity.m_6144_()) {
                tag.m_128379_("SamaelCookActive", false);
                LivingEntity target = SkillHelper.getTargetingEntity(entity, 8.0D, false);
                if (target != null && target.m_6084_() && !target.m_7307_(entity)) {
                    this.clearCook(target);
                } else {
                    this.clearCookForNearby(entity, 48.0D);
                }

                instance.setCoolDown(2);
            } else {
                // Without m_6144_, the press flips the cook flag that handleFateCook checks each
                // tick.
                tag.m_128379_("SamaelCookActive", !tag.m_128471_("SamaelCookActive"));
                instance.setCoolDown(4);
            }
        } else if (instance.getMode() == 3) {
            // Only players are stopped by a lack of magicule. Other entities can always enter the
            // stance.
            if (entity instanceof Player && SkillHelper.outOfMagicule(entity, instance)) {
                return;
            }

            entity.f_19853_.m_6263_((Player) null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_12346_, SoundSource.PLAYERS, 0.6F, 0.5F);
            TimerUtils.Timer timer = TimerUtils.getOrCreateTimer("SamaelCounter");
            CompoundTag tag = instance.getOrCreateTag();
            tag.m_128379_("SamaelCounterActive", true);
            // The start tick is stored so onBeingDamaged can measure how early a counter lands.
            tag.m_128405_("SamaelCounterStart", entity.f_19797_);
            // The counter stance expires after 200 ticks
            timer.start(200, () -> {
                tag.m_128379_("SamaelCounterActive", false);
                timer.stop();
                timer.reset();
            });
            // The 20-tick cooldown runs out well before the 200-tick stance timer, so the stance
            // can be re-entered while the timer from the earlier press is still set.
            instance.setCoolDown(20);
            instance.addMasteryPoint(entity);
        } else if (instance.getMode() == 2) {
            Level level = entity.f_19853_;
            // Targets are living, non-allied entities in the caster's box grown by 20 blocks on
            // each side. The list is built even when only the caster is stacked.
            List<LivingEntity> list = level.m_6443_(LivingEntity.class, entity.m_20191_().m_82400_(20.0D), (living) -> {
                return living.m_6084_() && !living.m_7307_(entity);
            });
            if (entity.m_6144_()) {
                // With m_6144_ true the caster gives itself 10 rampage stacks. Otherwise every
                // entity in the list gets 10.
                this.applyRampageStacks(entity, entity, 10);
            } else {
                Iterator iterator = list.iterator();

                while (iterator.hasNext()) {
                    LivingEntity target = (LivingEntity) iterator.next();
                    this.applyRampageStacks(entity, target, 10);
                }
            }

            instance.setCoolDown(20);
            entity.f_19853_.m_6263_((Player) null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_12363_, SoundSource.PLAYERS, 1.0F, 0.9F);
        } else if (instance.getMode() == 1 && entity instanceof Player) {
            Player player = (Player) entity;
            // A live, non-allied target within 8 blocks gets an omega stack. With no such target
            // the reactor runs, which does nothing unless the player's f_19797_ is a multiple of
            // 100.
            LivingEntity target = SkillHelper.getTargetingEntity(entity, 8.0D, false);
            if (target != null && target.m_6084_() && !target.m_7307_(entity)) {
                this.applyOmegaStack(entity, target);
                instance.setCoolDown(6);
            } else {
                this.sovereignReactorTick(instance, player);
                instance.setCoolDown(10);
            }
        }

    }

    /**
     * While toggled and in the counter stance, any incoming attack is cancelled. The stance is
     * used up and the retaliation applied only when the source resolves to a living entity.
     */
    public void onBeingDamaged(ManasSkillInstance instance, @NotNull LivingAttackEvent event) {
        if (instance.isToggled()) {
            CompoundTag tag = instance.getOrCreateTag();
            if (!tag.m_128471_("SamaelCounterActive")) {
                return;
            }

            event.setCanceled(true);
            LivingEntity defender = event.getEntity();
            Entity sourceEntity = event.getSource().m_7639_();
            if (sourceEntity instanceof LivingEntity) {
                LivingEntity attacker = (LivingEntity) sourceEntity;
                if (attacker instanceof Player) {
                    Player ap = (Player) attacker;
                    ap.m_5661_(Component.m_237115_("tensuramoreskills.skill.samael_sovereign_of_wrathful_fate.countered").m_6270_(Style.f_131099_.m_131140_(ChatFormatting.RED)), false);
                }

                if (attacker != null) {
                    defender.f_19853_.m_6263_((Player) null, attacker.m_20185_(), attacker.m_20186_(), attacker.m_20189_(), SoundEvents.f_12346_, SoundSource.PLAYERS, 0.6F, 0.6F);
                    // A counter within 40 ticks of the stance starting retaliates with damage and a longer stagnate
                    int elapsed = defender.f_19797_ - tag.m_128451_("SamaelCounterStart");
                    // Example: stance started at tick 1000, hit at tick 1030, elapsed 30 ≤ 40. The
                    // attacker takes half of its own m_21233_ value as damage plus 200 ticks of
                    // STAGNATE. A hit at tick 1050 gives only 100 ticks of STAGNATE.
                    if (elapsed <= 40) {
                        attacker.m_6469_(DamageSource.m_19344_(defender instanceof Player ? (Player) defender : null), attacker.m_21233_() * 0.5F);
                        attacker.m_147207_(new MobEffectInstance((MobEffect) MysticismMobEffects.STAGNATE.get(), 200, 0, false, false, false), defender);
                    } else {
                        attacker.m_147207_(new MobEffectInstance((MobEffect) MysticismMobEffects.STAGNATE.get(), 100, 0, false, false, false), defender);
                    }

                    tag.m_128379_("SamaelCounterActive", false);
                    TensuraParticleHelper.addServerParticlesAroundSelf(attacker, ParticleTypes.f_123789_, 2.5D);
                }

            }
        }
    }

    /**
     * Runs whenever the holder deals damage, whether or not the skill is toggled. Each hit first
     * lowers the target's Attributes.f_22276_ through applyRealityReduction.
     */
    public void onDamageEntity(ManasSkillInstance instance, LivingEntity attacker, LivingHurtEvent event) {
        LivingEntity target = event.getEntity();
        // The reduction is 5% of the hit with a floor of 1. A 40-damage hit removes 2, and an
        // 8-damage hit removes 1.
        this.applyRealityReduction(target, Math.max(1.0D, (double) event.getAmount() * 0.05D));
        if (instance.getMode() == 1) {
            this.applyOmegaStack(attacker, target);
        }

        // Equipment damage needs the skill in a slot, RAMPAGE on the attacker, and a physical hit
        // whose direct source is the attacker.
        if (this.isInSlot(attacker) && attacker.m_21023_(TensuraMobEffects.RAMPAGE.get()) && this.isDamagePhysical(event.getSource(), attacker)) {
            // The cast applies before the multiply. A 10-damage hit gives 10/3.5 = 2.857, cast to
            // 2, times 3 = 6, or 12 once mastered.
            int durabilityBreak = (int) Math.max(1.0F, event.getAmount() / 3.5F) * 3;
            if (instance.isMastered(attacker)) {
                durabilityBreak *= 2;
            }

            EquipmentSlot[] slots = EquipmentSlot.values();
            int slotCount = slots.length;

            for (int i = 0; i < slotCount; ++i) {
                EquipmentSlot slot = slots[i];
                ItemStack equipped = target.m_6844_(slot);
                boolean isHand = slot.m_20743_() == EquipmentSlot.Type.HAND;
                boolean shieldOk = equipped.canPerformAction(ToolActions.SHIELD_BLOCK);
                // Hand slots are damaged only when their item can block as a shield. Empty stacks,
                // and items whose "EP" tag reaches EP_COST, are left alone.
                if ((!isHand || shieldOk) && !equipped.m_41619_()) {
                    CompoundTag nbt = equipped.m_41783_();
                    if (nbt == null || !nbt.m_128441_("EP") || nbt.m_128459_("EP") < EP_COST) {
                        equipped.m_41622_(durabilityBreak, target, (living) -> {
                            living.m_21166_(slot);
                        });
                    }
                }
            }
        }

        // While toggled, the target's BARRIER base is set to 0 unless the target's EP is more than
        // 2.25 times the attacker's. With an attacker at 1,000,000 EP, targets up to 2,250,000
        // lose their barrier.
        if (instance.isToggled() && !(TensuraEPCapability.getEP(target) > TensuraEPCapability.getEP(attacker) * 2.25D)) {
            AttributeInstance barrier = target.m_21051_((Attribute) TensuraAttributeRegistry.BARRIER.get());
            if (barrier != null) {
                barrier.m_22100_(0.0D);
            }

            attacker.f_19853_.m_5594_((Player) null, attacker.m_20183_(), SoundEvents.f_11668_, SoundSource.AMBIENT, 1.0F, 1.0F);
        }
    }

    public void onTouchEntity(ManasSkillInstance instance, @NotNull LivingEntity entity, @NotNull LivingHurtEvent event) {
        CompoundTag tag = instance.getOrCreateTag();
        boolean fateLearned = tag.m_128471_("SamaelFateLearned");
        boolean armed = tag.m_128471_("SamaelArmedFate");
        // Acts only when both the fate-learned and armed flags are set and the skill is off
        // cooldown.
        if (fateLearned && armed) {
            if (instance.onCoolDown()) {
                return;
            }

            LivingEntity target = event.getEntity();
            AttributeInstance health = target.m_21051_(Attributes.f_22276_);
            if (health == null) {
                return;
            }

            // The stolen amount builds up. The new hit is added to the size of the old modifier
            // and capped at 35% of the target's m_21233_, with a floor of 2. Example: hit 8, old
            // -5, m_21233_ 20. The sum is 13 and the cap is 7, so the new modifier is -7.
            AttributeModifier existing = health.m_22111_(FATE_MARK);
            double amount = (double) event.getAmount();
            if (existing != null) {
                amount += Math.abs(existing.m_22218_());
            }

            double cap = Math.max(2.0D, target.m_21233_() * 0.35D);
            double steal = Math.min(amount, cap);
            // The old modifier has to be removed before the rebuilt one is added under the same
            // UUID.
            if (health.m_22111_(FATE_MARK) != null) {
                health.m_22120_(FATE_MARK);
            }

            AttributeModifier mark = new AttributeModifier(FATE_MARK, "Samael Fate Mark", -steal, AttributeModifier.Operation.ADDITION);
            health.m_22118_(mark);
            target.m_147207_(new MobEffectInstance(TensuraMobEffects.OPPRESSION.get(), 40, 0, false, false, false), entity);
            // About one touch in ten also gives 20 ticks of TIMESTOP.
            if (entity.m_217043_().m_188503_(10) == 0) {
                target.m_147207_(new MobEffectInstance((MobEffect) MysticismMobEffects.TIMESTOP.get(), 20, 0, false, false, false), entity);
            }

            // Until the skill is mastered, one armed touch uses up the arm. Once mastered it stays
            // armed, limited only by the 1-tick cooldown.
            if (!instance.isMastered(entity)) {
                tag.m_128379_("SamaelArmedFate", false);
            }

            this.addMasteryPoint(instance, entity);
            instance.setCoolDown(1);
            entity.f_19853_.m_5594_((Player) null, entity.m_20183_(), SoundEvents.f_12404_, SoundSource.AMBIENT, 1.0F, 1.0F);
            TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.f_123760_);
        }
    }

    /**
     * Clears the victim's omega stacks on any death, so a later entity with the same data starts
     * from zero.
     */
    public void onDeath(ManasSkillInstance instance, LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        Entity killer = event.getSource().m_7639_();
        if (killer instanceof LivingEntity living) {
            if (this.isInSlot(living)) {
                event.setCanceled(false);
            }
        }

        dead.getPersistentData().m_128473_("SamaelOmegaStacks");
    }

    /**
     * With on set to true, any SAMAEL modifier is removed before being added again, so repeated
     * toggles never hold two bonuses. The crit multiplier bonus reads mastery at toggle-on (1.25
     * mastered, else 0.75), so mastering while toggled takes effect on the next toggle-on.
     */
    private void applySovereignCrit(ManasSkillInstance instance, LivingEntity entity, boolean on) {
        if (on) {
            AttributeInstance critChance = entity.m_21051_((Attribute) ManasCoreAttributes.CRIT_CHANCE.get());
            if (critChance != null) {
                if (critChance.m_22111_(SAMAEL) != null) {
                    critChance.m_22120_(SAMAEL);
                }

                critChance.m_22118_(new AttributeModifier(SAMAEL, "Samael CritChance", 100.0D, AttributeModifier.Operation.ADDITION));
            }

            AttributeInstance critMult = entity.m_21051_((Attribute) ManasCoreAttributes.CRIT_MULTIPLIER.get());
            if (critMult != null) {
                if (critMult.m_22111_(SAMAEL) != null) {
                    critMult.m_22120_(SAMAEL);
                }

                double bonus = (double) (instance.isMastered(entity) ? 1.25F : 0.75F);
                critMult.m_22118_(new AttributeModifier(SAMAEL, "Samael CritMult", bonus, AttributeModifier.Operation.ADDITION));
            }
        } else {
            AttributeInstance critChance = entity.m_21051_((Attribute) ManasCoreAttributes.CRIT_CHANCE.get());
            if (critChance != null) {
                critChance.m_22120_(SAMAEL);
            }

            AttributeInstance critMult = entity.m_21051_((Attribute) ManasCoreAttributes.CRIT_MULTIPLIER.get());
            if (critMult != null) {
                critMult.m_22120_(SAMAEL);
            }
        }

    }

    /**
     * Fires only when the player's f_19797_ is a multiple of 100 and WRATH is not being held. It
     * is called from onTick, from onHeld and from onPressed, so one call per tick is enough to
     * keep that 100-tick schedule.
     */
    private void sovereignReactorTick(ManasSkillInstance instance, Player player) {
        if (player.f_19797_ % 100 == 0) {
            if (!((WrathSkill) UniqueSkills.WRATH.get()).isHeld(player)) {
                TensuraPlayerCapability.getFrom(player).ifPresent((capability) -> {
                    ITensuraPlayerCapability cap = (ITensuraPlayerCapability) capability;
                    double maxMP = player.m_21133_((Attribute) TensuraAttributeRegistry.MAX_MAGICULE.get());
                    // Example: max magicule 200,000 gives +20,000. On half of the firings the
                    // player also gains 2 rampage stacks.
                    double mpGain = maxMP * 0.1D;
                    cap.setMagicule(cap.getMagicule() + mpGain);
                    if (player.m_217043_().m_188500_() < 0.5D) {
                        this.applyRampageStacks(player, player, 2);
                    }

                    // Magicule above the maximum is converted into barrier
                    if (cap.getMagicule() > maxMP) {
                        AttributeInstance barrier = player.m_21051_((Attribute) TensuraAttributeRegistry.BARRIER.get());
                        if (barrier != null) {
                            // Overflow is measured against the maximum. At 230,000 of 200,000 it
                            // is 0.15, which adds 3 to the barrier base. Overflow under 0.05 adds
                            // nothing.
                            double overflowPct = (cap.getMagicule() - maxMP) / maxMP;
                            if (overflowPct >= 0.05D) {
                                barrier.m_22100_(barrier.m_22115_() + overflowPct * 20.0D);
                            }
                        }
                    }

                });
                // Syncs the capability after the magicule change so the client sees the new value.
                TensuraPlayerCapability.sync(player);
            }
        }
    }

    /**
     * Raises the RAMPAGE amplifier by amount, capped at 19. With no effect the start is -1, so 10
     * stacks give amplifier 9. The duration never falls below 600 ticks and keeps a longer
     * remaining duration.
     */
    private void applyRampageStacks(LivingEntity source, LivingEntity target, int amount) {
        MobEffectInstance current = target.m_21124_(TensuraMobEffects.RAMPAGE.get());
        int amp = current == null ? -1 : current.m_19564_();
        int next = Math.min(19, amp + amount);
        int duration = current == null ? 600 : Math.max(current.m_19557_(), 600);
        MobEffectInstance inst = new MobEffectInstance(TensuraMobEffects.RAMPAGE.get(), duration, next, false,
                false, false);
        target.m_147207_(inst, source);
    }

    /**
     * Only targets whose EP does not exceed the source's gain stacks. The amplifier is stacks
     * minus 1, capped at 4, and the two vanilla effects cap theirs at 2. Example: the third stack
     * gives OPPRESSION amplifier 2.
     */
    private void applyOmegaStack(LivingEntity source, LivingEntity target) {
        if (!(TensuraEPCapability.getEP(target) > TensuraEPCapability.getEP(source))) {
            CompoundTag data = target.getPersistentData();
            int stacks = data.m_128451_("SamaelOmegaStacks") + 1;
            data.m_128405_("SamaelOmegaStacks", stacks);
            int omegaAmp = Math.min(4, stacks - 1);
            target.m_147207_(new MobEffectInstance(TensuraMobEffects.OPPRESSION.get(), 120, omegaAmp, false, true, true), source);
            target.m_147207_(new MobEffectInstance(MobEffects.f_19613_, 80, Math.min(2, omegaAmp), false, true, true), source);
            target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 80, Math.min(2, omegaAmp), false, true, true), source);
            target.m_147207_(new MobEffectInstance(MobEffects.f_19619_, 80, 0, false, false, true), source);
            TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.f_123746_, 1.2D);
            target.f_19853_.m_6263_((Player) null, target.m_20185_(), target.m_20186_(), target.m_20189_(), SoundEvents.f_11737_, SoundSource.PLAYERS, 0.8F, 0.7F + (float) omegaAmp * 0.08F);
            // The fifth stack kills the target outright
            if (stacks >= 5) {
                target.m_6469_(DamageSource.f_19317_, Float.MAX_VALUE);
                data.m_128473_("SamaelOmegaStacks");
                TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.f_123745_, 2.0D);
                target.f_19853_.m_6263_((Player) null, target.m_20185_(), target.m_20186_(), target.m_20189_(), SoundEvents.f_12556_, SoundSource.PLAYERS, 0.7F, 1.15F);
            }

        }
    }

    /**
     * Builds up a single negative modifier under REALITY_REDUCTION. An old modifier of -3 plus a
     * reduction of 2 becomes -5, rebuilt by removing and then adding again under the same UUID.
     */
    private void applyRealityReduction(LivingEntity target, double amount) {
        AttributeInstance hp = target.m_21051_(Attributes.f_22276_);
        if (hp != null) {
            AttributeModifier old = hp.m_22111_(REALITY_REDUCTION);
            double base = old == null ? 0.0D : old.m_22218_();
            if (old != null) {
                hp.m_22120_(REALITY_REDUCTION);
            }

            hp.m_22118_(new AttributeModifier(REALITY_REDUCTION, "Samael Reality Reduction", base - amount, AttributeModifier.Operation.ADDITION));
        }

        // Removes two vanilla effects from the target and gives it two others for 100 ticks, no
        // matter whether the attribute was present.
        target.m_21195_(MobEffects.f_19613_);
        target.m_21195_(MobEffects.f_19597_);
        target.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 100, 0, false, false, false));
        target.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 100, 0, false, false, false));
    }

    /**
     * In mode 4 with the cook flag set, every 20 ticks each live, non-allied entity within 48
     * blocks takes 0.5% of its m_21233_ value, with a floor of 1. A value of 400 gives 2 damage.
     * Each target is marked with the cook key in its own persistent data.
     */
    private void handleFateCook(ManasSkillInstance instance, LivingEntity caster) {
        if (instance.getMode() == 4) {
            CompoundTag tag = instance.getOrCreateTag();
            if (tag.m_128471_("SamaelCookActive")) {
                if (caster.f_19797_ % 20 == 0) {
                    List<LivingEntity> list = caster.f_19853_.m_6443_(LivingEntity.class, caster.m_20191_().m_82400_(48.0D), (t) -> {
                        return t != caster && t.m_6084_() && !t.m_7307_(caster);
                    });
                    Iterator iterator = list.iterator();

                    while (iterator.hasNext()) {
                        LivingEntity target = (LivingEntity) iterator.next();
                        float dmg = (float) Math.max(1.0D, target.m_21233_() * 0.005D);
                        target.m_6469_(DamageSource.f_19317_, dmg);
                        CompoundTag ptag = target.getPersistentData();
                        ptag.m_128379_("SamaelCookActive", true);
                    }
                }

            }
        }
    }

    /**
     * Uses no filter, so every living entity in the box loses its cook mark, allies and the caster
     * included.
     */
    private void clearCookForNearby(LivingEntity caster, double radius) {
        List<LivingEntity> list = caster.f_19853_.m_45976_(LivingEntity.class, caster.m_20191_().m_82400_(radius));
        Iterator iterator = list.iterator();

        while (iterator.hasNext()) {
            LivingEntity nearby = (LivingEntity) iterator.next();
            this.clearCook(nearby);
        }

    }

    private void clearCook(LivingEntity target) {
        CompoundTag ptag = target.getPersistentData();
        ptag.m_128473_("SamaelCookActive");
    }

    /**
     * Physical only when the damage source's entity is the attacker itself and the Tensura helper
     * classes the source as a physical attack.
     */
    private boolean isDamagePhysical(DamageSource source, LivingEntity attacker) {
        return source.m_7639_() == attacker && DamageSourceHelper.isPhysicalAttack(source);
    }

    @NotNull
    public List<MobEffect> getImmuneEffects(ManasSkillInstance instance, @NotNull LivingEntity entity) {
        // The immunities apply only while toggled. Otherwise an empty list is returned.
        return (List) (!instance.isToggled() ? new ArrayList<>() : KING_IMMUNITIES);
    }
}
