// Stand-in for FancyModLoader's FMLDedicatedServerSetupEvent (net.neoforged.fml.event.lifecycle): mod-bus lifecycle event; ModLoader fires it.
package net.neoforged.fml.event.lifecycle;

public class FMLDedicatedServerSetupEvent extends ParallelDispatchEvent {
    public FMLDedicatedServerSetupEvent() {}
}
