/*
 * Defines an ultimate skill, unlocked by mastering Greed, whose single mode opens the casino
 * screen for a server player, and keeps that player's chip balance in their persistent data under
 * TAG_ROOT. Kill events award chips, plus a bonus from a streak derived from a running kill count,
 * while player ticks lower the stored streak once every 80 ticks. Each writer reads the root
 * compound, changes it, and stores it back, so chips, streak, kill count and last-kill fields
 * share one compound. The event handlers check hasSkill first, so players without the skill gather
 * nothing.
 */
package com.github.prinevo.moreskills.ability.skill.ultimate;

import com.github.manasmods.manascore.api.skills.ManasSkill;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.api.skills.SkillAPI;
import com.github.manasmods.manascore.api.skills.capability.SkillStorage;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.registry.skill.UniqueSkills;
import com.github.prinevo.moreskills.casino.GreedCasinoProvider;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tensuramoreskills", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class MammonCasinoUltimateSkill extends Skill {
    public static final ResourceLocation ID = new ResourceLocation("tensuramoreskills", "mammon_casino");
    public static final String TAG_ROOT = "tms_mammon_casino";
    public static final String TAG_CHIPS = "chips";
    public static final String TAG_STREAK = "streak"; // 0..3
    public static final String TAG_LAST_KILL_UUID = "last_kill_uuid";
    public static final String TAG_LAST_KILL_GT = "last_kill_gt";

    public MammonCasinoUltimateSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("tensuramoreskills", "textures/skill/ultimate/mammon_casino.png");
    }

    @Override
    public double getObtainingEpCost() {
        return 2_000_000;
    }

    @Override
    public boolean meetEPRequirement(Player entity, double newEP) {
        // Unlocked once Greed is mastered, regardless of EP
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        // Yields true only when Greed is present and mastered; a player without Greed gets false.
        return storage.getSkill(UniqueSkills.GREED.get()).map(inst -> inst.isMastered(entity)).orElse(false);
    }

    @Override
    public int modes() {
        return 1;
    }

    @Override
    public Component getModeName(int mode) {
        return Component.m_237115_("tensuramoreskills.skill.mode.mammon_casino.1");
    }

    @Override
    public void onPressed(ManasSkillInstance inst, LivingEntity ent) {
        // Only server players open the screen; any other caster does nothing.
        if (!(ent instanceof ServerPlayer sp)) return;
        // Open the casino UI
        GreedCasinoProvider.open(sp);
    }

    // Server-side chip bookkeeping
    public static int getChips(ServerPlayer sp) {
        CompoundTag tag = sp.getPersistentData().m_128469_(TAG_ROOT);
        return tag.m_128451_(TAG_CHIPS);
    }

    public static void addChips(ServerPlayer sp, int delta) {
        CompoundTag tag = sp.getPersistentData().m_128469_(TAG_ROOT);
        int cur = tag.m_128451_(TAG_CHIPS);
        // The balance is floored at zero, so a spend larger than the balance leaves 0 rather than
        // a negative count.
        tag.m_128405_(TAG_CHIPS, Math.max(0, cur + delta));
        // The changed compound is stored back under TAG_ROOT so the edit is kept in the player's
        // data.
        sp.getPersistentData().m_128365_(TAG_ROOT, tag);
    }

    public static void resetStreak(ServerPlayer sp) {
        CompoundTag tag = sp.getPersistentData().m_128469_(TAG_ROOT);
        tag.m_128405_(TAG_STREAK, 0);
        sp.getPersistentData().m_128365_(TAG_ROOT, tag);
    }

    public static boolean hasSkill(ServerPlayer sp) {
        SkillStorage storage = SkillAPI.getSkillsFrom(sp);
        if (storage == null) return false;
        // The skill is looked up by ID, so if nothing is registered under it, every player counts
        // as lacking the skill.
        ManasSkill skill = SkillAPI.getSkillRegistry().getValue(ID);
        if (skill == null) return false;
        return storage.getSkill(skill).isPresent();
    }

    @SubscribeEvent
    public static void onKill(LivingDeathEvent event) {
        // Only deaths whose source entity is a ServerPlayer earn chips.
        if (!(event.getSource().m_7639_() instanceof ServerPlayer sp)) return;
        if (sp.f_19853_.f_46443_) return;
        if (!hasSkill(sp)) return;
        CompoundTag tag = sp.getPersistentData().m_128469_(TAG_ROOT);
        long gt = sp.f_19853_.m_46467_();
        String lastUuid = tag.m_128461_(TAG_LAST_KILL_UUID);
        String nowUuid = event.getEntity().m_20148_().toString();
        long lastGt = tag.m_128454_(TAG_LAST_KILL_GT);
        // A second death of the same victim UUID within 80 game ticks of the last credited kill is
        // ignored; a different victim is always credited.
        if (gt - lastGt < 80 && nowUuid.equals(lastUuid)) return;
        // Streak increases by 1 per 10 total kills, capped at 3
        int totalKills = tag.m_128451_("total_kills") + 1;
        tag.m_128405_("total_kills", totalKills);
        // The streak is rebuilt from the kill count, not from the stored streak: the 25th kill
        // gives min(3, 2) = 2 and a gain of 3 chips, and from the 30th kill on the gain stays at
        // 4.
        int streak = Math.min(3, totalKills / 10);
        tag.m_128405_(TAG_STREAK, streak);
        int gain = 1 + streak; // base 1 + streak
        long newChips = (long) tag.m_128451_(TAG_CHIPS) + gain;
        // The sum is done in long and clamped so a balance near Integer.MAX_VALUE cannot wrap
        // negative.
        if (newChips > Integer.MAX_VALUE) newChips = Integer.MAX_VALUE;
        tag.m_128405_(TAG_CHIPS, (int) newChips);
        tag.m_128359_(TAG_LAST_KILL_UUID, nowUuid);
        // The victim and game time are recorded for the duplicate check above.
        tag.m_128356_(TAG_LAST_KILL_GT, gt);
        sp.getPersistentData().m_128365_(TAG_ROOT, tag);
    }

    // Slowly decay streak over time
    @SubscribeEvent
    public static void onTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer sp)) return;
        if (sp.f_19853_.f_46443_) return;
        if (!hasSkill(sp)) return;
        // Decay runs only on ticks where the player's tick count is a multiple of 80, removing one
        // streak level each time.
        if ((sp.f_19797_ % 80) != 0) return;
        CompoundTag tag = sp.getPersistentData().m_128469_(TAG_ROOT);
        int streak = tag.m_128451_(TAG_STREAK);
        if (streak <= 0) return;
        tag.m_128405_(TAG_STREAK, Math.max(0, streak - 1));
        sp.getPersistentData().m_128365_(TAG_ROOT, tag);
    }
}
