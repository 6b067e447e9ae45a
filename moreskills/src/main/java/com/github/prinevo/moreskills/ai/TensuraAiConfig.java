package com.github.prinevo.moreskills.ai;

public final class TensuraAiConfig {
    // Secrets: add your new gsk_... key here (paste your key here).
    private static final String EMBEDDED_PRIVATE_GROQ_KEY = "PUT_YOUR_GROQ_KEY_HERE";

    public static final boolean ENABLED = true;

    public static final boolean REQUIRE_SKILL = false;

    // true = gather wiki context before calling Groq.
    public static final boolean USE_WIKI_CONTEXT = true;

    // Make sure this is a real Groq model name from your Groq console.
    public static final String MODEL = "llama-3.1-8b-instant";

    // Base address of the OpenAI-compatible chat server; runs and tests point it at this machine.
    public static final String CHAT_BASE_URL = System.getProperty("tensuramoreskills.raphael.chatUrl", "https://api.groq.com/openai/v1");

    // Change this to your real custom skill id if you have one.
    public static final String SKILL_ID = "tensuramoreskills:raphael";

    /**
     * Semicolon-separated domain whitelist used for finding searchable wiki pages.
     */
    public static final String WIKI_DOMAINS =
            "tensura.wiki.gg;trmysticism.wiki.gg;tensuranightmares.wiki.gg";

    /**
     * Limits below are in the units their names state: seconds, characters, requests, results and
     * pages.
     */
    public static final int COOLDOWN_SECONDS = 20;
    public static final int MAX_QUESTION_LENGTH = 300;
    public static final int MAX_ANSWER_LENGTH = 700;
    public static final int MAX_ACTIVE_REQUESTS = 3;

    // Wiki cache/fetch controls.
    public static final int WIKI_CACHE_MINUTES = 1440; // 24 hours
    public static final int MAX_WIKI_CONTEXT_LENGTH = 2400;
    public static final int WIKI_FETCH_TIMEOUT_SECONDS = 15;
    public static final int WIKI_SEARCH_RESULTS_PER_DOMAIN = 3;
    public static final int WIKI_MAX_PAGES_PER_QUESTION = 5;

    private TensuraAiConfig() {
    }

    /**
     * Returns the embedded key trimmed only when it is non-blank and no longer holds the
     * "PUT_YOUR" template text; otherwise a fixed fallback string comes back, so callers never get
     * null.
     */
    public static String getResolvedApiKey() {
        if (EMBEDDED_PRIVATE_GROQ_KEY != null
                && !EMBEDDED_PRIVATE_GROQ_KEY.isBlank()
                && !EMBEDDED_PRIVATE_GROQ_KEY.contains("PUT_YOUR")) {
            return EMBEDDED_PRIVATE_GROQ_KEY.trim();
        }
        return "YOUR_GROQ_API_KEY";
    }
}
