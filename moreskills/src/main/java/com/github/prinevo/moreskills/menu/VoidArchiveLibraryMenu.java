/*
 * Backs a screen with no item slots that lists the VoidArchiveSkill instance's stored damage
 * records, effect records and sub-skill slots (called echoes here), and applies button presses
 * that select or remove entries. The server builds the menu through server(), which fills the
 * lists from the skill. writeExtraData serializes the same data in the exact order the buffer
 * constructor reads it on the client. After opening, only the five data slots (two active indices
 * and three counts) are synchronized; each server broadcastChanges re-reads the skill, while the
 * client's entry lists keep the contents received at opening.
 */
package com.github.prinevo.moreskills.menu;

import com.github.prinevo.moreskills.ability.skill.unique.VoidArchiveSkill;
import com.github.prinevo.moreskills.registry.menu.ModMenus;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.subclass.ISubAbilityModeHolder;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.item.ItemStack;

public class VoidArchiveLibraryMenu extends AbstractContainerMenu {
    /**
     * Button ids encode an action plus a list index: the id minus the base is the index, so 2003
     * removes damage record 3. Each base spans 1000 ids. clickMenuButton compares against these
     * values as literals, so a change here must be mirrored there.
     */
    public static final int BUTTON_SELECT_DAMAGE_BASE = 1000;
    public static final int BUTTON_REMOVE_DAMAGE_BASE = 2000;
    public static final int BUTTON_SELECT_EFFECT_BASE = 3000;
    public static final int BUTTON_REMOVE_EFFECT_BASE = 4000;
    public static final int BUTTON_REMOVE_ECHO_BASE = 5000;
    /**
     * The clear ids lie inside the echo range (5000 and up). clickMenuButton tests them first, so
     * 9001 clears effects instead of removing echo 4001.
     */
    public static final int BUTTON_CLEAR_DAMAGE = 9000;
    public static final int BUTTON_CLEAR_EFFECT = 9001;
    public static final int BUTTON_CLEAR_ECHO = 9002;

    private final Player player;
    /**
     * True only on the server() path; broadcastChanges uses it so that only the server re-reads
     * the skill.
     */
    private final boolean isServer;
    /**
     * Parallel lists: entry i of each list in a group (damage, effect, echo) describes the same
     * record, so a group is always cleared and filled together.
     */
    private final List<String> damageIds = new ArrayList<>();
    private final List<Integer> damageCounts = new ArrayList<>();
    private final List<String> effectIds = new ArrayList<>();
    private final List<Integer> effectAmplifiers = new ArrayList<>();
    private final List<Integer> effectDurations = new ArrayList<>();
    private final List<Integer> effectStacks = new ArrayList<>();
    private final List<String> echoNames = new ArrayList<>();
    private final List<String> echoSubs = new ArrayList<>();
    private final List<String> echoSkillIds = new ArrayList<>();
    private final List<Integer> echoModes = new ArrayList<>();
    /**
     * Only these values are synchronized after opening. Both constructors must register them in
     * this same order, because the client matches data slots by registration position.
     */
    private final DataSlot activeDamage = DataSlot.standalone();
    private final DataSlot activeEffect = DataSlot.standalone();
    private final DataSlot damageSize = DataSlot.standalone();
    private final DataSlot effectSize = DataSlot.standalone();
    private final DataSlot echoSize = DataSlot.standalone();

    /**
     * Server-side constructor; the lists and slots stay empty until server() calls
     * refreshFromServer.
     */
    private VoidArchiveLibraryMenu(int containerId, Inventory inventory, Player player) {
        super(ModMenus.VOID_ARCHIVE_LIBRARY_MENU.get(), containerId);
        this.player = player;
        this.isServer = true;
        this.addDataSlot(this.activeDamage);
        this.addDataSlot(this.activeEffect);
        this.addDataSlot(this.damageSize);
        this.addDataSlot(this.effectSize);
        this.addDataSlot(this.echoSize);
    }

    /**
     * Server entry point for opening the screen; the refresh fills the lists and data slots before
     * the first sync.
     */
    public static VoidArchiveLibraryMenu server(int containerId, Inventory inventory, ServerPlayer player) {
        VoidArchiveLibraryMenu menu = new VoidArchiveLibraryMenu(containerId, inventory, player);
        menu.refreshFromServer();
        return menu;
    }

    /**
     * Client-side constructor that reads the buffer in exactly the order writeExtraData writes it:
     * two active indices, then the damage count and id/count pairs, then the effect count and
     * id/amplifier/duration/stacks groups, then the echo count and name/sub/skill id/mode groups.
     * Any change to the order on one side must be made on the other.
     */
    public VoidArchiveLibraryMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf buf) {
        super(ModMenus.VOID_ARCHIVE_LIBRARY_MENU.get(), containerId);
        this.player = inventory.player;
        this.isServer = false;
        this.addDataSlot(this.activeDamage);
        this.addDataSlot(this.activeEffect);
        this.addDataSlot(this.damageSize);
        this.addDataSlot(this.effectSize);
        this.addDataSlot(this.echoSize);
        int serverActiveDamage = buf.readVarInt();
        int serverActiveEffect = buf.readVarInt();
        int dSize = buf.readVarInt();

        for(int i = 0; i < dSize; ++i) {
            // Strings are capped at 32767 characters, matching the default limit used by writeUtf.
            this.damageIds.add(buf.readUtf(32767));
            this.damageCounts.add(buf.readVarInt());
        }

        int eSize = buf.readVarInt();

        for(int i = 0; i < eSize; ++i) {
            this.effectIds.add(buf.readUtf(32767));
            this.effectAmplifiers.add(buf.readVarInt());
            this.effectDurations.add(buf.readVarInt());
            this.effectStacks.add(buf.readVarInt());
        }

        int echoCount = buf.readVarInt();

        for(int i = 0; i < echoCount; ++i) {
            this.echoNames.add(buf.readUtf(32767));
            this.echoSubs.add(buf.readUtf(32767));
            this.echoSkillIds.add(buf.readUtf(32767));
            this.echoModes.add(buf.readVarInt());
        }

        // Data slots are set only after all lists are read. The counts come from the list sizes
        // actually read, not from the raw header values.
        this.activeDamage.set(serverActiveDamage);
        this.activeEffect.set(serverActiveEffect);
        this.damageSize.set(this.damageIds.size());
        this.effectSize.set(this.effectIds.size());
        this.echoSize.set(this.echoNames.size());
    }

    /**
     * Writes the payload for the client constructor from the player's archive skill instance. The
     * echo part copies the sub slots and writes every slot, including empty ones, so echo indices
     * line up with slot positions.
     */
    public static void writeExtraData(ServerPlayer player, RegistryFriendlyByteBuf buf) {
        Optional<ManasSkillInstance> optional = getArchiveInstance(player);
        if (!optional.isEmpty() && optional.get().getSkill() instanceof VoidArchiveSkill holder) {
            ManasSkillInstance instance = optional.get();
            buf.writeVarInt(instance.getOrCreateTag().getInt("ActiveDamageIndex"));
            buf.writeVarInt(instance.getOrCreateTag().getInt("ActiveEffectIndex"));
            List<VoidArchiveSkill.DamageRecord> damages = holder.getDamageRecords(instance);
            buf.writeVarInt(damages.size());

            for(VoidArchiveSkill.DamageRecord record : damages) {
                buf.writeUtf(record.id());
                buf.writeVarInt(record.count());
            }

            List<VoidArchiveSkill.EffectRecord> effects = holder.getEffectRecords(instance);
            buf.writeVarInt(effects.size());

            for(VoidArchiveSkill.EffectRecord record : effects) {
                buf.writeUtf(record.effectId().toString());
                buf.writeVarInt(record.amplifier());
                buf.writeVarInt(record.duration());
                buf.writeVarInt(record.stacks());
            }

            List<AbilitySlot> slots = new ArrayList<>(ISubAbilityModeHolder.getSubSlots(instance));
            buf.writeVarInt(slots.size());

            for(AbilitySlot slot : slots) {
                ManasSkill skill = slot.getSkill();
                String name = "Empty";
                String sub = "";
                String skillId = "";
                int mode = slot.getMode();
                if (skill != null) {
                    name = skill.getName().getString();
                    skillId = skill.getRegistryName() == null ? "" : skill.getRegistryName().toString();
                    ManasSkillInstance subInstance = (ManasSkillInstance)instance.getSubInstances().get(skill);
                    if (skill instanceof TensuraSkill tensuraSkill && subInstance != null) {
                        // For a TensuraSkill with a sub-instance, a mode whose id is "default"
                        // shows the plain skill name, and any other mode shows that mode's name.
                        name = Objects.equals(tensuraSkill.getModeId(subInstance, slot.getMode()), "default") ? skill.getName().getString() : tensuraSkill.getModeName(subInstance, slot.getMode()).getString();
                    }

                    // The subtitle carries the registry id, which is the same text as skillId, or
                    // is blank when the skill has no registry name.
                    sub = skillId;
                }

                buf.writeUtf(name);
                buf.writeUtf(sub);
                buf.writeUtf(skillId);
                buf.writeVarInt(mode);
            }
        } else {
            // Without the archive skill, five zeros stand for both active indices and the three
            // counts, so the client reads three empty lists.
            buf.writeVarInt(0);
            buf.writeVarInt(0);
            buf.writeVarInt(0);
            buf.writeVarInt(0);
            buf.writeVarInt(0);
        }

    }

    /**
     * Runs on both sides. It returns false with no change on the client, for a player without the
     * archive, for ids outside every range, and for an echo index past the slots or on an empty
     * slot. Every accepted action ends in syncArchive.
     */
    public boolean clickMenuButton(Player player, int buttonId) {
        Optional<ManasSkillInstance> optional = getArchiveInstance(player);
        if (optional.isEmpty()) {
            return false;
        } else if (optional.get().getSkill() instanceof VoidArchiveSkill holder) {
            if (player instanceof ServerPlayer sp) {
                ManasSkillInstance instance = optional.get();
                if (buttonId == 9000) {
                    // Removes from the end until the list is empty, re-reading the list on each
                    // pass so that every removal index is valid for the current list.
                    while(!holder.getDamageRecords(instance).isEmpty()) {
                        holder.removeDamageRecord(instance, holder.getDamageRecords(instance).size() - 1);
                    }

                    syncArchive(sp, instance);
                    return true;
                } else if (buttonId == 9001) {
                    while(!holder.getEffectRecords(instance).isEmpty()) {
                        holder.removeEffectRecord(instance, holder.getEffectRecords(instance).size() - 1);
                    }

                    syncArchive(sp, instance);
                    return true;
                } else if (buttonId == 9002) {
                    // Works over a snapshot of the slots and walks it backward. removeSubSkill is
                    // called with the slot's skill and mode, and empty slots are skipped.
                    List<AbilitySlot> slots = new ArrayList<>(ISubAbilityModeHolder.getSubSlots(instance));

                    for(int i = slots.size() - 1; i >= 0; --i) {
                        AbilitySlot slot = slots.get(i);
                        if (slot.getSkill() != null) {
                            holder.removeSubSkill(instance, sp, slot.getSkill(), slot.getMode());
                        }
                    }

                    syncArchive(sp, instance);
                    return true;
                } else if (buttonId >= 1000 && buttonId < 2000) {
                    // The offset is passed on without a bounds check here; for example, 1002
                    // selects damage index 2.
                    holder.setActiveDamage(instance, buttonId - 1000);
                    syncArchive(sp, instance);
                    return true;
                } else if (buttonId >= 2000 && buttonId < 3000) {
                    holder.removeDamageRecord(instance, buttonId - 2000);
                    syncArchive(sp, instance);
                    return true;
                } else if (buttonId >= 3000 && buttonId < 4000) {
                    holder.setActiveEffect(instance, buttonId - 3000);
                    syncArchive(sp, instance);
                    return true;
                } else if (buttonId >= 4000 && buttonId < 5000) {
                    holder.removeEffectRecord(instance, buttonId - 4000);
                    syncArchive(sp, instance);
                    return true;
                } else if (buttonId >= 5000) {
                    int index = buttonId - 5000;
                    List<AbilitySlot> slots = new ArrayList<>(ISubAbilityModeHolder.getSubSlots(instance));
                    if (index >= 0 && index < slots.size()) {
                        AbilitySlot slot = slots.get(index);
                        if (slot.getSkill() == null) {
                            return false;
                        } else {
                            holder.removeSubSkill(instance, sp, slot.getSkill(), slot.getMode());
                            syncArchive(sp, instance);
                            return true;
                        }
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Rebuilds every list and data slot from the skill, clearing each group before refilling it so
     * that repeated refreshes do not pile up entries. Without the skill, everything resets to
     * empty and zero.
     */
    private void refreshFromServer() {
        Optional<ManasSkillInstance> optional = getArchiveInstance(this.player);
        if (!optional.isEmpty() && optional.get().getSkill() instanceof VoidArchiveSkill holder) {
            ManasSkillInstance instance = optional.get();
            this.damageIds.clear();
            this.damageCounts.clear();

            for(VoidArchiveSkill.DamageRecord record : holder.getDamageRecords(instance)) {
                this.damageIds.add(record.id());
                this.damageCounts.add(record.count());
            }

            this.effectIds.clear();
            this.effectAmplifiers.clear();
            this.effectDurations.clear();
            this.effectStacks.clear();

            for(VoidArchiveSkill.EffectRecord record : holder.getEffectRecords(instance)) {
                this.effectIds.add(record.effectId().toString());
                this.effectAmplifiers.add(record.amplifier());
                this.effectDurations.add(record.duration());
                this.effectStacks.add(record.stacks());
            }

            this.echoNames.clear();
            this.echoSubs.clear();
            this.echoSkillIds.clear();
            this.echoModes.clear();

            // Uses the same name, sub and mode rules as writeExtraData, so the opening payload and
            // later refreshes describe echoes identically.
            for(AbilitySlot slot : new ArrayList<>(ISubAbilityModeHolder.getSubSlots(instance))) {
                ManasSkill skill = slot.getSkill();
                String name = "Empty";
                String sub = "";
                String skillId = "";
                int mode = slot.getMode();
                if (skill != null) {
                    name = skill.getName().getString();
                    skillId = skill.getRegistryName() == null ? "" : skill.getRegistryName().toString();
                    ManasSkillInstance subInstance = (ManasSkillInstance)instance.getSubInstances().get(skill);
                    if (skill instanceof TensuraSkill tensuraSkill && subInstance != null) {
                        name = Objects.equals(tensuraSkill.getModeId(subInstance, slot.getMode()), "default") ? skill.getName().getString() : tensuraSkill.getModeName(subInstance, slot.getMode()).getString();
                    }

                    sub = skillId;
                }

                this.echoNames.add(name);
                this.echoSubs.add(sub);
                this.echoSkillIds.add(skillId);
                this.echoModes.add(mode);
            }

            // A missing tag key reads as 0 through getInt, so a skill without a stored index
            // reports index 0 as active.
            this.activeDamage.set(instance.getOrCreateTag().getInt("ActiveDamageIndex"));
            this.activeEffect.set(instance.getOrCreateTag().getInt("ActiveEffectIndex"));
            this.damageSize.set(this.damageIds.size());
            this.effectSize.set(this.effectIds.size());
            this.echoSize.set(this.echoNames.size());
        } else {
            this.damageIds.clear();
            this.damageCounts.clear();
            this.effectIds.clear();
            this.effectAmplifiers.clear();
            this.effectDurations.clear();
            this.effectStacks.clear();
            this.echoNames.clear();
            this.echoSubs.clear();
            this.echoSkillIds.clear();
            this.echoModes.clear();
            this.activeDamage.set(0);
            this.activeEffect.set(0);
            this.damageSize.set(0);
            this.effectSize.set(0);
            this.echoSize.set(0);
        }

    }

    public int getActiveDamageIndex() {
        return this.activeDamage.get();
    }

    public int getActiveEffectIndex() {
        return this.activeEffect.get();
    }

    /**
     * The count comes from the synced data slot, while the entry getters check against the local
     * lists. After a server-side change these can differ, and an index below the count but past
     * the list yields an empty component.
     */
    public int getDamageCount() {
        return this.damageSize.get();
    }

    public int getEffectCount() {
        return this.effectSize.get();
    }

    public int getEchoCount() {
        return this.echoSize.get();
    }

    /**
     * An out-of-range index gives an empty component instead of throwing.
     */
    public Component getDamageEntryName(int index) {
        if (index >= 0 && index < this.damageIds.size()) {
            return VoidArchiveSkill.getDamageDisplay(this.damageIds.get(index));
        } else {
            return Component.empty();
        }
    }

    public Component getDamageEntrySubtitle(int index) {
        return index >= 0 && index < this.damageCounts.size() ? Component.literal("Stacks: " + String.valueOf(this.damageCounts.get(index))) : Component.empty();
    }

    /**
     * Rebuilds an EffectRecord from the parallel lists to reuse the skill's display. If the id
     * string cannot be parsed or the display throws, the raw id text is shown instead.
     */
    public Component getEffectEntryName(int index) {
        if (index >= 0 && index < this.effectIds.size()) {
            try {
                return VoidArchiveSkill.getEffectDisplay(new VoidArchiveSkill.EffectRecord(ResourceLocation.parse(this.effectIds.get(index)), this.effectAmplifiers.get(index), this.effectDurations.get(index), this.effectStacks.get(index)));
            } catch (Exception ignored) {
                return Component.literal(this.effectIds.get(index));
            }
        } else {
            return Component.empty();
        }
    }

    /**
     * Shows the amplifier plus one and the duration divided by 20 ticks per second, rounded down.
     * For example, amplifier 0, duration 250 and stacks 3 give "Amp 1 | 12s | Stacks 3".
     */
    public Component getEffectEntrySubtitle(int index) {
        return index >= 0 && index < this.effectIds.size() ? Component.literal("Amp " + (this.effectAmplifiers.get(index) + 1) + " | " + this.effectDurations.get(index) / 20 + "s | Stacks " + String.valueOf(this.effectStacks.get(index))) : Component.empty();
    }

    public Component getEchoEntryName(int index) {
        return index >= 0 && index < this.echoNames.size() ? Component.literal(this.echoNames.get(index)) : Component.empty();
    }

    /**
     * Returns the stored sub text, which is the skill's registry id, or blank for an empty slot.
     */
    public Component getEchoEntrySubtitle(int index) {
        return index >= 0 && index < this.echoSubs.size() ? Component.literal(this.echoSubs.get(index)) : Component.empty();
    }

    /**
     * Empty when the player is null, has no skill storage, or lacks the archive skill.
     */
    private static Optional<ManasSkillInstance> getArchiveInstance(Player player) {
        if (player == null) {
            return Optional.empty();
        } else {
            Skills skills = SkillAPI.getSkillsFrom(player);
            return skills == null ? Optional.empty() : skills.getSkill(VoidArchiveSkill.SKILL_ID);
        }
    }

    /**
     * Marks the skill instance and the player's skill storage dirty, then broadcasts on the
     * player's open menu. When that menu is this one, the override below re-reads the skill.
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
     * The parent sends changed data slots before the refresh runs, so values updated by the
     * refresh go out on the following broadcast. The client never refreshes; its lists stay as
     * built from the opening buffer.
     */
    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        if (this.isServer) {
            this.refreshFromServer();
        }

    }

    /**
     * The menu has no item slots, so a shift-click moves nothing.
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
