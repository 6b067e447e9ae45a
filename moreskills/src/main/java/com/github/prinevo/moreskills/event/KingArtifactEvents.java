/*
 * Gives a player who owns the first_king_of_history skill timed artifact powers, all kept in the
 * player's persistent data. That data holds a string key naming the one active artifact, a
 * game-time expiry, and a set of counters: pulses, reflects, chains, blocks, bonus drops and
 * revives. Each handler checks skill ownership and the active key, then spends one charge of its
 * own counter. The tick handler clears expired state before running the aura, gravity pull or luck
 * sigil on fixed tick intervals. Because only one key is stored, at most one artifact behaves as
 * active at a time, and whatever grants an artifact must write the same key names.
 */
package com.github.prinevo.moreskills.event;

import com.github.prinevo.moreskills.ability.skill.ultimate.enuma.KingArtifactItem;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;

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
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "tensuramoreskills")
public final class KingArtifactEvents {

    /**
     * Registry id of the skill that gates every handler; hasFirstKing looks it up again on each
     * call.
     */
    private static final ResourceLocation FIRST_KING_ID =
            ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "first_king_of_history");

    /**
     * Returns false if the player has no skill storage or the skill is not registered, and true
     * only when the storage actually holds that skill.
     */
    private static boolean hasFirstKing(ServerPlayer sp) {
        Skills storage = SkillAPI.getSkillsFrom(sp);
        if (storage == null) return false;
        ManasSkill fk = SkillAPI.getSkillRegistry().get(FIRST_KING_ID);
        if (fk == null) return false;
        return storage.getSkill(fk).isPresent();
    }

    /**
     * The expiry check is inclusive: with until = 1000, tick 1000 still counts as active and tick
     * 1001 does not. A missing expiry reads as 0, so the artifact is inactive once game time is
     * above zero.
     */
    private static boolean isActive(ServerPlayer sp, String key) {
        if (!sp.getPersistentData().contains("tms_artifact_active")) return false;
        String active = sp.getPersistentData().getString("tms_artifact_active");
        if (!key.equals(active)) return false;
        long until = sp.getPersistentData().getLong("tms_artifact_until");
        return sp.level().getGameTime() <= until;
    }

    /**
     * An expiry of zero or less means nothing was set and is left alone. Once game time passes a
     * real expiry, both the key and the expiry are removed, but counters such as
     * tms_gravity_pulses are left in place.
     */
    private static void clearIfExpired(ServerPlayer sp) {
        long until = sp.getPersistentData().getLong("tms_artifact_until");
        if (until <= 0) return;
        if (sp.level().getGameTime() <= until) return;
        sp.getPersistentData().remove("tms_artifact_active");
        sp.getPersistentData().remove("tms_artifact_until");
    }

    // =========================================================
    // Per-tick behaviors
    // =========================================================
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post e) {
        // Client-side ticks are ignored, since all effects, marks and particles are applied by the
        // server.
        if (!(e.getEntity() instanceof ServerPlayer sp)) return;
        if (!(sp.level() instanceof ServerLevel sl)) return;

        if (!hasFirstKing(sp)) return;
        clearIfExpired(sp);

        long gt = sl.getGameTime();

        // Runs every 10 ticks while the 25-tick buffs last longer, so Strength III, Resistance II
        // and Speed II stay on without gaps.
        if (isActive(sp, "royal_decree") && gt % 10 == 0) {
            // Pressure aura: buffs the owner, suppresses nearby targets and marks them for bonus damage
            int r = 14;
            sp.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 25, 2, false, false, true));
            sp.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 25, 1, false, false, true));
            sp.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 25, 1, false, false, true));

            // Inflating by 14 on each side gives a box, not a sphere, so targets at the corners
            // can be further than 14 blocks away.
            AABB box = sp.getBoundingBox().inflate(r);
            List<LivingEntity> list = sl.getEntitiesOfClass(LivingEntity.class, box, le -> le != sp && le.isAlive());
            for (LivingEntity le : list) {
                // Refreshed every 10 ticks to gt + 60, so a target stays marked for 60 ticks after
                // it leaves the aura or the aura ends; onLivingHurt reads this mark.
                le.getPersistentData().putLong("tms_decree_mark_until", gt + 60);
                le.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 30, 1, false, false, true));
                le.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 1, false, false, true));
            }

            sl.sendParticles(ParticleTypes.ENCHANT, sp.getX(), sp.getY() + 1.0, sp.getZ(), 12, 0.8, 0.3, 0.8, 0.02);
        }

        // Runs every 5 ticks and spends one pulse per run, so 20 pulses last 100 ticks if the
        // artifact stays active.
        if (isActive(sp, "crown_of_gravity") && gt % 5 == 0) {
            int pulses = sp.getPersistentData().getInt("tms_gravity_pulses");
            // This return ends the whole tick handler, but the sigil branch below cannot be active
            // at the same time anyway, because only one key is stored.
            if (pulses <= 0) return;
            sp.getPersistentData().putInt("tms_gravity_pulses", pulses - 1);

            double r = 12.0;
            AABB box = sp.getBoundingBox().inflate(r);
            List<LivingEntity> list = sl.getEntitiesOfClass(LivingEntity.class, box, le -> le != sp && le.isAlive());

            for (LivingEntity le : list) {
                // The pull points from the target toward the player and has length 0.28, plus a
                // 0.06 lift so grounded targets are not held by friction.
                Vec3 pull = sp.position().subtract(le.position());
                Vec3 v = pull.normalize().scale(0.28).add(0, 0.06, 0);
                le.setDeltaMovement(le.getDeltaMovement().add(v.x, v.y, v.z));
                // Marking the entity makes the server send the changed velocity to clients;
                // without it the pull would not show up.
                le.hurtMarked = true;

                le.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 18, 2, false, false, true));
                // Inside the every-5-tick branch, this condition holds on every other pulse,
                // giving 8 spiritual damage every 10 ticks.
                if (gt % 10 == 0) {
                    TensuraDamageHelper.directSpiritualHurt(le, sp, 8.0f);
                }
            }

            sl.sendParticles(ParticleTypes.PORTAL, sp.getX(), sp.getY() + 0.8, sp.getZ(), 18, 1.2, 0.5, 1.2, 0.08);
        }

        // Every 20 ticks the player gets Luck IV for 40 ticks, so the buff overlaps and never
        // lapses while the sigil is active.
        if (isActive(sp, "treasure_sigil") && gt % 20 == 0) {
            sp.addEffect(new MobEffectInstance(MobEffects.LUCK, 40, 3, false, false, true));
            sl.sendParticles(ParticleTypes.HAPPY_VILLAGER, sp.getX(), sp.getY() + 1.0, sp.getZ(), 6, 0.6, 0.2, 0.6, 0.0);
        }
    }

    // =========================================================
    // Projectile reflection (Mirror of Rejection)
    // =========================================================
    @SubscribeEvent
    public static void onProjectileImpact(ProjectileImpactEvent e) {
        if (!(e.getEntity() instanceof Projectile proj)) return;

        // Block hits produce null here and are left alone; only a projectile striking a player can
        // be reflected.
        Entity hit = (e.getRayTraceResult() instanceof EntityHitResult ehr) ? ehr.getEntity() : null;
        if (!(hit instanceof ServerPlayer sp)) return;

        if (!hasFirstKing(sp)) return;
        if (!isActive(sp, "mirror_of_rejection")) return;

        // With no reflects left, or none ever set, the impact goes ahead normally.
        int reflects = sp.getPersistentData().getInt("tms_mirror_reflects");
        if (reflects <= 0) return;

        // Consume one reflect
        sp.getPersistentData().putInt("tms_mirror_reflects", reflects - 1);

        // Reverse projectile at 1.35x speed
        Vec3 vel = proj.getDeltaMovement();
        // Reverses and speeds up the projectile: a velocity of (1, 0, 0.5) becomes (-1.35, 0,
        // -0.675). Setting the owner credits any later hit to the reflecting player.
        proj.setDeltaMovement(vel.scale(-1.35));
        proj.setOwner(sp);

        proj.hurtMarked = true;

        if (sp.level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.FLASH, sp.getX(), sp.getY() + 1.0, sp.getZ(), 1, 0, 0, 0, 0.0);
            sl.sendParticles(ParticleTypes.END_ROD, sp.getX(), sp.getY() + 1.0, sp.getZ(), 20, 0.6, 0.25, 0.6, 0.09);
        }

        // Cancelling the impact stops the hit from applying, so the projectile flies on with its
        // new velocity.
        e.setCanceled(true);
    }

    // =========================================================
    // Damage modifiers: Decree bonus, Vajra chains, Aegis
    // =========================================================
    @SubscribeEvent
    public static void onLivingHurt(LivingIncomingDamageEvent e) {
        LivingEntity victim = e.getEntity();
        // The attacker is null for environmental damage; the instanceof test below then skips the
        // attacker branch.
        Entity attacker = e.getSource().getEntity();

        // Player -> victim (attacker is player)
        if (attacker instanceof ServerPlayer sp && hasFirstKing(sp)) {

            // Royal Decree: bonus damage to marked enemies
            if (isActive(sp, "royal_decree")) {
                // Unlike isActive, this comparison is strict, so the mark no longer counts on its
                // final tick. A marked hit of 8 becomes 10.
                long until = victim.getPersistentData().getLong("tms_decree_mark_until");
                if (until > sp.level().getGameTime()) {
                    e.setAmount(e.getAmount() * 1.25f);
                    victim.addEffect(new MobEffectInstance(MobEffects.GLOWING, 30, 0, false, false, true));
                }
            }

            // Vajra: while active, each hit consumes a chain to AOE strike nearby enemies
            if (isActive(sp, "vajra_nail")) {
                int chains = sp.getPersistentData().getInt("tms_vajra_chains");
                if (chains > 0) {
                    sp.getPersistentData().putInt("tms_vajra_chains", chains - 1);

                    // Chain AOE
                    if (sp.level() instanceof ServerLevel sl) {
                        double r = 9.5;
                        AABB box = victim.getBoundingBox().inflate(r);
                        // Targets are taken within 9.5 of the victim's box, excluding both the
                        // victim and the attacking player.
                        List<LivingEntity> list = sl.getEntitiesOfClass(LivingEntity.class, box, le -> le != victim && le != sp && le.isAlive());

                        // Strike up to 4 extra targets
                        int hits = Math.min(4, list.size());
                        for (int i = 0; i < hits; i++) {
                            LivingEntity t = list.get(i);
                            // Uses the amount after any decree bonus above, so a marked hit of 8
                            // becomes 10, and each extra target takes 5.5.
                            TensuraDamageHelper.directSpiritualHurt(t, sp, e.getAmount() * 0.55f);
                            t.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 2, false, false, true));
                            t.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 40, 1, false, false, true));
                            sl.sendParticles(ParticleTypes.ELECTRIC_SPARK, t.getX(), t.getY() + 1.0, t.getZ(), 22, 0.35, 0.35, 0.35, 0.1);
                        }
                    }
                }
            }
        }

        // Victim is player
        if (victim instanceof ServerPlayer sp) {
            // Returning here is harmless because this player-victim block is the last step of the
            // handler.
            if (!hasFirstKing(sp)) return;

            // Aegis of Uruk: reduce damage while blocks > 0 (consume block per hit)
            if (isActive(sp, "aegis_of_uruk")) {
                int blocks = sp.getPersistentData().getInt("tms_aegis_blocks");
                if (blocks > 0) {
                    sp.getPersistentData().putInt("tms_aegis_blocks", blocks - 1);

                    // A 10-damage hit becomes 5.5. One block is spent per incoming hit, however
                    // small the hit is.
                    float reduced = e.getAmount() * 0.55f; // 45% reduction
                    e.setAmount(Math.max(0.0f, reduced));
                    sp.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 80, 6, false, false, true));
                    sp.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 60, 1, false, false, true));
                }
            }
        }
    }

    // =========================================================
    // Treasure Sigil: +1 extra random drop on kill
    // =========================================================
    @SubscribeEvent
    public static void onDrops(LivingDropsEvent e) {
        // Only kills credited to a player entity count; environmental deaths and unattributed
        // kills are skipped.
        if (!(e.getSource().getEntity() instanceof ServerPlayer sp)) return;

        if (!hasFirstKing(sp)) return;
        if (!isActive(sp, "treasure_sigil")) return;

        int left = sp.getPersistentData().getInt("tms_sigil_bonus_drops");
        if (left <= 0) return;
        // The bonus drop is spent before the empty-drops check, so a kill with no drops still uses
        // one.
        sp.getPersistentData().putInt("tms_sigil_bonus_drops", left - 1);

        // Duplicate one random existing drop once (if any)
        List<ItemEntity> drops = new ArrayList<>(e.getDrops());
        if (drops.isEmpty()) return;

        ItemEntity pick = drops.get(sp.getRandom().nextInt(drops.size()));
        if (pick.getItem().isEmpty()) return;

        // Copies the whole stack, so a picked stack of 3 adds 3 more items, and the copy does not
        // share state with the original.
        ItemEntity extra = new ItemEntity(e.getEntity().level(), pick.getX(), pick.getY(), pick.getZ(), pick.getItem().copy());
        e.getDrops().add(extra);

        if (sp.level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.HAPPY_VILLAGER, pick.getX(), pick.getY() + 0.2, pick.getZ(), 10, 0.25, 0.25, 0.25, 0.0);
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

        int revives = sp.getPersistentData().getInt("tms_grail_revives");
        // With no revives left, the death goes ahead as normal.
        if (revives <= 0) return;

        // Consume and prevent death
        sp.getPersistentData().putInt("tms_grail_revives", revives - 1);

        // Cancelling the death event keeps the player alive; the health reset below then keeps the
        // player from dying again at zero health.
        e.setCanceled(true);

        // Emergency stabilize
        sp.setHealth(Math.min(sp.getMaxHealth(), 20.0f));
        sp.clearFire();

        sp.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 200, 3, false, false, true));
        sp.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 240, 3, false, false, true));
        sp.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 280, 10, false, false, true));
        sp.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 240, 2, false, false, true));

        if (sp.level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, sp.getX(), sp.getY() + 1.0, sp.getZ(), 150, 0.9, 0.6, 0.9, 0.12);
            sl.sendParticles(ParticleTypes.FLASH, sp.getX(), sp.getY() + 1.0, sp.getZ(), 2, 0, 0, 0, 0.0);
            sl.playSound(null, sp.blockPosition(), SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 1.2f, 0.9f);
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
        if (ent.getItem().getItem() instanceof KingArtifactItem) {
            // Keep artifacts bound to the owner
            sp.getInventory().add(ent.getItem());
            if (ent.getItem().isEmpty()) e.setCanceled(true);
        }
    }
}
