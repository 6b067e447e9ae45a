/*
 * Shows a full-screen card picker on the client, drawn each frame from the cards and reroll count
 * held by the menu, with each card's colour taken from its rarity. A left click on a face-down
 * card marks it as picked and sends its id to the server. A click on the reroll button starts a
 * local shuffle animation and sends a reroll request. The static reveal entry point stores the
 * picked card and its skill on the open screen, falling back to the last active one. containerTick
 * then advances the reveal and counts the shuffle down. Two static fields, active and
 * pendingShuffleTicks, carry state across instances and re-inits.
 */
package com.github.prinevo.moreskills.client.screen;

import com.github.prinevo.moreskills.limbo.IWantLimboData;
import com.github.prinevo.moreskills.limbo.IWantLimboMenu;
import com.github.prinevo.moreskills.net.msg.IWantLimboRerollPayload;
import com.github.prinevo.moreskills.net.msg.IWantLimboSelectPayload;

import dev.architectury.networking.NetworkManager;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;

public class IWantLimboScreen extends AbstractContainerScreen<IWantLimboMenu> {
    /**
     * ARGB colours: TEXT and MUTED are used for text, and VOID is the nearly opaque full-screen
     * backdrop.
     */
    private static final int TEXT = 0xFFEDE6FF;
    private static final int MUTED = 0xFF9D92BD;
    private static final int VOID = 0xFA000000;
    /**
     * The last instance that ran init or was found by reveal; reveal writes to it when the current
     * screen is not this class.
     */
    private static IWantLimboScreen active;
    /**
     * Survives a re-init so the shuffle animation keeps going when init is called on a new or
     * resized instance. mouseClicked sets it, containerTick keeps it in step with the remaining
     * ticks, and init consumes it.
     */
    private static int pendingShuffleTicks;
    /**
     * Length of the shuffle in ticks; drawCards divides the remaining ticks by it to get progress.
     */
    private static final int SHUFFLE_MAX_TICKS = 42;
    /**
     * Animation clock advanced once per rendered frame in renderBg, not per tick, so it moves
     * faster at higher frame rates.
     */
    private float time;
    private boolean picked;
    /**
     * Card id of the pick, or -1 before any pick; matched by id, not by list position.
     */
    private int pickedCard = -1;
    /**
     * Zero means no reveal; otherwise it counts up from 1 each tick with no upper bound, and each
     * drawer clamps it to its own length.
     */
    private int revealTicks;
    private int shuffleTicks;
    /**
     * Stays null until reveal supplies it; the large card then reads "Unknown Skill".
     */
    private ResourceLocation revealedSkill;

    public IWantLimboScreen(IWantLimboMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 466;
        this.imageHeight = 268;
        // Placing both vanilla labels at y 10000 keeps them far off screen.
        this.inventoryLabelY = 10000;
        this.titleLabelY = 10000;
    }

    /**
     * Sets the same four fields as a local click, so revealTicks restarts at 1 even if a click
     * already started the reveal. If neither this screen nor active exists, the call has no
     * effect.
     */
    public static void reveal(int cardId, ResourceLocation skill) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen instanceof IWantLimboScreen screen) {
            screen.picked = true;
            screen.pickedCard = cardId;
            screen.revealedSkill = skill;
            screen.revealTicks = 1;
            active = screen;
        } else if (active != null) {
            active.picked = true;
            active.pickedCard = cardId;
            active.revealedSkill = skill;
            active.revealTicks = 1;
        }
    }

    @Override
    protected void init() {
        super.init();
        active = this;
        // Continue a shuffle that was started before the screen was re-initialised.
        if (pendingShuffleTicks > 0) {
            shuffleTicks = pendingShuffleTicks;
            pendingShuffleTicks = 0;
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        if (revealTicks > 0) revealTicks++;
        if (shuffleTicks > 0) shuffleTicks--;
        // Mirrors the remaining shuffle into the static copy so a re-init resumes it; it reads 0
        // once the shuffle ends.
        pendingShuffleTicks = shuffleTicks;
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        time += partialTick * 0.025F + 0.032F;
        graphics.fill(0, 0, width, height, VOID);
        drawVoid(graphics);
        int x = leftPos;
        int y = topPos;
        graphics.fill(x, y, x + imageWidth, y + imageHeight, 0xD8050410);
        graphics.fill(x + 5, y + 5, x + imageWidth - 5, y + imageHeight - 5, 0x6A0B0718);
        // Alpha of the two accent bars swings between 78 and 154 around 116.
        int pulse = 116 + (int) (Mth.sin(time * 1.35F) * 38.0F);
        graphics.fill(x + 10, y + 9, x + imageWidth - 10, y + 11, (pulse << 24) | 0x006b55e8);
        graphics.fill(x + 10, y + imageHeight - 11, x + imageWidth - 10, y + imageHeight - 9, (pulse << 24) | 0x006b55e8);
        graphics.drawCenteredString(font, Component.literal("LIMBO"), x + imageWidth / 2, y + 17, TEXT);
        // The reveal message takes priority over the shuffle message, which takes priority over
        // the default hint.
        graphics.drawCenteredString(font, Component.literal(revealTicks > 0 ? "The chosen fate unveils itself." : shuffleTicks > 0 ? "The unseen fates are rearranging." : "Choose only by colour. The truth is hidden."), x + imageWidth / 2, y + 33, MUTED);
        drawCards(graphics, mouseX, mouseY);
        drawRerollButton(graphics, mouseX, mouseY);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
    }

    private void drawVoid(GuiGraphics graphics) {
        // Draws 64 faint crosses. Adding width before the modulo keeps x non-negative when wave*38
        // is negative, and Math.max(1, ...) avoids a modulo by zero. Alpha runs from 18 to 60 as
        // wave goes from -1 to 1.
        for (int i = 0; i < 64; i++) {
            float wave = Mth.sin(time * 0.72F + i * 0.47F);
            int x = (int) ((i * 71 + wave * 38.0F + width) % Math.max(1, width));
            int y = (int) ((i * 43 + Mth.cos(time * 0.55F + i) * 26.0F + height) % Math.max(1, height));
            int a = 18 + (int) ((wave * 0.5F + 0.5F) * 42.0F);
            graphics.fill(x - 1, y - 34, x + 1, y + 34, (a << 24) | 0x002b164c);
            graphics.fill(x - 34, y - 1, x + 34, y + 1, (a << 24) | 0x002b164c);
        }
        // Draws 18 squares on ellipses around the screen centre, whose radii grow with i: 62+4i px
        // across and 34+2i px down.
        for (int i = 0; i < 18; i++) {
            float wave = Mth.sin(time * 0.95F + i);
            int cx = width / 2 + (int) (Mth.cos(time * 0.18F + i * 0.9F) * (62.0F + i * 4.0F));
            int cy = height / 2 + (int) (Mth.sin(time * 0.2F + i * 0.7F) * (34.0F + i * 2.0F));
            int a = 14 + (int) ((wave * 0.5F + 0.5F) * 24.0F);
            graphics.fill(cx - 18, cy - 18, cx + 18, cy + 18, (a << 24) | 0x00170022);
        }
    }

    private void drawCards(GuiGraphics graphics, int mouseX, int mouseY) {
        List<IWantLimboData.StoredCard> cards = menu.getCards();
        if (cards.isEmpty()) {
            graphics.drawCenteredString(font, Component.literal("No cards remain."), leftPos + imageWidth / 2, topPos + 108, TEXT);
            return;
        }
        int cardW = 64;
        int cardH = 104;
        int gap = 15;
        // Row width and left edge; for 5 cards, total = 5*64 + 4*15 = 380 and start = leftPos +
        // (466-380)/2 = leftPos + 43. The same math is repeated in mouseClicked and must stay in
        // step.
        int total = cards.size() * cardW + Math.max(0, cards.size() - 1) * gap;
        int start = leftPos + (imageWidth - total) / 2;
        int y = topPos + 84;
        // Progress runs from 0 with 42 ticks left to near 1; with 21 ticks left it is 0.5.
        float shuffleProgress = shuffleTicks > 0 ? 1.0F - Mth.clamp(shuffleTicks / (float) SHUFFLE_MAX_TICKS, 0.0F, 1.0F) : 1.0F;
        boolean shuffling = shuffleTicks > 0;
        int centerX = leftPos + imageWidth / 2 - cardW / 2;
        int centerY = y + 8;
        for (int i = 0; i < cards.size(); i++) {
            IWantLimboData.StoredCard card = cards.get(i);
            // The picked card is left out of the row because drawRevealCard draws it large.
            if (revealTicks > 0 && card.id() == pickedCard) continue;
            int x = start + i * (cardW + gap);
            // Hover shows only with nothing picked and no shuffle. Its box reaches 8 px past the
            // card sides and 10 px above and below, slightly less than the click box.
            boolean hover = !picked && shuffleTicks <= 0 && inside(mouseX, mouseY, x - 8, y - 10, cardW + 16, cardH + 20);
            // Over 32 ticks the other cards fade out while spreading and sinking; at revealTicks
            // 16, fade and scatter are both 0.5.
            float fade = revealTicks > 0 ? Mth.clamp(1.0F - (revealTicks / 32.0F), 0.0F, 1.0F) : 1.0F;
            float scatter = revealTicks > 0 ? Mth.clamp(revealTicks / 32.0F, 0.0F, 1.0F) : 0.0F;
            float floatLift = Mth.sin(time * 0.95F + i * 0.62F) * (hover ? 2.2F : 1.15F);
            // Spread is measured from the row middle; with 4 cards at full scatter, card 0 moves
            // by -44 px and card 3 by +22 px.
            int targetX = x + (int) ((i - cards.size() / 2.0F) * 22.0F * scatter);
            int targetY = y + (int) floatLift + (int) (32.0F * scatter);
            int xx = targetX;
            int yy = targetY;
            float cardFade = fade;
            if (shuffling) {
                // Three overlapping phases on eased progress: gather to a centre stack over
                // 0–0.30, swirl over 0.22–0.70, and deal back to the slot over 0.58–1. At p = 0.5,
                // gather is 1, spin about 0.58 and deal 0.
                float p = ease(shuffleProgress);
                float gather = Mth.clamp(p / 0.30F, 0.0F, 1.0F);
                float spin = Mth.clamp((p - 0.22F) / 0.48F, 0.0F, 1.0F);
                float deal = Mth.clamp((p - 0.58F) / 0.42F, 0.0F, 1.0F);
                float stackX = Mth.lerp(gather, targetX, centerX);
                float stackY = Mth.lerp(gather, targetY, centerY);
                // Spaces the cards evenly around the swirl; the sine of spin brings the radius to
                // zero at both ends of the spin phase.
                float angle = time * 5.2F + i * ((float) (Math.PI * 2.0) / Math.max(1, cards.size()));
                float radius = Mth.sin(spin * (float) Math.PI) * (42.0F + i * 5.5F);
                float swirlX = centerX + Mth.cos(angle) * radius;
                float swirlY = centerY + Mth.sin(angle * 0.82F) * radius * 0.42F;
                float mixedX = Mth.lerp(spin, stackX, swirlX);
                float mixedY = Mth.lerp(spin, stackY, swirlY);
                xx = (int) Mth.lerp(deal, mixedX, targetX);
                yy = (int) Mth.lerp(deal, mixedY, targetY);
                // Cards dim to 70% while stacked and regain full strength as they are dealt.
                cardFade = fade * (0.70F + 0.30F * deal);
            }
            drawCardBack(graphics, card, xx, yy, cardW, cardH, hover, cardFade);
        }
        // Drawn after the row so the large card sits on top; if no listed card has pickedCard's
        // id, nothing large is drawn.
        if (revealTicks > 0) {
            for (IWantLimboData.StoredCard card : cards) {
                if (card.id() == pickedCard) {
                    drawRevealCard(graphics, card);
                    break;
                }
            }
        }
    }



    private void drawRerollButton(GuiGraphics graphics, int mouseX, int mouseY) {
        if (picked || revealTicks > 0) return;
        int left = leftPos + imageWidth / 2 - 54;
        int top = topPos + 214;
        int width = 108;
        int height = 22;
        // The same conditions gate the click in mouseClicked, so a greyed button never responds.
        boolean enabled = menu.getRerollsLeft() > 0 && shuffleTicks <= 0;
        boolean hover = enabled && inside(mouseX, mouseY, left, top, width, height);
        int border = hover ? 0xE6BFA7FF : 0xAA6B55E8;
        int inner = enabled ? (hover ? 0xCC17102C : 0xB80B0718) : 0x77100B18;
        graphics.fill(left - 2, top - 2, left + width + 2, top + height + 2, border);
        graphics.fill(left, top, left + width, top + height, inner);
        graphics.drawCenteredString(font, Component.literal("Reroll: " + menu.getRerollsLeft()), left + width / 2, top + 7, enabled ? TEXT : MUTED);
    }

    private void drawCardBack(GuiGraphics graphics, IWantLimboData.StoredCard card, int x, int y, int cardW, int cardH, boolean hover, float fade) {
        int alpha = (int) (255.0F * Mth.clamp(fade, 0.0F, 1.0F));
        int glowAlpha = (int) ((hover ? 0xAC : 0x4A) * fade);
        int rarity = card.rarity().color();
        int glowColor = (glowAlpha << 24) | (rarity & 0x00FFFFFF);
        graphics.fill(x - 7, y - 7, x + cardW + 7, y + cardH + 7, glowColor);
        graphics.fill(x - 3, y - 3, x + cardW + 3, y + cardH + 3, ((int) (alpha * 0.34F) << 24) | (rarity & 0x00FFFFFF));
        graphics.fill(x, y, x + cardW, y + cardH, ((int) (alpha * 0.92F) << 24) | (hover ? 0x0017102C : 0x00080711));
        graphics.fill(x + 3, y + 3, x + cardW - 3, y + 20, (alpha << 24) | (rarity & 0x00FFFFFF));
        graphics.fill(x + 8, y + 32, x + cardW - 8, y + 34, ((int) (alpha * 0.58F) << 24) | 0x00FFFFFF);
        graphics.fill(x + 14, y + 50, x + cardW - 14, y + 52, ((int) (alpha * 0.39F) << 24) | 0x00FFFFFF);
        graphics.fill(x + 21, y + 68, x + cardW - 21, y + 70, ((int) (alpha * 0.24F) << 24) | 0x00FFFFFF);
        graphics.drawCenteredString(font, Component.literal("?"), x + cardW / 2, y + 81, (alpha << 24) | 0x00EDE6FF);
    }

    private void drawRevealCard(GuiGraphics graphics, IWantLimboData.StoredCard card) {
        // The flip takes 52 ticks. Width follows |cos|, so it is full at the start and end and
        // narrowest mid-flip.
        float progress = Mth.clamp(revealTicks / 52.0F, 0.0F, 1.0F);
        float eased = ease(progress);
        float flip = Mth.sin(eased * (float) Math.PI);
        // The face swaps in at progress 0.52, where eased is about 0.53 and the width is near its
        // 12 px floor, so the swap happens while the card is thin.
        boolean face = progress > 0.52F;
        int cardW = 162;
        int cardH = 188;
        int cx = leftPos + imageWidth / 2;
        int cy = topPos + 137;
        int w = Math.max(12, (int) (cardW * Math.abs(Mth.cos(eased * (float) Math.PI))));
        int x = cx - w / 2;
        int y = cy - cardH / 2 + (int) (Mth.sin(time * 1.1F) * 1.25F);
        // Glow alpha pulses between 70 and 138.
        int glow = (104 + (int) (Mth.sin(time * 1.8F) * 34.0F) << 24) | (card.rarity().color() & 0x00FFFFFF);
        graphics.fill(cx - cardW / 2 - 18, y - 18, cx + cardW / 2 + 18, y + cardH + 18, glow);
        for (int i = 0; i < 18; i++) {
            float a = time * 0.82F + i * 0.349F;
            int sx = cx + (int) (Mth.cos(a) * (94.0F + flip * 18.0F));
            int sy = cy + (int) (Mth.sin(a) * (78.0F + flip * 18.0F));
            int alpha = 46 + (int) (Mth.sin(a + time) * 18.0F);
            graphics.fill(sx - 2, sy - 2, sx + 2, sy + 2, (alpha << 24) | (card.rarity().color() & 0x00FFFFFF));
        }
        if (!face) {
            drawCardBack(graphics, card, x, y, w, cardH, false, 1.0F);
            return;
        }
        graphics.fill(x, y, x + w, y + cardH, 0xF20B0713);
        graphics.fill(x + 5, y + 5, x + w - 5, y + 27, card.rarity().color());
        graphics.fill(x + 8, y + 32, x + w - 8, y + cardH - 8, 0xD0100B1D);
        ManasSkill skill = revealedSkill == null ? null : SkillAPI.getSkillRegistry().get(revealedSkill);
        // Icon and text are skipped while the card is 90 px wide or less, so they never squeeze
        // into narrow flip frames.
        if (skill != null && w > 90) {
            ResourceLocation icon = skill.getSkillIcon();
            if (icon != null) {
                graphics.blit(icon, cx - 26, y + 40, 0.0F, 0.0F, 52, 52, 52, 52);
            }
            graphics.drawCenteredString(font, skill.getName(), cx, y + 98, TEXT);
            // The key is built from the skill id; for an id "ns:fire" it is
            // "ns.skill.fire.description".
            Component desc = Component.translatable(revealedSkill.getNamespace() + ".skill." + revealedSkill.getPath() + ".description");
            int lineY = y + 114;
            // Wraps at 136 px with 10 px lines and stops once lineY passes y + 170, which allows
            // at most 6 lines.
            for (FormattedCharSequence line : font.split(desc, 136)) {
                graphics.drawCenteredString(font, line, cx, lineY, MUTED);
                lineY += 10;
                if (lineY > y + cardH - 18) break;
            }
        } else if (w > 90) {
            graphics.drawCenteredString(font, Component.literal("Unknown Skill"), cx, y + 82, TEXT);
            graphics.drawCenteredString(font, Component.literal("The card reveals nothing."), cx, y + 102, MUTED);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button acts, and nothing is handled here after a pick.
        if (button == 0 && !picked) {
            int rerollX = leftPos + imageWidth / 2 - 54;
            int rerollY = topPos + 214;
            // The reroll is checked first. The shuffle starts locally without waiting for the
            // server, and the static copy is set so a re-init mid-animation continues it.
            if (menu.getRerollsLeft() > 0 && shuffleTicks <= 0 && inside(mouseX, mouseY, rerollX, rerollY, 108, 22)) {
                shuffleTicks = SHUFFLE_MAX_TICKS;
                pendingShuffleTicks = SHUFFLE_MAX_TICKS;
                NetworkManager.sendToServer(new IWantLimboRerollPayload());
                return true;
            }
            // Picks are blocked while a shuffle runs. The click box reaches 10 px past the sides
            // and 14 px above and below each card.
            if (shuffleTicks <= 0) {
                List<IWantLimboData.StoredCard> cards = menu.getCards();
                int cardW = 64;
                int cardH = 104;
                int gap = 15;
                int total = cards.size() * cardW + Math.max(0, cards.size() - 1) * gap;
                int start = leftPos + (imageWidth - total) / 2;
                int y = topPos + 84;
                for (int i = 0; i < cards.size(); i++) {
                    int x = start + i * (cardW + gap);
                    if (inside(mouseX, mouseY, x - 10, y - 14, cardW + 20, cardH + 28)) {
                        // Starts the reveal at once; revealedSkill is filled in later when reveal
                        // is called.
                        picked = true;
                        pickedCard = cards.get(i).id();
                        revealTicks = 1;
                        NetworkManager.sendToServer(new IWantLimboSelectPayload(cards.get(i).id()));
                        return true;
                    }
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public void onClose() {
    }

    /**
     * Smoothstep: 0 maps to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends.
     */
    private static float ease(float value) {
        return value * value * (3.0F - 2.0F * value);
    }

    private static boolean inside(double mouseX, double mouseY, int x, int y, int w, int h) {
        // All four edges are inclusive.
        return mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
    }
}
