// Stand-in for Minecraft's Gui (net.minecraft.client.gui): the in-game HUD, drawn as NeoForge draws it: RenderGuiEvent.Pre
// (cancelled: no HUD), then each layer in order between RenderGuiLayerEvent.Pre (cancelled: the layer is skipped) and Post,
// then RenderGuiEvent.Post (which Architectury relays to its ClientGuiEvent.RENDER_HUD). The layers are vanilla's (what they
// draw is not stood in) and Tensura's HUD, which Tensura registers as a layer: its OverlayHandler.render for the client player.
package net.minecraft.client.gui;

import dev.architectury.event.events.client.ClientGuiEvent;
import io.github.manasmods.tensura.handler.client.OverlayHandler;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.common.NeoForge;

import java.util.ArrayList;
import java.util.List;

public class Gui {
    private static final ResourceLocation TENSURA_HUD = ResourceLocation.fromNamespaceAndPath("tensura", "hud");
    private static final List<ResourceLocation> LAYERS = new ArrayList<>();

    static {
        for (String name : List.of("camera_overlays", "crosshair", "hotbar", "jump_meter", "experience_bar", "player_health", "armor_level",
                "food_level", "vehicle_health", "air_level", "selected_item_name", "spectator_tooltip", "experience_level", "effects",
                "boss_overlay", "sleep_overlay", "demo_overlay", "debug_overlay", "scoreboard_sidebar", "overlay_message", "title",
                "chat", "tab_list", "subtitle_overlay", "saved_hotbar_message")) LAYERS.add(ResourceLocation.withDefaultNamespace(name));
        LAYERS.add(TENSURA_HUD);
    }

    private final Minecraft minecraft;

    public Gui(Minecraft minecraft) { this.minecraft = minecraft; }

    public void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        if (NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(graphics, deltaTracker)).isCanceled()) return;
        for (ResourceLocation layer : LAYERS) {
            if (NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(graphics, deltaTracker, layer)).isCanceled()) continue;
            if (layer.equals(TENSURA_HUD)) OverlayHandler.render(graphics, minecraft.player, minecraft.font, null);
            NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Post(graphics, deltaTracker, layer));
        }
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, deltaTracker));
        ClientGuiEvent.RENDER_HUD.invoker().renderHud(graphics, deltaTracker);
    }
}
