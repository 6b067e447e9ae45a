/*
 * Routes each mode of the skill to one handler in a fixed, ordered list, where the mode number is
 * the list index. Every public entry point first calls init, which runs its body once. That body
 * registers this class's server tick and incoming-damage handlers, adds a skill-activation
 * listener that refuses activation while MichaelSegvaSealing reports the owner blocked, and
 * initialises MichaelPassives. The tick handler advances the shared per-level state of four attack
 * classes in a fixed order. The remaining static helpers give the attack classes one place for
 * enemy filtering, error messages, damage sources, forced movement, key detection and key
 * enchanting.
 */
package com.github.prinevo.moreskills.handler.michael;

import com.github.prinevo.moreskills.net.msg.MichaelAuraVfxPayload;
import com.github.prinevo.moreskills.registry.TenaddexItems;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.enchantment.TensuraEnchantments;
import io.github.manasmods.tensura.event.TensuraEntityEvents;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public final class MichaelActions {
    /**
     * Public identifiers, each built once from the tensuramoreskills namespace and a fixed path,
     * so other classes can refer to the same keys.
     */
    public static final ResourceLocation KEY_MARK = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "michael_mark_speed_lock");
    public static final ResourceLocation ARMOR_ELOAH = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "michael_eloah_armor");
    public static final ResourceLocation JEREZ_ARMOR_BREAK = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "michael_jerez_armor_break");
    public static final ResourceLocation SKILL_LOCK = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "michael_skill_lock");

    /**
     * Set to true before any registration happens, so a call to init that re-enters from the
     * static block, from MichaelPassives.init or from an entry point returns at once.
     */
    private static boolean initialized;

    /**
     * Mode 0 has no magicule cost and places a freshly enchanted Key of Sealing in the main hand.
     */
    private static final MichaelAttack SUMMON_KEY = new MichaelAttack() {
        @Override
        public String modeId() {
            return "michael_angel_of_locks.summon";
        }

        @Override
        public double magiculeCost(final LivingEntity entity, final ManasSkillInstance instance) {
            return 0.0D;
        }

        @Override
        public void activate(final ManasSkillInstance instance, final LivingEntity entity, final int keyNumber, final int mode) {
            // Enchanting needs the server registry, so the client side does nothing here.
            if (!(entity.level() instanceof ServerLevel level)) {
                return;
            }
            ItemStack stack = TenaddexItems.KEY_OF_SEALING.get().getDefaultInstance();
            // A false awakened flag gives Energy Steal 2 and Holy Weapon 3.
            enchantKey(level, stack, false);
            // The previous main-hand stack is read before it is replaced. A player gets it back in
            // the inventory, or it is dropped when the inventory is full. Any other entity spawns
            // it into the world.
            ItemStack held = entity.getMainHandItem();
            entity.setItemInHand(InteractionHand.MAIN_HAND, stack);
            if (!held.isEmpty()) {
                if (entity instanceof Player player) {
                    if (!player.getInventory().add(held)) {
                        player.drop(held, false);
                    }
                } else {
                    entity.spawnAtLocation(held);
                }
            }
            entity.swing(InteractionHand.MAIN_HAND, true);
            MichaelAuraVfxPayload.send(entity, 3.2F, 60);
            MichaelAuraVfxPayload.sendTrail(entity);
            // Mastery is granted and this mode gets a 20-tick cooldown every time the key is
            // summoned.
            instance.addMasteryPoint(entity);
            instance.setCoolDown(20, mode);
        }
    };

    /**
     * The list index is the mode number: SUMMON_KEY is mode 0 and MichaelKeterCrownBeam is mode 7.
     * Reordering these entries changes which attack a stored mode selects.
     */
    private static final List<MichaelAttack> ATTACKS = List.of(
            SUMMON_KEY,
            new MichaelSegvaSealing(),
            new MichaelLataibUnleashing(),
            new MichaelLataibSpatialStorage(),
            new MichaelLataibHalberdShot(),
            new MichaelShifuruRelease(),
            new MichaelJerezSolution(),
            new MichaelKeterCrownBeam()
    );

    static {
        // Running init when the class loads means the registrations exist even before any entry
        // point is called.
        init();
    }

    private MichaelActions() {
    }

    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        NeoForge.EVENT_BUS.register(MichaelActions.class);
        // The listener runs for every skill activation, not only this skill. A pass result lets
        // activation go ahead; interruptFalse cancels it and sends players a red action-bar
        // message.
        SkillEvents.ACTIVATE_SKILL.register((SkillEvents.SkillActivationEvent) (skillInstance, owner, keyNumber, mode) -> {
            ManasSkillInstance activated = (ManasSkillInstance) skillInstance.get();
            if (!MichaelSegvaSealing.isAbilityBlocked(owner, activated)) {
                return EventResult.pass();
            }
            if (owner instanceof Player player) {
                player.displayClientMessage(Component.literal("Your abilities are sealed.").withStyle(ChatFormatting.RED), true);
            }
            return EventResult.interruptFalse();
        });
        MichaelPassives.init();
    }

    /**
     * Always 8, the size of ATTACKS; the instance argument does not change the result.
     */
    public static int getModes(final ManasSkillInstance instance) {
        init();
        return ATTACKS.size();
    }

    /**
     * The attack being left is cleaned up before the index moves, and the index wraps in both
     * directions. With 8 modes, 7 forward gives 0, 0 in reverse gives 7, and 3 in reverse gives 2.
     */
    public static int nextMode(final LivingEntity entity, final ManasSkillInstance instance, final int mode, final boolean reverse) {
        init();
        if (ATTACKS.isEmpty()) {
            return -1;
        }
        MichaelAttack current = getAttack(mode);
        if (current != null) {
            current.cleanup(entity);
        }
        return reverse ? (mode <= 0 ? ATTACKS.size() - 1 : mode - 1) : (mode >= ATTACKS.size() - 1 ? 0 : mode + 1);
    }

    /**
     * An out-of-range mode returns the caller's fallback instead of failing.
     */
    public static String getModeId(final ManasSkillInstance instance, final int mode, final String fallback) {
        init();
        MichaelAttack attack = getAttack(mode);
        return attack == null ? fallback : attack.modeId();
    }

    /**
     * An unknown mode costs 0.
     */
    public static double getMagiculeCost(final LivingEntity entity, final ManasSkillInstance instance, final int mode) {
        init();
        MichaelAttack attack = getAttack(mode);
        return attack == null ? 0.0D : attack.magiculeCost(entity, instance);
    }

    public static void onPressed(final ManasSkillInstance instance, final LivingEntity entity, final int keyNumber, final int mode) {
        init();
        MichaelAttack attack = getAttack(mode);
        if (attack != null) {
            attack.activate(instance, entity, keyNumber, mode);
        }
    }

    /**
     * The result is false when the mode has no attack or when that attack's onHeld returns false.
     */
    public static boolean onHeld(final ManasSkillInstance instance, final LivingEntity entity, final int heldTicks, final int mode) {
        init();
        MichaelAttack attack = getAttack(mode);
        return attack != null && attack.onHeld(instance, entity, heldTicks, mode);
    }

    public static void onRelease(final ManasSkillInstance instance, final LivingEntity entity, final int heldTicks, final int keyNumber, final int mode) {
        init();
        MichaelAttack attack = getAttack(mode);
        if (attack != null) {
            attack.onRelease(instance, entity, heldTicks, keyNumber, mode);
        }
    }

    /**
     * Every attack is cleaned up whatever the current mode, so state left by any mode is cleared.
     */
    public static void cleanup(final LivingEntity entity) {
        init();
        for (MichaelAttack attack : ATTACKS) {
            attack.cleanup(entity);
        }
    }

    /**
     * Rejects the owner itself, dead entities, alliance checked in both directions, and players
     * whose abilities are invulnerable, as in creative mode.
     */
    public static boolean validEnemy(final LivingEntity owner, final LivingEntity target) {
        if (target == owner || !target.isAlive() || target.isAlliedTo(owner) || owner.isAlliedTo(target)) {
            return false;
        }
        return !(target instanceof Player player) || !player.getAbilities().invulnerable;
    }

    /**
     * Only players see the message, shown in the action bar in red; other entities fail silently.
     */
    public static void fail(final LivingEntity entity, final String message) {
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.literal(message).withStyle(ChatFormatting.RED), true);
        }
    }

    /**
     * The damage is credited to the owner as its causing entity.
     */
    public static DamageSource damage(final LivingEntity owner, final ResourceKey<DamageType> type) {
        return TensuraDamageTypes.getEntityDamageSource(owner.level(), type, owner);
    }

    /**
     * Listeners of FORCE_MOVEMENT_EVENT may rewrite the motion through the Changeable or veto it.
     * On a veto the target is left untouched. Otherwise the fall distance is reset and hurtMarked
     * is set, so the new velocity reaches the client.
     */
    public static void forceMove(final LivingEntity target, final LivingEntity owner, final ManasSkillInstance instance, final Vec3 motion) {
        Changeable<Vec3> changeable = Changeable.of(motion);
        if (!TensuraEntityEvents.FORCE_MOVEMENT_EVENT.invoker().move(target, owner, instance, changeable).isFalse()) {
            target.setDeltaMovement(changeable.get());
        } else {
            return;
        }
        target.fallDistance = 0.0F;
        target.hurtMarked = true;
    }

    public static boolean isHoldingAwakened(final LivingEntity entity) {
        return entity.getMainHandItem().is(TenaddexItems.AWAKENED_KEY_OF_SEALING.get())
                || entity.getOffhandItem().is(TenaddexItems.AWAKENED_KEY_OF_SEALING.get());
    }

    /**
     * True for a plain or an awakened key in either hand.
     */
    public static boolean isHoldingAnyKey(final LivingEntity entity) {
        return entity.getMainHandItem().is(TenaddexItems.KEY_OF_SEALING.get())
                || entity.getOffhandItem().is(TenaddexItems.KEY_OF_SEALING.get())
                || isHoldingAwakened(entity);
    }

    /**
     * getHolderOrThrow throws if an enchantment is absent from the registry. An awakened key gets
     * Energy Steal 3, Holy Weapon 3, Barrier Piercing 10 and Soul Eater 1.
     */
    public static void enchantKey(final ServerLevel level, final ItemStack stack, final boolean awakened) {
        Holder<Enchantment> energy = level.registryAccess().registryOrThrow(Registries.ENCHANTMENT).getHolderOrThrow(TensuraEnchantments.ENERGY_STEAL);
        Holder<Enchantment> holy = level.registryAccess().registryOrThrow(Registries.ENCHANTMENT).getHolderOrThrow(TensuraEnchantments.HOLY_WEAPON);
        stack.enchant(energy, awakened ? 3 : 2);
        stack.enchant(holy, 3);
        if (awakened) {
            Holder<Enchantment> barrier = level.registryAccess().registryOrThrow(Registries.ENCHANTMENT).getHolderOrThrow(TensuraEnchantments.BARRIER_PIERCING);
            Holder<Enchantment> soul = level.registryAccess().registryOrThrow(Registries.ENCHANTMENT).getHolderOrThrow(TensuraEnchantments.SOUL_EATER);
            stack.enchant(barrier, 10);
            stack.enchant(soul, 1);
        }
    }

    /**
     * True for the SEVERANCE damage type or for any source whose message id contains "severance",
     * ignoring case.
     */
    public static boolean isSeverance(final DamageSource source) {
        return source.is(TensuraDamageTypes.SEVERANCE)
                || source.is(DamageTypeTags.IS_PROJECTILE) && source.getMsgId().toLowerCase().contains("severance")
                || source.getMsgId().toLowerCase().contains("severance");
    }

    public static boolean hasActiveState(final LivingEntity entity) {
        return MichaelLataibUnleashing.hasActive(entity)
                || MichaelShifuruRelease.hasActive(entity)
                || MichaelSegvaSealing.hasOwnerState(entity);
    }

    /**
     * Returns null for a negative mode or one past the end, and callers treat null as having no
     * attack.
     */
    private static MichaelAttack getAttack(final int mode) {
        return mode < 0 || mode >= ATTACKS.size() ? null : ATTACKS.get(mode);
    }

    /**
     * Runs only after a server level ticks, once per loaded level. Sealing state is advanced
     * first, then the other three.
     */
    @SubscribeEvent
    public static void onLevelTick(final LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        MichaelSegvaSealing.tick(level);
        MichaelLataibUnleashing.tick(level);
        MichaelJerezSolution.tick(level);
        MichaelShifuruRelease.tick(level);
    }

    /**
     * Cancelling the event stops the damage completely whenever MichaelPassives asks for it.
     */
    @SubscribeEvent
    public static void onIncomingDamage(final LivingIncomingDamageEvent event) {
        if (MichaelPassives.cancelIncomingIfNeeded(event.getEntity(), event.getSource())) {
            event.setCanceled(true);
        }
    }

}
