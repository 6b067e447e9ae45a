/*
 * Keeps per-player smithing progress in one compound tag in the player's persistent data, and
 * manages one-use "genesis" weapons. `init` registers every listener once. Finishing the use of
 * essence items raises counters and a soul-buff count. That count becomes a multiplier on every
 * attribute the player has, re-applied on login, respawn and clone. Genesis stacks are flagged in
 * item custom data and deleted after a physical hit or after firing. Projectiles they spawn are
 * flagged and discarded when they hit. Crafting a weapon with the Godly Smithery skill adds random
 * enchantments and a mastery point.
 */
package com.github.prinevo.moreskills.handler;

import com.github.prinevo.moreskills.ability.skill.unique.GodlyScientistSkill;
import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.registry.skill.AllSkills;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.EntityEvents;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.registry.item.TensuraMobDropItems;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MaceItem;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class GodlyScienceSmitheryHandler {
    /**
     * Key of the compound tag holding all per-player values; the essence, dragon, soul-buff and
     * projectile-window keys live inside it, while the two genesis flags go on item custom data
     * and projectile persistent data instead.
     */
    private static final String ROOT = "tms_godly_science_smithery";
    private static final String ELEMENTAL_ESSENCE = "elemental_essence";
    private static final String DRAGON_ESSENCE = "dragon_essence";
    private static final String ENDER_DRAGON_KILL = "ender_dragon_kill";
    private static final String SOUL_BUFF = "soul_buff";
    private static final String GENESIS_WEAPON = "tms_godly_genesis_weapon";
    private static final String GENESIS_PROJECTILE = "tms_godly_genesis_projectile";
    private static final String GENESIS_PROJECTILE_UNTIL = "genesis_projectile_until";

    /**
     * Every attribute gets a modifier under this one id, so re-applying replaces rather than
     * stacks, and removal by id clears the buff everywhere.
     */
    private static final ResourceLocation SOUL_BUFF_ID =
            ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "godly_smithery_soul_buff");

    /**
     * Makes repeated `init` calls return early so listeners are registered only once; the flag is
     * a plain static, so `init` should be called from one thread.
     */
    private static boolean initialized;

    private GodlyScienceSmitheryHandler() {
    }

    public static void init() {
        if (initialized) return;
        initialized = true;

        NeoForge.EVENT_BUS.addListener(GodlyScienceSmitheryHandler::onItemFinished);
        NeoForge.EVENT_BUS.addListener(GodlyScienceSmitheryHandler::onItemStopped);
        NeoForge.EVENT_BUS.addListener(GodlyScienceSmitheryHandler::onLivingDeath);
        NeoForge.EVENT_BUS.addListener(GodlyScienceSmitheryHandler::onClone);
        NeoForge.EVENT_BUS.addListener(GodlyScienceSmitheryHandler::onLogin);
        NeoForge.EVENT_BUS.addListener(GodlyScienceSmitheryHandler::onCrafted);
        NeoForge.EVENT_BUS.addListener(GodlyScienceSmitheryHandler::onAttackEntity);
        NeoForge.EVENT_BUS.addListener(GodlyScienceSmitheryHandler::onRespawn);
        NeoForge.EVENT_BUS.addListener(GodlyScienceSmitheryHandler::onEntityJoin);
        TensuraEntityEvents.LIVING_POST_DAMAGE.register(GodlyScienceSmitheryHandler::onPostDamage);
        // Projectiles fired from a genesis weapon vanish once they hit something
        EntityEvents.PROJECTILE_HIT.register((hitResult, projectile, deflection, result) -> {
            if (projectile.getPersistentData().getBoolean(GENESIS_PROJECTILE)
                    && projectile.level() instanceof ServerLevel level) {
                level.getServer().execute(projectile::discard);
            }
        });

        // When a player who already owns Godly Scientist unlocks a magic skill, that skill is
        // mastered in a server task; the skill is looked up again by id inside the task so the
        // stored instance is used. The event is always passed, so the unlock itself proceeds.
        SkillEvents.UNLOCK_SKILL.register((instance, entity, message) -> {
            if (entity instanceof ServerPlayer player
                    && SkillAPI.getSkillsFrom(player).getSkill(AllSkills.GODLY_SCIENTIST.get()).isPresent()
                    && GodlyScientistSkill.isMagic(instance)) {
                var skillId = instance.getSkillId();
                player.server.execute(() -> SkillAPI.getSkillsFrom(player).getSkill(skillId)
                        .ifPresent(value -> GodlyScientistSkill.masterMagicInstance(player, value)));
            }
            return EventResult.pass();
        });
    }

    /**
     * Missing keys read as 0 or false, so a player with no history reports zero essences; note
     * `root` also creates the empty root tag as a side effect.
     */
    public static int getElementalEssenceCount(Player player) {
        return root(player).getInt(ELEMENTAL_ESSENCE);
    }

    public static int getDragonEssenceCount(Player player) {
        return root(player).getInt(DRAGON_ESSENCE);
    }

    public static boolean hasKilledEnderDragon(Player player) {
        return root(player).getBoolean(ENDER_DRAGON_KILL);
    }

    public static long getSoulBuffCount(Player player) {
        return root(player).getLong(SOUL_BUFF);
    }

    /**
     * The existing custom data is copied and extended, so other tags on the item survive. The
     * stack is then forced to a single, fresh item with one point of durability and without the
     * unbreakable component.
     */
    public static void markGenesisWeapon(ItemStack stack) {
        var tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tag.putBoolean(GENESIS_WEAPON, true);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        stack.set(DataComponents.MAX_STACK_SIZE, 1);
        stack.set(DataComponents.MAX_DAMAGE, 1);
        stack.set(DataComponents.DAMAGE, 0);
        stack.remove(DataComponents.UNBREAKABLE);
    }

    /**
     * Checking `has` first avoids copying a tag for items with no custom data; a stack whose tag
     * lacks the flag reads false.
     */
    public static boolean isGenesisWeapon(ItemStack stack) {
        return !stack.isEmpty()
                && stack.has(DataComponents.CUSTOM_DATA)
                && stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag()
                .getBoolean(GENESIS_WEAPON);
    }

    /**
     * The old buff is removed first, so dropping to a count of zero or losing Godly Smithery
     * clears it. Example: count 3 with 0.05 per essence gives 0.15. Under ADD_MULTIPLIED_TOTAL
     * each attribute's final value is multiplied by 1.15. Non-players end with the buff removed
     * and none added.
     */
    public static void applySoulBuff(LivingEntity entity) {
        removeSoulBuff(entity);
        if (!(entity instanceof Player player)) return;
        long count = getSoulBuffCount(player);
        if (count <= 0 || SkillAPI.getSkillsFrom(entity).getSkill(AllSkills.GODLY_SMITHERY.get()).isEmpty()) return;
        double amount = count * MoreSkillsConfigs.GRAND.godlySmithery.soulBuffPerEssence.get();
        BuiltInRegistries.ATTRIBUTE.holders().forEach(holder -> {
            AttributeInstance instance = entity.getAttribute(holder);
            if (instance != null) {
                instance.addOrReplacePermanentModifier(new AttributeModifier(SOUL_BUFF_ID, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
        });
    }

    /**
     * Walks every registered attribute, because the buff was added to all of them; attributes the
     * entity lacks return null and are skipped.
     */
    public static void removeSoulBuff(LivingEntity entity) {
        BuiltInRegistries.ATTRIBUTE.holders().forEach(holder -> {
            AttributeInstance instance = entity.getAttribute(holder);
            if (instance != null) instance.removeModifier(SOUL_BUFF_ID);
        });
    }

    /**
     * Fires when using an item completes. The elemental and dragon counters rise whether or not
     * the player has a skill. The soul count rises for any item whose registry path contains
     * "essence", but only with Godly Smithery, and the buff is re-applied right away.
     */
    private static void onItemFinished(LivingEntityUseItemEvent.Finish event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ItemStack consumed = event.getItem();
        if (consumed.is(TensuraMobDropItems.ELEMENTAL_ESSENCE.get())) addPersistentInt(player, ELEMENTAL_ESSENCE, 1);
        if (consumed.is(TensuraMobDropItems.DRAGON_ESSENCE.get())) addPersistentInt(player, DRAGON_ESSENCE, 1);

        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(consumed.getItem());
        if (itemId != null
                && itemId.getPath().contains("essence")
                && SkillAPI.getSkillsFrom(player).getSkill(AllSkills.GODLY_SMITHERY.get()).isPresent()) {
            addPersistentLong(player, SOUL_BUFF, 1);
            applySoulBuff(player);
        }
    }

    /**
     * Fires when a use is released before it finishes, such as letting go of a drawn bow. It opens
     * the one-tick window so the projectile that spawns afterwards is flagged.
     */
    private static void onItemStopped(LivingEntityUseItemEvent.Stop event) {
        if (event.getEntity() instanceof ServerPlayer player
                && isGenesisWeapon(event.getItem())
                && isProjectileCapable(event.getItem())) {
            armGenesisProjectile(player);
        }
    }

    /**
     * The direct killer is preferred; the dragon's kill credit is the fallback when the damage
     * source's entity is not a player.
     */
    private static void onLivingDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof EnderDragon dragon) {
            Entity source = event.getSource().getEntity();
            if (source instanceof ServerPlayer player) {
                setPersistentBoolean(player, ENDER_DRAGON_KILL, true);
            } else if (dragon.getKillCredit() instanceof ServerPlayer player) {
                setPersistentBoolean(player, ENDER_DRAGON_KILL, true);
            }
        }
    }

    /**
     * Carries four keys from the old player to the new one. Essence counters and the dragon flag
     * always survive. The soul count resets to zero on death and is kept otherwise, as when
     * returning from the End. The projectile window is not carried.
     */
    private static void onClone(PlayerEvent.Clone event) {
        CompoundTag oldRoot = root(event.getOriginal()).copy();
        CompoundTag newRoot = root(event.getEntity());
        newRoot.putInt(ELEMENTAL_ESSENCE, oldRoot.getInt(ELEMENTAL_ESSENCE));
        newRoot.putInt(DRAGON_ESSENCE, oldRoot.getInt(DRAGON_ESSENCE));
        newRoot.putBoolean(ENDER_DRAGON_KILL, oldRoot.getBoolean(ENDER_DRAGON_KILL));
        newRoot.putLong(SOUL_BUFF, event.isWasDeath() ? 0 : oldRoot.getLong(SOUL_BUFF));
        event.getEntity().getPersistentData().put(ROOT, newRoot);
        // Clears modifiers the new entity may hold, then rebuilds the buff only when the clone was
        // not a death, since the count is zero after one.
        removeSoulBuff(event.getEntity());
        if (!event.isWasDeath()) applySoulBuff(event.getEntity());
    }

    /**
     * On login the attribute modifiers are rebuilt from the stored count so they match it; passive
     * skill state is restored first.
     */
    private static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            GodlyScientistSkill.restorePassiveState(player);
            applySoulBuff(player);
        }
    }

    /**
     * Same restoration as login, run for the fresh player entity after respawn.
     */
    private static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            GodlyScientistSkill.restorePassiveState(player);
            applySoulBuff(player);
        }
    }

    /**
     * Only players with Godly Smithery who craft something `isWeapon` accepts get anything. Each
     * crafted result gains the configured number of random enchantments and grants one mastery
     * point.
     */
    private static void onCrafted(PlayerEvent.ItemCraftedEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || SkillAPI.getSkillsFrom(player).getSkill(AllSkills.GODLY_SMITHERY.get()).isEmpty()) {
            return;
        }

        ItemStack crafted = event.getCrafting();
        if (!isWeapon(crafted)) return;

        addRandomEnchantments(player, crafted, MoreSkillsConfigs.GRAND.godlySmithery.randomCraftedEnchantments.get());
        SkillAPI.getSkillsFrom(player).getSkill(AllSkills.GODLY_SMITHERY.get())
                .ifPresent(instance -> instance.addMasteryPoint(player));
    }

    /**
     * The held genesis stack is deleted through the server executor when an attack starts;
     * `deleteGenesisStack` re-checks the flag before acting.
     */
    private static void onAttackEntity(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ItemStack stack = player.getMainHandItem();
        if (isGenesisWeapon(stack)) {
            player.server.execute(() -> deleteGenesisStack(player, stack));
        }
    }

    /**
     * Only physical attacks whose source entity is a player count. The main hand is checked first
     * and the offhand only if the main hand is not genesis, so one hit consumes at most one stack.
     */
    private static void onPostDamage(LivingEntity target, DamageSource source, float amount) {
        if (!(source.getEntity() instanceof ServerPlayer player) || !TensuraDamageHelper.isPhysicalAttack(source)) {
            return;
        }
        ItemStack stack = player.getMainHandItem();
        if (isGenesisWeapon(stack)) {
            deleteGenesisStack(player, stack);
        } else {
            ItemStack offhand = player.getOffhandItem();
            if (isGenesisWeapon(offhand)) {
                deleteGenesisStack(player, offhand);
            }
        }
    }

    /**
     * Handles server-side projectiles owned by a player. A projectile is flagged when either hand
     * holds a projectile-capable genesis stack (main hand preferred) or the arming window is still
     * open. Example: armed at tick 100, the stored value is 101, so projectiles joining at tick
     * 100 or 101 are flagged and one at 102 is not. Each flagged projectile re-arms the window, so
     * several spawned together are all flagged even after the stack is queued for deletion.
     */
    private static void onEntityJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()
                || !(event.getEntity() instanceof Projectile projectile)
                || !(projectile.getOwner() instanceof ServerPlayer player)) {
            return;
        }
        ItemStack mainHand = player.getMainHandItem();
        ItemStack offhand = player.getOffhandItem();
        ItemStack genesis = isGenesisWeapon(mainHand) && isProjectileCapable(mainHand)
                ? mainHand
                : isGenesisWeapon(offhand) && isProjectileCapable(offhand) ? offhand : ItemStack.EMPTY;
        CompoundTag data = root(player);
        boolean armed = data.getLong(GENESIS_PROJECTILE_UNTIL) >= player.level().getGameTime();
        if (genesis.isEmpty() && !armed) return;

        projectile.getPersistentData().putBoolean(GENESIS_PROJECTILE, true);
        armGenesisProjectile(player);
        if (!genesis.isEmpty()) {
            player.server.execute(() -> deleteGenesisStack(player, genesis));
        }
    }

    /**
     * Vanilla launcher types match directly; other items match by substrings of their registry
     * path or their lowercased simple class name. An item with no registry key is rejected.
     */
    private static boolean isProjectileCapable(ItemStack stack) {
        if (stack.getItem() instanceof ProjectileWeaponItem || stack.getItem() instanceof TridentItem) {
            return true;
        }
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (id == null) return false;
        String path = id.getPath();
        String className = stack.getItem().getClass().getSimpleName().toLowerCase(Locale.ROOT);
        return path.contains("bow")
                || path.contains("crossbow")
                || path.contains("gun")
                || path.contains("rifle")
                || path.contains("cannon")
                || path.contains("blaster")
                || path.contains("launcher")
                || path.contains("trident")
                || path.contains("staff")
                || path.contains("wand")
                || className.contains("bow")
                || className.contains("gun")
                || className.contains("rifle")
                || className.contains("projectile")
                || className.contains("staff")
                || className.contains("wand");
    }

    /**
     * Stores the current game time plus one, giving the window described in `onEntityJoin`.
     */
    private static void armGenesisProjectile(ServerPlayer player) {
        CompoundTag data = root(player);
        data.putLong(GENESIS_PROJECTILE_UNTIL, player.level().getGameTime() + 1);
        player.getPersistentData().put(ROOT, data);
    }

    /**
     * The flag is re-checked because the task may run after the stack was swapped or changed.
     * Shrinking by the whole count empties the stack, and the inventory is marked changed so the
     * removal is saved and synced.
     */
    private static void deleteGenesisStack(ServerPlayer player, ItemStack stack) {
        if (!isGenesisWeapon(stack)) return;
        stack.shrink(stack.getCount());
        player.getInventory().setChanged();
    }

    /**
     * Only enchantments not already on the stack are candidates. `fallback` holds all of them, and
     * `compatible` only those whose `canEnchant` accepts this stack. Both lists are shuffled with
     * seeds drawn from the player's random source.
     */
    private static void addRandomEnchantments(ServerPlayer player, ItemStack stack, int count) {
        ItemEnchantments existing = stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
        List<Holder.Reference<Enchantment>> compatible = new ArrayList<>();
        List<Holder.Reference<Enchantment>> fallback = new ArrayList<>();
        player.registryAccess().registryOrThrow(Registries.ENCHANTMENT).holders().forEach(holder -> {
            boolean present = existing.entrySet().stream().anyMatch(entry -> entry.getKey().equals(holder));
            if (!present) {
                fallback.add(holder);
                if (holder.value().canEnchant(stack)) compatible.add(holder);
            }
        });
        Collections.shuffle(compatible, new Random(player.getRandom().nextLong()));
        Collections.shuffle(fallback, new Random(player.getRandom().nextLong()));

        // Compatible enchantments are taken first, then the rest is filled from the fallback list.
        // Example: count 3 with two compatible candidates gives both plus one more from fallback.
        // A count of zero or less selects nothing, and a count above the candidates takes every
        // candidate.
        List<Holder.Reference<Enchantment>> selected = new ArrayList<>();
        for (Holder.Reference<Enchantment> enchantment : compatible) {
            if (selected.size() >= count) break;
            selected.add(enchantment);
        }
        for (Holder.Reference<Enchantment> enchantment : fallback) {
            if (selected.size() >= count) break;
            if (!selected.contains(enchantment)) selected.add(enchantment);
        }

        for (Holder.Reference<Enchantment> enchantment : selected) {
            // `nextInt(max)` yields 0 to max-1, so levels run from 1 to the maximum. Clamping max
            // to at least 1 keeps `nextInt` from receiving zero.
            int max = Math.max(1, enchantment.value().getMaxLevel());
            stack.enchant(enchantment, 1 + player.getRandom().nextInt(max));
        }
    }

    /**
     * Vanilla weapon classes pass immediately; otherwise name rules apply, with exclusions checked
     * before weapon names. Example: a path like "blade_template" contains "blade" but is rejected
     * first by "template".
     */
    public static boolean isWeapon(ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (stack.getItem() instanceof SwordItem
                || stack.getItem() instanceof ProjectileWeaponItem
                || stack.getItem() instanceof TridentItem
                || stack.getItem() instanceof MaceItem) {
            return true;
        }

        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (id == null) return false;

        String path = id.getPath().toLowerCase(Locale.ROOT);
        String className = stack.getItem().getClass().getSimpleName().toLowerCase(Locale.ROOT);
        if (isExcludedWeaponEntry(path, className)) return false;
        return hasWeaponName(path, className);
    }

    /**
     * Rejects tool-like and decorative entries whose names could otherwise hit a weapon word; hoes
     * are matched only as a suffix ("_hoe" in the path, "hoeitem" in the class).
     */
    private static boolean isExcludedWeaponEntry(String path, String className) {
        return path.contains("pottery")
                || path.contains("sherd")
                || path.contains("pattern")
                || path.contains("template")
                || path.contains("spawn_egg")
                || path.contains("music_disc")
                || path.contains("banner")
                || path.contains("pickaxe")
                || path.contains("shovel")
                || path.endsWith("_hoe")
                || path.contains("_tool")
                || className.contains("pickaxe")
                || className.contains("shovel")
                || className.endsWith("hoeitem")
                || className.contains("toolitem");
    }

    /**
     * "bow" and "gun" use exact, prefix, suffix or underscore-bounded matches rather than plain
     * substrings. Example: "gunpowder" matches none of the gun rules. Class names are tested by
     * suffix for the item-type endings.
     */
    private static boolean hasWeaponName(String path, String className) {
        return path.contains("sword")
                || path.contains("blade")
                || path.contains("dagger")
                || path.contains("knife")
                || path.contains("katana")
                || path.contains("rapier")
                || path.contains("saber")
                || path.contains("sabre")
                || path.contains("scimitar")
                || path.contains("spear")
                || path.contains("lance")
                || path.contains("halberd")
                || path.contains("glaive")
                || path.contains("scythe")
                || path.contains("trident")
                || path.contains("chakram")
                || path.contains("boomerang")
                || path.contains("whip")
                || path.contains("gauntlet")
                || path.contains("claw")
                || path.contains("battleaxe")
                || path.contains("battle_axe")
                || path.contains("waraxe")
                || path.contains("war_axe")
                || path.contains("warhammer")
                || path.contains("war_hammer")
                || path.contains("battlehammer")
                || path.contains("battle_hammer")
                || path.contains("crossbow")
                || path.equals("bow")
                || path.endsWith("_bow")
                || path.startsWith("bow_")
                || path.contains("_bow_")
                || path.endsWith("longbow")
                || path.endsWith("shortbow")
                || path.contains("pistol")
                || path.contains("musket")
                || path.contains("rifle")
                || path.contains("blaster")
                || path.contains("launcher")
                || path.contains("cannon")
                || path.contains("firearm")
                || path.equals("gun")
                || path.endsWith("_gun")
                || path.startsWith("gun_")
                || path.contains("_gun_")
                || path.endsWith("_staff")
                || path.endsWith("_wand")
                || path.contains("weapon")
                || className.contains("sword")
                || className.contains("blade")
                || className.contains("dagger")
                || className.contains("knife")
                || className.contains("katana")
                || className.contains("rapier")
                || className.contains("spear")
                || className.contains("lance")
                || className.contains("halberd")
                || className.contains("glaive")
                || className.contains("scythe")
                || className.contains("trident")
                || className.contains("mace")
                || className.contains("weapon")
                || className.endsWith("bowitem")
                || className.endsWith("gunitem")
                || className.endsWith("rifleitem")
                || className.endsWith("pistolitem")
                || className.endsWith("staffitem")
                || className.endsWith("wanditem");
    }

    /**
     * `getCompound` returns a new empty tag when the key is absent. Putting it back makes later
     * edits to the returned tag land in the player's data.
     */
    private static CompoundTag root(Player player) {
        CompoundTag root = player.getPersistentData().getCompound(ROOT);
        player.getPersistentData().put(ROOT, root);
        return root;
    }

    /**
     * The sum is done in long so it can be clamped. Example: Integer.MAX_VALUE + 1 stays at
     * Integer.MAX_VALUE, and a negative result is stored as 0.
     */
    private static void addPersistentInt(Player player, String key, int amount) {
        CompoundTag root = root(player);
        long value = (long) root.getInt(key) + amount;
        root.putInt(key, value > Integer.MAX_VALUE ? Integer.MAX_VALUE : Math.max(0, (int) value));
        player.getPersistentData().put(ROOT, root);
    }

    /**
     * The saturation check runs only for positive amounts. Example: `current` at Long.MAX_VALUE
     * plus 1 stays at Long.MAX_VALUE; a negative result is floored at 0.
     */
    private static void addPersistentLong(Player player, String key, long amount) {
        CompoundTag root = root(player);
        long current = root.getLong(key);
        long value = amount > 0 && current > Long.MAX_VALUE - amount ? Long.MAX_VALUE : current + amount;
        root.putLong(key, Math.max(0, value));
        player.getPersistentData().put(ROOT, root);
    }

    /**
     * A negative value is stored as 0.
     */
    private static void setPersistentLong(Player player, String key, long value) {
        CompoundTag root = root(player);
        root.putLong(key, Math.max(0, value));
        player.getPersistentData().put(ROOT, root);
    }

    /**
     * Writes the flag into the root tag, and the root is put back on the player so the change is
     * kept.
     */
    private static void setPersistentBoolean(Player player, String key, boolean value) {
        CompoundTag root = root(player);
        root.putBoolean(key, value);
        player.getPersistentData().put(ROOT, root);
    }
}
