// Stand-in for ManasCore's NetworkUtils (io.github.manasmods.manascore.network.api.util): registers payload handlers with
// Architectury's NetworkManager stand-in (payloads are handed over in-process; the codec is kept but not used).
package io.github.manasmods.manascore.network.api.util;

import dev.architectury.networking.NetworkManager;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import java.util.function.BiConsumer;

public final class NetworkUtils {
    private NetworkUtils() {}

    public static <T extends CustomPacketPayload> void registerC2SPayload(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, BiConsumer<T, NetworkManager.PacketContext> handler) {
        NetworkManager.registerReceiver(NetworkManager.Side.C2S, type, handler);
    }

    public static <T extends CustomPacketPayload> void registerS2CPayload(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, BiConsumer<T, NetworkManager.PacketContext> handler) {
        NetworkManager.registerReceiver(NetworkManager.Side.S2C, type, handler);
    }
}
