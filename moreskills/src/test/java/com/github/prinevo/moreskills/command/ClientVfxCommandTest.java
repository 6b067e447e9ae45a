/*
 * Tests the client-side msvfx command and its moreskillsvfx alias, which set, clear and report
 * local overrides for single VFX ids and for all effects in ClientVfxLocalOverrides. setUp
 * registers the client commands into a private dispatcher and installs a fresh LocalPlayer whose
 * messages run reads; tearDown restores the earlier client player. The overrides are static and
 * saved to a file, so each test restores the values it changes in finally, and one test checks the
 * file path lies under both the game directory and the JVM temp directory.
 */
package com.github.prinevo.moreskills.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.prinevo.moreskills.TestGame;
import com.github.prinevo.moreskills.client.fx.ClientVfxIds;
import com.github.prinevo.moreskills.client.fx.ClientVfxLocalOverrides;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ClientVfxCommandTest {
    /**
     * A dispatcher of its own keeps these client commands apart from the server's command tree.
     */
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private LocalPlayer previous;
    private LocalPlayer local;
    private CommandSourceStack source;

    @BeforeEach
    void setUp() {
        ServerPlayer player = TestGame.player("VfxUser");
        // Permission level 0: the client commands need no operator rights.
        source = new CommandSourceStack(player, player.position(), TestGame.LEVEL, 0, "VfxUser", TestGame.SERVER);
        previous = Minecraft.getInstance().player;
        local = new LocalPlayer(new ClientLevel(), new GameProfile(UUID.randomUUID(), "VfxUser"));
        Minecraft.getInstance().player = local;
        // Posted after the local player is installed, so the registered commands reply to it.
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(dispatcher));
    }

    @AfterEach
    void tearDown() {
        Minecraft.getInstance().player = previous;
    }

    /**
     * Returns only the messages added by this command: the size is recorded before execution and
     * the list sliced after, so with 3 earlier messages and 1 new one the slice is subList(3, 4);
     * a command with no output gives an empty list.
     */
    private List<String> run(String line) throws Exception {
        int seen = local.messages.size();
        dispatcher.execute(line, source);
        List<String> out = new ArrayList<>();
        local.messages.subList(seen, local.messages.size()).forEach(m -> out.add(m.getString()));
        return out;
    }

    @Test
    void listEffectOverrideAndStatus() throws Exception {
        String id = ClientVfxIds.ALL.getFirst();
        // list answers with one message: every known id joined by a comma and space.
        assertEquals(List.of(String.join(", ", ClientVfxIds.ALL)), run("msvfx list"));
        try {
            assertEquals(List.of("Local VFX " + id + " set to OFF"), run("msvfx effect " + id + " false"));
            assertEquals(Boolean.FALSE, ClientVfxLocalOverrides.getEffect(id));
            assertTrue(run("msvfx status").contains(id + ": OFF"));
            Path file = overridesFile();
            // The saved file must sit inside both the game directory and the JVM temp directory.
            assertTrue(file.startsWith(FMLPaths.GAMEDIR.get()) && file.startsWith(System.getProperty("java.io.tmpdir")), file.toString());
            // The file holds the id quoted and mapped to false.
            assertTrue(Files.readString(file).contains("\"" + id + "\": false"));
            // The alias forwards to the same tree.
            assertEquals(List.of("Local VFX " + id + " override cleared."), run("moreskillsvfx effect " + id + " default"));
            assertNull(ClientVfxLocalOverrides.getEffect(id));
        } finally {
            // Passing null clears the override for this id.
            ClientVfxLocalOverrides.setEffect(id, null);
        }
    }

    @Test
    void unknownIdIsRefusedAndAllOverrideIsSetAndCleared() throws Exception {
        assertEquals(List.of("Unknown VFX id: no_such_vfx"), run("msvfx effect no_such_vfx true"));
        // Saves the current all-effects override, which may be null, so finally can put it back.
        Boolean all = ClientVfxLocalOverrides.getAll();
        try {
            assertEquals(List.of("Local VFX allEffects set to OFF"), run("msvfx all false"));
            assertEquals("Local all override: OFF", run("msvfx status").getFirst());
            assertEquals(List.of("Local VFX allEffects override cleared."), run("msvfx all default"));
            assertNull(ClientVfxLocalOverrides.getAll());
        } finally {
            ClientVfxLocalOverrides.setAll(all);
        }
    }

    /**
     * Reads the private static FILE field by reflection; get(null) works because the field is
     * static.
     */
    private static Path overridesFile() throws Exception {
        Field field = ClientVfxLocalOverrides.class.getDeclaredField("FILE");
        field.setAccessible(true);
        return (Path) field.get(null);
    }
}
