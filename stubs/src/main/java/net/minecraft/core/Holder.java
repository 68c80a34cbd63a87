// Stand-in for Minecraft's Holder: a registry entry, with its key when it has one.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;

public class Holder<T> {

    private final ResourceKey<T> key;
    private final T value;

    /** The key may be null, for an entry not in a registry. */
    public Holder(ResourceKey<T> key, T value) {
        this.key = key;
        this.value = value;
    }

    public Optional<ResourceKey<T>> unwrapKey() {
        return Optional.ofNullable(key);
    }

    public T value() {
        return value;
    }
}
