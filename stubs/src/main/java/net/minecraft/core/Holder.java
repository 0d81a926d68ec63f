// Stand-in for Minecraft's Holder: written from the mod's calls, not the game's code.
package net.minecraft.core;

/** A reference to a registered value. */
@FunctionalInterface
public interface Holder<T> {
    T value();

    static <T> Holder<T> direct(T value) {
        return () -> value;
    }
}
