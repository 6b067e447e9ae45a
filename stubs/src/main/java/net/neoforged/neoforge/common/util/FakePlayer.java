// Stand-in for NeoForge's FakePlayer (net.neoforged.neoforge.common.util): a server player with no connection, for tests
// and automation; it never receives payloads or messages.
package net.neoforged.neoforge.common.util;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class FakePlayer extends ServerPlayer {
    public FakePlayer(ServerLevel level, GameProfile name) {
        super(level.getServer(), level, name);
    }
}
