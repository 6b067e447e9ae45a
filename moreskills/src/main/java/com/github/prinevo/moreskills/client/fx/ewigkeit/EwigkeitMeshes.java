/*
 * Builds procedural triangle meshes and placement tables: unit primitives, plants, a bolt, a tiled
 * dome, a broken sphere, stones, trees, player and companion figures and a golem. Almost every
 * public method starts from mesh(), appends vertices and then quads or triangles whose indices are
 * offsets from vertexCount(), and finishes with build(). The package-private helpers stone,
 * triangle, box, tube and skinBox append into a builder they are given, so several can fill one
 * mesh before build() is called. Each randomised shape uses a Random with a fixed seed, so every
 * call returns the same geometry.
 */
package com.github.prinevo.moreskills.client.fx.ewigkeit;

import com.github.prinevo.cosmicentropy.api.render.MeshBuilder;
import com.github.prinevo.cosmicentropy.api.render.RenderGraph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/** Shared procedural meshes. Vertices carry position, normal and UV. */
public final class EwigkeitMeshes {

  /**
   * Each vertex takes 32 bytes. Attribute 0 is three floats at byte 0 (position), attribute 1 is
   * three floats at byte 12 (normal) and attribute 2 is two floats at byte 24 (UV), so callers
   * pass eight floats per vertex in that order.
   */
  public static MeshBuilder mesh() {
    return new MeshBuilder(
        32,
        List.of(
            new RenderGraph.Attribute(0, 3, RenderGraph.AttributeType.FLOAT, false, false, 0),
            new RenderGraph.Attribute(1, 3, RenderGraph.AttributeType.FLOAT, false, false, 12),
            new RenderGraph.Attribute(2, 2, RenderGraph.AttributeType.FLOAT, false, false, 24)),
        RenderGraph.Topology.TRIANGLES);
  }

  /** Open unit cylinder along local +Y. UV.u runs around it, UV.v runs up. */
  public static RenderGraph.Mesh beam() {
    MeshBuilder m = mesh();
    // The grid holds (radial + 1) * (steps + 1) = 33 * 41 = 1353 vertices. Column x = radial
    // repeats the position of column 0 but has u = 1, so the texture wraps without sharing a seam
    // vertex.
    int radial = 32;
    int steps = 40;
    for (int y = 0; y <= steps; y++)
      for (int x = 0; x <= radial; x++) {
        double a = Math.PI * 2 * x / radial;
        float px = (float) Math.cos(a), pz = (float) Math.sin(a);
        // The normal (px, 0, pz) points straight out from the axis, and v equals the height y /
        // steps.
        m.vertex(
            new float[] {
              px, (float) y / steps, pz, px, 0, pz, (float) x / radial, (float) y / steps
            });
      }
    for (int y = 0; y < steps; y++)
      for (int x = 0; x < radial; x++) {
        // a is the vertex at row y, column x, with rows radial + 1 wide. a + 1 is the next column,
        // a + radial + 1 is the vertex above and a + radial + 2 is above and to the right. For
        // example, y = 1, x = 0 gives quad 33, 34, 68, 67.
        int a = y * (radial + 1) + x;
        m.quad(a, a + 1, a + radial + 2, a + radial + 1);
      }
    return m.build();
  }

  /** Shared latitude-longitude sphere. UV.u is longitude, UV.v is latitude. */
  public static RenderGraph.Mesh sphere() {
    return sphere(48, 24);
  }

  /**
   * The polar angle b runs from 0 at the top pole (y = 1) to π at the bottom (y = -1). On a unit
   * sphere the position is also the normal. Each pole row holds lon + 1 vertices at the same
   * point, and lon and lat must be positive because both are divisors.
   */
  public static RenderGraph.Mesh sphere(int lon, int lat) {
    MeshBuilder m = mesh();
    for (int y = 0; y <= lat; y++)
      for (int x = 0; x <= lon; x++) {
        double a = Math.PI * 2 * x / lon, b = Math.PI * y / lat;
        float px = (float) (Math.sin(b) * Math.cos(a)),
            py = (float) Math.cos(b),
            pz = (float) (Math.sin(b) * Math.sin(a));
        m.vertex(new float[] {px, py, pz, px, py, pz, (float) x / lon, (float) y / lat});
      }
    for (int y = 0; y < lat; y++)
      for (int x = 0; x < lon; x++) {
        int a = y * (lon + 1) + x;
        // This uses the same row-major indexing as beam(), with rows lon + 1 wide.
        m.quad(a, a + 1, a + lon + 2, a + lon + 1);
      }
    return m.build();
  }

  /**
   * Thin flat ring in the local XZ plane. UV.u follows the ring; UV.v separates the inner and
   * outer edge.
   */
  public static RenderGraph.Mesh ring() {
    MeshBuilder m = mesh();
    for (int n = 0; n <= 128; n++)
      for (int e = 0; e < 2; e++) {
        // e = 0 is the inner edge at radius 0.985 and e = 1 the outer edge at 1.0. Vertex 2n is
        // therefore inner and 2n + 1 outer at step n. Step 128 repeats step 0 with u = 1.
        double a = Math.PI * 2 * n / 128, r = e == 0 ? 0.985 : 1.0;
        m.vertex(
            new float[] {
              (float) (Math.cos(a) * r), 0, (float) (Math.sin(a) * r), 0, 1, 0, n / 128f, e
            });
      }
    // Each quad joins step n (inner, outer) to step n + 1 (outer, inner): vertices 2n, 2n+1, 2n+3,
    // 2n+2.
    for (int n = 0; n < 128; n++) m.quad(n * 2, n * 2 + 1, n * 2 + 3, n * 2 + 2);
    return m.build();
  }

  /** Unit card in the local XY plane facing +Z. */
  public static RenderGraph.Mesh disc() {
    MeshBuilder m = mesh();
    // The corners run counter-clockwise when seen from +Z and span -1..1 on both axes, while UV
    // spans 0..1.
    m.vertex(new float[] {-1, -1, 0, 0, 0, 1, 0, 0});
    m.vertex(new float[] {1, -1, 0, 0, 0, 1, 1, 0});
    m.vertex(new float[] {1, 1, 0, 0, 0, 1, 1, 1});
    m.vertex(new float[] {-1, 1, 0, 0, 0, 1, 0, 1});
    m.quad(0, 1, 2, 3);
    return m.build();
  }

  /**
   * Zero-width strip up local +Y; the normal's X holds the edge side. UV.u is the edge, UV.v runs
   * root→tip.
   */
  public static RenderGraph.Mesh ribbon() {
    MeshBuilder m = mesh();
    // Every vertex lies on the Y axis at x = 0. Normal x is -1 or +1 and u is 0 or 1, giving 65
    // rows of two, 130 vertices in all.
    for (int n = 0; n <= 64; n++)
      for (int edge = -1; edge <= 1; edge += 2)
        m.vertex(new float[] {0, n / 64f, 0, edge, 0, 0, (edge + 1) * .5f, n / 64f});
    for (int n = 0; n < 64; n++) m.quad(n * 2, n * 2 + 1, n * 2 + 3, n * 2 + 2);
    return m.build();
  }

  /** Tapered, sinusoidally arched petal along X. UV.u runs root→tip, UV.v across the petal. */
  public static RenderGraph.Mesh petal() {
    MeshBuilder m = mesh();
    for (int n = 0; n <= 10; n++)
      for (int s = -1; s <= 1; s += 2) {
        // As t goes from 0 to 1, x runs from -0.12 to 0.12. The arch peaks at y = 0.035 when t =
        // 0.5. The half-width pow(sin, 0.65) * 0.065 is zero at both ends, so root and tip close
        // to points, and the exponent below 1 widens the middle. All normals are +Y.
        float t = n / 10f;
        m.vertex(
            new float[] {
              (t - .5f) * .24f,
              (float) Math.sin(t * Math.PI) * .035f,
              (float) Math.pow(Math.sin(t * Math.PI), .65) * .065f * s,
              0,
              1,
              0,
              t,
              (s + 1) * .5f
            });
      }
    for (int n = 0; n < 10; n++) m.quad(n * 2, n * 2 + 1, n * 2 + 3, n * 2 + 2);
    return m.build();
  }

  /**
   * Flower of the given species: a four-sided stem, two leaves, a ring of petals and a centre
   * disc. The integer part of UV.u selects the part being shaded.
   */
  public static RenderGraph.Mesh flower(int species) {
    MeshBuilder m = mesh();
    // Species 0, 1 and 2 get 5, 14 and 8 petals. Any other value is treated like species 3, with
    // 24 petals and height 0.58.
    int petals = species == 0 ? 5 : species == 1 ? 14 : species == 2 ? 8 : 24;
    float height = species == 0 ? .47f : species == 1 ? .6f : species == 2 ? .54f : .58f;
    // The stem has four faces, each a strip between angles a quarter-turn apart at radius 0.012.
    // The rows lean toward +X by up to 0.06 at the top (sin(π/2) * 0.06). UV.u is 2 or 2.8, so its
    // integer part is 2.
    for (int face = 0; face < 4; face++) {
      double a = face * Math.PI * .5, b = a + Math.PI * .5;
      // v is read before this face's vertices are appended, so the quad indices below are offsets
      // within the face.
      int v = m.vertexCount();
      for (int row = 0; row <= 6; row++)
        for (int side = 0; side < 2; side++) {
          double angle = side == 0 ? a : b;
          float y = height * row / 6, lean = (float) Math.sin(row / 6.0 * Math.PI * .5) * .06f;
          m.vertex(
              new float[] {
                (float) Math.cos(angle) * .012f + lean,
                y,
                (float) Math.sin(angle) * .012f,
                (float) Math.cos(angle),
                0,
                (float) Math.sin(angle),
                2 + side * .8f,
                row / 6f
              });
        }
      for (int n = 0; n < 6; n++) m.quad(v + n * 2, v + n * 2 + 1, v + n * 2 + 3, v + n * 2 + 2);
    }
    // Each leaf is one four-vertex quad with UV.u from 3 to 3.8 (integer part 3). sign mirrors the
    // second leaf to +X, and the leaves sit at 0.31 and 0.52 of the stem height.
    for (int leaf = 0; leaf < 2; leaf++) {
      int v = m.vertexCount();
      float sign = leaf == 0 ? -1 : 1, y = height * (.31f + leaf * .21f);
      m.vertex(new float[] {.03f, y, 0, 0, 1, 0, 3, 0});
      m.vertex(new float[] {sign * .12f, y + .09f, .045f, 0, 1, 0, 3.4f, .5f});
      m.vertex(new float[] {sign * .24f, y + .16f, 0, 0, 1, 0, 3.8f, 1});
      m.vertex(new float[] {sign * .1f, y + .08f, -.04f, 0, 1, 0, 3.4f, .5f});
      m.quad(v, v + 1, v + 2, v + 3);
    }
    for (int petal = 0; petal < petals; petal++) {
      int v = m.vertexCount();
      // For species 3 the angle steps by 2π/8 and petal / 8 is integer division, giving rings 0, 1
      // and 2 of eight petals. Each ring turns 0.35 rad further, gets longer and wider, and sits
      // 0.035 lower. For example, petal 10 is in ring 1 at angle 10π/4 + 0.35.
      double a =
          petal * Math.PI * 2 / (species == 3 ? 8 : petals)
              + (species == 3 ? petal / 8 * .35 : 0);
      for (int row = 0; row <= 6; row++)
        for (int side = -1; side <= 1; side += 2) {
          // r starts 0.027 from the centre and grows by length. The width follows a power of
          // sin(tπ), so it is zero at root and tip, and side gives its sign.
          double t = row / 6.0,
              length = species == 0 ? .15 : species == 1 ? .17 : species == 2 ? .2 : .065 + petal / 8 * .045,
              width =
                  Math.pow(Math.sin(t * Math.PI), species == 1 ? 1.1 : .55)
                      * (species == 0
                          ? .068
                          : species == 1
                              ? .027
                              : species == 2 ? .053 : .038 + petal / 8 * .008)
                      * side,
              r = .027 + t * length;
          // (r, width) is rotated by a about Y, then shifted +0.06 in x so the petals meet the
          // stem top, whose lean at row 6 is exactly 0.06. Species 3 curls down along a cosine;
          // the others arch up by 0.055 and droop by t² * 0.027.
          float px =
                  (float)
                      (Math.cos(a) * r - Math.sin(a) * width + .06),
              py =
                  (float)
                      (species == 3
                          ? height + .1 * Math.cos(t * Math.PI * .65) - petal / 8 * .035
                          : height + Math.sin(t * Math.PI) * .055 - t * t * .027),
              pz = (float) (Math.sin(a) * r + Math.cos(a) * width);
          // The normal tilts mostly up (0.96) with 0.22 outward along the petal's angle. UV.u = t
          // stays in [0, 1], so petals have integer part 0.
          m.vertex(
              new float[] {
                px,
                py,
                pz,
                (float) Math.cos(a) * .22f,
                .96f,
                (float) Math.sin(a) * .22f,
                (float) t,
                (side + 1) * .5f
              });
        }
      for (int row = 0; row < 6; row++)
        m.quad(v + row * 2, v + row * 2 + 1, v + row * 2 + 3, v + row * 2 + 2);
    }
    // The centre is a twelve-triangle fan of radius 0.033 around x = 0.06. Its middle is raised to
    // height + 0.014 and its rim to + 0.005, forming a low cone. UV.u lies in 1.3..1.5 (integer
    // part 1). Each triangle gets three vertices of its own.
    for (int n = 0; n < 12; n++) {
      double a = n * Math.PI / 6, b = (n + 1) * Math.PI / 6;
      int v = m.vertexCount();
      m.vertex(new float[] {.06f, height + .014f, 0, 0, 1, 0, 1.4f, .5f});
      m.vertex(
          new float[] {
            .06f + (float) Math.cos(a) * .033f,
            height + .005f,
            (float) Math.sin(a) * .033f,
            0,
            1,
            0,
            1.3f,
            0
          });
      m.vertex(
          new float[] {
            .06f + (float) Math.cos(b) * .033f,
            height + .005f,
            (float) Math.sin(b) * .033f,
            0,
            1,
            0,
            1.5f,
            1
          });
      m.triangle(v, v + 1, v + 2);
    }
    return m.build();
  }

  /**
   * Three side faces, a twelve-segment base fan, two leaves and eight petals. Leaf and petal
   * vertices store their row, side and index instead of a final position.
   */
  public static RenderGraph.Mesh bloom() {
    MeshBuilder m = mesh();
    // Three faces, each spanning 120° at radius 1 and height 1, form a triangular prism. UV.u is 0
    // or 0.5.
    for (int face = 0; face < 3; face++) {
      int v = m.vertexCount();
      double a = face * Math.PI * 2 / 3, b = (face + 1) * Math.PI * 2 / 3;
      for (int row = 0; row <= 5; row++)
        for (int side = 0; side < 2; side++) {
          double angle = side == 0 ? a : b;
          m.vertex(
              new float[] {
                (float) Math.cos(angle),
                row / 5f,
                (float) Math.sin(angle),
                (float) Math.cos(angle),
                0,
                (float) Math.sin(angle),
                side * .5f,
                row / 5f
              });
        }
      for (int n = 0; n < 5; n++) m.quad(v + n * 2, v + n * 2 + 1, v + n * 2 + 3, v + n * 2 + 2);
    }
    // The base is a twelve-triangle fan at y = 0. Its centre has UV (1, 0) and its rim UV.u = 1.5.
    for (int n = 0; n < 12; n++) {
      double a = n * Math.PI / 6, b = (n + 1) * Math.PI / 6;
      int v = m.vertexCount();
      m.vertex(new float[] {0, 0, 0, 0, 1, 0, 1, 0});
      m.vertex(new float[] {(float) Math.cos(a), 0, (float) Math.sin(a), 0, 1, 0, 1.5f, 1});
      m.vertex(new float[] {(float) Math.cos(b), 0, (float) Math.sin(b), 0, 1, 0, 1.5f, 1});
      m.triangle(v, v + 1, v + 2);
    }
    // Positions hold parameters rather than coordinates: x = row / 4 in 0..1, y = side ±1, z =
    // leaf index 0 or 1. UV.u runs from 2 to 2.9.
    for (int leaf = 0; leaf < 2; leaf++) {
      int v = m.vertexCount();
      for (int row = 0; row <= 4; row++)
        for (int side = -1; side <= 1; side += 2)
          m.vertex(
              new float[] {
                row / 4f,
                side,
                leaf,
                0,
                1,
                0,
                2 + row / 4f * .9f,
                (side + 1) * .5f
              });
      for (int n = 0; n < 4; n++) m.quad(v + n * 2, v + n * 2 + 1, v + n * 2 + 3, v + n * 2 + 2);
    }
    // z holds the petal index 0..7. UV.u = 10 + petal + progress * 0.9, so the fraction never
    // reaches the next integer; petal 3 at row 6 gives 13.9.
    for (int petal = 0; petal < 8; petal++) {
      int v = m.vertexCount();
      for (int row = 0; row <= 6; row++)
        for (int side = -1; side <= 1; side += 2)
          m.vertex(
              new float[] {
                row / 6f,
                side,
                petal,
                0,
                1,
                0,
                10 + petal + row / 6f * .9f,
                (side + 1) * .5f
              });
      for (int n = 0; n < 6; n++) m.quad(v + n * 2, v + n * 2 + 1, v + n * 2 + 3, v + n * 2 + 2);
    }
    return m.build();
  }

  /** Five curved grass blades. */
  public static RenderGraph.Mesh grass() {
    MeshBuilder m = mesh();
    for (int blade = 0; blade < 5; blade++) {
      int v = m.vertexCount();
      // Blades are turned by the same angle step that trees() uses, so no two line up.
      double a = blade * 2.39996323;
      for (int row = 0; row <= 5; row++)
        for (int side = -1; side <= 1; side += 2) {
          float t = row / 5f;
          // The width starts at 0.028 at the root and reaches zero at the tip. The blade leans
          // outward along a by up to t² * 0.11, while w is laid along the perpendicular. Blade
          // heights run from 0.25 for blade 0 to 0.45 for blade 4.
          float w = (1 - t) * .028f * side, lean = t * t * .11f;
          m.vertex(
              new float[] {
                (float) Math.cos(a) * lean - (float) Math.sin(a) * w,
                t * (.25f + blade * .05f),
                (float) Math.sin(a) * lean + (float) Math.cos(a) * w,
                0,
                1,
                0,
                t,
                (side + 1) * .5f
              });
        }
      for (int n = 0; n < 5; n++) m.quad(v + n * 2, v + n * 2 + 1, v + n * 2 + 3, v + n * 2 + 2);
    }
    return m.build();
  }

  /**
   * Jagged bolt and branches. UV.u is the branch index plus progress along it; UV.v is the edge
   * side.
   */
  public static RenderGraph.Mesh lightning() {
    MeshBuilder m = mesh();
    // The fixed seed makes the bolt identical on every call. Because every shape value is drawn
    // from this one sequence, adding or reordering a draw changes all the geometry after it.
    Random random = new Random(6713L);
    // These are the x and z offsets of the main bolt at 49 points. Indices 0 and 48 are left at
    // zero, and taper is also zero there, so the bolt begins and ends on the axis.
    float[] x = new float[49], z = new float[49];
    for (int n = 1; n < 48; n++) {
      float taper = (float) Math.sin(n / 48.0 * Math.PI);
      x[n] = (random.nextFloat() - .5f) * .057f * taper;
      z[n] = (random.nextFloat() - .5f) * .038f * taper;
    }
    for (int branch = 0; branch < 13; branch++) {
      int base = m.vertexCount();
      // Branch 0 is the main bolt with 48 steps. Branches 1..12 have 10 steps each and start at
      // bolt points 5, 8, ..., 38 (5 + 11 * 3 = 38), at height rootY = root / 48.
      int steps = branch == 0 ? 48 : 10;
      int root = branch == 0 ? 0 : 5 + (branch - 1) * 3;
      float rootY = root / 48f;
      float angle = random.nextFloat() * 6.283185f;
      float extent = .035f + random.nextFloat() * .09f;
      for (int n = 0; n <= steps; n++) {
        float t = n / (float) steps;
        // A branch climbs from rootY by t times a span drawn again for every vertex, which makes
        // it jagged, and is capped at 1.
        float py =
            branch == 0 ? t : Math.min(1, rootY + t * (.045f + random.nextFloat() * .06f));
        float px = branch == 0 ? x[n] : x[root] + (float) Math.cos(angle) * extent * t;
        float pz = branch == 0 ? z[n] : z[root] + (float) Math.sin(angle) * extent * t;
        // Only interior points of a branch are jittered by up to ±0.008, so each branch still
        // starts on the bolt and ends at its target.
        if (branch > 0 && n > 0 && n < steps) {
          px += (random.nextFloat() - .5f) * .016f;
          pz += (random.nextFloat() - .5f) * .016f;
        }
        // Both edge vertices share one position. Normal x holds the edge sign and normal y holds
        // py for the bolt or rootY for a branch. Normal z is a width factor: 1 for the bolt, and
        // for a branch 0.55 * (1 - t) with a floor of 0.1, so t = 0.5 gives 0.275.
        for (int edge = -1; edge <= 1; edge += 2)
          m.vertex(
              new float[] {
                px,
                py,
                pz,
                edge,
                branch == 0 ? py : rootY,
                branch == 0 ? 1 : Math.max(0.1f, .55f * (1 - t)),
                branch + t * .9f,
                (edge + 1) * .5f
              });
      }
      for (int n = 0; n < steps; n++) m.quad(base + n * 2, base + n * 2 + 1, base + n * 2 + 3, base + n * 2 + 2);
    }
    return m.build();
  }

  /** Hexagonal tiles on a shallow dome facing +Z. UV is local to each tile. */
  public static RenderGraph.Mesh shield() {
    MeshBuilder m = mesh();
    for (int row = -3; row <= 3; row++)
      for (int col = -3; col <= 3; col++) {
        // In Java, row % 2 is -1 for negative odd rows, so those shift left rather than right.
        // Either way, alternate rows are offset by half a column (0.1925).
        float x = col * .385f + (row % 2) * .1925f, y = row * .335f;
        // Tiles whose centre lies beyond radius sqrt(1.45), about 1.204, are skipped.
        if (x * x + y * y > 1.45f) continue;
        // z follows a sphere of radius sqrt(1.6) scaled by 0.28, about 0.354 at the centre.
        // Math.max keeps the square root defined.
        float z = (float) Math.sqrt(Math.max(0, 1.6 - x * x - y * y)) * .28f;
        // Each hexagon of radius 0.218 is six triangles with unshared vertices. The centre has UV
        // (0.5, 0.5), and rim UVs put the unit circle inside the 0..1 square.
        for (int n = 0; n < 6; n++) {
          double a = n * Math.PI / 3, b = (n + 1) * Math.PI / 3;
          int v = m.vertexCount();
          m.vertex(new float[] {x, y, z, 0, 0, 1, .5f, .5f});
          m.vertex(
              new float[] {
                x + (float) Math.cos(a) * .218f,
                y + (float) Math.sin(a) * .218f,
                z,
                0,
                0,
                1,
                .5f + (float) Math.cos(a) * .5f,
                .5f + (float) Math.sin(a) * .5f
              });
          m.vertex(
              new float[] {
                x + (float) Math.cos(b) * .218f,
                y + (float) Math.sin(b) * .218f,
                z,
                0,
                0,
                1,
                .5f + (float) Math.cos(b) * .5f,
                .5f + (float) Math.sin(b) * .5f
              });
          m.triangle(v, v + 1, v + 2);
        }
      }
    return m.build();
  }

  /** Two open pages curving out from a shared spine. UV.u is the page index plus progress. */
  public static RenderGraph.Mesh folio() {
    MeshBuilder m = mesh();
    for (int page = 0; page < 2; page++) {
      int base = m.vertexCount();
      // The pages mirror each other about the spine at x = 0. Each spreads to x = ±0.3, has height
      // ±0.22 and bulges up to 0.055 in z halfway across.
      float sign = page == 0 ? -1 : 1;
      for (int row = 0; row <= 8; row++)
        for (int edge = -1; edge <= 1; edge += 2) {
          float t = row / 8f;
          m.vertex(
              new float[] {
                sign * t * .3f,
                edge * .22f,
                (float) Math.sin(t * Math.PI) * .055f,
                0,
                0,
                1,
                page + t * .9f,
                (edge + 1) * .5f
              });
        }
      for (int n = 0; n < 8; n++) m.quad(base + n * 2, base + n * 2 + 1, base + n * 2 + 3, base + n * 2 + 2);
    }
    return m.build();
  }

  public static RenderGraph.Mesh shards() {
    // g is the golden ratio. The twelve points (±1, ±g, 0) and their cyclic rotations are the
    // vertices of a regular icosahedron, projected here onto the unit sphere.
    double g = (1 + Math.sqrt(5)) / 2;
    List<double[]> points = new ArrayList<>();
    double[][] ico = {
      {-1, g, 0}, {1, g, 0}, {-1, -g, 0}, {1, -g, 0},
      {0, -1, g}, {0, 1, g}, {0, -1, -g}, {0, 1, -g},
      {g, 0, -1}, {g, 0, 1}, {-g, 0, -1}, {-g, 0, 1}
    };
    for (double[] p : ico) points.add(unit(p));
    List<int[]> faces =
        new ArrayList<>(
            List.of(
                new int[] {0, 11, 5}, new int[] {0, 5, 1}, new int[] {0, 1, 7},
                new int[] {0, 7, 10}, new int[] {0, 10, 11}, new int[] {1, 5, 9},
                new int[] {5, 11, 4}, new int[] {11, 10, 2}, new int[] {10, 7, 6},
                new int[] {7, 1, 8}, new int[] {3, 9, 4}, new int[] {3, 4, 2},
                new int[] {3, 2, 6}, new int[] {3, 6, 8}, new int[] {3, 8, 9},
                new int[] {4, 9, 5}, new int[] {2, 4, 11}, new int[] {6, 2, 10},
                new int[] {8, 6, 7}, new int[] {9, 8, 1}));
    // Each level splits every triangle into four around its edge midpoints: 20 faces become 80,
    // then 320, then 1280, and 12 points become 42, 162 and 642. The midpoint cache is rebuilt
    // every level, and within a level neighbouring faces share each new point.
    for (int level = 0; level < 3; level++) {
      Map<Long, Integer> middle = new HashMap<>();
      List<int[]> next = new ArrayList<>();
      for (int[] f : faces) {
        int a = mid(points, middle, f[0], f[1]), b = mid(points, middle, f[1], f[2]),
            c = mid(points, middle, f[2], f[0]);
        next.add(new int[] {f[0], a, c});
        next.add(new int[] {f[1], b, a});
        next.add(new int[] {f[2], c, b});
        next.add(new int[] {a, b, c});
      }
      faces = next;
    }
    // The jitter has its own fixed seed, so the shards are the same on every call.
    Random random = new Random(4421L);
    // Only the midpoints added by subdivision (index 12 and up) are moved, by up to ±0.055 per
    // axis, and then pushed back onto the unit sphere.
    for (int n = 12; n < points.size(); n++) {
      double[] p = points.get(n);
      points.set(
          n,
          unit(
              new double[] {
                p[0] + (random.nextDouble() - .5) * .11,
                p[1] + (random.nextDouble() - .5) * .11,
                p[2] + (random.nextDouble() - .5) * .11
              }));
    }
    MeshBuilder m = mesh();
    for (int[] f : faces) {
      double[] a = points.get(f[0]), b = points.get(f[1]), c = points.get(f[2]);
      // Flat-shaded facets; faces centred low on the sphere are left out, opening its bottom.
      double[] centre =
          unit(
              new double[] {
                (a[0] + b[0] + c[0]), (a[1] + b[1] + c[1]), (a[2] + b[2] + c[2])
              });
      if (centre[1] < -.2) continue;
      int v = m.vertexCount();
      // All three vertices take the normalised centroid direction as their normal, so each facet
      // shades flat. The UV corners are (1, 0), (0, 1) and (0, 0).
      m.vertex(new float[] {(float) a[0], (float) a[1], (float) a[2], (float) centre[0], (float) centre[1], (float) centre[2], 1, 0});
      m.vertex(new float[] {(float) b[0], (float) b[1], (float) b[2], (float) centre[0], (float) centre[1], (float) centre[2], 0, 1});
      m.vertex(new float[] {(float) c[0], (float) c[1], (float) c[2], (float) centre[0], (float) centre[1], (float) centre[2], 0, 0});
      m.triangle(v, v + 1, v + 2);
    }
    return m.build();
  }

  /**
   * This scales p to unit length and returns a new array.
   */
  static double[] unit(double[] p) {
    double l = Math.sqrt(p[0] * p[0] + p[1] * p[1] + p[2] * p[2]);
    return new double[] {p[0] / l, p[1] / l, p[2] / l};
  }

  static int mid(
      List<double[]> points, Map<Long, Integer> cache, int a, int b) {
    // Ordering the pair makes (a, b) and (b, a) produce the same key; for example, 5 and 11 give
    // 500011. Keys stay distinct while indices are below 100000, and this mesh uses at most 642.
    long key = Math.min(a, b) * 100000L + Math.max(a, b);
    Integer known = cache.get(key);
    if (known != null) return known;
    double[] p = points.get(a), q = points.get(b);
    // The new midpoint is projected onto the unit sphere, and its index is cached so the shared
    // edge reuses it.
    points.add(unit(new double[] {(p[0] + q[0]) / 2, (p[1] + q[1]) / 2, (p[2] + q[2]) / 2}));
    cache.put(key, points.size() - 1);
    return points.size() - 1;
  }

  /** A single rough stone. */
  public static RenderGraph.Mesh debris() {
    MeshBuilder m = mesh();
    // Seed 0 and part 0 make a stone of half-size 1 × 0.7 × 0.8 around the origin.
    stone(m, 0, 0, 0, 1, .7f, .8f, 0, 0);
    return m.build();
  }

  /**
   * Adds a flat-shaded triangle, skipping degenerate ones. UV packs the part and seed with the
   * point's own surface coordinates.
   */
  static void triangle(MeshBuilder m, float[] a, float[] b, float[] c, int part, int seed) {
    // u = b - a and v = c - a, and their cross product gives the face normal. The order a → b → c
    // therefore decides which way it faces.
    float ux = b[0] - a[0], uy = b[1] - a[1], uz = b[2] - a[2];
    float vx = c[0] - a[0], vy = c[1] - a[1], vz = c[2] - a[2];
    float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
    float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
    // Near-zero area happens where two corners coincide, such as the collapsed pole rows of
    // stone(). Such triangles add no vertices.
    if (len < 1e-5f) return;
    int base = m.vertexCount();
    // q[3] and q[4] are surface coordinates in 0..1. Scaling them by 0.85 keeps the integer parts
    // equal to part and seed; for example, part 3 with q[3] = 1 gives 3.85.
    for (float[] q : new float[][] {a, b, c})
      m.vertex(
          new float[] {
            q[0], q[1], q[2], nx / len, ny / len, nz / len,
            part + q[3] * .85f, seed + q[4] * .85f
          });
    m.triangle(base, base + 1, base + 2);
  }

  /** Rough superellipsoid stone, deterministic for a given seed. */
  static void stone(
      MeshBuilder m, float x, float y, float z, float sx, float sy, float sz, int part, int seed) {
    // Each seed picks a fixed random sequence, so equal seeds give equal stones.
    Random random = new Random(seed * 173L + 53);
    int slices = 9, rings = 6;
    // The grid is (rings + 1) × (slices + 1) points of five floats: x, y, z, u and v.
    float[][][] p = new float[rings + 1][slices + 1][5];
    for (int row = 0; row <= rings; row++)
      for (int col = 0; col < slices; col++) {
        // a is shifted by 0.12 * sin(seed), which turns the slices differently for each seed. b
        // runs pole to pole.
        double a = Math.PI * 2 * col / slices + .12 * Math.sin(seed),
            b = Math.PI * row / rings;
        // The pole rows keep rough = 1 and skip the random draw, so all their points coincide. The
        // rows between them are scaled by a factor from 0.93 to 1.05.
        float rough =
            row == 0 || row == rings ? 1f : .93f + random.nextFloat() * .12f;
        float px = (float) (Math.sin(b) * Math.cos(a)),
            py = (float) Math.cos(b),
            pz = (float) (Math.sin(b) * Math.sin(a));
        // A signed power below 1 pushes each coordinate toward ±1 and squares off the shape; px =
        // 0.5 becomes about 0.65. The result is then scaled by the half-sizes and moved to (x, y,
        // z).
        float ox = x + (float) Math.copySign(Math.pow(Math.abs(px), .62), px) * sx * rough,
            oy = y + (float) Math.copySign(Math.pow(Math.abs(py), .72), py) * sy * rough,
            oz = z + (float) Math.copySign(Math.pow(Math.abs(pz), .62), pz) * sz * rough;
        p[row][col] = new float[] {ox, oy, oz, (float) col / slices, (float) row / rings};
      }
    // Close the seam with a copy of the first column at u = 1.
    for (int row = 0; row <= rings; row++) {
      p[row][slices] = p[row][0].clone();
      p[row][slices][3] = 1f;
    }
    for (int row = 0; row < rings; row++)
      for (int col = 0; col < slices; col++) {
        // Each grid cell becomes two triangles.
        triangle(m, p[row][col], p[row + 1][col + 1], p[row + 1][col], part, seed);
        triangle(m, p[row][col], p[row][col + 1], p[row + 1][col + 1], part, seed);
      }
  }

  /** Axis-aligned box rising from y; every face gets the full UV square. */
  static void box(MeshBuilder m, float x, float y, float z, float sx, float sy, float sz) {
    // y is the bottom and y + sy the top, while sx and sz are half-extents.
    float[][] p = {
      {x - sx, y, z - sz}, {x + sx, y, z - sz}, {x + sx, y + sy, z - sz}, {x - sx, y + sy, z - sz},
      {x - sx, y, z + sz}, {x + sx, y, z + sz}, {x + sx, y + sy, z + sz}, {x - sx, y + sy, z + sz}
    };
    int[][] faces = {
      {0, 1, 2, 3}, {5, 4, 7, 6}, {4, 0, 3, 7},
      {1, 5, 6, 2}, {3, 2, 6, 7}, {4, 5, 1, 0}
    };
    float[][] normals = {
      {0, 0, -1}, {0, 0, 1}, {-1, 0, 0},
      {1, 0, 0}, {0, 1, 0}, {0, -1, 0}
    };
    // Corners n = 0..3 get UV (0, 0), (1, 0), (1, 1) and (0, 1). The per-face corner order and
    // normals are paired by index in the two tables.
    for (int face = 0; face < 6; face++) {
      int base = m.vertexCount();
      for (int n = 0; n < 4; n++) {
        float[] point = p[faces[face][n]], normal = normals[face];
        m.vertex(
            new float[] {
              point[0], point[1], point[2], normal[0], normal[1], normal[2],
              (n == 1 || n == 2) ? 1f : 0f, n >= 2 ? 1f : 0f
            });
      }
      m.quad(base, base + 1, base + 2, base + 3);
    }
  }

  /** Twenty deterministic tree placements as [x, y, z, scale]. */
  public static float[] trees() {
    float[] values = new float[80];
    // The first twelve trees stand nearer than the rest.
    Random random = new Random(7317L);
    for (int n = 0; n < 20; n++) {
      double angle = n * 2.39996323; // Golden-angle spacing.
      // The first twelve radii fall in 48..85 and the rest in 120..210. Scales fall in 0.95..1.6,
      // and y is always 0.
      double radius = n < 12 ? 48 + random.nextDouble() * 37 : 120 + random.nextDouble() * 90;
      values[n * 4] = (float) (Math.cos(angle) * radius);
      values[n * 4 + 1] = 0;
      values[n * 4 + 2] = (float) (Math.sin(angle) * radius);
      values[n * 4 + 3] = .95f + random.nextFloat() * .65f;
    }
    return values;
  }

  /** Flat 640 by 640 grid at y = 0; UV spans the whole grid. */
  public static RenderGraph.Mesh landscape() {
    MeshBuilder m = mesh();
    // 160 steps over 640 units gives cells of 4 units and 161² = 25921 vertices.
    int steps = 160;
    for (int row = 0; row <= steps; row++)
      for (int col = 0; col <= steps; col++) {
        float x = ((float) col / steps - .5f) * 640;
        float z = ((float) row / steps - .5f) * 640;
        m.vertex(new float[] {x, 0, z, 0, 1, 0, (float) col / steps, (float) row / steps});
      }
    for (int row = 0; row < steps; row++)
      for (int col = 0; col < steps; col++) {
        int a = row * (steps + 1) + col;
        // This visits the cell's corners in the opposite turning order to the quads of beam() and
        // sphere().
        m.quad(a, a + steps + 1, a + steps + 2, a + 1);
      }
    return m.build();
  }

  /**
   * Six billboard cards scattered on a small disc. Each vertex sits at its card's centre; the
   * normal carries the corner offset and the flower index.
   */
  public static RenderGraph.Mesh meadow() {
    MeshBuilder m = mesh();
    for (int flower = 0; flower < 6; flower++) {
      double angle = flower * 2.39996323;
      // The square-root radius spreads the cards evenly by area out to 1.1. Card heights rise by
      // 0.035 per flower from 0.4.
      double radius = Math.sqrt((flower + .5) / 6) * 1.1;
      float x = (float) Math.cos(angle) * (float) radius;
      float z = (float) Math.sin(angle) * (float) radius;
      int base = m.vertexCount();
      for (int corner = 0; corner < 4; corner++) {
        float side = corner == 0 || corner == 3 ? -1f : 1f;
        float up = corner < 2 ? -1f : 1f;
        // The normal holds the corner's side (±1), its up (±1) and the flower index. UV.v is 1 on
        // the lower corners and 0 on the upper ones.
        m.vertex(
            new float[] {
              x, .4f + flower * .035f, z, side, up, flower,
              corner == 0 || corner == 3 ? 0f : 1f, corner < 2 ? 1f : 0f
            });
      }
      m.quad(base, base + 1, base + 2, base + 3);
    }
    return m.build();
  }

  /** Twisting, tapering trunk eight units tall. */
  public static RenderGraph.Mesh treeTrunk() {
    MeshBuilder m = mesh();
    int radial = 12, rows = 32;
    for (int row = 0; row <= rows; row++)
      for (int col = 0; col <= radial; col++) {
        float t = (float) row / rows;
        // The rings twist by 5.5 rad over the full height.
        double a = Math.PI * 2 * col / radial + t * 5.5;
        // The width tapers from 0.63 at the base to 0.189 at the top, with a ±12% ripple. The
        // whole trunk also sways in x by sin(2t) * 0.35.
        float width = .63f * (1f - t * .7f) * (1f + (float) Math.sin(a * 3 + t * 7) * .12f);
        m.vertex(
            new float[] {
              (float) Math.cos(a) * width + (float) Math.sin(t * 2) * .35f,
              t * 8f,
              (float) Math.sin(a) * width,
              (float) Math.cos(a),
              .07f,
              (float) Math.sin(a),
              col / (float) radial,
              t
            });
      }
    for (int row = 0; row < rows; row++)
      for (int col = 0; col < radial; col++) {
        int a = row * (radial + 1) + col;
        m.quad(a, a + 1, a + radial + 2, a + radial + 1);
      }
    return m.build();
  }

  /** Canopy of 100 leaf cards around height eight. */
  public static RenderGraph.Mesh treeLeaves() {
    MeshBuilder m = mesh();
    for (int leaf = 0; leaf < 100; leaf++) {
      // Leaves use the same area-even spiral as meadow(), out to radius 4.3. y wobbles 8 ± 0.6
      // with sin(leaf * 0.71).
      double a = leaf * 2.39996323, r = Math.sqrt((leaf + .5) / 100) * 4.3, tilt = leaf * .71;
      float x = (float) Math.cos(a) * (float) r, y = 8f + (float) Math.sin(tilt) * .6f,
          z = (float) Math.sin(a) * (float) r;
      int v = m.vertexCount();
      // Each leaf is a kite pointing outwards from its base, drooping at the tip.
      float dx = (float) Math.cos(a) * (.65f + leaf % 7 * .11f),
          dz = (float) Math.sin(a) * (.65f + leaf % 7 * .11f);
      m.vertex(new float[] {x, y, z, 0, 1, 0, 0, .5f});
      // The corners are the base, a shoulder offset sideways by (-dz, dx) * 0.35 and raised 0.18,
      // a tip 1.9 out and 0.5 lower, and the mirrored shoulder.
      m.vertex(new float[] {x + dx * .6f - dz * .35f, y + .18f, z + dz * .6f + dx * .35f, 0, 1, 0, .55f, 0});
      m.vertex(new float[] {x + dx * 1.9f, y - .5f, z + dz * 1.9f, 0, 1, 0, 1, .5f});
      m.vertex(new float[] {x + dx * .6f + dz * .35f, y + .18f, z + dz * .6f - dx * .35f, 0, 1, 0, .55f, 1});
      m.quad(v, v + 1, v + 2, v + 3);
    }
    return m.build();
  }

  // Lake shape: positive inside the wavy elliptical outline, negative outside.
  public static float lake(double x, double z, float radius) {
    // Fixed direction along which the lake centre is offset.
    double dirX = -0.3227, dirZ = -0.9465;
    // The lake centre lies 1.95 × radius along (dirX, dirZ).
    double dx = x - dirX * radius * 1.95, dz = z - dirZ * radius * 1.95;
    // Coordinates across and along that direction, scaled to the ellipse.
    double lx = (dx * -dirZ + dz * dirX) / (radius * 1.4), lz = (dx * dirX + dz * dirZ) / (radius * .75);
    // The angle selects a boundary radius of 1 plus four sine terms, which together change it by
    // at most ±0.205. The result is 1 at the centre, 0 on the boundary and negative outside; for
    // example, lx = 2 on a stretch where the terms cancel gives -1.
    double a = Math.atan2(lz, lx);
    return (float)
        (1
            - Math.sqrt(lx * lx + lz * lz)
                / (1 + .08 * Math.sin(a * 3 + 1.3) + .05 * Math.sin(a * 5 + .4) + .045 * Math.sin(a * 7 + 2.1) + .03 * Math.sin(a * 11 + .7)));
  }

  /**
   * Deterministic tree placements as [x, z, scale, yaw]. The first six are colossal and stand
   * further out.
   */
  public static float[] hanamiPlacements(int count, float minRadius) {
    float[] values = new float[count * 4];
    Random random = new Random(9127L);
    for (int n = 0; n < count; n++) {
      boolean colossal = n < 6;
      // Each tree draws the same four values in the same order (angle, radius, scale, yaw),
      // however many tries it takes, so the results do not depend on the lake test.
      double angle = n * 2.39996323 + random.nextDouble() * .35;
      // Colossal trees fall in minRadius + 28..83 and the others in minRadius + 8..42.
      double radius = colossal ? minRadius + 28 + random.nextDouble() * 55 : minRadius + 8 + random.nextDouble() * 34;
      // Turn the placement around the centre until it is clear of the lake.
      for (int tries = 0; tries < 16 && lake(Math.cos(angle) * radius, Math.sin(angle) * radius, minRadius) > (colossal ? -0.9 : -0.35); tries++)
        angle += .35;
      values[n * 4] = (float) (Math.cos(angle) * radius);
      // Slot 1 is z, not y. Scales fall in 38..64 for colossal trees and 11..20 for the others,
      // and yaw in 0..2π.
      values[n * 4 + 1] = (float) (Math.sin(angle) * radius);
      values[n * 4 + 2] = colossal ? 38 + random.nextFloat() * 26 : 11 + random.nextFloat() * 9;
      values[n * 4 + 3] = random.nextFloat() * 6.2831855f;
    }
    return values;
  }

  public static RenderGraph.Mesh hanamiTree() {
    MeshBuilder m = mesh();
    // One seeded sequence drives the branches, twigs and blossom cards in order.
    Random random = new Random(1717L);
    int trunkRings = 22;
    float[][] trunk = new float[trunkRings + 1][3];
    float[] trunkRadius = new float[trunkRings + 1];
    for (int k = 0; k <= trunkRings; k++) {
      float t = k / (float) trunkRings;
      trunk[k] = new float[] {(float) (Math.sin(t * 2.6) * .045 + t * t * .03), t * .62f, (float) (Math.cos(t * 2.1) * .03 - .03)};
      // The radius tapers from 0.07 to 0.0315. A flare term adds up to 0.085 but vanishes once t ≥
      // 0.2, so the base radius is 0.155.
      trunkRadius[k] = (float) (.07 * (1 - .55 * t) + .085 * Math.pow(Math.max(0, 1 - t * 5), 2.4));
    }
    tube(m, trunk, trunkRadius, 16, 0, 0);
    List<float[]> clusters = new ArrayList<>();
    for (int branch = 0; branch < 7; branch++) {
      double a = branch * Math.PI * 2 / 7 + random.nextDouble() * .5;
      // nextInt(8) gives 0..7, so branches leave from rings 11..18 of the trunk.
      int startRing = 11 + random.nextInt(8);
      float[] base = trunk[startRing];
      float reach = .3f + random.nextFloat() * .26f;
      float rise = .2f + random.nextFloat() * .22f;
      int rings = 12;
      float[][] path = new float[rings + 1][3];
      float[] radius = new float[rings + 1];
      for (int k = 0; k <= rings; k++) {
        float t = k / (float) rings;
        float d = t * reach;
        float lift = (float) (Math.sin(t * Math.PI * .5) * rise - t * t * .05);
        // The path turns 0.3 rad while reaching. It rises by up to rise and sags by t² * 0.05.
        path[k] = new float[] {base[0] + (float) Math.cos(a + t * .3) * d, base[1] + lift, base[2] + (float) Math.sin(a + t * .3) * d};
        // The radius starts at 70% of the trunk's radius at the start ring and tapers to 20% of
        // that, plus 0.004.
        radius[k] = trunkRadius[startRing] * .7f * (1 - t * .8f) + .004f;
      }
      // tube() puts UV.v in vOffset..vOffset + 0.19, so trunk (0), branches (0.6) and twigs (0.8)
      // occupy separate ranges.
      tube(m, path, radius, 9, 0, .6f);
      for (int sub = 0; sub < 3; sub++) {
        // The twigs leave from branch rings 4, 7 and 10, spreading at -0.9, 0 and +0.9 rad around
        // the branch angle.
        int from = 4 + sub * 3;
        float[] s0 = path[from];
        double sa = a + (sub - 1) * .9 + random.nextDouble() * .3;
        float sReach = .14f + random.nextFloat() * .14f, sRise = .05f + random.nextFloat() * .12f;
        int subRings = 7;
        float[][] sp = new float[subRings + 1][3];
        float[] sr = new float[subRings + 1];
        for (int k = 0; k <= subRings; k++) {
          float t = k / (float) subRings;
          sp[k] = new float[] {s0[0] + (float) Math.cos(sa) * sReach * t, s0[1] + sRise * (float) Math.sin(t * Math.PI * .5), s0[2] + (float) Math.sin(sa) * sReach * t};
          sr[k] = radius[from] * .55f * (1 - t * .8f) + .003f;
        }
        tube(m, sp, sr, 6, 0, .8f);
        // Each twig adds clusters at its tip and at its middle ring (7 / 2 = 3). With each branch
        // tip and the trunk top, that makes 7 * 7 + 1 = 50 clusters.
        clusters.add(new float[] {sp[subRings][0], sp[subRings][1] + .02f, sp[subRings][2], .13f + random.nextFloat() * .06f});
        clusters.add(new float[] {sp[subRings / 2][0], sp[subRings / 2][1] + .04f, sp[subRings / 2][2], .1f + random.nextFloat() * .05f});
      }
      clusters.add(new float[] {path[rings][0], path[rings][1] + .03f, path[rings][2], .17f + random.nextFloat() * .06f});
    }
    clusters.add(new float[] {trunk[trunkRings][0], trunk[trunkRings][1] + .12f, trunk[trunkRings][2], .22f});
    // Each cluster is a ball of blossom cards, [x, y, z, radius].
    for (float[] c : clusters) {
      // The card count grows with cluster radius; 0.22 gives 24 + 26.4, truncated to 50.
      int cards = (int) (24 + c[3] * 120);
      for (int n = 0; n < cards; n++) {
        // An acos of a uniform value gives evenly spread directions, and the cube root of the
        // radius fills the ball evenly by volume. Heights are then squashed to 70%.
        double u = random.nextDouble() * Math.PI * 2, v = Math.acos(random.nextDouble() * 2 - 1);
        float rad = c[3] * (float) Math.cbrt(random.nextDouble());
        float px = c[0] + (float) (Math.sin(v) * Math.cos(u)) * rad, py = c[1] + (float) Math.cos(v) * rad * .7f, pz = c[2] + (float) (Math.sin(v) * Math.sin(u)) * rad;
        float size = .1f + random.nextFloat() * .07f;
        double yaw = random.nextDouble() * Math.PI, tilt = (random.nextDouble() - .5) * 1.2;
        float ax = (float) Math.cos(yaw), az = (float) Math.sin(yaw);
        // The card's first axis lies flat at yaw. Its second is vertical tilted by tilt about that
        // axis, so the two stay perpendicular.
        float bx = (float) (-Math.sin(yaw) * Math.sin(tilt)), by = (float) Math.cos(tilt), bz = (float) (Math.cos(yaw) * Math.sin(tilt));
        // The normal points from the cluster centre raised 0.3, so blossoms on the underside still
        // lean upward.
        float nx = px - c[0], ny = py - c[1] + .3f, nz = pz - c[2], nl = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        int base = m.vertexCount();
        float seed = random.nextFloat();
        for (int corner = 0; corner < 4; corner++) {
          float cu = corner == 1 || corner == 2 ? 1 : -1, cv = corner >= 2 ? 1 : -1;
          // UV.u = 2 or 2.998 keeps the integer part at 2. UV.v spans 0..0.98 plus seed * 0.01,
          // which carries a small per-card random value.
          m.vertex(new float[] {px + (ax * cu + bx * cv) * size, py + by * cv * size, pz + (az * cu + bz * cv) * size, nx / nl, ny / nl, nz / nl, 2 + (cu + 1) * .499f, (cv + 1) * .5f * .98f + seed * .01f});
        }
        m.quad(base, base + 1, base + 2, base + 3);
      }
      int strands = 0;
      for (int n = 0; n < strands; n++) {
        double u = random.nextDouble() * Math.PI * 2;
        float rad = c[3] * (.4f + random.nextFloat() * .6f);
        float sx = c[0] + (float) Math.cos(u) * rad, sy = c[1] - c[3] * .35f, sz = c[2] + (float) Math.sin(u) * rad;
        float length = .1f + random.nextFloat() * .2f, width = .012f + random.nextFloat() * .008f;
        double face = random.nextDouble() * Math.PI;
        float fx = (float) Math.cos(face) * width, fz = (float) Math.sin(face) * width;
        int base = m.vertexCount(), rows = 6;
        for (int k = 0; k <= rows; k++) {
          float t = k / (float) rows;
          for (int side = -1; side <= 1; side += 2) m.vertex(new float[] {sx + fx * side * (1 - t * .6f), sy - length * t, sz + fz * side * (1 - t * .6f), 0, 1, 0, 4 + (side + 1) * .499f, t});
        }
        for (int k = 0; k < rows; k++) m.quad(base + k * 2, base + k * 2 + 1, base + k * 2 + 3, base + k * 2 + 2);
      }
    }
    return m.build();
  }


  // Tube of rings along the path, each ring oriented by the local tangent.
  static void tube(MeshBuilder m, float[][] path, float[] radius, int sides, int material, float vOffset) {
    int base = m.vertexCount();
    for (int k = 0; k < path.length; k++) {
      // The tangent is a central difference, one-sided at the ends. The path needs at least two
      // points and no two neighbours at the same position.
      float[] a = path[Math.max(0, k - 1)], b = path[Math.min(path.length - 1, k + 1)];
      float tx = b[0] - a[0], ty = b[1] - a[1], tz = b[2] - a[2], tl = (float) Math.sqrt(tx * tx + ty * ty + tz * tz);
      tx /= tl; ty /= tl; tz /= tl;
      // The reference up is Y unless the tangent is nearly vertical (|ty| > 0.95), in which case X
      // is used so the cross product stays usable.
      float ux = 0, uy = 1, uz = 0; if (Math.abs(ty) > .95f) { ux = 1; uy = 0; }
      // r = tangent × up, normalised, and s = r × tangent completes the frame around which the
      // ring is laid.
      float rx = ty * uz - tz * uy, ry = tz * ux - tx * uz, rz = tx * uy - ty * ux, rl = (float) Math.sqrt(rx * rx + ry * ry + rz * rz);
      rx /= rl; ry /= rl; rz /= rl;
      float sx = ry * tz - rz * ty, sy = rz * tx - rx * tz, sz = rx * ty - ry * tx;
      // Each ring holds sides + 1 vertices, with the last repeating the first. UV.u = material +
      // fraction * 0.999 keeps the integer part equal to material.
      for (int s = 0; s <= sides; s++) {
        double angle = Math.PI * 2 * s / sides; float c = (float) Math.cos(angle), d = (float) Math.sin(angle);
        float nx = rx * c + sx * d, ny = ry * c + sy * d, nz = rz * c + sz * d;
        m.vertex(new float[] {path[k][0] + nx * radius[k], path[k][1] + ny * radius[k], path[k][2] + nz * radius[k], nx, ny, nz, material + s / (float) sides * .999f, vOffset + k / (float) (path.length - 1) * .19f});
      }
    }
    for (int k = 0; k < path.length - 1; k++) for (int s = 0; s < sides; s++) {
      // Ring k starts at base + k * (sides + 1). The quad joins columns s and s + 1 of ring k to
      // the same columns of ring k + 1.
      int a = base + k * (sides + 1) + s; m.quad(a, a + 1, a + sides + 2, a + sides + 1);
    }
  }

  public static RenderGraph.Mesh groundDisc() {
    MeshBuilder m = mesh();
    m.vertex(new float[] {-1, 0, -1, 0, 1, 0, 0, 0});
    m.vertex(new float[] {1, 0, -1, 0, 1, 0, 1, 0});
    m.vertex(new float[] {1, 0, 1, 0, 1, 0, 1, 1});
    m.vertex(new float[] {-1, 0, 1, 0, 1, 0, 0, 1});
    // The corners are listed in the reverse of their creation order, the opposite turning to
    // disc()'s quad(0, 1, 2, 3).
    m.quad(0, 3, 2, 1);
    return m.build();
  }

  /**
   * Player model with inner and outer skin layers. Attribute 3 holds the part index (0 head, 1
   * body, 2-3 arms, 4-5 legs) so each part can be posed separately.
   */
  public static RenderGraph.Mesh skinModel() {
    // This vertex takes nine floats (36 bytes): position, normal and UV as in mesh(), plus
    // attribute 3, one float at byte 32 for the part index.
    MeshBuilder m =
        new MeshBuilder(
            36,
            List.of(
                new RenderGraph.Attribute(0, 3, RenderGraph.AttributeType.FLOAT, false, false, 0),
                new RenderGraph.Attribute(1, 3, RenderGraph.AttributeType.FLOAT, false, false, 12),
                new RenderGraph.Attribute(2, 2, RenderGraph.AttributeType.FLOAT, false, false, 24),
                new RenderGraph.Attribute(3, 1, RenderGraph.AttributeType.FLOAT, false, false, 32)),
            RenderGraph.Topology.TRIANGLES);
    // Each row holds the inner layer's texture origin (u, v) followed by the outer layer's.
    int[][] uv = {
      {0, 0, 32, 0},
      {16, 16, 16, 32},
      {40, 16, 40, 32},
      {32, 48, 48, 48},
      {0, 16, 0, 32},
      {16, 48, 0, 48}
    };
    // Each row is a centre x, bottom y and centre z, followed by width, height and depth in
    // texels.
    float[][] shape = {
      {0, 1.5f, 0, 8, 8, 8},
      {0, .75f, 0, 8, 12, 4},
      {-.375f, .75f, 0, 4, 12, 4},
      {.375f, .75f, 0, 4, 12, 4},
      {-.125f, 0, 0, 4, 12, 4},
      {.125f, 0, 0, 4, 12, 4}
    };
    for (int part = 0; part < 6; part++)
      for (int layer = 0; layer < 2; layer++) {
        float[] q = shape[part];
        // The outer layer is grown by 1/32 on the head and 1/64 elsewhere.
        float expand = layer == 0 ? 0f : part == 0 ? .03125f : .015625f;
        // One texel is 1/16 unit. Width and depth are halved into half-extents, while the height
        // is the full rise. The head (8 texels) spans y 1.5..2 and is 0.5 wide. Lowering y by
        // expand while adding 2 * expand to the height grows the shell both down and up.
        skinBox(
            m,
            q[0],
            q[1] - expand,
            q[2],
            q[3] / 32f + expand,
            q[4] / 16f + expand * 2f,
            q[5] / 32f + expand,
            uv[part][layer * 2],
            uv[part][layer * 2 + 1],
            (int) q[3],
            (int) q[4],
            (int) q[5],
            part);
      }
    return m.build();
  }

  /**
   * The box is built as in box(), but each face samples its own texel rectangle and every vertex
   * carries joint as the ninth float.
   */
  static void skinBox(
      MeshBuilder m,
      float x,
      float y,
      float z,
      float sx,
      float sy,
      float sz,
      int u,
      int v,
      int w,
      int h,
      int d,
      int joint) {
    float[][] p = {
      {x - sx, y, z - sz}, {x + sx, y, z - sz}, {x + sx, y + sy, z - sz}, {x - sx, y + sy, z - sz},
      {x - sx, y, z + sz}, {x + sx, y, z + sz}, {x + sx, y + sy, z + sz}, {x - sx, y + sy, z + sz}
    };
    int[][] faces = {
      {0, 1, 2, 3}, {5, 4, 7, 6}, {4, 0, 3, 7},
      {1, 5, 6, 2}, {3, 2, 6, 7}, {4, 5, 1, 0}
    };
    float[][] normals = {
      {0, 0, -1}, {0, 0, 1}, {-1, 0, 0},
      {1, 0, 0}, {0, 1, 0}, {0, -1, 0}
    };
    // Texture rectangles of the 64x64 skin layout: x, y, width, height.
    int[][] rects = {
      {u + d, v + d, w, h}, {u + d + w + d, v + d, w, h}, {u, v + d, d, h},
      {u + d + w, v + d, d, h}, {u + d, v, w, d}, {u + d + w, v, w, d}
    };
    for (int face = 0; face < 6; face++) {
      int base = m.vertexCount();
      int[] rect = rects[face];
      for (int n = 0; n < 4; n++) {
        float[] point = p[faces[face][n]], normal = normals[face];
        // Corners 0 and 3 take the rectangle's right edge and corners 0 and 1 its bottom edge.
        // Texel values are divided by 64 to give UVs.
        float tx = n == 0 || n == 3 ? rect[0] + rect[2] : rect[0];
        float ty = n < 2 ? rect[1] + rect[3] : rect[1];
        m.vertex(
            new float[] {
              point[0], point[1], point[2], normal[0], normal[1], normal[2], tx / 64f, ty / 64f, joint
            });
      }
      m.quad(base, base + 1, base + 2, base + 3);
    }
  }

  /** Companion figure of the given type (0, 1 or 2); type 2 is shorter. */
  public static RenderGraph.Mesh companion(int type) {
    MeshBuilder m = mesh();
    // Any type other than 0 or 1 takes the last branch below, but only type 2 gets the shorter h.
    // h scales the shared parts' heights and vertical positions, while the type-specific parts use
    // fixed heights.
    float h = type == 2 ? .73f : 1f;
    // Head, torso and limbs shared by every type.
    stone(m, 0, 1.65f * h, 0, .185f, .235f * h, .17f, 0, 1);
    stone(m, 0, 1.8f * h, .012f, .2f, .14f * h, .185f, 5, 11);
    stone(m, 0, 1.07f * h, 0, type == 2 ? .33f : .255f, .39f * h, .18f, 1, 2);
    for (int side = -1; side <= 1; side += 2) {
      // Seeds such as 12 + side differ between left and right, so mirrored limbs get different
      // rough shapes.
      stone(m, side * .32f, 1.22f * h, 0, .12f, .14f * h, .14f, 2, 12 + side);
      stone(m, side * .345f, .98f * h, 0, .088f, .28f * h, .09f, 2, 3 + side);
      stone(m, side * .35f, .72f * h, -.015f, .085f, .095f * h, .075f, 0, 20 + side);
      stone(m, side * .12f, .37f * h, 0, .095f, .34f * h, .105f, 3, 6 + side);
      stone(m, side * .12f, .07f, -.065f, .1f, .08f, .16f, 4, 25 + side);
      stone(m, side * .07f, 1.66f * h, -.171f, .025f, .012f, .007f, 7, 30 + side);
    }
    if (type == 0) {
      for (int side = -1; side <= 1; side += 2)
        stone(m, side * .16f, 1.85f, -.1f, .13f, .11f, .09f, 5, 40 + side);
      for (int n = 0; n < 5; n++)
        stone(m, (n - 2) * .085f, 1.41f, .18f, .085f, .06f, .06f, 6, 50 + n);
      stone(m, 0, .91f, .2f, .31f, .5f, .028f, 8, 61);
      box(m, .49f, .11f, 0, .025f, .9f, .026f);
      box(m, .49f, .99f, 0, .12f, .025f, .045f);
      stone(m, .49f, 1.08f, 0, .035f, .065f, .035f, 6, 62);
    } else if (type == 1) {
      stone(m, 0, .61f, 0, .29f, .57f, .22f, 8, 7);
      for (int side = -1; side <= 1; side += 2)
        stone(m, side * .15f, 1.12f, -.175f, .035f, .34f, .025f, 6, 40 + side);
      box(m, .46f, 0, 0, .022f, 1.82f, .022f);
      stone(m, .46f, 1.91f, 0, .09f, .12f, .08f, 6, 8);
      for (int side = -1; side <= 1; side += 2)
        stone(m, side * .07f, 1.68f, -.177f, .052f, .037f, .007f, 6, 45 + side);
    } else {
      stone(m, 0, 1.33f, 0, .26f, .19f, .24f, 5, 7);
      for (int side = -1; side <= 1; side += 2) {
        stone(m, side * .27f, 1.44f, 0, .075f, .17f, .075f, 6, 40 + side);
        stone(m, side * .075f, 1.17f, -.17f, .08f, .16f, .07f, 8, 50 + side);
      }
      stone(m, 0, 1.04f, -.19f, .1f, .2f, .07f, 8, 51);
      box(m, .48f, .12f, 0, .025f, .95f, .025f);
      stone(m, .51f, 1.1f, 0, .23f, .18f, .05f, 6, 10);
    }
    return m.build();
  }

  /** Stone golem; every stone gets its own seed. */
  public static RenderGraph.Mesh golem() {
    MeshBuilder m = mesh();
    // s rises after every stone, so each stone gets its own seed. Reordering or inserting calls
    // therefore reshapes every later stone.
    int s = 1;
    stone(m, 0, 4.64f, 0, 2.05f, 1.45f, 1.02f, 0, s++);
    stone(m, 0, 3.38f, 0, 1.42f, .77f, .87f, 1, s++);
    stone(m, 0, 6.42f, -.05f, .91f, .73f, .73f, 2, s++);
    stone(m, 0, 5.77f, 0, .56f, .37f, .51f, 2, s++);
    for (int side = -1; side <= 1; side += 2) {
      // m0 gives the left and right limbs neighbouring part numbers, from 3..4 up to 19..20.
      int m0 = side < 0 ? 0 : 1;
      // Arm from shoulder down to the hand.
      stone(m, side * 2.15f, 5.14f, 0, .79f, .78f, .83f, 3 + m0, s++);
      stone(m, side * 2.43f, 4.52f, 0, .69f, .76f, .68f, 5 + m0, s++);
      stone(m, side * 2.57f, 3.84f, 0, .57f, .46f, .59f, 7 + m0, s++);
      stone(m, side * 2.64f, 3.25f, -.02f, .65f, .7f, .68f, 9 + m0, s++);
      stone(m, side * 2.67f, 2.61f, -.08f, .74f, .5f, .74f, 11 + m0, s++);
      for (int finger = 0; finger < 3; finger++)
        stone(
            m,
            side * (2.31f + finger * .28f),
            2.45f,
            -.55f,
            .16f,
            .29f,
            .22f,
            11 + m0,
            s++);
      // Leg down to the foot.
      stone(m, side * .92f, 2.55f, 0, .69f, .88f, .72f, 13 + m0, s++);
      stone(m, side * .95f, 1.66f, -.06f, .65f, .43f, .66f, 15 + m0, s++);
      stone(m, side * .95f, 1.06f, 0, .56f, .68f, .61f, 17 + m0, s++);
      stone(m, side * .95f, .32f, -.32f, .73f, .3f, 1f, 19 + m0, s++);
    }
    for (int row = 0; row < 2; row++)
      for (int col = 0; col < 3; col++) {
        float x = (col - 1) * 1.14f, y = 4.12f + row * .96f;
        // Six plates sit in a 2 × 3 grid on the front at z = -0.94, with part 0.
        stone(m, x, y, -.94f, .7f, .58f, .26f, 0, s++);
      }
    for (int side = -1; side <= 1; side += 2) {
      // These stones use part 90, outside the 0..20 range of the body parts.
      stone(m, side * .39f, 6.52f, -.75f, .19f, .075f, .025f, 90, s++);
      stone(m, side * .39f, 6.65f, -.7f, .31f, .1f, .12f, 2, s++);
    }
    stone(m, 0, 6.12f, -.78f, .38f, .045f, .025f, 90, s++);
    stone(m, 0, 6.28f, -.8f, .12f, .16f, .13f, 2, s++);
    return m.build();
  }

  /**
   * The private constructor means the class has only static members and no instances.
   */
  private EwigkeitMeshes() {}
}
