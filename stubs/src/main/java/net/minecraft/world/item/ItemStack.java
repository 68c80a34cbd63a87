// Stand-in for Minecraft's ItemStack: damage, maximum damage and enchantments.
package net.minecraft.world.item;

import java.util.Set;

import net.minecraft.world.item.enchantment.ItemEnchantments;

public class ItemStack {

    public static final ItemStack EMPTY = new ItemStack(0, 0, new ItemEnchantments(Set.of()));

    private final int maxDamage;
    private int damage;
    private final ItemEnchantments enchantments;

    public ItemStack(int maxDamage, int damage, ItemEnchantments enchantments) {
        this.maxDamage = maxDamage;
        this.damage = damage;
        this.enchantments = enchantments;
    }

    public boolean isEmpty() {
        // Only EMPTY is empty here; Minecraft's isEmpty also counts air and stacks whose count is
        // zero or less.
        return this == EMPTY;
    }

    public int getMaxDamage() {
        return maxDamage;
    }

    public int getDamageValue() {
        return damage;
    }

    public void setDamageValue(int damage) {
        this.damage = Math.max(0, Math.min(damage, maxDamage));
    }

    public ItemEnchantments getEnchantments() {
        return enchantments;
    }
}
