// Stand-in for the host game's GuiEventListener (host not available): a GUI element receiving input.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {

    /** Returns true when the click was taken by this element. */
    default boolean mouseClicked(double mouseX, double mouseY, int button) {
        return false;
    }
}
