/*
 * Shows a player's stored fungus entries in pages of six and lets them select an entry, spend
 * analysis points on duration or amplifier upgrades, and assign entries to workshop slots. Each
 * entry is a key plus four parallel values: count, duration level, amplifier level and spent
 * points, kept in index-aligned lists. The client builds its lists once from the opening buffer.
 * The server rebuilds them from skill storage after every button and every sync. Page, selection,
 * the selected entry's numbers and workshop indexes reach the client through data slots.
 */
package com.github.prinevo.moreskills.fungus;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public class FungusInfectionMenu extends AbstractContainerMenu {
  /**
   * Both constructors pass this to the superclass, so it has to be assigned before any menu is
   * built.
   */
  @Nullable public static MenuType<FungusInfectionMenu> TYPE;

  /**
   * These button ids are dispatched in m_6366_.
   */
  public static final int BTN_PREV = 1;
  public static final int BTN_NEXT = 2;
  public static final int BTN_UP_DUR = 3;
  public static final int BTN_UP_AMP = 4;

  /**
   * Ids 10 to 14 map to workshop slots 0 to 4.
   */
  public static final int BTN_WS_SET_1 = 10;
  public static final int BTN_WS_SET_2 = 11;
  public static final int BTN_WS_SET_3 = 12;
  public static final int BTN_WS_SET_4 = 13;
  public static final int BTN_WS_SET_5 = 14;

  /**
   * Ids 20 to 25 pick a row on the current page.
   */
  public static final int BTN_SELECT_BASE = 20;

  private final Player player;
  private final boolean isServer;

  /**
   * The five lists are parallel, so index i in each one describes keys.get(i).
   */
  private final java.util.List<String> keys = new java.util.ArrayList<>();
  private final java.util.List<Integer> counts = new java.util.ArrayList<>();
  private final java.util.List<Integer> durLvls = new java.util.ArrayList<>();
  private final java.util.List<Integer> ampLvls = new java.util.ArrayList<>();
  private final java.util.List<Integer> spent = new java.util.ArrayList<>();

  /**
   * selected is an absolute index into keys, not a position within the page.
   */
  private final DataSlot page = DataSlot.m_39401_();
  private final DataSlot selected = DataSlot.m_39401_();

  private final DataSlot selectedCount = DataSlot.m_39401_();
  private final DataSlot selectedDur = DataSlot.m_39401_();
  private final DataSlot selectedAmp = DataSlot.m_39401_();
  private final DataSlot selectedAvail = DataSlot.m_39401_();

  /**
   * The workshop limit is 3, or 5 once the skill is mastered. ws0 to ws4 hold each workshop slot's
   * index into keys, or -1 when the slot is unset.
   */
  private final DataSlot workshopLimit = DataSlot.m_39401_();
  private final DataSlot ws0 = DataSlot.m_39401_();
  private final DataSlot ws1 = DataSlot.m_39401_();
  private final DataSlot ws2 = DataSlot.m_39401_();
  private final DataSlot ws3 = DataSlot.m_39401_();
  private final DataSlot ws4 = DataSlot.m_39401_();

  private static final int PAGE_SIZE = 6;

  public static FungusInfectionMenu server(int id, Inventory inv, ServerPlayer sp) {
    var m = new FungusInfectionMenu(id, inv, sp);
    m.refreshFromPlayer();
    return m;
  }

  /**
   * Server constructor. Data slots sync by registration order, so this order must match the client
   * constructor exactly.
   */
  private FungusInfectionMenu(int id, Inventory inv, Player player) {
    super(TYPE, id);
    this.player = player;
    this.isServer = true;

    m_38895_(page);
    m_38895_(selected);
    m_38895_(selectedCount);
    m_38895_(selectedDur);
    m_38895_(selectedAmp);
    m_38895_(selectedAvail);
    m_38895_(workshopLimit);
    m_38895_(ws0);
    m_38895_(ws1);
    m_38895_(ws2);
    m_38895_(ws3);
    m_38895_(ws4);

    ws0.m_6422_(-1);
    ws1.m_6422_(-1);
    ws2.m_6422_(-1);
    ws3.m_6422_(-1);
    ws4.m_6422_(-1);
  }

  /**
   * Client constructor. It reads an entry count, then a key and four ints per entry, then the
   * limit and five workshop indexes, so the writer must emit exactly this layout.
   */
  public FungusInfectionMenu(int id, Inventory inv, FriendlyByteBuf buf) {
    super(TYPE, id);
    this.player = inv.f_35978_;
    this.isServer = false;

    int n = buf.m_130242_();
    for (int i = 0; i < n; i++) {
      keys.add(buf.m_130136_(Short.MAX_VALUE));
      counts.add(buf.m_130242_());
      durLvls.add(buf.m_130242_());
      ampLvls.add(buf.m_130242_());
      spent.add(buf.m_130242_());
    }

    int limit = buf.m_130242_();
    int r0 = buf.m_130242_();
    int r1 = buf.m_130242_();
    int r2 = buf.m_130242_();
    int r3 = buf.m_130242_();
    int r4 = buf.m_130242_();

    m_38895_(page);
    m_38895_(selected);
    m_38895_(selectedCount);
    m_38895_(selectedDur);
    m_38895_(selectedAmp);
    m_38895_(selectedAvail);
    m_38895_(workshopLimit);
    m_38895_(ws0);
    m_38895_(ws1);
    m_38895_(ws2);
    m_38895_(ws3);
    m_38895_(ws4);

    workshopLimit.m_6422_(limit);
    ws0.m_6422_(r0);
    ws1.m_6422_(r1);
    ws2.m_6422_(r2);
    ws3.m_6422_(r3);
    ws4.m_6422_(r4);

    // After this the client lists never change, and later updates arrive only through data slots.
    clampSelected();
    refreshSelectedClient();
  }

  /**
   * For example, with 14 keys on page 2, from is 12 and to is min(14, 18) = 14, so two keys come
   * back. The result is a subList view of keys.
   */
  public java.util.List<String> getKeysPage() {
    int p = page.m_6501_();
    int from = p * PAGE_SIZE;
    int to = Math.min(keys.size(), from + PAGE_SIZE);
    if (from >= to) return java.util.List.of();
    return keys.subList(from, to);
  }

  public int getPage() {
    return page.m_6501_();
  }

  /**
   * For example, 14 keys give (14 - 1) / 6 = 2, so pages run 0 to 2. An empty list gives page 0.
   */
  public int getMaxPage() {
    if (keys.isEmpty()) return 0;
    return (keys.size() - 1) / PAGE_SIZE;
  }

  public int getWorkshopLimit() {
    return workshopLimit.m_6501_();
  }

  public int getWorkshopIndex(int slot) {
    return switch (slot) {
      case 0 -> ws0.m_6501_();
      case 1 -> ws1.m_6501_();
      case 2 -> ws2.m_6501_();
      case 3 -> ws3.m_6501_();
      case 4 -> ws4.m_6501_();
      default -> -1;
    };
  }

  /**
   * Returns an empty string for an unset slot (-1) or an index past the end of keys.
   */
  public String getWorkshopKey(int slot) {
    int idx = getWorkshopIndex(slot);
    if (idx < 0 || idx >= keys.size()) return "";
    return keys.get(idx);
  }

  public int getSelectedCount() {
    return selectedCount.m_6501_();
  }

  public int getSelectedDur() {
    return selectedDur.m_6501_();
  }

  public int getSelectedAmp() {
    return selectedAmp.m_6501_();
  }

  public int getSelectedAvail() {
    return selectedAvail.m_6501_();
  }

  public String getSelectedKey() {
    int idx = selected.m_6501_();
    if (idx < 0 || idx >= keys.size()) return "";
    return keys.get(idx);
  }

  @Override
  public boolean m_6366_(Player player, int id) {
    if (!isServer) return false;
    if (!(player instanceof ServerPlayer sp)) return false;

    if (id == BTN_PREV) {
      int p = page.m_6501_();
      if (p > 0) page.m_6422_(p - 1);
      clampSelected();
      refreshFromPlayer();
      return true;
    }
    if (id == BTN_NEXT) {
      int p = page.m_6501_();
      int max = getMaxPage();
      if (p < max) page.m_6422_(p + 1);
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

    if (id == BTN_WS_SET_1) return setWorkshopSlot(sp, 0);
    if (id == BTN_WS_SET_2) return setWorkshopSlot(sp, 1);
    if (id == BTN_WS_SET_3) return setWorkshopSlot(sp, 2);
    if (id == BTN_WS_SET_4) return setWorkshopSlot(sp, 3);
    if (id == BTN_WS_SET_5) return setWorkshopSlot(sp, 4);

    if (id >= BTN_SELECT_BASE && id < BTN_SELECT_BASE + PAGE_SIZE) {
      int local = id - BTN_SELECT_BASE;
      // For example, id 22 on page 1 gives local 2 and abs 1 * 6 + 2 = 8.
      int abs = page.m_6501_() * PAGE_SIZE + local;
      if (abs >= 0 && abs < keys.size()) {
        selected.m_6422_(abs);
        refreshFromPlayer();
        return true;
      }
    }

    return false;
  }

  /**
   * The limit is recomputed from mastery here, so slots 3 and 4 are refused unless the skill is
   * mastered. The key string is stored, not the list index.
   */
  private boolean setWorkshopSlot(ServerPlayer sp, int slot) {
    boolean mastered = com.github.prinevo.moreskills.ability.skill.unique.FungusInfectionSkill.hasMastered(sp);
    int limit = mastered ? 5 : 3;
    if (slot >= limit) return false;

    int idx = selected.m_6501_();
    if (idx < 0 || idx >= keys.size()) return false;
    String key = keys.get(idx);

    com.github.prinevo.moreskills.ability.skill.unique.FungusInfectionSkill.setWorkshopKey(sp, slot, key);
    refreshFromPlayer();
    return true;
  }

  /**
   * Each upgrade costs 2 points, taken from count minus spent, floored at 0. For example, count 5
   * and spent 4 leave 1 point, so nothing happens. Count 6 and spent 4 raise the level by one and
   * set spent to 6. The values are read from skill storage rather than the cached lists.
   */
  private void upgrade(ServerPlayer sp, boolean duration) {
    int idx = selected.m_6501_();
    if (idx < 0 || idx >= keys.size()) return;
    String key = keys.get(idx);

    int c = com.github.prinevo.moreskills.ability.skill.unique.FungusInfectionSkill.getAnalyzeCount(sp, key);
    int s = com.github.prinevo.moreskills.ability.skill.unique.FungusInfectionSkill.getSpent(sp, key);
    int avail = Math.max(0, c - s);
    if (avail < 2) return;

    if (duration) {
      int lvl = com.github.prinevo.moreskills.ability.skill.unique.FungusInfectionSkill.getUpgradeDur(sp, key);
      com.github.prinevo.moreskills.ability.skill.unique.FungusInfectionSkill.setUpgradeDur(sp, key, lvl + 1);
    } else {
      int lvl = com.github.prinevo.moreskills.ability.skill.unique.FungusInfectionSkill.getUpgradeAmp(sp, key);
      com.github.prinevo.moreskills.ability.skill.unique.FungusInfectionSkill.setUpgradeAmp(sp, key, lvl + 1);
    }

    com.github.prinevo.moreskills.ability.skill.unique.FungusInfectionSkill.setSpent(sp, key, s + 2);
  }

  private void refreshFromPlayer() {
    if (!(player instanceof ServerPlayer sp)) return;

    // The lists must be refilled before getMaxPage and clampSelected run, because both depend on
    // keys.size().
    keys.clear();
    counts.clear();
    durLvls.clear();
    ampLvls.clear();
    spent.clear();

    com.github.prinevo.moreskills.ability.skill.unique.FungusInfectionSkill.fillStorageLists(
        sp, keys, counts, durLvls, ampLvls, spent);

    int max = getMaxPage();
    if (page.m_6501_() > max) page.m_6422_(max);

    clampSelected();

    boolean mastered = com.github.prinevo.moreskills.ability.skill.unique.FungusInfectionSkill.hasMastered(sp);
    workshopLimit.m_6422_(mastered ? 5 : 3);

    setWsIndex(sp, 0, ws0);
    setWsIndex(sp, 1, ws1);
    setWsIndex(sp, 2, ws2);
    setWsIndex(sp, 3, ws3);
    setWsIndex(sp, 4, ws4);

    // Mirrors refreshSelectedClient but uses the freshly rebuilt server lists.
    int idx = selected.m_6501_();
    if (idx < 0 || idx >= keys.size()) {
      selectedCount.m_6422_(0);
      selectedDur.m_6422_(0);
      selectedAmp.m_6422_(0);
      selectedAvail.m_6422_(0);
      return;
    }

    int c = counts.get(idx);
    int d = durLvls.get(idx);
    int a = ampLvls.get(idx);
    int s = spent.get(idx);
    selectedCount.m_6422_(c);
    selectedDur.m_6422_(d);
    selectedAmp.m_6422_(a);
    selectedAvail.m_6422_(Math.max(0, c - s));
  }

  private void setWsIndex(ServerPlayer sp, int slot, DataSlot out) {
    String key = com.github.prinevo.moreskills.ability.skill.unique.FungusInfectionSkill.getWorkshopKey(sp, slot);
    // A slot whose stored key is missing from keys also ends up -1, because indexOf returns -1.
    if (key.isEmpty()) {
      out.m_6422_(-1);
      return;
    }
    int idx = keys.indexOf(key);
    out.m_6422_(idx);
  }

  /**
   * Client-side copy of the selected-entry calculation, using the snapshot lists.
   */
  private void refreshSelectedClient() {
    int idx = selected.m_6501_();
    if (idx < 0 || idx >= keys.size()) {
      selectedCount.m_6422_(0);
      selectedDur.m_6422_(0);
      selectedAmp.m_6422_(0);
      selectedAvail.m_6422_(0);
      return;
    }

    int c = counts.get(idx);
    int d = durLvls.get(idx);
    int a = ampLvls.get(idx);
    int s = spent.get(idx);
    selectedCount.m_6422_(c);
    selectedDur.m_6422_(d);
    selectedAmp.m_6422_(a);
    selectedAvail.m_6422_(Math.max(0, c - s));
  }

  /**
   * An empty list stores 0, so selected can be 0 with no entry behind it. The getters therefore
   * check bounds themselves.
   */
  private void clampSelected() {
    if (keys.isEmpty()) {
      selected.m_6422_(0);
      return;
    }
    int idx = selected.m_6501_();
    if (idx < 0) idx = 0;
    if (idx >= keys.size()) idx = keys.size() - 1;
    selected.m_6422_(idx);
  }

  @Override
  public void m_38946_() {
    // The super call sends the current values first, so anything refreshed here goes out on the
    // following call. On the server, this re-read picks up storage changes made outside this menu.
    super.m_38946_();
    if (isServer) {
      refreshFromPlayer();
    } else {
      refreshSelectedClient();
    }
  }

  @Override
  public boolean m_6875_(Player player) {
    return true;
  }

  @Override
  public ItemStack m_7648_(Player player, int slot) {
    return ItemStack.f_41583_;
  }
}
