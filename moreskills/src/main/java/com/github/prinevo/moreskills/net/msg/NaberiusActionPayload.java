/*
 * A request from the client to the server for the Naberius menu: an action plus one int whose
 * meaning depends on the action (a selection value, a count, or a recipe number). `handle` runs on
 * the server thread and finds the first learned skill that is a `NaberiusSkill`. It performs the
 * action once, then reopens the menu at the page that was showing. Chimera crafting reads the
 * player's `archive` list and sums its stored hp, ep and counts. If the chosen recipe's thresholds
 * are met, it spawns a named, buffed mob and empties the archive.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.ability.skill.shades.NaberiusSkill;
import com.github.prinevo.moreskills.menu.NaberiusMenu;
import com.github.prinevo.moreskills.menu.NaberiusMenuProvider;

import dev.architectury.networking.NetworkManager;
import dev.architectury.utils.Env;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.jetbrains.annotations.NotNull;

public record NaberiusActionPayload(Action action, int value) implements CustomPacketPayload {
    public static final Type<NaberiusActionPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "naberius_action"));
    public static final StreamCodec<FriendlyByteBuf, NaberiusActionPayload> STREAM_CODEC = CustomPacketPayload.codec(NaberiusActionPayload::encode, NaberiusActionPayload::new);

    /**
     * A var-int is read to match `writeVarInt` in `encode`, so small values take fewer bytes.
     */
    public NaberiusActionPayload(FriendlyByteBuf buf) {
        this(buf.readEnum(Action.class), buf.readVarInt());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeEnum(action);
        buf.writeVarInt(value);
    }

    public void handle(NetworkManager.PacketContext context) {
        if (context.getEnvironment() != Env.SERVER) return;
        context.queue(() -> {
            // Casting a null player yields null, which the next line catches.
            ServerPlayer player = (ServerPlayer) context.getPlayer();
            if (player == null) return;
            Skills skills = SkillAPI.getSkillsFrom(player);
            if (skills == null) return;
            // The page is taken before the action runs, from the open `NaberiusMenu`. It falls
            // back to page 1 when any other container is open.
            int page = player.containerMenu instanceof NaberiusMenu menu ? menu.getPageMode() : 1;
            // The `break` means the action runs against the first `NaberiusSkill` only. A player
            // without one gets no action and no menu reopen.
            for (ManasSkillInstance instance : skills.getLearnedSkills()) {
                ManasSkill skill = instance.getSkill();
                if (!(skill instanceof NaberiusSkill naberiusSkill)) continue;
                switch (action) {
                    // Toggle, reduce and delete are static helpers that need only the player. The
                    // two manifest actions also need this skill instance.
                    case TOGGLE_SELECTED -> NaberiusSkill.toggleSelected(player, value);
                    case REDUCE_COUNT -> NaberiusSkill.reduceStoredCount(player, value);
                    case DELETE_SELECTED -> NaberiusSkill.deleteSelected(player, value);
                    case MANIFEST_SELECTED -> naberiusSkill.manifestSelected(player, instance, false);
                    case MANIFEST_ALL_SELECTED -> naberiusSkill.manifestSelected(player, instance, true);
                    case CLEAR_ACTIVE_SUMMONS -> naberiusSkill.clearActiveSummons(player);
                    case CRAFT_CHIMERA -> craftChimera(player, value);
                }
                // The menu is reopened after every action so the screen shows the changed state.
                NaberiusMenuProvider.open(player, page);
                break;
            }
        });
    }

    private static void craftChimera(ServerPlayer player, int recipe) {
        CompoundTag root = NaberiusSkill.root(player);
        // 10 is the compound tag type. A missing or empty archive ends the craft here with no
        // message.
        ListTag archive = root.getList("archive", 10);
        if (archive.isEmpty()) return;

        double hp = totalHp(archive);
        double ep = totalEp(archive);
        int sacrificed = totalCount(archive);

        // Each recipe needs all three totals at once. Recipe 1 with 80,000 hp, 800,000 ep and 3
        // sacrificed passes, but with only 2 sacrificed it falls to null. Any recipe other than 0,
        // 1 or 2 is also null.
        LivingEntity summon = switch (recipe) {
            case 0 -> hp >= 40_000.0D && ep >= 300_000.0D && sacrificed >= 2 ? EntityType.WOLF.create(player.level()) : null;
            case 1 -> hp >= 75_000.0D && ep >= 700_000.0D && sacrificed >= 3 ? EntityType.ALLAY.create(player.level()) : null;
            case 2 -> hp >= 150_000.0D && ep >= 1_500_000.0D && sacrificed >= 5 ? EntityType.WARDEN.create(player.level()) : null;
            default -> null;
        };
        // Reaching this point means the thresholds failed or an entity could not be created, and
        // the player sees a red action-bar message.
        if (summon == null) {
            player.displayClientMessage(Component.literal("Not enough stored life for that chimera.").withStyle(ChatFormatting.RED), true);
            return;
        }

        try {
            // The summon is placed 4 blocks along the look vector's x and z. Because that vector
            // is not flattened, looking 60° up or down leaves a horizontal part of 0.5, so the mob
            // lands only 2 blocks away.
            summon.moveTo(player.getX() + player.getLookAngle().x * 4.0D, player.getY(), player.getZ() + player.getLookAngle().z * 4.0D, player.getYRot(), 0.0F);
            if (summon instanceof TamableAnimal tamable) {
                tamable.tame(player);
                tamable.setOwnerUUID(player.getUUID());
            }

            AttributeInstance maxHp = summon.getAttribute(Attributes.MAX_HEALTH);
            if (maxHp != null) {
                // Health scales with the stored hp under a cap. Recipe 0 with 50,000 hp gives
                // min(60,000, 35,000) = 35,000. Recipe 2 with 200,000 gives 180,000. `setHealth`
                // follows so the mob starts full.
                double value = switch (recipe) {
                    case 0 -> Math.min(60_000.0D, hp * 0.7D);
                    case 1 -> Math.min(95_000.0D, hp * 0.85D);
                    case 2 -> Math.min(180_000.0D, hp);
                    default -> maxHp.getBaseValue();
                };
                maxHp.setBaseValue(value);
                summon.setHealth((float) value);
            }

            AttributeInstance attackDamage = summon.getAttribute(Attributes.ATTACK_DAMAGE);
            if (attackDamage != null) {
                // Damage is a base value plus a share of ep, under a cap. Recipe 1 with 1,000,000
                // ep gives 320 + 3,000 = 3,320.
                double value = switch (recipe) {
                    case 0 -> Math.min(4_000.0D, 200.0D + ep * 0.002D);
                    case 1 -> Math.min(7_500.0D, 320.0D + ep * 0.003D);
                    case 2 -> Math.min(15_000.0D, 600.0D + ep * 0.005D);
                    default -> attackDamage.getBaseValue();
                };
                attackDamage.setBaseValue(value);
            }

            AttributeInstance scale = summon.getAttribute(Attributes.SCALE);
            if (scale != null) {
                scale.setBaseValue(switch (recipe) {
                    case 0 -> 1.7D;
                    case 1 -> 2.0D;
                    case 2 -> 2.6D;
                    default -> 1.0D;
                });
            }

            AttributeInstance degrade = summon.getAttribute(TensuraAttributes.RESISTANCE_DEGRADATION);
            if (degrade != null) {
                // `addOrReplace` keyed by `MASTERY_PIERCE` keeps a single +1 modifier instead of
                // stacking copies.
                degrade.addOrReplacePermanentModifier(new AttributeModifier(NaberiusSkill.MASTERY_PIERCE, 1.0D, AttributeModifier.Operation.ADD_VALUE));
            }

            // The summoner and a 3,600-second summon time are set, then `markDirty` flags the
            // existence data as changed.
            TensuraStorages.getExistenceFrom(summon).setSummoner(player.getUUID());
            TensuraStorages.getExistenceFrom(summon).setSummonedSecond(3600);
            TensuraStorages.getExistenceFrom(summon).markDirty();
            summon.getPersistentData().putUUID("owner_uuid", player.getUUID());
            summon.getPersistentData().putBoolean("naberius_active", true);
            summon.setCustomName(switch (recipe) {
                case 0 -> Component.literal("Grave Beast");
                case 1 -> Component.literal("Funeral Seraph");
                case 2 -> Component.literal("Genesis Hydra");
                default -> Component.literal("Chimera");
            });
            summon.setCustomNameVisible(true);
            player.level().addFreshEntity(summon);
            // The archive is emptied only after the summon has been added to the world. An
            // exception in any step before this skips it.
            root.put("archive", new ListTag());
        } catch (Throwable ignored) {
            try {
                summon.discard();
            } catch (Throwable ignoredDiscard) {
            }
        }
    }

    private static double totalHp(ListTag archive) {
        double sum = 0.0D;
        for (int index = 0; index < archive.size(); ++index) {
            sum += archive.getCompound(index).getDouble("hp");
        }
        return sum;
    }

    private static double totalEp(ListTag archive) {
        double sum = 0.0D;
        for (int index = 0; index < archive.size(); ++index) {
            sum += archive.getCompound(index).getDouble("ep");
        }
        return sum;
    }

    private static int totalCount(ListTag archive) {
        int sum = 0;
        for (int index = 0; index < archive.size(); ++index) {
            // Entries with a missing or zero count still count as 1. Counts [0, 3] give 1 + 3 = 4.
            sum += Math.max(1, archive.getCompound(index).getInt("count"));
        }
        return sum;
    }

    @Override
    public @NotNull Type<NaberiusActionPayload> type() {
        return TYPE;
    }

    /**
     * `writeEnum` sends the ordinal, so the order of these constants is part of the wire format.
     */
    public enum Action {
        TOGGLE_SELECTED,
        REDUCE_COUNT,
        DELETE_SELECTED,
        MANIFEST_SELECTED,
        MANIFEST_ALL_SELECTED,
        CLEAR_ACTIVE_SUMMONS,
        CRAFT_CHIMERA
    }
}
