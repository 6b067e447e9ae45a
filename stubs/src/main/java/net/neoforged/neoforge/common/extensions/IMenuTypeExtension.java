// Stand-in for NeoForge's IMenuTypeExtension (net.neoforged.neoforge.common.extensions): makes a MenuType whose menus
// are built by an IContainerFactory (used as the MenuType's MenuSupplier).
package net.neoforged.neoforge.common.extensions;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.network.IContainerFactory;

public interface IMenuTypeExtension {
    static <T extends AbstractContainerMenu> MenuType<T> create(IContainerFactory<T> factory) {
        return new MenuType<>(factory);
    }
}
