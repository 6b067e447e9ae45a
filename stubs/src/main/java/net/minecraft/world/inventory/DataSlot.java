// Stand-in for Minecraft's DataSlot (net.minecraft.world.inventory): one synced int of a menu.
package net.minecraft.world.inventory;

/**
 * Unlike Minecraft's DataSlot, this has no checkAndClearUpdateFlag and keeps no previous value.
 */
public abstract class DataSlot {
    public abstract int get();
    public abstract void set(int value);
    public static DataSlot standalone() {
        return new DataSlot() {
            private int value;
            @Override public int get() { return value; }
            @Override public void set(int v) { value = v; }
        };
    }
    public static DataSlot forContainer(ContainerData data, int index) {
        return new DataSlot() {
            @Override public int get() { return data.get(index); }
            @Override public void set(int v) { data.set(index, v); }
        };
    }
}
