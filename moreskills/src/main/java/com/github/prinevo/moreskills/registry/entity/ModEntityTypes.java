/*
 * Declares the mod's entity types as deferred entries under the tensuramoreskills namespace. Each
 * builder lambda fixes one type's factory, spawn category, hitbox, tracking range, update rate and
 * fire immunity. The holders stay unbound until init attaches the register to the mod event bus
 * and registration runs. ModEntityAttributes later reads the living types through these same
 * holders, so no holder may be resolved with get() before registration has completed.
 */
package com.github.prinevo.moreskills.registry.entity;

import com.github.prinevo.moreskills.entity.michael.MichaelMeteorEntity;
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

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModEntityTypes {

    /**
     * This namespace must match the prefix in every build(...) id below. The register path joined
     * to it forms the type's registry id, for example tensuramoreskills:feldway.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "tensuramoreskills");

    /**
     * sized takes width then height in blocks, so this hitbox is 0.9 wide and 2.9 tall.
     * clientTrackingRange is counted in chunks. updateInterval is the number of ticks between
     * position syncs, so 2 sends movement every other tick and 1 sends it every tick. fireImmune
     * stops fire and lava damage. The string passed to build repeats the full id.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<FeldwayEntity>> FELDWAY = ENTITIES.register("feldway",
            () -> EntityType.Builder.of(FeldwayEntity::new, MobCategory.MONSTER)
                    .sized(0.9F, 2.9F)
                    .clientTrackingRange(96)
                    .updateInterval(2)
                    .fireImmune()
                    .build("tensuramoreskills:feldway")
    );

    /**
     * MISC keeps the meteor out of the monster spawn category, and it has no fireImmune call. Its
     * 512-chunk tracking range, shared only with The Coordinate, is far above normal view
     * distance, which in practice bounds how far away clients see it.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<MichaelMeteorEntity>> MICHAEL_METEOR = ENTITIES.register("michael_meteor",
            () -> EntityType.Builder.of(MichaelMeteorEntity::new, MobCategory.MISC)
                    .sized(1.4F, 1.4F)
                    .clientTrackingRange(512)
                    .updateInterval(1)
                    .build("tensuramoreskills:michael_meteor")
    );

    /**
     * The clone has a player-sized 0.6 by 1.8 box and the shortest tracking range in this class
     * (64). Like only the meteor and The Coordinate, it is not fire immune.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ArsWeissCloneEntity>> ARS_WEISS_CLONE = ENTITIES.register("ars_weiss_clone",
            () -> EntityType.Builder.of(ArsWeissCloneEntity::new, MobCategory.MISC)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(64)
                    .updateInterval(2)
                    .build("tensuramoreskills:ars_weiss_clone")
    );

    public static final DeferredHolder<EntityType<?>, EntityType<FeldwayAngelEntity>> FELDWAY_ANGEL = ENTITIES.register("feldway_angel",
            () -> EntityType.Builder.of(FeldwayAngelEntity::new, MobCategory.MONSTER)
                    .sized(0.7F, 2.1F)
                    .clientTrackingRange(96)
                    .updateInterval(2)
                    .fireImmune()
                    .build("tensuramoreskills:feldway_angel")
    );

    public static final DeferredHolder<EntityType<?>, EntityType<MichaelManasEntity>> MICHAEL_MANAS = ENTITIES.register("michael_manas",
            () -> EntityType.Builder.of(MichaelManasEntity::new, MobCategory.MONSTER)
                    .sized(0.8F, 2.4F)
                    .clientTrackingRange(96)
                    .updateInterval(2)
                    .fireImmune()
                    .build("tensuramoreskills:michael_manas")
    );

    /**
     * The awakening stage keeps the base Feldway hitbox of 0.9 by 2.9. It raises tracking from 96
     * to 128 chunks and syncs every tick instead of every other tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<FeldwayAwakeningEntity>> FELDWAY_AWAKENING = ENTITIES.register("feldway_awakening",
            () -> EntityType.Builder.of(FeldwayAwakeningEntity::new, MobCategory.MONSTER)
                    .sized(0.9F, 2.9F)
                    .clientTrackingRange(128)
                    .updateInterval(1)
                    .fireImmune()
                    .build("tensuramoreskills:feldway_awakening")
    );

    /**
     * The awakened form grows the box to 1.05 by 3.2 blocks and keeps the awakening stage's range
     * and every-tick sync.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<FeldwayAwakenedEntity>> FELDWAY_AWAKENED = ENTITIES.register("feldway_awakened",
            () -> EntityType.Builder.of(FeldwayAwakenedEntity::new, MobCategory.MONSTER)
                    .sized(1.05F, 3.2F)
                    .clientTrackingRange(128)
                    .updateInterval(1)
                    .fireImmune()
                    .build("tensuramoreskills:feldway_awakened")
    );

    /**
     * The Coordinate is MISC and not fire immune. It shares the meteor's 512-chunk range and
     * every-tick updates, but has a tall 0.8 by 3.0 box.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TheCoordinateEntity>> THE_COORDINATE = ENTITIES.register("the_coordinate",
            () -> EntityType.Builder.of(TheCoordinateEntity::new, MobCategory.MISC)
                    .sized(0.8F, 3.0F)
                    .clientTrackingRange(512)
                    .updateInterval(1)
                    .build("tensuramoreskills:the_coordinate")
    );

    // 아발론 놔버리 엔티티 타입 레지스트리에 등록
    public static final DeferredHolder<EntityType<?>, EntityType<AvalonNovariEntity>> AVALON_NOVARI = ENTITIES.register("avalon_novari",
            () -> EntityType.Builder.of(AvalonNovariEntity::new, MobCategory.MONSTER)
                    .sized(0.8F, 2.5F)
                    .clientTrackingRange(160)
                    .updateInterval(1)
                    .fireImmune()
                    .build("tensuramoreskills:avalon_novari")
    );

    /**
     * The transition form has the same 0.8 by 2.5 box as AVALON_NOVARI but is tracked from 192
     * chunks rather than 160.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AvalonNovariTransitionEntity>> AVALON_NOVARI_TRANSITION = ENTITIES.register("avalon_novari_transition",
            () -> EntityType.Builder.of(AvalonNovariTransitionEntity::new, MobCategory.MONSTER)
                    .sized(0.8F, 2.5F)
                    .clientTrackingRange(192)
                    .updateInterval(1)
                    .fireImmune()
                    .build("tensuramoreskills:avalon_novari_transition")
    );

    /**
     * Beretta has the largest box in this class, 1.65 wide and 4.35 tall.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BerettaEntity>> BERETTA = ENTITIES.register("beretta",
            () -> EntityType.Builder.of(BerettaEntity::new, MobCategory.MONSTER)
                    .sized(1.65F, 4.35F)
                    .clientTrackingRange(128)
                    .updateInterval(1)
                    .fireImmune()
                    .build("tensuramoreskills:beretta")
    );

    /**
     * The explicit <AvalonKnightEntity> witness pins the builder's generic type, so build returns
     * EntityType<AvalonKnightEntity> to match the holder's declared type. The knight is MISC,
     * while every other fire-immune type here is MONSTER.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AvalonKnightEntity>> AVALON_KNIGHT = ENTITIES.register("avalon_knight",
            () -> EntityType.Builder.<AvalonKnightEntity>of(AvalonKnightEntity::new, MobCategory.MISC)
                    .sized(0.6F, 1.95F)
                    .clientTrackingRange(128)
                    .updateInterval(1)
                    .fireImmune()
                    .build("tensuramoreskills:avalon_knight")
    );

    /**
     * Attaches the deferred register to the given mod bus so its entries are created during the
     * registry phase. It must be called once, during mod construction, before anything calls get()
     * on the holders.
     */
    public static void init(IEventBus modBus) {
        ENTITIES.register(modBus);
    }
}
