// Stand-in for ManasCore's ConfigRegistry (io.github.manasmods.manascore.config): one config object per class, holding
// its default values (made with the no-argument constructor on first request, or as registered).
package io.github.manasmods.manascore.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ConfigRegistry {
    private static final Map<Class<?>, Object> CONFIGS = new ConcurrentHashMap<>();

    private ConfigRegistry() {}

    public static <T> T registerConfig(T config) { CONFIGS.put(config.getClass(), config); return config; }

    @SuppressWarnings("unchecked")
    public static <T> T getConfig(Class<T> type) {
        return (T) CONFIGS.computeIfAbsent(type, t -> {
            try {
                var ctor = t.getDeclaredConstructor();
                ctor.setAccessible(true);
                return ctor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Config " + t.getName() + " has no usable no-argument constructor", e);
            }
        });
    }
}
