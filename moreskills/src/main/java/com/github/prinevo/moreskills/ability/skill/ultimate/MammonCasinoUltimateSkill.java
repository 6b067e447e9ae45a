/*
 * Defines an ultimate skill whose single key press opens a casino menu, and keeps each player's
 * chip balance and kill tally. This data lives in one compound tag inside the player's persistent
 * data. Kill tracking adds chips per counted kill. The chip helpers clamp every stored value to
 * the range 0 to Integer.MAX_VALUE. Acquisition checks and costs all come from the mammonCasino
 * config section.
 */
package com.github.prinevo.moreskills.ability.skill.ultimate;

import com.github.prinevo.moreskills.casino.GreedCasinoProvider;
import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.registry.skill.AllSkills;
import com.github.prinevo.moreskills.util.SkillObtainmentHelper;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class MammonCasinoUltimateSkill extends Skill {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "mammon_casino");

    /**
     * Key of the compound tag inside player persistent data that holds chips, kill count and
     * last-kill markers.
     */
    public static final String TAG_ROOT = "tms_mammon_casino";
    public static final String TAG_CHIPS = "chips";
    public static final String TAG_TOTAL_KILLS = "total_kills";
    public static final String TAG_LAST_KILL_UUID = "last_kill_uuid";
    public static final String TAG_LAST_KILL_GT = "last_kill_gt";

    /**
     * Only the section reference is cached at class load; each value is still read through get(),
     * so config reloads take effect.
     */
    private static final MoreSkillsConfigs.MammonCasino CONFIG = MoreSkillsConfigs.GRAND.mammonCasino;

    public MammonCasinoUltimateSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "textures/skill/ultimate/mammon_casino.png");
    }

    public double getDefaultAcquiringMagiculeCost() {
        return CONFIG.acquirementMagiculeCost.get();
    }

    public int getAcquirementMastery(LivingEntity entity) {
        return CONFIG.acquirementMastery.get();
    }

    /**
     * newEP is ignored; the decision rests entirely on the shared obtainment helper with this
     * skill's configured cost and prerequisite.
     */
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        return SkillObtainmentHelper.canAcquire(
                entity,
                CONFIG.acquirementMagiculeCost.get(),
                CONFIG.requiredSkillId.get(),
                CONFIG.requiredSkillMustBeMastered.get()
        );
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 1;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return "mammon_casino.1";
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return Component.translatable("tensuramoreskills.skill.mode.mammon_casino.1");
    }

    // Opens the casino menu
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // On a non-server entity, such as a client-side call, the press does nothing.
        if (entity instanceof ServerPlayer sp) {
            GreedCasinoProvider.open(sp);
        }
    }

    // -----------------------------
    // Persistent data helpers
    // -----------------------------
    public static CompoundTag getRoot(ServerPlayer player) {
        var pd = player.getPersistentData();
        // getCompound yields an empty tag when the key is absent, and putting it straight back
        // ensures later edits to the returned tag are stored under TAG_ROOT.
        CompoundTag root = pd.getCompound(TAG_ROOT);
        pd.put(TAG_ROOT, root);
        return root;
    }

    public static int getChips(ServerPlayer player) {
        return getRoot(player).getInt(TAG_CHIPS);
    }

    public static void setChips(ServerPlayer player, int value) {
        CompoundTag root = getRoot(player);
        // Negative values are stored as 0, so the balance never goes below zero.
        root.putInt(TAG_CHIPS, Math.max(0, value));
        player.getPersistentData().put(TAG_ROOT, root);
    }

    public static void addChips(ServerPlayer player, int delta) {
        // The sum is done in long so it cannot wrap; for example 2,147,483,000 plus 1,000 gives
        // 2,147,484,000, which is clamped to Integer.MAX_VALUE instead of turning negative.
        long next = (long) getChips(player) + delta;
        if (next < 0) next = 0;
        if (next > Integer.MAX_VALUE) next = Integer.MAX_VALUE;
        setChips(player, (int) next);
    }

    public static int getTotalKills(ServerPlayer player) {
        return getRoot(player).getInt(TAG_TOTAL_KILLS);
    }

    public static void addTrackedKill(ServerPlayer player, LivingEntity killed) {
        CompoundTag root = getRoot(player);
        long gameTime = player.level().getGameTime();

        String currentUuid = killed.getUUID().toString();
        String lastUuid = root.getString(TAG_LAST_KILL_UUID);
        long lastGt = root.getLong(TAG_LAST_KILL_GT);

        // Ignore repeated kills of the same entity within the protection window
        if (currentUuid.equals(lastUuid)
                && (gameTime - lastGt) < CONFIG.duplicateKillProtectionTicks.get()) {
            return;
        }

        int kills = root.getInt(TAG_TOTAL_KILLS) + 1;
        root.putInt(TAG_TOTAL_KILLS, kills);
        root.putString(TAG_LAST_KILL_UUID, currentUuid);
        root.putLong(TAG_LAST_KILL_GT, gameTime);

        long chips = (long) root.getInt(TAG_CHIPS) + CONFIG.chipsPerTrackedKill.get();
        // Same clamping as addChips, applied inline because the root tag is being edited directly.
        root.putInt(TAG_CHIPS, chips > Integer.MAX_VALUE ? Integer.MAX_VALUE : Math.max(0, (int) chips));

        player.getPersistentData().put(TAG_ROOT, root);
    }

    /**
     * Looks the skill up through the skill registry rather than the stored tag, so chips may
     * remain after the skill is lost.
     */
    public static boolean hasSkill(ServerPlayer player) {
        return SkillAPI.getSkillsFrom(player).getSkill((ManasSkill) AllSkills.MAMMON_CASINO.get()).isPresent();
    }
}
