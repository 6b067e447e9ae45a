// Stand-in for Minecraft's PlayerSkin (net.minecraft.client.resources): a skin texture and model type.
package net.minecraft.client.resources;

import net.minecraft.resources.ResourceLocation;

public record PlayerSkin(ResourceLocation texture, String textureUrl, ResourceLocation capeTexture, ResourceLocation elytraTexture,
                         Model model, boolean secure) {
    /**
     * DEFAULT exists only in this stub; Minecraft's record has no such constant and takes default
     * skins from DefaultPlayerSkin.
     */
    public static final PlayerSkin DEFAULT = new PlayerSkin(ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png"),
            null, null, null, Model.WIDE, true);

    public enum Model {
        SLIM("slim"), WIDE("default");

        private final String id;

        Model(String id) { this.id = id; }

        public String id() { return id; }
    }
}
