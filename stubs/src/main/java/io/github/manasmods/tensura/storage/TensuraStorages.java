// Stand-in for Tensura's TensuraStorages (io.github.manasmods.tensura.storage): hands out each entity's storages
// (existence/EP, effects, abilities, player data, spirits), kept per entity in weak maps; reset* drops them.
package io.github.manasmods.tensura.storage;

import io.github.manasmods.tensura.storage.ability.AbilityStorage;
import io.github.manasmods.tensura.storage.ability.IAbility;
import io.github.manasmods.tensura.storage.effect.EffectStorage;
import io.github.manasmods.tensura.storage.effect.IEffect;
import io.github.manasmods.tensura.storage.ep.ExistenceStorage;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.storage.player.ITensuraPlayer;
import io.github.manasmods.tensura.storage.spirit.ISpirit;
import io.github.manasmods.tensura.storage.unique.UniqueStorage;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import java.util.Map;
import java.util.WeakHashMap;

public class TensuraStorages {
    private static final Map<Entity, IExistence> EXISTENCE = new WeakHashMap<>();
    private static final Map<Entity, IEffect> EFFECT = new WeakHashMap<>();
    private static final Map<Entity, IAbility> ABILITY = new WeakHashMap<>();
    private static final Map<Entity, ITensuraPlayer> PLAYER = new WeakHashMap<>();
    private static final Map<Entity, ISpirit> SPIRIT = new WeakHashMap<>();
    private static final Map<ServerLevel, UniqueStorage> UNIQUE = new WeakHashMap<>();

    public static synchronized IExistence getExistenceFrom(Entity entity) { return EXISTENCE.computeIfAbsent(entity, e -> new ExistenceStorage()); }
    public static synchronized IEffect getEffectFrom(Entity entity) { return EFFECT.computeIfAbsent(entity, e -> new EffectStorage()); }
    public static synchronized IAbility getAbilityFrom(Entity entity) { return ABILITY.computeIfAbsent(entity, e -> new AbilityStorage()); }
    public static synchronized ITensuraPlayer getPlayerDataFrom(Player player) { return PLAYER.computeIfAbsent(player, e -> new PlayerData()); }
    public static synchronized ISpirit getSpiritFrom(Entity entity) { return SPIRIT.computeIfAbsent(entity, e -> new ISpirit()); }
    public static synchronized UniqueStorage getUniqueStorageFrom(ServerLevel level) { return UNIQUE.computeIfAbsent(level, l -> new UniqueStorage()); }

    public static synchronized void resetExistence(Entity entity) { EXISTENCE.remove(entity); }
    public static synchronized void resetEffect(Entity entity) { EFFECT.remove(entity); }
    public static synchronized void resetPlayerData(Entity entity) { PLAYER.remove(entity); }
    public static synchronized void resetSpirit(Entity entity) { SPIRIT.remove(entity); }

    private static class PlayerData implements ITensuraPlayer {
        private boolean dirty;
        private int resetCounter;
        @Override public int getResetCounter() { return resetCounter; }
        @Override public void increaseResetCounter() { resetCounter++; dirty = true; }
        @Override public void clearReputation() { dirty = true; }
        @Override public void clearSchematics() { dirty = true; }
        @Override public void markDirty() { dirty = true; }
    }
}
