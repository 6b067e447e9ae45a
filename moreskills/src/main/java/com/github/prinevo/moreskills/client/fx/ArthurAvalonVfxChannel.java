/*
 * Draws short-lived translucent spell effects on the client. Each channel has one Style and one
 * RGB colour, and keeps a list of timed casts built from network payloads. init hooks render onto
 * the event bus. spawn appends casts, limited by the gate and capped at 32. On the AFTER_PARTICLES
 * stage, render sets additive blending, moves into camera-relative space, lets draw choose a style
 * builder for each cast, and uploads one batch of quads. Every builder ends in quad, through beam
 * or horizontalRing, and casts whose progress reaches 1 are dropped while rendering.
 */
package com.github.prinevo.moreskills.client.fx;

import com.github.prinevo.moreskills.net.msg.ArthurAvalonVfxData;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;

public final class ArthurAvalonVfxChannel {

  /**
   * Checked through ClientVfxGate in both spawn and render, so a blocked id neither records new
   * casts nor draws or expires the ones already stored.
   */
  private final String id;
  private final Style style;

  /**
   * Colour components passed straight to setColor for the tinted geometry; several styles also mix
   * in fixed near-white highlights.
   */
  private final int red;
  private final int green;
  private final int blue;

  /**
   * Kept in spawn order, oldest first: spawn appends at the end and render removes expired entries
   * in place.
   */
  private final List<Cast> casts = new ArrayList<>();

  /**
   * Guards against registering render twice, which would draw every cast twice per frame.
   */
  private boolean initialized;

  public ArthurAvalonVfxChannel(String id, Style style, int red, int green, int blue) {
    this.id = id;
    this.style = style;

    this.red = red;
    this.green = green;
    this.blue = blue;
  }

  public void init() {
    if (initialized) {
      return;
    }

    initialized = true;
    NeoForge.EVENT_BUS.addListener(this::render);
  }

  public void spawn(ArthurAvalonVfxData payload) {
    if (!ClientVfxGate.allowed(id)) {
      return;
    }

    // The timestamp uses the same millisecond clock as render, so Cast.progress can compare the
    // two directly.
    casts.add(new Cast(payload, Util.getMillis()));

    // Keep only the most recent casts.
    while (casts.size() > 32) {
      // Index 0 is the oldest because casts are only appended, so the 33rd cast evicts the first.
      casts.remove(0);
    }
  }

  private void render(RenderLevelStageEvent event) {
    if (!ClientVfxGate.allowed(id)) {
      return;
    }

    // The listener receives every stage event, and only this stage draws, so the effects land
    // after particles.
    if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
      return;
    }

    Minecraft minecraft = Minecraft.getInstance();

    if (minecraft.level == null || casts.isEmpty()) {
      return;
    }

    long now = Util.getMillis();
    Vec3 camera = event.getCamera().getPosition();

    PoseStack poseStack = event.getPoseStack();

    // Additive blending (SRC_ALPHA, ONE) makes overlapping effects brighten. Culling is off so the
    // flat quads show from both sides, and depth writes are off so translucent layers do not hide
    // each other. All of these are restored after drawing.
    RenderSystem.enableBlend();
    RenderSystem.disableCull();
    RenderSystem.depthMask(false);
    RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
    RenderSystem.setShader(GameRenderer::getPositionColorShader);

    poseStack.pushPose();
    // Vertices are given in world coordinates, so shifting by the negative camera position makes
    // them camera-relative for the shader.
    poseStack.translate(-camera.x, -camera.y, -camera.z);

    Matrix4f matrix = poseStack.last().pose();

    BufferBuilder buffer =
        Tesselator.getInstance()
            .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);

    // buildOrThrow fails on a buffer with no vertices, so the upload is skipped unless some cast
    // actually added geometry.
    boolean wrote = false;

    Iterator<Cast> iterator = casts.iterator();

    while (iterator.hasNext()) {
      Cast cast = iterator.next();

      float progress = cast.progress(now);

      // Expiry happens only here, so stored casts age by wall clock but are removed only when a
      // frame is rendered.
      if (progress >= 1.0F) {
        iterator.remove();
        continue;
      }

      wrote |= draw(buffer, matrix, cast.payload, progress, now);
    }

    if (wrote) {
      BufferUploader.drawWithShader(buffer.buildOrThrow());
    }

    poseStack.popPose();

    RenderSystem.depthMask(true);
    RenderSystem.enableCull();
    RenderSystem.disableBlend();
    RenderSystem.defaultBlendFunc();
  }

  private boolean draw(
      BufferBuilder buffer, Matrix4f matrix, ArthurAvalonVfxData payload, float progress, long now) {
    Vec3 start = new Vec3(payload.x(), payload.y(), payload.z());
    Vec3 end = new Vec3(payload.x2(), payload.y2(), payload.z2());

    // Fades in over the first 20% of the lifetime and out over the last 25%: progress 0.1 gives
    // min(0.5, 3.6) = 0.5, and progress 0.9 gives min(4.5, 0.4) = 0.4.
    float fade = Mth.clamp(Math.min(progress * 5.0F, (1.0F - progress) * 4.0F), 0.0F, 1.0F);
    // The pulse swings between 0.44 and 1.0, and the seed offsets its phase so that casts started
    // together do not flicker in step. Clock and seed are wrapped first so the float phase keeps
    // its precision.
    float pulse = 0.72F + 0.28F * Mth.sin((now % 3_600_000L) * 0.012F + payload.seed() % 6283L * 0.001F);
    // For example, fade 0.5 and pulse 1.0 give alpha 127; the clamp keeps the result in the 0..255
    // colour range.
    int alpha = Mth.clamp((int) (255.0F * fade * pulse), 0, 255);
    // A floor of 0.6 keeps tiny or zero payload radii visible.
    float radius = Math.max(0.6F, payload.radius());

    // Every builder returns true, so any live cast sets wrote in render.
    return switch (style) {
      case BEAM -> beam(buffer, matrix, start, end, radius, red, green, blue, alpha);

      case COLUMN -> column(buffer, matrix, start, end, radius, red, green, blue, alpha, progress);

      case RING -> rings(buffer, matrix, start, radius, red, green, blue, alpha, progress, payload.variant());

      case AURA -> aura(buffer, matrix, start, radius, red, green, blue, alpha, progress);

      case CROSS -> cross(buffer, matrix, start, end, radius, red, green, blue, alpha, progress);

      case DOMAIN -> domain(buffer, matrix, start, radius, red, green, blue, alpha, progress);

      case PRISON -> prison(buffer, matrix, start, radius, red, green, blue, alpha, progress);

      case RAIN -> rain(buffer, matrix, start, end, radius, red, green, blue, alpha, payload.seed(), progress);

      case KNIGHTS -> knights(buffer, matrix, start, radius, red, green, blue, alpha, progress);

      case REVERSE -> reverse(buffer, matrix, start, radius, red, green, blue, alpha, progress);

      case SEVER -> sever(buffer, matrix, start, radius, red, green, blue, alpha, progress);
    };
  }

  /**
   * Draws two crossed quads along start to end, one in the channel colour and one warm white, so
   * the beam reads as solid from most viewing angles; each quad is 2 * radius wide.
   */
  private static boolean beam(
      BufferBuilder buffer,
      Matrix4f matrix,
      Vec3 start,
      Vec3 end,
      float radius,
      int r,
      int g,
      int b,
      int a) {
    Vec3 direction = end.subtract(start);

    // A zero-length segment falls back to pointing straight up so the frame below can still be
    // built.
    if (direction.lengthSqr() < 1.0E-6) {
      direction = new Vec3(0.0, 1.0, 0.0);
    }

    direction = direction.normalize();

    // A vertical direction makes this cross product zero, so the x axis stands in as the side
    // vector.
    Vec3 side = direction.cross(new Vec3(0.0, 1.0, 0.0));

    if (side.lengthSqr() < 1.0E-6) {
      side = new Vec3(1.0, 0.0, 0.0);
    }

    side = side.normalize().scale(radius);
    // up is perpendicular to both direction and side, which gives the second quad its crossed
    // orientation.
    Vec3 up = direction.cross(side).normalize().scale(radius);

    quad(buffer, matrix, start.add(side), end.add(side), end.subtract(side), start.subtract(side), r, g, b, a);

    // The white quad is 35 alpha brighter than the tinted one, capped at 255.
    quad(
        buffer,
        matrix,
        start.add(up),
        end.add(up),
        end.subtract(up),
        start.subtract(up),
        255,
        255,
        235,
        Math.min(255, a + 35));

    return true;
  }

  private static boolean column(
      BufferBuilder buffer,
      Matrix4f matrix,
      Vec3 start,
      Vec3 end,
      float radius,
      int r,
      int g,
      int b,
      int a,
      float progress) {
    // Orders the endpoints by height so the base rings always sit at the lower end.
    Vec3 bottom = end.y < start.y ? end : start;
    Vec3 top = end.y < start.y ? start : end;

    // Segments shorter than 2 blocks become a rising vertical column: progress 0 gives 0.2 * 120 =
    // 24 blocks, progress 0.2 gives 72, and from progress 1/3 onward it is the full 120.
    if (top.subtract(bottom).lengthSqr() < 4.0) {
      top = bottom.add(0.0, 120.0 * Mth.clamp(progress * 3.0F, 0.2F, 1.0F), 0.0);
    }

    beam(buffer, matrix, bottom, top, radius, r, g, b, a);
    // Variant 1 yields four base rings, 2.3 times wider than the beam.
    rings(buffer, matrix, bottom, radius * 2.3F, r, g, b, a, progress, 1);

    return true;
  }

  private static boolean rings(
      BufferBuilder buffer,
      Matrix4f matrix,
      Vec3 center,
      float radius,
      int r,
      int g,
      int b,
      int a,
      float progress,
      int variant) {
    // floorMod keeps the count between 3 and 6 even for negative variants; variant -1 gives 3 + 3
    // = 6.
    int count = 3 + Math.floorMod(variant, 4);

    for (int ring = 0; ring < count; ring++) {
      // Each ring grows from 25% to the full radius, with higher rings delayed by 0.08. At
      // progress 0.5, ring 0 is at clamp(0.9), giving 0.925 * radius.
      float ringRadius = radius * (0.25F + 0.75F * Mth.clamp(progress * 1.8F - ring * 0.08F, 0.0F, 1.0F));
      float width = Math.max(0.08F, radius * 0.025F);

      // Rings are stacked 0.24 blocks apart.
      horizontalRing(buffer, matrix, center.add(0.0, ring * 0.24, 0.0), ringRadius, width, r, g, b, a);
    }

    return true;
  }

  private static boolean aura(
      BufferBuilder buffer,
      Matrix4f matrix,
      Vec3 center,
      float radius,
      int r,
      int g,
      int b,
      int a,
      float progress) {
    for (int y = 0; y < 7; y++) {
      // p cycles upward through seven slots and wraps, and progress * 4 moves each ring four slots
      // over the lifetime.
      float p = ((y + progress * 4.0F) % 7.0F) / 7.0F;
      // The sine makes the rings narrowest (35% of radius) at the bottom and top of the cycle and
      // widest in the middle; alpha then drops to half toward the top.
      float ringRadius = radius * (0.35F + 0.65F * Mth.sin(p * (float) Math.PI));

      horizontalRing(
          buffer,
          matrix,
          center.add(0.0, p * radius * 1.4F, 0.0),
          ringRadius,
          Math.max(0.05F, radius * 0.018F),
          r,
          g,
          b,
          (int) (a * (1.0F - p * 0.5F)));
    }

    return true;
  }

  private static boolean cross(
      BufferBuilder buffer,
      Matrix4f matrix,
      Vec3 start,
      Vec3 end,
      float radius,
      int r,
      int g,
      int b,
      int a,
      float progress) {
    // The mark sits 82% of the way from start to end. Its bars grow from 0.8 to 2.2 times the
    // radius.
    Vec3 center = start.lerp(end, 0.82);
    Vec3 direction = end.subtract(start).normalize();

    Vec3 side = direction.cross(new Vec3(0.0, 1.0, 0.0));

    if (side.lengthSqr() < 1.0E-6) {
      side = new Vec3(1.0, 0.0, 0.0);
    }

    side = side.normalize();

    double length = radius * (0.8 + progress * 1.4);

    beam(
        buffer,
        matrix,
        center.subtract(side.scale(length)),
        center.add(side.scale(length)),
        Math.max(0.18F, radius * 0.08F),
        r,
        g,
        b,
        a);

    // Adding world up to the horizontal side tilts the second bar diagonally, forming the cross
    // together with the first bar.
    Vec3 diagonal = side.add(0.0, 1.0, 0.0).normalize();

    beam(
        buffer,
        matrix,
        center.subtract(diagonal.scale(length)),
        center.add(diagonal.scale(length)),
        Math.max(0.18F, radius * 0.08F),
        255,
        255,
        245,
        a);

    // A thin half-alpha beam joins the full segment to the cross.
    beam(buffer, matrix, start, end, Math.max(0.12F, radius * 0.03F), r, g, b, a / 2);

    return true;
  }

  private static boolean domain(
      BufferBuilder buffer,
      Matrix4f matrix,
      Vec3 center,
      float radius,
      int r,
      int g,
      int b,
      int a,
      float progress) {
    // The dome reaches full size at progress 0.4 and starts from no less than 8% of the radius.
    float scale = radius * Mth.clamp(progress * 2.5F, 0.08F, 1.0F);

    for (int y = -4; y <= 4; y++) {
      float latitude = y / 4.0F;
      // Nine latitude rings trace a sphere, each with radius scale * sqrt(1 - lat^2). At y = ±4
      // the radius is 0, so the ring shrinks to a small disc of its width.
      float rr = scale * Mth.sqrt(Math.max(0.0F, 1.0F - latitude * latitude));

      horizontalRing(
          buffer,
          matrix,
          center.add(0.0, latitude * scale, 0.0),
          rr,
          Math.max(0.08F, radius * 0.012F),
          r,
          g,
          b,
          a / 2);
    }

    // The brighter equator ring outlines the dome's edge.
    horizontalRing(buffer, matrix, center, scale, Math.max(0.12F, radius * 0.02F), 255, 255, 240, a);

    return true;
  }

  private static boolean prison(
      BufferBuilder buffer,
      Matrix4f matrix,
      Vec3 center,
      float radius,
      int r,
      int g,
      int b,
      int a,
      float progress) {
    int pillars = 12;
    // The pillar circle grows from 20% of the radius to full by progress 0.5.
    float current = radius * Mth.clamp(progress * 2.0F, 0.2F, 1.0F);

    for (int i = 0; i < pillars; i++) {
      double angle = Math.PI * 2.0 * i / pillars;

      // Pillars start 2 blocks below the center and rise 1.6 times the radius.
      Vec3 bottom =
          center.add(
              Math.cos(angle) * current,
              -2.0,
              Math.sin(angle) * current);

      Vec3 top = bottom.add(0.0, radius * 1.6, 0.0);

      beam(buffer, matrix, bottom, top, Math.max(0.08F, radius * 0.018F), r, g, b, a);
    }

    // Variant 3 gives six rings that follow the pillar circle.
    rings(buffer, matrix, center, current, r, g, b, a, progress, 3);

    return true;
  }

  private static boolean rain(
      BufferBuilder buffer,
      Matrix4f matrix,
      Vec3 start,
      Vec3 end,
      float radius,
      int r,
      int g,
      int b,
      int a,
      long seed,
      float progress) {
    // Only the end point is used as the impact center.
    Vec3 center = end;
    int lines = 14;

    for (int i = 0; i < lines; i++) {
      double angle = Math.PI * 2.0 * hash(seed, i);
      // The square root spreads the streaks evenly over the disc's area rather than bunching them
      // at the center. Offsets of 30 keep each hash stream separate, since there are only 14
      // indices.
      double distance = radius * Math.sqrt(hash(seed, i + 30));

      Vec3 bottom =
          center.add(
              Math.cos(angle) * distance,
              0.0,
              Math.sin(angle) * distance);

      // Tops lean up to 3 blocks sideways and stand 1.8 to 2.8 times the radius above the ground.
      Vec3 top =
          bottom.add(
              (hash(seed, i + 60) - 0.5) * 6.0,
              radius * (1.8 + hash(seed, i + 90)),
              (hash(seed, i + 120) - 0.5) * 6.0);

      // Every third streak (i = 0, 3, 6, ...) is drawn near white instead of in the channel
      // colour.
      beam(buffer, matrix, top, bottom, Math.max(0.05F, radius * 0.008F), i % 3 == 0 ? 255 : r, i % 3 == 0 ? 255 : g, i % 3 == 0 ? 245 : b, a);
    }

    return true;
  }

  private static boolean knights(
      BufferBuilder buffer,
      Matrix4f matrix,
      Vec3 center,
      float radius,
      int r,
      int g,
      int b,
      int a,
      float progress) {
    for (int i = 0; i < 12; i++) {
      // Twelve posts on a circle at 0.55 times the radius rotate by 0.8 radians over the lifetime.
      // Each post is topped by a small ring.
      double angle = Math.PI * 2.0 * i / 12.0 + progress * 0.8;

      Vec3 point =
          center.add(
              Math.cos(angle) * radius * 0.55,
              0.25,
              Math.sin(angle) * radius * 0.55);

      beam(buffer, matrix, point, point.add(0.0, radius * 0.9, 0.0), Math.max(0.08F, radius * 0.015F), r, g, b, a);
      horizontalRing(buffer, matrix, point.add(0.0, radius * 0.9, 0.0), radius * 0.08F, radius * 0.015F, 255, 255, 240, a);
    }

    return true;
  }

  private static boolean reverse(
      BufferBuilder buffer,
      Matrix4f matrix,
      Vec3 center,
      float radius,
      int r,
      int g,
      int b,
      int a,
      float progress) {
    for (int i = 0; i < 5; i++) {
      // Five concentric rings run from 0.22 to 0.82 times the radius, stepping 0.25 blocks upward
      // and alternating between channel colour and near white.
      float rr = radius * (0.22F + i * 0.15F);

      horizontalRing(
          buffer,
          matrix,
          center.add(0.0, i * 0.25, 0.0),
          rr,
          Math.max(0.08F, radius * 0.015F),
          i % 2 == 0 ? r : 255,
          i % 2 == 0 ? g : 255,
          i % 2 == 0 ? b : 245,
          a);
    }

    return true;
  }

  private static boolean sever(
      BufferBuilder buffer,
      Matrix4f matrix,
      Vec3 center,
      float radius,
      int r,
      int g,
      int b,
      int a,
      float progress) {
    for (int i = 0; i < 9; i++) {
      // Nine slashes each run from a low point on the circle to the point opposite and higher up,
      // and the set turns 1.6 radians over the lifetime.
      double angle = Math.PI * 2.0 * i / 9.0 + progress * 1.6;

      Vec3 first =
          center.add(
              Math.cos(angle) * radius,
              -radius * 0.45,
              Math.sin(angle) * radius);

      Vec3 second =
          center.add(
              -Math.cos(angle) * radius,
              radius * 0.85,
              -Math.sin(angle) * radius);

      beam(buffer, matrix, first, second, Math.max(0.06F, radius * 0.012F), r, g, b, a);
    }

    return true;
  }

  private static void horizontalRing(
      BufferBuilder buffer,
      Matrix4f matrix,
      Vec3 center,
      float radius,
      float width,
      int r,
      int g,
      int b,
      int a) {
    // A flat ring in the xz-plane made of 64 quad segments; the inner edge is clamped at 0, so a
    // width larger than the radius fills it into a disc.
    int segments = 64;

    for (int i = 0; i < segments; i++) {
      double a1 = Math.PI * 2.0 * i / segments;
      double a2 = Math.PI * 2.0 * (i + 1) / segments;

      Vec3 outer1 = center.add(Math.cos(a1) * (radius + width), 0.0, Math.sin(a1) * (radius + width));
      Vec3 outer2 = center.add(Math.cos(a2) * (radius + width), 0.0, Math.sin(a2) * (radius + width));

      Vec3 inner2 =
          center.add(
              Math.cos(a2) * Math.max(0.0F, radius - width),
              0.0,
              Math.sin(a2) * Math.max(0.0F, radius - width));

      Vec3 inner1 =
          center.add(
              Math.cos(a1) * Math.max(0.0F, radius - width),
              0.0,
              Math.sin(a1) * Math.max(0.0F, radius - width));

      // The corners are passed around the segment's outline so the four vertices form one face in
      // QUADS mode.
      quad(buffer, matrix, outer1, outer2, inner2, inner1, r, g, b, a);
    }
  }

  private static void quad(
      BufferBuilder buffer,
      Matrix4f matrix,
      Vec3 a,
      Vec3 b,
      Vec3 c,
      Vec3 d,
      int r,
      int g,
      int bl,
      int alpha) {
    // The matrix carries the camera translation applied in render.
    buffer.addVertex(matrix, (float) a.x, (float) a.y, (float) a.z).setColor(r, g, bl, alpha);
    buffer.addVertex(matrix, (float) b.x, (float) b.y, (float) b.z).setColor(r, g, bl, alpha);
    buffer.addVertex(matrix, (float) c.x, (float) c.y, (float) c.z).setColor(r, g, bl, alpha);
    buffer.addVertex(matrix, (float) d.x, (float) d.y, (float) d.z).setColor(r, g, bl, alpha);
  }

  // Deterministic pseudo-random value in [0, 1) derived from the seed and index.
  private static double hash(long seed, int index) {
    // The index is spread by a large odd multiplier, and the shifts and multiplies that follow mix
    // the bits.
    long value = seed + index * -7046029254386353131L;
    value ^= value >>> 30;
    value *= -4658895280553007687L;
    value ^= value >>> 27;
    value *= -7723592293110705685L;
    value ^= value >>> 31;
    // Keeps the top 53 bits; scaling by 2^-53 maps them exactly onto [0, 1).
    return (value >>> 11) * 0x1.0p-53;
  }

  /**
   * Each value selects one builder in draw.
   */
  public enum Style {
    BEAM,
    COLUMN,
    RING,
    AURA,
    CROSS,
    DOMAIN,
    PRISON,
    RAIN,
    KNIGHTS,
    REVERSE,
    SEVER
  }

  /**
   * Pairs a payload with its spawn time in milliseconds.
   */
  private record Cast(ArthurAvalonVfxData payload, long created) {

    private float progress(long now) {
      // Converts ticks at 50 ms each, so a 20-tick cast is 0.5 done after 500 ms; durations of 0
      // or less count as one tick. The result is not clamped and can pass 1 before render removes
      // the cast.
      return (now - created) / (Math.max(1, payload.durationTicks()) * 50.0F);
    }
  }
}
