// Stand-in for Minecraft's ResolvableProfile (net.minecraft.world.item.component): a player profile on an item.
package net.minecraft.world.item.component;

import com.mojang.authlib.GameProfile;

public record ResolvableProfile(GameProfile gameProfile) {}
