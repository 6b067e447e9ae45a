// Stand-in for Minecraft's SoundType (net.minecraft.world.level.block): a block's sound group (only a name here).
package net.minecraft.world.level.block;

public class SoundType {
    public static final SoundType STONE = new SoundType("stone"), SAND = new SoundType("sand"), GLASS = new SoundType("glass"),
            NETHER_WART = new SoundType("nether_wart"), SCULK = new SoundType("sculk"), DEEPSLATE_BRICKS = new SoundType("deepslate_bricks"),
            ANCIENT_DEBRIS = new SoundType("ancient_debris"), GRASS = new SoundType("grass"), WOOD = new SoundType("wood"),
            GRAVEL = new SoundType("gravel"), METAL = new SoundType("metal"), WOOL = new SoundType("wool");
    private final String name;
    /**
     * Name only; Minecraft's also holds volume, pitch and five sound events.
     */
    public SoundType(String name) { this.name = name; }
    @Override public String toString() { return "SoundType[" + name + "]"; }
}
