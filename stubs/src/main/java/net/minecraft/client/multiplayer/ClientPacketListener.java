// Stand-in for Minecraft's ClientPacketListener (net.minecraft.client.multiplayer): the client's end of the local connection
// to its integrated server (no network: what one side sends is handed to the other side's listener). handleLogin does
// what the login packet does: the client's level (the player's dimension) and its LocalPlayer (same id, uuid, name,
// place), then NeoForge's client commands (ClientCommandHandler). The server's open-screen and close packets open the
// registered screen (MenuScreens) and close it. A listener made with no server end (tests) sends nothing.
package net.minecraft.client.multiplayer;

import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.neoforged.neoforge.client.ClientCommandHandler;

public class ClientPacketListener implements ClientGamePacketListener {
    private final Minecraft minecraft;
    private final ServerGamePacketListenerImpl server;

    public ClientPacketListener() { this(Minecraft.getInstance(), null); }

    public ClientPacketListener(Minecraft minecraft, ServerGamePacketListenerImpl server) {
        this.minecraft = minecraft;
        this.server = server;
        if (server != null) server.setClient(this);
    }

    public void handleLogin() {
        ServerPlayer joined = server.getPlayer();
        ClientLevel level = new ClientLevel(joined.level().dimension());
        LocalPlayer player = new LocalPlayer(level, joined.getGameProfile());
        player.setId(joined.getId());
        player.moveTo(joined.getX(), joined.getY(), joined.getZ(), joined.getYRot(), joined.getXRot());
        level.addEntity(player);
        minecraft.level = level;
        minecraft.player = player;
        minecraft.setConnection(this);
        ClientCommandHandler.init();
    }

    /** Hands a serverbound message to the server's end of the connection. */
    public void send(Consumer<ServerGamePacketListenerImpl> packet) {
        if (server != null) packet.accept(server);
    }

    @Override
    public void handleOpenScreen(ClientboundOpenScreenPacket packet) {
        MenuScreens.create(packet.type(), minecraft, packet.containerId(), packet.title(), packet.extraData());
    }

    @Override
    public void handleContainerClose(ClientboundContainerClosePacket packet) {
        if (minecraft.player != null) minecraft.player.clientSideCloseContainer();
    }
}
