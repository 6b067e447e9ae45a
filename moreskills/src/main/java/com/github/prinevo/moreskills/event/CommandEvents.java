/*
 * Registers commands: when RegisterCommandsEvent fires, PathsVisionCommand.register receives the
 * event's dispatcher. The static handler is picked up through the class-level EventBusSubscriber
 * annotation.
 */
package com.github.prinevo.moreskills.event;

import com.github.prinevo.moreskills.command.PathsVisionCommand;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@EventBusSubscriber(modid = "tensuramoreskills")
public class CommandEvents {

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        PathsVisionCommand.register(event.getDispatcher());
    }
}
