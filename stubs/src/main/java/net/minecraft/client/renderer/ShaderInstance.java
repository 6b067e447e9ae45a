// Stand-in for Minecraft's ShaderInstance (net.minecraft.client.renderer): a named shader whose uniforms are kept by name; compiles nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ShaderInstance implements AutoCloseable {
    private final String name;
    private final Map<String, Uniform> uniforms = new HashMap<>();

    ShaderInstance(String name) { this.name = name; }

    public ShaderInstance(ResourceProvider provider, ResourceLocation id, VertexFormat format) throws IOException { this(id.toString()); }

    public ShaderInstance(ResourceProvider provider, String name, VertexFormat format) throws IOException { this(name); }

    public String getName() { return name; }
    /**
     * Unknown names get a new Uniform here; Minecraft's getUniform returns null for a uniform the
     * shader does not declare.
     */
    public Uniform getUniform(String name) { return uniforms.computeIfAbsent(name, Uniform::new); }
    public Uniform safeGetUniform(String name) { return getUniform(name); }
    public void setSampler(String name, Object texture) {}
    public void apply() {}
    public void clear() {}
    @Override public void close() {}
}
