// Stand-in for the host (Minecraft).
package net.minecraft.util;

/** Receives problems met while reading data; {@link #DISCARDING} drops them. */
public interface ProblemReporter {
    ProblemReporter DISCARDING = problem -> {};

    void report(String problem);
}
