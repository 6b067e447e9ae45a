// Stand-in for Minecraft's ServerPlayer (net.minecraft.server.level): a server-side player with no network connection
// of its own (connection is a no-op listener). Keeps its game mode, permission level (set with setPermissionLevel;
// hasPermissions(n) compares it), camera, respawn point (findRespawnPositionAndUseSpawnBlock goes there, else to world spawn) and server; serverLevel() is its ServerLevel.
// Opening a menu sends the client the packet that opens its screen (with the extra data written for the menu type's factory),
// then, as each tick does, what changed in the menu's slots, data slots and carried stack; closing one sends the close packet. Its death is the game's: after NeoForge's death event (LivingEntity.die), unless the
// keepInventory rule is on, the inventory drops where it died (NeoForge's LivingDropsEvent may change or cancel the drops);
// PlayerList.respawn brings it back. drop(all) is the Q key (Ctrl+Q with all): the selected stack (or one of it) is
// tossed through NeoForge's CommonHooks.onPlayerTossEvent.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import io.netty.buffer.Unpooled;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.Vec3;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    private int permissionLevel;
    private Entity camera;
    private boolean disconnected;
    private ResourceKey<Level> respawnDimension = Level.OVERWORLD;
    private BlockPos respawnPosition;
    private float respawnAngle;
    private boolean allowsListing = true;
    private final ContainerSynchronizer synchronizer = new ContainerSynchronizer() {
        @Override public void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack) { connection.send(new ClientboundContainerSetSlotPacket(menu.containerId, slot, stack)); }
        @Override public void sendCarriedChange(AbstractContainerMenu menu, ItemStack stack) { connection.send(new ClientboundContainerSetSlotPacket(-1, -1, stack)); }
        @Override public void sendDataChange(AbstractContainerMenu menu, int id, int value) { connection.send(new ClientboundContainerSetDataPacket(menu.containerId, id, value)); }
    };

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.getSharedSpawnPos(), level.getSharedSpawnAngle(), profile);
        this.server = server;
        this.camera = this;
        this.connection = new net.minecraft.server.network.ServerGamePacketListenerImpl(server, this);
    }
    public ServerPlayer(ServerLevel level, GameProfile profile) { this(level.getServer(), level, profile); }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    @Override public void tick() {
        super.tick();
        containerMenu.broadcastChanges();
    }
    @Override public MinecraftServer getServer() { return server; }
    private final net.minecraft.stats.ServerStatsCounter stats = new net.minecraft.stats.ServerStatsCounter();
    public net.minecraft.stats.ServerStatsCounter getStats() { return stats; }
    public void setPermissionLevel(int level) { permissionLevel = level; }
    public int getPermissionLevel() { return permissionLevel; }
    @Override public boolean hasPermissions(int level) { return permissionLevel >= level; }

    public boolean setGameMode(GameType type) {
        if (!gameMode.changeGameModeForPlayer(type)) return false;
        getAbilities().instabuild = type == GameType.CREATIVE;
        getAbilities().mayfly = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        getAbilities().invulnerable = getAbilities().mayfly;
        if (!getAbilities().mayfly) getAbilities().flying = false;
        return true;
    }
    @Override public boolean isCreative() { return gameMode.getGameModeForPlayer() == GameType.CREATIVE; }
    @Override public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }

    @Override public OptionalInt openMenu(MenuProvider provider) { return openMenu(provider, buf -> {}); }
    @Override public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) {
        OptionalInt id = super.openMenu(provider);
        if (id.isPresent()) {
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
            extraData.accept(buf);
            connection.send(new ClientboundOpenScreenPacket(id.getAsInt(), containerMenu.getType(), provider.getDisplayName(), buf));
            containerMenu.setSynchronizer(synchronizer);
        }
        return id;
    }
    @Override public void closeContainer() {
        connection.send(new ClientboundContainerClosePacket(containerMenu.containerId));
        doCloseContainer();
    }
    public void doCloseContainer() { super.closeContainer(); }

    @Override public void die(net.minecraft.world.damagesource.DamageSource source) {
        boolean wasDead = dead;
        super.die(source);
        if (wasDead || !dead || level().getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_KEEPINVENTORY)) return;
        java.util.List<net.minecraft.world.entity.item.ItemEntity> drops = new java.util.ArrayList<>();
        for (int i = 0; i < getInventory().getContainerSize(); i++) {
            net.minecraft.world.item.ItemStack stack = getInventory().removeItemNoUpdate(i);
            if (!stack.isEmpty()) drops.add(new net.minecraft.world.entity.item.ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack));
        }
        if (!net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingDropsEvent(this, source, drops, true)).isCanceled())
            drops.forEach(level()::addFreshEntity);
    }
    /** The body of a respawned player (PlayerList.respawn): alive, full health, no effects, fire, fall or motion, and no
     *  equipment modifiers until the next equipment check puts on those of what it holds. */
    public void restoreAfterDeath() {
        lastEquipment.forEach((slot, stack) -> stack.forEachModifier(slot, (a, m) -> getAttribute(a).removeModifier(m.id())));
        lastEquipment.clear();
        dead = false;
        deathTime = 0;
        invulnerableTime = 0;
        setHealth(getMaxHealth());
        removeAllEffects();
        clearFire();
        fallDistance = 0;
        setDeltaMovement(Vec3.ZERO);
    }

    public boolean drop(boolean all) {
        ItemStack held = getInventory().getSelected();
        if (held.isEmpty()) return false;
        ItemStack tossed = all ? held.copyAndClear() : held.split(1);
        return net.neoforged.neoforge.common.CommonHooks.onPlayerTossEvent(this, tossed, true) != null;
    }

    public Entity getCamera() { return camera == null ? this : camera; }
    public void setCamera(Entity e) { camera = e == null ? this : e; }
    public boolean hasDisconnected() { return disconnected; }
    public void disconnect() { disconnected = true; }
    public boolean allowsListing() { return allowsListing; }

    public ResourceKey<Level> getRespawnDimension() { return respawnDimension; }
    public BlockPos getRespawnPosition() { return respawnPosition; }
    public float getRespawnAngle() { return respawnAngle; }
    public void setRespawnPosition(ResourceKey<Level> dim, BlockPos pos, float angle, boolean forced, boolean sendMessage) {
        respawnDimension = dim; respawnPosition = pos; respawnAngle = angle;
    }
    // The respawn point (the world spawn if none is set or its level is missing); no spawn block is used up.
    public DimensionTransition findRespawnPositionAndUseSpawnBlock(boolean keepInventory, DimensionTransition.PostDimensionTransition post) {
        ServerLevel target = respawnPosition == null ? null : server.getLevel(respawnDimension);
        if (target != null) return new DimensionTransition(target, Vec3.atBottomCenterOf(respawnPosition), Vec3.ZERO, respawnAngle, 0.0F, post);
        ServerLevel overworld = server.overworld() != null ? server.overworld() : serverLevel();
        return new DimensionTransition(overworld, Vec3.atBottomCenterOf(overworld.getSharedSpawnPos()), Vec3.ZERO, overworld.getSharedSpawnAngle(), 0.0F,
                respawnPosition != null, post);
    }

    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) { teleportTo(level, x, y, z, Set.of(), yRot, xRot); }
    public net.minecraft.commands.CommandSourceStack createCommandSourceStack() {
        return new net.minecraft.commands.CommandSourceStack(this, position(), serverLevel(), getPermissionLevel(), getName().getString(), getServer());
    }
}
