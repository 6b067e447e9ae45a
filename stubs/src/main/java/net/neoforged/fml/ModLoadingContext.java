// Stand-in for FancyModLoader's ModLoadingContext (net.neoforged.fml): the mod container being constructed
// (ModLoader sets it; a "minecraft" container until then).
package net.neoforged.fml;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    private ModContainer active;

    public static ModLoadingContext get() { return INSTANCE; }

    public ModContainer getActiveContainer() {
        if (active == null) active = new ModContainer("minecraft");
        return active;
    }

    public String getActiveNamespace() { return getActiveContainer().getNamespace(); }

    public void setActiveContainer(ModContainer container) { this.active = container; }
}
