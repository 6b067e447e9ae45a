// Stand-in for FancyModLoader's ModLoader (net.neoforged.fml): loads a mod in-process and fires its startup events.
//   load(modClass, classes): new container (own mod bus) for @Mod's id, put in ModList and made active in
//     ModLoadingContext; registerSubscribers(...) on the given classes; then the mod class is constructed (its public
//     constructor may take any of IEventBus, ModContainer, Dist); the @GameTestHolder classes of the mod go to the
//     GameTestRegistry; then the mod's COMMON configs, and on the client its CLIENT configs, are loaded from
//     FMLPaths.CONFIGDIR (ConfigTracker).
//   startup(container): fires on the mod bus, in order: RegisterEvent (block, item, then every other registry a
//     DeferredRegister was made for), EntityAttributeCreationEvent (what it collects goes into DefaultAttributes), RegisterPayloadHandlersEvent,
//     BuildCreativeModeTabContentsEvent (per registered tab), FMLCommonSetupEvent, then by FMLEnvironment.dist either
//     the client events (RegisterKeyMappingsEvent, EntityRenderersEvent.RegisterLayerDefinitions (the layers go to the
//     client's EntityModelSet), RegisterRenderers (the client's EntityRenderDispatcher makes the renderers with a fresh
//     EntityRendererProvider.Context), AddLayers (with the renderers made), RegisterShadersEvent (an empty ResourceProvider),
//     RegisterMenuScreensEvent, RegisterParticleProvidersEvent, RegisterDimensionSpecialEffectsEvent (into
//     DimensionSpecialEffects.EFFECTS), RegisterClientReloadListenersEvent, FMLClientSetupEvent) or FMLDedicatedServerSetupEvent.
//     Game-bus events (RegisterCommandsEvent, ticks...) are the caller's to post on NeoForge.EVENT_BUS.
package net.neoforged.fml;

import net.minecraft.core.Registry;
import net.minecraft.gametest.framework.GameTestRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLDedicatedServerSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.RegisterEvent;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public final class ModLoader {
    private ModLoader() {}

    public static ModContainer load(Class<?> modClass, Collection<Class<?>> classes) {
        Mod mod = modClass.getAnnotation(Mod.class);
        if (mod == null) throw new IllegalArgumentException(modClass + " has no @Mod annotation");
        ModContainer container = new ModContainer(mod.value(), BusBuilder.builder().build());
        ModList.get().addMod(container);
        ModLoadingContext.get().setActiveContainer(container);
        registerSubscribers(container, classes);
        registerGameTests(container, classes);
        construct(modClass, container);
        ConfigTracker.loadConfigs(container, ModConfig.Type.COMMON, FMLPaths.CONFIGDIR.get());
        if (FMLEnvironment.dist.isClient()) ConfigTracker.loadConfigs(container, ModConfig.Type.CLIENT, FMLPaths.CONFIGDIR.get());
        return container;
    }

    /** Registers each @EventBusSubscriber class meant for this mod and the current dist on its bus; returns those registered. */
    public static List<Class<?>> registerSubscribers(ModContainer container, Collection<Class<?>> classes) {
        List<Class<?>> done = new ArrayList<>();
        for (Class<?> cls : classes) {
            EventBusSubscriber sub = cls.getAnnotation(EventBusSubscriber.class);
            if (sub == null) continue;
            if (!sub.modid().isEmpty() && !sub.modid().equals(container.getModId())) continue;
            if (!Arrays.asList(sub.value()).contains(FMLEnvironment.dist)) continue;
            if (!hasStaticSubscriber(cls)) continue;
            IEventBus bus = sub.bus() == EventBusSubscriber.Bus.MOD ? container.getEventBus() : NeoForge.EVENT_BUS;
            bus.register(cls);
            done.add(cls);
        }
        return done;
    }

    /** Registers the @GameTest methods of each @GameTestHolder class of this mod, as NeoForge does when game tests are on. */
    public static void registerGameTests(ModContainer container, Collection<Class<?>> classes) {
        for (Class<?> cls : classes) {
            GameTestHolder holder = cls.getAnnotation(GameTestHolder.class);
            if (holder == null || !holder.value().equals(container.getModId())) continue;
            PrefixGameTestTemplate prefix = cls.getAnnotation(PrefixGameTestTemplate.class);
            GameTestRegistry.register(cls, prefix == null || prefix.value());
        }
    }

    private static boolean hasStaticSubscriber(Class<?> cls) {
        for (Method m : cls.getDeclaredMethods())
            if (Modifier.isStatic(m.getModifiers()) && m.isAnnotationPresent(SubscribeEvent.class)) return true;
        return false;
    }

    private static Object construct(Class<?> modClass, ModContainer container) {
        for (Constructor<?> c : modClass.getConstructors()) {
            Class<?>[] types = c.getParameterTypes();
            Object[] args = new Object[types.length];
            boolean ok = true;
            for (int i = 0; i < types.length && ok; i++) {
                if (types[i] == IEventBus.class) args[i] = container.getEventBus();
                else if (types[i] == ModContainer.class) args[i] = container;
                else if (types[i] == Dist.class) args[i] = FMLEnvironment.dist;
                else ok = false;
            }
            if (!ok) continue;
            try {
                return c.newInstance(args);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException re) throw re;
                if (cause instanceof Error err) throw err;
                throw new IllegalStateException("Failed to construct mod " + container.getModId(), cause);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Failed to construct mod " + container.getModId(), e);
            }
        }
        throw new IllegalArgumentException(modClass + " has no public constructor taking only IEventBus/ModContainer/Dist");
    }

    /** Fires the mod-bus startup events in order (see the header). */
    public static void startup(ModContainer container) {
        IEventBus modBus = container.getEventBus();
        fireRegistration(modBus);
        EntityAttributeCreationEvent attributes = new EntityAttributeCreationEvent();
        post(modBus, attributes);
        attributes.getAttributes().forEach(net.minecraft.world.entity.ai.attributes.DefaultAttributes::put);
        post(modBus, new RegisterPayloadHandlersEvent());
        for (ResourceKey<CreativeModeTab> tab : BuiltInRegistries.CREATIVE_MODE_TAB.registryKeySet())
            post(modBus, new BuildCreativeModeTabContentsEvent(tab));
        post(modBus, new FMLCommonSetupEvent());
        if (FMLEnvironment.dist.isClient()) {
            post(modBus, new RegisterKeyMappingsEvent());
            EntityRenderersEvent.RegisterLayerDefinitions layers = new EntityRenderersEvent.RegisterLayerDefinitions();
            post(modBus, layers);
            layers.getLayers().forEach((layer, definition) -> Minecraft.getInstance().getEntityModels().register(layer, definition.get()));
            EntityRenderersEvent.RegisterRenderers renderers = new EntityRenderersEvent.RegisterRenderers();
            post(modBus, renderers);
            EntityRendererProvider.Context context = new EntityRendererProvider.Context();
            EntityRenderDispatcher dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
            dispatcher.createRenderers(renderers.getRenderers(), context);
            post(modBus, new EntityRenderersEvent.AddLayers(dispatcher.getRenderers(), dispatcher.getSkinMap(), context));
            post(modBus, new RegisterShadersEvent(location -> Optional.empty()));
            post(modBus, new RegisterMenuScreensEvent());
            post(modBus, new RegisterParticleProvidersEvent());
            post(modBus, new RegisterDimensionSpecialEffectsEvent(DimensionSpecialEffects.EFFECTS));
            post(modBus, new RegisterClientReloadListenersEvent());
            post(modBus, new FMLClientSetupEvent());
        } else {
            post(modBus, new FMLDedicatedServerSetupEvent());
        }
    }

    /** Fires RegisterEvent for the block registry, the item registry, then every other registry a DeferredRegister was made for. */
    public static void fireRegistration(IEventBus modBus) {
        Set<ResourceKey<? extends Registry<?>>> keys = new LinkedHashSet<>();
        keys.add(Registries.BLOCK);
        keys.add(Registries.ITEM);
        keys.addAll(DeferredRegister.usedRegistryKeys());
        for (ResourceKey<? extends Registry<?>> key : keys) post(modBus, new RegisterEvent(key));
    }

    private static void post(IEventBus bus, Event event) {
        ModContainer active = ModLoadingContext.get().getActiveContainer();
        bus.post(event);
        ModLoadingContext.get().setActiveContainer(active);
    }
}
