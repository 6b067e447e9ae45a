// Stand-in for cosmicentropy's Compatibility (com.github.prinevo.cosmicentropy.api.render): which other renderers are present; none here.
package com.github.prinevo.cosmicentropy.api.render;

import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Compatibility {
    private Compatibility() {}

    public enum Policy { SAFE, COOPERATIVE }
    public enum Mode { EXCLUSIVE, COOPERATIVE }
    public enum StagePrecision { EXACT, APPROXIMATE, UNAVAILABLE }

    public record Snapshot(Mode mode, boolean irisPresent, boolean shaderPackActive, boolean veilPresent, boolean sodiumPresent,
                           boolean embeddiumPresent, List<String> renderers, Map<RenderStage, StagePrecision> stages,
                           Set<String> externalAttachments, String description) {
        public boolean allows(RenderStage stage, Policy policy) { return !shaderPackActive || policy == Policy.COOPERATIVE; }
    }

    private static final Snapshot NONE = new Snapshot(Mode.EXCLUSIVE, false, false, false, false, false, List.of(), Map.of(), Set.of(), "no other renderer");

    public static Snapshot snapshot() { return NONE; }
}
