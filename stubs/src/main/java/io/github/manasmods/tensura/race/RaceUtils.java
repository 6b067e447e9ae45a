// Stand-in for Tensura's RaceUtils (io.github.manasmods.tensura.race): race checks. An entity is bloodless when its type
// is in the tensura:bloodless entity tag; a player can awaken as a hero when blessed and not yet a true hero, and as
// a demon lord when neither blessed nor a true hero.
package io.github.manasmods.tensura.race;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

public class RaceUtils {
    public static final TagKey<EntityType<?>> BLOODLESS = TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("tensura", "bloodless"));

    public static boolean isBloodless(LivingEntity entity) { return entity != null && entity.getType().is(BLOODLESS); }

    public static boolean canAwaken(ServerPlayer player, boolean hero) {
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        if (existence.isTrueHero()) return false;
        return hero == existence.isBlessed();
    }
}
