// Stand-in for Minecraft's EntityModelSet (net.minecraft.client.model.geom): the model layers renderers bake, by layer id.
// It holds vanilla's player layers (here a plain humanoid: head, hat, body, arms, legs and the outer layers, one box each of
// the player skin's part sizes) and the layers mods registered (NeoForge's EntityRenderersEvent.RegisterLayerDefinitions,
// handed over by the loader with register). A layer it lacks bakes to an empty part tree.
package net.minecraft.client.model.geom;

import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

import java.util.HashMap;
import java.util.Map;

public class EntityModelSet {
    private final Map<ModelLayerLocation, LayerDefinition> roots = new HashMap<>();

    public EntityModelSet() {
        roots.put(ModelLayers.PLAYER, humanoid(CubeDeformation.NONE, 4.0F));
        roots.put(ModelLayers.PLAYER_SLIM, humanoid(CubeDeformation.NONE, 3.0F));
        roots.put(ModelLayers.PLAYER_INNER_ARMOR, humanoid(new CubeDeformation(0.5F), 4.0F));
        roots.put(ModelLayers.PLAYER_OUTER_ARMOR, humanoid(new CubeDeformation(1.0F), 4.0F));
    }

    public void register(ModelLayerLocation layer, LayerDefinition definition) { roots.put(layer, definition); }

    public ModelPart bakeLayer(ModelLayerLocation layer) {
        LayerDefinition definition = roots.get(layer);
        return definition == null ? new ModelPart() : definition.bakeRoot();
    }

    /** A standing humanoid, 32 pixels tall, with arms of the given width; the outer layers are the same boxes grown a little. */
    private static LayerDefinition humanoid(CubeDeformation grow, float armWidth) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        CubeDeformation outer = new CubeDeformation(grow.growX + 0.25F);
        root.addOrReplaceChild("head", CubeListBuilder.create().addBox(-4, -8, -4, 8, 8, 8, grow), PartPose.ZERO);
        root.addOrReplaceChild("hat", CubeListBuilder.create().addBox(-4, -8, -4, 8, 8, 8, new CubeDeformation(grow.growX + 0.5F)), PartPose.ZERO);
        root.addOrReplaceChild("body", CubeListBuilder.create().addBox(-4, 0, -2, 8, 12, 4, grow), PartPose.ZERO);
        root.addOrReplaceChild("jacket", CubeListBuilder.create().addBox(-4, 0, -2, 8, 12, 4, outer), PartPose.ZERO);
        for (int side = -1; side <= 1; side += 2) {
            String name = side < 0 ? "right" : "left";
            PartPose arm = PartPose.offset(side * (4.0F + armWidth / 2), 0, 0), leg = PartPose.offset(side * 2.0F, 12, 0);
            root.addOrReplaceChild(name + "_arm", CubeListBuilder.create().addBox(-armWidth / 2, 0, -2, armWidth, 12, 4, grow), arm);
            root.addOrReplaceChild(name + "_sleeve", CubeListBuilder.create().addBox(-armWidth / 2, 0, -2, armWidth, 12, 4, outer), arm);
            root.addOrReplaceChild(name + "_leg", CubeListBuilder.create().addBox(-2, 0, -2, 4, 12, 4, grow), leg);
            root.addOrReplaceChild(name + "_pants", CubeListBuilder.create().addBox(-2, 0, -2, 4, 12, 4, outer), leg);
        }
        return LayerDefinition.create(mesh, 64, 64);
    }
}
