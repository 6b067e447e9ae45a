/*
 * Plays a timed visual effect around an entity on the client, started and stopped by network
 * payloads keyed by UUID. handle stores or drops a State in a shared concurrent map and calls
 * init, which registers the tick and render listeners once. Each client tick ages every state,
 * copies the entity's position while it is loaded, and removes states well after the effect ends.
 * At the after-particles stage each state is drawn at the entity's interpolated mid-body: a dark
 * layer first, then a gold layer whose phases fade in and out over overlapping age windows, all
 * built from coloured triangles.
 */
package com.github.prinevo.moreskills.client.vfx;

import com.github.prinevo.moreskills.net.msg.PhainonAcquirementVfxPayload;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;

/**
 * Client-side renderer for {@link PhainonAcquirementVfxPayload}.
 *
 * <p>The effect runs for 152 ticks and is drawn as plain triangle vertex emission.</p>
 */
public final class PhainonAcquirementVfxClient {
  /**
   * Keyed by UUID, so a second start for the same UUID replaces the old state and restarts its age
   * at zero. It is written by handle and iterated by both listeners; a concurrent map's iterators
   * do not throw if it changes during a loop.
   */
  private static final Map<UUID, State> ACTIVE = new ConcurrentHashMap<>();
  /**
   * Age in ticks at which the final fade reaches zero. States are kept 8 more ticks and removed
   * once age exceeds 160.
   */
  private static final int DURATION = 152;
  /**
   * Plain static flag with no locking. It stops init from registering the listeners twice, which
   * would age every state twice per tick and draw it twice.
   */
  private static boolean initialized;

  private PhainonAcquirementVfxClient() {}

  /**
   * A start payload creates a fresh State. A stop payload removes it at once, with no fade-out.
   */
  public static void handle(PhainonAcquirementVfxPayload payload) {
    init();
    if (payload.start()) {
      ACTIVE.put(payload.uuid(), new State(payload.entityId(), payload.uuid()));
    } else {
      ACTIVE.remove(payload.uuid());
    }
  }

  public static void init() {
    if (initialized) return;
    initialized = true;
    NeoForge.EVENT_BUS.addListener(PhainonAcquirementVfxClient::clientTick);
    NeoForge.EVENT_BUS.addListener(PhainonAcquirementVfxClient::renderLevel);
  }

  private static void clientTick(ClientTickEvent.Post event) {
    Minecraft minecraft = Minecraft.getInstance();
    // With no level loaded every effect is dropped, so none carries over into the next world.
    if (minecraft.level == null) { ACTIVE.clear(); return; }
    Iterator<State> iterator = ACTIVE.values().iterator();
    while (iterator.hasNext()) {
      State state = iterator.next();
      // Age advances even when the entity cannot be found, so an effect whose entity is never
      // loaded still times out.
      state.age++;
      Entity entity = minecraft.level.getEntity(state.entityId);
      if (entity != null) {
        state.x = entity.getX();
        state.y = entity.getY();
        state.z = entity.getZ();
        // Height is clamped to at least 1 because it scales all geometry, so small hitboxes still
        // get a visible effect.
        state.height = Math.max(1.0f, entity.getBbHeight());
        state.valid = true;
      }
      // Example: at age 161 the state is removed. Between 152 and 160 it is still drawn, but every
      // alpha is zero.
      if (state.age > DURATION + 8) iterator.remove();
    }
  }

  private static void renderLevel(RenderLevelStageEvent event) {
    // The event fires once per render stage, so drawing is limited to one stage to avoid repeating
    // it each frame.
    if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || ACTIVE.isEmpty()) return;
    Minecraft minecraft = Minecraft.getInstance();
    if (minecraft.level == null) return;
    Camera camera = minecraft.gameRenderer.getMainCamera();
    Vec3 cam = camera.getPosition();
    // The fraction between ticks is used both to interpolate the entity position and to give the
    // animation a fractional age.
    float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
    PoseStack poses = event.getPoseStack();
    MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
    RenderType voidType = PhainonVfxRenderTypes.awakeningVoid();
    RenderType goldType = PhainonVfxRenderTypes.awakeningGold();

    for (State state : ACTIVE.values()) {
      Entity entity = minecraft.level.getEntity(state.entityId);
      // Uses the last cached position when the entity is not loaded. A state never matched to an
      // entity (valid false) is skipped rather than drawn at the origin.
      double x = state.x, y = state.y, z = state.z; float height = state.height;
      if (entity != null) {
        x = Mth.lerp(partial, entity.xOld, entity.getX());
        y = Mth.lerp(partial, entity.yOld, entity.getY());
        z = Mth.lerp(partial, entity.zOld, entity.getZ());
        height = Math.max(1.0f, entity.getBbHeight());
        // Writing the drawn position back means that if the entity unloads, the effect stays where
        // it was last drawn.
        state.x = x; state.y = y; state.z = z; state.height = height; state.valid = true;
      } else if (!state.valid) {
        continue;
      }
      float age = state.age + partial;
      poses.pushPose();
      // The origin sits at 0.53 of the body height above the entity's feet, expressed relative to
      // the camera position.
      poses.translate(x - cam.x, y + height * 0.53 - cam.y, z - cam.z);
      // One matrix is shared by both layers, so the dark and gold geometry use the same origin.
      Matrix4f matrix = poses.last().pose();
      renderVoid(buffers.getBuffer(voidType), matrix, age, height, state.seed);
      buffers.endBatch(voidType);
      // Gold is emitted only after the dark batch has been flushed, so it is drawn over it.
      renderGold(buffers.getBuffer(goldType), matrix, age, height, state.seed);
      buffers.endBatch(goldType);
      poses.popPose();
    }
    // Each render type's batch is flushed by endBatch inside the loop.
  }

  /**
   * Dark layer, near-black in colour. Side plates grow over ages 78–108 and wings over 103–136,
   * then everything fades out over 145–152.
   */
  private static void renderVoid(VertexConsumer out, Matrix4f m, float age, float scale, long seed) {
    float armor = smooth(range(age, 78, 108));
    float wings = smooth(range(age, 103, 136));
    float fade = 1.0f - smooth(range(age, 145, 152));
    if (armor > 0) {
      float a = armor * fade;
      blade(out, m, -0.55f * scale, 0.20f * scale, 0.0f, -1.70f * scale, 2.20f * scale, -0.15f * scale, 0.28f * scale, 0.01f, 0.0f, 0.0f, 0.86f * a);
      blade(out, m,  0.55f * scale, 0.20f * scale, 0.0f,  1.70f * scale, 2.20f * scale, -0.15f * scale, 0.28f * scale, 0.01f, 0.0f, 0.0f, 0.86f * a);
    }
    if (wings > 0) {
      // Wing span grows from 2.5 to 10 times the body scale. For a height of 1.8 at full growth
      // that is 18 blocks.
      float reach = scale * (2.5f + wings * 7.5f);
      float a = wings * fade;
      for (int side = -1; side <= 1; side += 2) {
        for (int i = 0; i < 7; i++) {
          // f runs 0 to 1 across the seven feathers. The first feather's tip is highest (1.1 + 2.8
          // = 3.9 × scale), the sine bulges the middle ones, and later feathers sweep further back
          // in z.
          float f = i / 6.0f;
          float rootX = side * scale * (0.35f + f * 0.16f);
          float rootY = scale * (0.45f + f * 0.30f);
          float tipX = side * reach * (0.56f + f * 0.46f);
          float tipY = scale * (1.10f + (1.0f - f) * 2.8f + Mth.sin(f * Mth.PI) * 1.20f);
          float tipZ = scale * (-0.60f - f * 1.90f);
          blade(out, m, rootX, rootY, 0.0f, tipX, tipY, tipZ, scale * (0.24f + 0.18f * (1.0f - f)), 0.01f, 0.0f, 0.0f, a * (0.92f - f * 0.22f));
        }
      }
    }
  }

  /**
   * Gold layer, made of six overlapping phases. Each phase weight is a rising smoothstep times a
   * falling one, so it fades in, holds, then fades out.
   */
  private static void renderGold(VertexConsumer out, Matrix4f m, float age, float scale, long seed) {
    float fade = 1.0f - smooth(range(age, 145, 152));
    // Example: at age 17, range gives 0.5 and smooth gives 0.5. The falling factor stays 1 until
    // age 52, so invoke is 0.5.
    float invoke = smooth(range(age, 0, 34)) * (1.0f - smooth(range(age, 52, 67)));
    float ignition = smooth(range(age, 34, 55)) * (1.0f - smooth(range(age, 76, 88)));
    float rupture = smooth(range(age, 56, 70)) * (1.0f - smooth(range(age, 91, 101)));
    float sun = smooth(range(age, 70, 88)) * (1.0f - smooth(range(age, 112, 124)));
    // form has no falling term. It only disappears through the final fade applied below.
    float form = smooth(range(age, 88, 112));
    // The final fade is applied here, so the stars drawn with this weight fade out too.
    float wings = smooth(range(age, 111, 139)) * fade;

    if (invoke > 0) {
      ring(out, m, 0, scale * 0.9f, 0, scale * (1.2f + invoke * 1.4f), 48, age * 0.015f, 1.0f, 0.72f, 0.12f, invoke * 0.72f);
      rays(out, m, scale, age, 20, scale * 6.0f, invoke * 0.72f, seed);
    }
    if (ignition > 0) {
      // XORing the seed with different constants gives each ray burst its own layout while staying
      // fixed for a given UUID.
      rays(out, m, scale, age * 1.7f, 34, scale * 10.0f, ignition, seed ^ 0x91A7L);
      ring(out, m, 0, scale * 0.4f, 0, scale * (2.0f + ignition * 4.5f), 64, -age * 0.028f, 1.0f, 0.42f, 0.02f, ignition * 0.88f);
    }
    if (rupture > 0) {
      shards(out, m, scale, age, rupture, seed);
      rays(out, m, scale, age * 2.3f, 54, scale * 15.0f, rupture * 0.95f, seed ^ 0x7F31L);
    }
    if (sun > 0) {
      float radius = scale * (0.45f + sun * 1.25f);
      // The sun sphere sits 1.1 × scale behind the origin in z, with its ring lying flat around
      // it.
      sphere(out, m, 0, scale * 1.0f, -scale * 1.1f, radius, 12, 20, 1.0f, 0.48f, 0.03f, sun * 0.78f);
      ring(out, m, 0, scale * 1.0f, -scale * 1.1f, radius * 1.65f, 56, age * 0.04f, 1.0f, 0.78f, 0.20f, sun * 0.82f);
    }
    if (form > 0) {
      float a = form * fade;
      crown(out, m, scale, age, a);
      armorEdges(out, m, scale, a);
    }
    if (wings > 0) {
      float reach = scale * (3.0f + wings * 8.5f);
      for (int side = -1; side <= 1; side += 2) {
        for (int i = 0; i < 7; i++) {
          float f = i / 6.0f;
          float rootX = side * scale * (0.35f + f * 0.18f);
          float rootY = scale * (0.50f + f * 0.30f);
          float tipX = side * reach * (0.58f + f * 0.48f);
          float tipY = scale * (1.20f + (1.0f - f) * 3.0f + Mth.sin(f * Mth.PI) * 1.4f);
          float tipZ = scale * (-0.55f - f * 2.0f);
          blade(out, m, rootX, rootY, 0.02f, tipX, tipY, tipZ, scale * (0.075f + 0.055f * (1.0f - f)), 1.0f, 0.52f, 0.035f, wings * (0.98f - f * 0.18f));
        }
      }
      stars(out, m, scale, age, wings, seed);
    }
  }

  /**
   * Four thin gold blades: two splay outward along the sides, and two meet at a point 2.55 × scale
   * above the origin.
   */
  private static void armorEdges(VertexConsumer out, Matrix4f m, float s, float a) {
    blade(out, m, -0.42f * s, 0.0f, 0, -0.78f * s, 1.75f * s, 0, 0.07f * s, 1, 0.5f, 0.03f, 0.82f * a);
    blade(out, m,  0.42f * s, 0.0f, 0,  0.78f * s, 1.75f * s, 0, 0.07f * s, 1, 0.5f, 0.03f, 0.82f * a);
    blade(out, m, -0.18f * s, 1.50f * s, 0,  0.0f, 2.55f * s, 0, 0.06f * s, 1, 0.75f, 0.16f, a);
    blade(out, m,  0.18f * s, 1.50f * s, 0,  0.0f, 2.55f * s, 0, 0.06f * s, 1, 0.75f, 0.16f, a);
  }

  /**
   * Nine blades start on a circle of radius 0.46 × scale at crown height and point outward to 2.2
   * times that radius. Odd-numbered spikes rise 0.35 × scale higher, and the whole crown turns
   * 0.008 radians per tick.
   */
  private static void crown(VertexConsumer out, Matrix4f m, float s, float age, float a) {
    for (int i = 0; i < 9; i++) {
      float ang = i * Mth.TWO_PI / 9.0f + age * 0.008f;
      float x = Mth.cos(ang) * s * 0.46f;
      float z = Mth.sin(ang) * s * 0.46f;
      blade(out, m, x, 1.65f * s, z, x * 2.2f, (2.55f + (i % 2) * 0.35f) * s, z * 2.2f, 0.055f * s, 1, 0.72f, 0.10f, a * 0.9f);
    }
  }

  /**
   * Each of the 18 stars takes four hash values from seed + i*31 + k. Only its angle changes with
   * age, at one of three drift speeds, so stars orbit without changing radius or height.
   */
  private static void stars(VertexConsumer out, Matrix4f m, float s, float age, float a, long seed) {
    for (int i = 0; i < 18; i++) {
      float h = hash(seed + i * 31L);
      float ang = h * Mth.TWO_PI + age * (0.002f + (i % 3) * 0.001f);
      float r = s * (3.0f + hash(seed + i * 31L + 1L) * 8.0f);
      float x = Mth.cos(ang) * r;
      float y = s * (-0.2f + hash(seed + i * 31L + 2L) * 5.8f);
      float z = Mth.sin(ang) * r;
      float q = s * (0.08f + hash(seed + i * 31L + 3L) * 0.16f);
      quadDiamond(out, m, x, y, z, q, 1, 0.78f, 0.20f, a * 0.85f);
    }
  }

  /**
   * Radius is multiplied by the phase weight a, so the 44 shards fly outward as the rupture phase
   * rises and fall back in as it fades.
   */
  private static void shards(VertexConsumer out, Matrix4f m, float s, float age, float a, long seed) {
    for (int i = 0; i < 44; i++) {
      float ang = hash(seed + i * 17L) * Mth.TWO_PI;
      float lift = hash(seed + i * 17L + 1L);
      float r = s * (1.0f + hash(seed + i * 17L + 2L) * 7.0f) * a;
      float x = Mth.cos(ang) * r;
      float z = Mth.sin(ang) * r;
      float y = s * (lift * 2.0f - 0.35f) * (0.5f + a * 1.5f);
      float q = s * (0.06f + hash(seed + i * 17L + 3L) * 0.28f);
      triangle(out, m, x - q, y, z, x + q, y + q * 2.5f, z + q, x + q * 0.4f, y - q * 1.5f, z - q, 1, 0.35f, 0.01f, a * 0.80f);
    }
  }

  /**
   * Rays are spaced evenly around the circle, then drift with age at four slightly different
   * speeds. Each ray starts at a quarter of its tip height, so it tilts instead of lying flat.
   */
  private static void rays(VertexConsumer out, Matrix4f m, float s, float age, int count, float max, float alpha, long seed) {
    for (int i = 0; i < count; i++) {
      float ang = i * Mth.TWO_PI / count + age * (0.003f + (i % 4) * 0.0007f);
      float len = max * (0.32f + hash(seed + i * 19L) * 0.68f);
      float y = s * (-0.4f + hash(seed + i * 19L + 1L) * 3.4f);
      float x = Mth.cos(ang) * len;
      float z = Mth.sin(ang) * len;
      blade(out, m, 0, y * 0.25f, 0, x, y, z, s * (0.025f + hash(seed + i * 19L + 2L) * 0.07f), 1, 0.55f, 0.04f, alpha * (0.35f + hash(seed + i * 19L + 3L) * 0.65f));
    }
  }

  /**
   * Draws a horizontal band at height cy made of quads around a circle. Its half-width is 2.5% of
   * the radius with a floor of 0.025; for example, radius 2 gives 0.05.
   */
  private static void ring(VertexConsumer out, Matrix4f m, float cx, float cy, float cz, float radius, int segments, float rotation, float r, float g, float b, float a) {
    float width = Math.max(0.025f, radius * 0.025f);
    for (int i = 0; i < segments; i++) {
      float a0 = rotation + i * Mth.TWO_PI / segments;
      float a1 = rotation + (i + 1) * Mth.TWO_PI / segments;
      float x0 = cx + Mth.cos(a0) * radius; float z0 = cz + Mth.sin(a0) * radius;
      float x1 = cx + Mth.cos(a1) * radius; float z1 = cz + Mth.sin(a1) * radius;
      quad(out, m, x0, cy - width, z0, x1, cy - width, z1, x1, cy + width, z1, x0, cy + width, z0, r, g, b, a);
    }
  }

  /**
   * Latitude runs from -π/2 to π/2 and longitude around the full circle, with two triangles per
   * cell. A 12 × 20 grid gives 480 triangles.
   */
  private static void sphere(VertexConsumer out, Matrix4f m, float cx, float cy, float cz, float radius, int rings, int slices, float r, float g, float b, float a) {
    for (int iy = 0; iy < rings; iy++) {
      float v0 = -Mth.HALF_PI + Mth.PI * iy / rings;
      float v1 = -Mth.HALF_PI + Mth.PI * (iy + 1) / rings;
      for (int ix = 0; ix < slices; ix++) {
        float u0 = Mth.TWO_PI * ix / slices;
        float u1 = Mth.TWO_PI * (ix + 1) / slices;
        float x00 = cx + Mth.cos(v0) * Mth.cos(u0) * radius, y00 = cy + Mth.sin(v0) * radius, z00 = cz + Mth.cos(v0) * Mth.sin(u0) * radius;
        float x01 = cx + Mth.cos(v0) * Mth.cos(u1) * radius, y01 = y00, z01 = cz + Mth.cos(v0) * Mth.sin(u1) * radius;
        float x10 = cx + Mth.cos(v1) * Mth.cos(u0) * radius, y10 = cy + Mth.sin(v1) * radius, z10 = cz + Mth.cos(v1) * Mth.sin(u0) * radius;
        float x11 = cx + Mth.cos(v1) * Mth.cos(u1) * radius, y11 = y10, z11 = cz + Mth.cos(v1) * Mth.sin(u1) * radius;
        triangle(out, m, x00, y00, z00, x10, y10, z10, x11, y11, z11, r, g, b, a);
        triangle(out, m, x00, y00, z00, x11, y11, z11, x01, y01, z01, r, g, b, a);
      }
    }
  }

  /**
   * Draws a tapered blade from a to b. Its root width is offset perpendicular to the direction in
   * the xz plane.
   */
  private static void blade(VertexConsumer out, Matrix4f m, float ax, float ay, float az,
                            float bx, float by, float bz, float width, float r, float g, float b, float a) {
    float dx = bx - ax, dy = by - ay, dz = bz - az;
    float len = Mth.sqrt(dx * dx + dy * dy + dz * dz);
    // Near-zero length would divide by zero when normalizing, so such blades are skipped.
    if (len < 0.0001f) return;
    // For a purely vertical blade sx and sz are zero, so the first triangle is flat. Only the
    // second triangle, raised by width × 1.8, gives it thickness.
    float sx = -dz / len * width;
    float sz = dx / len * width;
    triangle(out, m, ax - sx, ay, az - sz, ax + sx, ay, az + sz, bx, by, bz, r, g, b, a);
    // This second triangle adds a ridge above the root at 72% alpha, so the blade shows from more
    // viewing angles.
    triangle(out, m, ax - sx, ay, az - sz, bx, by, bz, ax, ay + width * 1.8f, az, r, g, b, a * 0.72f);
  }

  private static void quadDiamond(VertexConsumer out, Matrix4f m, float x, float y, float z, float q, float r, float g, float b, float a) {
    // The diamond lies in the xy plane and is 4q tall and 2q wide.
    triangle(out, m, x, y + q * 2, z, x - q, y, z, x, y - q * 2, z, r, g, b, a);
    triangle(out, m, x, y + q * 2, z, x, y - q * 2, z, x + q, y, z, r, g, b, a);
  }

  private static void quad(VertexConsumer out, Matrix4f m, float x0, float y0, float z0, float x1, float y1, float z1,
                           float x2, float y2, float z2, float x3, float y3, float z3, float r, float g, float b, float a) {
    triangle(out, m, x0, y0, z0, x1, y1, z1, x2, y2, z2, r, g, b, a);
    triangle(out, m, x0, y0, z0, x2, y2, z2, x3, y3, z3, r, g, b, a);
  }

  private static void triangle(VertexConsumer out, Matrix4f m, float ax, float ay, float az,
                               float bx, float by, float bz, float cx, float cy, float cz, float r, float g, float b, float a) {
    out.addVertex(m, ax, ay, az).setColor(r, g, b, a);
    out.addVertex(m, bx, by, bz).setColor(r, g, b, a);
    out.addVertex(m, cx, cy, cz).setColor(r, g, b, a);
  }

  /**
   * Maps x linearly from [a, b] onto [0, 1] and clamps it. Every caller passes b > a. Example:
   * range(90, 78, 108) = 0.4.
   */
  private static float range(float x, float a, float b) { return Mth.clamp((x - a) / (b - a), 0.0f, 1.0f); }
  /**
   * Smoothstep easing for inputs in [0, 1]: 0.4 becomes 0.352, and 0 and 1 stay fixed.
   */
  private static float smooth(float x) { return x * x * (3.0f - 2.0f * x); }
  /**
   * Mixes the bits deterministically, so the same seed and index give the same layout every frame.
   * The top 24 bits are divided by 2^24 − 1, giving a value between 0 and 1 inclusive.
   */
  private static float hash(long x) {
    x ^= x >>> 33; x *= 0xff51afd7ed558ccdL; x ^= x >>> 33; x *= 0xc4ceb9fe1a85ec53L; x ^= x >>> 33;
    return ((x >>> 40) & 0xFFFFFF) / 16777215.0f;
  }

  private static final class State {
    /**
     * The seed XORs the two UUID halves, so each effect instance gets its own ray, shard and star
     * layout. height defaults to 1.8 and valid stays false until an entity has been seen.
     */
    final int entityId; final UUID uuid; final long seed; int age; boolean valid; double x,y,z; float height=1.8f;
    State(int entityId, UUID uuid) { this.entityId=entityId; this.uuid=uuid; this.seed=uuid.getMostSignificantBits() ^ uuid.getLeastSignificantBits(); }
  }
}
