/*
 * Registers and spawns one Avalon effect channel on the client, set up with a fixed name, the
 * domain style and a warm colour. Both entry points forward directly to that channel.
 */
package com.github.prinevo.moreskills.client.fx.avalon;

import com.github.prinevo.moreskills.client.fx.ArthurAvalonVfxChannel;
import com.github.prinevo.moreskills.net.msg.ArthurAvalonVfxData;

/**
 * Static holder with no instances; callers call init once and spawn for each received effect
 * message.
 */
public final class AvalonSovereignSanctuaryVfxClient {
    private static final ArthurAvalonVfxChannel CHANNEL =
            new ArthurAvalonVfxChannel(
                    "avalon_sovereign_sanctuary",
                    ArthurAvalonVfxChannel.Style.DOMAIN,
                    0xFF,
                    0xEF,
                    0x9E);

    private AvalonSovereignSanctuaryVfxClient() {
    }

    public static void init() {
        CHANNEL.init();
    }

    public static void spawn(ArthurAvalonVfxData data) {
        CHANNEL.spawn(data);
    }
}
