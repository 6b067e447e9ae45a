// Stand-in for Minecraft's NarrationElementOutput (net.minecraft.client.gui.narration): collects narration text (kept).
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

import java.util.ArrayList;
import java.util.List;

public class NarrationElementOutput {
    public final List<Component> titles = new ArrayList<>();

    /**
     * Ignores the type, unlike Minecraft, where each narrated type is kept apart.
     */
    public void add(NarratedElementType type, Component text) { titles.add(text); }

    public enum NarratedElementType {
        TITLE, POSITION, HINT, USAGE
    }
}
