// Stand-in for Minecraft's BakedQuad (net.minecraft.client.renderer.block.model): a quad's packed vertex data.
package net.minecraft.client.renderer.block.model;

public class BakedQuad {
    private final int[] vertices;

    public BakedQuad(int[] vertices) { this.vertices = vertices; }

    public int[] getVertices() { return vertices; }
}
