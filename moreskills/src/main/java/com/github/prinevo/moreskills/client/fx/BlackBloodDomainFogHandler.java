/*
 * Turns terrain fog into a dense dark red haze when the camera is near infected blocks, and clears
 * it again while the player's blood_arts skill is toggled on. fogColor and fogDensity are event
 * handlers that each compute the same two smoothed values: a fog strength from a throttled block
 * scan, and a blood-sight factor from the skill toggle. Each handler then blends the event's
 * colour or fog distances toward fixed targets. The smoothing state lives in static fields shared
 * by both handlers, and every handler call advances it by one step, so fade speed depends on how
 * often those events fire. Turning the config switch off, or having no level or player, clears
 * that state through reset.
 */
package com.github.prinevo.moreskills.client.fx;

import com.github.prinevo.moreskills.configs.MoreskillsRaceConfig;
import com.github.prinevo.moreskills.registry.block.ModBlocks;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ViewportEvent;

public final class BlackBloodDomainFogHandler {

    /**
     * The local scan samples every second block out to 10 horizontally and 6 vertically, which is
     * 11 x 11 x 7 = 847 positions.
     */
    private static final int LOCAL_RADIUS = 10;
    private static final int LOCAL_VERTICAL_RADIUS = 6;
    /**
     * The column scan covers 13 x 13 = 169 columns spaced 3 apart within 18 blocks, and probes
     * each one 96 blocks down in steps of 3.
     */
    private static final int DOMAIN_COLUMN_RADIUS = 18;
    private static final int DOMAIN_COLUMN_DEPTH = 96;
    private static final int DOMAIN_COLUMN_STEP = 3;
    /**
     * The costly scans run at most once per 5 game ticks; between scans the handlers keep
     * smoothing toward the last result.
     */
    private static final int SCAN_INTERVAL_TICKS = 5;

    private static final ResourceLocation BLOOD_ARTS_ID = ResourceLocation.fromNamespaceAndPath(
            "tensuramoreskills",
            "blood_arts");

    private static float smoothedStrength = 0.0F;
    private static float smoothedBloodSight = 0.0F;
    private static float cachedTargetStrength = 0.0F;
    /**
     * Long.MIN_VALUE makes the first strength call scan immediately, since every game time is at
     * least that value.
     */
    private static long nextScanTick = Long.MIN_VALUE;
    private static ClientLevel cachedLevel = null;
    /**
     * Resolved lazily and then kept, including across reset; while the registry returns null, the
     * lookup is retried on every call.
     */
    private static ManasSkill cachedBloodArtsSkill = null;

    private BlackBloodDomainFogHandler() {
    }

    public static void fogColor(ViewportEvent.ComputeFogColor event) {
        if (!isEnabled()) {
            reset();
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;

        if (level == null || mc.player == null) {
            reset();
            return;
        }

        float bloodSight = getSmoothedBloodArtsSight();
        float strength = getSmoothedBloodFogStrength(level);
        strength *= getFogVisionMultiplier(bloodSight);

        // Strength already includes the sight multiplier, so with no infection nearby the colour
        // is left untouched even while blood sight is active.
        if (strength <= 0.001F) {
            return;
        }

        // Squaring keeps weak fog subtle: strength 0.5 gives blend 0.25, which moves each channel
        // a quarter of the way toward 0.42, 0.01 and 0.018.
        float blend = strength * strength;

        float red = Mth.lerp(blend, event.getRed(), 0.42F);
        float green = Mth.lerp(blend, event.getGreen(), 0.01F);
        float blue = Mth.lerp(blend, event.getBlue(), 0.018F);

        // Blood sight pulls the tinted colour back toward the event's original colour in
        // proportion to bloodSight.
        if (bloodSight > 0.001F) {
            red = Mth.lerp(bloodSight, red, event.getRed());
            green = Mth.lerp(bloodSight, green, event.getGreen());
            blue = Mth.lerp(bloodSight, blue, event.getBlue());
        }

        event.setRed(red);
        event.setGreen(green);
        event.setBlue(blue);
    }

    public static void fogDensity(ViewportEvent.RenderFog event) {
        if (!isEnabled()) {
            reset();
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;

        if (level == null || mc.player == null) {
            reset();
            return;
        }

        // Only terrain fog is changed. Other fog modes return before the smoothing calls, so they
        // do not advance the shared state.
        if (event.getMode() != FogRenderer.FogMode.FOG_TERRAIN) {
            return;
        }

        float bloodSight = getSmoothedBloodArtsSight();
        float strength = getSmoothedBloodFogStrength(level);
        strength *= getFogVisionMultiplier(bloodSight);

        // Unlike fogColor, this handler continues when blood sight alone is active. With strength
        // 0 and full sight, near stays at the original value and far becomes at least 96.
        if (strength <= 0.001F && bloodSight <= 0.001F) {
            return;
        }

        float blend = strength * strength;

        float near = Mth.lerp(blend, event.getNearPlaneDistance(), 0.1F);
        float far = Mth.lerp(blend, event.getFarPlaneDistance(), 18.0F);

        // Above strength 0.35 a second pass pulls further toward near 0 and far 11. For example,
        // strength 0.8 gives blend 0.64, so far 160 first drops to about 69.1 and then to about
        // 22.6.
        if (strength > 0.35F) {
            near = Mth.lerp(strength, near, 0.0F);
            far = Mth.lerp(strength, far, 11.0F);
        }

        if (bloodSight > 0.001F) {
            float clearFar = Math.max(event.getFarPlaneDistance(), 96.0F);
            near = Mth.lerp(bloodSight, near, event.getNearPlaneDistance());
            far = Mth.lerp(bloodSight, far, clearFar);
        }

        // The floors keep near non-negative and far at least 4. Cancelling the event is what makes
        // NeoForge apply the changed fog distances.
        event.setNearPlaneDistance(Math.max(0.0F, near));
        event.setFarPlaneDistance(Math.max(4.0F, far));
        event.setCanceled(true);
    }

    private static boolean isEnabled() {
        return MoreskillsRaceConfig.get().BlackCommunion.blockInfectionEnabled.get();
    }

    /**
     * Returns 0 without touching the smoothing state while there is no game renderer or camera.
     */
    private static float getSmoothedBloodFogStrength(ClientLevel level) {
        Minecraft mc = Minecraft.getInstance();

        if (mc.gameRenderer == null || mc.gameRenderer.getMainCamera() == null) {
            return 0.0F;
        }

        // A different ClientLevel instance discards the cached and smoothed strength of the
        // previous level and forces a fresh scan.
        if (cachedLevel != level) {
            cachedLevel = level;
            cachedTargetStrength = 0.0F;
            smoothedStrength = 0.0F;
            nextScanTick = Long.MIN_VALUE;
        }

        long gameTime = level.getGameTime();

        if (gameTime >= nextScanTick) {
            Vec3 cameraPos = mc.gameRenderer.getMainCamera().getPosition();
            BlockPos center = BlockPos.containing(cameraPos);

            cachedTargetStrength = getLocalBloodFogStrength(level, center);
            nextScanTick = gameTime + SCAN_INTERVAL_TICKS;
        }

        // Fog rises fast and fades slowly: each call closes 22% of the gap going up but only 2.5%
        // going down. Starting from 0 toward a target of 1, the first step gives 0.22.
        if (cachedTargetStrength > smoothedStrength) {
            smoothedStrength = Mth.lerp(0.22F, smoothedStrength, cachedTargetStrength);
        } else {
            smoothedStrength = Mth.lerp(0.025F, smoothedStrength, cachedTargetStrength);
        }

        // Snaps the lerp tail to exactly 0, since repeated lerping toward 0 never reaches it.
        if (smoothedStrength < 0.001F) {
            smoothedStrength = 0.0F;
        }

        return Mth.clamp(smoothedStrength, 0.0F, 1.0F);
    }

    private static float getSmoothedBloodArtsSight() {
        float targetSight = isBloodArtsToggled() ? 1.0F : 0.0F;

        // Sight comes on at 35% of the remaining gap per call and goes off at 18%, so toggling
        // blood_arts fades the effect in and out instead of switching it.
        if (targetSight > smoothedBloodSight) {
            smoothedBloodSight = Mth.lerp(0.35F, smoothedBloodSight, targetSight);
        } else {
            smoothedBloodSight = Mth.lerp(0.18F, smoothedBloodSight, targetSight);
        }

        if (smoothedBloodSight < 0.001F) {
            smoothedBloodSight = 0.0F;
        }

        return Mth.clamp(smoothedBloodSight, 0.0F, 1.0F);
    }

    private static float getFogVisionMultiplier(float bloodSight) {
        /*
         * Full Blood Arts sight scales the fog strength down to 6%;
         * without it the fog keeps its full strength.
         */
        return Mth.lerp(Mth.clamp(bloodSight, 0.0F, 1.0F), 1.0F, 0.06F);
    }

    private static boolean isBloodArtsToggled() {
        Minecraft mc = Minecraft.getInstance();

        if (mc.player == null) {
            return false;
        }

        if (cachedBloodArtsSkill == null) {
            cachedBloodArtsSkill = SkillAPI.getSkillRegistry().get(BLOOD_ARTS_ID);
        }

        return cachedBloodArtsSkill != null && SkillUtils.isSkillToggled(mc.player, cachedBloodArtsSkill);
    }

    private static float getLocalBloodFogStrength(ClientLevel level, BlockPos center) {
        float localStrength = getNearbyBlockFogStrength(level, center);

        // A saturated local scan skips the wider and more expensive column scan.
        if (localStrength >= 1.0F) {
            return 1.0F;
        }

        float columnStrength = getHiddenBiomeColumnStrength(level, center);

        /*
         * Take the stronger of the nearby block scan and the infected
         * columns below/near the camera.
         */
        return Mth.clamp(Math.max(localStrength, columnStrength), 0.0F, 1.0F);
    }

    private static float getNearbyBlockFogStrength(ClientLevel level, BlockPos center) {
        int weighted = 0;
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();

        int centerX = center.getX();
        int centerY = center.getY();
        int centerZ = center.getZ();

        for (int x = -LOCAL_RADIUS; x <= LOCAL_RADIUS; x += 2) {
            for (int z = -LOCAL_RADIUS; z <= LOCAL_RADIUS; z += 2) {
                for (int y = -LOCAL_VERTICAL_RADIUS; y <= LOCAL_VERTICAL_RADIUS; y += 2) {
                    int worldX = centerX + x;
                    int worldY = centerY + y;
                    int worldZ = centerZ + z;

                    // The weight favours samples near the camera by Manhattan distance: 6 within
                    // 4, 4 within 10, and 1 otherwise.
                    int weight = getLocalWeight(x, y, z);

                    if (isInfected(level, mutable, worldX, worldY, worldZ)) {
                        weighted += weight;
                    } else if (isInfected(level, mutable, worldX, worldY - 1, worldZ)
                            || isInfected(level, mutable, worldX, worldY + 1, worldZ)) {
                        weighted += Math.max(1, weight - 1);
                    }

                    // Reaching 165 saturates the result and stops the scan early. Below that,
                    // strength is weighted/165, so 66 gives 0.4.
                    if (weighted >= 165) {
                        return 1.0F;
                    }
                }
            }
        }

        if (weighted <= 0) {
            return 0.0F;
        }

        return Mth.clamp(weighted / 165.0F, 0.0F, 1.0F);
    }

    private static float getHiddenBiomeColumnStrength(ClientLevel level, BlockPos center) {
        /*
         * Only infected blocks loaded by the client are counted,
         * and the total weight is capped.
         */
        int weighted = 0;
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();

        int centerX = center.getX();
        int centerY = center.getY();
        int centerZ = center.getZ();

        for (int x = -DOMAIN_COLUMN_RADIUS; x <= DOMAIN_COLUMN_RADIUS; x += DOMAIN_COLUMN_STEP) {
            for (int z = -DOMAIN_COLUMN_RADIUS; z <= DOMAIN_COLUMN_RADIUS; z += DOMAIN_COLUMN_STEP) {
                int columnWeight = getColumnHorizontalWeight(x, z);

                // Each column counts once with its horizontal weight, however many infected blocks
                // it holds. The 13 columns within distance 6 give 104 in total, which is a
                // strength of about 0.58.
                if (hasInfectedColumnBelow(level, mutable, centerX + x, centerY, centerZ + z)) {
                    weighted += columnWeight;

                    if (weighted >= 180) {
                        return 1.0F;
                    }
                }
            }
        }

        if (weighted <= 0) {
            return 0.0F;
        }

        return Mth.clamp(weighted / 180.0F, 0.0F, 1.0F);
    }

    private static boolean hasInfectedColumnBelow(
            ClientLevel level,
            BlockPos.MutableBlockPos mutable,
            int x,
            int startY,
            int z)
    {
        // Samples every third depth from the camera's Y down to 96 below, and also the block under
        // each sample, so two of every three layers are checked.
        for (int down = 0; down <= DOMAIN_COLUMN_DEPTH; down += DOMAIN_COLUMN_STEP) {
            int y = startY - down;

            if (isInfected(level, mutable, x, y, z) || isInfected(level, mutable, x, y - 1, z)) {
                return true;
            }
        }

        return false;
    }

    private static int getColumnHorizontalWeight(int x, int z) {
        int distance = Math.abs(x) + Math.abs(z);

        // Distance reaches 36 at the grid corners, so columns beyond 24 get weight 1.
        if (distance <= 6) {
            return 8;
        }

        if (distance <= 14) {
            return 5;
        }

        if (distance <= 24) {
            return 3;
        }

        return 1;
    }

    private static int getLocalWeight(int x, int y, int z) {
        int distance = Math.abs(x) + Math.abs(y) + Math.abs(z);

        if (distance <= 4) {
            return 6;
        }

        if (distance <= 10) {
            return 4;
        }

        return 1;
    }

    private static boolean isInfected(
            ClientLevel level,
            BlockPos.MutableBlockPos mutable,
            int x,
            int y,
            int z)
    {
        // Reuses the caller's mutable position, so no position object is allocated per sample.
        mutable.set(x, y, z);

        // Positions the client has not loaded count as not infected.
        if (!level.isLoaded(mutable)) {
            return false;
        }

        BlockState state = level.getBlockState(mutable);

        // A block counts as infected when it is one of these six mod blocks.
        return state.is(ModBlocks.BLACK_BLOOD_MIRE.get())
                || state.is(ModBlocks.INFECTED_GRASS.get())
                || state.is(ModBlocks.INFECTED_DIRT.get())
                || state.is(ModBlocks.INFECTED_WOOD.get())
                || state.is(ModBlocks.INFECTED_LEAVES.get())
                || state.is(ModBlocks.BLOOD_ALTAR.get());
    }

    /**
     * Clears all smoothing and scan state, so the next enabled frame starts from no fog and scans
     * immediately; the cached skill lookup is kept.
     */
    private static void reset() {
        smoothedStrength = 0.0F;
        smoothedBloodSight = 0.0F;
        cachedTargetStrength = 0.0F;
        cachedLevel = null;
        nextScanTick = Long.MIN_VALUE;
    }
}
