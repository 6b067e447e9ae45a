// Stand-in for the TR Mysticism add-on's MysticismPlayerCapability (io.github.Memoires.trmysticism.capability.race): skeleton only; no built file uses it yet.
package io.github.Memoires.trmysticism.capability.race;

public class MysticismPlayerCapability {
}
