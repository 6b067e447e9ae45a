/*
 * Turns clouds off while the client is in the paths dimension and puts the earlier setting back on
 * leaving, checking at the end of each client tick. forcedOff and previous carry state between
 * ticks: the first tick in paths saves the current value and forces OFF, later ticks force OFF
 * again, and the first tick outside restores the saved value. The option is read and written by
 * reflection through two alternative accessors, and FANCY is used when neither can be read.
 */
package com.github.prinevo.moreskills.client.fx;

import java.lang.reflect.Method;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tensuramoreskills", value = Dist.CLIENT)
public class PathsCloudKiller {

    private static final ResourceKey<Level> PATHS =
            ResourceKey.m_135785_(Registry.f_122819_, new ResourceLocation("tensuramoreskills", "paths"));

    /**
     * forcedOff is true from the tick clouds were forced off until the tick they are restored, and
     * previous holds the value saved at that moment.
     */
    private static boolean forcedOff = false;
    private static CloudStatus previous = null;

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;

        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // With no level loaded, only a pending restore matters; while forcedOff is still true the
        // code falls through, so clouds are restored even when the level goes away.
        if (level == null && !forcedOff) return;

        boolean inPaths = level != null && level.m_46472_().equals(PATHS);
        Options opt = mc.f_91066_;

        if (inPaths) {
            if (!forcedOff) {
                // The value is saved before it is overwritten, so a FAST setting, for example, is
                // written back on leaving.
                previous = getCloudStatus(opt);
                setCloudStatus(opt, CloudStatus.OFF);
                forcedOff = true;
            } else {
                // keep it OFF even if player changes it in options
                if (getCloudStatus(opt) != CloudStatus.OFF) setCloudStatus(opt, CloudStatus.OFF);
            }
        } else {
            if (forcedOff) {
                // restore only when leaving paths
                setCloudStatus(opt, previous == null ? CloudStatus.FANCY : previous);
                // Clearing both fields lets the next entry into paths save a fresh value.
                forcedOff = false;
                previous = null;
            }
        }
    }

    private static CloudStatus getCloudStatus(Options opt) {
        // Options exposes one of these accessors; try getCloudsType first.
        try {
            // Failures are swallowed so the second accessor still gets tried, and a result that is
            // not a CloudStatus also falls through to it.
            Method m = Options.class.getMethod("getCloudsType");
            Object r = m.invoke(opt);
            if (r instanceof CloudStatus cs) return cs;
        } catch (Throwable ignored) {}

        // Try OptionInstance cloudStatus().get()
        try {
            Method cloudStatus = Options.class.getMethod("m_232050_");
            Object optionInstance = cloudStatus.invoke(opt);
            // optionInstance.get()
            Method get = optionInstance.getClass().getMethod("m_231551_");
            Object r = get.invoke(optionInstance);
            if (r instanceof CloudStatus cs) return cs;
        } catch (Throwable ignored) {}

        // This is reached only when both lookups fail, so a failed read on entry later restores
        // FANCY.
        return CloudStatus.FANCY;
    }

    /**
     * Returns after the first accessor that succeeds; if both fail, the option is left unchanged
     * and no error is reported.
     */
    private static void setCloudStatus(Options opt, CloudStatus status) {
        // Try setCloudsType(...)
        try {
            Method m = Options.class.getMethod("setCloudsType", CloudStatus.class);
            m.invoke(opt, status);
            return;
        } catch (Throwable ignored) {}

        // Try OptionInstance cloudStatus().set(...)
        try {
            Method cloudStatus = Options.class.getMethod("m_232050_");
            Object optionInstance = cloudStatus.invoke(opt);
            // optionInstance.set(status)
            Method set = optionInstance.getClass().getMethod("m_231514_", Object.class);
            set.invoke(optionInstance, status);
        } catch (Throwable ignored) {}
    }
}
