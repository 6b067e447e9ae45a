/*
 * Runs a click-driven wish menu on the server, keeping all of its state in each entity's
 * persistent data. Every server tick, onLivingTick counts down a player's cooldown and wish
 * window, and it re-applies any active EP lock, godmode and freeze timers until they reach zero.
 * While the godmode timer is positive, onLivingHurt cancels incoming damage. showMenu sends chat
 * buttons that run /tms_ouro subcommands whose words match the action strings in handleCommand.
 * handleCommand only acts while AinzOuroWishActive is true and AinzOuroWishTicks is positive; a
 * successful action closes the window through finishSuccess and starts the cooldown.
 */
package com.github.prinevo.moreskills.ability.skill.ultimate.ainz;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(modid = "tensuramoreskills")
public final class AinzOuroborosWishHandler {

    // NBT keys
    private static final String TAG_OURO_EP_OVERRIDE_TICKS = "AinzOuroEpOverrideTicks";
    /**
     * Stored together with the EP tick counter and removed in the same step when that counter
     * reaches zero, so a value never outlives its timer.
     */
    private static final String TAG_OURO_EP_OVERRIDE_VALUE = "AinzOuroEpOverrideValue";
    /**
     * Read by both the tick handler and the damage handler; the key holding a positive count is
     * the only thing that makes an entity immune.
     */
    private static final String TAG_OURO_GOD_TICKS = "AinzOuroGodTicks";

    // Balance
    private static final int GODMODE_TICKS = 20 * 30; // 30s
    /**
     * Ticks at 20 per second, so 600 ticks gives the 30 seconds promised by the menu buttons for
     * an EP lock.
     */
    private static final int EP_OVERRIDE_TICKS = 20 * 30; // 30s

    /**
     * All members are static, so the class is never instantiated.
     */
    private AinzOuroborosWishHandler() {}

    // -----------------------------
    // TICK: runs all persistent effects
    // -----------------------------
    @SubscribeEvent
    public static void onLivingTick(EntityTickEvent.Pre event) {
        // Non-living entities carry none of these timers, so they are skipped before any
        // persistent data is read.
        if (!(event.getEntity() instanceof LivingEntity e)) return;
        // Client copies are skipped, so each counter goes down exactly once per server tick rather
        // than once per side.
        if (!(e.level() instanceof ServerLevel level)) return;

        // ----- wish window tick down (players only)
        if (e instanceof ServerPlayer sp) {
            // getInt returns 0 for a missing key, so players who never used the wish are left
            // alone. This only counts down the 8000 set by finishSuccess; nothing in this class
            // checks it to block a wish.
            int cd = sp.getPersistentData().getInt("AinzOuroCD");
            if (cd > 0) sp.getPersistentData().putInt("AinzOuroCD", cd - 1);

            boolean active = sp.getPersistentData().getBoolean("AinzOuroWishActive");
            int ticks = sp.getPersistentData().getInt("AinzOuroWishTicks");
            // The window closes on the tick its counter goes from 1 to 0: ticks 1 stores 0, clears
            // the active flag and tells the player. If the flag is set while ticks is already 0,
            // this branch does nothing.
            if (active && ticks > 0) {
                sp.getPersistentData().putInt("AinzOuroWishTicks", ticks - 1);
                if (ticks - 1 <= 0) {
                    sp.getPersistentData().putBoolean("AinzOuroWishActive", false);
                    sp.displayClientMessage(Component.literal("Ouroboros stopped listening.").withStyle(ChatFormatting.GRAY), true);
                    level.playSound(null, sp.blockPosition(), SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.8f, 1.1f);
                }
            }
        }

        // ----- EP override tick
        int epT = e.getPersistentData().getInt(TAG_OURO_EP_OVERRIDE_TICKS);
        // The locked value is written again every tick, so any change other code makes to max EP
        // or current EP is overwritten for the whole 600-tick lock.
        if (epT > 0) {
            double v = e.getPersistentData().getDouble(TAG_OURO_EP_OVERRIDE_VALUE);

            // Keep forcing EP both ways
            EnergyHelper.setBaseMaxEP(e, v);
            TensuraStorages.getExistenceFrom(e).setEP(v);

            e.getPersistentData().putInt(TAG_OURO_EP_OVERRIDE_TICKS, epT - 1);
            // Both keys are removed at zero, so a later getInt reads 0 and this branch is skipped
            // from then on.
            if (epT - 1 <= 0) {
                e.getPersistentData().remove(TAG_OURO_EP_OVERRIDE_TICKS);
                e.getPersistentData().remove(TAG_OURO_EP_OVERRIDE_VALUE);
            }
        }

        // ----- godmode tick (TRUE immunity handled below with hurt cancel)
        int god = e.getPersistentData().getInt(TAG_OURO_GOD_TICKS);
        // Refilling health each tick is a second guard beside onLivingHurt: damage that still
        // reaches the entity is undone on the next tick.
        if (god > 0) {
            e.getPersistentData().putInt(TAG_OURO_GOD_TICKS, god - 1);

            // keep alive
            if (e.getHealth() < e.getMaxHealth()) e.setHealth(e.getMaxHealth());
            e.clearFire();

            // glyph particles
            if (level.getGameTime() % 10 == 0) {
                level.sendParticles(AinzSpellEffects.GLYPH, e.getX(), e.getY() + 1.0, e.getZ(), 4, 0.25, 0.35, 0.25, 0.0);
            }

            // The key is removed in the same tick the count hits zero, and onLivingHurt stops
            // cancelling damage from that point.
            if (god - 1 <= 0) {
                e.getPersistentData().remove(TAG_OURO_GOD_TICKS);
            }
        }

        // ----- freeze tick
        int fr = e.getPersistentData().getInt("AinzOuroFreezeTicks");
        // Slowness XI and Weakness VII last 40 ticks and are re-added every tick, so they can
        // outlast the freeze by up to 2 seconds. The three false flags keep them non-ambient,
        // without particles and without an icon.
        if (fr > 0) {
            e.getPersistentData().putInt("AinzOuroFreezeTicks", fr - 1);
            e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 10, false, false, false));
            e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 40, 6, false, false, false));
            // Horizontal speed is zeroed but vertical speed is kept, so frozen entities still
            // fall.
            e.setDeltaMovement(e.getDeltaMovement().multiply(0, 1, 0));
            // Target and aggression are cleared on every tick, not once, so a mob that picks up a
            // new target is reset on the next tick.
            if (e instanceof Mob m) {
                m.setTarget(null);
                m.setAggressive(false);
            }
            if (fr - 1 <= 0) {
                e.getPersistentData().remove("AinzOuroFreezeTicks");
            }
        }
    }

    // -----------------------------
    // DAMAGE CANCEL: true invincibility while Ouro godmode is active
    // -----------------------------
    @SubscribeEvent
    public static void onLivingHurt(LivingIncomingDamageEvent event) {
        // The event is cancelled on the server only.
        LivingEntity e = event.getEntity();
        if (e.level().isClientSide()) return;

        int god = e.getPersistentData().getInt(TAG_OURO_GOD_TICKS);
        // Any damage source is cancelled, with no exceptions by source type, for as long as the
        // tick handler has not yet counted the godmode timer down to zero.
        if (god > 0) {
            event.setCanceled(true);
        }
    }

    // -----------------------------
    // MENU UI
    // -----------------------------
    public static void showMenu(ServerPlayer p) {
        p.sendSystemMessage(Component.literal("\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557").withStyle(ChatFormatting.DARK_PURPLE));
        p.sendSystemMessage(Component.literal("          OUROBOROS – REALITY OS")
                .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD));
        p.sendSystemMessage(Component.literal("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d").withStyle(ChatFormatting.DARK_PURPLE));
        p.sendSystemMessage(Component.literal("CLICK ONLY. No typing. (Window: 10s)").withStyle(ChatFormatting.GRAY));

        // Core self
        p.sendSystemMessage(menuBtn("GODMODE (30s TRUE invincibility)", "No damage, keepalive", "/tms_ouro god"));
        p.sendSystemMessage(menuBtn("CLEANSE (remove effects)", "Remove all effects", "/tms_ouro cleanse"));

        // EP presets
        p.sendSystemMessage(Component.literal("— EP PRESETS —").withStyle(ChatFormatting.DARK_PURPLE));
        // The number after "ep" is parsed with Double.parseDouble, so these preset values reach
        // the EP lock unchanged.
        p.sendSystemMessage(menuBtn("EP = 0", "Lock EP to 0 for 30s", "/tms_ouro ep 0"));
        p.sendSystemMessage(menuBtn("EP = 1,000,000", "Lock EP to 1M for 30s", "/tms_ouro ep 1000000"));
        p.sendSystemMessage(menuBtn("EP = 10,000,000", "Lock EP to 10M for 30s", "/tms_ouro ep 10000000"));
        p.sendSystemMessage(menuBtn("EP = 999,999,999", "Overlord tier EP (30s)", "/tms_ouro ep 999999999"));

        // Spiritual health
        p.sendSystemMessage(Component.literal("— SPIRITUAL HEALTH —").withStyle(ChatFormatting.DARK_PURPLE));
        p.sendSystemMessage(menuBtn("SPIRIT = 100,000", "Set spiritual health", "/tms_ouro spirit 100000"));
        p.sendSystemMessage(menuBtn("SPIRIT = 1,000,000", "Set spiritual health", "/tms_ouro spirit 1000000"));
        p.sendSystemMessage(menuBtn("SPIRIT = 10,000,000", "Set spiritual health", "/tms_ouro spirit 10000000"));

        // World
        p.sendSystemMessage(Component.literal("— WORLD —").withStyle(ChatFormatting.DARK_PURPLE));
        p.sendSystemMessage(menuBtn("DAY", "Set time to day", "/tms_ouro day"));
        p.sendSystemMessage(menuBtn("NIGHT", "Set time to night", "/tms_ouro night"));
        p.sendSystemMessage(menuBtn("CLEAR WEATHER", "Clear weather", "/tms_ouro clear"));
        p.sendSystemMessage(menuBtn("RAIN", "Rain", "/tms_ouro rain"));
        p.sendSystemMessage(menuBtn("THUNDER", "Thunderstorm", "/tms_ouro thunder"));

        // Gamerules (REAL)
        p.sendSystemMessage(Component.literal("— GAMERULES —").withStyle(ChatFormatting.DARK_PURPLE));
        p.sendSystemMessage(menuBtn("keepInventory = true", "Enable keepInventory", "/tms_ouro keepinv_on"));
        p.sendSystemMessage(menuBtn("keepInventory = false", "Disable keepInventory", "/tms_ouro keepinv_off"));
        p.sendSystemMessage(menuBtn("doDaylightCycle = true", "Enable day cycle", "/tms_ouro daylight_on"));
        p.sendSystemMessage(menuBtn("doDaylightCycle = false", "Disable day cycle", "/tms_ouro daylight_off"));
        p.sendSystemMessage(menuBtn("doMobSpawning = false", "Disable mob spawning", "/tms_ouro mobspawn_off"));
        p.sendSystemMessage(menuBtn("mobGriefing = false", "Disable mob griefing", "/tms_ouro grief_off"));

        // Area actions
        p.sendSystemMessage(Component.literal("— AREA ACTIONS —").withStyle(ChatFormatting.DARK_PURPLE));
        // The radius buttons pass the number as arg; heal, freeze and kill widen the caster's own
        // bounding box by it, while purge widens a point.
        p.sendSystemMessage(menuBtn("HEAL 50", "Heal all living in 50 blocks", "/tms_ouro heal 50"));
        p.sendSystemMessage(menuBtn("HEAL 120", "Heal all living in 120 blocks", "/tms_ouro heal 120"));
        p.sendSystemMessage(menuBtn("FREEZE 60", "Freeze in 60 blocks", "/tms_ouro freeze 60"));
        p.sendSystemMessage(menuBtn("FREEZE 140", "Freeze in 140 blocks", "/tms_ouro freeze 140"));
        p.sendSystemMessage(menuBtn("PURGE HOSTILES 120", "Delete hostile mobs in 120 blocks", "/tms_ouro purge 120"));
        p.sendSystemMessage(menuBtn("DELETE ENTITIES 80", "Discard entities in 80 blocks", "/tms_ouro kill 80"));

        // Cancel
        p.sendSystemMessage(Component.literal("[ CANCEL OUROBOROS ]")
                .withStyle(s -> s
                        .withColor(ChatFormatting.RED)
                        .withBold(true)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/tms_ouro cancel"))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal("Cancel wish window").withStyle(ChatFormatting.GRAY)))
                ));
    }

    /**
     * Builds one aqua, bold bullet line: clicking it runs cmd as the player, and hovering over it
     * shows the grey hover text.
     */
    private static Component menuBtn(String text, String hover, String cmd) {
        return Component.literal("• " + text)
                .withStyle(s -> s
                        .withColor(ChatFormatting.AQUA)
                        .withBold(true)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, cmd))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal(hover).withStyle(ChatFormatting.GRAY)))
                );
    }

    // -----------------------------
    // PUBLIC COMMAND ENTRIES
    // -----------------------------
    public static void handleCommand(ServerPlayer p, String action, String arg) {
        if (!(p.level() instanceof ServerLevel level)) return;

        // Gate shared with menu(): both the flag and a positive tick count are required, and
        // endListening clears both, so closing the window in either way is enough.
        boolean active = p.getPersistentData().getBoolean("AinzOuroWishActive");
        int ticks = p.getPersistentData().getInt("AinzOuroWishTicks");
        if (!active || ticks <= 0) {
            fail(p, level, "Ouroboros isn't listening.");
            return;
        }

        // FX
        AinzSpellEffects.multiRings(level, p.position().add(0, 0.2, 0), 18.0, 2, 140, AinzSpellEffects.GLYPH);
        level.playSound(null, p.blockPosition(), SoundEvents.END_PORTAL_SPAWN, SoundSource.PLAYERS, 1.0f, 0.9f);

        // Failures go through fail() without finishSuccess, so the window stays open and no
        // cooldown starts. The player can retry with another button until the window runs out.
        try {
            switch (action) {

                // ====== SELF
                case "god" -> { wishGodmodeTrue(p); ok(p, "Rewrite Self → GODMODE (30s)"); finishSuccess(p, level); }
                case "cleanse" -> { p.removeAllEffects(); ok(p, "Rewrite Self → Cleansed"); finishSuccess(p, level); }

                // ====== EP (override until it runs out: 30s)
                case "ep" -> {
                    // A non-numeric or missing arg makes parseDouble throw, and the catch below
                    // reports it as a failed action.
                    double v = Double.parseDouble(arg);

                    // override picked up by the tick logic
                    p.getPersistentData().putDouble(TAG_OURO_EP_OVERRIDE_VALUE, v);
                    // Stored first so that the tick handler keeps enforcing the value for 600
                    // ticks; the direct calls below make it take effect at once instead of on the
                    // next tick.
                    p.getPersistentData().putInt(TAG_OURO_EP_OVERRIDE_TICKS, EP_OVERRIDE_TICKS);

                    // set EP both ways
                    EnergyHelper.setBaseMaxEP(p, v);
                    TensuraStorages.getExistenceFrom(p).setEP(v);

                    // The cast to long only trims the message, so 1000000.0 shows as "1000000".
                    ok(p, "Rewrite: EP locked to " + (long) v + " (30s)");
                    finishSuccess(p, level);
                }
                // ====== Spiritual health
                case "spirit" -> {
                    double v = Double.parseDouble(arg);
                    // Unlike EP, spiritual health is set once and has no timer, so later changes
                    // to it are not undone.
                    TensuraStorages.getExistenceFrom(p).setSpiritualHealth(v);
                    ok(p, "Rewrite: Spiritual Health set to " + (long) v);
                    finishSuccess(p, level);
                }

                // ====== World
                case "day" -> { level.setDayTime((level.getDayTime() / 24000L) * 24000L + 1000L); ok(p, "Rewrite World → Day"); finishSuccess(p, level); }
                case "night" -> { level.setDayTime((level.getDayTime() / 24000L) * 24000L + 13000L); ok(p, "Rewrite World → Night"); finishSuccess(p, level); }
                // The second argument is the weather duration in ticks: 9600, 7200 and 4800 for 8,
                // 6 and 4 minutes.
                case "clear" -> { level.setWeatherParameters(0, 20 * 60 * 8, false, false); ok(p, "Rewrite World → Clear Weather"); finishSuccess(p, level); }
                case "rain" -> { level.setWeatherParameters(0, 20 * 60 * 6, true, false); ok(p, "Rewrite World → Rain"); finishSuccess(p, level); }
                case "thunder" -> { level.setWeatherParameters(0, 20 * 60 * 4, true, true); ok(p, "Rewrite World → Thunder"); finishSuccess(p, level); }

                // ====== Gamerules (real)
                case "keepinv_on" -> { level.getGameRules().getRule(GameRules.RULE_KEEPINVENTORY).set(true, level.getServer()); ok(p, "Rewrite Rule → keepInventory = true"); finishSuccess(p, level); }
                case "keepinv_off" -> { level.getGameRules().getRule(GameRules.RULE_KEEPINVENTORY).set(false, level.getServer()); ok(p, "Rewrite Rule → keepInventory = false"); finishSuccess(p, level); }
                case "daylight_on" -> { level.getGameRules().getRule(GameRules.RULE_DAYLIGHT).set(true, level.getServer()); ok(p, "Rewrite Rule → doDaylightCycle = true"); finishSuccess(p, level); }
                case "daylight_off" -> { level.getGameRules().getRule(GameRules.RULE_DAYLIGHT).set(false, level.getServer()); ok(p, "Rewrite Rule → doDaylightCycle = false"); finishSuccess(p, level); }
                case "mobspawn_off" -> { level.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING).set(false, level.getServer()); ok(p, "Rewrite Rule → doMobSpawning = false"); finishSuccess(p, level); }
                case "grief_off" -> { level.getGameRules().getRule(GameRules.RULE_MOBGRIEFING).set(false, level.getServer()); ok(p, "Rewrite Rule → mobGriefing = false"); finishSuccess(p, level); }

                // ====== Area actions
                case "heal" -> { wishHeal(p, level, Double.parseDouble(arg)); ok(p, "Rewrite Life → healed (" + arg + " blocks)"); finishSuccess(p, level); }
                case "freeze" -> { wishFreeze(p, level, Double.parseDouble(arg)); ok(p, "Rewrite Motion → frozen (" + arg + " blocks)"); finishSuccess(p, level); }
                case "purge" -> { int n = wishPurge(level, p.position(), Double.parseDouble(arg)); ok(p, "Rewrite World → purged hostiles: " + n); finishSuccess(p, level); }
                case "kill" -> { int n = wishKill(level, p, Double.parseDouble(arg)); ok(p, "Rewrite Existence → deleted entities: " + n); finishSuccess(p, level); }

                default -> fail(p, level, "Unknown action.");
            }
        } catch (Throwable t) {
            // Throwable is caught, not just Exception, so any error inside an action becomes a
            // chat failure without ending the window.
            fail(p, level, "Failed: " + action);
        }
    }

    /**
     * Closes the window without setting AinzOuroCD, unlike a successful action.
     */
    public static void cancel(ServerPlayer p) {
        if (!(p.level() instanceof ServerLevel level)) return;
        endListening(p);
        fail(p, level, "Ouroboros cancelled.");
    }

    /**
     * Re-sends the menu only while the window is open; otherwise it reports the same message as
     * handleCommand.
     */
    public static void menu(ServerPlayer p) {
        if (!(p.level() instanceof ServerLevel level)) return;

        boolean active = p.getPersistentData().getBoolean("AinzOuroWishActive");
        int ticks = p.getPersistentData().getInt("AinzOuroWishTicks");
        if (!active || ticks <= 0) {
            fail(p, level, "Ouroboros isn't listening.");
            return;
        }
        showMenu(p);
    }

    /**
     * The window closes before the cooldown is written, so a second click on another button in the
     * same menu fails the gate.
     */
    private static void finishSuccess(ServerPlayer p, ServerLevel level) {
        endListening(p);
        // 20 × 400 = 8000 ticks, counted down by onLivingTick.
        p.getPersistentData().putInt("AinzOuroCD", 20 * 400); // 400s
        level.playSound(null, p.blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 2.2f, 0.8f);
    }

    /**
     * Setting ticks to 0 as well as clearing the flag makes both parts of the gate fail, and it
     * stops the tick handler from sending a second "stopped listening" message.
     */
    private static void endListening(ServerPlayer p) {
        p.getPersistentData().putBoolean("AinzOuroWishActive", false);
        p.getPersistentData().putInt("AinzOuroWishTicks", 0);
    }

    // -----------------------------
    // ACTIONS (REAL)
    // -----------------------------

    private static void wishGodmodeTrue(ServerPlayer p) {
        // Clearing effects first removes any debuffs and also any earlier buffs, so the three
        // buffs below start fresh at 600 ticks, in line with the godmode timer.
        p.removeAllEffects();

        // strong buffs
        p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, GODMODE_TICKS, 2, false, false, true));
        p.addEffect(new MobEffectInstance(MobEffects.JUMP, GODMODE_TICKS, 2, false, false, true));
        p.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, GODMODE_TICKS, 0, false, false, true));

        // TRUE immunity marker (handled in onLivingHurt)
        p.getPersistentData().putInt(TAG_OURO_GOD_TICKS, GODMODE_TICKS);

        p.setHealth(p.getMaxHealth());
        p.clearFire();
    }

    private static void wishHeal(ServerPlayer p, ServerLevel level, double r) {
        // inflate grows the box by r on every side, so the area is a cube rather than a sphere: r
        // = 50 gives about 100.6 × 101.8 × 100.6 blocks around a standing player.
        AABB box = p.getBoundingBox().inflate(r);

        // The filter only checks isAlive, so the caster is healed as well.
        List<LivingEntity> list = level.getEntitiesOfClass(LivingEntity.class, box, LivingEntity::isAlive);
        for (LivingEntity e : list) {
            e.heal(999999f);
            e.clearFire();
            e.removeAllEffects();
            // Amplifier 4 is Resistance V for 8 seconds, added after the cleanse so that the
            // cleanse does not remove it.
            e.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 20 * 8, 4, false, false, true));
        }
    }

    private static void wishFreeze(ServerPlayer p, ServerLevel level, double r) {
        AABB box = p.getBoundingBox().inflate(r);

        // The caster is excluded here, and players whose abilities mark them invulnerable are
        // skipped below.
        List<LivingEntity> list = level.getEntitiesOfClass(LivingEntity.class, box, e -> e != p && e.isAlive());
        for (LivingEntity e : list) {
            if (e instanceof Player pl && pl.getAbilities().invulnerable) continue;

            // 200 ticks = 10 seconds. The motion and target resets below act at once, and the tick
            // handler repeats them with the slow effects for the rest of the timer.
            e.getPersistentData().putInt("AinzOuroFreezeTicks", 20 * 10);
            e.setDeltaMovement(e.getDeltaMovement().multiply(0, 1, 0));
            if (e instanceof Mob m) {
                m.setTarget(null);
                m.setAggressive(false);
            }
        }
    }

    private static int wishPurge(ServerLevel level, Vec3 center, double r) {
        // Unlike the other area actions, the box is centred on a point, so it is exactly 2r on
        // each side.
        AABB box = new AABB(center, center).inflate(r);

        List<Mob> list = level.getEntitiesOfClass(Mob.class, box, LivingEntity::isAlive);
        int n = 0;

        for (Mob m : list) {
            EntityType<?> type = m.getType();
            // Only mobs whose category is not marked friendly are removed; in vanilla that means
            // the monster category.
            if (type.getCategory().isFriendly()) continue;
            // discard removes the mob without a death, so no death handling runs, and the count
            // includes each removed mob.
            m.discard();
            n++;
        }
        return n;
    }

    private static int wishKill(ServerLevel level, ServerPlayer caster, double r) {
        AABB box = caster.getBoundingBox().inflate(r);

        List<LivingEntity> list = level.getEntitiesOfClass(LivingEntity.class, box, e -> e != caster && e.isAlive());
        int n = 0;

        for (LivingEntity e : list) {
            if (e instanceof Player pl && pl.getAbilities().invulnerable) continue;
            // Players go through kill() and so die normally, while every other living entity is
            // discarded. Both are counted in n.
            if (e instanceof Player) e.kill(); else e.discard();
            n++;
        }
        return n;
    }

    /**
     * The false flag sends the text to chat instead of the action bar, so success messages stay in
     * the chat history.
     */
    private static void ok(ServerPlayer p, String what) {
        p.displayClientMessage(Component.literal("✦ " + what)
                .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD), false);
    }

    /**
     * Every refusal, cancel and error goes through here, and each is shown in red with the same
     * deactivate sound.
     */
    private static void fail(ServerPlayer p, ServerLevel level, String why) {
        p.displayClientMessage(Component.literal("⚠ Ouroboros: " + why).withStyle(ChatFormatting.RED), false);
        level.playSound(null, p.blockPosition(), SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.9f, 1.2f);
    }
}
