// Stand-in for the host game's KeyMapping (host not available): only the members the mod reaches.
package net.minecraft.client;

/** A key binding; the host presses and releases it. */
public class KeyMapping {
    private boolean down;

    /** Whether the key is held. */
    public boolean m_90857_() {
        return this.down;
    }

    /** Host side: presses (true) or releases (false) the key. */
    public void setDown(boolean down) {
        this.down = down;
    }
}
