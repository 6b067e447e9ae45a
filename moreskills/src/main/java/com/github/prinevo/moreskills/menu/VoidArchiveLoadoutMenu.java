/*
 * Backs a screen with no item slots that lists the VoidArchiveSkill instance's created moves, with
 * buttons to select, equip, unequip or delete a move. The server builds it through server() and
 * re-reads the skill on each broadcastChanges. writeExtraData sends each move's title, subtitle
 * and equipped flag in the order the buffer constructor reads them. After opening, only the active
 * index and the move count are synchronized through data slots; the client's name, subtitle and
 * equipped lists keep the values received at opening.
 */
package com.github.prinevo.moreskills.menu;

import com.github.prinevo.moreskills.ability.skill.unique.VoidArchiveForgeData;
import com.github.prinevo.moreskills.ability.skill.unique.VoidArchiveSkill;
import com.github.prinevo.moreskills.registry.menu.ModMenus;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.item.ItemStack;

public class VoidArchiveLoadoutMenu extends AbstractContainerMenu {
    /**
     * The id minus the base gives the move index; for example, 2004 equips move 4. clickMenuButton
     * tests these values as literals, and delete takes every id from 4000 up.
     */
    public static final int BUTTON_SELECT_MOVE_BASE = 1000;
    public static final int BUTTON_EQUIP_MOVE_BASE = 2000;
    public static final int BUTTON_UNEQUIP_MOVE_BASE = 3000;
    public static final int BUTTON_DELETE_MOVE_BASE = 4000;

    private final Player player;
    private final boolean isServer;
    /**
     * Parallel lists indexed by move position; equipped holds 1 or 0 for each move.
     */
    private final List<String> moveNames = new ArrayList<>();
    private final List<String> moveSubs = new ArrayList<>();
    private final List<Integer> equipped = new ArrayList<>();
    /**
     * Both constructors register these two slots in the same order, because the client matches
     * data slots by position.
     */
    private final DataSlot activeMove = DataSlot.standalone();
    private final DataSlot moveCount = DataSlot.standalone();

    private VoidArchiveLoadoutMenu(int containerId, Inventory inventory, Player player) {
        super(ModMenus.VOID_ARCHIVE_LOADOUT_MENU.get(), containerId);
        this.player = player;
        this.isServer = true;
        this.addDataSlot(this.activeMove);
        this.addDataSlot(this.moveCount);
    }

    public static VoidArchiveLoadoutMenu server(int containerId, Inventory inventory, ServerPlayer player) {
        VoidArchiveLoadoutMenu menu = new VoidArchiveLoadoutMenu(containerId, inventory, player);
        menu.refreshFromServer();
        return menu;
    }

    /**
     * Reads the active index, the move count, and then each move's title, subtitle and equipped
     * flag, matching writeExtraData's order exactly.
     */
    public VoidArchiveLoadoutMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf buf) {
        super(ModMenus.VOID_ARCHIVE_LOADOUT_MENU.get(), containerId);
        this.player = inventory.player;
        this.isServer = false;
        this.addDataSlot(this.activeMove);
        this.addDataSlot(this.moveCount);
        this.activeMove.set(buf.readVarInt());
        int size = buf.readVarInt();

        for(int i = 0; i < size; ++i) {
            this.moveNames.add(buf.readUtf(32767));
            this.moveSubs.add(buf.readUtf(32767));
            this.equipped.add(buf.readBoolean() ? 1 : 0);
        }

        this.moveCount.set(this.moveNames.size());
    }

    public static void writeExtraData(ServerPlayer player, RegistryFriendlyByteBuf buf) {
        Optional<ManasSkillInstance> optional = getArchiveInstance(player);
        if (!optional.isEmpty() && optional.get().getSkill() instanceof VoidArchiveSkill holder) {
            ManasSkillInstance instance = optional.get();
            buf.writeVarInt(holder.getSelectedCreatedMoveIndex(instance));
            List<VoidArchiveForgeData.CreatedMove> moves = holder.getCreatedMoves(instance);
            buf.writeVarInt(moves.size());

            for(int i = 0; i < moves.size(); ++i) {
                VoidArchiveForgeData.CreatedMove move = moves.get(i);
                // The title and subtitle come from describeMove; the equipped flag is looked up
                // separately for each index.
                VoidArchiveForgeData.ComponentData data = VoidArchiveForgeData.describeMove(move);
                buf.writeUtf(data.title());
                buf.writeUtf(data.subtitle());
                buf.writeBoolean(holder.isCreatedMoveEquipped(instance, i));
            }
        } else {
            // Without the archive skill, two zeros stand for the active index and the move count,
            // so the client reads no moves.
            buf.writeVarInt(0);
            buf.writeVarInt(0);
        }

    }

    /**
     * Ids below 1000 fall through every range and return false. Selection (1000 to 1999) is
     * handled in the final else branch.
     */
    public boolean clickMenuButton(Player player, int buttonId) {
        Optional<ManasSkillInstance> optional = getArchiveInstance(player);
        if (optional.isEmpty()) {
            return false;
        } else if (optional.get().getSkill() instanceof VoidArchiveSkill holder) {
            if (player instanceof ServerPlayer sp) {
                ManasSkillInstance instance = optional.get();
                if (buttonId < 1000 || buttonId >= 2000) {
                    boolean ok;
                    if (buttonId >= 2000 && buttonId < 3000) {
                        // The result of equipCreatedMove is returned, but the archive is synced
                        // whether or not equipping succeeded.
                        ok = holder.equipCreatedMove(instance, buttonId - 2000, sp);
                        syncArchive(sp, instance);
                        return ok;
                    } else if (buttonId >= 3000 && buttonId < 4000) {
                        holder.unequipCreatedMove(instance, buttonId - 3000);
                        syncArchive(sp, instance);
                        return true;
                    } else if (buttonId >= 4000) {
                        // Covers every id from 4000 up; for example, 4002 deletes move 2.
                        holder.removeCreatedMove(instance, buttonId - 4000);
                        syncArchive(sp, instance);
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    holder.setActiveCreatedMove(instance, buttonId - 1000);
                    syncArchive(sp, instance);
                    return true;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Clears and refills the three lists together so their indices stay aligned. Without the
     * skill, all lists are emptied and both slots read 0.
     */
    private void refreshFromServer() {
        Optional<ManasSkillInstance> optional = getArchiveInstance(this.player);
        if (!optional.isEmpty() && optional.get().getSkill() instanceof VoidArchiveSkill holder) {
            ManasSkillInstance instance = optional.get();
            this.moveNames.clear();
            this.moveSubs.clear();
            this.equipped.clear();
            List<VoidArchiveForgeData.CreatedMove> moves = holder.getCreatedMoves(instance);

            for(int i = 0; i < moves.size(); ++i) {
                VoidArchiveForgeData.ComponentData data = VoidArchiveForgeData.describeMove(moves.get(i));
                this.moveNames.add(data.title());
                this.moveSubs.add(data.subtitle());
                this.equipped.add(holder.isCreatedMoveEquipped(instance, i) ? 1 : 0);
            }

            this.activeMove.set(holder.getSelectedCreatedMoveIndex(instance));
            this.moveCount.set(this.moveNames.size());
        } else {
            this.moveNames.clear();
            this.moveSubs.clear();
            this.equipped.clear();
            this.activeMove.set(0);
            this.moveCount.set(0);
        }

    }

    public int getMoveCount() {
        return this.moveCount.get();
    }

    public int getActiveMoveIndex() {
        return this.activeMove.get();
    }

    /**
     * Bounds-checked against the local list; any index outside it counts as not equipped.
     */
    public boolean isEquipped(int index) {
        return index >= 0 && index < this.equipped.size() && this.equipped.get(index) != 0;
    }

    /**
     * An out-of-range index shows "None" rather than an empty label.
     */
    public Component getMoveName(int index) {
        return index >= 0 && index < this.moveNames.size() ? Component.literal(this.moveNames.get(index)) : Component.literal("None");
    }

    public Component getMoveSubtitle(int index) {
        return index >= 0 && index < this.moveSubs.size() ? Component.literal(this.moveSubs.get(index)) : Component.empty();
    }

    private static Optional<ManasSkillInstance> getArchiveInstance(Player player) {
        if (player == null) {
            return Optional.empty();
        } else {
            Skills skills = SkillAPI.getSkillsFrom(player);
            return skills == null ? Optional.empty() : skills.getSkill(VoidArchiveSkill.SKILL_ID);
        }
    }

    /**
     * Marks the instance and the storage dirty, then broadcasts on the player's open menu, which
     * re-reads the skill when that menu is this one.
     */
    private static void syncArchive(ServerPlayer sp, ManasSkillInstance instance) {
        instance.markDirty();
        Skills skills = SkillAPI.getSkillsFrom(sp);
        if (skills != null) {
            skills.markDirty();
        }

        sp.containerMenu.broadcastChanges();
    }

    /**
     * The parent broadcast runs before the refresh, so refreshed data slot values go out on the
     * next broadcast.
     */
    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        if (this.isServer) {
            this.refreshFromServer();
        }

    }

    /**
     * The menu has no item slots, so quick move always returns an empty stack.
     */
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    /**
     * Returns true for any player, so the validity check never closes this menu.
     */
    public boolean stillValid(Player player) {
        return true;
    }
}
