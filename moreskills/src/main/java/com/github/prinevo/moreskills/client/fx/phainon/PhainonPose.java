/*
 * Replaces a player's vanilla render with a GeckoLib model for as long as one of their move
 * animations is active. start records an expiry time in ACTIVE and triggers the named animation on
 * the single shared animatable. onRenderPlayer checks ACTIVE every frame and, for listed players,
 * cancels the vanilla draw and draws through the one renderer built in onAddLayers. stop and
 * onClientTick remove entries and stop the triggered animation. Until onAddLayers has run,
 * renderer is null and players always render normally, even when ACTIVE holds entries.
 */
package com.github.prinevo.moreskills.client.fx.phainon;

import com.github.prinevo.moreskills.client.fx.ClientVfxGate;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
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
import software.bernie.geckolib.renderer.layer.BlockAndItemGeoLayer;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Full-body animation for Phainon moves. While a move animation is active for a player, the vanilla
 * player render is replaced by a GeckoLib model ({@code phainon_player.geo.json}) driven by the
 * triggers in {@code animations/phainon_player.animation.json}.
 */
public final class PhainonPose extends GeoReplacedEntityRenderer<AbstractClientPlayer, PhainonPose.Animatable> {
    private static final String NAMESPACE = "tensuramoreskills";
    /**
     * Controller name shared by registerControllers, triggerAnim and stopTriggeredAnim; all three
     * must use the same string or triggers reach no controller.
     */
    private static final String CONTROLLER = "phainon";

    private static final ResourceLocation MODEL =
            ResourceLocation.fromNamespaceAndPath(NAMESPACE, "geo/phainon_player.geo.json");
    private static final ResourceLocation ANIMATIONS =
            ResourceLocation.fromNamespaceAndPath(NAMESPACE, "animations/phainon_player.animation.json");

    /** Used when no player is being rendered. Otherwise the player's own skin is used. */
    private static final ResourceLocation FALLBACK =
            ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png");

    /** The detached {@code *_outer} overlay bones mapped to the {@link PlayerModelPart} that shows them. */
    private static final Map<String, PlayerModelPart> OUTER = Map.of(
            "hat_outer", PlayerModelPart.HAT,
            "jacket_outer", PlayerModelPart.JACKET,
            "left_sleeve_outer", PlayerModelPart.LEFT_SLEEVE,
            "right_sleeve_outer", PlayerModelPart.RIGHT_SLEEVE,
            "left_pants_outer", PlayerModelPart.LEFT_PANTS_LEG,
            "right_pants_outer", PlayerModelPart.RIGHT_PANTS_LEG);

    /**
     * Animation name and play length in seconds per effect kind. The animations hold their last
     * frame, so each one is stopped once its length has run out.
     */
    private static final String[] NAMES = new String[20];
    /**
     * Both arrays are indexed by effect kind, and slots that set never fills stay null and 0,
     * which start rejects. Kinds 0 and 3 both play "transform" but with different lengths, and
     * kind 6 runs 2.5 * 2 = 5 seconds.
     */
    private static final float[] LENGTHS = new float[20];

    static {
        set(3, "transform", 6.7599993f);
        set(0, "transform", 8.58f);
        set(13, "era_nova", 4.8f);
        set(5, "lunge", 2.6f);
        set(6, "guard", 2.5f * 2f);
        set(7, "cleave", 4.5f);
        set(9, "meteor_call", 2.6f);
        set(10, "meteor_hurl", 5.6f);
        set(12, "fall", 8.6f);
        set(2, "forge", 1.8f);
    }

    /**
     * Writes both arrays at the same index, so a name and its length are always paired; a kind
     * outside 0..19 would throw during class initialisation.
     */
    private static void set(int kind, String name, float seconds) {
        NAMES[kind] = name;
        LENGTHS[kind] = seconds;
    }

    /**
     * One animatable serves every player; the player passed to triggerAnim or stopTriggeredAnim
     * selects whose animation state changes.
     */
    private static final Animatable ANIMATABLE = new Animatable();

    /** player id -> expiry time, so an animation ends even if its stop packet is lost. */
    private static final Map<Integer, Long> ACTIVE = new HashMap<>();

    /**
     * Stays null until the first AddLayers event, and each later event replaces it with a new
     * instance.
     */
    private static PhainonPose renderer;

    private PhainonPose(EntityRendererProvider.Context ctx) {
        super(ctx, new Model(), ANIMATABLE);
        this.shadowRadius = 0.5F;

        // Draw the main-hand item on the model's right_item bone.
        this.addRenderLayer(new BlockAndItemGeoLayer<>(this) {
            @Override
            protected ItemStack getStackForBone(GeoBone bone, Animatable stub) {
                AbstractClientPlayer p = PhainonPose.this.getCurrentEntity();
                // Only the right_item bone gets a stack; every other bone, and any draw with no
                // current player, gets null.
                return p != null && bone.getName().equals("right_item") ? p.getMainHandItem() : null;
            }

            @Override
            protected ItemDisplayContext getTransformTypeForStack(GeoBone bone, ItemStack stack, Animatable stub) {
                return ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
            }

            @Override
            protected void renderStackForBone(com.mojang.blaze3d.vertex.PoseStack poseStack, GeoBone bone,
                                              ItemStack stack, Animatable stub, net.minecraft.client.renderer.MultiBufferSource bufferSource,
                                              float partialTick, int packedLight, int packedOverlay) {
                // Turns the item -90 degrees about X before the library's normal item draw, so
                // changing this changes which way the held item points on the bone.
                poseStack.mulPose(Axis.XP.rotationDegrees(-90f));
                super.renderStackForBone(poseStack, bone, stack, stub, bufferSource, partialTick,
                        packedLight, packedOverlay);
            }
        });
    }

    public static void onAddLayers(EntityRenderersEvent.AddLayers event) {
        renderer = new PhainonPose(event.getContext());
    }

    /**
     * Start (or restart) the animation for {@code kind} on player {@code owner}. A packet arriving
     * late trims the play time to what is left; a move with 100 ms or less left is dropped.
     */
    static void start(int owner, int kind, int age) {
        // Unknown kinds, kinds with no animation, and a closed "phainon" gate are ignored before
        // any state changes.
        if (kind < 0 || kind >= NAMES.length || NAMES[kind] == null || !ClientVfxGate.allowed("phainon")) return;
        ClientLevel world = Minecraft.getInstance().level;
        if (world == null || !(world.getEntity(owner) instanceof AbstractClientPlayer player)) return;
        // age counts ticks at 50 ms each. For lunge (2.6 s) with age 40, this gives 2600 - 2000 =
        // 600 ms left; with age 50 only 100 ms remain, so the move is dropped.
        long leftMs = (long) (LENGTHS[kind] * 1000f) - (long) age * 50L;
        if (leftMs <= 100L) return;
        // A restart overwrites the previous expiry, so the newest packet decides when the pose
        // ends.
        ACTIVE.put(owner, Util.getMillis() + leftMs);
        ANIMATABLE.triggerAnim(player, CONTROLLER, NAMES[kind]);
    }

    /** Stop player {@code owner}'s animation so the vanilla player renders again. */
    static void stop(int owner) {
        // A second stop, or a stop for a player who never started, does nothing; if the entity is
        // already gone, the entry is still removed without calling stopTriggeredAnim.
        if (ACTIVE.remove(owner) == null) return;
        ClientLevel world = Minecraft.getInstance().level;
        if (world != null && world.getEntity(owner) instanceof AbstractClientPlayer player) {
            ANIMATABLE.stopTriggeredAnim(player, CONTROLLER, null);
        }
    }

    /** Expire animations that ran out or whose player is gone. */
    public static void onClientTick(ClientTickEvent.Post event) {
        // Skips the level lookup and clock read on ticks where nothing is animating.
        if (ACTIVE.isEmpty()) return;
        ClientLevel world = Minecraft.getInstance().level;
        long now = Util.getMillis();
        ACTIVE.entrySet().removeIf(e -> {
            // An entry ends when its time has passed, when there is no level, or when the level no
            // longer has that entity. With no level, every entry is dropped without stopping its
            // animation.
            boolean expired = e.getValue() <= now || world == null || world.getEntity(e.getKey()) == null;
            if (expired && world != null
                    && world.getEntity(e.getKey()) instanceof AbstractClientPlayer p) {
                ANIMATABLE.stopTriggeredAnim(p, CONTROLLER, null);
            }
            return expired;
        });
    }

    /**
     * Draw an animating player with the model instead of vanilla, cancelling the vanilla draw. A
     * player without an active animation is left untouched.
     */
    public static void onRenderPlayer(RenderPlayerEvent.Pre event) {
        if (renderer == null || !(event.getEntity() instanceof AbstractClientPlayer player)) return;
        // Players without an entry keep the vanilla render untouched.
        if (!ACTIVE.containsKey(player.getId())) return;

        // The cancel comes before the custom draw, so the player is never drawn twice in one
        // frame; the entity's yaw is passed as the render yaw.
        event.setCanceled(true);
        renderer.render(player, player.getYRot(), event.getPartialTick(),
                event.getPoseStack(), event.getMultiBufferSource(), event.getPackedLight());
    }

    @Override
    public ResourceLocation getTextureLocation(Animatable stub) {
        AbstractClientPlayer p = getCurrentEntity();
        // Uses the current player's own skin, falling back to the default texture only when no
        // player is set.
        return p != null ? p.getSkin().texture() : FALLBACK;
    }

    @Override
    public void renderRecursively(PoseStack poseStack, Animatable stub, GeoBone bone,
                                  RenderType renderType, MultiBufferSource bufferSource,
                                  VertexConsumer buffer, boolean isReRendering, float partialTick,
                                  int packedLight, int packedOverlay, int colour) {
        AbstractClientPlayer player = getCurrentEntity();
        PlayerModelPart part = OUTER.get(bone.getName());
        // Hidden flags live on the shared model's bones and persist between draws, so each outer
        // bone is set explicitly every time. A layer hidden for one player must be shown again for
        // the next one.
        if (player != null && part != null && !player.isModelPartShown(part)) {
            // Hide the outer skin layers the player has turned off.
            bone.setHidden(true);
        } else if (part != null) {
            bone.setHidden(false);
        }

        // Every bone is drawn with a translucent type built from the current skin. A fresh buffer
        // is fetched unless GeckoLib is re-rendering, in which case the buffer it passed in is
        // reused.
        RenderType skin = RenderType.entityTranslucent(getTextureLocation(stub));
        super.renderRecursively(poseStack, stub, bone, skin, bufferSource,
                isReRendering ? buffer : bufferSource.getBuffer(skin), isReRendering,
                partialTick, packedLight, packedOverlay, colour);
    }

    public static final class Animatable implements GeoReplacedEntity {
        private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

        private Animatable() {
            // Runs once, since ANIMATABLE is the only instance and the constructor is private.
            SingletonGeoAnimatable.registerSyncedAnimatable(this);
        }

        @Override
        public EntityType<?> getReplacingEntityType() {
            return EntityType.PLAYER;
        }

        @Override
        public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
            // Moves only play when triggered; otherwise the controller stays stopped.
            AnimationController<Animatable> controller =
                    new AnimationController<Animatable>(this, CONTROLLER, 3, state -> PlayState.STOP);
            // This list must contain every name in NAMES for start to be able to trigger it.
            for (String name : new String[]{"transform", "lunge", "guard",
                    "cleave", "meteor_call", "meteor_hurl", "fall", "era_nova", "forge"}) {
                // thenPlayAndHold freezes on the last frame, which is why ACTIVE's expiry, not the
                // animation itself, ends the pose.
                controller.triggerableAnim(name, RawAnimation.begin().thenPlayAndHold(name));
            }
            registrar.add(controller);
        }

        @Override
        public AnimatableInstanceCache getAnimatableInstanceCache() {
            return cache;
        }
    }

    private static final class Model extends GeoModel<Animatable> {
        @Override
        public ResourceLocation getModelResource(Animatable stub) {
            return MODEL;
        }

        @Override
        public ResourceLocation getTextureResource(Animatable stub) {
            // Only the fallback is known here; getTextureLocation on the renderer swaps in the
            // player's skin.
            return FALLBACK;
        }

        @Override
        public ResourceLocation getAnimationResource(Animatable stub) {
            return ANIMATIONS;
        }
    }
}
