// Stand-in for Tensura's Alignment (io.github.manasmods.tensura.storage): an entity's alignment.
package io.github.manasmods.tensura.storage;

public enum Alignment {
    DEFAULT, MAJIN
}
