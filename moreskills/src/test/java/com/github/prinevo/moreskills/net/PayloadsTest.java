/*
 * Checks that every payload type declared in the mod's compiled classes is registered with one of
 * two networking layers, and that two payloads work end to end in the test game. declaredTypes
 * walks the class directory that holds TensuraMoreSkills, loads each class without initializing
 * it, and reads its static CustomPacketPayload.Type fields. everyPayloadIsRegistered then sorts
 * those types into Architectury-registered, NeoForge-registered or missing. The other two tests
 * each send one payload, one in each direction, and check the result in client state or in the
 * player's chat messages.
 */
package com.github.prinevo.moreskills.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.prinevo.moreskills.TensuraMoreSkills;
import com.github.prinevo.moreskills.TestGame;
import com.github.prinevo.moreskills.client.fx.PathsClientState;
import com.github.prinevo.moreskills.net.msg.ClaimFeldwayRewardPayload;
import dev.architectury.networking.NetworkManager;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

class PayloadsTest {
    /** Every payload type the mod's compiled classes declare (a static TYPE field of a CustomPacketPayload). */
    private static List<CustomPacketPayload.Type<?>> declaredTypes() throws Exception {
        // The code source location is the output location of the mod classes; toURI turns it into
        // a filesystem path, and Files.walk below needs that path to be a directory.
        Path root = Path.of(TensuraMoreSkills.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        List<CustomPacketPayload.Type<?>> types = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root.resolve("com/github/prinevo/moreskills"))) {
            for (Path file : files.filter(p -> p.toString().endsWith(".class")).toList()) {
                // A relative path such as com/github/prinevo/moreskills/X.class becomes a dotted
                // name that still ends in ".class"; those six characters are cut off when the
                // class is loaded.
                String name = root.relativize(file).toString().replace(File.separatorChar, '.');
                Class<?> cls;
                try {
                    // Passing false means loading alone runs no static initializer; any class that
                    // fails to load or link is skipped rather than failing the scan.
                    cls = Class.forName(name.substring(0, name.length() - 6), false, PayloadsTest.class.getClassLoader());
                } catch (Throwable e) {
                    continue;
                }
                // Only concrete payload classes count, so CustomPacketPayload itself and any other
                // interfaces are left out.
                if (!CustomPacketPayload.class.isAssignableFrom(cls) || cls.isInterface()) continue;
                for (Field f : cls.getDeclaredFields())
                    if (Modifier.isStatic(f.getModifiers()) && f.getType() == CustomPacketPayload.Type.class) {
                        // Reading a static field reflectively initializes its class, so the only
                        // classes initialized here are payload classes that declare a Type field.
                        f.setAccessible(true);
                        types.add((CustomPacketPayload.Type<?>) f.get(null));
                    }
            }
        }
        return types;
    }

    @Test
    void everyPayloadIsRegistered() throws Exception {
        ServerPlayer player = TestGame.player("PayloadCount");
        int architectury = 0;
        int neoForge = 0;
        List<ResourceLocation> missing = new ArrayList<>();
        for (CustomPacketPayload.Type<?> type : declaredTypes()) {
            // Each type is counted once: Architectury is asked first, in both directions, and
            // NeoForge is consulted only when neither Architectury check knows the type.
            if (NetworkManager.canServerReceive(type) || NetworkManager.canPlayerReceive(player, type)) architectury++;
            else if (NetworkRegistry.isRegistered(type.id())) neoForge++;
            else missing.add(type.id());
        }
        // Comparing against an empty list puts the ids of the missing types into the failure
        // message.
        assertEquals(List.of(), missing);
        // ModPayloads.init: 92 registrations, plus AquilarLine.init's "ready" request (called from ModPayloads.init).
        assertEquals(93, architectury);
        // PathsEffectNetwork.register: the one NeoForge-registered payload.
        assertEquals(1, neoForge);
        // Confirms that the single NeoForge payload is the paths effect payload and not some other
        // one.
        assertTrue(NetworkRegistry.isRegistered(PathsEffectNetwork.PathsEffectPayload.TYPE.id()));
    }

    @Test
    void pathsFlashReachesTheClientState() {
        ServerPlayer player = TestGame.player("PayloadFlash");
        try {
            // The assertion right after each send expects PathsClientState to be updated by the
            // time sendFlash returns; sending WHITE after BLACK shows that the mode is
            // overwritten, not only set once.
            PathsEffectNetwork.sendFlash(player, PathsEffectNetwork.FlashMode.BLACK, 40, 0.5F);
            assertEquals(PathsClientState.FlashMode.BLACK, PathsClientState.getFlashMode());
            PathsEffectNetwork.sendFlash(player, PathsEffectNetwork.FlashMode.WHITE, 40, 0.5F);
            assertEquals(PathsClientState.FlashMode.WHITE, PathsClientState.getFlashMode());
        } finally {
            // PathsClientState is static and shared between tests, so a client tick runs even when
            // an assertion fails.
            PathsClientState.tick(false);
        }
    }

    @Test
    void feldwayRewardClaimReachesTheServerHandler() {
        ServerPlayer player = TestGame.player("PayloadClaim");
        // No pending reward is set up for any player, and sendToServer names no sender; the
        // assertion expects the test game to deliver the payload as coming from the player created
        // just above.
        NetworkManager.sendToServer(new ClaimFeldwayRewardPayload(ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "asmoday")));
        // getLast reads the newest chat message sent to that player, which here is the server
        // handler's refusal.
        assertEquals("You do not have a pending Feldway reward.", player.messages.getLast().getString());
    }
}
