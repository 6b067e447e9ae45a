/*
 * Client-only commands, /msvfx and its alias /moreskillsvfx, that list, show and change the local
 * player's visual-effect overrides. Each override has three states: on, off, or null meaning
 * default. Setters write the new value to ClientVfxLocalOverrides first and then ask
 * ClientVfxBootstrap to re-evaluate, so the refresh always sees the new value. Replies go to the
 * local player's chat and are dropped if no player exists.
 */
package com.github.prinevo.moreskills.command;

import com.github.prinevo.moreskills.client.fx.ClientVfxBootstrap;
import com.github.prinevo.moreskills.client.fx.ClientVfxIds;
import com.github.prinevo.moreskills.client.fx.ClientVfxLocalOverrides;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;

/**
 * Subscribes only on the physical client, where the client command event and Minecraft.getInstance
 * are available.
 */
@EventBusSubscriber(modid = "tensuramoreskills", value = Dist.CLIENT)
public final class ClientVfxCommand {
    private ClientVfxCommand() {
    }

    @SubscribeEvent
    public static void onRegisterClientCommands(RegisterClientCommandsEvent event) {
        registerCommands(event.getDispatcher());
    }

    private static void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        // If the root already exists, do not register again.
        if (dispatcher.getRoot().getChild("msvfx") != null) {
            return;
        }

        // The all branch takes a boolean or the literal default. The effect branch takes an id
        // followed by either a boolean or default.
        LiteralCommandNode<CommandSourceStack> root = dispatcher.register(
                Commands.literal("msvfx")
                        .then(Commands.literal("list")
                                .executes(ctx -> list()))
                        .then(Commands.literal("status")
                                .executes(ctx -> status()))
                        .then(Commands.literal("all")
                                .then(Commands.argument("enabled", BoolArgumentType.bool())
                                        .executes(ctx -> setAll(BoolArgumentType.getBool(ctx, "enabled"))))
                                .then(Commands.literal("default")
                                        .executes(ctx -> setAllDefault())))
                        .then(Commands.literal("effect")
                                .then(Commands.argument("id", StringArgumentType.word())
                                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(ClientVfxIds.ALL, builder))
                                        .then(Commands.argument("enabled", BoolArgumentType.bool())
                                                .executes(ctx -> setEffect(
                                                        StringArgumentType.getString(ctx, "id"),
                                                        BoolArgumentType.getBool(ctx, "enabled")
                                                )))
                                        .then(Commands.literal("default")
                                                .executes(ctx -> setEffectDefault(StringArgumentType.getString(ctx, "id")))))
                        )
        );

        // The redirect makes every /msvfx subcommand also work under /moreskillsvfx, for example
        // /moreskillsvfx status.
        dispatcher.register(Commands.literal("moreskillsvfx").redirect(root));
    }

    private static int list() {
        send(Component.literal(String.join(", ", ClientVfxIds.ALL)).withStyle(ChatFormatting.GRAY));
        // The command result is the number of known ids rather than 1.
        return ClientVfxIds.ALL.size();
    }

    private static int status() {
        // A null value means no all-effects override is set, and valueName shows it as DEFAULT.
        Boolean all = ClientVfxLocalOverrides.getAll();
        Map<String, Boolean> effects = ClientVfxLocalOverrides.copyEffects();

        send(Component.literal("Local all override: " + valueName(all)).withStyle(ChatFormatting.AQUA));

        if (effects.isEmpty()) {
            send(Component.literal("No local per-effect overrides.").withStyle(ChatFormatting.GRAY));
        } else {
            for (Map.Entry<String, Boolean> entry : effects.entrySet()) {
                // Each per-effect line is green when on and red when off.
                send(Component.literal(entry.getKey() + ": " + valueName(entry.getValue()))
                        .withStyle(entry.getValue() ? ChatFormatting.GREEN : ChatFormatting.RED));
            }
        }

        return 1;
    }

    private static int setAll(boolean value) {
        ClientVfxLocalOverrides.setAll(value);
        // Runs after the override is stored, so the refresh sees the new all-effects value.
        ClientVfxBootstrap.refreshAllAllowed();
        send(Component.literal("Local VFX allEffects set to " + valueName(value))
                .withStyle(value ? ChatFormatting.GREEN : ChatFormatting.RED));
        return 1;
    }

    private static int setAllDefault() {
        // Setting null removes the override, so the default applies again.
        ClientVfxLocalOverrides.setAll(null);
        ClientVfxBootstrap.refreshAllAllowed();
        send(Component.literal("Local VFX allEffects override cleared.").withStyle(ChatFormatting.YELLOW));
        return 1;
    }

    private static int setEffect(String rawId, boolean value) {
        String id = ClientVfxIds.normalize(rawId);
        // normalize returns null for ids it does not recognise; the command then stops with result
        // 0 and changes nothing.
        if (id == null) {
            send(Component.literal("Unknown VFX id: " + rawId).withStyle(ChatFormatting.RED));
            return 0;
        }

        ClientVfxLocalOverrides.setEffect(id, value);
        // Only the changed id is re-evaluated, not every effect.
        ClientVfxBootstrap.startAllowedAfterChange(id);
        send(Component.literal("Local VFX " + id + " set to " + valueName(value))
                .withStyle(value ? ChatFormatting.GREEN : ChatFormatting.RED));
        return 1;
    }

    private static int setEffectDefault(String rawId) {
        String id = ClientVfxIds.normalize(rawId);
        if (id == null) {
            send(Component.literal("Unknown VFX id: " + rawId).withStyle(ChatFormatting.RED));
            return 0;
        }

        ClientVfxLocalOverrides.setEffect(id, null);
        ClientVfxBootstrap.startAllowedAfterChange(id);
        send(Component.literal("Local VFX " + id + " override cleared.").withStyle(ChatFormatting.YELLOW));
        return 1;
    }

    /**
     * Maps the three states to DEFAULT for null, ON for true and OFF for false.
     */
    private static String valueName(Boolean value) {
        if (value == null) return "DEFAULT";
        return value ? "ON" : "OFF";
    }

    private static void send(Component component) {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a local player, for example outside a world, the message is silently discarded.
        if (minecraft.player != null) {
            minecraft.player.displayClientMessage(component, false);
        }
    }
}
