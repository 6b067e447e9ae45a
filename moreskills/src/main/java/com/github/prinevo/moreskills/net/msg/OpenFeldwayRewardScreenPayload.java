/*
 * Tells the client to open the Feldway reward screen for a given list of skill ids. The list is
 * written as a counted sequence of resource locations and read back in the same order. handle then
 * queues the screen opening on the client with that list.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.net.client.ClientPayloadExecutor;

import dev.architectury.networking.NetworkManager;
import dev.architectury.utils.Env;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public record OpenFeldwayRewardScreenPayload(List<ResourceLocation> skills) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<OpenFeldwayRewardScreenPayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "open_feldway_reward_screen"));
    public static final StreamCodec<FriendlyByteBuf, OpenFeldwayRewardScreenPayload> STREAM_CODEC = CustomPacketPayload.codec(OpenFeldwayRewardScreenPayload::encode, OpenFeldwayRewardScreenPayload::new);

    public OpenFeldwayRewardScreenPayload(FriendlyByteBuf buf) {
        // readList first reads the element count and then reads one resource location per entry,
        // which mirrors writeCollection in encode.
        this(buf.readList(entryBuf -> entryBuf.readResourceLocation()));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeCollection(this.skills, FriendlyByteBuf::writeResourceLocation);
    }

    /**
     * This is an instance method, unlike the static handlers in the other payloads, and it does
     * nothing outside the client environment.
     */
    public void handle(NetworkManager.PacketContext context) {
        if (context.getEnvironment() == Env.CLIENT)
            context.queue(() -> ClientPayloadExecutor.openFeldwayRewardScreen(this.skills));
    }

    public @NotNull Type<OpenFeldwayRewardScreenPayload> type() {
        return TYPE;
    }
}
