// Stand-in for Minecraft's InputConstants: written from the mod's calls, not the game's code.
package com.mojang.blaze3d.platform;

/** Kinds of input a key mapping can be bound to. */
public final class InputConstants {
    private InputConstants() {
    }

    public enum Type {
        KEYSYM, SCANCODE, MOUSE
    }
}
