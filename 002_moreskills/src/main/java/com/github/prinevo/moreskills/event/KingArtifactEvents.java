package com.github.prinevo.moreskills.event;

import com.github.manasmods.manascore.api.skills.ManasSkill;
import com.github.manasmods.manascore.api.skills.SkillAPI;
import com.github.manasmods.manascore.api.skills.capability.SkillStorage;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;
import com.github.prinevo.moreskills.ability.skill.ultimate.enuma.KingArtifactItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tensuramoreskills", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class KingArtifactEvents {

    private static final ResourceLocation FIRST_KING_ID =
            new ResourceLocation("tensuramoreskills", "first_king_of_history");

    private static boolean hasFirstKing(ServerPlayer sp) {
        SkillStorage storage = SkillAPI.getSkillsFrom(sp);
        if (storage == null) return false;
        ManasSkill fk = SkillAPI.getSkillRegistry().getValue(FIRST_KING_ID);
        if (fk == null) return false;
        return storage.getSkill(fk).isPresent();
    }

    private static boolean isActive(ServerPlayer sp, String key) {
        if (!sp.getPersistentData().m_128441_("tms_artifact_active")) return false;
        String active = sp.getPersistentData().m_128461_("tms_artifact_active");
        if (!key.equals(active)) return false;
        long until = sp.getPersistentData().m_128454_("tms_artifact_until");
        // An artifact counts as active up to and including the stored end tick. The stored key
        // must also match, so only one artifact is active at a time.
        return sp.f_19853_.m_46467_() <= until;
    }

    private static void clearIfExpired(ServerPlayer sp) {
        long until = sp.getPersistentData().m_128454_("tms_artifact_until");
        // A value of zero or below means no end tick was ever stored, so there is nothing to
        // clear.
        if (until <= 0) return;
        if (sp.f_19853_.m_46467_() <= until) return;
        sp.getPersistentData().m_128473_("tms_artifact_active");
        sp.getPersistentData().m_128473_("tms_artifact_until");
    }

    // =========================================================
    // Per-tick behaviors
    // =========================================================
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        if (!(e.player instanceof ServerPlayer sp)) return;
        if (!(sp.f_19853_ instanceof ServerLevel sl)) return;

        if (!hasFirstKing(sp)) return;
        // Expired keys are removed before any isActive check runs in this tick. Lingering keys
        // therefore cannot revive an effect later.
        clearIfExpired(sp);

        long gt = sl.m_46467_();

        // This runs every 10 ticks, but each buff lasts 25 ticks, so the buffs overlap and never
        // drop out between refreshes.
        if (isActive(sp, "royal_decree") && gt % 10 == 0) {
            // Pressure aura: buffs the owner, suppresses nearby targets and marks them for bonus damage
            int r = 14;
            sp.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 25, 2, false, false, true));
            sp.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 25, 1, false, false, true));
            sp.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 25, 1, false, false, true));

            AABB box = sp.m_20191_().m_82400_(r);
            List<LivingEntity> list = sl.m_6443_(LivingEntity.class, box, le -> le != sp && le.m_6084_());
            for (LivingEntity le : list) {
                // Each pass moves the mark 60 ticks past the current tick. Targets that stay in
                // range keep a fresh mark, and targets that leave keep it for up to 60 ticks.
                le.getPersistentData().m_128356_("tms_decree_mark_until", gt + 60);
                le.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 30, 1, false, false, true));
                le.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 1, false, false, true));
            }

            sl.m_8767_(ParticleTypes.f_123809_, sp.m_20185_(), sp.m_20186_() + 1.0, sp.m_20189_(), 12, 0.8, 0.3, 0.8, 0.02);
        }

        // One pulse is spent per 5-tick pass, so 20 stored pulses last about 100 ticks of active
        // time.
        if (isActive(sp, "crown_of_gravity") && gt % 5 == 0) {
            int pulses = sp.getPersistentData().m_128451_("tms_gravity_pulses");
            if (pulses <= 0) return;
            sp.getPersistentData().m_128405_("tms_gravity_pulses", pulses - 1);

            double r = 12.0;
            AABB box = sp.m_20191_().m_82400_(r);
            List<LivingEntity> list = sl.m_6443_(LivingEntity.class, box, le -> le != sp && le.m_6084_());

            for (LivingEntity le : list) {
                Vec3 pull = sp.m_20182_().m_82546_(le.m_20182_());
                // The pull is a unit vector toward the owner scaled to 0.28, with an added lift of
                // 0.06. It is added to the target's current motion rather than replacing it.
                Vec3 v = pull.m_82541_().m_82490_(0.28).m_82520_(0, 0.06, 0);
                le.m_20256_(le.m_20184_().m_82520_(v.f_82479_, v.f_82480_, v.f_82481_));
                le.f_19864_ = true;

                le.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 18, 2, false, false, true));
                // This check sits inside the 5-tick pass, so damage lands on every second pulse: 8
                // spiritual damage each 10 ticks.
                if (gt % 10 == 0) {
                    DamageSourceHelper.directSpiritualHurt(le, sp, 8.0f);
                }
            }

            sl.m_8767_(ParticleTypes.f_123760_, sp.m_20185_(), sp.m_20186_() + 0.8, sp.m_20189_(), 18, 1.2, 0.5, 1.2, 0.08);
        }

        if (isActive(sp, "treasure_sigil") && gt % 20 == 0) {
            // The effect lasts 40 ticks and is renewed every 20 ticks, keeping it active without
            // gaps.
            sp.m_7292_(new MobEffectInstance(MobEffects.f_19621_, 40, 3, false, false, true));
            sl.m_8767_(ParticleTypes.f_123748_, sp.m_20185_(), sp.m_20186_() + 1.0, sp.m_20189_(), 6, 0.6, 0.2, 0.6, 0.0);
        }
    }

    // =========================================================
    // Projectile reflection (Mirror of Rejection)
    // =========================================================
    @SubscribeEvent
    public static void onProjectileImpact(ProjectileImpactEvent e) {
        if (!(e.getEntity() instanceof Projectile proj)) return;

        // Only entity hits are handled. Block hits leave hit null, and the next check then
        // returns.
        Entity hit = (e.getRayTraceResult() instanceof EntityHitResult ehr) ? ehr.m_82443_() : null;
        if (!(hit instanceof ServerPlayer sp)) return;

        if (!hasFirstKing(sp)) return;
        if (!isActive(sp, "mirror_of_rejection")) return;

        int reflects = sp.getPersistentData().m_128451_("tms_mirror_reflects");
        // With no reflects left, the impact goes ahead normally and nothing is consumed.
        if (reflects <= 0) return;

        // Consume one reflect
        sp.getPersistentData().m_128405_("tms_mirror_reflects", reflects - 1);

        // Reverse projectile at 1.35x speed
        Vec3 vel = proj.m_20184_();
        // A negative factor reverses direction and scales the speed. For example, a velocity of
        // (1, 0, 0) becomes (-1.35, 0, 0).
        proj.m_20256_(vel.m_82490_(-1.35));
        // The player becomes the projectile's owner, so later hits by the reflected projectile are
        // credited to the player.
        proj.m_5602_(sp);

        proj.f_19864_ = true;

        if (sp.f_19853_ instanceof ServerLevel sl) {
            sl.m_8767_(ParticleTypes.f_123747_, sp.m_20185_(), sp.m_20186_() + 1.0, sp.m_20189_(), 1, 0, 0, 0, 0.0);
            sl.m_8767_(ParticleTypes.f_123810_, sp.m_20185_(), sp.m_20186_() + 1.0, sp.m_20189_(), 20, 0.6, 0.25, 0.6, 0.09);
        }

        // Cancelling stops the impact from applying to the player. The reflect has already been
        // spent at this point.
        e.setCanceled(true);
    }

    // =========================================================
    // Damage modifiers: Decree bonus, Vajra chains, Aegis
    // =========================================================
    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent e) {
        LivingEntity victim = e.getEntity();
        // The attacker may be null for sourceless damage. In that case the instanceof check fails
        // and only the victim branch applies.
        Entity attacker = e.getSource().m_7639_();

        // Player -> victim (attacker is player)
        if (attacker instanceof ServerPlayer sp) {
            if (!hasFirstKing(sp)) return;

            // Royal Decree: bonus damage to marked enemies
            if (isActive(sp, "royal_decree")) {
                long until = victim.getPersistentData().m_128454_("tms_decree_mark_until");
                // The comparison is strict, so the mark stops counting on its end tick.
                if (until > sp.f_19853_.m_46467_()) {
                    // For example, 8 damage becomes 10.
                    e.setAmount(e.getAmount() * 1.25f);
                    victim.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 30, 0, false, false, true));
                }
            }

            // Vajra: while active, each hit consumes a chain to AOE strike nearby enemies
            if (isActive(sp, "vajra_nail")) {
                int chains = sp.getPersistentData().m_128451_("tms_vajra_chains");
                if (chains > 0) {
                    // A chain is spent on every qualifying hit, even when no other targets stand
                    // in range.
                    sp.getPersistentData().m_128405_("tms_vajra_chains", chains - 1);

                    // Chain AOE
                    if (sp.f_19853_ instanceof ServerLevel sl) {
                        double r = 9.5;
                        AABB box = victim.m_20191_().m_82400_(r);
                        List<LivingEntity> list = sl.m_6443_(LivingEntity.class, box, le -> le != victim && le != sp && le.m_6084_());

                        // Strike up to 4 extra targets
                        int hits = Math.min(4, list.size());
                        for (int i = 0; i < hits; i++) {
                            LivingEntity t = list.get(i);
                            // The base is the amount after any Decree bonus. For example, 8
                            // becomes 10 and then 5.5 per extra target.
                            DamageSourceHelper.directSpiritualHurt(t, sp, e.getAmount() * 0.55f);
                            t.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 2, false, false, true));
                            t.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 40, 1, false, false, true));
                            sl.m_8767_(ParticleTypes.f_175830_, t.m_20185_(), t.m_20186_() + 1.0, t.m_20189_(), 22, 0.35, 0.35, 0.35, 0.1);
                        }
                    }
                }
            }
        }

        // Victim is player
        if (victim instanceof ServerPlayer sp) {
            if (!hasFirstKing(sp)) return;

            // Aegis of Uruk: reduce damage while blocks > 0 (consume block per hit)
            if (isActive(sp, "aegis_of_uruk")) {
                int blocks = sp.getPersistentData().m_128451_("tms_aegis_blocks");
                if (blocks > 0) {
                    sp.getPersistentData().m_128405_("tms_aegis_blocks", blocks - 1);

                    // For example, 10 incoming damage becomes 5.5. The max with zero keeps the
                    // result from going negative.
                    float reduced = e.getAmount() * 0.55f; // 45% reduction
                    e.setAmount(Math.max(0.0f, reduced));
                    sp.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 80, 6, false, false, true));
                    sp.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 60, 1, false, false, true));
                }
            }
        }
    }

    // =========================================================
    // Treasure Sigil: +1 extra random drop on kill
    // =========================================================
    @SubscribeEvent
    public static void onDrops(LivingDropsEvent e) {
        if (!(e.getSource().m_7639_() instanceof ServerPlayer sp)) return;

        if (!hasFirstKing(sp)) return;
        if (!isActive(sp, "treasure_sigil")) return;

        int left = sp.getPersistentData().m_128451_("tms_sigil_bonus_drops");
        if (left <= 0) return;
        sp.getPersistentData().m_128405_("tms_sigil_bonus_drops", left - 1);

        // Duplicate one random existing drop once (if any)
        List<ItemEntity> drops = new ArrayList<>(e.getDrops());
        if (drops.isEmpty()) return;

        ItemEntity pick = drops.get(sp.m_217043_().m_188503_(drops.size()));
        // An empty stack is not duplicated, but the bonus counter stays decremented.
        if (pick.m_32055_().m_41619_()) return;

        // The copied stack stops the extra drop from sharing one stack with the original entity.
        ItemEntity extra = new ItemEntity(e.getEntity().f_19853_, pick.m_20185_(), pick.m_20186_(), pick.m_20189_(), pick.m_32055_().m_41777_());
        e.getDrops().add(extra);

        if (sp.f_19853_ instanceof ServerLevel sl) {
            sl.m_8767_(ParticleTypes.f_123748_, pick.m_20185_(), pick.m_20186_() + 0.2, pick.m_20189_(), 10, 0.25, 0.25, 0.25, 0.0);
        }
    }

    // =========================================================
    // Prototype Grail: cancel death once when we have revives
    // =========================================================
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer sp)) return;

        if (!hasFirstKing(sp)) return;
        if (!isActive(sp, "prototype_grail")) return;

        int revives = sp.getPersistentData().m_128451_("tms_grail_revives");
        if (revives <= 0) return;

        // Consume and prevent death
        sp.getPersistentData().m_128405_("tms_grail_revives", revives - 1);

        e.setCanceled(true);

        // Emergency stabilize
        sp.m_21153_(Math.min(sp.m_21233_(), 20.0f));
        sp.m_20095_();

        sp.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 200, 3, false, false, true));
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 240, 3, false, false, true));
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 280, 10, false, false, true));
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 240, 2, false, false, true));

        if (sp.f_19853_ instanceof ServerLevel sl) {
            sl.m_8767_(ParticleTypes.f_123767_, sp.m_20185_(), sp.m_20186_() + 1.0, sp.m_20189_(), 150, 0.9, 0.6, 0.9, 0.12);
            sl.m_8767_(ParticleTypes.f_123747_, sp.m_20185_(), sp.m_20186_() + 1.0, sp.m_20189_(), 2, 0, 0, 0, 0.0);
            sl.m_5594_(null, sp.m_20183_(), SoundEvents.f_12513_, SoundSource.PLAYERS, 1.2f, 0.9f);
        }
    }

    // =========================================================
    // Prevent tossing king artifacts
    // =========================================================
    @SubscribeEvent
    public static void onItemToss(ItemTossEvent e) {
        if (!(e.getPlayer() instanceof ServerPlayer sp)) return;
        ItemEntity ent = e.getEntity();
        if (ent == null) return;
        if (ent.m_32055_().m_41720_() instanceof KingArtifactItem) {
            // Keep artifacts bound to the owner
            e.setCanceled(true);
        }
    }
}
