/*
 * Prints debug, warning and error lines to standard output, all gated by the one compile-time
 * ENABLED switch. It also formats values for those lines: preview escapes newlines and shortens
 * text, and apiKeyState reports a key's presence while revealing at most four characters.
 */
package com.github.prinevo.moreskills.ai;

public final class TensuraAiDebug {
    /**
     * Set this to false when you no longer want debug spam in latest.log.
     */
    public static final boolean ENABLED = true;

    private TensuraAiDebug() {
    }

    public static void log(String message) {
        if (ENABLED) {
            System.out.println("[RaphaelAI Debug] " + message);
        }
    }

    public static void warn(String message) {
        if (ENABLED) {
            System.out.println("[RaphaelAI Warning] " + message);
        }
    }

    public static void error(String message, Throwable throwable) {
        if (ENABLED) {
            System.out.println("[RaphaelAI Error] " + message);
            if (throwable != null) {
                // Only the exception's class name and message are printed; no stack trace is
                // written.
                System.out.println("[RaphaelAI Error] " + throwable.getClass().getName() + ": " + throwable.getMessage());
            }
        }
    }

    public static String preview(String text, int maxLength) {
        if (text == null) {
            return "null";
        }

        // Escaping happens before the length check, so each newline counts as two characters:
        // "ab\ncd" with maxLength 4 becomes the four characters a, b, backslash, n plus "...".
        String clean = text.replace("\n", "\\n").replace("\r", "\\r");
        if (clean.length() <= maxLength) {
            return clean;
        }
        // A negative maxLength fails the check above and yields just "...".
        return clean.substring(0, Math.max(0, maxLength)) + "...";
    }

    public static String apiKeyState(String key) {
        if (key == null || key.isBlank()) {
            return "missing";
        }
        // Keys shorter than ten characters are reported without exposing any of their characters.
        if (key.length() < 10) {
            return "present_but_too_short";
        }
        return "present length=" + key.length() + " prefix=" + key.substring(0, Math.min(4, key.length())) + "****";
    }
}
