// Stand-in for the host (Minecraft).
package net.minecraft.world.scores;

public class PlayerTeam extends Team {
    private final String name;
    private Visibility nameTagVisibility = Visibility.ALWAYS;
    private boolean seeFriendlyInvisibles = true;

    public PlayerTeam(String name) { this.name = name; }

    @Override public String getName() { return name; }
    @Override public Visibility getNameTagVisibility() { return nameTagVisibility; }
    @Override public boolean canSeeFriendlyInvisibles() { return seeFriendlyInvisibles; }
}
