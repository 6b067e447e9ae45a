/*
 * Implements a five-mode ultimate skill; the mode index cycles 1 to 5 through nextMode and selects
 * what pressing or holding does. Holding mode 3 keeps a set of gate entities behind the player and
 * fires beams from them every two ticks. Holding mode 4 keeps a magic-circle entity overhead and
 * rains beams from it. Mode 5 is handed to EnumaElishLogic, and presses in modes 1 to 3 imprison
 * targets, open the storehouse or borrow the Gilgamesh skill's own press. Every beam is launched
 * from an invisible armor stand tagged with the owner's UUID; the Forge event handlers read that
 * tag to spare the owner, undo cancels, ignore resistance and add void damage. Gates and stands
 * are tracked in static maps keyed by player UUID, and the instance tag holds the last held game
 * time and the circle UUID, which onTick compares to despawn things once holding stops.
 */
package com.github.prinevo.moreskills.ability.skill.ultimate;

import com.github.manasmods.manascore.api.skills.ManasSkill;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.api.skills.SkillAPI;
import com.github.manasmods.manascore.api.skills.capability.SkillStorage;
import com.github.manasmods.manascore.api.skills.event.UnlockSkillEvent;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.SkillUtils;
import com.github.manasmods.tensura.ability.TensuraSkill;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.ability.skill.resist.AbnormalConditionNullification;
import com.github.manasmods.tensura.capability.ep.TensuraEPCapability;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.entity.magic.beam.BeamProjectile;
import com.github.manasmods.tensura.registry.attribute.TensuraAttributeRegistry;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.registry.skill.ExtraSkills;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;
import com.github.manasmods.tensura.util.damage.TensuraDamageSource;
import com.github.manasmods.tensura.world.TensuraGameRules;
import com.github.prinevo.moreskills.ability.skill.ultimate.enuma.EnumaElishLogic;
import com.github.prinevo.moreskills.ability.skill.ultimate.enuma.KingsStorehouseLogic;
import com.github.prinevo.moreskills.vfx.FirstKingVfxEntities;
import com.github.prinevo.moreskills.vfx.entity.GobMagicCircleEntity;

import io.github.Memoires.trmysticism.api.IWeaponStorageUlt;
import io.github.Memoires.trmysticism.capability.race.IMysticismPlayerCapability;
import io.github.Memoires.trmysticism.capability.race.MysticismPlayerCapability;
import io.github.Memoires.trmysticism.entity.skill.GateEntity;
import io.github.Memoires.trmysticism.registry.entity.MysticismEntityTypes;
import io.github.Memoires.trmysticism.registry.skill.UltimateSkills;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.jetbrains.annotations.NotNull;

/**
 * Implementing EnumaElishLogic.Context lets mode 5 pass this object into EnumaElishLogic.onHeld,
 * so that logic can spawn beams through the same spawnStandBeam used by modes 3 and 4.
 */
public class FirstKingOfHistorySkill extends Skill implements IWeaponStorageUlt, EnumaElishLogic.Context {

    // ================= Marker key + grief flag =================
    private static final String TAG_LAST_HELD_GT = "fkih_last_held_gt";
    /**
     * Key in the skill instance tag that holds the circle entity's UUID, so ensureMagicCircle
     * reuses one circle and tickMagicCircleFollow can find it to move or remove it. The last-held
     * key above holds the game time of the latest held tick, which the cleanup paths compare
     * against the current time.
     */
    private static final String TAG_CIRCLE_UUID  = "fkih_circle_uuid";

    // ArmorStand data
    private static final String STAND_KILL_GT = "fkih_kill_gt";
    /**
     * Public, and set only on beam stands spawned while the skill-grief game rule is off; nothing
     * in this class reads it back.
     */
    public  static final String TAG_NO_GRIEF  = "fkih_no_grief";

    // FKIH beam ownership markers (for self-hit prevention + void reapply)
    private static final String TAG_FKIH_BEAM_STAND     = "fkih_beam_stand";
    /**
     * Written into each beam stand's persistent data; getFkBeamOwner reads it back to tell whose
     * beam hit a target.
     */
    private static final String TAG_FKIH_BEAM_OWNER     = "fkih_beam_owner";
    /**
     * Set on a target only while the extra void hit is applied, so a damage event raised during
     * that hit cannot add void damage again.
     */
    private static final String TAG_FKIH_VOID_REENTRY   = "fkih_void_reentry";
    /**
     * Extra void damage is the post-resistance beam damage times this value; a 300 hit adds a 600
     * void hit.
     */
    private static final float  VOID_DMG_MULT = 2.0f;

    /**
     * Resolved once when the class loads; isFkBeam compares entity types to it by identity, so any
     * entity of this type counts as a beam.
     */
    private static final EntityType<? extends BeamProjectile> BEAM_TYPE = MysticismEntityTypes.ENUMA_ELISH.get();

    // ================= GOB TUNING =================
    private static final int   GOB_INTERVAL_TICKS   = 2;
    /**
     * Count that ensureGobGates tops the gate list up to on every held tick in mode 3.
     */
    private static final int   GOB_GATES            = 14;
    /**
     * Upper bound on beams per firing cycle; gobCycle also caps it at the number of live gates.
     */
    private static final int   GOB_BEAMS_PER_CYCLE  = 14;

    private static final float GOB_BEAM_DPS    = 22000f;
    private static final float GOB_BEAM_RADIUS = 2.3f;
    /**
     * Stands live this many game ticks; cleanupShooterStands discards them once the kill time
     * stored on them is reached.
     */
    private static final int   STAND_LIFE_TICKS_GOB = 26;

    /**
     * The gate box is centred 7 blocks behind the player at 1.6 above the feet; gates land within
     * plus or minus 5 sideways, plus or minus 5 further back and plus or minus 1 vertically.
     */
    private static final double GOB_BOX_BACK_DIST   = 7.0;
    private static final double GOB_BOX_WIDTH       = 10.0;
    private static final double GOB_BOX_DEPTH       = 10.0;
    private static final double GOB_BOX_HEIGHT      = 2.0;

    /**
     * Gates are only removed once at least this many ticks have passed since the last held tick.
     */
    private static final int GOB_GATE_DESPAWN_GRACE_TICKS = 10;

    // ================= Maximum Gilgamesh tuning =================
    private static final double GOB_MAX_HEIGHT      = 22.0;
    /**
     * Used both as the circle's radius and as the outer radius for beam origins; origins fall
     * between 0.35 and 1.0 of it, so 16.1 to 46 blocks from the centre.
     */
    private static final double GOB_MAX_RADIUS      = 46.0;
    private static final int    GOB_MAX_INTERVAL    = 2;
    /**
     * With an interval of 2 ticks this is 44 beams every other tick, 440 beam spawns per second of
     * holding.
     */
    private static final int    GOB_MAX_BEAMS       = 44;
    private static final float  GOB_MAX_DPS         = 2600f;
    private static final float  GOB_MAX_BEAM_RADIUS = 3.6f;
    /**
     * Beam ground targets are picked within plus or minus 26 blocks on x and z around the user's
     * feet.
     */
    private static final double GOB_MAX_SPREAD      = 26.0;
    private static final int    STAND_LIFE_TICKS_MAXIMUM = 26;

    // ================= Storage for gates + beams =================
    private static final Map<UUID, List<GateEntity>> GATE_MAP  = new HashMap<>();
    /**
     * Both maps are static, so they are shared by every instance of this skill and keyed by player
     * UUID; non-player users never get entries, so their gates are never made and their stands are
     * never tracked.
     */
    private static final Map<UUID, List<UUID>>       STAND_MAP = new HashMap<>();
    // ================= Constructor =================
    public FirstKingOfHistorySkill() {
        // Registering on the Forge event bus is what lets the @SubscribeEvent methods below
        // receive events; each new instance of this class registers another listener.
        super(SkillType.ULTIMATE);
        MinecraftForge.EVENT_BUS.register(this);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("tensuramoreskills", "textures/skill/ultimate/firstking.png");
    }

    @Override
    public int getMaxMastery() { return 4500; }

    @Override
    public double getObtainingEpCost() { return 9_000_000.0; }

    @Override
    public boolean meetEPRequirement(Player entity, double newEP) {
        // Checked only on the server; the client always reports the requirement as unmet.
        if (entity.f_19853_.f_46443_) return false;
        // The EP value is not used; the player must be a hero egg or true hero and must also have
        // Gilgamesh mastered.
        boolean heroReq = TensuraPlayerCapability.isHeroEgg(entity) || TensuraPlayerCapability.isTrueHero(entity);
        if (!heroReq) return false;
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        if (storage == null) return false;
        ManasSkill gilgamesh = SkillAPI.getSkillRegistry().getValue(UltimateSkills.GILGAMESH.getId());
        // If the player does not have the Gilgamesh skill at all, the empty Optional yields false.
        boolean masteredGil = storage.getSkill(gilgamesh).map(inst -> inst.isMastered(entity)).orElse(false);
        return masteredGil;
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, @NotNull LivingEntity entity, @NotNull UnlockSkillEvent event) {
        // On learning, the entity is also granted Heavenly Eye, which is then toggled on if it is
        // present in the skill storage.
        if (entity.f_19853_.f_46443_) return;
        ManasSkill heavenlyEye = ExtraSkills.HEAVENLY_EYE.get();
        SkillUtils.learnSkill(entity, heavenlyEye);
        SkillAPI.getSkillsFrom(entity).getSkill(heavenlyEye).ifPresent(s -> s.setToggled(true));
    }

    // ================= Modes =================
    @Override public int modes() { return 5; }

    @Override
    public int nextMode(LivingEntity entity, TensuraSkillInstance instance, boolean reverse) {
        int m = instance.getMode();
        // Wraps both ways: reversing from 1 gives 5, and advancing from 5 gives 1.
        if (reverse) return (m == 1) ? 5 : m - 1;
        return (m == 5) ? 1 : m + 1;
    }

    @Override
    public Component getModeName(int mode) {
        // Mode names come from translation keys ending in the mode number, so modes 1 to 5 each
        // need a key.
        return Component.m_237115_("tensuramoreskills.skill.mode.first_king_of_history." + mode);
    }

    // ================= Hold skill support =================
    @Override public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living) { return true; }
    /**
     * Ticking is always allowed, which is what drives onTick's cleanup even when the skill is not
     * held.
     */
    @Override public boolean canTick(ManasSkillInstance instance, LivingEntity entity) { return true; }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity) {
        int mode = instance.getMode();

        // Presses do nothing in modes 4 and 5; those modes only act while held.
        if (mode == 1) { pressEnkidu(instance, entity); return; }

        if (mode == 2) {
            // Mode 2 is server-side and player-only; a non-player press sets no cooldown.
            if (entity.f_19853_.f_46443_) return;
            if (entity instanceof Player p) {
                KingsStorehouseLogic.onPressed(instance, p);
                instance.setCoolDown(5);
                instance.markDirty();
            }
            return;
        }

        // Mode 3's press borrows Gilgamesh's mode 3 press rather than doing anything itself.
        if (mode == 3) { delegateGilgameshPress(entity, 3); return; }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        // On the client, holding is reported as continuing so the server decides when it ends.
        if (entity.f_19853_.f_46443_) return true;

        int mode = instance.getMode();
        CompoundTag tag = instance.getOrCreateTag();
        // Written every held tick in every mode; cleanup and circle-follow treat a gap of at most
        // 1 tick to the current game time as still holding.
        tag.m_128356_(TAG_LAST_HELD_GT, entity.f_19853_.m_46467_());

        if (mode == 3) {
            // Mode 3 costs 5000 magicule per held tick; returning false ends the hold.
            if (SkillHelper.outOfMagicule(entity, 5000)) return false;

            // Top-up must come before repositioning, so gates spawned this tick are placed in the
            // box at once.
            ensureGobGates(entity, instance, GOB_GATES);
            repositionGobGates(entity, instance);

            // Fires only on even held ticks and grants one mastery point per firing cycle.
            if (heldTicks % GOB_INTERVAL_TICKS == 0) {
                gobCycle(entity, instance, heldTicks);
                instance.addMasteryPoint(entity);
            }
            return true;
        }

        if (mode == 4) {
            // Mode 4 costs 8000 magicule per held tick.
            if (SkillHelper.outOfMagicule(entity, 8000)) return false;

            ensureMagicCircle(entity, instance);

            gobMaximum(entity, instance, heldTicks);

            // Mode 4 grants mastery only every 40 held ticks.
            if (heldTicks % 40 == 0) instance.addMasteryPoint(entity);
            return true;
        }

        if (mode == 5) {
            // Mode 5's result decides whether the hold continues.
            return EnumaElishLogic.onHeld(instance, entity, heldTicks, this);
        }

        return true;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // All tick work is server-side.
        if (entity.f_19853_.f_46443_) return;

        if ((entity.f_19797_ % 20) == 0) {
            // Reapplied every 20 ticks with a 40-tick duration, so the effect never lapses between
            // refreshes while the skill ticks.
            entity.m_7292_(new MobEffectInstance(MobEffects.f_19621_, 40, 24, false, false, false));
        }

        if (entity instanceof Player p) {
            List<GateEntity> gates = GATE_MAP.get(p.m_20148_());
            // Drops gates that died or were removed since the last tick, so later code sees only
            // live gates.
            if (gates != null) gates.removeIf(g -> g == null || !g.m_6084_());
        }

        // Cleanup runs before the circle follow; stand cleanup scans every owner's stands, not
        // just this entity's.
        cleanupGobGatesWhenNotHolding(entity, instance);
        cleanupShooterStands(entity.f_19853_);

        tickMagicCircleFollow(entity, instance);
    }

    // =====================================================================================
    // Incoming magic / void damage nullification
    // =====================================================================================
    private boolean isAnyMagicDamage(DamageSource src) {
        // Counts as magic if either of the first two checks passes, or if a Tensura source carries
        // a skill or a non-zero MP or AP cost.
        if (src == null) return false;
        if (src.m_19387_() || DamageSourceHelper.isTensuraMagic(src)) return true;
        if (src instanceof TensuraDamageSource tensuraSrc) {
            return tensuraSrc.getSkill() != null || tensuraSrc.getMpCost() != 0 || tensuraSrc.getApCost() != 0;
        }
        return false;
    }

    private boolean isVoidDamage(DamageSource src) {
        if (src == null) return false;

        // Void damage is the out-of-world source itself by identity, or any source with both of
        // the flags tested next set.
        if (src == DamageSource.f_19317_) return true;
        return src.m_19376_() && src.m_19378_();
    }

    @Override
    public void onBeingDamaged(ManasSkillInstance instance, @NotNull LivingAttackEvent event) {
        // Only acts when the skill is toggled on; already cancelled attacks are left as they are.
        if (event.isCanceled()) return;
        if (!instance.isToggled()) return;

        DamageSource src = event.getSource();
        if (isAnyMagicDamage(src) || isVoidDamage(src)) event.setCanceled(true);
    }

    // =====================================================================================
    // Beam owner identification (stand carries UUID key)
    // =====================================================================================
    private UUID getFkBeamOwner(DamageSource src) {
        // Tries three routes to a tagged stand: the attacker is the stand, the direct entity is a
        // beam owned by the stand, or the attacker is such a beam. A tagged stand without an owner
        // UUID yields null.
        if (src == null) return null;

        Entity direct = src.m_7640_();
        Entity attacker = src.m_7639_();

        if (attacker instanceof ArmorStand stand && stand.getPersistentData().m_128471_(TAG_FKIH_BEAM_STAND)) {
            if (stand.getPersistentData().m_128403_(TAG_FKIH_BEAM_OWNER)) return stand.getPersistentData().m_128342_(TAG_FKIH_BEAM_OWNER);
            return null;
        }

        if (direct instanceof BeamProjectile beam) {
            Entity beamOwner = beam.m_37282_(); // beam owner is stand
            if (beamOwner instanceof ArmorStand beamStand && beamStand.getPersistentData().m_128471_(TAG_FKIH_BEAM_STAND)) {
                if (beamStand.getPersistentData().m_128403_(TAG_FKIH_BEAM_OWNER)) return beamStand.getPersistentData().m_128342_(TAG_FKIH_BEAM_OWNER);
                return null;
            }
        }

        if (attacker instanceof BeamProjectile attackerBeam) {
            Entity attackerBeamOwner = attackerBeam.m_37282_(); // beam owner is stand
            if (attackerBeamOwner instanceof ArmorStand attackerBeamStand && attackerBeamStand.getPersistentData().m_128471_(TAG_FKIH_BEAM_STAND)) {
                if (attackerBeamStand.getPersistentData().m_128403_(TAG_FKIH_BEAM_OWNER)) return attackerBeamStand.getPersistentData().m_128342_(TAG_FKIH_BEAM_OWNER);
                return null;
            }
        }

        return null;
    }

    /**
     * Broader than getFkBeamOwner: any entity of the beam type counts even without a tagged stand,
     * so beams of that type from other skills also match here.
     */
    private boolean isFkBeam(DamageSource src) {
        if (src == null) return false;

        Entity direct = src.m_7640_();
        Entity attacker = src.m_7639_();

        if (direct != null && direct.m_6095_() == BEAM_TYPE) return true;
        if (attacker != null && attacker.m_6095_() == BEAM_TYPE) return true;

        if (attacker instanceof ArmorStand stand && stand.getPersistentData().m_128471_(TAG_FKIH_BEAM_STAND)) return true;

        if (direct instanceof BeamProjectile beam) {
            Entity beamOwner = beam.m_37282_(); // stand
            if (beamOwner instanceof ArmorStand beamStand && beamStand.getPersistentData().m_128471_(TAG_FKIH_BEAM_STAND)) return true;
        }

        if (attacker instanceof BeamProjectile attackerBeam) {
            Entity attackerBeamOwner = attackerBeam.m_37282_(); // stand
            if (attackerBeamOwner instanceof ArmorStand attackerBeamStand && attackerBeamStand.getPersistentData().m_128471_(TAG_FKIH_BEAM_STAND)) return true;
        }

        return false;
    }

    private boolean isBeamOwnerHit(LivingEntity victim, DamageSource src) {
        // True only when the source resolves to a tagged stand whose stored owner UUID equals the
        // victim's UUID.
        if (victim == null || src == null) return false;
        UUID owner = getFkBeamOwner(src);
        return owner != null && victim.m_20148_().equals(owner);
    }

    // =====================================================================================
    // FK beams cannot hit the user
    // =====================================================================================
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public void fkih_beamsNeverHitOwner(LivingAttackEvent event) {
        // Runs at highest priority and also sees cancelled events, so a beam attack on its own
        // owner is cancelled before other listeners act on it.
        DamageSource src = event.getSource();
        if (!isFkBeam(src)) return;
        if (isBeamOwnerHit(event.getEntity(), src)) event.setCanceled(true);
    }

    /**
     * Runs last and sees cancelled attacks. If an earlier listener, such as a target's magic
     * nullification, cancelled a tagged beam's attack, it is uncancelled unless the owner is
     * unknown or the victim is the owner.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public void fkih_unCancelNullificationForOurBeams(LivingAttackEvent event) {
        if (!event.isCanceled()) return;
        DamageSource src = event.getSource();
        if (!isFkBeam(src)) return;
        if (getFkBeamOwner(src) == null) return;
        if (isBeamOwnerHit(event.getEntity(), src)) return;
        event.setCanceled(false);
    }

    // =====================================================================================
    // Beams bypass resistance (pre-damage)
    // =====================================================================================
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void fkih_beamBypassResistance(LivingHurtEvent event) {
        // At the hurt stage, before resistances, beams again spare their owner and otherwise have
        // ignore-resistance set to 1.0 on Tensura sources.
        DamageSource src = event.getSource();
        if (!isFkBeam(src)) return;

        if (isBeamOwnerHit(event.getEntity(), src)) {
            event.setCanceled(true);
            return;
        }

        if (src instanceof TensuraDamageSource tds) tds.setIgnoreResistance(1.0f);
    }

    // =====================================================================================
    // Beam hit: apply void damage AFTER final magic damage (post-resistance hook)
    // Reason: LivingDamageEvent amount has resistance applied already.
    // =====================================================================================
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void fkih_applyVoidAfterFinalDamage(LivingDamageEvent event) {
        // Runs last in the damage event, so the amount already includes resistances and other
        // listeners' changes.
        DamageSource src = event.getSource();
        if (!isFkBeam(src)) return;

        LivingEntity target = event.getEntity();
        if (isBeamOwnerHit(target, src)) return;

        float finalMagicDamage = event.getAmount();
        // Zero or negative final damage adds no void hit.
        if (finalMagicDamage <= 0f) return;

        // prevent recursion
        if (target.getPersistentData().m_128471_(TAG_FKIH_VOID_REENTRY)) return;

        float voidAmt = finalMagicDamage * VOID_DMG_MULT;
        if (voidAmt <= 0f) return;

        // The flag brackets the extra hit. That hit uses the out-of-world source, which the
        // incoming-damage check cancels for targets that have this skill toggled.
        target.getPersistentData().m_128379_(TAG_FKIH_VOID_REENTRY, true);
        target.m_6469_(DamageSource.f_19317_, voidAmt);
        target.getPersistentData().m_128473_(TAG_FKIH_VOID_REENTRY);
    }

    // =====================================================================================
    // MODE 3: GOB
    // =====================================================================================

    private void gobCycle(LivingEntity user, ManasSkillInstance instance, int heldTicks) {
        // The aim point is where the user's view ray hits a block within 160 blocks, ignoring
        // fluids.
        Vec3 target = getTargetPoint(user, 160);

        // Only players have gate lists, so non-player users never fire in mode 3.
        List<GateEntity> gates = user instanceof Player p ? GATE_MAP.get(p.m_20148_()) : null;
        if (gates == null || gates.isEmpty()) return;

        // With fire at most equal to the gate count, i*size/fire picks evenly spaced gates; with
        // 14 gates and 14 beams each gate fires once. With 20 gates, beam 13 would use gate
        // 13*20/14 = 18.
        int fire = Math.min(GOB_BEAMS_PER_CYCLE, gates.size());

        for (int i = 0; i < fire; i++) {
            GateEntity gate = gates.get((i * gates.size()) / fire);
            if (gate == null || !gate.m_6084_()) continue;

            // Each beam starts 0.6 above its gate and aims at the shared target point, then is
            // jittered up to 6.5 degrees in yaw and 4.225 in pitch.
            Vec3 from = gate.m_20182_().m_82520_(0, 0.6, 0);
            Vec3 dir = target.m_82546_(from).m_82541_();
            dir = jitterDir(user.m_217043_(), dir, 6.5f);

            // The seed heldTicks*131+i differs for each beam within a cycle.
            spawnStandBeam(user, instance, from, dir, GOB_BEAM_DPS, GOB_BEAM_RADIUS, STAND_LIFE_TICKS_GOB, heldTicks * 131 + i);
        }

        if (user.f_19853_ instanceof ServerLevel sl) {
            // Since cycles run on even held ticks, the sound plays every third cycle.
            if ((heldTicks % 6) == 0) sl.m_5594_(null, user.m_20183_(), SoundEvents.f_11860_, SoundSource.PLAYERS, 0.6f, 1.45f);
            sl.m_8767_(ParticleTypes.f_123760_, user.m_20185_(), user.m_20186_() + 1.0, user.m_20189_(), 4, 1.2, 0.6, 1.2, 0.08);
        }
    }

    private void ensureGobGates(LivingEntity user, ManasSkillInstance instance, int desired) {
        // Only player users get a list; the list is pruned of dead gates before counting how many
        // to add.
        if (user.f_19853_.f_46443_) return;

        List<GateEntity> list = null;
        if (user instanceof Player p) {
            list = GATE_MAP.computeIfAbsent(p.m_20148_(), k -> new ArrayList<>());
            list.removeIf(g -> g == null || !g.m_6084_());
        }
        if (list == null) return;

        // Adds only the shortfall; a list already at or above the desired size spawns nothing.
        int need = desired - list.size();
        if (need <= 0) return;

        Level level = user.f_19853_;
        for (int i = 0; i < need; i++) {
            GateEntity gate = new GateEntity(MysticismEntityTypes.GATE.get(), level);
            // New gates get their owner and skill before being added to the level; their position
            // is set by repositionGobGates afterward.
            gate.setOwner(user);

            if (instance != null) {
                gate.setSkill(instance);
                gate.setSkillInstance(instance);
            }

            level.m_7967_(gate);
            list.add(gate);
        }
    }

    private void repositionGobGates(LivingEntity user, ManasSkillInstance instance) {
        List<GateEntity> list = user instanceof Player p ? GATE_MAP.get(p.m_20148_()) : null;
        if (list == null || list.isEmpty()) return;

        // Right is the look vector crossed with up; when looking straight up or down it has
        // near-zero length and normalizes to zero, so sideways offsets vanish.
        Vec3 look = user.m_20154_().m_82541_();
        Vec3 right = look.m_82537_(new Vec3(0, 1, 0)).m_82541_();
        Vec3 back = look.m_82490_(-1);

        // Box centre sits 1.6 above the feet and GOB_BOX_BACK_DIST blocks behind along the look
        // direction.
        Vec3 center = user.m_20182_().m_82520_(0, 1.6, 0).m_82549_(back.m_82490_(GOB_BOX_BACK_DIST));

        for (GateEntity gate : list) {
            if (gate == null || !gate.m_6084_()) continue;

            // Offsets are re-rolled for every gate on every call, so gates move to new random
            // spots each held tick.
            double w = (user.m_217043_().m_188500_() - 0.5) * GOB_BOX_WIDTH;
            double d = (user.m_217043_().m_188500_() - 0.5) * GOB_BOX_DEPTH;
            double h = (user.m_217043_().m_188500_() - 0.5) * GOB_BOX_HEIGHT;

            Vec3 pos = center.m_82549_(right.m_82490_(w)).m_82549_(back.m_82490_(d)).m_82520_(0, h, 0);
            gate.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);

            // Gates face the user's yaw with zero pitch; setting the previous-rotation fields too
            // keeps them from rotating between old and new values.
            float yaw = user.m_146908_();
            gate.m_146922_(yaw);
            gate.m_146926_(0);
            gate.f_19859_ = yaw;
            gate.f_19860_ = 0;

            if (instance != null) {
                gate.setSkill(instance);
                gate.setSkillInstance(instance);
            }
            gate.setOwner(user);
        }
    }

    private void cleanupGobGatesWhenNotHolding(LivingEntity user, ManasSkillInstance instance) {
        if (!(user instanceof Player p)) return;
        if (!(user.f_19853_ instanceof ServerLevel sl)) return;

        // The cleanup rules: still in mode 3 with a gap of at most 1 tick keeps the gates.
        // Otherwise they stay until the gap reaches the grace period; with a last held tick of
        // 100, gates are removed at game time 110 or later.
        int mode = instance instanceof TensuraSkillInstance tsi ? tsi.getMode() : instance.getMode();
        CompoundTag tag = instance.getOrCreateTag();

        long gt = sl.m_46467_();
        long lastHeld = tag.m_128454_(TAG_LAST_HELD_GT);

        boolean stillHolding = (gt - lastHeld) <= 1L;
        if (mode == 3 && stillHolding) return;

        if ((gt - lastHeld) < GOB_GATE_DESPAWN_GRACE_TICKS) return;

        List<GateEntity> gates = GATE_MAP.get(p.m_20148_());
        if (gates == null || gates.isEmpty()) return;

        // Each live gate is discarded and the list emptied, so the next mode 3 hold spawns a full
        // new set.
        for (GateEntity g : gates) {
            if (g != null && g.m_6084_()) g.m_146870_();
        }
        gates.clear();
    }

    // =====================================================================================
    // MODE 4: MAXIMUM
    // =====================================================================================

    private void gobMaximum(LivingEntity user, ManasSkillInstance instance, int heldTicks) {
        if (!(user.f_19853_ instanceof ServerLevel sl)) return;

        // Beams originate at the height of the circle, 22 blocks above the user's feet.
        Vec3 circleCenter = user.m_20182_().m_82520_(0, GOB_MAX_HEIGHT, 0);
        ensureMagicCircle(user, instance);

        // The circle is kept alive every held tick, but beams are only spawned on every
        // GOB_MAX_INTERVAL-th tick.
        if ((heldTicks % GOB_MAX_INTERVAL) != 0) return;

        for (int i = 0; i < GOB_MAX_BEAMS; i++) {
            double rx = (user.m_217043_().m_188500_() * 2.0 - 1.0) * GOB_MAX_SPREAD;
            double rz = (user.m_217043_().m_188500_() * 2.0 - 1.0) * GOB_MAX_SPREAD;
            Vec3 groundTarget = user.m_20182_().m_82520_(rx, 0.25, rz);

            double ang = user.m_217043_().m_188500_() * Math.PI * 2.0;
            // Origins are at a random angle and at 0.35 to 1.0 of the circle radius, so none start
            // near the centre.
            double rad = (0.35 + user.m_217043_().m_188500_() * 0.65) * GOB_MAX_RADIUS;
            Vec3 from = circleCenter.m_82520_(Math.cos(ang) * rad, 0, Math.sin(ang) * rad);

            Vec3 dir = groundTarget.m_82546_(from).m_82541_();
            // The vertical part is forced to -|y| - 0.55 before renormalizing, so every beam
            // points downward even when its target lies above the circle's height.
            dir = new Vec3(dir.f_82479_, -Math.abs(dir.f_82480_) - 0.55, dir.f_82481_).m_82541_();

            // The seed heldTicks*999+i differs for each beam within a cycle.
            spawnStandBeam(user, instance, from, dir, GOB_MAX_DPS, GOB_MAX_BEAM_RADIUS, STAND_LIFE_TICKS_MAXIMUM, heldTicks * 999 + i);
        }
    }

    // =====================================================================================
    // Stand beam spawn (MUST set TAG_FKIH_BEAM_STAND + TAG_FKIH_BEAM_OWNER)
    // =====================================================================================

    @Override
    public void spawnStandBeam(LivingEntity owner, ManasSkillInstance instance, Vec3 pos, Vec3 dir, float dps, float radius, int standLifeTicks, int seed) {
        // Every beam gets its own stand, lowered 0.35 from the requested point, which the beam
        // uses as its owner and source.
        if (!(owner.f_19853_ instanceof ServerLevel sl)) return;

        Vec3 spawnPos = pos.m_82520_(0, -0.35, 0);

        ArmorStand stand = new ArmorStand(EntityType.f_20529_, sl);
        stand.m_6034_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_);

        stand.m_6842_(true);
        stand.m_20242_(true);
        stand.m_20331_(true);
        stand.m_20225_(true);
        stand.m_20340_(false);
        stand.f_19811_ = true;

        // These two tags are what the event handlers use to recognise the beam and its owner; a
        // stand without them is not treated as this skill's beam.
        stand.getPersistentData().m_128379_(TAG_FKIH_BEAM_STAND, true);
        stand.getPersistentData().m_128362_(TAG_FKIH_BEAM_OWNER, owner.m_20148_());

        // Yaw is atan2(z, x) in degrees minus 90 and pitch is minus asin(y); direction (0,0,1)
        // gives yaw 90-90 = 0, and straight down (0,-1,0) gives pitch 90.
        float yaw = (float) (Math.atan2(dir.f_82481_, dir.f_82479_) * (180.0 / Math.PI)) - 90f;
        float pitch = (float) -(Math.asin(dir.f_82480_) * (180.0 / Math.PI));

        stand.m_146922_(yaw);
        stand.m_146926_(pitch);
        stand.f_19859_ = yaw;
        stand.f_19860_ = pitch;

        // Kill time is the current game time plus the lifetime; spawned at 1000 with 26 ticks, the
        // stand expires at 1026.
        long killAt = sl.m_46467_() + standLifeTicks;
        stand.getPersistentData().m_128356_(STAND_KILL_GT, killAt);

        if (!TensuraGameRules.canSkillGrief(sl)) stand.getPersistentData().m_128379_(TAG_NO_GRIEF, true);

        sl.m_7967_(stand);

        // Only player-owned stands are recorded, so only those are discarded by
        // cleanupShooterStands.
        if (owner instanceof Player p) {
            STAND_MAP.computeIfAbsent(p.m_20148_(), k -> new ArrayList<>()).add(stand.m_20148_());
        }

        BeamProjectile.spawnLastingBeam(BEAM_TYPE, dps, radius, stand, instance, 0.0, 0.0, seed);
    }

    /**
     * Walks every owner's list from the back so removal by index does not skip entries; a UUID
     * that no longer resolves to an armor stand in any level is dropped without being killed.
     */
    private void cleanupShooterStands(Level level) {
        if (!(level instanceof ServerLevel sl)) return;

        // A stand whose kill time is missing reads as 0 and is never discarded by this loop, only
        // dropped from the list if it stops resolving.
        long gt = sl.m_46467_();
        for (java.util.List<java.util.UUID> list : STAND_MAP.values()) {
            for (int i = list.size() - 1; i >= 0; i--) {
                java.util.UUID id = list.get(i);
                Entity e = null;
                // Each UUID is looked up in every server level, so stands in another dimension
                // than the caller's are still found.
                for (ServerLevel lvl : sl.m_7654_().m_129785_()) {
                    e = lvl.m_8791_(id);
                    if (e != null) break;
                }
                if (!(e instanceof ArmorStand as)) { list.remove(i); continue; }

                long killAt = as.getPersistentData().m_128454_(STAND_KILL_GT);
                if (killAt > 0 && gt >= killAt) { as.m_146870_(); list.remove(i); }
            }
        }
    }

    // =====================================================================================
    // Magic circle entity: spawn once, follow every tick, despawn when not holding Maximum
    // =====================================================================================

    private void ensureMagicCircle(LivingEntity user, ManasSkillInstance instance) {
        if (!(user.f_19853_ instanceof ServerLevel sl)) return;

        CompoundTag tag = instance.getOrCreateTag();
        // The circle is only looked up in the user's current level; if the stored UUID is not
        // found there, a new circle is spawned and its UUID replaces the old one.
        UUID circleId = tag.m_128403_(TAG_CIRCLE_UUID) ? tag.m_128342_(TAG_CIRCLE_UUID) : null;

        Entity existing = (circleId != null) ? sl.m_8791_(circleId) : null;
        if (existing instanceof GobMagicCircleEntity) return;

        GobMagicCircleEntity circle = new GobMagicCircleEntity(FirstKingVfxEntities.GOB_MAGIC_CIRCLE.get(), sl);
        // The circle starts with the owner and radius set and is placed GOB_MAX_HEIGHT above the
        // feet before being added.
        circle.setOwnerUUID(user.m_20148_());
        circle.setRadius((float) GOB_MAX_RADIUS);

        // starts at GOB_MAX_HEIGHT above feet
        circle.m_6034_(user.m_20185_(), user.m_20186_() + GOB_MAX_HEIGHT, user.m_20189_());

        sl.m_7967_(circle);
        // Storing the UUID and marking the instance dirty lets later ticks find this same circle.
        tag.m_128362_(TAG_CIRCLE_UUID, circle.m_20148_());
        instance.markDirty();
    }

    private void tickMagicCircleFollow(LivingEntity user, ManasSkillInstance instance) {
        if (!(user.f_19853_ instanceof ServerLevel sl)) return;

        CompoundTag tag = instance.getOrCreateTag();
        // Without a stored circle UUID there is nothing to follow or remove.
        if (!tag.m_128403_(TAG_CIRCLE_UUID)) return;

        UUID circleId = tag.m_128342_(TAG_CIRCLE_UUID);
        Entity e = sl.m_8791_(circleId);

        // If the UUID no longer resolves to a circle in this level, the stale key is cleared.
        if (!(e instanceof GobMagicCircleEntity circle)) {
            tag.m_128473_(TAG_CIRCLE_UUID);
            instance.markDirty();
            return;
        }

        // Follows only while in mode 4 and held within the last tick; any other state discards the
        // circle and clears its key, so it disappears as soon as holding stops.
        boolean isMode4 = instance instanceof TensuraSkillInstance tsi && tsi.getMode() == 4;

        long gt = sl.m_46467_();
        long lastHeld = tag.m_128454_(TAG_LAST_HELD_GT);
        boolean stillHolding = (gt - lastHeld) <= 1L;

        if (isMode4 && stillHolding) {
            circle.m_6034_(user.m_20185_(), user.m_20186_() + GOB_MAX_HEIGHT, user.m_20189_());
            circle.setOwnerUUID(user.m_20148_());
            circle.setRadius((float) GOB_MAX_RADIUS);
            return;
        }

        circle.m_146870_();
        tag.m_128473_(TAG_CIRCLE_UUID);
        instance.markDirty();
    }

    // =====================================================================================
    // Enkidu press + Gilgamesh delegate press
    // =====================================================================================

    private void pressEnkidu(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.f_19853_.f_46443_) return;

        // Costs 1000 magicule; a failed payment leaves no cooldown.
        int magiculeCost = 1000;
        if (SkillHelper.outOfMagicule(entity, magiculeCost)) return;

        boolean mastered = instance.isMastered(entity);
        // Mastery halves the cooldown to 10 and raises the effect duration from 160 to 240 ticks.
        instance.setCoolDown(mastered ? 10 : 20);

        int duration = mastered ? 240 : 160;

        // Sneaking targets one living entity within 30 blocks; otherwise every living entity in
        // the user's box grown by 7 blocks, except the user, is affected.
        if (entity.m_6144_()) {
            LivingEntity target = (LivingEntity) SkillHelper.getTargetingEntity(LivingEntity.class, entity, 30.0, 0.2, false, true);
            if (target == null) {
                if (entity instanceof Player p) {
                    p.m_5661_(Component.m_237115_("tensura.targeting.not_targeted").m_6270_(Style.f_131099_.m_131140_(ChatFormatting.RED)), false);
                }
                // A missed single target still sets a cooldown of 20, even when mastered.
                instance.setCoolDown(20);
                return;
            }
            applyEnkidu(entity, target, duration);
        } else {
            List<LivingEntity> targets = entity.f_19853_.m_45976_(LivingEntity.class, entity.m_20191_().m_82400_(7.0));
            for (LivingEntity t : targets) {
                if (t == entity) continue;
                if (!t.m_6084_()) continue;
                applyEnkidu(entity, t, duration);
            }
        }
        instance.markDirty();
    }

    private void applyEnkidu(LivingEntity source, LivingEntity target, int duration) {
        // Applies infinite imprisonment at amplifier 3 and anti-skill at amplifier 1, both for the
        // same duration, then marks the target as hurt by the source and plays a sound at the
        // target.
        SkillHelper.checkThenAddEffectSource(target, source, TensuraMobEffects.INFINITE_IMPRISONMENT.get(), duration, 3, false, false, false, true);
        SkillHelper.checkThenAddEffectSource(target, source, TensuraMobEffects.ANTI_SKILL.get(), duration, 1, false, false, false, true);

        DamageSourceHelper.markHurt(target, source);
        source.f_19853_.m_5594_(null, target.m_20183_(), SoundEvents.f_11745_, SoundSource.PLAYERS, 1.0f, 0.8f);
    }

    // ================= Effect nullification =================
    @Override
    public List<MobEffect> getImmuneEffects(ManasSkillInstance instance, LivingEntity entity) {
        List<MobEffect> list = new ArrayList<>();
        // An untoggled skill returns an empty list, so no immunities apply.
        if (!instance.isToggled()) return list;

        list.addAll(AbnormalConditionNullification.getAbnormalEffects());
        list.add(TensuraMobEffects.INFINITE_IMPRISONMENT.get());
        list.add(TensuraMobEffects.ANTI_SKILL.get());
        list.add(TensuraMobEffects.SEVERANCE_BLADE.get());
        return list;
    }

    // ================= Outgoing damage: ignore resistance, strip barrier =================
    @Override
    public void onDamageEntity(ManasSkillInstance instance, LivingEntity attacker, LivingHurtEvent e) {
        // Damage the user deals to itself is cancelled even while the skill is untoggled.
        if (attacker != null && e.getEntity() == attacker) {
            e.setCanceled(true);
            return;
        }

        if (!instance.isToggled()) return;

        DamageSource src = e.getSource();
        // Tensura sources from a toggled user get ignore-resistance set to 1.0.
        if (src instanceof TensuraDamageSource tds) tds.setIgnoreResistance(1.0f);

        LivingEntity target = e.getEntity();
        if (attacker == null) return;

        // The barrier is kept if the target has more than twice the attacker's EP; with 1000
        // attacker EP, a 2500 EP target keeps it and a 1900 EP target loses it.
        if (TensuraEPCapability.getEP(target) > (TensuraEPCapability.getEP(attacker) * 2.0)) return;

        AttributeInstance barrier = target.m_21051_(TensuraAttributeRegistry.BARRIER.get());
        // Stripping removes every modifier on the target's barrier attribute, and the sound plays
        // only when this step is reached.
        if (barrier != null) clearAllModifiers(barrier);

        attacker.f_19853_.m_5594_(null, attacker.m_20183_(),
                SoundEvents.f_11668_, SoundSource.AMBIENT, 0.6f, 1.6f);
    }

    // ================= Helpers =================
    private Vec3 getTargetPoint(LivingEntity user, int dist) {
        // Uses the block the user's view ray hits, ignoring fluids, out to dist blocks.
        BlockHitResult hit = SkillHelper.getPlayerPOVHitResult(user.f_19853_, user, ClipContext.Fluid.NONE, dist);
        return hit.m_82450_();
    }

    private void delegateGilgameshPress(LivingEntity entity, int gilMode) {
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        Optional<ManasSkillInstance> opt = storage.getSkill(UltimateSkills.GILGAMESH.get());
        if (opt.isEmpty()) return;

        ManasSkillInstance gil = opt.get();
        if (!(gil instanceof TensuraSkillInstance gilT)) return;

        // Gilgamesh's mode is switched only for the duration of its onPressed call and then
        // restored, so its own selected mode is unchanged afterward.
        int prev = gilT.getMode();
        gilT.setMode(gilMode);
        ((TensuraSkill) gil.getSkill()).onPressed(gil, entity);
        gilT.setMode(prev);
        gil.markDirty();
    }

    @Override
    public boolean hasMoreThanOneUltimate(LivingEntity victim) {
        if (victim instanceof Player p) {
            // A one-element array lets the lambda write the count; players without the capability
            // count as 0, and non-players always return false.
            int[] current = { 0 };
            MysticismPlayerCapability.getFrom(p).ifPresent(cap -> current[0] = ((IMysticismPlayerCapability) cap).getCurrentUltimates());
            return current[0] > 1;
        }
        return false;
    }

    private Vec3 jitterDir(RandomSource rand, Vec3 dir, float degrees) {
        if (degrees <= 0) return dir;

        // Yaw jitter is uniform within plus or minus degrees and pitch within plus or minus 0.65
        // of that; for 6.5, yaw falls in plus or minus 6.5 and pitch in plus or minus 4.225.
        float yawJ = (rand.m_188501_() * 2f - 1f) * degrees;
        float pitchJ = (rand.m_188501_() * 2f - 1f) * (degrees * 0.65f);

        float yaw = (float) Math.toRadians(yawJ);
        float pitch = (float) Math.toRadians(pitchJ);

        double cosY = Math.cos(yaw);
        double sinY = Math.sin(yaw);
        // Rotates about the world y axis first, then about the world x axis, not about the beam's
        // own axes, and renormalizes the result.
        double x1 = dir.f_82479_ * cosY - dir.f_82481_ * sinY;
        double z1 = dir.f_82479_ * sinY + dir.f_82481_ * cosY;

        double cosP = Math.cos(pitch);
        double sinP = Math.sin(pitch);
        double y2 = dir.f_82480_ * cosP - z1 * sinP;
        double z2 = dir.f_82480_ * sinP + z1 * cosP;

        return new Vec3(x1, y2, z2).m_82541_();
    }

    private void clearAllModifiers(AttributeInstance attr) {
        // Removes each modifier the attribute reports; any throwable raised while doing so is
        // swallowed.
        try { attr.m_22122_().forEach(attr::m_22130_); }
        catch (Throwable ignored) {}
    }
}
