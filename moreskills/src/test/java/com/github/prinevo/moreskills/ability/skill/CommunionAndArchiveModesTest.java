/*
 * Covers two skills. For black_communion, the caster becomes a crimson progenitor with 500 blood.
 * Each conquest mode is pressed first with block infection off, or without its prerequisite (a
 * World Heart, an altar), to check the refusal message. It is then pressed with the config switch
 * forced on, to check the accepted message, the change in BlackBloodConquestData or in blood, and
 * the cooldown. Tests that switch infection on restore the switch, and those that add a bloom, a
 * heart, roots or an altar undo them in a finally block, because TestGame.LEVEL and these
 * saved-data objects are shared. For void_archive, one test lets attacks copy a foe's skill into
 * an extra echo mode and casts it, another casts a forged move from the tag with shift held, and a
 * third checks trimming against the equipped list.
 */
package com.github.prinevo.moreskills.ability.skill;

import static com.github.prinevo.moreskills.ability.skill.SkillTestKit.*;
import static org.junit.jupiter.api.Assertions.*;

import com.github.prinevo.moreskills.TestGame;
import com.github.prinevo.moreskills.ability.skill.unique.VoidArchiveForgeData;
import com.github.prinevo.moreskills.ability.skill.unique.VoidArchiveForgeData.*;
import com.github.prinevo.moreskills.configs.MoreskillsRaceConfig;
import com.github.prinevo.moreskills.handler.BlackBloodConquestData;
import com.github.prinevo.moreskills.handler.BlackBloodDomainData;
import com.github.prinevo.moreskills.handler.BloodfiendData;
import com.github.prinevo.moreskills.registry.block.ModBlocks;
import com.github.prinevo.moreskills.registry.race.MoreskillsRaces;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.ModConfigSpec;
import org.junit.jupiter.api.Test;

/** black_communion conquest modes (block infection switched on and restored) and void_archive echo / forged-move casts. */
class CommunionAndArchiveModesTest {
    private static final String BC = "black_communion";
    private static final String VOID = "void_archive";

    private static ServerPlayer progenitor(String name) {
        ServerPlayer p = caster(name, BC);
        RaceAPI.getRaceFrom(p).setRace(MoreskillsRaces.CRIMSON_PROGENITOR.get(), false);
        // Sets the blood pool to 500 so that blood-priced commands can be paid.
        BloodfiendData.setBlood(p, 500);
        return p;
    }

    /** Runs the body with block infection on (off by default), restoring the switch and the touched block. */
    private static void infection(BlockPos pos, Runnable body) {
        // This is the live config entry; setting it changes the value every later read sees, hence
        // the restore in finally.
        ModConfigSpec.BooleanValue enabled = MoreskillsRaceConfig.get().BlackCommunion.blockInfectionEnabled;
        boolean was = enabled.get();
        BlockState old = TestGame.LEVEL.getBlockState(pos);
        enabled.set(true);
        try {
            body.run();
        } finally {
            enabled.set(was);
            // Flag 3 makes the restore update neighbours and clients the way a normal placement
            // does.
            TestGame.LEVEL.setBlock(pos, old, 3);
        }
    }

    @Test
    void conquestMarkHeatsTheLookedAtChunkOnlyWithBlockInfectionOn() {
        ServerPlayer p = progenitor("CommMark");
        // The wall sits 6 blocks along +z at eye level, the block the mark is expected to look at.
        BlockPos wall = BlockPos.containing(p.getX(), p.getEyeY(), p.getZ() + 6);
        TestGame.LEVEL.setBlock(wall, Blocks.STONE.defaultBlockState(), 3);
        BlackBloodConquestData conquest = BlackBloodConquestData.get(TestGame.LEVEL);
        // Baseline heat of the wall's chunk, taken before any press.
        int heat = conquest.getChunkBaseHeat(wall);
        press(p, BC, 1);
        // With infection off (the default), the press only reports this and leaves the heat
        // unchanged.
        assertTrue(p.messages.getLast().getString().contains("block infection is disabled"), p.messages.toString());
        assertEquals(heat, conquest.getChunkBaseHeat(wall));
        infection(wall, () -> {
            press(p, BC, 1);
            // An accepted mark adds at least 400 heat to that chunk.
            assertTrue(conquest.getChunkBaseHeat(wall) >= heat + 400, p.messages.toString());
            assertTrue(instance(p, BC).onCoolDown(1));
        });
    }

    @Test
    void conquestMarkCooldownIsItsTicksInSeconds() {
        ServerPlayer p = progenitor("CommMarkCd");
        BlockPos wall = BlockPos.containing(p.getX(), p.getEyeY(), p.getZ() + 6);
        TestGame.LEVEL.setBlock(wall, Blocks.STONE.defaultBlockState(), 3);
        infection(wall, () -> {
            press(p, BC, 1);
            // Cooldowns are kept in seconds: the mark's 60 ticks divided by 20 give 3.
            assertEquals(3, instance(p, BC).getCoolDown(1), "60 ticks are 3 seconds");
        });
    }

    @Test
    void worldHeartPulseNeedsAHeartThenSpreadsFromIt() {
        ServerPlayer p = progenitor("CommHeart");
        BlackBloodConquestData conquest = BlackBloodConquestData.get(TestGame.LEVEL);
        // The level's existing heart is saved so the finally block can put it back.
        BlockPos oldHeart = conquest.worldHeartPos();
        BlockPos heart = p.blockPosition().offset(4, 0, 0);
        infection(heart, () -> {
            try {
                // With no heart recorded, the pulse must refuse.
                conquest.setWorldHeartPos(null);
                press(p, BC, 5);
                assertTrue(p.messages.getLast().getString().contains("no World Heart answers"), p.messages.toString());
                TestGame.LEVEL.setBlock(heart, ModBlocks.BLOOD_WORLD_HEART_CORE.get().defaultBlockState(), 3);
                conquest.setWorldHeartPos(heart);
                press(p, BC, 5);
                assertTrue(p.messages.getLast().getString().startsWith("Command accepted: World Heart pulse"), p.messages.toString());
                assertTrue(instance(p, BC).onCoolDown(5));
            } finally {
                conquest.setWorldHeartPos(oldHeart);
            }
        });
    }

    @Test
    void harvestNetworkDrawsBloodFromNearbyBlooms() {
        ServerPlayer p = progenitor("CommHarvest");
        BlackBloodConquestData conquest = BlackBloodConquestData.get(TestGame.LEVEL);
        BlockPos bloom = p.blockPosition().offset(0, 0, 6);
        infection(bloom, () -> {
            try {
                // The bloom starts with 3200 stored blood, and addBloom must report success for
                // the rest of the test to mean anything.
                assertTrue(conquest.addBloom(bloom, p.blockPosition(), false, 3200));
                // Emptying the caster's blood makes any gain from the harvest visible.
                BloodfiendData.setBlood(p, 0);
                press(p, BC, 6);
                // An eighth of 3200 is 400, which also equals the cap, so 3200 - 400 = 2800
                // remain.
                assertEquals(2800, conquest.getBloom(bloom).storedBlood(), "an eighth, at most 400, is taken");
                assertTrue(BloodfiendData.getBlood(p) > 0, p.messages.toString());
            } finally {
                // Removing the bloom keeps it from feeding later tests.
                conquest.removeBloom(bloom);
            }
        });
    }

    /** Blood tide, world root and siege bloom answer through a strong registered altar. */
    @Test
    void altarCommandsOpenBloodTideWorldRootAndSiegeBloom() {
        ServerPlayer p = progenitor("CommAltar");
        BlackBloodConquestData conquest = BlackBloodConquestData.get(TestGame.LEVEL);
        BlackBloodDomainData domain = BlackBloodDomainData.get(TestGame.LEVEL);
        BlockPos feet = p.blockPosition();
        BlockPos altar = feet.offset(3, 0, 0);
        BlockPos wall = BlockPos.containing(p.getX(), p.getEyeY(), p.getZ() + 40);
        // World Root and Siege Bloom aim at the chunk of the wall 40 blocks ahead, packed here as
        // a long chunk key.
        long targetChunk = ChunkPos.asLong(wall);
        ModConfigSpec.BooleanValue enabled = MoreskillsRaceConfig.get().BlackCommunion.blockInfectionEnabled;
        boolean was = enabled.get();
        // The switch is set by hand rather than through infection() because the cleanup covers a
        // whole area, not one block.
        enabled.set(true);
        try {
            press(p, BC, 3);
            // Before any altar exists, Blood Tide refuses.
            assertTrue(p.messages.getLast().getString().contains("needs at least one registered altar"), p.messages.toString());
            // Lays a 13 by 13 dirt floor under the caster's feet so the altar has ground.
            for (int x = -6; x <= 6; x++) for (int z = -6; z <= 6; z++)
                TestGame.LEVEL.setBlock(feet.offset(x, -1, z), Blocks.DIRT.defaultBlockState(), 3);
            TestGame.LEVEL.setBlock(altar, ModBlocks.BLOOD_ALTAR.get().defaultBlockState(), 3);
            TestGame.LEVEL.setBlock(wall, Blocks.STONE.defaultBlockState(), 3);
            domain.addAltar(altar, p.getUUID()); // as a sacrifice on the placed altar registers it
            // Replaces the new altar's data with a strong entry owned by the caster, which the
            // commands below need to be accepted.
            domain.setAltar(altar, new BlackBloodDomainData.AltarData(p.getUUID(), 100000, 100_000_000, 5));

            // Zeroes the cooldown before mode 3 is pressed again, so the earlier refused press
            // cannot block the cast.
            instance(p, BC).setCoolDown(0, 3);
            press(p, BC, 3);
            assertTrue(p.messages.getLast().getString().startsWith("Command accepted: Blood Tide"), p.messages.toString());
            press(p, BC, 2);
            assertTrue(p.messages.getLast().getString().startsWith("Command accepted: World Root"), p.messages.toString());
            // A root now targets the wall's chunk.
            assertTrue(conquest.hasRootTargeting(targetChunk));
            press(p, BC, 4); // the same chunk is already hunted
            assertTrue(p.messages.getLast().getString().contains("already hunting that chunk"), p.messages.toString());
            // Clearing the roots aimed at that chunk lets Siege Bloom accept it.
            clearRoots(conquest, targetChunk);
            press(p, BC, 4);
            assertTrue(p.messages.getLast().getString().startsWith("Command accepted: Siege Bloom"), p.messages.toString());
        } finally {
            enabled.set(was);
            clearRoots(conquest, targetChunk);
            // Clears the floor, the altar and any blocks the commands placed, in the 13 by 5 by 13
            // box from one block below the feet to three above.
            for (int x = -6; x <= 6; x++) for (int y = -1; y <= 3; y++) for (int z = -6; z <= 6; z++)
                TestGame.LEVEL.setBlock(feet.offset(x, y, z), Blocks.AIR.defaultBlockState(), 3);
            TestGame.LEVEL.setBlock(wall, Blocks.AIR.defaultBlockState(), 3);
            // Drops domain entries whose altar block is gone, then the nodes tied to those altars,
            // so the removed altar leaves no data behind.
            domain.removeMissingAltars(TestGame.LEVEL, ModBlocks.BLOOD_ALTAR.get());
            domain.removeNodesForMissingAltars();
        }
    }

    private static void clearRoots(BlackBloodConquestData conquest, long targetChunk) {
        java.util.List<BlockPos> roots = new java.util.ArrayList<>();
        // Keys are gathered first and removed afterwards, so the roots collection is not changed
        // while forEach walks it.
        conquest.roots().forEach(e -> { if (e.getValue().targetChunk() == targetChunk) roots.add(e.getKey()); });
        roots.forEach(conquest::removeRoot);
        // A root may still be queued for launch at that chunk, so that entry is dropped too.
        conquest.removePendingRootLaunch(targetChunk);
    }

    // ---- void_archive

    @Test
    void voidArchiveCopiesAnAttackersSkillAsAnEchoModeAndCastsIt() {
        ServerPlayer archivist = caster("VoidEcho", VOID);
        slot(archivist, VOID);
        TestGame.skills(archivist).handleSkillToggle(TestGame.skill(VOID));
        ServerPlayer foe = caster("VoidEchoFoe", "green_thumb");
        slot(foe, "green_thumb");
        ManasSkillInstance inst = instance(archivist, VOID);
        // Three modes means nothing has been copied yet, and the loop stops as soon as a fourth
        // appears. At 24% per hit, the chance that all 80 hits miss is 0.76^80, about 3e-10.
        for (int i = 0; i < 80 && inst.getSkill().getModes(inst) == 3; i++) { // each hit copies with 24% chance
            // Clearing the invulnerability window lets every hit register, and restoring health
            // keeps the archivist alive across 80 hits.
            archivist.invulnerableTime = 0;
            archivist.setHealth(archivist.getMaxHealth());
            archivist.hurt(archivist.damageSources().playerAttack(foe), 1.0F);
        }
        // Exactly one echo mode was added, at index 3.
        assertEquals(4, inst.getSkill().getModes(inst), archivist.messages.toString());
        // An empty inventory before the cast shows that the seed found afterwards comes from the
        // echo.
        assertTrue(archivist.getInventory().items.stream().allMatch(s -> s.isEmpty()));
        press(archivist, VOID, 3); // the echoed green_thumb blessing hands out a seed
        assertTrue(archivist.getInventory().items.stream().anyMatch(s -> !s.isEmpty()), archivist.messages.toString());
    }

    @Test
    void voidArchiveSneakLoadoutCastsTheActiveForgedMove() {
        ServerPlayer archivist = caster("VoidForged", VOID);
        Zombie z = zombie(archivist, 0, 6);
        // Only the shape, the name and the cast outcome matter to this test; the other arguments
        // are plain defaults.
        CreatedMove beam = VoidArchiveForgeData.buildMove("Test Beam", "tensura:magic", "", null, 0, 0, MoveShape.BEAM,
                MoveParticleStyle.PORTAL, null, 12, 1.0F, 1.0F, 1.0F, 1, 0, 0, 0, 0, false, false, false, false, false,
                false, false, false, false, false, false, MoveEntityAction.NONE, null, 1, MoveBlockAction.NONE,
                MoveCastMode.DEFAULT, false, false, false);
        ManasSkillInstance inst = instance(archivist, VOID);
        // The last argument is the limit on stored moves; the trimming test below shows that
        // adding past it drops the oldest move.
        assertTrue(VoidArchiveForgeData.addCreatedMove(inst.getOrCreateTag(), beam, 8));
        // Index 0 selects the move just added as the active one.
        VoidArchiveForgeData.setActiveMove(inst.getOrCreateTag(), 0);
        archivist.setShiftKeyDown(true);
        press(archivist, VOID, 2);
        // The last message must be exactly the cast report that names the move.
        assertTrue(archivist.messages.getLast().getString().equals("[VoidArchive] Cast Test Beam"), archivist.messages.toString());
        // A zombie killed outright also counts as hit.
        assertTrue(z.getHealth() < z.getMaxHealth() || !z.isAlive());
        assertTrue(inst.onCoolDown(2));
        // While no screen is open, the player's container menu is its own inventory menu.
        assertSame(archivist.inventoryMenu, archivist.containerMenu, "sneaking casts instead of opening the loadout");
    }

    @Test
    void voidArchiveTrimmingTheOldestMoveKeepsTheEquippedMove() {
        // A bare tag is enough, since these forge-data helpers work on the tag alone.
        CompoundTag tag = new CompoundTag();
        for (String name : List.of("A", "B", "C", "D")) {
            VoidArchiveForgeData.addCreatedMove(tag, VoidArchiveForgeData.buildMove(name, "tensura:magic", "", null, 0, 0, MoveShape.BEAM,
                    MoveParticleStyle.PORTAL, null, 12, 1.0F, 1.0F, 1.0F, 1, 0, 0, 0, 0, false, false, false, false, false,
                    false, false, false, false, false, false, MoveEntityAction.NONE, null, 1, MoveBlockAction.NONE,
                    MoveCastMode.DEFAULT, false, false, false), 3);
            // C is equipped while it is the third stored move, at index 2.
            if (name.equals("C")) assertTrue(VoidArchiveForgeData.equipMove(tag, 2, 4));
        }
        // Adding D exceeds the limit of 3 and drops A; the equipped list must still hold C alone.
        assertEquals(List.of("C"), VoidArchiveForgeData.getEquippedMoves(tag).stream().map(CreatedMove::name).toList(), "A was trimmed");
    }
}
