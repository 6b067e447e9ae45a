/*
 * Implements an ultimate skill that, while toggled on, keeps a player regenerating and learns from
 * what hits them. Damage keys and status effects the player meets are recorded in a compound under
 * the player's persistent data. Each key gains a damage-reduction percentage and a learned stage
 * from its hit count, and the player can switch each adaptation on or off from a clickable chat
 * menu backed by the "tmsmaho" command. The same stages, and per-target hit counts on the
 * attacking side, let the holder strip barriers and reopen attacks that the Forge bus reports as
 * canceled. Login, clone and respawn handlers keep that stored data and the holder flag in step,
 * and mode 1 of the press action summons an enchanted blade.
 */
package com.github.prinevo.moreskills.ability.skill.ultimate;

import com.github.manasmods.manascore.api.skills.ManasSkill;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.api.skills.SkillAPI;
import com.github.manasmods.manascore.api.skills.capability.SkillStorage;
import com.github.manasmods.tensura.ability.SkillUtils;
import com.github.manasmods.tensura.ability.TensuraSkill;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.capability.ep.TensuraEPCapability;
import com.github.manasmods.tensura.registry.attribute.TensuraAttributeRegistry;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.registry.enchantment.TensuraEnchantments;
import com.github.manasmods.tensura.registry.skill.ResistanceSkills;
import com.github.prinevo.moreskills.registry.TenaddexItems;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import io.github.Memoires.trmysticism.registry.effects.MysticismMobEffects;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.NotNull;

/**
 * Skill instance hooks (toggle, tick, press, damage callbacks) run per holder, while the static
 * subscribers on the Forge bus react to global attack, login, clone, respawn and command events.
 * Both sides share state only through the player's persistent data.
 */
@Mod.EventBusSubscriber(modid = "tensuramoreskills", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class DivineGeneralMahoragaSkill extends Skill {

    public static final ResourceLocation SKILL_ID = new ResourceLocation("tensuramoreskills", "divine_general_mahoraga");

    /**
     * EP cost reported to the skill framework; meetEPRequirement decides eligibility without
     * looking at EP.
     */
    private static final double OBTAIN_COST = 10000000;

    /**
     * Mastery cap used by isMastered, which also picks the blade's enchantment levels.
     */
    private static final int MAX_MASTERY = 6000;

    /**
     * These constants serve both as hit-count thresholds and as the stage numbers those thresholds
     * produce, so stage 3 means "three or more hits". The nullification skill is granted on
     * exactly the second taken hit of a key.
     */
    private static final int GAIN_NULL_AFTER = 2;
    private static final int STAGE_BYPASS_RESIST = 3;
    private static final int STAGE_DEGRADE_NULL = 4;
    private static final int STAGE_BYPASS_NULL = 5;

    /**
     * Damage multiplier for the single degraded hit armed in onAttackCanceled; a 20-damage hit
     * becomes 12.
     */
    private static final float DEGRADE_MULT = 0.60f;

    /**
     * Name of the compound, inside the player's persistent data, that holds every key below except
     * the degrade fields and the holder flag, which sit directly in the persistent data.
     */
    private static final String PD_ROOT = "tms_mahoraga";

    private static final String PD_TAKEN = "takenHits";
    private static final String PD_HIT_COUNTERS = "hitCounters";

    private static final String PD_ADAPTED_EFFECTS = "adaptedEffects";
    private static final String PD_ENABLED_EFFECTS = "enabledEffects";

    private static final String PD_ADAPTED_DAMAGE = "adaptedDamage";
    private static final String PD_ENABLED_DAMAGE = "enabledDamage";

    private static final String PD_LEARNED_STAGE = "learnedStage";
    private static final String PD_DEGRADE_NEXT = "degradeNext";
    private static final String PD_DEGRADE_KEY = "degradeKey";
    private static final String PD_DEGRADE_TARGET = "degradeTarget";

    private static final String PD_DAMAGE_DR = "damageDR";
    /**
     * Cached "player has this skill" flag, read by the static attack handler so it can skip the
     * skill registry lookup on every canceled attack.
     */
    private static final String PD_HAS_MAHO = "tms_has_mahoraga";

    public static final String TAG_BLADE = "tms_extermination_blade";
    /**
     * Ticks of cooldown after summoning the blade; at 20 ticks per second this is ten seconds.
     */
    private static final int BLADE_COOLDOWN = 200;

    /**
     * Tick counter persisted under the root so the learning bonus fires once every 20 ticks.
     */
    private static final String PD_GLOBAL_TICK = "globalTick";
    private static final int LEARNING_BONUS_PER_SECOND = 50;


    /**
     * Effects and reflective methods looked up lazily and kept in volatile fields, so later calls
     * skip the registry or reflection lookup.
     */
    private static volatile MobEffect CACHED_INSTANT_REGEN;
    private static volatile MobEffect CACHED_SELF_REGEN;

    private static volatile Method CACHED_ADD_MASTERY_ENTITY_INT;
    private static volatile Method CACHED_ADD_MASTERY_INT;

    /**
     * Maps effect id strings to resolved effects; only successful lookups are stored, so unknown
     * ids are retried on each call.
     */
    private static final Map<String, MobEffect> EFFECT_CACHE = new ConcurrentHashMap<>();

    public DivineGeneralMahoragaSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public double getObtainingEpCost() {
        return OBTAIN_COST;
    }

    @Override
    public int getMaxMastery() {
        return MAX_MASTERY;
    }

    /**
     * The newEP argument is ignored: the skill can only be obtained once the "adaptability" skill
     * from the same namespace is mastered by this player. A missing storage or unregistered skill
     * makes it unobtainable.
     */
    @Override
    public boolean meetEPRequirement(Player player, double newEP) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        if (storage == null) return false;
        ManasSkill adaptability = SkillAPI.getSkillRegistry().getValue(new ResourceLocation("tensuramoreskills", "adaptability"));
        if (adaptability == null) return false;
        return storage.getSkill(adaptability).map(inst -> inst.isMastered(player)).orElse(false);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("tensuramoreskills", "textures/skill/ultimate/mahoraga.png");
    }

    @Override
    public boolean canBeToggled(@NotNull ManasSkillInstance instance, @NotNull LivingEntity living) {
        return true;
    }

    @Override
    public int modes() {
        return 2;
    }

    @Override
    public int nextMode(@NotNull LivingEntity entity, TensuraSkillInstance instance, boolean reverse) {
        // Flips between the two modes; the reverse flag has no effect because there are only two.
        int m = instance.getMode();
        return (m == 1) ? 2 : 1;
    }

    @Override
    public Component getModeName(int mode) {
        return switch (mode) {
            case 1 -> Component.m_237115_("tensuramoreskills.skill.mode.divine_general_mahoraga.1");
            case 2 -> Component.m_237115_("tensuramoreskills.skill.mode.divine_general_mahoraga.2");
            default -> Component.m_237119_();
        };
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    /**
     * Regeneration starts at once on toggle-on instead of waiting for the next tick.
     */
    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        applyInfiniteRegen(entity);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        // Only instant regeneration is removed here, so a non-player holder keeps any
        // self-regeneration it already has until that runs out.
        MobEffect eff = instantRegen();
        if (eff != null) entity.m_21195_(eff);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // All adaptation and cleansing logic is player-only and runs only while toggled.
        if (!(entity instanceof ServerPlayer sp)) return;
        if (!instance.isToggled()) return;

        applyInfiniteRegen(sp);

        // The counter wraps at 20: stored values 0..19, and the twentieth tick resets it to 0 and
        // grants the bonus.
        CompoundTag r = root(sp);
        int t = r.m_128451_(PD_GLOBAL_TICK) + 1;
        if (t >= 20) {
            t = 0;
            applyLearningBonus(sp, instance, LEARNING_BONUS_PER_SECOND);
        }
        r.m_128405_(PD_GLOBAL_TICK, t);

        // Every active effect is recorded before cleansing, so an effect the player has switched
        // on is still seen as adapted; a newly seen one reopens the menu.
        boolean newEff = adaptCurrentlyActiveEffects(sp);
        if (newEff) sendClickableMenu(sp);

        // Removes any active effect whose id the player has switched on, every tick, on top of the
        // immunity list below.
        cleanseEnabledEffectsHard(sp);
    }

    /**
     * Resolves the registry object once; if it throws because the effect isn't available, null is
     * returned and the next call tries again.
     */
    private static MobEffect instantRegen() {
        MobEffect v = CACHED_INSTANT_REGEN;
        if (v != null) return v;
        try {
            v = TensuraMobEffects.INSTANT_REGENERATION.get();
            CACHED_INSTANT_REGEN = v;
            return v;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static MobEffect selfRegen() {
        MobEffect v = CACHED_SELF_REGEN;
        if (v != null) return v;
        try {
            v = TensuraMobEffects.SELF_REGENERATION.get();
            CACHED_SELF_REGEN = v;
            return v;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Players get instant regeneration at amplifier 1, other entities self-regeneration at
     * amplifier 30. A fresh 240-tick instance is applied only when the effect is missing, has
     * under 200 ticks left or has another amplifier, so calls every tick refresh it roughly every
     * 40 ticks rather than every tick.
     */
    private static void applyInfiniteRegen(LivingEntity entity) {
        if (entity instanceof Player) {
            MobEffect eff = instantRegen();
            if (eff == null) return;

            MobEffectInstance cur = entity.m_21124_(eff);
            if (cur == null || cur.m_19557_() < 200 || cur.m_19564_() != 1) {
                entity.m_7292_(new MobEffectInstance(eff, 240, 1, false, false, false));
            }
        } else {
            MobEffect eff = selfRegen();
            if (eff == null) return;

            MobEffectInstance cur = entity.m_21124_(eff);
            if (cur == null || cur.m_19557_() < 200 || cur.m_19564_() != 30) {
                entity.m_7292_(new MobEffectInstance(eff, 240, 30, false, false, false));
            }
        }
    }

    /**
     * While toggled, the list always holds the two fixed effects whose lookups succeed, plus, for
     * server players, every switched-on effect id that still resolves in the effect registry. When
     * untoggled it is empty.
     */
    @Override
    public @NotNull List<MobEffect> getImmuneEffects(ManasSkillInstance instance, @NotNull LivingEntity entity) {
        List<MobEffect> list = new ArrayList<>();
        if (!instance.isToggled()) return list;

        try {
            list.add(MysticismMobEffects.STAGNATE.get());
        } catch (Throwable ignored) {
        }
        try {
            list.add(TensuraMobEffects.INFINITE_IMPRISONMENT.get());
        } catch (Throwable ignored) {
        }

        if (entity instanceof ServerPlayer sp) {
            CompoundTag root = root(sp);

            ListTag enabled = root.m_128437_(PD_ENABLED_EFFECTS, 8);
            for (int i = 0; i < enabled.size(); i++) {
                String id;
                // Unreadable or blank entries are skipped rather than failing the whole list.
                try {
                    id = enabled.m_128778_(i);
                } catch (Throwable t) {
                    continue;
                }
                if (id == null || id.isEmpty()) continue;
                MobEffect eff = resolveEffectCached(id);
                if (eff != null) list.add(eff);
            }
        }

        return list;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer sp)) return;

        // Defaults to mode 1; a non-Tensura instance makes the cast below throw and the catch
        // keeps that default.
        int mode = 1;
        if (instance instanceof TensuraSkillInstance tsi) {
            mode = tsi.getMode();
        } else {
            try {
                mode = ((TensuraSkillInstance) instance).getMode();
            } catch (Throwable ignored) {
            }
        }

        if (mode == 1) {
            // Mode 1 summons the blade. Mode 2 only shows the adaptation menu and needs the skill
            // toggled on.
            if (instance.onCoolDown()) return;

            // Only one tagged blade may exist across the inventory lists; a duplicate attempt
            // costs a short 20-tick cooldown instead of the full one.
            if (hasBladeAnywhere(sp)) {
                sp.m_5661_(Component.m_237113_("Extermination Blade already in your inventory.").m_130940_(ChatFormatting.GRAY), true);
                instance.setCoolDown(20);
                return;
            }

            ItemStack blade = BladeUtil.createBladeStack(instance.isMastered(sp));
            // The main hand is filled if empty, then the off hand, and otherwise the last branch
            // hands the stack to the player.
            if (sp.m_21205_().m_41619_()) {
                sp.m_21008_(InteractionHand.MAIN_HAND, blade);
            } else if (sp.m_21206_().m_41619_()) {
                sp.m_21008_(InteractionHand.OFF_HAND, blade);
            } else {
                sp.m_36356_(blade);
            }

            instance.setCoolDown(BLADE_COOLDOWN);
            sp.m_5661_(Component.m_237113_("You summon the Extermination Blade.").m_130940_(ChatFormatting.LIGHT_PURPLE), true);
            return;
        }

        if (!instance.isToggled()) return;
        sendClickableMenu(sp);
    }

    /**
     * Runs on the attack event, before damage is applied, and counts hits the player survives. It
     * records the key and effects, raises damage reduction and stage, and may grant a
     * nullification skill.
     */
    @Override
    public void onBeingDamaged(ManasSkillInstance instance, LivingAttackEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        if (event.isCanceled()) return;
        if (!instance.isToggled()) return;

        float incoming = event.getAmount();
        // A hit at or above current health is not learned from; with 10 health, an attack of 10 is
        // skipped while 9.5 is counted.
        if (incoming >= sp.m_21223_()) return;

        DamageSource src = event.getSource();
        String rawKey = rawDamageKey(src);
        String bucketKey = bucketFromRaw(rawKey);

        // Both lookups run before either result is checked, so a hit that brings a new key and a
        // new effect still sends one menu.
        boolean newDmg = rememberDamageKey(sp, rawKey);
        boolean newEff = adaptCurrentlyActiveEffects(sp);
        if (newDmg || newEff) sendClickableMenu(sp);

        CompoundTag root = root(sp);

        // Per-key count of surviving hits; the compound is written back so the change persists
        // even if a fresh one was returned for a missing key.
        CompoundTag taken = root.m_128469_(PD_TAKEN);
        int hitsTaken = taken.m_128451_(rawKey) + 1;
        taken.m_128405_(rawKey, hitsTaken);
        root.m_128365_(PD_TAKEN, taken);

        // For a first-seen key, rememberDamageKey has already set reduction to 50, so this first
        // hit leaves it at 51. Each later hit adds one up to 99.
        bumpDamageReduction(sp, rawKey);

        // Stages only rise: taken hits 1-2 give 0, 3 gives 3, 4 gives 4, and 5 or more give 5.
        int stage = stageFromTaken(hitsTaken);
        int curStage = getLearnedStage(sp, rawKey);
        if (stage > curStage) setLearnedStage(sp, rawKey, stage);

        // On exactly the second hit, the key's bucket picks a nullification skill, which is
        // granted if missing. Buckets without a pair (susanoo, cook, severance) grant nothing.
        if (hitsTaken == GAIN_NULL_AFTER) {
            ResistPair pair = resolveResistPair(bucketKey);
            if (pair != null && pair.nullificationId != null) {
                learnIfMissing(sp, pair.nullificationId);
                sp.m_5661_(Component.m_237113_("Adapted Nullification: " + pair.nullificationId).m_130940_(ChatFormatting.AQUA), true);
            }
        }
    }

    /**
     * Reduction applies only to keys the player switched on in the menu; recorded but disabled
     * keys take full damage.
     */
    @Override
    public void onTakenDamage(ManasSkillInstance instance, LivingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        if (event.isCanceled()) return;
        if (!instance.isToggled()) return;

        DamageSource src = event.getSource();
        String rawKey = rawDamageKey(src);

        boolean newDmg = rememberDamageKey(sp, rawKey);
        if (newDmg) sendClickableMenu(sp);

        CompoundTag root = root(sp);
        ListTag enabled = root.m_128437_(PD_ENABLED_DAMAGE, 8);
        if (!containsString(enabled, rawKey)) return;

        // Reduction is clamped to 50..99, so the multiplier runs from 0.5 down to about 0.01. For
        // example DR 70 turns 10 damage into 3, and the floor keeps at least 1% of the hit.
        int dr = getDamageReduction(sp, rawKey);
        float mult = 1.0f - (dr / 100.0f);
        if (mult < 0.01f) mult = 0.01f;
        event.setAmount(event.getAmount() * mult);

        int learned = getLearnedStage(sp, rawKey);
        if (learned >= STAGE_BYPASS_NULL) {
            try {
                event.setCanceled(false);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Offensive side: each hit on a target is counted per attacker, target and key, and the higher
     * of that count's stage and the key's defensive learned stage is used.
     */
    @Override
    public void onDamageEntity(ManasSkillInstance instance, LivingEntity attacker, LivingHurtEvent e) {
        if (!(attacker instanceof ServerPlayer sp)) return;
        if (!instance.isToggled()) return;

        LivingEntity target = e.getEntity();
        if (target == null) return;

        String rawKey = rawDamageKey(e.getSource());

        int built = incHitCount(sp, target, rawKey);
        int learned = getLearnedStage(sp, rawKey);

        int stage = Math.max(stageFromBuilt(built), learned);

        // From stage 3, the target's barrier modifiers are stripped unless its EP exceeds twice
        // the attacker's. Attacker 1000 and target 2000 is wiped, target 2001 is not.
        if (stage >= STAGE_BYPASS_RESIST) {
            double epT = TensuraEPCapability.getEP(target);
            double epA = TensuraEPCapability.getEP(sp);
            if (!(epT > (epA * 2))) {
                AttributeInstance barrier = target.m_21051_(TensuraAttributeRegistry.BARRIER.get());
                wipeBarrier(barrier);
            }
        }

        // Consumes the one-shot degrade mark set by onAttackCanceled, only when both the key and
        // the target UUID match this hit; the fields are cleared so the 0.6 multiplier applies
        // once.
        CompoundTag pd = sp.getPersistentData();
        if (pd.m_128471_(PD_DEGRADE_NEXT)) {
            String dk = pd.m_128461_(PD_DEGRADE_KEY);
            String tu = pd.m_128461_(PD_DEGRADE_TARGET);

            if (dk.equals(rawKey) && tu.equals(target.m_20148_().toString())) {
                e.setAmount(e.getAmount() * DEGRADE_MULT);
                pd.m_128379_(PD_DEGRADE_NEXT, false);
                pd.m_128359_(PD_DEGRADE_KEY, "");
                pd.m_128359_(PD_DEGRADE_TARGET, "");
            }
        }
    }

    /**
     * Highest priority with receiveCanceled lets this handler see attacks another listener already
     * canceled, such as one blocked by the target's nullification. The attacker must be a server
     * player flagged as a holder, with the skill toggled.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onAttackCanceled(LivingAttackEvent event) {
        if (!event.isCanceled()) return;

        if (!(event.getSource().m_7639_() instanceof ServerPlayer sp)) return;
        if (!sp.getPersistentData().m_128471_(PD_HAS_MAHO)) return;

        LivingEntity target = event.getEntity();
        if (target == null) return;

        ManasSkill mahoSkill = SkillAPI.getSkillRegistry().getValue(SKILL_ID);
        if (mahoSkill == null) return;

        SkillStorage st = SkillAPI.getSkillsFrom(sp);
        if (st == null) return;

        Optional<ManasSkillInstance> opt = st.getSkill(mahoSkill);
        if (opt.isEmpty()) return;
        ManasSkillInstance inst = opt.get();
        if (!inst.isToggled()) return;

        String rawKey = rawDamageKey(event.getSource());
        String bucketKey = bucketFromRaw(rawKey);

        int learnedStage = getLearnedStage(sp, rawKey);

        // Stage 5 keys simply reopen the attack, and the hit then proceeds at full damage.
        if (learnedStage >= STAGE_BYPASS_NULL) {
            event.setCanceled(false);
            return;
        }

        // Stage 4 reopens the attack and arms the degrade mark for the next hit with this key on
        // this target. If the target is a player with a known pair, its nullification skill is
        // swapped for the matching resistance.
        if (learnedStage >= STAGE_DEGRADE_NULL) {
            event.setCanceled(false);
            sp.getPersistentData().m_128379_(PD_DEGRADE_NEXT, true);
            sp.getPersistentData().m_128359_(PD_DEGRADE_KEY, rawKey);
            sp.getPersistentData().m_128359_(PD_DEGRADE_TARGET, target.m_20148_().toString());

            if (target instanceof ServerPlayer tsp) {
                ResistPair pair = resolveResistPair(bucketKey);
                if (pair != null && pair.nullificationId != null && pair.resistanceId != null) {
                    forgetIfHas(tsp, pair.nullificationId);
                    learnIfMissing(tsp, pair.resistanceId);
                }
            }
        }
    }

    /**
     * Refreshes the holder flag and cleans all four id lists of blanks and duplicates each time
     * the player logs in.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer sp)) return;
        sp.getPersistentData().m_128379_(PD_HAS_MAHO, hasMahoraga(sp));

        CompoundTag r = root(sp);
        r.m_128365_(PD_ADAPTED_EFFECTS, sanitizeStringList(r.m_128437_(PD_ADAPTED_EFFECTS, 8)));
        r.m_128365_(PD_ENABLED_EFFECTS, sanitizeStringList(r.m_128437_(PD_ENABLED_EFFECTS, 8)));
        r.m_128365_(PD_ADAPTED_DAMAGE, sanitizeStringList(r.m_128437_(PD_ADAPTED_DAMAGE, 8)));
        r.m_128365_(PD_ENABLED_DAMAGE, sanitizeStringList(r.m_128437_(PD_ENABLED_DAMAGE, 8)));
        sp.getPersistentData().m_128365_(PD_ROOT, r);
    }

    /**
     * Runs at highest priority so the new player object has its data before other clone listeners.
     * getRootOrEmpty avoids writing an empty root onto the old player.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onClone(PlayerEvent.Clone e) {
        if (!(e.getOriginal() instanceof ServerPlayer oldP)) return;
        if (!(e.getEntity() instanceof ServerPlayer newP)) return;

        CompoundTag oldRoot = getRootOrEmpty(oldP);
        boolean wasDeath = e.isWasDeath();

        CompoundTag newRoot;
        // Returning from another dimension keeps everything. Death keeps only effect adaptations
        // and their switches, and resets all damage keys, counters, stages, reduction and the
        // degrade mark.
        if (!wasDeath) {
            newRoot = oldRoot.m_6426_();
        } else {
            newRoot = new CompoundTag();
            newRoot.m_128365_(PD_ADAPTED_EFFECTS, oldRoot.m_128437_(PD_ADAPTED_EFFECTS, 8).m_6426_());
            newRoot.m_128365_(PD_ENABLED_EFFECTS, oldRoot.m_128437_(PD_ENABLED_EFFECTS, 8).m_6426_());
            newRoot.m_128365_(PD_ADAPTED_DAMAGE, new ListTag());
            newRoot.m_128365_(PD_ENABLED_DAMAGE, new ListTag());
            newRoot.m_128365_(PD_TAKEN, new CompoundTag());
            newRoot.m_128365_(PD_HIT_COUNTERS, new CompoundTag());
            newRoot.m_128365_(PD_LEARNED_STAGE, new CompoundTag());
            newRoot.m_128365_(PD_DAMAGE_DR, new CompoundTag());
            newP.getPersistentData().m_128379_(PD_DEGRADE_NEXT, false);
            newP.getPersistentData().m_128359_(PD_DEGRADE_KEY, "");
            newP.getPersistentData().m_128359_(PD_DEGRADE_TARGET, "");
        }

        newRoot.m_128365_(PD_ADAPTED_EFFECTS, sanitizeStringList(newRoot.m_128437_(PD_ADAPTED_EFFECTS, 8)));
        newRoot.m_128365_(PD_ENABLED_EFFECTS, sanitizeStringList(newRoot.m_128437_(PD_ENABLED_EFFECTS, 8)));
        newRoot.m_128365_(PD_ADAPTED_DAMAGE, sanitizeStringList(newRoot.m_128437_(PD_ADAPTED_DAMAGE, 8)));
        newRoot.m_128365_(PD_ENABLED_DAMAGE, sanitizeStringList(newRoot.m_128437_(PD_ENABLED_DAMAGE, 8)));

        newP.getPersistentData().m_128365_(PD_ROOT, newRoot);
        newP.getPersistentData().m_128379_(PD_HAS_MAHO, hasMahoraga(newP));
    }

    /**
     * Clears the degrade mark, which targets an entity by UUID, and recomputes the holder flag
     * after respawning.
     */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer sp)) return;
        sp.getPersistentData().m_128379_(PD_DEGRADE_NEXT, false);
        sp.getPersistentData().m_128359_(PD_DEGRADE_KEY, "");
        sp.getPersistentData().m_128359_(PD_DEGRADE_TARGET, "");
        sp.getPersistentData().m_128379_(PD_HAS_MAHO, hasMahoraga(sp));
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent e) {
        registerCommand(e.getDispatcher());
    }

    /**
     * Registers /tmsmaho toggle effect <id> and /tmsmaho toggle damage <key>. Both are visible
     * only to a player source that holds the skill, and a non-player source makes the check fail.
     */
    private static void registerCommand(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.m_82127_("tmsmaho")
                .requires(cs -> {
                    if (!cs.m_6761_(0)) return false;
                    try {
                        ServerPlayer sp = cs.m_230896_();
                        return sp != null && hasMahoraga(sp);
                    } catch (Throwable t) {
                        return false;
                    }
                })
                .then(Commands.m_82127_("toggle")
                        .then(Commands.m_82127_("effect")
                                .then(Commands.m_82129_("id", StringArgumentType.greedyString())
                                        .executes(ctx -> {
                                            ServerPlayer sp = ctx.getSource().m_81375_();
                                            String id = StringArgumentType.getString(ctx, "id").trim();
                                            boolean on = toggleEffect(sp, id);
                                            sp.m_5661_(Component.m_237113_((on ? "[ON] " : "[OFF] ") + id)
                                                    .m_130940_(on ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY), true);
                                            return 1;
                                        })))
                        .then(Commands.m_82127_("damage")
                                .then(Commands.m_82129_("key", StringArgumentType.greedyString())
                                        .executes(ctx -> {
                                            ServerPlayer sp = ctx.getSource().m_81375_();
                                            // Damage keys are lowercased to match rawDamageKey,
                                            // which stores every key in lower case; the menu is
                                            // resent so its states and figures refresh.
                                            String key = StringArgumentType.getString(ctx, "key").trim().toLowerCase(Locale.ROOT);
                                            toggleDamage(sp, key);
                                            sendClickableMenu(sp);
                                            return 1;
                                        })))));
    }

    /**
     * Builds one chat line per adapted effect and damage key. Clicking a line runs the matching
     * toggle command, so the menu and the command must use the same id strings.
     */
    private static void sendClickableMenu(ServerPlayer sp) {
        CompoundTag root = root(sp);
        List<String> effects = listToStrings(root.m_128437_(PD_ADAPTED_EFFECTS, 8));
        List<String> dmg = listToStrings(root.m_128437_(PD_ADAPTED_DAMAGE, 8));
        ListTag enabledE = root.m_128437_(PD_ENABLED_EFFECTS, 8);
        ListTag enabledD = root.m_128437_(PD_ENABLED_DAMAGE, 8);

        sp.m_5661_(Component.m_237113_("=== Mahoraga Adaptations (Click) ===").m_130940_(ChatFormatting.GOLD), false);

        if (!effects.isEmpty()) {
            sp.m_5661_(Component.m_237113_("Effects:").m_130940_(ChatFormatting.AQUA), false);
            for (String id : effects) {
                boolean on = containsString(enabledE, id);
                MutableComponent line = Component.m_237113_((on ? "[ON] " : "[OFF] ") + id)
                        .m_130940_(on ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY)
                        .m_130938_(s -> s
                                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/tmsmaho toggle effect " + id))
                                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_("Click to toggle"))));
                sp.m_5661_(line, false);
            }
        }

        if (!dmg.isEmpty()) {
            sp.m_5661_(Component.m_237113_("Damage Sources:").m_130940_(ChatFormatting.LIGHT_PURPLE), false);
            for (String key : dmg) {
                boolean on = containsString(enabledD, key);
                // Shows clamped reduction and learned stage; a key never hit while alive shows DR
                // 50 and stage 0.
                int learned = getLearnedStage(sp, key);
                int dr = getDamageReduction(sp, key);
                String extra = "  (DR " + dr + "%, stage " + learned + ")";
                MutableComponent line = Component.m_237113_((on ? "[ON] " : "[OFF] ") + key + extra)
                        .m_130940_(on ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY)
                        .m_130938_(s -> s
                                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/tmsmaho toggle damage " + key))
                                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_("Click to toggle"))));
                sp.m_5661_(line, false);
            }
        }

        if (effects.isEmpty() && dmg.isEmpty()) {
            sp.m_5661_(Component.m_237113_("No adaptations yet.").m_130940_(ChatFormatting.GRAY), false);
        }
    }

    /**
     * Only ids already adapted can be switched on; an unknown id returns false and the caller
     * reports it as [OFF]. Removing an enabled id is allowed even if it is no longer adapted.
     */
    private static boolean toggleEffect(ServerPlayer sp, String id) {
        CompoundTag root = root(sp);
        ListTag enabled = root.m_128437_(PD_ENABLED_EFFECTS, 8);
        boolean nowOn;

        if (containsString(enabled, id)) {
            removeString(enabled, id);
            nowOn = false;
        } else if (!containsString(root.m_128437_(PD_ADAPTED_EFFECTS, 8), id)) {
            return false;
        } else {
            enabled.add(StringTag.m_129297_(id));
            nowOn = true;
        }

        root.m_128365_(PD_ENABLED_EFFECTS, sanitizeStringList(enabled));
        return nowOn;
    }

    /**
     * Same rule as toggleEffect: a key not yet adapted is left off and nothing is reported.
     */
    private static void toggleDamage(ServerPlayer sp, String key) {
        CompoundTag root = root(sp);
        ListTag enabled = root.m_128437_(PD_ENABLED_DAMAGE, 8);
        if (containsString(enabled, key)) {
            removeString(enabled, key);
        } else if (containsString(root.m_128437_(PD_ADAPTED_DAMAGE, 8), key)) {
            enabled.add(StringTag.m_129297_(key));
        }
        root.m_128365_(PD_ENABLED_DAMAGE, sanitizeStringList(enabled));
    }

    /**
     * Returns true only if at least one active effect id was not yet recorded; the list is written
     * back only then.
     */
    private static boolean adaptCurrentlyActiveEffects(ServerPlayer sp) {
        CompoundTag root = root(sp);
        ListTag adapted = root.m_128437_(PD_ADAPTED_EFFECTS, 8);

        boolean changed = false;
        for (MobEffectInstance inst : sp.m_21220_()) {
            if (inst == null) continue;
            MobEffect eff = inst.m_19544_();
            if (eff == null) continue;

            ResourceLocation id = ForgeRegistries.MOB_EFFECTS.getKey(eff);
            if (id == null) continue;

            String s = id.toString();
            if (!containsString(adapted, s)) {
                adapted.add(StringTag.m_129297_(s));
                changed = true;
            }
        }

        if (changed) root.m_128365_(PD_ADAPTED_EFFECTS, sanitizeStringList(adapted));
        return changed;
    }

    private static void cleanseEnabledEffectsHard(ServerPlayer sp) {
        CompoundTag root = root(sp);
        ListTag enabled = root.m_128437_(PD_ENABLED_EFFECTS, 8);
        if (enabled.isEmpty()) return;

        // Iterates a copy because removing effects changes the player's live effect collection
        // during the loop.
        for (MobEffectInstance inst : new ArrayList<>(sp.m_21220_())) {
            if (inst == null) continue;
            MobEffect eff = inst.m_19544_();
            if (eff == null) continue;
            ResourceLocation id = ForgeRegistries.MOB_EFFECTS.getKey(eff);
            if (id == null) continue;
            if (containsString(enabled, id.toString())) {
                sp.m_21195_(eff);
            }
        }
    }

    /**
     * Returns true only the first time a key is seen, and starts its reduction at 50 so a fresh
     * key never reads below that.
     */
    private static boolean rememberDamageKey(ServerPlayer sp, String rawKey) {
        CompoundTag root = root(sp);
        ListTag adapted = root.m_128437_(PD_ADAPTED_DAMAGE, 8);
        if (!containsString(adapted, rawKey)) {
            adapted.add(StringTag.m_129297_(rawKey));
            root.m_128365_(PD_ADAPTED_DAMAGE, sanitizeStringList(adapted));
            bumpDamageReduction(sp, rawKey);
            return true;
        }
        return false;
    }

    private static List<String> listToStrings(ListTag list) {
        List<String> out = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            try {
                out.add(list.m_128778_(i));
            } catch (Throwable ignored) {
            }
        }
        return out;
    }

    /**
     * Comparison is exact and case-sensitive; the search string sits on the left of equals, so
     * unreadable entries cannot match.
     */
    private static boolean containsString(ListTag list, String s) {
        for (int i = 0; i < list.size(); i++) {
            if (s.equals(list.m_128778_(i))) return true;
        }
        return false;
    }

    private static void removeString(ListTag list, String s) {
        // Runs backwards so removing an entry doesn't shift the next unchecked one, and every
        // duplicate of the string is removed.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (s.equals(list.m_128778_(i))) list.remove(i);
        }
    }

    private static MobEffect resolveEffectCached(String id) {
        MobEffect cached = EFFECT_CACHE.get(id);
        if (cached != null) return cached;
        MobEffect resolved = resolveEffect(id);
        if (resolved != null) EFFECT_CACHE.put(id, resolved);
        return resolved;
    }

    private static MobEffect resolveEffect(String id) {
        try {
            ResourceLocation rl = new ResourceLocation(id);
            return ForgeRegistries.MOB_EFFECTS.getValue(rl);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Creates the root compound on first use so later reads see a stored compound. Callers still
     * write sub-compounds back after changing them.
     */
    private static CompoundTag root(ServerPlayer sp) {
        CompoundTag pd = sp.getPersistentData();
        if (!pd.m_128441_(PD_ROOT)) {
            pd.m_128365_(PD_ROOT, new CompoundTag());
        }
        return pd.m_128469_(PD_ROOT);
    }

    private static CompoundTag getRootOrEmpty(ServerPlayer sp) {
        CompoundTag pd = sp.getPersistentData();
        if (!pd.m_128441_(PD_ROOT)) return new CompoundTag();
        try {
            return pd.m_128469_(PD_ROOT);
        } catch (Throwable t) {
            return new CompoundTag();
        }
    }

    /**
     * Trims entries, drops blanks and unreadable items, and removes duplicates while keeping
     * first-seen order, e.g. [" a", "b", "a", ""] becomes ["a", "b"].
     */
    private static ListTag sanitizeStringList(ListTag in) {
        LinkedHashSet<String> set = new LinkedHashSet<>();
        for (int i = 0; i < in.size(); i++) {
            String s;
            try {
                s = in.m_128778_(i);
            } catch (Throwable t) {
                continue;
            }
            if (s == null) continue;
            s = s.trim();
            if (s.isEmpty()) continue;
            set.add(s);
        }

        ListTag out = new ListTag();
        for (String s : set) out.add(StringTag.m_129297_(s));
        return out;
    }

    /**
     * Counters live on the attacker, keyed by target UUID then by damage key, and are cleared only
     * by the death branch of onClone.
     */
    private static int incHitCount(ServerPlayer attacker, LivingEntity target, String key) {
        CompoundTag root = root(attacker);
        CompoundTag counters = root.m_128469_(PD_HIT_COUNTERS);

        String tuid = target.m_20148_().toString();
        CompoundTag perTarget = counters.m_128469_(tuid);

        int hits = perTarget.m_128451_(key) + 1;
        perTarget.m_128405_(key, hits);
        counters.m_128365_(tuid, perTarget);
        root.m_128365_(PD_HIT_COUNTERS, counters);

        return hits;
    }

    /**
     * Same thresholds as stageFromTaken, applied to this attacker's hits on one target: 1-2 hits
     * give stage 0, then 3, 4 and 5.
     */
    private static int stageFromBuilt(int builtHits) {
        if (builtHits >= STAGE_BYPASS_NULL) return STAGE_BYPASS_NULL;
        if (builtHits >= STAGE_DEGRADE_NULL) return STAGE_DEGRADE_NULL;
        if (builtHits >= STAGE_BYPASS_RESIST) return STAGE_BYPASS_RESIST;
        return 0;
    }

    private static int stageFromTaken(int takenHits) {
        if (takenHits >= STAGE_BYPASS_NULL) return STAGE_BYPASS_NULL;
        if (takenHits >= STAGE_DEGRADE_NULL) return STAGE_DEGRADE_NULL;
        if (takenHits >= STAGE_BYPASS_RESIST) return STAGE_BYPASS_RESIST;
        return 0;
    }

    /**
     * Stages are stored per raw damage key; a key never staged reads as 0 and passes no threshold.
     */
    private static int getLearnedStage(ServerPlayer sp, String rawKey) {
        CompoundTag root = root(sp);
        CompoundTag ls = root.m_128469_(PD_LEARNED_STAGE);
        return ls.m_128451_(rawKey);
    }

    private static void setLearnedStage(ServerPlayer sp, String rawKey, int stage) {
        CompoundTag root = root(sp);
        CompoundTag ls = root.m_128469_(PD_LEARNED_STAGE);
        ls.m_128405_(rawKey, stage);
        root.m_128365_(PD_LEARNED_STAGE, ls);
    }

    /**
     * Removes every modifier from a copy of the modifier list, then zeroes the base value; each
     * step is guarded so one failure doesn't stop the other.
     */
    private static void wipeBarrier(AttributeInstance barrier) {
        if (barrier == null) return;
        try {
            Collection<AttributeModifier> mods = new ArrayList<>(barrier.m_22122_());
            for (AttributeModifier m : mods) barrier.m_22130_(m);
        } catch (Throwable ignored) {
        }
        try {
            barrier.m_22100_(0.0);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Keys are lowercased with the root locale, and blank or unreadable ids fall back to
     * "unknown", so equal sources always produce equal keys.
     */
    private static String rawDamageKey(DamageSource src) {
        String id;
        try {
            id = src.m_19385_();
        } catch (Throwable t) {
            id = "unknown";
        }
        if (id == null || id.isBlank()) id = "unknown";
        return id.toLowerCase(Locale.ROOT);
    }

    /**
     * First match wins, so the check order decides overlaps: "holy_fire" becomes "holy" because
     * holy is tested before fire. Anything unmatched, including "unknown", counts as physical.
     */
    private static String bucketFromRaw(String raw) {
        String id = raw;

        if (id.contains("susanoo")) return "susanoo";
        if (id.contains("cook") || id.contains("cooked")) return "cook";
        if (id.contains("sever")) return "severance";
        if (id.contains("spatial")) return "spatial";
        if (id.contains("spirit")) return "spiritual";
        if (id.contains("gravity")) return "gravity";
        if (id.contains("holy")) return "holy";
        if (id.contains("dark")) return "darkness";
        if (id.contains("light")) return "light";
        if (id.contains("magic")) return "magic";
        if (id.contains("fire") || id.contains("flame")) return "fire";
        if (id.contains("cold") || id.contains("frost")) return "cold";
        if (id.contains("water")) return "water";
        if (id.contains("wind")) return "wind";
        if (id.contains("earth")) return "earth";
        if (id.contains("electric") || id.contains("lightning")) return "electricity";
        if (id.contains("poison")) return "poison";
        if (id.contains("corrosion") || id.contains("acid")) return "corrosion";
        if (id.contains("pierce")) return "pierce";
        return "physical";
    }

    /**
     * Pairs the resistance granted after degrading with the nullification it replaces.
     */
    private record ResistPair(ResourceLocation resistanceId, ResourceLocation nullificationId) {
    }

    /**
     * Returns null for buckets with no pair; both callers check for null before use.
     */
    private static ResistPair resolveResistPair(String key) {
        return switch (key) {
            case "cold" -> new ResistPair(ResistanceSkills.COLD_RESISTANCE.getId(), ResistanceSkills.COLD_NULLIFICATION.getId());
            case "corrosion" -> new ResistPair(ResistanceSkills.CORROSION_RESISTANCE.getId(), ResistanceSkills.CORROSION_NULLIFICATION.getId());
            case "darkness" -> new ResistPair(ResistanceSkills.DARKNESS_ATTACK_RESISTANCE.getId(), ResistanceSkills.DARKNESS_ATTACK_NULLIFICATION.getId());
            case "earth" -> new ResistPair(ResistanceSkills.EARTH_ATTACK_RESISTANCE.getId(), ResistanceSkills.EARTH_ATTACK_NULLIFICATION.getId());
            case "electricity" -> new ResistPair(ResistanceSkills.ELECTRICITY_RESISTANCE.getId(), ResistanceSkills.ELECTRICITY_NULLIFICATION.getId());
            case "fire" -> new ResistPair(ResistanceSkills.FLAME_ATTACK_RESISTANCE.getId(), ResistanceSkills.FLAME_ATTACK_NULLIFICATION.getId());
            case "gravity" -> new ResistPair(ResistanceSkills.GRAVITY_ATTACK_RESISTANCE.getId(), ResistanceSkills.GRAVITY_ATTACK_NULLIFICATION.getId());
            case "holy" -> new ResistPair(ResistanceSkills.HOLY_ATTACK_RESISTANCE.getId(), ResistanceSkills.HOLY_ATTACK_NULLIFICATION.getId());
            case "light" -> new ResistPair(ResistanceSkills.LIGHT_ATTACK_RESISTANCE.getId(), ResistanceSkills.LIGHT_ATTACK_NULLIFICATION.getId());
            case "magic" -> new ResistPair(ResistanceSkills.MAGIC_RESISTANCE.getId(), ResistanceSkills.MAGIC_NULLIFICATION.getId());
            case "pierce" -> new ResistPair(ResistanceSkills.PIERCE_RESISTANCE.getId(), ResistanceSkills.PIERCE_NULLIFICATION.getId());
            case "poison" -> new ResistPair(ResistanceSkills.POISON_RESISTANCE.getId(), ResistanceSkills.POISON_NULLIFICATION.getId());
            case "spatial" -> new ResistPair(ResistanceSkills.SPATIAL_ATTACK_RESISTANCE.getId(), ResistanceSkills.SPATIAL_ATTACK_NULLIFICATION.getId());
            case "spiritual" -> new ResistPair(ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.getId(), ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.getId());
            case "water" -> new ResistPair(ResistanceSkills.WATER_ATTACK_RESISTANCE.getId(), ResistanceSkills.WATER_ATTACK_NULLIFICATION.getId());
            case "wind" -> new ResistPair(ResistanceSkills.WIND_ATTACK_RESISTANCE.getId(), ResistanceSkills.WIND_ATTACK_NULLIFICATION.getId());
            case "physical" -> new ResistPair(ResistanceSkills.PHYSICAL_ATTACK_RESISTANCE.getId(), ResistanceSkills.PHYSICAL_ATTACK_NULLIFICATION.getId());
            default -> null;
        };
    }

    /**
     * Any failure during lookup or learning is swallowed, so a missing skill simply isn't granted.
     */
    private static void learnIfMissing(ServerPlayer sp, ResourceLocation skillId) {
        try {
            ManasSkill sk = SkillAPI.getSkillRegistry().getValue(skillId);
            if (sk == null) return;
            if (!SkillUtils.hasSkill(sp, sk)) SkillUtils.learnSkill(sp, sk);
        } catch (Throwable ignored) {
        }
    }

    private static void forgetIfHas(ServerPlayer sp, ResourceLocation skillId) {
        try {
            ManasSkill sk = SkillAPI.getSkillRegistry().getValue(skillId);
            if (sk == null) return;
            SkillStorage st = SkillAPI.getSkillsFrom(sp);
            if (st == null) return;
            // Forgets only a skill the target already has, so asking twice is harmless.
            if (SkillUtils.hasSkill(sp, sk)) st.forgetSkill((Skill) sk);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Every other learned skill gets the points first, then this skill itself; skills sharing its
     * definition are skipped so it is not paid twice. The snapshot keeps iteration stable if
     * learning changes the stored collection.
     */
    private static void applyLearningBonus(ServerPlayer sp, ManasSkillInstance mahoraga, int give) {
        SkillStorage st = SkillAPI.getSkillsFrom(sp);
        if (st == null) return;

        ArrayList<ManasSkillInstance> snapshot = new ArrayList<>(st.getLearnedSkills());
        for (ManasSkillInstance inst : snapshot) {
            if (inst == null || inst == mahoraga || inst.getSkill() == mahoraga.getSkill()) continue;
            safeAddMastery(inst, sp, give);
        }

        safeAddMastery(mahoraga, sp, give);
    }

    /**
     * Tries, in order, the Tensura batched call, two reflective batched signatures, and finally
     * single points one at a time, stopping at the first one that throws. Zero or negative amounts
     * do nothing.
     */
    private static void safeAddMastery(ManasSkillInstance inst, LivingEntity e, int give) {
        if (give <= 0) return;

        try {
            if (inst.getSkill() instanceof TensuraSkill ts) {
                ts.addMasteryPoint(inst, e, give);
                return;
            }
        } catch (Throwable ignored) {
        }

        if (tryInvokeBatchedMastery(inst, e, give)) return;

        for (int i = 0; i < give; i++) {
            try {
                inst.addMasteryPoint(e);
            } catch (Throwable ignored) {
                return;
            }
        }
    }

    /**
     * The first reflective signature taking an entity and an amount is tried before the
     * amount-only one; whichever method is found is cached and reused for later instances.
     */
    private static boolean tryInvokeBatchedMastery(ManasSkillInstance inst, LivingEntity e, int give) {
        try {
            Method m = CACHED_ADD_MASTERY_ENTITY_INT;
            if (m == null) {
                m = inst.getClass().getMethod("addMasteryPoint", LivingEntity.class, int.class);
                m.setAccessible(true);
                CACHED_ADD_MASTERY_ENTITY_INT = m;
            }
            m.invoke(inst, e, give);
            return true;
        } catch (Throwable ignored) {
        }
        try {
            Method m2 = CACHED_ADD_MASTERY_INT;
            if (m2 == null) {
                m2 = inst.getClass().getMethod("addMasteryPoint", int.class);
                m2.setAccessible(true);
                CACHED_ADD_MASTERY_INT = m2;
            }
            m2.invoke(inst, give);
            return true;
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Scans the three item lists of the player's inventory for the tag; any error counts as no
     * blade.
     */
    private static boolean hasBladeAnywhere(ServerPlayer sp) {
        try {
            for (ItemStack s : sp.m_150109_().f_35974_) if (BladeUtil.isBlade(s)) return true;
            for (ItemStack s : sp.m_150109_().f_35975_) if (BladeUtil.isBlade(s)) return true;
            for (ItemStack s : sp.m_150109_().f_35976_) if (BladeUtil.isBlade(s)) return true;
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static final class BladeUtil {
        private BladeUtil() {
        }

        /**
         * A stack counts as a blade only if it is non-empty and carries the boolean tag, whatever
         * its item.
         */
        public static boolean isBlade(ItemStack s) {
            return !s.m_41619_() && s.m_41782_() && s.m_41783_() != null && s.m_41783_().m_128471_(TAG_BLADE);
        }

        public static ItemStack createBladeStack(boolean mastered) {
            ItemStack stack = new ItemStack(TenaddexItems.EXTERMINATION_BLADE.get());
            CompoundTag tag = stack.m_41784_();
            tag.m_128379_(TAG_BLADE, true);
            tag.m_128379_("dummy", true);

            // Mastery lifts three enchantments from level 5 to 10; the others have fixed levels.
            int lvl = mastered ? 10 : 5;

            stack.m_41663_(TensuraEnchantments.SEVERANCE.get(), lvl);
            stack.m_41663_(Enchantments.f_44986_, 5);
            stack.m_41663_(Enchantments.f_44977_, 8);
            stack.m_41663_(TensuraEnchantments.DEAD_END_RAINBOW.get(), 2);
            stack.m_41663_(TensuraEnchantments.SOUL_EATER.get(), lvl);
            stack.m_41663_(TensuraEnchantments.ENERGY_STEAL.get(), 2);
            stack.m_41663_(TensuraEnchantments.HOLY_WEAPON.get(), 2);
            stack.m_41663_(TensuraEnchantments.HOLY_COAT.get(), 3);
            stack.m_41663_(TensuraEnchantments.TSUKUMOGAMI.get(), lvl);

            stack.m_41714_(Component.m_237113_("Extermination Blade").m_130940_(ChatFormatting.LIGHT_PURPLE));
            return stack;
        }
    }

    /**
     * Looks up the skill by id each call; registry errors count as not holding it.
     */
    private static boolean hasMahoraga(ServerPlayer sp) {
        try {
            ManasSkill sk = SkillAPI.getSkillRegistry().getValue(SKILL_ID);
            return sk != null && SkillUtils.hasSkill(sp, sk);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Clamps to 50..99, so a key never bumped reads 50 and no key can reach full immunity.
     */
    private static int getDamageReduction(ServerPlayer sp, String rawKey) {
        CompoundTag r = root(sp);
        CompoundTag dr = r.m_128469_(PD_DAMAGE_DR);
        int v = dr.m_128451_(rawKey);
        if (v < 50) v = 50;
        if (v > 99) v = 99;
        return v;
    }

    private static void bumpDamageReduction(ServerPlayer sp, String rawKey) {
        CompoundTag r = root(sp);
        CompoundTag dr = r.m_128469_(PD_DAMAGE_DR);
        int cur = dr.m_128451_(rawKey);
        int next;
        // A key with no positive stored value starts at 50; later calls add one, capped at 99, so
        // 50 becomes 51 and 99 stays 99.
        if (cur <= 0) next = 50;
        else next = Math.min(99, cur + 1);
        dr.m_128405_(rawKey, next);
        r.m_128365_(PD_DAMAGE_DR, dr);
    }
}
