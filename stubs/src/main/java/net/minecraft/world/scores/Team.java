// Stand-in for the host (Minecraft).
package net.minecraft.world.scores;

/** A group of players and entities with shared rules. */
public abstract class Team {
    public abstract Visibility getNameTagVisibility();
    public abstract boolean canSeeFriendlyInvisibles();
    public boolean isAlliedTo(Team other) { return other != null && this == other; }

    /** Who sees the name tags of the team's members. */
    public enum Visibility { ALWAYS, NEVER, HIDE_FOR_OTHER_TEAMS, HIDE_FOR_OWN_TEAM }
}
