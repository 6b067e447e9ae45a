// Stand-in for Minecraft's ServerGamePacketListenerImpl (net.minecraft.server.network): a server player's
// connection with no network; packets sent to the client are kept in a list and, when a client has joined on this
// connection (the integrated server's local client), handed to its listener; teleport and a move packet move the player
// (no movement checks); the client's slot clicks, menu button clicks and menu closes reach the player's open menu. handleChat is the
// player's chat message: NeoForge's ServerChatEvent, then unless cancelled the message goes to every player.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.ClickType;

public class ServerGamePacketListenerImpl implements ServerGamePacketListener {
    public ServerPlayer player;
    private final MinecraftServer server;
    private final List<Packet<?>> sent = new ArrayList<>();
    private ClientGamePacketListener client;
    private boolean clientIsFloating;
    private int aboveGroundTickCount;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) { this.server = server; this.player = player; }

    public void tick() {
        if (clientIsFloating) aboveGroundTickCount++; else aboveGroundTickCount = 0;
    }
    public void handleMovePlayer(ServerboundMovePlayerPacket packet) {
        ((Entity) (Object) player).moveTo(packet.getX(player.getX()), packet.getY(player.getY()), packet.getZ(player.getZ()), packet.getYRot(player.getYRot()), packet.getXRot(player.getXRot()));
    }
    private boolean noBlocksAround(Entity entity) {
        return entity.level().noCollision(entity, entity.getBoundingBox().inflate(0.0625D).expandTowards(0.0D, -0.55D, 0.0D));
    }
    /** The local client joins on this connection: the packets sent from now on reach its listener. */
    public void setClient(ClientGamePacketListener client) { this.client = client; }
    @SuppressWarnings("unchecked")
    public void send(Packet<?> packet) {
        sent.add(packet);
        if (client != null) ((Packet<ClientGamePacketListener>) packet).handle(client);
    }
    public void handleContainerClick(int containerId, int slotId, int button, ClickType type) {
        if (player.containerMenu.containerId == containerId && player.containerMenu.stillValid(player)) {
            player.containerMenu.clicked(slotId, button, type, player);
            player.containerMenu.broadcastChanges();
        }
    }
    public void handleContainerButtonClick(int containerId, int buttonId) {
        if (player.containerMenu.containerId == containerId && player.containerMenu.stillValid(player)) {
            player.containerMenu.clickMenuButton(player, buttonId);
            player.containerMenu.broadcastChanges();
        }
    }
    public void handleChat(String text) {
        var event = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.ServerChatEvent(player, text, net.minecraft.network.chat.Component.literal(text)));
        if (!event.isCanceled()) server.getPlayerList().broadcastChatMessage(event.getMessage(), player);
    }
    public void handleContainerClose(int containerId) { player.doCloseContainer(); }
    public List<Packet<?>> getSentPackets() { return sent; }
    public void teleport(double x, double y, double z, float yRot, float xRot) {
        ((Entity) (Object) player).moveTo(x, y, z, yRot, xRot);
    }
    public ServerPlayer getPlayer() { return player; }
    public MinecraftServer getServer() { return server; }
}
