// Stand-in for Minecraft's PlayerList (net.minecraft.server.players): the server's online players, found by uuid
// or name. Add players with addPlayer (no networking). respawn is the death screen's Respawn: the game makes a new
// ServerPlayer and copies into it what it keeps; here the same player object comes back (so whoever holds it keeps it),
// alive at its respawn point (else the world spawn) with full health, and NeoForge's PlayerEvent.Clone (original and new
// are that object) and PlayerRespawnEvent are posted as the game posts them, for listeners to carry their data over.
// A chat message reaches every player as "<name> message".
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.portal.DimensionTransition;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) { this.server = server; }
    public MinecraftServer getServer() { return server; }
    /** Adds an online player; it also joins the level it is in. */
    public void addPlayer(ServerPlayer player) {
        if (!players.contains(player)) players.add(player);
        Entity e = (Entity) (Object) player;
        if (e.level() != null) e.level().addFreshEntity(e);
    }
    /** A player logs in: joins the list and its level, then PlayerEvent.PlayerLoggedInEvent is posted. */
    public void placeNewPlayer(ServerPlayer player) {
        addPlayer(player);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent(player));
    }
    public void remove(ServerPlayer player) { players.remove(player); }
    public ServerPlayer respawn(ServerPlayer player, boolean keepAllPlayerData, Entity.RemovalReason reason) {
        DimensionTransition to = player.findRespawnPositionAndUseSpawnBlock(keepAllPlayerData, DimensionTransition.DO_NOTHING);
        player.restoreAfterDeath();
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(player, player, !keepAllPlayerData));
        player.teleportTo(to.newLevel(), to.pos().x, to.pos().y, to.pos().z, to.yRot(), to.xRot());
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player, keepAllPlayerData));
        return player;
    }
    public List<ServerPlayer> getPlayers() { return players; }
    public int getPlayerCount() { return players.size(); }
    public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer p : players) if (((Entity) (Object) p).getUUID().equals(uuid)) return p;
        return null;
    }
    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (((Entity) (Object) p).getName().getString().equalsIgnoreCase(name)) return p;
        return null;
    }
    public void broadcastChatMessage(net.minecraft.network.chat.Component message, ServerPlayer sender) {
        for (ServerPlayer p : players) p.sendSystemMessage(net.minecraft.network.chat.Component.translatableWithFallback("chat.type.text", "<%s> %s", sender.getDisplayName(), message));
    }
    public void broadcastSystemMessage(net.minecraft.network.chat.Component message, boolean bypassHiddenChat) {
        for (ServerPlayer p : players) p.sendSystemMessage(message);
    }
}
