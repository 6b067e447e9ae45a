/*
 * Runs a timed dodging minigame on the client: a heart steered with movement keys must avoid beams
 * and projectiles inside a fixed box until the countdown runs out. Each call to m_86600_ reads the
 * keys, moves and bounds the heart, counts down, and spawns waves at a rate that speeds up as time
 * passes. It then turns expired warnings into beams, moves and ages bullets, and tests collisions.
 * Each collision sends CharaMinigameHitC2S and starts a short immunity window. Running out the
 * clock sends CharaMinigameEndC2S with true, while closing early or having no player sends it with
 * false; m_6305_ only draws the state that m_86600_ leaves in the shared lists and fields.
 */
package com.github.prinevo.moreskills.client.screen;

import com.github.prinevo.moreskills.net.CharaPackets;
import com.github.prinevo.moreskills.net.msg.CharaMinigameEndC2S;
import com.github.prinevo.moreskills.net.msg.CharaMinigameHitC2S;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import org.lwjgl.glfw.GLFW;

public class CharaMinigameScreen extends Screen {
  private static final ResourceLocation HEART =
      new ResourceLocation("tensuramoreskills", "textures/gui/chara/heart.png");
  private static final ResourceLocation BOX =
      new ResourceLocation("tensuramoreskills", "textures/gui/chara/box.png");
  private static final ResourceLocation BULLET_BOX =
      new ResourceLocation("tensuramoreskills", "textures/gui/chara/bullet_box.png");
  private static final ResourceLocation BULLET_KNIFE =
      new ResourceLocation("tensuramoreskills", "textures/gui/chara/bullet_knife.png");
  private static final ResourceLocation WARN_LINE =
      new ResourceLocation("tensuramoreskills", "textures/gui/chara/warn_line.png");
  private static final ResourceLocation BEAM_VERT =
      new ResourceLocation("tensuramoreskills", "textures/gui/chara/beam_vertical.png");

  /**
   * Source size of the beam texture; each beam stretches it to its own width and nearly the full
   * box height.
   */
  private static final int BEAM_TEX_W = 16;
  private static final int BEAM_TEX_H = 64;

  private final int casterId;
  /**
   * Remaining steps, decremented once per m_86600_ call and shown divided by 20 as seconds.
   */
  private int ticksLeft;
  /**
   * Seeded from the constructor's seed, so wave choice and placement repeat for the same seed,
   * difficulty and timing; waveBeamsChase also uses the heart position, but it makes the same
   * number of draws either way, so the sequence stays aligned.
   */
  private final Random rng;
  /**
   * Compared for equality with 2 and 1 throughout; any other value falls into the default branch
   * of each choice.
   */
  private final int difficulty;

  /**
   * Box position and size in screen pixels, set in m_7856_; every spawn, clamp and bounce bound is
   * an offset from these.
   */
  private int boxX, boxY, boxW, boxH;

  private float heartX, heartY;
  private float speed;
  /**
   * Remaining immunity steps after a hit; collisions are tested only while this is 0.
   */
  private int invuln = 0;
  /**
   * Set by end, after which m_86600_ does nothing and m_7379_ sends no second end packet.
   */
  private boolean ended = false;

  /**
   * The box is drawn at exactly its texture size, so the art maps 1:1.
   */
  private static final int BOX_TEX_W = 180;
  private static final int BOX_TEX_H = 163;

  private final ArrayList<Bullet> bullets = new ArrayList<>();
  private final ArrayList<Warn> warnings = new ArrayList<>();
  private final ArrayList<Beam> beams = new ArrayList<>();

  /**
   * Last sampled key states, kept only so m_6305_ can print them.
   */
  private boolean dbgUp, dbgDown, dbgLeft, dbgRight, dbgSlow;

  public CharaMinigameScreen(int casterId, int ticks, long seed, int difficulty) {
    super(Component.m_237113_("JUDGEMENT"));
    this.casterId = casterId;
    this.ticksLeft = ticks;
    this.rng = new Random(seed);
    this.difficulty = difficulty;
  }

  @Override
  protected void m_7856_() {
    this.f_96546_ = true;
    boxW = BOX_TEX_W;
    boxH = BOX_TEX_H;
    // (f_96543_ - boxW) / 2 centres the box on that axis.
    boxX = (this.f_96543_ - boxW) / 2;
    // Pushed 10 pixels down to leave room for the two text lines drawn 22 and 12 pixels above the
    // box.
    boxY = (this.f_96544_ - boxH) / 2 + 10;

    heartX = boxX + (boxW / 2f);
    heartY = boxY + (boxH / 2f);

    // If this runs again, the wave lists are emptied and the heart recentred, but ticksLeft is not
    // reset, so the countdown continues.
    bullets.clear();
    warnings.clear();
    beams.clear();

    // Pixels per step: difficulty 2 gives 2.2, 1 gives 2.75, any other value 2.45.
    speed = (difficulty == 2) ? 2.2f : (difficulty == 1) ? 2.75f : 2.45f;
  }

  @Override
  public boolean m_7043_() {
    return false;
  }

  @Override
  public void m_86600_() {
    if (ended) return;

    Minecraft mc = Minecraft.m_91087_();
    // With no player present, the game ends at once as a failure.
    if (mc.f_91074_ == null) {
      end(false);
      return;
    }

    boolean up = isUpDown(mc);
    boolean down = isDownDown(mc);
    boolean left = isLeftDown(mc);
    boolean right = isRightDown(mc);
    boolean slow = isSlowDown(mc);

    dbgUp = up;
    dbgDown = down;
    dbgLeft = left;
    dbgRight = right;
    dbgSlow = slow;

    // Slow mode scales speed by 0.6, e.g. 2.45 becomes 1.47. Each axis moves independently, so a
    // diagonal covers about 1.41 times the straight distance.
    float sp = slow ? speed * 0.60f : speed;
    if (up) heartY -= sp;
    if (down) heartY += sp;
    if (left) heartX -= sp;
    if (right) heartX += sp;
    // Bounding happens before the collision tests, so hits use the limited position.
    clampHeart();

    // The end check runs before spawning, so no wave spawns on the final step.
    ticksLeft--;
    if (ticksLeft <= 0) {
      end(true);
      return;
    }

    // Example at difficulty 0 (base 10): 200 left gives phase 0 and rate 10; 100 left gives phase
    // 0.5, 10 - 2 = 8; 170 left gives 10 - 0.6 = 9.4, truncated to 9. Above 200 the phase is
    // negative and the rate exceeds the base. The rate never drops below 4.
    float phase = 1.0f - (ticksLeft / 200f);
    int baseRate = (difficulty == 2) ? 8 : (difficulty == 1) ? 11 : 10;
    int rate = Math.max(4, (int) (baseRate - phase * 4));
    // Waves fire when ticksLeft is a multiple of the current rate; because the rate changes over
    // time, gaps between waves can be uneven.
    if (ticksLeft % rate == 0) spawnWave();

    // Counted down before the tests: after a hit on step N, steps N+1 to N+6 are immune and step
    // N+7 can register again.
    if (invuln > 0) invuln--;

    // warnings -> beams
    Iterator<Warn> wIt = warnings.iterator();
    // The new beam carries the warning's beamTicks. Because the beam loop runs next, a fresh beam
    // loses one tick in the same call, so a 14-tick beam is tested on 13 calls.
    while (wIt.hasNext()) {
      Warn w = wIt.next();
      w.ticks--;
      if (w.ticks <= 0) {
        beams.add(new Beam(w.x, w.beamTicks, w.width));
        wIt.remove();
      }
    }

    Iterator<Beam> bIt = beams.iterator();
    while (bIt.hasNext()) {
      Beam b = bIt.next();
      b.ticks--;
      if (b.ticks <= 0) bIt.remove();
    }

    // Bullets move before the hit test, so a bullet spawned this step has already moved once when
    // it is first checked.
    Iterator<Bullet> it = bullets.iterator();
    while (it.hasNext()) {
      Bullet h = it.next();
      h.x += h.vx;
      h.y += h.vy;

      // Velocity flips once the bullet is within 7 pixels of an edge, and the position is then
      // pinned to that margin, so a fast bullet cannot stay outside it.
      if (h.bounce) {
        if (h.x < boxX + 7 || h.x > boxX + boxW - 7) h.vx *= -1;
        if (h.y < boxY + 7 || h.y > boxY + boxH - 7) h.vy *= -1;
        h.x = Mth.m_14036_(h.x, boxX + 7, boxX + boxW - 7);
        h.y = Mth.m_14036_(h.y, boxY + 7, boxY + boxH - 7);
      }

      // Life runs out regardless of position, so knives that leave the box linger until then.
      h.life--;
      if (h.life <= 0) it.remove();
    }

    // Only x is compared: a beam covers the full box height. For example, a width of 12 hits
    // anywhere within 6 pixels of its centre.
    if (invuln == 0) {
      for (Beam b : beams) {
        float half = b.width * 0.5f;
        if (heartX >= b.x - half && heartX <= b.x + half) {
          registerHit();
          break;
        }
      }

      // Checked again so that one step records at most one hit, even if a beam and a bullet
      // overlap the heart together.
      if (invuln == 0) {
        for (Bullet h : bullets) {
          float dx = heartX - h.x;
          float dy = heartY - h.y;
          // Bullet radius plus 4.5 for the heart, giving 9.5 pixels for boxes and 10.5 for knives.
          float rr = h.r + 4.5f;
          if (dx * dx + dy * dy <= rr * rr) {
            registerHit();
            break;
          }
        }
      }
    }
  }

  private void registerHit() {
    // Seven steps of immunity; see the decrement in m_86600_ for the resulting window.
    invuln = 7;
    CharaPackets.CHANNEL.sendToServer(new CharaMinigameHitC2S());
  }

  private void spawnWave() {
    // The thresholds are cumulative. Above 140 left: rolls 0-44 (45%) give random beams, 45-74
    // (30%) drift, and 75-99 (25%) a volley.
    int roll = rng.nextInt(100);

    if (ticksLeft > 140) {
      if (roll < 45) waveBeamsRandom();
      else if (roll < 75) waveBoxDrift();
      else waveKnifeVolley();
      return;
    }

    // For 81 to 140 steps left, the shares are 35/20/20/25 percent.
    if (ticksLeft > 80) {
      if (roll < 35) waveBeamsRandom();
      else if (roll < 55) waveBeamsWall();
      else if (roll < 75) waveKnifeVolley();
      else waveKnifeCross();
      return;
    }

    // For 80 or fewer steps left, the shares are 25/20/20/15/20 percent.
    if (roll < 25) waveBeamsMulti();
    else if (roll < 45) waveKnifeRain();
    else if (roll < 65) waveBoxSpiral();
    else if (roll < 80) waveBoxBounce();
    else waveBeamsChase();
  }

  private void waveBeamsRandom() {
    int count = (difficulty == 2) ? 2 : 1;
    // Difficulty 2 at under 70 steps left reaches 2 + 1 + 1 = 4 beams.
    if (ticksLeft < 120) count++;
    if (ticksLeft < 70) count++;

    for (int i = 0; i < count; i++) {
      // Centres fall from boxX + 10 up to boxX + boxW - 11, keeping beams off the frame.
      float x = boxX + 10 + rng.nextInt(boxW - 20);
      int warnTicks = (difficulty == 2) ? 10 : (difficulty == 1) ? 14 : 12;
      float width = (difficulty == 2) ? 14f : 12f;
      int beamTicks = 14;
      warnings.add(new Warn(x, warnTicks, width, beamTicks));
    }
  }

  private void waveBeamsWall() {
    int lines = (difficulty == 2) ? 5 : 4;
    float width = (difficulty == 2) ? 10f : 9f;
    int warnTicks = (difficulty == 2) ? 10 : 12;
    int beamTicks = 10;

    float gapX = boxX + 20 + rng.nextInt(boxW - 40);
    for (int i = 0; i < lines; i++) {
      float x = boxX + 10 + rng.nextInt(boxW - 20);
      // Lines within 18 pixels of the gap are dropped, so fewer than lines beams may appear, and
      // random positions may overlap.
      if (Math.abs(x - gapX) < 18) continue;
      warnings.add(new Warn(x, warnTicks, width, beamTicks));
    }
  }

  private void waveBeamsMulti() {
    int count = (difficulty == 2) ? 3 : 2;
    int warnTicks = (difficulty == 2) ? 9 : 10;
    float width = (difficulty == 2) ? 12f : 11f;
    int beamTicks = 12;
    for (int i = 0; i < count; i++) {
      float x = boxX + 10 + rng.nextInt(boxW - 20);
      warnings.add(new Warn(x, warnTicks, width, beamTicks));
    }
  }

  private void waveBeamsChase() {
    int count = (difficulty == 2) ? 2 : 1;
    int warnTicks = (difficulty == 2) ? 9 : 11;
    float width = (difficulty == 2) ? 14f : 12f;
    int beamTicks = 12;
    for (int i = 0; i < count; i++) {
      // Offset up to 18 pixels either side of the heart, then kept 10 pixels inside the box.
      float x = heartX + (rng.nextFloat() - 0.5f) * 36f;
      x = Mth.m_14036_(x, boxX + 10, boxX + boxW - 10);
      warnings.add(new Warn(x, warnTicks, width, beamTicks));
    }
  }

  private void waveBoxDrift() {
    int n = (difficulty == 2) ? 5 : (difficulty == 1) ? 4 : 5;
    float baseSp = 1.4f + ((difficulty == 2) ? 0.4f : 0.0f);

    for (int i = 0; i < n; i++) {
      float x = boxX + 10 + rng.nextInt(boxW - 20);
      float y = boxY + 10 + rng.nextInt(boxH - 20);

      // Uniform random direction; every box in the wave has the same speed.
      float ang = (float) (rng.nextFloat() * Math.PI * 2.0);
      float vx = (float) Math.cos(ang) * baseSp;
      float vy = (float) Math.sin(ang) * baseSp;

      bullets.add(Bullet.box(x, y, vx, vy, 95));
    }
  }

  private void waveBoxSpiral() {
    float cx = boxX + boxW / 2f;
    float cy = boxY + boxH / 2f;

    int points = (difficulty == 2) ? 9 : 7;
    float sp = 1.8f + ((difficulty == 2) ? 0.5f : 0.0f);

    // The starting angle shifts by 0.16 rad per remaining step, cycling every 60, so successive
    // spirals are rotated.
    float base = ((ticksLeft % 60) * 0.16f);
    for (int i = 0; i < points; i++) {
      // Evenly spaced: with 7 points, the shots are 2π/7 apart.
      float ang = base + (float) (Math.PI * 2.0 * (i / (float) points));
      float vx = (float) Math.cos(ang) * sp;
      float vy = (float) Math.sin(ang) * sp;
      bullets.add(Bullet.box(cx, cy, vx, vy, 100));
    }
  }

  private void waveBoxBounce() {
    int n = (difficulty == 2) ? 3 : 2;
    float sp = 2.1f + ((difficulty == 2) ? 0.5f : 0.0f);

    for (int i = 0; i < n; i++) {
      // Spawned 20 pixels inside, beyond the 7-pixel bounce margin, so bullets do not flip on
      // their first step.
      float x = boxX + 20 + rng.nextInt(boxW - 40);
      float y = boxY + 20 + rng.nextInt(boxH - 40);

      float ang = (float) (rng.nextFloat() * Math.PI * 2.0);
      float vx = (float) Math.cos(ang) * sp;
      float vy = (float) Math.sin(ang) * sp;

      Bullet b = Bullet.box(x, y, vx, vy, 120);
      b.bounce = true;
      bullets.add(b);
    }
  }

  private void waveKnifeVolley() {
    int n = (difficulty == 2) ? 4 : (difficulty == 1) ? 3 : 4;
    if (ticksLeft < 90) n++;

    for (int i = 0; i < n; i++) {
      // Side 0 enters from the left moving right, 1 from the right moving left, 2 from the top
      // moving down, and 3 from the bottom moving up; the start points lie 10 pixels outside the
      // box.
      int side = rng.nextInt(4);
      // Random speed from 2.1 to 3.4, plus 0.3 on difficulty 2.
      float sp = 2.1f + rng.nextFloat() * 1.3f + ((difficulty == 2) ? 0.3f : 0.0f);

      float x, y, vx, vy;

      if (side == 0) {
        x = boxX - 10;
        y = boxY + 8 + rng.nextInt(boxH - 16);
        vx = sp;
        vy = 0f;
      } else if (side == 1) {
        x = boxX + boxW + 10;
        y = boxY + 8 + rng.nextInt(boxH - 16);
        vx = -sp;
        vy = 0f;
      } else if (side == 2) {
        x = boxX + 8 + rng.nextInt(boxW - 16);
        y = boxY - 10;
        vx = 0f;
        vy = sp;
      } else {
        x = boxX + 8 + rng.nextInt(boxW - 16);
        y = boxY + boxH + 10;
        vx = 0f;
        vy = -sp;
      }

      bullets.add(Bullet.knife(x, y, vx, vy, 95));
    }
  }

  private void waveKnifeCross() {
    float sp = 3.1f + ((difficulty == 2) ? 0.5f : 0.0f);

    float y1 = boxY + 10 + rng.nextInt(boxH - 20);
    float y2 = boxY + 10 + rng.nextInt(boxH - 20);

    // Two knives cross from opposite sides at independently chosen heights.
    bullets.add(Bullet.knife(boxX - 12, y1, sp, 0f, 70));
    bullets.add(Bullet.knife(boxX + boxW + 12, y2, -sp, 0f, 70));
  }

  private void waveKnifeRain() {
    int cols = (difficulty == 2) ? 7 : 6;
    float sp = 2.7f + ((difficulty == 2) ? 0.4f : 0.0f);

    float gapX = boxX + 18 + rng.nextInt(boxW - 36);

    for (int i = 0; i < cols; i++) {
      // Columns span boxX + 12 to boxX + boxW - 12. With 6 columns and boxW 180, the spacing is
      // 156 / 5 = 31.2, wider than the 28-pixel gap window, so at most one column is skipped.
      float x = boxX + 12 + (i * (boxW - 24) / (float) (cols - 1));
      if (Math.abs(x - gapX) < 14) continue;
      bullets.add(Bullet.knife(x, boxY - 14, 0f, sp, 85));
    }
  }

  // key codes: W, Up arrow, I
  private boolean isUpDown(Minecraft mc) {
    long win = mc.m_91268_().m_85439_();
    // The f_91066_ check and the raw polls on the window handle are ORed, so any one of them
    // counts as pressed.
    return mc.f_91066_.f_92085_.m_90857_()
        || InputConstants.m_84830_(win, 87)
        || InputConstants.m_84830_(win, 265)
        || InputConstants.m_84830_(win, 73);
  }

  // key codes: S, Down arrow, K
  private boolean isDownDown(Minecraft mc) {
    long win = mc.m_91268_().m_85439_();
    return mc.f_91066_.f_92087_.m_90857_()
        || InputConstants.m_84830_(win, 83)
        || InputConstants.m_84830_(win, 264)
        || InputConstants.m_84830_(win, 75);
  }

  // key codes: A, Left arrow, J
  private boolean isLeftDown(Minecraft mc) {
    long win = mc.m_91268_().m_85439_();
    return mc.f_91066_.f_92086_.m_90857_()
        || InputConstants.m_84830_(win, 65)
        || InputConstants.m_84830_(win, 263)
        || InputConstants.m_84830_(win, 74);
  }

  // key codes: D, Right arrow, L
  private boolean isRightDown(Minecraft mc) {
    long win = mc.m_91268_().m_85439_();
    return mc.f_91066_.f_92088_.m_90857_()
        || InputConstants.m_84830_(win, 68)
        || InputConstants.m_84830_(win, 262)
        || InputConstants.m_84830_(win, 76);
  }

  // key codes: left shift, right shift
  private boolean isSlowDown(Minecraft mc) {
    long win = mc.m_91268_().m_85439_();
    return mc.f_91066_.f_92090_.m_90857_()
        || InputConstants.m_84830_(win, 340)
        || InputConstants.m_84830_(win, 344);
  }

  private void clampHeart() {
    // Kept 8 pixels inside each edge, which holds the 12-pixel heart sprite within the box.
    float minX = boxX + 8;
    float maxX = boxX + boxW - 8;
    float minY = boxY + 8;
    float maxY = boxY + boxH - 8;
    heartX = Mth.m_14036_(heartX, minX, maxX);
    heartY = Mth.m_14036_(heartY, minY, maxY);
  }

  @Override
  public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
    // Returning true before super means Escape never reaches the base handler.
    if (keyCode == GLFW.GLFW_KEY_ESCAPE) return true;
    return super.m_7933_(keyCode, scanCode, modifiers);
  }

  @Override
  public void m_6305_(PoseStack ps, int mouseX, int mouseY, float partialTick) {
    RenderSystem.m_157427_(GameRenderer::m_172817_);
    RenderSystem.m_69478_();

    // Dims the whole screen with alpha 0xCC before drawing the rest; later draws appear on top.
    this.m_93172_(ps, 0, 0, this.f_96543_, this.f_96544_, 0xCC000000);

    RenderSystem.m_157456_(0, BOX);
    m_93133_(ps, boxX, boxY, 0, 0, boxW, boxH, BOX_TEX_W, BOX_TEX_H);

    for (Warn w : warnings) {
      // Drawn only on odd tick counts, so warnings blink while they count down.
      if ((w.ticks % 2) == 0) continue;

      RenderSystem.m_157456_(0, WARN_LINE);
      int lineW = 3;
      int x = (int) (w.x - lineW / 2f);

      // A 1x1 texture size stretches the sprite over the thin line.
      m_93133_(ps, x, boxY + 2, 0, 0, lineW, boxH - 4, 1, 1);
    }

    for (Beam b : beams) {
      RenderSystem.m_157456_(0, BEAM_VERT);
      int beamW = (int) b.width;
      int x = (int) (b.x - beamW / 2f);

      // On odd ticks the beam widens by one pixel on each side, making it flicker.
      int flick = (b.ticks % 2);
      m_93133_(ps, x - flick, boxY + 2, 0, 0,
              beamW + flick * 2, boxH - 4,
              BEAM_TEX_W, BEAM_TEX_H);
    }

    for (Bullet b : bullets) {
      RenderSystem.m_157456_(0, (b.type == Bullet.Type.KNIFE) ? BULLET_KNIFE : BULLET_BOX);
      int s = b.size;
      // Sprites are centred on the bullet position, and texture size equals draw size.
      m_93133_(ps, (int) (b.x - s / 2f), (int) (b.y - s / 2f),
              0, 0, s, s, s, s);
    }

    RenderSystem.m_157456_(0, HEART);
    int hw = 12, hh = 12;
    m_93133_(ps, (int) (heartX - hw / 2f), (int) (heartY - hh / 2f),
            0, 0, hw, hh, hw, hh);

    // For example, 150 steps left shows 7.5.
    m_93243_(ps, this.f_96547_, Component.m_237113_("Time: " + (ticksLeft / 20.0f)),
            boxX, boxY - 22, 0xFFFFFF);
    m_93243_(ps, this.f_96547_, Component.m_237113_("WASD/Arrows (Shift slow)"),
            boxX, boxY - 12, 0xFFFFFF);

    m_93243_(ps, this.f_96547_,
            Component.m_237113_("Keys: U=" + dbgUp + " D=" + dbgDown + " L=" + dbgLeft + " R=" + dbgRight + " Slow=" + dbgSlow),
            boxX, boxY + boxH + 6, 0xFFFFFF);

    RenderSystem.m_69461_();
    super.m_6305_(ps, mouseX, mouseY, partialTick);
  }

  @Override
  public void m_7379_() {
    // The guard keeps a game that already ended from reporting a second, failed result.
    if (!ended) end(false);
  }

  private void end(boolean survived) {
    // Set before the packet is sent and the null is passed to m_91152_, so later calls see the
    // game as over.
    ended = true;
    CharaPackets.CHANNEL.sendToServer(new CharaMinigameEndC2S(survived));
    Minecraft.m_91087_().m_91152_(null);
  }

  /**
   * Mutable projectile state; the two factories fix the type, draw size and hit radius, and bounce
   * is enabled only by waveBoxBounce.
   */
  private static class Bullet {
    enum Type {BOX, KNIFE}

    Type type;
    float x, y, vx, vy;
    float r;
    int life;
    int size;

    boolean bounce;

    static Bullet box(float x, float y, float vx, float vy, int life) {
      Bullet b = new Bullet();
      b.type = Type.BOX;
      b.x = x;
      b.y = y;
      b.vx = vx;
      b.vy = vy;
      b.life = life;
      b.size = 9;
      b.r = 5.0f;
      b.bounce = false;
      return b;
    }

    static Bullet knife(float x, float y, float vx, float vy, int life) {
      Bullet b = new Bullet();
      b.type = Type.KNIFE;
      b.x = x;
      b.y = y;
      b.vx = vx;
      b.vy = vy;
      b.life = life;
      b.size = 12;
      b.r = 6.0f;
      b.bounce = false;
      return b;
    }
  }

  /**
   * A pending beam: ticks counts down to conversion in m_86600_, and beamTicks becomes the
   * lifetime of the resulting beam.
   */
  private static class Warn {
    float x;
    int ticks;
    float width;
    int beamTicks;

    Warn(float x, int ticks, float width, int beamTicks) {
      this.x = x;
      this.ticks = ticks;
      this.width = width;
      this.beamTicks = beamTicks;
    }
  }

  /**
   * An active full-height column whose ticks count down to removal; while it exists, it hits any
   * heart within width / 2 of x.
   */
  private static class Beam {
    float x;
    int ticks;
    float width;

    Beam(float x, int ticks, float width) {
      this.x = x;
      this.ticks = ticks;
      this.width = width;
    }
  }
}
