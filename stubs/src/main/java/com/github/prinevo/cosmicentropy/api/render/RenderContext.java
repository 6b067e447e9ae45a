// Stand-in for cosmicentropy's RenderContext (com.github.prinevo.cosmicentropy.api.render): what a pass may do while drawing. Every call does
// nothing here; frame() answers an empty frame.
package com.github.prinevo.cosmicentropy.api.render;

import org.joml.Matrix4f;

import java.nio.ByteBuffer;

public interface RenderContext {
    enum Raster { FULLSCREEN, MESH }

    record Frame(long tick, float partialTick, float seconds, double cameraX, double cameraY, double cameraZ, int width, int height,
                 Matrix4f view, Matrix4f projection, Matrix4f viewProjection, Matrix4f inverseViewProjection) {
        /** Running frame number (the tick here). */
        public long index() { return tick; }
        /** Whether a sphere at (x, y, z) is worth drawing; always true here. */
        public boolean visible(double x, double y, double z, float radius, double maxDistance) { return true; }
        public static final Frame EMPTY = new Frame(0, 0, 0, 0, 0, 0, 1, 1, new Matrix4f(), new Matrix4f(), new Matrix4f(), new Matrix4f());
    }

    default Frame frame() { return Frame.EMPTY; }
    default Capabilities capabilities() { return Capabilities.NONE; }
    default boolean resourceAvailable(String id) { return false; }

    default void target(String id) {}
    default int targetWidth() { return frame().width(); }
    default int targetHeight() { return frame().height(); }
    default void drawBuffers(int[] attachments) {}
    default void clear(float r, float g, float b, float a, boolean depth) {}
    default void clearAttachment(int attachment, float r, float g, float b, float a) {}
    default void scissor(int x, int y, int width, int height) {}
    default void scissorOff() {}
    default void state(PipelineState state) {}
    default void raster(Raster raster) {}
    default void program(String id) {}
    default void texture(String id, int attachment, int unit, String sampler) {}
    default void sampling(int unit, RenderGraph.Sampling sampling) {}
    default void uniformBuffer(String id, int binding, String block) {}
    default void upload(String id, long offset, int length, ByteBuffer data) {}
    default void blit(String from, String to, boolean color, boolean depth) {}
    default void fullscreen() {}
    default void draw(String mesh, int instances) {}
    default void uploadMesh(String mesh, long frameIndex, ByteBuffer vertices, java.nio.IntBuffer indices) {}
    default void drawStream(String mesh, int instances) {}

    default void uniform(String name, int value) {}
    default void uniform(String name, float value) {}
    default void uniform(String name, long x, long y) {}
    default void uniform(String name, float x, float y) {}
    default void uniform(String name, float x, float y, float z) {}
    default void uniform(String name, float x, float y, float z, float w) {}
    default void uniform(String name, float[] values) {}
    default void uniform(String name, Matrix4f matrix) {}
    default void uniformVec4Array(String name, float[] values) {}
}
