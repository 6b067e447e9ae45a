/*
 * Takes a client's casino gamble request, made of a game index and a bet, and settles it on the
 * server. The handler normalizes both values, checks the sender's chips through
 * MammonCasinoUltimateSkill and deducts them. It then turns per-bet percentage tables into weights
 * on a 10000 scale and walks them cumulatively to pick one outcome. The outcome is a loss, a skill
 * of some type from giveRandomSkill, EP or MP added through the Tensura capabilities, or random
 * items from giveRandomItemStack; a skill outcome falls back to EP, MP or items when no unlearned
 * skill of that type is left. Every path past the sender guards sends exactly one
 * GreedCasinoResultS2C to the sender, and a granted ultimate is also broadcast to all players.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.manasmods.manascore.api.skills.ManasSkill;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.api.skills.SkillAPI;
import com.github.manasmods.manascore.api.skills.capability.SkillStorage;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.capability.ep.ITensuraEPCapability;
import com.github.manasmods.tensura.capability.ep.TensuraEPCapability;
import com.github.manasmods.tensura.capability.race.ITensuraPlayerCapability;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.prinevo.moreskills.ability.skill.ultimate.MammonCasinoUltimateSkill;
import com.github.prinevo.moreskills.net.CharaPackets;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Holds the raw values exactly as sent by the client; all checking happens in handle on the
 * server.
 */
public class GreedCasinoGambleC2S {

    public final int game; // 0..2, clamped on the server
    public final int bet;  // normalized to 50/250/1000 on the server

    public GreedCasinoGambleC2S(int game, int bet) {
        this.game = game;
        this.bet = bet;
    }

    /**
     * Writes game and then bet with the same call; decode must read them back in this order.
     */
    public static void encode(GreedCasinoGambleC2S msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.game);
        buf.m_130130_(msg.bet);
    }

    /**
     * Java evaluates constructor arguments left to right, so the first read fills game and the
     * second fills bet, which matches encode.
     */
    public static GreedCasinoGambleC2S decode(FriendlyByteBuf buf) {
        return new GreedCasinoGambleC2S(buf.m_130242_(), buf.m_130242_());
    }

    /**
     * The sender is captured before the work is queued, while the null check runs inside the
     * queued task; the packet is marked handled right after queuing, before that task has run.
     */
    public static void handle(GreedCasinoGambleC2S msg, Supplier<NetworkEvent.Context> ctx) {
        var sender = ctx.get().getSender();

        ctx.get().enqueueWork(() -> {
            if (sender == null) return;
            if (sender.f_19853_.f_46443_) return; // client side guard

            // Any bet is snapped to one of three tiers, so the tables below only need those three
            // values; for example 100 becomes 250 and a negative bet becomes 50.
            int verifiedBet = normalizeBet(msg.bet);
            int game = clamp(msg.game, 0, 2);

            // Chips are checked before anything is deducted, so a refused bet costs nothing and
            // reports ok=false with the unchanged count. After this check the bet is deducted
            // before the roll, so every later result reports chips after the cost.
            int chips = MammonCasinoUltimateSkill.getChips(sender);
            if (chips < verifiedBet) {
                CharaPackets.sendToPlayer(sender, new GreedCasinoResultS2C(
                        false, "Not enough chips.", MammonCasinoUltimateSkill.getChips(sender), 0, 0, "", ""
                ));
                return;
            }

            // cost
            MammonCasinoUltimateSkill.addChips(sender, -verifiedBet);

            // reward multiplier per game
            double gameMult = (game == 2) ? 1.2 : (game == 1) ? 1.1 : 1.0;

            // ---- Chances ----
            double ultPct = ultChancePct(verifiedBet);
            double uniqPct = uniqueChancePct(verifiedBet);
            double extraPct = extraChancePct(verifiedBet);
            double epPct = epChancePct(verifiedBet);
            double mpPct = mpChancePct(verifiedBet);
            double losePct = loseChancePct(verifiedBet);

            double comPct = commonSkillChancePct(verifiedBet);
            double tmpPct = tempSkillChancePct(verifiedBet);

            // convert % to weights (10000 scale)
            int wLose = pctToRange(losePct);
            // Each percentage becomes a weight in hundredths of a percent, so 0.01% gives 1 and
            // 17% gives 1700.
            int wUlt = pctToRange(ultPct);
            int wUniq = pctToRange(uniqPct);
            int wExtra = pctToRange(extraPct);
            int wEP = pctToRange(epPct);
            int wMP = pctToRange(mpPct);
            int wCom = pctToRange(comPct);
            int wTmp = pctToRange(tmpPct);

            // normalize if >10000
            int sum = wLose + wUlt + wUniq + wExtra + wEP + wMP + wCom + wTmp;
            // This only runs if the summed weights pass 10000. The excess is taken from extra,
            // then common, temp, EP, MP, unique, ultimate and lastly lose, each reduced no lower
            // than zero before moving on to the next.
            if (sum > 10000) {
                // shrink extra outcomes first
                int over = sum - 10000;
                int take = Math.min(over, wExtra);
                wExtra -= take;
                over -= take;
                take = Math.min(over, wCom);
                wCom -= take;
                over -= take;
                take = Math.min(over, wTmp);
                wTmp -= take;
                over -= take;
                take = Math.min(over, wEP);
                wEP -= take;
                over -= take;
                take = Math.min(over, wMP);
                wMP -= take;
                over -= take;
                take = Math.min(over, wUniq);
                wUniq -= take;
                over -= take;
                take = Math.min(over, wUlt);
                wUlt -= take;
                over -= take;
                take = Math.min(over, wLose);
                wLose -= take;
            }

            // remaining goes to items
            int wItem = Math.max(0, 10000 - (wLose + wUlt + wUniq + wExtra + wEP + wMP + wCom + wTmp));

            // r is compared against running totals of the weights in the order lose, ultimate,
            // unique, extra, EP, MP, common, temp, and the item branch takes whatever is left. At
            // bet 50 the bounds are 600, 601, 611, 1411, 3411, 4911, 6711 and 7711, so an r of
            // 7711 or more reaches items. At bets 250 and 1000 the totals are 8504 and 9110.
            int r = sender.m_217043_().m_188503_(10000);
            int acc = 0;

            // 1) LOSE
            acc += wLose;
            // A loss gives nothing back, because the bet is already gone.
            if (r < acc) {
                CharaPackets.sendToPlayer(sender, new GreedCasinoResultS2C(
                        true, "LOSE", MammonCasinoUltimateSkill.getChips(sender), 0, 0, "", ""
                ));
                return;
            }

            // 2) ULTIMATE
            acc += wUlt;
            if (r < acc) {
                SkillReward skill = giveRandomSkill(sender, Skill.SkillType.ULTIMATE, false, 0);
                // When no unlearned ultimate exists, the player gets three times the tier's item
                // count instead, for example 60 items at bet 1000, and nothing is broadcast.
                if (!skill.ok) {
                    // fallback: give tons of items
                    int n = itemsFromBet(verifiedBet) * 3; // "fail jackpot"
                    String itemName = giveRandomItemStack(sender, n);
                    CharaPackets.sendToPlayer(sender, new GreedCasinoResultS2C(
                            true, "JACKPOT FAIL -> " + n + "x " + itemName, MammonCasinoUltimateSkill.getChips(sender), 0, 0, "", ""
                    ));
                } else {
                    // broadcast
                    CharaPackets.sendToAll(new GreedCasinoBroadcastS2C(
                            "§6§lJACKPOT! §e" + sender.m_36316_().getName() + " won an Ultimate: §f" + skill.name
                    ));
                    // Only a granted ultimate is announced to all players; the sender still gets
                    // its own result carrying the skill id and name.
                    CharaPackets.sendToPlayer(sender, new GreedCasinoResultS2C(
                            true, "JACKPOT ULTIMATE", MammonCasinoUltimateSkill.getChips(sender), 0, 0, skill.id, skill.name
                    ));
                }
                return;
            }

            // 3) UNIQUE
            acc += wUniq;
            if (r < acc) {
                SkillReward skill = giveRandomSkill(sender, Skill.SkillType.UNIQUE, false, 0);
                if (skill.ok) {
                    CharaPackets.sendToPlayer(sender, new GreedCasinoResultS2C(
                            true, "UNIQUE SKILL", MammonCasinoUltimateSkill.getChips(sender), 0, 0, skill.id, skill.name
                    ));
                } else {
                    // fallback: EP
                    int ep = (int) Math.min(2147483647L, Math.round(epFromBet(verifiedBet) * 0.75 * gameMult));
                    addEP(sender, ep);
                    CharaPackets.sendToPlayer(sender, new GreedCasinoResultS2C(
                            true, "NO UNIQUE -> EP +" + ep, MammonCasinoUltimateSkill.getChips(sender), ep, 0, "", ""
                    ));
                }
                return;
            }

            // 4) EXTRA
            acc += wExtra;
            if (r < acc) {
                SkillReward skill = giveRandomSkill(sender, Skill.SkillType.EXTRA, false, 0);
                if (skill.ok) {
                    CharaPackets.sendToPlayer(sender, new GreedCasinoResultS2C(
                            true, "EXTRA SKILL", MammonCasinoUltimateSkill.getChips(sender), 0, 0, skill.id, skill.name
                    ));
                } else {
                    // fallback: MP
                    int mp = (int) Math.min(2147483647L, Math.round(mpFromBet(verifiedBet) * 0.65 * gameMult));
                    addMP(sender, mp);
                    CharaPackets.sendToPlayer(sender, new GreedCasinoResultS2C(
                            true, "NO EXTRA -> MP +" + mp, MammonCasinoUltimateSkill.getChips(sender), 0, mp, "", ""
                    ));
                }
                return;
            }

            // 5) EP
            acc += wEP;
            if (r < acc) {
                // The amount is the tier base times the game multiplier times (0.85 plus 0.55 of a
                // second draw). The full long goes to addEP, while the packet gets a copy clamped
                // to int.
                long ep = Math.round(epFromBet(verifiedBet) * gameMult * (0.85 + sender.m_217043_().m_188500_() * 0.55));
                addEP(sender, ep);
                CharaPackets.sendToPlayer(sender, new GreedCasinoResultS2C(
                        true, "EP +" + ep, MammonCasinoUltimateSkill.getChips(sender), (int) Math.min(2147483647L, ep), 0, "", ""
                ));
                return;
            }

            // 6) MP
            acc += wMP;
            if (r < acc) {
                // Same formula as the EP branch, but using the MP table.
                long mp = Math.round(mpFromBet(verifiedBet) * gameMult * (0.85 + sender.m_217043_().m_188500_() * 0.55));
                addMP(sender, mp);
                CharaPackets.sendToPlayer(sender, new GreedCasinoResultS2C(
                        true, "MP +" + mp, MammonCasinoUltimateSkill.getChips(sender), 0, (int) Math.min(2147483647L, mp), "", ""
                ));
                return;
            }

            // 7) COMMON / INTRINSIC
            acc += wCom;
            if (r < acc) {
                // A draw picks COMMON or INTRINSIC. If the picked type has nothing left to learn,
                // the other type is not tried and items are given instead.
                Skill.SkillType want = (sender.m_217043_().m_188499_()) ? Skill.SkillType.COMMON : Skill.SkillType.INTRINSIC;
                SkillReward skill = giveRandomSkill(sender, want, false, 0);
                if (skill.ok) {
                    CharaPackets.sendToPlayer(sender, new GreedCasinoResultS2C(
                            true, want.name() + " SKILL", MammonCasinoUltimateSkill.getChips(sender), 0, 0, skill.id, skill.name
                    ));
                } else {
                    // fallback items
                    int n = Math.max(1, itemsFromBet(verifiedBet));
                    String itemName = giveRandomItemStack(sender, n);
                    CharaPackets.sendToPlayer(sender, new GreedCasinoResultS2C(
                            true, "NO SKILL -> " + n + "x " + itemName, MammonCasinoUltimateSkill.getChips(sender), 0, 0, "", ""
                    ));
                }
                return;
            }

            // 8) TEMP (timed) random common/extra/unique
            acc += wTmp;
            if (r < acc) {
                // An x below 52 gives COMMON, 52 to 81 gives EXTRA, and anything higher gives
                // UNIQUE.
                int x = sender.m_217043_().m_188503_(100);
                Skill.SkillType roll;
                if (x < 52) {
                    roll = Skill.SkillType.COMMON;
                } else if (x < 82) {
                    roll = Skill.SkillType.EXTRA;
                } else {
                    roll = Skill.SkillType.UNIQUE;
                }

                // The expiry is an absolute value: the current value of m_46467_ plus 72000 (20 ×
                // 60 × 60). giveRandomSkill writes it into the granted skill's tag.
                long expire = sender.f_19853_.m_46467_() + (20L * 60L * 60L); // 1 hour
                SkillReward skill = giveRandomSkill(sender, roll, true, expire);
                if (skill.ok) {
                    CharaPackets.sendToPlayer(sender, new GreedCasinoResultS2C(
                            true, "TIMED " + roll.name() + " (1h)", MammonCasinoUltimateSkill.getChips(sender), 0, 0, skill.id, skill.name
                    ));
                } else {
                    int n = Math.max(1, itemsFromBet(verifiedBet));
                    String itemName = giveRandomItemStack(sender, n);
                    CharaPackets.sendToPlayer(sender, new GreedCasinoResultS2C(
                            true, "NO TIMED -> " + n + "x " + itemName, MammonCasinoUltimateSkill.getChips(sender), 0, 0, "", ""
                    ));
                }
                return;
            }

            // 9) ITEMS fallback (big)
            int n = Math.max(1, itemsFromBet(verifiedBet));
            // bigger multiplier chance
            if (game == 2 && sender.m_217043_().m_188503_(100) < 18) n *= 2;
            // Game 1 may raise the count by half, rounded, so 5 becomes 8 at bet 250 and 1 becomes
            // 2 at bet 50; game 2, on the line above, may double it instead.
            if (game == 1 && sender.m_217043_().m_188503_(100) < 12) n = (int) Math.max(1, Math.round(n * 1.5));

            // if wItem is 0 due to normalization, we still give items (its the default)
            if (wItem <= 0) {
                String itemName = giveRandomItemStack(sender, n);
                CharaPackets.sendToPlayer(sender, new GreedCasinoResultS2C(
                        true, "ITEM STACK " + n + "x " + itemName, MammonCasinoUltimateSkill.getChips(sender), 0, 0, "", ""
                ));
                return;
            }

            String itemName = giveRandomItemStack(sender, n);
            CharaPackets.sendToPlayer(sender, new GreedCasinoResultS2C(
                    true, "ITEM STACK " + n + "x " + itemName, MammonCasinoUltimateSkill.getChips(sender), 0, 0, "", ""
            ));
        });

        ctx.get().setPacketHandled(true);
    }

    // ---------------- helpers ----------------

    private static int normalizeBet(int bet) {
        // Maps a bet to the smallest tier at or above it, capped at 1000: 50 and below gives 50,
        // 51 to 250 gives 250, and anything larger gives 1000.
        if (bet <= 50) return 50;
        if (bet <= 250) return 250;
        return 1000;
    }

    /**
     * Pins v into the range lo..hi; for example a game of 7 becomes 2 and -1 becomes 0.
     */
    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /**
     * Zero or negative percentages give weight 0. Other values are multiplied by 100, rounded and
     * capped at 10000, so 0.04 gives 4.
     */
    private static int pctToRange(double pct) {
        if (pct <= 0) return 0;
        double scaled = (pct / 100.0) * 10000.0;
        int out = (int) Math.round(scaled);
        return Math.max(0, Math.min(10000, out));
    }

    // Chance curves
    private static double ultChancePct(int bet) {
        // Each curve returns a percentage for the normalized bets; any bet other than 50 or 250
        // gets the 1000-tier value.
        if (bet == 50) return 0.01;
        if (bet == 250) return 0.04;
        return 0.10;
    }

    private static double uniqueChancePct(int bet) {
        if (bet == 50) return 0.10;
        if (bet == 250) return 0.50;
        return 1.00;
    }

    private static double extraChancePct(int bet) {
        if (bet == 50) return 8.0;
        if (bet == 250) return 12.0;
        return 17.0;
    }

    private static double epChancePct(int bet) {
        if (bet == 50) return 20.0;
        if (bet == 250) return 24.0;
        return 26.0;
    }

    private static double mpChancePct(int bet) {
        if (bet == 50) return 15.0;
        if (bet == 250) return 18.0;
        return 20.0;
    }

    private static double loseChancePct(int bet) {
        // always lowish
        if (bet == 50) return 6.0;
        if (bet == 250) return 5.5;
        return 5.0;
    }

    private static double commonSkillChancePct(int bet) {
        if (bet == 50) return 18.0;
        if (bet == 250) return 16.0;
        return 14.0;
    }

    private static double tempSkillChancePct(int bet) {
        if (bet == 50) return 10.0;
        if (bet == 250) return 9.0;
        return 8.0;
    }

    // Rewards from bet
    private static int itemsFromBet(int bet) {
        // Base item counts per tier; callers multiply by 3 for a failed ultimate or apply the game
        // bonuses.
        if (bet == 50) return 1;
        if (bet == 250) return 5;
        return 20; // fallback item stacks
    }

    /**
     * Base EP per tier, before any multipliers are applied; mpFromBet returns exactly double this
     * at each tier.
     */
    private static long epFromBet(int bet) {
        if (bet == 50) return 25_000L;
        if (bet == 250) return 150_000L;
        return 600_000L;
    }

    private static long mpFromBet(int bet) {
        if (bet == 50) return 50_000L;
        if (bet == 250) return 300_000L;
        return 1_200_000L;
    }

    /**
     * Raises the stored EP read through getEP and the current EP by the same amount, so the
     * current value keeps its gap to the stored one; sync is called even when the capability is
     * absent.
     */
    private static void addEP(ServerPlayer sp, long add) {
        TensuraEPCapability.getFrom(sp).ifPresent(cap -> {
            double maxEp = cap.getEP();
            double cur = cap.getCurrentEP();
            cap.setEP(sp, maxEp + add, false);
            cap.setCurrentEP(sp, cur + add);
        });
        TensuraEPCapability.sync(sp);
    }

    /**
     * Mirrors addEP for magicules: the base and current values rise together, then the player
     * capability is synced.
     */
    private static void addMP(ServerPlayer sp, long add) {
        TensuraPlayerCapability.getFrom(sp).ifPresent(cap -> {
            double base = cap.getBaseMagicule();
            double cur = cap.getMagicule();
            cap.setBaseMagicule(base + add, sp, true);
            cap.setMagicule(cur + add);
        });
        TensuraPlayerCapability.sync(sp);
    }

    /**
     * Result of giveRandomSkill; on failure ok is false and id and name are empty strings, which
     * callers forward into the result packet.
     */
    private record SkillReward(boolean ok, String id, String name) {
    }

    /**
     * Returns a failure when the player has no skill storage or every registered skill of the
     * requested type is already learned. Otherwise it grants one randomly chosen unlearned skill,
     * tagged so that it costs no magicules.
     */
    private static SkillReward giveRandomSkill(ServerPlayer sender, Skill.SkillType type, boolean temp, long expiryGameTime) {
        SkillStorage storage = SkillAPI.getSkillsFrom(sender);
        if (storage == null) return new SkillReward(false, "", "");

        // already learned?
        Set<ManasSkill> learned = storage.getLearnedSkills().stream()
                .map(ManasSkillInstance::getSkill)
                .collect(Collectors.toSet());

        // build list of candidates
        List<ManasSkill> candidates = new ArrayList<>();
        // Candidates are registry entries that are Tensura Skill instances of exactly the
        // requested type and are not in the learned set.
        for (ResourceLocation id : SkillAPI.getSkillRegistry().getKeys()) {
            ManasSkill s = SkillAPI.getSkillRegistry().getValue(id);
            if (!(s instanceof Skill ts)) continue;
            if (ts.getType() != type) continue;
            if (learned.contains(s)) continue;
            candidates.add(s);
        }
        if (candidates.isEmpty()) return new SkillReward(false, "", "");

        ManasSkill pick = candidates.get(sender.m_217043_().m_188503_(candidates.size()));

        // create instance
        var inst = new TensuraSkillInstance(pick);

        // casino skills should not consume magicule
        inst.getOrCreateTag().m_128379_("NoMagiculeCost", true);

        // mark as temporary with its expiry game time
        if (temp) {
            // Temporary grants also carry tms_temp and tms_temp_until, which holds the absolute
            // expiry passed in by the caller.
            inst.getOrCreateTag().m_128379_("tms_temp", true);
            inst.getOrCreateTag().m_128356_("tms_temp_until", expiryGameTime);
        }

        storage.learnSkill(inst);

        // The id falls back to an empty string if the registry has no key for the picked skill.
        ResourceLocation rid = SkillAPI.getSkillRegistry().getKey(pick);
        String id = rid != null ? rid.toString() : "";
        String name = pick.getName().getString();

        sender.m_5661_(Component.m_237113_("Casino granted: " + name).m_130940_(ChatFormatting.GOLD), false);
        return new SkillReward(true, id, name);
    }

    /**
     * Picks one random registered item other than null or Items.f_41852_ and gives totalItems of
     * it, split into stacks no larger than the limit read from m_41741_. Returns the item's
     * display name, or "???" when no item qualifies.
     */
    private static String giveRandomItemStack(ServerPlayer sender, int totalItems) {
        // pick random registered item
        List<Item> items = ForgeRegistries.ITEMS.getValues().stream()
                .filter(it -> it != null && it != Items.f_41852_) // skip air
                .toList();

        if (items.isEmpty()) return "???";

        Item item = items.get(sender.m_217043_().m_188503_(items.size()));

        // respect stack size
        int maxStack = Math.max(1, new ItemStack(item, 1).m_41741_());
        // A count of zero or less still gives one item. For example, 60 items with a limit of 16
        // are handed out as stacks of 16, 16, 16 and 12.
        int left = Math.max(1, totalItems);

        String display = new ItemStack(item, 1).m_41786_().getString();

        while (left > 0) {
            int give = Math.min(maxStack, left);
            ItemStack stack = new ItemStack(item, give);

            // When m_36356_ returns false, the same stack is passed to m_36176_ instead.
            if (!sender.m_36356_(stack)) {
                sender.m_36176_(stack, false);
            }
            left -= give;
        }

        return display;
    }
}
