/*
 * Records the holder's kills as reusable summons and spends them in four pressed modes: a catalog,
 * a parade, a fusion and a domain. While the skill is toggled on, Manager.onLivingDeath hands each
 * kill to captureKill, which merges it into the instance tag's stored list by entity type with
 * summed max health, EP, spiritual health, a count and the latest victim's saved data. onPressed
 * routes by mode: the catalog prints the list with clickable summon commands that reach
 * summonStored or summonAll, and fusion consumes the whole list into one boss. The domain sets tag
 * flags that make canTick true, so onTick spawns waves until endDomain clears them. The static
 * floor map is shared by startDomain, restoreDomain and the logout handler, while the fusion boss
 * is marked in persistent data so two event handlers can shield it and drive its skills.
 */
package com.github.prinevo.moreskills.ability.skill.ultimate;

import com.github.manasmods.manascore.api.skills.ManasSkill;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.api.skills.SkillAPI;
import com.github.manasmods.manascore.api.skills.capability.SkillStorage;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.SkillUtils;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.capability.ep.TensuraEPCapability;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.registry.entity.TensuraEntityTypes;
import com.github.manasmods.tensura.registry.skill.ExtraSkills;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Per-player state lives in the skill instance tag: the stored list, the domain flags and the
 * counters. Only the replaced floor blocks are kept in a static map, which is not part of that
 * tag.
 */
public class CursedMenagerieSkill extends Skill {
    /**
     * Mode numbers run from 1 to 4, which matches modes() and the "mode.N" translation keys built
     * in getModeName.
     */
    public static final int MODE_CATALOG = 1;
    public static final int MODE_PARADE = 2;
    public static final int MODE_FUSION = 3;
    public static final int MODE_DOMAIN = 4;

    /**
     * Keys inside each stored entry. MaxHealthTotal, EPTotal and SpiritualHealthTotal are sums
     * over every recorded kill of that type, so the value for one copy is the total divided by
     * Count.
     */
    private static final String TAG_STORED_LIST = "StoredShadows";
    private static final String TAG_ENTITY_TYPE = "EntityType";
    private static final String TAG_NAME = "Name";
    private static final String TAG_MAX_HP = "MaxHealthTotal";
    private static final String TAG_EP = "EPTotal";
    private static final String TAG_SPIRITUAL_HEALTH = "SpiritualHealthTotal";
    private static final String TAG_ENTITY_DATA = "EntityData";
    private static final String TAG_COUNT = "Count";
    /**
     * A list of skill registry ids, written only for entries whose victim was a server player,
     * because those entries cannot be recreated as entities.
     */
    private static final String TAG_PLAYER_SKILLS = "PlayerSkills";

    /**
     * The active flag, tick counter and clone count are kept in the skill instance tag. The clone
     * and owner keys are written into each clone's persistent data so that killDomainClones can
     * find the clones later.
     */
    private static final String TAG_DOMAIN_ACTIVE = "CMegumiDomainActive";
    private static final String TAG_DOMAIN_TICKS = "CMegumiDomainTicks";
    private static final String TAG_DOMAIN_CLONE_COUNT = "CMegumiDomainCloneCount";
    private static final String TAG_DOMAIN_CLONE = "CMegumiDomainClone";
    private static final String TAG_DOMAIN_OWNER = "CMegumiDomainOwner";

    /**
     * The floor is a square of 31 by 31 blocks (offsets -15 to 15, so 961 positions). The effect
     * box grows the caster's bounding box by 15 on every axis.
     */
    private static final int DOMAIN_RADIUS = 15;
    /**
     * This is counted in onTick calls: the domain ends in the call where the counter reaches 600.
     * Effects and waves run on every second call, which gives 300 rounds over a full domain.
     */
    private static final int DOMAIN_DURATION_TICKS = 20 * 30;
    private static final int DOMAIN_TICK_INTERVAL = 2;
    /**
     * The cap covers wave clones only. At 3 per wave, 60 is reached after 20 successful waves, at
     * counter 40. The 6 opening clones from castDomainExpansion are not counted because the count
     * is reset to 0 right before them.
     */
    private static final int DOMAIN_MAX_CLONES = 60;
    private static final int DOMAIN_CLONES_PER_TICK = 3;

    /**
     * When the list already holds 100 entries and a new type is killed, the entry at index 0 is
     * dropped. Updated entries keep their position, so index 0 is the earliest created entry still
     * present.
     */
    private static final int MAX_STORED_TYPES = 100;

    // Floor blocks replaced by an active domain, per player, so they can be restored afterwards
    private static final Map<UUID, Map<BlockPos, BlockState>> SAVED_FLOORS = new HashMap<>();

    // Damage source ids the fusion boss is immune to
    private static final Set<String> FUSION_SPIRIT_IMMUNE_IDS = new HashSet<>(Arrays.asList(
            "tensura.soul_scatter",
            "tensura.soul_consumed",
            "tensura.infinite_eater",
            "tensura.death_bless",
            "tensura.death_wish",
            "tensura.heart_eaten",
            "tensura.out_of_energy",
            "tensura.no_energy_source",
            "tensura.self_kill",
            "tensura.drain_EP",
            "tensura.direct_spiritual",
            "tensura.spiritual_damage",
            "tensura.soul_damage",
            "tensura.dead_end_rainbow",
            "tensura.soul_eater",
            "tensura.energy_steal"
    ));

    /**
     * Registry ids of skills that threw while the fusion boss used them. onFusionBossTick reads
     * and extends this list, and castFusion clears it on a new boss.
     */
    private static final String TAG_FUSION_BAD_SKILLS = "CursedFusionBadSkills";

    public CursedMenagerieSkill() {
        super(SkillType.ULTIMATE);
    }

    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("tensuramoreskills", "textures/skill/ultimate/cursed_menagerie.png");
    }

    public double getObtainingEpCost() {
        return 2_000_000.0D;
    }

    public double learningCost() {
        return 200_000.0D;
    }

    /**
     * This is the cost checked per press in onPressed. The catalog's 1,000 is never checked,
     * because onPressed skips the check for that mode.
     */
    public double magiculeCost(LivingEntity entity, ManasSkillInstance instance) {
        switch (instance.getMode()) {
            case MODE_PARADE:
                return 150_000.0D;
            case MODE_FUSION:
                return 300_000.0D;
            case MODE_DOMAIN:
                return 200_000.0D;
            default:
                return 1_000.0D;
        }
    }

    public int modes() {
        return 4;
    }

    public Component getModeName(int mode) {
        return Component.m_237115_("tensuramoreskills.skill.cursed_menagerie.mode." + mode);
    }

    /**
     * Cycles through modes 1 to 4 with wraparound, treating an out-of-range stored mode as the
     * catalog first. For example, mode 4 forward gives 1, mode 1 in reverse gives 4, and a stored
     * 0 in reverse is read as 1 and so also gives 4.
     */
    public int nextMode(LivingEntity entity, TensuraSkillInstance instance, boolean reverse) {
        int m = instance.getMode();
        int max = modes();
        if (m < 1 || m > max) {
            m = MODE_CATALOG;
        }
        if (reverse) {
            return m <= MODE_CATALOG ? max : m - 1;
        }
        return m >= max ? MODE_CATALOG : m + 1;
    }

    /**
     * The toggle state decides whether kills are recorded: Manager.onLivingDeath only captures for
     * an instance that is toggled on.
     */
    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living) {
        return true;
    }

    /**
     * Ticking is tied to the domain flag, so onTick only runs between castDomainExpansion setting
     * the flag and endDomain clearing it.
     */
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        return tag.m_128471_(TAG_DOMAIN_ACTIVE);
    }

    /**
     * Each call advances the domain counter by one. For example, when the counter goes from 599 to
     * 600, the count is even, so effects and a wave still run, and endDomain then closes the
     * domain in the same call.
     */
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player)) return;
        Level lvl = player.f_19853_;
        if (!(lvl instanceof ServerLevel level)) return;

        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.m_128471_(TAG_DOMAIN_ACTIVE)) return;

        // The counter is kept in the instance tag rather than a field, so each player's skill
        // instance counts on its own.
        int ticks = tag.m_128451_(TAG_DOMAIN_TICKS);
        ticks++;
        tag.m_128405_(TAG_DOMAIN_TICKS, ticks);

        if (ticks % DOMAIN_TICK_INTERVAL == 0) {
            applyDomainEffects(player, level);
            summonDomainWave(player, level, instance);
        }

        if (ticks >= DOMAIN_DURATION_TICKS) {
            endDomain(player, level, instance);
        }
    }

    /**
     * The true argument shows the message as an overlay rather than in the chat log.
     */
    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof ServerPlayer p) {
            p.m_5661_(Component.m_237113_("Cursed Menagerie: Recording souls.")
                    .m_130940_(ChatFormatting.DARK_PURPLE), true);
        }
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof ServerPlayer p) {
            p.m_5661_(Component.m_237113_("Cursed Menagerie: Recording stopped.")
                    .m_130940_(ChatFormatting.GRAY), true);
        }
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity) {
        // Casting works only for a server player in a server level. Other holders, such as mobs
        // that copied this skill, do nothing on press.
        if (!(entity instanceof ServerPlayer player)) return;
        Level lvl = player.f_19853_;
        if (!(lvl instanceof ServerLevel serverLevel)) return;

        int mode = instance.getMode();
        // A stored mode outside 1 to 4 is treated as the catalog, the same fallback nextMode uses.
        if (mode < 1 || mode > modes()) mode = MODE_CATALOG;

        // Paid modes stop here when the holder lacks the magicule cost for the current mode. No
        // cooldown is set on that path, and the catalog is never charged.
        if (mode != MODE_CATALOG && SkillHelper.outOfMagicule(entity, magiculeCost(entity, instance))) {
            return;
        }

        switch (mode) {
            case MODE_CATALOG:
                showCatalog(player, instance);
                break;
            case MODE_PARADE:
                castParade(player, serverLevel, instance);
                break;
            case MODE_FUSION:
                castFusion(player, serverLevel, instance);
                break;
            case MODE_DOMAIN:
                castDomainExpansion(player, serverLevel, instance);
                break;
        }
    }

    /**
     * Prints a header, a summon-all button, and then one line per stored entry with its own summon
     * button. Each button carries the zero-based list index, while the visible number is
     * one-based. For example, index 0 shows as "#1" and its button runs "/tms_summon_curse 0".
     */
    private void showCatalog(ServerPlayer player, ManasSkillInstance instance) {
        CompoundTag root = instance.getOrCreateTag();
        ListTag list = root.m_128437_(TAG_STORED_LIST, Tag.TAG_COMPOUND);
        if (list.isEmpty()) {
            player.m_5661_(Component.m_237113_("You haven’t bound any curses yet.")
                    .m_130940_(ChatFormatting.GRAY), false);
            return;
        }

        player.m_5661_(Component.m_237113_("=== Cursed Menagerie ===")
                .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD), false);

        MutableComponent allButton = Component.m_237113_("[SUMMON ALL]")
                .m_130938_(style -> style
                        .m_131140_(ChatFormatting.GREEN)
                        .m_131136_(true)
                        .m_131142_(new ClickEvent(
                                ClickEvent.Action.RUN_COMMAND,
                                "/tms_summon_curse_all"))
                        .m_131144_(new HoverEvent(
                                HoverEvent.Action.f_130831_,
                                Component.m_237113_("Summon one of each stored curse")
                                        .m_130940_(ChatFormatting.GRAY)
                        ))
                );
        player.m_213846_(allButton);

        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            String name = entry.m_128461_(TAG_NAME);
            String type = entry.m_128461_(TAG_ENTITY_TYPE);
            // The health and EP totals are cast to long, so fractions are cut off in the display,
            // for example 1234.9 shows as 1234.
            double hpTotal = entry.m_128459_(TAG_MAX_HP);
            double epTotal = entry.m_128459_(TAG_EP);
            int count = entry.m_128451_(TAG_COUNT);

            int displayIndex = i + 1;
            // A final copy is needed because the loop variable changes and cannot be captured by
            // the style lambda below.
            final int idxForLambda = i;

            MutableComponent line = Component.m_237113_("#" + displayIndex + " ")
                    .m_130940_(ChatFormatting.GOLD)
                    .m_7220_(Component.m_237113_(name).m_130940_(ChatFormatting.WHITE))
                    .m_7220_(Component.m_237113_(" [" + type + "]").m_130940_(ChatFormatting.DARK_GRAY))
                    .m_7220_(Component.m_237113_(" x" + count).m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_(" HP:" + (long) hpTotal).m_130940_(ChatFormatting.RED))
                    .m_7220_(Component.m_237113_(" EP:" + (long) epTotal).m_130940_(ChatFormatting.AQUA));

            MutableComponent button = Component.m_237113_(" [SUMMON]")
                    .m_130938_(style -> style
                            .m_131140_(ChatFormatting.DARK_PURPLE)
                            .m_131136_(true)
                            .m_131142_(new ClickEvent(
                                    ClickEvent.Action.RUN_COMMAND,
                                    "/tms_summon_curse " + idxForLambda))
                            .m_131144_(new HoverEvent(
                                    HoverEvent.Action.f_130831_,
                                    Component.m_237113_("Summon one copy of this stored curse")
                                            .m_130940_(ChatFormatting.GRAY)
                            ))
                    );

            player.m_213846_(line.m_7220_(button));
        }
    }

    /**
     * Spawns three fixed summons: one next to the caster at offset (2, 0, 2) and two wolves four
     * blocks to either side on the x axis. A helper that returns null only means that summon is
     * missing; the sound, particles, message and 20-tick cooldown still happen.
     */
    private void castParade(ServerPlayer player, ServerLevel level, ManasSkillInstance instance) {
        spawnMahoraga(player, level);
        spawnCursedWolf(player, level, 4.0D, 40_000.0D);
        spawnCursedWolf(player, level, -4.0D, 40_000.0D);

        level.m_5594_(null, player.m_20183_(), SoundEvents.f_215781_, SoundSource.PLAYERS, 3.0F, 0.5F);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_12563_, SoundSource.PLAYERS, 2.0F, 0.6F);
        level.m_8767_(ParticleTypes.f_123745_,
                player.m_20185_(), player.m_20186_(), player.m_20189_(),
                120, 3.0D, 1.5D, 3.0D, 0.05D);

        player.m_5661_(Component.m_237113_("The Ten Shadows answer your call.")
                .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD), false);

        instance.setCoolDown(20);
    }

    private LivingEntity spawnMahoraga(ServerPlayer player, ServerLevel level) {
        // If the created entity is not a LivingEntity, nothing is spawned and null is returned.
        Entity entity = EntityType.f_217015_.m_20615_(level);
        if (!(entity instanceof LivingEntity living)) return null;

        // The spawn point is offset from the caster's block position, and the 0.5 added to x and z
        // centers the summon on that block.
        BlockPos pos = player.m_20183_().m_7918_(2, 0, 2);
        living.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, player.m_146908_(), 0.0F);
        if (living instanceof Mob mob) mob.m_21530_();

        // The base max health is set first, and current health is then set to the attribute's
        // resulting value. Without the second step the summon would keep the health it spawned
        // with rather than starting at 30,000.
        AttributeInstance hpAttr = living.m_21051_(Attributes.f_22276_);
        if (hpAttr != null) {
            hpAttr.m_22100_(30_000.0D);
            living.m_21153_((float) hpAttr.m_22115_());
        }
        AttributeInstance dmgAttr = living.m_21051_(Attributes.f_22281_);
        if (dmgAttr != null) {
            dmgAttr.m_22100_(500.0D);
        }

        // Every learned skill of the caster except this one is taught to the summon, and the
        // summon's storage is synced once after the loop rather than per skill.
        SkillStorage playerStorage = SkillAPI.getSkillsFrom(player);
        SkillStorage mobStorage = SkillAPI.getSkillsFrom(living);
        for (ManasSkillInstance s : playerStorage.getLearnedSkills()) {
            if (s.getSkill() == this) continue;
            SkillUtils.learnSkill(living, s.getSkill(), 0);
        }
        mobStorage.syncChanges();

        // The summon's spiritual health is copied from the caster at the moment of casting.
        double spiritual = TensuraEPCapability.getSpiritualHealth(player);
        TensuraEPCapability.setSpiritualHealth(living, spiritual);

        // The effect lasts 1,200 ticks at amplifier 3. The three false flags make it non-ambient
        // and hide its particles and icon.
        living.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 20 * 60, 3, false, false, false));
        // Taming and naming happen before the entity is added to the level, so it joins the world
        // already owned and named.
        tameAndNameSummon(living, player, "Mahoraga");

        level.m_7967_(living);
        return living;
    }

    /**
     * Spawns one wolf at offsetX blocks along x from the caster, with the given max health, 150
     * attack damage and two 2,400-tick effects at amplifier 2. It returns null without spawning
     * when the created entity is not a LivingEntity.
     */
    private LivingEntity spawnCursedWolf(ServerPlayer player, ServerLevel level, double offsetX, double maxHp) {
        Entity entity = EntityType.f_20499_.m_20615_(level);
        if (!(entity instanceof LivingEntity living)) return null;

        BlockPos pos = player.m_20183_().m_7637_(offsetX, 0.0D, 0.0D);
        living.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, player.m_146908_(), 0.0F);
        if (living instanceof Mob mob) mob.m_21530_();

        AttributeInstance hpAttr = living.m_21051_(Attributes.f_22276_);
        if (hpAttr != null) {
            hpAttr.m_22100_(maxHp);
            living.m_21153_((float) hpAttr.m_22115_());
        }
        AttributeInstance dmgAttr = living.m_21051_(Attributes.f_22281_);
        if (dmgAttr != null) {
            dmgAttr.m_22100_(150.0D);
        }

        living.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 2400, 2));
        living.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 2400, 2));
        tameAndNameSummon(living, player, "Cursed Wolf");

        level.m_7967_(living);
        return living;
    }

    /**
     * Builds one boss out of the whole stored list and then empties the list. The boss gets summed
     * stats, regeneration, and skills gathered in a fixed order: first from player entries by
     * saved id, then from mob entries by briefly recreating each mob and reading its skills, and
     * last from the caster. The alreadyCopied set ensures each skill is learned by the boss only
     * once across these sources.
     */
    private void castFusion(ServerPlayer player, ServerLevel level, ManasSkillInstance instance) {
        CompoundTag root = instance.getOrCreateTag();
        ListTag list = root.m_128437_(TAG_STORED_LIST, Tag.TAG_COMPOUND);

        if (list.isEmpty()) {
            player.m_5661_(Component.m_237113_("You have no curses to fuse.")
                    .m_130940_(ChatFormatting.GRAY), false);
            return;
        }

        double totalHp = 0.0D;
        double totalEp = 0.0D;
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            totalHp += entry.m_128459_(TAG_MAX_HP);
            totalEp += entry.m_128459_(TAG_EP);
        }

        // Caps keep the sums bounded. For example, three entries of 60,000,000 health each sum to
        // 180,000,000, which is cut to 100,000,000.
        totalHp = Math.min(totalHp, 100_000_000.0D);
        totalEp = Math.min(totalEp, 1_000_000_000.0D);

        // If the registered boss type does not create a LivingEntity, the method returns before
        // any change, and the stored list stays intact.
        Entity entity = ((EntityType<?>) TensuraEntityTypes.HINATA_SAKAGUCHI.get()).m_20615_(level);
        if (!(entity instanceof LivingEntity boss)) {
            return;
        }

        // The boss spawns six blocks along z from the caster's block position.
        BlockPos pos = player.m_20183_().m_7918_(0, 0, 6);
        boss.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, player.m_146908_(), 0.0F);
        if (boss instanceof Mob mob) mob.m_21530_();

        AttributeInstance hpAttr = boss.m_21051_(Attributes.f_22276_);
        if (hpAttr != null) {
            // Max health is never set below 1,000. For example, entries whose health sums to 300
            // still give a 1,000-health boss.
            hpAttr.m_22100_(Math.max(1_000.0D, totalHp));
            boss.m_21153_((float) hpAttr.m_22115_());
        }
        AttributeInstance dmgAttr = boss.m_21051_(Attributes.f_22281_);
        if (dmgAttr != null) {
            dmgAttr.m_22100_(5_000_000.0D);
        }

        // The boss's EP is set to the capped total. Spiritual health is set only when the new boss
        // reports none, using the larger of 5,000,000 and 10% of that EP. For example, an EP of
        // 200,000,000 gives 20,000,000, while an EP of 10,000,000 gives 1,000,000, which is raised
        // to 5,000,000.
        TensuraEPCapability.setLivingEP(boss, totalEp);
        double currentSpiritual = TensuraEPCapability.getSpiritualHealth(boss);
        if (currentSpiritual <= 0.0D) {
            double fusedSpiritual = Math.max(5_000_000.0D, totalEp * 0.10D);
            TensuraEPCapability.setSpiritualHealth(boss, fusedSpiritual);
        }
        TensuraEPCapability.updateEP(boss);

        SkillStorage bossStorage = SkillAPI.getSkillsFrom(boss);
        Set<Skill> alreadyCopied = new HashSet<>();

        int debugCount = 0;

        // Infinite regeneration is added first and placed in alreadyCopied, so none of the later
        // skill sources can add it a second time.
        Skill infiniteRegenSkill = (Skill) ExtraSkills.INFINITE_REGENERATION.get();
        if (!SkillUtils.hasSkill(boss, infiniteRegenSkill)) {
            SkillUtils.learnSkill(boss, infiniteRegenSkill, 0);
        }
        alreadyCopied.add(infiniteRegenSkill);

        // The learned instance is looked up so it can be toggled on and its own onToggleOn logic
        // run for the boss. If the skill is already toggled, this step is skipped.
        ManasSkillInstance infInst = null;
        for (ManasSkillInstance s : bossStorage.getLearnedSkills()) {
            if (s.getSkill() == infiniteRegenSkill) {
                infInst = s;
                break;
            }
        }
        if (infInst != null && !infInst.isToggled()) {
            infInst.setToggled(true);
            infiniteRegenSkill.onToggleOn(infInst, boss);
        }
        // Integer.MAX_VALUE is used as the duration so the regeneration effect effectively never
        // runs out. It has amplifier 30 and its particles and icon are hidden.
        boss.m_7292_(new MobEffectInstance(
                (MobEffect) TensuraMobEffects.SELF_REGENERATION.get(),
                Integer.MAX_VALUE,
                30,
                false,
                false,
                false
        ));

        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            CompoundTag data = entry.m_128469_(TAG_ENTITY_DATA);

            String typeStr = entry.m_128461_(TAG_ENTITY_TYPE);
            // Player entries cannot be rebuilt from saved data, so their skills come from the
            // stored id list. Empty ids, ids missing from the registry, and registry values that
            // are not a Skill are skipped.
            if ("minecraft:player".equals(typeStr)) {
                ListTag skillIdList = entry.m_128437_(TAG_PLAYER_SKILLS, Tag.TAG_STRING);
                for (int j = 0; j < skillIdList.size(); j++) {
                    String idStr = skillIdList.m_128778_(j);
                    if (idStr.isEmpty()) continue;
                    ResourceLocation skillId = new ResourceLocation(idStr);
                    ManasSkill manasSkill = SkillAPI.getSkillRegistry().getValue(skillId);
                    if (manasSkill instanceof Skill skill) {
                        if (skill == this || alreadyCopied.contains(skill)) continue;
                        SkillUtils.learnSkill(boss, skill, 0);
                        alreadyCopied.add(skill);

                        // Each skill copied from any source sends the caster a chat line and adds
                        // one to debugCount, which is reported in the total after all sources are
                        // done.
                        player.m_213846_(Component.m_237113_(
                                "[CursedMenagerie DEBUG] Added skill (from slain player): " + skill.getClass().getSimpleName()
                        ).m_130940_(ChatFormatting.DARK_AQUA));
                        debugCount++;
                    }
                }
                continue;
            }

            // An "id" is written into the saved data when it is missing, so the entity loader can
            // tell which type to build.
            if (!data.m_128425_("id", Tag.TAG_STRING) && !typeStr.isEmpty()) {
                data.m_128359_("id", typeStr);
            }

            // The entity is built from the stored data, and the callback places it at the boss's
            // position before it is returned.
            Entity recreated = EntityType.m_20645_(data, level, e -> {
                e.m_7678_(boss.m_20185_(), boss.m_20186_(), boss.m_20189_(), boss.m_146908_(), 0.0F);
                return e;
            });

            // The rebuilt entity is only needed to read its learned skills. It is flagged through
            // several setters, added to the level, read, and then discarded at the end of this
            // iteration, so no copy remains in the world.
            if (recreated instanceof LivingEntity victim) {
                if (victim instanceof Mob m) {
                    m.m_21557_(true);
                }
                victim.m_20225_(true);
                victim.m_20331_(true);
                level.m_7967_(victim);

                victim.m_6842_(true);

                SkillStorage victimStorage = SkillAPI.getSkillsFrom(victim);
                for (ManasSkillInstance s : victimStorage.getLearnedSkills()) {
                    if (!(s.getSkill() instanceof Skill skill)) continue;
                    if (skill == this || alreadyCopied.contains(skill)) continue;
                    SkillUtils.learnSkill(boss, skill, 0);
                    alreadyCopied.add(skill);

                    player.m_213846_(Component.m_237113_(
                            "[CursedMenagerie DEBUG] Added skill (from stored mob #" + (i + 1) + "): " + skill.getClass().getSimpleName()
                    ).m_130940_(ChatFormatting.DARK_AQUA));
                    debugCount++;
                }

                victim.m_146870_();
            } else {
                player.m_213846_(Component.m_237113_(
                        "[CursedMenagerie DEBUG] Failed to recreate stored mob #" + (i + 1)
                ).m_130940_(ChatFormatting.RED));
            }
        }

        // The caster's own skills are added last, so any skill already gained from a stored entry
        // is not counted again here.
        SkillStorage casterStorage = SkillAPI.getSkillsFrom(player);
        for (ManasSkillInstance s : casterStorage.getLearnedSkills()) {
            if (!(s.getSkill() instanceof Skill skill)) continue;
            if (skill == this || alreadyCopied.contains(skill)) continue;
            SkillUtils.learnSkill(boss, skill, 0);
            alreadyCopied.add(skill);

            player.m_213846_(Component.m_237113_(
                    "[CursedMenagerie DEBUG] Added skill (from caster): " + skill.getClass().getSimpleName()
            ).m_130940_(ChatFormatting.DARK_AQUA));
            debugCount++;
        }

        // The boss's storage is synced once, after all three skill sources have been read.
        bossStorage.syncChanges();

        player.m_213846_(Component.m_237113_(
                "[CursedMenagerie DEBUG] Total fusion skills copied: " + debugCount
        ).m_130940_(ChatFormatting.GOLD));

        // CursedFusionBoss is the marker that onFusionBossHurt and onFusionBossTick look for. The
        // skill countdown starts at 40 ticks before the boss's first skill use, and any blacklist
        // left in the boss's data is cleared.
        CompoundTag bossTag = boss.getPersistentData();
        bossTag.m_128379_("CursedFusionBoss", true);
        bossTag.m_128405_("CursedFusionBossSkillCD", 40);
        bossTag.m_128473_(TAG_FUSION_BAD_SKILLS);

        tameAndNameSummon(boss, player, "Fusion of Curses: Hinata");

        level.m_7967_(boss);

        // Fusion consumes every stored entry, so afterwards the catalog is empty and the domain
        // refuses to start until new kills are recorded. This only happens once the boss has been
        // added to the level.
        root.m_128473_(TAG_STORED_LIST);
        instance.markDirty();

        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11894_, SoundSource.PLAYERS, 4.0F, 0.4F);
        level.m_8767_(ParticleTypes.f_123799_,
                boss.m_20185_(),
                boss.m_20186_() + boss.m_20206_() * 0.5D,
                boss.m_20189_(),
                200, 3.0D, 1.5D, 3.0D, 0.05D);

        player.m_5661_(Component.m_237113_("All curses converge into one...")
                .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD), false);

        instance.setCoolDown(60);
    }

    /**
     * Refuses to start when a domain is already active or nothing is stored. Otherwise it sets the
     * tag flags, replaces the floor and summons 6 clones at once. Because the clone count is reset
     * to 0 just before, these 6 do not count toward the 60-clone cap for waves.
     */
    private void castDomainExpansion(ServerPlayer player, ServerLevel level, ManasSkillInstance instance) {
        CompoundTag root = instance.getOrCreateTag();
        if (root.m_128471_(TAG_DOMAIN_ACTIVE)) {
            player.m_5661_(Component.m_237113_("Your Domain is already expanded.")
                    .m_130940_(ChatFormatting.GRAY), true);
            return;
        }

        ListTag storedList = root.m_128437_(TAG_STORED_LIST, Tag.TAG_COMPOUND);
        if (storedList.isEmpty()) {
            player.m_5661_(Component.m_237113_("You have no curses recorded to unleash.")
                    .m_130940_(ChatFormatting.RED), false);
            return;
        }

        // The flags are written before the floor changes, and with the active flag set, canTick
        // turns on and onTick starts advancing the counter.
        root.m_128379_(TAG_DOMAIN_ACTIVE, true);
        root.m_128405_(TAG_DOMAIN_TICKS, 0);
        root.m_128405_(TAG_DOMAIN_CLONE_COUNT, 0);
        instance.markDirty();

        startDomain(player, level);
        summonRandomClonesFromCatalog(player, level, storedList, 6);

        level.m_5594_(null, player.m_20183_(), SoundEvents.f_215769_, SoundSource.PLAYERS, 3.0F, 0.5F);
        level.m_8767_(ParticleTypes.f_123762_,
                player.m_20185_(), player.m_20186_(), player.m_20189_(),
                200, 3.0D, 1.0D, 3.0D, 0.05D);

        player.m_5661_(Component.m_237113_("Domain Expansion: Chimera Shadow Garden!")
                .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD), false);

        instance.setCoolDown(40);
    }

    /**
     * Replaces the layer one block below the caster's feet across the whole square with the floor
     * block and remembers each replaced state. Flag 3 both updates neighbors and sends the change
     * to clients. The new map replaces any map already stored for this player.
     */
    private void startDomain(ServerPlayer player, ServerLevel level) {
        UUID id = player.m_20148_();
        BlockPos center = player.m_20183_();
        Map<BlockPos, BlockState> previous = new HashMap<>();
        int y = center.m_123342_() - 1;

        for (int dx = -DOMAIN_RADIUS; dx <= DOMAIN_RADIUS; dx++) {
            for (int dz = -DOMAIN_RADIUS; dz <= DOMAIN_RADIUS; dz++) {
                BlockPos pos = new BlockPos(center.m_123341_() + dx, y, center.m_123343_() + dz);
                BlockState state = level.m_8055_(pos);
                // Positions that already hold the floor block are not recorded, so restoreDomain
                // leaves them untouched.
                if (state.m_60734_() == Blocks.f_50505_) continue;
                previous.put(pos.m_7949_(), state);
                level.m_7731_(pos, Blocks.f_50505_.m_49966_(), 3);
            }
        }

        SAVED_FLOORS.put(id, previous);
    }

    /**
     * Removes the player's map and puts back only those positions that still hold the floor block.
     * A position changed to something else during the domain keeps its new block. Nothing happens
     * when no map is stored.
     */
    private void restoreDomain(ServerPlayer player, ServerLevel level) {
        UUID id = player.m_20148_();
        Map<BlockPos, BlockState> previous = SAVED_FLOORS.remove(id);
        if (previous == null) return;
        for (Map.Entry<BlockPos, BlockState> e : previous.entrySet()) {
            BlockPos pos = e.getKey();
            BlockState old = e.getValue();
            if (level.m_8055_(pos).m_60734_() == Blocks.f_50505_) {
                level.m_7731_(pos, old, 3);
            }
        }
    }

    /**
     * Targets every living entity in the box except the caster, dead entities and the caster's
     * subordinates. The two 40-tick effects are reapplied every second tick, so they stay active
     * while a target remains inside.
     */
    private void applyDomainEffects(ServerPlayer player, ServerLevel level) {
        AABB box = player.m_20191_().m_82400_(DOMAIN_RADIUS);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, box,
                e -> e != player && e.m_6084_() && !SkillHelper.isSubordinate(player, e))) {
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 2, false, false, false));
            target.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 40, 1, false, true, false));

            // Spiritual health drops by 20% on each call, so after n calls it is s × 0.8^n. For
            // example, 1,000 becomes 800, then 640, then 512. It is never set below zero.
            double spiritual = TensuraEPCapability.getSpiritualHealth(target);
            if (spiritual > 0.0D) {
                double newSpiritual = spiritual - (spiritual * 0.2D);
                TensuraEPCapability.setSpiritualHealth(target, Math.max(newSpiritual, 0.0D));
                TensuraEPCapability.updateEP(target);
            }
        }
    }

    /**
     * Spawns up to three clones, but never more than the cap allows. For example, with 58 clones
     * already counted, only 2 are attempted.
     */
    private void summonDomainWave(ServerPlayer player, ServerLevel level, ManasSkillInstance instance) {
        CompoundTag root = instance.getOrCreateTag();
        ListTag storedList = root.m_128437_(TAG_STORED_LIST, Tag.TAG_COMPOUND);
        if (storedList.isEmpty()) return;

        int current = root.m_128451_(TAG_DOMAIN_CLONE_COUNT);
        if (current >= DOMAIN_MAX_CLONES) return;

        int toSpawn = Math.min(DOMAIN_CLONES_PER_TICK, DOMAIN_MAX_CLONES - current);
        // Only successful spawns are added to the count. A list that holds only player entries
        // never raises the count, so every wave tries again.
        int spawned = summonRandomClonesFromCatalog(player, level, storedList, toSpawn);
        if (spawned > 0) {
            root.m_128405_(TAG_DOMAIN_CLONE_COUNT, current + spawned);
            instance.markDirty();
        }
    }

    /**
     * The flag is cleared first so canTick stops ticking this instance. Clones owned by the caster
     * are removed wherever they are loaded; clones without an owner are searched within a box 5
     * blocks larger than the domain radius.
     */
    private void endDomain(ServerPlayer player, ServerLevel level, ManasSkillInstance instance) {
        CompoundTag root = instance.getOrCreateTag();
        root.m_128379_(TAG_DOMAIN_ACTIVE, false);
        root.m_128405_(TAG_DOMAIN_TICKS, 0);
        root.m_128405_(TAG_DOMAIN_CLONE_COUNT, 0);
        instance.markDirty();

        restoreDomain(player, level);
        killDomainClones(player, level);

        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11852_, SoundSource.PLAYERS, 2.0F, 0.8F);
        player.m_5661_(Component.m_237113_("The Domain collapses.")
                .m_130940_(ChatFormatting.GRAY), false);
    }

    /**
     * Scans every loaded entity in the level, not just those nearby. Matches are collected first
     * and removed afterwards, so the level's entity collection is not changed while it is being
     * iterated. A clone with an owner is removed only if the owner is this caster. A clone without
     * an owner must be a LivingEntity whose box touches an area 20 blocks around the caster.
     */
    private static void killDomainClones(ServerPlayer player, ServerLevel level) {
        AABB box = player.m_20191_().m_82400_(DOMAIN_RADIUS + 5.0D);
        List<Entity> clones = new ArrayList<>();
        for (Entity ent : level.m_8583_()) {
            CompoundTag d = ent.getPersistentData();
            if (!d.m_128471_(TAG_DOMAIN_CLONE)) continue;
            if (d.m_128403_(TAG_DOMAIN_OWNER)
                    ? player.m_20148_().equals(d.m_128342_(TAG_DOMAIN_OWNER))
                    : (ent instanceof LivingEntity && ent.m_20191_().m_82381_(box))) {
                clones.add(ent);
            }
        }
        for (Entity e : clones) {
            e.m_146870_();
        }
    }

    /**
     * Picks entries at random with replacement, so the same entry can be drawn more than once. The
     * list must not be empty, and both callers check that before calling. Returns the number of
     * clones actually spawned, which is 0 when maxClones is zero or negative.
     */
    private int summonRandomClonesFromCatalog(ServerPlayer player, ServerLevel level, ListTag storedList, int maxClones) {
        if (maxClones <= 0) return 0;
        RandomSource random = level.m_213780_();
        int spawned = 0;
        for (int i = 0; i < maxClones; i++) {
            CompoundTag entry = storedList.m_128728_(random.m_188503_(storedList.size()));
            if (summonSingleCloneFromEntry(player, level, entry, random)) {
                spawned++;
            }
        }
        return spawned;
    }

    private boolean summonSingleCloneFromEntry(ServerPlayer player, ServerLevel level, CompoundTag entry, RandomSource random) {
        // The saved data is copied so that adding "id" or removing "UUID" never changes the stored
        // entry. The UUID is removed so each clone gets a new one instead of sharing the saved
        // one.
        CompoundTag data = entry.m_128469_(TAG_ENTITY_DATA).m_6426_();
        String typeStr = entry.m_128461_(TAG_ENTITY_TYPE);
        if (typeStr.isEmpty()) return false;
        if (!data.m_128425_("id", Tag.TAG_STRING)) {
            data.m_128359_("id", typeStr);
        }
        data.m_128473_("UUID");

        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(typeStr));
        if (type == null) return false;
        // Player entries are rejected here, after the type lookup, because a player cannot be
        // rebuilt from saved data.
        if ("minecraft:player".equals(typeStr)) return false;

        Entity recreated = EntityType.m_20645_(data, level, e -> {
            // Picks a random angle and a distance from 2 up to, but not including, 14 blocks. The
            // clone is placed on the surface of that column, taken from the heightmap. For
            // example, an angle of 0 with a random value of 0.5 gives 8 blocks along +x.
            double angle = random.m_188500_() * Math.PI * 2;
            double dist = 2.0D + random.m_188500_() * (DOMAIN_RADIUS - 3.0D);
            double dx = Math.cos(angle) * dist;
            double dz = Math.sin(angle) * dist;

            Vec3 basePos = player.m_20182_();
            BlockPos raw = new BlockPos(basePos.f_82479_ + dx, basePos.f_82480_, basePos.f_82481_ + dz);
            BlockPos surface = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, raw);
            e.m_7678_(surface.m_123341_() + 0.5D, surface.m_123342_(), surface.m_123343_() + 0.5D, player.m_146908_(), 0.0F);
            return e;
        });

        if (!(recreated instanceof LivingEntity mob)) return false;
        if (mob instanceof Mob mobEntity) mobEntity.m_21530_();

        // Health and spiritual health are averaged per recorded kill, with the count floored at 1
        // to avoid dividing by zero. For example, a total of 60 over a count of 3 gives each clone
        // 20 max health.
        int count = Math.max(1, entry.m_128451_(TAG_COUNT));
        double totalHp = entry.m_128459_(TAG_MAX_HP);
        double avgHp = totalHp / count;
        AttributeInstance hpAttr = mob.m_21051_(Attributes.f_22276_);
        if (hpAttr != null && avgHp > 0.0D) {
            hpAttr.m_22100_(avgHp);
            mob.m_21153_((float) hpAttr.m_22115_());
        }

        double totalSpiritual = entry.m_128459_(TAG_SPIRITUAL_HEALTH);
        double avgSpiritual = totalSpiritual / (double) count;
        // When no spiritual health was recorded, a fallback of the larger of 1,000 and twice the
        // clone's max health is used. For example, a max health of 20 gives 40, which is raised to
        // 1,000.
        if (avgSpiritual <= 0.0D) {
            double fallback = mob.m_21233_() * 2.0D;
            avgSpiritual = Math.max(1_000.0D, fallback);
        }
        TensuraEPCapability.setSpiritualHealth(mob, avgSpiritual);
        TensuraEPCapability.updateEP(mob);

        // These two keys make the clone findable by killDomainClones through the owner branch,
        // both when the domain ends and on logout.
        mob.getPersistentData().m_128379_(TAG_DOMAIN_CLONE, true);
        mob.getPersistentData().m_128362_(TAG_DOMAIN_OWNER, player.m_20148_());

        // Each clone learns all of the caster's skills except this one. Unlike parade and stored
        // summons, clones are not tamed.
        SkillStorage casterStorage = SkillAPI.getSkillsFrom(player);
        SkillStorage mobStorage = SkillAPI.getSkillsFrom(mob);
        for (ManasSkillInstance s : casterStorage.getLearnedSkills()) {
            if (s.getSkill() instanceof Skill skill && skill != this) {
                SkillUtils.learnSkill(mob, skill, 0);
            }
        }
        mobStorage.syncChanges();

        // The effect lasts 600 ticks at amplifier 0, with its particles and icon hidden.
        mob.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 600, 0, false, false, false));

        String baseName = entry.m_128461_(TAG_NAME);
        if (baseName.isEmpty()) baseName = "Cursed Shadow";
        mob.m_6593_(Component.m_237113_(baseName + " (Domain Clone)"));
        mob.m_20340_(true);

        level.m_7967_(mob);
        return true;
    }

    /**
     * Forge event handlers for recording kills, logout cleanup and fusion boss behavior, plus
     * static entry points that find the player's instance of this skill and run a stored summon.
     */
    @Mod.EventBusSubscriber(modid = "tensuramoreskills")
    public static class Manager {
        @SubscribeEvent
        public static void onLivingDeath(LivingDeathEvent event) {
            // The kill is credited to the entity that caused the damage. Kills without a living
            // cause, and events on the client side, are ignored.
            LivingEntity victim = event.getEntity();
            DamageSource source = event.getSource();
            Entity srcEntity = source.m_7639_();
            if (!(srcEntity instanceof LivingEntity killer)) return;
            Level level = killer.f_19853_;
            if (level.f_46443_) return;

            SkillStorage storage = SkillAPI.getSkillsFrom(killer);
            // Only the first learned instance of this skill that is toggled on records the kill,
            // so a kill is captured at most once per killer.
            for (ManasSkillInstance inst : storage.getLearnedSkills()) {
                if (!(inst.getSkill() instanceof CursedMenagerieSkill skill)) continue;
                if (!inst.isToggled()) continue;

                skill.captureKill(inst, killer, victim);
                break;
            }
        }

        @SubscribeEvent
        public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
            if (!(e.getEntity() instanceof ServerPlayer sp)) return;
            Level lvl = sp.f_19853_;
            if (!(lvl instanceof ServerLevel level)) return;

            // On logout the saved floor is restored, the caster's clones are removed wherever they
            // are loaded and other clones nearby, using a box 10 blocks beyond the domain radius.
            // This clears the floor map and the clones, but it does not reset the domain flags in
            // the skill's tag.
            Map<BlockPos, BlockState> previous = SAVED_FLOORS.remove(sp.m_20148_());
            if (previous != null) {
                for (Map.Entry<BlockPos, BlockState> en : previous.entrySet()) {
                    BlockPos pos = en.getKey();
                    if (level.m_8055_(pos).m_60734_() == Blocks.f_50505_) {
                        level.m_7731_(pos, en.getValue(), 3);
                    }
                }
            }

            killDomainClones(sp, level);
            AABB box = sp.m_20191_().m_82400_(DOMAIN_RADIUS + 10.0D);
            for (LivingEntity ent : level.m_6443_(LivingEntity.class, box,
                    x -> x.getPersistentData().m_128471_(TAG_DOMAIN_CLONE))) {
                ent.m_146870_();
            }
        }

        @SubscribeEvent
        public static void onFusionBossHurt(LivingHurtEvent event) {
            LivingEntity entity = event.getEntity();
            Level level = entity.f_19853_;
            if (level.f_46443_) return;
            CompoundTag data = entity.getPersistentData();
            if (!data.m_128471_("CursedFusionBoss")) return;

            DamageSource source = event.getSource();
            String id = source.m_19385_();
            if (FUSION_SPIRIT_IMMUNE_IDS.contains(id)) {
                event.setCanceled(true);
                return;
            }

            String lower = id.toLowerCase(Locale.ROOT);
            if (lower.contains("spirit") || lower.contains("spiritual") || lower.contains("soul")
                    || lower.contains("ep") || lower.contains("energy")
                    || lower.contains("direct") || lower.contains("dead_end")) {
                event.setCanceled(true);
                return;
            }
        }

        @SubscribeEvent
        public static void onFusionBossTick(LivingEvent.LivingTickEvent event) {
            LivingEntity entity = event.getEntity();
            Level level = entity.f_19853_;
            if (level.f_46443_) return;
            CompoundTag data = entity.getPersistentData();
            if (!data.m_128471_("CursedFusionBoss")) return;

            double sh = TensuraEPCapability.getSpiritualHealth(entity);
            if (sh < 1_000.0D) {
                TensuraEPCapability.setSpiritualHealth(entity, 1_000.0D);
            }
            double ep = TensuraEPCapability.getEP(entity);
            if (ep < 1_000.0D) {
                TensuraEPCapability.setLivingEP(entity, 1_000.0D);
            }
            TensuraEPCapability.updateEP(entity);

            int cd = data.m_128451_("CursedFusionBossSkillCD");
            if (cd > 0) {
                data.m_128405_("CursedFusionBossSkillCD", cd - 1);
                return;
            }

            SkillStorage storage = SkillAPI.getSkillsFrom(entity);
            // The blacklist is rebuilt from the boss's persistent data on each attempt, so skills
            // that threw stay excluded across ticks and saves.
            ListTag badList = data.m_128437_(TAG_FUSION_BAD_SKILLS, Tag.TAG_STRING);
            Set<String> blacklisted = new HashSet<>();
            for (int i = 0; i < badList.size(); i++) {
                blacklisted.add(badList.m_128778_(i));
            }

            List<ManasSkillInstance> usable = new ArrayList<>();
            for (ManasSkillInstance inst : storage.getLearnedSkills()) {
                // Skills of this class are never chosen, and skills without a registry id cannot
                // be blacklisted.
                if (!(inst.getSkill() instanceof Skill skill)) continue;
                if (skill instanceof CursedMenagerieSkill) continue;
                ResourceLocation id = skill.getRegistryName();
                if (id != null && blacklisted.contains(id.toString())) continue;
                usable.add(inst);
            }

            if (usable.isEmpty()) {
                data.m_128405_("CursedFusionBossSkillCD", 2);
                return;
            }

            RandomSource random = level.m_213780_();
            ManasSkillInstance chosen = usable.get(random.m_188503_(usable.size()));
            Skill chosenSkill = (Skill) chosen.getSkill();

            try {
                // A toggleable skill that is off is switched on through onToggleOn. Any other
                // skill, including a toggleable one already on, is pressed.
                if (chosenSkill.canBeToggled(chosen, entity) && !chosen.isToggled()) {
                    chosen.setToggled(true);
                    chosenSkill.onToggleOn(chosen, entity);
                } else {
                    chosenSkill.onPressed(chosen, entity);
                }
                data.m_128405_("CursedFusionBossSkillCD", 4);
            } catch (Exception ex) {
                // Skills that fail when used by the boss are not picked again
                ResourceLocation badId = chosenSkill.getRegistryName();
                if (badId != null) {
                    String idStr = badId.toString();
                    if (!blacklisted.contains(idStr)) {
                        blacklisted.add(idStr);
                        badList.add(StringTag.m_129297_(idStr));
                        data.m_128365_(TAG_FUSION_BAD_SKILLS, badList);
                    }
                }
                data.m_128405_("CursedFusionBossSkillCD", 4);
            }
        }

        /**
         * The index is zero-based, the same as the one carried by the catalog's buttons. Nothing
         * happens when the player does not have this skill.
         */
        public static void summonStored(ServerPlayer player, int index) {
            SkillStorage storage = SkillAPI.getSkillsFrom(player);
            for (ManasSkillInstance inst : storage.getLearnedSkills()) {
                if (inst.getSkill() instanceof CursedMenagerieSkill skill) {
                    skill.summonStoredInternal(player, inst, index);
                    break;
                }
            }
        }

        /**
         * Summons one copy of each stored entry through the player's first instance of this skill.
         * Nothing happens when the player does not have this skill.
         */
        public static void summonAll(ServerPlayer player) {
            SkillStorage storage = SkillAPI.getSkillsFrom(player);
            for (ManasSkillInstance inst : storage.getLearnedSkills()) {
                if (inst.getSkill() instanceof CursedMenagerieSkill skill) {
                    skill.summonAllInternal(player, inst);
                    break;
                }
            }
        }
    }

    /**
     * Entries are keyed by entity type id, or by "unknown" when the type has no registry key, so
     * differently named mobs of one type merge into one entry. The name comes from the first kill,
     * while the saved data is replaced by each new victim's data. Max health is used rather than
     * current health, which is at or near zero at death.
     */
    private void captureKill(ManasSkillInstance instance, LivingEntity owner, LivingEntity victim) {
        CompoundTag root = instance.getOrCreateTag();
        ListTag list = root.m_128437_(TAG_STORED_LIST, Tag.TAG_COMPOUND);

        ResourceLocation typeId = ForgeRegistries.ENTITY_TYPES.getKey(victim.m_6095_());
        String typeStr = typeId == null ? "unknown" : typeId.toString();

        CompoundTag existing = null;
        int existingIndex = -1;
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.m_128728_(i);
            if (typeStr.equals(e.m_128461_(TAG_ENTITY_TYPE))) {
                existing = e;
                existingIndex = i;
                break;
            }
        }

        double hp = victim.m_21233_();
        double ep = TensuraEPCapability.getEP(victim);
        double spiritual = TensuraEPCapability.getSpiritualHealth(victim);

        CompoundTag victimNbt = new CompoundTag();
        // The victim's state is written into a new compound, and its UUID is dropped so any later
        // rebuild gets a new identity.
        victim.m_20223_(victimNbt);
        victimNbt.m_128473_("UUID");

        if (existing == null) {
            // For example, with 100 entries and a new type, index 0 is removed and the new entry
            // is appended at the end, at index 99.
            if (list.size() >= MAX_STORED_TYPES) {
                list.remove(0);
            }
            existing = new CompoundTag();
            existing.m_128359_(TAG_ENTITY_TYPE, typeStr);
            existing.m_128359_(TAG_NAME, victim.m_7755_().getString());
            existing.m_128347_(TAG_MAX_HP, hp);
            existing.m_128347_(TAG_EP, ep);
            existing.m_128347_(TAG_SPIRITUAL_HEALTH, spiritual);
            existing.m_128405_(TAG_COUNT, 1);
            existing.m_128365_(TAG_ENTITY_DATA, victimNbt);
            list.add(existing);
            existingIndex = list.size() - 1;
        } else {
            int count = existing.m_128451_(TAG_COUNT);
            existing.m_128405_(TAG_COUNT, count + 1);
            existing.m_128347_(TAG_MAX_HP, existing.m_128459_(TAG_MAX_HP) + hp);
            existing.m_128347_(TAG_EP, existing.m_128459_(TAG_EP) + ep);
            existing.m_128347_(TAG_SPIRITUAL_HEALTH, existing.m_128459_(TAG_SPIRITUAL_HEALTH) + spiritual);
            existing.m_128365_(TAG_ENTITY_DATA, victimNbt);
            list.set(existingIndex, existing);
        }

        // For player victims the skill ids are added to the entry's list without duplicates, so
        // repeated kills of players build up a union of their skills.
        if (victim instanceof ServerPlayer victimPlayer) {
            ListTag skillIdList = existing.m_128437_(TAG_PLAYER_SKILLS, Tag.TAG_STRING);
            SkillStorage victimStorage = SkillAPI.getSkillsFrom(victimPlayer);
            for (ManasSkillInstance s : victimStorage.getLearnedSkills()) {
                if (!(s.getSkill() instanceof Skill skill)) continue;
                if (skill == this) continue;
                ResourceLocation id = skill.getRegistryName();
                if (id == null) continue;
                String idStr = id.toString();

                boolean alreadyThere = false;
                for (int i = 0; i < skillIdList.size(); i++) {
                    if (skillIdList.m_128778_(i).equals(idStr)) {
                        alreadyThere = true;
                        break;
                    }
                }
                if (!alreadyThere) {
                    skillIdList.add(StringTag.m_129297_(idStr));
                }
            }
            existing.m_128365_(TAG_PLAYER_SKILLS, skillIdList);
            list.set(existingIndex, existing);
        }

        // Writing the list back keeps it stored even when the tag had no list yet, in which case
        // the list read above was a new one not attached to the tag.
        root.m_128365_(TAG_STORED_LIST, list);
        instance.markDirty();

        if (owner instanceof ServerPlayer p) {
            p.m_5661_(Component.m_237113_("Bound " + victim.m_7755_().getString() + " into your shadows.")
                    .m_130940_(ChatFormatting.DARK_PURPLE), false);
        }
    }

    /**
     * Spends one copy of the entry at a zero-based index. It rejects a bad index, a count of zero
     * or less, and player entries, each with a message. The copy is rebuilt three blocks along +z
     * from the caster with averaged health and spiritual health, then tamed and named.
     */
    private void summonStoredInternal(ServerPlayer player, ManasSkillInstance instance, int index) {
        Level lvl = player.f_19853_;
        if (!(lvl instanceof ServerLevel level)) return;

        CompoundTag root = instance.getOrCreateTag();
        ListTag list = root.m_128437_(TAG_STORED_LIST, Tag.TAG_COMPOUND);

        if (index < 0 || index >= list.size()) {
            player.m_5661_(Component.m_237113_("No stored curse at index " + (index + 1) + ".")
                    .m_130940_(ChatFormatting.RED), false);
            return;
        }

        CompoundTag entry = list.m_128728_(index);
        int count = entry.m_128451_(TAG_COUNT);
        if (count <= 0) {
            player.m_5661_(Component.m_237113_("You have no remaining copies of that curse.")
                    .m_130940_(ChatFormatting.RED), false);
            return;
        }

        // Unlike domain clones, the stored data is used directly, so the "id" written here stays
        // in the entry. The UUID was already removed when the kill was captured.
        CompoundTag data = entry.m_128469_(TAG_ENTITY_DATA);
        String typeStr = entry.m_128461_(TAG_ENTITY_TYPE);
        if ("minecraft:player".equals(typeStr)) {
            player.m_5661_(Component.m_237113_("You cannot yet summon slain players.")
                    .m_130940_(ChatFormatting.GRAY), false);
            return;
        }

        if (!data.m_128425_("id", Tag.TAG_STRING) && !typeStr.isEmpty()) {
            data.m_128359_("id", typeStr);
        }

        Entity recreated = EntityType.m_20645_(data, level, entity -> {
            Vec3 pos = player.m_20182_().m_82520_(0.0D, 0.0D, 3.0D);
            entity.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, player.m_146908_(), 0.0F);
            return entity;
        });

        if (!(recreated instanceof LivingEntity mob)) {
            player.m_5661_(Component.m_237113_("Failed to summon stored curse.")
                    .m_130940_(ChatFormatting.RED), false);
            return;
        }

        if (mob instanceof Mob mobEntity) {
            mobEntity.m_21530_();
        }

        int newCount = count - 1;

        // The average is taken with the count before it drops, and it is then subtracted from the
        // totals, so the remaining copies keep the same average. For example, a count of 3 with
        // total health 60 gives 20 per copy, leaving 40 for a count of 2, which is still 20 each.
        double avgHp = entry.m_128459_(TAG_MAX_HP) / Math.max(1, count);
        AttributeInstance hpAttr = mob.m_21051_(Attributes.f_22276_);
        if (hpAttr != null && avgHp > 0.0D) {
            hpAttr.m_22100_(avgHp);
            mob.m_21153_((float) hpAttr.m_22115_());
        }

        double avgSpiritual = entry.m_128459_(TAG_SPIRITUAL_HEALTH) / Math.max(1, count);
        TensuraEPCapability.setSpiritualHealth(mob, avgSpiritual);

        String baseName = entry.m_128461_(TAG_NAME);
        if (baseName.isEmpty()) baseName = "Cursed Shadow";
        tameAndNameSummon(mob, player, baseName);

        level.m_7967_(mob);

        entry.m_128405_(TAG_COUNT, newCount);
        entry.m_128347_(TAG_MAX_HP, Math.max(0.0D, entry.m_128459_(TAG_MAX_HP) - avgHp));
        entry.m_128347_(TAG_SPIRITUAL_HEALTH, Math.max(0.0D, entry.m_128459_(TAG_SPIRITUAL_HEALTH) - avgSpiritual));
        // When the last copy is spent, the entry is removed, so later indices move down by one.
        if (newCount <= 0) {
            list.remove(index);
        } else {
            list.set(index, entry);
        }

        root.m_128365_(TAG_STORED_LIST, list);
        instance.markDirty();

        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11852_, SoundSource.PLAYERS, 1.5F, 0.6F);
        level.m_8767_(ParticleTypes.f_123762_,
                mob.m_20185_(), mob.m_20186_() + mob.m_20206_() * 0.5D, mob.m_20189_(),
                40, 0.5D, 0.5D, 0.5D, 0.02D);

        // The name is read from the entry object still held here, so the message works even after
        // the entry has been removed from the list.
        player.m_5661_(Component.m_237113_("Summoned: " + entry.m_128461_(TAG_NAME) + " (" + newCount + " left)")
                .m_130940_(ChatFormatting.DARK_PURPLE), false);
    }

    /**
     * Magicule cost is not checked here. Each entry is summoned through summonStoredInternal, so a
     * failure on one entry only sends its message and the loop continues with the next.
     */
    private void summonAllInternal(ServerPlayer player, ManasSkillInstance instance) {
        Level lvl = player.f_19853_;
        if (!(lvl instanceof ServerLevel)) return;

        CompoundTag root = instance.getOrCreateTag();
        ListTag list = root.m_128437_(TAG_STORED_LIST, Tag.TAG_COMPOUND);
        if (list.isEmpty()) {
            player.m_5661_(Component.m_237113_("You have no curses to summon.")
                    .m_130940_(ChatFormatting.GRAY), false);
            return;
        }

        // Iterate backwards because summoning the last copy removes the entry from the list
        for (int i = list.size() - 1; i >= 0; i--) {
            summonStoredInternal(player, instance, i);
        }
    }

    /**
     * A tamable entity is tamed by the owner and gets the owner's UUID. An empty name leaves the
     * entity unnamed. For a Mob, two of its fields are set to null after taming.
     */
    private void tameAndNameSummon(LivingEntity entity, ServerPlayer owner, String baseName) {
        if (entity instanceof TamableAnimal tam) {
            tam.m_21828_(owner);
            tam.m_21816_(owner.m_20148_());
        }

        if (!baseName.isEmpty()) {
            entity.m_6593_(Component.m_237113_(baseName));
            entity.m_20340_(true);
        }

        if (entity instanceof Mob mob) {
            mob.m_6710_(null);
            mob.m_6703_(null);
        }
    }
}
