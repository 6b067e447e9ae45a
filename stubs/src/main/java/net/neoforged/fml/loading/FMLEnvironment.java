// Stand-in for FancyModLoader's FMLEnvironment (net.neoforged.fml.loading): the running side; a plain settable field
// (CLIENT by default: one process holds both the client and the integrated server).
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    public static Dist dist = Dist.CLIENT;
    public static boolean production = false;
}
