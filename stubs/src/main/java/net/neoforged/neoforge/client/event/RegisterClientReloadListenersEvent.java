// Stand-in for NeoForge's RegisterClientReloadListenersEvent (net.neoforged.neoforge.client.event): mod-bus event collecting client resource reload listeners.
package net.neoforged.neoforge.client.event;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

import java.util.ArrayList;
import java.util.List;

public class RegisterClientReloadListenersEvent extends Event implements IModBusEvent {
    private final List<ResourceManagerReloadListener> listeners = new ArrayList<>();

    public RegisterClientReloadListenersEvent() {}

    /**
     * Only collects it; NeoForge's event adds any PreparableReloadListener to the resource
     * manager.
     */
    public void registerReloadListener(ResourceManagerReloadListener reloadListener) { listeners.add(reloadListener); }

    public List<ResourceManagerReloadListener> getListeners() { return listeners; }
}
