/*
 * Implements a unique skill that draws genetic samples from a targeted creature into syringe
 * items, and keeps a per-player gene archive and workshop selection in the player's persistent
 * data. Mode 0 fills a sample syringe with randomly picked learned skills and scaled stat copies
 * of the target, or hands out an empty syringe while crouching; mode 1 opens the editor through
 * GeneEditorProvider. The static methods serve that editor: sample syringes are recorded into the
 * archive, amounts move between archive and workshop, and the workshop is finally written into an
 * empty syringe. Both stores map keys "skill:<id>" or "stat:ep", "stat:mp", "stat:hp", "stat:shp"
 * to double amounts, and each mutator reads the root tag, changes it and stores it back with
 * saveRoot.
 */
package com.github.prinevo.moreskills.ability.skill.unique;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.gene.GeneEditorProvider;
import com.github.prinevo.moreskills.item.GeneticSyringeItem;
import com.github.prinevo.moreskills.registry.TenaddexItems;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.data.TensuraSkillTags;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

import org.jetbrains.annotations.NotNull;

public class GeneEditorSkill extends Skill {
    /**
     * Key of the compound in the player's persistent data that holds this skill's Archive and
     * Workshop subtags.
     */
    private static final String ROOT = "tensuramoreskills:gene_editor";
    private static final String ARCHIVE = "Archive";
    private static final String WORKSHOP = "Workshop";

    public GeneEditorSkill() { super(Skill.SkillType.UNIQUE); }
    private static MoreSkillsConfigs.GeneEditorConfig cfg() { return MoreSkillsConfigs.GRAND.geneEditor; }

    @Override @NotNull
    public ResourceLocation getSkillIcon() { return ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "textures/skill/unique/gene_editor.png"); }

    @Override public double getDefaultAcquiringMagiculeCost() { return cfg().acquirementMagiculeCost.get(); }
    /**
     * Exactly two modes, so nextMode simply toggles between 0 and 1 whichever direction is
     * requested.
     */
    @Override public int getModes(ManasSkillInstance instance) { return 2; }
    @Override public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) { return mode == 0 ? 1 : 0; }
    @Override public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 0 -> "gene_editor.extract_sample";
            case 1 -> "gene_editor.gene_archive";
            default -> super.getModeId(instance, mode);
        };
    }
    /**
     * Mode 0 (extract) and mode 1 (archive) have separate magicule costs; any other mode number
     * falls into the archive cost.
     */
    @Override public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) { return mode == 0 ? cfg().extractMagiculeCost.get() : cfg().archiveMagiculeCost.get(); }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // All of the archive state is server side, so client calls do nothing.
        if (!(entity instanceof ServerPlayer player)) return;
        // Opening the editor sets no cooldown, so it is limited only by energy and any cooldown
        // set elsewhere.
        if (mode == 1) {
            if (instance.onCoolDown(mode) || EnergyHelper.isOutOfEnergy(player, instance, mode)) return;
            GeneEditorProvider.open(player);
            instance.addMasteryPoint(player);
            return;
        }
        // The crouching branch runs before the cooldown and energy checks, and it sets the extract
        // mode's cooldown from its own config value.
        if (player.isCrouching()) {
            giveEmptySyringe(player);
            instance.setCoolDown(cfg().emptySyringeCooldownTicks.get(), mode);
            instance.addMasteryPoint(player);
            return;
        }
        if (instance.onCoolDown(mode) || EnergyHelper.isOutOfEnergy(player, instance, mode)) return;
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(player, cfg().extractRange.get(), false, true);
        // The caster itself and dead entities are rejected along with a missing target.
        if (target == null || !target.isAlive() || target == player) {
            player.displayClientMessage(Component.translatable("tensuramoreskills.skill.gene_editor.no_target").withStyle(ChatFormatting.RED), true);
            return;
        }
        // An empty stack means the target had no eligible skills and no positive stats; that case
        // still costs a shorter failure cooldown but grants no mastery.
        ItemStack syringe = extractSample(player, target, instance.isMastered(player));
        if (syringe.isEmpty()) {
            player.displayClientMessage(Component.translatable("tensuramoreskills.skill.gene_editor.no_valid_genes").withStyle(ChatFormatting.RED), true);
            instance.setCoolDown(cfg().failedExtractCooldownTicks.get(), mode);
            return;
        }
        // If the inventory has no room, the syringe is dropped at the player instead of being
        // lost.
        if (!player.getInventory().add(syringe)) player.drop(syringe, false);
        instance.setCoolDown(cfg().extractCooldownTicks.get(), mode);
        instance.addMasteryPoint(player);
        player.swing(InteractionHand.MAIN_HAND, true);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BOTTLE_FILL, SoundSource.PLAYERS, 0.8F, 1.25F);
        player.displayClientMessage(Component.translatable("tensuramoreskills.skill.gene_editor.extracted", target.getDisplayName()).withStyle(ChatFormatting.GREEN), true);
    }

    /**
     * Builds a sample syringe from the target. Mastery raises the number of skills drawn; each
     * stat is the target's maximum scaled by its config multiplier, e.g. max health 20 with a
     * multiplier of 0.5 stores HP 10. Returns ItemStack.EMPTY when nothing positive would be
     * stored.
     */
    public static ItemStack extractSample(ServerPlayer player, LivingEntity target, boolean mastered) {
        int picks = mastered ? cfg().masteredExtractSkillCount.get() : cfg().normalExtractSkillCount.get();
        List<ResourceLocation> selected = pickRandomSkills(target, picks);
        double ep = EnergyHelper.getMaxEP(target) * cfg().copiedEpMultiplier.get();
        double mp = EnergyHelper.getMaxMagicule(target) * cfg().copiedMpMultiplier.get();
        double hp = target.getMaxHealth() * cfg().copiedHpMultiplier.get();
        double shp = target.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH) * cfg().copiedShpMultiplier.get();
        if (selected.isEmpty() && ep <= 0 && mp <= 0 && hp <= 0 && shp <= 0) return ItemStack.EMPTY;
        ItemStack stack = new ItemStack(TenaddexItems.GENETIC_SYRINGE.get());
        GeneticSyringeItem.writeSample(stack, selected, ep, mp, hp, shp);
        return stack;
    }

    /**
     * Collects the target's learned skills that pass the filters, then draws up to amount of them
     * without replacement using the target's random source.
     */
    private static List<ResourceLocation> pickRandomSkills(LivingEntity target, int amount) {
        List<ResourceLocation> pool = new ArrayList<>();
        for (ManasSkillInstance inst : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
            ManasSkill skill = inst.getSkill();
            // Skills with negative mastery are left out of the pool.
            if (skill == null || inst.getMastery() < 0) continue;
            ResourceLocation id = skill.getRegistryName();
            // Skills tagged NO_PLUNDERING are excluded only when the config flag asks for it.
            if (id == null || (cfg().blockNoPlunderingSkills.get() && inst.is(TensuraSkillTags.NO_PLUNDERING))) continue;
            // Type limits apply only to Tensura skills; other ManasSkill subclasses always pass
            // this step.
            if (skill instanceof Skill tensuraSkill) {
                Skill.SkillType type = tensuraSkill.getType();
                if ((!cfg().allowUltimateSkillCopies.get() && type == Skill.SkillType.ULTIMATE) || (!cfg().allowUniqueSkillCopies.get() && type == Skill.SkillType.UNIQUE)) continue;
            }
            pool.add(id);
        }
        // Sorting first makes the pool order independent of how the skills were stored, so the
        // draw depends only on the random values.
        pool.sort(Comparator.comparing(ResourceLocation::toString));
        List<ResourceLocation> selected = new ArrayList<>();
        // Clamps the request to [0, pool size]; e.g. amount 3 with a pool of 2 draws both, and a
        // negative amount draws none.
        int count = Math.min(Math.max(0, amount), pool.size());
        // Removing each drawn id from the pool keeps the picks distinct.
        for (int i = 0; i < count; i++) selected.add(pool.remove(target.getRandom().nextInt(pool.size())));
        selected.sort(Comparator.comparing(ResourceLocation::toString));
        return selected;
    }

    private static void giveEmptySyringe(ServerPlayer player) {
        ItemStack stack = new ItemStack(TenaddexItems.GENETIC_SYRINGE.get());
        GeneticSyringeItem.writeEmpty(stack);
        if (!player.getInventory().add(stack)) player.drop(stack, false);
        player.displayClientMessage(Component.translatable("tensuramoreskills.skill.gene_editor.created_empty_syringe").withStyle(ChatFormatting.AQUA), true);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.7F, 1.4F);
    }

    /**
     * Moves a sample syringe's contents into the archive and turns the syringe into an empty one.
     * Returns false, leaving the stack untouched, for non-syringes, non-sample syringes or samples
     * with no skills and no positive stats.
     */
    public static boolean recordSampleSyringe(ServerPlayer player, ItemStack stack) {
        if (!(stack.getItem() instanceof GeneticSyringeItem) || !GeneticSyringeItem.isSample(stack)) return false;
        CompoundTag data = GeneticSyringeItem.getSyringe(stack);
        List<ResourceLocation> skills = GeneticSyringeItem.readSkills(data);
        double ep = data.getDouble("EP"), mp = data.getDouble("MP"), hp = data.getDouble("HP"), shp = data.getDouble("SHP");
        if (skills.isEmpty() && ep <= 0 && mp <= 0 && hp <= 0 && shp <= 0) return false;
        storeGenes(player, skills, ep, mp, hp, shp);
        GeneticSyringeItem.writeEmpty(stack);
        player.displayClientMessage(Component.translatable("tensuramoreskills.skill.gene_editor.sample_recorded").withStyle(ChatFormatting.GREEN), true);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.6F, 1.7F);
        return true;
    }

    /**
     * Adds a sample to the archive: each listed skill adds 1 to its "skill:" key, so a skill
     * listed twice adds 2, and only positive stats are added.
     */
    public static void storeGenes(ServerPlayer player, List<ResourceLocation> skills, double ep, double mp, double hp, double shp) {
        CompoundTag root = getRoot(player), archive = root.getCompound(ARCHIVE);
        for (ResourceLocation skill : skills) addArchiveAmount(archive, "skill:" + skill, 1);
        if (ep > 0) addArchiveAmount(archive, "stat:ep", ep);
        if (mp > 0) addArchiveAmount(archive, "stat:mp", mp);
        if (hp > 0) addArchiveAmount(archive, "stat:hp", hp);
        if (shp > 0) addArchiveAmount(archive, "stat:shp", shp);
        root.put(ARCHIVE, archive);
        // getCompound hands back a fresh empty tag when the key is missing, so without writing the
        // root back a first archive would be lost.
        saveRoot(player, root);
    }

    private static void addArchiveAmount(CompoundTag archive, String key, double amount) {
        // A missing key reads as 0, so this both creates and increments entries.
        archive.putDouble(key, archive.getDouble(key) + amount);
    }

    /**
     * Fills three parallel lists (key, archived amount, amount in workshop) that stay
     * index-aligned. Archive keys with a positive amount come first in sorted order; workshop keys
     * whose archive amount is fully taken are appended afterwards with count "0".
     */
    public static void fillStorageLists(ServerPlayer player, List<String> keys, List<String> counts, List<String> selectedAmounts) {
        CompoundTag root = getRoot(player), archive = root.getCompound(ARCHIVE);
        Set<String> sorted = new LinkedHashSet<>(archive.getAllKeys().stream().sorted().toList());
        CompoundTag workshop = root.getCompound(WORKSHOP);
        for (String key : sorted) {
            double value = archive.getDouble(key);
            if (value <= 0) continue;
            keys.add(key); counts.add(Double.toString(value)); selectedAmounts.add(Double.toString(workshop.getDouble(key)));
        }
        for (String key : workshop.getAllKeys().stream().sorted().toList()) {
            if (!keys.contains(key) && workshop.getDouble(key) > 0) {
                keys.add(key); counts.add("0"); selectedAmounts.add(Double.toString(workshop.getDouble(key)));
            }
        }
    }

    /**
     * Moves an amount of one key from archive to workshop. Skills move one unit per call; stats
     * move floor(requested), at least 1 and at most what is archived. E.g. 2.5 archived and a
     * request of 0.4 moves 1 and leaves 1.5, while a request of 10 moves all 2.5 and removes the
     * archive key.
     */
    public static boolean addWorkshopKey(ServerPlayer player, String key, double requested) {
        if (key == null || key.isEmpty() || requested <= 0 || !Double.isFinite(requested)) return false;
        CompoundTag root = getRoot(player), archive = root.getCompound(ARCHIVE), workshop = root.getCompound(WORKSHOP);
        double available = archive.getDouble(key);
        if (available <= 0) return false;
        double add = key.startsWith("skill:") ? 1 : requested;
        // a very large request on a stat moves the whole stored amount
        if (!key.startsWith("skill:") && requested >= 1_073_741_823.5) add = available;
        add = Math.min(available, Math.max(1, Math.floor(add)));
        if (add <= 0) return false;
        double left = available - add;
        // Keys reaching zero are removed so fillStorageLists and the snapshot do not show empty
        // entries.
        if (left <= 0) archive.remove(key); else archive.putDouble(key, left);
        workshop.putDouble(key, workshop.getDouble(key) + add);
        root.put(ARCHIVE, archive); root.put(WORKSHOP, workshop); saveRoot(player, root);
        return true;
    }

    /**
     * Mirror of addWorkshopKey: returns up to the requested amount from the workshop to the
     * archive, with the same one-per-call rule for skills and the same flooring and clamping for
     * stats.
     */
    public static boolean removeWorkshopKey(ServerPlayer player, String key, double requested) {
        if (key == null || key.isEmpty() || requested <= 0 || !Double.isFinite(requested)) return false;
        CompoundTag root = getRoot(player), archive = root.getCompound(ARCHIVE), workshop = root.getCompound(WORKSHOP);
        double current = workshop.getDouble(key);
        if (current <= 0) return false;
        double remove = key.startsWith("skill:") ? 1 : requested;
        // a very large request on a stat moves the whole selected amount
        if (!key.startsWith("skill:") && requested >= 1_073_741_823.5) remove = current;
        remove = Math.min(current, Math.max(1, Math.floor(remove)));
        if (remove <= 0) return false;
        addArchiveAmount(archive, key, remove);
        double left = current - remove;
        if (left <= 0) workshop.remove(key); else workshop.putDouble(key, left);
        root.put(ARCHIVE, archive); root.put(WORKSHOP, workshop); saveRoot(player, root);
        return true;
    }

    /**
     * Returns every positive workshop amount to the archive and then drops the whole Workshop
     * subtag.
     */
    public static void clearWorkshop(ServerPlayer player) {
        CompoundTag root = getRoot(player), archive = root.getCompound(ARCHIVE), workshop = root.getCompound(WORKSHOP);
        for (String key : new ArrayList<>(workshop.getAllKeys())) {
            double amount = workshop.getDouble(key);
            if (amount > 0) addArchiveAmount(archive, key, amount);
        }
        root.put(ARCHIVE, archive); root.remove(WORKSHOP); saveRoot(player, root);
    }

    /**
     * Writes the whole workshop selection into the given syringe and clears the workshop. A sample
     * syringe is first recorded into the archive and emptied, so it can be reused; that recording
     * stays even if the method then returns false because the workshop is empty or holds nothing
     * positive.
     */
    public static boolean writeWorkshopToSyringe(ServerPlayer player, ItemStack syringe) {
        if (!(syringe.getItem() instanceof GeneticSyringeItem)) {
            player.displayClientMessage(Component.translatable("tensuramoreskills.skill.gene_editor.no_empty_syringe").withStyle(ChatFormatting.RED), true);
            return false;
        }
        recordSampleSyringe(player, syringe);
        if (!GeneticSyringeItem.isEmpty(syringe)) {
            player.displayClientMessage(Component.translatable("tensuramoreskills.skill.gene_editor.no_empty_syringe").withStyle(ChatFormatting.RED), true);
            return false;
        }
        CompoundTag root = getRoot(player), workshop = root.getCompound(WORKSHOP);
        if (workshop.isEmpty()) return false;
        List<ResourceLocation> skills = new ArrayList<>(); double ep = 0, mp = 0, hp = 0, shp = 0;
        for (String key : new ArrayList<>(workshop.getAllKeys())) {
            double amount = workshop.getDouble(key);
            if (amount <= 0) continue;
            if (key.startsWith("skill:")) {
                ResourceLocation id = ResourceLocation.parse(key.substring("skill:".length()));
                // A skill key's amount becomes that many copies of the id in the list, capped at
                // Integer.MAX_VALUE.
                int count = (int) Math.min(Integer.MAX_VALUE, Math.floor(amount));
                for (int i = 0; i < count; i++) skills.add(id);
            } else if (key.equals("stat:ep")) ep += amount;
            else if (key.equals("stat:mp")) mp += amount;
            else if (key.equals("stat:hp")) hp += amount;
            else if (key.equals("stat:shp")) shp += amount;
        }
        if (skills.isEmpty() && ep <= 0 && mp <= 0 && hp <= 0 && shp <= 0) return false;
        GeneticSyringeItem.writeFull(syringe, skills, ep, mp, hp, shp);
        root.remove(WORKSHOP); saveRoot(player, root);
        player.displayClientMessage(Component.translatable("tensuramoreskills.skill.gene_editor.syringe_written").withStyle(ChatFormatting.GREEN), true);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BREWING_STAND_BREW, SoundSource.PLAYERS, 0.8F, 1.3F);
        return true;
    }

    public static double getWorkshopAmount(ServerPlayer player, String key) {
        return getRoot(player).getCompound(WORKSHOP).getDouble(key);
    }

    public static List<String> getWorkshopKeys(ServerPlayer player) {
        return getRoot(player).getCompound(WORKSHOP).getAllKeys().stream().sorted().toList();
    }

    /**
     * Turns a storage key into UI text: a registered skill's name, the raw id if the skill is
     * unknown or unnamed, the short stat label for stat keys, or the key itself otherwise.
     */
    public static String getDisplayName(String key) {
        if (key.startsWith("skill:")) {
            ResourceLocation id = ResourceLocation.parse(key.substring("skill:".length()));
            ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
            return skill == null || skill.getName() == null ? id.toString() : skill.getName().getString();
        }
        return switch (key) { case "stat:ep" -> "EP"; case "stat:mp" -> "MP"; case "stat:hp" -> "HP"; case "stat:shp" -> "SHP"; default -> key; };
    }

    /**
     * Skills show as whole counts. Stats use the largest suffix they reach with two decimals in
     * the default locale, e.g. 1,234,567 gives "1.23M"; below 1000 the value is floored, so 999.9
     * gives "999", and negatives show as 0.
     */
    public static String formatAmount(String key, double amount) {
        if (key.startsWith("skill:")) return String.valueOf(Math.max(0, (int) Math.floor(amount)));
        if (amount >= 1_000_000_000_000D) return String.format("%.2fT", amount / 1_000_000_000_000D);
        if (amount >= 1_000_000_000D) return String.format("%.2fB", amount / 1_000_000_000D);
        if (amount >= 1_000_000D) return String.format("%.2fM", amount / 1_000_000D);
        if (amount >= 1_000D) return String.format("%.2fK", amount / 1_000D);
        return String.valueOf(Math.max(0L, (long) Math.floor(amount)));
    }

    /**
     * Writes the storage lists as a VarInt count followed by key, count and selected-amount
     * strings, then the workshop as a VarInt count followed by key and amount pairs. The reader
     * has to consume fields in exactly this order.
     */
    public static void writeStorageSnapshot(ServerPlayer player, RegistryFriendlyByteBuf buf) {
        List<String> keys = new ArrayList<>(), counts = new ArrayList<>(), selectedAmounts = new ArrayList<>();
        fillStorageLists(player, keys, counts, selectedAmounts);
        buf.writeVarInt(keys.size());
        for (int i = 0; i < keys.size(); i++) { buf.writeUtf(keys.get(i)); buf.writeUtf(counts.get(i)); buf.writeUtf(selectedAmounts.get(i)); }
        List<String> ws = getWorkshopKeys(player);
        buf.writeVarInt(ws.size());
        for (String key : ws) { buf.writeUtf(key); buf.writeUtf(Double.toString(getWorkshopAmount(player, key))); }
    }

    /**
     * Returns the stored compound or a new unattached empty one, which is why every change goes
     * through saveRoot.
     */
    private static CompoundTag getRoot(Player player) {
        return player.getPersistentData().getCompound(ROOT);
    }
    private static void saveRoot(Player player, CompoundTag root) {
        player.getPersistentData().put(ROOT, root);
    }
}
