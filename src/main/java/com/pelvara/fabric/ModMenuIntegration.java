package com.pelvara.fabric;

import com.pelvara.client.gui.SettingsScreen;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

/** Mod Menu entry point exposing the Pelvara settings screen. */
public final class ModMenuIntegration implements ModMenuApi {

    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // The constructor reference receives Mod Menu's parent screen, so SettingsScreen must have
        // a constructor taking that screen.
        return SettingsScreen::new;
    }
}
