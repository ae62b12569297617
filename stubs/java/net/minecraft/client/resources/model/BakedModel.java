// Stand-in for the host game's BakedModel (host not available): the mod only passes one on.
package net.minecraft.client.resources.model;

/** An item's prepared model. The stand-in draws nothing, so it has no members yet. */
public interface BakedModel {
}
