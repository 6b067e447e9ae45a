package com.github.prinevo.moreskills.net;

import com.github.prinevo.moreskills.net.msg.CharaMinigameEndC2S;
import com.github.prinevo.moreskills.net.msg.CharaMinigameHitC2S;
import com.github.prinevo.moreskills.net.msg.DimensionVisionS2CPacket;
import com.github.prinevo.moreskills.net.msg.GreedCasinoBroadcastS2C;
import com.github.prinevo.moreskills.net.msg.GreedCasinoGambleC2S;
import com.github.prinevo.moreskills.net.msg.GreedCasinoResultS2C;
import com.github.prinevo.moreskills.net.msg.LadyDeathEventS2C;
import com.github.prinevo.moreskills.net.msg.OpenCharaMinigameS2C;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public class CharaPackets {
    private static final String PROTOCOL = "1";
    public static final SimpleChannel CHANNEL = NetworkRegistry.ChannelBuilder
            .named(new ResourceLocation("tensuramoreskills", "chara_net"))
            .networkProtocolVersion(() -> PROTOCOL)
            .clientAcceptedVersions(PROTOCOL::equals)
            .serverAcceptedVersions(PROTOCOL::equals)
            .simpleChannel();

    private static boolean REGISTERED = false;

    public static void register() {
        if (REGISTERED) return;
        REGISTERED = true;
        int id = 0;
        CHANNEL.messageBuilder(OpenCharaMinigameS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(OpenCharaMinigameS2C::encode)
                .decoder(OpenCharaMinigameS2C::decode)
                .consumerMainThread(OpenCharaMinigameS2C::handle)
                .add();
        CHANNEL.messageBuilder(CharaMinigameHitC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(CharaMinigameHitC2S::encode)
                .decoder(CharaMinigameHitC2S::decode)
                .consumerMainThread(CharaMinigameHitC2S::handle)
                .add();
        CHANNEL.messageBuilder(CharaMinigameEndC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(CharaMinigameEndC2S::encode)
                .decoder(CharaMinigameEndC2S::decode)
                .consumerMainThread(CharaMinigameEndC2S::handle)
                .add();
        CHANNEL.messageBuilder(DimensionVisionS2CPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(DimensionVisionS2CPacket::encode)
                .decoder(DimensionVisionS2CPacket::decode)
                .consumerMainThread(DimensionVisionS2CPacket::handle)
                .add();
        CHANNEL.messageBuilder(LadyDeathEventS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(LadyDeathEventS2C::encode)
                .decoder(LadyDeathEventS2C::decode)
                .consumerMainThread(LadyDeathEventS2C::handle)
                .add();
        // Greed Skill packets
        CHANNEL.messageBuilder(GreedCasinoGambleC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(GreedCasinoGambleC2S::encode)
                .decoder(GreedCasinoGambleC2S::decode)
                .consumerMainThread(GreedCasinoGambleC2S::handle)
                .add();
        CHANNEL.messageBuilder(GreedCasinoResultS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(GreedCasinoResultS2C::encode)
                .decoder(GreedCasinoResultS2C::decode)
                .consumerMainThread(GreedCasinoResultS2C::handle)
                .add();
        CHANNEL.messageBuilder(GreedCasinoBroadcastS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(GreedCasinoBroadcastS2C::encode)
                .decoder(GreedCasinoBroadcastS2C::decode)
                .consumerMainThread(GreedCasinoBroadcastS2C::handle)
                .add();
    }

    public static void sendToPlayer(ServerPlayer player, Object msg) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), msg);
    }

    public static void sendToAll(Object msg) {
        CHANNEL.send(PacketDistributor.ALL.noArg(), msg);
    }
}
