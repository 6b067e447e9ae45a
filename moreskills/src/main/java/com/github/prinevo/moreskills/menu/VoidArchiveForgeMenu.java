/*
 * Defines a server-driven editor for building custom moves, with no item slots and all of its
 * state held in integer data slots. The server copy starts from defaults and fills its lists from
 * the player's archive skill. The client copy is rebuilt from a buffer that writeExtraData fills
 * in the same order the client constructor reads it. Button presses arrive as integer ids in
 * clickMenuButton, which changes the matching slot or calls the skill's create methods and then
 * resyncs. broadcastChanges rebuilds the archive lists on the server after each push, so
 * selections and scroll offsets stay within the current list sizes.
 */
package com.github.prinevo.moreskills.menu;

import com.github.prinevo.moreskills.ability.skill.unique.VoidArchiveForgeData;
import com.github.prinevo.moreskills.ability.skill.unique.VoidArchiveSkill;
import com.github.prinevo.moreskills.registry.menu.ModMenus;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.item.ItemStack;

public class VoidArchiveForgeMenu extends AbstractContainerMenu {
    /**
     * Page ids held in the page slot; the screen uses them to choose what to draw, and each has a
     * matching BUTTON_OPEN id below.
     */
    public static final int PAGE_HOME = 0;
    public static final int PAGE_SHAPE = 1;
    public static final int PAGE_CAST = 2;
    public static final int PAGE_DAMAGE = 3;
    public static final int PAGE_EFFECT = 4;
    public static final int PAGE_PARTICLE = 5;
    public static final int PAGE_SUMMON = 6;
    public static final int PAGE_SPECIAL = 7;
    public static final int PAGE_MELEE = 8;
    public static final int PAGE_REVIEW = 9;

    /**
     * Navigation ids, from 10 to 20; each of them switches the page (or resets), resyncs and
     * returns straight away from clickMenuButton.
     */
    public static final int BUTTON_OPEN_SHAPE = 10;
    public static final int BUTTON_OPEN_CAST = 11;
    public static final int BUTTON_OPEN_DAMAGE = 12;
    public static final int BUTTON_OPEN_EFFECT = 13;
    public static final int BUTTON_OPEN_PARTICLE = 14;
    public static final int BUTTON_OPEN_SUMMON = 15;
    public static final int BUTTON_OPEN_SPECIAL = 16;
    public static final int BUTTON_OPEN_MELEE = 17;
    public static final int BUTTON_OPEN_REVIEW = 18;
    public static final int BUTTON_BACK_HOME = 19;
    public static final int BUTTON_RESET_ALL = 20;

    /**
     * Start of each indexed block of ids. clickMenuButton subtracts the base to get the index:
     * shape takes 100–139, cast mode 140–179, particle 180–239, secondary damage 240–299 and block
     * action 300–399.
     */
    public static final int BUTTON_SHAPE_BASE = 100;
    public static final int BUTTON_CAST_BASE = 140;
    public static final int BUTTON_PARTICLE_BASE = 180;
    public static final int BUTTON_SECONDARY_DAMAGE_BASE = 240;
    public static final int BUTTON_BLOCK_ACTION_BASE = 300;

    /**
     * Step buttons, paired as minus then plus. clickMenuButton clamps each pair to its own range.
     */
    public static final int BUTTON_RANGE_MINUS = 400;
    public static final int BUTTON_RANGE_PLUS = 401;
    public static final int BUTTON_RADIUS_MINUS = 402;
    public static final int BUTTON_RADIUS_PLUS = 403;
    public static final int BUTTON_POWER_MINUS = 404;
    public static final int BUTTON_POWER_PLUS = 405;
    public static final int BUTTON_SPEED_MINUS = 406;
    public static final int BUTTON_SPEED_PLUS = 407;
    public static final int BUTTON_BURST_MINUS = 408;
    public static final int BUTTON_BURST_PLUS = 409;
    public static final int BUTTON_DURATION_MINUS = 410;
    public static final int BUTTON_DURATION_PLUS = 411;

    public static final int BUTTON_MELEE_POWER_MINUS = 412;
    public static final int BUTTON_MELEE_POWER_PLUS = 413;
    public static final int BUTTON_MELEE_DURATION_MINUS = 414;
    public static final int BUTTON_MELEE_DURATION_PLUS = 415;
    public static final int BUTTON_SUMMON_COUNT_MINUS = 416;
    public static final int BUTTON_SUMMON_COUNT_PLUS = 417;

    /**
     * Toggle ids; each one flips a single 0/1 slot through flip.
     */
    public static final int BUTTON_TOGGLE_MULTIHIT = 500;
    public static final int BUTTON_TOGGLE_HEAL = 501;
    public static final int BUTTON_TOGGLE_PULL = 502;
    public static final int BUTTON_TOGGLE_LAUNCH = 503;
    public static final int BUTTON_TOGGLE_FOLLOW = 504;
    public static final int BUTTON_TOGGLE_GUARDBREAK = 505;
    public static final int BUTTON_TOGGLE_IGNITE = 506;
    public static final int BUTTON_TOGGLE_SHOCKSLOW = 507;
    public static final int BUTTON_TOGGLE_INVULNERABLE = 508;
    public static final int BUTTON_TOGGLE_GUARDED = 509;
    public static final int BUTTON_TOGGLE_TRAP = 510;

    public static final int BUTTON_TOGGLE_MELEE_ENABLE = 511;
    public static final int BUTTON_TOGGLE_MELEE_DAMAGE = 512;
    public static final int BUTTON_TOGGLE_MELEE_EFFECT = 513;
    public static final int BUTTON_TOGGLE_MELEE_LIFESTEAL = 514;
    public static final int BUTTON_TOGGLE_PROJECTILE_CAST = 515;
    public static final int BUTTON_TOGGLE_SELF_CAST = 516;
    public static final int BUTTON_TOGGLE_AOE_CAST = 517;

    /**
     * Step buttons for the two bypass values, stored in tenths, and for the steal percentage.
     */
    public static final int BUTTON_BARRIER_MINUS = 520;
    public static final int BUTTON_BARRIER_PLUS = 521;
    public static final int BUTTON_RESIST_MINUS = 522;
    public static final int BUTTON_RESIST_PLUS = 523;
    public static final int BUTTON_STEAL_MINUS = 524;
    public static final int BUTTON_STEAL_PLUS = 525;

    /**
     * The first id cycles the move name; the other four call the skill to build a move and return
     * the skill's result.
     */
    public static final int BUTTON_NEXT_NAME = 600;
    public static final int BUTTON_CREATE_ATTACK = 601;
    public static final int BUTTON_CREATE_SUMMON = 602;
    public static final int BUTTON_CREATE_REVIVE = 603;
    public static final int BUTTON_CREATE_MELEE = 604;

    /**
     * Scroll ids move one row at a time; "up" lowers the offset and "down" raises it.
     */
    public static final int BUTTON_SCROLL_DAMAGE_UP = 700;
    public static final int BUTTON_SCROLL_DAMAGE_DOWN = 701;
    public static final int BUTTON_SCROLL_EFFECT_UP = 702;
    public static final int BUTTON_SCROLL_EFFECT_DOWN = 703;
    public static final int BUTTON_SCROLL_ENTITY_UP = 704;
    public static final int BUTTON_SCROLL_ENTITY_DOWN = 705;

    /**
     * Selection bases for the archive lists; the list index is the button id minus the base.
     * Damage takes 800–899, effect takes 900–999, and recorded entity takes every id from 1000 up.
     */
    public static final int BUTTON_SELECT_ARCHIVED_DAMAGE_BASE = 800;
    public static final int BUTTON_SELECT_ARCHIVED_EFFECT_BASE = 900;
    public static final int BUTTON_SELECT_RECORDED_ENTITY_BASE = 1000;

    /**
     * Number of visible list rows; the largest scroll offset is the list size minus this, and
     * never below zero.
     */
    private static final int SELECTOR_ROWS = 6;

    /**
     * The player whose skill instance supplies the archive lists in refreshArchiveLists.
     */
    private final Player player;
    /**
     * True only for menus built by the private server constructor, so list rebuilding in
     * broadcastChanges runs only on the server side.
     */
    private final boolean isServer;

    /**
     * Selector slots, each holding an index into a page's choices. Standalone slots hold plain
     * ints; once registered through addDataSlot, changes made on the server are sent to the open
     * client menu.
     */
    private final DataSlot page = DataSlot.standalone();
    private final DataSlot selectedShape = DataSlot.standalone();
    private final DataSlot selectedCastMode = DataSlot.standalone();
    private final DataSlot selectedParticle = DataSlot.standalone();
    private final DataSlot selectedSecondaryDamage = DataSlot.standalone();
    private final DataSlot selectedName = DataSlot.standalone();
    private final DataSlot selectedRecordedEntity = DataSlot.standalone();
    private final DataSlot selectedBlockAction = DataSlot.standalone();
    private final DataSlot selectedArchivedDamage = DataSlot.standalone();
    private final DataSlot selectedArchivedEffect = DataSlot.standalone();

    /**
     * First visible row of each archive list, kept between zero and size minus SELECTOR_ROWS.
     */
    private final DataSlot damageScroll = DataSlot.standalone();
    private final DataSlot effectScroll = DataSlot.standalone();
    private final DataSlot entityScroll = DataSlot.standalone();

    /**
     * Numeric settings. Names ending in Tenths store ten times the real value, and
     * magiculeStealPercent stores a percentage; the getters further down convert them.
     */
    private final DataSlot range = DataSlot.standalone();
    private final DataSlot radiusTenths = DataSlot.standalone();
    private final DataSlot powerTenths = DataSlot.standalone();
    private final DataSlot speedTenths = DataSlot.standalone();
    private final DataSlot burstCount = DataSlot.standalone();
    private final DataSlot barrierBypassTenths = DataSlot.standalone();
    private final DataSlot resistanceBypassTenths = DataSlot.standalone();
    private final DataSlot magiculeStealPercent = DataSlot.standalone();
    private final DataSlot selfBuffSeconds = DataSlot.standalone();
    private final DataSlot summonCount = DataSlot.standalone();
    private final DataSlot meleePowerTenths = DataSlot.standalone();
    private final DataSlot meleeDurationSeconds = DataSlot.standalone();

    /**
     * Boolean flags stored as 0 or 1, read through the is* getters as "not zero".
     */
    private final DataSlot multiHit = DataSlot.standalone();
    private final DataSlot healCaster = DataSlot.standalone();
    private final DataSlot pullTarget = DataSlot.standalone();
    private final DataSlot launchTarget = DataSlot.standalone();
    private final DataSlot followAim = DataSlot.standalone();
    private final DataSlot guardBreak = DataSlot.standalone();
    private final DataSlot ignite = DataSlot.standalone();
    private final DataSlot shockSlow = DataSlot.standalone();
    private final DataSlot makeInvulnerable = DataSlot.standalone();
    private final DataSlot giveGuarded = DataSlot.standalone();
    private final DataSlot trapTargets = DataSlot.standalone();
    private final DataSlot meleeEnabled = DataSlot.standalone();
    private final DataSlot meleeApplyDamage = DataSlot.standalone();
    private final DataSlot meleeApplyEffect = DataSlot.standalone();
    private final DataSlot meleeLifeSteal = DataSlot.standalone();
    private final DataSlot projectileCast = DataSlot.standalone();
    private final DataSlot selfCast = DataSlot.standalone();
    private final DataSlot aoeCast = DataSlot.standalone();

    /**
     * Archive contents as id strings. They are not data slots, so the client copy is filled only
     * from the opening buffer.
     */
    private final List<String> archivedDamageIds = new ArrayList<>();
    private final List<String> archivedEffectIds = new ArrayList<>();
    private final List<String> recordedEntityIds = new ArrayList<>();
    /**
     * Kill counts kept parallel to recordedEntityIds, so index i in both lists describes the same
     * entity.
     */
    private final List<Integer> recordedEntityKills = new ArrayList<>();

    /**
     * Synced list sizes, the only part of the lists that travels through data slots after the menu
     * opens.
     */
    private final DataSlot archivedDamageSize = DataSlot.standalone();
    private final DataSlot archivedEffectSize = DataSlot.standalone();
    private final DataSlot recordedEntitySize = DataSlot.standalone();

    /**
     * Server-side constructor; the inventory argument is not read here.
     */
    private VoidArchiveForgeMenu(int containerId, Inventory inventory, Player player) {
        super(ModMenus.VOID_ARCHIVE_FORGE_MENU.get(), containerId);
        this.player = player;
        this.isServer = true;
        // Slot registration order sets each slot's sync index. Both constructors call the same
        // method, so server and client indices match, and the defaults are applied only after the
        // slots exist.
        addAllSlots();
        applyDefaults();
    }

    /**
     * Factory for the server side. It fills the archive lists after construction because that
     * needs the player's skills, which the constructor does not read.
     */
    public static VoidArchiveForgeMenu server(int containerId, Inventory inventory, ServerPlayer player) {
        VoidArchiveForgeMenu menu = new VoidArchiveForgeMenu(containerId, inventory, player);
        menu.refreshArchiveLists();
        return menu;
    }

    /**
     * Client-side constructor. It must read values in exactly the order writeExtraData writes
     * them; a missing or extra read shifts every later value and corrupts the lists.
     */
    public VoidArchiveForgeMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf buf) {
        super(ModMenus.VOID_ARCHIVE_FORGE_MENU.get(), containerId);
        this.player = inventory.player;
        this.isServer = false;
        addAllSlots();

        // Thirteen selector and scroll values, in the order of the fields above.
        page.set(buf.readVarInt());
        selectedShape.set(buf.readVarInt());
        selectedCastMode.set(buf.readVarInt());
        selectedParticle.set(buf.readVarInt());
        selectedSecondaryDamage.set(buf.readVarInt());
        selectedName.set(buf.readVarInt());
        selectedRecordedEntity.set(buf.readVarInt());
        selectedBlockAction.set(buf.readVarInt());
        selectedArchivedDamage.set(buf.readVarInt());
        selectedArchivedEffect.set(buf.readVarInt());

        damageScroll.set(buf.readVarInt());
        effectScroll.set(buf.readVarInt());
        entityScroll.set(buf.readVarInt());

        // Twelve numeric settings, still in their stored units (tenths, percent or seconds).
        range.set(buf.readVarInt());
        radiusTenths.set(buf.readVarInt());
        powerTenths.set(buf.readVarInt());
        speedTenths.set(buf.readVarInt());
        burstCount.set(buf.readVarInt());
        barrierBypassTenths.set(buf.readVarInt());
        resistanceBypassTenths.set(buf.readVarInt());
        magiculeStealPercent.set(buf.readVarInt());
        selfBuffSeconds.set(buf.readVarInt());
        summonCount.set(buf.readVarInt());
        meleePowerTenths.set(buf.readVarInt());
        meleeDurationSeconds.set(buf.readVarInt());

        // Eighteen toggle flags as 0 or 1.
        multiHit.set(buf.readVarInt());
        healCaster.set(buf.readVarInt());
        pullTarget.set(buf.readVarInt());
        launchTarget.set(buf.readVarInt());
        followAim.set(buf.readVarInt());
        guardBreak.set(buf.readVarInt());
        ignite.set(buf.readVarInt());
        shockSlow.set(buf.readVarInt());
        makeInvulnerable.set(buf.readVarInt());
        giveGuarded.set(buf.readVarInt());
        trapTargets.set(buf.readVarInt());
        meleeEnabled.set(buf.readVarInt());
        meleeApplyDamage.set(buf.readVarInt());
        meleeApplyEffect.set(buf.readVarInt());
        meleeLifeSteal.set(buf.readVarInt());
        projectileCast.set(buf.readVarInt());
        selfCast.set(buf.readVarInt());
        aoeCast.set(buf.readVarInt());

        // Each list arrives as a count followed by that many strings, read with a limit of
        // Short.MAX_VALUE characters each.
        int damageCount = buf.readVarInt();
        for (int i = 0; i < damageCount; i++) {
            archivedDamageIds.add(buf.readUtf(Short.MAX_VALUE));
        }

        int effectCount = buf.readVarInt();
        for (int i = 0; i < effectCount; i++) {
            archivedEffectIds.add(buf.readUtf(Short.MAX_VALUE));
        }

        int entityCount = buf.readVarInt();
        // Entity entries are interleaved, an id followed by its kill count, so the two parallel
        // lists grow together.
        for (int i = 0; i < entityCount; i++) {
            recordedEntityIds.add(buf.readUtf(Short.MAX_VALUE));
            recordedEntityKills.add(buf.readVarInt());
        }

        // The size slots are set from the lists just read, and any indices the lists can no longer
        // hold are pulled back into range.
        archivedDamageSize.set(archivedDamageIds.size());
        archivedEffectSize.set(archivedEffectIds.size());
        recordedEntitySize.set(recordedEntityIds.size());
        normalizeSelectors();
    }

    /**
     * Writes the opening state that the client constructor reads. The literals below duplicate
     * applyDefaults, so a changed default has to be changed in both places.
     */
    public static void writeExtraData(ServerPlayer player, RegistryFriendlyByteBuf buf) {
        Optional<ManasSkillInstance> optional = getArchiveInstance(player);
        // Initial values, written in the order the client constructor reads them
        buf.writeVarInt(PAGE_HOME);
        // selectedShape starts at 1, the second enum constant, and the remaining selectors and
        // scrolls start at 0.
        buf.writeVarInt(1);
        buf.writeVarInt(0);
        buf.writeVarInt(0);
        buf.writeVarInt(0);
        buf.writeVarInt(0);
        buf.writeVarInt(0);
        buf.writeVarInt(0);
        buf.writeVarInt(0);
        buf.writeVarInt(0);
        buf.writeVarInt(0);
        buf.writeVarInt(0);
        buf.writeVarInt(0);

        // Numeric defaults in stored units: range 8, radius 30 (3.0), power 12 (1.2), speed 10
        // (1.0), burst 1, three bypass or steal values at 0, self-buff 4 seconds, summon count 1,
        // melee power 12 (1.2) and melee duration 20 seconds.
        buf.writeVarInt(8);
        buf.writeVarInt(30);
        buf.writeVarInt(12);
        buf.writeVarInt(10);
        buf.writeVarInt(1);
        buf.writeVarInt(0);
        buf.writeVarInt(0);
        buf.writeVarInt(0);
        buf.writeVarInt(4);
        buf.writeVarInt(1);
        buf.writeVarInt(12);
        buf.writeVarInt(20);

        // Toggles in field order; followAim, giveGuarded, meleeApplyDamage, meleeApplyEffect,
        // projectileCast and aoeCast start on.
        buf.writeVarInt(0);
        buf.writeVarInt(0);
        buf.writeVarInt(0);
        buf.writeVarInt(0);
        buf.writeVarInt(1);
        buf.writeVarInt(0);
        buf.writeVarInt(0);
        buf.writeVarInt(0);
        buf.writeVarInt(0);
        buf.writeVarInt(1);
        buf.writeVarInt(0);
        buf.writeVarInt(0);
        buf.writeVarInt(1);
        buf.writeVarInt(1);
        buf.writeVarInt(0);
        buf.writeVarInt(1);
        buf.writeVarInt(0);
        buf.writeVarInt(1);


        // Without the archive skill, three zero counts are still written so the client's three
        // count reads find data and its lists start empty.
        if (optional.isEmpty() || !(optional.get().getSkill() instanceof VoidArchiveSkill holder)) {
            buf.writeVarInt(0);
            buf.writeVarInt(0);
            buf.writeVarInt(0);
            return;
        }

        ManasSkillInstance instance = optional.get();
        List<VoidArchiveSkill.DamageRecord> damages = holder.getDamageRecords(instance);
        // Damage records are sent by id, effects by the string form of their effect id, and
        // recorded entities as id plus kills, matching the read loops in the client constructor.
        buf.writeVarInt(damages.size());
        for (VoidArchiveSkill.DamageRecord damage : damages) {
            buf.writeUtf(damage.id());
        }

        List<VoidArchiveSkill.EffectRecord> effects = holder.getEffectRecords(instance);
        buf.writeVarInt(effects.size());
        for (VoidArchiveSkill.EffectRecord effect : effects) {
            buf.writeUtf(effect.effectId().toString());
        }

        List<VoidArchiveForgeData.RecordedEntity> recorded = holder.getRecordedEntities(instance);
        buf.writeVarInt(recorded.size());
        for (VoidArchiveForgeData.RecordedEntity entity : recorded) {
            buf.writeUtf(entity.entityId().toString());
            buf.writeVarInt(entity.kills());
        }
    }

    /**
     * Registers the 46 slots; the three size slots come last, after all the editable settings.
     */
    private void addAllSlots() {
        addDataSlot(page);
        addDataSlot(selectedShape);
        addDataSlot(selectedCastMode);
        addDataSlot(selectedParticle);
        addDataSlot(selectedSecondaryDamage);
        addDataSlot(selectedName);
        addDataSlot(selectedRecordedEntity);
        addDataSlot(selectedBlockAction);
        addDataSlot(selectedArchivedDamage);
        addDataSlot(selectedArchivedEffect);

        addDataSlot(damageScroll);
        addDataSlot(effectScroll);
        addDataSlot(entityScroll);

        addDataSlot(range);
        addDataSlot(radiusTenths);
        addDataSlot(powerTenths);
        addDataSlot(speedTenths);
        addDataSlot(burstCount);
        addDataSlot(barrierBypassTenths);
        addDataSlot(resistanceBypassTenths);
        addDataSlot(magiculeStealPercent);
        addDataSlot(selfBuffSeconds);
        addDataSlot(summonCount);
        addDataSlot(meleePowerTenths);
        addDataSlot(meleeDurationSeconds);

        addDataSlot(multiHit);
        addDataSlot(healCaster);
        addDataSlot(pullTarget);
        addDataSlot(launchTarget);
        addDataSlot(followAim);
        addDataSlot(guardBreak);
        addDataSlot(ignite);
        addDataSlot(shockSlow);
        addDataSlot(makeInvulnerable);
        addDataSlot(giveGuarded);
        addDataSlot(trapTargets);
        addDataSlot(meleeEnabled);
        addDataSlot(meleeApplyDamage);
        addDataSlot(meleeApplyEffect);
        addDataSlot(meleeLifeSteal);
        addDataSlot(projectileCast);
        addDataSlot(selfCast);
        addDataSlot(aoeCast);

        addDataSlot(archivedDamageSize);
        addDataSlot(archivedEffectSize);
        addDataSlot(recordedEntitySize);
    }

    /**
     * Server-side defaults, mirrored by the literals in writeExtraData; the page also returns to
     * home.
     */
    private void applyDefaults() {
        page.set(PAGE_HOME);
        selectedShape.set(1);
        selectedCastMode.set(0);
        selectedParticle.set(0);
        selectedSecondaryDamage.set(0);
        selectedName.set(0);
        selectedRecordedEntity.set(0);
        selectedBlockAction.set(0);
        selectedArchivedDamage.set(0);
        selectedArchivedEffect.set(0);

        damageScroll.set(0);
        effectScroll.set(0);
        entityScroll.set(0);

        range.set(8);
        radiusTenths.set(30);
        powerTenths.set(12);
        speedTenths.set(10);
        burstCount.set(1);
        barrierBypassTenths.set(0);
        resistanceBypassTenths.set(0);
        magiculeStealPercent.set(0);
        selfBuffSeconds.set(4);
        summonCount.set(1);
        meleePowerTenths.set(12);
        meleeDurationSeconds.set(20);

        multiHit.set(0);
        healCaster.set(0);
        pullTarget.set(0);
        launchTarget.set(0);
        followAim.set(1);
        guardBreak.set(0);
        ignite.set(0);
        shockSlow.set(0);
        makeInvulnerable.set(0);
        giveGuarded.set(1);
        trapTargets.set(0);
        meleeEnabled.set(0);
        meleeApplyDamage.set(1);
        meleeApplyEffect.set(1);
        meleeLifeSteal.set(0);
        projectileCast.set(1);
        selfCast.set(0);
        aoeCast.set(1);
    }

    /**
     * Resets every setting and selection, including the page, then checks the selections and
     * scroll offsets against the current list sizes.
     */
    private void resetAll() {
        applyDefaults();
        normalizeSelectors();
    }

    @Override
    public boolean clickMenuButton(Player player, int buttonId) {
        Optional<ManasSkillInstance> optional = getArchiveInstance(player);
        // Nothing changes if the player lacks the archive skill or is not a server player, so a
        // client-side call always returns false.
        if (optional.isEmpty() || !(optional.get().getSkill() instanceof VoidArchiveSkill holder) || !(player instanceof ServerPlayer sp)) {
            return false;
        }
        ManasSkillInstance instance = optional.get();

        switch (buttonId) {
            case BUTTON_OPEN_SHAPE -> {
                page.set(PAGE_SHAPE);
                syncArchive(sp, instance);
                return true;
            }
            case BUTTON_OPEN_CAST -> {
                page.set(PAGE_CAST);
                syncArchive(sp, instance);
                return true;
            }
            case BUTTON_OPEN_DAMAGE -> {
                page.set(PAGE_DAMAGE);
                syncArchive(sp, instance);
                return true;
            }
            case BUTTON_OPEN_EFFECT -> {
                page.set(PAGE_EFFECT);
                syncArchive(sp, instance);
                return true;
            }
            case BUTTON_OPEN_PARTICLE -> {
                page.set(PAGE_PARTICLE);
                syncArchive(sp, instance);
                return true;
            }
            case BUTTON_OPEN_SUMMON -> {
                page.set(PAGE_SUMMON);
                syncArchive(sp, instance);
                return true;
            }
            case BUTTON_OPEN_SPECIAL -> {
                page.set(PAGE_SPECIAL);
                syncArchive(sp, instance);
                return true;
            }
            case BUTTON_OPEN_MELEE -> {
                page.set(PAGE_MELEE);
                syncArchive(sp, instance);
                return true;
            }
            case BUTTON_OPEN_REVIEW -> {
                page.set(PAGE_REVIEW);
                syncArchive(sp, instance);
                return true;
            }
            case BUTTON_BACK_HOME -> {
                page.set(PAGE_HOME);
                syncArchive(sp, instance);
                return true;
            }
            case BUTTON_RESET_ALL -> {
                resetAll();
                syncArchive(sp, instance);
                return true;
            }
            // Each step is clamped only at the bound it moves toward. Range 1–40; radius 5–240
            // tenths in steps of 5; power 5–80; speed 2–50; burst 1–12; self-buff 0–60 seconds;
            // melee power 5–80; melee duration 5–120 seconds; summon count 1–16.
            case BUTTON_RANGE_MINUS -> range.set(Math.max(1, range.get() - 1));
            case BUTTON_RANGE_PLUS -> range.set(Math.min(40, range.get() + 1));
            // Radius moves by half a unit: the default 30 (3.0) becomes 35 (3.5) after one plus,
            // and minus stops at 5 (0.5).
            case BUTTON_RADIUS_MINUS -> radiusTenths.set(Math.max(5, radiusTenths.get() - 5));
            case BUTTON_RADIUS_PLUS -> radiusTenths.set(Math.min(240, radiusTenths.get() + 5));
            case BUTTON_POWER_MINUS -> powerTenths.set(Math.max(5, powerTenths.get() - 1));
            case BUTTON_POWER_PLUS -> powerTenths.set(Math.min(80, powerTenths.get() + 1));
            case BUTTON_SPEED_MINUS -> speedTenths.set(Math.max(2, speedTenths.get() - 1));
            case BUTTON_SPEED_PLUS -> speedTenths.set(Math.min(50, speedTenths.get() + 1));
            case BUTTON_BURST_MINUS -> burstCount.set(Math.max(1, burstCount.get() - 1));
            case BUTTON_BURST_PLUS -> burstCount.set(Math.min(12, burstCount.get() + 1));
            // Zero is allowed here, so getSelfBuffDurationTicks can return 0.
            case BUTTON_DURATION_MINUS -> selfBuffSeconds.set(Math.max(0, selfBuffSeconds.get() - 1));
            case BUTTON_DURATION_PLUS -> selfBuffSeconds.set(Math.min(60, selfBuffSeconds.get() + 1));
            case BUTTON_MELEE_POWER_MINUS -> meleePowerTenths.set(Math.max(5, meleePowerTenths.get() - 1));
            case BUTTON_MELEE_POWER_PLUS -> meleePowerTenths.set(Math.min(80, meleePowerTenths.get() + 1));
            case BUTTON_MELEE_DURATION_MINUS -> meleeDurationSeconds.set(Math.max(5, meleeDurationSeconds.get() - 1));
            case BUTTON_MELEE_DURATION_PLUS -> meleeDurationSeconds.set(Math.min(120, meleeDurationSeconds.get() + 1));
            case BUTTON_SUMMON_COUNT_MINUS -> summonCount.set(Math.max(1, summonCount.get() - 1));
            case BUTTON_SUMMON_COUNT_PLUS -> summonCount.set(Math.min(16, summonCount.get() + 1));

            // flip maps 0 to 1 and any other value to 0.
            case BUTTON_TOGGLE_MULTIHIT -> multiHit.set(flip(multiHit));
            case BUTTON_TOGGLE_HEAL -> healCaster.set(flip(healCaster));
            case BUTTON_TOGGLE_PULL -> pullTarget.set(flip(pullTarget));
            case BUTTON_TOGGLE_LAUNCH -> launchTarget.set(flip(launchTarget));
            case BUTTON_TOGGLE_FOLLOW -> followAim.set(flip(followAim));
            case BUTTON_TOGGLE_GUARDBREAK -> guardBreak.set(flip(guardBreak));
            case BUTTON_TOGGLE_IGNITE -> ignite.set(flip(ignite));
            case BUTTON_TOGGLE_SHOCKSLOW -> shockSlow.set(flip(shockSlow));
            case BUTTON_TOGGLE_INVULNERABLE -> makeInvulnerable.set(flip(makeInvulnerable));
            case BUTTON_TOGGLE_GUARDED -> giveGuarded.set(flip(giveGuarded));
            case BUTTON_TOGGLE_TRAP -> trapTargets.set(flip(trapTargets));
            case BUTTON_TOGGLE_MELEE_ENABLE -> meleeEnabled.set(flip(meleeEnabled));
            case BUTTON_TOGGLE_MELEE_DAMAGE -> meleeApplyDamage.set(flip(meleeApplyDamage));
            case BUTTON_TOGGLE_MELEE_EFFECT -> meleeApplyEffect.set(flip(meleeApplyEffect));
            case BUTTON_TOGGLE_MELEE_LIFESTEAL -> meleeLifeSteal.set(flip(meleeLifeSteal));
            case BUTTON_TOGGLE_PROJECTILE_CAST -> projectileCast.set(flip(projectileCast));
            case BUTTON_TOGGLE_SELF_CAST -> selfCast.set(flip(selfCast));
            case BUTTON_TOGGLE_AOE_CAST -> aoeCast.set(flip(aoeCast));

            // Bypass values run from 0 to 10 tenths, which getters turn into 0.0–1.0.
            case BUTTON_BARRIER_MINUS -> barrierBypassTenths.set(Math.max(0, barrierBypassTenths.get() - 1));
            case BUTTON_BARRIER_PLUS -> barrierBypassTenths.set(Math.min(10, barrierBypassTenths.get() + 1));
            case BUTTON_RESIST_MINUS -> resistanceBypassTenths.set(Math.max(0, resistanceBypassTenths.get() - 1));
            case BUTTON_RESIST_PLUS -> resistanceBypassTenths.set(Math.min(10, resistanceBypassTenths.get() + 1));
            // Steal moves by 5 percent within 0–100; at 100, plus gives min(100, 105), so it stays
            // at 100.
            case BUTTON_STEAL_MINUS -> magiculeStealPercent.set(Math.max(0, magiculeStealPercent.get() - 5));
            case BUTTON_STEAL_PLUS -> magiculeStealPercent.set(Math.min(100, magiculeStealPercent.get() + 5));

            // Cycles through the name pool, wrapping with the modulo: with 26 names, index 25 goes
            // back to 0.
            case BUTTON_NEXT_NAME -> selectedName.set((selectedName.get() + 1) % getNamePool().length);
            // Sends every current setting, converted by the getters into real units and enum
            // constants, to the skill. The result decides this method's return value, and the
            // archive is marked dirty even when the skill reports failure.
            case BUTTON_CREATE_ATTACK -> {
                boolean ok = holder.createMoveFromSelection(instance, sp, getCurrentMoveName(), getShape(), getParticle(), null, getSecondaryDamageId(),
                        range.get(), getRadius(), getPower(), getSpeed(), burstCount.get(),
                        getBarrierBypass(), getResistanceBypass(), getMagiculeSteal(), getSelfBuffDurationTicks(),
                        isMultiHit(), isHealCaster(), isPullTarget(), isLaunchTarget(), isFollowAim(), isGuardBreak(), isIgnite(), isShockSlow(),
                        isMakeInvulnerable(), isGiveGuarded(), isTrapTargets(), getBlockAction(), getCastMode(), isProjectileCast(), isSelfCast(), isAoeCast());
                syncArchive(sp, instance);
                return ok;
            }
            case BUTTON_CREATE_SUMMON -> {
                // Summon and revive make the same call and differ only in the boolean argument,
                // false here and true for revive. The selected entity is passed as a raw index
                // into the recorded list.
                boolean ok = holder.createSummonMove(instance, sp, getCurrentMoveName(), selectedRecordedEntity.get(), false, summonCount.get(), getCastMode());
                syncArchive(sp, instance);
                return ok;
            }
            case BUTTON_CREATE_REVIVE -> {
                boolean ok = holder.createSummonMove(instance, sp, getCurrentMoveName(), selectedRecordedEntity.get(), true, summonCount.get(), getCastMode());
                syncArchive(sp, instance);
                return ok;
            }
            case BUTTON_CREATE_MELEE -> {
                // Melee duration is converted from seconds to ticks at 20 per second, so the
                // default 20 seconds becomes 400 ticks.
                boolean ok = holder.createMeleeInfusion(instance, sp, getCurrentMoveName(), getMeleePower(), meleeDurationSeconds.get() * 20,
                        isMeleeApplyDamage(), isMeleeApplyEffect(), isMeleeLifeSteal());
                syncArchive(sp, instance);
                return ok;
            }

            // Scrolling up stops at 0.
            case BUTTON_SCROLL_DAMAGE_UP -> damageScroll.set(Math.max(0, damageScroll.get() - 1));
            // The lowest offset is the list size minus the visible rows. With 10 entries and 6
            // rows the offset stops at 4, and with 6 or fewer entries it stays 0.
            case BUTTON_SCROLL_DAMAGE_DOWN -> damageScroll.set(Math.min(Math.max(0, archivedDamageIds.size() - SELECTOR_ROWS), damageScroll.get() + 1));
            case BUTTON_SCROLL_EFFECT_UP -> effectScroll.set(Math.max(0, effectScroll.get() - 1));
            case BUTTON_SCROLL_EFFECT_DOWN -> effectScroll.set(Math.min(Math.max(0, archivedEffectIds.size() - SELECTOR_ROWS), effectScroll.get() + 1));
            case BUTTON_SCROLL_ENTITY_UP -> entityScroll.set(Math.max(0, entityScroll.get() - 1));
            case BUTTON_SCROLL_ENTITY_DOWN -> entityScroll.set(Math.min(Math.max(0, recordedEntityIds.size() - SELECTOR_ROWS), entityScroll.get() + 1));

            default -> {
                // Indexed ids are checked in ascending blocks. The index is stored without
                // checking it against the size of the choice list; the getters clamp it when it is
                // read.
                if (buttonId >= BUTTON_SHAPE_BASE && buttonId < BUTTON_SHAPE_BASE + 40) {
                    selectedShape.set(buttonId - BUTTON_SHAPE_BASE);
                } else if (buttonId >= BUTTON_CAST_BASE && buttonId < BUTTON_CAST_BASE + 40) {
                    selectedCastMode.set(buttonId - BUTTON_CAST_BASE);
                } else if (buttonId >= BUTTON_PARTICLE_BASE && buttonId < BUTTON_PARTICLE_BASE + 60) {
                    selectedParticle.set(buttonId - BUTTON_PARTICLE_BASE);
                } else if (buttonId >= BUTTON_SECONDARY_DAMAGE_BASE && buttonId < BUTTON_SECONDARY_DAMAGE_BASE + 60) {
                    selectedSecondaryDamage.set(buttonId - BUTTON_SECONDARY_DAMAGE_BASE);
                } else if (buttonId >= BUTTON_BLOCK_ACTION_BASE && buttonId < BUTTON_BLOCK_ACTION_BASE + 100) {
                    selectedBlockAction.set(buttonId - BUTTON_BLOCK_ACTION_BASE);
                } else if (buttonId >= BUTTON_SELECT_ARCHIVED_DAMAGE_BASE && buttonId < BUTTON_SELECT_ARCHIVED_DAMAGE_BASE + 100) {
                    int relative = buttonId - BUTTON_SELECT_ARCHIVED_DAMAGE_BASE;
                    if (relative >= 0 && relative < archivedDamageIds.size()) {
                        selectedArchivedDamage.set(relative);
                    }
                } else if (buttonId >= BUTTON_SELECT_ARCHIVED_EFFECT_BASE && buttonId < BUTTON_SELECT_ARCHIVED_EFFECT_BASE + 100) {
                    int relative = buttonId - BUTTON_SELECT_ARCHIVED_EFFECT_BASE;
                    if (relative >= 0 && relative < archivedEffectIds.size()) {
                        selectedArchivedEffect.set(relative);
                    }
                } else if (buttonId >= BUTTON_SELECT_RECORDED_ENTITY_BASE) {
                    int relative = buttonId - BUTTON_SELECT_RECORDED_ENTITY_BASE;
                    if (relative >= 0 && relative < recordedEntityIds.size()) {
                        selectedRecordedEntity.set(relative);
                    }
                }
            }
        }

        // Shared resync for the step, toggle, scroll and selection branches.
        syncArchive(sp, instance);
        return true;
    }

    private static int flip(DataSlot slot) {
        return slot.get() == 0 ? 1 : 0;
    }

    /**
     * Rebuilds the three lists from the skill on every call, replacing their contents, then
     * updates the size slots and clamps selections. Without the skill everything is emptied and
     * the sizes drop to zero.
     */
    private void refreshArchiveLists() {
        Optional<ManasSkillInstance> optional = getArchiveInstance(player);
        if (optional.isEmpty() || !(optional.get().getSkill() instanceof VoidArchiveSkill holder)) {
            archivedDamageIds.clear();
            archivedEffectIds.clear();
            recordedEntityIds.clear();
            recordedEntityKills.clear();
            archivedDamageSize.set(0);
            archivedEffectSize.set(0);
            recordedEntitySize.set(0);
            return;
        }

        ManasSkillInstance instance = optional.get();
        // Each list is cleared just before it is refilled, so records removed from the skill also
        // disappear here.
        archivedDamageIds.clear();
        for (VoidArchiveSkill.DamageRecord damage : holder.getDamageRecords(instance)) {
            archivedDamageIds.add(damage.id());
        }

        archivedEffectIds.clear();
        for (VoidArchiveSkill.EffectRecord effect : holder.getEffectRecords(instance)) {
            archivedEffectIds.add(effect.effectId().toString());
        }

        recordedEntityIds.clear();
        recordedEntityKills.clear();
        for (VoidArchiveForgeData.RecordedEntity entity : holder.getRecordedEntities(instance)) {
            recordedEntityIds.add(entity.entityId().toString());
            recordedEntityKills.add(entity.kills());
        }

        // Sizes are set after all three lists are rebuilt, and normalizeSelectors relies on the
        // new sizes.
        archivedDamageSize.set(archivedDamageIds.size());
        archivedEffectSize.set(archivedEffectIds.size());
        recordedEntitySize.set(recordedEntityIds.size());
        normalizeSelectors();
    }

    /**
     * Pulls each selection and scroll offset back inside its list. With 3 entries, a selection of
     * 5 becomes 2; with an empty list, max(0, -1) gives 0.
     */
    private void normalizeSelectors() {
        if (selectedArchivedDamage.get() >= archivedDamageIds.size()) {
            selectedArchivedDamage.set(Math.max(0, archivedDamageIds.size() - 1));
        }
        if (selectedArchivedEffect.get() >= archivedEffectIds.size()) {
            selectedArchivedEffect.set(Math.max(0, archivedEffectIds.size() - 1));
        }
        if (selectedRecordedEntity.get() >= recordedEntityIds.size()) {
            selectedRecordedEntity.set(Math.max(0, recordedEntityIds.size() - 1));
        }
        // Caps the scroll at size minus rows: with 8 entries and an offset of 5, the cap is 2.
        damageScroll.set(Math.min(damageScroll.get(), Math.max(0, archivedDamageIds.size() - SELECTOR_ROWS)));
        effectScroll.set(Math.min(effectScroll.get(), Math.max(0, archivedEffectIds.size() - SELECTOR_ROWS)));
        entityScroll.set(Math.min(entityScroll.get(), Math.max(0, recordedEntityIds.size() - SELECTOR_ROWS)));
    }

    /**
     * Builds a fresh 26-entry array on each call; callers take indices modulo its length.
     */
    public String[] getNamePool() {
        return new String[]{
                "Void Strike", "Abyss Pulse", "Ruin Fang", "Eventide Beam", "Soul Breaker",
                "Null Bloom", "Archive Burst", "Night Crown", "Void Summon", "Mourning Star",
                "Gravity Bloom", "Rift Spear", "Starfall Cage", "Dark Current", "Lightning Grave",
                "Cathedral of Null", "Astral Ring", "Midnight Pillar", "Abyssal Bloom", "Velvet Ruin",
                "Sepulcher Rain", "Abyss Walker", "End World", "Soul Tyrant", "Void Edict", "Black Genesis"
        };
    }

    /**
     * Thirteen entries, while the secondary-damage button block allows indices up to 59;
     * getSecondaryDamageId clamps any larger index to the last entry.
     */
    public String[] getSecondaryDamagePool() {
        return new String[]{"", "tensura:sever", "tensura:space", "tensura:dark", "tensura:light", "minecraft:fire",
                "tensura:water", "tensura:wind", "tensura:earth", "tensura:lightning", "tensura:drain", "tensura:magic", "minecraft:physical"};
    }

    public String getCurrentMoveName() {
        String[] pool = getNamePool();
        // The modulo keeps any non-negative stored index inside the pool.
        return pool[selectedName.get() % pool.length];
    }

    public String getSecondaryDamageId() {
        String[] pool = getSecondaryDamagePool();
        // Clamped rather than wrapped: index 20 reads entry 12, and a negative index reads entry
        // 0.
        return pool[Math.max(0, Math.min(selectedSecondaryDamage.get(), pool.length - 1))];
    }

    public int getPage() { return page.get(); }
    public int getDamageScroll() { return damageScroll.get(); }
    public int getEffectScroll() { return effectScroll.get(); }
    public int getEntityScroll() { return entityScroll.get(); }
    public int getSelectorRows() { return SELECTOR_ROWS; }
    /**
     * Counts come from the synced size slots, while the name lookups below read the local lists.
     */
    public int getArchivedDamageCount() { return archivedDamageSize.get(); }
    public int getArchivedEffectCount() { return archivedEffectSize.get(); }
    public int getRecordedEntityCount() { return recordedEntitySize.get(); }
    public int getSelectedArchivedDamageIndex() { return selectedArchivedDamage.get(); }
    public int getSelectedArchivedEffectIndex() { return selectedArchivedEffect.get(); }
    public int getSelectedRecordedEntityIndex() { return selectedRecordedEntity.get(); }

    /**
     * Returns "None" for an index outside the list; otherwise the skill builds the label from the
     * damage id.
     */
    public Component getArchivedDamageName(int index) {
        if (index < 0 || index >= archivedDamageIds.size()) {
            return Component.literal("None");
        }
        return VoidArchiveSkill.getDamageDisplay(archivedDamageIds.get(index));
    }

    public Component getArchivedEffectName(int index) {
        if (index < 0 || index >= archivedEffectIds.size()) {
            return Component.literal("None");
        }
        try {
            // The skill's display method takes a whole record, so one is built with zero numbers
            // around the parsed id. If building the label throws for any reason, including an id
            // that does not parse, the raw id string is shown instead.
            return VoidArchiveSkill.getEffectDisplay(new VoidArchiveSkill.EffectRecord(ResourceLocation.parse(archivedEffectIds.get(index)), 0, 0, 0));
        } catch (Exception ignored) {
            return Component.literal(archivedEffectIds.get(index));
        }
    }

    public Component getRecordedEntityName(int index) {
        if (index < 0 || index >= recordedEntityIds.size()) {
            return Component.literal("None");
        }
        // Shows the id's path with underscores turned into spaces and its first letter
        // upper-cased, so "minecraft:cave_spider" becomes "Cave spider".
        ResourceLocation id = ResourceLocation.parse(recordedEntityIds.get(index));
        String path = id.getPath().replace('_', ' ');
        return Component.literal(Character.toUpperCase(path.charAt(0)) + path.substring(1));
    }

    /**
     * Returns 0 for an index outside the kill list.
     */
    public int getRecordedEntityKills(int index) {
        if (index < 0 || index >= recordedEntityKills.size()) {
            return 0;
        }
        return recordedEntityKills.get(index);
    }

    public Component getSelectedDamageName() {
        // Clamps the selection into the list; with an empty list the index becomes 0, which is out
        // of range, so the result is "None".
        int idx = Math.max(0, Math.min(selectedArchivedDamage.get(), archivedDamageIds.size() - 1));
        return getArchivedDamageName(idx);
    }

    public Component getSelectedEffectName() {
        int idx = Math.max(0, Math.min(selectedArchivedEffect.get(), archivedEffectIds.size() - 1));
        return getArchivedEffectName(idx);
    }

    public Component getSelectedRecordedEntityName() {
        int idx = Math.max(0, Math.min(selectedRecordedEntity.get(), recordedEntityIds.size() - 1));
        return getRecordedEntityName(idx);
    }

    /**
     * Getters turn stored units into real values: radius 30 gives 3.0, steal 25 gives 0.25.
     */
    public int getRangeValue() { return range.get(); }
    public float getRadius() { return radiusTenths.get() / 10.0F; }
    public float getPower() { return powerTenths.get() / 10.0F; }
    public float getSpeed() { return speedTenths.get() / 10.0F; }
    public int getBurstCount() { return burstCount.get(); }
    public float getBarrierBypass() { return barrierBypassTenths.get() / 10.0F; }
    public float getResistanceBypass() { return resistanceBypassTenths.get() / 10.0F; }
    public float getMagiculeSteal() { return magiculeStealPercent.get() / 100.0F; }
    /**
     * Seconds times 20 gives ticks, so the default 4 seconds becomes 80 ticks.
     */
    public int getSelfBuffDurationTicks() { return selfBuffSeconds.get() * 20; }
    public int getSummonCount() { return summonCount.get(); }
    public float getMeleePower() { return meleePowerTenths.get() / 10.0F; }
    public int getMeleeDurationSeconds() { return meleeDurationSeconds.get(); }

    /**
     * Flags read true for any non-zero slot value.
     */
    public boolean isMultiHit() { return multiHit.get() != 0; }
    public boolean isHealCaster() { return healCaster.get() != 0; }
    public boolean isPullTarget() { return pullTarget.get() != 0; }
    public boolean isLaunchTarget() { return launchTarget.get() != 0; }
    public boolean isFollowAim() { return followAim.get() != 0; }
    public boolean isGuardBreak() { return guardBreak.get() != 0; }
    public boolean isIgnite() { return ignite.get() != 0; }
    public boolean isShockSlow() { return shockSlow.get() != 0; }
    public boolean isMakeInvulnerable() { return makeInvulnerable.get() != 0; }
    public boolean isGiveGuarded() { return giveGuarded.get() != 0; }
    public boolean isTrapTargets() { return trapTargets.get() != 0; }
    public boolean isMeleeEnabled() { return meleeEnabled.get() != 0; }
    public boolean isMeleeApplyDamage() { return meleeApplyDamage.get() != 0; }
    public boolean isMeleeApplyEffect() { return meleeApplyEffect.get() != 0; }
    public boolean isMeleeLifeSteal() { return meleeLifeSteal.get() != 0; }
    public boolean isProjectileCast() { return projectileCast.get() != 0; }
    public boolean isSelfCast() { return selfCast.get() != 0; }
    public boolean isAoeCast() { return aoeCast.get() != 0; }

    /**
     * Stored indices are clamped into the enum's length, so an index past the end picks the last
     * constant and a negative index picks the first.
     */
    public VoidArchiveForgeData.MoveShape getShape() {
        VoidArchiveForgeData.MoveShape[] values = VoidArchiveForgeData.MoveShape.values();
        return values[Math.max(0, Math.min(selectedShape.get(), values.length - 1))];
    }

    public VoidArchiveForgeData.MoveParticleStyle getParticle() {
        VoidArchiveForgeData.MoveParticleStyle[] values = VoidArchiveForgeData.MoveParticleStyle.values();
        return values[Math.max(0, Math.min(selectedParticle.get(), values.length - 1))];
    }

    public VoidArchiveForgeData.MoveBlockAction getBlockAction() {
        VoidArchiveForgeData.MoveBlockAction[] values = VoidArchiveForgeData.MoveBlockAction.values();
        return values[Math.max(0, Math.min(selectedBlockAction.get(), values.length - 1))];
    }

    public VoidArchiveForgeData.MoveCastMode getCastMode() {
        VoidArchiveForgeData.MoveCastMode[] values = VoidArchiveForgeData.MoveCastMode.values();
        return values[Math.max(0, Math.min(selectedCastMode.get(), values.length - 1))];
    }

    /**
     * Returns an empty Optional when there is no player or no skill storage; otherwise the result
     * of looking up the archive skill by its id.
     */
    private static Optional<ManasSkillInstance> getArchiveInstance(Player player) {
        if (player == null) {
            return Optional.empty();
        }
        Skills skills = SkillAPI.getSkillsFrom(player);
        if (skills == null) {
            return Optional.empty();
        }
        return skills.getSkill(VoidArchiveSkill.SKILL_ID);
    }

    /**
     * Marks the skill instance and the player's skill storage dirty, then pushes menu changes at
     * once instead of waiting for the next tick.
     */
    private static void syncArchive(ServerPlayer sp, ManasSkillInstance instance) {
        instance.markDirty();
        Skills skills = SkillAPI.getSkillsFrom(sp);
        if (skills != null) {
            skills.markDirty();
        }
        // This targets the player's open menu; when that is this menu, the override below also
        // rebuilds the lists.
        sp.containerMenu.broadcastChanges();
    }

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        if (isServer) {
            refreshArchiveLists();
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }
}
