// Stand-in for Minecraft's MenuScreens (net.minecraft.client.gui.screens): skeleton made by the NeoForge helper; only
// the ScreenConstructor type RegisterMenuScreensEvent takes (its screen bound is Screen alone, so that javac infers
// the lambdas the mod registers; the event keeps the Screen & MenuAccess bound).
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class MenuScreens {
    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        U create(T menu, Inventory inventory, Component title);
    }
}
