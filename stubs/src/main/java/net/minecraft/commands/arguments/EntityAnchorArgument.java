// Stand-in for Minecraft's EntityAnchorArgument (net.minecraft.commands.arguments): which point of an entity to look from.
package net.minecraft.commands.arguments;

public class EntityAnchorArgument {
    public enum Anchor {
        FEET("feet"), EYES("eyes");
        private final String name;
        Anchor(String name) { this.name = name; }
        public static Anchor getByName(String name) { for (Anchor a : values()) if (a.name.equals(name)) return a; return null; }
    }
}
