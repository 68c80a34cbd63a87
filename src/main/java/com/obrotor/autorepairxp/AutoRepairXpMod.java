/*
 * Repairs damaged Mending items for every player in the server's player list, charging experience
 * points. Every CHECK_INTERVAL_TICKS end-of-tick events, onEndServerTick walks the players, and
 * repairPlayer sets a budget of at most MAX_XP_PER_CYCLE points. That budget is spent through
 * repairEquipmentSlot, repairIterable and repairInventory, which all pass each stack to repairOne.
 * Each helper takes the remaining budget and returns what is left. A shared RepairStats collects
 * the totals, and an identity set stops a stack that is reached by several routes from being
 * handled twice in one cycle.
 */
package com.obrotor.autorepairxp;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import net.fabricmc.api.ModInitializer;

/**
 * Periodically repairs damaged Mending items of every player, paying with their experience points.
 * Game objects are accessed through reflection.
 */
public final class AutoRepairXpMod implements ModInitializer {

    /**
     * The tick counter is compared against this value, so a repair cycle runs on every tenth
     * end-of-tick event.
     */
    private static final int CHECK_INTERVAL_TICKS = 10;
    /**
     * This caps the spend per player per cycle; with DURABILITY_PER_XP at 2, it restores at most
     * 48 durability per player each cycle.
     */
    private static final int MAX_XP_PER_CYCLE = 24;
    /**
     * repairOne rounds the cost up, so an odd damage of 7 costs 4 XP rather than 3.
     */
    private static final int DURABILITY_PER_XP = 2;

    /**
     * The counter is static and shared across all ticks; it is reset to 0 each time a cycle
     * starts.
     */
    private static int ticks;
    /**
     * This flag latches after the first failed cycle, so a failure that repeats every cycle does
     * not flood the log.
     */
    private static boolean runtimeErrorPrinted;

    @Override
    public void onInitialize() {
        try {
            EventBridge.register(
                    "net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents",
                    "END_SERVER_TICK",
                    "net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents$EndTick",
                    args -> {
                        // An event without a server argument returns before onEndServerTick runs,
                        // so it does not advance the counter.
                        if (args == null || args.length == 0 || args[0] == null) {
                            return null;
                        }
                        onEndServerTick(args[0]);
                        return null;
                    }
            );

            System.out.println("[AutoRepairXP] v1.1.4 loaded for Minecraft 26.2.");
        } catch (Throwable failure) {
            // The failure is rethrown wrapped, so mod initialization fails instead of silently
            // running without repairs.
            throw new IllegalStateException("AutoRepairXP could not register the server tick event.", failure);
        }
    }

    private static void onEndServerTick(Object server) {
        ticks++;
        if (ticks < CHECK_INTERVAL_TICKS) {
            return;
        }
        ticks = 0;

        try {
            // Each lookup tries its names in order, and a missing or null result throws; that
            // exception lands in the catch below.
            Object playerList = Reflect.invokeRequiredNoArg(server, "getPlayerList", "getPlayerManager");
            Iterable<?> players = Reflect.asIterable(Reflect.invokeRequiredNoArg(playerList, "getPlayers", "getPlayerList"));

            // An exception while repairing one player aborts the remaining players for this cycle.
            for (Object player : players) {
                if (player != null) {
                    repairPlayer(player);
                }
            }
        } catch (Throwable failure) {
            if (!runtimeErrorPrinted) {
                runtimeErrorPrinted = true;
                System.err.println("[AutoRepairXP] Repair cycle failed. The error will only be printed once.");
                failure.printStackTrace();
            }
        }
    }

    private static void repairPlayer(Object player) throws ReflectiveOperationException {
        int availableXp = getAvailableExperiencePoints(player);
        if (availableXp <= 0) {
            return;
        }

        // The budget is the smaller of the cap and the player's XP, so a player with 10 points can
        // spend at most 10.
        RepairStats stats = new RepairStats(Math.min(MAX_XP_PER_CYCLE, availableXp));
        // Identity comparison means two equal-looking stacks in different slots are both handled.
        // The same stack object reached again through the armor list, the hand getters or the
        // inventory is skipped.
        Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<>());

        // Priority order: equipped armor first, then hands, then the inventory.
        stats.remainingXp = repairEquipmentSlot(player, "HEAD", stats.remainingXp, visited, stats);
        stats.remainingXp = repairEquipmentSlot(player, "CHEST", stats.remainingXp, visited, stats);
        stats.remainingXp = repairEquipmentSlot(player, "LEGS", stats.remainingXp, visited, stats);
        stats.remainingXp = repairEquipmentSlot(player, "FEET", stats.remainingXp, visited, stats);

        if (stats.remainingXp > 0) {
            stats.remainingXp = repairEquipmentSlot(player, "MAINHAND", stats.remainingXp, visited, stats);
            stats.remainingXp = repairEquipmentSlot(player, "OFFHAND", stats.remainingXp, visited, stats);
        }

        if (stats.remainingXp > 0) {
            // These getters are a second route to armor and hands; any stack already repaired
            // through the slot lookups is in visited and costs nothing again.
            stats.remainingXp = repairIterable(player, Reflect.invokeOptionalNoArg(player, "getArmorSlots"), stats.remainingXp, visited, stats);
            stats.remainingXp = repairOne(player, Reflect.invokeOptionalNoArg(player, "getMainHandItem", "getMainHandStack"), stats.remainingXp, visited, stats);
            stats.remainingXp = repairOne(player, Reflect.invokeOptionalNoArg(player, "getOffhandItem", "getOffHandItem", "getOffHandStack"), stats.remainingXp, visited, stats);
        }

        // The inventory is read once and reused for syncing; it may be null, which
        // syncPlayerInventory tolerates.
        Object inventory = Reflect.invokeOptionalNoArg(player, "getInventory");
        if (inventory != null && stats.remainingXp > 0) {
            stats.remainingXp = repairInventory(player, inventory, stats.remainingXp, visited, stats);
        }

        // Syncing and logging happen only when at least one point was actually spent.
        if (stats.xpUsed > 0) {
            syncPlayerInventory(player, inventory);
            System.out.println("[AutoRepairXP] Repaired " + stats.durabilityRestored + " durability using " + stats.xpUsed + " XP for " + playerName(player) + ".");
        }
    }

    /**
     * Returns the player's total experience points, computed from level and progress when
     * available, otherwise read from the total experience value.
     */
    private static int getAvailableExperiencePoints(Object player) throws ReflectiveOperationException {
        Integer level = Reflect.readOptionalInt(player, new String[]{"experienceLevel"}, new String[]{"getExperienceLevel"});
        Float progress = Reflect.readOptionalFloat(player, new String[]{"experienceProgress"}, new String[]{"getExperienceProgress"});
        Integer xpNeeded = Reflect.invokeOptionalIntNoArg(player, "getXpNeededForNextLevel");

        // The level path needs all three values. For example, level 10 with progress 0.5 and 27
        // needed gives 160 + 13 = 173.
        if (level != null && level >= 0 && progress != null && xpNeeded != null && xpNeeded > 0) {
            // The small epsilon lifts products that should be whole but land just below an
            // integer. The upper clamp of xpNeeded - 1 keeps a progress of 1.0 from counting a
            // whole extra level.
            int currentIntoLevel = Math.max(0, Math.min(xpNeeded - 1, (int) Math.floor(progress * xpNeeded + 0.0001F)));
            return Math.max(0, totalXpAtLevel(level) + currentIntoLevel);
        }

        Integer totalExperience = Reflect.readOptionalInt(player, new String[]{"totalExperience"}, new String[]{"getTotalExperience"});
        // Without either source the player counts as having 0 XP, and repairPlayer returns before
        // touching any item.
        return totalExperience == null ? 0 : Math.max(0, totalExperience);
    }

    /**
     * Returns the cumulative points needed to reach the start of a level, using three quadratic
     * pieces. For example, level 10 gives 100 + 60 = 160, level 20 gives 1000 - 810 + 360 = 550,
     * and level 40 gives 7200 - 6500 + 2220 = 2920.
     */
    private static int totalXpAtLevel(int level) {
        if (level <= 16) {
            return level * level + 6 * level;
        }
        if (level <= 31) {
            return (int) Math.floor(2.5D * level * level - 40.5D * level + 360.0D);
        }
        return (int) Math.floor(4.5D * level * level - 162.5D * level + 2220.0D);
    }

    private static int repairEquipmentSlot(Object player, String slotName, int remainingXp, Set<Object> visited, RepairStats stats)
            throws ReflectiveOperationException {
        if (remainingXp <= 0) {
            return remainingXp;
        }

        try {
            Class<?> equipmentSlotClass = Class.forName(
                    "net.minecraft.world.entity.EquipmentSlot",
                    false,
                    player.getClass().getClassLoader()
            );

            Class<? extends Enum> enumClass = equipmentSlotClass.asSubclass(Enum.class);
            // Enum.valueOf throws IllegalArgumentException for a name the enum lacks, which the
            // catch below turns into skipping just this slot.
            Object slot = Enum.valueOf(enumClass, slotName);
            // The getter is matched by parameter compatibility rather than an exact signature, so
            // a method declared with a supertype of the slot type also qualifies.
            Method getItemBySlot = Reflect.findCompatibleOneArgMethod(player.getClass(), "getItemBySlot", equipmentSlotClass);
            if (getItemBySlot == null) {
                return remainingXp;
            }

            // An exception thrown by the getter itself is not caught here; it propagates to
            // onEndServerTick and ends the whole cycle.
            Object stack = getItemBySlot.invoke(player, slot);
            return repairOne(player, stack, remainingXp, visited, stats);
        } catch (ClassNotFoundException | IllegalArgumentException ignored) {
            return remainingXp;
        }
    }

    private static int repairInventory(Object player, Object inventory, int remainingXp, Set<Object> visited, RepairStats stats)
            throws ReflectiveOperationException {
        if (remainingXp <= 0) {
            return remainingXp;
        }

        // This indexed pass needs both a size and an int getter; the loop stops as soon as the
        // budget runs out.
        Integer size = Reflect.invokeOptionalIntNoArg(inventory, "getContainerSize", "size");
        if (size != null) {
            Method getItem = Reflect.findMethod(inventory.getClass(), new String[]{"getItem", "getStack"}, new Class<?>[]{int.class});
            if (getItem != null) {
                for (int slot = 0; slot < size && remainingXp > 0; slot++) {
                    Object stack = getItem.invoke(inventory, slot);
                    remainingXp = repairOne(player, stack, remainingXp, visited, stats);
                }
            }
        }

        // Also scan the inventory itself and its known item collections.
        remainingXp = repairIterable(player, inventory, remainingXp, visited, stats);
        // Only field names present somewhere in the inventory's class chain yield a value. Stacks
        // already seen in the indexed pass are skipped through visited.
        for (String fieldName : new String[]{"items", "main", "armor", "offhand", "offHand", "equipment"}) {
            Object value = Reflect.readOptionalField(inventory, fieldName);
            remainingXp = repairIterable(player, value, remainingXp, visited, stats);
            if (remainingXp <= 0) {
                break;
            }
        }

        return remainingXp;
    }

    private static int repairIterable(Object player, Object value, int remainingXp, Set<Object> visited, RepairStats stats)
            throws ReflectiveOperationException {
        if (value == null || remainingXp <= 0) {
            return remainingXp;
        }

        // Both Iterables and arrays are accepted; any other value leaves the budget unchanged.
        Iterable<?> iterable = Reflect.asIterableOrNull(value);
        if (iterable == null) {
            return remainingXp;
        }

        for (Object stack : iterable) {
            remainingXp = repairOne(player, stack, remainingXp, visited, stats);
            if (remainingXp <= 0) {
                break;
            }
        }
        return remainingXp;
    }

    private static int repairOne(Object player, Object stack, int remainingXp, Set<Object> visited, RepairStats stats)
            throws ReflectiveOperationException {
        // A stack is marked visited before the damage and Mending checks, so an undamaged or
        // unenchanted stack is not examined again this cycle. Nothing is marked once the budget is
        // spent.
        if (stack == null || remainingXp <= 0 || !visited.add(stack)) {
            return remainingXp;
        }

        // The false fallback means a stack without an isEmpty method is treated as non-empty and
        // checked further.
        if (Reflect.invokeBooleanNoArg(stack, false, "isEmpty")) {
            return remainingXp;
        }

        int maxDamage = Reflect.invokeIntNoArg(stack, 0, "getMaxDamage");
        if (maxDamage <= 0) {
            return remainingXp;
        }

        int damage = Reflect.invokeIntNoArg(stack, 0, "getDamageValue", "getDamage");
        if (damage <= 0) {
            return remainingXp;
        }

        // The enchantment scan runs only after the cheaper damage checks, so undamaged items never
        // reach it.
        if (!hasMending(stack)) {
            return remainingXp;
        }

        // Both methods are looked up on every repair. Missing either one throws, which ends the
        // cycle and is logged once.
        Method giveXp = Reflect.findMethod(
                player.getClass(),
                new String[]{"giveExperiencePoints", "addExperience", "addExperiencePoints"},
                new Class<?>[]{int.class}
        );
        Method setDamage = Reflect.findMethod(stack.getClass(), new String[]{"setDamageValue", "setDamage"}, new Class<?>[]{int.class});

        if (giveXp == null) {
            throw new NoSuchMethodException("Could not find a method to deduct XP on " + player.getClass().getName());
        }
        if (setDamage == null) {
            throw new NoSuchMethodException("Could not find a damage setter on " + stack.getClass().getName());
        }

        // This is ceiling division: damage 7 needs (7 + 1) / 2 = 4 XP to reach zero.
        int maxXpForDamage = (damage + DURABILITY_PER_XP - 1) / DURABILITY_PER_XP;
        int xpCost = Math.min(remainingXp, maxXpForDamage);
        if (xpCost <= 0) {
            return remainingXp;
        }

        // For example, 3 XP left and damage 7 give a cost of 3, 6 durability repaired and a new
        // damage of 1.
        int durabilityToRepair = Math.min(damage, xpCost * DURABILITY_PER_XP);
        int newDamage = Math.max(0, damage - durabilityToRepair);

        // Commit order: spend XP first. If anything fails before damage is changed, the item
        // is left untouched. If damage mutation fails, try to refund immediately.
        giveXp.invoke(player, -xpCost);
        try {
            setDamage.invoke(stack, newDamage);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            // The refund is best-effort; whatever happens, the damage-setter failure is the one
            // that propagates.
            try {
                giveXp.invoke(player, xpCost);
            } catch (Throwable ignored) {
                // The original exception is rethrown below.
            }
            throw failure;
        }

        // Totals are updated only after both the XP change and the damage change have succeeded.
        stats.xpUsed += xpCost;
        stats.durabilityRestored += durabilityToRepair;
        return remainingXp - xpCost;
    }

    /**
     * Detects Mending by the enchantment key id, the enchantment description or the
     * key's text form.
     */
    private static boolean hasMending(Object stack) {
        try {
            Object enchantments = Reflect.invokeOptionalNoArg(stack, "getEnchantments");
            if (enchantments == null) {
                return false;
            }

            // The container's keySet is tried before getEnchantments; a result that is not
            // iterable means no Mending.
            Iterable<?> keys = Reflect.asIterableOrNull(Reflect.invokeOptionalNoArg(enchantments, "keySet", "getEnchantments"));
            if (keys == null) {
                return false;
            }

            for (Object key : keys) {
                if (key == null) {
                    continue;
                }

                Object unwrapped = Reflect.invokeOptionalNoArg(key, "unwrapKey");
                // The key's registry location is compared as text; the ":mending" suffix test also
                // accepts namespaces other than the default one.
                if (unwrapped instanceof Optional<?> optional && optional.isPresent()) {
                    Object location = optional.get();
                    Object id = Reflect.invokeOptionalNoArg(location, "location", "getValue");
                    String idText = id == null ? location.toString() : id.toString();
                    if ("minecraft:mending".equals(idText) || idText.endsWith(":mending")) {
                        return true;
                    }
                }

                Object value = Reflect.invokeOptionalNoArg(key, "value");
                if (value != null) {
                    Object description = Reflect.invokeOptionalNoArg(value, "description");
                    if (description != null) {
                        Object descriptionText = Reflect.invokeOptionalNoArg(description, "getString");
                        String rendered = descriptionText == null ? description.toString() : descriptionText.toString();
                        // Lowercasing with Locale.ROOT keeps the comparison independent of the
                        // server's locale. The rendered name is matched against the English word
                        // and two Spanish spellings.
                        if (rendered.toLowerCase(Locale.ROOT).contains("mending") || rendered.toLowerCase(Locale.ROOT).contains("reparaci\u00f3n") || rendered.toLowerCase(Locale.ROOT).contains("reparacion")) {
                            return true;
                        }
                    }
                }

                // As a last resort, any key whose text form contains the word counts as Mending.
                String keyText = key.toString().toLowerCase(Locale.ROOT);
                if (keyText.contains("minecraft:mending") || keyText.contains("mending")) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
            // Any reflective failure counts as no Mending, so the stack is skipped instead of
            // ending the cycle.
            return false;
        }
        return false;
    }

    private static void syncPlayerInventory(Object player, Object inventory) {
        // The inventory is marked changed, and then the player's menus are asked to send their
        // contents, so clients see the new damage values.
        tryInvokeNoArg(inventory, "setChanged", "markDirty");

        Object inventoryMenu = Reflect.readOptionalField(player, "inventoryMenu");
        Object currentMenu = Reflect.readOptionalField(player, "containerMenu");
        tryInvokeNoArg(inventoryMenu, "broadcastChanges", "sendContentUpdates");
        // The identity check avoids broadcasting twice when the open menu is the inventory menu; a
        // null menu is ignored by tryInvokeNoArg.
        if (currentMenu != inventoryMenu) {
            tryInvokeNoArg(currentMenu, "broadcastChanges", "sendContentUpdates");
        }
    }

    private static void tryInvokeNoArg(Object target, String... candidates) {
        try {
            Reflect.invokeOptionalNoArg(target, candidates);
        } catch (Throwable ignored) {
            // Optional synchronization helpers should not stop the mutation.
        }
    }

    private static String playerName(Object player) {
        try {
            // The scoreboard name is preferred; a text component is rendered with getString, and
            // any other object falls back to its toString.
            Object nameObj = Reflect.invokeOptionalNoArg(player, "getScoreboardName", "getName");
            if (nameObj != null) {
                Object textObj = Reflect.invokeOptionalNoArg(nameObj, "getString");
                return textObj == null ? nameObj.toString() : textObj.toString();
            }
        } catch (Throwable ignored) {
            // Name is only for logging.
        }
        // This is reached when no name method exists or it returned null.
        return player.getClass().getSimpleName();
    }

    /**
     * Holds the mutable totals for one repairPlayer call; remainingXp starts at the capped budget
     * and only decreases.
     */
    private static final class RepairStats {
        int remainingXp;
        int xpUsed;
        int durabilityRestored;

        RepairStats(int remainingXp) {
            this.remainingXp = remainingXp;
        }
    }
}
