// Stand-in for Minecraft's Scoreboard (net.minecraft.world.scores): keeps teams and which entry (player or entity
// scoreboard name) belongs to which team; no objectives.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Scoreboard {
    private final Map<String, PlayerTeam> teams = new LinkedHashMap<>();
    private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();

    public PlayerTeam getPlayerTeam(String name) { return teams.get(name); }
    /**
     * Unlike Minecraft's Scoreboard, adding or removing a team here calls no onTeamAdded or
     * onTeamRemoved hook.
     */
    public PlayerTeam addPlayerTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("A team with the name '" + name + "' already exists!");
        PlayerTeam team = new PlayerTeam(this, name);
        teams.put(name, team);
        return team;
    }
    public void removePlayerTeam(PlayerTeam team) {
        teams.remove(team.getName());
        team.getPlayers().forEach(teamsByPlayer::remove);
    }
    public Collection<PlayerTeam> getPlayerTeams() { return teams.values(); }
    public boolean addPlayerToTeam(String player, PlayerTeam team) {
        PlayerTeam old = teamsByPlayer.get(player);
        if (old != null) removePlayerFromTeam(player, old);
        teamsByPlayer.put(player, team);
        team.getPlayers().add(player);
        return true;
    }
    public void removePlayerFromTeam(String player, PlayerTeam team) {
        if (teamsByPlayer.get(player) != team) throw new IllegalStateException("Player is either on another team or not on any team.");
        teamsByPlayer.remove(player);
        team.getPlayers().remove(player);
    }
    public PlayerTeam getPlayersTeam(String player) { return teamsByPlayer.get(player); }
}
