/*
 * A container menu with no item slots that lets a player page through stored fungus strain
 * entries, six per page, pick one, spend analysis points on duration or amplifier upgrades and
 * assign the picked entry to workshop slots. On the server, refreshFromPlayer rebuilds the
 * parallel lists from FungusInfectionSkill and writes the page, the selection, the selected
 * entry's numbers and the workshop indices into DataSlots. On the client, the constructor fills
 * the lists once from the opening buffer. Button clicks act only on the server, and each is
 * followed by a refresh.
 */
package com.github.prinevo.moreskills.fungus;

import com.github.prinevo.moreskills.ability.skill.unique.FungusInfectionSkill;
import com.github.prinevo.moreskills.registry.menu.ModMenus;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.item.ItemStack;

public class FungusInfectionMenu extends AbstractContainerMenu {

    public static final int BTN_PREV = 1;
    public static final int BTN_NEXT = 2;

    public static final int BTN_UP_DUR = 3;
    public static final int BTN_UP_AMP = 4;

    /**
     * Workshop buttons map to slot id minus 10, so BTN_WS_SET_4 (13) targets slot 3.
     */
    public static final int BTN_WS_SET_BASE = 10; // 10..19
    public static final int BTN_WS_SET_1 = 10;
    public static final int BTN_WS_SET_2 = 11;
    public static final int BTN_WS_SET_3 = 12;
    public static final int BTN_WS_SET_4 = 13;
    public static final int BTN_WS_SET_5 = 14;
    public static final int BTN_WS_SET_6 = 15;
    public static final int BTN_WS_SET_7 = 16;
    public static final int BTN_WS_SET_8 = 17;
    public static final int BTN_WS_SET_9 = 18;
    public static final int BTN_WS_SET_10 = 19;


    /**
     * Select buttons are relative to the current page: id 22 on page 1 selects absolute index
     * 1*6+2 = 8.
     */
    public static final int BTN_SELECT_BASE = 20; // 20..25

    private static final int PAGE_SIZE = 6;
    private static final int WORKSHOP_SLOTS = 10;

    private final Player player;
    private final boolean isServer;

    /**
     * keys and the four integer lists below are parallel, so one index names the same strain in
     * all five and they must stay the same length.
     */
    private final List<String> keys = new ArrayList<>();

    // 스토리지 데이터(서버 채움, 클라는 스냅샷으로 채움)
    private final List<Integer> counts = new ArrayList<>();
    private final List<Integer> durLvls = new ArrayList<>();
    private final List<Integer> ampLvls = new ArrayList<>();
    private final List<Integer> spent = new ArrayList<>();

    // DataSlot (sync)
    private final DataSlot page = DataSlot.standalone();
    private final DataSlot selected = DataSlot.standalone();

    /**
     * These mirror the selected entry's values so the client can show them after DataSlot sync
     * without its own lists being current.
     */
    private final DataSlot selectedCount = DataSlot.standalone();
    private final DataSlot selectedDur = DataSlot.standalone();
    private final DataSlot selectedAmp = DataSlot.standalone();
    private final DataSlot selectedAvail = DataSlot.standalone();

    /**
     * Number of workshop slots the player may assign; setWorkshopSlot refuses slots at or above
     * it.
     */
    private final DataSlot workshopLimit = DataSlot.standalone();

    // -1이면 미배정. 아니면 strains index
    private final DataSlot[] ws = new DataSlot[10];

    // =========================
    // 서버 생성
    // =========================
    public static FungusInfectionMenu server(int id, Inventory inv, ServerPlayer player) {
        FungusInfectionMenu menu = new FungusInfectionMenu(id, inv, player);
        // Populates lists and DataSlots before the menu is handed back, so the first sync already
        // carries real values.
        menu.refreshFromPlayer();
        return menu;
    }

    // 서버 내부용
    private FungusInfectionMenu(int id, Inventory inv, Player player) {
        super(ModMenus.FUNGUS_INFECTION_MENU.get(), id);
        this.player = player;
        this.isServer = true;

        addCommonDataSlots();
        // Must follow addCommonDataSlots, which is what creates the ws elements; before it they
        // are null.
        for (DataSlot s : ws) s.set(-1);
    }

    // =========================
    // 클라 생성자
    // =========================
    public FungusInfectionMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        super(ModMenus.FUNGUS_INFECTION_MENU.get(), id);

        this.player = inv.player;
        this.isServer = false;

        // Buffer layout read here: entry count, then per entry a key and four varints (count, dur,
        // amp, spent), then the workshop limit, then exactly 10 workshop indices; the writer must
        // use the same order.
        int n = buf.readVarInt();
        for (int i = 0; i < n; i++) {
            keys.add(buf.readUtf());

            counts.add(buf.readVarInt());
            durLvls.add(buf.readVarInt());
            ampLvls.add(buf.readVarInt());
            spent.add(buf.readVarInt());
        }

        int limit = buf.readVarInt();

        // Held in a temporary array because the ws DataSlots don't exist until addCommonDataSlots
        // runs.
        int[] ws0 = new int[WORKSHOP_SLOTS];
        for (int i = 0; i < WORKSHOP_SLOTS; i++) ws0[i] = buf.readVarInt();

        addCommonDataSlots();

        this.workshopLimit.set(limit);
        for (int i = 0; i < WORKSHOP_SLOTS; i++) this.ws[i].set(ws0[i]);

        clampSelected(); // 최소 범위 보정 정도만
        refreshSelectedClient(); // 현재 selected 기준으로 selected* 채움
    }

    /**
     * Registration order must be identical on server and client because data slots are synced by
     * their index.
     */
    private void addCommonDataSlots() {
        addDataSlot(page);
        addDataSlot(selected);
        addDataSlot(selectedCount);
        addDataSlot(selectedDur);
        addDataSlot(selectedAmp);
        addDataSlot(selectedAvail);

        addDataSlot(workshopLimit);
        for (int i = 0; i < WORKSHOP_SLOTS; i++) {
            ws[i] = DataSlot.standalone();
            addDataSlot(ws[i]);
        }
    }

    // =========================
    // getter들 (서버/클라 공통)
    // =========================
    public List<String> getKeysPage() {
        // With 14 keys, page 2 gives from 12, to 14, so two keys; page 3 gives from 18 ≥ 14, so an
        // empty list.
        int p = page.get();
        int from = p * PAGE_SIZE;
        int to = Math.min(keys.size(), from + PAGE_SIZE);
        if (from >= to) return List.of();
        return keys.subList(from, to);
    }

    public int getPage() {
        return page.get();
    }

    public int getMaxPage() {
        if (keys.isEmpty()) return 0;
        // 12 keys give (11)/6 = 1, pages 0 and 1; 13 keys give 2.
        return (keys.size() - 1) / PAGE_SIZE;
    }

    public int getWorkshopLimit() {
        return workshopLimit.get();
    }

    public int getWorkshopIndex(int slot) {
        // An out-of-range slot reads as -1, the same as an unassigned slot.
        if (slot < 0 || slot >= WORKSHOP_SLOTS) return -1;
        return ws[slot].get();
    }

    public String getWorkshopKey(int slot) {
        int idx = getWorkshopIndex(slot);
        // Unassigned slots and keys no longer in storage (index -1) both yield an empty string.
        if (idx < 0 || idx >= keys.size()) return "";
        return keys.get(idx);
    }

    public int getSelectedCount() { return selectedCount.get(); }
    public int getSelectedDur() { return selectedDur.get(); }
    public int getSelectedAmp() { return selectedAmp.get(); }
    public int getSelectedAvail() { return selectedAvail.get(); }

    public String getSelectedKey() {
        int idx = selected.get();
        if (idx < 0 || idx >= keys.size()) return "";
        return keys.get(idx);
    }

    // =========================
    // 버튼 처리
    // =========================
    @Override
    public boolean clickMenuButton(Player p, int id) {
        // Clicks change state only on the server; the client waits for the synced DataSlots.
        if (!isServer) return false;
        if (!(p instanceof ServerPlayer sp)) return false;

        if (id == BTN_PREV) {
            int cur = page.get();
            if (cur > 0) page.set(cur - 1);
            // Keeps selected within the keys bounds; it does not move the selection onto the new
            // page.
            clampSelected();
            refreshFromPlayer();
            return true;
        }
        if (id == BTN_NEXT) {
            int cur = page.get();
            int max = getMaxPage();
            if (cur < max) page.set(cur + 1);
            clampSelected();
            refreshFromPlayer();
            return true;
        }

        if (id == BTN_UP_DUR) {
            upgrade(sp, true);
            refreshFromPlayer();
            return true;
        }
        if (id == BTN_UP_AMP) {
            upgrade(sp, false);
            refreshFromPlayer();
            return true;
        }

        if (id >= BTN_WS_SET_BASE && id < BTN_WS_SET_BASE + WORKSHOP_SLOTS) {
            int slot = id - BTN_WS_SET_BASE;
            return setWorkshopSlot(sp, slot);
        }

        // A click on an empty position of the last page fails the bounds check below and falls
        // through to false.
        if (id >= BTN_SELECT_BASE && id < BTN_SELECT_BASE + PAGE_SIZE) {
            int rel = id - BTN_SELECT_BASE;
            int abs = page.get() * PAGE_SIZE + rel;
            if (abs >= 0 && abs < keys.size()) {
                selected.set(abs);
                refreshFromPlayer();
                return true;
            }
        }

        return false;
    }

    private boolean setWorkshopSlot(ServerPlayer sp, int slot) {
        // Limit is read fresh from the skill, not from the synced DataSlot.
        int limit = FungusInfectionSkill.getWorkshopLimit(sp);
        if (slot >= limit) return false;

        int sel = selected.get();
        if (sel < 0 || sel >= keys.size()) return false;

        String key = keys.get(sel);
        FungusInfectionSkill.setWorkshopKey(sp, slot, key);
        refreshFromPlayer(); // UI도 즉시 반영
        return true;
    }

    private void upgrade(ServerPlayer sp, boolean isDur) {
        int sel = selected.get();
        if (sel < 0 || sel >= keys.size()) return;

        String key = keys.get(sel);

        // Each upgrade costs 2 points: count 7 and spent 4 give avail 3, so it goes through and
        // spent becomes 6; the next try has avail 1 and is refused.
        int c = FungusInfectionSkill.getAnalyzeCount(sp, key);
        int used = FungusInfectionSkill.getSpent(sp, key);
        int avail = Math.max(0, c - used);

        if (avail < 2) return;

        if (isDur) {
            int lv = FungusInfectionSkill.getUpgradeDur(sp, key);
            FungusInfectionSkill.setUpgradeDur(sp, key, lv + 1);
        } else {
            int lv = FungusInfectionSkill.getUpgradeAmp(sp, key);
            FungusInfectionSkill.setUpgradeAmp(sp, key, lv + 1);
        }
        FungusInfectionSkill.setSpent(sp, key, used + 2);
    }

    // =========================
    // 서버: 값 갱신
    // =========================
    private void refreshFromPlayer() {
        // On the client player is not a ServerPlayer, so this does nothing there.
        if (!(player instanceof ServerPlayer sp)) return;

        keys.clear();
        counts.clear();
        durLvls.clear();
        ampLvls.clear();
        spent.clear();

        // The lists were cleared above, so this fills them from scratch in matching order.
        FungusInfectionSkill.fillStorageLists(sp, keys, counts, durLvls, ampLvls, spent);

        int max = getMaxPage();
        // Pulls the page back when entries shrank, e.g. page 2 with only 12 keys left drops to 1.
        if (page.get() > max) page.set(max);

        clampSelected();

        int limit = FungusInfectionSkill.getWorkshopLimit(sp);
        workshopLimit.set(limit);

        for (int i = 0; i < WORKSHOP_SLOTS; i++) {
            setWsIndex(sp, i, ws[i]);
        }

        refreshSelectedFromLists();
    }

    private void setWsIndex(ServerPlayer sp, int slot, DataSlot out) {
        String key = FungusInfectionSkill.getWorkshopKey(sp, slot);
        if (key.isEmpty()) {
            out.set(-1);
            return;
        }
        // indexOf gives -1 when the stored key is no longer in the list, which then reads as
        // unassigned.
        int idx = keys.indexOf(key);
        out.set(idx);
    }

    // =========================
    // 클라/서버 공통: selected 관련 값 새로고침
    // =========================
    private void refreshSelectedClient() {
        refreshSelectedFromLists();
    }

    /**
     * Shared by both sides; on the client it reads the lists filled from the opening buffer.
     */
    private void refreshSelectedFromLists() {
        int sel = selected.get();
        if (sel < 0 || sel >= keys.size()) {
            selectedCount.set(0);
            selectedDur.set(0);
            selectedAmp.set(0);
            selectedAvail.set(0);
            return;
        }
        selectedCount.set(counts.get(sel));
        selectedDur.set(durLvls.get(sel));
        selectedAmp.set(ampLvls.get(sel));
        // Avail is clamped to 0 so spent above count never shows as negative.
        selectedAvail.set(Math.max(0, counts.get(sel) - spent.get(sel)));
    }

    private void clampSelected() {
        if (keys.isEmpty()) {
            // With no keys the selection is 0, which getSelectedKey and refreshSelectedFromLists
            // still treat as out of range.
            selected.set(0);
            return;
        }
        int sel = selected.get();
        if (sel < 0) sel = 0;
        if (sel >= keys.size()) sel = keys.size() - 1;
        selected.set(sel);
    }

    @Override
    public void broadcastChanges() {
        // The refresh runs after super sends, so values it changes go out on the following call.
        super.broadcastChanges();
        if (isServer) {
            refreshFromPlayer();
        } else {
            refreshSelectedClient();
        }
    }

    @Override
    public boolean stillValid(Player player) {
        // Always true, so the menu never closes on its own.
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int i) {
        // The menu has no slots, so shift-click moves nothing.
        return ItemStack.EMPTY;
    }
}
