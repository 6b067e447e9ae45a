// Stand-in for Minecraft's EquipmentSlotGroup (net.minecraft.world.entity): test(slot) says whether a slot is in the group.
package net.minecraft.world.entity;

public enum EquipmentSlotGroup {
    ANY, MAINHAND, OFFHAND, HAND, FEET, LEGS, CHEST, HEAD, ARMOR, BODY;

    public boolean test(EquipmentSlot slot) {
        return switch (this) {
            case ANY -> true;
            case HAND -> slot.getType() == EquipmentSlot.Type.HAND;
            case ARMOR -> slot.isArmor();
            default -> name().equals(slot.name());
        };
    }
}
