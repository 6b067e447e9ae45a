// Stand-in for cosmicentropy's ClientConfig (com.github.prinevo.cosmicentropy.platform.neoforge): the renderer's client settings (defaults).
package com.github.prinevo.cosmicentropy.platform.neoforge;

import java.util.function.Supplier;

public final class ClientConfig {
    /** GPU memory budget for render targets, in MiB. */
    public static final Supplier<Integer> FRAMEWORK_TARGET_BUDGET = () -> 256;

    private ClientConfig() {}
}
