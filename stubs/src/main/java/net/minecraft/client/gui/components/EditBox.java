// Stand-in for Minecraft's EditBox (net.minecraft.client.gui.components): keeps its text (max length, filter, responder),
// cursor and focus; typed characters, Backspace/Delete, arrows, Home/End edit the value when focused. Draws nothing.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private boolean bordered = true;
    private boolean editable = true;
    private int textColor = 0xE0E0E0;
    private Predicate<String> filter = Objects::nonNull;
    private Consumer<String> responder;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public EditBox(Font font, int width, int height, Component message) { this(font, 0, 0, width, height, message); }

    public String getValue() { return value; }

    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursorPos = value.length();
        onValueChange();
    }

    public void insertText(String text) {
        String next = new StringBuilder(value).insert(cursorPos, text).toString();
        if (next.length() > maxLength || !filter.test(next)) return;
        value = next;
        cursorPos += text.length();
        onValueChange();
    }

    private void deleteChars(int count) {
        int from = Math.max(0, Math.min(cursorPos, cursorPos + count));
        int to = Math.min(value.length(), Math.max(cursorPos, cursorPos + count));
        if (from == to) return;
        String next = value.substring(0, from) + value.substring(to);
        if (!filter.test(next)) return;
        value = next;
        cursorPos = from;
        onValueChange();
    }

    private void onValueChange() { if (responder != null) responder.accept(value); }

    public boolean canConsumeInput() { return isVisible() && isFocused() && editable; }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput() || codePoint < 32 || codePoint == 127) return false;
        insertText(Character.toString(codePoint));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        // Only these keys are handled here; Minecraft's EditBox also handles Ctrl shortcuts such
        // as select-all, copy, paste and cut, and Shift selection.
        switch (keyCode) {
            case 259 -> deleteChars(-1);
            case 261 -> deleteChars(1);
            case 262 -> cursorPos = Math.min(value.length(), cursorPos + 1);
            case 263 -> cursorPos = Math.max(0, cursorPos - 1);
            case 268 -> cursorPos = 0;
            case 269 -> cursorPos = value.length();
            default -> { return false; }
        }
        return true;
    }

    @Override
    public void onClick(double mouseX, double mouseY) { setFocused(true); }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        boolean inside = super.mouseClicked(mouseX, mouseY, button);
        if (!inside && isFocused() && isVisible()) setFocused(false);
        return inside;
    }

    /**
     * Draws nothing in this stub, unlike Minecraft's EditBox, which draws its border, text, cursor
     * and hint.
     */
    @Override protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}
    @Override protected void updateWidgetNarration(NarrationElementOutput output) { output.add(NarrationElementOutput.NarratedElementType.TITLE, getMessage()); }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) { value = value.substring(0, maxLength); onValueChange(); }
    }
    public int getMaxLength() { return maxLength; }
    public void setFilter(Predicate<String> filter) { this.filter = filter; }
    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    public void setBordered(boolean bordered) { this.bordered = bordered; }
    public boolean isBordered() { return bordered; }
    public void setEditable(boolean editable) { this.editable = editable; }
    public boolean isEditable() { return editable; }
    public void setTextColor(int color) { this.textColor = color; }
    /**
     * Empty body here; Minecraft's EditBox stores this color for the text shown while the box is
     * not editable.
     */
    public void setTextColorUneditable(int color) {}
    public void setHint(Component hint) { this.hint = hint; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public boolean isVisible() { return visible; }
    public int getCursorPosition() { return cursorPos; }
    public void setCursorPosition(int pos) { cursorPos = Math.max(0, Math.min(value.length(), pos)); }
    /**
     * The select flag is ignored, as this stub keeps no selection; Minecraft's EditBox extends the
     * selection when it is true.
     */
    public void moveCursorToEnd(boolean select) { cursorPos = value.length(); }
    public void moveCursorToStart(boolean select) { cursorPos = 0; }
}
