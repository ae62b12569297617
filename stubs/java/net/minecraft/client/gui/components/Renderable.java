// Stand-in for the host game's Renderable (host not available): what a screen draws each frame.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;

public interface Renderable {

    void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick);
}
