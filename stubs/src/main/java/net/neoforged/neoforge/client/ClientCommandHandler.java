// Stand-in for NeoForge's ClientCommandHandler (net.neoforged.neoforge.client): the client's command dispatcher. init (at
// login) makes a new one and fires RegisterClientCommandsEvent with it. runCommand runs a command line whose first word
// is a client command on it, as Dev's LocalPlayer (permission level 0), showing a syntax error to the player; for any
// other line it answers false and the line goes to the server.
package net.neoforged.neoforge.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class ClientCommandHandler {
    private static CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();

    private ClientCommandHandler() {}

    public static void init() {
        commands = new CommandDispatcher<>();
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(commands));
    }

    public static CommandDispatcher<CommandSourceStack> getDispatcher() { return commands; }

    public static boolean runCommand(String command) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return false;
        CommandSourceStack source = new CommandSourceStack(player, player.position(), null, 0, player.getGameProfile().getName(), null);
        ParseResults<CommandSourceStack> parse = commands.parse(command, source);
        if (parse.getContext().getNodes().isEmpty()) return false;
        try {
            commands.execute(parse);
        } catch (CommandSyntaxException e) {
            player.displayClientMessage(Component.literal(e.getMessage()).withStyle(ChatFormatting.RED), false);
        }
        return true;
    }
}
