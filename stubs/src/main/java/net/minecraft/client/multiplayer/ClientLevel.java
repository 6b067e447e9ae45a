// Stand-in for Minecraft's ClientLevel (net.minecraft.client.multiplayer): the client's level (entities kept by Level);
// records the particles added to it so callers can see what was spawned.
package net.minecraft.client.multiplayer;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import java.util.ArrayList;
import java.util.List;

public class ClientLevel extends Level {
    public final List<ParticleOptions> addedParticles = new ArrayList<>();

    public ClientLevel(ResourceKey<Level> dimension) { super(dimension, true); }

    public ClientLevel() { this(Level.OVERWORLD); }

    public void addEntity(Entity entity) { addFreshEntity(entity); }

    public Iterable<Entity> entitiesForRendering() { return getAllEntities(); }

    @Override
    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> out = new ArrayList<>();
        for (Entity e : getAllEntities()) if (e instanceof AbstractClientPlayer p) out.add(p);
        return out;
    }

    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) { addedParticles.add(particle); }

    @Override
    public void addParticle(ParticleOptions particle, boolean force, double x, double y, double z, double dx, double dy, double dz) { addedParticles.add(particle); }

    @Override
    public void addAlwaysVisibleParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) { addedParticles.add(particle); }
}
