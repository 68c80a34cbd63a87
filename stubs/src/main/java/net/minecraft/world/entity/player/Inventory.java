// Stand-in for Minecraft's player Inventory: its 36 main stacks, slot 0 being the selected hotbar slot.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class Inventory {

    public final List<ItemStack> items = new ArrayList<>(Collections.nCopies(36, ItemStack.EMPTY));
    /** How often setChanged() was called, so that a run can see the mod marked the inventory. */
    public int changeCount;

    public int getContainerSize() {
        return items.size();
    }

    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    public void setChanged() {
        changeCount++;
    }
}
