// Stand-in for Minecraft's MenuProvider (net.minecraft.world): makes a menu and names it.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuConstructor;

public interface MenuProvider extends MenuConstructor {
    Component getDisplayName();
}
