// Stand-in for the host (Minecraft).
package net.minecraft.world.entity.schedule;

/** What a brain is busy with. */
public final class Activity {
    public static final Activity IDLE = new Activity("idle"), WORK = new Activity("work"), REST = new Activity("rest");
    private final String name;

    private Activity(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
