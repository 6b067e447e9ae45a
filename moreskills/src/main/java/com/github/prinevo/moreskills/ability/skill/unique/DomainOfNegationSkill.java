/*
 * Runs a two-mode skill: mode 0 toggles a domain, a hollow black-concrete sphere centred five
 * blocks above the player, and mode 1 fires a burst that strips effects from nearby non-allied
 * living entities, debuffs them, pulls them in and damages them. The nested DomainManager keeps
 * active domains in a static map keyed by owner UUID. Its level-tick handler ages each domain,
 * applies passive suppression inside it and tears it down after a configured duration. canTick
 * limits the owner buffs in onTick to times when a domain exists. Mobs killed by the burst or by
 * the passive pulse can come back as tamed servants, capped per domain.
 */
package com.github.prinevo.moreskills.ability.skill.unique;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.entity.template.subclass.ISubordinate;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.jetbrains.annotations.Nullable;

public class DomainOfNegationSkill extends Skill {
    private static final ResourceLocation DOMAIN_ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills",
            "domain_of_negation");

    /**
     * Every tuning value is read through this accessor at the moment of use rather than kept in
     * fields, so each tick or key press sees the current config object.
     */
    private static MoreSkillsConfigs.DomainOfNegationConfig cfg() {
        return MoreSkillsConfigs.GRAND.domainOfNegation;
    }

    public DomainOfNegationSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "textures/skill/unique/domain.png");
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    /**
     * Flips between the two modes no matter which mode is current or whether the player is
     * sneaking.
     */
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean sneaking) {
        return currentMode == 0 ? 1 : 0;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Modes other than 0 and 1 fall back to the superclass id.
        return switch (mode) {
            case 0 -> "domain_of_negation.domain";
            case 1 -> "domain_of_negation.burst";
            default -> super.getModeId(instance, mode);
        };
    }

    @Nullable
    @Override
    public MutableComponent getName() {
        return Component.translatable("tensuramoreskills.skill.domain_of_negation")
                .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD);
    }

    @Override
    public MutableComponent getSkillDescription() {
        return Component.translatable("tensuramoreskills.skill.domain_of_negation.description");
    }

    /**
     * The cost is chosen per mode; any mode other than 0 or 1 costs nothing.
     */
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 0 -> cfg().domainCost.get();
            case 1 -> cfg().burstCost.get();
            default -> 0.0D;
        };
    }

    /**
     * Ticking only happens while the entity owns an entry in the domain map, so onTick does no
     * work between domains.
     */
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return DomainManager.isOwner(entity);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player))
            return;
        if (!(player.level() instanceof ServerLevel serverLevel))
            return;

        DomainManager.DomainState state = DomainManager.getState(player.getUUID());
        if (state == null)
            return;

        // The state keeps the level the domain was built in; if the owner is now in another
        // dimension, the domain is ended rather than buffing them far from it.
        if (!state.level.dimension().equals(serverLevel.dimension())) {
            DomainManager.endDomain(player.getUUID());
            return;
        }

        // The squared radius is compared with the squared distance, which avoids a square root.
        // For example, radius 10 gives 100, and an owner 9 blocks from the centre has 81, which is
        // within range and receives the buffs.
        double r2 = cfg().domainRadius.get().doubleValue() * cfg().domainRadius.get().doubleValue();
        if (player.position().distanceToSqr(Vec3.atCenterOf(state.center)) <= r2) {
            // The buffs are reapplied every tick for ownerEffectTicks, so they run out soon after
            // the owner leaves the sphere. The three false flags mean not ambient, no particles
            // and no icon.
            player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, cfg().ownerEffectTicks.get(),
                    cfg().ownerStrengthAmplifier.get(), false, false, false));
            player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, cfg().ownerEffectTicks.get(),
                    cfg().ownerResistanceAmplifier.get(), false, false, false));
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, cfg().ownerEffectTicks.get(),
                    cfg().ownerSpeedAmplifier.get(), false, false, false));
            player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, cfg().ownerEffectTicks.get(),
                    cfg().ownerRegenerationAmplifier.get(), false, false, false));
            player.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL),
                    cfg().ownerEffectTicks.get(), cfg().ownerAntiSkillAmplifier.get(), false, false, false));
        }
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (!(entity instanceof ServerPlayer player))
            return;
        if (!(player.level() instanceof ServerLevel level))
            return;

        switch (mode) {
            case 0 -> {
                // Pressing mode 0 while a domain is active works as an off switch and returns
                // before the cooldown, so deactivating costs no cooldown.
                if (DomainManager.isOwner(player)) {
                    DomainManager.endDomain(player.getUUID());
                    player.displayClientMessage(Component.translatable("tensuramoreskills.skill.domain_of_negation.deactivate")
                            .withStyle(ChatFormatting.GRAY), true);
                    return;
                }

                // The domain centre is fixed five blocks above the block at the player's feet and
                // does not follow the player afterwards.
                BlockPos placementPos = player.blockPosition().above(5);
                DomainManager.startDomain(player, level, placementPos);
                instance.setCoolDown(cfg().domainCooldownTicks.get(), mode);
                player.displayClientMessage(Component.translatable("tensuramoreskills.skill.domain_of_negation.activate")
                        .withStyle(ChatFormatting.DARK_PURPLE), true);
                // A null player argument plays the sound to everyone nearby, the caster included.
                level.playSound(null, player.getX(), player.getY(), player.getZ(),
                        SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, cfg().activateBeaconVolume.get().floatValue(), cfg().activateBeaconPitch.get().floatValue());
                level.playSound(null, player.getX(), player.getY(), player.getZ(),
                        SoundEvents.END_PORTAL_SPAWN, SoundSource.PLAYERS, cfg().activatePortalVolume.get().floatValue(), cfg().activatePortalPitch.get().floatValue());
            }
            case 1 -> {
                // The burst switches behaviour based on whether the caster stands inside their own
                // domain. Inside, it is centred on the domain centre with the domain radius.
                // Outside, or with no domain, it is centred one block above the player with
                // burstRadiusOutsideDomain.
                DomainManager.DomainState state = DomainManager.getState(player.getUUID());
                double burstR = cfg().domainRadius.get().doubleValue();
                boolean inside = state != null
                        && player.position().distanceToSqr(Vec3.atCenterOf(state.center)) <= burstR * burstR;
                BlockPos origin = inside ? state.center : player.blockPosition().above(1);
                divineBurst(level, player, origin, inside, state);
                // The burst cooldown is set on every press, whether or not any target was hit.
                instance.setCoolDown(cfg().burstCooldownTicks.get(), mode);
            }
        }
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        // Forgetting the skill removes any live domain so its shell and its map entry do not
        // outlive the skill.
        DomainManager.endDomain(entity.getUUID());
    }

    private void divineBurst(ServerLevel level, ServerPlayer user, BlockPos center, boolean insideDomain,
                             @Nullable DomainManager.DomainState state) {
        // Radius and damage are picked together from the insideDomain flag. With radius 10 inside,
        // a target 9.5 blocks away takes burstDamageInsideDomain; outside, the reach is
        // burstRadiusOutsideDomain instead.
        double radius = insideDomain ? cfg().domainRadius.get().doubleValue() : cfg().burstRadiusOutsideDomain.get();
        float damage = insideDomain
                ? cfg().burstDamageInsideDomain.get().floatValue()
                : cfg().burstDamageOutsideDomain.get().floatValue();

        Vec3 centerVec = Vec3.atCenterOf(center);
        // The box is a cube extending radius in each direction, and no distance check follows, so
        // entities in the cube's corners beyond the radius are hit as well.
        AABB box = new AABB(centerVec, centerVec).inflate(radius);
        List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class, box,
                e -> e.isAlive() && e != user && !e.isAlliedTo(user));

        for (LivingEntity target : targets) {
            // All existing effects are cleared first, so the three debuffs below end up as the
            // only ones the target carries.
            target.removeAllEffects();
            target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL),
                    cfg().burstEffectTicks.get(), cfg().burstAntiSkillAmplifier.get(), false, false, false));
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN,
                    cfg().burstEffectTicks.get(), cfg().burstSlownessAmplifier.get(), false, false, false));
            target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS,
                    cfg().burstEffectTicks.get(), cfg().burstWeaknessAmplifier.get(), false, false, false));

            Vec3 pull = centerVec.subtract(target.position());
            // Targets within about 0.03 blocks of the centre (0.001 squared) are not pulled, since
            // no usable direction exists there.
            if (pull.lengthSqr() > 0.001D) {
                Vec3 nudge = pull.normalize().scale(cfg().burstPullStrength.get());
                target.push(nudge.x, cfg().burstPullY.get(), nudge.z);
                // Setting hurtMarked makes the server send the changed velocity to clients, so the
                // pull is visible at once.
                target.hurtMarked = true;
            }

            target.hurt(level.damageSources().magic(), damage);
            // Death is checked right after the hit; only non-player mobs qualify. state is null
            // outside a domain, so no summon cap applies in that case.
            if (!target.isAlive() && target instanceof Mob mob && !(target instanceof Player)) {
                DomainManager.trySpawnNegatedServant(level, user, mob, state);
            }
        }

        level.playSound(null, center, SoundEvents.WITHER_SHOOT, SoundSource.PLAYERS, cfg().burstWitherVolume.get().floatValue(), cfg().burstWitherPitch.get().floatValue());
        level.playSound(null, center, SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, cfg().burstBeaconVolume.get().floatValue(), cfg().burstBeaconPitch.get().floatValue());
        level.playSound(null, center, SoundEvents.ENDER_DRAGON_GROWL, SoundSource.PLAYERS, cfg().burstDragonVolume.get().floatValue(), cfg().burstDragonPitch.get().floatValue());
    }

    /**
     * Its static handlers are registered on the event bus for the mod id, so level ticks and
     * server shutdown reach them without any call from the skill.
     */
    @EventBusSubscriber(modid = "tensuramoreskills")
    public static class DomainManager {
        /**
         * Domains are kept here, keyed by owner UUID, in a static map on the server. Entries leave
         * through endDomain, expiry in onLevelTick, or server shutdown.
         */
        private static final Map<UUID, DomainState> ACTIVE = new HashMap<>();

        /**
         * The map lives only in memory, so every tracked shell is removed before the map is
         * cleared; otherwise the concrete would remain with no record left to remove it.
         */
        @SubscribeEvent
        public static void onServerStopping(ServerStoppingEvent event) {
            for (DomainState state : ACTIVE.values()) {
                removeShell(state);
            }
            ACTIVE.clear();
        }

        /**
         * Holds one domain: the level and centre are fixed at start, placedBlocks lists only the
         * positions this domain filled, age counts ticks since start, and summons counts servants
         * created under it.
         */
        public static class DomainState {
            public final UUID ownerId;
            public final ServerLevel level;
            public final BlockPos center;
            public final Set<BlockPos> placedBlocks = new HashSet<>();
            public int age;
            public int summons;

            public DomainState(UUID ownerId, ServerLevel level, BlockPos center) {
                this.ownerId = ownerId;
                this.level = level;
                this.center = center;
                this.age = 0;
                this.summons = 0;
            }
        }

        public static boolean isOwner(LivingEntity entity) {
            return ACTIVE.containsKey(entity.getUUID());
        }

        @Nullable
        public static DomainState getState(UUID ownerId) {
            return ACTIVE.get(ownerId);
        }

        /**
         * Any previous domain of this owner is ended first so its shell is removed; the new state
         * is put in the map before the shell is built.
         */
        public static void startDomain(ServerPlayer owner, ServerLevel level, BlockPos center) {
            endDomain(owner.getUUID());
            DomainState state = new DomainState(owner.getUUID(), level, center);
            ACTIVE.put(owner.getUUID(), state);
            buildFullSphere(state);
        }

        /**
         * remove returns null when the UUID has no domain, so calling this for a non-owner does
         * nothing.
         */
        public static void endDomain(UUID ownerId) {
            DomainState state = ACTIVE.remove(ownerId);
            if (state != null) {
                removeShell(state);
                state.level.playSound(null, state.center, SoundEvents.BEACON_DEACTIVATE,
                        SoundSource.PLAYERS, cfg().deactivateVolume.get().floatValue(), cfg().deactivatePitch.get().floatValue());
            }
        }

        /**
         * The event fires once per level per tick. Each domain is advanced only when the event's
         * level is the exact level it was built in, so it ages once per server tick.
         */
        @SubscribeEvent
        public static void onLevelTick(LevelTickEvent.Post event) {
            if (!(event.getLevel() instanceof ServerLevel level))
                return;
            if (ACTIVE.isEmpty())
                return;

            // An explicit iterator is used so expired entries can be dropped during the loop;
            // calling endDomain here would change the map while it is being iterated.
            Iterator<Map.Entry<UUID, DomainState>> it = ACTIVE.entrySet().iterator();
            while (it.hasNext()) {
                DomainState state = it.next().getValue();
                if (state.level != level)
                    continue;

                state.age++;
                applySuppression(state);

                // Suppression has already run on the final tick before expiry, and the teardown
                // repeats what endDomain does, apart from the map removal done through the
                // iterator.
                if (state.age >= cfg().domainDurationTicks.get()) {
                    removeShell(state);
                    level.playSound(null, state.center, SoundEvents.BEACON_DEACTIVATE,
                            SoundSource.PLAYERS, cfg().deactivateVolume.get().floatValue(), cfg().deactivatePitch.get().floatValue());
                    it.remove();
                }
            }
        }

        /**
         * Fills cells whose distance from the centre lies between radius - 1.15 and radius + 0.15.
         * With radius 10, that keeps cells from 8.85 to 10.15, giving a shell one to two blocks
         * thick.
         */
        private static void buildFullSphere(DomainState state) {
            ServerLevel level = state.level;
            BlockPos center = state.center;
            int radius = cfg().domainRadius.get();
            double shellWidth = 1.15D;

            for (int x = -radius; x <= radius; x++) {
                for (int y = -radius; y <= radius; y++) {
                    for (int z = -radius; z <= radius; z++) {
                        double distance = Math.sqrt((double) x * x + (double) y * y + (double) z * z);
                        // Only the thin outer shell of the sphere is filled
                        if (distance < radius - shellWidth || distance > radius + 0.15D)
                            continue;

                        BlockPos pos = center.offset(x, y, z);
                        // With radius 1 the lower bound is negative, so the centre cell would pass
                        // the distance test; this check keeps it open.
                        if (pos.equals(center))
                            continue;
                        // Only air or replaceable blocks are filled, and only those are recorded,
                        // so solid terrain in the sphere's path is never later turned to air.
                        if (!level.isEmptyBlock(pos) && !level.getBlockState(pos).canBeReplaced())
                            continue;

                        level.setBlock(pos, Blocks.BLACK_CONCRETE.defaultBlockState(), cfg().shellBlockPlaceFlags.get());
                        // The position is stored in immutable form so it stays a stable key in the
                        // set.
                        state.placedBlocks.add(pos.immutable());
                    }
                }
            }
        }

        private static void removeShell(DomainState state) {
            for (BlockPos pos : state.placedBlocks) {
                // Only positions still holding black concrete are cleared; a cell changed since
                // placement is left alone.
                if (state.level.getBlockState(pos).is(Blocks.BLACK_CONCRETE)) {
                    state.level.setBlock(pos, Blocks.AIR.defaultBlockState(), cfg().shellBlockPlaceFlags.get());
                }
            }
            // Clearing the set means a second removal of the same state does nothing.
            state.placedBlocks.clear();
        }

        private static void applySuppression(DomainState state) {
            ServerLevel level = state.level;
            MinecraftServer server = level.getServer();
            if (server == null)
                return;
            // The owner may be offline, giving null. The filter then excludes nobody, and dead
            // mobs are not turned into servants.
            ServerPlayer owner = server.getPlayerList().getPlayer(state.ownerId);

            Vec3 center = Vec3.atCenterOf(state.center);
            double radius = cfg().domainRadius.get().doubleValue();
            double radiusSq = radius * radius;
            // The box is padded by one block and then narrowed to a true sphere by the
            // squared-distance check in the loop.
            AABB box = new AABB(center, center).inflate(radius + 1.0D);

            List<LivingEntity> nearby = level.getEntitiesOfClass(LivingEntity.class, box,
                    e -> e.isAlive() && (owner == null || e != owner) && (owner == null || !e.isAlliedTo(owner)));

            for (LivingEntity entity : nearby) {
                if (entity.position().distanceToSqr(center) > radiusSq)
                    continue;

                entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL),
                        cfg().targetEffectTicks.get(), cfg().targetAntiSkillAmplifier.get(), false, false, false));
                entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN,
                        cfg().targetEffectTicks.get(), cfg().targetSlownessAmplifier.get(), false, false, false));
                entity.addEffect(new MobEffectInstance(MobEffects.WEAKNESS,
                        cfg().targetEffectTicks.get(), cfg().targetWeaknessAmplifier.get(), false, false, false));

                Vec3 pull = center.subtract(entity.position());
                if (pull.lengthSqr() > 0.001D) {
                    // The passive pull uses its own strength settings and runs on every tick that
                    // the entity is inside, unlike the damage pulse below.
                    Vec3 nudge = pull.normalize().scale(cfg().passivePullStrength.get());
                    entity.push(nudge.x, cfg().passivePullY.get(), nudge.z);
                    entity.hurtMarked = true;
                }

                // age is incremented before this call, so with an interval of 20 the first pulse
                // lands at age 20, then at 40, and so on.
                if (state.age % cfg().passivePulseIntervalTicks.get() == 0) {
                    entity.hurt(level.damageSources().magic(), cfg().passivePulseDamage.get().floatValue());
                    if (!entity.isAlive() && owner != null && entity instanceof Mob mob && !(entity instanceof Player)) {
                        trySpawnNegatedServant(level, owner, mob, state);
                    }
                }
            }
        }

        public static void trySpawnNegatedServant(ServerLevel level, ServerPlayer owner, Mob original,
                                                  @Nullable DomainState state) {
            // The cap is enforced only when a state is given; a burst fired outside a domain
            // passes null and is never capped.
            if (state != null && state.summons >= cfg().maxSummons.get())
                return;

            // A new entity of the same type is created, not a copy of the dead mob, so none of its
            // data carries over apart from position and rotation.
            Entity entity = original.getType().create(level);
            if (!(entity instanceof Mob servant))
                return;

            servant.moveTo(original.getX(), original.getY(), original.getZ(), original.getYRot(), original.getXRot());
            // Health is scaled from the new mob's maximum with a floor of 1. For example, max 20
            // with multiplier 0.5 gives 10, and a multiplier of 0 still gives 1.
            servant.setHealth(Math.max(1.0F, servant.getMaxHealth() * cfg().servantHealthMultiplier.get().floatValue()));
            servant.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST,
                    cfg().servantBuffTicks.get(), cfg().servantStrengthAmplifier.get(), false, false, false));
            servant.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE,
                    cfg().servantBuffTicks.get(), cfg().servantResistanceAmplifier.get(), false, false, false));
            servant.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL),
                    cfg().servantBuffTicks.get(), cfg().servantAntiSkillAmplifier.get(), false, false, false));
            // The servant enters the world before taming is attempted, so it stays spawned even
            // when the tame event returns false.
            level.addFreshEntity(servant);

            // If the tame event does not refuse, the owner is recorded as temporary owner in the
            // existence storage, subordinate types are tamed directly, and the servant's target is
            // dropped and it is set to wander.
            var tameResult = TensuraEntityEvents.FORCE_TAME_EVENT.invoker().tame(servant, owner, false);
            if (!tameResult.isFalse()) {
                IExistence existence = TensuraStorages.getExistenceFrom(servant);
                existence.setTemporaryOwner(owner.getUUID());
                existence.markDirty();

                if (servant instanceof ISubordinate subordinate) {
                    subordinate.tame(owner);
                }

                SubordinateHelper.removeTarget(servant);
                SubordinateHelper.setWander(servant);
            }

            // The summon counter rises whether or not taming succeeded.
            if (state != null) {
                state.summons++;
            }
            level.playSound(null, servant.blockPosition(), SoundEvents.EVOKER_CAST_SPELL,
                    SoundSource.PLAYERS, cfg().servantSoundVolume.get().floatValue(), cfg().servantSoundPitch.get().floatValue());
        }
    }
}
