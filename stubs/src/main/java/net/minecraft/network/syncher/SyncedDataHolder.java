// Stand-in for Minecraft's SyncedDataHolder (net.minecraft.network.syncher): told when a synced field changes.
package net.minecraft.network.syncher;

public interface SyncedDataHolder {
    default void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {}
}
