// Stand-in for Tensura's AuraSlashArt (io.github.manasmods.tensura.ability.battlewill.melee): a battlewill art; its damage
// sources (TensuraSkill.createSource) carry the art instance.
package io.github.manasmods.tensura.ability.battlewill.melee;

import io.github.manasmods.tensura.ability.TensuraSkill;

public class AuraSlashArt extends TensuraSkill {
}
