// Stand-in for the host (Minecraft).
package net.minecraft.world.level.block.entity;

import net.minecraft.world.level.storage.ValueInput;

/** Extra data kept at a block. */
public class BlockEntity {
    /** Reads saved data; a plain block entity keeps no fields, so it reads none. */
    public final void loadWithComponents(ValueInput input) { loadAdditional(input); }
    protected void loadAdditional(ValueInput input) {}
}
