/*
 * Drives skill menus on the server the way the game does and checks what they store. Each test
 * makes a player with player(), learns a skill and seeds its persistent NBT, then opens the menu
 * with a skill press or a command. It then clicks menu buttons or sends C2S payloads through
 * NetworkManager.sendToServer, and asserts on skill data, the open container and the newest chat
 * message. SPOT is shared across the tests. CLAIMS is filled by learnExclusive and emptied by
 * releaseClaims after every test, so an exclusive skill learned here is forgotten before the next
 * test tries to learn it.
 */
package com.github.prinevo.moreskills.menu;

import static org.junit.jupiter.api.Assertions.*;

import com.github.prinevo.moreskills.TestGame;
import com.github.prinevo.moreskills.ability.skill.shades.NaberiusSkill;
import com.github.prinevo.moreskills.ability.skill.unique.FungusInfectionSkill;
import com.github.prinevo.moreskills.ability.skill.ultimate.CaedrosGodOfConquestSkill;
import com.github.prinevo.moreskills.ability.skill.ultimate.DivineGeneralMahoragaSkill;
import com.github.prinevo.moreskills.fungus.FungusInfectionMenu;
import com.github.prinevo.moreskills.net.CaedrosMenuActionPayload;
import com.github.prinevo.moreskills.net.MahoragaAdaptationActionPayload;
import com.github.prinevo.moreskills.net.msg.NaberiusActionPayload;
import com.github.prinevo.moreskills.registry.MoreSkillsGameRules;
import dev.architectury.networking.NetworkManager;
import io.github.manasmods.tensura.storage.TensuraStorages;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The skill menus, opened as the game opens them and driven by button clicks and their C2S payloads. */
class MenuJobsTest {
    /**
     * Each player() call takes the next value, so players stand 2000 blocks apart on x: the first
     * at 500000, the second at 502000, and so on.
     */
    private static final AtomicInteger SPOT = new AtomicInteger();

    /** A fresh operator at its own spot (x >= 500000) with plenty of energy. */
    private static ServerPlayer player(String name) {
        ServerPlayer p = TestGame.player(name);
        // Spreading players out keeps one test's mobs, drops and effects away from another's
        // player on the shared level.
        p.setPos(500000.0 + SPOT.getAndIncrement() * 2000.0, 64.0, 0.0);
        // The maximum magicule and aura are raised first, and then the current values are filled
        // to the same 1.0E9, so no test fails for lack of energy.
        io.github.manasmods.tensura.util.EnergyHelper.setMaxMagicule(p, 1.0E9);
        io.github.manasmods.tensura.util.EnergyHelper.setMaxAura(p, 1.0E9);
        TensuraStorages.getExistenceFrom(p).setMagicule(1.0E9);
        TensuraStorages.getExistenceFrom(p).setAura(1.0E9);
        return p;
    }

    /**
     * The assertion makes a refused learnSkill stop the test with the skill's name in the message,
     * instead of failing later on a missing skill.
     */
    private static void learn(ServerPlayer p, String skill) {
        assertTrue(TestGame.skills(p).learnSkill(TestGame.skill(skill)), "could not learn " + skill);
    }

    /** Learns an exclusive skill with the unique-owner rule off for the moment (other tests may own it). */
    /** Exclusive skills learned by a test, forgotten after it so later tests can claim them. */
    private static final List<Runnable> CLAIMS = new ArrayList<>();

    /**
     * Runs every forget queued by learnExclusive and then empties the static list, so callbacks
     * from one test never run again in the next.
     */
    @AfterEach
    void releaseClaims() {
        CLAIMS.forEach(Runnable::run);
        CLAIMS.clear();
    }

    /**
     * The forget is queued before learning, so releaseClaims still runs it if the learn assertion
     * fails. The game rule is read first and restored in finally, so the rule keeps its old value
     * even when learn throws.
     */
    private static void learnExclusive(ServerPlayer p, String skill) {
        CLAIMS.add(() -> TestGame.skills(p).forgetSkill(TestGame.skill(skill)));
        var rule = TestGame.LEVEL.getGameRules().getRule(MoreSkillsGameRules.UNIQUE_OWNER_DATA);
        boolean was = TestGame.LEVEL.getGameRules().getBoolean(MoreSkillsGameRules.UNIQUE_OWNER_DATA);
        rule.set(false, TestGame.SERVER);
        try {
            learn(p, skill);
        } finally {
            rule.set(was, TestGame.SERVER);
        }
    }

    /**
     * Returns the plain text of the newest chat message sent to the player, which the Naberius
     * checks compare against.
     */
    private static String last(ServerPlayer p) {
        return p.messages.getLast().getString();
    }

    /**
     * A press on key slot 0 in the given mode followed by a release acts as one full tap. Mode 1
     * is the tap that opens the menus in these tests.
     */
    private static void press(ServerPlayer p, String skill, int mode) {
        TestGame.skills(p).handleSkillPress(TestGame.skill(skill), 0, mode);
        TestGame.skills(p).handleSkillRelease(0);
    }

    @Test
    void fungusWorkshopPagesPicksASlotAndUpgrades() {
        ServerPlayer p = player("FungusMenu");
        learn(p, "fungus_infection");
        CompoundTag effects = new CompoundTag();
        // Seven effect keys with count 1, then effect.k0 raised to 5, so only that key has enough
        // analyses to pay for upgrades.
        for (int i = 0; i < 7; i++) effects.putInt("effect.k" + i, 1);
        effects.putInt("effect.k0", 5);
        // The root is read, changed and put back under TAG_ROOT before the press, because the menu
        // reads the effects from that tag when it opens.
        CompoundTag root = FungusInfectionSkill.readRoot(p);
        root.put("effects", effects);
        p.getPersistentData().put(FungusInfectionSkill.TAG_ROOT, root);
        press(p, "fungus_infection", 1);
        FungusInfectionMenu menu = assertInstanceOf(FungusInfectionMenu.class, p.containerMenu);
        // Seven keys at six a page fill page 0 and put one key on page 1, so pages run 0 to 1.
        assertEquals(1, menu.getMaxPage(), "7 keys, 6 a page");

        assertTrue(menu.clickMenuButton(p, FungusInfectionMenu.BTN_NEXT));
        assertEquals(java.util.List.of("effect.k6"), menu.getKeysPage());
        // Going back to page 0 makes BTN_SELECT_BASE pick row 0, which is effect.k0 as the
        // assertions below check.
        menu.clickMenuButton(p, FungusInfectionMenu.BTN_PREV);
        assertTrue(menu.clickMenuButton(p, FungusInfectionMenu.BTN_SELECT_BASE));
        assertTrue(menu.clickMenuButton(p, FungusInfectionMenu.BTN_WS_SET_BASE));
        // The pick is checked both in the skill's saved data and in the menu's own copy, so the
        // two stay in step.
        assertEquals("effect.k0", FungusInfectionSkill.getWorkshopKey(p, 0));
        assertEquals("effect.k0", menu.getWorkshopKey(0));

        menu.clickMenuButton(p, FungusInfectionMenu.BTN_UP_DUR);
        menu.clickMenuButton(p, FungusInfectionMenu.BTN_UP_AMP);
        assertEquals(1, FungusInfectionSkill.getUpgradeDur(p, "effect.k0"));
        assertEquals(1, FungusInfectionSkill.getUpgradeAmp(p, "effect.k0"));
        // Each upgrade costs 2 of the 5 analyses: 5 - 2 - 2 = 1 left.
        assertEquals(1, menu.getSelectedAvail(), "5 analyses - 2 upgrades at 2 each");
    }

    @Test
    void fungusWorkshopRefusals() {
        ServerPlayer p = player("FungusRefused");
        learn(p, "fungus_infection");
        CompoundTag root = FungusInfectionSkill.readRoot(p);
        CompoundTag effects = new CompoundTag();
        effects.putInt("effect.one", 1);
        root.put("effects", effects);
        p.getPersistentData().put(FungusInfectionSkill.TAG_ROOT, root);
        press(p, "fungus_infection", 1);
        FungusInfectionMenu menu = (FungusInfectionMenu) p.containerMenu;
        menu.clickMenuButton(p, FungusInfectionMenu.BTN_UP_DUR);
        assertEquals(0, FungusInfectionSkill.getUpgradeDur(p, "effect.one"), "one analysis is not enough");
        // Valid workshop slots are 0 to limit - 1, so BTN_WS_SET_BASE + limit is the first slot
        // past the end.
        int limit = FungusInfectionSkill.getWorkshopLimit(p);
        assertFalse(menu.clickMenuButton(p, FungusInfectionMenu.BTN_WS_SET_BASE + limit), "a slot past the limit");
        assertEquals("", FungusInfectionSkill.getWorkshopKey(p, limit));
        // With only one effect key, row 3 of the page holds nothing to select.
        assertFalse(menu.clickMenuButton(p, FungusInfectionMenu.BTN_SELECT_BASE + 3), "an empty row");
    }

    @Test
    void caedrosReconstructBuysBackWithGuiltThenEp() {
        ServerPlayer p = player("CaedrosRebuy");
        learnExclusive(p, "caedros_god_of_conquest");
        ListTag eaten = new ListTag();
        eaten.add(StringTag.valueOf("tensuramoreskills:green_thumb"));
        eaten.add(StringTag.valueOf("tensuramoreskills:fungus_infection"));
        // Two eaten skill ids and 200 guilt. Only these ids can be bought back.
        p.getPersistentData().put("TenaddexEatenSkills", eaten);
        p.getPersistentData().putDouble("TenaddexCaedrosGuilt", 200.0);
        // The reconstruct menu opens from a command, not from a skill press.
        TestGame.command(p, "caedros reconstruct");
        assertInstanceOf(CaedrosReconstructMenu.class, p.containerMenu);

        NetworkManager.sendToServer(new CaedrosMenuActionPayload(CaedrosMenuActionPayload.Action.BUY_BACK_GUILT, "tensuramoreskills:green_thumb"));
        assertTrue(TestGame.skills(p).getSkill(TestGame.skill("green_thumb")).isPresent());
        // The guilt price is 125, so 200 - 125 = 75 remains.
        assertEquals(75.0, p.getPersistentData().getDouble("TenaddexCaedrosGuilt"), 1e-9, "500 / 4 guilt");
        // Not enough guilt the second time; EP pays instead.
        NetworkManager.sendToServer(new CaedrosMenuActionPayload(CaedrosMenuActionPayload.Action.BUY_BACK_GUILT, "tensuramoreskills:fungus_infection"));
        // 75 guilt is less than the 125 asked, so the second guilt buy-back does not give the
        // skill.
        assertTrue(TestGame.skills(p).getSkill(TestGame.skill("fungus_infection")).isEmpty());
        CaedrosGodOfConquestSkill.setEP(p, 5000.0);
        NetworkManager.sendToServer(new CaedrosMenuActionPayload(CaedrosMenuActionPayload.Action.BUY_BACK_EP, "tensuramoreskills:fungus_infection"));
        assertTrue(TestGame.skills(p).getSkill(TestGame.skill("fungus_infection")).isPresent());
        // EP falls from 5000 to 4000, so the EP buy-back cost 1000.
        assertEquals(4000.0, CaedrosGodOfConquestSkill.getEP(p), 1e-6);
        // Tag type 8 is the NBT string type. Both bought-back ids have left the eaten list.
        assertEquals(0, p.getPersistentData().getList("TenaddexEatenSkills", 8).size());
        // A skill that was never eaten is not for sale.
        NetworkManager.sendToServer(new CaedrosMenuActionPayload(CaedrosMenuActionPayload.Action.BUY_BACK_EP, "tensuramoreskills:boogie_woogie"));
        assertTrue(TestGame.skills(p).getSkill(TestGame.skill("boogie_woogie")).isEmpty());
        // The refused buy-back leaves EP at 4000.
        assertEquals(4000.0, CaedrosGodOfConquestSkill.getEP(p), 1e-6);
    }

    @Test
    void mahoragaMenuTogglesAnAdaptedDamage() {
        ServerPlayer p = player("MahoragaMenu");
        learnExclusive(p, "divine_general_mahoraga");
        // The skill is toggled on before the hit, so the hit is adapted.
        TestGame.skills(p).getSkill(TestGame.skill("divine_general_mahoraga")).orElseThrow().setToggled(true);
        p.hurt(p.damageSources().generic(), 1.0F);
        press(p, "divine_general_mahoraga", 1);
        MahoragaAdaptationMenu menu = assertInstanceOf(MahoragaAdaptationMenu.class, p.containerMenu);
        assertEquals(1, menu.getDamageIndices().size(), "the hit was adapted");
        int idx = menu.getDamageIndices().getFirst();
        // A newly adapted damage starts disabled in the menu.
        assertFalse(menu.getEntry(idx).enabled());

        NetworkManager.sendToServer(new MahoragaAdaptationActionPayload(MahoragaAdaptationActionPayload.Action.TOGGLE, idx));
        // The entries are rebuilt from the player's data, which shows that the toggle was saved
        // and not only changed in the menu.
        assertTrue(DivineGeneralMahoragaSkill.buildMenuEntries(p).get(idx).enabled());
        NetworkManager.sendToServer(new MahoragaAdaptationActionPayload(MahoragaAdaptationActionPayload.Action.SELECT, 99));
        // Index 99 is past the entries, so the selection stays on idx.
        assertEquals(idx, DivineGeneralMahoragaSkill.getSelectedIndex(p, 10), "an out-of-range pick is ignored");
    }

    @Test
    void naberiusArchiveManifestsAMarkedCadaver() {
        ServerPlayer p = player("NaberiusMenu");
        learnExclusive(p, "naberius");
        TestGame.skills(p).getSkill(TestGame.skill("naberius")).orElseThrow().setToggled(true);
        // The zombie is spawned two blocks away and killed by a player attack, so Naberius,
        // toggled on above, archives the kill.
        Zombie zombie = EntityType.ZOMBIE.create(TestGame.LEVEL);
        zombie.setPos(p.getX() + 2, p.getY(), p.getZ());
        TestGame.LEVEL.addFreshEntity(zombie);
        zombie.hurt(p.damageSources().playerAttack(p), 1000.0F);
        // Tag type 10 is the NBT compound type. Each archived cadaver is one compound.
        assertEquals(1, NaberiusSkill.root(p).getList("archive", 10).size(), "the kill was archived");

        press(p, "naberius", 1);
        assertInstanceOf(NaberiusMenu.class, p.containerMenu);
        // Manifesting before any cadaver is marked is refused with a chat message.
        NetworkManager.sendToServer(new NaberiusActionPayload(NaberiusActionPayload.Action.MANIFEST_SELECTED, 0));
        assertEquals("No cadavers have been marked.", last(p));
        // TOGGLE_SELECTED marks entry 0, so the next manifest exhumes it.
        NetworkManager.sendToServer(new NaberiusActionPayload(NaberiusActionPayload.Action.TOGGLE_SELECTED, 0));
        NetworkManager.sendToServer(new NaberiusActionPayload(NaberiusActionPayload.Action.MANIFEST_SELECTED, 0));
        assertEquals("Naberius exhumes 1 servant(s).", last(p));
        assertInstanceOf(NaberiusMenu.class, p.containerMenu, "the menu is opened again on its page");

        // Chimera recipe 2 is refused because there is not enough stored life.
        NetworkManager.sendToServer(new NaberiusActionPayload(NaberiusActionPayload.Action.CRAFT_CHIMERA, 2));
        assertEquals("Not enough stored life for that chimera.", last(p));
        // Deleting entry 0 empties the one-entry archive.
        NetworkManager.sendToServer(new NaberiusActionPayload(NaberiusActionPayload.Action.DELETE_SELECTED, 0));
        assertEquals(0, NaberiusSkill.root(p).getList("archive", 10).size());
    }
}
