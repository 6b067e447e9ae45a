// Stand-in for NeoForge's ItemFishedEvent (net.neoforged.neoforge.event.entity.player): a player reels in items; cancellable.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.ICancellableEvent;

import java.util.List;

public class ItemFishedEvent extends PlayerEvent implements ICancellableEvent {
    /**
     * Holds no hook or rod damage, which NeoForge's event also carries.
     */
    private final List<ItemStack> stacks;

    public ItemFishedEvent(Player player, List<ItemStack> stacks) { super(player); this.stacks = stacks; }

    public List<ItemStack> getDrops() { return stacks; }
}
