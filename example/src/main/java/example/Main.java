package example;

import com.github.prinevo.moreskills.TensuraMoreSkills;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import dev.architectury.networking.NetworkManager;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import standin.chat.ChatCompletionsServer;
import standin.wiki.WikiServer;

/** Plays NeoForge's part for the mod: loads it on the client dist, fires its events, runs one server with one operator. */
public final class Main {
    public static void main(String[] args) throws Exception {
        try (ChatCompletionsServer chat = new ChatCompletionsServer(); WikiServer wiki = new WikiServer()) {
            System.setProperty("tensuramoreskills.raphael.chatUrl", chat.baseUrl());
            FMLEnvironment.dist = Dist.CLIENT;
            ModContainer mod = ModLoader.load(TensuraMoreSkills.class, modClasses());
            ModLoader.startup(mod);

            MinecraftServer server = new MinecraftServer();
            ServerLifecycleHooks.setCurrentServer(server);
            ServerLevel level = new ServerLevel(server, Level.OVERWORLD);
            NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
            ServerPlayer player = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "Dev"));
            player.setPermissionLevel(2);
            server.getPlayerList().addPlayer(player);
            NetworkManager.setClientPlayer(player);

            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
                run(server, level, player, line.trim());
            }
        }
    }

    private static void run(MinecraftServer server, ServerLevel level, ServerPlayer player, String line) {
        int seen = player.messages.size();
        String[] words = line.split("\\s+");
        try {
            if (line.startsWith("/")) {
                CommandSourceStack source = new CommandSourceStack(player, player.position(), level, player.getPermissionLevel(), player.getGameProfile().getName(), server);
                CommandDispatcher<CommandSourceStack> dispatcher = server.getCommands().getDispatcher();
                dispatcher.execute(line.substring(1), source);
                source.getMessages().forEach(m -> System.out.println(m.getString()));
            } else if (words[0].equals("tick")) {
                for (int i = 0, n = words.length > 1 ? Integer.parseInt(words[1]) : 1; i < n; i++) server.tickServer(() -> true);
            } else if (words[0].equals("learn") || words[0].equals("press") || words[0].equals("release")) {
                ManasSkill skill = SkillAPI.getSkillRegistry().get(ResourceLocation.parse(words[1]));
                int key = words.length > 2 ? Integer.parseInt(words[2]) : 0;
                if (skill == null) System.out.println("No skill " + words[1]);
                else if (words[0].equals("learn")) System.out.println("learned: " + SkillAPI.getSkillsFrom(player).learnSkill(skill));
                else if (words[0].equals("press")) System.out.println("pressed: " + SkillAPI.getSkillsFrom(player).handleSkillPress(skill, key, key));
                else SkillAPI.getSkillsFrom(player).handleSkillRelease(skill, key, key);
            } else if (!line.isEmpty()) {
                System.out.println("Lines: /<command>, tick N, learn <skill>, press <skill> [key], release <skill> [key], quit");
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        List<Component> told = player.messages.subList(seen, player.messages.size());
        told.forEach(m -> System.out.println("[to Dev] " + m.getString()));
    }

    /** The mod's classes, as NeoForge finds them when it scans the mod file. */
    private static List<Class<?>> modClasses() throws Exception {
        URI location = TensuraMoreSkills.class.getProtectionDomain().getCodeSource().getLocation().toURI();
        Path root = Path.of(location);
        if (Files.isRegularFile(root)) root = FileSystems.newFileSystem(root).getPath("/");
        Path base = root;
        try (Stream<Path> files = Files.walk(base)) {
            List<String> names = files.map(p -> base.relativize(p).toString())
                    .filter(n -> n.endsWith(".class") && !n.contains("-"))
                    .map(n -> n.substring(0, n.length() - 6).replace('/', '.')).toList();
            List<Class<?>> classes = new java.util.ArrayList<>();
            for (String name : names) {
                try {
                    classes.add(Class.forName(name, false, Main.class.getClassLoader()));
                } catch (Throwable ignored) {
                    // a class that can't load on this side (NeoForge skips it too)
                }
            }
            return classes;
        }
    }
}
