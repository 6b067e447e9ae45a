package com.github.prinevo.moreskills.registry;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class TenaddexSounds {
    private TenaddexSounds() {}

    /**
     * Uses the same namespace as the items so sound ids and assets resolve under one mod id.
     */
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "tensuramoreskills");

    /**
     * The registry name and the ResourceLocation path must match, or the sound id would not line
     * up with its sounds.json entry.
     */
    public static final RegistryObject<SoundEvent> CAEDROS_OMEN_MUSIC = SOUND_EVENTS.register(
            "caedros_omen_music",
            () -> new SoundEvent(new ResourceLocation("tensuramoreskills", "caedros_omen_music"))
    );

    public static final RegistryObject<SoundEvent> LADYDEATH_EVENT_MUSIC = SOUND_EVENTS.register(
            "ladydeath_event_music",
            () -> new SoundEvent(new ResourceLocation("tensuramoreskills", "ladydeath_event_music"))
    );
}
