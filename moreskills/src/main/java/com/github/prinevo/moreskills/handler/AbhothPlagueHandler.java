/*
 * Runs a server-side plague on entity tick events. Films are placed at block positions through
 * placeFilm. Each film-tick pass, they infect living entities near them. Infection through infect
 * stores a per-owner timer entry in the target's persistent NBT. On its own ticks, tickLiving
 * turns that entry into periodic damage, owner healing, magicule gain and spread to neighbours.
 * Entities tagged as minions take a separate path: they hunt the nearest non-allied target and
 * infect it until they expire or lose their owner. The only shared static state is the per-level
 * film map and the per-level last film tick.
 */
package com.github.prinevo.moreskills.handler;

import com.github.prinevo.moreskills.ability.skill.ultimate.AbhothLordOfPestilenceSkill;
import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * The annotation registers the static onEntityTick method on the event bus for this mod id.
 */
@EventBusSubscriber(modid = "tensuramoreskills")
public final class AbhothPlagueHandler {
    private static final MoreSkillsConfigs.AbhothLordOfPestilenceConfig CONFIG = MoreSkillsConfigs.GRAND.abhothLordOfPestilence;
    /**
     * Minion keys in persistent data: a boolean marker that also excludes the entity from
     * infection, the owner's UUID, and an absolute expiry game time.
     */
    public static final String MINION_TAG = "tms_abhoth_miscreation";
    public static final String MINION_OWNER = "tms_abhoth_owner";
    public static final String MINION_EXPIRE = "tms_abhoth_expire";

    /**
     * Compound holding one entry per owner UUID string, each with "until", "lastDamage",
     * "lastSpread" and a "spread" compound.
     */
    private static final String ROOT = "tms_abhoth_plague";
    private static final String FILM_OWNER = "owner";
    private static final String FILM_EXPIRE = "expire";

    /**
     * Keyed by the level's identity hash, then by position; placing a film at an occupied position
     * replaces the earlier one.
     */
    private static final Map<Integer, Map<BlockPos, CompoundTag>> FILMS = new HashMap<>();
    /**
     * Records the game time at which each level's films last ran, so that the per-entity tick
     * event runs them once.
     */
    private static final Map<Integer, Long> LAST_FILM_TICK = new HashMap<>();

    private AbhothPlagueHandler() {
    }

    /**
     * Has no body; event registration comes from the class annotation.
     */
    public static void init() {
    }

    /**
     * Does nothing outside a ServerLevel. The position is stored immutable so a mutable caller
     * position cannot move the key. Expire is an absolute game time; tickFilms keeps the film
     * through that tick and drops it after.
     */
    public static void placeFilm(ServerPlayer owner, BlockPos pos, long expire) {
        if (owner.level() instanceof ServerLevel level) {
            CompoundTag tag = new CompoundTag();
            tag.putUUID(FILM_OWNER, owner.getUUID());
            tag.putLong(FILM_EXPIRE, expire);
            FILMS.computeIfAbsent(System.identityHashCode(level), key -> new HashMap<>())
                    .put(pos.immutable(), tag);
        }
    }

    /**
     * Owners, dead entities and minions are never infected. Without force, an unexpired entry from
     * this owner is left alone; with force, its timer is reset. The existing entry's "spread"
     * compound survives because getCompound returns the stored entry when present.
     */
    public static void infect(ServerPlayer owner, LivingEntity target, int durationTicks, boolean force) {
        if (target == owner || !target.isAlive() || target.getPersistentData().getBoolean(MINION_TAG)) {
            return;
        }

        CompoundTag root = target.getPersistentData().getCompound(ROOT);
        String key = owner.getUUID().toString();
        CompoundTag entry = root.getCompound(key);
        if (!force && entry.getLong("until") > target.level().getGameTime()) {
            return;
        }

        // Example: game time 1000 and 200 ticks give until 1200. Zeroing lastDamage and lastSpread
        // makes both fire on the target's next tick once game time reaches the intervals.
        entry.putLong("until", target.level().getGameTime() + durationTicks);
        entry.putLong("lastDamage", 0L);
        entry.putLong("lastSpread", 0L);
        root.put(key, entry);
        target.getPersistentData().put(ROOT, root);

        // Effects land immediately rather than waiting for the first damage interval.
        applyTruePlagueEffects(target, CONFIG.plagueEffectRefreshDurationTicks.get(), getStackAmplifier(target));
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        Entity entity = event.getEntity();
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }

        // Films are ticked at most once per game tick per level, when the level's game time lands
        // on the interval, no matter how many entities tick in that level.
        long gameTime = level.getGameTime();
        // Example with interval 20: at game time 40 the first entity ticked stores 40 and runs the
        // films, and later entities that tick see 40 and skip. Films only run if some entity ticks
        // in that level on such a tick.
        if (gameTime % CONFIG.filmTickIntervalTicks.get() == 0
                && LAST_FILM_TICK.getOrDefault(System.identityHashCode(level), -1L) != gameTime) {
            LAST_FILM_TICK.put(System.identityHashCode(level), gameTime);
            tickFilms(level);
        }

        // Minions never process plague entries; their debuffs are purged instead.
        if (entity instanceof LivingEntity living) {
            if (living.getPersistentData().getBoolean(MINION_TAG)) {
                tickMinion(living, level);
            } else {
                tickLiving(living, level);
            }
        }
    }

    /**
     * Expired films are removed through the iterator, which avoids modifying the map while
     * iterating over it. Particles are still shown while the owner is offline, but infection needs
     * the owner online.
     */
    private static void tickFilms(ServerLevel level) {
        Map<BlockPos, CompoundTag> map = FILMS.get(System.identityHashCode(level));
        if (map == null || map.isEmpty()) {
            return;
        }

        long now = level.getGameTime();
        Iterator<Map.Entry<BlockPos, CompoundTag>> iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<BlockPos, CompoundTag> entry = iterator.next();
            BlockPos pos = entry.getKey();
            CompoundTag tag = entry.getValue();
            if (now > tag.getLong(FILM_EXPIRE)) {
                iterator.remove();
                continue;
            }

            level.sendParticles(
                    ParticleTypes.ASH,
                    pos.getX() + 0.5,
                    pos.getY() + 0.08,
                    pos.getZ() + 0.5,
                    CONFIG.filmAshParticles.get(),
                    CONFIG.filmAshXZ.get(),
                    CONFIG.filmAshY.get(),
                    CONFIG.filmAshXZ.get(),
                    CONFIG.filmAshSpeed.get()
            );
            level.sendParticles(
                    ParticleTypes.MYCELIUM,
                    pos.getX() + 0.5,
                    pos.getY() + 0.12,
                    pos.getZ() + 0.5,
                    CONFIG.filmMyceliumParticles.get(),
                    CONFIG.filmMyceliumXZ.get(),
                    CONFIG.filmMyceliumY.get(),
                    CONFIG.filmMyceliumXZ.get(),
                    CONFIG.filmMyceliumSpeed.get()
            );

            UUID ownerId = tag.getUUID(FILM_OWNER);
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(ownerId);
            if (owner == null) {
                continue;
            }

            // The one-block box is grown on each side. For example, an inflation of 1 horizontally
            // and 0.5 vertically gives a 3 by 2 by 3 block area.
            AABB box = new AABB(pos)
                    .inflate(CONFIG.filmInfectionInflateXZ.get(), CONFIG.filmInfectionInflateY.get(), CONFIG.filmInfectionInflateXZ.get());
            List<LivingEntity> victims = level.getEntitiesOfClass(LivingEntity.class, box, target ->
                    target != owner && target.isAlive() && !target.getPersistentData().getBoolean(MINION_TAG));
            for (LivingEntity victim : victims) {
                // Force refreshes the timer and zeroes lastDamage every pass, so a victim standing
                // on a film is damaged on its next tick after each pass, regardless of the damage
                // interval.
                infect(owner, victim, CONFIG.filmInfectionDurationTicks.get(), true);
            }
        }
    }

    private static void tickLiving(LivingEntity target, ServerLevel level) {
        if (target.level().isClientSide()) {
            return;
        }

        // Entities with no plague data get an empty compound here and exit early.
        CompoundTag root = target.getPersistentData().getCompound(ROOT);
        if (root.isEmpty()) {
            return;
        }

        long now = level.getGameTime();
        boolean dirty = false;
        // Iterate over a copy because expired or invalid entries are removed from root
        for (String ownerKey : new ArrayList<>(root.getAllKeys())) {
            CompoundTag entry = root.getCompound(ownerKey);
            // Strictly greater, so an entry still acts on its "until" tick.
            if (now > entry.getLong("until")) {
                root.remove(ownerKey);
                dirty = true;
                continue;
            }

            // Keys that are not valid UUIDs can never resolve to an owner, so they are dropped.
            UUID ownerId;
            try {
                ownerId = UUID.fromString(ownerKey);
            } catch (IllegalArgumentException ex) {
                root.remove(ownerKey);
                dirty = true;
                continue;
            }

            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(ownerId);
            // An offline owner pauses the entry, but it is still removed once it expires.
            if (owner == null) {
                continue;
            }

            // Effects are refreshed first, so the damage and magicule formulas read the raised
            // stack. Example: base 2, per stack 0.5, cap 3 and stack 4 give 2 + min(3, 2) = 4
            // damage. The owner heals the larger of the minimum and maxHealth times ratio: 20 ×
            // 0.05 = 1 against a minimum of 2 heals 2.
            if (now - entry.getLong("lastDamage") >= CONFIG.plagueDamageIntervalTicks.get()) {
                entry.putLong("lastDamage", now);
                applyTruePlagueEffects(target, CONFIG.plagueEffectRefreshDurationTicks.get(), getStackAmplifier(target));
                hurtWithResistanceDegradation(
                        owner,
                        target,
                        CONFIG.plagueBaseDamage.get().floatValue() + Math.min(CONFIG.plagueMaxStackBonusDamage.get().floatValue(), getStackAmplifier(target) * CONFIG.plagueDamagePerStack.get().floatValue())
                );
                owner.heal(Math.max(CONFIG.plagueMinimumHeal.get().floatValue(), owner.getMaxHealth() * CONFIG.plagueHealRatio.get().floatValue()));
                EnergyHelper.gainMagicule(
                        owner,
                        CONFIG.plagueMagiculeGainBase.get() + getStackAmplifier(target) * CONFIG.plagueMagiculeGainPerStack.get(),
                        EnergyHelper.GainType.NORMAL
                );
            }

            if (now - entry.getLong("lastSpread") >= CONFIG.plagueSpreadIntervalTicks.get()) {
                entry.putLong("lastSpread", now);
                spreadFromTarget(owner, target, level, entry);
            }

            // The entry is written back and marked dirty for every entry with an online owner,
            // even if neither interval fired.
            root.put(ownerKey, entry);
            dirty = true;
        }

        if (dirty) {
            // Putting the root back keeps the changes stored, whether or not getCompound returned
            // the stored instance.
            target.getPersistentData().put(ROOT, root);
        }
    }

    /**
     * Allies of the owner, the owner, minions and the source itself are excluded. The "spread"
     * compound remembers each neighbour UUID this entry has already tried. That gives each
     * neighbour one attempt per entry lifetime, even when infect returns early because it was
     * already infected.
     */
    private static void spreadFromTarget(ServerPlayer owner, LivingEntity infected, ServerLevel level, CompoundTag entry) {
        AABB box = infected.getBoundingBox().inflate(CONFIG.plagueSpreadRadius.get());
        List<LivingEntity> list = level.getEntitiesOfClass(LivingEntity.class, box, candidate ->
                candidate != infected
                        && candidate != owner
                        && candidate.isAlive()
                        && !candidate.getPersistentData().getBoolean(MINION_TAG)
                        && !candidate.isAlliedTo(owner));
        CompoundTag spread = entry.getCompound("spread");
        for (LivingEntity neighbor : list) {
            String id = neighbor.getUUID().toString();
            if (spread.getBoolean(id)) {
                continue;
            }
            // Non-forced, so spreading never extends an active infection from the same owner.
            infect(owner, neighbor, CONFIG.plagueSpreadInfectionDurationTicks.get(), false);
            spread.putBoolean(id, true);
            level.sendParticles(
                    ParticleTypes.MYCELIUM,
                    neighbor.getX(),
                    neighbor.getY() + neighbor.getBbHeight() * 0.5,
                    neighbor.getZ(),
                    CONFIG.plagueSpreadParticles.get(),
                    CONFIG.plagueSpreadParticleXZ.get(),
                    CONFIG.plagueSpreadParticleY.get(),
                    CONFIG.plagueSpreadParticleXZ.get(),
                    CONFIG.plagueSpreadParticleSpeed.get()
            );
        }
        // Written back because getCompound may have returned a new, unattached compound.
        entry.put("spread", spread);
    }

    /**
     * A minion is discarded if it has no owner UUID, or if the owner is offline or dead. Otherwise
     * it is purged every tick, expires with a heal for the owner, or chases and strikes the
     * nearest valid target.
     */
    private static void tickMinion(LivingEntity minion, ServerLevel level) {
        CompoundTag data = minion.getPersistentData();
        if (!data.hasUUID(MINION_OWNER)) {
            minion.discard();
            return;
        }

        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(data.getUUID(MINION_OWNER));
        if (owner == null || !owner.isAlive()) {
            minion.discard();
            return;
        }

        purgeAbhothMinionDebuffs(minion);

        long now = level.getGameTime();
        if (now >= data.getLong(MINION_EXPIRE)) {
            // The heal is a plain fraction of max health with no minimum, unlike the plague heal.
            owner.heal(owner.getMaxHealth() * CONFIG.minionExpireHealRatio.get().floatValue());
            level.sendParticles(
                    ParticleTypes.ITEM_SLIME,
                    minion.getX(),
                    minion.getY() + 0.35,
                    minion.getZ(),
                    CONFIG.minionExpireParticles.get(),
                    CONFIG.minionExpireParticleXZ.get(),
                    CONFIG.minionExpireParticleY.get(),
                    CONFIG.minionExpireParticleXZ.get(),
                    CONFIG.minionExpireParticleSpeed.get()
            );
            minion.discard();
            return;
        }

        LivingEntity target = findMinionTarget(owner, minion, level);
        if (target == null) {
            return;
        }

        // Mobs use their AI target and pathfinding. Any other living entity is pushed toward the
        // target by adding acceleration to its velocity.
        if (minion instanceof Mob mob) {
            mob.setTarget(target);
            mob.getNavigation().moveTo(target, CONFIG.minionNavigationSpeed.get());
        } else {
            Vec3 dir = target.position().subtract(minion.position());
            // Skips normalising a near-zero vector when the minion already sits on the target.
            if (dir.lengthSqr() > 0.001) {
                minion.setDeltaMovement(minion.getDeltaMovement()
                        .add(dir.normalize().scale(CONFIG.minionFallbackAcceleration.get())));
            }
        }

        // The config value is already squared and is compared against squared distance. A missing
        // "lastHit" reads as 0, so the first hit is immediate once game time reaches the interval.
        if (minion.distanceToSqr(target) <= CONFIG.minionHitDistanceSqr.get()
                && now - data.getLong("lastHit") >= CONFIG.minionHitIntervalTicks.get()) {
            data.putLong("lastHit", now);
            infect(owner, target, CONFIG.minionInfectionDurationTicks.get(), true);
            // Each stored workshop effect key of the owner is applied to the target, along with
            // the forced infection.
            for (String key : AbhothLordOfPestilenceSkill.getWorkshopEffects(owner)) {
                AbhothLordOfPestilenceSkill.applyStoredEffect(
                        owner,
                        target,
                        key,
                        CONFIG.minionStoredEffectDurationTicks.get(),
                        CONFIG.minionStoredEffectBonusAmplifier.get()
                );
            }
            hurtWithResistanceDegradation(owner, target, CONFIG.minionDamage.get().floatValue());
            level.sendParticles(
                    ParticleTypes.MYCELIUM,
                    target.getX(),
                    target.getY() + target.getBbHeight() * 0.5,
                    target.getZ(),
                    CONFIG.minionHitParticles.get(),
                    CONFIG.minionHitParticleXZ.get(),
                    CONFIG.minionHitParticleY.get(),
                    CONFIG.minionHitParticleXZ.get(),
                    CONFIG.minionHitParticleSpeed.get()
            );
        }
    }

    /**
     * Removes all plague entries and the four plague effects, and restores full health on every
     * tick, so plague damage cannot accumulate on a minion.
     */
    private static void purgeAbhothMinionDebuffs(LivingEntity minion) {
        minion.getPersistentData().remove(ROOT);
        minion.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.FATAL_POISON));
        minion.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.CORROSION));
        minion.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY));
        minion.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.INFECTION));
        if (minion.getHealth() < minion.getMaxHealth()) {
            minion.setHealth(minion.getMaxHealth());
        }
    }

    /**
     * The modifier is added just before the hit and removed right after, so the attacker's
     * resistance degradation is raised only for this damage. Add-or-replace with a fixed id keeps
     * at most one such modifier.
     */
    private static void hurtWithResistanceDegradation(LivingEntity attacker, LivingEntity target, float amount) {
        AttributeInstance attribute = attacker.getAttribute(TensuraAttributes.RESISTANCE_DEGRADATION);
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "abhoth_true_infection");
        boolean added = false;
        if (attribute != null) {
            attribute.addOrReplacePermanentModifier(new AttributeModifier(
                    id,
                    CONFIG.temporaryResistanceDegradation.get(),
                    AttributeModifier.Operation.ADD_VALUE
            ));
            added = true;
        }

        DamageSource source = target.damageSources().mobAttack(attacker);
        target.hurt(source, amount);

        if (added) {
            attribute.removeModifier(id);
        }
    }

    /**
     * Picks the closest valid candidate by squared distance within the radius, or null if none
     * qualify.
     */
    private static LivingEntity findMinionTarget(ServerPlayer owner, LivingEntity minion, ServerLevel level) {
        AABB box = minion.getBoundingBox().inflate(CONFIG.minionTargetRadius.get());
        return level.getEntitiesOfClass(LivingEntity.class, box, target ->
                        target != minion
                                && target != owner
                                && target.isAlive()
                                && !target.getPersistentData().getBoolean(MINION_TAG)
                                && !target.isAlliedTo(owner))
                .stream()
                .min((a, b) -> Double.compare(a.distanceToSqr(minion), b.distanceToSqr(minion)))
                .orElse(null);
    }

    /**
     * Three effects use the current stack amplifier; INFECTION uses one less, floored at 0.
     * Stacking still grows INFECTION: at amplifier 2 with gain 1, it becomes max(1, 3) = 3.
     */
    private static void applyTruePlagueEffects(LivingEntity target, int duration, int amplifier) {
        addStacking(target, TensuraMobEffects.getReference(TensuraMobEffects.FATAL_POISON), duration, amplifier);
        addStacking(target, TensuraMobEffects.getReference(TensuraMobEffects.CORROSION), duration, amplifier);
        addStacking(target, TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY), duration, amplifier);
        addStacking(target, TensuraMobEffects.getReference(TensuraMobEffects.INFECTION), duration, Math.max(0, amplifier - 1));
    }

    /**
     * The new amplifier is the larger of the requested one and the old one plus the stack gain,
     * capped. Example with cap 5 and gain 1: old 2 and requested 1 give max(1, 3) = 3. The
     * instance is added as non-ambient with hidden particles and a visible icon.
     */
    private static void addStacking(LivingEntity target, Holder<MobEffect> effect, int duration, int amplifier) {
        MobEffectInstance old = target.getEffect(effect);
        int amp = Math.min(CONFIG.plagueMaximumAmplifier.get(), amplifier);
        if (old != null) {
            amp = Math.min(CONFIG.plagueMaximumAmplifier.get(), Math.max(amp, old.getAmplifier() + CONFIG.plagueStackGainPerRefresh.get()));
        }
        target.addEffect(new MobEffectInstance(effect, duration, amp, false, false, true));
    }

    /**
     * The stack level is the INFECTION amplifier, or 0 when the effect is absent.
     */
    private static int getStackAmplifier(LivingEntity target) {
        MobEffectInstance old = target.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.INFECTION));
        return old == null ? 0 : Math.max(0, old.getAmplifier());
    }
}
