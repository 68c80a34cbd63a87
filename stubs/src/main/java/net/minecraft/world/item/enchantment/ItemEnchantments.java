// Stand-in for Minecraft's ItemEnchantments: the enchantments on a stack (levels are left out).
package net.minecraft.world.item.enchantment;

import java.util.Set;

import net.minecraft.core.Holder;

public class ItemEnchantments {

    private final Set<Holder<Enchantment>> enchantments;

    public ItemEnchantments(Set<Holder<Enchantment>> enchantments) {
        this.enchantments = enchantments;
    }

    public Set<Holder<Enchantment>> keySet() {
        return enchantments;
    }
}
