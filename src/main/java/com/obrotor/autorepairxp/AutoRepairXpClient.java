/*
 * Adds a durability line to item tooltips on the client. onInitializeClient registers a callback
 * on Fabric's item tooltip event through EventBridge. Each time the event fires, the raw argument
 * array goes to addDurabilityTooltip, which reads the stack's maximum and current damage by
 * reflection and appends a text component to the tooltip list.
 */
package com.obrotor.autorepairxp;

import java.lang.reflect.Method;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;

public final class AutoRepairXpClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        try {
            // The same interface name is passed as both the event holder and the callback type,
            // because the static EVENT field is declared on the callback interface itself.
            EventBridge.register(
                    "net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback",
                    "EVENT",
                    "net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback",
                    args -> {
                        addDurabilityTooltip(args);
                        return null;
                    }
            );
            System.out.println("[AutoRepairXP] Durability tooltips enabled.");
        } catch (Throwable failure) {
            System.err.println("[AutoRepairXP] Durability tooltip could not be registered.");
            failure.printStackTrace();
        }
    }

    private static void addDurabilityTooltip(Object[] args) {
        try {
            if (args == null || args.length < 2 || args[0] == null) {
                return;
            }

            Object stack = args[0];
            // The stack comes from the first argument and the list from the last, so the handler
            // does not depend on how many arguments sit between them.
            Object tooltipObject = args[args.length - 1];

            if (!(tooltipObject instanceof List<?>)) {
                return;
            }

            @SuppressWarnings("unchecked")
            List<Object> tooltip = (List<Object>) tooltipObject;

            int maxDamage = Reflect.invokeIntNoArg(stack, 0, "getMaxDamage");
            // Items without durability report 0, and so does the fallback when getMaxDamage is
            // missing; either way no line is added.
            if (maxDamage <= 0) {
                return;
            }

            int damage = Reflect.invokeIntNoArg(stack, 0, "getDamageValue", "getDamage");
            int current = Math.max(0, maxDamage - damage);
            // For example, max 250 and damage 100 give current 150, and 150 * 100 / 250 = 60
            // percent; the clamps keep the value within 0..100.
            int percent = Math.max(0, Math.min(100, Math.round(current * 100.0F / maxDamage)));

            // The class is loaded through the stack's class loader without initializing it, so the
            // name resolves in the loader that holds the game classes.
            Class<?> componentClass = Class.forName(
                    "net.minecraft.network.chat.Component",
                    false,
                    stack.getClass().getClassLoader()
            );

            Method literal = componentClass.getMethod("literal", String.class);
            Object durabilityLine = literal.invoke(null, "Durabilidad: " + current + " / " + maxDamage + " (" + percent + "%)");
            tooltip.add(durabilityLine);
        } catch (Throwable ignored) {
            // Tooltip errors are ignored.
        }
    }
}
