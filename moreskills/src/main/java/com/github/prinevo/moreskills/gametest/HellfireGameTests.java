/*
 * Game tests check the three Hellfire-line skills. Each tier should add a tier-scaled Truth bonus
 * to another skill's mastery and learning gains. Only the highest tier held should count, and a
 * seal should switch the bonus off. Saved Truth settings should migrate without losing custom
 * values, and the vertical reach of the field is checked too. A last test checks that Phainon text
 * carries its animation style. Each test spawns a vindicator bearer, teaches it skills, asserts on
 * the result, then discards every spawned entity before calling succeed.
 */
package com.github.prinevo.moreskills.gametest;

import com.github.prinevo.moreskills.ability.skill.shades.PhainonSkill;
import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.handler.hellfire.HellfireLine;
import com.github.prinevo.moreskills.handler.hellfire.HellfireLineSkill;
import com.github.prinevo.moreskills.registry.skill.AllSkills;
import com.github.prinevo.moreskills.registry.skill.ShadeSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.skill.extra.HeatWaveSkill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.ArrayList;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.monster.Vindicator;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("tensuramoreskills")
@PrefixGameTestTemplate(false)
public final class HellfireGameTests {
    /**
     * Spawns a vindicator with no free will at (12,4,12), sets its mastery gain to 1, which the
     * baseline assertions rely on, and gives it a 1e7 magicule cap that it starts with full.
     */
    private static Vindicator bearer(GameTestHelper h){
        Vindicator e=h.spawnWithNoFreeWill(EntityType.VINDICATOR,new Vec3(12,4,12));e.getAttribute(TensuraAttributes.ABILITY_MASTERY_GAIN).setBaseValue(1);e.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(1e7);TensuraStorages.getExistenceFrom(e).setMagicule(1e7);return e;}
    /**
     * Tier 0 maps to Hellfire and tier 1 to Vanir; any other tier maps to Vanitas.
     */
    private static HellfireLineSkill skill(int tier){return tier==0?(HellfireLineSkill)AllSkills.HELLFIRE.get():tier==1?(HellfireLineSkill)AllSkills.VANIR_LORD_OF_HELLFIRE.get():(HellfireLineSkill)AllSkills.VANITAS_KING_OF_INJUSTICE.get();}
    /**
     * Fails the test with an AssertionError if the skill can't be learned. Otherwise it returns
     * the instance stored on the entity, not the default instance that was passed in.
     */
    private static ManasSkillInstance learn(Vindicator e,ManasSkill s){if(!SkillHelper.learnSkill(e,s.createDefaultInstance()))throw new AssertionError("Cannot learn "+s.getRegistryName());return SkillAPI.getSkillsFrom(e).getSkill(s).orElseThrow();}
    /**
     * Heat Wave first gains a plain +1 (100 to 101). With the line skill learned, one point must
     * add 1 plus 3 per tier, e.g. 4 for tier 0 and 10 for tier 2. The skill must also give this
     * without being toggled, and starting one below the maximum must land exactly on the cap.
     */
    private static void mastery(GameTestHelper h,int tier){Vindicator e=bearer(h);ManasSkillInstance i=learn(e,ExtraSkills.HEAT_WAVE.get());i.setMastery(100);i.addMasteryPoint(e);h.assertValueEqual(i.getMastery(),101.0,"Baseline mastery gain");ManasSkillInstance line=learn(e,skill(tier));double before=i.getMastery();i.addMasteryPoint(e);h.assertValueEqual(i.getMastery()-before,1.0+3*(tier+1),"Native tier "+tier+" mastery gain including Truth bonus");h.assertTrue(!line.isToggled(),"Learning/mastery passive unexpectedly requires a toggle");i.setMastery(i.getMaxMastery()-1);i.addMasteryPoint(e);h.assertValueEqual(i.getMastery(),(double)i.getMaxMastery(),"Bonus exceeded mastery cap");e.discard();h.succeed();}
    /**
     * Negative mastery is the learning phase: one learn point moves -100 to -99. With tier 1
     * learned, the same call must add 7.
     */
    private static void learning(GameTestHelper h,int tier){Vindicator e=bearer(h);ManasSkillInstance i=learn(e,ExtraSkills.HEAT_WAVE.get());i.setMastery(-100);((HeatWaveSkill)ExtraSkills.HEAT_WAVE.get()).addLearnPoint(i,e,0,1);h.assertValueEqual(i.getMastery(),-99.0,"Baseline learning gain");learn(e,skill(tier));double before=i.getMastery();((HeatWaveSkill)ExtraSkills.HEAT_WAVE.get()).addLearnPoint(i,e,0,1);h.assertValueEqual(i.getMastery()-before,1.0+3*(tier+1),"Native tier "+tier+" learning gain including Truth bonus");e.discard();h.succeed();}
    /**
     * Each tier gets its own mastery and learning test, run in the shared arena template with a
     * 40-tick timeout.
     */
    @GameTest(template="phainon_arena",timeoutTicks=40)public static void hellfire_mastery_bonus(GameTestHelper h){mastery(h,0);}
    @GameTest(template="phainon_arena",timeoutTicks=40)public static void vanir_mastery_bonus(GameTestHelper h){mastery(h,1);}
    @GameTest(template="phainon_arena",timeoutTicks=40)public static void vanitas_mastery_bonus(GameTestHelper h){mastery(h,2);}
    @GameTest(template="phainon_arena",timeoutTicks=40)public static void hellfire_learning_bonus(GameTestHelper h){learning(h,0);}
    @GameTest(template="phainon_arena",timeoutTicks=40)public static void vanir_learning_bonus(GameTestHelper h){learning(h,1);}
    @GameTest(template="phainon_arena",timeoutTicks=40)public static void vanitas_learning_bonus(GameTestHelper h){learning(h,2);}
    @GameTest(template="phainon_arena",timeoutTicks=40)public static void highest_evolution_bonus_does_not_stack(GameTestHelper h){
        // With all three tiers learned, Truth must be 9, which is Vanitas alone and not the 18 a
        // sum would give.
        Vindicator e=bearer(h);for(int i=0;i<3;i++)learn(e,skill(i));h.assertValueEqual(HellfireLine.truth(e),9,"Highest evolution must supply exactly +9");
        // A seal time 100 ticks past the current game time must bring Truth to zero.
        e.getPersistentData().putLong("HellfireSealUntil",e.level().getGameTime()+100);h.assertValueEqual(HellfireLine.truth(e),0,"Sealed skills still grant Truth");
        // After the seal is cleared and Vanitas forgotten, Truth falls back to Vanir's 6.
        e.getPersistentData().remove("HellfireSealUntil");SkillAPI.getSkillsFrom(e).forgetSkill(skill(2));h.assertValueEqual(HellfireLine.truth(e),6,"Vanir bonus was not restored after losing Vanitas");
        e.discard();h.succeed();}
    @GameTest(template="phainon_arena",timeoutTicks=40)public static void legacy_truth_defaults_upgrade_and_custom_values_remain(GameTestHelper h){
        // Each tier's configured value is saved first and put back in the finally block, even when
        // an assertion fails.
        Vindicator e=bearer(h);for(int i=0;i<3;i++){MoreSkillsConfigs.HellfireTierConfig t=MoreSkillsConfigs.GRAND.hellfireLine.tier(i);int original=t.truth.get();learn(e,skill(i));try{
            // Defaults are 3, 6 and 9. The values 2<<i (2, 4, 8) count as the old defaults, so
            // Truth must report the new default in their place.
            h.assertValueEqual(t.truth.getDefault(),3*(i+1),"New tier defaults");t.truth.set(2<<i);h.assertValueEqual(HellfireLine.truth(e),3*(i+1),"Old saved Truth default did not upgrade");
            // Any other value, such as 11, must be kept as set, and 0 must stay disabled.
            t.truth.set(11);h.assertValueEqual(HellfireLine.truth(e),11,"Custom Truth value was overwritten");t.truth.set(0);h.assertValueEqual(HellfireLine.truth(e),0,"Explicitly disabled Truth was reenabled");
        }finally{t.truth.set(original);SkillAPI.getSkillsFrom(e).forgetSkill(skill(i));}}
        e.discard();h.succeed();}
    /**
     * The bearer stands at (12,4,12). One husk is 16 blocks above it and 4 to the side, one is 22
     * above, and one is at bearer height, 2 blocks past the configured field radius.
     */
    private static void field(GameTestHelper h,int tier){Vindicator e=bearer(h);ManasSkillInstance i=learn(e,skill(tier));Husk inside=h.spawnWithNoFreeWill(EntityType.HUSK,new Vec3(16,20,12));Husk above=h.spawnWithNoFreeWill(EntityType.HUSK,new Vec3(16,26,12));double r=MoreSkillsConfigs.GRAND.hellfireLine.tier(tier).fieldRadius.get();Husk out=h.spawnWithNoFreeWill(EntityType.HUSK,new Vec3(12+r+2,4,12));try{
        // The inside husk passes if it has died or taken damage; the other two must be untouched.
        h.assertTrue(skill(tier).onHeld(i,e,0,0),"All Burning Flames failed to start");h.assertTrue(!inside.isAlive()||inside.getHealth()<inside.getMaxHealth(),"Forty-block field missed an enemy 16 blocks above its center");h.assertValueEqual(above.getHealth(),above.getMaxHealth(),"Field exceeded its twenty-block half-height");h.assertValueEqual(out.getHealth(),out.getMaxHealth(),"Field's horizontal radius changed");
        }finally{skill(tier).onRelease(i,e,1,0,0);e.discard();inside.discard();above.discard();out.discard();}h.succeed();}
    /**
     * Only Vanir and Vanitas are checked here; tier 0 has no field test.
     */
    @GameTest(template="phainon_arena",timeoutTicks=40)public static void vanir_field_is_forty_blocks_tall(GameTestHelper h){field(h,1);}
    @GameTest(template="phainon_arena",timeoutTicks=40)public static void vanitas_field_is_forty_blocks_tall(GameTestHelper h){field(h,2);}
    @GameTest(template="phainon_arena",timeoutTicks=40)public static void phainon_screen_text_carries_animation_style(GameTestHelper h){
        PhainonSkill s=ShadeSkills.PHAINON.get();TensuraSkillInstance i=s.createDefaultInstance();ArrayList<Component> texts=new ArrayList<>();
        // The name, colored name, description and all eight mode names (0 to 7) are collected.
        texts.add(s.getName());texts.add(s.getColoredName());texts.add(s.getSkillDescription());for(int m=0;m<8;m++)texts.add(s.getModeName(i,m));
        // Every character's style must carry an insertion starting with "phainon:"; a component
        // with no characters gives no callback and so passes.
        for(Component text:texts)text.getVisualOrderText().accept((index,style,codepoint)->{h.assertTrue(style.getInsertion()!=null&&style.getInsertion().startsWith("phainon:"),"Phainon screen text lost its animation style: "+text.getString());return true;});
        h.succeed();}
}
