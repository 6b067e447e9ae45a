package com.github.prinevo.moreskills.ability.skill.ultimate.ainz;

import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.capability.ep.TensuraEPCapability;
import com.github.manasmods.tensura.effect.template.SkillMobEffect;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tensuramoreskills", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AinzDepictionOfNatureSocietyUI {

    public static final String TAG_ACTIVE = "TenaddexDNSActive";
    public static final String TAG_TICKS  = "TenaddexDNSTicks";

    public static final String TAG_STAGE = "TenaddexDNSStage";
    public static final String TAG_PICK  = "TenaddexDNSPick";

    private static final String TAG_RETURN_DIM = "TenaddexDNSReturnDim";
    private static final String TAG_RETURN_X = "TenaddexDNSReturnX";
    private static final String TAG_RETURN_Y = "TenaddexDNSReturnY";
    private static final String TAG_RETURN_Z = "TenaddexDNSReturnZ";

    private static final String TAG_IN_DNS = "TenaddexDNSInside";
    private static final String TAG_DNS_DIM = "TenaddexDNSDim";
    private static final String TAG_ROLE = "TenaddexDNSRole";
    private static final String TAG_CASTER_UUID = "TenaddexDNSCaster";

    private static final int WINDOW_TICKS = 20 * 20;

    private AinzDepictionOfNatureSocietyUI() {}

    // dims
    private static final ResourceLocation DIM_EDEN        = new ResourceLocation("tensuramoreskills", "realm_eden");
    private static final ResourceLocation DIM_VOID_A      = new ResourceLocation("tensuramoreskills", "realm_void_alpha");
    private static final ResourceLocation DIM_VOID_B      = new ResourceLocation("tensuramoreskills", "realm_void_beta");
    private static final ResourceLocation DIM_PRISON      = new ResourceLocation("tensuramoreskills", "realm_prison");
    private static final ResourceLocation DIM_SANCTUM     = new ResourceLocation("tensuramoreskills", "realm_sanctum");
    private static final ResourceLocation DIM_DREAM       = new ResourceLocation("tensuramoreskills", "realm_dream");

    // spawn config
    private static final double PULL_RADIUS = 20.0;
    private static final double BASE_X = 0.5;
    private static final double BASE_Z = 0.5;
    private static final int GROUND_SCAN_TOP_Y = 200;
    private static final int GROUND_SCAN_BOTTOM_Y = -64;
    private static final int ABOVE_GROUND_SPAWN = 8;
    private static final int SLOWFALL_TICKS = 8 * 20;
    private static final double CLAMP_OFFSET = 20.0;

    // bad pulses
    private static final int BAD_EVERY_TICKS_40 = 40;
    private static final int BAD_EVERY_TICKS_60 = 60;

    public static void open(ServerPlayer p) {
        if (!(p.f_19853_ instanceof ServerLevel level)) return;

        // Opens a 400-tick (20 s) window. onTickPlayer counts it down and calls end() when it
        // reaches zero.
        p.getPersistentData().m_128379_(TAG_ACTIVE, true);
        p.getPersistentData().m_128405_(TAG_TICKS, WINDOW_TICKS);

        p.getPersistentData().m_128359_(TAG_STAGE, "MENU");
        // Clears any earlier pick, so enter() cannot reuse a selection from a previous session.
        p.getPersistentData().m_128473_(TAG_PICK);

        level.m_5594_(null, p.m_20183_(), SoundEvents.f_11860_, SoundSource.PLAYERS, 1.4f, 0.75f);
        level.m_5594_(null, p.m_20183_(), SoundEvents.f_11736_, SoundSource.PLAYERS, 1.8f, 0.9f);

        showMenu(p);
    }

    public static void showMenu(ServerPlayer p) {
        if (!(p.f_19853_ instanceof ServerLevel level)) return;
        if (!isActive(p)) return;

        p.m_213846_(Component.m_237113_("\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557").m_130940_(ChatFormatting.DARK_GREEN));
        p.m_213846_(Component.m_237115_("ui.tenaddex.dns.title").m_130944_(ChatFormatting.GREEN, ChatFormatting.BOLD));
        p.m_213846_(Component.m_237113_("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d").m_130940_(ChatFormatting.DARK_GREEN));
        p.m_213846_(Component.m_237115_("ui.tenaddex.dns.pick").m_130940_(ChatFormatting.GRAY));
        p.m_213846_(Component.m_237113_(" "));

        p.m_213846_(btnLine("Realm: Eden (NO DEATH - CASTER)", "/tms_dns pick eden", ChatFormatting.GREEN,
                "Only the caster gets death denial + good stuff."));
        p.m_213846_(btnLine("Void: Alpha (HARSH - TARGETS)", "/tms_dns pick voida", ChatFormatting.DARK_PURPLE,
                "Only teleported targets get debuffed."));
        p.m_213846_(btnLine("Void: Beta (FAST - CASTER)", "/tms_dns pick voidb", ChatFormatting.LIGHT_PURPLE,
                "Only the caster gets speed/haste."));
        p.m_213846_(btnLine("Void: Prison (CRUSH - TARGETS)", "/tms_dns pick prison", ChatFormatting.DARK_RED,
                "Only teleported targets get suppressed."));
        p.m_213846_(btnLine("Void: Sanctum (BLESS - CASTER)", "/tms_dns pick sanctum", ChatFormatting.AQUA,
                "Only the caster gets blessings."));
        p.m_213846_(btnLine("Void: Dream (BYPASS DEATH - CASTER)", "/tms_dns pick dream", ChatFormatting.BLUE,
                "Caster death bypass works like Fantasy World (no counters). Targets get distort debuffs."));

        p.m_213846_(Component.m_237113_(" "));
        p.m_213846_(btn(" [RETURN] ", "/tms_dns back", ChatFormatting.GOLD, "Return to saved point / overworld")
                .m_6881_().m_7220_(Component.m_237113_(" "))
                .m_7220_(btn(" [CANCEL] ", "/tms_dns cancel", ChatFormatting.RED, "Close UI")));

        AinzSpellEffects.glyphRings(level, p.m_20182_().m_82520_(0, 0.2, 0), 10.0D, 2);
    }

    public static void pick(ServerPlayer p, String id) {
        if (!(p.f_19853_ instanceof ServerLevel level)) return;
        if (!isActive(p)) {
            p.m_213846_(Component.m_237113_("DNS UI not active.").m_130940_(ChatFormatting.RED));
            return;
        }

        ResourceLocation dim = switch (id.toLowerCase()) {
            case "eden" -> DIM_EDEN;
            case "voida" -> DIM_VOID_A;
            case "voidb" -> DIM_VOID_B;
            case "prison" -> DIM_PRISON;
            case "sanctum" -> DIM_SANCTUM;
            case "dream" -> DIM_DREAM;
            default -> null;
        };

        if (dim == null) {
            p.m_213846_(Component.m_237113_("Bad pick.").m_130940_(ChatFormatting.RED));
            showMenu(p);
            return;
        }

        p.getPersistentData().m_128359_(TAG_STAGE, "CONFIRM");
        // The pick is stored as the full namespaced id string, and enter() parses it again with
        // new ResourceLocation.
        p.getPersistentData().m_128359_(TAG_PICK, dim.toString());

        level.m_5594_(null, p.m_20183_(), SoundEvents.f_12497_, SoundSource.PLAYERS, 1.0f, 1.0f);
        showConfirm(p, dim);
    }

    public static void showConfirm(ServerPlayer p, ResourceLocation dim) {
        p.m_213846_(Component.m_237113_("\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557").m_130940_(ChatFormatting.DARK_GREEN));
        p.m_213846_(Component.m_237115_("ui.tenaddex.dns.confirm").m_130944_(ChatFormatting.GREEN, ChatFormatting.BOLD));
        p.m_213846_(Component.m_237113_("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d").m_130940_(ChatFormatting.DARK_GREEN));
        p.m_213846_(Component.m_237115_("ui.tenaddex.dns.warning").m_130944_(ChatFormatting.YELLOW, ChatFormatting.BOLD));

        p.m_213846_(Component.m_237113_("Selected: ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(Component.m_237113_(dim.toString()).m_130940_(ChatFormatting.WHITE)));
        p.m_213846_(Component.m_237113_(" "));

        p.m_213846_(
                btn(" [ENTER] ", "/tms_dns enter", ChatFormatting.DARK_GREEN, "Teleport now")
                        .m_6881_().m_7220_(Component.m_237113_(" "))
                        .m_7220_(btn(" [BACK] ", "/tms_dns menu", ChatFormatting.AQUA, "Back to menu"))
                        .m_7220_(Component.m_237113_(" "))
                        .m_7220_(btn(" [RETURN] ", "/tms_dns back", ChatFormatting.GOLD, "Return"))
                        .m_7220_(Component.m_237113_(" "))
                        .m_7220_(btn(" [CANCEL] ", "/tms_dns cancel", ChatFormatting.RED, "Cancel"))
        );
    }

    public static void enter(ServerPlayer caster) {
        if (!(caster.f_19853_ instanceof ServerLevel fromLevel)) return;
        if (!isActive(caster)) {
            caster.m_213846_(Component.m_237113_("DNS UI not active.").m_130940_(ChatFormatting.RED));
            return;
        }

        // A missing string tag reads back as empty, which is why an empty value is treated as
        // "nothing selected".
        String stored = caster.getPersistentData().m_128461_(TAG_PICK);
        if (stored == null || stored.isEmpty()) {
            caster.m_213846_(Component.m_237113_("No dimension selected.").m_130940_(ChatFormatting.RED));
            showMenu(caster);
            return;
        }

        ResourceLocation dimId;
        try {
            dimId = new ResourceLocation(stored);
        } catch (Throwable t) {
            caster.m_213846_(Component.m_237113_("Bad dimension id.").m_130940_(ChatFormatting.RED));
            // A stored id that cannot be parsed or resolved ends the whole session rather than
            // returning to the menu.
            cancel(caster);
            return;
        }

        MinecraftServer server = fromLevel.m_7654_();
        if (server == null) return;

        ResourceKey<Level> key = ResourceKey.m_135785_(Registry.f_122819_, dimId);
        ServerLevel target = server.m_129880_(key);
        if (target == null) {
            caster.m_213846_(Component.m_237113_("Dimension not loaded / missing JSON.").m_130940_(ChatFormatting.RED));
            cancel(caster);
            return;
        }

        // Copies the nearby living entities into a list before anything is teleported, so moving
        // them across dimensions never changes the collection being looped over. The caster is
        // alive and inside its own box, so it is always included and gets the CASTER role.
        List<LivingEntity> toPull = new ArrayList<>(fromLevel.m_6443_(
                LivingEntity.class,
                new AABB(caster.m_20183_()).m_82400_(PULL_RADIUS),
                e -> e != null && e.m_6084_()
        ));

        // Loads the chunk holding the spawn column. floor(0.5) >> 4 gives chunk 0,0, the chunk
        // that the ground scan below reads and that every pulled entity lands in or near.
        target.m_6325_((int) Math.floor(BASE_X) >> 4, (int) Math.floor(BASE_Z) >> 4);

        BlockPos near = new BlockPos(0, 0, 0);
        int groundY = findGroundY(target, near);

        // If the scan reached the bottom without finding a solid block, it returns
        // GROUND_SCAN_BOTTOM_Y, and this falls back to y=140. Otherwise entities spawn 8 blocks
        // above the ground, so a ground of 64 gives 72. The slow falling applied below covers the
        // drop in either case.
        double tyBase = (groundY <= GROUND_SCAN_BOTTOM_Y) ? 140.0 : (groundY + ABOVE_GROUND_SPAWN);

        final double casterRelX = caster.m_20185_();
        final double casterRelZ = caster.m_20189_();

        // Saves each entity's return point before it is moved, so the recorded dimension and
        // coordinates are the ones it was pulled from.
        for (LivingEntity e : toPull) {
            saveReturnPoint(e);

            boolean isCaster = e.m_20148_().equals(caster.m_20148_());
            markDnsRole(e, caster, isCaster, dimId);

            double relX = e.m_20185_() - casterRelX;
            double relZ = e.m_20189_() - casterRelZ;

            // Keeps each entity's offset from the caster within 20 blocks on each horizontal axis.
            // An entity 30 blocks east lands at x = 0.5 + 20 = 20.5. The box is expanded by 20
            // around the caster's block, so only corner cases are clipped.
            relX = clamp(relX, -CLAMP_OFFSET, CLAMP_OFFSET);
            relZ = clamp(relZ, -CLAMP_OFFSET, CLAMP_OFFSET);

            double tx = BASE_X + relX;
            double tz = BASE_Z + relZ;

            e.m_7292_(new MobEffectInstance(MobEffects.f_19591_, SLOWFALL_TICKS, 0, false, false, true));
            e.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 60, 4, false, false, true));

            SkillHelper.moveAcrossDimensionTo(e, tx, tyBase, tz, 1.0f, 1.0f, target);
        }

        target.m_5594_(null, new BlockPos(0, (int) tyBase, 0), SoundEvents.f_11860_, SoundSource.PLAYERS, 2.0f, 0.8f);
        // Closes the UI state only after everyone has been moved. The DNS role tags written above
        // stay in place until back() clears them.
        end(caster);
    }

    public static void back(ServerPlayer p) {
        if (!(p.f_19853_ instanceof ServerLevel cur)) return;

        MinecraftServer server = cur.m_7654_();
        if (server == null) return;

        // The default is the overworld at the player's current coordinates. It is replaced only
        // when a saved return dimension exists and is loaded on this server.
        ServerLevel target = server.m_129880_(Level.f_46428_);
        double x = p.m_20185_(), y = p.m_20186_(), z = p.m_20189_();

        String dimStr = p.getPersistentData().m_128461_(TAG_RETURN_DIM);
        if (dimStr != null && !dimStr.isEmpty()) {
            try {
                ResourceLocation savedDim = new ResourceLocation(dimStr);
                ResourceKey<Level> savedKey = ResourceKey.m_135785_(Registry.f_122819_, savedDim);
                ServerLevel savedLevel = server.m_129880_(savedKey);

                if (savedLevel != null) {
                    target = savedLevel;
                    x = p.getPersistentData().m_128459_(TAG_RETURN_X);
                    y = p.getPersistentData().m_128459_(TAG_RETURN_Y);
                    z = p.getPersistentData().m_128459_(TAG_RETURN_Z);
                }
            } catch (Throwable ignored) {}
        }

        if (target == null) return;

        p.m_8999_(target, x, y, z, p.m_146908_(), p.m_146909_());
        target.m_5594_(null, p.m_20183_(), SoundEvents.f_11860_, SoundSource.PLAYERS, 1.6f, 0.9f);

        // Only this player's return point and tags are cleared. Other entities pulled with it keep
        // their DNS role and go on receiving their realm effects.
        clearReturnPoint(p);
        clearDnsTags(p);

        end(p);
    }

    public static void menu(ServerPlayer p) {
        if (!isActive(p)) return;
        p.getPersistentData().m_128359_(TAG_STAGE, "MENU");
        p.getPersistentData().m_128473_(TAG_PICK);
        showMenu(p);
    }

    public static void cancel(ServerPlayer p) {
        if (!(p.f_19853_ instanceof ServerLevel level)) return;
        end(p);
        level.m_5594_(null, p.m_20183_(), SoundEvents.f_11738_, SoundSource.PLAYERS, 0.9f, 1.2f);
        p.m_213846_(Component.m_237113_("DNS cancelled.").m_130940_(ChatFormatting.GRAY));
    }

    @SubscribeEvent
    public static void onTickPlayer(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        if (!(p.f_19853_ instanceof ServerLevel level)) return;

        // Same test as isActive(). Players that are in neither the UI window nor a realm leave
        // early each tick.
        boolean uiActive = p.getPersistentData().m_128471_(TAG_ACTIVE) && p.getPersistentData().m_128451_(TAG_TICKS) > 0;
        boolean inDns = p.getPersistentData().m_128471_(TAG_IN_DNS);

        if (!uiActive && !inDns) return;

        int t = p.getPersistentData().m_128451_(TAG_TICKS);
        // The countdown runs only while the UI flag is set. A player who is only inside a realm
        // keeps a tick value of 0.
        if (t > 0 && p.getPersistentData().m_128471_(TAG_ACTIVE)) {
            t--;
            p.getPersistentData().m_128405_(TAG_TICKS, t);
            if (t <= 0) {
                end(p);

                level.m_5594_(null, p.m_20183_(), SoundEvents.f_11738_, SoundSource.PLAYERS, 0.9f, 1.2f);
                p.m_213846_(Component.m_237113_("DNS timed out.").m_130940_(ChatFormatting.GRAY));
            }
        }

        // Realm effects are keyed by the dimension the entity is in now, not by the stored
        // TAG_DNS_DIM. Leaving the realm by any route therefore stops them.
        ResourceLocation here = level.m_46472_().m_135782_();

        // caster-only benefits
        if (isDnsCaster(p)) {
            if (here.equals(DIM_EDEN)) {
                // In Eden the caster is topped up to full health on every tick.
                if (p.m_21223_() < p.m_21233_()) p.m_21153_(p.m_21233_());
                p.m_20095_();
            } else if (here.equals(DIM_SANCTUM)) {
                // The pulses fire on world game-time multiples of 40, so every affected entity in
                // a level is hit on the same tick. The 80-tick durations are twice the interval,
                // so an effect never lapses between pulses.
                if (level.m_46467_() % BAD_EVERY_TICKS_40 == 0) {
                    p.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 80, 1, false, false, true));
                    p.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 80, 0, false, false, true));
                }
            } else if (here.equals(DIM_VOID_B)) {
                if (level.m_46467_() % BAD_EVERY_TICKS_40 == 0) {
                    p.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 80, 1, false, false, true));
                    p.m_7292_(new MobEffectInstance(MobEffects.f_19598_, 80, 1, false, false, true));
                }
            }
        }

        // target-only bad effects
        if (isDnsTarget(p)) {
            if (here.equals(DIM_PRISON)) {
                if (level.m_46467_() % BAD_EVERY_TICKS_40 == 0) {
                    p.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 80, 2, false, false, true));
                    p.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 80, 1, false, false, true));
                    applyPrisonAntiSkill(p);
                }
            } else if (here.equals(DIM_VOID_A)) {
                if (level.m_46467_() % BAD_EVERY_TICKS_40 == 0) {
                    p.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 80, 1, false, false, true));
                    p.m_7292_(new MobEffectInstance(MobEffects.f_19599_, 80, 1, false, false, true));
                }
            } else if (here.equals(DIM_DREAM)) {
                // Dream pulses every 60 ticks. The 120-tick effect overlaps the next pulse, while
                // the 60-tick one lasts exactly until it.
                if (level.m_46467_() % BAD_EVERY_TICKS_60 == 0) {
                    p.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 120, 0, false, false, true));
                    p.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 60, 0, false, false, true));
                }
            }
        }
    }

    /**
     * Mirrors the target branch of onTickPlayer for mobs. Players are skipped here because
     * onTickPlayer already handles them.
     */
    @SubscribeEvent
    public static void onTickNonPlayerTargets(LivingEvent.LivingTickEvent event) {
        LivingEntity e = event.getEntity();
        if (e instanceof ServerPlayer) return;

        if (!e.getPersistentData().m_128471_(TAG_IN_DNS)) return;
        if (!"TARGET".equals(e.getPersistentData().m_128461_(TAG_ROLE))) return;
        if (!(e.f_19853_ instanceof ServerLevel level)) return;

        ResourceLocation here = level.m_46472_().m_135782_();

        if (here.equals(DIM_PRISON)) {
            if (level.m_46467_() % BAD_EVERY_TICKS_40 == 0) {
                e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 80, 2, false, false, true));
                e.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 80, 1, false, false, true));
                applyPrisonAntiSkill(e);
            }
        } else if (here.equals(DIM_VOID_A)) {
            if (level.m_46467_() % BAD_EVERY_TICKS_40 == 0) {
                e.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 80, 1, false, false, true));
                e.m_7292_(new MobEffectInstance(MobEffects.f_19599_, 80, 1, false, false, true));
            }
        } else if (here.equals(DIM_DREAM)) {
            if (level.m_46467_() % BAD_EVERY_TICKS_60 == 0) {
                e.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 120, 0, false, false, true));
                e.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 60, 0, false, false, true));
            }
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        if (!(p.f_19853_ instanceof ServerLevel level)) return;

        ResourceLocation here = level.m_46472_().m_135782_();

        // Eden: deny death ONLY for caster
        if (here.equals(DIM_EDEN) && isDnsCaster(p)) {
            // Cancelling the death event and restoring full health keeps the caster alive. Both
            // realm branches clear every effect, including any realm debuffs.
            event.setCanceled(true);
            p.m_21153_(p.m_21233_());
            p.m_20095_();
            p.m_21219_();

            level.m_5594_(null, p.m_20183_(), SoundEvents.f_12513_, SoundSource.PLAYERS, 1.8f, 1.0f);
            return;
        }

        // Dream: bypass-like ONLY for caster
        if (here.equals(DIM_DREAM) && isDnsCaster(p)) {
            event.setCanceled(true);
            p.m_21153_(p.m_21233_());
            p.m_20095_();
            p.m_21219_();

            // Writes back the current spiritual health value unchanged.
            TensuraEPCapability.setSpiritualHealth(p, TensuraEPCapability.getSpiritualHealth(p));

            p.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 60, 4, false, false, true));
            p.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 60, 1, false, false, true));

            level.m_5594_(null, p.m_20183_(), SoundEvents.f_12513_, SoundSource.PLAYERS, 1.4f, 1.0f);
        }
    }

    // ===== helpers =====
    private static void applyPrisonAntiSkill(LivingEntity target) {
        target.m_7292_(new MobEffectInstance(TensuraMobEffects.ANTI_SKILL.get(), 100, 0, false, false, true));

        SkillHelper.removePredicateEffect(target, effect ->
                effect != null && effect.m_19486_() && effect instanceof SkillMobEffect);
    }

    /**
     * Scans straight down from y=200 to y=-64 at the given x/z and returns the first block that
     * passes both state checks. It returns -64 when no such block is found, and the caller reads
     * that as "no ground".
     */
    private static int findGroundY(ServerLevel level, BlockPos near) {
        int x = near.m_123341_();
        int z = near.m_123343_();
        for (int y = GROUND_SCAN_TOP_Y; y >= GROUND_SCAN_BOTTOM_Y; y--) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = level.m_8055_(pos);
            if (!state.m_60795_() && state.m_60815_()) {
                return y;
            }
        }
        return GROUND_SCAN_BOTTOM_Y;
    }

    private static boolean isDnsCaster(ServerPlayer p) {
        return p.getPersistentData().m_128471_(TAG_IN_DNS)
                && "CASTER".equals(p.getPersistentData().m_128461_(TAG_ROLE));
    }

    private static boolean isDnsTarget(ServerPlayer p) {
        return p.getPersistentData().m_128471_(TAG_IN_DNS)
                && "TARGET".equals(p.getPersistentData().m_128461_(TAG_ROLE));
    }

    /**
     * Every pulled entity is tagged with the chosen dimension, the caster's UUID and its role. The
     * caster is told apart by UUID, so there is exactly one CASTER per enter().
     */
    private static void markDnsRole(LivingEntity e, ServerPlayer caster, boolean casterRole, ResourceLocation dimId) {
        e.getPersistentData().m_128379_(TAG_IN_DNS, true);
        e.getPersistentData().m_128359_(TAG_DNS_DIM, dimId.toString());
        e.getPersistentData().m_128359_(TAG_CASTER_UUID, caster.m_20148_().toString());
        e.getPersistentData().m_128359_(TAG_ROLE, casterRole ? "CASTER" : "TARGET");
    }

    private static void clearDnsTags(LivingEntity e) {
        e.getPersistentData().m_128473_(TAG_IN_DNS);
        e.getPersistentData().m_128473_(TAG_DNS_DIM);
        e.getPersistentData().m_128473_(TAG_ROLE);
        e.getPersistentData().m_128473_(TAG_CASTER_UUID);
    }

    private static boolean isActive(ServerPlayer p) {
        return p.getPersistentData().m_128471_(TAG_ACTIVE) && p.getPersistentData().m_128451_(TAG_TICKS) > 0;
    }

    /**
     * Resets only the UI-session tags. Realm membership and return points are untouched, so a
     * timeout or cancel never pulls anyone back out.
     */
    private static void end(ServerPlayer p) {
        p.getPersistentData().m_128379_(TAG_ACTIVE, false);
        p.getPersistentData().m_128405_(TAG_TICKS, 0);
        p.getPersistentData().m_128473_(TAG_STAGE);
        p.getPersistentData().m_128473_(TAG_PICK);
    }

    /**
     * Entities whose level is not a ServerLevel get no saved point. back() then sends them to the
     * overworld at their current coordinates.
     */
    private static void saveReturnPoint(LivingEntity e) {
        if (!(e.f_19853_ instanceof ServerLevel level)) return;
        e.getPersistentData().m_128359_(TAG_RETURN_DIM, level.m_46472_().m_135782_().toString());
        e.getPersistentData().m_128347_(TAG_RETURN_X, e.m_20185_());
        e.getPersistentData().m_128347_(TAG_RETURN_Y, e.m_20186_());
        e.getPersistentData().m_128347_(TAG_RETURN_Z, e.m_20189_());
    }

    private static void clearReturnPoint(LivingEntity e) {
        e.getPersistentData().m_128473_(TAG_RETURN_DIM);
        e.getPersistentData().m_128473_(TAG_RETURN_X);
        e.getPersistentData().m_128473_(TAG_RETURN_Y);
        e.getPersistentData().m_128473_(TAG_RETURN_Z);
    }

    private static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }

    private static Component btnLine(String text, String cmd, ChatFormatting color, String hover) {
        return Component.m_237113_("• ").m_130940_(ChatFormatting.DARK_GRAY)
                .m_7220_(btn(" " + text + " ", cmd, color, hover));
    }

    /**
     * Builds a clickable chat element that runs the given command when clicked and shows the hover
     * text in gray.
     */
    private static Component btn(String label, String cmd, ChatFormatting color, String hover) {
        return Component.m_237113_(label).m_130938_(s -> s
                .m_131140_(color)
                .m_131136_(true)
                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, cmd))
                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_(hover).m_130940_(ChatFormatting.GRAY)))
        );
    }
}
