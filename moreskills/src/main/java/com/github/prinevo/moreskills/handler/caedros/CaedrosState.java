/*
 * Holds the mutable per-player runtime state for the skill: cooldown timestamps, stage and window
 * tracking for each move, the active serpent abilities, and the witness phase. Timestamps are
 * game-time ticks compared against a caller-supplied now, and -1 marks an unset mode, phase,
 * target or slot.
 */
package com.github.prinevo.moreskills.handler.caedros;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

public final class CaedrosState {

    /**
     * Game-time ticks at which each ability becomes usable again; the zero default means ready
     * from the start.
     */
    public long instinctReadyAt;
    public long dashReadyAt;

    public int chainMode = -1;
    public long chainAt;

    public int serpentineStage;
    public long serpentineWindowEnd;

    public int downfallStage;
    public long downfallKickAt;
    public long downfallSuspendEnd;
    public Vec3 downfallCenter = Vec3.ZERO;
    /**
     * Filled by the downfall move's handlers; initialized here so it is never null, and cleared
     * only by the code that uses it.
     */
    public final Map<Integer, Double> suspended = new HashMap<>();

    public int overtureStage;
    public long overtureWindowEnd;
    public long overtureKickAt;
    public final List<Integer> glared = new ArrayList<>();

    public int blitzStage;
    public long blitzWindowEnd;
    public final Map<Integer, Long> blitzStunned = new HashMap<>();
    public int stompTarget = -1;
    public int stompTick;
    public int stompDuration;
    public int stompsDone;
    public boolean stompExecute;

    public long plagueEnd;
    public WorldCut worldCut;
    public Conquest conquest;
    public Bang bang;

    public long formEnd;
    public long formStart;

    public int witnessPhase = -1;
    public long witnessPhaseEnd;

    public int halberdSlot = -1;
    public long nextSkillEat;

    /**
     * True while the plague end lies in the future or any of the three ability objects is
     * non-null. Each object must be nulled when its ability ends, or the player stays busy.
     */
    public boolean busySerpent(long now) {
        return plagueEnd > now || worldCut != null || conquest != null || bang != null;
    }

    /**
     * Phases -1 and 0 never count. At phase 1 or higher with an end of 100, the player is helpless
     * at now 99 but not at now 100.
     */
    public boolean helpless(long now) {
        return witnessPhase >= 1 && witnessPhaseEnd > now;
    }

    public static final class WorldCut {
        public Vec3 origin;
        public Vec3 forward;
        public Vec3 side;
        public long fireAt;
        public int progress;
        public boolean fired;
        public float roll;
    }

    public static final class Conquest {
        public int phase;
        public long phaseTick;
        public final List<Integer> targets = new ArrayList<>();
        public int index;
        public long nextDash;
        public Vec3 last = Vec3.ZERO;
    }

    /**
     * Holds one pending blast: it fires at fireAt, and carveStep and carveCursor track how far the
     * carving has progressed across ticks.
     */
    public static final class Bang {
        public long fireAt;
        public boolean fired;
        public boolean totalWar;
        public Vec3 start;
        public Vec3 dir;
        public int range;
        public int radius;
        public int carveStep;
        public long carveCursor;
    }
}
