/*
 * Holds one active effect on the client: the payload it renders, its lifetime in ticks, and
 * per-effect scratch data. Age and remaining time are measured against RonovaGfx.now and divided
 * by 20 to give seconds. The owner is looked up by id on each call. When the entity isn't loaded,
 * owner falls back to the payload's origin and its origin-to-target direction.
 */
package com.github.prinevo.moreskills.client.fx.ronova;

import com.github.prinevo.moreskills.net.msg.RonovaFinalityVfxPayload;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class RonovaVisual {

  /** Payload this visual renders. */
  public RonovaFinalityVfxPayload fx;

  public final long born;
  /**
   * until is not final, unlike born, so remaining time can change after construction.
   */
  public long until;

  public float lastFront;

  /** Per-visual CPU surfaces, keyed by id. */
  public final Map<Long, Object> surfaces = new LinkedHashMap<>();

  /** Per-effect scratch object. */
  public Object state;

  public RonovaVisual(RonovaFinalityVfxPayload fx, long born, long until) {
    this.fx = fx;
    this.born = born;
    this.until = until;
  }

  public float age() {
    return (float) (RonovaGfx.now - born) / 20f;
  }

  public float left() {
    return (float) (until - RonovaGfx.now) / 20f;
  }

  public float length() {
    // Held to at least 0.05 s, so a visual whose until is at or before born still reports a
    // positive length.
    return Math.max(0.05f, (until - born) / 20f);
  }

  public Entity owner() {
    ClientLevel level = Minecraft.getInstance().level;
    return level == null ? null : level.getEntity(fx.ownerId());
  }

  public Vec3 ownerPos() {
    Entity e = owner();
    return e == null ? fx.origin() : RonovaGfx.pos(e);
  }

  public Vec3 ownerLook() {
    Entity e = owner();
    Vec3 v = e == null ? fx.target().subtract(fx.origin()) : RonovaGfx.look(e);
    // Falls back to +Z when the direction is near zero, for example when the target equals the
    // origin.
    return v.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : v.normalize();
  }

  public long seed() {
    return fx.seed();
  }
}
