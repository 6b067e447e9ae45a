package com.github.prinevo.moreskills.client.fx.phainon;

import com.github.prinevo.cosmicentropy.core.EffectKind;
import com.github.prinevo.cosmicentropy.core.EffectSpec;
import com.github.prinevo.cosmicentropy.platform.neoforge.ServerEffects;
import com.github.prinevo.moreskills.handler.phainon.vfx.PhainonEntropyMarkers;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the Phainon marker effects (SDF effects whose seed carries a marker in its top 16 bits,
 * see PhainonEntropyMarkers) that are running at a tick, so render passes know what to draw.
 */
public final class PhainonEntropyMesh {
    private PhainonEntropyMesh() {
    }

    /**
     * Markers of the given kind alive at tick: started at or before it and not yet past their
     * duration. An empty list means the pass draws nothing.
     */
    public static List<EffectSpec> markers(long marker, long tick) {
        long kind = marker & PhainonEntropyMarkers.MASK;
        List<EffectSpec> out = new ArrayList<>();
        for (EffectSpec spec : ServerEffects.recent()) {
            if (spec.kind() != EffectKind.SDF || (spec.seed() & PhainonEntropyMarkers.MASK) != kind) continue;
            if (tick >= spec.startTick() && tick < spec.startTick() + Math.max(1, spec.durationTicks())) out.add(spec);
        }
        return out;
    }
}
