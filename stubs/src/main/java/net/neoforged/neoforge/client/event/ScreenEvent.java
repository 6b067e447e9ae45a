// Stand-in for NeoForge's ScreenEvent (net.neoforged.neoforge.client.event): events of a screen; Render.Pre (cancellable) comes before a screen is drawn, Render.Post after.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class ScreenEvent extends Event {
    public abstract static class Render extends ScreenEvent {
        private final GuiGraphics guiGraphics;

        protected Render(GuiGraphics guiGraphics) { this.guiGraphics = guiGraphics; }

        public GuiGraphics getGuiGraphics() { return guiGraphics; }

        public static class Pre extends Render implements ICancellableEvent {
            public Pre(GuiGraphics guiGraphics) { super(guiGraphics); }
        }

        public static class Post extends Render {
            public Post(GuiGraphics guiGraphics) { super(guiGraphics); }
        }
    }
}
