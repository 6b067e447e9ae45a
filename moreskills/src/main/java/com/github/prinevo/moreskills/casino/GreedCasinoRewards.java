/*
 * Settles one Greed Chips bet on the server. The stake is taken first, and a draw against a house
 * edge for each game decides the result. A loss resets the streak kept by
 * MammonCasinoUltimateSkill. A win pays one prize and then a partial chip refund. The prize is a
 * random registry item, a magicule or EP boost, or a rare attempt at an Ultimate skill the player
 * lacks. A successful attempt is announced to the server, and a failed one becomes a larger item
 * prize.
 */
package com.github.prinevo.moreskills.casino;

import com.github.manasmods.manascore.api.skills.ManasSkill;
import com.github.manasmods.manascore.api.skills.SkillAPI;
import com.github.manasmods.manascore.api.skills.capability.SkillStorage;
import com.github.manasmods.tensura.ability.SkillUtils;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.capability.ep.TensuraEPCapability;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.prinevo.moreskills.ability.skill.ultimate.MammonCasinoUltimateSkill;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Registry;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class GreedCasinoRewards {

    public enum GameType { SLOTS, ROULETTE, DOUBLE }

    // Hard-ban only unobtainable/admin-only blocks. No other exclusions.
    private static final Set<ResourceLocation> HARD_BANNED = Set.of(
            new ResourceLocation("minecraft", "bedrock"),
            new ResourceLocation("minecraft", "command_block"),
            new ResourceLocation("minecraft", "repeating_command_block"),
            new ResourceLocation("minecraft", "chain_command_block"),
            new ResourceLocation("minecraft", "structure_block"),
            new ResourceLocation("minecraft", "jigsaw"),
            new ResourceLocation("minecraft", "barrier"),
            new ResourceLocation("minecraft", "debug_stick"),
            new ResourceLocation("minecraft", "structure_void"),
            new ResourceLocation("minecraft", "air")
    );

    public static void play(ServerPlayer p, GameType type, int bet) {
        // Zero and negative bets are ignored silently, with no message and no change to the chips.
        if (bet <= 0) return;

        int chips = MammonCasinoUltimateSkill.getChips(p);
        if (chips < bet) {
            p.m_5661_(Component.m_237113_("Not enough Greed Chips.").m_130940_(ChatFormatting.RED), true);
            return;
        }

        // spend
        MammonCasinoUltimateSkill.addChips(p, -bet);

        // Win chance tuned for "house edge"
        final double houseEdge = switch (type) {
            case SLOTS -> 0.60;    // 40% win chance
            case ROULETTE -> 0.54; // 46%
            case DOUBLE -> 0.50;   // 50%
        };

        // The stake is already spent at this point. A loss therefore returns nothing, and a win
        // refunds only the bonus below, not the bet itself.
        boolean win = p.m_217043_().m_188500_() > houseEdge;

        if (!win) {
            // lose: reset streak
            MammonCasinoUltimateSkill.resetStreak(p);
            p.m_5661_(Component.m_237113_("LOSS! -" + bet + " chips.").m_130940_(ChatFormatting.DARK_RED), true);
            return;
        }

        // Reward categories:
        // 70%: random item, 20%: MP boost, 9%: EP boost, 1%: Ultimate Skill jackpot attempt
        double r = p.m_217043_().m_188500_();

        // Every branch tests the same draw r against cumulative bounds. So r = 0.75 passes 0.70
        // and lands in the MP branch, and only r of 0.99 or more reaches the skill attempt.
        if (r < 0.70) {
            giveRandomItem(p, bet);
        } else if (r < 0.90) {
            boostMP(p, bet);
        } else if (r < 0.99) {
            boostEP(p, bet);
        } else {
            // The attempt itself succeeds only 0.4% of the time. A SLOTS win therefore reaches a
            // new skill with odds of 0.40 × 0.01 × 0.004, about 1.6 in 100,000 bets.
            boolean got = givePermanentRandomUltimateSkillYouDontOwn(p);
            if (!got) {
                // No Ultimate Skill granted: fall back to a bigger item prize
                giveRandomItem(p, bet * 3);
            }
        }

        // Bonus chips back on a win
        int bonusBack = (int)Math.max(1, Math.floor(bet * (0.30 + p.m_217043_().m_188500_() * 1.2))); // 30%..150% of the bet
        // For a bet of 10 and a draw of 0.5, the bonus is floor(10 × (0.30 + 0.6)) = 9 chips. The
        // max(1, …) stops a bet of 1 from flooring to a refund of 0.
        MammonCasinoUltimateSkill.addChips(p, bonusBack);

        p.m_5661_(Component.m_237113_("WIN! +" + bonusBack + " chips bonus.").m_130940_(ChatFormatting.GOLD), true);
    }

    private static void giveRandomItem(ServerPlayer p, int bet) {
        List<Item> pool = new ArrayList<>();

        // The pool is rebuilt from the whole item registry on each call, so every registered item
        // outside HARD_BANNED is equally likely.
        for (ResourceLocation id : Registry.f_122827_.m_6566_()) {
            if (id == null) continue;
            if (HARD_BANNED.contains(id)) continue;

            Item it = Registry.f_122827_.m_7745_(id);
            if (it == null) continue;
            pool.add(it);
        }

        if (pool.isEmpty()) return;

        Item it = pool.get(p.m_217043_().m_188503_(pool.size()));
        // The count is bet / 10 clamped to 1..64: a bet of 5 gives 1, a bet of 250 gives 25, and a
        // bet of 1000 gives 64. The jackpot fallback passes bet × 3, which triples the count.
        int count = Math.min(64, Math.max(1, bet / 10)); // scales a little with bet
        ItemStack stack = new ItemStack(it, count);

        String prizeName = stack.m_41786_().getString();
        // The prize name is read before the stack is handed over. A stack the inventory does not
        // take goes to the second call instead.
        if (!p.m_36356_(stack)) p.m_36176_(stack, false);

        p.m_5661_(Component.m_237113_("Prize: " + count + "x " + prizeName)
                .m_130940_(ChatFormatting.AQUA), false);
    }

    private static void boostMP(ServerPlayer p, int bet) {
        // The boost is never below 500 magicules: a bet of 3 gives 360, which is raised to 500,
        // while a bet of 10 gives 1200. sync follows the set so the client gets the new value.
        double add = Math.max(500, bet * 120.0);
        double cur = TensuraPlayerCapability.getMagicule(p);
        TensuraPlayerCapability.setMagicule(p, cur + add);
        TensuraPlayerCapability.sync(p);
        p.m_5661_(Component.m_237113_("Magicules +" + (long)add).m_130940_(ChatFormatting.LIGHT_PURPLE), false);
    }

    private static void boostEP(ServerPlayer p, int bet) {
        double add = Math.max(50, bet * 10.0);
        double ep = TensuraEPCapability.getEP(p);
        TensuraEPCapability.setLivingEP(p, ep + add);
        // The living EP total and the current EP are each raised by the same amount, starting from
        // their own getters. With the floor of 50, a bet of 4 adds 50 and a bet of 10 adds 100.
        TensuraEPCapability.setCurrentLivingEP(p, TensuraEPCapability.getCurrentEP(p) + add);
        TensuraEPCapability.sync(p);
        p.m_5661_(Component.m_237113_("EP +" + (long)add).m_130940_(ChatFormatting.GREEN), false);
    }

    /**
     * Gives a random Tensura ULTIMATE skill you do NOT currently own,
     * as a TensuraSkillInstance tagged with NoMagiculeCost.
     *
     * Probability: 0.4% per call.
     */
    private static boolean givePermanentRandomUltimateSkillYouDontOwn(ServerPlayer p) {
        double chance = 0.004;
        // Returning false sends play to the item fallback at bet × 3.
        if (p.m_217043_().m_188500_() > chance) return false;

        SkillStorage skillStorage = SkillAPI.getSkillsFrom(p);
        if (skillStorage == null) return false;

        List<ManasSkill> ultPool = new ArrayList<>();

        for (ResourceLocation key : SkillAPI.getSkillRegistry().getKeys()) {
            ManasSkill skill = SkillAPI.getSkillRegistry().getValue(key);
            if (skill == null) continue;

            if (!(skill instanceof Skill tensuraSkill)) continue;
            if (tensuraSkill.getType() != Skill.SkillType.ULTIMATE) continue;

            // You don't currently own it
            if (skillStorage.getSkill(skill).isPresent()) continue;

            ultPool.add(skill);
        }

        if (ultPool.isEmpty()) return false;

        ManasSkill pick = ultPool.get(p.m_217043_().m_188503_(ultPool.size()));

        TensuraSkillInstance skillInstance = new TensuraSkillInstance(pick);
        // The tag is set before learnSkill, so the instance that is learned carries
        // NoMagiculeCost.
        skillInstance.getOrCreateTag().m_128379_("NoMagiculeCost", true);
        SkillUtils.learnSkill(p, skillInstance);

        broadcastJackpot(p, pick);
        return true;
    }

    private static void broadcastJackpot(ServerPlayer winner, ManasSkill skill) {
        MinecraftServer server = winner.m_20194_();
        // Without a server the announcement is skipped, but the skill has already been learned.
        if (server == null) return;

        Component msg = Component.m_237113_("JACKPOT! ").m_130940_(ChatFormatting.LIGHT_PURPLE)
                .m_7220_(Component.m_237113_(winner.m_36316_().getName()).m_130940_(ChatFormatting.GOLD))
                .m_7220_(Component.m_237113_(" won an Ultimate Skill: ").m_130940_(ChatFormatting.LIGHT_PURPLE))
                .m_7220_(skill.getName().m_6881_().m_130940_(ChatFormatting.AQUA));

        server.m_6846_().m_240416_(msg, false);
    }

}
