/*
 * Base for shade skills whose icon cycles through a frame array. Each getSkillIcon call advances
 * one frame once at least frameDurationMs has passed since the last change. The frame index and
 * timestamp live on the skill object, so every caller of that object shares one animation.
 */
package com.github.prinevo.moreskills.ability.skill.shades;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public abstract class AnimatedShadeSkill extends Skill {

    private final ResourceLocation[] frames;
    private final long frameDurationMs;

    /**
     * Both start at zero, so the first icon request always advances: currentFrame becomes 1, or
     * wraps to 0 with a single frame.
     */
    private long lastFrameTime;
    private int currentFrame;

    protected AnimatedShadeSkill(SkillType type, ResourceLocation[] frames, long frameDurationMs) {
        super(type);
        this.frames = frames;
        this.frameDurationMs = frameDurationMs;
    }

    @Override
    @Nullable
    public ResourceLocation getSkillIcon() {
        // A null or empty frame array yields no icon instead of an index error.
        if (frames == null || frames.length == 0) return null;

        long now = System.currentTimeMillis();
        if (now - lastFrameTime >= frameDurationMs) {
            currentFrame++;
            // Wraps the index: with three frames the order runs 0, 1, 2, 0.
            if (currentFrame >= frames.length) currentFrame = 0;
            lastFrameTime = now;
        }
        return frames[currentFrame];
    }

    public boolean canBeSlotted(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return true;
    }
}
