// Stand-in for Minecraft's ModelManager (net.minecraft.client.resources.model): every model is the empty model.
package net.minecraft.client.resources.model;

public class ModelManager {
    public BakedModel getMissingModel() { return BakedModel.EMPTY; }
}
