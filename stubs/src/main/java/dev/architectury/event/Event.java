// Stand-in for Architectury's Event (dev.architectury.event): keeps listeners in order; invoker() calls them in turn and,
// for listeners that answer EventResult/CompoundEventResult, stops at the first answer that interrupts.
package dev.architectury.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Event<T> {
    private final Class<T> type;
    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final T invoker;

    @SuppressWarnings("unchecked")
    public Event(Class<T> type) {
        this.type = type;
        this.invoker = (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
            return fire(method, args);
        });
    }

    public static <T> Event<T> of(Class<T> type) { return new Event<>(type); }

    /**
     * Architectury builds each invoker through EventFactory (createLoop, createEventResult and the
     * like), but here one loop serves every listener type, and with no listeners a boolean method
     * gives false.
     */
    private Object fire(Method method, Object[] args) throws Throwable {
        Class<?> rt = method.getReturnType();
        Object last = null;
        for (T l : listeners) {
            Object r;
            try { r = method.invoke(l, args); } catch (InvocationTargetException e) { throw e.getCause(); }
            if (r instanceof EventResult er && er.interruptsFurtherEvaluation()) return er;
            if (r instanceof CompoundEventResult<?> cr && cr.interruptsFurtherEvaluation()) return cr;
            last = r;
        }
        if (rt == EventResult.class) return EventResult.pass();
        if (rt == CompoundEventResult.class) return CompoundEventResult.pass();
        if (rt == boolean.class) return last == null ? Boolean.FALSE : last;
        if (rt.isPrimitive() && rt != void.class) return last == null ? 0 : last;
        return last;
    }

    public T invoker() { return invoker; }
    public void register(T listener) { listeners.add(listener); }
    public void unregister(T listener) { listeners.remove(listener); }
    public boolean isRegistered(T listener) { return listeners.contains(listener); }
    public void clearListeners() { listeners.clear(); }
    public List<T> listeners() { return listeners; }
    public Class<T> type() { return type; }
}
