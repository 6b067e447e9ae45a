/*
 * Gives each living entity type from ModEntityTypes its attribute set when NeoForge fires the
 * attribute-creation event. It does this by building the supplier that each entity class's static
 * createAttributes returns and storing it against the resolved type. It resolves the holders with
 * get(), so ModEntityTypes.init must already have attached the entity register to the mod bus.
 */
package com.github.prinevo.moreskills.registry.entity;

import com.github.prinevo.moreskills.world.entity.ArsWeissCloneEntity;
import com.github.prinevo.moreskills.world.entity.AvalonKnightEntity;
import com.github.prinevo.moreskills.world.entity.AvalonNovariEntity;
import com.github.prinevo.moreskills.world.entity.AvalonNovariTransitionEntity;
import com.github.prinevo.moreskills.world.entity.BerettaEntity;
import com.github.prinevo.moreskills.world.entity.FeldwayAngelEntity;
import com.github.prinevo.moreskills.world.entity.FeldwayAwakenedEntity;
import com.github.prinevo.moreskills.world.entity.FeldwayAwakeningEntity;
import com.github.prinevo.moreskills.world.entity.FeldwayEntity;
import com.github.prinevo.moreskills.world.entity.MichaelManasEntity;
import com.github.prinevo.moreskills.world.entity.TheCoordinateEntity;

import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;

public class ModEntityAttributes {

    /**
     * Each put pairs a holder with the createAttributes of the class that holder's builder
     * constructs. A mob type left out of this list gets no attribute supplier from this method.
     * The meteor type is not listed, so it receives nothing here.
     */
    public static void onAttributes(EntityAttributeCreationEvent event) {
        event.put(ModEntityTypes.FELDWAY.get(), FeldwayEntity.createAttributes().build());
        event.put(ModEntityTypes.FELDWAY_ANGEL.get(), FeldwayAngelEntity.createAttributes().build());
        event.put(ModEntityTypes.MICHAEL_MANAS.get(), MichaelManasEntity.createAttributes().build());
        event.put(ModEntityTypes.FELDWAY_AWAKENING.get(), FeldwayAwakeningEntity.createAttributes().build());
        event.put(ModEntityTypes.FELDWAY_AWAKENED.get(), FeldwayAwakenedEntity.createAttributes().build());
        event.put(ModEntityTypes.THE_COORDINATE.get(), TheCoordinateEntity.createAttributes().build());
        event.put(ModEntityTypes.ARS_WEISS_CLONE.get(), ArsWeissCloneEntity.createAttributes().build());
        // AvalonNovariEntity 속성 등록
        event.put(ModEntityTypes.AVALON_NOVARI.get(), AvalonNovariEntity.createAttributes().build());
        event.put(ModEntityTypes.AVALON_NOVARI_TRANSITION.get(), AvalonNovariTransitionEntity.createAttributes().build());
        event.put(ModEntityTypes.BERETTA.get(), BerettaEntity.createAttributes().build());
        event.put(ModEntityTypes.AVALON_KNIGHT.get(), AvalonKnightEntity.createAttributes().build());
    }
}
