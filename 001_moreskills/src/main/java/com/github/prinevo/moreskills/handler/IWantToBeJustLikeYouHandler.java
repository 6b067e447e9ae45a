/*
 * Turns a skill holder's death into a stay in a limbo room where they pick a skill card drawn from
 * their killer's skills. onDeath gathers the killer's eligible skills into a weighted pool, draws
 * cards, stores everything in IWantLimboData and moves the player into the room instead of letting
 * them die. While limbo is active, the player tick pins the player in place, opens a card menu
 * when they walk up to a card, and finishes once the reveal timer set by selectCard runs out. The
 * data must be stored before the room is entered or synced, and the block-break, explosion and
 * clone listeners keep the room and its state intact.
 */
package com.github.prinevo.moreskills.handler;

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
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class IWantToBeJustLikeYouHandler {
    private IWantToBeJustLikeYouHandler() {
    }

    public static void init() {
        EntityEvents.DEATH_EVENT_FIRST.register(IWantToBeJustLikeYouHandler::onDeath);
        NeoForge.EVENT_BUS.register(IWantToBeJustLikeYouHandler.class);
    }

    /**
     * Every path that keeps the player alive sets health first and returns interruptFalse; every
     * other path returns pass and leaves the death alone.
     */
    private static EventResult onDeath(LivingEntity entity, DamageSource source) {
        if (!(entity instanceof ServerPlayer player)) {
            return EventResult.pass();
        }
        // A death while already in limbo is absorbed: health becomes 5% of max but at least 1 (max
        // 20 gives 1.0, max 60 gives 3.0), plus at least 80 ticks of invulnerability.
        if (IWantLimboData.isActive(player)) {
            player.setHealth(Math.max(1.0F, player.getMaxHealth() * 0.05F));
            player.invulnerableTime = Math.max(player.invulnerableTime, 80);
            return EventResult.interruptFalse();
        }

        Optional<ManasSkillInstance> skill = SkillAPI.getSkillsFrom(player).getSkill(AllSkills.I_WANT_TO_BE_JUST_LIKE_YOU.get());
        if (skill.isEmpty()) {
            return EventResult.pass();
        }
        // The mastery point is granted on every death of a holder, including deaths that go on to
        // pass below.
        skill.get().addMasteryPoint(player);
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return EventResult.pass();
        }
        LivingEntity killer = findKiller(player, source);
        // A given killer can send this player to limbo only once, because it is marked as used
        // below; self-kills and killers that are no longer alive are ignored.
        if (killer == null || killer == player || !killer.isAlive() || IWantLimboData.hasUsedKiller(player, killer)) {
            return EventResult.pass();
        }

        List<IWantLimboData.StoredPoolCard> pool = createPool(player, killer);
        // An empty pool or draw lets the death proceed without marking the killer, so the same
        // killer can still trigger limbo on a later death.
        if (pool.isEmpty()) {
            return EventResult.pass();
        }
        List<IWantLimboData.StoredCard> cards = drawCards(pool, player);
        if (cards.isEmpty()) {
            return EventResult.pass();
        }

        // The state has to be saved before enter and sendRoom, since sendRoom reads the stored
        // cards and limbo dimension; the count argument is 5 for a mastered skill and 3 otherwise.
        IWantLimboData.markKillerUsed(player, killer);
        IWantLimboData.set(player, killer.getUUID(), cards, pool, skill.get().isMastered(player) ? 5 : 3,
                player.position(), player.level().dimension(), player.getYRot(), player.getXRot());
        player.setHealth(Math.max(1.0F, player.getMaxHealth() * 0.05F));
        player.invulnerableTime = Math.max(player.invulnerableTime,
                MoreSkillsConfigs.GRAND.iWantToBeJustLikeYou.limboInvulnerabilityTicks.get());
        IWantLimboRoom.enter(player);
        sendRoom(player, true);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.END_PORTAL_SPAWN,
                SoundSource.PLAYERS, 0.6F, 0.55F);
        return EventResult.interruptFalse();
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Each tick in limbo clears effects, motion and fall distance and keeps at least 20
        // invulnerability ticks. Intruders are cleared every 10 ticks and the room is resent every
        // 20.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!IWantLimboData.isActive(player)) {
            return;
        }

        player.removeAllEffects();
        player.fallDistance = 0.0F;
        player.setDeltaMovement(0.0D, 0.0D, 0.0D);
        player.invulnerableTime = Math.max(player.invulnerableTime, 20);
        IWantLimboRoom.keepInside(player);
        if (player.tickCount % 10 == 0) {
            removeIntruders(player);
        }

        // Once the reveal timer is done the player leaves limbo, and the early return stops a menu
        // from opening after the teleport; success picks the revive message, failure the "already"
        // one.
        IWantLimboData.PendingResult pending = IWantLimboData.tickPending(player);
        if (pending.ready()) {
            finish(player, pending.success(), Component.translatable(pending.success()
                    ? "tensuramoreskills.skill.i_want_to_be_just_like_you.revive"
                    : "tensuramoreskills.skill.i_want_to_be_just_like_you.already"));
            return;
        }
        // The menu opens on its own only while no reveal is pending and no limbo menu is already
        // open; the first card in stored order within 4 blocks wins.
        if (!IWantLimboData.hasPending(player) && !(player.containerMenu instanceof IWantLimboMenu)) {
            int nearby = nearbyCard(player);
            if (nearby >= 0) {
                IWantLimboMenuProvider.open(player, nearby);
            }
        }
        if (player.tickCount % 20 == 0) {
            sendRoom(player, true);
        }
    }

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        // Room blocks cannot be broken in any server level, whoever breaks them.
        if (event.getLevel() instanceof ServerLevel level && IWantLimboRoom.isRoomBlock(level, event.getPos())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // The explosion still happens, but room blocks are dropped from its affected list so the
        // room survives.
        event.getAffectedBlocks().removeIf(pos -> IWantLimboRoom.isRoomBlock(level, pos));
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        if (!(event.getOriginal() instanceof ServerPlayer oldPlayer)
                || !(event.getEntity() instanceof ServerPlayer newPlayer)) {
            return;
        }
        // Permanent data always carries over to the new player entity, but active limbo state is
        // wiped from both copies so the new entity never starts inside limbo.
        IWantLimboData.copyPermanentData(oldPlayer, newPlayer);
        if (IWantLimboData.isActive(oldPlayer)) {
            IWantLimboData.clear(oldPlayer);
            IWantLimboData.clear(newPlayer);
        }
    }

    /**
     * Card-open request from the client: it needs active limbo, no pending reveal, a card id that
     * exists, and a distance within 9 blocks of the card (compared squared, 81), which is looser
     * than the 4-block auto-open range.
     */
    public static void openCard(ServerPlayer player, int cardId) {
        if (!IWantLimboData.isActive(player) || IWantLimboData.hasPending(player) || !isValidCard(player, cardId)) {
            return;
        }
        if (player.distanceToSqr(Vec3.atCenterOf(IWantLimboRoom.cardPos(player, cardId))) > 9.0D * 9.0D) {
            return;
        }
        IWantLimboMenuProvider.open(player, cardId);
    }

    /**
     * Draws again from the stored pool. A reroll is used up only when the draw gives at least one
     * card, and the menu reopens with -1, the same value nearbyCard returns for no card.
     */
    public static void rerollCards(ServerPlayer player) {
        if (!IWantLimboData.isActive(player) || IWantLimboData.hasPending(player)
                || IWantLimboData.rerollsLeft(player) <= 0) {
            return;
        }
        List<IWantLimboData.StoredPoolCard> pool = IWantLimboData.pool(player);
        if (pool.isEmpty()) {
            return;
        }
        List<IWantLimboData.StoredCard> cards = drawCards(pool, player);
        if (cards.isEmpty()) {
            return;
        }
        IWantLimboData.consumeReroll(player);
        IWantLimboData.updateCards(player, cards);
        IWantLimboMenuProvider.open(player, -1);
        sendRoom(player, true);
        // Pitch is random between 0.72 and 0.90.
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.85F,
                0.72F + player.getRandom().nextFloat() * 0.18F);
    }

    /**
     * Unlike openCard this has no distance check; it only needs active limbo, no pending reveal
     * and a matching card id.
     */
    public static void selectCard(ServerPlayer player, int cardId) {
        if (!IWantLimboData.isActive(player) || IWantLimboData.hasPending(player)) {
            return;
        }
        IWantLimboData.StoredCard selected = null;
        for (IWantLimboData.StoredCard card : IWantLimboData.cards(player)) {
            if (card.id() == cardId) {
                selected = card;
                break;
            }
        }
        if (selected == null) {
            return;
        }
        ManasSkill skill = SkillAPI.getSkillRegistry().get(selected.skill());
        // A skill missing from the registry, or a plunder event that returns false, still starts a
        // reveal, but with success false and the card's original skill id.
        if (skill == null) {
            IWantLimboData.setPending(player, selected.skill(), MoreSkillsConfigs.GRAND.iWantToBeJustLikeYou.cardRevealTicks.get(), false);
            NetworkManager.sendToPlayer(player, new IWantLimboRevealPayload(selected.id(), selected.skill()));
            return;
        }
        // The plunder event can swap the skill through the Changeable, so the skill learned and
        // revealed may differ from the card's.
        Changeable<ManasSkill> changeable = Changeable.of(skill);
        if (TensuraSkillEvents.SKILL_PLUNDER.invoker().plunder(null, player, false, changeable).isFalse()) {
            IWantLimboData.setPending(player, selected.skill(), MoreSkillsConfigs.GRAND.iWantToBeJustLikeYou.cardRevealTicks.get(), false);
            NetworkManager.sendToPlayer(player, new IWantLimboRevealPayload(selected.id(), selected.skill()));
            return;
        }
        ManasSkill learnedSkill = changeable.get();
        boolean learned = SkillHelper.learnSkill(player, learnedSkill.createDefaultInstance(), -1,
                Component.translatable("tensuramoreskills.skill.i_want_to_be_just_like_you.learned", learnedSkill.getChatDisplayName(true)).withStyle(ChatFormatting.GOLD));
        // Success is whatever learnSkill reports, so a failed learn still ends limbo, but with the
        // "already" message.
        IWantLimboData.setPending(player, learnedSkill.getRegistryName(), MoreSkillsConfigs.GRAND.iWantToBeJustLikeYou.cardRevealTicks.get(), learned);
        NetworkManager.sendToPlayer(player, new IWantLimboRevealPayload(selected.id(), learnedSkill.getRegistryName()));
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.ENCHANTMENT_TABLE_USE,
                SoundSource.PLAYERS, 1.0F, 0.75F);
    }

    /**
     * Clearing the data first makes the tick handler stop treating the player as in limbo;
     * sendRoom with false sends an empty card list. Health is the configured ratio of max but at
     * least 1, so 0.5 with max 20 gives 10.
     */
    private static void finish(ServerPlayer player, boolean success, Component message) {
        IWantLimboData.clear(player);
        sendRoom(player, false);
        player.closeContainer();
        teleportToRespawn(player);
        player.removeAllEffects();
        player.setHealth(Math.max(1.0F, player.getMaxHealth() * MoreSkillsConfigs.GRAND.iWantToBeJustLikeYou.reviveHealthRatio.get().floatValue()));
        player.invulnerableTime = Math.max(player.invulnerableTime,
                MoreSkillsConfigs.GRAND.iWantToBeJustLikeYou.reviveInvulnerabilityTicks.get());
        player.fallDistance = 0.0F;
        player.sendSystemMessage(message);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                success ? SoundEvents.PLAYER_LEVELUP : TensuraSoundEvents.GENERIC_CAST_FAIL.get(),
                SoundSource.PLAYERS, 1.0F, success ? 1.0F : 0.75F);
    }

    private static void teleportToRespawn(ServerPlayer player) {
        // Falls back to the overworld when the respawn dimension is not loaded, and to the world
        // spawn when no respawn position is set; the player lands centred on the block, 0.1 above
        // it, facing the respawn angle.
        ServerLevel level = player.server.getLevel(player.getRespawnDimension());
        if (level == null) {
            level = player.server.overworld();
        }
        BlockPos pos = player.getRespawnPosition();
        if (pos == null) {
            pos = level.getSharedSpawnPos();
        }
        player.stopRiding();
        player.ejectPassengers();
        player.teleportTo(level, pos.getX() + 0.5D, pos.getY() + 0.1D, pos.getZ() + 0.5D,
                player.getRespawnAngle(), 0.0F);
    }

    private static void removeIntruders(ServerPlayer owner) {
        // Scans the room bounds in the limbo dimension for any other live entity. Non-living
        // entities are always moved out, while living ones holding this skill may stay.
        ServerLevel level = owner.server.getLevel(IWantLimboData.limboDimension(owner));
        if (level == null) {
            return;
        }
        for (Entity entity : level.getEntitiesOfClass(Entity.class, IWantLimboRoom.bounds(level),
                other -> other != owner && other.isAlive())) {
            // Other holders of this skill may stay in the room
            if (entity instanceof LivingEntity living && SkillAPI.getSkillsFrom(living).getSkill(AllSkills.I_WANT_TO_BE_JUST_LIKE_YOU.get()).isPresent()) {
                continue;
            }
            teleportIntruderToZeroSpawn(level, entity);
        }
    }

    /**
     * Moves an entity to the top of column 0,0 plus one, clamped 2 blocks inside the build limits
     * (for a range of -64 to 320, y stays between -62 and 318).
     */
    private static void teleportIntruderToZeroSpawn(ServerLevel level, Entity entity) {
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 0, 0) + 1;
        y = Math.max(level.getMinBuildHeight() + 2, Math.min(level.getMaxBuildHeight() - 2, y));
        entity.stopRiding();
        entity.ejectPassengers();
        entity.teleportTo(0.5D, y, 0.5D);
        entity.setDeltaMovement(0.0D, 0.0D, 0.0D);
        entity.fallDistance = 0.0F;
    }

    private static void sendRoom(ServerPlayer player, boolean active) {
        // Falls back to the player's current level when the limbo dimension is not loaded. Card
        // positions are block centres, and the room point is raised a full block above the centre
        // block.
        ServerLevel level = player.server.getLevel(IWantLimboData.limboDimension(player));
        if (level == null) {
            level = player.serverLevel();
        }
        BlockPos center = IWantLimboRoom.center(level);
        List<IWantLimboRoomPayload.CardView> views = new ArrayList<>();
        if (active) {
            for (IWantLimboData.StoredCard card : IWantLimboData.cards(player)) {
                BlockPos pos = IWantLimboRoom.cardPos(level, card.id());
                views.add(new IWantLimboRoomPayload.CardView(card.id(), card.rarity(),
                        pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D));
            }
        }
        NetworkManager.sendToPlayer(player, new IWantLimboRoomPayload(active, center.getX() + 0.5D,
                center.getY() + 1.0D, center.getZ() + 0.5D, views));
    }

    /**
     * Returns the id of the first stored card within 4 blocks (16 squared), or -1 if none is that
     * close.
     */
    private static int nearbyCard(ServerPlayer player) {
        for (IWantLimboData.StoredCard card : IWantLimboData.cards(player)) {
            if (player.distanceToSqr(Vec3.atCenterOf(IWantLimboRoom.cardPos(player, card.id()))) <= 4.0D * 4.0D) {
                return card.id();
            }
        }
        return -1;
    }

    private static boolean isValidCard(ServerPlayer player, int cardId) {
        for (IWantLimboData.StoredCard card : IWantLimboData.cards(player)) {
            if (card.id() == cardId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Candidates are checked in this order: the entity credited in the damage source, the direct
     * entity, the kill credit, then the last mob to hurt the player; the result is null if all are
     * missing.
     */
    private static LivingEntity findKiller(ServerPlayer player, DamageSource source) {
        if (source.getEntity() instanceof LivingEntity living) {
            return living;
        }
        if (source.getDirectEntity() instanceof LivingEntity living) {
            return living;
        }
        LivingEntity killCredit = player.getKillCredit();
        if (killCredit != null) {
            return killCredit;
        }
        LivingEntity lastHurt = player.getLastHurtByMob();
        return lastHurt != null ? lastHurt : null;
    }

    /**
     * Skips temporary skills, negative mastery, this skill itself, repeated ids, skills the dying
     * player already has, skills tagged NO_PLUNDERING and rarities whose configured weight is 0 or
     * less.
     */
    private static List<IWantLimboData.StoredPoolCard> createPool(ServerPlayer player, LivingEntity killer) {
        List<IWantLimboData.StoredPoolCard> weighted = new ArrayList<>();
        Set<ResourceLocation> seen = new HashSet<>();
        for (ManasSkillInstance targetInstance : SkillAPI.getSkillsFrom(killer).getLearnedSkills()) {
            if (targetInstance == null || targetInstance.isTemporarySkill()) {
                continue;
            }
            if (targetInstance.getMastery() < 0.0D) {
                continue;
            }
            ManasSkill skill = targetInstance.getSkill();
            if (skill == null || skill == AllSkills.I_WANT_TO_BE_JUST_LIKE_YOU.get()) {
                continue;
            }
            ResourceLocation id = skill.getRegistryName();
            if (id == null || !seen.add(id)) {
                continue;
            }
            if (SkillAPI.getSkillsFrom(player).getSkill(skill).isPresent()) {
                continue;
            }
            if (SkillAPI.getSkillRegistry().delegate(id).is(TensuraSkillTags.NO_PLUNDERING)) {
                continue;
            }

            IWantLimboData.Rarity rarity = rarityOf(skill);
            int cardWeight = weight(rarity);
            if (cardWeight <= 0) {
                continue;
            }
            weighted.add(new IWantLimboData.StoredPoolCard(id, rarity, cardWeight));
        }
        return weighted;
    }

    /**
     * Weights are taken again from the current config rather than from the pool, so config changes
     * apply to rerolls. Up to maxCards cards are drawn without repeats (at least 1), and ids run
     * 0, 1, 2 in draw order.
     */
    private static List<IWantLimboData.StoredCard> drawCards(List<IWantLimboData.StoredPoolCard> pool, ServerPlayer player) {
        List<IWantLimboData.StoredPoolCard> weighted = new ArrayList<>();
        for (IWantLimboData.StoredPoolCard card : pool) {
            int currentWeight = weight(card.rarity());
            if (currentWeight > 0) {
                weighted.add(new IWantLimboData.StoredPoolCard(card.skill(), card.rarity(), currentWeight));
            }
        }
        if (weighted.isEmpty()) {
            return List.of();
        }
        shuffle(weighted, player.getRandom());
        List<IWantLimboData.StoredCard> cards = new ArrayList<>();
        int maxCards = Math.max(1, MoreSkillsConfigs.GRAND.iWantToBeJustLikeYou.maxCards.get());
        while (!weighted.isEmpty() && cards.size() < maxCards) {
            IWantLimboData.StoredPoolCard pick = pullWeighted(weighted, player);
            if (pick == null) {
                break;
            }
            cards.add(new IWantLimboData.StoredCard(cards.size(), pick.skill(), pick.rarity()));
        }
        cards.sort(Comparator.comparingInt(IWantLimboData.StoredCard::id));
        return cards;
    }

    /**
     * Fisher-Yates: each position from the end swaps with a random index at or below it.
     */
    private static void shuffle(List<IWantLimboData.StoredPoolCard> list, RandomSource random) {
        for (int i = list.size() - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            var temp = list.get(i);
            list.set(i, list.get(j));
            list.set(j, temp);
        }
    }

    /**
     * Picks one entry by weight and removes it: for weights 10, 5 and 1 the total is 16, a roll of
     * 12.3 passes cursor 10 and lands under cursor 15, so the second entry is taken.
     */
    private static IWantLimboData.StoredPoolCard pullWeighted(List<IWantLimboData.StoredPoolCard> weighted, ServerPlayer player) {
        weighted.removeIf(entry -> entry.weight() <= 0);
        if (weighted.isEmpty()) {
            return null;
        }
        long total = 0L;
        for (IWantLimboData.StoredPoolCard card : weighted) {
            total += card.weight();
        }
        if (total <= 0L) {
            return null;
        }
        double roll = player.getRandom().nextDouble() * total;
        long cursor = 0L;
        for (int i = 0; i < weighted.size(); i++) {
            IWantLimboData.StoredPoolCard card = weighted.get(i);
            cursor += card.weight();
            if (roll < cursor) {
                weighted.remove(i);
                return card;
            }
        }
        // Fallback in case rounding puts the roll past the last bucket
        return weighted.remove(weighted.size() - 1);
    }

    /**
     * The weight of each rarity is read live from config: BRONZE uses commonWeight, SILVER
     * extraIntrinsicWeight and GOLD uniqueWeight.
     */
    private static int weight(IWantLimboData.Rarity rarity) {
        return switch (rarity) {
            case BRONZE -> MoreSkillsConfigs.GRAND.iWantToBeJustLikeYou.commonWeight.get();
            case SILVER -> MoreSkillsConfigs.GRAND.iWantToBeJustLikeYou.extraIntrinsicWeight.get();
            case GOLD -> MoreSkillsConfigs.GRAND.iWantToBeJustLikeYou.uniqueWeight.get();
        };
    }

    // Rarity is derived from the package the skill class lives in
    private static IWantLimboData.Rarity rarityOf(ManasSkill skill) {
        if (skill instanceof Skill tensuraSkill) {
            String name = tensuraSkill.getClass().getName().toLowerCase(Locale.ROOT);
            if (name.contains(".unique.")) {
                return IWantLimboData.Rarity.GOLD;
            }
            if (name.contains(".extra.") || name.contains(".intrinsic.")) {
                return IWantLimboData.Rarity.SILVER;
            }
        }

        // Matching is on the lower-cased full class name, so a class under a package segment
        // ".unique." is GOLD, ".extra." or ".intrinsic." is SILVER, and anything else is BRONZE.
        String name = skill.getClass().getName().toLowerCase(Locale.ROOT);
        if (name.contains(".unique.")) {
            return IWantLimboData.Rarity.GOLD;
        }
        if (name.contains(".extra.") || name.contains(".intrinsic.")) {
            return IWantLimboData.Rarity.SILVER;
        }
        return IWantLimboData.Rarity.BRONZE;
    }
}
