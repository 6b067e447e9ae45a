// Stand-in for FancyModLoader's FMLClientSetupEvent (net.neoforged.fml.event.lifecycle): mod-bus lifecycle event; ModLoader fires it.
package net.neoforged.fml.event.lifecycle;

public class FMLClientSetupEvent extends ParallelDispatchEvent {
    public FMLClientSetupEvent() {}
}
