/*
 * Registers the /asmodayblackhole command, which needs permission level 2 and spawns a black hole
 * in front of the player who runs it through AsmodayBlackHoleHandler. Radius may be 8 to 160 and
 * defaults to 55. Duration may be 40 to 1200 and defaults to 240, and it can only be given after a
 * radius.
 */
package com.github.prinevo.moreskills.command;

import com.github.prinevo.moreskills.handler.AsmodayBlackHoleHandler;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@EventBusSubscriber(modid = "tensuramoreskills")
public final class AsmodayBlackHoleCommand {
    private AsmodayBlackHoleCommand() {
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("asmodayblackhole")
                .requires(source -> source.hasPermission(2))
                .executes(context -> spawn(context.getSource(), 55.0F, 240))
                .then(Commands.argument("radius", FloatArgumentType.floatArg(8.0F, 160.0F))
                        .executes(context -> spawn(context.getSource(), FloatArgumentType.getFloat(context, "radius"), 240))
                        .then(Commands.argument("duration", IntegerArgumentType.integer(40, 1200))
                                .executes(context -> spawn(context.getSource(), FloatArgumentType.getFloat(context, "radius"), IntegerArgumentType.getInteger(context, "duration"))))));
    }

    private static int spawn(CommandSourceStack source, float radius, int duration) throws CommandSyntaxException {
        // Throws if the source is not a player, and Brigadier reports that as a command error, so
        // the command cannot be run from the console.
        ServerPlayer player = source.getPlayerOrException();
        // Places the center along the look direction at three quarters of the radius from the
        // eyes; for radius 55 that is 41.25 blocks ahead.
        Vec3 pos = player.getEyePosition().add(player.getLookAngle().normalize().scale(radius * 0.75F));
        AsmodayBlackHoleHandler.spawn(player.serverLevel(), player, pos, radius, duration);
        // Passing true also broadcasts the success message to other operators.
        source.sendSuccess(() -> Component.literal("Spawned Asmoday black hole."), true);
        return 1;
    }
}
