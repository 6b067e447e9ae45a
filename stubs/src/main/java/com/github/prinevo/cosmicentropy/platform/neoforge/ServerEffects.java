// Stand-in for cosmicentropy's ServerEffects (com.github.prinevo.cosmicentropy.platform.neoforge): effects spawned from the server side; they are
// recorded (recent() lists them) and not sent anywhere.
package com.github.prinevo.cosmicentropy.platform.neoforge;

import com.github.prinevo.cosmicentropy.core.EffectKind;
import com.github.prinevo.cosmicentropy.core.EffectSpec;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import java.util.ArrayList;
import java.util.List;

public final class ServerEffects {
    private static final List<EffectSpec> RECENT = new ArrayList<>();

    private ServerEffects() {}

    public static EffectSpec spawn(ServerLevel level, EffectKind kind, Vec3 position, Vec3 direction, int durationTicks, long seed,
                                   float radius, float intensity, float speed, float distortion) {
        return spawnAt(level, kind, position, direction, level.getGameTime(), durationTicks, seed, radius, intensity, speed, distortion);
    }

    public static synchronized EffectSpec spawnAt(ServerLevel level, EffectKind kind, Vec3 position, Vec3 direction, long startTick, int durationTicks,
                                                  long seed, float radius, float intensity, float speed, float distortion) {
        EffectSpec spec = new EffectSpec(kind, position.x, position.y, position.z, (float) direction.x, (float) direction.y, (float) direction.z, startTick, durationTicks,
                seed, radius, intensity, speed, distortion);
        RECENT.add(spec);
        if (RECENT.size() > 256) RECENT.remove(0);
        return spec;
    }

    public static synchronized List<EffectSpec> recent() { return List.copyOf(RECENT); }
}
