// Stand-in for Minecraft's ClientLevel (net.minecraft.client.multiplayer): the client's level (entities kept by Level);
// records the particles added to it so callers can see what was spawned. Its sky and fog come from the special effects registered
// for its dimension type (none: vanilla's own are not stood in); tickEntities ticks each entity as the client does, with NeoForge's
// entity tick events (and the player tick events, relayed to Architectury, for players).
package net.minecraft.client.multiplayer;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import java.util.ArrayList;
import java.util.List;

public class ClientLevel extends Level {
    public final List<ParticleOptions> addedParticles = new ArrayList<>();

    public ClientLevel(ResourceKey<Level> dimension) { super(dimension, true); }

    public ClientLevel() { this(Level.OVERWORLD); }

    public void addEntity(Entity entity) { addFreshEntity(entity); }

    public Iterable<Entity> entitiesForRendering() { return getAllEntities(); }

    public DimensionSpecialEffects effects() { return DimensionSpecialEffects.forType(dimensionType()); }

    /** One client tick of each entity. */
    public void tickEntities() {
        for (Entity e : liveEntities()) {
            if (e.isRemoved()) continue;
            if (e instanceof Player player) { NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(player)); dev.architectury.event.events.common.TickEvent.PLAYER_PRE.invoker().tick(player); }
            if (!NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(e)).isCanceled()) {
                e.tick();
                NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(e));
            }
            if (e instanceof Player player) { NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player)); dev.architectury.event.events.common.TickEvent.PLAYER_POST.invoker().tick(player); }
        }
    }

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
