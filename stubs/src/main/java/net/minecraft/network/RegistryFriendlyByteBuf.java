// Stand-in for Minecraft's RegistryFriendlyByteBuf (net.minecraft.network): a FriendlyByteBuf that also carries registry access.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import net.minecraft.core.RegistryAccess;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    private final RegistryAccess registryAccess;

    public RegistryFriendlyByteBuf(ByteBuf source, RegistryAccess registryAccess) {
        super(source);
        this.registryAccess = registryAccess;
    }
    /**
     * The real class has no constructor without registry access.
     */
    public RegistryFriendlyByteBuf(ByteBuf source) { this(source, RegistryAccess.EMPTY); }

    public RegistryAccess registryAccess() { return registryAccess; }
}
