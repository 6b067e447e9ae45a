/*
 * Manages the Ronova skill's effects on its holder through learning, toggling, ticking and
 * forgetting, and handles login, logout and player-tick events. Learning grants configured
 * companion skills. Toggling on silences the entity and adds max-health and attack-damage
 * modifiers scaled by the stored kill count; toggling off or forgetting removes them and ends the
 * spiritual force. State lives in the skill instance's tag: the kill count, plus flags for whether
 * the force is active and whether other players were sent a fake leave. While the skill is
 * toggled, the tick path reapplies silence, growth and force effects, and every ten ticks of each
 * player it drives the soul handler for that player's level.
 */
package com.github.prinevo.moreskills.handler.ronova;

import com.github.prinevo.moreskills.ability.skill.shades.ronova.RonovaConfigAccess;
import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.registry.skill.ShadeSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.lang.reflect.Field;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Lifecycle: learn / toggle / tick / forget, plus login/logout/tick game events.
 */
public final class RonovaPlayerHandler {
    // ----- growth modifiers -----
    public static final ResourceLocation HEALTH_GROWTH = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "ronova_health_growth");
    /**
     * Both ids are the modifier keys, so re-adding a modifier with the same id replaces the old
     * one instead of stacking another on top.
     */
    public static final ResourceLocation DAMAGE_GROWTH = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "ronova_damage_growth");

    // ----- skill data keys -----
    public static final String KILLS = "RonovaKills";
    public static final String EXTRA_LIVES = "RonovaExtraLives";
    /**
     * True while invisibility and presence concealment are being kept up; the toggle reads it to
     * choose between turning the force on and off.
     */
    public static final String SPIRITUAL_FORCE_ACTIVE = "RonovaSpiritualForceActive";
    /**
     * True only after a fake leave was sent, so exactly one matching fake join is owed when the
     * force ends or the player logs out.
     */
    public static final String SPIRITUAL_FORCE_HIDDEN = "RonovaTabHidden";

    private RonovaPlayerHandler() {}

    // ================= skill lifecycle =================

    public static void onRonovaLearn(ManasSkillInstance instance, LivingEntity entity) {
        // The config is read once here, and each flag below decides independently whether its
        // companion skill is granted.
        MoreSkillsConfigs.RonovaConfig cfg = RonovaConfigAccess.cfg();

        if (cfg.learnShadowMotion.get()) {
            // Each companion skill is learned with the same remove time as the Ronova instance
            // itself.
            SkillHelper.learnSkill(entity,
                    ExtraSkills.SHADOW_MOTION.get(), instance.getRemoveTime());
        }
        if (cfg.learnSpiritualNullification.get()) {
            SkillHelper.learnSkill(entity,
                    ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get(), instance.getRemoveTime());
        }
        if (cfg.learnAbnormalNullification.get()) {
            SkillHelper.learnSkill(entity,
                    ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get(), instance.getRemoveTime());
        }
        if (cfg.learnSpatialNullification.get()) {
            SkillHelper.learnSkill(entity,
                    ResistanceSkills.SPATIAL_ATTACK_NULLIFICATION.get(), instance.getRemoveTime());
        }
        if (cfg.learnGravityNullification.get()) {
            SkillHelper.learnSkill(entity,
                    ResistanceSkills.GRAVITY_ATTACK_NULLIFICATION.get(), instance.getRemoveTime());
        }

        // learning while already toggled on still applies the toggle-on effects
        if (SkillUtils.isSkillToggled(instance)) {
            onRonovaToggleOn(instance, entity);
        }
    }

    public static void onRonovaForget(ManasSkillInstance instance, LivingEntity entity) {
        // Forgetting reuses the toggle-off path, so growth modifiers, silence and spiritual force
        // don't outlast the skill.
        onRonovaToggleOff(instance, entity);
    }

    public static void onRonovaToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // Silence is set only on the server and only when the config allows it. Toggle-off clears
        // silence unconditionally, so it never survives a toggle-off.
        if (!entity.level().isClientSide() && RonovaConfigAccess.cfg().silentDeathEnabled.get()) {
            entity.setSilent(true);
        }
        applyGrowth(instance, entity); // kill-scaled growth
    }

    public static void onRonovaToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        // Must run while the HIDDEN flag is still intact, because it reads that flag to decide
        // whether a fake join is owed.
        spiritualForceOff(instance, entity);   // with fake join if hidden
        removeGrowth(entity);
        entity.setSilent(false);
        instance.getOrCreateTag().putBoolean("RonovaSalvationLordActive", false);
        instance.getOrCreateTag().putBoolean("RonovaDeathFieldCompleted", false);
    }

    /** Reapplies passive things that may decay (silent state, growth modifiers, spiritual force). */
    public static void onRonovaSkillTick(ManasSkillInstance instance, LivingEntity entity) {
        // This guard covers callers other than the player-tick event, which already checks the
        // toggle before calling.
        if (!SkillUtils.isSkillToggled(instance)) return;
        if (!entity.level().isClientSide() && RonovaConfigAccess.cfg().silentDeathEnabled.get()) {
            entity.setSilent(true);
        }
        applyGrowth(instance, entity); // re-adds modifiers if they were purged
        spiritualForceTick(instance, entity);  // keep the effects applied while active
    }

    /** Toggles spiritual force on or off. */
    public static void toggleSpiritualForce(ManasSkillInstance instance, LivingEntity entity) {
        // A missing key reads as false, so the first use on a fresh instance turns the force on.
        if (instance.getOrCreateTag().getBoolean(SPIRITUAL_FORCE_ACTIVE)) spiritualForceOff(instance, entity);
        else spiritualForceOn(instance, entity);
    }

    /** Counts a kill, capped at the configured maximum, and refreshes the growth modifiers. */
    public static void addKill(ManasSkillInstance instance, LivingEntity entity) {
        // A missing key reads as 0, so the first kill stores 1.
        int cur = instance.getOrCreateTag().getInt(KILLS);
        cur = cur + 1;
        // The count is clamped when stored; with a maximum of 50, a stored 50 becomes 51 and is
        // written back as 50.
        instance.getOrCreateTag().putInt(KILLS, Math.min(cur, RonovaConfigAccess.cfg().killGrowthMaxKills.get()));
        applyGrowth(instance, entity);
    }

    // ================= growth =================

    public static boolean hasRonova(LivingEntity entity) {
        return SkillUtils.hasSkill(entity, ShadeSkills.RONOVA.get());
    }

    private static void applyGrowth(ManasSkillInstance instance, LivingEntity entity) {
        MoreSkillsConfigs.RonovaConfig cfg = RonovaConfigAccess.cfg();
        // Clamped again on read, so lowering the configured maximum shrinks growth at once. For
        // example, a stored 40 with a new maximum of 25 applies as 25 kills.
        int kills = Math.min(instance.getOrCreateTag().getInt(KILLS), cfg.killGrowthMaxKills.get());

        // Growth is linear in kills; with 10 kills and 2.0 health per kill, the health modifier
        // adds 20.0 to max health.
        double hp = kills * cfg.healthPerKill.get();
        double dmg = kills * cfg.damagePerKill.get();

        AttributeInstance attrHealth = entity.getAttribute(Attributes.MAX_HEALTH);
        if (attrHealth != null) {
            // A permanent modifier is kept with the entity's saved attributes, and replacing by id
            // means calling this every tick doesn't accumulate bonuses.
            attrHealth.addOrReplacePermanentModifier(new AttributeModifier(HEALTH_GROWTH, hp, AttributeModifier.Operation.ADD_VALUE));
        }
        AttributeInstance attrDamage = entity.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attrDamage != null) {
            attrDamage.addOrReplacePermanentModifier(new AttributeModifier(DAMAGE_GROWTH, dmg, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    /**
     * Modifiers are removed by id only, leaving other sources on the same attributes untouched.
     * The null checks cover entities that lack either attribute.
     */
    private static void removeGrowth(LivingEntity entity) {
        AttributeInstance attrHealth = entity.getAttribute(Attributes.MAX_HEALTH);
        if (attrHealth != null) attrHealth.removeModifier(HEALTH_GROWTH);
        AttributeInstance attrDamage = entity.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attrDamage != null) attrDamage.removeModifier(DAMAGE_GROWTH);
    }

    // ================= spiritual force =================
    // Invisibility and presence concealment effects; when enabled, the player is also
    // removed from other players' tab lists with a fake leave message.

    private static void spiritualForceOn(ManasSkillInstance instance, LivingEntity entity) {
        // The flag is set first so the tick path starts reapplying effects from the next
        // qualifying tick.
        instance.getOrCreateTag().putBoolean(SPIRITUAL_FORCE_ACTIVE, true);
        spiritualForceApply(entity);

        // A null player argument means everyone in range hears the sound, including the entity
        // itself.
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.8F, 0.7F);
        if (entity instanceof Player player) {
            // The true argument shows the text on the action bar instead of in chat.
            player.displayClientMessage(Component.translatable("skill.tensuramoreskills.ronova.spiritual_force_on")
                    .withStyle(ChatFormatting.DARK_GRAY), true);
        }

        // Hide from the tab list, only when FakeLeave is enabled.
        if (entity instanceof ServerPlayer sp) {
            // When fake leave is disabled, only the tab-list step is skipped; effects, sound and
            // message have already been applied above.
            if (!RonovaConfigAccess.cfg().spiritualForceFakeLeave.get()) return;
            // Prevents a second fake leave if the force is turned on again while the player is
            // still hidden.
            if (instance.getOrCreateTag().getBoolean(SPIRITUAL_FORCE_HIDDEN)) return;
            sendFakeLeaveToAll(sp);
            instance.getOrCreateTag().putBoolean(SPIRITUAL_FORCE_HIDDEN, true);
        }
    }

    private static void spiritualForceTick(ManasSkillInstance instance, LivingEntity entity) {
        if (!instance.getOrCreateTag().getBoolean(SPIRITUAL_FORCE_ACTIVE)) return;
        // Reapplies every 5 ticks; since the duration is at least 80 ticks, the effects are
        // refreshed long before they could run out.
        if (entity.tickCount % 5 != 0) return; // re-apply well before the effects lapse
        spiritualForceApply(entity);
    }

    private static void spiritualForceApply(LivingEntity entity) {
        // The configured duration is floored at 80 ticks; a configured 20 still yields 80.
        int duration = Math.max(80, RonovaConfigAccess.cfg().spiritualForceEffectTicks.get());
        entity.setInvisible(true);
        // Invisibility has no particles and no icon, while presence concealment shows its icon
        // (last argument true) at the configured amplifier.
        entity.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, duration, 0, false, false, false));
        // presence concealment at the configured amplifier
        entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_CONCEALMENT),
                duration, RonovaConfigAccess.cfg().spiritualForceAmplifier.get(), false, false, true));
    }

    private static void spiritualForceOff(ManasSkillInstance instance, LivingEntity entity) {
        // The flag is cleared before anything else, so the tick path stops reapplying effects even
        // if a later step fails.
        instance.getOrCreateTag().putBoolean(SPIRITUAL_FORCE_ACTIVE, false);
        // The fake join is sent only for a server player who was actually hidden, which keeps
        // leave and join messages paired.
        if (entity instanceof ServerPlayer sp && instance.getOrCreateTag().getBoolean(SPIRITUAL_FORCE_HIDDEN)) {
            sendFakeJoinToAll(sp);
            instance.getOrCreateTag().putBoolean(SPIRITUAL_FORCE_HIDDEN, false);
        }

        // The invisible flag is cleared as well as the effect, because the apply path sets both.
        entity.setInvisible(false);
        entity.removeEffect(MobEffects.INVISIBILITY);
        entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_CONCEALMENT));

        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable("skill.tensuramoreskills.ronova.spiritual_force_off")
                    .withStyle(ChatFormatting.GRAY), true);
        }
    }

    // ---- tab-list hide/show ----

    private static void sendFakeLeaveToAll(ServerPlayer player) {
        // Uses the vanilla leave translation key with the profile name, so the message looks like
        // a real disconnect.
        Component message = Component.translatable("multiplayer.player.left", Component.literal(player.getGameProfile().getName())).withStyle(ChatFormatting.YELLOW);
        ClientboundPlayerInfoUpdatePacket packet = listedPacket(player, false);
        for (ServerPlayer other : player.server.getPlayerList().getPlayers()) {
            // The hidden player keeps their own tab-list entry and sees no message about
            // themselves.
            if (other == player) continue; // the player still sees themselves
            other.connection.send(packet);
            other.sendSystemMessage(message);
        }
    }

    private static void sendFakeJoinToAll(ServerPlayer player) {
        Component message = Component.translatable("multiplayer.player.joined", Component.literal(player.getGameProfile().getName())).withStyle(ChatFormatting.YELLOW);
        // Mirrors the leave path with the vanilla join key and a packet that lists the player
        // again.
        ClientboundPlayerInfoUpdatePacket packet = listedPacket(player, true);
        for (ServerPlayer other : player.server.getPlayerList().getPlayers()) {
            if (other == player) continue;
            other.connection.send(packet);
            other.sendSystemMessage(message);
        }
    }

    /**
     * Builds an UPDATE_LISTED packet that reports the player as {@code listed}. The player's
     * allowsListing flag is forced only while the packet is built and restored afterwards.
     */
    private static ClientboundPlayerInfoUpdatePacket listedPacket(ServerPlayer player, boolean listed) {
        // The packet takes its listed value from the player's flag when it is built, so the flag
        // is changed only around construction and then restored.
        boolean old = getAllowsListing(player);
        setAllowsListing(player, listed);
        ClientboundPlayerInfoUpdatePacket packet = new ClientboundPlayerInfoUpdatePacket(
                EnumSet.of(ClientboundPlayerInfoUpdatePacket.Action.UPDATE_LISTED), List.of(player));
        // Restoring the old value means the player's real listing preference is never changed by
        // building the packet.
        setAllowsListing(player, old);
        return packet;
    }

    // ---- reflection helpers for the allowsListing field ----

    private static Field allowsListingField;

    private static boolean getAllowsListing(ServerPlayer player) {
        try {
            Field f = allowsListingField();
            // Reads the field directly so the value restored afterwards is exactly what was
            // stored.
            return f.getBoolean(player);
        } catch (Throwable ignored) {
            // If the field can't be found, the public accessor supplies the current value instead.
            return player.allowsListing();
        }
    }

    private static void setAllowsListing(ServerPlayer player, boolean value) {
        try {
            Field f = allowsListingField();
            // If this fails, the packet reports the player's unchanged flag, so the tab-list
            // change may not happen.
            f.setBoolean(player, value);
        } catch (Throwable ignored) {
            // best-effort: if the field can't be found, the flag stays unchanged
        }
    }

    private static Field allowsListingField() throws NoSuchFieldException {
        // The field found by the first successful lookup is cached for all later calls.
        if (allowsListingField != null) return allowsListingField;
        // Names are tried in order, and the first declared field that matches wins.
        String[] candidates = {"allowsListing", "allowServerListing", "field_35566", "f_184127_", "dp"};
        for (String name : candidates) {
            try {
                Field f = ServerPlayer.class.getDeclaredField(name);
                f.setAccessible(true);
                allowsListingField = f;
                return f;
            } catch (NoSuchFieldException ignored) {
            }
        }
        // Reached only when no candidate matches; both callers catch this and fall back.
        throw new NoSuchFieldException("allowsListing");
    }

    // ================= game events =================

    /** Ensures a clean state on login. */
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Both flags are cleared at login and any leftover force effects removed, because the
        // tab-list state doesn't survive a reconnect; a stale ACTIVE flag would make the next
        // toggle turn the force off instead of on.
        if (event.getEntity() instanceof ServerPlayer player) {
            // Silence is cleared at login; the next tick restores it if the skill is toggled and
            // silent death is enabled.
            player.setSilent(false);
            SkillAPI.getSkillsFrom(player)
                    .getSkill(ShadeSkills.RONOVA.get())
                    .ifPresent(inst -> {
                        // Leftover invisibility and concealment are removed only when the stale
                        // flag says the force was on.
                        if (inst.getOrCreateTag().getBoolean(SPIRITUAL_FORCE_ACTIVE)) clearSpiritualForceEffects(player);
                        inst.getOrCreateTag().putBoolean(SPIRITUAL_FORCE_ACTIVE, false);
                        inst.getOrCreateTag().putBoolean(SPIRITUAL_FORCE_HIDDEN, false);
                    });
        }
    }

    /** Restore the tab-list entry (if hidden) and clear force state on logout. */
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            SkillAPI.getSkillsFrom(player)
                    .getSkill(ShadeSkills.RONOVA.get())
                    .ifPresent(inst -> {
                        // Other players get the entry back before this player leaves, so no hidden
                        // entry is left on their side.
                        if (inst.getOrCreateTag().getBoolean(SPIRITUAL_FORCE_HIDDEN)) {
                            sendFakeJoinToAll(player);
                        }
                        // Both flags are reset here as well, so the player starts the next session
                        // with the force off.
                        if (inst.getOrCreateTag().getBoolean(SPIRITUAL_FORCE_ACTIVE)) clearSpiritualForceEffects(player);
                        inst.getOrCreateTag().putBoolean(SPIRITUAL_FORCE_ACTIVE, false);
                        inst.getOrCreateTag().putBoolean(SPIRITUAL_FORCE_HIDDEN, false);
                    });
        }
    }

    private static void clearSpiritualForceEffects(LivingEntity entity) {
        entity.setInvisible(false);
        entity.removeEffect(MobEffects.INVISIBILITY);
        entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_CONCEALMENT));
    }

    /** Per-tick housekeeping: reapply toggled passives and tick the soul handler. */
    public static void onTick(PlayerTickEvent.Post event) {
        // Only server players are handled, so growth, silence and force upkeep never run on the
        // client from this event.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        SkillAPI.getSkillsFrom(player)
                .getSkill(ShadeSkills.RONOVA.get())
                .ifPresent(inst -> {
                    if (SkillUtils.isSkillToggled(inst)) {
                        onRonovaSkillTick(inst, player);
                    }
                });

        // Runs once for each player whose tick count is a multiple of 10, passing that player's
        // level to the soul handler.
        if (player.tickCount % 10 == 0 && player.level() instanceof ServerLevel serverLevel) {
            RonovaSoulHandler.tick(serverLevel);
        }
    }
}
