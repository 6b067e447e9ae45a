// Stand-in for Minecraft's CloudStatus (net.minecraft.client): the cloud setting values.
package net.minecraft.client;

public enum CloudStatus {
    OFF, FAST, FANCY
}
