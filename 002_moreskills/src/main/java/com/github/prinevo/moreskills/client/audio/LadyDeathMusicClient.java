package com.github.prinevo.moreskills.client.audio;

import net.minecraft.client.Minecraft;

/**
 * Holds at most one event music instance so repeated play() calls do not stack copies of the
 * track.
 */
public class LadyDeathMusicClient {

    private static LadyDeathEventMusicInstance current;

    public static void play() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.m_91106_() == null) return;

        // Returns early while the tracked instance is still playing; a finished or stopped
        // instance is replaced by a new one.
        if (current != null && mc.m_91106_().m_120403_(current)) return;

        current = new LadyDeathEventMusicInstance();
        mc.m_91106_().m_120367_(current);
    }

    public static void stop() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.m_91106_() == null) return;

        if (current != null) {
            mc.m_91106_().m_120399_(current);
            // Cleared so the next play() starts fresh instead of testing a stale instance.
            current = null;
        }
    }
}
