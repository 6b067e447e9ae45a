/*
 * Handles the /raphael chat command, which answers a player's question either at once from a local
 * answer table or by building wiki context and calling an external client on a background thread.
 * ask runs its checks in a fixed order: player source, question text, per-player cooldown, API
 * key, local answer, then a global cap on in-flight lookups. Two pieces of static state are shared
 * by all callers: a cooldown map keyed by player UUID and a counter of running background lookups.
 * The async result is handed back to the server thread, which trims it and sends it to the player
 * if they are still connected.
 */
package com.github.prinevo.moreskills.command;

import com.github.prinevo.moreskills.ai.TensuraAiClient;
import com.github.prinevo.moreskills.ai.TensuraAiConfig;
import com.github.prinevo.moreskills.ai.TensuraAiKnowledge;
import com.github.prinevo.moreskills.ai.TensuraWikiKnowledge;
import com.mojang.brigadier.arguments.StringArgumentType;

import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@EventBusSubscriber(modid = "tensuramoreskills")
public final class RaphaelCommand {

    /**
     * Holds, for each player UUID, the epoch millis at which that player may ask again; entries
     * are only overwritten in this class, never removed.
     */
    private static final Map<UUID, Long> COOLDOWNS = new ConcurrentHashMap<>();
    /**
     * Counts background lookups that have not yet finished; it is raised just before supplyAsync
     * and lowered first thing in whenComplete.
     */
    private static final AtomicInteger ACTIVE_REQUESTS = new AtomicInteger();

    private RaphaelCommand() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // The greedy argument takes the rest of the line, spaces included; a bare /raphael falls
        // through to the outer executes, which prints usage and returns 0.
        event.getDispatcher().register(
                Commands.literal("raphael")
                        .requires(source -> source.hasPermission(0))

                        .then(Commands.argument("question", StringArgumentType.greedyString())
                                .executes(ctx -> ask(
                                        ctx.getSource(),
                                        StringArgumentType.getString(ctx, "question")
                                )))

                        .executes(ctx -> {
                            ctx.getSource().sendFailure(Component.literal("Usage: /raphael <question>"));
                            return 0;
                        })
        );
    }

    /**
     * Returns 1 when an answer was sent or a lookup was started, and 0 for every rejection.
     */
    private static int ask(CommandSourceStack source, String question) {
        ServerPlayer player;

        try {
            // Throws for non-player sources such as the console or a command block, which are
            // turned away here.
            player = source.getPlayerOrException();
        } catch (Exception e) {
            source.sendFailure(Component.literal("Raphael can only be used by players."));
            return 0;
        }

        String cleanQuestion = question == null ? "" : question.trim();

        if (cleanQuestion.isEmpty()) {
            player.sendSystemMessage(Component.literal("Raphael: Ask a question first.").withStyle(ChatFormatting.RED));
            return 0;
        }

        // The 300-character limit is measured after trimming.
        if (cleanQuestion.length() > 300) {
            player.sendSystemMessage(Component.literal("Raphael: Your question is too long.").withStyle(ChatFormatting.RED));
            return 0;
        }

        long now = System.currentTimeMillis();
        long nextAllowed = COOLDOWNS.getOrDefault(player.getUUID(), 0L);

        if (now < nextAllowed) {
            // Rounds the wait up to whole seconds, e.g. 1,001 ms left gives (1001 + 999) / 1000 =
            // 2s, and never shows less than 1s.
            long remainingSeconds = Math.max(1L, (nextAllowed - now + 999L) / 1000L);

            player.sendSystemMessage(
                    Component.literal("Raphael: Thought circuit cooling down. Wait " + remainingSeconds + "s.")
                            .withStyle(ChatFormatting.YELLOW)
            );

            return 0;
        }

        // A key still holding the config template placeholder counts as missing.
        String resolvedKey = TensuraAiConfig.getResolvedApiKey();

        if (resolvedKey == null || resolvedKey.isBlank() || resolvedKey.contains("PUT_YOUR")) {
            player.sendSystemMessage(Component.literal("Raphael: API key is not configured.").withStyle(ChatFormatting.RED));
            return 0;
        }

        String localAnswer = TensuraAiKnowledge.getLocalAnswer(cleanQuestion);

        // A local answer is sent directly unless the question matches a wiki keyword; in that case
        // it is kept and used as the fallback on the async path.
        if (localAnswer != null && !shouldPreferWiki(cleanQuestion)) {
            // Local answers still start the 20-second cooldown.
            COOLDOWNS.put(player.getUUID(), now + 20_000L);

            player.sendSystemMessage(
                    Component.literal(localAnswer).withStyle(ChatFormatting.AQUA)
            );

            return 1;
        }

        // Local answers return before this point, so only external lookups count against the cap
        // of 3.
        if (ACTIVE_REQUESTS.get() >= 3) {
            player.sendSystemMessage(
                    Component.literal("Raphael: Too many thought circuits are active. Try again soon.")
                            .withStyle(ChatFormatting.YELLOW)
            );

            return 0;
        }

        // The cooldown is set only after the capacity check passes, so a player turned away for
        // capacity may retry at once.
        COOLDOWNS.put(player.getUUID(), now + 20_000L);

        ACTIVE_REQUESTS.incrementAndGet();

        player.sendSystemMessage(
                Component.literal("Raphael: Searching Tensura records...").withStyle(ChatFormatting.DARK_AQUA)
        );

        // supplyAsync with no executor runs on the common ForkJoinPool; the supplier catches every
        // Throwable itself, so whenComplete normally sees a null throwable and a string answer.
        CompletableFuture
                .supplyAsync(() -> {
                    try {
                        System.out.println("[RaphaelAI] Question: " + cleanQuestion);

                        String context = TensuraWikiKnowledge.buildContext(cleanQuestion);

                        if (context == null || context.isBlank()) {
                            System.out.println("[RaphaelAI] No wiki context found for question: " + cleanQuestion);

                            // Without wiki context the local answer is preferred over the generic
                            // no-records reply.
                            if (localAnswer != null) {
                                return localAnswer;
                            }

                            return "Raphael: I do not have enough Tensura records to answer that.";
                        }

                        System.out.println("[RaphaelAI] Calling external thought circuit. Context length: " + context.length());

                        String answer = TensuraAiClient.askGroq(cleanQuestion, context);

                        System.out.println("[RaphaelAI] External answer: " + preview(answer, 500));

                        if (answer == null || answer.isBlank()) {
                            return localAnswer != null ? localAnswer : "Raphael: No valid answer was returned.";
                        }

                        return answer;
                    } catch (Throwable t) {
                        System.out.println("[RaphaelAI] External thought circuit throwable for question: " + cleanQuestion);
                        t.printStackTrace();

                        if (localAnswer != null) {
                            return localAnswer;
                        }

                        // The exception message is shown to the player only when no local answer
                        // exists to fall back on.
                        String message = t.getMessage();

                        if (message == null || message.isBlank()) {
                            message = "no message";
                        }

                        return "Raphael: External thought circuit failed. "
                                + t.getClass().getSimpleName()
                                + ": "
                                + message;
                    }
                })
                .whenComplete((answer, throwable) -> {
                    // The counter is lowered before any early return, so a lookup frees its slot
                    // even if the server or the player is gone.
                    ACTIVE_REQUESTS.decrementAndGet();

                    if (player.getServer() == null) {
                        return;
                    }

                    // Queues the reply onto the server thread so the chat message is sent from
                    // there and not from the pool thread.
                    player.getServer().execute(() -> {
                        if (player.hasDisconnected()) {
                            return;
                        }

                        String finalAnswer = answer;

                        if (throwable != null) {
                            // Only the unwrapped class name reaches the player; the full trace
                            // goes to the log.
                            Throwable real = unwrapThrowable(throwable);

                            System.out.println("[RaphaelAI] Async throwable while answering: " + cleanQuestion);
                            real.printStackTrace();

                            finalAnswer = "Raphael: External thought circuit failed. "
                                    + real.getClass().getSimpleName();
                        }

                        if (finalAnswer == null || finalAnswer.isBlank()) {
                            finalAnswer = "Raphael: External thought circuit failed. Empty answer.";
                        }

                        // Answers are cut to 700 characters and then trimmed, so the sent text can
                        // be shorter than 700.
                        if (finalAnswer.length() > 700) {
                            finalAnswer = finalAnswer.substring(0, 700).trim();
                        }

                        player.sendSystemMessage(Component.literal(finalAnswer).withStyle(ChatFormatting.AQUA));
                    });
                });

        return 1;
    }

    /**
     * Peels CompletionException and ExecutionException layers while each has a cause, e.g.
     * CompletionException(ExecutionException(IOException)) yields the IOException; any other type
     * is returned unchanged.
     */
    private static Throwable unwrapThrowable(Throwable throwable) {
        Throwable real = throwable;

        while ((real instanceof CompletionException || real instanceof ExecutionException) && real.getCause() != null) {
            real = real.getCause();
        }

        return real;
    }

    /**
     * Plain lowercase substring matching, so words containing a keyword also match, e.g.
     * "inactive" contains "active" and "somewhere" contains "where".
     */
    private static boolean shouldPreferWiki(String question) {
        String q = question == null ? "" : question.toLowerCase();

        return q.contains("spatial motion")
                || q.contains("belphegor")
                || q.contains("mammon")
                || q.contains("lord of sloth")
                || q.contains("lord of greed")
                || q.contains("exact")
                || q.contains("cost")
                || q.contains("cooldown")
                || q.contains("passive")
                || q.contains("active")
                || q.contains("how much")
                || q.contains("what does")
                || q.contains("where")
                || q.contains("obtain")
                || q.contains("requirement");
    }

    /**
     * Looks up the tensuramoreskills:raphael skill on the player; any failure is logged with the
     * player's profile name and treated as not having the skill.
     */
    private static boolean hasRequiredSkill(ServerPlayer player) {
        try {
            ResourceLocation skillId = ResourceLocation.parse("tensuramoreskills:raphael");
            return SkillAPI.getSkillsFrom(player).getSkill(skillId).isPresent();
        } catch (Throwable t) {
            System.out.println("[RaphaelAI] Skill check failed for " + player.getGameProfile().getName());
            t.printStackTrace();
            return false;
        }
    }

    /**
     * Shortens text for single-line log output and prints "null" for a missing value.
     */
    private static String preview(String text, int maxLength) {
        if (text == null) {
            return "null";
        }

        // Line breaks are escaped first, so the length limit counts the escaped text, where each
        // newline takes two characters.
        String clean = text.replace("\n", "\\n").replace("\r", "\\r");

        if (clean.length() <= maxLength) {
            return clean;
        }

        // A negative maxLength is treated as 0, giving just "...".
        return clean.substring(0, Math.max(0, maxLength)) + "...";
    }
}
