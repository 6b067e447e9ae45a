// Stand-in for Tensura's MagicCircleVariant (io.github.manasmods.tensura.entity.variant): the looks of a magic circle.
package io.github.manasmods.tensura.entity.variant;

public enum MagicCircleVariant {
    MISC, FLAME, WATER, WIND, EARTH, SPACE, LIGHT, DARK, HOLY, DEMON, RECOVERY
}
