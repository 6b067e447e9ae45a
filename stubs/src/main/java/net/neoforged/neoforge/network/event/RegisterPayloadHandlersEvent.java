// Stand-in for NeoForge's RegisterPayloadHandlersEvent (net.neoforged.neoforge.network.event): mod-bus event; registrar(version)
// hands out a PayloadRegistrar that registers into NetworkRegistry.
package net.neoforged.neoforge.network.event;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class RegisterPayloadHandlersEvent extends Event implements IModBusEvent {
    public RegisterPayloadHandlersEvent() {}

    public PayloadRegistrar registrar(String version) { return new PayloadRegistrar(version); }
}
