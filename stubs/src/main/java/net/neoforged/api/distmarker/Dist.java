// Stand-in for the host (NeoForge/FML).
package net.neoforged.api.distmarker;

/** The physical side a class or subscriber belongs to. */
public enum Dist { CLIENT, DEDICATED_SERVER }
