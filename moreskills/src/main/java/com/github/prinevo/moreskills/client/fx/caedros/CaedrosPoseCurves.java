/*
 * Turns a pose id, a variant and a local time into joint rotations and whole-body channel values
 * on a reusable Frame, using nothing but float math. moves sends each pose to its own keyed
 * routine and then layers the seeded shock jab on top. witness, formSwitch and idle are separate
 * entry points that write into the same Frame. Almost every value comes from curve, which
 * interpolates (time, value) key pairs, with ease, jit and spike adding smoothing, jitter and
 * occasional bumps. Absolute joint writes go to Frame.set, where NaN marks a channel that blend
 * leaves at its base; head, shock and idle write offsets into Frame.add, so a Frame must be
 * cleared before each fill or those offsets stack.
 */
package com.github.prinevo.moreskills.client.fx.caedros;

import java.util.Arrays;

/**
 * Pose curves for the authored skeleton. Every pose is a set of keyed curve
 * tracks plus a small procedural overlay on top (the shock treatment). This is
 * pure math: it writes rotation values into a Frame from nothing but the local
 * time. It has no Minecraft dependencies.
 */
final class CaedrosPoseCurves {
  /**
   * Pose ids accepted by moves; any other value, including 0, falls to its default branch and
   * writes nothing.
   */
  public static final int INSTINCT = 1, Q_DASH = 2, SERPENTINE = 3, SCREAM = 4,
      AXE_KICK = 5, DOWNFALL_STOMP = 6, GLARE = 7, HEEL_KICK = 8, GRASP = 9, STOMP_FLURRY = 10,
      EXECUTE = 11, HALBERD_SPIN = 12, WORLD_CUT = 13, LEAP = 14,
      CONQUEST_SLAM = 15, CONQUEST_DASH = 16, CONQUEST_FINAL = 17,
      BANG = 18, FORM_RUN = 19;

  /**
   * Joint indices; each joint owns three consecutive slots (x, y, z) at index * 3 in Frame.set and
   * Frame.add, so BODY is 3..5 and L_LEG is 15..17.
   */
  static final int HEAD = 0, BODY = 1, R_ARM = 2, L_ARM = 3, R_LEG = 4, L_LEG = 5;
  static final float NAN = Float.NaN, PI = (float) Math.PI,
      TAU = (float) (Math.PI * 2), HALF_PI = (float) (Math.PI * 0.5);

  /** One mutable frame of channel writes. */
  static final class Frame {
    /** Absolute rotations on joints 0-5; NaN means not written. */
    final float[] set = new float[18];
    /** Additive overlays (idle motion, shock). */
    final float[] add = new float[18];
    /**
     * Whole-body channels written by the pose routines; only spin and roll are wrapped and scaled
     * by weight (w) here, through spinW and rollW.
     */
    float twist, push, lift, spin, roll, lean, idle, w;
    /** Blend-in duration for this animation (0 for axe kick and conquest slam). */
    float in;
    boolean moving;

    /**
     * Resets every channel so a reused Frame starts empty: set goes back to NaN (unwritten),
     * overlays go to zero and the blend-in returns to 1.5, which axeKick and conquestSlam then
     * lower to 0.
     */
    void clear() {
      Arrays.fill(set, NAN);
      Arrays.fill(add, 0);
      twist = push = lift = spin = roll = lean = idle = w = 0;
      in = 1.5f;
      moving = false;
    }

    /**
     * Overwrites the three absolute rotations of joint p; a later call on the same joint replaces
     * the earlier values rather than summing with them.
     */
    void part(int p, float x, float y, float z) {
      set[p * 3] = x;
      set[p * 3 + 1] = y;
      set[p * 3 + 2] = z;
    }

    /** Both arms share the pitch; the left arm mirrors the roll. */
    void arms(float x, float z) {
      part(R_ARM, x, 0, z);
      part(L_ARM, x, 0, -z);
    }

    void legs(float r, float l) {
      part(R_LEG, r, 0, 0);
      part(L_LEG, l, 0, 0);
    }

    /**
     * Adds to the head overlay instead of setting it, so the pose's head offset, the shock jab and
     * the idle offsets all sum within one frame.
     */
    void head(float x, float y, float z) {
      add[HEAD * 3] += x;
      add[HEAD * 3 + 1] += y;
      add[HEAD * 3 + 2] += z;
    }

    /** Spin and roll are wrapped before weighting, so a full turn does not
     * unwind in the blend. */
    float spinW() {
      // Example: heelKick ends with spin = -TAU; wrap maps that to 0, so with weight 0.5 the
      // blended spin is 0 rather than -PI.
      return CaedrosPoseCurves.wrap(spin) * w;
    }

    float rollW() {
      return CaedrosPoseCurves.wrap(roll) * w;
    }

    /**
     * True when the summed absolute lean, roll, spin, lift and push exceed 1e-4; twist is not part
     * of the test, and spin and roll are read unwrapped here.
     */
    boolean body() {
      return Math.abs(lean) + Math.abs(roll) + Math.abs(spin) + Math.abs(lift) + Math.abs(push)
          > 1e-4f;
    }
  }

  /**
   * Writes the pose's curves for local time. Returns whether the pose is known;
   * unknown poses write nothing. The shock treatment rides along after every
   * pose: a little over half of the 9-unit windows carry a short, jittered
   * jab-and-recover distortion whose offset, side and phase are seeded, so it
   * is repeatable but not metronomic.
   */
  static boolean moves(Frame f, int pose, int variant, float lt, float life, int seed) {
    // Execute, world cut, leap and bang read variant as a time in units, clamped to at least 1 so
    // the lt / windup divisions stay finite; serpentine and conquestDash read it as a style
    // selector instead.
    switch (pose) {
      case INSTINCT -> instinct(f, lt);
      case Q_DASH -> qDash(f, lt, life);
      case SERPENTINE -> serpentine(f, variant, lt, life);
      case SCREAM -> scream(f, lt, life);
      case AXE_KICK -> axeKick(f, lt, life);
      case DOWNFALL_STOMP -> downfallStomp(f, lt, life);
      case GLARE -> glare(f, lt, life);
      case HEEL_KICK -> heelKick(f, lt, life);
      case GRASP -> grasp(f, lt, life);
      case STOMP_FLURRY -> stompFlurry(f, lt, life, seed);
      case EXECUTE -> execute(f, lt, Math.max(1, variant));
      case HALBERD_SPIN -> halberdSpin(f, lt, life);
      case WORLD_CUT -> worldCut(f, lt, Math.max(1, variant), variant);
      case LEAP -> leap(f, lt, Math.max(1, variant));
      case CONQUEST_SLAM -> conquestSlam(f, lt, life);
      case CONQUEST_DASH -> conquestDash(f, variant, lt, life);
      case CONQUEST_FINAL -> conquestFinal(f, lt, life);
      case BANG -> bang(f, lt, Math.max(1, variant));
      case FORM_RUN -> formRun(f, lt, life);
      default -> {
        return false;
      }
    }
    // Runs only for known poses and only after the pose's own writes, because it adds into add on
    // top of them.
    shock(f, lt, seed);
    return true;
  }

  // ============================================================ SHOCK

  /** Just over half of the 9-unit slots get a short jab; the seed picks its offset and side. */
  static void shock(Frame f, float lt, int seed) {
    // slot is the position in 9-unit windows; k hashes the window index and the seed into [0, 1)
    // and stays constant across a window, so each window decides once, and k below 0.45 leaves the
    // window quiet.
    float slot = lt / 9f, i = (float) Math.floor(slot);
    float k = frac(sin((i * 12.9898f) + seed * 78.233f) * 43758.5453f);
    if (k < 0.45f) return;
    // a is the time since the jab starts, k * 5 units into the window; with k in [0.45, 1) the
    // start falls between 2.25 and 5, so the 2.2-unit jab ends by 7.2 and never crosses into the
    // next window. Example: lt = 22 gives i = 2 and a local time of 4.0; with k = 0.6 the start is
    // 3.0 and a = 1.0.
    float a = (slot - i) * 9f - k * 5f;
    if (a < 0 || a > 2.2f) return;
    // Half a sine over the 2.2 units, zero at both ends, so the jab enters and leaves without a
    // jump; at a = 1.0 it is about 0.99.
    float ramp = sin(a / 2.2f * PI);
    // A fast sine at 31 rad per unit, rescaled into [0, 1], chops the ramp into rapid jitter.
    float busy = ramp * (0.5f + 0.5f * sin(lt * 31f + seed));
    // k above 0.72 picks the positive side; since jabbing windows have k from 0.45 to 1, roughly
    // half the jabs go each way.
    float s = k > 0.72f ? 1 : -1;
    // Pitch moves in opposite directions on the two arms, while the roll spreads them apart
    // symmetrically, the left taking the negated roll as arms() does.
    f.add[R_ARM * 3] += busy * 0.09f * s;
    f.add[R_ARM * 3 + 2] += busy * 0.07f;
    f.add[L_ARM * 3] -= busy * 0.08f * s;
    f.add[L_ARM * 3 + 2] -= busy * 0.06f;
    f.head(busy * 0.05f, busy * 0.08f * s, -busy * 0.05f);
  }

  // ============================================================ POSES

  /** Twisting arm jab that settles back to rest. */
  static void instinct(Frame f, float lt) {
    // Keys end at 12; after that curve returns the final values plus any decaying accent, so the
    // pose rests there however long it runs. The right arm's jab from 0.75 to -1.66 in 1.1 units
    // is large and short, so the next segment carries an accent swing.
    f.part(R_ARM, curve(lt, 0, -0.20f, 2.5f, 0.75f, 3.6f, -1.66f, 8, -1.6f, 12, -0.30f),
        curve(lt, 0, 0, 3.6f, -0.12f, 12, 0), curve(lt, 0, 0.1f, 2.5f, 0.40f, 3.6f, -0.05f, 12, 0.1f));
    f.part(L_ARM, curve(lt, 0, -0.3f, 2.5f, -1.15f, 3.6f, 0.65f, 9, 0.5f, 12, 0),
        0, -0.18f);
    f.twist = curve(lt, 0, 0, 2.5f, -0.50f, 3.6f, 0.45f, 9, 0.38f, 12, 0);
    f.lean = curve(lt, 0, 0, 2.5f, -0.06f, 3.6f, 0.24f, 9, 0.2f, 12, 0);
    f.push = curve(lt, 0, 0, 3.6f, 0.12f, 12, 0);
    f.legs(curve(lt, 0, 0, 3, -0.5f, 10, -0.45f, 12, 0), curve(lt, 0, 0, 3, 0.45f, 10, 0.4f, 12, 0));
  }

  static void qDash(Frame f, float lt, float life) {
    // settle is at least 3, so the hold key stays after the key at 2; the pose holds near its dash
    // values and eases to 0 over the last two units, reaching 0 at life when life is 5 or more.
    float settle = Math.max(3, life - 2);
    f.lean = curve(lt, 0, 0, 2, 0.58f, settle, 0.5f, life, 0);
    f.part(R_ARM, curve(lt, 0, 0, 2, 1.05f, settle, 0.9f, life, 0), 0, 0.35f);
    f.part(L_ARM, curve(lt, 0, 0, 2, -1.15f, settle, -1, life, 0), 0, -0.2f);
    f.legs(curve(lt, 0, 0, 2, -0.95f, settle, -0.8f, life, 0), curve(lt, 0, 0, 2, 0.95f, settle, 0.8f, life, 0));
  }

  static void serpentine(Frame f, int variant, float lt, float life) {
    // out is at least 4, so the hold key follows the key at 1.5; the release takes the last three
    // units when life is 7 or more.
    float out = Math.max(4, life - 3);
    f.lean = curve(lt, 0, 0, 1.5f, 0.90f, out, 0.82f, life, 0);
    f.lift = curve(lt, 0, 0, 1.5f, 0.18f, out, 0.15f, life, 0);
    // Variant 2 replaces the keyed arms with a continuous oscillation: the two pitches swing
    // opposite each other around -1.45 while both rolls shift together.
    if (variant == 2) {
      float snap = sin(lt * 1.9f);
      f.part(R_ARM, -1.45f + snap * 0.55f, 0, 0.3f + snap * 0.2f);
      f.part(L_ARM, -1.45f - snap * 0.55f, 0, -0.3f + snap * 0.2f);
    } else {
      f.arms(curve(lt, 0, 0, 1.5f, 1.35f, out, 1.2f, life, 0),
          curve(lt, 0, 0, 1.5f, 0.55f, out, 0.45f, life, 0));
    }
    f.legs(curve(lt, 0, 0, 1.5f, -0.35f, out, -0.3f, life, 0),
        curve(lt, 0, 0, 1.5f, 0.95f, out, 0.9f, life, 0));
    // ease clamps at 1, so the roll makes one full turn over six units and then stays at TAU,
    // which rollW wraps to 0.
    if (variant >= 3) f.roll = TAU * ease(lt / 6f);
  }

  /** Keyed on normalized time lt / life; the middle of the scream shakes. */
  static void scream(Frame f, float lt, float life) {
    // life must be non-zero; the keys are fractions of life, so the same shape stretches to any
    // duration.
    float u = lt / life;
    // The shake is exactly 0 outside 22% to 78% of life; for life 40 that is lt 8.8 to 31.2.
    float quake = (u > 0.22f && u < 0.78f) ? jit(lt, 1) : 0;
    f.lean = curve(u, 0, 0, 0.18f, -0.18f, 0.30f, 0.32f, 0.74f, 0.30f, 0.90f, -0.18f, 1, -0.22f)
        + quake * 0.035f;
    f.head(curve(u, 0, 0, 0.18f, -0.35f, 0.30f, -0.55f, 0.74f, -0.55f, 1, -0.20f) + quake * 0.10f,
        quake * 0.12f, 0);
    // fist is the shared arm pitch and shock the roll, passed through arms so the left roll
    // mirrors the right.
    float fist = curve(u, 0, 0, 0.18f, -0.55f, 0.30f, 0.55f, 0.74f, 0.45f, 0.90f, -0.55f, 1, -0.6f);
    float shock = curve(u, 0, 0.05f, 0.18f, -0.30f, 0.30f, 1.05f, 0.74f, 1.0f, 0.90f, 1.35f, 1, 1.35f)
        + quake * 0.06f;
    f.arms(fist, shock);
    // Near the end the right leg swings up high.
    f.part(R_LEG, curve(u, 0, 0, 0.74f, 0, 0.97f, -2.65f, 1, -2.7f), 0,
        curve(u, 0, 0, 0.3f, 0.26f, 0.74f, 0.26f, 1, 0.08f));
    f.part(L_LEG, curve(u, 0, 0, 0.74f, 0, 1, 0.18f), 0,
        curve(u, 0, 0, 0.3f, -0.26f, 0.74f, -0.26f, 1, -0.12f));
  }

  static void axeKick(Frame f, float lt, float life) {
    // in = 0 makes fade skip its fade-in, because the first frame already holds the raised-leg
    // pose (-2.7) rather than rest.
    f.in = 0;
    // Starts with the kicking leg already raised, then chops it down.
    float air = Math.max(12, life);
    // The 2.98 drop in 1.8 units qualifies for an accent: after 1.8 curve adds 0.387 * sin(1.9 s)
    // * exp(-0.55 s), which peaks near 0.25 about 0.83 units later.
    f.part(R_LEG, curve(lt, 0, -2.7f, 1.8f, 0.28f, air - 4, 0.20f, air, 0), 0, 0.08f);
    f.part(L_LEG, curve(lt, 0, 0.18f, 1.8f, 0.38f, air - 4, 0.30f, air, 0), 0, -0.10f);
    f.lean = curve(lt, 0, -0.22f, 1.8f, 0.40f, air - 5, 0.32f, air, 0);
    f.lift = curve(lt, 0, 0, 1.8f, -0.14f, air - 5, -0.10f, air, 0);
    f.arms(curve(lt, 0, -0.6f, 1.8f, 0.65f, air - 4, 0.50f, air, 0),
        curve(lt, 0, 1.35f, 1.8f, 0.85f, air, 0.10f));
    f.head(curve(lt, 0, -0.20f, 1.8f, 0.50f, air - 4, 0.45f, air, 0), 0, 0);
  }

  static void downfallStomp(Frame f, float lt, float life) {
    // The leg lifts to -2.35 at 2 and then slams to 0.28 at 3; that 2.63 change in one unit adds a
    // post-impact swing of amplitude 0.34 to the next segment.
    f.part(R_LEG, curve(lt, 0, -0.60f, 2, -2.35f, 3, 0.28f, 9, 0.20f, 12, 0), 0, 0.08f);
    f.part(L_LEG, curve(lt, 0, 0, 2, 0.10f, 3, 0.38f, 9, 0.30f, 12, 0), 0, -0.10f);
    f.lean = curve(lt, 0, 0, 2, -0.24f, 3, 0.45f, 9, 0.36f, 12, 0);
    f.lift = curve(lt, 0, 0, 2, 0.28f, 3, -0.14f, 9, -0.10f, 12, 0);
    f.arms(curve(lt, 0, -1.0f, 2, -2.7f, 3, 0.55f, 9, 0.45f, 12, 0),
        curve(lt, 0, 0.20f, 2, 0.35f, 3, 0.7f, 12, 0.10f));
    f.head(curve(lt, 0, 0, 2, -0.35f, 3, 0.55f, 9, 0.5f, 12, 0), 0, 0);
  }

  static void glare(Frame f, float lt, float life) {
    // tz is a small tremble, within ±0.02 because jit stays in [-1, 1], added to the right arm's
    // pitch and roll; the left arm is fixed.
    float tz = jit(lt, 4) * 0.02f;
    f.head(0.12f, 0, curve(lt, 0, 0, 5, 0.32f, life, 0.30f));
    f.part(R_ARM, curve(lt, 0, 0, 4, -1.58f, life, -1.55f) + tz, -0.08f, tz);
    f.part(L_ARM, 0.10f, 0, -0.12f);
    f.lean = curve(lt, 0, 0, 5, 0.12f, life, 0.1f);
  }

  static void heelKick(Frame f, float lt, float life) {
    // One full turn over the first five units while the right leg swings out.
    f.spin = -TAU * ease(lt / 5f);
    // The roll key at 4.2 holds the leg out almost to the end of the turn; the leg then drops from
    // 1.10 to 0.30 in 0.8 units, which triggers an accent over the following segment.
    f.part(R_LEG, curve(lt, 0, 0, 1.5f, -0.45f, 5, -1.55f, 9, -1.35f, 15, 0), 0,
        curve(lt, 0, 0, 1.5f, 1.25f, 4.2f, 1.10f, 5, 0.30f, 9, 0.20f, 15, 0));
    f.part(L_LEG, curve(lt, 0, 0, 5, 0.30f, 15, 0), 0, 0);
    f.lean = curve(lt, 0, 0, 1.5f, -0.12f, 5, -0.40f, 9, -0.32f, 15, 0);
    f.lift = curve(lt, 0, 0, 2.5f, 0.42f, 5, 0.22f, 8, 0, 15, 0);
    f.push = curve(lt, 0, 0, 5, 0.35f, 9, 0.30f, 15, 0);
    f.part(R_ARM, curve(lt, 0, 0, 5, -0.45f, 15, 0), 0,
        curve(lt, 0, 0, 1.5f, 1.35f, 5, 1.05f, 15, 0.05f));
    // The left roll is the negated right roll curve, the same mirroring arms() would give.
    f.part(L_ARM, curve(lt, 0, 0, 5, -0.45f, 15, 0), 0,
        -curve(lt, 0, 0, 1.5f, 1.35f, 5, 1.05f, 15, 0.05f));
  }

  static void grasp(Frame f, float lt, float life) {
    // Clench jitter only runs between 5 and 9, while the right arm is held near -1.6 before it
    // releases.
    float clench = (lt > 5 && lt < 9) ? jit(lt, 7) * 0.05f : 0;
    f.part(R_ARM, curve(lt, 0, -0.3f, 3, -1.7f, 6, -1.62f, 9, -0.45f, 13, -0.55f, 16, 0) + clench,
        curve(lt, 0, 0, 3, -0.15f, 16, 0), curve(lt, 0, 0, 3, 0, 9, 0.28f, 16, 0.05f));
    f.part(L_ARM, curve(lt, 0, 0, 3, 0.45f, 9, -0.95f, 16, 0), 0, -0.15f);
    // Twist and lean hold from 3 to 6 and then reverse sign by 9 as the arm pulls back in.
    f.twist = curve(lt, 0, 0, 3, 0.38f, 6, 0.38f, 9, -0.48f, 13, -0.42f, 16, 0);
    f.lean = curve(lt, 0, 0, 3, 0.28f, 6, 0.28f, 9, -0.22f, 13, -0.16f, 16, 0);
    f.legs(curve(lt, 0, 0, 3, -0.5f, 9, 0.22f, 16, 0), curve(lt, 0, 0, 3, 0.45f, 9, -0.22f, 16, 0));
  }

  static void stompFlurry(Frame f, float lt, float life, int seed) {
    // p0 and p1 are phases in [0, 1) of a 2.6-unit beat, half a beat apart, so the legs stamp
    // alternately.
    float beat = 2.6f, p0 = lt / beat % 1f, p1 = (lt / beat + 0.5f) % 1f;
    // stamp rises over the first 60% of the beat, drops to 0 over the next 10% and rests for the
    // last 30%; p = 0.65 gives 0.5.
    float h0 = stamp(p0), h1 = stamp(p1);
    // engage is 0 until life - 7 and reaches 1 at life - 4.5, cross-fading the legs and lean from
    // stamping to the fixed kick pose.
    float engage = ease((lt - (life - 7)) / 2.5f); // closing kick starts seven units before the end
    f.part(R_LEG, lerp(engage, -1.2f * h0, -1.75f), 0, 0.06f);
    f.part(L_LEG, lerp(engage, -1.2f * h1, 0.3f), 0, -0.06f);
    // pulse is -0.05 with both legs down and about 0.02 when one leg is fully raised.
    float pulse = 0.07f * (h0 + h1) - 0.05f;
    // seed & 31 keeps the jitter seed in 0..31 for any seed, negatives included.
    float twitch = jit(lt, seed & 31);
    f.lean = 0.38f + twitch * 0.05f - engage * 0.3f;
    f.lift = pulse;
    f.head(0.65f + twitch * 0.16f, jit(lt * 1.3f, 9) * 0.25f, twitch * 0.10f);
    f.part(R_ARM, -0.60f + sin(lt * 1.9f) * 0.55f, 0, 0.75f + sin(lt * 2.3f) * 0.3f);
    f.part(L_ARM, -0.60f - sin(lt * 1.7f) * 0.55f, 0, -0.75f - sin(lt * 2.1f) * 0.3f);
  }

  static void execute(Frame f, float lt, float windup) {
    boolean charging = lt < windup;
    if (charging) {
      // g eases from 0 to 1 over the windup and the tremble scales with it, so the raise starts
      // still and shakes at the top.
      float g = ease(lt / windup), tremble = jit(lt, 3) * 0.05f * g;
      f.part(R_LEG, -2.75f * g + tremble, 0, 0.08f);
      f.part(L_LEG, 0.15f * g, 0, -0.10f);
      f.lean = -0.30f * g + tremble * 0.4f;
      f.arms(-2.9f * g + tremble, 0.25f * g);
      f.head(-0.35f * g, 0, 0);
    } else {
      float d = lt - windup, k = 1.4f;
      // The release keys start at the windup's end values (-2.75, 0.15, -0.30, -2.9, -0.35), so
      // the strike picks up where g = 1 left off; the 1.4-unit strike is large enough to get an
      // accent afterward.
      f.part(R_LEG, curve(d, 0, -2.75f, k, 0.32f, 8, 0.25f, 12, 0), 0, 0.08f);
      f.part(L_LEG, curve(d, 0, 0.15f, k, 0.40f, 8, 0.30f, 12, 0), 0, -0.10f);
      f.lean = curve(d, 0, -0.30f, k, 0.58f, 8, 0.50f, 12, 0);
      f.lift = curve(d, 0, 0, k, -0.20f, 8, -0.15f, 12, 0);
      f.arms(curve(d, 0, -2.9f, k, 0.65f, 8, 0.50f, 12, 0), curve(d, 0, 0.25f, k, 0.60f, 12, 0.10f));
      f.head(curve(d, 0, -0.35f, k, 0.75f, 8, 0.60f, 12, 0), 0, 0);
    }
  }

  /** Right arm raised overhead and spinning about its own axis, left arm
   * tucked, legs planted wide. */
  static void halberdSpin(Frame f, float lt, float life) {
    // Spin speed grows slowly, capped at 1.5.
    float turns = Math.min(1.5f, 0.55f + lt * 0.03f);
    // y is wrap(lt * turns); because turns itself grows, the turning rate is 0.55 + 0.06 * lt
    // until lt is about 31.7, where turns reaches 1.5 and the rate becomes 1.5. The angle stays
    // continuous there, and wrap keeps it in [-PI, PI).
    f.part(R_ARM, curve(lt, 0, -1.2f, 3, -2.98f, life, -2.98f),
        wrap(lt * turns), 0.08f);
    f.part(L_ARM, curve(lt, 0, 0, 4, -0.45f, life, -0.40f), 0,
        curve(lt, 0, 0, 4, -1.15f, life, -1.10f));
    f.part(R_LEG, 0, 0, 0.22f);
    f.part(L_LEG, 0, 0, -0.22f);
    f.head(-0.28f, 0, 0);
    // A slow sway of ±0.025 around -0.08.
    f.lean = -0.08f + sin(lt * 0.4f) * 0.025f;
  }

  /** Wind-up until windup, then the cut. The last parameter is unused. */
  static void worldCut(Frame f, float lt, float windup, int ignored) {
    if (lt < windup) {
      float g = ease(lt / windup);
      // Tremble only in the last 35% of the wind-up.
      float tremble = (lt / windup) > 0.65f ? jit(lt, 5) * 0.04f : 0;
      // Pull the right arm back and twist the body into the wind-up.
      f.twist = -1.0f * g;
      f.part(R_ARM, -1.40f * g + tremble, 0, 1.25f * g);
      f.part(L_ARM, -1.20f * g, 0, -0.25f * g);
      f.lean = 0.06f * g + tremble;
      f.legs(0.55f * g, -0.48f * g);
      return;
    }
    // d counts from the release; the first keys equal the wind-up's end values at g = 1, and the
    // twist swing from -1.0 to 1.15 in 1.8 units gets an accent.
    float d = lt - windup, k = 1.8f;
    f.twist = curve(d, 0, -1.0f, k, 1.15f, 10, 1.0f, 16, 0);
    f.part(R_ARM, curve(d, 0, -1.40f, k, -1.55f, 10, -1.45f, 16, 0), 0,
        curve(d, 0, 1.25f, k, -0.70f, 10, -0.60f, 16, 0));
    f.part(L_ARM, curve(d, 0, -1.20f, k, -0.50f, 10, -0.40f, 16, 0), 0,
        curve(d, 0, -0.25f, k, -0.60f, 16, -0.10f));
    f.lean = curve(d, 0, 0.06f, k, 0.22f, 10, 0.18f, 16, 0);
    f.push = curve(d, 0, 0, k, 0.25f, 16, 0);
    f.legs(curve(d, 0, 0.55f, k, 0.60f, 12, 0.50f, 16, 0),
        curve(d, 0, -0.48f, k, -0.60f, 12, -0.50f, 16, 0));
  }

  static void leap(Frame f, float lt, float variant) {
    // g is 0 until lt reaches variant, then eases to 1 over four units, cross-fading from the
    // take-off curves (which reach their values at 3) to the fixed airborne pose. With variant 5,
    // lt = 7 gives ease(0.5) = 0.5.
    float g = ease((lt - variant) / 4f);
    f.arms(lerp(g, curve(lt, 0, 0, 3, -3.05f), -2.45f), lerp(g, 0.14f, 0.05f));
    f.lean = lerp(g, curve(lt, 0, 0, 3, -0.38f), 0.3f);
    f.legs(lerp(g, curve(lt, 0, 0, 3, -0.62f), 0.12f), lerp(g, curve(lt, 0, 0, 3, 0.55f), 0.12f));
    f.head(lerp(g, -0.25f, 0.45f), 0, 0);
  }

  // ---- conquest ----

  static void conquestSlam(Frame f, float lt, float life) {
    // As in axeKick there is no blend-in, because the first frame already holds the arms at -2.45;
    // their 2.0 drop in 1.5 units also earns an accent.
    f.in = 0;
    f.arms(curve(lt, 0, -2.45f, 1.5f, -0.45f, 11, -0.5f, 16, 0), 0.08f);
    f.lean = curve(lt, 0, 0.30f, 1.5f, 0.68f, 10, 0.56f, 16, 0);
    f.lift = curve(lt, 0, 0, 1.5f, -0.32f, 10, -0.26f, 16, 0);
    f.legs(curve(lt, 0, 0, 1.5f, -0.95f, 11, -0.8f, 16, 0), curve(lt, 0, 0, 1.5f, 0.75f, 11, 0.65f, 16, 0));
    f.head(curve(lt, 0, 0.30f, 1.5f, -0.25f, 16, 0), 0, 0);
  }

  static void conquestDash(Frame f, int variant, float lt, float life) {
    // Odd variants are the right-handed thrust; even ones hold a static left-side pose.
    boolean right = (variant & 1) == 1;
    // thrust reaches 1 at 1.2 and holds there; the 1.0 rise in 1.2 units earns an accent, so
    // thrust briefly swings past 1 by up to about 0.08 before settling.
    float thrust = curve(lt, 0, 0, 1.2f, 1.0f, life, 1.0f);
    f.part(R_ARM, right ? -1.25f : -1.62f, 0,
        right ? -0.85f * thrust + 0.4f * (1 - thrust) : 0.05f);
    f.part(L_ARM, right ? 0.5f : -0.9f, 0, -0.2f);
    f.twist = right ? lerp(thrust, -0.55f, 0.6f) : 0.42f;
    f.lean = 0.55f;
    f.legs(-0.9f, 0.9f);
  }

  static void conquestFinal(Frame f, float lt, float life) {
    // One full turn over seven units, then held at TAU, which spinW wraps to 0.
    f.spin = TAU * ease(lt / 7f);
    f.part(R_ARM, -1.45f, 0, curve(lt, 0, 0.4f, 2, 1.45f, 8, 1.35f, life, 0.1f));
    f.part(L_ARM, -0.3f, 0, curve(lt, 0, -0.4f, 2, -1.2f, life, -0.1f));
    f.lean = curve(lt, 0, 0.1f, 3, 0.22f, life, 0);
    f.part(R_LEG, 0, 0, 0.32f);
    f.part(L_LEG, 0, 0, -0.32f);
  }

  /** Wind-up until windup: the stance gathers over its first 30% with a
   * growing tremble. Then the release, with a tremble that dies away. */
  static void bang(Frame f, float lt, float windup) {
    if (lt < windup) {
      // a reaches 1 at 30% of windup, so windup 20 gives 6 units of gathering; the tremble scales
      // with the square of overall progress, so at half the windup it is a quarter of its 0.065
      // peak.
      float a = ease(lt / (windup * 0.3f)), jit = jit(lt, 11) * 0.065f * sq(Math.min(1, lt / windup));
      f.part(R_ARM, 0.72f * a + jit, 0, 0.30f * a);
      f.part(L_ARM, -1.57f * a + jit, 0.22f * a, 0);
      f.part(R_LEG, 0.78f * a, 0, 0.16f * a);
      f.part(L_LEG, -0.62f * a, 0, -0.10f * a);
      f.lean = 0.26f * a + jit * 0.5f;
      f.lift = -0.18f * a;
      f.twist = -0.88f * a + jit;
    } else {
      float d = lt - windup, k = 1.5f;
      // After the release the tremble decays by exp(-0.25 d), to about 0.37 of its size four units
      // in.
      float jit = jit(lt, 13) * 0.07f * (float) Math.exp(-d * 0.25f);
      // The release keys open on the gathered values (0.72, -1.57, 0.78, -0.62, 0.26, -0.18,
      // -0.88), so the release continues from a = 1.
      f.part(R_ARM, curve(d, 0, 0.72f, k, -1.64f, 14, -1.6f, 24, 0) + jit, 0, curve(d, 0, 0.30f, k, 0, 24, 0));
      f.part(L_ARM, curve(d, 0, -1.57f, k, 0.62f, 14, 0.5f, 24, 0), 0, -0.15f);
      f.legs(curve(d, 0, 0.78f, 16, 0.70f, 24, 0), curve(d, 0, -0.62f, 16, -0.55f, 24, 0));
      f.lean = curve(d, 0, 0.26f, k, 0.42f, 14, 0.34f, 24, 0) + jit * 0.5f;
      f.lift = curve(d, 0, -0.18f, k, -0.15f, 14, -0.12f, 24, 0);
      f.twist = curve(d, 0, -0.88f, k, 0.58f, 14, 0.50f, 24, 0) + jit;
      // push starts at 0 and dips backward over the first unit, returning to 0 by 24.
      f.push = curve(d, 0, 0, 1, -0.38f, 6, -0.55f, 24, 0);
    }
  }

  /** Running loop that speeds up over time; the lean is held fixed. */
  static void formRun(Frame f, float lt, float life) {
    // The min keeps the quadratic term only while it is below 0.6 * lt, that is until lt = 240, so
    // the phase rate is 0.75 + 0.005 * lt and then stays fixed at 1.35 per unit. At lt = 100,
    // swing = 75 + 25 = 100.
    float swing = lt * 0.75f + Math.min(lt * lt * 0.0025f, lt * 0.6f);
    // Same scheme for the arm phase: quadratic until lt = 450, then 1.85 per unit.
    float tear = lt * 0.95f + Math.min(lt * lt * 0.002f, lt * 0.9f);
    f.lean = 0.48f;
    f.legs(sin(swing) * 1.3f, -sin(swing) * 1.3f);
    f.part(R_ARM, -1.3f + sin(tear) * 1.2f, 0, cos(tear) * 0.95f);
    f.part(L_ARM, -sin(swing) * 0.95f, 0, -0.18f);
    f.twist = sin(tear) * 0.58f;
    // abs(cos) bobs twice per leg cycle, peaking as the legs pass vertical where sin(swing) is 0.
    f.lift = Math.abs(cos(swing)) * 0.06f;
  }

  // ============================================================ OBSERVER

  /** Tier 0 restrained, 1 arms raised and shaking, anything higher topples over. */
  static void witness(Frame f, int mode, float lt, float life) {
    // A single jitter value feeds every tier so the whole figure shakes together.
    float jit = jit(lt, 17);
    switch (mode) {
      case 0 -> {
        f.lean = 0.30f + jit * 0.03f;
        f.lift = -0.05f;
        f.head(0.50f + jit * 0.06f, 0, 0);
        f.arms(0.18f + jit * 0.03f, 0.06f);
      }
      case 1 -> {
        // jerk is a spike bump (4 units, once per 50-unit slot) whose sign follows a fast sine, so
        // the head snaps side to side during the bump.
        float jerk = spike(lt, 23) * (sin(lt * 7.1f) > 0 ? 1 : -1);
        f.lift = -0.32f;
        f.lean = 0.48f + sin(lt * 0.2f) * 0.08f + jit * 0.04f;
        f.part(R_ARM, -2.55f + jit * 0.06f, 0, -0.58f);
        f.part(L_ARM, -2.55f - jit * 0.06f, 0, 0.58f);
        f.head(0.45f + jit * 0.10f + jerk * 0.25f, jerk * 0.45f, jit * 0.12f);
        f.legs(-0.62f, 0.32f);
      }
      default -> {
        // Topples over eight units to a lean of HALF_PI and stays there.
        float fall = ease(lt / 8f);
        f.lean = HALF_PI * fall;
        f.lift = 0.14f * fall;
        f.arms(-0.25f * fall, 0.30f * fall);
        f.head(0, 0.85f * fall, 0);
        f.part(L_LEG, 0, 0, -0.12f * fall);
      }
    }
  }

  // ============================================================ FORM SWITCH
  //
  // Runs over 30 units: gathers until 6, a sharp rise at 9 held (with a
  // tremble) until 22, then back to rest at 30. From form 2 on the right arm
  // goes overhead instead of out to the side.
  static void formSwitch(Frame f, int to, float lt) {
    float quake = (lt > 9 && lt < 22) ? jit(lt, 19) * 0.05f : 0;
    f.lean = curve(lt, 0, 0, 6, 0.52f, 9, -0.32f, 22, -0.26f, 30, 0) + quake;
    f.head(curve(lt, 0, 0, 6, 0.60f, 9, -0.85f, 22, -0.75f, 30, 0) + quake, 0, 0);
    f.lift = curve(lt, 0, 0, 6, -0.16f, 9, 0.48f, 22, 0.52f, 30, 0);
    // For to >= 2 the right arm follows its own overhead curves with no quake in its roll;
    // otherwise it mirrors the left arm, whose roll is the negated same curve.
    f.part(R_ARM, (to >= 2)
        ? curve(lt, 0, 0, 6, -1.4f, 9, -2.95f, 22, -2.9f, 30, 0)
        : curve(lt, 0, 0, 6, -1.4f, 9, -0.30f, 22, -0.30f, 30, 0),
        0, (to >= 2)
            ? curve(lt, 0, 0, 6, -0.7f, 9, 0.10f, 30, 0.05f)
            : curve(lt, 0, 0, 6, -0.7f, 9, 2.30f, 22, 2.20f, 30, 0.10f) + quake);
    f.part(L_ARM, curve(lt, 0, 0, 6, -1.4f, 9, -0.30f, 22, -0.30f, 30, 0), 0,
        -(curve(lt, 0, 0, 6, -0.7f, 9, 2.30f, 22, 2.20f, 30, 0.10f) + quake));
    // Legs spread slightly during the hold.
    f.part(R_LEG, curve(lt, 0, 0, 9, 0.1f, 30, 0), 0, curve(lt, 0, 0, 6, 0, 9, 0.26f, 22, 0.26f, 30, 0));
    f.part(L_LEG, curve(lt, 0, 0, 9, 0.1f, 30, 0), 0, -curve(lt, 0, 0, 6, 0, 9, 0.26f, 22, 0.26f, 30, 0));
  }

  // ============================================================ IDLE
  //
  // id offsets the breathing phase and seeds the head twitch. Form 2 and up
  // holds still with a slow arm sway; earlier forms twitch the head now and then.

  static void idle(Frame f, int form, float lt, int id) {
    // The breathing period is 2π / 0.08, about 78.5 units, and id shifts the phase so that
    // different ids breathe out of step.
    float breath = sin(lt * 0.08f + id);
    if (form >= 2) {
      // Only a slight head dip and a breathing sway of the arms.
      f.head(-0.07f, 0, 0);
      // Arm rolls are assigned, not added, so they replace any earlier overlay on those entries,
      // unlike the head.
      f.add[L_ARM * 3 + 2] = -0.06f - breath * 0.02f;
      f.add[R_ARM * 3 + 2] = 0.02f + breath * 0.015f;
      return;
    }
    // spike gives a 4-unit head twitch once per 50-unit slot, placed by the seed id * 31 + 7.
    float twitch = spike(lt, id * 31 + 7);
    f.head(0.20f + twitch * 0.12f, twitch * 0.32f, twitch * 0.22f);
    f.add[R_ARM * 3] = -0.12f;
    f.add[L_ARM * 3] = -0.12f;
    // Arms held slightly out, swaying with the breath.
    f.add[R_ARM * 3 + 2] = 0.13f + breath * 0.03f;
    f.add[L_ARM * 3 + 2] = -0.13f - breath * 0.03f;
  }

  // ============================================================ CURVE TOOL

  /** Piecewise cubic Hermite through (time, value) key pairs with monotone
   * tangents. After a short, large move the key gets a small damped swing
   * that starts at zero, so keys stay exact. */
  static float curve(float t, float... keys) {
    // keys alternate time and value in ascending time order, and n is the number of pairs; before
    // the first key the first value holds, with no accent.
    int n = keys.length / 2;
    if (t <= keys[0]) return keys[1];
    int k = n - 1;
    // Finds the first key at or after t, and k is that segment's end key. Example: keys at 0, 2.5,
    // 3.6, 8 and 12 with t = 5 give k = 3, the 3.6-to-8 segment.
    for (int i = 1; i < n; i++) if (t <= keys[i * 2]) {
      k = i;
      break;
    }
    float last = keys[(n - 1) * 2];
    // Past the last key the last value holds, plus the accent of the final segment; a single pair
    // therefore always returns its own value.
    if (t > last) return keys[(n - 1) * 2 + 1] + accent(t, keys, n - 1);
    float t0 = keys[(k - 1) * 2], v0 = keys[(k - 1) * 2 + 1];
    float t1 = keys[k * 2], v1 = keys[k * 2 + 1];
    // span is floored at 1e-4 so coinciding key times cannot divide by zero; tangents are per unit
    // time and are scaled by span into the normalised 0..1 parameter u.
    float span = Math.max(1e-4f, t1 - t0), u = (t - t0) / span;
    float m0 = tangent(keys, n, k - 1) * span;
    float m1 = tangent(keys, n, k) * span;
    float u2 = u * u, u3 = u2 * u;
    // Cubic Hermite basis. Example with glare's head roll, keys (0, 0), (5, 0.32), (life, 0.30):
    // at t = 2.5, u = 0.5, m0 = 0 at the endpoint and m1 = 0 because the slopes change sign, so h
    // = 0.5 * 0.32 = 0.16.
    float h = (2 * u3 - 3 * u2 + 1) * v0 + (u3 - 2 * u2 + u) * m0
        + (-2 * u3 + 3 * u2) * v1 + (u3 - u2) * m1;
    // accent(k - 1) is the swing left over from the previous segment, and it starts at zero at
    // this segment's first key.
    return h + accent(t, keys, k - 1);
  }

  private static float slope(float[] keys, int i) {
    // Secant slope of segment i, from key i to key i + 1, with the same 1e-4 floor on the segment
    // length.
    return (keys[i * 2 + 3] - keys[i * 2 + 1])
        / Math.max(1e-4f, keys[i * 2 + 2] - keys[i * 2]);
  }

  private static float tangent(float[] keys, int n, int i) {
    // End keys get a zero tangent, so every curve eases out of its first key and into its last.
    if (i <= 0 || i >= n - 1) return 0;
    float s0 = slope(keys, i - 1), s1 = slope(keys, i);
    // Flat at turning points, so the curve never overshoots a key.
    if (s0 * s1 <= 0) return 0;
    // Weighted harmonic mean of the two neighbouring slopes, weighted by segment lengths; it lies
    // between the two slopes. Equal lengths reduce it to 2 / (1/s0 + 1/s1), so slopes 1 and 3 give
    // 1.5.
    float h0 = keys[i * 2] - keys[i * 2 - 2], h1 = keys[i * 2 + 2] - keys[i * 2];
    float w1 = 2 * h1 + h0, w2 = h1 + 2 * h0;
    return (w1 + w2) / (w1 / s0 + w2 / s1);
  }

  private static float accent(float t, float[] keys, int end) {
    // end is the key the swing starts from; only a segment of at most 3 units that moved by at
    // least 0.5 earns a swing, so slow or small moves get none.
    if (end <= 0) return 0;
    float dur = keys[end * 2] - keys[end * 2 - 2];
    float amp = keys[end * 2 + 1] - keys[end * 2 - 1];
    if (dur > 3 || Math.abs(amp) < 0.5f) return 0;
    float since = t - keys[end * 2];
    if (since <= 0) return 0;
    // A sine at 1.9 rad per unit, damped by exp(-0.55 * since) and sized at 13% of the move with
    // the same sign. It first overshoots in the direction of the move and peaks about 0.83 units
    // after the key at roughly 8% of the move.
    return amp * 0.13f * sin(since * 1.9f) * (float) Math.exp(-since * 0.55f);
  }

  static float blend(float base, float target, float weight) {
    // A NaN target means the channel was never written, so the base passes through; weight 0 keeps
    // the base and 1 gives the target.
    return Float.isNaN(target) ? base : base + (target - base) * weight;
  }

  /** Fade over both ends: in over the first `in`, out over the last `out`. */
  static float fade(float lt, float life, float in, float out) {
    // Takes the smaller of the in and out ramps, then eases it; in <= 0 drops the fade-in. Example
    // with life 20, in 1.5, out 3: lt = 0.75 gives ease(0.5) = 0.5, and lt = 19 gives ease(1/3) ≈
    // 0.26.
    return ease(Math.min(in <= 0 ? 1 : lt / in, (life - lt) / out));
  }

  static float ease(float t) {
    // Clamped smoothstep: 0 below 0, 1 above 1, with zero slope at both ends; ease(0.25) ≈ 0.156.
    t = clamp(t, 0, 1);
    return t * t * (3 - 2 * t);
  }

  static float sq(float v) {
    return v * v;
  }

  static float stamp(float p) {
    // Both branches equal 1 at 0.6, so the peak is continuous; past 0.7 the max holds it at 0.
    return p < 0.6f ? ease(p / 0.6f) : Math.max(0, 1 - (p - 0.6f) / 0.1f);
  }

  /** Two incommensurate sines: repeatable, never the same wiggle twice. */
  static float jit(float t, int seed) {
    // The weights 0.6 and 0.4 bound the result to [-1, 1], and seed shifts both phases.
    return sin(t * 2.7f + seed) * 0.6f + sin(t * 5.3f + seed * 1.7f) * 0.4f;
  }

  /** Seeded smooth bump lasting 4 units at a random point in each 50-unit slot. */
  static float spike(float lt, int seed) {
    float slot = lt / 50f;
    float id = (float) Math.floor(slot);
    // Per-slot hash in [0, 1); the bump starts k * 40 into the slot, so the 4-unit bump ends by
    // unit 44 and never crosses into the next slot. It peaks at 1 two units in.
    float k = frac(sin(id * 12.9898f + seed * 78.233f) * 43758.5453f);
    float dur = 4f, a = (slot - id) * 50f - k * 40f;
    return a < 0 || a > dur ? 0 : sin(a / dur * PI);
  }

  static float wrap(float a) {
    // Shifts a by whole turns into [-PI, PI): wrap(4) = 4 - TAU ≈ -2.28, and wrap(TAU) = 0.
    return a - TAU * (float) Math.floor(a / TAU + 0.5f);
  }

  static float sin(float v) {
    return (float) Math.sin(v);
  }

  static float cos(float v) {
    return (float) Math.cos(v);
  }

  static float lerp(float t, float a, float b) {
    return a + (b - a) * t;
  }

  static float clamp(float v, float lo, float hi) {
    return Math.max(lo, Math.min(hi, v));
  }

  static float frac(float v) {
    // Takes the fractional part toward negative infinity, so negative inputs also land in [0, 1).
    return v - (float) Math.floor(v);
  }

  /**
   * Every member is static, and the private constructor prevents instances.
   */
  private CaedrosPoseCurves() {
  }
}
