/*
 * Base for single-use artifact items. A server-side use records the artifact's key and its end
 * game time in the player's persistent data, then lets the subclass store its own effect counter
 * through onActivate. After that it starts a cooldown for this item and consumes the stack.
 * Subclasses supply only a key, rarity, duration, cooldown and onActivate. The active key and end
 * time are one shared pair of slots, so a newer activation overwrites an older one.
 */
package com.github.prinevo.moreskills.ability.skill.ultimate.enuma;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.Level;

public abstract class KingArtifactItem extends Item {
    /**
     * TAG_ACTIVE_UNTIL holds an absolute game time, the moment of use plus durationTicks.
     */
    public static final String TAG_ACTIVE_KEY = "tms_artifact_active";
    public static final String TAG_ACTIVE_UNTIL = "tms_artifact_until"; // absolute gametime

    private final String key;
    private final int durationTicks;
    private final int cooldownTicks;

    protected KingArtifactItem(String key, Rarity rarity, int durationTicks, int cooldownTicks) {
        // Each stack holds one item and is fire resistant, and its rarity comes from the subclass.
        super(new Item.Properties().stacksTo(1).rarity(rarity).fireResistant());
        this.key = key;
        this.durationTicks = durationTicks;
        this.cooldownTicks = cooldownTicks;
    }

    // Artifacts cannot be dropped
    @Override
    public boolean onDroppedByPlayer(ItemStack stack, Player player) {
        return false;
    }

    /**
     * Returning false keeps the artifact out of items that carry other items.
     */
    @Override
    public boolean canFitInsideContainerItems() {
        return false;
    }

    public final String getKey() { return key; }
    public final int getDurationTicks() { return durationTicks; }
    public final int getCooldownTicks() { return cooldownTicks; }

    @Override
    public final InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The client reports success without touching any state; every write happens below, on the
        // server.
        if (level.isClientSide) return InteractionResultHolder.sidedSuccess(stack, true);

        if (!(player instanceof ServerPlayer sp)) return InteractionResultHolder.fail(stack);

        if (!(sp.level() instanceof ServerLevel sl)) return InteractionResultHolder.fail(stack);

        // item still on cooldown
        if (sp.getCooldowns().isOnCooldown(this)) {
            return InteractionResultHolder.fail(stack);
        }

        // For example, game time 1000 with a 1200-tick duration stores 2200.
        long until = sl.getGameTime() + durationTicks;
        sp.getPersistentData().putString(TAG_ACTIVE_KEY, key);
        sp.getPersistentData().putLong(TAG_ACTIVE_UNTIL, until);

        // Runs after the key and end time are stored, and before the cooldown and the consume.
        onActivate(sp);

        // cooldown (this is the anti-spam)
        sp.getCooldowns().addCooldown(this, cooldownTicks);

        // consume
        stack.shrink(1);

        // VFX/SFX (cheap)
        sl.playSound(null, sp.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.9f, 1.1f);
        sl.sendParticles(ParticleTypes.FLASH, sp.getX(), sp.getY()+1.0, sp.getZ(), 2, 0, 0, 0, 0.0);
        sl.sendParticles(ParticleTypes.ENCHANT,  sp.getX(), sp.getY()+1.0, sp.getZ(), 70, 0.75, 0.35, 0.75, 0.05);

        return InteractionResultHolder.sidedSuccess(stack, false);
    }

    /**
     * Called once per successful server-side use; implementations write their effect state to the
     * player.
     */
    protected abstract void onActivate(ServerPlayer sp);
}
