/*
 * Declares the mod's items in a Forge deferred item register under the "tensuramoreskills"
 * namespace. Each item is given as a supplier, so no item constructor runs when this class loads;
 * Forge builds the items later, when it fires item registration. Until then the RegistryObject
 * fields are empty handles, and get() should only be called on them after registration.
 */
package com.github.prinevo.moreskills.registry;

import com.github.prinevo.moreskills.ability.skill.ultimate.enuma.KingArtifacts;
import com.github.prinevo.moreskills.ability.skill.unique.ExterminationBladeItem;
import com.github.prinevo.moreskills.item.ModArmorMaterials;
import com.github.prinevo.moreskills.item.PrivacyHelmetItem;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class TenaddexItems {
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "tensuramoreskills");

    /**
     * The damage argument works out to 8 * 100_000_000 = 800,000,000, which still fits in an int,
     * whose limit is 2,147,483,647. A factor of 22 or more in place of the 8 would overflow to a
     * negative value.
     */
    public static final RegistryObject<Item> CAEDROS_ASHEN_HALBERD = ITEMS.register(
            "caedros_ashen_halberd",
            () -> new SwordItem(
                    Tiers.NETHERITE,
                    8 * 100_000_000,
                    -3.0f,
                    new Item.Properties().m_41487_(1).m_41486_().m_41497_(Rarity.EPIC)
            )
    );

    /**
     * The constructor reference is used as the supplier, so ExterminationBladeItem needs a
     * no-argument constructor.
     */
    public static final RegistryObject<Item> EXTERMINATION_BLADE =
            ITEMS.register("extermination_blade", ExterminationBladeItem::new);

    // King artifacts
    public static final RegistryObject<Item> TREASURE_SIGIL = ITEMS.register("treasure_sigil", KingArtifacts.TreasureSigil::new);
    public static final RegistryObject<Item> AEGIS_OF_URUK = ITEMS.register("aegis_of_uruk", KingArtifacts.AegisOfUruk::new);
    public static final RegistryObject<Item> VAJRA_NAIL = ITEMS.register("vajra_nail", KingArtifacts.VajraNail::new);
    public static final RegistryObject<Item> MIRROR_OF_REJECTION = ITEMS.register("mirror_of_rejection", KingArtifacts.MirrorOfRejection::new);
    public static final RegistryObject<Item> CROWN_OF_GRAVITY = ITEMS.register("crown_of_gravity", KingArtifacts.CrownOfGravity::new);
    public static final RegistryObject<Item> ROYAL_DECREE = ITEMS.register("royal_decree", KingArtifacts.RoyalDecree::new);
    public static final RegistryObject<Item> PROTOTYPE_GRAIL = ITEMS.register("prototype_grail", KingArtifacts.PrototypeGrail::new);

    public static final RegistryObject<Item> PRIVACY_HELMET = ITEMS.register(
            "privacy_helmet",
            () -> new PrivacyHelmetItem(
                    ModArmorMaterials.PRIVACY,
                    new Item.Properties().m_41487_(1)
            )
    );
}
