// Stand-in for Minecraft's EffectInstance (net.minecraft.client.renderer): a post shader whose uniforms are kept by name.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.Uniform;

import java.util.HashMap;
import java.util.Map;

public class EffectInstance implements AutoCloseable {
    private final String name;
    private final Map<String, Uniform> uniforms = new HashMap<>();

    public EffectInstance(String name) { this.name = name; }

    public String getName() { return name; }
    public Uniform getUniform(String name) { return uniforms.computeIfAbsent(name, Uniform::new); }
    public Uniform safeGetUniform(String name) { return getUniform(name); }
    @Override public void close() {}
}
