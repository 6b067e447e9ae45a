// Stand-in for NeoForge's @GameTestHolder (net.neoforged.neoforge.gametest): marks a class of game tests with its mod id.
package net.neoforged.neoforge.gametest;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface GameTestHolder {
    String value() default "minecraft";
}
