// Stand-in for Minecraft's CubeListBuilder (net.minecraft.client.model.geom.builders): keeps the boxes added (corner and size
// in model pixels, grown by their deformation), which the baked part draws.
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.ModelPart;

import java.util.ArrayList;
import java.util.List;

public class CubeListBuilder {
    private final List<ModelPart.Cube> cubes = new ArrayList<>();

    public static CubeListBuilder create() { return new CubeListBuilder(); }

    /**
     * texOffs, mirror and addBox's mirror flag are ignored here, while the game's builder keeps
     * them for the cubes' texture mapping.
     */
    public CubeListBuilder texOffs(int u, int v) { return this; }
    public CubeListBuilder mirror() { return this; }
    public CubeListBuilder mirror(boolean mirror) { return this; }
    public CubeListBuilder addBox(float x, float y, float z, float width, float height, float depth) { return addBox(x, y, z, width, height, depth, CubeDeformation.NONE); }
    public CubeListBuilder addBox(float x, float y, float z, float width, float height, float depth, CubeDeformation deformation) {
        cubes.add(new ModelPart.Cube(x - deformation.growX, y - deformation.growY, z - deformation.growZ,
                x + width + deformation.growX, y + height + deformation.growY, z + depth + deformation.growZ));
        return this;
    }
    public CubeListBuilder addBox(float x, float y, float z, float width, float height, float depth, boolean mirror) { return addBox(x, y, z, width, height, depth); }

    public List<ModelPart.Cube> getCubes() { return List.copyOf(cubes); }
}
