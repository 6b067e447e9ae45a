/*
 * Stores a gene sample on a single-item syringe stack and injects it into a non-player living
 * entity. The data sits in a nested compound inside the custom-data component: a state (empty,
 * sample or full), a de-duplicated list of skill ids and four non-negative amounts. writeEmpty,
 * writeSample and writeFull replace that compound, and state, readSkills and getSyringe read it
 * back. Only a full syringe can be injected: on the server, applyInjection teaches the listed
 * skills, routes the amounts to GeneEditorMobHandler for mobs or to permanent attribute modifiers
 * otherwise, and heals the target, after which the stack is used up.
 */
package com.github.prinevo.moreskills.item;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.handler.GeneEditorMobHandler;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.util.AttributeHelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;

public class GeneticSyringeItem extends Item {
    /**
     * Key of the nested compound inside custom data; saveSyringe keeps the root's other keys, so
     * other custom data on the stack survives a write.
     */
    private static final String ROOT = "GeneSyringe";
    /**
     * State values are compared with equals in isEmpty, isSample and isFull; a missing state key
     * reads as EMPTY, while any other unknown string matches none of the three.
     */
    private static final String STATE = "State";
    private static final String EMPTY = "empty";
    private static final String SAMPLE = "sample";
    private static final String FULL = "full";
    private static final String SKILLS = "Skills";
    private static final String EP = "EP";
    private static final String MP = "MP";
    private static final String HP = "HP";
    private static final String SHP = "SHP";

    /**
     * Fixed modifier ids, one per attribute, so every injection into a non-mob uses the same id
     * for the same attribute; what a repeated id does is decided by
     * AttributeHelper.addPermanentAttribute.
     */
    private static final ResourceLocation HP_ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "gene_editor_hp");
    private static final ResourceLocation MP_ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "gene_editor_mp");
    private static final ResourceLocation SHP_ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "gene_editor_shp");
    private static final ResourceLocation AURA_ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "gene_editor_aura");
    private static final ResourceLocation WILL_ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "gene_editor_will");
    private static final ResourceLocation SPEED_ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "gene_editor_speed");
    private static final ResourceLocation DMG_ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "gene_editor_damage");
    private static final ResourceLocation ATK_SPEED_ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "gene_editor_attack_speed");
    private static final ResourceLocation VISION_ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "gene_editor_presence");
    private static final ResourceLocation CHANT_ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "gene_editor_chant");
    private static final ResourceLocation DODGE_ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "gene_editor_projectile_dodge");
    private static final ResourceLocation RESIST_ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "gene_editor_resistance_degradation");

    public GeneticSyringeItem(Properties properties) {
        // Forced to a stack size of one, so the shrink after injecting uses up the whole stack and
        // each syringe's data belongs to exactly one item.
        super(properties.stacksTo(1));
    }

    /**
     * Reads the gene-editor section of the global config on every call instead of caching it, so
     * changed values apply at the next injection.
     */
    private static MoreSkillsConfigs.GeneEditorConfig cfg() {
        return MoreSkillsConfigs.GRAND.geneEditor;
    }

    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        // The client only reports success so the hand swing plays; all checks and effects run on
        // the server.
        if (player.level().isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        // Players are refused before the state check, so even a full syringe is kept when aimed at
        // a player.
        if (target instanceof Player) {
            player.displayClientMessage(Component.translatable("tensuramoreskills.skill.gene_editor.no_player_injection").withStyle(ChatFormatting.RED), true);
            return InteractionResult.FAIL;
        }
        if (!isFull(stack)) {
            player.displayClientMessage(Component.translatable("tensuramoreskills.skill.gene_editor.not_full_syringe").withStyle(ChatFormatting.RED), true);
            return InteractionResult.FAIL;
        }

        // The sample is applied before shrink, so the data is read while the stack still holds the
        // item.
        applyInjection(stack, player, target);
        stack.shrink(1);
        player.swing(hand, true);
        player.level().playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.HONEY_DRINK, SoundSource.PLAYERS, 0.9F, 1.2F);
        player.displayClientMessage(Component.translatable("tensuramoreskills.skill.gene_editor.injected", target.getDisplayName()).withStyle(ChatFormatting.GREEN), true);
        return InteractionResult.SUCCESS;
    }

    /**
     * Reads the syringe compound and teaches each listed skill found in the skill registry,
     * skipping ids it does not know, then applies the four amounts. It does not check the state
     * itself; interactLivingEntity calls isFull first.
     */
    public static void applyInjection(ItemStack stack, Player injector, LivingEntity target) {
        CompoundTag data = getSyringe(stack);
        List<ResourceLocation> skills = readSkills(data);
        for (ResourceLocation id : skills) {
            ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
            if (skill != null) SkillHelper.learnSkill(target, skill);
        }
        double ep = data.getDouble(EP);
        double mp = data.getDouble(MP);
        double hp = data.getDouble(HP);
        double shp = data.getDouble(SHP);
        // Mobs get the skills and amounts recorded by GeneEditorMobHandler; every other living
        // target gets the attribute modifiers directly.
        if (target instanceof Mob mob) GeneEditorMobHandler.addInjectedData(mob, skills, ep, mp, hp, shp);
        else applyBaseInjectedAttributes(target, ep, mp, hp, shp);
        // Heals by the injected HP amount but never past the missing health: with max 20, health
        // 15 and HP 10 the heal is min(10, 5) = 5. For non-mobs the max-health modifier is added
        // just above, so the raised cap already counts here.
        if (target.getHealth() < target.getMaxHealth())
            target.heal((float) Math.min(hp, target.getMaxHealth() - target.getHealth()));
    }

    /**
     * Only hp, mp and shp map one to one onto attributes; ep is scaled into max aura, e.g. ep 1000
     * with a multiplier of 0.5 adds 500. The other eight bonuses come straight from the config and
     * do not depend on the sample. Every modifier uses ADD_VALUE, adding a flat amount.
     */
    public static void applyBaseInjectedAttributes(LivingEntity target, double ep, double mp, double hp, double shp) {
        AttributeHelper.addPermanentAttribute(target, Attributes.MAX_HEALTH, HP_ID, hp, AttributeModifier.Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(target, TensuraAttributes.MAX_MAGICULE, MP_ID, mp, AttributeModifier.Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(target, TensuraAttributes.MAX_SPIRITUAL_HEALTH, SHP_ID, shp, AttributeModifier.Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(target, TensuraAttributes.MAX_AURA, AURA_ID, ep * cfg().injectedEpToAuraMultiplier.get(), AttributeModifier.Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(target, Attributes.KNOCKBACK_RESISTANCE, WILL_ID, cfg().injectedKnockbackResistance.get(), AttributeModifier.Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(target, Attributes.MOVEMENT_SPEED, SPEED_ID, cfg().injectedMovementSpeed.get(), AttributeModifier.Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(target, Attributes.ATTACK_DAMAGE, DMG_ID, cfg().injectedAttackDamage.get(), AttributeModifier.Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(target, Attributes.ATTACK_SPEED, ATK_SPEED_ID, cfg().injectedAttackSpeed.get(), AttributeModifier.Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(target, TensuraAttributes.PRESENCE_SENSE, VISION_ID, cfg().injectedPresenceSense.get(), AttributeModifier.Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(target, TensuraAttributes.CHANT_SPEED, CHANT_ID, cfg().injectedChantSpeed.get(), AttributeModifier.Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(target, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, DODGE_ID, cfg().injectedProjectileDodgeChance.get(), AttributeModifier.Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(target, TensuraAttributes.RESISTANCE_DEGRADATION, RESIST_ID, cfg().injectedResistanceDegradation.get(), AttributeModifier.Operation.ADD_VALUE);
    }

    public static boolean isEmpty(ItemStack stack) { return state(stack).equals(EMPTY); }
    public static boolean isSample(ItemStack stack) { return state(stack).equals(SAMPLE); }
    public static boolean isFull(ItemStack stack) { return state(stack).equals(FULL); }

    /**
     * A missing state reads as empty, so a fresh stack with no custom data counts as an empty
     * syringe.
     */
    public static String state(ItemStack stack) {
        CompoundTag tag = getSyringe(stack);
        return tag.contains(STATE) ? tag.getString(STATE) : EMPTY;
    }

    /**
     * Replaces the whole syringe compound, dropping any stored skills and amounts rather than only
     * switching the state.
     */
    public static void writeEmpty(ItemStack stack) {
        CompoundTag tag = new CompoundTag();
        tag.putString(STATE, EMPTY);
        saveSyringe(stack, tag);
    }

    public static void writeSample(ItemStack stack, List<ResourceLocation> skills, double ep, double mp, double hp, double shp) {
        write(stack, SAMPLE, skills, ep, mp, hp, shp);
    }

    public static void writeFull(ItemStack stack, List<ResourceLocation> skills, double ep, double mp, double hp, double shp) {
        write(stack, FULL, skills, ep, mp, hp, shp);
    }

    /**
     * Builds a fresh compound each time, so nothing from an earlier sample carries over. The
     * LinkedHashSet drops duplicate skill ids while keeping first-seen order, and each amount is
     * clamped at zero, e.g. an EP of -5 is stored as 0.
     */
    private static void write(ItemStack stack, String state, List<ResourceLocation> skills, double ep, double mp, double hp, double shp) {
        CompoundTag tag = new CompoundTag();
        tag.putString(STATE, state);
        ListTag list = new ListTag();
        Set<ResourceLocation> unique = new LinkedHashSet<>(skills);
        for (ResourceLocation id : unique) list.add(StringTag.valueOf(id.toString()));
        tag.put(SKILLS, list);
        tag.putDouble(EP, Math.max(0.0D, ep));
        tag.putDouble(MP, Math.max(0.0D, mp));
        tag.putDouble(HP, Math.max(0.0D, hp));
        tag.putDouble(SHP, Math.max(0.0D, shp));
        saveSyringe(stack, tag);
    }

    /**
     * Reads the list as NBT string entries (type 8); an entry that ResourceLocation.parse rejects
     * is skipped, so the result can be shorter than the stored list, and it is empty when the key
     * is missing.
     */
    public static List<ResourceLocation> readSkills(CompoundTag tag) {
        List<ResourceLocation> out = new ArrayList<>();
        ListTag list = tag.getList(SKILLS, 8);
        for (int i = 0; i < list.size(); i++) {
            try { out.add(ResourceLocation.parse(list.getString(i))); } catch (Exception ignored) {}
        }
        return out;
    }

    /**
     * Scans inventory slots in container order and returns the index of the first empty syringe,
     * then checks the offhand and returns 40 for it, or -1 when none is found.
     */
    public static int findEmptySyringeSlot(Player player) {
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.getItem() instanceof GeneticSyringeItem && isEmpty(stack)) return i;
        }
        ItemStack offhand = player.getOffhandItem();
        if (offhand.getItem() instanceof GeneticSyringeItem && isEmpty(offhand)) return 40;
        return -1;
    }

    /**
     * copyTag hands back a copy, so edits to the returned compound reach the stack only through
     * saveSyringe; a missing key yields an empty compound rather than null.
     */
    public static CompoundTag getSyringe(ItemStack stack) {
        CustomData data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        CompoundTag root = data.copyTag();
        return root.getCompound(ROOT);
    }

    /**
     * Copies the existing root first so sibling keys are kept, then sets the component again,
     * because the stored CustomData is not edited in place.
     */
    private static void saveSyringe(ItemStack stack, CompoundTag syringe) {
        CompoundTag root = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        root.put(ROOT, syringe);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        CompoundTag tag = getSyringe(stack);
        String state = state(stack);
        // The state string is appended to a translation key, so each state value needs its own
        // language entry.
        tooltip.add(Component.translatable("tensuramoreskills.item.genetic_syringe.state", Component.translatable("tensuramoreskills.item.genetic_syringe.state." + state)).withStyle(ChatFormatting.AQUA));
        if (!state.equals(EMPTY)) {
            // The skill count is the raw stored list size, taken before any parsing, and the
            // amounts are rounded to whole numbers for display.
            tooltip.add(Component.translatable("tensuramoreskills.item.genetic_syringe.skills", tag.getList(SKILLS, 8).size()).withStyle(ChatFormatting.GRAY));
            tooltip.add(Component.literal("EP: " + Math.round(tag.getDouble(EP))).withStyle(ChatFormatting.DARK_PURPLE));
            tooltip.add(Component.literal("MP: " + Math.round(tag.getDouble(MP))).withStyle(ChatFormatting.BLUE));
            tooltip.add(Component.literal("HP: " + Math.round(tag.getDouble(HP))).withStyle(ChatFormatting.RED));
            tooltip.add(Component.literal("SHP: " + Math.round(tag.getDouble(SHP))).withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        super.appendHoverText(stack, context, tooltip, flag);
    }
}
