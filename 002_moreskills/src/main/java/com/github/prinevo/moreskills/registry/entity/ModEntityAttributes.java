/*
 * Gives attribute sets to the four custom entity types when Forge fires
 * EntityAttributeCreationEvent on the mod bus. The annotation subscribes the static handler
 * automatically.
 */
package com.github.prinevo.moreskills.registry.entity;

import com.github.prinevo.moreskills.world.entity.FeldwayAngelEntity;
import com.github.prinevo.moreskills.world.entity.FeldwayEntity;
import com.github.prinevo.moreskills.world.entity.MichaelManasEntity;
import com.github.prinevo.moreskills.world.entity.TheCoordinateEntity;

import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tensuramoreskills", bus = Mod.EventBusSubscriber.Bus.MOD)
public class ModEntityAttributes {
    @SubscribeEvent
    public static void onAttributes(EntityAttributeCreationEvent event) {
        // Each line pairs a registered type with what m_22265_ returns on that entity's
        // createAttributes(). A type added to ModEntityTypes gets nothing from this handler unless
        // a line is added here too.
        event.put(ModEntityTypes.FELDWAY.get(), FeldwayEntity.createAttributes().m_22265_());
        event.put(ModEntityTypes.THE_COORDINATE.get(), TheCoordinateEntity.createAttributes().m_22265_());
        event.put(ModEntityTypes.FELDWAY_ANGEL.get(), FeldwayAngelEntity.createAttributes().m_22265_());
        event.put(ModEntityTypes.MICHAEL_MANAS.get(), MichaelManasEntity.createAttributes().m_22265_());
    }
}
