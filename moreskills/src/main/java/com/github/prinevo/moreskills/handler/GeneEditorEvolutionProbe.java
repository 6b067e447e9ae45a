/*
 * Lets a skill's acquiring requirement, which expects a player, be checked against a mob by
 * copying the mob into a fake player. Each check first overwrites the probe's position, rotation,
 * equipment, attributes, health, persistent data, and skill, existence and ability storages with
 * the mob's. SkillObtainmentHelper then evaluates the candidate's requirement against this probe.
 * The storages are copied by reflection: the source is serialized to a CompoundTag through
 * whichever serializer method it exposes, and the tag is fed to a matching deserializer on the
 * target. A failed copy is logged once per storage class and reported as false rather than thrown.
 */
package com.github.prinevo.moreskills.handler;

import com.github.prinevo.moreskills.util.SkillObtainmentHelper;
import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.neoforged.neoforge.common.util.FakePlayer;

import org.slf4j.Logger;

/**
 * Fake player that mirrors a mob's state (equipment, attributes, persistent data and storages) so a
 * skill's acquiring requirement can be evaluated for that mob.
 */
public final class GeneEditorEvolutionProbe extends FakePlayer {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Storage classes that have already been warned about. add returns true only the first time
     * for a class, so each one logs a single warning.
     */
    private static final Set<Class<?>> WARNED = ConcurrentHashMap.newKeySet();
    /**
     * Caches, per class, its public methods with one of the five serializer or deserializer names,
     * so each class's method list is filtered only once.
     */
    private static final ClassValue<Method[]> STORAGE_METHODS =
            new ClassValue<>() {
                @Override
                protected Method[] computeValue(Class<?> type) {
                    return Arrays.stream(type.getMethods())
                            .filter(method -> Set.of(
                                            "serializeNBT",
                                            "toNBT",
                                            "serialize",
                                            "deserializeNBT",
                                            "deserialize")
                                    .contains(method.getName()))
                            .toArray(Method[]::new);
                }
            };

    /**
     * nameUUIDFromBytes derives a name-based UUID from the mob's UUID, so probes for the same mob
     * always get the same profile id.
     */
    public GeneEditorEvolutionProbe(ServerLevel level, Mob mob) {
        super(
                level,
                new GameProfile(
                        UUID.nameUUIDFromBytes(
                                ("tensuramoreskills:gene_evolution:" + mob.getUUID())
                                        .getBytes(StandardCharsets.UTF_8)),
                        "[GeneEvolution]"));
    }

    public SkillObtainmentHelper.MobAcquirement check(
            Mob mob, TensuraSkill candidate, double ep) {
        // Every piece of state is overwritten or cleared on each call, so a probe reused across
        // mobs carries nothing over.
        setPos(mob.getX(), mob.getY(), mob.getZ());
        setYRot(mob.getYRot());
        setXRot(mob.getXRot());

        getInventory().clearContent();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            setItemSlot(slot, mob.getItemBySlot(slot).copy());
        }
        // Attributes are copied before health so that getMaxHealth reflects the mob. The mob's
        // health is then capped at that maximum.
        getAttributes().assignAllValues(mob.getAttributes());
        setHealth(Math.min(getMaxHealth(), mob.getHealth()));

        CompoundTag data = getPersistentData();
        // Keys are copied to a list first so that removing them does not change the set being
        // iterated. Clearing before the merge drops keys the mob does not have.
        for (String key : List.copyOf(data.getAllKeys())) data.remove(key);
        data.merge(mob.getPersistentData().copy());

        Object registries = mob.level().registryAccess();
        boolean copiedSkills =
                copyStorage(
                        SkillAPI.getSkillsFrom(mob),
                        SkillAPI.getSkillsFrom(this),
                        registries);
        boolean copiedExistence =
                copyStorage(
                        TensuraStorages.getExistenceFrom(mob),
                        TensuraStorages.getExistenceFrom(this),
                        registries);
        copyStorage(
                TensuraStorages.getAbilityFrom(mob),
                TensuraStorages.getAbilityFrom(this),
                registries);

        // The last argument tells the helper whether both the skill and existence storages were
        // copied. The ability copy's result is not used.
        return SkillObtainmentHelper.evaluateForMob(
                this,
                mob,
                () -> candidate.checkAcquiringRequirement(this, ep),
                copiedSkills && copiedExistence);
    }

    /**
     * Returns false for a missing storage or when source and target are the same object. Runtime,
     * linkage and assertion failures are caught here, including the IllegalStateException thrown
     * by invoke.
     */
    private static boolean copyStorage(Object source, Object target, Object registries) {
        if (source == null || target == null || source == target) return false;
        try {
            return copySnapshot(source, target, registries);
        } catch (RuntimeException | LinkageError | AssertionError failure) {
            if (WARNED.add(source.getClass())) {
                LOGGER.warn("Gene evolution snapshot unavailable for {}", source.getClass(), failure);
            }
            return false;
        }
    }

    /**
     * Serializers are tried in the order serializeNBT, toNBT, serialize. A method is accepted if
     * it returns a CompoundTag and takes either no arguments or just the registries. The first tag
     * produced is copied. Deserializers are tried as deserializeNBT, then deserialize, taking
     * either the tag or the registries and the tag. The method returns false if no serializer
     * produced a tag or no deserializer matched.
     */
    private static boolean copySnapshot(Object source, Object target, Object registries) {
        CompoundTag snapshot = null;
        search:
        for (String name : new String[] {"serializeNBT", "toNBT", "serialize"}) {
            for (Method method : STORAGE_METHODS.get(source.getClass())) {
                if (!method.getName().equals(name)) continue;
                Class<?>[] types = method.getParameterTypes();
                Object result;
                if (types.length == 0 && CompoundTag.class.isAssignableFrom(method.getReturnType())) {
                    result = invoke(method, source);
                } else if (types.length == 1
                        && types[0].isInstance(registries)
                        && CompoundTag.class.isAssignableFrom(method.getReturnType())) {
                    result = invoke(method, source, registries);
                } else {
                    continue;
                }
                if (result instanceof CompoundTag tag) {
                    snapshot = tag.copy();
                    break search;
                }
            }
        }
        if (snapshot == null) return false;

        for (String name : new String[] {"deserializeNBT", "deserialize"}) {
            for (Method method : STORAGE_METHODS.get(target.getClass())) {
                if (!method.getName().equals(name)) continue;
                Class<?>[] types = method.getParameterTypes();
                if (types.length == 1 && types[0].isInstance(snapshot)) {
                    invoke(method, target, snapshot);
                    return true;
                } else if (types.length == 2
                        && types[0].isInstance(registries)
                        && types[1].isInstance(snapshot)) {
                    invoke(method, target, registries, snapshot);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Unwraps reflective failures. Virtual machine errors and ThreadDeath are rethrown as they
     * are, while every other failure becomes an IllegalStateException that copyStorage catches.
     */
    private static Object invoke(Method method, Object target, Object... arguments) {
        try {
            return method.invoke(target, arguments);
        } catch (InvocationTargetException failure) {
            Throwable cause = failure.getCause();
            if (cause instanceof VirtualMachineError fatal) throw fatal;
            if (cause instanceof ThreadDeath threadDeath) throw threadDeath;
            throw new IllegalStateException("Gene evolution storage snapshot failed", cause);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Gene evolution storage snapshot unavailable", failure);
        }
    }
}
