/*
 * Draws a fixed, unanimated entity model made of seven named parts. createBodyLayer hands the
 * geometry off to TheCoordinateModelGeometry, and the baked root from that layer is passed to the
 * constructor. The constructor then looks up each part by name, so the part names in that geometry
 * must match the getChild keys here. setupAnim changes nothing, so entity state never affects the
 * pose. renderToBuffer draws every part with the same light, overlay and colour.
 */
package com.github.prinevo.moreskills.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public class TheCoordinateModel<T extends Entity> extends EntityModel<T> {
	/**
	 * The key under which the layer definition is registered and later baked into the root passed
	 * to the constructor.
	 */
	public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
			ResourceLocation.fromNamespaceAndPath("tensuramoreskills","thecoordinate"), "main");
	private final ModelPart bone5;
	private final ModelPart bone6;
	private final ModelPart bone;
	private final ModelPart bone2;
	private final ModelPart bone3;
	private final ModelPart bone4;
	private final ModelPart bb_main;

	/**
	 * Each lookup fails if the baked root lacks a child with that exact name, so renaming a part
	 * in the geometry breaks construction.
	 */
	public TheCoordinateModel(ModelPart root) {
		this.bone5 = root.getChild("bone5");
		this.bone6 = root.getChild("bone6");
		this.bone = root.getChild("bone");
		this.bone2 = root.getChild("bone2");
		this.bone3 = root.getChild("bone3");
		this.bone4 = root.getChild("bone4");
		this.bb_main = root.getChild("bb_main");
	}

	public static LayerDefinition createBodyLayer() {
		return TheCoordinateModelGeometry.create();
	}

	/**
	 * Left empty, so every part keeps the pose from its layer definition on every frame.
	 */
	@Override
	public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
			float headPitch) {
	}

	/**
	 * Each part is drawn once with identical arguments, and each part applies its own transform
	 * from the layer definition.
	 */
	@Override
	public void renderToBuffer(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay,
			int packedColor) {
		bone5.render(poseStack, vertexConsumer, packedLight, packedOverlay, packedColor);
		bone6.render(poseStack, vertexConsumer, packedLight, packedOverlay, packedColor);
		bone.render(poseStack, vertexConsumer, packedLight, packedOverlay, packedColor);
		bone2.render(poseStack, vertexConsumer, packedLight, packedOverlay, packedColor);
		bone3.render(poseStack, vertexConsumer, packedLight, packedOverlay, packedColor);
		bone4.render(poseStack, vertexConsumer, packedLight, packedOverlay, packedColor);
		bb_main.render(poseStack, vertexConsumer, packedLight, packedOverlay, packedColor);
	}
}
