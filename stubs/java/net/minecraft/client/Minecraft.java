// Stand-in for the host game's Minecraft client (host not available): only the members this mod calls.
package net.minecraft.client;

import net.minecraft.client.color.item.ItemColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.server.packs.resources.ResourceManager;

/** The client singleton. Its parts are plain public fields the host sets up. */
public class Minecraft {

    private static final Minecraft INSTANCE = new Minecraft();

    /** The local player, null when not in a world. */
    public LocalPlayer f_91074_;
    /** The client level, null when not in a world. */
    public ClientLevel f_91073_;
    public final GameRenderer f_91063_ = new GameRenderer();
    public final Font font = new Font();
    /** The open screen, null when none. */
    public Screen screen;
    /** Host side: the client's resources (assets on the class path and resource folders). */
    public ResourceManager resourceManager;
    /** Host side: GUI-scaled window size given to screens when they are opened. */
    public int guiWidth = 427;
    public int guiHeight = 240;
    /** Host side: partial tick of the current frame. */
    public float frameTime;

    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final ItemColors itemColors = new ItemColors();
    private final RenderBuffers renderBuffers = new RenderBuffers();

    public static Minecraft m_91087_() {
        return INSTANCE;
    }

    public static Minecraft getInstance() {
        return m_91087_();
    }

    public ResourceManager m_91098_() {
        return this.resourceManager;
    }

    public ItemColors getItemColors() {
        return this.itemColors;
    }

    public ItemRenderer m_91291_() {
        return this.itemRenderer;
    }

    public RenderBuffers m_91269_() {
        return this.renderBuffers;
    }

    public float m_91296_() {
        return this.frameTime;
    }

    /** Opens the screen (laid out for the GUI size) or, with null, closes the open one. */
    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) screen.init(this, this.guiWidth, this.guiHeight);
    }
}
