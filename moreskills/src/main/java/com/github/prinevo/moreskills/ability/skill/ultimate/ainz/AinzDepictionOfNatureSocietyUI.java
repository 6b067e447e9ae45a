/*
 * Runs a chat menu through which a player picks one of six realm dimensions, then moves every
 * living entity near the caster there. Caster benefits and target penalties in those realms come
 * from tick handlers, and a death handler intercepts caster deaths in two of them. open starts a
 * timed window and shows the menu. pick stores a choice and shows a confirmation, enter teleports
 * the group and tags each entity with a role, and back returns a player to its saved point. All
 * state lives in entity persistent data under the keys below, so the static methods share nothing
 * but those tags, and enter only proceeds after open and pick have written them.
 */
package com.github.prinevo.moreskills.ability.skill.ultimate.ainz;

import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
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
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(modid = "tensuramoreskills")
public final class AinzDepictionOfNatureSocietyUI {

    /**
     * The UI counts as open only while this flag is true and the tick count is above zero, as
     * isActive checks; end writes false and 0 together.
     */
    public static final String TAG_ACTIVE = "TenaddexDNSActive";
    public static final String TAG_TICKS  = "TenaddexDNSTicks";

    /**
     * The stage is written as "MENU" by open and menu or as "CONFIRM" by pick. The pick holds the
     * chosen dimension id between pick and enter.
     */
    public static final String TAG_STAGE = "TenaddexDNSStage";
    public static final String TAG_PICK  = "TenaddexDNSPick";

    /**
     * Written by saveReturnPoint as the entity enters a realm and read by back to put a player
     * where it came from.
     */
    private static final String TAG_RETURN_DIM = "TenaddexDNSReturnDim";
    private static final String TAG_RETURN_X = "TenaddexDNSReturnX";
    private static final String TAG_RETURN_Y = "TenaddexDNSReturnY";
    private static final String TAG_RETURN_Z = "TenaddexDNSReturnZ";

    /**
     * Set on every pulled entity by markDnsRole. The role string "CASTER" or "TARGET" decides
     * which tick and death effects apply, and these tags stay until back clears them for a player.
     */
    private static final String TAG_IN_DNS = "TenaddexDNSInside";
    private static final String TAG_DNS_DIM = "TenaddexDNSDim";
    private static final String TAG_ROLE = "TenaddexDNSRole";
    private static final String TAG_CASTER_UUID = "TenaddexDNSCaster";

    /**
     * 400 ticks, which is 20 seconds at the normal 20 ticks per second; onTickPlayer takes one off
     * per player tick.
     */
    private static final int WINDOW_TICKS = 20 * 20;

    private AinzDepictionOfNatureSocietyUI() {}

    // dims
    private static final ResourceLocation DIM_EDEN        = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "realm_eden");
    /**
     * The six realm ids are matched by pick, isRealmDim and the handlers. enter needs the chosen
     * one to be a loaded server level and otherwise cancels with a message.
     */
    private static final ResourceLocation DIM_VOID_A      = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "realm_void_alpha");
    private static final ResourceLocation DIM_VOID_B      = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "realm_void_beta");
    private static final ResourceLocation DIM_PRISON      = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "realm_prison");
    private static final ResourceLocation DIM_SANCTUM     = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "realm_sanctum");
    private static final ResourceLocation DIM_DREAM       = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "realm_dream");

    // spawn config
    private static final double PULL_RADIUS = 20.0;
    /**
     * The landing centre: each pulled entity keeps its horizontal offset from the caster, measured
     * around (0.5, 0.5) in the target dimension.
     */
    private static final double BASE_X = 0.5;
    private static final double BASE_Z = 0.5;
    /**
     * The ground scan runs downward from 200 to -64 in the column at x 0, z 0. A result of -64 or
     * lower makes enter use a fixed height of 140 instead.
     */
    private static final int GROUND_SCAN_TOP_Y = 200;
    private static final int GROUND_SCAN_BOTTOM_Y = -64;
    /**
     * Entities arrive 8 blocks above the found ground, and 160 ticks of slow falling cover the
     * drop.
     */
    private static final int ABOVE_GROUND_SPAWN = 8;
    private static final int SLOWFALL_TICKS = 8 * 20;
    /**
     * Caps each horizontal offset from the caster at plus or minus 20 blocks, so the group lands
     * within a 40-block square.
     */
    private static final double CLAMP_OFFSET = 20.0;

    // bad pulses
    private static final int BAD_EVERY_TICKS_40 = 40;
    /**
     * Pulse periods in game ticks. Effects are reapplied when the game time is a multiple of 40,
     * or of 60 in the dream realm, and each effect lasts at least one period so it does not lapse
     * between pulses.
     */
    private static final int BAD_EVERY_TICKS_60 = 60;

    public static void open(ServerPlayer p) {
        if (!(p.level() instanceof ServerLevel level)) return;

        // Each open starts a fresh full window and drops any earlier pick, so reopening never
        // reuses an old choice.
        p.getPersistentData().putBoolean(TAG_ACTIVE, true);
        p.getPersistentData().putInt(TAG_TICKS, WINDOW_TICKS);

        p.getPersistentData().putString(TAG_STAGE, "MENU");
        p.getPersistentData().remove(TAG_PICK);

        // With a null player, the sounds go to every nearby player, including this one.
        level.playSound(null, p.blockPosition(), SoundEvents.END_PORTAL_SPAWN, SoundSource.PLAYERS, 1.4f, 0.75f);
        level.playSound(null, p.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.8f, 0.9f);

        showMenu(p);
    }

    /**
     * Prints the menu as chat lines whose buttons run /tms_dns subcommands when clicked. It prints
     * nothing once the window is closed or has run out.
     */
    public static void showMenu(ServerPlayer p) {
        if (!(p.level() instanceof ServerLevel level)) return;
        if (!isActive(p)) return;

        p.sendSystemMessage(Component.literal("\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557").withStyle(ChatFormatting.DARK_GREEN));
        p.sendSystemMessage(Component.translatable("ui.tenaddex.dns.title").withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD));
        p.sendSystemMessage(Component.literal("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d").withStyle(ChatFormatting.DARK_GREEN));
        p.sendSystemMessage(Component.translatable("ui.tenaddex.dns.pick").withStyle(ChatFormatting.GRAY));
        p.sendSystemMessage(Component.literal(" "));

        // Each button's command argument must match a case in pick's switch; for example "voida"
        // selects DIM_VOID_A.
        p.sendSystemMessage(btnLine("Realm: Eden (NO DEATH - CASTER)", "/tms_dns pick eden", ChatFormatting.GREEN,
                "Only the caster gets death denial + good stuff."));
        p.sendSystemMessage(btnLine("Void: Alpha (HARSH - TARGETS)", "/tms_dns pick voida", ChatFormatting.DARK_PURPLE,
                "Only teleported targets get debuffed."));
        p.sendSystemMessage(btnLine("Void: Beta (FAST - CASTER)", "/tms_dns pick voidb", ChatFormatting.LIGHT_PURPLE,
                "Only the caster gets speed/haste."));
        p.sendSystemMessage(btnLine("Void: Prison (CRUSH - TARGETS)", "/tms_dns pick prison", ChatFormatting.DARK_RED,
                "Only teleported targets get suppressed."));
        p.sendSystemMessage(btnLine("Void: Sanctum (BLESS - CASTER)", "/tms_dns pick sanctum", ChatFormatting.AQUA,
                "Only the caster gets blessings."));
        p.sendSystemMessage(btnLine("Void: Dream (BYPASS DEATH - CASTER)", "/tms_dns pick dream", ChatFormatting.BLUE,
                "Caster death bypass works like Fantasy World (no counters). Targets get distort debuffs."));

        p.sendSystemMessage(Component.literal(" "));
        p.sendSystemMessage(btn(" [RETURN] ", "/tms_dns back", ChatFormatting.GOLD, "Return to saved point / overworld")
                .copy().append(Component.literal(" "))
                .append(btn(" [CANCEL] ", "/tms_dns cancel", ChatFormatting.RED, "Close UI")));

        // Adds a visual from AinzSpellEffects at the player's position raised by 0.2 blocks.
        AinzSpellEffects.glyphRings(level, p.position().add(0, 0.2, 0), 10.0D, 2);
    }

    /**
     * Needs an open window. It turns a short id into a realm id, saves it and moves to the
     * confirmation screen, leaving the window timer running.
     */
    public static void pick(ServerPlayer p, String id) {
        if (!(p.level() instanceof ServerLevel level)) return;
        if (!isActive(p)) {
            p.sendSystemMessage(Component.literal("DNS UI not active.").withStyle(ChatFormatting.RED));
            return;
        }

        // Matching ignores case, so "Prison" and "prison" both select DIM_PRISON; any other string
        // gives null.
        ResourceLocation dim = switch (id.toLowerCase()) {
            case "eden" -> DIM_EDEN;
            case "voida" -> DIM_VOID_A;
            case "voidb" -> DIM_VOID_B;
            case "prison" -> DIM_PRISON;
            case "sanctum" -> DIM_SANCTUM;
            case "dream" -> DIM_DREAM;
            default -> null;
        };

        // An unknown id leaves the stage and any earlier pick unchanged and shows the menu again.
        if (dim == null) {
            p.sendSystemMessage(Component.literal("Bad pick.").withStyle(ChatFormatting.RED));
            showMenu(p);
            return;
        }

        p.getPersistentData().putString(TAG_STAGE, "CONFIRM");
        // The pick is stored as the full namespaced id string, and enter() parses it again with
        // ResourceLocation.parse.
        p.getPersistentData().putString(TAG_PICK, dim.toString());

        level.playSound(null, p.blockPosition(), SoundEvents.UI_TOAST_IN, SoundSource.PLAYERS, 1.0f, 1.0f);
        showConfirm(p, dim);
    }

    /**
     * Renders without checking any state; pick only reaches it after its own active check.
     */
    public static void showConfirm(ServerPlayer p, ResourceLocation dim) {
        p.sendSystemMessage(Component.literal("\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557").withStyle(ChatFormatting.DARK_GREEN));
        p.sendSystemMessage(Component.translatable("ui.tenaddex.dns.confirm").withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD));
        p.sendSystemMessage(Component.literal("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d").withStyle(ChatFormatting.DARK_GREEN));
        p.sendSystemMessage(Component.translatable("ui.tenaddex.dns.warning").withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD));

        p.sendSystemMessage(Component.literal("Selected: ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(dim.toString()).withStyle(ChatFormatting.WHITE)));
        p.sendSystemMessage(Component.literal(" "));

        // The four buttons on one line run the enter, menu, back and cancel subcommands in that
        // order.
        p.sendSystemMessage(
                btn(" [ENTER] ", "/tms_dns enter", ChatFormatting.DARK_GREEN, "Teleport now")
                        .copy().append(Component.literal(" "))
                        .append(btn(" [BACK] ", "/tms_dns menu", ChatFormatting.AQUA, "Back to menu"))
                        .append(Component.literal(" "))
                        .append(btn(" [RETURN] ", "/tms_dns back", ChatFormatting.GOLD, "Return"))
                        .append(Component.literal(" "))
                        .append(btn(" [CANCEL] ", "/tms_dns cancel", ChatFormatting.RED, "Cancel"))
        );
    }

    /**
     * Teleports every living entity in range, including the caster, into the picked realm. It then
     * closes the window, while the role tags remain so the tick and death handlers take over.
     */
    public static void enter(ServerPlayer caster) {
        if (!(caster.level() instanceof ServerLevel fromLevel)) return;
        if (!isActive(caster)) {
            caster.sendSystemMessage(Component.literal("DNS UI not active.").withStyle(ChatFormatting.RED));
            return;
        }

        // A missing tag reads as an empty string, which happens when pick was never called or menu
        // cleared the choice.
        String stored = caster.getPersistentData().getString(TAG_PICK);
        if (stored == null || stored.isEmpty()) {
            caster.sendSystemMessage(Component.literal("No dimension selected.").withStyle(ChatFormatting.RED));
            showMenu(caster);
            return;
        }

        // A stored string that is not a valid id throws here. The window is then cancelled, not
        // reopened, because the stored value cannot be fixed by the player.
        ResourceLocation dimId;
        try {
            dimId = ResourceLocation.parse(stored);
        } catch (Throwable t) {
            caster.sendSystemMessage(Component.literal("Bad dimension id.").withStyle(ChatFormatting.RED));
            cancel(caster);
            return;
        }

        MinecraftServer server = fromLevel.getServer();
        if (server == null) return;

        // Turns the id into a dimension key. A realm without a loaded level returns null and ends
        // the attempt before any entity is touched.
        ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, dimId);
        ServerLevel target = server.getLevel(key);
        if (target == null) {
            caster.sendSystemMessage(Component.literal("Dimension not loaded / missing JSON.").withStyle(ChatFormatting.RED));
            cancel(caster);
            return;
        }

        // The box is the caster's block grown 20 blocks along each axis, so corners reach farther
        // than 20 blocks. The caster is inside it and is pulled with the rest. The result is
        // copied into a list before any entity is moved.
        List<LivingEntity> toPull = new ArrayList<>(fromLevel.getEntitiesOfClass(
                LivingEntity.class,
                new AABB(caster.blockPosition()).inflate(PULL_RADIUS),
                e -> e != null && e.isAlive()
        ));

        // Loads the target chunk at (0, 0): floor(0.5) is 0, and 0 shifted right by 4 is chunk 0.
        // The ground scan below can then read real blocks.
        target.getChunk((int) Math.floor(BASE_X) >> 4, (int) Math.floor(BASE_Z) >> 4);

        BlockPos near = new BlockPos(0, 0, 0);
        int groundY = findGroundY(target, near);

        // For example, ground found at y 64 gives a spawn height of 72; a scan that finds nothing
        // returns -64 and gives 140. Every entity lands at this same height.
        double tyBase = (groundY <= GROUND_SCAN_BOTTOM_Y) ? 140.0 : (groundY + ABOVE_GROUND_SPAWN);

        // The caster's position is read once before the loop, because the caster is itself
        // teleported partway through it.
        final double casterRelX = caster.getX();
        final double casterRelZ = caster.getZ();

        // Saves each entity's return point before it is moved, unless it is already inside a
        // realm, so the recorded dimension and coordinates are the ones it came from.
        for (LivingEntity e : toPull) {
            if (!isRealmDim(e.level().dimension().location())) saveReturnPoint(e);

            // The caster is recognised by UUID. Every other pulled entity, player or not, gets the
            // TARGET role.
            boolean isCaster = e.getUUID().equals(caster.getUUID());
            markDnsRole(e, caster, isCaster, dimId);

            double relX = e.getX() - casterRelX;
            double relZ = e.getZ() - casterRelZ;

            // For example, an entity 30 blocks east of the caster has relX 30, clamped to 20, and
            // lands at x 20.5.
            relX = clamp(relX, -CLAMP_OFFSET, CLAMP_OFFSET);
            relZ = clamp(relZ, -CLAMP_OFFSET, CLAMP_OFFSET);

            double tx = BASE_X + relX;
            double tz = BASE_Z + relZ;

            // Amplifier 4 gives resistance level 5 for 60 ticks, covering the first moments after
            // the drop.
            e.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, SLOWFALL_TICKS, 0, false, false, true));
            e.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 60, 4, false, false, true));

            // An empty relative-flag set makes the x, y and z values absolute positions in the
            // target level.
            e.teleportTo(target, tx, tyBase, tz, Set.of(), 1.0f, 1.0f);
        }

        target.playSound(null, new BlockPos(0, (int) tyBase, 0), SoundEvents.END_PORTAL_SPAWN, SoundSource.PLAYERS, 2.0f, 0.8f);
        // Closes the window after everyone has moved. The realm tags set above are not touched by
        // end.
        end(caster);
    }

    /**
     * Moves only this player. It uses the saved return point when its dimension is still loaded,
     * and otherwise the overworld at the player's current coordinates. Afterwards it clears the
     * return point, the realm tags and any open window.
     */
    public static void back(ServerPlayer p) {
        if (!(p.level() instanceof ServerLevel cur)) return;

        MinecraftServer server = cur.getServer();
        if (server == null) return;

        // This is the default destination when no usable return point is stored.
        ServerLevel target = server.getLevel(Level.OVERWORLD);
        double x = p.getX(), y = p.getY(), z = p.getZ();

        String dimStr = p.getPersistentData().getString(TAG_RETURN_DIM);
        if (dimStr != null && !dimStr.isEmpty()) {
            // A parse failure or a missing level is ignored, so the overworld default stays in
            // place.
            try {
                ResourceLocation savedDim = ResourceLocation.parse(dimStr);
                ResourceKey<Level> savedKey = ResourceKey.create(Registries.DIMENSION, savedDim);
                ServerLevel savedLevel = server.getLevel(savedKey);

                if (savedLevel != null) {
                    target = savedLevel;
                    x = p.getPersistentData().getDouble(TAG_RETURN_X);
                    y = p.getPersistentData().getDouble(TAG_RETURN_Y);
                    z = p.getPersistentData().getDouble(TAG_RETURN_Z);
                }
            } catch (Throwable ignored) {}
        }

        // Stays null only when the overworld level itself is unavailable; the player is then left
        // in place with all tags kept.
        if (target == null) return;

        p.teleportTo(target, x, y, z, p.getYRot(), p.getXRot());
        target.playSound(null, p.blockPosition(), SoundEvents.END_PORTAL_SPAWN, SoundSource.PLAYERS, 1.6f, 0.9f);

        // Once these tags are removed, the realm tick and death handlers no longer treat this
        // player as caster or target.
        clearReturnPoint(p);
        clearDnsTags(p);

        end(p);
    }

    /**
     * Goes back from the confirmation screen to the menu and drops the pick, but keeps the
     * remaining window time.
     */
    public static void menu(ServerPlayer p) {
        if (!isActive(p)) return;
        p.getPersistentData().putString(TAG_STAGE, "MENU");
        p.getPersistentData().remove(TAG_PICK);
        showMenu(p);
    }

    /**
     * Closes the window immediately. Realm tags and return points are left as they are.
     */
    public static void cancel(ServerPlayer p) {
        if (!(p.level() instanceof ServerLevel level)) return;
        end(p);
        level.playSound(null, p.blockPosition(), SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.9f, 1.2f);
        p.sendSystemMessage(Component.literal("DNS cancelled.").withStyle(ChatFormatting.GRAY));
    }

    /**
     * Each server player tick does two jobs: it counts down the UI window and applies realm
     * effects by role. It exits early when the player has neither an open window nor realm tags.
     */
    @SubscribeEvent
    public static void onTickPlayer(EntityTickEvent.Pre event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        if (!(p.level() instanceof ServerLevel level)) return;

        boolean uiActive = p.getPersistentData().getBoolean(TAG_ACTIVE) && p.getPersistentData().getInt(TAG_TICKS) > 0;
        boolean inDns = p.getPersistentData().getBoolean(TAG_IN_DNS);

        if (!uiActive && !inDns) return;

        int t = p.getPersistentData().getInt(TAG_TICKS);
        // On the tick where the count reaches 0, the window is closed and a timeout message sent.
        // Later ticks skip this block because end has cleared the flag.
        if (t > 0 && p.getPersistentData().getBoolean(TAG_ACTIVE)) {
            t--;
            p.getPersistentData().putInt(TAG_TICKS, t);
            if (t <= 0) {
                end(p);

                level.playSound(null, p.blockPosition(), SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.9f, 1.2f);
                p.sendSystemMessage(Component.literal("DNS timed out.").withStyle(ChatFormatting.GRAY));
            }
        }

        ResourceLocation here = level.dimension().location();

        // caster-only benefits
        if (isDnsCaster(p)) {
            // In Eden the caster is topped up to full health and put out on every tick, not just
            // on pulses.
            if (here.equals(DIM_EDEN)) {
                if (p.getHealth() < p.getMaxHealth()) p.setHealth(p.getMaxHealth());
                p.clearFire();
            } else if (here.equals(DIM_SANCTUM)) {
                if (level.getGameTime() % BAD_EVERY_TICKS_40 == 0) {
                    p.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 80, 1, false, false, true));
                    p.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 80, 0, false, false, true));
                }
            } else if (here.equals(DIM_VOID_B)) {
                if (level.getGameTime() % BAD_EVERY_TICKS_40 == 0) {
                    p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 80, 1, false, false, true));
                    p.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 80, 1, false, false, true));
                }
            }
        }

        // target-only bad effects
        if (isDnsTarget(p)) {
            if (here.equals(DIM_PRISON)) {
                if (level.getGameTime() % BAD_EVERY_TICKS_40 == 0) {
                    p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 80, 2, false, false, true));
                    p.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 80, 1, false, false, true));
                    // Prison targets also lose skill access on each 40-tick pulse, through
                    // applyPrisonAntiSkill.
                    applyPrisonAntiSkill(p);
                }
            } else if (here.equals(DIM_VOID_A)) {
                if (level.getGameTime() % BAD_EVERY_TICKS_40 == 0) {
                    p.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 80, 1, false, false, true));
                    p.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 80, 1, false, false, true));
                }
            } else if (here.equals(DIM_DREAM)) {
                // Dream pulses every 60 ticks: nausea lasts 120 and blindness 60, so the blindness
                // is renewed just as it ends.
                if (level.getGameTime() % BAD_EVERY_TICKS_60 == 0) {
                    p.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 120, 0, false, false, true));
                    p.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 60, 0, false, false, true));
                }
            }
        }
    }

    /**
     * Applies the same target pulses as onTickPlayer to non-player living entities with the TARGET
     * role. These entities never have the caster role, so no caster branch is needed here.
     */
    @SubscribeEvent
    public static void onTickNonPlayerTargets(EntityTickEvent.Pre event) {
        if (!(event.getEntity() instanceof LivingEntity e)) return;
        // Players are left to onTickPlayer, which checks roles through isDnsTarget.
        if (e instanceof ServerPlayer) return;

        if (!e.getPersistentData().getBoolean(TAG_IN_DNS)) return;
        if (!"TARGET".equals(e.getPersistentData().getString(TAG_ROLE))) return;
        if (!(e.level() instanceof ServerLevel level)) return;

        ResourceLocation here = level.dimension().location();

        if (here.equals(DIM_PRISON)) {
            if (level.getGameTime() % BAD_EVERY_TICKS_40 == 0) {
                e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 80, 2, false, false, true));
                e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 80, 1, false, false, true));
                applyPrisonAntiSkill(e);
            }
        } else if (here.equals(DIM_VOID_A)) {
            if (level.getGameTime() % BAD_EVERY_TICKS_40 == 0) {
                e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 80, 1, false, false, true));
                e.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 80, 1, false, false, true));
            }
        } else if (here.equals(DIM_DREAM)) {
            if (level.getGameTime() % BAD_EVERY_TICKS_60 == 0) {
                e.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 120, 0, false, false, true));
                e.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 60, 0, false, false, true));
            }
        }
    }

    /**
     * Only players are handled. A caster's death is cancelled in two realms by restoring full
     * health. All effects are removed, which also drops any penalties, and targets' deaths are not
     * affected.
     */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        if (!(p.level() instanceof ServerLevel level)) return;

        ResourceLocation here = level.dimension().location();

        // Eden: deny death ONLY for caster
        if (here.equals(DIM_EDEN) && isDnsCaster(p)) {
            event.setCanceled(true);
            p.setHealth(p.getMaxHealth());
            p.clearFire();
            p.removeAllEffects();

            level.playSound(null, p.blockPosition(), SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 1.8f, 1.0f);
            return;
        }

        // Dream: bypass-like ONLY for caster
        if (here.equals(DIM_DREAM) && isDnsCaster(p)) {
            event.setCanceled(true);
            p.setHealth(p.getMaxHealth());
            p.clearFire();
            p.removeAllEffects();

            TensuraStorages.getExistenceFrom(p).setSpiritualHealth(TensuraStorages.getExistenceFrom(p).getSpiritualHealth());

            // In Dream the reset is followed by 60 ticks of resistance level 5 and regeneration
            // level 2.
            p.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 60, 4, false, false, true));
            p.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 60, 1, false, false, true));

            level.playSound(null, p.blockPosition(), SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 1.4f, 1.0f);
        }
    }

    // ===== helpers =====
    private static void applyPrisonAntiSkill(LivingEntity target) {
        // Adds a 100-tick anti-skill effect and passes removePredicateEffect a predicate matching
        // beneficial effects that are TensuraMobEffect instances, so other beneficial effects are
        // not matched.
        target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL), 100, 0, false, false, true));

        TensuraMobEffect.removePredicateEffect(target, effect ->
                effect != null && effect.value().isBeneficial() && effect.value() instanceof TensuraMobEffect);
    }

    /**
     * Returns the y of the highest non-air block that can occlude, scanning down from 200 to -64
     * in the column of near. It falls back to -64 when nothing matches, the same value as a match
     * at the very bottom.
     */
    private static int findGroundY(ServerLevel level, BlockPos near) {
        int x = near.getX();
        int z = near.getZ();
        for (int y = GROUND_SCAN_TOP_Y; y >= GROUND_SCAN_BOTTOM_Y; y--) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = level.getBlockState(pos);
            // Blocks that cannot occlude are passed over, so the spawn height is measured above
            // the first full solid block.
            if (!state.isAir() && state.canOcclude()) {
                return y;
            }
        }
        return GROUND_SCAN_BOTTOM_Y;
    }

    /**
     * Reads only the tags, not the current dimension; callers compare the dimension themselves.
     */
    private static boolean isDnsCaster(ServerPlayer p) {
        return p.getPersistentData().getBoolean(TAG_IN_DNS)
                && "CASTER".equals(p.getPersistentData().getString(TAG_ROLE));
    }

    private static boolean isDnsTarget(ServerPlayer p) {
        return p.getPersistentData().getBoolean(TAG_IN_DNS)
                && "TARGET".equals(p.getPersistentData().getString(TAG_ROLE));
    }

    /**
     * Records the realm, the caster's UUID as a string and the role. A second entry overwrites all
     * four.
     */
    private static void markDnsRole(LivingEntity e, ServerPlayer caster, boolean casterRole, ResourceLocation dimId) {
        e.getPersistentData().putBoolean(TAG_IN_DNS, true);
        e.getPersistentData().putString(TAG_DNS_DIM, dimId.toString());
        e.getPersistentData().putString(TAG_CASTER_UUID, caster.getUUID().toString());
        e.getPersistentData().putString(TAG_ROLE, casterRole ? "CASTER" : "TARGET");
    }

    private static void clearDnsTags(LivingEntity e) {
        e.getPersistentData().remove(TAG_IN_DNS);
        e.getPersistentData().remove(TAG_DNS_DIM);
        e.getPersistentData().remove(TAG_ROLE);
        e.getPersistentData().remove(TAG_CASTER_UUID);
    }

    /**
     * Both conditions are needed: the flag alone stays true for one tick after the count reaches 0
     * only if end did not run.
     */
    private static boolean isActive(ServerPlayer p) {
        return p.getPersistentData().getBoolean(TAG_ACTIVE) && p.getPersistentData().getInt(TAG_TICKS) > 0;
    }

    /**
     * Closes the window by resetting the flag and counter and removing stage and pick. The realm
     * role tags are not touched.
     */
    private static void end(ServerPlayer p) {
        p.getPersistentData().putBoolean(TAG_ACTIVE, false);
        p.getPersistentData().putInt(TAG_TICKS, 0);
        p.getPersistentData().remove(TAG_STAGE);
        p.getPersistentData().remove(TAG_PICK);
    }

    /**
     * Stores the current dimension id and exact position. A non-server level writes nothing, and
     * back then falls back to the overworld.
     */
    private static void saveReturnPoint(LivingEntity e) {
        if (!(e.level() instanceof ServerLevel level)) return;
        e.getPersistentData().putString(TAG_RETURN_DIM, level.dimension().location().toString());
        e.getPersistentData().putDouble(TAG_RETURN_X, e.getX());
        e.getPersistentData().putDouble(TAG_RETURN_Y, e.getY());
        e.getPersistentData().putDouble(TAG_RETURN_Z, e.getZ());
    }

    private static void clearReturnPoint(LivingEntity e) {
        e.getPersistentData().remove(TAG_RETURN_DIM);
        e.getPersistentData().remove(TAG_RETURN_X);
        e.getPersistentData().remove(TAG_RETURN_Y);
        e.getPersistentData().remove(TAG_RETURN_Z);
    }

    /**
     * Bounds v to the range [min, max]; for example, clamp(-27, -20, 20) gives -20.
     */
    private static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }

    /**
     * Used by enter to avoid overwriting a return point with a position that is already inside a
     * realm.
     */
    private static boolean isRealmDim(ResourceLocation id) {
        return id.equals(DIM_EDEN) || id.equals(DIM_VOID_A) || id.equals(DIM_VOID_B)
                || id.equals(DIM_PRISON) || id.equals(DIM_SANCTUM) || id.equals(DIM_DREAM);
    }

    /**
     * Prefixes a bullet and pads the label with a space on each side.
     */
    private static Component btnLine(String text, String cmd, ChatFormatting color, String hover) {
        return Component.literal("• ").withStyle(ChatFormatting.DARK_GRAY)
                .append(btn(" " + text + " ", cmd, color, hover));
    }

    /**
     * Builds bold coloured text; a click runs cmd as the clicking player, and hovering shows the
     * hover text in gray.
     */
    private static Component btn(String label, String cmd, ChatFormatting color, String hover) {
        return Component.literal(label).withStyle(s -> s
                .withColor(color)
                .withBold(true)
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, cmd))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal(hover).withStyle(ChatFormatting.GRAY)))
        );
    }
}
