// Stand-in for Minecraft's RenderCall (com.mojang.blaze3d.systems): a deferred render-thread task.
package com.mojang.blaze3d.systems;

@FunctionalInterface
public interface RenderCall {
    void execute();
}
