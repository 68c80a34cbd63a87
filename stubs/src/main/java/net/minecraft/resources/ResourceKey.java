// Stand-in for Minecraft's ResourceKey: a registry key; location() gives its id, such as minecraft:mending.
package net.minecraft.resources;

public record ResourceKey<T>(String location) {
}
