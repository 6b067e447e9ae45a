/*
 * Client screen for FungusInfectionMenu. It draws a paged list of up to six keys, a details column
 * for the selected key and the workshop slot bindings, all read from the menu's getters. Every
 * button only sends a numeric id through press, so the screen changes no menu state itself. Labels
 * and counts change only when the getters return new values. m_7856_ builds the buttons at offsets
 * from f_97735_/f_97736_ and then calls refreshButtons, which m_181908_ also calls to re-sync
 * labels and flags.
 */
package com.github.prinevo.moreskills.client.screen;

import com.github.prinevo.moreskills.fungus.FungusInfectionMenu;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;

public class FungusInfectionScreen extends AbstractContainerScreen<FungusInfectionMenu> {

    /**
     * Paging buttons; refreshButtons recomputes their f_93623_ flags from the menu's page and max
     * page.
     */
    private net.minecraft.client.gui.components.Button prev;
    private net.minecraft.client.gui.components.Button next;
    private net.minecraft.client.gui.components.Button upDur;
    private net.minecraft.client.gui.components.Button upAmp;

    /**
     * Workshop slot buttons one to five, sending ids 10 to 14; ws4 and ws5 also depend on the
     * menu's workshop limit.
     */
    private net.minecraft.client.gui.components.Button ws1;
    private net.minecraft.client.gui.components.Button ws2;
    private net.minecraft.client.gui.components.Button ws3;
    private net.minecraft.client.gui.components.Button ws4;
    private net.minecraft.client.gui.components.Button ws5;

    // 6行選擇按鈕（畫面顯示用）
    private final net.minecraft.client.gui.components.Button[] selects = new net.minecraft.client.gui.components.Button[6];

    public FungusInfectionScreen(FungusInfectionMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        // The draw code uses these as width and height: the outer fill ends at f_97735_ + 282, and
        // the header is centred at f_97735_ + 141.
        this.f_97726_ = 282;
        this.f_97727_ = 176;

        // 把預設標籤移出畫面
        this.f_97731_ = 10000;
        this.f_97729_ = 10000;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        // Every button position below is an offset from these two values, read once here, so
        // buttons keep them until m_7856_ runs again.
        final int x = this.f_97735_;
        final int y = this.f_97736_;

        // Page buttons
        prev = this.m_142416_(new net.minecraft.client.gui.components.Button(
                x + 14, y + 18, 20, 20,
                Component.m_237113_("<"),
                b -> press(1)
        ));
        next = this.m_142416_(new net.minecraft.client.gui.components.Button(
                x + 38, y + 18, 20, 20,
                Component.m_237113_(">"),
                b -> press(2)
        ));

        // Workshop assign
        ws1 = this.m_142416_(new net.minecraft.client.gui.components.Button(
                x + 168, y + 44, 46, 16,
                Component.m_237115_("tensuramoreskills.gui.fungus_infection.ws_set_1"),
                b -> press(10)
        ));
        ws2 = this.m_142416_(new net.minecraft.client.gui.components.Button(
                x + 220, y + 44, 46, 16,
                Component.m_237115_("tensuramoreskills.gui.fungus_infection.ws_set_2"),
                b -> press(11)
        ));
        ws3 = this.m_142416_(new net.minecraft.client.gui.components.Button(
                x + 168, y + 62, 46, 16,
                Component.m_237115_("tensuramoreskills.gui.fungus_infection.ws_set_3"),
                b -> press(12)
        ));
        ws4 = this.m_142416_(new net.minecraft.client.gui.components.Button(
                x + 220, y + 62, 46, 16,
                Component.m_237115_("tensuramoreskills.gui.fungus_infection.ws_set_4"),
                b -> press(13)
        ));
        ws5 = this.m_142416_(new net.minecraft.client.gui.components.Button(
                x + 194, y + 80, 46, 16,
                Component.m_237115_("tensuramoreskills.gui.fungus_infection.ws_set_5"),
                b -> press(14)
        ));

        // Upgrades
        upDur = this.m_142416_(new net.minecraft.client.gui.components.Button(
                x + 168, y + 104, 98, 20,
                Component.m_237115_("tensuramoreskills.gui.fungus_infection.upgrade_duration"),
                b -> press(3)
        ));
        upAmp = this.m_142416_(new net.minecraft.client.gui.components.Button(
                x + 168, y + 128, 98, 20,
                Component.m_237115_("tensuramoreskills.gui.fungus_infection.upgrade_amplify"),
                b -> press(4)
        ));

        // Select buttons
        for (int i = 0; i < 6; i++) {
            // Rows are 16 px apart and 14 tall: row 0 starts at y+46 and row 5 at y+126, inside
            // the left panel filled from y+42 to y+166.
            int by = y + 46 + i * 16;
            // id is a new local in each iteration, so each lambda sends its own value 20 to 25.
            int id = 20 + i;
            selects[i] = this.m_142416_(new net.minecraft.client.gui.components.Button(
                    x + 14, by, 140, 14,
                    Component.m_237113_(""),
                    b -> press(id)
            ));
        }

        refreshButtons();
    }

    /**
     * Ids sent: 1 previous page, 2 next page, 3 and 4 upgrades, 10 to 14 workshop slots, 20 to 25
     * list rows; the menu's f_38840_ goes along with the id to m_105208_.
     */
    private void press(int id) {
        // With no f_96541_ or no f_91072_ the press is dropped and nothing is sent.
        if (this.f_96541_ == null || this.f_96541_.f_91072_ == null) return;
        this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, id);
    }

    private void refreshButtons() {
        // left list labels
        List<String> page = this.f_97732_.getKeysPage();
        // With a page of 4 keys, rows 0 to 3 get f_93624_ true and translated labels, while rows 4
        // and 5 get f_93624_ false and empty text.
        for (int i = 0; i < 6; i++) {
            if (i < page.size()) {
                String key = page.get(i);
                selects[i].f_93624_ = true;
                selects[i].m_93666_(Component.m_237115_(key));
            } else {
                selects[i].f_93624_ = false;
                selects[i].m_93666_(Component.m_237113_(""));
            }
        }

        int p = this.f_97732_.getPage();
        // getMaxPage is treated as the last zero-based page: with max 2, page 0 turns prev off and
        // page 2 turns next off.
        prev.f_93623_ = p > 0;
        next.f_93623_ = p < this.f_97732_.getMaxPage();

        int avail = this.f_97732_.getSelectedAvail();
        // Both upgrades need at least 2 available points: avail 1 leaves them off and 2 turns them
        // on.
        upDur.f_93623_ = avail >= 2;
        upAmp.f_93623_ = avail >= 2;

        // Workshop buttons
        int limit = this.f_97732_.getWorkshopLimit();
        // An empty selected key makes hasSel false, which turns off the f_93623_ flag of every
        // workshop button.
        boolean hasSel = !this.f_97732_.getSelectedKey().isEmpty();
        // 第4、5格依上限顯示
        ws1.f_93624_ = true;
        ws2.f_93624_ = true;
        ws3.f_93624_ = true;
        // With limit 3, ws4 and ws5 get both flags false whatever hasSel is; with limit 5, all
        // five follow hasSel.
        ws4.f_93624_ = (limit >= 4);
        ws5.f_93624_ = (limit >= 5);

        ws1.f_93623_ = hasSel;
        ws2.f_93623_ = hasSel;
        ws3.f_93623_ = hasSel;
        ws4.f_93623_ = hasSel && limit >= 4;
        ws5.f_93623_ = hasSel && limit >= 5;
    }

    @Override
    public void m_181908_() {
        super.m_181908_();
        // Re-running the refresh on each call keeps the button labels and flags in step with the
        // menu's current page, selection and points.
        refreshButtons();
    }

    @Override
    protected void m_7286_(PoseStack poseStack, float partialTick, int mouseX, int mouseY) {
        int x = this.f_97735_;
        int y = this.f_97736_;

        // background
        GuiComponent.m_93172_(poseStack, x, y, x + f_97726_, y + f_97727_, 0xE005060A);
        GuiComponent.m_93172_(poseStack, x + 4, y + 4, x + f_97726_ - 4, y + f_97727_ - 4, 0xC0111218);

        // neon strip
        float t = (this.f_96541_ != null && this.f_96541_.f_91074_ != null)
                ? (this.f_96541_.f_91074_.f_19797_ + 0f) * 0.08f
                : 0f;
        float pulse = 0.5f + 0.5f * Mth.m_14031_(t);
        int c1 = 0xFF7733AA;
        int c2 = 0xFF2CE07C;
        // mix clamps pulse to 0..1, so the strip colour always lies between c1 and c2.
        int neon = mix(c1, c2, pulse);
        GuiComponent.m_93172_(poseStack, x + 5, y + 5, x + f_97726_ - 5, y + 7, neon);

        // header
        Component header = Component.m_237115_("tensuramoreskills.gui.fungus_infection.header");
        m_93215_(poseStack, this.f_96547_, header, x + f_97726_ / 2, y + 10, 0xFFE5F7E8);

        // panels
        GuiComponent.m_93172_(poseStack, x + 12, y + 42, x + 156, y + 166, 0x60131418);
        GuiComponent.m_93172_(poseStack, x + 164, y + 40, x + 268, y + 166, 0x60131418);

        // labels
        Component storageTitle = Component.m_237115_("tensuramoreskills.gui.fungus_infection.storage_list");
        this.f_96547_.m_92889_(poseStack, storageTitle, x + 14, y + 34, 0xFFBEECC7);

        Component detailTitle = Component.m_237115_("tensuramoreskills.gui.fungus_infection.details");
        this.f_96547_.m_92889_(poseStack, detailTitle, x + 168, y + 34, 0xFFBEECC7);

        // Page and max page are shown one-based: page 0 with max 2 reads as 1 and 3.
        this.f_96547_.m_92889_(poseStack,
                Component.m_237110_("tensuramoreskills.gui.fungus_infection.page",
                        this.f_97732_.getPage() + 1, this.f_97732_.getMaxPage() + 1),
                x + 64, y + 24, 0xFFFFD47A);

        String sel = this.f_97732_.getSelectedKey();

        // selected info
        this.f_96547_.m_92889_(poseStack, Component.m_237115_("tensuramoreskills.gui.fungus_infection.selected"), x + 168, y + 152, 0xFFBEECC7);
        // An empty selected key prints "-" instead of translating an empty key.
        this.f_96547_.m_92889_(poseStack,
                sel.isEmpty() ? Component.m_237113_("-") : Component.m_237115_(sel),
                x + 168, y + 162, 0xFF91FFA9);

        // counts and levels
        this.f_96547_.m_92889_(poseStack,
                Component.m_237110_("tensuramoreskills.gui.fungus_infection.analyzed", this.f_97732_.getSelectedCount()),
                x + 168, y + 76, 0xFFFFD47A);
        this.f_96547_.m_92889_(poseStack,
                Component.m_237110_("tensuramoreskills.gui.fungus_infection.duration_level", this.f_97732_.getSelectedDur()),
                x + 168, y + 86, 0xFFFFD47A);
        this.f_96547_.m_92889_(poseStack,
                Component.m_237110_("tensuramoreskills.gui.fungus_infection.amplify_level", this.f_97732_.getSelectedAmp()),
                x + 168, y + 96, 0xFFFFD47A);
        this.f_96547_.m_92889_(poseStack,
                Component.m_237110_("tensuramoreskills.gui.fungus_infection.points", this.f_97732_.getSelectedAvail()),
                x + 168, y + 116, 0xFFFFD47A);

        // workshop list + bound keys
        int wy = y + 144;
        this.f_96547_.m_92889_(poseStack, Component.m_237115_("tensuramoreskills.gui.fungus_infection.workshop_header"),
                x + 14, y + 134, 0xFFBEECC7);

        // 顯示所有行（若 limit=5 且只有 3 個綁定：後面就顯示 "-"）
        drawWorkshopLine(poseStack, x + 14, wy + 0, 1, this.f_97732_.getWorkshopKey(0));
        drawWorkshopLine(poseStack, x + 14, wy + 10, 2, this.f_97732_.getWorkshopKey(1));
        drawWorkshopLine(poseStack, x + 14, wy + 20, 3, this.f_97732_.getWorkshopKey(2));
        if (this.f_97732_.getWorkshopLimit() >= 4) drawWorkshopLine(poseStack, x + 14, wy + 30, 4, this.f_97732_.getWorkshopKey(3));
        if (this.f_97732_.getWorkshopLimit() >= 5) drawWorkshopLine(poseStack, x + 14, wy + 40, 5, this.f_97732_.getWorkshopKey(4));
    }

    private void drawWorkshopLine(PoseStack ps, int x, int y, int slot, String key) {
        Component left = Component.m_237110_("tensuramoreskills.gui.fungus_infection.workshop_slot", slot);
        this.f_96547_.m_92889_(ps, left, x, y, 0xFFFFD47A);
        // The bound key is drawn 26 px to the right of the slot label on the same line.
        Component right = key.isEmpty() ? Component.m_237113_("-") : Component.m_237115_(key);
        this.f_96547_.m_92889_(ps, right, x + 26, y, 0xFF91FFA9);
    }

    /**
     * Interpolates each RGB channel linearly and forces alpha to 255. For example, at t = 0.5
     * between 0xFF7733AA and 0xFF2CE07C, red goes 119 to 44, giving 81.5, which the cast truncates
     * to 81. Green gives 137 and blue 147. Any t outside 0..1 is clamped first.
     */
    private static int mix(int c1, int c2, float t) {
        t = Mth.m_14036_(t, 0f, 1f);
        int r1 = (c1 >>> 16) & 255, g1 = (c1 >>> 8) & 255, b1 = c1 & 255;
        int r2 = (c2 >>> 16) & 255, g2 = (c2 >>> 8) & 255, b2 = c2 & 255;
        int a = 255;
        int r = (int) (r1 + (r2 - r1) * t);
        int g = (int) (g1 + (g2 - g1) * t);
        int b = (int) (b1 + (b2 - b1) * t);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    @Override
    public void m_6305_(PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        // m_7333_ runs before super.m_6305_, so whatever it draws lies under what the super call
        // draws.
        this.m_7333_(poseStack);
        super.m_6305_(poseStack, mouseX, mouseY, partialTick);
    }
}
