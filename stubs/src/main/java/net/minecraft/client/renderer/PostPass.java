// Stand-in for Minecraft's PostPass (net.minecraft.client.renderer): one post pass and its effect (uniform holder).
package net.minecraft.client.renderer;

public class PostPass implements AutoCloseable {
    private final EffectInstance effect;

    public PostPass(String name) { this.effect = new EffectInstance(name); }

    public EffectInstance getEffect() { return effect; }
    public String getName() { return effect.getName(); }
    @Override public void close() {}
}
