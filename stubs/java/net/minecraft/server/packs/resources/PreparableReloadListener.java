// Stand-in for the host game's PreparableReloadListener: the common type of resource reload listeners.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
}
