// Stand-in for Minecraft's Attribute (net.minecraft.world.entity.ai.attributes): a description id and default value.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    private final String descriptionId;
    private final double defaultValue;
    private boolean syncable;

    protected Attribute(String descriptionId, double defaultValue) { this.descriptionId = descriptionId; this.defaultValue = defaultValue; }
    public String getDescriptionId() { return descriptionId; }
    public double getDefaultValue() { return defaultValue; }
    public double sanitizeValue(double v) { return v; }
    public Attribute setSyncable(boolean s) { syncable = s; return this; }
    public boolean isClientSyncable() { return syncable; }
    public String toString() { return descriptionId; }
}
