// Stand-in for the host game's LocalPlayer (host not available): only what the mod reaches.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;

/** The player this client controls. */
public class LocalPlayer extends AbstractClientPlayer {

    public LocalPlayer(ClientLevel level) {
        super(level);
    }
}
