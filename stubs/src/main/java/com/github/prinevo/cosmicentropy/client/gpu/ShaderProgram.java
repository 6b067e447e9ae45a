// Stand-in for cosmicentropy's ShaderProgram (com.github.prinevo.cosmicentropy.client.gpu): a GL shader; keeps its source ids, uniform calls do nothing.
package com.github.prinevo.cosmicentropy.client.gpu;

import org.joml.Matrix4f;

import java.io.IOException;

public class ShaderProgram implements AutoCloseable {
    @FunctionalInterface
    public interface Source {
        String read(String path) throws IOException;
    }

    private final String vertex, fragment;

    /** Reads both sources through the given reader (a missing source throws). */
    public ShaderProgram(Source source, String vertex, String fragment, boolean geometry) throws IOException {
        source.read(vertex);
        source.read(fragment);
        this.vertex = vertex;
        this.fragment = fragment;
    }

    public String vertex() { return vertex; }
    public String fragment() { return fragment; }
    public void use() {}
    public int location(String name) { return -1; }
    public void f(String name, float value) {}
    public void i(String name, int value) {}
    public void v2(String name, float x, float y) {}
    public void matrix(String name, Matrix4f matrix) {}
    @Override public void close() {}
}
