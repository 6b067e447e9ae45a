// Stand-in for Tensura's Element (io.github.manasmods.tensura.ability.magic): the magic elements.
package io.github.manasmods.tensura.ability.magic;

public enum Element {
    NONE, FIRE, WATER, WIND, EARTH, SPACE, LIGHT, DARKNESS
}
