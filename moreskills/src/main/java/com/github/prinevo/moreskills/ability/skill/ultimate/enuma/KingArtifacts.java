/*
 * Declares the seven concrete artifacts. Each passes a key, rarity, duration and cooldown in ticks
 * to KingArtifactItem, and on activation stores one integer counter under its own key in the
 * player's persistent data. These counters use keys separate from the shared active-key slot and
 * nothing here clears them, so a later artifact leaves an earlier one's counter in place.
 */
package com.github.prinevo.moreskills.ability.skill.ultimate.enuma;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Rarity;

public final class KingArtifacts {
    private KingArtifacts() {}

    // 1) Treasure Sigil (uncommon)
    public static final class TreasureSigil extends KingArtifactItem {
        /**
         * At 20 ticks per second this gives 1200 ticks (60 s) active and 1800 ticks (90 s) of
         * cooldown.
         */
        public TreasureSigil() { super("treasure_sigil", Rarity.UNCOMMON, 20 * 60, 20 * 90); }

        @Override
        protected void onActivate(ServerPlayer sp) {
            // put overwrites rather than adds, so a second use sets the count back to 4 instead of
            // stacking it.
            sp.getPersistentData().putInt("tms_sigil_bonus_drops", 4);
        }
    }

    // 2) Aegis of Uruk (rare)
    public static final class AegisOfUruk extends KingArtifactItem {
        /**
         * 900 ticks active, 2000 ticks of cooldown.
         */
        public AegisOfUruk() { super("aegis_of_uruk", Rarity.RARE, 20 * 45, 20 * 100); }

        @Override
        protected void onActivate(ServerPlayer sp) {
            sp.getPersistentData().putInt("tms_aegis_blocks", 5);
        }
    }

    // 3) Vajra Nail (rare)
    public static final class VajraNail extends KingArtifactItem {
        /**
         * 800 ticks active, 1800 ticks of cooldown.
         */
        public VajraNail() { super("vajra_nail", Rarity.RARE, 20 * 40, 20 * 90); }

        @Override
        protected void onActivate(ServerPlayer sp) {
            sp.getPersistentData().putInt("tms_vajra_chains", 12);
        }
    }

    // 4) Mirror of Rejection (rare)
    public static final class MirrorOfRejection extends KingArtifactItem {
        /**
         * 700 ticks active, 1700 ticks of cooldown.
         */
        public MirrorOfRejection() { super("mirror_of_rejection", Rarity.RARE, 20 * 35, 20 * 85); }

        @Override
        protected void onActivate(ServerPlayer sp) {
            sp.getPersistentData().putInt("tms_mirror_reflects", 6);
        }
    }

    // 5) Crown of Gravity (epic)
    public static final class CrownOfGravity extends KingArtifactItem {
        /**
         * 600 ticks active, 2400 ticks of cooldown.
         */
        public CrownOfGravity() { super("crown_of_gravity", Rarity.EPIC, 20 * 30, 20 * 120); }

        @Override
        protected void onActivate(ServerPlayer sp) {
            sp.getPersistentData().putInt("tms_gravity_pulses", 14);
        }
    }

    // 6) Royal Decree (epic)
    public static final class RoyalDecree extends KingArtifactItem {
        /**
         * 700 ticks active, 2400 ticks of cooldown.
         */
        public RoyalDecree() { super("royal_decree", Rarity.EPIC, 20 * 35, 20 * 120); }

        @Override
        protected void onActivate(ServerPlayer sp) {
            sp.getPersistentData().putInt("tms_decree_marks", 999_999);
        }
    }

    // 7) Prototype Grail (epic)
    public static final class PrototypeGrail extends KingArtifactItem {
        /**
         * 1800 ticks active and 4800 ticks of cooldown, the longest of both among the seven.
         */
        public PrototypeGrail() { super("prototype_grail", Rarity.EPIC, 20 * 90, 20 * 240); }

        @Override
        protected void onActivate(ServerPlayer sp) {
            sp.getPersistentData().putInt("tms_grail_revives", 1);
        }
    }
}
