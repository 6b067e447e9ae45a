/*
 * Game tests call the static filters that choose which players receive Ewigkeit and Ronova effect
 * payloads, and whether a client may start a Ronova film. They build values directly and spawn no
 * entities, so each check is a plain predicate call.
 */
package com.github.prinevo.moreskills.gametest;

import com.github.prinevo.moreskills.client.fx.RonovaFilm;
import com.github.prinevo.moreskills.net.msg.EwigkeitVfxPayload;
import com.github.prinevo.moreskills.net.msg.RonovaFinalityVfxPayload;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("tensuramoreskills")
@PrefixGameTestTemplate(false)
public final class MultiplayerVisibilityGameTests {
    @GameTest(template = "phainon_arena", timeoutTicks = 40)
    public static void ewigkeit_effects_reach_endpoint_and_large_domain_observers(GameTestHelper h) {
        // The observer at (308,64,0) is 8 blocks from the beam's far point but 308 from its start,
        // so reaching it shows the endpoint counts.
        EwigkeitVfxPayload beam = new EwigkeitVfxPayload(67, 1, 1, 0, 64, 0, 300, 64, 0, 30f, 130);
        h.assertTrue(EwigkeitVfxPayload.visibleTo(beam, 2, new Vec3(308, 64, 0), 96),
                "Nearby observer at the beam impact receives no effect");
        // Viewer id 1 matches this payload's caster, who sees the effect even 1000 blocks away,
        // beyond the 96-block range.
        h.assertTrue(EwigkeitVfxPayload.visibleTo(beam, 1, new Vec3(1000, 64, 0), 96),
                "Caster lost their own effect");
        h.assertTrue(!EwigkeitVfxPayload.visibleTo(beam, 2, new Vec3(1000, 64, 0), 96),
                "Distant observer received a beam effect");
        EwigkeitVfxPayload domain = new EwigkeitVfxPayload(10, 1, 0, 0, 64, 0, 0, 64, 0, 128f, 2400, 150);
        // The observer is 120 blocks away, inside the 128 domain radius, so the radius widens
        // reach past the 32-block range passed in.
        h.assertTrue(EwigkeitVfxPayload.visibleTo(domain, 2, new Vec3(120, 64, 0), 32),
                "Player inside a configured large flower domain receives no realm state");
        EwigkeitVfxPayload stop = new EwigkeitVfxPayload(10, 1, 0, 0, 64, 0, 0, 64, 0, 128f, 0);
        // The stop payload keeps the 128 radius, so it must reach the same observer at 120 blocks.
        h.assertTrue(EwigkeitVfxPayload.visibleTo(stop, 2, new Vec3(120, 64, 0), 32),
                "Domain stop cannot reach its former recipients");
        h.assertTrue(!EwigkeitVfxPayload.visibleTo(domain, 2, new Vec3(1000, 64, 0), 32),
                "Flower domain was broadcast across the world");
        h.succeed();
    }

    @GameTest(template = "phainon_arena", timeoutTicks = 40)
    public static void ronova_direction_payload_is_not_a_remote_world_position(GameTestHelper h) {
        Vec3 center = new Vec3(10000, 64, 10000);
        Vec3 direction = new Vec3(0, 0, 1);
        // For kind 0 the vector is only a direction, so distance is measured from the center. An
        // observer at the origin is about 14142 blocks away, far over 1,000,000 squared.
        h.assertTrue(RonovaFinalityVfxPayload.viewerDistanceSquared(0, new Vec3(0, 0, 0), center, direction) > 1_000_000.0,
                "Directional wave was broadcast to unrelated players near world origin");
        // Four blocks along x from the center gives a squared distance of 16.
        h.assertTrue(RonovaFinalityVfxPayload.viewerDistanceSquared(0, center.add(4, 0, 0), center, direction) == 16.0,
                "Nearby wave observer was excluded");
        // For kind 1 the same vector is a world position: an observer standing on it is at
        // distance 0.
        h.assertTrue(RonovaFinalityVfxPayload.viewerDistanceSquared(1, new Vec3(0, 0, 1), center, direction) == 0.0,
                "Remote projectile impact observer was excluded");
        h.succeed();
    }

    @GameTest(template = "phainon_arena", timeoutTicks = 40)
    public static void ronova_films_work_for_nearby_observers_with_caster_priority(GameTestHelper h) {
        for (int kind : new int[]{0, 6, 7}) {
            // Viewer 2 at squared distance 64 with range 96 may start a film when none is running
            // (the -1 values).
            h.assertTrue(RonovaFilm.canStartFilm(kind, 1, 2, 64.0, 96.0, -1, -1, -1.0),
                    "Nearby observer cannot view Ronova film " + kind);
            h.assertTrue(!RonovaFilm.canStartFilm(kind, 1, 2, 1_000_000.0, 96.0, -1, -1, -1.0),
                    "Distant observer was pulled into Ronova film");
            // A film owned by viewer 2 can't be displaced by caster 1's cast.
            h.assertTrue(!RonovaFilm.canStartFilm(kind, 1, 2, 64.0, 96.0, 0, 2, 0.5),
                    "Remote Ronova cast displaced the player's own film");
            // The viewer's own cast replaces a film owned by caster 1.
            h.assertTrue(RonovaFilm.canStartFilm(kind, 2, 2, 64.0, 96.0, 0, 1, 0.2),
                    "The player's own cast did not replace a remote film");
            // The same kind from the same caster must not restart a film already running.
            h.assertTrue(!RonovaFilm.canStartFilm(kind, 1, 2, 64.0, 96.0, kind, 1, 0.2),
                    "Repeated maintained effect restarted a running observer film");
        }
        // Kind 3 never starts a film, even for a nearby observer with nothing running.
        h.assertTrue(!RonovaFilm.canStartFilm(3, 1, 2, 64.0, 96.0, -1, -1, -1.0),
                "Shield refresh incorrectly started a cinematic");
        h.succeed();
    }
}
