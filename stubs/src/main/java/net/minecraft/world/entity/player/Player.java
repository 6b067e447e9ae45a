// Stand-in for Minecraft's Player (net.minecraft.world.entity.player): inventory (main hand = selected hotbar slot),
// abilities, food, open menu and game profile; interactOn (a right-click on an entity) posts NeoForge's EntityInteract
// (a cancel answers its result), then the held item's interactLivingEntity; attack (a melee hit) posts AttackEntityEvent. Messages sent with
// sendSystemMessage/displayClientMessage are kept, in order, in the public list `messages` (read them back in tests).
// getDisplayName posts NeoForge's PlayerEvent.NameFormat. Each server tick the player touches (playerTouch) the entities
// its box, grown by 1 sideways and 0.5 up and down, meets: so it picks up item entities.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.*;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.*;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    public static final String PERSISTED_NBT_TAG = "PlayerPersisted";
    /** Every message sent to this player (system and action-bar), oldest first. */
    public final List<Component> messages = new ArrayList<>();
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    private int containerCounter;

    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = profile;
        this.uuid = profile.getId();
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, 0F);
        inventoryMenu = new InventoryMenu(inventory, !level.isClientSide(), this);
        containerMenu = inventoryMenu;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return createLivingAttributes().add(Attributes.ATTACK_DAMAGE, 1.0).add(Attributes.MOVEMENT_SPEED, 0.1).add(Attributes.ATTACK_SPEED)
                .add(Attributes.LUCK).add(Attributes.BLOCK_INTERACTION_RANGE).add(Attributes.ENTITY_INTERACTION_RANGE);
    }

    public GameProfile getGameProfile() { return gameProfile; }
    @Override public Component getName() { return Component.literal(gameProfile.getName()); }
    @Override public String getScoreboardName() { return gameProfile.getName(); }
    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    public FoodData getFoodData() { return foodData; }
    public ItemCooldowns getCooldowns() { return cooldowns; }
    public void onUpdateAbilities() {}
    public boolean isCreative() { return abilities.instabuild; }
    @Override public boolean isSpectator() { return false; }
    @Override public boolean hasInfiniteMaterials() { return abilities.instabuild; }
    public boolean isModelPartShown(PlayerModelPart part) { return true; }
    public boolean hasPermissions(int level) { return false; }

    @Override public void sendSystemMessage(Component message) { messages.add(message); }
    public void displayClientMessage(Component message, boolean actionBar) { messages.add(message); }
    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {}

    @Override public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            case BODY -> ItemStack.EMPTY;
            default -> inventory.armor.get(slot.getIndex());
        };
    }
    @Override public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.items.set(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            case BODY -> {}
            default -> inventory.armor.set(slot.getIndex(), stack);
        }
    }
    @Override public void tick() {
        super.tick();
        if (level() == null || level().isClientSide() || !isAlive() || isSpectator()) return;
        for (Entity e : level().getEntities(this, getBoundingBox().inflate(1.0, 0.5, 1.0))) if (!e.isRemoved()) e.playerTouch(this);
    }
    public boolean addItem(ItemStack stack) { return inventory.add(stack); }
    public ItemEntity drop(ItemStack stack, boolean includeName) {
        if (stack.isEmpty()) return null;
        ItemEntity e = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        if (level() != null) level().addFreshEntity(e);
        return e;
    }
    /** The melee hit: NeoForge's AttackEntityEvent (a cancel stops it), then the target takes a player attack of the attack damage
     *  attribute, with the held item's modifiers (the game has put them on at the tick the item came to hand). */
    public void attack(Entity target) {
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.AttackEntityEvent(this, target)).isCanceled()) return;
        detectEquipmentUpdates();
        if (target.isAttackable() && !target.skipAttackInteraction(this))
            target.hurt(damageSources().playerAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
    }
    public net.minecraft.world.InteractionResult interactOn(Entity entity, InteractionHand hand) {
        var event = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.EntityInteract(this, hand, entity));
        if (event.isCanceled()) return event.getCancellationResult();
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || !(entity instanceof LivingEntity living)) return net.minecraft.world.InteractionResult.PASS;
        return stack.getItem().interactLivingEntity(stack, this, living, hand);
    }
    public boolean canInteractWithEntity(Entity e, double extra) { return e.distanceTo(this) <= getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE) + extra; }

    /** Opens the menu on this side: the provider's menu becomes containerMenu. */
    public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, inventory, this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        return OptionalInt.of(containerCounter);
    }
    public OptionalInt openMenu(MenuProvider provider, java.util.function.Consumer<net.minecraft.network.RegistryFriendlyByteBuf> extraData) { return openMenu(provider); }
    public void closeContainer() { containerMenu.removed(this); containerMenu = inventoryMenu; }

    public void startFallFlying() {}
    public void stopFallFlying() {}

    /** The name shown for this player: NeoForge's PlayerEvent.NameFormat gives listeners the profile name to change. */
    @Override public Component getDisplayName() {
        return net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerEvent.NameFormat(this, getName())).getDisplayname();
    }
}
