// Stand-in for the TR Mysticism add-on's MysticismMobEffects (io.github.Memoires.trmysticism.registry.effects): skeleton only; no built file uses it yet.
package io.github.Memoires.trmysticism.registry.effects;

public class MysticismMobEffects {
}
