/*
 * Client-side screen for a container menu that assembles a spell or move in ten pages chosen by
 * the menu's page number: a home page and nine builder pages. It keeps no copy of the build; it
 * reads every value from the menu, and most buttons only send a numeric id to the server with
 * handleInventoryButtonClick. Each tick it hashes the visible menu state and rebuilds all page
 * buttons when the hash changes, so server replies to those clicks show up on screen. The only
 * local state is the shape list's scroll offset. A preview panel on the right re-reads the same
 * menu values every frame.
 */
package com.github.prinevo.moreskills.client.screen;

import com.github.prinevo.moreskills.menu.VoidArchiveForgeMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;

/**
 * Page buttons are rebuilt as a whole rather than updated in place, which is why all of them pass
 * through the dynamicButtons list.
 */
public class VoidArchiveForgeScreen extends AbstractContainerScreen<VoidArchiveForgeMenu> {
    /**
     * How many of the 14 shape entries are on screen at once; the largest shape scroll is 14 - 3 =
     * 11.
     */
    private static final int SHAPE_VISIBLE_ROWS = 3;

    /**
     * Every button this screen adds, kept so it can be removed before the next rebuild; without
     * it, rebuilt pages would pile up on top of old ones.
     */
    private final List<Button> dynamicButtons = new ArrayList<>();

    /**
     * Hash of the state captured at the last rebuild; the sentinel is overwritten by init before
     * any tick compares against it.
     */
    private int lastUiState = Integer.MIN_VALUE;
    /**
     * Index of the first shown shape row; it stays on the client and is never sent to the menu.
     */
    private int shapeScroll = 0;

    public VoidArchiveForgeScreen(VoidArchiveForgeMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);

        this.imageWidth = 448;
        this.imageHeight = 270;
        this.inventoryLabelY = 10000;
    }

    @Override
    protected void init() {
        super.init();

        // The scroll is clamped before building so the shape page never starts past its last three
        // rows.
        clampShapeScroll();
        rebuildWidgets();

        // Recording the state here stops the first tick from doing a second, identical rebuild.
        lastUiState = captureUiState();
    }

    @Override
    public void containerTick() {
        super.containerTick();

        // Clamping on every tick keeps the offset in 0..11 no matter how it was last changed.
        clampShapeScroll();

        int currentState = captureUiState();

        // Polling is needed because button clicks change server-side values; once the synced
        // values reach the menu the hash differs and the page is redrawn, so labels such as toggle
        // states and the diamond marker update.
        if (currentState != lastUiState) {
            rebuildWidgets();
            lastUiState = currentState;
        }
    }

    /**
     * Called from init, from ticks when the state hash changes, and after local shape scrolling,
     * so it removes the old buttons first and sets the position again itself.
     */
    protected void rebuildWidgets() {
        clearDynamicButtons();

        // Centers the 448x270 panel; a 960-pixel-wide window gives leftPos = (960 - 448) / 2 =
        // 256.
        this.leftPos = (this.width - this.imageWidth) / 2;
        this.topPos = (this.height - this.imageHeight) / 2;

        int x = this.leftPos;
        int y = this.topPos;

        // The home page has no Back button, so it returns before the shared Back and Reset buttons
        // are added.
        if (this.menu.getPage() == 0) {
            buildHomePage(x, y);
            return;
        }

        // Ids 19 and 20 are shared by all builder pages; what they do is decided by the server
        // menu.
        addButton("Back", x + 14, y + 12, 54, 20, 19);
        addButton("Reset", x + this.imageWidth - 74, y + 12, 60, 20, 20);

        switch (this.menu.getPage()) {
            case 1 -> buildShapePage(x, y);
            case 2 -> buildCastPage(x, y);
            case 3 -> buildDamagePage(x, y);
            case 4 -> buildEffectPage(x, y);
            case 5 -> buildParticlePage(x, y);
            case 6 -> buildSummonPage(x, y);
            case 7 -> buildSpecialPage(x, y);
            case 8 -> buildMeleePage(x, y);
            case 9 -> buildReviewPage(x, y);
            default -> buildHomePage(x, y);
        }
    }

    /**
     * Ids 10 to 18 sit in the same order as pages 1 to 9, and 600, 601 and 604 are the home
     * actions; the grid is three columns 128 pixels apart.
     */
    private void buildHomePage(int x, int y) {
        addButton("Reset", x + this.imageWidth - 74, y + 12, 60, 20, 20);
        addButton("Next Name", x + 24, y + 48, 128, 22, 600);

        addButton("Shape", x + 24, y + 86, 120, 24, 10);
        addButton("Cast", x + 152, y + 86, 120, 24, 11);
        addButton("Damage", x + 280, y + 86, 120, 24, 12);

        addButton("Effect", x + 24, y + 118, 120, 24, 13);
        addButton("Particle", x + 152, y + 118, 120, 24, 14);
        addButton("Summon", x + 280, y + 118, 120, 24, 15);

        addButton("Special", x + 24, y + 150, 120, 24, 16);
        addButton("Melee", x + 152, y + 150, 120, 24, 17);
        addButton("Review", x + 280, y + 150, 120, 24, 18);

        addButton("Forge Move", x + 24, y + 230, 128, 24, 601);
        addButton("Forge Melee", x + 160, y + 230, 128, 24, 604);
    }

    private void buildShapePage(int x, int y) {
        int startX = x + 20;
        int startY = y + 52;
        int totalShapes = 14;
        // Matches getMaxShapeScroll: 14 - 3 = 11.
        int maxScroll = Math.max(0, totalShapes - SHAPE_VISIBLE_ROWS);

        // The negative ids never reach the server; addButton scrolls locally for these two.
        addButton("▲", x + 250, y + 52, 22, 18, -2001);
        addButton("▼", x + 250, y + 154, 22, 18, -2002);

        // With shapeScroll 11 the rows show entries 11, 12 and 13 (Rain, Sigil, Pillar) with ids
        // 111 to 113; the break only guards an offset that clamping missed.
        for (int row = 0; row < SHAPE_VISIBLE_ROWS; row++) {
            int actual = shapeScroll + row;

            if (actual >= totalShapes) {
                break;
            }

            int by = startY + row * 22;

            // The marker is found by comparing the enum ordinal with the row index, so the
            // shapeName table must list names in the enum's declaration order.
            addSelectButton(
                    shapeName(actual),
                    this.menu.getShape().ordinal() == actual,
                    startX,
                    by,
                    230,
                    20,
                    100 + actual
            );
        }

        // The hint text itself is drawn by renderLabels with the same offsets.
        if (shapeScroll > 0) {
            drawQueuedHint("More above", x + 286, y + 56);
        }

        if (shapeScroll < maxScroll) {
            drawQueuedHint("More below", x + 286, y + 157);
        }

        addStatRow(x, y);
    }

    private void buildCastPage(int x, int y) {
        int startX = x + 20;
        int startY = y + 52;

        // Two-column grid: i % 2 picks the column, 122 pixels apart, and i / 2 the row, 24 apart,
        // so i = 3 sits at startX + 122, startY + 24.
        for (int i = 0; i < 4; i++) {
            int bx = startX + (i % 2) * 122;
            int by = startY + (i / 2) * 24;
            // Ids 140 to 143 select a cast mode by ordinal; the Projectile, Self and AOE toggles
            // below use their own ids 515 to 517.
            addSelectButton(castName(i), this.menu.getCastMode().ordinal() == i, bx, by, 114, 20, 140 + i);
        }

        addToggleButton("Projectile", this.menu.isProjectileCast(), x + 20, y + 118, 114, 515);
        addToggleButton("Self", this.menu.isSelfCast(), x + 142, y + 118, 96, 516);
        addToggleButton("AOE", this.menu.isAoeCast(), x + 246, y + 118, 96, 517);
    }

    private void buildDamagePage(int x, int y) {
        buildScrollableDamageList(x + 20, y + 52);

        // The paired minus and plus buttons only send ids 520 to 525; the server applies the step
        // and its bounds.
        addButton("Barrier -", x + 20, y + 180, 86, 20, 520);
        addButton("Barrier +", x + 110, y + 180, 86, 20, 521);
        addButton("Resist -", x + 200, y + 180, 86, 20, 522);
        addButton("Resist +", x + 290, y + 180, 86, 20, 523);
        addButton("Steal -", x + 20, y + 204, 86, 20, 524);
        addButton("Steal +", x + 110, y + 204, 86, 20, 525);
    }

    private void buildEffectPage(int x, int y) {
        buildScrollableEffectList(x + 20, y + 52);

        // The toggle ids are not in label order here (Guarded is 509, Invuln is 508), so match
        // buttons to server handling by id, not by position.
        addToggleButton("Ignite", this.menu.isIgnite(), x + 20, y + 180, 90, 506);
        addToggleButton("Shock", this.menu.isShockSlow(), x + 114, y + 180, 90, 507);
        addToggleButton("Guarded", this.menu.isGiveGuarded(), x + 208, y + 180, 94, 509);
        addToggleButton("Invuln", this.menu.isMakeInvulnerable(), x + 306, y + 180, 94, 508);
    }

    private void buildParticlePage(int x, int y) {
        int startX = x + 20;
        int startY = y + 52;

        // 16 entries fill eight rows, the last at startY + 7 * 24 = y + 220 and ending at y + 240,
        // inside the 270-pixel panel; entry 15 takes the particleName default.
        for (int i = 0; i < 16; i++) {
            int bx = startX + (i % 2) * 122;
            int by = startY + (i / 2) * 24;

            addSelectButton(particleName(i), this.menu.getParticle().ordinal() == i, bx, by, 114, 20, 180 + i);
        }
    }

    private void buildSummonPage(int x, int y) {
        buildScrollableEntityList(x + 20, y + 52);

        addButton("Count -", x + 20, y + 180, 86, 20, 416);
        addButton("Count +", x + 110, y + 180, 86, 20, 417);

        addButton("Forge Summon", x + 20, y + 208, 116, 22, 602);
        addButton("Forge Revive", x + 142, y + 208, 116, 22, 603);
    }

    private void buildSpecialPage(int x, int y) {
        addToggleButton("Pull", this.menu.isPullTarget(), x + 20, y + 52, 86, 502);
        addToggleButton("Launch", this.menu.isLaunchTarget(), x + 110, y + 52, 86, 503);
        addToggleButton("Trap", this.menu.isTrapTargets(), x + 200, y + 52, 86, 510);
        addToggleButton("Follow", this.menu.isFollowAim(), x + 290, y + 52, 86, 504);

        addToggleButton("Multi", this.menu.isMultiHit(), x + 20, y + 78, 86, 500);
        addToggleButton("Heal", this.menu.isHealCaster(), x + 110, y + 78, 86, 501);
        addToggleButton("Break", this.menu.isGuardBreak(), x + 200, y + 78, 86, 505);

        // Seven block actions fill four rows from y + 114, with only the left column used in the
        // last row; ids 300 to 306.
        for (int i = 0; i < 7; i++) {
            int bx = x + 20 + (i % 2) * 122;
            int by = y + 114 + (i / 2) * 24;

            addSelectButton(blockActionName(i), this.menu.getBlockAction().ordinal() == i, bx, by, 114, 20, 300 + i);
        }
    }

    private void buildMeleePage(int x, int y) {
        // Ids 511 to 514 toggle the melee flags; power and time steps use 412 to 415 and, with
        // Forge Melee, go to the server like all other ids.
        addToggleButton("Enable", this.menu.isMeleeEnabled(), x + 20, y + 52, 90, 511);
        addToggleButton("Damage", this.menu.isMeleeApplyDamage(), x + 114, y + 52, 90, 512);
        addToggleButton("Effect", this.menu.isMeleeApplyEffect(), x + 208, y + 52, 90, 513);
        addToggleButton("Steal", this.menu.isMeleeLifeSteal(), x + 302, y + 52, 90, 514);

        addButton("Power -", x + 20, y + 86, 86, 20, 412);
        addButton("Power +", x + 110, y + 86, 86, 20, 413);
        addButton("Time -", x + 200, y + 86, 86, 20, 414);
        addButton("Time +", x + 290, y + 86, 86, 20, 415);

        addButton("Forge Melee", x + 20, y + 208, 116, 22, 604);
    }

    private void buildReviewPage(int x, int y) {
        addButton("Next Name", x + 20, y + 52, 116, 22, 600);
        addButton("Forge Move", x + 20, y + 208, 116, 22, 601);
    }

    private void buildScrollableDamageList(int x, int y) {
        addButton("▲", x + 304, y, 22, 18, 700);
        addButton("▼", x + 304, y + 112, 22, 18, 701);

        // Only rows that have entries get a button: with 10 entries, scroll 8 and 6 selector rows,
        // visible = min(6, 10 - 8) = 2, and a scroll past the end gives 0 rather than a negative
        // count.
        int visible = Math.min(
                this.menu.getSelectorRows(),
                Math.max(0, this.menu.getArchivedDamageCount() - this.menu.getDamageScroll())
        );

        for (int i = 0; i < visible; i++) {
            // The scroll offset comes from the menu, so the arrow ids 700 and 701 move this list
            // on the server and the change arrives through the tick hash.
            int actual = this.menu.getDamageScroll() + i;

            // Each row's id is 800 plus its absolute index, so the server can tell which entry was
            // chosen without knowing the scroll.
            addSelectButton(
                    trim(this.menu.getArchivedDamageName(actual).getString(), 22),
                    actual == this.menu.getSelectedArchivedDamageIndex(),
                    x,
                    y + i * 19,
                    300,
                    18,
                    800 + actual
            );
        }
    }

    private void buildScrollableEffectList(int x, int y) {
        addButton("▲", x + 304, y, 22, 18, 702);
        addButton("▼", x + 304, y + 112, 22, 18, 703);

        int visible = Math.min(
                this.menu.getSelectorRows(),
                Math.max(0, this.menu.getArchivedEffectCount() - this.menu.getEffectScroll())
        );

        for (int i = 0; i < visible; i++) {
            int actual = this.menu.getEffectScroll() + i;

            addSelectButton(
                    trim(this.menu.getArchivedEffectName(actual).getString(), 22),
                    actual == this.menu.getSelectedArchivedEffectIndex(),
                    x,
                    y + i * 19,
                    300,
                    18,
                    900 + actual
            );
        }
    }

    private void buildScrollableEntityList(int x, int y) {
        addButton("▲", x + 304, y, 22, 18, 704);
        addButton("▼", x + 304, y + 112, 22, 18, 705);

        int visible = Math.min(
                this.menu.getSelectorRows(),
                Math.max(0, this.menu.getRecordedEntityCount() - this.menu.getEntityScroll())
        );

        for (int i = 0; i < visible; i++) {
            int actual = this.menu.getEntityScroll() + i;

            // The name is trimmed to 16 characters so the kill count still fits, for example a
            // name trimmed to 16 plus " x12".
            addSelectButton(
                    trim(this.menu.getRecordedEntityName(actual).getString(), 16) + " x" + this.menu.getRecordedEntityKills(actual),
                    actual == this.menu.getSelectedRecordedEntityIndex(),
                    x,
                    y + i * 19,
                    300,
                    18,
                    1000 + actual
            );
        }
    }

    /**
     * Shown only on the shape page; ids 400 to 411 come in minus and plus pairs, two per row
     * across three rows.
     */
    private void addStatRow(int x, int y) {
        addButton("Range -", x + 20, y + 162, 94, 20, 400);
        addButton("Range +", x + 120, y + 162, 94, 20, 401);
        addButton("Radius -", x + 220, y + 162, 94, 20, 402);
        addButton("Radius +", x + 320, y + 162, 94, 20, 403);

        addButton("Power -", x + 20, y + 186, 94, 20, 404);
        addButton("Power +", x + 120, y + 186, 94, 20, 405);
        addButton("Speed -", x + 220, y + 186, 94, 20, 406);
        addButton("Speed +", x + 320, y + 186, 94, 20, 407);

        addButton("Burst -", x + 20, y + 210, 94, 20, 408);
        addButton("Burst +", x + 120, y + 210, 94, 20, 409);
        addButton("Buff -", x + 220, y + 210, 94, 20, 410);
        addButton("Buff +", x + 320, y + 210, 94, 20, 411);
    }

    private void addButton(String label, int x, int y, int width, int height, int id) {
        // The click handler captures id, so each button keeps the id it was built with even after
        // later rebuilds create new buttons.
        Button button = Button.builder(
                Component.literal(label),
                b -> {
                    // -2001 / -2002 scroll the shape list locally; all other ids go to the server menu.
                    if (id == -2001) {
                        this.shapeScroll = Math.max(0, this.shapeScroll - 1);
                        rebuildWidgets();
                        // Updating the stored hash after a local scroll stops the next tick from
                        // rebuilding the same page again.
                        lastUiState = captureUiState();
                        return;
                    }

                    if (id == -2002) {
                        this.shapeScroll = Math.min(getMaxShapeScroll(), this.shapeScroll + 1);
                        rebuildWidgets();
                        lastUiState = captureUiState();
                        return;
                    }

                    // Both checks stop a click from reaching the server when there is no client
                    // game mode, for example while the screen is closing.
                    if (this.minecraft != null && this.minecraft.gameMode != null) {
                        this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, id);
                    }
                }
        ).bounds(x, y, width, height).build();

        // addRenderableWidget returns the same button, so it is both on the screen and tracked for
        // later removal.
        this.dynamicButtons.add(this.addRenderableWidget(button));
    }

    private void addSelectButton(String label, boolean selected, int x, int y, int width, int height, int id) {
        // The diamond prefix is the only sign of the current choice; select buttons always send
        // their id and never scroll locally.
        String shown = selected ? "◆ " + label : label;

        Button button = Button.builder(
                Component.literal(shown),
                b -> {
                    if (this.minecraft != null && this.minecraft.gameMode != null) {
                        this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, id);
                    }
                }
        ).bounds(x, y, width, height).build();

        this.dynamicButtons.add(this.addRenderableWidget(button));
    }

    private void addToggleButton(String label, boolean on, int x, int y, int width, int id) {
        // Toggle labels read like "Ignite: On"; the height is fixed at 20 and the click follows
        // the normal addButton path.
        addButton(label + ": " + (on ? "On" : "Off"), x, y, width, 20, id);
    }

    private void clearDynamicButtons() {
        for (Button button : this.dynamicButtons) {
            // Removes each button from the screen's widget lists; clearing the list after the loop
            // avoids changing it while iterating.
            this.removeWidget(button);
        }

        this.dynamicButtons.clear();
    }

    private void clampShapeScroll() {
        // Mth.clamp keeps the offset between 0 and 11.
        this.shapeScroll = Mth.clamp(this.shapeScroll, 0, getMaxShapeScroll());
    }

    private int getMaxShapeScroll() {
        // 14 shapes minus 3 visible rows; this must stay in step with totalShapes in
        // buildShapePage.
        return Math.max(0, 14 - SHAPE_VISIBLE_ROWS);
    }

    private void drawQueuedHint(String text, int x, int y) {
        // Intentionally empty.
        // The hint is drawn in renderLabels().
    }

    private int captureUiState() {
        // One int stands for everything the buttons show; floats go in through floatToIntBits,
        // text through its String, and shapeScroll is included so local scrolling also counts as a
        // change.
        return Objects.hash(
                this.menu.getPage(),

                this.menu.getDamageScroll(),
                this.menu.getEffectScroll(),
                this.menu.getEntityScroll(),

                this.menu.getSelectedArchivedDamageIndex(),
                this.menu.getSelectedArchivedEffectIndex(),
                this.menu.getSelectedRecordedEntityIndex(),

                this.menu.getShape().ordinal(),
                this.menu.getCastMode().ordinal(),
                this.menu.getParticle().ordinal(),
                this.menu.getBlockAction().ordinal(),

                this.menu.getRangeValue(),
                Float.floatToIntBits(this.menu.getRadius()),
                Float.floatToIntBits(this.menu.getPower()),
                Float.floatToIntBits(this.menu.getSpeed()),

                this.menu.getBurstCount(),
                Float.floatToIntBits(this.menu.getBarrierBypass()),
                Float.floatToIntBits(this.menu.getResistanceBypass()),
                Float.floatToIntBits(this.menu.getMagiculeSteal()),
                this.menu.getSelfBuffDurationTicks(),
                this.menu.getSummonCount(),

                Float.floatToIntBits(this.menu.getMeleePower()),
                this.menu.getMeleeDurationSeconds(),

                this.menu.isMultiHit(),
                this.menu.isHealCaster(),
                this.menu.isPullTarget(),
                this.menu.isLaunchTarget(),
                this.menu.isFollowAim(),
                this.menu.isGuardBreak(),
                this.menu.isIgnite(),
                this.menu.isShockSlow(),
                this.menu.isMakeInvulnerable(),
                this.menu.isGiveGuarded(),
                this.menu.isTrapTargets(),
                this.menu.isMeleeEnabled(),
                this.menu.isMeleeApplyDamage(),
                this.menu.isMeleeApplyEffect(),
                this.menu.isMeleeLifeSteal(),
                this.menu.isProjectileCast(),
                this.menu.isSelfCast(),
                this.menu.isAoeCast(),

                this.menu.getArchivedDamageCount(),
                this.menu.getArchivedEffectCount(),
                this.menu.getRecordedEntityCount(),

                this.menu.getCurrentMoveName(),
                this.menu.getSelectedDamageName().getString(),
                this.menu.getSelectedEffectName().getString(),
                this.menu.getSelectedRecordedEntityName().getString(),

                this.shapeScroll
        );
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        // The corners in screen coordinates; x2 - x1 is 448 and y2 - y1 is 270.
        int x1 = this.leftPos;
        int y1 = this.topPos;
        int x2 = x1 + this.imageWidth;
        int y2 = y1 + this.imageHeight;

        // Colors are ARGB; the left fills frame the button area, ending at x1 + 338, and the right
        // fills frame the preview from x1 + 344 to x2 - 10.
        g.fillGradient(x1, y1, x2, y2, 0xF00F071A, 0xF024103F);
        g.fill(x1 + 4, y1 + 4, x2 - 4, y2 - 4, 0xD0140B25);

        g.fill(x1 + 10, y1 + 40, x1 + 338, y2 - 14, 0x99170D2D);
        g.fill(x1 + 14, y1 + 44, x1 + 334, y2 - 18, 0x5510081C);

        g.fill(x1 + 344, y1 + 40, x2 - 10, y2 - 14, 0xAA1C1034);
        g.fill(x1 + 348, y1 + 44, x2 - 14, y2 - 18, 0x66120922);

        // The preview gets the outer bounds of the right frame, so its bottom is topPos + 256.
        renderPreviewPanel(g, x1 + 344, y1 + 40, x2 - 10, y2 - 14);
    }

    private void renderPreviewPanel(GuiGraphics g, int x1, int y1, int x2, int y2) {
        // Lines step 11 pixels, and 13 before a new group, with lineY carried from one line to the
        // next.
        int lineY = y1 + 8;

        int normal = 0xDDD0FF;
        int accent = 0xAEE6FF;
        int warn = 0xFFF0C8;
        int trap = 0xFFB6F6;

        // The heading is always drawn; lines after it go through drawPreviewLine, which checks the
        // panel bottom.
        g.drawString(this.font, "Preview", x1 + 8, lineY, 0xF3DDFF, false);
        lineY += 16;

        drawPreviewLine(g, trim(this.menu.getCurrentMoveName(), 14), x1, lineY, normal, y2);
        lineY += 11;

        drawPreviewLine(g, "Shape: " + trim(this.menu.getShape().name(), 10), x1, lineY, normal, y2);
        lineY += 11;

        drawPreviewLine(g, "Cast: " + trim(this.menu.getCastMode().name(), 10), x1, lineY, normal, y2);
        lineY += 11;

        drawPreviewLine(g, "Mode: " + (this.menu.isTrapTargets() ? "Trap" : "Instant"), x1, lineY, this.menu.isTrapTargets() ? trap : accent, y2);
        lineY += 11;

        drawPreviewLine(g, "Dmg: " + trim(this.menu.getSelectedDamageName().getString(), 12), x1, lineY, warn, y2);
        lineY += 11;

        drawPreviewLine(g, "Eff: " + trim(this.menu.getSelectedEffectName().getString(), 12), x1, lineY, accent, y2);
        lineY += 11;

        drawPreviewLine(g, "Part: " + trim(this.menu.getParticle().name(), 10), x1, lineY, normal, y2);
        lineY += 11;

        drawPreviewLine(g, "Block: " + trim(this.menu.getBlockAction().name(), 10), x1, lineY, normal, y2);
        lineY += 13;

        drawPreviewLine(g, "Rng " + this.menu.getRangeValue(), x1, lineY, normal, y2);
        lineY += 11;

        drawPreviewLine(g, "Rad " + formatFloat(this.menu.getRadius()), x1, lineY, normal, y2);
        lineY += 11;

        drawPreviewLine(g, "Pow " + formatFloat(this.menu.getPower()), x1, lineY, normal, y2);
        lineY += 11;

        drawPreviewLine(g, "Spd " + formatFloat(this.menu.getSpeed()), x1, lineY, normal, y2);
        lineY += 11;

        drawPreviewLine(g, "Burst " + this.menu.getBurstCount(), x1, lineY, normal, y2);
        lineY += 11;

        // Ticks are turned into whole seconds at 20 per second with integer division, so 70 ticks
        // shows "Buff 3s".
        drawPreviewLine(g, "Buff " + (this.menu.getSelfBuffDurationTicks() / 20) + "s", x1, lineY, normal, y2);
        lineY += 13;

        drawPreviewLine(g, "Barrier " + formatFloat(this.menu.getBarrierBypass()), x1, lineY, normal, y2);
        lineY += 11;

        drawPreviewLine(g, "Resist " + formatFloat(this.menu.getResistanceBypass()), x1, lineY, normal, y2);
        lineY += 11;

        drawPreviewLine(g, "Steal " + formatFloat(this.menu.getMagiculeSteal()), x1, lineY, normal, y2);
        lineY += 13;

        drawPreviewLine(g, "Soul: " + trim(this.menu.getSelectedRecordedEntityName().getString(), 12), x1, lineY, warn, y2);
        lineY += 11;

        drawPreviewLine(g, "Count " + this.menu.getSummonCount(), x1, lineY, normal, y2);
    }

    private void drawPreviewLine(GuiGraphics g, String text, int panelX, int y, int color, int panelBottom) {
        // A line draws only if its top is at least 12 pixels above the panel bottom; with the
        // bottom at topPos + 256 the limit is topPos + 244, which the Steal line meets exactly.
        if (y <= panelBottom - 12) {
            g.drawString(this.font, text, panelX + 8, y, color, false);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        // Label coordinates are relative to leftPos and topPos because the container screen
        // translates before calling renderLabels.
        String mainTitle = trim(this.title.getString(), 18);
        String subTitle = trim(pageTitle(), 24);

        g.drawString(this.font, mainTitle, 14, 12, 0xF3DDFF, false);
        g.drawString(this.font, subTitle, 76, 25, 0xC9A9FF, false);

        // These hints use the same offsets as the drawQueuedHint calls in buildShapePage and show
        // only while there is more to scroll.
        if (this.menu.getPage() == 1) {
            if (shapeScroll > 0) {
                g.drawString(this.font, "More above", 286, 56, 0xC9A9FF, false);
            }

            if (shapeScroll < getMaxShapeScroll()) {
                g.drawString(this.font, "More below", 286, 157, 0xC9A9FF, false);
            }
        }
    }

    /**
     * Page numbers outside 0..9 still get a generic title.
     */
    private String pageTitle() {
        return switch (this.menu.getPage()) {
            case 0 -> "Forge Home";
            case 1 -> "Shape Builder";
            case 2 -> "Cast Builder";
            case 3 -> "Damage Builder";
            case 4 -> "Effect Builder";
            case 5 -> "Particle Builder";
            case 6 -> "Summon Builder";
            case 7 -> "Special Builder";
            case 8 -> "Melee Builder";
            case 9 -> "Final Review";
            default -> "Forge";
        };
    }

    /**
     * Order must match the shape enum, since the selected row is found by ordinal; any index past
     * 13 falls back to Pillar.
     */
    private String shapeName(int i) {
        return switch (i) {
            case 0 -> "Touch";
            case 1 -> "AOE";
            case 2 -> "Beam";
            case 3 -> "Orb";
            case 4 -> "Aura";
            case 5 -> "Summon";
            case 6 -> "Nova";
            case 7 -> "Wall";
            case 8 -> "Line";
            case 9 -> "Ring";
            case 10 -> "Dome";
            case 11 -> "Rain";
            case 12 -> "Sigil";
            case 13 -> "Pillar";
            default -> "Pillar";
        };
    }

    private String castName(int i) {
        return switch (i) {
            case 0 -> "Default";
            case 1 -> "Self";
            case 2 -> "Projectile";
            case 3 -> "Target AOE";
            default -> "Target AOE";
        };
    }

    /**
     * Only 15 cases are listed, so index 15 from the 16-entry grid takes the Arcane default.
     */
    private String particleName(int i) {
        return switch (i) {
            case 0 -> "Portal";
            case 1 -> "Flame";
            case 2 -> "Soul";
            case 3 -> "Lightning";
            case 4 -> "Water";
            case 5 -> "Wind";
            case 6 -> "Dark";
            case 7 -> "Light";
            case 8 -> "Enchant";
            case 9 -> "Smoke";
            case 10 -> "Block";
            case 11 -> "Shockwave";
            case 12 -> "Blossom";
            case 13 -> "Black Fire";
            case 14 -> "Snow";
            default -> "Arcane";
        };
    }

    /**
     * Index 6, the seventh entry in the grid, takes the Void Crater default.
     */
    private String blockActionName(int i) {
        return switch (i) {
            case 0 -> "None";
            case 1 -> "Obsidian Wall";
            case 2 -> "Ice Field";
            case 3 -> "Crystal Ring";
            case 4 -> "Glass Dome";
            case 5 -> "Spike Field";
            default -> "Void Crater";
        };
    }

    /**
     * A null value shows as empty; a longer text keeps max - 3 characters and ends in "...", so
     * "Lightning Strike" with max 12 becomes "Lightning...", exactly 12 characters.
     */
    private String trim(String value, int max) {
        if (value == null) {
            return "";
        }

        if (value.length() <= max) {
            return value;
        }

        // Math.max keeps the cut valid when max is below 3, which then gives only "...".
        return value.substring(0, Math.max(0, max - 3)) + "...";
    }

    private String formatFloat(float value) {
        // Rounds to one decimal place: 1.25 becomes 12.5, rounds to 13 and gives 1.3.
        float rounded = Math.round(value * 10.0F) / 10.0F;

        // Whole results drop the decimal, so 2.0 shows as "2" while 1.3 stays "1.3".
        if (Math.abs(rounded - Math.round(rounded)) < 0.001F) {
            return Integer.toString(Mth.floor(rounded));
        }

        return Float.toString(rounded);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // On the shape page any wheel movement moves the list one row, with the same bounds as the
        // arrow buttons, and consumes the event; a zero vertical delta falls through to the parent
        // handler.
        if (this.menu.getPage() == 1) {
            if (deltaY > 0.0) {
                this.shapeScroll = Math.max(0, this.shapeScroll - 1);
                rebuildWidgets();
                lastUiState = captureUiState();
                return true;
            }

            if (deltaY < 0.0) {
                this.shapeScroll = Math.min(getMaxShapeScroll(), this.shapeScroll + 1);
                rebuildWidgets();
                lastUiState = captureUiState();
                return true;
            }
        }

        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    @Override
    public void onClose() {
        // Tracked buttons are removed before the parent closes the screen, and removed does the
        // same when the screen is replaced, so none stay in the list.
        clearDynamicButtons();
        super.onClose();
    }

    @Override
    public void removed() {
        clearDynamicButtons();
        super.removed();
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The hovered slot's tooltip is drawn after everything else so it sits above the buttons
        // and panels.
        super.render(g, mouseX, mouseY, partialTick);
        this.renderTooltip(g, mouseX, mouseY);
    }
}
