// Stand-in for Minecraft's LocalPlayer (net.minecraft.client.player): the client's own player with its movement input; playSound goes to the
// sound manager; closeContainer tells the server (through the connection, if joined) and closes the menu and the open screen.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public class LocalPlayer extends AbstractClientPlayer {
    public Input input = new Input();

    public LocalPlayer(ClientLevel level, GameProfile profile) { super(level, profile); }

    /** Plays at the player's position through the client's sound manager (which keeps it). */
    public void playSound(SoundEvent sound, float volume, float pitch) {
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(sound, SoundSource.PLAYERS, volume, pitch, getRandom(), getX(), getY(), getZ()));
    }

    @Override
    public void closeContainer() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == this && minecraft.getConnection() != null) minecraft.getConnection().send(server -> server.handleContainerClose(containerMenu.containerId));
        clientSideCloseContainer();
    }

    public void clientSideCloseContainer() {
        super.closeContainer();
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == this && minecraft.screen != null) minecraft.setScreen(null);
    }
}
