/*
 * Item that summons a Feldway angel and stores a per-stack flag for magicule poison immunity. The
 * flag is kept as a boolean in the stack's custom data, read and written by the two static
 * helpers. use toggles the flag when sneaking. Otherwise, on the server, it creates an angel two
 * blocks ahead of the player, binds it to the player, equips it, adds it to the world and puts the
 * item on cooldown. The tooltip reads the same flag to show ON or OFF.
 */
package com.github.prinevo.moreskills.item;

import com.github.prinevo.moreskills.registry.entity.ModEntityTypes;
import com.github.prinevo.moreskills.world.entity.FeldwayAngelEntity;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Feldway's angel summoner: use calls a Feldway angel that serves the user; sneak-use toggles the
 * magicule poison immunity the item grants while carried (ModEffectBlockEvents checks it).
 */
public class FeldwayAngelSummonerItem extends Item {
    /**
     * Key of the boolean inside the stack's custom data compound.
     */
    private static final String IMMUNITY = "MagiculePoisonImmunity";
    /**
     * Summon cooldown in ticks, applied only after a successful summon.
     */
    private static final int COOLDOWN = 200;

    public FeldwayAngelSummonerItem(Item.Properties properties) {
        // Limited to one per stack, so the immunity flag belongs to a single item.
        super(properties.stacksTo(1));
    }

    /**
     * A stack without custom data, or without the key, reads as false.
     */
    public static boolean hasMagiculePoisonImmunityEnabled(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getBoolean(IMMUNITY);
    }

    /**
     * The tag is copied, changed and stored back with set. Only the set call changes the stack.
     */
    public static void setMagiculePoisonImmunityEnabled(ItemStack stack, boolean enabled) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tag.putBoolean(IMMUNITY, enabled);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The client only reports success; the toggle and the summon both happen on the server.
        if (level.isClientSide()) return InteractionResultHolder.success(stack);

        // Sneak-use only flips the flag. It adds no cooldown and summons nothing.
        if (player.isShiftKeyDown()) {
            boolean enabled = !hasMagiculePoisonImmunityEnabled(stack);
            setMagiculePoisonImmunityEnabled(stack, enabled);
            player.sendSystemMessage(Component.literal("Magicule poison immunity: " + (enabled ? "ON" : "OFF"))
                    .withStyle(enabled ? ChatFormatting.GOLD : ChatFormatting.GRAY));
            return InteractionResultHolder.success(stack);
        }

        if (!(level instanceof ServerLevel serverLevel)) return InteractionResultHolder.pass(stack);
        FeldwayAngelEntity angel = ModEntityTypes.FELDWAY_ANGEL.get().create(serverLevel);
        // create can return null; the use then fails with no cooldown applied.
        if (angel == null) return InteractionResultHolder.fail(stack);
        // The look vector's vertical part is zeroed and the rest scaled by 2, then one block is
        // added up. A player at (0, 64, 0) looking level along +x gives (2, 65, 0). Looking 60° up
        // halves the horizontal part, placing the angel only one block ahead.
        Vec3 pos = player.position().add(player.getLookAngle().multiply(2.0D, 0.0D, 2.0D)).add(0.0D, 1.0D, 0.0D);
        angel.moveTo(pos.x, pos.y, pos.z, player.getYRot(), 0.0F);
        // The master and loadout are set before addFreshEntity, so the angel enters the world
        // already bound and equipped.
        angel.setMasterEntity(player);
        angel.applySummonedLoadout();
        serverLevel.addFreshEntity(angel);
        level.playSound(null, player.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.0F, 1.4F);
        player.getCooldowns().addCooldown(this, COOLDOWN);
        return InteractionResultHolder.success(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // The second line shows the current flag, so the tooltip changes after each sneak-use.
        tooltip.add(Component.literal("Use: summon a Feldway angel.").withStyle(ChatFormatting.GOLD));
        tooltip.add(Component.literal("Sneak-use: magicule poison immunity "
                + (hasMagiculePoisonImmunityEnabled(stack) ? "ON" : "OFF")).withStyle(ChatFormatting.GRAY));
        super.appendHoverText(stack, context, tooltip, flag);
    }
}
