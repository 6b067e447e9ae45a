// Stand-in for ManasCore's Changeable (io.github.manasmods.manascore.network.api.util): a value holder that event hooks may change.
package io.github.manasmods.manascore.network.api.util;

public class Changeable<T> {
    private final T original;
    private T value;

    protected Changeable(T value) { this.original = value; this.value = value; }

    public static <T> Changeable<T> of(T value) { return new Changeable<>(value); }

    public T get() { return value; }
    public void set(T value) { this.value = value; }
    public T getOriginal() { return original; }
    public boolean isChanged() { return value == null ? original != null : !value.equals(original); }
}
