/*
 * Opens the Chara minigame screen when the server's open message arrives. It passes the message's
 * caster id, tick count, seed and difficulty into CharaMinigameScreen and prints trace lines to
 * standard output.
 */
package com.github.prinevo.moreskills.client;

import com.github.prinevo.moreskills.client.screen.CharaMinigameScreen;
import com.github.prinevo.moreskills.net.msg.OpenCharaMinigameS2C;

import net.minecraft.client.Minecraft;

public class ClientCharaMinigameOpener {
    public static void open(OpenCharaMinigameS2C msg) {
        var mc = Minecraft.m_91087_();
        System.out.println("[Chara] Opener called. mc=" + mc + " player=" + mc.f_91074_);

        // The screen is built and set inside mc.execute, on the client's main thread. It is
        // skipped if no player exists by the time that runs.
        mc.execute(() -> {
            System.out.println("[Chara] mc.execute() running. player=" + mc.f_91074_ + " currentScreen=" + mc.f_91080_);
            if (mc.f_91074_ == null) {
                System.out.println("[Chara] player is null, NOT opening screen");
                return;
            }
            CharaMinigameScreen screen = new CharaMinigameScreen(msg.casterId, msg.ticks, msg.seed, msg.difficulty);
            System.out.println("[Chara] Setting screen: " + screen.getClass().getName());
            mc.m_91152_(screen);
        });
    }
}
