/*
 * Runs a scripted awakening: the mob floats in a sleeping pose, cannot be hurt, rises slowly and
 * shows a red boss bar for DURATION ticks, then replaces itself with a FeldwayAwakenedEntity. Each
 * server tick advances a synced age, moves the mob to its captured start position plus a rise
 * height, fires timed chat lines and sounds, and hands the same age to FeldwayAwakeningEvent.tick.
 * The start position and the world's original time are captured once on the first server tick.
 * setVisualTime lets the event change the sky time that nearby players see, and restoreTime puts
 * the world time back once. All of this state is saved to NBT, so a reload resumes mid-sequence.
 */
package com.github.prinevo.moreskills.world.entity;

import com.github.prinevo.moreskills.registry.entity.ModEntityTypes;
import com.github.prinevo.moreskills.world.entity.feldway.FeldwayAwakeningEvent;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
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
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class FeldwayAwakeningEntity extends PathfinderMob {
    /**
     * Synced so clients can read the age and progress too, but only the server tick increments it.
     */
    private static final EntityDataAccessor<Integer> DATA_AWAKENING_AGE = SynchedEntityData.defineId(
        FeldwayAwakeningEntity.class,
        EntityDataSerializers.INT
    );

    /**
     * At 20 ticks per second this is 26 seconds, and every speech cue (up to age 470) falls inside
     * it.
     */
    private static final int DURATION = 520;

    private final ServerBossEvent bossEvent;
    private UUID targetId = null;

    /**
     * Saved to NBT so a reloaded mob keeps its original start point instead of recapturing an
     * already-risen position, which would stack a second rise on top.
     */
    private boolean capturedStart = false;
    private double startX;
    private double startY;
    private double startZ;

    /**
     * Captured on the first server tick and read only by restoreTime.
     */
    private long originalDayTime = 0L;
    private long originalGameTime = 0L;
    private boolean originalDaylightRule = true;

    /**
     * Starts at the captured day time and is updated only through setVisualTime or
     * setVisualDayTime.
     */
    private double visualDayTime = 0.0D;
    /**
     * Both spawnAwakened and remove call restoreTime, so this flag makes the restore happen just
     * once.
     */
    private boolean restoredTime = false;

    public FeldwayAwakeningEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);

        // Players join and leave this bar as they start and stop tracking the entity (see
        // startSeenByPlayer and stopSeenByPlayer).
        this.bossEvent = new ServerBossEvent(
            this.getDisplayName(),
            BossEvent.BossBarColor.RED,
            BossEvent.BossBarOverlay.PROGRESS
        );
        this.bossEvent.setDarkenScreen(true);
        this.bossEvent.setPlayBossMusic(true);

        // Together with removeWhenFarAway returning false, this keeps the mob from despawning
        // mid-sequence.
        this.setPersistenceRequired();
        this.setNoGravity(true);
        this.xpReward = 0;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_AWAKENING_AGE, 0);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
            .add(Attributes.MAX_HEALTH, 100000.0D)
            .add(Attributes.ARMOR, 100.0D)
            .add(Attributes.ARMOR_TOUGHNESS, 100.0D)
            .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D)
            .add(Attributes.MOVEMENT_SPEED, 0.0D)
            .add(Attributes.FOLLOW_RANGE, 192.0D);
    }

    public void setAwakeningTarget(UUID targetId) {
        this.targetId = targetId;
    }

    public UUID getAwakeningTargetId() {
        return targetId;
    }

    public int getAwakeningAge() {
        return this.entityData.get(DATA_AWAKENING_AGE);
    }

    private void setAwakeningAge(int age) {
        this.entityData.set(DATA_AWAKENING_AGE, age);
    }

    public int getAwakeningDuration() {
        return DURATION;
    }

    /**
     * Example: age 260 gives 0.5. The clamp holds the result at 1.0 once age reaches 520.
     */
    public float getAwakeningProgress() {
        return Mth.clamp((float) this.getAwakeningAge() / (float) DURATION, 0.0F, 1.0F);
    }

    public double getVisualDayTime() {
        return visualDayTime;
    }

    public void setVisualDayTime(double visualDayTime) {
        this.visualDayTime = visualDayTime;
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    @Override
    public boolean canBeAffected(MobEffectInstance effectInstance) {
        return false;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        return true;
    }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        this.bossEvent.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        this.bossEvent.removePlayer(player);
    }

    @Override
    protected void registerGoals() {
        // no normal AI
    }

    @Override
    public void tick() {
        super.tick();
        // Runs on both sides every tick so the sleeping pose is never lost.
        forceLayingState();

        // On the client the tick only freezes motion; all sequence logic runs on the server.
        if (this.level().isClientSide()) {
            this.setNoGravity(true);
            this.setDeltaMovement(Vec3.ZERO);
            return;
        }

        ServerLevel level = (ServerLevel) this.level();

        // The first server tick records where the rise starts and what the world clock read before
        // any visual time change.
        if (!capturedStart) {
            capturedStart = true;
            startX = this.getX();
            startY = this.getY();
            startZ = this.getZ();
            originalDayTime = level.getDayTime();
            originalGameTime = level.getGameTime();
            originalDaylightRule = level.getGameRules().getBoolean(GameRules.RULE_DAYLIGHT);
            visualDayTime = originalDayTime;
        }

        // The age is raised before anything reads it, so the first server tick is age 1 and each
        // exact-age cue in speak matches on a single tick.
        int age = this.getAwakeningAge() + 1;
        this.setAwakeningAge(age);

        float progress = getAwakeningProgress();
        float rise = riseCurve(progress);

        // The position is set absolutely from the start point rather than by adding to the current
        // one, so the height cannot drift and no physics or AI can move the mob.
        this.setPos(startX, startY + rise, startZ);
        this.setDeltaMovement(Vec3.ZERO);
        this.setNoGravity(true);
        this.navigation.stop();
        // Health is refilled every tick as well as damage being refused.
        this.setHealth(this.getMaxHealth());
        this.bossEvent.setProgress(progress);

        speak(level, age);
        FeldwayAwakeningEvent.tick(this, level, age, DURATION);

        // spawnAwakened discards this entity, so in normal flow this branch runs once.
        if (age >= DURATION) {
            spawnAwakened();
        }
    }

    /**
     * Holds the mob near the ground for the first 18% of the progress (about 94 ticks), then eases
     * up with a smoothstep to 18.1 blocks. Example: progress 0.59 gives delayed (0.59−0.18)/0.82 =
     * 0.5, smoothstep 0.5, rise 0.10 + 9 = 9.1. At progress 1.0 the rise is 18.1.
     */
    private float riseCurve(float progress) {
        float delayed = Mth.clamp((progress - 0.18F) / 0.82F, 0.0F, 1.0F);
        delayed = delayed * delayed * (3.0F - 2.0F * delayed);
        return 0.10F + delayed * 18.0F;
    }

    /**
     * The sleeping position is re-pointed at the current block every tick because the mob keeps
     * moving up. Body and head follow the body yaw, with zero pitch.
     */
    private void forceLayingState() {
        BlockPos pos = BlockPos.containing(this.getX(), this.getY(), this.getZ());
        this.setSleepingPos(pos);
        this.setPose(Pose.SLEEPING);
        this.setYBodyRot(this.getYRot());
        this.setYHeadRot(this.getYRot());
        this.setXRot(0.0F);
    }

    /**
     * Each cue matches a single age value, so it fires once. A mob loaded with an age already past
     * a cue skips that cue. The null player in playSound means every nearby player hears it.
     */
    private void speak(ServerLevel level, int age) {
        if (age == 20) {
            message(level, Component.literal("<Feldway> How... did you do that?").withStyle(ChatFormatting.GRAY));
            level.playSound(null, this.blockPosition(), SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE, 3.0F, 0.38F);
        }

        if (age == 80) {
            message(level, Component.literal("<Feldway> So even this vessel can be brought low.").withStyle(ChatFormatting.DARK_GRAY));
            level.playSound(null, this.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.HOSTILE, 2.8F, 0.22F);
        }

        if (age == 150) {
            message(level, Component.literal("<Feldway> Then take witness. Beyond this defeat, four shadows still remain.").withStyle(ChatFormatting.RED));
            level.playSound(null, this.blockPosition(), SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 3.4F, 0.16F);
        }

        if (age == 245) {
            message(level, Component.literal("<Feldway> Time. Space. Life. Death. The shades answer only to the one who endures.").withStyle(ChatFormatting.GOLD));
            level.playSound(null, this.blockPosition(), SoundEvents.END_PORTAL_SPAWN, SoundSource.HOSTILE, 4.5F, 0.26F);
        }

        if (age == 360) {
            message(level, Component.literal("<Feldway> You have opened the path. Now inherit what stands behind creation.").withStyle(ChatFormatting.DARK_RED));
            level.playSound(null, this.blockPosition(), SoundEvents.WARDEN_ROAR, SoundSource.HOSTILE, 5.5F, 0.35F);
        }

        if (age == 470) {
            message(level, Component.literal("<Feldway> Claim the Four Shades... and prove you can bear their authority.").withStyle(ChatFormatting.DARK_PURPLE));
            level.playSound(null, this.blockPosition(), SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), SoundSource.HOSTILE, 5.5F, 0.12F);
        }
    }

    /**
     * Compares squared distances against a 180-block radius, so no square root is needed.
     */
    private void message(ServerLevel level, Component component) {
        double rangeSqr = 180.0D * 180.0D;

        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(this) <= rangeSqr) {
                player.sendSystemMessage(component);
            }
        }
    }

    /**
     * The time is restored before the new mob is created, so the world clock is put back even when
     * creation fails and this mob is simply discarded.
     */
    private void spawnAwakened() {
        if (!(this.level() instanceof ServerLevel level)) {
            return;
        }

        restoreTime(level);

        FeldwayAwakenedEntity awakened = ModEntityTypes.FELDWAY_AWAKENED.get().create(level);
        if (awakened == null) {
            bossEvent.removeAllPlayers();
            this.discard();
            return;
        }

        awakened.moveTo(this.getX(), this.getY(), this.getZ(), this.getYRot(), 0.0F);
        awakened.setPersistenceRequired();

        // The lock is passed on only if the saved UUID resolves in this level to a living entity
        // that is still alive; otherwise the awakened mob spawns with no target.
        if (targetId != null) {
            Entity target = level.getEntity(targetId);
            if (target instanceof LivingEntity living && living.isAlive()) {
                awakened.setTarget(living);
                awakened.setLockedTarget(targetId);
            }
        }

        level.addFreshEntity(awakened);
        // Runs after the awakened mob has been added to the level and before this entity is
        // discarded.
        FeldwayAwakeningEvent.finish(this, level);

        bossEvent.removeAllPlayers();
        this.discard();
    }

    /**
     * Changes the level's real day time, not just the sky, and pushes it at once to players within
     * 260 blocks. The packet carries the current daylight rule.
     */
    public void setVisualTime(ServerLevel level, long dayTime) {
        visualDayTime = dayTime;
        level.setDayTime(dayTime);

        ClientboundSetTimePacket packet = new ClientboundSetTimePacket(
            level.getGameTime(),
            dayTime,
            level.getGameRules().getBoolean(GameRules.RULE_DAYLIGHT)
        );

        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(this) <= 260.0D * 260.0D) {
                player.connection.send(packet);
            }
        }
    }

    /**
     * If the daylight cycle was on at capture, the restored value adds the game ticks elapsed
     * since then, as if the clock had never been touched. For example, an original time of 6000
     * with 520 ticks elapsed gives 6520. If the cycle was off, the original value is used as is.
     * Math.max keeps the elapsed time from going negative. Every player in the level is sent the
     * packet, three times each.
     */
    public void restoreTime(ServerLevel level) {
        if (restoredTime) {
            return;
        }

        restoredTime = true;
        long elapsed = Math.max(0L, level.getGameTime() - originalGameTime);
        long restored = originalDaylightRule ? originalDayTime + elapsed : originalDayTime;

        level.setDayTime(restored);

        ClientboundSetTimePacket packet = new ClientboundSetTimePacket(
            level.getGameTime(),
            restored,
            level.getGameRules().getBoolean(GameRules.RULE_DAYLIGHT)
        );

        for (ServerPlayer player : level.players()) {
            player.connection.send(packet);
            player.connection.send(packet);
            player.connection.send(packet);
        }
    }

    /**
     * Restores the time on any server-side removal, such as a kill or a discard. After
     * spawnAwakened has already restored it, the guard makes this a no-op.
     */
    @Override
    public void remove(RemovalReason reason) {
        if (!this.level().isClientSide() && this.level() instanceof ServerLevel level) {
            restoreTime(level);
        }

        super.remove(reason);
    }

    /**
     * Persists every field the sequence depends on, so a reload resumes at the same age, height
     * and time state.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("AwakeningAge", this.getAwakeningAge());
        tag.putBoolean("AwakeningCapturedStart", capturedStart);
        tag.putDouble("AwakeningStartX", startX);
        tag.putDouble("AwakeningStartY", startY);
        tag.putDouble("AwakeningStartZ", startZ);
        tag.putLong("AwakeningOriginalDayTime", originalDayTime);
        tag.putLong("AwakeningOriginalGameTime", originalGameTime);
        tag.putBoolean("AwakeningOriginalDaylightRule", originalDaylightRule);
        tag.putDouble("AwakeningVisualDayTime", visualDayTime);
        tag.putBoolean("AwakeningRestoredTime", restoredTime);

        if (targetId != null) {
            tag.putUUID("AwakeningTarget", targetId);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        setAwakeningAge(tag.getInt("AwakeningAge"));
        capturedStart = tag.getBoolean("AwakeningCapturedStart");
        startX = tag.getDouble("AwakeningStartX");
        startY = tag.getDouble("AwakeningStartY");
        startZ = tag.getDouble("AwakeningStartZ");
        originalDayTime = tag.getLong("AwakeningOriginalDayTime");
        originalGameTime = tag.getLong("AwakeningOriginalGameTime");
        // A missing key defaults to true, matching the field's initial value, whereas getBoolean
        // alone would give false.
        originalDaylightRule = !tag.contains("AwakeningOriginalDaylightRule") || tag.getBoolean("AwakeningOriginalDaylightRule");
        visualDayTime = tag.getDouble("AwakeningVisualDayTime");
        restoredTime = tag.getBoolean("AwakeningRestoredTime");

        // The target is only overwritten when the key is present, so an absent key leaves the
        // current value.
        if (tag.hasUUID("AwakeningTarget")) {
            targetId = tag.getUUID("AwakeningTarget");
        }
    }
}
