/*
 * Runs a gene editor screen with a syringe slot, the nine hotbar slots, a paged list of stored
 * keys with available and chosen amounts, and a workshop list of keys with amounts. On the server,
 * clickMenuButton decodes a button id, calls GeneEditorSkill to change the player's data, and then
 * refreshFromPlayer rebuilds every list from that data. broadcastChanges also records a sample
 * syringe and rebuilds the lists on each call. On the client the lists are read once from the
 * opening buffer, and clientSelectPageButton applies each button locally so the screen changes
 * before the server answers. Only page, selected and workshop size travel through data slots, and
 * amounts are kept as decimal strings that raw parses back.
 */
package com.github.prinevo.moreskills.gene;

import com.github.prinevo.moreskills.ability.skill.unique.GeneEditorSkill;
import com.github.prinevo.moreskills.item.GeneticSyringeItem;
import com.github.prinevo.moreskills.registry.menu.ModMenus;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class GeneEditorMenu extends AbstractContainerMenu {
    // Storage UI buttons
    public static final int BTN_PREV = 1;
    public static final int BTN_NEXT = 2;
    public static final int BTN_ADD = 3;
    public static final int BTN_REMOVE = 4;
    public static final int BTN_CLEAR = 5;
    public static final int BTN_WRITE = 6;
    public static final int BTN_ADD_MAX = 7;
    public static final int BTN_REMOVE_MAX = 8;
    /**
     * Ids from 40 to 44 select one of the five rows on the current page.
     */
    public static final int BTN_SELECT_BASE = 40;
    /**
     * Amount buttons carry the amount in the id. Add ids are this base plus the amount, kept below
     * 1,000,000,000, and remove ids start at the next base. For example, adding 250 sends
     * 1,000,250 and removing 250 sends 1,100,000,250.
     */
    public static final int BTN_ADD_AMOUNT_BASE = 1_000_000;
    public static final int BTN_REMOVE_AMOUNT_BASE = 1_100_000_000;
    /**
     * Amounts at or above this limit switch to the MAX buttons. The largest amount encoded is
     * 998,999,999, which gives an add id of 999,999,999, just under the 1,000,000,000 bound, and a
     * remove id of 2,098,999,999, still within int range.
     */
    public static final int AMOUNT_ENCODE_LIMIT = 999_000_000;

    public static final int SYRINGE_SLOT = 0;
    public static final int HOTBAR_START = 1;
    public static final int PAGE_SIZE = 5;

    private static final int SYRINGE_X = 387;
    private static final int SYRINGE_Y = 52;
    private static final int HOTBAR_X = 147;
    private static final int HOTBAR_Y = 214;

    private final Player player;
    private final boolean isServer;
    /**
     * The single-item container is owned by this menu alone, and removed hands its item back to
     * the player.
     */
    private final SimpleContainer syringeContainer = new SimpleContainer(1);

    /**
     * keys, counts and chosen are parallel lists, so one index addresses the same gene in all
     * three.
     */
    private final List<String> keys = new ArrayList<>();
    private final List<String> counts = new ArrayList<>();
    private final List<String> chosen = new ArrayList<>();
    /**
     * workshopKeys and workshopAmounts are parallel in the same way, one entry per key in the
     * workshop.
     */
    private final List<String> workshopKeys = new ArrayList<>();
    private final List<String> workshopAmounts = new ArrayList<>();

    /**
     * These three values are registered as data slots, so the server's values overwrite the
     * client's.
     */
    private final DataSlot page = DataSlot.standalone();
    private final DataSlot selected = DataSlot.standalone();
    private final DataSlot workshopSize = DataSlot.standalone();

    /**
     * Fills the lists before returning, so the first sync already carries the clamped page and
     * selection.
     */
    public static GeneEditorMenu server(int id, Inventory inv, ServerPlayer player) {
        GeneEditorMenu menu = new GeneEditorMenu(id, inv, player);
        menu.refreshFromPlayer();
        return menu;
    }

    private GeneEditorMenu(int id, Inventory inv, Player player) {
        super(ModMenus.GENE_EDITOR_MENU.get(), id);
        this.player = player;
        this.isServer = true;
        this.addSlots(inv);
        this.addCommonDataSlots();
    }

    public GeneEditorMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        super(ModMenus.GENE_EDITOR_MENU.get(), id);
        this.player = inv.player;
        this.isServer = false;

        // The read order must match GeneEditorSkill.writeStorageSnapshot, which the provider
        // passes as the extra data: first a count, then key, count and chosen for each entry, then
        // a workshop count with key and amount for each entry.
        int size = buf.readVarInt();
        for (int i = 0; i < size; i++) {
            keys.add(buf.readUtf(Short.MAX_VALUE));
            counts.add(buf.readUtf(Short.MAX_VALUE));
            chosen.add(buf.readUtf(Short.MAX_VALUE));
        }

        int wsSize = buf.readVarInt();
        for (int i = 0; i < wsSize; i++) {
            workshopKeys.add(buf.readUtf(Short.MAX_VALUE));
            workshopAmounts.add(buf.readUtf(Short.MAX_VALUE));
        }
        workshopSize.set(workshopKeys.size());

        // Slots and data slots are added in the same order as on the server, so their indices line
        // up with what the server syncs.
        this.addSlots(inv);
        this.addCommonDataSlots();
        clampSelected();
    }

    /**
     * Slot 0 is the syringe and slots 1 to 9 are hotbar columns 0 to 8, a layout that
     * quickMoveStack relies on.
     */
    private void addSlots(Inventory inv) {
        this.addSlot(
                new Slot(this.syringeContainer, SYRINGE_SLOT, SYRINGE_X, SYRINGE_Y) {
                    @Override
                    public boolean mayPlace(ItemStack stack) {
                        return stack.getItem() instanceof GeneticSyringeItem;
                    }

                    @Override
                    public int getMaxStackSize() {
                        return 1;
                    }
                });
        for (int col = 0; col < 9; ++col) {
            this.addSlot(new Slot(inv, col, HOTBAR_X + col * 18, HOTBAR_Y));
        }
    }

    private void addCommonDataSlots() {
        this.addDataSlot(this.page);
        this.addDataSlot(this.selected);
        this.addDataSlot(this.workshopSize);
    }

    /**
     * Amounts below 1 are raised to 1, so 0 encodes as 1,000,001.
     */
    public static int encodeAddAmount(int amount) {
        if (amount >= AMOUNT_ENCODE_LIMIT) return BTN_ADD_MAX;
        return BTN_ADD_AMOUNT_BASE + Math.max(1, amount);
    }

    public static int encodeRemoveAmount(int amount) {
        if (amount >= AMOUNT_ENCODE_LIMIT) return BTN_REMOVE_MAX;
        return BTN_REMOVE_AMOUNT_BASE + Math.max(1, amount);
    }

    // --- Getters for UI rendering ---
    public List<String> getKeysPage() {
        // For example, with 12 keys, page 2 gives from 10 and to 12, which is two keys. The result
        // is a view over the live list.
        int from = this.page.get() * PAGE_SIZE;
        int to = Math.min(this.keys.size(), from + PAGE_SIZE);
        if (from >= to) return List.of();
        return this.keys.subList(from, to);
    }

    public int getPage() {
        return this.page.get();
    }

    public int getMaxPage() {
        if (this.keys.isEmpty()) return 0;
        // With 10 keys this gives (10 - 1) / 5 = 1, so pages 0 and 1 exist.
        return (this.keys.size() - 1) / PAGE_SIZE;
    }

    public String getSelectedKey() {
        int idx = this.selected.get();
        // An empty string stands for no selection, which happens when keys is empty and the
        // selection is clamped to 0.
        if (idx < 0 || idx >= this.keys.size()) return "";
        return this.keys.get(idx);
    }

    public String getSelectedAvailableText() {
        int idx = this.selected.get();
        if (idx < 0 || idx >= this.counts.size()) return "0";
        return GeneEditorSkill.formatAmount(getSelectedKey(), raw(this.counts.get(idx)));
    }

    public String getSelectedChosenText() {
        int idx = this.selected.get();
        if (idx < 0 || idx >= this.chosen.size()) return "0";
        return GeneEditorSkill.formatAmount(getSelectedKey(), raw(this.chosen.get(idx)));
    }

    /**
     * Keys prefixed "stat:" are treated as stats; the add and remove logic below gives "skill:"
     * keys separate handling.
     */
    public boolean selectedIsStat() {
        return getSelectedKey().startsWith("stat:");
    }

    public int getWorkshopSize() {
        return this.workshopSize.get();
    }

    public String getWorkshopKey(int index) {
        if (index < 0 || index >= this.workshopKeys.size()) return "";
        return this.workshopKeys.get(index);
    }

    public String getWorkshopAmountText(int index) {
        if (index < 0 || index >= this.workshopAmounts.size()) return "";
        return GeneEditorSkill.formatAmount(
                getWorkshopKey(index), raw(this.workshopAmounts.get(index)));
    }

    public String displayName(String key) {
        return GeneEditorSkill.getDisplayName(key);
    }

    public ItemStack getSyringeStack() {
        return this.syringeContainer.getItem(SYRINGE_SLOT);
    }

    // --- Client-side instant UI updates ---
    public void clientSelectPageButton(int id) {
        // Runs only on the client copy, and these changes are local predictions.
        if (this.isServer) return;
        if (id == BTN_PREV) {
            if (this.page.get() > 0) this.page.set(this.page.get() - 1);
            clampSelected();
            return;
        }
        if (id == BTN_NEXT) {
            if (this.page.get() < getMaxPage()) this.page.set(this.page.get() + 1);
            clampSelected();
            return;
        }
        if (id >= BTN_SELECT_BASE && id < BTN_SELECT_BASE + PAGE_SIZE) {
            int abs = this.page.get() * PAGE_SIZE + id - BTN_SELECT_BASE;
            if (abs >= 0 && abs < keys.size()) this.selected.set(abs);
            return;
        }
        // On the client, CLEAR gives the workshop amounts back to the available counts, while
        // WRITE only empties the workshop, because the write spends those amounts.
        if (id == BTN_CLEAR || id == BTN_WRITE) {
            if (id == BTN_CLEAR) returnWorkshopToArchiveClient();
            if (id == BTN_WRITE) clearWorkshopClient();
            return;
        }
        // BTN_ADD adds 1 and BTN_ADD_MAX sends Double.MAX_VALUE. The encoded range subtracts its
        // base, so id 1,000,250 adds 250.
        if (id == BTN_ADD
                || id == BTN_ADD_MAX
                || (id >= BTN_ADD_AMOUNT_BASE && id < 1_000_000_000)) {
            double amount = id == BTN_ADD_MAX ? Double.MAX_VALUE : id == BTN_ADD ? 1 : id - BTN_ADD_AMOUNT_BASE;
            addClient(getSelectedKey(), amount);
            return;
        }
        // Every id at or above the remove base counts as a remove amount.
        if (id == BTN_REMOVE
                || id == BTN_REMOVE_MAX
                || id >= BTN_REMOVE_AMOUNT_BASE) {
            double amount = id == BTN_REMOVE_MAX ? Double.MAX_VALUE : id == BTN_REMOVE ? 1 : id - BTN_REMOVE_AMOUNT_BASE;
            removeClient(getSelectedKey(), amount);
        }
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (!this.isServer) return false;
        if (!(player instanceof ServerPlayer serverPlayer)) return false;

        // A sample syringe in the slot is recorded before any button takes effect, so its data is
        // in storage before this action.
        processSyringeSlot(serverPlayer);

        // The encoded amount ranges are checked first; they cannot overlap the small fixed ids.
        if (id >= BTN_ADD_AMOUNT_BASE && id < 1_000_000_000) {
            GeneEditorSkill.addWorkshopKey(serverPlayer, getSelectedKey(), id - BTN_ADD_AMOUNT_BASE);
            refreshFromPlayer();
            return true;
        }
        if (id >= BTN_REMOVE_AMOUNT_BASE) {
            GeneEditorSkill.removeWorkshopKey(serverPlayer, getSelectedKey(), id - BTN_REMOVE_AMOUNT_BASE);
            refreshFromPlayer();
            return true;
        }

        if (id == BTN_PREV) {
            if (this.page.get() > 0) this.page.set(this.page.get() - 1);
            refreshFromPlayer();
            return true;
        }
        if (id == BTN_NEXT) {
            if (this.page.get() < getMaxPage()) this.page.set(this.page.get() + 1);
            refreshFromPlayer();
            return true;
        }
        if (id == BTN_ADD || id == BTN_ADD_MAX) {
            GeneEditorSkill.addWorkshopKey(serverPlayer, getSelectedKey(), id == BTN_ADD_MAX ? Double.MAX_VALUE : 1);
            refreshFromPlayer();
            return true;
        }
        if (id == BTN_REMOVE || id == BTN_REMOVE_MAX) {
            GeneEditorSkill.removeWorkshopKey(serverPlayer, getSelectedKey(), id == BTN_REMOVE_MAX ? Double.MAX_VALUE : 1);
            refreshFromPlayer();
            return true;
        }
        if (id == BTN_CLEAR) {
            GeneEditorSkill.clearWorkshop(serverPlayer);
            refreshFromPlayer();
            return true;
        }
        if (id == BTN_WRITE) {
            // The syringe slot is processed a second time just before writing, so the write works
            // on what the slot holds at that moment.
            processSyringeSlot(serverPlayer);
            GeneEditorSkill.writeWorkshopToSyringe(serverPlayer, this.syringeContainer.getItem(SYRINGE_SLOT));
            // Marks the container dirty after the stack was changed in place.
            this.syringeContainer.setChanged();
            refreshFromPlayer();
            return true;
        }
        if (id >= BTN_SELECT_BASE && id < BTN_SELECT_BASE + PAGE_SIZE) {
            int abs = this.page.get() * PAGE_SIZE + id - BTN_SELECT_BASE;
            if (abs >= 0 && abs < keys.size()) this.selected.set(abs);
            refreshFromPlayer();
            return true;
        }
        return false;
    }

    /**
     * Only genetic syringes that GeneticSyringeItem.isSample accepts are recorded, and other
     * stacks are left as they are.
     */
    private void processSyringeSlot(ServerPlayer serverPlayer) {
        ItemStack stack = this.syringeContainer.getItem(SYRINGE_SLOT);
        if (!stack.isEmpty()
                && stack.getItem() instanceof GeneticSyringeItem
                && GeneticSyringeItem.isSample(stack)) {
            GeneEditorSkill.recordSampleSyringe(serverPlayer, stack);
            this.syringeContainer.setChanged();
        }
    }

    /**
     * Does nothing on the client, where the player is not a ServerPlayer. It clears and rebuilds
     * every list, so no client-side prediction survives a refresh.
     */
    private void refreshFromPlayer() {
        if (!(this.player instanceof ServerPlayer serverPlayer)) return;
        this.keys.clear();
        this.counts.clear();
        this.chosen.clear();
        this.workshopKeys.clear();
        this.workshopAmounts.clear();
        GeneEditorSkill.fillStorageLists(serverPlayer, this.keys, this.counts, this.chosen);
        for (String key : GeneEditorSkill.getWorkshopKeys(serverPlayer)) {
            this.workshopKeys.add(key);
            // Amounts are stored as Double.toString text, for example 3.0 becomes "3.0", which raw
            // parses back.
            this.workshopAmounts.add(Double.toString(GeneEditorSkill.getWorkshopAmount(serverPlayer, key)));
        }
        // If storage shrinks, the page is pulled back into range; for example, going from 11 keys
        // to 5 keys forces page 0.
        if (this.page.get() > getMaxPage()) this.page.set(getMaxPage());
        clampSelected();
        this.workshopSize.set(this.workshopKeys.size());
    }

    /**
     * Keeps selected in the range 0 to keys.size() - 1, and uses 0 when keys is empty.
     */
    private void clampSelected() {
        if (this.keys.isEmpty()) {
            this.selected.set(0);
            return;
        }
        int idx = this.selected.get();
        if (idx < 0) idx = 0;
        if (idx >= this.keys.size()) idx = this.keys.size() - 1;
        this.selected.set(idx);
    }

    /**
     * Moves an amount from available to chosen and adds it to the workshop entry, creating the
     * entry if needed. A "skill:" key moves 1 at a time. A request of at least a quarter of
     * Double.MAX_VALUE takes everything available. Any other request is floored, raised to at
     * least 1 and capped at the available amount. For example, available 7 and request 2.6 floor
     * to 2, leaving counts at 5 and raising chosen by 2.
     */
    private void addClient(String key, double requested) {
        int idx = this.keys.indexOf(key);
        if (idx < 0 || requested <= 0) return;
        double available = raw(this.counts.get(idx));
        if (available <= 0) return;
        double add = key.startsWith("skill:") ? 1 : requested;
        if (!key.startsWith("skill:") && requested >= Double.MAX_VALUE / 4) add = available;
        add = Math.min(available, Math.max(1, Math.floor(add)));
        if (add <= 0) return;
        this.counts.set(idx, Double.toString(available - add));
        this.chosen.set(idx, Double.toString(raw(this.chosen.get(idx)) + add));
        int w = this.workshopKeys.indexOf(key);
        if (w < 0) {
            this.workshopKeys.add(key);
            this.workshopAmounts.add(Double.toString(add));
        } else {
            this.workshopAmounts.set(w, Double.toString(raw(this.workshopAmounts.get(w)) + add));
        }
        this.workshopSize.set(this.workshopKeys.size());
    }

    /**
     * Reverses addClient with the same rounding, capped at the workshop amount. For example, a
     * workshop amount of 3 with a MAX request removes 3, returns 3 to counts and deletes the
     * workshop entry.
     */
    private void removeClient(String key, double requested) {
        int idx = this.keys.indexOf(key);
        int w = this.workshopKeys.indexOf(key);
        if (idx < 0 || w < 0 || requested <= 0) return;
        double current = raw(this.workshopAmounts.get(w));
        if (current <= 0) return;
        double remove = key.startsWith("skill:") ? 1 : requested;
        if (!key.startsWith("skill:") && requested >= Double.MAX_VALUE / 4) remove = current;
        remove = Math.min(current, Math.max(1, Math.floor(remove)));
        this.counts.set(idx, Double.toString(raw(this.counts.get(idx)) + remove));
        // chosen is kept from dropping below 0.
        this.chosen.set(idx, Double.toString(Math.max(0D, raw(this.chosen.get(idx)) - remove)));
        double left = current - remove;
        if (left <= 0) {
            this.workshopKeys.remove(w);
            this.workshopAmounts.remove(w);
        } else this.workshopAmounts.set(w, Double.toString(left));
        this.workshopSize.set(this.workshopKeys.size());
    }

    /**
     * Gives each workshop amount back to its stored key, skipping keys that are no longer listed,
     * and then empties the workshop.
     */
    private void returnWorkshopToArchiveClient() {
        for (int i = 0; i < this.workshopKeys.size(); i++) {
            String key = this.workshopKeys.get(i);
            int idx = this.keys.indexOf(key);
            if (idx >= 0) {
                double amount = raw(this.workshopAmounts.get(i));
                this.counts.set(idx, Double.toString(raw(this.counts.get(idx)) + amount));
                this.chosen.set(idx, Double.toString(Math.max(0D, raw(this.chosen.get(idx)) - amount)));
            }
        }
        clearWorkshopClient();
    }

    private void clearWorkshopClient() {
        this.workshopKeys.clear();
        this.workshopAmounts.clear();
        // Every chosen amount is reset to "0", not only the ones for workshop keys.
        for (int i = 0; i < this.chosen.size(); i++) this.chosen.set(i, "0");
        this.workshopSize.set(0);
    }

    /**
     * Null, blank or unparsable text reads as 0.
     */
    private static double raw(String text) {
        if (text == null || text.isBlank()) return 0D;
        try {
            return Double.parseDouble(text);
        } catch (Exception ignored) {
            return 0D;
        }
    }

    @Override
    public void broadcastChanges() {
        // A sample syringe is recorded before super sends slot changes, and the lists are rebuilt
        // afterwards so the data slots hold clamped values.
        if (this.isServer && this.player instanceof ServerPlayer serverPlayer) {
            processSyringeSlot(serverPlayer);
        }
        super.broadcastChanges();
        if (this.isServer) refreshFromPlayer();
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Returns a copy of the stack as it was before the move, or EMPTY when nothing could move.
        ItemStack result = ItemStack.EMPTY;
        Slot slot = this.slots.get(index);
        if (slot != null && slot.hasItem()) {
            ItemStack stack = slot.getItem();
            result = stack.copy();
            if (index == SYRINGE_SLOT) {
                // The syringe goes to hotbar slots 1 to 9, trying from the last slot first.
                if (!this.moveItemStackTo(stack, HOTBAR_START, 10, true)) return ItemStack.EMPTY;
            } else {
                // Only genetic syringes may move from the hotbar into the syringe slot.
                if (!(stack.getItem() instanceof GeneticSyringeItem)) return ItemStack.EMPTY;
                if (!this.moveItemStackTo(stack, SYRINGE_SLOT, 1, false)) return ItemStack.EMPTY;
            }
            // A fully moved stack leaves the source slot empty.
            if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
            else slot.setChanged();
            return result;
        }
        return ItemStack.EMPTY;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // The syringe container belongs only to this menu, so on the server its item goes back to
        // the player when the menu closes. If the player is dead or has left, or the inventory is
        // full, it is dropped.
        if (!player.level().isClientSide()) {
            ItemStack stack = this.syringeContainer.removeItemNoUpdate(SYRINGE_SLOT);
            boolean gone = !player.isAlive() || player instanceof ServerPlayer serverPlayer && serverPlayer.hasDisconnected();
            if (!stack.isEmpty() && (gone || !player.getInventory().add(stack))) player.drop(stack, false);
        }
    }
}
