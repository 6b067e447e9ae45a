// Stand-in for Minecraft's I18n (net.minecraft.client.resources.language): a plain key→text table (empty unless filled); unknown keys give the key.
package net.minecraft.client.resources.language;

import java.util.HashMap;
import java.util.Map;

public class I18n {
    private static final Map<String, String> LANGUAGE = new HashMap<>();

    public static void put(String key, String value) { LANGUAGE.put(key, value); }
    public static boolean exists(String key) { return LANGUAGE.containsKey(key); }
    public static String get(String key, Object... args) {
        String format = LANGUAGE.getOrDefault(key, key);
        try {
            return args.length == 0 ? format : String.format(format, args);
        } catch (RuntimeException e) {
            return format;
        }
    }
}
