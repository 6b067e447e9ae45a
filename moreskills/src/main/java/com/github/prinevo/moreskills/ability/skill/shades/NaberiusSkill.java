/*
 * Records creatures the owner kills into an archive and raises them again as owned summons, and
 * adds a timed domain, targeted drains, summon theft and a one-shot fusion of the whole archive.
 * All state lives in one compound in the owner's persistent data. captureKill writes archive
 * entries. The static menu helpers select, thin or delete those entries. manifestSelected spawns
 * the selected entries, and trackActive records each spawn in an active list whose archive_index
 * points back into the archive. onTick refreshes dead flags, revives summons for a magicule price
 * that grows with each revive, retargets them, runs the domain timer and counts down the
 * lethal-save cooldown, and in combat stance it hands the hold, press and release input to
 * NaberiusCombatStanceHandler. Any removal from the archive must be followed by
 * shiftActiveArchiveIndexes, or active entries will point at the wrong row.
 */
package com.github.prinevo.moreskills.ability.skill.shades;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.handler.UniqueOwnerSkillHandler;
import com.github.prinevo.moreskills.menu.NaberiusMenuProvider;
import com.github.prinevo.moreskills.registry.effect.ModMobEffects;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.entity.template.subclass.ISubordinate;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.particle.TensuraParticleUtils;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.entity.HumanEntityTypes;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.AttributeHelper;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.NotNull;

/**
 * Keeps no per-player state in fields. Every method reaches the owner's data through root, so one
 * shared instance serves all owners, and all changes go into entity persistent data.
 */
public class NaberiusSkill extends AnimatedShadeSkill {
    /**
     * Holds one texture, which the constructor passes to the superclass as the icon frame list.
     */
    private static final ResourceLocation[] ICON_FRAMES = new ResourceLocation[]{
            ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "textures/skill/ultimate/naberius_1.png")
    };

    /**
     * Fixed modifier ids, so each bonus can later be removed by id. MASTERY_PIERCE and VISION_ID
     * are also put on summons and on the fusion, not only on the owner. The three DOMAIN ids are
     * used only on summons, by buffSummonsForDomain and clearDomainBuffs.
     */
    public static final ResourceLocation MASTERY_PIERCE = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "naberius_mastery_pierce");
    public static final ResourceLocation WILL_ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "naberius_will");
    public static final ResourceLocation VISION_ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "naberius_vision");
    public static final ResourceLocation SPEED_ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "naberius_speed");
    public static final ResourceLocation DMG_ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "naberius_damage");
    public static final ResourceLocation ATK_SPEED_ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "naberius_attack_speed");
    public static final ResourceLocation CHANT_ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "naberius_chant");
    public static final ResourceLocation DODGE_ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "naberius_dodge");
    public static final ResourceLocation DOMAIN_HP_ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "naberius_domain_hp");
    public static final ResourceLocation DOMAIN_DMG_ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "naberius_domain_dmg");
    public static final ResourceLocation DOMAIN_SCALE_ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "naberius_domain_scale");

    /**
     * Stance values. This class never reads TAG_STANCE itself; every stance check goes through
     * NaberiusCombatStanceHandler.isCombatStance.
     */
    public static final int STANCE_SUMMON = 0;
    public static final int STANCE_COMBAT = 1;

    /**
     * Modes 1 to 7 are the ones nextMode cycles through. getModes reports 8, and mode 0 gets the
     * archive behaviour in getModeId, getModeName, getMagiculeCost (which is 0) and onPressed.
     */
    public static final int MODE_ARCHIVE = 1;
    public static final int MODE_MANIFEST = 2;
    public static final int MODE_CHIMERA = 3;
    public static final int MODE_DOMAIN = 4;
    public static final int MODE_LIFE_DRAIN = 5;
    public static final int MODE_ORGAN_FAILURE = 6;
    public static final int MODE_HINATA_FUSION = 7;

    /**
     * Keys used in the root compound and in archive entries. An archive entry stores the summed
     * hp, ep and shp of every copy it has recorded, plus count. Wherever a single copy's value is
     * needed, these totals are divided by count, which is at least 1.
     */
    public static final String TAG_STANCE = "stance";
    public static final String TAG_ROOT = "tms_naberius";
    public static final String TAG_ARCHIVE = "archive";
    public static final String TAG_ACTIVE = "active";
    public static final String TAG_TYPE = "type";
    public static final String TAG_NAME = "name";
    public static final String TAG_DATA = "data";
    public static final String TAG_HP = "hp";
    public static final String TAG_EP = "ep";
    public static final String TAG_SHP = "shp";
    public static final String TAG_COUNT = "count";
    public static final String TAG_SELECTED = "selected";

    /**
     * Domain state kept directly in the root. domain is the on flag and domain_ticks counts ticks
     * since the bloom. domain_power and domain_radius are fixed when the key is released, and all
     * four are reset together when the garden ends.
     */
    public static final String TAG_DOMAIN = "domain";
    public static final String TAG_DOMAIN_TICKS = "domain_ticks";
    public static final String TAG_DOMAIN_POWER = "domain_power";
    public static final String TAG_DOMAIN_RADIUS = "domain_radius";
    public static final String TAG_IS_PLAYER = "is_player";
    public static final String TAG_PLAYER_NAME = "player_name";
    public static final String TAG_PLAYER_UUID = "player_uuid";
    public static final String TAG_SKILLS = "skills";
    public static final String TAG_LETHAL_CD = "lethal_cd";
    public static final String TAG_ARCHIVE_INDEX = "archive_index";

    /**
     * owner_uuid and naberius_active go into the summon entity's own persistent data and are the
     * markers that isOwnedNaberiusSummon checks. dead, revive_count and last_revive_tick belong to
     * active-list entries. aggro_uuid is written both to the root and to each entry.
     */
    public static final String TAG_OWNER = "owner_uuid";
    public static final String TAG_NABERIUS_ACTIVE = "naberius_active";
    public static final String TAG_DEAD = "dead";
    public static final String TAG_REVIVE_COUNT = "revive_count";
    public static final String TAG_LAST_REVIVE_TICK = "last_revive_tick";
    public static final String TAG_AGGRO_UUID = "aggro_uuid";
    public static final String TAG_HINATA_FUSION_ENTITY = "hinata_fusion_entity";
    public static final String TAG_MASTERY_TICKS = "mastery_ticks";

    /**
     * Key for the tracked entity's UUID inside an active entry. Entries without it are flagged
     * dead by markDeadActiveSummons and skipped everywhere else.
     */
    private static final String TAG_UUID = "uuid";

    /**
     * Reads the config on every call instead of caching it, so each value is looked up fresh at
     * the point where it is used.
     */
    private static MoreSkillsConfigs.NaberiusConfig cfg() {
        return MoreSkillsConfigs.GRAND.naberius;
    }

    public NaberiusSkill() {
        super(Skill.SkillType.ULTIMATE, ICON_FRAMES, 500L);
    }

    @Override
    public int getModes(@NotNull ManasSkillInstance instance) {
        return 8;
    }

    @Override
    public boolean canBeLearned(@NotNull final LivingEntity entity) {
        return false;
    }

    @Override
    public int getMaxMastery() {
        return cfg().maxMastery.get();
    }

    @Override
    public int nextMode(@NotNull LivingEntity entity, @NotNull ManasSkillInstance instance, int mode, boolean reverse) {
        // Any input outside 1..7, including 0, is treated as archive mode before stepping. Going
        // forward from 7 wraps to 1 and going back from 1 wraps to 7. For example, mode 0 forward
        // gives 2, mode 0 in reverse gives 7, and mode 7 forward gives 1.
        int safeMode = mode < MODE_ARCHIVE || mode > MODE_HINATA_FUSION ? MODE_ARCHIVE : mode;
        if (reverse) return safeMode <= MODE_ARCHIVE ? MODE_HINATA_FUSION : safeMode - 1;
        return safeMode >= MODE_HINATA_FUSION ? MODE_ARCHIVE : safeMode + 1;
    }

    @Override
    public String getModeId(@NotNull ManasSkillInstance instance, int mode) {
        // The default arm covers both mode 0 and MODE_ARCHIVE, so they share one id.
        return switch (mode) {
            case MODE_MANIFEST -> "naberius.manifest";
            case MODE_CHIMERA -> "naberius.chimera";
            case MODE_DOMAIN -> "naberius.domain";
            case MODE_LIFE_DRAIN -> "naberius.life_drain";
            case MODE_ORGAN_FAILURE -> "naberius.organ_failure";
            case MODE_HINATA_FUSION -> "naberius.hinata_fusion";
            default -> "naberius.archive";
        };
    }

    @Override
    public Component getModeName(@NotNull ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_MANIFEST -> Component.translatable("tensuramoreskills.skill.mode.naberius.manifest");
            case MODE_CHIMERA -> Component.translatable("tensuramoreskills.skill.mode.naberius.chimera");
            case MODE_DOMAIN -> Component.translatable("tensuramoreskills.skill.mode.naberius.domain");
            case MODE_LIFE_DRAIN -> Component.translatable("tensuramoreskills.skill.mode.naberius.life_drain");
            case MODE_ORGAN_FAILURE -> Component.translatable("tensuramoreskills.skill.mode.naberius.organ_failure");
            case MODE_HINATA_FUSION -> Component.translatable("tensuramoreskills.skill.mode.naberius.hinata_fusion");
            default -> Component.translatable("tensuramoreskills.skill.mode.naberius.archive");
        };
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public double getMagiculeCost(@NotNull LivingEntity entity, @NotNull ManasSkillInstance instance, int mode) {
        // Archive mode, mode 0 and any unknown mode cost nothing. castHinataFusion calls this
        // method itself to get the price it spends directly.
        return switch (mode) {
            case MODE_MANIFEST -> cfg().manifestCost.get();
            case MODE_CHIMERA -> cfg().chimeraCost.get();
            case MODE_DOMAIN -> cfg().domainCost.get();
            case MODE_LIFE_DRAIN -> cfg().lifeDrainCost.get();
            case MODE_ORGAN_FAILURE -> cfg().organFailureCost.get();
            case MODE_HINATA_FUSION -> cfg().hinataFusionCost.get();
            default -> 0D;
        };
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Claims exclusive ownership first, then adds six flat bonuses under fixed ids.
        // onForgetSkill removes these six plus the two that onSkillMastered adds.
        UniqueOwnerSkillHandler.learnExclusiveSkill(instance, entity);
        AttributeHelper.addPermanentAttribute(entity, Attributes.KNOCKBACK_RESISTANCE, WILL_ID, cfg().learnKnockbackResistance.get(), Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(entity, Attributes.MOVEMENT_SPEED, SPEED_ID, cfg().learnMovementSpeed.get(), Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(entity, Attributes.ATTACK_DAMAGE, DMG_ID, cfg().learnAttackDamage.get(), Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(entity, Attributes.ATTACK_SPEED, ATK_SPEED_ID, cfg().learnAttackSpeed.get(), Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(entity, TensuraAttributes.PRESENCE_SENSE, VISION_ID, cfg().learnPresenceSense.get(), Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(entity, TensuraAttributes.CHANT_SPEED, CHANT_ID, cfg().learnChantSpeed.get(), Operation.ADD_VALUE);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Runs the superclass cleanup first, then releases the exclusive claim and removes all
        // eight ids, including the two mastery ids.
        super.onForgetSkill(instance, entity);
        UniqueOwnerSkillHandler.releaseSkill(instance, entity);
        AttributeHelper.removeAttribute(entity, Attributes.KNOCKBACK_RESISTANCE, WILL_ID);
        AttributeHelper.removeAttribute(entity, Attributes.MOVEMENT_SPEED, SPEED_ID);
        AttributeHelper.removeAttribute(entity, Attributes.ATTACK_DAMAGE, DMG_ID);
        AttributeHelper.removeAttribute(entity, Attributes.ATTACK_SPEED, ATK_SPEED_ID);
        AttributeHelper.removeAttribute(entity, TensuraAttributes.PRESENCE_SENSE, VISION_ID);
        AttributeHelper.removeAttribute(entity, TensuraAttributes.CHANT_SPEED, CHANT_ID);
        AttributeHelper.removeAttribute(entity, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, DODGE_ID);
        AttributeHelper.removeAttribute(entity, TensuraAttributes.RESISTANCE_DEGRADATION, MASTERY_PIERCE);
    }

    @Override
    public void onSkillMastered(ManasSkillInstance instance, LivingEntity entity) {
        // Adds these two modifiers when mastery is reached; only onForgetSkill removes them again.
        AttributeHelper.addPermanentAttribute(entity, TensuraAttributes.RESISTANCE_DEGRADATION, MASTERY_PIERCE, cfg().masteredResistanceDegradation.get(), Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(entity, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, DODGE_ID, cfg().masteredProjectileDodgeChance.get(), Operation.ADD_VALUE);
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // The toggle-on message is sent only to server players; other entities get nothing.
        if (!(entity instanceof ServerPlayer player)) return;
        player.displayClientMessage(Component.literal("Naberius opens the grave archive.").withStyle(ChatFormatting.DARK_GREEN), true);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player)) return;
        // Discards every loaded tracked summon and empties the active list, so turning the skill
        // back on starts with no army.
        clearActiveSummons(player);
        player.displayClientMessage(Component.literal("Naberius closes its jaws.").withStyle(ChatFormatting.GRAY), true);
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player)) return;
        if (!(player.level() instanceof ServerLevel level)) return;
        // root also creates the compound if it is missing, so every later write in this tick is
        // stored in persistent data.
        CompoundTag root = root(player);
        // Passive mastery is counted before the stance check. It depends only on the toggle, not
        // on the combat stance.
        tickPassiveMastery(player, instance, root);

        // Summons only stay while the skill is toggled on or the combat stance is held
        if (!instance.isToggled() && !NaberiusCombatStanceHandler.isCombatStance(player)) {
            // Checks the list first because clearActiveSummons always sends a chat message.
            // Without the check that message would repeat every tick while the skill is off.
            if (!root.getList(TAG_ACTIVE, Tag.TAG_COMPOUND).isEmpty()) clearActiveSummons(player);
        } else {
            // Called whenever the skill is toggled or the combat stance is held, before the
            // toggle-only effects below.
            NaberiusCombatStanceHandler.tick(this, player, instance, level, root);

            if (instance.isToggled()) {
                // Re-applied every tick with the configured duration and no particles or icon. The
                // effects therefore last while the skill is on, and run out that many ticks after
                // it is turned off.
                player.addEffect(new MobEffectInstance(ModMobEffects.getReference(ModMobEffects.NABERIUS_WILL), cfg().passiveEffectDurationTicks.get(), 0, false, false, false));
                player.addEffect(new MobEffectInstance(ModMobEffects.getReference(ModMobEffects.NABERIUS_VISION), cfg().passiveEffectDurationTicks.get(), 0, false, false, false));
                player.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_SENSE), cfg().passiveEffectDurationTicks.get(), cfg().passivePresenceSenseAmplifier.get(), false, false, false));
                // Runs after the buffs on every toggled tick, so these harmful effects never last
                // longer than one tick.
                cleanseNegativePassives(player);
            }

            // Modulo on tickCount, so the interval config must be at least 1. For example, an
            // interval of 10 shows the aura twice a second.
            if (player.tickCount % cfg().auraParticleIntervalTicks.get() == 0) {
                spawnNaberiusAura(level, player);
            }

            // Dead flags are refreshed first, so tryReviveActiveSummons sees summons that died
            // since the last tick.
            markDeadActiveSummons(player, level);
            tryReviveActiveSummons(player, level);

            if (player.tickCount % cfg().summonRetargetIntervalTicks.get() == 0) {
                // Runs at the retarget interval; retargetSummonsNearOwner does nothing when no
                // saved target is in range.
                retargetSummonsNearOwner(player, level);
            }

            // Runs every tick while the skill is toggled or in stance; only active entries marked
            // as the fusion are driven.
            tickHinataFusionCombat(player, level);
        }

        // The domain timer runs outside the toggle branch, so a bloomed garden keeps counting and
        // damaging after the skill is turned off.
        if (root.getBoolean(TAG_DOMAIN)) {
            int ticks = root.getInt(TAG_DOMAIN_TICKS) + 1;
            root.putInt(TAG_DOMAIN_TICKS, ticks);
            if (ticks % cfg().domainAuraIntervalTicks.get() == 0) spawnDomainAura(level, player);
            if (ticks % cfg().domainBuffIntervalTicks.get() == 0) {
                // The buff grows as the garden ages. For example, with stored power 3 and a buff
                // interval of 40, the buff at tick 80 uses power 3 + 80 / 40 = 5. A stored power
                // of 0 is treated as 1.
                int power = Math.max(1, root.getInt(TAG_DOMAIN_POWER)) + ticks / cfg().domainBuffIntervalTicks.get();
                buffSummonsForDomain(player, level, power);
                safeTickDomain(player, level);
            }
            // Duration uses only the stored power, not the growing buff power. For example, a base
            // of 200 and 40 per power with power 3 end the garden at tick 320.
            int maxDuration = cfg().domainBaseDurationTicks.get() + root.getInt(TAG_DOMAIN_POWER) * cfg().domainDurationPerPowerTicks.get();
            if (ticks >= maxDuration) {
                // All four domain keys are cleared before the buffs are removed, so a new release
                // starts from a clean state.
                root.putBoolean(TAG_DOMAIN, false);
                root.putInt(TAG_DOMAIN_TICKS, 0);
                root.putInt(TAG_DOMAIN_POWER, 0);
                root.putInt(TAG_DOMAIN_RADIUS, 0);
                clearDomainBuffs(player, level);
                player.displayClientMessage(Component.literal("Garden of False Life collapses into rot.").withStyle(ChatFormatting.GRAY), true);
            }
        }

        // Counts the lethal-save cooldown down by one per tick, and only while mastered.
        // tryNegateLethal needs mastery as well, so the pause has no effect on it.
        if (instance.isMastered(player)) {
            int cd = root.getInt(TAG_LETHAL_CD);
            if (cd > 0) root.putInt(TAG_LETHAL_CD, cd - 1);
        }
    }

    /**
     * Removes eight control and movement effects. onTick calls this every tick while the skill is
     * toggled, after re-adding the passive buffs.
     */
    private void cleanseNegativePassives(ServerPlayer player) {
        player.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.FEAR));
        player.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.INSANITY));
        player.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.HYPNOSIS));
        player.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL));
        player.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.BURDEN));
        player.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.WEBBED));
        player.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE));
        player.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.SPATIAL_BLOCKADE));
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int ticks, int mode) {
        if (!(entity instanceof ServerPlayer player)) return false;
        // In combat stance every hold is forwarded, whatever the mode, and the handler's result is
        // returned.
        if (NaberiusCombatStanceHandler.isCombatStance(player)) return NaberiusCombatStanceHandler.onHeld(this, player, instance, ticks, mode);
        if (mode != MODE_DOMAIN) return false;
        // Between check intervals it returns true right away, with no cost check, effects or
        // buffs.
        if (ticks % cfg().domainHoldCheckIntervalTicks.get() != 0) return true;
        // Converts held ticks to whole seconds with a floor of 1. Holding 60 ticks gives 3;
        // holding 10 ticks gives 1.
        int chargeSeconds = Math.max(1, ticks / 20);
        // Linear hold price. For example, a base of 10 and 5 per second at 3 seconds costs 25.
        double holdCost = cfg().domainHoldBaseCost.get() + chargeSeconds * cfg().domainHoldCostPerSecond.get();
        // Only checks that the owner could pay; nothing is deducted while holding.
        if (!canAfford(player, holdCost)) {
            // If no garden is already running, the buffs given during this hold are stripped, so a
            // charge that runs out of magicules leaves summons at normal strength.
            if (!root(player).getBoolean(TAG_DOMAIN) && player.level() instanceof ServerLevel held) clearDomainBuffs(player, held);
            return false;
        }
        if (player.level() instanceof ServerLevel level) {
            spawnGardenHoldVfx(level, player, chargeSeconds);
            // While charging, summons are buffed with the charge seconds as power, on the same
            // interval the live domain uses.
            if (ticks % cfg().domainBuffIntervalTicks.get() == 0) buffSummonsForDomain(player, level, chargeSeconds);
        }
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int ticks, int keyNumber, int mode) {
        if (!(entity instanceof ServerPlayer player)) return;
        // Combat stance takes over every release before any domain logic runs.
        if (NaberiusCombatStanceHandler.isCombatStance(player)) {
            NaberiusCombatStanceHandler.onRelease(this, player, instance, ticks, mode);
            return;
        }
        if (mode != MODE_DOMAIN) return;
        if (!(player.level() instanceof ServerLevel level)) return;
        // A release under 10 ticks (half a second) counts as a cancel: nothing is spent, and buffs
        // from the hold are cleared unless a garden is already live.
        if (ticks < 10) {
            if (!root(player).getBoolean(TAG_DOMAIN)) clearDomainBuffs(player, level);
            return;
        }
        int chargeSeconds = Math.max(1, ticks / 20);
        // Quadratic release price. For example, 5 seconds with a base of 100, 20 per second and 4
        // per second squared costs 100 + 100 + 100 = 300.
        double totalCost = cfg().domainReleaseBaseCost.get() + chargeSeconds * cfg().domainReleaseCostPerSecond.get() + chargeSeconds * chargeSeconds * cfg().domainReleaseCostPerSecondSquared.get();
        // spendMagicule leaves the pool untouched when it fails, so a rejected garden costs
        // nothing.
        if (!spendMagicule(player, totalCost)) {
            if (!root(player).getBoolean(TAG_DOMAIN)) clearDomainBuffs(player, level);
            player.displayClientMessage(Component.literal("Naberius rejects a hollow garden.").withStyle(ChatFormatting.RED), true);
            return;
        }
        CompoundTag root = root(player);
        // Writing the state restarts the timer even if a garden is already running. The new charge
        // replaces the old power and radius.
        root.putBoolean(TAG_DOMAIN, true);
        root.putInt(TAG_DOMAIN_TICKS, 0);
        root.putInt(TAG_DOMAIN_POWER, chargeSeconds);
        // Integer division. For example, a base radius of 6, a divisor of 4 and 10 seconds give a
        // radius of 8.
        root.putInt(TAG_DOMAIN_RADIUS, cfg().domainBaseRadius.get() + chargeSeconds / cfg().domainRadiusPowerDivisor.get());
        player.swing(InteractionHand.MAIN_HAND, true);
        level.playSound(null, player.blockPosition(), SoundEvents.WARDEN_ROAR, SoundSource.PLAYERS, 2.0F, 0.7F);
        spawnGardenBloomVfx(level, player, chargeSeconds);
        buffSummonsForDomain(player, level, chargeSeconds);
        // The cooldown is set only after a successful spend, on the domain mode alone.
        instance.setCoolDown(cfg().domainCooldownTicks.get(), mode);
        player.displayClientMessage(Component.literal("Garden of False Life blooms.").withStyle(ChatFormatting.GREEN), true);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (!(entity instanceof ServerPlayer player)) return;
        // Sneaking on the archive mode swaps between summon and combat stance
        if ((mode == 0 || mode == MODE_ARCHIVE) && player.isShiftKeyDown()) {
            NaberiusCombatStanceHandler.switchStance(player);
            return;
        }
        // Outside the sneak stance switch, combat stance receives every press, whatever the mode.
        if (NaberiusCombatStanceHandler.isCombatStance(player)) {
            NaberiusCombatStanceHandler.onPressed(this, player, instance, mode);
            return;
        }
        switch (mode) {
            // The numbers 1 and 3 are menu page arguments passed to NaberiusMenuProvider.
            case 0, MODE_ARCHIVE -> NaberiusMenuProvider.open(player, 1);
            // Sneaking in manifest mode raises every stored copy of each selected entry instead of
            // one per entry.
            case MODE_MANIFEST -> manifestSelected(player, instance, player.isShiftKeyDown());
            case MODE_CHIMERA -> NaberiusMenuProvider.open(player, 3);
            case MODE_DOMAIN -> player.displayClientMessage(Component.literal("Hold to bloom Garden of False Life.").withStyle(ChatFormatting.DARK_GREEN), true);
            // Sneaking turns the life-drain key into stealAllSummons; both share the life-drain
            // energy check and cooldown slot.
            case MODE_LIFE_DRAIN -> {
                if (player.isShiftKeyDown()) stealAllSummons(player, instance);
                else castLifeDrain(player, instance);
            }
            case MODE_ORGAN_FAILURE -> castOrganFailure(player, instance);
            case MODE_HINATA_FUSION -> castHinataFusion(player, instance);
        }
    }

    /**
     * getCompound hands back a fresh empty compound when the key is missing. Putting it straight
     * back makes sure later writes to the returned tag are stored.
     */
    public static CompoundTag root(LivingEntity entity) {
        CompoundTag root = entity.getPersistentData().getCompound(TAG_ROOT);
        entity.getPersistentData().put(TAG_ROOT, root);
        return root;
    }

    /**
     * Builds a read-only list for the menu. index is the archive position that the menu must send
     * back to toggleSelected, reduceStoredCount or deleteSelected. hp and ep here are totals over
     * all copies, not values for one copy.
     */
    public static List<ArchiveEntryView> getArchiveEntries(ServerPlayer player) {
        List<ArchiveEntryView> out = new ArrayList<>();
        ListTag archive = root(player).getList(TAG_ARCHIVE, Tag.TAG_COMPOUND);
        for (int i = 0; i < archive.size(); i++) {
            CompoundTag tag = archive.getCompound(i);
            out.add(new ArchiveEntryView(i, tag.getString(TAG_NAME), tag.getDouble(TAG_HP), tag.getDouble(TAG_EP), tag.getInt(TAG_COUNT), tag.getBoolean(TAG_SELECTED), tag.getBoolean(TAG_IS_PLAYER)));
        }
        return out;
    }

    /**
     * Counts only entries that are not flagged dead, have a UUID, and whose entity is loaded in
     * this level, alive and still carries this owner's markers. Unloaded summons are not counted,
     * so they free up capacity.
     */
    public static int getAliveActiveSummonCount(ServerPlayer owner) {
        if (!(owner.level() instanceof ServerLevel level)) return 0;
        ListTag active = root(owner).getList(TAG_ACTIVE, Tag.TAG_COMPOUND);
        int alive = 0;
        for (int i = 0; i < active.size(); i++) {
            CompoundTag tag = active.getCompound(i);
            if (tag.getBoolean(TAG_DEAD)) continue;
            if (!tag.hasUUID(TAG_UUID)) continue;
            Entity found = level.getEntity(tag.getUUID(TAG_UUID));
            if (found instanceof LivingEntity living && living.isAlive() && isOwnedNaberiusSummon(owner, living)) alive++;
        }
        return alive;
    }

    public void manifestSelected(ServerPlayer player, ManasSkillInstance instance, boolean allCopies) {
        if (!(player.level() instanceof ServerLevel level)) return;
        // The energy check comes before any archive work.
        if (EnergyHelper.isOutOfEnergy(player, instance, MODE_MANIFEST)) return;
        // Refreshes dead flags first, so no living summon is skipped because of an old dead flag
        // when capacity is counted.
        markDeadActiveSummons(player, level);

        CompoundTag root = root(player);
        ListTag archive = root.getList(TAG_ARCHIVE, Tag.TAG_COMPOUND);
        if (archive.isEmpty()) {
            player.displayClientMessage(Component.literal("The archive is barren.").withStyle(ChatFormatting.RED), true);
            return;
        }
        // Free slots equal the summon cap minus the living summons. For example, a cap of 10 with
        // 8 alive leaves room for 2.
        int capacity = Math.max(0, cfg().maxActiveSummons.get() - getAliveActiveSummonCount(player));
        if (capacity <= 0) {
            player.displayClientMessage(Component.literal("Naberius refuses to overfill the grave.").withStyle(ChatFormatting.RED), true);
            return;
        }
        int spawned = 0;
        boolean hadSelected = false;
        // Walks the archive in order, so earlier selected entries use up capacity first. If the
        // first selected entry has 5 copies and there are 2 free slots, later entries get nothing.
        for (int i = 0; i < archive.size() && spawned < capacity; i++) {
            CompoundTag entry = archive.getCompound(i);
            if (!entry.getBoolean(TAG_SELECTED)) continue;
            hadSelected = true;
            // A missing or zero count is read as 1, so every entry can raise at least one copy.
            int count = Math.max(1, entry.getInt(TAG_COUNT));
            int spawnAmount = allCopies ? count : 1;
            for (int c = 0; c < spawnAmount && spawned < capacity; c++) {
                // Player entries go through the clone path; every other entry is rebuilt from its
                // saved entity data.
                LivingEntity summon = entry.getBoolean(TAG_IS_PLAYER) ? spawnPlayerArchive(player, level, i) : spawnArchived(player, level, i);
                if (summon != null) {
                    // Only summons that actually spawned are tracked and counted; a null result
                    // just uses up that attempt.
                    trackActive(player, summon, i);
                    spawned++;
                }
            }
        }
        // No selection is checked before a zero spawn count, so the two failures get different
        // messages. The cooldown is set only when at least one summon appeared.
        if (!hadSelected) {
            player.displayClientMessage(Component.literal("No cadavers have been marked.").withStyle(ChatFormatting.RED), true);
        } else if (spawned <= 0) {
            player.displayClientMessage(Component.literal("Naberius finds no vessel worth raising.").withStyle(ChatFormatting.RED), true);
        } else {
            instance.setCoolDown(cfg().manifestCooldownTicks.get(), MODE_MANIFEST);
            player.displayClientMessage(Component.literal("Naberius exhumes " + spawned + " servant(s).").withStyle(ChatFormatting.GREEN), true);
        }
    }

    /**
     * Rebuilds a non-player archive entry from its saved entity data. It returns null on a bad
     * index, on a player entry, or when loading or preparing fails.
     */
    private LivingEntity spawnArchived(ServerPlayer owner, ServerLevel level, int index) {
        ListTag archive = root(owner).getList(TAG_ARCHIVE, Tag.TAG_COMPOUND);
        if (index < 0 || index >= archive.size()) return null;
        CompoundTag entry = archive.getCompound(index);
        if (entry.getBoolean(TAG_IS_PLAYER)) return null;
        // Works on a copy, so the archived data stays intact for later copies and revives.
        CompoundTag data = entry.getCompound(TAG_DATA).copy();
        // Saved data should already have an id, but the stored type key is used if it does not,
        // since loading needs one.
        if (!data.contains("id", Tag.TAG_STRING)) data.putString("id", entry.getString(TAG_TYPE));
        // Removing UUID gives each rebuild a fresh id, so several copies of one entry can exist at
        // once. Position, motion, rotation, leash and passengers are dropped so the entity loads
        // alone and is placed by the callback.
        data.remove("UUID");
        data.remove("Pos");
        data.remove("Motion");
        data.remove("Rotation");
        data.remove("PortalCooldown");
        data.remove("Leash");
        data.remove("Passengers");
        Entity recreated;
        try {
            recreated = EntityType.loadEntityRecursive(data, level, entity -> {
                // Places it summonSpawnDistance blocks ahead along the look direction at the
                // owner's height, facing the owner's yaw. The look vector has length 1, so looking
                // steeply up or down shortens the horizontal offset toward zero.
                entity.moveTo(owner.getX() + owner.getLookAngle().x * cfg().summonSpawnDistance.get(), owner.getY(), owner.getZ() + owner.getLookAngle().z * cfg().summonSpawnDistance.get(), owner.getYRot(), 0);
                return entity;
            });
        } catch (Throwable ignored) {
            return null;
        }
        // Data that loads as a non-living entity is refused and is never added to the level.
        if (!(recreated instanceof LivingEntity summon)) return null;
        // Stats and stored skills are applied before addFreshEntity. If any step throws, the
        // entity is discarded and null is returned, so callers neither track nor count it.
        try { prepareSummon(owner, summon, entry, false); applyStoredSkillsToEntity(summon, entry); level.addFreshEntity(summon); spawnSummonBirthVfx(level, summon); return summon; }
        catch (Throwable ignored) { try { summon.discard(); } catch (Throwable ignored2) {} return null; }
    }

    /**
     * Raises a player entry as a clone. It returns null when the index is bad, the entry is not a
     * player, the clone type is not registered, or setup throws.
     */
    private LivingEntity spawnPlayerArchive(ServerPlayer owner, ServerLevel level, int index) {
        ListTag archive = root(owner).getList(TAG_ARCHIVE, Tag.TAG_COMPOUND);
        if (index < 0 || index >= archive.size()) return null;
        CompoundTag entry = archive.getCompound(index);
        if (!entry.getBoolean(TAG_IS_PLAYER)) return null;
        CloneEntity clone;
        try {
            // Looks the clone type up by id; if it is missing, the player entry cannot be raised
            // and null is returned.
            var type = EntityType.byString("tensura:clone").orElse(null);
            if (type == null) return null;
            clone = new CloneEntity((EntityType) type, level);
        } catch (Throwable ignored) {
            return null;
        }
        try {
            clone.tame(owner);
            clone.setPos(owner.getX() + owner.getLookAngle().x * cfg().summonSpawnDistance.get(), owner.getY(), owner.getZ() + owner.getLookAngle().z * cfg().summonSpawnDistance.get());
            // Stats, skills and effects are copied from the owner, not from the archived player.
            // The archive adds the name, the hp and ep floors in prepareSummon, and its stored
            // skill ids.
            clone.copyStatsAndSkills(owner, CloneEntity.CopySkill.ALL, true);
            CloneEntity.copyEffects(owner, clone);
            prepareSummon(owner, clone, entry, true);
            applyStoredSkillsToEntity(clone, entry);
            level.addFreshEntity(clone);
            spawnSummonBirthVfx(level, clone);
            return clone;
        } catch (Throwable ignored) {
            try { clone.discard(); } catch (Throwable ignored2) {}
            return null;
        }
    }

    /**
     * Turns a freshly built entity into an owned summon: it tames it, makes it persistent, gives
     * it a target, sets existence ownership with a summoned-second timer, scales its stats from
     * the entry's per-copy averages, and writes the markers that isOwnedNaberiusSummon reads.
     */
    private void prepareSummon(ServerPlayer owner, LivingEntity summon, CompoundTag entry, boolean playerClone) {
        if (summon instanceof TamableAnimal tamable) { tamable.tame(owner); tamable.setOwnerUUID(owner.getUUID()); }
        if (summon instanceof Mob mob) {
            mob.setPersistenceRequired();
            // New summons start on the owner's saved aggro target or last attacker, if one is
            // alive.
            LivingEntity target = getSavedAggroTarget(owner);
            if (target != null) { mob.setTarget(target); mob.setLastHurtByMob(target); }
        }
        IExistence existence = TensuraStorages.getExistenceFrom(summon);
        existence.setSummoner(owner.getUUID());
        existence.setSummonedSecond(cfg().summonDefaultSeconds.get());
        existence.setTemporaryOwner(owner.getUUID());
        existence.markDirty();
        // Per-copy averages. An entry holding 3 copies with 60 total hp gives an average of 20.
        int count = Math.max(1, entry.getInt(TAG_COUNT));
        double avgHp = entry.getDouble(TAG_HP) / count;
        double avgEp = entry.getDouble(TAG_EP) / count;
        AttributeInstance maxHp = summon.getAttribute(Attributes.MAX_HEALTH);
        if (maxHp != null) {
            // Normal summons never fall below their own base health. Clones take the larger of the
            // archived average and a multiple of their base. For example, a base of 20 with
            // multiplier 2 against an average of 30 gives 40.
            double hp = playerClone ? Math.max(avgHp, maxHp.getBaseValue() * cfg().summonPlayerCloneHpBaseMultiplier.get()) : Math.max(maxHp.getBaseValue(), avgHp);
            maxHp.setBaseValue(hp);
            // setHealth takes a float, so very large health values are capped at Float.MAX_VALUE
            // before the cast.
            summon.setHealth((float) Math.min(hp, Float.MAX_VALUE));
        }
        AttributeInstance damage = summon.getAttribute(Attributes.ATTACK_DAMAGE);
        if (damage != null) {
            // Damage grows with average EP on top of a base. For example, a base of 4 plus an
            // average EP of 200 at 0.01 per point gives 6, kept only if it is above the entity's
            // own base (for clones, above base times the clone multiplier).
            double scaled = (playerClone ? cfg().summonPlayerCloneMinimumDamage.get() : cfg().summonDamageBase.get()) + avgEp * cfg().summonEpDamageMultiplier.get();
            double value = playerClone ? Math.max(damage.getBaseValue() * cfg().summonPlayerCloneDamageBaseMultiplier.get(), scaled) : Math.max(damage.getBaseValue(), scaled);
            damage.setBaseValue(value);
        }
        AttributeInstance armor = summon.getAttribute(Attributes.ARMOR);
        // Armor, speed and follow range are raised to config floors and never lowered.
        if (armor != null) armor.setBaseValue(Math.max(armor.getBaseValue(), cfg().summonArmorBase.get() + avgEp * cfg().summonEpArmorMultiplier.get()));
        AttributeInstance speed = summon.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) speed.setBaseValue(Math.max(speed.getBaseValue(), cfg().summonMovementSpeedMinimum.get()));
        AttributeInstance follow = summon.getAttribute(Attributes.FOLLOW_RANGE);
        if (follow != null) follow.setBaseValue(Math.max(follow.getBaseValue(), cfg().summonFollowRangeMinimum.get()));
        AttributeInstance scale = summon.getAttribute(Attributes.SCALE);
        // Scale adds the config bonus to the entity's base, with the config minimum as a floor.
        if (scale != null) scale.setBaseValue(Math.max(cfg().summonScaleMinimum.get(), scale.getBaseValue() + cfg().summonScaleBonus.get()));
        AttributeHelper.addPermanentAttribute(summon, TensuraAttributes.RESISTANCE_DEGRADATION, MASTERY_PIERCE, cfg().summonResistanceDegradation.get(), Operation.ADD_VALUE);
        // These two markers are what ownership checks rely on. Without them a summon would be
        // flagged dead, skipped by buffs and heals, and left in place by clearActiveSummons.
        summon.getPersistentData().putUUID(TAG_OWNER, owner.getUUID());
        summon.getPersistentData().putBoolean(TAG_NABERIUS_ACTIVE, true);
        // The archived name is shown above the summon; clones get a " [Clone]" suffix.
        summon.setCustomName(Component.literal(entry.getString(TAG_NAME) + (playerClone ? " [Clone]" : "")));
        summon.setCustomNameVisible(true);
    }

    /**
     * New entries start alive with revive count 0, so the first revive pays the unscaled price.
     * The current aggro target is stored for later revives. The list is put back because getList
     * returns a new detached list when the key is missing.
     */
    private void trackActive(ServerPlayer owner, LivingEntity summon, int archiveIndex) {
        CompoundTag root = root(owner);
        ListTag active = root.getList(TAG_ACTIVE, Tag.TAG_COMPOUND);
        CompoundTag tag = new CompoundTag();
        tag.putUUID(TAG_UUID, summon.getUUID());
        tag.putInt(TAG_ARCHIVE_INDEX, archiveIndex);
        tag.putBoolean(TAG_DEAD, false);
        tag.putInt(TAG_REVIVE_COUNT, 0);
        tag.putLong(TAG_LAST_REVIVE_TICK, owner.level().getGameTime());
        LivingEntity aggro = getSavedAggroTarget(owner);
        if (aggro != null) tag.putUUID(TAG_AGGRO_UUID, aggro.getUUID());
        active.add(tag);
        root.put(TAG_ACTIVE, active);
    }

    /**
     * Public entry point that only refreshes dead flags; it never discards entities or removes
     * entries.
     */
    public void cleanupActiveSummons(ServerPlayer owner, ServerLevel level) { markDeadActiveSummons(owner, level); }

    /**
     * Each entry is rewritten as a copy with its dead flag recomputed. Entries without a UUID are
     * always marked dead. Entries whose entity is dead or no longer owned are also marked dead;
     * entries whose entity is not found in this level, for example unloaded, keep their flag.
     */
    private void markDeadActiveSummons(ServerPlayer owner, ServerLevel level) {
        CompoundTag root = root(owner);
        ListTag active = root.getList(TAG_ACTIVE, Tag.TAG_COMPOUND);
        for (int i = 0; i < active.size(); i++) {
            // Each entry is copied, changed and set back, and the whole list is put back at the
            // end.
            CompoundTag tag = active.getCompound(i).copy();
            if (!tag.hasUUID(TAG_UUID)) {
                tag.putBoolean(TAG_DEAD, true);
                active.set(i, tag);
                continue;
            }
            Entity found = level.getEntity(tag.getUUID(TAG_UUID));
            if (found == null) continue;
            boolean alive = found instanceof LivingEntity living && living.isAlive() && isOwnedNaberiusSummon(owner, living);
            tag.putBoolean(TAG_DEAD, !alive);
            active.set(i, tag);
        }
        root.put(TAG_ACTIVE, active);
    }

    /**
     * Revives dead tracked summons while the living count is below the cap, paying for each one.
     * Entries that cannot be paid for this tick are left for later ticks.
     */
    private void tryReviveActiveSummons(ServerPlayer owner, ServerLevel level) {
        CompoundTag root = root(owner);
        ListTag active = root.getList(TAG_ACTIVE, Tag.TAG_COMPOUND);
        if (active.isEmpty()) return;
        boolean changed = false;
        int alive = getAliveActiveSummonCount(owner);
        // Stops when the cap is reached. Each success raises the local alive count, so a cap of 10
        // with 9 alive allows exactly one revive per call.
        for (int i = 0; i < active.size() && alive < cfg().maxActiveSummons.get(); i++) {
            CompoundTag tag = active.getCompound(i).copy();
            if (!tag.getBoolean(TAG_DEAD)) continue;
            int archiveIndex = tag.getInt(TAG_ARCHIVE_INDEX);
            // Entries with index -1, which come from stolen summons, the fusion or deleted archive
            // rows, are never revived.
            if (archiveIndex < 0) continue;
            // A quick affordability check; reviveOneActiveSummon works out the same cost again and
            // actually spends it.
            double cost = getReviveCost(owner, archiveIndex, tag);
            if (!canAfford(owner, cost)) continue;
            LivingEntity aggro = getAggroFromTag(owner, level, tag);
            if (reviveOneActiveSummon(owner, level, archiveIndex, tag, aggro)) {
                active.set(i, tag);
                changed = true;
                alive++;
            }
        }
        // The list is written back only when at least one revive succeeded.
        if (changed) root.put(TAG_ACTIVE, active);
    }

    /**
     * Handles the death of one summon at once: stores the killer as aggro and tries to revive that
     * entry immediately. Returns true only when a new entity was spawned and paid for.
     */
    public boolean reviveKilledSummon(ServerPlayer owner, UUID deadUuid, LivingEntity source) {
        if (!(owner.level() instanceof ServerLevel level)) return false;
        CompoundTag root = root(owner);
        ListTag active = root.getList(TAG_ACTIVE, Tag.TAG_COMPOUND);
        boolean changed = false;
        // The killer becomes the owner's saved aggro target even if no matching active entry is
        // found.
        if (source != null && source.isAlive()) root.putUUID(TAG_AGGRO_UUID, source.getUUID());

        for (int i = 0; i < active.size(); i++) {
            CompoundTag tag = active.getCompound(i).copy();
            if (!tag.hasUUID(TAG_UUID) || !tag.getUUID(TAG_UUID).equals(deadUuid)) continue;
            int archiveIndex = tag.getInt(TAG_ARCHIVE_INDEX);
            // An entry with no archive row returns straight away without changing the list.
            if (archiveIndex < 0) return false;
            tag.putBoolean(TAG_DEAD, true);
            if (source != null && source.isAlive()) tag.putUUID(TAG_AGGRO_UUID, source.getUUID());
            if (reviveOneActiveSummon(owner, level, archiveIndex, tag, source)) {
                active.set(i, tag);
                root.put(TAG_ACTIVE, active);
                return true;
            }
            // After a failed revive the entry is stored as dead with the killer as aggro, so
            // tryReviveActiveSummons can retry on a later tick.
            active.set(i, tag);
            changed = true;
            break;
        }
        if (changed) root.put(TAG_ACTIVE, active);
        return false;
    }

    /**
     * Pays, spawns and updates activeTag in place; the caller stores the tag back into the list.
     * Returns false without changes when the index is out of range or the owner cannot pay.
     */
    private boolean reviveOneActiveSummon(ServerPlayer owner, ServerLevel level, int archiveIndex, CompoundTag activeTag, LivingEntity aggro) {
        ListTag archive = root(owner).getList(TAG_ARCHIVE, Tag.TAG_COMPOUND);
        if (archiveIndex < 0 || archiveIndex >= archive.size()) return false;
        CompoundTag entry = archive.getCompound(archiveIndex);
        double cost = getReviveCost(owner, archiveIndex, activeTag);
        // Pays before spawning, so the owner cannot get a free summon; a failed spawn is refunded
        // below.
        if (!spendMagicule(owner, cost)) return false;
        if (aggro != null && aggro.isAlive()) { root(owner).putUUID(TAG_AGGRO_UUID, aggro.getUUID()); activeTag.putUUID(TAG_AGGRO_UUID, aggro.getUUID()); }
        LivingEntity revived = entry.getBoolean(TAG_IS_PLAYER) ? spawnPlayerArchive(owner, level, archiveIndex) : spawnArchived(owner, level, archiveIndex);
        // A spawn failure refunds the full cost, so a failed revive costs nothing.
        if (revived == null) { giveMagicule(owner, cost); return false; }
        // Points the entry at the new entity's UUID, since the old UUID belonged to the dead one.
        activeTag.putUUID(TAG_UUID, revived.getUUID());
        activeTag.putBoolean(TAG_DEAD, false);
        // Each successful revive raises revive_count, which raises the next price through
        // getReviveCost.
        activeTag.putInt(TAG_REVIVE_COUNT, activeTag.getInt(TAG_REVIVE_COUNT) + 1);
        activeTag.putLong(TAG_LAST_REVIVE_TICK, owner.level().getGameTime());
        // Only Mob summons are sent toward the aggro target; other living entities are revived
        // without orders.
        if (revived instanceof Mob mob && aggro != null && aggro.isAlive()) { mob.setTarget(aggro); mob.setLastHurtByMob(aggro); mob.getNavigation().moveTo(aggro, cfg().summonReviveMoveSpeed.get()); }
        spawnReviveVfx(level, revived);
        owner.displayClientMessage(Component.literal("Naberius revives " + entry.getString(TAG_NAME) + ". MP -" + (long) cost).withStyle(ChatFormatting.DARK_GREEN), true);
        return true;
    }

    /**
     * Price is base plus (average hp × hp factor + average ep × ep factor) × exponent base to the
     * power of revive count. For example, a base of 100, average hp 20 at factor 2, average ep 50
     * at factor 1, exponent base 1.5 and 2 revives give 100 + 90 × 2.25 = 302.5.
     */
    private double getReviveCost(ServerPlayer owner, int archiveIndex, CompoundTag activeTag) {
        ListTag archive = root(owner).getList(TAG_ARCHIVE, Tag.TAG_COMPOUND);
        // With no valid archive row the flat base cost is used.
        if (archiveIndex < 0 || archiveIndex >= archive.size()) return cfg().reviveBaseCost.get();
        CompoundTag entry = archive.getCompound(archiveIndex);
        int count = Math.max(1, entry.getInt(TAG_COUNT));
        double avgHp = entry.getDouble(TAG_HP) / count;
        double avgEp = entry.getDouble(TAG_EP) / count;
        // A negative stored count is read as 0, so the multiplier never drops below 1 when the
        // exponent base is at least 1.
        int reviveCount = Math.max(0, activeTag.getInt(TAG_REVIVE_COUNT));
        double exponential = Math.pow(cfg().reviveExponentBase.get(), reviveCount);
        return cfg().reviveBaseCost.get() + (avgHp * cfg().reviveHpFactor.get() + avgEp * cfg().reviveEpFactor.get()) * exponential;
    }

    /**
     * A missing existence or any exception counts as not affordable.
     */
    public boolean canAfford(ServerPlayer player, double amount) {
        try { IExistence existence = TensuraStorages.getExistenceFrom(player); return existence != null && existence.getMagicule() >= amount; }
        catch (Throwable ignored) { return false; }
    }

    /**
     * Checks and deducts in one call. It returns false without touching the pool when the balance
     * is short, the existence is missing, or anything throws.
     */
    public boolean spendMagicule(ServerPlayer player, double amount) {
        try { IExistence existence = TensuraStorages.getExistenceFrom(player); if (existence == null) return false; double current = existence.getMagicule(); if (current < amount) return false; existence.setMagicule(current - amount); existence.markDirty(); return true; }
        catch (Throwable ignored) { return false; }
    }

    /**
     * Used for refunds. Any exception is swallowed, and in that case nothing is added.
     */
    private void giveMagicule(ServerPlayer player, double amount) {
        try { IExistence existence = TensuraStorages.getExistenceFrom(player); existence.setMagicule(existence.getMagicule() + amount); existence.markDirty(); }
        catch (Throwable ignored) {}
    }

    /**
     * Returns 0 when the existence is missing or reading it fails.
     */
    private double getMagicule(ServerPlayer player) {
        try { IExistence existence = TensuraStorages.getExistenceFrom(player); return existence == null ? 0D : existence.getMagicule(); }
        catch (Throwable ignored) { return 0D; }
    }

    /**
     * Discards every loaded summon this owner still marks as its own, then drops every tracked
     * entry. Summons that are not loaded are not discarded, but their entries are dropped all the
     * same.
     */
    public void clearActiveSummons(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) return;
        ListTag active = root(player).getList(TAG_ACTIVE, Tag.TAG_COMPOUND);
        for (int i = 0; i < active.size(); i++) {
            CompoundTag tag = active.getCompound(i);
            if (!tag.hasUUID(TAG_UUID)) continue;
            Entity found = level.getEntity(tag.getUUID(TAG_UUID));
            if (found instanceof LivingEntity living && isOwnedNaberiusSummon(player, living)) {
                try { living.discard(); } catch (Throwable ignored) {}
            }
        }
        // Buffs must be cleared before the list is replaced, because clearDomainBuffs finds
        // summons through the active list.
        clearDomainBuffs(player, level);
        root(player).put(TAG_ACTIVE, new ListTag());
        player.displayClientMessage(Component.literal("Naberius scatters its army into dust.").withStyle(ChatFormatting.GRAY), true);
    }

    /**
     * Ownership needs the active flag, an owner UUID and a match with this owner. Stolen or
     * re-marked entities therefore count for whoever was written last.
     */
    private static boolean isOwnedNaberiusSummon(ServerPlayer owner, LivingEntity entity) {
        CompoundTag data = entity.getPersistentData();
        return data.getBoolean(TAG_NABERIUS_ACTIVE)
                && data.hasUUID(TAG_OWNER)
                && owner.getUUID().equals(data.getUUID(TAG_OWNER));
    }

    /**
     * Unlike isOwnedNaberiusSummon, this matches a summon of any owner.
     */
    public static boolean isNaberiusSummon(LivingEntity entity) {
        return entity.getPersistentData().getBoolean(TAG_NABERIUS_ACTIVE) && entity.getPersistentData().hasUUID(TAG_OWNER);
    }

    /**
     * Returns null when no owner UUID is stored on the entity.
     */
    public static UUID getNaberiusOwnerUUID(LivingEntity entity) {
        CompoundTag data = entity.getPersistentData();
        return data.hasUUID(TAG_OWNER) ? data.getUUID(TAG_OWNER) : null;
    }

    /**
     * Sends every tracked summon after one target. It ignores null, dead or self targets, the
     * owner's subordinates and the owner's own summons.
     */
    public void commandActiveSummons(ServerPlayer owner, LivingEntity target) {
        if (target == null || target == owner || !target.isAlive()) return;
        if (!(owner.level() instanceof ServerLevel level)) return;
        if (SubordinateHelper.isSubordinate(owner, target)) return;
        if (isOwnedNaberiusSummon(owner, target)) return;
        // The target is written to the root and to every entry, including dead ones, so later
        // revives chase the same target.
        root(owner).putUUID(TAG_AGGRO_UUID, target.getUUID());
        ListTag active = root(owner).getList(TAG_ACTIVE, Tag.TAG_COMPOUND);
        for (int i = 0; i < active.size(); i++) {
            CompoundTag tag = active.getCompound(i).copy();
            tag.putUUID(TAG_AGGRO_UUID, target.getUUID());
            if (!tag.getBoolean(TAG_DEAD) && tag.hasUUID(TAG_UUID)) {
                Entity found = level.getEntity(tag.getUUID(TAG_UUID));
                // Only living Mob summons with this owner's markers are given a target and a path.
                if (found instanceof Mob mob && mob.isAlive() && isOwnedNaberiusSummon(owner, mob)) { mob.setTarget(target); mob.setLastHurtByMob(target); mob.getNavigation().moveTo(target, cfg().summonCommandMoveSpeed.get()); }
            }
            active.set(i, tag);
        }
        root(owner).put(TAG_ACTIVE, active);
    }

    /**
     * Re-issues the saved target only while it is alive, within the retarget range of the owner,
     * and not one of the owner's subordinates.
     */
    private void retargetSummonsNearOwner(ServerPlayer owner, ServerLevel level) {
        LivingEntity target = getSavedAggroTarget(owner);
        if (target == null || !target.isAlive() || target.distanceTo(owner) > cfg().summonRetargetRange.get() || SubordinateHelper.isSubordinate(owner, target)) return;
        commandActiveSummons(owner, target);
    }

    /**
     * Prefers the stored aggro UUID while that entity is alive and loaded, and falls back to the
     * owner's last attacker otherwise. It can return null.
     */
    private LivingEntity getSavedAggroTarget(ServerPlayer owner) {
        if (!(owner.level() instanceof ServerLevel level)) return null;
        CompoundTag root = root(owner);
        if (!root.hasUUID(TAG_AGGRO_UUID)) return owner.getLastHurtByMob();
        Entity entity = level.getEntity(root.getUUID(TAG_AGGRO_UUID));
        if (entity instanceof LivingEntity living && living.isAlive()) return living;
        return owner.getLastHurtByMob();
    }

    /**
     * An entry's own aggro wins; if it is missing or dead, the owner-wide choice is used.
     */
    private LivingEntity getAggroFromTag(ServerPlayer owner, ServerLevel level, CompoundTag tag) {
        if (tag.hasUUID(TAG_AGGRO_UUID)) {
            Entity entity = level.getEntity(tag.getUUID(TAG_AGGRO_UUID));
            if (entity instanceof LivingEntity living && living.isAlive()) return living;
        }
        return getSavedAggroTarget(owner);
    }

    /**
     * If any step of tickDomain throws, the domain state is reset and the buffs are stripped, so a
     * failing garden ends instead of failing every interval.
     */
    private void safeTickDomain(ServerPlayer player, ServerLevel level) {
        try { tickDomain(player, level); }
        catch (Throwable ignored) {
            CompoundTag root = root(player);
            root.putBoolean(TAG_DOMAIN, false);
            root.putInt(TAG_DOMAIN_TICKS, 0);
            root.putInt(TAG_DOMAIN_POWER, 0);
            root.putInt(TAG_DOMAIN_RADIUS, 0);
            clearDomainBuffs(player, level);
        }
    }

    /**
     * Hits every living entity in a box around the owner that grows by the radius, skipping the
     * owner and its subordinates, with organ decay and a spiritual health drain scaled by the
     * stored power.
     */
    private void tickDomain(ServerPlayer player, ServerLevel level) {
        CompoundTag root = root(player);
        int charge = Math.max(1, root.getInt(TAG_DOMAIN_POWER));
        // The stored radius is never allowed below the base radius.
        int radius = Math.max(cfg().domainBaseRadius.get(), root.getInt(TAG_DOMAIN_RADIUS));
        AABB box = player.getBoundingBox().inflate(radius);
        List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class, box, e -> e != player && e.isAlive() && !SubordinateHelper.isSubordinate(player, e));
        for (LivingEntity target : targets) {
            try {
                // Decay strength grows with power up to a cap. For example, a base of 1, a divisor
                // of 3 and power 7 give 1 + 2 = 3, unless the cap is lower.
                int amp = Math.min(cfg().domainOrganDecayMaxAmplifier.get(), cfg().domainOrganDecayBaseAmplifier.get() + charge / cfg().domainOrganDecayPowerDivisor.get());
                target.addEffect(new MobEffectInstance(ModMobEffects.getReference(ModMobEffects.ORGAN_DECAY), cfg().domainOrganDecayDurationTicks.get(), amp, false, true, true));
                IExistence existence = TensuraStorages.getExistenceFrom(target);
                double spiritual = existence.getSpiritualHealth();
                if (spiritual > 0D) {
                    double flatDrain = cfg().domainSpiritualFlatDrainPerPower.get() * charge;
                    // Takes whichever is larger, a flat amount or a percentage, and never goes
                    // below 0. For example, 200 spiritual health at power 4, with 5 flat per power
                    // and a 2% base plus 1% per power, loses max(20, 12) = 20, leaving 180.
                    double percentDrain = spiritual * (cfg().domainSpiritualPercentBase.get() + cfg().domainSpiritualPercentPerPower.get() * charge);
                    existence.setSpiritualHealth(Math.max(0D, spiritual - Math.max(flatDrain, percentDrain)));
                    existence.markDirty();
                }
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Gives loaded, living, owned summons fixed-id bonuses to health and damage (multiplying base)
     * and to scale (flat), plus a heal and a haki coat effect, all scaled by power and capped.
     */
    private void buffSummonsForDomain(ServerPlayer owner, ServerLevel level, int power) {
        ListTag active = root(owner).getList(TAG_ACTIVE, Tag.TAG_COMPOUND);
        for (int i = 0; i < active.size(); i++) {
            CompoundTag tag = active.getCompound(i);
            if (!tag.hasUUID(TAG_UUID)) continue;
            Entity found = level.getEntity(tag.getUUID(TAG_UUID));
            if (!(found instanceof LivingEntity summon) || !summon.isAlive() || !isOwnedNaberiusSummon(owner, summon)) continue;
            // For example, 0.1 per power at power 5 gives a multiplier of 0.5, which is +50% of
            // base health, unless the cap is lower.
            double hpMul = Math.min(cfg().domainSummonHpCap.get(), cfg().domainSummonHpPerPower.get() * power);
            double dmgMul = Math.min(cfg().domainSummonDamageCap.get(), cfg().domainSummonDamagePerPower.get() * power);
            double scaleAdd = Math.min(cfg().domainSummonScaleCap.get(), cfg().domainSummonScalePerPower.get() * power);
            AttributeHelper.addPermanentAttribute(summon, Attributes.MAX_HEALTH, DOMAIN_HP_ID, hpMul, Operation.ADD_MULTIPLIED_BASE);
            AttributeHelper.addPermanentAttribute(summon, Attributes.ATTACK_DAMAGE, DOMAIN_DMG_ID, dmgMul, Operation.ADD_MULTIPLIED_BASE);
            AttributeHelper.addPermanentAttribute(summon, Attributes.SCALE, DOMAIN_SCALE_ID, scaleAdd, Operation.ADD_VALUE);
            // The heal is capped at max health, which already includes the bonus added just above.
            summon.setHealth(Math.min(summon.getHealth() + (float)(cfg().domainSummonHealPerPower.get() * power), summon.getMaxHealth()));
            // The haki amplifier is power divided by the divisor, capped. For example, power 7
            // with divisor 3 gives 2.
            summon.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.HAKI_COAT), cfg().domainSummonHakiDurationTicks.get(), Math.min(cfg().domainSummonHakiMaxAmplifier.get(), power / cfg().domainSummonHakiPowerDivisor.get()), false, false, true));
            spawnNaberiusAura(level, summon);
        }
    }

    /**
     * Removes the three domain modifiers from every loaded tracked living entity. It does not
     * check ownership, so a re-marked entity still loses them. Health is then clamped to the
     * lowered maximum.
     */
    private void clearDomainBuffs(ServerPlayer owner, ServerLevel level) {
        ListTag active = root(owner).getList(TAG_ACTIVE, Tag.TAG_COMPOUND);
        for (int i = 0; i < active.size(); i++) {
            CompoundTag tag = active.getCompound(i);
            if (!tag.hasUUID(TAG_UUID)) continue;
            Entity found = level.getEntity(tag.getUUID(TAG_UUID));
            if (found instanceof LivingEntity summon) {
                AttributeHelper.removeAttribute(summon, Attributes.MAX_HEALTH, DOMAIN_HP_ID);
                AttributeHelper.removeAttribute(summon, Attributes.ATTACK_DAMAGE, DOMAIN_DMG_ID);
                AttributeHelper.removeAttribute(summon, Attributes.SCALE, DOMAIN_SCALE_ID);
                if (summon.getHealth() > summon.getMaxHealth()) summon.setHealth(summon.getMaxHealth());
            }
        }
    }

    /**
     * Needs a target within range and enough energy. It damages and afflicts the target, heals
     * summons, gives the caster magicules and sends the army after the target.
     */
    private void castLifeDrain(ServerPlayer player, ManasSkillInstance instance) {
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(player, cfg().lifeDrainRange.get(), false);
        if (target == null || EnergyHelper.isOutOfEnergy(player, instance, MODE_LIFE_DRAIN)) return;
        try {
            // Every step shares one try. If an early step throws, the later ones, including the
            // cooldown, are skipped.
            target.hurt(player.damageSources().magic(), cfg().lifeDrainDamage.get().floatValue());
            target.addEffect(new MobEffectInstance(ModMobEffects.getReference(ModMobEffects.LIFE_SEIZURE), cfg().lifeDrainEffectTicks.get(), cfg().lifeDrainEffectAmplifier.get(), false, true, true));
            healSummons(player, cfg().lifeDrainSummonHealRatio.get());
            // Magicules gained are a fraction of the target's max EP with a floor. For example,
            // 1000 EP at 0.05 gives 50, unless the minimum is higher.
            double stolen = Math.max(cfg().lifeDrainMinimumStolenMagicules.get(), EnergyHelper.getMaxEP(target) * cfg().lifeDrainTargetEpStealRatio.get());
            IExistence ex = TensuraStorages.getExistenceFrom(player);
            // Added straight to the caster's pool; the target's own pool is not changed here.
            ex.setMagicule(ex.getMagicule() + stolen);
            ex.markDirty();
            if (player.level() instanceof ServerLevel level) spawnLifeDrainVfx(level, player, target);
            commandActiveSummons(player, target);
            player.displayClientMessage(Component.literal("Naberius siphons vigor from living flesh.").withStyle(ChatFormatting.GREEN), true);
            instance.setCoolDown(cfg().lifeDrainCooldownTicks.get(), MODE_LIFE_DRAIN);
        } catch (Throwable ignored) {}
    }

    /**
     * Takes over any non-player creature nearby that carries an ownership marker from another
     * source. The cooldown applies only if at least one was taken.
     */
    private void stealAllSummons(ServerPlayer player, ManasSkillInstance instance) {
        if (!(player.level() instanceof ServerLevel level)) return;
        if (EnergyHelper.isOutOfEnergy(player, instance, MODE_LIFE_DRAIN)) return;

        AABB box = player.getBoundingBox().inflate(cfg().stealSummonsRadius.get());
        // Players are never candidates, whatever markers they carry.
        List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class, box, entity -> entity != player && entity.isAlive() && !(entity instanceof Player));
        int stolen = 0;
        for (LivingEntity target : targets) {
            // This owner's own summons are skipped, so using it again does not count them.
            if (isOwnedNaberiusSummon(player, target)) continue;
            boolean steal = false;
            try {
                IExistence existence = TensuraStorages.getExistenceFrom(target);
                // Any summoner, temporary or permanent owner, or a summon timer above 0 marks a
                // creature as someone's summon.
                if (existence.getSummoner() != null || existence.getTemporaryOwner() != null || existence.getPermanentOwner() != null || existence.getSummonedSecond() > 0) steal = true;
            } catch (Throwable ignored) {}
            if (SubordinateHelper.getSubordinateOwner(target) != null) steal = true;
            if (target instanceof ISubordinate && SubordinateHelper.getSubordinateOwner(target) != null) steal = true;
            if (target instanceof TamableAnimal tamable && tamable.getOwnerUUID() != null) steal = true;
            if (!steal) continue;
            forceStealSummon(player, target);
            spawnStealSummonVfx(level, player, target);
            stolen++;
        }
        if (stolen > 0) {
            instance.setCoolDown(cfg().stealSummonsCooldownTicks.get(), MODE_LIFE_DRAIN);
            level.playSound(null, player.blockPosition(), SoundEvents.EVOKER_PREPARE_SUMMON, SoundSource.PLAYERS, 1.6F, 0.65F);
            player.displayClientMessage(Component.literal("Naberius usurps " + stolen + " summon(s).").withStyle(ChatFormatting.DARK_GREEN), true);
        } else {
            player.displayClientMessage(Component.literal("No foreign summons answered Naberius.").withStyle(ChatFormatting.RED), true);
            level.playSound(null, player.blockPosition(), SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 0.8F, 0.55F);
        }
    }

    /**
     * Rewrites every ownership source to the new owner, clears the creature's current target,
     * removes three control effects and tracks it as an entry with no archive row.
     */
    private void forceStealSummon(ServerPlayer owner, LivingEntity target) {
        try {
            IExistence existence = TensuraStorages.getExistenceFrom(target);
            existence.setSummoner(owner.getUUID());
            existence.setTemporaryOwner(owner.getUUID());
            existence.setPermanentOwner(owner.getUUID());
            // Keeps the longer of the remaining summon time and the configured minimum.
            existence.setSummonedSecond(Math.max(cfg().stealSummonsSeconds.get(), existence.getSummonedSecond()));
            existence.markDirty();
        } catch (Throwable ignored) {}
        // These markers make ownership checks, buffs, heals and clearActiveSummons treat the
        // stolen creature like a raised one.
        target.getPersistentData().putUUID(TAG_OWNER, owner.getUUID());
        target.getPersistentData().putBoolean(TAG_NABERIUS_ACTIVE, true);
        if (target instanceof TamableAnimal tamable) { tamable.tame(owner); tamable.setOwnerUUID(owner.getUUID()); }
        if (target instanceof ISubordinate subordinate) {
            try { subordinate.tame(owner); } catch (Throwable ignored) {}
        }
        if (target instanceof Mob mob) {
            // Clearing targets stops a stolen mob from continuing a fight it was already in.
            SubordinateHelper.removeTarget(mob);
            mob.setTarget(null);
            mob.setLastHurtByMob(null);
            mob.setPersistenceRequired();
        }
        target.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL));
        target.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.FEAR));
        target.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.INSANITY));
        ListTag active = root(owner).getList(TAG_ACTIVE, Tag.TAG_COMPOUND);
        boolean already = false;
        for (int i = 0; i < active.size(); i++) {
            CompoundTag tag = active.getCompound(i);
            if (tag.hasUUID(TAG_UUID) && tag.getUUID(TAG_UUID).equals(target.getUUID())) { already = true; break; }
        }
        // The cap is compared with the list size, dead entries included. A full list still lets
        // the creature change owner but leaves it untracked.
        if (!already && active.size() < cfg().maxActiveSummons.get()) {
            CompoundTag tag = new CompoundTag();
            tag.putUUID(TAG_UUID, target.getUUID());
            // Index -1 means the entry is never auto-revived and is left alone by archive index
            // shifting.
            tag.putInt(TAG_ARCHIVE_INDEX, -1);
            tag.putBoolean(TAG_DEAD, false);
            tag.putInt(TAG_REVIVE_COUNT, 0);
            tag.putLong(TAG_LAST_REVIVE_TICK, owner.level().getGameTime());
            active.add(tag);
            root(owner).put(TAG_ACTIVE, active);
        }
    }

    /**
     * Needs a target within range and enough energy. It applies three effects that share one
     * duration, then sends the army after the target.
     */
    private void castOrganFailure(ServerPlayer player, ManasSkillInstance instance) {
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(player, cfg().organFailureRange.get(), false);
        if (target == null || EnergyHelper.isOutOfEnergy(player, instance, MODE_ORGAN_FAILURE)) return;
        try {
            target.addEffect(new MobEffectInstance(ModMobEffects.getReference(ModMobEffects.ORGAN_DECAY), cfg().organFailureDurationTicks.get(), cfg().organFailureOrganDecayAmplifier.get(), false, true, true));
            target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.BURDEN), cfg().organFailureDurationTicks.get(), cfg().organFailureBurdenAmplifier.get(), false, true, true));
            target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY), cfg().organFailureDurationTicks.get(), cfg().organFailureFragilityAmplifier.get(), false, true, true));
            if (player.level() instanceof ServerLevel level) spawnOrganFailureVfx(level, target);
            commandActiveSummons(player, target);
            player.displayClientMessage(Component.literal("Naberius names a body unfit to live.").withStyle(ChatFormatting.DARK_GREEN), true);
            instance.setCoolDown(cfg().organFailureCooldownTicks.get(), MODE_ORGAN_FAILURE);
        } catch (Throwable ignored) {}
    }

    /**
     * Spends the fusion price, sums the whole archive into one strong entity that learns the
     * owner's and archive's skills plus a fixed set of resistances, tracks it, and empties the
     * archive.
     */
    private void castHinataFusion(ServerPlayer player, ManasSkillInstance instance) {
        if (!(player.level() instanceof ServerLevel level)) return;
        double cost = getMagiculeCost(player, instance, MODE_HINATA_FUSION);
        // Pays first, so the refunds below must return exactly this cost.
        if (!spendMagicule(player, cost)) {
            player.displayClientMessage(Component.literal("Hinata Fusion needs " + (long) cost + " MP.").withStyle(ChatFormatting.RED), true);
            return;
        }
        ListTag archive = root(player).getList(TAG_ARCHIVE, Tag.TAG_COMPOUND);
        if (archive.isEmpty()) {
            // An empty archive refunds the price before anything is spawned.
            giveMagicule(player, cost);
            player.displayClientMessage(Component.literal("The archive is barren.").withStyle(ChatFormatting.RED), true);
            return;
        }
        spawnHinataFusionStartVfx(level, player);
        LivingEntity fusion = createHinataOrFallback(level);
        // A zombie type means the preferred entity could not be made, and every stat then comes
        // from the fallback config values.
        boolean fallback = fusion.getType() == EntityType.ZOMBIE;
        double hp = 0;
        double ep = 0;
        double shp = 0;
        int sacrifices = 0;
        // All three counts are taken before the archive is cleared and are used only in the
        // closing message.
        int archiveSkillCount = countArchivedSkillIds(archive);
        int ownerSkillCount = countOwnerSkillIds(player);
        int skillCount = countFusionInputSkillIds(player, archive);
        for (int i = 0; i < archive.size(); i++) {
            CompoundTag entry = archive.getCompound(i);
            // Uses totals, not averages, with count floored at 1 per entry. For example, entries
            // of 2 and 0 copies add 3 sacrifices.
            hp += entry.getDouble(TAG_HP); ep += entry.getDouble(TAG_EP); shp += entry.getDouble(TAG_SHP); sacrifices += Math.max(1, entry.getInt(TAG_COUNT));
        }
        try {
            fusion.moveTo(player.getX() + player.getLookAngle().x * cfg().fusionSpawnDistance.get(), player.getY(), player.getZ() + player.getLookAngle().z * cfg().fusionSpawnDistance.get(), player.getYRot(), 0);
            AttributeInstance maxHp = fusion.getAttribute(Attributes.MAX_HEALTH);
            // Health is total archive hp times the multiplier, with a floor. For example, 500
            // total hp at 0.5 gives 250, unless the minimum is higher.
            if (maxHp != null) { double value = Math.max(fallback ? cfg().fusionFallbackMinHealth.get() : cfg().fusionHinataMinHealth.get(), hp * (fallback ? cfg().fusionFallbackHpMultiplier.get() : cfg().fusionHinataHpMultiplier.get())); maxHp.setBaseValue(value); fusion.setHealth((float) Math.min(value, Float.MAX_VALUE)); }
            AttributeInstance damage = fusion.getAttribute(Attributes.ATTACK_DAMAGE);
            if (damage != null) { double value = Math.max(fallback ? cfg().fusionFallbackMinDamage.get() : cfg().fusionHinataMinDamage.get(), cfg().fusionDamageBase.get() + ep * (fallback ? cfg().fusionFallbackEpDamageMultiplier.get() : cfg().fusionHinataEpDamageMultiplier.get())); damage.setBaseValue(value); }
            AttributeInstance armor = fusion.getAttribute(Attributes.ARMOR); if (armor != null) armor.setBaseValue(Math.max(armor.getBaseValue(), cfg().fusionArmorBase.get() + sacrifices * cfg().fusionArmorPerSacrifice.get()));
            AttributeInstance speed = fusion.getAttribute(Attributes.MOVEMENT_SPEED); if (speed != null) speed.setBaseValue(Math.max(speed.getBaseValue(), fallback ? cfg().fusionFallbackSpeed.get() : cfg().fusionHinataSpeed.get()));
            AttributeInstance follow = fusion.getAttribute(Attributes.FOLLOW_RANGE); if (follow != null) follow.setBaseValue(Math.max(follow.getBaseValue(), cfg().fusionFollowRange.get()));
            AttributeInstance scale = fusion.getAttribute(Attributes.SCALE); if (scale != null) scale.setBaseValue(Math.max(scale.getBaseValue(), fallback ? cfg().fusionFallbackScale.get() : cfg().fusionHinataScale.get()));
            AttributeHelper.addPermanentAttribute(fusion, TensuraAttributes.RESISTANCE_DEGRADATION, MASTERY_PIERCE, cfg().fusionResistanceDegradation.get(), Operation.ADD_VALUE);
            AttributeHelper.addPermanentAttribute(fusion, TensuraAttributes.PRESENCE_SENSE, VISION_ID, cfg().fusionPresenceSense.get(), Operation.ADD_VALUE);
            // The fusion is owned through all three existence owner fields, and its spiritual
            // health is the summed archive value with a floor.
            IExistence existence = TensuraStorages.getExistenceFrom(fusion); existence.setSummoner(player.getUUID()); existence.setSummonedSecond(cfg().fusionSummonedSeconds.get()); existence.setTemporaryOwner(player.getUUID()); existence.setPermanentOwner(player.getUUID()); existence.setSpiritualHealth(Math.max(cfg().fusionMinimumSpiritualHealth.get(), shp)); existence.markDirty();
            if (fusion instanceof TamableAnimal tamable) { tamable.tame(player); tamable.setOwnerUUID(player.getUUID()); }
            if (fusion instanceof Mob mob) { mob.setPersistenceRequired(); LivingEntity aggro = getSavedAggroTarget(player); if (aggro != null) { mob.setTarget(aggro); mob.setLastHurtByMob(aggro); } }
            // learned counts archive and owner skills, then the core resistances; an id already on
            // the entity still counts.
            int learned = copyArchivedSkillsToEntity(player, fusion, archive);
            learned += learnCoreResistancesAndNullifications(fusion);
            fusion.getPersistentData().putUUID(TAG_OWNER, player.getUUID()); fusion.getPersistentData().putBoolean(TAG_NABERIUS_ACTIVE, true); fusion.getPersistentData().putBoolean(TAG_HINATA_FUSION_ENTITY, true); fusion.setCustomName(Component.literal(fallback ? "God-Corpse of False Life" : "Hinata of False Life")); fusion.setCustomNameVisible(true);
            // The archive is cleared only after the entity is added and tracked. Index -1 keeps
            // the fusion out of revives.
            level.addFreshEntity(fusion); trackActive(player, fusion, -1); spawnHinataFusionCompleteVfx(level, player, fusion); root(player).put(TAG_ARCHIVE, new ListTag());
            instance.setCoolDown(cfg().hinataFusionCooldownTicks.get(), MODE_HINATA_FUSION);
            player.displayClientMessage(Component.literal((fallback ? "Hinata failed, so Naberius shaped a god-corpse." : "Naberius crowns the archive with Hinata of False Life.") + " Skills absorbed: " + learned + "/" + skillCount + " | owner: " + ownerSkillCount + " | archive: " + archiveSkillCount).withStyle(ChatFormatting.GREEN), false);
        } catch (Throwable ignored) {
            // Any failure in setup refunds the price and discards the half-built entity; the
            // archive is kept.
            giveMagicule(player, cost);
            try { fusion.discard(); } catch (Throwable ignored2) {}
            player.displayClientMessage(Component.literal("The fusion rots before completion.").withStyle(ChatFormatting.RED), true);
        }
    }

    /**
     * Tries the dedicated human type first and falls back to a zombie. It throws only if even the
     * zombie cannot be created.
     */
    private LivingEntity createHinataOrFallback(ServerLevel level) {
        try {
            Entity raw = HumanEntityTypes.HINATA_SAKAGUCHI.get().create(level);
            if (raw instanceof LivingEntity living) return living;
        } catch (Throwable ignored) {}
        LivingEntity fallback = EntityType.ZOMBIE.create(level);
        if (fallback == null) throw new IllegalStateException("Naberius fallback failed");
        return fallback;
    }

    /**
     * Parses the entry's skill id strings, drops duplicates and ids that fail to parse, and learns
     * the rest. Returns 0 when the entry has no skill list.
     */
    private int applyStoredSkillsToEntity(LivingEntity target, CompoundTag entry) {
        if (!entry.contains(TAG_SKILLS, Tag.TAG_LIST)) return 0;
        ListTag skills = entry.getList(TAG_SKILLS, Tag.TAG_STRING);
        List<ResourceLocation> ids = new ArrayList<>();
        for (int i = 0; i < skills.size(); i++) {
            try { ResourceLocation id = ResourceLocation.parse(skills.getString(i)); if (!ids.contains(id)) ids.add(id); }
            catch (Throwable ignored) {}
        }
        return learnSkillIds(target, ids);
    }

    /**
     * Builds one ordered list of unique ids: the owner's learned skills first (this skill
     * excluded), then every archive entry's stored ids, and learns them on the target.
     */
    private int copyArchivedSkillsToEntity(ServerPlayer owner, LivingEntity target, ListTag archive) {
        List<ResourceLocation> toLearn = new ArrayList<>();

        try {
            Skills ownerSkills = SkillAPI.getSkillsFrom(owner);
            if (ownerSkills != null) {
                for (ManasSkillInstance skillInstance : ownerSkills.getLearnedSkills()) {
                    if (skillInstance == null) continue;
                    ManasSkill skill = skillInstance.getSkill();
                    if (skill == null || skill instanceof NaberiusSkill) continue;

                    ResourceLocation id = getSkillId(skillInstance, skill);
                    if (id != null && !toLearn.contains(id)) toLearn.add(id);
                }
            }
        } catch (Throwable ignored) {}

        for (int i = 0; i < archive.size(); i++) {
            CompoundTag entry = archive.getCompound(i);

            if (!entry.contains(TAG_SKILLS, Tag.TAG_LIST)) continue;

            ListTag skills = entry.getList(TAG_SKILLS, Tag.TAG_STRING);
            for (int s = 0; s < skills.size(); s++) {
                try {
                    ResourceLocation id = ResourceLocation.parse(skills.getString(s));
                    if (!toLearn.contains(id)) toLearn.add(id);
                } catch (Throwable ignored) {}
            }
        }

        return learnSkillIds(target, toLearn);
    }

    /**
     * Counts the owner's unique learned skill ids, excluding this skill. Returns 0 on a null store
     * or any exception.
     */
    private int countOwnerSkillIds(ServerPlayer owner) {
        try {
            Skills ownerSkills = SkillAPI.getSkillsFrom(owner);
            if (ownerSkills == null) return 0;

            List<ResourceLocation> unique = new ArrayList<>();

            for (ManasSkillInstance skillInstance : ownerSkills.getLearnedSkills()) {
                if (skillInstance == null) continue;

                ManasSkill skill = skillInstance.getSkill();
                if (skill == null || skill instanceof NaberiusSkill) continue;

                ResourceLocation id = getSkillId(skillInstance, skill);
                if (id != null && !unique.contains(id)) unique.add(id);
            }

            return unique.size();
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Makes each id present on the target at max mastery, toggled on where allowed, with cooldowns
     * cleared. Unknown ids and this skill are skipped, and one failing id does not stop the rest.
     * Returns how many ids ended up present.
     */
    private int learnSkillIds(LivingEntity target, List<ResourceLocation> ids) {
        int learned = 0;

        try {
            Skills targetSkills = SkillAPI.getSkillsFrom(target);
            if (targetSkills == null) return 0;

            for (ResourceLocation id : ids) {
                try {
                    ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
                    if (skill == null || skill instanceof NaberiusSkill) continue;

                    // A skill the target already has is brought to max mastery and switched on
                    // instead of being learned again.
                    if (targetSkills.getSkill(skill).isPresent()) {
                        ManasSkillInstance stored = targetSkills.getSkill(skill).orElse(null);
                        if (stored == null) continue;

                        stored.setMastery(stored.getMaxMastery());

                        if (stored.canBeToggled(target)) {
                            stored.setToggled(true);
                            try { stored.onToggleOn(target); } catch (Throwable ignored) {}
                        }

                        try {
                            // Clears cooldowns for at most 8 modes and at least 1. A skill
                            // reporting 12 modes clears 0 to 7; one reporting 0 clears mode 0.
                            int modes = Math.max(1, Math.min(8, skill.getModes(stored)));
                            for (int mode = 0; mode < modes; mode++) {
                                stored.setCoolDown(0, mode);
                            }
                        } catch (Throwable ignored) {}

                        stored.markDirty();
                        learned++;
                        continue;
                    }

                    // A new instance is set up before learning, so it arrives already mastered and
                    // switched on.
                    ManasSkillInstance newInstance = skill.createDefaultInstance();
                    newInstance.setMastery(newInstance.getMaxMastery());

                    if (newInstance.canBeToggled(target)) {
                        newInstance.setToggled(true);
                    }

                    try {
                        int modes = Math.max(1, Math.min(8, skill.getModes(newInstance)));
                        for (int mode = 0; mode < modes; mode++) {
                            newInstance.setCoolDown(0, mode);
                        }
                    } catch (Throwable ignored) {}

                    boolean ok = false;

                    try {
                        ok = SkillHelper.learnSkill(target, newInstance);
                    } catch (Throwable ignored) {}

                    if (!ok) continue;

                    // After learning, the stored instance is fetched and set up again, and
                    // onToggleOn is called on it; the new instance only had setToggled.
                    ManasSkillInstance stored = targetSkills.getSkill(skill).orElse(null);
                    if (stored != null) {
                        stored.setMastery(stored.getMaxMastery());

                        if (stored.canBeToggled(target)) {
                            stored.setToggled(true);
                            try { stored.onToggleOn(target); } catch (Throwable ignored) {}
                        }

                        try {
                            int modes = Math.max(1, Math.min(8, skill.getModes(stored)));
                            for (int mode = 0; mode < modes; mode++) {
                                stored.setCoolDown(0, mode);
                            }
                        } catch (Throwable ignored) {}

                        stored.markDirty();
                    }

                    // Counted once learnSkill succeeds, even if the stored instance cannot be
                    // fetched afterwards.
                    learned++;
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}

        return learned;
    }


    /**
     * Tries the instance id, then the registry id, then the skill's own name. Returns null if all
     * three fail.
     */
    private ResourceLocation getSkillId(ManasSkillInstance skillInstance, ManasSkill skill) {
        try {
            ResourceLocation id = skillInstance.getSkillId();
            if (id != null) return id;
        } catch (Throwable ignored) {}

        try {
            ResourceLocation id = SkillAPI.getSkillRegistry().getId(skill);
            if (id != null) return id;
        } catch (Throwable ignored) {}

        try {
            return skill.getRegistryName();
        } catch (Throwable ignored) {
            return null;
        }
    }


    /**
     * Heals each loaded, living, owned summon by a share of its own max health. For example, a
     * share of 0.25 on a 40-health summon heals 10.
     */
    private void healSummons(ServerPlayer owner, double pct) {
        if (!(owner.level() instanceof ServerLevel level)) return;
        ListTag active = root(owner).getList(TAG_ACTIVE, Tag.TAG_COMPOUND);
        for (int i = 0; i < active.size(); i++) {
            CompoundTag tag = active.getCompound(i);
            if (!tag.hasUUID(TAG_UUID)) continue;
            Entity found = level.getEntity(tag.getUUID(TAG_UUID));
            if (found instanceof LivingEntity summon && summon.isAlive() && isOwnedNaberiusSummon(owner, summon)) {
                summon.heal((float) (summon.getMaxHealth() * pct));
                spawnNaberiusAura(level, summon);
            }
        }
    }

    /**
     * Adds a kill to the archive. Kills of the same type and player flag merge into one entry
     * whose totals and count grow; otherwise a new entry is added, pushing out the oldest when the
     * store is full.
     */
    public void captureKill(ServerPlayer owner, LivingEntity victim) {
        try {
            // The owner's own summons are never recorded, so killing one does not grow the
            // archive.
            if (isOwnedNaberiusSummon(owner, victim)) return;
            CompoundTag root = root(owner);
            ListTag archive = root.getList(TAG_ARCHIVE, Tag.TAG_COMPOUND);
            String typeStr = EntityType.getKey(victim.getType()).toString();
            boolean isPlayer = victim instanceof ServerPlayer;
            CompoundTag existing = null;
            int existingIndex = -1;
            for (int i = 0; i < archive.size(); i++) {
                CompoundTag entry = archive.getCompound(i);
                // Entries match on type key and player flag. For example, two zombie kills share
                // one entry with count 2, and two player kills share one player entry.
                if (typeStr.equals(entry.getString(TAG_TYPE)) && entry.getBoolean(TAG_IS_PLAYER) == isPlayer) { existing = entry.copy(); existingIndex = i; break; }
            }
            // Each kill adds at least 1 hp and 1 ep and at least 0 spiritual health, so averages
            // stay positive.
            double hp = Math.max(1D, victim.getMaxHealth());
            double ep = Math.max(1D, EnergyHelper.getMaxEP(victim));
            double shp = Math.max(0D, TensuraStorages.getExistenceFrom(victim).getSpiritualHealth());
            // Saved without an id, then the type key is added and the UUID removed, so the stored
            // data can be loaded as a new entity later.
            CompoundTag victimData = new CompoundTag(); victim.saveWithoutId(victimData); if (!victimData.contains("id", Tag.TAG_STRING)) victimData.putString("id", typeStr); victimData.remove("UUID");
            ListTag skillList = captureSkillList(victim);
            if (existing == null) {
                // The full store drops index 0, the oldest entry, and shifts active indexes at
                // once, so tracked summons stay linked to the right rows.
                if (archive.size() >= cfg().maxStoredSummons.get()) { archive.remove(0); shiftActiveArchiveIndexes(owner, 0); }
                existing = new CompoundTag(); existing.putString(TAG_TYPE, typeStr); existing.putString(TAG_NAME, victim.getName().getString()); existing.putDouble(TAG_HP, hp); existing.putDouble(TAG_EP, ep); existing.putDouble(TAG_SHP, shp); existing.putInt(TAG_COUNT, 1); existing.putBoolean(TAG_SELECTED, false); existing.putBoolean(TAG_IS_PLAYER, isPlayer); if (!isPlayer) existing.put(TAG_DATA, victimData);
            } else {
                // Merging adds this kill's values to the totals and takes the latest name and
                // entity data. Two 20-health zombies give hp 40 and count 2, which averages back
                // to 20.
                existing.putString(TAG_NAME, victim.getName().getString()); existing.putDouble(TAG_HP, existing.getDouble(TAG_HP) + hp); existing.putDouble(TAG_EP, existing.getDouble(TAG_EP) + ep); existing.putDouble(TAG_SHP, existing.getDouble(TAG_SHP) + shp); existing.putInt(TAG_COUNT, Math.max(1, existing.getInt(TAG_COUNT)) + 1); if (!isPlayer) existing.put(TAG_DATA, victimData);
            }
            // Player entries store the player's profile name and UUID and no entity data, since
            // they are raised as clones.
            if (isPlayer && victim instanceof ServerPlayer sp) { existing.putUUID(TAG_PLAYER_UUID, sp.getUUID()); existing.putString(TAG_PLAYER_NAME, sp.getGameProfile().getName()); existing.putString(TAG_NAME, sp.getGameProfile().getName()); }
            mergeSkillLists(existing, skillList);
            int skillCount = existing.getList(TAG_SKILLS, Tag.TAG_STRING).size();
            // existingIndex tells a copied entry, which is set back in place, from a new one,
            // which is appended.
            if (existingIndex >= 0) archive.set(existingIndex, existing); else archive.add(existing);
            root.put(TAG_ARCHIVE, archive);
            owner.displayClientMessage(Component.literal("Naberius records " + victim.getName().getString() + " x" + existing.getInt(TAG_COUNT) + " | skills " + skillCount).withStyle(ChatFormatting.DARK_GREEN), true);
        } catch (Throwable ignored) {}
    }

    /**
     * Collects the victim's unique learned skill ids as strings, excluding this skill. An empty
     * list is returned on a null store or any exception.
     */
    private ListTag captureSkillList(LivingEntity victim) {
        ListTag out = new ListTag();
        try {
            Skills skills = SkillAPI.getSkillsFrom(victim);
            if (skills == null) return out;
            for (ManasSkillInstance inst : skills.getLearnedSkills()) {
                if (inst == null) continue;
                ManasSkill skill = inst.getSkill();
                if (skill == null || skill instanceof NaberiusSkill) continue;
                ResourceLocation id = getSkillId(inst, skill);
                if (id != null && !containsString(out, id.toString())) out.add(StringTag.valueOf(id.toString()));
            }
        } catch (Throwable ignored) {}
        return out;
    }

    /**
     * Adds incoming ids missing from the entry's list, keeping their order, and stores the merged
     * copy back on the entry.
     */
    private void mergeSkillLists(CompoundTag entry, ListTag incoming) {
        ListTag merged = entry.contains(TAG_SKILLS, Tag.TAG_LIST) ? entry.getList(TAG_SKILLS, Tag.TAG_STRING).copy() : new ListTag();
        for (int i = 0; i < incoming.size(); i++) {
            String value = incoming.getString(i);
            if (!containsString(merged, value)) merged.add(StringTag.valueOf(value));
        }
        entry.put(TAG_SKILLS, merged);
    }

    private boolean containsString(ListTag list, String value) {
        for (int i = 0; i < list.size(); i++) if (value.equals(list.getString(i))) return true;
        return false;
    }

    /**
     * Counts unique skill strings across all entries; strings are compared as stored, without
     * parsing.
     */
    private int countArchivedSkillIds(ListTag archive) {
        List<String> unique = new ArrayList<>();
        for (int i = 0; i < archive.size(); i++) {
            CompoundTag entry = archive.getCompound(i);
            if (!entry.contains(TAG_SKILLS, Tag.TAG_LIST)) continue;
            ListTag skills = entry.getList(TAG_SKILLS, Tag.TAG_STRING);
            for (int s = 0; s < skills.size(); s++) { String value = skills.getString(s); if (!unique.contains(value)) unique.add(value); }
        }
        return unique.size();
    }

    /**
     * Flips one entry's selected flag. Selecting a player entry first clears every other player
     * entry, so at most one player entry is selected at a time; deselecting changes nothing else.
     */
    public static void toggleSelected(ServerPlayer player, int index) {
        ListTag archive = root(player).getList(TAG_ARCHIVE, Tag.TAG_COMPOUND);
        if (index < 0 || index >= archive.size()) return;
        CompoundTag entry = archive.getCompound(index).copy();
        boolean select = !entry.getBoolean(TAG_SELECTED);
        if (entry.getBoolean(TAG_IS_PLAYER) && select) {
            for (int i = 0; i < archive.size(); i++) { CompoundTag other = archive.getCompound(i).copy(); if (other.getBoolean(TAG_IS_PLAYER)) { other.putBoolean(TAG_SELECTED, false); archive.set(i, other); } }
        }
        entry.putBoolean(TAG_SELECTED, select);
        archive.set(index, entry);
        root(player).put(TAG_ARCHIVE, archive);
    }

    /**
     * Removes one copy. The last copy removes the entry and shifts active indexes. Otherwise the
     * totals are scaled by (count-1)/count so the average stays the same: count 4 with hp 80
     * becomes count 3 with hp 60, still 20 each.
     */
    public static void reduceStoredCount(ServerPlayer player, int index) {
        ListTag archive = root(player).getList(TAG_ARCHIVE, Tag.TAG_COMPOUND);
        if (index < 0 || index >= archive.size()) return;
        CompoundTag entry = archive.getCompound(index).copy(); int count = Math.max(1, entry.getInt(TAG_COUNT));
        if (count <= 1) { archive.remove(index); shiftActiveArchiveIndexes(player, index); }
        else { double ratio = (double) (count - 1) / count; entry.putInt(TAG_COUNT, count - 1); entry.putDouble(TAG_HP, entry.getDouble(TAG_HP) * ratio); entry.putDouble(TAG_EP, entry.getDouble(TAG_EP) * ratio); entry.putDouble(TAG_SHP, entry.getDouble(TAG_SHP) * ratio); archive.set(index, entry); }
        root(player).put(TAG_ARCHIVE, archive);
    }

    /**
     * Removes the row at the given index and shifts active indexes; an out-of-range index does
     * nothing.
     */
    public static void deleteSelected(ServerPlayer player, int index) {
        ListTag archive = root(player).getList(TAG_ARCHIVE, Tag.TAG_COMPOUND);
        if (index >= 0 && index < archive.size()) { archive.remove(index); shiftActiveArchiveIndexes(player, index); root(player).put(TAG_ARCHIVE, archive); }
    }

    /**
     * Keeps active entries linked after a row is removed. With index 2 removed, entries at 0 and 1
     * stay, 2 becomes -1 (never revived) and 3 becomes 2. Entries already at -1 are below any
     * removed index and stay as they are.
     */
    private static void shiftActiveArchiveIndexes(LivingEntity owner, int removedIndex) {
        CompoundTag root = root(owner);
        ListTag active = root.getList(TAG_ACTIVE, Tag.TAG_COMPOUND);
        for (int i = 0; i < active.size(); i++) {
            CompoundTag tag = active.getCompound(i).copy();
            int index = tag.getInt(TAG_ARCHIVE_INDEX);
            if (index < removedIndex) continue;
            tag.putInt(TAG_ARCHIVE_INDEX, index == removedIndex ? -1 : index - 1);
            active.set(i, tag);
        }
        root.put(TAG_ACTIVE, active);
    }

    /**
     * Saves the owner from a lethal hit once per cooldown, only while the skill is mastered and
     * toggled. Returns true when it stepped in.
     */
    public boolean tryNegateLethal(ManasSkillInstance instance, ServerPlayer player, float incomingDamage) {
        if (!instance.isMastered(player)) return false;
        if (!instance.isToggled()) return false;
        // Lethal means damage at least equal to current health. A 15-damage hit at 15 health
        // triggers it; at 16 health it does not.
        if (incomingDamage < player.getHealth()) return false;
        CompoundTag root = root(player);
        if (root.getInt(TAG_LETHAL_CD) > 0) return false;
        root.putInt(TAG_LETHAL_CD, cfg().lethalSaveCooldownTicks.get());
        // Health is set to a share of max health with a floor of 1. For example, 40 max health at
        // 0.5 gives 20.
        player.setHealth(Math.max(1F, player.getMaxHealth() * cfg().lethalSaveHealthRatio.get().floatValue()));
        player.invulnerableTime = cfg().lethalSaveInvulnerabilityTicks.get();
        player.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.HAKI_COAT), cfg().lethalSaveInvulnerabilityTicks.get(), cfg().lethalSaveHakiCoatAmplifier.get(), false, false, true));
        player.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.INSTANT_REGENERATION), cfg().lethalSaveInvulnerabilityTicks.get(), cfg().lethalSaveRegenerationAmplifier.get(), false, false, true));
        if (player.level() instanceof ServerLevel level) spawnDomainAura(level, player);
        player.displayClientMessage(Component.literal("Naberius vetoes death itself.").withStyle(ChatFormatting.GREEN), true);
        return true;
    }

    /**
     * Builds the same union as copyArchivedSkillsToEntity, owner ids first and then archive ids,
     * so its size is the denominator in the fusion message.
     */
    private int countFusionInputSkillIds(ServerPlayer owner, ListTag archive) {
        List<ResourceLocation> unique = new ArrayList<>();

        try {
            Skills ownerSkills = SkillAPI.getSkillsFrom(owner);
            if (ownerSkills != null) {
                for (ManasSkillInstance skillInstance : ownerSkills.getLearnedSkills()) {
                    if (skillInstance == null) continue;

                    ManasSkill skill = skillInstance.getSkill();
                    if (skill == null || skill instanceof NaberiusSkill) continue;

                    ResourceLocation id = getSkillId(skillInstance, skill);
                    if (id != null && !unique.contains(id)) unique.add(id);
                }
            }
        } catch (Throwable ignored) {}

        for (int i = 0; i < archive.size(); i++) {
            CompoundTag entry = archive.getCompound(i);
            if (!entry.contains(TAG_SKILLS, Tag.TAG_LIST)) continue;

            ListTag skills = entry.getList(TAG_SKILLS, Tag.TAG_STRING);
            for (int s = 0; s < skills.size(); s++) {
                try {
                    ResourceLocation id = ResourceLocation.parse(skills.getString(s));
                    if (!unique.contains(id)) unique.add(id);
                } catch (Throwable ignored) {}
            }
        }

        return unique.size();
    }


    /**
     * Counts toggled ticks in the root and adds one mastery point each time the interval is
     * reached, then resets to 0. With an interval of 1200 that is one point per minute of toggled
     * time. It stops once mastered.
     */
    private void tickPassiveMastery(ServerPlayer player, ManasSkillInstance instance, CompoundTag root) {
        if (!instance.isToggled()) return;
        if (instance.isMastered(player)) return;
        int ticks = root.getInt(TAG_MASTERY_TICKS) + 1;
        if (ticks >= cfg().passiveMasteryIntervalTicks.get()) {
            ticks = 0;
            instance.addMasteryPoint(player);
            instance.markDirty();
        }
        root.putInt(TAG_MASTERY_TICKS, ticks);
    }

    /**
     * Collects the registry ids of 44 skills, the nullification and the resistance for each of 22
     * damage or condition kinds, and learns them through learnSkillIds.
     */
    private int learnCoreResistancesAndNullifications(LivingEntity target) {
        List<ResourceLocation> ids = new ArrayList<>();
        ManasSkill[] skills = new ManasSkill[]{
                ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get(), ResistanceSkills.PHYSICAL_ATTACK_NULLIFICATION.get(), ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get(), ResistanceSkills.MAGIC_NULLIFICATION.get(),
                ResistanceSkills.FLAME_ATTACK_NULLIFICATION.get(), ResistanceSkills.WATER_ATTACK_NULLIFICATION.get(), ResistanceSkills.WIND_ATTACK_NULLIFICATION.get(), ResistanceSkills.EARTH_ATTACK_NULLIFICATION.get(),
                ResistanceSkills.SPATIAL_ATTACK_NULLIFICATION.get(), ResistanceSkills.GRAVITY_ATTACK_NULLIFICATION.get(), ResistanceSkills.HOLY_ATTACK_NULLIFICATION.get(), ResistanceSkills.DARKNESS_ATTACK_NULLIFICATION.get(),
                ResistanceSkills.LIGHT_ATTACK_NULLIFICATION.get(), ResistanceSkills.ELECTRICITY_NULLIFICATION.get(), ResistanceSkills.HEAT_NULLIFICATION.get(), ResistanceSkills.COLD_NULLIFICATION.get(),
                ResistanceSkills.CORROSION_NULLIFICATION.get(), ResistanceSkills.THERMAL_FLUCTUATION_NULLIFICATION.get(), ResistanceSkills.POISON_NULLIFICATION.get(), ResistanceSkills.PAIN_NULLIFICATION.get(),
                ResistanceSkills.PARALYSIS_NULLIFICATION.get(), ResistanceSkills.PIERCE_NULLIFICATION.get(),
                ResistanceSkills.ABNORMAL_CONDITION_RESISTANCE.get(), ResistanceSkills.PHYSICAL_ATTACK_RESISTANCE.get(), ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.get(), ResistanceSkills.MAGIC_RESISTANCE.get(),
                ResistanceSkills.FLAME_ATTACK_RESISTANCE.get(), ResistanceSkills.WATER_ATTACK_RESISTANCE.get(), ResistanceSkills.WIND_ATTACK_RESISTANCE.get(), ResistanceSkills.EARTH_ATTACK_RESISTANCE.get(),
                ResistanceSkills.SPATIAL_ATTACK_RESISTANCE.get(), ResistanceSkills.GRAVITY_ATTACK_RESISTANCE.get(), ResistanceSkills.HOLY_ATTACK_RESISTANCE.get(), ResistanceSkills.DARKNESS_ATTACK_RESISTANCE.get(),
                ResistanceSkills.LIGHT_ATTACK_RESISTANCE.get(), ResistanceSkills.ELECTRICITY_RESISTANCE.get(), ResistanceSkills.HEAT_RESISTANCE.get(), ResistanceSkills.COLD_RESISTANCE.get(),
                ResistanceSkills.CORROSION_RESISTANCE.get(), ResistanceSkills.THERMAL_FLUCTUATION_RESISTANCE.get(), ResistanceSkills.POISON_RESISTANCE.get(), ResistanceSkills.PAIN_RESISTANCE.get(),
                ResistanceSkills.PARALYSIS_RESISTANCE.get(), ResistanceSkills.PIERCE_RESISTANCE.get()
        };
        for (ManasSkill skill : skills) {
            ResourceLocation id = SkillAPI.getSkillRegistry().getId(skill);
            if (id != null && !ids.contains(id)) ids.add(id);
        }
        return learnSkillIds(target, ids);
    }


    /**
     * Sends layered aura particles around an entity. Its size follows the entity's width with a
     * floor: a 0.6-wide entity gives max(1.2, 1.56) = 1.56. Every call is wrapped, so a particle
     * failure never interrupts the game logic that called it.
     */
    public void spawnNaberiusAura(ServerLevel level, LivingEntity entity) {
        float size = (float) Math.max(1.2D, entity.getBbWidth() * 2.6D);
        try {
            ParticleOptions acid = TensuraParticleUtils.getAcidAura(0.7F, size, -0.25F);
            ParticleOptions black = TensuraParticleUtils.getBlackAura(0.28F, size * 0.8F, -0.18F);
            ParticleOptions wave = TensuraParticleUtils.getGreenWave(0.95F, entity.getBbWidth() * 2.8F, -0.45F, true);
            ParticleOptions gust = TensuraParticleUtils.getGreenGust();
            TensuraParticleHelper.addServerAuraParticles(entity, acid, 10, 0.012D);
            TensuraParticleHelper.addServerAuraParticles(entity, black, 5, 0.008D);
            TensuraParticleHelper.spawnServerParticles(level, wave, entity.getX(), entity.getY() + entity.getBbHeight() * 0.33D, entity.getZ());
            TensuraParticleHelper.spawnServerParticles(level, gust, entity.getX(), entity.getY() + 0.2D, entity.getZ(), 8, 0.35D, 0.18D, 0.35D, 0.012D, true);
            level.sendParticles(ParticleTypes.COMPOSTER, entity.getX(), entity.getY() + entity.getBbHeight() * 0.45D, entity.getZ(), 8, entity.getBbWidth() * 0.75D, entity.getBbHeight() * 0.35D, entity.getBbWidth() * 0.75D, 0.035D);
            level.sendParticles(ParticleTypes.HAPPY_VILLAGER, entity.getX(), entity.getY() + entity.getBbHeight() * 0.72D, entity.getZ(), 4, entity.getBbWidth() * 0.55D, entity.getBbHeight() * 0.2D, entity.getBbWidth() * 0.55D, 0.02D);
            level.sendParticles(ParticleTypes.SOUL, entity.getX(), entity.getY() + entity.getBbHeight() * 0.55D, entity.getZ(), 5, entity.getBbWidth() * 0.5D, entity.getBbHeight() * 0.25D, entity.getBbWidth() * 0.5D, 0.018D);
            level.sendParticles(TensuraParticleTypes.BLACK_LIGHTNING_SPARK.get(), entity.getX(), entity.getY() + entity.getBbHeight() * 0.65D, entity.getZ(), 3, entity.getBbWidth() * 0.6D, entity.getBbHeight() * 0.25D, entity.getBbWidth() * 0.6D, 0.035D);
        } catch (Throwable ignored) {}
    }

    /**
     * A larger, denser version of the summon aura. Size has a floor of 2.0, and a 0.6-wide entity
     * gives 2.52.
     */
    private void spawnDomainAura(ServerLevel level, LivingEntity entity) {
        float size = (float) Math.max(2.0D, entity.getBbWidth() * 4.2D);
        try {
            ParticleOptions acid = TensuraParticleUtils.getAcidAura(0.98F, size, -0.35F);
            ParticleOptions black = TensuraParticleUtils.getBlackAura(0.42F, size * 0.95F, -0.25F);
            ParticleOptions wave = TensuraParticleUtils.getLightGreenWave(1.0F, entity.getBbWidth() * 4.4F, -0.55F, true);
            ParticleOptions gust = TensuraParticleUtils.getGreenGust();
            TensuraParticleHelper.addServerAuraParticles(entity, acid, 22, 0.02D);
            TensuraParticleHelper.addServerAuraParticles(entity, black, 10, 0.012D);
            TensuraParticleHelper.spawnServerParticles(level, wave, entity.getX(), entity.getY() + entity.getBbHeight() * 0.5D, entity.getZ());
            TensuraParticleHelper.spawnServerParticles(level, gust, entity.getX(), entity.getY() + 0.2D, entity.getZ(), 18, 0.75D, 0.24D, 0.75D, 0.018D, true);
            level.sendParticles(ParticleTypes.COMPOSTER, entity.getX(), entity.getY() + entity.getBbHeight() * 0.45D, entity.getZ(), 24, entity.getBbWidth() * 1.6D, entity.getBbHeight() * 0.65D, entity.getBbWidth() * 1.6D, 0.06D);
            level.sendParticles(ParticleTypes.HAPPY_VILLAGER, entity.getX(), entity.getY() + entity.getBbHeight() * 0.85D, entity.getZ(), 12, entity.getBbWidth() * 1.25D, entity.getBbHeight() * 0.35D, entity.getBbWidth() * 1.25D, 0.045D);
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, entity.getX(), entity.getY() + 0.15D, entity.getZ(), 14, entity.getBbWidth() * 1.2D, 0.12D, entity.getBbWidth() * 1.2D, 0.02D);
            level.sendParticles(ParticleTypes.SOUL, entity.getX(), entity.getY() + entity.getBbHeight() * 0.6D, entity.getZ(), 18, entity.getBbWidth() * 1.15D, entity.getBbHeight() * 0.45D, entity.getBbWidth() * 1.15D, 0.04D);
            level.sendParticles(TensuraParticleTypes.BLACK_LIGHTNING_SPARK.get(), entity.getX(), entity.getY() + entity.getBbHeight() * 0.75D, entity.getZ(), 8, entity.getBbWidth() * 1.0D, entity.getBbHeight() * 0.4D, entity.getBbWidth() * 1.0D, 0.06D);
        } catch (Throwable ignored) {}
    }

    /**
     * Shown on each hold check while charging. The ring radius grows 0.18 per second from 1.2 up
     * to 5.0, so 10 seconds gives 3.0. The sound plays when the charge is a multiple of 3, with
     * pitch rising 0.025 per second up to +0.5.
     */
    private void spawnGardenHoldVfx(ServerLevel level, ServerPlayer player, int charge) {
        try {
            spawnDomainAura(level, player);
            double radius = Math.min(5.0D, 1.2D + charge * 0.18D);
            level.sendParticles(ParticleTypes.COMPOSTER, player.getX(), player.getY() + 0.2D, player.getZ(), 14 + charge, radius, 0.18D, radius, 0.035D);
            level.sendParticles(ParticleTypes.HAPPY_VILLAGER, player.getX(), player.getY() + 1.0D, player.getZ(), 6 + charge / 2, radius * 0.75D, 0.75D, radius * 0.75D, 0.025D);
            level.sendParticles(ParticleTypes.SOUL, player.getX(), player.getY() + 1.0D, player.getZ(), 8 + charge / 2, radius * 0.5D, 0.75D, radius * 0.5D, 0.02D);
            if (charge % 3 == 0) level.playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.9F, 0.75F + Math.min(0.5F, charge * 0.025F));
        } catch (Throwable ignored) {}
    }

    /**
     * The burst on release. The spread radius grows 0.35 per second from 3.0 up to 9.0, so 10
     * seconds gives 6.5.
     */
    private void spawnGardenBloomVfx(ServerLevel level, ServerPlayer player, int charge) {
        try {
            double radius = Math.min(9.0D, 3.0D + charge * 0.35D);
            spawnDomainAura(level, player);
            level.playSound(null, player.blockPosition(), SoundEvents.WARDEN_ROAR, SoundSource.PLAYERS, 2.0F, 0.7F);
            level.playSound(null, player.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.8F, 0.8F);
            level.sendParticles(ParticleTypes.COMPOSTER, player.getX(), player.getY() + 0.15D, player.getZ(), 120, radius, 0.2D, radius, 0.12D);
            level.sendParticles(ParticleTypes.HAPPY_VILLAGER, player.getX(), player.getY() + 1.2D, player.getZ(), 60, radius * 0.75D, 1.0D, radius * 0.75D, 0.08D);
            level.sendParticles(ParticleTypes.SOUL, player.getX(), player.getY() + 1.0D, player.getZ(), 75, radius * 0.65D, 1.0D, radius * 0.65D, 0.08D);
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, player.getX(), player.getY() + 0.25D, player.getZ(), 45, radius * 0.8D, 0.25D, radius * 0.8D, 0.06D);
            level.sendParticles(TensuraParticleTypes.BLACK_LIGHTNING_SPARK.get(), player.getX(), player.getY() + 1.2D, player.getZ(), 30, radius * 0.65D, 1.0D, radius * 0.65D, 0.12D);
        } catch (Throwable ignored) {}
    }

    /**
     * Visuals and sound played when a raised summon enters the level.
     */
    private void spawnSummonBirthVfx(ServerLevel level, LivingEntity summon) {
        try {
            spawnDomainAura(level, summon);
            level.playSound(null, summon.blockPosition(), SoundEvents.EVOKER_CAST_SPELL, SoundSource.PLAYERS, 1.1F, 0.65F);
            level.sendParticles(ParticleTypes.COMPOSTER, summon.getX(), summon.getY() + summon.getBbHeight() * 0.45D, summon.getZ(), 35, summon.getBbWidth() * 1.5D, summon.getBbHeight() * 0.6D, summon.getBbWidth() * 1.5D, 0.08D);
            level.sendParticles(ParticleTypes.HAPPY_VILLAGER, summon.getX(), summon.getY() + summon.getBbHeight() * 0.7D, summon.getZ(), 18, summon.getBbWidth(), summon.getBbHeight() * 0.4D, summon.getBbWidth(), 0.04D);
            level.sendParticles(ParticleTypes.SOUL, summon.getX(), summon.getY() + summon.getBbHeight() * 0.5D, summon.getZ(), 22, summon.getBbWidth(), summon.getBbHeight() * 0.45D, summon.getBbWidth(), 0.05D);
        } catch (Throwable ignored) {}
    }

    /**
     * Totem-style burst played at a revived summon.
     */
    private void spawnReviveVfx(ServerLevel level, LivingEntity entity) {
        try {
            spawnDomainAura(level, entity);
            level.playSound(null, entity.blockPosition(), SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 1.2F, 0.7F);
            level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, entity.getX(), entity.getY() + entity.getBbHeight() * 0.55D, entity.getZ(), 45, entity.getBbWidth() * 1.2D, entity.getBbHeight() * 0.65D, entity.getBbWidth() * 1.2D, 0.12D);
            level.sendParticles(ParticleTypes.COMPOSTER, entity.getX(), entity.getY() + entity.getBbHeight() * 0.35D, entity.getZ(), 32, entity.getBbWidth() * 1.4D, entity.getBbHeight() * 0.5D, entity.getBbWidth() * 1.4D, 0.08D);
            level.sendParticles(ParticleTypes.SOUL, entity.getX(), entity.getY() + entity.getBbHeight() * 0.65D, entity.getZ(), 24, entity.getBbWidth(), entity.getBbHeight() * 0.45D, entity.getBbWidth(), 0.06D);
        } catch (Throwable ignored) {}
    }

    /**
     * Marks both the taken creature and the new owner.
     */
    private void spawnStealSummonVfx(ServerLevel level, ServerPlayer owner, LivingEntity target) {
        try {
            spawnDomainAura(level, target);
            spawnNaberiusAura(level, owner);
            level.playSound(null, target.blockPosition(), SoundEvents.EVOKER_PREPARE_WOLOLO, SoundSource.PLAYERS, 1.2F, 0.55F);
            level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, target.getX(), target.getY() + target.getBbHeight() * 0.6D, target.getZ(), 35, target.getBbWidth() * 1.3D, target.getBbHeight() * 0.55D, target.getBbWidth() * 1.3D, 0.10D);
            level.sendParticles(ParticleTypes.COMPOSTER, target.getX(), target.getY() + target.getBbHeight() * 0.45D, target.getZ(), 30, target.getBbWidth() * 1.4D, target.getBbHeight() * 0.55D, target.getBbWidth() * 1.4D, 0.08D);
            level.sendParticles(TensuraParticleTypes.BLACK_LIGHTNING_SPARK.get(), target.getX(), target.getY() + target.getBbHeight() * 0.7D, target.getZ(), 10, target.getBbWidth(), target.getBbHeight() * 0.4D, target.getBbWidth(), 0.07D);
        } catch (Throwable ignored) {}
    }

    /**
     * Draws a particle beam from the target's middle to the caster's middle.
     */
    private void spawnLifeDrainVfx(ServerLevel level, ServerPlayer player, LivingEntity target) {
        try {
            spawnNaberiusAura(level, target); spawnNaberiusAura(level, player);
            Vec3 from = target.position().add(0, target.getBbHeight() * 0.55D, 0);
            Vec3 to = player.position().add(0, player.getBbHeight() * 0.55D, 0);
            Vec3 diff = to.subtract(from);
            for (int i = 0; i < 18; i++) {
                // 18 points with t = i / 17 run from 0 to 1 inclusive, so the beam touches both
                // bodies.
                double t = i / 17.0D;
                Vec3 p = from.add(diff.scale(t));
                level.sendParticles(ParticleTypes.COMPOSTER, p.x, p.y, p.z, 2, 0.08D, 0.08D, 0.08D, 0.01D);
                level.sendParticles(ParticleTypes.SOUL, p.x, p.y, p.z, 1, 0.05D, 0.05D, 0.05D, 0.01D);
            }
            level.playSound(null, target.blockPosition(), SoundEvents.WITHER_HURT, SoundSource.PLAYERS, 1.0F, 1.45F);
        } catch (Throwable ignored) {}
    }

    private void spawnOrganFailureVfx(ServerLevel level, LivingEntity target) {
        try {
            spawnDomainAura(level, target);
            level.playSound(null, target.blockPosition(), SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 1.4F, 0.45F);
            level.sendParticles(ParticleTypes.DAMAGE_INDICATOR, target.getX(), target.getY() + target.getBbHeight() * 0.65D, target.getZ(), 18, target.getBbWidth() * 0.8D, target.getBbHeight() * 0.4D, target.getBbWidth() * 0.8D, 0.08D);
            level.sendParticles(ParticleTypes.COMPOSTER, target.getX(), target.getY() + target.getBbHeight() * 0.45D, target.getZ(), 20, target.getBbWidth(), target.getBbHeight() * 0.4D, target.getBbWidth(), 0.06D);
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, target.getX(), target.getY() + target.getBbHeight() * 0.35D, target.getZ(), 16, target.getBbWidth(), target.getBbHeight() * 0.35D, target.getBbWidth(), 0.05D);
        } catch (Throwable ignored) {}
    }

    /**
     * The burst is centred two blocks ahead of the owner along the normalised look vector, at 70%
     * of the owner's height.
     */
    private void spawnHinataFusionStartVfx(ServerLevel level, ServerPlayer player) {
        try {
            level.playSound(null, player.blockPosition(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 2.2F, 0.55F);
            level.playSound(null, player.blockPosition(), SoundEvents.WITHER_SPAWN, SoundSource.PLAYERS, 1.4F, 0.75F);

            Vec3 look = player.getLookAngle().normalize();
            double cx = player.getX() + look.x * 2.0D;
            double cy = player.getY() + player.getBbHeight() * 0.7D;
            double cz = player.getZ() + look.z * 2.0D;

            level.sendParticles(ParticleTypes.COMPOSTER, cx, cy, cz, 100, 2.9D, 1.9D, 2.9D, 0.14D);
            level.sendParticles(ParticleTypes.HAPPY_VILLAGER, cx, cy + 0.3D, cz, 42, 2.3D, 1.4D, 2.3D, 0.08D);
            level.sendParticles(ParticleTypes.SOUL, cx, cy, cz, 80, 2.5D, 1.8D, 2.5D, 0.12D);
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, cx, cy, cz, 55, 1.9D, 1.2D, 1.9D, 0.08D);
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, cx, cy, cz, 120, 3.2D, 2.2D, 3.2D, 0.18D);
            level.sendParticles(ParticleTypes.LARGE_SMOKE, cx, cy, cz, 35, 2.4D, 1.1D, 2.4D, 0.05D);
            level.sendParticles(TensuraParticleTypes.BLACK_LIGHTNING_SPARK.get(), cx, cy, cz, 36, 2.3D, 1.8D, 2.3D, 0.16D);
            level.sendParticles(TensuraParticleTypes.DARK_PURPLE_LIGHTNING_SPARK.get(), cx, cy, cz, 28, 2.1D, 1.6D, 2.1D, 0.13D);
        } catch (Throwable ignored) {}
    }

    /**
     * Finds loaded, living, owned active entities flagged as the fusion and hands each to
     * NaberiusFusionCombatController. If that throws, the fusion is discarded.
     */
    private void tickHinataFusionCombat(ServerPlayer owner, ServerLevel level) {
        ListTag active = root(owner).getList(TAG_ACTIVE, Tag.TAG_COMPOUND);
        for (int i = 0; i < active.size(); i++) {
            CompoundTag tag = active.getCompound(i);

            if (!tag.hasUUID(TAG_UUID)) continue;

            Entity found = level.getEntity(tag.getUUID(TAG_UUID));

            if (!(found instanceof LivingEntity fusion)) continue;
            if (!fusion.isAlive() || !isOwnedNaberiusSummon(owner, fusion)) continue;
            if (!fusion.getPersistentData().getBoolean(TAG_HINATA_FUSION_ENTITY)) continue;

            try {
                NaberiusFusionCombatController.tick(owner, fusion);
            } catch (Throwable ignored) {
                try {
                    fusion.discard();
                } catch (Throwable ignored2) {}
            }
        }
    }


    /**
     * Sounds and a large burst at the finished fusion, then the domain aura on both the fusion and
     * the owner.
     */
    private void spawnHinataFusionCompleteVfx(ServerLevel level, ServerPlayer player, LivingEntity fusion) {
        try {
            level.playSound(null, fusion.blockPosition(), SoundEvents.ENDER_DRAGON_GROWL, SoundSource.PLAYERS, 2.0F, 0.7F);
            level.playSound(null, fusion.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.8F, 0.55F);

            level.sendParticles(ParticleTypes.EXPLOSION, fusion.getX(), fusion.getY() + fusion.getBbHeight() * 0.5D, fusion.getZ(), 4, 0.5D, 0.5D, 0.5D, 0.0D);
            level.sendParticles(ParticleTypes.COMPOSTER, fusion.getX(), fusion.getY() + fusion.getBbHeight() * 0.45D, fusion.getZ(), 130, 3.0D, 1.7D, 3.0D, 0.14D);
            level.sendParticles(ParticleTypes.HAPPY_VILLAGER, fusion.getX(), fusion.getY() + fusion.getBbHeight() * 0.8D, fusion.getZ(), 70, 2.4D, 1.2D, 2.4D, 0.08D);
            level.sendParticles(ParticleTypes.SOUL, fusion.getX(), fusion.getY() + fusion.getBbHeight() * 0.65D, fusion.getZ(), 110, 2.6D, 2.0D, 2.6D, 0.12D);
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, fusion.getX(), fusion.getY() + fusion.getBbHeight() * 0.35D, fusion.getZ(), 75, 2.3D, 1.4D, 2.3D, 0.09D);
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, fusion.getX(), fusion.getY() + fusion.getBbHeight() * 0.6D, fusion.getZ(), 160, 3.3D, 2.2D, 3.3D, 0.20D);
            level.sendParticles(TensuraParticleTypes.BLACK_LIGHTNING_SPARK.get(), fusion.getX(), fusion.getY() + fusion.getBbHeight() * 0.8D, fusion.getZ(), 48, 2.7D, 2.0D, 2.7D, 0.18D);
            level.sendParticles(TensuraParticleTypes.DARK_PURPLE_LIGHTNING_SPARK.get(), fusion.getX(), fusion.getY() + fusion.getBbHeight() * 0.45D, fusion.getZ(), 36, 2.4D, 1.7D, 2.4D, 0.14D);

            spawnDomainAura(level, fusion);
            spawnDomainAura(level, player);
        } catch (Throwable ignored) {}
    }

    /**
     * Menu view of one archive row. hp and ep are totals across count copies, and player marks an
     * entry raised as a clone.
     */
    public record ArchiveEntryView(int index, String name, double hp, double ep, int count, boolean selected, boolean player) {}
}
