// Stand-in for Tensura's HakiField (io.github.manasmods.tensura.entity.magic.field.haki): only its variants are used.
package io.github.manasmods.tensura.entity.magic.field.haki;

public class HakiField {
    public enum HakiVariant { NORMAL, HERO, DEMON, SACRED }
}
