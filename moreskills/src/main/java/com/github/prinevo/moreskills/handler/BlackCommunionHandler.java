/*
 * Runs a timed network ability for the Crimson Progenitor race and a companion infection on other
 * living entities, both stored as compounds in each entity's persistent data. start pays a blood
 * cost and stores an active flag, a countdown and zero power. Every server tick, onLivingTick
 * advances infection on living entities and, for an active progenitor, runs the network: on pulse
 * ticks linked bloodfiends in range add power, pay offerings, share blood and heal, and enemies
 * gain infection stacks. Stored power widens the radius and scales damage reduction, bonus damage
 * and death prevention in onIncomingDamage. When the countdown is spent, collapse damages and
 * restores around the caster and clears the communion keys, leaving infection data untouched.
 */
package com.github.prinevo.moreskills.handler;

import com.github.prinevo.moreskills.configs.MoreskillsRaceConfig;
import com.github.prinevo.moreskills.net.msg.BlackCommunionVfxPayload;
import com.github.prinevo.moreskills.registry.race.MoreskillsRaces;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.race.RaceUtils;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "tensuramoreskills")
public final class BlackCommunionHandler {

    /**
     * Compound key under the entity's persistent data that holds the communion state; root creates
     * it on demand and clearCommunion deletes it once its keys are gone.
     */
    private static final String ROOT = "MoreskillsBlackCommunion";
    private static final String ACTIVE = "Active";
    /**
     * Accumulated communion power, a double kept between 0 and maxPower; it drives radius, damage
     * reduction, damage bonus and collapse damage.
     */
    private static final String POWER = "Power";
    /**
     * Remaining communion ticks; tickCommunion decrements it once per tick and collapses when it
     * is already zero or below.
     */
    private static final String TIME = "Time";
    /**
     * Death-prevention cooldown in ticks, written on the progenitor by preventDeath and counted
     * down by tickCommunion; canPreventDeath requires it to be zero or below.
     */
    private static final String PREVENT_TIME = "PreventDeathTime";

    /**
     * Infection lives in its own compound, separate from ROOT, so clearing a communion never
     * removes infection stacks, and any living entity can carry them.
     */
    private static final String INFECTION_ROOT = "MoreskillsBlackInfection";
    private static final String INFECTION_STACKS = "Stacks";
    private static final String INFECTION_TIME = "Time";
    /**
     * Ticks left before the next infection damage pulse; an absent key reads as 0, so a freshly
     * infected entity pulses on its first tick.
     */
    private static final String INFECTION_PULSE = "Pulse";

    /**
     * Near-black dust at scale 1.35; DARK_RED_BLOOD is the red companion, and most effects
     * alternate the two by even and odd index.
     */
    private static final DustParticleOptions BLACK_BLOOD =
            new DustParticleOptions(new Vector3f(0.02F, 0.0F, 0.015F), 1.35F);

    private static final DustParticleOptions DARK_RED_BLOOD =
            new DustParticleOptions(new Vector3f(0.45F, 0.0F, 0.025F), 1.15F);

    /**
     * Not instantiable; all state sits in entity NBT rather than in this class.
     */
    private BlackCommunionHandler() {}

    /**
     * Server-side tick for every living entity: infection upkeep first, then communion upkeep for
     * entities with the active flag.
     */
    @SubscribeEvent
    public static void onLivingTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity entity)) return;
        if (entity.level().isClientSide()) return;

        // Converted blood minions are cleansed every tick instead of ticking infection, so stacks
        // and brand cannot build up on them.
        if (BlackBloodEcologyHandler.isConvertedBloodMinion(entity)) {
            entity.getPersistentData().remove(INFECTION_ROOT);
            BloodfiendData.setBloodBrand(entity, 0);
        } else {
            tickInfection(entity);
        }

        if (!isCommunionActive(entity)) return;

        // An active flag on an entity that is no longer the progenitor race, for example after a
        // race change, is wiped rather than ticked.
        if (!isCrimsonProgenitor(entity)) {
            clearCommunion(entity);
            return;
        }

        tickCommunion(entity);
    }

    /**
     * HIGHEST priority means these amount changes happen before normal-priority listeners see the
     * event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity target = event.getEntity();
        if (target.level().isClientSide()) return;


        Entity sourceEntity = event.getSource().getEntity();
        // Blood-faction hits on converted minions are nullified and also cleanse them; returning
        // here skips both the reduction and the bonus branches.
        if (BlackBloodEcologyHandler.isConvertedBloodMinion(target)
                && sourceEntity instanceof LivingEntity attacker
                && BlackBloodEcologyHandler.isBloodFaction(attacker)) {
            event.setAmount(0.0F);
            target.getPersistentData().remove(INFECTION_ROOT);
            BloodfiendData.setBloodBrand(target, 0);
            return;
        }

        float amount = event.getAmount();
        // Zero or negative incoming damage is left untouched, so no reduction, death prevention or
        // kill reward triggers.
        if (amount <= 0.0F) return;

        // Linked bloodfiends take reduced damage and may be saved from death by the network
        if (BloodfiendHandler.isBloodfiend(target)) {
            LivingEntity progenitor = getLinkedActiveProgenitor(target);
            if (progenitor != null) {
                MoreskillsRaceConfig.BlackCommunion cfg = MoreskillsRaceConfig.get().BlackCommunion;

                // Reduction grows linearly with progenitor power and is capped: with base 0.1,
                // 0.002 per power and power 50 it is 0.2, so a 10 damage hit becomes 8, unless the
                // configured maximum is lower.
                double reduction = Math.min(
                        cfg.maxDamageReduction.get(),
                        cfg.baseDamageReduction.get() + getPower(progenitor) * cfg.damageReductionPerPower.get()
                );

                // Clamped at zero so a negative configured base or rate cannot turn the reduction
                // into amplification.
                reduction = Math.max(0.0, reduction);
                event.setAmount((float) Math.max(0.0, amount * (1.0 - reduction)));

                // Death prevention is judged on the already reduced amount against current health;
                // canPreventDeath checks the progenitor's cooldown before preventDeath spends
                // network blood, and only a successful prevention zeroes the hit.
                if (event.getAmount() >= target.getHealth()
                        && canPreventDeath(target)
                        && preventDeath(progenitor, target)) {
                    event.setAmount(0.0F);
                    return;
                }
            }
        }

        // Linked bloodfiends deal bonus damage based on communion power and target infection
        Entity source = event.getSource().getEntity();
        // From here the target is anyone hit by a linked bloodfiend, including a bloodfiend that
        // just took the reduction above.
        if (!(source instanceof LivingEntity attacker)) return;
        if (!BloodfiendHandler.isBloodfiend(attacker)) return;

        LivingEntity progenitor = getLinkedActiveProgenitor(attacker);
        if (progenitor == null) return;

        int stacks = getInfectionStacks(target);
        MoreskillsRaceConfig.BlackCommunion cfg = MoreskillsRaceConfig.get().BlackCommunion;

        // Both bonuses are fractions capped separately and then added: a power bonus of 0.3 plus
        // an infection bonus of 0.2 multiplies the hit by 1.5.
        double powerBonus = Math.min(
                cfg.maxDamageBoost.get(),
                getPower(progenitor) * cfg.damageBoostPerPower.get()
        );

        double infectionBonus = Math.min(
                cfg.maxInfectionDamageBoost.get(),
                stacks * cfg.infectionDamageBoostPerStack.get()
        );

        event.setAmount((float) (event.getAmount() * (1.0 + powerBonus + infectionBonus)));

        // A hit that reaches an infected target's current health counts as a kill: half the
        // stacks, at least one, spread nearby (5 stacks spread 2), the progenitor's network is fed
        // and its power is raised.
        if (stacks > 0 && event.getAmount() >= target.getHealth()) {
            spreadInfection(target, cfg.deathSpreadRadius.get(), Math.max(1, stacks / 2));
            feedLinkedBloodfiends(progenitor, cfg.killBloodGain.get(), cfg.killHeal.get());
            addPower(progenitor, cfg.killPowerGain.get());
        }
    }

    /**
     * Returns true when the communion is running after the call; an already active caster returns
     * true without paying again, and a failed blood payment stores nothing.
     */
    public static boolean start(LivingEntity caster) {
        if (!(caster.level() instanceof ServerLevel level)) return false;
        if (!isCrimsonProgenitor(caster)) return false;
        if (isCommunionActive(caster)) return true;

        MoreskillsRaceConfig.BlackCommunion cfg = MoreskillsRaceConfig.get().BlackCommunion;
        if (!cfg.enabled.get()) return false;

        int cost = cfg.activationBloodCost.get();
        // All eligibility checks come before this, so blood is only consumed when activation will
        // proceed.
        if (!BloodfiendData.consumeBlood(caster, cost)) return false;

        CompoundTag tag = root(caster);
        tag.putBoolean(ACTIVE, true);
        tag.putInt(TIME, cfg.duration.get());
        // Power restarts at zero, so the starting radius is the configured base radius, capped by
        // the max.
        tag.putDouble(POWER, 0.0);
        // The cooldown resets to zero so death prevention is available right away.
        tag.putInt(PREVENT_TIME, 0);

        spawnActivationParticles(caster);
        level.playSound(
                null,
                caster.getX(),
                caster.getY(),
                caster.getZ(),
                SoundEvents.WITHER_SPAWN,
                SoundSource.PLAYERS,
                1.2F,
                0.65F
        );

        // The VFX payload gets the starting radius and the nodes linked at that moment, which
        // always include the caster.
        double radius = getRadius(caster);
        List<LivingEntity> linked = getLinkedBloodfiends(caster, radius);
        BlackCommunionVfxPayload.send(level, caster, linked, (float) radius);

        // Only players receive a blood sync, since activation changed their stored blood.
        if (caster instanceof ServerPlayer serverPlayer) {
            BloodfiendHandler.syncBlood(serverPlayer);
        }

        return true;
    }

    /**
     * True only when the entity has a race instance and it is exactly the Crimson Progenitor race;
     * an entity with no race resolves to false.
     */
    public static boolean isCrimsonProgenitor(LivingEntity entity) {
        return RaceAPI.getRaceFrom(entity)
                .getRace()
                .map(instance -> instance.getRace() == MoreskillsRaces.CRIMSON_PROGENITOR.get())
                .orElse(false);
    }

    public static boolean isCommunionActive(LivingEntity entity) {
        CompoundTag tag = rootOptional(entity);
        // Active follows the stored flag alone; a stored flag with zero time still counts as
        // active, so the tick handler reaches the collapse that tickCommunion runs at zero.
        return tag != null && tag.getBoolean(ACTIVE);
    }

    /**
     * Removes only the communion keys; the compound itself is dropped when nothing else is left in
     * it, and infection data is never touched.
     */
    public static void clearCommunion(LivingEntity entity) {
        CompoundTag tag = rootOptional(entity);
        if (tag == null) return;

        tag.remove(ACTIVE);
        tag.remove(POWER);
        tag.remove(TIME);
        tag.remove(PREVENT_TIME);

        if (tag.isEmpty()) {
            entity.getPersistentData().remove(ROOT);
        }
    }

    /**
     * Ends the communion with an area burst and restores the network; it does nothing unless the
     * caster is a progenitor with the active flag, so a second call finds no flag and returns.
     */
    public static void collapse(LivingEntity caster) {
        if (!(caster.level() instanceof ServerLevel level)) return;
        if (!isCrimsonProgenitor(caster)) return;
        if (!isCommunionActive(caster)) return;

        MoreskillsRaceConfig.BlackCommunion cfg = MoreskillsRaceConfig.get().BlackCommunion;
        // Power and radius are read before clearCommunion at the end erases them, and the linked
        // list is taken once so the later restore loop uses the same membership.
        double power = getPower(caster);
        double radius = getRadius(caster);

        List<LivingEntity> linked = getLinkedBloodfiends(caster, radius);
        // Base damage plus power scaling, capped: base 10, 0.1 per power and power 100 give 20
        // unless the max is lower.
        float damage = (float) Math.min(
                cfg.collapseMaxDamage.get(),
                cfg.collapseBaseDamage.get() + power * cfg.collapseDamagePerPower.get()
        );

        // Bloodfiends already in the linked list are restored only by the linked loop below, so
        // each collects the collapse restore once; the caster gets it once, through the linked
        // list only.
        for (LivingEntity entity : getLivingAround(caster, radius)) {
            if (!entity.isAlive() || entity == caster) continue;

            if (BloodfiendHandler.isBloodfiend(entity)) {
                if (!linked.contains(entity)) {
                    restoreLinkedEntity(
                            entity,
                            cfg.collapseHeal.get(),
                            cfg.collapseSpiritualHeal.get(),
                            cfg.collapseMagiculeRestore.get(),
                            cfg.collapseBloodRestore.get()
                    );
                }
            } else if (BlackBloodEcologyHandler.isConvertedBloodMinion(entity)) {
                entity.getPersistentData().remove(INFECTION_ROOT);
                BloodfiendData.setBloodBrand(entity, 0);
                // Minions caught in the collapse heal a quarter of collapseHeal, never more than
                // their max health in one go.
                if (entity.getHealth() < entity.getMaxHealth()) {
                    entity.heal((float) Math.min(entity.getMaxHealth(), cfg.collapseHeal.get() * 0.25));
                }
            } else {
                // Infected enemies are branded and take damage scaled up by 10% per stack, so 5
                // stacks deal damage × 1.5.
                int stacks = getInfectionStacks(entity);
                if (stacks > 0) {
                    BloodfiendData.setBloodBrand(entity, cfg.collapseBrandDuration.get());
                    entity.hurt(
                            TensuraDamageTypes.getEntityDamageSource(level, TensuraDamageTypes.MAGIC_GENERIC, caster),
                            damage * (1.0F + stacks * 0.1F)
                    );

                    // Mobs that survive at or below the configured fraction of max health, say
                    // 0.25 of 40 = 10 health, are turned via BloodfiendHandler.turnKindred.
                    if (entity instanceof Mob
                            && entity.isAlive()
                            && entity.getHealth() <= entity.getMaxHealth() * cfg.collapseMobTurnHealthThreshold.get()) {
                        BloodfiendHandler.turnKindred(caster, entity);
                    }
                } else {
                    // Uninfected living things in range that are neither bloodfiends nor minions
                    // take 55% of the collapse damage.
                    entity.hurt(
                            TensuraDamageTypes.getEntityDamageSource(level, TensuraDamageTypes.MAGIC_GENERIC, caster),
                            damage * 0.55F
                    );
                }
            }
        }

        // Linked members, the caster included, receive the full collapse restore, and players
        // among them get a blood sync.
        for (LivingEntity entity : linked) {
            restoreLinkedEntity(
                    entity,
                    cfg.collapseHeal.get(),
                    cfg.collapseSpiritualHeal.get(),
                    cfg.collapseMagiculeRestore.get(),
                    cfg.collapseBloodRestore.get()
            );

            if (entity instanceof ServerPlayer serverPlayer) {
                BloodfiendHandler.syncBlood(serverPlayer);
            }
        }

        spawnCollapseParticles(caster, radius);
        level.playSound(
                null,
                caster.getX(),
                caster.getY(),
                caster.getZ(),
                SoundEvents.WITHER_DEATH,
                SoundSource.PLAYERS,
                1.7F,
                0.55F
        );

        // Cleared last so the active checks above and the power reads in getRadius still saw the
        // communion state.
        clearCommunion(caster);
    }

    /**
     * Per-tick upkeep of an active communion: countdown, cooldown decay, and on pulse ticks the
     * network pulse.
     */
    private static void tickCommunion(LivingEntity caster) {
        MoreskillsRaceConfig.BlackCommunion cfg = MoreskillsRaceConfig.get().BlackCommunion;
        // Turning the feature off in config ends running communions without the collapse burst.
        if (!cfg.enabled.get()) {
            clearCommunion(caster);
            return;
        }

        CompoundTag tag = root(caster);

        int time = tag.getInt(TIME);
        // Time is checked before decrementing: a duration of 200 is decremented down to 0 over 200
        // ticks, and the next tick collapses.
        if (time <= 0) {
            collapse(caster);
            return;
        }

        tag.putInt(TIME, time - 1);

        int prevent = tag.getInt(PREVENT_TIME);
        if (prevent > 0) tag.putInt(PREVENT_TIME, prevent - 1);

        // Pulses fire when the caster's tick count divides by the interval, and the max guards
        // against an interval of zero. With interval 20, pulses land on multiples of 20 and
        // ambient particles on 10, 30, 50 and so on.
        if (caster.tickCount % Math.max(1, cfg.pulseInterval.get()) != 0) {
            if (caster.tickCount % 10 == 0) spawnAmbientParticles(caster, getRadius(caster));
            return;
        }

        // The caster is always in the linked list, so its own node power and offering count on
        // each pulse.
        double radius = getRadius(caster);
        List<LivingEntity> linked = getLinkedBloodfiends(caster, radius);
        if (linked.isEmpty()) return;

        double gainedPower = 0.0;

        // Each node contributes power from getNodePower and pays an offering scaled by its race
        // weight; races with weight 0 pay nothing.
        for (LivingEntity entity : linked) {
            gainedPower += getNodePower(entity);

            int offering = getOfferingCost(entity);
            if (offering > 0) {
                BloodfiendData.consumeBlood(entity, offering);
            }
        }

        // Order matters: power is added first so the domain handler below receives the updated
        // value, and shareBlood sorts the shared list in place, so later steps iterate it poorest
        // first.
        addPower(caster, gainedPower);
        shareBlood(caster, linked);
        pulseLinkedRestoration(linked);
        infectEnemies(caster, radius);

        spawnNetworkParticles(caster, linked);
        BlackBloodDomainHandler.onCommunionPulse(caster, linked, radius, getPower(caster));

        // Blood changed for every node during the pulse, so each player node is synced once at the
        // end.
        for (LivingEntity entity : linked) {
            if (entity instanceof ServerPlayer serverPlayer) {
                BloodfiendHandler.syncBlood(serverPlayer);
            }
        }
    }

    /**
     * Counts down the infection duration and deals periodic damage only when an active progenitor
     * is in reach.
     */
    private static void tickInfection(LivingEntity entity) {
        if (BlackBloodEcologyHandler.isConvertedBloodMinion(entity)) {
            entity.getPersistentData().remove(INFECTION_ROOT);
            BloodfiendData.setBloodBrand(entity, 0);
            return;
        }

        CompoundTag tag = infectionOptional(entity);
        if (tag == null) return;

        int time = tag.getInt(INFECTION_TIME);
        // Expired infection removes the whole compound, so getInfectionStacks reads 0 afterwards.
        if (time <= 0) {
            entity.getPersistentData().remove(INFECTION_ROOT);
            return;
        }

        tag.putInt(INFECTION_TIME, time - 1);

        int pulse = tag.getInt(INFECTION_PULSE);
        // Between pulses the counter only counts down. After a pulse it is reset to the interval,
        // so with interval 20 damage lands every 21 ticks.
        if (pulse > 0) {
            tag.putInt(INFECTION_PULSE, pulse - 1);
            return;
        }

        MoreskillsRaceConfig.BlackCommunion cfg = MoreskillsRaceConfig.get().BlackCommunion;
        tag.putInt(INFECTION_PULSE, cfg.infectionDamageInterval.get());

        // Stacks read as at least 1 once the compound exists.
        int stacks = Math.max(1, tag.getInt(INFECTION_STACKS));
        if (stacks <= 0) return;

        // The brand is refreshed on every pulse even when no progenitor is near, so it lasts as
        // long as the infection does.
        BloodfiendData.setBloodBrand(entity, cfg.infectionBrandDuration.get());

        // Infection only deals damage while an active progenitor is nearby
        LivingEntity progenitor = getNearestActiveProgenitor(entity, cfg.maxRadius.get());
        if (progenitor == null) return;

        // Damage scales with stacks up to a cap: 1.5 per stack with 4 stacks is 6, unless the max
        // is lower.
        float damage = (float) Math.min(
                cfg.infectionMaxPulseDamage.get(),
                cfg.infectionPulseDamage.get() * stacks
        );

        // The progenitor is credited as the attacker, so this hit passes through onIncomingDamage
        // with the progenitor as source.
        entity.hurt(
                TensuraDamageTypes.getEntityDamageSource(entity.level(), TensuraDamageTypes.MAGIC_GENERIC, progenitor),
                damage
        );

        // Leaks feed every bloodfiend around the progenitor, scaled by stacks.
        feedLinkedBloodfiends(progenitor, cfg.infectionBloodLeak.get() * stacks, cfg.infectionHealLeak.get() * stacks);
        spawnInfectionParticles(entity);
    }

    /**
     * Returns false without changes when the network's summed blood is below the cost; otherwise
     * it pays the cost, revives the dying entity and starts the progenitor's cooldown.
     */
    private static boolean preventDeath(LivingEntity progenitor, LivingEntity dying) {
        MoreskillsRaceConfig.BlackCommunion cfg = MoreskillsRaceConfig.get().BlackCommunion;
        double radius = getRadius(progenitor);
        List<LivingEntity> linked = getLinkedBloodfiends(progenitor, radius);

        int cost = cfg.preventDeathBloodCost.get();
        if (getNetworkBlood(linked) < cost) return false;

        drainNetworkBlood(linked, cost);

        // Health is the configured fraction of max health, at least 1: 40 max health with ratio
        // 0.3 gives 12.
        float health = Math.max(
                1.0F,
                dying.getMaxHealth() * cfg.preventDeathHealthRatio.get().floatValue()
        );

        dying.setHealth(Math.min(dying.getMaxHealth(), health));
        dying.invulnerableTime = cfg.preventDeathInvulnerabilityTicks.get();

        // Spiritual health and magicule are topped up and clamped to their maxima, then markDirty
        // flags the storage as changed.
        IExistence existence = TensuraStorages.getExistenceFrom(dying);

        existence.setSpiritualHealth(Math.min(
                dying.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH),
                existence.getSpiritualHealth() + cfg.preventDeathSpiritualRestore.get()
        ));

        existence.setMagicule(Math.min(
                EnergyHelper.getMaxMagicule(dying),
                existence.getMagicule() + cfg.preventDeathMagiculeRestore.get()
        ));

        existence.markDirty();

        // The cooldown is written to the progenitor, not the revived entity, so one prevention
        // blocks all others in that network until tickCommunion counts it down.
        root(progenitor).putInt(PREVENT_TIME, cfg.preventDeathCooldownTicks.get());
        spreadInfection(dying, cfg.preventDeathInfectionRadius.get(), cfg.preventDeathInfectionStacks.get());
        spawnPreventDeathParticles(dying);

        if (dying instanceof ServerPlayer serverPlayer) {
            BloodfiendHandler.syncBlood(serverPlayer);
        }

        // drainNetworkBlood reordered and drained this list, so every player in it is synced.
        for (LivingEntity entity : linked) {
            if (entity instanceof ServerPlayer serverPlayer) {
                BloodfiendHandler.syncBlood(serverPlayer);
            }
        }

        return true;
    }

    /**
     * The progenitor found here matches the one onIncomingDamage passes to preventDeath, since
     * both come from getLinkedActiveProgenitor for the same entity.
     */
    private static boolean canPreventDeath(LivingEntity entity) {
        LivingEntity progenitor = getLinkedActiveProgenitor(entity);
        if (progenitor == null) return false;

        return root(progenitor).getInt(PREVENT_TIME) <= 0;
    }

    /**
     * Every living, non-blood-faction entity in radius gains stacks; bloodless ones are skipped
     * only when the config option is on.
     */
    private static void infectEnemies(LivingEntity caster, double radius) {
        MoreskillsRaceConfig.BlackCommunion cfg = MoreskillsRaceConfig.get().BlackCommunion;

        for (LivingEntity entity : getLivingAround(caster, radius)) {
            if (!entity.isAlive()) continue;
            if (entity == caster) continue;
            if (BlackBloodEcologyHandler.isBloodFaction(entity)) continue;
            if (RaceUtils.isBloodless(entity) && cfg.skipBloodlessInfection.get()) continue;

            addInfection(entity, cfg.infectionStacksPerPulse.get());
        }
    }

    /**
     * Used on kills and on death prevention; unlike infectEnemies, it never consults the bloodless
     * setting.
     */
    private static void spreadInfection(LivingEntity source, double radius, int stacks) {
        for (LivingEntity entity : getLivingAround(source, radius)) {
            if (!entity.isAlive()) continue;
            if (entity == source) continue;
            if (BlackBloodEcologyHandler.isBloodFaction(entity)) continue;

            addInfection(entity, stacks);
        }
    }

    /**
     * Adds stacks clamped to maxInfectionStacks and resets the duration to the full configured
     * value rather than extending it: max 10, old 8, plus 3 gives 10. The pulse counter is left as
     * it is.
     */
    private static void addInfection(LivingEntity entity, int stacks) {
        if (stacks <= 0) return;
        if (BlackBloodEcologyHandler.isBloodFaction(entity)) return;

        MoreskillsRaceConfig.BlackCommunion cfg = MoreskillsRaceConfig.get().BlackCommunion;
        CompoundTag tag = infection(entity);

        int old = tag.getInt(INFECTION_STACKS);
        tag.putInt(INFECTION_STACKS, Math.min(cfg.maxInfectionStacks.get(), old + stacks));
        tag.putInt(INFECTION_TIME, cfg.infectionDuration.get());

        BloodfiendData.setBloodBrand(entity, cfg.infectionBrandDuration.get());
        spawnInfectionParticles(entity);
    }

    /**
     * Moves blood from members above a floor to members below a low mark, then grants the
     * progenitor a flat gain.
     */
    private static void shareBlood(LivingEntity caster, List<LivingEntity> linked) {
        MoreskillsRaceConfig.BlackCommunion cfg = MoreskillsRaceConfig.get().BlackCommunion;

        int transfer = cfg.sharedBloodTransferPerPulse.get();
        if (transfer <= 0) return;

        // Poorest members first; donors are taken from the richest end
        linked.sort(Comparator.comparingInt(BloodfiendData::getBlood));

        for (LivingEntity needy : linked) {
            int max = BloodfiendHandler.getMaxBlood(needy);
            int blood = BloodfiendData.getBlood(needy);

            // Needy means below lowRatio of max: with max 100 and ratio 0.3, 29 blood qualifies
            // and 30 does not.
            if (blood >= max * cfg.sharedBloodLowRatio.get()) continue;

            // Donors are scanned from the end of the ascending list; the list is not re-sorted
            // after transfers, so the order reflects blood at sort time.
            for (int i = linked.size() - 1; i >= 0; i--) {
                LivingEntity donor = linked.get(i);
                if (donor == needy) continue;

                int donorBlood = BloodfiendData.getBlood(donor);
                int donorMax = BloodfiendHandler.getMaxBlood(donor);

                if (donorBlood <= donorMax * cfg.sharedBloodDonorMinRatio.get()) continue;

                // A transfer leaves the donor no lower than its floor: donor max 100, ratio 0.5
                // and blood 62 give a floor of 50 and move min(transfer, 12).
                int moved = Math.min(
                        transfer,
                        donorBlood - (int) (donorMax * cfg.sharedBloodDonorMinRatio.get())
                );

                if (moved <= 0) continue;

                BloodfiendData.setBlood(donor, donorBlood - moved);
                BloodfiendData.addBlood(needy, moved, max);
                // Each needy member takes from at most one donor per pulse.
                break;
            }
        }

        // The progenitor's flat gain is applied after sharing, whether or not any transfer
        // happened.
        BloodfiendData.addBlood(caster, cfg.progenitorBloodGainPerPulse.get(), BloodfiendHandler.getMaxBlood(caster));
    }

    /**
     * Per-pulse restore to every linked member, the caster included, using the linked config
     * values.
     */
    private static void pulseLinkedRestoration(List<LivingEntity> linked) {
        MoreskillsRaceConfig.BlackCommunion cfg = MoreskillsRaceConfig.get().BlackCommunion;

        for (LivingEntity entity : linked) {
            restoreLinkedEntity(
                    entity,
                    cfg.linkedHealPerPulse.get(),
                    cfg.linkedSpiritualRestorePerPulse.get(),
                    cfg.linkedMagiculeRestorePerPulse.get(),
                    cfg.linkedBloodGainPerPulse.get()
            );
        }
    }

    /**
     * Each part is skipped when its amount is not positive; health is only healed when below max,
     * and spiritual health and magicule are clamped to their maxima.
     */
    private static void restoreLinkedEntity(
            LivingEntity entity,
            double health,
            double spiritual,
            double magicule,
            int blood
    ) {
        if (health > 0 && entity.getHealth() < entity.getMaxHealth()) {
            entity.heal((float) health);
        }

        IExistence existence = TensuraStorages.getExistenceFrom(entity);

        if (spiritual > 0) {
            existence.setSpiritualHealth(Math.min(
                    entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH),
                    existence.getSpiritualHealth() + spiritual
            ));
        }

        if (magicule > 0) {
            existence.setMagicule(Math.min(
                    EnergyHelper.getMaxMagicule(entity),
                    existence.getMagicule() + magicule
            ));
        }

        // Called even when nothing changed in the existence storage.
        existence.markDirty();

        if (blood > 0) {
            BloodfiendData.addBlood(entity, blood, BloodfiendHandler.getMaxBlood(entity));
        }
    }

    /**
     * Recomputes the progenitor's linked set at its current radius, so the progenitor itself is
     * always fed.
     */
    private static void feedLinkedBloodfiends(LivingEntity progenitor, int blood, double heal) {
        if (blood <= 0 && heal <= 0.0) return;

        for (LivingEntity entity : getLinkedBloodfiends(progenitor, getRadius(progenitor))) {
            if (blood > 0) {
                BloodfiendData.addBlood(entity, blood, BloodfiendHandler.getMaxBlood(entity));
            }

            if (heal > 0.0 && entity.getHealth() < entity.getMaxHealth()) {
                entity.heal((float) heal);
            }

            if (entity instanceof ServerPlayer serverPlayer) {
                BloodfiendHandler.syncBlood(serverPlayer);
            }
        }
    }

    /**
     * Null when no active progenitor covers the entity; the search reaches out to the configured
     * max radius.
     */
    private static LivingEntity getLinkedActiveProgenitor(LivingEntity entity) {
        MoreskillsRaceConfig.BlackCommunion cfg = MoreskillsRaceConfig.get().BlackCommunion;
        return getNearestActiveProgenitor(entity, cfg.maxRadius.get());
    }

    /**
     * An active progenitor links to itself. Otherwise the closest active progenitor whose own
     * radius reaches the entity wins: a candidate at distance 15 with radius 12 is skipped, since
     * 225 > 144.
     */
    private static LivingEntity getNearestActiveProgenitor(LivingEntity entity, double maxRadius) {
        if (isCrimsonProgenitor(entity) && isCommunionActive(entity)) {
            return entity;
        }

        LivingEntity best = null;
        double bestDistance = Double.MAX_VALUE;

        for (LivingEntity candidate : getLivingAround(entity, maxRadius)) {
            if (!isCrimsonProgenitor(candidate)) continue;
            if (!isCommunionActive(candidate)) continue;

            // Each progenitor only reaches as far as its own current communion radius
            double radius = getRadius(candidate);
            double distance = candidate.distanceToSqr(entity);

            if (distance <= radius * radius && distance < bestDistance) {
                best = candidate;
                bestDistance = distance;
            }
        }

        return best;
    }

    /**
     * Alive bloodfiends within radius, plus the caster appended once if missing, so the list is
     * never empty; the ArrayList is mutable and callers sort it in place.
     */
    private static List<LivingEntity> getLinkedBloodfiends(LivingEntity caster, double radius) {
        List<LivingEntity> list = new ArrayList<>();

        for (LivingEntity entity : getLivingAround(caster, radius)) {
            if (!entity.isAlive()) continue;
            if (!BloodfiendHandler.isBloodfiend(entity)) continue;

            list.add(entity);
        }

        if (!list.contains(caster)) {
            list.add(caster);
        }

        return list;
    }

    /**
     * The inflated bounding box gives a broad query, and the predicate then keeps only entities
     * whose position lies within the sphere; the center itself is included at distance 0. On a
     * client level an empty immutable list comes back.
     */
    private static List<LivingEntity> getLivingAround(LivingEntity center, double radius) {
        if (!(center.level() instanceof ServerLevel level)) return List.of();

        AABB box = center.getBoundingBox().inflate(radius);

        return level.getEntitiesOfClass(
                LivingEntity.class,
                box,
                entity -> entity.isAlive() && entity.distanceToSqr(center) <= radius * radius
        );
    }

    /**
     * The base radius grows with power and is capped: base 8, 0.05 per power and power 100 give
     * 13.
     */
    private static double getRadius(LivingEntity caster) {
        MoreskillsRaceConfig.BlackCommunion cfg = MoreskillsRaceConfig.get().BlackCommunion;
        return Math.min(cfg.maxRadius.get(), cfg.baseRadius.get() + getPower(caster) * cfg.radiusPerPower.get());
    }

    /**
     * A node's pulse contribution: race weight × generation factor × blood fill term, plus
     * separately capped drain and thrall terms, all times powerGainMultiplier.
     */
    private static double getNodePower(LivingEntity entity) {
        MoreskillsRaceConfig.BlackCommunion cfg = MoreskillsRaceConfig.get().BlackCommunion;

        double race = getRaceWeight(entity);
        int generation = BloodfiendData.getGenerationOrDefault(entity);

        // Generation 1 or lower keeps the full factor of 1; each later generation loses one
        // penalty, floored at the minimum, so a penalty of 0.15 makes generation 3 worth 0.7.
        double generationMultiplier = Math.max(
                cfg.minGenerationContribution.get(),
                1.0 - Math.max(0, generation - 1) * cfg.generationContributionPenalty.get()
        );

        double bloodRatio = BloodfiendHandler.getBloodRatio(entity);

        double drained = Math.min(
                cfg.maxProgressContribution.get(),
                BloodfiendData.getTotalBloodDrained(entity) * cfg.bloodDrainedPowerMultiplier.get()
        );

        double thralls = Math.min(
                cfg.maxProgressContribution.get(),
                BloodfiendData.getTotalThrallsTurned(entity) * cfg.thrallPowerMultiplier.get()
        );

        // emptyBloodContribution applies even at zero blood: at ratio 0.5 with full 1.0 and empty
        // 0.2 the term is 0.7.
        double identity =
                race
                        * generationMultiplier
                        * (cfg.emptyBloodContribution.get()
                        + bloodRatio * cfg.fullBloodContribution.get());

        // Races with weight 0 still gain from drained blood and turned thralls.
        return (identity + drained + thralls) * cfg.powerGainMultiplier.get();
    }

    /**
     * Rounded up: cost 3 with weight 1.5 is 4.5, so 5 blood; weight 0 costs nothing.
     */
    private static int getOfferingCost(LivingEntity entity) {
        MoreskillsRaceConfig.BlackCommunion cfg = MoreskillsRaceConfig.get().BlackCommunion;
        return Math.max(0, (int) Math.ceil(cfg.nodeOfferingBloodCost.get() * getRaceWeight(entity)));
    }

    /**
     * Known blood races map to their configured weights; any other race, or no race, gives 0.
     */
    private static double getRaceWeight(LivingEntity entity) {
        return RaceAPI.getRaceFrom(entity)
                .getRace()
                .map(instance -> {
                    ManasRace race = instance.getRace();
                    MoreskillsRaceConfig.BlackCommunion cfg = MoreskillsRaceConfig.get().BlackCommunion;

                    if (race == MoreskillsRaces.CRIMSON_PROGENITOR.get()) return cfg.crimsonProgenitorWeight.get();
                    if (race == MoreskillsRaces.BLOOD_MONARCH.get()) return cfg.bloodMonarchWeight.get();
                    if (race == MoreskillsRaces.BLOOD_NOBLE.get()) return cfg.bloodNobleWeight.get();
                    if (race == MoreskillsRaces.ELDER_BLOODFIEND.get()) return cfg.elderBloodfiendWeight.get();
                    if (race == MoreskillsRaces.BLOODFIEND.get()) return cfg.bloodfiendWeight.get();

                    return 0.0;
                })
                .orElse(0.0);
    }

    /**
     * Summed as an int over every member, the caster included.
     */
    private static int getNetworkBlood(List<LivingEntity> linked) {
        int total = 0;

        for (LivingEntity entity : linked) {
            total += BloodfiendData.getBlood(entity);
        }

        return total;
    }

    /**
     * Pays from the richest first, sorting the caller's list in descending order in place: cost 50
     * with 40, 30 and 10 blood takes 40 and then 10.
     */
    private static void drainNetworkBlood(List<LivingEntity> linked, int cost) {
        int remaining = Math.max(0, cost);

        linked.sort(Comparator.comparingInt(BloodfiendData::getBlood).reversed());

        for (LivingEntity entity : linked) {
            if (remaining <= 0) return;

            int blood = BloodfiendData.getBlood(entity);
            int paid = Math.min(blood, remaining);
            if (paid <= 0) continue;

            BloodfiendData.setBlood(entity, blood - paid);
            remaining -= paid;
        }
    }

    /**
     * Non-positive amounts are ignored; the total is clamped to maxPower, and root creates the
     * compound if it is missing.
     */
    private static void addPower(LivingEntity caster, double amount) {
        if (amount <= 0.0) return;

        MoreskillsRaceConfig.BlackCommunion cfg = MoreskillsRaceConfig.get().BlackCommunion;
        CompoundTag tag = root(caster);

        tag.putDouble(POWER, Math.min(cfg.maxPower.get(), tag.getDouble(POWER) + amount));
    }

    /**
     * No compound means 0; stored negatives are floored to 0.
     */
    private static double getPower(LivingEntity caster) {
        CompoundTag tag = rootOptional(caster);
        return tag == null ? 0.0 : Math.max(0.0, tag.getDouble(POWER));
    }

    private static int getInfectionStacks(LivingEntity entity) {
        CompoundTag tag = infectionOptional(entity);
        return tag == null ? 0 : Math.max(0, tag.getInt(INFECTION_STACKS));
    }

    /**
     * Creates the compound when it is missing; getCompound returns the stored tag, so writes land
     * in persistent data.
     */
    private static CompoundTag root(LivingEntity entity) {
        CompoundTag persistent = entity.getPersistentData();
        if (!persistent.contains(ROOT)) {
            persistent.put(ROOT, new CompoundTag());
        }

        return persistent.getCompound(ROOT);
    }

    /**
     * Read-only lookup that returns null, so queries never leave empty compounds behind.
     */
    private static CompoundTag rootOptional(LivingEntity entity) {
        CompoundTag persistent = entity.getPersistentData();
        if (!persistent.contains(ROOT)) return null;

        return persistent.getCompound(ROOT);
    }

    /**
     * Same create-on-demand pattern for infection data; only addInfection writes through it.
     */
    private static CompoundTag infection(LivingEntity entity) {
        CompoundTag persistent = entity.getPersistentData();
        if (!persistent.contains(INFECTION_ROOT)) {
            persistent.put(INFECTION_ROOT, new CompoundTag());
        }

        return persistent.getCompound(INFECTION_ROOT);
    }

    private static CompoundTag infectionOptional(LivingEntity entity) {
        CompoundTag persistent = entity.getPersistentData();
        if (!persistent.contains(INFECTION_ROOT)) return null;

        return persistent.getCompound(INFECTION_ROOT);
    }

    /**
     * Three bursts sized by the entity's bounding box, from black dust low on the body to sculk
     * souls near the top.
     */
    private static void spawnActivationParticles(LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel level)) return;

        level.sendParticles(
                BLACK_BLOOD,
                entity.getX(),
                entity.getY() + entity.getBbHeight() * 0.55,
                entity.getZ(),
                80,
                entity.getBbWidth() * 1.2,
                entity.getBbHeight() * 0.60,
                entity.getBbWidth() * 1.2,
                0.05
        );

        level.sendParticles(
                DARK_RED_BLOOD,
                entity.getX(),
                entity.getY() + entity.getBbHeight() * 0.70,
                entity.getZ(),
                55,
                entity.getBbWidth() * 0.9,
                entity.getBbHeight() * 0.50,
                entity.getBbWidth() * 0.9,
                0.03
        );

        level.sendParticles(
                ParticleTypes.SCULK_SOUL,
                entity.getX(),
                entity.getY() + entity.getBbHeight() * 0.85,
                entity.getZ(),
                28,
                entity.getBbWidth() * 0.7,
                entity.getBbHeight() * 0.40,
                entity.getBbWidth() * 0.7,
                0.02
        );
    }

    /**
     * The count is radius × 1.2 clamped to 12..80, so radius 10 gives 12 and radius 30 gives 36.
     * Distance is uniform along the radius, so points crowd toward the center.
     */
    private static void spawnAmbientParticles(LivingEntity entity, double radius) {
        if (!(entity.level() instanceof ServerLevel level)) return;

        int count = Math.max(12, Math.min(80, (int) (radius * 1.2)));

        for (int i = 0; i < count; i++) {
            double angle = entity.getRandom().nextDouble() * Math.PI * 2.0;
            double dist = entity.getRandom().nextDouble() * radius;

            double x = entity.getX() + Math.cos(angle) * dist;
            double z = entity.getZ() + Math.sin(angle) * dist;
            double y = entity.getY() + 0.05 + entity.getRandom().nextDouble() * 0.4;

            level.sendParticles(
                    i % 2 == 0 ? BLACK_BLOOD : DARK_RED_BLOOD,
                    x,
                    y,
                    z,
                    1,
                    0.01,
                    0.02,
                    0.01,
                    0.0
            );
        }
    }

    /**
     * Draws a ten-point line from each node's chest toward the caster; each step is 10% of the gap
     * and i stops at 9, so the last dot sits 90% of the way.
     */
    private static void spawnNetworkParticles(LivingEntity caster, List<LivingEntity> linked) {
        if (!(caster.level() instanceof ServerLevel level)) return;

        Vec3 to = caster.position().add(0.0, caster.getBbHeight() * 0.65, 0.0);

        for (LivingEntity entity : linked) {
            if (entity == caster) continue;

            Vec3 from = entity.position().add(0.0, entity.getBbHeight() * 0.60, 0.0);
            Vec3 step = to.subtract(from).scale(0.10);

            for (int i = 0; i < 10; i++) {
                Vec3 pos = from.add(step.scale(i));

                level.sendParticles(
                        i % 2 == 0 ? BLACK_BLOOD : DARK_RED_BLOOD,
                        pos.x,
                        pos.y,
                        pos.z,
                        1,
                        0.01,
                        0.01,
                        0.01,
                        0.0
                );
            }
        }
    }

    /**
     * Small puff used on each infection gain and each damage pulse.
     */
    private static void spawnInfectionParticles(LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel level)) return;

        level.sendParticles(
                BLACK_BLOOD,
                entity.getX(),
                entity.getY() + entity.getBbHeight() * 0.55,
                entity.getZ(),
                8,
                entity.getBbWidth() * 0.45,
                entity.getBbHeight() * 0.25,
                entity.getBbWidth() * 0.45,
                0.01
        );

        level.sendParticles(
                ParticleTypes.SCULK_SOUL,
                entity.getX(),
                entity.getY() + entity.getBbHeight() * 0.65,
                entity.getZ(),
                2,
                entity.getBbWidth() * 0.25,
                entity.getBbHeight() * 0.15,
                entity.getBbWidth() * 0.25,
                0.0
        );
    }

    /**
     * Heavier burst plus the totem sound, played at the revived entity.
     */
    private static void spawnPreventDeathParticles(LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel level)) return;

        level.sendParticles(
                BLACK_BLOOD,
                entity.getX(),
                entity.getY() + entity.getBbHeight() * 0.55,
                entity.getZ(),
                55,
                entity.getBbWidth() * 0.90,
                entity.getBbHeight() * 0.50,
                entity.getBbWidth() * 0.90,
                0.06
        );

        level.sendParticles(
                DARK_RED_BLOOD,
                entity.getX(),
                entity.getY() + entity.getBbHeight() * 0.65,
                entity.getZ(),
                35,
                entity.getBbWidth() * 0.70,
                entity.getBbHeight() * 0.40,
                entity.getBbWidth() * 0.70,
                0.04
        );

        level.playSound(
                null,
                entity.getX(),
                entity.getY(),
                entity.getZ(),
                SoundEvents.TOTEM_USE,
                SoundSource.PLAYERS,
                1.0F,
                0.45F
        );
    }

    /**
     * Ninety-six evenly spaced points on a ring at the communion radius, 2 particles each, then a
     * central burst spread by the radius.
     */
    private static void spawnCollapseParticles(LivingEntity entity, double radius) {
        if (!(entity.level() instanceof ServerLevel level)) return;

        int rings = 96;

        for (int i = 0; i < rings; i++) {
            double angle = Math.PI * 2.0 * i / rings;
            double x = entity.getX() + Math.cos(angle) * radius;
            double z = entity.getZ() + Math.sin(angle) * radius;

            level.sendParticles(
                    i % 2 == 0 ? BLACK_BLOOD : DARK_RED_BLOOD,
                    x,
                    entity.getY() + 0.15,
                    z,
                    2,
                    0.02,
                    0.04,
                    0.02,
                    0.01
            );
        }

        level.sendParticles(
                BLACK_BLOOD,
                entity.getX(),
                entity.getY() + entity.getBbHeight() * 0.55,
                entity.getZ(),
                160,
                radius * 0.35,
                entity.getBbHeight() * 0.80,
                radius * 0.35,
                0.08
        );

        level.sendParticles(
                ParticleTypes.SCULK_SOUL,
                entity.getX(),
                entity.getY() + entity.getBbHeight(),
                entity.getZ(),
                70,
                radius * 0.25,
                entity.getBbHeight() * 0.70,
                radius * 0.25,
                0.04
        );
    }
}
