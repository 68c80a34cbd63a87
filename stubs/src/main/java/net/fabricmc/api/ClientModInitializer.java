// Stand-in for Fabric Loader's ClientModInitializer: the start of a mod's `client` entrypoint, called once on a client.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
