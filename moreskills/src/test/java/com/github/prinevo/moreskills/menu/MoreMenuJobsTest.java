/*
 * Drives the Void Archive library, forge and loadout menus, the Gene Editor, the I Want limbo
 * cards and the Godly Work menus the way the game opens them. Players come from player(), which
 * spaces them 2000 blocks apart from x = 600000 with 1.0E9 energy. learner adds one skill, and
 * archivist also binds Void Archive to slot 0 and toggles it on so hits and effects are recorded.
 * Each test opens a menu with press, clicks buttons or sends payloads, and checks the skill data,
 * the container, the inventory or the chat. The limbo tests need game time above 0 before the
 * death, and intoLimbo ticks the level once to get there.
 */
package com.github.prinevo.moreskills.menu;

import static org.junit.jupiter.api.Assertions.*;

import com.github.prinevo.moreskills.TestGame;
import com.github.prinevo.moreskills.ability.skill.unique.GeneEditorSkill;
import com.github.prinevo.moreskills.ability.skill.unique.VoidArchiveForgeData;
import com.github.prinevo.moreskills.ability.skill.unique.VoidArchiveForgeData.CreatedMove;
import com.github.prinevo.moreskills.ability.skill.unique.VoidArchiveForgeData.MoveCastMode;
import com.github.prinevo.moreskills.ability.skill.unique.VoidArchiveForgeData.MoveParticleStyle;
import com.github.prinevo.moreskills.ability.skill.unique.VoidArchiveForgeData.MoveShape;
import com.github.prinevo.moreskills.ability.skill.unique.VoidArchiveSkill;
import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.gene.GeneEditorMenu;
import com.github.prinevo.moreskills.handler.GodlyScienceSmitheryHandler;
import com.github.prinevo.moreskills.item.GeneticSyringeItem;
import com.github.prinevo.moreskills.limbo.IWantLimboData;
import com.github.prinevo.moreskills.limbo.IWantLimboMenu;
import com.github.prinevo.moreskills.limbo.IWantLimboRoom;
import com.github.prinevo.moreskills.net.msg.IWantLimboOpenPayload;
import com.github.prinevo.moreskills.net.msg.IWantLimboRerollPayload;
import com.github.prinevo.moreskills.net.msg.IWantLimboSelectPayload;
import com.github.prinevo.moreskills.registry.TenaddexItems;
import dev.architectury.networking.NetworkManager;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.IAbility;
import io.github.manasmods.tensura.util.EnergyHelper;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** The menus MenuJobsTest leaves out: Void Archive, Gene Editor, I Want limbo, Godly Work. */
class MoreMenuJobsTest {
    /**
     * Each player() call takes the next index, so x runs 600000, 602000 and onward, away from
     * other players on the shared level.
     */
    private static final AtomicInteger SPOT = new AtomicInteger();
    /**
     * Skill path passed to TestGame.skill for Void Archive in every test below.
     */
    private static final String VOID = "void_archive";

    /** A fresh operator at its own spot (x >= 600000) with plenty of energy. */
    private static ServerPlayer player(String name) {
        ServerPlayer p = TestGame.player(name);
        p.setPos(600000.0 + SPOT.getAndIncrement() * 2000.0, 64.0, 0.0);
        // Maximums are raised before the current magicule and aura are filled to them.
        EnergyHelper.setMaxMagicule(p, 1.0E9);
        EnergyHelper.setMaxAura(p, 1.0E9);
        TensuraStorages.getExistenceFrom(p).setMagicule(1.0E9);
        TensuraStorages.getExistenceFrom(p).setAura(1.0E9);
        return p;
    }

    /**
     * Fails the test with the skill's name when learnSkill returns false.
     */
    private static ServerPlayer learner(String name, String skill) {
        ServerPlayer p = player(name);
        assertTrue(TestGame.skills(p).learnSkill(TestGame.skill(skill)), "could not learn " + skill);
        return p;
    }

    /**
     * orElseThrow makes a call on an unlearned skill fail at once.
     */
    private static ManasSkillInstance instance(ServerPlayer p, String skill) {
        return TestGame.skills(p).getSkill(TestGame.skill(skill)).orElseThrow();
    }

    /**
     * A press on key slot 0 in the given mode, then a release, is one full tap. The mode picks the
     * menu or the move.
     */
    private static void press(ServerPlayer p, String skill, int mode) {
        TestGame.skills(p).handleSkillPress(TestGame.skill(skill), 0, mode);
        TestGame.skills(p).handleSkillRelease(0);
    }

    /**
     * Spawns the zombie two blocks along +x from the player so damage sources and effects have a
     * nearby living source.
     */
    private static Zombie zombie(ServerPlayer near) {
        Zombie z = EntityType.ZOMBIE.create(TestGame.LEVEL);
        z.setPos(near.getX() + 2, near.getY(), near.getZ());
        TestGame.LEVEL.addFreshEntity(z);
        return z;
    }

    /** An archivist with Void Archive toggled on in slot 0, so hits and effects are recorded. */
    private static ServerPlayer archivist(String name) {
        ServerPlayer p = learner(name, VOID);
        IAbility ability = TensuraStorages.getAbilityFrom(p);
        // Slot 0 of the active preset is bound to Void Archive, and the skill is toggled on, so
        // hits and effects are recorded.
        ability.setAbilitySlot(ability.getActivePreset(), 0, TestGame.skill(VOID), 0);
        instance(p, VOID).setToggled(true);
        return p;
    }

    private static void hit(ServerPlayer p, net.minecraft.world.damagesource.DamageSource source) {
        // Clearing the invulnerability frames lets back-to-back hits all land and be recorded.
        // Refilling health means the 1.0 damage never kills.
        p.invulnerableTime = 0;
        p.setHealth(p.getMaxHealth());
        p.hurt(source, 1.0F);
    }

    // ---- VOID_ARCHIVE_LIBRARY

    @Test
    void voidLibraryUsesDeletesAndClearsRecordsAndEchoes() {
        ServerPlayer p = archivist("VoidLibrary");
        Zombie z = zombie(p);
        // Two hits of different sources make two damage records.
        hit(p, p.damageSources().mobAttack(z));
        hit(p, p.damageSources().magic());
        // Poison and weakness, both sourced from the zombie, make two effect records in that
        // order.
        p.addEffect(new MobEffectInstance(MobEffects.POISON, 200, 1), z);
        p.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 200, 0), z);
        ManasSkillInstance inst = instance(p, VOID);
        VoidArchiveSkill holder = (VoidArchiveSkill) inst.getSkill();
        // Learning green_thumb into sub-slots 0 and 1 makes the two echoes counted below.
        holder.learnSubSkill(inst, p, TestGame.skill("green_thumb"), 0, 0.0);
        holder.learnSubSkill(inst, p, TestGame.skill("green_thumb"), 1, 0.0);

        press(p, VOID, VoidArchiveSkill.MODE_LIBRARY);
        VoidArchiveLibraryMenu menu = assertInstanceOf(VoidArchiveLibraryMenu.class, p.containerMenu);
        // The player's messages are the failure text, to show why a hit was not recorded.
        assertEquals(2, menu.getDamageCount(), p.messages.toString());
        assertEquals(2, menu.getEffectCount());
        assertEquals(2, menu.getEchoCount());
        // The id of the second damage record is kept to follow it through the selection and the
        // delete.
        String second = holder.getDamageRecords(inst).get(1).id();

        // Use: the picked record becomes the one the forge builds from.
        assertTrue(menu.clickMenuButton(p, VoidArchiveLibraryMenu.BUTTON_SELECT_DAMAGE_BASE + 1));
        assertEquals(1, menu.getActiveDamageIndex());
        assertEquals(second, holder.getSelectedDamageRecord(inst).id());
        assertTrue(menu.clickMenuButton(p, VoidArchiveLibraryMenu.BUTTON_SELECT_EFFECT_BASE + 1));
        // Effect row 1 is weakness, the second effect added.
        assertEquals(ResourceLocation.withDefaultNamespace("weakness"), holder.getSelectedEffectRecord(inst).effectId());
        // Delete: the rest moves up and the selection follows it.
        menu.clickMenuButton(p, VoidArchiveLibraryMenu.BUTTON_REMOVE_DAMAGE_BASE);
        assertEquals(1, menu.getDamageCount());
        assertEquals(second, holder.getSelectedDamageRecord(inst).id());
        menu.clickMenuButton(p, VoidArchiveLibraryMenu.BUTTON_REMOVE_EFFECT_BASE);
        assertEquals(1, holder.getEffectRecords(inst).size());
        menu.clickMenuButton(p, VoidArchiveLibraryMenu.BUTTON_REMOVE_ECHO_BASE);
        assertEquals(1, menu.getEchoCount());
        // Three menu modes plus one mode for the echo that is left: 3 + 1 = 4.
        assertEquals(4, holder.getModes(inst), "three menus and one echo mode");
        // Clear all three lists.
        menu.clickMenuButton(p, VoidArchiveLibraryMenu.BUTTON_CLEAR_DAMAGE);
        menu.clickMenuButton(p, VoidArchiveLibraryMenu.BUTTON_CLEAR_EFFECT);
        menu.clickMenuButton(p, VoidArchiveLibraryMenu.BUTTON_CLEAR_ECHO);
        assertEquals(0, menu.getDamageCount() + menu.getEffectCount() + menu.getEchoCount());
        assertTrue(holder.getDamageRecords(inst).isEmpty() && holder.getEffectRecords(inst).isEmpty());
        // With no echoes left, only the three menu modes remain.
        assertEquals(3, holder.getModes(inst));
    }

    @Test
    void voidLibraryRefusals() {
        ServerPlayer p = archivist("VoidLibraryNo");
        hit(p, p.damageSources().mobAttack(zombie(p)));
        ManasSkillInstance inst = instance(p, VOID);
        VoidArchiveSkill holder = (VoidArchiveSkill) inst.getSkill();
        press(p, VOID, VoidArchiveSkill.MODE_LIBRARY);
        VoidArchiveLibraryMenu menu = (VoidArchiveLibraryMenu) p.containerMenu;
        // There is one damage record, so row 5 is past the list. The click selects nothing and
        // deletes nothing.
        menu.clickMenuButton(p, VoidArchiveLibraryMenu.BUTTON_SELECT_DAMAGE_BASE + 5);
        assertEquals(0, menu.getActiveDamageIndex(), "a row past the list is not selected");
        menu.clickMenuButton(p, VoidArchiveLibraryMenu.BUTTON_REMOVE_DAMAGE_BASE + 5);
        assertEquals(1, holder.getDamageRecords(inst).size(), "nor deleted");
        // No sub-skill was learned, so there is no echo to remove and the click returns false.
        assertFalse(menu.clickMenuButton(p, VoidArchiveLibraryMenu.BUTTON_REMOVE_ECHO_BASE), "no echo to delete");
        // Someone without the skill can't drive the menu.
        ServerPlayer other = player("VoidLibraryStranger");
        // A player without Void Archive gets false from the menu, and the records stay as they
        // were.
        assertFalse(menu.clickMenuButton(other, VoidArchiveLibraryMenu.BUTTON_CLEAR_DAMAGE));
        assertEquals(1, holder.getDamageRecords(inst).size());
        // Untoggled, hits are not recorded.
        inst.setToggled(false);
        hit(p, p.damageSources().magic());
        assertEquals(1, holder.getDamageRecords(inst).size());
    }

    // ---- VOID_ARCHIVE_FORGE

    @Test
    void voidForgeBuildsAMoveFromShapeCastModeAndParticles() {
        ServerPlayer p = archivist("VoidForge");
        hit(p, p.damageSources().mobAttack(zombie(p)));
        ManasSkillInstance inst = instance(p, VOID);
        VoidArchiveSkill holder = (VoidArchiveSkill) inst.getSkill();
        String recorded = holder.getDamageRecords(inst).getFirst().id();
        // The maximum magicule before creation, used to check the tax charged when the move is
        // made.
        double maxBefore = EnergyHelper.getMaxMagicule(p);

        press(p, VOID, VoidArchiveSkill.MODE_FORGE);
        VoidArchiveForgeMenu menu = assertInstanceOf(VoidArchiveForgeMenu.class, p.containerMenu);
        // Opens the shape page, and the page number is checked before shapes are picked.
        menu.clickMenuButton(p, VoidArchiveForgeMenu.BUTTON_OPEN_SHAPE);
        assertEquals(VoidArchiveForgeMenu.PAGE_SHAPE, menu.getPage());
        // Shape, cast and particle buttons are a base id plus the enum ordinal, so each choice
        // maps to one button.
        menu.clickMenuButton(p, VoidArchiveForgeMenu.BUTTON_SHAPE_BASE + MoveShape.RING.ordinal());
        menu.clickMenuButton(p, VoidArchiveForgeMenu.BUTTON_CAST_BASE + MoveCastMode.PROJECTILE.ordinal());
        menu.clickMenuButton(p, VoidArchiveForgeMenu.BUTTON_PARTICLE_BASE + MoveParticleStyle.FLAME.ordinal());
        // Two presses bring the range to the 10 checked below.
        menu.clickMenuButton(p, VoidArchiveForgeMenu.BUTTON_RANGE_PLUS);
        menu.clickMenuButton(p, VoidArchiveForgeMenu.BUTTON_RANGE_PLUS);
        menu.clickMenuButton(p, VoidArchiveForgeMenu.BUTTON_TOGGLE_IGNITE);
        // One step of the name cycle gives the name Abyss Pulse.
        menu.clickMenuButton(p, VoidArchiveForgeMenu.BUTTON_NEXT_NAME);
        assertTrue(menu.clickMenuButton(p, VoidArchiveForgeMenu.BUTTON_CREATE_ATTACK));

        CreatedMove move = holder.getCreatedMoves(inst).getFirst();
        assertEquals("Abyss Pulse", move.name());
        assertEquals(MoveShape.RING, move.shape());
        assertEquals(MoveCastMode.PROJECTILE, move.castMode());
        assertEquals(MoveParticleStyle.FLAME, move.particleStyle());
        assertEquals(10, move.range());
        assertTrue(move.ignite());
        assertEquals(recorded, move.primaryDamageId(), "built from the archived damage");
        assertEquals(List.of(0), holder.getEquippedMoveIndices(inst), "a new move is equipped");
        // Creation charges 2% of the maximum magicule. From 1.0E9 that leaves 9.8E8, compared with
        // a tolerance of a millionth of the old maximum.
        assertEquals(maxBefore * 0.98, EnergyHelper.getMaxMagicule(p), maxBefore * 1e-6, "2% max magicule tax");
    }

    @Test
    void voidForgeRefusals() {
        // learner, not archivist, so nothing is recorded and there is no kill to summon from.
        ServerPlayer p = learner("VoidForgeNo", VOID);
        ManasSkillInstance inst = instance(p, VOID);
        VoidArchiveSkill holder = (VoidArchiveSkill) inst.getSkill();
        press(p, VOID, VoidArchiveSkill.MODE_FORGE);
        VoidArchiveForgeMenu menu = (VoidArchiveForgeMenu) p.containerMenu;
        assertFalse(menu.clickMenuButton(p, VoidArchiveForgeMenu.BUTTON_CREATE_SUMMON), "no recorded kill to summon");
        // Forty-five presses are more than enough to reach the cap. Range is clamped at 40 and
        // does not go past it.
        for (int i = 0; i < 45; i++) menu.clickMenuButton(p, VoidArchiveForgeMenu.BUTTON_RANGE_PLUS);
        assertEquals(40, menu.getRangeValue(), "range stops at 40");
        assertTrue(holder.getCreatedMoves(inst).isEmpty());
        // Reopening at once is refused by the forge cooldown.
        p.closeContainer();
        press(p, VOID, VoidArchiveSkill.MODE_FORGE);
        assertEquals("[VoidArchive] Forge is on cooldown", p.messages.getLast().getString());
        assertFalse(p.containerMenu instanceof VoidArchiveForgeMenu);
    }

    // ---- VOID_ARCHIVE_LOADOUT

    private static CreatedMove beam(String name) {
        // A beam move built directly from its data, with tensura:magic damage, PORTAL particles,
        // range 12, every flag false and no entity or block action. Moves are stored straight in
        // the skill tag, with no forge visit.
        return VoidArchiveForgeData.buildMove(name, "tensura:magic", "", null, 0, 0, MoveShape.BEAM,
                MoveParticleStyle.PORTAL, null, 12, 1.0F, 1.0F, 1.0F, 1, 0, 0, 0, 0, false, false, false, false, false,
                false, false, false, false, false, false, VoidArchiveForgeData.MoveEntityAction.NONE, null, 1,
                VoidArchiveForgeData.MoveBlockAction.NONE, MoveCastMode.DEFAULT, false, false, false);
    }

    @Test
    void voidLoadoutEquipsOrdersAndUsesMoves() {
        ServerPlayer p = learner("VoidLoadout", VOID);
        ManasSkillInstance inst = instance(p, VOID);
        VoidArchiveSkill holder = (VoidArchiveSkill) inst.getSkill();
        // Both moves go straight into the skill's tag, so the loadout has two unequipped moves to
        // work with.
        VoidArchiveForgeData.addCreatedMove(inst.getOrCreateTag(), beam("First Beam"), 16);
        VoidArchiveForgeData.addCreatedMove(inst.getOrCreateTag(), beam("Second Beam"), 16);
        Zombie z = zombie(p);
        // The zombie is moved 5 blocks along z, inside the beam's range of 12, so the cast has a
        // target.
        z.setPos(p.getX(), p.getY(), p.getZ() + 5);

        press(p, VOID, VoidArchiveSkill.MODE_LOADOUT);
        VoidArchiveLoadoutMenu menu = assertInstanceOf(VoidArchiveLoadoutMenu.class, p.containerMenu);
        assertEquals(2, menu.getMoveCount());
        // Equip the second move first: equip order is mode order.
        assertTrue(menu.clickMenuButton(p, VoidArchiveLoadoutMenu.BUTTON_EQUIP_MOVE_BASE + 1));
        assertTrue(menu.clickMenuButton(p, VoidArchiveLoadoutMenu.BUTTON_EQUIP_MOVE_BASE));
        assertTrue(menu.isEquipped(0) && menu.isEquipped(1));
        assertEquals("Second Beam", holder.getModeName(inst, 3).getString());
        assertEquals("First Beam", holder.getModeName(inst, 4).getString());
        menu.clickMenuButton(p, VoidArchiveLoadoutMenu.BUTTON_SELECT_MOVE_BASE);
        assertEquals(0, menu.getActiveMoveIndex());

        // Use: the first equipped mode casts the second move.
        press(p, VOID, 3);
        assertEquals("[VoidArchive] Cast Second Beam", p.messages.getLast().getString());
        // The zombie is either hurt or dead, so the cast dealt damage.
        assertTrue(z.getHealth() < z.getMaxHealth() || !z.isAlive());
        assertTrue(inst.onCoolDown(3));

        // Unequipping First Beam removes its mode, leaving 3 + 1 = 4.
        menu.clickMenuButton(p, VoidArchiveLoadoutMenu.BUTTON_UNEQUIP_MOVE_BASE + 1);
        assertEquals(4, holder.getModes(inst));
        // Deleting move 0 removes First Beam, and Second Beam moves up to index 0.
        menu.clickMenuButton(p, VoidArchiveLoadoutMenu.BUTTON_DELETE_MOVE_BASE);
        assertEquals(1, menu.getMoveCount());
        assertEquals("Second Beam", holder.getCreatedMoves(inst).getFirst().name());
        // Only one move is left, so index 7 is refused.
        assertFalse(menu.clickMenuButton(p, VoidArchiveLoadoutMenu.BUTTON_EQUIP_MOVE_BASE + 7), "no such move");
        assertEquals(3, holder.getModes(inst), "nothing equipped any more");
    }

    // ---- GENE_EDITOR

    private static final String THUMB = "skill:tensuramoreskills:green_thumb";

    @Test
    void geneEditorQueuesGenesPageByPageAndWritesASyringe() {
        ServerPlayer p = learner("GeneEditor", "gene_editor");
        List<ResourceLocation> skills = List.of("boogie_woogie", "fungus_infection", "green_thumb", "parasite").stream()
                .map(s -> ResourceLocation.fromNamespaceAndPath("tensuramoreskills", s)).toList();
        // The four skills and two stat amounts make the six genes. HP holds 50.
        GeneEditorSkill.storeGenes(p, skills, 1000.0, 0.0, 50.0, 0.0);
        press(p, "gene_editor", 1);
        GeneEditorMenu menu = assertInstanceOf(GeneEditorMenu.class, p.containerMenu);
        // Six genes at five a page fill page 0 and leave one on page 1, so pages run 0 to 1.
        assertEquals(1, menu.getMaxPage(), "6 genes, 5 a page");

        assertTrue(menu.clickMenuButton(p, GeneEditorMenu.BTN_NEXT));
        // Page 1 holds only the HP gene.
        assertEquals(List.of("stat:hp"), menu.getKeysPage());
        menu.clickMenuButton(p, GeneEditorMenu.BTN_SELECT_BASE);
        // Add 30 then remove 10 queues 30 - 10 = 20 HP in the workshop.
        menu.clickMenuButton(p, GeneEditorMenu.encodeAddAmount(30));
        menu.clickMenuButton(p, GeneEditorMenu.encodeRemoveAmount(10));
        assertEquals(20.0, GeneEditorSkill.getWorkshopAmount(p, "stat:hp"));
        menu.clickMenuButton(p, GeneEditorMenu.BTN_PREV);
        // Row 2 of page 0 is green_thumb, the third gene.
        menu.clickMenuButton(p, GeneEditorMenu.BTN_SELECT_BASE + 2);
        assertEquals(THUMB, menu.getSelectedKey());
        menu.clickMenuButton(p, GeneEditorMenu.BTN_ADD);
        // The workshop now queues HP and green_thumb.
        assertEquals(2, menu.getWorkshopSize());

        ItemStack syringe = new ItemStack(TenaddexItems.GENETIC_SYRINGE.get());
        GeneticSyringeItem.writeEmpty(syringe);
        // The empty syringe goes into the menu slot, which WRITE needs.
        menu.getSlot(GeneEditorMenu.SYRINGE_SLOT).set(syringe);
        assertTrue(menu.clickMenuButton(p, GeneEditorMenu.BTN_WRITE));
        ItemStack written = menu.getSyringeStack();
        assertTrue(GeneticSyringeItem.isFull(written));
        // The syringe holds only green_thumb and the 20 HP queued, and writing empties the
        // workshop.
        assertEquals(List.of(skills.get(2)), GeneticSyringeItem.readSkills(GeneticSyringeItem.getSyringe(written)));
        assertEquals(20.0, GeneticSyringeItem.getSyringe(written).getDouble("HP"), 1e-9);
        assertEquals(0, menu.getWorkshopSize(), "the workshop is used up");
        // HP 50 - 20 written = 30 left in the archive; green_thumb is gone from it.
        List<String> keys = new java.util.ArrayList<>(), counts = new java.util.ArrayList<>(), chosen = new java.util.ArrayList<>();
        GeneEditorSkill.fillStorageLists(p, keys, counts, chosen);
        assertFalse(keys.contains(THUMB));
        // The archive keeps 50 - 20 = 30 HP, shown as "30.0".
        assertEquals("30.0", counts.get(keys.indexOf("stat:hp")));

        // CLEAR gives queued genes back to the archive.
        menu.clickMenuButton(p, GeneEditorMenu.BTN_SELECT_BASE);
        String first = menu.getSelectedKey();
        menu.clickMenuButton(p, GeneEditorMenu.BTN_ADD);
        assertEquals(1, menu.getWorkshopSize());
        menu.clickMenuButton(p, GeneEditorMenu.BTN_CLEAR);
        assertEquals(0, menu.getWorkshopSize());
        // After CLEAR the selected gene shows 1 available again, and the selection is kept.
        assertEquals("1", menu.getSelectedAvailableText());
        assertEquals(first, menu.getSelectedKey());
    }

    @Test
    void geneEditorRefusals() {
        ServerPlayer p = learner("GeneEditorNo", "gene_editor");
        // Only green_thumb is stored, and every stat is 0.
        GeneEditorSkill.storeGenes(p, List.of(ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "green_thumb")), 0, 0, 0, 0);
        press(p, "gene_editor", 1);
        GeneEditorMenu menu = (GeneEditorMenu) p.containerMenu;
        // Asking for 5 still moves one copy, the one stored.
        menu.clickMenuButton(p, GeneEditorMenu.encodeAddAmount(5));
        menu.clickMenuButton(p, GeneEditorMenu.BTN_ADD);
        assertEquals(1.0, GeneEditorSkill.getWorkshopAmount(p, THUMB), "a skill moves one copy, only what is stored");
        // WRITE without a syringe keeps the queue.
        menu.clickMenuButton(p, GeneEditorMenu.BTN_WRITE);
        assertEquals(1.0, GeneEditorSkill.getWorkshopAmount(p, THUMB));
        // A full syringe is not overwritten.
        ItemStack full = new ItemStack(TenaddexItems.GENETIC_SYRINGE.get());
        // A full syringe holding 5 EP and no skills.
        GeneticSyringeItem.writeFull(full, List.of(), 5, 0, 0, 0);
        menu.getSlot(GeneEditorMenu.SYRINGE_SLOT).set(full);
        menu.clickMenuButton(p, GeneEditorMenu.BTN_WRITE);
        assertEquals(1.0, GeneEditorSkill.getWorkshopAmount(p, THUMB));
        // The full syringe keeps its 5 EP and the queue is not spent.
        assertEquals(5.0, GeneticSyringeItem.getSyringe(full).getDouble("EP"), 1e-9);
        // Button 9 matches no gene editor action, so the click returns false.
        assertFalse(menu.clickMenuButton(p, 9), "an unknown button");
        // Closing hands the syringe back.
        p.closeContainer();
        assertTrue(p.getInventory().items.stream().anyMatch(s -> s.getItem() == TenaddexItems.GENETIC_SYRINGE.get()));
    }

    @Test
    void geneEditorDropsTheSyringeOfAPlayerWhoLeft() {
        ServerPlayer p = learner("GeneEditorLeft", "gene_editor");
        press(p, "gene_editor", 1);
        GeneEditorMenu menu = assertInstanceOf(GeneEditorMenu.class, p.containerMenu);
        menu.getSlot(GeneEditorMenu.SYRINGE_SLOT).set(new ItemStack(TenaddexItems.GENETIC_SYRINGE.get()));
        // The player disconnects before the menu closes, so the syringe is not put back into the
        // inventory.
        p.disconnect();
        p.closeContainer();
        assertTrue(p.getInventory().items.stream().noneMatch(s -> s.getItem() == TenaddexItems.GENETIC_SYRINGE.get()));
        // The syringe is dropped as an item entity within two blocks of where the player stood.
        assertTrue(TestGame.LEVEL.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class, p.getBoundingBox().inflate(2))
                .stream().anyMatch(e -> e.getItem().getItem() == TenaddexItems.GENETIC_SYRINGE.get()), "the syringe lies where the player left");
    }

    // ---- I_WANT_LIMBO

    /** Dies to a zombie holding three skills and so enters the limbo room. */
    private static ServerPlayer intoLimbo(String name, boolean mastered) {
        // Mastery is set to the maximum only when asked, which is what gives five rerolls instead
        // of three.
        ServerPlayer p = learner(name, "i_want_to_be_just_like_you");
        if (mastered) {
            ManasSkillInstance inst = instance(p, "i_want_to_be_just_like_you");
            inst.setMastery(inst.getMaxMastery());
        }
        // At game time 0 a Phainon check reads every death as unrevivable (a missing stamp is 0).
        if (TestGame.LEVEL.getGameTime() == 0) TestGame.tick(1);
        Zombie killer = zombie(p);
        // The killer learns three skills before the fatal hit.
        for (String s : List.of("green_thumb", "boogie_woogie", "fungus_infection")) {
            io.github.manasmods.manascore.skill.api.SkillAPI.getSkillsFrom(killer).learnSkill(TestGame.skill(s));
        }
        // 10000 damage from the zombie kills the player outright, which enters limbo.
        p.hurt(TestGame.LEVEL.damageSources().mobAttack(killer), 10000F);
        assertTrue(IWantLimboData.isActive(p), "in limbo");
        return p;
    }

    @Test
    void limboRerollsPicksAFaceDownCardAndRevealsIt() {
        ServerPlayer p = intoLimbo("LimboPlayer", false);
        // An unmastered player starts with three rerolls.
        assertEquals(3, IWantLimboData.rerollsLeft(p));
        // Walking up to card 0 opens the menu on it.
        BlockPos card = IWantLimboRoom.cardPos(p, 0);
        // Moving the player next to card 0 and ticking once opens the menu focused on that card.
        p.teleportTo(card.getX() + 0.5, card.getY() - 2.0, card.getZ() + 1.5);
        TestGame.tick(1);
        IWantLimboMenu menu = assertInstanceOf(IWantLimboMenu.class, p.containerMenu);
        assertEquals(0, menu.getFocusedCard());
        assertEquals(3, menu.getRerollsLeft());

        // A reroll costs one and clears the focus to -1, and the menu is reopened, so it is read
        // again.
        NetworkManager.sendToServer(new IWantLimboRerollPayload());
        menu = assertInstanceOf(IWantLimboMenu.class, p.containerMenu);
        assertEquals(2, menu.getRerollsLeft());
        assertEquals(-1, menu.getFocusedCard());

        IWantLimboData.StoredCard picked = menu.getCards().getFirst();
        // Picking by card id teaches the card's skill and starts the reveal countdown.
        NetworkManager.sendToServer(new IWantLimboSelectPayload(picked.id()));
        assertTrue(TestGame.skills(p).hasSkill(TestGame.skill(picked.skill().getPath())), "the card's skill is learned");
        assertTrue(IWantLimboData.hasPending(p), "revealed, counting down");
        // Ticking one past the reveal time from the config brings the player out of limbo alive.
        TestGame.tick(MoreSkillsConfigs.GRAND.iWantToBeJustLikeYou.cardRevealTicks.get() + 1);
        assertFalse(IWantLimboData.isActive(p), "revived out of limbo");
        assertTrue(p.isAlive());
    }

    @Test
    void limboRefusalsAndMasteredRerolls() {
        ServerPlayer p = intoLimbo("LimboMastered", true);
        assertEquals(5, IWantLimboData.rerollsLeft(p), "5 rerolls when mastered");
        // Six rerolls are sent but only five are allowed, so the count stops at 0.
        for (int i = 0; i < 6; i++) NetworkManager.sendToServer(new IWantLimboRerollPayload());
        assertEquals(0, IWantLimboData.rerollsLeft(p), "no more than 5");
        // Too far from a card to open it, and an unknown card can't be picked.
        p.closeContainer();
        BlockPos center = IWantLimboRoom.cardPos(p, 4);
        // Standing 12 blocks off on x and 3 below card 4 is too far, so the open payload opens
        // nothing.
        p.teleportTo(center.getX() - 12.0, center.getY() - 3.0, center.getZ());
        NetworkManager.sendToServer(new IWantLimboOpenPayload(4));
        assertFalse(p.containerMenu instanceof IWantLimboMenu);
        // No card has id 99, so nothing is picked and no reveal is pending.
        NetworkManager.sendToServer(new IWantLimboSelectPayload(99));
        assertFalse(IWantLimboData.hasPending(p));
        // Clears this player's limbo state before the test ends.
        IWantLimboData.clear(p);
    }

    // ---- GODLY_WORK

    @Test
    void godlyGenesisCraftsTheSelectedWeapon() {
        ServerPlayer p = learner("GodlyGenesis", "godly_scientist");
        // Mode 0 of godly_scientist opens the weapon list.
        press(p, "godly_scientist", 0);
        GodlyWorkMenu menu = assertInstanceOf(GodlyWorkMenu.class, p.containerMenu);
        assertFalse(menu.getEntries().isEmpty(), "weapons to pick from");
        ResourceLocation id = menu.getEntries().getFirst();
        // Button 0 crafts the first entry into the inventory.
        assertTrue(menu.clickMenuButton(p, 0));
        // The player is fresh, so the first non-empty stack is the crafted weapon.
        ItemStack made = p.getInventory().items.stream().filter(s -> !s.isEmpty()).findFirst().orElseThrow();
        assertEquals(id, net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(made.getItem()));
        assertTrue(GodlyScienceSmitheryHandler.isGenesisWeapon(made));
        // Crafting closes the menu and puts mode 0 on cooldown, so the next press opens nothing.
        assertSame(p.inventoryMenu, p.containerMenu, "closed after crafting");
        assertTrue(instance(p, "godly_scientist").onCoolDown(0));
        // On cooldown the key press opens nothing more.
        press(p, "godly_scientist", 0);
        assertSame(p.inventoryMenu, p.containerMenu);
    }

    @Test
    void godlyConstructionBuildsASkillOnce() {
        ServerPlayer p = learner("GodlyBuilder", "godly_smithery");
        press(p, "godly_smithery", 0);
        GodlyWorkMenu menu = assertInstanceOf(GodlyWorkMenu.class, p.containerMenu);
        assertFalse(menu.getEntries().isEmpty(), "skills to build");
        ResourceLocation id = menu.getEntries().getFirst();
        // Valid buttons are 0 to size - 1, so size is refused.
        assertFalse(menu.clickMenuButton(p, menu.getEntries().size()), "past the list");
        assertTrue(menu.clickMenuButton(p, 0));
        // The first entry is a skill id, and clicking it teaches that skill, then closes the menu.
        assertTrue(TestGame.skills(p).getSkill(io.github.manasmods.manascore.skill.api.SkillAPI.getSkillRegistry().get(id)).isPresent());
        assertSame(p.inventoryMenu, p.containerMenu);
    }

    @Test
    void godlyDivineIncrementKeepsItemsPerPage() {
        ServerPlayer p = learner("GodlyArchive", "godly_scientist");
        press(p, "godly_scientist", 1);
        GodlyWorkMenu menu = assertInstanceOf(GodlyWorkMenu.class, p.containerMenu);
        // Three diamonds go into slot 0 of page 0. They are expected to stay with that page.
        menu.getSlot(0).set(new ItemStack(Items.DIAMOND, 3));
        assertTrue(menu.clickMenuButton(p, GodlyWorkMenu.NEXT_PAGE));
        assertEquals(1, menu.getPage());
        assertTrue(menu.getSlot(0).getItem().isEmpty(), "page 1 is empty");
        menu.clickMenuButton(p, GodlyWorkMenu.PREVIOUS_PAGE);
        // Two presses back from page 1 stop at page 0.
        menu.clickMenuButton(p, GodlyWorkMenu.PREVIOUS_PAGE);
        assertEquals(0, menu.getPage(), "no page before the first");
        assertEquals(3, menu.getSlot(0).getItem().getCount());
        assertSame(Items.DIAMOND, menu.getSlot(0).getItem().getItem());
        // Closed and reopened (after its cooldown), the archive still holds it.
        p.closeContainer();
        // The press right after closing is refused by Divine Increment's cooldown.
        press(p, "godly_scientist", 1);
        assertSame(p.inventoryMenu, p.containerMenu, "Divine Increment is on cooldown");
        // The cooldown is cut so the next press opens the menu again, and slot 0 still shows the
        // diamonds.
        instance(p, "godly_scientist").setCoolDown(0, 1);
        press(p, "godly_scientist", 1);
        assertSame(Items.DIAMOND, ((GodlyWorkMenu) p.containerMenu).getSlot(0).getItem().getItem());
    }
}
