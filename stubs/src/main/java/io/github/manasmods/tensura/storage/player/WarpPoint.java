// Stand-in for Tensura's WarpPoint (io.github.manasmods.tensura.storage.player): a saved warp point; only its transmission kinds are used.
package io.github.manasmods.tensura.storage.player;

public class WarpPoint {
    public enum TransmissionType { INSTANT, SPATIAL, WARP }
}
