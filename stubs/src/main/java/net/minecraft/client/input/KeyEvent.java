// Stand-in for Minecraft's KeyEvent: written from the mod's calls, not the game's code.
package net.minecraft.client.input;

/** A key press: GLFW key code, scan code and modifier bits. */
public record KeyEvent(int key, int scancode, int modifiers) {
}
