// Stand-in for Tensura's ObjectSelectionHelper (io.github.manasmods.tensura.util): what an entity looks at: the nearest
// living entity along its view within a range (a ray against entity boxes, stopped by blocks), the block it looks at,
// and the ground below a point.
package io.github.manasmods.tensura.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public class ObjectSelectionHelper {
    @Nullable
    public static <T extends LivingEntity> T getTargetingEntity(Class<T> type, LivingEntity entity, double range, double inflate, boolean throughBlocks) {
        Vec3 eye = entity.getEyePosition();
        Vec3 end = eye.add(entity.getLookAngle().scale(range));
        if (!throughBlocks) {
            BlockHitResult block = entity.level().clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
            if (block.getType() != HitResult.Type.MISS) end = block.getLocation();
        }
        T best = null;
        double bestDist = Double.MAX_VALUE;
        AABB area = new AABB(eye, end).inflate(1.0D + inflate);
        for (T candidate : entity.level().getEntitiesOfClass(type, area, e -> e != entity && e.isAlive())) {
            var hit = candidate.getBoundingBox().inflate(inflate).clip(eye, end);
            if (hit.isEmpty()) continue;
            double d = eye.distanceToSqr(hit.get());
            if (d < bestDist) { bestDist = d; best = candidate; }
        }
        return best;
    }

    @Nullable
    public static LivingEntity getTargetingEntity(LivingEntity entity, double range, boolean throughBlocks) { return getTargetingEntity(LivingEntity.class, entity, range, 0.0D, throughBlocks); }
    @Nullable
    public static LivingEntity getTargetingEntity(LivingEntity entity, double range, boolean throughBlocks, boolean includeAllies) { return getTargetingEntity(LivingEntity.class, entity, range, 0.0D, throughBlocks); }

    public static BlockHitResult getPlayerPOVHitResult(Level level, LivingEntity entity, ClipContext.Fluid fluid, double range) {
        Vec3 eye = entity.getEyePosition();
        return level.clip(new ClipContext(eye, eye.add(entity.getLookAngle().scale(range)), ClipContext.Block.OUTLINE, fluid, entity));
    }

    /** The top of the first solid block at or below pos (down to range blocks), or pos itself when there is none. */
    public static Vec3 getNearestGround(Vec3 pos, Level level, double range, @Nullable LivingEntity entity) {
        BlockPos.MutableBlockPos p = BlockPos.containing(pos).mutable();
        for (int i = 0; i <= range; i++, p.move(0, -1, 0))
            if (!level.getBlockState(p).isAir()) return new Vec3(pos.x, p.getY() + 1.0D, pos.z);
        return pos;
    }
}
