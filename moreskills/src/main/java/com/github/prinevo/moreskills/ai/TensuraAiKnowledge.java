package com.github.prinevo.moreskills.ai;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Locale;

import net.minecraft.resources.ResourceLocation;

/**
 * What Raphael knows without the wiki: the skills this mod registers. A question that names one of them
 * (its id path, with spaces for underscores) is answered here; any other question gets null.
 */
public final class TensuraAiKnowledge {
    private TensuraAiKnowledge() {
    }

    public static String getLocalAnswer(String question) {
        String q = question == null ? "" : question.toLowerCase(Locale.ROOT);
        ManasSkill best = null;
        String bestName = "";
        for (ManasSkill skill : SkillAPI.getSkillRegistry()) {
            ResourceLocation id = skill.getRegistryName();
            if (id == null || !id.getNamespace().equals("tensuramoreskills")) {
                continue;
            }
            String name = id.getPath().replace('_', ' ');
            // The longest matching name wins, so "true authority of greed" beats "authority of greed".
            if (q.contains(name) && name.length() > bestName.length()) {
                best = skill;
                bestName = name;
            }
        }
        if (best == null) {
            return null;
        }
        int modes = best.getModes(best.createDefaultInstance());
        return "Raphael: Answer. " + bestName.substring(0, 1).toUpperCase(Locale.ROOT) + bestName.substring(1)
                + " is a skill of this world (" + best.getRegistryName() + "), with " + modes
                + (modes == 1 ? " mode." : " modes.");
    }
}
