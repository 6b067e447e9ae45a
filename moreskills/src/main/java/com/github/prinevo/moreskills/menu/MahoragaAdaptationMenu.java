/*
 * Shows adaptation entries from DivineGeneralMahoragaSkill, split into damage and effect entries,
 * along with a selected index and a toggled flag. The server builds the menu straight from the
 * skill, while `writeExtraData` sends the same values, which the client factory decodes in the
 * same order. The menu has no slots. Selection and enable changes made on the client alter only
 * this menu's own list.
 */
package com.github.prinevo.moreskills.menu;

import com.github.prinevo.moreskills.ability.skill.ultimate.DivineGeneralMahoragaSkill;
import com.github.prinevo.moreskills.registry.menu.ModMenus;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class MahoragaAdaptationMenu extends AbstractContainerMenu {

    /**
     * Immutable, so enabling an entry means swapping in a copy with `withEnabled`; the damage flag
     * decides which index list the entry falls into.
     */
    public record Entry(boolean damage, String id, boolean enabled, int stage, int reduction) {
        public Entry withEnabled(boolean value) {
            return new Entry(this.damage, this.id, value, this.stage, this.reduction);
        }
    }

    private final List<Entry> entries = new ArrayList<>();
    /**
     * Mutable because client selection and toggling change it; toggled is fixed when the menu is
     * built.
     */
    private int selectedIndex;
    private final boolean toggled;

    private MahoragaAdaptationMenu(
            int containerId,
            Inventory inventory,
            boolean toggled,
            int selectedIndex,
            List<Entry> entries
    ) {
        super(ModMenus.MAHORAGA_ADAPTATION_MENU.get(), containerId);
        this.toggled = toggled;
        this.selectedIndex = selectedIndex;
        this.entries.addAll(entries);
    }

    /**
     * Server factory; it asks the skill for the entries and the stored selection, with the
     * selection bounded by the entry count.
     */
    public static MahoragaAdaptationMenu server(
            int containerId,
            Inventory inventory,
            ServerPlayer player,
            boolean toggled
    ) {
        List<Entry> entries = DivineGeneralMahoragaSkill.buildMenuEntries(player);
        int selected = DivineGeneralMahoragaSkill.getSelectedIndex(player, entries.size());
        return new MahoragaAdaptationMenu(containerId, inventory, toggled, selected, entries);
    }

    /**
     * Reads toggled, selected index and count, then five fields per entry. The order must match
     * `writeExtraData`, or every later field is misread.
     */
    public static MahoragaAdaptationMenu client(
            int containerId,
            Inventory inventory,
            FriendlyByteBuf buf
    ) {
        boolean toggled = buf.readBoolean();
        int selectedIndex = buf.readVarInt();
        int size = buf.readVarInt();

        List<Entry> entries = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            boolean damage = buf.readBoolean();
            String id = buf.readUtf();
            boolean enabled = buf.readBoolean();
            int stage = buf.readVarInt();
            int reduction = buf.readVarInt();
            entries.add(new Entry(damage, id, enabled, stage, reduction));
        }

        return new MahoragaAdaptationMenu(containerId, inventory, toggled, selectedIndex, entries);
    }

    /**
     * Rebuilds the entries and selection from the skill, on their own terms rather than from a
     * menu instance, and writes each entry in record field order.
     */
    public static void writeExtraData(ServerPlayer player, FriendlyByteBuf buf, boolean toggled) {
        List<Entry> entries = DivineGeneralMahoragaSkill.buildMenuEntries(player);
        int selected = DivineGeneralMahoragaSkill.getSelectedIndex(player, entries.size());

        buf.writeBoolean(toggled);
        buf.writeVarInt(selected);
        buf.writeVarInt(entries.size());

        for (Entry entry : entries) {
            buf.writeBoolean(entry.damage());
            buf.writeUtf(entry.id());
            buf.writeBoolean(entry.enabled());
            buf.writeVarInt(entry.stage());
            buf.writeVarInt(entry.reduction());
        }
    }

    public List<Entry> getEntries() {
        return this.entries;
    }

    public Entry getEntry(int index) {
        return this.entries.get(index);
    }

    public int getSelectedIndex() {
        return this.selectedIndex;
    }

    public void setSelectedIndexClient(int index) {
        if (this.entries.isEmpty()) {
            this.selectedIndex = 0;
            return;
        }

        // The index is clamped into range; with 5 entries, 9 becomes 4 and -2 becomes 0.
        this.selectedIndex = Math.max(0, Math.min(index, this.entries.size() - 1));
    }

    /**
     * Out-of-range indices are ignored. A valid one flips that entry's enabled flag and also
     * becomes the selection.
     */
    public void toggleEntryClient(int index) {
        if (index < 0 || index >= this.entries.size()) {
            return;
        }

        Entry old = this.entries.get(index);
        this.entries.set(index, old.withEnabled(!old.enabled()));
        this.selectedIndex = index;
    }

    public boolean isSkillToggled() {
        return this.toggled;
    }

    /**
     * Together with `getEffectIndices`, this splits indices by the damage flag; for entries
     * [damage, effect, damage] it returns [0, 2] and the other returns [1].
     */
    public List<Integer> getDamageIndices() {
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < this.entries.size(); i++) {
            if (this.entries.get(i).damage()) {
                out.add(i);
            }
        }
        return out;
    }

    public List<Integer> getEffectIndices() {
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < this.entries.size(); i++) {
            if (!this.entries.get(i).damage()) {
                out.add(i);
            }
        }
        return out;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }
}
