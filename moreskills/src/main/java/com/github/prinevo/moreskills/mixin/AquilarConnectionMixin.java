/*
 * Hooks the server's per-player packet listener to enforce Aquilar line rules. On each tick it
 * resets the vanilla floating counters for locked or territory players. Each move packet from a
 * locked player is dropped. Any other move is checked against AquilarLine.constrain, and if the
 * constraint altered it, the player is sent back to their current position and the packet is
 * cancelled. noBlocksAround is forced to false for supported or territory entities, so they are
 * not treated as floating.
 */
package com.github.prinevo.moreskills.mixin;

import com.github.prinevo.moreskills.handler.aquilar.AquilarLine;
import com.github.prinevo.moreskills.handler.aquilar.AquilarRealms;

import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerGamePacketListenerImpl.class)
public abstract class AquilarConnectionMixin {
  @Shadow public ServerPlayer player;

  @Shadow private boolean clientIsFloating;

  @Shadow private int aboveGroundTickCount;

  @Inject(method = "tick", at = @At("HEAD"), require = 1)
  private void moreskills$aquilarFloating(CallbackInfo callback) {
    if (AquilarLine.locked(player) || AquilarLine.inTerritory(player)) {
      // Keep the vanilla flying check from kicking locked or territory players.
      clientIsFloating = false;
      aboveGroundTickCount = 0;
    }
  }

  @Inject(method = "handleMovePlayer", at = @At("HEAD"), cancellable = true, require = 1)
  private void moreskills$aquilarMovement(ServerboundMovePlayerPacket packet, CallbackInfo callback) {
    // Off the server thread the hook leaves the packet alone, so the checks run only on the server
    // thread, where they can read the player's state.
    if (player.getServer() == null || !player.getServer().isSameThread()) return; // packet -> server thread
    if (AquilarLine.locked(player)) {
      callback.cancel();
      return;
    }
    // Each packet getter falls back to the player's current coordinate, so a packet without
    // position gives a zero displacement.
    Vec3 wanted = new Vec3(
            packet.getX(player.getX()), packet.getY(player.getY()), packet.getZ(player.getZ())).subtract(player.position());
    // Non-finite values are not constrained here; the packet passes on to the normal handling
    // untouched.
    if (!Double.isFinite(wanted.x) || !Double.isFinite(wanted.y) || !Double.isFinite(wanted.z)) return;
    Vec3 allowed = AquilarLine.constrain(player, wanted);
    // Only reject moves that the constraint actually changed beyond a tiny epsilon.
    if (wanted.distanceToSqr(allowed) > 1.0E-10D) {
      // The squared threshold of 1.0E-10 means a difference of about 1.0E-5 blocks. Resending the
      // current position and rotation puts the client back where the server has it.
      AquilarLine.move(player, player.position(), player.getYRot(), player.getXRot());
      callback.cancel();
    }
  }

  @Inject(method = "noBlocksAround", at = @At("HEAD"), cancellable = true, require = 1)
  private void moreskills$aquilarSupport(Entity entity, CallbackInfoReturnable<Boolean> callback) {
    if (AquilarRealms.supported(entity) || AquilarLine.inTerritory(entity)) callback.setReturnValue(false);
  }
}
