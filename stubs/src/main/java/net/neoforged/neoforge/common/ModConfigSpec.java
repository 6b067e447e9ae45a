// Stand-in for NeoForge's ModConfigSpec (net.neoforged.neoforge.common): a config spec built from a Builder; every value
// keeps its path, default and set value in memory (no file is read or written), ranged values clamp on set.
package net.neoforged.neoforge.common;

import net.neoforged.fml.config.IConfigSpec;
import org.apache.commons.lang3.tuple.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class ModConfigSpec implements IConfigSpec {
    private final Map<List<String>, ConfigValue<?>> values;

    private ModConfigSpec(Map<List<String>, ConfigValue<?>> values) {
        this.values = Collections.unmodifiableMap(values);
    }

    @Override
    public boolean isLoaded() { return true; }

    public Map<List<String>, ConfigValue<?>> getValues() { return values; }

    /** Puts every value back to its default. */
    public void resetToDefaults() { values.values().forEach(ConfigValue::reset); }

    public static class Builder {
        private final Map<List<String>, ConfigValue<?>> values = new LinkedHashMap<>();
        private final List<String> currentPath = new ArrayList<>();
        private final List<String> pendingComment = new ArrayList<>();
        private String pendingTranslation;
        private boolean pendingRestart;

        public Builder() {}

        public Builder comment(String comment) { pendingComment.add(comment); return this; }
        public Builder comment(String... comment) { pendingComment.addAll(Arrays.asList(comment)); return this; }
        public Builder translation(String key) { pendingTranslation = key; return this; }
        public Builder worldRestart() { pendingRestart = true; return this; }
        public Builder gameRestart() { pendingRestart = true; return this; }

        public Builder push(String path) {
            currentPath.addAll(Arrays.asList(path.split("\\.")));
            clearPending();
            return this;
        }
        public Builder push(List<String> path) { currentPath.addAll(path); clearPending(); return this; }
        public Builder pop() { return pop(1); }
        public Builder pop(int count) {
            if (count > currentPath.size()) throw new IllegalArgumentException("Attempted to pop " + count + " elements when we only had: " + currentPath);
            for (int i = 0; i < count; i++) currentPath.remove(currentPath.size() - 1);
            return this;
        }

        private void clearPending() { pendingComment.clear(); pendingTranslation = null; pendingRestart = false; }

        private <V extends ConfigValue<?>> V add(V value) {
            values.put(value.getPath(), value);
            value.comment = String.join("\n", pendingComment);
            value.translation = pendingTranslation;
            clearPending();
            return value;
        }

        private List<String> path(String name) {
            List<String> p = new ArrayList<>(currentPath);
            p.addAll(Arrays.asList(name.split("\\.")));
            return List.copyOf(p);
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return add(new ConfigValue<>(path(path), () -> defaultValue));
        }
        public <T> ConfigValue<T> define(String path, Supplier<T> defaultSupplier) {
            return add(new ConfigValue<>(path(path), defaultSupplier));
        }
        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) {
            return add(new ConfigValue<>(path(path), () -> defaultValue));
        }
        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(path(path), () -> defaultValue));
        }
        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(path(path), () -> defaultValue, min, max));
        }
        public LongValue defineInRange(String path, long defaultValue, long min, long max) {
            return add(new LongValue(path(path), () -> defaultValue, min, max));
        }
        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(path(path), () -> defaultValue, min, max));
        }
        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            return add(new EnumValue<>(path(path), () -> defaultValue));
        }
        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return add(new ConfigValue<>(path(path), () -> defaultValue));
        }
        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return defineList(path, defaultValue, elementValidator);
        }

        public <T> Pair<T, ModConfigSpec> configure(Function<Builder, T> consumer) {
            T o = consumer.apply(this);
            return Pair.of(o, this.build());
        }

        public ModConfigSpec build() { return new ModConfigSpec(new LinkedHashMap<>(values)); }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final Supplier<T> defaultSupplier;
        private T value;
        String comment = "";
        String translation;

        ConfigValue(List<String> path, Supplier<T> defaultSupplier) {
            this.path = path;
            this.defaultSupplier = defaultSupplier;
        }

        public List<String> getPath() { return path; }

        @Override
        public T get() { return value != null ? value : getDefault(); }

        public T getRaw() { return get(); }

        public T getDefault() { return defaultSupplier.get(); }

        public void set(T value) { this.value = correct(value); }

        T correct(T value) { return value; }

        public void save() {}

        void reset() { this.value = null; }

        public String getComment() { return comment; }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, Supplier<Boolean> defaultSupplier) { super(path, defaultSupplier); }
        public boolean getAsBoolean() { return get(); }
        public boolean isTrue() { return get(); }
        public boolean isFalse() { return !get(); }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min, max;
        IntValue(List<String> path, Supplier<Integer> defaultSupplier, int min, int max) { super(path, defaultSupplier); this.min = min; this.max = max; }
        @Override Integer correct(Integer v) { return v == null ? null : Math.max(min, Math.min(max, v)); }
        public int getAsInt() { return get(); }
    }

    public static class LongValue extends ConfigValue<Long> {
        private final long min, max;
        LongValue(List<String> path, Supplier<Long> defaultSupplier, long min, long max) { super(path, defaultSupplier); this.min = min; this.max = max; }
        @Override Long correct(Long v) { return v == null ? null : Math.max(min, Math.min(max, v)); }
        public long getAsLong() { return get(); }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min, max;
        DoubleValue(List<String> path, Supplier<Double> defaultSupplier, double min, double max) { super(path, defaultSupplier); this.min = min; this.max = max; }
        @Override Double correct(Double v) { return v == null ? null : Math.max(min, Math.min(max, v)); }
        public double getAsDouble() { return get(); }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        EnumValue(List<String> path, Supplier<T> defaultSupplier) { super(path, defaultSupplier); }
    }
}
