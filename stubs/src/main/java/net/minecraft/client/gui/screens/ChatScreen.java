// Stand-in for Minecraft's ChatScreen: written from the mod's calls, not the game's code.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/** The chat input line, opened with some text already typed in. */
public class ChatScreen extends Screen {
    private final String initial;

    public ChatScreen(String initial, boolean isDraft) {
        super(Component.literal("Chat"));
        this.initial = initial;
    }

    @Override
    protected void init() {
        EditBox input = new EditBox(font, 4, height - 12, width - 4, 12, Component.literal("Chat"));
        input.setMaxLength(256);
        input.setValue(initial);
        setFocused(addRenderableWidget(input));
    }
}
