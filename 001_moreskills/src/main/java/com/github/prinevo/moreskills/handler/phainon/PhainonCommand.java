/*
 * Registers an operator-only /phainon command tree when the command registration event fires. The
 * coreflames subcommands pass the caller's Phainon skill instance to PhainonHandler. The cycles
 * subcommands read or change the cycle count through PhainonProgress and echo the result. The all,
 * set and add subcommands grant the skill first if it is missing, through getOrGivePhainon. reset
 * and both show subcommands instead fail with a red message and return 0. Every subcommand needs a
 * player as its source.
 */
package com.github.prinevo.moreskills.handler.phainon;

import com.github.prinevo.moreskills.registry.skill.ShadeSkills;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@EventBusSubscriber(modid = "tensuramoreskills")
public final class PhainonCommand {

    private PhainonCommand() {
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // Forwards the event's dispatcher to the private overload that builds the tree.
        register(event.getDispatcher());
    }

    /**
     * The requires check at the root applies to every subcommand: a source below permission level
     * 2 can neither see nor run any of them.
     */
    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
                Commands.literal("phainon")
                        .requires(source -> source.hasPermission(2))
                        .then(Commands.literal("coreflames")
                                .then(Commands.literal("all").executes(context -> {
                                    // getPlayerOrException throws a command exception when the
                                    // source is not a player, such as the server console.
                                    ServerPlayer player = context.getSource().getPlayerOrException();
                                    // Grants Phainon first if the player lacks it, so this
                                    // subcommand always has an instance to fill.
                                    ManasSkillInstance instance = getOrGivePhainon(player);
                                    PhainonHandler.grantAllCoreFlames(player, instance);
                                    return 1;
                                }))
                                .then(Commands.literal("reset").executes(context -> {
                                    ServerPlayer player = context.getSource().getPlayerOrException();
                                    // This is a lookup without granting; a player without the
                                    // skill gets the failure message below.
                                    Optional<ManasSkillInstance> instanceOptional = SkillAPI.getSkillsFrom(player).getSkill(ShadeSkills.PHAINON.get());
                                    if (instanceOptional.isEmpty()) {
                                        context.getSource().sendFailure(Component.literal("You do not have Phainon.").withStyle(ChatFormatting.RED));
                                        // A return of 0 reports to the dispatcher that the command
                                        // did not succeed; 1 means success.
                                        return 0;
                                    }

                                    PhainonHandler.resetAllCoreFlames(player, instanceOptional.get());
                                    return 1;
                                }))
                                .then(Commands.literal("show").executes(context -> {
                                    ServerPlayer player = context.getSource().getPlayerOrException();
                                    Optional<ManasSkillInstance> instanceOptional = SkillAPI.getSkillsFrom(player).getSkill(ShadeSkills.PHAINON.get());
                                    if (instanceOptional.isEmpty()) {
                                        context.getSource().sendFailure(Component.literal("You do not have Phainon.").withStyle(ChatFormatting.RED));
                                        return 0;
                                    }

                                    PhainonHandler.sendCoreFlameProgress(player, instanceOptional.get());
                                    return 1;
                                }))
                        )
                        .then(Commands.literal("cycles")
                                .then(Commands.literal("all").executes(context -> {
                                    ServerPlayer player = context.getSource().getPlayerOrException();
                                    ManasSkillInstance instance = getOrGivePhainon(player);
                                    PhainonProgress progress = PhainonProgress.get(instance);
                                    // 34 is the target that cycles show prints as "/34" and
                                    // colours gold once reached.
                                    progress.setCycles(34);
                                    // The count is read back from progress rather than echoing the
                                    // argument, so the message shows what was stored.
                                    player.sendSystemMessage(Component.literal("Phainon cycles set to " + progress.getCycles() + ".").withStyle(ChatFormatting.GOLD));
                                    return 1;
                                }))
                                .then(Commands.literal("set")
                                        .then(Commands.argument("amount", IntegerArgumentType.integer(0))
                                                .executes(context -> {
                                                    ServerPlayer player = context.getSource().getPlayerOrException();
                                                    ManasSkillInstance instance = getOrGivePhainon(player);
                                                    int amount = IntegerArgumentType.getInteger(context, "amount");
                                                    PhainonProgress progress = PhainonProgress.get(instance);
                                                    progress.setCycles(amount);
                                                    player.sendSystemMessage(Component.literal("Phainon cycles set to " + progress.getCycles() + ".").withStyle(ChatFormatting.GOLD));
                                                    return 1;
                                                })
                                        )
                                )
                                .then(Commands.literal("add")
                                        .then(Commands.argument("amount", IntegerArgumentType.integer(1))
                                                .executes(context -> {
                                                    ServerPlayer player = context.getSource().getPlayerOrException();
                                                    ManasSkillInstance instance = getOrGivePhainon(player);
                                                    int amount = IntegerArgumentType.getInteger(context, "amount");
                                                    PhainonProgress progress = PhainonProgress.get(instance);
                                                    // The new count is the current count plus the
                                                    // argument; for example, 10 plus 5 stores 15.
                                                    progress.setCycles(progress.getCycles() + amount);
                                                    player.sendSystemMessage(Component.literal("Phainon cycles are now " + progress.getCycles() + ".").withStyle(ChatFormatting.GOLD));
                                                    return 1;
                                                })
                                        )
                                )
                                .then(Commands.literal("show").executes(context -> {
                                    ServerPlayer player = context.getSource().getPlayerOrException();
                                    Optional<ManasSkillInstance> instanceOptional = SkillAPI.getSkillsFrom(player).getSkill(ShadeSkills.PHAINON.get());
                                    if (instanceOptional.isEmpty()) {
                                        context.getSource().sendFailure(Component.literal("You do not have Phainon.").withStyle(ChatFormatting.RED));
                                        return 0;
                                    }

                                    PhainonProgress progress = PhainonProgress.get(instanceOptional.get());
                                    // For example, 12 cycles prints "Phainon cycles: 12/34" in
                                    // gray, and 34 or more prints in gold.
                                    player.sendSystemMessage(Component.literal("Phainon cycles: " + progress.getCycles() + "/34")
                                            .withStyle(progress.getCycles() >= 34 ? ChatFormatting.GOLD : ChatFormatting.GRAY));
                                    return 1;
                                }))
                        )
        );
    }

    /**
     * Looks up the skill, teaches it through SkillHelper if absent, then looks it up again. It
     * throws only if the skill still cannot be found after learning.
     */
    private static ManasSkillInstance getOrGivePhainon(ServerPlayer player) {
        Optional<ManasSkillInstance> instanceOptional = SkillAPI.getSkillsFrom(player).getSkill(ShadeSkills.PHAINON.get());
        if (instanceOptional.isPresent()) {
            return instanceOptional.get();
        }

        SkillHelper.learnSkill(player, ShadeSkills.PHAINON.get());
        instanceOptional = SkillAPI.getSkillsFrom(player).getSkill(ShadeSkills.PHAINON.get());
        if (instanceOptional.isPresent()) {
            return instanceOptional.get();
        }

        throw new IllegalStateException("Failed to give Phainon to " + player.getGameProfile().getName());
    }
}
