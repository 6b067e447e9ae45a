/*
 * A slotless container menu that carries a read-only snapshot of limbo cards, the focused card and
 * the reroll count to the client screen. On the server it is built through server() with the real
 * player. On the client the buffer constructor reads what writeSnapshot wrote, so both must keep
 * the same order: card count, then each card's id, skill and rarity, then the focused card, then
 * the rerolls.
 */
package com.github.prinevo.moreskills.limbo;

import com.github.prinevo.moreskills.registry.menu.ModMenus;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

public class IWantLimboMenu extends AbstractContainerMenu {
    private final Player player;
    private final List<IWantLimboData.StoredCard> cards;
    private final int focusedCard;
    private final int rerollsLeft;

    public static IWantLimboMenu server(int id, Inventory inv, Player player, List<IWantLimboData.StoredCard> cards, int focusedCard, int rerollsLeft) {
        return new IWantLimboMenu(id, inv, player, cards, focusedCard, rerollsLeft);
    }

    public IWantLimboMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so readCards reads all the cards before the two
        // ints are read; this order matches writeSnapshot.
        this(id, inv, inv.player, readCards(buf), buf.readInt(), buf.readInt());
    }

    private IWantLimboMenu(int id, Inventory inv, Player player, List<IWantLimboData.StoredCard> cards, int focusedCard, int rerollsLeft) {
        super((MenuType) ModMenus.I_WANT_LIMBO_MENU.get(), id);
        this.player = player;
        this.cards = cards;
        this.focusedCard = focusedCard;
        this.rerollsLeft = Math.max(0, rerollsLeft);
    }

    public List<IWantLimboData.StoredCard> getCards() { return cards; }
    public int getFocusedCard() { return focusedCard; }
    public int getRerollsLeft() { return rerollsLeft; }

    public static void writeSnapshot(RegistryFriendlyByteBuf buf, List<IWantLimboData.StoredCard> cards, int focusedCard, int rerollsLeft) {
        buf.writeInt(cards.size());
        for (IWantLimboData.StoredCard card : cards) {
            buf.writeInt(card.id());
            buf.writeResourceLocation(card.skill());
            // writeEnum sends the ordinal, so both sides need the same order of Rarity constants.
            buf.writeEnum(card.rarity());
        }
        buf.writeInt(focusedCard);
        buf.writeInt(Math.max(0, rerollsLeft));
    }

    private static List<IWantLimboData.StoredCard> readCards(RegistryFriendlyByteBuf buf) {
        int size = buf.readInt();
        List<IWantLimboData.StoredCard> result = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            int id = buf.readInt();
            ResourceLocation skill = buf.readResourceLocation();
            IWantLimboData.Rarity rarity = buf.readEnum(IWantLimboData.Rarity.class);
            result.add(new IWantLimboData.StoredCard(id, skill, rarity));
        }
        return result;
    }

    /**
     * Valid only for the same player object; on the client that is inv.player.
     */
    @Override public boolean stillValid(Player player) { return this.player == player; }
    /**
     * The menu has no slots, so a shift-click moves nothing.
     */
    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
}
