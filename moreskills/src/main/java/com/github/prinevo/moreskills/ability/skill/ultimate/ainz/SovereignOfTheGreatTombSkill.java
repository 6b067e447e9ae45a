/*
 * An ultimate skill that, while its instance ticks, strips a few effects, keeps spiritual health
 * at a floor and runs a spell queue kept in the instance tag. Pressing the skill either prints a
 * clickable chat menu (mode 1) or queues one fixed spell (modes 2 and 3). The menu buttons run
 * /tms_ainz commands, and the nested Bridge finds the player's instance and edits that same queue
 * tag. onTick pops one id at a time on a short cooldown. It turns "FALLEN_DOWN" into a five-tick
 * charge and hands world item ids to AinzWorldItemLogic. Two static Forge handlers count down
 * timers in each living entity's persistent data, and cancel and reflect attacks while a mirror
 * timer is positive.
 */
package com.github.prinevo.moreskills.ability.skill.ultimate.ainz;

import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.api.skills.SkillAPI;
import com.github.manasmods.manascore.api.skills.capability.SkillStorage;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.ability.skill.resist.AbnormalConditionNullification;
import com.github.manasmods.tensura.capability.ep.TensuraEPCapability;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.prinevo.moreskills.registry.skill.AllSkills;

import io.github.Memoires.trmysticism.registry.effects.MysticismMobEffects;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tensuramoreskills", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class SovereignOfTheGreatTombSkill extends Skill {

    // Modes
    public static final int MODE_OS    = 1;
    public static final int MODE_SUPER = 2;
    public static final int MODE_WORLD = 3;

    // Spell queue storage
    public static final String TAG_QUEUE  = "AinzSpellQueue"; // ListTag of CompoundTags {Id: String}
    /**
     * Counts down by one per onTick call, and a spell is popped only once it is 0.
     */
    public static final String TAG_CAST_CD = "AinzCastCD";    // ticks between queue steps
    /**
     * Holds 1, 2 or 99 (the world page); an unset value reads as 0 and is shown as page 1.
     */
    public static final String TAG_OS_PAGE = "AinzOSPage";    // helper page

    // Fallen Down pending cast storage
    private static final String TAG_FD_PENDING_ID = "AinzFDPendingId";
    private static final String TAG_FD_PENDING_TICKS = "AinzFDPendingTicks";

    // Pace queue
    private static final int QUEUE_STEP_TICKS  = 2;   // 0.1s
    /**
     * Replaces the step cooldown after a cast throws, so by the same count the next pop comes 11
     * ticks later.
     */
    private static final int FAILSAFE_CD       = 10;  // 0.5s

    /**
     * Applied on every onTick through enforceSpiritualMin.
     */
    private static final double MIN_SPIRITUAL = 250000.0;

    /**
     * onTick sees the counter at 5, 4, 3, 2, 1 and passes charge progress 0 to 4; the cast fires
     * on the tick that sees 1.
     */
    private static final int FALLEN_DOWN_CHARGE_TICKS = 5; // 0.25s

	/**
	 * Cache kept in the player's persistent data by hasTombSkillCached, so the learned-skill scan
	 * is not repeated on every living tick.
	 */
	private static final String TAG_HAS_TOMB_SKILL = "AinzHasGreatTombSkill";
	private static final String TAG_HAS_TOMB_SKILL_CD = "AinzHasGreatTombSkillCd";
	private static final int HAS_SKILL_RECHECK_TICKS = 200; // 10s

    public SovereignOfTheGreatTombSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("tensuramoreskills", "textures/skill/ultimate/sovereign_of_the_great_tomb.png");
    }

    @Override
    public double getObtainingEpCost() { return 2_000_000_000D; }

    @Override
    public double learningCost() { return 2_000_000; }

    @Override
    public boolean meetEPRequirement(Player entity, double newEP) {
        // The newEP value is not consulted; the only requirement is that the player has already
        // learned CURSED_MENAGERIE.
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        return storage.getSkill(AllSkills.CURSED_MENAGERIE.get()).isPresent();
    }

    @Override
    public double magiculeCost(LivingEntity entity, ManasSkillInstance instance) {
        // The menu mode costs 1, and any mode outside 2 and 3 also falls to the default of 1.
        return switch (instance.getMode()) {
            case MODE_SUPER -> 50_000;
            case MODE_WORLD -> 250_000;
            default -> 1;
        };
    }

    @Override
    public int modes() { return 3; }

    @Override
    public Component getModeName(int mode) {
        return Component.m_237115_("tensuramoreskills.skill.sovereign_of_the_great_tomb.mode." + mode);
    }

    @Override
    public int nextMode(LivingEntity entity, TensuraSkillInstance instance, boolean reverse) {
        int m = instance.getMode();
        int max = this.modes();
        // An out-of-range stored mode is treated as 1 before stepping: 0 forward gives 2, 3
        // forward gives 1, 1 reversed gives 3.
        if (m < 1 || m > max) m = 1;
        return reverse ? (m <= 1 ? max : m - 1) : (m >= max ? 1 : m + 1);
    }


    @Override public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living) { return true; }

    @Override
    public List<MobEffect> getImmuneEffects(ManasSkillInstance instance, LivingEntity entity) {
        List<MobEffect> list = new ArrayList<>();
        // Immunities hold only while the skill is toggled on; when it is off the list is empty.
        if (!instance.isToggled()) return list;

        list.addAll(AbnormalConditionNullification.getAbnormalEffects());

        list.add(TensuraMobEffects.CHILL.get());
        list.add(TensuraMobEffects.BLACK_BURN.get());
        list.add(TensuraMobEffects.MAGIC_INTERFERENCE.get());
        list.add(TensuraMobEffects.SPATIAL_BLOCKADE.get());
        list.add(TensuraMobEffects.TRUE_BLINDNESS.get());
        list.add(TensuraMobEffects.ANTI_SKILL.get());
        list.add(TensuraMobEffects.MAGICULE_POISON.get());
        list.add(TensuraMobEffects.DISINTEGRATING.get());
        list.add(TensuraMobEffects.SOUL_DRAIN.get());
        list.add(TensuraMobEffects.FEAR.get());
        list.add(TensuraMobEffects.INFINITE_IMPRISONMENT.get());
        list.add(TensuraMobEffects.INFECTION.get());
        list.add(TensuraMobEffects.ENERGY_BLOCKADE.get());
        list.add(TensuraMobEffects.SILENCE.get());
        list.add(TensuraMobEffects.REST.get());
        list.add(TensuraMobEffects.SLEEP_MODE.get());
        list.add(TensuraMobEffects.DROWSINESS.get());
        list.add(TensuraMobEffects.CURSE.get());
        list.add(TensuraMobEffects.SEVERANCE_BLADE.get());
        list.add(TensuraMobEffects.MAGICULE_POISON.get());
        list.add(TensuraMobEffects.MIND_CONTROL.get());

        // Mysticism immunities
        list.add(MysticismMobEffects.DAZZLED.get());
        list.add(MysticismMobEffects.SPOTLIGHT.get());
        list.add(MysticismMobEffects.TIMESTOP.get());
        list.add(MysticismMobEffects.TIMESTOP_CORE.get());
        list.add(MysticismMobEffects.MESMERIZED.get());
        list.add(MysticismMobEffects.INSULATED_IMPRISONMENT.get());
        list.add(MysticismMobEffects.FALLEN_DEPRIVE.get());
        list.add(MysticismMobEffects.STAGNATE.get());

        return list;
    }

    @Override public boolean canTick(ManasSkillInstance instance, LivingEntity entity) { return entity instanceof ServerPlayer; }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Server-side only; canTick already limits ticking to ServerPlayer, and the client check
        // is a second guard.
        if (!(entity instanceof ServerPlayer player) || player.f_19853_.f_46443_) return;

        // Passives
        applyGodPassives(player);
        enforceSpiritualMin(player, MIN_SPIRITUAL);

        CompoundTag tag = instance.getOrCreateTag();

        // --- Fallen Down pending charge
        int fdTicks = tag.m_128451_(TAG_FD_PENDING_TICKS);
        if (fdTicks > 0) {
            ServerLevel level = (ServerLevel) player.f_19853_;
            AinzSpellEffects.fallenDownCharge(level, player.m_20182_(), FALLEN_DOWN_CHARGE_TICKS - fdTicks);
            tag.m_128405_(TAG_FD_PENDING_TICKS, fdTicks - 1);
            instance.markDirty();

            if (fdTicks - 1 <= 0) {
                String pending = tag.m_128461_(TAG_FD_PENDING_ID);
                // The pending keys are removed before the cast, so a cast that throws is not
                // retried on the next tick.
                tag.m_128473_(TAG_FD_PENDING_ID);
                tag.m_128473_(TAG_FD_PENDING_TICKS);
                instance.markDirty();

                try {
                    SovereignGreatTombSpellbook.cast(pending, player);
                } catch (Throwable t) {
                    player.m_5661_(Component.m_237113_("⚠ Fallen Down failed safely.").m_130940_(ChatFormatting.RED), false);
                    tag.m_128405_(TAG_CAST_CD, FAILSAFE_CD);
                    instance.markDirty();
                }
            }
            return; // hold the queue while charging
        }

        // Queue cadence
        int cd = tag.m_128451_(TAG_CAST_CD);
        if (cd > 0) { tag.m_128405_(TAG_CAST_CD, cd - 1); return; }

        // Next queued spell
        ListTag queue = tag.m_128437_(TAG_QUEUE, 10);
        if (queue.isEmpty()) return;

        // The queue is first in, first out. The head is removed and the cooldown is set before
        // casting, so an entry that throws is dropped, not retried.
        CompoundTag entry = queue.m_128728_(0);
        queue.remove(0);
        tag.m_128365_(TAG_QUEUE, queue);
        tag.m_128405_(TAG_CAST_CD, QUEUE_STEP_TICKS);
        instance.markDirty();

        String id = entry.m_128461_("Id");
        try {
            // Fallen Down charges for a few ticks before it is cast
            if ("FALLEN_DOWN".equals(id)) {
                // The id goes into the pending slot and the charge block above casts it once the
                // counter runs out.
                tag.m_128359_(TAG_FD_PENDING_ID, id);
                tag.m_128405_(TAG_FD_PENDING_TICKS, FALLEN_DOWN_CHARGE_TICKS);
                instance.markDirty();
                // The final true sends this message to the action bar rather than the chat log.
                player.m_5661_(Component.m_237113_("✦ Casting: Fallen Down...").m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD), true);
                return;
            }
            // World items run through their own logic
            if (isWorldItemId(id)) {
                // Ids listed by isWorldItemId go to AinzWorldItemLogic; every other id, including
                // unknown ones, goes to the spellbook.
                AinzWorldItemLogic.castWorldItem(id, player);
            } else {
                SovereignGreatTombSpellbook.cast(id, player);
            }
        } catch (Throwable t) {
            // Covers throws from both cast paths; the 10-tick failsafe overwrites the 2-tick step
            // cooldown set above.
            player.m_5661_(Component.m_237113_("⚠ Spell failed safely: " + id).m_130940_(ChatFormatting.RED), false);
            tag.m_128405_(TAG_CAST_CD, FAILSAFE_CD);
            instance.markDirty();
        }
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player) || player.f_19853_.f_46443_) return;

        // Mode values other than 1, 2 and 3 do nothing.
        int mode = instance.getMode();
        if (mode == MODE_OS) {
            showSpellOS(player, instance);
        } else if (mode == MODE_SUPER) {
            // Appended to the tail behind any queued spells, so it is cast only when reached, and
            // then only after its charge in onTick.
            queueSpell(instance, "FALLEN_DOWN");
            player.m_5661_(Component.m_237113_("Queued: Fallen Down").m_130940_(ChatFormatting.GOLD), true);
        } else if (mode == MODE_WORLD) {
            queueSpell(instance, "WORLD_GOAL_ALL_LIFE_IS_DEATH");
            player.m_5661_(Component.m_237113_("Queued: Goal of All Life is Death").m_130940_(ChatFormatting.LIGHT_PURPLE), true);
        }
    }

    // Passives

    private void applyGodPassives(ServerPlayer player) {
        // Each of these four effects is removed on every onTick call, whether or not the skill is
        // toggled.
        if (player.m_21023_(TensuraMobEffects.ANTI_SKILL.get())) player.m_21195_(TensuraMobEffects.ANTI_SKILL.get());
        if (player.m_21023_(TensuraMobEffects.CURSE.get()))       player.m_21195_(TensuraMobEffects.CURSE.get());
        if (player.m_21023_(TensuraMobEffects.FRAGILITY.get()))   player.m_21195_(TensuraMobEffects.FRAGILITY.get());
        if (player.m_21023_(TensuraMobEffects.BURDEN.get()))      player.m_21195_(TensuraMobEffects.BURDEN.get());
    }

    // Keep spiritual health at or above the given minimum
    private void enforceSpiritualMin(LivingEntity e, double min) {
        // Any exception from the capability calls is swallowed, so an entity without the
        // capability just skips the floor.
        try {
            double sh = TensuraEPCapability.getSpiritualHealth(e);
            // With the floor at 250000, a value of 100000 is raised to 250000 and updateEP then
            // recomputes EP from it.
            if (sh <= 0 || sh < min) {
                TensuraEPCapability.setSpiritualHealth(e, min);
                TensuraEPCapability.updateEP(e);
            }
        } catch (Throwable ignored) {}
    }

    // UI + Queue management

    private void showSpellOS(ServerPlayer player, ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        int page = tag.m_128451_(TAG_OS_PAGE);
        // An unset page reads as 0, so the first menu shows page 1.
        if (page <= 0) page = 1;

        player.m_213846_(Component.m_237113_("╔═════════════════════════════════════╗").m_130940_(ChatFormatting.DARK_PURPLE));
        player.m_213846_(Component.m_237113_("         AINZ SPELL OS").m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD));
        player.m_213846_(Component.m_237113_("╚═════════════════════════════════════╝").m_130940_(ChatFormatting.DARK_PURPLE));

        // Each button runs its /tms_ainz command as the clicking player; page buttons pass "1",
        // "2" or "world", which osPage maps to 1, 2 and 99.
        MutableComponent controls = Component.m_237113_("")
                .m_7220_(btn(" [PAGE 1] ", "/tms_ainz page 1", ChatFormatting.AQUA, "Offense / control"))
                .m_7220_(btn(" [PAGE 2] ", "/tms_ainz page 2", ChatFormatting.AQUA, "Utility / summons"))
                .m_7220_(btn(" [WORLD] ", "/tms_ainz page world", ChatFormatting.LIGHT_PURPLE, "World Items"))
                .m_7220_(btn(" [CLEAR QUEUE] ", "/tms_ainz clear", ChatFormatting.RED, "Clear queued spells"));
        player.m_213846_(controls);

        // Page 99 lists the world items, page 2 the utility list, and any other value the page 1
        // list.
        List<String> list = getPageIds(page);

        player.m_213846_(Component.m_237113_("— Click to QUEUE or CAST NOW —").m_130940_(ChatFormatting.GRAY));

        for (String id : list) {
            MutableComponent line = Component.m_237113_("• ").m_130940_(ChatFormatting.DARK_GRAY)
                    .m_7220_(Component.m_237113_(prettyNameLocal(id)).m_130940_(ChatFormatting.WHITE))
                    .m_7220_(btn(" [QUEUE] ", "/tms_ainz queue " + id, ChatFormatting.GOLD, "Queue this"))
                    .m_7220_(btn(" [CAST] ", "/tms_ainz castnow " + id, ChatFormatting.GREEN, "Cast instantly (still safe)"));
            player.m_213846_(line);
        }

        // The count is read fresh from the tag, so it includes entries queued from earlier menus.
        int qSize = tag.m_128437_(TAG_QUEUE, 10).size();
        player.m_213846_(Component.m_237113_("Queue: " + qSize + " spell(s)").m_130940_(ChatFormatting.GRAY));
    }

    private static java.util.List<String> getPageIds(int page) {
        // 99 is the value osPage stores for "world".
        if (page == 99) {
            return java.util.List.of(
                    "WORLD_GOAL_ALL_LIFE_IS_DEATH",
                    "WORLD_DOWNFALL",
                    "WORLD_LONGINUS",
                    "WORLD_OUROBOROS",
                    "WORLD_DEPICTION_OF_NATURE_AND_SOCIETY",
                    "WORLD_NETHERVEIL_OVERMIND"
            );
        } else if (page == 2) {
            return java.util.List.of(
                    "PERFECT_UNKNOWABLE",
                    "GREATER_TELEPORT",
                    "PURGE_SELF",
                    "BREAK_DOMINATION",
                    "MIRROR_BARRIER",
                    "BONE_PRISON",
                    "DIMENSION_LOCK",
                    "SUMMON_SOUL_EATER",
                    "SUMMON_WRAITH_SWARM",
                    "SUMMON_DEATH_KNIGHT",
                    "GREATER_BREAK_ITEM"
            );
        }
        // The fallback for page 1 and any other unmatched page number.
        return java.util.List.of(
                "FALLEN_DOWN",
                "METEOR_IMPACT",
                "GRASP_HEART",
                "BLACK_HOLE",
                "NUCLEAR_BLAST",
                "REALITY_SLASH",
                "WAIL_OF_THE_BANSHEE",
                "VERMILLION_NOVA",
                "CRACK_IN_THE_GROUND",
                "IA_SHUB_NIGGURATH",
                "SILENCE_FIELD",
                "ANTI_MAGIC_FIELD"
        );
    }

    private static String prettyNameLocal(String id) {
        // Example: "WORLD_LONGINUS" becomes "world longinus", then "World Longinus"; empty parts
        // from doubled underscores are skipped.
        String s = id.toLowerCase().replace('_', ' ');
        String[] parts = s.split(" ");
        StringBuilder out = new StringBuilder();
        for (String p : parts) if (!p.isEmpty()) out.append(Character.toUpperCase(p.charAt(0))).append(p.substring(1)).append(" ");
        return out.toString().trim();
    }

    private static boolean isWorldItemId(String id) {
        // These ids match the page 99 list, so everything queued from the world page goes to
        // AinzWorldItemLogic in onTick.
        return "WORLD_GOAL_ALL_LIFE_IS_DEATH".equals(id)
                || "WORLD_DOWNFALL".equals(id)
                || "WORLD_LONGINUS".equals(id)
                || "WORLD_OUROBOROS".equals(id)
                || "WORLD_DEPICTION_OF_NATURE_AND_SOCIETY".equals(id)
                || "WORLD_NETHERVEIL_OVERMIND".equals(id);
    }

    /**
     * Builds bold, coloured text that runs cmd when clicked and shows the hover text in gray.
     */
    private MutableComponent btn(String text, String cmd, ChatFormatting color, String hover) {
        return Component.m_237113_(text)
                .m_130938_(style -> style
                        .m_131140_(color)
                        .m_131136_(true)
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, cmd))
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_(hover).m_130940_(ChatFormatting.GRAY)))
                );
    }

    /**
     * Appends to the tail with no duplicate check or size limit, then writes the list back and
     * marks the instance dirty so the change is kept.
     */
    private void queueSpell(ManasSkillInstance instance, String id) {
        CompoundTag tag = instance.getOrCreateTag();
        ListTag queue = tag.m_128437_(TAG_QUEUE, 10);
        CompoundTag s = new CompoundTag();
        s.m_128359_("Id", id);
        queue.add(s);
        tag.m_128365_(TAG_QUEUE, queue);
        instance.markDirty();
    }

    private void clearQueue(ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        // Puts in a fresh empty list and zeroes the cooldown; a pending Fallen Down charge keeps
        // its own keys and still fires.
        tag.m_128365_(TAG_QUEUE, new ListTag());
        tag.m_128405_(TAG_CAST_CD, 0);
        instance.markDirty();
    }

    // /tms_ainz Bridge

    public static class Bridge {
        /**
         * Both lookups scan the learned skills in order and return null when the skill is not
         * learned; each Bridge method then does nothing.
         */
        private static SovereignOfTheGreatTombSkill getSkill(ServerPlayer p) {
            SkillStorage storage = SkillAPI.getSkillsFrom(p);
            for (ManasSkillInstance inst : storage.getLearnedSkills()) {
                if (inst.getSkill() instanceof SovereignOfTheGreatTombSkill s) return s;
            }
            return null;
        }
        private static ManasSkillInstance getInst(ServerPlayer p) {
            SkillStorage storage = SkillAPI.getSkillsFrom(p);
            for (ManasSkillInstance inst : storage.getLearnedSkills()) {
                if (inst.getSkill() instanceof SovereignOfTheGreatTombSkill) return inst;
            }
            return null;
        }

        public static void osPage(ServerPlayer p, String page) {
            SovereignOfTheGreatTombSkill s = getSkill(p); ManasSkillInstance inst = getInst(p);
            if (s == null || inst == null) return;
            CompoundTag tag = inst.getOrCreateTag();
            // "world" in any case gives 99 and "2" gives 2; anything else, including "1" and
            // unknown text, gives 1.
            if ("world".equalsIgnoreCase(page)) tag.m_128405_(TAG_OS_PAGE, 99);
            else if ("2".equals(page))          tag.m_128405_(TAG_OS_PAGE, 2);
            else                                tag.m_128405_(TAG_OS_PAGE, 1);
            inst.markDirty();
            s.showSpellOS(p, inst);
        }
        public static void queue(ServerPlayer p, String id) {
            SovereignOfTheGreatTombSkill s = getSkill(p); ManasSkillInstance inst = getInst(p);
            if (s == null || inst == null) return;
            s.queueSpell(inst, id);
            p.m_5661_(Component.m_237113_("Queued: " + id).m_130940_(ChatFormatting.GOLD), true);
        }
        public static void castNow(ServerPlayer p, String id) {
            // Appends to the tail, then zeroes the cooldown. The next onTick pops the head, which
            // is this id only if the queue was empty; a pending charge still delays it.
            queue(p, id);
            ManasSkillInstance inst = getInst(p);
            if (inst != null) {
                CompoundTag t = inst.getOrCreateTag();
                t.m_128405_(TAG_CAST_CD, 0);
                inst.markDirty();
            }
            p.m_5661_(Component.m_237113_("Casting: " + id).m_130940_(ChatFormatting.GREEN), true);
        }
        public static void clear(ServerPlayer p) {
            SovereignOfTheGreatTombSkill s = getSkill(p); ManasSkillInstance inst = getInst(p);
            if (s == null || inst == null) return;
            s.clearQueue(inst);
            p.m_5661_(Component.m_237113_("Queue cleared.").m_130940_(ChatFormatting.RED), true);
        }
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        // Runs for every living entity on every tick, so the checks below exit early before any
        // timer work.
        LivingEntity e = event.getEntity();
        Level level = e.f_19853_;
        if (level.f_46443_) return;

        CompoundTag pd = e.getPersistentData();

        // Non-players go on only with an active timer; players also go on while the cached check
        // says they own this skill.
        boolean anyActive = anyAinzWorkActive(pd);
        if (e instanceof ServerPlayer sp) {
            if (!hasTombSkillCached(sp, pd) && !anyActive) return;
        } else if (!anyActive) {
            return;
        }

        // Ouroboros cooldown
        int ouroCd = pd.m_128451_("AinzOuroCD");
        // This cooldown only ever counts down here; nothing in this class sets it.
        if (ouroCd > 0) pd.m_128405_("AinzOuroCD", ouroCd - 1);

        // Ouroboros wish rebirth window
        int wishT = pd.m_128451_("AinzOuroWishTicks");
        // The flag is cleared on the tick the window reaches 0: at 1 it drops to 0 and the flag is
        // set false.
        if (wishT > 0) {
            pd.m_128405_("AinzOuroWishTicks", wishT - 1);

            // mark active only during window
            if (wishT - 1 <= 0) {
                pd.m_128379_("AinzOuroWishActive", false);
            }
        } else {
            // safety: if somehow active without ticks, disable it
            if (pd.m_128471_("AinzOuroWishActive")) {
                pd.m_128379_("AinzOuroWishActive", false);
            }
        }

        // --- Ouroboros freeze
        int fr = pd.m_128451_("AinzOuroFreezeTicks");
        if (fr > 0) {
            pd.m_128405_("AinzOuroFreezeTicks", fr - 1);
            // Both effects last 40 ticks and are renewed on every tick, so they hold while the
            // timer runs and fade up to 2 seconds after it ends.
            e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 10, false, false, false));
            e.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 40, 6, false, false, false));
            // Each tick this cuts horizontal motion to 5% and leaves vertical motion unchanged, so
            // the entity can still fall.
            e.m_20256_(e.m_20184_().m_82542_(0.05, 1.0, 0.05)); // lock-ish
        }

        // Each timer is decremented and its effect renewed on the same tick; an exception while
        // applying is swallowed and the countdown continues.
        tickHardEffect(pd, e, "AinzAntiSkillTicks", () -> {
            e.m_7292_(new MobEffectInstance(TensuraMobEffects.ANTI_SKILL.get(), 40, 1, false, false, false));
        });
        tickHardEffect(pd, e, "AinzSlowTicks", () -> {
            e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 5, false, false, false));
        });
        tickHardEffect(pd, e, "AinzWeakTicks", () -> {
            e.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 40, 4, false, false, false));
        });

        // Applies the same two effects and motion damping as the freeze above, but on its own
        // timer.
        int prison = pd.m_128451_("AinzBonePrisonTicks");
        if (prison > 0) {
            pd.m_128405_("AinzBonePrisonTicks", prison - 1);
            e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 10, false, false, false));
            e.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 40, 6, false, false, false));
            e.m_20256_(e.m_20184_().m_82542_(0.05, 1.0, 0.05));
        }

        int mirror = pd.m_128451_("AinzMirrorTicks");
        // Only counted down here; onLivingAttack sets it to 0 at the first hit, so the mirror ends
        // at the first attack or when the timer runs out.
        if (mirror > 0) pd.m_128405_("AinzMirrorTicks", mirror - 1);

        // --- Fallen Down mark
        if (level instanceof ServerLevel sl) {
            int fd = pd.m_128451_("AinzFallenDownTicks");
            if (fd > 0) {
                // Start/charge marker synced to world tick
                long start = pd.m_128454_("AinzFDStartTime");
                if (start == 0L) {
                    start = sl.m_46467_(); // getGameTime()
                    pd.m_128356_("AinzFDStartTime", start);
                }
                long t = sl.m_46467_() - start;

                // Charge effect at the marked entity
                AinzSpellEffects.fallenDownCharge(sl, e.m_20182_(), t);

                fd--;
                pd.m_128405_("AinzFallenDownTicks", fd);

                // When the mark hits 0, only ServerPlayer entities clear the start time and
                // detonate.
                if (fd == 0) {
                    // Only players detonate
                    if (e instanceof ServerPlayer player) {
                        pd.m_128473_("AinzFDStartTime");
                        SovereignGreatTombSpellbook.fallenDownDetonate(player, sl);
                    }
                }
            }
        }
    }

    /**
     * Decrements only positive timers, so a missing or zero key does nothing, and any exception
     * from the reapply action is swallowed.
     */
    private static void tickHardEffect(CompoundTag pd, LivingEntity e, String key, Runnable reapply) {
        int t = pd.m_128451_(key);
        if (t > 0) {
            pd.m_128405_(key, t - 1);
            try { reapply.run(); } catch (Throwable ignored) {}
        }
    }

    @SubscribeEvent
    public static void onLivingAttack(LivingAttackEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.f_19853_.f_46443_) return;

        CompoundTag pd = victim.getPersistentData();
        int mirrorTicks = pd.m_128451_("AinzMirrorTicks");
        // With the mirror up, the hit is cancelled even when there is no living attacker to
        // reflect to.
        if (mirrorTicks <= 0) return;

        // Cancel incoming damage
        event.setCanceled(true);

        // Reflect damage back to attacker (safe if attacker exists)
        if (event.getSource() != null && event.getSource().m_7639_() instanceof LivingEntity attacker) {
            float in = event.getAmount();
            // An unset key reads as 0, and the check below turns any value at or below 0 into a
            // factor of 1.
            float power = pd.m_128457_("AinzMirrorPower"); // 1.0 when unset

            // Reflect with a cap
            float reflected = Math.min(100_000f, Math.max(0f, in * (1.75f * (power <= 0f ? 1f : power))));

            // Example: an incoming 20 with power unset reflects 20 × 1.75 = 35; power 2 gives 70.
            // The result is clamped to the range 0 to 100000.
            attacker.m_6469_(net.minecraft.world.damagesource.DamageSource.f_19317_, reflected);
        }

        // Consume barrier/mirror after a hit
        pd.m_128405_("AinzMirrorTicks", 0);
        // spawn a retaliation ring
        if (victim.f_19853_ instanceof ServerLevel sl) {
            // The ring is raised 0.2 blocks above the victim's position.
            AinzSpellEffects.shockRing(sl, victim.m_20182_().m_82520_(0.0, 0.2, 0.0), 1.0, 10.0, 35, AinzSpellEffects.IMPACT);
        }
    }

    /**
     * Lists every timer onLivingTick counts down; a non-player whose timer is missing here would
     * stop being ticked.
     */
    private static boolean anyAinzWorkActive(CompoundTag pd) {
        if (pd.m_128451_("AinzOuroCD") > 0) return true;
        if (pd.m_128451_("AinzOuroWishTicks") > 0) return true;
        if (pd.m_128471_("AinzOuroWishActive")) return true;
        if (pd.m_128451_("AinzOuroFreezeTicks") > 0) return true;

        if (pd.m_128451_("AinzAntiSkillTicks") > 0) return true;
        if (pd.m_128451_("AinzSlowTicks") > 0) return true;
        if (pd.m_128451_("AinzWeakTicks") > 0) return true;
        if (pd.m_128451_("AinzBonePrisonTicks") > 0) return true;
        if (pd.m_128451_("AinzMirrorTicks") > 0) return true;
        if (pd.m_128451_("AinzFallenDownTicks") > 0) return true;

        return false;
    }

    private static boolean hasTombSkillCached(ServerPlayer sp, CompoundTag pd) {
        // A cached answer is used while the countdown runs: after a scan sets 200, the next 200
        // calls use the cache and the 201st scans again.
        int cd = pd.m_128451_(TAG_HAS_TOMB_SKILL_CD);
        if (cd > 0) {
            pd.m_128405_(TAG_HAS_TOMB_SKILL_CD, cd - 1);
            return pd.m_128471_(TAG_HAS_TOMB_SKILL);
        }

        boolean has = false;
        try {
            SkillStorage storage = SkillAPI.getSkillsFrom(sp);
            if (storage != null) {
                for (ManasSkillInstance inst : storage.getLearnedSkills()) {
                    if (inst != null && inst.getSkill() instanceof SovereignOfTheGreatTombSkill) {
                        has = true;
                        break;
                    }
                }
            }
        } catch (Throwable ignored) {
            // A failed lookup counts as not owning the skill and is cached for the full recheck
            // period like any other result.
            has = false; // safest
        }

        pd.m_128379_(TAG_HAS_TOMB_SKILL, has);
        pd.m_128405_(TAG_HAS_TOMB_SKILL_CD, HAS_SKILL_RECHECK_TICKS);
        return has;
    }
}
