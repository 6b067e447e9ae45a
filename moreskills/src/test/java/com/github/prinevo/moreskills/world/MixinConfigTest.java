/*
 * Compares two sets of fully qualified class names: those the mixin config lists under its
 * package, and those compiled classes under the mod's code-source path whose class-level
 * annotations include Mixin. Both are read at test time, the config from the classpath and the
 * classes with ASM. The test also checks that the mods toml points at this config.
 */
package com.github.prinevo.moreskills.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.prinevo.moreskills.TensuraMoreSkills;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.TreeSet;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

/** tensuramoreskills.mixins.json (named in neoforge.mods.toml) lists exactly the compiled @Mixin classes. */
class MixinConfigTest {
    private static boolean isMixin(Path classFile) throws Exception {
        // A one-element array lets the anonymous visitor set a flag, since it can only capture
        // effectively final locals.
        boolean[] found = {false};
        // SKIP_CODE leaves method bodies unread; visitAnnotation on a ClassVisitor sees only
        // annotations on the class itself, and returning null skips their values.
        new ClassReader(Files.readAllBytes(classFile)).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                if (descriptor.equals("Lorg/spongepowered/asm/mixin/Mixin;")) found[0] = true;
                return null;
            }
        }, ClassReader.SKIP_CODE);
        return found[0];
    }

    @Test
    void configListsExactlyTheCompiledMixins() throws Exception {
        JsonObject config;
        try (InputStream in = TensuraMoreSkills.class.getResourceAsStream("/tensuramoreskills.mixins.json")) {
            config = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        String pkg = config.get("package").getAsString();
        TreeSet<String> listed = new TreeSet<>();
        // Entries in each section are names relative to the package, so each one is prefixed to
        // match the compiled names.
        for (String section : new String[] {"mixins", "client", "server"})
            if (config.has(section)) config.getAsJsonArray(section).forEach(e -> listed.add(pkg + "." + e.getAsString()));

        Path root = Path.of(TensuraMoreSkills.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        TreeSet<String> compiled = new TreeSet<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(p -> p.toString().endsWith(".class")).toList())
                if (isMixin(file)) {
                    String name = root.relativize(file).toString();
                    // Drops the six-character .class suffix and turns the path into a dotted name,
                    // so a/B.class becomes a.B.
                    compiled.add(name.substring(0, name.length() - 6).replace('/', '.'));
                }
        }
        // Without this, an empty walk and an empty config would compare equal and pass.
        assertTrue(compiled.size() > 0);
        // Both are TreeSets, so a mismatch prints the names in sorted order.
        assertEquals(compiled, listed);
        String toml = new String(TensuraMoreSkills.class.getResourceAsStream("/META-INF/neoforge.mods.toml").readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(toml.contains("config = \"tensuramoreskills.mixins.json\""));
    }
}
