/*
 * Registers the mod's player commands and turns their typed arguments into calls on the skill
 * handlers: Cursed Menagerie summons, the sovereign skill's Bridge, the Ouroboros wish handler,
 * the Longinus reset UI and the nature society UI. Each root command has a requirement that passes
 * only for a server player whose learned skills include the matching skill, so console and other
 * non-player sources can't run them. The two skill checks read the player's skill storage on every
 * test and keep no state of their own. Working branches return 1 after handing off, while blocked
 * Ouroboros options go through a helper that returns 0.
 */
package com.github.prinevo.moreskills.command;

import com.github.manasmods.manascore.api.skills.ManasSkill;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.api.skills.SkillAPI;
import com.github.manasmods.manascore.api.skills.capability.SkillStorage;
import com.github.prinevo.moreskills.ability.skill.ultimate.CursedMenagerieSkill;
import com.github.prinevo.moreskills.ability.skill.ultimate.ainz.AinzDepictionOfNatureSocietyUI;
import com.github.prinevo.moreskills.ability.skill.ultimate.ainz.AinzLonginusResetUI;
import com.github.prinevo.moreskills.ability.skill.ultimate.ainz.AinzOuroborosWishHandler;
import com.github.prinevo.moreskills.ability.skill.ultimate.ainz.SovereignOfTheGreatTombSkill;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Subscribing on the FORGE bus means the static onRegisterCommands handler is found and called
 * without any instance of this class being created.
 */
@Mod.EventBusSubscriber(modid = "tensuramoreskills", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class TenaddexCommands {

    /**
     * Builds six root literal trees and registers them all on the event's dispatcher; each tree's
     * requirement is checked before any of its branches can run for a source.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // tms_summon_curse <index>: the integer argument has a minimum of 0, so "tms_summon_curse
        // -1" fails at parse time and summonStored is only reached with 0 or more; any upper bound
        // is left to summonStored.
        LiteralArgumentBuilder<CommandSourceStack> summonSingle = Commands.m_82127_("tms_summon_curse")
                .requires(src -> {
                    // The requirement takes the source's entity and is true only for a
                    // ServerPlayer holding Cursed Menagerie; a source with no player entity gets
                    // false, so the executors below can take a player source for granted.
                    var e = src.m_81373_();
                    if (e instanceof ServerPlayer sp) return hasCursedMenagerie(sp);
                    return false;
                })
                .then(Commands.m_82129_("index", IntegerArgumentType.integer(0))
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().m_81375_();
                            int index = IntegerArgumentType.getInteger(ctx, "index");
                            // The executor returns 1 whatever summonStored does, so the command's
                            // numeric result doesn't show whether a summon happened.
                            CursedMenagerieSkill.Manager.summonStored(player, index);
                            return 1;
                        })
                );

        // tms_summon_curse_all takes no arguments and has the same Cursed Menagerie requirement as
        // the single summon.
        LiteralArgumentBuilder<CommandSourceStack> summonAll = Commands.m_82127_("tms_summon_curse_all")
                .requires(src -> {
                    var e = src.m_81373_();
                    if (e instanceof ServerPlayer sp) return hasCursedMenagerie(sp);
                    return false;
                })
                .executes(ctx -> {
                    ServerPlayer player = ctx.getSource().m_81375_();
                    // The whole summon is handed to summonAll; this branch also always reports 1.
                    CursedMenagerieSkill.Manager.summonAll(player);
                    return 1;
                });

        // tms_ainz groups four Bridge calls under the tomb-skill requirement: page, queue and
        // castnow each take one word, and clear takes none; word() stops at whitespace, so a value
        // containing a space fails to parse.
        LiteralArgumentBuilder<CommandSourceStack> ainz = Commands.m_82127_("tms_ainz")
                .requires(src -> {
                    var e = src.m_81373_();
                    if (e instanceof ServerPlayer sp) return hasTombSkill(sp);
                    return false;
                })
                .then(Commands.m_82127_("page")
                        .then(Commands.m_82129_("page", com.mojang.brigadier.arguments.StringArgumentType.word())
                                .executes(ctx -> {
                                    ServerPlayer p = ctx.getSource().m_81375_();
                                    String page = com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "page");
                                    // The page name is forwarded exactly as typed; any check of
                                    // its value is up to osPage.
                                    SovereignOfTheGreatTombSkill.Bridge.osPage(p, page);
                                    return 1;
                                })))
                .then(Commands.m_82127_("queue")
                        .then(Commands.m_82129_("spellId", com.mojang.brigadier.arguments.StringArgumentType.word())
                                .executes(ctx -> {
                                    ServerPlayer p = ctx.getSource().m_81375_();
                                    String spellId = com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "spellId");
                                    // queue and castnow both forward the same spellId word; the
                                    // difference between them lies in the Bridge methods they
                                    // call.
                                    SovereignOfTheGreatTombSkill.Bridge.queue(p, spellId);
                                    return 1;
                                })))
                .then(Commands.m_82127_("castnow")
                        .then(Commands.m_82129_("spellId", com.mojang.brigadier.arguments.StringArgumentType.word())
                                .executes(ctx -> {
                                    ServerPlayer p = ctx.getSource().m_81375_();
                                    String spellId = com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "spellId");
                                    SovereignOfTheGreatTombSkill.Bridge.castNow(p, spellId);
                                    return 1;
                                })))
                .then(Commands.m_82127_("clear")
                        .executes(ctx -> {
                            ServerPlayer p = ctx.getSource().m_81375_();
                            // This clear goes to Bridge.clear and is separate from the clear
                            // option under tms_ouro, which goes to the wish handler.
                            SovereignOfTheGreatTombSkill.Bridge.clear(p);
                            return 1;
                        }));

        // tms_ouro uses the same tomb-skill requirement as tms_ainz; its options are all direct
        // children of the root literal.
        LiteralArgumentBuilder<CommandSourceStack> ouro = Commands.m_82127_("tms_ouro")
                .requires(src -> {
                    var e = src.m_81373_();
                    if (e instanceof ServerPlayer sp) return hasTombSkill(sp);
                    return false;
                })
                .then(Commands.m_82127_("menu")
                        .executes(ctx -> {
                            ServerPlayer p = ctx.getSource().m_81375_();
                            // menu and cancel call their own handler methods, while the other
                            // working options go through handleCommand(player, key, value).
                            AinzOuroborosWishHandler.menu(p);
                            return 1;
                        }))
                .then(Commands.m_82127_("cancel")
                        .executes(ctx -> {
                            ServerPlayer p = ctx.getSource().m_81375_();
                            AinzOuroborosWishHandler.cancel(p);
                            return 1;
                        }))
                .then(Commands.m_82127_("god")
                        .executes(ctx -> {
                            ServerPlayer p = ctx.getSource().m_81375_();
                            // Options that take no argument pass the fixed value string "0", so
                            // handleCommand always receives a key and a value.
                            AinzOuroborosWishHandler.handleCommand(p, "god", "0");
                            return 1;
                        }))
                .then(Commands.m_82127_("cleanse")
                        .executes(ctx -> {
                            ServerPlayer p = ctx.getSource().m_81375_();
                            AinzOuroborosWishHandler.handleCommand(p, "cleanse", "0");
                            return 1;
                        }))
                .then(Commands.m_82127_("day")
                        .executes(ctx -> {
                            ServerPlayer p = ctx.getSource().m_81375_();
                            AinzOuroborosWishHandler.handleCommand(p, "day", "0");
                            return 1;
                        }))
                .then(Commands.m_82127_("night")
                        .executes(ctx -> {
                            ServerPlayer p = ctx.getSource().m_81375_();
                            AinzOuroborosWishHandler.handleCommand(p, "night", "0");
                            return 1;
                        }))
                .then(Commands.m_82127_("clear")
                        .executes(ctx -> {
                            ServerPlayer p = ctx.getSource().m_81375_();
                            AinzOuroborosWishHandler.handleCommand(p, "clear", "0");
                            return 1;
                        }))
                .then(Commands.m_82127_("rain")
                        .executes(ctx -> {
                            ServerPlayer p = ctx.getSource().m_81375_();
                            AinzOuroborosWishHandler.handleCommand(p, "rain", "0");
                            return 1;
                        }))
                .then(Commands.m_82127_("thunder")
                        .executes(ctx -> {
                            ServerPlayer p = ctx.getSource().m_81375_();
                            AinzOuroborosWishHandler.handleCommand(p, "thunder", "0");
                            return 1;
                        }))
                .then(Commands.m_82127_("keepinv_on")
                        .executes(ctx -> {
                            ServerPlayer p = ctx.getSource().m_81375_();
                            // keepinv_on still parses, but it never reaches the wish handler:
                            // ouroDisabled shows a red notice and the branch returns 0.
                            return ouroDisabled(p, "keepinv_on");
                        }))
                .then(Commands.m_82127_("keepinv_off")
                        .executes(ctx -> {
                            ServerPlayer p = ctx.getSource().m_81375_();
                            return ouroDisabled(p, "keepinv_off");
                        }))
                .then(Commands.m_82127_("daylight_on")
                        .executes(ctx -> {
                            ServerPlayer p = ctx.getSource().m_81375_();
                            AinzOuroborosWishHandler.handleCommand(p, "daylight_on", "0");
                            return 1;
                        }))
                .then(Commands.m_82127_("daylight_off")
                        .executes(ctx -> {
                            ServerPlayer p = ctx.getSource().m_81375_();
                            AinzOuroborosWishHandler.handleCommand(p, "daylight_off", "0");
                            return 1;
                        }))
                .then(Commands.m_82127_("mobspawn_off")
                        .executes(ctx -> {
                            ServerPlayer p = ctx.getSource().m_81375_();
                            // mobspawn_off and grief_off are likewise answered only by
                            // ouroDisabled, and there are no matching on options.
                            return ouroDisabled(p, "mobspawn_off");
                        }))
                .then(Commands.m_82127_("grief_off")
                        .executes(ctx -> {
                            ServerPlayer p = ctx.getSource().m_81375_();
                            return ouroDisabled(p, "grief_off");
                        }))
                .then(Commands.m_82127_("ep")
                        .then(Commands.m_82129_("value", DoubleArgumentType.doubleArg(0.0))
                                .executes(ctx -> {
                                    ServerPlayer p = ctx.getSource().m_81375_();
                                    // doubleArg(0.0) rejects negatives at parse time, and the
                                    // double is turned back into text with Double.toString, so
                                    // "tms_ouro ep 5" reaches handleCommand as "5.0" and "ep 2.5"
                                    // as "2.5".
                                    double v = DoubleArgumentType.getDouble(ctx, "value");
                                    AinzOuroborosWishHandler.handleCommand(p, "ep", Double.toString(v));
                                    return 1;
                                })))
                .then(Commands.m_82127_("spirit")
                        .then(Commands.m_82129_("value", DoubleArgumentType.doubleArg(0.0))
                                .executes(ctx -> {
                                    ServerPlayer p = ctx.getSource().m_81375_();
                                    double v = DoubleArgumentType.getDouble(ctx, "value");
                                    AinzOuroborosWishHandler.handleCommand(p, "spirit", Double.toString(v));
                                    return 1;
                                })))
                .then(Commands.m_82127_("heal")
                        .then(Commands.m_82129_("radius", DoubleArgumentType.doubleArg(1.0))
                                .executes(ctx -> {
                                    ServerPlayer p = ctx.getSource().m_81375_();
                                    // heal and freeze need a radius of at least 1.0: "heal 0.5"
                                    // fails at parse, and "heal 8" arrives as the value "8.0".
                                    double r = DoubleArgumentType.getDouble(ctx, "radius");
                                    AinzOuroborosWishHandler.handleCommand(p, "heal", Double.toString(r));
                                    return 1;
                                })))
                .then(Commands.m_82127_("freeze")
                        .then(Commands.m_82129_("radius", DoubleArgumentType.doubleArg(1.0))
                                .executes(ctx -> {
                                    ServerPlayer p = ctx.getSource().m_81375_();
                                    double r = DoubleArgumentType.getDouble(ctx, "radius");
                                    AinzOuroborosWishHandler.handleCommand(p, "freeze", Double.toString(r));
                                    return 1;
                                })))
                .then(Commands.m_82127_("purge")
                        .then(Commands.m_82129_("radius", DoubleArgumentType.doubleArg(1.0))
                                .executes(ctx -> {
                                    // purge still requires a radius of at least 1.0 before the
                                    // executor runs, but the executor only calls ouroDisabled and
                                    // returns 0.
                                    ServerPlayer p = ctx.getSource().m_81375_();
                                    return ouroDisabled(p, "purge");
                                })))
                .then(Commands.m_82127_("kill")
                        .then(Commands.m_82129_("radius", DoubleArgumentType.doubleArg(1.0))
                                .executes(ctx -> {
                                    // kill follows the same pattern as purge: the radius must
                                    // parse, then ouroDisabled answers and the result is 0.
                                    ServerPlayer p = ctx.getSource().m_81375_();
                                    return ouroDisabled(p, "kill");
                                })));

        // tms_longinus has four AinzLonginusResetUI calls under the tomb-skill requirement; any
        // state between select and confirm is kept by that class, since this file holds none.
        LiteralArgumentBuilder<CommandSourceStack> longinus = Commands.m_82127_("tms_longinus")
                .requires(src -> {
                    var e = src.m_81373_();
                    if (e instanceof ServerPlayer sp) return hasTombSkill(sp);
                    return false;
                })
                .then(Commands.m_82127_("menu")
                        .executes(ctx -> {
                            ServerPlayer p = ctx.getSource().m_81375_();
                            AinzLonginusResetUI.showList(p);
                            return 1;
                        }))
                .then(Commands.m_82127_("select")
                        .then(Commands.m_82129_("uuid", com.mojang.brigadier.arguments.StringArgumentType.word())
                                .executes(ctx -> {
                                    ServerPlayer p = ctx.getSource().m_81375_();
                                    // The uuid arrives as one word, and UUID.fromString throws
                                    // IllegalArgumentException on malformed text; nothing here
                                    // catches it, so a bad value propagates out of the executor
                                    // and never reaches selectTarget.
                                    String u = com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "uuid");
                                    AinzLonginusResetUI.selectTarget(p, UUID.fromString(u));
                                    return 1;
                                })))
                .then(Commands.m_82127_("confirm")
                        .executes(ctx -> {
                            ServerPlayer p = ctx.getSource().m_81375_();
                            AinzLonginusResetUI.confirm(p);
                            return 1;
                        }))
                .then(Commands.m_82127_("cancel")
                        .executes(ctx -> {
                            ServerPlayer p = ctx.getSource().m_81375_();
                            AinzLonginusResetUI.cancel(p);
                            return 1;
                        }));

        // tms_dns: open, back, menu, cancel and enter take no arguments, and pick forwards a
        // single word id to AinzDepictionOfNatureSocietyUI.pick.
        LiteralArgumentBuilder<CommandSourceStack> dns = Commands.m_82127_("tms_dns")
                .requires(src -> {
                    var e = src.m_81373_();
                    if (e instanceof ServerPlayer sp) return hasTombSkill(sp);
                    return false;
                })
                .then(Commands.m_82127_("open")
                        .executes(ctx -> {
                            ServerPlayer p = ctx.getSource().m_81375_();
                            AinzDepictionOfNatureSocietyUI.open(p);
                            return 1;
                        }))
                .then(Commands.m_82127_("back")
                        .executes(ctx -> {
                            ServerPlayer p = ctx.getSource().m_81375_();
                            AinzDepictionOfNatureSocietyUI.back(p);
                            return 1;
                        }))
                .then(Commands.m_82127_("menu")
                        .executes(ctx -> {
                            ServerPlayer p = ctx.getSource().m_81375_();
                            AinzDepictionOfNatureSocietyUI.menu(p);
                            return 1;
                        }))
                .then(Commands.m_82127_("cancel")
                        .executes(ctx -> {
                            ServerPlayer p = ctx.getSource().m_81375_();
                            AinzDepictionOfNatureSocietyUI.cancel(p);
                            return 1;
                        }))
                .then(Commands.m_82127_("pick")
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                .executes(ctx -> {
                                    ServerPlayer p = ctx.getSource().m_81375_();
                                    // StringArgumentType is used unqualified here through its
                                    // import, while the earlier branches write the fully qualified
                                    // name; both refer to the same class.
                                    String id = StringArgumentType.getString(ctx, "id");
                                    AinzDepictionOfNatureSocietyUI.pick(p, id);
                                    return 1;
                                })))
                .then(Commands.m_82127_("enter")
                        .executes(ctx -> {
                            ServerPlayer p = ctx.getSource().m_81375_();
                            AinzDepictionOfNatureSocietyUI.enter(p);
                            return 1;
                        }));

        // Each root literal has a distinct name, so the order of the register calls doesn't change
        // the tree; registering dns first has no effect on the others.
        event.getDispatcher().register(dns);

        // register
        event.getDispatcher().register(summonSingle);
        event.getDispatcher().register(summonAll);
        event.getDispatcher().register(ainz);
        event.getDispatcher().register(ouro);
        event.getDispatcher().register(longinus);
    }

    /**
     * Answers a blocked Ouroboros option by sending the player a red text, with the second
     * argument set to true, and returning 0 so the executor reports no success; for example, what
     * = "kill" gives "Ouroboros 'kill' is disabled.".
     */
    private static int ouroDisabled(ServerPlayer p, String what) {
        p.m_5661_(
                Component.m_237113_("Ouroboros '" + what + "' is disabled.").m_130940_(ChatFormatting.RED),
                true
        );
        return 0;
    }

    /**
     * True only when one of p's learned skills is a SovereignOfTheGreatTombSkill; it scans the
     * learned skills on each call, and the requirements of tms_ainz, tms_ouro, tms_longinus and
     * tms_dns all call it.
     */
    private static boolean hasTombSkill(ServerPlayer p) {
        try {
            SkillStorage storage = SkillAPI.getSkillsFrom(p);
            // A missing storage is treated as having no skills, so the check fails without
            // iterating.
            if (storage == null) return false;
            // Iterates the unmodifiable list made by List.copyOf rather than the storage's
            // collection itself, and returns at the first match.
            for (ManasSkillInstance inst : java.util.List.copyOf(storage.getLearnedSkills())) {
                if (inst == null) continue;
                ManasSkill sk = inst.getSkill();
                if (sk instanceof SovereignOfTheGreatTombSkill) return true;
            }
        } catch (Throwable ignored) {
        }
        // Any Throwable from the skill lookup is swallowed and control falls through to false, so
        // a failure hides the command instead of throwing out of the requirement.
        return false;
    }

    // Utility permission check for Cursed Menagerie
    private static boolean hasCursedMenagerie(ServerPlayer p) {
        // Same scan as hasTombSkill, but matching CursedMenagerieSkill; it gates only the two
        // summon commands.
        try {
            SkillStorage storage = SkillAPI.getSkillsFrom(p);
            if (storage == null) return false;
            for (ManasSkillInstance inst : java.util.List.copyOf(storage.getLearnedSkills())) {
                if (inst == null) continue;
                ManasSkill sk = inst.getSkill();
                if (sk instanceof CursedMenagerieSkill) return true;
            }
        } catch (Throwable ignored) {
        }
        // As in hasTombSkill, an exception during the lookup, or finding no match, leaves the
        // answer false.
        return false;
    }
}
