package com.pelvara.client.input;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;
import org.lwjgl.glfw.GLFW;

/**
 * Key bindings of the mod. Both defaults are mouse buttons, given as GLFW mouse button indices.
 */
public final class KeyBindings {

    /**
     * Both mappings share this category, so they are grouped together in the controls list.
     */
    public static final KeyMapping.Category CATEGORY =
            new KeyMapping.Category(Identifier.fromNamespaceAndPath("pelvara", "main"));

    /** Open the assistant window. Default: GLFW mouse button index 4. */
    public static final KeyMapping OPEN_ASSISTANT = new KeyMapping(
            "key.pelvara.open_assistant",
            InputConstants.Type.MOUSE,
            GLFW.GLFW_MOUSE_BUTTON_5,
            CATEGORY);

    /** Identify an item. Default: GLFW mouse button index 3. */
    public static final KeyMapping IDENTIFY_ITEM = new KeyMapping(
            "key.pelvara.identify_item",
            InputConstants.Type.MOUSE,
            GLFW.GLFW_MOUSE_BUTTON_4,
            CATEGORY);

    /**
     * Holds only constants and is never instantiated.
     */
    private KeyBindings() {
    }
}
