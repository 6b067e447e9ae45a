// Stand-in for FancyModLoader's IModBusEvent (net.neoforged.fml.event): marks events fired on a mod's own bus.
package net.neoforged.fml.event;

public interface IModBusEvent {
}
