// Stand-in for Architectury's NetworkManager (dev.architectury.networking): no network; a payload sent to the other side
// is handed at once to the handler registered for its type on that side (NetworkUtils registers them), in this process.
package dev.architectury.networking;

import dev.architectury.utils.Env;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import org.jetbrains.annotations.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

public final class NetworkManager {
    private static final Map<ResourceLocation, BiConsumer<Object, PacketContext>> C2S = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, BiConsumer<Object, PacketContext>> S2C = new ConcurrentHashMap<>();
    /** The server-side player that stands for this client when it sends to the server (set by the host/example). */
    @Nullable private static volatile ServerPlayer clientPlayer;

    private NetworkManager() {}

    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void registerReceiver(Side side, CustomPacketPayload.Type<T> type, BiConsumer<T, PacketContext> handler) {
        (side == Side.C2S ? C2S : S2C).put(type.id(), (BiConsumer<Object, PacketContext>) (BiConsumer<?, PacketContext>) handler);
    }

    public static void setClientPlayer(@Nullable ServerPlayer player) { clientPlayer = player; }
    @Nullable public static ServerPlayer getClientPlayer() { return clientPlayer; }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        BiConsumer<Object, PacketContext> h = S2C.get(payload.type().id());
        if (h != null) h.accept(payload, new PacketContext(Env.CLIENT, player));
    }

    public static void sendToPlayers(Iterable<ServerPlayer> players, CustomPacketPayload payload) {
        for (ServerPlayer p : players) sendToPlayer(p, payload);
    }

    public static void sendToServer(CustomPacketPayload payload) {
        BiConsumer<Object, PacketContext> h = C2S.get(payload.type().id());
        if (h != null) h.accept(payload, new PacketContext(Env.SERVER, clientPlayer));
    }

    public static boolean canServerReceive(CustomPacketPayload.Type<?> type) { return C2S.containsKey(type.id()); }
    public static boolean canPlayerReceive(ServerPlayer player, CustomPacketPayload.Type<?> type) { return S2C.containsKey(type.id()); }

    public enum Side { S2C, C2S }

    public static class PacketContext {
        private final Env env;
        @Nullable private final Player player;

        public PacketContext(Env env, @Nullable Player player) { this.env = env; this.player = player; }

        @Nullable public Player getPlayer() { return player; }
        public Env getEnvironment() { return env; }
        /** Runs the task right away (there is one thread here). */
        public void queue(Runnable task) { task.run(); }
    }
}
