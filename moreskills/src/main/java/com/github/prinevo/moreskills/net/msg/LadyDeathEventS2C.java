/*
 * Carries the Lady Death effect state from server to client and applies it to LadyDeathMusicClient
 * and to the static fields of LadyDeathClientState. An inactive message stops the music. It then
 * either clears all state or, while a burst or boom countdown is still running, resets only the
 * active, rift, phase and target fields. An active message starts the music once; a positive phase
 * then copies the rift flag, position and target and calls onPhaseUpdate, while phase 0 or below
 * only sets PHASE to 0.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.audio.LadyDeathMusicClient;
import com.github.prinevo.moreskills.client.fx.LadyDeathClientState;

import dev.architectury.networking.NetworkManager;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public class LadyDeathEventS2C implements CustomPacketPayload {
    /**
     * TYPE and STREAM_CODEC tie this payload to its id under the tensuramoreskills namespace and
     * to the encode and decode methods below.
     */
    public static final CustomPacketPayload.Type<LadyDeathEventS2C> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "lady_death_event")
    );
    public static final StreamCodec<FriendlyByteBuf, LadyDeathEventS2C> STREAM_CODEC =
            CustomPacketPayload.codec(LadyDeathEventS2C::encode, LadyDeathEventS2C::decode);

    public final boolean active;
    public final boolean rift;
    public final int phase;

    public final double rx;
    public final double ry;
    public final double rz;

    public final int targetId;

    /**
     * Shared by every message on the client. It is set when the music starts and cleared only by
     * an inactive message, so repeated active updates do not restart the track.
     */
    private static boolean MUSIC_PLAYING = false;

    public LadyDeathEventS2C(boolean active, boolean rift, int phase, double rx, double ry, double rz, int targetId) {
        this.active = active;
        this.rift = rift;
        this.phase = phase;
        this.rx = rx;
        this.ry = ry;
        this.rz = rz;
        this.targetId = targetId;
    }

    /**
     * Writes two booleans, an int, three doubles and another int in a fixed order; decode reads
     * them back in the same order.
     */
    public static void encode(LadyDeathEventS2C msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.active);
        buf.writeBoolean(msg.rift);
        buf.writeInt(msg.phase);
        buf.writeDouble(msg.rx);
        buf.writeDouble(msg.ry);
        buf.writeDouble(msg.rz);
        buf.writeInt(msg.targetId);
    }

    public static LadyDeathEventS2C decode(FriendlyByteBuf buf) {
        boolean active = buf.readBoolean();
        boolean rift = buf.readBoolean();
        int phase = buf.readInt();
        double rx = buf.readDouble();
        double ry = buf.readDouble();
        double rz = buf.readDouble();
        int targetId = buf.readInt();
        return new LadyDeathEventS2C(active, rift, phase, rx, ry, rz, targetId);
    }

    public static void handle(LadyDeathEventS2C msg, NetworkManager.PacketContext ctx) {
        ctx.queue(() -> {

            // ======================
            // FULL STOP
            // ======================
            if (!msg.active) {
                MUSIC_PLAYING = false;
                LadyDeathMusicClient.stop();

                // don't kill a dying burst/boom just because skill was released
                if (LadyDeathClientState.BURST_TICKS <= 0 && LadyDeathClientState.BOOM_DELAY_TICKS <= 0) {
                    // Everything is cleared only when no burst and no boom delay remain; otherwise
                    // the running countdowns are left alone so the death animation can finish.
                    LadyDeathClientState.clearAll();
                } else {
                    // keep fx alive for death anim
                    LadyDeathClientState.ACTIVE = false;
                    LadyDeathClientState.RIFT = false;
                    LadyDeathClientState.PHASE = 0;
                    LadyDeathClientState.TARGET_ID = -1;
                }
                return;
            }

            // ======================
            // START MUSIC (ONCE)
            // ======================
            if (!MUSIC_PLAYING) {
                MUSIC_PLAYING = true;
                LadyDeathMusicClient.play();
            }

            // phase 0 (or below) = music only, no camera/FX yet
            if (msg.phase <= 0) {
                // Phase 0 resets only PHASE; ACTIVE, RIFT, the position and the target from
                // earlier messages stay as they were.
                LadyDeathClientState.PHASE = 0;
                return;
            }

            LadyDeathClientState.ACTIVE = true;
            LadyDeathClientState.RIFT = msg.rift;
            LadyDeathClientState.RX = msg.rx;
            LadyDeathClientState.RY = msg.ry;
            LadyDeathClientState.RZ = msg.rz;
            LadyDeathClientState.TARGET_ID = msg.targetId;

            // PHASE is set before onPhaseUpdate is called with the same value.
            LadyDeathClientState.PHASE = msg.phase;
            LadyDeathClientState.onPhaseUpdate(msg.phase);

            if (msg.phase == 3) {
                // Math.max keeps a longer pending delay: a delay of 5 stays 5, while 0 becomes 2.
                LadyDeathClientState.BOOM_DELAY_TICKS = Math.max(LadyDeathClientState.BOOM_DELAY_TICKS, 2);
            }
        });
    }

    @Override
    public CustomPacketPayload.Type<LadyDeathEventS2C> type() {
        return TYPE;
    }

}
