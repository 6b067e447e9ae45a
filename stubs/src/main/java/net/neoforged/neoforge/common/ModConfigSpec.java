// Stand-in for NeoForge's ModConfigSpec (net.neoforged.neoforge.common): a config spec built from a Builder; every value
// keeps its path, default, comment and test (type, range). The loader (ConfigTracker) hands it the file's TOML: night-config's
// ConfigSpec, made from the values' defaults and tests, checks and corrects it (a missing or bad value gets its default,
// an unknown one goes); correct also puts each value's and table's comment (with "Range: min ~ max") on it; acceptConfig
// takes the file's values. Until then, and for a value set in code, get() answers the default or the set value; ranged
// values clamp on set.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.ConfigSpec;
import com.electronwill.nightconfig.core.InMemoryFormat;
import com.mojang.logging.LogUtils;
import net.neoforged.fml.config.IConfigSpec;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;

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
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Map<List<String>, ConfigValue<?>> values;
    private final Map<List<String>, String> tableComments;
    private final ConfigSpec checker = new ConfigSpec(Config.of(LinkedHashMap::new, InMemoryFormat.withUniversalSupport()));
    private boolean loaded;

    private ModConfigSpec(Map<List<String>, ConfigValue<?>> values, Map<List<String>, String> tableComments) {
        this.values = Collections.unmodifiableMap(values);
        this.tableComments = tableComments;
        values.forEach((path, value) -> checker.define(path, value::getDefault, value::test));
    }

    @Override
    public boolean isLoaded() { return loaded; }

    @Override
    public boolean isCorrect(CommentedConfig config) { return checker.isCorrect(config); }

    @Override
    public void correct(CommentedConfig config) {
        checker.correct(config, (action, path, was, now) -> {
            if (action != ConfigSpec.CorrectionAction.ADD) LOGGER.warn("Config entry {} {}: {} -> {}", String.join(".", path), action, was, now);
        });
        tableComments.forEach((path, comment) -> { if (config.contains(path)) config.setComment(path, comment); });
        values.forEach((path, value) -> { if (!value.fileComment().isEmpty()) config.setComment(path, value.fileComment()); });
    }

    @Override
    public void acceptConfig(CommentedConfig config) {
        values.values().forEach(value -> value.accept(config.get(value.getPath())));
        loaded = true;
    }

    public Map<List<String>, ConfigValue<?>> getValues() { return values; }

    /** Puts every value back to its default. */
    public void resetToDefaults() { values.values().forEach(ConfigValue::reset); }

    public static class Builder {
        private final Map<List<String>, ConfigValue<?>> values = new LinkedHashMap<>();
        private final Map<List<String>, String> tableComments = new LinkedHashMap<>();
        private final List<String> currentPath = new ArrayList<>();
        private final List<String> pendingComment = new ArrayList<>();
        private String pendingTranslation;
        private boolean pendingRestart;

        public Builder() {}

        public Builder comment(String comment) { pendingComment.add(comment); return this; }
        public Builder comment(String... comment) { pendingComment.addAll(Arrays.asList(comment)); return this; }
        public Builder translation(String key) { pendingTranslation = key; return this; }
        /**
         * Both only set a flag that clearPending drops and no value keeps, unlike NeoForge, where
         * each value records whether changing it needs a world or a game restart.
         */
        public Builder worldRestart() { pendingRestart = true; return this; }
        public Builder gameRestart() { pendingRestart = true; return this; }

        public Builder push(String path) { return push(Arrays.asList(path.split("\\."))); }
        public Builder push(List<String> path) {
            currentPath.addAll(path);
            if (!pendingComment.isEmpty()) tableComments.put(List.copyOf(currentPath), String.join("\n", pendingComment));
            clearPending();
            return this;
        }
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
            ConfigValue<T> value = add(new ConfigValue<>(path(path), () -> defaultValue));
            value.validator = validator;
            return value;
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
            return define(path, defaultValue, o -> o instanceof List<?> list && list.stream().allMatch(elementValidator));
        }
        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return defineList(path, defaultValue, elementValidator);
        }

        public <T> Pair<T, ModConfigSpec> configure(Function<Builder, T> consumer) {
            T o = consumer.apply(this);
            return Pair.of(o, this.build());
        }

        public ModConfigSpec build() { return new ModConfigSpec(new LinkedHashMap<>(values), new LinkedHashMap<>(tableComments)); }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final Supplier<T> defaultSupplier;
        private T value;
        String comment = "";
        String translation;
        Predicate<Object> validator;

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

        /** Whether a value read from the file fits: the given validator, else the default's type. */
        boolean test(Object o) { return validator != null ? validator.test(o) : o != null && getDefault().getClass().isInstance(o); }

        /** Takes the (checked) value read from the file. */
        @SuppressWarnings("unchecked")
        void accept(Object o) { this.value = (T) o; }

        /** The comment written above the value in the file. */
        String fileComment() { return comment; }

        /**
         * Does nothing in this stub, whereas NeoForge's save writes the loaded config back to its
         * file.
         */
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
        @Override boolean test(Object o) { return (o instanceof Integer || o instanceof Long) && ((Number) o).longValue() >= min && ((Number) o).longValue() <= max; }
        @Override void accept(Object o) { super.accept(((Number) o).intValue()); }
        @Override String fileComment() { return (comment.isEmpty() ? "" : comment + "\n") + "Range: " + min + " ~ " + max; }
        @Override Integer correct(Integer v) { return v == null ? null : Math.max(min, Math.min(max, v)); }
        public int getAsInt() { return get(); }
    }

    public static class LongValue extends ConfigValue<Long> {
        private final long min, max;
        LongValue(List<String> path, Supplier<Long> defaultSupplier, long min, long max) { super(path, defaultSupplier); this.min = min; this.max = max; }
        @Override boolean test(Object o) { return (o instanceof Integer || o instanceof Long) && ((Number) o).longValue() >= min && ((Number) o).longValue() <= max; }
        @Override void accept(Object o) { super.accept(((Number) o).longValue()); }
        @Override String fileComment() { return (comment.isEmpty() ? "" : comment + "\n") + "Range: " + min + " ~ " + max; }
        @Override Long correct(Long v) { return v == null ? null : Math.max(min, Math.min(max, v)); }
        public long getAsLong() { return get(); }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min, max;
        DoubleValue(List<String> path, Supplier<Double> defaultSupplier, double min, double max) { super(path, defaultSupplier); this.min = min; this.max = max; }
        @Override boolean test(Object o) { return o instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max; }
        @Override void accept(Object o) { super.accept(((Number) o).doubleValue()); }
        @Override String fileComment() { return (comment.isEmpty() ? "" : comment + "\n") + "Range: " + min + " ~ " + max; }
        @Override Double correct(Double v) { return v == null ? null : Math.max(min, Math.min(max, v)); }
        public double getAsDouble() { return get(); }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        EnumValue(List<String> path, Supplier<T> defaultSupplier) { super(path, defaultSupplier); }
    }
}
