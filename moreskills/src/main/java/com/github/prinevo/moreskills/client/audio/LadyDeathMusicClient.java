/*
 * Keeps one Lady Death track in a static field: play makes a new instance only when none is
 * remembered or the sound manager reports it inactive, and stop halts it and forgets it.
 */
package com.github.prinevo.moreskills.client.audio;

import net.minecraft.client.Minecraft;

public class LadyDeathMusicClient {

    private static LadyDeathEventMusicInstance current;

    public static void play() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.getSoundManager() == null) return;

        if (current != null && mc.getSoundManager().isActive(current)) return;

        current = new LadyDeathEventMusicInstance();
        mc.getSoundManager().play(current);
    }

    public static void stop() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.getSoundManager() == null) return;

        if (current != null) {
            mc.getSoundManager().stop(current);
            current = null;
        }
    }
}
