// Stand-in for the host game's GuiGraphics (host not available): only the members this mod calls.
package net.minecraft.client.gui;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

/** Draws GUI elements for one frame. The stand-in has no window: each drawn text is printed as a line. */
public class GuiGraphics {

    private final Consumer<String> out;

    public GuiGraphics() {
        this(System.out::println);
    }

    /** Host: where the drawn lines go (a layout-only pass passes a sink that drops them). */
    public GuiGraphics(Consumer<String> out) {
        this.out = out;
    }

    public void drawCenteredString(Font font, Component text, int centerX, int y, int color) {
        this.out.accept(String.format("[draw] \"%s\" centered at %d,%d #%06x", text.getString(), centerX, y, color & 0xFFFFFF));
    }
}
