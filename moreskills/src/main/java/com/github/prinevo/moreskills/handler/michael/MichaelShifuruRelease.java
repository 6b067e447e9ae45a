/*
 * Runs a key-triggered mode of the Michael skill. A press swaps the main-hand key between its
 * normal and awakened forms. Holding while awakened charges a meteor shower: it shows a seconds
 * counter, forces night, and sends wormhole visuals no more often than LAST_CHARGE_PACKET allows.
 * Once the configured hold length is reached, the shower starts either during the hold or on
 * release, whichever comes first. hasActive stops a second start while a shower is running.
 * Showers live in the static METEORS map keyed by owner UUID. tick, called with a server level,
 * spawns small meteors at a fixed rate and one big meteor after a delay, then drops the entry when
 * it expires or its owner isn't found in that level.
 */
package com.github.prinevo.moreskills.handler.michael;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.entity.michael.MichaelMeteorEntity;
import com.github.prinevo.moreskills.net.msg.MichaelAuraVfxPayload;
import com.github.prinevo.moreskills.net.msg.MichaelShifuruMeteorVfxPayload;
import com.github.prinevo.moreskills.registry.TenaddexItems;
import com.github.prinevo.moreskills.registry.entity.ModEntityTypes;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class MichaelShifuruRelease implements MichaelAttack {

    /**
     * An entry exists for as long as its shower runs; its presence is what hasActive reports and
     * what blocks a second launch.
     */
    private static final Map<UUID, MeteorState> METEORS = new ConcurrentHashMap<>();
    /**
     * heldTicks at which the last wormhole visual went out; cleared on launch and on release so
     * the next charge starts unthrottled.
     */
    private static final Map<UUID, Integer> LAST_CHARGE_PACKET = new ConcurrentHashMap<>();
    /**
     * Persistent-data flag set to true after switching to the awakened key and false after
     * switching back.
     */
    private static final String ARMED = "MichaelShifuruArmed";

    @Override
    public String modeId() {
        return "michael_angel_of_locks.shifuru";
    }

    @Override
    public double magiculeCost(LivingEntity entity, ManasSkillInstance instance) {
        return MoreSkillsConfigs.GRAND.michaelAngelOfLocks.shifuruCost.get();
    }

    @Override
    public void activate(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
            return;
        }
        // Pressing the key toggles between the normal and awakened key item in the main hand;
        // any other item held there is moved to the inventory or dropped.
        boolean currentlyAwakened = MichaelActions.isHoldingAwakened(entity);
        net.minecraft.world.item.ItemStack oldStack = entity.getItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND);
        net.minecraft.world.item.ItemStack newStack = currentlyAwakened
                ? TenaddexItems.KEY_OF_SEALING.get().getDefaultInstance()
                : TenaddexItems.AWAKENED_KEY_OF_SEALING.get().getDefaultInstance();
        // The last argument is true exactly when the new stack is the awakened key.
        MichaelActions.enchantKey(level, newStack, !currentlyAwakened);
        entity.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, newStack);
        // Only a non-key item is given back or dropped; a key of either form already in hand is
        // simply overwritten by the new one.
        if (!oldStack.isEmpty() && !oldStack.is(TenaddexItems.KEY_OF_SEALING.get()) && !oldStack.is(TenaddexItems.AWAKENED_KEY_OF_SEALING.get())) {
            if (entity instanceof Player holder) {
                if (!holder.getInventory().add(oldStack)) {
                    holder.drop(oldStack, false);
                }
            } else {
                entity.spawnAtLocation(oldStack);
            }
        }
        entity.getPersistentData().putBoolean(ARMED, !currentlyAwakened);
        entity.swing(net.minecraft.world.InteractionHand.MAIN_HAND, true);
        // Pitch 0.7 marks the return to key form, and 1.2 marks the release.
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.BUFF_ACTIVATE.get(), net.minecraft.sounds.SoundSource.PLAYERS, 1.2F, currentlyAwakened ? 0.7F : 1.2F);
        MichaelAuraVfxPayload.send(entity, 5.5F, 120);
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.literal(currentlyAwakened ? "Michael returns to key form." : "Michael releases its true form.").withStyle(ChatFormatting.GOLD), true);
        }
        instance.addMasteryPoint(entity);
        // A 20-tick cooldown, one second, between swaps.
        instance.setCoolDown(20, mode);
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Returns false when not awakened, when out of energy for the shower, or right after
        // launching; every other path returns true.
        if (entity.level().isClientSide()) {
            return true;
        }
        if (!MichaelActions.isHoldingAwakened(entity)) {
            return false;
        }
        if (!(entity.level() instanceof ServerLevel level)) {
            return true;
        }
        // Capped at 10, so heldTicks 260 gives 13 and is shown as 10; the message refreshes once
        // every 20 ticks.
        int shownSeconds = Math.min(10, heldTicks / 20);
        if (heldTicks % 20 == 0 && entity instanceof Player player) {
            player.displayClientMessage(Component.literal("Meteor Shower: " + shownSeconds + "/10").withStyle(ChatFormatting.LIGHT_PURPLE), true);
        }
        if (heldTicks >= 40) {
            // After two seconds of holding, the day time is pinned to 18000, which is midnight, on
            // every tick.
            level.setDayTime(18000L);
            int last = LAST_CHARGE_PACKET.getOrDefault(entity.getUUID(), -999999);
            // Throttles visuals to one every 16 ticks, first at 40, then 56, 72 and so on. The
            // progress value is heldTicks minus 40, capped at 260: heldTicks 120 sends 80, and
            // anything from 300 on sends 260.
            if (heldTicks - last >= 16) {
                LAST_CHARGE_PACKET.put(entity.getUUID(), heldTicks);
                MichaelShifuruMeteorVfxPayload.sendWormhole(entity, Math.min(heldTicks - 40, 260), 190);
            }
        }
        int required = MoreSkillsConfigs.GRAND.michaelAngelOfLocks.shifuruMeteorHoldTicks.get();
        if (heldTicks >= required && !hasActive(entity)) {
            if (EnergyHelper.isOutOfEnergy(entity, 0.0, MoreSkillsConfigs.GRAND.michaelAngelOfLocks.shifuruMeteorCost.get())) {
                return false;
            }
            LAST_CHARGE_PACKET.remove(entity.getUUID());
            startMeteor(level, entity, instance.isMastered(entity));
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), net.minecraft.sounds.SoundEvents.END_PORTAL_SPAWN, net.minecraft.sounds.SoundSource.PLAYERS, 4.8F, 0.22F);
            instance.addMasteryPoint(entity);
            instance.setCoolDown(MoreSkillsConfigs.GRAND.michaelAngelOfLocks.shifuruMeteorCooldownTicks.get(), mode);
            // After a launch during the hold, the check in onRelease finds the shower still active
            // and skips a second start.
            return false;
        }
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        // Cleared before the side check so a release always resets the throttle.
        LAST_CHARGE_PACKET.remove(entity.getUUID());
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        // Releasing before the required hold length does nothing; there is no partial shower.
        if (heldTicks < MoreSkillsConfigs.GRAND.michaelAngelOfLocks.shifuruMeteorHoldTicks.get()) {
            return;
        }
        if (hasActive(entity)) {
            return;
        }
        if (EnergyHelper.isOutOfEnergy(entity, 0.0, MoreSkillsConfigs.GRAND.michaelAngelOfLocks.shifuruMeteorCost.get())) {
            return;
        }
        startMeteor(level, entity, instance.isMastered(entity));
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), net.minecraft.sounds.SoundEvents.END_PORTAL_SPAWN, net.minecraft.sounds.SoundSource.PLAYERS, 4.8F, 0.22F);
        instance.addMasteryPoint(entity);
        instance.setCoolDown(MoreSkillsConfigs.GRAND.michaelAngelOfLocks.shifuruMeteorCooldownTicks.get(), mode);
    }

    public static boolean hasActive(LivingEntity entity) {
        return METEORS.containsKey(entity.getUUID());
    }

    private static void startMeteor(ServerLevel level, LivingEntity owner, boolean mastered) {
        // 1500 ticks (75 s) when mastered, 1320 ticks (66 s) otherwise.
        int duration = mastered ? 20 * 75 : 20 * 66;
        level.setDayTime(18000L);
        Vec3 look = owner.getLookAngle();
        Vec3 rawLook = new Vec3(look.x, 0.0, look.z);
        // The look is flattened to horizontal; when looking almost straight up or down the
        // flattened vector is near zero, so +Z is used instead of normalizing it.
        look = rawLook.lengthSqr() < 0.001 ? new Vec3(0.0, 0.0, 1.0) : rawLook.normalize();
        Vec3 center = owner.position().add(look.scale(mastered ? 30.0 : 24.0));
        int totalSmall = mastered ? 176 : 142;
        METEORS.put(owner.getUUID(), new MeteorState(owner.getUUID(), level.dimension(), center, look, level.getGameTime() + duration, level.getGameTime(), mastered, totalSmall));
        // The visual lasts 560 ticks longer than the shower itself.
        MichaelShifuruMeteorVfxPayload.sendMeteor(level, owner, center, mastered ? 180.0F : 150.0F, duration + 560, mastered);
    }

    private static void spawnSmallMeteor(ServerLevel level, LivingEntity owner, MeteorState state, int index) {
        Vec3 look = state.look;
        // With a horizontal look, the cross product with up is a horizontal vector perpendicular
        // to the facing, used as the sideways axis; the fallback covers a near-zero result.
        Vec3 right = look.cross(new Vec3(0.0, 1.0, 0.0));
        if (right.lengthSqr() < 0.001) {
            right = new Vec3(1.0, 0.0, 0.0);
        }
        right = right.normalize();
        boolean mastered = state.mastered;
        int columns = mastered ? 19 : 17;
        // Meteors fill a grid across the facing. With 17 columns, index 20 gives row 20 % 17 − 8 =
        // −5 and lane 20/17 ≈ 1.18. side is then −5 × 21 plus a sine wave of up to ±7 plus jitter
        // of ±9. forward is −40 + 1.18 × 9 plus 0 to 42.
        double row = (index % columns) - ((columns - 1) * 0.5);
        double lane = index / (double) columns;
        double wave = Math.sin(index * 0.47) * (mastered ? 9.0 : 7.0);
        double side = row * (mastered ? 24.0 : 21.0) + wave + (level.random.nextDouble() - 0.5) * 18.0;
        double forward = -40.0 + lane * 9.0 + level.random.nextDouble() * 42.0;
        Vec3 target = state.center
                .add(right.scale(side))
                .add(look.scale(forward))
                .add((level.random.nextDouble() - 0.5) * 5.0, 0.0, (level.random.nextDouble() - 0.5) * 5.0);
        // The start point is 145 to 310 blocks back along the facing, up to 15 blocks to the side
        // and 92 to 128 blocks up, so each meteor comes down at an angle toward its target.
        Vec3 start = target
                .subtract(look.scale(145.0 + level.random.nextDouble() * 165.0))
                .add(right.scale((level.random.nextDouble() - 0.5) * 30.0))
                .add(0.0, 92.0 + level.random.nextDouble() * 36.0, 0.0);
        MichaelMeteorEntity meteor = ModEntityTypes.MICHAEL_METEOR.get().create(level);
        // If creation fails this index is skipped; tick has already counted it in spawnedSmall.
        if (meteor == null) {
            return;
        }
        meteor.setup(owner, start, target, mastered ? 185.0F : 138.0F, mastered ? 92.0F : 68.0F, mastered ? 6.4F : 5.2F, false);
        level.addFreshEntity(meteor);
    }

    private static void spawnBigMeteor(ServerLevel level, LivingEntity owner, MeteorState state) {
        Vec3 look = state.look;
        Vec3 right = look.cross(new Vec3(0.0, 1.0, 0.0));
        if (right.lengthSqr() < 0.001) {
            right = new Vec3(1.0, 0.0, 0.0);
        }
        right = right.normalize();
        // The big meteor lands 10 (mastered) or 6 blocks past the center and starts 340 or 300
        // back, 14 or 10 toward −right and 156 or 138 up.
        Vec3 bigTarget = state.center.add(state.look.scale(state.mastered ? 10.0 : 6.0));
        Vec3 bigStart = bigTarget.subtract(look.scale(state.mastered ? 340.0 : 300.0)).add(right.scale(state.mastered ? -14.0 : -10.0)).add(0.0, state.mastered ? 156.0 : 138.0, 0.0);
        MichaelMeteorEntity bigMeteor = ModEntityTypes.MICHAEL_METEOR.get().create(level);
        if (bigMeteor != null) {
            float damage = MoreSkillsConfigs.GRAND.michaelAngelOfLocks.shifuruBigMeteorDamage.get().floatValue();
            // Unmastered damage scales from the config value: with 1000 it passes 780 and 460,
            // while mastered passes 1000 and 600.
            bigMeteor.setup(owner, bigStart, bigTarget, state.mastered ? damage : damage * 0.78F, state.mastered ? damage * 0.6F : damage * 0.46F, state.mastered ? 118.0F : 96.0F, true);
            level.addFreshEntity(bigMeteor);
        }
    }

    public static void tick(ServerLevel level) {
        Iterator<MeteorState> iterator = METEORS.values().iterator();
        while (iterator.hasNext()) {
            MeteorState state = iterator.next();
            // Each call handles only the showers in its own level's dimension and leaves the rest
            // for that level's call.
            if (!state.dimension.equals(level.dimension())) {
                continue;
            }
            long now = level.getGameTime();
            LivingEntity owner = entity(level, state.owner);
            // An owner not found in this level ends the shower at once; the tick equal to endTick
            // still runs because the test is strictly greater.
            if (now > state.endTick || owner == null) {
                iterator.remove();
                continue;
            }
            long age = now - state.startTick;
            // One small meteor every 10 ticks of age, the post-increment passing the current
            // index. With 1320 ticks, ages 0 to 1320 allow at most 133 spawns.
            if (age % 10L == 0L && state.spawnedSmall < state.totalSmall) {
                spawnSmallMeteor(level, owner, state, state.spawnedSmall++);
            }
            // bigSpawned makes the big meteor spawn once, at age 980 (49 s) when mastered or 860
            // (43 s) otherwise.
            if (!state.bigSpawned && age >= (state.mastered ? 980L : 860L)) {
                state.bigSpawned = true;
                spawnBigMeteor(level, owner, state);
            }
        }
    }

    private static LivingEntity entity(ServerLevel level, UUID uuid) {
        Entity e = level.getEntity(uuid);
        return e instanceof LivingEntity living ? living : null;
    }

    /**
     * Fixed launch data plus two counters that only tick changes: spawnedSmall and bigSpawned.
     */
    private static final class MeteorState {
        private final UUID owner;
        private final net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension;
        private final Vec3 center;
        private final Vec3 look;
        private final long endTick;
        private final long startTick;
        private final boolean mastered;
        private final int totalSmall;
        private int spawnedSmall;
        private boolean bigSpawned;

        private MeteorState(UUID owner, net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension, Vec3 center, Vec3 look, long endTick, long startTick, boolean mastered, int totalSmall) {
            this.owner = owner;
            this.dimension = dimension;
            this.center = center;
            this.look = look;
            this.endTick = endTick;
            this.startTick = startTick;
            this.mastered = mastered;
            this.totalSmall = totalSmall;
        }
    }
}
