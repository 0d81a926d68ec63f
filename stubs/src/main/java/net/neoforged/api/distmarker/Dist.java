// Stand-in for NeoForge's Dist: written from the mod's calls, not NeoForge's code.
package net.neoforged.api.distmarker;

/** The side a mod runs on. */
public enum Dist {
    CLIENT, DEDICATED_SERVER
}
