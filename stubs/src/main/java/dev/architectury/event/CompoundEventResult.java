// Stand-in for Architectury's CompoundEventResult (dev.architectury.event): an EventResult carrying an object.
package dev.architectury.event;

import org.jetbrains.annotations.Nullable;

public final class CompoundEventResult<T> {
    private final EventResult result;
    @Nullable private final T object;

    private CompoundEventResult(EventResult result, @Nullable T object) { this.result = result; this.object = object; }

    public static <T> CompoundEventResult<T> pass() { return new CompoundEventResult<>(EventResult.pass(), null); }
    public static <T> CompoundEventResult<T> interruptTrue(T object) { return new CompoundEventResult<>(EventResult.interruptTrue(), object); }
    public static <T> CompoundEventResult<T> interruptFalse(T object) { return new CompoundEventResult<>(EventResult.interruptFalse(), object); }
    public static <T> CompoundEventResult<T> interruptDefault(T object) { return new CompoundEventResult<>(EventResult.interruptDefault(), object); }

    public boolean interruptsFurtherEvaluation() { return result.interruptsFurtherEvaluation(); }
    @Nullable public Boolean value() { return result.value(); }
    public boolean isTrue() { return result.isTrue(); }
    public boolean isFalse() { return result.isFalse(); }
    public EventResult result() { return result; }
    @Nullable public T object() { return object; }
}
