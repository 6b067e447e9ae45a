/*
 * Replaces a player's normal render with a looping GeckoLib animation on the client, once that
 * player has stood still for five seconds while holding a particular item in the main hand.
 * onClientTick scans every player in the level each tick and keeps one IdleState per UUID, which
 * records position, idle timing and whether the animation is active. When a player qualifies, the
 * tick starts the triggered animation, and for the local player it also sends a request payload.
 * onRenderPlayer cancels the vanilla draw for active players and redraws them through the single
 * renderer built in onAddLayers. renderRecursively then chooses, bone by bone, between the weapon
 * texture and the player's skin.
 */
package com.github.prinevo.moreskills.client.renderer;

import com.github.prinevo.moreskills.client.fx.arthur.ArthurAfkGoldenOrbsVfxClient;
import com.github.prinevo.moreskills.net.msg.ArthurAfkRequestPayload;
import com.github.prinevo.moreskills.registry.TenaddexItems;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

import software.bernie.geckolib.animatable.GeoReplacedEntity;
import software.bernie.geckolib.animatable.SingletonGeoAnimatable;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoReplacedEntityRenderer;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class ArthurAfkAnimationRenderer
        extends GeoReplacedEntityRenderer<AbstractClientPlayer, ArthurAfkAnimationRenderer.ArthurAfkAnimatable> {
    private static final long IDLE_MILLIS_REQUIRED = 5_000L;
    /**
     * Squared distance, so any per-tick displacement larger than 0.001 blocks counts as movement.
     */
    private static final double MOVEMENT_EPSILON_SQR = 1.0E-6;
    /**
     * Both constants describe the same loop length and must agree; the millisecond value is the
     * modulus that getAnimationTimeMillis uses to wrap elapsed time.
     */
    public static final long ANIMATION_LENGTH_MILLIS = 20_125L;
    public static final float ANIMATION_LENGTH_SECONDS = 20.125F;

    /**
     * The controller and trigger names have to match the ones registered in registerControllers;
     * the animation name has to match a key in the animation resource.
     */
    private static final String CONTROLLER_NAME = "arthur_afk_controller";
    private static final String TRIGGER_NAME = "arthur_afk";
    private static final String ANIMATION_NAME = "afkanimation";

    private static final ResourceLocation MODEL_RESOURCE =
            ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "geo/arthur_afk.geo.json");
    private static final ResourceLocation ANIMATION_RESOURCE =
            ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "animations/arthur_afk.animation.json");
    private static final ResourceLocation WEAPON_TEXTURE_RESOURCE =
            ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "textures/entity/arthur_afk_sword.png");

    /**
     * Bones in this set are drawn with the player's own skin, and every other bone is drawn with
     * the weapon texture.
     */
    private static final Set<String> PLAYER_BONES = Set.of(
            "player_root",
            "bone",
            "bone2",
            "bone3",
            "bone4",
            "bone5",
            "bone6",
            "bone7",
            "left_pants_outer",
            "right_pants_outer",
            "left_sleeve_outer",
            "right_sleeve_outer",
            "jacket_outer",
            "hat_outer"
    );
    /**
     * Every key here is also in PLAYER_BONES, so these bones reach the skin branch and are hidden
     * when the player has turned off that skin layer.
     */
    private static final Map<String, PlayerModelPart> OUTER_LAYER_PARTS = Map.of(
            "left_pants_outer", PlayerModelPart.LEFT_PANTS_LEG,
            "right_pants_outer", PlayerModelPart.RIGHT_PANTS_LEG,
            "left_sleeve_outer", PlayerModelPart.LEFT_SLEEVE,
            "right_sleeve_outer", PlayerModelPart.RIGHT_SLEEVE,
            "jacket_outer", PlayerModelPart.JACKET,
            "hat_outer", PlayerModelPart.HAT
    );

    /**
     * One animatable is shared by all players; triggerAnim and stopTriggeredAnim take the player
     * as an argument to say whose animation they act on.
     */
    private static final ArthurAfkAnimatable ANIMATABLE = new ArthurAfkAnimatable();
    /**
     * After each tick this holds only the players seen in that tick's scan, because older entries
     * are pruned.
     */
    private static final Map<UUID, IdleState> STATES = new HashMap<>();

    /**
     * Stays null until onAddLayers runs, and onRenderPlayer does nothing while it is null.
     */
    private static ArthurAfkAnimationRenderer renderer;

    /**
     * Increments once per tick and is used as a stamp to find stale entries; only equality is
     * compared, so wrap-around is harmless.
     */
    private static int scanId;
    private static boolean modelChecked;
    private static boolean modelAvailable;

    private ArthurAfkAnimationRenderer(EntityRendererProvider.Context context) {
        super(context, new ArthurAfkModel(), ANIMATABLE);
        this.shadowRadius = 0.5F;
    }

    /**
     * Resetting modelChecked makes the next render look up the model resource again.
     */
    public static void onAddLayers(EntityRenderersEvent.AddLayers event) {
        renderer = new ArthurAfkAnimationRenderer(event.getContext());
        ArthurAfkGoldenOrbsVfxClient.init();
        modelChecked = false;
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // 关卡未加载时清理状态缓存，避免跨存档/跨世界残留。
        if (minecraft.level == null) {
            STATES.clear();
            scanId = 0;
            return;
        }

        long now = Util.getMillis();
        // 每 tick 扫描一次在线玩家状态，刷新 AFK 动画触发。
        int currentScan = ++scanId;
        for (AbstractClientPlayer player : minecraft.level.players()) {
            // A new state captures the current position, so hasMoved is false on the first scan.
            IdleState state = STATES.computeIfAbsent(player.getUUID(), id -> new IdleState(player));
            state.lastScan = currentScan;

            // Any disqualifying condition or any movement puts the player back to the not-idle
            // state.
            if (!canAnimate(player) || state.hasMoved(player)) {
                reset(player, state);
                continue;
            }

            // The baseline is refreshed every tick, so movement is measured between ticks rather
            // than from when idling began.
            state.capture(player);
            // Zero means idling has not started yet.
            if (state.idleStartedAtMillis == 0L) {
                state.idleStartedAtMillis = now;
            }

            // For example, if idling started at 1000 ms, the first tick with now at or after 6000
            // activates the animation, and it fires only once until a reset.
            if (!state.active && now - state.idleStartedAtMillis >= IDLE_MILLIS_REQUIRED) {
                state.active = true;
                state.animationStartedAtMillis = now;
                ANIMATABLE.triggerAnim(player, CONTROLLER_NAME, TRIGGER_NAME);
                // Only the local player sends the payload, and it is sent once per activation.
                if (player == minecraft.player) {
                    ArthurAfkRequestPayload.send(true);
                }
            }
        }

        // Drops players missing from this scan, for example ones who left the level.
        STATES.entrySet().removeIf(entry -> entry.getValue().lastScan != currentScan);
    }

    public static void onRenderPlayer(RenderPlayerEvent.Pre event) {
        if (renderer == null || !(event.getEntity() instanceof AbstractClientPlayer player)) {
            return;
        }

        IdleState state = STATES.get(player.getUUID());
        // A player who is not active, or a missing model file, leaves the vanilla rendering in
        // place.
        if (state == null || !state.active || !hasModelResource()) {
            return;
        }

        // The vanilla draw is cancelled before the custom renderer draws the player, using the
        // player's yaw and the event's partial tick.
        event.setCanceled(true);
        // 使用专属 renderer 在事件取消后重新绘制玩家，完成自定义动画输出。
        renderer.render(
                player,
                player.getYRot(),
                event.getPartialTick(),
                event.getPoseStack(),
                event.getMultiBufferSource(),
                event.getPackedLight()
        );
    }

    public static boolean isAfkAnimationActive(AbstractClientPlayer player) {
        if (player == null) {
            return false;
        }

        IdleState state = STATES.get(player.getUUID());
        return state != null && state.active;
    }

    /**
     * Returns the position inside the loop, or -1 when no animation is running. For example, a
     * start at 1000 and now at 45250 gives 44250 elapsed, and 44250 % 20125 = 4000. Math.max keeps
     * the value at zero or above if the clock reads earlier than the start.
     */
    public static long getAnimationTimeMillis(AbstractClientPlayer player) {
        if (player == null) {
            return -1L;
        }

        IdleState state = STATES.get(player.getUUID());
        if (state == null || !state.active || state.animationStartedAtMillis == 0L) {
            return -1L;
        }

        long elapsed = Math.max(0L, Util.getMillis() - state.animationStartedAtMillis);
        return elapsed % ANIMATION_LENGTH_MILLIS;
    }

    public static float getAnimationTimeSeconds(AbstractClientPlayer player) {
        long millis = getAnimationTimeMillis(player);
        // Keeps the -1 sentinel; otherwise 4000 ms becomes 4.0 seconds.
        return millis < 0L ? -1.0F : millis / 1000.0F;
    }

    /**
     * The player must be alive, standing on the ground and not busy with any action, and must hold
     * TRUE_EXCALIBUR in the main hand.
     */
    private static boolean canAnimate(AbstractClientPlayer player) {
        return player.isAlive()
                && !player.isSpectator()
                && player.onGround()
                && !player.isPassenger()
                && !player.isSleeping()
                && !player.isFallFlying()
                && !player.isSwimming()
                && player.getPose() == Pose.STANDING
                && !player.swinging
                && !player.isUsingItem()
                && player.hurtTime <= 0
                && player.getMainHandItem().is(TenaddexItems.TRUE_EXCALIBUR.get());
    }

    /**
     * The trigger is stopped and the payload set to false only when the animation was active.
     * Capturing the position here makes the current spot the new baseline for hasMoved.
     */
    private static void reset(AbstractClientPlayer player, IdleState state) {
        if (state.active) {
            ANIMATABLE.stopTriggeredAnim(player, CONTROLLER_NAME, TRIGGER_NAME);
            if (player == Minecraft.getInstance().player) {
                ArthurAfkRequestPayload.send(false);
            }
        }

        state.idleStartedAtMillis = 0L;
        state.animationStartedAtMillis = 0L;
        state.active = false;
        state.capture(player);
    }

    /**
     * The result is cached until onAddLayers clears modelChecked.
     */
    private static boolean hasModelResource() {
        if (!modelChecked) {
            modelAvailable = Minecraft.getInstance().getResourceManager().getResource(MODEL_RESOURCE).isPresent();
            modelChecked = true;
        }
        return modelAvailable;
    }

    @Override
    public ResourceLocation getTextureLocation(ArthurAfkAnimatable animatable) {
        // 默认部件（武器）使用固定贴图，玩家部件在 renderRecursively 中切换成玩家皮肤。
        return WEAPON_TEXTURE_RESOURCE;
    }

    /**
     * Each bone gets its own render type and buffer from bufferSource, which replaces the buffer
     * passed in, so skin and weapon bones can use different textures within one model.
     */
    @Override
    public void renderRecursively(
            PoseStack poseStack,
            ArthurAfkAnimatable animatable,
            GeoBone bone,
            RenderType renderType,
            MultiBufferSource bufferSource,
            VertexConsumer buffer,
            boolean isReRender,
            float partialTick,
            int packedLight,
            int packedOverlay,
            int renderColor
    ) {
        AbstractClientPlayer player = getCurrentEntity();
        // With no current entity, every bone falls back to the weapon texture.
        if (player == null || !PLAYER_BONES.contains(bone.getName())) {
            RenderType weaponRenderType = RenderType.entityCutoutNoCull(WEAPON_TEXTURE_RESOURCE);
            super.renderRecursively(
                    poseStack,
                    animatable,
                    bone,
                    weaponRenderType,
                    bufferSource,
                    bufferSource.getBuffer(weaponRenderType),
                    isReRender,
                    partialTick,
                    packedLight,
                    packedOverlay,
                    renderColor
            );
            return;
        }

        PlayerModelPart outerPart = OUTER_LAYER_PARTS.get(bone.getName());
        // Returning here also skips that bone's children, because descending into children happens
        // inside super.renderRecursively.
        if (outerPart != null && !player.isModelPartShown(outerPart)) {
            return;
        }

        // 玩家骨骼改用该玩家自身的皮肤纹理渲染。
        ResourceLocation playerTexture = player.getSkin().texture();
        RenderType playerRenderType = RenderType.entityCutoutNoCull(playerTexture);
        super.renderRecursively(
                poseStack,
                animatable,
                bone,
                playerRenderType,
                bufferSource,
                bufferSource.getBuffer(playerRenderType),
                isReRender,
                partialTick,
                packedLight,
                packedOverlay,
                renderColor
        );
    }

    /**
     * Per-player data for the tick scan: the last captured position, idle and animation start
     * times (zero when unset), the stamp of the last scan that saw the player, and whether the
     * animation is running.
     */
    private static final class IdleState {
        private double x;
        private double y;
        private double z;
        private long idleStartedAtMillis;
        private long animationStartedAtMillis;
        private int lastScan;
        private boolean active;

        private IdleState(AbstractClientPlayer player) {
            this.capture(player);
        }

        /**
         * Strictly greater than the epsilon, so movement exactly at the threshold still counts as
         * standing still.
         */
        private boolean hasMoved(AbstractClientPlayer player) {
            double dx = player.getX() - this.x;
            double dy = player.getY() - this.y;
            double dz = player.getZ() - this.z;
            return dx * dx + dy * dy + dz * dz > MOVEMENT_EPSILON_SQR;
        }

        private void capture(AbstractClientPlayer player) {
            this.x = player.getX();
            this.y = player.getY();
            this.z = player.getZ();
        }
    }

    /**
     * GeckoLib animatable that stands in for the player entity type, and is shared by every
     * replaced player.
     */
    public static final class ArthurAfkAnimatable implements GeoReplacedEntity {
        private static final RawAnimation AFK_ANIMATION = RawAnimation.begin().thenLoop(ANIMATION_NAME);
        private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

        private ArthurAfkAnimatable() {
            SingletonGeoAnimatable.registerSyncedAnimatable(this);
        }

        @Override
        public EntityType<?> getReplacingEntityType() {
            return EntityType.PLAYER;
        }

        @Override
        public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
            // Zero transition ticks, and the predicate always returns STOP, so nothing plays until
            // the trigger fires; thenLoop keeps the animation repeating until stopTriggeredAnim is
            // called in reset.
            controllers.add(new AnimationController<>(this, CONTROLLER_NAME, 0, state -> PlayState.STOP)
                    .triggerableAnim(TRIGGER_NAME, AFK_ANIMATION));
        }

        @Override
        public AnimatableInstanceCache getAnimatableInstanceCache() {
            return this.cache;
        }
    }

    /**
     * Supplies fixed geometry, texture and animation locations whatever the animatable; the
     * texture is overridden per bone in renderRecursively.
     */
    private static final class ArthurAfkModel extends GeoModel<ArthurAfkAnimatable> {
        @Override
        public ResourceLocation getModelResource(ArthurAfkAnimatable animatable) {
            return MODEL_RESOURCE;
        }

        @Override
        public ResourceLocation getTextureResource(ArthurAfkAnimatable animatable) {
            return WEAPON_TEXTURE_RESOURCE;
        }

        @Override
        public ResourceLocation getAnimationResource(ArthurAfkAnimatable animatable) {
            return ANIMATION_RESOURCE;
        }
    }
}
