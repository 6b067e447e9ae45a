package com.github.prinevo.moreskills.ability.skill.extra;

import com.github.prinevo.moreskills.handler.MorphSyncHandler;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;

/**
 * Extra skill: press while looking at a creature to take on its form; press again to return to
 * your own. The form is kept as the entity type id in the instance tag and synced to clients
 * (MorphSyncHandler), which draw the player as that creature.
 */
public class MorphSkill extends Skill {
    private static final String MORPH_ID = "MorphId";
    private static final double RANGE = 16.0D;

    public MorphSkill() {
        super(SkillType.EXTRA);
    }

    /** The morph's entity type id, or "" when not morphed. */
    public static String getMorphIdString(ManasSkillInstance instance) {
        CompoundTag tag = instance.getTag();
        return tag == null ? "" : tag.getString(MORPH_ID);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;
        if (!getMorphIdString(instance).isBlank()) {
            setMorph(instance, entity, "");
            return;
        }
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, RANGE, false);
        if (target == null || target instanceof Player) {
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.literal("No creature to take the form of.").withStyle(ChatFormatting.GRAY), true);
            }
            return;
        }
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(target.getType());
        if (id != null) setMorph(instance, entity, id.toString());
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        if (!getMorphIdString(instance).isBlank()) setMorph(instance, entity, "");
    }

    private static void setMorph(ManasSkillInstance instance, LivingEntity entity, String id) {
        instance.getOrCreateTag().putString(MORPH_ID, id);
        instance.markDirty();
        MorphSyncHandler.syncToTrackingAndSelf(entity, id);
    }

    @Override
    public @NotNull ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "textures/skill/extra/morph.png");
    }
}
