/*
 * Declares the mod's menu types through an Architectury deferred register under the
 * tensuramoreskills namespace. Each type is built with NeoForge's IMenuTypeExtension.create, so
 * its client-side factory receives the window id, the player inventory and the extra data buffer
 * the server sent when opening the menu. The RegistrySupplier fields stay unbound until init
 * registers the whole set, so callers may resolve them only after registration.
 */
package com.github.prinevo.moreskills.registry.menu;

import com.github.prinevo.moreskills.casino.GreedCasinoMenu;
import com.github.prinevo.moreskills.fungus.FungusInfectionMenu;
import com.github.prinevo.moreskills.gene.GeneEditorMenu;
import com.github.prinevo.moreskills.limbo.IWantLimboMenu;
import com.github.prinevo.moreskills.menu.CaedrosAspectMenu;
import com.github.prinevo.moreskills.menu.CaedrosReconstructMenu;
import com.github.prinevo.moreskills.menu.GodlyWorkMenu;
import com.github.prinevo.moreskills.menu.MahoragaAdaptationMenu;
import com.github.prinevo.moreskills.menu.MitamaOfferingMenu;
import com.github.prinevo.moreskills.menu.NaberiusMenu;
import com.github.prinevo.moreskills.menu.VoidArchiveForgeMenu;
import com.github.prinevo.moreskills.menu.VoidArchiveLibraryMenu;
import com.github.prinevo.moreskills.menu.VoidArchiveLoadoutMenu;
import com.github.prinevo.moreskills.nirvana.NirvanaMenu;

import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;

public final class ModMenus {
    /**
     * The private constructor stops instances; the class only holds static registrations.
     */
    private ModMenus() {}

    /**
     * Architectury's create takes the mod id first and the registry key second, the reverse of
     * NeoForge's DeferredRegister.create used in ModEntityTypes.
     */
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create("tensuramoreskills", Registries.MENU);

    /**
     * Each factory passed to create must accept the window id, the inventory and the buffer; here
     * a constructor with that shape is used. The registry id comes from the string, not the field
     * name, so this entry is tensuramoreskills:fungus_infection_menu.
     */
    public static final RegistrySupplier<MenuType<FungusInfectionMenu>> FUNGUS_INFECTION_MENU = MENUS.register(
            "fungus_infection_menu",
            () -> IMenuTypeExtension.create(FungusInfectionMenu::new)
    );

    public static final RegistrySupplier<MenuType<CaedrosAspectMenu>> CAEDROS_ASPECT_MENU = MENUS.register(
            "caedros_aspect_menu",
            () -> IMenuTypeExtension.create(CaedrosAspectMenu::new)
    );

    /**
     * Uses a static factory named client rather than a constructor. Its id is mitama_offering,
     * without the _menu suffix that several other entries carry.
     */
    public static final RegistrySupplier<MenuType<MitamaOfferingMenu>> MITAMA_OFFERING_MENU = MENUS.register(
            "mitama_offering",
            () -> IMenuTypeExtension.create(MitamaOfferingMenu::client)
    );

    public static final RegistrySupplier<MenuType<CaedrosReconstructMenu>> CAEDROS_RECONSTRUCT_MENU = MENUS.register(
            "caedros_reconstruct_menu",
            () -> IMenuTypeExtension.create(CaedrosReconstructMenu::new)
    );

    public static final RegistrySupplier<MenuType<VoidArchiveLibraryMenu>> VOID_ARCHIVE_LIBRARY_MENU = MENUS.register(
            "void_archive_library_menu",
            () -> IMenuTypeExtension.create(VoidArchiveLibraryMenu::new)
    );

    public static final RegistrySupplier<MenuType<IWantLimboMenu>> I_WANT_LIMBO_MENU = MENUS.register(
            "i_want_limbo",
            () -> IMenuTypeExtension.create(IWantLimboMenu::new)
    );

    public static final RegistrySupplier<MenuType<VoidArchiveForgeMenu>> VOID_ARCHIVE_FORGE_MENU = MENUS.register(
            "void_archive_forge_menu",
            () -> IMenuTypeExtension.create(VoidArchiveForgeMenu::new)
    );

    /**
     * The field name and the id differ: this type is registered as nirvana_archive.
     */
    public static final RegistrySupplier<MenuType<NirvanaMenu>> NIRVANA_ARCHIVE_MENU = MENUS.register(
            "nirvana_archive",
            () -> IMenuTypeExtension.create(NirvanaMenu::new)
    );

    public static final RegistrySupplier<MenuType<GeneEditorMenu>> GENE_EDITOR_MENU = MENUS.register(
            "gene_editor_menu",
            () -> IMenuTypeExtension.create(GeneEditorMenu::new)
    );


    public static final RegistrySupplier<MenuType<VoidArchiveLoadoutMenu>> VOID_ARCHIVE_LOADOUT_MENU = MENUS.register(
            "void_archive_loadout_menu",
            () -> IMenuTypeExtension.create(VoidArchiveLoadoutMenu::new)
    );


    /**
     * Like the Mitama entry, this builds through a static factory named client rather than a
     * constructor.
     */
    public static final RegistrySupplier<MenuType<MahoragaAdaptationMenu>> MAHORAGA_ADAPTATION_MENU = MENUS.register(
            "mahoraga_adaptation_menu",
            () -> IMenuTypeExtension.create(MahoragaAdaptationMenu::client)
    );

    // 탐욕의 카지노 메뉴 등록
    public static final RegistrySupplier<MenuType<GreedCasinoMenu>> GREED_CASINO = MENUS.register(
            "greed_casino",
            () -> IMenuTypeExtension.create((id, inv, buf) -> new GreedCasinoMenu(id, inv))
    );

    public static final RegistrySupplier<MenuType<NaberiusMenu>> NABERIUS_MENU = MENUS.register(
            "naberius_menu",
            () -> IMenuTypeExtension.create(NaberiusMenu::new)
    );

    // Godly Work 메뉴 등록
    public static final RegistrySupplier<MenuType<GodlyWorkMenu>> GODLY_WORK_MENU = MENUS.register(
            "godly_work",
            () -> IMenuTypeExtension.create(GodlyWorkMenu::new)
    );

    /**
     * Calls register on the Architectury register, which hooks it into the platform's
     * registration. It must run during mod setup, before any supplier here is read.
     */
    public static void init() {
        MENUS.register();
    }

}
