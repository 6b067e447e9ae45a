/*
 * Defines a client-only config with a master VFX switch and one boolean per id in
 * ClientVfxIds.ALL, all defaulting to true, under a vfx.effects section. The spec and its holder
 * are built once in the static initializer. init registers them with the active mod container
 * under a fixed file name, so it must run during mod loading. Render code then queries isEnabled
 * and hasAnyDisabled.
 */
package com.github.prinevo.moreskills.configs;

import com.github.prinevo.moreskills.client.fx.ClientVfxIds;

import java.util.LinkedHashMap;
import java.util.Map;

import net.neoforged.fml.ModLoadingContext;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

public final class ClientVfxConfigs {

    public static final ModConfigSpec CLIENT_SPEC;
    public static final ClientConfig CLIENT;

    static {
        // configure runs the ClientConfig constructor against the builder and returns the built
        // holder together with the finished spec.
        Pair<ClientConfig, ModConfigSpec> pair =
                new ModConfigSpec.Builder().configure(ClientConfig::new);

        CLIENT = pair.getLeft();
        CLIENT_SPEC = pair.getRight();
    }

    private ClientVfxConfigs() {
    }

    public static void init() {
        ModLoadingContext.get().getActiveContainer().registerConfig(
                ModConfig.Type.CLIENT,
                CLIENT_SPEC,
                "tensuramoreskills-client-vfx.toml"
        );
    }

    public static final class ClientConfig {

        public final ModConfigSpec.BooleanValue allEffects;

        /**
         * LinkedHashMap keeps the entries in the order of ClientVfxIds.ALL.
         */
        public final Map<String, ModConfigSpec.BooleanValue> effects = new LinkedHashMap<>();

        ClientConfig(ModConfigSpec.Builder builder) {
            builder.comment("Client side VFX render toggles. These only affect this Minecraft client.");
            builder.push("vfx");

            this.allEffects = builder
                    .comment("If false, all Tensura More Skills VFX are disabled on this client.")
                    .define("allEffects", true);

            builder.push("effects");

            for (String id : ClientVfxIds.ALL) {
                this.effects.put(id, builder.define(id, true));
            }

            // The two pops close the "effects" and "vfx" sections opened above.
            builder.pop();
            builder.pop();
        }

        /**
         * An id with no entry counts as enabled; this check does not consult allEffects.
         */
        public boolean isEnabled(String id) {
            ModConfigSpec.BooleanValue value = this.effects.get(id);
            return value == null || value.get();
        }

        /**
         * True when the master switch is off or any single effect is switched off.
         */
        public boolean hasAnyDisabled() {
            if (!this.allEffects.get()) {
                return true;
            }

            for (ModConfigSpec.BooleanValue value : this.effects.values()) {
                if (!value.get()) {
                    return true;
                }
            }

            return false;
        }
    }
}
