// Stand-in for the host (Minecraft).
package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.Map;

/** Teams and which entry (player name or entity id) belongs to which. */
public class Scoreboard {
    private final Map<String, PlayerTeam> teamsByEntry = new HashMap<>();
    public PlayerTeam getPlayersTeam(String entry) { return teamsByEntry.get(entry); }
}
