/*
 * Tears up to 72 surface blocks around an owner into block display entities, lifts them into a
 * slowly turning cloud, and later draws them into a tighter sinking ring. rise builds the pieces
 * and stores them under the owner's UUID. The caller then drives tick every tick with an age and a
 * falling flag, and finally calls clear. PIECES records every display spawned here. The join
 * listener uses it to cancel any tagged display it does not know, and the stopping listener
 * discards everything so no static state carries over.
 */
package com.github.prinevo.moreskills.handler.phainon;

import com.github.prinevo.moreskills.mixin.PhainonBlockDisplayAccessor;
import com.github.prinevo.moreskills.mixin.PhainonDisplayAccessor;
import com.mojang.math.Transformation;

import io.github.manasmods.tensura.world.TensuraGameRules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Surface blocks around the owner, copied into block displays that rise,
 * slowly circle above the owner and then sink back around them. With skill
 * griefing enabled the source blocks are removed.
 */
@EventBusSubscriber(modid = "tensuramoreskills")
public final class PhainonShatterDebris {
    private PhainonShatterDebris() {}

    /**
     * Every spawned display carries this tag, and onJoin keys on it.
     */
    public static final String TAG = "phainon_shatter_debris";
    static final int COUNT = 72;
    static final double RADIUS = 36.0;

    private record Piece(Display.BlockDisplay display, Vec3 offset, double height,
                         double wheel, float scale, Vector3f axis, float spin, int delay) {}

    /**
     * Owner UUID to that owner's pieces; at most one list per owner, because rise clears the old
     * one first.
     */
    private static final Map<UUID, List<Piece>> LIVE = new HashMap<>();
    /**
     * UUIDs of displays spawned by this class; any tagged display not listed here is refused when
     * it enters a level.
     */
    private static final Set<UUID> PIECES = new HashSet<>();

    public static void rise(LivingEntity owner) {
        if (!(owner.level() instanceof ServerLevel level)) {
            return;
        }
        // Clearing first means calling rise again replaces the old cloud instead of leaking its
        // displays.
        clear(owner);
        RandomSource random = owner.getRandom();
        boolean tear = level.getGameRules().getBoolean(TensuraGameRules.SKILL_GRIEFING);
        List<Piece> pieces = new ArrayList<>();

        // Makes at most five attempts per wanted piece, so rough or unloaded terrain yields fewer
        // than 72 pieces rather than looping without end.
        for (int tries = 0; pieces.size() < COUNT && tries < COUNT * 5; tries++) {
            // Taking the square root of the random value spreads points evenly by area over a ring
            // from 4 to 40 blocks out.
            double a = random.nextDouble() * Math.PI * 2, r = 4.0 + Math.sqrt(random.nextDouble()) * RADIUS;
            int x = Mth.floor(owner.getX() + Math.cos(a) * r);
            int z = Mth.floor(owner.getZ() + Math.sin(a) * r);
            // Only x and z decide the chunk, so sampling unloaded ground is skipped rather than
            // forcing a load.
            if (!level.hasChunkAt(new BlockPos(x, Mth.floor(owner.getY()), z))) {
                continue;
            }
            // The heightmap gives the first free y, so subtracting one gives the top solid block;
            // columns more than 28 blocks above or below the owner are dropped.
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
            if (Math.abs(y - owner.getY()) > 28) {
                continue;
            }
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = level.getBlockState(pos);
            // Air, fluids, blocks with block entities and unbreakable blocks (negative destroy
            // speed) are never copied or removed.
            if (state.isAir() || !state.getFluidState().isEmpty() || state.hasBlockEntity()
                || state.getDestroySpeed(level, pos) < 0F) {
                continue;
            }
            Display.BlockDisplay display = EntityType.BLOCK_DISPLAY.create(level);
            if (display == null) {
                // A failed create stops the whole loop, since later attempts would fail the same
                // way.
                break;
            }
            // About 22% of pieces are large (2.6 to 4.4), and the rest are 1.0 to 2.2.
            float scale = random.nextFloat() < 0.22F ? 2.6F + random.nextFloat() * 1.8F
                : 1.0F + random.nextFloat() * 1.2F;
            ((PhainonBlockDisplayAccessor) display).phainon$setBlockState(state);
            PhainonDisplayAccessor access = (PhainonDisplayAccessor) display;
            access.phainon$setPosRotInterpolationDuration(3);
            access.phainon$setViewRange(4F);
            Vector3f axis = new Vector3f(random.nextFloat() - 0.5F, random.nextFloat() - 0.5F,
                random.nextFloat() - 0.5F).normalize();
            access.phainon$setTransformation(pose(scale, new Quaternionf()));
            display.moveTo(x + 0.5, y + 0.5, z + 0.5);
            display.addTag(TAG);
            // The UUID must be registered before addFreshEntity, because onJoin runs during that
            // call and would otherwise cancel the display.
            PIECES.add(display.getUUID());
            if (!level.addFreshEntity(display)) {
                PIECES.remove(display.getUUID());
                continue;
            }
            if (tear) {
                // The source block is removed only after its display has spawned; flag 2 updates
                // clients without neighbour updates.
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
            }
            Vec3 offset = new Vec3(x + 0.5 - owner.getX(), y + 0.5 - owner.getY(),
                z + 0.5 - owner.getZ());
            // Peak rise is 6 plus up to 44 blocks, scaled by 0.56 to 1.06 with distance, so far
            // pieces climb higher. The wheel rate lies in [−0.15, 0.35), biased to one direction.
            // Spin is ±0.6 to 2.4, and the delay is 0 to 49 ticks.
            pieces.add(new Piece(display, offset, 6.0 + random.nextDouble() * 44.0 * (0.5 + r / RADIUS * 0.5),
                (random.nextDouble() - 0.3) * 0.5, scale, axis, (0.6F + random.nextFloat() * 1.8F)
                * (random.nextBoolean() ? 1 : -1), random.nextInt(50)));
        }
        LIVE.put(owner.getUUID(), pieces);
    }

    /**
     * Does nothing for owners with no live cloud. Positions follow the owner's current position,
     * so the cloud moves with them.
     */
    public static void tick(LivingEntity owner, int age, boolean falling) {
        List<Piece> pieces = LIVE.get(owner.getUUID());
        if (pieces == null) {
            return;
        }
        Vec3 centre = owner.position();
        for (int n = 0; n < pieces.size(); n++) {
            Piece p = pieces.get(n);
            if (p.display.isRemoved()) {
                continue;
            }
            Vec3 at;
            if (!falling) {
                // Each piece waits out its own delay and then eases up over 90 ticks. Its turn
                // angle grows with both lift and time; for example wheel 0.2 at k = 200 gives 0.1
                // rad.
                double k = Math.max(0, age - p.delay);
                double lift = smooth(k / 90.0);
                double turn = p.wheel * lift * k / 400.0;
                double c = Math.cos(turn), s = Math.sin(turn);
                Vec3 flat = new Vec3(p.offset.x * c - p.offset.z * s, 0, p.offset.x * s + p.offset.z * c);
                // Height adds a bob of ±0.5 scaled by lift, with the index as phase so pieces do
                // not bob in step.
                at = centre.add(flat.x, p.offset.y + p.height * lift + Math.sin(age * 0.05 + n) * 0.5 * lift, flat.z);
            } else {
                // In the falling phase k eases from 0 to 1 over 60 ticks of age. The ring shrinks
                // to 40% of each piece's original distance but never below 10 blocks.
                double k = smooth(age / 60.0);
                double ring = Math.max(10.0, Math.hypot(p.offset.x, p.offset.z) * (1.0 - 0.6 * k));
                // The index mod 3 sets one of three orbit speeds, 0.015, 0.03 or 0.045 rad per
                // tick.
                double a = Math.atan2(p.offset.z, p.offset.x) + age * 0.015 * (1 + n % 3);
                // Height runs from the piece's peak down to 8 plus half of its extra rise above 6.
                double y = Mth.lerp(k, p.offset.y + p.height, 8.0 + (p.height - 6.0) * 0.5);
                at = centre.add(Math.cos(a) * ring, y, Math.sin(a) * ring);
            }
            p.display.setPos(at.x, at.y, at.z);
            // Rotation is sent only every fifth tick with a 5-tick interpolation. The angle uses
            // age + 5, so each update targets where the piece should be when the next one arrives.
            if (age % 5 == 0) {
                PhainonDisplayAccessor access = (PhainonDisplayAccessor) p.display;
                access.phainon$setTransformation(pose(p.scale,
                    new Quaternionf().rotateAxis(p.spin * (age + 5) * 0.02F, p.axis)));
                access.phainon$setTransformationInterpolationDelay(0);
                access.phainon$setTransformationInterpolationDuration(5);
            }
        }
    }

    public static void clear(LivingEntity owner) {
        List<Piece> pieces = LIVE.remove(owner.getUUID());
        if (pieces == null) {
            return;
        }
        for (Piece p : pieces) {
            PIECES.remove(p.display.getUUID());
            p.display.discard();
        }
    }

    private static Transformation pose(float scale, Quaternionf turn) {
        // Offsetting by half the scale, rotated with the block, keeps the scaled block centred on
        // the entity position whatever its rotation.
        Vector3f half = new Vector3f(-scale * 0.5F).rotate(turn);
        return new Transformation(half, turn, new Vector3f(scale), new Quaternionf());
    }

    private static double smooth(double x) {
        x = Math.max(0, Math.min(1, x));
        return x * x * (3 - 2 * x);
    }

    /** Rejects tagged debris that is not tracked here, such as displays reloaded from disk. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Only the server side is checked; an untagged entity, or a display listed in PIECES,
        // always joins normally.
        if (!event.getLevel().isClientSide() && event.getEntity().getTags().contains(TAG)
            && !PIECES.contains(event.getEntity().getUUID())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        // Discards every live display and empties both static collections, because they outlive a
        // single server run in the same process.
        for (List<Piece> pieces : LIVE.values()) {
            for (Piece p : pieces) {
                p.display.discard();
            }
        }
        LIVE.clear();
        PIECES.clear();
    }
}
