// Stand-in for Minecraft's MouseButtonEvent: written from the mod's calls, not the game's code.
package net.minecraft.client.input;

/** A mouse button event at a GUI position; button 0 is the left one. */
public record MouseButtonEvent(double x, double y, int button) {
}
