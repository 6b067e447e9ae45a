/*
 * Decides whether a client visual effect may run, consulting the player's local overrides in
 * ClientVfxLocalOverrides before the shared ClientVfxConfigs settings.
 */
package com.github.prinevo.moreskills.client.fx;

import com.github.prinevo.moreskills.configs.ClientVfxConfigs;

public final class ClientVfxGate {
    private ClientVfxGate() {
    }

    /**
     * Precedence: per-effect local override, then the local all-effects override, then the config
     * master switch, then the per-effect config entry. Ids that normalize cannot resolve are
     * allowed, and so is any id while the config cannot be read.
     */
    public static boolean allowed(String id) {
        String normalized = ClientVfxIds.normalize(id);
        if (normalized == null) {
            return true;
        }

        Boolean effectOverride = ClientVfxLocalOverrides.getEffect(normalized);
        if (effectOverride != null) {
            return effectOverride;
        }

        Boolean allOverride = ClientVfxLocalOverrides.getAll();
        if (allOverride != null) {
            return allOverride;
        }

        if (!configLoaded()) {
            return true;
        }

        if (!ClientVfxConfigs.CLIENT.allEffects.get()) {
            return false;
        }

        return ClientVfxConfigs.CLIENT.isEnabled(normalized);
    }

    public static boolean shouldCancelCurrentDraw() {
        return false;
    }

    /**
     * Probes the config by reading one value; an IllegalStateException or NullPointerException
     * from that read is taken to mean the config is not available yet.
     */
    private static boolean configLoaded() {
        try {
            ClientVfxConfigs.CLIENT.allEffects.get();
            return true;
        } catch (IllegalStateException | NullPointerException ignored) {
            return false;
        }
    }
}
