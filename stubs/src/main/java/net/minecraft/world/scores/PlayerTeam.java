// Stand-in for Minecraft's PlayerTeam (net.minecraft.world.scores): a team's name, members, colour and friendly fire.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.ChatFormatting;

public class PlayerTeam {
    private final Scoreboard scoreboard;
    private final String name;
    private final Set<String> players = new LinkedHashSet<>();
    private ChatFormatting color = ChatFormatting.RESET;
    private boolean allowFriendlyFire = true;

    public PlayerTeam(Scoreboard scoreboard, String name) { this.scoreboard = scoreboard; this.name = name; }
    public Scoreboard getScoreboard() { return scoreboard; }
    public String getName() { return name; }
    public Collection<String> getPlayers() { return players; }
    public ChatFormatting getColor() { return color; }
    public void setColor(ChatFormatting color) { this.color = color; }
    public boolean isAllowFriendlyFire() { return allowFriendlyFire; }
    public void setAllowFriendlyFire(boolean allow) { this.allowFriendlyFire = allow; }
}
