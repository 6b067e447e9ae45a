// Stand-in for Minecraft's ReceivingLevelScreen (net.minecraft.client.gui.screens): the level-loading screen.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/**
 * Never closes itself, unlike Minecraft's, which closes once the level arrives.
 */
public class ReceivingLevelScreen extends Screen {
    public ReceivingLevelScreen() { super(Component.empty()); }

    @Override public boolean shouldCloseOnEsc() { return false; }
    @Override public boolean isPauseScreen() { return false; }
}
