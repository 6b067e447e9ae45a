/*
 * Provides the player-only /parasite command, a thin front end over ParasiteData and
 * ParasiteHandler for a parasite/host bond. Each subcommand resolves the calling ServerPlayer and
 * hands it to a handler call. A false result becomes a red error message and command result 0,
 * while true yields 1. The status subcommand reads bond fields directly and picks its report by
 * whether the caller is the parasite, the host, or neither. The class registers itself through its
 * event subscriber, so no separate setup call is needed.
 */
package com.github.prinevo.moreskills.command;

import com.github.prinevo.moreskills.handler.ParasiteData;
import com.github.prinevo.moreskills.handler.ParasiteHandler;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@EventBusSubscriber(modid = "tensuramoreskills")
public final class ParasiteCommand {
    private ParasiteCommand() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(final RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    public static void register(final CommandDispatcher<CommandSourceStack> dispatcher) {
        // The requirement hides the whole tree from the console and command blocks, since only a
        // ServerPlayer entity source passes. As a result, getPlayerOrException in each executor
        // cannot fail for the sources that reach it.
        dispatcher.register(Commands.literal("parasite")
                .requires(source -> source.getEntity() instanceof ServerPlayer)
                .then(Commands.literal("status")
                        .executes(context -> status(context.getSource().getPlayerOrException())))
                .then(Commands.literal("leave")
                        .executes(context -> leave(context.getSource().getPlayerOrException())))
                .then(Commands.literal("symbiosis")
                        .executes(context -> symbiosis(context.getSource().getPlayerOrException())))
                .then(Commands.literal("reclaim")
                        .executes(context -> reclaim(context.getSource().getPlayerOrException())))
                .then(Commands.literal("release")
                        .executes(context -> release(context.getSource().getPlayerOrException())))
                .then(Commands.literal("expel")
                        .executes(context -> expel(context.getSource().getPlayerOrException())))
                .then(Commands.literal("npc")
                        .then(Commands.literal("toggle")
                                .executes(context -> npcToggle(context.getSource().getPlayerOrException())))
                        .then(Commands.literal("random")
                                .then(Commands.argument("enabled", BoolArgumentType.bool())
                                        .executes(context -> npcRandom(
                                                context.getSource().getPlayerOrException(),
                                                BoolArgumentType.getBool(context, "enabled")
                                        )))))
        );
    }

    private static int status(final ServerPlayer player) {
        // The parasite check comes first, so a player for whom both isParasite and isHost are true
        // gets the parasite report.
        if (ParasiteData.isParasite(player)) {
            // The bonded host may be null, for instance when it is not loaded. In that case the
            // report prints a placeholder name instead of dereferencing it.
            final LivingEntity host = ParasiteHandler.getBondedHost(player);
            final String hostName = host == null ? "unloaded or offline" : host.getName().getString();
            player.sendSystemMessage(Component.literal(
                    "Parasite host: " + hostName
                            + " | Relationship: " + ParasiteData.getRelationship(player)
                            + " | Takeover: " + ParasiteData.getTakeover(player)
                            + " | Controlling: " + ParasiteData.tempControlActive(player)
            ).withStyle(ChatFormatting.DARK_PURPLE));
            // Only mob hosts show the NPC random Symbiosis setting, and a null host fails the
            // instanceof test and skips this line.
            if (host instanceof Mob) {
                player.sendSystemMessage(Component.literal(
                        "NPC random Symbiosis: " + ParasiteData.npcRandomEnabled(host)
                ).withStyle(ChatFormatting.LIGHT_PURPLE));
            }
            return 1;
        }
        if (ParasiteData.isHost(player)) {
            player.sendSystemMessage(Component.literal(
                    "Symbiote relationship: " + ParasiteData.getRelationship(player)
                            + " | Takeover: " + ParasiteData.getTakeover(player)
                            + " | Parasite control: " + ParasiteData.tempControlActive(player)
            ).withStyle(ChatFormatting.LIGHT_PURPLE));
            return 1;
        }
        // This line is reached only when the caller is neither parasite nor host, and it returns 0
        // so the command counts as failed.
        player.sendSystemMessage(Component.literal("You are not in a Parasite bond.").withStyle(ChatFormatting.RED));
        return 0;
    }

    private static int leave(final ServerPlayer player) {
        // Leave must succeed before the follow-up steps run. On success the former parasite first
        // loses skills tied to the host body and then has its parasite race set, in that order.
        if (!ParasiteHandler.leave(player, false, false)) {
            player.sendSystemMessage(Component.literal("You are not currently bonded as a parasite.").withStyle(ChatFormatting.RED));
            return 0;
        }
        ParasiteHandler.loseBodySkills(player);
        ParasiteHandler.setParasiteRace(player);
        return 1;
    }

    private static int symbiosis(final ServerPlayer player) {
        // Symbiosis, reclaim, release and expel each pass the handler's boolean through unchanged
        // as 1 or 0. These methods send a message only on failure and send none of their own on
        // success.
        if (!ParasiteHandler.symbiosisUse(player)) {
            player.sendSystemMessage(Component.literal("Symbiosis could not be used. The parasite may be offline or the bond is invalid.").withStyle(ChatFormatting.RED));
            return 0;
        }
        return 1;
    }

    private static int reclaim(final ServerPlayer player) {
        if (!ParasiteHandler.requestHostReclaim(player)) {
            player.sendSystemMessage(Component.literal("You are not a host currently under parasite control.").withStyle(ChatFormatting.RED));
            return 0;
        }
        return 1;
    }

    private static int release(final ServerPlayer player) {
        if (!ParasiteHandler.requestParasiteRelease(player)) {
            player.sendSystemMessage(Component.literal("You are not currently controlling a host.").withStyle(ChatFormatting.RED));
            return 0;
        }
        return 1;
    }

    private static int expel(final ServerPlayer player) {
        if (!ParasiteHandler.expelMerger(player)) {
            player.sendSystemMessage(Component.literal("The parasite cannot be expelled yet.").withStyle(ChatFormatting.RED));
            return 0;
        }
        return 1;
    }

    private static int npcToggle(final ServerPlayer player) {
        // Toggle and random share one failure message, so a false from either handler is reported
        // as the host not being an available NPC, whatever the cause.
        if (!ParasiteHandler.toggleNpcFromParasite(player)) {
            player.sendSystemMessage(Component.literal("Your current host is not an available NPC.").withStyle(ChatFormatting.RED));
            return 0;
        }
        return 1;
    }

    private static int npcRandom(final ServerPlayer player, final boolean enabled) {
        if (!ParasiteHandler.setNpcRandomFromParasite(player, enabled)) {
            player.sendSystemMessage(Component.literal("Your current host is not an available NPC.").withStyle(ChatFormatting.RED));
            return 0;
        }
        // Unlike the other subcommands, the random setting confirms the new value here, once the
        // handler has accepted it.
        player.sendSystemMessage(Component.literal("NPC random Symbiosis: " + enabled).withStyle(ChatFormatting.LIGHT_PURPLE));
        return 1;
    }
}
