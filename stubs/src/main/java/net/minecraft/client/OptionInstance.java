// Stand-in for Minecraft's OptionInstance (net.minecraft.client): one option's value, kept.
package net.minecraft.client;

public class OptionInstance<T> {
    private T value;

    public OptionInstance(T value) { this.value = value; }

    public T get() { return value; }
    public void set(T value) { this.value = value; }
}
