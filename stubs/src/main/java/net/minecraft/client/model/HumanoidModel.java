// Stand-in for Minecraft's HumanoidModel (net.minecraft.client.model): the humanoid parts taken from a baked root by name;
// no posing; renderToBuffer draws the head and body parts (the parts' boxes).
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

import java.util.List;
import java.util.function.Function;

public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> implements ArmedModel {
    public final ModelPart head;
    public final ModelPart hat;
    public final ModelPart body;
    public final ModelPart rightArm;
    public final ModelPart leftArm;
    public final ModelPart rightLeg;
    public final ModelPart leftLeg;
    public ArmPose leftArmPose = ArmPose.EMPTY;
    public ArmPose rightArmPose = ArmPose.EMPTY;
    public boolean crouching;
    public float swimAmount;

    public HumanoidModel(ModelPart root) { this(root, RenderType::entityCutoutNoCull); }

    public HumanoidModel(ModelPart root, Function<ResourceLocation, RenderType> renderType) {
        super(renderType);
        this.head = root.getChild("head");
        this.hat = root.getChild("hat");
        this.body = root.getChild("body");
        this.rightArm = root.getChild("right_arm");
        this.leftArm = root.getChild("left_arm");
        this.rightLeg = root.getChild("right_leg");
        this.leftLeg = root.getChild("left_leg");
    }

    /**
     * Empty here, so no part moves; Minecraft's HumanoidModel poses head, arms and legs from these
     * angles, the arm poses and crouching.
     */
    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {}

    /**
     * No baby scaling here although young defaults to true; Minecraft's scales head and body apart
     * for young models.
     */
    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
        for (ModelPart part : headParts()) part.render(poseStack, buffer, packedLight, packedOverlay, color);
        for (ModelPart part : bodyParts()) part.render(poseStack, buffer, packedLight, packedOverlay, color);
    }

    protected Iterable<ModelPart> headParts() { return List.of(head); }
    protected Iterable<ModelPart> bodyParts() { return List.of(body, rightArm, leftArm, rightLeg, leftLeg, hat); }

    public void copyPropertiesTo(HumanoidModel<T> model) {
        super.copyPropertiesTo(model);
        model.leftArmPose = leftArmPose;
        model.rightArmPose = rightArmPose;
        model.crouching = crouching;
        model.head.copyFrom(head);
        model.hat.copyFrom(hat);
        model.body.copyFrom(body);
        model.rightArm.copyFrom(rightArm);
        model.leftArm.copyFrom(leftArm);
        model.rightLeg.copyFrom(rightLeg);
        model.leftLeg.copyFrom(leftLeg);
    }

    public void setAllVisible(boolean visible) {
        head.visible = hat.visible = body.visible = rightArm.visible = leftArm.visible = rightLeg.visible = leftLeg.visible = visible;
    }

    protected ModelPart getArm(HumanoidArm side) { return side == HumanoidArm.LEFT ? leftArm : rightArm; }

    @Override
    public void translateToHand(HumanoidArm side, PoseStack poseStack) { getArm(side).translateAndRotate(poseStack); }

    public enum ArmPose {
        EMPTY, ITEM, BLOCK, BOW_AND_ARROW, THROW_SPEAR, CROSSBOW_CHARGE, CROSSBOW_HOLD, SPYGLASS, TOOT_HORN, BRUSH
    }
}
