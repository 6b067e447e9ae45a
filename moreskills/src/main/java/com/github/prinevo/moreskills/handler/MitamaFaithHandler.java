/*
 * Manages the player-to-player side of Mitama Faith: inviting players to worship a god, accepting
 * or rejecting through chat commands, clearing followers on reset, opening offering menus, and
 * blocking critical hits on targets who have the skill toggled. A static map holds at most one
 * pending invite per invited player, keyed by that player's UUID, with the inviting god's UUID as
 * its value. sendInvite fills the map and sends clickable buttons that run the /mitama commands
 * registered here. accept checks the map against the named online god, adds the player as a
 * follower with a computed worship value, removes the entry and prompts an offering. Lookups of a
 * follower's god scan every online player's Mitama Faith instance, so offline gods are never
 * visited.
 */
package com.github.prinevo.moreskills.handler;

import com.github.prinevo.moreskills.ability.skill.unique.MitamaFaithSkill;
import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.menu.MitamaOfferingMenu;
import com.github.prinevo.moreskills.registry.skill.AllSkills;
import com.mojang.brigadier.arguments.StringArgumentType;

import dev.architectury.event.CompoundEventResult;
import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.InteractionEvent;

import io.github.manasmods.manascore.attribute.api.AttributeEvents;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.item.misc.ResetScrollItem;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class MitamaFaithHandler {
    /**
     * Key is the invited player's UUID and value the god who invited them, so a newer invite to
     * the same player replaces the older one and only the latest god can be accepted. The map
     * lives only in memory and is emptied by a server restart.
     */
    private static final Map<UUID, UUID> PENDING_INVITES = new HashMap<>();

    private MitamaFaithHandler() {
    }

    /**
     * Hooks the command registration, the reset-scroll clearing and the critical-hit rule onto
     * their event buses; none of the commands or listeners below work until this has run.
     */
    public static void init() {
        NeoForge.EVENT_BUS.addListener(MitamaFaithHandler::registerCommands);

        InteractionEvent.RIGHT_CLICK_ITEM.register((player, hand) -> {
            ItemStack stack = player.getItemInHand(hand);
            // Acts only on the server and only for a ServerPlayer using a ResetScrollItem;
            // returning pass afterwards lets the scroll's own use go ahead.
            if (!player.level().isClientSide() && player instanceof ServerPlayer sp && stack.getItem() instanceof ResetScrollItem) {
                clearFollowerFromAllGods(sp);
            }
            return CompoundEventResult.pass();
        });

        AttributeEvents.CRITICAL_ATTACK_CHANCE_EVENT.register((attacker, target, originalMultiplier, multiplier, chance) -> {
            // When the config flag is on and the target has Mitama Faith toggled, the listener
            // interrupts with a false result, so later listeners are skipped; in every other case
            // pass leaves the outcome to other listeners.
            if (MoreSkillsConfigs.GRAND.mitamaFaith.nullCriticalHitImmunity.get()
                    && target instanceof LivingEntity living
                    && SkillUtils.isSkillToggled(living, AllSkills.MITAMA_FAITH.get())) {
                return EventResult.interruptFalse();
            }
            return EventResult.pass();
        });
    }

    /**
     * Drops every pending invite sent by this god in one pass, leaving invites from other gods
     * untouched.
     */
    public static void clearGod(UUID god) {
        PENDING_INVITES.entrySet().removeIf(entry -> entry.getValue().equals(god));
    }

    /**
     * Drops the follower's own pending invite first, then asks each online god's skill instance to
     * remove the follower. removeFollower's boolean decides whether that god is told; gods offline
     * at this moment keep their record of the follower.
     */
    public static void clearFollowerFromAllGods(ServerPlayer follower) {
        PENDING_INVITES.remove(follower.getUUID());
        for (ServerPlayer player : follower.server.getPlayerList().getPlayers()) {
            Optional<ManasSkillInstance> optional = SkillAPI.getSkillsFrom(player).getSkill(AllSkills.MITAMA_FAITH.get());
            if (optional.isPresent() && MitamaFaithSkill.removeFollower(optional.get(), follower.getUUID())) {
                player.sendSystemMessage(Component.literal(follower.getName().getString() + "'s Mitama worship was cleared by reset.").withStyle(ChatFormatting.RED));
            }
        }
    }

    /**
     * A non-player god gets an error message, a god without the skill returns silently, and an
     * existing follower is not invited again.
     */
    public static void sendInvite(LivingEntity god, ServerPlayer target) {
        if (!(god instanceof ServerPlayer godPlayer)) {
            god.sendSystemMessage(Component.literal("Only player gods can recruit player supporters.").withStyle(ChatFormatting.RED));
            return;
        }
        Optional<ManasSkillInstance> optional = SkillAPI.getSkillsFrom(godPlayer).getSkill(AllSkills.MITAMA_FAITH.get());
        if (optional.isEmpty()) {
            return;
        }
        ManasSkillInstance instance = optional.get();
        if (MitamaFaithSkill.isFollower(instance, target.getUUID())) {
            godPlayer.sendSystemMessage(Component.literal(target.getName().getString() + " is already your supporter.").withStyle(ChatFormatting.YELLOW));
            return;
        }
        // Overwrites any earlier invite this target held from a different god.
        PENDING_INVITES.put(target.getUUID(), godPlayer.getUUID());
        // The buttons carry the god's profile name, and accept and reject resolve that name back
        // to an online player, so accepting fails if the god has gone offline by then.
        MutableComponent accept = Component.literal("[ACCEPT]")
                .setStyle(Style.EMPTY.withColor(ChatFormatting.GREEN)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/mitama accept " + godPlayer.getGameProfile().getName()))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal("Accept worship pact"))));
        MutableComponent reject = Component.literal("[REJECT]")
                .setStyle(Style.EMPTY.withColor(ChatFormatting.RED)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/mitama reject " + godPlayer.getGameProfile().getName()))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal("Reject worship pact"))));
        target.sendSystemMessage(Component.literal(godPlayer.getName().getString() + " demands worship. ").withStyle(ChatFormatting.GOLD)
                .append(accept).append(Component.literal(" ")).append(reject));
        godPlayer.sendSystemMessage(Component.literal("Worship request sent to " + target.getName().getString() + ".").withStyle(ChatFormatting.GOLD));
    }

    /**
     * Sends only a clickable prompt; the offering command it runs checks again that the clicker is
     * still a follower of this god.
     */
    public static void sendOfferingMenuMessage(ServerPlayer god, ServerPlayer target) {
        MutableComponent open = Component.literal("[OPEN OFFERING MENU]")
                .setStyle(Style.EMPTY.withColor(ChatFormatting.GOLD)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/mitama offering " + god.getGameProfile().getName()))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal("Donate EP, MP, Aura, Souls, or Skills"))));
        target.sendSystemMessage(Component.literal(god.getName().getString() + " calls for an offering. ").withStyle(ChatFormatting.GOLD).append(open));
    }

    /**
     * Read-only report in chat of the player's worship total and the damage multiplier derived
     * from it, both formatted by MitamaFaithSkill.format.
     */
    public static void openOwnCreationOrStatus(ServerPlayer player) {
        Optional<ManasSkillInstance> optional = SkillAPI.getSkillsFrom(player).getSkill(AllSkills.MITAMA_FAITH.get());
        if (optional.isEmpty()) {
            player.sendSystemMessage(Component.literal("You do not have Mitama Faith.").withStyle(ChatFormatting.RED));
            return;
        }
        double worship = MitamaFaithSkill.getWorship(optional.get());
        player.sendSystemMessage(Component.literal("Mitama Faith: " + MitamaFaithSkill.format(worship)
                + " Worship | Damage x" + MitamaFaithSkill.format(MitamaFaithSkill.getDamageMultiplier(worship))).withStyle(ChatFormatting.GOLD));
    }

    /**
     * The provider lambda builds the server-side menu, and writeExtraData puts the same kind,
     * target UUID and name into the buffer sent to the client. Both sides must receive matching
     * values for the menus to line up.
     */
    public static void openOfferingMenu(ServerPlayer actor, MitamaFaithSkill.MitamaMenuKind kind, UUID targetUuid, String targetName) {
        actor.openMenu(new SimpleMenuProvider((containerId, inventory, player) ->
                MitamaOfferingMenu.server(containerId, inventory, actor, kind, targetUuid, targetName),
                Component.translatable("tensuramoreskills.gui.mitama.title")),
                buf -> MitamaOfferingMenu.writeExtraData(actor, buf, kind, targetUuid, targetName));
    }

    /**
     * Returns the first online player whose Mitama Faith lists this follower, or null when none
     * does. If several gods list the same follower, the order of the player list decides which one
     * is returned.
     */
    public static ServerPlayer findGodForFollower(ServerPlayer follower) {
        for (ServerPlayer player : follower.server.getPlayerList().getPlayers()) {
            Optional<ManasSkillInstance> optional = SkillAPI.getSkillsFrom(player).getSkill(AllSkills.MITAMA_FAITH.get());
            if (optional.isPresent() && MitamaFaithSkill.isFollower(optional.get(), follower.getUUID())) {
                return player;
            }
        }
        return null;
    }

    /**
     * The god argument is a single word matched against online player names. getPlayerOrException
     * makes every subcommand fail when it is run by a source that is not a player.
     */
    private static void registerCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("mitama")
                .then(Commands.literal("accept").then(Commands.argument("god", StringArgumentType.word())
                        .executes(ctx -> accept(ctx.getSource().getPlayerOrException(), StringArgumentType.getString(ctx, "god")))))
                .then(Commands.literal("reject").then(Commands.argument("god", StringArgumentType.word())
                        .executes(ctx -> reject(ctx.getSource().getPlayerOrException(), StringArgumentType.getString(ctx, "god")))))
                .then(Commands.literal("status").executes(ctx -> status(ctx.getSource().getPlayerOrException())))
                .then(Commands.literal("offering").then(Commands.argument("god", StringArgumentType.word())
                        .executes(ctx -> offering(ctx.getSource().getPlayerOrException(), StringArgumentType.getString(ctx, "god")))))
        );
    }

    /**
     * An invite counts only when the named god is online and the stored inviter UUID equals that
     * god's UUID, so a button from an older, overwritten invite is refused.
     */
    private static int accept(ServerPlayer player, String godName) {
        ServerPlayer god = player.server.getPlayerList().getPlayerByName(godName);
        if (god == null || !PENDING_INVITES.containsKey(player.getUUID()) || !PENDING_INVITES.get(player.getUUID()).equals(god.getUUID())) {
            player.sendSystemMessage(Component.literal("No valid Mitama worship invite from that player.").withStyle(ChatFormatting.RED));
            return 0;
        }
        Optional<ManasSkillInstance> optional = SkillAPI.getSkillsFrom(god).getSkill(AllSkills.MITAMA_FAITH.get());
        if (optional.isEmpty()) {
            player.sendSystemMessage(Component.literal("That god no longer has Mitama Faith.").withStyle(ChatFormatting.RED));
            return 0;
        }
        // Worship is the larger of the configured base and max EP divided by the divisor, with the
        // divisor floored at 1. With base 10 and divisor 1000, max EP 50000 gives max(10, 50) =
        // 50, max EP 5000 gives max(10, 5) = 10, and a divisor of 0 is treated as 1.
        double points = Math.max(MoreSkillsConfigs.GRAND.mitamaFaith.playerBaseWorship.get(),
                EnergyHelper.getMaxEP(player) / Math.max(1D, MoreSkillsConfigs.GRAND.mitamaFaith.playerEpWorshipDivisor.get()));
        MitamaFaithSkill.addFollower(optional.get(), player.getUUID(), player.getName().getString(), true, points);
        // Removing the entry makes the accept button single-use; a second click fails the
        // validation above.
        PENDING_INVITES.remove(player.getUUID());
        player.sendSystemMessage(Component.literal("You now worship " + god.getName().getString() + ". Worship value: +" + MitamaFaithSkill.format(points)).withStyle(ChatFormatting.GOLD));
        god.sendSystemMessage(Component.literal(player.getName().getString() + " accepted worship. +" + MitamaFaithSkill.format(points) + " Worship.").withStyle(ChatFormatting.GOLD));
        // Immediately offers the new follower a button to open the donation menu for this god.
        sendOfferingMenuMessage(god, player);
        return 1;
    }

    /**
     * Clears whatever invite the player holds, even one from a god other than godName. The named
     * god is told only if online, and the command always reports success.
     */
    private static int reject(ServerPlayer player, String godName) {
        PENDING_INVITES.remove(player.getUUID());
        player.sendSystemMessage(Component.literal("Worship rejected.").withStyle(ChatFormatting.RED));
        ServerPlayer god = player.server.getPlayerList().getPlayerByName(godName);
        if (god != null) {
            god.sendSystemMessage(Component.literal(player.getName().getString() + " rejected worship.").withStyle(ChatFormatting.RED));
        }
        return 1;
    }

    private static int status(ServerPlayer player) {
        openOwnCreationOrStatus(player);
        return 1;
    }

    /**
     * Requires the named god to be online and to list this player as a follower; only then does it
     * open the DONATE menu aimed at that god.
     */
    private static int offering(ServerPlayer player, String godName) {
        ServerPlayer god = player.server.getPlayerList().getPlayerByName(godName);
        if (god == null) {
            player.sendSystemMessage(Component.literal("That Mitama user is not online.").withStyle(ChatFormatting.RED));
            return 0;
        }
        Optional<ManasSkillInstance> optional = SkillAPI.getSkillsFrom(god).getSkill(AllSkills.MITAMA_FAITH.get());
        if (optional.isEmpty() || !MitamaFaithSkill.isFollower(optional.get(), player.getUUID())) {
            player.sendSystemMessage(Component.literal("You are not that player's supporter.").withStyle(ChatFormatting.RED));
            return 0;
        }
        openOfferingMenu(player, MitamaFaithSkill.MitamaMenuKind.DONATE, god.getUUID(), god.getName().getString());
        return 1;
    }
}
