// Stand-in for Fabric API's ItemTooltipCallback: the client event through which mods add lines to an item's tooltip.
package net.fabricmc.fabric.api.client.item.v1;

import java.util.List;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

@FunctionalInterface
public interface ItemTooltipCallback {

    Event<ItemTooltipCallback> EVENT = new Event<>(listeners -> (stack, lines) -> {
        for (ItemTooltipCallback listener : listeners) {
            listener.getTooltip(stack, lines);
        }
    });

    void getTooltip(ItemStack stack, List<Component> lines);
}
