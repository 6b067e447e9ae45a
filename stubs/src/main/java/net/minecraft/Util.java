// Stand-in for Minecraft's Util (net.minecraft): the clock helpers the mod calls.
package net.minecraft;

public final class Util {
    private Util() {}
    public static long getMillis() { return getNanos() / 1_000_000L; }
    public static long getNanos() { return System.nanoTime(); }
    public static long getEpochMillis() { return System.currentTimeMillis(); }
}
