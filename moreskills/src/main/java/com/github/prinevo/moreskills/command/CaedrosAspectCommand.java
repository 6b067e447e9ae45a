/*
 * Registers the /caedros command with menu, reconstruct and aspect subcommands, which open the
 * skill's two menus or print its active aspect. The command's requirement lets only server players
 * who have learned the Caedros skill use it. The check is done by hasCaedros scanning the player's
 * learned skills for the skill's id. Every subcommand delegates to static methods on the skill
 * class.
 */
package com.github.prinevo.moreskills.command;

import com.github.prinevo.moreskills.ability.skill.ultimate.CaedrosGodOfConquestSkill;
import com.mojang.brigadier.CommandDispatcher;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@EventBusSubscriber(modid = "tensuramoreskills")
public class CaedrosAspectCommand {

    /**
     * Matched against each learned skill instance's id in hasCaedros.
     */
    private static final ResourceLocation CAEDROS_ID =
            ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "caedros_god_of_conquest");

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    /**
     * Public so that the same command tree can also be registered on any dispatcher, not only
     * through the event.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
            Commands.literal("caedros")
                // Only allow players who currently have/know the Caedros skill.
                .requires(src -> {
                    var ent = src.getEntity();
                    // Non-player sources, such as the console or command blocks without an entity,
                    // fail this check, so they cannot use any subcommand.
                    return ent instanceof ServerPlayer sp && hasCaedros(sp);
                })
                // Open the aspect toggle menu.
                .then(Commands.literal("menu")
                    .executes(ctx -> {
                        ServerPlayer p = ctx.getSource().getPlayerOrException();
                        CaedrosGodOfConquestSkill.openAspectMenu(p);
                        return 1;
                    })
                )
                // Open the reconstruct menu.
                .then(Commands.literal("reconstruct")
                    .executes(ctx -> {
                        ServerPlayer p = ctx.getSource().getPlayerOrException();
                        CaedrosGodOfConquestSkill.openReconstructMenu(p);
                        return 1;
                    })
                )
                // Print the currently active aspect.
                .then(Commands.literal("aspect")
                    .executes(ctx -> {
                        ServerPlayer p = ctx.getSource().getPlayerOrException();
                        // A null aspect is shown as OFF; otherwise the aspect's name() is printed.
                        var cur = CaedrosGodOfConquestSkill.getActiveAspect(p);
                        // Passing false keeps the reply to the caller instead of broadcasting it
                        // to operators.
                        ctx.getSource().sendSuccess(
                            () -> Component.literal("Active Aspect: " + (cur == null ? "OFF" : cur.name()))
                                .withStyle(ChatFormatting.GRAY),
                            false
                        );
                        return 1;
                    })
                )
        );
    }

    /** True if the player knows the Caedros skill. */
    private static boolean hasCaedros(ServerPlayer player) {
        try {
            SkillStorage skills = SkillAPI.getSkillsFrom(player);
            if (skills == null) return false;
            // Iterates over a copy of the learned skills rather than the live collection.
            for (ManasSkillInstance inst : List.copyOf(skills.getLearnedSkills())) {
                // Entries without a resolved skill are skipped instead of matched by id.
                if (inst == null || inst.getSkill() == null) continue;
                if (CAEDROS_ID.equals(inst.getSkillId())) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
            // If anything is off with the API, be conservative.
        }
        // Reached both when no learned skill matches and when any throwable is caught during the
        // lookup, so errors count as not having the skill.
        return false;
    }
}
