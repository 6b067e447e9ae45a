/*
 * Registers the operator-only /tms gamerule command, which reads or writes two boolean game rules
 * held in MoreSkillsGameRules. Each rule gets a literal branch. With no argument it runs
 * queryRule, and with a true/false argument it runs setRule. Both report back under the
 * tms-prefixed display name passed alongside the rule key. Both helpers act on the game rules of
 * the level the command source is in, and both return 1 for true and 0 for false.
 */
package com.github.prinevo.moreskills.command;

import com.github.prinevo.moreskills.registry.MoreSkillsGameRules;
import com.mojang.brigadier.arguments.BoolArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameRules;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class MoreSkillsGameRulesCommand {
    private MoreSkillsGameRulesCommand() {
    }

    /**
     * A caller must hand this method the command registration event, because nothing in this class
     * subscribes to it. Permission level 2 on the root gates every branch. For example, /tms
     * gamerule uniqueOwnerData false reaches setRule with false and returns 0.
     */
    public static void register(final RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("tms")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("gamerule")
                        .then(Commands.literal("uniqueOwnerData")
                                .executes(context -> queryRule(
                                        context.getSource(),
                                        "tmsUniqueOwnerData",
                                        MoreSkillsGameRules.UNIQUE_OWNER_DATA
                                ))
                                .then(Commands.argument("value", BoolArgumentType.bool())
                                        .executes(context -> setRule(
                                                context.getSource(),
                                                "tmsUniqueOwnerData",
                                                MoreSkillsGameRules.UNIQUE_OWNER_DATA,
                                                BoolArgumentType.getBool(context, "value")
                                        ))
                                )
                        )
                        .then(Commands.literal("feldwayRewardOneTime")
                                .executes(context -> queryRule(
                                        context.getSource(),
                                        "tmsFeldwayRewardOneTime",
                                        MoreSkillsGameRules.FELDWAY_REWARD_ONE_TIME
                                ))
                                .then(Commands.argument("value", BoolArgumentType.bool())
                                        .executes(context -> setRule(
                                                context.getSource(),
                                                "tmsFeldwayRewardOneTime",
                                                MoreSkillsGameRules.FELDWAY_REWARD_ONE_TIME,
                                                BoolArgumentType.getBool(context, "value")
                                        ))
                                )
                        )
                )
        );
    }

    private static int queryRule(
            final CommandSourceStack source,
            final String name,
            final GameRules.Key<GameRules.BooleanValue> rule
    ) {
        final boolean value = source.getLevel().getGameRules().getBoolean(rule);
        // Passing false keeps a plain query from being broadcast to other operators.
        source.sendSuccess(() -> Component.literal(name + " = " + value), false);
        return value ? 1 : 0;
    }

    private static int setRule(
            final CommandSourceStack source,
            final String name,
            final GameRules.Key<GameRules.BooleanValue> rule,
            final boolean value
    ) {
        // Setting through the rule value with the server passed in lets the game rule run its own
        // change handling rather than having a field written directly.
        source.getLevel().getGameRules().getRule(rule).set(value, source.getServer());
        // Broadcast is true here, unlike the query, so other operators see that the rule changed.
        source.sendSuccess(() -> Component.literal(name + " set to " + value), true);
        // The result mirrors the new value, so a store-result wrapper records 1 or 0 rather than a
        // fixed success count.
        return value ? 1 : 0;
    }
}
