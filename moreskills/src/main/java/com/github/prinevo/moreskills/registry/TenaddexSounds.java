/*
 * Registers two music sound events through a NeoForge deferred register. Each registry name is
 * repeated as the path of the ResourceLocation given to createVariableRangeEvent, so renaming one
 * string means changing both.
 */
package com.github.prinevo.moreskills.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class TenaddexSounds {
    /**
     * The private constructor keeps this holder of static fields from being instantiated.
     */
    private TenaddexSounds() {}

    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(Registries.SOUND_EVENT, "tensuramoreskills");

    public static final DeferredHolder<SoundEvent, SoundEvent> CAEDROS_OMEN_MUSIC = SOUND_EVENTS.register(
            "caedros_omen_music",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "caedros_omen_music"))
    );

    public static final DeferredHolder<SoundEvent, SoundEvent> LADYDEATH_EVENT_MUSIC = SOUND_EVENTS.register(
            "ladydeath_event_music",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "ladydeath_event_music"))
    );
}
