// Stand-in for SmartBrainLib's BrainUtils (net.tslat.smartbrainlib.util): memory helpers on an entity's brain.
package net.tslat.smartbrainlib.util;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import org.jetbrains.annotations.Nullable;

public final class BrainUtils {
    private BrainUtils() {}

    @Nullable public static <T> T getMemory(LivingEntity entity, MemoryModuleType<T> memory) { return entity.getBrain().getMemory(memory).orElse(null); }
    public static boolean hasMemory(LivingEntity entity, MemoryModuleType<?> memory) { return entity.getBrain().hasMemoryValue(memory); }
    public static <T> void setMemory(LivingEntity entity, MemoryModuleType<T> memory, @Nullable T value) { entity.getBrain().setMemory(memory, value); }
    public static void clearMemory(LivingEntity entity, MemoryModuleType<?> memory) { entity.getBrain().eraseMemory(memory); }

    /** The remembered attack target (the brain's ATTACK_TARGET memory), or null. */
    @Nullable public static LivingEntity getTargetOfEntity(LivingEntity entity) { return getMemory(entity, MemoryModuleType.ATTACK_TARGET); }
    /**
     * Only the brain memory is set here; SmartBrainLib's version also calls Mob.setTarget when the
     * entity is a Mob.
     */
    public static void setTargetOfEntity(LivingEntity entity, @Nullable LivingEntity target) { setMemory(entity, MemoryModuleType.ATTACK_TARGET, target); }
}
