/*
 * Implements a unique skill whose power grows with "worship". Recruited mobs and invited players
 * are stored as follower entries in the skill instance's NBT, and their points plus a separate
 * bonus pool are summed into a cached total. That total scales four permanent attribute modifiers,
 * outgoing damage and mode costs, and it is spent to create skills. onPressed routes each of the
 * five modes to recruiting, offering menus, beams, creation or edict, while the static menu
 * methods move skills and stats between the god and its followers. Every change to followers or
 * the bonus recalculates the cached total before the instance is marked dirty, and a toggle adds
 * three extra modifiers.
 */
package com.github.prinevo.moreskills.ability.skill.unique;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.handler.MitamaAtomicEdictHandler;
import com.github.prinevo.moreskills.handler.MitamaDivineBeamsHandler;
import com.github.prinevo.moreskills.handler.MitamaFaithHandler;
import com.github.prinevo.moreskills.handler.UniqueOwnerSkillHandler;
import com.github.prinevo.moreskills.registry.skill.AllSkills;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.AttributeHelper;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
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
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;

public class MitamaFaithSkill extends Skill {

  /**
   * Mode indices used by getModeId, getMagiculeCost and onPressed. nextMode wraps at 0 and 4 and
   * getModes returns 5, so a new mode has to be added in all of these places.
   */
  public static final int MODE_RECRUIT = 0;
  public static final int MODE_TRANSFER = 1;
  public static final int MODE_BEAMS = 2;
  public static final int MODE_CREATION = 3;
  public static final int MODE_EDICT = 4;

  /**
   * Keys in the instance tag. The follower list holds compound entries with UUID, Name, Player and
   * Points. The worship key caches the total that recalcWorship writes. The bonus key holds
   * worship not tied to any follower: donations raise it, and skill creation lowers it, possibly
   * below zero.
   */
  private static final String FOLLOWERS = "MitamaFollowers";
  private static final String WORSHIP = "MitamaWorship";
  private static final String WORSHIP_BONUS = "MitamaWorshipBonus";

  /**
   * Fixed modifier ids, so the reapplication in onTick, onSkillMastered and recruit and the
   * removal in onForgetSkill all address the same four modifiers.
   */
  private static final ResourceLocation HP_MODIFIER = ResourceLocation.fromNamespaceAndPath(
      "tensuramoreskills", "mitama_faith_hp");
  private static final ResourceLocation DAMAGE_MODIFIER = ResourceLocation.fromNamespaceAndPath(
      "tensuramoreskills", "mitama_faith_damage");
  private static final ResourceLocation MAGICULE_MODIFIER = ResourceLocation.fromNamespaceAndPath(
      "tensuramoreskills", "mitama_faith_magicule");
  private static final ResourceLocation AURA_MODIFIER = ResourceLocation.fromNamespaceAndPath(
      "tensuramoreskills", "mitama_faith_aura");

  /**
   * Ids for the three modifiers that exist only while the skill is toggled on. They are added in
   * onToggleOn and on each tick while toggled, and removed in onToggleOff and onForgetSkill.
   */
  private static final ResourceLocation NULL_RESIST = ResourceLocation.fromNamespaceAndPath(
      "tensuramoreskills", "mitama_faith_null_resistance");
  private static final ResourceLocation NULL_LAW = ResourceLocation.fromNamespaceAndPath(
      "tensuramoreskills", "mitama_faith_null_law");
  private static final ResourceLocation NULL_DODGE = ResourceLocation.fromNamespaceAndPath(
      "tensuramoreskills", "mitama_faith_null_dodge_negate");

  public MitamaFaithSkill() {
    super(SkillType.UNIQUE);
  }

  /**
   * Config is looked up on each call rather than stored, so changed values are seen the next time
   * a cost, multiplier or threshold is computed.
   */
  private static MoreSkillsConfigs.MitamaFaithConfig cfg() {
    return MoreSkillsConfigs.GRAND.mitamaFaith;
  }

  @Override
  @NotNull
  public ResourceLocation getSkillIcon() {
    return ResourceLocation.fromNamespaceAndPath("tensuramoreskills",
        "textures/skill/unique/mitama.png");
  }

  public double getDefaultAcquiringMagiculeCost() {
    return cfg().acquirementMagiculeCost.get();
  }

  public int getMaxMastery() {
    return cfg().maxMastery.get();
  }

  @Override
  public int getModes(ManasSkillInstance instance) {
    return 5;
  }

  /**
   * Steps through the five modes with wraparound: forward from 4 returns 0 and reverse from 0
   * returns 4. The entity and instance are not consulted.
   */
  public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
    if (reverse) {
      return mode <= 0 ? 4 : mode - 1;
    }

    return mode >= 4 ? 0 : mode + 1;
  }

  @Override
  public String getModeId(ManasSkillInstance instance, int mode) {
    return switch (mode) {
      case MODE_RECRUIT -> "mitama_faith.recruit";
      case MODE_TRANSFER -> "mitama_faith.transfer";
      case MODE_BEAMS -> "mitama_faith.beams";
      case MODE_CREATION -> "mitama_faith.creation";
      case MODE_EDICT -> "mitama_faith.edict";
      default -> super.getModeId(instance, mode);
    };
  }

  /**
   * The discount shrinks linearly with worship but never falls below the configured minimum
   * multiplier. For example, worship 500 with divisor 1000 gives 1 - 0.5 = 0.5, and worship 3000
   * gives -2, which the floor replaces. The divisor is raised to at least 1, so a zero or negative
   * setting cannot divide by zero or flip the sign. Unknown modes cost nothing.
   */
  public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
    double worship = getWorship(instance);
    double discount = Math.max(
        cfg().minimumCostMultiplier.get(),
        1.0 - worship / Math.max(1.0, cfg().worshipCostDiscountDivisor.get())
    );

    return switch (mode) {
      case MODE_RECRUIT -> cfg().recruitCost.get() * discount;
      case MODE_TRANSFER -> cfg().transferCost.get() * discount;
      case MODE_BEAMS -> cfg().beamsCost.get() * discount;
      case MODE_CREATION -> cfg().creationModeCost.get() * discount;
      case MODE_EDICT -> cfg().edictCost.get() * discount;
      default -> 0.0;
    };
  }

  /**
   * Any instance with mastery of zero or more can be toggled; only a negative mastery blocks it.
   */
  public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living) {
    return instance.getMastery() >= 0.0;
  }

  /**
   * Claims exclusive ownership through the unique-owner handler, then applies the worship
   * modifiers from whatever worship the instance already stores.
   */
  @Override
  public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
    UniqueOwnerSkillHandler.learnExclusiveSkill(instance, entity);
    applyFaithAttributes(instance, entity);
  }

  /**
   * Refreshes the worship modifiers and restores the toggle modifiers only if the skill is
   * currently toggled, so mastering never switches the extra modifiers on by itself.
   */
  public void onSkillMastered(ManasSkillInstance instance, LivingEntity entity) {
    applyFaithAttributes(instance, entity);

    if (SkillUtils.isSkillToggled(entity, this)) {
      applyNullAttributes(entity);
    }
  }

  /**
   * Adds the toggle modifiers, plays the activation sound for everyone nearby (the player argument
   * is null) and shows a status line in the player's action bar.
   */
  @Override
  public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
    applyNullAttributes(entity);

    entity.level().playSound(
        null,
        entity.getX(),
        entity.getY(),
        entity.getZ(),
        TensuraSoundEvents.BUFF_ACTIVATE.get(),
        SoundSource.PLAYERS,
        1.0F,
        1.0F
    );

    if (entity instanceof Player player) {
      player.displayClientMessage(Component.literal("Null: ACTIVE").withStyle(ChatFormatting.GOLD), true);
    }
  }

  /**
   * Mirror of onToggleOn: it removes the three toggle modifiers and leaves the worship modifiers
   * in place.
   */
  @Override
  public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
    removeNullAttributes(entity);

    entity.level().playSound(
        null,
        entity.getX(),
        entity.getY(),
        entity.getZ(),
        TensuraSoundEvents.BUFF_DEACTIVATE.get(),
        SoundSource.PLAYERS,
        1.0F,
        1.0F
    );

    if (entity instanceof Player player) {
      player.displayClientMessage(Component.literal("Null: INACTIVE").withStyle(ChatFormatting.RED), true);
    }
  }

  /**
   * onTick runs only on every 80th tick of the entity's age, which is four seconds at the normal
   * 20 ticks per second.
   */
  public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
    return entity.tickCount % 80 == 0;
  }

  /**
   * Cleanup runs before the attribute refresh, so worship lost from vanished mob followers is
   * already subtracted when the modifiers are recomputed. Client-side calls return at once, since
   * the tags and attributes are changed only on the server.
   */
  @Override
  public void onTick(ManasSkillInstance instance, LivingEntity entity) {
    if (entity.level().isClientSide()) {
      return;
    }

    cleanDeadFollowers(instance, entity);
    applyFaithAttributes(instance, entity);

    if (SkillUtils.isSkillToggled(entity, this)) {
      applyNullAttributes(entity);
    }
  }

  /**
   * Undoes what the skill added. It releases unique ownership, removes the four worship modifiers
   * and the three toggle modifiers, and clears the owner's god record in the faith handler by
   * UUID.
   */
  @Override
  public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
    super.onForgetSkill(instance, entity);

    UniqueOwnerSkillHandler.releaseSkill(instance, entity);
    AttributeHelper.removeAttribute(entity, Attributes.MAX_HEALTH, HP_MODIFIER);
    AttributeHelper.removeAttribute(entity, Attributes.ATTACK_DAMAGE, DAMAGE_MODIFIER);
    AttributeHelper.removeAttribute(entity, TensuraAttributes.MAX_MAGICULE, MAGICULE_MODIFIER);
    AttributeHelper.removeAttribute(entity, TensuraAttributes.MAX_AURA, AURA_MODIFIER);

    removeNullAttributes(entity);
    MitamaFaithHandler.clearGod(entity.getUUID());
  }

  /**
   * Server-side dispatch of a key press by mode. keyNumber is ignored, and an unknown mode does
   * nothing.
   */
  public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
    if (entity.level().isClientSide()) {
      return;
    }

    switch (mode) {
      case MODE_RECRUIT -> recruit(instance, entity);
      case MODE_TRANSFER -> transfer(instance, entity);
      case MODE_BEAMS -> castBeams(instance, entity);
      case MODE_CREATION -> openCreation(instance, entity);
      case MODE_EDICT -> castEdict(instance, entity);
      default -> {
      }
    }
  }

  /**
   * Scales every hit the owner deals. With base 1.0, divisor 10000 and worship 5000 the multiplier
   * is 1.5, so 10 damage becomes 15. The method always returns true.
   */
  public boolean onDamageEntity(
      ManasSkillInstance instance,
      LivingEntity entity,
      LivingEntity target,
      DamageSource source,
      Changeable<Float> amount
  ) {
    amount.set((float) (amount.get() * getDamageMultiplier(getWorship(instance))));
    return true;
  }

  /**
   * Reads the cached total. A missing key counts as 0, and a negative cached value (possible when
   * the bonus pool is below zero) is clamped to 0.
   */
  public static double getWorship(ManasSkillInstance instance) {
    return Math.max(0.0, instance.getOrCreateTag().getDouble(WORSHIP));
  }

  /**
   * Linear in worship, with the divisor raised to at least 1; zero worship yields exactly the
   * configured base.
   */
  public static double getDamageMultiplier(double worship) {
    return cfg().damageMultiplierBase.get() +
        worship / Math.max(1.0, cfg().damageMultiplierWorshipDivisor.get());
  }

  /**
   * A UUID counts as a follower only when an entry with a matching UUID tag exists in the list.
   */
  public static boolean isFollower(ManasSkillInstance instance, UUID uuid) {
    return getFollower(instance, uuid) != null;
  }

  /**
   * Returns true only for a new entry. Tag type 10 selects compound entries. getList hands back a
   * fresh empty list when the key is absent, which is why the list holding a new entry is put back
   * into the tag.
   */
  public static boolean addFollower(
      ManasSkillInstance instance,
      UUID uuid,
      String name,
      boolean player,
      double points
  ) {
    CompoundTag tag = instance.getOrCreateTag();
    ListTag followers = tag.getList(FOLLOWERS, 10);
    CompoundTag old = getFollowerFromList(followers, uuid);

    // An existing entry keeps the larger of its old and new points, so re-adding never lowers
    // worship, while the name and player flag take the latest values. The entry is edited in place
    // inside the stored list.
    if (old != null) {
      old.putDouble("Points", Math.max(old.getDouble("Points"), points));
      old.putString("Name", name);
      old.putBoolean("Player", player);

      recalcWorship(instance);
      instance.markDirty();
      return false;
    }

    CompoundTag follower = new CompoundTag();
    follower.putUUID("UUID", uuid);
    follower.putString("Name", name);
    follower.putBoolean("Player", player);
    // New entries start with at least 100 points for a player and 1 for a mob; for example, a
    // player added with 20 points is stored with 100.
    follower.putDouble("Points", Math.max(player ? 100.0 : 1.0, points));
    followers.add(follower);

    tag.put(FOLLOWERS, followers);
    recalcWorship(instance);
    instance.markDirty();
    return true;
  }

  /**
   * Rebuilds the list without any entry matching the UUID; entries that lack a UUID tag are kept.
   * The tag, cached total and dirty flag change only when something was removed.
   */
  public static boolean removeFollower(ManasSkillInstance instance, UUID uuid) {
    if (uuid == null) {
      return false;
    }

    CompoundTag tag = instance.getOrCreateTag();
    ListTag followers = tag.getList(FOLLOWERS, 10);
    ListTag kept = new ListTag();
    boolean removed = false;

    for (Tag raw : followers) {
      CompoundTag follower = (CompoundTag) raw;

      if (follower.hasUUID("UUID") && Objects.equals(follower.getUUID("UUID"), uuid)) {
        removed = true;
        continue;
      }

      kept.add(follower);
    }

    if (removed) {
      tag.put(FOLLOWERS, kept);
      recalcWorship(instance);
      instance.markDirty();
    }

    return removed;
  }

  /**
   * Non-positive amounts are ignored, so this method never lowers worship.
   */
  public static void addWorship(ManasSkillInstance instance, double amount) {
    if (amount <= 0.0) {
      return;
    }

    CompoundTag tag = instance.getOrCreateTag();
    tag.putDouble(WORSHIP_BONUS, tag.getDouble(WORSHIP_BONUS) + amount);
    recalcWorship(instance);
    instance.markDirty();
  }

  public static void subtractWorship(ManasSkillInstance instance, double amount) {
    if (amount <= 0.0) {
      return;
    }

    CompoundTag tag = instance.getOrCreateTag();
    // The bonus may drop below zero to draw on follower worship, but never by more than the
    // current total worship.
    double bonus = tag.getDouble(WORSHIP_BONUS);
    // Example: bonus 100 and follower points 400 give worship 500. Subtracting 300 stores
    // max(-400, -200) = -200, and worship becomes 200. Subtracting 700 stores -400, and worship
    // becomes 0 instead of going negative. This depends on the cached worship being current when
    // it is read.
    tag.putDouble(WORSHIP_BONUS, Math.max(bonus - getWorship(instance), bonus - amount));
    recalcWorship(instance);
    instance.markDirty();
  }

  /**
   * Builds the rows for an offering menu. CREATE lists every registered skill of the five
   * creatable types with its creation cost and zero mastery. The other kinds list the learned
   * skills of a source entity with their mastery and worship value, leaving out this skill. Rows
   * are sorted by type name, then by id text.
   */
  public static List<MitamaOfferingEntry> buildSkillEntries(
      ServerPlayer viewer,
      MitamaMenuKind kind,
      UUID targetUuid
  ) {
    LivingEntity source = viewer;
    List<MitamaOfferingEntry> entries = new ArrayList<>();

    if (kind == MitamaMenuKind.CREATE) {
      for (Map.Entry<ResourceKey<ManasSkill>, ManasSkill> entry : SkillAPI.getSkillRegistry().entrySet()) {
        ManasSkill skill = entry.getValue();

        if (!(skill instanceof Skill tensuraSkill)) {
          continue;
        }

        SkillType type = tensuraSkill.getType();

        if (type != SkillType.COMMON
            && type != SkillType.EXTRA
            && type != SkillType.INTRINSIC
            && type != SkillType.UNIQUE
            && type != SkillType.RESISTANCE) {
          continue;
        }

        ResourceLocation id = skill.getRegistryName();
        entries.add(new MitamaOfferingEntry(id, skill.getName().getString(), type.name(), 0.0, creationCost(type)));
      }
    } else {
      // For DONATE, when the target is an online player (the god being offered to), the viewer's
      // own skills are listed, because the viewer is the donor. Otherwise a living target found by
      // UUID becomes the source, with the viewer as fallback when none is found. GIFT always lists
      // the viewer's skills.
      if (kind == MitamaMenuKind.DONATE) {
        ServerPlayer onlineGod = viewer.server.getPlayerList().getPlayer(targetUuid);

        if (onlineGod == null) {
          LivingEntity mobOrTarget = findLivingByUuid(viewer, targetUuid);

          if (mobOrTarget != null) {
            source = mobOrTarget;
          }
        }
      }

      for (ManasSkillInstance skill : SkillAPI.getSkillsFrom(source).getLearnedSkills()) {
        ResourceLocation id = skill.getSkillId();

        if (id.equals(AllSkills.MITAMA_FAITH.get().getRegistryName())) {
          continue;
        }

        // Skills that are not tensura Skill instances still appear, under the type "OTHER".
        String type = "OTHER";

        if (skill.getSkill() instanceof Skill tensuraSkill) {
          // Resistance skills are hidden when a non-player's skills are listed.
          if (!(source instanceof ServerPlayer) && tensuraSkill.getType() == SkillType.RESISTANCE) {
            continue;
          }

          type = tensuraSkill.getType().name();
        }

        entries.add(new MitamaOfferingEntry(
            id,
            skill.getSkill().getName().getString(),
            type,
            skill.getMastery(),
            skillValue(skill)
        ));
      }
    }

    entries.sort(Comparator.comparing(MitamaOfferingEntry::type).thenComparing(entry -> entry.id().toString()));
    return entries;
  }

  /**
   * Applies a menu choice. A non-null skillId selects the skill path; otherwise the stat and
   * amount are used. DONATE covers two directions: the actor offering to its god, or the actor as
   * god taking from one of its own followers. GIFT has the god give to a follower, and CREATE uses
   * only skillId. Any other kind returns false.
   */
  public static boolean performMenuAction(
      ServerPlayer actor,
      MitamaMenuKind kind,
      UUID targetUuid,
      MitamaOfferingStat stat,
      double amount,
      ResourceLocation skillId
  ) {
    if (kind == MitamaMenuKind.DONATE) {
      // First direction: the handler reports a god for the actor and that god is the menu target,
      // so the actor is the donor.
      ServerPlayer god = MitamaFaithHandler.findGodForFollower(actor);

      if (god != null && god.getUUID().equals(targetUuid)) {
        if (skillId != null) {
          return donateSkill(actor, god, skillId);
        }

        return donateStat(actor, god, stat, amount);
      }

      // Second direction: the actor holds this skill and the target is its follower, so the target
      // is the donor and the actor receives.
      Optional<ManasSkillInstance> optionalActorMitama =
          SkillAPI.getSkillsFrom(actor).getSkill(AllSkills.MITAMA_FAITH.get());

      if (optionalActorMitama.isPresent() && isFollower(optionalActorMitama.get(), targetUuid)) {
        LivingEntity donor = findLivingByUuid(actor, targetUuid);

        if (donor == null) {
          actor.sendSystemMessage(Component.literal("That worshipper is offline or too far away.").withStyle(ChatFormatting.RED));
          return false;
        }

        if (skillId != null) {
          return donateSkillFromLiving(donor, actor, skillId);
        }

        return donateStatFromLiving(donor, actor, stat, amount);
      }

      actor.sendSystemMessage(Component.literal("No valid Mitama offering target found.").withStyle(ChatFormatting.RED));
      return false;
    }

    if (kind == MitamaMenuKind.GIFT) {
      LivingEntity target = findLivingByUuid(actor, targetUuid);

      if (target == null) {
        actor.sendSystemMessage(Component.literal("That supporter is offline or too far away.").withStyle(ChatFormatting.RED));
        return false;
      }

      if (skillId != null) {
        return giveSkill(actor, target, skillId);
      }

      return giveStat(actor, target, stat, amount);
    }

    if (kind == MitamaMenuKind.CREATE) {
      return createSkill(actor, skillId);
    }

    return false;
  }

  /**
   * Player-to-player form of donateSkillFromLiving.
   */
  public static boolean donateSkill(ServerPlayer donor, ServerPlayer god, ResourceLocation skillId) {
    return donateSkillFromLiving(donor, god, skillId);
  }

  /**
   * Moves one skill from a follower to the god. The checks run in order: the god has this skill,
   * the donor is its follower, the skill is not this one, the donor has it, and it has
   * non-negative mastery and is not temporary. Each failure messages the donor if it is a player,
   * otherwise the god, and returns false.
   */
  public static boolean donateSkillFromLiving(LivingEntity donor, ServerPlayer god, ResourceLocation skillId) {
    Optional<ManasSkillInstance> optionalGodSkill =
        SkillAPI.getSkillsFrom(god).getSkill(AllSkills.MITAMA_FAITH.get());

    if (optionalGodSkill.isEmpty()) {
      return false;
    }

    ManasSkillInstance godSkill = optionalGodSkill.get();

    if (!isFollower(godSkill, donor.getUUID())) {
      if (donor instanceof ServerPlayer donorPlayer) {
        donorPlayer.sendSystemMessage(Component.literal("You are not this god's supporter.").withStyle(ChatFormatting.RED));
      } else {
        god.sendSystemMessage(Component.literal("That mob is not your worshipper.").withStyle(ChatFormatting.RED));
      }

      return false;
    }

    if (skillId.equals(AllSkills.MITAMA_FAITH.get().getRegistryName())) {
      if (donor instanceof ServerPlayer donorPlayer) {
        donorPlayer.sendSystemMessage(Component.literal("You cannot donate Mitama Faith itself.").withStyle(ChatFormatting.RED));
      }

      return false;
    }

    Skills donorSkills = SkillAPI.getSkillsFrom(donor);
    Optional<ManasSkillInstance> optionalDonorSkill = donorSkills.getSkill(skillId);

    if (optionalDonorSkill.isEmpty()) {
      if (donor instanceof ServerPlayer donorPlayer) {
        donorPlayer.sendSystemMessage(Component.literal("You do not have that skill.").withStyle(ChatFormatting.RED));
      } else {
        god.sendSystemMessage(Component.literal("That mob does not have that skill.").withStyle(ChatFormatting.RED));
      }

      return false;
    }

    ManasSkillInstance donated = optionalDonorSkill.get();

    if (donated.getMastery() < 0.0 || donated.isTemporarySkill()) {
      if (donor instanceof ServerPlayer donorPlayer) {
        donorPlayer.sendSystemMessage(Component.literal("That skill is not permanent enough to offer.").withStyle(ChatFormatting.RED));
      } else {
        god.sendSystemMessage(Component.literal("That mob skill is not stable enough to seize.").withStyle(ChatFormatting.RED));
      }

      return false;
    }

    // The skill is copied through an NBT round trip so the god receives its mastery and stored
    // data. The value is priced from the donor's instance before that instance is forgotten.
    ManasSkillInstance copy = ManasSkillInstance.fromNBT(donated.toNBT());
    copy.setRemoveTime(-1);

    double points = skillValue(donated);

    // The god must learn the copy before the donor forgets the original, so a refused learn leaves
    // the donor's skill untouched.
    boolean learned = SkillHelper.learnSkill(
        god,
        copy,
        -1,
        Component.literal("Faith offering: ").append(donated.getChatDisplayName(false)).withStyle(ChatFormatting.GOLD)
    );

    if (!learned) {
      if (donor instanceof ServerPlayer donorPlayer) {
        donorPlayer.sendSystemMessage(Component.literal("The god could not receive that skill.").withStyle(ChatFormatting.RED));
      } else {
        god.sendSystemMessage(Component.literal("You could not absorb that mob skill.").withStyle(ChatFormatting.RED));
      }

      return false;
    }

    donorSkills.forgetSkill(donated);
    donorSkills.markDirty();

    // Only a player donor earns worship for the god; taking a skill from a mob grants none.
    if (donor instanceof ServerPlayer donorPlayer) {
      addWorship(godSkill, points);

      donorPlayer.sendSystemMessage(Component.literal("You offered ")
          .append(donated.getChatDisplayName(false))
          .append(Component.literal(" for +" + format(points) + " Worship."))
          .withStyle(ChatFormatting.GOLD));

      god.sendSystemMessage(Component.literal(donor.getName().getString() + " offered ")
          .append(donated.getChatDisplayName(false))
          .append(Component.literal(" for +" + format(points) + " Worship."))
          .withStyle(ChatFormatting.GOLD));
    } else {
      god.sendSystemMessage(Component.literal("You seized ")
          .append(donated.getChatDisplayName(false))
          .append(Component.literal(" from " + donor.getName().getString() + "."))
          .withStyle(ChatFormatting.GOLD));
    }

    return true;
  }

  public static boolean donateStat(ServerPlayer donor, ServerPlayer god, MitamaOfferingStat stat, double amount) {
    return donateStatFromLiving(donor, god, stat, amount);
  }

  /**
   * Moves a stat from a follower to the god. A non-positive amount, or a god without this skill,
   * fails silently; a non-follower donor or a failed transfer is reported. Worship is the paid
   * amount times the stat's multiplier and is added only for player donors. For example, 1000
   * magicule at multiplier 0.5 gives 500 worship.
   */
  public static boolean donateStatFromLiving(LivingEntity donor, ServerPlayer god, MitamaOfferingStat stat, double amount) {
    Optional<ManasSkillInstance> optionalGodSkill =
        SkillAPI.getSkillsFrom(god).getSkill(AllSkills.MITAMA_FAITH.get());

    if (optionalGodSkill.isEmpty() || amount <= 0.0) {
      return false;
    }

    ManasSkillInstance godSkill = optionalGodSkill.get();

    if (!isFollower(godSkill, donor.getUUID())) {
      if (donor instanceof ServerPlayer donorPlayer) {
        donorPlayer.sendSystemMessage(Component.literal("You are not this god's supporter.").withStyle(ChatFormatting.RED));
      } else {
        god.sendSystemMessage(Component.literal("That mob is not your worshipper.").withStyle(ChatFormatting.RED));
      }

      return false;
    }

    double paid = transferStat(donor, god, stat, amount);

    if (paid <= 0.0) {
      if (donor instanceof ServerPlayer donorPlayer) {
        donorPlayer.sendSystemMessage(Component.literal("You do not have enough " + stat.display() + ".").withStyle(ChatFormatting.RED));
      } else {
        god.sendSystemMessage(Component.literal("That mob does not have enough " + stat.display() + ".").withStyle(ChatFormatting.RED));
      }

      return false;
    }

    double points = paid * stat.worshipMultiplier();

    if (donor instanceof ServerPlayer donorPlayer) {
      addWorship(godSkill, points);

      donorPlayer.sendSystemMessage(Component.literal("You donated " + format(paid) + " " + stat.display() + " for +" + format(points) + " Worship.")
          .withStyle(ChatFormatting.GOLD));

      god.sendSystemMessage(Component.literal(donor.getName().getString() + " donated " + format(paid) + " " + stat.display() + ".")
          .withStyle(ChatFormatting.GOLD));
    } else {
      god.sendSystemMessage(Component.literal("You extracted " + format(paid) + " " + stat.display() + " from " + donor.getName().getString() + ".")
          .withStyle(ChatFormatting.GOLD));
    }

    return true;
  }

  /**
   * The reverse of a stat donation: the god pays its own stat to a follower under the same
   * transfer rules, and worship does not change.
   */
  public static boolean giveStat(ServerPlayer god, LivingEntity target, MitamaOfferingStat stat, double amount) {
    Optional<ManasSkillInstance> optionalGodSkill =
        SkillAPI.getSkillsFrom(god).getSkill(AllSkills.MITAMA_FAITH.get());

    if (optionalGodSkill.isEmpty() || amount <= 0.0) {
      return false;
    }

    ManasSkillInstance godSkill = optionalGodSkill.get();

    if (!isFollower(godSkill, target.getUUID())) {
      god.sendSystemMessage(Component.literal("That target is not your supporter.").withStyle(ChatFormatting.RED));
      return false;
    }

    double paid = transferStat(god, target, stat, amount);

    if (paid <= 0.0) {
      god.sendSystemMessage(Component.literal("You do not have enough " + stat.display() + ".").withStyle(ChatFormatting.RED));
      return false;
    }

    god.sendSystemMessage(Component.literal("You bestowed " + format(paid) + " " + stat.display() + " on " + target.getName().getString() + ".")
        .withStyle(ChatFormatting.GREEN));

    if (target instanceof ServerPlayer targetPlayer) {
      targetPlayer.sendSystemMessage(Component.literal(god.getName().getString() + " bestowed " + format(paid) + " " + stat.display() + " on you.")
          .withStyle(ChatFormatting.GREEN));
    }

    return true;
  }

  /**
   * Gives one of the god's own skills to a follower and removes it from the god. The same
   * exclusions apply as for donations.
   */
  public static boolean giveSkill(ServerPlayer god, LivingEntity target, ResourceLocation skillId) {
    Optional<ManasSkillInstance> optionalGodSkill =
        SkillAPI.getSkillsFrom(god).getSkill(AllSkills.MITAMA_FAITH.get());

    if (optionalGodSkill.isEmpty()) {
      return false;
    }

    ManasSkillInstance godSkill = optionalGodSkill.get();

    if (!isFollower(godSkill, target.getUUID())) {
      god.sendSystemMessage(Component.literal("That target is not your supporter.").withStyle(ChatFormatting.RED));
      return false;
    }

    if (skillId.equals(AllSkills.MITAMA_FAITH.get().getRegistryName())) {
      god.sendSystemMessage(Component.literal("You cannot bestow Mitama Faith itself.").withStyle(ChatFormatting.RED));
      return false;
    }

    Optional<ManasSkillInstance> optionalSource = SkillAPI.getSkillsFrom(god).getSkill(skillId);

    if (optionalSource.isEmpty()) {
      god.sendSystemMessage(Component.literal("You do not have that skill.").withStyle(ChatFormatting.RED));
      return false;
    }

    ManasSkillInstance source = optionalSource.get();

    if (source.getMastery() < 0.0 || source.isTemporarySkill()) {
      god.sendSystemMessage(Component.literal("That skill is not stable enough to bestow.").withStyle(ChatFormatting.RED));
      return false;
    }

    ManasSkillInstance copy = ManasSkillInstance.fromNBT(source.toNBT());
    // The follower receives half the mastery, floored at zero, so mastery 80 becomes 40. The god
    // forgets its original only after the follower has learned the copy.
    copy.setMastery(Math.max(0.0, copy.getMastery() * 0.5));
    copy.setRemoveTime(-1);

    boolean learned = SkillHelper.learnSkill(
        target,
        copy,
        -1,
        Component.literal("Bestowed by faith: ").append(source.getChatDisplayName(false)).withStyle(ChatFormatting.GREEN)
    );

    if (!learned) {
      god.sendSystemMessage(Component.literal("The supporter could not receive that skill.").withStyle(ChatFormatting.RED));
      return false;
    }

    Skills godSkills = SkillAPI.getSkillsFrom(god);
    godSkills.forgetSkill(source);
    godSkills.markDirty();

    god.sendSystemMessage(Component.literal("You bestowed ")
        .append(source.getChatDisplayName(false))
        .append(Component.literal(" on " + target.getName().getString() + " and lost it."))
        .withStyle(ChatFormatting.GREEN));

    if (target instanceof ServerPlayer targetPlayer) {
      targetPlayer.sendSystemMessage(Component.literal("You received ")
          .append(source.getChatDisplayName(false))
          .append(Component.literal(" from your god."))
          .withStyle(ChatFormatting.GREEN));
    }

    return true;
  }

  /**
   * Spends worship to learn a registered skill. In order: the god has this skill and an id is
   * given, the id resolves to a tensura Skill, the type is creatable, worship covers the cost, the
   * god lacks the skill, and learning succeeds. Only then is the cost subtracted and a mastery
   * point added.
   */
  public static boolean createSkill(ServerPlayer god, ResourceLocation skillId) {
    Optional<ManasSkillInstance> optionalGodSkill =
        SkillAPI.getSkillsFrom(god).getSkill(AllSkills.MITAMA_FAITH.get());

    if (optionalGodSkill.isEmpty() || skillId == null) {
      return false;
    }

    ManasSkillInstance mitama = optionalGodSkill.get();
    ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);

    if (!(skill instanceof Skill tensuraSkill)) {
      god.sendSystemMessage(Component.literal("That skill cannot be created.").withStyle(ChatFormatting.RED));
      return false;
    }

    SkillType type = tensuraSkill.getType();

    if (type != SkillType.COMMON
        && type != SkillType.EXTRA
        && type != SkillType.INTRINSIC
        && type != SkillType.UNIQUE
        && type != SkillType.RESISTANCE) {
      god.sendSystemMessage(Component.literal("Mitama can only create up to Unique-class skills.").withStyle(ChatFormatting.RED));
      return false;
    }

    double cost = creationCost(type);

    // Compared against the clamped cached worship, so subtractWorship can take the full cost
    // afterward.
    if (getWorship(mitama) < cost) {
      god.sendSystemMessage(Component.literal("Not enough Worship. Need " + format(cost) + ".").withStyle(ChatFormatting.RED));
      return false;
    }

    if (SkillAPI.getSkillsFrom(god).getSkill(skill).isPresent()) {
      god.sendSystemMessage(Component.literal("You already have that skill.").withStyle(ChatFormatting.RED));
      return false;
    }

    boolean learned = SkillHelper.learnSkill(god, skill);

    if (!learned) {
      god.sendSystemMessage(Component.literal("Skill creation failed.").withStyle(ChatFormatting.RED));
      return false;
    }

    subtractWorship(mitama, cost);
    mitama.addMasteryPoint(god);

    god.sendSystemMessage(Component.literal("Faith created ")
        .append(skill.getName())
        .append(Component.literal(" for " + format(cost) + " Worship."))
        .withStyle(ChatFormatting.GOLD));

    return true;
  }

  /**
   * Worship value of a skill instance: a per-type base from config (5000 for other types or
   * non-tensura skills) plus mastery times a per-point bonus. Example: base 1000, divisor 100,
   * minimum bonus 20 and mastery 50 give a per-point bonus of max(20, 10) = 20 and a value of 1000
   * + 50 × 20 = 2000. Negative mastery adds nothing.
   */
  public static double skillValue(ManasSkillInstance instance) {
    double base = 5000.0;
    ManasSkill manasSkill = instance.getSkill();

    if (manasSkill instanceof Skill skill) {
      base = switch (skill.getType()) {
        case COMMON -> cfg().commonSkillWorship.get();
        case EXTRA -> cfg().extraSkillWorship.get();
        case INTRINSIC -> cfg().intrinsicSkillWorship.get();
        case RESISTANCE -> cfg().resistanceSkillWorship.get();
        case UNIQUE -> cfg().uniqueSkillWorship.get();
        case ULTIMATE -> cfg().ultimateSkillWorship.get();
        default -> 5000.0;
      };
    }

    return base + Math.max(0.0, instance.getMastery())
        * Math.max(cfg().skillMasteryMinimumBonus.get(), base / Math.max(1.0, cfg().skillMasteryDivisor.get()));
  }

  /**
   * Types outside the five creatable ones return Double.MAX_VALUE; the CREATE list and createSkill
   * only reach this with the five.
   */
  public static double creationCost(SkillType type) {
    return switch (type) {
      case COMMON -> cfg().createCommonCost.get();
      case EXTRA -> cfg().createExtraCost.get();
      case INTRINSIC -> cfg().createIntrinsicCost.get();
      case RESISTANCE -> cfg().createResistanceCost.get();
      case UNIQUE -> cfg().createUniqueCost.get();
      default -> Double.MAX_VALUE;
    };
  }

  /**
   * Short display form with two decimals and a B, M or K suffix: 1234567 becomes "1.23M" and 2500
   * becomes "2.50K", while values under 1000 are rounded to whole numbers. String.format uses the
   * default locale, so the decimal separator can vary.
   */
  public static String format(double value) {
    if (value >= 1_000_000_000.0) {
      return String.format("%.2fB", value / 1_000_000_000.0);
    }

    if (value >= 1_000_000.0) {
      return String.format("%.2fM", value / 1_000_000.0);
    }

    if (value >= 1_000.0) {
      return String.format("%.2fK", value / 1_000.0);
    }

    return String.format("%.0f", value);
  }

  /**
   * Recruits the living entity the user is looking at within the configured range. Players receive
   * an invitation and the invite cooldown; only Mob targets can be recruited directly, and not
   * ones that already follow.
   */
  private void recruit(ManasSkillInstance instance, LivingEntity entity) {
    if (EnergyHelper.isOutOfEnergy(entity, instance, 0)) {
      return;
    }

    LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, cfg().recruitRange.get(), false);

    // No target, the user itself or a dead target all end in the failure feedback without a
    // cooldown.
    if (target == null || target == entity || !target.isAlive()) {
      fail(entity);
      return;
    }

    if (target instanceof ServerPlayer player) {
      MitamaFaithHandler.sendInvite(entity, player);
      instance.setCoolDown(cfg().playerInviteCooldownTicks.get(), 0);
      entity.swing(InteractionHand.MAIN_HAND, true);
      return;
    }

    if (!(target instanceof Mob)) {
      fail(entity);
      return;
    }

    if (isFollower(instance, target.getUUID())) {
      if (entity instanceof Player player) {
        player.displayClientMessage(Component.literal(target.getName().getString() + " is already your worshipper.")
            .withStyle(ChatFormatting.YELLOW), true);
      }

      entity.swing(InteractionHand.MAIN_HAND, true);
      return;
    }

    // Recruitment needs either low health or a tiny EP ratio. Example: a mob with max health 40
    // and threshold 0.2 qualifies at 8 health or less. With ratio 0.01 and user EP 100000, it also
    // qualifies when its max EP is 1000 or less. User EP is raised to at least 1.
    double targetEp = EnergyHelper.getMaxEP(target);
    double userEp = Math.max(1.0, EnergyHelper.getMaxEP(entity));
    boolean lowHp = target.getHealth() <= target.getMaxHealth() * cfg().mobHpThreshold.get().floatValue();
    boolean crushedEp = targetEp <= userEp * cfg().mobEpThresholdRatio.get();

    if (!lowHp && !crushedEp) {
      if (entity instanceof Player player) {
        player.displayClientMessage(Component.literal("The target must be below 20% HP or below 1% of your EP.")
            .withStyle(ChatFormatting.RED), true);
      }

      fail(entity);
      return;
    }

    if (target.getType().getCategory().isFriendly()
        && targetEp > userEp * cfg().mobEpThresholdRatio.get()
        && !lowHp) {
      fail(entity);
      return;
    }

    // Ownership is set before the follower entry is added; tamable animals are tamed only when the
    // user is a player.
    setOwnedBy(entity, target);

    // Points scale with the mob's max EP and are at least 1: EP 50000 with divisor 100 gives 500
    // worship.
    double points = Math.max(1.0, targetEp / Math.max(1.0, cfg().mobWorshipEpDivisor.get()));
    addFollower(instance, target.getUUID(), target.getName().getString(), false, points);
    // Modifiers are refreshed at once instead of waiting for the next 80-tick refresh.
    applyFaithAttributes(instance, entity);
    instance.addMasteryPoint(entity);
    instance.setCoolDown(cfg().recruitSuccessCooldownTicks.get(), 0);

    entity.swing(InteractionHand.MAIN_HAND, true);
    entity.level().playSound(
        null,
        entity.getX(),
        entity.getY(),
        entity.getZ(),
        TensuraSoundEvents.BUFF_ACTIVATE.get(),
        SoundSource.PLAYERS,
        1.0F,
        1.4F
    );

    if (entity instanceof Player player) {
      player.displayClientMessage(Component.literal("Follower gained: +" + format(points) + " Worship")
          .withStyle(ChatFormatting.GOLD), true);
    }

    // Heart particles above the target's head mark the conversion for nearby clients.
    if (target.level() instanceof ServerLevel serverLevel) {
      serverLevel.sendParticles(
          ParticleTypes.HEART,
          target.getX(),
          target.getY() + target.getBbHeight() + 0.5,
          target.getZ(),
          12,
          0.5,
          0.5,
          0.5,
          0.02
      );
    }
  }

  /**
   * Player-only. With nothing targeted, it opens the user's own creation or status view. For a
   * targeted player follower, the offering menu is sent to that player, or when sneaking the god
   * opens a GIFT menu for them. A targeted mob follower opens DONATE (taking from the mob) or,
   * when sneaking, GIFT.
   */
  private void transfer(ManasSkillInstance instance, LivingEntity entity) {
    if (!(entity instanceof ServerPlayer player)) {
      fail(entity);
      return;
    }

    LivingEntity target = ObjectSelectionHelper.getTargetingEntity(player, cfg().transferRange.get(), false);

    if (target == null) {
      MitamaFaithHandler.openOwnCreationOrStatus(player);
      return;
    }

    if (!isFollower(instance, target.getUUID())) {
      fail(player);
      return;
    }

    if (target instanceof ServerPlayer supporter) {
      if (player.isShiftKeyDown()) {
        MitamaFaithHandler.openOfferingMenu(player, MitamaMenuKind.GIFT, supporter.getUUID(), supporter.getName().getString());
      } else {
        MitamaFaithHandler.sendOfferingMenuMessage(player, supporter);
        player.displayClientMessage(Component.literal("Offering menu sent to " + supporter.getName().getString())
            .withStyle(ChatFormatting.GOLD), true);
      }

      return;
    }

    if (player.isShiftKeyDown()) {
      MitamaFaithHandler.openOfferingMenu(player, MitamaMenuKind.GIFT, target.getUUID(), target.getName().getString());
    } else {
      MitamaFaithHandler.openOfferingMenu(player, MitamaMenuKind.DONATE, target.getUUID(), target.getName().getString());
    }
  }

  /**
   * Opens the creation menu aimed at the player themselves; non-players only get the failure
   * feedback.
   */
  private void openCreation(ManasSkillInstance instance, LivingEntity entity) {
    if (entity instanceof ServerPlayer player) {
      MitamaFaithHandler.openOfferingMenu(player, MitamaMenuKind.CREATE, player.getUUID(), player.getName().getString());
      return;
    }

    fail(entity);
  }

  /**
   * castBeams and castEdict pass the whole cast to their handlers with the same instance and
   * caster.
   */
  private void castBeams(ManasSkillInstance instance, LivingEntity entity) {
    MitamaDivineBeamsHandler.cast(instance, entity);
  }

  private void castEdict(ManasSkillInstance instance, LivingEntity entity) {
    MitamaAtomicEdictHandler.cast(instance, entity);
  }

  private static void healFollower(LivingEntity user, LivingEntity target, double worship) {
    target.heal((float) Math.min(
        Float.MAX_VALUE,
        cfg().followerHealBase.get()
            + worship / Math.max(1.0, cfg().followerHealWorshipDivisor.get())
    ));

    IExistence existence = TensuraStorages.getExistenceFrom(target);

    existence.setMagicule(Math.min(
        EnergyHelper.getMaxMagicule(target),
        existence.getMagicule()
            + cfg().followerEnergyBase.get()
            + worship / Math.max(1.0, cfg().followerEnergyWorshipDivisor.get())
    ));

    existence.setAura(Math.min(
        EnergyHelper.getMaxAura(target),
        existence.getAura()
            + cfg().followerEnergyBase.get()
            + worship / Math.max(1.0, cfg().followerEnergyWorshipDivisor.get())
    ));

    existence.markDirty();
  }

  /**
   * Each modifier is worship times a per-worship rate, added flat; worship 1000 at 0.01 health per
   * worship gives +10 max health. When worship falls, max health can drop below current health, so
   * health is clamped afterwards.
   */
  private static void applyFaithAttributes(ManasSkillInstance instance, LivingEntity entity) {
    double worship = getWorship(instance);

    AttributeHelper.addPermanentAttribute(
        entity,
        Attributes.MAX_HEALTH,
        HP_MODIFIER,
        worship * cfg().healthPerWorship.get(),
        AttributeModifier.Operation.ADD_VALUE
    );

    AttributeHelper.addPermanentAttribute(
        entity,
        Attributes.ATTACK_DAMAGE,
        DAMAGE_MODIFIER,
        worship * cfg().attackDamagePerWorship.get(),
        AttributeModifier.Operation.ADD_VALUE
    );

    AttributeHelper.addPermanentAttribute(
        entity,
        TensuraAttributes.MAX_MAGICULE,
        MAGICULE_MODIFIER,
        worship * cfg().maxMagiculePerWorship.get(),
        AttributeModifier.Operation.ADD_VALUE
    );

    AttributeHelper.addPermanentAttribute(
        entity,
        TensuraAttributes.MAX_AURA,
        AURA_MODIFIER,
        worship * cfg().maxAuraPerWorship.get(),
        AttributeModifier.Operation.ADD_VALUE
    );

    if (entity.getHealth() > entity.getMaxHealth()) {
      entity.setHealth(entity.getMaxHealth());
    }
  }

  /**
   * The toggle modifiers are fixed config amounts and do not scale with worship.
   */
  private static void applyNullAttributes(LivingEntity entity) {
    AttributeHelper.addPermanentAttribute(
        entity,
        TensuraAttributes.RESISTANCE_DEGRADATION,
        NULL_RESIST,
        cfg().nullResistanceDegradation.get(),
        AttributeModifier.Operation.ADD_VALUE
    );

    AttributeHelper.addPermanentAttribute(
        entity,
        TensuraAttributes.LAW_DEGRADATION,
        NULL_LAW,
        cfg().nullLawDegradation.get(),
        AttributeModifier.Operation.ADD_VALUE
    );

    AttributeHelper.addPermanentAttribute(
        entity,
        TensuraAttributes.DODGE_NEGATE_CHANCE,
        NULL_DODGE,
        cfg().nullDodgeNegateChance.get(),
        AttributeModifier.Operation.ADD_VALUE
    );
  }

  private static void removeNullAttributes(LivingEntity entity) {
    AttributeHelper.removeAttribute(entity, TensuraAttributes.RESISTANCE_DEGRADATION, NULL_RESIST);
    AttributeHelper.removeAttribute(entity, TensuraAttributes.LAW_DEGRADATION, NULL_LAW);
    AttributeHelper.removeAttribute(entity, TensuraAttributes.DODGE_NEGATE_CHANCE, NULL_DODGE);
  }

  /**
   * Checks online players first by UUID, then each loaded level, and returns only a living entity
   * that is alive. A null UUID or no match gives null.
   */
  public static LivingEntity findLivingByUuid(ServerPlayer searcher, UUID uuid) {
    if (uuid == null) {
      return null;
    }

    ServerPlayer online = searcher.server.getPlayerList().getPlayer(uuid);

    if (online != null) {
      return online;
    }

    for (ServerLevel level : searcher.server.getAllLevels()) {
      Entity entity = level.getEntity(uuid);

      if (entity instanceof LivingEntity living && living.isAlive()) {
        return living;
      }
    }

    return null;
  }

  /**
   * Moves a stat and returns the amount actually paid, or 0 when nothing moved. The request is
   * floored to a whole number first, so 12.9 becomes 12 and 0.5 becomes 0 and fails. Magicule and
   * aura move base maximum and leave the donor at least 2; EP moves from both pools; souls move as
   * an integer count.
   */
  private static double transferStat(LivingEntity from, LivingEntity to, MitamaOfferingStat stat, double requested) {
    if (!Double.isFinite(requested) || requested <= 0.0) {
      return 0.0;
    }

    double amount = Math.floor(requested);

    if (amount <= 0.0) {
      return 0.0;
    }

    IExistence fromEx = TensuraStorages.getExistenceFrom(from);
    IExistence toEx = TensuraStorages.getExistenceFrom(to);

    if (stat == MitamaOfferingStat.MAGICULE) {
      double paid = transferBaseAttribute(from, to, TensuraAttributes.MAX_MAGICULE, amount, 2.0);

      if (paid <= 0.0) {
        return 0.0;
      }

      // After the maxima change, the current energy of both sides is clamped, since the donor's
      // current pool may now exceed its lowered maximum.
      clampEnergy(from);
      clampEnergy(to);

      // The recipient also gains the paid amount as current magicule, capped at its new maximum;
      // the donor's current pool is only clamped.
      toEx.setMagicule(Math.min(EnergyHelper.getMaxMagicule(to), toEx.getMagicule() + paid));
      fromEx.markDirty();
      toEx.markDirty();

      return paid;
    }

    if (stat == MitamaOfferingStat.AURA) {
      double paid = transferBaseAttribute(from, to, TensuraAttributes.MAX_AURA, amount, 2.0);

      if (paid <= 0.0) {
        return 0.0;
      }

      clampEnergy(from);
      clampEnergy(to);

      toEx.setAura(Math.min(EnergyHelper.getMaxAura(to), toEx.getAura() + paid));
      fromEx.markDirty();
      toEx.markDirty();

      return paid;
    }

    // EP transfers change maxima only; the recipient gets no current energy beyond what the clamp
    // leaves.
    if (stat == MitamaOfferingStat.EP) {
      double paid = transferBaseEP(from, to, amount, 2.0);

      if (paid <= 0.0) {
        return 0.0;
      }

      clampEnergy(from);
      clampEnergy(to);

      fromEx.markDirty();
      toEx.markDirty();

      return paid;
    }

    if (stat == MitamaOfferingStat.SOULS) {
      // All-or-nothing: asking for more souls than the donor holds pays nothing.
      if (amount > fromEx.getSoulPoints()) {
        return 0.0;
      }

      int paid = (int) Math.min((double) Integer.MAX_VALUE, amount);

      if (paid <= 0) {
        return 0.0;
      }

      fromEx.setSoulPoints(fromEx.getSoulPoints() - paid);
      // The recipient's sum is computed in double and capped at Integer.MAX_VALUE, so the count
      // cannot wrap around.
      toEx.setSoulPoints((int) Math.min((double) Integer.MAX_VALUE, (double) toEx.getSoulPoints() + (double) paid));
      fromEx.markDirty();
      toEx.markDirty();

      return paid;
    }

    return 0.0;
  }

  /**
   * All-or-nothing move of a base value. Example: a donor base of 100 with minimumLeft 2 has 98
   * available. A request of 98 leaves the donor at 2 and adds 98 to the recipient, while a request
   * of 99 changes nothing and returns 0. Either side lacking the attribute also returns 0.
   */
  private static double transferBaseAttribute(
      LivingEntity from,
      LivingEntity to,
      Holder<Attribute> attribute,
      double requested,
      double minimumLeft
  ) {
    if (requested <= 0.0 || !Double.isFinite(requested)) {
      return 0.0;
    }

    AttributeInstance fromAttribute = from.getAttribute(attribute);
    AttributeInstance toAttribute = to.getAttribute(attribute);

    if (fromAttribute == null || toAttribute == null) {
      return 0.0;
    }

    double fromBase = getBaseTransferValue(from, attribute);
    double toBase = getBaseTransferValue(to, attribute);
    double available = Math.max(0.0, fromBase - minimumLeft);

    if (requested > available) {
      return 0.0;
    }

    setBaseTransferValue(from, attribute, Math.max(minimumLeft, fromBase - requested));
    setBaseTransferValue(to, attribute, toBase + requested);

    return requested;
  }

  /**
   * Takes EP from both donor base pools in proportion and gives half of it to each recipient pool.
   * Example: donor magicule 300, aura 100 and a request of 200 take 150 magicule and 50 aura,
   * leaving 150 and 50, while the recipient gains 100 in each pool. The donor's total must stay at
   * or above minimumTotalLeft, and each donor pool stays at least 1.
   */
  private static double transferBaseEP(LivingEntity from, LivingEntity to, double requested, double minimumTotalLeft) {
    if (requested <= 0.0 || !Double.isFinite(requested)) {
      return 0.0;
    }

    AttributeInstance fromMagicule = from.getAttribute(TensuraAttributes.MAX_MAGICULE);
    AttributeInstance fromAura = from.getAttribute(TensuraAttributes.MAX_AURA);
    AttributeInstance toMagicule = to.getAttribute(TensuraAttributes.MAX_MAGICULE);
    AttributeInstance toAura = to.getAttribute(TensuraAttributes.MAX_AURA);

    if (fromMagicule == null || fromAura == null || toMagicule == null || toAura == null) {
      return 0.0;
    }

    double magicBase = EnergyHelper.getBaseMaxMagicule(from);
    double auraBase = EnergyHelper.getBaseMaxAura(from);
    double total = magicBase + auraBase;
    double available = Math.max(0.0, total - minimumTotalLeft);

    if (requested > available || total <= minimumTotalLeft) {
      return 0.0;
    }

    double magicPaid = requested * (magicBase / total);
    double auraPaid = requested - magicPaid;

    EnergyHelper.setMaxMagicule(from, Math.max(1.0, magicBase - magicPaid));
    EnergyHelper.setMaxAura(from, Math.max(1.0, auraBase - auraPaid));
    EnergyHelper.setMaxMagicule(to, EnergyHelper.getBaseMaxMagicule(to) + requested * 0.5);
    EnergyHelper.setMaxAura(to, EnergyHelper.getBaseMaxAura(to) + requested * 0.5);

    return requested;
  }

  /**
   * Magicule and aura bases come from EnergyHelper; any other attribute uses its vanilla base
   * value, or 0 if the attribute is missing.
   */
  private static double getBaseTransferValue(LivingEntity entity, Holder<Attribute> attribute) {
    if (attribute.equals(TensuraAttributes.MAX_MAGICULE)) {
      return EnergyHelper.getBaseMaxMagicule(entity);
    }

    if (attribute.equals(TensuraAttributes.MAX_AURA)) {
      return EnergyHelper.getBaseMaxAura(entity);
    }

    AttributeInstance instance = entity.getAttribute(attribute);
    return instance == null ? 0.0 : instance.getBaseValue();
  }

  /**
   * Writes a base value with the same routing as getBaseTransferValue; a missing attribute is
   * ignored.
   */
  private static void setBaseTransferValue(LivingEntity entity, Holder<Attribute> attribute, double value) {
    if (attribute.equals(TensuraAttributes.MAX_MAGICULE)) {
      EnergyHelper.setMaxMagicule(entity, value);
      return;
    }

    if (attribute.equals(TensuraAttributes.MAX_AURA)) {
      EnergyHelper.setMaxAura(entity, value);
      return;
    }

    AttributeInstance instance = entity.getAttribute(attribute);

    if (instance != null) {
      instance.setBaseValue(value);
    }
  }

  /**
   * Lowers current magicule and aura to the current maxima and never raises them.
   */
  private static void clampEnergy(LivingEntity entity) {
    var existence = TensuraStorages.getExistenceFrom(entity);
    existence.setMagicule(Math.min(existence.getMagicule(), EnergyHelper.getMaxMagicule(entity)));
    existence.setAura(Math.min(existence.getAura(), EnergyHelper.getMaxAura(entity)));
    existence.markDirty();
  }

  /**
   * Drops mob followers that cannot be found near the owner; player entries are always kept. The
   * search covers only the owner's level within 128 blocks, so a living mob that is far away, in
   * another dimension or unloaded is removed too, along with its points.
   */
  private void cleanDeadFollowers(ManasSkillInstance instance, LivingEntity entity) {
    CompoundTag tag = instance.getOrCreateTag();
    ListTag followers = tag.getList(FOLLOWERS, 10);
    ListTag kept = new ListTag();
    boolean changed = false;

    for (Tag raw : followers) {
      CompoundTag follower = (CompoundTag) raw;
      UUID uuid = follower.getUUID("UUID");
      boolean player = follower.getBoolean("Player");

      if (!player && findEntity(entity, uuid) == null) {
        changed = true;
        continue;
      }

      kept.add(follower);
    }

    if (changed) {
      tag.put(FOLLOWERS, kept);
      recalcWorship(instance);
      instance.markDirty();
    }
  }

  /**
   * The total is the bonus pool, which may be negative, plus each follower's points floored at 0.
   * The stored total can therefore be negative, and getWorship clamps it.
   */
  private static void recalcWorship(ManasSkillInstance instance) {
    double total = instance.getOrCreateTag().getDouble(WORSHIP_BONUS);
    ListTag followers = instance.getOrCreateTag().getList(FOLLOWERS, 10);

    for (Tag raw : followers) {
      total += Math.max(0.0, ((CompoundTag) raw).getDouble("Points"));
    }

    instance.getOrCreateTag().putDouble(WORSHIP, total);
  }

  private static CompoundTag getFollower(ManasSkillInstance instance, UUID uuid) {
    return getFollowerFromList(instance.getOrCreateTag().getList(FOLLOWERS, 10), uuid);
  }

  /**
   * Linear scan that returns the first entry with a matching UUID; entries without a UUID tag are
   * skipped.
   */
  private static CompoundTag getFollowerFromList(ListTag followers, UUID uuid) {
    for (Tag raw : followers) {
      CompoundTag follower = (CompoundTag) raw;

      if (follower.hasUUID("UUID") && Objects.equals(follower.getUUID("UUID"), uuid)) {
        return follower;
      }
    }

    return null;
  }

  /**
   * Searches entities in a box grown by 128 blocks around the owner, excluding the owner itself;
   * on the client it returns null.
   */
  private static Entity findEntity(LivingEntity owner, UUID uuid) {
    if (uuid == null || owner.level().isClientSide()) {
      return null;
    }

    for (Entity entity : owner.level().getEntities(owner, owner.getBoundingBox().inflate(128.0))) {
      if (Objects.equals(entity.getUUID(), uuid)) {
        return entity;
      }
    }

    return null;
  }

  /**
   * Sets the target's permanent owner in its existence data and tames tamable animals for player
   * owners. It also clears a mob's current attack target.
   */
  private static void setOwnedBy(LivingEntity owner, LivingEntity target) {
    var existence = TensuraStorages.getExistenceFrom(target);
    existence.setPermanentOwner(owner.getUUID());
    existence.markDirty();

    if (target instanceof TamableAnimal tamable && owner instanceof Player player) {
      tamable.tame(player);
    }

    if (target instanceof Mob mob) {
      mob.setTarget(null);
    }
  }

  private static boolean isOwnedBy(LivingEntity owner, LivingEntity target) {
    if (target == owner) {
      return true;
    }

    LivingEntity subordinateOwner = SubordinateHelper.getSubordinateOwner(target);

    if (subordinateOwner != null && Objects.equals(subordinateOwner.getUUID(), owner.getUUID())) {
      return true;
    }

    if (target instanceof TamableAnimal tamable) {
      return tamable.isOwnedBy(owner);
    }

    var existence = TensuraStorages.getExistenceFrom(target);
    return Objects.equals(existence.getPermanentOwner(), owner.getUUID());
  }

  /**
   * Feedback for a failed activation: a translated action-bar message for players and the failure
   * sound for everyone nearby.
   */
  private void fail(LivingEntity entity) {
    if (entity instanceof Player player) {
      player.displayClientMessage(Component.translatable("tensura.ability.activation_failed").withStyle(ChatFormatting.RED), true);
    }

    entity.level().playSound(
        null,
        entity.getX(),
        entity.getY(),
        entity.getZ(),
        TensuraSoundEvents.GENERIC_CAST_FAIL.get(),
        SoundSource.PLAYERS,
        1.0F,
        1.0F
    );
  }

  /**
   * One row of an offering menu. value is the worship a skill is worth, or its creation cost in
   * the CREATE list, where mastery is always 0.
   */
  public record MitamaOfferingEntry(
      ResourceLocation id,
      String name,
      String type,
      double mastery,
      double value
  ) {
  }

  /**
   * Menu kinds: DONATE moves skills or stats toward the god, GIFT moves them from the god to a
   * follower, and CREATE spends worship on new skills.
   */
  public enum MitamaMenuKind {
    DONATE,
    GIFT,
    CREATE
  }

  /**
   * Stats that can be transferred, each with a label and a worship multiplier. The multipliers are
   * read from config once, when the enum is initialized, not on each use like cfg() elsewhere.
   */
  public enum MitamaOfferingStat {
    MAGICULE("Max MP", cfg().magiculeWorshipMultiplier.get()),
    AURA("Max Aura", cfg().auraWorshipMultiplier.get()),
    EP("EP", cfg().epWorshipMultiplier.get()),
    SOULS("Souls", cfg().soulWorshipMultiplier.get());

    private final String display;
    private final double worshipMultiplier;

    MitamaOfferingStat(String display, double worshipMultiplier) {
      this.display = display;
      this.worshipMultiplier = worshipMultiplier;
    }

    public String display() {
      return display;
    }

    public double worshipMultiplier() {
      return worshipMultiplier;
    }
  }
}
