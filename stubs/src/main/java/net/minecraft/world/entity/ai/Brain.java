// Stand-in for Minecraft's Brain (net.minecraft.world.entity.ai): keeps memories by module type; runs no behaviours.
package net.minecraft.world.entity.ai;

import java.util.*;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;

public class Brain<E extends LivingEntity> {
    /**
     * Any module type is accepted; Minecraft's Brain ignores writes to unregistered memory types
     * and throws when one is read.
     */
    private final Map<MemoryModuleType<?>, Object> memories = new HashMap<>();

    public <U> void setMemory(MemoryModuleType<U> type, U value) { if (value == null) memories.remove(type); else memories.put(type, value); }
    public <U> void setMemory(MemoryModuleType<U> type, Optional<? extends U> value) { setMemory(type, value.orElse(null)); }
    @SuppressWarnings("unchecked")
    public <U> Optional<U> getMemory(MemoryModuleType<U> type) { return Optional.ofNullable((U) memories.get(type)); }
    public <U> void eraseMemory(MemoryModuleType<U> type) { memories.remove(type); }
    public boolean hasMemoryValue(MemoryModuleType<?> type) { return memories.containsKey(type); }

    public static class Provider<E extends LivingEntity> {
        public Brain<E> makeBrain() { return new Brain<>(); }
    }
}
