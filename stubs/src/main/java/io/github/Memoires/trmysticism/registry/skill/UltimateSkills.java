// Stand-in for the TR Mysticism add-on's UltimateSkills (io.github.Memoires.trmysticism.registry.skill): skeleton only; no built file uses it yet.
package io.github.Memoires.trmysticism.registry.skill;

public class UltimateSkills {
}
