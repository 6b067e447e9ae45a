/*
 * Turns a fatal hit on a player who holds the I_WANT_TO_BE_JUST_LIKE_YOU skill into a card draw
 * from the killer's skills. onDeath cancels the death, draws weighted cards, stores the session in
 * IWantLimboData and moves the player into the limbo room built by IWantLimboRoom. onPlayerTick
 * then holds the player there every tick, watches the timeout, and finishes the session once a
 * reveal completes. The public openCard, rerollCards and selectCard methods only act while a
 * session is active and no reveal is pending. finish clears the stored session before sending the
 * player back to their respawn point, which is what stops the tick handler. init must run once so
 * that any of the handlers receive events.
 */
package com.github.prinevo.moreskills.handler;

import com.github.prinevo.moreskills.TensuraMoreSkills;
import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.limbo.IWantLimboData;
import com.github.prinevo.moreskills.limbo.IWantLimboMenu;
import com.github.prinevo.moreskills.limbo.IWantLimboMenuProvider;
import com.github.prinevo.moreskills.limbo.IWantLimboRoom;
import com.github.prinevo.moreskills.net.msg.IWantLimboRevealPayload;
import com.github.prinevo.moreskills.net.msg.IWantLimboRoomPayload;
import com.github.prinevo.moreskills.registry.skill.AllSkills;

import dev.architectury.event.EventResult;
import dev.architectury.networking.NetworkManager;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.EntityEvents;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.data.TensuraSkillTags;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class IWantToBeJustLikeYouHandler {
    private IWantToBeJustLikeYouHandler() {}

    public static void init() {
        EntityEvents.DEATH_EVENT_FIRST.register(IWantToBeJustLikeYouHandler::onDeath);
        NeoForge.EVENT_BUS.register(IWantToBeJustLikeYouHandler.class);
    }

    /**
     * Returning interruptFalse cancels the death and pass lets it proceed. A mastery point is
     * granted before the bypass check, so deaths that bypass invulnerability still give mastery
     * but never open limbo.
     */
    private static EventResult onDeath(LivingEntity entity, DamageSource source) {
        if (!(entity instanceof ServerPlayer player)) return EventResult.pass();
        if (IWantLimboData.isActive(player)) {
            // While trapped in limbo the player cannot die; keep returning to 5% HP.
            player.setHealth(Math.max(1F, player.getMaxHealth() * 0.05F));
            // Math.max only ever raises the remaining invulnerability and never shortens a longer
            // window already running.
            player.invulnerableTime = Math.max(player.invulnerableTime, 80);
            return EventResult.interruptFalse();
        }

        Optional<ManasSkillInstance> hostSkill = SkillAPI.getSkillsFrom(player)
            .getSkill(AllSkills.I_WANT_TO_BE_JUST_LIKE_YOU.get());
        if (hostSkill.isEmpty()) return EventResult.pass();
        hostSkill.get().addMasteryPoint(player);
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return EventResult.pass();

        LivingEntity killer = findKiller(player, source);
        // findKiller may return null. Self-kills and killers that are already dead also end here
        // without using the skill.
        if (killer == null || killer == player || !killer.isAlive()) return EventResult.pass();
        // Each killer can trigger limbo only once per player. The killer is marked at 92, after a
        // non-empty draw, so a killer with nothing to offer is not used up.
        if (IWantLimboData.hasUsedKiller(player, killer)) return EventResult.pass();

        List<IWantLimboData.StoredPoolCard> poolCards = createPool(player, killer);
        if (poolCards.isEmpty()) return EventResult.pass();
        List<IWantLimboData.StoredCard> drawn = drawCards(poolCards, player);
        if (drawn.isEmpty()) return EventResult.pass();

        IWantLimboData.markKillerUsed(player, killer);
        // The value passed is 5 when the host skill is mastered and 3 otherwise. It is stored
        // together with the death position, dimension and rotation.
        IWantLimboData.set(player, killer.getUUID(), drawn, poolCards,
            hostSkill.get().isMastered(player) ? 5 : 3, player.position(),
            player.level().dimension(), player.getYRot(), player.getXRot());
        player.setHealth(Math.max(1F, player.getMaxHealth() * 0.05F));
        player.invulnerableTime = Math.max(player.invulnerableTime,
            MoreSkillsConfigs.GRAND.iWantToBeJustLikeYou.limboInvulnerabilityTicks.get());
        // If building the room throws, resolveTimeout picks a random card and returns the player
        // at once. The death stays cancelled in that case too.
        try {
            IWantLimboRoom.enter(player);
        } catch (RuntimeException ex) {
            TensuraMoreSkills.LOGGER.error(
                "Unable to build limbo room; resolving the card and returning player", ex);
            resolveTimeout(player);
            return EventResult.interruptFalse();
        }
        sendRoom(player, true);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
            SoundEvents.END_PORTAL_SPAWN, SoundSource.PLAYERS, 0.6F, 0.55F);
        return EventResult.interruptFalse();
    }

    /**
     * Steps run in a fixed order: timeout, then movement and effect suppression, then room repair,
     * intruder sweep, pending reveal, automatic menu and room resync. Each early return skips
     * everything below it for that tick.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!IWantLimboData.isActive(player)) return;
        if (IWantLimboData.tickTimeout(player)) {
            resolveTimeout(player);
            return;
        }
        // Effects are stripped every tick, so no potion effect lasts while in limbo.
        player.removeAllEffects();
        player.fallDistance = 0F;
        player.setDeltaMovement(Vec3.ZERO);
        player.invulnerableTime = Math.max(player.invulnerableTime, 20);
        try {
            IWantLimboRoom.keepInside(player);
        } catch (RuntimeException ex) {
            TensuraMoreSkills.LOGGER.error(
                "Unable to repair limbo room; resolving the card and returning player", ex);
            resolveTimeout(player);
            return;
        }
        // Every 10 ticks, not every tick, which limits the entity scan over the room bounds.
        if (player.tickCount % 10 == 0) removeIntruders(player);

        // tickPending reports when the reveal delay set by selectCard has run out. Success picks
        // the revive message and failure the already message.
        var pending = IWantLimboData.tickPending(player);
        if (pending.ready()) {
            finish(player, pending.success(), Component.translatable(pending.success()
                ? "tensuramoreskills.skill.i_want_to_be_just_like_you.revive"
                : "tensuramoreskills.skill.i_want_to_be_just_like_you.already"));
            return;
        }
        // The menu opens by itself only when no reveal is pending and no limbo menu is already
        // open, so it is not reopened every tick. The range here is 4 blocks.
        if (!IWantLimboData.hasPending(player) && !(player.containerMenu instanceof IWantLimboMenu)) {
            int nearby = nearbyCard(player);
            if (nearby >= 0) IWantLimboMenuProvider.open(player, nearby);
        }
        // Once a second the full room state is resent, so the client view recovers if a packet was
        // missed.
        if (player.tickCount % 20 == 0) sendRoom(player, true);
    }

    /**
     * Cancels the break of any block that IWantLimboRoom reports as part of the room.
     */
    @SubscribeEvent public static void onBreak(BlockEvent.BreakEvent event) {
        if (event.getLevel() instanceof ServerLevel level && IWantLimboRoom.isRoomBlock(level, event.getPos()))
            event.setCanceled(true);
    }

    /**
     * Removes room blocks from the explosion's block list instead of cancelling it, so other
     * blocks in range are still destroyed.
     */
    @SubscribeEvent public static void onExplosion(ExplosionEvent.Detonate event) {
        if (event.getLevel() instanceof ServerLevel level)
            event.getAffectedBlocks().removeIf(pos -> IWantLimboRoom.isRoomBlock(level, pos));
    }

    /**
     * Data that must outlive death is always copied to the new player. An active session is
     * cleared on both the old and new player, so a cloned player never inherits limbo.
     */
    @SubscribeEvent public static void onClone(PlayerEvent.Clone event) {
        if (!(event.getOriginal() instanceof ServerPlayer oldPlayer) ||
            !(event.getEntity() instanceof ServerPlayer newPlayer)) return;
        IWantLimboData.copyPermanentData(oldPlayer, newPlayer);
        if (IWantLimboData.isActive(oldPlayer)) {
            IWantLimboData.clear(oldPlayer);
            IWantLimboData.clear(newPlayer);
        }
    }

    /**
     * Manual opening allows up to 9 blocks (81 squared), which is wider than the 4-block automatic
     * opening in onPlayerTick. The player must also be in the stored limbo dimension and the id
     * must belong to a current card.
     */
    public static void openCard(ServerPlayer player, int cardId) {
        if (!IWantLimboData.isActive(player) || IWantLimboData.hasPending(player)) return;
        if (!isValidCard(player, cardId)) return;
        if (player.level().dimension() != IWantLimboData.limboDimension(player)) return;
        if (player.distanceToSqr(Vec3.atCenterOf(IWantLimboRoom.cardPos(player, cardId))) > 81D) return;
        IWantLimboMenuProvider.open(player, cardId);
    }

    /**
     * A reroll is spent only after a non-empty redraw. An empty pool or a failed draw leaves the
     * remaining count untouched.
     */
    public static void rerollCards(ServerPlayer player) {
        if (!IWantLimboData.isActive(player) || IWantLimboData.hasPending(player)) return;
        if (IWantLimboData.rerollsLeft(player) <= 0) return;
        List<IWantLimboData.StoredPoolCard> pool = IWantLimboData.pool(player);
        if (pool.isEmpty()) return;
        List<IWantLimboData.StoredCard> redrawn = drawCards(pool, player);
        if (redrawn.isEmpty()) return;
        IWantLimboData.consumeReroll(player);
        IWantLimboData.updateCards(player, redrawn);
        // -1 is the same value nearbyCard returns when no card is close. It is passed to open the
        // menu after the cards change.
        IWantLimboMenuProvider.open(player, -1);
        sendRoom(player, true);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
            SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.85F,
            0.72F + player.getRandom().nextFloat() * 0.18F);
    }

    /**
     * All three outcomes (unknown skill id, plunder vetoed, learn attempted) set a pending reveal
     * with the configured delay. That delay also blocks any further selection. The success flag
     * stored here is what onPlayerTick and resolveTimeout later use to pick the message and sound.
     */
    public static void selectCard(ServerPlayer player, int cardId) {
        if (!IWantLimboData.isActive(player) || IWantLimboData.hasPending(player)) return;
        IWantLimboData.StoredCard selected = null;
        for (IWantLimboData.StoredCard card : IWantLimboData.cards(player))
            if (card.id() == cardId) {
                selected = card;
                break;
            }
        if (selected == null) return;

        ManasSkill skill = SkillAPI.getSkillRegistry().get(selected.skill());
        if (skill == null) {
            IWantLimboData.setPending(player, selected.skill(),
                MoreSkillsConfigs.GRAND.iWantToBeJustLikeYou.cardRevealTicks.get(), false);
            NetworkManager.sendToPlayer(player, new IWantLimboRevealPayload(selected.id(), selected.skill()));
            return;
        }
        // Plunder listeners may swap the skill through the Changeable, so the learned skill and
        // the revealed name can differ from the card's.
        Changeable<ManasSkill> changeable = Changeable.of(skill);
        if (TensuraSkillEvents.SKILL_PLUNDER.invoker().plunder(null, player, false, changeable).isFalse()) {
            IWantLimboData.setPending(player, selected.skill(),
                MoreSkillsConfigs.GRAND.iWantToBeJustLikeYou.cardRevealTicks.get(), false);
            NetworkManager.sendToPlayer(player,
                new IWantLimboRevealPayload(selected.id(), selected.skill()));
            return;
        }
        ManasSkill learnedSkill = changeable.get();
        // learned records learnSkill's own result, so a learn that the helper rejects is reported
        // as a failure.
        boolean learned = SkillHelper.learnSkill(player, learnedSkill.createDefaultInstance(), -1,
            Component.translatable("tensuramoreskills.skill.i_want_to_be_just_like_you.learned",
                learnedSkill.getChatDisplayName(true)).withStyle(ChatFormatting.GOLD));
        IWantLimboData.setPending(player, learnedSkill.getRegistryName(),
            MoreSkillsConfigs.GRAND.iWantToBeJustLikeYou.cardRevealTicks.get(), learned);
        NetworkManager.sendToPlayer(player,
            new IWantLimboRevealPayload(selected.id(), learnedSkill.getRegistryName()));
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
            SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1F, 0.75F);
    }

    /**
     * If time runs out before a choice, a random current card is selected first. finish then runs
     * at once, skipping the reveal delay that selectCard just set.
     */
    private static void resolveTimeout(ServerPlayer player) {
        if (!IWantLimboData.hasPending(player)) {
            List<IWantLimboData.StoredCard> cards = IWantLimboData.cards(player);
            if (!cards.isEmpty()) selectCard(player, cards.get(player.getRandom().nextInt(cards.size())).id());
        }
        // Reads the success flag stored by setPending. If no card could be selected, the value is
        // whatever the stored session holds.
        boolean success = IWantLimboData.root(player).getBoolean("PendingSuccess");
        finish(player, success, Component.translatable(
            "tensuramoreskills.skill.i_want_to_be_just_like_you.timeout"));
    }

    /**
     * The session data is cleared first, so isActive is false from here on. The tick handler and
     * the death pin in onDeath stop applying even if a later step fails.
     */
    private static void finish(ServerPlayer player, boolean success, Component message) {
        IWantLimboData.clear(player);
        sendRoom(player, false);
        player.closeContainer();
        teleportToRespawn(player);
        player.removeAllEffects();
        // Example: a maximum health of 20 with a configured ratio of 0.5 revives at 10. The floor
        // of 1 covers tiny ratios.
        player.setHealth(Math.max(1F, player.getMaxHealth()
            * MoreSkillsConfigs.GRAND.iWantToBeJustLikeYou.reviveHealthRatio.get().floatValue()));
        player.invulnerableTime = Math.max(player.invulnerableTime,
            MoreSkillsConfigs.GRAND.iWantToBeJustLikeYou.reviveInvulnerabilityTicks.get());
        player.fallDistance = 0F;
        player.sendSystemMessage(message);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
            success ? SoundEvents.PLAYER_LEVELUP : TensuraSoundEvents.GENERIC_CAST_FAIL.get(),
            SoundSource.PLAYERS, 1F, success ? 1F : 0.75F);
    }

    /**
     * The respawn point from findRespawnPositionAndUseSpawnBlock is used if the player's moved
     * bounding box fits inside the world border without collision. Otherwise the target falls back
     * to the clamped world spawn on the motion-blocking heightmap.
     */
    private static void teleportToRespawn(ServerPlayer player) {
        DimensionTransition respawn = player.findRespawnPositionAndUseSpawnBlock(
            true, DimensionTransition.DO_NOTHING);
        ServerLevel level = respawn.newLevel();
        Vec3 destination = respawn.pos();
        // The current bounding box is shifted by the offset to the destination to test the body at
        // its target, not just a point.
        AABB body = player.getBoundingBox().move(destination.subtract(player.position()));
        if (!level.getWorldBorder().isWithinBounds(body) ||
            !level.noCollision(player, body)) {
            BlockPos spawn = level.getWorldBorder().clampToBounds(level.getSharedSpawnPos());
            destination = Vec3.atBottomCenterOf(level.getHeightmapPos(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spawn));
            // Searches up to 15 blocks above the heightmap top for a free box. If none is found,
            // the heightmap position is used as it is.
            for (int offset = 0; offset < 16; offset++) {
                Vec3 candidate = destination.add(0D, offset, 0D);
                AABB candidateBox = player.getBoundingBox().move(candidate.subtract(player.position()));
                if (level.noCollision(player, candidateBox)) {
                    destination = candidate;
                    break;
                }
            }
        }
        player.stopRiding();
        player.ejectPassengers();
        // Keeps the respawn yaw but resets pitch to 0.
        player.teleportTo(level, destination.x, destination.y, destination.z,
            respawn.yRot(), 0F);
        player.setDeltaMovement(Vec3.ZERO);
    }

    /**
     * Every living or non-living entity in the room bounds, except the owner and other holders of
     * the skill, is sent away. Those skill holders are skipped, so their own sessions are not
     * disturbed.
     */
    private static void removeIntruders(ServerPlayer owner) {
        ServerLevel level = owner.server.getLevel(IWantLimboData.limboDimension(owner));
        if (level == null) return;
        for (Entity entity : level.getEntitiesOfClass(Entity.class, IWantLimboRoom.bounds(level),
            other -> other != owner && other.isAlive())) {
            if (entity instanceof LivingEntity living &&
                SkillAPI.getSkillsFrom(living).getSkill(AllSkills.I_WANT_TO_BE_JUST_LIKE_YOU.get()).isPresent()) {
                continue;
            }
            teleportIntruderToZeroSpawn(level, entity);
        }
    }

    /**
     * Teleports within the same level to the column at block 0,0. Example: a surface at 64 gives y
     * 65, which is then clamped to between 2 above the minimum and 2 below the maximum build
     * height.
     */
    private static void teleportIntruderToZeroSpawn(ServerLevel level, Entity entity) {
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 0, 0) + 1;
        y = Math.max(level.getMinBuildHeight() + 2,
            Math.min(level.getMaxBuildHeight() - 2, y));
        entity.stopRiding();
        entity.ejectPassengers();
        entity.teleportTo(0.5D, y, 0.5D);
        entity.setDeltaMovement(0D, 0D, 0D);
        entity.fallDistance = 0F;
    }

    /**
     * Falls back to the player's current level if the limbo dimension cannot be loaded. With
     * active false, no card views are sent, which tells the client the room is gone.
     */
    private static void sendRoom(ServerPlayer player, boolean active) {
        ServerLevel level = player.server.getLevel(IWantLimboData.limboDimension(player));
        if (level == null) level = player.serverLevel();
        BlockPos center = IWantLimboRoom.center(level);
        List<IWantLimboRoomPayload.CardView> views = new ArrayList<>();
        if (active) {
            for (IWantLimboData.StoredCard card : IWantLimboData.cards(player)) {
                BlockPos pos = IWantLimboRoom.cardPos(level, card.id());
                // Card positions are sent as block centres by adding 0.5 on each axis. The room
                // centre is sent one block above its block.
                views.add(new IWantLimboRoomPayload.CardView(
                    card.id(), card.rarity(), pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D));
            }
        }
        NetworkManager.sendToPlayer(player, new IWantLimboRoomPayload(
            active, center.getX() + 0.5D, center.getY() + 1D, center.getZ() + 0.5D, views));
    }

    /**
     * Returns the first card in stored order within 4 blocks (16 squared), or -1 if none.
     */
    private static int nearbyCard(ServerPlayer player) {
        for (IWantLimboData.StoredCard card : IWantLimboData.cards(player)) {
            if (player.distanceToSqr(Vec3.atCenterOf(IWantLimboRoom.cardPos(player, card.id()))) <= 16D)
                return card.id();
        }
        return -1;
    }

    private static boolean isValidCard(ServerPlayer player, int cardId) {
        for (IWantLimboData.StoredCard card : IWantLimboData.cards(player))
            if (card.id() == cardId) return true;
        return false;
    }

    /**
     * Prefers the causing entity, then the direct entity, then kill credit, then the last mob that
     * hurt the player. It may return null when none of these is living or set.
     */
    private static LivingEntity findKiller(ServerPlayer player, DamageSource source) {
        Entity src = source.getEntity();
        if (src instanceof LivingEntity living) return living;
        Entity direct = source.getDirectEntity();
        if (direct instanceof LivingEntity living) return living;
        LivingEntity kc = player.getKillCredit();
        if (kc != null) return kc;
        return player.getLastHurtByMob();
    }

    /**
     * Skips null, temporary and negative-mastery instances, the host skill itself, duplicate ids,
     * skills the player already has, skills tagged NO_PLUNDERING and rarities with a non-positive
     * weight.
     */
    private static List<IWantLimboData.StoredPoolCard> createPool(ServerPlayer player, LivingEntity killer) {
        List<IWantLimboData.StoredPoolCard> weighted = new ArrayList<>();
        Set<ResourceLocation> seen = new HashSet<>();
        for (ManasSkillInstance targetInstance : SkillAPI.getSkillsFrom(killer).getLearnedSkills()) {
            if (targetInstance == null || targetInstance.isTemporarySkill() || targetInstance.getMastery() < 0D)
                continue;
            ManasSkill skill = targetInstance.getSkill();
            if (skill == null || skill == AllSkills.I_WANT_TO_BE_JUST_LIKE_YOU.get()) continue;
            ResourceLocation id = skill.getRegistryName();
            if (id == null || !seen.add(id) ||
                SkillAPI.getSkillsFrom(player).getSkill(skill).isPresent() ||
                SkillAPI.getSkillRegistry().delegate(id).is(TensuraSkillTags.NO_PLUNDERING)) continue;
            IWantLimboData.Rarity rarity = rarityOf(skill);
            int cardWeight = weight(rarity);
            if (cardWeight <= 0) continue;
            weighted.add(new IWantLimboData.StoredPoolCard(id, rarity, cardWeight));
        }
        return weighted;
    }

    /**
     * Weights are recomputed from the current config on every draw, so a config change also
     * affects later rerolls. Cards are pulled without replacement, and ids run 0, 1, 2 in draw
     * order. Example: a pool of 2 with maxCards 3 yields 2 cards.
     */
    private static List<IWantLimboData.StoredCard> drawCards(
        List<IWantLimboData.StoredPoolCard> pool, ServerPlayer player) {
        List<IWantLimboData.StoredPoolCard> weighted = new ArrayList<>();
        for (IWantLimboData.StoredPoolCard card : pool) {
            int currentWeight = weight(card.rarity());
            if (currentWeight > 0) {
                weighted.add(new IWantLimboData.StoredPoolCard(
                    card.skill(), card.rarity(), currentWeight));
            }
        }
        if (weighted.isEmpty()) return List.of();
        shuffle(weighted, player.getRandom());
        List<IWantLimboData.StoredCard> cards = new ArrayList<>();
        // maxCards is at least 1, so a zero or negative config value still draws one card.
        int maxCards = Math.max(1, MoreSkillsConfigs.GRAND.iWantToBeJustLikeYou.maxCards.get());
        while (!weighted.isEmpty() && cards.size() < maxCards) {
            IWantLimboData.StoredPoolCard pick = pullWeighted(weighted, player);
            if (pick == null) break;
            cards.add(new IWantLimboData.StoredCard(cards.size(), pick.skill(), pick.rarity()));
        }
        cards.sort(Comparator.comparingInt(IWantLimboData.StoredCard::id));
        return cards;
    }

    /**
     * Fisher–Yates shuffle: each position from the end swaps with a random index at or below it.
     */
    private static void shuffle(List<IWantLimboData.StoredPoolCard> list, RandomSource random) {
        for (int i = list.size() - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            IWantLimboData.StoredPoolCard temp = list.get(i);
            list.set(i, list.get(j));
            list.set(j, temp);
        }
    }

    /**
     * Roulette selection that removes the chosen entry. Example: weights 1 and 3 give a total of
     * 4, and a roll of 2.5 passes the cursor at 1 and lands under the cursor at 4, so the second
     * card is taken.
     */
    private static IWantLimboData.StoredPoolCard pullWeighted(
        List<IWantLimboData.StoredPoolCard> weighted, ServerPlayer player) {
        weighted.removeIf(card -> card.weight() <= 0);
        if (weighted.isEmpty()) return null;
        long total = 0L;
        // The total is summed in a long so that large configured weights cannot overflow an int.
        for (IWantLimboData.StoredPoolCard card : weighted) total += card.weight();
        if (total <= 0L) return null;
        double roll = player.getRandom().nextDouble() * total;
        long cursor = 0L;
        for (int i = 0; i < weighted.size(); i++) {
            IWantLimboData.StoredPoolCard card = weighted.get(i);
            cursor += card.weight();
            if (roll < cursor) return weighted.remove(i);
        }
        // Reached only if the roll never falls below the running cursor, which can only come from
        // floating-point rounding at the top end.
        return weighted.remove(weighted.size() - 1);
    }

    /**
     * Each rarity maps to its own configured weight. A weight of zero or less drops cards of that
     * rarity from both the pool and the draws.
     */
    private static int weight(IWantLimboData.Rarity rarity) {
        return switch (rarity) {
            case BRONZE -> MoreSkillsConfigs.GRAND.iWantToBeJustLikeYou.commonWeight.get();
            case SILVER -> MoreSkillsConfigs.GRAND.iWantToBeJustLikeYou.extraIntrinsicWeight.get();
            case GOLD -> MoreSkillsConfigs.GRAND.iWantToBeJustLikeYou.uniqueWeight.get();
        };
    }

    /**
     * Rarity comes from the package segments of the skill's class name, compared in lower case:
     * .unique. gives GOLD, .extra. or .intrinsic. gives SILVER, and anything else is BRONZE.
     */
    private static IWantLimboData.Rarity rarityOf(ManasSkill skill) {
        if (skill instanceof Skill tensuraSkill) {
            String name = tensuraSkill.getClass().getName().toLowerCase(Locale.ROOT);
            if (name.contains(".unique.")) return IWantLimboData.Rarity.GOLD;
            if (name.contains(".extra.") || name.contains(".intrinsic.")) return IWantLimboData.Rarity.SILVER;
        }
        String name = skill.getClass().getName().toLowerCase(Locale.ROOT);
        if (name.contains(".unique.")) return IWantLimboData.Rarity.GOLD;
        if (name.contains(".extra.") || name.contains(".intrinsic.")) return IWantLimboData.Rarity.SILVER;
        return IWantLimboData.Rarity.BRONZE;
    }
}
