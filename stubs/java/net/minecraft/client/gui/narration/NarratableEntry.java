// Stand-in for the host game's NarratableEntry (host not available): the mod only names the type.
package net.minecraft.client.gui.narration;

/** A GUI element the screen reader can narrate. */
public interface NarratableEntry {
}
