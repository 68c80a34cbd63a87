// Stand-in for Minecraft's AbstractContainerMenu: a menu that sends its contents to the client.
package net.minecraft.world.inventory;

public class AbstractContainerMenu {

    /** How often broadcastChanges() was called, so that a run can see the mod synced the menu. */
    public int broadcastCount;

    public void broadcastChanges() {
        broadcastCount++;
    }
}
