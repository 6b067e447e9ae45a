/*
 * Gives a player whose toggled skill instance is passed in a set of passives: healing energy in
 * water, effect immunity with reflection, boosted water and lightning hits, per-target hit stacks,
 * area drains and faster cooldowns. tickAll is the per-tick driver; it counts ticks in the
 * instance's tag and uses that count to space each periodic step (5, 10 and 20 ticks).
 * onBeingDamaged, onTakenDamage and onDamageEntity take the same instance and react to damage
 * events, while the two @SubscribeEvent handlers find the skill on their own through isNeuvOn. The
 * effect lists and debuff factories are static, built once on first use and shared by every
 * player. The nested Reflection, MappingSafe and NBT helpers call game methods by name, trying a
 * second name when the first fails, and return a neutral default instead of throwing.
 */
package com.github.prinevo.moreskills.ability.skill.ultimate.neuvillette.passive;

import io.github.Memoires.trmysticism.registry.effects.MysticismMobEffects;
import io.github.manasmods.manascore.attribute.api.ManasCoreAttributes;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.Alignment;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.AttributeHelper;
import io.github.manasmods.tensura.util.EnergyHelper;

import dev.architectury.registry.registries.RegistrySupplier;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;

@EventBusSubscriber(modid = "tensuramoreskills")
public final class NeuvillettePassives {

    private NeuvillettePassives() {}

    // =========================================================
    // tuning
    // =========================================================
    public static final double WATER_MULT = 50.0;
    /**
     * Multiplies incoming lightning-like damage dealt by the owner; for example 4 damage becomes
     * 100. Water-like damage uses WATER_MULT instead and takes priority when a source counts as
     * both.
     */
    public static final double LIGHTNING_MULT = 25.0;
    /**
     * Cap on the stack count per (target, attacker) pair; reaching it clears the pair, so hit 30
     * reaches the cap and hit 31 starts again at 1.
     */
    public static final int IUDEX_MAX = 30;

    /**
     * AABB.inflate grows every side by this amount, so the reach is a box about 20 blocks plus the
     * owner's width across, not a sphere.
     */
    private static final int NEG_REFLECT_RADIUS = 10;

    // rain
    private static final int RAIN_RADIUS = 10;
    /**
     * In ticks; 20 means one drain pulse per second, so RAIN_DRAIN_PER_SEC is taken once per pulse
     * from each entity in range.
     */
    private static final int RAIN_INTERVAL = 20;
    /**
     * Amount taken per pulse from each living entity in the rain box; players are floored at 0
     * magicule.
     */
    private static final double RAIN_DRAIN_PER_SEC = 100_000.0;

    // majins suppress
    private static final int MAJIN_SUPPRESS_RADIUS = 100;

    // water tick
    private static final int IN_WATER_INTERVAL = 5;
    /**
     * Granted every IN_WATER_INTERVAL ticks, so 4 times per second: 1,000,000 magicule per second
     * in water.
     */
    private static final double IN_WATER_MP_GAIN = 250_000.0;
    /**
     * Same rhythm as the magicule gain: 400,000 aura per second in water.
     */
    private static final double IN_WATER_AP_GAIN = 100_000.0;

    // cooldown
    private static final int CD_REDUCE_PER_SECOND = 6;

    // reflect phys
    private static final double REFLECT_PHYS_PCT = 0.25;

    // modifier id for the crit denial applied to attackers
    public static final UUID IUDEX_NO_CRIT = UUID.fromString("17c6df9b-44d9-4fe4-9d6d-7f278d70c4a1");

    // tick counter and cooldown carry stored on neuvillette instance
    private static final String TAG_TICK = "NeuvTick";
    /**
     * Holds the fractional part left over by cooldown reduction; since CD_REDUCE_PER_SECOND is a
     * whole number, the carry stays at 0.
     */
    private static final String TAG_CD_CARRY = "NeuvCdCarry";

    // block these max modifiers only
    private static final UUID COOK_UUID = UUID.fromString("6cb9493c-7b20-11ee-b962-0242ac120002");
    private static final UUID SUSANOO_UUID = UUID.fromString("7c4a2f42-c3ba-4d5f-9bda-5c912b3b8abc");
    /**
     * Only these two modifier ids are removed from max health and max spiritual health. 1.21
     * keys modifiers by id; one saved under a UUID is loaded as minecraft:&lt;uuid&gt;.
     */
    private static final List<ResourceLocation> BLOCKED_MAX_MODIFIERS = List.of(
            ResourceLocation.withDefaultNamespace(COOK_UUID.toString()), ResourceLocation.withDefaultNamespace(SUSANOO_UUID.toString()));

    // =========================================================
    // runtime state (lost on restart)
    // =========================================================
    private static final Map<UUID, Map<UUID, Integer>> IUDEX = new ConcurrentHashMap<>();

    // true while an attempted effect is being passed on to nearby entities
    private static boolean REFLECTING = false;

    // =========================================================
    // immune effects + runtime bucket (treated like vanilla MobEffects)
    // =========================================================
    public static final Set<MobEffect> IMMUNE_EFFECTS = new LinkedHashSet<>();
    /**
     * Set to true before the set is filled, so the build runs at most once; if a step throws, the
     * set keeps whatever was added before that.
     */
    private static boolean IMMUNE_BUILT = false;

    // maps each immune effect -> a default instance we generate (only used if we actively bucket it)
    private static final Map<MobEffect, EffectFactory> FACTORY_BY_EFFECT = new ConcurrentHashMap<>();

    // pool of debuffs applied on water hits
    private static final List<EffectFactory> WATER_RANDOM_FACTORIES = new ArrayList<>();
    /**
     * Same once-only guard for FACTORY_BY_EFFECT and WATER_RANDOM_FACTORIES, also set before they
     * are filled.
     */
    private static boolean FACTORIES_BUILT = false;

    /**
     * Holds the arguments of a MobEffectInstance so a fresh instance can be made on each use; one
     * instance is never shared between entities.
     */
    private record EffectFactory(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible,
            boolean showIcon) {
        /**
         * Wraps the stored effect in its registry holder, because 1.21 instances are built from
         * holders, not raw effects.
         */
        MobEffectInstance create() {
            return new MobEffectInstance(BuiltInRegistries.MOB_EFFECT.wrapAsHolder(effect), duration, amplifier, ambient, visible, showIcon);
        }
    }

    /**
     * Order only affects iteration; the LinkedHashSet drops effects that appear both in the
     * abnormal list and in the fixed list below, and addImmuneSafe skips nulls from entries that
     * failed to resolve.
     */
    private static void ensureImmuneBuilt() {
        if (IMMUNE_BUILT) return;
        IMMUNE_BUILT = true;

        // 1) use AbnormalEffects list as primary immune buckets
        addImmuneAll(AbnormalEffects.safeGetAbnormalEffects());

        // 2) plus everything else (tensura + mysticism), always checked
        addImmuneSafe(safeGet(TensuraMobEffects.CHILL));
        addImmuneSafe(safeGet(TensuraMobEffects.BLACK_BURN));
        addImmuneSafe(safeGet(TensuraMobEffects.MAGIC_INTERFERENCE));
        addImmuneSafe(safeGet(TensuraMobEffects.SPATIAL_BLOCKADE));
        addImmuneSafe(safeGet(TensuraMobEffects.TRUE_BLINDNESS));
        addImmuneSafe(safeGet(TensuraMobEffects.ANTI_SKILL));
        addImmuneSafe(safeGet(TensuraMobEffects.MAGICULE_POISON));
        addImmuneSafe(safeGet(TensuraMobEffects.DISINTEGRATING));
        addImmuneSafe(safeGet(TensuraMobEffects.SOUL_DRAIN));
        addImmuneSafe(safeGet(TensuraMobEffects.FEAR));
        addImmuneSafe(safeGet(TensuraMobEffects.INFINITE_IMPRISONMENT));
        addImmuneSafe(safeGet(TensuraMobEffects.INFECTION));
        addImmuneSafe(safeGet(TensuraMobEffects.ENERGY_BLOCKADE));
        addImmuneSafe(safeGet(TensuraMobEffects.SILENCE));
        addImmuneSafe(safeGet(TensuraMobEffects.REST));
        addImmuneSafe(safeGet(TensuraMobEffects.SLEEP_MODE));
        addImmuneSafe(safeGet(TensuraMobEffects.DROWSINESS));
        addImmuneSafe(safeGet(TensuraMobEffects.CURSE));
        addImmuneSafe(safeGet(TensuraMobEffects.MIND_CONTROL));

        addImmuneSafe(safeGet(MysticismMobEffects.DAZZLED));
        addImmuneSafe(safeGet(MysticismMobEffects.SPOTLIGHT));
        addImmuneSafe(safeGet(MysticismMobEffects.TIMESTOP));
        addImmuneSafe(safeGet(MysticismMobEffects.TIMESTOP_CORE));
        addImmuneSafe(safeGet(MysticismMobEffects.MESMERIZED));
        addImmuneSafe(safeGet(MysticismMobEffects.INSULATED_IMPRISONMENT));
        addImmuneSafe(safeGet(MysticismMobEffects.FALLEN_DEPRIVE));
        addImmuneSafe(safeGet(MysticismMobEffects.STAGNATE));
    }

    /**
     * Returns null for a null supplier or when get() throws, so an effect that cannot be resolved
     * is treated as absent instead of stopping the build.
     */
    private static MobEffect safeGet(RegistrySupplier<? extends MobEffect> registryObject) {
        try {
            return registryObject == null ? null : registryObject.get();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Builds immunity first because both loops below walk IMMUNE_EFFECTS; the clears make the
     * build start from empty lists.
     */
    private static void ensureFactoriesBuilt() {
        if (FACTORIES_BUILT) return;
        FACTORIES_BUILT = true;

        ensureImmuneBuilt();
        FACTORY_BY_EFFECT.clear();
        WATER_RANDOM_FACTORIES.clear();

        for (MobEffect eff : IMMUNE_EFFECTS) {
            if (eff == null) continue;

            // Default for every immune effect: 200 ticks (10 seconds) at amplifier 2 (level III),
            // hidden and without an icon.
            int dur = 200;
            int amp = 2;

            // INACTION is not in the fixed list above, so this case is reached only if the
            // abnormal list supplies it.
            if (eff == safeGet(MysticismMobEffects.INACTION)) { dur = 5; amp = 0; }
            // The time-stop pair is limited to one second with amplifier 0.
            if (eff == safeGet(MysticismMobEffects.TIMESTOP) || eff == safeGet(MysticismMobEffects.TIMESTOP_CORE)) { dur = 20; amp = 0; }
            // Infinite imprisonment is limited to two seconds with amplifier 0.
            if (eff == safeGet(TensuraMobEffects.INFINITE_IMPRISONMENT)) { dur = 40; amp = 0; }

            // Runs for each non-null immune effect, so the first loop leaves a factory for every
            // one of them.
            registerFactory(eff, dur, amp, false, false, false);
        }

        // Only harmful immune effects join the random water-hit pool, reusing the same defaults
        // the reflect path uses.
        for (MobEffect eff : IMMUNE_EFFECTS) {
            if (eff == null) continue;
            if (eff.getCategory() != MobEffectCategory.HARMFUL) continue;

            EffectFactory f = FACTORY_BY_EFFECT.get(eff);
            if (f != null) WATER_RANDOM_FACTORIES.add(f);
            else WATER_RANDOM_FACTORIES.add(new EffectFactory(eff, 80, 0, false, false, false));
        }

        // Vanilla effects are looked up by field name and appended after the immune ones; an
        // effect that is already in the pool is added again, which doubles its chance in
        // applyRandomDebuffReliable.
        addVanillaRandom("WEAKNESS", 120, 0);
        addVanillaRandom("WITHER", 80, 0);
        addVanillaRandom("BLINDNESS", 80, 0);

        // Amplifier 1 means level II for slowness and mining fatigue.
        addVanillaRandom("MOVEMENT_SLOWDOWN", 140, 1);
        addVanillaRandom("DIG_SLOWDOWN", 140, 1);

        addVanillaRandom("CONFUSION", 120, 0);
        addVanillaRandom("HUNGER", 140, 0);
        addVanillaRandom("POISON", 100, 0);
    }

    /**
     * Replaces any factory already stored for the same effect.
     */
    private static void registerFactory(MobEffect eff, int dur, int amp, boolean amb, boolean vis, boolean icon) {
        if (eff == null) return;
        EffectFactory f = new EffectFactory(eff, dur, amp, amb, vis, icon);
        FACTORY_BY_EFFECT.put(eff, f);
    }

    /**
     * Reads a public static field of MobEffects by name; in 1.21 these fields are holders. If the
     * field is missing or is not a holder, nothing is added. An existing factory is kept, so an
     * immune effect keeps its 200-tick defaults instead of the values passed here.
     */
    private static void addVanillaRandom(String fieldName, int dur, int amp) {
        try {
            var c = Class.forName("net.minecraft.world.effect.MobEffects");
            var f = c.getField(fieldName);
            Object o = f.get(null);
            if (o instanceof Holder<?> h && h.value() instanceof MobEffect eff) {
                if (!FACTORY_BY_EFFECT.containsKey(eff)) registerFactory(eff, dur, amp, false, false, false);
                WATER_RANDOM_FACTORIES.add(FACTORY_BY_EFFECT.get(eff));
            }
        } catch (Throwable ignored) {}
    }

    private static void addImmuneSafe(MobEffect e) {
        if (e != null) IMMUNE_EFFECTS.add(e);
    }

    /**
     * A null collection adds nothing; null members are skipped one by one.
     */
    private static void addImmuneAll(Collection<MobEffect> list) {
        if (list == null) return;
        for (MobEffect e : list) addImmuneSafe(e);
    }

    /**
     * Builds the set on first call, so it can be used before any tick has run; null is never
     * immune.
     */
    public static boolean isImmuneEffect(MobEffect effect) {
        ensureImmuneBuilt();
        return effect != null && IMMUNE_EFFECTS.contains(effect);
    }

    // =========================================================
    // lifecycle + tick
    // =========================================================
    public static boolean isNeuvOn(Player p) {
        // A player without skill storage never counts as having the skill on.
        var storage = SkillAPI.getSkillsFrom(p);
        if (storage == null) return false;

        // The skill counts as on only when it is learned and toggled. It is looked up by id: no
        // registry of the program holds it.
        ManasSkill skill = SkillAPI.getSkillRegistry().get(ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "neuvillette_iudex_of_the_tide"));
        if (skill == null) return false;
        Optional<ManasSkillInstance> opt = storage.getSkill(skill);
        return opt.isPresent() && opt.get().isToggled();
    }

    public static void onToggleChanged(Player p, ManasSkillInstance inst, boolean on) {
    }

    /**
     * Does nothing on the client or while the skill is off; the tick counter advances only when it
     * gets past these checks, so the timed steps run on server ticks with the skill on.
     */
    public static void tickAll(Player player, ManasSkillInstance instance) {
        if (MappingSafe.isClient(player)) return;
        if (!instance.isToggled()) return;

        // strip blocked max-health modifiers
        stripMaxReducers(player);

        // The counter lives in the instance's tag, so it persists with the skill; a missing key
        // reads as 0 and the first tick becomes 1.
        CompoundTag tag = instance.getOrCreateTag();
        int tick = NBT.getInt(tag, TAG_TICK) + 1;
        NBT.putInt(tag, TAG_TICK, tick);

        // water: gain AP/MP
        if (MappingSafe.isInWater(player) && (tick % IN_WATER_INTERVAL == 0)) {
            // Runs on ticks 5, 10, 15 and so on while the player is in water or a bubble column.
            EnergyHelper.gainMagicule(player, IN_WATER_MP_GAIN, EnergyHelper.GainType.NORMAL);
            EnergyHelper.gainAura(player, IN_WATER_AP_GAIN, EnergyHelper.GainType.NORMAL);
        }


        // Runs every tick, so a negative effect that gets through lasts at most until the next
        // tick.
        reflectAndPurgeExistingNegatives(player);

        // rain: drain MP from nearby (10 blocks)
        Level lvl = MappingSafe.levelOf(player);
        // Drain pulses fall on ticks 20, 40 and so on, and only while it is raining in the
        // player's level.
        if (lvl != null && MappingSafe.isRaining(lvl) && (tick % RAIN_INTERVAL == 0)) {
            rainFlatDrain(player);
        }

        // suppress majins
        if (tick % 10 == 0) {
            // Every 10 ticks, while the applied effects last 40 ticks, so majins in range keep
            // them without a gap.
            suppressMajins(player);
        }

        // cooldown acceleration
        accelerateCooldownsSelfOnly(player, instance, tick);

        // Marks the instance changed because the tick counter and the cooldown carry were written
        // to its tag.
        instance.markDirty();
    }

    /**
     * Runs for every incoming hit on a player with the skill on, so blocked modifiers added
     * between ticks are removed before the damage is worked out.
     */
    @SubscribeEvent
    public static void onNeuvHurtStripMax(LivingIncomingDamageEvent event) {
        Object ent = event.getEntity();
        if (!(ent instanceof Player p)) return;
        if (MappingSafe.isClient(p)) return;
        if (!isNeuvOn(p)) return;

        stripMaxReducers(p);
    }

    /**
     * Called from the tick and from the incoming-damage handler; a failed removal of one id does
     * not stop the next one.
     */
    private static void stripMaxReducers(Player p) {
        AttributeInstance hp = p.getAttribute(Attributes.MAX_HEALTH);
        if (hp != null) {
            // Removes only the listed ids. Other max-health modifiers stay, and ids that are
            // absent are ignored.
            for (ResourceLocation id : BLOCKED_MAX_MODIFIERS) {
                try { hp.removeModifier(id); } catch (Throwable ignored) {}
            }
        }

        // The outer try also covers reading the Tensura attribute, so if it cannot be resolved
        // only the spiritual-health step is skipped.
        try {
            Holder<Attribute> attr = TensuraAttributes.MAX_SPIRITUAL_HEALTH;
            AttributeInstance shp = p.getAttribute(attr);
            if (shp != null) {
                for (ResourceLocation id : BLOCKED_MAX_MODIFIERS) {
                    try { shp.removeModifier(id); } catch (Throwable ignored) {}
                }
            }
        } catch (Throwable ignored) {}
    }


    /**
     * Skips events that are already cancelled; in water every hit is cancelled without any
     * magicule gain, and water or fire damage on land is turned into magicule at 100 per point,
     * for example 7.5 damage gives 750. A negative amount gives 0.
     */
    public static void onBeingDamaged(ManasSkillInstance instance, LivingIncomingDamageEvent event) {
        if (event.isCanceled()) return;
        if (!instance.isToggled()) return;

        Object ent = event.getEntity();
        if (!(ent instanceof Player neuv)) return;

        // cancel all damage while in water
        // water and fire damage is absorbed as MP instead
        if (MappingSafe.isInWater(neuv)) {
            event.setCanceled(true);
            return;
        }

        DamageSource src = event.getSource();
        if (isWaterDamage(src) || isFireDamage(src)) {
            double mpGain = Math.max(0.0, event.getAmount()) * 100.0;
            EnergyHelper.gainMagicule(neuv, mpGain, EnergyHelper.GainType.NORMAL);
            event.setCanceled(true);
        }
    }

    /**
     * Only hits from players count. A majin attacker loses crit chance, and a physical hit from a
     * majin or from an attacker with soul points sends a quarter of the final damage back; isChaos
     * always returns false, so only the majin check denies crits.
     */
    public static void onTakenDamage(ManasSkillInstance instance, LivingDamageEvent.Pre event) {
        if (!instance.isToggled()) return;
        if (!(event.getEntity() instanceof Player neuv)) return;

        Entity atk = event.getSource().getEntity();
        if (!(atk instanceof Player attacker)) return;

        if (isMajin(attacker) || isChaos(attacker)) {
            denyCrit(attacker);
        }

        if (isPhysical(event.getSource()) && (isMajin(attacker) || hasSoul(attacker))) {
            // Uses the damage after earlier reductions in the Pre event; for example 20 damage
            // sends 5 back.
            float reflect = (float) (event.getNewDamage() * REFLECT_PHYS_PCT);
            // The thorns source comes from the owner; if it cannot be made, the incoming source is
            // reused for the reflected hit.
            DamageSource thorns = MappingSafe.thorns(neuv);
            if (thorns != null) {
                attacker.hurt(thorns, reflect);
            } else {
                attacker.hurt(event.getSource(), reflect);
            }
        }
    }


    /**
     * Here the owner is the attacker. Ice, frost and chill sources count as water-like. For
     * example a 10-damage water hit becomes 500, and a lightning hit of 4 becomes 100.
     */
    public static void onDamageEntity(ManasSkillInstance instance, LivingEntity attackerEntity, LivingIncomingDamageEvent event) {
        if (!instance.isToggled()) return;
        if (!(attackerEntity instanceof Player attacker)) return;

        LivingEntity target = event.getEntity();
        if (target == null) return;

        DamageSource src = event.getSource();
        boolean waterLike = isWaterDamage(src) || isIceWaterLike(src);
        boolean lightningLike = isLightningDamage(src);

        if (waterLike) {
            event.setAmount(event.getAmount() * (float) WATER_MULT);
        } else if (lightningLike) {
            event.setAmount(event.getAmount() * (float) LIGHTNING_MULT);
        }

        // Every hit adds a stack, whatever its damage type.
        int stacks = addStacks(target, attacker, 1);

        if (waterLike) {
            applyCustomDrowning(target, attacker, 200, 5_000.0);
            // reliable water bucket debuff attempts
            applyRandomDebuffReliable(target);
        }

        // At the cap the pair's entry is removed; this method does nothing else when the cap is
        // reached.
        if (stacks >= IUDEX_MAX) {
            clearStacks(target, attacker);
        }
    }

    // =========================================================
    // immunity
    // =========================================================
    @SubscribeEvent
    public static void onEffectAttempt(MobEffectEvent.Applicable event) {
        // Acts only on server-side players with the skill on; other entities receive effects as
        // usual.
        Object ent = event.getEntity();
        if (!(ent instanceof Player p)) return;
        if (MappingSafe.isClient(p)) return;
        if (!isNeuvOn(p)) return;

        MobEffectInstance inst = event.getEffectInstance();
        if (inst == null) return;

        MobEffect eff = inst.getEffect().value();
        if (eff == null) return;

        if (isImmuneEffect(eff)) {
            // The effect is refused first and then sent on to nearby entities within
            // NEG_REFLECT_RADIUS, unless it arrived while an effect was already being sent on.
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
            // The reflection adds effects to nearby entities, and if one of them is another player
            // with the skill on, this event fires again for them. While the flag is set that
            // nested refusal still happens, but it is not reflected, which stops a loop between
            // two owners. The flag is static, so it is shared by every player, and finally clears
            // it even if reflecting throws.
            if (REFLECTING) return;
            REFLECTING = true;
            try {
                reflectAttemptedEffect(p, inst);
            } finally {
                REFLECTING = false;
            }
        }
    }

    /**
     * Copies the active effects first because removeEffect changes the collection being iterated.
     * Neutral effects are not beneficial, so they are removed and pushed out as well.
     */
    private static void reflectAndPurgeExistingNegatives(Player owner) {
        ensureFactoriesBuilt();
        Collection<MobEffectInstance> effects = MappingSafe.activeEffects(owner);
        if (effects.isEmpty()) return;

        List<MobEffectInstance> copy = new ArrayList<>(effects);
        for (MobEffectInstance inst : copy) {
            if (inst == null) continue;
            MobEffect eff = inst.getEffect().value();
            if (eff == null) continue;
            // Beneficial effects are kept. Every other active effect is removed and then pushed
            // onto nearby entities.
            if (eff.isBeneficial()) continue;

            MappingSafe.removeEffect(owner, eff);

            Level lvl = MappingSafe.levelOf(owner);
            if (lvl == null) continue;
            // The box is built again for each removed effect, from the owner's current bounding
            // box.
            AABB box = MappingSafe.bb(owner).inflate(NEG_REFLECT_RADIUS);

            List<LivingEntity> list = lvl.getEntitiesOfClass(LivingEntity.class, box, living -> living != owner);
            for (LivingEntity t : list) {
                // A fresh instance for each target, so no two entities share one
                // MobEffectInstance.
                MobEffectInstance out = buildInstanceForEffect(eff, inst.getDuration(), inst.getAmplifier());
                MappingSafe.addEffect(t, out);
            }
        }
    }

    /**
     * A stored factory wins over the passed values; every immune effect has one, so a reflected
     * immune effect of 600 ticks at amplifier 0 goes out as 200 ticks at amplifier 2. Other
     * effects keep their own values, with duration at least 1 tick and amplifier at least 0.
     */
    private static MobEffectInstance buildInstanceForEffect(MobEffect eff, int fallbackDur, int fallbackAmp) {
        ensureFactoriesBuilt();
        EffectFactory f = FACTORY_BY_EFFECT.get(eff);
        if (f != null) return f.create();

        int dur = Math.max(1, fallbackDur);
        int amp = Math.max(0, fallbackAmp);
        return new MobEffectInstance(BuiltInRegistries.MOB_EFFECT.wrapAsHolder(eff), dur, amp, false, false, false);
    }

    /**
     * Hands a refused effect to every living entity in range except the owner; the owner itself
     * never gets it.
     */
    public static void reflectAttemptedEffect(Player owner, MobEffectInstance attempted) {
        ensureFactoriesBuilt();
        if (attempted == null) return;
        MobEffect eff = attempted.getEffect().value();
        if (eff == null) return;

        Level lvl = MappingSafe.levelOf(owner);
        if (lvl == null) return;
        AABB box = MappingSafe.bb(owner).inflate(NEG_REFLECT_RADIUS);

        List<LivingEntity> list = lvl.getEntitiesOfClass(LivingEntity.class, box, living -> living != owner);
        for (LivingEntity t : list) {
            MobEffectInstance out = buildInstanceForEffect(eff, attempted.getDuration(), attempted.getAmplifier());
            MappingSafe.addEffect(t, out);
        }
    }

    /**
     * Makes up to 10 uniform picks from the pool using the target's random source, skipping
     * entries that are not harmful. It stops at the first pick the target has after the add, so an
     * effect the target resists leads to another pick; the check also passes if the target already
     * had that effect.
     */
    private static void applyRandomDebuffReliable(LivingEntity target) {
        ensureFactoriesBuilt();
        if (WATER_RANDOM_FACTORIES.isEmpty()) return;

        RandomSource r = MappingSafe.random(target);
        for (int i = 0; i < 10; i++) {
            EffectFactory f = WATER_RANDOM_FACTORIES.get(r.nextInt(WATER_RANDOM_FACTORIES.size()));
            if (f == null || f.effect() == null) continue;
            if (f.effect().getCategory() != MobEffectCategory.HARMFUL) continue;

            MappingSafe.addEffect(target, f.create());
            if (target.hasEffect(BuiltInRegistries.MOB_EFFECT.wrapAsHolder(f.effect()))) return;
        }
    }

    // =========================================================
    // stacks + cd
    // =========================================================
    private static int addStacks(LivingEntity target, LivingEntity attacker, int amt) {
        // Stacks are keyed first by target UUID and then by attacker UUID, so each attacker counts
        // separately on the same target; for example 29 plus 1 gives 30, and 30 plus 1 stays 30.
        UUID t = MappingSafe.uuid(target);
        UUID a = MappingSafe.uuid(attacker);
        IUDEX.computeIfAbsent(t, k -> new ConcurrentHashMap<>());
        Map<UUID, Integer> by = IUDEX.get(t);
        int cur = by.getOrDefault(a, 0);
        int next = Math.min(IUDEX_MAX, cur + amt);
        by.put(a, next);
        return next;
    }

    /**
     * Removes one attacker's count and drops the target's map once it is empty, so targets with no
     * stacks leave nothing in IUDEX.
     */
    private static void clearStacks(LivingEntity target, LivingEntity attacker) {
        UUID t = MappingSafe.uuid(target);
        UUID a = MappingSafe.uuid(attacker);
        Map<UUID, Integer> by = IUDEX.get(t);
        if (by == null) return;
        by.remove(a);
        if (by.isEmpty()) IUDEX.remove(t);
    }

    // once per second, shortens cooldowns of the owner's own skills
    private static void accelerateCooldownsSelfOnly(Player player, ManasSkillInstance neuvInst, int tick) {
        // Uses the same tick counter as tickAll, so this runs on ticks 20, 40 and so on.
        if (tick % 20 != 0) return;

        CompoundTag root = neuvInst.getOrCreateTag();
        double carry = NBT.getDouble(root, TAG_CD_CARRY);
        carry += CD_REDUCE_PER_SECOND;

        // Only the whole part is applied; for example a carry of 0 plus 6 gives dec 6 and leaves
        // carry 0.
        int dec = (int) Math.floor(carry);
        carry -= dec;
        NBT.putDouble(root, TAG_CD_CARRY, carry);
        if (dec <= 0) return;

        Skills storage = SkillAPI.getSkillsFrom(player);
        if (storage == null) return;

        Collection<ManasSkillInstance> learned = storage.getLearnedSkills();
        if (learned == null || learned.isEmpty()) return;

        // Covers every learned skill, this one included, on the owner only.
        for (ManasSkillInstance inst : learned) {
            if (inst == null) continue;
            // 1.21 keeps one cooldown per mode; each is shortened.
            for (int mode = 0; mode < inst.getModes(); mode++) {
                if (!inst.onCoolDown(mode)) continue;

                int cd = inst.getCoolDown(mode);
                if (cd <= 0) continue;

                // Shortens by dec and never goes below 0; for example a cooldown of 4 with dec 6
                // becomes 0.
                inst.setCoolDown(Math.max(0, cd - dec), mode);
            }
            // Marked even when no mode changed; a failure on one skill does not stop the loop.
            try { inst.markDirty(); } catch (Throwable ignored) {}
        }
    }

    // =========================================================
    // rain flat drain (100k MP per second)
    // =========================================================
    private static void rainFlatDrain(Player owner) {
        // Hits every living entity in the box except the owner, allies included.
        Level lvl = MappingSafe.levelOf(owner);
        if (lvl == null) return;

        AABB box = MappingSafe.bb(owner).inflate(RAIN_RADIUS);
        List<LivingEntity> list = lvl.getEntitiesOfClass(LivingEntity.class, box, living -> living != owner);
        for (LivingEntity e : list) {
            drainMP(e, owner, RAIN_DRAIN_PER_SEC);
        }
    }

    /**
     * Players lose magicule directly, floored at 0, so 60,000 minus 100,000 leaves 0. Other
     * entities go through drainEnergy on EP with GainType.NONE.
     */
    private static void drainMP(LivingEntity target, Player owner, double amount) {
        if (amount <= 0.0) return;
        if (target instanceof Player p) {
            IExistence existence = TensuraStorages.getExistenceFrom(p);
            existence.setMagicule(Math.max(0.0, existence.getMagicule() - amount));
            existence.markDirty();
        } else {
            EnergyHelper.drainEnergy(target, owner, amount, false, EnergyHelper.DrainType.EP, EnergyHelper.GainType.NONE);
        }
    }

    // =========================================================
    // majin suppress (spatial + slow)
    // =========================================================
    private static void suppressMajins(Player owner) {
        // Only players count here; non-player entities within the 100-block box are ignored.
        Level lvl = MappingSafe.levelOf(owner);
        if (lvl == null) return;

        AABB box = MappingSafe.bb(owner).inflate(MAJIN_SUPPRESS_RADIUS);
        List<Player> players = lvl.getEntitiesOfClass(Player.class, box, other -> other != owner);

        // Tries the two field names in turn; if neither resolves, slowness is skipped and spatial
        // blockade is still applied.
        MobEffect slow = MappingSafe.mobEffectField("MOVEMENT_SLOWDOWN", "f_19614_");
        MobEffect spatial = safeGet(TensuraMobEffects.SPATIAL_BLOCKADE);

        for (Player p : players) {
            if (!isMajin(p)) continue;
            // 40 ticks at amplifier 0, hidden, refreshed every 10 ticks by tickAll.
            if (spatial != null) MappingSafe.addEffect(p, new MobEffectInstance(BuiltInRegistries.MOB_EFFECT.wrapAsHolder(spatial), 40, 0, false, false, false));
            // Slowness at amplifier 2 (level III) for 40 ticks.
            if (slow != null) MappingSafe.addEffect(p, new MobEffectInstance(BuiltInRegistries.MOB_EFFECT.wrapAsHolder(slow), 40, 2, false, false, false));
        }
    }

    /**
     * Adds -1000 to crit chance under a fixed id, so each call uses the same modifier id; nothing
     * in this class removes it.
     */
    private static void denyCrit(Player attacker) {
        AttributeHelper.addPermanentAttribute(attacker, ManasCoreAttributes.CRITICAL_ATTACK_CHANCE,
                ResourceLocation.withDefaultNamespace(IUDEX_NO_CRIT.toString()), -1000.0, AttributeModifier.Operation.ADD_VALUE);
    }

    /**
     * Both checks read the attacker's existence storage: alignment for majin and soul points above
     * 0 for having a soul.
     */
    private static boolean isMajin(Player p) { return TensuraStorages.getExistenceFrom(p).getAlignment() == Alignment.MAJIN; }
    private static boolean isChaos(Player p) { return false; }
    private static boolean hasSoul(Player p) { return TensuraStorages.getExistenceFrom(p).getSoulPoints() > 0; }

    // =========================================================
    // damage classification (reflection, falls back to message id)
    // =========================================================
    private static boolean isWaterDamage(DamageSource src) {
        // Tries two helper names by reflection; if neither exists or both return false, any
        // message id containing "water" counts.
        if (Reflection.callBool(TensuraDamageHelper.class, "isWaterDamage", new Class[]{DamageSource.class}, new Object[]{src})) return true;
        if (Reflection.callBool(TensuraDamageHelper.class, "isWater", new Class[]{DamageSource.class}, new Object[]{src})) return true;
        // msgId returns "" on failure, but the null check also covers a null id from the source
        // itself.
        String id = MappingSafe.msgId(src);
        if (id == null) id = "";
        return id.equals("tensura.water_attack") || id.contains("water");
    }

    private static boolean isLightningDamage(DamageSource src) {
        // Any id containing "lightning" or "thunder" counts after the reflective checks fail.
        if (Reflection.callBool(TensuraDamageHelper.class, "isLightningDamage", new Class[]{DamageSource.class}, new Object[]{src})) return true;
        if (Reflection.callBool(TensuraDamageHelper.class, "isLightning", new Class[]{DamageSource.class}, new Object[]{src})) return true;
        String id = MappingSafe.msgId(src);
        if (id == null) id = "";
        return id.equals("tensura.lightning_attack") || id.contains("lightning") || id.contains("thunder");
    }

    private static boolean isFireDamage(DamageSource src) {
        // Any id containing "fire" counts after the reflective checks fail.
        if (Reflection.callBool(TensuraDamageHelper.class, "isFireDamage", new Class[]{DamageSource.class}, new Object[]{src})) return true;
        if (Reflection.callBool(TensuraDamageHelper.class, "isFire", new Class[]{DamageSource.class}, new Object[]{src})) return true;
        String id = MappingSafe.msgId(src);
        if (id == null) id = "";
        return id.equals("tensura.fire_attack") || id.contains("fire");
    }

    private static boolean isIceWaterLike(DamageSource src) {
        // Unlike the other checks, a null id returns false directly; "ice", "frost" and "chill"
        // make a source water-like for the damage multiplier.
        if (Reflection.callBool(TensuraDamageHelper.class, "isIceDamage", new Class[]{DamageSource.class}, new Object[]{src})) return true;
        if (Reflection.callBool(TensuraDamageHelper.class, "isFrostDamage", new Class[]{DamageSource.class}, new Object[]{src})) return true;
        String id = MappingSafe.msgId(src);
        if (id == null) return false;
        return id.contains("ice") || id.contains("frost") || id.contains("chill");
    }

    /**
     * If the Tensura helper throws, anything that is not water, fire or lightning is treated as
     * physical.
     */
    private static boolean isPhysical(DamageSource src) {
        try {
            return TensuraDamageHelper.isPhysicalAttack(src);
        } catch (Throwable ignored) {
            return !(isWaterDamage(src) || isFireDamage(src) || isLightningDamage(src));
        }
    }

    // =========================================================
    // helpers (mapping-safe-ish)
    // =========================================================
    public static final class Reflection {
        private Reflection() {}

        /**
         * Returns true only when a public static method with that signature exists and returns
         * Boolean.TRUE; a missing method, a thrown error, null or a non-Boolean all give false.
         */
        public static boolean callBool(Class<?> cls, String method, Class<?>[] sig, Object[] args) {
            try {
                Method m = cls.getMethod(method, sig);
                Object o = m.invoke(null, args);
                return (o instanceof Boolean b) && b;
            } catch (Throwable ignored) {
                return false;
            }
        }
    }

    public static final class MappingSafe {
        private MappingSafe() {}

        /**
         * Tries the two method names in order; null when neither gives a Level, and callers then
         * skip their area work.
         */
        public static Level levelOf(Entity entity) {
            try {
                Method m = Entity.class.getMethod("level");
                Object o = m.invoke(entity);
                if (o instanceof Level l) return l;
            } catch (Throwable ignored) {}

            try {
                Method m2 = Entity.class.getMethod("m_9236_");
                Object o2 = m2.invoke(entity);
                if (o2 instanceof Level l2) return l2;
            } catch (Throwable ignored) {}

            return null;
        }

        /**
         * An unknown level counts as not client, so server-side logic still runs.
         */
        public static boolean isClient(Player entity) {
            Level lvl = levelOf(entity);
            return lvl != null && lvl.isClientSide();
        }

        /**
         * Falls back to false, so a level whose rain state cannot be read never triggers the
         * drain.
         */
        public static boolean isRaining(Level level) {
            try {
                Method m = Level.class.getMethod("isRaining");
                return (Boolean) m.invoke(level);
            } catch (Throwable ignored) {}

            try {
                Method m2 = Level.class.getMethod("m_46471_");
                return (Boolean) m2.invoke(level);
            } catch (Throwable ignored) {}

            return false;
        }

        /**
         * Each name is tried in turn; isInWaterOrBubble is also true in bubble columns.
         */
        public static boolean isInWater(Player p) {
            for (String name : new String[]{"isInWaterOrBubble", "m_20069_"}) {
                try {
                    Method m = Player.class.getMethod(name);
                    return (Boolean) m.invoke(p);
                } catch (Throwable ignored) {}
            }
            return false;
        }

        /**
         * Tries each name in turn and falls back to a fixed UUID if neither works.
         */
        public static UUID uuid(Entity entity) {
            for (String name : new String[]{"getUUID", "m_20148_"}) {
                try {
                    Method m = Entity.class.getMethod(name);
                    Object o = m.invoke(entity);
                    if (o instanceof UUID id) return id;
                } catch (Throwable ignored) {}
            }
            return new UUID(0L, 0L);
        }

        public static String msgId(DamageSource src) {
            for (String name : new String[]{"getMsgId", "m_19377_"}) {
                try {
                    Method m = DamageSource.class.getMethod(name);
                    Object o = m.invoke(src);
                    if (o instanceof String s) return s;
                } catch (Throwable ignored) {}
            }
            return "";
        }

        /**
         * If the entity's own random source cannot be read, a new one is created each call.
         */
        public static RandomSource random(LivingEntity entity) {
            for (String name : new String[]{"getRandom", "m_217043_"}) {
                try {
                    Method m = LivingEntity.class.getMethod(name);
                    Object o = m.invoke(entity);
                    if (o instanceof RandomSource r) return r;
                } catch (Throwable ignored) {}
            }
            return RandomSource.create();
        }

        @SuppressWarnings("unchecked")
        public static Collection<MobEffectInstance> activeEffects(Player p) {
            for (String name : new String[]{"getActiveEffects", "m_21220_"}) {
                try {
                    Method m = Player.class.getMethod(name);
                    Object o = m.invoke(p);
                    if (o instanceof Collection<?> c) return (Collection<MobEffectInstance>) c;
                } catch (Throwable ignored) {}
            }
            return Collections.emptyList();
        }

        /**
         * Stops after the first name that invokes without throwing; if both fail, the effect is
         * silently not added.
         */
        public static void addEffect(LivingEntity e, MobEffectInstance inst) {
            for (String name : new String[]{"addEffect", "m_7292_"}) {
                try {
                    Method m = LivingEntity.class.getMethod(name, MobEffectInstance.class);
                    m.invoke(e, inst);
                    return;
                } catch (Throwable ignored) {}
            }
        }

        /**
         * Removal takes a holder in 1.21, so the effect is wrapped before the call.
         */
        public static void removeEffect(Player p, MobEffect effect) {
            for (String name : new String[]{"removeEffect", "m_21195_"}) {
                try {
                    Method m = Player.class.getMethod(name, Holder.class);
                    m.invoke(p, BuiltInRegistries.MOB_EFFECT.wrapAsHolder(effect));
                    return;
                } catch (Throwable ignored) {}
            }
        }

        /**
         * Falls back to a zero-size box, which inflate then grows around that point.
         */
        public static AABB bb(Entity entity) {
            for (String name : new String[]{"getBoundingBox", "m_20191_"}) {
                try {
                    Method m = Entity.class.getMethod(name);
                    Object o = m.invoke(entity);
                    if (o instanceof AABB a) return a;
                } catch (Throwable ignored) {}
            }
            return new AABB(0, 0, 0, 0, 0, 0);
        }

        /**
         * Tries the first field name, then the second; a field that is missing or not a holder
         * gives null.
         */
        public static MobEffect mobEffectField(String moj, String obf) {
            try {
                var c = Class.forName("net.minecraft.world.effect.MobEffects");
                try {
                    var f = c.getField(moj);
                    Object o = f.get(null);
                    if (o instanceof Holder<?> h && h.value() instanceof MobEffect eff) return eff;
                } catch (Throwable ignored) {}
                try {
                    var f2 = c.getField(obf);
                    Object o2 = f2.get(null);
                    if (o2 instanceof Holder<?> h2 && h2.value() instanceof MobEffect eff2) return eff2;
                } catch (Throwable ignored) {}
            } catch (Throwable ignored) {}
            return null;
        }

        public static DamageSource thorns(LivingEntity owner) {
            try {
                // In 1.21 an entity's damage sources make the thorns source.
                return owner.damageSources().thorns(owner);
            } catch (Throwable ignored) {}
            return null;
        }
    }

    /**
     * Each accessor tries two method names; reads fall back to 0 and writes are silently dropped
     * if both fail.
     */
    public static final class NBT {
        private NBT() {}

        /**
         * A key that is missing reads as 0, which is how the tick counter starts.
         */
        public static int getInt(CompoundTag tag, String key) {
            try {
                Method m = CompoundTag.class.getMethod("getInt", String.class);
                return (int) m.invoke(tag, key);
            } catch (Throwable ignored) {}
            try {
                Method m2 = CompoundTag.class.getMethod("m_128451_", String.class);
                return (int) m2.invoke(tag, key);
            } catch (Throwable ignored) {}
            return 0;
        }

        public static void putInt(CompoundTag tag, String key, int v) {
            try {
                Method m = CompoundTag.class.getMethod("putInt", String.class, int.class);
                m.invoke(tag, key, v);
                return;
            } catch (Throwable ignored) {}
            try {
                Method m2 = CompoundTag.class.getMethod("m_128405_", String.class, int.class);
                m2.invoke(tag, key, v);
            } catch (Throwable ignored) {}
        }

        /**
         * A missing key reads as 0.0, which is how the cooldown carry starts.
         */
        public static double getDouble(CompoundTag tag, String key) {
            try {
                Method m = CompoundTag.class.getMethod("getDouble", String.class);
                return (double) m.invoke(tag, key);
            } catch (Throwable ignored) {}
            try {
                Method m2 = CompoundTag.class.getMethod("m_128459_", String.class);
                return (double) m2.invoke(tag, key);
            } catch (Throwable ignored) {}
            return 0.0;
        }

        public static void putDouble(CompoundTag tag, String key, double v) {
            try {
                Method m = CompoundTag.class.getMethod("putDouble", String.class, double.class);
                m.invoke(tag, key, v);
                return;
            } catch (Throwable ignored) {}
            try {
                Method m2 = CompoundTag.class.getMethod("m_128347_", String.class, double.class);
                m2.invoke(tag, key, v);
            } catch (Throwable ignored) {}
        }
    }

    public static void vfx(Player p, String id) {
    }

    public static void instrument_OnLeftClickEmptyHand(Player owner) {}

    public static void applyCustomBleed(LivingEntity target, Player owner, int ticks, double severity) {
    }

    private static void applyCustomDrowning(LivingEntity target, Player owner, int ticks, double maxMpDrain) {

    }

    // shared listing container for safe abnormal effect pulls
    public static final class AbnormalEffects {
        private AbnormalEffects() {}

        /**
         * Used once by ensureImmuneBuilt as the first source of immune effects.
         */
        public static Collection<MobEffect> safeGetAbnormalEffects() {
            try {
                // Reads the skill's immune list reflectively, keeps the MobEffect of each holder and
                // returns an empty list if anything fails.
                Class<?> c = Class.forName("io.github.manasmods.tensura.ability.skill.resist.AbnormalConditionNullification");
                Method m = c.getMethod("getImmuneEffects", ManasSkillInstance.class, LivingEntity.class);
                // Makes a new instance with the no-argument constructor and passes null for both
                // the skill instance and the entity.
                Object o = m.invoke(c.getConstructor().newInstance(), null, null);
                if (o instanceof Collection<?> col) {
                    List<MobEffect> out = new ArrayList<>();
                    for (Object x : col) {
                        // Entries that are not holders of a MobEffect are dropped.
                        if (x instanceof Holder<?> h && h.value() instanceof MobEffect e) out.add(e);
                    }
                    return out;
                }
            } catch (Throwable ignored) {}
            return Collections.emptyList();
        }
    }
}
