/*
 * Runs the server-side blood economy for five bloodfiend races from game events. Each living
 * entity's tick advances its stored data, clamps blood to a cap, and on configured intervals turns
 * blood into food, healing and energy, refills it near a master, and drains it in water or rain.
 * Damage events spend blood to shrink hits on a guarded target or to boost hits from a surging
 * attacker. Cap, art power and costs depend on race, generation and whether a living bloodfiend
 * master is loaded in the same level. Per-entity values live in BloodfiendData and are pushed to
 * players after changes. Turning and particle methods are public entry points for other code.
 */
package com.github.prinevo.moreskills.handler;

import com.github.prinevo.moreskills.configs.MoreskillsRaceConfig;
import com.github.prinevo.moreskills.net.msg.BloodfiendDataSyncPayload;
import com.github.prinevo.moreskills.registry.race.MoreskillsRaces;
import com.github.prinevo.moreskills.registry.skill.AllSkills;

import dev.architectury.networking.NetworkManager;

import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.race.RaceHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.Alignment;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "tensuramoreskills")
public final class BloodfiendHandler {
    /**
     * Bright red dust at size 1.25, shared by every burst that draws rings, trails and the main
     * blood clouds.
     */
    private static final DustParticleOptions BLOOD_DUST =
            new DustParticleOptions(new Vector3f(0.75F, 0.0F, 0.02F), 1.25F);
    /**
     * Darker, smaller dust used for guard breaks, surges, master-bond lines, drain trails and
     * water damage.
     */
    private static final DustParticleOptions DARK_BLOOD_DUST =
            new DustParticleOptions(new Vector3f(0.35F, 0.0F, 0.015F), 1.0F);

    /**
     * Five race ids that count as bloodfiend. isBloodfiend, getMaxBlood and getRegenThreshold
     * compare an entity's registered race name against them, checking from the highest tier down
     * to the base race.
     */
    private static final ResourceLocation BLOODFIEND_RACE =
            ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "bloodfiend");

    private static final ResourceLocation ELDER_BLOODFIEND_RACE =
            ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "elder_bloodfiend");

    private static final ResourceLocation BLOOD_NOBLE_RACE =
            ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "blood_noble");

    private static final ResourceLocation BLOOD_MONARCH_RACE =
            ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "blood_monarch");

    private static final ResourceLocation CRIMSON_PROGENITOR_RACE =
            ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "crimson_progenitor");

    /**
     * Never instantiated; every handler and helper here is static.
     */
    private BloodfiendHandler() {
    }

    /**
     * Fires when a player entity is replaced, for example on respawn. The copy runs first so the
     * checks that follow read the old player's data on the new entity. The race flag is set again
     * only if the new entity still has a bloodfiend race. Players with any data then get a fresh
     * sync and a progress save. Players without data get neither.
     */
    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        if (!(event.getOriginal() instanceof ServerPlayer oldPlayer)) {
            return;
        }

        if (!(event.getEntity() instanceof ServerPlayer newPlayer)) {
            return;
        }

        BloodfiendData.copyTo(oldPlayer, newPlayer);

        if (isBloodfiend(newPlayer)) {
            BloodfiendData.markBloodfiend(newPlayer);
        }

        if (BloodfiendData.hasBloodfiendData(newPlayer)) {
            syncBlood(newPlayer);
            BloodfiendData.savePlayerProgress(newPlayer, true);
        }
    }

    /**
     * Sends stored values at login so the client has them straight away. Without this, a player's
     * first update would depend on the tick loop, which only sends while the race is a bloodfiend
     * race.
     */
    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        if (BloodfiendData.hasBloodfiendData(player)) {
            syncBlood(player);
        }
    }

    /**
     * Saves progress on logout, but only for players that hold bloodfiend data.
     */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        if (BloodfiendData.hasBloodfiendData(player)) {
            BloodfiendData.savePlayerProgress(player, true);
        }
    }

    /**
     * Per-entity server tick that drives the timed blood effects. Entities with data tick their
     * stored timers. Entities that lost the race are cleaned up once. Bloodfiends are flagged,
     * clamped to their cap and run each enabled interval effect, then players are synced once a
     * second.
     */
    @SubscribeEvent
    public static void onLivingTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity entity)) {
            return;
        }

        // All blood state and every particle call here need the server world, so client-side ticks
        // stop at once.
        if (entity.level().isClientSide()) {
            return;
        }

        // Both checks are read once, before tickTimedData runs, so the branches below act on the
        // same snapshot for this tick.
        boolean hasData = BloodfiendData.hasBloodfiendData(entity);
        boolean bloodfiend = isBloodfiend(entity);

        // Runs for any entity holding data, whatever its current race, so stored data keeps
        // ticking even for entities that are not bloodfiends.
        if (hasData) {
            BloodfiendData.tickTimedData(entity);
        }

        if (!bloodfiend) {
            // The cleanup runs only while wasBloodfiend is set. The entity is not flagged again
            // unless its race returns, so this branch normally fires once per loss. Players get a
            // payload with a false flag and zero values in place of their old numbers.
            if (hasData && BloodfiendData.wasBloodfiend(entity)) {
                clearBloodfiendBody(entity);

                if (entity instanceof ServerPlayer noLongerBloodfiend) {
                    NetworkManager.sendToPlayer(
                            noLongerBloodfiend,
                            new BloodfiendDataSyncPayload(false, 0, 0, 0, 0, 0)
                    );
                }
            }

            return;
        }

        // Set on every bloodfiend tick, so a race gained by any route, not only through
        // turnPlayer, carries the flag that the race-loss branch above checks.
        BloodfiendData.markBloodfiend(entity);

        MoreskillsRaceConfig.Config config = MoreskillsRaceConfig.get();
        MoreskillsRaceConfig.Blood blood = config.Blood;

        // The cap can fall while blood stays the same, for example when generation rises or the
        // master dies and the bond multiplier is lost. Stored blood is cut down to the new cap
        // here.
        int max = getMaxBlood(entity);

        if (BloodfiendData.getBlood(entity) > max) {
            BloodfiendData.setBlood(entity, max);
        }

        // Each effect fires when tickCount is a multiple of its interval, so an interval of 40
        // fires at ticks 40, 80 and so on. A zero or negative interval turns the effect off and
        // keeps the modulo from dividing by zero. Only players take the hunger step.
        if (entity instanceof Player player) {
            if (blood.hungerInterval.get() > 0
                    && entity.tickCount % blood.hungerInterval.get() == 0) {
                feedBloodfiend(player, blood);
            }
        }

        if (blood.passiveInterval.get() > 0
                && entity.tickCount % blood.passiveInterval.get() == 0) {
            passiveBloodRegeneration(entity, blood);
        }

        if (blood.masterBondInterval.get() > 0
                && entity.tickCount % blood.masterBondInterval.get() == 0) {
            masterBondPulse(entity, blood);
        }

        if (blood.waterCheckInterval.get() > 0
                && entity.tickCount % blood.waterCheckInterval.get() == 0) {
            waterWeakness(entity, blood);
        }

        // A once-a-second refresh, every 20 ticks. It carries changes that send no sync of their
        // own, such as a lower cap after the master dies, or a water drain that found no stored
        // blood.
        if (entity instanceof ServerPlayer player && entity.tickCount % 20 == 0) {
            syncBlood(player);
        }
    }

    /**
     * Runs at LOW priority, so it sees the amount after normal-priority listeners have changed it.
     * The guard part never returns early. In a hit between two bloodfiends, the target's guard
     * reduces the amount first, and the attacker's surge is then worked out from that reduced
     * amount.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity target = event.getEntity();
        MoreskillsRaceConfig.BloodArts arts = MoreskillsRaceConfig.get().BloodArts;

        // The guard applies only to positive damage. With no blood left, the guard switches off
        // with break particles and the hit passes through unchanged.
        if (BloodfiendData.hasCrimsonGuard(target)) {
            float original = event.getAmount();

            if (original > 0.0F) {
                int blood = BloodfiendData.getBlood(target);

                if (blood <= 0) {
                    BloodfiendData.setCrimsonGuard(target, 0);
                    spawnGuardBreakParticles(target);
                } else {
                    double bloodRatio = getBloodRatio(target);
                    double power = getBloodArtPower(target);

                    // Turns the configured damage-taken multiplier into a fraction of damage
                    // prevented, kept between 0 and 0.9. A multiplier of 0.6 gives a base
                    // reduction of 0.4.
                    double baseReduction = Math.max(
                            0.0,
                            Math.min(0.9, 1.0 - arts.crimsonGuardDamageTakenMultiplier.get())
                    );

                    // 血が少ない/Blood Artsが弱い時は効果減衰。軽減は最大85%まで。
                    double reduction = baseReduction * (0.20D + bloodRatio * 0.80D) * Math.min(1.35D, power);
                    // With base 0.4, blood ratio 0.5 and power 1.0, the reduction is 0.4 × (0.2 +
                    // 0.4) × 1.0 = 0.24. At full blood with power 1.35 or more, it is 0.4 × 1.0 ×
                    // 1.35 = 0.54. The result is then clamped to 0–0.85.
                    reduction = Math.max(0.0, Math.min(0.85, reduction));

                    // This is the damage the guard would remove if fully paid. A 10-damage hit at
                    // a reduction of 0.24 would remove 2.4.
                    float prevented = (float) (original * reduction);
                    int wantedCost = getBloodShieldCost(target, prevented, bloodRatio, power);
                    // Takes as much of the cost as the target has. Any shortfall scales the
                    // prevented damage down in proportion: wanting 2 blood while holding 1 pays 1,
                    // for a ratio of 0.5, so only 1.2 of the 2.4 is removed.
                    int paid = consumeBloodUpTo(target, wantedCost);

                    // A cost of zero means nothing was to be prevented. It counts as fully paid so
                    // the division below never divides by zero.
                    float paidRatio = wantedCost <= 0 ? 1.0F : Math.min(1.0F, (float) paid / (float) wantedCost);
                    float realPrevented = prevented * paidRatio;

                    event.setAmount(Math.max(0.0F, original - realPrevented));

                    // The guard stays up only if some blood was paid and the whole cost was
                    // covered. A partial payment, or a zero cost that paid nothing, switches the
                    // guard off after this hit.
                    if (paid > 0 && paid >= wantedCost) {
                        spawnGuardParticles(target);
                    } else {
                        BloodfiendData.setCrimsonGuard(target, 0);
                        spawnGuardBreakParticles(target);
                    }

                    if (target instanceof ServerPlayer player) {
                        syncBlood(player);
                    }
                }
            }
        }

        // The surge part needs a living attacker from the damage source. That attacker must have a
        // bloodfiend race, have Blood Arts toggled on, deal positive damage and hold some blood.
        if (!(event.getSource().getEntity() instanceof LivingEntity attacker)) {
            return;
        }

        if (!isBloodfiend(attacker)) {
            return;
        }

        if (!SkillUtils.isSkillToggled(attacker, AllSkills.BLOOD_ARTS.get())) {
            return;
        }

        // Read again here because the guard above may already have lowered the amount.
        float original = event.getAmount();

        if (original <= 0.0F) {
            return;
        }

        int blood = BloodfiendData.getBlood(attacker);

        if (blood <= 0) {
            return;
        }

        double bloodRatio = getBloodRatio(attacker);
        double power = getBloodArtPower(attacker);

        // Blood Surgeは満血でなくても発動しますが、与ダメ倍率は血量に応じて弱体化します。
        double bonus = arts.bloodSurgeDamageMultiplier.get()
                * power
                * (0.15D + bloodRatio * 0.85D);

        // The bonus fraction is clamped to 0–2.5. With a multiplier of 0.5 and power 1.0, full
        // blood gives 0.5 × 1.0 = 0.5 and empty blood gives 0.5 × 0.15 = 0.075.
        bonus = Math.max(0.0, Math.min(2.50, bonus));

        // A 10-damage hit with a 0.5 bonus asks for 5 extra damage. The cost and partial-payment
        // scaling below work the same way as for the guard.
        float bonusDamage = (float) (original * bonus);
        int wantedCost = getBloodSurgeCost(attacker, bonusDamage, bloodRatio, power);
        int paid = consumeBloodUpTo(attacker, wantedCost);

        float paidRatio = wantedCost <= 0 ? 1.0F : Math.min(1.0F, (float) paid / (float) wantedCost);
        float realBoost = bonusDamage * paidRatio;

        event.setAmount(original + realBoost);

        // Unlike the guard, a partly paid surge still shows its particles whenever any blood was
        // spent.
        if (paid > 0) {
            spawnSurgeParticles(attacker);
        }

        if (attacker instanceof ServerPlayer player) {
            syncBlood(player);
        }
    }

    /**
     * An entity with no race, or a race missing from the five, yields null or a different id, and
     * none of the constant comparisons match, so the result is false.
     */
    public static boolean isBloodfiend(LivingEntity entity) {
        ResourceLocation race = getRaceId(entity);

        return BLOODFIEND_RACE.equals(race)
                || ELDER_BLOODFIEND_RACE.equals(race)
                || BLOOD_NOBLE_RACE.equals(race)
                || BLOOD_MONARCH_RACE.equals(race)
                || CRIMSON_PROGENITOR_RACE.equals(race);
    }

    /**
     * Returns the registry name of the entity's current race. It returns null when no race
     * instance is present or the instance holds no race object.
     */
    private static ResourceLocation getRaceId(LivingEntity entity) {
        return RaceAPI.getRaceFrom(entity)
                .getRace()
                .map(instance -> {
                    var race = instance.getRace();
                    return race == null ? null : race.getRegistryName();
                })
                .orElse(null);
    }

    /**
     * Works out blood capacity. The race picks a base, and any other race falls back to the base
     * Bloodfiend value. Each generation past the first takes away a configured fraction, down to a
     * floor of minimumPowerMultiplier. A living master then multiplies the result. Example: base
     * 200, generation 3 and penalty 0.1 give 1 − 0.2 = 0.8, so 160. A bond multiplier of 1.25
     * raises that to 200.
     */
    public static int getMaxBlood(LivingEntity entity) {
        MoreskillsRaceConfig.Config config = MoreskillsRaceConfig.get();
        ResourceLocation race = getRaceId(entity);

        int base;

        if (CRIMSON_PROGENITOR_RACE.equals(race)) {
            base = config.CrimsonProgenitor.maxBlood.get();
        } else if (BLOOD_MONARCH_RACE.equals(race)) {
            base = config.BloodMonarch.maxBlood.get();
        } else if (BLOOD_NOBLE_RACE.equals(race)) {
            base = config.BloodNoble.maxBlood.get();
        } else if (ELDER_BLOODFIEND_RACE.equals(race)) {
            base = config.ElderBloodfiend.maxBlood.get();
        } else {
            base = config.Bloodfiend.maxBlood.get();
        }

        int generation = BloodfiendData.getGenerationOrDefault(entity);
        double penalty = Math.max(0, generation - 1)
                * config.Blood.bloodCapacityPenaltyPerGeneration.get();

        double multiplier = Math.max(
                config.Blood.minimumPowerMultiplier.get(),
                1.0D - penalty
        );

        if (hasLivingBloodMaster(entity)) {
            multiplier *= config.Blood.masterBondBloodCapacityMultiplier.get();
        }

        // The product is truncated toward zero and never drops below 20. This keeps blood ratios
        // and cost formulas working even with very small configured bases.
        return Math.max(20, (int) (base * multiplier));
    }

    /**
     * Works out the strength of blood arts, which scales guard, surge and passive regeneration. It
     * follows the same generation rule as capacity, with its own per-generation penalty, and is
     * multiplied when a living master exists. Generation 2 with a penalty of 0.15 gives 0.85. Only
     * minimumPowerMultiplier bounds it from below.
     */
    public static double getBloodArtPower(LivingEntity entity) {
        MoreskillsRaceConfig.Blood config = MoreskillsRaceConfig.get().Blood;

        int generation = BloodfiendData.getGenerationOrDefault(entity);
        double penalty = Math.max(0, generation - 1)
                * config.bloodArtPenaltyPerGeneration.get();

        double power = Math.max(
                config.minimumPowerMultiplier.get(),
                1.0D - penalty
        );

        if (hasLivingBloodMaster(entity)) {
            power *= config.masterBondBloodArtMultiplier.get();
        }

        return power;
    }

    /**
     * Returns the fill fraction, clamped to 0–1. A cap of at least 1 avoids dividing by zero, and
     * negative blood counts as 0. Holding 50 of 200 gives 0.25, and blood above the cap still
     * gives 1.0.
     */
    public static double getBloodRatio(LivingEntity entity) {
        int max = Math.max(1, getMaxBlood(entity));
        int blood = Math.max(0, BloodfiendData.getBlood(entity));
        return Math.max(0.0D, Math.min(1.0D, (double) blood / (double) max));
    }

    /**
     * Scales a blood cost for entities with a living master. Zero or negative costs become 0, and
     * without a master the cost is unchanged. Otherwise the cost is multiplied, rounded up and
     * kept at least 1: a cost of 3 with a multiplier of 0.5 gives ceil(1.5) = 2.
     */
    public static int applyKindredCostReduction(LivingEntity entity, int cost) {
        if (cost <= 0) {
            return 0;
        }

        if (!hasLivingBloodMaster(entity)) {
            return cost;
        }

        double multiplier = MoreskillsRaceConfig.get().Blood.masterBondBloodCostMultiplier.get();
        return Math.max(1, (int) Math.ceil(cost * multiplier));
    }

    /**
     * Works out how much prevented damage one unit of blood covers. That amount grows with
     * capacity, fill and power, with power counted as at least 0.25 and the total at least 8.
     * Example: cap 200, ratio 0.5, power 1 gives 200 × 0.625 = 125 per blood, so preventing 2.4
     * costs ceil(0.019) = 1.
     */
    private static int getBloodShieldCost(LivingEntity entity, float preventedDamage, double bloodRatio, double power) {
        if (preventedDamage <= 0.0F) {
            return 0;
        }

        double maxBlood = Math.max(1.0D, getMaxBlood(entity));
        double damagePerBlood = Math.max(8.0D, maxBlood * (0.45D + bloodRatio * 0.35D) * Math.max(0.25D, power));
        int cost = (int) Math.ceil((double) preventedDamage / damagePerBlood);
        // Every guarded hit that prevents anything costs at least 1 blood, even after the bond
        // reduction.
        return Math.max(1, applyKindredCostReduction(entity, cost));
    }

    /**
     * Works the same way as the shield cost, but with a lower factor of 0.25–0.5 and a floor of 6,
     * so surge damage is dearer per blood. Cap 200, full blood and power 1 give 100 per blood, so
     * a 5-damage bonus costs 1.
     */
    private static int getBloodSurgeCost(LivingEntity entity, float bonusDamage, double bloodRatio, double power) {
        if (bonusDamage <= 0.0F) {
            return 0;
        }

        double maxBlood = Math.max(1.0D, getMaxBlood(entity));
        double damagePerBlood = Math.max(6.0D, maxBlood * (0.25D + bloodRatio * 0.25D) * Math.max(0.25D, power));
        int cost = (int) Math.ceil((double) bonusDamage / damagePerBlood);
        return Math.max(1, applyKindredCostReduction(entity, cost));
    }

    /**
     * Spends up to the wanted amount and returns what was actually taken, between 0 and the
     * current blood. Nothing is written when there is nothing to take or no blood is held.
     */
    private static int consumeBloodUpTo(LivingEntity entity, int wanted) {
        if (wanted <= 0) {
            return 0;
        }

        int blood = BloodfiendData.getBlood(entity);
        int paid = Math.max(0, Math.min(blood, wanted));

        if (paid > 0) {
            BloodfiendData.setBlood(entity, blood - paid);
        }

        return paid;
    }

    /**
     * The payload's first flag is true for an active bloodfiend, and the tick loop's race-loss
     * branch sends false. The cap is recomputed on every call, so it reflects the current master
     * and generation.
     */
    public static void syncBlood(ServerPlayer player) {
        NetworkManager.sendToPlayer(
                player,
                new BloodfiendDataSyncPayload(
                        true,
                        BloodfiendData.getBlood(player),
                        getMaxBlood(player),
                        BloodfiendData.getGenerationOrDefault(player),
                        BloodfiendData.getTotalBloodDrained(player),
                        BloodfiendData.getTotalThrallsTurned(player)
                )
        );
    }

    /**
     * Raises the food level to a configured minimum while any blood is stored, and this costs no
     * blood. Below a full bar of 20, it then pays a bond-adjusted blood cost and restores food and
     * saturation. Nothing is eaten when consumeBlood does not report success.
     */
    private static void feedBloodfiend(Player player, MoreskillsRaceConfig.Blood blood) {
        FoodData food = player.getFoodData();
        int stored = BloodfiendData.getBlood(player);

        if (stored <= 0) {
            return;
        }

        int minimum = blood.minimumFoodLevelFromBlood.get();

        if (food.getFoodLevel() < minimum) {
            food.setFoodLevel(minimum);
        }

        if (food.getFoodLevel() >= 20) {
            return;
        }

        int cost = applyKindredCostReduction(player, blood.hungerBloodCost.get());

        if (!BloodfiendData.consumeBlood(player, cost)) {
            return;
        }

        food.eat(
                blood.hungerFoodRestore.get(),
                blood.hungerSaturationRestore.get().floatValue()
        );

        if (player instanceof ServerPlayer serverPlayer) {
            syncBlood(serverPlayer);
        }
    }

    /**
     * Restores health, spiritual health and magicule together for one payment. Stored blood must
     * reach both the raw passive cost, before bond reduction, and the race's regeneration
     * threshold. At least one of the three must be below its maximum.
     */
    private static void passiveBloodRegeneration(LivingEntity entity, MoreskillsRaceConfig.Blood blood) {
        if (BloodfiendData.getBlood(entity) < blood.passiveBloodCost.get()) {
            return;
        }

        int threshold = getRegenThreshold(entity);

        if (BloodfiendData.getBlood(entity) < threshold) {
            return;
        }

        // Each value is compared with its maximum before paying, so a fully topped entity spends
        // no blood.
        IExistence existence = TensuraStorages.getExistenceFrom(entity);

        boolean needsHealth = entity.getHealth() < entity.getMaxHealth();
        boolean needsSpiritual = existence.getSpiritualHealth() < entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        boolean needsMagicule = existence.getMagicule() < EnergyHelper.getMaxMagicule(entity);

        if (!needsHealth && !needsSpiritual && !needsMagicule) {
            return;
        }

        int cost = applyKindredCostReduction(entity, blood.passiveBloodCost.get());

        if (!BloodfiendData.consumeBlood(entity, cost)) {
            return;
        }

        // 再生量は血力に応じて調整する。
        double power = getBloodArtPower(entity);

        if (needsHealth) {
            // The heal is scaled by art power: a passiveHeal of 2 at power 0.85 heals 1.7.
            // Spiritual health and magicule below are scaled the same way and capped at their
            // maximums.
            entity.heal((float) (blood.passiveHeal.get() * power));
        }

        if (needsSpiritual) {
            existence.setSpiritualHealth(
                    Math.min(
                            entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH),
                            existence.getSpiritualHealth()
                                    + blood.passiveSpiritualHeal.get() * power
                    )
            );
        }

        if (needsMagicule) {
            existence.setMagicule(
                    Math.min(
                            EnergyHelper.getMaxMagicule(entity),
                            existence.getMagicule()
                                    + blood.passiveMagiculeRestore.get() * power
                    )
            );
        }

        existence.markDirty();
        spawnRegenParticles(entity);

        if (entity instanceof ServerPlayer player) {
            syncBlood(player);
        }
    }

    /**
     * Refills blood by a fixed gain while the master is alive, has a bloodfiend race, is in the
     * same level and is within the configured range. It skips entities already at their cap, so
     * full ones spawn no particles and send no sync.
     */
    private static void masterBondPulse(LivingEntity entity, MoreskillsRaceConfig.Blood blood) {
        LivingEntity master = getLivingBloodMaster(entity).orElse(null);

        if (master == null) {
            return;
        }

        if (entity.distanceTo(master) > blood.masterBondRange.get()) {
            return;
        }

        if (BloodfiendData.getBlood(entity) >= getMaxBlood(entity)) {
            return;
        }

        // The current cap is passed along with the gain so the addition is bounded by this
        // entity's maximum.
        BloodfiendData.addBlood(
                entity,
                blood.masterBondBloodGain.get(),
                getMaxBlood(entity)
        );

        spawnMasterBondParticles(master, entity);

        if (entity instanceof ServerPlayer player) {
            syncBlood(player);
        }
    }

    /**
     * Picks the minimum stored blood needed before passive regeneration runs. Races are checked
     * from the highest tier down, and any other race falls back to the base Bloodfiend threshold.
     */
    private static int getRegenThreshold(LivingEntity entity) {
        MoreskillsRaceConfig.Config config = MoreskillsRaceConfig.get();
        ResourceLocation race = getRaceId(entity);

        if (CRIMSON_PROGENITOR_RACE.equals(race)) {
            return config.CrimsonProgenitor.bloodRegenThreshold.get();
        }

        if (BLOOD_MONARCH_RACE.equals(race)) {
            return config.BloodMonarch.bloodRegenThreshold.get();
        }

        if (BLOOD_NOBLE_RACE.equals(race)) {
            return config.BloodNoble.bloodRegenThreshold.get();
        }

        if (ELDER_BLOODFIEND_RACE.equals(race)) {
            return config.ElderBloodfiend.bloodRegenThreshold.get();
        }

        return config.Bloodfiend.bloodRegenThreshold.get();
    }

    /**
     * Penalises bloodfiends in water or rain, with water taking priority. The multiplier grows by
     * a configured step per generation past the first. Generation 3 with a step of 0.25 gives 1.5,
     * and a bond multiplier of 0.5 lowers that to 0.75.
     */
    private static void waterWeakness(LivingEntity entity, MoreskillsRaceConfig.Blood blood) {
        boolean water = entity.isInWaterOrBubble();
        boolean rain = entity.level() instanceof ServerLevel serverLevel
                && serverLevel.isRainingAt(entity.blockPosition());

        if (!water && !rain) {
            return;
        }

        int generation = BloodfiendData.getGenerationOrDefault(entity);
        double multiplier = 1.0D + Math.max(0, generation - 1)
                * blood.waterWeaknessPerGeneration.get();

        if (hasLivingBloodMaster(entity)) {
            multiplier *= blood.masterBondWaterWeaknessMultiplier.get();
        }

        // In water, the blood drain is at least 1. Magicule drops but never below 0, and drowning
        // damage follows, all scaled by the multiplier.
        if (water) {
            BloodfiendData.consumeBlood(
                    entity,
                    Math.max(1, (int) (blood.waterBloodDrain.get() * multiplier))
            );

            IExistence existence = TensuraStorages.getExistenceFrom(entity);
            existence.setMagicule(
                    Math.max(
                            0.0D,
                            existence.getMagicule()
                                    - blood.waterMagiculeDrain.get() * multiplier
                    )
            );
            existence.markDirty();

            entity.hurt(
                    entity.damageSources().source(DamageTypes.DROWN),
                    (float) (blood.waterDamage.get() * multiplier)
            );
        } else {
            // Rain drains only blood and health. Its truncated drain may be 0, so light rain with
            // a small multiplier can cost no blood at all.
            int rainDrain = Math.max(
                    0,
                    (int) (blood.rainBloodDrain.get() * multiplier)
            );

            BloodfiendData.consumeBlood(entity, rainDrain);

            entity.hurt(
                    entity.damageSources().source(DamageTypes.DROWN),
                    (float) (blood.rainDamage.get() * multiplier)
            );
        }

        spawnWaterWeaknessParticles(entity);

        if (entity instanceof ServerPlayer player) {
            syncBlood(player);
        }
    }

    /**
     * Requires the owner to have a bloodfiend race, then sends players and non-player targets down
     * their own paths. turnMob and turnPlayer do not check the owner's race themselves.
     */
    public static boolean turnKindred(LivingEntity owner, LivingEntity target) {
        if (!isBloodfiend(owner)) {
            return false;
        }

        if (target instanceof Player targetPlayer) {
            return turnPlayer(owner, targetPlayer);
        }

        return turnMob(owner, target);
    }

    /**
     * Binds a mob to the owner instead of changing its race. It records a temporary owner, a
     * master and a generation one above the owner's, capped at maxGeneration: an owner at
     * generation 2 with a cap of 5 gives 3. The owner's thrall count and blood both rise.
     * Non-mobs, a disabled config and a failed health/EP check return false.
     */
    public static boolean turnMob(LivingEntity owner, LivingEntity target) {
        if (!(target instanceof Mob mob)) {
            return false;
        }

        MoreskillsRaceConfig.BloodArts config = MoreskillsRaceConfig.get().BloodArts;

        if (!config.allowMobTurning.get()) {
            return false;
        }

        if (!canTurnByHealthOrEp(owner, target, config.mobTurnHealthThreshold.get())) {
            return false;
        }

        IExistence existence = TensuraStorages.getExistenceFrom(target);
        existence.setTemporaryOwner(owner.getUUID());
        existence.markDirty();

        // Clears whatever the mob was targeting at the moment it was turned.
        mob.setTarget(null);

        BloodfiendData.addThrallTurn(owner);

        BloodfiendData.setGeneration(
                target,
                Math.min(
                        MoreskillsRaceConfig.get().Blood.maxGeneration.get(),
                        BloodfiendData.getGenerationOrDefault(owner) + 1
                )
        );

        BloodfiendData.setMaster(target, owner.getUUID());

        BloodfiendData.addBlood(
                owner,
                config.kindredRiteSuccessBloodGain.get(),
                getMaxBlood(owner)
        );

        if (owner instanceof ServerPlayer ownerPlayer) {
            syncBlood(ownerPlayer);
        }

        return true;
    }

    /**
     * Changes a player's race to Bloodfiend, and needs the target's agreement to do it. A disabled
     * config tells the owner and fails. A target that is already a bloodfiend, or a failed
     * health/EP check, also fails. The turn only goes ahead while the target is sneaking and
     * hasTurningConsent is true for this owner.
     */
    public static boolean turnPlayer(LivingEntity owner, Player target) {
        MoreskillsRaceConfig.BloodArts config = MoreskillsRaceConfig.get().BloodArts;

        if (!config.allowPlayerTurning.get()) {
            if (owner instanceof Player ownerPlayer) {
                ownerPlayer.displayClientMessage(
                        Component.translatable("tensuramoreskills.message.bloodfiend.player_turning_locked")
                                .withStyle(ChatFormatting.RED),
                        true
                );
            }

            return false;
        }

        if (isBloodfiend(target)) {
            return false;
        }

        if (!canTurnByHealthOrEp(owner, target, config.playerTurnHealthThreshold.get())) {
            return false;
        }

        // Every attempt that lacks a sneak or consent stores a new request for this owner, lasting
        // playerTurnConsentTicks, and messages both players. So a first attempt normally asks, and
        // a later one can succeed.
        if (!target.isShiftKeyDown() || !BloodfiendData.hasTurningConsent(target, owner)) {
            BloodfiendData.requestTurningConsent(
                    target,
                    owner,
                    config.playerTurnConsentTicks.get()
            );

            if (owner instanceof Player ownerPlayer) {
                ownerPlayer.displayClientMessage(
                        Component.translatable("tensuramoreskills.message.bloodfiend.player_turning_requires_consent")
                                .withStyle(ChatFormatting.RED),
                        true
                );
            }

            target.displayClientMessage(
                    Component.translatable("tensuramoreskills.message.bloodfiend.player_turning_consent_hint")
                            .withStyle(ChatFormatting.RED),
                    true
            );

            return false;
        }

        // Tries the race evolution path first. If that changed nothing and the target still is not
        // a bloodfiend, the race is set directly and the race data marked dirty.
        boolean changed = RaceHelper.evolveRace(
                target,
                MoreskillsRaces.BLOODFIEND.get(),
                true,
                true
        );

        if (!changed && !isBloodfiend(target)) {
            RaceAPI.getRaceFrom(target).setRace(
                    MoreskillsRaces.BLOODFIEND.get().createDefaultInstance(),
                    false,
                    false,
                    null
            );
            RaceAPI.getRaceFrom(target).markDirty();
        }

        BloodfiendData.markBloodfiend(target);

        BloodfiendData.setGeneration(
                target,
                Math.min(
                        MoreskillsRaceConfig.get().Blood.maxGeneration.get(),
                        BloodfiendData.getGenerationOrDefault(owner) + 1
                )
        );

        BloodfiendData.setMaster(target, owner.getUUID());

        // Runs after the race change and setMaster, so the target's cap uses bloodfiend values and
        // any bond multiplier. The target starts with half its cap, at least 1: a cap of 160 gives
        // 80.
        BloodfiendData.addBlood(
                target,
                Math.max(1, getMaxBlood(target) / 2),
                getMaxBlood(target)
        );

        BloodfiendData.addThrallTurn(owner);

        BloodfiendData.addBlood(
                owner,
                config.kindredRiteSuccessBloodGain.get(),
                getMaxBlood(owner)
        );

        // Records the owner as permanent owner. clearBloodfiendBody later removes it only while it
        // still equals the stored master. Alignments still at DEFAULT become MAJIN, and the
        // current and original values are checked separately.
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        existence.setPermanentOwner(owner.getUUID());

        if (existence.getAlignment().equals(Alignment.DEFAULT)) {
            existence.setAlignment(Alignment.MAJIN);
        }

        if (existence.getOriginalAlignment().equals(Alignment.DEFAULT)) {
            existence.setOriginalAlignment(Alignment.MAJIN);
        }

        existence.markDirty();

        // Played with no excluded player, so everyone in range hears it, the target included.
        target.level().playSound(
                null,
                target.getX(),
                target.getY(),
                target.getZ(),
                SoundEvents.WITHER_SPAWN,
                SoundSource.PLAYERS,
                0.70F,
                1.35F
        );

        spawnKindredParticles(owner, target);

        if (target instanceof ServerPlayer targetPlayer) {
            syncBlood(targetPlayer);
        }

        if (owner instanceof ServerPlayer ownerPlayer) {
            syncBlood(ownerPlayer);
        }

        // All state changes above have already been applied. The return value only reports whether
        // the target's race now counts as bloodfiend.
        return isBloodfiend(target);
    }

    /**
     * Allows a turn when the target's health is at or below the given fraction of its maximum. A
     * threshold of 0.3 on 20 max health passes at 6 or less. Otherwise the owner must have
     * positive max EP, and the target's max EP must be at most the owner's times
     * instantTurnEpRatio: 10000 × 0.5 allows targets up to 5000.
     */
    private static boolean canTurnByHealthOrEp(
            LivingEntity owner,
            LivingEntity target,
            double healthThreshold
    ) {
        MoreskillsRaceConfig.BloodArts config = MoreskillsRaceConfig.get().BloodArts;

        if (target.getHealth() <= target.getMaxHealth() * healthThreshold) {
            return true;
        }

        double ownerEp = EnergyHelper.getMaxEP(owner);
        double targetEp = EnergyHelper.getMaxEP(target);

        return ownerEp > 0.0D
                && targetEp <= ownerEp * config.instantTurnEpRatio.get();
    }

    /**
     * True only when a living bloodfiend master is loaded in the same level. Every bond bonus and
     * bond cost multiplier depends on this.
     */
    private static boolean hasLivingBloodMaster(LivingEntity entity) {
        return getLivingBloodMaster(entity).isPresent();
    }

    /**
     * Looks up the stored master UUID in the entity's own server level. A master that is missing,
     * in another level, dead or no longer a bloodfiend yields empty, and the bond effects lapse
     * until it returns.
     */
    private static Optional<LivingEntity> getLivingBloodMaster(LivingEntity entity) {
        Optional<UUID> uuid = BloodfiendData.getMaster(entity);

        if (uuid.isEmpty()) {
            return Optional.empty();
        }

        if (!(entity.level() instanceof ServerLevel level)) {
            return Optional.empty();
        }

        Entity raw = level.getEntity(uuid.get());

        if (!(raw instanceof LivingEntity master)) {
            return Optional.empty();
        }

        if (!master.isAlive() || !isBloodfiend(master)) {
            return Optional.empty();
        }

        return Optional.of(master);
    }


    private static void clearBloodfiendBody(LivingEntity entity) {
        // 種族が外れたら吸血鬼としての主従関係と種族データを消す
        Optional<UUID> master = BloodfiendData.getMaster(entity);

        // Checked before the race data is cleared below, because that clearing may remove the
        // stored master this comparison relies on.
        if (master.isPresent()) {
            IExistence existence = TensuraStorages.getExistenceFrom(entity);

            // この吸血鬼化に伴って追加した permanentOwner だけを解除する
            if (master.get().equals(existence.getPermanentOwner())) {
                existence.setPermanentOwner(null);
                existence.markDirty();
            }
        }

        BloodfiendData.clearRaceDataAfterRaceLoss(entity);
    }


    /**
     * Draws three rings of 24 dust points around the target at 25%, 50% and 75% of its height.
     * Each ring is wider and turned slightly from the one before. Ten trail points then run from
     * the owner toward the target at 60% height, covering 0–90% of the gap in steps of 0.1. Damage
     * indicators rise above the target's head.
     */
    public static void spawnKindredParticles(LivingEntity owner, LivingEntity target) {
        if (!(target.level() instanceof ServerLevel level)) {
            return;
        }

        for (int ring = 0; ring < 3; ring++) {
            double y = target.getY() + target.getBbHeight() * (0.25D + ring * 0.25D);
            double radius = target.getBbWidth() * (0.65D + ring * 0.25D);

            for (int i = 0; i < 24; i++) {
                double angle = Math.PI * 2.0D * i / 24.0D + ring * 0.35D;
                double x = target.getX() + Math.cos(angle) * radius;
                double z = target.getZ() + Math.sin(angle) * radius;

                level.sendParticles(
                        BLOOD_DUST,
                        x, y, z,
                        1,
                        0.01D, 0.04D, 0.01D,
                        0.0D
                );
            }
        }

        Vec3 from = owner.position().add(0.0D, owner.getBbHeight() * 0.60D, 0.0D);
        Vec3 to = target.position().add(0.0D, target.getBbHeight() * 0.60D, 0.0D);
        Vec3 step = to.subtract(from).scale(0.10D);

        for (int i = 0; i < 10; i++) {
            Vec3 pos = from.add(step.scale(i));

            level.sendParticles(
                    BLOOD_DUST,
                    pos.x, pos.y, pos.z,
                    2,
                    0.015D, 0.015D, 0.015D,
                    0.0D
            );
        }

        level.sendParticles(
                ParticleTypes.DAMAGE_INDICATOR,
                target.getX(),
                target.getY() + target.getBbHeight(),
                target.getZ(),
                4,
                target.getBbWidth() * 0.25D,
                target.getBbHeight() * 0.15D,
                target.getBbWidth() * 0.25D,
                0.01D
        );
    }

    /**
     * Draws a trail from target to owner over 15 points spaced 0.071 apart, so the last point is
     * at 99.4% of the way. A sine wave tied to the owner's tick count offsets x and z in opposite
     * directions. Every second point adds dark dust and every third adds spores. A blood burst and
     * damage indicators then appear at the target.
     */
    public static void spawnDrainParticles(LivingEntity owner, LivingEntity target) {
        if (!(owner.level() instanceof ServerLevel level)) {
            return;
        }

        Vec3 from = target.position().add(0.0D, target.getBbHeight() * 0.55D, 0.0D);
        Vec3 to = owner.position().add(0.0D, owner.getBbHeight() * 0.55D, 0.0D);
        Vec3 step = to.subtract(from).scale(0.071D);

        for (int i = 0; i < 15; i++) {
            Vec3 pos = from.add(step.scale(i));
            double wave = Math.sin((owner.tickCount + i) * 0.55D) * 0.10D;

            level.sendParticles(
                    BLOOD_DUST,
                    pos.x + wave, pos.y, pos.z - wave,
                    2,
                    0.025D, 0.025D, 0.025D,
                    0.0D
            );

            if (i % 2 == 0) {
                level.sendParticles(
                        DARK_BLOOD_DUST,
                        pos.x - wave, pos.y + 0.03D, pos.z + wave,
                        1,
                        0.015D, 0.015D, 0.015D,
                        0.0D
                );
            }

            if (i % 3 == 0) {
                level.sendParticles(
                        ParticleTypes.CRIMSON_SPORE,
                        pos.x, pos.y, pos.z,
                        2,
                        0.025D, 0.025D, 0.025D,
                        0.01D
                );
            }
        }

        level.sendParticles(
                BLOOD_DUST,
                target.getX(),
                target.getY() + target.getBbHeight() * 0.55D,
                target.getZ(),
                14,
                target.getBbWidth() * 0.35D,
                target.getBbHeight() * 0.30D,
                target.getBbWidth() * 0.35D,
                0.02D
        );

        level.sendParticles(
                ParticleTypes.DAMAGE_INDICATOR,
                target.getX(),
                target.getY() + target.getBbHeight() * 0.75D,
                target.getZ(),
                3,
                target.getBbWidth() * 0.25D,
                target.getBbHeight() * 0.15D,
                target.getBbWidth() * 0.25D,
                0.01D
        );
    }

    public static void spawnGuardParticles(LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }

        int rings = 22;
        double ratio = getBloodRatio(entity);

        // Ring density and radius grow with the fill: a ratio of 0.5 gives 22 + 9 = 31 points at
        // 0.9 + 0.225 = 1.125 body widths. Each point is placed at a random height.
        rings += (int) (ratio * 18.0D);

        for (int i = 0; i < rings; i++) {
            double angle = Math.PI * 2.0D * i / rings;
            double radius = entity.getBbWidth() * (0.90D + ratio * 0.45D);
            double x = entity.getX() + Math.cos(angle) * radius;
            double z = entity.getZ() + Math.sin(angle) * radius;
            double y = entity.getY() + 0.10D + entity.getRandom().nextDouble() * entity.getBbHeight();

            level.sendParticles(
                    BLOOD_DUST,
                    x, y, z,
                    1,
                    0.02D, 0.08D, 0.02D,
                    0.0D
            );
        }

        level.sendParticles(
                ParticleTypes.CRIMSON_SPORE,
                entity.getX(),
                entity.getY() + entity.getBbHeight() * 0.55D,
                entity.getZ(),
                18,
                entity.getBbWidth() * 0.55D,
                entity.getBbHeight() * 0.35D,
                entity.getBbWidth() * 0.55D,
                0.025D
        );

        level.sendParticles(
                ParticleTypes.DAMAGE_INDICATOR,
                entity.getX(),
                entity.getY() + entity.getBbHeight() * 0.75D,
                entity.getZ(),
                4,
                entity.getBbWidth() * 0.35D,
                entity.getBbHeight() * 0.20D,
                entity.getBbWidth() * 0.35D,
                0.01D
        );
    }

    /**
     * Draws two rings of 32 dust points around the target's upper body, the second higher, wider
     * and turned. Dark dust and crimson spores then cluster at 65% of its height.
     */
    public static void spawnBrandParticles(LivingEntity owner, LivingEntity target) {
        if (!(target.level() instanceof ServerLevel level)) {
            return;
        }

        for (int ring = 0; ring < 2; ring++) {
            double y = target.getY() + target.getBbHeight() * (0.45D + ring * 0.20D);
            double radius = target.getBbWidth() * (0.75D + ring * 0.25D);

            for (int i = 0; i < 32; i++) {
                double angle = Math.PI * 2.0D * i / 32.0D + ring * 0.25D;
                double x = target.getX() + Math.cos(angle) * radius;
                double z = target.getZ() + Math.sin(angle) * radius;

                level.sendParticles(
                        BLOOD_DUST,
                        x, y, z,
                        1,
                        0.01D, 0.03D, 0.01D,
                        0.0D
                );
            }
        }

        level.sendParticles(
                DARK_BLOOD_DUST,
                target.getX(),
                target.getY() + target.getBbHeight() * 0.65D,
                target.getZ(),
                18,
                target.getBbWidth() * 0.35D,
                target.getBbHeight() * 0.20D,
                target.getBbWidth() * 0.35D,
                0.0D
        );

        level.sendParticles(
                ParticleTypes.CRIMSON_SPORE,
                target.getX(),
                target.getY() + target.getBbHeight() * 0.65D,
                target.getZ(),
                16,
                target.getBbWidth() * 0.45D,
                target.getBbHeight() * 0.25D,
                target.getBbWidth() * 0.45D,
                0.025D
        );
    }

    /**
     * Bursts of dark dust and spores over most of the body mark the guard switching off.
     */
    private static void spawnGuardBreakParticles(LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }

        level.sendParticles(
                DARK_BLOOD_DUST,
                entity.getX(),
                entity.getY() + entity.getBbHeight() * 0.50D,
                entity.getZ(),
                28,
                entity.getBbWidth() * 0.75D,
                entity.getBbHeight() * 0.45D,
                entity.getBbWidth() * 0.75D,
                0.03D
        );

        level.sendParticles(
                ParticleTypes.CRIMSON_SPORE,
                entity.getX(),
                entity.getY() + entity.getBbHeight() * 0.55D,
                entity.getZ(),
                20,
                entity.getBbWidth() * 0.65D,
                entity.getBbHeight() * 0.35D,
                entity.getBbWidth() * 0.65D,
                0.04D
        );
    }

    private static void spawnSurgeParticles(LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }

        double ratio = getBloodRatio(entity);
        // The count grows with the fill from 10 to 26: a ratio of 0.5 gives 18 dark dust, 9 bright
        // dust and 6 spores, with the smaller bursts never below 4.
        int count = 10 + (int) (ratio * 16.0D);

        level.sendParticles(
                DARK_BLOOD_DUST,
                entity.getX(),
                entity.getY() + entity.getBbHeight() * 0.55D,
                entity.getZ(),
                count,
                entity.getBbWidth() * 0.55D,
                entity.getBbHeight() * 0.40D,
                entity.getBbWidth() * 0.55D,
                0.0D
        );

        level.sendParticles(
                BLOOD_DUST,
                entity.getX(),
                entity.getY() + entity.getBbHeight() * 0.65D,
                entity.getZ(),
                Math.max(4, count / 2),
                entity.getBbWidth() * 0.45D,
                entity.getBbHeight() * 0.30D,
                entity.getBbWidth() * 0.45D,
                0.015D
        );

        level.sendParticles(
                ParticleTypes.CRIMSON_SPORE,
                entity.getX(),
                entity.getY() + entity.getBbHeight() * 0.50D,
                entity.getZ(),
                Math.max(4, count / 3),
                entity.getBbWidth() * 0.40D,
                entity.getBbHeight() * 0.25D,
                entity.getBbWidth() * 0.40D,
                0.025D
        );
    }

    /**
     * Scatters eight dust points at random angles and heights, 0.3–0.8 body widths from the
     * centre.
     */
    private static void spawnRegenParticles(LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }

        for (int i = 0; i < 8; i++) {
            double angle = entity.getRandom().nextDouble() * Math.PI * 2.0D;
            double radius = entity.getBbWidth() * (0.30D + entity.getRandom().nextDouble() * 0.50D);
            double x = entity.getX() + Math.cos(angle) * radius;
            double z = entity.getZ() + Math.sin(angle) * radius;
            double y = entity.getY() + entity.getRandom().nextDouble() * entity.getBbHeight();

            level.sendParticles(
                    BLOOD_DUST,
                    x, y, z,
                    1,
                    0.015D, 0.04D, 0.015D,
                    0.0D
            );
        }
    }

    /**
     * Draws ten dark points along the line from the master toward the kindred at 65% height,
     * stopping one step short of the kindred.
     */
    private static void spawnMasterBondParticles(LivingEntity master, LivingEntity kindred) {
        if (!(kindred.level() instanceof ServerLevel level)) {
            return;
        }

        Vec3 from = master.position().add(0.0D, master.getBbHeight() * 0.65D, 0.0D);
        Vec3 to = kindred.position().add(0.0D, kindred.getBbHeight() * 0.65D, 0.0D);
        Vec3 step = to.subtract(from).scale(0.10D);

        for (int i = 0; i < 10; i++) {
            Vec3 pos = from.add(step.scale(i));

            level.sendParticles(
                    DARK_BLOOD_DUST,
                    pos.x, pos.y, pos.z,
                    1,
                    0.015D, 0.015D, 0.015D,
                    0.0D
            );
        }
    }

    /**
     * Scatters six dark dust points at random spots inside the entity's bounding box.
     */
    private static void spawnWaterWeaknessParticles(LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }

        for (int i = 0; i < 6; i++) {
            double x = entity.getX() + (entity.getRandom().nextDouble() - 0.5D) * entity.getBbWidth();
            double y = entity.getY() + entity.getRandom().nextDouble() * entity.getBbHeight();
            double z = entity.getZ() + (entity.getRandom().nextDouble() - 0.5D) * entity.getBbWidth();

            level.sendParticles(
                    DARK_BLOOD_DUST,
                    x, y, z,
                    1,
                    0.01D, 0.015D, 0.01D,
                    0.0D
            );
        }
    }
}
