/*
 * Runs a spreading block infection anchored on a single Heart block, with its state kept in the
 * server-wide NetherveilSavedData. A controller places the Heart with this skill. From then on the
 * Forge server tick grows the infection on a cooldown, while the pulse mode adds extra growth on
 * demand. Both routes use doSpreadTick, which pulls weighted candidates from a shared queue,
 * converts neighbouring blocks and sometimes sprouts veins, all inside a beginBatch/endBatch pair.
 * Feeding listed items by right-click adds power and genome points. The founder can add or remove
 * other controllers, and adding one also tries to grant them this skill.
 */
package com.github.prinevo.moreskills.ability.skill.ultimate.ainz.Netherveil;

import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.api.skills.SkillAPI;
import com.github.manasmods.manascore.api.skills.capability.SkillStorage;
import com.github.manasmods.manascore.api.skills.event.UnlockSkillEvent;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tensuramoreskills", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class NetherveilOvermindSkill extends Skill {

    /**
     * Mode numbers 1 to 6 are dispatched by the switch in onPressed and cycled by nextMode; any
     * other value falls through that switch and does nothing.
     */
    public static final int MODE_START = 1;
    public static final int MODE_PULSE = 2;
    public static final int MODE_CONTROL = 3;
    public static final int MODE_STATUS = 4;

    public static final int MODE_DIRECTIVE = 5;
    public static final int MODE_EVOLVE = 6;

    /**
     * Directive values 0 to 3 are stored in the saved data and shape growth in two places: the
     * neighbour order from neighborOrderForDirective and the candidate weights in
     * pickBestCandidate.
     */
    public static final int DIR_BALANCED = 0;
    public static final int DIR_SURFACE = 1;
    public static final int DIR_UNDERGROUND = 2;
    public static final int DIR_LINES = 3;

    /**
     * Per-instance tag holding the pulse cooldown in ticks. pulseSpread sets it and onTick counts
     * it down.
     */
    private static final String TAG_NEXT_PULSE_CD = "NV_PulseCD";

    // Global infection tick runs every 2 ticks.
    private static final int GLOBAL_TICK_CD = 2;
    /**
     * These feed the global budget formula in onServerTick and the pulse size in pulseSpread.
     */
    private static final int BASE_BLOCKS_PER_GLOBAL_TICK = 90; // baseline per global tick
    private static final int PULSE_EXTRA_BLOCKS = 60;          // base blocks per player pulse
    private static final int PLAYER_PULSE_CD_TICKS = 6;        // player pulse spam gate

    /**
     * Upper bound on how many queue entries pickBestCandidate pulls and scores for each choice.
     */
    private static final int SAMPLE_CANDIDATES = 96;           // weighted pick size

    public NetherveilOvermindSkill() {
        super(SkillType.ULTIMATE);
    }

   @Override
   public ResourceLocation getSkillIcon() {
       return new ResourceLocation("tensuramoreskills", "textures/skill/ultimate/sovereign_of_the_great_tomb.png");
   }

    @Override
    public double getObtainingEpCost() {
        return 25_000_000.0D;
    }

    @Override
    public double learningCost() {
        return 2_500_000.0D;
    }

    @Override
    public int modes() {
        return 6;
    }

    @Override
    public Component getModeName(int mode) {
        return Component.m_237115_("tensuramoreskills.skill.mode.netherveil_overmind." + mode)
           .m_130940_(ChatFormatting.DARK_PURPLE);
    }

    @Override
    public int nextMode(LivingEntity entity, TensuraSkillInstance instance, boolean reverse) {
        int m = instance.getMode();
        int max = modes();
        // An out-of-range stored mode such as 0 or 7 is treated as 1 before stepping, so the
        // result always lies in 1..6.
        if (m < MODE_START || m > max) m = MODE_START;

        // Wraps both ways: reverse from 1 gives 6, and forward from 6 gives 1.
        if (reverse) return (m <= MODE_START) ? max : (m - 1);
        return (m >= max) ? MODE_START : (m + 1);
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living) {
        return true;
    }

   @Override
   public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
       return entity instanceof ServerPlayer;
   }

   @Override
   public void onTick(ManasSkillInstance instance, LivingEntity entity) {
       if (!(entity instanceof ServerPlayer player)) return;
       // All work below touches saved data and the level, so it runs only on the server side.
       if (player.f_19853_.f_46443_) return;
       if (!instance.isToggled()) return;

       NetherveilSavedData data = NetherveilSavedData.get(player.m_20194_());

       // The founder slot lives in shared saved data, so the first toggled player to tick on the
       // server becomes founder and controller, once per world.
       if (data.getFounder() == null) {
           data.setFounder(player.m_20148_());
           data.addController(player.m_20148_());
           player.m_5661_(Component.m_237113_("☠ Netherveil Overmind bound. You are the Founder.")
              .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD), false);
       }

       // These effects are re-applied on every tick while toggled, so their 60 and 240 tick
       // durations keep being refreshed and do not run out.
       player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 60, 0, false, false, false));
       player.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 240, 0, false, false, false));

       CompoundTag tag = instance.getOrCreateTag();
       // The countdown runs only while the skill is toggled. While it is off, a pending pulse
       // cooldown stays frozen.
       int pcd = tag.m_128451_(TAG_NEXT_PULSE_CD);
       if (pcd > 0) tag.m_128405_(TAG_NEXT_PULSE_CD, pcd - 1);
   }

   @Override
   public void onPressed(ManasSkillInstance instance, LivingEntity entity) {
       if (!(entity instanceof ServerPlayer player)) return;
       if (player.f_19853_.f_46443_) return;

       if (!instance.isToggled()) {
           player.m_5661_(Component.m_237113_("Toggle Netherveil ON first.").m_130940_(ChatFormatting.GRAY), true);
           return;
       }

       NetherveilSavedData data = NetherveilSavedData.get(player.m_20194_());

       // Every mode except MODE_STATUS checks controller rights inside its handler, so any holder
       // with the skill toggled can view the status.
       switch (instance.getMode()) {
           case MODE_START -> startHeart(player, data);
           case MODE_PULSE -> pulseSpread(player, instance, data);
           case MODE_CONTROL -> overmindControl(player, data);
           case MODE_STATUS -> sendStatus(player, data);

           case MODE_DIRECTIVE -> cycleDirective(player, data);
           case MODE_EVOLVE -> openShop(player, data);
       }
   }

    private void openShop(ServerPlayer player, NetherveilSavedData data) {
        if (!data.isController(player.m_20148_())) {
            player.m_5661_(Component.m_237113_("You are not a Netherveil controller.").m_130940_(ChatFormatting.RED), true);
            return;
        }
        NetherveilUpgradeUI.open(player);
    }

    // ----------------- Heart placement -----------------

   private void startHeart(ServerPlayer player, NetherveilSavedData data) {
       // Only players recorded as controllers in saved data may open the Gate.
       if (!data.isController(player.m_20148_())) {
           player.m_5661_(Component.m_237113_("You are not a Netherveil controller.").m_130940_(ChatFormatting.RED), true);
           return;
       }

       // Only one Heart can exist at a time; it is tracked through data.isActive.
       if (data.isActive()) {
           player.m_5661_(Component.m_237113_("The Gate is already open. (Heart exists)")
              .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD), true);
           return;
       }

       HitResult hr = player.m_19907_(8.0, 0.0F, false);
       // Both the type check and the BLOCK type test must pass before the position is used.
       if (!(hr instanceof BlockHitResult bhr) || hr.m_6662_() != HitResult.Type.BLOCK) {
           player.m_5661_(Component.m_237113_("Look at a block to place the Heart.").m_130940_(ChatFormatting.GRAY), true);
           return;
       }

       // The Heart goes one step off the targeted block, which the player message calls the space
       // above it.
       BlockPos pos = bhr.m_82425_().m_7494_();
       ServerLevel level = (ServerLevel) player.f_19853_;

       if (!level.m_8055_(pos).m_60795_()) {
           player.m_5661_(Component.m_237113_("Need empty space above that block.").m_130940_(ChatFormatting.GRAY), true);
           return;
       }

       level.m_7731_(pos, NetherveilContent.HEART_BLOCK(), 3);
       // start records the dimension id, position and owner. The cooldown is set right after, so
       // the first global spread waits GLOBAL_TICK_CD cycles.
       data.start(level.m_46472_().m_135782_(), pos, player.m_20148_());

       // Set tick cadence
       data.setGlobalTickCooldown(GLOBAL_TICK_CD);

       level.m_5594_(null, pos, SoundEvents.f_11860_, SoundSource.PLAYERS, 2.2F, 0.75F);
       level.m_8767_(ParticleTypes.f_235898_, pos.m_123341_() + 0.5, pos.m_123342_() + 1.0, pos.m_123343_() + 0.5,
          55, 0.7, 0.7, 0.7, 0.02);

       player.m_5661_(Component.m_237113_("☠ The Gate opens. Netherveil begins.")
          .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD), false);
   }

   private void cycleDirective(ServerPlayer player, NetherveilSavedData data) {
       if (!data.isController(player.m_20148_())) {
           player.m_5661_(Component.m_237113_("You are not a Netherveil controller.").m_130940_(ChatFormatting.RED), true);
           return;
       }

       int d = data.getSpreadDirective();
       // The player flag read by m_6144_ chooses backward cycling.
       boolean reverse = player.m_6144_();
       // Wraps within 0..3: reverse from 0 gives 3 (LINES), and forward from 3 gives 0 (BALANCED).
       d = reverse
          ? (d <= DIR_BALANCED ? DIR_LINES : d - 1)
          : (d >= DIR_LINES ? DIR_BALANCED : d + 1);
       data.setSpreadDirective(d);

       player.m_5661_(Component.m_237113_("Netherveil Directive → " + directiveName(d))
          .m_130944_(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD), true);

       ServerLevel level = (ServerLevel) player.f_19853_;
       level.m_5594_(null, player.m_20183_(), SoundEvents.f_11739_, SoundSource.PLAYERS, 0.8F, 1.2F);
   }

   /**
    * Any value outside 1..3, including a corrupt stored value, is shown as BALANCED.
    */
   private static String directiveName(int d) {
       return switch (d) {
           case DIR_SURFACE -> "SURFACE";
           case DIR_UNDERGROUND -> "UNDERGROUND";
           case DIR_LINES -> "LINES";
           default -> "BALANCED";
       };
   }

    // ----------------- World tick -----------------

   @SubscribeEvent
   public static void onServerTick(TickEvent.ServerTickEvent e) {
       // Handling only the END phase makes this run once per server tick instead of twice.
       if (e.phase != TickEvent.Phase.END) return;

       MinecraftServer server = e.getServer();
       NetherveilSavedData data = NetherveilSavedData.get(server);

       if (!data.isActive()) return;

       ResourceLocation hd = data.getHeartDim();
       BlockPos hp = data.getHeartPos();
       // A missing dimension id or position makes the tick return without collapsing.
       if (hd == null || hp == null) return;

       ServerLevel heartLevel = NetherveilLevelUtil.getLevel(server, hd);
       if (heartLevel == null) return;

       // When m_46805_ rejects the Heart position, the tick is skipped and is not treated as a
       // lost Heart.
       if (!heartLevel.m_46805_(hp)) return;

       BlockState at = heartLevel.m_8055_(hp);
       // Any other block at the Heart position collapses the infection. Within this class, this is
       // the only place collapse is called.
       if (!at.m_60713_(NetherveilContent.HEART_BLOCK().m_60734_())) {
           data.collapse();
           return;
       }

       // The global infection tick only runs every 2 tick cycles.
       data.tickGlobalCooldown();
       // Spread continues only on the pass where the counter has reached zero, and the counter is
       // then re-armed to GLOBAL_TICK_CD.
       if (data.getGlobalTickCooldown() > 0) return;
       data.setGlobalTickCooldown(GLOBAL_TICK_CD);

       int p = data.getPhase();
       int spread = data.getUpSpread();
       int res = data.getUpResilience();

       // Phase scaling is light; spread upgrade provides most of the scaling.
       int budget = BASE_BLOCKS_PER_GLOBAL_TICK + (p * 3) + (spread * 14) + (res * 4);

       // LINES halves the budget with a floor of 6, so 134 becomes 67 and a budget of 10 would
       // become 6.
       if (data.getSpreadDirective() == DIR_LINES) budget = Math.max(6, budget / 2);

       // boosted is false here, so a global tick never spawns the Heart particles.
       int changed = doSpreadTick(heartLevel, data, hp, budget, false);
       // The infected count is credited in a separate batch after doSpreadTick has already closed
       // its own batch.
       if (changed > 0) {
           data.beginBatch();
           data.onBlocksInfected(changed);
           data.endBatch();
       }
   }

    // ----------------- Pulse (player-triggered) -----------------

   private void pulseSpread(ServerPlayer player, ManasSkillInstance instance, NetherveilSavedData data) {
       if (!data.isController(player.m_20148_())) {
           player.m_5661_(Component.m_237113_("You are not a Netherveil controller.").m_130940_(ChatFormatting.RED), true);
           return;
       }

       // Checks run in this order: controller, active infection, cooldown, then Heart location. So
       // a recharging pulse is reported before a dimension mismatch.
       if (!data.isActive()) {
           player.m_5661_(Component.m_237113_("No active infection. Use 'Open the Gate' first.").m_130940_(ChatFormatting.GRAY), true);
           return;
       }

       CompoundTag tag = instance.getOrCreateTag();
       if (tag.m_128451_(TAG_NEXT_PULSE_CD) > 0) {
           player.m_5661_(Component.m_237113_("Your pulse is recharging…").m_130940_(ChatFormatting.GRAY), true);
           return;
       }

       // This returns silently with no message, and the cooldown is not started.
       if (data.getHeartDim() == null || data.getHeartPos() == null) return;

       ServerLevel level = (ServerLevel) player.f_19853_;
       // Pulses act on the player's current level, so the Heart must be in that same dimension.
       if (!level.m_46472_().m_135782_().equals(data.getHeartDim())) {
           player.m_5661_(Component.m_237113_("Heart is in another dimension.").m_130940_(ChatFormatting.GRAY), true);
           return;
       }

       int pulseLvl = data.getUpPulse();
       // Example: pulse upgrade 3 gives 60 + 66 = 126 blocks.
       int extra = PULSE_EXTRA_BLOCKS + (pulseLvl * 22);

       int changed = doSpreadTick(level, data, data.getHeartPos(), extra, true);
       if (changed > 0) {
           data.beginBatch();
           data.onBlocksInfected(changed);
           data.endBatch();
       }

       level.m_5594_(null, player.m_20183_(), SoundEvents.f_215772_, SoundSource.PLAYERS, 0.8F, 1.35F);
       // The cooldown is set even when nothing changed. onTick brings it back to zero after 6
       // toggled ticks.
       tag.m_128405_(TAG_NEXT_PULSE_CD, PLAYER_PULSE_CD_TICKS);

       player.m_5661_(Component.m_237113_("☠ Pulse forced spread (" + changed + " blocks)")
          .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD), true);
   }

    // ----------------- Spread core (directive shaping) -----------------

   private static int doSpreadTick(ServerLevel level, NetherveilSavedData data, BlockPos heart, int budget, boolean boosted) {
       // A zero or negative budget returns before any batch is opened.
       if (budget <= 0) return 0;

       RandomSource rng = level.f_46441_;
       int directive = data.getSpreadDirective();

       data.beginBatch();

       // When the frontier shrinks below 6 entries, the Heart position is queued again and marked
       // visited. This restarts growth from the centre, and a duplicate Heart entry is possible.
       if (data.queueSize() < 6) {
           long h = heart.m_121878_();
           data.queueAdd(h);
           data.markVisited(h);
       }

       int changed = 0;
       int tries = 0;

       // Caps the loop when candidates keep yielding nothing. Example: budget 134 with resilience
       // 1 allows 134 × 57 = 7638 attempts.
       int maxTries = budget * (45 + data.getUpResilience() * 12);
       // Example: vein upgrade 3 gives 0.40. The 0.85 cap is reached at upgrade 12.
       float veinChance = 0.25f + data.getUpVein() * 0.05f;
       if (veinChance > 0.85f) veinChance = 0.85f;

       while (changed < budget && tries < maxTries) {
           tries++;

           Long curL = pickBestCandidate(level, data, heart, SAMPLE_CANDIDATES, directive);
           // A null pick means the queue is empty, so the tick ends early.
           if (curL == null) break;

           BlockPos cur = BlockPos.m_122022_(curL);

           // Limits conversions around one picked block, 2 for LINES and 6 otherwise, so LINES
           // grows thinner strands.
           int perStepLimit = (directive == DIR_LINES) ? 2 : 6;
           int stepConverted = 0;

           for (Direction dir : neighborOrderForDirective(rng, directive)) {
               if (stepConverted >= perStepLimit) break;

               BlockPos next = cur.m_121945_(dir);
               if (next.equals(heart)) continue;
               if (!level.m_46805_(next)) continue;

               long nl = next.m_121878_();
               // Each neighbour is queued once, before any suitability check. Air and rejected
               // blocks therefore still join the frontier, and spread can pass through them later.
               if (!data.isVisited(nl)) {
                   data.markVisited(nl);
                   data.queueAdd(nl);
               }

               // Infection is decided by the saved-data set, not by the block state in the world.
               if (data.isInfected(nl)) continue;

               BlockState st = level.m_8055_(next);
               if (st.m_60795_()) continue;
               // Besides the canConvert rules, this specific block and the Heart block are never
               // converted.
               if (st.m_60713_(Blocks.f_50752_)) continue;
               if (st.m_60713_(NetherveilContent.HEART_BLOCK().m_60734_())) continue;
               if (!canConvert(st)) continue;

               // markInfected follows the placement so the set matches what was just placed.
               level.m_7731_(next, NetherveilContent.INFECT_BLOCK(), 3);
               data.markInfected(nl);

               // Vein growth: place one vein on the first free neighbouring air block (never below)
               if (rng.m_188501_() < veinChance) {
                   // Directions are tried in Direction.values order, skipping DOWN and the Heart.
                   // The first air neighbour gets one vein, and none is placed if no neighbour is
                   // air.
                   for (Direction d : Direction.values()) {
                       if (d == Direction.DOWN) continue;
                       BlockPos airTest = next.m_121945_(d);
                       if (airTest.equals(heart)) continue;
                       if (!level.m_46805_(airTest)) continue;

                       if (level.m_8055_(airTest).m_60795_()) {
                           level.m_7731_(airTest, NetherveilContent.VEIN_BLOCK(), 3);
                           break;
                       }
                   }
               }

               // Only the converted block counts toward the budget; veins are not counted.
               changed++;
               stepConverted++;
               if (changed >= budget) break;
           }
       }

       // Particles appear only for pulses that converted at least one block.
       if (boosted && changed > 0) {
           level.m_8767_(ParticleTypes.f_235898_, heart.m_123341_() + 0.5, heart.m_123342_() + 1.2, heart.m_123343_() + 0.5,
              35, 0.9, 0.7, 0.9, 0.02);
       }

       // Closes the batch opened at the top of this method. No path between them returns early.
       data.endBatch();
       return changed;
   }

   /**
    * Returns a new six-entry array on each call: the four horizontal directions in shuffled order,
    * with vertical directions placed by directive.
    */
   private static Direction[] neighborOrderForDirective(RandomSource rng, int directive) {
       Direction[] sideways = new Direction[]{
          Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST
       };
       // Slight randomization without allocating a List
       for (int i = sideways.length - 1; i > 0; i--) {
           // A swap shuffle from the end: each index i is swapped with j drawn using bound i + 1.
           int j = rng.m_188503_(i + 1);
           Direction tmp = sideways[i];
           sideways[i] = sideways[j];
           sideways[j] = tmp;
       }

       return switch (directive) {
           case DIR_SURFACE -> new Direction[]{Direction.UP, sideways[0], sideways[1], sideways[2], sideways[3], Direction.DOWN};
           case DIR_UNDERGROUND -> new Direction[]{Direction.DOWN, sideways[0], sideways[1], sideways[2], sideways[3], Direction.UP};
           // LINES puts DOWN before UP in 25% of calls and UP before DOWN otherwise. BALANCED
           // always uses UP then DOWN.
           case DIR_LINES -> (rng.m_188501_() < 0.25f)
              ? new Direction[]{sideways[0], sideways[1], sideways[2], sideways[3], Direction.DOWN, Direction.UP}
              : new Direction[]{sideways[0], sideways[1], sideways[2], sideways[3], Direction.UP, Direction.DOWN};
           default -> new Direction[]{sideways[0], sideways[1], sideways[2], sideways[3], Direction.UP, Direction.DOWN};
       };
   }

    /**
     * Pick a candidate from the queue without scanning the whole thing each time.
     * Samples up to N, keeps best by weight; pushes unchosen back.
     */
    private static Long pickBestCandidate(ServerLevel level, NetherveilSavedData data, BlockPos heart, int samples, int directive) {
        // An empty queue gives null. With a single candidate, it is polled and returned without
        // scoring.
        if (data.queueSize() <= 0) return null;

        int n = Math.min(samples, data.queueSize());
        if (n <= 1) return data.queuePoll();

        long[] pulled = new long[n];
        for (int i = 0; i < n; i++) {
            Long v = data.queuePoll();
            // If the queue runs dry early, n shrinks to the count actually pulled, so only filled
            // slots are scored.
            if (v == null) { n = i; break; }
            pulled[i] = v;
        }

        double bestW = -1;
        Long best = null;

        for (int i = 0; i < n; i++) {
            long v = pulled[i];
            BlockPos p = BlockPos.m_122022_(v);

            // The square root of m_123331_ serves as distance. Example: a distance of 9 gives a
            // base weight of 0.1, so closer blocks are preferred.
            double dist = Math.sqrt(heart.m_123331_(p));
            double w = 1.0 / (dist + 1.0);

            int dy = p.m_123342_() - heart.m_123342_();
            if (directive == DIR_SURFACE) {
                // The bonus grows with height difference up to 30. Under SURFACE with dy = 15,
                // weight 0.1 becomes 0.225; with dy = -15 it becomes 0.06.
                w += (dy > 0 ? 0.25 : -0.08) * Math.min(30, Math.abs(dy)) / 30.0;
            } else if (directive == DIR_UNDERGROUND) {
                w += (dy < 0 ? 0.25 : -0.08) * Math.min(30, Math.abs(dy)) / 30.0;
            } else if (directive == DIR_LINES) {
                int manhattan = Math.abs(p.m_123341_() - heart.m_123341_()) + Math.abs(p.m_123343_() - heart.m_123343_());
                // LINES slightly favours horizontal reach: a Manhattan distance of 100 adds 0.06.
                w += manhattan * 0.0006;
            } else {
                // BALANCED adds a small flat bonus for any candidate above the Heart.
                if (dy > 0) w += 0.05;
            }

            // The strict comparison lets the earliest pulled candidate win ties.
            if (w > bestW) {
                bestW = w;
                best = v;
            }
        }

        for (int i = 0; i < n; i++) {
            long v = pulled[i];
            // Unchosen entries go back onto the queue, which rotates its order. Every pulled copy
            // equal to the winner is dropped, so duplicates of the pick are removed together.
            if (best == null || v != best.longValue()) {
                data.queueAdd(v);
            }
        }

        return best;
    }

    /**
     * Rejects this skill's own three blocks, air, two specific vanilla blocks, states where
     * m_60767_().m_76332_() holds and states where m_155947_ holds.
     */
    private static boolean canConvert(BlockState st) {
        if (st.m_60713_(NetherveilContent.INFECT_BLOCK().m_60734_())) return false;
        if (st.m_60713_(NetherveilContent.VEIN_BLOCK().m_60734_())) return false;
        if (st.m_60713_(NetherveilContent.HEART_BLOCK().m_60734_())) return false;

        if (st.m_60795_()) return false;
        if (st.m_60713_(Blocks.f_50257_)) return false;
        if (st.m_60713_(Blocks.f_50142_)) return false;

        if (st.m_60767_().m_76332_()) return false;
        return !st.m_155947_();
    }

    // ----------------- Status / Control / Feeding -----------------

   private void sendStatus(ServerPlayer player, NetherveilSavedData data) {
       // Prints a framed summary of saved-data fields. The Heart line appears only when both
       // dimension and position are set.
       player.m_213846_(Component.m_237113_("╔══ Netherveil ══╗").m_130940_(ChatFormatting.DARK_PURPLE));
       player.m_213846_(Component.m_237113_("Active: " + data.isActive()).m_130940_(ChatFormatting.GRAY));
       player.m_213846_(Component.m_237113_("Power: " + data.getPower()).m_130940_(ChatFormatting.LIGHT_PURPLE));
       player.m_213846_(Component.m_237113_("Phase: " + data.getPhase()).m_130940_(ChatFormatting.LIGHT_PURPLE));
       player.m_213846_(Component.m_237113_("Directive: " + directiveName(data.getSpreadDirective())).m_130940_(ChatFormatting.GRAY));
       player.m_213846_(Component.m_237113_("Genome Points: " + data.getGenomePoints()).m_130940_(ChatFormatting.AQUA));
       player.m_213846_(Component.m_237113_(
          "Upgrades: spread=" + data.getUpSpread() +
             " pulse=" + data.getUpPulse() +
             " vein=" + data.getUpVein() +
             " res=" + data.getUpResilience()
       ).m_130940_(ChatFormatting.AQUA));
       player.m_213846_(Component.m_237113_("Infected: " + data.infectedSize() + " | Lifetime: " + data.getLifetimeInfected()).m_130940_(ChatFormatting.GRAY));
       if (data.getHeartDim() != null && data.getHeartPos() != null) {
           player.m_213846_(Component.m_237113_("Heart: " + data.getHeartDim() + " @ " + data.getHeartPos()).m_130940_(ChatFormatting.DARK_RED));
       }
       player.m_213846_(Component.m_237113_("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d").m_130940_(ChatFormatting.DARK_PURPLE));
   }

   private void overmindControl(ServerPlayer player, NetherveilSavedData data) {
       UUID founder = data.getFounder();
       // Only the founder may manage controllers; other controllers cannot.
       if (founder == null || !founder.equals(player.m_20148_())) {
           player.m_5661_(Component.m_237113_("Only the Founder can add/remove controllers.").m_130940_(ChatFormatting.RED), true);
           return;
       }

       ServerLevel level = (ServerLevel) player.f_19853_;
       ServerPlayer target = null;
       // The nearest other player is chosen by the m_20280_ value, and only values below 100.0
       // qualify.
       double best = 100.0;

       for (ServerPlayer p : level.m_6907_()) {
           if (p == player) continue;
           double d = p.m_20280_(player);
           if (d < best) {
               best = d;
               target = p;
           }
       }

       if (target == null) {
           player.m_5661_(Component.m_237113_("No player nearby (within 10 blocks).").m_130940_(ChatFormatting.GRAY), true);
           return;
       }

       // The player flag from m_6144_ chooses removal over addition.
       boolean remove = player.m_6144_();
       if (remove) {
           // Removing a controller does not take the skill away from the target.
           data.removeController(target.m_20148_());
           player.m_5661_(Component.m_237113_("✖ Removed controller: " + target.m_7755_().getString()).m_130940_(ChatFormatting.RED), false);
       } else {
           data.addController(target.m_20148_());
           grantNetherveilTo(target);
           player.m_5661_(Component.m_237113_("✔ Added controller: " + target.m_7755_().getString() + " (Netherveil granted)")
              .m_130940_(ChatFormatting.GREEN), false);
       }

       level.m_5594_(null, player.m_20183_(), SoundEvents.f_11860_, SoundSource.PLAYERS, 1.4F, 0.9F);
   }

    /**
     * Returns early if the target already has the skill. Otherwise it tries direct grant calls
     * and, if none succeed, posts an unlock event. Failures throw nothing.
     */
    private void grantNetherveilTo(ServerPlayer target) {
        try {
            SkillStorage storage = SkillAPI.getSkillsFrom(target);
            for (ManasSkillInstance i : ((Iterable<ManasSkillInstance>) storage.getLearnedSkills())) {
                if (i.getSkill() instanceof NetherveilOvermindSkill) {
                    return;
                }
            }
        } catch (Throwable ignored) { }

        if (tryGrantViaApiOrStorage(target)) {
            return;
        }

        tryGrantViaUnlockEvent(target);
    }

    private boolean tryGrantViaApiOrStorage(ServerPlayer target) {
        try {
            SkillStorage storage = SkillAPI.getSkillsFrom(target);
            // For each name in order, the first one-argument method on the storage that accepts
            // this skill is called, and the method stops there.
            String[] methodNames = {"learnSkill", "addSkill", "grantSkill", "unlockSkill"};
            for (String name : methodNames) {
                for (Method m : storage.getClass().getMethods()) {
                    if (!m.getName().equals(name)) continue;
                    Class<?>[] p = m.getParameterTypes();
                    if (p.length == 1 && p[0].isInstance(this)) {
                        m.invoke(storage, this);
                        return true;
                    }
                    if (p.length == 1 && p[0].isAssignableFrom(this.getClass())) {
                        m.invoke(storage, (Object) this);
                        return true;
                    }
                }
            }
        } catch (Throwable ignored) { }

        // The second route looks for static SkillAPI methods taking a player and this skill.
        try {
            String[] methodNames = {"learnSkill", "grantSkill", "addSkill", "unlockSkill"};
            for (String name : methodNames) {
                for (Method m : SkillAPI.class.getMethods()) {
                    if (!m.getName().equals(name)) continue;
                    Class<?>[] p = m.getParameterTypes();
                    if (p.length == 2) {
                        if (p[0].isAssignableFrom(ServerPlayer.class) && p[1].isInstance(this)) {
                            m.invoke(null, target, this);
                            return true;
                        }
                        if (p[0].isAssignableFrom(target.getClass()) && p[1].isInstance(this)) {
                            m.invoke(null, target, this);
                            return true;
                        }
                    }
                }
            }
        } catch (Throwable ignored) { }

        // False means neither route found a usable method, so the caller falls back to the unlock
        // event.
        return false;
    }

    private void tryGrantViaUnlockEvent(ServerPlayer target) {
        try {
            ManasSkillInstance created = createManasSkillInstanceForThisSkill(target);
            if (created == null) return;

            // Whether posting this event grants the skill depends on its listeners; nothing is
            // stored here directly.
            UnlockSkillEvent evt = new UnlockSkillEvent(created, target);
            MinecraftForge.EVENT_BUS.post(evt);
        } catch (Throwable ignored) { }
    }

    /**
     * Tries static factory methods by name with (skill, player) or (skill) parameters. After
     * those, it tries any one-argument constructor that accepts this skill; null means none
     * worked.
     */
    private ManasSkillInstance createManasSkillInstanceForThisSkill(ServerPlayer target) {
        try {
            String[] factoryNames = {"createSkillInstance", "createInstance", "makeInstance", "newInstance"};
            for (String name : factoryNames) {
                for (Method m : SkillAPI.class.getMethods()) {
                    if (!m.getName().equals(name)) continue;
                    Class<?>[] p = m.getParameterTypes();
                    if (p.length == 2 && p[0].isInstance(this) && p[1].isAssignableFrom(target.getClass())) {
                        Object r = m.invoke(null, this, target);
                        if (r instanceof ManasSkillInstance ms) return ms;
                    }
                    if (p.length == 1 && p[0].isInstance(this)) {
                        Object r = m.invoke(null, this);
                        if (r instanceof ManasSkillInstance ms) return ms;
                    }
                }
            }
        } catch (Throwable ignored) { }

        try {
            for (Constructor<?> c : ManasSkillInstance.class.getDeclaredConstructors()) {
                // Declared constructors may be non-public, so access is forced before each is
                // tried.
                c.setAccessible(true);
                Class<?>[] p = c.getParameterTypes();
                if (p.length == 1 && p[0].isInstance(this)) {
                    Object r = c.newInstance(this);
                    if (r instanceof ManasSkillInstance ms) return ms;
                }
            }
        } catch (Throwable ignored) { }

        return null;
    }

   @SubscribeEvent
   public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock e) {
       // Feeding requires a server player with this skill toggled, controller rights, a non-empty
       // held stack and an item with a positive oreValue.
       if (!(e.getEntity() instanceof ServerPlayer player)) return;
       if (player.f_19853_.f_46443_) return;

       ManasSkillInstance inst = findThisSkill(player);
       if (inst == null || !inst.isToggled()) return;

       NetherveilSavedData data = NetherveilSavedData.get(player.m_20194_());
       if (!data.isController(player.m_20148_())) return;

       ItemStack held = e.getItemStack();
       if (held == null || held.m_41619_()) return;

       long gain = oreValue(held);
       if (gain <= 0) return;

       // One item is used up before the power is added.
       held.m_41774_(1);

       data.addPower(gain);

       // Genome points: one per 50k power (at least one), plus a phase bonus
       long gp = Math.max(1, gain / 50_000L);
       gp += Math.max(0, data.getPhase() - 1) / 2;
       data.addGenomePoints(gp);

       ServerLevel level = (ServerLevel) player.f_19853_;
       level.m_5594_(null, e.getPos(), SoundEvents.f_215753_, SoundSource.PLAYERS, 1.1F, 1.1F);
       level.m_8767_(ParticleTypes.f_235900_, e.getPos().m_123341_() + 0.5, e.getPos().m_123342_() + 1.0, e.getPos().m_123343_() + 0.5,
          18, 0.35, 0.35, 0.35, 0.02);

       player.m_5661_(Component.m_237113_("Fed Netherveil +" + gain + " power | +" + gp + " GP | Phase " + data.getPhase())
          .m_130940_(ChatFormatting.LIGHT_PURPLE), true);

       // Cancelling with SUCCESS stops the clicked block's normal interaction once the feed has
       // gone through.
       e.setCanceled(true);
       e.setCancellationResult(InteractionResult.SUCCESS);
   }

    /**
     * Returns the first learned instance of this skill class, or null when there is none or the
     * lookup throws.
     */
    private static ManasSkillInstance findThisSkill(ServerPlayer p) {
        try {
            SkillStorage storage = SkillAPI.getSkillsFrom(p);
            for (ManasSkillInstance i : ((Iterable<ManasSkillInstance>) storage.getLearnedSkills())) {
                if (i.getSkill() instanceof NetherveilOvermindSkill) return i;
            }
        } catch (Throwable ignored) { }
        return null;
    }

    /**
     * Maps accepted items to power values. Any other item returns 0, so the feed handler leaves it
     * alone.
     */
    private static long oreValue(ItemStack s) {
        if (s.m_150930_(Items.f_42419_)) return 120_000;
        if (s.m_150930_(Items.f_42792_)) return 180_000;
        if (s.m_150930_(Items.f_42415_)) return 50_000;      // DIAMOND
        if (s.m_150930_(Items.f_42616_)) return 45_000;      // EMERALD
        if (s.m_150930_(Items.f_42417_)) return 18_000;      // GOLD_INGOT
        if (s.m_150930_(Items.f_42416_)) return 10_000;      // IRON_INGOT
        if (s.m_150930_(Items.f_151052_)) return 7_500;
        if (s.m_150930_(Items.f_42451_)) return 4_000;
        if (s.m_150930_(Items.f_42534_)) return 5_000;
        if (s.m_150930_(Items.f_151049_)) return 6_500;
        if (s.m_150930_(Items.f_42692_)) return 6_000;
        return 0;
    }
}
