// Stand-in for Minecraft's MultiPlayerGameMode (net.minecraft.client.multiplayer): a menu button click is handed to the
// player's open menu in the same process (as the server would), and recorded.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.GameType;

import java.util.ArrayList;
import java.util.List;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private GameType gameType = GameType.SURVIVAL;
    public final List<int[]> buttonClicks = new ArrayList<>();

    public MultiPlayerGameMode(Minecraft minecraft) { this.minecraft = minecraft; }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
        buttonClicks.add(new int[]{containerId, buttonId});
        var player = minecraft.player;
        if (player != null && player.containerMenu != null && player.containerMenu.containerId == containerId)
            player.containerMenu.clickMenuButton(player, buttonId);
    }

    public GameType getPlayerMode() { return gameType; }
    public void setLocalMode(GameType gameType) { this.gameType = gameType; }
}
