// Stand-in for the TR Mysticism add-on's TimerUtils (io.github.Memoires.trmysticism.util): skeleton only; no built file uses it yet.
package io.github.Memoires.trmysticism.util;

public class TimerUtils {
}
