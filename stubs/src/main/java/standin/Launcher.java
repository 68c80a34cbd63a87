// Stand-in launcher: plays the host for the mod. Like Fabric Loader it finds mods through every fabric.mod.json on
// the classpath and calls their entrypoints; like the Minecraft server it ticks a world read from a text file and
// fires END_SERVER_TICK at the end of each tick; then it prints the players' XP and items. In client mode it first
// calls the `client` entrypoints too, runs the ticks as the integrated server, and builds each item's tooltip
// through ItemTooltipCallback.EVENT, as the game's client does, printing its lines under the item.
package standin;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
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

public final class Launcher {

    private static final EquipmentSlot[] PRINTED_SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET, EquipmentSlot.OFFHAND
    };

    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3 || !args[0].matches("server|client")) {
            throw new IllegalArgumentException("Usage: server|client WORLD_FILE TICKS");
        }
        boolean client = args[0].equals("client");
        List<JsonObject> mods = readMods();
        for (JsonObject mod : mods) {
            for (Object entrypoint : entrypoints(mod, "main")) {
                ((ModInitializer) entrypoint).onInitialize();
            }
        }
        if (client) {
            for (JsonObject mod : mods) {
                for (Object entrypoint : entrypoints(mod, "client")) {
                    ((ClientModInitializer) entrypoint).onInitializeClient();
                }
            }
        }

        List<ServerPlayer> players = readWorld(Path.of(args[1]));
        MinecraftServer server = new MinecraftServer(new PlayerList(players));
        int ticks = Integer.parseInt(args[2]);
        for (int tick = 0; tick < ticks; tick++) {
            // Only END_SERVER_TICK is fired, with nothing between ticks; a real server also fires
            // START_SERVER_TICK and ticks its worlds in between.
            ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
        }

        System.out.println("After " + ticks + " ticks:");
        for (ServerPlayer player : players) {
            System.out.printf("%s: level %d, progress %.2f, %d XP in all (inventory marked changed %d times, menu broadcast %d times)%n",
                    player.getScoreboardName(), player.experienceLevel, player.experienceProgress, player.totalExperience,
                    player.getInventory().changeCount, player.inventoryMenu.broadcastCount);
            for (EquipmentSlot slot : PRINTED_SLOTS) {
                printItem(slot.name(), player.getItemBySlot(slot), client);
            }
            for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
                printItem(slot == 0 ? "0 (main hand)" : String.valueOf(slot), player.getInventory().getItem(slot), client);
            }
        }
    }

    private static void printItem(String slot, ItemStack stack, boolean client) {
        if (stack.isEmpty()) {
            return;
        }
        System.out.println("  " + slot + ": damage " + stack.getDamageValue() + " / " + stack.getMaxDamage());
        if (client) {
            List<Component> tooltip = new ArrayList<>();
            ItemTooltipCallback.EVENT.invoker().getTooltip(stack, tooltip);
            for (Component line : tooltip) {
                System.out.println("    " + line.getString());
            }
        }
    }

    private static List<JsonObject> readMods() throws Exception {
        List<JsonObject> mods = new ArrayList<>();
        // Only fabric.mod.json files on the classpath are found; Fabric Loader also loads mod jars
        // from the game's mods folder.
        for (URL url : Collections.list(Launcher.class.getClassLoader().getResources("fabric.mod.json"))) {
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                JsonObject mod = JsonParser.parseReader(reader).getAsJsonObject();
                System.out.println("[Launcher] Loading " + mod.get("id").getAsString() + " " + mod.get("version").getAsString());
                mods.add(mod);
            }
        }
        return mods;
    }

    private static List<Object> entrypoints(JsonObject mod, String kind) throws Exception {
        List<Object> instances = new ArrayList<>();
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        if (entrypoints != null && entrypoints.has(kind)) {
            for (JsonElement name : entrypoints.getAsJsonArray(kind)) {
                // Each entry must be a plain class name with a no-argument constructor; Fabric
                // Loader also accepts object entries with an adapter and value, and Class::member
                // references, which fail here.
                instances.add(Class.forName(name.getAsString()).getDeclaredConstructor().newInstance());
            }
        }
        return instances;
    }

    /** Lines: `player NAME LEVEL PROGRESS`, then that player's `item SLOT MAX_DAMAGE DAMAGE [ENCHANTMENT_ID ...]`. */
    private static List<ServerPlayer> readWorld(Path file) throws Exception {
        List<ServerPlayer> players = new ArrayList<>();
        int number = 0;
        for (String line : Files.readAllLines(file)) {
            number++;
            String[] words = line.replaceFirst("#.*", "").trim().split("\\s+");
            if (words[0].equals("player") && words.length == 4) {
                players.add(new ServerPlayer(words[1], Integer.parseInt(words[2]), Float.parseFloat(words[3])));
            } else if (words[0].equals("item") && words.length >= 4 && !players.isEmpty()) {
                ServerPlayer player = players.get(players.size() - 1);
                Set<Holder<Enchantment>> enchantments = new HashSet<>();
                for (String id : Arrays.asList(words).subList(4, words.length)) {
                    enchantments.add(new Holder<>(new ResourceKey<>(id), new Enchantment(Component.literal(id))));
                }
                ItemStack stack = new ItemStack(Integer.parseInt(words[2]), Integer.parseInt(words[3]), new ItemEnchantments(enchantments));
                if (words[1].matches("\\d+")) {
                    player.getInventory().items.set(Integer.parseInt(words[1]), stack);
                } else {
                    player.setItemSlot(EquipmentSlot.valueOf(words[1]), stack);
                }
            } else if (!words[0].isEmpty()) {
                throw new IllegalArgumentException(file + ":" + number + ": cannot read \"" + line + "\"");
            }
        }
        return players;
    }
}
