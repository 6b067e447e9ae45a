/*
 * Tracks three kinds of server-side flight state in static maps keyed by UUID and reconciles them
 * once per server tick. Almighty Push flight saves a player's mayfly and flying flags when it
 * starts, then forces both on each tick until it is stopped. A no-fly aura records its owner's
 * dimension and each tick strips flight from qualifying players nearby; a player held by several
 * auras keeps their original flags saved until the last one releases them. Push flights are ticked
 * before auras, so a player caught in both ends each tick with flight off. Logging out restores
 * saved flags, and init is called lazily by the start methods.
 */
package com.github.prinevo.moreskills.handler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Server-side Almighty Push flight and no-fly auras.
 */
public final class PainFlightSuppressionHandler
{
    /**
     * Half-extent added on every side of the owner's bounding box when collecting candidates;
     * validNoFlyTarget then limits them to 10 blocks from the owner's position.
     */
    private static final double NO_FLY_HALF_SIZE = 10.0D;

    /**
     * PUSH_FLIGHTS holds flags saved before Almighty Push flight. AURAS holds live auras by owner,
     * and SUPPRESSED holds each suppressed player's pre-suppression flags together with the auras
     * currently holding them.
     */
    private static final Map<UUID, PushFlight> PUSH_FLIGHTS = new HashMap<>();
    private static final Map<UUID, Aura> AURAS = new HashMap<>();
    private static final Map<UUID, SuppressedFlight> SUPPRESSED = new HashMap<>();
    /**
     * Guards against registering the listeners twice when init is called more than once.
     */
    private static boolean initialized;

    private PainFlightSuppressionHandler()
    { }

    /** Attach tick listener once on the game bus. */
    public static void init()
    {
        if (initialized)
            return;
        initialized = true;
        NeoForge.EVENT_BUS.addListener(PainFlightSuppressionHandler::serverTick);
        NeoForge.EVENT_BUS.addListener(PainFlightSuppressionHandler::playerLoggedOut);
    }

    // Restore saved flight abilities before a leaving player is saved.
    private static void playerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event)
    {
        if (!(event.getEntity() instanceof ServerPlayer player))
            return;
        // Push flight is restored first. Any suppression record then overrides it with its own
        // saved flags, which are the pre-push values when push flight was active at suppression
        // time.
        stopAlmightyPushFlight(player);
        SuppressedFlight state = SUPPRESSED.remove(player.getUUID());
        if (state == null)
            return;
        player.getAbilities().mayfly = state.hadMayfly;
        // Flying is restored only together with mayfly, so a player without mayfly is never left
        // flying.
        player.getAbilities().flying = state.hadFlying && state.hadMayfly;
        player.onUpdateAbilities();
        player.resetFallDistance();
    }

    /** Grant persistent flight while Almighty Push flight is active. */
    public static void startAlmightyPushFlight(LivingEntity entity)
    {
        init();
        if (!(entity instanceof ServerPlayer player))
            return;
        UUID playerId = player.getUUID();
        // Flags are saved only on the first start, so restarting while flight is active doesn't
        // overwrite the originals with the forced true values.
        PushFlight state = PUSH_FLIGHTS.get(playerId);
        if (state == null)
        {
            state = new PushFlight(player.level().dimension().location().toString(),
                    player.getAbilities().mayfly, player.getAbilities().flying);
            PUSH_FLIGHTS.put(playerId, state);
        }
        // Syncs at once on start instead of waiting for the every-fifth-tick sync.
        applyPushFlight(player, true);
    }

    /** Restore flight abilities when Almighty Push flight ends. */
    public static void stopAlmightyPushFlight(LivingEntity entity)
    {
        if (!(entity instanceof ServerPlayer player))
            return;
        // Removing the entry also stops tickPushFlights from reapplying flight; a player with no
        // entry is left untouched.
        PushFlight state = PUSH_FLIGHTS.remove(player.getUUID());
        if (state == null)
            return;
        player.getAbilities().mayfly = state.hadMayfly;
        player.getAbilities().flying = state.hadFlying && state.hadMayfly;
        player.onUpdateAbilities();
        player.resetFallDistance();
    }

    /** Start a 10-block half-extent no-fly aura around {@code owner}. */
    public static void startNoFlyAura(LivingEntity owner)
    {
        init();
        if (!(owner.level() instanceof ServerLevel level))
            return;
        UUID ownerId = owner.getUUID();
        Aura aura = AURAS.get(ownerId);
        if (aura == null)
        {
            aura = new Aura(level.dimension().location().toString());
            AURAS.put(ownerId, aura);
        }
        else
            aura.dimension = level.dimension().location().toString();
    }

    /** Stop a no-fly aura and clear all suppressions owned by it. */
    public static void stopNoFlyAura(LivingEntity owner)
    {
        Aura aura = AURAS.remove(owner.getUUID());
        if (aura == null)
            return;
        MinecraftServer server = owner.level().getServer();
        if (server == null)
            return;
        // Each affected player regains flight only once no other aura still lists them.
        for (UUID targetId : new HashSet<>(aura.affected))
            removeSuppression(server, targetId, owner.getUUID());
        aura.affected.clear();
    }

    // Drive push-flight tick maintenance and aura membership updates.
    private static void serverTick(ServerTickEvent.Post event)
    {
        MinecraftServer server = event.getServer();
        if (server == null)
            return;
        tickPushFlights(server);
        tickAuras(server);
    }

    private static void tickPushFlights(MinecraftServer server)
    {
        if (PUSH_FLIGHTS.isEmpty())
            return;
        // An explicit iterator lets offline or dead players be removed during the walk; their
        // entries are dropped without restoring their saved flags.
        Iterator<Map.Entry<UUID, PushFlight>> iterator = PUSH_FLIGHTS.entrySet().iterator();
        while (iterator.hasNext())
        {
            Map.Entry<UUID, PushFlight> entry = iterator.next();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            if (player == null || !player.isAlive())
            {
                iterator.remove();
                continue;
            }
            // Flags are forced every tick, but the ability update is sent only when something
            // changed or on every fifth tick of the player's own tick count.
            applyPushFlight(player, player.tickCount % 5 == 0);
        }
    }

    private static void tickAuras(MinecraftServer server)
    {
        if (AURAS.isEmpty())
            return;
        Iterator<Map.Entry<UUID, Aura>> iterator = AURAS.entrySet().iterator();
        while (iterator.hasNext())
        {
            Map.Entry<UUID, Aura> entry = iterator.next();
            UUID ownerId = entry.getKey();
            Aura aura = entry.getValue();
            // If the owner isn't found in its recorded dimension, or is dead, every player it held
            // is released and the aura is removed.
            LivingEntity owner = findOwner(server, ownerId, aura.dimension);
            if (owner == null || !owner.isAlive())
            {
                for (UUID targetId : new HashSet<>(aura.affected))
                    removeSuppression(server, targetId, ownerId);
                aura.affected.clear();
                iterator.remove();
                continue;
            }
            tickAura(server, owner, ownerId, aura);
        }
    }

    // Locate the aura owner entity in its recorded dimension.
    private static LivingEntity findOwner(MinecraftServer server, UUID ownerId, String dimension)
    {
        for (ServerLevel level : server.getAllLevels())
        {
            // Levels are matched by their dimension id string, the same form stored in
            // Aura.dimension.
            if (!level.dimension().location().toString().equals(dimension))
                continue;
            Entity entity = level.getEntity(ownerId);
            if (entity instanceof LivingEntity living)
                return living;
        }
        return null;
    }

    // Recompute players inside the aura box and apply or remove no-fly suppression.
    private static void tickAura(MinecraftServer server, LivingEntity owner, UUID ownerId, Aura aura)
    {
        if (!(owner.level() instanceof ServerLevel level))
            return;
        // The inflated box is a broad first pass; the distance check in validNoFlyTarget narrows
        // it to a radius-10 sphere around the owner's position, so a player in a corner of the box
        // is skipped.
        AABB box = owner.getBoundingBox().inflate(NO_FLY_HALF_SIZE, NO_FLY_HALF_SIZE, NO_FLY_HALF_SIZE);
        Set<UUID> current = new HashSet<>();
        for (Player raw : level.getEntitiesOfClass(Player.class, box, candidate -> validNoFlyTarget(owner, candidate)))
        {
            if (!(raw instanceof ServerPlayer player))
                continue;
            current.add(player.getUUID());
            // Suppression is reapplied every tick to each player inside, which keeps overriding
            // anything else that grants flight.
            addSuppression(player, ownerId);
        }
        // Players affected last tick who are no longer inside are released from this aura only,
        // and the set is then replaced with this tick's members.
        for (UUID old : new HashSet<>(aura.affected))
            if (!current.contains(old))
                removeSuppression(server, old, ownerId);
        aura.affected.clear();
        aura.affected.addAll(current);
    }

    // Whether {@code player} may be suppressed by this no-fly aura.
    private static boolean validNoFlyTarget(LivingEntity owner, Player player)
    {
        if (player == owner)
            return false;
        if (!player.isAlive())
            return false;
        // Allied players, and players whose abilities mark them invulnerable, are left free to
        // fly.
        if (player.isAlliedTo(owner))
            return false;
        if (player.getAbilities().invulnerable)
            return false;
        return player.distanceToSqr(owner) <= 10.0D * 10.0D;
    }

    private static void addSuppression(ServerPlayer player, UUID ownerId)
    {
        UUID playerId = player.getUUID();
        SuppressedFlight state = SUPPRESSED.get(playerId);
        if (state == null)
        {
            // During Almighty Push flight the saved pre-push flags are used, because the live
            // flags are the forced true values.
            PushFlight push = PUSH_FLIGHTS.get(playerId);
            state = new SuppressedFlight(player.level().dimension().location().toString(),
                    push != null ? push.hadMayfly : player.getAbilities().mayfly,
                    push != null ? push.hadFlying : player.getAbilities().flying);
            SUPPRESSED.put(playerId, state);
        }
        // Each aura adds its owner id, while the flags saved by the first aura are kept.
        state.owners.add(ownerId);
        boolean changed = player.getAbilities().mayfly || player.getAbilities().flying;
        player.getAbilities().mayfly = false;
        player.getAbilities().flying = false;
        player.resetFallDistance();
        // The ability update is sent when the flags actually changed, plus every tenth tick as a
        // resync.
        if (changed || player.tickCount % 10 == 0)
            player.onUpdateAbilities();
    }

    // Remove one aura owner from suppression; restore flight when no auras remain.
    private static void removeSuppression(MinecraftServer server, UUID playerId, UUID ownerId)
    {
        SuppressedFlight state = SUPPRESSED.get(playerId);
        if (state == null)
            return;
        state.owners.remove(ownerId);
        // Other auras still hold the player, so flight stays off.
        if (!state.owners.isEmpty())
            return;
        SUPPRESSED.remove(playerId);
        ServerPlayer player = server.getPlayerList().getPlayer(playerId);
        // An offline player is dropped here; their abilities were restored when they logged out.
        if (player == null)
            return;
        player.getAbilities().mayfly = state.hadMayfly;
        player.getAbilities().flying = state.hadFlying && state.hadMayfly;
        player.onUpdateAbilities();
        player.resetFallDistance();
    }

    // Enable mayfly and force flying on a push-flight participant.
    private static void applyPushFlight(ServerPlayer player, boolean sync)
    {
        // changed is computed before overwriting, so a sync can be skipped when the player was
        // already flying.
        boolean changed = !player.getAbilities().mayfly || !player.getAbilities().flying;
        player.getAbilities().mayfly = true;
        player.getAbilities().flying = true;
        player.resetFallDistance();
        // hurtMarked makes the server send the player's motion to the client on the next entity
        // update.
        player.hurtMarked = true;
        if (changed || sync)
            player.onUpdateAbilities();
    }

    // Saved mayfly/flying abilities for an Almighty Push participant.
    private static final class PushFlight
    {
        final String dimension;
        /**
         * Flags captured before push flight first forced them on; both stopAlmightyPushFlight and
         * addSuppression read these.
         */
        final boolean hadMayfly;
        final boolean hadFlying;

        PushFlight(String dimension, boolean hadMayfly, boolean hadFlying)
        {
            this.dimension = dimension;
            this.hadMayfly = hadMayfly;
            this.hadFlying = hadFlying;
        }
    }

    // Active no-fly aura owned by one entity.
    private static final class Aura
    {
        /**
         * Dimension id string that findOwner searches; startNoFlyAura updates it when the aura is
         * restarted.
         */
        String dimension;
        /**
         * Players suppressed by this aura as of the last tick; tickAura rebuilds it every tick.
         */
        final Set<UUID> affected = new HashSet<>();

        Aura(String dimension)
        { this.dimension = dimension; }
    }

    // Stored abilities and suppressing owners for a player under no-fly aura effects.
    private static final class SuppressedFlight
    {
        final String dimension;
        /**
         * Flags captured when the first aura caught the player, or the pre-push flags if push
         * flight was active then.
         */
        final boolean hadMayfly;
        final boolean hadFlying;
        /**
         * Ids of the auras currently holding the player; flight is restored only once this set
         * becomes empty.
         */
        final Set<UUID> owners = new HashSet<>();

        SuppressedFlight(String dimension, boolean hadMayfly, boolean hadFlying)
        {
            this.dimension = dimension;
            this.hadMayfly = hadMayfly;
            this.hadFlying = hadFlying;
        }
    }
}
