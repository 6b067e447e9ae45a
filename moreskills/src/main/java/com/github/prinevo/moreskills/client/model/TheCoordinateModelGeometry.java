package com.github.prinevo.moreskills.client.model;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Geometry of TheCoordinateModel: a core block (bb_main) with six arms along the axes, one root part
 * each (bone +X, bone2 -X, bone3 +Z, bone4 -Z, bone5 up, bone6 down), on a 64x64 texture. The part
 * names are the ones TheCoordinateModel looks up; the renderer scales the whole model up 200 times.
 */
final class TheCoordinateModelGeometry {
	private TheCoordinateModelGeometry() {}

	static LayerDefinition create() {
		MeshDefinition mesh = new MeshDefinition();
		PartDefinition root = mesh.getRoot();
		// Every part pivots at the core's centre, 8 pixels above the feet (y 24 is the ground).
		PartPose centre = PartPose.offset(0.0F, 16.0F, 0.0F);
		root.addOrReplaceChild("bb_main", CubeListBuilder.create().texOffs(0, 0).addBox(-4.0F, -4.0F, -4.0F, 8.0F, 8.0F, 8.0F), centre);
		root.addOrReplaceChild("bone", CubeListBuilder.create().texOffs(0, 16).addBox(4.0F, -1.0F, -1.0F, 12.0F, 2.0F, 2.0F), centre);
		root.addOrReplaceChild("bone2", CubeListBuilder.create().texOffs(0, 20).addBox(-16.0F, -1.0F, -1.0F, 12.0F, 2.0F, 2.0F), centre);
		root.addOrReplaceChild("bone3", CubeListBuilder.create().texOffs(0, 24).addBox(-1.0F, -1.0F, 4.0F, 2.0F, 2.0F, 12.0F), centre);
		root.addOrReplaceChild("bone4", CubeListBuilder.create().texOffs(0, 38).addBox(-1.0F, -1.0F, -16.0F, 2.0F, 2.0F, 12.0F), centre);
		root.addOrReplaceChild("bone5", CubeListBuilder.create().texOffs(32, 0).addBox(-1.0F, -16.0F, -1.0F, 2.0F, 12.0F, 2.0F), centre);
		// The lower arm stops at the feet so the model does not sink into the ground.
		root.addOrReplaceChild("bone6", CubeListBuilder.create().texOffs(40, 0).addBox(-1.0F, 4.0F, -1.0F, 2.0F, 4.0F, 2.0F), centre);
		return LayerDefinition.create(mesh, 64, 64);
	}
}
