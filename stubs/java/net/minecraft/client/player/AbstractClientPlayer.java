// Stand-in for the host game's AbstractClientPlayer (host not available): only what the mod reaches.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

/** A player as seen by the client. */
public abstract class AbstractClientPlayer extends Player {

    protected AbstractClientPlayer(ClientLevel level) {
        super(level);
    }
}
