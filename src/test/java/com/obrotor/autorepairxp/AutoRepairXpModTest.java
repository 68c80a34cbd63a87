/*
 * Drives the server entrypoint through the stubs. loadMod registers the mod's END_SERVER_TICK
 * listener, each test puts damaged stacks on ServerPlayer stubs, and tick() fires that event on a
 * server holding just those players. The assertions then read back damage, experience and the
 * change counters the stubs keep. Experience totals follow the stub's level table, so a player
 * made at level 5 with no progress holds 55 XP and one at level 30 holds 1395.
 */
package com.obrotor.autorepairxp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/** The mod is loaded once, as the host does; every test fires whole cycles of ten ticks so the tick count stays in step. */
class AutoRepairXpModTest {

    /**
     * Its description reads Enchantment rather than Mending, so a stack carrying this holder can
     * only be recognised by its minecraft:mending key.
     */
    private static final Holder<Enchantment> MENDING = enchantment("minecraft:mending", "Enchantment");

    @BeforeAll
    static void loadMod() {
        new AutoRepairXpMod().onInitialize();
    }

    @Test
    void tenTicksRepairADamagedMendingItemAndTakeItsXp() {
        ServerPlayer player = new ServerPlayer("Alex", 5, 0);
        // The main hand stack is inventory slot 0 too: it is still charged once.
        ItemStack sword = stack(10, MENDING);
        player.setItemSlot(EquipmentSlot.MAINHAND, sword);

        tick(10, player);

        assertEquals(0, sword.getDamageValue());
        // Level 5 holds 7+9+11+13+15 = 55 XP; clearing 10 damage at 2 durability per XP costs 5.
        assertEquals(55 - 5, player.totalExperience);
        // The stack is reachable both as the main hand and as slot 0, yet the inventory is marked
        // and the menu broadcast just once.
        assertEquals(1, player.getInventory().changeCount);
        assertEquals(1, player.inventoryMenu.broadcastCount);
    }

    @Test
    void cycleRunsOnlyOnEveryTenthTick() {
        ServerPlayer player = new ServerPlayer("Alex", 5, 0);
        ItemStack helmet = stack(10, MENDING);
        player.setItemSlot(EquipmentSlot.HEAD, helmet);

        // Nine ticks are not yet a cycle, so the helmet keeps all 10 damage until the tenth.
        tick(9, player);
        assertEquals(10, helmet.getDamageValue());
        tick(1, player);
        assertEquals(0, helmet.getDamageValue());
    }

    @Test
    void xpIsCountedFromLevelAndProgressOrFromTheStoredTotal() {
        // Level 1 (7 XP) and half of the 9 to level 2, rounded down (4 XP): 11 XP, whatever the stored total says.
        ServerPlayer byLevel = new ServerPlayer("Alex", 1, 0.5F);
        // With the stored total zeroed, 22 durability can only come from the 11 XP that the level
        // and progress give.
        byLevel.totalExperience = 0;
        ItemStack first = stack(100, MENDING);
        byLevel.setItemSlot(EquipmentSlot.HEAD, first);
        // An unusable level leaves the stored total.
        ServerPlayer byTotal = new ServerPlayer("Steve", 0, 0);
        byTotal.experienceLevel = -1;
        byTotal.totalExperience = 3;
        ItemStack second = stack(100, MENDING);
        byTotal.setItemSlot(EquipmentSlot.HEAD, second);

        tick(10, byLevel, byTotal);

        assertEquals(100 - 22, first.getDamageValue());
        assertEquals(100 - 6, second.getDamageValue());
    }

    @Test
    void aCycleSpendsAtMost24XpAt2DurabilityPerXpRoundedUp() {
        ServerPlayer rich = new ServerPlayer("Alex", 30, 0);
        ItemStack worn = stack(100, MENDING);
        rich.setItemSlot(EquipmentSlot.HEAD, worn);
        ServerPlayer odd = new ServerPlayer("Steve", 30, 0);
        ItemStack chipped = stack(5, MENDING);
        odd.setItemSlot(EquipmentSlot.HEAD, chipped);
        // Level 30 holds 1395 XP, far above the cap, so the 24 XP limit is what stops the repair.
        int before = rich.totalExperience;

        tick(10, rich, odd);

        // 24 XP at 2 durability each clears 48 of the 100 damage, leaving 52 for later cycles.
        assertEquals(100 - 48, worn.getDamageValue());
        assertEquals(before - 24, rich.totalExperience);
        // 5 damage needs 2.5 XP, charged as 3 by rounding up.
        assertEquals(0, chipped.getDamageValue());
        assertEquals(before - 3, odd.totalExperience);
    }

    @Test
    void armorIsRepairedBeforeHandsBeforeInventory() {
        // Level 1 (7 XP) and 8 of the 9 to level 2: 15 XP.
        ServerPlayer player = new ServerPlayer("Alex", 1, 8 / 9F);
        ItemStack inInventory = stack(20, MENDING);
        player.getInventory().items.set(5, inInventory);
        ItemStack inHand = stack(20, MENDING);
        player.setItemSlot(EquipmentSlot.MAINHAND, inHand);
        ItemStack boots = stack(20, MENDING);
        player.setItemSlot(EquipmentSlot.FEET, boots);

        tick(10, player);

        // 15 XP: the boots take 10 to clear 20 damage, the remaining 5 clear 10 of the main hand's
        // 20, and none is left for slot 5.
        assertEquals(0, boots.getDamageValue());
        assertEquals(10, inHand.getDamageValue());
        assertEquals(20, inInventory.getDamageValue());
        assertEquals(0, player.totalExperience);
    }

    @Test
    void itemsWithoutMendingOrUndamagedAreLeftAlone() {
        ServerPlayer player = new ServerPlayer("Alex", 30, 0);
        ItemStack unbreaking = stack(50, enchantment("minecraft:unbreaking", "Unbreaking"));
        player.setItemSlot(EquipmentSlot.HEAD, unbreaking);
        ItemStack whole = stack(0, MENDING);
        player.setItemSlot(EquipmentSlot.CHEST, whole);
        int before = player.totalExperience;

        tick(10, player);

        assertEquals(50, unbreaking.getDamageValue());
        assertEquals(before, player.totalExperience);
        // With nothing repaired, the inventory is not marked changed.
        assertEquals(0, player.getInventory().changeCount);
    }

    @Test
    void mendingIsFoundByItsKeyIdOrWithoutAKeyByItsDescription() {
        ServerPlayer player = new ServerPlayer("Alex", 30, 0);
        List<ItemStack> mending = List.of(stack(2, MENDING), stack(2, enchantment(null, "Mending")),
                stack(2, enchantment(null, "Reparaci\u00f3n")), stack(2, enchantment(null, "Reparacion")));
        for (int slot = 0; slot < mending.size(); slot++) {
            // Slots start at 1 so none of these stacks sits in slot 0, the main hand.
            player.getInventory().items.set(slot + 1, mending.get(slot));
        }
        ItemStack other = stack(2, enchantment(null, "Unbreaking"));
        player.getInventory().items.set(9, other);

        tick(10, player);

        for (ItemStack stack : mending) {
            assertEquals(0, stack.getDamageValue());
        }
        // Among the keyless holders only the three descriptions above count; Unbreaking keeps its
        // 2 damage.
        assertEquals(2, other.getDamageValue());
    }

    @Test
    void xpIsGivenBackWhenSettingTheDamageFails() {
        ServerPlayer player = new ServerPlayer("Alex", 5, 0);
        ItemStack locked = new ItemStack(500, 10, new ItemEnchantments(Set.of(MENDING))) {
            @Override
            public void setDamageValue(int damage) {
                throw new IllegalStateException("locked");
            }
        };
        player.setItemSlot(EquipmentSlot.HEAD, locked);

        tick(10, player);

        // The exception from setDamageValue must not escape tick(), or the test would fail there;
        // damage, total and level all end as they began.
        assertEquals(10, locked.getDamageValue());
        assertEquals(55, player.totalExperience);
        // A take of 5 followed by a refund of 5 through the stub's giveExperiencePoints would step
        // level 5 down to 4 at 10 of 15 and back to 5 at progress 0, so total and level must both
        // match.
        assertEquals(5, player.experienceLevel);
    }

    private static void tick(int ticks, ServerPlayer... players) {
        // A fresh server holds only the given players, so stacks from earlier tests are not ticked
        // again.
        MinecraftServer server = new MinecraftServer(new PlayerList(List.of(players)));
        for (int tick = 0; tick < ticks; tick++) {
            ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
        }
    }

    private static ItemStack stack(int damage, Holder<Enchantment> enchantment) {
        return new ItemStack(500, damage, new ItemEnchantments(Set.of(enchantment)));
    }

    private static Holder<Enchantment> enchantment(String id, String description) {
        // A null id gives a holder with no key, leaving only the description to identify the
        // enchantment.
        return new Holder<>(id == null ? null : new ResourceKey<>(id), new Enchantment(Component.literal(description)));
    }
}
