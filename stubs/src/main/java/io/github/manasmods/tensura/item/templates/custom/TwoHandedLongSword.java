// Stand-in for Tensura's TwoHandedLongSword (io.github.manasmods.tensura.item.templates.custom): a sword item built
// from a tier and Tensura's weapon numbers, which it keeps; no two-handed combat of its own.
package io.github.manasmods.tensura.item.templates.custom;

import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;

public class TwoHandedLongSword extends SwordItem {
    public final int attackDamage;
    public final float attackSpeed;

    public TwoHandedLongSword(Tier tier, int attackDamage, float attackSpeed, double reach, double knockback, double sweep,
                              int twoHandedDamage, float twoHandedSpeed, double twoHandedReach, double twoHandedSweep,
                              Properties properties) {
        super(tier, properties);
        this.attackDamage = attackDamage;
        this.attackSpeed = attackSpeed;
    }
}
