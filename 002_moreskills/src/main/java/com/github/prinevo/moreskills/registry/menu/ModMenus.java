/*
 * Registers two menu types under the mod's namespace through a deferred register; each factory is
 * given a window id, the player inventory and an extra data buffer when the menu is opened on the
 * client.
 */
package com.github.prinevo.moreskills.registry.menu;

import com.github.prinevo.moreskills.casino.GreedCasinoMenu;
import com.github.prinevo.moreskills.fungus.FungusInfectionMenu;

import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModMenus {
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(ForgeRegistries.MENU_TYPES, "tensuramoreskills");

    /**
     * The buffer is ignored here, so this menu is built from the window id and inventory alone.
     */
    public static final RegistryObject<MenuType<GreedCasinoMenu>> GREED_CASINO_MENU = MENUS.register("greed_casino_menu",
            () -> IForgeMenuType.create((windowId, inv, data) -> new GreedCasinoMenu(windowId, inv)));

    public static final RegistryObject<MenuType<FungusInfectionMenu>> FUNGUS_INFECTION_MENU = MENUS.register(
            "fungus_infection_menu",
            () -> IForgeMenuType.create(FungusInfectionMenu::new)
    );

}
