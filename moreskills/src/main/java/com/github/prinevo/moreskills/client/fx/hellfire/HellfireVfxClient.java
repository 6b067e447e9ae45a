/*
 * Passes each Hellfire effect payload to the text and idle handlers, and to the world renderer
 * only when a reflective check finds render API version 6 or newer. Also tracks up to three
 * ability slots held on a Hellfire line skill: pressed records the physical key or mouse button
 * behind the slot's binding, released and pollInput read it through GLFW, and release sends the
 * skill release packet once it is up. Held state is cleared whenever the level changes or there is
 * no player.
 */
package com.github.prinevo.moreskills.client.fx.hellfire;

import com.github.prinevo.moreskills.handler.hellfire.HellfireLineSkill;
import com.github.prinevo.moreskills.net.msg.HellfireVfxPayload;
import com.mojang.blaze3d.platform.InputConstants;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.client.TensuraKeybinds;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.Arrays;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.glfw.GLFW;

/**
 * Client side of the Hellfire visuals.  Also tracks the physical keys held on ability slots that carry
 * a Hellfire line skill, and sends the skill release once that key is let go.
 */
public final class HellfireVfxClient {
    /**
     * code is a GLFW key or mouse button code, with mouse telling which; primary marks the one
     * slot per skill that sends the release packet.
     */
    private record HeldInput(ResourceLocation skill, int mode, int code, boolean mouse,
                             boolean primary) {}
    /**
     * checked and available cache the one-time version probe; warned limits the chat warning to
     * one message.
     */
    private static boolean checked, available, warned;
    private static ClientLevel level;
    private static final HeldInput[] HELD = new HeldInput[3];
    private static ClientLevel inputLevel;

    /**
     * Returns true when the slot is already tracked or when it is a secondary slot for a skill
     * another slot already holds, and false for a new primary slot or any slot that is not
     * tracked.
     */
    public static boolean pressed(int slot) {
        var mc = Minecraft.getInstance();
        resetInputWorld(mc);
        if (slot < 0 || slot >= HELD.length || mc.player == null || mc.level == null) return false;
        if (HELD[slot] != null) return true;
        // While a mode-switch key is held, the press is not tracked.
        if (TensuraKeybinds.NEXT_ABILITY_MODE.isDown()
                || TensuraKeybinds.PREVIOUS_ABILITY_MODE.isDown()) return false;
        var ability = TensuraStorages.getAbilityFrom(mc.player).getAbilitySlot(slot);
        if (!(ability.getSkill() instanceof HellfireLineSkill)) return false;
        var key = ((KeyMapping) (slot == 0 ? TensuraKeybinds.ACTIVATE_SLOT_1
                : slot == 1 ? TensuraKeybinds.ACTIVATE_SLOT_2 : TensuraKeybinds.ACTIVATE_SLOT_3))
                .getKey();
        if (key.getValue() == InputConstants.UNKNOWN.getValue()) return false;
        int physical = key.getValue();
        // A scancode binding is turned into a GLFW key code by testing each named key from SPACE
        // to MENU, because the key-down check takes key codes; with no match the slot is not
        // tracked.
        if (key.getType() == InputConstants.Type.SCANCODE) {
            // Find the key code whose scancode matches the binding.
            int resolved = -1;
            for (int code = GLFW.GLFW_KEY_SPACE; code <= GLFW.GLFW_KEY_MENU; code++) {
                if (keyboardCode(code) && GLFW.glfwGetKeyScancode(code) == key.getValue()) {
                    resolved = code;
                    break;
                }
            }
            physical = resolved;
            if (physical < 0) return false;
        }
        var id = ability.getSkill().getRegistryName();
        // Only the first slot holding this skill is primary and sends the release packet.
        boolean primary = true;
        // A slot is primary unless another held slot is already primary for the same skill.
        for (var held : HELD) if (held != null && held.primary && held.skill.equals(id)) primary = false;
        HELD[slot] = new HeldInput(id, ability.getMode(), physical,
                key.getType() == InputConstants.Type.MOUSE, primary);
        return !primary;
    }

    /**
     * Returns true whenever the slot is tracked, releasing it if its input is no longer down.
     */
    public static boolean released(int slot) {
        var mc = Minecraft.getInstance();
        resetInputWorld(mc);
        if (slot < 0 || slot >= HELD.length || HELD[slot] == null) return false;
        if (!down(mc, HELD[slot])) release(slot);
        return true;
    }

    /**
     * Releases any tracked slot whose key or button is up, as checked on each call.
     */
    public static void pollInput(Minecraft mc) {
        resetInputWorld(mc);
        if (mc.player == null || mc.level == null) return;
        for (int i = 0; i < HELD.length; i++) {
            if (HELD[i] != null && !down(mc, HELD[i])) release(i);
        }
    }

    /**
     * Dropped entries send no release packet.
     */
    private static void resetInputWorld(Minecraft mc) {
        if (inputLevel == mc.level && mc.player != null) return;
        Arrays.fill(HELD, null); inputLevel = mc.level;
    }

    private static boolean down(Minecraft mc, HeldInput input) {
        long window = mc.getWindow().getWindow();
        // A mouse button state of 1 is GLFW_PRESS.
        return input.mouse ? GLFW.glfwGetMouseButton(window, input.code) == 1
                : InputConstants.isKeyDown(window, input.code);
    }

    /**
     * The listed ranges cover GLFW's named key codes and skip the gaps between them, so
     * glfwGetKeyScancode is only asked about defined keys.
     */
    private static boolean keyboardCode(int code) {
        return code >= GLFW.GLFW_KEY_0 && code <= GLFW.GLFW_KEY_9
                || code >= GLFW.GLFW_KEY_A && code <= GLFW.GLFW_KEY_Z
                || code >= GLFW.GLFW_KEY_ESCAPE && code <= GLFW.GLFW_KEY_END
                || code >= GLFW.GLFW_KEY_CAPS_LOCK && code <= GLFW.GLFW_KEY_PAUSE
                || code >= GLFW.GLFW_KEY_F1 && code <= GLFW.GLFW_KEY_F25
                || code >= GLFW.GLFW_KEY_KP_0 && code <= GLFW.GLFW_KEY_KP_EQUAL
                || code >= GLFW.GLFW_KEY_LEFT_SHIFT && code <= GLFW.GLFW_KEY_MENU
                || code == GLFW.GLFW_KEY_SPACE || code == GLFW.GLFW_KEY_APOSTROPHE
                || code >= GLFW.GLFW_KEY_COMMA && code <= GLFW.GLFW_KEY_SLASH
                || code == GLFW.GLFW_KEY_SEMICOLON || code == GLFW.GLFW_KEY_EQUAL
                || code >= GLFW.GLFW_KEY_LEFT_BRACKET && code <= GLFW.GLFW_KEY_RIGHT_BRACKET
                || code == GLFW.GLFW_KEY_GRAVE_ACCENT
                || code == GLFW.GLFW_KEY_WORLD_1 || code == GLFW.GLFW_KEY_WORLD_2;
    }

    private static void release(int slot) {
        // The slot is cleared first; only a primary slot sends the release, with the slot index
        // and mode recorded at press time.
        var input = HELD[slot]; HELD[slot] = null;
        if (input != null && input.primary) {
            SkillAPI.skillReleasePacket(input.skill, slot, input.mode);
        }
    }

    /**
     * The text and idle handlers always get the payload; the version probe runs once, and any
     * reflection or linkage failure counts as unavailable. Render state is cleared when the client
     * level changes.
     */
    public static void spawn(HellfireVfxPayload payload) {
        var client = Minecraft.getInstance();
        if (client.level == null || client.player == null) return;
        HellfireText.receive(payload);
        HellfireIdleClient.receive(payload);
        if (!checked) {
            checked = true;
            try {
                available = Class.forName("com.github.prinevo.cosmicentropy.api.render.CosmicRender")
                        .getField("API_VERSION").getInt(null) >= 6;
            } catch (ReflectiveOperationException | LinkageError e) { available = false; }
        }
        if (!available) {
            if (!warned) client.player.displayClientMessage(Component.literal(
                    "Hellfire visuals require Cosmic Entropy render API 6 or newer."), false);
            warned = true;
            return;
        }
        if (level != client.level) {
            HellfireRender.clear();
            level = client.level;
        }
        HellfireRender.spawn(payload);
    }

    private HellfireVfxClient() {}
}
