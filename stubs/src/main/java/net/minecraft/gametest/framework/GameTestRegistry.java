// Stand-in for Minecraft's GameTestRegistry (net.minecraft.gametest.framework): keeps the @GameTest methods of each
// registered class under their test names (lower-case "class.method", or the method alone when the class is not
// prefixed), as the game-test server finds them. Running them needs structure templates: not done here.
package net.minecraft.gametest.framework;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public final class GameTestRegistry {
    private static final Map<String, Method> TEST_FUNCTIONS = new TreeMap<>();

    private GameTestRegistry() {}

    public static void register(Class<?> holder, boolean prefixed) {
        for (Method method : holder.getDeclaredMethods()) {
            if (!method.isAnnotationPresent(GameTest.class)) continue;
            String name = (prefixed ? holder.getSimpleName() + "." : "") + method.getName();
            TEST_FUNCTIONS.put(name.toLowerCase(Locale.ROOT), method);
        }
    }

    public static Map<String, Method> getAllTestFunctions() { return TEST_FUNCTIONS; }
}
