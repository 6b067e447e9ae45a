// Stand-in for NeoForge's IContainerFactory (net.neoforged.neoforge.network): builds a menu from window id, inventory and
// the opening buffer; as a plain MenuSupplier it passes an empty buffer.
package net.neoforged.neoforge.network;

import io.netty.buffer.Unpooled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

@FunctionalInterface
public interface IContainerFactory<T extends AbstractContainerMenu> extends MenuType.MenuSupplier<T> {
    T create(int windowId, Inventory inv, RegistryFriendlyByteBuf data);

    @Override
    default T create(int windowId, Inventory inv) { return create(windowId, inv, new RegistryFriendlyByteBuf(Unpooled.buffer())); }
}
