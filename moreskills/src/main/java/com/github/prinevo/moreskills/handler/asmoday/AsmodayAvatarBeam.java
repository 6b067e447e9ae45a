/*
 * Runs a server-side charge-and-release beam attack. Holding the key counts held ticks in the
 * skill instance's tag. Releasing after the arm threshold fires the beam, and reaching the maximum
 * hold fires it on its own. Firing stores a BeamState in a static map keyed by owner UUID. Each
 * call to the static tick then re-aims every stored beam along its owner's look, refreshes client
 * payloads, deals segment damage and pulses, and ends with a stronger finisher. While a beam
 * lives, its owner carries two degradation attribute modifiers, and the map entry blocks any new
 * charge from starting.
 */
package com.github.prinevo.moreskills.handler.asmoday;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.net.msg.FeldwayAvatarBeamPayload;

import dev.architectury.networking.NetworkManager;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.util.AttributeHelper;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class AsmodayAvatarBeam implements AsmodayAttack {
    /**
     * At most one beam per owner UUID. The map is static, so every level and skill instance shares
     * it. A present entry stops activate, onHeld and onRelease from starting another beam.
     */
    private static final Map<UUID, BeamState> STATES = new ConcurrentHashMap<>();
    private static final ResourceLocation ASMODAY_BEAM_DEGRADATION = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "asmoday_avatar_beam_degradation");

    /**
     * Charge state lives in the skill instance's tag under these three keys. Only activate sets
     * the holding flag, and clearTags removes all three keys together.
     */
    private static final String TAG_HOLDING = "AsmodayBeamHolding";
    private static final String TAG_HELD_TICKS = "AsmodayBeamHeldTicks";
    private static final String TAG_RELEASE_ARMED = "AsmodayBeamReleaseArmed";

    @Override
    public String modeId() {
        return "asmoday.avatar_beam";
    }

    @Override
    public double magiculeCost(LivingEntity entity, ManasSkillInstance instance) {
        return cfg().avatarBeamCost.get();
    }

    @Override
    public void activate(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Charging is tracked only on the server, so the client side returns without touching the
        // tag.
        if (entity.level().isClientSide()) {
            return;
        }

        // A beam is already running, so pressing again does not restart the charge.
        if (STATES.containsKey(entity.getUUID())) {
            return;
        }

        // Resetting all three keys keeps ticks or an armed flag from an interrupted earlier hold
        // from carrying over.
        CompoundTag tag = instance.getOrCreateTag();
        tag.putBoolean(TAG_HOLDING, true);
        tag.putInt(TAG_HELD_TICKS, 0);
        tag.putBoolean(TAG_RELEASE_ARMED, false);
        instance.markDirty();

        if (entity instanceof ServerPlayer player) {
            player.displayClientMessage(Component.literal("Destiny Beam charging: hold to arm").withStyle(ChatFormatting.DARK_PURPLE), true);
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (entity.level().isClientSide()) {
            return true;
        }

        // A live beam cancels any hold in progress, so one owner cannot charge a second beam
        // during the first.
        if (STATES.containsKey(entity.getUUID())) {
            clearTags(instance);
            return false;
        }

        CompoundTag tag = instance.getOrCreateTag();
        // The holding flag is set only by activate, so a hold with no activate before it, or one
        // after clearTags, does nothing.
        if (!tag.getBoolean(TAG_HOLDING)) {
            return false;
        }

        // Energy is checked at the start of the hold, and again just before an automatic fire at
        // maximum hold.
        if (heldTicks == 0 && EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
            clearTags(instance);
            return false;
        }

        // Takes the larger of the caller's count and the stored count plus one, so the counter
        // always advances at least one per call. For example, heldTicks 5 with stored 9 gives 10.
        int realHeld = Math.max(heldTicks, tag.getInt(TAG_HELD_TICKS) + 1);
        tag.putInt(TAG_HELD_TICKS, realHeld);

        // Once set, the armed flag stays true until activate or clearTags resets it.
        if (realHeld >= cfg().avatarBeamArmReleaseTicks.get()) {
            tag.putBoolean(TAG_RELEASE_ARMED, true);
        }

        int maxHold = cfg().avatarBeamMaxHoldTicks.get();
        // Charge is a fraction clamped to 1. For example, maxHold 100 and realHeld 65 give 0.65,
        // which shows as 65% in dark purple.
        int clamped = Math.min(realHeld, maxHold);
        float charge = (float) clamped / (float) maxHold;
        int percent = Math.round(charge * 100.0F);

        if (entity instanceof ServerPlayer player && realHeld % cfg().avatarBeamChargeMessageIntervalTicks.get() == 0) {
            ChatFormatting color = percent >= 100 ? ChatFormatting.LIGHT_PURPLE : percent >= 65 ? ChatFormatting.DARK_PURPLE : ChatFormatting.GRAY;
            player.displayClientMessage(Component.literal("Destiny Beam charging: " + percent + "%").withStyle(color), true);
        }

        if (realHeld % cfg().avatarBeamChargeSoundIntervalTicks.get() == 0) {
            // As charge goes from 0 to 1, pitch rises from 0.30 to 1.05 and volume from 1.2 to
            // 2.8.
            float pitch = 0.30F + charge * 0.75F;
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.BEACON_AMBIENT, SoundSource.PLAYERS, 1.2F + charge * 1.6F, pitch);
        }

        if (realHeld % cfg().avatarBeamMasteryIntervalTicks.get() == 0) {
            instance.addMasteryPoint(entity);
        }

        // The aim end sits 1.25 above the eye's look ray, because the start is lifted by 1.25.
        // Lowering it by 1.25 gives a point on that ray, so lookAt keeps the current direction
        // while syncing body, head and previous-tick rotation to it.
        lookAt(entity, getAimEnd(entity, getBeamStart(entity)).add(0.0D, -1.25D, 0.0D));

        // At maximum hold the beam fires with full charge if energy remains. The tags are cleared
        // whether or not it fires.
        if (realHeld >= maxHold) {
            if (entity.level() instanceof ServerLevel level && !EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
                beginBeam(level, entity, instance, mode, maxHold);
            }

            clearTags(instance);
            return false;
        }

        instance.markDirty();
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        // With no server level, the charge is only discarded.
        if (!(entity.level() instanceof ServerLevel level)) {
            clearTags(instance);
            return;
        }

        CompoundTag tag = instance.getOrCreateTag();
        boolean holding = tag.getBoolean(TAG_HOLDING);
        boolean armed = tag.getBoolean(TAG_RELEASE_ARMED);
        // Uses the larger of the caller's count and the stored count, so a lagging heldTicks
        // cannot drop below the threshold the tag already reached.
        int realHeld = Math.max(heldTicks, tag.getInt(TAG_HELD_TICKS));

        // Clearing before the checks means every release ends the charge, whatever the outcome.
        clearTags(instance);

        // A release before arming discards the charge without firing, so no cooldown or mastery is
        // applied.
        if (!holding || !armed || realHeld < cfg().avatarBeamArmReleaseTicks.get()) {
            return;
        }

        // If the beam already fired at maximum hold, the map entry stops a second start here.
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode) || STATES.containsKey(entity.getUUID())) {
            return;
        }

        beginBeam(level, entity, instance, mode, realHeld);
    }

    @Override
    public void cleanup(LivingEntity entity) {
        stopFor(entity);
    }

    /**
     * Null-safe. Removes the beam and the owner's degradation at once, with no finisher pulse.
     */
    public static void stopFor(LivingEntity entity) {
        if (entity == null) {
            return;
        }

        STATES.remove(entity.getUUID());
        removeDegradation(entity);
    }

    /**
     * Advances every live beam by one tick. A beam whose owner is missing from this level is left
     * for the owner's own level; a dead owner's beam is dropped and its degradation removed.
     */
    public static void tick(ServerLevel level) {
        if (STATES.isEmpty()) {
            return;
        }

        // Removal goes through the iterator. ConcurrentHashMap iterators do not throw
        // ConcurrentModificationException.
        Iterator<BeamState> iterator = STATES.values().iterator();
        while (iterator.hasNext()) {
            BeamState state = iterator.next();
            LivingEntity owner = getLiving(level, state.owner);

            // An owner not found in this level is skipped without aging, so a beam ages only in
            // the level where its owner is.
            if (owner == null) {
                continue;
            }

            if (!owner.isAlive()) {
                removeDegradation(owner);
                iterator.remove();
                continue;
            }

            // Age starts at 0, so the first processed tick is age 1. Start and end are recomputed
            // from the current look, so the beam follows the owner's aim.
            state.age++;
            Vec3 start = getBeamStart(owner);
            Vec3 end = getAimEnd(owner, start);
            state.start = start;
            state.end = end;
            lookAt(owner, end.add(0.0D, -1.25D, 0.0D));
            // Reapplied every tick. The IfHigher helper keeps it to one modifier under a single
            // id.
            applyDegradation(owner);

            if (state.age % cfg().avatarBeamPayloadRefreshTicks.get() == 0) {
                // Remaining ticks are sent as duration minus age, and sendBeamPayload raises that
                // to at least 12.
                sendBeamPayload(level, owner, start, end, state.duration - state.age, state.seed);
            }

            if (state.age == 1 || state.age == 20 || state.age == 40) {
                level.playSound(null, owner.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 5.8F, 0.28F);
                level.playSound(null, owner.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 5.4F, 0.18F);
            }

            if (state.age == 50) {
                level.playSound(null, owner.blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 8.0F, 0.25F);
                level.playSound(null, owner.blockPosition(), SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.PLAYERS, 8.0F, 0.38F);
            }

            // Continuous damage starts at age 8, after the opening hit from beginBeam.
            if (state.age >= 8 && state.age % cfg().avatarBeamDamageIntervalTicks.get() == 0) {
                damageBeam(level, owner, start, end, cfg().avatarBeamRadius.get() * state.radiusMultiplier, (float) (cfg().avatarBeamTickDamage.get() * state.damageMultiplier), false);
            }

            // A regular and a finisher pulse both fire on a tick when both intervals divide the
            // age. With intervals 10 and 30, age 30 gets two separate hits.
            if (state.age % cfg().avatarBeamPulseIntervalTicks.get() == 0) {
                firePulse(level, owner, start, end, false, state.damageMultiplier, state.radiusMultiplier);
            }

            if (state.age % cfg().avatarBeamFinisherPulseIntervalTicks.get() == 0) {
                firePulse(level, owner, start, end, true, state.damageMultiplier, state.radiusMultiplier);
            }

            // Ending fires a last finisher pulse, with damage scaled by an extra 1.75 and radius
            // by 1.35, before dropping the state.
            if (state.age >= state.duration) {
                firePulse(level, owner, start, end, true, state.damageMultiplier * 1.75F, state.radiusMultiplier * 1.35F);
                removeDegradation(owner);
                iterator.remove();
            }
        }
    }

    /**
     * Held ticks are clamped to the range from the arm threshold to maxHold, so even a short
     * release gets some minimum charge. For example, arm 20, max 100 and held 40 give charge 0.4.
     * With durations 100 to 200, that makes 100 + round(100 × 0.4) = 140 ticks.
     */
    private static void beginBeam(ServerLevel level, LivingEntity entity, ManasSkillInstance instance, int mode, int heldTicks) {
        int maxHold = cfg().avatarBeamMaxHoldTicks.get();
        int clamped = Math.max(cfg().avatarBeamArmReleaseTicks.get(), Math.min(heldTicks, maxHold));
        float charge = (float) clamped / (float) maxHold;

        int duration = cfg().avatarBeamMinDurationTicks.get() + Math.round((cfg().avatarBeamMaxDurationTicks.get() - cfg().avatarBeamMinDurationTicks.get()) * charge);
        float damageMultiplier = (float) (cfg().avatarBeamDamageMultiplierBase.get() + charge * cfg().avatarBeamDamageMultiplierBonus.get());
        float radiusMultiplier = (float) (cfg().avatarBeamRadiusMultiplierBase.get() + charge * cfg().avatarBeamRadiusMultiplierBonus.get());

        Vec3 start = getBeamStart(entity);
        Vec3 end = getAimEnd(entity, start);
        // Drawn once per beam and resent unchanged in every payload refresh.
        int seed = entity.getRandom().nextInt();

        // put would replace an existing beam, but both callers check containsKey first.
        STATES.put(entity.getUUID(), new BeamState(entity.getUUID(), start, end, seed, duration, damageMultiplier, radiusMultiplier));
        sendBeamPayload(level, entity, start, end, duration, seed);
        applyDegradation(entity);
        // The opening hit uses finisher radius and damage, but without the pulse sounds.
        damageBeam(level, entity, start, end, cfg().avatarBeamFinalRadius.get() * radiusMultiplier, (float) (cfg().avatarBeamFinalDamage.get() * damageMultiplier), true);

        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.END_PORTAL_SPAWN, SoundSource.PLAYERS, 9.5F, 0.2F);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.WARDEN_ROAR, SoundSource.PLAYERS, 8.5F, 0.2F);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 7.5F, 0.28F);

        if (entity instanceof ServerPlayer player) {
            // duration / 20 is integer division, so 139 ticks show as 6s.
            player.displayClientMessage(Component.literal("Destiny Beam released: " + Math.round(charge * 100.0F) + "% | " + (duration / 20) + "s").withStyle(ChatFormatting.LIGHT_PURPLE), true);
        }

        entity.swing(InteractionHand.MAIN_HAND, true);
        instance.addMasteryPoint(entity);
        instance.setCoolDown(cfg().avatarBeamCooldownTicks.get(), mode);
        instance.markDirty();
    }

    private static void sendBeamPayload(ServerLevel level, LivingEntity entity, Vec3 start, Vec3 end, int duration, int seed) {
        LivingEntity target = getLookTarget(entity);
        int targetId = target == null ? -1 : target.getId();
        // Target id is -1 when nothing is under the aim. Duration is raised to at least 12.
        FeldwayAvatarBeamPayload payload = new FeldwayAvatarBeamPayload(entity.getId(), targetId, start.x, start.y, start.z, end.x, end.y, end.z, Math.max(12, duration), seed);

        // Only players inside the box spanning start to end, inflated by the send range, receive
        // the payload.
        AABB area = new AABB(start, end).inflate(cfg().avatarBeamSendRange.get());
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, area)) {
            NetworkManager.sendToPlayer(player, payload);
        }
    }

    private static void firePulse(ServerLevel level, LivingEntity owner, Vec3 start, Vec3 end, boolean finisher, float damageMultiplier, float radiusMultiplier) {
        applyDegradation(owner);

        // A finisher uses the final radius and damage bases, and a regular pulse uses the tick
        // bases. Both are scaled by the beam's multipliers.
        double radius = (finisher ? cfg().avatarBeamFinalRadius.get() : cfg().avatarBeamRadius.get()) * radiusMultiplier;
        float damage = (float) ((finisher ? cfg().avatarBeamFinalDamage.get() : cfg().avatarBeamTickDamage.get()) * damageMultiplier);

        damageBeam(level, owner, start, end, radius, damage, finisher);

        level.playSound(null, start.x, start.y, start.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, finisher ? 10.0F : 8.0F, finisher ? 0.28F : 0.48F);
        level.playSound(null, start.x, start.y, start.z, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, finisher ? 10.0F : 8.0F, finisher ? 0.48F : 0.85F);
        level.playSound(null, end.x, end.y, end.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, finisher ? 8.5F : 6.5F, finisher ? 0.52F : 0.82F);
    }

    private static void damageBeam(ServerLevel level, LivingEntity owner, Vec3 start, Vec3 end, double radius, float baseDamage, boolean finisher) {
        // A coarse box, inflated by radius plus 16, gathers candidates. The exact test is the
        // distance to the segment below.
        AABB box = new AABB(start, end).inflate(radius + 16.0D);
        DamageSource source = source(level, owner);

        for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class, box, target -> isValidTarget(owner, target))) {
            Vec3 center = living.position().add(0.0D, living.getBbHeight() * 0.5D, 0.0D);
            double distance = distanceToSegment(center, start, end);

            // Entities are accepted out to radius plus their width. Just past the radius, close
            // clamps to 0, so they still take the base damage.
            if (distance > radius + living.getBbWidth()) {
                continue;
            }

            double close = 1.0D - Math.min(1.0D, distance / radius);
            double core = 1.0D - Math.min(1.0D, distance / cfg().avatarBeamCoreRadius.get());
            // Damage is base, plus a core bonus, plus a closeness bonus. For example, take base
            // 10, core damage 20, radius 4, core radius 2 and distance 1 on a regular tick. Then
            // close is 0.75 and core is 0.5, so damage is 10 + 20 × 0.5 × 0.85 + 10 × 0.75 × 0.95
            // = 25.625.
            float damage = baseDamage + (float) (cfg().avatarBeamCoreDamage.get() * Math.max(0.0D, core) * (finisher ? 1.35D : 0.85D)) + (float) (baseDamage * close * (finisher ? 1.25D : 0.95D));

            // The hurt cooldown is cleared before and after, so tick damage and pulses on the same
            // or following ticks are not absorbed.
            living.invulnerableTime = 0;
            living.hurt(source, damage);
            living.invulnerableTime = 0;

            try {
                // The spiritual hit scales from 0.65 at the edge to 2.0 at the axis, and doubles
                // for finishers. A thrown error is swallowed, so knockback still applies.
                TensuraDamageHelper.directSpiritualHurt(living, owner, source, (float) (cfg().avatarBeamSpiritualDamage.get() * (0.65F + (float) close * 1.35F) * (finisher ? 2.0F : 1.0F)));
            } catch (Throwable ignored) {
            }

            Vec3 push = end.subtract(start);
            if (push.lengthSqr() > 0.001D) {
                // Pushes along the beam's direction with a small upward lift. hurtMarked sends the
                // new velocity to clients, and fall distance is reset.
                living.setDeltaMovement(living.getDeltaMovement().add(push.normalize().scale(finisher ? 0.42D : 0.22D)).add(0.0D, finisher ? 0.14D : 0.07D, 0.0D));
                living.hurtMarked = true;
                living.fallDistance = 0.0F;
            }
        }
    }

    /**
     * The beam starts 4 blocks ahead of the eye and 1.25 above. A zero look vector falls back to
     * +Z.
     */
    private static Vec3 getBeamStart(LivingEntity owner) {
        Vec3 eye = owner.getEyePosition();
        Vec3 look = owner.getLookAngle();

        if (look.lengthSqr() < 0.001D) {
            look = new Vec3(0.0D, 0.0D, 1.0D);
        }

        return eye.add(look.normalize().scale(4.0D)).add(0.0D, 1.25D, 0.0D);
    }

    private static Vec3 getAimEnd(LivingEntity owner, Vec3 start) {
        Vec3 look = owner.getLookAngle();

        if (look.lengthSqr() < 0.001D) {
            look = new Vec3(0.0D, 0.0D, 1.0D);
        }

        // The end lies the configured range along the look from the start, so the segment length
        // is fixed.
        return start.add(look.normalize().scale(cfg().avatarBeamRange.get()));
    }

    /**
     * Returns the nearest valid living entity whose box, grown by 1.4, is crossed by the eye ray
     * within the target range. Returns null if none is crossed.
     */
    private static LivingEntity getLookTarget(LivingEntity entity) {
        Vec3 eye = entity.getEyePosition();
        Vec3 look = entity.getLookAngle();

        if (look.lengthSqr() < 0.001D) {
            look = new Vec3(0.0D, 0.0D, 1.0D);
        }

        look = look.normalize();
        Vec3 end = eye.add(look.scale(cfg().avatarBeamTargetRange.get()));
        // The search box stretches the owner's box along the look and pads it by 5, so entities
        // beside the ray are still tested.
        AABB area = entity.getBoundingBox().expandTowards(look.scale(cfg().avatarBeamTargetRange.get())).inflate(5.0D);

        LivingEntity best = null;
        double bestDistance = cfg().avatarBeamTargetRange.get();

        for (LivingEntity living : entity.level().getEntitiesOfClass(LivingEntity.class, area, target -> isValidTarget(entity, target))) {
            Optional<Vec3> optional = living.getBoundingBox().inflate(1.4D).clip(eye, end);
            if (optional.isEmpty()) {
                continue;
            }

            double distance = eye.distanceTo(optional.get());
            if (distance < bestDistance) {
                bestDistance = distance;
                best = living;
            }
        }

        return best;
    }

    /**
     * Sets current and previous-tick rotation alike, so the client shows no interpolation between
     * them. Does nothing when the point is almost straight above or below.
     */
    private static void lookAt(LivingEntity entity, Vec3 pos) {
        Vec3 eye = entity.getEyePosition();
        double dx = pos.x - eye.x;
        double dy = pos.y - eye.y;
        double dz = pos.z - eye.z;
        double horizontal = Math.sqrt(dx * dx + dz * dz);

        if (horizontal < 0.0001D) {
            return;
        }

        // Radians to degrees, using the float-precision factor
        float yaw = (float) (Mth.atan2(dz, dx) * 57.2957763671875D) - 90.0F;
        float pitch = (float) (-(Mth.atan2(dy, horizontal) * 57.2957763671875D));

        entity.setYRot(yaw);
        entity.setXRot(pitch);
        entity.yBodyRot = yaw;
        entity.yHeadRot = yaw;
        entity.yRotO = yaw;
        entity.xRotO = pitch;
    }

    /**
     * Rejects the owner, dead entities, spectators, creative players, allies in either direction,
     * and ownable entities whose owner UUID matches the owner.
     */
    private static boolean isValidTarget(LivingEntity owner, LivingEntity target) {
        if (target == owner || !target.isAlive() || target.isSpectator()) {
            return false;
        }

        if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
            return false;
        }

        if (target.isAlliedTo(owner) || owner.isAlliedTo(target)) {
            return false;
        }

        if (target instanceof OwnableEntity ownable && ownable.getOwnerUUID() != null && ownable.getOwnerUUID().equals(owner.getUUID())) {
            return false;
        }

        return true;
    }

    /**
     * Looks only in the given level, so owners elsewhere resolve to null.
     */
    private static LivingEntity getLiving(ServerLevel level, UUID id) {
        if (id == null) {
            return null;
        }

        return level.getEntity(id) instanceof LivingEntity living ? living : null;
    }

    private static DamageSource source(ServerLevel level, LivingEntity owner) {
        // A space-elemental damage source attributed to the owner, built once per damageBeam call.
        return TensuraDamageTypes.getEntityDamageSource(level, TensuraDamageTypes.SPACE_ELEMENTAL, owner);
    }

    /**
     * Applied to the owner itself under one id with ADD_VALUE. The IfHigher helper keeps repeated
     * calls from stacking.
     */
    private static void applyDegradation(LivingEntity entity) {
        AttributeHelper.addPermanentAttributeIfHigher(entity, TensuraAttributes.RESISTANCE_DEGRADATION, ASMODAY_BEAM_DEGRADATION, cfg().avatarBeamResistanceDegradation.get(), AttributeModifier.Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttributeIfHigher(entity, TensuraAttributes.SPACE_RESIST_DEGRADATION, ASMODAY_BEAM_DEGRADATION, cfg().avatarBeamSpaceResistanceDegradation.get(), AttributeModifier.Operation.ADD_VALUE);
    }

    /**
     * Removes both modifiers under the same id that applyDegradation uses.
     */
    private static void removeDegradation(LivingEntity entity) {
        AttributeHelper.removeAttribute(entity, TensuraAttributes.RESISTANCE_DEGRADATION, ASMODAY_BEAM_DEGRADATION);
        AttributeHelper.removeAttribute(entity, TensuraAttributes.SPACE_RESIST_DEGRADATION, ASMODAY_BEAM_DEGRADATION);
    }

    private static void clearTags(ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        tag.remove(TAG_HOLDING);
        tag.remove(TAG_HELD_TICKS);
        tag.remove(TAG_RELEASE_ARMED);
        instance.markDirty();
    }

    /**
     * Projects the point onto the segment and clamps t to the range 0 to 1. For example, start
     * (0,0,0), end (10,0,0) and point (12,3,0) give t = 1.2, clamped to 1, so the distance is √13
     * ≈ 3.61. A near-zero segment falls back to the distance to start.
     */
    private static double distanceToSegment(Vec3 point, Vec3 start, Vec3 end) {
        Vec3 line = end.subtract(start);
        double len = line.lengthSqr();

        if (len <= 1.0E-6D) {
            return point.distanceTo(start);
        }

        double t = point.subtract(start).dot(line) / len;
        t = Math.max(0.0D, Math.min(1.0D, t));
        Vec3 closest = start.add(line.scale(t));
        return point.distanceTo(closest);
    }

    /**
     * The config is read on every call, so edited base values reach running beams. The multipliers
     * set in beginBeam stay fixed.
     */
    private static MoreSkillsConfigs.AsmodayConfig cfg() {
        return MoreSkillsConfigs.GRAND.asmoday;
    }

    /**
     * Seed, duration and multipliers are fixed when the beam starts. Start and end are rewritten
     * every tick, and age counts the ticks processed in the owner's level.
     */
    private static final class BeamState {
        private final UUID owner;
        private Vec3 start;
        private Vec3 end;
        private final int seed;
        private final int duration;
        private final float damageMultiplier;
        private final float radiusMultiplier;
        private int age;

        private BeamState(UUID owner, Vec3 start, Vec3 end, int seed, int duration, float damageMultiplier, float radiusMultiplier) {
            this.owner = owner;
            this.start = start;
            this.end = end;
            this.seed = seed;
            this.duration = duration;
            this.damageMultiplier = damageMultiplier;
            this.radiusMultiplier = radiusMultiplier;
        }
    }
}
