/*
 * Routes a world-item id to one of six server-side effects and holds the persistent-data keys and
 * timings those effects share. castWorldItem picks the effect with a switch. Some effects finish
 * here: granting a skill, or giving the nearest living entity a temporary owner. Others only set
 * tags on the player's persistent data, namely the True Death window and the Ouroboros wish
 * window. Longinus, Depiction and Ouroboros pass control to separate UI or handler classes. This
 * class only writes the tick counters and cooldown tag it declares, or reads them; it never counts
 * them down.
 */
package com.github.prinevo.moreskills.ability.skill.ultimate.ainz;

import com.github.manasmods.manascore.api.skills.ManasSkill;
import com.github.manasmods.manascore.api.skills.SkillAPI;
import com.github.manasmods.tensura.ability.SkillUtils;
import com.github.manasmods.tensura.capability.ep.ITensuraEPCapability;
import com.github.manasmods.tensura.capability.ep.TensuraEPCapability;
import com.github.manasmods.tensura.entity.template.TensuraHorseEntity;
import com.github.manasmods.tensura.entity.template.TensuraTamableEntity;
import com.github.manasmods.tensura.world.TensuraGameRules;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

/**
 * Holds only static members; the private constructor stops it from being instantiated.
 */
public final class AinzWorldItemLogic {
    /* -----------------------------
       Rulebook IDs
       ----------------------------- */
    public static final String WORLD_GOAL_ALL_LIFE_IS_DEATH = "WORLD_GOAL_ALL_LIFE_IS_DEATH";
    /**
     * Each id string equals its constant's name, and castWorldItem matches on these exact values,
     * so callers must pass the same strings.
     */
    public static final String WORLD_DOWNFALL = "WORLD_DOWNFALL";
    public static final String WORLD_LONGINUS = "WORLD_LONGINUS";
    public static final String WORLD_OUROBOROS = "WORLD_OUROBOROS";
    public static final String WORLD_DEPICTION_OF_NATURE_AND_SOCIETY = "WORLD_DEPICTION_OF_NATURE_AND_SOCIETY";
    public static final String WORLD_NETHERVEIL_OVERMIND = "WORLD_NETHERVEIL_OVERMIND";
    /* -----------------------------
       Gain skill registry
       ----------------------------- */
    private static final ResourceLocation NETHERVEIL_SKILL_ID = new ResourceLocation("tensuramoreskills", "netherveil_overmind");
    /* -----------------------------
       True Death state
       ----------------------------- */
    private static final String TAG_TRUE_DEATH_ARMED = "AinzTrueDeathArmed";
    /**
     * Remaining ticks of the True Death window, paired with the armed flag above.
     */
    private static final String TAG_TRUE_DEATH_TICKS = "AinzTrueDeathTicks";
    private static final int TRUE_DEATH_WINDOW = 160; // 8s

    /* -----------------------------
       Ouroboros persistent state (WITH CHAT MENUS)
       ----------------------------- */
    public static final String TAG_OURO_CD = "AinzOuroCD";

    /**
     * castOuroboros treats a wish as running only when this flag is true and the tick tag below is
     * above zero.
     */
    public static final String TAG_OURO_WISH_ACTIVE = "AinzOuroWishActive";
    public static final String TAG_OURO_WISH_TICKS = "AinzOuroWishTicks";

    // freeze state
    public static final String TAG_OURO_FREEZE_T = "AinzOuroFreezeTicks";

    /**
     * The Ouroboros chat prompt states the 10 s as literal text, so changing this value does not
     * change that message.
     */
    public static final int OURO_WISH_WINDOW_TICKS = 200; // 10s
    /**
     * No code in this class writes this value into TAG_OURO_CD. At 20 ticks per second it equals
     * 400 s, which the recharge message would show as (400s).
     */
    public static final int OURO_COOLDOWN_TICKS = 8000;

    private AinzWorldItemLogic() {}

    /**
     * Unknown ids are not an error here: they produce a red chat line and nothing else.
     */
    public static void castWorldItem(String id, ServerPlayer player) {
        // The cast assumes the caller runs on the server side, where a ServerPlayer's level is a
        // ServerLevel.
        ServerLevel level = (ServerLevel) player.m_9236_();

        switch (id) {
            case WORLD_GOAL_ALL_LIFE_IS_DEATH -> armTrueDeath(player);
            case WORLD_DOWNFALL -> castDownfall(player, level);
            case WORLD_LONGINUS -> castLonginus(player, level);
            case WORLD_OUROBOROS -> castOuroboros(player, level);
            case WORLD_DEPICTION_OF_NATURE_AND_SOCIETY -> castDepictionOfNatureAndSociety(player, level);
            case WORLD_NETHERVEIL_OVERMIND -> grantNetherveilOvermind(player, level);
            default -> player.m_213846_(
                    Component.m_237113_("Unknown world item: " + id).m_130940_(ChatFormatting.RED)
            );
        }
    }

    /* =========================================================
       World Item #6: Grant Netherveil Overmind
       ========================================================= */
    private static void grantNetherveilOvermind(ServerPlayer player, ServerLevel level) {
        // The lookup returns null when no skill is registered under the id. The method then
        // reports it and returns before any sound or grant.
        ManasSkill skill = SkillAPI.getSkillRegistry().getValue(NETHERVEIL_SKILL_ID);
        if (skill == null) {
            player.m_5661_(Component.m_237113_("⚠ Missing skill registry: " + NETHERVEIL_SKILL_ID).m_130940_(ChatFormatting.RED), false);
            return;
        }

        // The boolean only picks which second message is shown; both sounds and the header message
        // play either way.
        boolean learned = SkillUtils.learnSkill(player, skill);

        // feedback
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11860_, SoundSource.PLAYERS, 2.2f, 0.65f);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11736_, SoundSource.PLAYERS, 1.8f, 0.9f);

        player.m_5661_(
                Component.m_237113_("WORLD ITEM: Netherveil Overmind")
                        .m_130944_(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD),
                false
        );
        player.m_5661_(
                Component.m_237113_(learned ? "✦ Skill granted: Netherveil Overmind" : "✦ You already possess Netherveil Overmind")
                        .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD),
                false
        );
    }

    /* =========================================================
       World Item #1: Goal of All Life is Death (True Death mode)
       ========================================================= */
    public static void armTrueDeath(ServerPlayer player) {
        // Calling this again while already armed resets the counter to the full 160 ticks.
        player.getPersistentData().m_128379_(TAG_TRUE_DEATH_ARMED, true);
        player.getPersistentData().m_128405_(TAG_TRUE_DEATH_TICKS, TRUE_DEATH_WINDOW);

        player.m_5661_(
                Component.m_237113_("WORLD ITEM: Goal of All Life is Death")
                        .m_130944_(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD),
                false
        );
    }

    /* =========================================================
       World Item #2: Downfall of Castle and Country
       Temporarily domination (TensuraStyle)
       ========================================================= */
    public static void castDownfall(ServerPlayer player, ServerLevel level) {
        // The gamerule is checked before any search, so with mind control disabled no entity is
        // touched.
        if (TensuraGameRules.noPlayerMindControl(level)) {
            player.m_5661_(Component.m_237113_("Mind-control disabled by gamerule.").m_130940_(ChatFormatting.GRAY), true);
            return;
        }

        // Any living entity in range qualifies, hostile or not. Finding nothing returns silently
        // with no message or sound.
        LivingEntity target = nearestEnemy(player, level, 50.0);
        if (target == null) return;

        // A player whose abilities field f_35934_ is set is skipped silently.
        if (target instanceof Player p && p.m_150110_().f_35934_) return;

        setTemporaryOwnerTensuraStyle(target, player.m_20148_(), 60 * 1000);

        // Only Mob instances get this extra step: their target is set to null and m_21561_ is
        // called with false.
        if (target instanceof Mob mob) {
            mob.m_6710_(null);
            mob.m_21561_(false);
        }

        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11860_, SoundSource.PLAYERS, 2.5f, 0.7f);
        player.m_5661_(
                Component.m_237113_("WORLD ITEM: Downfall of Castle and Country → " + target.m_7755_().getString())
                        .m_130944_(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD),
                false
        );
    }

    /* =========================================================
       World Item #3: Longinus
       Menu-based RESET target selection
       ========================================================= */
    public static void castLonginus(ServerPlayer player, ServerLevel level) {
        player.m_5661_(
                Component.m_237113_("WORLD ITEM: Longinus → Choose a target to RESET")
                        .m_130944_(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD),
                false
        );

        // Longinus costs nothing and has no cooldown here; all selection happens in the opened
        // player list.
        AinzLonginusResetUI.openPlayerList(player);
    }

    /* =========================================================
       World Item #4: Depiction of Nature and Society
       Realm picker UI
       ========================================================= */
    public static void castDepictionOfNatureAndSociety(ServerPlayer player, ServerLevel level) {
        player.m_5661_(
                Component.m_237113_("WORLD ITEM: Depiction of Nature & Society → Choose a realm")
                        .m_130944_(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD),
                false
        );

        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11860_, SoundSource.PLAYERS, 1.6f, 0.75f);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11736_, SoundSource.PLAYERS, 2.0f, 0.9f);

        AinzDepictionOfNatureSocietyUI.open(player);
    }

    /* =========================================================
       World Item #5: Ouroboros (CHAT MENU WISH)
       ========================================================= */
    public static void castOuroboros(ServerPlayer player, ServerLevel level) {
        // Cooldown is checked first, so a running wish cannot be re-shown while recharging.
        // Seconds use integer division, e.g. 8000 ticks shows 400s and 19 ticks shows 0s.
        int cd = player.getPersistentData().m_128451_(TAG_OURO_CD);
        if (cd > 0) {
            player.m_5661_(
                    Component.m_237113_("Ouroboros is recharging... (" + (cd / 20) + "s)")
                            .m_130940_(ChatFormatting.DARK_PURPLE),
                    true
            );
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_11738_, SoundSource.PLAYERS, 0.9f, 1.15f);
            return;
        }

        // if already listening, re-show menu
        boolean active = player.getPersistentData().m_128471_(TAG_OURO_WISH_ACTIVE);
        // If the flag is still true but the ticks have reached 0, this check fails and a fresh
        // wish starts below.
        int t = player.getPersistentData().m_128451_(TAG_OURO_WISH_TICKS);
        if (active && t > 0) {
            player.m_5661_(
                    Component.m_237113_("Ouroboros is already listening... click options in chat.")
                            .m_130944_(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD),
                    true
            );
            AinzOuroborosWishHandler.showMenu(player);
            return;
        }

        // start wish
        player.getPersistentData().m_128379_(TAG_OURO_WISH_ACTIVE, true);
        player.getPersistentData().m_128405_(TAG_OURO_WISH_TICKS, OURO_WISH_WINDOW_TICKS);

        // clear all active effects
        player.m_21219_();

        // cast effects
        AinzSpellEffects.multiRings(level, player.m_20182_().m_82520_(0, 0.2, 0), 24.0, 3, 220, AinzSpellEffects.GLYPH);
        AinzSpellEffects.starPolygon(level, player.m_20182_().m_82520_(0, 0.22, 0), 18.0, 9, 240, AinzSpellEffects.BEAM);

        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11736_, SoundSource.PLAYERS, 2.5f, 0.85f);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11860_, SoundSource.PLAYERS, 1.6f, 0.7f);

        player.m_5661_(
                Component.m_237113_("WORLD ITEM: Ouroboros")
                        .m_130944_(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD),
                false
        );
        player.m_5661_(
                Component.m_237113_("✦ Ouroboros is listening (10s). CLICK options below. (NO TYPING)")
                        .m_130940_(ChatFormatting.DARK_PURPLE),
                false
        );

        // The menu comes after the chat messages, so the clickable options appear below the
        // prompt.
        AinzOuroborosWishHandler.showMenu(player);
    }

    /* =========================================================
       Domination (TensuraStyle temporal owner)
       ========================================================= */
    public static void setTemporaryOwnerTensuraStyle(LivingEntity target, UUID owner, int secondsTicks) {
        // If the target has no EP capability, the Optional is empty and nothing changes. Tamable
        // and horse entities also get their own owner reset, and the sync runs last so clients see
        // both changes.
        TensuraEPCapability.getFrom(target).ifPresent((ITensuraEPCapability cap) -> {
            cap.setTemporaryOwner(owner);

            if (target instanceof TensuraTamableEntity tam) {
                tam.resetOwner(owner);
            } else if (target instanceof TensuraHorseEntity horse) {
                horse.resetOwner(owner);
            }

            TensuraEPCapability.sync(target);
        });
    }

    /**
     * Clears the temporary owner stored on the given player's own capability and syncs it. This is
     * the reverse of what setTemporaryOwnerTensuraStyle sets on a target.
     */
    public static void breakDomination(ServerPlayer player) {
        TensuraEPCapability.getFrom(player).ifPresent((ITensuraEPCapability cap) -> {
            cap.setTemporaryOwner(null);
            TensuraEPCapability.sync(player);
        });
    }

    private static LivingEntity nearestEnemy(ServerPlayer player, ServerLevel level, double range) {
        // The box grows by range along every axis, so it is a cube. Its corners reach past range
        // in straight-line distance.
        AABB box = player.m_20191_().m_82400_(range);
        // The filter excludes the caster and keeps only entities for which m_6084_ returns true.
        List<LivingEntity> list = level.m_6443_(LivingEntity.class, box, e -> e != player && e.m_6084_());
        if (list.isEmpty()) return null;

        // The list is sorted ascending by m_20280_ measured against the player, so index 0 holds
        // the smallest value; ties keep the level's query order.
        list.sort((a, b) -> Double.compare(a.m_20280_(player), b.m_20280_(player)));
        return list.get(0);
    }
}
