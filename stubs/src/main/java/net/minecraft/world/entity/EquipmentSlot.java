// Stand-in for Minecraft's EquipmentSlot (net.minecraft.world.entity).
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND(Type.HAND, 0), OFFHAND(Type.HAND, 1), FEET(Type.HUMANOID_ARMOR, 0), LEGS(Type.HUMANOID_ARMOR, 1),
    CHEST(Type.HUMANOID_ARMOR, 2), HEAD(Type.HUMANOID_ARMOR, 3), BODY(Type.ANIMAL_ARMOR, 0);
    public enum Type { HAND, HUMANOID_ARMOR, ANIMAL_ARMOR }
    private final Type type;
    private final int index;
    EquipmentSlot(Type type, int index) { this.type = type; this.index = index; }
    public Type getType() { return type; }
    public int getIndex() { return index; }
    /**
     * Here BODY is not armor; the game's isArmor counts animal armor.
     */
    public boolean isArmor() { return type == Type.HUMANOID_ARMOR; }
    public String getName() { return name().toLowerCase(java.util.Locale.ROOT); }
}
