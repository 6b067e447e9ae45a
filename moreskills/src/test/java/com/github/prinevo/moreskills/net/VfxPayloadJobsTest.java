/*
 * Runs payloads against a fake client in three ways: each STREAM_CODEC gets an encode, decode and
 * re-encode round trip; each payload is delivered with all effects off and then on; and two
 * specific effects, the Gearshift trail and the Arthur AFK orbs, are traced step by step. Payload
 * classes are found by walking the compiled class directory. Instances are built reflectively by
 * build and sample, which fill each constructor parameter from a counter, with ones, or with
 * zeros. Client state is compared as a text fingerprint of static fields, produced by state and
 * print before and after each send. client installs a fresh ClientLevel and LocalPlayer for each
 * test, and restore puts back the previous ones along with the global VFX override.
 */
package com.github.prinevo.moreskills.net;

import static org.junit.jupiter.api.Assertions.*;

import com.github.prinevo.moreskills.TensuraMoreSkills;
import com.github.prinevo.moreskills.TestGame;
import com.github.prinevo.moreskills.client.fx.ClientVfxLocalOverrides;
import com.github.prinevo.moreskills.client.fx.GearshiftBlueTrailClient;
import com.github.prinevo.moreskills.client.fx.arthur.ArthurAfkGoldenOrbsVfxClient;
import com.github.prinevo.moreskills.net.msg.*;
import com.github.prinevo.moreskills.registry.TenaddexItems;
import com.mojang.authlib.GameProfile;
import dev.architectury.networking.NetworkManager;
import io.netty.buffer.Unpooled;
import java.lang.invoke.MethodType;
import java.lang.reflect.*;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Server-to-client payloads reach their client state (VFX ones only through ClientVfxPacketGate); codecs; C2S. */
class VfxPayloadJobsTest {
    /** Registered without the gate: not visual effects (ArthurAfkVfx is one, but ModPayloads passes it by the gate). */
    private static final Set<String> UNGATED = Set.of("GreedCasinoResultPayload", "OpenFeldwayRewardScreenPayload", "BloodfiendDataSyncPayload",
            "MorphSyncPayload", "NirvanaToastPayload", "IWantLimboRoomPayload", "ArthurAfkVfxPayload", "LadyDeathEventS2C",
            "DimensionVisionS2CPacket",
            // gated under ids ClientVfxIds doesn't list, so no setting can switch them off (reported)
            "AquilarVfxPayload", "CaedrosVfxPayload", "EwigkeitVfxPayload", "HellfireVfxPayload", "PhainonVfxPayload");
    /** Their client hooks keep nothing yet, or act only on an open limbo screen. */
    private static final Set<String> NO_STATE = Set.of("AvalonNovariPhaseVfxPayload", "NovariBlackWhiteVfxPayload", "IWantLimboRevealPayload");
    /**
     * The client's player, its level and the global override as found before each test; restore
     * writes them back so a test leaves no client changes behind. oldAll is a boxed Boolean, as
     * getAll returns it, so it goes back exactly as it was.
     */
    private LocalPlayer oldPlayer;
    private ClientLevel oldLevel;
    private Boolean oldAll;

    @BeforeEach
    void client() {
        // Calling getClass only forces TestGame's static initialization, so the test game and its
        // level exist before the client fields are replaced.
        TestGame.LEVEL.getClass();
        Minecraft mc = Minecraft.getInstance();
        oldPlayer = mc.player;
        oldLevel = mc.level;
        oldAll = ClientVfxLocalOverrides.getAll();
        mc.level = new ClientLevel();
        // Each test gets a new level and viewer, so entities added to the client level by one test
        // are not seen by the next.
        mc.player = new LocalPlayer(mc.level, new GameProfile(UUID.randomUUID(), "VfxViewer"));
    }

    @AfterEach
    void restore() {
        Minecraft.getInstance().player = oldPlayer;
        Minecraft.getInstance().level = oldLevel;
        ClientVfxLocalOverrides.setAll(oldAll);
    }

    /** The mod's compiled classes under `pkg` (initialized or not) that pass `keep`. */
    private static List<Class<?>> classes(String pkg, boolean init, java.util.function.Predicate<Class<?>> keep) throws Exception {
        Path root = Path.of(TensuraMoreSkills.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        List<Class<?>> out = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root.resolve(pkg))) {
            // Sorting the files makes classes load, and appear in the result, in the same order on
            // every run.
            for (Path file : files.filter(p -> p.toString().endsWith(".class")).sorted().toList()) {
                String name = root.relativize(file).toString().replace('/', '.');
                try {
                    // init decides whether static initializers run; a class that fails to load, or
                    // to initialize when init is true, is silently left out.
                    Class<?> c = Class.forName(name.substring(0, name.length() - 6), init, VfxPayloadJobsTest.class.getClassLoader());
                    if (keep.test(c)) out.add(c);
                } catch (Throwable ignored) {
                }
            }
        }
        return out;
    }

    private static List<Class<?>> payloads() throws Exception {
        // A payload class is a concrete CustomPacketPayload implementation that declares a field
        // of type CustomPacketPayload.Type; these classes are loaded without initialization.
        return classes("com/github/prinevo/moreskills", false, c -> CustomPacketPayload.class.isAssignableFrom(c) && !c.isInterface()
                && Arrays.stream(c.getDeclaredFields()).anyMatch(f -> f.getType() == CustomPacketPayload.Type.class));
    }

    private static CustomPacketPayload.Type<?> type(Class<?> c) throws Exception {
        // Takes the first declared Type field; get(null) treats it as static and initializes the
        // class on the first read.
        Field f = Arrays.stream(c.getDeclaredFields()).filter(x -> x.getType() == CustomPacketPayload.Type.class).findFirst().orElseThrow();
        f.setAccessible(true);
        return (CustomPacketPayload.Type<?>) f.get(null);
    }

    /** A value for a parameter: n[1] = 0 counts up (so swapped fields show in the bytes); 1 and 2 give ones or zeros. */
    private static Object sample(Class<?> t, java.lang.reflect.Type g, int[] n) throws Exception {
        // n[0] is a counter shared by all parameters of one build and n[1] selects the kind. For
        // kind 0, v is 1, 2, 3 and so on, so a constructor (int, int, float) gets 21, 22 and 4.5F.
        // Kind 1 gives 1, 1 and 1.0F, and kind 2 gives 0, 0 and 0.0F.
        int v = n[1] == 0 ? ++n[0] : 2 - n[1];
        boolean plain = n[1] != 0;
        t = MethodType.methodType(t).unwrap().returnType(); // boxed types as their primitives
        if (t == byte.class || t == short.class) return t == byte.class ? (Object) (byte) v : (Object) (short) v;
        if (t == int.class) return plain ? v : 20 + v;
        // Longs always get the offset, so even kinds 1 and 2 give 1001 and 1000.
        if (t == long.class) return 1000L + v;
        if (t == double.class) return plain ? v : 2.5 + v;
        if (t == float.class) return plain ? v : 1.5F + v;
        // Odd values give true, so kind 1 gives true, kind 2 gives false, and kind 0 alternates.
        if (t == boolean.class) return v % 2 == 1;
        if (t == String.class) return "s" + v;
        if (t == UUID.class) return new UUID(v, v * 31L);
        // Every ResourceLocation gets the same id whatever the counter, so fields of this type
        // don't show swaps in the bytes.
        if (t == ResourceLocation.class) return ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "green_thumb");
        if (t == Vec3.class) return new Vec3(v, v + 1, v + 2);
        // Containers are given empty: an empty tag, Optional.empty and zero-length arrays; enums
        // take their first constant.
        if (t == net.minecraft.nbt.CompoundTag.class) return new net.minecraft.nbt.CompoundTag();
        if (t == Optional.class) return Optional.empty();
        if (t.isEnum()) return t.getEnumConstants()[0];
        if (t.isArray()) return Array.newInstance(t.getComponentType(), 0);
        // A List whose element class is known gets one sampled element that continues the counter;
        // otherwise it is empty. ArrayList keeps the list mutable for constructors that change it.
        if (List.class.isAssignableFrom(t))
            return g instanceof ParameterizedType p && p.getActualTypeArguments()[0] instanceof Class<?> e
                    ? new ArrayList<>(List.of(sample(e, e, n))) : new ArrayList<>();
        // Any other type is built recursively with the same counter array, so values inside a
        // nested record continue the numbering.
        return build(t, n);
    }

    private static Object build(Class<?> c, int[] n) throws Exception {
        // Records use their canonical constructor, found by their component types; other classes
        // use the declared constructor with the most parameters, and a class with no constructor
        // fails with an AssertionError naming it.
        Constructor<?> ctor = c.isRecord()
                ? c.getDeclaredConstructor(Arrays.stream(c.getRecordComponents()).map(RecordComponent::getType).toArray(Class[]::new))
                : Arrays.stream(c.getDeclaredConstructors()).max(Comparator.comparingInt(Constructor::getParameterCount)).orElseThrow(() -> new AssertionError(c));
        ctor.setAccessible(true);
        Object[] args = new Object[ctor.getParameterCount()];
        // The generic parameter type is passed along so that a List parameter can see its element
        // class.
        for (int i = 0; i < args.length; i++) args[i] = sample(ctor.getParameterTypes()[i], ctor.getGenericParameterTypes()[i], n);
        return ctor.newInstance(args);
    }

    /** The samples the payload's constructor accepts (some check their ranges). */
    private static List<Object> samples(Class<?> c) throws Exception {
        List<Object> out = new ArrayList<>();
        // Tries kinds 0, 1 and 2. A constructor that rejects its arguments surfaces through
        // newInstance as an InvocationTargetException, and that kind is dropped; any other failure
        // propagates and fails the test.
        for (int kind = 0; kind < 3; kind++) {
            try {
                out.add(build(c, new int[] {0, kind}));
            } catch (InvocationTargetException ignored) {
            }
        }
        // At least one kind must be accepted, otherwise the payload has no sample to send.
        assertFalse(out.isEmpty(), c.getName());
        return out;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static byte[] encode(StreamCodec codec, Object value) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        codec.encode(buf, value);
        // Copies out exactly the bytes written, so two encodings can be compared with
        // Arrays.equals.
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        return bytes;
    }

    @Test
    void everyPayloadSurvivesItsStreamCodec() throws Exception {
        List<String> broken = new ArrayList<>();
        List<Class<?>> all = payloads();
        for (Class<?> c : all) {
            // getDeclaredField throws if a payload keeps its codec under any other name, which
            // fails the whole test.
            Field f = c.getDeclaredField("STREAM_CODEC");
            f.setAccessible(true);
            StreamCodec<?, ?> codec = (StreamCodec<?, ?>) f.get(null);
            // Only the first accepted sample is checked; when kind 0 is accepted, its counted
            // values make fields that the codec writes and reads in swapped order show up as
            // different bytes.
            byte[] once = encode(codec, samples(c).getFirst());
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(once));
            Object back = ((StreamCodec) codec).decode(buf);
            // A payload is broken if decoding leaves bytes unread, or if re-encoding the decoded
            // value gives different bytes. Comparing bytes avoids record equals, which compares
            // array components by reference.
            if (buf.readableBytes() != 0 || !Arrays.equals(once, encode(codec, back))) broken.add(c.getSimpleName());
        }
        assertEquals(List.of(), broken, "decoded differently from what was encoded");
        // The lower bound keeps the test from passing when the scan finds only a few classes.
        assertTrue(all.size() >= 90, "checked " + all.size());
    }

    // ---- client state: a fingerprint of the static fields of the mod's client classes

    private static List<Class<?>> clientClasses;

    /**
     * Writes a compact text form limited to depth 2. Collections and maps give their size plus up
     * to three elements or values, arrays give only their length, simple values give their text,
     * the mod's own objects give their instance fields, and anything else gives its identity hash.
     * For example, a list holding "a" and "b" prints as "C2 a b". Because of the depth limit,
     * cyclic object graphs cannot recurse forever. Because of the identity hash, replacing a
     * foreign object counts as a change even when its contents are equal.
     */
    private static void print(StringBuilder sb, Object o, int depth) {
        if (o == null) sb.append("null");
        else if (o instanceof Collection<?> c) {
            sb.append("C").append(c.size());
            if (depth < 2) c.stream().limit(3).forEach(e -> print(sb.append(' '), e, depth + 1));
        } else if (o instanceof Map<?, ?> m) {
            sb.append("M").append(m.size());
            if (depth < 2) m.values().stream().limit(3).forEach(e -> print(sb.append(' '), e, depth + 1));
        } else if (o.getClass().isArray()) sb.append("A").append(Array.getLength(o));
        else if (o instanceof Number || o instanceof Boolean || o instanceof CharSequence || o instanceof Enum<?> || o instanceof UUID) sb.append(o);
        else if (depth < 2 && o.getClass().getName().startsWith("com.github.prinevo")) {
            sb.append('{');
            for (Field f : o.getClass().getDeclaredFields())
                if (!Modifier.isStatic(f.getModifiers())) print(sb.append(','), read(f, o), depth + 1);
            sb.append('}');
        } else sb.append('@').append(System.identityHashCode(o));
    }

    /**
     * A field that can't be made accessible or read prints as null instead of breaking the
     * fingerprint.
     */
    private static Object read(Field f, Object o) {
        try {
            f.setAccessible(true);
            return f.get(o);
        } catch (Throwable e) {
            return null;
        }
    }

    /** The open screen and the static fields of these classes (not their once-only "initialized" flags). */
    private static String state(List<Class<?>> classes) {
        // The open screen is recorded by identity, so opening, closing or replacing a screen
        // counts as a change.
        StringBuilder sb = new StringBuilder("screen=").append(System.identityHashCode(Minecraft.getInstance().screen));
        for (Class<?> c : classes)
            if (c != ClientVfxLocalOverrides.class)
                for (Field f : c.getDeclaredFields())
                    if (Modifier.isStatic(f.getModifiers()) && !f.isSynthetic() && !f.getName().toLowerCase().contains("init"))
                        print(sb.append('\n').append(c.getName()).append('.').append(f.getName()).append('='), read(f, null), 0);
        return sb.toString();
    }

    /**
     * A difference between the fingerprints before and after the send means the payload reached
     * some client state; this relies on the payload being handled before sendToPlayer returns.
     */
    private static boolean changes(ServerPlayer player, Object payload) {
        String before = state(clientClasses);
        NetworkManager.sendToPlayer(player, (CustomPacketPayload) payload);
        return !before.equals(state(clientClasses));
    }

    @Test
    void vfxPayloadsReachTheirClientOnlyThroughTheGate() throws Exception {
        // Client classes are loaded with initialization once and cached in the static field, so
        // their static initializers have already run before the first before-fingerprint is taken.
        if (clientClasses == null) clientClasses = classes("com/github/prinevo/moreskills/client", true, c -> true);
        ServerPlayer player = TestGame.player("VfxPayloadTarget");
        player.setPos(9_500_000.5, 64, 0.5);
        Zombie progenitor = EntityType.ZOMBIE.create(TestGame.LEVEL);
        // The zombie is added to the client level, so the Black Communion client finds an entity
        // with the id its special sample carries.
        Minecraft.getInstance().level.addEntity(progenitor);
        // Clients that act only on an entity they have, or a kind they know.
        Map<Class<?>, Object> special = Map.of(
                BlackCommunionVfxPayload.class, new BlackCommunionVfxPayload(progenitor.getId(), 30F, 7L, new int[0]),
                PainSixPathsVfxPayload.class, new PainSixPathsVfxPayload(1, 2, 3, 5F, 4, 1F, 9L));
        List<String> leaked = new ArrayList<>();
        List<String> lost = new ArrayList<>();
        int sent = 0;
        for (Class<?> c : payloads()) {
            // Only payloads this player can receive are sent; those in NO_STATE are skipped
            // because no state change could show that they arrived.
            if (!NetworkManager.canPlayerReceive(player, type(c)) || NO_STATE.contains(c.getSimpleName())) continue;
            boolean reached = false;
            // For each sample, the send with every effect off must change nothing unless the
            // payload is listed in UNGATED, and at least one send with effects on must change
            // state. The off send comes first, so a leak is caught before the on send alters the
            // baseline.
            for (Object payload : special.containsKey(c) ? List.of(special.get(c)) : samples(c)) {
                ClientVfxLocalOverrides.setAll(false);
                if (!UNGATED.contains(c.getSimpleName()) && changes(player, payload)) leaked.add(c.getSimpleName());
                ClientVfxLocalOverrides.setAll(true);
                reached |= changes(player, payload);
            }
            if (!reached) lost.add(c.getSimpleName());
            sent++;
        }
        assertEquals(List.of(), leaked, "reached the client with every effect switched off");
        assertEquals(List.of(), lost, "never reached the client state");
        // The lower bound keeps a scan or receive check that drops most payloads from passing
        // after testing only a few.
        assertTrue(sent >= 75, "sent " + sent);
    }

    @Test
    void gearshiftTrailTicksOnlyWhileAllowedAndIsPurgedWhenSwitchedOff() {
        ServerPlayer player = TestGame.player("TrailViewer");
        Zombie runner = EntityType.ZOMBIE.create(TestGame.LEVEL);
        Minecraft.getInstance().level.addEntity(runner);
        List<Class<?>> trail = List.of(GearshiftBlueTrailClient.class);
        // Each run posts a client tick event on the NeoForge bus, which drives the trail's
        // client-side updates.
        Runnable tick = () -> NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        tick.run(); // drops trails of entities this client doesn't have
        String none = state(trail);
        try {
            // According to the checks below, a 5-tick trail for the runner starts on receipt,
            // changes state on the first tick, and is gone again after 5 more ticks.
            NetworkManager.sendToPlayer(player, new GearshiftTrailPayload(runner.getId(), -1, 5, 2));
            String started = state(trail);
            assertNotEquals(none, started);
            tick.run();
            assertNotEquals(started, state(trail), "the client tick draws the trail on");
            for (int i = 0; i < 5; i++) tick.run();
            assertEquals(none, state(trail), "and ends it after its duration");

            NetworkManager.sendToPlayer(player, new GearshiftTrailPayload(runner.getId(), -1, 40, 2));
            started = state(trail);
            // Only this one effect is switched off. The next tick must either leave the state as
            // it was or clear it, and within 21 more ticks, well short of the 40-tick duration,
            // the state must be back to none.
            ClientVfxLocalOverrides.setEffect("gearshift_blue_trail", false);
            tick.run();
            String after = state(trail);
            assertTrue(after.equals(started) || after.equals(none), "not ticked while off");
            for (int i = 0; i < 21; i++) tick.run();
            assertEquals(none, state(trail), "switched off, its state is purged before its 40 ticks run out");
        } finally {
            // Passing null clears the per-effect setting again, and the extra ticks run even when
            // an assertion above failed.
            ClientVfxLocalOverrides.setEffect("gearshift_blue_trail", null);
            for (int i = 0; i < 21; i++) tick.run();
        }
    }

    @Test
    void arthurAfkRequestStartsTheOrbsOnlyWithTrueExcaliburInHand() {
        ServerPlayer player = TestGame.player("AfkKing");
        player.setPos(9_500_200, 64, 0);
        List<Class<?>> orbs = List.of(ArthurAfkGoldenOrbsVfxClient.class);
        String none = state(orbs);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(TenaddexItems.TRUE_EXCALIBUR.get()));
        // Both requests ask for true; only the item in the main hand differs, so the server's
        // check on that item alone decides between starting and stopping the orbs.
        NetworkManager.sendToServer(new ArthurAfkRequestPayload(true));
        assertNotEquals(none, state(orbs), "the server answered with a start");
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        NetworkManager.sendToServer(new ArthurAfkRequestPayload(true));
        assertEquals(none, state(orbs), "without the sword the request becomes a stop");
    }
}
