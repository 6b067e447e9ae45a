package com.github.prinevo.moreskills.event;

import com.github.prinevo.moreskills.command.PathsVisionCommand;

import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Hooks command registration so the command is available whenever commands are rebuilt.
 */
@Mod.EventBusSubscriber(modid = "tensuramoreskills")
public class CommandEvents {

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        PathsVisionCommand.register(event.getDispatcher());
    }
}
