// Stand-in for the host (NeoForge/FML).
package net.neoforged.fml.event;

/** Marks events posted on the mod bus rather than the game bus. */
public interface IModBusEvent {}
