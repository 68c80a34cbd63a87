// Stand-in for Fabric Loader's ModInitializer: the start of a mod's `main` entrypoint, which the loader calls once.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
