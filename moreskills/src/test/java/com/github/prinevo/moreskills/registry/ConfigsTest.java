/*
 * Checks that the grand config is registered as a common file, that its nirvana archive cap and
 * gene editor multiplier read their spec defaults, and that a value set at runtime takes effect at
 * once: with the cap at 2, three added lives leave only the two newest. The finally block puts the
 * default back, so the last assertion and later tests see 3 again.
 */
package com.github.prinevo.moreskills.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.prinevo.moreskills.TestGame;
import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.nirvana.NirvanaData;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import org.junit.jupiter.api.Test;

class ConfigsTest {
    @Test
    void grandConfigIsRegisteredAndValuesComeFromTheSpecUntilSet() {
        // Reading the static field forces TestGame's class initialization before the mod list is
        // queried.
        TestGame.LEVEL.getClass();
        assertTrue(ModList.get().getModContainerById("tensuramoreskills").orElseThrow().getConfigs().stream()
                .anyMatch(c -> c.getType() == ModConfig.Type.COMMON && c.getFileName().equals("tensuramoreskills-grand.toml")));
        var max = MoreSkillsConfigs.GRAND.nirvana.maxArchiveSize;
        assertEquals(3, max.get());
        assertEquals(1.0D, MoreSkillsConfigs.GRAND.geneEditor.injectedEpToAuraMultiplier.get());
        ServerPlayer player = TestGame.player("ConfigArchive");
        try {
            max.set(2);
            for (int i = 0; i < 3; i++) {
                CompoundTag life = new CompoundTag();
                life.putString("Name", "life" + i);
                NirvanaData.addLife(player, life);
            }
            assertEquals(2, NirvanaData.lives(player).size(), "the set value limits the archive");
            // life0 went in first and is the one dropped, so life1 now sits at index 0.
            assertEquals("life1", NirvanaData.lives(player).getCompound(0).getString("Name"), "the oldest is dropped");
        } finally {
            max.set(max.getDefault());
        }
        assertEquals(3, max.get());
    }
}
