// Stand-in for FancyModLoader's FMLCommonSetupEvent (net.neoforged.fml.event.lifecycle): mod-bus lifecycle event; ModLoader fires it.
package net.neoforged.fml.event.lifecycle;

public class FMLCommonSetupEvent extends ParallelDispatchEvent {
    public FMLCommonSetupEvent() {}
}
