/*
 * Backs three screens tied to two skills, and the `Kind` chosen at open time decides which one.
 * GENESIS and DIVINE_CONSTRUCTION show a sorted list of registry ids, and a button click carries
 * an index into that list; the server then grants a marked weapon or a permanently learned skill.
 * DIVINE_INCREMENT instead shows 54 storage slots over the player inventory. Those slots are paged
 * into the GODLY_SCIENTIST skill's tag: the current page number lives in a synced data slot, and
 * each page switch or close saves the visible page before anything else changes. `stillValid`
 * keeps the menu open only while the player is alive and still owns the skill the kind requires.
 */
package com.github.prinevo.moreskills.menu;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.handler.GodlyScienceSmitheryHandler;
import com.github.prinevo.moreskills.registry.menu.ModMenus;
import com.github.prinevo.moreskills.registry.skill.AllSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class GodlyWorkMenu extends AbstractContainerMenu {

    /**
     * These button ids sit far above any list index, so `clickMenuButton` can tell paging requests
     * apart from entry selections.
     */
    public static final int PREVIOUS_PAGE = 1000000;
    public static final int NEXT_PAGE = 1000001;

    /**
     * The key in the GODLY_SCIENTIST instance tag under which each archive page is stored, as
     * "Page_0", "Page_1" and so on.
     */
    private static final String ARCHIVE_ROOT = "DivineIncrementArchive";

    private final Kind kind;
    private final List<ResourceLocation> entries;
    /**
     * Holds 54 stacks for DIVINE_INCREMENT and none for the other kinds. `quickMoveStack` relies
     * on the zero size to refuse shift-clicks on the list screens.
     */
    private final SimpleContainer workContainer;
    /**
     * Its single value is the current archive page. It is registered as a data slot so the client
     * screen sees page changes.
     */
    private final SimpleContainerData data;
    /**
     * Whose skill tag the archive is read from and written to, and whose registry access is used
     * to encode the items.
     */
    private final Player owner;

    /**
     * Client-side constructor; it reads the kind that `open` wrote into the extra data.
     */
    public GodlyWorkMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf buf) {
        this(containerId, inventory, buf.readEnum(Kind.class));
    }

    public GodlyWorkMenu(int containerId, Inventory inventory, Kind kind) {
        super(ModMenus.GODLY_WORK_MENU.get(), containerId);
        this.kind = kind;
        this.owner = inventory.player;
        this.entries = buildEntries(kind);
        this.data = new SimpleContainerData(1);
        this.workContainer = kind == Kind.DIVINE_INCREMENT ? new SimpleContainer(54) : new SimpleContainer(0);
        this.addDataSlots(this.data);

        // The work slots are added first so they take menu indices 0 to 53, and the player
        // inventory follows at 54 to 89; `quickMoveStack` depends on this order.
        if (kind == Kind.DIVINE_INCREMENT) {
            this.addWorkSlots();
            this.addPlayerInventory(inventory, 140);
            this.loadArchivePage(0);
        }
    }

    /**
     * The server builds the menu directly with the kind, and the same kind is written to the
     * buffer so the client constructor can build a matching menu.
     */
    public static void open(ServerPlayer player, Kind kind) {
        player.openMenu(
                new SimpleMenuProvider(
                        (containerId, inventory, ignored) -> new GodlyWorkMenu(containerId, inventory, kind),
                        Component.translatable(kind.titleKey())),
                buf -> buf.writeEnum(kind));
    }

    public Kind getKind() {
        return this.kind;
    }

    public List<ResourceLocation> getEntries() {
        return this.entries;
    }

    public int getPage() {
        return this.data.get(0);
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // For the list kinds, the button id is an index into `entries`. Both sides build that list
        // with the same string sort, so an index refers to the same id on each side when their
        // registries match.
        if (this.kind == Kind.GENESIS || this.kind == Kind.DIVINE_CONSTRUCTION) {
            if (id < 0 || id >= this.entries.size()) {
                return false;
            }

            // The client only acknowledges the click; the item or skill is granted by the server.
            if (player.level().isClientSide()) {
                return true;
            }

            if (player instanceof ServerPlayer serverPlayer) {
                if (this.kind == Kind.GENESIS) {
                    this.createGenesisWeapon(serverPlayer, this.entries.get(id));
                } else {
                    this.createPermanentSkill(serverPlayer, this.entries.get(id));
                }
                return true;
            }

            return false;
        }

        if (this.kind == Kind.DIVINE_INCREMENT && (id == PREVIOUS_PAGE || id == NEXT_PAGE)) {
            if (player.level().isClientSide()) {
                return true;
            }

            int page = this.getPage();
            int maxPages = MoreSkillsConfigs.GRAND.godlyScientist.archiveMaximumPages.get();

            // Paging is clamped to the range 0 to maxPages - 1. For example, with 5 pages,
            // NEXT_PAGE on page 4 gives 4, and PREVIOUS_PAGE on page 0 gives 0.
            int next = id == PREVIOUS_PAGE
                    ? Math.max(0, page - 1)
                    : Math.min(maxPages - 1, page + 1);

            // The visible page is saved before the page number changes and the next page loads.
            // Otherwise the items on screen would be lost or written under the wrong key. Nothing
            // happens at either end of the range.
            if (next != page) {
                this.saveArchivePage(page);
                this.data.set(0, next);
                this.loadArchivePage(next);
                this.broadcastChanges();
            }

            return true;
        }

        return false;
    }

    @Override
    public boolean stillValid(Player player) {
        if (!player.isAlive()) {
            return false;
        }

        // GENESIS and DIVINE_INCREMENT need GODLY_SCIENTIST, and DIVINE_CONSTRUCTION needs
        // GODLY_SMITHERY. Losing the skill closes the menu.
        ManasSkill required = this.kind.scientist()
                ? AllSkills.GODLY_SCIENTIST.get()
                : AllSkills.GODLY_SMITHERY.get();

        return SkillAPI.getSkillsFrom(player).getSkill(required).isPresent();
    }

    @Override
    public void removed(Player player) {
        // Only the server writes the visible page back to the skill tag when the menu closes, so
        // items placed on the current page persist.
        if (!player.level().isClientSide() && this.kind == Kind.DIVINE_INCREMENT) {
            this.saveArchivePage(this.getPage());
        }

        super.removed(player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // This also covers the list kinds, which have no slots at all.
        if (index < 0 || index >= this.slots.size() || this.workContainer.getContainerSize() == 0) {
            return ItemStack.EMPTY;
        }

        Slot slot = this.slots.get(index);

        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }

        ItemStack stack = slot.getItem();
        ItemStack result = stack.copy();

        int workSize = this.workContainer.getContainerSize();

        // A stack in a work slot (index below 54) moves into the player slots, filled from the
        // end, so the hotbar comes first. A stack from the player inventory moves into the work
        // slots from the start. If nothing can move, nothing is returned.
        if (index < workSize) {
            if (!this.moveItemStackTo(stack, workSize, this.slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else if (!this.moveItemStackTo(stack, 0, workSize, false)) {
            return ItemStack.EMPTY;
        }

        if (stack.isEmpty()) {
            slot.set(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }

        return result;
    }

    /**
     * Every check comes before any side effect. A failed skill lookup, cooldown, energy check or
     * non-weapon id returns silently, without mastery or cooldown.
     */
    private void createGenesisWeapon(ServerPlayer player, ResourceLocation id) {
        Optional<ManasSkillInstance> optional =
                SkillAPI.getSkillsFrom(player).getSkill(AllSkills.GODLY_SCIENTIST.get());

        if (optional.isEmpty()) {
            return;
        }

        ManasSkillInstance instance = optional.get();
        int mode = 0;

        // Mode 0 is the only mode checked and the only mode put on cooldown here.
        if (instance.onCoolDown(mode) || EnergyHelper.isOutOfEnergy(player, instance, mode)) {
            return;
        }

        Item item = BuiltInRegistries.ITEM.get(id);
        ItemStack stack = item.getDefaultInstance();

        // The id is checked again on the server, because the click index is the only input from
        // the client.
        if (!GodlyScienceSmitheryHandler.isWeapon(stack)) {
            return;
        }

        // A single stack is marked so it is recognised as a Genesis weapon.
        stack.setCount(1);
        GodlyScienceSmitheryHandler.markGenesisWeapon(stack);

        // If the inventory is full, the weapon is dropped at the player instead of being lost.
        if (!player.addItem(stack)) {
            player.drop(stack, false);
        }

        // Mastery and the configured cooldown apply only after the weapon has been handed out.
        instance.addMasteryPoint(player);
        instance.setCoolDown(MoreSkillsConfigs.GRAND.godlyScientist.genesisCooldownTicks.get(), mode);

        player.level().playSound(
                null,
                player.getX(),
                player.getY(),
                player.getZ(),
                SoundEvents.ANVIL_USE,
                SoundSource.PLAYERS,
                1.0F,
                1.2F);

        player.closeContainer();
    }

    private void createPermanentSkill(ServerPlayer player, ResourceLocation id) {
        Optional<ManasSkillInstance> optional =
                SkillAPI.getSkillsFrom(player).getSkill(AllSkills.GODLY_SMITHERY.get());

        if (optional.isEmpty()) {
            return;
        }

        ManasSkillInstance instance = optional.get();
        int mode = 0;

        if (instance.onCoolDown(mode) || EnergyHelper.isOutOfEnergy(player, instance, mode)) {
            return;
        }

        ManasSkill skill = SkillAPI.getSkillRegistry().get(id);

        // The same type filter as `buildEntries` is applied again on the server, so only
        // RESISTANCE, EXTRA or INTRINSIC Tensura skills are granted.
        if (!(skill instanceof Skill tensuraSkill) || !isConstructible(tensuraSkill.getType())) {
            return;
        }

        // An owned skill produces an action-bar message, with no cooldown or mastery.
        if (SkillAPI.getSkillsFrom(player).getSkill(skill).isPresent()) {
            player.displayClientMessage(Component.translatable("tensuramoreskills.godly.already_owned"), true);
            return;
        }

        // The new instance starts at zero mastery and carries a NoMagiculeCost flag in its tag.
        TensuraSkillInstance created = new TensuraSkillInstance(skill);
        created.setMastery(0.0);
        created.getOrCreateTag().putBoolean("NoMagiculeCost", true);

        // If learning fails, the method stops before the smithery skill gains mastery or goes on
        // cooldown.
        if (!SkillHelper.learnSkill(player, created)) {
            return;
        }

        instance.addMasteryPoint(player);
        instance.setCoolDown(MoreSkillsConfigs.GRAND.godlySmithery.divineConstructionCooldownTicks.get(), mode);

        player.level().playSound(
                null,
                player.getX(),
                player.getY(),
                player.getZ(),
                SoundEvents.ENCHANTMENT_TABLE_USE,
                SoundSource.PLAYERS,
                1.0F,
                1.0F);

        player.closeContainer();
    }

    private void addWorkSlots() {
        // Six rows of nine slots at 18-pixel spacing. For example, the last slot (index 53) is at
        // x 152, y 108.
        for (int row = 0; row < 6; row++) {
            for (int column = 0; column < 9; column++) {
                int index = column + row * 9;
                this.addSlot(new Slot(this.workContainer, index, 8 + column * 18, 18 + row * 18));
            }
        }
    }

    /**
     * Menu rows 0 to 2 map to inventory indices 9 to 35. The hotbar (inventory 0 to 8) goes 58
     * pixels below the first row, at y 198 when inventoryY is 140.
     */
    private void addPlayerInventory(Inventory inventory, int inventoryY) {
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                this.addSlot(new Slot(inventory, column + row * 9 + 9, 8 + column * 18, inventoryY + row * 18));
            }
        }

        for (int column = 0; column < 9; column++) {
            this.addSlot(new Slot(inventory, column, 8 + column * 18, inventoryY + 58));
        }
    }

    private void loadArchivePage(int page) {
        // Clearing first means a missing skill or an absent page shows as an empty grid rather
        // than the previous page's items.
        this.workContainer.clearContent();

        this.getSkillInstance(AllSkills.GODLY_SCIENTIST.get()).ifPresent(instance -> {
            CompoundTag archive = instance.getOrCreateTag().getCompound(ARCHIVE_ROOT);
            this.loadContainer(archive.getCompound("Page_" + page), this.workContainer);
        });
    }

    private void saveArchivePage(int page) {
        this.getSkillInstance(AllSkills.GODLY_SCIENTIST.get()).ifPresent(instance -> {
            // `getCompound` returns a new empty tag when the key is absent, so a first save builds
            // the archive from scratch.
            CompoundTag archive = instance.getOrCreateTag().getCompound(ARCHIVE_ROOT);
            String pageKey = "Page_" + page;

            // Empty pages are removed instead of stored, so the archive holds only pages that have
            // items.
            if (this.workContainer.isEmpty()) {
                archive.remove(pageKey);
            } else {
                archive.put(pageKey, this.saveContainer(this.workContainer));
            }

            // The archive is put back because a freshly created compound is not attached to the
            // skill tag. `markDirty` then flags the instance as changed.
            instance.getOrCreateTag().put(ARCHIVE_ROOT, archive);
            instance.markDirty();
        });
    }

    private CompoundTag saveContainer(SimpleContainer container) {
        NonNullList<ItemStack> items = NonNullList.withSize(container.getContainerSize(), ItemStack.EMPTY);

        for (int i = 0; i < container.getContainerSize(); i++) {
            items.set(i, container.getItem(i));
        }

        CompoundTag tag = new CompoundTag();
        ContainerHelper.saveAllItems(tag, items, this.owner.registryAccess());
        return tag;
    }

    private void loadContainer(CompoundTag tag, SimpleContainer container) {
        NonNullList<ItemStack> items = NonNullList.withSize(container.getContainerSize(), ItemStack.EMPTY);

        // Slots that the tag does not mention stay empty, so a shorter or missing list still fills
        // all 54 slots.
        ContainerHelper.loadAllItems(tag, items, this.owner.registryAccess());

        for (int i = 0; i < items.size(); i++) {
            container.setItem(i, items.get(i));
        }
    }

    private Optional<ManasSkillInstance> getSkillInstance(ManasSkill skill) {
        return SkillAPI.getSkillsFrom(this.owner).getSkill(skill);
    }

    /**
     * GENESIS lists the ids of items whose default stack counts as a weapon, deduplicated and
     * sorted by their string form. This gives an order that does not depend on how the registry
     * iterates.
     */
    private static List<ResourceLocation> buildEntries(Kind kind) {
        if (kind == Kind.GENESIS) {
            return BuiltInRegistries.ITEM.stream()
                    .map(Item::getDefaultInstance)
                    .filter(GodlyScienceSmitheryHandler::isWeapon)
                    .map(stack -> BuiltInRegistries.ITEM.getKey(stack.getItem()))
                    .distinct()
                    .sorted(Comparator.comparing(ResourceLocation::toString))
                    .toList();
        }

        // DIVINE_CONSTRUCTION lists registered Tensura skills of a constructible type with
        // non-null names, sorted by id string. DIVINE_INCREMENT falls through to an empty list
        // because it uses slots instead.
        if (kind == Kind.DIVINE_CONSTRUCTION) {
            return SkillAPI.getSkillRegistry().entrySet().stream()
                    .map(entry -> entry.getValue())
                    .filter(skill -> skill instanceof Skill tensuraSkill && isConstructible(tensuraSkill.getType()))
                    .map(ManasSkill::getRegistryName)
                    .filter(id -> id != null)
                    .sorted(Comparator.comparing(ResourceLocation::toString))
                    .toList();
        }

        return List.of();
    }

    /**
     * The three skill types Divine Construction may create; both list building and granting check
     * against it.
     */
    private static boolean isConstructible(Skill.SkillType type) {
        return type == Skill.SkillType.RESISTANCE
                || type == Skill.SkillType.EXTRA
                || type == Skill.SkillType.INTRINSIC;
    }

    /**
     * Each kind carries whether it needs GODLY_SCIENTIST (true) or GODLY_SMITHERY (false), plus
     * the translation key used as the screen title.
     */
    public enum Kind {
        GENESIS(true, "tensuramoreskills.gui.godly.genesis"),
        DIVINE_INCREMENT(true, "tensuramoreskills.gui.godly.divine_increment"),
        DIVINE_CONSTRUCTION(false, "tensuramoreskills.gui.godly.divine_construction");

        private final boolean scientist;
        private final String titleKey;

        Kind(boolean scientist, String titleKey) {
            this.scientist = scientist;
            this.titleKey = titleKey;
        }

        public boolean scientist() {
            return this.scientist;
        }

        public String titleKey() {
            return this.titleKey;
        }
    }
}
