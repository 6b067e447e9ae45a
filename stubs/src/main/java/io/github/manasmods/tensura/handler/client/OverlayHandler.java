// Stand-in for Tensura's OverlayHandler (io.github.manasmods.tensura.handler.client): Tensura's HUD. Keeps the per-frame
// render state and HUD elements the mod's mixins name; render() runs the parts in order, each texture blitted (shown nothing).
package io.github.manasmods.tensura.handler.client;

import io.github.manasmods.tensura.client.screen.widgets.OverlayElement;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import org.jetbrains.annotations.Nullable;

public class OverlayHandler {
    private static final ResourceLocation STATUS = ResourceLocation.fromNamespaceAndPath("tensura", "textures/gui/overlay/status.png");
    private static final ResourceLocation STATUS_BARS = ResourceLocation.fromNamespaceAndPath("tensura", "textures/gui/overlay/status_bars.png");
    private static final ResourceLocation ABILITIES = ResourceLocation.fromNamespaceAndPath("tensura", "textures/gui/overlay/abilities.png");

    public static OverlayElement FOOD_DECORATION = new OverlayElement(0, 0, 9, 9);
    public static OverlayElement ANALYSIS_LAYER = new OverlayElement(0, 0, 110, 40);

    private static LocalPlayer player;
    private static Font font;
    private static GuiGraphics graphics;
    private static float foodScale = 1.0F;
    private static float[] foodPositions = new float[2];
    private static double analysisMagicule, analysisMaxEP;

    public static void render(GuiGraphics guiGraphics, LocalPlayer localPlayer, Font guiFont, @Nullable LivingEntity analysed) {
        graphics = guiGraphics; player = localPlayer; font = guiFont;
        renderStatus();
        renderStatusBars();
        renderAbilities();
        renderFoodDecoration();
        if (analysed != null) renderEntityAnalysis(analysed);
    }

    public static boolean isLeftSide(int element) { return true; }

    private static void renderWithFlipping(ResourceLocation texture, float x, float y, int width, int height, boolean isLeftSide) {
        graphics.blit(texture, (int) x, (int) y, 0.0F, 0.0F, width, height, width, height);
    }

    private static void renderStatus() { renderWithFlipping(STATUS, 0, 0, 100, 40, isLeftSide(0)); }
    private static void renderStatusBars() { renderWithFlipping(STATUS_BARS, 0, 0, 100, 10, isLeftSide(0)); }
    private static void renderAbilities() { renderWithFlipping(ABILITIES, 0, 0, 60, 20, isLeftSide(1)); }
    private static void renderFoodDecoration() {}

    private static void renderEntityAnalysis(LivingEntity entity) {
        analysisMagicule = TensuraStorages.getExistenceFrom(entity).getMagicule();
        analysisMaxEP = EnergyHelper.getMaxEP(entity);
    }
}
