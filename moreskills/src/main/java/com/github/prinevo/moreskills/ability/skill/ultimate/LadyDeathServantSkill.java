/*
 * Binds the living entity a player is looking at as a servant and drives a two-stage scripted
 * sequence from the server tick. onToggleOn heals and tags the target, makes both it and the
 * player immortal, and registers a Prep in the static PREPS map under the player's UUID. Each
 * END-phase server tick advances every Prep through timed chat dialogue until its countdown runs
 * out. startCutscene then moves the pair into RUNS, where Run plays an 889-tick scene of
 * levitation, pull and burst, sends LadyDeathEventS2C packets to keep clients in step, and finally
 * hands the player to LadyDeathHeroEvent. Toggling off, logging out during prep, or losing the
 * player or servant goes through abort, which clears both maps for that player.
 */
package com.github.prinevo.moreskills.ability.skill.ultimate;

import com.github.manasmods.manascore.api.skills.ManasSkill;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.api.skills.SkillAPI;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.prinevo.moreskills.event.LadyDeathHeroEvent;
import com.github.prinevo.moreskills.net.CharaPackets;
import com.github.prinevo.moreskills.net.msg.LadyDeathEventS2C;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The EP path never grants this skill: getObtainingEpCost returns Double.MAX_VALUE and
 * meetEPRequirement always returns false.
 */
public class LadyDeathServantSkill extends Skill {

    // -------------------- NBT --------------------
    private static final String NBT_ROOT = "LadyDeathServant";
    /**
     * Keys inside the compound stored under NBT_ROOT in the servant's persistent data; setServant
     * writes all three at once.
     */
    private static final String NBT_SERVANT = "Servant";
    private static final String NBT_OWNER = "Owner";
    private static final String NBT_STARTED = "Started";

    /**
     * TAG_EVENT is added to the servant when the cutscene starts; TAG_IMMORTAL is the tag every
     * immortal handler in Events checks before it acts.
     */
    public static final String TAG_EVENT = "ladydeath_event";
    public static final String TAG_IMMORTAL = "ladydeath_immortal";

    // timing
    private static final int PREP_TICKS = 4040;
    /**
     * Reach of the look ray in blocks, and also how far getLookedAtLiving stretches its search box
     * along the look direction.
     */
    private static final int SELECT_RANGE = 40;

    // minimum HP the servant is raised to when bonded (60% HP)
    private static final float REVIVE_HP_PCT = 0.60f;

    // fake death animation + expansion window
    private static final int EXTRA_BURST_TICKS = 40;
    /**
     * Together with EXTRA_BURST_TICKS this sets offAt to 820 + 40 + 25 = 885 ticks into the run,
     * when the off packet goes out.
     */
    private static final int OFF_AFTER_TICKS = 25;

    public LadyDeathServantSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("tensuramoreskills", "textures/skill/ultimate/ladydeath_servant.png");
    }

    @Override
    public double getObtainingEpCost() {
        return Double.MAX_VALUE;
    }

    @Override
    public boolean meetEPRequirement(Player entity, double newEP) {
        return false;
    }

    @Override
    public int getMasteryOnEPAcquirement(Player entity) {
        return 0;
    }

    @Override
    public double learningCost() {
        return 0;
    }

    @Override
    public double magiculeCost(LivingEntity entity, ManasSkillInstance instance) {
        return 0;
    }

    @Override
    public int modes() {
        // A single mode, and nextMode always returns 1, so cycling modes never changes anything.
        return 1;
    }

    @Override
    public Component getModeName(int mode) {
        return Component.m_237113_("ON");
    }

    @Override
    public int nextMode(LivingEntity entity, TensuraSkillInstance instance, boolean reverse) {
        return 1;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Ticking is allowed only while toggled; the scene itself is driven by
        // Events.onServerTick, not by skill ticks.
        return instance.isToggled();
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // Only a server player on a ServerLevel can bond; any other caller returns without
        // touching state.
        if (!(entity instanceof ServerPlayer hero))
            return;
        if (!(hero.f_19853_ instanceof ServerLevel level))
            return;

        LivingEntity candidate = Events.getLookedAtLiving(hero, SELECT_RANGE);
        // No target, or the player themself, untoggles the skill so it does not stay on with
        // nothing bound.
        if (candidate == null || candidate == hero) {
            hero.m_5661_(Component.m_237113_("LadyDeath: choose a servant. (look at one)")
                    .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD), true);
            instance.setToggled(false);
            return;
        }

        // This branch leaves the toggle as it is, so the prep or run already under way keeps the
        // active skill that Prep.tick and startCutscene require.
        if (Events.PREPS.containsKey(hero.m_20148_()) || Events.RUNS.containsKey(hero.m_20148_())) {
            hero.m_5661_(Component.m_237113_("LadyDeath: already in progress.")
                    .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD), true);
            return;
        }
        // Runs the same liveness check the look-up filter applies, and untoggles on failure.
        if (!candidate.m_6084_()) {
            hero.m_5661_(Component.m_237113_("LadyDeath: that one is beyond reach.")
                    .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD), true);
            instance.setToggled(false);
            return;
        }

        // raise the servant to at least 60% HP now
        float hp = Math.max(1.0f, candidate.m_21233_() * REVIVE_HP_PCT);
        candidate.m_21153_(Math.min(candidate.m_21233_(), Math.max(candidate.m_21223_(), hp)));

        // Marks the servant in persistent data with this hero as owner; Started stays false until
        // startCutscene sets it.
        Events.setServant(candidate, hero);
        Events.setStarted(candidate, false);

        // both are invincible during prep
        Events.beginImmortal(hero);
        Events.beginImmortal(candidate);

        // The hero's UUID is the key for both maps, which is why the in-progress check above and
        // abort can find the entry from the hero alone.
        Events.PREPS.put(hero.m_20148_(), new Events.Prep(level, hero.m_20148_(), candidate.m_20148_(), PREP_TICKS));

        // notify clients of the bonded servant
        CharaPackets.sendToAll(new LadyDeathEventS2C(true, false, 0,
                candidate.m_20185_(), candidate.m_20186_(), candidate.m_20189_(), candidate.m_19879_()));

        hero.m_5661_(Component.m_237113_("LadyDeath: bonded. (3m20s)")
                .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD), true);

        // Sounds and particles are played at the servant's block position as feedback for the
        // bond.
        level.m_5594_(null, candidate.m_20183_(), SoundEvents.f_11860_, SoundSource.HOSTILE, 1.1f, 0.55f);
        level.m_5594_(null, candidate.m_20183_(), SoundEvents.f_12554_, SoundSource.HOSTILE, 0.7f, 0.65f);

        level.m_8767_(ParticleTypes.f_123746_,
                candidate.m_20185_(), candidate.m_20186_() + 1.0, candidate.m_20189_(),
                26, 0.6, 0.6, 0.6, 0.02);
        level.m_8767_(ParticleTypes.f_123762_,
                candidate.m_20185_(), candidate.m_20186_() + 1.0, candidate.m_20189_(),
                16, 0.7, 0.8, 0.7, 0.01);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        // Non-player or client-side toggles are ignored.
        if (!(entity instanceof ServerPlayer hero))
            return;
        if (!(hero.f_19853_ instanceof ServerLevel level))
            return;
        // abort with sendOff true clears any prep or run for this hero and tells every client to
        // turn the effect off.
        Events.abort(level, hero.m_20148_(), true);
        hero.m_5661_(Component.m_237113_("LadyDeath: silent.").m_130940_(ChatFormatting.DARK_GRAY), true);
    }

    // ==========================================================================
    // EVENTS
    // ==========================================================================
    @Mod.EventBusSubscriber(modid = "tensuramoreskills")
    public static class Events {

        /**
         * At most one prep and one run per hero, each keyed by the hero's UUID. ConcurrentHashMap
         * lets onServerTick and abort remove entries while the same map is being iterated.
         */
        private static final Map<UUID, Prep> PREPS = new ConcurrentHashMap<>();
        private static final Map<UUID, Run> RUNS = new ConcurrentHashMap<>();

        // spacing knobs
        private static final int INTRO_GAP_TICKS = 50;
        private static final int END_DIALOGUE_START_TICKS_LEFT = 20 * 20;
        private static final int END_DIALOGUE_GAP_TICKS = 40;

        // -------------------- SKILL LOOKUP --------------------
        private static ManasSkill getSkill() {
            // Resolves the skill by its registry id; returns null if that id is not registered.
            return SkillAPI.getSkillRegistry().getValue(new ResourceLocation("tensuramoreskills", "ladydeath_servant"));
        }

        private static ManasSkillInstance getInstance(ServerPlayer p) {
            ManasSkill s = getSkill();
            if (s == null)
                return null;
            // Returns null when the skill is unregistered or the player does not hold it.
            return SkillAPI.getSkillsFrom(p).getSkill(s).orElse(null);
        }

        /**
         * Gate used by Prep.tick and startCutscene: the scene continues only while the player
         * still has the skill toggled on.
         */
        private static boolean isActive(ServerPlayer p) {
            ManasSkillInstance inst = getInstance(p);
            return inst != null && inst.isToggled();
        }

        // -------------------- NBT HELPERS --------------------
        private static CompoundTag root(LivingEntity e) {
            // Compound under NBT_ROOT in the entity's persistent data. Writers below always put it
            // back through saveRoot, so changes reach persistent data whether or not a stored
            // compound was returned.
            return e.getPersistentData().m_128469_(NBT_ROOT);
        }

        private static void saveRoot(LivingEntity e, CompoundTag r) {
            e.getPersistentData().m_128365_(NBT_ROOT, r);
        }

        private static boolean isServant(LivingEntity e) {
            return root(e).m_128471_(NBT_SERVANT);
        }

        /**
         * Returns null when no owner UUID has been written.
         */
        private static UUID getOwner(LivingEntity e) {
            CompoundTag r = root(e);
            return r.m_128403_(NBT_OWNER) ? r.m_128342_(NBT_OWNER) : null;
        }

        private static boolean started(LivingEntity e) {
            return root(e).m_128471_(NBT_STARTED);
        }

        /**
         * Read-modify-write of the Started flag, leaving the other keys in the compound intact.
         */
        private static void setStarted(LivingEntity e, boolean v) {
            CompoundTag r = root(e);
            r.m_128379_(NBT_STARTED, v);
            saveRoot(e, r);
        }

        /**
         * Sets Servant true, records the owner's UUID and resets Started, then stores the
         * compound.
         */
        private static void setServant(LivingEntity victim, ServerPlayer owner) {
            CompoundTag r = root(victim);
            r.m_128379_(NBT_SERVANT, true);
            r.m_128362_(NBT_OWNER, owner.m_20148_());
            r.m_128379_(NBT_STARTED, false);
            saveRoot(victim, r);
        }

        // ==========================================================================
        // Text helpers (speaker names)
        // ==========================================================================
        private static Component nameCaedros() {
            // Speaker name built from two differently coloured parts; the other name helpers each
            // return a single coloured, bold word.
            return Component.m_237113_("Caedros ")
                    .m_130944_(ChatFormatting.WHITE, ChatFormatting.BOLD)
                    .m_7220_(Component.m_237113_("Vael").m_130944_(ChatFormatting.RED, ChatFormatting.BOLD));
        }

        private static Component nameLadyDeath() {
            return Component.m_237113_("Lady Death").m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD);
        }

        private static Component nameNodens() {
            return Component.m_237113_("Nodens").m_130944_(ChatFormatting.BLACK, ChatFormatting.BOLD);
        }

        private static Component nameDrearyd() {
            return Component.m_237113_("Drearyd").m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD);
        }

        private static Component nameAzathoth() {
            return Component.m_237113_("Azathoth").m_130944_(ChatFormatting.BLACK, ChatFormatting.BOLD);
        }

        /**
         * Sends only to players in the given level, so players in other dimensions see none of the
         * dialogue.
         */
        private static void broadcast(ServerLevel level, Component line) {
            for (ServerPlayer sp : level.m_6907_())
                sp.m_213846_(line);
        }

        /**
         * Formats a line as name, a bold dark-gray ": " and the message in the given colour.
         */
        private static void speak(ServerLevel level, Component who, ChatFormatting textColor, String msg) {
            Component line = Component.m_237119_()
                    .m_7220_(who)
                    .m_7220_(Component.m_237113_(": ").m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.BOLD))
                    .m_7220_(Component.m_237113_(msg).m_130940_(textColor));
            broadcast(level, line);
        }

        /**
         * Prefixed "LadyDeath: " voice that Run uses for its lines; like broadcast, it reaches
         * only players in this level.
         */
        private static void say(ServerLevel level, String msg) {
            Component line = Component.m_237113_("LadyDeath: ")
                    .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD)
                    .m_7220_(Component.m_237113_(msg).m_130940_(ChatFormatting.RED));
            for (ServerPlayer sp : level.m_6907_())
                sp.m_213846_(line);
        }

        // -------------------- IMMORTAL --------------------
        private static void beginImmortal(LivingEntity e) {
            // The tag is what the event handlers check; the flag is set alongside it and reapplied
            // every tick by hardEnforceImmortal.
            e.m_20049_(TAG_IMMORTAL);
            e.m_20331_(true);
        }

        /**
         * Clears both the tag and the flag, so the handlers stop protecting the entity from this
         * point.
         */
        private static void endImmortal(LivingEntity e) {
            e.m_20137_(TAG_IMMORTAL);
            e.m_20331_(false);
        }

        /**
         * Clears immortality for a pending prep. For a running cutscene before the burst, the
         * servant's invulnerable flag and AI are restored.
         */
        private static void abort(ServerLevel level, UUID heroId, boolean sendOff) {
            // First ends immortality for a pending prep, looking up both entities; either one may
            // already be gone, hence the null checks.
            Prep p = PREPS.remove(heroId);
            if (p != null) {
                // The hero is found through the server's player list rather than the prep's level.
                ServerPlayer hero = level.m_7654_().m_6846_().m_11259_(heroId);
                LivingEntity servant = p.servant(level);
                if (hero != null)
                    endImmortal(hero);
                if (servant != null)
                    endImmortal(servant);
            }

            // A run that has not yet burst still has the servant frozen and flagged from t = 0, so
            // those two settings are reset; after the burst Run has already reset them itself.
            Run r = RUNS.remove(heroId);
            if (r != null && !r.burstDone && r.level.m_8791_(r.servantId) instanceof LivingEntity le) {
                le.m_20331_(false);
                if (le instanceof Mob m)
                    m.m_21557_(false);
            }
            if (r != null && sendOff) {
                CharaPackets.sendToAll(new LadyDeathEventS2C(false, false, 0, 0, 0, 0, -1));
            }

            // Every abort with sendOff true sends the off packet, whether or not a prep or run was
            // found.
            if (sendOff) {
                CharaPackets.sendToAll(new LadyDeathEventS2C(false, false, 0, 0, 0, 0, -1));
            }
        }

        // ==========================================================================
        // IMMORTAL EVENT HANDLERS
        // ==========================================================================
        private static boolean isImmortal(LivingEntity e) {
            // Immortality is decided only by the entity's tag, not by the flag.
            return e.m_19880_().contains(TAG_IMMORTAL);
        }

        /**
         * Reapplies the flag, runs two further resets on the entity, and lifts health to 1 if it
         * has reached zero, so a death that slips past the handlers still leaves the entity alive.
         */
        private static void hardEnforceImmortal(LivingEntity e) {
            e.m_20331_(true);
            e.m_20095_();
            e.m_20301_(e.m_6062_());
            if (e.m_21223_() <= 0.0f)
                e.m_21153_(1.0f);
        }

        /**
         * HIGHEST priority cancels the attack before listeners at lower priorities handle it; all
         * immortal handlers ignore client-side entities.
         */
        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public static void onImmortalNoAttack(LivingAttackEvent event) {
            if (!(event.getEntity().f_19853_ instanceof ServerLevel))
                return;
            LivingEntity e = event.getEntity();
            if (!isImmortal(e))
                return;
            event.setCanceled(true);
        }

        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public static void onImmortalNoDamage(LivingDamageEvent event) {
            if (!(event.getEntity().f_19853_ instanceof ServerLevel))
                return;
            LivingEntity e = event.getEntity();
            if (!isImmortal(e))
                return;
            event.setCanceled(true);
        }

        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public static void onImmortalNoHurt(LivingHurtEvent event) {
            if (!(event.getEntity().f_19853_ instanceof ServerLevel))
                return;
            LivingEntity e = event.getEntity();
            if (!isImmortal(e))
                return;
            // The amount is zeroed as well as the event cancelled, so a listener that still reads
            // the amount sees no damage.
            event.setAmount(0.0f);
            event.setCanceled(true);
        }

        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public static void onImmortalNoDeath(LivingDeathEvent event) {
            if (!(event.getEntity().f_19853_ instanceof ServerLevel))
                return;
            LivingEntity e = event.getEntity();
            if (!isImmortal(e))
                return;
            // Cancelling the death alone could leave health at zero, so hardEnforceImmortal
            // restores at least 1 HP straight away.
            event.setCanceled(true);
            hardEnforceImmortal(e);
        }

        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public static void onImmortalProjectileImpact(ProjectileImpactEvent event) {
            if (!(event.getEntity().f_19853_ instanceof ServerLevel))
                return;
            // Only hits on a living entity are blocked; block hits and hits on other entity types
            // pass through.
            if (event.getRayTraceResult() instanceof EntityHitResult ehr
                    && ehr.m_82443_() instanceof LivingEntity hit) {
                if (!isImmortal(hit))
                    return;
                event.setCanceled(true);
            }
        }

        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public static void onImmortalTick(LivingEvent.LivingTickEvent event) {
            if (!(event.getEntity().f_19853_ instanceof ServerLevel))
                return;
            LivingEntity e = event.getEntity();
            if (!isImmortal(e))
                return;
            // Runs every living tick, so the immortal state is refreshed continuously even if
            // something else clears the flag.
            hardEnforceImmortal(e);
        }

        // -------------------- LOOK-AT TARGET --------------------
        private static LivingEntity getLookedAtLiving(ServerPlayer player, double range) {
            // Casts a ray from the eye position along the look vector, range blocks long, and
            // returns the closest living entity it passes through.
            Vec3 eye = player.m_20299_(1.0f);
            Vec3 look = player.m_20154_();
            Vec3 end = eye.m_82549_(look.m_82490_(range));

            // Candidate search box: the player's bounding box stretched along the whole ray and
            // inflated by 2 on each side, so entities just off the ray line are still tested.
            AABB box = player.m_20191_().m_82369_(look.m_82490_(range)).m_82400_(2.0);
            List<LivingEntity> list = player.f_19853_.m_6443_(LivingEntity.class, box,
                    e -> e != player && e.m_6084_() && !e.m_5833_());

            LivingEntity best = null;
            // Starting at range means only hits strictly closer than the ray's end are taken.
            double bestDist = range;

            for (LivingEntity e : list) {
                // Each target's box is padded by 0.35 so thin or small mobs are easier to pick.
                AABB eb = e.m_20191_().m_82400_(0.35);
                Optional<Vec3> hit = eb.m_82371_(eye, end);
                // If the eye is already inside a padded box that entity wins at distance 0 and the
                // search stops.
                if (eb.m_82390_(eye)) {
                    best = e;
                    bestDist = 0.0;
                    break;
                }
                // The nearest hit wins: with hits at 12 and 7 blocks the entity at 7 is returned
                // whatever the list order.
                if (hit.isPresent()) {
                    double d = eye.m_82554_(hit.get());
                    if (d < bestDist) {
                        bestDist = d;
                        best = e;
                    }
                }
            }
            return best;
        }

        private static void startCutscene(ServerLevel level, ServerPlayer hero, LivingEntity servant) {
            // Does nothing unless the skill is still toggled on.
            if (!isActive(hero))
                return;

            // From here Run keeps the servant alive with the plain invulnerable flag and frozen AI
            // instead of the immortal tag, and the hero is no longer protected.
            endImmortal(hero);
            endImmortal(servant);

            setStarted(servant, true);
            // Started = true and TAG_EVENT mark the servant as being in the cutscene.
            servant.m_20049_(TAG_EVENT);

            // Moves the hero from PREPS to RUNS. onServerTick handles RUNS after PREPS, so the new
            // Run gets its t = 0 tick in the same server tick.
            PREPS.remove(hero.m_20148_());
            RUNS.put(hero.m_20148_(), new Run(level, servant.m_20148_(), hero.m_20148_()));
        }

        // ==========================================================================
        // TICK
        // ==========================================================================
        @SubscribeEvent
        public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
            // Only a pending prep is aborted on logout; a running cutscene carries on and simply
            // skips the hero event at its end if the hero cannot be found.
            Prep p = PREPS.get(event.getEntity().m_20148_());
            if (p != null)
                abort(p.level, p.heroId, true);
        }

        @SubscribeEvent
        public static void onServerTick(TickEvent.ServerTickEvent e) {
            // Only the END phase counts, so each prep and run advances exactly once per server
            // tick.
            if (e.phase != TickEvent.Phase.END)
                return;

            if (!PREPS.isEmpty()) {
                for (Map.Entry<UUID, Prep> en : PREPS.entrySet()) {
                    UUID id = en.getKey();
                    Prep p = en.getValue();
                    // A tick that returns false ends the entry; removing an id that abort or
                    // startCutscene already removed does nothing.
                    if (p == null || !p.tick()) {
                        PREPS.remove(id);
                    }
                }
            }

            if (!RUNS.isEmpty()) {
                for (Map.Entry<UUID, Run> en : RUNS.entrySet()) {
                    UUID id = en.getKey();
                    Run r = en.getValue();
                    if (r == null || !r.tick()) {
                        RUNS.remove(id);
                    }
                }
            }
        }

        // ==========================================================================
        // INTRO DIALOGUE LINES
        // ==========================================================================
        private static final String[] INTRO_LINES = new String[] {
                "Hear my words, and hear them well.",
                "My name is Caedros Vael.",
                "I am speaking to you through power that was never meant to be wielded. Through ∅ & Ω, through endings that have already happened and beginnings that should not exist. Hear me while you are able.",
                "The chains are broken.",
                "Every Ultimate bound under restriction within has been let loose. The ancient seals failed the moment the last bastion of hope fell on the battlefield where an angel bled out in the rain. And now, Nodens reigns free once more.",
                "I did not do this to rule you, nor did I do this to save the gods. I did this for Vain.",
                "This land raised me. Its streets taught me how to fight, how to endure, how to bury the dead without asking why they had to die.",
                "And now The End has turned its gaze to it, seeking to meet its disillusioned goals. And it will not stop.",
                "Not until every living thing is reduced to zero. Not until Lady Death’s wish is finally fulfilled.",
                "I refuse it.",
                "I have torn the puppet strings from this body. Whatever was steering me is gone now, and the cost is simple: I will not survive this.",
                "My time is measured as my vessel tears apart at its seams. If only for a moment, I have attained God Of Conquest.",
                "That will have to be enough.",
                "So I ask you this. How far will your wishes drag you?",
                "Far enough to kill an angel? Far enough to hear her bones crack beneath your void?",
                "Far enough to leave her body and spirit broken, laying on the cold hard ground like an unwanted toy..?",
                "You already know your answer.",
                "The world remembers, even if you pretend it didn't happen.",
                "Life means very little to me now. I’ve seen too much of it spill out onto the dirt to pretend otherwise. But do not mistake that for indifference.",
                "I resent you, Drearyd. I will pass judgement on you as she would have wanted.",
                "This is not a warning.",
                "This is a promise."
        };

        // ==========================================================================
        // PREP
        // ==========================================================================
        private static class Prep {
            /**
             * Countdown state for one hero: ticksLeft falls from totalTicks to 0, and introIdx and
             * endIdx record how many lines of each dialogue have been sent.
             */
            final ServerLevel level;
            final UUID heroId;
            final UUID servantId;
            int ticksLeft;

            final int totalTicks;
            int introIdx = 0;

            int endIdx = 0;

            Prep(ServerLevel level, UUID heroId, UUID servantId, int ticksLeft) {
                this.level = level;
                this.heroId = heroId;
                this.servantId = servantId;
                this.ticksLeft = ticksLeft;
                this.totalTicks = ticksLeft;
            }

            /**
             * Looks the hero up in the prep's own level, so a hero who is in another level is
             * treated as missing and the prep aborts.
             */
            ServerPlayer hero(ServerLevel lvl) {
                Player p = lvl.m_46003_(heroId);
                return (p instanceof ServerPlayer sp) ? sp : null;
            }

            LivingEntity servant(ServerLevel lvl) {
                Entity ent = lvl.m_8791_(servantId);
                return (ent instanceof LivingEntity le) ? le : null;
            }

            private void tickIntro() {
                int elapsed = totalTicks - ticksLeft;

                // A while loop rather than an if, so any lines whose time has passed are all sent
                // in order and none is skipped.
                while (introIdx < INTRO_LINES.length
                        && elapsed >= introIdx * INTRO_GAP_TICKS) {
                    String msg = INTRO_LINES[introIdx];

                    // Three lines are matched by substring and rebuilt with coloured speaker names
                    // from their own inline text; editing those entries in INTRO_LINES changes
                    // what is shown only if the matching substring is lost, and then the plain
                    // text is spoken instead.
                    if (msg.contains("Nodens reigns free once more")) {
                        Component rebuilt = Component.m_237119_()
                                .m_7220_(nameCaedros())
                                .m_7220_(Component.m_237113_(": ").m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.BOLD))
                                .m_7220_(Component.m_237113_("Every Ultimate bound under restriction within has been let loose. The ancient seals failed the moment the last bastion of hope fell on the battlefield where an angel bled out in the rain. And now, ")
                                        .m_130940_(ChatFormatting.GRAY))
                                .m_7220_(nameNodens())
                                .m_7220_(Component.m_237113_(" reigns free once more.").m_130940_(ChatFormatting.GRAY));
                        broadcast(level, rebuilt);
                    } else if (msg.contains("Lady Death")) {
                        Component rebuilt = Component.m_237119_()
                                .m_7220_(nameCaedros())
                                .m_7220_(Component.m_237113_(": ").m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.BOLD))
                                .m_7220_(Component.m_237113_("Not until every living thing is reduced to zero. Not until ")
                                        .m_130940_(ChatFormatting.GRAY))
                                .m_7220_(nameLadyDeath())
                                .m_7220_(Component.m_237113_("’s wish is finally fulfilled.").m_130940_(ChatFormatting.GRAY));
                        broadcast(level, rebuilt);
                    } else if (msg.contains("I resent you, Drearyd")) {
                        Component rebuilt = Component.m_237119_()
                                .m_7220_(nameCaedros())
                                .m_7220_(Component.m_237113_(": ").m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.BOLD))
                                .m_7220_(Component.m_237113_("I resent you, ").m_130940_(ChatFormatting.GRAY))
                                .m_7220_(nameDrearyd())
                                .m_7220_(Component.m_237113_(". I will pass judgement on you as she would have wanted.").m_130940_(ChatFormatting.GRAY));
                        broadcast(level, rebuilt);
                    } else {
                        speak(level, nameCaedros(), ChatFormatting.GRAY, msg);
                    }

                    introIdx++;
                }
            }

            private void tickEndDialogue() {
                // Stays silent until 400 ticks remain.
                if (ticksLeft > END_DIALOGUE_START_TICKS_LEFT)
                    return;

                int elapsed = END_DIALOGUE_START_TICKS_LEFT - ticksLeft;

                // indices 0..9
                while (endIdx <= 9 && elapsed >= endIdx * END_DIALOGUE_GAP_TICKS) {
                    switch (endIdx) {
                        case 0 -> speak(level, nameDrearyd(), ChatFormatting.RED, "Its over Caedros. Give it up.");
                        case 1 -> speak(level, nameDrearyd(), ChatFormatting.RED, "You're a sinner masquerading as a savior of the people.");
                        case 2 -> speak(level, nameDrearyd(), ChatFormatting.RED, "Holding and clinging onto this land like a plague, poisoning the minds of others.");
                        case 3 -> speak(level, nameDrearyd(), ChatFormatting.RED, "You convinced creation itself to sin. That body isnt yours to begin with");

                        case 4 -> speak(level, nameCaedros(), ChatFormatting.GRAY, "You, yourself are a sinner.");
                        case 5 -> {
                            Component line = Component.m_237119_()
                                    .m_7220_(nameCaedros())
                                    .m_7220_(Component.m_237113_(": ").m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.BOLD))
                                    .m_7220_(Component.m_237113_("You hold gluttony, and its void ").m_130940_(ChatFormatting.GRAY))
                                    .m_7220_(nameAzathoth())
                                    .m_7220_(Component.m_237113_(".").m_130940_(ChatFormatting.GRAY));
                            broadcast(level, line);
                        }
                        case 6 -> speak(level, nameCaedros(), ChatFormatting.GRAY, "Funnily enough, during our fight..");
                        case 7 -> {
                            Component line = Component.m_237119_()
                                    .m_7220_(nameCaedros())
                                    .m_7220_(Component.m_237113_(": ").m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.BOLD))
                                    .m_7220_(Component.m_237113_("I've linked ").m_130940_(ChatFormatting.GRAY))
                                    .m_7220_(nameNodens())
                                    .m_7220_(Component.m_237113_(" to your ").m_130940_(ChatFormatting.GRAY))
                                    .m_7220_(nameAzathoth())
                                    .m_7220_(Component.m_237113_(", Our time is up.").m_130940_(ChatFormatting.GRAY));
                            broadcast(level, line);
                        }
                        case 8 -> speak(level, nameCaedros(), ChatFormatting.GRAY, "Vain raised a monster, and in return, the monster gave it a tomorrow.");
                        case 9 -> speak(level, nameCaedros(), ChatFormatting.GRAY, "Do not thank me. Just live long enough to forget I ever existed.");
                    }
                    endIdx++;
                }
            }

            boolean tick() {
                ServerPlayer hero = hero(level);
                LivingEntity servant = servant(level);
                // A missing hero or servant, or a servant failing the liveness check, aborts the
                // prep and clears the immortality of whichever of the two can still be found.
                if (hero == null || servant == null || !servant.m_6084_()) {
                    abort(level, heroId, true);
                    return false;
                }
                // Toggling the skill off mid-prep is also caught here, on the next tick.
                if (!isActive(hero)) {
                    abort(level, heroId, true);
                    return false;
                }

                // The flag is reasserted every tick on top of the tag handlers.
                hero.m_20331_(true);
                servant.m_20331_(true);

                tickIntro();
                tickEndDialogue();

                // Resend target info to clients periodically
                if (ticksLeft % 40 == 0) {
                    CharaPackets.sendToAll(new LadyDeathEventS2C(true, false, 0,
                            servant.m_20185_(), servant.m_20186_(), servant.m_20189_(), servant.m_19879_()));
                }

                if (ticksLeft % 20 == 0) {
                    level.m_8767_(ParticleTypes.f_123746_,
                            servant.m_20185_(), servant.m_20186_() + 1.0, servant.m_20189_(),
                            6, 0.35, 0.35, 0.35, 0.01);

                    level.m_8767_(ParticleTypes.f_123783_,
                            hero.m_20185_(), hero.m_20186_() + 1.0, hero.m_20189_(),
                            4, 0.25, 0.35, 0.25, 0.01);
                }

                // Decrementing after the checks means the 4040th tick hands over to startCutscene;
                // returning false lets onServerTick drop the entry.
                ticksLeft--;
                if (ticksLeft <= 0) {
                    startCutscene(level, hero, servant);
                    return false;
                }
                return true;
            }
        }

        // ==========================================================================
        // RUN
        // ==========================================================================
        private static class Run {
            /**
             * State for one cutscene: t counts ticks from 0, rx/ry/rz hold the anchor and later
             * the burst point, and the booleans make the burst, off packet and hero hand-off each
             * happen only once.
             */
            final ServerLevel level;
            final UUID servantId;
            final UUID heroId;

            int t = 0;

            // anchor position
            double rx, ry, rz;

            boolean burstDone = false;
            boolean offSent = false;
            boolean heroStarted = false;

            /**
             * Stays -1 until the burst sets it to 885, which keeps the off-packet check below
             * inactive until then.
             */
            int offAt = -1;

            Run(ServerLevel level, UUID servantId, UUID heroId) {
                this.level = level;
                this.servantId = servantId;
                this.heroId = heroId;
            }

            /**
             * Sets the servant's velocity toward center: a pull that grows as strength divided by
             * distance (distance floored at 0.18) and a sideways swirl built from the unit
             * direction's horizontal parts. Only 45% of the middle component is applied.
             */
            private void pullToCenterViolent(LivingEntity servant, Vec3 center, double strength) {
                Vec3 pos = servant.m_20182_().m_82520_(0.0, 1.0, 0.0);
                Vec3 dir = center.m_82546_(pos);
                // The 0.18 floor stops the pull from blowing up when the servant is almost at the
                // center.
                double dist = Math.max(0.18, dir.m_82553_());
                Vec3 n = dir.m_82490_(1.0 / dist);

                Vec3 swirl = new Vec3(-n.f_82481_, 0.0, n.f_82479_).m_82490_(strength * 2.9);
                Vec3 pull = n.m_82490_((strength * 4.8) / dist);

                servant.m_20334_(pull.f_82479_ + swirl.f_82479_, pull.f_82480_ * 0.45, pull.f_82481_ + swirl.f_82481_);
                // Marks the velocity change so clients receive it.
                servant.f_19864_ = true;
            }

            private ServerPlayer hero() {
                Player p = level.m_46003_(heroId);
                return (p instanceof ServerPlayer sp) ? sp : null;
            }

            private void sendOff() {
                CharaPackets.sendToAll(new LadyDeathEventS2C(false, false, 0, 0, 0, 0, -1));
            }

            /**
             * Advances the scripted cutscene by one tick; returning false ends the run and lets
             * onServerTick remove it.
             */
            boolean tick() {
                Entity ent = level.m_8791_(servantId);
                LivingEntity servant = (ent instanceof LivingEntity le) ? le : null;

                // Losing the servant before the burst ends the run with an off packet; after the
                // burst the run keeps going without it, and the blocks below check for null
                // themselves.
                if (servant == null || !servant.m_6084_()) {
                    if (!burstDone) {
                        sendOff();
                        return false;
                    }
                }

                // On the first tick the servant is frozen in place and flagged, and the anchor is
                // fixed 10 blocks above its feet.
                if (t == 0 && servant != null) {
                    servant.m_20331_(true);
                    servant.m_20334_(0, 0, 0);
                    if (servant instanceof Mob m)
                        m.m_21557_(true);

                    rx = servant.m_20185_();
                    ry = servant.m_20186_() + 10.0;
                    rz = servant.m_20189_();

                    // set anchor on clients too (mode 1)
                    CharaPackets.sendToAll(new LadyDeathEventS2C(true, true, 1, rx, ry, rz, -1));

                    level.m_5594_(null, servant.m_20183_(), SoundEvents.f_11860_, SoundSource.HOSTILE, 1.10f, 0.55f);
                    level.m_5594_(null, servant.m_20183_(), SoundEvents.f_12554_, SoundSource.HOSTILE, 0.70f, 0.65f);
                }

                // Timeline: lines at t = 80, 170 and 270, mode 2 packets at 420 and 680,
                // levitation from 40 to 620, pull from 680 to 819, burst at 820, off packet at
                // 885, hero event at 889.
                if (t == 80)
                    say(level, "I see you now.");
                if (t == 170)
                    say(level, "You have outlived your purpose.");
                if (t == 270)
                    say(level, "Hero… you mistake defiance for strength.");

                if (t == 420) {
                    say(level, "Servant. Return to the void that named you.");
                    if (servant != null) {
                        // Mode 2 includes the servant's entity id when it exists; otherwise -1 is
                        // sent so the client effect can still play.
                        CharaPackets.sendToAll(new LadyDeathEventS2C(true, true, 2, rx, ry, rz, servant.m_19879_()));
                        level.m_5594_(null, servant.m_20183_(), SoundEvents.f_12563_, SoundSource.HOSTILE, 1.0f, 0.70f);
                        level.m_5594_(null, servant.m_20183_(), SoundEvents.f_11860_, SoundSource.HOSTILE, 0.85f, 0.55f);
                    } else {
                        // still broadcast the event so visuals can run without server entity
                        CharaPackets.sendToAll(new LadyDeathEventS2C(true, true, 2, rx, ry, rz, -1));
                    }
                }

                // fake death: slow levitation plus particles
                if (servant != null && t >= 40 && t <= 620) {
                    // Vertical velocity is overwritten with 0.038 every tick across 581 ticks,
                    // which also cancels any other motion.
                    servant.m_20334_(0, 0.038, 0);
                    servant.f_19864_ = true;

                    // Three particle cadences of 3, 7 and 12 ticks overlap to vary the density.
                    if (t % 3 == 0) {
                        level.m_8767_(ParticleTypes.f_123760_,
                                servant.m_20185_(), servant.m_20186_() + 1.0, servant.m_20189_(),
                                14, 0.9, 1.5, 0.9, 0.03);
                    }
                    if (t % 7 == 0) {
                        level.m_8767_(ParticleTypes.f_123762_,
                                servant.m_20185_(), servant.m_20186_() + 1.0, servant.m_20189_(),
                                10, 0.9, 1.4, 0.9, 0.01);
                    }
                    if (t % 12 == 0) {
                        level.m_8767_(ParticleTypes.f_123783_,
                                servant.m_20185_(), servant.m_20186_() + 1.3, servant.m_20189_(),
                                16, 0.7, 1.2, 0.7, 0.01);
                    }
                }

                if (t == 680) {
                    say(level, "and be remembered.");
                    if (servant != null) {
                        CharaPackets.sendToAll(new LadyDeathEventS2C(true, true, 2, rx, ry, rz, servant.m_19879_()));
                        level.m_5594_(null, servant.m_20183_(), SoundEvents.f_12563_, SoundSource.HOSTILE, 1.20f, 0.80f);
                    } else {
                        CharaPackets.sendToAll(new LadyDeathEventS2C(true, true, 2, rx, ry, rz, -1));
                    }
                }

                // strength grows linearly: 0.85 at t = 680, 2.50 at t = 750 and about 4.12 at t =
                // 819.
                if (servant != null && t >= 680 && t < 820) {
                    // The center is taken from the servant itself, 0.2 above the point
                    // pullToCenterViolent starts from. When both are read from the same spot the
                    // direction is purely vertical, so the swirl is zero and the applied upward
                    // speed is strength * 4.8 / 0.2 * 0.45, which is 9.18 at t = 680.
                    Vec3 center = new Vec3(servant.m_20185_(), servant.m_20186_() + 1.2, servant.m_20189_());
                    double ramp = (t - 680) / 140.0;
                    double strength = 0.85 + ramp * 3.30;
                    pullToCenterViolent(servant, center, strength);

                    level.m_8767_(ParticleTypes.f_123789_,
                            servant.m_20185_(), servant.m_20186_() + 1.2, servant.m_20189_(),
                            26, 1.6, 0.9, 1.6, 0.03);

                    if (t % 4 == 0) {
                        level.m_8767_(ParticleTypes.f_123799_,
                                servant.m_20185_(), servant.m_20186_() + 1.0, servant.m_20189_(),
                                18, 0.9, 0.6, 0.9, 0.01);
                    }
                }

                // The burst fires once, at t = 820.
                if (t == 820 && !burstDone) {
                    burstDone = true;

                    // The servant's position is used if it still exists, otherwise the anchor.
                    final double bx = servant != null ? servant.m_20185_() : rx;
                    final double by = servant != null ? servant.m_20186_() + 1.2 : ry;
                    final double bz = servant != null ? servant.m_20189_() : rz;

                    // Mode 3 packet at the burst point.
                    CharaPackets.sendToAll(new LadyDeathEventS2C(true, true, 3, bx, by, bz, -1));

                    level.m_5594_(null, new BlockPos(bx, by, bz), SoundEvents.f_11891_, SoundSource.HOSTILE, 2.00f, 0.75f);
                    level.m_5594_(null, new BlockPos(bx, by, bz), SoundEvents.f_11913_, SoundSource.HOSTILE, 1.60f, 0.60f);

                    level.m_8767_(ParticleTypes.f_123812_, bx, by, bz, 1, 0, 0, 0, 0);
                    level.m_8767_(ParticleTypes.f_123813_, bx, by, bz, 72, 3.2, 2.5, 3.2, 0.02);
                    level.m_8767_(ParticleTypes.f_123799_, bx, by, bz, 820, 3.6, 2.4, 3.6, 0.04);
                    level.m_8767_(ParticleTypes.f_123747_, bx, by, bz, 18, 0.8, 0.8, 0.8, 0.00);
                    level.m_8767_(ParticleTypes.f_123789_, bx, by, bz, 620, 3.4, 2.6, 3.4, 0.03);

                    // From here rx/ry/rz hold the burst point, so the trailing particles below are
                    // placed relative to it.
                    rx = bx; ry = by; rz = bz;

                    // Resets the flag and AI setting from t = 0, so abort has nothing left to
                    // restore after this point.
                    if (servant != null) {
                        servant.m_20331_(false);
                        if (servant instanceof Mob m)
                            m.m_21557_(false);
                        // Non-player servants receive one more call that player servants are
                        // spared.
                        if (!(servant instanceof Player))
                            servant.m_146870_();
                    }
                    offAt = 820 + EXTRA_BURST_TICKS + OFF_AFTER_TICKS;
                }

                // Particle clouds 8 blocks below the burst point; the run ends at t = 889, so in
                // practice this window stops there.
                if (t >= 820 && t < 900) {
                    if (t % 2 == 0) {
                        level.m_8767_(ParticleTypes.f_123799_, rx, ry - 8.0, rz, 60, 3.4, 2.8, 3.4, 0.02);
                    }
                    if (t % 3 == 0) {
                        level.m_8767_(ParticleTypes.f_123760_, rx, ry - 8.0, rz, 90, 3.8, 2.9, 3.8, 0.04);
                    }
                }

                // At t = 885 every client gets the off packet, once.
                if (!offSent && offAt >= 0 && t >= offAt) {
                    offSent = true;
                    sendOff();
                }

                // Four ticks after the off packet, at t = 889, the hero event starts if the hero
                // is found in this level and passes the liveness check, and the run ends either
                // way.
                if (!heroStarted && offSent && t >= (offAt + 4)) {
                    heroStarted = true;
                    ServerPlayer hero = hero();
                    if (hero != null && hero.m_6084_()) {
                        LadyDeathHeroEvent.start(level, hero);
                    }
                    return false;
                }

                // t only advances while the run continues, so each scheduled t value is reached on
                // exactly one tick.
                t++;
                return true;
            }
        }
    }
}
