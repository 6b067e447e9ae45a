// Stand-in for Minecraft's EntityArgument (net.minecraft.commands.arguments): reads a player name, UUID or selector
// (@s, @p, @a, @r, @e, with an optional [...] part) and resolves it against the server's players.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class EntityArgument implements ArgumentType<EntitySelector> {
    public static final SimpleCommandExceptionType ERROR_NOT_SINGLE_PLAYER = new SimpleCommandExceptionType(Component.translatable("argument.player.toomany"));
    public static final SimpleCommandExceptionType NO_ENTITIES_FOUND = new SimpleCommandExceptionType(Component.translatable("argument.entity.notfound.entity"));
    public static final SimpleCommandExceptionType NO_PLAYERS_FOUND = new SimpleCommandExceptionType(Component.translatable("argument.entity.notfound.player"));
    public static final SimpleCommandExceptionType ERROR_UNKNOWN_SELECTOR = new SimpleCommandExceptionType(Component.translatable("argument.entity.selector.unknown"));

    private final boolean single;
    private final boolean playersOnly;

    protected EntityArgument(boolean single, boolean playersOnly) { this.single = single; this.playersOnly = playersOnly; }

    public static EntityArgument entity() { return new EntityArgument(true, false); }
    public static EntityArgument entities() { return new EntityArgument(false, false); }
    public static EntityArgument player() { return new EntityArgument(true, true); }
    public static EntityArgument players() { return new EntityArgument(false, true); }

    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        List<ServerPlayer> players = ctx.getArgument(name, EntitySelector.class).findPlayers(ctx.getSource());
        if (players.isEmpty()) throw NO_PLAYERS_FOUND.create();
        return players;
    }
    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        return ctx.getArgument(name, EntitySelector.class).findSinglePlayer(ctx.getSource());
    }
    public static Collection<? extends Entity> getEntities(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        Collection<? extends Entity> entities = ctx.getArgument(name, EntitySelector.class).findEntities(ctx.getSource());
        if (entities.isEmpty()) throw NO_ENTITIES_FOUND.create();
        return entities;
    }
    public static Entity getEntity(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        List<? extends Entity> entities = ctx.getArgument(name, EntitySelector.class).findEntities(ctx.getSource());
        if (entities.isEmpty()) throw NO_ENTITIES_FOUND.create();
        // Throws the too-many-players error here, where Minecraft uses its separate
        // too-many-entities one.
        if (entities.size() > 1) throw ERROR_NOT_SINGLE_PLAYER.create();
        return entities.get(0);
    }

    @Override public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            if (!reader.canRead() || "spare".indexOf(reader.peek()) < 0) {
                reader.setCursor(start);
                throw ERROR_UNKNOWN_SELECTOR.createWithContext(reader);
            }
            reader.skip();
            // The [...] part is skipped to its matching ] without reading the options, which
            // Minecraft parses and checks.
            if (reader.canRead() && reader.peek() == '[') {
                int depth = 0;
                while (reader.canRead()) {
                    char c = reader.read();
                    if (c == '[') depth++;
                    else if (c == ']' && --depth == 0) break;
                }
            }
        } else {
            while (reader.canRead() && reader.peek() != ' ') reader.skip();
            if (reader.getCursor() == start) throw NO_PLAYERS_FOUND.createWithContext(reader);
        }
        return new EntitySelector(reader.getString().substring(start, reader.getCursor()), playersOnly);
    }

    @Override public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        List<String> names = new ArrayList<>(List.of("@a", "@p", "@r", "@s"));
        if (!playersOnly) names.add("@e");
        if (context.getSource() instanceof CommandSourceStack source && source.getServer() != null)
            for (ServerPlayer p : source.getServer().getPlayerList().getPlayers()) names.add(p.getGameProfile().getName());
        return SharedSuggestionProvider.suggest(names, builder);
    }
}
