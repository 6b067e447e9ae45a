// Stand-in for Minecraft's CommandSourceStack (net.minecraft.commands): who runs a command (entity/player, level,
// position, permission level, server) and the messages sent back to it. Every message sent through sendSuccess,
// sendFailure or sendSystemMessage is kept, in order, in getMessages(); failures also in getFailures(). Copies made
// with the with... methods share those lists.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

public class CommandSourceStack implements SharedSuggestionProvider {
    public static final SimpleCommandExceptionType ERROR_NOT_PLAYER = new SimpleCommandExceptionType(Component.translatable("permissions.requires.player"));
    public static final SimpleCommandExceptionType ERROR_NOT_ENTITY = new SimpleCommandExceptionType(Component.translatable("permissions.requires.entity"));

    private final Entity entity;
    private final Vec3 position;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final MinecraftServer server;
    private final boolean silent;
    private final List<Component> messages;
    private final List<Component> failures;

    public CommandSourceStack(Entity entity, Vec3 position, ServerLevel level, int permissionLevel, String textName, MinecraftServer server) {
        this(entity, position, level, permissionLevel, textName, server, false, Collections.synchronizedList(new ArrayList<>()),
                Collections.synchronizedList(new ArrayList<>()));
    }

    private CommandSourceStack(Entity entity, Vec3 position, ServerLevel level, int permissionLevel, String textName, MinecraftServer server,
                               boolean silent, List<Component> messages, List<Component> failures) {
        this.entity = entity; this.position = position; this.level = level; this.permissionLevel = permissionLevel;
        this.textName = textName; this.server = server; this.silent = silent; this.messages = messages; this.failures = failures;
    }

    public CommandSourceStack withEntity(Entity e) { return new CommandSourceStack(e, position, level, permissionLevel, textName, server, silent, messages, failures); }
    public CommandSourceStack withPosition(Vec3 p) { return new CommandSourceStack(entity, p, level, permissionLevel, textName, server, silent, messages, failures); }
    public CommandSourceStack withLevel(ServerLevel l) { return new CommandSourceStack(entity, position, l, permissionLevel, textName, server, silent, messages, failures); }
    public CommandSourceStack withPermission(int p) { return new CommandSourceStack(entity, position, level, p, textName, server, silent, messages, failures); }
    public CommandSourceStack withSuppressedOutput() { return new CommandSourceStack(entity, position, level, permissionLevel, textName, server, true, messages, failures); }

    public Entity getEntity() { return entity; }
    public Entity getEntityOrException() throws CommandSyntaxException {
        if (entity == null) throw ERROR_NOT_ENTITY.create();
        return entity;
    }
    public ServerPlayer getPlayer() { return entity instanceof ServerPlayer p ? p : null; }
    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer p) return p;
        throw ERROR_NOT_PLAYER.create();
    }
    public boolean isPlayer() { return entity instanceof ServerPlayer; }
    public ServerLevel getLevel() { return level; }
    public Vec3 getPosition() { return position; }
    public MinecraftServer getServer() { return server; }
    public String getTextName() { return textName; }
    /**
     * Built from textName, whereas Minecraft keeps a separate display name component given to its
     * constructor.
     */
    public Component getDisplayName() { return Component.literal(textName); }
    public int getPermissionLevel() { return permissionLevel; }
    public boolean hasPermission(int level) { return permissionLevel >= level; }

    /**
     * allowLogging is ignored here, unlike Minecraft, where true can also relay the message to
     * operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        if (!silent) messages.add(message.get());
    }
    /**
     * The message is stored as given; Minecraft sends it styled red.
     */
    public void sendFailure(Component message) {
        if (!silent) { messages.add(message); failures.add(message); }
    }
    /**
     * Dropped when silent, unlike Minecraft, which delivers system messages even from a source
     * with suppressed output.
     */
    public void sendSystemMessage(Component message) {
        if (!silent) messages.add(message);
    }

    /** Every message sent back to this source (and its copies), in order. */
    public List<Component> getMessages() { return messages; }
    /** The messages sent with sendFailure. */
    public List<Component> getFailures() { return failures; }
}
