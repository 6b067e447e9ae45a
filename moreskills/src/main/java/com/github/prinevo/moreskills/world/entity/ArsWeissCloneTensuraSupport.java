/*
 * Matches items, blocks and living entities against keyword lists tied to the Tensura mod, using
 * lowercased text built from registry ids and display names. Public methods use it to rank
 * materials, score blocks as sources of a wanted item, choose mob targets, rewrite structure
 * queries and force-tame a target for a player. Every keyword check is a plain substring test
 * through containsAny, so short words such as "orc" or "ant" also hit longer names. Each entity
 * selection starts with canBeArmyTarget, and several checks ask ArsWeissCloneLootIntel first
 * before falling back to fixed tables. The class holds no state.
 */
package com.github.prinevo.moreskills.world.entity;

import io.github.manasmods.tensura.entity.template.subclass.ISubordinate;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.Objects;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public final class ArsWeissCloneTensuraSupport {
    /**
     * Private constructor, so the class is only used through its static methods.
     */
    private ArsWeissCloneTensuraSupport() {}

    /**
     * Expects lowercased, non-null text; matching is case-sensitive. Any hit among the namespace
     * or the material and mob words makes the text count as Tensura-related.
     */
    public static boolean isTensuraText(String text) {
        return text.contains("tensura")
                || containsAny(text, "magisteel", "magicule", "magic ore", "magic_ore", "magic stone", "magic_stone",
                "mithril", "orichalcum", "adamantite", "hihiirokane", "hipokute", "baffledil", "night_lily",
                "mana", "aura", "spirit", "battlewill", "magic tome", "tome", "manual", "crystal",
                "demon steel", "demon_steel", "akash", "aqua frog", "arch daemon", "armorsaurus", "army wasp",
                "barghest", "basilisk", "black spider", "blade tiger", "cattledeer", "charybdis", "direwolf",
                "dragon peacock", "elemental colossus", "feathered serpent", "giant ant", "giant bat", "giant bear",
                "goblin", "greater daemon", "hell caterpillar", "hell moth", "horned bear", "horned rabbit",
                "hound dog", "hover lizard", "ifrit", "knight spider", "landfish", "leech lizard", "lesser daemon",
                "lizardman", "megalodon", "metal slime", "orc", "orc lord", "orc disaster", "pegasus", "pegacorn",
                "phantaspore", "salamander", "sissie", "slime", "supermassive slime", "spear toro", "sylphide",
                "undine", "unicorn", "war gnome", "winged cat", "evil centipede", "tempest serpent");
    }

    /**
     * Narrower than isTensuraText; it names only gatherable raw inputs, not finished metals or
     * mobs.
     */
    public static boolean isRawTensuraMaterialText(String text) {
        return containsAny(text, "magic_ore", "magic ore", "magic_stone", "magic stone", "magic_crystal", "magic crystal",
                "quality_magic_crystal", "hipokute", "baffledil", "night_lily", "battlewill", "tome", "manual",
                "monster_leather", "sticky_thread", "steel_thread");
    }

    /**
     * Lower numbers mean the item comes first. The first tier that matches wins, so an item naming
     * both "spirit" and "magisteel" gets 0, not 3. An empty stack gives empty text and falls
     * through to 50.
     */
    public static int materialPriority(ItemStack stack) {
        String text = itemText(stack);
        if (containsAny(text, "magic_crystal", "magic crystal", "spirit", "soul", "core")) return 0;
        if (containsAny(text, "hipokute", "baffledil", "night_lily", "flower", "grass", "herb")) return 1;
        if (containsAny(text, "magisteel", "mithril", "orichalcum", "adamantite", "hihiirokane", "magic_ore", "magic ore", "magic_stone", "magic stone")) return 3;
        if (containsAny(text, "tome", "manual", "schematic", "scroll")) return 5;
        return 50;
    }

    /**
     * Rules are combined with Math.max, not added, so the best single rule decides. For example,
     * an item "tensura:magic_ore" against a block whose text reads "tensura:magic ore" scores 120.
     */
    public static int blockSourceScore(BlockState state, ItemStack target) {
        // Air or an empty target scores 0 before any text is built.
        if (state.isAir() || target.isEmpty()) return 0;
        // Block text has underscores turned into spaces, while item text keeps them, so block
        // keywords are matched in their spaced form.
        String block = blockText(state);
        String item = itemText(target);
        int score = 0;

        // Unless the block or the item counts as Tensura text, no rule is tried.
        if (!(isTensuraText(block) || isTensuraText(item))) return 0;

        if (containsAny(item, "magic_ore", "magic ore", "magic_stone", "magic stone")
                && containsAny(block, "magic_ore", "magic ore", "magic_stone", "magic stone", "ore_magic", "magicore")) {
            score = Math.max(score, 120);
        }
        if (containsAny(item, "low_magisteel", "high_magisteel", "pure_magisteel", "magisteel",
                "mithril", "orichalcum", "adamantite", "hihiirokane")
                && containsAny(block, "chest", "barrel", "smith", "kiln", "mining station", "magic engine", "tool rack")) {
            score = Math.max(score, 35);
        }
        if (containsAny(item, "hipokute", "baffledil", "night_lily", "flower", "herb")
                && containsAny(block, "hipokute", "baffledil", "night lily", "flower", "grass", "plant")) {
            score = Math.max(score, 95);
        }
        if (containsAny(item, "tome", "manual", "book", "scroll")
                && containsAny(block, "chest", "barrel", "library", "wizard", "tower")) {
            score = Math.max(score, 30);
        }

        // Stays 0 when the pair passed the Tensura gate but no rule matched.
        return score;
    }

    /**
     * Broad keywords such as "core" or "horn" make this true for many non-Tensura drop names as
     * well.
     */
    public static boolean isLikelyTensuraMobDropText(String want) {
        return containsAny(want, "magic_crystal", "magic crystal", "low_quality_magic_crystal", "medium_quality_magic_crystal", "high_quality_magic_crystal",
                "scale", "fang", "claw", "horn", "shell", "lizard", "spider", "thread", "spirit_core", "core", "soul", "gel", "slime");
    }

    /**
     * Checks run from most specific to most general, and the first match returns true: loot intel,
     * then the entity query match, then fixed material-to-mob pairs, then broad fallbacks.
     */
    public static boolean isTensuraMaterialMobTarget(ServerPlayer owner, LivingEntity entity, String want) {
        if (!canBeArmyTarget(owner, entity)) return false;
        String entityText = entityText(entity);

        if (ArsWeissCloneLootIntel.matchesLootMob(want, entityText)) return true;

        // This needs the entity text to contain "tensura" and the query to match an alias or a
        // word of at least three letters.
        if (matchesTensuraEntityQuery(entity, want)) return true;

        if (containsAny(want, "monster leather a", "monster_leather_a", "leather a") && containsAny(entityText, "blade tiger", "blade_tiger")) return true;
        if (containsAny(want, "monster leather b", "monster_leather_b") && containsAny(entityText, "basilisk", "lizard", "serpent")) return true;
        if (containsAny(want, "monster leather c", "monster_leather_c") && containsAny(entityText, "barghest", "bear", "hound", "direwolf")) return true;
        if (containsAny(want, "monster leather d", "monster_leather_d") && containsAny(entityText, "cattledeer", "deer", "rabbit")) return true;
        if (containsAny(want, "armorsaurus scale", "armorsaurus_scale", "armorsaurus shell", "armorsaurus_shell") && entityText.contains("armorsaurus")) return true;
        if (containsAny(want, "serpent scale", "serpent_scale") && containsAny(entityText, "serpent", "tempest serpent")) return true;
        if (containsAny(want, "charybdis scale", "charybdis_scale", "charybdis core") && entityText.contains("charybdis")) return true;
        if (containsAny(want, "giant ant carapace", "ant carapace") && entityText.contains("ant")) return true;
        if (containsAny(want, "knight spider carapace", "sticky thread", "steel thread", "spider fang") && entityText.contains("spider")) return true;
        if (containsAny(want, "daemon essence", "demon essence") && containsAny(entityText, "daemon", "demon")) return true;
        if (containsAny(want, "dragon essence") && containsAny(entityText, "dragon", "charybdis", "serpent")) return true;
        if (containsAny(want, "elemental essence", "elemental shard") && containsAny(entityText, "elemental", "ifrit", "undine", "sylph", "gnome", "akash")) return true;
        // A crystal request accepts any entity whose text has "tensura", so every mob in that
        // namespace qualifies.
        if (containsAny(want, "magic_crystal", "magic crystal", "crystal")
                && containsAny(entityText, "tensura", "spirit", "monster", "golem", "colossus", "elemental", "ifrit", "undine", "sylph", "gnome", "akash")) return true;
        if (containsAny(want, "scale", "shell", "lizard") && containsAny(entityText, "lizard", "dragon", "reptile", "tensura")) return true;
        if (containsAny(want, "fang", "claw", "hide") && containsAny(entityText, "hound", "wolf", "beast", "bear", "tensura")) return true;
        if (containsAny(want, "thread", "string", "spider") && containsAny(entityText, "spider", "arach", "tensura")) return true;
        if (containsAny(want, "gel", "slime") && entityText.contains("slime")) return true;

        // Last fallback: any Tensura-flavoured request accepts any entity from that namespace.
        if (isTensuraText(want) && entityText.contains("tensura")) return true;
        return false;
    }

    /**
     * Rejects null or dead entities, the owner, clone entities, allies of the owner and every
     * player. It also rejects subordinates that already belong to the owner.
     */
    public static boolean canBeArmyTarget(ServerPlayer owner, LivingEntity entity) {
        if (entity == null || !entity.isAlive()) return false;
        if (entity == owner || entity instanceof ArsWeissCloneEntity) return false;
        if (entity.isAlliedTo(owner)) return false;
        if (entity instanceof Player) return false;
        // Objects.equals allows a null owner UUID from the helper; such an entity is still a valid
        // target.
        if (Objects.equals(SubordinateHelper.getSubordinateOwnerUUID(entity), owner.getUUID())) return false;
        return true;
    }

    public static boolean matchesArmyQuery(ServerPlayer owner, LivingEntity entity, String query) {
        if (!canBeArmyTarget(owner, entity)) return false;

        // An empty, "all", "everything" or "nearby" query accepts every valid target.
        String cleaned = query == null ? "" : query.trim().toLowerCase();
        if (cleaned.isBlank() || cleaned.equals("all") || cleaned.equals("everything") || cleaned.equals("nearby")) return true;

        String entityText = entityText(entity);
        // For example, "Blade_Tiger" gives the parts "blade" and "tiger", and an entity whose text
        // contains "tiger" matches. "tensura:goblin" splits on the colon as well.
        String[] parts = cleaned.replace('_', ' ').replace('-', ' ').split("[ :]+");
        for (String part : parts) {
            // Single-character parts are skipped so that they don't match nearly every name.
            if (part.length() >= 2 && entityText.contains(part)) return true;
        }
        return false;
    }

    public static boolean forceTameForOwner(ServerPlayer owner, LivingEntity target) {
        if (!canBeArmyTarget(owner, target)) return false;

        // Listeners of the force-tame event can veto; a false result stops the method before any
        // state changes.
        boolean denied = TensuraEntityEvents.FORCE_TAME_EVENT.invoker().tame(target, owner, false).isFalse();
        if (denied) return false;

        // Ownership becomes permanent for the owner, and the temporary owner and summoner are
        // cleared. markDirty flags the change in the existence storage.
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        existence.setPermanentOwner(owner.getUUID());
        existence.setTemporaryOwner(null);
        existence.setSummoner(null);
        existence.markDirty();

        if (target instanceof ISubordinate subordinate) {
            subordinate.tame(owner);
        }
        // Only Mob instances get follow and protect modes; other living entities just lose their
        // current target.
        if (target instanceof Mob targetMob) {
            SubordinateHelper.removeTarget(targetMob);
            SubordinateHelper.setFollow(targetMob);
            SubordinateHelper.setProtect(targetMob);
        } else {
            SubordinateHelper.removeTarget(target);
        }

        // The swing, omen particles and debuff sound are visible and audible cues that run only
        // after a successful tame.
        owner.swing(InteractionHand.MAIN_HAND, true);
        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.RAID_OMEN, 1.5);
        target.level().playSound(null, target.getX(), target.getY(), target.getZ(), (SoundEvent) TensuraSoundEvents.DEBUFF_ACTIVATE.get(), SoundSource.PLAYERS, 0.80F, 1.25F);
        return true;
    }

    /**
     * Returns a fixed structure name for known keywords, otherwise the normalized query. The first
     * matching line wins, so "dwarf library" gives "dwarf village", not "wizard tower".
     */
    public static String structureQuery(String query) {
        String q = query == null ? "" : query.toLowerCase().replace('_', ' ').replace('-', ' ').trim();
        // A blank or null query, or plain "tensura", becomes a generic Tensura structure search.
        if (q.isBlank() || q.equals("tensura")) return "tensura structure";

        // A non-blank loot hint takes priority over the fixed table below.
        String lootHint = ArsWeissCloneLootIntel.structureHint(q);
        if (!lootHint.isBlank()) return lootHint;

        if (containsAny(q, "dwarf", "dwargon", "smith", "library", "dojo", "market")) return "dwarf village";
        if (containsAny(q, "goblin", "goblin village")) return "goblin village";
        if (containsAny(q, "lizard", "lizardman", "swamp")) return "lizardman village";
        if (containsAny(q, "orc", "orc village")) return "orc village";
        if (containsAny(q, "ant", "ant nest", "carapace")) return "ant nest";
        if (containsAny(q, "spider", "web", "thread", "fang")) return "spider nest";
        if (containsAny(q, "hell", "daemon", "demon", "ruin")) return "hell ruins";
        if (containsAny(q, "wizard", "tower", "scroll", "tome", "manual", "magic trainer")) return "wizard tower";
        if (containsAny(q, "warp", "pad")) return "warp pad";
        if (containsAny(q, "charybdis", "cave", "scale")) return "charybdis cave";
        if (containsAny(q, "ancient", "forest", "hipokute", "baffledil")) return "ancient forest";
        if (containsAny(q, "labyrinth")) return "labyrinth";
        // With no match, the lowercased query with dashes and underscores turned into spaces is
        // passed through.
        return q;
    }

    /**
     * Bonuses add up. For example, the query "magisteel" against a candidate "low magisteel" with
     * a tensura id gives 35 + 80 + 120 = 235. query and candidate must not be null, since contains
     * is called on them directly.
     */
    public static int itemScoreBoost(ResourceLocation id, String candidate, String query) {
        int score = 0;
        if (id != null && id.getNamespace().equals("tensura")) score += 35;
        // Needs both sides to look Tensura-related, so a Tensura query does not boost vanilla
        // candidates.
        if (isTensuraText(query) && isTensuraText(candidate)) score += 80;
        if (query.contains("magisteel") && candidate.contains("magisteel")) score += 120;
        if (query.contains("mithril") && candidate.contains("mithril")) score += 120;
        if (query.contains("orichalcum") && candidate.contains("orichalcum")) score += 120;
        if (query.contains("adamantite") && candidate.contains("adamantite")) score += 120;
        if (query.contains("hihiirokane") && candidate.contains("hihiirokane")) score += 120;
        if (query.contains("magic stone") && candidate.contains("magic stone")) score += 100;
        if (query.contains("magic ore") && candidate.contains("magic ore")) score += 100;
        return score;
    }

    /**
     * Only entities whose text contains "tensura" can match; others return false even if the name
     * fits.
     */
    public static boolean matchesTensuraEntityQuery(LivingEntity entity, String query) {
        String q = query == null ? "" : query.toLowerCase().replace('_', ' ').replace('-', ' ').trim();
        if (q.isBlank()) return false;
        String entityText = entityText(entity);
        if (!entityText.contains("tensura")) return false;

        if (ArsWeissCloneLootIntel.matchesTensuraEntityAlias(q, entityText)) return true;

        // The three-letter minimum here is stricter than the two letters used in matchesArmyQuery.
        String[] parts = q.split("[ :]+");
        for (String part : parts) {
            if (part.length() >= 3 && entityText.contains(part)) return true;
        }
        return false;
    }

    /**
     * A ranking value, not a yes/no test. For "tensura:goblin goblin" and the query "goblin", the
     * score is 1000 + 600 = 1600, plus 5000 if the alias lookup matches. A repeated word such as
     * "goblin goblin" counts twice, giving 2200.
     */
    public static double tensuraEntityQueryScore(LivingEntity entity, String query) {
        String entityText = entityText(entity);
        // The query is not trimmed here, so a leading space gives an empty first part; the length
        // check skips it.
        String q = query == null ? "" : query.toLowerCase().replace('_', ' ').replace('-', ' ');
        double score = 0.0D;
        if (entityText.contains("tensura")) score += 1000.0D;
        if (ArsWeissCloneLootIntel.matchesTensuraEntityAlias(q, entityText)) score += 5000.0D;
        String[] parts = q.split("[ :]+");
        for (String part : parts) {
            if (part.length() >= 3 && entityText.contains(part)) score += 600.0D;
        }
        return score;
    }

    /**
     * Combines the registry id and the hover name, such as "tensura:magic_ore magic ore", so
     * keywords can hit either one. Underscores are kept.
     */
    private static String itemText(ItemStack stack) {
        if (stack.isEmpty()) return "";
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        String registry = id == null ? "" : id.toString();
        return (registry + " " + stack.getHoverName().getString()).toLowerCase();
    }

    private static String blockText(BlockState state) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return id == null ? "" : id.toString().replace('_', ' ').toLowerCase();
    }

    /**
     * The registry id and the display name are joined, then underscores become spaces. Entity
     * keywords written with underscores therefore do not match this text.
     */
    private static String entityText(LivingEntity entity) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        String type = id == null ? "" : id.toString();
        return (type + " " + entity.getName().getString()).replace('_', ' ').toLowerCase();
    }

    /**
     * Case-sensitive and stops at the first hit; callers pass lowercased text. Null text would
     * throw.
     */
    private static boolean containsAny(String text, String... parts) {
        for (String part : parts) {
            if (text.contains(part)) return true;
        }
        return false;
    }
}
