// Stand-in for the TR Mysticism add-on's IWeaponStorageUlt (io.github.Memoires.trmysticism.api): skeleton only; no built file uses it yet.
package io.github.Memoires.trmysticism.api;

public interface IWeaponStorageUlt {
}
