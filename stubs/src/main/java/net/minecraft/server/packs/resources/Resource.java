// Stand-in for Minecraft's Resource (net.minecraft.server.packs.resources): something that can be opened as a stream.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

public class Resource {
    @FunctionalInterface
    public interface IoSupplier { InputStream get() throws IOException; }

    private final String sourcePackId;
    private final IoSupplier streamSupplier;

    public Resource(String sourcePackId, IoSupplier streamSupplier) { this.sourcePackId = sourcePackId; this.streamSupplier = streamSupplier; }
    public String sourcePackId() { return sourcePackId; }
    public InputStream open() throws IOException { return streamSupplier.get(); }
}
