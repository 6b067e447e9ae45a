/*
 * Carries four values from server to client; on receipt it hands the message to
 * ClientCharaMinigameOpener.open on the client's main thread. encode and decode must keep the same
 * field order and types (int, int, long, int), or every field after a mismatch is read from the
 * wrong bytes.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.ClientCharaMinigameOpener;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class OpenCharaMinigameS2C {
    public final int casterId;
    public final int ticks;
    public final long seed;
    public final int difficulty;

    public OpenCharaMinigameS2C(int casterId, int ticks, long seed, int difficulty) {
        this.casterId = casterId;
        this.ticks = ticks;
        this.seed = seed;
        this.difficulty = difficulty;
    }

    public static void encode(OpenCharaMinigameS2C msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.casterId);
        buf.writeInt(msg.ticks);
        buf.writeLong(msg.seed);
        buf.writeInt(msg.difficulty);
    }

    public static OpenCharaMinigameS2C decode(FriendlyByteBuf buf) {
        // The body is 4 + 4 + 8 + 4 = 20 bytes. Java evaluates the constructor arguments left to
        // right, which is what lines them up with the write order.
        return new OpenCharaMinigameS2C(buf.readInt(), buf.readInt(), buf.readLong(), buf.readInt());
    }

    public static void handle(OpenCharaMinigameS2C msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        // The work is deferred through enqueueWork and runs later on the main thread, while
        // setPacketHandled below is called at once.
        c.enqueueWork(() -> {
            System.out.println("[Chara] S2C handle enqueueWork running. side=" + c.getDirection()
                    + " casterId=" + msg.casterId + " ticks=" + msg.ticks + " diff=" + msg.difficulty);

            // Only open the minigame screen on the physical client
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                System.out.println("[Chara] Dist=CLIENT confirmed, calling ClientCharaMinigameOpener.open()");
                ClientCharaMinigameOpener.open(msg);
            });
        });
        c.setPacketHandled(true);
    }

}
