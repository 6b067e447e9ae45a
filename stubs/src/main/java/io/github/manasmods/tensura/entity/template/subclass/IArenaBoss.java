// Stand-in for Tensura's IArenaBoss (io.github.manasmods.tensura.entity.template.subclass): marks an arena boss.
package io.github.manasmods.tensura.entity.template.subclass;

public interface IArenaBoss {
}
