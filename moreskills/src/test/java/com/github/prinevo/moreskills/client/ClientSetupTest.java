/*
 * Checks the client wiring by posting each registration event straight onto the mod's own event
 * bus and reading back what the listeners registered. Screens and particle providers are checked
 * against every entry in the matching built-in registry whose namespace is the mod id. Entity
 * renderers are checked against each entity type in the two deferred entity lists. modBus is also
 * used by MoreScreensTest to build screens the same way.
 */
package com.github.prinevo.moreskills.client;

import static org.junit.jupiter.api.Assertions.*;

import com.github.prinevo.moreskills.TensuraMoreSkills;
import com.github.prinevo.moreskills.TestGame;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import org.junit.jupiter.api.Test;

/** ClientModSetup: what the client registers on the mod bus for the mod's menus, entities and particles. */
class ClientSetupTest {
    static IEventBus modBus() {
        // Touching TestGame.LEVEL runs TestGame's static setup. After that, the container for
        // MODID must exist or orElseThrow fails.
        TestGame.LEVEL.getClass();
        return ModList.get().getModContainerById(TensuraMoreSkills.MODID).orElseThrow().getEventBus();
    }

    /**
     * Walks the registry's keys and skips other namespaces. Each mod entry's value must be in
     * covered. n counts the entries checked and must end above zero, so a registry with no mod
     * entries fails instead of passing with nothing checked.
     */
    private static <T> void assertEachModEntry(Registry<T> registry, java.util.Set<?> covered) {
        int n = 0;
        for (ResourceLocation id : registry.keySet()) {
            if (!id.getNamespace().equals(TensuraMoreSkills.MODID)) continue;
            n++;
            assertTrue(covered.contains(registry.get(id)), "nothing registered on the client for " + id);
        }
        assertTrue(n > 0);
    }

    @Test
    void everyMenuEntityAndParticleGetsItsClientSide() {
        // post returns the event it was given, so whatever screens the listeners added can be read
        // from it.
        RegisterMenuScreensEvent screens = modBus().post(new RegisterMenuScreensEvent());
        assertEachModEntry(BuiltInRegistries.MENU, screens.getScreens().keySet());
        EntityRenderersEvent.RegisterRenderers renderers = modBus().post(new EntityRenderersEvent.RegisterRenderers());
        // 001's entity types (002's old Forge-era registries are not part of this wiring).
        for (var holder : com.github.prinevo.moreskills.registry.entity.ModEntityTypes.ENTITIES.getEntries())
            assertTrue(renderers.getRenderers().containsKey(holder.get()), "no renderer for " + holder.getId());
        // and the two magic circles of vfx/FirstKingVfxEntities.
        for (var holder : com.github.prinevo.moreskills.vfx.FirstKingVfxEntities.ENTITIES.getEntries())
            assertTrue(renderers.getRenderers().containsKey(holder.get()), "no renderer for " + holder.getId());
        // The particle registry's mod entries are matched against the keys of the providers map.
        RegisterParticleProvidersEvent particles = modBus().post(new RegisterParticleProvidersEvent());
        assertEachModEntry(BuiltInRegistries.PARTICLE_TYPE, particles.getProviders().keySet());
    }
}
