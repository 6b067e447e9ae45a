// Stand-in for Minecraft's Item (net.minecraft.world.item): properties (stack size, durability, rarity, fire resistance, food)
// and the overridable use/tooltip hooks, which do nothing by default, except for food: use starts eating it (the player
// may always eat: no hunger check), which lasts 32 ticks, and finishUsingItem feeds the eater and uses one up.
package net.minecraft.world.item;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

public class Item implements ItemLike {
    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {};
    }
    public static class Properties {
        int maxStackSize = 64, maxDamage;
        Rarity rarity = Rarity.COMMON;
        boolean fireResistant;
        ItemAttributeModifiers attributes;
        FoodProperties food;
        public Properties stacksTo(int n) { maxStackSize = n; return this; }
        public Properties durability(int d) { maxDamage = d; maxStackSize = 1; return this; }
        public Properties rarity(Rarity r) { rarity = r; return this; }
        public Properties fireResistant() { fireResistant = true; return this; }
        public Properties attributes(ItemAttributeModifiers m) { attributes = m; return this; }
        public Properties food(FoodProperties f) { food = f; return this; }
    }

    private final Properties properties;

    public Item(Properties properties) { this.properties = properties; }
    @Override public Item asItem() { return this; }
    public int getDefaultMaxStackSize() { return properties.maxStackSize; }
    public int getMaxDamage() { return properties.maxDamage; }
    public Rarity getRarity() { return properties.rarity; }
    public boolean isFireResistant() { return properties.fireResistant; }
    public FoodProperties getFoodProperties() { return properties.food; }
    public ItemAttributeModifiers getDefaultAttributeModifiers() { return properties.attributes == null ? ItemAttributeModifiers.EMPTY : properties.attributes; }
    public ItemStack getDefaultInstance() { return new ItemStack(this); }
    public Holder<Item> builtInRegistryHolder() { return BuiltInRegistries.ITEM.wrapAsHolder(this); }
    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        // Slashes in the path are kept here; Minecraft turns them into dots.
        return id == null ? "item.unregistered" : "item." + id.getNamespace() + "." + id.getPath();
    }
    public Component getDescription() { return Component.translatable(getDescriptionId()); }
    public Component getName(ItemStack stack) { return getDescription(); }

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!stack.has(net.minecraft.core.component.DataComponents.FOOD)) return InteractionResultHolder.pass(stack);
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(stack);
    }
    /**
     * Fixed at 32 ticks here; Minecraft uses the food's own eating time, which is shorter for fast
     * foods.
     */
    public int getUseDuration(ItemStack stack, LivingEntity entity) { return stack.has(net.minecraft.core.component.DataComponents.FOOD) ? 32 : 0; }
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        FoodProperties food = stack.get(net.minecraft.core.component.DataComponents.FOOD);
        if (food == null) return stack;
        // Minecraft's eating also plays the eating sound and applies the food's status effects;
        // this stub only feeds a player.
        if (entity instanceof Player player) player.getFoodData().eat(food.nutrition(), food.saturation());
        if (!entity.hasInfiniteMaterials()) stack.consume(1, entity);
        return stack;
    }
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) { return InteractionResult.PASS; }
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {}
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {}
    /**
     * Always false here; Minecraft's default glints when the stack is enchanted.
     */
    public boolean isFoil(ItemStack stack) { return false; }
    public boolean onDroppedByPlayer(ItemStack stack, Player player) { return true; }
    public boolean canFitInsideContainerItems() { return true; }
    public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) { return false; }
    public String toString() { return String.valueOf(BuiltInRegistries.ITEM.getKey(this)); }
}
