// Stand-in for the TR Mysticism add-on's GateEntity (io.github.Memoires.trmysticism.entity.skill): skeleton only; no built file uses it yet.
package io.github.Memoires.trmysticism.entity.skill;

public class GateEntity {
}
