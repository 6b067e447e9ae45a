/*
 * Keeps one active Caedros aspect per player in that player's persistent NBT and applies its
 * effects on the server. set, suspend and onFormChanged switch aspects, and each goes through
 * disable so the old aspect's side effects are undone first. tick runs every server tick and hands
 * off to tickControl, tickFamine or tickWar. onHit, scaleDamage and tryDeathRevive are the combat
 * hooks. Affected players and entities carry tags holding the owner's UUID, which lets disable and
 * sweepOrphans find and release them later. openMenu writes the current state into the buffer for
 * the client menu.
 */
package com.github.prinevo.moreskills.handler.caedros;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.level.GameType;

/**
 * A static-only holder: all state lives in NBT tags on the owner and on the entities it affects,
 * so it survives reloads and is shared between the methods below.
 */
public final class CaedrosAspects {
    /**
     * Holds the ordinal of the active Aspect, with -1 meaning off; active() turns any out-of-range
     * value into null.
     */
    private static final String TAG_ACTIVE = "TenaddexCaedrosAspectActive";
    private static final String TAG_TOTAL_WAR = "TenaddexCaedrosTotalWar";
    /**
     * The learned skill id, as text, that CONTROL disables, unslots or deletes on its victims.
     */
    private static final String TAG_CONTROL_LOCK = "TenaddexControlLockedSkill";
    /**
     * The hit count, expiry game time, stack count and owner UUID below are written on famine
     * victims, not on the owner.
     */
    private static final String TAG_FAMINE_DEBUFFS = "TenaddexFamineDebuffs";
    private static final String TAG_FAMINE_UNTIL = "TenaddexFamineUntil";
    private static final String TAG_FAMINE_STACKS = "TenaddexFamineStacks";
    private static final String TAG_FAMINE_BY = "TenaddexFamineBy";
    /**
     * Written on other players by tickWar and cleared when they rise above the threshold or the
     * owner drops WAR.
     */
    public static final String TAG_CONQUERED = "TenaddexConquered";
    /**
     * The owner's EP when WAR started; both the conquer threshold and the damage growth in
     * scaleDamage are measured against it.
     */
    private static final String TAG_WAR_BASE = "TenaddexWarOwnerBaseEP";
    /**
     * The EP currently added to the owner by WAR, kept so it can be swapped or removed as a delta.
     */
    private static final String TAG_WAR_GAIN = "TenaddexWarTempGain";
    private static final String TAG_WAR_BY = "TenaddexWarBy";
    private static final String TAG_CONTROL_BY = "TenaddexControlBy";
    /**
     * The victim's game mode name from before CONTROL forced spectator; it is written only once
     * per capture.
     */
    private static final String TAG_CONTROL_PREVGM = "TenaddexControlPrevGM";

    /**
     * The ordinals are stored in TAG_ACTIVE and sent to the menu, so reordering the constants
     * changes what saved values mean.
     */
    public enum Aspect {
        CONTROL, FAMINE, WAR, DEATH;

        public boolean allowedIn(int form) {
            // Form 2 allows only WAR and DEATH, and every other form value allows only CONTROL and
            // FAMINE; for example allowedIn(1) is true for FAMINE and false for DEATH.
            return form == 2 ? this == WAR || this == DEATH : this == CONTROL || this == FAMINE;
        }

        /**
         * Matches ignoring case after trimming, so " war " gives WAR; null input or an unknown
         * name gives null.
         */
        public static Aspect byName(String name) {
            if (name == null)
                return null;
            for (Aspect a : values()) {
                if (a.name().equalsIgnoreCase(name.trim()))
                    return a;
            }
            return null;
        }
    }

    public static Aspect active(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (!data.contains(TAG_ACTIVE))
            return null;
        int v = data.getInt(TAG_ACTIVE);
        // A missing tag, the stored -1 or a stale ordinal all read as no aspect.
        return v >= 0 && v < Aspect.values().length ? Aspect.values()[v] : null;
    }

    public static boolean totalWar(ServerPlayer player) {
        // The flag is only trusted while WAR is active, so a leftover true from an earlier session
        // counts for nothing.
        return active(player) == Aspect.WAR && player.getPersistentData().getBoolean(TAG_TOTAL_WAR);
    }

    /**
     * Passing null turns the aspect off. It returns false only when the requested aspect is not
     * allowed in the current form; in that case nothing changes and the player is told why.
     */
    public static boolean set(ServerPlayer player, Aspect aspect) {
        if (aspect != null && !aspect.allowedIn(Caedros.form(player))) {
            player.displayClientMessage(Component.literal(aspect.name() + " cannot be used in "
                    + (Caedros.form(player) == 2 ? "Serpent" : "Fang") + " form").withStyle(ChatFormatting.RED),
                    true);
            return false;
        }
        // The current aspect is always disabled first, even when the same one is chosen again, so
        // re-selecting WAR removes its gain and captures a fresh base.
        Aspect current = active(player);
        if (current != null)
            disable(player, current);
        if (aspect == null) {
            // Off is stored as -1 rather than by removing the tag; active() maps it to null.
            player.getPersistentData().putInt(TAG_ACTIVE, -1);
            player.displayClientMessage(Component.literal("Aspect: OFF").withStyle(ChatFormatting.GRAY), true);
            return true;
        }
        player.getPersistentData().putInt(TAG_ACTIVE, aspect.ordinal());
        if (aspect == Aspect.WAR) {
            // The gain is reset to 0 because disable has already subtracted any earlier gain from
            // the owner's EP.
            player.getPersistentData().putDouble(TAG_WAR_BASE, Caedros.ep(player));
            player.getPersistentData().putDouble(TAG_WAR_GAIN, 0);
            player.getPersistentData().putBoolean(TAG_TOTAL_WAR, false);
        }
        player.displayClientMessage(
                Component.literal("Aspect: " + aspect.name()).withStyle(ChatFormatting.DARK_RED), true);
        return true;
    }

    /**
     * Releases CONTROL or WAR victims but leaves TAG_ACTIVE set, so the aspect starts acting again
     * on the next tick. FAMINE and DEATH are left alone.
     */
    public static void suspend(ServerPlayer player) {
        Aspect current = active(player);
        if (current == Aspect.CONTROL || current == Aspect.WAR) {
            // The lock is read before disable, because disabling CONTROL removes it; it is then
            // written back.
            String lock = player.getPersistentData().getString(TAG_CONTROL_LOCK);
            disable(player, current);
            if (!lock.isBlank())
                player.getPersistentData().putString(TAG_CONTROL_LOCK, lock);
        }
    }

    /**
     * Releases any online player whose recorded CONTROL or WAR owner is offline, dead, untoggled
     * or no longer in that aspect. An offline owner resolves to null, and holds() rejects null.
     */
    public static void sweepOrphans(net.minecraft.server.MinecraftServer server) {
        net.minecraft.server.players.PlayerList list = server.getPlayerList();
        for (ServerPlayer p : list.getPlayers()) {
            CompoundTag data = p.getPersistentData();
            if (data.hasUUID(TAG_CONTROL_BY) && !holds(list.getPlayer(data.getUUID(TAG_CONTROL_BY)), Aspect.CONTROL))
                restoreControlVictim(p);
            if (data.hasUUID(TAG_WAR_BY) && !holds(list.getPlayer(data.getUUID(TAG_WAR_BY)), Aspect.WAR)) {
                data.putBoolean(TAG_CONQUERED, false);
                data.remove(TAG_WAR_BY);
            }
        }
    }

    private static boolean holds(ServerPlayer owner, Aspect aspect) {
        return owner != null && owner.isAlive() && Caedros.toggled(owner) && active(owner) == aspect;
    }

    /**
     * set(null) goes through disable, so victims are released when a form change rules out the
     * active aspect.
     */
    public static void onFormChanged(ServerPlayer player, int form) {
        Aspect current = active(player);
        if (current != null && !current.allowedIn(form))
            set(player, null);
    }

    public static void setControlLock(ServerPlayer player, String id) {
        // A null, blank or "OFF" argument in any case clears the lock. Any other text is stored
        // unchecked; a malformed id later fails ResourceLocation.parse inside a try block and is
        // silently ignored.
        if (id == null || id.isBlank() || "OFF".equalsIgnoreCase(id)) {
            player.getPersistentData().remove(TAG_CONTROL_LOCK);
            player.displayClientMessage(Component.literal("CONTROL lock cleared").withStyle(ChatFormatting.GRAY),
                    true);
            return;
        }
        player.getPersistentData().putString(TAG_CONTROL_LOCK, id);
        player.displayClientMessage(
                Component.literal("CONTROL locked -> " + id).withStyle(ChatFormatting.DARK_PURPLE), true);
    }

    private static String controlLock(ServerPlayer player) {
        String s = player.getPersistentData().getString(TAG_CONTROL_LOCK);
        // getString gives "" for a missing tag, so absent and blank both read as no lock.
        return s.isBlank() ? null : s;
    }

    public static void openMenu(ServerPlayer player) {
        java.util.List<String> entries = lockableSkills(player);
        Aspect current = active(player);
        String lock = controlLock(player);
        player.openMenu(new net.minecraft.world.SimpleMenuProvider(
                (id, inv, p) -> new com.github.prinevo.moreskills.menu.CaedrosAspectMenu(id, inv, null),
                Component.literal("Caedros Aspects")), buf -> {
                    buf.writeInt(current == null ? -1 : current.ordinal());
                    buf.writeVarInt(entries.size());
                    for (String entry : entries)
                        buf.writeUtf(entry);
                    buf.writeUtf(lock == null ? "" : lock);
                    buf.writeVarInt(Caedros.form(player));
                });
    }

    /**
     * Lists the ids of the player's learned UNIQUE and ULTIMATE skills, leaving out the Caedros
     * skill itself; it iterates over a copied list rather than the live collection.
     */
    private static java.util.List<String> lockableSkills(ServerPlayer player) {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (io.github.manasmods.manascore.skill.api.ManasSkillInstance inst : java.util.List
                .copyOf(io.github.manasmods.manascore.skill.api.SkillAPI.getSkillsFrom(player).getLearnedSkills())) {
            if (inst != null && inst.getSkillId() != null && !Caedros.ID.equals(inst.getSkillId())
                    && inst.getSkill() instanceof io.github.manasmods.tensura.ability.skill.Skill skill
                    && (skill.getType() == io.github.manasmods.tensura.ability.skill.Skill.SkillType.UNIQUE
                            || skill.getType() == io.github.manasmods.tensura.ability.skill.Skill.SkillType.ULTIMATE))
                out.add(inst.getSkillId().toString());
        }
        return out;
    }

    public static void tick(ServerPlayer owner, ServerLevel level) {
        Aspect aspect = active(owner);
        if (aspect == null)
            return;
        // If the form changed without onFormChanged being called, the aspect is switched off here
        // instead.
        if (!aspect.allowedIn(Caedros.form(owner))) {
            set(owner, null);
            return;
        }
        // DEATH has no per-tick work; it acts only through scaleDamage and tryDeathRevive.
        switch (aspect) {
            case CONTROL -> tickControl(owner, level);
            case FAMINE -> tickFamine(owner, level);
            case WAR -> tickWar(owner, level);
            default -> {
            }
        }
    }

    /**
     * Runs on every tick with no interval check, and only over players in the owner's own level.
     */
    private static void tickControl(ServerPlayer owner, ServerLevel level) {
        MoreSkillsConfigs.CaedrosGodOfConquest cfg = Caedros.cfg();
        if (!cfg.controlEnabled.get())
            return;
        // For example, owner EP 10000 with a ratio of 0.5 means every other player under 5000 EP
        // is controlled.
        double threshold = Caedros.ep(owner) * cfg.controlEpThresholdRatio.get();
        String locked = controlLock(owner);
        for (ServerPlayer player : level.players()) {
            if (player == owner)
                continue;
            if (Caedros.ep(player) < threshold) {
                if (cfg.controlForcesSpectator.get()) {
                    // The owner UUID lets restoreControlVictim, disable and sweepOrphans find this
                    // victim later.
                    player.getPersistentData().putUUID(TAG_CONTROL_BY, owner.getUUID());
                    // The mode is saved only the first time, so later ticks don't overwrite it
                    // with SPECTATOR.
                    if (!player.getPersistentData().contains(TAG_CONTROL_PREVGM))
                        player.getPersistentData().putString(TAG_CONTROL_PREVGM,
                                player.gameMode.getGameModeForPlayer().getName());
                    if (player.gameMode.getGameModeForPlayer() != GameType.SPECTATOR)
                        player.setGameMode(GameType.SPECTATOR);
                }
                // Permanent deletion takes precedence; when it is enabled, the disable and unslot
                // options are skipped. The chosen action repeats on every tick the victim stays
                // below the threshold.
                if (locked != null) {
                    if (cfg.controlCanPermanentlyDeleteLockedSkill.get())
                        deleteSkill(player, locked);
                    else {
                        if (cfg.controlCanDisableLockedSkill.get())
                            disableSkill(player, locked);
                        if (cfg.controlCanUnslotLockedSkill.get())
                            unslotSkill(player, locked);
                    }
                }
            } else if (controlledBy(player, owner.getUUID()))
                restoreControlVictim(player);
        }
    }

    private static boolean controlledBy(ServerPlayer player, java.util.UUID owner) {
        return player.getPersistentData().hasUUID(TAG_CONTROL_BY)
                && owner.equals(player.getPersistentData().getUUID(TAG_CONTROL_BY));
    }

    private static void restoreControlVictim(ServerPlayer player) {
        String prev = player.getPersistentData().getString(TAG_CONTROL_PREVGM);
        // A blank tag falls back to survival, and an unknown name falls back to SURVIVAL through
        // byName's default.
        GameType restore = GameType.byName(prev.isBlank() ? "survival" : prev.toLowerCase(), GameType.SURVIVAL);
        // The mode is restored only while the player is still a spectator, so a mode changed some
        // other way is kept; the tags are cleared either way.
        if (player.gameMode.getGameModeForPlayer() == GameType.SPECTATOR)
            player.setGameMode(restore);
        player.getPersistentData().remove(TAG_CONTROL_BY);
        player.getPersistentData().remove(TAG_CONTROL_PREVGM);
    }

    private static void tickFamine(ServerPlayer owner, ServerLevel level) {
        MoreSkillsConfigs.CaedrosGodOfConquest cfg = Caedros.cfg();
        if (!cfg.famineEnabled.get())
            return;
        // Starvation hits every other player in the level, regardless of famineRadius, once every
        // 20 ticks.
        if (cfg.famineStarvesPlayers.get() && level.getGameTime() % 20 == 0) {
            for (ServerPlayer player : level.players()) {
                if (player == owner)
                    continue;
                FoodData food = player.getFoodData();
                food.setFoodLevel(0);
                food.setSaturation(0F);
            }
        }
        if (level.getGameTime() % 20 != 0)
            return;
        // Debuffs are refreshed every 20 ticks, but only on entities within the radius whose
        // famine tag names this owner and hasn't expired. For example, a hit at time 1000 with a
        // duration of 200 sets the expiry to 1200, so refreshes run at 1020 through 1180 and stop
        // at 1200.
        long time = level.getGameTime();
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                owner.getBoundingBox().inflate(cfg.famineRadius.get()),
                x -> x.isAlive() && x != owner)) {
            CompoundTag data = e.getPersistentData();
            if (!data.hasUUID(TAG_FAMINE_BY) || !owner.getUUID().equals(data.getUUID(TAG_FAMINE_BY)))
                continue;
            if (data.getLong(TAG_FAMINE_UNTIL) <= time)
                continue;
            // Stacks are floored at 1 in case the tag is missing or zero.
            famineDebuffs(e, Math.max(1, data.getInt(TAG_FAMINE_STACKS)), false);
        }
    }

    private static void tickWar(ServerPlayer owner, ServerLevel level) {
        MoreSkillsConfigs.CaedrosGodOfConquest cfg = Caedros.cfg();
        // Runs every 10 game ticks.
        if (!cfg.warEnabled.get() || level.getGameTime() % 10 != 0)
            return;
        double base = owner.getPersistentData().getDouble(TAG_WAR_BASE);
        // The base reads 0 after suspend or disable has removed it, so it is captured again from
        // the owner's current EP.
        if (base <= 0) {
            base = Caedros.ep(owner);
            owner.getPersistentData().putDouble(TAG_WAR_BASE, base);
        }
        // For example, a base of 8000 with a ratio of 0.25 conquers every player under 2000 EP.
        double threshold = base * cfg.warConquerThresholdRatio.get();
        boolean everyone = true;
        int count = 0;
        double gain = 0;
        for (ServerPlayer player : level.players()) {
            if (player == owner)
                continue;
            count++;
            double ep = Caedros.ep(player);
            if (ep < threshold) {
                player.getPersistentData().putBoolean(TAG_CONQUERED, true);
                player.getPersistentData().putUUID(TAG_WAR_BY, owner.getUUID());
                Caedros.effect(player, TensuraMobEffects.BURDEN, 80, 3);
                Caedros.effect(player, TensuraMobEffects.FEAR, 80, 1);
                Caedros.effect(player, TensuraMobEffects.MAGIC_INTERFERENCE, 80, 2);
                // For example, conquered players with 1000 and 1500 EP and a gain ratio of 0.1
                // give a gain of 250.
                gain += ep * cfg.warTempEpGainRatio.get();
            } else {
                everyone = false;
                if (player.getPersistentData().hasUUID(TAG_WAR_BY)
                        && owner.getUUID().equals(player.getPersistentData().getUUID(TAG_WAR_BY))) {
                    player.getPersistentData().putBoolean(TAG_CONQUERED, false);
                    player.getPersistentData().remove(TAG_WAR_BY);
                }
            }
        }
        double prev = owner.getPersistentData().getDouble(TAG_WAR_GAIN);
        // The gain is applied as a delta: the previous gain is taken off and the new one added, so
        // it never compounds. For example, EP 8250 holding a previous gain of 250 drops to 8100
        // when the new gain is 100. Changes of 1 or less are ignored.
        if (Math.abs(prev - gain) > 1) {
            owner.getPersistentData().putDouble(TAG_WAR_GAIN, gain);
            Caedros.setEP(owner, Caedros.ep(owner) - prev + gain);
        }
        // Total war needs at least one other player in the level, all of them conquered; an owner
        // alone in the level never gets it.
        owner.getPersistentData().putBoolean(TAG_TOTAL_WAR, count > 0 && everyone);
    }

    public static void onHit(ServerPlayer owner, LivingEntity target) {
        if (active(owner) == Aspect.FAMINE && target.isAlive())
            famineOnHit(owner, target);
    }

    /**
     * Under WAR, damage is multiplied by the EP growth over the base, capped by config. For
     * example, base 8000 and current 10000 give a factor of 1.25. A flat magicule-based amount is
     * then added, even when the base is 0. Under DEATH, damage grows with soul points.
     */
    public static double scaleDamage(ServerPlayer owner, double damage) {
        MoreSkillsConfigs.CaedrosGodOfConquest cfg = Caedros.cfg();
        Aspect aspect = active(owner);
        if (aspect == Aspect.WAR && cfg.warEnabled.get()) {
            double base = owner.getPersistentData().getDouble(TAG_WAR_BASE);
            double current = Caedros.ep(owner);
            if (base > 0 && current > base)
                damage *= Math.min(cfg.warDamageEpGainCapMultiplier.get(), 1 + (current - base) / base);
            damage += owner.getAttributeValue(TensuraAttributes.MAX_MAGICULE)
                    * cfg.warMagiculeDamageRatio.get() / cfg.warMagiculeDamageDivisor.get();
        } else if (aspect == Aspect.DEATH && cfg.deathEnabled.get())
            damage *= 1 + soulPoints(owner) / cfg.deathSoulDamageDivisor.get();
        return damage;
    }

    /**
     * Returns true only when it revived the owner: DEATH must be active, revive must be enabled,
     * and the owner must pay the soul point cost. Any failure while writing the cost returns false
     * before healing.
     */
    public static boolean tryDeathRevive(ServerPlayer owner) {
        MoreSkillsConfigs.CaedrosGodOfConquest cfg = Caedros.cfg();
        if (!cfg.deathEnabled.get() || !cfg.enableDeathRevive.get() || active(owner) != Aspect.DEATH)
            return false;
        int souls = soulPoints(owner);
        if (souls < cfg.deathReviveSoulPointCost.get())
            return false;
        try {
            IExistence existence = TensuraStorages.getExistenceFrom(owner);
            // Clamped at 0 in case the configured cost is negative or larger than expected.
            existence.setSoulPoints(Math.max(0, souls - cfg.deathReviveSoulPointCost.get()));
            existence.markDirty();
        } catch (Throwable ignored) {
            return false;
        }
        owner.setHealth(owner.getMaxHealth());
        owner.removeAllEffects();
        owner.clearFire();
        owner.displayClientMessage(
                Component.literal("DEATH refuses you.")
                        .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.BOLD), true);
        return true;
    }

    /**
     * Returns 0 on any failure, which leaves the DEATH damage multiplier at 1.
     */
    private static int soulPoints(ServerPlayer player) {
        try {
            return TensuraStorages.getExistenceFrom(player).getSoulPoints();
        } catch (Throwable ignored) {
            return 0;
        }
    }

    private static void famineOnHit(ServerPlayer owner, LivingEntity target) {
        MoreSkillsConfigs.CaedrosGodOfConquest cfg = Caedros.cfg();
        CompoundTag data = target.getPersistentData();
        // The last attacker's UUID overwrites any earlier one, so only that owner's ticks refresh
        // the debuffs.
        data.putUUID(TAG_FAMINE_BY, owner.getUUID());
        int debuffs = data.getInt(TAG_FAMINE_DEBUFFS) + 1;
        data.putInt(TAG_FAMINE_DEBUFFS, debuffs);
        // For example, with 3 hits per stack, hits 1 to 5 give 1 stack (floored at 1) and hit 6
        // gives 2. The divisor is floored at 1 to avoid dividing by zero.
        int stacks = Math.max(1, debuffs / Math.max(1, cfg.famineDebuffsPerStack.get()));
        data.putInt(TAG_FAMINE_STACKS, stacks);
        // Each hit pushes the expiry out to the full duration from now.
        data.putLong(TAG_FAMINE_UNTIL,
                owner.level().getGameTime() + cfg.famineDurationTicks.get());
        famineDebuffs(target, stacks, true);
        // Every hit also rolls random skill disabling or deletion on the target, using the
        // configured count and type limits.
        disableRandomSkills(target, cfg.famineDisableSkillsOnHit.get(),
                cfg.famineCanDisableUniqueSkills.get(),
                cfg.famineCanDisableUltimateSkills.get(),
                cfg.famineCanPermanentlyDeleteSkillsOnHit.get());
    }

    private static void famineDebuffs(LivingEntity target, int stacks, boolean burst) {
        MoreSkillsConfigs.CaedrosGodOfConquest cfg = Caedros.cfg();
        // Eight effects use the capped stack count and four use half of it, also capped. For
        // example, 5 stacks give a primary amplifier of min(max, 5) and a secondary of min(max,
        // 2). A hit burst uses the burst duration, while tick refreshes use famineDurationTicks.
        int amp = Math.min(cfg.famineMaxAmplifier.get(), stacks);
        int secondary = Math.min(cfg.famineMaxSecondaryAmplifier.get(), stacks / 2);
        int duration = burst ? cfg.famineBurstDurationTicks.get() : cfg.famineDurationTicks.get();
        Caedros.effect(target, TensuraMobEffects.INFECTION, duration, amp);
        Caedros.effect(target, TensuraMobEffects.BURDEN, duration, amp);
        Caedros.effect(target, TensuraMobEffects.CURSE, duration, amp);
        Caedros.effect(target, TensuraMobEffects.FRAGILITY, duration, amp);
        Caedros.effect(target, TensuraMobEffects.MAGIC_INTERFERENCE, duration, amp);
        Caedros.effect(target, TensuraMobEffects.CORROSION, duration, amp);
        Caedros.effect(target, TensuraMobEffects.FEAR, duration, amp);
        Caedros.effect(target, TensuraMobEffects.INSANITY, duration, amp);
        Caedros.effect(target, TensuraMobEffects.PARALYSIS, duration, secondary);
        Caedros.effect(target, TensuraMobEffects.BLACK_BURN, duration, secondary);
        Caedros.effect(target, TensuraMobEffects.SOUL_DRAIN, duration, secondary);
        Caedros.effect(target, TensuraMobEffects.OPPRESSION, duration, secondary);
    }

    private static void disable(ServerPlayer player, Aspect aspect) {
        net.minecraft.server.MinecraftServer server = player.getServer();
        switch (aspect) {
            case CONTROL -> {
                // The lock is removed here, which is why suspend saves and restores it.
                player.getPersistentData().remove(TAG_CONTROL_LOCK);
                if (server != null) {
                    for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                        if (p != player && controlledBy(p, player.getUUID()))
                            restoreControlVictim(p);
                    }
                }
            }
            case FAMINE -> {
                // Only the famine tags are cleared here; effects already applied run out on their
                // own.
                if (server != null) {
                    for (ServerLevel level : server.getAllLevels()) {
                        for (ServerPlayer p : level.players()) {
                            // The search covers only boxes of 128 blocks around online players, so
                            // tagged entities outside them keep their tags.
                            var area = p.getBoundingBox().inflate(128);
                            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, area,
                                    x -> famineOf(x, player.getUUID())))
                                clearFamine(e);
                        }
                    }
                }
            }
            case WAR -> {
                player.getPersistentData().putBoolean(TAG_TOTAL_WAR, false);
                double gain = player.getPersistentData().getDouble(TAG_WAR_GAIN);
                // The owner's EP returns to what it would be without the war gain; a gain of 0 or
                // less is left alone.
                if (gain > 0)
                    Caedros.setEP(player, Caedros.ep(player) - gain);
                player.getPersistentData().remove(TAG_WAR_BASE);
                player.getPersistentData().remove(TAG_WAR_GAIN);
                if (server != null) {
                    for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                        // Only players conquered by this owner are released; tags set by another
                        // WAR owner stay.
                        if (p != player && p.getPersistentData().hasUUID(TAG_WAR_BY)
                                && player.getUUID().equals(p.getPersistentData().getUUID(TAG_WAR_BY))) {
                            p.getPersistentData().putBoolean(TAG_CONQUERED, false);
                            p.getPersistentData().remove(TAG_WAR_BY);
                        }
                    }
                }
            }
            default -> {
            }
        }
    }

    private static boolean famineOf(LivingEntity e, java.util.UUID owner) {
        return e.getPersistentData().hasUUID(TAG_FAMINE_BY)
                && owner.equals(e.getPersistentData().getUUID(TAG_FAMINE_BY));
    }

    private static void clearFamine(LivingEntity e) {
        CompoundTag data = e.getPersistentData();
        data.remove(TAG_FAMINE_DEBUFFS);
        data.remove(TAG_FAMINE_STACKS);
        data.remove(TAG_FAMINE_UNTIL);
        data.remove(TAG_FAMINE_BY);
    }

    /**
     * Toggles off every learned instance with the given id that is currently on. Parse or storage
     * errors are swallowed and nothing happens.
     */
    private static void disableSkill(LivingEntity target, String idText) {
        try {
            ResourceLocation id = ResourceLocation.parse(idText);
            for (io.github.manasmods.manascore.skill.api.ManasSkillInstance inst : java.util.List
                    .copyOf(io.github.manasmods.manascore.skill.api.SkillAPI.getSkillsFrom(target)
                            .getLearnedSkills())) {
                if (inst != null && id.equals(inst.getSkillId()) && inst.isToggled()) {
                    inst.setToggled(false);
                    inst.onToggleOff(target);
                    inst.markDirty();
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Forgets only the first learned instance whose id matches, then stops.
     */
    private static void deleteSkill(LivingEntity target, String idText) {
        try {
            io.github.manasmods.manascore.skill.api.Skills skills = io.github.manasmods.manascore.skill.api.SkillAPI
                    .getSkillsFrom(target);
            ResourceLocation id = ResourceLocation.parse(idText);
            for (io.github.manasmods.manascore.skill.api.ManasSkillInstance inst : java.util.List
                    .copyOf(skills.getLearnedSkills())) {
                if (inst != null && id.equals(inst.getSkillId())) {
                    skills.forgetSkill(inst.getSkill());
                    skills.markDirty();
                    return;
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Clears every slot in every preset that holds the skill, and marks the storage dirty once,
     * only if something changed.
     */
    private static void unslotSkill(ServerPlayer player, String idText) {
        try {
            ResourceLocation id = ResourceLocation.parse(idText);
            io.github.manasmods.tensura.storage.ability.IAbility ability = io.github.manasmods.tensura.storage.TensuraStorages
                    .getAbilityFrom(player);
            boolean changed = false;
            for (int preset = 0; preset < ability.getPresets().size(); preset++) {
                for (int slot = 0; slot < ability.getPreset(preset).getAbilities().size(); slot++) {
                    io.github.manasmods.tensura.storage.ability.AbilitySlot abilitySlot = ability
                            .getAbilitySlot(preset, slot);
                    if (abilitySlot == null || abilitySlot.getSkill() == null
                            || !id.equals(abilitySlot.getSkill().getRegistryName()))
                        continue;
                    ability.setAbilitySlot(preset, slot, (io.github.manasmods.manascore.skill.api.ManasSkill) null, 0);
                    changed = true;
                }
            }
            if (changed)
                ability.markDirty();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Builds a pool of UNIQUE and/or ULTIMATE skills, then draws up to amount of them without
     * repeats; for example, amount 2 from a pool of 5 picks 2 distinct skills. A non-permanent
     * pick that is already off still uses up one of the draws.
     */
    public static void disableRandomSkills(LivingEntity target, int amount, boolean allowUnique,
            boolean allowUltimate, boolean permanent) {
        if (amount <= 0)
            return;
        try {
            io.github.manasmods.manascore.skill.api.Skills skills = io.github.manasmods.manascore.skill.api.SkillAPI
                    .getSkillsFrom(target);
            java.util.List<io.github.manasmods.manascore.skill.api.ManasSkillInstance> pool = new java.util.ArrayList<>();
            for (io.github.manasmods.manascore.skill.api.ManasSkillInstance inst : java.util.List
                    .copyOf(skills.getLearnedSkills())) {
                if (inst == null || !(inst.getSkill() instanceof io.github.manasmods.tensura.ability.skill.Skill skill))
                    continue;
                if ((skill.getType() == io.github.manasmods.tensura.ability.skill.Skill.SkillType.UNIQUE && allowUnique)
                        || (skill.getType() == io.github.manasmods.tensura.ability.skill.Skill.SkillType.ULTIMATE
                                && allowUltimate))
                    pool.add(inst);
            }
            // The loop stops early when the pool runs out, so an amount larger than the pool is
            // fine.
            for (int i = 0; i < amount && !pool.isEmpty(); i++) {
                io.github.manasmods.manascore.skill.api.ManasSkillInstance pick = pool
                        .remove(target.getRandom().nextInt(pool.size()));
                if (permanent) {
                    skills.forgetSkill(pick.getSkill());
                    skills.markDirty();
                } else if (pick.isToggled()) {
                    pick.setToggled(false);
                    pick.onToggleOff(target);
                    pick.markDirty();
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Not instantiable; every member is static.
     */
    private CaedrosAspects() {
    }
}
