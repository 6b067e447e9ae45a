/*
 * Makes a unique skill that learns from combat: while toggled, it logs the damage kinds and
 * harmful effects its holder meets, and it may copy a skill from an attacker's active preset as an
 * "echo" sub-skill. It then lets the player forge created moves and melee infusions from the
 * selected records. Modes 0–2 open the library, forge and loadout menus, echo modes come next, and
 * equipped created moves come after those, so the mode count changes with both lists. Each combat
 * hook passes the event to slotted echoes before recording anything. The records, indices and
 * forged data all live in the skill instance's NBT tag. Each new record or creation permanently
 * lowers the holder's max-magicule base value.
 */
package com.github.prinevo.moreskills.ability.skill.unique;

import com.github.prinevo.moreskills.menu.VoidArchiveForgeMenu;
import com.github.prinevo.moreskills.menu.VoidArchiveLibraryMenu;
import com.github.prinevo.moreskills.menu.VoidArchiveLoadoutMenu;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.EntityEvents;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.subclass.ISubAbilityModeHolder;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.data.TensuraSkillTags;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.ability.IAbility;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileDeflection;
import net.minecraft.world.phys.EntityHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Also acts as a sub-ability holder: archived echoes are sub-instances whose slots are read
 * through ISubAbilityModeHolder.getSubSlots. Every method indexes into the same mode layout that
 * getModes builds.
 */
public class VoidArchiveSkill extends Skill implements ISubAbilityModeHolder {
    /**
     * Magicule cost to acquire the skill, returned by getDefaultAcquiringMagiculeCost.
     */
    private static final double OBTAIN_COST = 135000.0D;
    private static final int MAX_MASTERY = 2000;

    /**
     * The three fixed menu modes. Anything at or above SUB_MODE_OFFSET is an echo or an equipped
     * created move.
     */
    public static final int MODE_LIBRARY = 0;
    public static final int MODE_FORGE = 1;
    public static final int MODE_LOADOUT = 2;
    /**
     * First mode index for echoes. With 2 echoes and 3 equipped moves, modes 3–4 are echoes and
     * modes 5–7 are created moves.
     */
    private static final int SUB_MODE_OFFSET = 3;

    /**
     * Per-list caps, chosen by isMastered(entity) when an entry is added. Damage and effect lists
     * drop their oldest entries (index 0) past the cap. Echoes prune their first slot before a new
     * copy is tried.
     */
    private static final int MAX_DAMAGE_RECORDS_NORMAL = 10;
    private static final int MAX_DAMAGE_RECORDS_MASTERED = 16;
    private static final int MAX_EFFECT_RECORDS_NORMAL = 8;
    private static final int MAX_EFFECT_RECORDS_MASTERED = 12;
    private static final int MAX_ECHOES_NORMAL = 3;
    private static final int MAX_ECHOES_MASTERED = 6;
    private static final int MAX_CREATED_MOVES_NORMAL = 16;
    private static final int MAX_CREATED_MOVES_MASTERED = 24;
    private static final int MAX_EQUIPPED_MOVES_NORMAL = 5;
    private static final int MAX_EQUIPPED_MOVES_MASTERED = 8;
    private static final int MAX_MELEE_INFUSIONS_NORMAL = 6;
    private static final int MAX_MELEE_INFUSIONS_MASTERED = 10;

    /**
     * Cooldowns passed to setCoolDown. The echo cooldown is put on mode 0, which is the mode every
     * archive attempt checks. The forge cooldown goes on mode 1, and the move cooldown goes on the
     * mode used to cast.
     */
    private static final int ECHO_COPY_COOLDOWN = 100;
    private static final int FORGE_MENU_COOLDOWN = 6;
    private static final int MOVE_USE_COOLDOWN = 80;

    /**
     * Chance handed to learnSubSkill for each echo copy, picked by mastery.
     */
    private static final double ECHO_COPY_CHANCE = 0.24D;
    private static final double ECHO_COPY_CHANCE_MASTERED = 0.42D;
    /**
     * Turns an echo's acquiring cost into mastery points. A cost of 135000 gives 54 points, and
     * anything below 2500 still gives 1.
     */
    private static final double ECHO_MASTERY_DIVISOR = 2500.0D;

    /**
     * Fractions of magicule taken per action. Damage, effect, created-move and melee factors
     * multiply the holder's max magicule (100000 × 0.010 = 1000 per damage record). The echo
     * factor multiplies the copied skill's acquiring cost instead.
     */
    private static final double MAX_MAGICULE_TAX_FACTOR_DAMAGE = 0.010D;
    private static final double MAX_MAGICULE_TAX_FACTOR_EFFECT = 0.0085D;
    private static final double MAX_MAGICULE_TAX_FACTOR_ECHO = 0.025D;
    private static final double MAX_MAGICULE_TAX_FACTOR_CREATED_MOVE = 0.020D;
    private static final double MAX_MAGICULE_TAX_FACTOR_MELEE = 0.015D;

    /**
     * Caps applied when effects are recorded and again when forged. A 1200-tick duration is stored
     * as 600, and amplifier 7 as 5.
     */
    private static final int EFFECT_DURATION_CAP = 600;
    private static final int EFFECT_AMPLIFIER_CAP = 5;

    /**
     * NBT keys in the instance tag: two record lists and the selected index into each.
     */
    private static final String TAG_DAMAGE_RECORDS = "DamageRecords";
    private static final String TAG_EFFECT_RECORDS = "EffectRecords";
    private static final String TAG_ACTIVE_DAMAGE = "ActiveDamageIndex";
    private static final String TAG_ACTIVE_EFFECT = "ActiveEffectIndex";

    /**
     * Registry id under the tensuramoreskills namespace.
     */
    public static final ResourceLocation SKILL_ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "void_archive");

    public VoidArchiveSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return OBTAIN_COST;
    }

    @Override
    public int getMaxMastery() {
        return MAX_MASTERY;
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "textures/skill/unique/void_archive.png");
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public int getSubModeOffset(ManasSkillInstance instance) {
        return SUB_MODE_OFFSET;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        // Three fixed menu modes, then one mode per archived echo, then one per equipped created move.
        int echoCount = ISubAbilityModeHolder.getSubSlots(instance).size();
        int createdCount = getEquippedMoves(instance).size();
        return SUB_MODE_OFFSET + echoCount + createdCount;
    }

    /**
     * Pins a mode into [0, getModes−1] so stale or out-of-range mode numbers still land on a real
     * mode. With 5 modes, -2 becomes 0 and 9 becomes 4.
     */
    private int clampMode(ManasSkillInstance instance, int mode) {
        int maxModes = Math.max(1, getModes(instance));
        if (mode < 0) return 0;
        if (mode >= maxModes) return maxModes - 1;
        return mode;
    }

    /**
     * Cycles with wrap-around. With 5 modes, going forward from 4 gives 0, and going in reverse
     * from 0 gives 4.
     */
    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        int maxModes = Math.max(1, this.getModes(instance));
        int safeMode = clampMode(instance, mode);
        return reverse ? (safeMode == 0 ? maxModes - 1 : safeMode - 1) : (safeMode == maxModes - 1 ? 0 : safeMode + 1);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        int safeMode = clampMode(instance, mode);
        if (safeMode == MODE_LIBRARY) return "void_archive.library";
        if (safeMode == MODE_FORGE) return "void_archive.forge";
        if (safeMode == MODE_LOADOUT) return "void_archive.loadout";

        // The echo range is checked before the created-move range, because created moves are
        // numbered after all echoes.
        List<AbilitySlot> subSlots = ISubAbilityModeHolder.getSubSlots(instance);
        int echoIndex = safeMode - SUB_MODE_OFFSET;
        if (echoIndex >= 0 && echoIndex < subSlots.size()) {
            return "void_archive.echo";
        }

        int createdIndex = echoIndex - subSlots.size();
        if (createdIndex >= 0 && createdIndex < getEquippedMoves(instance).size()) {
            return "void_archive.created_move";
        }
        return super.getModeId(instance, safeMode);
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        int safeMode = clampMode(instance, mode);
        if (safeMode == MODE_LIBRARY) {
            return Component.translatable("tensuramoreskills.skill.mode.void_archive.library").withStyle(ChatFormatting.DARK_PURPLE);
        }
        if (safeMode == MODE_FORGE) {
            return Component.translatable("tensuramoreskills.skill.mode.void_archive.forge").withStyle(ChatFormatting.AQUA);
        }
        if (safeMode == MODE_LOADOUT) {
            return Component.translatable("tensuramoreskills.skill.mode.void_archive.loadout").withStyle(ChatFormatting.GOLD);
        }

        List<AbilitySlot> subSlots = ISubAbilityModeHolder.getSubSlots(instance);
        int echoIndex = safeMode - this.getSubModeOffset(instance);
        if (echoIndex >= 0 && echoIndex < subSlots.size()) {
            AbilitySlot slot = subSlots.get(echoIndex);
            ManasSkill skill = slot.getSkill();
            if (skill instanceof TensuraSkill tensuraSkill) {
                // Sub-instances are keyed by the skill object. A missing sub-instance falls back
                // to the skill name, or to a grey placeholder when the slot has no skill.
                ManasSkillInstance subInstance = instance.getSubInstances().get(skill);
                if (subInstance != null) {
                    return Objects.equals(tensuraSkill.getModeId(subInstance, slot.getMode()), "default")
                            ? skill.getName()
                            : tensuraSkill.getModeName(subInstance, slot.getMode());
                }
                return skill == null ? Component.translatable("tensuramoreskills.skill.mode.void_archive.echo").withStyle(ChatFormatting.GRAY) : skill.getName();
            }
            return skill == null ? Component.translatable("tensuramoreskills.skill.mode.void_archive.echo").withStyle(ChatFormatting.GRAY) : skill.getName();
        }

        // Created-move index = echo index − echo count. With 2 echoes, mode 6 gives 6−3−2 = 1, the
        // second equipped move.
        int createdIndex = echoIndex - subSlots.size();
        List<VoidArchiveForgeData.CreatedMove> equipped = getEquippedMoves(instance);
        if (createdIndex >= 0 && createdIndex < equipped.size()) {
            return Component.literal(equipped.get(createdIndex).name()).withStyle(ChatFormatting.LIGHT_PURPLE);
        }
        return super.getModeName(instance, safeMode);
    }

    @Override
    public boolean shouldShowCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) {
        int safeMode = clampMode(instance, mode);
        return safeMode < SUB_MODE_OFFSET ? instance.onCoolDown(safeMode) : super.shouldShowCoolDown(instance, entity, safeMode);
    }

    @Override
    public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int mode) {
        int safeMode = clampMode(instance, mode);
        if (safeMode < SUB_MODE_OFFSET) return false;
        List<AbilitySlot> subSlots = ISubAbilityModeHolder.getSubSlots(instance);
        int echoIndex = safeMode - this.getSubModeOffset(instance);
        if (echoIndex < 0 || echoIndex >= subSlots.size()) return false;

        AbilitySlot slot = subSlots.get(echoIndex);
        ManasSkillInstance subInstance = instance.getSubInstances().get(slot.getSkill());
        return subInstance != null && subInstance.canScroll(entity, slot.getMode());
    }

    @Override
    public boolean canIgnoreCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) {
        int safeMode = clampMode(instance, mode);
        if (safeMode < SUB_MODE_OFFSET) return true;
        List<AbilitySlot> subSlots = ISubAbilityModeHolder.getSubSlots(instance);
        int echoIndex = safeMode - this.getSubModeOffset(instance);
        if (echoIndex < 0 || echoIndex >= subSlots.size()) return false;
        AbilitySlot slot = subSlots.get(echoIndex);
        ManasSkillInstance subInstance = instance.getSubInstances().get(slot.getSkill());
        return subInstance != null && subInstance.canIgnoreCoolDown(entity, slot.getMode());
    }

    /**
     * Does the work for a key press, and only on the server for a ServerPlayer. It opens a menu,
     * casts the active or an equipped move, or passes the press to an echo, depending on which
     * part of the mode layout the mode falls in.
     */
    private void activateMode(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        int safeMode = clampMode(instance, mode);
        if (!(entity instanceof ServerPlayer sp)) return;

        if (safeMode == MODE_LIBRARY) {
            // The library has no cooldown. The extra-data writer sends the menu's initial state to
            // the client together with the open request.
            sp.openMenu(new SimpleMenuProvider(
                    (containerId, inv, player) -> VoidArchiveLibraryMenu.server(containerId, inv, sp),
                    Component.translatable("menu.tensuramoreskills.void_archive_library")),
                    buf -> VoidArchiveLibraryMenu.writeExtraData(sp, buf));
            return;
        }

        if (safeMode == MODE_FORGE) {
            // The forge cooldown is set only after the menu opens, so a short delay blocks
            // reopening it at once.
            if (instance.onCoolDown(MODE_FORGE)) {
                sp.displayClientMessage(Component.literal("[VoidArchive] Forge is on cooldown").withStyle(ChatFormatting.RED), true);
                return;
            }
            sp.openMenu(new SimpleMenuProvider(
                    (containerId, inv, player) -> VoidArchiveForgeMenu.server(containerId, inv, sp),
                    Component.translatable("menu.tensuramoreskills.void_archive_forge")),
                    buf -> VoidArchiveForgeMenu.writeExtraData(sp, buf));
            instance.setCoolDown(FORGE_MENU_COOLDOWN, MODE_FORGE);
            instance.markDirty();
            return;
        }

        if (safeMode == MODE_LOADOUT) {
            // Sneaking in loadout mode casts the active forged move instead of opening the menu.
            // This cast uses the loadout mode's own cooldown, which is separate from the per-mode
            // cooldowns of equipped moves.
            if (entity.isShiftKeyDown()) {
                if (!(entity.level() instanceof ServerLevel serverLevel)) return;
                if (instance.onCoolDown(MODE_LOADOUT)) {
                    sp.displayClientMessage(Component.literal("[VoidArchive] Loadout move on cooldown").withStyle(ChatFormatting.RED), true);
                    return;
                }
                VoidArchiveForgeData.CreatedMove move = getActiveCreatedMove(instance);
                if (move == null) {
                    sp.displayClientMessage(Component.literal("[VoidArchive] No active forged move selected").withStyle(ChatFormatting.RED), true);
                    return;
                }
                // Base power grows by 1 per 120 mastery: 12 at mastery 0 and 17 at mastery 600.
                // Cooldown, mastery and the dirty flag are set only when executeMove reports
                // success.
                float basePower = 12.0F + (float) (instance.getMastery() / 120.0D);
                boolean worked = VoidArchiveForgeData.executeMove(serverLevel, entity, instance, move, basePower);
                if (worked) {
                    instance.setCoolDown(MOVE_USE_COOLDOWN, MODE_LOADOUT);
                    instance.addMasteryPoint(entity, 2.0D);
                    instance.markDirty();
                    sp.displayClientMessage(Component.literal("[VoidArchive] Cast " + move.name()).withStyle(ChatFormatting.GREEN), true);
                } else {
                    sp.displayClientMessage(Component.literal("[VoidArchive] Move failed").withStyle(ChatFormatting.RED), true);
                }
                return;
            }

            sp.openMenu(new SimpleMenuProvider(
                    (containerId, inv, player) -> VoidArchiveLoadoutMenu.server(containerId, inv, sp),
                    Component.translatable("menu.tensuramoreskills.void_archive_loadout")),
                    buf -> VoidArchiveLoadoutMenu.writeExtraData(sp, buf));
            return;
        }

        // Echo modes: the press goes to the copied skill's sub-instance under the archived mode.
        List<AbilitySlot> subSlots = ISubAbilityModeHolder.getSubSlots(instance);
        int echoIndex = safeMode - SUB_MODE_OFFSET;
        if (echoIndex >= 0 && echoIndex < subSlots.size()) {
            AbilitySlot slot = subSlots.get(echoIndex);
            ManasSkill skill = slot.getSkill();
            if (skill == null) {
                sp.displayClientMessage(Component.literal("[VoidArchive] Echo skill missing").withStyle(ChatFormatting.RED), true);
                return;
            }
            ManasSkillInstance subInstance = instance.getSubInstances().get(skill);
            if (subInstance != null) {
                subInstance.onPressed(entity, keyNumber, slot.getMode());
                // Moves the sub-instance's cooldown onto this skill's echo mode and clears it on
                // the sub-instance, so cooldowns are tracked per echo mode here. The max keeps a
                // longer existing cooldown from being cut short.
                instance.setCoolDown(Math.max(subInstance.getCoolDown(slot.getMode()), instance.getCoolDown(safeMode)), safeMode);
                subInstance.setCoolDown(0, slot.getMode());
                instance.markDirty();
            } else {
                sp.displayClientMessage(Component.literal("[VoidArchive] Echo instance missing").withStyle(ChatFormatting.RED), true);
            }
            return;
        }

        // Equipped created moves each keep their own cooldown under their mode number, so casting
        // one does not block the others.
        int createdIndex = echoIndex - subSlots.size();
        List<VoidArchiveForgeData.CreatedMove> equipped = getEquippedMoves(instance);
        if (createdIndex >= 0 && createdIndex < equipped.size()) {
            if (!(entity.level() instanceof ServerLevel serverLevel)) return;
            if (instance.onCoolDown(safeMode)) {
                sp.displayClientMessage(Component.literal("[VoidArchive] Created move on cooldown").withStyle(ChatFormatting.RED), true);
                return;
            }
            VoidArchiveForgeData.CreatedMove move = equipped.get(createdIndex);
            float basePower = 12.0F + (float) (instance.getMastery() / 120.0D);
            boolean worked = VoidArchiveForgeData.executeMove(serverLevel, entity, instance, move, basePower);
            if (worked) {
                instance.setCoolDown(MOVE_USE_COOLDOWN, safeMode);
                instance.addMasteryPoint(entity, 2.0D);
                instance.markDirty();
                sp.displayClientMessage(Component.literal("[VoidArchive] Cast " + move.name()).withStyle(ChatFormatting.LIGHT_PURPLE), true);
            } else {
                sp.displayClientMessage(Component.literal("[VoidArchive] Equipped move failed").withStyle(ChatFormatting.RED), true);
            }
            return;
        }

        // Only reached when the clamped mode falls outside every range.
        sp.displayClientMessage(Component.literal("[VoidArchive] Nothing mapped to this mode").withStyle(ChatFormatting.RED), true);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        int safeMode = clampMode(instance, mode);
        this.activateMode(instance, entity, keyNumber, safeMode);
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTime, int keyNumber, int mode) {
        int safeMode = clampMode(instance, mode);
        if (safeMode < SUB_MODE_OFFSET) return;
        List<AbilitySlot> subSlots = ISubAbilityModeHolder.getSubSlots(instance);
        int echoIndex = safeMode - this.getSubModeOffset(instance);
        if (echoIndex < 0 || echoIndex >= subSlots.size()) return;
        AbilitySlot slot = subSlots.get(echoIndex);
        ManasSkillInstance subInstance = instance.getSubInstances().get(slot.getSkill());
        if (subInstance != null) {
            subInstance.onRelease(entity, heldTime, keyNumber, slot.getMode());
            subInstance.removeAttributeModifiers(entity, slot.getMode());
            instance.setCoolDown(Math.max(subInstance.getCoolDown(slot.getMode()), instance.getCoolDown(safeMode)), safeMode);
            subInstance.setCoolDown(0, slot.getMode());
            instance.markDirty();
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int ticksHeld, int mode) {
        int safeMode = clampMode(instance, mode);
        if (safeMode < SUB_MODE_OFFSET) return false;
        List<AbilitySlot> subSlots = ISubAbilityModeHolder.getSubSlots(instance);
        int echoIndex = safeMode - this.getSubModeOffset(instance);
        if (echoIndex < 0 || echoIndex >= subSlots.size()) return false;
        AbilitySlot slot = subSlots.get(echoIndex);
        ManasSkillInstance subInstance = instance.getSubInstances().get(slot.getSkill());
        return subInstance != null && subInstance.onHeld(entity, ticksHeld, slot.getMode());
    }

    @Override
    public void onScroll(ManasSkillInstance instance, LivingEntity entity, double delta, int mode) {
        int safeMode = clampMode(instance, mode);
        if (safeMode < SUB_MODE_OFFSET) return;
        List<AbilitySlot> subSlots = ISubAbilityModeHolder.getSubSlots(instance);
        int echoIndex = safeMode - this.getSubModeOffset(instance);
        if (echoIndex < 0 || echoIndex >= subSlots.size()) return;
        AbilitySlot slot = subSlots.get(echoIndex);
        ManasSkillInstance subInstance = instance.getSubInstances().get(slot.getSkill());
        if (subInstance != null) {
            subInstance.onScroll(entity, delta, slot.getMode());
        }
    }

    @Override
    public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity entity, DamageSource source, float amount) {
        this.forwardBeingDamaged(instance, entity, source, amount);
        if (!instance.isToggled() || !this.isInSlot(entity, instance, 0) || source.getEntity() == entity || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return true;
        }
        this.recordDamageProfile(instance, entity, source);
        // Only a living attacker that is not an invulnerable player and not tagged
        // NO_SKILL_PLUNDER can be copied. The mode 0 cooldown that archiveEcho sets after a
        // success spaces out later copies.
        if (source.getEntity() instanceof LivingEntity attacker
                && !(attacker instanceof Player creative && creative.getAbilities().invulnerable)
                && !attacker.getType().is(TensuraEntityTags.NO_SKILL_PLUNDER)
                && !instance.onCoolDown(0)) {
            ArchiveCandidate candidate = this.findArchiveCandidate(attacker);
            if (candidate != null) {
                this.archiveEcho(instance, entity, candidate.skill(), candidate.mode(), this.getEchoCopyChance(instance, entity));
            }
        }
        return true;
    }

    @Override
    public boolean onEffectAdded(ManasSkillInstance instance, LivingEntity entity, @Nullable Entity source, Changeable<MobEffectInstance> effectInstance) {
        this.forwardEffectAdded(instance, entity, source, effectInstance);
        if (!instance.isToggled() || !this.isInSlot(entity, instance, 0) || source == null || source == entity) {
            return true;
        }

        MobEffectInstance current = effectInstance.get();
        if (current == null) return true;
        if (!instance.isMastered(entity) && current.getEffect().value().isBeneficial()) {
            return true;
        }

        this.recordEffectProfile(instance, entity, current);

        if (source instanceof LivingEntity attacker
                && !(attacker instanceof Player creative && creative.getAbilities().invulnerable)
                && !attacker.getType().is(TensuraEntityTags.NO_SKILL_PLUNDER)
                && !instance.onCoolDown(0)) {
            ArchiveCandidate candidate = this.findArchiveCandidate(attacker);
            if (candidate != null) {
                this.archiveEcho(instance, entity, candidate.skill(), candidate.mode(), this.getEchoCopyChance(instance, entity));
            }
        }
        return true;
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        boolean shouldContinue = this.forwardDamageEntity(instance, entity, target, source, amount);
        if (!shouldContinue) return false;

        if (instance.isToggled() && this.isInSlot(entity, instance, 0)) {
            this.recordDamageProfile(instance, entity, source);
        }

        if (!(entity.level() instanceof ServerLevel serverLevel)) {
            return true;
        }

        VoidArchiveForgeData.MeleeInfusion infusion = getActiveMeleeInfusion(instance);
        if (infusion != null) {
            VoidArchiveForgeData.applyMeleeInfusionHit(serverLevel, entity, target, infusion, amount.get());
        }
        return true;
    }

    @Override
    public boolean onTouchEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        boolean shouldContinue = this.forwardTouchEntity(instance, entity, target, source, amount);
        if (!shouldContinue) return false;

        if (instance.isToggled() && this.isInSlot(entity, instance, 0)) {
            this.recordDamageProfile(instance, entity, source);
        }
        return true;
    }

    @Override
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        boolean shouldContinue = this.forwardTakenDamage(instance, entity, source, amount);
        if (!shouldContinue) return false;

        if (instance.isToggled() && this.isInSlot(entity, instance, 0) && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            this.recordDamageProfile(instance, entity, source);
        }
        return true;
    }

    @Override
    public void onProjectileHit(ManasSkillInstance instance, LivingEntity entity, EntityHitResult hitResult, Projectile projectile, Changeable<ProjectileDeflection> deflection, Changeable<EntityEvents.ProjectileHitResult> hitResultChange) {
        List<AbilitySlot> subSlots = ISubAbilityModeHolder.getSubSlots(instance);
        Map<ManasSkill, ManasSkillInstance> subInstances = instance.getSubInstances();

        for (int i = 0; i < subSlots.size(); ++i) {
            AbilitySlot slot = subSlots.get(i);
            if (slot.getSkill() != null && this.isInSlot(entity, instance, i + this.getSubModeOffset(instance))) {
                ManasSkillInstance subInstance = subInstances.get(slot.getSkill());
                if (subInstance != null) {
                    subInstance.onProjectileHit(entity, hitResult, projectile, deflection, hitResultChange);
                }
            }
        }

        if (!instance.isToggled() || !this.isInSlot(entity, instance, 0)) return;
        if (!(hitResult.getEntity() instanceof LivingEntity target)) return;

        DamageSource source = projectile.damageSources().mobProjectile(projectile, entity);
        this.recordDamageProfile(instance, entity, source);
        // Records only the first of the target's active effects, in the order the effect
        // collection iterates.
        if (!target.getActiveEffects().isEmpty()) {
            MobEffectInstance first = target.getActiveEffects().iterator().next();
            this.recordEffectProfile(instance, entity, first);
        }
    }

    public boolean createMoveFromSelection(ManasSkillInstance instance, LivingEntity entity, String name, VoidArchiveForgeData.MoveShape shape, VoidArchiveForgeData.MoveParticleStyle particleStyle, @Nullable ResourceLocation customParticleId, String secondaryDamage, int range, float radius,
                                           float power, float speed, int burstCount, float barrierBypass, float resistanceBypass, float magiculeSteal, int selfBuffDuration, boolean multiHit, boolean healCaster, boolean pullTarget, boolean launchTarget, boolean followAim, boolean guardBreak, boolean ignite, boolean shockSlow, boolean makeInvulnerable, boolean giveGuarded, boolean trapTargets, VoidArchiveForgeData.MoveBlockAction blockAction, VoidArchiveForgeData.MoveCastMode castMode, boolean projectileCast, boolean selfCast, boolean aoeCast) {
        DamageRecord damage = getSelectedDamageRecord(instance);
        EffectRecord effect = getSelectedEffectRecord(instance);
        String primaryDamage = damage != null ? damage.id() : "tensura:magic";
        ResourceLocation primaryEffect = effect != null ? effect.effectId() : null;
        int effectAmp = effect == null ? 0 : Math.min(effect.amplifier(), EFFECT_AMPLIFIER_CAP);
        int effectTime = effect == null ? 0 : Math.min(effect.duration(), EFFECT_DURATION_CAP);

        VoidArchiveForgeData.CreatedMove move = VoidArchiveForgeData.buildMove(name, primaryDamage, secondaryDamage, primaryEffect, effectAmp, effectTime,
                shape, particleStyle, customParticleId, range, radius, power, speed, burstCount, barrierBypass, resistanceBypass,
                magiculeSteal, selfBuffDuration, multiHit, healCaster, pullTarget, launchTarget, followAim, guardBreak, ignite, shockSlow, makeInvulnerable, giveGuarded, trapTargets,
                VoidArchiveForgeData.MoveEntityAction.NONE, null, 1, blockAction, castMode, projectileCast, selfCast, aoeCast);
        return this.createMove(instance, entity, move);
    }

    public boolean createSummonMove(ManasSkillInstance instance, LivingEntity entity, String moveName, int recordedEntityIndex, boolean revive, int summonCount, VoidArchiveForgeData.MoveCastMode castMode) {
        // Builds a summon or revive move around one recorded kill. Out-of-range indices return
        // false without creating anything.
        List<VoidArchiveForgeData.RecordedEntity> recorded = this.getRecordedEntities(instance);
        if (recordedEntityIndex < 0 || recordedEntityIndex >= recorded.size()) return false;
        VoidArchiveForgeData.RecordedEntity data = recorded.get(recordedEntityIndex);

        // Arguments follow buildMove's order as in createMoveFromSelection: range 6, radius 3,
        // power and speed 1, burst 1, no bypasses or steal, self-buff 80, followAim and
        // giveGuarded on, and AoE cast on. Summon count is clamped to 1–16 (0 becomes 1, 40
        // becomes 16). selfCast is true only for SELF cast mode.
        VoidArchiveForgeData.CreatedMove move = VoidArchiveForgeData.buildMove(
                moveName,
                "tensura:magic",
                "",
                null,
                0,
                0,
                VoidArchiveForgeData.MoveShape.SUMMON,
                VoidArchiveForgeData.MoveParticleStyle.SOUL,
                null,
                6,
                3.0F,
                1.0F,
                1.0F,
                1,
                0.0F,
                0.0F,
                0.0F,
                80,
                false,
                false,
                false,
                false,
                true,
                false,
                false,
                false,
                false,
                true,
                false,
                revive ? VoidArchiveForgeData.MoveEntityAction.REVIVE_RECORDED : VoidArchiveForgeData.MoveEntityAction.SUMMON_RECORDED,
                data.entityId(),
                Math.max(1, Math.min(16, summonCount)),
                VoidArchiveForgeData.MoveBlockAction.NONE,
                castMode,
                false,
                castMode == VoidArchiveForgeData.MoveCastMode.SELF,
                true
        );
        return this.createMove(instance, entity, move);
    }

    public boolean createMeleeInfusion(ManasSkillInstance instance, LivingEntity entity, String name, float powerMultiplier, int durationTicks, boolean applyDamage, boolean applyEffect, boolean lifeSteal) {
        // Saves a new melee infusion built from the selected records. A null or blank name becomes
        // "Void Coat", the power multiplier is at least 0.2, and the duration is at least 40.
        if (instance == null || entity == null) return false;

        DamageRecord damage = getSelectedDamageRecord(instance);
        EffectRecord effect = getSelectedEffectRecord(instance);
        String safeName = name == null || name.isBlank() ? "Void Coat" : name;
        VoidArchiveForgeData.MeleeInfusion infusion = VoidArchiveForgeData.buildMeleeInfusion(
                safeName,
                damage != null ? damage.id() : "tensura:magic",
                effect != null ? effect.effectId() : null,
                effect == null ? 0 : Math.min(effect.amplifier(), EFFECT_AMPLIFIER_CAP),
                effect == null ? 0 : Math.min(effect.duration(), EFFECT_DURATION_CAP),
                Math.max(0.2F, powerMultiplier),
                Math.max(40, durationTicks),
                applyDamage,
                applyEffect,
                lifeSteal
        );
        // The cap on saved infusions depends on mastery. Tax is charged only after a successful
        // add: 1.5% of max magicule, for example 3000 out of 200000.
        int maxSaved = instance.isMastered(entity) ? MAX_MELEE_INFUSIONS_MASTERED : MAX_MELEE_INFUSIONS_NORMAL;
        boolean ok = VoidArchiveForgeData.addMeleeInfusion(instance.getOrCreateTag(), infusion, maxSaved);
        if (!ok) {
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.literal("[VoidArchive] Failed to add melee infusion").withStyle(ChatFormatting.RED), true);
            }
            return false;
        }

        instance.markDirty();
        applyMagiculeTax(entity, EnergyHelper.getMaxMagicule(entity) * MAX_MAGICULE_TAX_FACTOR_MELEE);
        if (entity instanceof ServerPlayer sp) {
            // Also marks the player's skill storage dirty so the changed instance data is saved
            // and synced.
            Skills skills = SkillAPI.getSkillsFrom(sp);
            if (skills != null) {
                skills.markDirty();
            }
            sp.displayClientMessage(Component.literal("[VoidArchive] Forged melee infusion: " + infusion.name()).withStyle(ChatFormatting.AQUA), true);
        } else if (entity instanceof Player player) {
            player.displayClientMessage(Component.literal("[VoidArchive] Forged melee infusion: " + infusion.name()).withStyle(ChatFormatting.AQUA), true);
        }
        return true;
    }

    /**
     * Adds the move within the mastery-based cap. It treats the last list entry as the new move,
     * makes it active and tries to equip it. The equip result is not checked, so creation counts
     * as a success even if equipping is refused. It then charges 2% of max magicule.
     */
    private boolean createMove(ManasSkillInstance instance, LivingEntity entity, VoidArchiveForgeData.CreatedMove move) {
        int maxSaved = instance.isMastered(entity) ? MAX_CREATED_MOVES_MASTERED : MAX_CREATED_MOVES_NORMAL;
        boolean ok = VoidArchiveForgeData.addCreatedMove(instance.getOrCreateTag(), move, maxSaved);
        if (!ok) {
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.literal("[VoidArchive] Failed to add created move").withStyle(ChatFormatting.RED), true);
            }
            return false;
        }

        int newIndex = getCreatedMoves(instance).size() - 1;
        setActiveCreatedMove(instance, newIndex);
        equipCreatedMove(instance, newIndex, entity);
        applyMagiculeTax(entity, EnergyHelper.getMaxMagicule(entity) * MAX_MAGICULE_TAX_FACTOR_CREATED_MOVE);

        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable("tensuramoreskills.skill.void_archive.created_move", move.name()).withStyle(ChatFormatting.AQUA), true);
            player.displayClientMessage(Component.literal("[VoidArchive] Active move set to " + move.name()).withStyle(ChatFormatting.GREEN), true);
        }
        return true;
    }

    /**
     * Thin accessors that run each operation on this instance's NBT tag through
     * VoidArchiveForgeData, so menus and the skill share one stored state.
     */
    public List<VoidArchiveForgeData.CreatedMove> getCreatedMoves(ManasSkillInstance instance) {
        return VoidArchiveForgeData.getCreatedMoves(instance.getOrCreateTag());
    }

    public List<VoidArchiveForgeData.CreatedMove> getEquippedMoves(ManasSkillInstance instance) {
        return VoidArchiveForgeData.getEquippedMoves(instance.getOrCreateTag());
    }

    public List<Integer> getEquippedMoveIndices(ManasSkillInstance instance) {
        return VoidArchiveForgeData.getEquippedMoveIndices(instance.getOrCreateTag());
    }

    public int getSelectedCreatedMoveIndex(ManasSkillInstance instance) {
        return VoidArchiveForgeData.getActiveMoveIndex(instance.getOrCreateTag());
    }

    public void setActiveCreatedMove(ManasSkillInstance instance, int index) {
        VoidArchiveForgeData.setActiveMove(instance.getOrCreateTag(), index);
    }

    public boolean equipCreatedMove(ManasSkillInstance instance, int index, LivingEntity entity) {
        // The limit on equipped moves follows mastery (5 normally, 8 when mastered). Each equipped
        // move adds one mode after the echoes.
        int maxEquipped = instance.isMastered(entity) ? MAX_EQUIPPED_MOVES_MASTERED : MAX_EQUIPPED_MOVES_NORMAL;
        return VoidArchiveForgeData.equipMove(instance.getOrCreateTag(), index, maxEquipped);
    }

    public void unequipCreatedMove(ManasSkillInstance instance, int index) {
        VoidArchiveForgeData.unequipMove(instance.getOrCreateTag(), index);
    }

    public void removeCreatedMove(ManasSkillInstance instance, int index) {
        VoidArchiveForgeData.removeCreatedMove(instance.getOrCreateTag(), index);
    }

    public boolean isCreatedMoveEquipped(ManasSkillInstance instance, int index) {
        return VoidArchiveForgeData.isMoveEquipped(instance.getOrCreateTag(), index);
    }

    public List<VoidArchiveForgeData.RecordedEntity> getRecordedEntities(ManasSkillInstance instance) {
        return VoidArchiveForgeData.getRecordedEntities(instance.getOrCreateTag());
    }

    public void recordKilledEntity(ManasSkillInstance instance, LivingEntity victim) {
        // Players are never recorded as kills; only non-player entity types go into the summonable
        // list.
        if (victim == null || victim.getType() == EntityType.PLAYER) return;
        VoidArchiveForgeData.addRecordedKill(instance.getOrCreateTag(), victim.getType());
    }

    public List<DamageRecord> getDamageRecords(ManasSkillInstance instance) {
        // Reads the damage list on each call. A missing key yields an empty list, and the compound
        // filter on getList makes the casts hold.
        List<DamageRecord> out = new ArrayList<>();
        ListTag list = instance.getOrCreateTag().getList(TAG_DAMAGE_RECORDS, Tag.TAG_COMPOUND);
        for (Tag entryTag : list) {
            CompoundTag entry = (CompoundTag) entryTag;
            out.add(new DamageRecord(entry.getString("Id"), entry.getInt("Count")));
        }
        return out;
    }

    public List<EffectRecord> getEffectRecords(ManasSkillInstance instance) {
        // Rebuilds EffectRecords from stored strings and ints; the id string is parsed back into a
        // ResourceLocation.
        List<EffectRecord> out = new ArrayList<>();
        ListTag list = instance.getOrCreateTag().getList(TAG_EFFECT_RECORDS, Tag.TAG_COMPOUND);
        for (Tag entryTag : list) {
            CompoundTag entry = (CompoundTag) entryTag;
            out.add(new EffectRecord(
                    ResourceLocation.parse(entry.getString("Effect")),
                    entry.getInt("Amplifier"),
                    entry.getInt("Duration"),
                    entry.getInt("Stacks")
            ));
        }
        return out;
    }

    public void removeDamageRecord(ManasSkillInstance instance, int index) {
        // Ignores out-of-range indices. The active index is only clamped afterwards, not shifted:
        // with active 3, removing entry 1 makes index 3 point at the record that was at 4.
        ListTag list = instance.getOrCreateTag().getList(TAG_DAMAGE_RECORDS, Tag.TAG_COMPOUND);
        if (index < 0 || index >= list.size()) return;
        list.remove(index);
        instance.getOrCreateTag().put(TAG_DAMAGE_RECORDS, list);
        normalizeSelections(instance);
    }

    public void removeEffectRecord(ManasSkillInstance instance, int index) {
        // Same removal rule as removeDamageRecord, for the effect list.
        ListTag list = instance.getOrCreateTag().getList(TAG_EFFECT_RECORDS, Tag.TAG_COMPOUND);
        if (index < 0 || index >= list.size()) return;
        list.remove(index);
        instance.getOrCreateTag().put(TAG_EFFECT_RECORDS, list);
        normalizeSelections(instance);
    }

    public DamageRecord getSelectedDamageRecord(ManasSkillInstance instance) {
        // Returns null when there are no records. An active index past the end is pulled down to
        // the last record.
        List<DamageRecord> records = getDamageRecords(instance);
        if (records.isEmpty()) return null;
        int idx = Math.min(instance.getOrCreateTag().getInt(TAG_ACTIVE_DAMAGE), records.size() - 1);
        return records.get(idx);
    }

    public EffectRecord getSelectedEffectRecord(ManasSkillInstance instance) {
        List<EffectRecord> records = getEffectRecords(instance);
        if (records.isEmpty()) return null;
        int idx = Math.min(instance.getOrCreateTag().getInt(TAG_ACTIVE_EFFECT), records.size() - 1);
        return records.get(idx);
    }

    public void setActiveDamage(ManasSkillInstance instance, int index) {
        // Out-of-range selections are ignored, which keeps the stored index within the list.
        if (index < 0 || index >= getDamageRecords(instance).size()) return;
        instance.getOrCreateTag().putInt(TAG_ACTIVE_DAMAGE, index);
    }

    public void setActiveEffect(ManasSkillInstance instance, int index) {
        if (index < 0 || index >= getEffectRecords(instance).size()) return;
        instance.getOrCreateTag().putInt(TAG_ACTIVE_EFFECT, index);
    }

    @Nullable
    private VoidArchiveForgeData.CreatedMove getActiveCreatedMove(ManasSkillInstance instance) {
        List<VoidArchiveForgeData.CreatedMove> moves = getCreatedMoves(instance);
        if (moves.isEmpty()) return null;
        int idx = Math.min(getSelectedCreatedMoveIndex(instance), moves.size() - 1);
        if (idx < 0 || idx >= moves.size()) return null;
        return moves.get(idx);
    }

    @Nullable
    private VoidArchiveForgeData.MeleeInfusion getActiveMeleeInfusion(ManasSkillInstance instance) {
        List<VoidArchiveForgeData.MeleeInfusion> infusions = VoidArchiveForgeData.getMeleeInfusions(instance.getOrCreateTag());
        if (infusions.isEmpty()) return null;
        int idx = Math.min(instance.getOrCreateTag().getInt("ActiveMeleeInfusionIndex"), infusions.size() - 1);
        if (idx < 0 || idx >= infusions.size()) return null;
        return infusions.get(idx);
    }

    /**
     * Uses a translation when one exists: translatable text that resolves to its own key means no
     * entry was found. Otherwise the path after the first colon is prettified, so
     * "minecraft:in_fire" shows as "In fire". An id with no colon, or an empty path, is shown as
     * the raw id.
     */
    public static Component getDamageDisplay(String id) {
        String key = "tensuramoreskills.void_archive.damage." + id.replace(':', '.');
        Component translated = Component.translatable(key);
        if (!translated.getString().equals(key)) {
            return translated;
        }

        if (id.contains(":")) {
            String[] split = id.split(":", 2);
            String path = split[1];
            String pretty = path.replace('_', ' ');
            return Component.literal(pretty.isEmpty() ? id : Character.toUpperCase(pretty.charAt(0)) + pretty.substring(1));
        }
        return Component.literal(id);
    }

    public static Component getEffectDisplay(EffectRecord effect) {
        // Falls back to the raw id string when the effect is not in the registry.
        MobEffect mobEffect = BuiltInRegistries.MOB_EFFECT.get(effect.effectId());
        return mobEffect == null ? Component.literal(effect.effectId().toString()) : mobEffect.getDisplayName();
    }

    /**
     * Logs the damage kind and tells a player holder with an action-bar message. The tax is
     * charged inside addDamageRecord.
     */
    private void recordDamageProfile(ManasSkillInstance instance, LivingEntity entity, DamageSource source) {
        String id = this.getDamageProfileId(source, entity);
        this.addDamageRecord(instance, entity, id);
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable("tensuramoreskills.skill.void_archive.recorded_damage", getDamageDisplay(id)).withStyle(ChatFormatting.DARK_PURPLE), true);
        }
    }

    private void recordEffectProfile(ManasSkillInstance instance, LivingEntity entity, MobEffectInstance effect) {
        // Effects without a registry key are skipped. Amplifier and duration are capped before
        // storage.
        ResourceLocation effectId = BuiltInRegistries.MOB_EFFECT.getKey(effect.getEffect().value());
        if (effectId == null) return;
        this.addEffectRecord(instance, entity, effectId, Math.min(effect.getAmplifier(), EFFECT_AMPLIFIER_CAP), Math.min(effect.getDuration(), EFFECT_DURATION_CAP));
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable("tensuramoreskills.skill.void_archive.recorded_effect", effect.getEffect().value().getDisplayName()).withStyle(ChatFormatting.AQUA), true);
        }
    }

    /**
     * Tests run in order and the first match wins, so a source that counts as both dark and fire
     * is stored as "tensura:dark". Severance is checked only with a target. Unmatched sources use
     * their damage-type key, or "minecraft:generic" for an unregistered holder.
     */
    private String getDamageProfileId(DamageSource source, LivingEntity target) {
        if (target != null && TensuraDamageHelper.isSeveranceDamage(source, target, false)) return "tensura:sever";
        if (TensuraDamageHelper.isSpatialDamage(source)) return "tensura:space";
        if (TensuraDamageHelper.isDarkDamage(source)) return "tensura:dark";
        if (TensuraDamageHelper.isLightDamage(source)) return "tensura:light";
        if (TensuraDamageHelper.isFireDamage(source)) return "minecraft:fire";
        if (TensuraDamageHelper.isWaterDamage(source)) return "tensura:water";
        if (TensuraDamageHelper.isWindDamage(source)) return "tensura:wind";
        if (TensuraDamageHelper.isEarthDamage(source)) return "tensura:earth";
        if (TensuraDamageHelper.isLightningDamage(source)) return "tensura:lightning";
        if (TensuraDamageHelper.isEnergyDrain(source)) return "tensura:drain";
        if (TensuraDamageHelper.isTensuraMagic(source)) return "tensura:magic";
        if (TensuraDamageHelper.isPhysicalAttack(source)) return "minecraft:physical";
        ResourceLocation raw = source.typeHolder().unwrapKey()
                .map(ResourceKey::location)
                .orElse(ResourceLocation.withDefaultNamespace("generic"));
        return raw.toString();
    }

    private void addDamageRecord(ManasSkillInstance instance, LivingEntity entity, String id) {
        // Both branches charge 1% of max magicule, so a repeat hit costs as much as a new one.
        CompoundTag tag = instance.getOrCreateTag();
        ListTag list = tag.getList(TAG_DAMAGE_RECORDS, Tag.TAG_COMPOUND);
        for (Tag entryTag : list) {
            CompoundTag entry = (CompoundTag) entryTag;
            // A known id only bumps its count, capped at 99; list order and size are unchanged.
            if (entry.getString("Id").equals(id)) {
                entry.putInt("Count", Math.min(99, entry.getInt("Count") + 1));
                tag.put(TAG_DAMAGE_RECORDS, list);
                this.normalizeSelections(instance);
                applyMagiculeTax(entity, EnergyHelper.getMaxMagicule(entity) * MAX_MAGICULE_TAX_FACTOR_DAMAGE);
                return;
            }
        }

        CompoundTag add = new CompoundTag();
        add.putString("Id", id);
        add.putInt("Count", 1);
        list.add(add);

        // A new id is appended, then the oldest entries are dropped until the list fits the cap.
        // Under the normal cap of 10, the eleventh distinct id evicts index 0.
        int max = instance.isMastered(entity) ? MAX_DAMAGE_RECORDS_MASTERED : MAX_DAMAGE_RECORDS_NORMAL;
        while (list.size() > max) {
            list.remove(0);
        }
        tag.put(TAG_DAMAGE_RECORDS, list);
        this.normalizeSelections(instance);
        applyMagiculeTax(entity, EnergyHelper.getMaxMagicule(entity) * MAX_MAGICULE_TAX_FACTOR_DAMAGE);
    }

    private void addEffectRecord(ManasSkillInstance instance, LivingEntity entity, ResourceLocation effectId, int amplifier, int duration) {
        CompoundTag tag = instance.getOrCreateTag();
        ListTag list = tag.getList(TAG_EFFECT_RECORDS, Tag.TAG_COMPOUND);
        // A repeat effect keeps the highest amplifier and duration seen so far and counts one more
        // stack, capped at 99.
        for (Tag entryTag : list) {
            CompoundTag entry = (CompoundTag) entryTag;
            if (entry.getString("Effect").equals(effectId.toString())) {
                entry.putInt("Amplifier", Math.max(entry.getInt("Amplifier"), amplifier));
                entry.putInt("Duration", Math.max(entry.getInt("Duration"), duration));
                entry.putInt("Stacks", Math.min(99, entry.getInt("Stacks") + 1));
                tag.put(TAG_EFFECT_RECORDS, list);
                this.normalizeSelections(instance);
                applyMagiculeTax(entity, EnergyHelper.getMaxMagicule(entity) * MAX_MAGICULE_TAX_FACTOR_EFFECT);
                return;
            }
        }

        CompoundTag add = new CompoundTag();
        add.putString("Effect", effectId.toString());
        add.putInt("Amplifier", amplifier);
        add.putInt("Duration", duration);
        add.putInt("Stacks", 1);
        list.add(add);

        // New effects are appended and the list is trimmed from the front to the mastery-based
        // cap, then normalized and taxed.
        int max = instance.isMastered(entity) ? MAX_EFFECT_RECORDS_MASTERED : MAX_EFFECT_RECORDS_NORMAL;
        while (list.size() > max) {
            list.remove(0);
        }
        tag.put(TAG_EFFECT_RECORDS, list);
        this.normalizeSelections(instance);
        applyMagiculeTax(entity, EnergyHelper.getMaxMagicule(entity) * MAX_MAGICULE_TAX_FACTOR_EFFECT);
    }

    /**
     * Clamps the active damage, effect and created-move indices to their lists' last entries, or
     * to 0 for empty lists. An active index of 7 with 5 records becomes 4. Only the upper bound is
     * enforced.
     */
    private void normalizeSelections(ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        int damageSize = getDamageRecords(instance).size();
        int effectSize = getEffectRecords(instance).size();
        int createdSize = getCreatedMoves(instance).size();

        tag.putInt(TAG_ACTIVE_DAMAGE, damageSize <= 0 ? 0 : Math.min(tag.getInt(TAG_ACTIVE_DAMAGE), damageSize - 1));
        tag.putInt(TAG_ACTIVE_EFFECT, effectSize <= 0 ? 0 : Math.min(tag.getInt(TAG_ACTIVE_EFFECT), effectSize - 1));
        tag.putInt("ActiveCreatedMoveIndex", createdSize <= 0 ? 0 : Math.min(tag.getInt("ActiveCreatedMoveIndex"), createdSize - 1));
    }

    /**
     * Permanently lowers the max-magicule attribute's base value, never below 1. Base 5000 taxed
     * 6000 becomes 1, an actual cost of 4999. Current magicule is then cut to the new maximum so
     * it cannot exceed it.
     */
    private void applyMagiculeTax(LivingEntity entity, double amount) {
        if (amount <= 0.0D) return;
        AttributeInstance attr = entity.getAttribute(TensuraAttributes.MAX_MAGICULE);
        if (attr == null) return;
        double newBase = Math.max(1.0D, attr.getBaseValue() - amount);
        double actualTax = attr.getBaseValue() - newBase;
        if (actualTax <= 0.0D) return;
        attr.setBaseValue(newBase);

        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        existence.setMagicule(Math.min(existence.getMagicule(), EnergyHelper.getMaxMagicule(entity)));
        existence.markDirty();
    }

    @Nullable
    private ArchiveCandidate findArchiveCandidate(LivingEntity attacker) {
        IAbility ability = TensuraStorages.getAbilityFrom(attacker);
        if (ability == null) return null;
        int preset = ability.getActivePreset();
        for (int i = 0; ; ++i) {
            AbilitySlot slot;
            try {
                slot = ability.getAbilitySlot(preset, i);
            } catch (IndexOutOfBoundsException ignored) {
                return null;
            }
            if (slot == null || slot.getSkill() == null) continue;
            ManasSkill skill = slot.getSkill();
            if (skill == this) continue;
            // Flags and tags are read from a fresh default instance rather than the attacker's own
            // instance. Temporary skills, sub-instances, non-copiable magic, ids whose path
            // contains "spirit", and ULTIMATE skills are all skipped.
            ManasSkillInstance copy = skill.createDefaultInstance();
            if (copy.isTemporarySkill() || copy.isSubInstance()) continue;
            if (copy.is(TensuraSkillTags.MAGIC) && !copy.is(TensuraSkillTags.COPIABLE_MAGIC)) continue;
            ResourceLocation skillId = skill.getRegistryName();
            if (skillId != null && skillId.getPath().contains("spirit")) continue;
            if (skill instanceof Skill typed && typed.getType() == Skill.SkillType.ULTIMATE) continue;
            return new ArchiveCandidate(skill, slot.getMode());
        }
    }

    private void archiveEcho(ManasSkillInstance instance, LivingEntity entity, ManasSkill skill, int mode, double chance) {
        // Does nothing if the holder already has the skill or the same skill and mode is already
        // an echo.
        if (skill == null || SkillUtils.hasSkill(entity, skill) || this.hasArchived(instance, skill, mode)) return;

        // Pruning runs before learning, so the oldest echo is removed even when the copy roll then
        // fails.
        this.pruneEchoesIfNeeded(instance, entity);
        boolean learned = this.learnSubSkill(instance, entity, skill, mode, chance);
        if (!learned) {
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable("tensuramoreskills.skill.void_archive.fail", skill.getName()).withStyle(ChatFormatting.RED), true);
            }
            return;
        }

        // Skills that are not TensuraSkills count as costing 2500, which gives 1 mastery point and
        // a 62.5 tax. The mode 0 cooldown set here is what later archive attempts check.
        double acquire = skill instanceof TensuraSkill t ? t.getAcquiringMagiculeCost(instance) : 2500.0D;
        int points = Math.max(1, (int) (acquire / ECHO_MASTERY_DIVISOR));
        this.addMasteryPoint(instance, entity, points);
        applyMagiculeTax(entity, acquire * MAX_MAGICULE_TAX_FACTOR_ECHO);
        instance.setCoolDown(ECHO_COPY_COOLDOWN, MODE_LIBRARY);

        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable("tensuramoreskills.skill.void_archive.archived_echo", skill.getName()).withStyle(ChatFormatting.GOLD), true);
        }
        // A null player argument plays the sound to everyone nearby, the holder included.
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), (SoundEvent) TensuraSoundEvents.BUFF_ACTIVATE.get(), SoundSource.PLAYERS, 1.25F, 1.0F);
    }

    /**
     * Frees the first echo slot once the mastery-based cap is reached. With the normal cap of 3
     * and three echoes, slot 0 is removed before a fourth is tried. Only ServerPlayers are pruned.
     */
    private void pruneEchoesIfNeeded(ManasSkillInstance instance, LivingEntity entity) {
        int max = instance.isMastered(entity) ? MAX_ECHOES_MASTERED : MAX_ECHOES_NORMAL;
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        if (slots.size() < max) return;
        if (!(entity instanceof ServerPlayer sp)) return;
        AbilitySlot first = slots.get(0);
        if (first.getSkill() != null) {
            this.removeSubSkill(instance, sp, first.getSkill(), first.getMode());
        }
    }

    /**
     * Matches on both skill identity and mode, so one skill can be archived again under a
     * different mode.
     */
    private boolean hasArchived(ManasSkillInstance instance, ManasSkill skill, int mode) {
        for (AbilitySlot slot : ISubAbilityModeHolder.getSubSlots(instance)) {
            if (slot.getSkill() == skill && slot.getMode() == mode) return true;
        }
        return false;
    }

    private double getEchoCopyChance(ManasSkillInstance instance, LivingEntity entity) {
        return instance.isMastered(entity) ? ECHO_COPY_CHANCE_MASTERED : ECHO_COPY_CHANCE;
    }

    /**
     * Each forwarder loops over echo slots and passes the event only to echoes whose mode (slot
     * index + offset) passes isInSlot, so unslotted echoes stay passive.
     */
    private void forwardBeingDamaged(ManasSkillInstance instance, LivingEntity entity, DamageSource source, float amount) {
        List<AbilitySlot> subSlots = ISubAbilityModeHolder.getSubSlots(instance);
        Map<ManasSkill, ManasSkillInstance> subInstances = instance.getSubInstances();
        for (int i = 0; i < subSlots.size(); ++i) {
            AbilitySlot slot = subSlots.get(i);
            if (slot.getSkill() == null || !this.isInSlot(entity, instance, i + this.getSubModeOffset(instance))) continue;
            ManasSkillInstance subInstance = subInstances.get(slot.getSkill());
            if (subInstance != null) {
                subInstance.onBeingDamaged(entity, source, amount);
            }
        }
    }

    private void forwardEffectAdded(ManasSkillInstance instance, LivingEntity entity, @Nullable Entity source, Changeable<MobEffectInstance> effectInstance) {
        List<AbilitySlot> subSlots = ISubAbilityModeHolder.getSubSlots(instance);
        Map<ManasSkill, ManasSkillInstance> subInstances = instance.getSubInstances();
        for (int i = 0; i < subSlots.size(); ++i) {
            AbilitySlot slot = subSlots.get(i);
            if (slot.getSkill() == null || !this.isInSlot(entity, instance, i + this.getSubModeOffset(instance))) continue;
            ManasSkillInstance subInstance = subInstances.get(slot.getSkill());
            if (subInstance != null) {
                subInstance.onEffectAdded(entity, source, effectInstance);
            }
        }
    }

    /**
     * Stops at the first echo that returns false and passes that false up, so the hit is cancelled
     * and later echoes never see it.
     */
    private boolean forwardDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        List<AbilitySlot> subSlots = ISubAbilityModeHolder.getSubSlots(instance);
        Map<ManasSkill, ManasSkillInstance> subInstances = instance.getSubInstances();
        for (int i = 0; i < subSlots.size(); ++i) {
            AbilitySlot slot = subSlots.get(i);
            if (slot.getSkill() == null || !this.isInSlot(entity, instance, i + this.getSubModeOffset(instance))) continue;
            ManasSkillInstance subInstance = subInstances.get(slot.getSkill());
            if (subInstance != null && !subInstance.onDamageEntity(entity, target, source, amount)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same short-circuit rule as forwardDamageEntity, for contact damage.
     */
    private boolean forwardTouchEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        List<AbilitySlot> subSlots = ISubAbilityModeHolder.getSubSlots(instance);
        Map<ManasSkill, ManasSkillInstance> subInstances = instance.getSubInstances();
        for (int i = 0; i < subSlots.size(); ++i) {
            AbilitySlot slot = subSlots.get(i);
            if (slot.getSkill() == null || !this.isInSlot(entity, instance, i + this.getSubModeOffset(instance))) continue;
            ManasSkillInstance subInstance = subInstances.get(slot.getSkill());
            if (subInstance != null && !subInstance.onTouchEntity(entity, target, source, amount)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same short-circuit rule, for damage the holder takes.
     */
    private boolean forwardTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        List<AbilitySlot> subSlots = ISubAbilityModeHolder.getSubSlots(instance);
        Map<ManasSkill, ManasSkillInstance> subInstances = instance.getSubInstances();
        for (int i = 0; i < subSlots.size(); ++i) {
            AbilitySlot slot = subSlots.get(i);
            if (slot.getSkill() == null || !this.isInSlot(entity, instance, i + this.getSubModeOffset(instance))) continue;
            ManasSkillInstance subInstance = subInstances.get(slot.getSkill());
            if (subInstance != null && !subInstance.onTakenDamage(entity, source, amount)) {
                return false;
            }
        }
        return true;
    }

    /**
     * One damage kind with its hit count, capped at 99 by addDamageRecord.
     */
    public record DamageRecord(String id, int count) {
    }

    /**
     * One recorded effect with the highest capped amplifier and duration seen so far, and its
     * stack count.
     */
    public record EffectRecord(ResourceLocation effectId, int amplifier, int duration, int stacks) {
    }

    /**
     * A skill and its slotted mode, as found on an attacker by findArchiveCandidate.
     */
    private record ArchiveCandidate(ManasSkill skill, int mode) {
    }
}
