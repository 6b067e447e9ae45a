// Stand-in for Minecraft's ItemStack (net.minecraft.world.item): an item, a count and data components (kept in a map); an empty stack's item is air.
// A food item's stack starts with its FOOD component; forEachModifier gives its attribute modifiers for a slot. save/parseOptional write id, count, custom data, damage and custom name (as plain text) to NBT.
package net.minecraft.world.item;

import java.util.*;
import java.util.function.UnaryOperator;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;

/**
 * Unlike Minecraft, the stack holds only components set on it plus FOOD, not the item's defaults
 * such as MAX_DAMAGE or MAX_STACK_SIZE. So has() reports those only when set explicitly, and
 * getters fall back to the item's own methods.
 */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);
    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components;

    public ItemStack(ItemLike item) { this(item, 1); }
    public ItemStack(Holder<Item> item) { this(item.value(), 1); }
    public ItemStack(Holder<Item> item, int count) { this(item.value(), count); }
    public ItemStack(Holder<Item> item, int count, Map<DataComponentType<?>, Object> components) { this(item.value(), count, new LinkedHashMap<>(components)); }
    public ItemStack(ItemLike item, int count) {
        this(item == null ? null : item.asItem(), count, new LinkedHashMap<>());
        if (this.item != null && this.item.getFoodProperties() != null) components.put(DataComponents.FOOD, this.item.getFoodProperties());
    }
    private ItemStack(Item item, int count, Map<DataComponentType<?>, Object> components) { this.item = item; this.count = count; this.components = components; }

    public boolean isEmpty() { return this == EMPTY || item == null || count <= 0; }
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    /**
     * On EMPTY, or any stack whose item is null, this throws a NullPointerException, where
     * Minecraft returns air's holder.
     */
    public Holder<Item> getItemHolder() { return item.builtInRegistryHolder(); }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int c) { if (this != EMPTY) count = c; }
    public void grow(int n) { setCount(count + n); }
    public void shrink(int n) { grow(-n); }
    /**
     * The entity is ignored and the stack always shrinks, where Minecraft skips shrinking for an
     * entity with infinite materials.
     */
    public void consume(int n, LivingEntity e) { shrink(n); }
    public ItemStack split(int n) { int k = Math.min(n, count); ItemStack r = copyWithCount(k); shrink(k); return r; }
    public ItemStack copy() { return isEmpty() ? EMPTY : new ItemStack(item, count, new LinkedHashMap<>(components)); }
    public ItemStack copyWithCount(int n) { ItemStack c = copy(); if (!c.isEmpty()) c.setCount(n); return c.isEmpty() || n <= 0 ? EMPTY : c; }
    public ItemStack copyAndClear() { ItemStack c = copy(); setCount(0); return c; }
    public boolean is(Item other) { return !isEmpty() && item == other; }
    public boolean is(TagKey<Item> tag) { return !isEmpty() && getItemHolder().is(tag); }
    public boolean is(Holder<Item> h) { return !isEmpty() && item == h.value(); }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) { return (T) components.get(type); }
    public <T> T getOrDefault(DataComponentType<? extends T> type, T def) { T v = get(type); return v != null ? v : def; }
    public boolean has(DataComponentType<?> type) { return components.containsKey(type); }
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) { return (T) (value == null ? components.remove(type) : components.put(type, value)); }
    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) { return (T) components.remove(type); }
    public <T> T update(DataComponentType<T> type, T def, UnaryOperator<T> f) { return set(type, f.apply(getOrDefault(type, def))); }
    public Map<DataComponentType<?>, Object> getComponentsPatch() { return Collections.unmodifiableMap(components); }

    public int getMaxStackSize() { Integer m = get(DataComponents.MAX_STACK_SIZE); return m != null ? m : isEmpty() ? 64 : item.getDefaultMaxStackSize(); }
    public boolean isStackable() { return getMaxStackSize() > 1 && !isDamageableItem(); }
    public int getMaxDamage() { Integer m = get(DataComponents.MAX_DAMAGE); return m != null ? m : isEmpty() ? 0 : item.getMaxDamage(); }
    public boolean isDamageableItem() { return getMaxDamage() > 0 && !has(DataComponents.UNBREAKABLE); }
    public int getDamageValue() { return getOrDefault(DataComponents.DAMAGE, 0); }
    /**
     * Damage is clamped only at zero, where Minecraft also caps it at the max damage.
     */
    public void setDamageValue(int d) { set(DataComponents.DAMAGE, Math.max(0, d)); }
    public boolean isDamaged() { return isDamageableItem() && getDamageValue() > 0; }
    /**
     * Owner and slot are ignored, so there is no Unbreaking reduction, no creative exemption and
     * no break callback, all of which Minecraft applies.
     */
    public void hurtAndBreak(int amount, LivingEntity owner, EquipmentSlot slot) {
        if (!isDamageableItem()) return;
        setDamageValue(getDamageValue() + amount);
        if (getDamageValue() >= getMaxDamage()) shrink(1);
    }
    public ItemEnchantments getEnchantments() { return getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY); }
    public void enchant(Holder<net.minecraft.world.item.enchantment.Enchantment> e, int level) {
        Map<Holder<net.minecraft.world.item.enchantment.Enchantment>, Integer> m = new LinkedHashMap<>();
        for (var en : getEnchantments().entrySet()) m.put(en.getKey(), en.getValue());
        // A new level replaces the old one, where Minecraft keeps the higher of the two and
        // ignores levels below one.
        m.put(e, level);
        set(DataComponents.ENCHANTMENTS, new ItemEnchantments(m));
    }
    public int getUseDuration(LivingEntity entity) { return isEmpty() ? 0 : item.getUseDuration(this, entity); }
    public boolean isEnchanted() { return !getEnchantments().isEmpty(); }
    /** Each attribute modifier the stack gives in that slot: its ATTRIBUTE_MODIFIERS, else the item's default ones. */
    public void forEachModifier(EquipmentSlot slot, java.util.function.BiConsumer<Holder<net.minecraft.world.entity.ai.attributes.Attribute>, net.minecraft.world.entity.ai.attributes.AttributeModifier> action) {
        if (isEmpty()) return;
        // Minecraft also gives the modifiers that come from enchantments; this stub does not.
        for (var e : getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, item.getDefaultAttributeModifiers()).modifiers())
            if (e.slot().test(slot)) action.accept(e.attribute(), e.modifier());
    }
    public boolean hasFoil() { Boolean g = get(DataComponents.ENCHANTMENT_GLINT_OVERRIDE); return g != null ? g : isEnchanted() || (!isEmpty() && item.isFoil(this)); }
    /**
     * Minecraft reads the RARITY component and raises the rarity of enchanted stacks; this stub
     * only asks the item.
     */
    public Rarity getRarity() { return isEmpty() ? Rarity.COMMON : item.getRarity(); }
    public Component getHoverName() { Component c = get(DataComponents.CUSTOM_NAME); return c != null ? c : isEmpty() ? Component.literal("Air") : item.getName(this); }
    public Component getDisplayName() { return getHoverName(); }
    public String getDescriptionId() { return isEmpty() ? "block.minecraft.air" : item.getDescriptionId(); }

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.getItem() == b.getItem(); }
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) { return isSameItem(a, b) && (a.isEmpty() && b.isEmpty() || a.components.equals(b.components)); }
    public static boolean matches(ItemStack a, ItemStack b) { return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b); }

    public Tag save(HolderLookup.Provider registries) { return save(registries, new CompoundTag()); }
    public Tag save(HolderLookup.Provider registries, Tag into) {
        CompoundTag tag = (CompoundTag) into;
        // An empty stack gives back the tag unchanged, where Minecraft throws
        // IllegalStateException.
        if (isEmpty()) return tag;
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
        // The keys are flat and custom_name is saved as plain text, unlike Minecraft's nested
        // components layout.
        tag.putString("id", String.valueOf(id));
        tag.putInt("count", count);
        CustomData data = get(DataComponents.CUSTOM_DATA);
        if (data != null) tag.put("custom_data", data.copyTag());
        if (has(DataComponents.DAMAGE)) tag.putInt("damage", getDamageValue());
        Component name = get(DataComponents.CUSTOM_NAME);
        if (name != null) tag.putString("custom_name", name.getString());
        return tag;
    }
    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        if (tag == null || !tag.contains("id")) return EMPTY;
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(tag.getString("id")));
        if (item == null) return EMPTY;
        ItemStack s = new ItemStack(item, tag.contains("count") ? tag.getInt("count") : 1);
        if (tag.contains("custom_data")) s.set(DataComponents.CUSTOM_DATA, CustomData.of(tag.getCompound("custom_data")));
        if (tag.contains("damage")) s.setDamageValue(tag.getInt("damage"));
        if (tag.contains("custom_name")) s.set(DataComponents.CUSTOM_NAME, Component.literal(tag.getString("custom_name")));
        return s;
    }
    public String toString() { return getCount() + " " + item; }
}
