// Stand-in for Architectury's EventResult (dev.architectury.event): pass, or interrupt with true/false/default.
package dev.architectury.event;

import org.jetbrains.annotations.Nullable;

public final class EventResult {
    private static final EventResult PASS = new EventResult(false, null);
    private static final EventResult TRUE = new EventResult(true, true);
    private static final EventResult FALSE = new EventResult(true, false);
    private static final EventResult DEFAULT = new EventResult(true, null);

    private final boolean interrupt;
    @Nullable private final Boolean value;

    private EventResult(boolean interrupt, @Nullable Boolean value) { this.interrupt = interrupt; this.value = value; }

    public static EventResult pass() { return PASS; }
    public static EventResult interruptTrue() { return TRUE; }
    public static EventResult interruptFalse() { return FALSE; }
    public static EventResult interruptDefault() { return DEFAULT; }
    public static EventResult interrupt(@Nullable Boolean value) { return value == null ? DEFAULT : value ? TRUE : FALSE; }

    public boolean interruptsFurtherEvaluation() { return interrupt; }
    @Nullable public Boolean value() { return value; }
    public boolean isEmpty() { return value == null; }
    public boolean isPresent() { return value != null; }
    public boolean isTrue() { return Boolean.TRUE.equals(value); }
    public boolean isFalse() { return Boolean.FALSE.equals(value); }
    @Override public String toString() { return interrupt ? "EventResult[" + value + "]" : "EventResult[pass]"; }
}
