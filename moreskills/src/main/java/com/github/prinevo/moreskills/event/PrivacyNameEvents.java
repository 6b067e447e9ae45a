package com.github.prinevo.moreskills.event;

import com.github.prinevo.moreskills.item.PrivacyHelmetItem;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

@EventBusSubscriber(modid = "tensuramoreskills")
public class PrivacyNameEvents {

    public static final String SYMBOLS = "\u00d8\u03a9\u00d8\u03a9\u00d8\u03a9";
    private static final String MASK = "\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588";
    private static final String TAB_TAIL = "####";

    /**
     * Colours each character white or red by the parity of its index plus tick / speedDiv, so
     * neighbours always differ and the pattern flips every speedDiv ticks; e.g. tick 5 with
     * speedDiv 1 gives shift 5, making character 0 red and character 1 white. A speedDiv below 1
     * is treated as 1.
     */
    private static MutableComponent zebra(String s, int tick, int speedDiv, boolean bold) {
        int shift = tick / Math.max(1, speedDiv);
        MutableComponent out = Component.empty();

        for (int i = 0; i < s.length(); i++) {
            ChatFormatting c = (((i + shift) & 1) == 0) ? ChatFormatting.WHITE : ChatFormatting.RED;
            out.append(
                    Component.literal(String.valueOf(s.charAt(i)))
                            .withStyle(Style.EMPTY.withBold(bold).withColor(c))
            );
        }
        return out;
    }

    private static Component obfuscatedRedName(Component base) {
        String s = base.getString();
        // Mask length follows the real name but is clamped to 6..16 characters, so a 3-letter name
        // gets 6 and a 20-letter name gets 16, keeping substring within MASK.
        int n = Math.max(6, Math.min(16, s.length()));
        String mask = MASK.substring(0, n);
        return Component.literal(mask).withStyle(Style.EMPTY.withObfuscated(true).withColor(ChatFormatting.RED));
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

        // The entity's tick count drives the colour shift, so the prefix colours depend on the
        // tick at which the tab name is formatted.
        int tick = e.getEntity().tickCount;
        Component prefix = zebra(SYMBOLS, tick, 1, true);
        Component tail = Component.literal(TAB_TAIL)
                .withStyle(Style.EMPTY.withObfuscated(true).withColor(ChatFormatting.RED));

        e.setDisplayName(Component.empty().append(prefix).append(Component.literal(" ")).append(tail));
    }
}
