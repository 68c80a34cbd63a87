// Stand-in for Minecraft's ServerPlayer: experience, equipment, inventory and menus, as the mod reads and changes them.
package net.minecraft.server.level;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class ServerPlayer {

    public int experienceLevel;
    /** The fraction of the current level's points that the player has. */
    public float experienceProgress;
    public int totalExperience;
    public final AbstractContainerMenu inventoryMenu = new AbstractContainerMenu();
    /** The open menu: the inventory menu while nothing else is open. */
    public AbstractContainerMenu containerMenu = inventoryMenu;

    private final String name;
    private final Inventory inventory = new Inventory();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);

    public ServerPlayer(String name, int level, float progress) {
        this.name = name;
        this.experienceProgress = progress;
        for (experienceLevel = 0; experienceLevel < level; experienceLevel++) {
            totalExperience += getXpNeededForNextLevel();
        }
        totalExperience += pointsIntoLevel();
    }

    public int getXpNeededForNextLevel() {
        if (experienceLevel >= 30) {
            return 112 + 9 * (experienceLevel - 30);
        }
        return experienceLevel >= 15 ? 37 + 5 * (experienceLevel - 15) : 7 + 2 * experienceLevel;
    }

    /** Adds points, or takes them when negative, stepping the level down or up as the points cross it. */
    public void giveExperiencePoints(int points) {
        totalExperience = Math.max(0, totalExperience + points);
        int into = pointsIntoLevel() + points;
        while (into < 0 && experienceLevel > 0) {
            experienceLevel--;
            into += getXpNeededForNextLevel();
        }
        into = Math.max(0, into);
        while (into >= getXpNeededForNextLevel()) {
            into -= getXpNeededForNextLevel();
            experienceLevel++;
        }
        experienceProgress = (float) into / getXpNeededForNextLevel();
    }

    private int pointsIntoLevel() {
        // The small addition keeps a fraction stored as points / needed from reading one point short.
        return (int) (experienceProgress * getXpNeededForNextLevel() + 1.0E-4F);
    }

    /** The main hand holds the selected hotbar stack, inventory slot 0 here, so one stack is reachable both ways. */
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? inventory.getItem(0) : equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) {
            inventory.items.set(0, stack);
        } else {
            equipment.put(slot, stack);
        }
    }

    public Inventory getInventory() {
        return inventory;
    }

    public String getScoreboardName() {
        return name;
    }
}
