/*
 * Adds a player command that chooses which aspect of the Caedros ultimate skill is active and,
 * under the Control aspect, which skill id Control is locked to. The command tree is registered
 * from the Forge command-registration event. Only a server player whose learned skills include the
 * skill with CAEDROS_ID, as checked by hasCaedros, can see or use it. Each branch reads or writes
 * state through the static getActiveAspect, setActiveAspect and setControlLockedSkill methods of
 * CaedrosGodOfConquestSkill, so the skill class holds the values and this class only parses input
 * and reports the result.
 */
package com.github.prinevo.moreskills.command;

import com.github.manasmods.manascore.api.skills.ManasSkill;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.api.skills.SkillAPI;
import com.github.manasmods.manascore.api.skills.capability.SkillStorage;
import com.github.prinevo.moreskills.ability.skill.ultimate.CaedrosGodOfConquestSkill;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The annotation makes Forge call the static onRegisterCommands on each command-registration
 * event, which is how register gets a dispatcher here.
 */
@Mod.EventBusSubscriber(modid = "tensuramoreskills")
public class CaedrosAspectCommand {

    /** Registry id of the Caedros skill. */
    private static final ResourceLocation CAEDROS_ID =
            new ResourceLocation("tensuramoreskills", "caedros_god_of_conquest");

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
                Commands.m_82127_("caedros")
                        // Only available to players who have learned the skill
                        .requires(src -> {
                            // Brigadier tests this requirement before any branch runs and also
                            // leaves the command out of suggestions; a null from m_81373_ or any
                            // entity that is not a ServerPlayer is refused.
                            if (src.m_81373_() == null) return false;
                            Entity e = src.m_81373_();
                            if (e instanceof ServerPlayer sp) return hasCaedros(sp);
                            return false;
                        })

                        .then(Commands.m_82127_("aspect")
                                .executes(ctx -> {
                                    // With no argument this branch only reports: a null active
                                    // aspect prints as OFF, otherwise the enum constant name such
                                    // as WAR, and it returns 1.
                                    ServerPlayer p = ctx.getSource().m_81375_();
                                    var cur = CaedrosGodOfConquestSkill.getActiveAspect(p);
                                    ctx.getSource().m_81354_(
                                            Component.m_237113_("Active Aspect: " + (cur == null ? "OFF" : cur.name())).m_130940_(ChatFormatting.GRAY),
                                            false
                                    );
                                    return 1;
                                })
                                .then(Commands.m_82129_("type", StringArgumentType.word())
                                        .suggests((ctx, b) -> {
                                            b.suggest("control");
                                            b.suggest("famine");
                                            b.suggest("war");
                                            b.suggest("death");
                                            b.suggest("off");
                                            return b.buildFuture();
                                        })
                                        .executes(ctx -> {
                                            ServerPlayer p = ctx.getSource().m_81375_();
                                            // The input is lowercased first, so "War" or "DEATH"
                                            // match the cases below; word() accepts only a single
                                            // unquoted token.
                                            String s = StringArgumentType.getString(ctx, "type").toLowerCase();

                                            // "off" is handled before the switch because setting a
                                            // null aspect clears the selection, while a null from
                                            // the switch means the input was not recognised.
                                            if ("off".equals(s)) {
                                                CaedrosGodOfConquestSkill.setActiveAspect(p, null);
                                                ctx.getSource().m_81354_(Component.m_237113_("Caedros Aspect -> OFF").m_130940_(ChatFormatting.GRAY), false);
                                                return 1;
                                            }

                                            CaedrosGodOfConquestSkill.CaedrosAspect a = switch (s) {
                                                case "control" -> CaedrosGodOfConquestSkill.CaedrosAspect.CONTROL;
                                                case "famine" -> CaedrosGodOfConquestSkill.CaedrosAspect.FAMINE;
                                                case "war" -> CaedrosGodOfConquestSkill.CaedrosAspect.WAR;
                                                case "death" -> CaedrosGodOfConquestSkill.CaedrosAspect.DEATH;
                                                default -> null;
                                            };
                                            // An unknown word such as "plague" leaves the stored
                                            // aspect untouched and returns 0, so the command
                                            // counts as failed.
                                            if (a == null) {
                                                ctx.getSource().m_81352_(Component.m_237113_("Invalid. Use control/famine/war/death/off").m_130940_(ChatFormatting.RED));
                                                return 0;
                                            }

                                            CaedrosGodOfConquestSkill.setActiveAspect(p, a);
                                            ctx.getSource().m_81354_(
                                                    Component.m_237113_("Caedros Aspect -> " + a.name())
                                                            .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD),
                                                    false
                                            );
                                            return 1;
                                        })
                                )
                        )

                        .then(Commands.m_82127_("control_lock")
                                .then(Commands.m_82129_("id", StringArgumentType.greedyString())
                                        .executes(ctx -> {
                                            // greedyString takes the whole rest of the line,
                                            // spaces included, and the id is passed on exactly as
                                            // typed, with no check here against any registry.
                                            ServerPlayer p = ctx.getSource().m_81375_();
                                            String id = StringArgumentType.getString(ctx, "id");
                                            // Locking is refused unless CONTROL is the current
                                            // aspect, so the order is /caedros aspect control
                                            // first, then /caedros control_lock with the id.
                                            if (CaedrosGodOfConquestSkill.getActiveAspect(p) != CaedrosGodOfConquestSkill.CaedrosAspect.CONTROL) {
                                                ctx.getSource().m_81352_(Component.m_237113_("Control is not active.").m_130940_(ChatFormatting.RED));
                                                return 0;
                                            }
                                            CaedrosGodOfConquestSkill.setControlLockedSkill(p, id);
                                            ctx.getSource().m_81354_(Component.m_237113_("CONTROL locked skill -> " + id).m_130940_(ChatFormatting.LIGHT_PURPLE), false);
                                            return 1;
                                        })
                                )
                        )
        );
    }

    /**
     * Walks the player's learned skills and compares each skill's registry key with CAEDROS_ID,
     * returning true on the first match.
     */
    private static boolean hasCaedros(ServerPlayer p) {
        try {
            SkillStorage storage = SkillAPI.getSkillsFrom(p);
            if (storage == null) return false;

            // List.copyOf iterates a snapshot, so changes to the stored collection during the loop
            // do not affect it.
            for (ManasSkillInstance inst : List.copyOf(storage.getLearnedSkills())) {
                if (inst == null) continue;

                ManasSkill skill = inst.getSkill();
                if (skill == null) continue;

                // equals is called on the constant, so a null key compares false instead of
                // throwing and that entry is passed over.
                ResourceLocation id = SkillAPI.getSkillRegistry().getKey(skill);
                if (CAEDROS_ID.equals(id)) return true;
            }

        } catch (Throwable ignored) {
            // Any failure during the lookup counts as not having the skill.
            return false;
        }
        // Reached when no learned skill matches, including when the list is empty.
        return false;
    }
}
