// Stand-in for cosmicentropy's EntropyRenderer (com.github.prinevo.cosmicentropy.client): the renderer; only its per-frame data type is used.
package com.github.prinevo.cosmicentropy.client;

public final class EntropyRenderer {
    private EntropyRenderer() {}

    /** Per-frame camera and timing data handed to the pipeline (empty here). */
    public static final class Frame {
        public Frame() {}
    }
}
