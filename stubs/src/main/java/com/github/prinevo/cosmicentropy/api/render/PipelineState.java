// Stand-in for cosmicentropy's PipelineState (com.github.prinevo.cosmicentropy.api.render): blend/depth/cull settings of a draw.
package com.github.prinevo.cosmicentropy.api.render;

public record PipelineState(Blend blend, Depth depth, Cull cull) {
    public enum Blend { NONE, ALPHA, ADDITIVE }
    public enum Cull { NONE, BACK, FRONT }
    public enum Compare { ALWAYS, LESS, LEQUAL, GREATER, GEQUAL, EQUAL, NEVER }

    public record Depth(boolean test, boolean write, Compare compare, boolean clamp, boolean offset, int offsetFactor, int offsetUnits) {
        public static final Depth NONE = new Depth(false, false, Compare.ALWAYS, false, false, 0, 0);
        public static final Depth OPAQUE = new Depth(true, true, Compare.LEQUAL, false, false, 0, 0);
        public static final Depth READ_ONLY = new Depth(true, false, Compare.LEQUAL, false, false, 0, 0);
        public Depth withClamp(boolean clamp) { return new Depth(test, write, compare, clamp, offset, offsetFactor, offsetUnits); }
    }

    public static final PipelineState FULLSCREEN = new PipelineState(Blend.NONE, Depth.NONE, Cull.NONE);
    public static final PipelineState OPAQUE = new PipelineState(Blend.NONE, Depth.OPAQUE, Cull.BACK);
    public static final PipelineState TRANSLUCENT = new PipelineState(Blend.ALPHA, Depth.READ_ONLY, Cull.NONE);
    public static final PipelineState ADDITIVE = new PipelineState(Blend.ADDITIVE, Depth.READ_ONLY, Cull.NONE);

    public PipelineState withDepth(Depth depth) { return new PipelineState(blend, depth, cull); }
    public PipelineState withCull(Cull cull) { return new PipelineState(blend, depth, cull); }
}
