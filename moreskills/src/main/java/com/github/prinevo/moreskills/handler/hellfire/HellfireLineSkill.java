/*
 * Implements a three-tier fire skill line as one abstract skill class, where the tier given by a
 * subclass sets the skill type, the mode layout, the config values, the icon and the text tags.
 * Modes are mapped by index: tier 0 has a held beam and a pressed consume, while tiers 1 and 2 add
 * a held burning field, a toggled sentry and, for tier 2 only, a held domain chant. The framework
 * callbacks (toggle, tick, press, held, release, forget) run their work server-side, first
 * rewriting the stored cooldown layout through migrateModes, then driving state kept in the
 * instance tag and the entity's persistent data. HellfireLine picks the active instance, reports
 * sealing and fires sentry shots, while emit and chant send HellfireVfxPayload flames for every
 * visual.
 */
package com.github.prinevo.moreskills.handler.hellfire;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.net.msg.HellfireVfxPayload;
import com.github.prinevo.moreskills.registry.skill.AllSkills;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.TickingSkill;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.resist.ResistSkill;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.data.TensuraSkillTags;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Base for each skill of the line; the constructor's tier value is the only thing that separates
 * the subclasses' behaviour here, as every mode, cost and visual branches on it.
 */
public abstract class HellfireLineSkill extends Skill {
    /**
     * Expected range is 0 to 2: 0 is treated as the unique tier, 1 and 2 as the two ultimate
     * tiers, and it is also written into every flame payload.
     */
    private final int tier;
    protected HellfireLineSkill(int tier) {
        // Tier 0 becomes a UNIQUE skill and every other tier value an ULTIMATE one.
        super(tier == 0 ? SkillType.UNIQUE : SkillType.ULTIMATE);
        this.tier = tier;
    }

    public int tier() {return tier;}
    /**
     * Name, colored name and mode names carry the insertion "hellfire:<tier>:name" and the
     * description carries "hellfire:<tier>", so each text component records which tier produced
     * it.
     */
    @Override public MutableComponent getName() {return super.getName().withStyle(s -> s.withInsertion("hellfire:" + tier + ":name"));}
    @Override public MutableComponent getColoredName() {return super.getColoredName().withStyle(s -> s.withInsertion("hellfire:" + tier + ":name"));}
    @Override public MutableComponent getSkillDescription() {return super.getSkillDescription().withStyle(s -> s.withInsertion("hellfire:" + tier));}
    @Override public Component getModeName(ManasSkillInstance instance, int mode) {
        return super.getModeName(instance, mode).copy().withStyle(s -> s.withInsertion("hellfire:" + tier + ":name"));
    }
    private MoreSkillsConfigs.HellfireLineConfig config() {return MoreSkillsConfigs.GRAND.hellfireLine;}
    /**
     * Per-tier values are read through the shared line config on each call rather than being
     * cached, so config changes apply on the next use.
     */
    private MoreSkillsConfigs.HellfireTierConfig values() {return config().tier(tier);}
    /**
     * Resulting layouts: tier 0 is beam 0 and consume 1; tiers 1 and 2 are field 0, beam 1, sentry
     * 2, consume 3, and tier 2 adds domain 4.
     */
    private int beamMode() {return tier == 0 ? 0 : 1;}
    private int consumeMode() {return tier == 0 ? 1 : 3;}

    @Override public ResourceLocation getSkillIcon() {
        // Any tier other than 0 or 1 falls through to the third icon, and only tier 0 looks in the
        // unique folder.
        String name = tier == 0 ? "hellfire" : tier == 1 ? "vanir_lord_of_hellfire" : "vanitas_king_of_injustice";
        return ResourceLocation.fromNamespaceAndPath("tensuramoreskills",
                "textures/skill/" + (tier == 0 ? "unique/" : "ultimate/") + name + ".png");
    }

    /**
     * Tier 0 has no magicule cost because it is never acquired through checkAcquiringRequirement.
     */
    public double getDefaultAcquiringMagiculeCost() {return tier == 0 ? 0 : values().acquirementMagiculeCost.get();}
    /**
     * Tier 0 always fails here. Higher tiers first need a maximum magicule at least the configured
     * cost; tier 1 then needs the HellfireVisitedNether flag plus mastery of the tier 0 skill and
     * flame_domination, and tier 2 needs mastery of tier 1 plus simply owning the three listed
     * skills.
     */
    @Override public boolean checkAcquiringRequirement(Player entity, double newEP) {
        if (tier == 0) return false;
        if (EnergyHelper.getMaxMagicule(entity) < values().acquirementMagiculeCost.get()) return false;
        if (tier == 1) {
            return entity.getPersistentData().getBoolean("HellfireVisitedNether") &&
                    mastered(entity, AllSkills.HELLFIRE.get()) &&
                    mastered(entity, "tensura:flame_domination");
        }
        return mastered(entity, AllSkills.VANIR_LORD_OF_HELLFIRE.get()) &&
                has(entity, "tensura:mana_manipulation") &&
                has(entity, "tensura:flare_circle") &&
                has(entity, "tensura:sage");
    }

    public int getAcquirementMastery(LivingEntity entity) {return values().acquirementMastery.get();}
    public int getMaxMastery() {return values().maxMastery.get();}
    /**
     * A temporary copy of a skill never counts as mastered, even if its mastery is full.
     */
    private boolean mastered(LivingEntity entity, ManasSkill skill) {
        ManasSkillInstance instance = SkillUtils.getSkillOrNull(entity, skill);
        return instance != null && !instance.isTemporarySkill() && instance.isMastered(entity);
    }

    private boolean mastered(LivingEntity entity, String id) {
        // An id that is not in the skill registry gives null, which makes both string helpers
        // return false instead of throwing.
        ManasSkill skill = SkillAPI.getSkillRegistry().get(ResourceLocation.parse(id));
        return skill != null && mastered(entity, skill);
    }

    private boolean has(LivingEntity entity, String id) {
        ManasSkill skill = SkillAPI.getSkillRegistry().get(ResourceLocation.parse(id));
        return skill != null && SkillUtils.hasSkill(entity, skill);
    }

    @Override public int getModes(ManasSkillInstance instance) {
        // Counts match the layouts from beamMode and consumeMode: two modes for tier 0, four for
        // tier 1, five for tier 2.
        return tier == 0 ? 2 : tier == 1 ? 4 : 5;
    }

    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // While this skill is ticking (a hold in progress), mode switching is blocked so the held
        // mode cannot change mid-use.
        if (TickingSkill.isTickingSkill(entity, this)) return mode;
        // floorMod wraps both ways; for tier 1 going back from mode 0 gives floorMod(-1, 4) = 3,
        // and forward from 3 gives 0.
        return Math.floorMod(mode + (reverse ? -1 : 1), getModes(instance));
    }

    @Override public String getModeId(ManasSkillInstance instance, int mode) {
        if (mode == beamMode()) {
            // The beam mode's id follows the stored AbsolutionMode variant: 2 is heaven, 1 is the
            // multi-target beam, and 0 or any other value the single beam.
            int variant = instance.getOrCreateTag().getInt("AbsolutionMode");
            return variant == 2 ? "hellfire.heaven" : variant == 1 ? "hellfire.absolution_multi" : "hellfire.absolution";
        }
        if (mode == consumeMode()) return "hellfire.consume";
        // Modes 0 and 2 only get field and sentry ids above tier 0; for tier 0 mode 0 is already
        // caught as the beam above.
        if (tier > 0 && mode == 0) return "hellfire.all_burning_flames";
        if (tier > 0 && mode == 2) return "hellfire.sentry";
        if (tier == 2 && mode == 4) return "hellfire.domainbreaker";
        return super.getModeId(instance, mode);
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // Negative mastery marks a skill that cannot be used; sealing by HellfireLine also blocks
        // toggling.
        return instance.getMastery() >= 0 && !HellfireLine.sealed(instance, entity);
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {return instance.getMastery() >= 0;}

    @Override public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // All toggle work is server-side; the client returns at once.
        if (entity.level().isClientSide) return;
        migrateModes(instance);
        // The bonus is applied only if this instance is the one HellfireLine.best selects, so
        // owning several tiers still gives a single set of modifiers.
        boolean enabled = instance.getMastery() >= 0 &&
                !HellfireLine.sealed(instance, entity) &&
                HellfireLine.best(entity) == instance;
        attributes(instance, entity, enabled);
        // HellfireLine.watch is called whether or not the bonus was enabled, so the line keeps
        // tracking this instance after every toggle change.
        HellfireLine.watch(entity, instance);
        instance.markDirty();
        if (enabled) {
            // The toggle-on burst uses kind 2 with key -3 and grows with tier: radius .45, .65 and
            // .85 for tiers 0 to 2.
            emit(entity, 2, -3, entity.position().add(0, .5, 0),
                    entity.position().add(0, 1.8, 0), .45F + tier * .2F, 18);
        }
    }

    @Override public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        if (!entity.level().isClientSide) {
            // Turning off zeroes only this tier's two modifiers; modifiers of other tiers are left
            // as they are.
            attributes(instance, entity, false);
            HellfireLine.watch(entity, instance);
            instance.markDirty();
        }
    }

    /**
     * Enabling first zeroes the modifiers named for the two other tiers, so only one tier's dodge
     * and degradation bonus can exist at a time. Disabling touches just this tier.
     */
    private void attributes(ManasSkillInstance instance, LivingEntity entity, boolean enabled) {
        if (enabled) for (int other = 0; other < 3; other++) if (other != tier) {
            attribute(entity, TensuraAttributes.DODGE_NEGATE_CHANCE, "hellfire_dodge_" + other, 0);
            attribute(entity, TensuraAttributes.RESISTANCE_DEGRADATION, "hellfire_degradation_" + other, 0);
        }
        // Dodge negate chance uses the mastered value once this instance is mastered, otherwise
        // the base value, and 0 when disabled.
        attribute(entity, TensuraAttributes.DODGE_NEGATE_CHANCE, "hellfire_dodge_" + tier,
                enabled ? (instance.isMastered(entity) ? values().dodgeMastered.get()
                        : values().dodge.get()) : 0);
        // Resistance degradation is a flat 1 while enabled and removed when disabled.
        attribute(entity, TensuraAttributes.RESISTANCE_DEGRADATION, "hellfire_degradation_" + tier,
                enabled ? 1 : 0);
    }

    /**
     * Keeps one modifier per name under the moreskills namespace and changes it only when the
     * wanted value differs.
     */
    private void attribute(LivingEntity entity, Holder<Attribute> holder, String name, double value) {
        AttributeInstance attribute = entity.getAttribute(holder);
        // Entities without this attribute are skipped silently.
        if (attribute == null) return;
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("moreskills", name);
        AttributeModifier old = attribute.getModifier(id);
        // No work when nothing would change: no modifier and a wanted value of 0, or an existing
        // modifier already at that amount. With an old amount of .2 and a new one of .3 the
        // modifier is removed and re-added at .3.
        if (old == null ? value == 0 : old.amount() == value) return;
        attribute.removeModifier(id);
        // A value of 0 leaves the modifier removed. Modifiers are transient, so they are not saved
        // with the entity; onTick applies them again on every tick.
        if (value != 0) attribute.addTransientModifier(new AttributeModifier(id, value, AttributeModifier.Operation.ADD_VALUE));
    }

    /**
     * Rewrites stored cooldown slots and clears tag keys once per instance, gated by boolean
     * flags; every toggle, tick, press and hold calls it before reading modes, so all of them see
     * the same slot layout.
     */
    private void migrateModes(ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.getBoolean("IndependentSentry")) {
            int previousModes = tier == 0 ? 2 : tier == 1 ? 4 : 5;
            // Shifts each cooldown down one slot and clears the last one; for tier 1 slots 0 to 3
            // take the values of slots 1 to 4, then slot 4 is set to 0.
            if (!tag.getBoolean("NativeToggleModes")) {
                for (int mode = 0; mode < previousModes; mode++) {
                    instance.setCoolDown(instance.getCoolDown(mode + 1), mode);
                }
                instance.setCoolDown(0, previousModes);
                tag.putBoolean("NativeToggleModes", true);
            }
            if (tier > 0 && tag.getBoolean("NativeToggleSentry")) {
                // For tiers above 0 with NativeToggleSentry, a new list is built with a zero
                // cooldown inserted at slot 2 for the sentry, moving the old slot 2 to 3 and, for
                // tier 2, the old slot 3 to 4.
                ArrayList<Integer> cooldowns = new ArrayList<>(previousModes);
                cooldowns.add(instance.getCoolDown(0));
                cooldowns.add(instance.getCoolDown(1));
                cooldowns.add(0);
                cooldowns.add(instance.getCoolDown(2));
                if (tier == 2) cooldowns.add(instance.getCoolDown(3));
                instance.setCoolDownList(cooldowns);
                // The toggled state is copied into the Sentry flag, so the sentry keeps running
                // through this rewrite.
                tag.putBoolean("Sentry", instance.isToggled());
            }
            // Setting this flag ends the first block for good; HeavenReleased is also dropped
            // here.
            tag.putBoolean("IndependentSentry", true);
            instance.getOrCreateTag().remove("HeavenReleased");
            instance.markDirty();
        }
        // Second one-time step: clears the burning-field timestamps and, above tier 0, the field
        // cooldown in slot 0.
        if (!tag.getBoolean("HeldBurningFlames")) {
            tag.remove("BurningUntil");
            tag.remove("BurningStarted");
            tag.remove("FieldDamageAt");
            if (tier > 0) instance.setCoolDown(0, 0);
            tag.putBoolean("HeldBurningFlames", true);
            instance.markDirty();
        }
    }

    @Override public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Server-side only; ticks keep modifiers and tracking in step with which instance is
        // currently best.
        if (entity.level().isClientSide) return;
        migrateModes(instance);
        boolean active = HellfireLine.best(entity) == instance;
        // A non-best instance always gets false and so zeroes its own modifiers, while the best
        // one keeps them only while toggled and not sealed.
        attributes(instance, entity, active && instance.isToggled() && !HellfireLine.sealed(instance, entity));
        // Only the active instance refreshes its registration with HellfireLine on each tick.
        if (active) HellfireLine.watch(entity, instance);
    }

    /**
     * Fires the sentry at most once per 20 ticks; callers may call it more often, as the
     * SentryNextAt time gates the shot.
     */
    public void pulse(ManasSkillInstance instance, LivingEntity entity) {
        long now = entity.level().getGameTime();
        CompoundTag tag = instance.getOrCreateTag();
        if (tier > 0 && tag.getBoolean("Sentry") && now >= tag.getLong("SentryNextAt")) {
            sentry(instance, entity);
            // sentry() removes the Sentry flag when it cannot pay, so the next time is scheduled
            // only if the sentry is still on.
            if (tag.getBoolean("Sentry")) tag.putLong("SentryNextAt", now + 20);
            instance.markDirty();
        }
        HellfireLine.watch(entity, instance);
    }

    /**
     * While the sentry is on and this is the active, unsealed instance, other damage dealt by the
     * owner is cut by sentryPenalty; with a penalty of .25 a hit of 10 becomes 7.5. Hits from this
     * instance in mode 2, which sentryHit uses, are exempt. The method always returns true.
     */
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        if (tier > 0 && instance.getOrCreateTag().getBoolean("Sentry") &&
                !HellfireLine.sealed(instance, entity) && HellfireLine.best(entity) == instance &&
                (!(source instanceof TensuraDamageSource tensura) ||
                        tensura.tensura$getAbilityInstance() != instance || tensura.tensura$getAbilityMode() != 2)) {
            amount.set((float) (amount.get() * (1 - values().sentryPenalty.get())));
        }
        return true;
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Presses are ignored client-side, with negative mastery, when sealed, for out-of-range
        // modes, and while a hold of this skill is ticking.
        if (entity.level().isClientSide || instance.getMastery() < 0) return;
        if (HellfireLine.sealed(instance, entity) || mode < 0 || mode >= getModes(instance)) return;
        if (TickingSkill.isTickingSkill(entity, this)) return;
        migrateModes(instance);
        CompoundTag tag = instance.getOrCreateTag();
        // Each press clears the selection flag first, so only the press that cycles the variant
        // blocks its own hold and release.
        tag.remove("SelectingAbsolution");
        // Sneaking on the beam mode above tier 0 cycles the beam variant instead of firing: tier 1
        // cycles 0 and 1, tier 2 cycles 0, 1 and 2, so from 2 it goes back to 0.
        if (mode == beamMode() && entity.isShiftKeyDown() && tier > 0) {
            tag.putInt("AbsolutionMode", (tag.getInt("AbsolutionMode") + 1) % (tier == 2 ? 3 : 2));
            tag.putBoolean("SelectingAbsolution", true);
            instance.markDirty();
            // Shows the updated mode name, which by getModeId now reflects the new variant.
            if (entity instanceof Player player) player.displayClientMessage(getModeName(instance, mode), true);
            return;
        }
        // The sentry is a press-to-switch mode that is not gated by its cooldown slot; turning it
        // on schedules the first shot 20 ticks later.
        if (tier > 0 && mode == 2) {
            if (tag.getBoolean("Sentry")) {
                stopAutomatic(instance, entity);
                sound(entity, "sentry_off");
            } else {
                sound(entity, "sentry_on");
                tag.putBoolean("Sentry", true);
                tag.putLong("SentryNextAt", entity.level().getGameTime() + 20);
                HellfireLine.watch(entity, instance);
                instance.markDirty();
                emit(entity, 2, -4, entity.position().add(0, .5, 0),
                        entity.position().add(0, 1.8, 0), .5F + tier * .15F, 12);
            }
            return;
        }
        // Only the consume mode acts on press; beam, field and domain do their work in onHeld.
        if (instance.onCoolDown(mode)) return;
        if (mode == consumeMode()) consume(instance, entity, mode);
    }

    /**
     * Returning true keeps the hold going and false ends it. Client calls always return true so
     * the hold is driven by the server.
     */
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (entity.level().isClientSide) return true;
        migrateModes(instance);
        // The hold that follows a variant-cycling press does nothing.
        if (mode == beamMode() && instance.getOrCreateTag().getBoolean("SelectingAbsolution")) return false;
        // Death, sealing, negative mastery or an active cooldown end whichever held ability this
        // mode owns.
        if (!entity.isAlive() || HellfireLine.sealed(instance, entity) ||
                instance.getMastery() < 0 || instance.onCoolDown(mode)) {
            stopHeld(instance, entity, heldTicks, mode);
            return false;
        }
        if (tier == 2 && mode == 4) return chantDomain(instance, entity, heldTicks);
        if (tier > 0 && mode == 0) {
            CompoundTag tag = instance.getOrCreateTag();
            boolean started = tag.getBoolean("HoldingField");
            long now = entity.level().getGameTime();
            // The burning field runs on its first held tick and then once at least 20 game ticks
            // have passed since the last damage pulse, paying fieldCostPerSecond each time; a
            // failed payment stops the field.
            if (!started || now - tag.getLong("FieldDamageAt") >= 20) {
                if (!pay(entity, values().fieldCostPerSecond.get())) { stopField(instance, entity); return false; }
                // BurningStarted is set on the first paid pulse, so the field's elapsed time
                // counts from there; started at tick 1000 and pulsing at 1060 gives 60 active
                // ticks.
                if (!started || !tag.contains("BurningStarted")) tag.putLong("BurningStarted", now);
                if (!started) {
                    tag.putBoolean("HoldingField", true);
                    sound(entity, "all_burning_flames");
                }
                field(instance, entity, Math.max(0L, now - tag.getLong("BurningStarted")));
            }
            // Marks an active hold on every held tick, even between field pulses.
            heldWatch(entity);
            return true;
        }
        // Modes with no held behaviour, such as consume and sentry, end the hold at once.
        if (mode != beamMode()) return false;
        // The flag lets cancelHeld and clearHeldWatch know a beam is running.
        instance.getOrCreateTag().putBoolean("HoldingBeam", true);
        heldWatch(entity);
        int variant = instance.getOrCreateTag().getInt("AbsolutionMode");
        // The heaven variant needs tier 2 and a full chant of chantTicks held ticks; the opening
        // tick plays the chant sound and sends a column 75 blocks high with the heaven radius.
        if (variant == 2 && tier == 2) {
            if (heldTicks == 0) {
                sound(entity, "heaven_chant");
                instance.getOrCreateTag().putBoolean("Chanting", true);
                instance.markDirty();
                emit(entity, 4, entity.getId(), entity.position(),
                        entity.position().add(0, 75, 0), config().heavenRadius.get().floatValue(), config().chantTicks.get());
            }
            // Chant progress is refreshed once per second.
            if (heldTicks % 20 == 0) chant(entity, 4, heldTicks, config().chantTicks.get(), 40);
            // Until the chant is complete the hold simply continues.
            if (heldTicks < config().chantTicks.get()) return true;
            // The beam ends after the chant even if the strike could not be paid for.
            if (pay(entity, config().heavenCost.get())) heaven(instance, entity, mode);
            // After the strike attempt the beam is finished on that same tick, ending the hold.
            finishBeam(instance, entity, heldTicks, mode);
            return false;
        }
        // Beams pay on ticks 0, 20, 40 and so on, using the multi cost for variant 1 and the
        // single cost otherwise; an unpaid second finishes the beam.
        if (heldTicks == 0) sound(entity, variant == 1 ? "absolution_multi" : "absolution");
        if (heldTicks % 20 == 0 && !pay(entity, variant == 1 ? values().multiCostPerSecond.get() : values().beamCostPerSecond.get())) {
            finishBeam(instance, entity, heldTicks, mode);
            return false;
        }
        // Visuals refresh on multiples of vfxRefreshTicks and on every 20th tick, but damage only
        // on the 20th ticks; with a refresh of 5, flames go out at 0, 5, 10, 15, 20 and damage at
        // 0 and 20.
        if (heldTicks % config().vfxRefreshTicks.get() == 0 || heldTicks % 20 == 0) {
            beam(instance, entity, mode, variant == 1, heldTicks % 20 == 0);
        }
        // Mastery is gained every 100 held ticks, including tick 0.
        if (heldTicks % 100 == 0) instance.addMasteryPoint(entity);
        return true;
    }

    private void finishBeam(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Ignores any mode but the beam, so stopHeld can send every other mode here without
        // effect.
        if (instance == null || entity.level().isClientSide || mode != beamMode()) return;
        instance.getOrCreateTag().remove("HoldingBeam");
        clearHeldWatch(instance, entity);
        // A zero-life beam flame with key -1 is sent on every finish.
        emit(entity, 0, -1, entity.position(), entity.position(), .5F, 0);
        // A hold of zero ticks, as passed from onForgetSkill, sets no cooldown; an existing
        // cooldown is never overwritten.
        if (heldTicks > 0 && !instance.onCoolDown(mode)) instance.setCoolDown(config().beamCooldownSeconds.get(), mode);
        instance.getOrCreateTag().remove("HeavenReleased");
        // A running heaven chant also gets its progress reset and its column sent with life 0.
        if (instance.getOrCreateTag().getBoolean("Chanting")) {
            instance.getOrCreateTag().remove("Chanting");
            chant(entity, 4, 0, config().chantTicks.get(), 0);
            emit(entity, 4, entity.getId(), entity.position(), entity.position(), config().heavenRadius.get().floatValue(), 0);
        }
        instance.markDirty();
    }

    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (entity.level().isClientSide) return;
        // Releasing the press that cycled the variant only clears the selection flag.
        if (mode == beamMode() && instance.getOrCreateTag().getBoolean("SelectingAbsolution")) {
            instance.getOrCreateTag().remove("SelectingAbsolution");
            instance.markDirty();
            return;
        }
        if (tier == 2 && mode == 4) {
            // The domain fires only on release after a full cast, such as 100 held ticks for a
            // domainCastSeconds of 5, with the chant still active and every use check still
            // passing; the chant state is cleared before the domain runs.
            boolean ready = instance.getOrCreateTag().getBoolean("DomainChanting") &&
                    heldTicks >= config().domainCastSeconds.get() * 20 && instance.getMastery() >= 0 &&
                    !HellfireLine.sealed(instance, entity) && !instance.onCoolDown(mode) && entity.isAlive();
            stopDomain(instance, entity);
            if (ready) domain(instance, entity, mode);
        } else {
            stopHeld(instance, entity, heldTicks, mode);
        }
    }

    public boolean shouldTriggerReleaseOnHeldInterrupt(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // The three held abilities also get onRelease when a hold is interrupted, so their flags,
        // burden and visuals are cleaned up.
        return mode == beamMode() || (tier > 0 && mode == 0) || (tier == 2 && mode == 4);
    }

    @Override public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Forgetting tears down every ability: modifiers, beam, sentry, field and domain.
        super.onForgetSkill(instance, entity);
        attributes(instance, entity, false);
        finishBeam(instance, entity, 0, beamMode());
        stopAutomatic(instance, entity);
        stopField(instance, entity);
        stopDomain(instance, entity);
        // The pulse timestamp is dropped only if this instance was the active one.
        if (HellfireLine.best(entity) == instance) entity.getPersistentData().remove("HellfirePulseAt");
    }

    /**
     * Stores the game time and dimension of the latest held tick on the entity; clearHeldWatch
     * removes both once no hold flag is left.
     */
    private void heldWatch(LivingEntity entity) {
        entity.getPersistentData().putLong("HellfireHeldAt", entity.level().getGameTime());
        entity.getPersistentData().putString("HellfireHeldDimension", entity.level().dimension().toString());
    }

    /**
     * Used on sealed targets by domain(); a heldTicks of 1 makes a running beam take its cooldown.
     */
    public void cancelHeld(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.getOrCreateTag().getBoolean("HoldingBeam")) finishBeam(instance, entity, 1, beamMode());
        stopField(instance, entity);
        stopDomain(instance, entity);
    }

    // Ends whichever held ability belongs to the given mode.
    private void stopHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Field and domain are matched by tier and mode first; everything else goes to finishBeam,
        // which ignores non-beam modes.
        if (tier > 0 && mode == 0) stopField(instance, entity);
        else if (tier == 2 && mode == 4) stopDomain(instance, entity);
        else finishBeam(instance, entity, heldTicks, mode);
    }

    /**
     * Each stop method removes its own flag before calling this, so the hold markers go only when
     * the last of the field, domain chant and beam has ended.
     */
    private void clearHeldWatch(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.getBoolean("HoldingField") && !tag.getBoolean("DomainChanting") &&
                !tag.getBoolean("HoldingBeam")) {
            entity.getPersistentData().remove("HellfireHeldAt");
            entity.getPersistentData().remove("HellfireHeldDimension");
        }
    }

    private void stopField(ManasSkillInstance instance, LivingEntity entity) {
        // No-op unless the field is running, so repeated stops set the cooldown only once.
        if (entity.level().isClientSide || !instance.getOrCreateTag().getBoolean("HoldingField")) return;
        instance.getOrCreateTag().remove("HoldingField");
        instance.getOrCreateTag().remove("DrainBeat");
        instance.getOrCreateTag().remove("BurningStarted");
        instance.getOrCreateTag().remove("FieldDamageAt");
        // The field's cooldown sits in slot 0 because the field is mode 0 for tiers 1 and 2.
        instance.setCoolDown(config().fieldCooldownSeconds.get(), 0);
        instance.markDirty();
        clearHeldWatch(instance, entity);
        // Sends the field flame again with life 0, using the base radius.
        emit(entity, 1, entity.getId(), entity.position(), entity.position(),
                values().fieldRadius.get().floatValue(), 0);
    }

    private boolean chantDomain(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        // The domain sends targets to the overworld, so a chant started there stops at once and
        // ends the hold.
        if (entity.level().dimension().equals(Level.OVERWORLD)) { stopDomain(instance, entity); return false; }
        int ticks = config().domainCastSeconds.get() * 20;
        CompoundTag tag = instance.getOrCreateTag();
        // The first held tick starts the chant: it sets the flag, begins the domain burden, plays
        // the chant sound and sends a ring 20 blocks high that lasts the full cast time.
        if (!tag.getBoolean("DomainChanting")) {
            tag.putBoolean("DomainChanting", true);
            instance.markDirty();
            HellfireLine.beginDomainBurden(entity);
            sound(entity, "domain_chant");
            emit(entity, 7, entity.getId(), entity.position(),
                    entity.position().add(0, 20, 0), config().domainRadius.get().floatValue(), ticks);
        }
        // Refresh the domain burden every four seconds while chanting.
        if (heldTicks > 0 && heldTicks % 80 == 0) HellfireLine.refreshDomainBurden(entity);
        // Chant progress and the ring visual are refreshed once per second.
        if (heldTicks % 20 == 0) chant(entity, 7, heldTicks, ticks, 40);
        // The ring is re-sent each second after the first; tick 0 is skipped because it was just
        // sent above.
        if (heldTicks > 0 && heldTicks % 20 == 0) {
            emit(entity, 7, entity.getId(), entity.position(),
                    entity.position().add(0, 20, 0), config().domainRadius.get().floatValue(), ticks);
        }
        heldWatch(entity);
        return true;
    }

    private void stopDomain(ManasSkillInstance instance, LivingEntity entity) {
        // Only a running chant is stopped, so the burden is ended once per chant.
        if (!entity.level().isClientSide && instance.getOrCreateTag().getBoolean("DomainChanting")) {
            instance.getOrCreateTag().remove("DomainChanting");
            // Clear the chant progress display.
            chant(entity, 7, 0, config().domainCastSeconds.get() * 20, 0);
            HellfireLine.endDomainBurden(entity);
            instance.markDirty();
            clearHeldWatch(instance, entity);
            emit(entity, 7, entity.getId(), entity.position(), entity.position(), config().domainRadius.get().floatValue(), 0);
        }
    }

    /**
     * modeSounds entries take the form phase=id. The first entry whose trimmed key equals the
     * phase is used; entries without '=' or with it first are skipped. An id that does not parse
     * plays nothing but still ends the search.
     */
    private void sound(LivingEntity entity, String phase) {
        for (String entry : values().modeSounds.get()) {
            int separator = entry.indexOf('=');
            if (separator <= 0 || !entry.substring(0, separator).trim().equals(phase)) continue;
            ResourceLocation id = ResourceLocation.tryParse(entry.substring(separator + 1).trim());
            // A null player in playSound sends the sound to every nearby player, the caster
            // included.
            if (id != null) entity.level().playSound(null, entity.blockPosition(),
                    SoundEvent.createVariableRangeEvent(id), SoundSource.PLAYERS,
                    values().soundVolume.get().floatValue(), values().soundPitch.get().floatValue());
            return;
        }
    }

    private boolean pay(LivingEntity entity, double amount) {
        // Every cost in this class goes through here and counts as paid when
        // EnergyHelper.isOutOfEnergy returns false for the amount.
        return !EnergyHelper.isOutOfEnergy(entity, 0, amount);
    }

    private boolean enemy(LivingEntity entity, LivingEntity target) {
        // Excludes the caster, dead entities, spectators, allies, players with invulnerable
        // abilities, and targets the labyrinth PvP rule protects.
        return target != entity && target.isAlive() && !target.isSpectator() &&
                !SubordinateHelper.isAlly(entity, target) &&
                (!(target instanceof Player player) || !player.getAbilities().invulnerable) &&
                !io.github.manasmods.tensura.world.TensuraGameRules.isLabyrinthPvpOff(entity.level(), target, entity);
    }

    private List<LivingEntity> targets(LivingEntity entity, double radius, boolean capped) {
        // The bounding-box search is narrowed to a sphere by squared distance to the target's
        // position.
        List<LivingEntity> list = entity.level().getEntitiesOfClass(LivingEntity.class,
                entity.getBoundingBox().inflate(radius), target -> enemy(entity, target) &&
                        entity.distanceToSqr(target) <= radius * radius);
        // Capped searches keep the nearest targets; with maxAutomaticTargets 3 and five in range,
        // the three closest remain.
        if (capped) {
            list.sort(Comparator.comparingDouble(entity::distanceToSqr));
            if (list.size() > config().maxAutomaticTargets.get()) {
                return list.subList(0, config().maxAutomaticTargets.get());
            }
        }
        return list;
    }

    private boolean hit(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, int mode, float damage) {
        // All damage uses the fire elemental type and records this instance and mode, which is how
        // onDamageEntity spots sentry hits.
        return target.hurt(createSource(instance, entity, TensuraDamageTypes.FIRE_ELEMENTAL, mode), damage);
    }

    private void beam(ManasSkillInstance instance, LivingEntity entity, int mode, boolean multi, boolean damage) {
        // Beams start .7 blocks ahead of the eyes along the look direction.
        Vec3 start = entity.getEyePosition().add(entity.getLookAngle().scale(.7));
        ArrayList<HellfireVfxPayload.Flame> visuals = new ArrayList<>();
        if (multi) {
            // The multi beam reaches 30 blocks at tier 2 and 20 otherwise and works from nearest
            // to farthest, skipping any target out of line of sight.
            List<LivingEntity> selected = targets(entity, tier == 2 ? 30 : 20, false);
            selected.sort(Comparator.comparingDouble(entity::distanceToSqr));
            for (LivingEntity target : selected) {
                if (!entity.hasLineOfSight(target)) continue;
                Vec3 end = target.getBoundingBox().getCenter();
                if (damage) hit(instance, entity, target, mode, values().multiDamage.get().floatValue());
                // At most 24 flames are sent; on visual-only ticks the loop stops at 24, but on
                // damage ticks every target in sight is still hit.
                if (visuals.size() < 24) {
                    visuals.add(flame(entity, 0,
                            target.getId(), start, end, .4F, config().vfxRefreshTicks.get() + 2));
                }
                if (!damage && visuals.size() == 24) break;
            }
        } else {
            // The single beam is cast to beamRange and cut short at the first block collider,
            // ignoring fluids.
            Vec3 projected = start.add(entity.getLookAngle().scale(config().beamRange.get()));
            Vec3 end = entity.level().clip(new ClipContext(start, projected, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, entity)).getLocation();
            if (damage) {
                AABB box = new AABB(start, end).inflate(config().beamRadius.get().floatValue());
                for (LivingEntity target : entity.level().getEntitiesOfClass(LivingEntity.class, box, target -> enemy(entity, target))) {
                    Vec3 center = target.getBoundingBox().getCenter();
                    // The box search is rough; a hit needs the target centre within beamRadius
                    // plus half its width of the segment, so a radius of 1 and a width of .6 give
                    // 1.3, or 1.69 squared.
                    double radius = config().beamRadius.get().floatValue() + target.getBbWidth() * .5;
                    if (HellfireMath.segmentDistanceSquared(center.x, center.y, center.z, start.x, start.y, start.z,
                            end.x, end.y, end.z) <= radius * radius) {
                        hit(instance, entity, target, mode, values().beamDamage.get().floatValue());
                    }
                }
            }
            visuals.add(flame(entity, 0, -1, start, end,
                    config().beamRadius.get().floatValue(), config().vfxRefreshTicks.get() + 2));
        }
        // All flames for this tick go out in one payload centred on the caster.
        HellfireVfxPayload.send((ServerLevel) entity.level(), entity.position(), visuals);
    }

    private void field(ManasSkillInstance instance, LivingEntity entity, long activeTicks) {
        // Drain runs in beats of 100 active ticks. At 0 the stored beat resets to 0 with no drain;
        // at 100 the beat becomes 1 and drains; at 120 it is still 1 and does not. Since field
        // runs about once per second, each beat is caught once.
        long beat = activeTicks / 100;
        if (activeTicks == 0) instance.getOrCreateTag().putLong("DrainBeat", 0);
        boolean drainNow = beat > instance.getOrCreateTag().getLong("DrainBeat");
        instance.getOrCreateTag().putLong("DrainBeat", beat);
        instance.getOrCreateTag().putLong("FieldDamageAt", entity.level().getGameTime());
        instance.markDirty();
        // Mastery is gained once per drain beat (every 100 ticks).
        if (drainNow) instance.addMasteryPoint(entity);
        float radius = instance.isMastered(entity) ? values().fieldRadiusMastered.get().floatValue()
                : values().fieldRadius.get().floatValue();
        // Only tiers 1 and 2 reach here: tier 1 uses a flat drain, tier 2 passes its base drain,
        // ramp, cap and active ticks to HellfireMath.fieldDrain.
        double drain = tier == 1 ? (instance.isMastered(entity) ? config().fieldDrainVanirMastered.get() : config().fieldDrainVanir.get()) :
                HellfireMath.fieldDrain(instance.isMastered(entity) ? config().fieldDrainVanitasMastered.get() : config().fieldDrainVanitas.get(),
                        config().fieldDrainRamp.get(), config().fieldDrainCap.get(), activeTicks);
        Vec3 center = entity.position();
        // The field is a cylinder: horizontal distance from the caster within the radius, and the
        // target's centre within FIELD_HALF_HEIGHT of the caster's height.
        AABB area = new AABB(center.add(-radius, -HellfireMath.FIELD_HALF_HEIGHT, -radius), center.add(radius, HellfireMath.FIELD_HALF_HEIGHT, radius));
        for (LivingEntity target : entity.level().getEntitiesOfClass(LivingEntity.class, area, target ->
                enemy(entity, target) && Math.abs(target.getBoundingBox().getCenter().y - center.y) <= HellfireMath.FIELD_HALF_HEIGHT &&
                        entity.distanceToSqr(target.getX(), entity.getY(), target.getZ()) <= radius * radius)) {
            // Damage lands on every field pulse, while drain happens only on beat ticks.
            hit(instance, entity, target, 0, values().fieldDamage.get().floatValue());
            if (drainNow) drain(target, entity, drain, values().fieldDrainGain.get());
        }
        // The field flame lasts 24 ticks, a little longer than the one-second pulse, so it stays
        // visible between pulses.
        emit(entity, 1, entity.getId(), entity.position(),
                entity.position().add(0, 2, 0), radius, 24);
    }

    private void sentry(ManasSkillInstance instance, LivingEntity entity) {
        // Each shot cycle is paid in advance; a failed payment switches the sentry off.
        if (!pay(entity, values().sentryCostPerSecond.get())) { stopAutomatic(instance, entity); return; }
        for (LivingEntity target : targets(entity, values().sentryRadius.get(), true)) {
            if (!entity.hasLineOfSight(target)) continue;
            // HellfireLine.shoot fires at each capped target in sight; damage arrives later
            // through sentryHit.
            HellfireLine.shoot(entity, instance, target, values().sentryDamage.get().floatValue(), tier);
        }
    }

    public void sentryHit(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, float damage) {
        // The target is checked again because it may have become invalid after the shot; mode 2
        // exempts these hits from the sentry penalty.
        if (enemy(entity, target)) hit(instance, entity, target, 2, damage);
    }

    public void stopAutomatic(ManasSkillInstance instance, LivingEntity entity) {
        // Both keys are removed, so pulse stops firing and onDamageEntity stops the penalty.
        instance.getOrCreateTag().remove("Sentry");
        instance.getOrCreateTag().remove("SentryNextAt");
        HellfireLine.stopSentry(entity, instance);
        HellfireLine.watch(entity, instance);
        instance.markDirty();
    }

    private void drain(LivingEntity target, LivingEntity entity, double percent, double gain) {
        // The reward is based on the magicule actually removed from the target.
        double before = TensuraStorages.getExistenceFrom(target).getMagicule();
        // The drain fraction is capped at 1, and the reward is the magicule actually removed times
        // gain; 1000 before and 800 after with a gain of .5 gives 100.
        if (EnergyHelper.drainEnergy(target, entity, Math.min(1, percent), true,
                EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NONE)) {
            double removed = Math.max(0, before - TensuraStorages.getExistenceFrom(target).getMagicule());
            EnergyHelper.gainMagicule(entity, removed * gain, EnergyHelper.GainType.NORMAL);
        }
    }

    private void consume(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Nothing is spent and no cooldown is set unless a valid enemy is aimed at within range
        // and the cost is paid.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, config().consumeRange.get(), true);
        if (target == null || !enemy(entity, target) || !pay(entity, values().consumeCost.get())) return;
        sound(entity, "consume");
        // Execution is decided from EP before any damage or drain.
        boolean execute = HellfireMath.executes(TensuraStorages.getExistenceFrom(target).getEP(),
                TensuraStorages.getExistenceFrom(entity).getEP(), values().executeEPRatio.get());
        // Candidate skills are listed before the hit, so a target killed by the hit can still be
        // robbed.
        ArrayList<ManasSkillInstance> candidates = new ArrayList<>(SkillAPI.getSkillsFrom(target)
                .getLearnedSkills().stream().filter(this::stealable).toList());
        if (tier > 0) {
            // Tier 2 keeps a per-caster use count on the target, capped at 30, and passes it to
            // repeatDrain; tier 1 always drains the base amount; tier 0 never drains.
            CompoundTag counters = target.getPersistentData().getCompound("HellfireConsumeUses");
            String owner = entity.getUUID().toString();
            int count = counters.getInt(owner);
            double amount = tier == 2 ? HellfireMath.repeatDrain(values().consumeDrain.get(), count) :
                    values().consumeDrain.get();
            drain(target, entity, amount, .5);
            if (tier == 2) {
                counters.putInt(owner, Math.min(30, count + 1));
                target.getPersistentData().put("HellfireConsumeUses", counters);
            }
        }
        boolean landed = hit(instance, entity, target, mode,
                instance.isMastered(entity) ? values().consumeDamageMastered.get().floatValue()
                        : values().consumeDamage.get().floatValue());
        // Execution does not depend on whether the ordinary hit landed.
        if (execute && target.isAlive()) {
            DamageSource source = createSource(instance, entity, TensuraDamageTypes.FIRE_ELEMENTAL, mode);
            // Health and absorption are zeroed before die is called with this skill's damage
            // source.
            target.setHealth(0);
            target.setAbsorptionAmount(0);
            target.die(source);
        }
        // Tier 0 steals when the hit landed or the target died; higher tiers steal only from a
        // dead target.
        if ((tier == 0 && (landed || !target.isAlive())) || !target.isAlive()) steal(instance, entity, target, candidates);
        // The use count is dropped once the target is dead.
        if (!target.isAlive()) target.getPersistentData().remove("HellfireConsumeUses");
        emit(entity, 2, target.getId(), target.position(),
                target.position().add(0, target.getBbHeight(), 0), Math.max(1, target.getBbWidth()), 24);
        // Cooldown and a mastery point apply once the target is accepted and paid for, whether or
        // not it was hurt.
        instance.setCoolDown(config().consumeCooldownSeconds.get(), mode);
        instance.addMasteryPoint(entity);
    }

    private boolean stealable(ManasSkillInstance instance) {
        // Skills with negative mastery, temporary skills and those tagged against plundering are
        // excluded.
        if (instance.getMastery() < 0 || instance.isTemporarySkill() ||
                instance.is(TensuraSkillTags.NO_PLUNDERING)) return false;
        // Resist skills always qualify; other skills need to be a Skill of common, extra or
        // intrinsic type.
        if (instance.getSkill() instanceof ResistSkill) return true;
        return instance.getSkill() instanceof Skill skill && Set.of(
                SkillType.COMMON, SkillType.EXTRA, SkillType.INTRINSIC).contains(skill.getType());
    }

    private void steal(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, List<ManasSkillInstance> candidates) {
        // Entity types tagged against plunder and targets with Anti-Skill toggled on are never
        // robbed.
        if (target.getType().is(TensuraEntityTags.NO_SKILL_PLUNDER) ||
                SkillUtils.isSkillToggled(target, UniqueSkills.ANTI_SKILL.get())) return;
        candidates.removeIf(candidate -> SkillUtils.hasSkill(entity, candidate.getSkill()));
        int obtained = 0;
        // Picks random candidates without repeats until stolenSkills have been learned or none
        // remain; with stolenSkills 2 and five candidates, at most two are taken and refused picks
        // do not count.
        while (!candidates.isEmpty() && obtained < values().stolenSkills.get()) {
            ManasSkillInstance value = candidates.remove(entity.getRandom().nextInt(candidates.size()));
            Changeable<ManasSkill> skill = Changeable.of(value.getSkill());
            boolean remove = io.github.manasmods.tensura.world.TensuraGameRules.canStealSkill(entity.level());
            // Event listeners may refuse a plunder or swap the skill through the Changeable, so
            // the copy is made from the skill they leave.
            if (TensuraSkillEvents.SKILL_PLUNDER.invoker().plunder(target, entity, remove, skill).isFalse()) continue;
            ManasSkillInstance copy = skill.get().createDefaultInstance();
            // The replacement skill must itself be stealable and not already owned.
            if (!stealable(copy) || SkillUtils.hasSkill(entity, skill.get())) continue;
            // Mastery carries over, clamped from 0 to the copy's maximum.
            copy.setMastery(Math.max(0, Math.min(value.getMastery(), copy.getMaxMastery())));
            if (SkillHelper.learnSkill(entity, copy, instance.getRemoveTime())) {
                // The target loses the skill only when the game rule allows it and the caster
                // really learned the copy.
                if (remove) SkillAPI.getSkillsFrom(target).forgetSkill(value.getSkill());
                obtained++;
            }
        }
    }

    private void heaven(ManasSkillInstance instance, LivingEntity entity, int mode) {
        sound(entity, "heaven");
        Vec3 center = entity.position();
        float radius = config().heavenRadius.get().floatValue();
        for (LivingEntity target : entity.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(center.add(-radius, 0, -radius), center.add(radius, 110, radius)), target -> enemy(entity, target))) {
            Vec3 position = target.getBoundingBox().getCenter();
            double x = position.x - center.x;
            double z = position.z - center.z;
            if (x * x + z * z <= radius * radius) hit(instance, entity, target, mode, config().heavenDamage.get().floatValue());
        }
        // The strike flame runs from 110 blocks above down to the caster.
        emit(entity, 5, entity.getId(), entity.position().add(0, 110, 0),
                entity.position(), config().heavenRadius.get().floatValue(), 36);
        instance.setCoolDown(config().heavenCooldownSeconds.get(), mode);
        instance.addMasteryPoint(entity);
    }

    private void domain(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Overworld use is refused, because the destination is always the overworld.
        if (entity.level().dimension().equals(Level.OVERWORLD)) return;
        ServerLevel destination = ((ServerLevel) entity.level()).getServer().overworld();
        // Targets are gathered before payment; if payment fails, no one is moved.
        List<LivingEntity> list = targets(entity, config().domainRadius.get().floatValue(), false);
        if (!pay(entity, config().domainCost.get())) return;
        sound(entity, "domainbreaker");
        double ownerEP = TensuraStorages.getExistenceFrom(entity).getEP();
        long sealUntil = destination.getGameTime() + config().domainSealTicks.get();
        Vec3 origin = entity.position();
        emit(entity, 6, entity.getId(), origin, origin.add(0, 2, 0), config().domainRadius.get().floatValue(), 30);
        for (LivingEntity target : list) {
            double targetEP = TensuraStorages.getExistenceFrom(target).getEP();
            // Each target's landing keeps its own x and z, clamped into the overworld border, at
            // height 320.
            Vec3 landing = destination.getWorldBorder().clampToBounds(target.getX(), 320, target.getZ()).getCenter();
            LivingEntity moved;
            if (target instanceof ServerPlayer player) {
                player.teleportTo(destination, landing.x, 320, landing.z, Set.of(), player.getYRot(), player.getXRot());
                moved = player;
            } else {
                // Non-player targets change dimension and are skipped if the result is not a
                // living entity.
                Entity result = target.changeDimension(new DimensionTransition(destination,
                        new Vec3(landing.x, 320, landing.z), Vec3.ZERO, target.getYRot(), target.getXRot(),
                        DimensionTransition.DO_NOTHING));
                if (!(result instanceof LivingEntity living)) continue;
                moved = living;
            }
            // Targets with EP of at least domainSealEPRatio times the caster's are sealed; with a
            // ratio of .5 and a caster at 10000 EP, any target at 5000 or more. A later seal time
            // already present is kept.
            if (targetEP >= ownerEP * config().domainSealEPRatio.get()) {
                moved.getPersistentData().putLong("HellfireSealUntil",
                        Math.max(sealUntil, moved.getPersistentData().getLong("HellfireSealUntil")));
                for (ManasSkillInstance ability : SkillAPI.getSkillsFrom(moved).getLearnedSkills()) {
                    // Hellfire skills sealed this way stop their sentry and held abilities, and
                    // any sealed toggled skill is switched off.
                    if (HellfireLine.sealed(ability, moved) && ability.getSkill() instanceof HellfireLineSkill skill) {
                        skill.stopAutomatic(ability, moved);
                        skill.cancelHeld(ability, moved);
                    }
                    if (HellfireLine.sealed(ability, moved) && ability.isToggled()) {
                        ability.setToggled(false);
                        ability.onToggleOff(moved);
                        ability.markDirty();
                    }
                }
            }
            // The domain damage lands after the move, on the entity in the overworld.
            hit(instance, entity, moved, mode, config().domainDamage.get().floatValue());
        }
        // The caster moves last, to its own clamped x and z at height 320.
        Vec3 landing = destination.getWorldBorder().clampToBounds(origin.x, 320, origin.z).getCenter();
        if (entity instanceof ServerPlayer player) {
            player.teleportTo(destination, landing.x, 320, landing.z, Set.of(), player.getYRot(), player.getXRot());
        } else {
            Entity moved = entity.changeDimension(new DimensionTransition(destination,
                    new Vec3(landing.x, 320, landing.z), Vec3.ZERO, entity.getYRot(), entity.getXRot(),
                    DimensionTransition.DO_NOTHING));
            // For non-players the moved entity replaces the original, so slow fall, fall distance
            // and the visual apply to it.
            if (moved instanceof LivingEntity living) entity = living;
        }
        // Slow fall is timed in overworld game time; fall distance is reset for the drop from 320.
        entity.getPersistentData().putLong("HellfireSlowFallUntil",
                destination.getGameTime() + config().slowFallTicks.get());
        entity.fallDistance = 0;
        emit(entity, 6, entity.getId(), entity.position(),
                entity.position().add(0, 2, 0), config().domainRadius.get().floatValue(), 30);
        instance.setCoolDown(config().domainCooldownSeconds.get(), mode);
        instance.addMasteryPoint(entity);
    }

    private HellfireVfxPayload.Flame flame(LivingEntity entity, int kind, int key, Vec3 start, Vec3 end, float radius, int life) {
        // Each flame carries the caster's id, a caller-chosen key and the tier.
        return new HellfireVfxPayload.Flame(kind, entity.getId(), key, start.x, start.y, start.z,
                end.x, end.y, end.z, radius, life, tier);
    }

    private void emit(LivingEntity entity, int kind, int key, Vec3 start, Vec3 end, float radius, int life) {
        // A radius of 0 or less sends nothing.
        if (radius <= 0) return;
        // The payload is centred on the midpoint of the flame's start and end.
        HellfireVfxPayload.send((ServerLevel) entity.level(), start.add(end).scale(.5),
                List.of(flame(entity, kind, key, start, end, radius, life)));
    }

    // Progress packet: elapsed and total ticks travel in the end vector.
    private void chant(LivingEntity entity, int kind, int elapsed, int total, int life) {
        // Sent as kind 8 with the chant's kind as its key, radius 1, and life 40 while running or
        // 0 to clear; 60 of 100 ticks becomes the end vector (60, 100, 0).
        HellfireVfxPayload.send((ServerLevel) entity.level(), entity.position(),
                List.of(flame(entity, 8, kind, entity.position(), new Vec3(elapsed, total, 0), 1, life)));
    }
}
