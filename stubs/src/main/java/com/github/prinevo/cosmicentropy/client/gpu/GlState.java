// Stand-in for cosmicentropy's GlState (com.github.prinevo.cosmicentropy.client.gpu): saves and restores GL state (no GL here: does nothing).
package com.github.prinevo.cosmicentropy.client.gpu;

public class GlState {
    public GlState() {}
    public void capture() {}
    public void prepare() {}
    public void restore() {}
}
