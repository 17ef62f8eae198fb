// Stand-in for the host (Minecraft).
package net.minecraft.world.inventory;

/** One int of menu data kept in step with the client. */
public abstract class DataSlot {
    public abstract int get();
    public abstract void set(int value);

    public static DataSlot standalone() {
        return new DataSlot() {
            private int value;
            @Override public int get() { return value; }
            @Override public void set(int value) { this.value = value; }
        };
    }
}
