// Stand-in for Fabric's ClientModInitializer: written from the mod's calls, not Fabric's code.
package net.fabricmc.api;

/** A mod's {@code client} entrypoint. */
public interface ClientModInitializer {
    void onInitializeClient();
}
