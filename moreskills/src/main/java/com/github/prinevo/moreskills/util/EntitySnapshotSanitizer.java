/*
 * Strips item-carrying data from an entity's saved NBT, changing the tag in place. It first drops
 * a fixed set of inventory, equipment, passenger and leash keys. It then drops any other top-level
 * key whose value looks like an item stack, or is a compound list holding one. Only the top level
 * is scanned, so stacks nested deeper in other compounds stay.
 */
package com.github.prinevo.moreskills.util;

import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class EntitySnapshotSanitizer {

    private static final Set<String> ITEM_KEYS = Set.of(
            "Inventory",
            "Items",
            "ArmorItems",
            "HandItems",
            "body_armor_item",
            "SaddleItem",
            "ArmorItem",
            "DecorItem",
            "Item",
            "Passengers",
            "Leash"
    );

    private EntitySnapshotSanitizer() {
    }

    /**
     * A null tag returns null. Otherwise the same tag object is changed and returned, not a copy.
     */
    public static CompoundTag stripItems(CompoundTag data) {
        if (data == null) {
            return null;
        }

        for (String key : ITEM_KEYS) {
            data.remove(key);
        }

        // Iterate over a copy so keys can be removed while scanning for stray item stacks
        for (String key : List.copyOf(data.getAllKeys())) {
            var tag = data.get(key);
            if (tag instanceof CompoundTag compound && isItemStack(compound)) {
                data.remove(key);
            } else if (tag instanceof ListTag list && list.getElementType() == Tag.TAG_COMPOUND && containsItemStack(list)) {
                data.remove(key);
            }
        }

        return data;
    }

    private static boolean containsItemStack(ListTag list) {
        for (int i = 0; i < list.size(); i++) {
            if (isItemStack(list.getCompound(i))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isItemStack(CompoundTag tag) {
        // A tag counts as a stack when it has a string id plus a count under either spelling. For
        // example, {id:"x", Count:1} matches, but {id:"x"} alone does not.
        return tag.contains("id", Tag.TAG_STRING) && (tag.contains("count") || tag.contains("Count"));
    }
}
