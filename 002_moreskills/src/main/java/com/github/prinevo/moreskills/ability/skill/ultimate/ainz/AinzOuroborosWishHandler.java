package com.github.prinevo.moreskills.ability.skill.ultimate.ainz;

import com.github.manasmods.tensura.capability.ep.TensuraEPCapability;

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
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tensuramoreskills", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AinzOuroborosWishHandler {

    // NBT keys
    private static final String TAG_OURO_EP_OVERRIDE_TICKS = "AinzOuroEpOverrideTicks";
    private static final String TAG_OURO_EP_OVERRIDE_VALUE = "AinzOuroEpOverrideValue";
    private static final String TAG_OURO_GOD_TICKS = "AinzOuroGodTicks";

    // Balance
    private static final int GODMODE_TICKS = 20 * 30; // 30s
    private static final int EP_OVERRIDE_TICKS = 20 * 30; // 30s

    private AinzOuroborosWishHandler() {}

    // -----------------------------
    // TICK: runs all persistent effects
    // -----------------------------
    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity e = event.getEntity();
        if (!(e.f_19853_ instanceof ServerLevel level)) return;

        // ----- wish window tick down (players only)
        if (e instanceof ServerPlayer sp) {
            int cd = sp.getPersistentData().m_128451_("AinzOuroCD");
            if (cd > 0) sp.getPersistentData().m_128405_("AinzOuroCD", cd - 1);

            boolean active = sp.getPersistentData().m_128471_("AinzOuroWishActive");
            int ticks = sp.getPersistentData().m_128451_("AinzOuroWishTicks");
            if (active && ticks > 0) {
                sp.getPersistentData().m_128405_("AinzOuroWishTicks", ticks - 1);
                if (ticks - 1 <= 0) {
                    sp.getPersistentData().m_128379_("AinzOuroWishActive", false);
                    sp.m_5661_(Component.m_237113_("Ouroboros stopped listening.").m_130940_(ChatFormatting.GRAY), true);
                    level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11738_, SoundSource.PLAYERS, 0.8f, 1.1f);
                }
            }
        }

        // ----- EP override tick
        int epT = e.getPersistentData().m_128451_(TAG_OURO_EP_OVERRIDE_TICKS);
        if (epT > 0) {
            double v = e.getPersistentData().m_128459_(TAG_OURO_EP_OVERRIDE_VALUE);

            // Keep forcing EP both ways
            TensuraEPCapability.setLivingEP(e, v);
            TensuraEPCapability.setCurrentLivingEP(e, v);

            e.getPersistentData().m_128405_(TAG_OURO_EP_OVERRIDE_TICKS, epT - 1);
            if (epT - 1 <= 0) {
                e.getPersistentData().m_128473_(TAG_OURO_EP_OVERRIDE_TICKS);
                e.getPersistentData().m_128473_(TAG_OURO_EP_OVERRIDE_VALUE);
            }
        }

        // ----- godmode tick (TRUE immunity handled below with hurt cancel)
        int god = e.getPersistentData().m_128451_(TAG_OURO_GOD_TICKS);
        if (god > 0) {
            e.getPersistentData().m_128405_(TAG_OURO_GOD_TICKS, god - 1);

            // keep alive
            if (e.m_21223_() < e.m_21233_()) e.m_21153_(e.m_21233_());
            e.m_20095_();

            // glyph particles
            if (level.m_46467_() % 10 == 0) {
                level.m_8767_(AinzSpellEffects.GLYPH, e.m_20185_(), e.m_20186_() + 1.0, e.m_20189_(), 4, 0.25, 0.35, 0.25, 0.0);
            }

            if (god - 1 <= 0) {
                e.getPersistentData().m_128473_(TAG_OURO_GOD_TICKS);
            }
        }

        // ----- freeze tick
        int fr = e.getPersistentData().m_128451_("AinzOuroFreezeTicks");
        if (fr > 0) {
            e.getPersistentData().m_128405_("AinzOuroFreezeTicks", fr - 1);
            e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 10, false, false, false));
            e.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 40, 6, false, false, false));
            e.m_20256_(e.m_20184_().m_82542_(0, 1, 0));
            if (e instanceof Mob m) {
                m.m_6710_(null);
                m.m_21561_(false);
            }
            if (fr - 1 <= 0) {
                e.getPersistentData().m_128473_("AinzOuroFreezeTicks");
            }
        }
    }

    // -----------------------------
    // DAMAGE CANCEL: true invincibility while Ouro godmode is active
    // -----------------------------
    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        LivingEntity e = event.getEntity();
        if (e.f_19853_.f_46443_) return;

        int god = e.getPersistentData().m_128451_(TAG_OURO_GOD_TICKS);
        if (god > 0) {
            event.setCanceled(true);
        }
    }

    // -----------------------------
    // MENU UI
    // -----------------------------
    public static void showMenu(ServerPlayer p) {
        p.m_213846_(Component.m_237113_("\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557").m_130940_(ChatFormatting.DARK_PURPLE));
        p.m_213846_(Component.m_237113_("          OUROBOROS – REALITY OS")
                .m_130944_(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD));
        p.m_213846_(Component.m_237113_("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d").m_130940_(ChatFormatting.DARK_PURPLE));
        p.m_213846_(Component.m_237113_("CLICK ONLY. No typing. (Window: 10s)").m_130940_(ChatFormatting.GRAY));

        // Core self
        p.m_213846_(menuBtn("GODMODE (30s TRUE invincibility)", "No damage, keepalive", "/tms_ouro god"));
        p.m_213846_(menuBtn("CLEANSE (remove effects)", "Remove all effects", "/tms_ouro cleanse"));

        // EP presets
        p.m_213846_(Component.m_237113_("— EP PRESETS —").m_130940_(ChatFormatting.DARK_PURPLE));
        p.m_213846_(menuBtn("EP = 0", "Lock EP to 0 for 30s", "/tms_ouro ep 0"));
        p.m_213846_(menuBtn("EP = 1,000,000", "Lock EP to 1M for 30s", "/tms_ouro ep 1000000"));
        p.m_213846_(menuBtn("EP = 10,000,000", "Lock EP to 10M for 30s", "/tms_ouro ep 10000000"));
        p.m_213846_(menuBtn("EP = 999,999,999", "Overlord tier EP (30s)", "/tms_ouro ep 999999999"));

        // Spiritual health
        p.m_213846_(Component.m_237113_("— SPIRITUAL HEALTH —").m_130940_(ChatFormatting.DARK_PURPLE));
        p.m_213846_(menuBtn("SPIRIT = 100,000", "Set spiritual health", "/tms_ouro spirit 100000"));
        p.m_213846_(menuBtn("SPIRIT = 1,000,000", "Set spiritual health", "/tms_ouro spirit 1000000"));
        p.m_213846_(menuBtn("SPIRIT = 10,000,000", "Set spiritual health", "/tms_ouro spirit 10000000"));

        // World
        p.m_213846_(Component.m_237113_("— WORLD —").m_130940_(ChatFormatting.DARK_PURPLE));
        p.m_213846_(menuBtn("DAY", "Set time to day", "/tms_ouro day"));
        p.m_213846_(menuBtn("NIGHT", "Set time to night", "/tms_ouro night"));
        p.m_213846_(menuBtn("CLEAR WEATHER", "Clear weather", "/tms_ouro clear"));
        p.m_213846_(menuBtn("RAIN", "Rain", "/tms_ouro rain"));
        p.m_213846_(menuBtn("THUNDER", "Thunderstorm", "/tms_ouro thunder"));

        // Gamerules (REAL)
        p.m_213846_(Component.m_237113_("— GAMERULES —").m_130940_(ChatFormatting.DARK_PURPLE));
        p.m_213846_(menuBtn("keepInventory = true", "Enable keepInventory", "/tms_ouro keepinv_on"));
        p.m_213846_(menuBtn("keepInventory = false", "Disable keepInventory", "/tms_ouro keepinv_off"));
        p.m_213846_(menuBtn("doDaylightCycle = true", "Enable day cycle", "/tms_ouro daylight_on"));
        p.m_213846_(menuBtn("doDaylightCycle = false", "Disable day cycle", "/tms_ouro daylight_off"));
        p.m_213846_(menuBtn("doMobSpawning = false", "Disable mob spawning", "/tms_ouro mobspawn_off"));
        p.m_213846_(menuBtn("mobGriefing = false", "Disable mob griefing", "/tms_ouro grief_off"));

        // Area actions
        p.m_213846_(Component.m_237113_("— AREA ACTIONS —").m_130940_(ChatFormatting.DARK_PURPLE));
        p.m_213846_(menuBtn("HEAL 50", "Heal all living in 50 blocks", "/tms_ouro heal 50"));
        p.m_213846_(menuBtn("HEAL 120", "Heal all living in 120 blocks", "/tms_ouro heal 120"));
        p.m_213846_(menuBtn("FREEZE 60", "Freeze in 60 blocks", "/tms_ouro freeze 60"));
        p.m_213846_(menuBtn("FREEZE 140", "Freeze in 140 blocks", "/tms_ouro freeze 140"));
        p.m_213846_(menuBtn("PURGE HOSTILES 120", "Delete hostile mobs in 120 blocks", "/tms_ouro purge 120"));
        p.m_213846_(menuBtn("DELETE ENTITIES 80", "Discard entities in 80 blocks", "/tms_ouro kill 80"));

        // Cancel
        p.m_213846_(Component.m_237113_("[ CANCEL OUROBOROS ]")
                .m_130938_(s -> s
                        .m_131140_(ChatFormatting.RED)
                        .m_131136_(true)
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/tms_ouro cancel"))
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_("Cancel wish window").m_130940_(ChatFormatting.GRAY)))
                ));
    }

    private static Component menuBtn(String text, String hover, String cmd) {
        return Component.m_237113_("• " + text)
                .m_130938_(s -> s
                        .m_131140_(ChatFormatting.AQUA)
                        .m_131136_(true)
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, cmd))
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_(hover).m_130940_(ChatFormatting.GRAY)))
                );
    }

    // -----------------------------
    // PUBLIC COMMAND ENTRIES
    // -----------------------------
    public static void handleCommand(ServerPlayer p, String action, String arg) {
        if (!(p.f_19853_ instanceof ServerLevel level)) return;

        boolean active = p.getPersistentData().m_128471_("AinzOuroWishActive");
        int ticks = p.getPersistentData().m_128451_("AinzOuroWishTicks");
        if (!active || ticks <= 0) {
            fail(p, level, "Ouroboros isn't listening.");
            return;
        }

        // FX
        AinzSpellEffects.multiRings(level, p.m_20182_().m_82520_(0, 0.2, 0), 18.0, 2, 140, AinzSpellEffects.GLYPH);
        level.m_5594_(null, p.m_20183_(), SoundEvents.f_11860_, SoundSource.PLAYERS, 1.0f, 0.9f);

        try {
            switch (action) {

                // ====== SELF
                case "god" -> { wishGodmodeTrue(p); ok(p, "Rewrite Self → GODMODE (30s)"); finishSuccess(p, level); }
                case "cleanse" -> { p.m_21219_(); ok(p, "Rewrite Self → Cleansed"); finishSuccess(p, level); }

                // ====== EP (override until it runs out: 30s)
                case "ep" -> {
                    double v = Double.parseDouble(arg);

                    // override picked up by the tick logic
                    p.getPersistentData().m_128347_(TAG_OURO_EP_OVERRIDE_VALUE, v);
                    p.getPersistentData().m_128405_(TAG_OURO_EP_OVERRIDE_TICKS, EP_OVERRIDE_TICKS);

                    // set EP both ways
                    TensuraEPCapability.setLivingEP(p, v);
                    TensuraEPCapability.setCurrentLivingEP(p, v);

                    ok(p, "Rewrite: EP locked to " + (long) v + " (30s)");
                    finishSuccess(p, level);
                }
                // ====== Spiritual health
                case "spirit" -> {
                    double v = Double.parseDouble(arg);
                    TensuraEPCapability.setSpiritualHealth(p, v);
                    ok(p, "Rewrite: Spiritual Health set to " + (long) v);
                    finishSuccess(p, level);
                }

                // ====== World
                case "day" -> { level.m_8615_((level.m_46468_() / 24000L) * 24000L + 1000L); ok(p, "Rewrite World → Day"); finishSuccess(p, level); }
                case "night" -> { level.m_8615_((level.m_46468_() / 24000L) * 24000L + 13000L); ok(p, "Rewrite World → Night"); finishSuccess(p, level); }
                case "clear" -> { level.m_8606_(0, 20 * 60 * 8, false, false); ok(p, "Rewrite World → Clear Weather"); finishSuccess(p, level); }
                case "rain" -> { level.m_8606_(0, 20 * 60 * 6, true, false); ok(p, "Rewrite World → Rain"); finishSuccess(p, level); }
                case "thunder" -> { level.m_8606_(0, 20 * 60 * 4, true, true); ok(p, "Rewrite World → Thunder"); finishSuccess(p, level); }

                // ====== Gamerules (real)
                case "keepinv_on" -> { level.m_46469_().m_46170_(GameRules.f_46133_).m_46246_(true, level.m_7654_()); ok(p, "Rewrite Rule → keepInventory = true"); finishSuccess(p, level); }
                case "keepinv_off" -> { level.m_46469_().m_46170_(GameRules.f_46133_).m_46246_(false, level.m_7654_()); ok(p, "Rewrite Rule → keepInventory = false"); finishSuccess(p, level); }
                case "daylight_on" -> { level.m_46469_().m_46170_(GameRules.f_46140_).m_46246_(true, level.m_7654_()); ok(p, "Rewrite Rule → doDaylightCycle = true"); finishSuccess(p, level); }
                case "daylight_off" -> { level.m_46469_().m_46170_(GameRules.f_46140_).m_46246_(false, level.m_7654_()); ok(p, "Rewrite Rule → doDaylightCycle = false"); finishSuccess(p, level); }
                case "mobspawn_off" -> { level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(false, level.m_7654_()); ok(p, "Rewrite Rule → doMobSpawning = false"); finishSuccess(p, level); }
                case "grief_off" -> { level.m_46469_().m_46170_(GameRules.f_46132_).m_46246_(false, level.m_7654_()); ok(p, "Rewrite Rule → mobGriefing = false"); finishSuccess(p, level); }

                // ====== Area actions
                case "heal" -> { wishHeal(p, level, Double.parseDouble(arg)); ok(p, "Rewrite Life → healed (" + arg + " blocks)"); finishSuccess(p, level); }
                case "freeze" -> { wishFreeze(p, level, Double.parseDouble(arg)); ok(p, "Rewrite Motion → frozen (" + arg + " blocks)"); finishSuccess(p, level); }
                case "purge" -> { int n = wishPurge(level, p.m_20182_(), Double.parseDouble(arg)); ok(p, "Rewrite World → purged hostiles: " + n); finishSuccess(p, level); }
                case "kill" -> { int n = wishKill(level, p, Double.parseDouble(arg)); ok(p, "Rewrite Existence → deleted entities: " + n); finishSuccess(p, level); }

                default -> fail(p, level, "Unknown action.");
            }
        } catch (Throwable t) {
            fail(p, level, "Failed: " + action);
        }
    }

    public static void cancel(ServerPlayer p) {
        if (!(p.f_19853_ instanceof ServerLevel level)) return;
        endListening(p);
        fail(p, level, "Ouroboros cancelled.");
    }

    public static void menu(ServerPlayer p) {
        if (!(p.f_19853_ instanceof ServerLevel level)) return;

        boolean active = p.getPersistentData().m_128471_("AinzOuroWishActive");
        int ticks = p.getPersistentData().m_128451_("AinzOuroWishTicks");
        if (!active || ticks <= 0) {
            fail(p, level, "Ouroboros isn't listening.");
            return;
        }
        showMenu(p);
    }

    private static void finishSuccess(ServerPlayer p, ServerLevel level) {
        endListening(p);
        p.getPersistentData().m_128405_("AinzOuroCD", 20 * 400); // 400s
        level.m_5594_(null, p.m_20183_(), SoundEvents.f_11739_, SoundSource.PLAYERS, 2.2f, 0.8f);
    }

    private static void endListening(ServerPlayer p) {
        p.getPersistentData().m_128379_("AinzOuroWishActive", false);
        p.getPersistentData().m_128405_("AinzOuroWishTicks", 0);
    }

    // -----------------------------
    // ACTIONS (REAL)
    // -----------------------------

    private static void wishGodmodeTrue(ServerPlayer p) {
        p.m_21219_();

        // strong buffs
        p.m_7292_(new MobEffectInstance(MobEffects.f_19596_, GODMODE_TICKS, 2, false, false, true));
        p.m_7292_(new MobEffectInstance(MobEffects.f_19603_, GODMODE_TICKS, 2, false, false, true));
        p.m_7292_(new MobEffectInstance(MobEffects.f_19611_, GODMODE_TICKS, 0, false, false, true));

        // TRUE immunity marker (handled in onLivingHurt)
        p.getPersistentData().m_128405_(TAG_OURO_GOD_TICKS, GODMODE_TICKS);

        p.m_21153_(p.m_21233_());
        p.m_20095_();
    }

    private static void wishHeal(ServerPlayer p, ServerLevel level, double r) {
        AABB box = p.m_20191_().m_82400_(r);

        List<LivingEntity> list = level.m_6443_(LivingEntity.class, box, LivingEntity::m_6084_);
        for (LivingEntity e : list) {
            e.m_5634_(999999f);
            e.m_20095_();
            e.m_21219_();
            e.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 20 * 8, 4, false, false, true));
        }
    }

    private static void wishFreeze(ServerPlayer p, ServerLevel level, double r) {
        AABB box = p.m_20191_().m_82400_(r);

        List<LivingEntity> list = level.m_6443_(LivingEntity.class, box, e -> e != p && e.m_6084_());
        for (LivingEntity e : list) {
            if (e instanceof Player pl && pl.m_150110_().f_35934_) continue;

            e.getPersistentData().m_128405_("AinzOuroFreezeTicks", 20 * 10);
            e.m_20256_(e.m_20184_().m_82542_(0, 1, 0));
            if (e instanceof Mob m) {
                m.m_6710_(null);
                m.m_21561_(false);
            }
        }
    }

    private static int wishPurge(ServerLevel level, Vec3 center, double r) {
        AABB box = new AABB(center, center).m_82400_(r);

        List<Mob> list = level.m_6443_(Mob.class, box, LivingEntity::m_6084_);
        int n = 0;

        for (Mob m : list) {
            EntityType<?> type = m.m_6095_();
            if (type.m_20674_().m_21609_()) continue;
            m.m_146870_();
            n++;
        }
        return n;
    }

    private static int wishKill(ServerLevel level, ServerPlayer caster, double r) {
        AABB box = caster.m_20191_().m_82400_(r);

        List<LivingEntity> list = level.m_6443_(LivingEntity.class, box, e -> e != caster && e.m_6084_());
        int n = 0;

        for (LivingEntity e : list) {
            if (e instanceof Player pl && pl.m_150110_().f_35934_) continue;
            e.m_146870_();
            n++;
        }
        return n;
    }

    private static void ok(ServerPlayer p, String what) {
        p.m_5661_(Component.m_237113_("✦ " + what)
                .m_130944_(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD), false);
    }

    private static void fail(ServerPlayer p, ServerLevel level, String why) {
        p.m_5661_(Component.m_237113_("⚠ Ouroboros: " + why).m_130940_(ChatFormatting.RED), false);
        level.m_5594_(null, p.m_20183_(), SoundEvents.f_11738_, SoundSource.PLAYERS, 0.9f, 1.2f);
    }
}
