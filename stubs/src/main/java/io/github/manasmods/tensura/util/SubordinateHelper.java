// Stand-in for Tensura's SubordinateHelper (io.github.manasmods.tensura.util): who owns a subordinate (the temporary owner,
// else the permanent owner in its existence storage, else a vanilla owner), ally checks, and the subordinate's orders
// (target cleared; follow/protect/wander kept in persistent data, as there is no AI here).
package io.github.manasmods.tensura.util;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import org.jetbrains.annotations.Nullable;

import java.util.Objects;
import java.util.UUID;

public class SubordinateHelper {
    public static final String BEHAVIOUR_TAG = "TensuraSubordinateBehaviour";
    public static final String PROTECT_TAG = "TensuraSubordinateProtect";

    @Nullable
    public static UUID getSubordinateOwnerUUID(LivingEntity entity) {
        if (entity == null) return null;
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        if (existence != null) {
            if (existence.getTemporaryOwner() != null) return existence.getTemporaryOwner();
            if (existence.getPermanentOwner() != null) return existence.getPermanentOwner();
        }
        return entity instanceof OwnableEntity ownable ? ownable.getOwnerUUID() : null;
    }

    @Nullable
    public static LivingEntity getSubordinateOwner(LivingEntity entity) {
        UUID uuid = getSubordinateOwnerUUID(entity);
        if (uuid == null || entity.level() == null) return null;
        Entity owner = entity.level().getEntity(uuid);
        if (owner == null) owner = entity.level().getPlayerByUUID(uuid);
        return owner instanceof LivingEntity living ? living : null;
    }

    /** True when target serves owner. */
    public static boolean isSubordinate(LivingEntity owner, LivingEntity target) {
        if (owner == null || target == null || owner == target) return false;
        return Objects.equals(getSubordinateOwnerUUID(target), owner.getUUID());
    }

    /** True for the same entity, an owner and its subordinate either way, or two subordinates of one owner. */
    public static boolean isAlly(LivingEntity entity, LivingEntity target) {
        if (entity == null || target == null) return false;
        if (entity == target) return true;
        if (isSubordinate(entity, target) || isSubordinate(target, entity)) return true;
        UUID a = getSubordinateOwnerUUID(entity), b = getSubordinateOwnerUUID(target);
        return a != null && a.equals(b);
    }

    public static void removeTarget(LivingEntity entity) {
        if (entity instanceof Mob mob) mob.setTarget(null);
        entity.setLastHurtByMob(null);
    }

    public static void setFollow(Mob mob) { mob.getPersistentData().putString(BEHAVIOUR_TAG, "follow"); }
    public static void setWander(Mob mob) { mob.getPersistentData().putString(BEHAVIOUR_TAG, "wander"); }
    public static void setProtect(Mob mob) { mob.getPersistentData().putBoolean(PROTECT_TAG, true); }
}
