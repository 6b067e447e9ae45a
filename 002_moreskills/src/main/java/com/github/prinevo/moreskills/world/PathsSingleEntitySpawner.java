/*
 * Once every 40 ticks, at the end of each tick of the paths dimension, spawns a single
 * TheCoordinateEntity and keeps its chunk force-loaded. The spawn point comes from the level spawn
 * shifted by OFFSET_BLOCKS on x, with the surface height taken from the heightmap.
 * PathsBossSavedData records the entity's UUID, so at most one is spawned per level. The static
 * forcedOwner tracks the one chunk ticket this class holds.
 */
package com.github.prinevo.moreskills.world;

import com.github.prinevo.moreskills.registry.entity.ModEntityTypes;
import com.github.prinevo.moreskills.world.entity.TheCoordinateEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tensuramoreskills")
public class PathsSingleEntitySpawner {
    private static final int OFFSET_BLOCKS = 100;

    /**
     * Block position last used as the ticket owner. It lives only in memory and starts null each
     * run, so a ticket from an earlier run is not released through it.
     */
    private static BlockPos forcedOwner;

    private static final ResourceKey<Level> PATHS = ResourceKey.m_135785_(Registry.f_122819_,
            new ResourceLocation("tensuramoreskills", "paths"));

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        // The tick event fires in both phases; filtering to END does the work once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.level instanceof ServerLevel level)) return;
        if (!level.m_46472_().equals(PATHS)) return;

        // run once every 40 ticks
        if (level.m_46467_() % 40L != 0L) return;

        PathsBossSavedData data = PathsBossSavedData.get(level);

        // if we have one and it still exists in loaded world, keep it chunk loaded and exit
        UUID id = data.getEntityId();
        if (id != null) {
            // A stored entity is never spawned again, even while its chunk is not loaded yet; its
            // chunk is forced whenever it is found alive.
            Entity existing = level.m_8791_(id);
            if (existing != null && existing.m_6084_()) {
                forceChunk(level, existing.m_20183_());
            }
            return;
        }

        BlockPos spawn = level.m_220360_();
        BlockPos raw = spawn.m_7918_(OFFSET_BLOCKS, 0, 0);
        // The height is looked up at the shifted x and z, ignoring leaves, so the entity stands on
        // the top solid surface.
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, raw.m_123341_(), raw.m_123343_());
        BlockPos pos = new BlockPos(raw.m_123341_(), y, raw.m_123343_());

        // If creation yields null, no UUID is stored and the next 40-tick pass tries again.
        TheCoordinateEntity entity = (TheCoordinateEntity) ((EntityType) ModEntityTypes.THE_COORDINATE.get())
                .m_20615_(level);
        if (entity == null) return;

        // Adding 0.5 centres the entity in its block, for example block x 100 gives 100.5.
        entity.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0.0F, 0.0F);
        entity.m_21530_();
        // When adding fails the UUID is not saved, so a later pass retries the spawn.
        if (!level.m_7967_(entity)) return;

        // Saving the UUID before forcing the chunk is what stops later passes from spawning a
        // second entity.
        data.setEntityId(entity.m_20148_());
        forceChunk(level, pos);
    }

    private static void forceChunk(ServerLevel level, BlockPos pos) {
        ChunkPos chunkPos = new ChunkPos(pos);
        // Tickets are keyed by owner position, so any move drops the old ticket, even within one
        // chunk. For example, owners (100,64,0) and (103,64,0) both lie in chunk (6,0), yet the
        // first ticket is released and a new one is added.
        if (forcedOwner != null && !forcedOwner.equals(pos)) {
            ChunkPos oldChunk = new ChunkPos(forcedOwner);
            ForgeChunkManager.forceChunk(level, "tensuramoreskills", forcedOwner, oldChunk.f_45578_, oldChunk.f_45579_, false, true);
        }
        // The two true flags add the ticket and make the chunk ticking.
        ForgeChunkManager.forceChunk(level, "tensuramoreskills", pos, chunkPos.f_45578_, chunkPos.f_45579_, true, true);
        forcedOwner = pos;
    }
}
