// Stand-in for Minecraft's Options (net.minecraft.client): keeps the key mappings, camera type, GUI flag and a few option values.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.sounds.SoundSource;

import java.util.HashMap;
import java.util.Map;

public class Options {
    public final KeyMapping keyUp = key("key.forward", 87);
    public final KeyMapping keyLeft = key("key.left", 65);
    public final KeyMapping keyDown = key("key.back", 83);
    public final KeyMapping keyRight = key("key.right", 68);
    public final KeyMapping keyJump = key("key.jump", 32);
    public final KeyMapping keyShift = key("key.sneak", 340);
    public final KeyMapping keySprint = key("key.sprint", 341);
    /**
     * Minecraft files the inventory and swap-offhand keys under key.categories.inventory; here
     * both are under movement.
     */
    public final KeyMapping keyInventory = key("key.inventory", 69);
    public final KeyMapping keySwapOffhand = key("key.swapOffhand", 70);
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, 0, "key.categories.gameplay");
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, 1, "key.categories.gameplay");
    public boolean hideGui;
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    private final OptionInstance<CloudStatus> cloudStatus = new OptionInstance<>(CloudStatus.FANCY);
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);
    private final Map<SoundSource, Float> volumes = new HashMap<>();

    private static KeyMapping key(String name, int code) { return new KeyMapping(name, code, "key.categories.movement"); }

    public CameraType getCameraType() { return cameraType; }
    public void setCameraType(CameraType type) { this.cameraType = type; }
    public OptionInstance<Integer> fov() { return fov; }
    public OptionInstance<CloudStatus> cloudStatus() { return cloudStatus; }
    public OptionInstance<Integer> renderDistance() { return renderDistance; }
    /**
     * Minecraft caps this by the server's view distance when the server has sent one; here it is
     * the option value alone.
     */
    public int getEffectiveRenderDistance() { return renderDistance.get(); }
    public float getSoundSourceVolume(SoundSource source) { return volumes.getOrDefault(source, 1F); }
    public void setSoundCategoryVolume(SoundSource source, float volume) { volumes.put(source, volume); }
}
