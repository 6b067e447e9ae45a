package com.github.prinevo.moreskills.ability.skill.unique;

import com.github.manasmods.tensura.capability.ep.TensuraEPCapability;
import com.github.manasmods.tensura.util.damage.TensuraEntityDamageSource;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Replaces qualifying player blade hits with a stronger custom damage source.
 */
@Mod.EventBusSubscriber(modid = "tensuramoreskills", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ExterminationBladeHooks {
    private static final String DS_ID = "extermination_blade";
    private static final String DS_ID_ABS = "extermination_blade_absolute";

    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        if (event.isCanceled()) return;

        LivingEntity target = event.getEntity();
        DamageSource incoming = event.getSource();

        // Hits from its own damage sources are ignored, which stops the re-dealt damage below from
        // recursing through this handler.
        if (DS_ID.equals(incoming.m_19385_()) || DS_ID_ABS.equals(incoming.m_19385_())) return;

        if (!(incoming.m_7639_() instanceof ServerPlayer attacker)) return;

        ItemStack weapon = attacker.m_21205_();
        if (!AdaptabilitySkill.BladeUtil.isBlade(weapon)) return;

        var pd = attacker.getPersistentData();
        var adaptabilityTag = pd.m_128469_("tms_adaptability");
        boolean severImmune = adaptabilityTag.m_128471_("severImmune");

        ExterminationBladeItem.ensureEp(weapon);
        // Immunity to severing raises both the EP threshold and the damage. The check only reads
        // EP and never deducts it.
        double cost = severImmune ? 400.0D : 250.0D;
        if (!ExterminationBladeItem.hasEnoughEp(weapon, cost)) return;

        double ep = TensuraEPCapability.getEP(attacker);
        float base = event.getAmount();
        // The EP scaling is capped at 10. For example, 200000 EP gives 5, and 400000 or more gives
        // 10.
        float epScale = (float) Math.min(10.0D, ep / 40000.0D);
        // For example, with base 20 and a scale of 5, the bonus is 3 + 5 + 8 = 16, or 20 when
        // severImmune applies.
        float bonus = 3.0F + epScale + (base * 0.40F);

        DamageSource ds;
        if (severImmune) {
            bonus *= 1.25F;
            ds = new TensuraEntityDamageSource(DS_ID_ABS, attacker)
                .setSpatial().setIgnoreResistance(1.0F).setIgnoreBarrier(1.0F)
                .setNoKnock().setNoDyingAnimation();
        } else {
            ds = new TensuraEntityDamageSource(DS_ID, attacker)
                .setSpatial().setIgnoreResistance(1.0F).setIgnoreBarrier(1.0F).setNoKnock();
        }

        float finalDamage = base + bonus;

        // The original hit is cancelled, so the target takes only the replacement damage and not
        // both.
        event.setCanceled(true);
        target.m_6469_(ds, finalDamage);
    }

    private ExterminationBladeHooks() {}
}
