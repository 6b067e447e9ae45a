// Stand-in for Architectury's ClientGuiEvent (dev.architectury.event.events.client): HUD render listeners (nothing draws).
package dev.architectury.event.events.client;

import dev.architectury.event.Event;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;

public interface ClientGuiEvent {
    Event<RenderHud> RENDER_HUD = Event.of(RenderHud.class);

    interface RenderHud {
        void renderHud(GuiGraphics graphics, DeltaTracker tickDelta);
    }
}
