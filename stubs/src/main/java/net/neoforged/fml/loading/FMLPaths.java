// Stand-in for NeoForge's FMLPaths: written from the mod's calls, not NeoForge's code.
package net.neoforged.fml.loading;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;

/** The loader's folders, below the game directory. */
public enum FMLPaths {
    GAMEDIR(""), CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        return Minecraft.getInstance().gameDirectory.resolve(relative);
    }
}
