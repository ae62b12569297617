// Stand-in for the host game's RenderType (host not available): only the factories this mod calls.
package net.minecraft.client.renderer;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/** A named way of drawing, optionally bound to a texture; equal when name and texture are equal. */
public final class RenderType {

    private static final RenderType LINES = new RenderType("lines", null);

    private final String name;
    private final ResourceLocation texture;

    private RenderType(String name, ResourceLocation texture) {
        this.name = name;
        this.texture = texture;
    }

    /** Line segments (wireframes). */
    public static RenderType m_110504_() {
        return LINES;
    }

    /** Textured entity geometry. */
    public static RenderType m_110458_(ResourceLocation texture) {
        return new RenderType("entity", texture);
    }

    /** Textured glowing overlay geometry. */
    public static RenderType m_234338_(ResourceLocation texture) {
        return new RenderType("glow", texture);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RenderType other && this.name.equals(other.name) && Objects.equals(this.texture, other.texture);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.name, this.texture);
    }

    @Override
    public String toString() {
        return this.texture == null ? this.name : this.name + "(" + this.texture + ")";
    }
}
