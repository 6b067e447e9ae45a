/*
 * Runs the subcommands the other command tests leave out through the server dispatcher: the
 * default-length black hole, parasite bonds with a player or a mob host, Mitama offering refusals,
 * and Raphael's wiki path and request limit. Players come from the local player helper, which
 * gives each its own spot 500 blocks apart on x. Raphael's wiki answer arrives later, so told
 * polls by sleeping and ticking the server until enough messages have arrived. The Raphael
 * request-limit test changes a shared static counter and puts it back before its last check.
 */
package com.github.prinevo.moreskills.command;

import static org.junit.jupiter.api.Assertions.*;

import com.github.prinevo.moreskills.TestGame;
import com.github.prinevo.moreskills.handler.AsmodayBlackHoleHandler;
import com.github.prinevo.moreskills.handler.ParasiteData;
import com.github.prinevo.moreskills.handler.ParasiteHandler;
import com.github.prinevo.moreskills.registry.skill.AllSkills;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The subcommands the other command tests leave out, run through the dispatcher. */
class CommandJobsTest {
    /**
     * Shared by every test: getAndIncrement gives each new player the next slot, slot 0 at x
     * 9,200,000, slot 1 at 9,200,500, so the stated range covers 100 players, slot 99 at
     * 9,249,500.
     */
    private static final AtomicInteger SPOT = new AtomicInteger();

    /** A fresh operator at its own spot in x 9,200,000..9,249,999. */
    private static ServerPlayer player(String name) {
        ServerPlayer p = TestGame.player(name);
        p.setPos(9_200_000.0 + SPOT.getAndIncrement() * 500.0, 64.0, 0.0);
        return p;
    }

    private static List<String> cmd(ServerPlayer p, String line) {
        return TestGame.command(p, line);
    }

    @Test
    void bareBlackHoleLastsTheDefault240TicksAndNeedsAPlayer() {
        // A console source with permission 4 but no entity.
        CommandSourceStack console = new CommandSourceStack(null, Vec3.ZERO, TestGame.LEVEL, 4, "Server", TestGame.SERVER);
        // Without a player the command fails with an exception and sends the console nothing.
        assertThrows(Exception.class, () -> TestGame.SERVER.getCommands().getDispatcher().execute("asmodayblackhole", console));
        assertTrue(console.getMessages().isEmpty(), "nothing spawned for the console");

        ServerPlayer op = player("CmdHoleDefault");
        assertEquals(List.of("Spawned Asmoday black hole."), cmd(op, "asmodayblackhole"));
        // 235 and then 10 more ticks straddle 240: the hole is still open at 235 and closed by
        // 245.
        TestGame.tick(235);
        assertTrue(AsmodayBlackHoleHandler.hasActiveBlackHole(op), "still open before 240 ticks");
        TestGame.tick(10);
        assertFalse(AsmodayBlackHoleHandler.hasActiveBlackHole(op), "closed after 240 ticks");
    }

    // ---- /parasite with a bond

    @Test
    void parasiteStatusSymbiosisReclaimReleaseAndExpelWithAPlayerHost() {
        ServerPlayer parasite = player("CmdParasite");
        ServerPlayer host = player("CmdHost");
        // A fresh merger bond starts at relationship 0 and takeover 0, as both status lines show.
        assertTrue(ParasiteHandler.bond(parasite, host, ParasiteHandler.PLAN_MERGER));
        assertTrue(cmd(parasite, "parasite status").contains("Parasite host: CmdHost | Relationship: 0 | Takeover: 0 | Controlling: false"));
        assertTrue(cmd(host, "parasite status").contains("Symbiote relationship: 0 | Takeover: 0 | Parasite control: false"));

        // The host's symbiosis hands control to the parasite and raises the relationship from 0 to
        // 1.
        cmd(host, "parasite symbiosis");
        assertTrue(ParasiteData.tempControlActive(host), "the parasite takes control");
        assertEquals(1, ParasiteData.getRelationship(host));
        cmd(host, "parasite reclaim");
        assertFalse(ParasiteData.tempControlActive(host), "the host takes the body back");
        cmd(host, "parasite symbiosis");
        cmd(parasite, "parasite release");
        assertFalse(ParasiteData.tempControlActive(host), "the parasite lets go");

        // The merger can be expelled only at relationship 3.
        assertEquals(List.of("The parasite cannot be expelled yet."), cmd(host, "parasite expel"));
        cmd(host, "parasite symbiosis");
        cmd(host, "parasite reclaim");
        cmd(host, "parasite expel");
        // After the expel neither side is bonded, the host has swapped Symbiote for Anti-Symbiote,
        // and the pair is forbidden to bond again.
        assertFalse(ParasiteData.hasBond(host) || ParasiteData.hasBond(parasite));
        assertTrue(TestGame.skills(host).getSkill(AllSkills.ANTI_SYMBIOTE.get()).isPresent());
        assertTrue(TestGame.skills(host).getSkill(AllSkills.SYMBIOTE.get()).isEmpty());
        assertTrue(ParasiteData.isForbidden(parasite, host.getUUID()));
    }

    /**
     * Spawns a zombie 2 blocks along x from the player; the test that uses it discards it at the
     * end.
     */
    private static Zombie zombie(ServerPlayer near) {
        Zombie z = EntityType.ZOMBIE.create(TestGame.LEVEL);
        z.setPos(near.getX() + 2, near.getY(), near.getZ());
        TestGame.LEVEL.addFreshEntity(z);
        return z;
    }

    @Test
    void parasiteNpcRandomToggleAndLeaveWithAMobHost() {
        ServerPlayer parasite = player("CmdNpcParasite");
        Zombie host = zombie(parasite);
        assertTrue(ParasiteHandler.bond(parasite, host, ParasiteHandler.PLAN_MERGER));
        // The random setting is stored on the mob host, and status shows the NPC line only for
        // such a host.
        assertTrue(cmd(parasite, "parasite npc random true").contains("NPC random Symbiosis: true"));
        assertTrue(ParasiteData.npcRandomEnabled(host));
        assertTrue(cmd(parasite, "parasite status").contains("NPC random Symbiosis: true"), "a mob host shows its NPC line");

        // With a mob host the parasite runs toggle itself to take control.
        cmd(parasite, "parasite npc toggle");
        assertTrue(ParasiteData.tempControlActive(host), "the parasite drives the NPC");
        cmd(parasite, "parasite release");
        assertFalse(ParasiteData.tempControlActive(host));

        // After leaving, the parasite keeps its race but loses the bond, and the host loses
        // Symbiote.
        cmd(parasite, "parasite leave");
        assertFalse(ParasiteData.isParasite(parasite));
        assertTrue(ParasiteData.isForbidden(parasite, host.getUUID()), "the same pair can't bond again");
        assertTrue(io.github.manasmods.manascore.skill.api.SkillAPI.getSkillsFrom(host).getSkill(AllSkills.SYMBIOTE.get()).isEmpty());
        assertTrue(ParasiteHandler.isParasiteRace(parasite));
        assertEquals(List.of("You are not in a Parasite bond."), cmd(parasite, "parasite status"));
        host.discard();
    }

    // ---- /mitama offering

    @Test
    void mitamaOfferingRefusedForAnOfflineGodOrANonSupporter() {
        ServerPlayer god = player("CmdMitamaGod");
        ServerPlayer stranger = player("CmdMitamaStranger");
        TestGame.skills(god).learnSkill(AllSkills.MITAMA_FAITH.get());
        // An unknown name gets the offline refusal; a known god with a player who isn't a
        // supporter gets the second one.
        assertEquals(List.of("That Mitama user is not online."), cmd(stranger, "mitama offering NoSuchGod"));
        assertEquals(List.of("You are not that player's supporter."), cmd(stranger, "mitama offering CmdMitamaGod"));
        // The container menu is still the player's own inventory, so no other menu was opened.
        assertSame(stranger.inventoryMenu, stranger.containerMenu, "no offering menu opened");
    }

    // ---- /raphael, the wiki path

    /** Ticks the server (which runs the answer the async lookup queued) until the player has been told `count` things since `seen` (up to 60 s). */
    private static List<String> told(ServerPlayer p, int seen, int count) throws InterruptedException {
        // At most 600 rounds of 100 ms sleep plus one tick, about 60 s; the loop stops once count
        // new messages are in, and the result may be shorter, so callers check its size.
        for (int i = 0; i < 600 && p.messages.size() < seen + count; i++) {
            Thread.sleep(100);
            TestGame.tick(1);
        }
        return p.messages.subList(seen, p.messages.size()).stream().map(m -> m.getString()).toList();
    }

    @Test
    void raphaelPrefersTheWikiForCostQuestionsAndAnswersAsynchronously() throws Exception {
        ServerPlayer p = player("CmdRaphaelWiki");
        int seen = p.messages.size();
        // The first reply comes at once; the answer is the second message, delivered on a later
        // tick.
        assertEquals("Raphael: Searching Tensura records...", cmd(p, "raphael what does green thumb cost").getFirst(),
                "a cost question goes to the wiki first");
        List<String> told = told(p, seen, 2);
        assertEquals(2, told.size(), told.toString());
        // No page of the wiki stand-in holds green thumb: no context, so the local answer is the fallback.
        assertTrue(told.get(1).startsWith("Raphael: Answer. Green thumb is a skill of this world"), told.get(1));
        // A second question right after the first meets the cooldown the first started.
        assertTrue(cmd(p, "raphael tell me about green thumb").getFirst().startsWith("Raphael: Thought circuit cooling down."));
    }

    @Test
    void raphaelAnswersFromTheWikiContextThroughTheChatServer() throws Exception {
        ServerPlayer p = player("CmdRaphaelWikiPage");
        int seen = p.messages.size();
        // This cost question has wiki context, so the answer comes back from the chat server with
        // the page title.
        assertEquals("Raphael: Searching Tensura records...", cmd(p, "raphael what does spatial motion cost").getFirst());
        // The chat stand-in names the question and the first page title of the context it was sent.
        assertEquals("Answer (llama-3.1-8b-instant): you asked \"what does spatial motion cost\". Title: Spatial Motion",
                told(p, seen, 2).get(1));
    }

    @Test
    void raphaelRefusesAFourthRequestInFlightWithoutStartingTheCooldown() throws Exception {
        // The in-flight request counter is private and static, so it is read by reflection.
        Field field = RaphaelCommand.class.getDeclaredField("ACTIVE_REQUESTS");
        field.setAccessible(true);
        AtomicInteger active = (AtomicInteger) field.get(null);
        ServerPlayer p = player("CmdRaphaelBusy");
        int before = active.get();
        // Adding 3 makes this request the fourth in flight; finally subtracts the same 3, and the
        // following check confirms the counter is back to its earlier value.
        active.addAndGet(3);
        try {
            assertEquals(List.of("Raphael: Too many thought circuits are active. Try again soon."), cmd(p, "raphael where is the storm dragon"));
        } finally {
            active.addAndGet(-3);
        }
        assertEquals(before, active.get());
        // The refusal started no cooldown: a local question is answered at once.
        assertTrue(cmd(p, "raphael what is green thumb").getFirst().startsWith("Raphael: Answer. Green thumb"));
    }
}
