/*
 * Runs a timed, invulnerable cutscene between phases of the Avalon Novari boss. Each server tick
 * it advances a synced age, holds itself at a position lifted along a phase-specific curve above
 * the spot where it first ticked, fills a boss bar, and emits particles and sounds. On its first
 * server tick it sends a phase VFX payload and a chat line to nearby players. When the age reaches
 * the phase duration, it spawns an AvalonNovariEntity at its current position for the next phase,
 * hands over the target, clears the bar and discards itself. Age, phase, anchor and flags are
 * saved so a reload resumes the transition.
 */
package com.github.prinevo.moreskills.world.entity;

import com.github.prinevo.moreskills.net.msg.AvalonNovariPhaseVfxPayload;
import com.github.prinevo.moreskills.registry.entity.ModEntityTypes;
import com.github.prinevo.moreskills.world.entity.avalon.AvalonNovariPhaseData;

import dev.architectury.networking.NetworkManager;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class AvalonNovariTransitionEntity extends PathfinderMob {
    /**
     * Ticks elapsed since the transition started; kept in synced data so clients can read it.
     */
    private static final EntityDataAccessor<Integer> DATA_AGE = SynchedEntityData.defineId(AvalonNovariTransitionEntity.class, EntityDataSerializers.INT);
    /**
     * Phase the spawned boss will start in; defaults to 2 until setup or loading changes it.
     */
    private static final EntityDataAccessor<Integer> DATA_NEXT_PHASE = SynchedEntityData.defineId(AvalonNovariTransitionEntity.class, EntityDataSerializers.INT);

    /**
     * Shown to each player tracking this entity; its name and colour come from the phase data.
     */
    private final ServerBossEvent bossEvent = new ServerBossEvent(Component.literal("Avalon Novari Transition"), BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);
    /**
     * UUID of the entity the next boss should attack, resolved in spawnNext.
     */
    private UUID targetId;
    private UUID previousBossId;
    /**
     * Anchor position, captured on the first server tick and saved, so the rise is always measured
     * from the same spot after a reload.
     */
    private double startX;
    private double startY;
    private double startZ;
    private boolean captured;
    /**
     * Guards the opening payload and chat line so they fire once; persisted so a reload does not
     * replay them.
     */
    private boolean sentVfx;

    public AvalonNovariTransitionEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.bossEvent.setDarkenScreen(true);
        this.bossEvent.setPlayBossMusic(true);
        this.setPersistenceRequired();
        this.setNoGravity(true);
        this.xpReward = 0;
    }

    /**
     * Huge health and armor plus zero speed keep it effectively unkillable and stationary.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 100000.0)
                .add(Attributes.ARMOR, 255.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.0)
                .add(Attributes.FOLLOW_RANGE, 192.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_AGE, 0);
        builder.define(DATA_NEXT_PHASE, 2);
    }

    /**
     * Clamps the phase into 2..maxPhase, so for example a nextPhase of 1 is stored as 2.
     */
    public void setup(int nextPhase, UUID targetId, UUID previousBossId) {
        this.entityData.set(DATA_NEXT_PHASE, Mth.clamp(nextPhase, 2, AvalonNovariPhaseData.maxPhase()));
        this.targetId = targetId;
        this.previousBossId = previousBossId;
        this.bossEvent.setName(Component.literal("Seal Transition: ").append(AvalonNovariPhaseData.name(nextPhase)));
        this.bossEvent.setColor(AvalonNovariPhaseData.barColor(nextPhase));
    }

    public int getAge() {
        return this.entityData.get(DATA_AGE);
    }

    public int getNextPhase() {
        return this.entityData.get(DATA_NEXT_PHASE);
    }

    /**
     * Length in ticks per phase; phase 2 and any unlisted phase use 180 ticks.
     */
    public int duration() {
        return switch (this.getNextPhase()) {
            case 3 -> 260;
            case 4 -> 240;
            case 5 -> 300;
            default -> 180;
        };
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        compound.putInt("Age", this.getAge());
        compound.putInt("NextPhase", this.getNextPhase());
        compound.putBoolean("Captured", this.captured);
        compound.putDouble("StartX", this.startX);
        compound.putDouble("StartY", this.startY);
        compound.putDouble("StartZ", this.startZ);
        compound.putBoolean("SentVfx", this.sentVfx);
        if (this.targetId != null) {
            compound.putUUID("Target", this.targetId);
        }
        if (this.previousBossId != null) {
            compound.putUUID("PreviousBoss", this.previousBossId);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        this.entityData.set(DATA_AGE, compound.getInt("Age"));
        // A missing tag reads as 0, so zero or negative falls back to phase 2; the value is not
        // clamped here.
        this.entityData.set(DATA_NEXT_PHASE, compound.getInt("NextPhase") <= 0 ? 2 : compound.getInt("NextPhase"));
        this.captured = compound.getBoolean("Captured");
        this.startX = compound.getDouble("StartX");
        this.startY = compound.getDouble("StartY");
        this.startZ = compound.getDouble("StartZ");
        this.sentVfx = compound.getBoolean("SentVfx");
        if (compound.contains("Target")) {
            this.targetId = compound.getUUID("Target");
        }
        if (compound.contains("PreviousBoss")) {
            this.previousBossId = compound.getUUID("PreviousBoss");
        }
        // The boss bar is not part of the save data, so its name and colour are rebuilt from the
        // loaded phase.
        this.bossEvent.setName(Component.literal("Seal Transition: ").append(AvalonNovariPhaseData.name(this.getNextPhase())));
        this.bossEvent.setColor(AvalonNovariPhaseData.barColor(this.getNextPhase()));
    }

    /**
     * Together with isInvulnerableTo and canBeAffected, this blocks all damage and effects.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean canBeAffected(MobEffectInstance effectInstance) {
        return false;
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        return true;
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    @Override
    protected void registerGoals() {
    }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        // Players are added to the bar as they begin tracking and removed when they stop.
        super.startSeenByPlayer(player);
        this.bossEvent.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        this.bossEvent.removePlayer(player);
    }

    @Override
    public void tick() {
        super.tick();
        this.forcePose();
        // Clients only hold the entity still; all timing and spawning happen on the server.
        if (this.level().isClientSide()) {
            this.setNoGravity(true);
            this.setDeltaMovement(Vec3.ZERO);
            return;
        }

        // The anchor is taken from wherever the entity was placed when it first ticks on the
        // server.
        if (!this.captured) {
            this.captured = true;
            this.startX = this.getX();
            this.startY = this.getY();
            this.startZ = this.getZ();
        }

        int age = this.getAge() + 1;
        this.entityData.set(DATA_AGE, age);
        // Example: in phase 3 (duration 260), age 130 gives progress 0.5.
        float progress = Mth.clamp((float) age / (float) this.duration(), 0.0F, 1.0F);
        this.bossEvent.setProgress(progress);

        // Health is refilled every tick as an extra guard alongside the invulnerability overrides.
        this.setHealth(this.getMaxHealth());
        this.setNoGravity(true);
        this.setDeltaMovement(Vec3.ZERO);
        this.navigation.stop();
        // The position is set absolutely from the anchor each tick, so the offset never
        // accumulates.
        this.setPos(this.startX, this.startY + rise(progress), this.startZ);

        if (!this.sentVfx) {
            this.sentVfx = true;
            this.sendVfx((ServerLevel) this.level());
            this.speakStart((ServerLevel) this.level());
        }
        this.tickServerVfx((ServerLevel) this.level(), age, progress);

        // spawnNext discards this entity, so the handoff happens only once.
        if (age >= this.duration()) {
            this.spawnNext((ServerLevel) this.level());
        }
    }

    /**
     * Phase 3 lies the model down in a sleeping pose at its own block; head and body always face
     * its yaw.
     */
    private void forcePose() {
        if (this.getNextPhase() == 3) {
            this.setPose(Pose.SLEEPING);
            this.setSleepingPos(this.blockPosition());
        } else {
            this.setPose(Pose.STANDING);
        }
        this.setYHeadRot(this.getYRot());
        this.setYBodyRot(this.getYRot());
    }

    private double rise(float progress) {
        // Smoothstep easing of the transition progress
        float eased = progress * progress * (3.0F - 2.0F * progress);
        // Example: at progress 0.5, eased is 0.5, so phase 4 rises 2.5 blocks. Phase 2 instead
        // follows a sine arc that peaks at 2 blocks halfway and returns to the anchor height at
        // the end.
        return switch (this.getNextPhase()) {
            case 2 -> Math.sin(progress * Math.PI) * 2.0;
            case 3 -> eased * 1.5;
            case 4 -> eased * 5.0;
            case 5 -> eased * 8.0;
            default -> eased * 2.0;
        };
    }

    /**
     * The payload carries this entity's id, phase, position, duration and a random seed. The
     * squared-distance check limits it to players within 220 blocks.
     */
    private void sendVfx(ServerLevel level) {
        AvalonNovariPhaseVfxPayload payload = new AvalonNovariPhaseVfxPayload(
                this.getId(), this.getNextPhase(), this.getX(), this.getY(), this.getZ(), this.duration(), this.getRandom().nextInt()
        );
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(this) <= 220.0 * 220.0) {
                NetworkManager.sendToPlayer(player, payload);
            }
        }
    }

    /**
     * Chat reaches players within 180 blocks; any phase without its own line sends an empty
     * component.
     */
    private void speakStart(ServerLevel level) {
        Component line = switch (this.getNextPhase()) {
            case 2 -> Component.literal("<Avalon> The seal is slipping...").withStyle(ChatFormatting.DARK_PURPLE);
            case 3 -> Component.literal("<Novari> Avalon is no more.").withStyle(ChatFormatting.GOLD);
            case 4 -> Component.literal("<Novari> The crown opens. The phenomena kneel.").withStyle(ChatFormatting.YELLOW);
            case 5 -> Component.literal("<Novari> Endless Desire consumes the vessel.").withStyle(ChatFormatting.LIGHT_PURPLE);
            default -> Component.empty();
        };

        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(this) <= 180.0 * 180.0) {
                player.sendSystemMessage(line);
            }
        }
    }

    private void tickServerVfx(ServerLevel level, int age, float progress) {
        double x = this.getX();
        // Effects are centred at mid-height of the bounding box.
        double y = this.getY() + this.getBbHeight() * 0.5;
        double z = this.getZ();

        // Bursts fire every 5 ticks and grow with phase and progress. Example: phase 3 sends 42
        // portal and 58 ash particles, with the spread widening as progress rises.
        if (age % 5 == 0) {
            level.sendParticles(ParticleTypes.REVERSE_PORTAL,
                    x, y + progress * 3.0, z,
                    18 + this.getNextPhase() * 8,
                    1.2 + progress * 6.0,
                    1.0 + progress * 4.0,
                    1.2 + progress * 6.0,
                    0.24 + progress * 0.32);
            level.sendParticles(ParticleTypes.WHITE_ASH,
                    x, y + progress * 2.0, z,
                    28 + this.getNextPhase() * 10,
                    1.4 + progress * 8.0,
                    1.0 + progress * 5.0,
                    1.4 + progress * 8.0,
                    0.12 + progress * 0.22);
        }

        // Three sound cues: tick 20, the midpoint, and 30 ticks before the end. With a duration of
        // 180 these fall on ticks 20, 90 and 150. The pitch rises with progress.
        if (age == 20 || age == this.duration() / 2 || age == this.duration() - 30) {
            level.playSound(null, this.blockPosition(), SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(),
                    SoundSource.HOSTILE, 5.0F, 0.18F + progress * 0.30F);
            level.sendParticles(ParticleTypes.FLASH, x, y + 1.0, z, 5, 0.4, 0.4, 0.4, 0.0);
        }
    }

    /**
     * The boss appears at the current, already risen position with this entity's yaw. If create
     * returns null, no boss spawns, but the bar is still cleared and this entity is still removed.
     */
    private void spawnNext(ServerLevel level) {
        AvalonNovariEntity boss = ModEntityTypes.AVALON_NOVARI.get().create(level);
        if (boss != null) {
            boss.moveTo(this.getX(), this.getY(), this.getZ(), this.getYRot(), 0.0F);
            boss.setupPhase(this.getNextPhase(), this.targetId);
            // The target is only set if it is loaded in this level, is a LivingEntity and is
            // alive; setupPhase still receives the UUID either way.
            if (this.targetId != null) {
                Entity target = level.getEntity(this.targetId);
                if (target instanceof LivingEntity livingTarget && livingTarget.isAlive()) {
                    boss.setTarget(livingTarget);
                }
            }
            level.addFreshEntity(boss);
            level.playSound(null, boss.blockPosition(), SoundEvents.END_PORTAL_SPAWN, SoundSource.HOSTILE, 7.0F, 0.24F);
        }
        // Clearing the bar before discarding keeps players from being left with a stale bar.
        this.bossEvent.removeAllPlayers();
        this.discard();
    }
}
