/*
 * Replaces a player's normal rendering with a looping GeckoLib animation once that player has
 * stood still for five seconds holding a KeyOfSealingItem in the main hand. onClientTick scans
 * every player each tick and keeps one IdleState per UUID in the shared STATES map. It uses those
 * states to trigger or stop the animation on the single shared animatable. onRenderPlayer cancels
 * vanilla rendering for active players and draws them through the renderer built in onAddLayers;
 * until that runs, renderer is null and nothing is replaced. Bones of the player figure get the
 * player's skin, and all other bones get the weapon texture.
 */
package com.github.prinevo.moreskills.client.renderer;

import com.github.prinevo.moreskills.client.fx.MichaelAfkStarsVfxClient;
import com.github.prinevo.moreskills.item.KeyOfSealingItem;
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

public final class MichaelAfkAnimationRenderer extends GeoReplacedEntityRenderer<AbstractClientPlayer, MichaelAfkAnimationRenderer.MichaelAfkAnimatable> {
   /**
    * The idle threshold; onClientTick compares against the literal 5000L rather than this field.
    */
   private static final long IDLE_MILLIS_REQUIRED = 5000L;
   /**
    * A squared distance, so any move longer than 0.001 blocks counts as movement; hasMoved uses
    * the literal.
    */
   private static final double MOVEMENT_EPSILON_SQR = 1.0E-6;
   /**
    * getAnimationTimeMillis wraps elapsed time by this length. For example, 40000 ms after the
    * start it reports 40000 - 32458 = 7542 ms.
    */
   public static final long ANIMATION_LENGTH_MILLIS = 32458L;
   public static final float ANIMATION_LENGTH_SECONDS = 32.458F;
   private static final String CONTROLLER_NAME = "michael_afk_controller";
   private static final String TRIGGER_NAME = "michael_afk";
   private static final String ANIMATION_NAME = "idleanimation";
   private static final ResourceLocation MODEL_RESOURCE = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "geo/michael_afk.geo.json");
   private static final ResourceLocation ANIMATION_RESOURCE = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "animations/michael_afk.animation.json");
   private static final ResourceLocation WEAPON_TEXTURE_RESOURCE = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "textures/entity/commissionkeyanimationtexture.png");
   /**
    * Bones listed here are textured with the player's skin; every other bone uses the weapon
    * texture.
    */
   private static final Set<String> PLAYER_BONES = Set.of("player_root", "bone", "bone2", "bone3", "bone4", "bone5", "bone6", "left_pants_outer", "right_pants_outer", "left_sleeve_outer", "right_sleeve_outer", "jacket_outer", "hat_outer");
   /**
    * Outer-layer bones are hidden when the player's skin-part settings turn off the matching part.
    */
   private static final Map<String, PlayerModelPart> OUTER_LAYER_PARTS = Map.of("left_pants_outer", PlayerModelPart.LEFT_PANTS_LEG, "right_pants_outer", PlayerModelPart.RIGHT_PANTS_LEG, "left_sleeve_outer", PlayerModelPart.LEFT_SLEEVE, "right_sleeve_outer", PlayerModelPart.RIGHT_SLEEVE, "jacket_outer", PlayerModelPart.JACKET, "hat_outer", PlayerModelPart.HAT);
   /**
    * One animatable serves every player; each call to triggerAnim or stopTriggeredAnim takes the
    * player, which selects whose animation changes.
    */
   private static final MichaelAfkAnimatable ANIMATABLE = new MichaelAfkAnimatable();
   private static final Map<UUID, IdleState> STATES = new HashMap();
   private static MichaelAfkAnimationRenderer renderer;
   /**
    * Bumped once per tick and stamped on each state seen, so states from earlier scans can be
    * swept out.
    */
   private static int scanId;
   /**
    * Caches whether the model resource exists; onAddLayers clears it so the check runs again.
    */
   private static boolean modelChecked;
   private static boolean modelAvailable;

   private MichaelAfkAnimationRenderer(EntityRendererProvider.Context context) {
      super(context, new MichaelAfkModel(), ANIMATABLE);
      this.shadowRadius = 0.5F;
   }

   /**
    * Builds the renderer from the layer event context, starts the star effects, and forces a fresh
    * model-resource check.
    */
   public static void onAddLayers(EntityRenderersEvent.AddLayers event) {
      renderer = new MichaelAfkAnimationRenderer(event.getContext());
      MichaelAfkStarsVfxClient.init();
      modelChecked = false;
   }

   public static void onClientTick(ClientTickEvent.Post event) {
      Minecraft minecraft = Minecraft.getInstance();
      // With no level loaded, every tracked state is dropped and the scan counter starts again.
      if (minecraft.level == null) {
         STATES.clear();
         scanId = 0;
      } else {
         long now = Util.getMillis();
         int currentScan = ++scanId;

         for(AbstractClientPlayer player : minecraft.level.players()) {
            // A new state captures the current position, so hasMoved returns false on a player's
            // first tick.
            IdleState state = STATES.computeIfAbsent(player.getUUID(), (id) -> new IdleState(player));
            state.lastScan = currentScan;
            // Any failed condition or any movement clears the idle timers; reset also stores the
            // new position.
            if (!canAnimate(player) || state.hasMoved(player)) {
               reset(player, state);
            } else {
               // The position is recorded every idle tick, so movement is measured from the
               // previous tick, not from the start of idling.
               state.capture(player);
               // Zero means not idling, so the first idle tick stamps the start time.
               if (state.idleStartedAtMillis == 0L) {
                  state.idleStartedAtMillis = now;
               }

               // If idling starts at 1000 ms, the check first passes at 6000 ms. After that,
               // active stays true until reset, so the animation is triggered only once.
               if (!state.active && now - state.idleStartedAtMillis >= 5000L) {
                  state.active = true;
                  state.animationStartedAtMillis = now;
                  ANIMATABLE.triggerAnim(player, "michael_afk_controller", "michael_afk");
               }
            }
         }

         // Drop states of players that were not seen in this scan
         STATES.entrySet().removeIf((entry) -> entry.getValue().lastScan != currentScan);
      }
   }

   /**
    * Vanilla rendering is cancelled only when the model file exists; otherwise the player is drawn
    * normally even while active.
    */
   public static void onRenderPlayer(RenderPlayerEvent.Pre event) {
      if (renderer != null && event.getEntity() instanceof AbstractClientPlayer player) {
         IdleState state = STATES.get(player.getUUID());
         if (state != null && state.active) {
            if (hasModelResource()) {
               event.setCanceled(true);
               renderer.render(player, player.getYRot(), event.getPartialTick(), event.getPoseStack(), event.getMultiBufferSource(), event.getPackedLight());
            }
         }
      }
   }

   public static boolean isAfkAnimationActive(AbstractClientPlayer player) {
      if (player == null) {
         return false;
      } else {
         IdleState state = STATES.get(player.getUUID());
         return state != null && state.active;
      }
   }

   /**
    * Returns the position within the current loop, or -1 when no animation is active. Math.max
    * keeps the value at zero if the clock reads earlier than the start time.
    */
   public static long getAnimationTimeMillis(AbstractClientPlayer player) {
      if (player == null) {
         return -1L;
      } else {
         IdleState state = STATES.get(player.getUUID());
         if (state != null && state.active && state.animationStartedAtMillis != 0L) {
            long elapsed = Math.max(0L, Util.getMillis() - state.animationStartedAtMillis);
            return elapsed % 32458L;
         } else {
            return -1L;
         }
      }
   }

   public static float getAnimationTimeSeconds(AbstractClientPlayer player) {
      long millis = getAnimationTimeMillis(player);
      // -1 passes through as -1.0F; for example, 7542 ms becomes 7.542 seconds.
      return millis < 0L ? -1.0F : (float)millis / 1000.0F;
   }

   private static boolean canAnimate(AbstractClientPlayer player) {
      // Every condition must hold: alive, not spectating, standing on the ground, not riding,
      // sleeping, gliding or swimming, in the standing pose, not swinging or using an item, not in
      // hurt time, and holding a KeyOfSealingItem in the main hand.
      return player.isAlive() && !player.isSpectator() && player.onGround() && !player.isPassenger() && !player.isSleeping() && !player.isFallFlying() && !player.isSwimming() && player.getPose() == Pose.STANDING && !player.swinging && !player.isUsingItem() && player.hurtTime <= 0 && player.getMainHandItem().getItem() instanceof KeyOfSealingItem;
   }

   private static void reset(AbstractClientPlayer player, IdleState state) {
      // Only an active state has a triggered animation to stop.
      if (state.active) {
         ANIMATABLE.stopTriggeredAnim(player, "michael_afk_controller", "michael_afk");
      }

      state.idleStartedAtMillis = 0L;
      state.animationStartedAtMillis = 0L;
      state.active = false;
      state.capture(player);
   }

   private static boolean hasModelResource() {
      if (!modelChecked) {
         // Checked once and cached until onAddLayers clears modelChecked.
         modelAvailable = Minecraft.getInstance().getResourceManager().getResource(MODEL_RESOURCE).isPresent();
         modelChecked = true;
      }

      return modelAvailable;
   }

   @Override
   public ResourceLocation getTextureLocation(MichaelAfkAnimatable animatable) {
      return WEAPON_TEXTURE_RESOURCE;
   }

   @Override
   public void renderRecursively(PoseStack poseStack, MichaelAfkAnimatable animatable, GeoBone bone, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int renderColor) {
      // The replaced entity currently being drawn; player bones need its skin and skin-part
      // settings.
      AbstractClientPlayer player = (AbstractClientPlayer)this.getCurrentEntity();
      if (player != null && PLAYER_BONES.contains(bone.getName())) {
         PlayerModelPart outerPart = OUTER_LAYER_PARTS.get(bone.getName());
         if (outerPart != null && !player.isModelPartShown(outerPart)) {
            // Returning here skips this bone and its children too, because the super call is what
            // recurses into child bones.
            return;
         }

         ResourceLocation playerTexture = player.getSkin().texture();
         RenderType playerRenderType = RenderType.entityCutoutNoCull(playerTexture);
         // The render type and buffer are swapped for each bone. Each child bone comes back
         // through this method and is checked again by its own name.
         super.renderRecursively(poseStack, animatable, bone, playerRenderType, bufferSource, bufferSource.getBuffer(playerRenderType), isReRender, partialTick, packedLight, packedOverlay, renderColor);
      } else {
         RenderType weaponRenderType = RenderType.entityCutoutNoCull(WEAPON_TEXTURE_RESOURCE);
         super.renderRecursively(poseStack, animatable, bone, weaponRenderType, bufferSource, bufferSource.getBuffer(weaponRenderType), isReRender, partialTick, packedLight, packedOverlay, renderColor);
      }
   }

   /**
    * Points the model, texture and animation lookups at fixed resource locations.
    */
   private static final class MichaelAfkModel extends GeoModel<MichaelAfkAnimatable> {
      @Override
      public ResourceLocation getModelResource(MichaelAfkAnimatable animatable) {
         return MODEL_RESOURCE;
      }

      @Override
      public ResourceLocation getTextureResource(MichaelAfkAnimatable animatable) {
         return WEAPON_TEXTURE_RESOURCE;
      }

      @Override
      public ResourceLocation getAnimationResource(MichaelAfkAnimatable animatable) {
         return ANIMATION_RESOURCE;
      }
   }

   public static final class MichaelAfkAnimatable implements GeoReplacedEntity {
      private static final RawAnimation AFK_ANIMATION;
      private final AnimatableInstanceCache cache;

      private MichaelAfkAnimatable() {
         this.cache = GeckoLibUtil.createInstanceCache(this);
         // Registering the animatable as synced lets triggerAnim address the animation state of
         // one particular player.
         SingletonGeoAnimatable.registerSyncedAnimatable(this);
      }

      public EntityType<?> getReplacingEntityType() {
         return EntityType.PLAYER;
      }

      public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
         // The default handler returns STOP, so nothing plays until the trigger fires; the
         // transition length is zero ticks.
         controllers.add(new AnimationController<>(this, "michael_afk_controller", 0, (state) -> PlayState.STOP).triggerableAnim("michael_afk", AFK_ANIMATION));
      }

      public AnimatableInstanceCache getAnimatableInstanceCache() {
         return this.cache;
      }

      static {
         // The animation loops until stopTriggeredAnim is called from reset.
         AFK_ANIMATION = RawAnimation.begin().thenLoop("idleanimation");
      }
   }

   /**
    * Holds one player's last seen position, idle timing, and the scan number when it was last
    * seen.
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

      private boolean hasMoved(AbstractClientPlayer player) {
         double dx = player.getX() - this.x;
         double dy = player.getY() - this.y;
         double dz = player.getZ() - this.z;
         // A move of 0.002 blocks along x gives 0.000004, which is above 0.000001, so it counts as
         // movement.
         return dx * dx + dy * dy + dz * dz > 1.0E-6;
      }

      private void capture(AbstractClientPlayer player) {
         this.x = player.getX();
         this.y = player.getY();
         this.z = player.getZ();
      }
   }
}
