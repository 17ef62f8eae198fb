// Stand-in for the host (Minecraft).
package net.minecraft.world.scores;

public class PlayerTeam extends Team {
    /**
     * Both values are fixed here, since this stub has no setters, unlike Minecraft.
     */
    private Visibility nameTagVisibility = Visibility.ALWAYS;
    private boolean seeFriendlyInvisibles = true;

    @Override public Visibility getNameTagVisibility() { return nameTagVisibility; }
    @Override public boolean canSeeFriendlyInvisibles() { return seeFriendlyInvisibles; }
}
