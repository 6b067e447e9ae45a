// Stand-in for Minecraft's Language (net.minecraft.locale): the loaded language's key-to-text table. The one instance
// holds en_us: every assets/<namespace>/lang/en_us.json on the class path, read once, as the game's resources load it.
package net.minecraft.locale;

import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class Language {
    private static final Pattern LANG_FILE = Pattern.compile("assets/([^/]+)/lang/en_us\\.json");
    private static Language instance;
    private final Map<String, String> table;

    private Language(Map<String, String> table) { this.table = table; }

    public static synchronized Language getInstance() {
        if (instance == null) instance = new Language(load(Language.class.getClassLoader()));
        return instance;
    }

    public String getOrDefault(String key, String fallback) { return table.getOrDefault(key, fallback); }
    public String getOrDefault(String key) { return getOrDefault(key, key); }
    public boolean has(String key) { return table.containsKey(key); }

    private static Map<String, String> load(ClassLoader loader) {
        Map<String, String> table = new HashMap<>();
        try {
            TreeSet<String> namespaces = new TreeSet<>();
            for (URL root : Collections.list(loader.getResources("assets"))) {
                if (root.getProtocol().equals("jar")) {
                    JarURLConnection connection = (JarURLConnection) root.openConnection();
                    connection.setUseCaches(false);
                    try (JarFile jar = connection.getJarFile()) {
                        jar.stream().forEach(e -> { Matcher m = LANG_FILE.matcher(e.getName()); if (m.matches()) namespaces.add(m.group(1)); });
                    }
                } else if (root.getProtocol().equals("file")) {
                    try (Stream<Path> dirs = Files.list(Path.of(root.toURI()))) {
                        dirs.filter(d -> Files.isRegularFile(d.resolve("lang/en_us.json"))).forEach(d -> namespaces.add(d.getFileName().toString()));
                    }
                }
            }
            for (String ns : namespaces) {
                for (URL file : Collections.list(loader.getResources("assets/" + ns + "/lang/en_us.json"))) {
                    try (InputStreamReader in = new InputStreamReader(file.openStream(), StandardCharsets.UTF_8)) {
                        // Values are stored as written, and entries whose value is not a JSON
                        // primitive are skipped. Minecraft's Language rewrites %d and %f style
                        // format codes to %s, and it throws on an object or array value.
                        JsonParser.parseReader(in).getAsJsonObject().entrySet()
                                .forEach(e -> { if (e.getValue().isJsonPrimitive()) table.put(e.getKey(), e.getValue().getAsString()); });
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Can't read the language files", e);
        }
        return table;
    }
}
