// Stand-in for Minecraft's PostChain (net.minecraft.client.renderer): a loaded post effect's name and (empty) pass list; draws nothing.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

import java.util.ArrayList;
import java.util.List;

public class PostChain implements AutoCloseable {
    private final ResourceLocation id;
    private final List<PostPass> passes = new ArrayList<>();

    public PostChain(ResourceLocation id) { this.id = id; }

    public String getName() { return id.toString(); }
    public void resize(int width, int height) {}
    public void process(float partialTick) {}
    @Override public void close() {}
}
