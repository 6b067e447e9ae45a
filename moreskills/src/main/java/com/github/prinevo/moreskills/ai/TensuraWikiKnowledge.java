/*
 * Builds a plain-text reference block of at most 2400 characters from wiki pages that relate to a
 * free-form question. buildContext first fetches hand-picked pages for keywords it recognizes. It
 * then searches each listed wiki host through three search endpoints plus guessed titles, and
 * fetches each hit's text through a chain of four fallbacks. Pages are scored by keyword overlap,
 * and excerpts from the best pages are concatenated. Search hits and page texts are kept for a day
 * in two static concurrent maps shared by all callers. Network and parse failures are caught and
 * turned into empty results, most of them with a log line, so a failing host only shrinks the
 * output.
 */
package com.github.prinevo.moreskills.ai;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds only static members behind a private constructor, so all state lives in the two cache maps
 * below.
 */
public final class TensuraWikiKnowledge {
    /**
     * One client is shared by every request. NORMAL redirects are followed except from HTTPS to
     * HTTP, so a page that the wiki redirects still loads.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /**
     * Page text keyed by "host|title" together with its fetch time. Only non-empty cleaned texts
     * are stored, and an entry is served for 24 hours.
     */
    private static final Map<String, CachedPage> PAGE_CACHE = new ConcurrentHashMap<>();
    /**
     * Search hit lists keyed by "host|normalized question". Unlike page texts, empty lists are
     * stored too, so a question that found nothing is not searched again on that host for 24
     * hours.
     */
    private static final Map<String, CachedSearch> SEARCH_CACHE = new ConcurrentHashMap<>();

    private TensuraWikiKnowledge() {
    }

    /**
     * Returns an empty string for a null or blank question. Otherwise it returns excerpts in
     * descending score order, each as a Source line, a Title line and text.
     */
    public static String buildContext(String question) {
        String cleanQuestion = question == null ? "" : question.trim();
        if (cleanQuestion.isBlank()) {
            return "";
        }

        List<ScoredPage> scoredPages = new ArrayList<>();
        // Holds page URLs across forced pages and all hosts, so one URL is fetched and scored at
        // most once per call; its size also caps how many pages are tried.
        Set<String> visited = new LinkedHashSet<>();

        // Several forced references can share one URL, as the three sloth titles do. Only the
        // first title for a URL is fetched, because the visited check below skips the rest.
        List<WikiPageRef> forced = forcedPages(cleanQuestion);
        for (WikiPageRef page : forced) {
            if (!visited.add(page.url())) {
                continue;
            }

            String text = getPageTextByTitle(page.domain(), page.title(), page.url());
            if (text.isBlank()) {
                continue;
            }

            // The 250 bonus keeps forced pages ahead of search hits; for example, a forced page
            // scoring 65 on its own ranks at 315. Forced pages are kept even at a raw score of 0.
            int pageScore = score(cleanQuestion, page.title() + " " + page.url() + " " + text) + 250;
            scoredPages.add(new ScoredPage(page.url(), page.title(), text, pageScore));
        }

        // Each entry passes through cleanDomain, which turns hosts without the accepted suffix
        // into blanks that are skipped.
        for (String domain : splitList("tensura.wiki.gg;trmysticism.wiki.gg;tensuranightmares.wiki.gg")) {
            String cleanDomain = cleanDomain(domain);
            if (cleanDomain.isBlank()) {
                continue;
            }

            List<WikiPageRef> results = searchDomain(cleanDomain, cleanQuestion);

            for (WikiPageRef result : results) {
                // The cap counts forced URLs too: with 2 forced pages, at most 19 URLs are visited
                // in total. Once the cap is reached, each later host's loop breaks at its first
                // hit, though that host's search requests still run.
                if (visited.size() >= Math.max(1, 5 + forced.size() + 12)) {
                    break;
                }

                if (!visited.add(result.url())) {
                    continue;
                }

                String text = getPageTextByTitle(result.domain(), result.title(), result.url());
                if (text.isBlank()) {
                    continue;
                }

                int pageScore = score(cleanQuestion, result.title() + " " + result.url() + " " + text);
                // Search hits, unlike forced pages, need a positive score. A page sharing no
                // 4-letter question word and no bonus keyword is dropped.
                if (pageScore <= 0) {
                    continue;
                }

                scoredPages.add(new ScoredPage(result.url(), result.title(), text, pageScore));
            }
        }

        // List.sort is stable, so pages with equal scores keep their insertion order: forced pages
        // first, then hosts in list order.
        scoredPages.sort(Comparator.comparingInt(ScoredPage::score).reversed());

        StringBuilder builder = new StringBuilder();

        for (ScoredPage page : scoredPages) {
            // Once 2400 characters are used, the loop stops, and the remaining lower-scored pages
            // are not added.
            if (builder.length() >= 2400) {
                break;
            }

            // Each page is first cut to a 2800-character window around the first question word it
            // contains, then clipped below to fit whatever is left of the 2400 budget.
            String usefulText = trimToUseful(page.text(), cleanQuestion, 2800);

            String part = "\nSource: " + page.url()
                    + "\nTitle: " + page.title()
                    + "\n" + usefulText
                    + "\n";

            // Example: with 2000 characters already built and a 900-character part, remaining is
            // 400, so only the part's first 400 characters are kept and the last source may end
            // mid-word.
            if (builder.length() + part.length() > 2400) {
                int remaining = Math.max(0, 2400 - builder.length());
                part = part.substring(0, Math.min(part.length(), remaining));
            }

            builder.append(part);
        }

        // Trimming removes the leading newline of the first part, so a non-empty result begins
        // with "Source:".
        String result = builder.toString().trim();
        System.out.println("[RaphaelAI] Wiki context length: " + result.length() + " for question: " + cleanQuestion);
        return result;
    }

    /**
     * Maps keywords in the normalized question to fixed page references, in a fixed order. Several
     * keywords can match, so the list may hold pages from more than one host. Matching is by
     * substring, so "sloth" alone triggers the same pages as the full name.
     */
    private static List<WikiPageRef> forcedPages(String question) {
        String q = normalize(question);
        List<WikiPageRef> pages = new ArrayList<>();

        if (q.contains("spatial motion") || q.contains("spacial motion")) {
            pages.add(new WikiPageRef("tensura.wiki.gg", "Spatial Motion", "https://tensura.wiki.gg/wiki/Spatial_Motion"));
        }

        if (q.contains("belphegor") || q.contains("lord of sloth") || q.contains("sloth")) {
            pages.add(new WikiPageRef("trmysticism.wiki.gg", "Belphegor", "https://trmysticism.wiki.gg/wiki/Belphegor"));
            pages.add(new WikiPageRef("trmysticism.wiki.gg", "Belphegor, Lord Of Sloth", "https://trmysticism.wiki.gg/wiki/Belphegor"));
            pages.add(new WikiPageRef("trmysticism.wiki.gg", "Belphegor, Lord of Sloth", "https://trmysticism.wiki.gg/wiki/Belphegor"));
        }

        if (q.contains("mammon") || q.contains("lord of greed") || q.contains("greed")) {
            pages.add(new WikiPageRef("tensuranightmares.wiki.gg", "Mammon, Lord Of Greed", "https://tensuranightmares.wiki.gg/wiki/Mammon%2C_Lord_Of_Greed"));
            pages.add(new WikiPageRef("tensuranightmares.wiki.gg", "Mammon, Lord of Greed", "https://tensuranightmares.wiki.gg/wiki/Mammon%2C_Lord_Of_Greed"));
            pages.add(new WikiPageRef("tensuranightmares.wiki.gg", "Mammon", "https://tensuranightmares.wiki.gg/wiki/Mammon"));
        }

        if (q.contains("predator")) {
            pages.add(new WikiPageRef("tensura.wiki.gg", "Predator", "https://tensura.wiki.gg/wiki/Predator"));
        }

        if (q.contains("gluttony")) {
            pages.add(new WikiPageRef("tensura.wiki.gg", "Gluttony", "https://tensura.wiki.gg/wiki/Gluttony"));
        }

        if (q.contains("beelzebub")) {
            pages.add(new WikiPageRef("tensura.wiki.gg", "Beelzebub", "https://tensura.wiki.gg/wiki/Beelzebub"));
        }

        if (q.contains("usurper")) {
            pages.add(new WikiPageRef("tensura.wiki.gg", "Usurper", "https://tensura.wiki.gg/wiki/Usurper"));
        }

        if (q.contains("great sage")) {
            pages.add(new WikiPageRef("tensura.wiki.gg", "Great Sage", "https://tensura.wiki.gg/wiki/Great_Sage"));
        }

        if (q.contains("raphael")) {
            pages.add(new WikiPageRef("tensura.wiki.gg", "Raphael", "https://tensura.wiki.gg/wiki/Raphael"));
            pages.add(new WikiPageRef("tensura.wiki.gg", "Raphael, Lord of Wisdom", "https://tensura.wiki.gg/wiki/Raphael"));
        }

        return pages;
    }

    private static List<WikiPageRef> searchDomain(String domain, String question) {
        // The question is normalized for the key, so questions differing only in case or
        // punctuation share one cached result.
        String cacheKey = domain + "|" + normalize(question);
        long now = System.currentTimeMillis();

        CachedSearch cached = SEARCH_CACHE.get(cacheKey);
        // 86400000 ms is 24 hours; an older entry is searched again and overwritten.
        if (cached != null && now - cached.time() < 86400000L) {
            return cached.pages();
        }

        // Records equal in host, title and URL collapse here while the order of first appearance
        // is kept, so search API hits are tried before OpenSearch, HTML search and guessed titles.
        LinkedHashSet<WikiPageRef> pages = new LinkedHashSet<>();
        // For example, "What is Spatial Motion cost?" normalizes to "what is spatial motion cost"
        // and strips to "spatial motion".
        String stripped = stripQuestionWords(normalize(question));

        pages.addAll(searchApi(domain, question));
        pages.addAll(searchApi(domain, stripped));
        pages.addAll(searchOpenSearch(domain, question));
        pages.addAll(searchOpenSearch(domain, stripped));
        pages.addAll(searchSpecial(domain, question));
        pages.addAll(searchSpecial(domain, stripped));
        // Guessed titles come last, after every real search hit, so buildContext reaches them only
        // if the visit cap allows.
        pages.addAll(fallbackPages(domain, question));

        List<WikiPageRef> result = new ArrayList<>(pages);
        // The list is cached even when empty.
        SEARCH_CACHE.put(cacheKey, new CachedSearch(result, now));
        return result;
    }

    /**
     * Queries the wiki's api.php full-text search for up to 9 hits, and turns each "title" found
     * in the reply into a page reference. A blank question, a non-2xx status or any exception
     * yields an empty list.
     */
    private static List<WikiPageRef> searchApi(String domain, String question) {
        List<WikiPageRef> pages = new ArrayList<>();
        if (question == null || question.isBlank()) {
            return pages;
        }

        try {
            String encoded = URLEncoder.encode(question, StandardCharsets.UTF_8);
            String url = "https://" + domain + "/api.php?action=query&list=search&srsearch=" + encoded + "&srlimit=" + Math.max(1, 9) + "&format=json";

            HttpResponse<String> response = send(url, "application/json,text/plain,*/*");
            System.out.println("[RaphaelAI] Search API " + domain + " status: " + response.statusCode() + " query: " + question);

            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                return pages;
            }

            pages.addAll(extractSearchResults(domain, response.body()));
        } catch (Throwable t) {
            System.out.println("[RaphaelAI] Search API failed for " + domain + ": " + t.getClass().getSimpleName());
        }

        return pages;
    }

    /**
     * Asks the title-suggestion endpoint for up to 9 main-namespace titles. The empty-list rules
     * are the same as in searchApi.
     */
    private static List<WikiPageRef> searchOpenSearch(String domain, String question) {
        List<WikiPageRef> pages = new ArrayList<>();
        if (question == null || question.isBlank()) {
            return pages;
        }

        try {
            String encoded = URLEncoder.encode(question, StandardCharsets.UTF_8);
            String url = "https://" + domain + "/api.php?action=opensearch&search=" + encoded + "&limit=" + Math.max(1, 9) + "&namespace=0&format=json";

            HttpResponse<String> response = send(url, "application/json,text/plain,*/*");
            System.out.println("[RaphaelAI] OpenSearch " + domain + " status: " + response.statusCode() + " query: " + question);

            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                return pages;
            }

            pages.addAll(extractOpenSearchResults(domain, response.body()));
        } catch (Throwable t) {
            System.out.println("[RaphaelAI] OpenSearch failed for " + domain + ": " + t.getClass().getSimpleName());
        }

        return pages;
    }

    /**
     * Loads the wiki's HTML search page and scrapes article links from it, a source that does not
     * depend on the JSON endpoints.
     */
    private static List<WikiPageRef> searchSpecial(String domain, String question) {
        List<WikiPageRef> pages = new ArrayList<>();
        if (question == null || question.isBlank()) {
            return pages;
        }

        try {
            String encoded = URLEncoder.encode(question, StandardCharsets.UTF_8);
            String url = "https://" + domain + "/wiki/Special:Search?search=" + encoded;

            HttpResponse<String> response = send(url, "text/html,application/xhtml+xml,text/plain,*/*");
            System.out.println("[RaphaelAI] Special search " + domain + " status: " + response.statusCode() + " query: " + question);

            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                return pages;
            }

            pages.addAll(extractSpecialSearchResults(domain, response.body()));
        } catch (Throwable t) {
            System.out.println("[RaphaelAI] Special search failed for " + domain + ": " + t.getClass().getSimpleName());
        }

        return pages;
    }

    /**
     * Scans the JSON text with a regex instead of a parser. Every "title" string value anywhere in
     * the reply becomes a hit, up to 11 in total.
     */
    private static List<WikiPageRef> extractSearchResults(String domain, String json) {
        List<WikiPageRef> pages = new ArrayList<>();
        if (json == null || json.isBlank()) {
            return pages;
        }

        try {
            // The capture group accepts any backslash escape, so a title containing \" is read
            // whole before unescapeJson decodes it.
            Pattern p = Pattern.compile("\"title\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"");
            Matcher m = p.matcher(json);

            while (m.find() && pages.size() < Math.max(1, 11)) {
                String title = unescapeJson(m.group(1)).trim();
                if (title.isBlank()) {
                    continue;
                }

                // The URL path comes from encodeTitle, so it uses the same underscore and
                // percent-encoded form as the hand-written forced URLs.
                pages.add(new WikiPageRef(domain, title, "https://" + domain + "/wiki/" + encodeTitle(title)));
            }
        } catch (Throwable t) {
            System.out.println("[RaphaelAI] Failed to extract search results: " + t.getClass().getSimpleName());
        }

        return pages;
    }

    private static List<WikiPageRef> extractOpenSearchResults(String domain, String json) {
        List<WikiPageRef> pages = new ArrayList<>();
        if (json == null || json.isBlank()) {
            return pages;
        }

        try {
            // The reply is an array holding the echoed query, then lists of titles, descriptions
            // and URLs. This regex flattens all of its strings into one list.
            Pattern p = Pattern.compile("\"((?:\\\\.|[^\"\\\\])*)\"");
            Matcher m = p.matcher(json);
            List<String> strings = new ArrayList<>();

            while (m.find()) {
                strings.add(unescapeJson(m.group(1)));
            }

            // Index 0 is the echoed query and is skipped. URL strings and strings over 120
            // characters are dropped so that mainly titles remain, up to 11.
            for (int i = 1; i < strings.size() && pages.size() < Math.max(1, 11); i++) {
                String title = strings.get(i).trim();
                if (title.isBlank()
                        || title.startsWith("http://")
                        || title.startsWith("https://")
                        || title.length() > 120) {
                    continue;
                }

                pages.add(new WikiPageRef(domain, title, "https://" + domain + "/wiki/" + encodeTitle(title)));
            }
        } catch (Throwable t) {
            System.out.println("[RaphaelAI] Failed to extract OpenSearch results: " + t.getClass().getSimpleName());
        }

        return pages;
    }

    private static List<WikiPageRef> extractSpecialSearchResults(String domain, String html) {
        List<WikiPageRef> pages = new ArrayList<>();
        if (html == null || html.isBlank()) {
            return pages;
        }

        try {
            // The character class stops at '#' and ':', so anchored links and namespaced links
            // such as Special: pages do not match.
            Pattern p = Pattern.compile("href=\"/wiki/([^\"#:]+)\"");
            Matcher m = p.matcher(html);

            Set<String> seen = new LinkedHashSet<>();

            while (m.find() && pages.size() < Math.max(1, 11)) {
                String encodedTitle = m.group(1);

                // These are substring tests on the encoded title, so any article whose title
                // contains one of these words anywhere is skipped as well.
                if (encodedTitle.contains("Special")
                        || encodedTitle.contains("File")
                        || encodedTitle.contains("Category")
                        || encodedTitle.contains("Template")
                        || encodedTitle.contains("Help")
                        || encodedTitle.contains("User")
                        || encodedTitle.contains("Talk")) {
                    continue;
                }

                String title = decodeUrlTitle(encodedTitle);
                if (title.isBlank() || title.length() > 120) {
                    continue;
                }

                // An article can appear in several links on the page; seen keeps only its first
                // occurrence.
                if (!seen.add(title)) {
                    continue;
                }

                // The URL reuses the href's encoded form, while the decoded title is what the
                // page-text APIs receive.
                pages.add(new WikiPageRef(domain, title, "https://" + domain + "/wiki/" + encodedTitle));
            }
        } catch (Throwable t) {
            System.out.println("[RaphaelAI] Failed to extract special search results: " + t.getClass().getSimpleName());
        }

        return pages;
    }

    /**
     * Turns guessed titles into page references without checking that they exist, keeping the
     * first 27. A guess that matches no page only yields an empty fetch later.
     */
    private static List<WikiPageRef> fallbackPages(String domain, String question) {
        List<WikiPageRef> pages = new ArrayList<>();
        LinkedHashSet<String> titles = candidateTitles(question);

        for (String title : titles) {
            if (pages.size() >= Math.max(1, 27)) {
                break;
            }

            if (title.isBlank()) {
                continue;
            }

            pages.add(new WikiPageRef(domain, title, "https://" + domain + "/wiki/" + encodeTitle(title)));
        }

        return pages;
    }

    /**
     * Builds an ordered set of guessed titles. Known aliases come first, then the stripped
     * question, each single word of 3 or more characters, and runs of 2 to 8 consecutive words,
     * each expanded by addTitleVariants. The later passes add punctuation, case and affix
     * variants, and the set is cut to its first 90 entries.
     */
    private static LinkedHashSet<String> candidateTitles(String question) {
        String q = normalize(question);
        LinkedHashSet<String> titles = new LinkedHashSet<>();

        addKnownAliases(titles, q);

        String stripped = stripQuestionWords(q);
        String compact = stripped.replaceAll("\\s+", " ").trim();

        if (!compact.isBlank()) {
            addTitleVariants(titles, compact);
        }

        String[] words = compact.isBlank() ? new String[0] : compact.split("\\s+");

        for (String word : words) {
            String clean = cleanTitleToken(word);
            if (clean.length() >= 3) {
                addTitleVariants(titles, clean);
            }
        }

        // Among runs, the longest come first, so for "belphegor lord of sloth" the 4-word phrase
        // is added before the two 3-word and three 2-word ones, keeping it ahead in the trimming
        // order.
        for (int size = Math.min(8, words.length); size >= 2; size--) {
            for (int i = 0; i <= words.length - size; i++) {
                StringBuilder builder = new StringBuilder();

                for (int j = 0; j < size; j++) {
                    String clean = cleanTitleToken(words[i + j]);

                    // Tokens that clean to nothing are skipped, so a run can yield a shorter
                    // phrase, which the 4-character minimum then filters.
                    if (clean.isBlank()) {
                        continue;
                    }

                    if (!builder.isEmpty()) {
                        builder.append(" ");
                    }

                    builder.append(clean);
                }

                String phrase = builder.toString().trim();

                if (phrase.length() >= 4) {
                    addTitleVariants(titles, phrase);
                }
            }
        }

        // Each pass below iterates over a copy of the set, so it sees earlier passes' output but
        // not its own additions. The set can grow several-fold before trimTitleSet cuts it to the
        // first 90 entries.
        addLordVariants(titles);
        addCommaVariants(titles);
        addColonVariants(titles);
        addApostropheVariants(titles);
        addNoPunctuationVariants(titles);
        addOfCaseVariants(titles);
        addUnderscoreVariants(titles);
        addCommonSkillSuffixVariants(titles);
        addCommonSkillPrefixVariants(titles);
        addCondensedVariants(titles);
        trimTitleSet(titles, 90);

        return titles;
    }

    /**
     * Adds fixed titles for recognized keywords in the normalized question. They are inserted
     * before all generated guesses, so trimming drops them last. The checks are plain substring
     * tests on the question, so a keyword also matches inside a longer word.
     */
    private static void addKnownAliases(LinkedHashSet<String> titles, String q) {
        if (q.contains("spatial motion") || q.contains("spacial motion")) {
            titles.add("Spatial Motion");
            titles.add("Spacial Motion");
        }

        if (q.contains("spatial")) {
            titles.add("Spatial Motion");
            titles.add("Spatial Domination");
            titles.add("Spatial Manipulation");
        }

        if (q.contains("usurper")) {
            titles.add("Usurper");
            titles.add("Usurper Skill");
        }

        if (q.contains("predator")) {
            titles.add("Predator");
            titles.add("Predation");
        }

        if (q.contains("great sage")) {
            titles.add("Great Sage");
        }

        if (q.contains("wise one")) {
            titles.add("Wise One");
        }

        if (q.contains("raphael")) {
            titles.add("Raphael");
            titles.add("Raphael, Lord Of Wisdom");
            titles.add("Raphael, Lord of Wisdom");
        }

        if (q.contains("ciel")) {
            titles.add("Ciel");
        }

        if (q.contains("beelzebub")) {
            titles.add("Beelzebub");
            titles.add("Beelzebub, Lord Of Gluttony");
            titles.add("Beelzebub, Lord of Gluttony");
        }

        if (q.contains("gluttony")) {
            titles.add("Gluttony");
            titles.add("Gluttony, Lord Of Gluttony");
            titles.add("Beelzebub");
        }

        if (q.contains("belphegor") || q.contains("lord of sloth") || q.contains("sloth")) {
            titles.add("Belphegor");
            titles.add("Belphegor, Lord Of Sloth");
            titles.add("Belphegor, Lord of Sloth");
            titles.add("Belphegor Lord Of Sloth");
            titles.add("Belphegor Lord of Sloth");
            titles.add("Sloth");
        }

        if (q.contains("mammon") || q.contains("lord of greed") || q.contains("greed")) {
            titles.add("Mammon, Lord Of Greed");
            titles.add("Mammon, Lord of Greed");
            titles.add("Mammon Lord Of Greed");
            titles.add("Mammon Lord of Greed");
            titles.add("Mammon");
            titles.add("Greed");
        }

        if (q.contains("lucifer") || q.contains("pride")) {
            titles.add("Lucifer");
            titles.add("Lucifer, Lord Of Pride");
            titles.add("Lucifer, Lord of Pride");
            titles.add("Pride");
        }

        if (q.contains("satanael") || q.contains("wrath")) {
            titles.add("Satanael");
            titles.add("Satanael, Lord Of Wrath");
            titles.add("Satanael, Lord of Wrath");
            titles.add("Wrath");
        }

        if (q.contains("asmodeus") || q.contains("lust")) {
            titles.add("Asmodeus");
            titles.add("Asmodeus, Lord Of Lust");
            titles.add("Asmodeus, Lord of Lust");
            titles.add("Lust");
        }

        if (q.contains("leviathan") || q.contains("envy")) {
            titles.add("Leviathan");
            titles.add("Leviathan, Lord Of Envy");
            titles.add("Leviathan, Lord of Envy");
            titles.add("Envy");
        }

        if (q.contains("metatron")) {
            titles.add("Metatron");
            titles.add("Metatron, Lord Of Purity");
            titles.add("Metatron, Lord of Purity");
        }

        if (q.contains("uriel")) {
            titles.add("Uriel");
            titles.add("Uriel, Lord Of Vows");
            titles.add("Uriel, Lord of Vows");
        }

        if (q.contains("michael")) {
            titles.add("Michael");
            titles.add("Michael, Lord Of Justice");
            titles.add("Michael, Lord of Justice");
        }

        if (q.contains("azathoth")) {
            titles.add("Azathoth");
            titles.add("Azathoth, God Of Void");
            titles.add("Azathoth, God of Void");
        }

        if (q.contains("shub")) {
            titles.add("Shub-Niggurath");
            titles.add("Shub Niggurath");
        }

        if (q.contains("yog")) {
            titles.add("Yog-Sothoth");
            titles.add("Yog Sothoth");
        }

        if (q.contains("harvest festival")) {
            titles.add("Harvest Festival");
        }

        if (q.contains("demon lord seed")) {
            titles.add("Demon Lord Seed");
        }

        if (q.contains("true demon lord")) {
            titles.add("True Demon Lord");
        }

        if (q.contains("hero egg")) {
            titles.add("Hero's Egg");
            titles.add("Heros Egg");
            titles.add("Hero Egg");
        }

        if (q.contains("spiritual health")) {
            titles.add("Spiritual Health");
        }

        if (q.contains("magicule")) {
            titles.add("Magicule");
            titles.add("Magicules");
        }

        if (q.contains("aura")) {
            titles.add("Aura");
        }

        if (q.contains("ep") || q.contains("existence point")) {
            titles.add("Existence Point");
            titles.add("Existence Points");
            titles.add("EP");
        }
    }

    /**
     * Tries four sources in turn and stops at the first non-empty text: the plain-text extract
     * API, the parse API's wikitext, the raw page, and finally the rendered HTML. Only non-empty
     * results are cleaned and cached, so a failed page is retried on the next call rather than
     * served empty for a day.
     */
    private static String getPageTextByTitle(String domain, String title, String pageUrl) {
        // The key uses the title, not the URL, so two titles that reach one page are fetched and
        // cached separately.
        String cacheKey = domain + "|" + title;
        long now = System.currentTimeMillis();

        CachedPage cached = PAGE_CACHE.get(cacheKey);
        // Entries younger than 24 hours are served without any request.
        if (cached != null && now - cached.time() < 86400000L) {
            return cached.text();
        }

        String text = getExtractApi(domain, title);

        if (text.isBlank()) {
            text = getParseWikitextApi(domain, title);
        }

        if (text.isBlank()) {
            text = getRawPage(pageUrl);
        }

        if (text.isBlank()) {
            text = getHtmlPage(pageUrl);
        }

        if (!text.isBlank()) {
            text = cleanWikiText(text);
            PAGE_CACHE.put(cacheKey, new CachedPage(text, now));
            System.out.println("[RaphaelAI] Loaded page " + domain + " / " + title + " length " + text.length());
        } else {
            System.out.println("[RaphaelAI] Failed page " + domain + " / " + title);
        }

        return text;
    }

    /**
     * Requests the page as plain text with redirects resolved. readJsonString returns the first
     * "extract" value, and a missing page or any exception gives an empty string.
     */
    private static String getExtractApi(String domain, String title) {
        try {
            String encodedTitle = URLEncoder.encode(title, StandardCharsets.UTF_8);
            String url = "https://" + domain + "/api.php?action=query&prop=extracts&explaintext=1&exsectionformat=plain&redirects=1&titles=" + encodedTitle + "&format=json";

            HttpResponse<String> response = send(url, "application/json,text/plain,*/*");

            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                return "";
            }

            return readJsonString(response.body(), "extract");
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Fetches the page's source wikitext with redirects resolved. The text is looked for under the
     * "*" key first and then under "wikitext", which covers both shapes the reply can take.
     */
    private static String getParseWikitextApi(String domain, String title) {
        try {
            String encodedTitle = URLEncoder.encode(title, StandardCharsets.UTF_8);
            String url = "https://" + domain + "/api.php?action=parse&page=" + encodedTitle + "&prop=wikitext&format=json&redirects=1";

            HttpResponse<String> response = send(url, "application/json,text/plain,*/*");

            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                return "";
            }

            // A missing page comes back as an "error" object whose "*" key holds help text, so
            // such a reply has no wikitext.
            if (Pattern.compile("\"error\"\\s*:\\s*\\{").matcher(response.body()).find()) {
                return "";
            }

            String text = readJsonString(response.body(), "*");

            if (!text.isBlank()) {
                return text;
            }

            return readJsonString(response.body(), "wikitext");
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Appends ?action=raw to the page URL to get the page source. The URLs built here carry no
     * query string, so this forms the only query parameter.
     */
    private static String getRawPage(String pageUrl) {
        try {
            String url = pageUrl + "?action=raw";

            HttpResponse<String> response = send(url, "text/plain,text/html,*/*");

            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                return "";
            }

            return response.body();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Fetches the full HTML page and reduces it to text with cleanHtml; getPageTextByTitle then
     * runs cleanWikiText over that result too.
     */
    private static String getHtmlPage(String pageUrl) {
        try {
            HttpResponse<String> response = send(pageUrl, "text/html,application/xhtml+xml,text/plain,*/*");

            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                return "";
            }

            return cleanHtml(response.body());
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Sends a GET with a 15-second timeout (the larger of 3 and 15), a fixed User-Agent and the
     * caller's Accept list, and decodes the body as UTF-8 whatever charset the server declares.
     * Non-2xx statuses are returned rather than thrown, so each caller checks the status itself.
     */
    private static HttpResponse<String> send(String url, String accept) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofSeconds(Math.max(3, 15)))
                .header("User-Agent", "Mozilla/5.0 TensuraMoreSkillsRaphael/1.0")
                .header("Accept", accept)
                .header("Accept-Language", "en-US,en;q=0.9")
                .GET()
                .build();

        return CLIENT.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    }

    /**
     * Finds the first string value of the given key anywhere in the JSON, at any nesting depth.
     * DOTALL lets the value span raw line breaks, values that are not strings do not match, and
     * Pattern.quote makes regex characters in the key literal.
     */
    private static String readJsonString(String json, String key) {
        if (json == null || json.isBlank()) {
            return "";
        }

        try {
            Pattern pattern = Pattern.compile(
                    "\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"",
                    Pattern.DOTALL
            );

            Matcher matcher = pattern.matcher(json);
            if (!matcher.find()) {
                return "";
            }

            return unescapeJson(matcher.group(1)).trim();
        } catch (Throwable t) {
            System.out.println("[RaphaelAI] Failed readJsonString for key " + key + ": " + t.getClass().getSimpleName());
            return "";
        }
    }

    /**
     * Reduces wikitext, or text already cleaned from HTML, to a single line of plain text of at
     * most 30000 characters.
     */
    private static String cleanWikiText(String text) {
        if (text == null || text.isBlank()) {
            return "";
        }

        String cleaned = text;

        // Script and style blocks are removed whole first, because tag stripping alone would keep
        // their contents as text.
        cleaned = removeBetweenIgnoreCase(cleaned, "<script", "</script>");
        cleaned = removeBetweenIgnoreCase(cleaned, "<style", "</style>");

        cleaned = stripHtmlTagsSafe(cleaned);
        cleaned = removeSimpleTemplatesSafe(cleaned);

        cleaned = cleanWikiLinksSafe(cleaned);

        // Triple quotes are removed before double ones; in the reverse order, each bold marker
        // would leave one stray quote behind.
        cleaned = cleaned.replace("'''", "");
        cleaned = cleaned.replace("''", "");

        // Entities are decoded after tags are stripped, so a decoded &lt; cannot start a new tag.
        cleaned = decodeEntities(cleaned);
        cleaned = collapseSpacesSafe(cleaned);

        // Caps the text at 30000 characters, which bounds what each cache entry holds.
        if (cleaned.length() > 30000) {
            cleaned = cleaned.substring(0, 30000);
        }

        return cleaned.trim();
    }

    /**
     * Drops whole blocks holding page chrome, scripts, tables and superscript markers, then strips
     * the remaining tags, decodes entities and collapses whitespace.
     */
    private static String cleanHtml(String html) {
        if (html == null || html.isBlank()) {
            return "";
        }

        String text = html;

        text = removeBetweenIgnoreCase(text, "<script", "</script>");
        text = removeBetweenIgnoreCase(text, "<style", "</style>");
        text = removeBetweenIgnoreCase(text, "<noscript", "</noscript>");
        text = removeBetweenIgnoreCase(text, "<svg", "</svg>");
        text = removeBetweenIgnoreCase(text, "<header", "</header>");
        text = removeBetweenIgnoreCase(text, "<footer", "</footer>");
        text = removeBetweenIgnoreCase(text, "<nav", "</nav>");
        text = removeBetweenIgnoreCase(text, "<aside", "</aside>");
        text = removeBetweenIgnoreCase(text, "<table", "</table>");
        text = removeBetweenIgnoreCase(text, "<sup", "</sup>");

        text = stripHtmlTagsSafe(text);
        text = decodeEntities(text);
        text = collapseSpacesSafe(text);

        // If "contents" in any case appears within the first 5000 characters, the text before it
        // is discarded; later occurrences leave the text unchanged.
        int contentStart = lowerIndexOf(text, "contents");
        if (contentStart >= 0 && contentStart < Math.min(text.length(), 5000)) {
            text = text.substring(contentStart);
        }

        if (text.length() > 30000) {
            text = text.substring(0, 30000);
        }

        return text.trim();
    }

    /**
     * Replaces each [[target|label]] with its label and each [[target]] with the target, followed
     * by a space. The last pipe is used, so [[File:x|thumb|caption]] keeps "caption". When nothing
     * follows the last pipe, the whole inner text is kept.
     */
    private static String cleanWikiLinksSafe(String input) {
        if (input == null || input.isBlank()) {
            return "";
        }

        StringBuilder output = new StringBuilder(input.length());
        int index = 0;

        while (index < input.length()) {
            int start = input.indexOf("[[", index);

            if (start < 0) {
                output.append(input, index, input.length());
                break;
            }

            output.append(input, index, start);

            int end = input.indexOf("]]", start + 2);
            // An unclosed [[ becomes a single space, and scanning resumes right after it, so the
            // rest of the text is kept.
            if (end < 0) {
                output.append(' ');
                index = start + 2;
                continue;
            }

            String inside = input.substring(start + 2, end);
            int pipe = inside.lastIndexOf('|');

            if (pipe >= 0 && pipe + 1 < inside.length()) {
                output.append(inside.substring(pipe + 1));
            } else {
                output.append(inside);
            }

            output.append(' ');
            index = end + 2;
        }

        return output.toString();
    }

    /**
     * Removes every span from startToken through the next endToken, matching case-insensitively,
     * and puts one space where each span was. If no end token follows a start token, everything
     * from that start to the end of the input is dropped.
     */
    private static String removeBetweenIgnoreCase(String input, String startToken, String endToken) {
        if (input == null || input.isBlank()) {
            return "";
        }

        StringBuilder output = new StringBuilder(input.length());
        String lower = input.toLowerCase(Locale.ROOT);
        String startLower = startToken.toLowerCase(Locale.ROOT);
        String endLower = endToken.toLowerCase(Locale.ROOT);

        int index = 0;

        while (index < input.length()) {
            int start = lower.indexOf(startLower, index);

            if (start < 0) {
                output.append(input, index, input.length());
                break;
            }

            output.append(input, index, start);

            int end = lower.indexOf(endLower, start);
            if (end < 0) {
                break;
            }

            index = end + endLower.length();
            output.append(' ');
        }

        return output.toString();
    }

    /**
     * Drops everything from each '<' through the next '>', and replaces both brackets with spaces
     * so words on either side of a tag stay apart. A '>' outside a tag also becomes a space.
     */
    private static String stripHtmlTagsSafe(String input) {
        if (input == null || input.isBlank()) {
            return "";
        }

        StringBuilder builder = new StringBuilder(input.length());
        boolean insideTag = false;

        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);

            if (c == '<') {
                insideTag = true;
                builder.append(' ');
            } else if (c == '>') {
                insideTag = false;
                builder.append(' ');
            } else if (!insideTag) {
                builder.append(c);
            }
        }

        return builder.toString();
    }

    /**
     * Removes {{...}} templates, nested ones included, by counting depth; characters are kept only
     * at depth 0. Example: "a{{x{{y}}z}}b" gives "a", four spaces and "b". An unclosed {{ hides
     * the rest of the text.
     */
    private static String removeSimpleTemplatesSafe(String input) {
        if (input == null || input.isBlank()) {
            return "";
        }

        StringBuilder builder = new StringBuilder(input.length());
        int depth = 0;

        for (int i = 0; i < input.length(); i++) {
            if (i + 1 < input.length() && input.charAt(i) == '{' && input.charAt(i + 1) == '{') {
                depth++;
                i++;
                builder.append(' ');
                continue;
            }

            if (i + 1 < input.length() && input.charAt(i) == '}' && input.charAt(i + 1) == '}') {
                // Extra closing braces never push depth below zero, so text after a stray }} is
                // still kept.
                if (depth > 0) {
                    depth--;
                }
                i++;
                builder.append(' ');
                continue;
            }

            if (depth <= 0) {
                builder.append(input.charAt(i));
            }
        }

        return builder.toString();
    }

    /**
     * Turns every whitespace run, newlines included, into one space, so the text ends up on a
     * single line before it is excerpted.
     */
    private static String collapseSpacesSafe(String input) {
        if (input == null || input.isBlank()) {
            return "";
        }

        StringBuilder builder = new StringBuilder(input.length());
        boolean lastWasSpace = false;

        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);

            if (Character.isWhitespace(c)) {
                if (!lastWasSpace) {
                    builder.append(' ');
                    lastWasSpace = true;
                }
            } else {
                builder.append(c);
                lastWasSpace = false;
            }
        }

        return builder.toString().trim();
    }

    /**
     * Decodes only this fixed set of entities; any other entity stays as written.
     */
    private static String decodeEntities(String text) {
        if (text == null || text.isBlank()) {
            return "";
        }

        return text
                .replace("&nbsp;", " ")
                .replace("&amp;", "&")
                .replace("&quot;", "\"")
                .replace("&#39;", "'")
                .replace("&apos;", "'")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&#160;", " ");
    }

    /**
     * Decodes JSON string escapes. An unknown escape keeps its character without the backslash,
     * and a trailing lone backslash is kept as is.
     */
    private static String unescapeJson(String input) {
        if (input == null || input.isBlank()) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        boolean escaping = false;

        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);

            if (!escaping) {
                if (c == '\\') {
                    escaping = true;
                } else {
                    builder.append(c);
                }

                continue;
            }

            switch (c) {
                case 'n':
                    builder.append('\n');
                    break;

                case 'r':
                    builder.append('\r');
                    break;

                case 't':
                    builder.append('\t');
                    break;

                case 'b':
                    builder.append('\b');
                    break;

                case 'f':
                    builder.append('\f');
                    break;

                case '"':
                    builder.append('"');
                    break;

                case '\\':
                    builder.append('\\');
                    break;

                case '/':
                    builder.append('/');
                    break;

                case 'u':
                    if (i + 4 < input.length()) {
                        String hex = input.substring(i + 1, i + 5);

                        try {
                            builder.append((char) Integer.parseInt(hex, 16));
                            // Skips the four hex digits; the loop's own increment then moves past
                            // the last one.
                            i += 4;
                        } catch (NumberFormatException ignored) {
                            builder.append("\\u");
                        }
                    } else {
                        builder.append("\\u");
                    }

                    break;

                default:
                    builder.append(c);
                    break;
            }

            escaping = false;
        }

        if (escaping) {
            builder.append('\\');
        }

        return builder.toString();
    }

    private static int lowerIndexOf(String text, String search) {
        if (text == null || search == null) {
            return -1;
        }

        return text.toLowerCase(Locale.ROOT).indexOf(search.toLowerCase(Locale.ROOT));
    }

    /**
     * Adds 5 for each question word of 4 or more characters found in the text, plus fixed bonuses
     * when both question and text contain certain keywords. All checks are substring tests on
     * normalized text, so "cooldowns" also earns the "cooldown" bonus. Example: "spatial motion
     * cost" against a page containing all three words scores 15 + 25 + 15 + 10 = 65.
     */
    private static int score(String question, String text) {
        String q = normalize(question);
        String t = normalize(text);
        int score = 0;

        // Splitting on single spaces is enough here, because normalize has already collapsed
        // whitespace.
        for (String token : q.split(" ")) {
            if (token.length() >= 4 && t.contains(token)) {
                score += 5;
            }
        }

        if (q.contains("spatial") && t.contains("spatial")) {
            score += 25;
        }

        if (q.contains("motion") && t.contains("motion")) {
            score += 15;
        }

        if (q.contains("belphegor") && t.contains("belphegor")) {
            score += 40;
        }

        if (q.contains("sloth") && t.contains("sloth")) {
            score += 25;
        }

        if (q.contains("mammon") && t.contains("mammon")) {
            score += 40;
        }

        if (q.contains("greed") && t.contains("greed")) {
            score += 25;
        }

        if (q.contains("predator") && t.contains("predator")) {
            score += 40;
        }

        if (q.contains("usurper") && t.contains("usurper")) {
            score += 50;
        }

        if (q.contains("cost") && t.contains("cost")) {
            score += 10;
        }

        if (q.contains("cooldown") && t.contains("cooldown")) {
            score += 10;
        }

        if (q.contains("passive") && t.contains("passive")) {
            score += 10;
        }

        if (q.contains("active") && t.contains("active")) {
            score += 10;
        }

        return score;
    }

    /**
     * Returns the text unchanged if it fits in max. Otherwise it returns a max-long window
     * starting a third of max before the first question word found, trying words in question
     * order; only letters and digits are kept, and words need 4 or more of them. With no hit, the
     * first max characters are returned. Example: max 2800 and a hit at 5000 give start 4067 and
     * end 6867.
     */
    private static String trimToUseful(String text, String question, int max) {
        if (text == null || text.isBlank()) {
            return "";
        }

        if (text.length() <= max) {
            return text;
        }

        String lowerText = text.toLowerCase(Locale.ROOT);
        String lowerQuestion = question == null ? "" : question.toLowerCase(Locale.ROOT);

        int best = -1;

        for (String token : lowerQuestion.split("\\s+")) {
            String clean = token.replaceAll("[^a-zA-Z0-9]", "").toLowerCase(Locale.ROOT);

            if (clean.length() < 4) {
                continue;
            }

            int index = lowerText.indexOf(clean);

            if (index >= 0) {
                best = index;
                break;
            }
        }

        if (best < 0) {
            return text.substring(0, max);
        }

        int start = Math.max(0, best - max / 3);
        // Near the end of the text the window is cut at the text length, so it can be shorter than
        // max.
        int end = Math.min(text.length(), start + max);

        return text.substring(start, end);
    }

    /**
     * Removes filler phrases and skill-type words so that mostly the subject of the question
     * remains. The input and every phrase are padded with spaces, so only whole words match.
     * Several longer phrases come before their shorter parts, e.g. " ultimate skill " before "
     * skill ".
     */
    private static String stripQuestionWords(String input) {
        String stripped = " " + normalize(input) + " ";

        String[] phrases = {
                " what does ",
                " what do ",
                " what is ",
                " what are ",
                " whats ",
                " what's ",
                " how do i get ",
                " how do you get ",
                " how to get ",
                " where do i get ",
                " where to get ",
                " how does ",
                " how can i ",
                " can i ",
                " do i ",
                " does it ",
                " is it ",
                " tell me about ",
                " explain ",
                " show me ",
                " give me ",
                " find ",
                " in tensura ",
                " in the tensura mod ",
                " in mod ",
                " from wiki ",
                " on wiki ",
                " ultimate skill ",
                " unique skill ",
                " intrinsic skill ",
                " extra skill ",
                " common skill ",
                " skill ",
                " ability ",
                " passive ",
                " passives ",
                " active ",
                " actives ",
                " mode ",
                " modes ",
                " cost ",
                " costs ",
                " cooldown ",
                " cooldowns ",
                " requirement ",
                " requirements ",
                " obtain ",
                " obtained ",
                " get ",
                " use ",
                " uses ",
                " work ",
                " works ",
                " do ",
                " does ",
                " the ",
                " a ",
                " an ",
                " and ",
                " or ",
                " of the ",
                " for ",
                " with ",
                " to "
        };

        for (String phrase : phrases) {
            // String.replace removes every non-overlapping occurrence of the phrase, not just the
            // first.
            stripped = stripped.replace(phrase, " ");
        }

        return stripped.replaceAll("\\s+", " ").trim();
    }

    /**
     * Adds case, underscore, hyphen, singular and suffix forms of one title guess. Example:
     * "spatial motion" adds "Spatial Motion", "spatial motion", "SPATIAL MOTION",
     * "Spatial_Motion", "spatial_motion", "Spatial Motion Skill" and "Spatial Motion Ability".
     */
    private static void addTitleVariants(LinkedHashSet<String> titles, String input) {
        String clean = normalizeTitleInput(input);

        if (clean.isBlank()) {
            return;
        }

        titles.add(toTitleCase(clean));
        titles.add(toSmartTitleCase(clean));
        titles.add(clean);
        titles.add(clean.toUpperCase(Locale.ROOT));
        titles.add(clean.toLowerCase(Locale.ROOT));

        if (clean.contains(" ")) {
            titles.add(toTitleCase(clean).replace(" ", "_"));
            titles.add(toSmartTitleCase(clean).replace(" ", "_"));
            titles.add(clean.replace(" ", "_"));
        }

        if (clean.contains("_")) {
            titles.add(toTitleCase(clean.replace("_", " ")));
            titles.add(toSmartTitleCase(clean.replace("_", " ")));
        }

        // Hyphenated input gains both a spaced and a joined form; "yog-sothoth" yields "Yog
        // Sothoth" and "Yogsothoth".
        if (clean.contains("-")) {
            titles.add(toTitleCase(clean.replace("-", " ")));
            titles.add(toSmartTitleCase(clean.replace("-", " ")));
            titles.add(toTitleCase(clean.replace("-", "")));
        }

        // A trailing s is dropped only from inputs longer than 4 characters: "magicules" gives
        // "Magicule", while "gods" is left alone.
        if (clean.endsWith("s") && clean.length() > 4) {
            titles.add(toTitleCase(clean.substring(0, clean.length() - 1)));
        }

        titles.add(toTitleCase(clean) + " Skill");
        titles.add(toTitleCase(clean) + " Ability");
    }

    /**
     * Splits titles at "lord of" or "god of" and rebuilds them in four comma and case forms. The
     * match is case-sensitive, so only forms already holding lower-case "lord of" qualify. For
     * example, "mammon lord of greed" yields "Mammon, Lord Of Greed", "Mammon, Lord of Greed" and
     * the two forms without the comma.
     */
    private static void addLordVariants(LinkedHashSet<String> titles) {
        LinkedHashSet<String> copy = new LinkedHashSet<>(titles);

        for (String title : copy) {
            String n = normalizeTitleInput(title);

            if (n.isBlank()) {
                continue;
            }

            if (n.contains("lord of")) {
                String[] parts = n.split("lord of", 2);
                String left = parts[0].trim();
                String right = parts.length > 1 ? parts[1].trim() : "";

                if (!left.isBlank() && !right.isBlank()) {
                    titles.add(toTitleCase(left) + ", Lord Of " + toTitleCase(right));
                    titles.add(toTitleCase(left) + ", Lord of " + toTitleCase(right));
                    titles.add(toTitleCase(left) + " Lord Of " + toTitleCase(right));
                    titles.add(toTitleCase(left) + " Lord of " + toTitleCase(right));
                }
            }

            if (n.contains("god of")) {
                String[] parts = n.split("god of", 2);
                String left = parts[0].trim();
                String right = parts.length > 1 ? parts[1].trim() : "";

                if (!left.isBlank() && !right.isBlank()) {
                    titles.add(toTitleCase(left) + ", God Of " + toTitleCase(right));
                    titles.add(toTitleCase(left) + ", God of " + toTitleCase(right));
                    titles.add(toTitleCase(left) + " God Of " + toTitleCase(right));
                    titles.add(toTitleCase(left) + " God of " + toTitleCase(right));
                }
            }
        }
    }

    /**
     * Titles containing ", " gain a spaced form and a ",_" form. Other titles with " lord of " or
     * " god of " in any case gain a comma before it, e.g. "Mammon Lord Of Greed" gives "Mammon,
     * Lord Of Greed".
     */
    private static void addCommaVariants(LinkedHashSet<String> titles) {
        LinkedHashSet<String> copy = new LinkedHashSet<>(titles);

        for (String title : copy) {
            if (title.contains(", ")) {
                titles.add(title.replace(", ", " "));
                titles.add(title.replace(", ", ",_"));
                continue;
            }

            String lower = title.toLowerCase(Locale.ROOT);

            if (lower.contains(" lord of ")) {
                int index = lower.indexOf(" lord of ");
                // index + 1 skips the space that the inserted ", " replaces.
                titles.add(title.substring(0, index) + ", " + title.substring(index + 1));
            }

            if (lower.contains(" god of ")) {
                int index = lower.indexOf(" god of ");
                titles.add(title.substring(0, index) + ", " + title.substring(index + 1));
            }
        }
    }

    /**
     * Titles containing a colon gain a form with the colon removed and a form with it replaced by
     * a space.
     */
    private static void addColonVariants(LinkedHashSet<String> titles) {
        LinkedHashSet<String> copy = new LinkedHashSet<>(titles);

        for (String title : copy) {
            if (title.contains(":")) {
                titles.add(title.replace(":", ""));
                titles.add(title.replace(":", " "));
            }
        }
    }

    /**
     * Adds forms with straight apostrophes removed or swapped for typographic ones. Titles
     * mentioning "hero egg" also get the fixed possessive spellings.
     */
    private static void addApostropheVariants(LinkedHashSet<String> titles) {
        LinkedHashSet<String> copy = new LinkedHashSet<>(titles);

        for (String title : copy) {
            if (title.contains("'")) {
                titles.add(title.replace("'", ""));
                titles.add(title.replace("'", "’"));
            }

            if (title.toLowerCase(Locale.ROOT).contains("hero egg")) {
                titles.add("Hero's Egg");
                titles.add("Hero’s Egg");
                titles.add("Heros Egg");
            }
        }
    }

    /**
     * Replaces commas, colons, semicolons and hyphens with spaces and drops both apostrophe forms.
     * The result is added both as is and title-cased.
     */
    private static void addNoPunctuationVariants(LinkedHashSet<String> titles) {
        LinkedHashSet<String> copy = new LinkedHashSet<>(titles);

        for (String title : copy) {
            String clean = title
                    .replace(",", " ")
                    .replace(":", " ")
                    .replace(";", " ")
                    .replace("'", "")
                    .replace("’", "")
                    .replace("-", " ");

            clean = clean.replaceAll("\\s+", " ").trim();

            if (!clean.isBlank()) {
                titles.add(clean);
                titles.add(toTitleCase(clean));
            }
        }
    }

    /**
     * Adds both casings of the joining word. When a title has neither form, both additions equal
     * the title and the set ignores them.
     */
    private static void addOfCaseVariants(LinkedHashSet<String> titles) {
        LinkedHashSet<String> copy = new LinkedHashSet<>(titles);

        for (String title : copy) {
            titles.add(title.replace(" Of ", " of "));
            titles.add(title.replace(" of ", " Of "));
        }
    }

    /**
     * Adds the underscore form of spaced titles and the spaced form of underscored ones.
     */
    private static void addUnderscoreVariants(LinkedHashSet<String> titles) {
        LinkedHashSet<String> copy = new LinkedHashSet<>(titles);

        for (String title : copy) {
            if (title.contains(" ")) {
                titles.add(title.replace(" ", "_"));
            }

            if (title.contains("_")) {
                titles.add(title.replace("_", " "));
            }
        }
    }

    /**
     * Appends Skill, Ability, Art and Magic to every title not already ending in one of them,
     * adding four entries per title. Because these come late in insertion order, they are among
     * the first that trimTitleSet cuts.
     */
    private static void addCommonSkillSuffixVariants(LinkedHashSet<String> titles) {
        LinkedHashSet<String> copy = new LinkedHashSet<>(titles);

        for (String title : copy) {
            String lower = title.toLowerCase(Locale.ROOT);

            if (lower.endsWith(" skill") || lower.endsWith(" ability") || lower.endsWith(" art") || lower.endsWith(" magic")) {
                continue;
            }

            titles.add(title + " Skill");
            titles.add(title + " Ability");
            titles.add(title + " Art");
            titles.add(title + " Magic");
        }
    }

    /**
     * Prefixes the four skill ranks to every title not starting with lord, god, unique or
     * ultimate. The test uses a lower-cased copy, so all casings are covered.
     */
    private static void addCommonSkillPrefixVariants(LinkedHashSet<String> titles) {
        LinkedHashSet<String> copy = new LinkedHashSet<>(titles);

        for (String title : copy) {
            String lower = title.toLowerCase(Locale.ROOT);

            if (lower.startsWith("lord ")
                    || lower.startsWith("god ")
                    || lower.startsWith("unique ")
                    || lower.startsWith("ultimate ")) {
                continue;
            }

            titles.add("Unique Skill " + title);
            titles.add("Ultimate Skill " + title);
            titles.add("Extra Skill " + title);
            titles.add("Intrinsic Skill " + title);
        }
    }

    /**
     * Removes spaces, underscores, commas, hyphens and apostrophes, e.g. "Spatial Motion" gives
     * "SpatialMotion". Results under 4 characters are skipped.
     */
    private static void addCondensedVariants(LinkedHashSet<String> titles) {
        LinkedHashSet<String> copy = new LinkedHashSet<>(titles);

        for (String title : copy) {
            String condensed = title
                    .replace(" ", "")
                    .replace("_", "")
                    .replace(",", "")
                    .replace("-", "")
                    .replace("'", "")
                    .replace("’", "")
                    .trim();

            if (condensed.length() >= 4) {
                titles.add(condensed);
            }
        }
    }

    /**
     * Keeps letters, digits, commas, both apostrophe forms, underscores and hyphens, and drops
     * everything else, e.g. "(sloth)" becomes "sloth".
     */
    private static String cleanTitleToken(String token) {
        if (token == null) {
            return "";
        }

        return token.replaceAll("[^a-zA-Z0-9,'_\\-’]", "").trim();
    }

    /**
     * Unlike normalize, keeps the original case. Underscores and unlisted characters become
     * spaces, then runs of spaces collapse to one.
     */
    private static String normalizeTitleInput(String input) {
        if (input == null) {
            return "";
        }

        return input
                .replace("_", " ")
                .replaceAll("[^a-zA-Z0-9,'\\-’ ]", " ")
                .replaceAll("\\s+", " ")
                .trim();
    }

    /**
     * Removes the most recently inserted title until at most max remain, so the earliest guesses
     * survive: aliases first, then the full stripped question. Each removal walks the whole set to
     * find its last element.
     */
    private static void trimTitleSet(LinkedHashSet<String> titles, int max) {
        while (titles.size() > max) {
            String last = null;

            for (String title : titles) {
                last = title;
            }

            if (last == null) {
                break;
            }

            titles.remove(last);
        }
    }

    /**
     * Uppercases the first letter of each word and leaves the rest as given, so "lord of greed"
     * becomes "Lord Of Greed" and "EP" stays "EP".
     */
    private static String toTitleCase(String input) {
        if (input == null || input.isBlank()) {
            return "";
        }

        String[] words = input.trim().split("\\s+");
        StringBuilder builder = new StringBuilder();

        for (String word : words) {
            if (word.isBlank()) {
                continue;
            }

            if (!builder.isEmpty()) {
                builder.append(" ");
            }

            builder.append(Character.toUpperCase(word.charAt(0)));

            if (word.length() > 1) {
                builder.append(word.substring(1));
            }
        }

        return builder.toString();
    }

    /**
     * Lowercases each word, then capitalizes it unless it is a small joining word after the first
     * position, so "LORD OF GREED" becomes "Lord of Greed".
     */
    private static String toSmartTitleCase(String input) {
        if (input == null || input.isBlank()) {
            return "";
        }

        String[] words = input.trim().split("\\s+");
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < words.length; i++) {
            String word = words[i];

            if (word.isBlank()) {
                continue;
            }

            if (!builder.isEmpty()) {
                builder.append(" ");
            }

            String lower = word.toLowerCase(Locale.ROOT);

            if (i > 0 && (
                    lower.equals("of")
                            || lower.equals("the")
                            || lower.equals("and")
                            || lower.equals("or")
                            || lower.equals("to")
                            || lower.equals("in")
            )) {
                builder.append(lower);
            } else {
                builder.append(Character.toUpperCase(lower.charAt(0)));

                if (lower.length() > 1) {
                    builder.append(lower.substring(1));
                }
            }
        }

        return builder.toString();
    }

    /**
     * Turns underscores into spaces and percent-decodes the rest; URLDecoder also turns '+' into a
     * space. A malformed escape throws, and the title then keeps its encoded form with only the
     * underscores replaced.
     */
    private static String decodeUrlTitle(String input) {
        try {
            return URLDecoder.decode(
                    input.replace("_", " "),
                    StandardCharsets.UTF_8
            ).trim();
        } catch (Throwable ignored) {
            return input == null ? "" : input.replace("_", " ").trim();
        }
    }

    /**
     * Lowercases the entry and strips any scheme and path. Hosts without the accepted suffix come
     * back empty, and the caller skips them.
     */
    private static String cleanDomain(String domain) {
        String clean = domain == null ? "" : domain.trim().toLowerCase(Locale.ROOT);
        clean = clean.replace("https://", "");
        clean = clean.replace("http://", "");

        int slash = clean.indexOf('/');
        if (slash >= 0) {
            clean = clean.substring(0, slash);
        }

        if (!clean.endsWith(".wiki.gg")) {
            return "";
        }

        return clean;
    }

    /**
     * Builds the /wiki/ path segment: spaces become underscores and reserved characters are
     * percent-encoded, e.g. "Mammon, Lord Of Greed" becomes "Mammon%2C_Lord_Of_Greed".
     */
    private static String encodeTitle(String title) {
        return URLEncoder.encode(title.replace(" ", "_"), StandardCharsets.UTF_8)
                .replace("+", "_");
    }

    /**
     * Lowercases, turns _ - , . ? ! into spaces, maps the typographic apostrophe to a straight one
     * and "spacial" to "spatial", then collapses spaces. Cache keys, keyword tests and scoring all
     * use this form, so they compare alike.
     */
    private static String normalize(String input) {
        if (input == null) {
            return "";
        }

        return input
                .toLowerCase(Locale.ROOT)
                .replace("_", " ")
                .replace("-", " ")
                .replace(",", " ")
                .replace(".", " ")
                .replace("?", " ")
                .replace("!", " ")
                .replace("’", "'")
                .replace("spacial", "spatial")
                .replaceAll("\\s+", " ")
                .trim();
    }

    /**
     * Splits a semicolon-separated list into trimmed, non-empty entries; null or blank input gives
     * an empty list.
     */
    private static List<String> splitList(String input) {
        List<String> list = new ArrayList<>();

        if (input == null || input.isBlank()) {
            return list;
        }

        for (String part : input.split(";")) {
            String clean = part.trim();

            if (!clean.isEmpty()) {
                list.add(clean);
            }
        }

        return list;
    }

    /**
     * As a record, equality covers host, title and URL, which searchDomain's LinkedHashSet relies
     * on to drop duplicate hits.
     */
    private record WikiPageRef(String domain, String title, String url) {
    }

    /**
     * time is the fetch moment from System.currentTimeMillis, compared against the 24-hour limit.
     */
    private record CachedPage(String text, long time) {
    }

    /**
     * pages may be empty; time works as in CachedPage.
     */
    private record CachedSearch(List<WikiPageRef> pages, long time) {
    }

    /**
     * score decides the output order in buildContext; text is the cleaned page text of at most
     * 30000 characters.
     */
    private record ScoredPage(String url, String title, String text, int score) {
    }
}
