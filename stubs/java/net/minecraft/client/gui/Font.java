// Stand-in for the host game's Font (host not available): the mod only passes it to GuiGraphics.
package net.minecraft.client.gui;

/** The GUI text font. */
public class Font {
}
