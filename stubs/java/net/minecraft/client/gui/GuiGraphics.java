// Stand-in for the host game's GuiGraphics (host not available): only the members this mod calls.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

/** Draws GUI elements for one frame. The stand-in has no screen, so drawing does nothing yet. */
public class GuiGraphics {

    public void drawCenteredString(Font font, Component text, int centerX, int y, int color) {
        // Nothing to draw on.
    }
}
