/*
 * Provides a held attack mode that seals a targeted player in a prison once the owner has kept
 * looking at them for a configured number of seconds. Progress is kept in the skill instance's tag
 * as the target UUID and a count of held seconds. onHeld raises the count every 20 held ticks,
 * decay lowers it while no valid player is in sight, and clear resets it after a seal, a failure
 * or a key release. Sealing, the charge effects and the active-prison check are handed to
 * AsmodayPrisonRealmManager; range, hold time, slow, cost and cooldown have mastered variants.
 */
package com.github.prinevo.moreskills.handler.asmoday;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class AsmodayPrisonRealm implements AsmodayAttack {
    /**
     * Tag keys in the skill instance's tag that carry the hold progress across held ticks.
     */
    private static final String TAG_TARGET = "AsmodayPrisonTarget";
    private static final String TAG_HELD_SECONDS = "AsmodayPrisonHeldSeconds";

    @Override
    public String modeId() {
        return "asmoday.prison_realm";
    }

    @Override
    public double magiculeCost(LivingEntity entity, ManasSkillInstance instance) {
        return instance.isMastered(entity) ? cfg().prisonRealmCostMastered.get() : cfg().prisonRealmCost.get();
    }

    @Override
    public void activate(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;
        entity.sendSystemMessage(Component.literal("Hold this mode while staring at a player for "
                + cfg().prisonRealmHoldSeconds.get() + " seconds.").withStyle(ChatFormatting.DARK_RED));
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (entity.level().isClientSide()) return true;
        if (!(entity instanceof ServerPlayer owner)) {
            entity.sendSystemMessage(Component.literal("Only a player can become the prison's lock.").withStyle(ChatFormatting.RED));
            clear(instance);
            return false;
        }

        if (AsmodayPrisonRealmManager.hasActivePrison(owner)) {
            owner.displayClientMessage(Component.literal("You are already holding a closed space.").withStyle(ChatFormatting.RED), true);
            return true;
        }

        double range = instance.isMastered(owner) ? cfg().prisonRealmRangeMastered.get() : cfg().prisonRealmRange.get();
        Entity selected = ObjectSelectionHelper.getTargetingEntity(owner, range, false);
        // Looking at no valid player (not a player, the owner, invulnerable or spectating) lets
        // progress decay instead of resetting it at once.
        if (!(selected instanceof ServerPlayer target) || target == owner || target.getAbilities().invulnerable || target.isSpectator()) {
            decay(owner, instance, heldTicks);
            return true;
        }

        CompoundTag tag = instance.getOrCreateTag();
        // The stored target stays until decay or clear removes it, and this branch takes away one
        // second on every held tick. Looking at a different player therefore drains progress
        // quickly, and that player can only become the target after the owner looks away until
        // decay drops the count to zero.
        if (tag.contains(TAG_TARGET) && !Objects.equals(tag.getUUID(TAG_TARGET), target.getUUID())) {
            tag.putInt(TAG_HELD_SECONDS, Math.max(0, tag.getInt(TAG_HELD_SECONDS) - 1));
            owner.displayClientMessage(Component.literal("Target changed. Spatial sentence destabilizing.").withStyle(ChatFormatting.RED), true);
            return true;
        }

        tag.putUUID(TAG_TARGET, target.getUUID());
        int seconds = tag.getInt(TAG_HELD_SECONDS);
        int required = cfg().prisonRealmHoldSeconds.get();

        // Counts one second per 20 held ticks, skipping tick 0. Example: with 5 required and no
        // earlier progress, the count reaches 5 at heldTicks 100.
        if (heldTicks % 20 == 0 && heldTicks > 0) {
            seconds++;
            tag.putInt(TAG_HELD_SECONDS, seconds);
            int remaining = Math.max(0, required - seconds);
            owner.displayClientMessage(Component.literal("Five-Hundred-Year Closed Space: " + seconds + "/" + required + " | " + remaining + "s")
                    .setStyle(Style.EMPTY.withColor(ChatFormatting.DARK_RED)), true);
            target.displayClientMessage(Component.literal("Space is closing around you. " + remaining + "s")
                    .setStyle(Style.EMPTY.withColor(ChatFormatting.RED)), true);
            AsmodayPrisonRealmManager.sendChargeFx(owner, target, seconds, required, instance.isMastered(owner));
            owner.level().playSound(null, owner.getX(), owner.getY(), owner.getZ(), SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.PLAYERS, 0.45F, 0.26F);
        }

        // The slow is applied on every held tick while the target is locked, not just once per
        // second.
        target.setDeltaMovement(target.getDeltaMovement().scale(cfg().prisonRealmHoldSlowMultiplier.get()));
        target.hurtMarked = true;

        if (seconds < required) return true;

        // Energy is checked only once the full hold time is reached; running out resets progress
        // completely.
        if (EnergyHelper.isOutOfEnergy(owner, instance, mode)) {
            owner.sendSystemMessage(Component.literal("You lack the energy to close a five-hundred-year space.").withStyle(ChatFormatting.RED));
            clear(instance);
            return false;
        }

        // The mastery point and cooldown apply only if the manager reports a successful seal, but
        // progress is cleared either way, so a failed seal needs a full new hold.
        boolean sealed = AsmodayPrisonRealmManager.seal(owner, target, instance.isMastered(owner));
        if (sealed) {
            instance.addMasteryPoint(owner);
            instance.setCoolDown(instance.isMastered(owner) ? cfg().prisonRealmCooldownTicksMastered.get() : cfg().prisonRealmCooldownTicks.get(), mode);
        }
        clear(instance);
        return false;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        // Releasing the key resets progress, so a partial hold never carries over to the next
        // press.
        clear(instance);
    }

    /**
     * Takes away one second per 20 held ticks, including tick 0, and forgets the target once the
     * count reaches zero.
     */
    private static void decay(ServerPlayer owner, ManasSkillInstance instance, int heldTicks) {
        CompoundTag tag = instance.getOrCreateTag();
        if (heldTicks % 20 == 0) {
            int seconds = Math.max(0, tag.getInt(TAG_HELD_SECONDS) - 1);
            tag.putInt(TAG_HELD_SECONDS, seconds);
            if (seconds <= 0) tag.remove(TAG_TARGET);
            owner.displayClientMessage(Component.literal("Keep your sight locked on a player. " + seconds + "/" + cfg().prisonRealmHoldSeconds.get())
                    .withStyle(ChatFormatting.DARK_GRAY), true);
        }
    }

    private static void clear(ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        tag.remove(TAG_TARGET);
        tag.putInt(TAG_HELD_SECONDS, 0);
    }

    private static MoreSkillsConfigs.AsmodayConfig cfg() {
        return MoreSkillsConfigs.GRAND.asmoday;
    }
}
