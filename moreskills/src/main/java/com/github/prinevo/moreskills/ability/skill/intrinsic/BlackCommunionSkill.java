/*
 * A seven-mode intrinsic skill usable only by a Crimson Progenitor. Mode 0 toggles Black Communion
 * through BlackCommunionHandler: it starts communion, or collapses it and applies a configured
 * cooldown. Modes 1 to 6 are commands that only server players can use. They are gated by five
 * config flags and forwarded to BlackBloodConquestHandler, and some are aimed at a block found by
 * ray-casting along the player's look. A successful command grants mastery and a cooldown
 * converted from the handler's ticks. While communion is active, onTick adds mastery every 100
 * ticks, and forgetting the skill clears communion state.
 */
package com.github.prinevo.moreskills.ability.skill.intrinsic;

import com.github.prinevo.moreskills.configs.MoreskillsRaceConfig;
import com.github.prinevo.moreskills.handler.BlackBloodConquestHandler;
import com.github.prinevo.moreskills.handler.BlackCommunionHandler;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

public class BlackCommunionSkill extends Skill {
    private static final int MODE_BLACK_COMMUNION = 0;
    private static final int MODE_CONQUEST_MARK = 1;
    private static final int MODE_WORLD_ROOT = 2;
    private static final int MODE_BLOOD_TIDE = 3;
    private static final int MODE_SIEGE_BLOOM = 4;
    private static final int MODE_WORLD_HEART = 5;
    private static final int MODE_HARVEST_NETWORK = 6;
    /**
     * Mode indices run 0..6, and this count bounds them. floorMod by this count normalises
     * incoming modes in nextMode and onPressed. Adding a mode needs a new constant, a getModeId
     * case, an onPressed case, and an update to the wrap bounds in nextMode.
     */
    private static final int MODE_COUNT = 7;

    public BlackCommunionSkill() {
        super(SkillType.INTRINSIC);
    }

    private MoreskillsRaceConfig.BlackCommunion cfg() {
        return MoreskillsRaceConfig.get().BlackCommunion;
    }

    @Override
    public int getMaxMastery() {
        return cfg().maxMastery.get();
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return false;
    }

    @Override
    public @NotNull ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "textures/skill/intrinsic/black_communion.png");
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return MODE_COUNT;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Normalising first keeps the cycle valid for out-of-range input. Mode -1 becomes 6 and
        // mode 9 becomes 2. Reverse from 0 wraps to 6, and forward from 6 wraps to 0.
        int safeMode = Math.floorMod(mode, MODE_COUNT);
        if (reverse) {
            return safeMode <= MODE_BLACK_COMMUNION ? MODE_HARVEST_NETWORK : safeMode - 1;
        }
        return safeMode >= MODE_HARVEST_NETWORK ? MODE_BLACK_COMMUNION : safeMode + 1;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // The mode is not normalised here, so any value outside 0..6 falls through to the parent's
        // id.
        return switch (mode) {
            case MODE_BLACK_COMMUNION -> "black_communion.black_communion";
            case MODE_CONQUEST_MARK -> "black_communion.conquest_mark";
            case MODE_WORLD_ROOT -> "black_communion.world_root";
            case MODE_BLOOD_TIDE -> "black_communion.blood_tide";
            case MODE_SIEGE_BLOOM -> "black_communion.siege_bloom";
            case MODE_WORLD_HEART -> "black_communion.world_heart";
            case MODE_HARVEST_NETWORK -> "black_communion.harvest_network";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0D;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // This check runs before mode handling, so every mode refuses a non-progenitor and tells a
        // player why.
        if (!BlackCommunionHandler.isCrimsonProgenitor(entity)) {
            message(entity, "Command refused: only a Crimson Progenitor can use Black Communion.", ChatFormatting.DARK_RED);
            return;
        }

        int safeMode = Math.floorMod(mode, MODE_COUNT);
        // Mode 0 is handled before the ServerPlayer check. Communion can therefore be toggled by
        // any progenitor LivingEntity, while the command modes need a server player and all the
        // config gates.
        if (safeMode == MODE_BLACK_COMMUNION) {
            pressCommunion(instance, entity, safeMode);
            return;
        }

        if (!(entity instanceof ServerPlayer player)) {
            return;
        }
        if (!isInfectionCommandEnabled(player)) {
            return;
        }

        // Both values start at false and 0, so an unmatched mode grants no mastery and sets no
        // cooldown.
        boolean success = false;
        int cooldown = 0;
        switch (safeMode) {
            case MODE_CONQUEST_MARK -> {
                // Conquest Mark aims within 1024 blocks. World Root and Siege Bloom aim at the
                // larger of 2048 and the configured root distance. getLookTarget then clamps every
                // range to 16..8192.
                BlockPos target = getLookTarget(player, 1024.0D);
                success = BlackBloodConquestHandler.commandMarkConquestTarget(player, target);
                cooldown = BlackBloodConquestHandler.markTargetCooldownTicks();
            }
            case MODE_WORLD_ROOT -> {
                BlockPos target = getLookTarget(player, Math.max(2048.0D, cfg().conquestRootMaxTargetDistanceBlocks.get()));
                success = BlackBloodConquestHandler.commandRootTunnel(player, target);
                cooldown = BlackBloodConquestHandler.rootCommandCooldownTicks();
            }
            case MODE_BLOOD_TIDE -> {
                success = BlackBloodConquestHandler.commandBloodTide(player, 48);
                cooldown = BlackBloodConquestHandler.bloodTideCooldownTicks();
            }
            case MODE_SIEGE_BLOOM -> {
                BlockPos target = getLookTarget(player, Math.max(2048.0D, cfg().conquestRootMaxTargetDistanceBlocks.get()));
                success = BlackBloodConquestHandler.commandBloomEruption(player, target);
                cooldown = BlackBloodConquestHandler.bloomSiegeCooldownTicks();
            }
            case MODE_WORLD_HEART -> {
                success = BlackBloodConquestHandler.commandWorldHeartPulse(player);
                cooldown = BlackBloodConquestHandler.worldHeartCommandCooldownTicks();
            }
            case MODE_HARVEST_NETWORK -> {
                success = BlackBloodConquestHandler.commandHarvestBloomNetwork(player);
                cooldown = BlackBloodConquestHandler.harvestCommandCooldownTicks();
            }
            default -> {
            }
        }
        // Mastery and cooldown apply only when the handler reports success. Ticks become seconds,
        // rounded up: 30 ticks gives (30+19)/20 = 2 and 20 ticks gives 1. A cooldown of 0 or less
        // sets no cooldown.
        if (success) {
            instance.addMasteryPoint(entity);
            if (cooldown > 0) {
                instance.setCoolDown((cooldown + 19) / 20, safeMode);
            }
        }
    }

    /**
     * Acts as a toggle. If communion is active, it collapses and a collapse cooldown is set.
     * Otherwise it tries to start communion. A start sets no cooldown, and a false result from
     * start is reported to the player as not enough blood.
     */
    private void pressCommunion(ManasSkillInstance instance, LivingEntity entity, int mode) {
        if (BlackCommunionHandler.isCommunionActive(entity)) {
            BlackCommunionHandler.collapse(entity);
            message(entity, "Command accepted: Black Communion collapsed.", ChatFormatting.DARK_RED);
            instance.addMasteryPoint(entity);
            instance.setCoolDown(cfg().collapseCooldown.get(), mode);
            return;
        }

        if (BlackCommunionHandler.start(entity)) {
            message(entity, "Command accepted: Black Communion awakened.", ChatFormatting.DARK_RED);
            instance.addMasteryPoint(entity);
        } else {
            message(entity, "Command refused: not enough blood to start Black Communion.", ChatFormatting.DARK_RED);
        }
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (!BlackCommunionHandler.isCrimsonProgenitor(entity)) {
            return;
        }
        // Mastery accrues only while communion is active, on entity ages that are multiples of 100
        // ticks.
        if (BlackCommunionHandler.isCommunionActive(entity) && entity.tickCount % 100 == 0) {
            instance.addMasteryPoint(entity);
        }
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        // Communion state is cleared after the parent's forget handling, so an active communion
        // does not outlive the skill.
        BlackCommunionHandler.clearCommunion(entity);
    }

    /**
     * The flags are checked in order. The first disabled flag sends its own action-bar refusal and
     * stops the command, so all five must be on.
     */
    private boolean isInfectionCommandEnabled(ServerPlayer player) {
        MoreskillsRaceConfig.BlackCommunion cfg = cfg();
        if (!cfg.enabled.get()) {
            player.displayClientMessage(Component.literal("Command refused: Black Communion is disabled in config.").withStyle(ChatFormatting.DARK_RED), true);
            return false;
        }
        if (!cfg.blockInfectionEnabled.get()) {
            player.displayClientMessage(Component.literal("Command refused: block infection is disabled in config.").withStyle(ChatFormatting.DARK_RED), true);
            return false;
        }
        if (!cfg.bloodAltarEnabled.get()) {
            player.displayClientMessage(Component.literal("Command refused: blood altars are disabled in config.").withStyle(ChatFormatting.DARK_RED), true);
            return false;
        }
        if (!cfg.altarPassiveSpreadEnabled.get()) {
            player.displayClientMessage(Component.literal("Command refused: altar passive spread is disabled in config.").withStyle(ChatFormatting.DARK_RED), true);
            return false;
        }
        if (!cfg.conquestEnabled.get()) {
            player.displayClientMessage(Component.literal("Command refused: conquest is disabled in config.").withStyle(ChatFormatting.DARK_RED), true);
            return false;
        }
        return true;
    }

    /**
     * The range is clamped to 16..8192, so 5 becomes 16, 1024 stays 1024 and 20000 becomes 8192.
     * The ray hits block collision shapes and ignores fluids. On a miss, the block containing the
     * ray's end point is returned, so commands always get a position even when aimed at open air.
     */
    private static BlockPos getLookTarget(ServerPlayer player, double range) {
        double safeRange = Math.max(16.0D, Math.min(8192.0D, range));
        Vec3 start = player.getEyePosition();
        Vec3 end = start.add(player.getLookAngle().normalize().scale(safeRange));
        BlockHitResult result = player.level().clip(new ClipContext(
                start,
                end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                player
        ));
        if (result.getType() == HitResult.Type.BLOCK) {
            return result.getBlockPos();
        }
        return BlockPos.containing(end);
    }

    /**
     * Only players receive messages, shown as literal action-bar text. Other entities are ignored.
     */
    private static void message(LivingEntity entity, String text, ChatFormatting color) {
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.literal(text).withStyle(color), true);
        }
    }
}
