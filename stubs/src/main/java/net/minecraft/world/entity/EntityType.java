// Stand-in for Minecraft's EntityType (net.minecraft.world.entity): keeps its factory, category, size and id;
// creates entities. Types made by Builder.build(id) are findable by that id (byString/getKey); others via BuiltInRegistries.ENTITY_TYPE.
package net.minecraft.world.entity;

import java.util.*;
import java.util.function.Function;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.monster.Vindicator;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    private static final Map<String, EntityType<?>> BY_ID = new LinkedHashMap<>();

    public static final EntityType<net.minecraft.world.entity.player.Player> PLAYER = vanilla("player", null, MobCategory.MISC, 0.6F, 1.8F);
    public static final EntityType<Vindicator> VINDICATOR = vanilla("vindicator", Vindicator::new, MobCategory.MONSTER, 0.6F, 1.95F);
    public static final EntityType<Husk> HUSK = vanilla("husk", Husk::new, MobCategory.MONSTER, 0.6F, 1.95F);
    public static final EntityType<Zombie> ZOMBIE = vanilla("zombie", Zombie::new, MobCategory.MONSTER, 0.6F, 1.95F);
    public static final EntityType<IronGolem> IRON_GOLEM = vanilla("iron_golem", IronGolem::new, MobCategory.MISC, 1.4F, 2.7F);
    public static final EntityType<Allay> ALLAY = vanilla("allay", Allay::new, MobCategory.CREATURE, 0.35F, 0.6F);
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = vanilla("lightning_bolt", LightningBolt::new, MobCategory.MISC, 0F, 0F);
    public static final EntityType<Display.BlockDisplay> BLOCK_DISPLAY = vanilla("block_display", Display.BlockDisplay::new, MobCategory.MISC, 0F, 0F);
    public static final EntityType<Display.ItemDisplay> ITEM_DISPLAY = vanilla("item_display", Display.ItemDisplay::new, MobCategory.MISC, 0F, 0F);
    public static final EntityType<net.minecraft.world.entity.item.ItemEntity> ITEM = vanilla("item", net.minecraft.world.entity.item.ItemEntity::new, MobCategory.MISC, 0.25F, 0.25F);
    public static final EntityType<net.minecraft.world.entity.item.FallingBlockEntity> FALLING_BLOCK = vanilla("falling_block", net.minecraft.world.entity.item.FallingBlockEntity::new, MobCategory.MISC, 0.98F, 0.98F);
    /**
     * This stub gives skeleton, spider, warden and tnt_minecart no factory, so create(level)
     * returns null for them, while the game builds real entities.
     */
    public static final EntityType<Mob> SKELETON = vanilla("skeleton", null, MobCategory.MONSTER, 0.6F, 1.99F);
    public static final EntityType<Mob> SPIDER = vanilla("spider", null, MobCategory.MONSTER, 1.4F, 0.9F);
    @SuppressWarnings({"unchecked", "rawtypes"}) public static final EntityType<Mob> WOLF = vanilla("wolf", (t, l) -> new TamableAnimal((EntityType) t, l) {}, MobCategory.CREATURE, 0.6F, 0.85F); // a plain tamable animal
    public static final EntityType<Mob> WARDEN = vanilla("warden", null, MobCategory.MONSTER, 0.9F, 2.9F);
    public static final EntityType<Entity> TNT_MINECART = vanilla("tnt_minecart", null, MobCategory.MISC, 0.98F, 0.7F);

    public interface EntityFactory<T extends Entity> { T create(EntityType<T> type, Level level); }

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean fireImmune;
    private String id;

    public EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, boolean fireImmune) {
        this.factory = factory; this.category = category; this.dimensions = dimensions; this.fireImmune = fireImmune;
    }
    private static <T extends Entity> EntityType<T> vanilla(String name, EntityFactory<T> f, MobCategory c, float w, float h) {
        // Vanilla types sit in the entity type registry too, so it finds their ids (as in the game).
        return net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE, "minecraft:" + name, new Builder<>(f, c).sized(w, h).build("minecraft:" + name));
    }

    public T create(Level level) { return factory == null ? null : factory.create(this, level); }
    public MobCategory getCategory() { return category; }
    public EntityDimensions getDimensions() { return dimensions; }
    public float getWidth() { return dimensions.width(); }
    public float getHeight() { return dimensions.height(); }
    public boolean fireImmune() { return fireImmune; }
    public boolean is(TagKey<EntityType<?>> tag) { return TagKey.contains(tag, this); }
    public String getDescriptionId() {
        // the registered id, as the game names it
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getResourceKey(this).map(k -> k.location()).orElse(id == null ? null : ResourceLocation.parse(id));
        return key == null ? "entity.unknown" : "entity." + key.getNamespace() + "." + key.getPath();
    }
    public Component getDescription() { return Component.translatable(getDescriptionId()); }
    public String toString() { return String.valueOf(id); }

    public static ResourceLocation getKey(EntityType<?> type) { return type.id != null ? ResourceLocation.parse(type.id) : BuiltInRegistries.ENTITY_TYPE.getKey(type); }
    public static Optional<EntityType<?>> byString(String id) {
        EntityType<?> t = BY_ID.get(id.contains(":") ? id : "minecraft:" + id);
        return t != null ? Optional.of(t) : BuiltInRegistries.ENTITY_TYPE.getOptional(ResourceLocation.parse(id));
    }
    public static Optional<Entity> create(CompoundTag tag, Level level) {
        return byString(tag.getString("id")).map(t -> t.create(level)).map(e -> { e.load(tag); return e; });
    }
    /**
     * The game also loads each entry of the tag's Passengers list and mounts it on the entity;
     * this stub loads only the top entity and applies after to it alone.
     */
    public static Entity loadEntityRecursive(CompoundTag tag, Level level, Function<Entity, Entity> after) {
        return create(tag, level).map(after).orElse(null);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);
        private boolean fireImmune;

        private Builder(EntityFactory<T> factory, MobCategory category) { this.factory = factory; this.category = category; }
        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory, category); }
        public static <T extends Entity> Builder<T> createNothing(MobCategory category) { return new Builder<>((t, l) -> null, category); }
        public Builder<T> sized(float w, float h) { dimensions = EntityDimensions.scalable(w, h); return this; }
        /**
         * eyeHeight, clientTrackingRange, updateInterval, noSummon and noSave do nothing here,
         * whereas the game's builder records each setting.
         */
        public Builder<T> eyeHeight(float h) { return this; }
        public Builder<T> clientTrackingRange(int r) { return this; }
        public Builder<T> updateInterval(int i) { return this; }
        public Builder<T> fireImmune() { fireImmune = true; return this; }
        public Builder<T> noSummon() { return this; }
        public Builder<T> noSave() { return this; }
        public EntityType<T> build(String id) {
            EntityType<T> type = new EntityType<>(factory, category, dimensions, fireImmune);
            type.id = id.contains(":") ? id : "minecraft:" + id;
            BY_ID.put(type.id, type);
            return type;
        }
    }
}
