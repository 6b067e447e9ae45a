// Stand-in for NeoForge's NetworkRegistry (net.neoforged.neoforge.network.registration): the payload types registered
// through PayloadRegistrar and the in-process delivery: a payload is encoded with its StreamCodec into a buffer,
// decoded again and handed to the handler registered for the receiving side, all on the calling thread.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

public final class NetworkRegistry {
    private NetworkRegistry() {}

    /** One registered payload type: its codec and the handler of each side (null where it can't be received). */
    public record Entry<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
                                                       StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                       IPayloadHandler<T> clientHandler,
                                                       IPayloadHandler<T> serverHandler,
                                                       String version, boolean optional) {}

    private static final Map<ResourceLocation, Entry<?>> ENTRIES = new LinkedHashMap<>();
    private static Supplier<Player> clientPlayer = () -> null;

    public static synchronized <T extends CustomPacketPayload> void register(Entry<T> entry) {
        Entry<?> old = ENTRIES.get(entry.type().id());
        if (old != null) throw new IllegalStateException("Payload " + entry.type().id() + " is already registered");
        ENTRIES.put(entry.type().id(), entry);
    }

    public static synchronized Map<ResourceLocation, Entry<?>> entries() { return new LinkedHashMap<>(ENTRIES); }

    public static synchronized boolean isRegistered(ResourceLocation id) { return ENTRIES.containsKey(id); }

    /** Which player stands for this process's client when a payload is sent to the server (default: none). */
    public static void setClientPlayer(Supplier<Player> player) { clientPlayer = player == null ? () -> null : player; }

    public static Player clientPlayer() { return clientPlayer.get(); }

    /** Server to client: hands the payload to the client handler, with the given player as the context's player. */
    public static void deliverToClient(ServerPlayer receiver, CustomPacketPayload payload) {
        deliver(payload, true, receiver);
    }

    /** Client to server: hands the payload to the server handler, with sender as the context's player. */
    public static void deliverToServer(Player sender, CustomPacketPayload payload) {
        deliver(payload, false, sender);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(CustomPacketPayload payload, boolean toClient, Player player) {
        Entry<T> entry;
        synchronized (NetworkRegistry.class) { entry = (Entry<T>) ENTRIES.get(payload.type().id()); }
        if (entry == null) throw new IllegalStateException("Payload " + payload.type().id() + " was sent but never registered");
        IPayloadHandler<T> handler = toClient ? entry.clientHandler() : entry.serverHandler();
        if (handler == null)
            throw new IllegalStateException("Payload " + payload.type().id() + " may not be sent " + (toClient ? "to the client" : "to the server"));
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        ((StreamCodec<? super RegistryFriendlyByteBuf, T>) entry.codec()).encode(buf, (T) payload);
        T decoded = ((StreamCodec<? super RegistryFriendlyByteBuf, T>) entry.codec()).decode(buf);
        handler.handle(decoded, new Context(player, toClient));
    }

    private record Context(Player player, boolean isClientbound) implements IPayloadContext {
        @Override
        public void reply(CustomPacketPayload payload) {
            if (isClientbound) deliverToServer(player, payload);
            else if (player instanceof ServerPlayer sp) deliverToClient(sp, payload);
        }
    }
}
