/*
 * Builds one NeoForge common config spec that holds balance values for four boss entities and
 * registers it under a fixed TOML file name. A static initializer hands the EntityConfig
 * constructor to ModConfigSpec.Builder.configure. That constructor opens one table per entity and
 * passes the same builder to that entity's config class, which opens sub-tables and stores the
 * ConfigValue handles it defines. The built spec and the handle tree are kept together in two
 * static fields. init must run to attach the spec to the active mod container, and the handles
 * only return values once the loader has read the file.
 */
package com.github.prinevo.moreskills.configs;

import net.neoforged.fml.ModLoadingContext;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Static holder: the spec and the handle tree are built once, when the class is first initialized,
 * and every caller shares them. Nothing here is per-world or per-entity state, so a changed value
 * reaches every reader through the same handle.
 */
public final class EntityConfigs {
    /**
     * The built spec passed to registerConfig. The order of push, define and pop calls in the
     * constructors below fixes its key layout, so reordering those calls moves keys in the file
     * but does not rename them.
     */
    public static final ModConfigSpec COMMON_SPEC;
    /**
     * Root of the handle tree. Callers reach a value through a path such as
     * ENTITY.feldway.maxHealth.get(). The handle objects never change after class initialization,
     * while the values they return follow the loaded file.
     */
    public static final EntityConfig ENTITY;

    static {
        // configure calls EntityConfig::new with a fresh builder and then builds the spec from
        // every define that constructor made. Both halves of the pair therefore come from one
        // builder pass: the left is the object the constructor returned, the right is the finished
        // spec.
        final Pair<EntityConfig, ModConfigSpec> pair = new ModConfigSpec.Builder()
                .configure(EntityConfig::new);
        // Both statics are assigned here, during class initialization, so they are already set
        // when init or any reader first touches the class. Calling get() on a handle before
        // NeoForge has loaded the file still fails in the library, because the spec is not loaded
        // yet.
        ENTITY = pair.getLeft();
        COMMON_SPEC = pair.getRight();
    }

    /**
     * The class exposes only static members, so the constructor stays private and empty.
     */
    private EntityConfigs() {
    }

    /**
     * Attaches COMMON_SPEC to whichever container ModLoadingContext reports as active. It must
     * therefore be called while that context points at this mod, for example from the mod's
     * constructor. A COMMON config is loaded on both the physical client and the dedicated server.
     */
    public static void init() {
        // The file name is passed explicitly instead of relying on the name the loader would
        // derive from the mod id. Every table built below lands in this one file in the config
        // folder.
        ModLoadingContext.get().getActiveContainer().registerConfig(ModConfig.Type.COMMON, COMMON_SPEC, "tensuramoreskills-entities.toml");
    }

    /**
     * Groups the four per-entity configs, each in its own top-level table. Keys therefore read as
     * michael.general.persistent, feldway.attributes.maxHealth, awakened_feldway.awakenedMaxHealth
     * and beretta.combat.attackRange.
     */
    public static final class EntityConfig {
        /**
         * All four fields are final and assigned in the constructor below. The assignment order
         * matches the order in which the tables are written.
         */
        public final MichaelConfig michael;
        public final FeldwayConfig feldway;
        public final AwakenedFeldwayConfig awakenedFeldway;
        public final BerettaConfig beretta;

        /**
         * Package-private: only configure in the static block constructs it. Each push opens a
         * table and the matching pop closes it. A missing pop would nest every later entity inside
         * the one before it and change all of their key paths.
         */
        EntityConfig(ModConfigSpec.Builder builder) {
            // comment only stores text for the next push or define. This note is therefore written
            // above the michael table rather than at the head of the file.
            builder.comment("Entity balance config for Tensura More Skills. Boss and custom mob values should live here instead of being hardcoded inside entities. TO NAVIGATE THE CONFIG PRESS CONTROL+F THEN TYPE THE WANTED ENTITY");
            // michael is pushed first, so its table comes first in the file, before feldway,
            // awakened_feldway and beretta.
            builder.push("michael");
            michael = new MichaelConfig(builder);
            builder.pop();
            builder.push("feldway");
            feldway = new FeldwayConfig(builder);
            builder.pop();
            // The table name uses an underscore while the Java field is camelCase. Only the table
            // name appears in the file.
            builder.push("awakened_feldway");
            awakenedFeldway = new AwakenedFeldwayConfig(builder);
            builder.pop();
            // beretta is the last table; its pop below returns the builder to the root before
            // configure builds the spec.
            builder.push("beretta");
            beretta = new BerettaConfig(builder);
            builder.pop();
        }
    }

    /**
     * Feldway values in twelve tables: general, attributes, survival, guard_timing, energy,
     * cooldowns, angels, spatial_judgement, sky_judgement, lance_rain, solar_prison and
     * heavenfall. Every define in this class carries its own spec comment, and every table gets a
     * comment before its push. The generated file therefore documents each key, unlike the
     * michael, awakened_feldway and beretta tables.
     */
    public static final class FeldwayConfig {
        /**
         * The two general values are a boolean and an XP amount; the constructor places them in
         * the general table.
         */
        public final ModConfigSpec.BooleanValue persistent;
        public final ModConfigSpec.IntValue xpReward;
        /**
         * Attribute values sit in the attributes table; the first three are unbounded above, while
         * knockback, speed and follow range have tighter caps.
         */
        public final ModConfigSpec.DoubleValue maxHealth;
        public final ModConfigSpec.DoubleValue armor;
        public final ModConfigSpec.DoubleValue armorToughness;
        public final ModConfigSpec.DoubleValue knockbackResistance;
        public final ModConfigSpec.DoubleValue movementSpeed;
        public final ModConfigSpec.DoubleValue flyingSpeed;
        public final ModConfigSpec.DoubleValue attackDamage;
        public final ModConfigSpec.DoubleValue followRange;
        /**
         * The survival table mixes a distance, five ratios of max health and six flat damage
         * values.
         */
        public final ModConfigSpec.DoubleValue targetLeashDistance;
        /**
         * Ratio fields in this class are bounded from 0 to 1. Against the default maxHealth of
         * 12000, the 0.15 here is 1800 health and the 0.20 below is 2400, so with the defaults the
         * release ratio lies above the true-death ratio.
         */
        public final ModConfigSpec.DoubleValue trueDeathHpPercent;
        public final ModConfigSpec.DoubleValue michaelReleaseHpPercent;
        /**
         * With maxHealth at 12000, the default 0.04 is 480 health per window and the 0.01 per-hit
         * ratio below is 120, a quarter of the window figure.
         */
        public final ModConfigSpec.DoubleValue maxDamagePerSecondPercent;
        public final ModConfigSpec.DoubleValue maxDamagePerHitPercent;
        public final ModConfigSpec.DoubleValue maxEmergencyDamagePercent;
        /**
         * 0.22 of 12000 is 2640, above both the 2400 release point and the 1800 true-death point
         * computed from the other defaults.
         */
        public final ModConfigSpec.DoubleValue safeguardRecoverPercent;
        public final ModConfigSpec.DoubleValue minimumDamage;
        public final ModConfigSpec.DoubleValue baseHitDamage;
        public final ModConfigSpec.DoubleValue dashHitDamage;
        public final ModConfigSpec.DoubleValue commandBurstDamage;
        public final ModConfigSpec.DoubleValue commandBurstSpiritualDamage;
        /**
         * Timing values in ticks. capWindowTicks is the only one with a minimum of 1; the six
         * others may be 0. All seven stop at 72000 ticks, one hour at 20 ticks per second.
         */
        public final ModConfigSpec.IntValue capWindowTicks;
        public final ModConfigSpec.IntValue michaelReleaseCapImmuneTicks;
        public final ModConfigSpec.IntValue michaelReleaseHardIFrameTicks;
        public final ModConfigSpec.IntValue michaelReleaseAntiOneShotTicks;
        public final ModConfigSpec.IntValue safeguardCapImmuneTicks;
        public final ModConfigSpec.IntValue safeguardHardIFrameTicks;
        public final ModConfigSpec.IntValue safeguardAntiOneShotTicks;
        /**
         * Energy floors and two scaling values for spiritual health, plus one degradation amount,
         * all unbounded above.
         */
        public final ModConfigSpec.DoubleValue enforcedAura;
        public final ModConfigSpec.DoubleValue enforcedMagicule;
        public final ModConfigSpec.DoubleValue enforcedSpiritualHealth;
        public final ModConfigSpec.DoubleValue absoluteSpiritualHealthMinimum;
        public final ModConfigSpec.DoubleValue absoluteSpiritualHealthMaxHealthMultiplier;
        public final ModConfigSpec.DoubleValue resistanceDegradation;
        /**
         * Phase-split cooldowns come in pairs: one value before phase 3 and one for phase 3 and
         * above.
         */
        public final ModConfigSpec.IntValue dashCooldownPhaseOneTwo;
        public final ModConfigSpec.IntValue dashCooldownPhaseThree;
        public final ModConfigSpec.IntValue pressureFieldCooldownTicks;
        public final ModConfigSpec.IntValue pressureFieldDurationTicks;
        public final ModConfigSpec.IntValue commandCooldownTicks;
        public final ModConfigSpec.IntValue angelCooldownPhaseOneTwo;
        public final ModConfigSpec.IntValue angelCooldownPhaseThree;
        public final ModConfigSpec.IntValue spatialCooldownTicks;
        public final ModConfigSpec.IntValue skyBeamCooldownTicks;
        public final ModConfigSpec.IntValue skyBeamChargeTicks;
        public final ModConfigSpec.IntValue lanceRainCooldownTicks;
        public final ModConfigSpec.IntValue prisonCooldownTicks;
        public final ModConfigSpec.IntValue heavenfallCooldownTicks;
        /**
         * Angel limits: a count bounded at 64 and two probabilities bounded from 0 to 1.
         */
        public final ModConfigSpec.IntValue maxAngels;
        public final ModConfigSpec.DoubleValue summonAngelChanceWhenNone;
        public final ModConfigSpec.DoubleValue summonAngelChanceWhenOne;
        /**
         * Each ability table below pairs a base value with a mastered or phase-three value, except
         * solar prison, which keeps one radius and one spiritual damage.
         */
        public final ModConfigSpec.DoubleValue spatialRadius;
        public final ModConfigSpec.DoubleValue spatialRadiusMastered;
        public final ModConfigSpec.DoubleValue spatialDamage;
        public final ModConfigSpec.DoubleValue spatialDamageMastered;
        public final ModConfigSpec.DoubleValue spatialSpiritualDamage;
        public final ModConfigSpec.DoubleValue spatialSpiritualDamageMastered;
        public final ModConfigSpec.DoubleValue skyJudgementRadius;
        public final ModConfigSpec.DoubleValue skyJudgementRadiusPhaseThree;
        public final ModConfigSpec.DoubleValue skyJudgementDamage;
        public final ModConfigSpec.DoubleValue skyJudgementDamagePhaseThree;
        public final ModConfigSpec.DoubleValue skyJudgementSpiritualDamage;
        public final ModConfigSpec.DoubleValue skyJudgementSpiritualDamagePhaseThree;
        public final ModConfigSpec.DoubleValue lanceRainRadius;
        public final ModConfigSpec.DoubleValue lanceRainRadiusPhaseThree;
        public final ModConfigSpec.IntValue lanceRainStrikes;
        public final ModConfigSpec.IntValue lanceRainStrikesPhaseThree;
        public final ModConfigSpec.DoubleValue lanceRainDamage;
        public final ModConfigSpec.DoubleValue lanceRainDamagePhaseThree;
        public final ModConfigSpec.DoubleValue lanceRainSpiritualDamage;
        public final ModConfigSpec.DoubleValue lanceRainSpiritualDamagePhaseThree;
        public final ModConfigSpec.DoubleValue solarPrisonRadius;
        public final ModConfigSpec.DoubleValue solarPrisonDamage;
        public final ModConfigSpec.DoubleValue solarPrisonDamagePhaseThree;
        public final ModConfigSpec.DoubleValue solarPrisonSpiritualDamage;
        public final ModConfigSpec.DoubleValue heavenfallDamage;
        public final ModConfigSpec.DoubleValue heavenfallDamagePhaseThree;
        public final ModConfigSpec.DoubleValue heavenfallSpiritualDamage;
        public final ModConfigSpec.DoubleValue heavenfallSpiritualDamagePhaseThree;

        /**
         * Package-private, called only from the EntityConfig constructor while its feldway table
         * is open. Every section repeats the same steps: comment the table, push, one commented
         * define per field, pop. Each defineInRange fixes a key, a default and an inclusive range
         * that the spec checks on load. The pops must match the pushes, or later tables would nest
         * inside the last one left open.
         */
        FeldwayConfig(ModConfigSpec.Builder builder) {
            // This text attaches to the general table pushed next, not to the feldway table, which
            // was pushed before this constructor ran.
            builder.comment("Basic Feldway entity settings.");
            builder.push("general");
            // A boolean define has no range; the spec accepts only true or false for this key.
            this.persistent = builder.comment("If true, Feldway is marked persistent in the constructor.").define("persistent", true);
            // With Integer.MAX_VALUE as the upper bound, only the lower bound of 0 restricts this
            // value.
            this.xpReward = builder.comment("XP reward dropped by Feldway.").defineInRange("xpReward", 25000, 0, Integer.MAX_VALUE);
            builder.pop();

            builder.comment("Feldway base attributes. These are used when entity attributes are registered.");
            builder.push("attributes");
            // maxHealth has a lower bound of 1 rather than 0, so a loaded value is never zero. The
            // other attributes in this table may be 0.
            this.maxHealth = builder.comment("Base maximum health.").defineInRange("maxHealth", 12000.0D, 1.0D, Double.MAX_VALUE);
            this.armor = builder.comment("Base armor.").defineInRange("armor", 80.0D, 0.0D, Double.MAX_VALUE);
            this.armorToughness = builder.comment("Base armor toughness.").defineInRange("armorToughness", 30.0D, 0.0D, Double.MAX_VALUE);
            // Bounded from 0 to 1, the same span as the vanilla knockback resistance attribute;
            // the default 1.0 is the top of that span.
            this.knockbackResistance = builder.comment("Base knockback resistance.").defineInRange("knockbackResistance", 1.0D, 0.0D, 1.0D);
            // Both speeds stop at 1024, far above the defaults of 0.34 and 0.65.
            this.movementSpeed = builder.comment("Base ground movement speed.").defineInRange("movementSpeed", 0.34D, 0.0D, 1024.0D);
            this.flyingSpeed = builder.comment("Base flying speed.").defineInRange("flyingSpeed", 0.65D, 0.0D, 1024.0D);
            this.attackDamage = builder.comment("Base attack damage attribute.").defineInRange("attackDamage", 220.0D, 0.0D, Double.MAX_VALUE);
            // followRange spans 1 to 2048, the same upper limit the vanilla follow range attribute
            // uses.
            this.followRange = builder.comment("Base follow range.").defineInRange("followRange", 96.0D, 1.0D, 2048.0D);
            builder.pop();

            builder.comment("Core combat protections and health gates.");
            builder.push("survival");
            // A distance in blocks, from 1 to 4096. The default of 160 is larger than the default
            // followRange of 96 above.
            this.targetLeashDistance = builder.comment("Maximum target lock distance before Feldway drops the target.").defineInRange("targetLeashDistance", 160.0D, 1.0D, 4096.0D);
            this.trueDeathHpPercent = builder.comment("Feldway can truly die at or below this max-health ratio after Michael rules allow it. 0.15 = 15 percent.").defineInRange("trueDeathHpPercent", 0.15D, 0.0D, 1.0D);
            this.michaelReleaseHpPercent = builder.comment("Health ratio where Michael is released. 0.20 = 20 percent.").defineInRange("michaelReleaseHpPercent", 0.20D, 0.0D, 1.0D);
            // The default 0.04 with the default capWindowTicks of 20 gives 480 health per
            // one-second window at 12000 max health.
            this.maxDamagePerSecondPercent = builder.comment("Maximum damage Feldway should take per cap window as a ratio of max health.").defineInRange("maxDamagePerSecondPercent", 0.04D, 0.0D, 1.0D);
            this.maxDamagePerHitPercent = builder.comment("Maximum normal damage per hit as a ratio of max health before angel scaling.").defineInRange("maxDamagePerHitPercent", 0.01D, 0.0D, 1.0D);
            // 0.01 of 12000 is 120, the same figure as the per-hit default.
            this.maxEmergencyDamagePercent = builder.comment("Emergency damage cap as a ratio of max health.").defineInRange("maxEmergencyDamagePercent", 0.01D, 0.0D, 1.0D);
            this.safeguardRecoverPercent = builder.comment("Health ratio Feldway recovers to during safeguard checks.").defineInRange("safeguardRecoverPercent", 0.22D, 0.0D, 1.0D);
            // This damage value and the others in this class stop at Float.MAX_VALUE, so a loaded
            // double never exceeds the largest float. The lower bound is 0.
            this.minimumDamage = builder.comment("Minimum outgoing configured hit damage after damage helper clamping.").defineInRange("minimumDamage", 500.0D, 0.0D, Float.MAX_VALUE);
            // The default 500 equals minimumDamage above, so with the defaults the two values
            // start out equal.
            this.baseHitDamage = builder.comment("Base melee/combat hit damage used by attack calculations.").defineInRange("baseHitDamage", 500.0D, 0.0D, Float.MAX_VALUE);
            // dashHitDamage and commandBurstDamage both default to 650, 150 above baseHitDamage.
            this.dashHitDamage = builder.comment("Base dash hit damage.").defineInRange("dashHitDamage", 650.0D, 0.0D, Float.MAX_VALUE);
            this.commandBurstDamage = builder.comment("Command burst damage.").defineInRange("commandBurstDamage", 650.0D, 0.0D, Float.MAX_VALUE);
            this.commandBurstSpiritualDamage = builder.comment("Command burst spiritual damage.").defineInRange("commandBurstSpiritualDamage", 500.0D, 0.0D, Float.MAX_VALUE);
            builder.pop();

            // The builder comment here attaches to the guard_timing table pushed next.
            builder.comment("Anti-burst and invulnerability timing. 20 ticks = 1 second.");
            builder.push("guard_timing");
            // At the default of 20 the window lasts one second. A value of 0 is rejected because
            // the lower bound is 1.
            this.capWindowTicks = builder.comment("Damage cap window length.").defineInRange("capWindowTicks", 20, 1, 72000);
            // The release values default to 40, 30 and 120 ticks, which are 2, 1.5 and 6 seconds.
            this.michaelReleaseCapImmuneTicks = builder.comment("Cap immunity after Michael release.").defineInRange("michaelReleaseCapImmuneTicks", 40, 0, 72000);
            this.michaelReleaseHardIFrameTicks = builder.comment("Hard invulnerability ticks after Michael release.").defineInRange("michaelReleaseHardIFrameTicks", 30, 0, 72000);
            this.michaelReleaseAntiOneShotTicks = builder.comment("Anti-one-shot ticks after Michael release.").defineInRange("michaelReleaseAntiOneShotTicks", 120, 0, 72000);
            // The safeguard values default to 45, 28 and 120 ticks, which are 2.25, 1.4 and 6
            // seconds. The anti-one-shot length matches the release value of 120.
            this.safeguardCapImmuneTicks = builder.comment("Cap immunity after safeguard recovery.").defineInRange("safeguardCapImmuneTicks", 45, 0, 72000);
            this.safeguardHardIFrameTicks = builder.comment("Hard invulnerability ticks after safeguard recovery.").defineInRange("safeguardHardIFrameTicks", 28, 0, 72000);
            this.safeguardAntiOneShotTicks = builder.comment("Anti-one-shot ticks after safeguard recovery.").defineInRange("safeguardAntiOneShotTicks", 120, 0, 72000);
            builder.pop();

            builder.comment("Tensura energy and resistance enforcement.");
            builder.push("energy");
            // The aura and magicule floors share the default 500000. The spiritual health floor
            // below defaults to half of that, 250000.
            this.enforcedAura = builder.comment("Minimum aura Feldway is kept at.").defineInRange("enforcedAura", 500000.0D, 0.0D, Double.MAX_VALUE);
            this.enforcedMagicule = builder.comment("Minimum magicules Feldway is kept at.").defineInRange("enforcedMagicule", 500000.0D, 0.0D, Double.MAX_VALUE);
            this.enforcedSpiritualHealth = builder.comment("Minimum normal spiritual health Feldway is kept at.").defineInRange("enforcedSpiritualHealth", 250000.0D, 0.0D, Double.MAX_VALUE);
            // The absolute minimum defaults to 1,000,000,000. The multiplier below gives 1000 ×
            // 12000 = 12,000,000 at the default max health, two orders of magnitude lower.
            this.absoluteSpiritualHealthMinimum = builder.comment("Minimum spiritual health used by absolute spiritual immunity.").defineInRange("absoluteSpiritualHealthMinimum", 1000000000.0D, 0.0D, Double.MAX_VALUE);
            this.absoluteSpiritualHealthMaxHealthMultiplier = builder.comment("Max-health multiplier used by absolute spiritual immunity.").defineInRange("absoluteSpiritualHealthMaxHealthMultiplier", 1000.0D, 0.0D, Double.MAX_VALUE);
            // A single amount with no upper bound beyond Double.MAX_VALUE.
            this.resistanceDegradation = builder.comment("Permanent resistance degradation value applied to Feldway.").defineInRange("resistanceDegradation", 100.0D, 0.0D, Double.MAX_VALUE);
            builder.pop();

            builder.comment("Cooldowns and cast durations. 20 ticks = 1 second.");
            builder.push("cooldowns");
            // 48 ticks is 2.4 seconds before phase 3, and the 30 below is 1.5 seconds from phase 3
            // on.
            this.dashCooldownPhaseOneTwo = builder.comment("Dash cooldown before phase 3.").defineInRange("dashCooldownPhaseOneTwo", 48, 0, Integer.MAX_VALUE);
            this.dashCooldownPhaseThree = builder.comment("Dash cooldown in phase 3 and above.").defineInRange("dashCooldownPhaseThree", 30, 0, Integer.MAX_VALUE);
            // The 630-tick cooldown is 31.5 seconds. The duration below must be at least 1 tick
            // and defaults to 42, 2.1 seconds.
            this.pressureFieldCooldownTicks = builder.comment("Pressure field cooldown.").defineInRange("pressureFieldCooldownTicks", 630, 0, Integer.MAX_VALUE);
            this.pressureFieldDurationTicks = builder.comment("Pressure field active duration.").defineInRange("pressureFieldDurationTicks", 42, 1, Integer.MAX_VALUE);
            // 155 ticks is 7.75 seconds.
            this.commandCooldownTicks = builder.comment("Command burst cooldown.").defineInRange("commandCooldownTicks", 155, 0, Integer.MAX_VALUE);
            // Angel cooldowns drop from 560 ticks (28 s) to 420 ticks (21 s) from phase 3.
            this.angelCooldownPhaseOneTwo = builder.comment("Angel summon cooldown before phase 3.").defineInRange("angelCooldownPhaseOneTwo", 560, 0, Integer.MAX_VALUE);
            this.angelCooldownPhaseThree = builder.comment("Angel summon cooldown in phase 3 and above.").defineInRange("angelCooldownPhaseThree", 420, 0, Integer.MAX_VALUE);
            // 560 ticks is 28 seconds, the same as the angel cooldown before phase 3.
            this.spatialCooldownTicks = builder.comment("Spatial Judgement cooldown.").defineInRange("spatialCooldownTicks", 560, 0, Integer.MAX_VALUE);
            // The beam cooldown of 720 ticks is 36 seconds. Its charge time below defaults to 100
            // ticks (5 s) and, like the pressure field duration, has a minimum of 1.
            this.skyBeamCooldownTicks = builder.comment("Sky Judgement beam cooldown.").defineInRange("skyBeamCooldownTicks", 720, 0, Integer.MAX_VALUE);
            this.skyBeamChargeTicks = builder.comment("Sky Judgement beam charge duration.").defineInRange("skyBeamChargeTicks", 100, 1, Integer.MAX_VALUE);
            // Lance rain 430 ticks (21.5 s), solar prison 260 ticks (13 s) and heavenfall 910
            // ticks (45.5 s) follow, all with a minimum of 0.
            this.lanceRainCooldownTicks = builder.comment("Celestial Lance Rain cooldown.").defineInRange("lanceRainCooldownTicks", 430, 0, Integer.MAX_VALUE);
            this.prisonCooldownTicks = builder.comment("Solar Prison cooldown.").defineInRange("prisonCooldownTicks", 260, 0, Integer.MAX_VALUE);
            this.heavenfallCooldownTicks = builder.comment("Heavenfall cooldown.").defineInRange("heavenfallCooldownTicks", 910, 0, Integer.MAX_VALUE);
            builder.pop();

            builder.comment("Angel summon limits and chances.");
            builder.push("angels");
            // Bounded from 0 to 64, with a default of 3.
            this.maxAngels = builder.comment("Maximum Feldway angel allies alive at once.").defineInRange("maxAngels", 3, 0, 64);
            // Both chances are probabilities from 0 to 1, with defaults of 0.55 and 0.70.
            this.summonAngelChanceWhenNone = builder.comment("Chance to summon one angel instead of two when none are alive.").defineInRange("summonAngelChanceWhenNone", 0.55D, 0.0D, 1.0D);
            this.summonAngelChanceWhenOne = builder.comment("Chance to summon one angel instead of two when one is alive.").defineInRange("summonAngelChanceWhenOne", 0.70D, 0.0D, 1.0D);
            builder.pop();

            builder.comment("Spatial Judgement values.");
            builder.push("spatial_judgement");
            // Mastered values raise the defaults: radius 18 to 24 (×1.33), damage 1100 to 1650
            // (×1.5) and spiritual damage 500 to 650 (×1.3). Radii are capped at 512 blocks.
            this.spatialRadius = builder.comment("Spatial Judgement radius before mastered variant.").defineInRange("spatialRadius", 18.0D, 0.0D, 512.0D);
            this.spatialRadiusMastered = builder.comment("Spatial Judgement mastered radius.").defineInRange("spatialRadiusMastered", 24.0D, 0.0D, 512.0D);
            this.spatialDamage = builder.comment("Spatial Judgement damage before mastered variant.").defineInRange("spatialDamage", 1100.0D, 0.0D, Float.MAX_VALUE);
            this.spatialDamageMastered = builder.comment("Spatial Judgement mastered damage.").defineInRange("spatialDamageMastered", 1650.0D, 0.0D, Float.MAX_VALUE);
            this.spatialSpiritualDamage = builder.comment("Spatial Judgement spiritual damage before mastered variant.").defineInRange("spatialSpiritualDamage", 500.0D, 0.0D, Float.MAX_VALUE);
            this.spatialSpiritualDamageMastered = builder.comment("Spatial Judgement mastered spiritual damage.").defineInRange("spatialSpiritualDamageMastered", 650.0D, 0.0D, Float.MAX_VALUE);
            builder.pop();

            builder.comment("Sky Judgement beam values.");
            builder.push("sky_judgement");
            // Phase-three values raise the defaults: radius 95 to 125, damage 1200 to 1800 (×1.5)
            // and spiritual damage 500 to 950 (×1.9). The radius cap here is 2048 rather than 512.
            this.skyJudgementRadius = builder.comment("Sky Judgement radius before phase 3.").defineInRange("skyJudgementRadius", 95.0D, 0.0D, 2048.0D);
            this.skyJudgementRadiusPhaseThree = builder.comment("Sky Judgement radius in phase 3 and above.").defineInRange("skyJudgementRadiusPhaseThree", 125.0D, 0.0D, 2048.0D);
            this.skyJudgementDamage = builder.comment("Sky Judgement damage before phase 3.").defineInRange("skyJudgementDamage", 1200.0D, 0.0D, Float.MAX_VALUE);
            this.skyJudgementDamagePhaseThree = builder.comment("Sky Judgement damage in phase 3 and above.").defineInRange("skyJudgementDamagePhaseThree", 1800.0D, 0.0D, Float.MAX_VALUE);
            this.skyJudgementSpiritualDamage = builder.comment("Sky Judgement spiritual damage before phase 3.").defineInRange("skyJudgementSpiritualDamage", 500.0D, 0.0D, Float.MAX_VALUE);
            this.skyJudgementSpiritualDamagePhaseThree = builder.comment("Sky Judgement spiritual damage in phase 3 and above.").defineInRange("skyJudgementSpiritualDamagePhaseThree", 950.0D, 0.0D, Float.MAX_VALUE);
            builder.pop();

            builder.comment("Celestial Lance Rain values.");
            builder.push("lance_rain");
            // The radius goes from 7 to 10 blocks in phase 3. The strike counts below are integers
            // from 0 to 4096, 5 before phase 3 and 8 after.
            this.lanceRainRadius = builder.comment("Lance Rain radius before phase 3.").defineInRange("lanceRainRadius", 7.0D, 0.0D, 512.0D);
            this.lanceRainRadiusPhaseThree = builder.comment("Lance Rain radius in phase 3 and above.").defineInRange("lanceRainRadiusPhaseThree", 10.0D, 0.0D, 512.0D);
            this.lanceRainStrikes = builder.comment("Lance Rain strike count before phase 3.").defineInRange("lanceRainStrikes", 5, 0, 4096);
            this.lanceRainStrikesPhaseThree = builder.comment("Lance Rain strike count in phase 3 and above.").defineInRange("lanceRainStrikesPhaseThree", 8, 0, 4096);
            // Damage rises from 750 to 1150 in phase 3, while spiritual damage rises less, from
            // 500 to 600.
            this.lanceRainDamage = builder.comment("Lance Rain damage before phase 3.").defineInRange("lanceRainDamage", 750.0D, 0.0D, Float.MAX_VALUE);
            this.lanceRainDamagePhaseThree = builder.comment("Lance Rain damage in phase 3 and above.").defineInRange("lanceRainDamagePhaseThree", 1150.0D, 0.0D, Float.MAX_VALUE);
            this.lanceRainSpiritualDamage = builder.comment("Lance Rain spiritual damage before phase 3.").defineInRange("lanceRainSpiritualDamage", 500.0D, 0.0D, Float.MAX_VALUE);
            this.lanceRainSpiritualDamagePhaseThree = builder.comment("Lance Rain spiritual damage in phase 3 and above.").defineInRange("lanceRainSpiritualDamagePhaseThree", 600.0D, 0.0D, Float.MAX_VALUE);
            builder.pop();

            builder.comment("Solar Prison values.");
            builder.push("solar_prison");
            // One radius (5.5 blocks) serves every phase. Only the normal damage has a phase-three
            // value (500 to 750); spiritual damage stays at one value.
            this.solarPrisonRadius = builder.comment("Solar Prison radius.").defineInRange("solarPrisonRadius", 5.5D, 0.0D, 512.0D);
            this.solarPrisonDamage = builder.comment("Solar Prison damage before phase 3.").defineInRange("solarPrisonDamage", 500.0D, 0.0D, Float.MAX_VALUE);
            this.solarPrisonDamagePhaseThree = builder.comment("Solar Prison damage in phase 3 and above.").defineInRange("solarPrisonDamagePhaseThree", 750.0D, 0.0D, Float.MAX_VALUE);
            this.solarPrisonSpiritualDamage = builder.comment("Solar Prison spiritual damage.").defineInRange("solarPrisonSpiritualDamage", 500.0D, 0.0D, Float.MAX_VALUE);
            builder.pop();

            builder.comment("Heavenfall values.");
            builder.push("heavenfall");
            // Damage rises from 950 to 1350 in phase 3, and spiritual damage from 500 to 650.
            this.heavenfallDamage = builder.comment("Heavenfall damage before phase 3.").defineInRange("heavenfallDamage", 950.0D, 0.0D, Float.MAX_VALUE);
            this.heavenfallDamagePhaseThree = builder.comment("Heavenfall damage in phase 3 and above.").defineInRange("heavenfallDamagePhaseThree", 1350.0D, 0.0D, Float.MAX_VALUE);
            this.heavenfallSpiritualDamage = builder.comment("Heavenfall spiritual damage before phase 3.").defineInRange("heavenfallSpiritualDamage", 500.0D, 0.0D, Float.MAX_VALUE);
            this.heavenfallSpiritualDamagePhaseThree = builder.comment("Heavenfall spiritual damage in phase 3 and above.").defineInRange("heavenfallSpiritualDamagePhaseThree", 650.0D, 0.0D, Float.MAX_VALUE);
            builder.pop();
        }
    }

    /**
     * Michael values in fifteen tables: general, attributes, sustain, survival, follow, ai, dash,
     * then one table per ability (purge, seal, lance, pulse, beam, cage, apocalypse,
     * sun_judgement). No define here has a spec comment. Field declarations are grouped
     * differently from the tables: for example purgeRange, sealRange and lanceRange are declared
     * together but defined under purge, seal and lance.
     */
    public static final class MichaelConfig {
        /**
         * The general table: flags, XP and two movement or look values.
         */
        public final ModConfigSpec.BooleanValue persistent;
        public final ModConfigSpec.BooleanValue noGravity;
        public final ModConfigSpec.BooleanValue bossBarDarkenScreen;
        public final ModConfigSpec.BooleanValue bossBarPlayMusic;
        public final ModConfigSpec.BooleanValue bossBarCreateWorldFog;
        public final ModConfigSpec.IntValue xpReward;
        public final ModConfigSpec.IntValue flyingMoveControlTurn;
        public final ModConfigSpec.DoubleValue lookAtPlayerRange;

        /**
         * Attribute values; unlike feldway's, every lower bound is 0 and every upper bound is
         * Double.MAX_VALUE.
         */
        public final ModConfigSpec.DoubleValue maxHealth;
        public final ModConfigSpec.DoubleValue armor;
        public final ModConfigSpec.DoubleValue armorToughness;
        public final ModConfigSpec.DoubleValue knockbackResistance;
        public final ModConfigSpec.DoubleValue movementSpeed;
        public final ModConfigSpec.DoubleValue flyingSpeed;
        public final ModConfigSpec.DoubleValue attackDamage;
        public final ModConfigSpec.DoubleValue followRange;

        /**
         * Energy floors, written to the sustain table with the heal values below.
         */
        public final ModConfigSpec.DoubleValue enforcedAura;
        public final ModConfigSpec.DoubleValue enforcedMagicule;
        public final ModConfigSpec.DoubleValue enforcedSpiritualHealth;

        /**
         * Heal timing and thresholds, also in the sustain table.
         */
        public final ModConfigSpec.IntValue healIntervalTicks;
        public final ModConfigSpec.DoubleValue healBelowHealthPercent;
        public final ModConfigSpec.DoubleValue healAmount;

        /**
         * Damage cap ratios, a multiplier and three tick counts, all in the survival table.
         */
        public final ModConfigSpec.DoubleValue damageCapPerHitPercent;
        public final ModConfigSpec.DoubleValue damageCapPerSecondPercent;
        public final ModConfigSpec.DoubleValue incomingDamageMultiplier;
        public final ModConfigSpec.IntValue capWindowTicks;
        public final ModConfigSpec.IntValue capImmuneTicks;
        public final ModConfigSpec.IntValue hardIFrameTicks;

        /**
         * Follow offsets in blocks, a lerp factor, a padding count and a speed; all six live in
         * the follow table.
         */
        public final ModConfigSpec.DoubleValue followAboveMasterY;
        public final ModConfigSpec.DoubleValue followAboveTargetY;
        public final ModConfigSpec.DoubleValue followTargetLerp;
        public final ModConfigSpec.DoubleValue minimumAboveMasterY;
        public final ModConfigSpec.IntValue topBuildPadding;
        public final ModConfigSpec.DoubleValue followMoveSpeed;

        /**
         * The health ratio and range are defined in the apocalypse table. finalMoveLockoutTicks,
         * declared alongside them, is defined in the ai table.
         */
        public final ModConfigSpec.DoubleValue apocalypseHealthPercent;
        public final ModConfigSpec.DoubleValue apocalypseRange;
        public final ModConfigSpec.IntValue finalMoveLockoutTicks;

        /**
         * The health ratio, cast range and lockout are all defined in the sun_judgement table,
         * next to that ability's damage values.
         */
        public final ModConfigSpec.DoubleValue sunJudgementHealthPercent;
        public final ModConfigSpec.DoubleValue sunJudgementCastRange;
        public final ModConfigSpec.IntValue sunJudgementLockoutTicks;

        /**
         * Both dash trigger values are defined in the ai table, not in the dash table.
         */
        public final ModConfigSpec.DoubleValue dashTriggerDistance;
        public final ModConfigSpec.IntValue dashCooldownTicks;

        /**
         * Range, chance and cooldown triplets for purge, seal and lance are each defined in that
         * ability's own table.
         */
        public final ModConfigSpec.DoubleValue purgeRange;
        public final ModConfigSpec.DoubleValue purgeChance;
        public final ModConfigSpec.IntValue purgeCooldownTicks;

        public final ModConfigSpec.DoubleValue sealRange;
        public final ModConfigSpec.DoubleValue sealChance;
        public final ModConfigSpec.IntValue sealCooldownTicks;

        public final ModConfigSpec.DoubleValue lanceRange;
        public final ModConfigSpec.DoubleValue lanceChance;
        public final ModConfigSpec.IntValue lanceCooldownTicks;

        /**
         * Pulse has only a cooldown here, beam a range and cooldown, and cage a full range, chance
         * and cooldown triplet.
         */
        public final ModConfigSpec.IntValue pulseCooldownTicks;
        public final ModConfigSpec.DoubleValue beamRange;
        public final ModConfigSpec.IntValue beamCooldownTicks;
        public final ModConfigSpec.DoubleValue cageRange;
        public final ModConfigSpec.DoubleValue cageChance;
        public final ModConfigSpec.IntValue cageCooldownTicks;

        /**
         * Dash movement and circle values, defined in the dash table.
         */
        public final ModConfigSpec.DoubleValue dashStopDistance;
        public final ModConfigSpec.DoubleValue dashCircleRadius;
        public final ModConfigSpec.IntValue dashCircleLifeTicks;
        public final ModConfigSpec.DoubleValue dashTeleportYOffset;

        /**
         * Purge area values and five status groups, each a duration in ticks paired with an
         * amplifier.
         */
        public final ModConfigSpec.DoubleValue purgeCircleRadius;
        public final ModConfigSpec.IntValue purgeCircleLifeTicks;
        public final ModConfigSpec.DoubleValue purgeRadius;
        public final ModConfigSpec.IntValue purgeAntiSkillTicks;
        public final ModConfigSpec.IntValue purgeAntiSkillAmplifier;
        public final ModConfigSpec.IntValue purgeSilenceTicks;
        public final ModConfigSpec.IntValue purgeSilenceAmplifier;
        public final ModConfigSpec.IntValue purgeOppressionTicks;
        public final ModConfigSpec.IntValue purgeOppressionAmplifier;
        public final ModConfigSpec.IntValue purgeMovementTicks;
        public final ModConfigSpec.IntValue purgeMovementAmplifier;
        public final ModConfigSpec.IntValue purgeSpatialTicks;
        public final ModConfigSpec.IntValue purgeSpatialAmplifier;
        public final ModConfigSpec.DoubleValue purgeBarrierBypass;
        public final ModConfigSpec.DoubleValue purgeResistanceBypass;
        public final ModConfigSpec.DoubleValue purgeDamage;
        public final ModConfigSpec.DoubleValue purgeSpiritualDamage;

        /**
         * Seal repeats purge's five status groups but has no separate effect radius.
         */
        public final ModConfigSpec.DoubleValue sealCircleRadius;
        public final ModConfigSpec.IntValue sealCircleLifeTicks;
        public final ModConfigSpec.IntValue sealAntiSkillTicks;
        public final ModConfigSpec.IntValue sealAntiSkillAmplifier;
        public final ModConfigSpec.IntValue sealSilenceTicks;
        public final ModConfigSpec.IntValue sealSilenceAmplifier;
        public final ModConfigSpec.IntValue sealOppressionTicks;
        public final ModConfigSpec.IntValue sealOppressionAmplifier;
        public final ModConfigSpec.IntValue sealMovementTicks;
        public final ModConfigSpec.IntValue sealMovementAmplifier;
        public final ModConfigSpec.IntValue sealSpatialTicks;
        public final ModConfigSpec.IntValue sealSpatialAmplifier;
        public final ModConfigSpec.DoubleValue sealBarrierBypass;
        public final ModConfigSpec.DoubleValue sealResistanceBypass;
        public final ModConfigSpec.DoubleValue sealDamage;
        public final ModConfigSpec.DoubleValue sealSpiritualDamage;

        /**
         * Lance keys describe its circle placement and beam count instead of status effects.
         */
        public final ModConfigSpec.DoubleValue lanceCircleRadius;
        public final ModConfigSpec.IntValue lanceCircleLifeTicks;
        public final ModConfigSpec.DoubleValue lanceCircleDistance;
        public final ModConfigSpec.IntValue lanceBeamCount;
        public final ModConfigSpec.DoubleValue lanceBarrierBypass;
        public final ModConfigSpec.DoubleValue lanceResistanceBypass;
        public final ModConfigSpec.DoubleValue lanceDamage;
        public final ModConfigSpec.DoubleValue lanceSpiritualDamage;

        /**
         * Pulse has four status groups; it has no spatial group.
         */
        public final ModConfigSpec.DoubleValue pulseCircleRadius;
        public final ModConfigSpec.IntValue pulseCircleLifeTicks;
        public final ModConfigSpec.DoubleValue pulseRadius;
        public final ModConfigSpec.IntValue pulseAntiSkillTicks;
        public final ModConfigSpec.IntValue pulseAntiSkillAmplifier;
        public final ModConfigSpec.IntValue pulseSilenceTicks;
        public final ModConfigSpec.IntValue pulseSilenceAmplifier;
        public final ModConfigSpec.IntValue pulseOppressionTicks;
        public final ModConfigSpec.IntValue pulseOppressionAmplifier;
        public final ModConfigSpec.IntValue pulseMovementTicks;
        public final ModConfigSpec.IntValue pulseMovementAmplifier;
        public final ModConfigSpec.DoubleValue pulseBarrierBypass;
        public final ModConfigSpec.DoubleValue pulseResistanceBypass;
        public final ModConfigSpec.DoubleValue pulseDamage;
        public final ModConfigSpec.DoubleValue pulseSpiritualDamage;

        /**
         * Beam has two status groups, movement and oppression, plus a circle offset.
         */
        public final ModConfigSpec.DoubleValue beamCircleYOffset;
        public final ModConfigSpec.DoubleValue beamCircleRadius;
        public final ModConfigSpec.IntValue beamCircleLifeTicks;
        public final ModConfigSpec.IntValue beamMovementTicks;
        public final ModConfigSpec.IntValue beamMovementAmplifier;
        public final ModConfigSpec.IntValue beamOppressionTicks;
        public final ModConfigSpec.IntValue beamOppressionAmplifier;
        public final ModConfigSpec.DoubleValue beamBarrierBypass;
        public final ModConfigSpec.DoubleValue beamResistanceBypass;
        public final ModConfigSpec.DoubleValue beamDamage;
        public final ModConfigSpec.DoubleValue beamSpiritualDamage;

        /**
         * Cage keys describe its visuals, three status groups and damage.
         */
        public final ModConfigSpec.DoubleValue cageVisualRadius;
        public final ModConfigSpec.IntValue cageVisualRings;
        public final ModConfigSpec.IntValue cageVisualStepDegrees;
        public final ModConfigSpec.IntValue cageSpatialTicks;
        public final ModConfigSpec.IntValue cageSpatialAmplifier;
        public final ModConfigSpec.IntValue cageMovementTicks;
        public final ModConfigSpec.IntValue cageMovementAmplifier;
        public final ModConfigSpec.IntValue cageAntiSkillTicks;
        public final ModConfigSpec.IntValue cageAntiSkillAmplifier;
        public final ModConfigSpec.DoubleValue cageBarrierBypass;
        public final ModConfigSpec.DoubleValue cageResistanceBypass;
        public final ModConfigSpec.DoubleValue cageDamage;
        public final ModConfigSpec.DoubleValue cageSpiritualDamage;

        /**
         * Apocalypse keys cover pillar count bounds, pillar and center sizes, and effects on the
         * target.
         */
        public final ModConfigSpec.IntValue apocalypseMinPillars;
        public final ModConfigSpec.IntValue apocalypseMaxPillars;
        public final ModConfigSpec.DoubleValue apocalypseRingRadius;
        public final ModConfigSpec.DoubleValue apocalypseCircleRadius;
        public final ModConfigSpec.IntValue apocalypseCircleLifeTicks;
        public final ModConfigSpec.DoubleValue apocalypsePillarSize;
        public final ModConfigSpec.DoubleValue apocalypsePillarHeight;
        public final ModConfigSpec.IntValue apocalypsePillarLifeTicks;
        public final ModConfigSpec.DoubleValue apocalypsePillarDamage;
        public final ModConfigSpec.DoubleValue apocalypseCenterSize;
        public final ModConfigSpec.DoubleValue apocalypseCenterHeight;
        public final ModConfigSpec.DoubleValue apocalypseCenterDamage;
        public final ModConfigSpec.IntValue apocalypseTargetMovementTicks;
        public final ModConfigSpec.IntValue apocalypseTargetMovementAmplifier;
        public final ModConfigSpec.IntValue apocalypseTargetSpatialTicks;
        public final ModConfigSpec.IntValue apocalypseTargetSpatialAmplifier;

        /**
         * Sun judgement keys cover its staged ray counts, hit box sizes and the status it applies.
         */
        public final ModConfigSpec.DoubleValue sunJudgementRadius;
        public final ModConfigSpec.DoubleValue sunJudgementDamage;
        public final ModConfigSpec.DoubleValue sunJudgementSpiritualDamage;
        public final ModConfigSpec.IntValue sunJudgementDurationTicks;
        public final ModConfigSpec.DoubleValue sunJudgementCircleRadius;
        public final ModConfigSpec.IntValue sunJudgementCircleLifeTicks;
        public final ModConfigSpec.DoubleValue sunJudgementSunYOffset;
        public final ModConfigSpec.IntValue sunJudgementInitialRays;
        public final ModConfigSpec.IntValue sunJudgementSecondStageTicks;
        public final ModConfigSpec.IntValue sunJudgementSecondStageRays;
        public final ModConfigSpec.IntValue sunJudgementFinalStageTicks;
        public final ModConfigSpec.IntValue sunJudgementFinalStageRays;
        public final ModConfigSpec.IntValue sunJudgementRayVisualHeight;
        public final ModConfigSpec.DoubleValue sunJudgementRayHitRadius;
        public final ModConfigSpec.DoubleValue sunJudgementRayHitDepth;
        public final ModConfigSpec.DoubleValue sunJudgementRayHitHeight;
        public final ModConfigSpec.DoubleValue sunJudgementBarrierBypass;
        public final ModConfigSpec.DoubleValue sunJudgementResistanceBypass;
        public final ModConfigSpec.IntValue sunJudgementAntiSkillTicks;
        public final ModConfigSpec.IntValue sunJudgementAntiSkillAmplifier;
        public final ModConfigSpec.IntValue sunJudgementOppressionTicks;
        public final ModConfigSpec.IntValue sunJudgementOppressionAmplifier;

        /**
         * Package-private, called from EntityConfig with the michael table open. Because no define
         * carries a comment, the michael tables list their keys without the explanatory lines the
         * feldway tables have. Almost every range is 0 to the type's maximum, so the spec rejects
         * only negative numbers here.
         */
        MichaelConfig(ModConfigSpec.Builder builder) {

            // comment is never called in this constructor, so no table below gets a heading
            // comment either.
            builder.push("general");
            // Defaults: persistent and noGravity true, boss bar screen darkening false, boss bar
            // music true, world fog false.
            this.persistent = builder.define("persistent", true);
            this.noGravity = builder.define("noGravity", true);
            this.bossBarDarkenScreen = builder.define("bossBarDarkenScreen", false);
            this.bossBarPlayMusic = builder.define("bossBarPlayMusic", true);
            this.bossBarCreateWorldFog = builder.define("bossBarCreateWorldFog", false);
            this.xpReward = builder.defineInRange("xpReward", 12000, 0, Integer.MAX_VALUE);
            // An integer from 0 up, with a default of 28.
            this.flyingMoveControlTurn = builder.defineInRange("flyingMoveControlTurn", 28, 0, Integer.MAX_VALUE);
            this.lookAtPlayerRange = builder.defineInRange("lookAtPlayerRange", 16.0D, 0.0D, Double.MAX_VALUE);
            builder.pop();

            builder.push("attributes");
            // maxHealth may be 0 here, unlike feldway's lower bound of 1. The default 8500 is the
            // base for the ratios below.
            this.maxHealth = builder.defineInRange("maxHealth", 8500.0D, 0.0D, Double.MAX_VALUE);
            this.armor = builder.defineInRange("armor", 155.0D, 0.0D, Double.MAX_VALUE);
            this.armorToughness = builder.defineInRange("armorToughness", 520.0D, 0.0D, Double.MAX_VALUE);
            // knockbackResistance is bounded only at 0 here, while feldway's and
            // awakened_feldway's stop at 1.
            this.knockbackResistance = builder.defineInRange("knockbackResistance", 1.0D, 0.0D, Double.MAX_VALUE);
            this.movementSpeed = builder.defineInRange("movementSpeed", 0.64D, 0.0D, Double.MAX_VALUE);
            this.flyingSpeed = builder.defineInRange("flyingSpeed", 1.02D, 0.0D, Double.MAX_VALUE);
            this.attackDamage = builder.defineInRange("attackDamage", 175.0D, 0.0D, Double.MAX_VALUE);
            this.followRange = builder.defineInRange("followRange", 128.0D, 0.0D, Double.MAX_VALUE);
            builder.pop();

            // The sustain table holds the three energy floors and the heal values. Aura and
            // magicule share 220000, and spiritual health defaults to 130000.
            builder.push("sustain");
            this.enforcedAura = builder.defineInRange("enforcedAura", 220000.0D, 0.0D, Double.MAX_VALUE);
            this.enforcedMagicule = builder.defineInRange("enforcedMagicule", 220000.0D, 0.0D, Double.MAX_VALUE);
            this.enforcedSpiritualHealth = builder.defineInRange("enforcedSpiritualHealth", 130000.0D, 0.0D, Double.MAX_VALUE);
            // The default heal interval of 40 ticks is 2 seconds. 0.45 of the default 8500 max
            // health is 3825, and the heal amount defaults to 12.
            this.healIntervalTicks = builder.defineInRange("healIntervalTicks", 40, 0, Integer.MAX_VALUE);
            this.healBelowHealthPercent = builder.defineInRange("healBelowHealthPercent", 0.45D, 0.0D, Double.MAX_VALUE);
            this.healAmount = builder.defineInRange("healAmount", 12.0D, 0.0D, Double.MAX_VALUE);
            builder.pop();

            // At 8500 max health, 0.06 per hit is 510 and 0.14 per window is 1190. The multiplier
            // below defaults to 0.82, so a 1000 incoming value scaled by it becomes 820.
            builder.push("survival");
            this.damageCapPerHitPercent = builder.defineInRange("damageCapPerHitPercent", 0.06D, 0.0D, Double.MAX_VALUE);
            this.damageCapPerSecondPercent = builder.defineInRange("damageCapPerSecondPercent", 0.14D, 0.0D, Double.MAX_VALUE);
            this.incomingDamageMultiplier = builder.defineInRange("incomingDamageMultiplier", 0.82D, 0.0D, Double.MAX_VALUE);
            // capWindowTicks may be 0 here, while the feldway and beretta versions start at 1. The
            // default of 20 is one second, and the immune and i-frame counts default to 10 and 7
            // ticks.
            this.capWindowTicks = builder.defineInRange("capWindowTicks", 20, 0, Integer.MAX_VALUE);
            this.capImmuneTicks = builder.defineInRange("capImmuneTicks", 10, 0, Integer.MAX_VALUE);
            this.hardIFrameTicks = builder.defineInRange("hardIFrameTicks", 7, 0, Integer.MAX_VALUE);
            builder.pop();

            // Offsets above the master and target default to 7 and 8 blocks, with a floor of 2
            // above the master. The lerp factor defaults to 0.68 and is not capped at 1.
            builder.push("follow");
            this.followAboveMasterY = builder.defineInRange("followAboveMasterY", 7.0D, 0.0D, Double.MAX_VALUE);
            this.followAboveTargetY = builder.defineInRange("followAboveTargetY", 8.0D, 0.0D, Double.MAX_VALUE);
            this.followTargetLerp = builder.defineInRange("followTargetLerp", 0.68D, 0.0D, Double.MAX_VALUE);
            this.minimumAboveMasterY = builder.defineInRange("minimumAboveMasterY", 2.0D, 0.0D, Double.MAX_VALUE);
            this.topBuildPadding = builder.defineInRange("topBuildPadding", 8, 0, Integer.MAX_VALUE);
            this.followMoveSpeed = builder.defineInRange("followMoveSpeed", 1.78D, 0.0D, Double.MAX_VALUE);
            builder.pop();

            // The ai table holds finalMoveLockoutTicks and the two dash trigger values. The
            // lockout's default of 9999 ticks is about 500 seconds.
            builder.push("ai");
            this.finalMoveLockoutTicks = builder.defineInRange("finalMoveLockoutTicks", 9999, 0, Integer.MAX_VALUE);
            // A 38-block trigger distance and a 110-tick (5.5 s) cooldown.
            this.dashTriggerDistance = builder.defineInRange("dashTriggerDistance", 38.0D, 0.0D, Double.MAX_VALUE);
            this.dashCooldownTicks = builder.defineInRange("dashCooldownTicks", 110, 0, Integer.MAX_VALUE);
            builder.pop();

            // Stop distance 2.5 blocks, circle radius 2.2, circle life 18 ticks and a 2-block
            // vertical teleport offset.
            builder.push("dash");
            this.dashStopDistance = builder.defineInRange("dashStopDistance", 2.5D, 0.0D, Double.MAX_VALUE);
            this.dashCircleRadius = builder.defineInRange("dashCircleRadius", 2.2D, 0.0D, Double.MAX_VALUE);
            this.dashCircleLifeTicks = builder.defineInRange("dashCircleLifeTicks", 18, 0, Integer.MAX_VALUE);
            this.dashTeleportYOffset = builder.defineInRange("dashTeleportYOffset", 2.0D, 0.0D, Double.MAX_VALUE);
            builder.pop();

            // The purge table gathers the triplet values, circle values, effect radius, five
            // status groups, two bypass factors and damage. The effect radius default of 30 is
            // smaller than the 34-block range.
            builder.push("purge");
            this.purgeRange = builder.defineInRange("purgeRange", 34.0D, 0.0D, Double.MAX_VALUE);
            // The chance is bounded only below, at 0; the default is 0.18.
            this.purgeChance = builder.defineInRange("purgeChance", 0.18D, 0.0D, Double.MAX_VALUE);
            this.purgeCooldownTicks = builder.defineInRange("purgeCooldownTicks", 180, 0, Integer.MAX_VALUE);
            this.purgeCircleRadius = builder.defineInRange("purgeCircleRadius", 5.0D, 0.0D, Double.MAX_VALUE);
            this.purgeCircleLifeTicks = builder.defineInRange("purgeCircleLifeTicks", 32, 0, Integer.MAX_VALUE);
            this.purgeRadius = builder.defineInRange("purgeRadius", 30.0D, 0.0D, Double.MAX_VALUE);
            // Status durations range from 120 ticks (6 s) down to 80 ticks (4 s). An amplifier of
            // 0 is allowed, as the spatial default shows.
            this.purgeAntiSkillTicks = builder.defineInRange("purgeAntiSkillTicks", 120, 0, Integer.MAX_VALUE);
            this.purgeAntiSkillAmplifier = builder.defineInRange("purgeAntiSkillAmplifier", 3, 0, Integer.MAX_VALUE);
            this.purgeSilenceTicks = builder.defineInRange("purgeSilenceTicks", 120, 0, Integer.MAX_VALUE);
            this.purgeSilenceAmplifier = builder.defineInRange("purgeSilenceAmplifier", 2, 0, Integer.MAX_VALUE);
            this.purgeOppressionTicks = builder.defineInRange("purgeOppressionTicks", 100, 0, Integer.MAX_VALUE);
            this.purgeOppressionAmplifier = builder.defineInRange("purgeOppressionAmplifier", 1, 0, Integer.MAX_VALUE);
            this.purgeMovementTicks = builder.defineInRange("purgeMovementTicks", 90, 0, Integer.MAX_VALUE);
            this.purgeMovementAmplifier = builder.defineInRange("purgeMovementAmplifier", 2, 0, Integer.MAX_VALUE);
            this.purgeSpatialTicks = builder.defineInRange("purgeSpatialTicks", 80, 0, Integer.MAX_VALUE);
            this.purgeSpatialAmplifier = builder.defineInRange("purgeSpatialAmplifier", 0, 0, Integer.MAX_VALUE);
            // Both bypass factors default to 1.35. The damage defaults are 750, and 75 for
            // spiritual, a 10:1 ratio.
            this.purgeBarrierBypass = builder.defineInRange("purgeBarrierBypass", 1.35D, 0.0D, Double.MAX_VALUE);
            this.purgeResistanceBypass = builder.defineInRange("purgeResistanceBypass", 1.35D, 0.0D, Double.MAX_VALUE);
            this.purgeDamage = builder.defineInRange("purgeDamage", 750.0D, 0.0D, Double.MAX_VALUE);
            this.purgeSpiritualDamage = builder.defineInRange("purgeSpiritualDamage", 75.0D, 0.0D, Double.MAX_VALUE);
            builder.pop();

            // Seal mirrors purge's layout with shorter durations (100 down to 75 ticks) and a
            // stronger movement amplifier (3 instead of 2). Its range of 40 is larger than purge's
            // 34.
            builder.push("seal");
            this.sealRange = builder.defineInRange("sealRange", 40.0D, 0.0D, Double.MAX_VALUE);
            this.sealChance = builder.defineInRange("sealChance", 0.22D, 0.0D, Double.MAX_VALUE);
            this.sealCooldownTicks = builder.defineInRange("sealCooldownTicks", 120, 0, Integer.MAX_VALUE);
            this.sealCircleRadius = builder.defineInRange("sealCircleRadius", 3.2D, 0.0D, Double.MAX_VALUE);
            this.sealCircleLifeTicks = builder.defineInRange("sealCircleLifeTicks", 26, 0, Integer.MAX_VALUE);
            this.sealAntiSkillTicks = builder.defineInRange("sealAntiSkillTicks", 100, 0, Integer.MAX_VALUE);
            this.sealAntiSkillAmplifier = builder.defineInRange("sealAntiSkillAmplifier", 3, 0, Integer.MAX_VALUE);
            this.sealSilenceTicks = builder.defineInRange("sealSilenceTicks", 100, 0, Integer.MAX_VALUE);
            this.sealSilenceAmplifier = builder.defineInRange("sealSilenceAmplifier", 2, 0, Integer.MAX_VALUE);
            this.sealOppressionTicks = builder.defineInRange("sealOppressionTicks", 90, 0, Integer.MAX_VALUE);
            this.sealOppressionAmplifier = builder.defineInRange("sealOppressionAmplifier", 1, 0, Integer.MAX_VALUE);
            this.sealMovementTicks = builder.defineInRange("sealMovementTicks", 85, 0, Integer.MAX_VALUE);
            this.sealMovementAmplifier = builder.defineInRange("sealMovementAmplifier", 3, 0, Integer.MAX_VALUE);
            this.sealSpatialTicks = builder.defineInRange("sealSpatialTicks", 75, 0, Integer.MAX_VALUE);
            this.sealSpatialAmplifier = builder.defineInRange("sealSpatialAmplifier", 0, 0, Integer.MAX_VALUE);
            // Bypass factors of 1.2 and damage of 480 with 48 spiritual keep the same 10:1 ratio
            // as purge.
            this.sealBarrierBypass = builder.defineInRange("sealBarrierBypass", 1.2D, 0.0D, Double.MAX_VALUE);
            this.sealResistanceBypass = builder.defineInRange("sealResistanceBypass", 1.2D, 0.0D, Double.MAX_VALUE);
            this.sealDamage = builder.defineInRange("sealDamage", 480.0D, 0.0D, Double.MAX_VALUE);
            this.sealSpiritualDamage = builder.defineInRange("sealSpiritualDamage", 48.0D, 0.0D, Double.MAX_VALUE);
            builder.pop();

            // Lance has the longest range of the three triplets, 58 blocks, and the shortest
            // cooldown, 110 ticks (5.5 s).
            builder.push("lance");
            this.lanceRange = builder.defineInRange("lanceRange", 58.0D, 0.0D, Double.MAX_VALUE);
            this.lanceChance = builder.defineInRange("lanceChance", 0.24D, 0.0D, Double.MAX_VALUE);
            this.lanceCooldownTicks = builder.defineInRange("lanceCooldownTicks", 110, 0, Integer.MAX_VALUE);
            this.lanceCircleRadius = builder.defineInRange("lanceCircleRadius", 3.8D, 0.0D, Double.MAX_VALUE);
            this.lanceCircleLifeTicks = builder.defineInRange("lanceCircleLifeTicks", 24, 0, Integer.MAX_VALUE);
            // The circle distance defaults to 1.8 and the beam count to 4. The count may be 0.
            this.lanceCircleDistance = builder.defineInRange("lanceCircleDistance", 1.8D, 0.0D, Double.MAX_VALUE);
            this.lanceBeamCount = builder.defineInRange("lanceBeamCount", 4, 0, Integer.MAX_VALUE);
            // Lance has the highest bypass defaults in this class (2.3 and 2.1) and a damage
            // default of 1805 with 210 spiritual.
            this.lanceBarrierBypass = builder.defineInRange("lanceBarrierBypass", 2.3D, 0.0D, Double.MAX_VALUE);
            this.lanceResistanceBypass = builder.defineInRange("lanceResistanceBypass", 2.1D, 0.0D, Double.MAX_VALUE);
            this.lanceDamage = builder.defineInRange("lanceDamage", 1805.0D, 0.0D, Double.MAX_VALUE);
            this.lanceSpiritualDamage = builder.defineInRange("lanceSpiritualDamage", 210.0D, 0.0D, Double.MAX_VALUE);
            builder.pop();

            // Pulse defines no range or chance keys. Its cooldown of 85 ticks (4.25 s) is the
            // shortest ability cooldown here.
            builder.push("pulse");
            this.pulseCooldownTicks = builder.defineInRange("pulseCooldownTicks", 85, 0, Integer.MAX_VALUE);
            this.pulseCircleRadius = builder.defineInRange("pulseCircleRadius", 4.0D, 0.0D, Double.MAX_VALUE);
            this.pulseCircleLifeTicks = builder.defineInRange("pulseCircleLifeTicks", 28, 0, Integer.MAX_VALUE);
            // A 26-block radius with four status groups lasting 90, 90, 80 and 70 ticks.
            this.pulseRadius = builder.defineInRange("pulseRadius", 26.0D, 0.0D, Double.MAX_VALUE);
            this.pulseAntiSkillTicks = builder.defineInRange("pulseAntiSkillTicks", 90, 0, Integer.MAX_VALUE);
            this.pulseAntiSkillAmplifier = builder.defineInRange("pulseAntiSkillAmplifier", 2, 0, Integer.MAX_VALUE);
            this.pulseSilenceTicks = builder.defineInRange("pulseSilenceTicks", 90, 0, Integer.MAX_VALUE);
            this.pulseSilenceAmplifier = builder.defineInRange("pulseSilenceAmplifier", 1, 0, Integer.MAX_VALUE);
            this.pulseOppressionTicks = builder.defineInRange("pulseOppressionTicks", 80, 0, Integer.MAX_VALUE);
            this.pulseOppressionAmplifier = builder.defineInRange("pulseOppressionAmplifier", 1, 0, Integer.MAX_VALUE);
            this.pulseMovementTicks = builder.defineInRange("pulseMovementTicks", 70, 0, Integer.MAX_VALUE);
            this.pulseMovementAmplifier = builder.defineInRange("pulseMovementAmplifier", 1, 0, Integer.MAX_VALUE);
            // Bypass factors of 1.15, damage 504 and spiritual damage 54.
            this.pulseBarrierBypass = builder.defineInRange("pulseBarrierBypass", 1.15D, 0.0D, Double.MAX_VALUE);
            this.pulseResistanceBypass = builder.defineInRange("pulseResistanceBypass", 1.15D, 0.0D, Double.MAX_VALUE);
            this.pulseDamage = builder.defineInRange("pulseDamage", 504.0D, 0.0D, Double.MAX_VALUE);
            this.pulseSpiritualDamage = builder.defineInRange("pulseSpiritualDamage", 54.0D, 0.0D, Double.MAX_VALUE);
            builder.pop();

            // Beam has a range and a cooldown but no chance key. Its cooldown is 90 ticks (4.5 s).
            builder.push("beam");
            this.beamRange = builder.defineInRange("beamRange", 48.0D, 0.0D, Double.MAX_VALUE);
            this.beamCooldownTicks = builder.defineInRange("beamCooldownTicks", 90, 0, Integer.MAX_VALUE);
            this.beamCircleYOffset = builder.defineInRange("beamCircleYOffset", 1.2D, 0.0D, Double.MAX_VALUE);
            this.beamCircleRadius = builder.defineInRange("beamCircleRadius", 3.0D, 0.0D, Double.MAX_VALUE);
            this.beamCircleLifeTicks = builder.defineInRange("beamCircleLifeTicks", 20, 0, Integer.MAX_VALUE);
            // Two status groups last 55 ticks each, with amplifiers 3 and 1.
            this.beamMovementTicks = builder.defineInRange("beamMovementTicks", 55, 0, Integer.MAX_VALUE);
            this.beamMovementAmplifier = builder.defineInRange("beamMovementAmplifier", 3, 0, Integer.MAX_VALUE);
            this.beamOppressionTicks = builder.defineInRange("beamOppressionTicks", 55, 0, Integer.MAX_VALUE);
            this.beamOppressionAmplifier = builder.defineInRange("beamOppressionAmplifier", 1, 0, Integer.MAX_VALUE);
            // Bypass 1.9 with damage 1500 and spiritual 150, again a 10:1 ratio.
            this.beamBarrierBypass = builder.defineInRange("beamBarrierBypass", 1.9D, 0.0D, Double.MAX_VALUE);
            this.beamResistanceBypass = builder.defineInRange("beamResistanceBypass", 1.9D, 0.0D, Double.MAX_VALUE);
            this.beamDamage = builder.defineInRange("beamDamage", 1500.0D, 0.0D, Double.MAX_VALUE);
            this.beamSpiritualDamage = builder.defineInRange("beamSpiritualDamage", 150.0D, 0.0D, Double.MAX_VALUE);
            builder.pop();

            // Cage has a 42-block range, a 0.17 chance and a 145-tick (7.25 s) cooldown.
            builder.push("cage");
            this.cageRange = builder.defineInRange("cageRange", 42.0D, 0.0D, Double.MAX_VALUE);
            this.cageChance = builder.defineInRange("cageChance", 0.17D, 0.0D, Double.MAX_VALUE);
            this.cageCooldownTicks = builder.defineInRange("cageCooldownTicks", 145, 0, Integer.MAX_VALUE);
            // The visual values are a radius of 4.8, 4 rings and a 12-degree step. 360 / 12 is 30
            // steps per full turn.
            this.cageVisualRadius = builder.defineInRange("cageVisualRadius", 4.8D, 0.0D, Double.MAX_VALUE);
            this.cageVisualRings = builder.defineInRange("cageVisualRings", 4, 0, Integer.MAX_VALUE);
            this.cageVisualStepDegrees = builder.defineInRange("cageVisualStepDegrees", 12, 0, Integer.MAX_VALUE);
            // Three status groups default to 80, 80 and 70 ticks with amplifiers 0, 2 and 2.
            this.cageSpatialTicks = builder.defineInRange("cageSpatialTicks", 80, 0, Integer.MAX_VALUE);
            this.cageSpatialAmplifier = builder.defineInRange("cageSpatialAmplifier", 0, 0, Integer.MAX_VALUE);
            this.cageMovementTicks = builder.defineInRange("cageMovementTicks", 80, 0, Integer.MAX_VALUE);
            this.cageMovementAmplifier = builder.defineInRange("cageMovementAmplifier", 2, 0, Integer.MAX_VALUE);
            this.cageAntiSkillTicks = builder.defineInRange("cageAntiSkillTicks", 70, 0, Integer.MAX_VALUE);
            this.cageAntiSkillAmplifier = builder.defineInRange("cageAntiSkillAmplifier", 2, 0, Integer.MAX_VALUE);
            // Bypass 1.7 with damage 720 and spiritual 86.
            this.cageBarrierBypass = builder.defineInRange("cageBarrierBypass", 1.7D, 0.0D, Double.MAX_VALUE);
            this.cageResistanceBypass = builder.defineInRange("cageResistanceBypass", 1.7D, 0.0D, Double.MAX_VALUE);
            this.cageDamage = builder.defineInRange("cageDamage", 720.0D, 0.0D, Double.MAX_VALUE);
            this.cageSpiritualDamage = builder.defineInRange("cageSpiritualDamage", 86.0D, 0.0D, Double.MAX_VALUE);
            builder.pop();

            // 0.60 of the default 8500 max health is 5100. The cast range defaults to 70 blocks.
            builder.push("apocalypse");
            this.apocalypseHealthPercent = builder.defineInRange("apocalypseHealthPercent", 0.60D, 0.0D, Double.MAX_VALUE);
            this.apocalypseRange = builder.defineInRange("apocalypseRange", 70.0D, 0.0D, Double.MAX_VALUE);
            // The pillar count bounds default to 10 and 20. Each is checked on its own range from
            // 0 up.
            this.apocalypseMinPillars = builder.defineInRange("apocalypseMinPillars", 10, 0, Integer.MAX_VALUE);
            this.apocalypseMaxPillars = builder.defineInRange("apocalypseMaxPillars", 20, 0, Integer.MAX_VALUE);
            // The ring radius is 12 and the circle radius 7; the circle lives 60 ticks (3 s).
            this.apocalypseRingRadius = builder.defineInRange("apocalypseRingRadius", 12.0D, 0.0D, Double.MAX_VALUE);
            this.apocalypseCircleRadius = builder.defineInRange("apocalypseCircleRadius", 7.0D, 0.0D, Double.MAX_VALUE);
            this.apocalypseCircleLifeTicks = builder.defineInRange("apocalypseCircleLifeTicks", 60, 0, Integer.MAX_VALUE);
            // Pillars default to size 3, height 50, life 260 ticks (13 s) and damage 360. The
            // center is larger: size 4, height 60, damage 470.
            this.apocalypsePillarSize = builder.defineInRange("apocalypsePillarSize", 3.0D, 0.0D, Double.MAX_VALUE);
            this.apocalypsePillarHeight = builder.defineInRange("apocalypsePillarHeight", 50.0D, 0.0D, Double.MAX_VALUE);
            this.apocalypsePillarLifeTicks = builder.defineInRange("apocalypsePillarLifeTicks", 260, 0, Integer.MAX_VALUE);
            this.apocalypsePillarDamage = builder.defineInRange("apocalypsePillarDamage", 360.0D, 0.0D, Double.MAX_VALUE);
            this.apocalypseCenterSize = builder.defineInRange("apocalypseCenterSize", 4.0D, 0.0D, Double.MAX_VALUE);
            this.apocalypseCenterHeight = builder.defineInRange("apocalypseCenterHeight", 60.0D, 0.0D, Double.MAX_VALUE);
            this.apocalypseCenterDamage = builder.defineInRange("apocalypseCenterDamage", 470.0D, 0.0D, Double.MAX_VALUE);
            // Target effects last 50 ticks each; the movement amplifier defaults to 7 and the
            // spatial amplifier to 1.
            this.apocalypseTargetMovementTicks = builder.defineInRange("apocalypseTargetMovementTicks", 50, 0, Integer.MAX_VALUE);
            this.apocalypseTargetMovementAmplifier = builder.defineInRange("apocalypseTargetMovementAmplifier", 7, 0, Integer.MAX_VALUE);
            this.apocalypseTargetSpatialTicks = builder.defineInRange("apocalypseTargetSpatialTicks", 50, 0, Integer.MAX_VALUE);
            this.apocalypseTargetSpatialAmplifier = builder.defineInRange("apocalypseTargetSpatialAmplifier", 1, 0, Integer.MAX_VALUE);
            builder.pop();

            // 0.32 of 8500 is 2720, below apocalypse's 5100. The cast range is 90 blocks, and the
            // lockout default of 9999 ticks matches finalMoveLockoutTicks.
            builder.push("sun_judgement");
            this.sunJudgementHealthPercent = builder.defineInRange("sunJudgementHealthPercent", 0.32D, 0.0D, Double.MAX_VALUE);
            this.sunJudgementCastRange = builder.defineInRange("sunJudgementCastRange", 90.0D, 0.0D, Double.MAX_VALUE);
            this.sunJudgementLockoutTicks = builder.defineInRange("sunJudgementLockoutTicks", 9999, 0, Integer.MAX_VALUE);
            // Damage 10000 and spiritual damage 16005 are the largest defaults in this class. The
            // radius is 20 blocks and the duration 90 ticks (4.5 s).
            this.sunJudgementRadius = builder.defineInRange("sunJudgementRadius", 20.0D, 0.0D, Double.MAX_VALUE);
            this.sunJudgementDamage = builder.defineInRange("sunJudgementDamage", 10000.0D, 0.0D, Double.MAX_VALUE);
            this.sunJudgementSpiritualDamage = builder.defineInRange("sunJudgementSpiritualDamage", 16005.0D, 0.0D, Double.MAX_VALUE);
            this.sunJudgementDurationTicks = builder.defineInRange("sunJudgementDurationTicks", 90, 0, Integer.MAX_VALUE);
            // Circle radius 8 with a 60-tick life; the sun offset is 26 blocks, the same number as
            // the integer ray visual height below.
            this.sunJudgementCircleRadius = builder.defineInRange("sunJudgementCircleRadius", 8.0D, 0.0D, Double.MAX_VALUE);
            this.sunJudgementCircleLifeTicks = builder.defineInRange("sunJudgementCircleLifeTicks", 60, 0, Integer.MAX_VALUE);
            this.sunJudgementSunYOffset = builder.defineInRange("sunJudgementSunYOffset", 26.0D, 0.0D, Double.MAX_VALUE);
            // Ray counts grow 2, 3, 4 across the initial, second and final stages. The stage tick
            // defaults of 45 and 20 are both shorter than the 90-tick duration.
            this.sunJudgementInitialRays = builder.defineInRange("sunJudgementInitialRays", 2, 0, Integer.MAX_VALUE);
            this.sunJudgementSecondStageTicks = builder.defineInRange("sunJudgementSecondStageTicks", 45, 0, Integer.MAX_VALUE);
            this.sunJudgementSecondStageRays = builder.defineInRange("sunJudgementSecondStageRays", 3, 0, Integer.MAX_VALUE);
            this.sunJudgementFinalStageTicks = builder.defineInRange("sunJudgementFinalStageTicks", 20, 0, Integer.MAX_VALUE);
            this.sunJudgementFinalStageRays = builder.defineInRange("sunJudgementFinalStageRays", 4, 0, Integer.MAX_VALUE);
            this.sunJudgementRayVisualHeight = builder.defineInRange("sunJudgementRayVisualHeight", 26, 0, Integer.MAX_VALUE);
            // The ray hit box defaults to radius 2.3, depth 2 and height 10.
            this.sunJudgementRayHitRadius = builder.defineInRange("sunJudgementRayHitRadius", 2.3D, 0.0D, Double.MAX_VALUE);
            this.sunJudgementRayHitDepth = builder.defineInRange("sunJudgementRayHitDepth", 2.0D, 0.0D, Double.MAX_VALUE);
            this.sunJudgementRayHitHeight = builder.defineInRange("sunJudgementRayHitHeight", 10.0D, 0.0D, Double.MAX_VALUE);
            // Bypass 2.1 and 2.0. Two status groups last 45 ticks each with amplifiers 2 and 1.
            this.sunJudgementBarrierBypass = builder.defineInRange("sunJudgementBarrierBypass", 2.1D, 0.0D, Double.MAX_VALUE);
            this.sunJudgementResistanceBypass = builder.defineInRange("sunJudgementResistanceBypass", 2.0D, 0.0D, Double.MAX_VALUE);
            this.sunJudgementAntiSkillTicks = builder.defineInRange("sunJudgementAntiSkillTicks", 45, 0, Integer.MAX_VALUE);
            this.sunJudgementAntiSkillAmplifier = builder.defineInRange("sunJudgementAntiSkillAmplifier", 2, 0, Integer.MAX_VALUE);
            this.sunJudgementOppressionTicks = builder.defineInRange("sunJudgementOppressionTicks", 45, 0, Integer.MAX_VALUE);
            this.sunJudgementOppressionAmplifier = builder.defineInRange("sunJudgementOppressionAmplifier", 1, 0, Integer.MAX_VALUE);
            builder.pop();
        }
    }

    /**
     * Awakened feldway values. The constructor never pushes, so every key sits directly in the
     * awakened_feldway table in define order, with no sub-tables and no spec comments. Most lower
     * bounds are 0 and most upper bounds are the type's maximum. The exceptions are a lower bound
     * of 1 on max health and the targeting interval, caps of 1 on knockback, the rare chance and
     * the survival ratios, and a negative lower bound on axisFloorOffset.
     */
    public static final class AwakenedFeldwayConfig {
        /**
         * Flags, XP and movement control values, prefixed awakened in both field and key.
         */
        public final ModConfigSpec.BooleanValue awakenedPersistent;
        public final ModConfigSpec.BooleanValue awakenedNoGravity;
        public final ModConfigSpec.BooleanValue awakenedBossBarDarkenScreen;
        public final ModConfigSpec.BooleanValue awakenedBossBarPlayMusic;
        public final ModConfigSpec.IntValue awakenedXpReward;
        public final ModConfigSpec.IntValue awakenedFlyingMoveControlTurn;
        public final ModConfigSpec.DoubleValue awakenedLookAtPlayerRange;

        /**
         * Attribute and regeneration values, also prefixed awakened.
         */
        public final ModConfigSpec.DoubleValue awakenedMaxHealth;
        public final ModConfigSpec.DoubleValue awakenedArmor;
        public final ModConfigSpec.DoubleValue awakenedArmorToughness;
        public final ModConfigSpec.DoubleValue awakenedKnockbackResistance;
        public final ModConfigSpec.DoubleValue awakenedMovementSpeed;
        public final ModConfigSpec.DoubleValue awakenedFlyingSpeed;
        public final ModConfigSpec.DoubleValue awakenedAttackDamage;
        public final ModConfigSpec.DoubleValue awakenedFollowRange;
        public final ModConfigSpec.DoubleValue awakenedPresenceSense;
        public final ModConfigSpec.DoubleValue awakenedPresenceSenseRadius;
        public final ModConfigSpec.DoubleValue awakenedSpiritualHealthRegeneration;
        public final ModConfigSpec.DoubleValue awakenedAuraRegenMultiplier;
        public final ModConfigSpec.DoubleValue awakenedMagiculeRegenMultiplier;

        /**
         * Targeting interval and reach, plus two reveal flags.
         */
        public final ModConfigSpec.IntValue targetingTickInterval;
        public final ModConfigSpec.DoubleValue targetingMinRange;
        public final ModConfigSpec.DoubleValue targetingVerticalInflate;
        public final ModConfigSpec.BooleanValue revealPresenceConcealment;
        public final ModConfigSpec.BooleanValue revealShadowStep;

        /**
         * A forced-combat tick count, seven integer weights and one chance.
         */
        public final ModConfigSpec.IntValue blackHoleForceCombatTicks;
        public final ModConfigSpec.IntValue weightImperialHaloShot;
        public final ModConfigSpec.IntValue weightLightningShot;
        public final ModConfigSpec.IntValue weightMirageExecution;
        public final ModConfigSpec.IntValue weightChronoJudgementClock;
        public final ModConfigSpec.IntValue weightSeraphicGuillotine;
        public final ModConfigSpec.IntValue weightAvatarOblivion;
        public final ModConfigSpec.IntValue weightAxisJudgment;
        public final ModConfigSpec.DoubleValue blackHoleRareChance;

        /**
         * Hover height limits and step sizes, plus three movement speeds.
         */
        public final ModConfigSpec.DoubleValue hoverHeight;
        public final ModConfigSpec.DoubleValue hoverTargetHighBreakHeight;
        public final ModConfigSpec.DoubleValue hoverLowLimit;
        public final ModConfigSpec.DoubleValue hoverHighLimit;
        public final ModConfigSpec.DoubleValue hoverHighTargetBonus;
        public final ModConfigSpec.DoubleValue hoverAboveTargetWhenHigh;
        public final ModConfigSpec.DoubleValue hoverTooHighDescentStart;
        public final ModConfigSpec.DoubleValue hoverTooLowRiseStart;
        public final ModConfigSpec.DoubleValue hoverMaxDownStep;
        public final ModConfigSpec.DoubleValue hoverMaxUpStep;
        public final ModConfigSpec.DoubleValue hoverHighTargetMaxUpStep;
        public final ModConfigSpec.DoubleValue movementFarSpeed;
        public final ModConfigSpec.DoubleValue movementMidSpeed;
        public final ModConfigSpec.DoubleValue movementNearSpeed;

        /**
         * Survival ratios and energy floors.
         */
        public final ModConfigSpec.DoubleValue trueDeathHpPercent;
        public final ModConfigSpec.DoubleValue trueDeathGateBuffer;
        public final ModConfigSpec.DoubleValue maxDamagePerSecondPercent;
        public final ModConfigSpec.DoubleValue maxDamagePerHitPercent;
        public final ModConfigSpec.DoubleValue emergencyDamagePercent;
        public final ModConfigSpec.DoubleValue safeguardRecoverPercent;
        public final ModConfigSpec.DoubleValue minimumAura;
        public final ModConfigSpec.DoubleValue minimumMagicule;
        public final ModConfigSpec.DoubleValue minimumSpiritualHealth;
        public final ModConfigSpec.DoubleValue minimumSpiritualHealthMaxHealthMultiplier;

        /**
         * Imperial timing, range, ring and damage values.
         */
        public final ModConfigSpec.IntValue imperialEndTick;
        public final ModConfigSpec.IntValue imperialCooldownTicks;
        public final ModConfigSpec.IntValue imperialFirstFireTick;
        public final ModConfigSpec.IntValue imperialFireInterval;
        public final ModConfigSpec.IntValue imperialMissileStagger;
        public final ModConfigSpec.IntValue imperialMissileLife;
        public final ModConfigSpec.IntValue imperialClientDuration;
        public final ModConfigSpec.DoubleValue imperialWatchRange;
        public final ModConfigSpec.DoubleValue imperialHitRadius;
        public final ModConfigSpec.DoubleValue imperialGrazeRadius;
        public final ModConfigSpec.IntValue imperialMinRings;
        public final ModConfigSpec.IntValue imperialExtraRings;
        public final ModConfigSpec.DoubleValue imperialMissileBaseSpeed;
        public final ModConfigSpec.DoubleValue imperialMissileSpeedGain;
        public final ModConfigSpec.DoubleValue imperialMissileMaxSpeed;
        public final ModConfigSpec.DoubleValue imperialBaseDamage;
        public final ModConfigSpec.DoubleValue imperialDamagePerRing;
        public final ModConfigSpec.DoubleValue imperialBaseSpiritualDamage;
        public final ModConfigSpec.DoubleValue imperialSpiritualDamagePerRing;

        /**
         * A shared send range and the lightning values.
         */
        public final ModConfigSpec.DoubleValue combatSendRange;
        public final ModConfigSpec.DoubleValue lightningRange;
        public final ModConfigSpec.DoubleValue lightningRadius;
        public final ModConfigSpec.DoubleValue lightningDamage;
        public final ModConfigSpec.DoubleValue lightningCoreDamage;
        public final ModConfigSpec.DoubleValue lightningResistanceDegradation;
        public final ModConfigSpec.DoubleValue lightningElementDegradation;

        /**
         * Mirage clone, timing, radius and damage values.
         */
        public final ModConfigSpec.IntValue mirageCloneCount;
        public final ModConfigSpec.IntValue mirageSpawnInterval;
        public final ModConfigSpec.IntValue mirageAttackTime;
        public final ModConfigSpec.IntValue mirageFinishTime;
        public final ModConfigSpec.DoubleValue mirageRadius;
        public final ModConfigSpec.DoubleValue mirageLineRadius;
        public final ModConfigSpec.DoubleValue mirageSlashDamage;
        public final ModConfigSpec.DoubleValue mirageExecutionDamage;
        public final ModConfigSpec.DoubleValue mirageSpiritualDamage;
        public final ModConfigSpec.DoubleValue mirageResistanceDegradation;

        /**
         * Asmoday timing, black hole, cooldown and offset values.
         */
        public final ModConfigSpec.IntValue asmodaySpawnTick;
        public final ModConfigSpec.IntValue asmodayEndTick;
        public final ModConfigSpec.DoubleValue asmodayBlackHoleRadius;
        public final ModConfigSpec.IntValue asmodayBlackHoleLifeTicks;
        public final ModConfigSpec.IntValue asmodayCooldownAfterCast;
        public final ModConfigSpec.IntValue asmodayCooldownIfActive;
        public final ModConfigSpec.IntValue asmodayCooldownNoTarget;
        public final ModConfigSpec.DoubleValue asmodayForwardOffset;
        public final ModConfigSpec.DoubleValue asmodaySideOffset;
        public final ModConfigSpec.DoubleValue asmodayYOffset;

        /**
         * Axis values; each ability from here down ends with a no-target cooldown and an end
         * cooldown.
         */
        public final ModConfigSpec.IntValue axisDuration;
        public final ModConfigSpec.DoubleValue axisSendRange;
        public final ModConfigSpec.DoubleValue axisLockRadius;
        public final ModConfigSpec.DoubleValue axisWallThickness;
        public final ModConfigSpec.DoubleValue axisFloorOffset;
        public final ModConfigSpec.DoubleValue axisCeilingHeight;
        public final ModConfigSpec.DoubleValue axisSmallRadius;
        public final ModConfigSpec.DoubleValue axisCrossRadius;
        public final ModConfigSpec.DoubleValue axisFinalRadius;
        public final ModConfigSpec.DoubleValue axisSmallDamage;
        public final ModConfigSpec.DoubleValue axisCrossDamage;
        public final ModConfigSpec.DoubleValue axisFinalDamage;
        public final ModConfigSpec.DoubleValue axisSpiritualDamage;
        public final ModConfigSpec.DoubleValue axisResistanceDegradation;
        public final ModConfigSpec.DoubleValue axisLightDegradation;
        public final ModConfigSpec.IntValue axisCooldownNoTarget;
        public final ModConfigSpec.IntValue axisCooldownEnd;

        /**
         * Avatar duration, ranges, three radii, three damage tiers and degradation values.
         */
        public final ModConfigSpec.IntValue avatarDuration;
        public final ModConfigSpec.DoubleValue avatarSendRange;
        public final ModConfigSpec.DoubleValue avatarBeamRange;
        public final ModConfigSpec.DoubleValue avatarBeamRadius;
        public final ModConfigSpec.DoubleValue avatarFinalRadius;
        public final ModConfigSpec.DoubleValue avatarCoreRadius;
        public final ModConfigSpec.DoubleValue avatarBeamDamage;
        public final ModConfigSpec.DoubleValue avatarFinalDamage;
        public final ModConfigSpec.DoubleValue avatarCoreDamage;
        public final ModConfigSpec.DoubleValue avatarSpiritualDamage;
        public final ModConfigSpec.DoubleValue avatarResistanceDegradation;
        public final ModConfigSpec.DoubleValue avatarLightDegradation;
        public final ModConfigSpec.IntValue avatarCooldownNoTarget;
        public final ModConfigSpec.IntValue avatarCooldownEnd;

        /**
         * Chrono timing, ranges, radii, damage tiers and three degradation values.
         */
        public final ModConfigSpec.IntValue chronoDuration;
        public final ModConfigSpec.IntValue chronoOutStart;
        public final ModConfigSpec.IntValue chronoOutDuration;
        public final ModConfigSpec.IntValue chronoRewindDuration;
        public final ModConfigSpec.IntValue chronoBurstsPerTick;
        public final ModConfigSpec.DoubleValue chronoSendRange;
        public final ModConfigSpec.DoubleValue chronoOrbHitRadius;
        public final ModConfigSpec.DoubleValue chronoOutRange;
        public final ModConfigSpec.DoubleValue chronoExplosionRadius;
        public final ModConfigSpec.DoubleValue chronoOrbDamage;
        public final ModConfigSpec.DoubleValue chronoReverseOrbDamage;
        public final ModConfigSpec.DoubleValue chronoMidnightDamage;
        public final ModConfigSpec.DoubleValue chronoSpiritualDamage;
        public final ModConfigSpec.DoubleValue chronoResistanceDegradation;
        public final ModConfigSpec.DoubleValue chronoLightDegradation;
        public final ModConfigSpec.DoubleValue chronoSpaceDegradation;
        public final ModConfigSpec.IntValue chronoCooldownNoTarget;
        public final ModConfigSpec.IntValue chronoCooldownEnd;

        /**
         * Seraphic duration, plane size, radii, damage tiers and three degradation values.
         */
        public final ModConfigSpec.IntValue seraphicDuration;
        public final ModConfigSpec.DoubleValue seraphicSendRange;
        public final ModConfigSpec.DoubleValue seraphicPlaneHalfLength;
        public final ModConfigSpec.DoubleValue seraphicPlaneHalfHeight;
        public final ModConfigSpec.DoubleValue seraphicPlaneRadius;
        public final ModConfigSpec.DoubleValue seraphicFinalRadius;
        public final ModConfigSpec.DoubleValue seraphicMarkDamage;
        public final ModConfigSpec.DoubleValue seraphicSlashDamage;
        public final ModConfigSpec.DoubleValue seraphicFinalDamage;
        public final ModConfigSpec.DoubleValue seraphicSpiritualDamage;
        public final ModConfigSpec.DoubleValue seraphicResistanceDegradation;
        public final ModConfigSpec.DoubleValue seraphicLightDegradation;
        public final ModConfigSpec.DoubleValue seraphicSpaceDegradation;
        public final ModConfigSpec.IntValue seraphicCooldownNoTarget;
        public final ModConfigSpec.IntValue seraphicCooldownEnd;

        /**
         * Package-private, called from EntityConfig with the awakened_feldway table open. Every
         * define goes straight into that table, so key names alone must stay unique. Defining a
         * second key with the same name in this constructor would clash inside the one table.
         */
        AwakenedFeldwayConfig(ModConfigSpec.Builder builder) {
            // Defaults are all true, including boss bar screen darkening, which michael's defaults
            // leave false.
            this.awakenedPersistent = builder.define("awakenedPersistent", true);
            this.awakenedNoGravity = builder.define("awakenedNoGravity", true);
            this.awakenedBossBarDarkenScreen = builder.define("awakenedBossBarDarkenScreen", true);
            this.awakenedBossBarPlayMusic = builder.define("awakenedBossBarPlayMusic", true);
            // XP defaults to 50000, the flying turn value to 16 and the look range to 16 blocks.
            this.awakenedXpReward = builder.defineInRange("awakenedXpReward", 50000, 0, Integer.MAX_VALUE);
            this.awakenedFlyingMoveControlTurn = builder.defineInRange("awakenedFlyingMoveControlTurn", 16, 0, Integer.MAX_VALUE);
            this.awakenedLookAtPlayerRange = builder.defineInRange("awakenedLookAtPlayerRange", 16.0D, 0.0D, Double.MAX_VALUE);

            // maxHealth has a lower bound of 1 and a default of 32000. knockbackResistance is
            // capped at 1, unlike michael's.
            this.awakenedMaxHealth = builder.defineInRange("awakenedMaxHealth", 32000.0D, 1.0D, Double.MAX_VALUE);
            this.awakenedArmor = builder.defineInRange("awakenedArmor", 120.0D, 0.0D, Double.MAX_VALUE);
            this.awakenedArmorToughness = builder.defineInRange("awakenedArmorToughness", 80.0D, 0.0D, Double.MAX_VALUE);
            this.awakenedKnockbackResistance = builder.defineInRange("awakenedKnockbackResistance", 1.0D, 0.0D, 1.0D);
            this.awakenedMovementSpeed = builder.defineInRange("awakenedMovementSpeed", 0.42D, 0.0D, Double.MAX_VALUE);
            this.awakenedFlyingSpeed = builder.defineInRange("awakenedFlyingSpeed", 1.0D, 0.0D, Double.MAX_VALUE);
            this.awakenedAttackDamage = builder.defineInRange("awakenedAttackDamage", 420.0D, 0.0D, Double.MAX_VALUE);
            this.awakenedFollowRange = builder.defineInRange("awakenedFollowRange", 160.0D, 0.0D, Double.MAX_VALUE);
            // Presence sense defaults to 10 with a 160-block radius, equal to the follow range
            // default.
            this.awakenedPresenceSense = builder.defineInRange("awakenedPresenceSense", 10.0D, 0.0D, Double.MAX_VALUE);
            this.awakenedPresenceSenseRadius = builder.defineInRange("awakenedPresenceSenseRadius", 160.0D, 0.0D, Double.MAX_VALUE);
            // Spiritual health regeneration defaults to 250. The aura and magicule regeneration
            // multipliers both default to 20.
            this.awakenedSpiritualHealthRegeneration = builder.defineInRange("awakenedSpiritualHealthRegeneration", 250.0D, 0.0D, Double.MAX_VALUE);
            this.awakenedAuraRegenMultiplier = builder.defineInRange("awakenedAuraRegenMultiplier", 20.0D, 0.0D, Double.MAX_VALUE);
            this.awakenedMagiculeRegenMultiplier = builder.defineInRange("awakenedMagiculeRegenMultiplier", 20.0D, 0.0D, Double.MAX_VALUE);

            // The interval has a minimum of 1 tick; the default is 8. Both the minimum range and
            // the vertical inflate default to 48 blocks.
            this.targetingTickInterval = builder.defineInRange("targetingTickInterval", 8, 1, Integer.MAX_VALUE);
            this.targetingMinRange = builder.defineInRange("targetingMinRange", 48.0D, 0.0D, Double.MAX_VALUE);
            this.targetingVerticalInflate = builder.defineInRange("targetingVerticalInflate", 48.0D, 0.0D, Double.MAX_VALUE);
            // Both reveal flags default to true.
            this.revealPresenceConcealment = builder.define("revealPresenceConcealment", true);
            this.revealShadowStep = builder.define("revealShadowStep", true);

            // 1600 ticks is 80 seconds.
            this.blackHoleForceCombatTicks = builder.defineInRange("blackHoleForceCombatTicks", 1600, 0, Integer.MAX_VALUE);
            // The seven weight defaults sum to 100: 35 + 27 + 24 + 4 + 4 + 3 + 3. Each weight may
            // be set to 0.
            this.weightImperialHaloShot = builder.defineInRange("weightImperialHaloShot", 35, 0, Integer.MAX_VALUE);
            this.weightLightningShot = builder.defineInRange("weightLightningShot", 27, 0, Integer.MAX_VALUE);
            this.weightMirageExecution = builder.defineInRange("weightMirageExecution", 24, 0, Integer.MAX_VALUE);
            this.weightChronoJudgementClock = builder.defineInRange("weightChronoJudgementClock", 4, 0, Integer.MAX_VALUE);
            this.weightSeraphicGuillotine = builder.defineInRange("weightSeraphicGuillotine", 4, 0, Integer.MAX_VALUE);
            this.weightAvatarOblivion = builder.defineInRange("weightAvatarOblivion", 3, 0, Integer.MAX_VALUE);
            this.weightAxisJudgment = builder.defineInRange("weightAxisJudgment", 3, 0, Integer.MAX_VALUE);
            // A probability from 0 to 1 with a default of 0.01.
            this.blackHoleRareChance = builder.defineInRange("blackHoleRareChance", 0.01D, 0.0D, 1.0D);

            // The hover height of 30 sits between the low and high limits of 25 and 35. The
            // high-target break and too-high descent values both default to 42, and the too-low
            // rise value to 22.
            this.hoverHeight = builder.defineInRange("hoverHeight", 30.0D, 0.0D, Double.MAX_VALUE);
            this.hoverTargetHighBreakHeight = builder.defineInRange("hoverTargetHighBreakHeight", 42.0D, 0.0D, Double.MAX_VALUE);
            this.hoverLowLimit = builder.defineInRange("hoverLowLimit", 25.0D, 0.0D, Double.MAX_VALUE);
            this.hoverHighLimit = builder.defineInRange("hoverHighLimit", 35.0D, 0.0D, Double.MAX_VALUE);
            // The high-target bonus is 18 and the above-target height 8.
            this.hoverHighTargetBonus = builder.defineInRange("hoverHighTargetBonus", 18.0D, 0.0D, Double.MAX_VALUE);
            this.hoverAboveTargetWhenHigh = builder.defineInRange("hoverAboveTargetWhenHigh", 8.0D, 0.0D, Double.MAX_VALUE);
            this.hoverTooHighDescentStart = builder.defineInRange("hoverTooHighDescentStart", 42.0D, 0.0D, Double.MAX_VALUE);
            this.hoverTooLowRiseStart = builder.defineInRange("hoverTooLowRiseStart", 22.0D, 0.0D, Double.MAX_VALUE);
            // Downward steps default to 1.45, upward to 0.90, and upward for a high target back to
            // 1.45.
            this.hoverMaxDownStep = builder.defineInRange("hoverMaxDownStep", 1.45D, 0.0D, Double.MAX_VALUE);
            this.hoverMaxUpStep = builder.defineInRange("hoverMaxUpStep", 0.90D, 0.0D, Double.MAX_VALUE);
            this.hoverHighTargetMaxUpStep = builder.defineInRange("hoverHighTargetMaxUpStep", 1.45D, 0.0D, Double.MAX_VALUE);
            // The three speeds fall from far (2.20) to mid (1.85) to near (1.35).
            this.movementFarSpeed = builder.defineInRange("movementFarSpeed", 2.20D, 0.0D, Double.MAX_VALUE);
            this.movementMidSpeed = builder.defineInRange("movementMidSpeed", 1.85D, 0.0D, Double.MAX_VALUE);
            this.movementNearSpeed = builder.defineInRange("movementNearSpeed", 1.35D, 0.0D, Double.MAX_VALUE);

            // At 32000 max health, 0.03 is 960 health for the true-death ratio and also 960 per
            // window for the per-second ratio. The per-hit and emergency ratios of 0.0075 are each
            // 240.
            this.trueDeathHpPercent = builder.defineInRange("trueDeathHpPercent", 0.03D, 0.0D, 1.0D);
            // Bounded only below, at 0, unlike the ratios around it, which stop at 1.
            this.trueDeathGateBuffer = builder.defineInRange("trueDeathGateBuffer", 1.0D, 0.0D, Double.MAX_VALUE);
            this.maxDamagePerSecondPercent = builder.defineInRange("maxDamagePerSecondPercent", 0.03D, 0.0D, 1.0D);
            this.maxDamagePerHitPercent = builder.defineInRange("maxDamagePerHitPercent", 0.0075D, 0.0D, 1.0D);
            this.emergencyDamagePercent = builder.defineInRange("emergencyDamagePercent", 0.0075D, 0.0D, 1.0D);
            // 0.16 of 32000 is 5120.
            this.safeguardRecoverPercent = builder.defineInRange("safeguardRecoverPercent", 0.16D, 0.0D, 1.0D);
            // Aura and magicule floors share the default 2,500,000.
            this.minimumAura = builder.defineInRange("minimumAura", 2500000.0D, 0.0D, Double.MAX_VALUE);
            this.minimumMagicule = builder.defineInRange("minimumMagicule", 2500000.0D, 0.0D, Double.MAX_VALUE);
            // The floor of 2,500,000,000 compares with 100000 × 32000 = 3,200,000,000 from the
            // multiplier at the default max health.
            this.minimumSpiritualHealth = builder.defineInRange("minimumSpiritualHealth", 2500000000.0D, 0.0D, Double.MAX_VALUE);
            this.minimumSpiritualHealthMaxHealthMultiplier = builder.defineInRange("minimumSpiritualHealthMaxHealthMultiplier", 100000.0D, 0.0D, Double.MAX_VALUE);

            // The end tick is 128, the cooldown 3 ticks, the first fire tick 1 and the fire
            // interval 9. Missiles stagger by 5 and live 74 ticks, and the client duration of 132
            // ticks exceeds the end tick by 4.
            this.imperialEndTick = builder.defineInRange("imperialEndTick", 128, 0, Integer.MAX_VALUE);
            this.imperialCooldownTicks = builder.defineInRange("imperialCooldownTicks", 3, 0, Integer.MAX_VALUE);
            this.imperialFirstFireTick = builder.defineInRange("imperialFirstFireTick", 1, 0, Integer.MAX_VALUE);
            this.imperialFireInterval = builder.defineInRange("imperialFireInterval", 9, 0, Integer.MAX_VALUE);
            this.imperialMissileStagger = builder.defineInRange("imperialMissileStagger", 5, 0, Integer.MAX_VALUE);
            this.imperialMissileLife = builder.defineInRange("imperialMissileLife", 74, 0, Integer.MAX_VALUE);
            this.imperialClientDuration = builder.defineInRange("imperialClientDuration", 132, 0, Integer.MAX_VALUE);
            // The watch range is 180 blocks. The hit radius of 0.31 is smaller than the graze
            // radius of 0.82.
            this.imperialWatchRange = builder.defineInRange("imperialWatchRange", 180.0D, 0.0D, Double.MAX_VALUE);
            this.imperialHitRadius = builder.defineInRange("imperialHitRadius", 0.31D, 0.0D, Double.MAX_VALUE);
            this.imperialGrazeRadius = builder.defineInRange("imperialGrazeRadius", 0.82D, 0.0D, Double.MAX_VALUE);
            // The minimum ring count is 5 with 5 extra. Read as a minimum plus up to that many
            // extra, that spans 5 to 10.
            this.imperialMinRings = builder.defineInRange("imperialMinRings", 5, 0, Integer.MAX_VALUE);
            this.imperialExtraRings = builder.defineInRange("imperialExtraRings", 5, 0, Integer.MAX_VALUE);
            // From the base speed of 0.66 to the cap of 1.72 is a gap of 1.06, about 41 increments
            // of the 0.026 gain.
            this.imperialMissileBaseSpeed = builder.defineInRange("imperialMissileBaseSpeed", 0.66D, 0.0D, Double.MAX_VALUE);
            this.imperialMissileSpeedGain = builder.defineInRange("imperialMissileSpeedGain", 0.026D, 0.0D, Double.MAX_VALUE);
            this.imperialMissileMaxSpeed = builder.defineInRange("imperialMissileMaxSpeed", 1.72D, 0.0D, Double.MAX_VALUE);
            // Damage defaults are 82 base plus 13 per ring, and 32 base plus 5 per ring for
            // spiritual. Read as base plus per-ring, ten rings give 82 + 130 = 212 and 32 + 50 =
            // 82.
            this.imperialBaseDamage = builder.defineInRange("imperialBaseDamage", 82.0D, 0.0D, Double.MAX_VALUE);
            this.imperialDamagePerRing = builder.defineInRange("imperialDamagePerRing", 13.0D, 0.0D, Double.MAX_VALUE);
            this.imperialBaseSpiritualDamage = builder.defineInRange("imperialBaseSpiritualDamage", 32.0D, 0.0D, Double.MAX_VALUE);
            this.imperialSpiritualDamagePerRing = builder.defineInRange("imperialSpiritualDamagePerRing", 5.0D, 0.0D, Double.MAX_VALUE);

            // The 180-block send range matches imperialWatchRange. The lightning range is 145
            // blocks.
            this.combatSendRange = builder.defineInRange("combatSendRange", 180.0D, 0.0D, Double.MAX_VALUE);
            this.lightningRange = builder.defineInRange("lightningRange", 145.0D, 0.0D, Double.MAX_VALUE);
            // The lightning radius is 4.25. The core damage of 10800 exceeds the normal 8200, and
            // both degradation values are 1.25.
            this.lightningRadius = builder.defineInRange("lightningRadius", 4.25D, 0.0D, Double.MAX_VALUE);
            this.lightningDamage = builder.defineInRange("lightningDamage", 8200.0D, 0.0D, Double.MAX_VALUE);
            this.lightningCoreDamage = builder.defineInRange("lightningCoreDamage", 10800.0D, 0.0D, Double.MAX_VALUE);
            this.lightningResistanceDegradation = builder.defineInRange("lightningResistanceDegradation", 1.25D, 0.0D, Double.MAX_VALUE);
            this.lightningElementDegradation = builder.defineInRange("lightningElementDegradation", 1.25D, 0.0D, Double.MAX_VALUE);

            // Ten clones spawn 4 ticks apart in the defaults; ten intervals of 4 is 40 ticks. The
            // attack time is 78 and the finish time 104.
            this.mirageCloneCount = builder.defineInRange("mirageCloneCount", 10, 0, Integer.MAX_VALUE);
            this.mirageSpawnInterval = builder.defineInRange("mirageSpawnInterval", 4, 0, Integer.MAX_VALUE);
            this.mirageAttackTime = builder.defineInRange("mirageAttackTime", 78, 0, Integer.MAX_VALUE);
            this.mirageFinishTime = builder.defineInRange("mirageFinishTime", 104, 0, Integer.MAX_VALUE);
            // The 34-block radius and the 4.45 line radius bound the mirage area.
            this.mirageRadius = builder.defineInRange("mirageRadius", 34.0D, 0.0D, Double.MAX_VALUE);
            this.mirageLineRadius = builder.defineInRange("mirageLineRadius", 4.45D, 0.0D, Double.MAX_VALUE);
            // Slash 7100, execution 13500, spiritual 3600 and degradation 1.15.
            this.mirageSlashDamage = builder.defineInRange("mirageSlashDamage", 7100.0D, 0.0D, Double.MAX_VALUE);
            this.mirageExecutionDamage = builder.defineInRange("mirageExecutionDamage", 13500.0D, 0.0D, Double.MAX_VALUE);
            this.mirageSpiritualDamage = builder.defineInRange("mirageSpiritualDamage", 3600.0D, 0.0D, Double.MAX_VALUE);
            this.mirageResistanceDegradation = builder.defineInRange("mirageResistanceDegradation", 1.15D, 0.0D, Double.MAX_VALUE);

            // The spawn tick of 18 comes before the end tick of 24.
            this.asmodaySpawnTick = builder.defineInRange("asmodaySpawnTick", 18, 0, Integer.MAX_VALUE);
            this.asmodayEndTick = builder.defineInRange("asmodayEndTick", 24, 0, Integer.MAX_VALUE);
            // The black hole radius is 130 blocks with a life of 1000 ticks (50 s).
            this.asmodayBlackHoleRadius = builder.defineInRange("asmodayBlackHoleRadius", 130.0D, 0.0D, Double.MAX_VALUE);
            this.asmodayBlackHoleLifeTicks = builder.defineInRange("asmodayBlackHoleLifeTicks", 1000, 0, Integer.MAX_VALUE);
            // Cooldowns are 120 after a cast, 40 while one is active and 20 with no target.
            this.asmodayCooldownAfterCast = builder.defineInRange("asmodayCooldownAfterCast", 120, 0, Integer.MAX_VALUE);
            this.asmodayCooldownIfActive = builder.defineInRange("asmodayCooldownIfActive", 40, 0, Integer.MAX_VALUE);
            this.asmodayCooldownNoTarget = builder.defineInRange("asmodayCooldownNoTarget", 20, 0, Integer.MAX_VALUE);
            // Offsets of 72 forward, 52 sideways and 28 up, all limited to zero or positive
            // values.
            this.asmodayForwardOffset = builder.defineInRange("asmodayForwardOffset", 72.0D, 0.0D, Double.MAX_VALUE);
            this.asmodaySideOffset = builder.defineInRange("asmodaySideOffset", 52.0D, 0.0D, Double.MAX_VALUE);
            this.asmodayYOffset = builder.defineInRange("asmodayYOffset", 28.0D, 0.0D, Double.MAX_VALUE);

            // The duration is 156 ticks (7.8 s), the send range 230 and the lock radius 28.
            this.axisDuration = builder.defineInRange("axisDuration", 156, 0, Integer.MAX_VALUE);
            this.axisSendRange = builder.defineInRange("axisSendRange", 230.0D, 0.0D, Double.MAX_VALUE);
            this.axisLockRadius = builder.defineInRange("axisLockRadius", 28.0D, 0.0D, Double.MAX_VALUE);
            this.axisWallThickness = builder.defineInRange("axisWallThickness", 3.6D, 0.0D, Double.MAX_VALUE);
            // The only key in this class with a negative lower bound (-4096); the default is
            // -0.35.
            this.axisFloorOffset = builder.defineInRange("axisFloorOffset", -0.35D, -4096.0D, Double.MAX_VALUE);
            // The ceiling height is 36 blocks and the wall thickness above is 3.6.
            this.axisCeilingHeight = builder.defineInRange("axisCeilingHeight", 36.0D, 0.0D, Double.MAX_VALUE);
            // Radius and damage step up through small (4.15, 7800), cross (4.85, 9600) and final
            // (8.25, 18800). Spiritual damage is one value, 5000.
            this.axisSmallRadius = builder.defineInRange("axisSmallRadius", 4.15D, 0.0D, Double.MAX_VALUE);
            this.axisCrossRadius = builder.defineInRange("axisCrossRadius", 4.85D, 0.0D, Double.MAX_VALUE);
            this.axisFinalRadius = builder.defineInRange("axisFinalRadius", 8.25D, 0.0D, Double.MAX_VALUE);
            this.axisSmallDamage = builder.defineInRange("axisSmallDamage", 7800.0D, 0.0D, Double.MAX_VALUE);
            this.axisCrossDamage = builder.defineInRange("axisCrossDamage", 9600.0D, 0.0D, Double.MAX_VALUE);
            this.axisFinalDamage = builder.defineInRange("axisFinalDamage", 18800.0D, 0.0D, Double.MAX_VALUE);
            this.axisSpiritualDamage = builder.defineInRange("axisSpiritualDamage", 5000.0D, 0.0D, Double.MAX_VALUE);
            // Both degradation values are 1.45. The cooldowns are 18 with no target and 34 at the
            // end.
            this.axisResistanceDegradation = builder.defineInRange("axisResistanceDegradation", 1.45D, 0.0D, Double.MAX_VALUE);
            this.axisLightDegradation = builder.defineInRange("axisLightDegradation", 1.45D, 0.0D, Double.MAX_VALUE);
            this.axisCooldownNoTarget = builder.defineInRange("axisCooldownNoTarget", 18, 0, Integer.MAX_VALUE);
            this.axisCooldownEnd = builder.defineInRange("axisCooldownEnd", 34, 0, Integer.MAX_VALUE);

            // The duration is 132 ticks (6.6 s), the send range 280 and the beam range 185.
            this.avatarDuration = builder.defineInRange("avatarDuration", 132, 0, Integer.MAX_VALUE);
            this.avatarSendRange = builder.defineInRange("avatarSendRange", 280.0D, 0.0D, Double.MAX_VALUE);
            this.avatarBeamRange = builder.defineInRange("avatarBeamRange", 185.0D, 0.0D, Double.MAX_VALUE);
            // The beam radius is 11.5, the final radius 15.5 and the core radius 4.25. Damage
            // rises through beam 16500, final 26500 and core 36000, the highest of the three
            // despite the smallest radius.
            this.avatarBeamRadius = builder.defineInRange("avatarBeamRadius", 11.5D, 0.0D, Double.MAX_VALUE);
            this.avatarFinalRadius = builder.defineInRange("avatarFinalRadius", 15.5D, 0.0D, Double.MAX_VALUE);
            this.avatarCoreRadius = builder.defineInRange("avatarCoreRadius", 4.25D, 0.0D, Double.MAX_VALUE);
            this.avatarBeamDamage = builder.defineInRange("avatarBeamDamage", 16500.0D, 0.0D, Double.MAX_VALUE);
            this.avatarFinalDamage = builder.defineInRange("avatarFinalDamage", 26500.0D, 0.0D, Double.MAX_VALUE);
            this.avatarCoreDamage = builder.defineInRange("avatarCoreDamage", 36000.0D, 0.0D, Double.MAX_VALUE);
            // Spiritual damage is 9200 and both degradation values are 1.95. The cooldowns are 24
            // and 58.
            this.avatarSpiritualDamage = builder.defineInRange("avatarSpiritualDamage", 9200.0D, 0.0D, Double.MAX_VALUE);
            this.avatarResistanceDegradation = builder.defineInRange("avatarResistanceDegradation", 1.95D, 0.0D, Double.MAX_VALUE);
            this.avatarLightDegradation = builder.defineInRange("avatarLightDegradation", 1.95D, 0.0D, Double.MAX_VALUE);
            this.avatarCooldownNoTarget = builder.defineInRange("avatarCooldownNoTarget", 24, 0, Integer.MAX_VALUE);
            this.avatarCooldownEnd = builder.defineInRange("avatarCooldownEnd", 58, 0, Integer.MAX_VALUE);

            // 20 + 240 + 240 = 500 ticks, so with the defaults the out start, out duration and
            // rewind duration fit inside the 520-tick duration with 20 ticks to spare.
            this.chronoDuration = builder.defineInRange("chronoDuration", 520, 0, Integer.MAX_VALUE);
            this.chronoOutStart = builder.defineInRange("chronoOutStart", 20, 0, Integer.MAX_VALUE);
            this.chronoOutDuration = builder.defineInRange("chronoOutDuration", 240, 0, Integer.MAX_VALUE);
            this.chronoRewindDuration = builder.defineInRange("chronoRewindDuration", 240, 0, Integer.MAX_VALUE);
            // 18 bursts per tick by default. The send range of 320 blocks is the largest in this
            // class.
            this.chronoBurstsPerTick = builder.defineInRange("chronoBurstsPerTick", 18, 0, Integer.MAX_VALUE);
            this.chronoSendRange = builder.defineInRange("chronoSendRange", 320.0D, 0.0D, Double.MAX_VALUE);
            // The orb hit radius is 7.75, the out range 190 and the explosion radius 76.
            this.chronoOrbHitRadius = builder.defineInRange("chronoOrbHitRadius", 7.75D, 0.0D, Double.MAX_VALUE);
            this.chronoOutRange = builder.defineInRange("chronoOutRange", 190.0D, 0.0D, Double.MAX_VALUE);
            this.chronoExplosionRadius = builder.defineInRange("chronoExplosionRadius", 76.0D, 0.0D, Double.MAX_VALUE);
            // Damage rises from orb 15200 to reverse orb 24800 to midnight 64000, the largest
            // default damage in this class. Spiritual damage is 23500.
            this.chronoOrbDamage = builder.defineInRange("chronoOrbDamage", 15200.0D, 0.0D, Double.MAX_VALUE);
            this.chronoReverseOrbDamage = builder.defineInRange("chronoReverseOrbDamage", 24800.0D, 0.0D, Double.MAX_VALUE);
            this.chronoMidnightDamage = builder.defineInRange("chronoMidnightDamage", 64000.0D, 0.0D, Double.MAX_VALUE);
            this.chronoSpiritualDamage = builder.defineInRange("chronoSpiritualDamage", 23500.0D, 0.0D, Double.MAX_VALUE);
            // Resistance and light degradation are 2.25, space degradation 1.95. The cooldowns are
            // 24 and 76.
            this.chronoResistanceDegradation = builder.defineInRange("chronoResistanceDegradation", 2.25D, 0.0D, Double.MAX_VALUE);
            this.chronoLightDegradation = builder.defineInRange("chronoLightDegradation", 2.25D, 0.0D, Double.MAX_VALUE);
            this.chronoSpaceDegradation = builder.defineInRange("chronoSpaceDegradation", 1.95D, 0.0D, Double.MAX_VALUE);
            this.chronoCooldownNoTarget = builder.defineInRange("chronoCooldownNoTarget", 24, 0, Integer.MAX_VALUE);
            this.chronoCooldownEnd = builder.defineInRange("chronoCooldownEnd", 76, 0, Integer.MAX_VALUE);

            // The duration is 118 ticks (5.9 s) and the send range 260.
            this.seraphicDuration = builder.defineInRange("seraphicDuration", 118, 0, Integer.MAX_VALUE);
            this.seraphicSendRange = builder.defineInRange("seraphicSendRange", 260.0D, 0.0D, Double.MAX_VALUE);
            // The plane's half-length of 54 and half-height of 42 give a 108 by 84 span. The plane
            // radius is 5.25 and the final radius 8.75.
            this.seraphicPlaneHalfLength = builder.defineInRange("seraphicPlaneHalfLength", 54.0D, 0.0D, Double.MAX_VALUE);
            this.seraphicPlaneHalfHeight = builder.defineInRange("seraphicPlaneHalfHeight", 42.0D, 0.0D, Double.MAX_VALUE);
            this.seraphicPlaneRadius = builder.defineInRange("seraphicPlaneRadius", 5.25D, 0.0D, Double.MAX_VALUE);
            this.seraphicFinalRadius = builder.defineInRange("seraphicFinalRadius", 8.75D, 0.0D, Double.MAX_VALUE);
            // Damage steps from mark 5800 to slash 14500 to final 28500. Spiritual damage is 8900.
            this.seraphicMarkDamage = builder.defineInRange("seraphicMarkDamage", 5800.0D, 0.0D, Double.MAX_VALUE);
            this.seraphicSlashDamage = builder.defineInRange("seraphicSlashDamage", 14500.0D, 0.0D, Double.MAX_VALUE);
            this.seraphicFinalDamage = builder.defineInRange("seraphicFinalDamage", 28500.0D, 0.0D, Double.MAX_VALUE);
            this.seraphicSpiritualDamage = builder.defineInRange("seraphicSpiritualDamage", 8900.0D, 0.0D, Double.MAX_VALUE);
            // Resistance and light degradation are 1.85, space degradation 1.55. The cooldowns are
            // 22 and 48.
            this.seraphicResistanceDegradation = builder.defineInRange("seraphicResistanceDegradation", 1.85D, 0.0D, Double.MAX_VALUE);
            this.seraphicLightDegradation = builder.defineInRange("seraphicLightDegradation", 1.85D, 0.0D, Double.MAX_VALUE);
            this.seraphicSpaceDegradation = builder.defineInRange("seraphicSpaceDegradation", 1.55D, 0.0D, Double.MAX_VALUE);
            this.seraphicCooldownNoTarget = builder.defineInRange("seraphicCooldownNoTarget", 22, 0, Integer.MAX_VALUE);
            this.seraphicCooldownEnd = builder.defineInRange("seraphicCooldownEnd", 48, 0, Integer.MAX_VALUE);
        }
    }

    /**
     * Beretta values in seven tables: general, attributes, anti_one_shot, combat, movement,
     * attack_weights and damage. It is the only class here whose attribute defaults are public
     * constants, and its ranges are mostly tighter than in the other classes. Field declaration
     * groups do not match the tables: attackRange and the attack cooldowns are declared among the
     * movement fields but defined under combat.
     */
    public static final class BerettaConfig {
        /**
         * The defaults passed to defineInRange in the attributes table. Changing a constant
         * changes the default the spec writes for that key, and any other code that reads the
         * constant sees the same number.
         */
        public static final double DEFAULT_MAX_HEALTH = 48000.0D;
        public static final double DEFAULT_ARMOR = 52.0D;
        public static final double DEFAULT_ARMOR_TOUGHNESS = 34.0D;
        public static final double DEFAULT_KNOCKBACK_RESISTANCE = 1.0D;
        public static final double DEFAULT_MOVEMENT_SPEED = 0.31D;
        public static final double DEFAULT_ATTACK_DAMAGE = 480.0D;
        public static final double DEFAULT_FOLLOW_RANGE = 88.0D;
        public static final double DEFAULT_MAX_AURA = 360000.0D;
        public static final double DEFAULT_MAX_MAGICULE = 520000.0D;
        public static final double DEFAULT_MAX_SPIRITUAL_HEALTH = 260000.0D;
        public static final double DEFAULT_PRESENCE_SENSE = 5.0D;
        public static final double DEFAULT_PRESENCE_SENSE_RADIUS = 104.0D;
        public static final double DEFAULT_DARKNESS_BOOST = 6.0D;
        public static final double DEFAULT_DARKNESS_RESISTANCE = 0.78D;
        public static final double DEFAULT_EARTH_BOOST = 3.5D;
        public static final double DEFAULT_EARTH_RESISTANCE = 0.72D;
        public static final double DEFAULT_MAGIC_RESISTANCE = 0.58D;
        public static final double DEFAULT_MULTILAYER_BARRIER = 6.0D;

        /**
         * The general table: persistence, XP, arena settings, a send range for visual effects and
         * the target leash distance.
         */
        public final ModConfigSpec.BooleanValue persistent;
        public final ModConfigSpec.IntValue xpReward;
        public final ModConfigSpec.DoubleValue arenaRadius;
        public final ModConfigSpec.IntValue arenaCheckInterval;
        public final ModConfigSpec.DoubleValue vfxSendRange;
        public final ModConfigSpec.DoubleValue targetLeashDistance;

        /**
         * Attribute values whose defaults come from the DEFAULT_ constants above.
         */
        public final ModConfigSpec.DoubleValue maxHealth;
        public final ModConfigSpec.DoubleValue armor;
        public final ModConfigSpec.DoubleValue armorToughness;
        public final ModConfigSpec.DoubleValue knockbackResistance;
        public final ModConfigSpec.DoubleValue movementSpeed;
        public final ModConfigSpec.DoubleValue attackDamage;
        public final ModConfigSpec.DoubleValue followRange;
        public final ModConfigSpec.DoubleValue maxAura;
        public final ModConfigSpec.DoubleValue maxMagicule;
        public final ModConfigSpec.DoubleValue maxSpiritualHealth;
        public final ModConfigSpec.DoubleValue presenceSense;
        public final ModConfigSpec.DoubleValue presenceSenseRadius;
        public final ModConfigSpec.DoubleValue darknessBoost;
        public final ModConfigSpec.DoubleValue darknessResistance;
        public final ModConfigSpec.DoubleValue earthBoost;
        public final ModConfigSpec.DoubleValue earthResistance;
        public final ModConfigSpec.DoubleValue magicResistance;
        public final ModConfigSpec.DoubleValue multilayerBarrier;

        /**
         * anti_one_shot values: three pairs of per-second and per-hit ratios, a multiplier, the
         * emergency and recovery ratios, and four tick counts.
         */
        public final ModConfigSpec.DoubleValue trueDeathHpPercent;
        public final ModConfigSpec.DoubleValue trueDeathGateBuffer;
        public final ModConfigSpec.DoubleValue maxDamagePerSecondPercent;
        public final ModConfigSpec.DoubleValue maxDamagePerHitPercent;
        public final ModConfigSpec.DoubleValue recoveryDamagePerSecondPercent;
        public final ModConfigSpec.DoubleValue recoveryDamagePerHitPercent;
        public final ModConfigSpec.DoubleValue coreDamagePerSecondPercent;
        public final ModConfigSpec.DoubleValue coreDamagePerHitPercent;
        public final ModConfigSpec.DoubleValue coreIncomingDamageMultiplier;
        public final ModConfigSpec.DoubleValue emergencyDamagePercent;
        public final ModConfigSpec.DoubleValue safeguardRecoverPercent;
        public final ModConfigSpec.IntValue capWindowTicks;
        public final ModConfigSpec.IntValue initialAntiOneShotTicks;
        public final ModConfigSpec.IntValue setHealthAntiOneShotTicks;
        public final ModConfigSpec.IntValue safeguardAntiOneShotTicks;
        public final ModConfigSpec.DoubleValue antiOneShotDamageMultiplier;

        /**
         * Distances, speeds and tick counts for movement, plus the combat timing values.
         */
        public final ModConfigSpec.DoubleValue attackRange;
        public final ModConfigSpec.DoubleValue approachStartDistance;
        public final ModConfigSpec.DoubleValue retreatDistance;
        public final ModConfigSpec.DoubleValue orbitMinRadius;
        public final ModConfigSpec.DoubleValue orbitMaxRadius;
        public final ModConfigSpec.DoubleValue approachSpeed;
        public final ModConfigSpec.DoubleValue orbitSpeed;
        public final ModConfigSpec.DoubleValue retreatSpeed;
        public final ModConfigSpec.DoubleValue evasiveSpeed;
        public final ModConfigSpec.DoubleValue projectileDodgeScanRadius;
        public final ModConfigSpec.IntValue preCastMovementLockTicks;
        public final ModConfigSpec.IntValue hitEvasiveTicksMin;
        public final ModConfigSpec.IntValue hitEvasiveTicksMax;
        public final ModConfigSpec.IntValue tacticalRepathMinTicks;
        public final ModConfigSpec.IntValue tacticalRepathMaxTicks;
        public final ModConfigSpec.IntValue minimumAttackCooldown;
        public final ModConfigSpec.IntValue maximumAttackCooldown;
        public final ModConfigSpec.IntValue coreAttacksBeforeExpose;
        public final ModConfigSpec.IntValue coreExposeDelay;
        public final ModConfigSpec.IntValue coreExposeDuration;

        /**
         * Nine integer weights, one per attack.
         */
        public final ModConfigSpec.IntValue lowLaserWeight;
        public final ModConfigSpec.IntValue orbCascadeWeight;
        public final ModConfigSpec.IntValue darknessCannonWeight;
        public final ModConfigSpec.IntValue mineralEruptionWeight;
        public final ModConfigSpec.IntValue reversedCrossWeight;
        public final ModConfigSpec.IntValue chaosRingsWeight;
        public final ModConfigSpec.IntValue machinaGridWeight;
        public final ModConfigSpec.IntValue invertedFusionWeight;
        public final ModConfigSpec.IntValue abyssalGearSweepWeight;

        /**
         * Eleven flat damage values followed by a spiritual multiplier and two bypass values.
         */
        public final ModConfigSpec.DoubleValue lowLaserDamage;
        public final ModConfigSpec.DoubleValue orbDamage;
        public final ModConfigSpec.DoubleValue darknessCannonDamage;
        public final ModConfigSpec.DoubleValue mineralEruptionDamage;
        public final ModConfigSpec.DoubleValue mineralVolleyDamage;
        public final ModConfigSpec.DoubleValue mineralVolleySecondaryDamage;
        public final ModConfigSpec.DoubleValue reversedCrossDamage;
        public final ModConfigSpec.DoubleValue chaosRingDamage;
        public final ModConfigSpec.DoubleValue machinaGridDamage;
        public final ModConfigSpec.DoubleValue invertedFusionDamage;
        public final ModConfigSpec.DoubleValue abyssalGearSweepDamage;
        public final ModConfigSpec.DoubleValue spiritualDamageMultiplier;
        public final ModConfigSpec.DoubleValue barrierBypass;
        public final ModConfigSpec.DoubleValue resistanceBypass;

        /**
         * Package-private, called from EntityConfig with the beretta table open. Ranges here are
         * tighter than elsewhere, so out-of-range file edits are rejected sooner. Every push has a
         * matching pop before the constructor returns to EntityConfig.
         */
        BerettaConfig(ModConfigSpec.Builder builder) {
            builder.push("general");
            this.persistent = builder.define("persistent", true);
            // XP defaults to 22000.
            this.xpReward = builder.defineInRange("xpReward", 22000, 0, Integer.MAX_VALUE);
            // The arena radius is limited to 8 through 128 blocks. The check interval is limited
            // to 1 through 20 ticks, so the check runs at least once per second.
            this.arenaRadius = builder.defineInRange("arenaRadius", 40.0D, 8.0D, 128.0D);
            this.arenaCheckInterval = builder.defineInRange("arenaCheckInterval", 2, 1, 20);
            // The effects send range is limited to 32 through 1024 blocks, and the leash distance
            // below to 16 through 2048.
            this.vfxSendRange = builder.defineInRange("vfxSendRange", 220.0D, 32.0D, 1024.0D);
            this.targetLeashDistance = builder.defineInRange("targetLeashDistance", 128.0D, 16.0D, 2048.0D);
            builder.pop();

            builder.push("attributes");
            // maxHealth has a lower bound of 20, the highest minimum health in this file.
            this.maxHealth = builder.defineInRange("maxHealth", DEFAULT_MAX_HEALTH, 20.0D, Double.MAX_VALUE);
            this.armor = builder.defineInRange("armor", DEFAULT_ARMOR, 0.0D, Double.MAX_VALUE);
            this.armorToughness = builder.defineInRange("armorToughness", DEFAULT_ARMOR_TOUGHNESS, 0.0D, Double.MAX_VALUE);
            // Knockback is capped at 1, movement speed at 4, and follow range spans 1 to 2048.
            this.knockbackResistance = builder.defineInRange("knockbackResistance", DEFAULT_KNOCKBACK_RESISTANCE, 0.0D, 1.0D);
            this.movementSpeed = builder.defineInRange("movementSpeed", DEFAULT_MOVEMENT_SPEED, 0.0D, 4.0D);
            this.attackDamage = builder.defineInRange("attackDamage", DEFAULT_ATTACK_DAMAGE, 0.0D, Double.MAX_VALUE);
            this.followRange = builder.defineInRange("followRange", DEFAULT_FOLLOW_RANGE, 1.0D, 2048.0D);
            // The energy maximums (aura 360000, magicule 520000, spiritual health 260000) are
            // unbounded above.
            this.maxAura = builder.defineInRange("maxAura", DEFAULT_MAX_AURA, 0.0D, Double.MAX_VALUE);
            this.maxMagicule = builder.defineInRange("maxMagicule", DEFAULT_MAX_MAGICULE, 0.0D, Double.MAX_VALUE);
            this.maxSpiritualHealth = builder.defineInRange("maxSpiritualHealth", DEFAULT_MAX_SPIRITUAL_HEALTH, 0.0D, Double.MAX_VALUE);
            // Presence sense and the boosts are capped at 1024 and the presence radius at 2048.
            this.presenceSense = builder.defineInRange("presenceSense", DEFAULT_PRESENCE_SENSE, 0.0D, 1024.0D);
            this.presenceSenseRadius = builder.defineInRange("presenceSenseRadius", DEFAULT_PRESENCE_SENSE_RADIUS, 0.0D, 2048.0D);
            this.darknessBoost = builder.defineInRange("darknessBoost", DEFAULT_DARKNESS_BOOST, 0.0D, 1024.0D);
            // The three resistances may go down to -1024, allowing negative values. The defaults
            // are all positive: darkness 0.78, earth 0.72, magic 0.58.
            this.darknessResistance = builder.defineInRange("darknessResistance", DEFAULT_DARKNESS_RESISTANCE, -1024.0D, 1024.0D);
            this.earthBoost = builder.defineInRange("earthBoost", DEFAULT_EARTH_BOOST, 0.0D, 1024.0D);
            this.earthResistance = builder.defineInRange("earthResistance", DEFAULT_EARTH_RESISTANCE, -1024.0D, 1024.0D);
            this.magicResistance = builder.defineInRange("magicResistance", DEFAULT_MAGIC_RESISTANCE, -1024.0D, 1024.0D);
            // The multilayer barrier defaults to 6 with a cap of 1024.
            this.multilayerBarrier = builder.defineInRange("multilayerBarrier", DEFAULT_MULTILAYER_BARRIER, 0.0D, 1024.0D);
            builder.pop();

            builder.push("anti_one_shot");
            // At the default 48000 max health, 0.01 is 480 health.
            this.trueDeathHpPercent = builder.defineInRange("trueDeathHpPercent", 0.01D, 0.0D, 1.0D);
            // The buffer is bounded by Float.MAX_VALUE, not 1, so it is an amount rather than a
            // ratio.
            this.trueDeathGateBuffer = builder.defineInRange("trueDeathGateBuffer", 1.0D, 0.0D, Float.MAX_VALUE);
            // At 48000 max health, the normal caps are 0.14 per window (6720) and 0.04 per hit
            // (1920). The recovery caps below, 0.26 and 0.08, give 12480 and 3840.
            this.maxDamagePerSecondPercent = builder.defineInRange("maxDamagePerSecondPercent", 0.14D, 0.0D, 1.0D);
            this.maxDamagePerHitPercent = builder.defineInRange("maxDamagePerHitPercent", 0.04D, 0.0D, 1.0D);
            this.recoveryDamagePerSecondPercent = builder.defineInRange("recoveryDamagePerSecondPercent", 0.26D, 0.0D, 1.0D);
            this.recoveryDamagePerHitPercent = builder.defineInRange("recoveryDamagePerHitPercent", 0.08D, 0.0D, 1.0D);
            // The core caps are 0.55 (26400) and 0.18 (8640), the loosest of the three pairs.
            this.coreDamagePerSecondPercent = builder.defineInRange("coreDamagePerSecondPercent", 0.55D, 0.0D, 1.0D);
            this.coreDamagePerHitPercent = builder.defineInRange("coreDamagePerHitPercent", 0.18D, 0.0D, 1.0D);
            // The multiplier is limited to 1 through 20, so it never lowers incoming damage; the
            // default is 1.75.
            this.coreIncomingDamageMultiplier = builder.defineInRange("coreIncomingDamageMultiplier", 1.75D, 1.0D, 20.0D);
            // 0.18 of 48000 is 8640, the same as the core per-hit cap. The 0.12 recovery ratio
            // below is 5760.
            this.emergencyDamagePercent = builder.defineInRange("emergencyDamagePercent", 0.18D, 0.0D, 1.0D);
            this.safeguardRecoverPercent = builder.defineInRange("safeguardRecoverPercent", 0.12D, 0.0D, 1.0D);
            // The window must be at least 1 tick; the default of 20 is one second.
            this.capWindowTicks = builder.defineInRange("capWindowTicks", 20, 1, 72000);
            // The initial and set-health windows default to 60 ticks (3 s), the safeguard window
            // to 100 (5 s). All three stop at 72000 ticks.
            this.initialAntiOneShotTicks = builder.defineInRange("initialAntiOneShotTicks", 60, 0, 72000);
            this.setHealthAntiOneShotTicks = builder.defineInRange("setHealthAntiOneShotTicks", 60, 0, 72000);
            this.safeguardAntiOneShotTicks = builder.defineInRange("safeguardAntiOneShotTicks", 100, 0, 72000);
            // A multiplier limited to 0 through 1; the default 0.45 turns a 1000 value into 450.
            this.antiOneShotDamageMultiplier = builder.defineInRange("antiOneShotDamageMultiplier", 0.45D, 0.0D, 1.0D);
            builder.pop();

            builder.push("combat");
            // The attack range spans 4 to 256 blocks with a default of 56.
            this.attackRange = builder.defineInRange("attackRange", 56.0D, 4.0D, 256.0D);
            // The default cooldown bounds of 16 and 26 ticks (0.8 s and 1.3 s) keep the minimum
            // below the maximum. Each is checked only against its own 0 to 1200 range.
            this.minimumAttackCooldown = builder.defineInRange("minimumAttackCooldown", 16, 0, 1200);
            this.maximumAttackCooldown = builder.defineInRange("maximumAttackCooldown", 26, 0, 1200);
            // 3 attacks by default, limited to 1 through 20, so the value is never 0.
            this.coreAttacksBeforeExpose = builder.defineInRange("coreAttacksBeforeExpose", 3, 1, 20);
            // The expose delay is 8 ticks. The expose duration must be at least 20 ticks and
            // defaults to 92 (4.6 s).
            this.coreExposeDelay = builder.defineInRange("coreExposeDelay", 8, 0, 200);
            this.coreExposeDuration = builder.defineInRange("coreExposeDuration", 92, 20, 1200);
            builder.pop();

            builder.push("movement");
            // The approach start distance is 30, the retreat distance 9, and the orbit radius
            // spans 15 to 22 blocks with the defaults.
            this.approachStartDistance = builder.defineInRange("approachStartDistance", 30.0D, 8.0D, 128.0D);
            this.retreatDistance = builder.defineInRange("retreatDistance", 9.0D, 1.0D, 64.0D);
            // The default orbit radii keep the minimum (15) below the maximum (22). Their separate
            // ranges, 4 to 96 and 5 to 128, overlap, so each is checked alone.
            this.orbitMinRadius = builder.defineInRange("orbitMinRadius", 15.0D, 4.0D, 96.0D);
            this.orbitMaxRadius = builder.defineInRange("orbitMaxRadius", 22.0D, 5.0D, 128.0D);
            // The four speeds default to 1.18, 1.08, 1.24 and 1.34, each limited to 0.1 through 8.
            this.approachSpeed = builder.defineInRange("approachSpeed", 1.18D, 0.1D, 8.0D);
            this.orbitSpeed = builder.defineInRange("orbitSpeed", 1.08D, 0.1D, 8.0D);
            this.retreatSpeed = builder.defineInRange("retreatSpeed", 1.24D, 0.1D, 8.0D);
            this.evasiveSpeed = builder.defineInRange("evasiveSpeed", 1.34D, 0.1D, 8.0D);
            // The dodge scan radius defaults to 10 blocks with a cap of 64. The pre-cast lock
            // defaults to 7 ticks with a cap of 60.
            this.projectileDodgeScanRadius = builder.defineInRange("projectileDodgeScanRadius", 10.0D, 0.0D, 64.0D);
            this.preCastMovementLockTicks = builder.defineInRange("preCastMovementLockTicks", 7, 0, 60);
            // The evasive tick defaults of 18 and 30 keep the minimum below the maximum. Their
            // ranges are both 0 to 200.
            this.hitEvasiveTicksMin = builder.defineInRange("hitEvasiveTicksMin", 18, 0, 200);
            this.hitEvasiveTicksMax = builder.defineInRange("hitEvasiveTicksMax", 30, 0, 200);
            // Repath defaults of 6 and 11 ticks, each at least 1. The minimum's cap of 60 is lower
            // than the maximum's 100.
            this.tacticalRepathMinTicks = builder.defineInRange("tacticalRepathMinTicks", 6, 1, 60);
            this.tacticalRepathMaxTicks = builder.defineInRange("tacticalRepathMaxTicks", 11, 1, 100);
            builder.pop();

            builder.push("attack_weights");
            // The nine weight defaults sum to 53 (7 + 7 + 6 + 5 + 6 + 6 + 6 + 5 + 5). Each weight
            // is limited to 0 through 100, so a weight of 0 is accepted.
            this.lowLaserWeight = builder.defineInRange("lowLaserWeight", 7, 0, 100);
            this.orbCascadeWeight = builder.defineInRange("orbCascadeWeight", 7, 0, 100);
            this.darknessCannonWeight = builder.defineInRange("darknessCannonWeight", 6, 0, 100);
            this.mineralEruptionWeight = builder.defineInRange("mineralEruptionWeight", 5, 0, 100);
            this.reversedCrossWeight = builder.defineInRange("reversedCrossWeight", 6, 0, 100);
            this.chaosRingsWeight = builder.defineInRange("chaosRingsWeight", 6, 0, 100);
            this.machinaGridWeight = builder.defineInRange("machinaGridWeight", 6, 0, 100);
            this.invertedFusionWeight = builder.defineInRange("invertedFusionWeight", 5, 0, 100);
            this.abyssalGearSweepWeight = builder.defineInRange("abyssalGearSweepWeight", 5, 0, 100);
            builder.pop();

            builder.push("damage");
            // Low laser damage defaults to 20. Every other damage key in this table defaults to
            // 50, each bounded by 0 and Float.MAX_VALUE.
            this.lowLaserDamage = builder.defineInRange("lowLaserDamage", 20.0D, 0.0D, Float.MAX_VALUE);
            this.orbDamage = builder.defineInRange("orbDamage", 50.0D, 0.0D, Float.MAX_VALUE);
            this.darknessCannonDamage = builder.defineInRange("darknessCannonDamage", 50.0D, 0.0D, Float.MAX_VALUE);
            this.mineralEruptionDamage = builder.defineInRange("mineralEruptionDamage", 50.0D, 0.0D, Float.MAX_VALUE);
            this.mineralVolleyDamage = builder.defineInRange("mineralVolleyDamage", 50.0D, 0.0D, Float.MAX_VALUE);
            this.mineralVolleySecondaryDamage = builder.defineInRange("mineralVolleySecondaryDamage", 50.0D, 0.0D, Float.MAX_VALUE);
            this.reversedCrossDamage = builder.defineInRange("reversedCrossDamage", 50.0D, 0.0D, Float.MAX_VALUE);
            this.chaosRingDamage = builder.defineInRange("chaosRingDamage", 50.0D, 0.0D, Float.MAX_VALUE);
            this.machinaGridDamage = builder.defineInRange("machinaGridDamage", 50.0D, 0.0D, Float.MAX_VALUE);
            this.invertedFusionDamage = builder.defineInRange("invertedFusionDamage", 50.0D, 0.0D, Float.MAX_VALUE);
            this.abyssalGearSweepDamage = builder.defineInRange("abyssalGearSweepDamage", 50.0D, 0.0D, Float.MAX_VALUE);
            // The spiritual multiplier spans 0 to 10; the default 0.24 turns the 50 damage
            // defaults into 12.
            this.spiritualDamageMultiplier = builder.defineInRange("spiritualDamageMultiplier", 0.24D, 0.0D, 10.0D);
            // Both bypass values are limited to 0 through 100, with defaults of 88.15 and 88.1.
            // The other classes use factors near 1 to 2 for their bypass values.
            this.barrierBypass = builder.defineInRange("barrierBypass", 88.15D, 0.0D, 100.0D);
            this.resistanceBypass = builder.defineInRange("resistanceBypass", 88.1D, 0.0D, 100.0D);
            builder.pop();
        }
    }
}
