/*
 * Adds two operator commands, /pathsflash and /pathsshake, that push screen flash and camera shake
 * effects to players through PathsEffectNetwork. Each command accepts either an entity selector of
 * players or the literal radius followed by a distance. getPlayersInRange turns that distance into
 * the players near the command's position in its level. The parsed arguments go to flash or shake,
 * which clamp them again, send one packet per player, and report and return the number of players
 * reached.
 */
package com.github.prinevo.moreskills.command;

import com.github.prinevo.moreskills.net.PathsEffectNetwork;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class PathsEffectCommands {
    private PathsEffectCommands() {
    }

    /**
     * Builds both command trees on the given dispatcher, which must happen during command
     * registration. This class has no event subscriber of its own to do that.
     */
    public static void register(final CommandDispatcher<CommandSourceStack> dispatcher) {
        // Brigadier takes a matching literal before an argument, so the word radius always selects
        // the range form. Apart from that, the two branches end in the same mode, durationTicks
        // and alpha arguments.
        dispatcher.register(Commands.literal("pathsflash")
                .requires(source -> source.hasPermission(2))
                .then(Commands.argument("targets", EntityArgument.players())
                        .then(Commands.argument("mode", StringArgumentType.word())
                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                        List.of("white", "black"),
                                        builder
                                ))
                                .then(Commands.argument("durationTicks", IntegerArgumentType.integer(1, 12000))
                                        .then(Commands.argument("alpha", FloatArgumentType.floatArg(0.0f, 1.0f))
                                                .executes(context -> flash(
                                                        context.getSource(),
                                                        EntityArgument.getPlayers(context, "targets"),
                                                        StringArgumentType.getString(context, "mode"),
                                                        IntegerArgumentType.getInteger(context, "durationTicks"),
                                                        FloatArgumentType.getFloat(context, "alpha")
                                                ))
                                        )
                                )
                        )
                )
                .then(Commands.literal("radius")
                        .then(Commands.argument("range", DoubleArgumentType.doubleArg(0.0D, 512.0D))
                                .then(Commands.argument("mode", StringArgumentType.word())
                                        .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                                List.of("white", "black"),
                                                builder
                                        ))
                                        .then(Commands.argument("durationTicks", IntegerArgumentType.integer(1, 12000))
                                                .then(Commands.argument("alpha", FloatArgumentType.floatArg(0.0f, 1.0f))
                                                        .executes(context -> flash(
                                                                context.getSource(),
                                                                getPlayersInRange(
                                                                        context.getSource(),
                                                                        DoubleArgumentType.getDouble(context, "range")
                                                                ),
                                                                StringArgumentType.getString(context, "mode"),
                                                                IntegerArgumentType.getInteger(context, "durationTicks"),
                                                                FloatArgumentType.getFloat(context, "alpha")
                                                        ))
                                                )
                                        )
                                )
                        )
                )
        );

        // The shake command takes a required strength and an optional impactStrength. Input that
        // ends after strength runs the shorter executor, which passes 0.0 for the impact. For
        // example, /pathsshake @a 40 3 shakes for 40 ticks at strength 3 with no impact.
        dispatcher.register(Commands.literal("pathsshake")
                .requires(source -> source.hasPermission(2))
                .then(Commands.argument("targets", EntityArgument.players())
                        .then(Commands.argument("durationTicks", IntegerArgumentType.integer(1, 12000))
                                .then(Commands.argument("strength", FloatArgumentType.floatArg(0.0f, 20.0f))
                                        .executes(context -> shake(
                                                context.getSource(),
                                                EntityArgument.getPlayers(context, "targets"),
                                                IntegerArgumentType.getInteger(context, "durationTicks"),
                                                FloatArgumentType.getFloat(context, "strength"),
                                                0.0f
                                        ))
                                        .then(Commands.argument("impactStrength", FloatArgumentType.floatArg(0.0f, 20.0f))
                                                .executes(context -> shake(
                                                        context.getSource(),
                                                        EntityArgument.getPlayers(context, "targets"),
                                                        IntegerArgumentType.getInteger(context, "durationTicks"),
                                                        FloatArgumentType.getFloat(context, "strength"),
                                                        FloatArgumentType.getFloat(context, "impactStrength")
                                                ))
                                        )
                                )
                        )
                )
                .then(Commands.literal("radius")
                        .then(Commands.argument("range", DoubleArgumentType.doubleArg(0.0D, 512.0D))
                                .then(Commands.argument("durationTicks", IntegerArgumentType.integer(1, 12000))
                                        .then(Commands.argument("strength", FloatArgumentType.floatArg(0.0f, 20.0f))
                                                .executes(context -> shake(
                                                        context.getSource(),
                                                        getPlayersInRange(
                                                                context.getSource(),
                                                                DoubleArgumentType.getDouble(context, "range")
                                                        ),
                                                        IntegerArgumentType.getInteger(context, "durationTicks"),
                                                        FloatArgumentType.getFloat(context, "strength"),
                                                        0.0f
                                                ))
                                                .then(Commands.argument("impactStrength", FloatArgumentType.floatArg(0.0f, 20.0f))
                                                        .executes(context -> shake(
                                                                context.getSource(),
                                                                getPlayersInRange(
                                                                        context.getSource(),
                                                                        DoubleArgumentType.getDouble(context, "range")
                                                                ),
                                                                IntegerArgumentType.getInteger(context, "durationTicks"),
                                                                FloatArgumentType.getFloat(context, "strength"),
                                                                FloatArgumentType.getFloat(context, "impactStrength")
                                                        ))
                                                )
                                        )
                                )
                        )
                )
        );
    }

    private static int flash(
            final CommandSourceStack source,
            final Collection<ServerPlayer> players,
            final String modeName,
            final int durationTicks,
            final float alpha
    ) {
        // The mode word is resolved once here, and the same mode is sent to every target.
        final PathsEffectNetwork.FlashMode mode = PathsEffectNetwork.FlashMode.byName(modeName);
        // Clamping repeats the parser bounds, so the values sent stay in range independent of the
        // argument types. For example, a duration of 0 would become 1 and an alpha of 1.5 would
        // become 1.0.
        final int duration = Mth.clamp(durationTicks, 1, 12000);
        final float clampedAlpha = Mth.clamp(alpha, 0.0f, 1.0f);
        for (final ServerPlayer player : players) {
            PathsEffectNetwork.sendFlash(player, mode, duration, clampedAlpha);
        }
        // The message goes to the source and is broadcast to operators. With the radius form the
        // count can be 0, and the command then succeeds with result 0. A selector that matches no
        // player fails in EntityArgument.getPlayers before this method runs.
        source.sendSuccess(() -> Component.literal("Sent Paths flash to " + players.size() + " player(s)."), true);
        return players.size();
    }

    private static int shake(
            final CommandSourceStack source,
            final Collection<ServerPlayer> players,
            final int durationTicks,
            final float strength,
            final float impactStrength
    ) {
        // This uses the same clamping as flash, with strength and impact held to 0 through 20. For
        // example, a strength of 25 would become 20.
        final int duration = Mth.clamp(durationTicks, 1, 12000);
        final float clampedStrength = Mth.clamp(strength, 0.0f, 20.0f);
        final float clampedImpact = Mth.clamp(impactStrength, 0.0f, 20.0f);
        for (final ServerPlayer player : players) {
            // One packet goes to each player, and an empty collection sends nothing.
            PathsEffectNetwork.sendShake(player, duration, clampedStrength, clampedImpact);
        }
        source.sendSuccess(() -> Component.literal("Sent Paths shake to " + players.size() + " player(s)."), true);
        // Returns the recipient count so the command result shows how many players received the
        // shake.
        return players.size();
    }

    /**
     * Collects players whose squared distance to the source position is at most the range squared,
     * comparing squares to avoid a square root. For range 10 the limit is 100, so a player offset
     * by 6 and 8 blocks (36 + 64 = 100) is included, since the test is inclusive. Range 0 matches
     * only players standing exactly at the origin, such as the executing player.
     */
    private static List<ServerPlayer> getPlayersInRange(final CommandSourceStack source, final double range) {
        final Vec3 origin = source.getPosition();
        final double rangeSqr = range * range;
        final List<ServerPlayer> players = new ArrayList<>();
        // Players in other dimensions are never considered, because the loop walks only this
        // level's player list.
        for (final ServerPlayer player : source.getLevel().players()) {
            if (player.distanceToSqr(origin) <= rangeSqr) {
                players.add(player);
            }
        }
        return players;
    }
}
