package com.github.prinevo.moreskills;

import com.mojang.authlib.GameProfile;
import dev.architectury.networking.NetworkManager;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/** Starts the program once per test run, as the example does: the mod on the client dist, one server, one operator. */
public final class TestGame {
    public static final MinecraftServer SERVER;
    public static final ServerLevel LEVEL;
    /** The stand-in chat server /raphael's client talks to; TensuraAiConfig reads its address once, so it is set here first. */
    public static final standin.chat.ChatCompletionsServer CHAT;

    static {
        try {
            // The game dir (config/ files such as the /msvfx overrides) goes to a temp dir, not the working directory.
            System.setProperty("fml.gameDir", Files.createTempDirectory("tms-game").toString());
            CHAT = new standin.chat.ChatCompletionsServer();
            // The stand-in wikis /raphael reads (the argLine maps their hosts here and names the trust store it fills); they
            // hold port 443, so the second copy of the program that MixinJobsTest starts through the launch stand-in uses the outer copy's.
            if (!(TestGame.class.getClassLoader() instanceof net.neoforged.fml.loading.TransformingLauncher)) new standin.wiki.WikiServer();
            System.setProperty("tensuramoreskills.raphael.chatUrl", CHAT.baseUrl());
            FMLEnvironment.dist = Dist.CLIENT;
            ModLoader.startup(ModLoader.load(TensuraMoreSkills.class, modClasses()));
            SERVER = new MinecraftServer();
            ServerLifecycleHooks.setCurrentServer(SERVER);
            LEVEL = new ServerLevel(SERVER, Level.OVERWORLD);
            NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(SERVER.getCommands().getDispatcher()));
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private TestGame() {
    }

    /** A new operator (permission level 2) in the level, at the origin. */
    public static ServerPlayer player(String name) {
        ServerPlayer player = new ServerPlayer(SERVER, LEVEL, new GameProfile(UUID.randomUUID(), name));
        player.setPermissionLevel(2);
        SERVER.getPlayerList().addPlayer(player);
        NetworkManager.setClientPlayer(player);
        return player;
    }

    /** Runs a command line as the player; returns what came back to the source, then what the player was told. */
    public static List<String> command(ServerPlayer player, String line) {
        int seen = player.messages.size();
        CommandSourceStack source = new CommandSourceStack(player, player.position(), LEVEL, player.getPermissionLevel(), player.getGameProfile().getName(), SERVER);
        List<String> out = new ArrayList<>();
        try {
            SERVER.getCommands().getDispatcher().execute(line, source);
        } catch (Exception e) {
            out.add(e.getMessage());
        }
        source.getMessages().forEach(m -> out.add(m.getString()));
        player.messages.subList(seen, player.messages.size()).forEach(m -> out.add(m.getString()));
        return out;
    }

    public static ManasSkill skill(String path) {
        return SkillAPI.getSkillRegistry().get(ResourceLocation.fromNamespaceAndPath(TensuraMoreSkills.MODID, path));
    }

    public static SkillStorage skills(ServerPlayer player) {
        return SkillAPI.getSkillsFrom(player);
    }

    public static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            SERVER.tickServer(() -> true);
        }
    }

    /** The mod's classes, as NeoForge finds them when it scans the mod file. */
    private static List<Class<?>> modClasses() throws Exception {
        Path root = Path.of(TensuraMoreSkills.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        List<Class<?>> classes = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(p -> p.toString().endsWith(".class")).toList()) {
                String name = root.relativize(file).toString().replace(File.separatorChar, '.');
                try {
                    classes.add(Class.forName(name.substring(0, name.length() - 6), false, TestGame.class.getClassLoader()));
                } catch (Throwable ignored) {
                    // a class that can't load on this side (NeoForge skips it too)
                }
            }
        }
        return classes;
    }
}
