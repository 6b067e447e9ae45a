// Stand-in for Tensura's spirit data (io.github.manasmods.tensura.storage.spirit): the spirit level an entity has per element.
package io.github.manasmods.tensura.storage.spirit;

import io.github.manasmods.tensura.ability.magic.Element;

import java.util.EnumMap;
import java.util.Map;

public class ISpirit {
    private final Map<Element, Integer> levels = new EnumMap<>(Element.class);

    public int getSpiritLevelId(Element element) { return levels.getOrDefault(element, 0); }
    public void setSpiritLevelId(Element element, int level) { levels.put(element, level); }
}
