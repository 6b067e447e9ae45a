// Stand-in for Tensura's SpiritualMagic (io.github.manasmods.tensura.ability.magic.spiritual): magic lent by spirits of
// one element at a spirit level.
package io.github.manasmods.tensura.ability.magic.spiritual;

import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.Magic;

public class SpiritualMagic extends Magic {
    public enum SpiritLevel {
        LESSER(1), MEDIUM(2), GREATER(3), LORD(4);
        private final int id;
        SpiritLevel(int id) { this.id = id; }
        public int getId() { return id; }
    }

    private final Element elemental;
    private final SpiritLevel level;

    public SpiritualMagic(Element elemental, SpiritLevel level) { super(20); this.elemental = elemental; this.level = level; }

    public Element getElemental() { return elemental; }
    public SpiritLevel getLevel() { return level; }
}
