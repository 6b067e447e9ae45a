// Stand-in for Minecraft's ServerPlayerGameMode (net.minecraft.server.level): the player's current game mode.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameMode = GameType.SURVIVAL, previousGameMode;

    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }
    public GameType getGameModeForPlayer() { return gameMode; }
    public GameType getPreviousGameModeForPlayer() { return previousGameMode; }
    public boolean changeGameModeForPlayer(GameType type) {
        if (type == gameMode) return false;
        previousGameMode = gameMode; gameMode = type;
        return true;
    }
    public boolean isCreative() { return gameMode == GameType.CREATIVE; }
    public boolean isSurvival() { return gameMode.isSurvival(); }
}
