// Stand-in for Minecraft's KeyMapping (net.minecraft.client): keeps its key, down state and queued clicks.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.network.chat.Component;

import java.util.ArrayList;
import java.util.List;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();
    private final String name;
    private final String category;
    private final InputConstants.Key defaultKey;
    private InputConstants.Key key;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) { this(name, InputConstants.Type.KEYSYM, keyCode, category); }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.defaultKey = type.getOrCreate(keyCode);
        this.key = defaultKey;
        ALL.add(this);
    }

    /** A press of the given key, as the keyboard handler reports it: every mapping on that key counts one click. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping m : ALL) if (m.key.equals(key)) m.clickCount++;
    }

    /** The given key goes down or up: every mapping on that key follows. */
    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping m : ALL) if (m.key.equals(key)) m.setDown(down);
    }

    /** Every mapping on a keyboard key takes that key's state on the keyboard again. */
    public static void setAll() {
        for (KeyMapping m : ALL) if (m.key.getType() == InputConstants.Type.KEYSYM && !m.isUnbound()) m.setDown(InputConstants.isKeyDown(0L, m.key.getValue()));
    }

    public String getName() { return name; }
    public String getCategory() { return category; }
    public InputConstants.Key getKey() { return key; }
    public InputConstants.Key getDefaultKey() { return defaultKey; }
    public void setKey(InputConstants.Key key) { this.key = key; }
    public boolean isDown() { return down; }
    public void setDown(boolean down) { this.down = down; }
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
    public boolean matches(int keyCode, int scanCode) {
        return key.getType() == InputConstants.Type.SCANCODE ? key.getValue() == scanCode : key.getType() == InputConstants.Type.KEYSYM && key.getValue() == keyCode;
    }
    public boolean matchesMouse(int button) { return key.getType() == InputConstants.Type.MOUSE && key.getValue() == button; }
    public boolean same(KeyMapping other) { return key.equals(other.key); }
    public boolean isUnbound() { return key.equals(InputConstants.UNKNOWN); }
    public Component getTranslatedKeyMessage() { return Component.literal(key.getName()); }
}
