/*
 * Drives a client-side idle pose for Hellfire casters and predicts where their floating orb sits,
 * using a geometry file and an animation file loaded as resources. Incoming payloads fill a
 * per-player state table. tick and the eligibility check prune that table whenever a player moves,
 * acts or takes damage. Each frame, pose bends the player model from keyframe tracks and records
 * the palm's world position in the state. resetPose must follow pose so the shared model is
 * restored. visuals then turns the states into two flame records per player for the renderer.
 */
package com.github.prinevo.moreskills.client.fx.hellfire;

import com.github.prinevo.moreskills.net.msg.HellfireVfxPayload;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.slf4j.LoggerFactory;

/** Client owner-arm pose and Hellfire caster-orb prediction backed by the idle geometry and animation assets. */
public final class HellfireIdleClient {
    /**
     * Keyed by entity id; the states belong to the level stored in level and are dropped when that
     * level changes.
     */
    private static final Map<Integer, State> STATES = new HashMap<>();
    /**
     * Weak keys let a discarded model and its saved parts be collected even if resetPose is never
     * called for it.
     */
    private static final Map<PlayerModel<?>, PartPose[]> BASE = new WeakHashMap<>();
    private static ClientLevel level;
    private static boolean registered;
    /**
     * Replaced on each resource reload and set to null when loading fails, so readers copy it into
     * a local before use.
     */
    private static volatile Rig rig;
    /**
     * Keeps a broken asset from logging a warning on every reload; a successful load clears it
     * again.
     */
    private static boolean warned;

    public static void receive(HellfireVfxPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // A new level invalidates every entity id, so old states would point at unrelated players.
        if (level != mc.level) { STATES.clear(); level = mc.level; }
        for (var f : payload.flames()) {
            // Only flames with kind 9 and key 0 are read; a life of 0 means the owner's idle
            // ended.
            if (f.kind() != 9 || f.key() != 0) continue;
            if (f.life() == 0) { STATES.remove(f.owner()); continue; }
            State next = new State(f, level.getGameTime());
            var old = STATES.get(f.owner());
            // A refresh with the same tier and arm keeps the original start time and orb, so the
            // animation does not restart on repeated packets.
            if (old != null && old.tier == next.tier && old.arm == next.arm) { next.started = old.started; next.orb = old.orb; }
            STATES.put(f.owner(), next);
        }
        // Caps the table at 128 owners by evicting the entry that expires soonest.
        while (STATES.size() > 128)
            STATES.remove(STATES.entrySet().stream().min(Comparator.comparingLong(v -> v.getValue().until)).orElseThrow().getKey());
        // Assets load lazily on the first state, and a reload listener is added once so resource
        // pack changes rebuild the rig.
        if (!STATES.isEmpty() && !registered) {
            registered = true;
            load(mc.getResourceManager());
            if (mc.getResourceManager() instanceof ReloadableResourceManager rm)
                rm.registerReloadListener((ResourceManagerReloadListener) HellfireIdleClient::load);
        }
    }

    public static void tick(Minecraft mc) {
        if (mc.level != level || mc.level == null) { STATES.clear(); level = mc.level; return; }
        // Drops owners that are gone, expired or no longer eligible, so each one must be refreshed
        // by the server to come back.
        STATES.entrySet().removeIf(e -> !eligible(mc.level.getEntity(e.getKey()), e.getValue()));
    }

    public static boolean active() { return level != null && Minecraft.getInstance().level == level && !STATES.isEmpty() && rig != null; }

    /**
     * The idle holds only while the player stands still and does nothing else; any disqualifying
     * state ends it for that frame.
     */
    private static boolean eligible(Entity entity, State s) {
        if (!(entity instanceof AbstractClientPlayer p)) return false;
        if (level == null || level.getGameTime() >= s.until) return false;
        Minecraft mc = Minecraft.getInstance();
        // The anchor check compares squared distance: drifting 0.02 blocks gives 0.0004, which is
        // above 0.0001 and cancels the pose.
        if (!p.isAlive() || p.isSpectator() || !p.onGround() || p.getPose() != Pose.STANDING
                || p.isPassenger() || p.isSleeping() || p.isFallFlying() || p.isSwimming()
                || p.swinging || p.isUsingItem() || p.hurtTime > 0
                || p.position().distanceToSqr(s.anchor) > 0.0001) return false;
        // arm is 1 for the right arm and -1 for the left; the hand that maps to that arm, given
        // the player's main arm, must be empty.
        ItemStack required = s.arm == 1 ? HumanoidArm.RIGHT == p.getMainArm() ? p.getMainHandItem() : p.getOffhandItem()
                : HumanoidArm.LEFT == p.getMainArm() ? p.getMainHandItem() : p.getOffhandItem();
        if (!required.isEmpty()) return false;
        // For the local player, a held movement, jump, sneak, attack or use key also cancels, even
        // before the position changes.
        if (p == mc.player && (mc.options.keyUp.isDown() || mc.options.keyDown.isDown() || mc.options.keyLeft.isDown()
                || mc.options.keyRight.isDown() || mc.options.keyJump.isDown() || mc.options.keyShift.isDown()
                || mc.options.keyAttack.isDown() || mc.options.keyUse.isDown())) return false;
        return true;
    }

    /**
     * Works on the shared model, so the untouched part poses are saved into BASE first for
     * resetPose to restore after rendering.
     */
    public static void pose(PlayerModel<?> model, LivingEntity entity, float partial) {
        State s = STATES.get(entity.getId()); Rig r = rig;
        if (s == null || r == null || !eligible(entity, s)) return;
        var parts = parts(model); var base = new PartPose[parts.length];
        for (int i = 0; i < parts.length; i++) base[i] = parts[i].storePose();
        BASE.put(model, base);
        float age = seconds(s, partial);
        // Fades the pose in over the first quarter second; at age 0.125 the ratio is 0.5 and
        // smoothstep gives a weight of 0.5.
        float dim = (float) Mth.smoothstep(Math.min(1, age / 0.25F));
        boolean right = s.arm == 1;
        ModelPart active = right ? model.rightArm : model.leftArm;
        ModelPart support = right ? model.leftArm : model.rightArm;
        // The rig is authored for a right-handed cast, so for a left cast the right_arm track
        // drives the left arm and the side sign mirrors the angles.
        apply(active, r.rotation("right_arm", age), dim, s.arm, false);
        apply(support, r.rotation("left_arm", age), dim, s.arm, false);
        // Only the body is added on top of its current rotation; the limbs are blended toward the
        // keyframe angles.
        apply(model.body, r.rotation("body", age), dim, s.arm, true);
        apply(right ? model.rightLeg : model.leftLeg, r.rotation("right_leg", age), dim, s.arm, false);
        apply(right ? model.leftLeg : model.rightLeg, r.rotation("left_leg", age), dim, s.arm, false);
        float[] head = r.rotation("head", age);
        // Head angles are added like the body's, with yaw and roll mirrored by the cast side.
        model.head.xRot += -head[0] * Mth.DEG_TO_RAD * dim; model.head.yRot += head[1] * Mth.DEG_TO_RAD * dim * s.arm; model.head.zRot += -head[2] * Mth.DEG_TO_RAD * dim * s.arm;
        float[] root = r.rotation("player_root", age), translation = r.sample("player_root", "position", age);
        // The root rotation and translation from the player_root bone are applied to every part so
        // the whole figure tilts and shifts together.
        Quaternionf delta = new Quaternionf().rotationZYX(-root[2] * Mth.DEG_TO_RAD * dim * s.arm, root[1] * Mth.DEG_TO_RAD * dim * s.arm, -root[0] * Mth.DEG_TO_RAD * dim);
        // Rotate every part around the rig's root pivot, then shift it by the root translation.
        for (ModelPart part : parts) {
            Vector3f p = new Vector3f(part.x - r.rootPivot[0], part.y - r.rootPivot[1], part.z - r.rootPivot[2]); delta.transform(p);
            part.x = p.x + r.rootPivot[0] + translation[0] * dim * s.arm; part.y = p.y + r.rootPivot[1] - translation[1] * dim; part.z = p.z + r.rootPivot[2] - translation[2] * dim;
            Quaternionf pose = new Quaternionf(delta).mul(new Quaternionf().rotationZYX(part.zRot, part.yRot, part.xRot));
            pose.getEulerAnglesZYX(p); part.xRot = p.x; part.yRot = p.y; part.zRot = p.z;
        }
        // The outer layers are copied after the loop so they match the final pose rather than the
        // vanilla one.
        model.hat.copyFrom(model.head); model.rightSleeve.copyFrom(model.rightArm); model.leftSleeve.copyFrom(model.leftArm); model.jacket.copyFrom(model.body); model.rightPants.copyFrom(model.rightLeg); model.leftPants.copyFrom(model.leftLeg);
        // Runs the palm offset through the posed arm's transform to get the orb point in model
        // space.
        var stack = new PoseStack(); active.translateAndRotate(stack); var p = new Vector3f(r.palm[0] * s.arm, r.palm[1], r.palm[2]); stack.last().pose().transformPosition(p);
        float bodyYaw = Mth.rotLerp(partial, entity.yBodyRotO, entity.yBodyRot);
        // Model space has y pointing down and x mirrored, so it is flipped and then rotated by the
        // interpolated body yaw into world space around the player's interpolated position.
        Vec3 local = new Vec3(-p.x(), 1.501 - p.y(), p.z()); var center = new Vec3(Mth.lerp(partial, entity.xo, entity.getX()), Mth.lerp(partial, entity.yo, entity.getY()), Mth.lerp(partial, entity.zo, entity.getZ()));
        s.orb = center.add(local.scale(entity.getScale() * 0.9375F).yRot((180F - bodyYaw) * Mth.DEG_TO_RAD));
    }

    public static void resetPose(PlayerModel<?> model) {
        // Does nothing when pose returned early and saved no base for this model.
        var base = BASE.remove(model); if (base == null) return; var parts = parts(model);
        for (int i = 0; i < parts.length; i++) parts[i].loadPose(base[i]);
        model.hat.copyFrom(model.head); model.jacket.copyFrom(model.body); model.rightSleeve.copyFrom(model.rightArm); model.leftSleeve.copyFrom(model.leftArm); model.rightPants.copyFrom(model.rightLeg); model.leftPants.copyFrom(model.leftLeg);
    }

    private static ModelPart[] parts(PlayerModel<?> m) { return new ModelPart[]{m.body, m.head, m.rightArm, m.leftArm, m.rightLeg, m.leftLeg}; }

    /**
     * Returns true only when the transform was changed, so the caller can tell whether the idle
     * applies to this hand.
     */
    public static boolean firstPerson(PoseStack stack, AbstractClientPlayer player, InteractionHand hand, float partial) {
        var s = STATES.get(player.getId()); var r = rig; if (s == null || r == null || !eligible(player, s)) return false;
        var arm = hand == InteractionHand.MAIN_HAND ? player.getMainArm() : player.getMainArm().getOpposite();
        // Only the hand on the cast side is moved; the other hand renders normally.
        int sign = arm == HumanoidArm.RIGHT ? 1 : -1; if (sign != s.arm) return false;
        // ramp rises from 0 to 1 over the raise clip; if raiseLength is 1 and age is 0.5 it is
        // 0.5.
        float age = seconds(s, partial), ramp = (float) Mth.smoothstep(Mth.clamp(age / r.raiseLength, 0, 1));
        // After the raise, hold swings through one sine period per loop of the hold clip, adding a
        // small bob and roll.
        float hold = (float) Math.sin(Math.max(0, age - r.raiseLength) * Math.PI * 2 / r.holdLength);
        stack.translate(-s.arm * 0.12F * ramp, (0.16F + hold * 0.012F) * ramp, -0.05F * ramp);
        stack.mulPose(new Quaternionf().rotationZ(-s.arm * (6 + hold) * Mth.DEG_TO_RAD * ramp));
        return true;
    }

    /**
     * Negates pitch and mirrors yaw and roll by side, then either adds the degrees scaled by
     * amount or blends the current angle toward them.
     */
    private static void apply(ModelPart part, float[] rotation, float amount, int side, boolean add) {
        var target = new float[]{-rotation[0], rotation[1] * side, -rotation[2] * side};
        part.xRot = add ? part.xRot + target[0] * Mth.DEG_TO_RAD * amount : Mth.lerp(amount, part.xRot, target[0] * Mth.DEG_TO_RAD);
        part.yRot = add ? part.yRot + target[1] * Mth.DEG_TO_RAD * amount : Mth.lerp(amount, part.yRot, target[1] * Mth.DEG_TO_RAD);
        part.zRot = add ? part.zRot + target[2] * Mth.DEG_TO_RAD * amount : Mth.lerp(amount, part.zRot, target[2] * Mth.DEG_TO_RAD);
    }

    /**
     * Builds flame records each frame for the nearest eligible casters; the result is empty while
     * the rig is missing or no state exists.
     */
    public static List<HellfireVfxPayload.Flame> visuals(float partial) {
        if (!active()) return List.of();
        Minecraft mc = Minecraft.getInstance();
        var entries = new ArrayList<>(STATES.entrySet());
        entries.removeIf(e -> !eligible(level.getEntity(e.getKey()), e.getValue()));
        // Sorting by camera distance means that, past 16 casters, the nearest ones are kept.
        entries.sort(Comparator.comparingDouble(e -> mc.gameRenderer.getMainCamera().getPosition().distanceToSqr(e.getValue().anchor)));
        var out = new ArrayList<HellfireVfxPayload.Flame>();
        for (var e : entries) {
            if (out.size() >= 16) break;
            var player = (AbstractClientPlayer) level.getEntity(e.getKey()); var s = e.getValue();
            // Skips players more than 64 blocks from the camera, since 4096 is 64 squared.
            if (mc.gameRenderer.getMainCamera().getPosition().distanceToSqr(player.position()) > 4096) continue;
            // The orb stays hidden until the raise timeline's first event and then fades in over
            // 0.55 seconds.
            float age = seconds(s, partial), reveal = (float) Mth.smoothstep(Mth.clamp((age - rig.reveal) / 0.55F, 0, 1)); if (reveal <= 0) continue;
            float breath = 0.32F + 0.08F * s.tier + 0.012F * (float) Math.sin(age * (2.2F + s.tier * 0.4F));
            // Before pose has run for this player, the orb is placed at a fixed offset rotated by
            // body yaw instead of at the measured palm position.
            Vec3 actual = s.orb == null ? player.position().add(new Vec3(-s.arm * 0.31, 1.68 + breath, 0.68).scale(player.getScale() * 0.9375F).yRot(-player.yBodyRot * Mth.DEG_TO_RAD)) : s.orb.add(0, breath * player.getScale() * 0.9375F, 0);
            // In first person the body model is not drawn, so the orb is placed relative to the
            // camera to stay in view.
            if (player == mc.player && mc.getCameraEntity() == player && mc.options.getCameraType().isFirstPerson()) {
                var camera = mc.gameRenderer.getMainCamera(); var v = new Vector3f(s.arm * 0.30F, 0.12F + 0.08F * s.tier + 0.012F * (float) Math.sin(age * (2.2F + s.tier * 0.4F)), -0.72F); camera.rotation().transform(v); actual = camera.getPosition().add(v.x(), v.y(), v.z());
            }
            // Age is sent in ticks, clamped to the range 0 to 72000.
            int time = Math.min(72000, Math.max(0, (int) (age * 20))); int owner = e.getKey();
            // Key 0 is the orb at the palm and key 1 a ground effect at the feet; both grow with
            // reveal, and the ground one also grows with tier.
            out.add(new HellfireVfxPayload.Flame(9, owner, 0, actual.x, actual.y, actual.z, time, s.arm, 0, 0.6F * s.radius * reveal, 40, s.tier));
            out.add(new HellfireVfxPayload.Flame(9, owner, 1, player.getX(), player.getY() + 0.025, player.getZ(), time, s.arm, 0, (0.7F + 0.18F * s.tier) * reveal, 40, s.tier));
        }
        return out;
    }

    /**
     * started already includes the elapsed ticks carried by the payload, so the age is seconds
     * since the cast began and is never negative.
     */
    private static float seconds(State s, float partial) { return Math.max(0, (level.getGameTime() - s.started + partial) / 20); }

    /**
     * Any missing bone, locator, clip or malformed value ends in the catch, which leaves rig null
     * and turns the effect off.
     */
    private static void load(ResourceManager resources) {
        try {
            var geometry = read(resources, "geo/hellfire_idle.geo.json");
            var animation = read(resources, "animations/hellfire_idle.animation.json");
            JsonObject rightArm = null, playerRoot = null;
            for (JsonElement bone : geometry.getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject().getAsJsonArray("bones")) {
                if (bone.getAsJsonObject().get("name").getAsString().equals("right_arm")) { rightArm = bone.getAsJsonObject(); }
                if (bone.getAsJsonObject().get("name").getAsString().equals("player_root")) { playerRoot = bone.getAsJsonObject(); }
            }
            if (rightArm == null || playerRoot == null) throw new IllegalStateException("Missing idle rig bones");
            var rootPivot = playerRoot.getAsJsonArray("pivot");
            // Converts the root pivot into model coordinates by taking y away from 24 and negating
            // z, matching how part positions are stored.
            var rootVector = new float[]{rootPivot.get(0).getAsFloat(), 24 - rootPivot.get(1).getAsFloat(), -rootPivot.get(2).getAsFloat()};
            var pivot = rightArm.getAsJsonArray("pivot"); var orb = rightArm.getAsJsonObject("locators").getAsJsonArray("orb_anchor");
            // The palm is the orb_anchor locator relative to the arm pivot, divided by 16 and with
            // y and z negated.
            var palm = new float[]{(orb.get(0).getAsFloat() - pivot.get(0).getAsFloat()) / 16, -(orb.get(1).getAsFloat() - pivot.get(1).getAsFloat()) / 16, -(orb.get(2).getAsFloat() - pivot.get(2).getAsFloat()) / 16};
            var animations = animation.getAsJsonObject("animations"); var raise = animations.getAsJsonObject("animation.hellfire_idle.raise"); var hold = animations.getAsJsonObject("animation.hellfire_idle.hold");
            var effects = raise.getAsJsonObject("timeline");
            // The earliest key in the raise timeline sets when the orb appears; with no keys the
            // orb appears at 0.8 seconds.
            float reveal = (float) effects.keySet().stream().map(Float::parseFloat).min(Float::compare).orElse(0.8F);
            rig = new Rig(palm, rootVector, raise.get("animation_length").getAsFloat(), hold.get("animation_length").getAsFloat(), reveal, tracks(raise), tracks(hold)); warned = false;
        } catch (Exception error) { rig = null; if (!warned) LoggerFactory.getLogger("HellfireIdle").warn("Could not load Hellfire idle assets", error); warned = true; }
    }

    private static JsonObject read(ResourceManager resources, String path) throws IOException {
        // Assets are read from the tensuramoreskills namespace.
        var id = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", path);
        try (var reader = new InputStreamReader(resources.getResourceOrThrow(id).open(), StandardCharsets.UTF_8)) { return JsonParser.parseReader(reader).getAsJsonObject(); }
    }

    /**
     * Produces one track per bone and channel, keyed like "right_arm.rotation"; channels other
     * than rotation and position are ignored.
     */
    private static Map<String, Track> tracks(JsonObject animation) {
        var result = new HashMap<String, Track>();
        animation.getAsJsonObject("bones").entrySet().forEach(bone -> bone.getValue().getAsJsonObject().entrySet().forEach(channel -> {
            if (!channel.getKey().equals("rotation") && !channel.getKey().equals("position")) return;
            var frames = new ArrayList<Frame>();
            channel.getValue().getAsJsonObject().entrySet().forEach(frame -> {
                var vector = frame.getValue().getAsJsonObject().getAsJsonArray("vector");
                frames.add(new Frame(Float.parseFloat(frame.getKey()), new float[]{vector.get(0).getAsFloat(), vector.get(1).getAsFloat(), vector.get(2).getAsFloat()}));
            });
            // Keys in the file may be in any order, but sampling needs frames in ascending time.
            frames.sort(Comparator.comparingDouble(frame -> frame.time));
            result.put(bone.getKey() + "." + channel.getKey(), new Track(List.copyOf(frames)));
        }));
        return Map.copyOf(result);
    }

    private static final class State {
        private final Vec3 anchor; private final int tier, arm; private final float radius; private final long until; private long started; private Vec3 orb;
        /**
         * The payload's ey field holds the arm sign and ex the ticks already elapsed; until is the
         * tick when the state expires unless refreshed.
         */
        private State(HellfireVfxPayload.Flame f, long now) { anchor = new Vec3(f.x(), f.y(), f.z()); tier = f.tier(); arm = (int) f.ey(); radius = f.radius(); started = now - (long) f.ex(); until = now + f.life(); }
    }
    private record Rig(float[] palm, float[] rootPivot, float raiseLength, float holdLength, float reveal, Map<String, Track> raise, Map<String, Track> hold) {
        float[] rotation(String bone, float age) { return sample(bone, "rotation", age); }
        /**
         * Ages inside the raise clip sample raise directly, and later ages loop the hold clip:
         * with raiseLength 1 and holdLength 2, age 4.5 samples hold at 1.5. A missing track yields
         * zeros.
         */
        float[] sample(String bone, String channel, float age) { var track = (age < raiseLength ? raise : hold).get(bone + "." + channel); return track == null ? new float[3] : track.sample(age < raiseLength ? age : (age - raiseLength) % holdLength); }
    }
    /** Keyframe track sampled with Catmull-Rom interpolation. */
    private record Track(List<Frame> frames) { float[] sample(float time) { if (time <= frames.getFirst().time) return frames.getFirst().rotation; for (int i = 1; i < frames.size(); i++) { var next = frames.get(i); var previous = frames.get(i - 1); if (time > next.time) continue; float t = (time - previous.time) / (next.time - previous.time); float[] out = new float[3]; var before = frames.get(Math.max(0, i - 2)).rotation; var after = frames.get(Math.min(frames.size() - 1, i + 1)).rotation; for (int axis = 0; axis < 3; axis++) out[axis] = 0.5F * (2 * previous.rotation[axis] + (-before[axis] + next.rotation[axis]) * t + (2 * before[axis] - 5 * previous.rotation[axis] + 4 * next.rotation[axis] - after[axis]) * t * t + (-before[axis] + 3 * previous.rotation[axis] - 3 * next.rotation[axis] + after[axis]) * t * t * t); return out; } return frames.getLast().rotation; } }
    /**
     * rotation holds the three values of any channel, including position tracks.
     */
    private record Frame(float time, float[] rotation) {}
    private HellfireIdleClient() {}
}
