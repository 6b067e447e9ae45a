// Stand-in for Minecraft's EntitySelector (net.minecraft.commands.arguments.selector): a player name, UUID or
// @s/@p/@a/@r/@e resolved plainly against the server's player list ([...] filters are read but not applied).
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

public class EntitySelector {
    private final String text;
    private final boolean playersOnly;

    public EntitySelector(String text, boolean playersOnly) { this.text = text; this.playersOnly = playersOnly; }

    public String getText() { return text; }
    public boolean includesEntities() { return !playersOnly && text.startsWith("@e"); }

    private static List<ServerPlayer> allPlayers(CommandSourceStack source) {
        MinecraftServer server = source.getServer();
        return server == null ? List.of() : new ArrayList<>(server.getPlayerList().getPlayers());
    }

    /**
     * No permission check here; Minecraft refuses @ selectors from a source below permission level
     * 2.
     */
    public List<ServerPlayer> findPlayers(CommandSourceStack source) throws CommandSyntaxException {
        String kind = text.length() >= 2 && text.charAt(0) == '@' ? text.substring(0, 2) : null;
        if (kind == null) {
            for (ServerPlayer p : allPlayers(source)) {
                if (p.getGameProfile().getName().equalsIgnoreCase(text) || p.getUUID().toString().equalsIgnoreCase(text)) return List.of(p);
            }
            return List.of();
        }
        return switch (kind) {
            case "@s" -> source.getEntity() instanceof ServerPlayer p ? List.of(p) : List.of();
            // @e yields only players here, since only the player list is searched; Minecraft's @e
            // matches every entity.
            case "@a", "@e" -> allPlayers(source);
            case "@r" -> {
                List<ServerPlayer> all = allPlayers(source);
                yield all.isEmpty() ? List.of() : List.of(all.get(ThreadLocalRandom.current().nextInt(all.size())));
            }
            case "@p" -> {
                // Players in every level are compared by distance here; Minecraft's @p only looks
                // in the source's level.
                Vec3 pos = source.getPosition();
                yield allPlayers(source).stream()
                        .min(Comparator.comparingDouble(p -> pos == null ? 0 : sq(p.getX() - pos.x) + sq(p.getY() - pos.y) + sq(p.getZ() - pos.z)))
                        .map(List::of).orElse(List.of());
            }
            default -> List.of();
        };
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> players = findPlayers(source);
        if (players.size() != 1) throw net.minecraft.commands.arguments.EntityArgument.NO_PLAYERS_FOUND.create();
        return players.get(0);
    }

    public List<? extends Entity> findEntities(CommandSourceStack source) throws CommandSyntaxException {
        if (text.startsWith("@s")) return source.getEntity() == null ? List.of() : List.of(source.getEntity());
        return findPlayers(source);
    }

    private static double sq(double d) { return d * d; }
    @Override public String toString() { return text; }
}
