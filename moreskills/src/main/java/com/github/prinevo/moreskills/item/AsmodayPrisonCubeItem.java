/*
 * Holds a bound prisoner in a single, fire-resistant cube and lets whoever uses it release the
 * prisoner through AsmodayPrisonRealmManager. createBoundCube writes the target, owner and return
 * location as top-level custom-data keys and names the stack after the target. getTag, getTarget
 * and getTargetName read those keys back and treat absent data as an empty cube. On the server, a
 * dropped cube is reported to the realm manager for tracking on each update of its item entity.
 */
package com.github.prinevo.moreskills.item;

import com.github.prinevo.moreskills.handler.asmoday.AsmodayPrisonRealmManager;
import com.github.prinevo.moreskills.registry.TenaddexItems;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class AsmodayPrisonCubeItem extends Item {
    private static final String TARGET = "PrisonTarget";
    private static final String TARGET_NAME = "PrisonTargetName";
    private static final String OWNER = "PrisonOwner";
    private static final String RETURN_DIMENSION = "ReturnDimension";
    private static final String RETURN_X = "ReturnX";
    private static final String RETURN_Y = "ReturnY";
    private static final String RETURN_Z = "ReturnZ";

    public AsmodayPrisonCubeItem(Item.Properties properties) {
        super(properties.stacksTo(1).fireResistant());
    }

    /**
     * The return dimension is saved as its resource-location string and the position as three
     * separate doubles; the displayed name is set once here as a custom name, not rebuilt from the
     * tag later.
     */
    public static ItemStack createBoundCube(UUID target, String targetName, UUID owner,
                                            ResourceKey<Level> returnDimension, Vec3 returnPos) {
        ItemStack stack = new ItemStack(TenaddexItems.ASMODAY_PRISON_CUBE.get());
        CompoundTag tag = new CompoundTag();
        tag.putUUID(TARGET, target);
        tag.putString(TARGET_NAME, targetName);
        tag.putUUID(OWNER, owner);
        tag.putString(RETURN_DIMENSION, returnDimension.location().toString());
        tag.putDouble(RETURN_X, returnPos.x);
        tag.putDouble(RETURN_Y, returnPos.y);
        tag.putDouble(RETURN_Z, returnPos.z);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        stack.set(DataComponents.CUSTOM_NAME,
                Component.literal("Prison Cube: " + targetName).withStyle(ChatFormatting.DARK_RED));
        return stack;
    }

    public static UUID getTarget(ItemStack stack) {
        CompoundTag tag = getTag(stack);
        if (tag != null && tag.hasUUID(TARGET)) {
            return tag.getUUID(TARGET);
        }

        return null;
    }

    public static String getTargetName(ItemStack stack) {
        CompoundTag tag = getTag(stack);
        if (tag == null) return "";

        return tag.getString(TARGET_NAME);
    }

    /**
     * Returns null instead of an empty compound when the stack has no custom data, so callers must
     * check for null; the compound returned is a copy.
     */
    public static CompoundTag getTag(ItemStack stack) {
        CustomData data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        CompoundTag tag = data.copyTag();
        return tag.isEmpty() ? null : tag;
    }

    /**
     * Server only: a cube with no target UUID fails with a message; otherwise the stack goes to
     * releaseByCube and the use counts as a success whatever the release did.
     */
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand usedHand) {
        ItemStack stack = player.getItemInHand(usedHand);

        if (level.isClientSide()) {
            return InteractionResultHolder.success(stack);
        }

        if (player instanceof ServerPlayer serverPlayer) {
            UUID target = getTarget(stack);

            if (target == null) {
                serverPlayer.sendSystemMessage(Component.literal("This cube is empty.")
                        .withStyle(net.minecraft.ChatFormatting.GRAY));
                return InteractionResultHolder.fail(stack);
            }

            AsmodayPrisonRealmManager.releaseByCube(serverPlayer, stack, false);
            return InteractionResultHolder.success(stack);
        }

        return InteractionResultHolder.fail(stack);
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slotId, boolean isSelected) {
        if (level.isClientSide()) return;

        UUID target = getTarget(stack);
        // Unbound cubes are ignored here.
        if (target == null) return;

        // Only item entities are handled on this path; cubes carried by a player are not tracked
        // here.
        if (entity instanceof ItemEntity itemEntity) {
            AsmodayPrisonRealmManager.trackDroppedCube(itemEntity);
        }
    }

    @Override
    public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) {
        if (!entity.level().isClientSide()) {
            AsmodayPrisonRealmManager.trackDroppedCube(entity);
        }

        return false;
    }

    @Override
    public void appendHoverText(
            ItemStack stack,
            Item.TooltipContext context,
            java.util.List<Component> tooltip,
            net.minecraft.world.item.TooltipFlag tooltipFlag
    ) {
        String name = getTargetName(stack);

        // The name is empty both when the tag is missing and when the name key is missing, so both
        // cases show the empty text.
        if (name == null || name.isEmpty()) {
            tooltip.add(Component.literal("Empty closed space.")
                    .withStyle(net.minecraft.ChatFormatting.GRAY));
        } else {
            tooltip.add(Component.literal("Contains: " + name)
                    .withStyle(net.minecraft.ChatFormatting.RED));

            tooltip.add(Component.literal("Anyone holding this cube can open the prison.")
                    .withStyle(net.minecraft.ChatFormatting.DARK_GRAY));

            tooltip.add(Component.literal("If destroyed, the prisoner releases violently.")
                    .withStyle(net.minecraft.ChatFormatting.DARK_RED));
        }

        super.appendHoverText(stack, context, tooltip, tooltipFlag);
    }
}
