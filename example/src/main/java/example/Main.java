/*
 * Runs a text console over one in-process game: start loads the mod, builds a server and level,
 * registers commands, then adds Dev and logs the client in as him. main then feeds each stdin line
 * to run. run matches the first word to an action, performs it through server, client or mod APIs,
 * and catches any exception as an output line. It then appends the chat messages and the screen
 * change that the action caused. run depends on state that start creates: the Minecraft singleton,
 * whose player and screen it reads, and the server's player list, where it looks players up by
 * name. The private helpers build the one-line descriptions that several commands print.
 */
package example;

import com.github.prinevo.moreskills.TensuraMoreSkills;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import dev.architectury.networking.NetworkManager;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.menu.ReincarnationMenu;
import io.github.manasmods.tensura.race.RaceHelper;
import io.github.manasmods.tensura.race.template.DefaultRace;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ResultSlot;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.ClientCommandHandler;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import org.lwjgl.glfw.GLFW;
import standin.chat.ChatCompletionsServer;
import standin.wiki.WikiServer;

/** Plays NeoForge's part for the mod: loads it on the client dist, fires its events, runs one server with one operator. */
public final class Main {
    /**
     * Both local servers stay open for the whole session and are closed when the loop ends,
     * whether by quit or by the end of input.
     */
    public static void main(String[] args) throws Exception {
        try (ChatCompletionsServer chat = new ChatCompletionsServer(); WikiServer wiki = new WikiServer()) {
            ServerPlayer player = start(chat);
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            // Input is trimmed before the quit check, so a line of "  quit " also ends the loop;
            // end of stream (readLine returning null) ends it too.
            for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
                // Dev is looked up by name before every line, because the list can hold a
                // different object under that name, as after a respawn; if the name is missing,
                // the previous object is kept.
                ServerPlayer current = player.server.getPlayerList().getPlayerByName(player.getGameProfile().getName());
                if (current != null) player = current;
                run(player, line.trim()).forEach(System.out::println);
            }
        }
    }

    /** Loads the mod, starts the server with Dev and joins Dev's client to it; returns Dev. */
    static ServerPlayer start(ChatCompletionsServer chat) throws Exception {
        // The property holds the local chat server's base URL; it is set before anything of the
        // mod is loaded.
        System.setProperty("tensuramoreskills.raphael.chatUrl", chat.baseUrl());
        // Vanilla registries must be bootstrapped before the mod loads or any line looks up items,
        // blocks or entities.
        Bootstrap.bootStrap();
        // The dist is set before load, so loading sees the client side.
        FMLEnvironment.dist = Dist.CLIENT;
        // modClasses supplies the mod's classes from its own code location.
        ModContainer mod = ModLoader.load(TensuraMoreSkills.class, modClasses());
        ModLoader.startup(mod);

        MinecraftServer server = new MinecraftServer();
        ServerLifecycleHooks.setCurrentServer(server);
        ServerLevel level = new ServerLevel(server, Level.OVERWORLD);
        // Posted once the server and its dispatcher exist, so the mod's listeners register their
        // commands on the same dispatcher that run executes against.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "Dev"));
        // Level 2 is the vanilla operator level that lets Dev run commands that need permission.
        player.setPermissionLevel(2);
        server.getPlayerList().addPlayer(player);
        // Making Dev the client's player lets run compare UUIDs and decide which lines reach the
        // client-side handlers, screens and messages.
        NetworkManager.setClientPlayer(player);
        new ClientPacketListener(Minecraft.getInstance(), player.connection).handleLogin();
        server.tickServer(() -> true); // the server tick in which the game handles the login: Dev plays from game time 1
        return player;
    }

    /** Runs one console line; returns what it printed, then what Dev was told and the screen that opened or closed. */
    static List<String> run(ServerPlayer player, String line) {
        Minecraft mc = Minecraft.getInstance();
        // Message counts before the line; only messages added after them are appended at the end,
        // so earlier chat is never printed twice.
        int seen = player.messages.size(), seenClient = mc.player.messages.size();
        // True only for the player the client is logged in as; players used through "as" get no
        // client commands, client messages or screen report.
        boolean client = player.getUUID().equals(mc.player.getUUID());
        // The screen before the action, compared by identity at the end to report a screen that
        // opened, closed or was replaced.
        Screen screen = mc.screen;
        List<String> out = new ArrayList<>();
        // Splitting on runs of whitespace gives words; a missing word later throws
        // ArrayIndexOutOfBounds, which the catch turns into a line.
        String[] words = line.split("\\s+");
        ServerLevel level = player.serverLevel();
        try {
            if (line.startsWith("/")) {
                // For the client player, the client dispatcher gets the first try; if it does not
                // take the command, or the player is someone else, the server dispatcher runs it
                // with a source carrying that player's permission level.
                if (!client || !ClientCommandHandler.runCommand(line.substring(1))) {
                    CommandSourceStack source = new CommandSourceStack(player, player.position(), level, player.getPermissionLevel(), player.getGameProfile().getName(), player.server);
                    CommandDispatcher<CommandSourceStack> dispatcher = player.server.getCommands().getDispatcher();
                    dispatcher.execute(line.substring(1), source);
                    source.getMessages().forEach(m -> out.add(m.getString()));
                }
            } else if (words[0].equals("tick")) {
                // The count defaults to 1. Each tick runs in this order: the server tick, then
                // respawns for anyone who died in it, then the client tick, then a render whose
                // frame look reads later.
                for (int i = 0, n = words.length > 1 ? Integer.parseInt(words[1]) : 1; i < n; i++) {
                    player.server.tickServer(() -> true);
                    respawnTheDead(player.server, out);
                    mc.tick();
                    mc.gameRenderer.render(mc.getTimer(), true);
                }
            } else if (words[0].equals("learn") || words[0].equals("press") || words[0].equals("release") || words[0].equals("toggle")) {
                ManasSkill skill = SkillAPI.getSkillRegistry().get(ResourceLocation.parse(words[1]));
                // The optional key defaults to 0 and is passed as both arguments of press and
                // release; release adds no output line.
                int key = words.length > 2 ? Integer.parseInt(words[2]) : 0;
                if (skill == null) out.add("No skill " + words[1]);
                else if (words[0].equals("learn")) out.add("learned: " + SkillAPI.getSkillsFrom(player).learnSkill(skill));
                else if (words[0].equals("press")) out.add("pressed: " + SkillAPI.getSkillsFrom(player).handleSkillPress(skill, key, key));
                else if (words[0].equals("toggle")) out.add("toggled: " + SkillAPI.getSkillsFrom(player).handleSkillToggle(skill));
                else SkillAPI.getSkillsFrom(player).handleSkillRelease(skill, key, key);
            } else if (words[0].equals("energy")) {
                // Max and current magicule and aura are all set to the same amount, so "energy
                // 1000" leaves Dev at 1000/1000 of each.
                double amount = Double.parseDouble(words[1]);
                EnergyHelper.setMaxMagicule(player, amount);
                EnergyHelper.setMaxAura(player, amount);
                TensuraStorages.getExistenceFrom(player).setMagicule(amount);
                TensuraStorages.getExistenceFrom(player).setAura(amount);
            } else if (words[0].equals("spawn")) {
                // An unknown id gives an empty Optional, and create may also yield null; both
                // become the "No entity" line.
                Entity entity = EntityType.byString(words[1]).map(type -> type.create(level)).orElse(null);
                if (entity == null) out.add("No entity " + words[1]);
                else {
                    // The distance (default 3) is measured along the look vector from the feet
                    // position, not the eyes; facing +z at (0, 64, 0), "spawn minecraft:zombie"
                    // puts it at (0, 64, 3).
                    entity.moveTo(player.position().add(player.getLookAngle().scale(words.length > 2 ? Double.parseDouble(words[2]) : 3)));
                    level.addFreshEntity(entity);
                    out.add("spawned " + EntityType.getKey(entity.getType()) + " " + describe(entity));
                }
            } else if (words[0].equals("give")) {
                Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(words[1]));
                // Both cases are checked, since an unknown id can resolve to air instead of null.
                if (item == null || item == Items.AIR) out.add("No item " + words[1]);
                else player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
            } else if (words[0].equals("use")) {
                Entity target = lookedAt(player, player.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE));
                // An entity in interaction reach is tried first; if that does not consume the
                // action, the held item is used on its own.
                InteractionResult result = target != null ? player.interactOn(target, InteractionHand.MAIN_HAND) : InteractionResult.PASS;
                if (!result.consumesAction()) result = player.gameMode.useItem(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND);
                out.add("used: " + result);
            } else if (words[0].equals("place")) {
                Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(words[1]));
                // containsKey is checked as well, because get on an unknown id can return a
                // default block instead of null.
                if (block == null || !BuiltInRegistries.BLOCK.containsKey(ResourceLocation.parse(words[1]))) out.add("No block " + words[1]);
                else out.add("placed: " + level.setBlock(blockPos(words, 2), block.defaultBlockState(), 3));
            } else if (words[0].equals("click")) {
                BlockPos pos = blockPos(words, 1);
                // The click acts as if on the top face at the block's centre, with the held item.
                out.add("clicked: " + player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
                        new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)));
            } else if (words[0].equals("look")) {
                IExistence energy = TensuraStorages.getExistenceFrom(player);
                ItemStack held = player.getMainHandItem();
                out.add(String.format("%s in %s %s, magicule %.0f/%.0f, aura %.0f/%.0f, holding %s, menu %s, screen %s", player.getGameProfile().getName(), level.dimension().location(), describe(player),
                        energy.getMagicule(), EnergyHelper.getMaxMagicule(player), energy.getAura(), EnergyHelper.getMaxAura(player),
                        held.isEmpty() ? "nothing" : stack(held),
                        player.containerMenu.getClass().getSimpleName(), mc.screen == null ? "none" : mc.screen.getClass().getSimpleName() + " " + mc.screen.width + "x" + mc.screen.height));
                // Slots are listed only when a menu other than the player's own inventory is open;
                // empty slots are skipped.
                for (int i = 0; player.containerMenu != player.inventoryMenu && i < player.containerMenu.slots.size(); i++)
                    if (player.containerMenu.getSlot(i).hasItem()) out.add("  slot " + i + ": " + stack(player.containerMenu.getSlot(i).getItem()));
                if (!player.containerMenu.getCarried().isEmpty()) out.add("  carried: " + stack(player.containerMenu.getCarried()));
                // Screen texts are available only on the client player's last rendered frame, and
                // only while a screen is open.
                if (client && mc.screen != null && mc.gameRenderer.getLastFrame() != null) mc.gameRenderer.getLastFrame().screenTexts.forEach(text -> out.add("  " + text));
                // The block ray uses block interaction reach from the eyes, with outline shapes
                // and fluids ignored.
                Vec3 eye = player.getEyePosition(), reach = player.getLookAngle().scale(player.getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE));
                BlockHitResult aim = level.clip(new ClipContext(eye, eye.add(reach), ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
                BlockState state = level.getBlockState(aim.getBlockPos());
                // Block properties print only when the state has any, for example "looking at
                // minecraft:wheat {age=1} at (1, 65, 2)".
                if (aim.getType() == HitResult.Type.BLOCK) out.add("  looking at " + BuiltInRegistries.BLOCK.getKey(state.getBlock()) + (state.getValues().isEmpty() ? "" : " " + state.getValues())
                        + String.format(" at (%d, %d, %d)", aim.getBlockPos().getX(), aim.getBlockPos().getY(), aim.getBlockPos().getZ()));
                // The inflated box gathers candidates cheaply; the distance filter then trims them
                // to a 16-block sphere around the player.
                for (Entity entity : level.getEntities(player, player.getBoundingBox().inflate(16), e -> e.distanceTo(player) <= 16))
                    out.add("  " + EntityType.getKey(entity.getType()) + " " + describe(entity));
                // The frame line is always last; StartTest's frame() takes it with getLast.
                out.add(mc.gameRenderer.getLastFrame() == null ? "frame: none yet" : mc.gameRenderer.getLastFrame().toString());
            } else if (words[0].equals("buttons") || words[0].equals("button")) {
                // Buttons are the screen's children that are AbstractButtons, in children order;
                // "buttons" numbers them from 1, and "button n" picks index n-1.
                List<AbstractButton> buttons = mc.screen == null ? List.of() : mc.screen.children().stream()
                        .filter(w -> w instanceof AbstractButton).map(w -> (AbstractButton) w).toList();
                if (words[0].equals("buttons")) for (int i = 0; i < buttons.size(); i++)
                    out.add((i + 1) + ". " + buttons.get(i).getMessage().getString() + (buttons.get(i).isActive() ? "" : " (inactive)"));
                else {
                    AbstractButton button = buttons.get(Integer.parseInt(words[1]) - 1);
                    // Clicks the button's centre with the left mouse button (0), as a user would.
                    mc.screen.mouseClicked(button.getX() + button.getWidth() / 2.0, button.getY() + button.getHeight() / 2.0, 0);
                }
            } else if (words[0].equals("mouse") || words[0].equals("type") || words[0].equals("key")) {
                if (mc.screen == null) out.add("No screen open");
                else if (words[0].equals("mouse")) {
                    double x = Double.parseDouble(words[1]), y = Double.parseDouble(words[2]);
                    out.add("mouse: " + mc.screen.mouseClicked(x, y, 0));
                    // The release is sent only if the click left a screen open, since the click
                    // may have closed it.
                    if (mc.screen != null) mc.screen.mouseReleased(x, y, 0);
                } else if (words[0].equals("type")) line.substring(4).trim().chars().forEach(c -> mc.screen.charTyped((char) c, 0));
                else out.add("key: " + mc.screen.keyPressed(switch (words[1]) {
                    case "enter" -> GLFW.GLFW_KEY_ENTER;
                    case "backspace" -> GLFW.GLFW_KEY_BACKSPACE;
                    case "tab" -> GLFW.GLFW_KEY_TAB;
                    case "escape" -> GLFW.GLFW_KEY_ESCAPE;
                    default -> throw new IllegalArgumentException("No key " + words[1] + " (enter, backspace, tab, escape)");
                }, 0, 0));
            } else if (words[0].equals("slot")) {
                // Button 0 is a left click on the slot; a trailing "shift" makes it a quick move.
                player.connection.handleContainerClick(player.containerMenu.containerId, Integer.parseInt(words[1]), 0,
                        words.length > 2 && words[2].equals("shift") ? ClickType.QUICK_MOVE : ClickType.PICKUP);
            } else if (words[0].equals("move")) {
                // Yaw and pitch are applied only when both are given (six words); otherwise the
                // current rotation is kept.
                boolean turn = words.length > 5;
                player.connection.handleMovePlayer(new ServerboundMovePlayerPacket.PosRot(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                        turn ? Float.parseFloat(words[4]) : player.getYRot(), turn ? Float.parseFloat(words[5]) : player.getXRot(), player.onGround()));
                out.add("moved " + describe(player));
            } else if (words[0].equals("close")) {
                // An open screen closes itself through onClose; without one the container is
                // closed on the client player.
                if (mc.screen != null) mc.screen.onClose();
                else mc.player.closeContainer();
            } else if (words[0].equals("hurt")) {
                Entity mob = lookedAt(player, 16);
                // The looked-at entity within 16 blocks is preferred; otherwise the nearest living
                // entity other than the player within 16 blocks is chosen.
                if (!(mob instanceof LivingEntity living && living.isAlive())) mob = level.getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(16),
                        e -> e != player && e.isAlive() && e.distanceTo(player) <= 16).stream().min(Comparator.comparingDouble(e -> e.distanceTo(player))).orElse(null);
                if (mob == null) out.add("No living entity within 16 blocks");
                else {
                    // The player, not the mob, takes the damage, from a mob-attack source naming
                    // the mob as the attacker; a lethal amount is respawned right away.
                    boolean hurt = player.hurt(player.damageSources().mobAttack((LivingEntity) mob), Float.parseFloat(words[1]));
                    out.add(EntityType.getKey(mob.getType()) + " hits " + player.getGameProfile().getName() + ": hurt " + hurt + ", " + describe(player));
                    respawnTheDead(player.server, out);
                }
            } else if (words[0].equals("attack")) {
                Entity target = lookedAt(player, player.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE));
                if (target == null) out.add("Nothing to attack in reach");
                else {
                    player.attack(target);
                    out.add("attacked " + EntityType.getKey(target.getType()) + " " + describe(target));
                }
            } else if (words[0].equals("say")) {
                // The text after "say" goes through the server's chat handler, as if the client
                // had sent it.
                player.connection.handleChat(line.substring(3).trim());
            } else if (words[0].equals("sneak")) {
                player.setShiftKeyDown(!player.isShiftKeyDown());
                out.add("sneaking: " + player.isShiftKeyDown());
            } else if (words[0].equals("drop")) {
                out.add("dropped: " + player.drop(true));
            } else if (words[0].equals("break")) {
                out.add("broken: " + player.gameMode.destroyBlock(blockPos(words, 1)));
            } else if (words[0].equals("craft")) {
                TransientCraftingContainer grid = new TransientCraftingContainer(player.inventoryMenu, 3, 3);
                // Ingredient i fills grid slot i-2, row by row, so "craft minecraft:bread
                // minecraft:wheat minecraft:wheat minecraft:wheat" fills the top row.
                for (int i = 2; i < words.length; i++) {
                    Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(words[i]));
                    // Each ingredient takes one item from the first inventory slot that holds it;
                    // a missing one adds an error line.
                    int slot = IntStream.range(0, player.getInventory().items.size()).filter(n -> player.getInventory().items.get(n).is(item)).findFirst().orElse(-1);
                    if (slot < 0) out.add("No " + words[i] + " in " + player.getGameProfile().getName() + "'s inventory");
                    else grid.setItem(i - 2, player.getInventory().removeItem(slot, 1));
                }
                // The result comes from the first word after "craft"; an unknown id gives an air
                // stack.
                ItemStack result = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(words[1])));
                if (result.is(Items.AIR)) out.add("No item " + words[1]);
                // Any error line means no craft, and the ingredients already taken go back to the
                // inventory; out starts empty, so only this branch's lines count.
                if (!out.isEmpty()) grid.getItems().forEach(player.getInventory()::placeItemBackInInventory);
                else {
                    // onTake runs the crafting take hooks with this grid and the result stack, so
                    // anything that reacts to a crafted item can change the stack before it is
                    // printed and stored.
                    new ResultSlot(player, grid, new SimpleContainer(result), 0, 0, 0).onTake(player, result);
                    out.add("crafted: " + stack(result));
                    player.getInventory().placeItemBackInInventory(result);
                }
            } else if (words[0].equals("join")) {
                // The new player stands the given distance (default 3) along Dev's look, faces
                // Dev's eyes, and is added through the normal join path.
                ServerPlayer joined = new ServerPlayer(player.server, level, new GameProfile(UUID.randomUUID(), words[1]));
                joined.moveTo(player.position().add(player.getLookAngle().scale(words.length > 2 ? Double.parseDouble(words[2]) : 3)));
                joined.lookAt(EntityAnchorArgument.Anchor.EYES, player.getEyePosition());
                player.server.getPlayerList().placeNewPlayer(joined);
                out.add("joined " + words[1] + " " + describe(joined));
            } else if (words[0].equals("as")) {
                ServerPlayer other = player.server.getPlayerList().getPlayerByName(words[1]);
                if (other == null) out.add("No player " + words[1]);
                else out.addAll(run(other, words.length > 2 ? line.split("\\s+", 3)[2] : ""));
            } else if (words[0].equals("race")) {
                ManasRace race = RaceAPI.getRaceRegistry().get(ResourceLocation.parse(words[1]));
                if (race == null) out.add("No race " + words[1]);
                else ReincarnationMenu.setRace(player, race, true, true);
            } else if (words[0].equals("evolve")) {
                // The current race may be absent and is then passed on as null.
                ManasRaceInstance current = RaceAPI.getRaceFrom(player).getRace().orElse(null);
                DefaultRace next = RaceHelper.getDefaultEvolution(player);
                // The requirements print only when a default evolution exists; each progress
                // fraction shows as a percentage, so 0.25 prints as "25 %".
                if (next != null) {
                    next.getEvolutionRequirements(current, player).forEach((requirement, weight) -> out.add(String.format("%s: weight %.2f, progress %.0f %%",
                            requirement.getRequirementComponent(current, player).getString(), weight, requirement.getProgress(current, player) * 100)));
                    out.add(String.format("total %.2f %% toward %s", RaceHelper.getEvolutionProgress(player), next.getRegistryName()));
                }
                // The evolution is attempted whether or not the requirements print above, and its
                // boolean result is reported.
                out.add("evolved: " + RaceHelper.evolve(player));
            } else if (!line.isEmpty()) {
                out.add("Lines: /<command>, tick N, learn <skill>, press <skill> [key], release <skill> [key], toggle <skill>, energy <amount>, spawn <entity> [blocks ahead], "
                        + "give <item>, use, place <block> <x> <y> <z>, click <x> <y> <z>, look, buttons, button <n>, mouse <x> <y>, type <text>, key <name>, "
                        + "slot <n> [shift], close, move <x> <y> <z> [yaw pitch], hurt <amount>, attack, "
                        + "say <text>, sneak, drop, break <x> <y> <z>, craft <result item> <ingredient item>..., "
                        + "join <name> [blocks ahead], as <name> <line>, race <race>, evolve, quit");
            }
        } catch (Exception e) {
            // String.valueOf covers exceptions without a message, which print as "null".
            out.add(String.valueOf(e.getMessage()));
        }
        String to = "[to " + player.getGameProfile().getName() + "] ";
        // Messages are tagged with the recipient's name, for example "[to Dev] hello".
        player.messages.subList(seen, player.messages.size()).forEach(m -> out.add(to + m.getString()));
        // For a player other than the client's, the client's messages and screen are not reported.
        if (!client) return out;
        mc.player.messages.subList(seenClient, mc.player.messages.size()).forEach(m -> out.add(to + m.getString()));
        // Compared by identity, so a screen replaced by a new one of the same class is also
        // reported.
        if (mc.screen != screen) out.add("[screen] " + (mc.screen == null ? "closed" : mc.screen.getClass().getSimpleName() + " \"" + mc.screen.getTitle().getString() + "\""));
        return out;
    }

    /** The death screen's Respawn for each player who died: back at the respawn point with full health. */
    private static void respawnTheDead(MinecraftServer server, List<String> out) {
        // The copy is iterated because respawning changes the player list during the loop; each
        // player who is dead or dying is respawned at their respawn point.
        for (ServerPlayer dead : List.copyOf(server.getPlayerList().getPlayers())) if (dead.isDeadOrDying())
            out.add(dead.getGameProfile().getName() + " died; respawned " + describe(server.getPlayerList().respawn(dead, false, Entity.RemovalReason.KILLED)));
    }

    /** The entity on the player's line of sight within range, if any. */
    private static Entity lookedAt(ServerPlayer player, double range) {
        Vec3 eye = player.getEyePosition(), reach = player.getLookAngle().scale(range);
        // Candidates lie in the player's box stretched along the ray and grown by 1; the last
        // argument is the squared range, so a range of 3 allows hits within 9 squared blocks.
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(player, eye, eye.add(reach), player.getBoundingBox().expandTowards(reach).inflate(1),
                e -> !e.isSpectator() && e.isPickable(), range * range);
        return hit == null ? null : hit.getEntity();
    }

    private static BlockPos blockPos(String[] words, int from) {
        // Reads three integer words from the given index; fewer words or a non-number throw, and
        // run prints the exception.
        return new BlockPos(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]), Integer.parseInt(words[from + 2]));
    }

    /** A stack's count, item id and, if it has one, its custom name. */
    private static String stack(ItemStack stack) {
        // For example, "3 minecraft:wheat" becomes "3 minecraft:wheat \"Blessed Wheat\"" when a
        // custom name is set.
        return stack.getCount() + " " + BuiltInRegistries.ITEM.getKey(stack.getItem())
                + (stack.has(DataComponents.CUSTOM_NAME) ? " \"" + stack.getHoverName().getString() + "\"" : "");
    }

    /** An entity's position, health and effects (an item entity's stack). */
    private static String describe(Entity entity) {
        // Coordinates print to one decimal; an item entity adds its stack, another non-living
        // entity adds nothing, and a living one adds health and effects.
        String text = String.format("at (%.1f, %.1f, %.1f)", entity.getX(), entity.getY(), entity.getZ());
        if (entity instanceof ItemEntity item) return text + ", " + stack(item.getItem());
        if (!(entity instanceof LivingEntity living)) return text;
        // Effect levels print as amplifier + 1, so amplifier 0 shows as level 1, along with the
        // remaining ticks.
        return text + String.format(", health %.1f/%.1f", living.getHealth(), living.getMaxHealth())
                + (living.getActiveEffects().isEmpty() ? "" : ", effects " + living.getActiveEffects().stream()
                .map(e -> e.getEffect().getRegisteredName() + " " + (e.getAmplifier() + 1) + " (" + e.getDuration() + " ticks)").toList());
    }

    /** The mod's classes, as NeoForge finds them when it scans the mod file. */
    private static List<Class<?>> modClasses() throws Exception {
        // The code source is a directory in a build tree, or a jar file.
        URI location = TensuraMoreSkills.class.getProtectionDomain().getCodeSource().getLocation().toURI();
        Path root = Path.of(location);
        // A jar is opened as a file system, so both cases can be walked the same way from a root.
        if (Files.isRegularFile(root)) root = FileSystems.newFileSystem(root).getPath("/");
        Path base = root;
        try (Stream<Path> files = Files.walk(base)) {
            // Only .class paths without '-' are kept; ".class" (6 characters) is stripped and
            // slashes become dots, so "a/b/C.class" becomes "a.b.C".
            List<String> names = files.map(p -> base.relativize(p).toString())
                    .filter(n -> n.endsWith(".class") && !n.contains("-"))
                    .map(n -> n.substring(0, n.length() - 6).replace('/', '.')).toList();
            List<Class<?>> classes = new java.util.ArrayList<>();
            for (String name : names) {
                try {
                    // Classes are loaded without initialisation, so no static initialiser runs
                    // during the scan; any class that fails to load is left out.
                    classes.add(Class.forName(name, false, Main.class.getClassLoader()));
                } catch (Throwable ignored) {
                    // a class that can't load on this side (NeoForge skips it too)
                }
            }
            return classes;
        }
    }
}
