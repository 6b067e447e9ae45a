/*
 * Turns the entity's main-hand stack into a weapon whose base attack damage scales with the
 * current core flame count, and can later put the stack back as it was. create saves the stack's
 * attribute modifiers, custom name, glint override and the entity's UUID into one compound stored
 * under KEY in the stack's CUSTOM_DATA; that compound marks the stack as the Dawnmaker. The skill
 * instance's "PhainonDawnmakerActive" flag records that one exists, and toggle reads it to choose
 * between create and restore. restore(entity, instance) looks for a marked stack in the main hand,
 * then the off hand, then a player's inventory, undoes the changes from the saved compound and
 * clears the flag.
 */
package com.github.prinevo.moreskills.handler.phainon;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemAttributeModifiers;

/**
 * Dawnmaker.
 *
 * <p>The held item's base attack damage is replaced by one that scales with the core flames, and it
 * gets a new name and the enchantment glint. The original modifiers, name and glint are stored in
 * the item's CustomData so they can be put back when the Dawnmaker is released.
 */
public final class PhainonDawnmaker {

    /**
     * CustomData key of the saved compound; its presence is what restore(entity, stack) checks to
     * recognise the Dawnmaker.
     */
    private static final String KEY = "PhainonDawnmaker";
    /** Id of the vanilla base attack damage modifier, replaced by the Dawnmaker's damage. */
    private static final ResourceLocation BASE_DAMAGE =
            ResourceLocation.withDefaultNamespace("base_attack_damage");

    /** Toggle the Dawnmaker: releases it when active, otherwise forges one from the held item. */
    public static void toggle(LivingEntity entity, ManasSkillInstance instance) {
        // A missing tag reads as false, so the first toggle always tries to create.
        if (instance.getOrCreateTag().getBoolean("PhainonDawnmakerActive")) {
            restore(entity, instance);
            entity.sendSystemMessage(PhainonFx.text("Dawnmaker released.").withStyle(ChatFormatting.GRAY));
        } else {
            // create can return early without setting the flag, so the next toggle simply tries
            // again.
            create(entity, instance);
        }
    }

    /**
     * Turn the held item into the Dawnmaker: the original modifiers, name and glint are saved, the
     * base attack damage is replaced and the instance is marked as having an active Dawnmaker.
     */
    public static void create(LivingEntity entity, ManasSkillInstance instance) {
        ItemStack held = entity.getMainHandItem();
        // Nothing is saved and the instance flag stays false on an empty hand.
        if (held.isEmpty()) {
            entity.sendSystemMessage(PhainonFx.text("Hold the weapon that will become the Dawnmaker.")
                    .withStyle(ChatFormatting.RED));
            return;
        }

        // A stack still marked from an earlier Dawnmaker is put back first, so its real stats are saved.
        restore(entity, held);

        // Attribute holders and text components refer to registries, so registry-aware NBT ops are
        // needed to encode them; restore decodes with the same kind of ops.
        RegistryOps<Tag> ops = entity.registryAccess().createSerializationContext(NbtOps.INSTANCE);

        // Save the original customizations for the return.
        ItemAttributeModifiers original = held.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS,
                ItemAttributeModifiers.EMPTY);
        CompoundTag save = new CompoundTag();
        save.putUUID("Owner", entity.getUUID());
        // If encoding gives no result the "Modifiers" key is left out, and restore then leaves the
        // item's current modifiers untouched.
        ItemAttributeModifiers.CODEC.encodeStart(ops, original)
                .result().ifPresent(tag -> save.put("Modifiers", tag));
        // With no custom name no "Name" key is written; restore then removes the name instead of
        // keeping "Dawnmaker".
        Component customName = held.get(DataComponents.CUSTOM_NAME);
        if (customName != null) {
            ComponentSerialization.CODEC.encodeStart(ops, customName)
                    .result().ifPresent(tag -> save.put("Name", tag));
        }
        // Null means no override was set; without a "Glint" key restore removes the override so
        // the default glint rule applies again.
        Boolean glint = held.get(DataComponents.ENCHANTMENT_GLINT_OVERRIDE);
        if (glint != null) save.putBoolean("Glint", glint);

        // The damage is computed from the core count at this moment and written into the stack
        // once.
        int cores = PhainonProgress.get(instance).getCoreFlameCount();

        // Keep every modifier except the base attack damage, which is replaced below.
        ItemAttributeModifiers.Builder builder = ItemAttributeModifiers.builder();
        // An entry is dropped only if it is on ATTACK_DAMAGE and has the vanilla base id, so the
        // new modifier with the same id is not added twice; every other modifier keeps its slot.
        for (ItemAttributeModifiers.Entry entry : original.modifiers()) {
            if (entry.attribute().is(Attributes.ATTACK_DAMAGE)
                    && entry.modifier().id().equals(BASE_DAMAGE)) {
                continue;
            }
            builder.add(entry.attribute(), entry.modifier(), entry.slot());
        }
        // The value is perCore times cores minus 1 because a player's base attack damage is 1; for
        // example 5 per core and 3 cores gives a modifier of 14, and 1 + 14 = 15, the number shown
        // in the chat message.
        builder.add(Attributes.ATTACK_DAMAGE,
                new AttributeModifier(BASE_DAMAGE,
                        MoreSkillsConfigs.GRAND.phainon.dawnmakerDamagePerCore.get() * cores - 1,
                        AttributeModifier.Operation.ADD_VALUE),
                EquipmentSlotGroup.MAINHAND);
        held.set(DataComponents.ATTRIBUTE_MODIFIERS, builder.build());

        held.set(DataComponents.CUSTOM_NAME,
                PhainonFx.text("Dawnmaker").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        held.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        // CustomData.update edits a copy of the stack's custom data and writes it back, so other
        // keys in it are kept.
        CustomData.update(DataComponents.CUSTOM_DATA, held, tag -> tag.put(KEY, save));

        // The flag is set only after the stack has been changed, and markDirty flags the instance
        // as changed so the tag update is kept.
        instance.getOrCreateTag().putBoolean("PhainonDawnmakerActive", true);
        instance.markDirty();

        // Effect type 2 is sent from the entity's position toward a point one flat forward step
        // ahead.
        PhainonFx.send(entity, 2, entity, entity.position(),
                entity.position().add(PhainonFx.flatForward(entity)), 1.0F, Math.round(34.0F), 0);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.SMITHING_TABLE_USE, SoundSource.PLAYERS, 2.0F, 0.6F);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 2.0F, 1.3F);
        // The shown figure is perCore times cores, the total a player ends up with once the minus
        // 1 above cancels the base of 1.
        entity.sendSystemMessage(PhainonFx.text("Your weapon becomes the Dawnmaker ["
                + (cores * MoreSkillsConfigs.GRAND.phainon.dawnmakerDamagePerCore.get()) + " base damage].")
                .withStyle(ChatFormatting.GOLD));
    }

    /**
     * Release the Dawnmaker: restore the original stats and name of the marked item and remove the mark.
     * The main hand, the off hand and then the inventory are searched; if no marked item is found
     * the flag is reset anyway.
     */
    public static void restore(LivingEntity entity, ManasSkillInstance instance) {
        // Without the flag nothing is searched, so this call does nothing.
        if (!instance.getOrCreateTag().getBoolean("PhainonDawnmakerActive")) return;

        // Short-circuit order: the off hand is tried only if the main hand had nothing to restore,
        // the inventory only for players, and only the first marked stack found is restored.
        if (!restore(entity, entity.getMainHandItem())
                && !restore(entity, entity.getOffhandItem())
                && entity instanceof Player player) {
            for (ItemStack stack : player.getInventory().items) {
                if (restore(entity, stack)) break;
            }
        }
        // The flag is cleared even when no marked stack was found, for example after the item was
        // dropped, so the next toggle creates a new Dawnmaker.
        instance.getOrCreateTag().putBoolean("PhainonDawnmakerActive", false);
        instance.markDirty();
    }

    /** Returns the saved customizations to the item; false means there's none to restore. */
    static boolean restore(LivingEntity entity, ItemStack stack) {
        // An empty stack carries no saved compound.
        if (stack.isEmpty()) return false;
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null || !data.contains(KEY)) return false;

        // The contains check above ensures the compound exists, and copyTag hands back a tag that
        // can be read without touching the stack's component.
        CompoundTag save = data.copyTag().getCompound(KEY);
        RegistryOps<Tag> ops = entity.registryAccess().createSerializationContext(NbtOps.INSTANCE);
        // A decode that yields nothing leaves the stack's current modifiers in place.
        if (save.contains("Modifiers")) {
            ItemAttributeModifiers.CODEC.parse(ops, save.get("Modifiers"))
                    .result().ifPresent(mods -> stack.set(DataComponents.ATTRIBUTE_MODIFIERS, mods));
        }
        if (save.contains("Name")) {
            ComponentSerialization.CODEC.parse(ops, save.get("Name"))
                    .result().ifPresent(name -> stack.set(DataComponents.CUSTOM_NAME, name));
        } else {
            stack.remove(DataComponents.CUSTOM_NAME);
        }
        if (save.contains("Glint")) {
            stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, save.getBoolean("Glint"));
        } else {
            stack.remove(DataComponents.ENCHANTMENT_GLINT_OVERRIDE);
        }
        // Removing KEY unmarks the stack, so a later search returns false for it.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.remove(KEY));
        return true;
    }

    /**
     * Only static methods; the class is never instantiated.
     */
    private PhainonDawnmaker() {
    }
}
