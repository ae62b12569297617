// Stand-in for the host game's ClientLevel (host not available): the members the mod calls come from Level.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;

/** The level as the client sees it. */
public class ClientLevel extends Level {
}
