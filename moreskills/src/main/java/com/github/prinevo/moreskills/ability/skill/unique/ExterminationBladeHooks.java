/*
 * Turns a qualifying player melee hit with a blade into a stronger hit of one of the mod's own
 * damage types. onHurt cancels the incoming damage and deals the base plus a bonus through a
 * source built by source(), which sets resistance and barrier bypass levels to 1.0. The bonus
 * grows with the attacker's EP and rises when the severImmune flag is set under tms_adaptability
 * in the attacker's persistent data. Hits that already carry either blade id pass straight
 * through, so the nested hurt call is not handled a second time.
 */
package com.github.prinevo.moreskills.ability.skill.unique;

import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.storage.TensuraStorages;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

@EventBusSubscriber(modid = "tensuramoreskills")
public final class ExterminationBladeHooks {
    private static final String DS_ID = "extermination_blade";
    private static final String DS_ID_ABS = "extermination_blade_absolute";

    @SubscribeEvent
    public static void onHurt(LivingIncomingDamageEvent event) {
        if (event.isCanceled()) return;

        LivingEntity target = event.getEntity();
        DamageSource incoming = event.getSource();

        if (DS_ID.equals(incoming.getMsgId()) || DS_ID_ABS.equals(incoming.getMsgId())) return;

        if (!(incoming.getEntity() instanceof ServerPlayer attacker)) return;
        // The player must also be the direct source, so projectiles and other indirect hits keep
        // their normal damage.
        if (incoming.getDirectEntity() != attacker) return;

        ItemStack weapon = attacker.getMainHandItem();
        if (!AdaptabilitySkill.BladeUtil.isBlade(weapon)) return;

        var pd = attacker.getPersistentData();
        var adaptabilityTag = pd.getCompound("tms_adaptability");
        boolean severImmune = adaptabilityTag.getBoolean("severImmune");

        ExterminationBladeItem.ensureEp(weapon);
        double cost = severImmune ? 400.0D : 250.0D;
        // hasEnoughEp only compares the blade's DurabilityEP with the cost, which is 400 when
        // severImmune and 250 otherwise; this handler never subtracts it.
        if (!ExterminationBladeItem.hasEnoughEp(weapon, cost)) return;

        double ep = TensuraStorages.getExistenceFrom(attacker).getEP();
        float base = event.getAmount();
        // Example: EP 200,000 gives an epScale of 5. A base of 20 then gives a bonus of 3 + 5 + 8
        // = 16, or 20 when severImmune, for a final 40, or 36 without the flag. epScale stops at
        // 10, which is reached at EP 400,000.
        float epScale = (float) Math.min(10.0D, ep / 40000.0D);
        float bonus = 3.0F + epScale + (base * 0.40F);

        // In 1.21 a damage source's id is its damage type (data/tensuramoreskills/damage_type),
        // whose no_knockback tag keeps the older setNoKnock; the spatial and no-dying-animation
        // flags of the older source have no counterpart in the program's damage API.
        DamageSource ds;
        if (severImmune) {
            bonus *= 1.25F;
            ds = source(attacker, DS_ID_ABS);
        } else {
            ds = source(attacker, DS_ID);
        }

        float finalDamage = base + bonus;

        // The original hit is cancelled and replaced by one hurt call carrying the blade's source
        // and the summed damage.
        event.setCanceled(true);
        target.hurt(ds, finalDamage);
    }

    private static DamageSource source(ServerPlayer attacker, String id) {
        DamageSource ds = TensuraDamageTypes.getEntityDamageSource(attacker.level(),
            ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("tensuramoreskills", id)), attacker);
        // Each setter returns the source to keep using, so ds is reassigned from the cast result
        // both times.
        ds = ((TensuraDamageSource) ds).tensura$setResistanceBypassLevel(1.0F);
        return ((TensuraDamageSource) ds).tensura$setBarrierBypassLevel(1.0F);
    }

    private ExterminationBladeHooks() {}
}
