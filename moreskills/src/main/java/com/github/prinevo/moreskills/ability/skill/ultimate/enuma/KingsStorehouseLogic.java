/*
 * Replaces the player's king artifact with a random new one when the skill is pressed, and only
 * for a server player. It first clears every KingArtifactItem from the inventory and hands, then a
 * weighted roll over a fixed pool picks the replacement. The new stack goes into the inventory,
 * with a fallback call if that add fails.
 */
package com.github.prinevo.moreskills.ability.skill.ultimate.enuma;

import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.prinevo.moreskills.registry.TenaddexItems;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class KingsStorehouseLogic {
    private KingsStorehouseLogic() {}

    private record Entry(Item item, int weight) {}

    /**
     * The weights sum to 168, so each chance is weight / 168: about 41.7% for the sigil down to
     * about 1.2% for the grail. The get() calls run once, when the class loads, not on each press.
     */
    private static final List<Entry> POOL = List.of(
            new Entry(TenaddexItems.TREASURE_SIGIL.get(), 70),
            new Entry(TenaddexItems.AEGIS_OF_URUK.get(), 30),
            new Entry(TenaddexItems.VAJRA_NAIL.get(), 26),
            new Entry(TenaddexItems.MIRROR_OF_REJECTION.get(), 22),
            new Entry(TenaddexItems.CROWN_OF_GRAVITY.get(), 10),
            new Entry(TenaddexItems.ROYAL_DECREE.get(), 8),
            new Entry(TenaddexItems.PROTOTYPE_GRAIL.get(), 2)
    );

    public static void onPressed(ManasSkillInstance instance, Player player) {
        if (!(player instanceof ServerPlayer sp)) return;

        // Remove old artifact everywhere (inventory + hands) - permanent removal
        removeOldArtifact(sp);

        // Pick new one by weight
        Item chosen = roll(sp);

        // Give to the player
        ItemStack stack = new ItemStack(chosen);
        // The fallback runs only when the add call reports false, so the stack is never handed out
        // twice.
        if (!sp.m_150109_().m_36054_(stack)) {
            sp.m_36176_(stack, false);
        }
    }

    
    /**
     * Any KingArtifactItem subclass matches, so all seven kinds are cleared, not only the one
     * being replaced, and the whole stack in the slot goes with it.
     */
    private static void removeOldArtifact(ServerPlayer sp) {
        // Inventory (incl hotbar)
        for (int i = 0; i < sp.m_150109_().m_6643_(); i++) {
            ItemStack s = sp.m_150109_().m_8020_(i);
            if (!s.m_41619_() && s.m_41720_() instanceof KingArtifactItem) {
                sp.m_150109_().m_6836_(i, ItemStack.f_41583_);
            }
        }

        // Offhand and main hand
        ItemStack off = sp.m_21206_();
        if (!off.m_41619_() && off.m_41720_() instanceof KingArtifactItem) {
            sp.m_21008_(InteractionHand.OFF_HAND, ItemStack.f_41583_);
        }
        ItemStack main = sp.m_21205_();
        if (!main.m_41619_() && main.m_41720_() instanceof KingArtifactItem) {
            sp.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        }
    }


    private static Item roll(ServerPlayer sp) {
        int total = 0;
        for (Entry e : POOL) total += e.weight;
        // Math.max keeps the bound at 1 or more even if the weights summed to 0.
        int r = sp.m_217043_().m_188503_(Math.max(1, total));
        // Subtracts weights in pool order until r turns negative: r 0–69 gives the sigil and 70–99
        // the aegis, while r = 100 falls to 30, then 0, then −26 at the vajra nail.
        for (Entry e : POOL) {
            r -= e.weight;
            if (r < 0) return e.item;
        }
        // Reached only if r never turns negative, which can't happen while the total is positive.
        return POOL.get(0).item;
    }
}
