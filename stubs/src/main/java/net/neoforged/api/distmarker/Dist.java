// Stand-in for NeoForge's Dist (net.neoforged.api.distmarker): which side (physical client or dedicated server) runs.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT, DEDICATED_SERVER;

    public boolean isClient() { return this == CLIENT; }
    public boolean isDedicatedServer() { return this == DEDICATED_SERVER; }
}
