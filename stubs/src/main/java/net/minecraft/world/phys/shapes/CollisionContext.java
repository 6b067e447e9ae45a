// Stand-in for Minecraft's CollisionContext (net.minecraft.world.phys.shapes): an opaque context, no collision logic.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    static CollisionContext empty() { return new CollisionContext() {}; }
    static CollisionContext of(Entity entity) { return empty(); }
}
