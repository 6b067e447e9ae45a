// Stand-in for the TR Mysticism add-on's MysticismDamageSources (io.github.Memoires.trmysticism.util.damage): skeleton only; no built file uses it yet.
package io.github.Memoires.trmysticism.util.damage;

public class MysticismDamageSources {
}
