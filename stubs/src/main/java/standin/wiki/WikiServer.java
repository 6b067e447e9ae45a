// Stand-in for the three Tensura wikis /raphael reads from (tensura.wiki.gg, trmysticism.wiki.gg,
// tensuranightmares.wiki.gg; they can't be reached from here). It listens over HTTPS on 127.0.0.1:443, the port the
// wiki URLs imply, and serves only the requests TensuraWikiKnowledge makes: api.php list=search, opensearch,
// prop=extracts and action=parse&prop=wikitext, /wiki/Special:Search, /wiki/<page>?action=raw and the HTML page.
// Each host holds a few short pages written for this stand-in (wikitext files next to this class), and searches
// them for real: full-text search finds the pages holding every word asked for, opensearch the titles starting with it.
// Its certificate: at first start keytool makes a self-signed key for the three hosts next to the JVM's trust store
// (javax.net.ssl.trustStore, which must be set), and each start writes that certificate into the trust store.
package standin.wiki;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class WikiServer implements AutoCloseable {
    private static final List<String> HOSTS = List.of("tensura.wiki.gg", "trmysticism.wiki.gg", "tensuranightmares.wiki.gg");
    /** host/Title (spaces as underscores) of each page; its wikitext is the resource of that name plus ".wikitext". */
    private static final List<String> PAGES = List.of("tensura.wiki.gg/Spatial_Motion", "trmysticism.wiki.gg/Belphegor",
            "tensuranightmares.wiki.gg/Mammon,_Lord_Of_Greed");
    private static final char[] PASSWORD = "standin".toCharArray();

    /** host -> title -> wikitext, in the order of PAGES (a page's id is its place there plus one). */
    private final Map<String, Map<String, String>> wikis = new HashMap<>();
    private final HttpsServer server;

    public WikiServer() throws Exception {
        for (String page : PAGES) {
            try (InputStream in = WikiServer.class.getResourceAsStream(page + ".wikitext")) {
                String host = page.substring(0, page.indexOf('/'));
                wikis.computeIfAbsent(host, h -> new LinkedHashMap<>())
                        .put(title(page.substring(host.length() + 1)), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        Map<String, String> pages = wikis.get(host);
        Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        String type = "text/html; charset=UTF-8", body = null;
        if (pages == null) {
            // no wiki of this host
        } else if (path.equals("/api.php")) {
            type = "application/json; charset=UTF-8";
            body = api(host, pages, query);
        } else if (path.equals("/wiki/Special:Search")) {
            StringBuilder html = new StringBuilder("<html><body><h1>Search results</h1><ul class=\"mw-search-results\">");
            for (String title : search(pages, query.getOrDefault("search", ""), 20)) {
                html.append("<li><a href=\"/wiki/").append(url(title)).append("\" title=\"").append(escape(title)).append("\">")
                        .append(escape(title)).append("</a></li>");
            }
            body = html.append("</ul></body></html>").toString();
        } else if (path.startsWith("/wiki/") && pages.containsKey(title(path.substring(6)))) {
            String title = title(path.substring(6)), text = pages.get(title);
            if ("raw".equals(query.get("action"))) {
                type = "text/x-wiki; charset=UTF-8";
                body = text;
            } else {
                StringBuilder html = new StringBuilder("<html><head><title>").append(escape(title)).append("</title></head><body><h1>")
                        .append(escape(title)).append("</h1><div id=\"mw-content-text\">");
                plain(text).lines().filter(l -> !l.isBlank()).forEach(l -> html.append("<p>").append(escape(l)).append("</p>"));
                body = html.append("</div></body></html>").toString();
            }
        }
        byte[] bytes = (body == null ? "Not found" : body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The api.php answers, shaped as MediaWiki's format=json ones; null (404) for any other request. */
    private static String api(String host, Map<String, String> pages, Map<String, String> query) {
        String action = query.getOrDefault("action", "");
        JsonObject json = new JsonObject();
        if (action.equals("query") && "search".equals(query.get("list"))) {
            JsonArray hits = new JsonArray();
            for (String title : search(pages, query.getOrDefault("srsearch", ""), limit(query.get("srlimit")))) {
                JsonObject hit = new JsonObject();
                hit.addProperty("ns", 0);
                hit.addProperty("title", title);
                hits.add(hit);
            }
            JsonObject result = new JsonObject();
            result.add("search", hits);
            json.add("query", result);
        } else if (action.equals("query") && "extracts".equals(query.get("prop"))) {
            String title = title(query.getOrDefault("titles", ""));
            JsonObject page = new JsonObject();
            page.addProperty("ns", 0);
            page.addProperty("title", title);
            if (pages.containsKey(title)) page.addProperty("extract", plain(pages.get(title)));
            else page.addProperty("missing", "");
            JsonObject byId = new JsonObject();
            byId.add(pages.containsKey(title) ? String.valueOf(id(host, title)) : "-1", page);
            JsonObject result = new JsonObject();
            result.add("pages", byId);
            json.add("query", result);
        } else if (action.equals("opensearch")) {
            String prefix = query.getOrDefault("search", "").trim().replace('_', ' ').toLowerCase();
            List<String> titles = pages.keySet().stream().filter(t -> !prefix.isEmpty() && t.toLowerCase().startsWith(prefix))
                    .limit(limit(query.get("limit"))).toList();
            JsonArray answer = new JsonArray(), names = new JsonArray(), descriptions = new JsonArray(), urls = new JsonArray();
            answer.add(query.getOrDefault("search", ""));
            for (String title : titles) {
                names.add(title);
                descriptions.add("");
                urls.add("https://" + host + "/wiki/" + url(title));
            }
            answer.add(names);
            answer.add(descriptions);
            answer.add(urls);
            return answer.toString();
        } else if (action.equals("parse") && "wikitext".equals(query.get("prop"))) {
            String title = title(query.getOrDefault("page", ""));
            if (pages.containsKey(title)) {
                JsonObject text = new JsonObject();
                text.addProperty("*", pages.get(title));
                JsonObject parse = new JsonObject();
                parse.addProperty("title", title);
                parse.addProperty("pageid", id(host, title));
                parse.add("wikitext", text);
                json.add("parse", parse);
            } else {
                JsonObject error = new JsonObject();
                error.addProperty("code", "missingtitle");
                error.addProperty("info", "The page you specified doesn't exist.");
                json.add("error", error);
            }
        } else {
            return null;
        }
        return json.toString();
    }

    /** The titles of the pages whose title and text hold every word of the query (any case), at most limit. */
    private static List<String> search(Map<String, String> pages, String query, int limit) {
        Set<String> asked = words(query);
        return pages.entrySet().stream()
                .filter(page -> !asked.isEmpty() && words(page.getKey() + " " + plain(page.getValue())).containsAll(asked))
                .map(Map.Entry::getKey).limit(limit).toList();
    }

    private static Set<String> words(String text) {
        return Arrays.stream(text.toLowerCase().split("[^\\p{L}\\p{N}]+")).filter(w -> !w.isEmpty()).collect(Collectors.toSet());
    }

    /** Wikitext as plain text: headings, links and bold/italic marks become their words. */
    private static String plain(String wikitext) {
        return wikitext.replaceAll("(?m)^=+\\s*(.*?)\\s*=+\\s*$", "$1")
                .replaceAll("\\[\\[(?:[^\\]|]*\\|)?([^\\]|]*)]]", "$1")
                .replace("'''", "").replace("''", "");
    }

    /** A title as MediaWiki reads it: underscores are spaces and the first letter is upper case. */
    private static String title(String name) {
        String title = name.replace('_', ' ').trim();
        return title.isEmpty() ? title : Character.toUpperCase(title.charAt(0)) + title.substring(1);
    }

    private static String url(String title) {
        return URLEncoder.encode(title.replace(' ', '_'), StandardCharsets.UTF_8);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static int limit(String value) {
        return value == null ? 10 : Integer.parseInt(value);
    }

    private static int id(String host, String title) {
        return PAGES.indexOf(host + "/" + title.replace(' ', '_')) + 1;
    }

    private static Map<String, String> params(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery == null) return params;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    /** The key for the three hosts (made by keytool once) and the JVM's trust store holding its certificate. */
    private static SSLContext sslContext() throws Exception {
        String trustStore = System.getProperty("javax.net.ssl.trustStore");
        if (trustStore == null) throw new IllegalStateException("set -Djavax.net.ssl.trustStore=<file> for the wiki stand-in's certificate");
        Path trust = Path.of(trustStore).toAbsolutePath(), key = trust.resolveSibling("wiki-standin-key.p12");
        if (!Files.exists(key)) {
            Files.createDirectories(key.getParent());
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                    "-keystore", key.toString(), "-storepass", new String(PASSWORD), "-alias", "wiki", "-keyalg", "EC",
                    "-dname", "CN=wiki stand-in", "-validity", "3650",
                    "-ext", "SAN=" + HOSTS.stream().map(h -> "dns:" + h).collect(Collectors.joining(","))).inheritIO().start();
            if (keytool.waitFor() != 0) throw new IOException("keytool could not make " + key);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(key)) {
            keys.load(in, PASSWORD);
        }
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("wiki", keys.getCertificate("wiki"));
        try (OutputStream out = Files.newOutputStream(trust)) {
            trusted.store(out, null);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
