/*
 * Runs a separate dimension into which a Ronova holder can pull nearby living entities for a timed
 * domain, lock one target in a stairwell room while a frozen copy holds its place, or bring a
 * slain target back after death. Lasting state sits in a Ledger saved on the overworld's data
 * storage: stays keyed by entity UUID, pending death returns, per-key room centers and active
 * domains. Combat charge and chunk-ticket bookkeeping live in static in-memory collections that
 * are reset when the server changes or stops. Event listeners registered by init cancel the
 * actions of captives and bodies, forward damage from a body to its soul, and record deaths,
 * clones, respawns, logins and logouts. Every 5 ticks the server tick enforces room bounds, expiry
 * and exits, and rebuilds slain non-player entities. Entry writes the stay and ticket before the
 * move, and exit removes them only after the move succeeds.
 */
package com.github.prinevo.moreskills.handler.ronova;

import com.github.prinevo.moreskills.net.msg.RonovaFinalityVfxPayload;
import com.github.prinevo.moreskills.util.EntitySnapshotSanitizer;

import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class RonovaDeadLand {
    /**
     * Dimension key of the realm; every inside, exit and bounds check compares a level's dimension
     * against it.
     */
    public static final ResourceKey<Level> WORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "ronova_domain"));
    /**
     * Tickets are keyed by entity UUID, so each stay owns its own region ticket, and removal must
     * pass the same UUID that was added.
     */
    private static final TicketType<UUID> TICKET = TicketType.create("ronova_realm", Comparator.naturalOrder());
    /**
     * One fixed modifier id is used to add and remove the regeneration penalty, so applying it
     * again replaces the old modifier instead of stacking.
     */
    private static final ResourceLocation REGEN = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "ronova_domain_regen");
    /**
     * Per-entity combat charge, held only in memory, so domain charge starts over after a restart.
     */
    private static final Map<UUID, Combat> COMBAT = new HashMap<>();
    /**
     * UUIDs whose tickets were already added in this server session; holdTicket runs every 5 ticks
     * per stay but adds a ticket only once.
     */
    private static final Set<UUID> TICKETS = new HashSet<>();
    /**
     * UUIDs being moved by transfer right now; the teleport and dimension-travel listeners let
     * these through even when the entity otherwise blocks actions.
     */
    private static final Set<UUID> TRANSFERRING = new HashSet<>();
    /**
     * Last server instance seen by tick; a different instance means a new server, so the in-memory
     * maps are cleared.
     */
    private static MinecraftServer current;
    /**
     * Guards init so that listeners are never registered twice.
     */
    private static boolean initialized;

    /**
     * Registers every listener; a second call returns at once, so no handler fires twice per
     * event.
     */
    public static void init() {
        if (initialized) return;
        initialized = true;
        // Damage runs at HIGHEST so a body's hit is cancelled and forwarded before other handlers
        // see it; death and drops run at LOWEST, after other listeners.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST,RonovaDeadLand::onDamage);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST,RonovaDeadLand::onDeath);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST,RonovaDeadLand::onDrops);
        NeoForge.EVENT_BUS.addListener(RonovaDeadLand::onClone);
        NeoForge.EVENT_BUS.addListener(RonovaDeadLand::onRespawn);
        NeoForge.EVENT_BUS.addListener(RonovaDeadLand::onLogin);
        NeoForge.EVENT_BUS.addListener(RonovaDeadLand::onLogout);
        NeoForge.EVENT_BUS.addListener(RonovaDeadLand::onLeave);
        // Kind-1 captives and left-behind bodies may not use items, right-click, attack, break or
        // place; each such event is cancelled.
        NeoForge.EVENT_BUS.addListener((LivingEntityUseItemEvent.Start event)->{if(blocksActions(event.getEntity()))event.setCanceled(true);});
        NeoForge.EVENT_BUS.addListener((LivingEntityUseItemEvent.Tick event)->{if(blocksActions(event.getEntity()))event.setCanceled(true);});
        NeoForge.EVENT_BUS.addListener((LivingEntityUseItemEvent.Stop event)->{if(blocksActions(event.getEntity()))event.setCanceled(true);});
        NeoForge.EVENT_BUS.addListener((PlayerInteractEvent.RightClickItem event)->{if(blocksActions(event.getEntity()))event.setCanceled(true);});
        NeoForge.EVENT_BUS.addListener((PlayerInteractEvent.RightClickBlock event)->{if(blocksActions(event.getEntity()))event.setCanceled(true);});
        NeoForge.EVENT_BUS.addListener((AttackEntityEvent event)->{if(blocksActions(event.getEntity()))event.setCanceled(true);});
        NeoForge.EVENT_BUS.addListener((BlockEvent.BreakEvent event)->{if(blocksActions(event.getPlayer()))event.setCanceled(true);});
        NeoForge.EVENT_BUS.addListener((BlockEvent.EntityPlaceEvent event)->{if(event.getEntity()instanceof LivingEntity entity&&blocksActions(entity))event.setCanceled(true);});
        // The left-behind body stays frozen in place
        NeoForge.EVENT_BUS.addListener((EntityTickEvent.Pre event)->{if(event.getEntity()instanceof LivingEntity entity&&isTrueBody(entity))event.setCanceled(true);});
        // Teleport and dimension travel are blocked for the same entities, except while transfer
        // moves them; without that exemption the gate could never move them in or out.
        NeoForge.EVENT_BUS.addListener((EntityTeleportEvent event)->{if(event.getEntity()instanceof LivingEntity entity&&blocksActions(entity)&&!TRANSFERRING.contains(entity.getUUID()))event.setCanceled(true);});
        NeoForge.EVENT_BUS.addListener((EntityTravelToDimensionEvent event)->{if(event.getEntity()instanceof LivingEntity entity&&blocksActions(entity)&&!TRANSFERRING.contains(entity.getUUID()))event.setCanceled(true);});
        NeoForge.EVENT_BUS.addListener(RonovaDeadLand::tick);
        // Only in-memory state is cleared on stop; the Ledger persists through the world's saved
        // data.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event)->{COMBAT.clear();TICKETS.clear();TRANSFERRING.clear();current=null;});
    }

    /**
     * Fetches or creates the SavedData named "ronova_realm" on overworld storage. Callers mutate
     * the returned instance directly, so each change needs setDirty to reach disk.
     */
    private static Ledger ledger(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(new SavedData.Factory<>(Ledger::new,Ledger::load),"ronova_realm");
    }

    /**
     * Overworld game time serves as one clock for all dimensions, so the until and at values
     * compare across levels.
     */
    private static long now(MinecraftServer server) {
        return server.overworld().getGameTime();
    }

    /**
     * Being in the realm dimension is not enough; the entity must also hold a stay in the ledger.
     */
    public static boolean isInside(LivingEntity entity) {
        return entity.level() instanceof ServerLevel level&&level.dimension().equals(WORLD)&&ledger(level.getServer()).stays.containsKey(entity.getUUID());
    }

    /**
     * The marker is the target's UUID, written by createBody, and onDamage reads it to find the
     * soul.
     */
    public static boolean isTrueBody(LivingEntity entity) {
        return entity.getPersistentData().hasUUID("RonovaGateBody");
    }

    /**
     * Bodies always block; otherwise only kind-1 stays block, in any dimension. Off a server level
     * only the body check applies.
     */
    public static boolean blocksActions(LivingEntity entity) {
        if(isTrueBody(entity))return true;
        if(!(entity.level()instanceof ServerLevel level))return false;
        Stay stay=ledger(level.getServer()).stays.get(entity.getUUID());
        return stay!=null&&stay.kind==1;
    }

    /**
     * True only for the domain owner itself: it must be in the realm with a kind-0 stay whose
     * owner is its own UUID. Guests also hold kind 0 but have a different owner, so they get
     * false.
     */
    private static boolean empowered(LivingEntity entity) {
        if(!(entity.level()instanceof ServerLevel level)||!level.dimension().equals(WORLD))return false;
        Stay stay=ledger(level.getServer()).stays.get(entity.getUUID());
        return stay!=null&&stay.kind==0&&stay.owner.equals(entity.getUUID());
    }

    /**
     * For the empowered owner, incoming damage is scaled to 0.75, outgoing to 1.25 and cooldowns
     * to 0.5; everyone else gets 1.0. For example, a 20-point hit becomes 15 when taken and 25
     * when dealt.
     */
    public static float incomingMultiplier(LivingEntity entity) {
        return empowered(entity)?0.75F:1.0F;
    }

    public static float outgoingMultiplier(LivingEntity entity) {
        return empowered(entity)?1.25F:1.0F;
    }

    public static float cooldownMultiplier(LivingEntity entity) {
        return empowered(entity)?0.5F:1.0F;
    }

    /**
     * Same test as empowered under a public name.
     */
    public static boolean isOwnerInside(LivingEntity entity) {
        return empowered(entity);
    }

    /**
     * Both damage-named methods forward to the shorter multipliers, so they return identical
     * values.
     */
    public static float incomingDamageMultiplier(LivingEntity entity) {
        return incomingMultiplier(entity);
    }

    public static float outgoingDamageMultiplier(LivingEntity entity) {
        return outgoingMultiplier(entity);
    }

    /**
     * Only Ronova holders on a server level are tracked. A gap of more than 300 ticks since the
     * last hit resets charge to 0 before the hit time is stamped; for example, a last hit at 1000
     * and a new one at 1400 is a gap of 400, so charge resets. Charge itself rises in tick.
     */
    public static void noteCombat(LivingEntity entity) {
        if(!(entity.level()instanceof ServerLevel level)||!RonovaPlayerHandler.hasRonova(entity))return;
        long time=now(level.getServer());
        Combat combat=COMBAT.computeIfAbsent(entity.getUUID(),id->new Combat(time));
        if(time-combat.hit>300L)combat.progress=0;
        combat.hit=time;
    }

    /**
     * Needs charge at 1200, the cap tick allows, so 1200 ticks of fighting with no gap longer than
     * 300, and a last hit no more than 300 ticks ago.
     */
    public static boolean domainReady(LivingEntity owner) {
        Combat combat=COMBAT.get(owner.getUUID());
        return owner.isAlive()&&combat!=null&&combat.progress>=1200&&owner.level()instanceof ServerLevel level&&now(level.getServer())-combat.hit<=300L;
    }

    /**
     * Acts as a toggle: if the owner already has a domain, it is closed and the call reports
     * success. Otherwise the owner must be charged, not already staying anywhere, and outside the
     * realm.
     */
    public static boolean castDomain(LivingEntity owner) {
        if(!(owner.level()instanceof ServerLevel source))return false;
        MinecraftServer server=source.getServer();
        Ledger data=ledger(server);
        if(data.domains.containsKey(owner.getUUID())){closeDomain(owner);return true;}
        if(!domainReady(owner)||data.stays.containsKey(owner.getUUID())||source.dimension().equals(WORLD))return false;
        ServerLevel realm=server.getLevel(WORLD);
        if(realm==null)return false;
        // Reuses the owner's room center or allocates a new one; null means all 4096 grid cells
        // are occupied.
        Vec3 center=room(data,owner.getUUID());
        if(center==null)return false;
        // Loads the center chunk before blocks are placed there.
        realm.getChunk(BlockPos.containing(center));
        // Exit frame 35 blocks along +z; tick sends home anyone who comes within a squared
        // distance of 5 of this point.
        buildExit(realm,center.add(0,0,35));
        // The domain lasts 2400 ticks from now, and each guest's stay carries the same end.
        Domain domain=new Domain(center,now(server)+2400L);
        data.domains.put(owner.getUUID(),domain);
        Vec3 origin=owner.position();
        // Takes living entities within 30 blocks of the owner (box inflated by 30, then a 900
        // squared-distance sphere), skipping spectators, bodies and anyone already staying. The
        // owner is moved to the front so its stay is written first.
        List<LivingEntity> guests=new ArrayList<>(source.getEntitiesOfClass(LivingEntity.class,owner.getBoundingBox().inflate(30D),entity->entity.isAlive()&&entity.distanceToSqr(origin)<=900D&&!entity.isSpectator()&&!isTrueBody(entity)&&!data.stays.containsKey(entity.getUUID())));
        guests.remove(owner);
        guests.addFirst(owner);
        for(LivingEntity guest:guests){
            // The stay records origin dimension, position and facing for leave. The player flag
            // lets find skip level lookups while that player is offline.
            Stay stay=new Stay(owner.getUUID(),source.dimension().location(),guest.position(),guest.getYRot(),guest.getXRot(),center,0,null,now(server)+2400L,guest instanceof ServerPlayer);
            data.stays.put(guest.getUUID(),stay);
            holdTicket(server,guest.getUUID(),stay);
        }
        data.setDirty();
        // Saving before any transfer means the stored ledger already lists every stay when
        // entities begin changing dimension.
        server.overworld().getDataStorage().save();
        for(LivingEntity guest:guests){
            Vec3 offset=guest.position().subtract(origin);
            // Keeps each guest's horizontal offset from the owner and clamps the vertical offset
            // to 0..15. A guest 20 blocks below lands at center height; one 30 above lands 15 up.
            Vec3 point=center.add(offset.x,Math.max(0D,Math.min(offset.y,15D)),offset.z);
            LivingEntity moved=transfer(guest,realm,point,guest.getYRot(),guest.getXRot());
            // A failed move drops that guest's stay and ticket, so it is never pulled back or sent
            // home later.
            if(moved==null){
                Stay failed=data.stays.remove(guest.getUUID());
                if(failed!=null)releaseTicket(server,guest.getUUID(),failed);
                continue;
            }
            // Guests get the −25% regeneration modifier; the owner's modifier is only cleared.
            applyRegen(moved,!moved.getUUID().equals(owner.getUUID()));
            if(moved instanceof ServerPlayer player)RonovaFinalityVfxPayload.sendTo(player,6,owner.getId(),center,center,40F,2400);
        }
        // If the owner's own move failed, the domain is closed at once, which returns guests who
        // were already moved.
        if(!data.stays.containsKey(owner.getUUID())){closeDomain(owner);return false;}
        // Charge is used up, so another cast needs a fresh 1200 ticks of combat.
        COMBAT.remove(owner.getUUID());
        data.setDirty();
        return true;
    }

    /**
     * Does nothing on a client level.
     */
    public static void closeDomain(LivingEntity owner) {
        if(owner.level()instanceof ServerLevel level)closeDomain(level.getServer(),owner.getUUID());
    }

    /**
     * Removes the domain, then sends home every kind-0 stay of this owner, working from a copy
     * because leave removes entries. Entities not found or dead keep their stays; the login check
     * or a later tick returns them once the domain is seen to be gone.
     */
    private static void closeDomain(MinecraftServer server,UUID owner) {
        Ledger data=ledger(server);
        data.domains.remove(owner);
        for(Map.Entry<UUID,Stay> entry:List.copyOf(data.stays.entrySet())){
            if(entry.getValue().kind!=0||!entry.getValue().owner.equals(owner))continue;
            LivingEntity entity=find(server,entry.getKey(),entry.getValue());
            if(entity!=null&&entity.isAlive())leave(entity);
        }
        data.setDirty();
    }

    /**
     * Owner and target must share the same server level. The target must be alive, not the owner,
     * not a body, not already staying, and outside the realm.
     */
    public static boolean beginGate(LivingEntity owner,LivingEntity target) {
        if(!(target.level()instanceof ServerLevel source)||owner.level()!=source||!target.isAlive()||target==owner||isTrueBody(target))return false;
        MinecraftServer server=source.getServer();
        Ledger data=ledger(server);
        ServerLevel realm=server.getLevel(WORLD);
        if(realm==null||data.stays.containsKey(target.getUUID())||source.dimension().equals(WORLD))return false;
        // The room is allocated under the target's UUID, not the owner's.
        Vec3 allocated=room(data,target.getUUID());
        if(allocated==null)return false;
        // The stairwell room sits 112 blocks along +x from the allocated center.
        Vec3 center=allocated.add(112D,0D,0D);
        buildStairwell(realm,center);
        // The body is made before any ledger write, so failing here leaves nothing to undo.
        LivingEntity body=createBody(target,source);
        if(body==null)return false;
        // Kind 1 records the body UUID and ends 2400 ticks from now; the origin stored here is
        // where tick pins the body.
        Stay stay=new Stay(owner.getUUID(),source.dimension().location(),target.position(),target.getYRot(),target.getXRot(),center,1,body.getUUID(),now(server)+2400L,target instanceof ServerPlayer);
        data.stays.put(target.getUUID(),stay);
        holdTicket(server,target.getUUID(),stay);
        data.setDirty();
        server.overworld().getDataStorage().save();
        // The captive arrives 4 blocks along −z from the stairwell base, just behind the first
        // step at z+1.
        LivingEntity moved=transfer(target,realm,center.add(0D,0D,-4D),0F,0F);
        // A failed move undoes the stay, the ticket and the body together.
        if(moved==null){data.stays.remove(target.getUUID());releaseTicket(server,target.getUUID(),stay);body.discard();data.setDirty();return false;}
        // The effect at the origin goes to the source level. The captive's effect points from the
        // center to the exit at +12 y, +16 z.
        RonovaFinalityVfxPayload.send(source,7,owner,stay.origin,stay.origin,4F,100);
        if(moved instanceof ServerPlayer player)RonovaFinalityVfxPayload.sendTo(player,7,moved.getId(),center,center.add(0D,12D,16D),12F,2400);
        return true;
    }

    /**
     * Players are copied as the "tensura:clone" type looked up by name, giving null if that type
     * is absent; any other entity is copied as its own type.
     */
    private static LivingEntity createBody(LivingEntity target,ServerLevel level) {
        Entity copy=target instanceof ServerPlayer?EntityType.byString("tensura:clone").map(type->type.create(level)).orElse(null):target.getType().create(level);
        if(!(copy instanceof LivingEntity body))return null;
        // The player's clone takes the player's profile, race and bounding size.
        if(body instanceof CloneEntity clone&&target instanceof ServerPlayer player){
            clone.setProfile(new ResolvableProfile(player.getGameProfile()));
            clone.setLife(2500);
            clone.setStatic(true);
            clone.setIllusion(false);
            clone.setChunkLoader(false);
            clone.copyRace(player);
            clone.setHeight(player.getBbHeight());
            clone.setWidth(player.getBbWidth());
        }
        // A mob copy has no AI and never despawns; its ticks are also cancelled by the
        // EntityTickEvent listener.
        if(body instanceof Mob mob){
            mob.setNoAi(true);
            mob.setPersistenceRequired();
        }
        // This marker is what makes isTrueBody, the action blocks and the damage forwarding apply
        // to the copy.
        body.getPersistentData().putUUID("RonovaGateBody",target.getUUID());
        body.moveTo(target.getX(),target.getY(),target.getZ(),target.getYRot(),target.getXRot());
        body.setCustomName(target.getDisplayName());
        body.setCustomNameVisible(true);
        AttributeInstance health=body.getAttribute(Attributes.MAX_HEALTH);
        // Max health is set first because setHealth clamps to the maximum.
        if(health!=null)health.setBaseValue(target.getMaxHealth());
        body.setHealth(target.getHealth());
        body.setSilent(true);
        // Copies every equipped item. Mob drop chance 0, together with onDrops, keeps the copies
        // from becoming extra items.
        for(EquipmentSlot slot:EquipmentSlot.values()){
            body.setItemSlot(slot,target.getItemBySlot(slot).copy());
            if(body instanceof Mob mob)mob.setDropChance(slot,0F);
        }
        // Returns null when the level refuses to add the entity.
        return level.addFreshEntity(body)?body:null;
    }

    /**
     * Follows the soul's stay to the body in the origin dimension; gives null with no stay, no
     * body, or when the body is not loaded.
     */
    public static LivingEntity trueBody(LivingEntity soul) {
        if(!(soul.level()instanceof ServerLevel level))return null;
        Stay stay=ledger(level.getServer()).stays.get(soul.getUUID());
        if(stay==null||stay.body==null)return null;
        ServerLevel source=level.getServer().getLevel(ResourceKey.create(Registries.DIMENSION,stay.dimension));
        if(source==null)return null;
        return source.getEntity(stay.body)instanceof LivingEntity body?body:null;
    }

    private static void onDamage(LivingIncomingDamageEvent event) {
        LivingEntity entity=event.getEntity();
        if(!(entity.level()instanceof ServerLevel level))return;
        // A hit on a body is cancelled and replayed on the living soul in the realm with the same
        // source and amount, so the captive takes what its body would have taken.
        if(isTrueBody(entity)){event.setCanceled(true);UUID target=entity.getPersistentData().getUUID("RonovaGateBody");ServerLevel realm=level.getServer().getLevel(WORLD);if(realm!=null&&realm.getEntity(target)instanceof LivingEntity soul&&soul.isAlive())soul.hurt(event.getSource(),event.getAmount());return;}
        // Both victim and attacker note combat, which charges a domain for either side that holds
        // Ronova.
        noteCombat(entity);
        if(event.getSource().getEntity()instanceof LivingEntity attacker)noteCombat(attacker);
    }

    /**
     * Sends an entity back to the origin stored in its stay. Regen, the body, the stay and the
     * ticket are cleared only after the move succeeds. On failure the stay is kept and the next
     * 5-tick pass tries again.
     */
    public static boolean leave(LivingEntity entity) {
        if(!(entity.level()instanceof ServerLevel level))return false;
        MinecraftServer server=level.getServer();
        Ledger data=ledger(server);
        Stay stay=data.stays.get(entity.getUUID());
        if(stay==null)return false;
        ServerLevel destination=server.getLevel(ResourceKey.create(Registries.DIMENSION,stay.dimension));
        // If the origin dimension no longer exists, the overworld is used.
        if(destination==null)destination=server.overworld();
        // After that fallback the dimensions differ, so the overworld's shared spawn replaces the
        // stored origin.
        Vec3 point=stay.dimension.equals(destination.dimension().location())?stay.origin:Vec3.atBottomCenterOf(destination.getSharedSpawnPos());
        LivingEntity moved=transfer(entity,destination,point,stay.yaw,stay.pitch);
        if(moved==null)return false;
        applyRegen(moved,false);
        discardBody(server,stay);
        data.stays.remove(entity.getUUID());
        releaseTicket(server,entity.getUUID(),stay);
        data.setDirty();
        if(moved instanceof ServerPlayer player)RonovaFinalityVfxPayload.sendTo(player,12,moved.getId(),point,point,0F,1);
        return true;
    }

    /**
     * Records a possible return for a target about to die, placed in the owner's room. An existing
     * pending entry is left as is. If the target is already staying, that stay's first dimension
     * and origin are kept, so a later exit goes back to where it first came from.
     */
    public static void markForDomainRespawn(LivingEntity target,LivingEntity owner) {
        if(!(target.level()instanceof ServerLevel level)||isTrueBody(target))return;
        Ledger data=ledger(level.getServer());
        if(data.pending.containsKey(target.getUUID()))return;
        Vec3 center=room(data,owner.getUUID());
        if(center==null)return;
        Stay previous=data.stays.get(target.getUUID());
        ResourceLocation dimension=previous==null?level.dimension().location():previous.dimension;
        Vec3 origin=previous==null?target.position():previous.origin;
        CompoundTag inventory=new CompoundTag();
        // For players only the inventory list is kept; the player entity survives death through
        // cloning.
        if(target instanceof ServerPlayer player)inventory.put("Inventory",player.getInventory().save(new ListTag()));
        else{
            // Others keep full entity data with type id, full health and zeroed death and hurt
            // timers. The body marker and items are stripped so the rebuilt entity is neither a
            // body nor a source of duplicate items.
            target.saveWithoutId(inventory);
            inventory.putString("id",EntityType.getKey(target.getType()).toString());
            inventory.putFloat("Health",target.getMaxHealth());
            inventory.putShort("DeathTime",(short)0);
            inventory.putShort("HurtTime",(short)0);
            inventory.getCompound("NeoForgeData").remove("RonovaGateBody");
            EntitySnapshotSanitizer.stripItems(inventory);
        }
        // Expires 100 ticks from now unless onDeath commits it first.
        data.pending.put(target.getUUID(),new Pending(owner.getUUID(),dimension,origin,target.getYRot(),target.getXRot(),center,inventory,target instanceof ServerPlayer,now(level.getServer())+100L));
        data.setDirty();
    }

    public static void cancelDomainRespawn(LivingEntity entity) {
        if(entity.level()instanceof ServerLevel level){
            Ledger data=ledger(level.getServer());
            if(data.pending.remove(entity.getUUID())!=null)data.setDirty();
        }
    }

    /**
     * Bodies never die. A matching pending entry is committed and made due 25 ticks later, and a
     * player's inventory is snapshotted again at the moment of death.
     */
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity entity=event.getEntity();
        if(!(entity.level()instanceof ServerLevel level))return;
        if(isTrueBody(entity)){event.setCanceled(true);return;}
        COMBAT.remove(entity.getUUID());
        Ledger data=ledger(level.getServer());
        Pending pending=data.pending.get(entity.getUUID());
        if(pending!=null){
            pending.committed=true;
            pending.at=now(level.getServer())+25L;
            if(entity instanceof ServerPlayer player)pending.inventory.put("Inventory",player.getInventory().save(new ListTag()));
            data.setDirty();
        }
        Stay stay=data.stays.get(entity.getUUID());
        // The stay is dropped for non-players or when a return is pending. A player without a
        // pending return keeps the stay, so onRespawn sends it home.
        if(stay!=null&&(pending!=null||!(entity instanceof ServerPlayer))){
            discardBody(level.getServer(),stay);
            releaseTicket(level.getServer(),entity.getUUID(),stay);
            data.stays.remove(entity.getUUID());
            data.setDirty();
        }
        // A dead owner's domain closes, and the loop below frees every captive of its gates.
        closeDomain(level.getServer(),entity.getUUID());
        for(Map.Entry<UUID,Stay> entry:List.copyOf(data.stays.entrySet())){
            if(entry.getValue().kind!=1||!entry.getValue().owner.equals(entity.getUUID()))continue;
            LivingEntity captive=find(level.getServer(),entry.getKey(),entry.getValue());
            if(captive!=null&&captive.isAlive())leave(captive);
        }
    }

    /**
     * Drops are cancelled for committed players, whose items onClone puts back, and for bodies.
     * Committed non-players still drop, since their snapshot has no items.
     */
    private static void onDrops(LivingDropsEvent event) {
        if(event.getEntity().level()instanceof ServerLevel level&&(ledger(level.getServer()).pending.get(event.getEntity().getUUID())!=null&&ledger(level.getServer()).pending.get(event.getEntity().getUUID()).committed&&ledger(level.getServer()).pending.get(event.getEntity().getUUID()).player||isTrueBody(event.getEntity()))){
            event.getDrops().clear();
            event.setCanceled(true);
        }
    }

    /**
     * Only deaths count. The saved list (tag type 10, compound) loads into the new player once;
     * restored stops a second load.
     */
    public static void onClone(PlayerEvent.Clone event) {
        if(!event.isWasDeath()||!(event.getEntity().level()instanceof ServerLevel level))return;
        Pending pending=ledger(level.getServer()).pending.get(event.getOriginal().getUUID());
        if(pending==null||!pending.committed||pending.restored)return;
        event.getEntity().getInventory().load(pending.inventory.getList("Inventory",10));
        pending.restored=true;
        ledger(level.getServer()).setDirty();
    }

    /**
     * A committed return takes the player into the realm; otherwise a player who still has a stay
     * is sent home. Returning from the End is ignored.
     */
    private static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if(!(event.getEntity()instanceof ServerPlayer player)||event.isEndConquered())return;
        Ledger data=ledger(player.server);
        Pending pending=data.pending.get(player.getUUID());
        if(pending!=null&&pending.committed)enterAfterDeath(player,pending);
        else if(data.stays.containsKey(player.getUUID()))leave(player);
    }

    /**
     * Casts without a check, so callers must pass an entity on a server level. The kind-2 stay
     * never reaches its until value, and only kind 1 checks until. The arrival point is within ±4
     * blocks of center, e.g. nextDouble 0.9 gives (0.4)·8 = 3.2. Pending is removed only on
     * success; on failure the stay is undone and pending is kept for another try.
     */
    private static void enterAfterDeath(LivingEntity entity,Pending pending) {
        ServerLevel level=(ServerLevel)entity.level();
        MinecraftServer server=level.getServer();
        ServerLevel realm=server.getLevel(WORLD);
        if(realm==null)return;
        Ledger data=ledger(server);
        buildExit(realm,pending.center.add(0D,0D,35D));
        Stay stay=new Stay(pending.owner,pending.dimension,pending.origin,pending.yaw,pending.pitch,pending.center,2,null,Long.MAX_VALUE,entity instanceof ServerPlayer);
        data.stays.put(entity.getUUID(),stay);
        holdTicket(server,entity.getUUID(),stay);
        if(transfer(entity,realm,pending.center.add((entity.getRandom().nextDouble()-0.5D)*8D,0D,(entity.getRandom().nextDouble()-0.5D)*8D),pending.yaw,pending.pitch)!=null)data.pending.remove(entity.getUUID());
        else{data.stays.remove(entity.getUUID());releaseTicket(server,entity.getUUID(),stay);}
        data.setDirty();
    }

    /**
     * A player whose items were restored but who never entered is sent in again. Then any stay is
     * checked against the same rules tick uses.
     */
    private static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if(!(event.getEntity()instanceof ServerPlayer player))return;
        Ledger data=ledger(player.server);
        Pending pending=data.pending.get(player.getUUID());
        if(pending!=null&&pending.committed&&pending.restored&&player.isAlive())enterAfterDeath(player,pending);
        Stay stay=data.stays.get(player.getUUID());
        if(stay==null)return;
        // && binds tighter than ||, so these are three separate tests: outside the realm, domain
        // gone for kind 0, or kind 1 expired.
        if(!player.level().dimension().equals(WORLD)||stay.kind==0&&!data.domains.containsKey(stay.owner)||stay.kind==1&&now(player.server)>=stay.until)leave(player);
    }

    /**
     * Closes the player's own domain. Sends the player home unless it is kind 2, which stays
     * across logout. Frees its gate captives and drops its combat charge.
     */
    private static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if(!(event.getEntity()instanceof ServerPlayer player))return;
        closeDomain(player.server,player.getUUID());
        Stay own=ledger(player.server).stays.get(player.getUUID());
        if(own!=null&&own.kind!=2)leave(player);
        for(Map.Entry<UUID,Stay> entry:List.copyOf(ledger(player.server).stays.entrySet())){
            if(entry.getValue().kind==1&&entry.getValue().owner.equals(player.getUUID())){
                LivingEntity target=find(player.server,entry.getKey(),entry.getValue());
                if(target!=null)leave(target);
            }
        }
        COMBAT.remove(player.getUUID());
    }

    /**
     * A non-player that is removed for good (despawned or discarded) drops its stay, body and
     * tickets; unloading and dimension changes keep them.
     */
    private static void onLeave(EntityLeaveLevelEvent event) {
        Entity entity=event.getEntity();
        if(entity instanceof ServerPlayer||!(event.getLevel()instanceof ServerLevel level)||entity.getRemovalReason()==null||!entity.getRemovalReason().shouldDestroy())return;
        Ledger data=ledger(level.getServer());
        Stay stay=data.stays.remove(entity.getUUID());
        if(stay==null)return;
        discardBody(level.getServer(),stay);
        releaseTicket(level.getServer(),entity.getUUID(),stay);
        data.setDirty();
    }

    private static void tick(ServerTickEvent.Post event) {
        MinecraftServer server=event.getServer();
        // TRANSFERRING is not cleared here, since its entries are removed in transfer's finally
        // block.
        if(current!=server){COMBAT.clear();TICKETS.clear();current=server;}
        long time=now(server);
        // Timers expire 300 ticks after the last hit; the rest gain 1 per tick up to 1200.
        COMBAT.entrySet().removeIf(entry->time-entry.getValue().hit>300L);
        for(Combat combat:COMBAT.values())combat.progress=Math.min(1200,combat.progress+1);
        // All ledger work below runs on every 5th tick only.
        if(time%5L!=0L)return;
        Ledger data=ledger(server);
        ServerLevel realm=server.getLevel(WORLD);
        if(realm==null)return;
        for(Map.Entry<UUID,Domain> entry:List.copyOf(data.domains.entrySet())){
            // The owner's own stay lets find return null at once for an offline player. The domain
            // closes when the owner is missing, dead, expired, suppressed, or no longer holds
            // Ronova.
            LivingEntity owner=find(server,entry.getKey(),data.stays.get(entry.getKey()));
            if(owner==null||!owner.isAlive()||time>=entry.getValue().until||RonovaPlayerHandler.isSuppressed(owner)||!RonovaPlayerHandler.hasRonova(owner))closeDomain(server,entry.getKey());
        }
        for(Map.Entry<UUID,Stay> entry:List.copyOf(data.stays.entrySet())){
            UUID id=entry.getKey();
            Stay stay=entry.getValue();
            // After the first call this does nothing, unless a server change cleared TICKETS, in
            // which case the ticket is added again.
            holdTicket(server,id,stay);
            LivingEntity entity=find(server,id,stay);
            // Unloaded or dead entities are skipped; death, login and respawn handle them.
            if(entity==null||!entity.isAlive())continue;
            // Same three-way test as onLogin: leave when outside the realm, when the domain is
            // gone, or when the gate has expired.
            if(!entity.level().dimension().equals(WORLD)||stay.kind==0&&!data.domains.containsKey(stay.owner)||stay.kind==1&&time>=stay.until){leave(entity);continue;}
            if(stay.kind==1){
                // A missing body ends the gate. Otherwise the body is pinned to the origin each
                // pass with the soul's health and no fire or fall damage.
                LivingEntity body=trueBody(entity);
                if(body==null||!body.isAlive()){leave(entity);continue;}
                body.setDeltaMovement(Vec3.ZERO);
                body.teleportTo(stay.origin.x,stay.origin.y,stay.origin.z);
                body.setHealth(entity.getHealth());
                body.setRemainingFireTicks(0);
                body.fallDistance=0F;
            }
            // Exit points: the stairwell landing at +12 y, +16 z for gates, and +35 z for other
            // stays. Within a squared distance under 5 (about 2.2 blocks) the entity leaves.
            Vec3 exit=stay.center.add(0D,stay.kind==1?12D:0D,stay.kind==1?16D:35D);
            if(entity.position().distanceToSqr(exit)<5D){leave(entity);continue;}
            Vec3 delta=entity.position().subtract(stay.center);
            // The allowed horizontal radius is 22 for gates and 42 otherwise; the allowed height
            // is 63..105.
            double radius=stay.kind==1?22D:42D;
            // Pull anyone straying too far or too high/low back inside the room
            if(delta.horizontalDistanceSqr()>radius*radius||entity.getY()<63D||entity.getY()>105D){
                // Puts the entity back along the same bearing at no more than radius−2, with y
                // clamped to 64..100. A captive 30 blocks out returns to 20. The max with 1 avoids
                // dividing by zero when the entity is at the center but out of height range.
                double length=Math.max(1D,delta.horizontalDistance());
                entity.teleportTo(stay.center.x+delta.x/length*Math.min(radius-2D,length),Math.min(100D,Math.max(64D,entity.getY())),stay.center.z+delta.z/length*Math.min(radius-2D,length));
                entity.setDeltaMovement(Vec3.ZERO);
                entity.fallDistance=0F;
            }
            // The penalty is renewed every 20 ticks, because transient modifiers are not saved and
            // would otherwise disappear after a reload.
            if(stay.kind==0&&time%20L==0L)applyRegen(entity,!stay.owner.equals(id));
        }
        for(Map.Entry<UUID,Pending> entry:List.copyOf(data.pending.entrySet())){
            Pending pending=entry.getValue();
            // An uncommitted entry past its time has expired.
            if(!pending.committed&&time>=pending.at){data.pending.remove(entry.getKey());data.setDirty();continue;}
            // Only committed, due non-player entries are rebuilt here; players come back through
            // respawn.
            if(!pending.committed||pending.player||time<pending.at)continue;
            ServerLevel original=server.getLevel(ResourceKey.create(Registries.DIMENSION,pending.dimension));
            // If the original still lives in its dimension, its death did not happen, so the
            // return is dropped.
            if(original!=null&&original.getEntity(entry.getKey())instanceof LivingEntity living&&living.isAlive()){data.pending.remove(entry.getKey());data.setDirty();continue;}
            CompoundTag snapshot=pending.inventory.copy();
            EntitySnapshotSanitizer.stripItems(snapshot);
            // The rebuilt entity keeps the victim's UUID, so the pending and stay keys still match
            // it.
            snapshot.putUUID("UUID",entry.getKey());
            Entity restored=EntityType.loadEntityRecursive(snapshot,realm,entity->entity);
            if(!(restored instanceof LivingEntity living)){data.pending.remove(entry.getKey());data.setDirty();continue;}
            // Spiritual health starts at its maximum attribute value.
            TensuraStorages.getExistenceFrom(living).setSpiritualHealth(living.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH));
            living.moveTo(pending.center.x,pending.center.y,pending.center.z,pending.yaw,pending.pitch);
            // The ticket is held before adding the entity, so the realm center chunk is loaded. If
            // adding fails, the entry stays and is tried again after 5 ticks.
            holdTicket(server,entry.getKey(),new Stay(pending.owner,pending.dimension,pending.origin,pending.yaw,pending.pitch,pending.center,2,null,Long.MAX_VALUE,false));
            if(realm.addFreshEntity(living))enterAfterDeath(living,pending);
        }
    }

    /**
     * Online players are found first. A stay flagged as a player returns null while offline, with
     * no level search. Other entities are searched in the realm, then in the stay's origin
     * dimension.
     */
    private static LivingEntity find(MinecraftServer server,UUID id,Stay stay) {
        ServerPlayer player=server.getPlayerList().getPlayer(id);
        if(player!=null)return player;
        if(stay!=null&&stay.player)return null;
        ServerLevel realm=server.getLevel(WORLD);
        if(realm!=null&&realm.getEntity(id)instanceof LivingEntity entity)return entity;
        if(stay!=null){
            ServerLevel source=server.getLevel(ResourceKey.create(Registries.DIMENSION,stay.dimension));
            if(source!=null&&source.getEntity(id)instanceof LivingEntity entity)return entity;
        }
        return null;
    }

    /**
     * Dismounts, loads the target chunk and marks the UUID so the teleport listeners allow the
     * move. Inside one level it teleports. Across levels changeDimension may return a new object
     * for non-players, so callers must use the returned entity. Null means the move failed.
     */
    private static LivingEntity transfer(LivingEntity entity,ServerLevel destination,Vec3 point,float yaw,float pitch) {
        entity.stopRiding();
        entity.ejectPassengers();
        destination.getChunk(BlockPos.containing(point));
        TRANSFERRING.add(entity.getUUID());
        Entity moved;
        try{
            if(entity.level()==destination){
                entity.teleportTo(point.x,point.y,point.z);
                entity.setYRot(yaw);
                entity.setXRot(pitch);
                entity.setDeltaMovement(Vec3.ZERO);
                moved=entity;
            }else moved=entity.changeDimension(new DimensionTransition(destination,point,Vec3.ZERO,yaw,pitch,DimensionTransition.DO_NOTHING));
        }finally{TRANSFERRING.remove(entity.getUUID());}
        if(moved instanceof LivingEntity living){
            living.fallDistance=0F;
            return living;
        }
        return null;
    }

    /**
     * Returns the key's existing center. Otherwise it walks a rolling index over the grid and
     * skips any cell with a stay or pending center within 160 blocks (25600 = 160²). Index 65
     * gives (256.5, 64, 256.5). A taken cell is removed from any other key's claim.
     */
    private static Vec3 room(Ledger data,UUID owner) {
        Vec3 existing=data.rooms.get(owner);
        if(existing!=null)return existing;
        // Rooms lie on a 64x64 grid spaced 256 blocks apart
        for(int attempt=0;attempt<4096;attempt++){
            // next is saved and never reset; masking with 4095 wraps it to the 4096 cells.
            long index=data.next++&4095L;
            Vec3 center=new Vec3((index%64L)*256D+0.5D,64D,(index/64L)*256D+0.5D);
            boolean occupied=data.stays.values().stream().anyMatch(stay->stay.center.distanceToSqr(center)<25600D)||data.pending.values().stream().anyMatch(pending->pending.center.distanceToSqr(center)<25600D);
            if(occupied)continue;
            data.rooms.values().removeIf(point->point.equals(center));
            data.rooms.put(owner,center);
            data.setDirty();
            return center;
        }
        data.setDirty();
        return null;
    }

    /**
     * Always removes the old modifier first. When slowed, adds −0.25 as ADD_MULTIPLIED_TOTAL,
     * multiplying the final value by 0.75, so 2.0 becomes 1.5. Missing attributes are skipped.
     */
    private static void applyRegen(LivingEntity entity,boolean slowed) {
        for(Holder<Attribute> holder:List.of(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER,TensuraAttributes.AURA_REGENERATION_MULTIPLIER)){
            AttributeInstance attribute=entity.getAttribute(holder);
            if(attribute==null)continue;
            attribute.removeModifier(REGEN);
            if(slowed)attribute.addTransientModifier(new AttributeModifier(REGEN,-0.25D,AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    /**
     * Bodies are only ever placed in the origin dimension, so only that level is searched.
     */
    private static void discardBody(MinecraftServer server,Stay stay) {
        if(stay.body==null)return;
        ServerLevel source=server.getLevel(ResourceKey.create(Registries.DIMENSION,stay.dimension));
        Entity body=source==null?null:source.getEntity(stay.body);
        if(body!=null)body.discard();
    }

    /**
     * Mirrors holdTicket: level 3 at the realm center, and level 2 at the origin when there is a
     * body. Removal must match type, chunk, level and UUID. Clearing TICKETS lets a later hold add
     * the ticket again.
     */
    private static void releaseTicket(MinecraftServer server,UUID id,Stay stay) {
        TICKETS.remove(id);
        ServerLevel realm=server.getLevel(WORLD);
        if(realm!=null)realm.getChunkSource().removeRegionTicket(TICKET,new ChunkPos(BlockPos.containing(stay.center)),3,id);
        if(stay.body==null)return;
        ServerLevel source=server.getLevel(ResourceKey.create(Registries.DIMENSION,stay.dimension));
        if(source!=null)source.getChunkSource().removeRegionTicket(TICKET,new ChunkPos(BlockPos.containing(stay.origin)),2,id);
    }

    /**
     * Adds the tickets once per session and loads the chunks at once, instead of waiting for the
     * ticket to take effect.
     */
    private static void holdTicket(MinecraftServer server,UUID id,Stay stay) {
        if(!TICKETS.add(id))return;
        ServerLevel realm=server.getLevel(WORLD);
        if(realm!=null){realm.getChunkSource().addRegionTicket(TICKET,new ChunkPos(BlockPos.containing(stay.center)),3,id);realm.getChunk(BlockPos.containing(stay.center));}
        if(stay.body==null)return;
        ServerLevel source=server.getLevel(ResourceKey.create(Registries.DIMENSION,stay.dimension));
        if(source!=null){source.getChunkSource().addRegionTicket(TICKET,new ChunkPos(BlockPos.containing(stay.origin)),2,id);source.getChunk(BlockPos.containing(stay.origin));}
    }

    /**
     * Places a frame 5 wide and 6 high in the x–y plane: crying-obsidian sides and top, with
     * shroomlight under the base. Flag 2 sends the changes to clients.
     */
    private static void buildExit(ServerLevel level,Vec3 point) {
        BlockPos base=BlockPos.containing(point);
        for(int x=-2;x<=2;x++)for(int y=0;y<=5;y++)if(x==-2||x==2||y==5)level.setBlock(base.offset(x,y,0),Blocks.CRYING_OBSIDIAN.defaultBlockState(),2);
        level.setBlock(base.below(),Blocks.SHROOMLIGHT.defaultBlockState(),2);
    }

    /**
     * Brick walls at x ±7 and z −8/20 rise 0..20. Twelve steps 7 wide climb one block per block of
     * z. A landing at y 11 spans z 13..18, and the exit frame stands on it at +12 y, +16 z.
     */
    private static void buildStairwell(ServerLevel level,Vec3 center) {
        BlockPos base=BlockPos.containing(center);
        level.getChunk(base);
        for(int z=-8;z<=20;z++)for(int y=0;y<=20;y++){level.setBlock(base.offset(-7,y,z),Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState(),2);level.setBlock(base.offset(7,y,z),Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState(),2);}
        for(int x=-7;x<=7;x++)for(int y=0;y<=20;y++){level.setBlock(base.offset(x,y,-8),Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState(),2);level.setBlock(base.offset(x,y,20),Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState(),2);}
        for(int step=0;step<12;step++)for(int x=-3;x<=3;x++)level.setBlock(base.offset(x,step,step+1),Blocks.POLISHED_BLACKSTONE_STAIRS.defaultBlockState().setValue(StairBlock.FACING,Direction.SOUTH),2);
        for(int x=-3;x<=3;x++)for(int z=13;z<=18;z++)level.setBlock(base.offset(x,11,z),Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState(),2);
        buildExit(level,center.add(0D,12D,16D));
    }

    /**
     * hit is the game time of the last hit; progress is charge from 0 to 1200.
     */
    private static final class Combat {
        long hit;
        int progress;

        Combat(long hit) {
            this.hit=hit;
        }
    }

    /**
     * until is the game time at which tick closes the domain.
     */
    private record Domain(Vec3 center,long until) {}

    // kind: 0 = domain guest, 1 = gate captive, 2 = returned after death
    private record Stay(UUID owner,ResourceLocation dimension,Vec3 origin,float yaw,float pitch,Vec3 center,int kind,UUID body,long until,boolean player) {}

    /**
     * Fields after the finals change: at is the expiry before commit and the due time after it;
     * committed is set at death; restored is set once a player's items are back.
     */
    private static final class Pending{
        final UUID owner;
        final ResourceLocation dimension;
        final Vec3 origin;
        final float yaw;
        final float pitch;
        final Vec3 center;
        final CompoundTag inventory;
        final boolean player;
        long at;
        boolean committed;
        boolean restored;
        Pending(UUID owner,ResourceLocation dimension,Vec3 origin,float yaw,float pitch,Vec3 center,CompoundTag inventory,boolean player,long at){
            this.owner=owner;
            this.dimension=dimension;
            this.origin=origin;
            this.yaw=yaw;
            this.pitch=pitch;
            this.center=center;
            this.inventory=inventory;
            this.player=player;
            this.at=at;
        }
    }

    /**
     * stays and pending are keyed by entity UUID; rooms by whatever key room was called with;
     * domains by owner UUID.
     */
    private static final class Ledger extends SavedData{
        final Map<UUID,Stay> stays=new HashMap<>();
        final Map<UUID,Pending> pending=new HashMap<>();
        final Map<UUID,Vec3> rooms=new HashMap<>();
        final Map<UUID,Domain> domains=new HashMap<>();
        long next;

        /**
         * Entries whose dimension cannot be parsed are skipped. Type 10 reads lists of compound
         * tags.
         */
        static Ledger load(CompoundTag tag, HolderLookup.Provider registries) {
            Ledger data=new Ledger();
            data.next=tag.getLong("Next");
            for(Tag item:tag.getList("Rooms",10)){
                CompoundTag room=(CompoundTag)item;
                data.rooms.put(room.getUUID("Id"),vector(room,"Center"));
            }
            for(Tag item:tag.getList("Stays",10)){
                CompoundTag stay=(CompoundTag)item;
                ResourceLocation dimension=ResourceLocation.tryParse(stay.getString("Dimension"));
                if(dimension==null)continue;
                data.stays.put(stay.getUUID("Id"),new Stay(stay.getUUID("Owner"),dimension,vector(stay,"Origin"),stay.getFloat("Yaw"),stay.getFloat("Pitch"),vector(stay,"Center"),stay.getInt("Kind"),stay.hasUUID("Body")?stay.getUUID("Body"):null,stay.getLong("Until"),stay.getBoolean("Player")));
            }
            for(Tag item:tag.getList("Pending",10)){
                CompoundTag saved=(CompoundTag)item;
                ResourceLocation dimension=ResourceLocation.tryParse(saved.getString("Dimension"));
                if(dimension==null)continue;
                Pending pending=new Pending(saved.getUUID("Owner"),dimension,vector(saved,"Origin"),saved.getFloat("Yaw"),saved.getFloat("Pitch"),vector(saved,"Center"),saved.getCompound("Inventory"),saved.getBoolean("Player"),saved.getLong("At"));
                pending.committed=saved.getBoolean("Committed");
                pending.restored=saved.getBoolean("Restored");
                data.pending.put(saved.getUUID("Id"),pending);
            }
            for(Tag item:tag.getList("Domains",10)){
                CompoundTag domain=(CompoundTag)item;
                data.domains.put(domain.getUUID("Id"),new Domain(vector(domain,"Center"),domain.getLong("Until")));
            }
            return data;
        }

        /**
         * Writes every map as a list of compounds using the same keys load reads.
         */
        @Override
        public CompoundTag save(CompoundTag tag,HolderLookup.Provider registries) {
            tag.putLong("Next",next);
            ListTag savedRooms=new ListTag();
            rooms.forEach((id,center)->{
                CompoundTag room=new CompoundTag();
                room.putUUID("Id",id);
                vector(room,"Center",center);
                savedRooms.add(room);
            });
            tag.put("Rooms",savedRooms);
            ListTag savedStays=new ListTag();
            stays.forEach((id,stay)->{
                CompoundTag saved=common(id,stay.owner,stay.dimension,stay.origin,stay.yaw,stay.pitch,stay.center);
                saved.putInt("Kind",stay.kind);
                saved.putLong("Until",stay.until);
                saved.putBoolean("Player",stay.player);
                if(stay.body!=null)saved.putUUID("Body",stay.body);
                savedStays.add(saved);
            });
            tag.put("Stays",savedStays);
            ListTag savedPending=new ListTag();
            pending.forEach((id,pending)->{
                CompoundTag saved=common(id,pending.owner,pending.dimension,pending.origin,pending.yaw,pending.pitch,pending.center);
                saved.put("Inventory",pending.inventory);
                saved.putLong("At",pending.at);
                saved.putBoolean("Player",pending.player);
                saved.putBoolean("Committed",pending.committed);
                saved.putBoolean("Restored",pending.restored);
                savedPending.add(saved);
            });
            tag.put("Pending",savedPending);
            ListTag savedDomains=new ListTag();
            domains.forEach((id,domain)->{
                CompoundTag saved=new CompoundTag();
                saved.putUUID("Id",id);
                vector(saved,"Center",domain.center);
                saved.putLong("Until",domain.until);
                savedDomains.add(saved);
            });
            tag.put("Domains",savedDomains);
            return tag;
        }

        /**
         * Writes the fields that Stay and Pending share, under the names load expects.
         */
        private static CompoundTag common(UUID id,UUID owner,ResourceLocation dimension,Vec3 origin,float yaw,float pitch,Vec3 center){
            CompoundTag saved=new CompoundTag();
            saved.putUUID("Id",id);
            saved.putUUID("Owner",owner);
            saved.putString("Dimension",dimension.toString());
            vector(saved,"Origin",origin);
            saved.putFloat("Yaw",yaw);
            saved.putFloat("Pitch",pitch);
            vector(saved,"Center",center);
            return saved;
        }

        /**
         * A missing key reads as an empty compound, so the point comes back as (0, 0, 0).
         */
        private static Vec3 vector(CompoundTag tag,String key){
            CompoundTag point=tag.getCompound(key);
            return new Vec3(point.getDouble("X"),point.getDouble("Y"),point.getDouble("Z"));
        }

        private static void vector(CompoundTag tag,String key,Vec3 point){
            CompoundTag saved=new CompoundTag();
            saved.putDouble("X",point.x);
            saved.putDouble("Y",point.y);
            saved.putDouble("Z",point.z);
            tag.put(key,saved);
        }
    }
}
