/*
 * On each server-side player tick, shows a bold red "[ERROR]" name tag above players wearing the
 * privacy helmet and removes it when they take it off. A persistent-data flag keeps the name from
 * being reset every tick.
 */
package com.github.prinevo.moreskills.event;

import com.github.prinevo.moreskills.item.PrivacyHelmetItem;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "tensuramoreskills")
public class PrivacyNameSync {

    private static final String NBT_KEY = "tms_privacy_name_tag";

    private static Component nameTag() {
        return Component.literal("[ERROR]").withStyle(Style.EMPTY.withBold(true).withColor(ChatFormatting.RED));
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post e) {
        if (!(e.getEntity() instanceof ServerPlayer sp)) return;

        boolean wear = PrivacyHelmetItem.isWearing(sp);
        if (wear) {
            CompoundTag tagNbt = sp.getPersistentData();
            // getInt returns 0 when the key is absent, so the first tick with the helmet on sets
            // the name; the name is also restored if something clears it.
            int last = tagNbt.getInt(NBT_KEY);

            if (last != 1 || sp.getCustomName() == null) {
                tagNbt.putInt(NBT_KEY, 1);
                sp.setCustomName(nameTag());
                sp.setCustomNameVisible(true);
            }
        } else {
            // Any custom name is cleared while the helmet is off, not only the one set here.
            if (sp.getCustomName() != null) {
                sp.getPersistentData().remove(NBT_KEY);
                sp.setCustomName(null);
                sp.setCustomNameVisible(false);
            }
        }
    }
}
