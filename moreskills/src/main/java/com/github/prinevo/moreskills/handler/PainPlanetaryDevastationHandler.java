/*
 * Runs a server-side "planet" skill effect for each caster, from launch through gathering terrain
 * to a final impact, plus helpers that fling or pull ground blocks and carve a crater. start
 * creates one Core per owner and stores it in the static map. Each server tick, and each skill
 * tick, calls tickCore, which moves the Core through flight (phase 0), feeding (phase 1), waiting
 * (phase 3) and dropping (phase 2), then calls detonate. While gathering, terrain is carved into
 * chunks that fly as falling-block entities to slots on a sphere, and in phase 1 they are placed
 * there as real blocks. drop releases those blocks so they fall with the sphere, and cancel,
 * detonate or a vanished owner or level discards the state.
 */
package com.github.prinevo.moreskills.handler;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.net.msg.PainSixPathsVfxPayload;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.world.TensuraGameRules;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class PainPlanetaryDevastationHandler {
    /**
     * Shared tuning group; every value is read through get() at the moment it is used, so a config
     * change affects effects that are already running.
     */
    private static final MoreSkillsConfigs.PainLordOfSixPaths CONFIG = MoreSkillsConfigs.GRAND.painLordOfSixPaths;
    /**
     * Keyed by owner UUID, so each owner has at most one active effect; entries leave the map
     * through cancel, detonate, or serverTick when the level or owner is gone.
     */
    private static final Map<UUID, Core> CORES = new HashMap<>();

    private PainPlanetaryDevastationHandler() {}

    /**
     * Limit on flying pieces plus settled chunks combined; collectWorldChunks checks it before
     * every carve and stops adding chunks once it is reached.
     */
    private static final int MAX_ACTIVE_REAL_CHUNKS = 520;
    private static final int MIN_FAKE_BLOCK_RADIUS = 90;
    /**
     * Set on the first init call so the tick listener is registered only once, even though start
     * calls init on every cast.
     */
    private static boolean initialized;

    public static void init() {
        if (initialized) return;
        initialized = true;
        NeoForge.EVENT_BUS.addListener(PainPlanetaryDevastationHandler::serverTick);
    }

    /**
     * Drives every Core after each server tick, so the effect keeps advancing even when the
     * skill's own tick is not called; tickCore's lastTick guard keeps a Core from advancing twice
     * in one game tick when both paths run.
     */
    private static void serverTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        if (server == null || CORES.isEmpty()) return;
        Iterator<Map.Entry<UUID, Core>> iterator = new ArrayList<>(CORES.entrySet()).iterator();
        while (iterator.hasNext()) {
            Core core = iterator.next().getValue();
            // The Core stores its dimension as the level's resource location string, so the level
            // is found again by string comparison.
            ServerLevel level = findLevel(server, core.dimension);
            if (level == null) {
                core.instance.getOrCreateTag().putBoolean("PlanetaryDevastationActive", false);
                core.instance.markDirty();
                discardPieces(core);
                // The loop walks a copy of the entries because tickCore may itself remove this
                // owner's entry (detonate calls CORES.remove), so removing from the map here is
                // safe.
                CORES.remove(core.owner);
                continue;
            }
            // getEntity only looks in this level, so an owner who has left it is treated the same
            // as a dead owner and the effect ends with a stop message to clients.
            Entity raw = level.getEntity(core.owner);
            if (!(raw instanceof LivingEntity owner) || !owner.isAlive()) {
                core.instance.getOrCreateTag().putBoolean("PlanetaryDevastationActive", false);
                core.instance.markDirty();
                sendPlanetStop(level, core);
                discardPieces(core);
                CORES.remove(core.owner);
                continue;
            }
            tickCore(owner, core.instance, core.skill, level, core);
        }
    }

    /**
     * Linear scan over all server levels; returns null when no level id matches, which serverTick
     * treats as the end of the effect.
     */
    private static ServerLevel findLevel(MinecraftServer server, String dimension) {
        for (ServerLevel level : server.getAllLevels()) {
            if (level.dimension().location().toString().equals(dimension)) return level;
        }
        return null;
    }

    public static boolean hasActive(LivingEntity owner) {
        return CORES.containsKey(owner.getUUID());
    }

    public static boolean hasPushDebris(LivingEntity owner) { return false; }

    public static void clearPushDebris(LivingEntity owner) { }

    public static void tickPushDebris(LivingEntity owner) { }

    /**
     * Builds the flight path and registers the Core. For an owner at y=64 looking due north (look
     * (0,0,-1)), start is 3 blocks ahead of the eyes and sky is at y=104, 13 blocks north of the
     * eyes. grief is decided once, at the sky point, and stays fixed for this Core: it controls
     * terrain carving, the planet radius and phase sent to clients, and whether explosions break
     * blocks.
     */
    public static void start(LivingEntity owner, ManasSkillInstance instance, Skill skill) {
        init();
        if (!(owner.level() instanceof ServerLevel level)) return;
        Vec3 look = owner.getLookAngle().normalize();
        Vec3 start = owner.getEyePosition().add(look.scale(3.0D));
        Vec3 sky = new Vec3(start.x + look.x * 10.0D, owner.getY() + 40.0D, start.z + look.z * 10.0D);
        // XOR of both UUID halves with the game time, so the same owner gets a different sphere
        // layout on each cast while all offsets within one cast stay reproducible.
        long seed = owner.getUUID().getMostSignificantBits() ^ owner.getUUID().getLeastSignificantBits() ^ level.getGameTime();
        Core core = new Core(owner.getUUID(), level.dimension().location().toString(), start, sky, owner.blockPosition(), seed, instance, skill);
        core.grief = canSkillGrief(level, instance, owner, sky);
        CORES.put(owner.getUUID(), core);
        sendPlanet(level, core, 0.0F);
        instance.getOrCreateTag().putBoolean("PlanetaryDevastationActive", true);
        instance.markDirty();
        level.playSound(null, owner.getX(), owner.getY(), owner.getZ(), SoundEvents.WITHER_SPAWN, SoundSource.PLAYERS, 2.0F, 0.35F);
        level.playSound(null, start.x, start.y, start.z, SoundEvents.END_PORTAL_SPAWN, SoundSource.PLAYERS, 1.4F, 0.55F);
        if (owner instanceof Player player) player.displayClientMessage(Component.translatable("tensuramoreskills.skill.pain_lord_of_six_paths.planet_start").withStyle(ChatFormatting.DARK_PURPLE), true);
    }

    /**
     * Skill-side entry point; with no Core it only clears the active flag, and an owner now
     * standing in another dimension cancels the effect instead of ticking it.
     */
    public static void tick(LivingEntity owner, ManasSkillInstance instance, Skill skill) {
        Core core = CORES.get(owner.getUUID());
        if (core == null) {
            instance.getOrCreateTag().putBoolean("PlanetaryDevastationActive", false);
            instance.markDirty();
            return;
        }
        if (!(owner.level() instanceof ServerLevel level) || !core.dimension.equals(level.dimension().location().toString())) {
            cancel(owner, instance);
            return;
        }
        tickCore(owner, instance, skill, level, core);
    }

    /**
     * Phases are checked in the order 0, 1, 3, 2. Phase 3 is reached only from feeding and only
     * waits, and phase 2 can be entered from any phase through drop. age counts ticks actually
     * processed, not game time.
     */
    private static void tickCore(LivingEntity owner, ManasSkillInstance instance, Skill skill, ServerLevel level, Core core) {
        long gameTime = level.getGameTime();
        // serverTick and the skill tick can both reach here in the same game tick; this guard
        // makes the second call a no-op.
        if (core.lastTick == gameTime) return;
        core.lastTick = gameTime;
        core.age++;

        if (core.phase == 0) {
            // Flight lasts at least 18 ticks. The curve is smoothstep: with 40 flight ticks, age
            // 10 gives progress 0.25 and eased 0.25²·(3−0.5)=0.156, and age 20 gives eased 0.5, so
            // the sphere starts and stops slowly.
            double flightTicks = Math.max(18.0D, CONFIG.planetaryDevastationFlightTicks.get());
            double flightProgress = Mth.clamp(core.age / flightTicks, 0.0D, 1.0D);
            double eased = flightProgress * flightProgress * (3.0D - 2.0D * flightProgress);
            core.center = core.start.lerp(core.sky, eased);
            sendPlanet(level, core, 0.0F);
            if (shouldScan(core)) collectWorldChunks(level, owner, instance, core);
            moveRealPieces(level, core, false);
            // Keep the planet, real debris, and gravity field centered on the same flying sphere.
            pullEntities(level, owner, core, Math.max(70.0D, CONFIG.planetaryDevastationEntityPullRadius.get() * 2.15D), Math.max(2.2D, CONFIG.planetaryDevastationPullForce.get() * 7.0D));
            // Feeding starts on the tick the sphere reaches the sky point, and the hold timer
            // counts from that age.
            if (flightProgress >= 1.0D) {
                core.phase = 1;
                core.holdStartAge = core.age;
            }
            return;
        }

        if (core.phase == 1) {
            // Covers a Core set to phase 1 without the flight transition having recorded the start
            // age.
            if (core.holdStartAge < 0) core.holdStartAge = core.age;
            sendPlanet(level, core, 0.55F);
            if (shouldScan(core)) collectWorldChunks(level, owner, instance, core);
            moveRealPieces(level, core, false);
            pullEntities(level, owner, core, Math.max(78.0D, CONFIG.planetaryDevastationEntityPullRadius.get() * 2.35D), Math.max(2.6D, CONFIG.planetaryDevastationPullForce.get() * 8.0D));

            // Once the feed time has passed, the moon switches to its holding/ready state.
            int feedTicks = Mth.clamp(CONFIG.planetaryDevastationHoldTicks.get(), 220, 1200);
            if (core.age - core.holdStartAge >= feedTicks) endFeeding(level, owner, core);
            return;
        }

        // Phase 3 only keeps the visual and homes the pieces already gathered; it does not scan or
        // pull entities, and it waits for drop.
        if (core.phase == 3) {
            sendPlanet(level, core, 0.75F);
            moveRealPieces(level, core, false);
            return;
        }

        if (core.phase == 2) {
            // The sphere falls at least 2.4 blocks per tick; a drop speed of 2.0 gives 3.7 blocks
            // per tick.
            core.center = core.center.add(0, -Math.max(2.4D, CONFIG.planetaryDevastationDropSpeed.get() * 1.85D), 0);
            sendPlanet(level, core, 1.0F);
            moveRealPieces(level, core, true);
            pullEntities(level, owner, core, Math.max(68.0D, CONFIG.planetaryDevastationEntityPullRadius.get() * 2.0D), Math.max(2.4D, CONFIG.planetaryDevastationPullForce.get() * 7.0D));
            // Detonation happens at dropY or after the configured number of drop ticks, whichever
            // comes first, so a drop that never reaches dropY still ends.
            if (core.center.y <= core.dropY || core.age - core.dropAge > CONFIG.planetaryDevastationMaxDropTicks.get()) {
                detonate(level, owner, instance, core);
            }
        }
    }

    private static boolean shouldScan(Core core) {
        // Stop pulling in new world blocks once the moon is dropped.
        return core.phase != 2;
    }

    /**
     * Only a feeding Core can move to phase 3, so a second call or a call after drop changes
     * nothing.
     */
    private static void endFeeding(ServerLevel level, LivingEntity owner, Core core) {
        if (core.phase != 1) return;
        core.phase = 3;
        // The feeding time has ended.
        moveRealPieces(level, core, false);
        sendPlanet(level, core, 0.75F);
        if (owner instanceof Player player) player.displayClientMessage(Component.literal("§5Planetary Devastation has finished gathering. Shift-use it to drop the moon."), true);
    }

    /**
     * Can be used in any phase, including mid-flight; beginDrop ignores a Core that is already
     * dropping.
     */
    public static void drop(LivingEntity owner, ManasSkillInstance instance, Skill skill) {
        Core core = CORES.get(owner.getUUID());
        if (core == null) {
            if (owner instanceof Player player) player.displayClientMessage(Component.literal("§cNo Planetary Devastation is active."), true);
            return;
        }
        if (!(owner.level() instanceof ServerLevel level)) return;
        beginDrop(level, owner, instance, skill, core);
    }

    private static void beginDrop(ServerLevel level, LivingEntity owner, ManasSkillInstance instance, Skill skill, Core core) {
        if (core.phase == 2) return;
        core.phase = 2;
        core.dropAge = core.age;
        // Impact height is 8 blocks below the owner's feet but never lower than 3 above the build
        // floor; an owner at y=−60 with a floor of −64 gives max(−61, −68) = −61.
        core.dropY = Math.max(level.getMinBuildHeight() + 3.0D, owner.getY() - 8.0D);
        // Settled blocks must become moving pieces again before the sphere moves, or they would
        // stay behind as real blocks in the sky.
        releaseSettledMoon(level, core);
        sendPlanet(level, core, 1.0F);
        level.playSound(null, core.center.x, core.center.y, core.center.z, SoundEvents.END_PORTAL_SPAWN, SoundSource.PLAYERS, 1.2F, 0.45F);
        if (owner instanceof Player player) player.displayClientMessage(Component.translatable("tensuramoreskills.skill.pain_lord_of_six_paths.planet_drop").withStyle(ChatFormatting.RED), true);
    }

    /**
     * The Core is removed first. Its pieces are discarded and the stop visual sent only when the
     * owner is in a server level, but the active flag is always cleared.
     */
    public static void cancel(LivingEntity owner, ManasSkillInstance instance) {
        Core core = CORES.remove(owner.getUUID());
        if (core != null && owner.level() instanceof ServerLevel level) {
            sendPlanetStop(level, core);
            discardPieces(core);
        }
        instance.getOrCreateTag().putBoolean("PlanetaryDevastationActive", false);
        instance.markDirty();
    }

    /**
     * Area variant of the push, with a line width of 35% of the radius, which the area path does
     * not use for filtering.
     */
    public static void flingGroundBlocks(ServerLevel level, LivingEntity owner, ManasSkillInstance instance, Skill skill, double radius, double force, double charge) {
        flingAlmightyPushBlocks(level, owner, instance, skill, true, radius, radius * 0.35D, force, charge);
    }

    /**
     * The block budget is interpolated by charge between the configured minimum (at least 24) and
     * maximum (at least 160); with 24 and 160, a charge of 0.5 gives 92. When griefing is not
     * allowed, only a visual of kind 6 is sent and no blocks move.
     */
    public static void flingAlmightyPushBlocks(ServerLevel level, LivingEntity owner, ManasSkillInstance instance, Skill skill, boolean aoe, double rangeOrRadius, double width, double force, double charge) {
        boolean grief = canSkillGrief(level, instance, owner, owner.position());
        int max = (int) Mth.lerp(charge, Math.max(24, CONFIG.almightyPushMinBlocks.get()), Math.max(160, CONFIG.almightyPushMaxBlocks.get()));
        Vec3 origin = owner.position().add(0, owner.getBbHeight() * 0.35D, 0);
        Vec3 look = owner.getLookAngle().normalize();
        // The area scan covers 75% of the given radius, and the line scan covers the full range,
        // with at least 8 blocks in either case.
        int scanRadius = (int) Math.max(8.0D, aoe ? rangeOrRadius * 0.75D : rangeOrRadius);
        List<BlockPos> positions = aoe ? collectGroundDisk(level, owner.blockPosition(), scanRadius, max) : collectLineGround(level, owner.blockPosition(), look, rangeOrRadius, width, max);
        if (!grief) {
            PainSixPathsVfxPayload.send(level, origin, (float) Math.max(10.0D, aoe ? rangeOrRadius : Math.min(rangeOrRadius, 90.0D)), 6, (float) Math.max(1.0D, force), owner.getUUID().getLeastSignificantBits() ^ level.getGameTime() ^ 0x61A11A1L);
            return;
        }
        int made = 0;
        for (BlockPos pos : positions) {
            // made counts every valid block handled, including those where the per-position grief
            // check then refused to spawn an entity, so refused blocks still use up the budget.
            if (made >= max) break;
            BlockState state = level.getBlockState(pos);
            if (!validMovableState(level, pos, state)) continue;
            Vec3 from = Vec3.atCenterOf(pos);
            Vec3 rel = from.subtract(origin);
            double along = rel.dot(look);
            // Line mode keeps blocks from 2 blocks behind the origin up to the range, and no more
            // than 2.2 times the width away from the look axis.
            if (!aoe && (along < -2.0D || along > rangeOrRadius || rel.subtract(look.scale(along)).length() > width * 2.2D)) continue;
            // Area blocks fly straight outward from the origin; line blocks fly mostly along the
            // look direction with a 12% spread away from the origin.
            Vec3 dir = aoe ? rel : look.scale(1.0D).add(rel.normalize().scale(0.12D));
            // A block almost at the origin would have no usable direction, so it falls back to the
            // look vector.
            if (dir.lengthSqr() < 0.01D) dir = look;
            // A charge of 0 launches at 1.8 along the direction plus 0.55 upward; a charge of 1
            // launches at 4.8 plus 2.4 upward.
            Vec3 velocity = dir.normalize().scale(Mth.lerp(charge, 1.8D, 4.8D)).add(0, Mth.lerp(charge, 0.55D, 2.4D), 0);
            if (canSkillGrief(level, instance, owner, from)) {
                // FallingBlockEntity.fall takes the block out of the world and spawns a falling
                // entity with its state.
                FallingBlockEntity falling = FallingBlockEntity.fall(level, pos, state);
                falling.setDeltaMovement(velocity);
                falling.hurtMarked = true;
            }
            // Particles are sent for every third block to limit packet volume.
            if (made % 3 == 0) level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state), from.x, from.y, from.z, 10, 0.35D, 0.35D, 0.35D, 0.16D);
            made++;
        }
    }

    /**
     * Mirror of the push: blocks fly toward a point at 55% of the owner's height. Sphere mode
     * scans a disk of at most 72 blocks with a budget of 260, and line mode scans an 8-wide strip
     * with a budget of 160.
     */
    public static void pullUniversalBlocks(ServerLevel level, LivingEntity owner, ManasSkillInstance instance, Skill skill, double range, double force, boolean sphere) {
        boolean grief = canSkillGrief(level, instance, owner, owner.position());
        Vec3 anchor = owner.position().add(0, owner.getBbHeight() * 0.55D, 0);
        Vec3 look = owner.getLookAngle().normalize();
        int max = sphere ? 260 : 160;
        List<BlockPos> positions = sphere ? collectGroundDisk(level, owner.blockPosition(), (int) Math.min(72.0D, range), max) : collectLineGround(level, owner.blockPosition(), look, range, 8.0D, max);
        if (!grief) {
            PainSixPathsVfxPayload.send(level, anchor, (float) Math.max(10.0D, Math.min(110.0D, range)), sphere ? 7 : 7, (float) Math.max(1.0D, force), owner.getUUID().getMostSignificantBits() ^ level.getGameTime() ^ 0x71111L);
            return;
        }
        int made = 0;
        for (BlockPos pos : positions) {
            if (made >= max) break;
            BlockState state = level.getBlockState(pos);
            if (!validMovableState(level, pos, state)) continue;
            Vec3 from = Vec3.atCenterOf(pos);
            Vec3 to = anchor.subtract(from);
            // The sphere check is by true 3D distance to the anchor, which can reject blocks that
            // the flat disk scan accepted.
            if (to.lengthSqr() > range * range) continue;
            if (!sphere) {
                Vec3 rel = from.subtract(anchor);
                double along = rel.dot(look);
                double side = rel.subtract(look.scale(along)).length();
                // A line-mode block must lie between 1.5 blocks behind and the full range ahead,
                // and within 7.5 blocks of the look axis.
                if (along < -1.5D || along > range || side > 7.5D) continue;
            }
            // Speed is a quarter of the force with a floor of 0.7, so force 4 gives 1.0, plus a
            // fixed 0.25 upward so blocks clear the ground.
            Vec3 velocity = to.normalize().scale(Math.max(0.7D, force * 0.25D)).add(0.0D, 0.25D, 0.0D);
            if (canSkillGrief(level, instance, owner, from)) {
                FallingBlockEntity falling = FallingBlockEntity.fall(level, pos, state);
                falling.setDeltaMovement(velocity);
                falling.hurtMarked = true;
            }
            if (made % 4 == 0) level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state), from.x, from.y, from.z, 6, 0.25D, 0.25D, 0.25D, 0.10D);
            made++;
        }
    }

    /**
     * Crater power is 7 + 10·charge + 0.045·radius, kept between 8 and 22; charge 0.5 with radius
     * 40 gives 13.8. The explosion is centred 1 block below the owner and breaks blocks like TNT.
     */
    public static void carveAlmightyCrater(ServerLevel level, LivingEntity owner, ManasSkillInstance instance, Skill skill, double radius, double charge) {
        if (!canSkillGrief(level, instance, owner, owner.position())) return;
        float power = (float) Mth.clamp(7.0D + charge * 10.0D + radius * 0.045D, 8.0D, 22.0D);
        level.explode(owner, owner.getX(), owner.getY() - 1.0D, owner.getZ(), power, Level.ExplosionInteraction.TNT);
    }

    /**
     * Both the game rule and the pre-grief event must allow it; the event vetoes only with an
     * explicit false result, and any other result allows.
     */
    public static boolean canSkillGrief(ServerLevel level, ManasSkillInstance instance, LivingEntity owner, Vec3 pos) {
        if (!TensuraGameRules.canSkillGrief(level)) return false;
        return !TensuraSkillEvents.SKILL_GRIEF_PRE.invoker().grief(instance, level, owner, pos.x, pos.y, pos.z).isFalse();
    }

    /**
     * The client visual is kind 4, and the planet radius is at least 14 (configured radius ×
     * 1.55). Without griefing the radius is enlarged to at least 19.8, so configured radius 10
     * gives 15.5 with griefing and 22.475 without. Griefing is encoded by adding 10 to the phase
     * value.
     */
    private static void sendPlanet(ServerLevel level, Core core, float phase) {
        float baseRadius = Math.max(14.0F, (float) CONFIG.planetaryDevastationPlanetRadius.get().doubleValue() * 1.55F);
        float radius = core.grief ? baseRadius : Math.max(baseRadius * 1.45F, 19.8F);
        PainSixPathsVfxPayload.send(level, core.center, radius, 4, core.grief ? phase + 10.0F : phase, core.seed);
    }

    /**
     * Kind 5 ends the visual, using the base radius without the non-grief enlargement.
     */
    private static void sendPlanetStop(ServerLevel level, Core core) {
        PainSixPathsVfxPayload.send(level, core.center, Math.max(14.0F, (float) CONFIG.planetaryDevastationPlanetRadius.get().doubleValue() * 1.55F), 5, 0.0F, core.seed);
    }

    /**
     * The total carve budget is the larger of 9000 and ten times the configured block count. Each
     * scan carves 8 to 18 chunks, taken as half the configured blocks per scan, so 20 gives 10.
     * Each non-empty chunk becomes one gravity-free, no-physics falling entity launched at 1.2
     * toward the sphere. After that, moveRealPieces steers it to its slot.
     */
    private static void collectWorldChunks(ServerLevel level, LivingEntity owner, ManasSkillInstance instance, Core core) {
        if (!core.grief) return;
        int maxBlocks = Math.max(9000, CONFIG.planetaryDevastationMaxBlocks.get() * 10);
        if (core.removedBlocks >= maxBlocks || core.pieces.size() + core.settled.size() >= MAX_ACTIVE_REAL_CHUNKS) return;
        int radius = Math.max(72, CONFIG.planetaryDevastationBlockPullRadius.get() + 34);
        int chunksPerScan = Math.max(8, Math.min(18, Math.max(1, CONFIG.planetaryDevastationBlocksPerScan.get()) / 2));
        for (int i = 0; i < chunksPerScan && core.removedBlocks < maxBlocks && core.pieces.size() + core.settled.size() < MAX_ACTIVE_REAL_CHUNKS; i++) {
            BlockPos anchor = nextChunkAnchor(level, core, radius);
            if (anchor == null) break;
            ChunkData chunk = carveChunk(level, owner, instance, core, anchor, maxBlocks);
            // A chunk whose blocks were all refused or already claimed spawns nothing, but still
            // counts as one of this scan's attempts.
            if (chunk.entries.isEmpty()) continue;
            FallingBlockEntity falling = FallingBlockEntity.fall(level, anchor, chunk.visualState);
            falling.noPhysics = true;
            falling.setNoGravity(true);
            Vec3 anchorCenter = Vec3.atCenterOf(anchor);
            Vec3 startMotion = core.center.subtract(anchorCenter);
            // An anchor at the sphere's centre would normalize a zero vector, so it launches
            // straight up instead.
            if (startMotion.lengthSqr() < 0.001D) startMotion = new Vec3(0, 1, 0);
            falling.setDeltaMovement(startMotion.normalize().scale(1.20D));
            // Slots fill a sphere of at least 7 blocks. chunkIndex advances only for spawned
            // pieces, so slot positions depend only on the seed and the spawn order.
            double moonRadius = Math.max(7.0D, CONFIG.planetaryDevastationPlanetRadius.get() * 1.18D);
            Vec3 offset = sphereOffset(core.seed, core.chunkIndex++, moonRadius);
            core.pieces.add(new ChunkPiece(falling, chunk.visualState, chunk.entries, offset));
        }
    }

    /**
     * Carves a rough ellipsoid with random half-sizes of 3–6 blocks in x and z and 2–4 in y,
     * capped at 156 blocks per chunk and at the shared budget. With sx=sz=3, offsets (3,0,0) score
     * 1.0 and (3,0,1) score 1.11 and are kept, while (3,0,2) scores 1.44 and is skipped.
     */
    private static ChunkData carveChunk(ServerLevel level, LivingEntity owner, ManasSkillInstance instance, Core core, BlockPos anchor, int maxBlocks) {
        int sx = 3 + level.random.nextInt(4);
        int sy = 2 + level.random.nextInt(3);
        int sz = 3 + level.random.nextInt(4);
        List<BlockEntry> entries = new ArrayList<>();
        BlockState visual = level.getBlockState(anchor);
        if (!validMovableState(level, anchor, visual)) visual = Blocks.DIRT.defaultBlockState();
        for (BlockPos pos : BlockPos.betweenClosed(anchor.offset(-sx, -sy, -sz), anchor.offset(sx, sy, sz))) {
            if (core.removedBlocks >= maxBlocks || entries.size() >= 156) break;
            double shape = Math.pow((pos.getX() - anchor.getX()) / (double) Math.max(1, sx), 2.0D)
                    + Math.pow((pos.getY() - anchor.getY()) / (double) Math.max(1, sy), 2.0D)
                    + Math.pow((pos.getZ() - anchor.getZ()) / (double) Math.max(1, sz), 2.0D);
            if (shape > 1.22D) continue;
            // A position is claimed before the validity and grief checks, so each world position
            // is considered at most once per Core, even when it was rejected.
            if (!core.collected.add(pos.immutable())) continue;
            BlockState state = level.getBlockState(pos);
            if (!validMovableState(level, pos, state)) continue;
            if (!canSkillGrief(level, instance, owner, Vec3.atCenterOf(pos))) continue;
            // The chunk is drawn as the anchor's state if the anchor was taken, otherwise as its
            // first block.
            if (entries.isEmpty() || pos.equals(anchor)) visual = state;
            entries.add(new BlockEntry(relative(pos, anchor), state));
            // Flag 3 updates neighbours and sends the change to clients.
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            core.removedBlocks++;
        }
        return new ChunkData(visual, entries);
    }

    /**
     * Offset of pos from the chunk anchor, stored per block so the chunk can be rebuilt around any
     * base position.
     */
    private static BlockPos relative(BlockPos pos, BlockPos anchor) {
        return new BlockPos(pos.getX() - anchor.getX(), pos.getY() - anchor.getY(), pos.getZ() - anchor.getZ());
    }

    /**
     * Walks a golden-angle spiral around the owner's ground position. The distance is sqrt((n mod
     * r²)/r²)·r, so with r=72, n=1296 lies 36 blocks out, and the pattern restarts after r² steps.
     * The start height is random between −18 and +17 around the ground for r=72, and each column
     * is searched from 10 above down to 18 below it. Every attempt advances the shared cursor, and
     * null after 160 failed attempts ends the current scan.
     */
    private static BlockPos nextChunkAnchor(ServerLevel level, Core core, int radius) {
        BlockPos center = core.groundCenter;
        for (int attempt = 0; attempt < 160; attempt++) {
            int n = core.scanCursor++;
            double angle = n * 2.399963229728653D;
            double dist = Math.sqrt((n % Math.max(1, radius * radius)) / (double) Math.max(1, radius * radius)) * radius;
            int x = center.getX() + Mth.floor(Math.cos(angle) * dist);
            int z = center.getZ() + Mth.floor(Math.sin(angle) * dist);
            int yBase = center.getY() + level.random.nextInt(Math.max(12, radius / 2)) - Math.max(6, radius / 4);
            for (int dy = 10; dy >= -18; dy--) {
                BlockPos pos = new BlockPos(x, yBase + dy, z);
                if (core.collected.contains(pos)) continue;
                BlockState state = level.getBlockState(pos);
                if (validMovableState(level, pos, state)) return pos.immutable();
            }
        }
        return null;
    }

    /**
     * Removes pieces whose entities are gone, then steers each live piece toward centre + offset.
     * While gathering, speed is 0.18 × distance, kept between 0.70 and 3.15 (10 blocks gives 1.8),
     * with 48% of the previous motion kept and a cap of 4.35. While dropping, speed is a fixed
     * 2.45, with 34% kept and a cap of 5.1, so pieces keep up with the falling sphere.
     */
    private static void moveRealPieces(ServerLevel level, Core core, boolean dropping) {
        Iterator<ChunkPiece> iterator = core.pieces.iterator();
        while (iterator.hasNext()) {
            ChunkPiece piece = iterator.next();
            FallingBlockEntity falling = piece.entity;
            if (falling == null || falling.isRemoved()) {
                iterator.remove();
                continue;
            }
            falling.noPhysics = true;
            falling.setNoGravity(true);
            Vec3 target = core.center.add(piece.offset);
            Vec3 to = target.subtract(falling.position());
            double distance = to.length();

            // While the moon is feeding, a chunk that reaches its slot is placed
            // as real blocks on the moon instead of staying an entity.
            if (!dropping && core.phase == 1 && distance <= 0.95D && settleChunk(level, core, piece, BlockPos.containing(target))) {
                falling.discard();
                iterator.remove();
                continue;
            }

            // Within 0.05 blocks the motion is zeroed so the entity rests in its slot instead of
            // oscillating.
            if (distance > 0.05D) {
                double speed = dropping ? 2.45D : Mth.clamp(distance * 0.18D, 0.70D, 3.15D);
                Vec3 motion = falling.getDeltaMovement().scale(dropping ? 0.34D : 0.48D).add(to.normalize().scale(speed));
                double cap = dropping ? 5.1D : 4.35D;
                if (motion.length() > cap) motion = motion.normalize().scale(cap);
                falling.setDeltaMovement(motion);
            } else {
                falling.setDeltaMovement(Vec3.ZERO);
            }
            // hurtMarked forces the new motion to be sent to clients this tick.
            falling.hurtMarked = true;
        }
    }

    /**
     * Rebuilds the chunk's blocks around base, skipping positions already claimed by another
     * settled chunk or occupied by a non-replaceable block. A position is claimed even when it is
     * then skipped. Returning false leaves the piece flying as an entity.
     */
    private static boolean settleChunk(ServerLevel level, Core core, ChunkPiece piece, BlockPos base) {
        List<BlockPos> placedPositions = new ArrayList<>();
        for (BlockEntry entry : piece.entries) {
            BlockPos pos = base.offset(entry.relative);
            if (!core.settledPositions.add(pos)) continue;
            if (!level.getBlockState(pos).canBeReplaced()) continue;
            level.setBlock(pos, entry.state, 3);
            placedPositions.add(pos.immutable());
        }
        if (placedPositions.isEmpty()) return false;
        core.settled.add(new SettledChunk(placedPositions, piece.entries, piece.offset, piece.visualState));
        return true;
    }

    private static void releaseSettledMoon(ServerLevel level, Core core) {
        // Without griefing no blocks were ever placed, so there is nothing to release.
        if (!core.grief || core.settled.isEmpty()) return;
        for (SettledChunk settled : core.settled) {
            // One entity per settled chunk, spawned at the average of its placed positions and
            // moving slightly downward. It keeps its original offset so the homing code treats it
            // like any other piece.
            BlockPos base = settledBase(settled);
            BlockState visual = settled.visualState;
            if (visual == null || visual.isAir()) visual = Blocks.DIRT.defaultBlockState();
            for (BlockPos pos : settled.positions) {
                if (!level.getBlockState(pos).isAir()) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            }
            FallingBlockEntity falling = FallingBlockEntity.fall(level, base, visual);
            falling.noPhysics = true;
            falling.setNoGravity(true);
            falling.setDeltaMovement(new Vec3(0, -0.28D, 0));
            core.pieces.add(new ChunkPiece(falling, visual, settled.entries, settled.offset));
        }
        core.settled.clear();
        core.settledPositions.clear();
    }

    /**
     * Integer mean of the positions: (0,0,0), (1,0,0) and (3,2,0) sum to (4,2,0), and dividing by
     * 3 gives (1,0,0), with the division truncated toward zero.
     */
    private static BlockPos settledBase(SettledChunk settled) {
        if (settled.positions.isEmpty()) return BlockPos.ZERO;
        long x = 0L;
        long y = 0L;
        long z = 0L;
        for (BlockPos pos : settled.positions) {
            x += pos.getX();
            y += pos.getY();
            z += pos.getZ();
        }
        int size = Math.max(1, settled.positions.size());
        return new BlockPos((int) (x / size), (int) (y / size), (int) (z / size));
    }

    /**
     * Called at impact to turn everything gathered into real blocks. Settled chunks are rewritten
     * where their positions are air or replaceable. Each live piece is then built around its slot
     * at the current centre and its entity discarded, with a shared set so no position is written
     * twice.
     */
    private static void placeRealPlanet(ServerLevel level, Core core) {
        if (!core.grief) return;
        Set<BlockPos> placed = new HashSet<>();
        for (SettledChunk settled : core.settled) {
            // positions and entries are paired by index, and only up to the shorter list.
            for (int i = 0; i < settled.positions.size() && i < settled.entries.size(); i++) {
                BlockPos pos = settled.positions.get(i);
                if (!placed.add(pos)) continue;
                if (level.getBlockState(pos).isAir() || level.getBlockState(pos).canBeReplaced()) level.setBlock(pos, settled.entries.get(i).state, 3);
            }
        }
        for (ChunkPiece piece : core.pieces) {
            if (piece.entity == null || piece.entity.isRemoved()) continue;
            BlockPos base = BlockPos.containing(core.center.add(piece.offset));
            for (BlockEntry entry : piece.entries) {
                BlockPos pos = base.offset(entry.relative);
                if (!placed.add(pos)) continue;
                if (!level.getBlockState(pos).canBeReplaced()) continue;
                level.setBlock(pos, entry.state, 3);
            }
            piece.entity.discard();
        }
        core.pieces.clear();
        core.settled.clear();
        core.settledPositions.clear();
    }

    /**
     * Removes only the flying entities; blocks already settled in the world stay where they are,
     * and the bookkeeping lists are cleared.
     */
    private static void discardPieces(Core core) {
        for (ChunkPiece piece : core.pieces) {
            if (piece.entity != null) piece.entity.discard();
        }
        core.pieces.clear();
        core.settled.clear();
        core.settledPositions.clear();
    }

    /**
     * Candidates come from a cube around the centre and are then filtered to a sphere. The owner,
     * display and falling-block entities, and invulnerable players are excluded. Outside the moon
     * radius, speed is 0.10 + n²·max(0.65, force) with n = 1 − distance/radius. With radius 80,
     * distance 40 and force 7 this is 0.1 + 0.25·7 = 1.85, which is the cap for non-projectiles;
     * projectiles are capped at 4.0.
     */
    private static void pullEntities(ServerLevel level, LivingEntity owner, Core core, double radius, double force) {
        AABB box = new AABB(core.center, core.center).inflate(radius);
        DamageSource source = TensuraDamageTypes.getEntityDamageSource(level, TensuraDamageTypes.GRAVITY_PRESS, owner);
        double moonRadius = Math.max(5.0D, CONFIG.planetaryDevastationPlanetRadius.get() * 1.2D);
        for (Entity entity : level.getEntities((Entity) null, box, target -> target != owner && target.isAlive() && !(target instanceof Display) && !(target instanceof FallingBlockEntity))) {
            if (entity instanceof Player player && player.getAbilities().invulnerable) continue;
            Vec3 targetCenter = entity.position().add(0.0D, entity.getBbHeight() * 0.5D, 0.0D);
            Vec3 toCenter = core.center.subtract(targetCenter);
            double distance = Math.max(0.001D, toCenter.length());
            if (distance > radius) continue;
            Vec3 direction = toCenter.normalize();
            double normalized = 1.0D - distance / radius;

            // Outside the moon the pull grows smoothly towards the center; inside the
            // moon radius entities are slowed and held close to the surface.
            if (distance <= moonRadius) {
                double desiredSpeed = Mth.clamp(distance * 0.10D, 0.05D, 0.55D);
                entity.setDeltaMovement(entity.getDeltaMovement().scale(0.35D).add(direction.scale(desiredSpeed)));
            } else {
                double desiredSpeed = 0.10D + normalized * normalized * Math.max(0.65D, force);
                desiredSpeed = Mth.clamp(desiredSpeed, 0.10D, entity instanceof Projectile ? 4.0D : 1.85D);
                entity.setDeltaMovement(entity.getDeltaMovement().scale(0.55D).add(direction.scale(desiredSpeed)));
            }

            // Clearing fall distance keeps entities that are thrown around from taking fall damage
            // when they land.
            entity.fallDistance = 0.0F;
            entity.hurtMarked = true;
            entity.hasImpulse = true;
            if (entity instanceof Projectile projectile) projectile.hasImpulse = true;
            // Damage falls only on ticks where the entity's own tickCount is a multiple of the
            // interval (at least 8), and only within 2 blocks of the moon radius. Invulnerability
            // frames are cleared before and after the hit so this hit lands and does not block
            // other damage.
            if (entity instanceof LivingEntity living && (distance <= moonRadius + 2.0D && living.tickCount % Math.max(8, CONFIG.planetaryDevastationEntityDamageIntervalTicks.get()) == 0)) {
                living.invulnerableTime = 0;
                living.hurt(source, CONFIG.planetaryDevastationPullDamage.get().floatValue());
                living.invulnerableTime = 0;
                living.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.BURDEN), 80, 1, true, false, true));
            }
        }
    }

    /**
     * The real planet blocks are placed first, then targets take damage. Damage is the target's
     * max health × ratio, kept between 1.35 × the impact damage and 1.35 × the max impact damage.
     * With impact 20, max 60, ratio 0.3 and max health 100, that is min(81, max(27, 30)) = 30,
     * scaled by the falloff multiplier. The multiplier is 1 at the centre and 0.5 at half the
     * radius unless the configured minimum is higher.
     */
    private static void detonate(ServerLevel level, LivingEntity owner, ManasSkillInstance instance, Core core) {
        placeRealPlanet(level, core);
        double radius = Math.max(32.0D, CONFIG.planetaryDevastationExplosionRadius.get() * 1.45D);
        AABB box = new AABB(core.center, core.center).inflate(radius);
        DamageSource source = TensuraDamageTypes.getEntityDamageSource(level, TensuraDamageTypes.GRAVITY_PRESS, owner);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box, target -> target != owner && target.isAlive())) {
            double distance = target.position().distanceTo(core.center);
            if (distance > radius) continue;
            double multiplier = Math.max(CONFIG.planetaryDevastationMinFalloff.get(), 1.0D - (distance / radius));

            // A portion of the target's max HP, kept between the impact damage and the max impact cap.
            double health = target.getMaxHealth() * CONFIG.planetaryDevastationHealthDamageRatio.get();
            double damage = Math.min(CONFIG.planetaryDevastationMaxImpactDamage.get() * 1.35D, Math.max(CONFIG.planetaryDevastationImpactDamage.get() * 1.35D, health));
            target.invulnerableTime = 0;
            target.hurt(source, (float) (damage * multiplier));
            target.invulnerableTime = 0;
            Vec3 away = target.position().subtract(core.center);
            // A target at the exact centre would have no outward direction, so it is knocked
            // straight up.
            if (away.lengthSqr() < 0.01D) away = new Vec3(0, 1, 0);
            target.setDeltaMovement(away.normalize().scale(CONFIG.planetaryDevastationImpactKnockback.get() + multiplier * 4.5D).add(0, CONFIG.planetaryDevastationImpactLift.get() + multiplier * 2.2D, 0));
            target.hurtMarked = true;
            target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY), CONFIG.planetaryDevastationDebuffTicks.get(), CONFIG.planetaryDevastationFragilityAmplifier.get(), true, false, true));
        }
        // Without griefing the explosions still hurt entities but break no blocks.
        Level.ExplosionInteraction interaction = core.grief ? Level.ExplosionInteraction.TNT : Level.ExplosionInteraction.NONE;
        // Main explosion power is 4.15 × config, kept between 18 and 42; a config value of 6 gives
        // 24.9.
        float power = (float) Math.min(42.0D, Math.max(18.0D, CONFIG.planetaryDevastationExplosionPower.get() * 4.15D));
        level.explode(owner, core.center.x, core.center.y, core.center.z, power, interaction);

        // When blocks can be destroyed, remove breakable blocks inside the meteor volume
        // and set off a ring of surrounding explosions to carve the terrain.
        if (core.grief) {
            vaporizeMeteorBlocks(level, owner, instance, core, Math.max(18, (int) Math.ceil(CONFIG.planetaryDevastationPlanetRadius.get() * 2.4D)));
            double ring = Math.max(12.0D, CONFIG.planetaryDevastationPlanetRadius.get() * 2.05D);
            for (int i = 0; i < 10; i++) {
                double a = Math.PI * 2.0D * i / 10.0D;
                // Ten equal-angle blasts on a ring at least 12 blocks out, 1.5 below the centre,
                // each at least power 10 or 52% of the main power.
                level.explode(owner, core.center.x + Math.cos(a) * ring, core.center.y - 1.5D, core.center.z + Math.sin(a) * ring, Math.max(10.0F, power * 0.52F), interaction);
            }
            for (int i = 0; i < 6; i++) {
                double a = Math.PI * 2.0D * (i + 0.5D) / 6.0D;
                // Six inner blasts at 55% of the ring radius, offset half a step from each other
                // and alternating 7 above and 7 below the centre.
                level.explode(owner, core.center.x + Math.cos(a) * ring * 0.55D, core.center.y + (i % 2 == 0 ? 7.0D : -7.0D), core.center.z + Math.sin(a) * ring * 0.55D, Math.max(8.0F, power * 0.38F), interaction);
            }
        }
        level.playSound(null, core.center.x, core.center.y, core.center.z, SoundEvents.GENERIC_EXPLODE, SoundSource.PLAYERS, 4.4F, 0.34F);
        sendPlanetStop(level, core);
        // Removed last, after every effect that reads the Core, so that serverTick has no entry
        // left for this owner.
        CORES.remove(owner.getUUID());
        instance.getOrCreateTag().putBoolean("PlanetaryDevastationActive", false);
        instance.markDirty();
    }

    /**
     * Visits the full cube of side 2r+1 and keeps only block centres inside the sphere, so r=18
     * checks 50,653 positions. Unbreakable, air, fluid and grief-refused blocks are left in place.
     */
    private static void vaporizeMeteorBlocks(ServerLevel level, LivingEntity owner, ManasSkillInstance instance, Core core, int radius) {
        BlockPos center = BlockPos.containing(core.center);
        int radiusSqr = radius * radius;
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-radius, -radius, -radius), center.offset(radius, radius, radius))) {
            if (pos.distToCenterSqr(core.center.x, core.center.y, core.center.z) > radiusSqr) continue;
            BlockState state = level.getBlockState(pos);
            if (!validMovableState(level, pos, state)) continue;
            if (!canSkillGrief(level, instance, owner, Vec3.atCenterOf(pos))) continue;
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    /**
     * Samples a flat strip along the horizontal look direction, falling back to +z when looking
     * straight up or down. Steps are about 2 blocks apart, with at least 8 steps. With range 20
     * and width 3 there are 10 steps with 7 side samples each. For each sample, the first movable
     * block from 3 above to 7 below the origin height that has air above it is kept. Collection
     * stops at 5 × max positions, and the result is ordered nearest first.
     */
    private static List<BlockPos> collectLineGround(ServerLevel level, BlockPos origin, Vec3 look, double range, double width, int max) {
        Set<BlockPos> set = new LinkedHashSet<>();
        Vec3 flat = new Vec3(look.x, 0.0D, look.z);
        if (flat.lengthSqr() < 0.001D) flat = new Vec3(0, 0, 1);
        flat = flat.normalize();
        Vec3 side = new Vec3(-flat.z, 0.0D, flat.x);
        int steps = Math.max(8, (int) (range / 2.0D));
        int half = Math.max(2, (int) Math.ceil(width));
        for (int i = 1; i <= steps && set.size() < max * 5; i++) {
            double d = range * i / steps;
            Vec3 lineCenter = Vec3.atCenterOf(origin).add(flat.scale(d));
            for (int sx = -half; sx <= half && set.size() < max * 5; sx++) {
                Vec3 sample = lineCenter.add(side.scale(sx));
                BlockPos base = BlockPos.containing(sample.x, origin.getY(), sample.z);
                for (int y = 3; y >= -7; y--) {
                    BlockPos pos = base.offset(0, y, 0);
                    if (validMovableState(level, pos, level.getBlockState(pos)) && level.getBlockState(pos.above()).isAir()) {
                        set.add(pos.immutable());
                        break;
                    }
                }
            }
        }
        List<BlockPos> positions = new ArrayList<>(set);
        positions.sort(Comparator.comparingDouble(pos -> pos.distSqr(origin)));
        return positions;
    }

    /**
     * Scans a cylinder from 4 below to 2 above the origin. The distance uses each block's own y,
     * so it is purely horizontal. Only exposed movable blocks are kept, nearest first, trimmed to
     * 4 × max.
     */
    private static List<BlockPos> collectGroundDisk(ServerLevel level, BlockPos origin, int radius, int max) {
        List<BlockPos> positions = new ArrayList<>();
        for (BlockPos pos : BlockPos.betweenClosed(origin.offset(-radius, -4, -radius), origin.offset(radius, 2, radius))) {
            double dist = Math.sqrt(pos.distToCenterSqr(origin.getX() + 0.5D, pos.getY() + 0.5D, origin.getZ() + 0.5D));
            if (dist > radius) continue;
            if (!validMovableState(level, pos, level.getBlockState(pos))) continue;
            if (!level.getBlockState(pos.above()).isAir()) continue;
            positions.add(pos.immutable());
        }
        positions.sort(Comparator.comparingDouble(pos -> pos.distSqr(origin)));
        if (positions.size() > max * 4) positions.subList(max * 4, positions.size()).clear();
        return positions;
    }

    private static boolean validMovableState(ServerLevel level, BlockPos pos, BlockState state) {
        // Rejects air, any block carrying fluid (including waterlogged blocks), and blocks with
        // negative destroy speed, which is how unbreakable blocks report themselves.
        return !state.isAir() && state.getFluidState().getType() == Fluids.EMPTY && state.getDestroySpeed(level, pos) >= 0.0F;
    }

    /**
     * u is the uniform cosine of the polar angle and d its sine, so directions are spread evenly
     * over the sphere. The cube root gives a spread that is uniform by volume, and the 0.08 floor
     * keeps every slot at least about 43% of the radius out, so radius 10 with a hash of 0 gives
     * about 4.31.
     */
    private static Vec3 sphereOffset(long seed, int index, double radius) {
        double u = hash(seed, index + 1000) * 2.0D - 1.0D;
        double a = hash(seed, index + 2000) * Math.PI * 2.0D;
        double d = Math.sqrt(Math.max(0.0D, 1.0D - u * u));
        double fill = Math.cbrt(0.08D + hash(seed, index + 3000) * 0.92D);
        double r = radius * fill;
        return new Vec3(Math.cos(a) * d * r, u * r, Math.sin(a) * d * r);
    }

    /**
     * Mixes seed and index with xor-shifts and 64-bit multiplies, then maps the low 24 bits to a
     * value in [0, 1]. sphereOffset calls it with the index shifted by 1000, 2000 or 3000 so its
     * three values are independent.
     */
    private static double hash(long seed, int index) {
        long value = seed ^ (index * 341873128712L);
        value ^= value >>> 33;
        value *= -49064778989728563L;
        value ^= value >>> 33;
        value *= -4265267296055464877L;
        value ^= value >>> 33;
        return (value & 0xFFFFFFL) / 16777215.0D;
    }

    /**
     * Result of one carve: the state used to draw the flying entity and the blocks removed, with
     * offsets relative to the anchor.
     */
    private static final class ChunkData {
        final BlockState visualState;
        final List<BlockEntry> entries;
        ChunkData(BlockState visualState, List<BlockEntry> entries) { this.visualState = visualState; this.entries = entries; }
    }

    private static final class BlockEntry {
        final BlockPos relative;
        final BlockState state;
        BlockEntry(BlockPos relative, BlockState state) { this.relative = relative; this.state = state; }
    }

    /**
     * positions holds only the blocks actually placed, so it can be shorter than entries; both
     * lists are copied so later changes to the source lists do not affect it.
     */
    private static final class SettledChunk {
        final List<BlockPos> positions;
        final List<BlockEntry> entries;
        final Vec3 offset;
        final BlockState visualState;
        SettledChunk(List<BlockPos> positions, List<BlockEntry> entries, Vec3 offset, BlockState visualState) {
            this.positions = new ArrayList<>(positions);
            this.entries = new ArrayList<>(entries);
            this.offset = offset;
            this.visualState = visualState;
        }
    }

    /**
     * One flying chunk: the entity, its payload copied from the carve, and its fixed slot offset
     * from the sphere's centre.
     */
    private static final class ChunkPiece {
        final FallingBlockEntity entity;
        final BlockState visualState;
        final List<BlockEntry> entries;
        final Vec3 offset;
        ChunkPiece(FallingBlockEntity entity, BlockState visualState, List<BlockEntry> entries, Vec3 offset) {
            this.entity = entity;
            this.visualState = visualState;
            this.entries = new ArrayList<>(entries);
            this.offset = offset;
        }
    }

    /**
     * All state of one owner's effect. The final fields are fixed at start, and the mutable ones
     * are changed only by the tick, drop and carve methods.
     */
    private static final class Core {
        final UUID owner;
        final String dimension;
        final Vec3 start;
        final Vec3 sky;
        final BlockPos groundCenter;
        final long seed;
        final ManasSkillInstance instance;
        final Skill skill;
        /**
         * Every world position the carver has ever considered, accepted or not, so no position is
         * carved twice.
         */
        final Set<BlockPos> collected = new HashSet<>();
        final List<ChunkPiece> pieces = new ArrayList<>();

        final List<SettledChunk> settled = new ArrayList<>();
        /**
         * World positions claimed by settled chunks; cleared whenever settled blocks are released
         * or discarded.
         */
        final Set<BlockPos> settledPositions = new HashSet<>();
        Vec3 center;
        boolean grief;
        int age;
        /**
         * 0 flight, 1 feeding, 3 waiting for drop, 2 dropping.
         */
        int phase;
        int dropAge;
        /**
         * −1 means feeding has not started yet.
         */
        int holdStartAge = -1;
        double dropY;
        /**
         * Position on the anchor spiral; it only increases, so the search keeps moving outward and
         * restarts its pattern after r² steps.
         */
        int scanCursor;
        int removedBlocks;
        int chunkIndex;
        /**
         * Game time of the last processed tick; −1 lets the very first tick through.
         */
        long lastTick = -1L;
        Core(UUID owner, String dimension, Vec3 start, Vec3 sky, BlockPos groundCenter, long seed, ManasSkillInstance instance, Skill skill) {
            this.owner = owner;
            this.dimension = dimension;
            this.start = start;
            this.sky = sky;
            this.groundCenter = groundCenter;
            this.seed = seed;
            this.instance = instance;
            this.skill = skill;
            this.center = start;
        }
    }
}
