package com.github.prinevo.moreskills.event;

import com.github.prinevo.moreskills.item.PrivacyHelmetItem;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tensuramoreskills")
public class PrivacyNameEvents {

    public static final String SYMBOLS = "\u00d8\u03a9\u00d8\u03a9\u00d8\u03a9";
    private static final String MASK = "\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588";
    private static final String TAB_TAIL = "####";

    /**
     * Alternates white and red per character, shifting by one every speedDiv ticks so the pattern
     * appears to move.
     */
    private static MutableComponent zebra(String s, int tick, int speedDiv, boolean bold) {
        int shift = tick / Math.max(1, speedDiv);
        MutableComponent out = Component.m_237119_();

        for (int i = 0; i < s.length(); i++) {
            ChatFormatting c = (((i + shift) & 1) == 0) ? ChatFormatting.WHITE : ChatFormatting.RED;
            out.m_7220_(
                    Component.m_237113_(String.valueOf(s.charAt(i)))
                            .m_6270_(Style.f_131099_.m_131136_(bold).m_131140_(c))
            );
        }
        return out;
    }

    private static Component obfuscatedRedName(Component base) {
        String s = base.getString();
        // Mask length follows the name length but is clamped to 6..16, which never exceeds MASK's
        // 16 characters.
        int n = Math.max(6, Math.min(16, s.length()));
        String mask = MASK.substring(0, n);
        return Component.m_237113_(mask).m_6270_(Style.f_131099_.m_178524_(true).m_131140_(ChatFormatting.RED));
    }

    @SubscribeEvent
    public static void onNameFormat(PlayerEvent.NameFormat e) {
        if (!PrivacyHelmetItem.isWearing(e.getEntity())) return;
        e.setDisplayname(obfuscatedRedName(e.getDisplayname()));
    }

    @SubscribeEvent
    public static void onTabNameFormat(PlayerEvent.TabListNameFormat e) {
        // press tab to see
        if (!PrivacyHelmetItem.isWearing(e.getEntity())) return;

        // Uses the entity's tick count, so the stripes move as the tab list is refreshed.
        int tick = e.getEntity().f_19797_;
        Component prefix = zebra(SYMBOLS, tick, 1, true);
        Component tail = Component.m_237113_(TAB_TAIL)
                .m_6270_(Style.f_131099_.m_178524_(true).m_131140_(ChatFormatting.RED));

        e.setDisplayName(Component.m_237119_().m_7220_(prefix).m_7220_(Component.m_237113_(" ")).m_7220_(tail));
    }
}
