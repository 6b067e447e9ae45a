// Stand-in for Minecraft's AbstractClientPlayer (net.minecraft.client.player): a player as the client sees it; skin is the default.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    public final ClientLevel clientLevel;

    public AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, level.getSharedSpawnPos(), 0.0F, profile);
        this.clientLevel = level;
    }

    public PlayerSkin getSkin() { return PlayerSkin.DEFAULT; }
}
