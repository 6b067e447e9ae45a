/*
 * Builds and registers the COMMON config for five Bloodfiend race tiers, the Parasite race, the
 * shared blood system, Blood Arts and Black Communion. A static initializer passes a fresh
 * ModConfigSpec.Builder to Config's constructor. That constructor pushes a fixed series of TOML
 * tables and lets each nested holder define its keys, ranges and descriptions inside them; the
 * builder then returns the finished spec with that Config. init() binds the spec to
 * tensuramoreskills-races.toml. Race holders return a file value only once the spec reports loaded
 * and otherwise fall back to defaults captured at build time, while the other holders hand out raw
 * config values.
 */
package com.github.prinevo.moreskills.configs;

import io.github.manasmods.tensura.config.race.RaceConfig;

import net.neoforged.fml.ModLoadingContext;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The class is never instantiated. Both static fields are created together the first time the
 * class is initialized, which any call to init() or get() triggers, so the spec already exists by
 * the time init() registers it.
 */
public final class MoreskillsRaceConfig {
    /**
     * Finished spec that init() hands to the loader. It is still null while the static block is
     * running the holder constructors, so both loaded() helpers test for null before calling
     * isLoaded().
     */
    public static final ModConfigSpec COMMON_SPEC;
    /**
     * Root of all holders and the same object for the life of the game. File values reach readers
     * through the ModConfigSpec value fields inside it, not by replacing it.
     */
    public static final Config CONFIG;

    static {
        // configure calls Config::new with this builder, so every nested holder constructor runs
        // here and defines its keys. It then builds the spec from everything defined and returns
        // both as a Pair: left is the Config, right is the spec.
        Pair<Config, ModConfigSpec> pair = new ModConfigSpec.Builder().configure(Config::new);
        CONFIG = pair.getLeft();
        // Assigned only after configure returns, so any getter reached during a holder constructor
        // sees COMMON_SPEC as null and returns its built-in default.
        COMMON_SPEC = pair.getRight();
    }

    /**
     * Private so the outer class is never instantiated; all access goes through its static
     * members.
     */
    private MoreskillsRaceConfig() {
    }

    /**
     * Call once while this mod's container is the active loading context, normally from the mod
     * constructor, because getActiveContainer() picks whichever container is active at the moment
     * of the call.
     */
    public static void init() {
        // COMMON type means the one file is loaded on both client and dedicated server. The file
        // name is the only link between this spec and the file on disk, so renaming it makes the
        // loader read and write a different file and stop reading values saved under the old name.
        ModLoadingContext.get().getActiveContainer().registerConfig(
                ModConfig.Type.COMMON,
                COMMON_SPEC,
                "tensuramoreskills-races.toml"
        );
    }

    /**
     * Returns the same CONFIG object on every call and does not check whether the spec has loaded.
     * Only the race getters guard that, so raw value fields reached through this object carry no
     * such guard.
     */
    public static Config get() {
        return CONFIG;
    }

    /**
     * Root holder whose constructor fixes the file layout. Its field declaration order has no
     * effect on the file: the order of the push, constructor and pop calls below decides where
     * each table appears and which table each key lives in.
     */
    public static final class Config {
        /**
         * Each field shares its name with its nested class. Java keeps them apart because the
         * constructor's new expressions name a type while the assignments name a field, so an
         * access reads like CONFIG.Bloodfiend.getMaxAura().
         */
        public final Bloodfiend Bloodfiend;
        public final Parasite Parasite;
        public final ElderBloodfiend ElderBloodfiend;
        public final BloodNoble BloodNoble;
        public final BloodMonarch BloodMonarch;
        public final CrimsonProgenitor CrimsonProgenitor;
        public final Blood Blood;
        public final BlackCommunion BlackCommunion;
        public final BloodArts BloodArts;

        Config(ModConfigSpec.Builder builder) {
            // Nothing has been defined yet, so this pending comment is picked up by the next push.
            // The text is therefore written as the description of the bloodfiend table, not as a
            // header for the whole file.
            builder.comment(
                    "Race balance config for Tensura More Skills. Contains Bloodfiend race stats, blood system values, Blood Arts costs, and evolution requirements."
            );

            // Every push must be matched by exactly one pop before the next table opens. A missing
            // pop would nest every later holder inside bloodfiend, changing each key path and
            // leaving values already saved in the file unread.
            builder.push("bloodfiend");
            // The holder constructor runs inside the pushed table, so the evolution, base_energy,
            // attributes and blood subtables it opens become bloodfiend.evolution,
            // bloodfiend.base_energy and so on.
            Bloodfiend = new Bloodfiend(builder);
            builder.pop();

            builder.push("elder_bloodfiend");
            ElderBloodfiend = new ElderBloodfiend(builder);
            builder.pop();

            builder.push("blood_noble");
            BloodNoble = new BloodNoble(builder);
            builder.pop();

            // Two tables deep: black_communion is pushed inside blood_monarch and popped before
            // the Blood Monarch stats are built. As a result, Black Communion keys are written
            // under blood_monarch.black_communion, while the Blood Monarch's own subtables sit
            // beside that table.
            builder.push("blood_monarch");
            builder.push("black_communion");
            BlackCommunion = new BlackCommunion(builder);
            builder.pop();
            // Built after black_communion is popped but before blood_monarch is popped. Moving it
            // above the inner push would only reorder the file, but moving it after the outer pop
            // would put its evolution and other subtables at the root of the file.
            BloodMonarch = new BloodMonarch(builder);
            builder.pop();

            builder.push("crimson_progenitor");
            CrimsonProgenitor = new CrimsonProgenitor(builder);
            builder.pop();

            builder.push("blood");
            Blood = new Blood(builder);
            builder.pop();

            builder.push("blood_arts");
            BloodArts = new BloodArts(builder);
            builder.pop();

            // Built last even though the field is declared second; this call order alone puts the
            // parasite table at the end of the file.
            builder.push("parasite");
            Parasite = new Parasite(builder);
            builder.pop();
        }
    }

    /**
     * Base tier. Its arguments map, in order, to: EP requirement 0, boss kills 0, blood drained 0,
     * mobs turned 0, aura 7,500 to 12,000, magicules 9,000 to 16,000, size 0, health 20, spiritual
     * health 120, attack 1.5, attack speed 0.1, knockback resistance 0.05, movement 0.025, swim
     * -0.35, max blood 100 and regen threshold 45.
     */
    public static final class Bloodfiend extends BloodfiendStats {
        Bloodfiend(ModConfigSpec.Builder builder) {
            // Arguments are positional, and most neighbours share the type double or int. Swapping
            // two of them still compiles and only shows up as wrong stats, so match each value
            // against the BloodfiendStats parameter list.
            super(
                    builder,
                    0.0D, 0, 0, 0,
                    7_500.0D,
                    12_000.0D,
                    9_000.0D,
                    16_000.0D,
                    0.0D,
                    20.0D,
                    120.0D,
                    1.5D,
                    0.1D,
                    0.05D,
                    0.025D,
                    -0.35D,
                    100,
                    45
            );
        }
    }

    /**
     * Second tier. Evolving into it takes 120,000 EP, no boss kills, 400 blood drained and 5 mobs
     * turned. Its stats are aura 40,000 to 65,000, magicules 50,000 to 85,000, health 80,
     * spiritual 900, attack 2.5, and max blood 140 with a regen threshold of 55. Swim speed rises
     * from -0.35 to -0.28, a smaller penalty.
     */
    public static final class ElderBloodfiend extends BloodfiendStats {
        ElderBloodfiend(ModConfigSpec.Builder builder) {
            super(
                    builder,
                    120_000.0D, 0, 400, 5,
                    40_000.0D,
                    65_000.0D,
                    50_000.0D,
                    85_000.0D,
                    0.0D,
                    80.0D,
                    900.0D,
                    2.5D,
                    0.18D,
                    0.1D,
                    0.035D,
                    -0.28D,
                    140,
                    55
            );
        }
    }

    /**
     * Third tier: 450,000 EP, 1,500 blood drained and 18 mobs turned, with boss kills still off at
     * 0. Every stat default rises again, for example max blood to 185 and regen threshold to 65,
     * and swim speed moves to -0.22.
     */
    public static final class BloodNoble extends BloodfiendStats {
        BloodNoble(ModConfigSpec.Builder builder) {
            super(
                    builder,
                    450_000.0D, 0, 1_500, 18,
                    160_000.0D,
                    240_000.0D,
                    180_000.0D,
                    300_000.0D,
                    0.0D,
                    300.0D,
                    2_500.0D,
                    4.0D,
                    0.28D,
                    0.18D,
                    0.045D,
                    -0.22D,
                    185,
                    65
            );
        }
    }

    /**
     * Fourth tier and the first with a non-zero size, 0.05, inside the -0.9 to 16 range. Evolving
     * into it needs 1,500,000 EP, 5,500 blood and 50 turned mobs. Its keys sit beside the nested
     * black_communion table because of how Config pushes blood_monarch.
     */
    public static final class BloodMonarch extends BloodfiendStats {
        BloodMonarch(ModConfigSpec.Builder builder) {
            super(
                    builder,
                    1_500_000.0D, 0, 5_500, 50,
                    700_000.0D,
                    950_000.0D,
                    850_000.0D,
                    1_200_000.0D,
                    0.05D,
                    700.0D,
                    5_000.0D,
                    6.5D,
                    0.42D,
                    0.28D,
                    0.055D,
                    -0.15D,
                    240,
                    80
            );
        }
    }

    /**
     * Top tier and the only one with a boss requirement: 2 kills, next to 3,500,000 EP, 15,000
     * blood and 120 turned mobs. It has the largest size (0.08), max blood 320, regen threshold
     * 110 and the mildest swim penalty (-0.05).
     */
    public static final class CrimsonProgenitor extends BloodfiendStats {
        CrimsonProgenitor(ModConfigSpec.Builder builder) {
            super(
                    builder,
                    3_500_000.0D, 2, 15_000, 120,
                    1_800_000.0D,
                    2_400_000.0D,
                    2_200_000.0D,
                    3_000_000.0D,
                    0.08D,
                    1_100.0D,
                    10_000.0D,
                    9.0D,
                    0.65D,
                    0.40D,
                    0.07D,
                    -0.05D,
                    320,
                    110
            );
        }
    }

    /**
     * Shared shape of every Bloodfiend tier. One constructor defines the same four subtables with
     * the same keys, so tiers differ only in their defaults and their table path. Each stat is
     * held twice: as a spec value read from the file, and as a plain default used before loading.
     */
    public static class BloodfiendStats extends RaceConfig.Default {
        /**
         * The evolution gates have no stored default copy and no guarded getter here, so reading
         * them means calling get() on the value object itself, with no fallback like the stat
         * getters have.
         */
        public final ModConfigSpec.DoubleValue epRequirement;
        public final ModConfigSpec.IntValue bossRequirement;
        public final ModConfigSpec.IntValue bloodRequirement;
        public final ModConfigSpec.IntValue mobTurnRequirement;

        public final ModConfigSpec.DoubleValue minAura;
        public final ModConfigSpec.DoubleValue maxAura;
        public final ModConfigSpec.DoubleValue minMagicule;
        public final ModConfigSpec.DoubleValue maxMagicule;

        public final ModConfigSpec.DoubleValue size;
        public final ModConfigSpec.DoubleValue maxHealth;
        public final ModConfigSpec.DoubleValue maxSpiritualHealth;
        public final ModConfigSpec.DoubleValue attack;
        public final ModConfigSpec.DoubleValue attackSpeed;
        public final ModConfigSpec.DoubleValue knockbackResistance;
        public final ModConfigSpec.DoubleValue movementSpeed;
        public final ModConfigSpec.DoubleValue swimSpeed;

        /**
         * The blood limits are also read straight from the value objects. Nothing here ties
         * bloodRegenThreshold to maxBlood; the shipped defaults keep it below, for example 45 of
         * 100 for the base tier.
         */
        public final ModConfigSpec.IntValue maxBlood;
        public final ModConfigSpec.IntValue bloodRegenThreshold;

        /**
         * Plain copies of the constructor arguments, kept so the getters can answer before the
         * spec is loaded. They hold the same numbers passed to defineInRange, so file defaults and
         * fallbacks stay equal as long as both come from the one parameter.
         */
        private final double defaultMinAura;
        private final double defaultMaxAura;
        private final double defaultMinMagicule;
        private final double defaultMaxMagicule;
        private final double defaultSize;
        private final double defaultMaxHealth;
        private final double defaultMaxSpiritualHealth;
        private final double defaultAttack;
        private final double defaultAttackSpeed;
        private final double defaultKnockbackResistance;
        private final double defaultMovementSpeed;
        private final double defaultSwimSpeed;

        BloodfiendStats(
                ModConfigSpec.Builder builder,
                double epRequirement,
                int bossRequirement,
                int bloodRequirement,
                int mobTurnRequirement,
                double minAura,
                double maxAura,
                double minMagicule,
                double maxMagicule,
                double size,
                double maxHealth,
                double maxSpiritualHealth,
                double attack,
                double attackSpeed,
                double knockbackResistance,
                double movementSpeed,
                double swimSpeed,
                int maxBlood,
                int bloodRegenThreshold
        ) {
            // Parameters share their names with the spec fields, so plain minAura is the incoming
            // number and this.minAura is the value object. These lines store the numbers before
            // the builder calls below use them as defaults.
            this.defaultMinAura = minAura;
            this.defaultMaxAura = maxAura;
            this.defaultMinMagicule = minMagicule;
            this.defaultMaxMagicule = maxMagicule;
            this.defaultSize = size;
            this.defaultMaxHealth = maxHealth;
            this.defaultMaxSpiritualHealth = maxSpiritualHealth;
            this.defaultAttack = attack;
            this.defaultAttackSpeed = attackSpeed;
            this.defaultKnockbackResistance = knockbackResistance;
            this.defaultMovementSpeed = movementSpeed;
            this.defaultSwimSpeed = swimSpeed;

            // Opened inside whichever race table Config pushed, giving paths like
            // elder_bloodfiend.evolution.epRequirement. The pop below returns to the race table
            // before base_energy opens.
            builder.push("evolution");

            // The upper bound Double.MAX_VALUE leaves the value effectively unbounded, so only
            // negatives are rejected. Defaults climb from 0 for the base tier to 3,500,000 for
            // Crimson Progenitor.
            this.epRequirement = builder
                    .comment("EP required to evolve into this race. The base Bloodfiend value is unused for normal starting race selection.")
                    .defineInRange("epRequirement", epRequirement, 0.0D, Double.MAX_VALUE);

            // Integer ranges start at 0, so each of the three counters can be set to 0 but never
            // negative. Boss kill defaults across the five tiers are 0, 0, 0, 0 and 2.
            this.bossRequirement = builder
                    .comment("Boss kills required to evolve into this race. Set to 0 to disable this requirement.")
                    .defineInRange("bossRequirement", bossRequirement, 0, Integer.MAX_VALUE);

            // Blood drained defaults run 0, 400, 1,500, 5,500 and 15,000 across the tiers, so each
            // step asks for between about 2.7 and 3.75 times the blood of the one before.
            this.bloodRequirement = builder
                    .comment("Total blood drained required to evolve into this race. Set to 0 to disable this requirement.")
                    .defineInRange("bloodRequirement", bloodRequirement, 0, Integer.MAX_VALUE);

            // Turned mob defaults run 0, 5, 18, 50 and 120. Like the other counters, the only
            // bound is Integer.MAX_VALUE above and 0 below.
            this.mobTurnRequirement = builder
                    .comment("Total mobs or players turned into kindred required to evolve into this race. Set to 0 to disable this requirement.")
                    .defineInRange("mobTurnRequirement", mobTurnRequirement, 0, Integer.MAX_VALUE);

            builder.pop();
            // Each of the four energy bounds is checked on its own. Nothing enforces minAura <=
            // maxAura or minMagicule <= maxMagicule, so keeping each pair ordered is left to
            // whoever edits the file.
            builder.push("base_energy");

            this.minAura = builder
                    .comment("Minimum base aura for this race.")
                    .defineInRange("minAura", minAura, 0.0D, Double.MAX_VALUE);

            this.maxAura = builder
                    .comment("Maximum base aura for this race.")
                    .defineInRange("maxAura", maxAura, 0.0D, Double.MAX_VALUE);

            this.minMagicule = builder
                    .comment("Minimum base magicule for this race.")
                    .defineInRange("minMagicule", minMagicule, 0.0D, Double.MAX_VALUE);

            this.maxMagicule = builder
                    .comment("Maximum base magicule for this race.")
                    .defineInRange("maxMagicule", maxMagicule, 0.0D, Double.MAX_VALUE);

            builder.pop();
            builder.push("attributes");

            // Range -0.9 to 16, with 0 as normal size. Parasite's default sits exactly on the -0.9
            // floor, and only the two highest Bloodfiend tiers leave 0, at 0.05 and 0.08.
            this.size = builder
                    .comment("Scale modifier for this race. 0 means normal size.")
                    .defineInRange("size", size, -0.9D, 16.0D);

            // Floor 0 here, while Parasite's maxHealth accepts values down to -1024, so the same
            // key name carries different limits in the two tables.
            this.maxHealth = builder
                    .comment("Max health bonus/value used by the race config.")
                    .defineInRange("maxHealth", maxHealth, 0.0D, Double.MAX_VALUE);

            this.maxSpiritualHealth = builder
                    .comment("Max spiritual health bonus/value used by the race config.")
                    .defineInRange("maxSpiritualHealth", maxSpiritualHealth, 0.0D, Double.MAX_VALUE);

            this.attack = builder
                    .comment("Attack damage bonus/value used by the race config.")
                    .defineInRange("attack", attack, 0.0D, Double.MAX_VALUE);

            // attackSpeed, movementSpeed and swimSpeed accept values down to -1, while
            // knockbackResistance is held to 0 to 1. Every tier's swim default is negative, rising
            // from -0.35 to -0.05.
            this.attackSpeed = builder
                    .comment("Attack speed modifier used by the race config.")
                    .defineInRange("attackSpeed", attackSpeed, -1.0D, Double.MAX_VALUE);

            this.knockbackResistance = builder
                    .comment("Knockback resistance modifier used by the race config.")
                    .defineInRange("knockbackResistance", knockbackResistance, 0.0D, 1.0D);

            this.movementSpeed = builder
                    .comment("Movement speed modifier used by the race config.")
                    .defineInRange("movementSpeed", movementSpeed, -1.0D, Double.MAX_VALUE);

            this.swimSpeed = builder
                    .comment("Swim speed modifier. Negative values make Bloodfiends worse in water.")
                    .defineInRange("swimSpeed", swimSpeed, -1.0D, Double.MAX_VALUE);

            builder.pop();
            builder.push("blood");

            // Floor 1 instead of 0, so a configured race can never have zero capacity. Defaults
            // run 100, 140, 185, 240 and 320 up the tiers.
            this.maxBlood = builder
                    .comment("Maximum stored blood for this race before generation penalties.")
                    .defineInRange("maxBlood", maxBlood, 1, Integer.MAX_VALUE);

            // Floor 0. With the defaults, each tier's threshold is under half its maximum, from 45
            // of 100 at the base tier to 110 of 320 at the top.
            this.bloodRegenThreshold = builder
                    .comment("Blood amount required before passive blood regeneration can activate.")
                    .defineInRange("bloodRegenThreshold", bloodRegenThreshold, 0, Integer.MAX_VALUE);

            // Closes only the blood subtable; Config pops the race table itself after this
            // constructor returns.
            builder.pop();
        }

        /**
         * True only after configuration has been loaded into the spec. The null test covers calls
         * made during the static initializer, before COMMON_SPEC has been assigned.
         */
        private static boolean loaded() {
            return COMMON_SPEC != null && COMMON_SPEC.isLoaded();
        }

        /**
         * Every stat getter follows one pattern: the file value once loaded, the constructor
         * default before that. For example, Elder Bloodfiend's getMinAura() returns 40,000 before
         * loading and whatever elder_bloodfiend.base_energy.minAura holds afterwards.
         */
        public double getMinAura() {
            return loaded() ? minAura.get() : defaultMinAura;
        }

        public double getMaxAura() {
            return loaded() ? maxAura.get() : defaultMaxAura;
        }

        public double getMinMagicule() {
            return loaded() ? minMagicule.get() : defaultMinMagicule;
        }

        public double getMaxMagicule() {
            return loaded() ? maxMagicule.get() : defaultMaxMagicule;
        }

        /**
         * getSize and the remaining getters work the same way. The bounds given in the constructor
         * are what the spec checks file values against, so a getter's loaded result lies in that
         * key's range.
         */
        public double getSize() {
            return loaded() ? size.get() : defaultSize;
        }

        public double getMaxHealth() {
            return loaded() ? maxHealth.get() : defaultMaxHealth;
        }

        public double getMaxSpiritualHealth() {
            return loaded() ? maxSpiritualHealth.get() : defaultMaxSpiritualHealth;
        }

        public double getAttack() {
            return loaded() ? attack.get() : defaultAttack;
        }

        public double getAttackSpeed() {
            return loaded() ? attackSpeed.get() : defaultAttackSpeed;
        }

        public double getKnockbackResistance() {
            return loaded() ? knockbackResistance.get() : defaultKnockbackResistance;
        }

        public double getMovementSpeed() {
            return loaded() ? movementSpeed.get() : defaultMovementSpeed;
        }

        public double getSwimSpeed() {
            return loaded() ? swimSpeed.get() : defaultSwimSpeed;
        }
    }

    /**
     * Blood system shared by every Bloodfiend tier, split into five subtables under blood:
     * kindred, passive_regeneration, water_weakness, blood_hunger and master_bond. It has no
     * fallback defaults or getters, so every value is read straight from its spec field.
     */
    public static final class Blood {
        public final ModConfigSpec.IntValue defaultNaturalGeneration;
        public final ModConfigSpec.IntValue maxGeneration;
        public final ModConfigSpec.DoubleValue bloodCapacityPenaltyPerGeneration;
        public final ModConfigSpec.DoubleValue bloodArtPenaltyPerGeneration;
        public final ModConfigSpec.DoubleValue waterWeaknessPerGeneration;
        public final ModConfigSpec.DoubleValue minimumPowerMultiplier;

        public final ModConfigSpec.IntValue passiveInterval;
        public final ModConfigSpec.IntValue passiveBloodCost;
        public final ModConfigSpec.DoubleValue passiveHeal;
        public final ModConfigSpec.DoubleValue passiveSpiritualHeal;
        public final ModConfigSpec.DoubleValue passiveMagiculeRestore;

        public final ModConfigSpec.IntValue waterCheckInterval;
        public final ModConfigSpec.IntValue waterBloodDrain;
        public final ModConfigSpec.IntValue rainBloodDrain;
        public final ModConfigSpec.DoubleValue waterDamage;
        public final ModConfigSpec.DoubleValue rainDamage;
        public final ModConfigSpec.DoubleValue waterMagiculeDrain;

        public final ModConfigSpec.IntValue hungerInterval;
        public final ModConfigSpec.IntValue hungerBloodCost;
        public final ModConfigSpec.IntValue hungerFoodRestore;
        public final ModConfigSpec.DoubleValue hungerSaturationRestore;
        public final ModConfigSpec.IntValue minimumFoodLevelFromBlood;

        public final ModConfigSpec.IntValue masterBondInterval;
        public final ModConfigSpec.IntValue masterBondBloodGain;
        public final ModConfigSpec.DoubleValue masterBondRange;
        public final ModConfigSpec.DoubleValue masterBondBloodArtMultiplier;
        public final ModConfigSpec.DoubleValue masterBondBloodCapacityMultiplier;
        public final ModConfigSpec.DoubleValue masterBondBloodCostMultiplier;
        public final ModConfigSpec.DoubleValue masterBondWaterWeaknessMultiplier;

        Blood(ModConfigSpec.Builder builder) {
            // Generation settings come first. The 0 to 1 ranges on the capacity and Blood Arts
            // penalties keep a single step from exceeding the whole.
            builder.push("kindred");

            // Floor 1 means generation 0 cannot be configured, and the default matches the
            // description's generation 1 for naturally chosen players.
            this.defaultNaturalGeneration = builder
                    .comment("Generation assigned to naturally selected Bloodfiend players. Natural Bloodfiends should usually be generation 1.")
                    .defineInRange("defaultNaturalGeneration", 1, 1, Integer.MAX_VALUE);

            // The default of 12 is eleven generations past the first. With the per-step defaults
            // below, generation 12 carries 11 × 0.025 = 0.275 of capacity penalty, 11 × 0.020 =
            // 0.22 of Blood Arts penalty and 11 × 0.040 = 0.44 of added water weakness.
            this.maxGeneration = builder
                    .comment("Maximum allowed kindred generation.")
                    .defineInRange("maxGeneration", 12, 1, Integer.MAX_VALUE);

            this.bloodCapacityPenaltyPerGeneration = builder
                    .comment("Blood capacity penalty per generation after generation 1.")
                    .defineInRange("bloodCapacityPenaltyPerGeneration", 0.025D, 0.0D, 1.0D);

            this.bloodArtPenaltyPerGeneration = builder
                    .comment("Blood Arts power penalty per generation after generation 1.")
                    .defineInRange("bloodArtPenaltyPerGeneration", 0.020D, 0.0D, 1.0D);

            this.waterWeaknessPerGeneration = builder
                    .comment("Water weakness increase per generation after generation 1.")
                    .defineInRange("waterWeaknessPerGeneration", 0.040D, 0.0D, 16.0D);

            // Range 0 to 1, default 0.55. Even at generation 12, the default capacity and Blood
            // Arts penalties total only 0.275 and 0.22, well short of the 0.45 gap down to this
            // floor.
            this.minimumPowerMultiplier = builder
                    .comment("Minimum multiplier after generation penalties.")
                    .defineInRange("minimumPowerMultiplier", 0.55D, 0.0D, 1.0D);

            builder.pop();
            builder.push("passive_regeneration");

            // The floor of 1 tick rejects 0. At 20 ticks per second, the default pulses five times
            // a minute.
            this.passiveInterval = builder
                    .comment("How often passive blood regeneration checks. 240 ticks = 12 seconds. Blood is only consumed if health, spiritual health, or magicules are missing.")
                    .defineInRange("passiveInterval", 240, 1, Integer.MAX_VALUE);

            // Floor 0 lets a pulse cost nothing. At the default of 1 per 240-tick pulse, a real
            // hour of 72,000 ticks allows up to 300 blood spent on regeneration.
            this.passiveBloodCost = builder
                    .comment("Blood consumed per passive regeneration pulse.")
                    .defineInRange("passiveBloodCost", 1, 0, Integer.MAX_VALUE);

            // Heal, spiritual heal and magicule restore are independent doubles bounded only by
            // Double.MAX_VALUE. At the defaults, one pulse gives 2 health, 35 spiritual health and
            // 75 magicules.
            this.passiveHeal = builder
                    .comment("Health healed per passive regeneration pulse.")
                    .defineInRange("passiveHeal", 2.0D, 0.0D, Double.MAX_VALUE);

            this.passiveSpiritualHeal = builder
                    .comment("Spiritual health restored per passive regeneration pulse.")
                    .defineInRange("passiveSpiritualHeal", 35.0D, 0.0D, Double.MAX_VALUE);

            this.passiveMagiculeRestore = builder
                    .comment("Magicules restored per passive regeneration pulse.")
                    .defineInRange("passiveMagiculeRestore", 75.0D, 0.0D, Double.MAX_VALUE);

            builder.pop();
            builder.push("water_weakness");

            // At 160 ticks per check, a minute in water covers 7.5 checks. At the defaults that is
            // about 7 checks of 1 blood, 0.75 damage and 15 magicules each.
            this.waterCheckInterval = builder
                    .comment("How often water and rain weakness checks. 160 ticks = 8 seconds.")
                    .defineInRange("waterCheckInterval", 160, 1, Integer.MAX_VALUE);

            this.waterBloodDrain = builder
                    .comment("Blood drained when touching water.")
                    .defineInRange("waterBloodDrain", 1, 0, Integer.MAX_VALUE);

            // Default 0, so by default rain drains no blood while still dealing rainDamage of 0.10
            // per check.
            this.rainBloodDrain = builder
                    .comment("Blood drained when standing in rain.")
                    .defineInRange("rainBloodDrain", 0, 0, Integer.MAX_VALUE);

            this.waterDamage = builder
                    .comment("Damage dealt when touching water.")
                    .defineInRange("waterDamage", 0.75D, 0.0D, Double.MAX_VALUE);

            this.rainDamage = builder
                    .comment("Damage dealt when standing in rain.")
                    .defineInRange("rainDamage", 0.10D, 0.0D, Double.MAX_VALUE);

            this.waterMagiculeDrain = builder
                    .comment("Magicules drained when touching water.")
                    .defineInRange("waterMagiculeDrain", 15.0D, 0.0D, Double.MAX_VALUE);

            builder.pop();
            builder.push("blood_hunger");

            // At one pulse per 300 ticks, a real hour at 20 ticks per second, 72,000 ticks, holds
            // 240 pulses, and so at most 240 blood at the default cost of 1.
            this.hungerInterval = builder
                    .comment("How often Bloodfiends convert stored blood into hunger. 300 ticks = 15 seconds.")
                    .defineInRange("hungerInterval", 300, 1, Integer.MAX_VALUE);

            this.hungerBloodCost = builder
                    .comment("Blood consumed whenever hunger is restored.")
                    .defineInRange("hungerBloodCost", 1, 0, Integer.MAX_VALUE);

            // The range 0 to 20 matches the vanilla food bar of 20 points; the default 4 fills two
            // shanks per pulse.
            this.hungerFoodRestore = builder
                    .comment("Food points restored from blood. 2 food points = 1 hunger shank.")
                    .defineInRange("hungerFoodRestore", 4, 0, 20);

            // Saturation also ranges from 0 to 20, the same ceiling as the food level.
            this.hungerSaturationRestore = builder
                    .comment("Saturation restored from blood feeding.")
                    .defineInRange("hungerSaturationRestore", 2.0D, 0.0D, 20.0D);

            // Range 0 to 20. The default 18 keeps the bar two points, one shank, below full while
            // blood remains.
            this.minimumFoodLevelFromBlood = builder
                    .comment("If the player has blood, their hunger is kept at least this high.")
                    .defineInRange("minimumFoodLevelFromBlood", 18, 0, 20);

            builder.pop();
            builder.push("master_bond");

            // Bond pulses run every 200 ticks, ten seconds. At the defaults, a kindred within 32
            // blocks of its master gains 1 blood per pulse, 6 per minute.
            this.masterBondInterval = builder
                    .comment("How often kindred with a living Bloodfiend master receive a bond pulse.")
                    .defineInRange("masterBondInterval", 200, 1, Integer.MAX_VALUE);

            this.masterBondBloodGain = builder
                    .comment("Blood gained by kindred near their living master.")
                    .defineInRange("masterBondBloodGain", 1, 0, Integer.MAX_VALUE);

            this.masterBondRange = builder
                    .comment("Range required for master bond blood pulse.")
                    .defineInRange("masterBondRange", 32.0D, 0.0D, 512.0D);

            // The two boost multipliers have a floor of 1.0 and the two reducing multipliers a
            // ceiling of 1.0, so no valid file can turn the bond into a penalty. Defaults are
            // Blood Arts ×1.12, capacity ×1.15, blood cost ×0.75 and water weakness ×0.75.
            this.masterBondBloodArtMultiplier = builder
                    .comment("Blood Arts power multiplier for kindred with a living Bloodfiend master.")
                    .defineInRange("masterBondBloodArtMultiplier", 1.12D, 1.0D, 16.0D);

            this.masterBondBloodCapacityMultiplier = builder
                    .comment("Max blood multiplier for kindred with a living Bloodfiend master.")
                    .defineInRange("masterBondBloodCapacityMultiplier", 1.15D, 1.0D, 16.0D);

            this.masterBondBloodCostMultiplier = builder
                    .comment("Blood cost multiplier for kindred with a living Bloodfiend master.")
                    .defineInRange("masterBondBloodCostMultiplier", 0.75D, 0.0D, 1.0D);

            this.masterBondWaterWeaknessMultiplier = builder
                    .comment("Water weakness multiplier for kindred with a living Bloodfiend master.")
                    .defineInRange("masterBondWaterWeaknessMultiplier", 0.75D, 0.0D, 1.0D);

            builder.pop();
        }
    }

    /**
     * Costs and limits for Blood Arts: one subtable per art, plus a top-level maxMastery under
     * blood_arts. According to the descriptions, durations and intervals are in ticks while the
     * three cooldowns are in seconds, so check the unit before comparing two values.
     */
    public static final class BloodArts {
        public final ModConfigSpec.IntValue maxMastery;
        public final ModConfigSpec.DoubleValue drainRange;
        public final ModConfigSpec.IntValue drainTickInterval;
        public final ModConfigSpec.IntValue drainPulseCooldown;
        public final ModConfigSpec.IntValue drainBloodGain;
        public final ModConfigSpec.DoubleValue drainDamage;
        public final ModConfigSpec.IntValue drainCooldown;
        public final ModConfigSpec.IntValue bloodBrandDrainMultiplier;
        public final ModConfigSpec.DoubleValue lowHealthDrainBonusThreshold;
        public final ModConfigSpec.DoubleValue lowHealthDrainBonusMultiplier;

        public final ModConfigSpec.IntValue bloodSurgeCost;
        public final ModConfigSpec.IntValue bloodSurgeCostInterval;
        public final ModConfigSpec.DoubleValue bloodSurgeDamageMultiplier;

        public final ModConfigSpec.IntValue crimsonGuardCost;
        public final ModConfigSpec.IntValue crimsonGuardDuration;
        public final ModConfigSpec.IntValue crimsonGuardCooldown;
        public final ModConfigSpec.IntValue crimsonGuardHitBloodCost;
        public final ModConfigSpec.IntValue crimsonGuardHitCostInterval;
        public final ModConfigSpec.DoubleValue crimsonGuardDamageTakenMultiplier;

        public final ModConfigSpec.IntValue bloodBrandCost;
        public final ModConfigSpec.IntValue bloodBrandDuration;
        public final ModConfigSpec.IntValue bloodBrandCooldown;

        public final ModConfigSpec.IntValue kindredRiteCost;
        public final ModConfigSpec.IntValue kindredRiteCooldown;
        public final ModConfigSpec.DoubleValue kindredRiteRange;
        public final ModConfigSpec.DoubleValue mobTurnHealthThreshold;
        public final ModConfigSpec.DoubleValue playerTurnHealthThreshold;
        public final ModConfigSpec.DoubleValue instantTurnEpRatio;
        public final ModConfigSpec.IntValue playerTurnConsentTicks;
        public final ModConfigSpec.IntValue kindredRiteSuccessBloodGain;
        public final ModConfigSpec.IntValue maxActiveBloodThralls;
        public final ModConfigSpec.BooleanValue allowMobTurning;
        public final ModConfigSpec.BooleanValue allowPlayerTurning;

        BloodArts(ModConfigSpec.Builder builder) {
            // Defined before any push, so its path is blood_arts.maxMastery, a sibling of the
            // per-art tables.
            this.maxMastery = builder
                    .comment("Maximum mastery for Blood Arts.")
                    .defineInRange("maxMastery", 1000, 1, Integer.MAX_VALUE);

            builder.push("drain_blood");

            this.drainRange = builder
                    .comment("Target range for held Drain Blood.")
                    .defineInRange("drainRange", 10.0D, 0.0D, 128.0D);

            // Range 1 to 200 ticks. At the default of 14, a held drain pulses about 1.43 times a
            // second (20 / 14), dealing about 1.43 damage and gaining about 11.4 blood per second
            // before modifiers.
            this.drainTickInterval = builder
                    .comment("How often held Drain Blood pulses. 14 ticks is a little slower than twice per second.")
                    .defineInRange("drainTickInterval", 14, 1, 200);

            this.drainPulseCooldown = builder
                    .comment("Tiny cooldown after each drain pulse. Usually keep this at 0 because the held interval already controls pacing.")
                    .defineInRange("drainPulseCooldown", 0, 0, Integer.MAX_VALUE);

            this.drainBloodGain = builder
                    .comment("Blood gained per Drain Blood pulse before generation modifiers.")
                    .defineInRange("drainBloodGain", 8, 0, Integer.MAX_VALUE);

            this.drainDamage = builder
                    .comment("Damage dealt per Drain Blood pulse. Kept low so Kindred Rite can be used before targets die.")
                    .defineInRange("drainDamage", 1.0D, 0.0D, Double.MAX_VALUE);

            this.drainCooldown = builder
                    .comment("Unused legacy cooldown for older press-drain behavior.")
                    .defineInRange("drainCooldown", 0, 0, Integer.MAX_VALUE);

            // An integer multiplier with floor 1, so it can be neither fractional nor a reduction.
            // The default 3 turns a base 8-blood pulse into 24 against a branded target.
            this.bloodBrandDrainMultiplier = builder
                    .comment("Drain Blood gain multiplier against Blood Branded targets.")
                    .defineInRange("bloodBrandDrainMultiplier", 3, 1, Integer.MAX_VALUE);

            // At the defaults, a pulse against a target at or below 35% health gains 8 × 1.75 = 14
            // blood. The multiplier range starts at 1.0, so low health can only add blood.
            this.lowHealthDrainBonusThreshold = builder
                    .comment("Targets at or below this health ratio give bonus blood.")
                    .defineInRange("lowHealthDrainBonusThreshold", 0.35D, 0.0D, 1.0D);

            this.lowHealthDrainBonusMultiplier = builder
                    .comment("Blood gain multiplier against low-health targets.")
                    .defineInRange("lowHealthDrainBonusMultiplier", 1.75D, 1.0D, 64.0D);

            builder.pop();
            builder.push("blood_surge");

            this.bloodSurgeCost = builder
                    .comment("Blood consumed by Blood Surge per cost interval while Blood Arts is toggled and damage is boosted.")
                    .defineInRange("bloodSurgeCost", 1, 0, Integer.MAX_VALUE);

            // At one payment per 40 ticks at 1 blood each, an active surge costs 30 blood a
            // minute; the floor of 1 tick rejects a zero gap.
            this.bloodSurgeCostInterval = builder
                    .comment("Minimum ticks between Blood Surge blood payments. 40 ticks = 2 seconds.")
                    .defineInRange("bloodSurgeCostInterval", 40, 1, Integer.MAX_VALUE);

            // Range 0 to 1024 for an added multiplier. The default 0.45 is +45% per the
            // description, so a 10-damage hit becomes 14.5 before generation and master scaling.
            this.bloodSurgeDamageMultiplier = builder
                    .comment("Damage multiplier added by Blood Surge. 0.45 means +45% before generation and master scaling.")
                    .defineInRange("bloodSurgeDamageMultiplier", 0.45D, 0.0D, 1024.0D);

            builder.pop();
            builder.push("crimson_guard");

            this.crimsonGuardCost = builder
                    .comment("Blood cost to activate Crimson Guard.")
                    .defineInRange("crimsonGuardCost", 12, 0, Integer.MAX_VALUE);

            // Duration is counted in ticks but cooldown in seconds. The default 200 ticks equals
            // 10 seconds, the same span as the 10-second cooldown, even though the numbers differ.
            this.crimsonGuardDuration = builder
                    .comment("Duration of Crimson Guard in ticks.")
                    .defineInRange("crimsonGuardDuration", 200, 1, Integer.MAX_VALUE);

            this.crimsonGuardCooldown = builder
                    .comment("Cooldown for Crimson Guard in seconds.")
                    .defineInRange("crimsonGuardCooldown", 10, 0, Integer.MAX_VALUE);

            this.crimsonGuardHitBloodCost = builder
                    .comment("Extra blood consumed when Crimson Guard reduces incoming damage.")
                    .defineInRange("crimsonGuardHitBloodCost", 1, 0, Integer.MAX_VALUE);

            // Hit costs are limited to one per 40 ticks, so a full 200-tick guard takes about 5
            // hit payments of 1 blood at the defaults, on top of the 12-blood activation.
            this.crimsonGuardHitCostInterval = builder
                    .comment("Minimum ticks between Crimson Guard hit blood costs. 40 ticks = 2 seconds.")
                    .defineInRange("crimsonGuardHitCostInterval", 40, 1, Integer.MAX_VALUE);

            // Range 0 to 1, so the guard can only lower damage; at 0.45 a 20-damage hit lands as
            // 9.
            this.crimsonGuardDamageTakenMultiplier = builder
                    .comment("Incoming damage multiplier while Crimson Guard is active. 0.45 means 55% reduction.")
                    .defineInRange("crimsonGuardDamageTakenMultiplier", 0.45D, 0.0D, 1.0D);

            builder.pop();
            builder.push("blood_brand");

            this.bloodBrandCost = builder
                    .comment("Blood cost to brand a target.")
                    .defineInRange("bloodBrandCost", 8, 0, Integer.MAX_VALUE);

            // 600 ticks is 30 seconds, six times the 5-second cooldown.
            this.bloodBrandDuration = builder
                    .comment("Duration of Blood Brand in ticks.")
                    .defineInRange("bloodBrandDuration", 600, 1, Integer.MAX_VALUE);

            this.bloodBrandCooldown = builder
                    .comment("Cooldown for Blood Brand in seconds.")
                    .defineInRange("bloodBrandCooldown", 5, 0, Integer.MAX_VALUE);

            builder.pop();
            builder.push("kindred_rite");

            // At 90 blood this is the costliest art: 90% of the base tier's 100 max blood. With
            // kindredRiteSuccessBloodGain returning 35, a success nets 55 blood at the defaults.
            this.kindredRiteCost = builder
                    .comment("Blood cost to use Kindred Rite.")
                    .defineInRange("kindredRiteCost", 90, 0, Integer.MAX_VALUE);

            this.kindredRiteCooldown = builder
                    .comment("Cooldown for Kindred Rite in seconds.")
                    .defineInRange("kindredRiteCooldown", 45, 0, Integer.MAX_VALUE);

            this.kindredRiteRange = builder
                    .comment("Target range for Kindred Rite.")
                    .defineInRange("kindredRiteRange", 8.0D, 0.0D, 128.0D);

            // Health ratios are fractions from 0 to 1. At the defaults, a 40-health mob must be at
            // 14 health or less and a 20-health player at 6 or less, unless the EP ratio rule
            // applies.
            this.mobTurnHealthThreshold = builder
                    .comment("Target mob must be at or below this health ratio to be turned unless EP ratio allows instant turning.")
                    .defineInRange("mobTurnHealthThreshold", 0.35D, 0.0D, 1.0D);

            this.playerTurnHealthThreshold = builder
                    .comment("Target player must be at or below this health ratio unless EP ratio allows instant turning. Consent is still required.")
                    .defineInRange("playerTurnHealthThreshold", 0.30D, 0.0D, 1.0D);

            // Ratio of target EP to owner EP. For example, at 0.01 an owner with 1,000,000 EP can
            // turn any target under 10,000 EP regardless of health.
            this.instantTurnEpRatio = builder
                    .comment("If target EP is below this ratio of owner EP, Kindred Rite ignores the health threshold. 0.01 means below 1 percent.")
                    .defineInRange("instantTurnEpRatio", 0.01D, 0.0D, 1.0D);

            // The floor of 20 ticks, one second, is the shortest consent window a file may set.
            this.playerTurnConsentTicks = builder
                    .comment("Player turning consent window in ticks. The target must be prompted first, then sneak during a second Kindred Rite attempt. 1200 ticks = 60 seconds.")
                    .defineInRange("playerTurnConsentTicks", 1200, 20, Integer.MAX_VALUE);

            this.kindredRiteSuccessBloodGain = builder
                    .comment("Blood gained by the owner after a successful Kindred Rite.")
                    .defineInRange("kindredRiteSuccessBloodGain", 35, 0, Integer.MAX_VALUE);

            // Floor 0 is accepted. The turning switches below use define(), which takes a plain
            // boolean with no range; both default to true.
            this.maxActiveBloodThralls = builder
                    .comment("Maximum active blood thralls.")
                    .defineInRange("maxActiveBloodThralls", 6, 0, Integer.MAX_VALUE);

            this.allowMobTurning = builder
                    .comment("If true, Kindred Rite can turn weakened mobs.")
                    .define("allowMobTurning", true);

            this.allowPlayerTurning = builder
                    .comment("If true, Kindred Rite can turn consenting weakened players into Bloodfiends.")
                    .define("allowPlayerTurning", true);

            builder.pop();
        }
    }

    /**
     * Every Black Communion setting, stored under blood_monarch.black_communion in fourteen
     * tables, two of them nested inside black_blood_conquest. Fields are declared in a different
     * order from the file: conquest and ecology fields come before shared_bloodline here but are
     * defined after blood_altar. The constructor, not this list, shows where each key lives.
     */
    public static final class BlackCommunion {
        public final ModConfigSpec.BooleanValue enabled;
        public final ModConfigSpec.IntValue maxMastery;
        public final ModConfigSpec.IntValue activationBloodCost;
        public final ModConfigSpec.IntValue duration;
        public final ModConfigSpec.IntValue pulseInterval;
        public final ModConfigSpec.IntValue collapseCooldown;

        public final ModConfigSpec.DoubleValue baseRadius;
        public final ModConfigSpec.DoubleValue maxRadius;
        public final ModConfigSpec.DoubleValue radiusPerPower;

        public final ModConfigSpec.DoubleValue maxPower;
        public final ModConfigSpec.DoubleValue bloodfiendWeight;
        public final ModConfigSpec.DoubleValue elderBloodfiendWeight;
        public final ModConfigSpec.DoubleValue bloodNobleWeight;
        public final ModConfigSpec.DoubleValue bloodMonarchWeight;
        public final ModConfigSpec.DoubleValue crimsonProgenitorWeight;
        public final ModConfigSpec.DoubleValue generationContributionPenalty;
        public final ModConfigSpec.DoubleValue minGenerationContribution;
        public final ModConfigSpec.DoubleValue emptyBloodContribution;
        public final ModConfigSpec.DoubleValue fullBloodContribution;
        public final ModConfigSpec.DoubleValue bloodDrainedPowerMultiplier;
        public final ModConfigSpec.DoubleValue thrallPowerMultiplier;
        public final ModConfigSpec.DoubleValue maxProgressContribution;
        public final ModConfigSpec.DoubleValue powerGainMultiplier;
        public final ModConfigSpec.DoubleValue nodeOfferingBloodCost;

        public final ModConfigSpec.BooleanValue conquestEnabled;
        public final ModConfigSpec.IntValue conquestRequiredAltarLevel;
        public final ModConfigSpec.IntValue conquestRequiredWorldStageForRoots;
        public final ModConfigSpec.IntValue conquestPlayerMemoryInterval;
        public final ModConfigSpec.IntValue conquestBaseScanRadius;
        public final ModConfigSpec.IntValue conquestMemoryPruneTicks;
        public final ModConfigSpec.IntValue conquestMinPlayerHeatTarget;
        public final ModConfigSpec.IntValue conquestMinBaseHeatTarget;
        public final ModConfigSpec.IntValue conquestMaxActiveRoots;

        public final ModConfigSpec.IntValue domainMaxLevel;
        public final ModConfigSpec.IntValue domainLevel6Xp;
        public final ModConfigSpec.IntValue domainLevel7Xp;
        public final ModConfigSpec.IntValue domainLevel8Xp;
        public final ModConfigSpec.IntValue domainLevel9Xp;
        public final ModConfigSpec.IntValue domainLevel10Xp;
        public final ModConfigSpec.IntValue domainXpPerBloom;
        public final ModConfigSpec.IntValue domainXpPerCompletedRoot;
        public final ModConfigSpec.IntValue domainXpPerBaseBreach;
        public final ModConfigSpec.IntValue domainXpPerConqueredChunk;

        public final ModConfigSpec.IntValue conquestRequiredDomainLevel;
        public final ModConfigSpec.IntValue conquestRequiredDomainLevelForRoots;
        public final ModConfigSpec.IntValue conquestWorldHeartRequiredDomainLevel;
        public final ModConfigSpec.IntValue conquestRootMaxTargetDistanceBlocks;
        public final ModConfigSpec.IntValue conquestRootBlocksPerTick;
        public final ModConfigSpec.IntValue conquestMaxRootsProcessedPerTick;
        public final ModConfigSpec.IntValue conquestRootTickInterval;
        public final ModConfigSpec.IntValue conquestRootStartCost;
        public final ModConfigSpec.IntValue conquestRootStepCost;
        public final ModConfigSpec.IntValue conquestRootMaxAge;
        public final ModConfigSpec.IntValue conquestRootReachDistanceChunks;

        public final ModConfigSpec.IntValue conquestBloomTickInterval;
        public final ModConfigSpec.IntValue conquestBloomStartBlood;
        public final ModConfigSpec.IntValue conquestBaseBloomBloodMultiplier;
        public final ModConfigSpec.IntValue conquestBloomMaxStoredBlood;
        public final ModConfigSpec.IntValue conquestBloomFeedInterval;
        public final ModConfigSpec.IntValue conquestBloomFeedAmount;
        public final ModConfigSpec.IntValue conquestBloomSpreadBlocks;
        public final ModConfigSpec.IntValue conquestBloomBurstSpreadBlocks;
        public final ModConfigSpec.IntValue conquestBaseBloomBurstSpreadBlocks;
        public final ModConfigSpec.IntValue conquestBloomDrainMaxBlood;
        public final ModConfigSpec.IntValue conquestBloomGrowthDivisor;
        public final ModConfigSpec.IntValue conquestBloomBloodDivisor;
        public final ModConfigSpec.DoubleValue conquestBloomHealMultiplier;
        public final ModConfigSpec.DoubleValue conquestBloomSpiritualMultiplier;
        public final ModConfigSpec.DoubleValue conquestBloomMagiculeMultiplier;

        public final ModConfigSpec.IntValue conquestHeartTickInterval;
        public final ModConfigSpec.IntValue conquestWorldHeartStage;
        public final ModConfigSpec.IntValue conquestWorldHeartSpreadBlocks;
        public final ModConfigSpec.IntValue conquestWorldHeartMinGrowth;
        public final ModConfigSpec.DoubleValue conquestWorldHeartHealMultiplier;
        public final ModConfigSpec.DoubleValue conquestWorldHeartSpiritualMultiplier;
        public final ModConfigSpec.DoubleValue conquestWorldHeartMagiculeMultiplier;

        public final ModConfigSpec.IntValue conquestConqueredThreshold;
        public final ModConfigSpec.IntValue conquestBlockBreakPressure;

        public final ModConfigSpec.IntValue conquestStage1RequiredAltarLevel;
        public final ModConfigSpec.IntValue conquestStage1RequiredTotalBlood;
        public final ModConfigSpec.IntValue conquestStage2RequiredBlooms;
        public final ModConfigSpec.IntValue conquestStage2RequiredCompletedRoots;
        public final ModConfigSpec.IntValue conquestStage3RequiredBlooms;
        public final ModConfigSpec.IntValue conquestStage3RequiredBaseBreaches;
        public final ModConfigSpec.IntValue conquestStage3RequiredConqueredChunks;
        public final ModConfigSpec.IntValue conquestStage4RequiredBlooms;
        public final ModConfigSpec.IntValue conquestStage4RequiredBaseBreaches;
        public final ModConfigSpec.IntValue conquestStage4RequiredConqueredChunks;
        public final ModConfigSpec.IntValue conquestStage5RequiredBlooms;
        public final ModConfigSpec.IntValue conquestStage5RequiredBaseBreaches;
        public final ModConfigSpec.IntValue conquestStage5RequiredCompletedRoots;
        public final ModConfigSpec.IntValue conquestStage5RequiredConqueredChunks;
        public final ModConfigSpec.IntValue conquestWorldHeartRequiredBlooms;
        public final ModConfigSpec.IntValue conquestWorldHeartRequiredBaseBreaches;
        public final ModConfigSpec.IntValue conquestWorldHeartRequiredConqueredChunks;
        public final ModConfigSpec.IntValue conquestWorldHeartRequiredCompletedRoots;

        public final ModConfigSpec.DoubleValue conquestGrowthHealthPerPoint;
        public final ModConfigSpec.DoubleValue conquestGrowthAttackPerPoint;
        public final ModConfigSpec.DoubleValue conquestGrowthSpeedPerPoint;
        public final ModConfigSpec.DoubleValue conquestGrowthMaxHealthCap;
        public final ModConfigSpec.DoubleValue conquestGrowthMaxAttackCap;
        public final ModConfigSpec.DoubleValue conquestGrowthMaxSpeedCap;

        public final ModConfigSpec.BooleanValue ecologyEnabled;
        public final ModConfigSpec.IntValue ecologyMinimumWorldStage;
        public final ModConfigSpec.IntValue ecologyVirtualStepInterval;
        public final ModConfigSpec.IntValue ecologyVirtualClaimSteps;
        public final ModConfigSpec.IntValue ecologyVirtualStepBloodCost;
        public final ModConfigSpec.IntValue ecologyMaterializeInterval;
        public final ModConfigSpec.IntValue ecologyBuildInterval;
        public final ModConfigSpec.IntValue ecologyTickInterval;
        public final ModConfigSpec.IntValue ecologyMaxStructures;
        public final ModConfigSpec.IntValue ecologyBuildBloodCost;
        public final ModConfigSpec.IntValue ecologyStructureMinSpacing;
        public final ModConfigSpec.IntValue ecologySpireSpreadInterval;
        public final ModConfigSpec.IntValue ecologySpireSpreadBlocks;
        public final ModConfigSpec.IntValue ecologyNestPulseInterval;
        public final ModConfigSpec.IntValue ecologyNestRadius;
        public final ModConfigSpec.DoubleValue ecologyNestPulseDamage;
        public final ModConfigSpec.IntValue ecologyCorruptionDecayTicks;
        public final ModConfigSpec.IntValue ecologyConversionMarks;
        public final ModConfigSpec.DoubleValue ecologyConversionHealthRatio;
        public final ModConfigSpec.IntValue ecologyMinionCapPerNest;
        public final ModConfigSpec.IntValue ecologyConversionBloodCost;
        public final ModConfigSpec.IntValue ecologyMinionThinkInterval;
        public final ModConfigSpec.IntValue ecologyMinionTargetRadius;
        public final ModConfigSpec.DoubleValue ecologyMinionMoveSpeed;
        public final ModConfigSpec.IntValue ecologyMinionAttackInterval;
        public final ModConfigSpec.DoubleValue ecologyMinionDamage;
        public final ModConfigSpec.IntValue ecologyFusionInterval;
        public final ModConfigSpec.IntValue ecologyFusionRadius;
        public final ModConfigSpec.IntValue ecologyFusionBloodCost;
        public final ModConfigSpec.IntValue ecologyMaxFusionTier;
        public final ModConfigSpec.IntValue ecologyReservoirFeedInterval;
        public final ModConfigSpec.IntValue ecologyReservoirFeedAmount;
        public final ModConfigSpec.IntValue ecologyBloodCollectionRadius;
        public final ModConfigSpec.IntValue ecologyStructureBloodCapacity;
        public final ModConfigSpec.DoubleValue ecologyBloodHealthDivisor;
        public final ModConfigSpec.IntValue ecologyMaxBloodPerKill;
        public final ModConfigSpec.IntValue ecologyVirtualStepsPerPulse;
        public final ModConfigSpec.IntValue ecologyMaxPendingBuilds;
        public final ModConfigSpec.IntValue ecologyPendingProcessInterval;
        public final ModConfigSpec.BooleanValue ecologyRemoteAltarsEnabled;
        public final ModConfigSpec.IntValue ecologyRemoteAltarMinDistance;
        public final ModConfigSpec.IntValue ecologyRemoteAltarRequiredChunkValue;
        public final ModConfigSpec.IntValue ecologyRemoteAltarBloodCost;
        public final ModConfigSpec.IntValue ecologyRemoteAltarSeedFuel;
        public final ModConfigSpec.IntValue ecologyRemoteAltarAttemptEvery;
        public final ModConfigSpec.IntValue ecologyWorldHeartRootCount;
        public final ModConfigSpec.IntValue ecologyWorldHeartRootInterval;
        public final ModConfigSpec.IntValue ecologySummonerInterval;
        public final ModConfigSpec.IntValue ecologySummonerBloodCost;
        public final ModConfigSpec.IntValue ecologySummonerCap;
        public final ModConfigSpec.IntValue ecologyRelayInterval;
        public final ModConfigSpec.IntValue ecologyRelayBloodCost;
        public final ModConfigSpec.IntValue ecologyRelaySteps;
        public final ModConfigSpec.IntValue ecologySanctuaryInterval;
        public final ModConfigSpec.IntValue ecologySanctuaryRadius;
        public final ModConfigSpec.DoubleValue ecologySanctuaryHeal;
        public final ModConfigSpec.IntValue ecologyHuntingBeaconInterval;
        public final ModConfigSpec.IntValue ecologyHuntingBeaconRadius;
        public final ModConfigSpec.IntValue ecologyFusionPowerPerConqueredChunk;
        public final ModConfigSpec.DoubleValue ecologyFusionHealthPerPower;
        public final ModConfigSpec.DoubleValue ecologyFusionAttackPerPower;
        public final ModConfigSpec.DoubleValue ecologyFusionMaxHealthMultiplier;
        public final ModConfigSpec.DoubleValue ecologyFusionMaxAttackMultiplier;
        public final ModConfigSpec.DoubleValue ecologyFusionMaxArmor;

        public final ModConfigSpec.IntValue sharedBloodTransferPerPulse;
        public final ModConfigSpec.DoubleValue sharedBloodLowRatio;
        public final ModConfigSpec.DoubleValue sharedBloodDonorMinRatio;
        public final ModConfigSpec.IntValue progenitorBloodGainPerPulse;
        public final ModConfigSpec.IntValue linkedBloodGainPerPulse;
        public final ModConfigSpec.DoubleValue linkedHealPerPulse;
        public final ModConfigSpec.DoubleValue linkedSpiritualRestorePerPulse;
        public final ModConfigSpec.DoubleValue linkedMagiculeRestorePerPulse;

        public final ModConfigSpec.DoubleValue baseDamageReduction;
        public final ModConfigSpec.DoubleValue damageReductionPerPower;
        public final ModConfigSpec.DoubleValue maxDamageReduction;
        public final ModConfigSpec.DoubleValue damageBoostPerPower;
        public final ModConfigSpec.DoubleValue maxDamageBoost;

        public final ModConfigSpec.IntValue infectionStacksPerPulse;
        public final ModConfigSpec.IntValue maxInfectionStacks;
        public final ModConfigSpec.IntValue infectionDuration;
        public final ModConfigSpec.IntValue infectionBrandDuration;
        public final ModConfigSpec.IntValue infectionDamageInterval;
        public final ModConfigSpec.DoubleValue infectionPulseDamage;
        public final ModConfigSpec.DoubleValue infectionMaxPulseDamage;
        public final ModConfigSpec.IntValue infectionBloodLeak;
        public final ModConfigSpec.DoubleValue infectionHealLeak;
        public final ModConfigSpec.DoubleValue infectionDamageBoostPerStack;
        public final ModConfigSpec.DoubleValue maxInfectionDamageBoost;
        public final ModConfigSpec.BooleanValue skipBloodlessInfection;
        public final ModConfigSpec.DoubleValue deathSpreadRadius;
        public final ModConfigSpec.IntValue killBloodGain;
        public final ModConfigSpec.DoubleValue killHeal;
        public final ModConfigSpec.DoubleValue killPowerGain;

        public final ModConfigSpec.IntValue preventDeathBloodCost;
        public final ModConfigSpec.DoubleValue preventDeathHealthRatio;
        public final ModConfigSpec.IntValue preventDeathInvulnerabilityTicks;
        public final ModConfigSpec.IntValue preventDeathCooldownTicks;
        public final ModConfigSpec.DoubleValue preventDeathSpiritualRestore;
        public final ModConfigSpec.DoubleValue preventDeathMagiculeRestore;
        public final ModConfigSpec.DoubleValue preventDeathInfectionRadius;
        public final ModConfigSpec.IntValue preventDeathInfectionStacks;

        public final ModConfigSpec.DoubleValue collapseBaseDamage;
        public final ModConfigSpec.DoubleValue collapseDamagePerPower;
        public final ModConfigSpec.DoubleValue collapseMaxDamage;
        public final ModConfigSpec.DoubleValue collapseHeal;
        public final ModConfigSpec.DoubleValue collapseSpiritualHeal;
        public final ModConfigSpec.DoubleValue collapseMagiculeRestore;
        public final ModConfigSpec.IntValue collapseBloodRestore;
        public final ModConfigSpec.IntValue collapseBrandDuration;
        public final ModConfigSpec.DoubleValue collapseMobTurnHealthThreshold;

        public final ModConfigSpec.BooleanValue blockInfectionEnabled;
        public final ModConfigSpec.IntValue blockInfectionAttempts;
        public final ModConfigSpec.IntValue blockInfectionBlocksPerPulse;
        public final ModConfigSpec.IntValue blockInfectionMaxBlocksPerPulse;
        public final ModConfigSpec.DoubleValue blockInfectionBlocksPerPower;
        public final ModConfigSpec.DoubleValue blockInfectionMaxRadius;
        public final ModConfigSpec.IntValue blockInfectionVerticalRange;
        public final ModConfigSpec.IntValue linkedBloodfiendsSpreadBlocks;
        public final ModConfigSpec.IntValue linkedBloodfiendSpreadAttempts;
        public final ModConfigSpec.DoubleValue linkedBloodfiendSpreadRadius;

        public final ModConfigSpec.IntValue domainChunkValuePerBlock;
        public final ModConfigSpec.IntValue domainChunkValueSacrificeBonus;
        public final ModConfigSpec.IntValue domainChunkMaxValue;
        public final ModConfigSpec.IntValue domainBiomeChunkValueRequired;

        public final ModConfigSpec.BooleanValue domainBiomeBuffsEnabled;
        public final ModConfigSpec.IntValue domainBiomeBuffInterval;
        public final ModConfigSpec.DoubleValue domainBiomeBloodfiendHeal;
        public final ModConfigSpec.DoubleValue domainBiomeBloodfiendSpiritualRestore;
        public final ModConfigSpec.DoubleValue domainBiomeBloodfiendMagiculeRestore;
        public final ModConfigSpec.IntValue domainBiomeBloodfiendBloodGain;
        public final ModConfigSpec.IntValue domainBiomeBloodfiendBloodGainPerAltarLevel;
        public final ModConfigSpec.DoubleValue domainBiomeBuffPerAltarLevel;
        public final ModConfigSpec.IntValue domainBiomeAltarLevelSearchRadius;
        public final ModConfigSpec.BooleanValue domainBiomeDamagesEnemies;
        public final ModConfigSpec.DoubleValue domainBiomeEnemyDamage;
        public final ModConfigSpec.IntValue domainBiomeKillBloodGain;

        public final ModConfigSpec.BooleanValue bloodAltarEnabled;
        public final ModConfigSpec.BooleanValue allowMultipleBloodAltars;
        public final ModConfigSpec.DoubleValue altarRequiredPower;
        public final ModConfigSpec.IntValue altarRequiredChunkValue;
        public final ModConfigSpec.IntValue altarSpawnSearchRadius;
        public final ModConfigSpec.IntValue altarNoSpawnNearRadius;
        public final ModConfigSpec.BooleanValue altarSacrificeEnabled;
        public final ModConfigSpec.IntValue altarFuelPerBlock;
        public final ModConfigSpec.IntValue altarMaxStoredBlood;
        public final ModConfigSpec.IntValue altarMaxLevel;
        public final ModConfigSpec.IntValue altarLevel1Blood;
        public final ModConfigSpec.IntValue altarLevel2Blood;
        public final ModConfigSpec.IntValue altarLevel3Blood;
        public final ModConfigSpec.IntValue altarLevel4Blood;
        public final ModConfigSpec.IntValue altarLevel5Blood;
        public final ModConfigSpec.BooleanValue altarPassiveSpreadEnabled;
        public final ModConfigSpec.IntValue altarSpreadInterval;
        public final ModConfigSpec.IntValue altarSpreadAttempts;
        public final ModConfigSpec.IntValue altarSpreadBlocksPerPulse;
        public final ModConfigSpec.IntValue altarSpreadBlocksPerLevel;
        public final ModConfigSpec.DoubleValue altarBaseRadius;
        public final ModConfigSpec.DoubleValue altarRadiusPerLevel;
        public final ModConfigSpec.IntValue altarSacrificeBurstAttempts;
        public final ModConfigSpec.IntValue altarSacrificeBurstBlocks;
        public final ModConfigSpec.IntValue altarSacrificeBurstBlocksPerLevel;
        public final ModConfigSpec.IntValue dormantSpreadInterval;
        public final ModConfigSpec.IntValue dormantSpreadBlocksPerPulse;

        BlackCommunion(ModConfigSpec.Builder builder) {
            // enabled and maxMastery are defined before the first push, so they sit directly in
            // black_communion and not in a subtable.
            this.enabled = builder
                    .comment("If true, Crimson Progenitors can use Black Communion.")
                    .define("enabled", true);

            this.maxMastery = builder
                    .comment("Maximum mastery for Black Communion.")
                    .defineInRange("maxMastery", 1000, 1, Integer.MAX_VALUE);

            builder.push("activation");

            this.activationBloodCost = builder
                    .comment("Blood cost paid by the Crimson Progenitor when the communion starts.")
                    .defineInRange("activationBloodCost", 140, 0, Integer.MAX_VALUE);

            // Floor 20 ticks. With the default 2,400-tick duration and 40-tick pulse, a full
            // communion runs 60 pulses, each paying nodeOfferingBloodCost per participant weight.
            this.duration = builder
                    .comment("Maximum active duration in ticks. 2400 ticks = 2 minutes.")
                    .defineInRange("duration", 2400, 20, Integer.MAX_VALUE);

            this.pulseInterval = builder
                    .comment("How often the network pulses. 40 ticks = 2 seconds.")
                    .defineInRange("pulseInterval", 40, 1, Integer.MAX_VALUE);

            // Counted in seconds per its description, unlike duration and pulseInterval in ticks;
            // 90 seconds equals 1,800 ticks.
            this.collapseCooldown = builder
                    .comment("Cooldown in seconds after manually collapsing Black Communion.")
                    .defineInRange("collapseCooldown", 90, 0, Integer.MAX_VALUE);

            builder.pop();
            builder.push("radius");

            // Radius starts at 24, gains 0.08 per stored power and is capped at 96. At the default
            // maxPower of 800 that gives 24 + 64 = 88, so the cap is reached only if maxPower is
            // raised to 900 or more.
            this.baseRadius = builder
                    .comment("Starting ritual radius.")
                    .defineInRange("baseRadius", 24.0D, 1.0D, 512.0D);

            this.maxRadius = builder
                    .comment("Maximum ritual radius after power scaling.")
                    .defineInRange("maxRadius", 96.0D, 1.0D, 512.0D);

            this.radiusPerPower = builder
                    .comment("Radius gained per stored communion power.")
                    .defineInRange("radiusPerPower", 0.08D, 0.0D, 16.0D);

            builder.pop();
            builder.push("power");

            // Floor 1 keeps a positive power ceiling. Several per-power values below are sized
            // against 800: block spread reaches its cap exactly there, while damage reduction,
            // damage boost and radius stay under theirs.
            this.maxPower = builder
                    .comment("Maximum stored communion power.")
                    .defineInRange("maxPower", 800.0D, 1.0D, Double.MAX_VALUE);

            // Participant weights rise 1, 2, 4, 7 and 12 from Bloodfiend to Crimson Progenitor.
            // With nodeOfferingBloodCost at 0.35, that is 0.35 blood a pulse for a Bloodfiend and
            // 4.2 for a Progenitor.
            this.bloodfiendWeight = builder
                    .comment("Power weight for Bloodfiend participants.")
                    .defineInRange("bloodfiendWeight", 1.0D, 0.0D, 1024.0D);

            this.elderBloodfiendWeight = builder
                    .comment("Power weight for Elder Bloodfiend participants.")
                    .defineInRange("elderBloodfiendWeight", 2.0D, 0.0D, 1024.0D);

            this.bloodNobleWeight = builder
                    .comment("Power weight for Blood Noble participants.")
                    .defineInRange("bloodNobleWeight", 4.0D, 0.0D, 1024.0D);

            this.bloodMonarchWeight = builder
                    .comment("Power weight for Blood Monarch participants.")
                    .defineInRange("bloodMonarchWeight", 7.0D, 0.0D, 1024.0D);

            this.crimsonProgenitorWeight = builder
                    .comment("Power weight for Crimson Progenitor participants.")
                    .defineInRange("crimsonProgenitorWeight", 12.0D, 0.0D, 1024.0D);

            // Generation 12 sits 11 steps past generation 1. That gives 11 × 0.04 = 0.44 of
            // penalty, leaving 0.56 of a full contribution, which is still above the 0.45 minimum.
            this.generationContributionPenalty = builder
                    .comment("Power contribution penalty per generation after generation 1.")
                    .defineInRange("generationContributionPenalty", 0.04D, 0.0D, 1.0D);

            this.minGenerationContribution = builder
                    .comment("Minimum generation contribution multiplier.")
                    .defineInRange("minGenerationContribution", 0.45D, 0.0D, 1.0D);

            // Per the descriptions, a node gives at least 0.25 and gains up to 1.0 more in
            // proportion to its stored blood ratio, so half-full blood gives 0.25 + 0.5 = 0.75.
            this.emptyBloodContribution = builder
                    .comment("Minimum contribution even if a linked Bloodfiend is low on blood.")
                    .defineInRange("emptyBloodContribution", 0.25D, 0.0D, 1024.0D);

            this.fullBloodContribution = builder
                    .comment("Contribution added based on stored blood ratio.")
                    .defineInRange("fullBloodContribution", 1.0D, 0.0D, 1024.0D);

            // Progress bonuses reach the 10-point per-participant cap quickly: 12,500 blood
            // drained × 0.0008 = 10, and 125 thralls × 0.08 = 10, so either total alone reaches
            // it.
            this.bloodDrainedPowerMultiplier = builder
                    .comment("Extra power per total blood drained by the participant.")
                    .defineInRange("bloodDrainedPowerMultiplier", 0.0008D, 0.0D, 1024.0D);

            this.thrallPowerMultiplier = builder
                    .comment("Extra power per total thrall turned by the participant.")
                    .defineInRange("thrallPowerMultiplier", 0.08D, 0.0D, 1024.0D);

            this.maxProgressContribution = builder
                    .comment("Maximum extra power from progress stats per participant per pulse.")
                    .defineInRange("maxProgressContribution", 10.0D, 0.0D, 1024.0D);

            // Final scale on power gained per pulse, applied after weights and contributions; 0.08
            // turns a raw gain of 12.5 into 1 power.
            this.powerGainMultiplier = builder
                    .comment("Final multiplier for communion power gained per pulse.")
                    .defineInRange("powerGainMultiplier", 0.08D, 0.0D, 1024.0D);

            this.nodeOfferingBloodCost = builder
                    .comment("Blood paid per participant weight each pulse.")
                    .defineInRange("nodeOfferingBloodCost", 0.35D, 0.0D, 1024.0D);

            builder.pop();
            builder.push("shared_bloodline");

            // Moves 6 blood per pulse. The receive ratio of 0.35 sits below the donor ratio of
            // 0.45, leaving a band where a node neither gives nor takes. Nothing here forces that
            // order, so a file may set the two to overlap.
            this.sharedBloodTransferPerPulse = builder
                    .comment("Blood moved from high-blood nodes to low-blood nodes per pulse.")
                    .defineInRange("sharedBloodTransferPerPulse", 6, 0, Integer.MAX_VALUE);

            this.sharedBloodLowRatio = builder
                    .comment("A linked Bloodfiend below this blood ratio can receive shared blood.")
                    .defineInRange("sharedBloodLowRatio", 0.35D, 0.0D, 1.0D);

            this.sharedBloodDonorMinRatio = builder
                    .comment("A linked Bloodfiend must stay above this blood ratio to donate shared blood.")
                    .defineInRange("sharedBloodDonorMinRatio", 0.45D, 0.0D, 1.0D);

            // Per-pulse gains of 4 blood for the Progenitor and 2 for each linked Bloodfiend come
            // to 240 and 120 blood over the 60 pulses of a full default communion.
            this.progenitorBloodGainPerPulse = builder
                    .comment("Blood gained by the Progenitor every pulse.")
                    .defineInRange("progenitorBloodGainPerPulse", 4, 0, Integer.MAX_VALUE);

            this.linkedBloodGainPerPulse = builder
                    .comment("Blood gained by every linked Bloodfiend every pulse.")
                    .defineInRange("linkedBloodGainPerPulse", 2, 0, Integer.MAX_VALUE);

            // These restores are far larger than the tier stats, for example 2,000 health per
            // pulse against the base tier's 20 max health. Their only bound is Double.MAX_VALUE.
            this.linkedHealPerPulse = builder
                    .comment("Health restored to every linked Bloodfiend every pulse.")
                    .defineInRange("linkedHealPerPulse", 2_000.0D, 0.0D, Double.MAX_VALUE);

            this.linkedSpiritualRestorePerPulse = builder
                    .comment("Spiritual health restored to every linked Bloodfiend every pulse.")
                    .defineInRange("linkedSpiritualRestorePerPulse", 6_000.0D, 0.0D, Double.MAX_VALUE);

            this.linkedMagiculeRestorePerPulse = builder
                    .comment("Magicules restored to every linked Bloodfiend every pulse.")
                    .defineInRange("linkedMagiculeRestorePerPulse", 120_000.0D, 0.0D, Double.MAX_VALUE);

            builder.pop();
            builder.push("combat");

            // Reduction starts at 0.10 and gains 0.0008 per power, so 800 power gives 0.10 + 0.64
            // = 0.74, just under the 0.75 cap. The boost side gives 0.0009 × 800 = 0.72, under its
            // 1.50 cap.
            this.baseDamageReduction = builder
                    .comment("Base damage reduction for linked Bloodfiends.")
                    .defineInRange("baseDamageReduction", 0.10D, 0.0D, 1.0D);

            this.damageReductionPerPower = builder
                    .comment("Extra damage reduction per communion power.")
                    .defineInRange("damageReductionPerPower", 0.0008D, 0.0D, 1.0D);

            this.maxDamageReduction = builder
                    .comment("Maximum damage reduction for linked Bloodfiends.")
                    .defineInRange("maxDamageReduction", 0.75D, 0.0D, 1.0D);

            this.damageBoostPerPower = builder
                    .comment("Damage boost per communion power for linked Bloodfiends.")
                    .defineInRange("damageBoostPerPower", 0.0009D, 0.0D, 1024.0D);

            this.maxDamageBoost = builder
                    .comment("Maximum damage boost from communion power.")
                    .defineInRange("maxDamageBoost", 1.50D, 0.0D, 1024.0D);

            builder.pop();
            builder.push("infection");

            // At the defaults, 12 stacks × 0.75 = 9 damage per infection pulse, far below the 45
            // cap, and 12 × 0.035 = 0.42 damage boost, below the 1.20 cap. A 500-tick infection
            // spans 8 full damage intervals of 60 ticks.
            this.infectionStacksPerPulse = builder
                    .comment("Black infection stacks applied to enemies per pulse.")
                    .defineInRange("infectionStacksPerPulse", 1, 0, Integer.MAX_VALUE);

            this.maxInfectionStacks = builder
                    .comment("Maximum black infection stacks.")
                    .defineInRange("maxInfectionStacks", 12, 1, Integer.MAX_VALUE);

            this.infectionDuration = builder
                    .comment("Black infection duration in ticks.")
                    .defineInRange("infectionDuration", 500, 1, Integer.MAX_VALUE);

            this.infectionBrandDuration = builder
                    .comment("Blood Brand duration applied by black infection.")
                    .defineInRange("infectionBrandDuration", 160, 1, Integer.MAX_VALUE);

            this.infectionDamageInterval = builder
                    .comment("How often infection deals damage.")
                    .defineInRange("infectionDamageInterval", 60, 1, Integer.MAX_VALUE);

            this.infectionPulseDamage = builder
                    .comment("Damage per infection stack per infection pulse.")
                    .defineInRange("infectionPulseDamage", 0.75D, 0.0D, Double.MAX_VALUE);

            this.infectionMaxPulseDamage = builder
                    .comment("Maximum infection pulse damage.")
                    .defineInRange("infectionMaxPulseDamage", 45.0D, 0.0D, Double.MAX_VALUE);

            // Leaks are counted per stack per pulse, so a target at 12 stacks gives each linked
            // Bloodfiend 12 blood and 3 health every infection pulse.
            this.infectionBloodLeak = builder
                    .comment("Blood gained by linked Bloodfiends per infection stack per pulse.")
                    .defineInRange("infectionBloodLeak", 1, 0, Integer.MAX_VALUE);

            this.infectionHealLeak = builder
                    .comment("Healing gained by linked Bloodfiends per infection stack per pulse.")
                    .defineInRange("infectionHealLeak", 0.25D, 0.0D, Double.MAX_VALUE);

            this.infectionDamageBoostPerStack = builder
                    .comment("Extra damage linked Bloodfiends deal per infection stack on the target.")
                    .defineInRange("infectionDamageBoostPerStack", 0.035D, 0.0D, 1024.0D);

            this.maxInfectionDamageBoost = builder
                    .comment("Maximum damage boost from infection stacks.")
                    .defineInRange("maxInfectionDamageBoost", 1.20D, 0.0D, 1024.0D);

            this.skipBloodlessInfection = builder
                    .comment("If true, black infection ignores bloodless entities.")
                    .define("skipBloodlessInfection", true);

            this.deathSpreadRadius = builder
                    .comment("Radius where infection spreads when an infected target dies.")
                    .defineInRange("deathSpreadRadius", 10.0D, 0.0D, 128.0D);

            // Each infected kill gives linked Bloodfiends 8 blood and 4 health and adds 8 power,
            // so 100 such kills alone fill the default 800 power.
            this.killBloodGain = builder
                    .comment("Blood gained by linked Bloodfiends when infected enemies die.")
                    .defineInRange("killBloodGain", 8, 0, Integer.MAX_VALUE);

            this.killHeal = builder
                    .comment("Healing gained by linked Bloodfiends when infected enemies die.")
                    .defineInRange("killHeal", 4.0D, 0.0D, Double.MAX_VALUE);

            this.killPowerGain = builder
                    .comment("Communion power gained when infected enemies die.")
                    .defineInRange("killPowerGain", 8.0D, 0.0D, Double.MAX_VALUE);

            builder.pop();
            builder.push("death_prevention");

            // Floor 1 means a rescue is never free. By the defaults, invulnerability lasts 80
            // ticks and the rescue cooldown 120, so the cooldown outlasts invulnerability by 40
            // ticks, two seconds.
            this.preventDeathBloodCost = builder
                    .comment("Total shared network blood cost to prevent a linked Bloodfiend death.")
                    .defineInRange("preventDeathBloodCost", 80, 1, Integer.MAX_VALUE);

            // Range 0.01 to 1, so a rescue never restores zero health; 0.18 of a 100-health
            // maximum is 18.
            this.preventDeathHealthRatio = builder
                    .comment("Health ratio restored when death is prevented.")
                    .defineInRange("preventDeathHealthRatio", 0.18D, 0.01D, 1.0D);

            this.preventDeathInvulnerabilityTicks = builder
                    .comment("Invulnerability ticks after death prevention.")
                    .defineInRange("preventDeathInvulnerabilityTicks", 80, 0, Integer.MAX_VALUE);

            this.preventDeathCooldownTicks = builder
                    .comment("Cooldown ticks before the network can prevent another death.")
                    .defineInRange("preventDeathCooldownTicks", 120, 0, Integer.MAX_VALUE);

            this.preventDeathSpiritualRestore = builder
                    .comment("Spiritual health restored on death prevention.")
                    .defineInRange("preventDeathSpiritualRestore", 250.0D, 0.0D, Double.MAX_VALUE);

            this.preventDeathMagiculeRestore = builder
                    .comment("Magicules restored on death prevention.")
                    .defineInRange("preventDeathMagiculeRestore", 500_000.0D, 0.0D, Double.MAX_VALUE);

            this.preventDeathInfectionRadius = builder
                    .comment("Black infection burst radius when death is prevented.")
                    .defineInRange("preventDeathInfectionRadius", 12.0D, 0.0D, 128.0D);

            this.preventDeathInfectionStacks = builder
                    .comment("Infection stacks applied by death prevention burst.")
                    .defineInRange("preventDeathInfectionStacks", 3, 0, Integer.MAX_VALUE);

            builder.pop();
            builder.push("collapse");

            // Collapse damage at full default power is 1,000 + 0.32 × 800 = 1,256, well under the
            // 35,000 cap, which would need about 106,250 power to reach.
            this.collapseBaseDamage = builder
                    .comment("Base damage dealt by Black Eucharist collapse.")
                    .defineInRange("collapseBaseDamage", 1_000.0D, 0.0D, Double.MAX_VALUE);

            this.collapseDamagePerPower = builder
                    .comment("Extra collapse damage per communion power.")
                    .defineInRange("collapseDamagePerPower", 0.32D, 0.0D, Double.MAX_VALUE);

            this.collapseMaxDamage = builder
                    .comment("Maximum collapse damage.")
                    .defineInRange("collapseMaxDamage", 35_000.0D, 0.0D, Double.MAX_VALUE);

            // Collapse restores are large flat amounts per linked Bloodfiend: 60,000 health,
            // 1,200,000 spiritual health, 2,500,000 magicules and 120 blood. The 120 blood alone
            // is above the base tier's 100 max blood.
            this.collapseHeal = builder
                    .comment("Health restored to linked Bloodfiends on collapse.")
                    .defineInRange("collapseHeal", 60_000.0D, 0.0D, Double.MAX_VALUE);

            this.collapseSpiritualHeal = builder
                    .comment("Spiritual health restored to linked Bloodfiends on collapse.")
                    .defineInRange("collapseSpiritualHeal", 1_200_000.0D, 0.0D, Double.MAX_VALUE);

            this.collapseMagiculeRestore = builder
                    .comment("Magicules restored to linked Bloodfiends on collapse.")
                    .defineInRange("collapseMagiculeRestore", 2_500_000.0D, 0.0D, Double.MAX_VALUE);

            this.collapseBloodRestore = builder
                    .comment("Blood restored to linked Bloodfiends on collapse.")
                    .defineInRange("collapseBloodRestore", 120, 0, Integer.MAX_VALUE);

            // A collapse brand lasts 700 ticks, 35 seconds, longer than the 160-tick brand applied
            // by ordinary infection.
            this.collapseBrandDuration = builder
                    .comment("Blood Brand duration applied during collapse.")
                    .defineInRange("collapseBrandDuration", 700, 1, Integer.MAX_VALUE);

            this.collapseMobTurnHealthThreshold = builder
                    .comment("Infected mobs below this health ratio can be turned by collapse.")
                    .defineInRange("collapseMobTurnHealthThreshold", 0.25D, 0.0D, 1.0D);

            builder.pop();
            builder.push("black_blood_domain");

            // Defaults to false, one of the two Black Communion booleans that ship off; the other
            // is allowMultipleBloodAltars.
            this.blockInfectionEnabled = builder
                    .comment("If true, Black Communion can infect blocks and create Black Blood Domains.")
                    .define("blockInfectionEnabled", false);

            this.blockInfectionAttempts = builder
                    .comment("Random block infection attempts per active communion pulse.")
                    .defineInRange("blockInfectionAttempts", 96, 0, Integer.MAX_VALUE);

            // Spread is 14 blocks plus 0.035 per stored power, capped at 42. At the default 800
            // power that is 14 + 28 = 42, exactly the cap, so power above 800 adds nothing unless
            // the cap is raised.
            this.blockInfectionBlocksPerPulse = builder
                    .comment("Fast spread blocks per communion pulse before power scaling.")
                    .defineInRange("blockInfectionBlocksPerPulse", 14, 0, Integer.MAX_VALUE);

            this.blockInfectionMaxBlocksPerPulse = builder
                    .comment("Maximum blocks infected by the progenitor per communion pulse.")
                    .defineInRange("blockInfectionMaxBlocksPerPulse", 42, 0, Integer.MAX_VALUE);

            this.blockInfectionBlocksPerPower = builder
                    .comment("Extra fast spread blocks per stored communion power.")
                    .defineInRange("blockInfectionBlocksPerPower", 0.035D, 0.0D, 1024.0D);

            // The cap of 72 is below the 88 that the ritual radius reaches at full default power.
            this.blockInfectionMaxRadius = builder
                    .comment("Maximum radius used by active communion block infection.")
                    .defineInRange("blockInfectionMaxRadius", 72.0D, 1.0D, 512.0D);

            this.blockInfectionVerticalRange = builder
                    .comment("Vertical random spread range for block infection.")
                    .defineInRange("blockInfectionVerticalRange", 5, 1, 64);

            // Each linked Bloodfiend adds 2 blocks from 16 attempts within 18 blocks of itself;
            // all three ranges are independent of the progenitor's values above.
            this.linkedBloodfiendsSpreadBlocks = builder
                    .comment("Extra block spread from each linked Bloodfiend during active communion.")
                    .defineInRange("linkedBloodfiendsSpreadBlocks", 2, 0, Integer.MAX_VALUE);

            this.linkedBloodfiendSpreadAttempts = builder
                    .comment("Random spread attempts around each linked Bloodfiend.")
                    .defineInRange("linkedBloodfiendSpreadAttempts", 16, 0, Integer.MAX_VALUE);

            this.linkedBloodfiendSpreadRadius = builder
                    .comment("Spread radius around linked Bloodfiends.")
                    .defineInRange("linkedBloodfiendSpreadRadius", 18.0D, 1.0D, 512.0D);

            // Virtual chunk value rises 1 per infected block, up to 1,000 per chunk. At the
            // defaults an altar needs 28, a domain biome 36 and a remote ecology altar 120; two
            // sacrifices at 18 each reach 36 on their own.
            this.domainChunkValuePerBlock = builder
                    .comment("Virtual domain value added to a chunk per infected block. Buffs use this instead of scanning blocks.")
                    .defineInRange("domainChunkValuePerBlock", 1, 0, Integer.MAX_VALUE);

            this.domainChunkValueSacrificeBonus = builder
                    .comment("Extra virtual domain value added to the altar chunk per blood sacrifice.")
                    .defineInRange("domainChunkValueSacrificeBonus", 18, 0, Integer.MAX_VALUE);

            this.domainChunkMaxValue = builder
                    .comment("Maximum virtual black blood domain value per chunk.")
                    .defineInRange("domainChunkMaxValue", 1_000, 1, Integer.MAX_VALUE);

            this.domainBiomeChunkValueRequired = builder
                    .comment("Chunk value required for the area to count as a Black Blood Domain biome for buffs.")
                    .defineInRange("domainBiomeChunkValueRequired", 36, 1, Integer.MAX_VALUE);

            builder.pop();
            builder.push("black_blood_domain_buffs");

            this.domainBiomeBuffsEnabled = builder
                    .comment("If true, Bloodfiends receive buffs in infected domain chunks.")
                    .define("domainBiomeBuffsEnabled", true);

            // Buffs pulse every 80 ticks. Blood gain is 3 plus 2 per nearby altar level, 13 at
            // level 5, and healing gains 0.20 per level, an extra 1.0 at level 5.
            this.domainBiomeBuffInterval = builder
                    .comment("How often domain biome buffs pulse. 80 ticks = 4 seconds.")
                    .defineInRange("domainBiomeBuffInterval", 80, 1, Integer.MAX_VALUE);

            this.domainBiomeBloodfiendHeal = builder
                    .comment("Health restored to Bloodfiends standing in infected domain chunks.")
                    .defineInRange("domainBiomeBloodfiendHeal", 250.0D, 0.0D, Double.MAX_VALUE);

            this.domainBiomeBloodfiendSpiritualRestore = builder
                    .comment("Spiritual health restored to Bloodfiends in infected domain chunks.")
                    .defineInRange("domainBiomeBloodfiendSpiritualRestore", 450.0D, 0.0D, Double.MAX_VALUE);

            this.domainBiomeBloodfiendMagiculeRestore = builder
                    .comment("Magicules restored to Bloodfiends in infected domain chunks.")
                    .defineInRange("domainBiomeBloodfiendMagiculeRestore", 900_000.0D, 0.0D, Double.MAX_VALUE);

            this.domainBiomeBloodfiendBloodGain = builder
                    .comment("Blood gained by Bloodfiends in infected domain chunks.")
                    .defineInRange("domainBiomeBloodfiendBloodGain", 3, 0, Integer.MAX_VALUE);

            this.domainBiomeBloodfiendBloodGainPerAltarLevel = builder
                    .comment("Extra blood gained per nearby altar level.")
                    .defineInRange("domainBiomeBloodfiendBloodGainPerAltarLevel", 2, 0, Integer.MAX_VALUE);

            this.domainBiomeBuffPerAltarLevel = builder
                    .comment("Multiplier bonus per nearby altar level for domain healing/restoration.")
                    .defineInRange("domainBiomeBuffPerAltarLevel", 0.20D, 0.0D, 1024.0D);

            // Range 1 to 512 blocks. The default 96 is more than twice the 44-block altar radius
            // at level 5.
            this.domainBiomeAltarLevelSearchRadius = builder
                    .comment("Radius used to find nearby altar level for stronger domain buffs.")
                    .defineInRange("domainBiomeAltarLevelSearchRadius", 96, 1, 512);

            this.domainBiomeDamagesEnemies = builder
                    .comment("If true, non-Bloodfiends take light damage in infected domain chunks.")
                    .define("domainBiomeDamagesEnemies", true);

            // 80 damage every 4 seconds comes to 1,200 damage per minute to a non-Bloodfiend
            // standing in the domain; per the description, each such kill feeds 2 fuel to the
            // nearest altar.
            this.domainBiomeEnemyDamage = builder
                    .comment("Light damage dealt to non-Bloodfiends in infected domain chunks per buff interval.")
                    .defineInRange("domainBiomeEnemyDamage", 80.0D, 0.0D, Double.MAX_VALUE);

            this.domainBiomeKillBloodGain = builder
                    .comment("Fuel blood generated into the nearest Blood Altar when black blood domain biome damage kills a non-Bloodfiend. This also counts as lifetime altar blood.")
                    .defineInRange("domainBiomeKillBloodGain", 2, 0, Integer.MAX_VALUE);

            builder.pop();
            builder.push("blood_altar");

            this.bloodAltarEnabled = builder
                    .comment("If true, Black Communion can create Blood Altars.")
                    .define("bloodAltarEnabled", true);

            // Defaults to false, meaning one altar per world for all Bloodfiends.
            // ecologyRemoteAltarsEnabled is described as adding distant altars even when this is
            // false.
            this.allowMultipleBloodAltars = builder
                    .comment("If false, only one Blood Altar can exist globally in this world for all Bloodfiends. If true, unlimited altars can exist.")
                    .define("allowMultipleBloodAltars", false);

            // An altar spawns only once power reaches 25 and a chunk value of 28 exists near the
            // Progenitor, with positions searched within 8 blocks.
            this.altarRequiredPower = builder
                    .comment("Communion power required before an altar can spawn.")
                    .defineInRange("altarRequiredPower", 25.0D, 0.0D, Double.MAX_VALUE);

            this.altarRequiredChunkValue = builder
                    .comment("Virtual domain chunk value required before an altar can spawn near the progenitor.")
                    .defineInRange("altarRequiredChunkValue", 28, 0, Integer.MAX_VALUE);

            this.altarSpawnSearchRadius = builder
                    .comment("Search radius for altar spawn positions around the progenitor.")
                    .defineInRange("altarSpawnSearchRadius", 8, 1, 128);

            this.altarNoSpawnNearRadius = builder
                    .comment("Prevents a new altar from spawning this close to another altar.")
                    .defineInRange("altarNoSpawnNearRadius", 160, 0, Integer.MAX_VALUE);

            this.altarSacrificeEnabled = builder
                    .comment("If true, Bloodfiends can sacrifice blood into Blood Altars.")
                    .define("altarSacrificeEnabled", true);

            // At 30 fuel per block, a full altar of 10,000 fuel pays for 333 infected blocks with
            // 10 fuel left over.
            this.altarFuelPerBlock = builder
                    .comment("Fuel blood consumed per infected block created by altar and vein-node spread. 30 means 30 stored blood = 1 infected block.")
                    .defineInRange("altarFuelPerBlock", 30, 1, Integer.MAX_VALUE);

            this.altarMaxStoredBlood = builder
                    .comment("Maximum fuel blood inside a Blood Altar.")
                    .defineInRange("altarMaxStoredBlood", 10_000, 1, Integer.MAX_VALUE);

            // The range 0 to 5 matches the five threshold keys below; no key exists beyond
            // altarLevel5Blood.
            this.altarMaxLevel = builder
                    .comment("Maximum Blood Altar level.")
                    .defineInRange("altarMaxLevel", 5, 0, 5);

            // Thresholds rise 1,000, 2,500, 5,000, 7,500 and 10,000, and level 5 equals
            // altarMaxStoredBlood by default. Nothing here enforces ascending order or keeps the
            // thresholds under that storage cap, so raising one without the other can make a level
            // need more than an altar can store.
            this.altarLevel1Blood = builder
                    .comment("Stored blood required for altar level 1.")
                    .defineInRange("altarLevel1Blood", 1_000, 0, Integer.MAX_VALUE);

            this.altarLevel2Blood = builder
                    .comment("Stored blood required for altar level 2.")
                    .defineInRange("altarLevel2Blood", 2_500, 0, Integer.MAX_VALUE);

            this.altarLevel3Blood = builder
                    .comment("Stored blood required for altar level 3.")
                    .defineInRange("altarLevel3Blood", 5_000, 0, Integer.MAX_VALUE);

            this.altarLevel4Blood = builder
                    .comment("Stored blood required for altar level 4.")
                    .defineInRange("altarLevel4Blood", 7_500, 0, Integer.MAX_VALUE);

            this.altarLevel5Blood = builder
                    .comment("Stored blood required for altar level 5.")
                    .defineInRange("altarLevel5Blood", 10_000, 0, Integer.MAX_VALUE);

            this.altarPassiveSpreadEnabled = builder
                    .comment("If true, Blood Altars passively spread infection after communion ends.")
                    .define("altarPassiveSpreadEnabled", true);

            // Powered altars spread every 100 ticks; level 0 altars use dormantSpreadInterval of
            // 1,200 ticks instead, twelve times slower.
            this.altarSpreadInterval = builder
                    .comment("Altar spread interval when the altar has at least level 1.")
                    .defineInRange("altarSpreadInterval", 100, 1, Integer.MAX_VALUE);

            this.altarSpreadAttempts = builder
                    .comment("Random spread attempts per altar passive spread pulse.")
                    .defineInRange("altarSpreadAttempts", 48, 0, Integer.MAX_VALUE);

            this.altarSpreadBlocksPerPulse = builder
                    .comment("Blocks spread by a powered altar per passive pulse.")
                    .defineInRange("altarSpreadBlocksPerPulse", 3, 0, Integer.MAX_VALUE);

            // Spread is 3 blocks plus 2 per level, 13 at level 5. At 100-tick pulses that is 156
            // blocks a minute, or 4,680 fuel at 30 per block.
            this.altarSpreadBlocksPerLevel = builder
                    .comment("Extra altar passive spread blocks per altar level.")
                    .defineInRange("altarSpreadBlocksPerLevel", 2, 0, Integer.MAX_VALUE);

            this.altarBaseRadius = builder
                    .comment("Base altar spread and buff radius.")
                    .defineInRange("altarBaseRadius", 24.0D, 1.0D, 512.0D);

            // Radius is 24 plus 4 per level: 28 at level 1 and 44 at level 5.
            this.altarRadiusPerLevel = builder
                    .comment("Extra altar radius per altar level. Level 1 makes the radius +4 by default.")
                    .defineInRange("altarRadiusPerLevel", 4.0D, 0.0D, 512.0D);

            this.altarSacrificeBurstAttempts = builder
                    .comment("Random spread attempts immediately after a blood sacrifice.")
                    .defineInRange("altarSacrificeBurstAttempts", 128, 0, Integer.MAX_VALUE);

            this.altarSacrificeBurstBlocks = builder
                    .comment("Blocks infected immediately after a blood sacrifice.")
                    .defineInRange("altarSacrificeBurstBlocks", 18, 0, Integer.MAX_VALUE);

            // A sacrifice burst is 18 blocks plus 10 per level, 68 at level 5, spread over 128
            // random attempts.
            this.altarSacrificeBurstBlocksPerLevel = builder
                    .comment("Extra sacrifice burst blocks per altar level.")
                    .defineInRange("altarSacrificeBurstBlocksPerLevel", 10, 0, Integer.MAX_VALUE);

            this.dormantSpreadInterval = builder
                    .comment("Very slow spread interval for a level 0 altar. 1200 ticks = 60 seconds.")
                    .defineInRange("dormantSpreadInterval", 1_200, 1, Integer.MAX_VALUE);

            // At 1 block per 1,200 ticks, a dormant altar adds at most 60 blocks in a real hour.
            this.dormantSpreadBlocksPerPulse = builder
                    .comment("Very slow dormant spread blocks for an unpowered altar.")
                    .defineInRange("dormantSpreadBlocksPerPulse", 1, 0, Integer.MAX_VALUE);

            builder.pop();
            builder.push("black_blood_conquest");

            this.conquestEnabled = builder
                    .comment("If true, Blood Altars can run the long-term world conquest system: player/base memory, World Roots, Blood Flower Blooms, and World Heart.")
                    .define("conquestEnabled", true);

            // Conquest needs altar level 5 by default, while Stage 1 below asks only for level 3,
            // so with these defaults the altar gate is the stricter of the two. Both ranges are 0
            // to 5, matching altarMaxLevel.
            this.conquestRequiredAltarLevel = builder
                    .comment("Minimum real Blood Altar level required before conquest ticks at all. This also disables player/base tracking unless a valid altar exists.")
                    .defineInRange("conquestRequiredAltarLevel", 5, 0, 5);

            this.conquestRequiredWorldStageForRoots = builder
                    .comment("Minimum world conquest stage required before new World Roots can start. Stage 1 is reached from a powerful altar, so roots do not begin immediately at fresh worlds.")
                    .defineInRange("conquestRequiredWorldStageForRoots", 1, 0, Integer.MAX_VALUE);

            // The floor of 20 ticks limits memory sampling to at most once a second.
            this.conquestPlayerMemoryInterval = builder
                    .comment("How often player/base memory samples run. 200 ticks = 10 seconds.")
                    .defineInRange("conquestPlayerMemoryInterval", 200, 20, Integer.MAX_VALUE);

            this.conquestBaseScanRadius = builder
                    .comment("Sparse radius around sampled players used to score artificial/base blocks.")
                    .defineInRange("conquestBaseScanRadius", 10, 1, 64);

            this.conquestMemoryPruneTicks = builder
                    .comment("Old non-infected player/base chunk memory is removed after this many ticks. 864000 ticks = 12 hours.")
                    .defineInRange("conquestMemoryPruneTicks", 864_000, 1_200, Integer.MAX_VALUE);

            // Player presence needs 80 and base blocks 140 before a chunk qualifies as a target.
            // Both floors are 1, so a score of zero never qualifies.
            this.conquestMinPlayerHeatTarget = builder
                    .comment("Minimum long-term player presence score for a chunk to be targetable by roots.")
                    .defineInRange("conquestMinPlayerHeatTarget", 80, 1, Integer.MAX_VALUE);

            this.conquestMinBaseHeatTarget = builder
                    .comment("Minimum artificial/base block score for a chunk to count as a base-like root target.")
                    .defineInRange("conquestMinBaseHeatTarget", 140, 1, Integer.MAX_VALUE);

            // Range 0 to 256. With the default 10 active roots and the processing budget of 8
            // below, not all roots can be processed in the same root tick.
            this.conquestMaxActiveRoots = builder
                    .comment("Maximum active underground World Roots before World Heart multiplier.")
                    .defineInRange("conquestMaxActiveRoots", 10, 0, 256);

            // Nested subtable under black_blood_conquest. The pop below returns to
            // black_blood_conquest for the remaining conquest keys.
            builder.push("black_blood_domain_level");

            // The cap accepts 1 to 100, but XP keys exist only for levels 6 through 10; the
            // default cap of 10 lines up with the last of them.
            this.domainMaxLevel = builder
                    .comment("Single visible Black Blood Domain level cap. Altar blood and conquest stats both feed this one system.")
                    .defineInRange("domainMaxLevel", 10, 1, 100);

            // Thresholds run 25,000, 60,000, 150,000, 350,000 and 900,000. The spec checks each on
            // its own, so keeping them ascending is left to whoever edits the file.
            this.domainLevel6Xp = builder
                    .comment("Domain XP required for level 6.")
                    .defineInRange("domainLevel6Xp", 25_000, 0, Integer.MAX_VALUE);

            this.domainLevel7Xp = builder
                    .comment("Domain XP required for level 7.")
                    .defineInRange("domainLevel7Xp", 60_000, 0, Integer.MAX_VALUE);

            this.domainLevel8Xp = builder
                    .comment("Domain XP required for level 8.")
                    .defineInRange("domainLevel8Xp", 150_000, 0, Integer.MAX_VALUE);

            this.domainLevel9Xp = builder
                    .comment("Domain XP required for level 9.")
                    .defineInRange("domainLevel9Xp", 350_000, 0, Integer.MAX_VALUE);

            this.domainLevel10Xp = builder
                    .comment("Domain XP required for level 10, the World Heart tier.")
                    .defineInRange("domainLevel10Xp", 900_000, 0, Integer.MAX_VALUE);

            // XP sources are 10,000 per bloom, 6,000 per root, 30,000 per breach and 450 per
            // chunk. Reaching 25,000 takes 3 blooms, 5 roots, 1 breach or 56 chunks alone; 900,000
            // takes 90 blooms or 2,000 chunks.
            this.domainXpPerBloom = builder
                    .comment("Domain XP gained per created Blood Flower Bloom.")
                    .defineInRange("domainXpPerBloom", 10_000, 0, Integer.MAX_VALUE);

            this.domainXpPerCompletedRoot = builder
                    .comment("Domain XP gained per completed World Root tunnel.")
                    .defineInRange("domainXpPerCompletedRoot", 6_000, 0, Integer.MAX_VALUE);

            this.domainXpPerBaseBreach = builder
                    .comment("Domain XP gained per player/base breach.")
                    .defineInRange("domainXpPerBaseBreach", 30_000, 0, Integer.MAX_VALUE);

            this.domainXpPerConqueredChunk = builder
                    .comment("Domain XP gained per conquered chunk.")
                    .defineInRange("domainXpPerConqueredChunk", 450, 0, Integer.MAX_VALUE);

            builder.pop();

            // Gates are level 5 for conquest and roots and level 10 for the World Heart, equal to
            // the default domainMaxLevel. A lower cap would leave the heart gate above every
            // reachable level.
            this.conquestRequiredDomainLevel = builder
                    .comment("Minimum single Domain Level required before conquest ticks at all.")
                    .defineInRange("conquestRequiredDomainLevel", 5, 0, 100);

            this.conquestRequiredDomainLevelForRoots = builder
                    .comment("Minimum single Domain Level required before World Root tunnels start.")
                    .defineInRange("conquestRequiredDomainLevelForRoots", 5, 0, 100);

            this.conquestWorldHeartRequiredDomainLevel = builder
                    .comment("Single Domain Level required to form the World Heart.")
                    .defineInRange("conquestWorldHeartRequiredDomainLevel", 10, 1, 100);

            // At 100 tunnel blocks per root tick and a root tick every 10 game ticks, the full
            // 8,192-block reach takes 82 root ticks: 820 game ticks, about 41 seconds.
            this.conquestRootMaxTargetDistanceBlocks = builder
                    .comment("Maximum distance a World Root tunnel may target. 8192 allows thousands of blocks without force-loading chunks.")
                    .defineInRange("conquestRootMaxTargetDistanceBlocks", 8_192, 16, 30_000_000);

            this.conquestRootBlocksPerTick = builder
                    .comment("How many tunnel blocks each active World Root may grow per root tick. Higher means thousand-block targets are reached faster.")
                    .defineInRange("conquestRootBlocksPerTick", 100, 1, 256);

            this.conquestMaxRootsProcessedPerTick = builder
                    .comment("Hard budget for active roots processed per root tick.")
                    .defineInRange("conquestMaxRootsProcessedPerTick", 8, 1, 256);

            this.conquestRootTickInterval = builder
                    .comment("How often roots move. 40 ticks = 2 seconds.")
                    .defineInRange("conquestRootTickInterval", 10, 1, Integer.MAX_VALUE);

            // Starting a root costs 180 fuel and each step 35, so a full 10,000-fuel altar covers
            // one start plus 280 steps.
            this.conquestRootStartCost = builder
                    .comment("Blood Altar fuel cost to start one World Root.")
                    .defineInRange("conquestRootStartCost", 180, 0, Integer.MAX_VALUE);

            this.conquestRootStepCost = builder
                    .comment("Blood Altar fuel cost per World Root step.")
                    .defineInRange("conquestRootStepCost", 35, 0, Integer.MAX_VALUE);

            // Age is counted in root ticks: 72,000 root ticks at the default 10-tick interval is
            // 720,000 game ticks, ten hours.
            this.conquestRootMaxAge = builder
                    .comment("Maximum root age in root ticks before it dies.")
                    .defineInRange("conquestRootMaxAge", 72_000, 20, Integer.MAX_VALUE);

            // Range 0 to 64 chunks; at the default of 1, a root completes one chunk short of its
            // target.
            this.conquestRootReachDistanceChunks = builder
                    .comment("Root completes when it reaches this chunk distance from its target.")
                    .defineInRange("conquestRootReachDistanceChunks", 1, 0, 64);

            this.conquestBloomTickInterval = builder
                    .comment("How often Blood Flower Blooms tick. 100 ticks = 5 seconds.")
                    .defineInRange("conquestBloomTickInterval", 100, 1, Integer.MAX_VALUE);

            // Normal blooms start with 2,500 blood and base-breach blooms with 2,500 × 3 = 7,500,
            // both far below the 250,000 storage cap.
            this.conquestBloomStartBlood = builder
                    .comment("Stored conquest blood given to normal blooms when they spawn.")
                    .defineInRange("conquestBloomStartBlood", 2_500, 0, Integer.MAX_VALUE);

            this.conquestBaseBloomBloodMultiplier = builder
                    .comment("Multiplier for starting blood when a bloom erupts from a player-base target.")
                    .defineInRange("conquestBaseBloomBloodMultiplier", 3, 1, Integer.MAX_VALUE);

            this.conquestBloomMaxStoredBlood = builder
                    .comment("Maximum stored conquest blood inside one Blood Flower Bloom.")
                    .defineInRange("conquestBloomMaxStoredBlood", 250_000, 1, Integer.MAX_VALUE);

            // Feeds send 750 × tier every 200 ticks of bloom age; at tier 2 that is 1,500 per
            // feed, 15% of a default altar's 10,000 capacity.
            this.conquestBloomFeedInterval = builder
                    .comment("Bloom age interval used to feed stored blood to the main altar.")
                    .defineInRange("conquestBloomFeedInterval", 200, 1, Integer.MAX_VALUE);

            this.conquestBloomFeedAmount = builder
                    .comment("Blood sent from a bloom to the main altar per feed interval, multiplied by bloom tier.")
                    .defineInRange("conquestBloomFeedAmount", 750, 0, Integer.MAX_VALUE);

            this.conquestBloomSpreadBlocks = builder
                    .comment("Block spread budget for normal bloom spread pulses.")
                    .defineInRange("conquestBloomSpreadBlocks", 45, 0, Integer.MAX_VALUE);

            this.conquestBloomBurstSpreadBlocks = builder
                    .comment("Initial infection burst blocks for normal Bloom creation.")
                    .defineInRange("conquestBloomBurstSpreadBlocks", 140, 0, Integer.MAX_VALUE);

            this.conquestBaseBloomBurstSpreadBlocks = builder
                    .comment("Initial infection burst blocks for base-breach Bloom creation.")
                    .defineInRange("conquestBaseBloomBurstSpreadBlocks", 260, 0, Integer.MAX_VALUE);

            // The per-drain cap equals the normal start blood of 2,500. Draining that much gives
            // 2,500 / 250 = 10 growth, 2,500 / 100 = 25 stored blood, 125 health, 625 spiritual
            // health and 375,000 magicules at the defaults.
            this.conquestBloomDrainMaxBlood = builder
                    .comment("Max stored bloom blood a Bloodfiend can drain per interaction.")
                    .defineInRange("conquestBloomDrainMaxBlood", 2_500, 1, Integer.MAX_VALUE);

            this.conquestBloomGrowthDivisor = builder
                    .comment("Bloom blood divided by this becomes permanent Black Blood Growth.")
                    .defineInRange("conquestBloomGrowthDivisor", 250, 1, Integer.MAX_VALUE);

            this.conquestBloomBloodDivisor = builder
                    .comment("Bloom blood divided by this becomes normal stored Bloodfiend blood.")
                    .defineInRange("conquestBloomBloodDivisor", 100, 1, Integer.MAX_VALUE);

            this.conquestBloomHealMultiplier = builder
                    .comment("Health restored per drained bloom blood.")
                    .defineInRange("conquestBloomHealMultiplier", 0.05D, 0.0D, Double.MAX_VALUE);

            this.conquestBloomSpiritualMultiplier = builder
                    .comment("Spiritual health restored per drained bloom blood.")
                    .defineInRange("conquestBloomSpiritualMultiplier", 0.25D, 0.0D, Double.MAX_VALUE);

            this.conquestBloomMagiculeMultiplier = builder
                    .comment("Magicules restored per drained bloom blood.")
                    .defineInRange("conquestBloomMagiculeMultiplier", 150.0D, 0.0D, Double.MAX_VALUE);

            this.conquestHeartTickInterval = builder
                    .comment("How often the World Heart ticks. 200 ticks = 10 seconds.")
                    .defineInRange("conquestHeartTickInterval", 200, 1, Integer.MAX_VALUE);

            // Stage 6 marks the World Heart. The requirement keys below cover stages 1 to 5, and
            // ecologyMinimumWorldStage (2) and conquestRequiredWorldStageForRoots (1) use the same
            // stage numbers.
            this.conquestWorldHeartStage = builder
                    .comment("World conquest stage number used for the final World Heart state.")
                    .defineInRange("conquestWorldHeartStage", 6, 1, Integer.MAX_VALUE);

            this.conquestWorldHeartSpreadBlocks = builder
                    .comment("Block spread budget for each World Heart pulse.")
                    .defineInRange("conquestWorldHeartSpreadBlocks", 180, 0, Integer.MAX_VALUE);

            // The minimum heart growth of 100 yields, at the default per-point multipliers, 1,200
            // health, 8,500 spiritual health and 7,500,000 magicules.
            this.conquestWorldHeartMinGrowth = builder
                    .comment("Minimum permanent growth gained from drinking the active World Heart.")
                    .defineInRange("conquestWorldHeartMinGrowth", 100, 0, Integer.MAX_VALUE);

            this.conquestWorldHeartHealMultiplier = builder
                    .comment("Health restored per World Heart growth point.")
                    .defineInRange("conquestWorldHeartHealMultiplier", 12.0D, 0.0D, Double.MAX_VALUE);

            this.conquestWorldHeartSpiritualMultiplier = builder
                    .comment("Spiritual health restored per World Heart growth point.")
                    .defineInRange("conquestWorldHeartSpiritualMultiplier", 85.0D, 0.0D, Double.MAX_VALUE);

            this.conquestWorldHeartMagiculeMultiplier = builder
                    .comment("Magicules restored per World Heart growth point.")
                    .defineInRange("conquestWorldHeartMagiculeMultiplier", 75_000.0D, 0.0D, Double.MAX_VALUE);

            // Block breaks add 25 pressure each, so 72 broken infected blocks alone bring a chunk
            // to the 1,800 threshold.
            this.conquestConqueredThreshold = builder
                    .comment("Infection pressure required for a chunk to count as conquered.")
                    .defineInRange("conquestConqueredThreshold", 1_800, 1, Integer.MAX_VALUE);

            this.conquestBlockBreakPressure = builder
                    .comment("Infection pressure added when a conquest/infected block is broken while conquest is active.")
                    .defineInRange("conquestBlockBreakPressure", 25, 0, Integer.MAX_VALUE);

            // Stage 1 is measured on altar state (level 3 and 20,000 lifetime blood), while the
            // later stages count blooms, roots, breaches and chunks.
            this.conquestStage1RequiredAltarLevel = builder
                    .comment("Stage 1 requirement: minimum active altar level.")
                    .defineInRange("conquestStage1RequiredAltarLevel", 3, 0, 5);
            this.conquestStage1RequiredTotalBlood = builder
                    .comment("Stage 1 requirement: lifetime blood in the best active altar.")
                    .defineInRange("conquestStage1RequiredTotalBlood", 20_000, 0, Integer.MAX_VALUE);
            // Bloom counts rise 3, 8, 14, 20 and 24 through stages 2 to 5 and the heart. At 10,000
            // domain XP each, the heart's 24 blooms alone give 240,000 XP, between the level 8 and
            // level 9 thresholds.
            this.conquestStage2RequiredBlooms = builder
                    .comment("Stage 2 requirement: created blooms.")
                    .defineInRange("conquestStage2RequiredBlooms", 3, 0, Integer.MAX_VALUE);
            this.conquestStage2RequiredCompletedRoots = builder
                    .comment("Stage 2 requirement: completed roots.")
                    .defineInRange("conquestStage2RequiredCompletedRoots", 2, 0, Integer.MAX_VALUE);
            this.conquestStage3RequiredBlooms = builder
                    .comment("Stage 3 requirement: created blooms.")
                    .defineInRange("conquestStage3RequiredBlooms", 8, 0, Integer.MAX_VALUE);
            // Breach counts run 1, 3, 4 and 5 from stage 3 to the heart, and chunk counts 12, 35,
            // 60 and 80. Stages 3 and 4 define no completed-root key.
            this.conquestStage3RequiredBaseBreaches = builder
                    .comment("Stage 3 requirement: base breaches.")
                    .defineInRange("conquestStage3RequiredBaseBreaches", 1, 0, Integer.MAX_VALUE);
            this.conquestStage3RequiredConqueredChunks = builder
                    .comment("Stage 3 requirement: conquered chunks.")
                    .defineInRange("conquestStage3RequiredConqueredChunks", 12, 0, Integer.MAX_VALUE);
            this.conquestStage4RequiredBlooms = builder
                    .comment("Stage 4 requirement: created blooms.")
                    .defineInRange("conquestStage4RequiredBlooms", 14, 0, Integer.MAX_VALUE);
            this.conquestStage4RequiredBaseBreaches = builder
                    .comment("Stage 4 requirement: base breaches.")
                    .defineInRange("conquestStage4RequiredBaseBreaches", 3, 0, Integer.MAX_VALUE);
            this.conquestStage4RequiredConqueredChunks = builder
                    .comment("Stage 4 requirement: conquered chunks.")
                    .defineInRange("conquestStage4RequiredConqueredChunks", 35, 0, Integer.MAX_VALUE);
            this.conquestStage5RequiredBlooms = builder
                    .comment("Stage 5 requirement: created blooms.")
                    .defineInRange("conquestStage5RequiredBlooms", 20, 0, Integer.MAX_VALUE);
            this.conquestStage5RequiredBaseBreaches = builder
                    .comment("Stage 5 requirement: base breaches.")
                    .defineInRange("conquestStage5RequiredBaseBreaches", 4, 0, Integer.MAX_VALUE);
            this.conquestStage5RequiredCompletedRoots = builder
                    .comment("Stage 5 requirement: completed roots.")
                    .defineInRange("conquestStage5RequiredCompletedRoots", 14, 0, Integer.MAX_VALUE);
            this.conquestStage5RequiredConqueredChunks = builder
                    .comment("Stage 5 requirement: conquered chunks.")
                    .defineInRange("conquestStage5RequiredConqueredChunks", 60, 0, Integer.MAX_VALUE);
            this.conquestWorldHeartRequiredBlooms = builder
                    .comment("World Heart requirement: created blooms.")
                    .defineInRange("conquestWorldHeartRequiredBlooms", 24, 0, Integer.MAX_VALUE);
            this.conquestWorldHeartRequiredBaseBreaches = builder
                    .comment("World Heart requirement: base breaches.")
                    .defineInRange("conquestWorldHeartRequiredBaseBreaches", 5, 0, Integer.MAX_VALUE);
            this.conquestWorldHeartRequiredConqueredChunks = builder
                    .comment("World Heart requirement: conquered chunks.")
                    .defineInRange("conquestWorldHeartRequiredConqueredChunks", 80, 0, Integer.MAX_VALUE);
            // Completed roots are asked for at stage 2 (2), stage 5 (14) and the heart (18). At
            // 6,000 XP each, 18 roots equal 108,000 domain XP.
            this.conquestWorldHeartRequiredCompletedRoots = builder
                    .comment("World Heart requirement: completed roots.")
                    .defineInRange("conquestWorldHeartRequiredCompletedRoots", 18, 0, Integer.MAX_VALUE);

            // Per point, health gains 2 toward a 1,000,000 cap reached at 500,000 points; attack
            // gains 0.35 toward a 250,000 cap reached at about 714,286 points; speed gains 0.00003
            // toward a 1.5 cap reached at 50,000 points, so speed saturates first.
            this.conquestGrowthHealthPerPoint = builder
                    .comment("Max health attribute gained per permanent Black Blood Growth point.")
                    .defineInRange("conquestGrowthHealthPerPoint", 2.0D, 0.0D, Double.MAX_VALUE);

            this.conquestGrowthAttackPerPoint = builder
                    .comment("Attack damage attribute gained per permanent Black Blood Growth point.")
                    .defineInRange("conquestGrowthAttackPerPoint", 0.35D, 0.0D, Double.MAX_VALUE);

            this.conquestGrowthSpeedPerPoint = builder
                    .comment("Movement speed attribute gained per permanent Black Blood Growth point.")
                    .defineInRange("conquestGrowthSpeedPerPoint", 0.00003D, 0.0D, Double.MAX_VALUE);

            this.conquestGrowthMaxHealthCap = builder
                    .comment("Maximum max-health attribute gained from Black Blood Growth.")
                    .defineInRange("conquestGrowthMaxHealthCap", 1_000_000.0D, 0.0D, Double.MAX_VALUE);

            this.conquestGrowthMaxAttackCap = builder
                    .comment("Maximum attack attribute gained from Black Blood Growth.")
                    .defineInRange("conquestGrowthMaxAttackCap", 250_000.0D, 0.0D, Double.MAX_VALUE);

            this.conquestGrowthMaxSpeedCap = builder
                    .comment("Maximum movement-speed attribute gained from Black Blood Growth.")
                    .defineInRange("conquestGrowthMaxSpeedCap", 1.5D, 0.0D, Double.MAX_VALUE);

            // Nested inside black_blood_conquest. Build, spire, nest, reservoir, root and summoner
            // intervals all have a 1,200-tick floor, and fusion 2,400, so a file cannot make them
            // run more than once a minute.
            builder.push("black_blood_ecology");
            this.ecologyEnabled = builder
                    .comment("Enables the additive slow ecology, structures, converted mobs, fusion, and unloaded virtual frontier.")
                    .define("ecologyEnabled", true);
            this.ecologyMinimumWorldStage = builder
                    .comment("The stage needed for ecology to start.")
                    .defineInRange("ecologyMinimumWorldStage", 2, 1, Integer.MAX_VALUE);
            // At 4 steps × 50 fuel, claiming one unloaded chunk costs 200 fuel at the defaults.
            // The 200-tick floor keeps virtual pulses at least ten seconds apart.
            this.ecologyVirtualStepInterval = builder
                    .comment("Ticks between unloaded virtual conquest pulses. 1200 ticks is 1 minute.")
                    .defineInRange("ecologyVirtualStepInterval", 1_200, 200, Integer.MAX_VALUE);
            // Upper bound is Byte.MAX_VALUE, 127, unlike the Integer.MAX_VALUE of its neighbours.
            // The floor of 2 means a claim always takes at least two paid steps.
            this.ecologyVirtualClaimSteps = builder
                    .comment("Paid virtual steps required to claim one unloaded chunk.")
                    .defineInRange("ecologyVirtualClaimSteps", 4, 2, Byte.MAX_VALUE);
            this.ecologyVirtualStepBloodCost = builder
                    .comment("Altar fuel cost for one virtual conquest step.")
                    .defineInRange("ecologyVirtualStepBloodCost", 50, 1, Integer.MAX_VALUE);
            this.ecologyMaterializeInterval = builder
                    .comment("Ticks between checking naturally loaded player chunks for virtual infection materialization.")
                    .defineInRange("ecologyMaterializeInterval", 200, 100, Integer.MAX_VALUE);
            this.ecologyBuildInterval = builder
                    .comment("Ticks between attempts to queue one autonomous infection structure. 6000 ticks is 5 minutes.")
                    .defineInRange("ecologyBuildInterval", 2_000, 1_200, Integer.MAX_VALUE);
            this.ecologyTickInterval = builder
                    .comment("Base ecology structure processing interval.")
                    .defineInRange("ecologyTickInterval", 200, 40, Integer.MAX_VALUE);
            // Up to 150 structures per dimension by default, at least 48 blocks apart; both ranges
            // top out at 512.
            this.ecologyMaxStructures = builder
                    .comment("Maximum autonomous infection structures per dimension.")
                    .defineInRange("ecologyMaxStructures", 150, 1, 512);
            this.ecologyBuildBloodCost = builder
                    .comment("Fuel blood reserved by a pending autonomous structure before it forms.")
                    .defineInRange("ecologyBuildBloodCost", 300, 1, Integer.MAX_VALUE);
            this.ecologyStructureMinSpacing = builder
                    .comment("Minimum block spacing between autonomous structures.")
                    .defineInRange("ecologyStructureMinSpacing", 48, 16, 512);
            this.ecologySpireSpreadInterval = builder
                    .comment("Ticks between a Vein Spire adding a tiny normal loaded-chunk spread pulse.")
                    .defineInRange("ecologySpireSpreadInterval", 3_600, 1_200, Integer.MAX_VALUE);
            // Range 1 to 2 blocks per pulse. At the default 3,600-tick interval, one spire adds 20
            // blocks a real hour at 1 block per pulse, or 40 at 2.
            this.ecologySpireSpreadBlocks = builder
                    .comment("Normal infection blocks requested by each Vein Spire pulse.")
                    .defineInRange("ecologySpireSpreadBlocks", 1, 1, 2);
            this.ecologyNestPulseInterval = builder
                    .comment("Ticks between Conversion Nest corruption pulses.")
                    .defineInRange("ecologyNestPulseInterval", 2_400, 1_200, Integer.MAX_VALUE);
            this.ecologyNestRadius = builder
                    .comment("Loaded radius used by Conversion Nests.")
                    .defineInRange("ecologyNestRadius", 14, 6, 64);
            this.ecologyNestPulseDamage = builder
                    .comment("Very small damage dealt by a Conversion Nest while slowly corrupting a mob.")
                    .defineInRange("ecologyNestPulseDamage", 1.0D, 0.0D, 1_000.0D);
            this.ecologyCorruptionDecayTicks = builder
                    .comment("Corruption disappears after no converted-minion or nest contact for this long.")
                    .defineInRange("ecologyCorruptionDecayTicks", 2_400, 400, Integer.MAX_VALUE);
            // Conversion needs 4 marks and health at or below 0.35 of maximum. Each success costs
            // 45 blood, and a nest pulses every 2,400 ticks for 1 damage.
            this.ecologyConversionMarks = builder
                    .comment("Corruption marks required before a weakened mob can be converted.")
                    .defineInRange("ecologyConversionMarks", 4, 1, 100);
            this.ecologyConversionHealthRatio = builder
                    .comment("Mob health ratio required for conversion.")
                    .defineInRange("ecologyConversionHealthRatio", 0.35D, 0.01D, 1.0D);
            this.ecologyMinionCapPerNest = builder
                    .comment("Nearby converted mob cap supported by one nest.")
                    .defineInRange("ecologyMinionCapPerNest", 8, 1, 64);
            this.ecologyConversionBloodCost = builder
                    .comment("Structure or altar blood paid for each successful mob conversion.")
                    .defineInRange("ecologyConversionBloodCost", 45, 1, Integer.MAX_VALUE);
            // Think and attack intervals both have a floor of 20 ticks and a ceiling of 400. The
            // defaults of 40 and 30 mean a minion retargets every 2 seconds and attacks every 1.5.
            this.ecologyMinionThinkInterval = builder
                    .comment("Ticks between converted mob targeting and movement decisions.")
                    .defineInRange("ecologyMinionThinkInterval", 40, 20, 400);
            this.ecologyMinionTargetRadius = builder
                    .comment("Loaded targeting radius for converted mobs.")
                    .defineInRange("ecologyMinionTargetRadius", 16, 6, 64);
            this.ecologyMinionMoveSpeed = builder
                    .comment("Navigation speed used by converted mobs.")
                    .defineInRange("ecologyMinionMoveSpeed", 0.95D, 0.1D, 3.0D);
            this.ecologyMinionAttackInterval = builder
                    .comment("Ticks between handler-driven attacks from converted mobs.")
                    .defineInRange("ecologyMinionAttackInterval", 30, 20, 400);
            this.ecologyMinionDamage = builder
                    .comment("Base handler-driven magic damage from a tier 1 converted mob.")
                    .defineInRange("ecologyMinionDamage", 10.5D, 0.1D, 1_000.0D);
            // Fusion merges three equal-tier minions into the next tier. By that rule, a tier 8
            // minion stands for 3^7 = 2,187 tier 1 mobs and 1,093 fusions at 120 blood each.
            this.ecologyFusionInterval = builder
                    .comment("Ticks between Fusion Pit attempts. 4800 ticks is 4 minutes.")
                    .defineInRange("ecologyFusionInterval", 4_800, 2_400, Integer.MAX_VALUE);
            this.ecologyFusionRadius = builder
                    .comment("Loaded radius used by a Fusion Pit.")
                    .defineInRange("ecologyFusionRadius", 10, 6, 32);
            this.ecologyFusionBloodCost = builder
                    .comment("Structure or altar blood spent when three equal-tier minions fuse.")
                    .defineInRange("ecologyFusionBloodCost", 120, 1, Integer.MAX_VALUE);
            this.ecologyMaxFusionTier = builder
                    .comment("Maximum fusion tier. Tier 2 needs three tier 1 mobs and tier 3 needs three tier 2 mobs.")
                    .defineInRange("ecologyMaxFusionTier", 8, 2, 8);
            this.ecologyReservoirFeedInterval = builder
                    .comment("Ticks between Blood Reservoir feed attempts. 6000 ticks is 5 minutes.")
                    .defineInRange("ecologyReservoirFeedInterval", 6_000, 1_200, Integer.MAX_VALUE);
            // At 400 per attempt every 6,000 ticks, one reservoir forwards at most 4,800 blood an
            // hour.
            this.ecologyReservoirFeedAmount = builder
                    .comment("Maximum blood a reservoir can forward per feed attempt.")
                    .defineInRange("ecologyReservoirFeedAmount", 400, 1, Integer.MAX_VALUE);
            this.ecologyBloodCollectionRadius = builder
                    .comment("Radius used to route blood earned by converted mob kills into structures.")
                    .defineInRange("ecologyBloodCollectionRadius", 96, 32, 512);
            this.ecologyStructureBloodCapacity = builder
                    .comment("Maximum kill-earned blood stored by one autonomous structure.")
                    .defineInRange("ecologyStructureBloodCapacity", 10_000, 100, Integer.MAX_VALUE);
            // Kill blood is target max health / 20, capped at 50: a 20-health mob yields 1, a
            // 500-health mob 25, and anything at 1,000 or more hits the cap. Each structure stores
            // at most 10,000.
            this.ecologyBloodHealthDivisor = builder
                    .comment("Killed target max health divided by this becomes collected blood before the cap.")
                    .defineInRange("ecologyBloodHealthDivisor", 20.0D, 1.0D, Double.MAX_VALUE);
            this.ecologyMaxBloodPerKill = builder
                    .comment("Maximum structure blood earned from one converted mob kill.")
                    .defineInRange("ecologyMaxBloodPerKill", 50, 1, Integer.MAX_VALUE);
            // Range 1 to 16 entries per pulse; the description adds a further limit set by the
            // handler.
            this.ecologyVirtualStepsPerPulse = builder
                    .comment("Base number of frontier entries processed per virtual pulse. Additional structures increase this up to a hard handler cap.")
                    .defineInRange("ecologyVirtualStepsPerPulse", 2, 1, 16);
            // Range 1 to 128, covering both pending structures and remote altars in one count.
            this.ecologyMaxPendingBuilds = builder
                    .comment("Maximum persisted pending structures and remote altars waiting for fuel or a loaded valid site.")
                    .defineInRange("ecologyMaxPendingBuilds", 24, 1, 128);
            this.ecologyPendingProcessInterval = builder
                    .comment("Ticks between attempts to complete pending builds.")
                    .defineInRange("ecologyPendingProcessInterval", 200, 40, Integer.MAX_VALUE);
            this.ecologyRemoteAltarsEnabled = builder
                    .comment("Allows the ecology to establish distant colony altars even when normal multiple altars are disabled.")
                    .define("ecologyRemoteAltarsEnabled", true);
            // Remote altars need 400 blocks from every altar (floor 128), a chunk value of 120 and
            // 400 fuel, and are preferred on every 4th build attempt.
            this.ecologyRemoteAltarMinDistance = builder
                    .comment("Minimum distance in blocks from every existing altar before a remote ecology altar may be queued.")
                    .defineInRange("ecologyRemoteAltarMinDistance", 400, 128, 30_000_000);
            this.ecologyRemoteAltarRequiredChunkValue = builder
                    .comment("Required infected chunk value for a distant ecology altar site.")
                    .defineInRange("ecologyRemoteAltarRequiredChunkValue", 120, 1, Integer.MAX_VALUE);
            this.ecologyRemoteAltarBloodCost = builder
                    .comment("Fuel blood required by a pending distant ecology altar.")
                    .defineInRange("ecologyRemoteAltarBloodCost", 400, 1, Integer.MAX_VALUE);
            this.ecologyRemoteAltarSeedFuel = builder
                    .comment("Part of the remote altar cost transferred into the new altar as starting fuel.")
                    .defineInRange("ecologyRemoteAltarSeedFuel", 800, 0, Integer.MAX_VALUE);
            this.ecologyRemoteAltarAttemptEvery = builder
                    .comment("Every Nth five-minute build attempt prefers a distant ecology altar when a valid far infection site exists.")
                    .defineInRange("ecologyRemoteAltarAttemptEvery", 4, 1, 64);
            // Range 1 to 12 roots, queued or launched every 6,000 ticks; this count is separate
            // from conquestMaxActiveRoots.
            this.ecologyWorldHeartRootCount = builder
                    .comment("Number of ecology World Roots maintained from infection nodes toward the current target.")
                    .defineInRange("ecologyWorldHeartRootCount", 10, 1, 12);
            this.ecologyWorldHeartRootInterval = builder
                    .comment("Ticks between ecology attempts to queue or launch World Roots from the nearest infection source.")
                    .defineInRange("ecologyWorldHeartRootInterval", 6_000, 1_200, Integer.MAX_VALUE);
            // The default equals the 1,200-tick floor. At 20 blood per minion, filling the cap of
            // 30 costs 600 blood.
            this.ecologySummonerInterval = builder
                    .comment("Ticks between Summoner Bloom attempts.")
                    .defineInRange("ecologySummonerInterval", 1_200, 1_200, Integer.MAX_VALUE);
            this.ecologySummonerBloodCost = builder
                    .comment("Structure or altar blood spent for one summoned blood minion.")
                    .defineInRange("ecologySummonerBloodCost", 20, 1, Integer.MAX_VALUE);
            this.ecologySummonerCap = builder
                    .comment("Nearby converted minion cap supported by one Summoner Bloom.")
                    .defineInRange("ecologySummonerCap", 30, 1, 64);
            // A relay pays 60 blood every 2,400 ticks for 2 local steps, 30 blood per step at the
            // defaults.
            this.ecologyRelayInterval = builder
                    .comment("Ticks between Root Relay virtual expansion pulses.")
                    .defineInRange("ecologyRelayInterval", 2_400, 600, Integer.MAX_VALUE);
            this.ecologyRelayBloodCost = builder
                    .comment("Blood spent by a Root Relay for one local virtual expansion pulse.")
                    .defineInRange("ecologyRelayBloodCost", 60, 1, Integer.MAX_VALUE);
            this.ecologyRelaySteps = builder
                    .comment("Local frontier steps attempted by a Root Relay per paid pulse.")
                    .defineInRange("ecologyRelaySteps", 2, 1, 8);
            // A sanctuary heals 25 every 400 ticks within 20 blocks, 75 health per minute.
            this.ecologySanctuaryInterval = builder
                    .comment("Ticks between Blood Sanctuary healing pulses.")
                    .defineInRange("ecologySanctuaryInterval", 400, 100, Integer.MAX_VALUE);
            this.ecologySanctuaryRadius = builder
                    .comment("Loaded healing radius of a Blood Sanctuary.")
                    .defineInRange("ecologySanctuaryRadius", 20, 6, 64);
            this.ecologySanctuaryHeal = builder
                    .comment("Health restored to Bloodfiends and converted blood minions per Sanctuary pulse.")
                    .defineInRange("ecologySanctuaryHeal", 25.0D, 0.0D, Double.MAX_VALUE);
            // Beacons assign targets every 600 ticks within 32 blocks; the radius range is 8 to
            // 96.
            this.ecologyHuntingBeaconInterval = builder
                    .comment("Ticks between Hunting Beacon target assignments.")
                    .defineInRange("ecologyHuntingBeaconInterval", 600, 100, Integer.MAX_VALUE);
            this.ecologyHuntingBeaconRadius = builder
                    .comment("Loaded radius used by Hunting Beacons to coordinate minions.")
                    .defineInRange("ecologyHuntingBeaconRadius", 32, 8, 96);
            // At 3 power per conquered chunk, the 80 chunks the World Heart needs give 240 power.
            // Before tier scaling that is 240 × 0.08 = 19.2 health multiplier and 240 × 0.012 =
            // 2.88 attack multiplier, against caps of 250 and 2,400.
            this.ecologyFusionPowerPerConqueredChunk = builder
                    .comment("Internal infection power granted per conquered chunk before fusion scaling.")
                    .defineInRange("ecologyFusionPowerPerConqueredChunk", 3, 0, 1_000);
            this.ecologyFusionHealthPerPower = builder
                    .comment("Tier-scaled max-health multiplier gained per infection power.")
                    .defineInRange("ecologyFusionHealthPerPower", 0.08D, 0.0D, 1_000.0D);
            this.ecologyFusionAttackPerPower = builder
                    .comment("Tier-scaled attack multiplier gained per infection power.")
                    .defineInRange("ecologyFusionAttackPerPower", 0.012D, 0.0D, 1_000.0D);
            this.ecologyFusionMaxHealthMultiplier = builder
                    .comment("Maximum infection-based fused-minion max-health multiplier. 250 allows ordinary mobs to reach several thousand health late-game.")
                    .defineInRange("ecologyFusionMaxHealthMultiplier", 250.0D, 0.0D, 100_000.0D);
            this.ecologyFusionMaxAttackMultiplier = builder
                    .comment("Maximum infection-based fused-minion attack multiplier.")
                    .defineInRange("ecologyFusionMaxAttackMultiplier", 2_400.0D, 0.0D, 100_000.0D);
            this.ecologyFusionMaxArmor = builder
                    .comment("Maximum flat armor added to fused minions from infection strength.")
                    .defineInRange("ecologyFusionMaxArmor", 800.0D, 0.0D, 100_000.0D);
            // Closes black_blood_ecology. The next pop closes black_blood_conquest, leaving the
            // builder in black_communion for Config to pop.
            builder.pop();

            builder.pop();
        }
    }

    /**
     * Race config under the parasite table with only base_energy and attributes: no evolution or
     * blood keys, and no file descriptions, since no builder.comment call precedes its
     * definitions. Each getter returns the file value once loaded, else the field default.
     */
    public static final class Parasite extends RaceConfig.Default {
        public final ModConfigSpec.DoubleValue minAura;
        public final ModConfigSpec.DoubleValue maxAura;
        public final ModConfigSpec.DoubleValue minMagicule;
        public final ModConfigSpec.DoubleValue maxMagicule;

        public final ModConfigSpec.DoubleValue size;
        public final ModConfigSpec.DoubleValue maxHealth;
        public final ModConfigSpec.DoubleValue maxSpiritualHealth;
        public final ModConfigSpec.DoubleValue attack;
        public final ModConfigSpec.DoubleValue attackSpeed;
        public final ModConfigSpec.DoubleValue knockbackResistance;
        public final ModConfigSpec.DoubleValue movementSpeed;
        public final ModConfigSpec.DoubleValue swimSpeed;

        /**
         * Defaults are field initializers, which run before the constructor body, so these fields
         * already hold their numbers when the defineInRange calls below read them.
         */
        private final double defaultMinAura = 100.0D;
        private final double defaultMaxAura = 200.0D;
        private final double defaultMinMagicule = 100.0D;
        private final double defaultMaxMagicule = 200.0D;
        private final double defaultSize = -0.90D;
        private final double defaultMaxHealth = 5.0D;
        private final double defaultMaxSpiritualHealth = 5.0D;
        private final double defaultAttack = 0.0D;
        private final double defaultAttackSpeed = 0.0D;
        private final double defaultKnockbackResistance = 0.0D;
        private final double defaultMovementSpeed = 0.0D;
        private final double defaultSwimSpeed = 0.0D;

        Parasite(ModConfigSpec.Builder builder) {
            builder.push("base_energy");

            // Aura and magicules both default to 100 to 200, and each of the four bounds is
            // range-checked on its own.
            this.minAura = builder.defineInRange("minAura", defaultMinAura, 0.0D, Double.MAX_VALUE);
            this.maxAura = builder.defineInRange("maxAura", defaultMaxAura, 0.0D, Double.MAX_VALUE);
            this.minMagicule = builder.defineInRange("minMagicule", defaultMinMagicule, 0.0D, Double.MAX_VALUE);
            this.maxMagicule = builder.defineInRange("maxMagicule", defaultMaxMagicule, 0.0D, Double.MAX_VALUE);

            builder.pop();
            builder.push("attributes");

            // The default of -0.90 sits exactly on the range floor, the smallest size any race in
            // this config can be given.
            this.size = builder.defineInRange("size", defaultSize, -0.9D, 16.0D);
            // The floor of -1024 lets a file push maxHealth negative, unlike the 0 floor for
            // Bloodfiend tiers; the default is 5.
            this.maxHealth = builder.defineInRange("maxHealth", defaultMaxHealth, -1024.0D, Double.MAX_VALUE);
            this.maxSpiritualHealth = builder.defineInRange("maxSpiritualHealth", defaultMaxSpiritualHealth, 0.0D, Double.MAX_VALUE);
            this.attack = builder.defineInRange("attack", defaultAttack, 0.0D, Double.MAX_VALUE);
            this.attackSpeed = builder.defineInRange("attackSpeed", defaultAttackSpeed, -1.0D, Double.MAX_VALUE);
            this.knockbackResistance = builder.defineInRange("knockbackResistance", defaultKnockbackResistance, 0.0D, 1.0D);
            this.movementSpeed = builder.defineInRange("movementSpeed", defaultMovementSpeed, -1.0D, Double.MAX_VALUE);
            this.swimSpeed = builder.defineInRange("swimSpeed", defaultSwimSpeed, -1.0D, Double.MAX_VALUE);

            builder.pop();
        }

        /**
         * Same check as BloodfiendStats.loaded(), repeated here because that one is private to its
         * own class.
         */
        private static boolean loaded() {
            return COMMON_SPEC != null && COMMON_SPEC.isLoaded();
        }

        /**
         * Returns 0 on every call and has no config key, so the Parasite EP requirement cannot be
         * changed from the file.
         */
        @Override
        public double getEpRequirement() {
            return 0.0D;
        }

        /**
         * Before loading this returns 100; afterwards it returns parasite.base_energy.minAura.
         */
        @Override
        public double getMinAura() {
            return loaded() ? minAura.get() : defaultMinAura;
        }

        @Override
        public double getMaxAura() {
            return loaded() ? maxAura.get() : defaultMaxAura;
        }

        @Override
        public double getMinMagicule() {
            return loaded() ? minMagicule.get() : defaultMinMagicule;
        }

        @Override
        public double getMaxMagicule() {
            return loaded() ? maxMagicule.get() : defaultMaxMagicule;
        }

        @Override
        public double getSize() {
            return loaded() ? size.get() : defaultSize;
        }

        /**
         * Before loading this returns 5; once loaded, whatever the file holds within -1024 up to
         * Double.MAX_VALUE.
         */
        @Override
        public double getMaxHealth() {
            return loaded() ? maxHealth.get() : defaultMaxHealth;
        }

        @Override
        public double getMaxSpiritualHealth() {
            return loaded() ? maxSpiritualHealth.get() : defaultMaxSpiritualHealth;
        }

        @Override
        public double getAttack() {
            return loaded() ? attack.get() : defaultAttack;
        }

        @Override
        public double getAttackSpeed() {
            return loaded() ? attackSpeed.get() : defaultAttackSpeed;
        }

        @Override
        public double getKnockbackResistance() {
            return loaded() ? knockbackResistance.get() : defaultKnockbackResistance;
        }

        @Override
        public double getMovementSpeed() {
            return loaded() ? movementSpeed.get() : defaultMovementSpeed;
        }

        @Override
        public double getSwimSpeed() {
            return loaded() ? swimSpeed.get() : defaultSwimSpeed;
        }
    }
}
