// Stand-in for Minecraft's SynchedEntityData (net.minecraft.network.syncher): an entity's synced fields; keeps values
// (defined through the Builder, read with get, changed with set). No network: assignValues takes the other side's copy's values
// (those this one defines too), as the client applies the server's data packet.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

public class SynchedEntityData {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private final Object owner;
    private final Map<Integer, Object> values;
    private final Map<Integer, EntityDataAccessor<?>> accessors;
    private boolean dirty;

    private SynchedEntityData(Object owner, Map<Integer, Object> values, Map<Integer, EntityDataAccessor<?>> accessors) {
        this.owner = owner;
        this.values = values;
        this.accessors = accessors;
    }

    public static <T> EntityDataAccessor<T> defineId(Class<?> owner, EntityDataSerializer<T> serializer) {
        return serializer.createAccessor(NEXT_ID.getAndIncrement());
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) {
        if (!values.containsKey(accessor.id())) throw new IllegalArgumentException("Unknown data accessor " + accessor.id() + " for " + owner);
        return (T) values.get(accessor.id());
    }
    public <T> void set(EntityDataAccessor<T> accessor, T value) { set(accessor, value, false); }
    public <T> void set(EntityDataAccessor<T> accessor, T value, boolean force) {
        Object old = values.put(accessor.id(), value);
        if (force || !Objects.equals(old, value)) {
            dirty = true;
            if (owner instanceof SyncedDataHolder h) h.onSyncedDataUpdated(accessor);
        }
    }
    public boolean isDirty() { return dirty; }

    /** Sets each value the other data holds that this one defines too (listeners hear of the changed ones). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void assignValues(SynchedEntityData other) {
        other.values.forEach((id, value) -> {
            if (accessors.containsKey(id) && !Objects.equals(values.get(id), value)) set((EntityDataAccessor) accessors.get(id), value);
        });
    }
    public boolean hasItem(EntityDataAccessor<?> accessor) { return values.containsKey(accessor.id()); }

    public static class Builder {
        private final Object owner;
        private final Map<Integer, Object> values = new HashMap<>();
        private final Map<Integer, EntityDataAccessor<?>> accessors = new HashMap<>();
        public Builder(Object owner) { this.owner = owner; }
        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            if (values.containsKey(accessor.id())) throw new IllegalArgumentException("Duplicate id value for " + accessor.id() + "!");
            values.put(accessor.id(), value);
            accessors.put(accessor.id(), accessor);
            return this;
        }
        public SynchedEntityData build() { return new SynchedEntityData(owner, values, accessors); }
    }
}
