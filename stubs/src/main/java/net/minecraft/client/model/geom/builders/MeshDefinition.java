// Stand-in for Minecraft's MeshDefinition (net.minecraft.client.model.geom.builders): the root of a model's part definitions.
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.PartPose;

public class MeshDefinition {
    private final PartDefinition root = new PartDefinition(PartPose.ZERO);

    public PartDefinition getRoot() { return root; }
}
