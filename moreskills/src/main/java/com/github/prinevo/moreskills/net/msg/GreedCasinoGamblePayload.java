/*
 * Runs on the server when a player asks to gamble casino chips. handle snaps the requested bet to
 * one of three configured tiers, clamps the game index and deducts the bet. It then draws one roll
 * from 0..9999 and checks it against cumulative bands in a fixed order: loss, ultimate, unique,
 * extra, common or intrinsic, temporary skill, EP and MP. A roll beyond every band falls through
 * to a random registry item. Each outcome grants a skill through giveRandomSkill, raises energy
 * through addEP or addMP, gives an item, or refunds chips when its pool is empty, and every path
 * after the skill-ownership check reports back with a GreedCasinoResultPayload. Chances, amounts
 * and multipliers are read from the shared CONFIG, and the item pool is built on first use and
 * cached in a static field.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.ability.skill.ultimate.MammonCasinoUltimateSkill;
import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;

import dev.architectury.networking.NetworkManager;
import dev.architectury.registry.registries.Registrar;
import dev.architectury.utils.Env;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.data.TensuraSkillTags;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

/**
 * game and bet are decoded exactly as the client sent them; handle limits their range before using
 * them.
 */
public record GreedCasinoGamblePayload(int game, int bet) implements CustomPacketPayload {
    private static final MoreSkillsConfigs.MammonCasino CONFIG = MoreSkillsConfigs.GRAND.mammonCasino;
    /**
     * Stays null until the first item roll, when getRandomItemPool fills it from the item registry
     * and keeps the result for every later call.
     */
    private static List<Item> RANDOM_ITEM_POOL;
    public static final CustomPacketPayload.Type<GreedCasinoGamblePayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "greed_casino_gamble")
    );

    /**
     * Pairs encode with the buffer constructor, so both must read and write the same fields in the
     * same order.
     */
    public static final StreamCodec<FriendlyByteBuf, GreedCasinoGamblePayload> STREAM_CODEC =
            CustomPacketPayload.codec((pkt, buf) -> pkt.encode(buf), GreedCasinoGamblePayload::new);

    /**
     * Reads game and then bet as varints, the order encode writes them.
     */
    public GreedCasinoGamblePayload(FriendlyByteBuf buf) {
        this(buf.readVarInt(), buf.readVarInt());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeVarInt(this.game);
        buf.writeVarInt(this.bet);
    }

    /**
     * Does nothing on the client; the queued body runs later on the server thread, so it can read
     * and change player state.
     */
    public void handle(NetworkManager.PacketContext ctx) {
        if (ctx.getEnvironment() != Env.SERVER) return;
        ctx.queue(() -> {
            ServerPlayer sp = (ServerPlayer) ctx.getPlayer();
            if (sp == null) return;
            if (!MammonCasinoUltimateSkill.hasSkill(sp)) return;

            // Any request maps to a configured tier. For example, with tiers of 10, 50 and 100, a
            // request of 30 becomes 50 and a request of 500 becomes 100.
            int bet = normalizeBet(this.bet);
            int game = Math.max(0, Math.min(2, this.game)); // clamp to the supported games 0..2

            // The balance is checked before anything is taken, so a failed check leaves the chips
            // untouched.
            int chips = MammonCasinoUltimateSkill.getChips(sp);
            if (chips < bet) {
                sendResult(sp, false, "Not enough chips.", 0, 0, "");
                return;
            }
            // Consume chips first
            MammonCasinoUltimateSkill.addChips(sp, -bet);

            // Chances are percentages; scale them to hundredths of a percent to match the 0..9999 roll.
            int loseChance = pct(loseChance(bet));

            // Every band uses the same scale, so a 2.5 percent chance becomes 250 out of 10000.
            int pUlt = pct(ultimateChance(bet));
            int pUnique = pct(uniqueChance(bet));
            int pExtra = pct(extraChance(bet));
            int pCommon = pct(commonChance(bet));
            int pTemp = pct(tempChance(bet));
            int pEP = pct(epChance(bet));
            int pMP = pct(mpChance(bet));

            double gameRewardMult = gameRewardMultiplier(game);
            // c grows band by band, so each band covers the next slice of the roll. With a loss
            // band of 4000 and an ultimate band of 50, a roll of 4020 lands in ultimate. If the
            // bands add up to more than 10000, the later bands can never be reached. Whatever is
            // left below 10000 goes to the item fallback.
            int roll = sp.getRandom().nextInt(10000);
            int c = 0;
            if (roll < (c += loseChance)) {
                sendResult(sp, false, "LOSS", 0, 0, "");
                return;
            }

            if (roll < (c += pUlt)) {
                // The -1 expiry is not used, because the grant is not temporary.
                SkillReward out = giveRandomSkill(sp, Skill.SkillType.ULTIMATE, false, -1L);
                if (out.ok()) sendResult(sp, true, "JACKPOT ULTIMATE", 0, 0, out.name());
                else {
                    // Consolation uses integer division with a floor. Bet 100, divisor 4 and
                    // minimum 10 give a refund of 25. The same bet with divisor 20 gives 10,
                    // because the floor takes over.
                    int refund = Math.max(CONFIG.ultimatePoolFailMinimumRefund.get(), bet / CONFIG.ultimatePoolFailRefundDivisor.get());
                    MammonCasinoUltimateSkill.addChips(sp, refund);
                    sendResult(sp, false, "NO ULTIMATE POOL -> +" + refund + " chips", 0, 0, "");
                }
                return;
            }

            if (roll < (c += pUnique)) {
                SkillReward out = giveRandomSkill(sp, Skill.SkillType.UNIQUE, false, -1L);
                if (out.ok()) sendResult(sp, true, "UNIQUE", 0, 0, out.name());
                else {
                    // The EP amount is scaled by the configured fail multiplier and by the game
                    // multiplier, rounded to a long, and then clamped into int range by capInt.
                    int epAmount = capInt(Math.round(epAmount(bet) * CONFIG.uniquePoolFailEpMultiplier.get() * gameRewardMult));
                    addEP(sp, epAmount);
                    sendResult(sp, true, "EP +" + epAmount, epAmount, 0, "");
                }
                return;
            }

            if (roll < (c += pExtra)) {
                SkillReward out = giveRandomSkill(sp, Skill.SkillType.EXTRA, false, -1L);
                if (out.ok()) sendResult(sp, true, "EXTRA", 0, 0, out.name());
                else {
                    int mpAmount = capInt(Math.round(mpAmount(bet) * CONFIG.extraPoolFailMpMultiplier.get() * gameRewardMult));
                    addMP(sp, mpAmount);
                    sendResult(sp, true, "MP +" + mpAmount, 0, mpAmount, "");
                }
                return;
            }

            if (roll < (c += pCommon)) {
                // A coin flip picks the pool. If the chosen type has nothing left to grant, the
                // other type is not tried, and chips are refunded instead.
                Skill.SkillType t = sp.getRandom().nextBoolean() ? Skill.SkillType.COMMON : Skill.SkillType.INTRINSIC;
                SkillReward out = giveRandomSkill(sp, t, false, -1L);
                if (out.ok()) sendResult(sp, true, t.name(), 0, 0, out.name());
                else {
                    int refund = Math.max(CONFIG.commonPoolFailMinimumRefund.get(), bet / CONFIG.commonPoolFailRefundDivisor.get());
                    MammonCasinoUltimateSkill.addChips(sp, refund);
                    sendResult(sp, false, "NO " + t.name() + " POOL -> +" + refund + " chips", 0, 0, "");
                }
                return;
            }

            if (roll < (c += pTemp)) {
                Skill.SkillType wanted = rollTemporarySkillType(sp);
                // The expiry is an absolute game time, the current tick plus the configured
                // duration, which giveRandomSkill stores on the skill instance.
                long until = sp.level().getGameTime() + CONFIG.temporarySkillDurationTicks.get();
                SkillReward out = giveRandomSkill(sp, wanted, true, until);
                if (out.ok()) sendResult(sp, true, "TEMP " + wanted.name(), 0, 0, out.name());
                else {
                    int refund = Math.max(CONFIG.tempPoolFailMinimumRefund.get(), bet / CONFIG.tempPoolFailRefundDivisor.get());
                    MammonCasinoUltimateSkill.addChips(sp, refund);
                    sendResult(sp, false, "NO TEMP POOL -> +" + refund + " chips", 0, 0, "");
                }
                return;
            }

            if (roll < (c += pEP)) {
                // mul is uniform in [minimum, minimum + extra). A minimum of 0.5 and an extra of
                // 1.0 give a factor between 0.5 and 1.5.
                double mul = CONFIG.epRewardRandomMinimumMultiplier.get()
                        + sp.getRandom().nextDouble() * CONFIG.epRewardRandomExtraMultiplier.get();
                int epAmount = capInt(Math.round(epAmount(bet) * gameRewardMult * mul));
                addEP(sp, epAmount);
                sendResult(sp, true, "EP +" + epAmount, epAmount, 0, "");
                return;
            }

            if (roll < (c += pMP)) {
                double mul = CONFIG.mpRewardRandomMinimumMultiplier.get()
                        + sp.getRandom().nextDouble() * CONFIG.mpRewardRandomExtraMultiplier.get();
                int mpAmount = capInt(Math.round(mpAmount(bet) * gameRewardMult * mul));
                addMP(sp, mpAmount);
                sendResult(sp, true, "MP +" + mpAmount, 0, mpAmount, "");
                return;
            }

            // fallback: random item reward (pool-based roll)
            ItemStack stack = rollRandomItem(sp, bet, game);
            // An empty stack means the item pool was empty or the chosen item produced no stack.
            if (stack.isEmpty()) {
                // Refund size depends on the bet tier and the game, and is always at least 1.
                int refund = itemChipRefund(bet, game);
                MammonCasinoUltimateSkill.addChips(sp, refund);
                sendResult(sp, true, "NO ITEM POOL -> +" + refund + " chips", 0, 0, "");
                return;
            }
            giveItem(sp, stack);
            sendResult(sp, true, "ITEM " + stack.getHoverName().getString() + " x" + stack.getCount(), 0, 0, "");
        });
    }

    @Override
    public @NotNull CustomPacketPayload.Type<GreedCasinoGamblePayload> type() {
        return TYPE;
    }

    /**
     * The chip count is read when the result is sent, so the client sees the balance after the
     * deduction and any refund. A null skill name is sent as an empty string.
     */
    private static void sendResult(ServerPlayer sp, boolean ok, String title, int epGain, int mpGain, String skillName) {
        NetworkManager.sendToPlayer(sp, new GreedCasinoResultPayload(
                ok, title, MammonCasinoUltimateSkill.getChips(sp), epGain, mpGain, skillName == null ? "" : skillName
        ));
    }

    /**
     * Any value up to smallBet, including zero and negatives, becomes smallBet. Anything above
     * mediumBet becomes largeBet. This relies on the configured tiers being in ascending order.
     */
    private static int normalizeBet(int bet) {
        int s = CONFIG.smallBet.get();
        int m = CONFIG.mediumBet.get();
        int l = CONFIG.largeBet.get();
        if (bet <= s) return s;
        if (bet <= m) return m;
        return l;
    }

    /**
     * Turns a percentage into hundredths of a percent, rounding half up, so 12.345 becomes 1235.
     * Values below 0 become 0 and values above 100 percent become 10000.
     */
    private static int pct(double fraction) {
        return Math.max(0, Math.min(10000, (int) Math.round(fraction * 100.0)));
    }

    /**
     * Tier lookups compare against the configured bet sizes. A bet matching neither small nor
     * medium counts as large. If two tiers share the same size, the earlier check wins.
     */
    private static boolean isSmall(int bet) { return bet == CONFIG.smallBet.get(); }
    private static boolean isMedium(int bet) { return bet == CONFIG.mediumBet.get(); }

    /**
     * Each chance and amount lookup below follows this same small, medium, otherwise large
     * pattern.
     */
    private static double loseChance(int bet) {
        if (isSmall(bet)) return CONFIG.smallLoseChance.get();
        if (isMedium(bet)) return CONFIG.mediumLoseChance.get();
        return CONFIG.largeLoseChance.get();
    }
    private static double ultimateChance(int bet) {
        if (isSmall(bet)) return CONFIG.smallUltimateChance.get();
        if (isMedium(bet)) return CONFIG.mediumUltimateChance.get();
        return CONFIG.largeUltimateChance.get();
    }
    private static double uniqueChance(int bet) {
        if (isSmall(bet)) return CONFIG.smallUniqueChance.get();
        if (isMedium(bet)) return CONFIG.mediumUniqueChance.get();
        return CONFIG.largeUniqueChance.get();
    }
    private static double extraChance(int bet) {
        if (isSmall(bet)) return CONFIG.smallExtraChance.get();
        if (isMedium(bet)) return CONFIG.mediumExtraChance.get();
        return CONFIG.largeExtraChance.get();
    }
    private static double commonChance(int bet) {
        if (isSmall(bet)) return CONFIG.smallCommonChance.get();
        if (isMedium(bet)) return CONFIG.mediumCommonChance.get();
        return CONFIG.largeCommonChance.get();
    }
    private static double tempChance(int bet) {
        if (isSmall(bet)) return CONFIG.smallTempChance.get();
        if (isMedium(bet)) return CONFIG.mediumTempChance.get();
        return CONFIG.largeTempChance.get();
    }
    private static double epChance(int bet) {
        if (isSmall(bet)) return CONFIG.smallEpChance.get();
        if (isMedium(bet)) return CONFIG.mediumEpChance.get();
        return CONFIG.largeEpChance.get();
    }
    private static double mpChance(int bet) {
        if (isSmall(bet)) return CONFIG.smallMpChance.get();
        if (isMedium(bet)) return CONFIG.mediumMpChance.get();
        return CONFIG.largeMpChance.get();
    }

    private static int epAmount(int bet) {
        if (isSmall(bet)) return CONFIG.smallEpAmount.get();
        if (isMedium(bet)) return CONFIG.mediumEpAmount.get();
        return CONFIG.largeEpAmount.get();
    }
    private static int mpAmount(int bet) {
        if (isSmall(bet)) return CONFIG.smallMpAmount.get();
        if (isMedium(bet)) return CONFIG.mediumMpAmount.get();
        return CONFIG.largeMpAmount.get();
    }
    /**
     * Game 0, and any index other than 1 or 2, uses the game 0 multiplier.
     */
    private static double gameRewardMultiplier(int game) {
        // Each selected game has its own multiplier for EP/MP rewards.
        if (game == 1) return CONFIG.game1RewardMultiplier.get();
        if (game == 2) return CONFIG.game2RewardMultiplier.get();
        return CONFIG.game0RewardMultiplier.get();
    }
    /**
     * Starts from the tier base and scales it for games 1 and 2. A base of 5 with a 1.5 multiplier
     * rounds 7.5 up to 8. The result is at least 1.
     */
    private static int itemChipRefund(int bet, int game) {
        int base;
        if (isSmall(bet)) base = CONFIG.smallItemChipRefund.get();
        else if (isMedium(bet)) base = CONFIG.mediumItemChipRefund.get();
        else base = CONFIG.largeItemChipRefund.get();
        if (game == 2) base = (int) Math.round(base * CONFIG.game2ItemRefundMultiplier.get());
        else if (game == 1) base = (int) Math.round(base * CONFIG.game1ItemRefundMultiplier.get());
        return Math.max(1, base);
    }
    /**
     * Picks one item uniformly from the cached pool and sets its count within that item's stack
     * limit.
     */
    private static ItemStack rollRandomItem(ServerPlayer sp, int bet, int game) {
        List<Item> pool = getRandomItemPool();
        if (pool.isEmpty()) return ItemStack.EMPTY;
        Item item = pool.get(sp.getRandom().nextInt(pool.size()));
        ItemStack stack = new ItemStack(item);
        if (stack.isEmpty()) return ItemStack.EMPTY;
        int maxStack = Math.max(1, stack.getMaxStackSize());
        int amount = randomItemAmount(sp, bet, game, maxStack);
        stack.setCount(amount);
        return stack;
    }
    /**
     * Builds the pool only once, keeping every registered item whose default stack is not empty,
     * so air is left out. It relies on being called from the server thread that handle queues
     * onto.
     */
    private static List<Item> getRandomItemPool() {
        if (RANDOM_ITEM_POOL != null) return RANDOM_ITEM_POOL;
        List<Item> list = new ArrayList<>();
        for (Item item : BuiltInRegistries.ITEM) {
            ItemStack probe = new ItemStack(item);
            if (probe.isEmpty()) continue;
            list.add(item);
        }
        RANDOM_ITEM_POOL = list;
        return RANDOM_ITEM_POOL;
    }
    /**
     * The base amount is 1 for small, 1 to 3 for medium and 2 to 8 for large. Game 1 scales it by
     * 1.25 and game 2 by 1.5, then it is clamped to between 1 and the item's stack limit. A large
     * roll of 8 in game 2 becomes 12, while an item that stacks to 1 stays at 1.
     */
    private static int randomItemAmount(ServerPlayer sp, int bet, int game, int maxStack) {
        int amount;
        if (isSmall(bet)) {
            amount = 1;
        } else if (isMedium(bet)) {
            amount = 1 + sp.getRandom().nextInt(3);
        } else {
            amount = 2 + sp.getRandom().nextInt(7);
        }
        // Bigger casino tiers increase item haul while still respecting item stack caps.
        if (game == 1) {
            amount = (int) Math.round(amount * 1.25);
        } else if (game == 2) {
            amount = (int) Math.round(amount * 1.50);
        }
        return Math.max(1, Math.min(maxStack, amount));
    }
    /**
     * Hands over a copy of the stack. Whatever the inventory cannot take is left in that copy and
     * dropped at the player.
     */
    private static void giveItem(ServerPlayer sp, ItemStack stack) {
        if (stack.isEmpty()) return;
        ItemStack copy = stack.copy();
        if (!sp.getInventory().add(copy)) sp.drop(copy, false);
    }

    /**
     * Weighted pick. With weights of 6, 3 and 1, picks 0 to 5 give common, 6 to 8 give extra, and
     * 9 gives unique. The total is kept at least 1 so nextInt stays valid when every weight is
     * zero, and in that case the result is unique.
     */
    private static Skill.SkillType rollTemporarySkillType(ServerPlayer sp) {
        int wCommon = CONFIG.tempCommonWeight.get();
        int wExtra = CONFIG.tempExtraWeight.get();
        int wUnique = CONFIG.tempUniqueWeight.get();
        int total = Math.max(1, wCommon + wExtra + wUnique);
        int pick = sp.getRandom().nextInt(total);
        if (pick < wCommon) return Skill.SkillType.COMMON;
        if (pick < wCommon + wExtra) return Skill.SkillType.EXTRA;
        return Skill.SkillType.UNIQUE;
    }

    /**
     * Clamps a rounded long into 0..Integer.MAX_VALUE, so negative products give 0 and huge ones
     * saturate.
     */
    private static int capInt(long value) {
        if (value < 0L) return 0;
        if (value > Integer.MAX_VALUE) return Integer.MAX_VALUE;
        return (int) value;
    }

    /**
     * Splits the gain in half. With 1000, max EP is raised by 500, and aura and magicule each rise
     * by 500. Each is capped at its current maximum, and then the existence storage is marked
     * changed.
     */
    private static void addEP(ServerPlayer sp, int totalEpGain) {
        double each = totalEpGain / 2.0;
        EnergyHelper.increaseMaxEP(sp, each);

        IExistence ex = TensuraStorages.getExistenceFrom(sp);
        ex.setAura(Math.min(EnergyHelper.getMaxAura(sp), ex.getAura() + each));
        ex.setMagicule(Math.min(EnergyHelper.getMaxMagicule(sp), ex.getMagicule() + each));
        ex.markDirty();
    }

    /**
     * Raises the base max magicule by the full amount, then fills current magicule by the same
     * amount, capped at the resulting maximum.
     */
    private static void addMP(ServerPlayer sp, int amount) {
        double newBase = EnergyHelper.getBaseMaxMagicule(sp) + amount;
        EnergyHelper.setMaxMagicule(sp, newBase);

        IExistence ex = TensuraStorages.getExistenceFrom(sp);
        ex.setMagicule(Math.min(EnergyHelper.getMaxMagicule(sp), ex.getMagicule() + amount));
        ex.markDirty();
    }

    /**
     * ok is false, with an empty name, whenever no skill was granted. Callers then pay their
     * consolation instead.
     */
    private record SkillReward(boolean ok, String name) {}

    /**
     * Collects every registered skill of the requested type that the player does not already have.
     * It leaves out the casino skill itself and anything tagged NO_PLUNDERING, and picks one
     * uniformly. Plunder listeners may then cancel the grant or swap in another skill. The final
     * skill is learned with a no-magicule-cost tag and, for temporary grants, a removal time and
     * expiry tags.
     */
    private static SkillReward giveRandomSkill(ServerPlayer sp, Skill.SkillType type, boolean temporary, long untilGameTime) {
        Skills container = SkillAPI.getSkillsFrom(sp);
        List<ManasSkill> pool = new ArrayList<>();
        Registrar<ManasSkill> registrar = SkillAPI.getSkillRegistry();

        // Skip owned skills, the casino skill itself and skills tagged as not plunderable
        ManasSkill exclude = registrar.get(MammonCasinoUltimateSkill.ID);
        for (Map.Entry<ResourceKey<ManasSkill>, ManasSkill> entry : registrar.entrySet()) {
            ManasSkill s = entry.getValue();
            if (!(s instanceof Skill ts)) continue;

            if (ts.getType() != type) continue;
            if (container.getSkill(s).isPresent()) continue;
            if (s == exclude) continue;
            if (registrar.delegate(s.getRegistryName()).is(TensuraSkillTags.NO_PLUNDERING)) continue;

            pool.add(s);
        }

        if (pool.isEmpty()) return new SkillReward(false, "");

        ManasSkill chosen = pool.get(sp.getRandom().nextInt(pool.size()));

        // Let plunder event listeners cancel or replace the chosen skill
        Changeable<ManasSkill> changeable = Changeable.of(chosen);
        TensuraSkillEvents.SkillPlunderEvent evt = TensuraSkillEvents.SKILL_PLUNDER.invoker();
        // The event is invoked with null as its first argument. A false result cancels the grant.
        if (evt.plunder(null, sp, false, changeable).isFalse()) {
            return new SkillReward(false, "");
        }

        ManasSkill target = changeable.get();
        if (target == null) return new SkillReward(false, "");
        // A listener may swap in a skill the player already owns, so ownership is checked again
        // here.
        if (container.getSkill(target).isPresent()) return new SkillReward(false, "");

        TensuraSkillInstance inst = new TensuraSkillInstance(target);

        // Mark the granted skill as free of magicule cost
        inst.getOrCreateTag().putBoolean("NoMagiculeCost", true);

        if (temporary) {
            // Game time is a long, but the remove time is an int, so it is clamped at
            // Integer.MAX_VALUE. The full value is also kept in the tms_temp_until tag.
            inst.setRemoveTime((int) Math.min(Integer.MAX_VALUE, untilGameTime));
            inst.getOrCreateTag().putBoolean("tms_temp", true);
            inst.getOrCreateTag().putLong("tms_temp_until", untilGameTime);
        }

        // If learning fails, the bet has already been spent, and the caller's fallback reward or
        // refund applies.
        if (!SkillHelper.learnSkill(sp, inst, inst.getRemoveTime())) {
            return new SkillReward(false, "");
        }

        container.markDirty();
        return new SkillReward(true, target.getName().getString());
    }
}
