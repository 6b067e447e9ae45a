// Stand-in for Minecraft's MultiPlayerGameMode (net.minecraft.client.multiplayer): a menu button click is recorded and sent
// to the server through the connection (if joined), where the server player's open menu gets it.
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
        if (minecraft.getConnection() != null) minecraft.getConnection().send(server -> server.handleContainerButtonClick(containerId, buttonId));
    }

    public GameType getPlayerMode() { return gameType; }
    public void setLocalMode(GameType gameType) { this.gameType = gameType; }
}
