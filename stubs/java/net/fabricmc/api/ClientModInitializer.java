// Stand-in for Fabric Loader's client entrypoint type: the loader calls onInitializeClient once at start.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
