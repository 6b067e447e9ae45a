/*
 * Turns clouds off while the player is in paths and restores the earlier setting on leaving,
 * including when the level unloads. Options is reached by reflection. It tries a direct getter and
 * setter first, then an option object's get and set, so either API shape works.
 */
package com.github.prinevo.moreskills.client.fx;

import java.lang.reflect.Method;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.multiplayer.ClientLevel;
import net.neoforged.neoforge.client.event.ClientTickEvent;

public class PathsCloudKiller {

    /**
     * forcedOff marks that previous holds the user's setting to put back.
     */
    private static boolean forcedOff = false;
    private static CloudStatus previous = null;

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // With no level but clouds still forced off, the method falls through to restore them.
        if (level == null && !forcedOff) return;

        boolean inPaths = level != null && level.dimension().equals(PathsClientState.PATHS);
        Options options = mc.options;

        if (inPaths) {
            if (!forcedOff) {
                previous = getCloudStatus(options);
                setCloudStatus(options, CloudStatus.OFF);
                forcedOff = true;
            } else if (getCloudStatus(options) != CloudStatus.OFF) {
                setCloudStatus(options, CloudStatus.OFF);
            }
        } else if (forcedOff) {
            // FANCY is used when no earlier value was saved.
            setCloudStatus(options, previous == null ? CloudStatus.FANCY : previous);
            forcedOff = false;
            previous = null;
        }
    }

    private static CloudStatus getCloudStatus(Options options) {
        try {
            Method method = Options.class.getMethod("getCloudsType");
            Object result = method.invoke(options);
            if (result instanceof CloudStatus status) {
                return status;
            }
        } catch (Throwable ignored) {
        }

        try {
            Method cloudStatus = Options.class.getMethod("cloudStatus");
            Object optionInstance = cloudStatus.invoke(options);
            Method get = optionInstance.getClass().getMethod("get");
            Object result = get.invoke(optionInstance);
            if (result instanceof CloudStatus status) {
                return status;
            }
        } catch (Throwable ignored) {
        }

        // Returned when neither reflective lookup yields a CloudStatus.
        return CloudStatus.FANCY;
    }

    private static void setCloudStatus(Options options, CloudStatus status) {
        try {
            Method method = Options.class.getMethod("setCloudsType", CloudStatus.class);
            method.invoke(options, status);
            return;
        } catch (Throwable ignored) {
        }

        // If both attempts fail, the setting is left as it was.
        try {
            Method cloudStatus = Options.class.getMethod("cloudStatus");
            Object optionInstance = cloudStatus.invoke(options);
            Method set = optionInstance.getClass().getMethod("set", Object.class);
            set.invoke(optionInstance, status);
        } catch (Throwable ignored) {
        }
    }
}
