package com.github.prinevo.moreskills.event;

import com.github.prinevo.moreskills.item.PrivacyHelmetItem;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tensuramoreskills")
public class PrivacyNameSync {

    /**
     * Stored in persistent data so a changed name is applied once, not rewritten every tick.
     */
    private static final String NBT_KEY = "tms_privacy_name_tag";

    private static Component nameTag() {
        return Component.m_237113_("[ERROR]").m_6270_(Style.f_131099_.m_131136_(true).m_131140_(ChatFormatting.RED));
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        if (!(e.player instanceof ServerPlayer sp)) return;

        boolean wear = PrivacyHelmetItem.isWearing(sp);
        if (wear) {
            CompoundTag tagNbt = sp.getPersistentData();
            int last = tagNbt.m_128451_(NBT_KEY);

            // Also reapplies when the custom name was cleared while the flag was still set.
            if (last != 1 || sp.m_7770_() == null) {
                tagNbt.m_128405_(NBT_KEY, 1);
                sp.m_6593_(nameTag());
                sp.m_20340_(true);
            }
        } else {
            // Cleanup only runs when a custom name exists, then removes the flag, name and
            // visibility together.
            if (sp.m_7770_() != null) {
                sp.getPersistentData().m_128473_(NBT_KEY);
                sp.m_6593_(null);
                sp.m_20340_(false);
            }
        }
    }
}
