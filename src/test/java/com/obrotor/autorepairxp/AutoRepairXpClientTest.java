/*
 * Initialises the client entrypoint once so its listener sits on ItemTooltipCallback.EVENT;
 * tooltip() fires that event on an empty line list and reads the texts back.
 */
package com.obrotor.autorepairxp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.ItemEnchantments;

class AutoRepairXpClientTest {

    @BeforeAll
    static void loadMod() {
        new AutoRepairXpClient().onInitializeClient();
    }

    @Test
    void damageableItemsGetTheirDurabilityLineAndOthersNone() {
        // Maximum damage 250 with 100 damage leaves 150, which is 60%; a stack with maximum damage
        // 0 gets no line at all.
        assertEquals(List.of("Durabilidad: 150 / 250 (60%)"), tooltip(new ItemStack(250, 100, new ItemEnchantments(Set.of()))));
        assertEquals(List.of(), tooltip(new ItemStack(0, 0, new ItemEnchantments(Set.of()))));
    }

    private static List<String> tooltip(ItemStack stack) {
        List<Component> lines = new ArrayList<>();
        ItemTooltipCallback.EVENT.invoker().getTooltip(stack, lines);
        return lines.stream().map(Component::getString).toList();
    }
}
