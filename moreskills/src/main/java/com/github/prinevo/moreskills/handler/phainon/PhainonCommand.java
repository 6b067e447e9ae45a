/*
 * Registers the /phainon admin command tree, with coreflames all/reset/show and cycles
 * all/set/add/show branches. Branches that grant progress first learn the skill through
 * getOrGivePhainon. Reset and show branches only look the skill up, and report a red failure and
 * return 0 when it is missing. Every branch acts on the executing player, so running it from a
 * non-player source fails inside getPlayerOrException.
 */
package com.github.prinevo.moreskills.handler.phainon;

import com.github.prinevo.moreskills.registry.skill.ShadeSkills;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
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
        register(event.getDispatcher());
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("phainon")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("coreflames")
                        .then(Commands.literal("all").executes(context -> {
                            // getPlayerOrException throws a CommandSyntaxException for non-player
                            // sources, which Brigadier reports to the sender as a command error.
                            ServerPlayer player = context.getSource().getPlayerOrException();
                            // Granting branches auto-learn the skill, so an admin can set up
                            // progress on a player who lacks Phainon in a single command.
                            ManasSkillInstance instance = getOrGivePhainon(player);
                            PhainonHandler.grantAllCoreFlames(player, instance);
                            return 1;
                        }))
                        .then(Commands.literal("reset").executes(context -> {
                            ServerPlayer player = context.getSource().getPlayerOrException();
                            Optional<ManasSkillInstance> optional = SkillAPI.getSkillsFrom(player)
                                    .getSkill((ManasSkill) ShadeSkills.PHAINON.get());
                            // Reset does not grant the skill, since there is nothing to reset. A
                            // return of 0 tells Brigadier the command did not succeed.
                            if (optional.isEmpty()) {
                                context.getSource().sendFailure(PhainonFx.text("You do not have Phainon.").withStyle(ChatFormatting.RED));
                                return 0;
                            }
                            PhainonHandler.resetAllCoreFlames(player, optional.get());
                            return 1;
                        }))
                        .then(Commands.literal("show").executes(context -> {
                            ServerPlayer player = context.getSource().getPlayerOrException();
                            Optional<ManasSkillInstance> optional = SkillAPI.getSkillsFrom(player)
                                    .getSkill((ManasSkill) ShadeSkills.PHAINON.get());
                            if (optional.isEmpty()) {
                                context.getSource().sendFailure(PhainonFx.text("You do not have Phainon.").withStyle(ChatFormatting.RED));
                                return 0;
                            }
                            PhainonHandler.sendCoreFlameProgress(player, optional.get());
                            return 1;
                        })))
                .then(Commands.literal("cycles")
                        .then(Commands.literal("all").executes(context -> {
                            ServerPlayer player = context.getSource().getPlayerOrException();
                            ManasSkillInstance instance = getOrGivePhainon(player);
                            PhainonProgress progress = PhainonProgress.get(instance);
                            progress.setCycles(PhainonProgress.requiredCycles());
                            // The message reads the count back through getCycles, so it shows
                            // whatever setCycles actually stored rather than the value requested.
                            player.sendSystemMessage(PhainonFx.text("Phainon cycles set to " + progress.getCycles() + ".").withStyle(ChatFormatting.GOLD));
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
                                            player.sendSystemMessage(PhainonFx.text("Phainon cycles set to " + progress.getCycles() + ".").withStyle(ChatFormatting.GOLD));
                                            return 1;
                                        })))
                        .then(Commands.literal("add")
                                .then(Commands.argument("amount", IntegerArgumentType.integer(1))
                                        .executes(context -> {
                                            ServerPlayer player = context.getSource().getPlayerOrException();
                                            ManasSkillInstance instance = getOrGivePhainon(player);
                                            int amount = IntegerArgumentType.getInteger(context, "amount");
                                            PhainonProgress progress = PhainonProgress.get(instance);
                                            progress.setCycles(progress.getCycles() + amount);
                                            player.sendSystemMessage(PhainonFx.text("Phainon cycles are now " + progress.getCycles() + ".").withStyle(ChatFormatting.GOLD));
                                            return 1;
                                        })))
                        .then(Commands.literal("show").executes(context -> {
                            ServerPlayer player = context.getSource().getPlayerOrException();
                            Optional<ManasSkillInstance> optional = SkillAPI.getSkillsFrom(player).getSkill((ManasSkill) ShadeSkills.PHAINON.get());
                            if (optional.isEmpty()) {
                                context.getSource().sendFailure(PhainonFx.text("You do not have Phainon.").withStyle(ChatFormatting.RED));
                                return 0;
                            }
                            PhainonProgress progress = PhainonProgress.get(optional.get());
                            player.sendSystemMessage(PhainonFx.text("Phainon cycles: " + progress.getCycles() + "/" + PhainonProgress.requiredCycles())
                                    .withStyle(progress.getCycles() >= PhainonProgress.requiredCycles() ? ChatFormatting.GOLD : ChatFormatting.GRAY));
                            return 1;
                        }))));
    }

    /**
     * Returns the existing instance when present; otherwise learns the skill and looks it up
     * again.
     */
    private static ManasSkillInstance getOrGivePhainon(ServerPlayer player) {
        Optional<ManasSkillInstance> optional = SkillAPI.getSkillsFrom(player).getSkill((ManasSkill) ShadeSkills.PHAINON.get());
        if (optional.isPresent())
            return optional.get();
        // PhainonAdminAcquire exists in persistent data only for the duration of learnSkill. The
        // finally block removes it even if learnSkill throws, so the flag never outlives this
        // call.
        player.getPersistentData().putBoolean("PhainonAdminAcquire", true);
        try {
            SkillHelper.learnSkill(player, (ManasSkill) ShadeSkills.PHAINON.get());
        } finally {
            player.getPersistentData().remove("PhainonAdminAcquire");
        }
        // The result of learnSkill is not used, so the skill is queried again. If it is still
        // absent, an IllegalStateException is thrown rather than returning null to the command
        // branch.
        Optional<ManasSkillInstance> after = SkillAPI.getSkillsFrom(player).getSkill((ManasSkill) ShadeSkills.PHAINON.get());
        if (after.isPresent())
            return after.get();
        throw new IllegalStateException("Failed to give Phainon to " + player.getGameProfile().getName());
    }
}
