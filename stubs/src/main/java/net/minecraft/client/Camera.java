// Stand-in for Minecraft's Camera (net.minecraft.client): keeps position, rotation and the entity it follows; setup follows the
// entity's eyes and look; setAnglesInternal takes the angles NeoForge's ComputeCameraAngles listeners chose.
package net.minecraft.client;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private float xRot;
    private float yRot;
    private final Quaternionf rotation = new Quaternionf();
    private Entity entity;
    private boolean detached;
    private boolean initialized;

    /**
     * Minecraft interpolates the entity by partialTick and moves a detached camera away from it;
     * here the camera takes the entity's current eye and angles, and level, thirdPersonReverse and
     * partialTick go unused.
     */
    public void setup(BlockGetter level, Entity entity, boolean detached, boolean thirdPersonReverse, float partialTick) {
        this.entity = entity;
        this.detached = detached;
        this.initialized = true;
        if (entity != null) {
            setRotation(entity.getYRot(), entity.getXRot());
            setPosition(entity.getX(), entity.getEyeY(), entity.getZ());
        }
    }

    protected void setRotation(float yRot, float xRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        this.rotation.rotationYXZ((float) Math.PI - yRot * ((float) Math.PI / 180F), -xRot * ((float) Math.PI / 180F), 0F);
    }

    public void setAnglesInternal(float yRot, float xRot) { setRotation(yRot, xRot); }

    protected void setPosition(double x, double y, double z) { setPosition(new Vec3(x, y, z)); }
    protected void setPosition(Vec3 pos) { this.position = pos; }

    public Vec3 getPosition() { return position; }
    public BlockPos getBlockPosition() { return BlockPos.containing(position.x, position.y, position.z); }
    public float getXRot() { return xRot; }
    public float getYRot() { return yRot; }
    public Quaternionf rotation() { return rotation; }
    public Vector3f getLookVector() { return new Vector3f(0F, 0F, -1F).rotate(rotation); }
    public Entity getEntity() { return entity; }
    public boolean isDetached() { return detached; }
    public boolean isInitialized() { return initialized; }
}
