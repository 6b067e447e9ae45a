/*
 * Puts a privacy helmet on a player's head and takes it off again. After one tick each time, it
 * checks that the custom name tag and the display name change and then revert.
 */
package com.github.prinevo.moreskills.event;

import static org.junit.jupiter.api.Assertions.*;

import com.github.prinevo.moreskills.TestGame;
import com.github.prinevo.moreskills.item.PrivacyHelmetItem;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** The privacy helmet's name jobs: PrivacyNameSync tags its wearer each player tick, PrivacyNameEvents masks the wearer's name. */
class PrivacyNameTest {
    @Test
    void wearerIsTaggedAndMaskedUntilTheHelmetComesOff() {
        ServerPlayer p = TestGame.player("Hidden");
        // The helmet is built directly from an empty anonymous ArmorMaterial and default
        // properties, not taken from a registry.
        p.setItemSlot(EquipmentSlot.HEAD, new ItemStack(new PrivacyHelmetItem(Holder.direct(new ArmorMaterial() {}), new Item.Properties())));
        TestGame.tick(1);
        assertEquals("[ERROR]", p.getCustomName().getString());
        assertTrue(p.isCustomNameVisible());
        // The masked display name is six characters long here, the same length as Hidden.
        assertEquals("\u2588".repeat(6), p.getDisplayName().getString());

        p.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        TestGame.tick(1);
        // Taking the helmet off clears the custom name entirely instead of leaving the tag behind.
        assertNull(p.getCustomName());
        assertEquals("Hidden", p.getDisplayName().getString());
    }
}
