package com.github.prinevo.moreskills.client.fx.phainon;

import com.github.prinevo.cosmicentropy.api.render.MeshBuilder;
import com.github.prinevo.cosmicentropy.api.render.RenderGraph;
import com.github.prinevo.moreskills.client.fx.ewigkeit.EwigkeitMeshes;

/**
 * Unit meshes of the Phainon scenes, in the same layout as EwigkeitMeshes (position, normal and UV,
 * eight floats a vertex), so the shared shapes come from there and only the annulus and cube are
 * built here. Every call returns the same geometry.
 */
public final class PhainonMeshes {
    private PhainonMeshes() {
    }

    /** Unit card in the local XY plane facing +Z. */
    public static RenderGraph.Mesh disc() {
        return EwigkeitMeshes.disc();
    }

    /** Zero-width strip up local +Y; the normal's X holds the edge side. */
    public static RenderGraph.Mesh ribbon() {
        return EwigkeitMeshes.ribbon();
    }

    /** Unit sphere of lon slices by lat rings. */
    public static RenderGraph.Mesh sphere(int lon, int lat) {
        return EwigkeitMeshes.sphere(lon, lat);
    }

    /** Open unit cylinder along local +Y. */
    public static RenderGraph.Mesh tube() {
        return EwigkeitMeshes.beam();
    }

    /** A single rough stone. */
    public static RenderGraph.Mesh rock() {
        return EwigkeitMeshes.debris();
    }

    /**
     * Flat ring from radius 0.5 to 1 in the local XZ plane facing +Y. UV.u runs around it, UV.v
     * from the inner (0) to the outer (1) edge; step 96 repeats step 0 with u = 1.
     */
    public static RenderGraph.Mesh annulus() {
        MeshBuilder m = EwigkeitMeshes.mesh();
        int steps = 96;
        for (int n = 0; n <= steps; n++)
            for (int e = 0; e < 2; e++) {
                double a = Math.PI * 2 * n / steps, r = e == 0 ? 0.5 : 1.0;
                m.vertex(new float[] {(float) (Math.cos(a) * r), 0, (float) (Math.sin(a) * r), 0, 1, 0, (float) n / steps, e});
            }
        for (int n = 0; n < steps; n++) m.quad(n * 2, n * 2 + 2, n * 2 + 3, n * 2 + 1);
        return m.build();
    }

    /** Cube from -1 to 1 on each axis, flat-shaded; every face gets the full UV square. */
    public static RenderGraph.Mesh cube() {
        MeshBuilder m = EwigkeitMeshes.mesh();
        float[][] normals = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
        for (float[] n : normals) {
            // Two axes across the face: u = a perpendicular axis, v = n x u, so corners wind
            // counter-clockwise seen from outside.
            float[] u = n[1] != 0 ? new float[] {1, 0, 0} : new float[] {0, 1, 0};
            float[] v = {n[1] * u[2] - n[2] * u[1], n[2] * u[0] - n[0] * u[2], n[0] * u[1] - n[1] * u[0]};
            int base = m.vertexCount();
            float[][] corners = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
            for (float[] c : corners) {
                m.vertex(new float[] {
                    n[0] + u[0] * c[0] + v[0] * c[1], n[1] + u[1] * c[0] + v[1] * c[1], n[2] + u[2] * c[0] + v[2] * c[1],
                    n[0], n[1], n[2], (c[0] + 1) * 0.5f, (c[1] + 1) * 0.5f});
            }
            m.quad(base, base + 1, base + 2, base + 3);
        }
        return m.build();
    }
}
