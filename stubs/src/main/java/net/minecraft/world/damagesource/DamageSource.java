// Stand-in for Minecraft's DamageSource (net.minecraft.world.damagesource): the damage type holder, the direct and
// causing entities and an optional position. Implements Tensura's TensuraDamageSource (a mixin adds it in the real game):
// keeps the ability instance/mode, bypass levels and the spiritual/dodge-bypass flags that are set.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class DamageSource implements io.github.manasmods.tensura.damage.TensuraDamageSource {
    private final Holder<DamageType> type;
    private final Entity causingEntity, directEntity;
    private final Vec3 damageSourcePosition;
    private io.github.manasmods.manascore.skill.api.ManasSkillInstance tensuraAbilityInstance;
    private int tensuraAbilityMode;
    private float tensuraResistanceBypass, tensuraBarrierBypass;
    private boolean tensuraSpiritual, tensuraDodgeBypass;

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity, Vec3 position) {
        this.type = type; this.directEntity = directEntity; this.causingEntity = causingEntity; this.damageSourcePosition = position;
    }
    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity) { this(type, directEntity, causingEntity, null); }
    public DamageSource(Holder<DamageType> type, Vec3 position) { this(type, null, null, position); }
    public DamageSource(Holder<DamageType> type, Entity entity) { this(type, entity, entity); }
    public DamageSource(Holder<DamageType> type) { this(type, null, null, null); }

    public Entity getEntity() { return causingEntity; }
    public Entity getDirectEntity() { return directEntity; }
    public boolean isDirect() { return causingEntity == directEntity; }
    public Holder<DamageType> typeHolder() { return type; }
    public DamageType type() { return type.value(); }
    public String getMsgId() { return type.value().msgId(); }
    public boolean is(ResourceKey<DamageType> key) { return type.is(key); }
    public boolean is(TagKey<DamageType> tag) { return type.is(tag); }
    public boolean isCreativePlayer() { return causingEntity instanceof Player p && p.getAbilities().instabuild; }
    public Vec3 getSourcePosition() { return damageSourcePosition != null ? damageSourcePosition : directEntity != null ? directEntity.position() : null; }
    /**
     * With a causing entity this uses the .player key; Minecraft uses the plain key with the
     * attacker (or .item for a named held item) and keeps .player for a kill credit when there is
     * no source entity.
     */
    public Component getLocalizedDeathMessage(LivingEntity killed) {
        String base = "death.attack." + getMsgId();
        return causingEntity == null ? Component.translatable(base, killed.getDisplayName())
                : Component.translatable(base + ".player", killed.getDisplayName(), causingEntity.getDisplayName());
    }
    public String toString() { return "DamageSource (" + getMsgId() + ")"; }

    @Override public io.github.manasmods.manascore.skill.api.ManasSkillInstance tensura$getAbilityInstance() { return tensuraAbilityInstance; }
    @Override public DamageSource tensura$setAbilityInstance(io.github.manasmods.manascore.skill.api.ManasSkillInstance instance) { tensuraAbilityInstance = instance; return this; }
    @Override public int tensura$getAbilityMode() { return tensuraAbilityMode; }
    @Override public DamageSource tensura$setAbilityMode(int mode) { tensuraAbilityMode = mode; return this; }
    @Override public DamageSource tensura$setResistanceBypassLevel(float level) { tensuraResistanceBypass = level; return this; }
    @Override public DamageSource tensura$setBarrierBypassLevel(float level) { tensuraBarrierBypass = level; return this; }
    @Override public DamageSource tensura$setSpiritual() { tensuraSpiritual = true; return this; }
    @Override public DamageSource tensura$setDodgeBypass() { tensuraDodgeBypass = true; return this; }
}
