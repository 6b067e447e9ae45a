// Stand-in for cosmicentropy's Capabilities (com.github.prinevo.cosmicentropy.api.render): what the GPU offers (nothing special here).
package com.github.prinevo.cosmicentropy.api.render;

public record Capabilities(boolean compute) {
    public static final Capabilities NONE = new Capabilities(false);
}
