// Stand-in for NeoForge's NeoForge (net.neoforged.neoforge.common): the game event bus, a real net.neoforged.bus bus; loading it installs CommonHooks.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public class NeoForge {
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();

    static {
        CommonHooks.install();
    }
}
