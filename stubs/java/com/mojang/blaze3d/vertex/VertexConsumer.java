// Stand-in for the host game's VertexConsumer (host not available): the mod only obtains one and passes it on.
package com.mojang.blaze3d.vertex;

/** Sink of vertices for one render type. The stand-in draws nothing, so it has no members yet. */
public interface VertexConsumer {
}
