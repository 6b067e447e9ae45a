// Stand-in for FancyModLoader's @Mod (net.neoforged.fml.common): names the mod's entry class; kept at runtime so ModLoader can read it.
package net.neoforged.fml.common;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {
    String value();
}
