// Stand-in for the host game's RenderLayer (host not available): the mod only names the type.
package net.minecraft.client.renderer.entity.layers;

/** A layer drawn on top of an entity model (armour, held items...). */
public abstract class RenderLayer<T, M> {
}
