/*
 * Drives menu actions by sending the same network payloads their screens send, through
 * NetworkManager.sendToServer, and then checks the server-side result. The areas covered are
 * Caedros locks and aspects, Naberius archive edits, summons and chimeras, Mitama Faith gifts,
 * donations and skill creation, Nirvana mode unlocks paid in karma, the Greed casino roulette, and
 * the Godly Work screen's search. Each test makes its players with player(), which gives every
 * player its own spot and a large magicule pool. Changes that would outlive a test register a
 * Runnable in undo, and cleanUp runs these newest first after each test. The Godly Work tests
 * build the real screen and swap in a temporary client player, restoring the previous one in
 * finally.
 */
package com.github.prinevo.moreskills.menu;

import static org.junit.jupiter.api.Assertions.*;

import com.github.prinevo.moreskills.TestGame;
import com.github.prinevo.moreskills.ability.skill.shades.NaberiusSkill;
import com.github.prinevo.moreskills.ability.skill.ultimate.CaedrosGodOfConquestSkill;
import com.github.prinevo.moreskills.ability.skill.ultimate.MammonCasinoUltimateSkill;
import com.github.prinevo.moreskills.ability.skill.unique.MitamaFaithSkill;
import com.github.prinevo.moreskills.ability.skill.unique.MitamaFaithSkill.MitamaMenuKind;
import com.github.prinevo.moreskills.ability.skill.unique.MitamaFaithSkill.MitamaOfferingStat;
import com.github.prinevo.moreskills.client.screen.GodlyWorkScreen;
import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.handler.MitamaFaithHandler;
import com.github.prinevo.moreskills.handler.NirvanaHandler;
import com.github.prinevo.moreskills.net.CaedrosMenuActionPayload;
import com.github.prinevo.moreskills.net.msg.GreedCasinoGamblePayload;
import com.github.prinevo.moreskills.net.msg.MitamaOfferingActionPayload;
import com.github.prinevo.moreskills.net.msg.NaberiusActionPayload;
import com.github.prinevo.moreskills.net.msg.NaberiusActionPayload.Action;
import com.github.prinevo.moreskills.net.msg.NirvanaActionPayload;
import com.github.prinevo.moreskills.nirvana.NirvanaData;
import com.github.prinevo.moreskills.nirvana.NirvanaMenu;
import com.github.prinevo.moreskills.nirvana.NirvanaMenuProvider;
import com.github.prinevo.moreskills.registry.MoreSkillsGameRules;
import com.github.prinevo.moreskills.registry.skill.AllSkills;
import com.mojang.authlib.GameProfile;
import dev.architectury.networking.NetworkManager;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The menu actions the other menu tests leave out, sent as their screens send them. */
class MenuActionsTest {
    /**
     * Shared across all tests, so every player() call takes the next 500-block slot along x.
     */
    private static final AtomicInteger SPOT = new AtomicInteger();
    /**
     * Actions that reverse this test's lasting changes, such as forgetting exclusive skills or
     * restoring config values.
     */
    private final List<Runnable> undo = new ArrayList<>();

    @AfterEach
    void cleanUp() {
        // Runs newest first, so a later change is undone before an earlier one it may build on.
        // The list is then emptied so no action runs twice.
        undo.reversed().forEach(Runnable::run);
        undo.clear();
    }

    /** A fresh operator at its own spot in x 9,250,000..9,274,999 with plenty of energy. */
    private static ServerPlayer player(String name) {
        ServerPlayer p = TestGame.player(name);
        // For example, the third call (counter 2) puts the player at x = 9,251,000.
        p.setPos(9_250_000.0 + SPOT.getAndIncrement() * 500.0, 64.0, 0.0);
        EnergyHelper.setMaxMagicule(p, 1.0E9);
        TensuraStorages.getExistenceFrom(p).setMagicule(1.0E9);
        return p;
    }

    /** Runs the action with the unique-owner rule off (exclusive skills may be held by other tests). */
    private static void noOwnerRule(Runnable action) {
        // The previous value is restored in finally, so an assertion failing inside the action
        // never leaves the rule off for later tests.
        var rule = TestGame.LEVEL.getGameRules().getRule(MoreSkillsGameRules.UNIQUE_OWNER_DATA);
        boolean was = rule.get();
        rule.set(false, TestGame.SERVER);
        try {
            action.run();
        } finally {
            rule.set(was, TestGame.SERVER);
        }
    }

    /** Learns an exclusive skill and forgets it after the test. */
    private void learnExclusive(ServerPlayer p, String skill) {
        // Learning happens with the rule off, and the matching forget is queued in undo for
        // cleanUp.
        noOwnerRule(() -> assertTrue(TestGame.skills(p).learnSkill(TestGame.skill(skill))));
        undo.add(() -> TestGame.skills(p).forgetSkill(TestGame.skill(skill)));
    }

    private static boolean has(ServerPlayer p, String skill) {
        return TestGame.skills(p).hasSkill(TestGame.skill(skill));
    }

    private static ResourceLocation id(String skill) {
        return TestGame.skill(skill).getRegistryName();
    }

    private static String last(ServerPlayer p) {
        // Unlike the helper in the item tests, this assumes at least one message has arrived;
        // getLast throws on an empty list.
        return p.messages.getLast().getString();
    }

    // ---- CAEDROS_ASPECT

    private static void caedros(CaedrosMenuActionPayload.Action action, String value) {
        // Sends the payload exactly as the Caedros screen would.
        NetworkManager.sendToServer(new CaedrosMenuActionPayload(action, value));
    }

    @Test
    void caedrosLocksASkillAndSwitchesTabs() {
        ServerPlayer p = player("MenuCaedrosLock");
        learnExclusive(p, "caedros_god_of_conquest");
        // Opens the Caedros menu through its command before any action is sent.
        TestGame.command(p, "caedros menu");
        // LOCK_SKILL stores the given id string, which getControlLockedSkill then returns
        // unchanged.
        caedros(CaedrosMenuActionPayload.Action.LOCK_SKILL, "tensuramoreskills:green_thumb");
        assertEquals("tensuramoreskills:green_thumb", CaedrosGodOfConquestSkill.getControlLockedSkill(p));
        caedros(CaedrosMenuActionPayload.Action.SET_ASPECT, "Death");
        assertEquals(CaedrosGodOfConquestSkill.CaedrosAspect.DEATH, CaedrosGodOfConquestSkill.getActiveAspect(p), "the name's case is ignored");
        caedros(CaedrosMenuActionPayload.Action.SET_ASPECT, "nonsense");
        assertNull(CaedrosGodOfConquestSkill.getActiveAspect(p), "an unknown aspect clears it");
        // The OPEN_ actions switch the player's open container between the reconstruct menu and
        // the aspect menu.
        caedros(CaedrosMenuActionPayload.Action.OPEN_RECONSTRUCT, "");
        assertInstanceOf(CaedrosReconstructMenu.class, p.containerMenu);
        caedros(CaedrosMenuActionPayload.Action.OPEN_ASPECT, "");
        assertInstanceOf(CaedrosAspectMenu.class, p.containerMenu);
    }

    // ---- NABERIUS

    private static CompoundTag cadaver(double hp, double ep, int count) {
        // Builds one archive entry for a zombie. Here hp is the total for all copies: with count 3
        // and hp 30, each copy holds 10.
        CompoundTag entry = new CompoundTag();
        entry.putString("type", "minecraft:zombie");
        entry.putString("name", "Zombie");
        entry.putDouble("hp", hp);
        entry.putDouble("ep", ep);
        entry.putInt("count", count);
        return entry;
    }

    /**
     * Replaces the archive list and writes the root back under TAG_ROOT, so the change persists
     * whether root returns the stored tag or a copy.
     */
    private static void archive(ServerPlayer p, CompoundTag... entries) {
        ListTag list = new ListTag();
        for (CompoundTag e : entries) list.add(e);
        CompoundTag root = NaberiusSkill.root(p);
        root.put("archive", list);
        p.getPersistentData().put(NaberiusSkill.TAG_ROOT, root);
    }

    /**
     * Collects the living entities within 32 blocks of the player that carry the naberius_active
     * flag in their persistent data.
     */
    private static List<LivingEntity> summons(ServerPlayer p) {
        List<LivingEntity> out = new ArrayList<>();
        for (Entity e : TestGame.LEVEL.getEntities((Entity) null, new AABB(p.blockPosition()).inflate(32), e -> e.getPersistentData().getBoolean("naberius_active")))
            if (e instanceof LivingEntity l && e.isAlive()) out.add(l);
        return out;
    }

    private static void naberius(Action action, int value) {
        NetworkManager.sendToServer(new NaberiusActionPayload(action, value));
    }

    @Test
    void naberiusReducesManifestsAllCopiesAndClearsTheArmy() {
        ServerPlayer p = player("MenuNaberiusArmy");
        learnExclusive(p, "naberius");
        archive(p, cadaver(30.0, 300.0, 3));
        // A press and release of the skill in MODE_ARCHIVE opens the Naberius menu.
        TestGame.skills(p).handleSkillPress(TestGame.skill("naberius"), 0, NaberiusSkill.MODE_ARCHIVE);
        TestGame.skills(p).handleSkillRelease(0);
        assertInstanceOf(NaberiusMenu.class, p.containerMenu);

        // Removing one of 3 copies leaves count 2 and hp 20: 10 hp goes with the removed copy.
        naberius(Action.REDUCE_COUNT, 0);
        CompoundTag entry = NaberiusSkill.root(p).getList("archive", 10).getCompound(0);
        assertEquals(2, entry.getInt("count"));
        assertEquals(20.0, entry.getDouble("hp"), 1e-9, "stored life shrinks with the count");
        // Entry 0 is selected first; MANIFEST_ALL_SELECTED then spawns one servant per remaining
        // copy, 2 here, and reopens the menu.
        naberius(Action.TOGGLE_SELECTED, 0);
        naberius(Action.MANIFEST_ALL_SELECTED, 0);
        assertEquals("Naberius exhumes 2 servant(s).", last(p));
        assertEquals(2, summons(p).size());
        assertInstanceOf(NaberiusMenu.class, p.containerMenu, "reopened on its page");

        // Clearing the army kills every summon and empties the active list kept in the root tag.
        naberius(Action.CLEAR_ACTIVE_SUMMONS, 0);
        assertEquals("Naberius scatters its army into dust.", last(p));
        assertTrue(summons(p).isEmpty());
        assertEquals(0, NaberiusSkill.root(p).getList("active", 10).size());
        // Reducing the last copy removes the entry.
        archive(p, cadaver(10.0, 10.0, 1));
        // With a count of 1, reducing once removes the whole entry from the archive.
        naberius(Action.REDUCE_COUNT, 0);
        assertEquals(0, NaberiusSkill.root(p).getList("archive", 10).size());
    }

    @Test
    void naberiusCraftsABeastChimeraFromTheWholeArchive() {
        ServerPlayer p = player("MenuNaberiusChimera");
        learnExclusive(p, "naberius");
        // Two creatures give 50,000 stored hp. Chimera 1, a Seraph by the check's message, is
        // refused. Chimera 0 becomes a Grave Beast wolf owned by the player, with 35,000 max
        // health, and the whole archive is spent.
        archive(p, cadaver(25_000.0, 150_000.0, 1), cadaver(25_000.0, 150_000.0, 1));
        naberius(Action.CRAFT_CHIMERA, 1);
        assertEquals("Not enough stored life for that chimera.", last(p), "a Seraph needs 3 creatures");
        naberius(Action.CRAFT_CHIMERA, 0);
        TamableAnimal beast = (TamableAnimal) summons(p).stream().filter(e -> e.getType() == EntityType.WOLF).findFirst().orElseThrow();
        assertEquals("Grave Beast", beast.getCustomName().getString());
        assertEquals(35_000.0, beast.getAttribute(Attributes.MAX_HEALTH).getBaseValue(), 1e-6, "70% of the stored 50,000 hp");
        assertEquals(p.getUUID(), beast.getOwnerUUID());
        assertEquals(0, NaberiusSkill.root(p).getList("archive", 10).size(), "the archive is spent");
        // Discards the wolf so it does not remain in the shared level for later tests.
        beast.discard();
    }

    // ---- MITAMA_OFFERING

    /** A god with Mitama Faith and a follower who accepted the invite. */
    private static ServerPlayer[] godAndFollower(String name) {
        // The follower stands 2 blocks from the god. It joins by invite and then the accept
        // command naming the god.
        ServerPlayer god = player(name + "God");
        ServerPlayer fan = player(name + "Fan");
        fan.setPos(god.getX() + 2, god.getY(), god.getZ());
        TestGame.skills(god).learnSkill(AllSkills.MITAMA_FAITH.get());
        MitamaFaithHandler.sendInvite(god, fan);
        TestGame.command(fan, "mitama accept " + god.getGameProfile().getName());
        return new ServerPlayer[] {god, fan};
    }

    private static ManasSkillInstance faith(ServerPlayer god) {
        return TestGame.skills(god).getSkill(AllSkills.MITAMA_FAITH.get()).orElseThrow();
    }

    private static void send(MitamaOfferingActionPayload payload) {
        NetworkManager.sendToServer(payload);
    }

    @Test
    void mitamaGiftsStatsAndSkillsToASupporter() {
        ServerPlayer[] pair = godAndFollower("MenuGift");
        ServerPlayer god = pair[0], fan = pair[1];
        EnergyHelper.setMaxMagicule(god, 1000.0);
        EnergyHelper.setMaxMagicule(fan, 100.0);
        NetworkManager.setClientPlayer(god);
        // The amount is floored: 400.7 becomes 400, so the god's max magicule goes from 1000 to
        // 600 and the follower's from 100 to 500.
        send(MitamaOfferingActionPayload.stat(MitamaMenuKind.GIFT, fan.getUUID(), MitamaOfferingStat.MAGICULE, 400.7));
        assertEquals(600.0, EnergyHelper.getBaseMaxMagicule(god), 1e-6, "the amount is floored to 400");
        assertEquals(500.0, EnergyHelper.getBaseMaxMagicule(fan), 1e-6);

        assertTrue(TestGame.skills(god).learnSkill(TestGame.skill("green_thumb")));
        // Gifting a skill moves it: the follower gains it and the god loses it.
        send(MitamaOfferingActionPayload.skill(MitamaMenuKind.GIFT, fan.getUUID(), id("green_thumb")));
        assertTrue(has(fan, "green_thumb"));
        assertFalse(has(god, "green_thumb"), "the god loses what it bestows");

        // Refusals: Mitama Faith itself, and someone who is not a supporter.
        send(MitamaOfferingActionPayload.skill(MitamaMenuKind.GIFT, fan.getUUID(), AllSkills.MITAMA_FAITH.get().getRegistryName()));
        assertEquals("You cannot bestow Mitama Faith itself.", last(god));
        ServerPlayer stranger = player("MenuGiftStranger");
        // The god is made the sender again after a new player is created, so the refusal reported
        // is the god's. The stranger is not a supporter, so the god's 600 stays unchanged.
        NetworkManager.setClientPlayer(god);
        send(MitamaOfferingActionPayload.stat(MitamaMenuKind.GIFT, stranger.getUUID(), MitamaOfferingStat.MAGICULE, 10));
        assertEquals("That target is not your supporter.", last(god));
        assertEquals(600.0, EnergyHelper.getBaseMaxMagicule(god), 1e-6);
    }

    @Test
    void mitamaSupporterOffersASkillAndTheGodDrawsStatsFromTheSupporter() {
        ServerPlayer[] pair = godAndFollower("MenuOffer");
        ServerPlayer god = pair[0], fan = pair[1];
        assertTrue(TestGame.skills(fan).learnSkill(TestGame.skill("boogie_woogie")));
        NetworkManager.setClientPlayer(fan);
        // A supporter's DONATE moves the skill to the god and adds to the god's worship.
        send(MitamaOfferingActionPayload.skill(MitamaMenuKind.DONATE, god.getUUID(), id("boogie_woogie")));
        assertTrue(has(god, "boogie_woogie"));
        assertFalse(has(fan, "boogie_woogie"));
        assertTrue(MitamaFaithSkill.getWorship(faith(god)) > 0, "a player's offering adds worship");

        // The god's side of DONATE names the worshipper and takes from them.
        EnergyHelper.setMaxMagicule(fan, 500.0);
        double godBefore = EnergyHelper.getBaseMaxMagicule(god);
        NetworkManager.setClientPlayer(god);
        // From the god's side, DONATE names the worshipper and takes from them: the follower goes
        // from 500 to 300 max magicule, the god gains 200, and the god is told who gave it.
        send(MitamaOfferingActionPayload.stat(MitamaMenuKind.DONATE, fan.getUUID(), MitamaOfferingStat.MAGICULE, 200));
        assertEquals(300.0, EnergyHelper.getBaseMaxMagicule(fan), 1e-6);
        assertEquals(godBefore + 200.0, EnergyHelper.getBaseMaxMagicule(god), 1e-6);
        assertEquals("MenuOfferFan donated 200 Max MP.", last(god));
    }

    @Test
    void mitamaCreatesASkillForWorshipWithinTheUniqueClass() {
        ServerPlayer god = player("MenuCreateGod");
        TestGame.skills(god).learnSkill(AllSkills.MITAMA_FAITH.get());
        NetworkManager.setClientPlayer(god);
        ResourceLocation thumb = id("green_thumb");
        // The unique-class cost is read up front, so every expected worship value below derives
        // from it.
        double cost = MitamaFaithSkill.creationCost(Skill.SkillType.UNIQUE);
        // Worship starts too low, so creation is refused and no skill is learned.
        send(MitamaOfferingActionPayload.skill(MitamaMenuKind.CREATE, god.getUUID(), thumb));
        assertTrue(last(god).startsWith("Not enough Worship. Need "), last(god));
        assertFalse(has(god, "green_thumb"));

        // With cost + 5 worship, mammon_casino is refused as above the unique class. green_thumb
        // is then created, leaving exactly 5 worship.
        MitamaFaithSkill.addWorship(faith(god), cost + 5);
        send(MitamaOfferingActionPayload.skill(MitamaMenuKind.CREATE, god.getUUID(), id("mammon_casino")));
        assertEquals("Mitama can only create up to Unique-class skills.", last(god));
        send(MitamaOfferingActionPayload.skill(MitamaMenuKind.CREATE, god.getUUID(), thumb));
        assertTrue(has(god, "green_thumb"));
        assertEquals(5.0, MitamaFaithSkill.getWorship(faith(god)), 1e-6, "the cost is paid");
        MitamaFaithSkill.addWorship(faith(god), cost);
        // Worship is topped back up to cost + 5 before the retry, so the unchanged total shows
        // that the "already have" refusal is free.
        send(MitamaOfferingActionPayload.skill(MitamaMenuKind.CREATE, god.getUUID(), thumb));
        assertEquals("You already have that skill.", last(god));
        assertEquals(cost + 5.0, MitamaFaithSkill.getWorship(faith(god)), 1e-6, "a refusal costs nothing");
    }

    // ---- NIRVANA_ARCHIVE

    private static void nirvanaUnlock(UUID life, ResourceLocation skill, int mode) {
        // Unlock requests always carry the NAME sort here, together with the past life's id, the
        // skill and the mode index.
        NetworkManager.sendToServer(NirvanaActionPayload.unlock(NirvanaData.Sort.NAME, life, skill, mode));
    }

    @Test
    void nirvanaSortsAndUnlocksArchivedModesUntilTheSkillIsWhole() {
        ServerPlayer p = player("MenuNirvana");
        assertTrue(TestGame.skills(p).learnSkill(TestGame.skill("nirvana")));
        ResourceLocation thumb = id("green_thumb");
        UUID id = UUID.randomUUID();
        // Builds a past life tag for green_thumb with two archived modes, 0 and 1, so unlocking
        // only one leaves the skill partial.
        CompoundTag life = new CompoundTag();
        life.putUUID("Id", id);
        life.putString("Name", "Gardener");
        ListTag skills = new ListTag();
        CompoundTag stored = new CompoundTag();
        stored.putString("Skill", thumb.toString());
        ListTag modes = new ListTag();
        for (int m = 0; m < 2; m++) {
            CompoundTag mode = new CompoundTag();
            mode.putInt("Mode", m);
            modes.add(mode);
        }
        stored.put("ModeList", modes);
        skills.add(stored);
        life.put("Skills", skills);
        NirvanaData.addLife(p, life);
        // The Nirvana menu must be open before the sort action, which is read back from it.
        NirvanaMenuProvider.open(p);

        NetworkManager.sendToServer(NirvanaActionPayload.sort(NirvanaData.Sort.NAME));
        assertEquals(NirvanaData.Sort.NAME, assertInstanceOf(NirvanaMenu.class, p.containerMenu).getSort());

        int cost = NirvanaHandler.getMigrationCost(TestGame.skill("green_thumb"));
        // 2 × cost − 1 karma pays for one unlock but not two. With a cost of 10, karma is 19;
        // after mode 0 it is 9, mode 1 is refused, and one more karma makes 10, which pays for the
        // last mode.
        NirvanaData.setKarma(p, cost * 2L - 1);
        nirvanaUnlock(id, thumb, 0);
        assertTrue(NirvanaData.isUnlocked(p, id, thumb, 0));
        assertEquals(cost - 1L, NirvanaData.getKarma(p));
        assertFalse(has(p, "green_thumb"), "one of two modes: a Nirvana echo only");
        // Again: already migrated; the other mode: too little karma. Neither costs anything.
        nirvanaUnlock(id, thumb, 0);
        nirvanaUnlock(id, thumb, 1);
        assertEquals(cost - 1L, NirvanaData.getKarma(p));
        assertFalse(NirvanaData.isUnlocked(p, id, thumb, 1));

        NirvanaData.addKarma(p, 1);
        nirvanaUnlock(id, thumb, 1);
        assertTrue(has(p, "green_thumb"), "every mode unlocked: the whole skill");
        assertEquals(0L, NirvanaData.getKarma(p));
    }

    // ---- GREED_CASINO

    @Test
    void casinoRouletteTakesTheNormalisedBetAndCanWinAUniqueSkill() {
        ServerPlayer p = player("MenuRoulette");
        assertTrue(TestGame.skills(p).learnSkill(TestGame.skill("mammon_casino")));
        MammonCasinoUltimateSkill.setChips(p, 1000);
        // Saves the three roulette chances and queues their restore in undo before the test
        // overwrites them.
        var cfg = MoreSkillsConfigs.GRAND.mammonCasino;
        double lose = cfg.smallLoseChance.get(), ult = cfg.smallUltimateChance.get(), unique = cfg.smallUniqueChance.get();
        undo.add(() -> { cfg.smallLoseChance.set(lose); cfg.smallUltimateChance.set(ult); cfg.smallUniqueChance.set(unique); });
        // A guaranteed loss: the bet of 10 is raised to the 50 bet, so chips go from 1000 to 950.
        cfg.smallLoseChance.set(100.0);
        NetworkManager.setClientPlayer(p);
        NetworkManager.sendToServer(new GreedCasinoGamblePayload(1, 10));
        assertEquals(950, MammonCasinoUltimateSkill.getChips(p), "a bet under 50 plays as the 50 bet, and loses");

        // Now only the unique-skill outcome can occur.
        cfg.smallLoseChance.set(0.0);
        cfg.smallUltimateChance.set(0.0);
        cfg.smallUniqueChance.set(100.0);
        // A snapshot of the learned skills, so the prize is whatever is new afterwards.
        List<ManasSkillInstance> before = List.copyOf(TestGame.skills(p).getLearnedSkills());
        noOwnerRule(() -> NetworkManager.sendToServer(new GreedCasinoGamblePayload(1, 50))); // the prize may be an exclusive skill
        List<ManasSkillInstance> won = TestGame.skills(p).getLearnedSkills().stream()
                .filter(i -> before.stream().noneMatch(b -> b.getSkill() == i.getSkill())).toList();
        // Each won skill, including any sub-skills it brought, is forgotten after the test.
        won.forEach(i -> undo.add(() -> TestGame.skills(p).forgetSkill(i.getSkill())));
        // The prize is one unique skill (which may bring its own sub-skills).
        assertTrue(won.stream().anyMatch(i -> i.getSkill() instanceof Skill s
                && s.getType() == Skill.SkillType.UNIQUE), won.toString());
        // The 50 bet is paid again, taking chips from 950 to 900.
        assertEquals(900, MammonCasinoUltimateSkill.getChips(p));

        // This player has no mammon_casino skill, so its gamble is refused and its chips stay at
        // 1000.
        ServerPlayer stranger = player("MenuRouletteStranger");
        MammonCasinoUltimateSkill.setChips(stranger, 1000);
        NetworkManager.sendToServer(new GreedCasinoGamblePayload(1, 50));
        assertEquals(1000, MammonCasinoUltimateSkill.getChips(stranger), "no casino without Mammon");
    }

    // ---- GODLY_WORK (search on the screen)

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void godlyWorkSearchShowsMatchesAndClicksTheirListIndex() {
        ServerPlayer p = player("MenuGodlySearch");
        assertTrue(TestGame.skills(p).learnSkill(TestGame.skill("godly_scientist")));
        // A press and release of godly_scientist in mode 0 opens the Godly Work menu.
        TestGame.skills(p).handleSkillPress(TestGame.skill("godly_scientist"), 0, 0);
        TestGame.skills(p).handleSkillRelease(0);
        GodlyWorkMenu menu = assertInstanceOf(GodlyWorkMenu.class, p.containerMenu);
        List<ResourceLocation> entries = menu.getEntries();
        // Picks the last entry, then checks that its id text appears in no other entry, so the
        // search can match exactly one row.
        int pick = entries.size() - 1;
        String wanted = entries.get(pick).toString();
        assertEquals(1, entries.stream().filter(e -> e.toString().contains(wanted)).count());

        Minecraft mc = Minecraft.getInstance();
        LocalPlayer previous = mc.player;
        // Posts RegisterMenuScreensEvent on the mod's event bus to collect its screen
        // constructors, then takes the one registered for this menu's type.
        RegisterMenuScreensEvent event = net.neoforged.fml.ModList.get().getModContainerById("tensuramoreskills").orElseThrow().getEventBus().post(new RegisterMenuScreensEvent());
        MenuScreens.ScreenConstructor ctor = event.getScreens().get(menu.getType());
        Screen screen = ctor.create(menu, p.getInventory(), Component.literal("t"));
        // Installs a temporary client player. finally clears the screen and restores the previous
        // player even when an assertion fails.
        mc.player = new LocalPlayer(new ClientLevel(), new GameProfile(UUID.randomUUID(), "MenuGodlySearch"));
        try {
            mc.setScreen(assertInstanceOf(GodlyWorkScreen.class, screen));
            EditBox search = (EditBox) screen.children().stream().filter(w -> w instanceof EditBox).findFirst().orElseThrow();
            // Searches in upper case to show that matching ignores case.
            search.setValue(wanted.toUpperCase());
            // The Buttons among the screen's children are the result rows.
            List<Button> rows = screen.children().stream().filter(w -> w instanceof Button).map(w -> (Button) w).toList();
            assertEquals(1, rows.size(), "one match, case-insensitive");
            rows.getFirst().onPress();
            // The last recorded click pairs the container id with pick, the entry's index in the
            // full list, not the row's position 0 on screen.
            int[] click = mc.gameMode.buttonClicks.getLast();
            assertArrayEquals(new int[] {menu.containerId, pick}, click, "the click names the entry's place in the full list");
        } finally {
            mc.setScreen(null);
            mc.player = previous;
        }
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void godlyWorkSearchTypesTheInventoryKeyInsteadOfClosing() {
        ServerPlayer p = player("MenuGodlyTypeE");
        assertTrue(TestGame.skills(p).learnSkill(TestGame.skill("godly_scientist")));
        TestGame.skills(p).handleSkillPress(TestGame.skill("godly_scientist"), 0, 0);
        TestGame.skills(p).handleSkillRelease(0);
        GodlyWorkMenu menu = assertInstanceOf(GodlyWorkMenu.class, p.containerMenu);

        Minecraft mc = Minecraft.getInstance();
        LocalPlayer previous = mc.player;
        RegisterMenuScreensEvent event = net.neoforged.fml.ModList.get().getModContainerById("tensuramoreskills").orElseThrow().getEventBus().post(new RegisterMenuScreensEvent());
        Screen screen = ((MenuScreens.ScreenConstructor) event.getScreens().get(menu.getType())).create(menu, p.getInventory(), Component.literal("t"));
        mc.player = new LocalPlayer(new ClientLevel(), new GameProfile(UUID.randomUUID(), "MenuGodlyTypeE"));
        try {
            mc.setScreen(screen);
            EditBox search = (EditBox) screen.children().stream().filter(w -> w instanceof EditBox).findFirst().orElseThrow();
            // Focuses the search field first, so the keystrokes go to it.
            screen.setFocused(search);
            // 69 is GLFW's key code for E, the default inventory key. The key press and then the
            // typed character reproduce how one real keystroke reaches the screen.
            screen.keyPressed(69, 0, 0);
            screen.charTyped('e', 0);
            assertSame(screen, mc.screen, "E typed into the search field keeps the screen open");
            assertEquals("e", search.getValue());
        } finally {
            mc.setScreen(null);
            mc.player = previous;
        }
    }
}
