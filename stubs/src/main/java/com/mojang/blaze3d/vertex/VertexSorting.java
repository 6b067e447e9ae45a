// Stand-in for Minecraft's VertexSorting (com.mojang.blaze3d.vertex): sort keys by distance; only the constants are used.
package com.mojang.blaze3d.vertex;

import org.joml.Vector3f;

@FunctionalInterface
public interface VertexSorting {
    VertexSorting DISTANCE_TO_ORIGIN = v -> -v.lengthSquared();
    VertexSorting ORTHOGRAPHIC_Z = v -> -v.z();

    float apply(Vector3f vertex);
}
