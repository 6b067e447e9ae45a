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

/**
 * Single-use, fireproof, stack-of-one items. Using one records the active key and expiry in the
 * player's persistent data, then starts the cooldown.
 */
public abstract class KingArtifactItem extends Item {
    public static final String TAG_ACTIVE_KEY = "tms_artifact_active";
    /**
     * This is compared with level game time, not with a tick countdown.
     */
    public static final String TAG_ACTIVE_UNTIL = "tms_artifact_until"; // absolute gametime

    private final String key;
    private final int durationTicks;
    private final int cooldownTicks;

    protected KingArtifactItem(String key, Rarity rarity, int durationTicks, int cooldownTicks) {
        super(new Item.Properties().m_41487_(1).m_41497_(rarity).m_41486_());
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
     * Returning false stops the item from being put in an item frame.
     */
    @Override
    public boolean m_142095_() {
        return false;
    }

    public final String getKey() { return key; }
    public final int getDurationTicks() { return durationTicks; }
    public final int getCooldownTicks() { return cooldownTicks; }

    @Override
    public final InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The client reports success without consuming, so the hand animation plays; the server
        // does the real work.
        if (level.f_46443_) return InteractionResultHolder.m_19092_(stack, true);

        if (!(player instanceof ServerPlayer sp)) return InteractionResultHolder.m_19100_(stack);

        if (!(sp.f_19853_ instanceof ServerLevel sl)) return InteractionResultHolder.m_19100_(stack);

        // item still on cooldown
        if (sp.m_36335_().m_41519_(this)) {
            return InteractionResultHolder.m_19100_(stack);
        }

        // A newly used artifact overwrites any active key and expiry, so only one artifact is
        // tracked at a time.
        long until = sl.m_46467_() + durationTicks;
        sp.getPersistentData().m_128359_(TAG_ACTIVE_KEY, key);
        sp.getPersistentData().m_128356_(TAG_ACTIVE_UNTIL, until);

        // This runs before the stack shrinks, so subclasses still see the player holding the item.
        onActivate(sp);

        // cooldown (this is the anti-spam)
        sp.m_36335_().m_41524_(this, cooldownTicks);

        // consume
        stack.m_41774_(1);

        // VFX/SFX (cheap)
        sl.m_5594_(null, sp.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS, 0.9f, 1.1f);
        sl.m_8767_(ParticleTypes.f_123747_, sp.m_20185_(), sp.m_20186_()+1.0, sp.m_20189_(), 2, 0, 0, 0, 0.0);
        sl.m_8767_(ParticleTypes.f_123809_,  sp.m_20185_(), sp.m_20186_()+1.0, sp.m_20189_(), 70, 0.75, 0.35, 0.75, 0.05);

        return InteractionResultHolder.m_19092_(stack, false);
    }

    protected abstract void onActivate(ServerPlayer sp);
}
