// Stand-in for the TR Mysticism add-on's MysticismEntityTypes (io.github.Memoires.trmysticism.registry.entity): skeleton only; no built file uses it yet.
package io.github.Memoires.trmysticism.registry.entity;

public class MysticismEntityTypes {
}
