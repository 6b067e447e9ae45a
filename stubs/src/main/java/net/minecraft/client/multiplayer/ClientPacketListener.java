// Stand-in for Minecraft's ClientPacketListener (net.minecraft.client.multiplayer): the client's end of the local connection
// to its integrated server (no network: what one side sends is handed to the other side's listener). handleLogin does
// what the login packet does: the client's level (the player's dimension) and its LocalPlayer (same id, uuid, name,
// place), then NeoForge's client commands (ClientCommandHandler). The server's open-screen and close packets open the
// registered screen (MenuScreens) and close it. tick takes what the server sends each tick (its entity tracker, time, respawn
// and player packets): a new client level when the player's dimension changed (the LocalPlayer moves into it), the time and
// weather, each entity of the player's server level as a client copy (same id and uuid, made by its type; other players are
// not stood in) kept at the server's place, on-ground flag, rotation, motion, synched data, health, effects and equipment, and gone ones
// removed. A listener made with no server end (tests) sends nothing.
package net.minecraft.client.multiplayer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.ClientCommandHandler;

public class ClientPacketListener implements ClientGamePacketListener {
    private final Minecraft minecraft;
    private final ServerGamePacketListenerImpl server;

    public ClientPacketListener() { this(Minecraft.getInstance(), null); }

    public ClientPacketListener(Minecraft minecraft, ServerGamePacketListenerImpl server) {
        this.minecraft = minecraft;
        this.server = server;
        if (server != null) server.setClient(this);
    }

    public void handleLogin() {
        ServerPlayer joined = server.getPlayer();
        ClientLevel level = new ClientLevel(joined.level().dimension());
        LocalPlayer player = new LocalPlayer(level, joined.getGameProfile());
        player.setId(joined.getId());
        player.moveTo(joined.getX(), joined.getY(), joined.getZ(), joined.getYRot(), joined.getXRot());
        level.addEntity(player);
        minecraft.level = level;
        minecraft.player = player;
        minecraft.setConnection(this);
        ClientCommandHandler.init();
    }

    /** What the server sent since the last tick. */
    public void tick() {
        if (server == null || minecraft.player == null) return;
        ServerPlayer joined = server.getPlayer();
        ServerLevel from = joined.serverLevel();
        LocalPlayer player = minecraft.player;
        if (minecraft.level == null || !minecraft.level.dimension().equals(from.dimension())) {
            ClientLevel level = new ClientLevel(from.dimension());
            player.setLevel(level);
            level.addEntity(player);
            minecraft.level = level;
        }
        ClientLevel level = minecraft.level;
        level.setGameTime(from.getGameTime());
        level.setDayTime(from.getDayTime());
        level.setRaining(from.isRaining());
        level.setThundering(from.isThundering());
        Set<Integer> tracked = new HashSet<>();
        for (Entity entity : from.getAllEntities()) {
            Entity copy = entity == joined ? player : level.getEntity(entity.getId());
            if (copy == null && !(entity instanceof Player)) {
                copy = entity.getType().create(level);
                if (copy != null) {
                    copy.setId(entity.getId());
                    copy.setUUID(entity.getUUID());
                    copy.moveTo(entity.getX(), entity.getY(), entity.getZ(), entity.getYRot(), entity.getXRot());
                    level.addEntity(copy);
                }
            }
            if (copy == null) continue;
            tracked.add(copy.getId());
            update(entity, copy);
        }
        for (Entity copy : level.getAllEntities()) if (copy != player && !tracked.contains(copy.getId())) copy.discard();
    }

    private static void update(Entity from, Entity to) {
        to.setPos(from.getX(), from.getY(), from.getZ());
        to.setOnGround(from.onGround());
        to.setYRot(from.getYRot());
        to.setXRot(from.getXRot());
        to.setYHeadRot(from.getYHeadRot());
        to.setDeltaMovement(from.getDeltaMovement());
        to.getEntityData().assignValues(from.getEntityData());
        if (!(from instanceof LivingEntity source) || !(to instanceof LivingEntity living)) return;
        living.setYBodyRot(source.yBodyRot);
        living.setHealth(source.getHealth());
        for (MobEffectInstance effect : source.getActiveEffects()) {
            MobEffectInstance held = living.getEffect(effect.getEffect());
            if (held == null || held.getAmplifier() != effect.getAmplifier() || held.getDuration() != effect.getDuration()) living.forceAddEffect(new MobEffectInstance(effect), null);
        }
        for (MobEffectInstance effect : List.copyOf(living.getActiveEffects()))
            if (!source.hasEffect(effect.getEffect())) living.removeEffect(effect.getEffect());
        for (EquipmentSlot slot : EquipmentSlot.values())
            if (!ItemStack.matches(living.getItemBySlot(slot), source.getItemBySlot(slot))) living.setItemSlot(slot, source.getItemBySlot(slot).copy());
    }

    /** Hands a serverbound message to the server's end of the connection. */
    public void send(Consumer<ServerGamePacketListenerImpl> packet) {
        if (server != null) packet.accept(server);
    }

    @Override
    public void handleOpenScreen(ClientboundOpenScreenPacket packet) {
        MenuScreens.create(packet.type(), minecraft, packet.containerId(), packet.title(), packet.extraData());
    }

    @Override
    public void handleContainerClose(ClientboundContainerClosePacket packet) {
        if (minecraft.player != null) minecraft.player.clientSideCloseContainer();
    }

    @Override
    public void handleContainerSetSlot(ClientboundContainerSetSlotPacket packet) {
        if (minecraft.player == null) return;
        if (packet.containerId() == -1) minecraft.player.containerMenu.setCarried(packet.stack());
        else if (packet.containerId() == minecraft.player.containerMenu.containerId && packet.slot() < minecraft.player.containerMenu.slots.size())
            minecraft.player.containerMenu.getSlot(packet.slot()).set(packet.stack());
    }

    @Override
    public void handleContainerSetData(ClientboundContainerSetDataPacket packet) {
        if (minecraft.player != null && packet.containerId() == minecraft.player.containerMenu.containerId) minecraft.player.containerMenu.setData(packet.id(), packet.value());
    }
}
