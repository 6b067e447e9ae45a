// Stand-in for Minecraft's ComponentSerialization (net.minecraft.network.chat): a plain codec that stores a
// component as its text (style is not kept).
package net.minecraft.network.chat;

import com.mojang.serialization.Codec;

public final class ComponentSerialization {
    private ComponentSerialization() {}
    public static final Codec<Component> CODEC = Codec.STRING.xmap(Component::literal, Component::getString);
}
