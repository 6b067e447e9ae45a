/*
 * Charges a spiritual-magic mine while the skill is held and places it on release. onPressed
 * zeroes a pour counter, onHeld adds one per tick once the cast time has passed and the holder
 * still has MP, and it shows the server player the current power every 10 pour ticks. onRelease
 * turns the poured MP into damage, radius and a break cap. It then writes the trap into the
 * player's persistent data and hands the marker to IncendiaryTrapTicker, which reads those NBT
 * keys back.
 */
package com.github.prinevo.moreskills.ability.skill.magic.spiritual;

import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public class IncendiaryTrapMagic extends SpiritualMagic {

    // Timing
    public static final int CAST_TICKS_NORMAL = 200;   // 10s
    public static final int CAST_TICKS_MASTERED = 100; // 5s
    public static final int COOLDOWN_SECONDS = 60;

    // Cost scaling: MP spent = MP_PER_SECOND / 20 per tick (5k/sec => 250/tick)
    public static final double MP_PER_SECOND = 5000.0D;
    public static final double MP_PER_TICK = MP_PER_SECOND / 20.0D;
    /**
     * At 250 MP per tick, one step takes 20 pour ticks, one second.
     */
    public static final double MP_PER_STEP = 5000.0D;

    // Explosion scaling: one step per 5000 MP poured (at least one step)
    public static final float BASE_DAMAGE = 500.0F;
    public static final float DAMAGE_PER_STEP = 500.0F;
    public static final float BASE_RADIUS = 10.0F;
    public static final float RADIUS_PER_STEP = 10.0F;

    // Trap NBT keys (player persistent data)
    public static final String NBT_ITRAP_ACTIVE = "ITrapActive";
    public static final String NBT_ITRAP_X = "ITrapX";
    public static final String NBT_ITRAP_Y = "ITrapY";
    public static final String NBT_ITRAP_Z = "ITrapZ";
    public static final String NBT_ITRAP_ARM_GT = "ITrapArmGT";
    public static final String NBT_ITRAP_DAMAGE = "ITrapDamage";
    public static final String NBT_ITRAP_RADIUS = "ITrapRadius";
    public static final String NBT_ITRAP_BREAK_CAP = "ITrapBreakCap";
    public static final String NBT_ITRAP_OWNER = "ITrapOwner";
    public static final String NBT_ITRAP_CIRCLE = "ITrapCircle";

    // Temporary charging state
    private static final String TAG_POUR_TICKS = "ITrapPourTicks";

    public IncendiaryTrapMagic() {
        super(null, SpiritLevel.LORD);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("tensuramoreskills", "textures/magic/spiritual/incendiary_trap.png");
    }

    @Override
    public int defaultCast() {
        return CAST_TICKS_NORMAL;
    }

    @Override
    public int castingTime(ManasSkillInstance instance, LivingEntity entity) {
        if (instance != null && instance.isMastered(entity)) return CAST_TICKS_MASTERED;
        return CAST_TICKS_NORMAL;
    }

    @Override
    public double magiculeCost(LivingEntity entity, ManasSkillInstance instance) {
        return MP_PER_TICK;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity) {
        if (instance == null) return;
        // Start a fresh charge
        instance.getOrCreateTag().m_128405_(TAG_POUR_TICKS, 0);
        instance.markDirty();
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        if (instance == null || entity == null) return true;

        int cast = castingTime(instance, entity);

        // Still casting: just show particles
        if (heldTicks < cast) {
            if (entity instanceof Player p) addCastingParticle(instance, p, heldTicks);
            return true;
        }

        // Drain MP while holding (after cast ticks)
        if (SkillHelper.outOfMagicule(entity, instance)) {
            return false;
        }

        CompoundTag tag = instance.getOrCreateTag();
        // The counter only grows after the cast time, so the cast ticks themselves add no power.
        int pour = tag.m_128451_(TAG_POUR_TICKS);
        pour++;
        tag.m_128405_(TAG_POUR_TICKS, pour);
        instance.markDirty();

        // Power readout every 0.5s
        if (entity instanceof ServerPlayer sp && (pour % 10 == 0)) {
            double used = (double) pour * MP_PER_TICK;
            // Example: pour 10 gives 2500 MP, floor(0.5) = 0 steps, raised to 1 → DMG 1000, R 20,
            // CAP 72; pour 40 gives 10000 MP, 2 steps → DMG 1500, R 30, CAP 80.
            int steps = Math.max(1, (int) Math.floor(used / MP_PER_STEP));
            int dmg = (int) (BASE_DAMAGE + (float) steps * DAMAGE_PER_STEP);
            int r = (int) (BASE_RADIUS + (float) steps * RADIUS_PER_STEP);
            // This readout cap matches the break cap stored on release (64 + steps * 8, max
            // 256).
            int cap = Math.min(256, 64 + steps * 8);

            // MP: YELLOW label, WHITE value | separators DARK_GRAY
            MutableComponent title = Component.m_237113_("INCENDIARY TRAP").m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD);

            Component sep = Component.m_237113_(" | ").m_130940_(ChatFormatting.DARK_GRAY);

            Component msg = title.m_7220_(sep)
                    .m_7220_(Component.m_237113_("MP: ").m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_("" + (int) used).m_130940_(ChatFormatting.WHITE))
                    .m_7220_(sep)
                    .m_7220_(Component.m_237113_("DMG: ").m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_("" + dmg).m_130940_(ChatFormatting.WHITE))
                    .m_7220_(sep)
                    .m_7220_(Component.m_237113_("R: ").m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_("" + r).m_130940_(ChatFormatting.WHITE))
                    .m_7220_(sep)
                    .m_7220_(Component.m_237113_("CAP: ").m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_("" + cap).m_130940_(ChatFormatting.WHITE));

            // Sent with the second argument true, so it is shown as a short status line and not as
            // a chat message.
            sp.m_5661_(msg, true);
        }
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        super.onRelease(instance, entity, heldTicks);
        if (instance == null || entity == null) return;
        if (!(entity instanceof ServerPlayer sp)) return;
        if (!(sp.f_19853_ instanceof ServerLevel level)) return;

        int cast = castingTime(instance, entity);
        // Releasing before the cast time discards the charge, places nothing and sets no cooldown.
        if (heldTicks < cast) {
            instance.getOrCreateTag().m_128405_(TAG_POUR_TICKS, 0);
            instance.markDirty();
            return;
        }

        CompoundTag tag = instance.getOrCreateTag();
        // Raised to at least one tick, so the stored trap always has at least one step even with
        // no pour.
        int pour = Math.max(1, tag.m_128451_(TAG_POUR_TICKS));
        double used = (double) pour * MP_PER_TICK;

        int steps = Math.max(1, (int) Math.floor(used / MP_PER_STEP));
        float dmg = BASE_DAMAGE + (float) steps * DAMAGE_PER_STEP;
        float r = BASE_RADIUS + (float) steps * RADIUS_PER_STEP;

        // Breaking difficulty: bigger trap needs more breaks
        int brk = 64 + steps * 8;
        // The cap is reached at 24 steps, which needs 120000 MP, or 480 pour ticks (24 seconds).
        if (brk > 256) brk = 256;

        // The trap lives on the player, not on the skill instance, so each player has a single
        // trap slot that a new placement replaces.
        CompoundTag pd = sp.getPersistentData();

        // Clear any stale trap
        IncendiaryTrapTicker.clearTrap(level, pd);

        // Place at block player is looking at (face), fallback to feet
        BlockPos place = resolvePlacePos(level, sp);

        // Store trap NBT
        pd.m_128379_(NBT_ITRAP_ACTIVE, true);
        pd.m_128405_(NBT_ITRAP_X, place.m_123341_());
        pd.m_128405_(NBT_ITRAP_Y, place.m_123342_());
        pd.m_128405_(NBT_ITRAP_Z, place.m_123343_());
        // Arms 100 game ticks after placement.
        pd.m_128356_(NBT_ITRAP_ARM_GT, level.m_46467_() + 100L); // 5s arm delay
        pd.m_128350_(NBT_ITRAP_DAMAGE, dmg);
        pd.m_128350_(NBT_ITRAP_RADIUS, r);
        pd.m_128405_(NBT_ITRAP_BREAK_CAP, brk);
        pd.m_128362_(NBT_ITRAP_OWNER, sp.m_20148_());

        // Spawn tiny circle marker
        UUID circleId = IncendiaryTrapTicker.spawnTinyCircle(level, sp, place);
        // The circle id is written only when the spawn returned one.
        if (circleId != null) pd.m_128362_(NBT_ITRAP_CIRCLE, circleId);

        // Cooldown + reset charge
        instance.setCoolDown(COOLDOWN_SECONDS);
        tag.m_128405_(TAG_POUR_TICKS, 0);
        instance.markDirty();

        sp.m_5661_(Component.m_237113_("Mine placed. Arms in 5s.").m_130940_(ChatFormatting.RED), true);
    }

    /**
     * Casts an 8-block view ray that ignores fluids; on a miss the trap goes at the entity's own
     * block position.
     */
    private static BlockPos resolvePlacePos(ServerLevel level, LivingEntity e) {
        BlockHitResult hit = SkillHelper.getPlayerPOVHitResult(level, e, ClipContext.Fluid.NONE, 8.0D);
        if (hit.m_6662_() != HitResult.Type.BLOCK) return e.m_20183_();

        BlockPos hp = hit.m_82425_();
        // By default the trap goes in the block beside the hit face.
        BlockPos rel = hp.m_121945_(hit.m_82434_());

        // if clicked block itself is replaceable, use it
        if (level.m_8055_(hp).m_60767_().m_76336_()) rel = hp;

        // ensure placing into a replaceable spot; if not, go up
        if (!level.m_8055_(rel).m_60767_().m_76336_()) rel = rel.m_7494_();

        return rel;
    }
}
