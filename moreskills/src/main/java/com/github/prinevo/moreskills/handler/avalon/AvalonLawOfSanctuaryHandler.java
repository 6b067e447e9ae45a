/*
 * Grants the law's owner three barrier attribute modifiers when it activates and re-applies them
 * every 20 ticks. The multilayer amount is recomputed from current max health each time.
 * Deactivation removes all three using the same fixed ids.
 */
package com.github.prinevo.moreskills.handler.avalon;

import com.github.prinevo.moreskills.net.msg.AvalonLawSanctuaryVfxPayload;
import com.github.prinevo.moreskills.support.RoyalSkillSupport;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.util.AttributeHelper;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

final class AvalonLawOfSanctuaryHandler implements AvalonLawHandler {
    /**
     * Fixed ids let onDeactivate find the exact modifiers that apply added.
     */
    private static final ResourceLocation ABSOLUTE_GUARD = RoyalSkillSupport.id("avalon_law_absolute_guard");
    private static final ResourceLocation PHYSICAL_GUARD = RoyalSkillSupport.id("avalon_law_physical_guard");
    private static final ResourceLocation MAGIC_GUARD = RoyalSkillSupport.id("avalon_law_magic_guard");

    @Override public String name() { return "Law of Sanctuary"; }
    @Override public void sendVfx(ServerLevel server, LivingEntity owner, float radius, int duration, int lawId) {
        AvalonLawSanctuaryVfxPayload.send(server, owner, null, owner.position(), owner.position(), radius, duration, lawId);
    }

    @Override public void onActivate(ManasSkillInstance instance, LivingEntity owner) { apply(owner); }

    /**
     * Re-applying once a second keeps the multilayer amount in step with changes to the owner's
     * max health.
     */
    @Override public void tick(ManasSkillInstance instance, LivingEntity owner) { if (owner.tickCount % 20 == 0) apply(owner); }

    private static void apply(LivingEntity owner) {
        // Ten thousand times max health, with a floor of one million. For example, 20 health gives
        // 1,000,000 and 500 health gives 5,000,000.
        AttributeHelper.addPermanentAttribute(owner, TensuraAttributes.MULTILAYER_BARRIER, ABSOLUTE_GUARD, Math.max(1_000_000.0D, owner.getMaxHealth() * 10_000.0D), AttributeModifier.Operation.ADD_VALUE);
        // The physical and magic barriers each get a flat 1.0 added.
        AttributeHelper.addPermanentAttribute(owner, TensuraAttributes.PHYSICAL_BARRIER, PHYSICAL_GUARD, 1.0D, AttributeModifier.Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(owner, TensuraAttributes.MAGIC_BARRIER, MAGIC_GUARD, 1.0D, AttributeModifier.Operation.ADD_VALUE);
    }

    @Override public void onDeactivate(ManasSkillInstance instance, LivingEntity owner) {
        AttributeHelper.removeAttribute(owner, TensuraAttributes.MULTILAYER_BARRIER, ABSOLUTE_GUARD);
        AttributeHelper.removeAttribute(owner, TensuraAttributes.PHYSICAL_BARRIER, PHYSICAL_GUARD);
        AttributeHelper.removeAttribute(owner, TensuraAttributes.MAGIC_BARRIER, MAGIC_GUARD);
    }
}
