// Stand-in for Minecraft's Commands (net.minecraft.commands): builder shortcuts and permission checks for commands.
package net.minecraft.commands;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import java.util.function.Predicate;

public class Commands {
    public static final int LEVEL_ALL = 0, LEVEL_MODERATORS = 1, LEVEL_GAMEMASTERS = 2, LEVEL_ADMINS = 3, LEVEL_OWNERS = 4;
    private final com.mojang.brigadier.CommandDispatcher<CommandSourceStack> dispatcher = new com.mojang.brigadier.CommandDispatcher<>();
    public com.mojang.brigadier.CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) { return LiteralArgumentBuilder.literal(name); }
    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }
    public static Predicate<CommandSourceStack> hasPermission(int level) { return source -> source.hasPermission(level); }
    /** Runs a command line (a leading '/' is dropped) as source; a parse or run error goes back to it as a failure. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        try { dispatcher.execute(command.startsWith("/") ? command.substring(1) : command, source); }
        catch (com.mojang.brigadier.exceptions.CommandSyntaxException e) { source.sendFailure(net.minecraft.network.chat.Component.literal(e.getMessage())); }
    }
}
